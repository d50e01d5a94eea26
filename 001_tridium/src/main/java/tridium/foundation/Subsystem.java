package tridium.foundation;

import java.util.Vector;

import tridium.foundation.event.TEvent;
import tridium.foundation.node.Node;
import tridium.foundation.util.ArrayUtil;
import tridium.nre.Module;
import tridium.nre.Nre;
import tridium.nre.jar.Attributes;
import tridium.nre.jar.Manifest;
import tridium.nre.util.IntHashtable;
import tridium.xml.upgrade.Upgrader;

// Subsystem - Base class for Niagara subsystems.
public abstract class Subsystem extends Module implements ErrorCodes, DsConst, Upgradable
{
	// Subsystem code (kind) is the high 16 bits of a Dataspecies type code.
	public static final int TYPE_CODE_SHIFT = 16;
	/**
	 * E.g. code 0x00030005 has kind 3 and id 5.
	 */
	public static final int TYPE_CODE_MASK = 0x0000FFFF;

	// Node interface class
	private static Class nodeClass;

	//////////////////////////////////////////////////////////////
	// Configuration
	//////////////////////////////////////////////////////////////

	// Get the unique id for the subsystem.
	public abstract int getSubsystemId();

	//////////////////////////////////////////////////////////////
	// Overrideables 
	//////////////////////////////////////////////////////////////

	// Init services to be mounted.
	public void initServices() { }

	// Get the number of types defined in the subsystem.
	public int getDsTypeCodeCount() { return 0; }

	// Init the types for the subsystem.
	public void initDs() { }

	// Get the number of types defined in the subsystem.
	public int getEnumTypeCodeCount() { return 0; }

	// Init the enum types for the subsystem.
	public void initEnum() { }

	// Get the number of view ids defined in the subsystem.
	public int getVidTypeCodeCount() { return 0; }

	// Init the view ids for the subsystem.
	public void initVids() { }

	// Misc subsystem intializer. to be overidded.
	public void initMisc() { }

	// Get the class names of the program lib classes.
	public String[] getProgramLibraryClassNames() { return null; }

	// Get the name of the class that implements ErrorCodes.
	public String getErrorCodesClassName() { return null; }

	// Init the triggers
	public void initTriggers() { }

	// Init the tools
	public void initTools() { }

	// Create an event for the given codes.
	public TEvent createEvent(int subCode, int typeId) { return null; }

	//////////////////////////////////////////////////////////////
	// Initialization
	//////////////////////////////////////////////////////////////

	// Set up the spec tables and run the subsystem initializers.
	public final void init()
	{
		// Must run first because the add methods compare each code's kind against this id.
		subsystemId = getSubsystemId();

		serviceSpecs = new Vector();
		// Sized by the count methods, so every id passed to addDs must be below
		// getDsTypeCodeCount.
		dsSpecs = new DsSpec[getDsTypeCodeCount()];
		enumSpecs = new EnumSpec[getEnumTypeCodeCount()];
		vidSpecs = new VidSpec[getVidTypeCodeCount()];

		// Ordering matters: the spec arrays must exist before these initializers add into them.
		initServices();
		initDs();
		initEnum();
		initVids();
		initMisc();
	}

	//////////////////////////////////////////////////////////////
	// Info
	//////////////////////////////////////////////////////////////

	// The subsystem id.
	int subsystemId;
	/**
	 * Prints a stack dump so the registering caller can be found, then rejects the code.
	 */
	private final boolean isSubSystemCodeOk(int subsystemCode, String name)
	{
		if (subsystemCode != subsystemId)
		{
			System.err.println("*** ");
			System.err.println("*** INVALID SUBSYSTEM CODE: " + name);
			System.err.println("*** ");
			Thread.dumpStack();
			return false;
		}
		return true;
	}

	public static String getDefaultTypeName(String className)
	{
		int pos = className.lastIndexOf('.');
		// Skips the dot and the next two characters, e.g. "a.b.DsFoo" becomes "FooType"; without a
		// dot it drops the first two characters.
		String tmp = className.substring(pos + 3);
		return tmp + "Type";
	}

	//////////////////////////////////////////////////////////////
	// Service mounts
	//////////////////////////////////////////////////////////////

	// Vector of services that are available for mounting.
	Vector serviceSpecs;

	protected ServiceSpec addService(int id, String serviceName, String dspan, String type, int serviceType)
	{
		ServiceSpec ss = new ServiceSpec(id, serviceName, dspan, type, serviceType);
		serviceSpecs.addElement(ss);
		return ss;
	}

	//////////////////////////////////////////////////////////////
	// Data Species
	//////////////////////////////////////////////////////////////

	// Array of specification objects whose index is the dataspecies id.
	DsSpec[] dsSpecs;

	protected DsSpec addDs(int code, String className)
	{
		return addDs(code, getDefaultTypeName(className), null, className);
	}

	protected DsSpec addDs(int code, String typeName, Class classObj, String className) 
	{
		int kind = code >>> TYPE_CODE_SHIFT;
		int id = code & TYPE_CODE_MASK;
		// A code from another subsystem is rejected and returns null rather than throwing.
		if (!isSubSystemCodeOk(kind, className)) return null;

		// The first registration for an id wins; duplicates are reported and return null.
		if (dsSpecs[id] != null)
		{
			System.err.println("*** ");
			System.err.println("*** DUPLICATE DATASPECIES TYPE CODE: " + typeName);
			System.err.println("*** ");
			return null;
		}
		dsSpecs[id] = DsTable.addDs(this, code, typeName, classObj, className);
		return dsSpecs[id];
	}

