/*
 * Builds the command menus for boolean, float and integer priority control points by appending
 * NodeCommand entries to a caller's Vector. Each entry point takes a tags object that supplies the
 * labels and falls back to default tags when that object is null or of the wrong class. It then
 * calls addCmd once per command with a base id, an offset, a style name, a label, a level (0 or 2)
 * and an optional argument. The short overloads fix the base id at 11, 12 or 13, while
 * DynamicSchemaNode calls the long ones with its own per-property ids.
 */
package tridium.foundation.node;

import java.util.Vector;

import tridium.foundation.tags.DsBooleanCommandTags;
import tridium.foundation.tags.DsFloatCommandTags;
import tridium.foundation.tags.DsIntegerCommandTags;
import tridium.foundation.tags.DsTags;

/**
  * CommandUtil is used to add commands for priority control points
  * to a NodeCommand queue.  It is an internal helper class.
  */
public class CommandUtil
  implements NodeConst
{
    
//////////////////////////////////////////////////////////
// Boolean
//////////////////////////////////////////////////////////

  /**
    * Add boolean priority commands.
    *param node The node the command will be targeted at.
    */
  public static void addBooleanPriorityCommands(Vector commands, 
                                                Node node,
                                                NodeCommand cmd,
                                                DsTags obj)
  {
    // 11 is the base command id for boolean priority commands
    addBooleanPriorityCommands(commands, node, 
                               11, cmd, obj);
  }
  
  /**
   * Appends six commands in a fixed order, three at level 0 and three at level 2, none of them
   * with an argument. The offsets 1, 2, 4, 5, 6 and 8 are the same values
   * DynamicSchemaNode.invokeBooleanCommand switches on, so changing one side means changing the
   * other.
   */
  public static void addBooleanPriorityCommands(Vector commands, 
                                                Node node, int baseCmdId,
                                                NodeCommand cmd, 
                                                DsTags obj)
  { 
    //boolean
    DsBooleanCommandTags booleanTags = null;
    // A tags object of another class makes the cast throw ClassCastException, which is printed
    // while booleanTags stays null, so the default tags below supply the labels instead of the
    // call failing.
    try 
	{
      booleanTags = (DsBooleanCommandTags)obj;
    }
    catch (Exception e) 
	{
      System.out.println(e);
    }
    if (booleanTags == null)
      booleanTags = new DsBooleanCommandTags();
    
    // level 0 is manual, level 2 is emergency
    addCmd(commands, baseCmdId, 
      1,           "manualActive",
      booleanTags.getManualActive(),           0,   null);
    addCmd(commands, baseCmdId, 
      2,         "manualInactive", 
      booleanTags.getManualInactive(),         0,   null);
    addCmd(commands, baseCmdId, 
      4,             "manualAuto",     
      booleanTags.getManualAuto(),             0,   null);
    addCmd(commands, baseCmdId, 
      5,        "emergencyActive", 
      booleanTags.getEmergencyActive(),        2,  null);
    addCmd(commands, baseCmdId, 
      6,      "emergencyInactive",
      booleanTags.getEmergencyInactive(),      2,  null);
    addCmd(commands, baseCmdId, 
      8,          "emergencyAuto",  
      booleanTags.getEmergencyAuto(),          2,  null);
  }

//////////////////////////////////////////////////////////
// Float
//////////////////////////////////////////////////////////
  
  /**
    * Add priority commands based on a float control point. The tags
    * are a DsFloatCommandTags instance.
    *param node The node the command will be targeted at.
	*/
  public static void addFloatPriorityCommands(Vector commands, Node node,
                                              NodeCommand NodeCmd, DsTags obj)
  {
	// Unlike the boolean overload, this one dereferences NodeCmd to pass its argument, so NodeCmd
	// must not be null here.
	addFloatPriorityCommands(commands, node, 12, 
                             NodeCmd.getArg(), obj);
  }

  /**
   * Adds four commands: the two set commands (offsets 3 and 7) carry arg and the two auto commands
   * (4 and 8) pass null. For example, with baseCmdId 1020 all four share that base and differ only
   * in offset and level.
   */
  public static void addFloatPriorityCommands(Vector commands, Node node, 
                                              int baseCmdId, NodeCommandArg arg, 
                                              DsTags obj)
  {
    DsFloatCommandTags floatTags = null;
    try 
	{
      floatTags = (DsFloatCommandTags)obj;
    }
    catch (Exception e) 
	{
      System.out.println(e);
    }
    // Reached when obj was null or not a DsFloatCommandTags, so labels still come from a default
    // tags instance.
    if (floatTags == null)
      floatTags = new DsFloatCommandTags();
    
    addCmd(commands, baseCmdId, 
      3, "manualSet",      
      floatTags.getManualSet(),           0,  arg);
    addCmd(commands, baseCmdId, 
      4, "manualAuto",  
      floatTags.getManualAuto(),          0,  null);
    addCmd(commands, baseCmdId, 
      7, "emergencySet",  
      floatTags.getEmergencySet(),        2,  arg);
    addCmd(commands, baseCmdId, 
      8, "emergencyAuto", 
      floatTags.getEmergencyAuto(),       2,  null);
  }

//////////////////////////////////////////////////////////
// Integer
//////////////////////////////////////////////////////////
  
  /**
    * Add priority commands based on a int control point. The tags
    * are a DsIntegerCommandTags instance.
    *param node The node the command will be targeted at.
	*/
  public static void addIntegerPriorityCommands(Vector commands, 
                                                Node node, NodeCommand NodeCmd, 
                                                DsTags obj)
  {
	addIntegerPriorityCommands(commands, node, 13,
                               NodeCmd.getArg(), obj);
  }

  /**
   * Same layout as the float version, with offsets 3, 4, 7 and 8 and arg attached only to the set
   * commands, matching the sub ids DynamicSchemaNode.invokeIntCommand accepts.
   */
  public static void addIntegerPriorityCommands(Vector commands, Node node, 
                                                int baseCmdId, 
                                                NodeCommandArg arg, 
                                                DsTags obj)
  {
    DsIntegerCommandTags intTags = null;
    try 
	{
      intTags = (DsIntegerCommandTags)obj;
    }
    catch (Exception e) 
	{
      System.out.println(e);
    }
    if (intTags == null)
      intTags = new DsIntegerCommandTags();
    
    addCmd(commands, baseCmdId, 
      3,           "manualSet",  
      intTags.getManualSet(),            0,  arg);
    addCmd(commands, baseCmdId, 
      4,          "manualAuto", 
      intTags.getManualAuto(),           0,  null);
    addCmd(commands, baseCmdId, 
      7,        "emergencySet", 
      intTags.getEmergencySet(),         2,  arg);
    addCmd(commands, baseCmdId, 
      8,       "emergencyAuto",  
      intTags.getEmergencyAuto(),        2,  null);
  }

  /**
   * Adds exactly one NodeCommand to the end of commandList, so commands appear in the order the
   * helpers call this.
   */
  public static void addCmd(Vector commandList, int baseCmdId, int offset, 
                            String styleName, 
                            String label, int level, 
                            NodeCommandArg arg)
  {
    commandList.addElement(new NodeCommand(baseCmdId, offset, 
											styleName, label, 
											level, arg));
  }
}
