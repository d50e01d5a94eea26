/*
 * Keeps the process-wide lookup tables that connect DataSpecies type codes, type names and Java
 * classes to their DsSpec or EnumSpec metadata. Names and classes resolve through static
 * hashtables that addDs and addEnum fill, so registration must happen before any name or class
 * lookup. Integer codes resolve through the per-subsystem spec arrays of Sys instead. Most other
 * methods chain one lookup into another, such as code to spec to class, and report failures as
 * TRuntimeException.
 */
package tridium.foundation;

import java.util.Enumeration;
import java.util.Hashtable;

import tridium.datax.DxObject;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsBooleanStatus;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsFloatStatus;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsIntegerStatus;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.tags.DsBooleanEnumTags;
import tridium.foundation.tags.DsIntegerEnumTags;

/**
 DsTable contains all the static DataSpecies code to DsSpec
 translation tables.
*/

public class DsTable
  implements  ErrorCodes, DsConst
{

  /**
   * A type code holds the subsystem number above this shift and the index into that subsystem's
   * spec array in the low 16 bits.
   */
  public final static int SUB_CODE_SHIFT = 0x10;

  public final static int SUB_CODE_MASK  = 0xFFFF;

  /**
   * Keyed by type name; addDs rejects a duplicate name, so each name maps to one spec.
   */
  private static Hashtable typeNameToSpec  = new Hashtable();
  /**
   * Keyed by fully qualified class name; it is only filled when addDs receives a non-null class
   * name.
   */
  private static Hashtable classNameToSpec = new Hashtable();

  /**
   * Keyed by EnumSpec type name; addEnum overwrites an earlier entry with the same name.
   */
  private static Hashtable typeNameToEnumSpec = new Hashtable();

  public static DsSpec classToSpec(Class c)
  {
    // Lookup is by Class.getName(), so a class not registered through addDs throws code 207.
    DsSpec spec = (DsSpec)classNameToSpec.get(c.getName());
    if (spec == null) throw new TRuntimeException(207, c.getName());
    return spec;
  }

  public static DsSpec codeToSpec(int code)
  {
    int subCode;
    int majCode;
    DsSpec s = null;

    // Splits the code: 0x00020005 gives subsystem 2 and index 5. The unsigned shift keeps the
    // major part non-negative.
    majCode = code >>> SUB_CODE_SHIFT;
    subCode = code & SUB_CODE_MASK;

    try
    {
      // An unknown subsystem, a missing spec array or an index past its end all land in the catch;
      // an empty array slot is returned as null.
      s = Sys.subsystem(majCode).dsSpecs[subCode];
    }
    catch (Exception e)
    {
      // The short casts make negative codes readable: -1 splits into 0xFFFF and 0xFFFF, which
      // print as -1.-1.
      String msg = "" + (short)majCode + "." + (short)subCode;
      throw new TRuntimeException(208, msg);
    }
    return s;
  }

  public static DsSpec nameToSpec(String name)
  {
    DsSpec spec = (DsSpec)typeNameToSpec.get(name);
    if (spec == null) throw new TRuntimeException(209, name);
    return spec;
  }

  public static DataSpecies newInstance(int code)
  {
    try
    {
      // The spec's class needs an accessible no-argument constructor; lookup failures from
      // codeToSpec propagate unchanged.
      return (DataSpecies)codeToSpec(code).getTypeClass().newInstance();
    }
    catch (InstantiationException e)
    {
      throw new TRuntimeException(107, e);
    }
    catch (IllegalAccessException e)
    {
      throw new TRuntimeException(107, e);
    }
  }

  public static int classToCode(Class cls)
  {
    return classToSpec(cls).getTypeCode();
  }

  public static Class codeToClass(int code)
  {
    return codeToSpec(code).getTypeClass();
  }

  public static Class codeToArrayClass(int code)
  {
    return classToArrayClass(codeToSpec(code).getTypeClass());
  }

  public static Class classToArrayClass(Class cls)
  {
    String className = cls.getName();
    try
    {
      // Builds the JVM array descriptor, so java.lang.String becomes [Ljava.lang.String;, and
      // resolves it by name.
      return Class.forName("[L" + className + ";");
    }
    catch (ClassNotFoundException e)
    {
      throw new TRuntimeException(106, className);
    }
  }

  public static DataSpecies[] newArray(int code, int size)
  {
    // -3 is the abstract DataSpecies type
    if (code == -3)
      return new DataSpecies[size];
    // Other codes build a throwaway instance and let it create an array of its own concrete
    // element type.
    return newInstance(code).newArray(size);
  }

  public static int nameToCode(String name)
  {
    DsSpec spec = (DsSpec)typeNameToSpec.get(name);
    // Unlike nameToSpec, an unknown name yields -1 instead of an exception.
    if (spec == null) return (-1);
    return (spec.getTypeCode());
  }

  public static String codeToName(int code)
  {
    try
    {
      // These reserved codes are named without consulting any subsystem.
      switch (code)
      {
        case  0:    return("void");
        case -1:    return("undefined");
        case -2:    return("auto");
        case -3:    return("DataSpecies");
      }
      return (codeToSpec(code).getTypeName());
    }
    catch (Exception e)
    {
      // Any lookup failure is reported as the name Unknown rather than thrown.
      return ("Unknown");
    }
  }

  public static DataSpeciesInfo codeToInfo(int code)
  {
    return codeToSpec(code).getInfo();
  }

  public static Class codeToProgramClass(int code)
  {
    DsSpec spec = codeToSpec(code);
    // Primitive specs map to their Java primitive class, except code 19, which keeps its type
    // class.
    if (spec.isPrimitive() && code != 19)
      return spec.getPrimitiveClass();
    return spec.getTypeClass();
  }

  /**
   * Holds the String class once programClassToCode first resolves it.
   */
  private static Class stringClass = null;

  public static int programClassToCode(Class c)
  {
    // Java primitive classes and String map to fixed codes before the class table is consulted,
    // and void maps to 0.
    if (c.equals(Boolean.TYPE)) return 1;
    if (c.equals(Integer.TYPE)) return 5;
    if (c.equals(Float.TYPE))   return 7;

    if (c.equals((stringClass != null) ? stringClass :
                 (stringClass = classForName("java.lang.String"))))
      return 9;
    if (c.equals(Void.TYPE)) return 0;
    // Any other class must be registered, or classToCode throws.
    return classToCode(c);
  }

  public static boolean isPrimitive(int code)
  {
    // The abstract DataSpecies code is answered directly instead of being split and looked up.
    if (code == -3) return false;
    return codeToSpec(code).isPrimitive();
  }

  public static boolean isPriorityValue(int code)
  {
    return (code == 24 ||
            code == 42 ||
            code == 48);
  }

  public static boolean isLinkable(int fromCode, int toCode)
  {
    // Three target codes each accept exactly one source code; any other pair is linkable only when
    // both codes are equal.
    if (toCode == 25)
      return (fromCode == 24);
    if (toCode == 43)
      return (fromCode == 42);
    if (toCode == 49)
      return (fromCode == 48);
    return (fromCode == toCode);
  }

  public static DataSpecies dxToDs(DxObject x)
  {
    try
    {
      // Type 0 yields null; any unlisted type, or an exception while building the value, falls
      // through to code 215.
      switch (x.type)
      {
      case 0  : return(null);
      case 4  : return(new DsBoolean(x.getBoolean()));
      case 5  : return(new DsInteger(x.getInt()));
      case 7  : return(new DsFloat(x.getFloat()));
      case 9  : return(new DsString(x.toString()));
      case 12 : return((DataSpecies)DsBooleanStatus.newFromDxObject(x));
      case 13 : return((DataSpecies)DsIntegerStatus.newFromDxObject(x));
      case 14 : return((DataSpecies)DsFloatStatus.newFromDxObject(x));
      case 15 : return((DataSpecies)DsBooleanEnumTags.newFromDxObject(x));
      case 16 : return((DataSpecies)DsIntegerEnumTags.newFromDxObject(x));
      }
    }
    catch (Exception ignore) { }
    throw new TRuntimeException(215);
  }

  public static Enumeration getAllTypes()
  {
    // Walks the name table, so types registered without a class name are included.
    return (typeNameToSpec.elements());
  }

////////////////////////////////////////////////////////////////
//  Enum
////////////////////////////////////////////////////////////////
  public static EnumSpec codeToEnumSpec(int code)
  {
    int subCode;
    int majCode;
    EnumSpec s = null;

    // Same split as codeToSpec, but the message below prints the raw parts, so -1 appears as
    // 65535.65535.
    majCode = code >>> SUB_CODE_SHIFT;
    subCode = code & SUB_CODE_MASK;

    try
    {
      s = Sys.subsystem(majCode).enumSpecs[subCode];
    }
    catch (Exception e)
    {
      String msg = majCode + "." + subCode;
      throw new TRuntimeException(208, msg);
    }
    return s;
  }

  public static EnumSpec nameToEnumSpec(String name)
  {
    EnumSpec spec = (EnumSpec)typeNameToEnumSpec.get(name);
    if (spec == null) throw new TRuntimeException(209, name);
    return spec;
  }

  public static int nameToEnumCode(String name)
  {
    EnumSpec spec = (EnumSpec)typeNameToEnumSpec.get(name);
    // Returns -1 for an unknown name, as nameToCode does.
    if (spec == null) return (-1);
    return (spec.getTypeCode());
  }

  public static Enum codeToDefaultEnum(int code)
  {
    return codeToEnumSpec(code).getDefault();
  }

  public static Enum ordinalToEnum(int code, int ordinal)
  {
    // Each of these lookups first fetches the default instance and then asks it to search its own
    // values; a bad ordinal, id or tag throws from Enum.
    return codeToDefaultEnum(code).valueOfOrdinal(ordinal);
  }

  public static Enum idToEnum(int code, int id)
  {
    return codeToDefaultEnum(code).valueOfId(id);
  }

  public static Enum tagToEnum(int code, String tag)
  {
    return codeToDefaultEnum(code).valueOfTag(tag);
  }

////////////////////////////////////////////////////////////////
//  Local
////////////////////////////////////////////////////////////////
  static DsSpec addDs(Subsystem subsys, int code, String name, Class cls,
                      String className)
  {
    // The spec is built before the duplicate check, but neither table is touched until the name is
    // known to be new.
    DsSpec spec = new DsSpec(code, name, cls, className);

    // lookup the prior type mapping
    DsSpec prior = (DsSpec)typeNameToSpec.get(name);

    // check for a prior type with the same name
    if (prior != null)
    {
      throw new IllegalStateException("Type " + className + " already registered by " +
                                      prior.getTypeClassName());
    }

    typeNameToSpec.put(name, spec);
    // Without a class name the type can be found by name but not through classToSpec.
    if (className != null)
      classNameToSpec.put(className, spec);

    return spec;
  }

  static EnumSpec addEnum(Subsystem subsys, int code, String className)
  {
    EnumSpec spec = new EnumSpec(code, className);

    // Only the name table is updated; code lookups rely on the subsystem's enumSpecs array.
    typeNameToEnumSpec.put(spec.getTypeName(), spec);

    return spec;
  }

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // Turns the checked exception into an Error, so callers such as the String cache need no try
      // block.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
