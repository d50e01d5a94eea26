/*
 * Sample species holding one field each of boolean, int, float, string, weekday enum and point,
 * each registered in the static block, some with facets such as tags, a min/max range or
 * engineering units. Fields start with fixed defaults. copyFrom, which clone also uses, copies
 * them field by field and clones the point. writeExternal and readExternal stream the fields in
 * one fixed order and hand the point to its own serialization.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.enum_.WeekdayEnum;
import tridium.foundation.tags.DsBooleanEnumTags;

/**
 * DsTest species tests the introspection code.
 */
public final class DsTest
  extends DataSpecies
{

////////////////////////////////////////////////////////////////
// Declarations
////////////////////////////////////////////////////////////////

  private static Class dsTestClass;

  protected static final DataSpeciesInfo info = new DataSpeciesInfo(dsTestClass != null ? dsTestClass : (dsTestClass = loadClass("tridium.foundation.dataspecies.DsTest")));
  
  static
  {
    info.setProgramAccessible(false);

    info.add("b", 1, 0).addFacets().setTags(new DsBooleanEnumTags("On", "Off"));
    // The facet range 25 to 50 is only attached to the field info. setI does not check it.
    info.add("i", 5, 0).addFacets().setMin(25.0F).setMax(50.0F);
    info.add("f", 7, 0).addFacets().setEngUnits(EngUnitsEnum.DEGREES_FAHRENHEIT);
    info.add("s", 9, 0);
    info.add("weekday", 19, 0, 15); 
    info.add("point", 56, 4096);
  }
    
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
    
  public final boolean isB() { return b; }
    
  public final void setB(boolean b) { this.b = b; }
  
  public final int getI() { return i; }
    
  public final void setI(int i) { this.i = i; }
  
  public final float getF() { return f; }
    
  public final void setF(float f) { this.f = f; }
  
  public final String getS() { return s; }
    
  public final void setS(String s) { this.s = s; }

  public final WeekdayEnum getWeekday() { return weekday; }
    
  public final void setWeekday(WeekdayEnum weekday) { this.weekday = weekday; }
  
  public final DsPoint getPoint() { return point; }
    
  /**
   * Copies the coordinates into the existing point object instead of storing the argument, so the
   * caller's point is never shared with this object.
   */
  public final void setPoint(DsPoint point) 
  { 
    this.point.x = point.x;
    this.point.y = point.y;
  }
////////////////////////////////////////////////////////////////
// DataSpecies
////////////////////////////////////////////////////////////////

  public final int getTypeCode() { return 98; }

  public final boolean equals(Object o) { return false; }

  /**
   * Builds a default instance and overwrites every field through copyFrom.
   */
  public final Object clone() { DsTest t = new DsTest(); t.copyFrom(this); return t; }

  public final void copyFrom(Object o)
  {
    DsTest that = (DsTest)o;
    this.b = that.b;
    this.i = that.i;
    this.f = that.f;
    this.s = that.s;
    this.weekday = that.weekday;
    // The point is cloned so the copy does not share this mutable object. s and weekday are
    // assigned by reference.
    this.point = (DsPoint)that.point.clone();
  }

  public final String toString(FacetValues facets)
  {
    // point is not part of this text. For the defaults, the result begins "true,7,6.9,hello,"
    // followed by the default weekday.
    return ""+b+","+i+","+f+","+s+","+weekday;
  }

  public final String getEditorClassName() { return "tridium.ui.editors.DsIntrospectionEditor"; }
  
////////////////////////////////////////////////////////////////
// Java Serialization
////////////////////////////////////////////////////////////////
    
  public final void writeExternal(ObjectOutput out) throws IOException
  {
    // The write order must match readExternal exactly, since the stream carries no field names.
    out.writeBoolean(b);
    out.writeInt(i);
    out.writeFloat(f);
    out.writeUTF(s);
    // The weekday is stored as its numeric id and turned back into an enum by WeekdayEnum.parseId
    // when read.
    out.writeInt(weekday.id);
    point.writeExternal(out);
  }

  public final void readExternal(ObjectInput in) throws IOException
  {
    b = in.readBoolean();  
    i = in.readInt();
    f = in.readFloat();  
    s = in.readUTF();
    weekday = WeekdayEnum.parseId(in.readInt());
    // The point reads into the existing DsPoint in place, so point must be non-null before this
    // call.
    point.readExternal(in);
  }
  
////////////////////////////////////////////////////////////////
// DataSpecies static
////////////////////////////////////////////////////////////////

  public final DataSpeciesInfo getInfo() { return info; }

  /**
   * Loads the named class, rethrowing a ClassNotFoundException
   * as a NoClassDefFoundError.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
    
  public boolean b = true;
  public int i = 7;
  public float f = 6.9f;
  public String s = "hello";
  public WeekdayEnum weekday = WeekdayEnum.DEFAULT;
  /**
   * Each new instance starts with its own point at (3, 4).
   */
  public DsPoint point = new DsPoint(3,4);
}
