/*
 * Describes one element of a data species and resolves, on demand, the Java methods that read and
 * write it. The constructor stores the owner, name, type code and flags, checks the enum code
 * against the type, and then normalizes the flags so that every flag accessor sees a consistent
 * set. The first call to getGetterMethod or getSetterMethod runs introspect once. Introspect picks
 * the expected value class from the type code, builds method names from the element name and scans
 * the owner's methods for a matching pair. Missing methods and lookup errors are reported through
 * Sys.alert rather than thrown, leaving the method fields null.
 */
package tridium.foundation;

import java.lang.reflect.Method;

import tridium.foundation.util.ClassUtil;

/**
 * DsElement provides the meta definition required
 * for itrospection.
 *
 */
public class DsElement
  implements ErrorCodes, DsConst, Cloneable
{

//////////////////////////////////////////////////////////////////////////
// Names
//////////////////////////////////////////////////////////////////////////

  /**
   * Get the ordMeta index.
   */
  public int getIndex()
  {
    return index;
  }

  /**
   * Set an ordMeta index.  This method is for use
   * only when combining elements of DataSpecies with
   * ordMeta indexes.
   */
  public void setIndex(int index)
  {
    this.index = index;
  }

//////////////////////////////////////////////////////////////////////////
// Introspection
//////////////////////////////////////////////////////////////////////////

  public String getName()
  {
    return name;
  }

  public int getTypeCode()
  {
    return type;
  }

  public boolean isPrimitive()
  {
    return DsTable.isPrimitive(type);
  }

  public String getTypeName()
  {
    return DsTable.codeToName(type);
  }

  public String getCanonicalTypeName()
  {
    // For ENUM elements, the generic type name is replaced by the name of the specific enum spec
    // chosen by the enum code. Every other type uses the name of its type code.
    if (type == ENUM)
      return DsTable.codeToEnumSpec(enumType).getTypeName();
    else
      return DsTable.codeToName(type);
  }

  public int getEnumTypeCode()
  {
    return enumType;
  }

  /**
   * Throws IllegalStateException
   */
  public void setEnumTypeCode(int enumType)
  {
    // An enum code must be present exactly when the type is ENUM: ENUM with UNDEFINED throws, and
    // any other type with a real code throws. The type field must already be assigned, which the
    // complete constructor ensures.
    if (enumType != UNDEFINED && type != ENUM)
      throw new IllegalStateException("Enum code on non-enum element");
    if (enumType == UNDEFINED && type == ENUM)
      throw new IllegalStateException("Enum element must have enum code");
    this.enumType = enumType;
  }

  public Class getEnumTypeClass()
  {
    return DsTable.codeToEnumSpec(enumType).getTypeClass();
  }

  public int getBitStringIndex()
  {
    return bitStringIndex;
  }

  /**
   * Throws IllegalStateException
   */
  public void setBitStringIndex(int bitStringIndex)
  {
    if (!isBitStringIndexed())
      throw new IllegalStateException("Element not bit string indexed");
    this.bitStringIndex = bitStringIndex;
  }

//////////////////////////////////////////////////////////////////////////
// Facets
//////////////////////////////////////////////////////////////////////////

  /**
   * Add facets and return the addFacets instance.
   */
  public final ElementFacets addFacets()
  {
    // Facets are created on first request and reused afterwards; getFacets returns null until this
    // method has been called.
    if (facets == null)
      facets = new ElementFacets();
    return facets;
  }

  /**
   * Get the facets.
   */
  public final ElementFacets getFacets()
  {
    return facets;
  }

//////////////////////////////////////////////////////////////////////////
// Flags
//////////////////////////////////////////////////////////////////////////

  public int getRadix()
  {
    // Radix bits are tested from 16 down to 2, so if several are set the largest wins. After
    // validateFlags at least DS_RADIX_10 is present, so the exception is reached only on flags
    // that never went through validateFlags, such as those of an element made with the no-argument
    // constructor.
    if (isRadix16()) return 16;
    if (isRadix10()) return 10;
    if (isRadix8()) return 8;
    if (isRadix2()) return 2;
    throw new IllegalStateException("Invalid radix");
  }

  public final boolean isData()
  {
    return (flags & DS_DATA) != 0;
  }

  public final boolean isNotData()
  {
    return (flags & DS_NOT_DATA) != 0;
  }

  public final boolean isRadix2()
  {
    return (flags & DS_RADIX_2) != 0;
  }

  public final boolean isRadix8()
  {
    return (flags & DS_RADIX_8) != 0;
  }

  public final boolean isRadix10()
  {
    return (flags & DS_RADIX_10) != 0;
  }

  public final boolean isRadix16()
  {
    return (flags & DS_RADIX_16) != 0;
  }

  public final boolean isArrayOf()
  {
    return (flags & DS_ARRAY_OF) != 0;
  }

  public final boolean isEncrypted()
  {
    return (flags & DS_ENCRYPTED) != 0;
  }

  public final boolean isProgramReadable()
  {
    return (flags & DS_PROGRAM_UNREADABLE) == 0;
  }

  public final boolean isProgramWritable()
  {
    return (flags & DS_PROGRAM_UNWRITABLE) == 0;
  }

  public final boolean isBitStringIndexed()
  {
    return (flags & DS_BIT_STRING_INDEXED) != 0;
  }

  public final boolean isUserReadable()
  {
    return (flags & DS_USER_UNREADABLE) == 0;
  }

  public final boolean isUserWritable()
  {
    return (flags & DS_USER_UNWRITABLE) == 0;
  }

  protected void validateFlags()
  {
    // Worked example: flags holding only DS_ARRAY_OF (0x0040) gain DS_DATA because DS_NOT_DATA is
    // clear, gain DS_RADIX_10 because no radix bit is set, and gain both program-unreadable and
    // program-unwritable bits, ending as 0x01D1.
    if (isNotData())
      flags &= ~DS_DATA;
    else
      flags |= DS_DATA;
    if (!isRadix16() && !isRadix10() && !isRadix8() && !isRadix2())
      flags |= DS_RADIX_10;
    if (!isProgramReadable())
      flags |= DS_PROGRAM_UNWRITABLE;
    if (isBitStringIndexed())
      {
        flags |= DS_PROGRAM_UNWRITABLE;
        flags |= DS_PROGRAM_UNREADABLE;
      }
    if (isArrayOf())
      {
        flags |= DS_PROGRAM_UNWRITABLE;
        flags |= DS_PROGRAM_UNREADABLE;
      }
  }

//////////////////////////////////////////////////////////////////////////
// Java Support
//////////////////////////////////////////////////////////////////////////

  /**
   * Get the getter method.
   */
  public Method getGetterMethod()
  {
    checkMethods();
    return getter;
  }

  /**
   * Get the setter method.
   */
  public Method getSetterMethod()
  {
    checkMethods();
    return setter;
  }

  /**
   * Check methods.
   */
  private final void checkMethods()
  {
    // The flag is set after introspect returns, and introspect catches its own exceptions. Lookup
    // therefore runs at most once per element even when it fails, and later calls return the
    // stored, possibly null, methods.
    if (!isIntrospected)
      {
        introspect();
        isIntrospected = true;
      }
  }

  /**
   * Introspect the getter and setter methods.
   */
  private final void introspect()
  {
    Class cls;
    // The expected value class is the DataSpecies class for DATA_SPECIES, the enum spec's class
    // for ENUM, or the program class that DsTable maps to the type code for any other type.
    if (type == DATA_SPECIES)
      {
        cls = dataSpeciesClass != null ? dataSpeciesClass : (dataSpeciesClass = classForName("tridium.foundation.DataSpecies"));
      }
    else if (type == ENUM)
      {
        EnumSpec spec = DsTable.codeToEnumSpec(enumType);
        cls = spec.getTypeClass();
      }
    else
      {
        cls = DsTable.codeToProgramClass(type);
      }
    if (isArrayOf()) cls = DsTable.classToArrayClass(cls);

    String getname;
    String setname;
    int ac = 0;
    // Bit-string elements use the fixed names getBit and setBit with one leading int index, so the
    // getter takes 1 argument and the setter takes 2. Methods whose first parameter is not int are
    // skipped.
    if (isBitStringIndexed())
      {
        getname = "getBit";
        setname = "setBit";
        ac = 1;
      }
    else
      {
        // A BOOLEAN element named enabled gives isEnabled and setEnabled; a non-boolean element
        // named value gives getValue and setValue.
        getname = methodName((type == BOOLEAN ? "is" : "get"));
        setname = methodName("set");
      }
    Method[] methods = info.getMethods();
    try
      {
        for (int m = 0; m < methods.length; m++)
          {
            Method method = methods[m];

            Class[] params = method.getParameterTypes();
            if (isBitStringIndexed() && params.length > 0 && !params[0].equals(Integer.TYPE))
              continue;
            // A getter must match the name, the argument count and the exact return class. A
            // setter must take the value class as its last parameter and return void. The scan
            // stops once both methods are found.
            if (method.getName().equals(getname) && params.length == ac && method.getReturnType().equals(cls))
              {
                getter = method;
                if (setter != null) return;
              }
            else if (method.getName().equals(setname) && params.length == (ac + 1) && params[ac].equals(cls) && method.getReturnType().equals(Void.TYPE))
              {
                setter = method;
                if (getter != null) return;
              }
          }

        String dsclassname = ClassUtil.getClassName(info.getDescribedClass());

        if (getter == null)
            Sys.alert(new Alert(4, dsclassname, "No getter: " + getname));
        // Because validateFlags sets DS_DATA whenever DS_NOT_DATA is clear, a missing setter goes
        // unreported only for a non-data element that the program cannot write.
        if (setter == null)
          if (isProgramWritable() || isData())
            Sys.alert(new Alert(4, dsclassname, "No setter: " + setname));
      }
    catch (Exception e)
      {
        Alert alert = new Alert(4, this, "DsElement.introspect", e);
        Sys.alert(alert);
      }
  }

  /**
   * Create a method name.
   */
  private final String methodName(String prefix)
  {
    // Capitalizes the first letter of the name after the prefix, so the prefix get and the name
    // value give getValue. An empty name makes charAt throw.
    StringBuffer sb = new StringBuffer(prefix.length() + name.length());
    sb.append(prefix)
      .append(name);
    sb.setCharAt(prefix.length(), Character.toUpperCase(name.charAt(0)));
    return sb.toString();
  }

//////////////////////////////////////////////////////////////////////////
// Utilities
//////////////////////////////////////////////////////////////////////////

  public String toString()
  {
    return name + " [" + DsTable.codeToName(type) + "]";
  }

  /**
   * The introspection flag is cleared so that the getter and setter are looked up again against
   * the new parent. The flags are copied in their already normalized form, so validateFlags is not
   * rerun.
   */
  public DsElement clone(DataSpeciesInfo parent)
  {
    DsElement clone = new DsElement();
    clone.info = parent;
    clone.index = index;
    clone.name = name;
    clone.type = type;
    clone.flags = flags;
    clone.enumType = enumType;
    clone.bitStringIndex = bitStringIndex;
    clone.isIntrospected = false;
    if (facets != null)
      clone.facets = (ElementFacets)facets.clone();
    return clone;
  }

  static Class classForName(String name)
  {
    try
      {
        return Class.forName(name);
      }
    catch (ClassNotFoundException e)
      {
        throw new NoClassDefFoundError(e.getMessage());
      }
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  /**
   * Owner describedClass.
   */
  private DataSpeciesInfo info;

  /**
   * Ordinal meta index.
   */
  private int index;

  /**
   * Element name.
   */
  private String name;

  /**
   * Element type code.
   */
  private int type;

  /**
   * Flags.
   */
  private int flags;

  /**
   * Enum type.
   */
  private int enumType;

  /**
   * Bit string index of this element or -1 if not a boolean
   * element of a bit string.
   */
  private int bitStringIndex = -1;

  /**
   * Property getter method.
   */
  private Method getter;

  /**
   * Property setter method.
   */
  private Method setter;

  /**
   * Has this element been introspected.
   */
  private boolean isIntrospected;

  /**
   * Optional facets.
   */
  private ElementFacets facets;

  private static Class dataSpeciesClass;

//////////////////////////////////////////////////////////////////////////
// Initialization
//////////////////////////////////////////////////////////////////////////

  /**
   * DsElement complete ctor.
   */
  public DsElement(DataSpeciesInfo info, String name, int type, int flags, int enumType)
  {
    // The fields are assigned before setEnumTypeCode because its check reads type, and
    // validateFlags runs last on the stored flags.
    this.info = info;
    this.name = name;
    this.type = type;
    this.flags = flags;
    setEnumTypeCode(enumType);
    validateFlags();
  }

  public DsElement()
  {
  }

}
