/*
 * Control node whose property list can extend past its static table with dynamic properties, and
 * which turns the priority-array properties among them into operator commands. For a priority
 * array at index i, the code reads the manual value at i+2, the emergency value at i+3 and the
 * tags at i+4. getCommands publishes commands with id 1000 + i through CommandUtil. doCommand maps
 * an incoming id back to i and picks a handler by type code, and that handler writes the new value
 * to the manual or emergency slot and applies it to the array with setSlot.
 */
package tridium.foundation.node;

import java.util.Vector;

import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBooleanPriority;
import tridium.foundation.dataspecies.DsDecimalFormat;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsFloatPriority;
import tridium.foundation.dataspecies.DsFloatPriorityArray;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsIntegerPriority;
import tridium.foundation.dataspecies.DsIntegerPriorityArray;
import tridium.foundation.dataspecies.DsPriorityValue;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.enum_.ControlPriorityEnum;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.tags.DsTags;

/**
  * DynamicSchemaNode provides a base class for nodes that
  * dynamically add artifacts to their schema.
  */
public class DynamicSchemaNode
  extends ControlNode
{
  
  /**
   * Priority levels stamped on the values built by the command handlers: manual commands use the
   * operator level and emergency commands the life safety level.
   */
  public final static ControlPriorityEnum MANUAL_LEVEL      = ControlPriorityEnum.MANUAL_OPERATOR;
  public final static ControlPriorityEnum EMERGENCY_LEVEL   = ControlPriorityEnum.MANUAL_LIFE_SAFETY;

//
// Command Ids
//
  public static final int CMD_MANUAL_SAVE        = 2;
  public static final int CMD_EMERGENCY_SAVE     = 3;
  public static final int CMD_TAGS               = 4;
  

  /**
   * Continues right after ControlNode's LAST_INDEX of 12.
   */
  public static final int FIRST_INDEX            = 13;
  
  //
  // Properties
  //
  public static final int TYPE_STRING            = FIRST_INDEX;
  public static final int DISPLAY_TYPE_STRING    = FIRST_INDEX + 1;
  public static final int DECIMAL_FORMAT         = FIRST_INDEX + 2;
  public static final int ICON                   = FIRST_INDEX + 3;
  
  public static final int LAST_INDEX             = ICON;
  
  protected static final NodeInfo nodeInfo = new NodeInfo(ControlNode.nodeInfo, LAST_INDEX);
  
  static {
    nodeInfo.add(TYPE_STRING,         "typeString",        9, 4, 4,     new DsString("DynamicSchema"));
    nodeInfo.add(DISPLAY_TYPE_STRING, "displayTypeString", 9, 4, 4,     new DsString("Dynamic"));
    nodeInfo.add(DECIMAL_FORMAT,      "decimalFormat",     33, 7, 8196, new DsDecimalFormat());

    // The icon entry is the only one given facets here, with resources allowed set to 1.
    nodeInfo.add(ICON,                "icon",              64, 7, 4,    genIconUrl("default.gif"))
                                                                   
      .addFacets().setResourcesAllowed(1);
    
  }
  
  public DsUrl getIcon()
  {
    return (DsUrl)get(ICON);
  }
  
  public String getType()
  {
    return getString(TYPE_STRING);
  }
  
  public String getDisplayType()
  {
    return getString(DISPLAY_TYPE_STRING);
  }
  
  public void initExecutable()
  {
    NodeProperty[] props = properties();
    // Scanning begins at the static table's last index, and only properties flagged as priority
    // arrays are touched.
    for (int i = getStaticInfo().getLastIndex(); i < props.length; i++)
    {
      if (props[i].isPriorityArray())
      {
        DsPriorityValue manual = (DsPriorityValue)get(i+2);
        DsPriorityValue emergency = (DsPriorityValue)get(i+3);
        // Reapplies the stored values at startup: the manual value goes into slot i first, then
        // the emergency value.
        setSlot(i, manual, getHandle());
        setSlot(i, emergency, getHandle());
      }
    }    
  }
  
  protected void dynamicSchemaAddFacets()
  {
    // Starts one past the last static index, so only dynamic properties receive facets.
    int base = getStaticInfo().getLastIndex() + 1;
    NodeProperty[] props = properties();
    for (int i = base; i < props.length; i++)
    {
      NodeProperty prop = props[i];
      if (prop.isInput())
      {
        // An input takes its default from the next property, which is also flagged 8192. An input
        // therefore must not be the last property, or props[i+1] is out of range.
        prop.addFacets().setInputDefault(i+1);
        props[i+1].setFlag(8192);
      }
      if (prop.isFloatSource())
      {
        prop.addFacets().setFormat(DECIMAL_FORMAT);
      }
    }
  }
  
  protected void getCommands(Vector commands)
  {    
    NodeProperty[] props = properties();
    for (int i = getStaticInfo().getLastIndex(); i < props.length; i++)
    {
      if (props[i].isPriorityArray())
      {
        DsTags obj = getTags(i + 4);  
        // command ids for dynamic properties start at 1000
        int cmd = 1000 + i;
        // Null for boolean arrays; for float and integer arrays it wraps the array's current
        // value.
        NodeCommandArg arg = getPriorityArrayCommandArg(i);
        switch(props[i].getTypeCode())
        {
          case 25: // boolean priority array
            CommandUtil.addBooleanPriorityCommands(commands, this, cmd, null, obj);
            break;
            
          case 43: // float priority array
            CommandUtil.addFloatPriorityCommands(commands, this, cmd, arg, obj);
            break;
            
          case 49: // integer priority array
            CommandUtil.addIntegerPriorityCommands(commands, this, cmd, arg, obj);
            break;
        }
      }
    }
  }
  
  protected boolean doCommand(NodeCommandEvent event)
  {    
    // Reverses the 1000 + index encoding from getCommands, so command id 1020 gives property 20.
    int propIndex = event.getCommandId() - 1000;
    NodeProperty[] props = properties();
    
    // if we are within the property range and it is a priority number
    if (propIndex > getStaticInfo().getLastIndex() &&
        propIndex < props.length &&
        props[propIndex].isPriorityArray())
    {
      switch(props[propIndex].getTypeCode())
      {
        case 25:
          invokeBooleanCommand(propIndex, event);
          return true;
          
        case 43:
          invokeFloatCommand(propIndex, event);
          return true;

        case 49:
          invokeIntCommand(propIndex, event);    
          return true;
      }
    }

    // pass failure up to base class if we aren't one of the above properties
    return super.doCommand(event);
  }
  
  
  private final void invokeBooleanCommand(int propIndex, NodeCommandEvent event)
  {
    DsBooleanPriority newValue = null;
    int changeId = -1;
    
    
    // Sub ids match the offsets that CommandUtil.addBooleanPriorityCommands assigns. Any other sub
    // id, such as 3 or 7, reaches the default alert and nothing is written.
    switch(event.getCommandSubId())
    {
      case 1: // manual active
        newValue = new DsBooleanPriority(MANUAL_LEVEL, true, false);
        changeId = propIndex+2;
        break;

      case 2: // manual inactive
        newValue = new DsBooleanPriority(MANUAL_LEVEL, false, false);
        changeId = propIndex+2;
        break;
        
      case 4: // manual auto
        newValue = new DsBooleanPriority(MANUAL_LEVEL, false, true);
        changeId = propIndex+2;
        break;
       
      case 5: // emergency active
        newValue = new DsBooleanPriority(EMERGENCY_LEVEL, true, false);
        changeId = propIndex+3;
        break;

      case 6: // emergency inactive
        newValue = new DsBooleanPriority(EMERGENCY_LEVEL, false, false);
        changeId = propIndex+3;
        break;

      case 8: // emergency auto
        newValue = new DsBooleanPriority(EMERGENCY_LEVEL, false, true);
        changeId = propIndex+3;
        break;

      default:
        Sys.alert(new Alert(4, this, 
          "DynamicSchema boolean command" + event));
        return;
    }
    set(changeId, newValue, event.getWho());
    setSlot(propIndex, newValue, event.getWho());
  }
  
  private final void invokeFloatCommand(int propIndex, NodeCommandEvent event)
  {
    DsFloatPriority newValue = null;
    int    changeId = -1;

    
    switch(event.getCommandSubId())
    {
      case 3: // manual set
      { 
        // Set commands need a DsFloat argument; an argument of another type makes the cast fail.
        float newVal = ((DsFloat)event.getArg()).getFloat();
        newValue = new DsFloatPriority(MANUAL_LEVEL, newVal, false);
        changeId = propIndex+2;
        break;
      }
      case 4: // manual auto
        // Auto commands carry 0 with the third constructor flag set to true, the same shape as the
        // boolean auto commands.
        newValue = new DsFloatPriority(MANUAL_LEVEL, 0, true);
        changeId = propIndex+2;
        break;
  
      case 7: // emergency set
      { 
        float newVal = ((DsFloat)event.getArg()).getFloat();
        newValue = new DsFloatPriority(EMERGENCY_LEVEL, newVal, false);
        changeId = propIndex+3;
        break;
      }
      case 8: // emergency auto
        newValue = new DsFloatPriority(EMERGENCY_LEVEL, 0, true);
        changeId = propIndex+3;
        break;

      default:
        Sys.alert(new Alert(4, this, 
          "DynamicSchema float command" + event));
        return;
    }
     
    set(changeId, newValue, event.getWho());
    setSlot(propIndex, newValue, event.getWho());
  }
 
  private final void invokeIntCommand(int propIndex, NodeCommandEvent event)
  {
    DsIntegerPriority newValue = null;
    int    changeId = -1;
    // value used by the auto commands
    int autoVal = 0;
    
    switch(event.getCommandSubId())
    {
      case 3: // manual set
      { 
        int newVal = ((DsInteger)event.getArg()).getInt();
        newValue = new DsIntegerPriority(MANUAL_LEVEL, newVal, false);
        changeId = propIndex+2;
        break;
      }
      case 4: // manual auto
        newValue = new DsIntegerPriority(MANUAL_LEVEL, autoVal, true);
        changeId = propIndex+2;
        break;
  
      case 7: // emergency set
      { 
        int newVal = ((DsInteger)event.getArg()).getInt();
        newValue = new DsIntegerPriority(EMERGENCY_LEVEL, newVal, false);
        changeId = propIndex+3;
        break;
      }
      case 8: // emergency auto
        newValue = new DsIntegerPriority(EMERGENCY_LEVEL, autoVal, true);
        changeId = propIndex+3;
        break;

      default:
        Sys.alert(new Alert(4, this, 
          "DynamicSchema boolean command" + event));
        return;
    }
     
    set(changeId, newValue, event.getWho());
    setSlot(propIndex, newValue, event.getWho());
  }

  private final NodeCommandArg getPriorityArrayCommandArg(int priority)
  {
    NodeCommandArg arg = null;
    // priority is used here as a property index.
    NodeProperty prop = property(priority);
    if (prop.isFloatSource())
    {
      DsFloatPriorityArray pa = (DsFloatPriorityArray)get(priority);
      DsFloat ds = new DsFloat(pa.getFloat());
      arg = new NodeCommandArg(ds);
    }
    else if (prop.isIntegerSource())
    {
      DsIntegerPriorityArray pia = (DsIntegerPriorityArray)get(priority);
      DsInteger di = new DsInteger(pia.getInt());
      arg = new NodeCommandArg(di);
    }
    return arg;
  }
  /**
   * Returns this class's table, whose last index marks where the loops above begin scanning
   * dynamic properties.
   */
  public NodeInfo getStaticInfo() { return nodeInfo; }
}
