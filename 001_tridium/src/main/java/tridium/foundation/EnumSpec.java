/*
 * Holds the code, display name and class name of one registered enum type, and lazily resolves its
 * class and its default value. The default is found by reflection on a public field of the enum's
 * type and cached after the first success.
 */
package tridium.foundation;

import java.lang.reflect.Field;

import tridium.foundation.util.ClassUtil;

/**
 *  Metadata describing an enum defintion.
 */
public class EnumSpec
  implements ErrorCodes, DsConst
{
  public int    getTypeCode() { return code; }
  public String getTypeName() { return name; }
  public String getTypeClassName() { return className; }

  public Class getTypeClass()
  {
    try
    {
      // The class is loaded once and cached; a missing class becomes code 106.
      if (cls == null) cls = Class.forName(className);
      return cls;
    }
    catch (ClassNotFoundException e)
    {
      throw new TRuntimeException(106, className);
    }
  }

  public Enum getDefault()
  {
    try
    {
      if (def == null)
      {
        // if we have an inner class, then get the outer class
        int d = className.indexOf('$');
        Class c;
        if (d == -1) c = getTypeClass();
        else c = Class.forName(className.substring(0,d));

        // search for matching enum
        Field[] fields = c.getFields();
        for(int i=0; i<fields.length; ++i)
        {
          // Takes the first public field whose declared type is exactly the enum class; get(null)
          // needs that field to be static.
          if (fields[i].getType().equals(getTypeClass()))
          {
            def = ((Enum)fields[i].get(null)).getDefault();
            return def;
          }
        }

        throw new IllegalStateException("No enum fields in " + c);
      }
      return def;
    }
    catch (Exception e)
    {
      // Every failure, including the absence of a matching field, is wrapped as code 108.
      throw new TRuntimeException(108, e);
    }
  }

  public String toString()
  {
    return (name + " (" + code + ") " + className);
  }

  ////////////////////////////////////////////////////////////////
  //  Constructor
  ////////////////////////////////////////////////////////////////
  public EnumSpec(int code, String className)
  {
    this.code = code;
    this.name = ClassUtil.getClassName(className);
    this.className = className;

    // get rid of '$' for inner classes
    int dollar = name.indexOf('$');
    // Removes only the first '$', so Outer$Inner becomes OuterInner; a leading '$' stays.
    if (dollar > 0) name = name.substring(0, dollar) + name.substring(dollar+1);
  }

  ////////////////////////////////////////////////////////////////
  //  Fields
  ////////////////////////////////////////////////////////////////
  private int    code;
  private String name;
  private Class  cls;
  private String className;
  private Enum   def;

}
