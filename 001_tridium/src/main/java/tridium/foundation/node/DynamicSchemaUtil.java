/*
 * Builds arrays of NodeProperty descriptors for node schemas, passing each constructor a fixed
 * pair of numeric codes. Most builders return a one-element array at index 0. buildInput returns
 * one or two properties, or, for three priority-array type codes, the five-property set made by a
 * private helper. Indexes start at 0 within each returned array and follow array order.
 * getDefaultPropertyClass maps a type code to the type given to an input's fallback property.
 */
package tridium.foundation.node;

import tridium.foundation.DataSpecies;
import tridium.foundation.DsTable;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsBooleanPriority;
import tridium.foundation.dataspecies.DsBooleanPriorityArray;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsFloatPriority;
import tridium.foundation.dataspecies.DsFloatPriorityArray;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsIntegerPriority;
import tridium.foundation.dataspecies.DsIntegerPriorityArray;
import tridium.foundation.tags.DsBooleanCommandTags;
import tridium.foundation.tags.DsFloatCommandTags;
import tridium.foundation.tags.DsIntegerCommandTags;

public class DynamicSchemaUtil implements NodeConst 
{         
  
/////////////////////////////////////////////////////////////////
// Property Builders
/////////////////////////////////////////////////////////////////

  public static NodeProperty[] buildConfig(String name, int type, DataSpecies ds)
  {
    NodeProperty x = new NodeProperty(0, name, type, 
                        4, 
                        4, ds);
    return new NodeProperty[] {x};
  }
  
  /**
   * Differs from buildConfig only in the two numeric codes passed to NodeProperty. buildPersistent
   * differs from this one only in its last code, 134 instead of 130.
   */
  public static NodeProperty[] buildTransient(String name, int type, DataSpecies ds)
  {
    NodeProperty x = new NodeProperty(0, name, type, 
                        0, 
                        130, ds);
    return new NodeProperty[] {x};
  }
  
  public static NodeProperty[] buildPersistent(String name, int type, DataSpecies ds)
  {
    NodeProperty x = new NodeProperty(0, name, type, 
                        0, 
                        134, ds);
    return new NodeProperty[] {x};
  }
  
  /**
   * Passes 8 as the fourth argument, as the plain input does, where config passes 4 and transient
   * and persistent pass 0.
   */
  public static NodeProperty[] buildOutput(String name, int type, DataSpecies ds)
  {
    NodeProperty x = new NodeProperty(0, name, type, 
                        8, 
                        1216, ds);
    return new NodeProperty[] {x};
  }
  
  /** 
   *  Create an input property.  If the datatype is an array type, 
   *  then create the additional necessary properties (for example, 
   *  relinquish default for priority arrays).  If the "withDefault"
   *  parameter is true, then actually create an additional fallback 
   *  property, named "<i>name</i>Default".
   */
  public static NodeProperty[] buildInput(String name, int type, DataSpecies ds, boolean persistent, boolean withDefault)
  {
    // The three priority-array types return before the withDefault check. For them withDefault and
    // ds are ignored and a five-property set is built. For every other type, persistent has no
    // effect.
    if (type == 25) return buildBooleanPriorityArray(name, persistent);
    if (type == 43) return buildFloatPriorityArray(name, persistent);
    if (type == 49) return buildIntPriorityArray(name, persistent);
    
    int i = 0;
    // The plain input shares code 1184 with each priority array's main property but passes 8
    // rather than 2 as its fourth argument.
    NodeProperty input = new NodeProperty(i++, name, type, 8, 1184, ds);
    if (! withDefault) 
      return new NodeProperty[] {input};
 
    // For example, type 24 maps to 1, so its fallback has type 1 and a species from
    // DsTable.newInstance(1). Unlisted types map to themselves.
    int defType = getDefaultPropertyClass(type);
    // table inputs reuse the given species for their default
    DataSpecies defSpecies = (type == 19) ? ds : DsTable.newInstance(defType);
    NodeProperty defaultInput = new NodeProperty(i++, name+"Default", defType, 4, 8196, defSpecies);

    return new NodeProperty[] { input, defaultInput };
  }

