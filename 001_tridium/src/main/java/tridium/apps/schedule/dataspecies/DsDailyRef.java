/*
 * Holds two int indexes, a property index and a seIndex, with UNKNOWN (-1) marking either one as
 * unset. toString(Node) resolves the property index to a name through the given node. clone,
 * copyFrom and equals work on both ints, and serialization writes propIndex then seIndex as two
 * ints. The static info descriptor registers the same two fields.
 */
package tridium.apps.schedule.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.node.Node;

public class DsDailyRef extends DataSpecies
{
	public static final int UNKNOWN = -1;

	public DsDailyRef() { super(); }
	public DsDailyRef(int propertyIndex, int scheduledValueIndex)
	{
		setValues(propertyIndex, scheduledValueIndex);
	}

	public int getTypeCode()         { return 77; }
	public int getPropIndex()        { return propIndex;   }
	/**
	 * Changing the property always resets seIndex to UNKNOWN, so a seIndex from the previous
	 * property never survives the change.
	 */
	public void setPropIndex(int i)  { setValues(i, UNKNOWN); }
	public void setValues(int i, int j) { propIndex = i; seIndex = j; }
	
	public int getSeIndex()          { return seIndex; }
	public void setSeIndex(int i)    { seIndex = i;   }
	
	public Object clone()            { return new DsDailyRef(propIndex, seIndex); }
	public void copyFrom(Object obj) 
	{ 
		final DsDailyRef other = (DsDailyRef)obj; 
		propIndex = other.propIndex;
		seIndex = other.seIndex;
	}
	
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DsDailyRef)) return false;
		final DsDailyRef other = (DsDailyRef)obj;
		return (other.propIndex == propIndex) && (other.seIndex == seIndex);
	}

	/**
	 * Example: propIndex 3 and seIndex 2 give "3,2"; a new instance gives "-1,-1".
	 */
	public String toString(FacetValues context) { return propIndex + "," + seIndex; }

	/**
	 * Three cases: propIndex unset gives a fixed message; only seIndex unset gives the property
	 * name; both set give "name, seIndex". For example propIndex 3 and seIndex 2 give the name of
	 * property 3 followed by ", 2". node must be non-null whenever propIndex is set.
	 */
	public String toString(Node node)
	{
		if (propIndex == UNKNOWN) return "Unknown property for current daily schedule.";
		if (seIndex == UNKNOWN) return (node.property(propIndex)).getName();
		return (node.property(propIndex)).getName() + ", " + seIndex;
	}

	public void readExternal(final ObjectInput in) 
		throws IOException, ClassNotFoundException
	{
		// Read order must mirror writeExternal.
		propIndex = in.readInt();
		seIndex = in.readInt();
	}
	public void writeExternal(final ObjectOutput out) throws IOException
	{
		out.writeInt(propIndex);
		out.writeInt(seIndex);
	}
	public DataSpeciesInfo getInfo() { return info; }
	
	static Class loadClass(String nm)
	{
		try { return Class.forName(nm); }
		catch (ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
	}

	private static Class dsDailyRefClass;
	private int propIndex = UNKNOWN;
	private int seIndex = UNKNOWN;
	
	protected static final DataSpeciesInfo info = 
		new DataSpeciesInfo((dsDailyRefClass != null) ? dsDailyRefClass : (dsDailyRefClass = loadClass("tridium.apps.schedule.dataspecies.DsDailyRef")));

	static
	{
		info.setProgramAccessible(false);
		info.add("propIndex", 5, 0);
		info.add("seIndex", 5, 0);
	};
}
