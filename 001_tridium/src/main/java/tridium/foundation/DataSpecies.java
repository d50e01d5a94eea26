package tridium.foundation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.net.TObjectInputStream;
import tridium.foundation.net.TObjectOutputStream;

/**
 * DataSpecies models the base class for the objects exchanged
 * between agents.
 */

public abstract class DataSpecies
  implements Externalizable, Cloneable, ErrorCodes, DsConst, ResourceReportable
{

//////////////////////////////////////////////////////////////////////////
// DataSpecies
//////////////////////////////////////////////////////////////////////////

  /** Return the type code for this DataSpecies instance
   *  as defined by DsTable. */
  public abstract int getTypeCode();

  /** Return the DataSpeciesInfo. */
  public DataSpeciesInfo getInfo() { return null; }

  /** Create a deep clone of this instance. */
  public abstract Object clone();

  /** Copy public elements from other. */
  public abstract void copyFrom(Object other);

  /** Return if this instance is equal to the
   *  specified object.  Must be overriden. */
  public abstract boolean equals(Object obj);

  /** Return a quick string representation of this instance. */
  public abstract String toString(FacetValues facets);

  /**
   * Passes null facets, so every toString(FacetValues) must accept null.
   */
  public final String toString()
  {
    return toString(null);
  }

  /** Return a quick information String for the this instance.
   *  By default this is an empty string. */
  public String getSummaryString(FacetValues facets)
  {
    return "";
  }

  /** Return a new array of this instance's class with the given length. */
  public DataSpecies[] newArray(int count)
  {
    // The array's runtime type is the concrete class, so it can be cast to that subclass's array
    // type.
    return (DataSpecies[])Array.newInstance(this.getClass(), count);
  }

  /** Synonym for toString. */
  public final String toUserString() { return toString(); }
  public final String toUserString(FacetValues facets) { return toString(facets); }

  /** Return the classname of the BUIControl that edits
   *  this DataSpecies instance. */
  public String getEditorClassName()
  {
    return "tridium.ui.editors.DsTextReadOnlyEditor";
  }

  /** Implementation of fromString is NOT allowed. */
  public final void fromString(String value) { throw new IllegalStateException(); }

  /** Return 0 for a normal instance. */
  public int isSpecial() { return 0; }

  /** Return true if this instance is type safe to link one
   *  in the same agent.  By default this only happens if the
   *  type codes match. */
  public boolean linksToInternally(DataSpecies target)
  {
    // Only type codes are compared; subclasses that return true from linksInternallyToAny are
    // expected to widen this.
    return this.getTypeCode() == target.getTypeCode();
  }

  /** If true this instance may link to any DataSpecies in the same
   *  agent (not just instances of this class).  By default this
   *  is false. */
  public boolean linksInternallyToAny()
  {
    return false;
  }

  /** Return true if this instance is type safe to link one
   *  over the wire to another agent.  By default this only
   *  happens if the type codes match AND the DxService
   *  type is supported. */
  public boolean linksToExternally(DataSpecies target)
  {
    // Linking across agents additionally needs DxObject support, since the value must be converted
    // for the wire.
    return this.getTypeCode() == target.getTypeCode() && supportsDxObject();
  }

  /** Get the actual value (without special adjustments).
   *  By default this is the instance itself. */
  public DataSpecies actualValue()
  {
    return this;
  }

  /** Return true if this instance supports the DxObject interface. */
  public boolean supportsDxObject()
  {
    return false;
  }

  /** Convert this instance to a DxObject for wire transmission.
   *  By default this throws a TRuntimeException. */
  public DxObject toDxObject()
  {
    // Code 215 is thrown by default; a subclass that returns true from supportsDxObject must
    // override both conversion methods.
    throw new TRuntimeException(215);
  }

  /** Convert this instance from a DxObject received over the wire.
   *  By default this throws a TRuntimeException. */
  public DataSpecies fromDxObject(DxObject in)
    throws DxTypeMismatchException
  {
    throw new TRuntimeException(215);
  }

  /** Return true if this instance has historical data
   *  associated with it.  */
  public boolean isHistorical()
  {
    return false;
  }

  /** Return the type name for this DataSpecies's type code. */
  public String getTypeName()
  {
    return DsTable.codeToName(getTypeCode());
  }

  /** Return true if DsTable considers this type code primitive. */
  public boolean isPrimitive()
  {
    return DsTable.isPrimitive(getTypeCode());
  }

  /** Alias for getInfo().element() */
  public final DsElement element(int index)
  {
    // getInfo returns null by default, so these aliases throw NullPointerException unless a
    // subclass supplies info.
    return getInfo().element(index);
  }

  /** Alias for getInfo().element() */
  public final DsElement element(String name)
  {
    return getInfo().element(name);
  }

  /** Alias for getInfo().elements() */
  public final DsElement[] elements()
  {
    return getInfo().elements();
  }

  /** Can the authenticated user read the data for this element.
   **/
  public boolean isElementUserReadable( int index )
  {
    return this.element( index ).isUserReadable();
  }

  /** Can the authenticated user write the data for this element.
   **/
  public boolean isElementUserWritable( int index )
  {
    return this.element( index ).isUserWritable();
  }

  /** Get a DataSpecies element. */
  public final Object get(int element)
  {
    try
    {
      // The getter is called reflectively; a bit-string indexed element passes its index as the
      // only argument, otherwise null args means a no-argument call.
      DsElement el = element(element);
      Method method = el.getGetterMethod();
      Object[] args = null;
      if (el.isBitStringIndexed())
      {
        args = new Object[1];
        args[0] = new Integer(el.getBitStringIndex());
      }

      return method.invoke(this, args);
    }
    catch (Exception e)
    {
      // Any lookup or invocation failure is wrapped in code 210 together with the element.
      throw new TRuntimeException(210, element(element), e);
    }
  }

  /** Get a boolean element. */
  public final boolean getBoolean(int element)
  {
    // The typed getters throw ClassCastException if the element holds another type, and
    // NullPointerException if the getter returns null.
    return ((Boolean)get(element)).booleanValue();
  }

  /** Get a char element. */
  public final char getChar(int element)
  {
    return ((Character)get(element)).charValue();
  }

  /** Get a byte element. */
  public final byte getByte(int element)
  {
    return ((Byte)get(element)).byteValue();
  }

  /** Get a short element. */
  public final short getShort(int element)
  {
    return ((Short)get(element)).shortValue();
  }

  /** Get a int element. */
  public final int getInt(int element)
  {
    return ((Integer)get(element)).intValue();
  }

  /** Get a long element. */
  public final long getLong(int element)
  {
    return ((Long)get(element)).longValue();
  }

  /** Get a double element. */
  public final double getDouble(int element)
  {
    return ((Double)get(element)).doubleValue();
  }

  /** Get a float element. */
  public final float getFloat(int element)
  {
    return ((Float)get(element)).floatValue();
  }

  /** Get a String element. */
  public final String getString(int element)
  {
    return (String)get(element);
  }

  /** Get a Enum element. */
  public final Enum getEnum(int element)
  {
    return (Enum)get(element);
  }

  /** Set the value for the specified element number. */
  public final void set(int element, Object value)
  {
    try
    {
      DsElement el = element(element);
      Method method = el.getSetterMethod();
      Object[] args = { value };
      // Bit-string indexed setters take the index first and the value second.
      if (el.isBitStringIndexed())
      {
        args = new Object[2];
        args[0] = new Integer(el.getBitStringIndex());
        args[1] = value;
      }

      method.invoke(this, args);
    }
    catch (Exception e)
    {
      // Any lookup or invocation failure is wrapped in code 211 together with the element.
      throw new TRuntimeException(211, element(element), e);
    }
  }

  /** Set a boolean element. */
  public final void setBoolean(int element, boolean value)
  {
    set(element, value ? Boolean.TRUE : Boolean.FALSE);
  }

  /** Set a char element. */
  public final void setChar(int element, char value)
  {
    set(element, new Character(value));
  }

  /** Set a byte element. */
  public final void setByte(int element, byte value)
  {
    set(element, new Byte(value));
  }

  /** Set a short element. */
  public final void setShort(int element, short value)
  {
    set(element, new Short(value));
  }

  /** Set a int element. */
  public final void setInt(int element, int value)
  {
    set(element, new Integer(value));
  }

  /** Set a long element. */
  public final void setLong(int element, long value)
  {
    set(element, new Long(value));
  }

  /** Set a float element. */
  public final void setFloat(int element, float value)
  {
    set(element, new Float(value));
  }

  /** Set a double element. */
  public final void setDouble(int element, double value)
  {
    set(element, new Double(value));
  }

  /** Set a String element. */
  public final void setString(int element, String value)
  {
    set(element, value);
  }

  /** Set a Enum element. */
  public final void setEnum(int element, Enum value)
  {
    set(element, value);
  }

//////////////////////////////////////////////////////////////////////////
// Basic Data Species
//////////////////////////////////////////////////////////////////////////

  /** Optimized get for element as DataSpecies.  If the
   *  element is a primitive like DsBoolean then a wrapper
   *  DataSpecies is allocated.
   */
  public DataSpecies getDataSpecies(int element)
  {
    Object value = get(element);
    // Type codes 1, 5, 7, 9 and 19 hold plain Java values, so a new wrapper is allocated on each
    // call; other codes must already hold a DataSpecies.
    switch (element(element).getTypeCode())
    {
      case 1:  return new DsBoolean(((Boolean)value).booleanValue());
      case 5:  return new DsInteger(((Integer)value).intValue());
      case 7:  return new DsFloat(((Float)value).floatValue());
      case 9:  return new DsString((String)value);
      case 19: return new DsEnum((Enum)value);
      default:
      {
        if (value instanceof DataSpecies)
          return (DataSpecies)value;
        // A null value in the default case fails here with NullPointerException from getClass.
        String reason = "DataSpecies.getDataSpecies: "+value.getClass().getName();
        throw new IllegalStateException(reason);
      }
    }
  }

  /** Optimized set for element as DataSpecies.  If the
   *  element is a primitive like DsBoolean then the field
   *  is set without allocating a wrapper DataSpecies
   */
  public void setDataSpecies(int element, DataSpecies value)
  {
    switch (element(element).getTypeCode())
    {
      // The value must be the wrapper class matching the element's type code, or the cast throws
      // ClassCastException; a null value throws NullPointerException.
      case 1:  setBoolean(element, ((DsBoolean)value).value); break;
      case 5:  setInt(element, ((DsInteger)value).value); break;
      case 7:  setFloat(element, ((DsFloat)value).value); break;
      case 9:  setString(element, ((DsString)value).value); break;
      case 19: setEnum(element, ((DsEnum)value).getEnum()); break;
      default: set(element, value); break;
    }
  }


//////////////////////////////////////////////////////////////////////////
// Persistence
//////////////////////////////////////////////////////////////////////////

  /** Store this DataSpecies instance to a string. */
  public String storeToString()
  {
    try
    {
      // 64 is only the initial buffer size; the stream grows as needed.
      ByteArrayOutputStream bos = new ByteArrayOutputStream(64);
      TObjectOutputStream out = new TObjectOutputStream(bos);
      this.writeExternal(out);
      // Closed before the buffer is read so that any data still held by the object stream reaches
      // bos.
      out.close();
      byte[] buf = bos.toByteArray();
      // ISO8859_1 maps each byte to one char and back, so loadFromString gets the same bytes.
      return new String(buf, "ISO8859_1");
    }
    catch (Exception e)
    {
      // Any write failure is wrapped in code 213.
      throw new TRuntimeException(213, e);
    }
  }

  /** Load this DataSpecies instance from the specified string. */
  public void loadFromString(String data)
  {
    try
    {
      byte buf[] = data.getBytes("ISO8859_1");
      ByteArrayInputStream bis = new ByteArrayInputStream(buf);
      TObjectInputStream in = new TObjectInputStream(bis);
      this.readExternal(in);
      in.close();
    }
    catch (Exception e)
    {
      // Any read failure is wrapped in code 214.
      throw new TRuntimeException(214, e);
    }
  }

  public abstract void writeExternal(ObjectOutput out)
    throws IOException;

  public abstract void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException;

//////////////////////////////////////////////////////////////////////////
// ResourceReportable
//////////////////////////////////////////////////////////////////////////

  /**
   * Return the object count for this instance, which is always 1.
   */
  public final int getObjectCount()
  {
    return 1;
  }

  /**
   * Return 1 plus one for each string or non-primitive, non-enum
   * element, with array elements counted by the object counts
   * of their members.
   */
  public int rrGetObjectCount()
  {
    // Without info only the instance itself is counted.
    if (this.getInfo() == null) return 1;
    int count = 1;

    DsElement[] elements = this.getInfo().elements();
    for (int i=0; i<elements.length; i++)
    {
      DsElement el = elements[i];
      int type = el.getTypeCode();
      // Primitive and enum (type 19) elements add nothing; string (type 9) elements add one.
      if (el.isPrimitive() || type == 19) continue;

      if (type == 9)
      {
        count++;
      }
      else if (el.isArrayOf())
      {
        // get(i) works because each element's index equals its position in elements(); a null
        // array or null member adds nothing, and every member counts as 1.
        DataSpecies[] ds = (DataSpecies[])get(i);
        for (int j=0; ds != null && j<ds.length; j++)
          if (ds[j] != null) count += ds[j].getObjectCount();
      }
      else
      {
        count++;
      }
    }
    // For example, an int, a String and a three-slot array holding two members give 1 + 1 + 2 = 4.
    return count;
  }

  public void rrReportChildren(ResourceReport r)
  {
  }

}