  private static final NodeProperty[] buildBooleanPriorityArray(String name, boolean persist)
  {
    int i = 0;
    // Indexes 0 to 4 follow array order: the array itself, then RelinquishDefault, ManualCmd,
    // EmergencyCmd and CmdTags, each named by suffixing the given name.
    NodeProperty x = new NodeProperty(i++, name, 25, 2, 1184, new DsBooleanPriorityArray());
    
    // Persistence reaches only the relinquish-default property: bit 1 turns 8196 into 8197. The
    // other four properties keep fixed codes.
    int flags = 8196;
    if (persist)
      flags |= 1;
    
    NodeProperty relinquish = new NodeProperty(i++, name+"RelinquishDefault", 1, 2, flags, new DsBoolean());

    String manName = name+"ManualCmd";
    NodeProperty manual    = new NodeProperty(i++, manName, 24, 8, 6, new DsBooleanPriority());

    String emName = name+"EmergencyCmd";
    NodeProperty emergency = new NodeProperty(i++, emName, 24, 8, 6, new DsBooleanPriority());
         
    String tagsName = name+"CmdTags";
    NodeProperty tags    = new NodeProperty(i++, tagsName, 72, 7, 524292, new DsBooleanCommandTags());

    return new NodeProperty[] {x, relinquish, manual, emergency, tags};             
  }

  /**
   * Same layout as the boolean builder, with float species and type codes 43, 7, 42 and 73.
   */
  private static final NodeProperty[] buildFloatPriorityArray(String name, boolean persist)
  {
    int i = 0;
    NodeProperty x = new NodeProperty(i++, name, 43, 2, 1184, new DsFloatPriorityArray());

    int flags = 8196;
    if (persist)
      flags |= 1;

    NodeProperty relinquish = new NodeProperty(i++, name+"RelinquishDefault",  7, 2, flags, new DsFloat());

    String manName = name+"ManualCmd";
    NodeProperty manual    = new NodeProperty(i++, manName, 42, 8, 6, new DsFloatPriority());

    String emName = name+"EmergencyCmd";
    NodeProperty emergency = new NodeProperty(i++, emName, 42, 8, 6, new DsFloatPriority());
         
    String tagsName = name+"CmdTags";
    NodeProperty tags    = new NodeProperty(i++, tagsName, 73, 7, 524292, new DsFloatCommandTags());

    return new NodeProperty[] {x, relinquish, manual, emergency, tags};             
  }

  /**
   * Same layout as the boolean builder, with integer species and type codes 49, 5, 48 and 74.
   */
  private static final NodeProperty[] buildIntPriorityArray(String name, boolean persist)
  {
    int i = 0;
    NodeProperty x = new NodeProperty(i++, name, 49, 2, 1184, new DsIntegerPriorityArray());

    int flags = 8196;
    if (persist)
      flags |= 1;

    NodeProperty relinquish = new NodeProperty(i++, name+"RelinquishDefault",  5, 2, flags, new DsInteger());

    String manName = name+"ManualCmd";
    NodeProperty manual    = new NodeProperty(i++, manName, 48, 8, 6, new DsIntegerPriority());

    String emName = name+"EmergencyCmd";
    NodeProperty emergency = new NodeProperty(i++, emName, 48, 8, 6, new DsIntegerPriority());
         
    String tagsName = name+"CmdTags";
    NodeProperty tags    = new NodeProperty(i++, tagsName, 74, 7, 524292, new DsIntegerCommandTags());

    return new NodeProperty[] {x, relinquish, manual, emergency, tags};             
  }


  /**
   * Each group's result equals the relinquish type used by the matching priority-array builder (25
   * gives 1, 43 gives 7, 49 gives 5). It also covers that builder's command type (24, 42 or 48).
   */
  public static int getDefaultPropertyClass(int type)
  {
    switch(type)
    {
      case 1:
      case 24:
      case 25:
      case 26:
                  return 1;
      case 5:
      case 48:
      case 49:
      case 50:
                  return 5;
      case 7:
      case 42:
      case 43:
      case 44:
                  return 7;
    default:      return type;
    }
  }

/////////////////////////////////////////////////////////////////
// Commands
/////////////////////////////////////////////////////////////////

  public static final int CMD_MANUAL_SAVE = 2;
  public static final int CMD_EMERGENCY_SAVE = 3;

  public static final int CMD_TAGS = 4;

}
