package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.DsTable;
import tridium.foundation.FacetValues;

/**
 * Data species holding an enumeration value.
 */
public class DsEnum extends DataSpecies
{
////////////////////////////////////////////////////////////////
// DsEnum
////////////////////////////////////////////////////////////////  
  
  /**
   * Return the encapsulated enumeration that this object represents.
   */
  public tridium.foundation.Enum getEnum() { return enum_; } 

  /**
   * Set the enum to be represented by this DsEnum.
   */
  public void setEnum(tridium.foundation.Enum en) { enum_ = en; } 

  /**
   * Set the enum to be represented by this DsEnum to the 
   * tagged enum with the given name.
   */
  public void setEnumTag(String tag) 
  { 
    // valueOfTag is called on the current enum, so enum_ must already be set, because it supplies
    // the enumeration to look the tag up in.
    enum_ = enum_.valueOfTag(tag); 
  } 

  /**
   * Get the type code for this Enum's enumeration
   */
  public int getEnumTypeCode() { return enum_.getTypeCode(); } 

  /**
   * Return whether lhr's enumerate is logically before rhr's
   */
  public final boolean isBefore(DsEnum rhr)
  {
    // Ordering compares enum ids, so both operands must hold a non-null enum.
    return enum_.id < rhr.enum_.id;
  }

  /**
   * Return whether lhr's enumerate is logically after rhr's
   */
  public final boolean isAfter(DsEnum rhr)
  {
    return enum_.id > rhr.enum_.id;
  }

  /**
   * Return whether lhr's enumerate is logically not before rhr's
   */
  public final boolean isNotBefore(DsEnum rhr)
  {
    return enum_.id >= rhr.enum_.id;
  }

  /**
   * Return whether lhr's enumerate is logically not after rhr's
   */
  public final boolean isNotAfter(DsEnum rhr)
  {
    return enum_.id <= rhr.enum_.id;
  }

////////////////////////////////////////////////////////////////
// DataSpecies
////////////////////////////////////////////////////////////////

  /**
   * Return the DataSpeciesInfo which provides introspection
   * capabilities for this DsEnum
   */
  public DataSpeciesInfo getInfo()
  {
    return info;
  }

  /**
   * Default constructor
   */
  public DsEnum()
  {
  }

  /**
   * Constructor
   */
  public DsEnum(tridium.foundation.Enum en)
  {
    this.enum_ = en;
  }

  /**
   * Copy constructor
   */
  public DsEnum(DsEnum en)
  {
    this.enum_ = en.enum_;
  }

  /**
   * Return the type code.
   */
  public int getTypeCode()
  {
    return 19;
  }
    
  /**
   * Links only to enums of the same enumeration type.
   */
  public boolean linksToInternally(DataSpecies ds) 
  {
    if (ds.getTypeCode() != 19) return false;
    // The type code check above ensures the cast is safe. Links are then allowed only when both
    // sides share the same enumeration type code.
    return getEnumTypeCode() == ((DsEnum)ds).getEnumTypeCode();
  }

  public Object clone()
  {
    return new DsEnum(this);
  }

  public boolean equals(Object other)
  {
    if (!(other instanceof DsEnum)) return false;
    // Equality is reference identity, which relies on each enum value having a single shared
    // instance, as readExternal obtains through DsTable.
    return ((DsEnum)other).enum_ == this.enum_;
  }
  
  public void copyFrom(Object other)
  {
  	this.enum_ = ((DsEnum)other).enum_;
  }

  public String toString(FacetValues facets)
  {
    // A null enum renders as "null" here, while getEditorClassName and writeExternal do not check
    // for null.
    if (enum_ == null) return "null";
    return enum_.tag;
  }

  /**
   * Get the class name for the proper Editor to 
   * open for representing this DsEnum is rwui.
   */
  public String getEditorClassName()
  {
    return enum_.getEditorClassName();
  }

  /**
   * Write internal format
   */
  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    // The order of writes is type code, then ordinal. readExternal reads the two in the same
    // order, because Java evaluates arguments from left to right.
    out.writeInt(enum_.getTypeCode());
    out.writeInt(enum_.ordinal);
  }

  /**
   * Read internal format
   */
  public void readExternal(ObjectInput in)
    throws IOException
  {
    this.enum_ = DsTable.ordinalToEnum(in.readInt(), in.readInt());
  }

////////////////////////////////////////////////////////////////
// attributes
////////////////////////////////////////////////////////////////

  private tridium.foundation.Enum enum_;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////  
  
  public DsEnum(int enumType)
  {
  	// The default enum for the given enumeration type code is taken from DsTable.
  	this.enum_ = DsTable.codeToDefaultEnum(enumType);
  }

////////////////////////////////////////////////////////////////
// static info
////////////////////////////////////////////////////////////////

  private static Class dsEnumClass;
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(dsEnumClass != null? dsEnumClass : (dsEnumClass = loadClass("tridium.foundation.dataspecies.DsEnum")));

  static final Class loadClass(String className)
  { 
    try { return Class.forName(className); } 
    catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

  static
  {
    info.setProgramAccessible(false);
    // This registers the single "enum" field with type code 19, the same code this class returns.
    info.add("enum", 19, 0, 0);
  }
}
