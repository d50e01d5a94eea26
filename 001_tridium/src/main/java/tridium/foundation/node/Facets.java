package tridium.foundation.node;

import tridium.foundation.ErrorCodes;
import tridium.foundation.enum_.EngUnitsEnum;

/**
 * Facets holds the editing and input default hints of a property.
 */
public final class Facets
  implements ErrorCodes, Cloneable
{

  /**
   * Display the resource as 'name of resource'
   * with an icon of the resource type to the
   * left of it.
   */
  public static final int DISPLAY_TYPE_MODIFIER = 1;


  /**
   * Allow wild cards in input boxes or lists
   * that use this resource.
   */
  public static final int WILDCARDS = 2;


  /**
   * When used on a date time property
   * indicate the time field should show seconds.
   */
  public static final int DISPLAY_SECONDS = 4;


  /**
   * When used on a graphics property,
   * TRANSPARENT_ALLOWED indicates allow
   * transparency as an option for editing.
   */
  public static final int TRANSPARENT_ALLOWED = 8;


  /**
   * Look but don't touch
   */
  public static final int READONLY_EDITOR = 16;


  /**
   * Certain viewers allow for properties using this
   * facet to select multiple values for the viewer.
   */
  public static final int MULTI_SELECTION = 32;


  /**
   * Controls if the value field is displayed for an EnumRangeModel.
   */
  public static final int OFFSET_VALUE = 64;


  /**
   * Controls 12 hour for DsTime
   */
  public static final int USE_12_HOUR = 128;


  /**
   * Controls day of week on DsDate
   */
  public static final int DISPLAY_WEEKDAY = 256;


  /**
   * User defined facet values
   */
  public static final int USER_FACET_0 = 512;

  public static final int USER_FACET_1 = 1024;

  public static final int USER_FACET_2 = 2048;

  public static final int USER_FACET_3 = 4096;

  /**
   * -1 means no input default, so getInputDefaultIndex returns -1 both when a property has no
   * facets and when it has no default set.
   */
  private int inputDefault = -1;  // index to default
  private int tags         = -1;
  private int engUnits     = -1;
  private int format       = -1;
  private EngUnitsEnum fixedEngUnits;

  private ImportExportHandler ieHandler;
  private int resourcesAllowed;

  /**
   * NaN means no limit was set.
   */
  private float min = Float.NaN;
  private float max = Float.NaN;

///////////////////////////////////////////////////////////////////////////
// Class Construction
///////////////////////////////////////////////////////////////////////////

  public Facets()
  {
  }

  /**
  * The property index to the defaultInputProp.
  * The default is -1.
  */
  public final int getInputDefault()
  {
    return inputDefault;
  }

  public final Facets setInputDefault(final int i)
  {
    this.inputDefault = i;
    return this;
  }

  public final int getTags()
  {
    return tags;
  }

  public final Facets setTags(final int i)
  {
    this.tags = i;
    return this;
  }

  public final int getEngUnits()
  {
    return engUnits;
  }

  public final Facets setEngUnits(final int i)
  {
    this.engUnits = i;
    return this;
  }

  public final EngUnitsEnum getFixedEngUnits()
  {
    return fixedEngUnits;
  }

  public final void setFixedEngUnits(final EngUnitsEnum u)
  {
    this.fixedEngUnits = u;
  }

  public final int getFormat()
  {
    return format;
  }

  public final Facets setFormat(final int i)
  {
    this.format = i;
    return this;
  }

  public final ImportExportHandler getImportExportHandler()
  {
    return ieHandler;
  }

  public final Facets setImportExportHandler(final ImportExportHandler h)
  {
    this.ieHandler = h;
    return this;
  }

  public final int getResourcesAllowed() { return resourcesAllowed; }
  public final Facets setResourcesAllowed(final int resFlags) { resourcesAllowed = resFlags; return this; }

  public final float getMin() { return min; }
  public final float getMax() { return max; }
  public final Facets setMin(final float min) { this.min = min; return this; }
  public final Facets setMax(final float max) { this.max = max; return this; }

  ///////////////////////////////////////////////////////////////////////////
  // Facet Bit Flags
  ///////////////////////////////////////////////////////////////////////////

  public final boolean isFlagSet(int flag) { return((flags & flag) != 0); }
  /**
   * The flags are the powers of two declared above, so several can be combined with OR, for
   * example WILDCARDS | READONLY_EDITOR = 18.
   */
  public final int getFlags() { return flags; }
  public final Facets assignFlags(int newFlags) { flags = newFlags; return this; }
  public final Facets setFlag(int flag) { flags |= flag; return this;}
  public final Facets clearFlag(int flag) { flags &= ~flag; return this; }

  private int flags;

  public final boolean isUsed(final int i)
  {
    // Tells whether the index i is already used as the tags, engUnits or format index;
    // inputDefault is not checked.
    return i == tags || i == engUnits || i == format;
  }

  /**
   * The copy is shallow: the EngUnitsEnum and handler objects are shared with the original.
   */
  public final Object clone()
  {
    final Facets that = new Facets();
    that.inputDefault = this.inputDefault;
    that.tags         = this.tags;
    that.engUnits     = this.engUnits;
    that.fixedEngUnits = this.fixedEngUnits;
    that.format       = this.format;
    that.flags        = this.flags;
    that.ieHandler    = this.ieHandler;
    that.resourcesAllowed = this.resourcesAllowed;
    that.min = this.min;
    that.max = this.max;

    return that;
  }
}
