package tridium.foundation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.TimeZone;

import tridium.foundation.dataspecies.DsDecimalFormat;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.node.Facets;
import tridium.foundation.tags.DsBooleanEnumTags;
import tridium.foundation.tags.DsIntegerEnumTags;
import tridium.foundation.tags.DsTags;

/**
 * FacetValues models the values of a node's facet set in support of
 * that node's appearance within the framework, be it a view,
 * properties, editor, etc.
 */
public class FacetValues
  implements ErrorCodes, Externalizable
{


//////////////////////////////////////////////////////////////////////////
// Types
//////////////////////////////////////////////////////////////////////////

/**
 * STRING_DEFAULT is the default setting, and simply
 * results in the character value itself, preceeded
 * by 'u' to indicate unicode.
 */
  public final static byte STRING_DEFAULT         = 0x01;

/**
 * STRING_IO_GLYPH results in an ascii string preceeded by
 * the unicode representation character for the first character.
 */
  public final static byte STRING_IO_GLYPH        = 0x02;

/**
 * STRING_UI_GLYPH results in a string of the glyph for the
 * first character followed by the remaining characters.
 */
  public final static byte STRING_UI_GLYPH        = 0x03;


//////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////

  private final static int TAGS                   = 0x0001;
  /**
   * These bits form the presence mask written by writeExternal. They are not part of the flags
   * field.
   */
  private final static int ENG_UNITS              = 0x0002;
  private final static int FORMAT                 = 0x0004;




//////////////////////////////////////////////////////////////////////////
// Clone
//////////////////////////////////////////////////////////////////////////

  public Object clone() { return new FacetValues(this); }


//////////////////////////////////////////////////////////////////////////
// Accessors
//////////////////////////////////////////////////////////////////////////

  public DsTags getTags() { return tags; }

  /**
   * Every setter returns this, so calls can be chained.
   */
  public FacetValues setTags(DsTags x)  
  { 
    tags = x; 
    return this;
  }

  public EngUnitsEnum getEngUnits() { return engUnits; }

  public FacetValues setEngUnits(EngUnitsEnum x)  
  { 
    engUnits = x; 
    return this;
  }

  public DsDecimalFormat getFormat() { return format; }

  public FacetValues setFormat(DsDecimalFormat x)  
  { 
    format = x; 
    return this;
  }

  public int getResourcesAllowed() { return resourcesAllowed; }

  public FacetValues setResourcesAllowed(int x)  
  { 
    resourcesAllowed = x; 
    return this;
  }
  

//////////////////////////////////////////////////////////////////////////
// Operations
//////////////////////////////////////////////////////////////////////////

/**
 * Format adds engineering units units (if any) to the string s
 * and returns a new string.  This is NOT used to format
 * actual values.
 */ 
  public String appendEngUnitsString(String s)
  {
    // A null unit and NO_UNITS both leave the string unchanged.
    if (engUnits != null && engUnits != EngUnitsEnum.NO_UNITS)
      return s + " " + engUnits.tag;
    else
      return s;
  }

/**
 * Format adds engineering units units (if any) to the string s
 * and returns a new string.  This is NOT used to format
 * actual values.
 */ 
  public String appendEngUnitsAbbrString(String s)
  {
    if (engUnits != null && engUnits != EngUnitsEnum.NO_UNITS)
      return s + " " + engUnits.getAbbrTag();
    else
      return s;
  }

/**
 * Format adds engineering units abbreviation (if any) in parens 
 * to the string s and returns a new string.  This is NOT used to format
 * actual values.
 */ 
  public String appendEngUnitsInParens(String s)
  {
    if (engUnits != null && engUnits != EngUnitsEnum.NO_UNITS)
      return s + " (" + engUnits.getAbbrTag() + ")";
    else
      return s;
  }
  

/**
 * Format value
 */ 
  public String format(double n)
  {
    // if this FacetValues doesn't have a format,
    // just use the general purpose one
    if (format != null)
      return format.format(n);
    else
      return defaultFormat.format(n);
  }

/**
 * Use facets to find an Enum tag for a boolean value
 */
  public String toTag(boolean b)
  {
    // A tags table that is not a boolean table makes the cast fail. The catch turns that failure
    // into a readable placeholder instead of throwing.
    try
    {
      if (tags != null)
        return ((DsBooleanEnumTags)tags).format(b);
      else
        return String.valueOf(b);
    }
    catch(Exception e)
    {
      return "Bad enum(" + b + ")";
    }
  }

/**
 * Use facets to find an Enum tag for an int value
 */
  public String toTag(int i)
  {
    // A tags table that is not an integer table, or an int outside the table, falls into the catch
    // and returns "Bad enum(i)".
    try
    {
      if (tags != null)
        return ((DsIntegerEnumTags)tags).format(i);
      else
        return String.valueOf(i);
    }
    catch(Exception e)
    {
      return "Bad enum(" + i + ")";
    }
  }


//////////////////////////////////////////////////////////////////////////
// String
//////////////////////////////////////////////////////////////////////////

  public byte getStringFormat() { return stringFormat; }

  public void setStringFormat(byte x) { stringFormat = x; }

//////////////////////////////////////////////////////////////////////////
// Flag Methods
//////////////////////////////////////////////////////////////////////////

  public int getFlags() { return flags; }

  public void setFlags(int x){ flags = x; }

  public void mergeFlags(int mask){ flags = flags | mask; }

  /**
   * Clear the flags denoted by bitmask "mask".
   */
  public void clearFlags(int mask){ flags = flags &(~mask); }

  /**
   * Bits of flags: 0x01 display type modifier, 0x02 wildcards, 0x04 seconds, 0x08 transparent,
   * 0x10 read-only editor, 0x20 multi-select, 0x40 offset, 0x80 12-hour clock, 0x100 weekday. A
   * test returns true only when its own bit is set.
   */
  public boolean isDisplayTypeModifier() { return(flags & 0x01) > 0; }

  public boolean isWildcards() { return(flags & 0x02) > 0; }

  public boolean isDisplaySeconds() { return(flags & 0x04) > 0; }

  public boolean isTransparentAllowed() { return(flags & 0x08) > 0; }

  public boolean isReadOnlyEditor() { return(flags & 0x10) > 0; }

  public boolean isMultiSelection() { return(flags & 0x20) > 0; }

  /**
   * Is this node's values relative to a reference value
   * with an offset applied to the reference value?
   */
  public boolean isOffsetValue() { return(flags & 0x40) > 0; }

  public boolean isUse12Hour() { return(flags & 0x80) > 0; }

  public boolean isDisplayWeekday() { return(flags & 0x100) > 0; }

//////////////////////////////////////////////////////////////////////////
// Min/Max
//////////////////////////////////////////////////////////////////////////

  public float getMin() { return min; }
  /**
   * min and max default to NaN, which means no limit on that side.
   */
  public float getMax() { return max; }
  public void setMin(float x) { min = x; }
  public void setMax(float x) { max = x; }

/**
 * Checks to see if value is within min and max.  Returns false if not.
 */
  public boolean isWithinMinAndMax(float val)
  {    
    // NaN means no bound, so an unset min never rejects a value. Comparisons with a NaN val are
    // always false, so a NaN val passes both checks.
    if(!Float.isNaN(min) && val < min)
      return false;
    if(!Float.isNaN(max) && val > max)
      return false;
    return true;
  }

/**
 * Checks to see if value is within min and max.  Throws an exception if fails.
 */
  public void checkMinAndMax(float val)
    throws TIllegalArgumentException
  {    
    // The message shows the value and the allowed range. For example, 5.0 against a min of 10.0
    // and a max of 20.0 gives "5.0 < (10.0 - 20.0)".
    if(!Float.isNaN(min) && val < min)
    {
      String msg = val + " < (" + min + " - " + max + ")";
      TIllegalArgumentException e = new TIllegalArgumentException(E_INVALID_RANGE, new Object[] {sourceName, msg});
      throw e;
    }

    if(!Float.isNaN(max) && val > max)
    {
      String msg = val + " > (" + min + " - " + max + ")";
      TIllegalArgumentException e = new TIllegalArgumentException(E_INVALID_RANGE, new Object[] {sourceName, msg});
      throw e;
    }
  }

/**
 * This string will appear in an exception message if a value is out of range.
 * Callers of checkMinAndMax() need to set the source name with an appropriate label.
 * For example, sourceName="input1" or sourceName="streamTarget".  
 */
  public String getSourceName() { return sourceName; }
  public void setSourceName(String x) { sourceName = x; }


//////////////////////////////////////////////////////////////////////////
// TimeZone
//////////////////////////////////////////////////////////////////////////

  public TimeZone getTimeZone() 
  { 
    // With no zone set, the system time zone is used.
    if (timeZone == null)
      return Sys.getTimeZone();
    return timeZone;
  }

  public void setTimeZone(TimeZone x){ timeZone = x; }

//////////////////////////////////////////////////////////////////////////
// Externalizable
//////////////////////////////////////////////////////////////////////////

  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    // The field order here must match readExternal exactly. The order is flags, resourcesAllowed,
    // min, max, mask, then the optional parts and stringFormat.
    out.writeInt(flags);
    out.writeInt(resourcesAllowed);
    out.writeFloat(min);
    out.writeFloat(max);

    // Each non-null optional part sets one mask bit, so the reader knows which blocks follow. For
    // example, tags and format set give mask 0x0005.
    int mask = 0;

    if (tags != null)
      mask = mask | TAGS;
    
    if (engUnits != null)
      mask = mask | ENG_UNITS;
    
    if (format != null)
      mask = mask | FORMAT;

    out.writeInt(mask);
    
    if ((mask & TAGS) != 0)
    {
      // The tags type code is written first, so the reader can build the right DsTags subclass
      // before reading the tags' own data.
      out.writeInt(tags.getTypeCode());
      tags.writeExternal(out);
    }
    
    if ((mask & ENG_UNITS) != 0)
    {
      // Units are stored by ordinal, so changing the order of the units enum breaks data that was
      // already stored.
      out.writeInt(engUnits.ordinal);
    }
    
    if ((mask & FORMAT) != 0)
    {
      format.writeExternal(out);
    }
    
    // stringFormat is written last, after all optional parts.
    out.writeByte(stringFormat);
  }


  /**
   * The read order must match writeExternal.
   */
  public void readExternal(ObjectInput in)
    throws IOException
  {
    try
    {
      flags = in.readInt();
      resourcesAllowed = in.readInt();
      min = in.readFloat();
      max = in.readFloat();
      
      int mask = in.readInt();
      
      if ((mask & TAGS) != 0)
      {
        int tableCode = in.readInt();
        tags = (DsTags) DsTable.newInstance(tableCode);
        tags.readExternal(in);
      }
      
      if ((mask & ENG_UNITS) != 0)
      {
        int ordinal = in.readInt();      
        // The ordinal is resolved through the NO_UNITS instance. An unknown ordinal throws, and
        // the catch below handles it.
        engUnits = (EngUnitsEnum) EngUnitsEnum.NO_UNITS.valueOfOrdinal(ordinal);
      }
      
      if ((mask & FORMAT) != 0)
      {
        format = new DsDecimalFormat();
        format.readExternal(in);
      }
      
      stringFormat = in.readByte();
    }
    catch(Exception e)
    {
      // A read failure is reported as an error alert and not rethrown. Fields read before the
      // failure keep their new values, and the rest keep their old ones.
      Sys.alert(new Alert(4, "FacetValues", "readExternal", e));
    }
  }


