package tridium.foundation.node;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.StringTokenizer;

import tridium.foundation.DataSpecies;
import tridium.foundation.DsTable;
import tridium.foundation.ErrorCodes;
import tridium.foundation.ResourceReport;
import tridium.foundation.ResourceReportable;
import tridium.foundation.SecurityConst;
import tridium.foundation.TRuntimeException;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsEnumArray;
import tridium.foundation.dataspecies.DsUserSecurityMask;
import tridium.foundation.util.BitUtil;
import tridium.foundation.util.TextException;

/*
 * Description of a node property.
 */
public final
class NodeProperty
  implements ErrorCodes, SecurityConst, NodeConst, Cloneable, Externalizable, ResourceReportable
{
  ///////////////////////////////////////////////////////////////////////
  // Constants
  ///////////////////////////////////////////////////////////////////////

  // Privates
  private static final byte F_FLOAT_SOURCE        = 0x01;
  private static final byte F_BOOLEAN_SOURCE      = 0x02;
  private static final byte F_INTEGER_SOURCE      = 0x04;
  private static final byte F_DYNAMIC             = 0x08;
  private static final byte F_TRIGGER_SOURCE      = 0x10;
  private static final byte F_DEFAULT_IS_SPECIAL  = 0x20;

  // Flags
  public static final String[] FLAGS = new String[32];

  // Lazily loaded data species classes
  private static Class booleanSourceClass;
  private static Class floatSourceClass;
  private static Class integerSourceClass;
  private static Class triggerClass;
  private static Class priorityArrayClass;

  static
  {
    // Each bit is stored at its bit position, so FLAGS[i] names bit 1<<i. For example, 0x1000 maps
    // to index 12, "priorityArray". Unassigned slots stay null.
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00000001)] = "unreadable";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00000002)] = "unwritable";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00000004)] = "persistent";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00000008)] = "transient";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00000010)] = "onDemandTransient";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00000020)] = "input";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00000040)] = "output";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00000080)] = "operatorLevel";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00000100)] = "adminLevel";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00000200)] = "clientRequired";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00000400)] = "alwaysDisplay";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00000800)] = "preformat";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00001000)] = "priorityArray";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00002000)] = "facet";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00004000)] = "ui";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00008000)] = "trap";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00010000)] = "notify";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00020000)] = "special";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00040000)] = "lonLink";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00080000)] = "commandFacet";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00100000)] = "defaultOnClone";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00200000)] = "foreignPersistent";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00400000)] = "slaveSync";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x00800000)] = "flexInput";
    NodeProperty.FLAGS[NodeProperty.bitToIndex(0x01000000)] = "pollOnDemand";
  }

  ///////////////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////////////
  private int           index;
  private String        abbrName;
  private String        name;
  private int           typeCode;
  private Class         type;
  private int           category;
  private int           flags;
  private DataSpecies   defaultValue;
  private Facets        facets;
  private byte          internalMask;

 /////////////////////////////////////////////////////////////////////////
  // Static Methods
  ///////////////////////////////////////////////////////////////////////

  static final int bitToIndex(int bit)
  {
    return BitUtil.bitToIndex(bit);
  }

  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfe)
    {
      // A missing built-in species class is treated as a linkage error, not a checked failure, so
      // callers never catch it.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  ///////////////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////////////
  public NodeProperty(
    int           index,
    String        name,
    String        abbrName,
    int           typeCode,
    int           category,
    int           flags,
    DataSpecies   value)
  {
    this.index          = index;
    this.abbrName       = abbrName;
    this.name           = name;
    this.category       = category;
    this.flags          = flags;
    // The default value must be set before setType and validateFlags: a null default fails here
    // first. setType must run before validateFlags because validateFlags reads type and the
    // trigger bit.
    setDefaultValue(value);
    setType(typeCode);
    validateFlags();
  }

  public NodeProperty(
    int           index,
    String        name,
    int           typeCode,
    int           category,
    int           flags,
    DataSpecies   value)
  {
    this(
      index,
      name,
      name,
      typeCode,
      category,
      flags,
      value);
  }

  /**
   * This constructor is for Externalizable reading and for clone. Every field stays unset until
   * readExternal or clone fills it.
   */
  public NodeProperty()
  {
  }

  ///////////////////////////////////////////////////////////////////////
  // Clone
  ///////////////////////////////////////////////////////////////////////
  public final Object clone()
  {
    NodeProperty p = new NodeProperty();

    p.index         = index;
    p.abbrName      = abbrName;
    p.name          = name;
    p.type          = type;
    p.typeCode      = typeCode;
    p.category      = category;
    p.flags         = flags;
    // The default value is shared with the clone by reference, while facets are cloned separately.
    p.defaultValue  = defaultValue;
    p.internalMask  = internalMask;

    if (facets != null)
    {
      p.facets = (Facets)facets.clone();
    }

    return p;
  }

  ///////////////////////////////////////////////////////////////////////
  // Accessors
  ///////////////////////////////////////////////////////////////////////
  /**
   * Return the property index.
   */
  public final int getIndex()            { return index; }

  /**
   * SetIndex.
   *
   * @param index new index
   */
  public final void setIndex(int index)  { this.index = index; }

  /**
   * Return the property abbreviated name.
   */
  public final String getAbbrName()      { return abbrName; }

  /**
   * Return the property name.
   */
  public final String getName()          { return name; }

  /**
   * SetName.
   */
  public final void setName(String newName)
  {
    // An abbreviated name that merely mirrored the full name follows the rename. A distinct
    // abbreviated name is left alone. A null name throws NullPointerException here.
    if (name.equals(abbrName)) abbrName = newName;
    name = newName;
  }

  /**
   * Get the property type.
   */
  public final Class getType()
  {
    return type;
  }

  /**
   * Get the property type code.
   */
  public final int getTypeCode()
  {
    return typeCode;
  }

  /**
   * @return the DS type name.
   */
  public final String getTypeName()
  {
    return DsTable.codeToName(typeCode);
  }

  /**
   * @return the Canonical Type Name
   */
  public final String getCanonicalTypeName()
  {
    // Enum types report the enum's own type name, taken from the default value. This relies on the
    // default for code 19 being a DsEnum and for code 20 a DsEnumArray, or the cast fails.
    if (typeCode == 19) return ((DsEnum)defaultValue).getEnum().getTypeName();
    if (typeCode == 20) return ((DsEnumArray)defaultValue).getEnumRef().getTypeName();
    return getTypeName();
  }

  /**
   * @return the DS Enum type.
   */
  public final int getEnumTypeCode()
  {
    // Only valid when the default value is a DsEnum; any other type throws ClassCastException.
    return ((DsEnum)defaultValue).getEnum().getTypeCode();
  }


  /**
   * @param typeCode New type code
   */
  public final NodeProperty setType(int typeCode)
  {
    // typeCode and type must change together, and the four source/trigger bits in internalMask are
    // recomputed from the new type, so callers never set those bits directly.
    this.typeCode = typeCode;
    type = DsTable.codeToClass(typeCode);

    // Each species class is looked up once and cached in a static field. A missing class is
    // rethrown as NoClassDefFoundError.
    Class cls;

    // Check if we can assign a boolean source
    cls = (booleanSourceClass!=null) ?  booleanSourceClass :
            (booleanSourceClass = NodeProperty.loadClass("tridium.foundation.dataspecies.DsBooleanSource"));

    // Assignability is tested against the property's type class, not the default value, so a
    // subtype of a source class also counts as that source.
    if (cls.isAssignableFrom(type))
    {
      internalMask |= F_BOOLEAN_SOURCE;
    }
    else
    {
      internalMask &= ~(F_BOOLEAN_SOURCE);
    }

    // Check if we can assign a float source
    cls = (floatSourceClass!=null) ?  floatSourceClass :
           (floatSourceClass = NodeProperty.loadClass("tridium.foundation.dataspecies.DsFloatSource"));

    if (cls.isAssignableFrom(type))
    {
      internalMask |= F_FLOAT_SOURCE;
    }
    else
    {
      internalMask &= ~(F_FLOAT_SOURCE);
    }

    // Check if we can assign an integer source
    cls = (integerSourceClass!=null) ?  integerSourceClass :
           (integerSourceClass = NodeProperty.loadClass("tridium.foundation.dataspecies.DsIntegerSource"));

    if (cls.isAssignableFrom(type))
    {
      internalMask |= F_INTEGER_SOURCE;
    }
    else
    {
      internalMask &= ~(F_INTEGER_SOURCE);
    }

    // Check if we can assign a trigger
    cls = (triggerClass!=null) ?  triggerClass :
           (triggerClass = NodeProperty.loadClass("tridium.foundation.dataspecies.DsTrigger"));

    if (cls.isAssignableFrom(type))
    {
      internalMask |= F_TRIGGER_SOURCE;
    }
    else
    {
      internalMask &= ~(F_TRIGGER_SOURCE);
    }

    return this;
  }

  /**
   * @return True if this property is a float source object
   */
  public final boolean isFloatSource()
  {
    return (internalMask & F_FLOAT_SOURCE)!=0;
  }

  /**
   * @return True if this property is a boolean source object
   */
  public final boolean isBooleanSource()
  {
    return (internalMask & F_BOOLEAN_SOURCE)!=0;
  }

  /**
   * @return True if this property is an integer source object
   */
  public final boolean isIntegerSource()
  {
    return (internalMask & F_INTEGER_SOURCE)!=0;
  }

  /**
   * @return True if this property is a trigger
   */
  public final boolean isTrigger()
  {
    return (internalMask & F_TRIGGER_SOURCE)!=0;
  }

  /**
   * @return True if the default value for this property is special.
   */
  public final boolean isDefaultSpecial()
  {
    return (internalMask & F_DEFAULT_IS_SPECIAL)!=0;
  }

  /**
   * @return True if this property is historicalized..
   */
  public final boolean isHistorical()
  {
    return defaultValue.isHistorical();
  }

  /**
   * Return the property category.
   * Standard categories are defined in NodeConst.
   *
   * @return category
   */
  public final int getCategory()
  {
    // The low 16 bits hold the category and the high bits the super category. For example,
    // 0x00030005 gives category 5 and super category 3.
    return category & 0xffff;
  }

  /**
   * Get the super category
   */
  public final int getSuperCategory()
  {
    // This is an arithmetic shift, so a negative category yields a negative super category.
    return category >> 16;
  }

  /**
   * Return the category as a string, or "Unknown" if the
   * category is not one of the standard categories.
   *
   * @return the category as a string.
   */
  public final String getCategoryString()
  {
    int c = getCategory();

    // Values outside the CATEGORIES table, including negatives, map to "Unknown" and do not throw.
    if (c >= 0 && c < NodeConst.CATEGORIES.length)
    {
      return NodeConst.CATEGORIES[c];
    }

    return "Unknown";
  }

  /**
   * @return this's default value.
   */
  public final DataSpecies getDefaultValue()
  {
    return defaultValue;
  }

  /**
   * SetDefaultValue.
   *
   * @param newDefault new default property value
   */
  public final NodeProperty setDefaultValue(DataSpecies newDefault)
  {
    if (newDefault==null)
    {
      throw new IllegalArgumentException("Cannot supply null default value: " + name );
    }

    // isSpecial returns an int code. Any nonzero value marks the default special, and that bit
    // controls whether writeExternal serializes the default at all.
    if (newDefault.isSpecial()!=0)
    {
      internalMask |= F_DEFAULT_IS_SPECIAL;
    }
    else
    {
      internalMask &= ~F_DEFAULT_IS_SPECIAL;
    }

    defaultValue = newDefault;
    return this;
  }

  /**
   * addFacets
   * Add a Facets.  If a Facets has already been added
   * then that instance will be returned.
   *
   * @see tridium.foundation.node.Facets
   * @return The facets instance.
   */
  public final Facets addFacets()
  {
    if (facets == null) facets = new Facets();
    return facets;
  }

  /*
   * Same as addFacets() except will add flag and return it.
   */
  public final Facets addFacets(int flag)
  {
    if (facets == null) facets = new Facets();

    facets.setFlag(flag);
    return facets;
  }

  /**
   * Clear all facets.
   */
  public final NodeProperty clearFacets()
  {
    facets = null;
    return this;
  }

  /**
   * Returns the Facets if any are specified.
   *
   * @see tridium.foundation.node.Facets
   * @return Facets
   */
  public final Facets getFacets()
  {
    return facets;
  }

  /**
   * Get the import export handler for this property.
   **/
  public final ImportExportHandler getImportExportHandler()
  {
    if (facets == null) return null;
    return facets.getImportExportHandler();
  }

  /**
   * For special types of properties, is this an override?
   */
  public final boolean isOverridden()
  {
    // Only special code 1 counts as an override; other nonzero special codes do not.
    return defaultValue.isSpecial()== 1;
  }

  /**
   * isSlaveInput.
   * Is this a slave input property?
   *
   * @return true if an object slave input property
   */
  public final boolean isSlaveInput()
  {
    // 0x20 is the input flag; type code 58 together with input marks a slave input.
    return (typeCode == 58) && ((flags & 0x20) != 0);
  }

  /**
   * isMasterOutput.
   * Is this a master output property?
   *
   * @return true if an object master output property
   */
  public final boolean isMasterOutput()
  {
    // 0x40 is the output flag; type code 58 together with output marks a master output.
    return (typeCode == 58) && ((flags & 0x40) != 0);
  }

  ///////////////////////////////////////////////////////////////////////
  // Flags
  ///////////////////////////////////////////////////////////////////////

  /**
   * getFlags.
   *
   * @return the flags
   */
  public final int getFlags()
  {
    return this.flags;
  }

  /**
   * assignFlags.
   *
   * @param newFlags flags to assign
   */
  public final NodeProperty assignFlags(int newFlags)
  {
    this.flags = newFlags;
    validateFlags();
    return this;
  }

  /**
   * setFlag.
   *
   * @param flag specified flag to set
   */
  public final NodeProperty setFlag(int flag)
  {
    this.flags |= flag;
    validateFlags();
    return this;
  }

  /**
   * Assign the raw flags without validating them.
   */
  public final void assignFlagsRaw( int flags )
  {
    // This skips validateFlags, so none of the implied bits are added and no conflicts are
    // reported.
    this.flags = flags;
  }

  /**
   * clearFlag.
   *
   * @param superFlag flag to clear
   */
  public final NodeProperty clearFlag(int superFlag)
  {
    flags = flags & ~superFlag;
    validateFlags();
    return this;
  }

  /**
   * Validate all the defined flags for self consistency.
   */
  protected final void validateFlags()
  {
    // A property is either transient or persistent
    if (!isPersistent()) flags |= 0x08;

    // Cannot be on demand transient && persistent.
    if (isOnDemandTransient() && isPersistent())
      throw new IllegalArgumentException("On demand transient && persistent: " + this);

    // Check if we can assign a priority array source
    if ((priorityArrayClass!=null ?
        priorityArrayClass :
        (priorityArrayClass = NodeProperty.loadClass("tridium.foundation.dataspecies.DsPriorityArray"))).isAssignableFrom(type))
    {
      flags |= 0x1000;
    }

    // if it's input or output force readonly!
    if (isInput() || isOutput()) flags |= 0x02;

    // Readable properties are required by the client.
    if (isUserReadable()) flags |= 0x200;

    // Anything not operator level is admin level.
    if (!isOperatorLevel()) flags |= 0x100;

    // Transient properties get their default on clone
    if (isTransient()) flags |= 0x100000;

    // Foreign persistent requires persistent.
    if (isForeignPersistent() && !isPersistent())
      throw new IllegalArgumentException("Foreign persistent && transient: " + this);

    // It is not allowed to define a slave sync output that is also
    // transient.
    if (isTransient() && isSlaveSync())
      throw new IllegalArgumentException("Transient & slave sync: " + this);

    // Triggers are not readable
    if (isTrigger())
    {
      flags |= 0x01;
    }

    // A ui input property is a flex input
    if (this.isUi() && isInput())
    {
      this.flags |= 0x800000;
    }
  }

  /*
   * Flag accessors.
   */
  public final boolean isUserReadable()       { return (flags & 0x01)       == 0; }
  public final boolean isUserReadable(
    DsUserSecurityMask ds,
    byte               accessType) {
    // Admin-level properties check permission level 2, and all others check level 8.
    if (!isUserReadable()) return false;
    if (isAdminLevel())
      return ds.checkPermission(accessType, 2);
    else
      return ds.checkPermission(accessType, 8);
  }

  public final boolean isUserWritable()       { return (flags & 0x02)       == 0; }
  public final boolean isPersistent()         { return (flags & 0x04)       != 0; }
  public final boolean isTransient()          { return (flags & 0x08)       != 0; }
  public final boolean isOnDemandTransient()  { return (flags & 0x10)       != 0; }
  public final boolean isInput()              { return (flags & 0x20)       != 0; }
  public final boolean isOutput()             { return (flags & 0x40)       != 0; }
  public final boolean isOperatorLevel()      { return (flags & 0x80)       != 0; }
  public final boolean isAdminLevel()         { return (flags & 0x100)      != 0; }
  public final boolean isClientRequired()     { return (flags & 0x200)      != 0; }
  public final boolean isPreformat()          { return (flags & 0x800)      != 0; }
  public final boolean isAlwaysDisplay()      { return (flags & 0x400)      != 0; }
  public final boolean isPriorityArray()      { return (flags & 0x1000)     != 0; }
  public final boolean isFacet()              { return (flags & 0x2000)     != 0; }
  public final boolean isUi()                 { return (flags & 0x4000)     != 0; }
  public final boolean isTrapChange()         { return (flags & 0x8000)     != 0; }
  public final boolean isNotifyChange()       { return (flags & 0x10000)    != 0; }
  public final boolean isImportExportSpecial(){ return (flags & 0x20000)    != 0; }
  public final boolean isLonLink()            { return (flags & 0x40000)    != 0; }
  public final boolean isCommandFacet()       { return (flags & 0x80000)    != 0; }
  public final boolean isDefaultOnClone()     { return (flags & 0x100000)   != 0; }
  public final boolean isForeignPersistent()  { return (flags & 0x200000)   != 0; }
  public final boolean isSlaveSync()          { return (flags & 0x400000)   != 0; }
  public final boolean isFlexInput()          { return (flags & 0x800000)   != 0; }
  public final boolean isPollOnDemand()       { return (flags & 0x1000000)  != 0; }

  /*
   * @return true if this property is dynamic (aka user defined)
   */
  public final boolean isDynamic()
  {
    return (internalMask & F_DYNAMIC) != 0;
  }

  /**
   * Mark the property as being dynamic (aka user defined)
   *
   * @param dynamic New value
   */
  public final void setDynamic(boolean dynamic)
  {
    if (dynamic)
    {
      internalMask |= F_DYNAMIC;
    }
    else
    {
      internalMask &= ~F_DYNAMIC;
    }
  }

  //////////////////////////////////////////////////
  // ResourceReport:
  //////////////////////////////////////////////////
  public final int rrGetObjectCount()
  {
    // The base count of two stands for this property and its name.
    int count = 2;

    count += defaultValue.getObjectCount();
    // This compares references, not contents, so an abbreviated name equal in text but held in a
    // separate String object still counts as one extra object.
    if (abbrName != name) count++;

    if (facets != null) count++;

    return count;
  }

  /**
   * Only the object count from rrGetObjectCount is reported; no children are added.
   */
  public final synchronized
  void rrReportChildren( ResourceReport parent)
  {
    // Properties are not reported.  It is only their count.
  }


  ///////////////////////////////////////////////////////////////////////
  // Control Methods
  ///////////////////////////////////////////////////////////////////////
  /**
   * getFlagSummaryString.
   * Return the flags in a simple summary string for grids.
   */
  public final String getFlagSummaryString()
  {
    String flagString = "";

    if (isUserReadable()) flagString += "r";
    if (isUserWritable()) flagString += "w";
    if (isPersistent()) flagString += "P";
    if (isTransient()) flagString += "T";
    if (isOnDemandTransient()) flagString += "-dem";
    if (isInput()) flagString += "i";
    if (isOutput()) flagString += "o";

    if (isAlwaysDisplay()) flagString += "~";

    if (isOperatorLevel()) flagString += ":Op";
    if (isAdminLevel()) flagString += ":Ad";

    return flagString;
  }

  /**
   * toString.
   *
   * @return a string representation
   */
  public final String toString()
  {
    String cn = getClass().getName();
    // The result of substring is discarded, so cn is never shortened.
    cn.substring(cn.lastIndexOf('.'));

    String flagPart = " {" + getFlagSummaryString() + "} ";

    String categoryString = getCategoryString();

    return index + " " + name + flagPart + categoryString + "";
  }

  /**
   * formatCategory.
   *
   * @return a formatted string representing the category
   */
  public final String formatCategory()
  {
    return getCategoryString();
  }

  /**
   * parseCategory.
   * Take a string representing a category, return the index for that category
   *
   * @param str string category
   * @return the integer index category
   */
  public static final int parseCategory(String str) throws TextException
  {
    // The category name must match exactly, case included; an unknown name raises TextException
    // 816.
    for (int i=0; i < NodeConst.CATEGORIES.length; i++)
      if (NodeConst.CATEGORIES[i].equals(str)) return i;
    throw new TextException(816, str);
  }

  /**
   * formatFlags.
   *
   * @return a formatted prop flags string
   */
  public final String formatFlags()
  {
    StringBuffer buf = new StringBuffer(64);
    boolean first = true;

    for(int i=0; i < 32; ++i)
    {
      // Any set bit with no name appends "null".
      if ((flags & (1<<i)) != 0)
      {
        if (!first) buf.append(',');
        buf.append(FLAGS[i]);
        first = false;
      }
    }
    return buf.toString();
  }

  /**
   * parseFlags.
   * Take a string representing a set of category flags, return the int
   *
   * @param flagString a flags string
   * @return an integer whose bits represent the flags
   */
  public static final int parseFlags( String flagString ) throws TextException
  {
    try
    {
      int flags = 0;
      // Both commas and spaces separate tokens. Unknown tokens are skipped silently, and an empty
      // string yields 0.
      StringTokenizer t = new StringTokenizer( flagString, ", " );
      while( t.hasMoreTokens() )
      {
        String token = t.nextToken();

        for( int i=0; i < 32; i++ )
          if ( token.equals(FLAGS[i]) )
          {
            flags |= 1<<i;
            break;
          }
      }
      return flags;
    }
    catch( Exception e )
    {
      throw new TextException( 817, flagString );
    }
  }


  ///////////////////////////////////////////////////////////////////////
  // Object
  ///////////////////////////////////////////////////////////////////////
  public final boolean equals(Object obj)
  {
    // Calling equals always throws, so instances cannot be compared or used as hash keys by
    // equality.
    throw new TRuntimeException( 100 );
  }

  ///////////////////////////////////////////////////////////////////////
  // Externalizable
  ///////////////////////////////////////////////////////////////////////

 /**
  * Writes to output
  *
  * @param out output
  */
 public final void writeExternal(ObjectOutput out)
   throws IOException
 {
  // Wire order is index (short), name, typeCode, category, flags, internalMask, then the default
  // value; readExternal must read the same fields in the same order.
  out.writeShort(index);
  // Only name is written, never abbrName; after a read, abbrName equals name.
  out.writeUTF(name);
  out.writeInt(typeCode);
  out.writeInt(category);
  out.writeInt(flags);
  out.writeByte(internalMask);

  // A special default is not written. The reader checks the same F_DEFAULT_IS_SPECIAL bit in the
  // streamed internalMask to decide whether to read a value, so both sides stay in step.
  if (!isDefaultSpecial())
    defaultValue.writeExternal(out);
 }

  /**
   * read external
   *
   * @param in input stream
   */
  public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    try
    {
      // Read in all the variables
      index           = in.readUnsignedShort();
      // abbrName is not on the wire, so both names take the streamed name.
      name = abbrName = in.readUTF();
      typeCode        = in.readInt();
      category        = in.readInt();
      flags           = in.readInt();
      // The mask comes straight from the stream and is not rebuilt by setType, so the source and
      // trigger bits keep whatever the writer had.
      internalMask    = in.readByte();
      type            = DsTable.codeToClass(typeCode);
      // A fresh instance of the property's type is built first and then filled from the stream. If
      // the default was special, it stays in this just-constructed state.
      defaultValue    = (DataSpecies)type.newInstance();

      if (!isDefaultSpecial())
        defaultValue.readExternal(in);
    }
    catch (Exception e)
    {
      // Any failure while reading, including an unknown type code or a failed instantiation, ends
      // in IllegalStateException, not IOException.
      e.printStackTrace(System.out);
      throw new IllegalStateException("NodeProperty.readExternal: " + e);
    }
  }
}
