/*
 * Describes one data species type code with its name, class name and optional primitive class, and
 * loads the class and its DataSpeciesInfo lazily. getTypeClass caches the loaded class, and both
 * isTrigger and getInfo go through it.
 */
package tridium.foundation;

/**
 * DsSpec defines a data species type code.
 */
public class DsSpec
  implements ErrorCodes, DsConst
{

//////////////////////////////////////////////////////////////////////////
// Accessors
//////////////////////////////////////////////////////////////////////////

  public int getTypeCode()
  {
    return code;
  }

  public String getTypeName()
  {
    return name;
  }

  public String getTypeClassName()
  {
    return className;
  }

  /**
   * The class is loaded lazily on first use.
   */
  public Class getTypeClass()
  {
    // Both ClassNotFoundException and any other failure are rethrown as TRuntimeException with the
    // same code 106 and the class name; the second case prints the name first.
    if (cls == null)
      {
        try
          {
            cls = Class.forName(className);
          }
        catch (ClassNotFoundException e)
          {
            throw new TRuntimeException(106, className);
          }
        catch (Exception e)
          {
            System.out.println("DsSpec.getTypeClass className=" + className);
            throw new TRuntimeException(106, className);
          }
      }
    return cls;
  }

  /**
   * A trigger the object implements tridium.foundation.dataspecies.DsTrigger.
   */
  public boolean isTrigger()
  {
    // The DsTrigger class is loaded once into a static field. Because isAssignableFrom is used,
    // subclasses and implementors count as triggers, not only DsTrigger itself.
    Class c = dsTriggerClass != null ? dsTriggerClass : (dsTriggerClass = classForName("tridium.foundation.dataspecies.DsTrigger"));
    return c.isAssignableFrom(getTypeClass());
  }

//////////////////////////////////////////////////////////////////////////
// Types
//////////////////////////////////////////////////////////////////////////

  public boolean isPrimitive()
  {
    // A spec is primitive exactly when it was constructed with a non-null primitive class.
    return primitive != null;
  }

  public Class getPrimitiveClass()
  {
    return primitive;
  }

//////////////////////////////////////////////////////////////////////////
// Information
//////////////////////////////////////////////////////////////////////////

  /**
   * Get the DataSpeciesInfo.
   */
  public DataSpeciesInfo getInfo()
  {
    if (info == null)
      {
        try
          {
            // Obtains the info by creating an instance of the type class with its no-argument
            // constructor and asking that instance for it. A failed instantiation, or a class that
            // is not a DataSpecies, becomes TRuntimeException 212, and a successful result is
            // cached.
            info = ((DataSpecies)(getTypeClass().newInstance())).getInfo();
          }
        catch (Exception e)
          {
            throw new TRuntimeException(212, e);
          }
      }
    return info;
  }

//////////////////////////////////////////////////////////////////////////
// Utilities
//////////////////////////////////////////////////////////////////////////

  public String toString()
  {
    return name + " (" + code + ") " + className;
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
   * Type code.
   */
  private int code;

  /**
   * Type name.
   */
  private String name;

  /**
   * Class instance.
   */
  private Class cls;

  /**
   * Fully qualified class name.
   */
  private String className;

  /**
   * Primitive type or null if reference type.
   */
  private Class primitive;

  /**
   * DataSpecies information.
   */
  private DataSpeciesInfo info;

  private static Class dsTriggerClass;

//////////////////////////////////////////////////////////////////////////
// Initialization
//////////////////////////////////////////////////////////////////////////

  /**
   * DsSpec complete ctor.
   */
  public DsSpec(int code, String name, Class primitive, String className)
  {
    // Only stores the values; no class is loaded until getTypeClass is first called.
    this.code = code;
    this.name = name;
    this.className = className;
    this.primitive = primitive;
  }

}