//////////////////////////////////////////////////////////////////////////
// mergeFrom
//////////////////////////////////////////////////////////////////////////

/**
 * Merge another FacetValues into this one
 */
  public void mergeFrom(FacetValues other)
  {
    // A null argument leaves this object unchanged.
    if (other == null) return;

    // Every field except timeZone is replaced, not combined with the existing value. Tags and
    // format become shared references.
    this.flags = other.flags;
    this.tags = other.tags;
    this.engUnits = other.engUnits;
    this.format = other.format;
    this.stringFormat = other.stringFormat;
    this.resourcesAllowed = other.resourcesAllowed;
    this.min = other.min;
    this.max = other.max;
    this.sourceName = other.sourceName;
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

/**
 * Construct FacetValues from a framework (not face) Facets
 */
  public FacetValues(Facets facets)
  {
    // Only flags, resourcesAllowed and min/max come from framework facets. Tags, units and format
    // stay null.
    this.flags = facets.getFlags();
    this.resourcesAllowed = facets.getResourcesAllowed();   
    this.min = facets.getMin(); 
    this.max = facets.getMax(); 
  }

/**
 * Construct FacetValues from a face (not framework) Facets
 */
  public FacetValues(ElementFacets facets)
  {
    // A null facets argument leaves the defaults in place.
    if (facets != null)
    {
      this.engUnits = facets.getEngUnits();
      this.tags = facets.getTags();
      this.min = facets.getMin();
      this.max = facets.getMax();
    }
  }

/**
 * Construct with specified time zone and flags
 */
  public FacetValues(TimeZone timeZone, int flags)
  {
    this.timeZone = timeZone;
    this.flags = flags;
  }


/**
 * Construct with specified Facet state
 */
  public FacetValues(int flags)
  {
    this.flags = flags;
  }
  
/**
 * Construct with specified DsTags
 */
  public FacetValues(DsTags tags)
  {
    this.tags = tags;
  }

/**
 * Construct with default state
 */
  public FacetValues() {}

/**
 * Clone constructor
 */
  public FacetValues(FacetValues src)
  {
    // This is a shallow copy: tags and format are shared. timeZone is not copied, so the clone
    // falls back to the system zone.
    flags = src.flags;       
    tags = src.tags;         
    engUnits = src.engUnits;
    format = src.format;
    stringFormat = src.stringFormat;
    resourcesAllowed = src.resourcesAllowed;
    min = src.min;
    max = src.max;
    sourceName = src.sourceName;
  }


//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  private int flags;
  private DsTags tags;
  private EngUnitsEnum engUnits;
  private DsDecimalFormat format;
  /**
   * STRING_DEFAULT is the starting value.
   */
  private byte stringFormat = STRING_DEFAULT;
  private int resourcesAllowed;
  private float min = Float.NaN;
  private float max = Float.NaN;
  /**
   * This label appears in out-of-range exception messages.
   */
  private String sourceName = "property";
  private TimeZone timeZone;
  /**
   * This format is shared by every instance that has no format of its own.
   */
  private static DsDecimalFormat defaultFormat = new DsDecimalFormat();  // for general usage

}
