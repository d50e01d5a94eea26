/*
 * Holds a list of DsGxRange objects as a data species, with deep copy, element-by-element
 * equality, a braced text form and externalization as a count followed by each range. add keeps
 * the array ordered: it first asks every existing range to reject an overlap through checkOverlap,
 * then inserts the new range before the first range whose high end is above the new low end.
 * getRange scans in array order and returns the first range that contains the value. setSet and
 * getSet pass the internal array by reference, so a caller who uses setSet must supply ranges that
 * are already sorted and disjoint.
 */
package tridium.gx.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.util.ArrayUtil;

/**
 * A set of disjoint Ranges.
 */
public class DsGxRangeSet extends DataSpecies
{

////////////////////////////////////////////////////////////////
// DataSpecies
////////////////////////////////////////////////////////////////
    
  public int getTypeCode()
    { return 106; }

  public Object clone()
  {
    DsGxRangeSet r = new DsGxRangeSet();
    r.copyFrom(this);
    return r;
  }

  public void copyFrom(Object obj)
  {
    DsGxRangeSet that = (DsGxRangeSet)obj;
	// Each element is cloned, so the copy shares no DsGxRange with the source; an obj of another
	// class fails the cast with ClassCastException.
	set = new DsGxRange[that.set.length];
	for (int i=0; i<set.length; i++)
		set[i] = (DsGxRange)that.set[i].clone();
  }
  
  public boolean equals(Object obj)
  { 
    if (!(obj instanceof DsGxRangeSet)) return false;
    DsGxRangeSet that = (DsGxRangeSet) obj;

    // Equality depends on order: the same ranges stored in a different order compare unequal.
    if (set.length != that.set.length) return false;
    
    for (int i=0; i<set.length; i++)
    	if (!set[i].equals(that.set[i])) return false;
    
    return true;
  }

  public String toString(FacetValues f)
    { 
	  StringBuffer sb = new StringBuffer();
	  sb.append('{');
	  // Ranges are appended with no separator, using each range's own toString; an empty set gives
	  // "{}".
	  for(int i = 0; i < set.length; ++i)
		  sb.append(set[i]);
	 sb.append('}');
	 return sb.toString(); 
 	} 

  public String getEditorClassName()
    { return "tridium.ui.editors.DsGxRangeSetEditor"; }

  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    // Wire format is an int count followed by each range; readExternal must read in the same
    // order.
    out.writeInt(set.length);
    for (int i=0; i<set.length; i++)
    	set[i].writeExternal(out);
  }

  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    // A fresh array is sized from the stream; a negative count throws NegativeArraySizeException.
    set = new DsGxRange[in.readInt()];
    for (int i=0; i<set.length; i++)
    {
    	set[i] = new DsGxRange();
    	set[i].readExternal(in); 
    }
  }

  public DataSpeciesInfo getInfo()
    { return info; }
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(DsGxRangeSet.class);

  static
  {
    info.setProgramAccessible(false);
    info.add("set", 105, 64);
  }



////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public DsGxRangeSet()
  {
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  private DsGxRange[] set = new DsGxRange[0];
  
  /**
   * Returns the internal array itself, not a copy, so changes to its elements change this set.
   */
  public DsGxRange[] getSet()
  {
	    return set;
  }

  // Returns the range containing this value, or null if none does.
  public DsGxRange getRange(float value)
  {
	  for(int i = 0; i < set.length; ++i)
		  if (set[i].contains(value)) 
			  return set[i];
	  
	  // Also the result for an empty set.
	  return null;
  }
  
  // Set the ranges in sorted order.
  // Remove any overlapping or identical ranges before calling
  public void setSet(DsGxRange[] r)
  {
    // Stored as given, with no copy, sorting or overlap check.
    this.set = r;
  }

  public void add(DsGxRange newRange)
  {
	  // check if range to be added overlaps an existing.
	  // If it does throw runtime exception.
	  for(int i = 0; i < set.length; ++i)
		  set[i].checkOverlap(newRange);
	  
	  DsGxRange[] newSet = new DsGxRange[set.length + 1];
	  int setIndex = 0;
	  int newIndex = 0;
	  boolean inserted = false;
	  
	  while(setIndex < set.length)
	  {
		  // Example: with [0,10] and [20,30] stored, adding [12,15] copies [0,10] (10 is not above
		  // 12), then places [12,15] before [20,30] (30 is above 12).
		  if (!inserted && (set[setIndex].getHigh() > newRange.getLow()))
		  {
			  newSet[newIndex++] = newRange;
			  inserted = true;
		  }
		  
		  newSet[newIndex++] = set[setIndex++];
	  }

	  // No stored range ends above the new low, or the set is empty, so the new range goes in the
	  // last slot.
	  if (!inserted)
			  newSet[set.length] = newRange;
	  
	  set = newSet;
  }
  
  public void remove(int index)
  {
	  // On an empty set the array size is -1 and this throws NegativeArraySizeException.
	  DsGxRange[] result = new DsGxRange[set.length - 1];
	  set = (DsGxRange[]) ArrayUtil.remove(set, result, index);
  }
}