	//////////////////////////////////////////////////////////////
	// Enum Species
	//////////////////////////////////////////////////////////////

	// Table of enumeration objects whose index is a compiled constant.
	EnumSpec[] enumSpecs;

	protected EnumSpec addEnum(int code, String typeName)
	{
		int kind = code >>> TYPE_CODE_SHIFT;
		int id = code & TYPE_CODE_MASK;
		if (!isSubSystemCodeOk(kind, typeName)) return null;

		if (enumSpecs[id] != null)
		{
			System.err.println("*** ");
			System.err.println("*** DUPLICATE ENUM TYPE CODE: " + typeName);
			System.err.println("*** ");
			return null;
		}
		enumSpecs[id] = DsTable.addEnum(this, code, typeName);
		return enumSpecs[id];
	}

	//////////////////////////////////////////////////////////////
	// Vids
	//////////////////////////////////////////////////////////////

	// Array of vid spec objects whose index is the compiled constant.
	VidSpec[] vidSpecs;

	protected VidSpec addVid(int code, String name, String path, String toolName, boolean table)
	{
		int kind = code >>> TYPE_CODE_SHIFT;
		int id = code & TYPE_CODE_MASK;
		if (!isSubSystemCodeOk(kind, toolName)) return null;

		if (vidSpecs[id] != null)
		{
			System.err.println("*** ");
			System.err.println("*** DUPLICATE VID TYPE CODE: " + toolName);
			System.err.println("*** ");
			return null;
		}
		vidSpecs[id] = new VidSpec(code, name, path, toolName, table);
		return vidSpecs[id];
	}

	//////////////////////////////////////////////////////////////
	// Triggers
	//////////////////////////////////////////////////////////////

	// Table of trigger messages;
	IntHashtable triggerMap;

	protected void addTrigger(int ordinal, String text)
	{
		// Created lazily; getTrigger calls initTriggers only while this is still null.
		if (triggerMap == null)
			triggerMap = new IntHashtable(30);
		triggerMap.put(ordinal, text);
	}

	public String getTrigger(int ordinal)
	{
		if (triggerMap == null)
		{
			initTriggers();
			// Null when initTriggers adds nothing; initTriggers is then called again on every
			// lookup.
			if (triggerMap == null) return null;
		}
		return (String)triggerMap.get(ordinal);
	}

	//////////////////////////////////////////////////////////////
	// Tools
	//////////////////////////////////////////////////////////////

	// Table of tool specification objects.
	ToolSpec[] toolSpecs;

	protected ToolSpec addTool(ToolSpec ts)
	{
		// toolSpecs must be non-null here; getToolSpecs sets it to empty before calling initTools.
		ToolSpec toolSpecs2[] = new ToolSpec[toolSpecs.length + 1];
		toolSpecs = (ToolSpec[])ArrayUtil.add(toolSpecs, toolSpecs2, ts);
		return ts;
	}

	public ToolSpec[] getToolSpecs()
	{
		if (toolSpecs == null)
		{
			// Set before initTools so addTool has an array to extend and initTools runs only once.
			toolSpecs = new ToolSpec[0];
			initTools();
		}
		return toolSpecs;
	}

	//////////////////////////////////////////////////////////////
	// Utility methods
	//////////////////////////////////////////////////////////////

	public String getTriggerFile()
	{
		return getNamespace() + "/props/triggers.properties";
	}

	public String getErrorFile()
	{
		return getNamespace() + "/props/error.properties";
	}

	// Utility to create icon attributes for nodes.
	public static void jarFileCheckForNode(Manifest m, String fileName)
	{
		// File names are expected to start with a separator, which the substring drops along with
		// ".class".
		if (!fileName.endsWith(".class")) return;

		// Convert the file name to a class name.
		String className = fileName.substring(1, fileName.length() - 6).
			replace('/', '.');

		// Use reflection to determine if it is a node.
		try
		{
			Class cls = Nre.loadClass(className);
			// Node's class is looked up once and cached in a static field.
			Class nodeClass2 = nodeClass != null ? nodeClass : (nodeClass = classForName("tridium.foundation.node.Node"));
			if (nodeClass2.isAssignableFrom(cls))
			{
				// Get the node's icon.
				Node n = (Node)cls.newInstance();
				String iconPath = n.getIcon().getFile();

				// Add the appropriate attributes to the manifest.
				Attributes a = new Attributes();

				a.putValue(Attributes.NIAGARA_NODE, "True");
				a.putValue(Attributes.NIAGARA_ICON, iconPath);
				a.putValue(Attributes.NIAGARA_DISPLAY_NAME, n.getType());

				m.putAttributes(fileName, a);
			}
		}
		catch(Exception err) { }
		catch(Error err2)
		{
			System.out.println("Error loading class: " + className);
			err2.printStackTrace();
		}
	}


	public final void jarFile(Manifest mf, String fileName)
	{
		jarFileCheckForNode(mf, fileName);
	}

	public final void jarDirectory(Manifest mf, String dirName)
	{
		super.jarDirectory(mf, dirName);
	}

	////////////////////////////////////////////////////////////////
	// Upgradable
	////////////////////////////////////////////////////////////////

	public void registerUpgradeHandlers(Upgrader upgrader) { }

	//////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////

	protected Subsystem(String name, String namespace)
	{
		super(name, namespace);
	}

	Subsystem(String name, String namespace, String path)
	{
		super(name, namespace, path);
	}

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException ex)
		{
			// Turns the checked exception into an Error so callers need no throws clause.
			NoClassDefFoundError e = new NoClassDefFoundError(ex.getMessage());
			throw e;
		}
	}

}
