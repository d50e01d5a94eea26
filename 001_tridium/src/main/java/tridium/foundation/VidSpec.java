/*
 * Holds the fixed description of one view: its code, full and abbreviated names, view class name
 * and whether it edits. The view class itself is loaded by name on first request and then cached.
 */
package tridium.foundation;

public class VidSpec
{

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  public final int getTypeCode() { return code; }

  public final String getFullName() { return fullName; }

  public final String getAbbrName() { return abbrName; }

  public final String getClassName() { return className; }

  public final boolean isEditView() { return isEditView; }

  public final boolean isName(String name)
  {
    // A null name throws NullPointerException, while a null fullName or abbrName simply fails to
    // match.
    if (name.equalsIgnoreCase(fullName)) return true;
    if (name.equalsIgnoreCase(abbrName)) return true;
    return false;
  }

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  public final Class getViewClass() throws Exception
  {
    // Loads the class on the first call and reuses it afterwards; if Class.forName throws, cls
    // stays null and the next call tries again.
    if (cls == null) cls = Class.forName(className);
    return cls;
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public VidSpec(int code, String fullName, String abbrName,
                 String className, boolean isEditView)
  {
    this.code       = code;
    this.fullName   = fullName;
    this.abbrName   = abbrName;
    this.className  = className;
    this.isEditView = isEditView;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private int code;              // Vid type code
  private String fullName;       // full view name
  private String abbrName;       // abbreviated view name
  private String className;      // fully qualified view class name
  private boolean isEditView;    // is an edit view
  private Class cls;             // class implementing the view

}
