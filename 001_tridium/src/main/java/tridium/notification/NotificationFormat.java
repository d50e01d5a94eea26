/*
 * Turns notification rows into multi-line message text. format sends a row to the alarm or alert
 * formatter by its type code. Each formatter checks the row's notify type and switches to its
 * acknowledgment variant when it matches. A DsBitString selector picks the fields by bit index,
 * and a null selector means all bits of the matching field-bits class. Each field is written as a
 * padded label, tabs and a value, with '?' written when a getter throws. Every timestamp goes
 * through formatTimeStamp, which sets and reads one static DsDateTime shared by all callers.
 */
package tridium.notification;

import tridium.foundation.FacetValues;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBitString;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.enum_.AlertTypeEnum;
import tridium.foundation.enum_.EventTypeEnum;
import tridium.foundation.enum_.NotifyTypeEnum;
import tridium.foundation.node.Swid;
import tridium.notification.dataspecies.DsAckFieldBits;
import tridium.notification.dataspecies.DsAlertFieldBits;
import tridium.notification.dataspecies.DsEventFieldBits;
import tridium.notification.datax.DxAlertSetRow;
import tridium.notification.datax.DxEventSetRow;
import tridium.notification.datax.DxNotificationSetRow;

/**
 *  Formats alarm and alert notification rows into message text.
 */
public class NotificationFormat
{
  /**
   * One instance shared by every formatTimeStamp call; each call overwrites its time before
   * reading the text back.
   */
  private static DsDateTime dateTime = new DsDateTime();
  private static FacetValues dtFacets = new FacetValues(260);
  
  static
  {
    // Runs once at class load, so every formatted timestamp uses the zone Sys reports at that
    // moment.
    dateTime.setTimeZone(Sys.getTimeZone());
  }
  
  public static String formatTimeStamp(long timeMillis)
  {
    // -1 marks a missing time and gives "?". The callers below test for -1 themselves and append
    // '?' without calling this method.
    if( timeMillis == -1 )
      return "?";
    else
    {
      // Mutates the shared instance, so the string returned reflects the time set by the most
      // recent call.
      dateTime.setTimeMillis(timeMillis);
      return dateTime.toString();
    }
  }

  
  /**
   * Compares the tag against the tag of each of six constants in turn and returns the first match.
   * Unknown tags give null. A null tag throws NullPointerException, so callers check for null
   * before calling.
   */
  public static EventTypeEnum getEventType(String tag)
  {
    if( tag.equals(EventTypeEnum.CHANGE_OF_BITSTRING.getTag()) )
      return EventTypeEnum.CHANGE_OF_BITSTRING;
    else
    if( tag.equals(EventTypeEnum.CHANGE_OF_STATE.getTag()) )
      return EventTypeEnum.CHANGE_OF_STATE;
    else
    if( tag.equals(EventTypeEnum.CHANGE_OF_VALUE.getTag()) )
      return EventTypeEnum.CHANGE_OF_VALUE;
    else
    if( tag.equals(EventTypeEnum.COMMAND_FAILURE.getTag()) )
      return EventTypeEnum.COMMAND_FAILURE;
    else
    if( tag.equals(EventTypeEnum.FLOATING_LIMIT.getTag()) )
      return EventTypeEnum.FLOATING_LIMIT;
    else
    if( tag.equals(EventTypeEnum.OUT_OF_RANGE.getTag()) )
      return EventTypeEnum.OUT_OF_RANGE;
    else
      return null;
  }
  
  public static String formatEventType(EventTypeEnum t)
  {
    // Any constant outside the six listed falls through to its raw tag. A null argument would
    // throw at getTag, and the callers only pass non-null values.
    if( t == EventTypeEnum.CHANGE_OF_BITSTRING )
      return "Change of bit string";
    else
    if( t == EventTypeEnum.CHANGE_OF_STATE )
      return "Change of state";
    else
    if( t == EventTypeEnum.CHANGE_OF_VALUE )
      return "Change of value";
    else
    if( t == EventTypeEnum.COMMAND_FAILURE )
      return "Command failure";
    else
    if( t == EventTypeEnum.FLOATING_LIMIT )
      return "Floating limit";
    else
    if( t == EventTypeEnum.OUT_OF_RANGE )
      return "Out of range";
    else
      return t.getTag();
  }
  
  public static AlertTypeEnum getAlertType(String tag)
  {
    // Same lookup as getEventType over three alert constants; null means the tag matched none of
    // them.
    if( tag.equals(AlertTypeEnum.CHANGE_OF_STATE_COUNT.getTag()) )
      return AlertTypeEnum.CHANGE_OF_STATE_COUNT;
    else
    if( tag.equals(AlertTypeEnum.RUNTIME.getTag()) )
      return AlertTypeEnum.RUNTIME;
    else
    if( tag.equals(AlertTypeEnum.EQUIPMENT_FAILURE.getTag()) )
      return AlertTypeEnum.EQUIPMENT_FAILURE;
    else
      return null;
  }
  
  public static String formatAlertType(AlertTypeEnum t)
  {
    // Unlisted constants print their raw tag; otherwise this gives a readable label such as
    // "Runtime limit" for RUNTIME.
    if( t == AlertTypeEnum.CHANGE_OF_STATE_COUNT )
      return "Change of state count";
    else
    if( t == AlertTypeEnum.RUNTIME )
      return "Runtime limit";
    else
    if( t == AlertTypeEnum.EQUIPMENT_FAILURE )
      return "Equipment failure";
    else
      return t.getTag();
  }
  
  public static String format(DxNotificationSetRow row, DsBitString selector)
  {
    StringBuffer sb = new StringBuffer(256);
    // Type 1 rows are cast to DxEventSetRow and type 2 rows to DxAlertSetRow. A row of another
    // class carrying those codes would throw ClassCastException. Any other code skips formatting
    // and returns the row's own toString.
    int type = row.getType();
    // 1 = event (alarm), 2 = alert
    if( type == 1 )
    {
      formatAlarm(sb, (DxEventSetRow)row, selector);
      return sb.toString();
    }
    else
    if( type == 2 )
    {
      formatAlert(sb, (DxAlertSetRow)row, selector);
      return sb.toString();
    }
    else
      return row.toString();
  }
  
  public static void formatAlarm( StringBuffer msg, DxEventSetRow row, DsBitString selector )
  {
    boolean isAck = false;
    // Any exception reading the notify type leaves isAck false, so the row is formatted as a new
    // alarm, not an acknowledgment.
    try
    {
      isAck = row.getNotifyTypeAsString().equals(
        NotifyTypeEnum.ACK_NOTIFICATION.getTag() );
    }
    catch( Exception f )
    {
    }
    
    if( isAck )
    {
      // Returns before the null-selector substitution below, so formatAlarmAck applies its own
      // default of DsAckFieldBits.allBits.
      formatAlarmAck(msg, row, selector);
      return;
    }
    
    // Bit meanings here follow the event field layout and differ from the ack layout in
    // formatAlarmAck, e.g. bit 6 is Message here but Acked state there.
    if( selector == null )
      selector = DsEventFieldBits.allBits();
    msg.append("Alarm received from");
    // Kept outside the try so the Name field can reuse it. If construction fails, swid stays null,
    // getName throws NullPointerException, and the Name field shows '?'.
    Swid swid = null;
    try
    {
      swid = new Swid(row.getSwid());
      msg.append(' ').append(swid.getStationName());
    }
    catch( Exception f )
    {
      msg.append(" station");
    }
    msg.append(".\n\n");
    
    // Labels are padded with spaces to 10 characters: "Time:" (5 chars) gets 5 spaces, while "Ack
    // required:" (13 chars) gets none, so its tabs may not line up.
    final int PAD = 10;
    // Fields appear in a fixed display order (bits 2, 0, 1, 6, 10, 5, 8, 9, parameters 11 to 14,
    // then 3, 4, 7), not in bit-index order.
    if( selector.getBit( 2 ) )
    {
      append(msg, "Time:", PAD).append("\t\t");
      long alarmTime = -1;
      try
      {
        alarmTime = row.getTimestamp();
      }
      catch (Exception e)
      {
      }
      if (alarmTime != -1)
        msg.append(formatTimeStamp(alarmTime));
      else
        msg.append('?');
      msg.append('\n');
    }
    
    if( selector.getBit( 0 ) )
    {
      append(msg, "Swid:", PAD).append("\t\t");
      try
      {
        msg.append(row.getSwid());
      }
      catch (Exception e)
      {
        msg.append('?');
      }
      msg.append('\n');
    }

    if( selector.getBit( 1 ) )
    {
      append(msg, "Name:", PAD).append("\t\t");
      try
      {
        msg.append(swid.getName());
      }
      catch (Exception e)
      {
        msg.append('?');
      }
      msg.append('\n');
    }
    
    if( selector.getBit( 6 ) )
    {
      append(msg, "Message:", PAD).append("\t\t");
      // A failure here appends nothing, so the Message line ends up empty, not '?'.
      try
      {
        msg.append(row.getMsgText());
      }
      catch (Exception e)
      {
      }
      msg.append('\n');
    }
    
    if( selector.getBit( 10 ) )
    {
      append(msg, "Status:", PAD).append("\t\t");
      msg.append(getStatusFlagsString(row));
      msg.append('\n');
    }
    
    // The event type is resolved even when bit 5 is off, because writeNotificationParameters needs
    // it to pick its labels.
    EventTypeEnum eventType = null;
    String eventTypeString = null;
    try
    {
      eventTypeString = row.getEventTypeAsString();
    }
    catch (Exception e)
    {
    }
    // An unrecognised tag leaves eventType null and the raw tag in eventTypeString. If the getter
    // threw, the string stays null and the Type line reads "null" through string concatenation.
    if( eventTypeString != null )
      eventType = getEventType(eventTypeString);
    if( eventType != null )
      eventTypeString = formatEventType(eventType);
    
    if( selector.getBit( 5 ) )
    {
      append(msg, "Type:", 10).append("\t\t" + eventTypeString + "\n");
    }
    
    if( selector.getBit( 8 ) )
    {
      append(msg, "Old state:", PAD).append("\t\t");
      try
      {
        msg.append(row.getFromStateAsString());
      }
      catch (Exception e)
      {
        msg.append('?');
      }
      msg.append('\n');
    }
    
    if( selector.getBit( 9 ) )
    {
      append(msg, "New state:", PAD).append("\t\t");
      try
      {
        msg.append(row.getToStateAsString());
      }
      catch (Exception e)
      {
        msg.append('?');
      }
      msg.append('\n');
    }
    
    // The type-specific value fields sit between the state fields and the class/priority fields.
    writeNotificationParameters(msg, eventType, row, selector);
    
    if( selector.getBit( 3 ) )
    {
      append(msg, "Class ID:", PAD).append("\t\t");
      try
      {
        msg.append(row.getNotificationClassId());
      }
      catch (Exception e)
      {
        msg.append('?');
      }
      msg.append('\n');
    }
    
    if( selector.getBit( 4 ) )
    {
      append(msg, "Priority:", PAD).append("\t\t");
      try
      {
        msg.append(row.getPriority());
      }
      catch (Exception e)
      {
        msg.append('?');
      }
      msg.append('\n');
    }
    
    if( selector.getBit( 7 ) )
    {
      append(msg, "Ack required:", PAD).append("\t\t");
      try
      {
        msg.append(row.getAckRequired());
      }
      catch (Exception e)
      {
        msg.append('?');
      }
      msg.append('\n');
    }
  }
  
  /**
   * Picks labels and getters from the event type. Bit 11 is always the primary value. Bits 12 to
   * 14 map to setpoint or feedback, error limit and deadband depending on the branch.
   * CHANGE_OF_BITSTRING, a null type and any other type fall into the final generic branch.
   */
  private static final void writeNotificationParameters( StringBuffer msg,
    EventTypeEnum eventType, DxEventSetRow row, DsBitString selector )
  {
    final int PAD = 10;
    // Change of state and change of value show only the new value; bits 12 to 14 are ignored for
    // these types.
    if( eventType == EventTypeEnum.CHANGE_OF_STATE ||
        eventType == EventTypeEnum.CHANGE_OF_VALUE )
    {
      if( selector.getBit( 11 ) )
      {
        append(msg, "New Value:", PAD).append("\t\t");
        try
        {
          msg.append(row.getNewValueAsString());
        }
        catch (Exception e)
        {
          msg.append('?');
        }
        msg.append('\n');
      }
    }
    else if( eventType == EventTypeEnum.COMMAND_FAILURE )
    {
      // For command failure the same new-value getter is labelled as the commanded value, and the
      // setpoint getter as feedback.
      if( selector.getBit( 11 ) )
      {
        append(msg, "Command Value:", PAD).append("\t\t");
        try
        {
          msg.append(row.getNewValueAsString());
        }
        catch (Exception e)
        {
          msg.append('?');
        }
        msg.append('\n');
      }

      if( selector.getBit( 12 ) )
      {
        append(msg, "Feedback Value:", PAD).append("\t\t");
        try
        {
          msg.append(row.getSetpointValueAsString());
        }
        catch (Exception e)
        {
          msg.append('?');
        }
        msg.append('\n');
      }
    }
    else if( eventType == EventTypeEnum.FLOATING_LIMIT )
    {
      if( selector.getBit( 11 ) )
      {
        // Only one tab follows this 17-character label, against two after shorter labels, so the
        // value column stays near the other rows.
        append(msg, "Referenced Value:", PAD).append('\t');
        try
        {
          msg.append(row.getNewValueAsString());
        }
        catch (Exception e)
        {
          msg.append('?');
        }
        msg.append('\n');
      }
      
      if( selector.getBit( 12 ) )
      {
        append(msg, "Setpoint Value:", PAD).append("\t\t");
        try
        {
          msg.append(row.getSetpointValueAsString());
        }
        catch (Exception e)
        {
          msg.append('?');
        }
        msg.append('\n');
      }
      
      if( selector.getBit( 13 ) )
      {
        append(msg, "Error Limit:", PAD).append("\t\t");      
        try
        {
          msg.append(row.getErrorLimitAsString());
        }
        catch (Exception e)
        {
          msg.append('?');
        }
        msg.append('\n');
      }
    }
    else if( eventType == EventTypeEnum.OUT_OF_RANGE )
    {
      if( selector.getBit( 11 ) )
      {
        // Single tab for the same reason as the 16-character label; the out-of-range branch also
        // uses bit 14 for deadband and bit 13 for the exceeded limit.
        append(msg, "Exceeding Value:", PAD).append('\t');
        try
        {
          msg.append(row.getNewValueAsString());
        }
        catch (Exception e)
        {
          msg.append('?');
        }
        msg.append('\n');
      }
      
      if( selector.getBit( 14 ) )
      {
        append(msg, "Deadband:", PAD).append("\t\t");
        try
        {
          msg.append(row.getDeadbandAsString());
        }
        catch (Exception e)
        {
          msg.append('?');
        }
        msg.append('\n');
      }
      
      if( selector.getBit( 13 ) )
      {
        append(msg, "Exceeded Limit:", PAD).append("\t\t");
        try
        {
          msg.append(row.getErrorLimitAsString());
        }
        catch (Exception e)
        {
          msg.append('?');
        }
        msg.append('\n');
      }
    }
    else
    {
      if( selector.getBit( 11 ) )
      {
        append(msg, "New Value:", PAD).append("\t\t");
        try
        {
          msg.append(row.getNewValueAsString());
        }
        catch (Exception e)
        {
          msg.append('?');
        }
        msg.append('\n');
      }
      
      if( selector.getBit( 12 ) )
      {
        append(msg, "Setpoint Value:", PAD).append("\t\t");
        try
        {
          msg.append(row.getSetpointValueAsString());
        }
        catch (Exception e)
        {
          msg.append('?');
        }
        msg.append('\n');
      }
      
      if( selector.getBit( 13 ) )
      {
        append(msg, "Error Limit:", PAD).append("\t\t");
        try
        {
          msg.append(row.getErrorLimitAsString());
        }
        catch (Exception e)
        {
          msg.append('?');
        }
        msg.append('\n');
      }
    }
  }

  private static final String getStatusFlagsString(DxEventSetRow row)
  {
    try
    {
      // Only the low 8 bits reach DsStatusFlags. For example, a flags value of 0x1FF becomes byte
      // 0xFF, and 0x100 becomes 0. Any exception gives "{?}".
      int flags = row.getStatusFlagsAsInt();
      // mask with 0xFF to keep only the low byte of the flags
      DsStatusFlags stFlags = new DsStatusFlags( (byte) ( flags & 0xFF ));
      
      return stFlags.toString();
    }
    catch (Exception e)
    {
    }
    return "{?}";
  }
  
  public static void formatAlarmAck( StringBuffer msg, DxEventSetRow row,
  	DsBitString selector )
  {
  	// Null selects every ack field. This is the default on the path from formatAlarm, which
  	// returns before substituting its own.
  	if( selector == null )
  		selector = DsAckFieldBits.allBits();
  	msg.append( "Alarm acknowledged.\n\n" );

    final int PAD = 10;
    if( selector.getBit( 0 ) )
    {
      append(msg, "Swid:", PAD).append("\t\t");
      try
      {
        msg.append(row.getSwid());
      }
      catch (Exception e)
      {
        msg.append('?');
      }
      msg.append('\n');
    }
    
    if( selector.getBit( 1 ) )
    {
      append(msg, "Name:", PAD).append("\t\t");
      try
      {
        // A fresh Swid is built from the row here, unlike formatAlarm, which reuses one instance.
        msg.append(new Swid(row.getSwid()).getName());
      }
      catch (Exception e)
      {
        msg.append('?');
      }
      msg.append('\n');
    }
  	
  	if( selector.getBit( 2 ) )
  	{
      final String PAD_STRING = "Alarm Time:";
      append(msg, PAD_STRING, PAD).append("\t\t");
      long alarmTime = -1;
      try
      {
        alarmTime = row.getTimestamp();
      }
      catch (Exception e)
      {
      }
      if (alarmTime != -1)
        msg.append(formatTimeStamp(alarmTime));
      else
        msg.append('?');
      msg.append('\n');
    }
    
    EventTypeEnum eventType = null;
    String eventTypeString = null;
    try
    {
      eventTypeString = row.getEventTypeAsString();
    }
    catch (Exception e)
    {
    }
    // The type is resolved only inside the bit check here, because no parameter section follows
    // that would need it.
    if( selector.getBit( 5 ) )
    {
      if( eventTypeString != null )
        eventType = getEventType(eventTypeString);
      if( eventType != null )
        eventTypeString = formatEventType(eventType);
      append(msg, "Type:", 10).append("\t\t" + eventTypeString + "\n");
    }
    
    if( selector.getBit( 6 ) )
    {
      // For an acknowledgment the row's to-state is reported as the acknowledged state.
      append(msg, "Acked state:", PAD  ).append("\t\t");
      try
      {
        msg.append(row.getToStateAsString());
      }
      catch (Exception e)
      {
        msg.append('?');
      }
      msg.append('\n');
    }
    
    if( selector.getBit( 7 ) )
    {
      append(msg, "Status:", PAD).append("\t\t");
      msg.append(getStatusFlagsString(row));
      msg.append('\n');
    }
    
    if( selector.getBit( 3 ) )
    {
      append(msg, "Class ID:", PAD).append("\t\t");
      try
      {
        msg.append(row.getNotificationClassId());
      }
      catch (Exception e)
      {
        msg.append('?');
      }
      msg.append('\n');
    }
    
    if( selector.getBit( 4 ) )
    {
      append(msg, "Priority:", PAD).append("\t\t");
      try
      {
        msg.append(row.getPriority());
      }
      catch (Exception e)
      {
        msg.append('?');
      }
      msg.append('\n');
    }
    
    if( selector.getBit( 8 ) )
    {
      append(msg, "Acked by:", PAD).append("\t\t");
      try
      {
        msg.append(row.getAckSource());
      }
      catch (Exception e)
      {
        msg.append('?');
      }
      msg.append('\n');
    }
    
    if( selector.getBit( 9 ) )
    {
      final String PAD_STRING = "Ack Time:";
      append(msg, PAD_STRING, PAD).append("\t\t");
      long alarmTime = -1;
      try
      {
        // Same -1 convention as the alarm time: a getter failure leaves -1 and the field prints
        // '?'.
        alarmTime = row.getTimeOfAck();
      }
      catch (Exception e)
      {
      }
      if (alarmTime != -1)
        msg.append(formatTimeStamp(alarmTime));
      else
        msg.append('?');
      msg.append('\n');
    }

  }
  
  public static void formatAlert(StringBuffer msg, DxAlertSetRow row, DsBitString selector)
  {
    boolean isAck = false;
    try
    {
      // Alerts are treated as acknowledgments on DISPLAY_ACK, while alarms use ACK_NOTIFICATION.
      isAck = row.getNotifyTypeAsString().equals(
          NotifyTypeEnum.DISPLAY_ACK.getTag() );
    }
    catch( Exception f )
    {
    }
    
    if( isAck )
    {
      // The selector is not passed on; formatAlertAck always prints every alert field.
      formatAlertAck(msg, row);
      return;
    }
    
    if( selector == null )
      selector = DsAlertFieldBits.allBits();
    
    msg.append("Alert received from");
    try
    {
      Swid swid = new Swid(row.getSwid());
      msg.append(' ').append(swid.getStationName());
    }
    catch( Exception f )
    {
      msg.append(" station");
    }
    msg.append(".\n\n");
    
    // Writes time, swid, name, message, class ID and priority with width-10 labels before the
    // alert-specific type and limit.
    insertStandardAlertFields(msg, row, false, selector);
    
    AlertTypeEnum alertType = null;
    String alertTypeString = null;
    try
    {
      alertTypeString = row.getAlertTypeAsString();
    }
    catch (Exception e)
    {
      // On failure the literal "Alert" is looked up below; if it matches no tag it is printed
      // unchanged.
      alertTypeString = "Alert";
    }
    if( selector.getBit( 5 ) )
    {
      alertType = getAlertType(alertTypeString);
      if( alertType != null )
        alertTypeString = formatAlertType(alertType);
      // The type label uses the literal 10, matching the padding of the standard fields above.
      append(msg, "Type:", 10).append("\t\t" + alertTypeString + "\n");
    }
    
    if( selector.getBit( 7 ) )
    {
      append(msg, "Limit:", 10).append("\t\t");
      try
      {
        msg.append(row.getAlertLimitAsString());
      }
      catch (Exception e)
      {
        msg.append('?');
      }
      msg.append('\n');
    }
  }

  /**
   * Shared by new alerts and acknowledgments. forAck widens labels to 15 characters, e.g. "Alert
   * Time:" (11 chars) gets 4 spaces, and changes the time label. For example, Priority with forAck
   * true yields "Priority:" plus 6 spaces, two tabs and the value.
   */
  private static final void insertStandardAlertFields(StringBuffer sb, DxAlertSetRow row, boolean forAck,
    DsBitString selector)
  {
    final int PAD = forAck ? 15 : 10;
    
    if( selector.getBit( 2 ) )
    {
      final String ALERT_TIME_STRING = "Time:";
      final String ACK_TIME_STRING = "Alert Time:";
      if( forAck )
      {
        append(sb, ACK_TIME_STRING, PAD).append("\t\t");
      }
      else
      {
        append(sb, ALERT_TIME_STRING, PAD).append("\t\t");
      }
      
      long alertTime = -1;
      try
      {
        alertTime = row.getTimestamp();
      }
      catch (Exception e)
      {
      }
      if (alertTime != -1)
        sb.append(formatTimeStamp(alertTime));
      else
        sb.append('?');
      sb.append('\n');
    }

    if( selector.getBit( 0 ) )
    {
      append(sb, "Swid:", PAD).append("\t\t");
      try
      {
        sb.append(row.getSwid());
      }
      catch (Exception e)
      {
        sb.append('?');
      }
      sb.append('\n');
    }
    
    if( selector.getBit( 1 ) )
    {
      append(sb, "Name:", PAD).append("\t\t");
      try
      {
        sb.append(new Swid(row.getSwid()).getName());
      }
      catch (Exception e)
      {
        sb.append('?');
      }
      sb.append('\n');
    }

    // The message text is left out of acknowledgments even when bit 6 is set.
    if( selector.getBit( 6 ) && !forAck )
    {
      append(sb, "Message:", PAD).append("\t\t");
      try
      {
        sb.append(row.getMsgText());
      }
      catch (Exception e)
      {
      }
      sb.append('\n');
    }
    
    if( selector.getBit( 3 ) )
    {
      append(sb, "Class ID:", PAD).append("\t\t");
      try
      {
        sb.append(row.getNotificationClassId());
      }
      catch (Exception e)
      {
        sb.append('?');
      }
      sb.append('\n');
    }
    
    if( selector.getBit( 4 ) )
    {
      append(sb, "Priority:", PAD).append("\t\t");
      try
      {
        sb.append(row.getPriority());
      }
      catch (Exception e)
      {
        sb.append('?');
      }
      sb.append('\n');
    }
  }

  public static void formatAlertAck(StringBuffer msg, DxAlertSetRow row)
  {
    msg.append("Alert acknowledged.\n\n");
    // Passing allBits means every standard field prints, at width 15.
    insertStandardAlertFields(msg, row, true, DsAlertFieldBits.allBits());
    
    AlertTypeEnum alertType = null;
    String alertTypeString = null;
    try
    {
      alertTypeString = row.getAlertTypeAsString();
    }
    catch (Exception e)
    {
      alertTypeString = "Alert";
    }
    // Unlike formatAlert, the type lookup runs unconditionally because no selector applies here.
    alertType = getAlertType(alertTypeString);
    if (alertType != null)
      alertTypeString = formatAlertType(alertType);
    // Padded to 10 while the surrounding ack labels use 15, so "Type:" gets 5 spaces and the other
    // labels get more.
    append(msg, "Type:", 10).append("\t\t" + alertTypeString + "\n");
    
    append(msg, "Acked by:", 15).append("\t\t");
    try
    {
      msg.append(row.getAckSource());
    }
    catch (Exception e)
    {
      msg.append('?');
    }
    msg.append('\n');

    append(msg, "Ack Time:", 15).append("\t\t");
    long ackTime = -1;
    try
    {
      ackTime = row.getTimeOfAck();
    }
    catch (Exception e)
    {
    }
    if (ackTime != -1)
    {
      msg.append(formatTimeStamp(ackTime));
    }
    else
    {
      msg.append('?');
    }
    msg.append('\n');
  }
  
// include pkg auxiliary methods ----------------------------------------------

  /**
   * Appends the label padded with spaces to the given width and returns the buffer.
   */
  private static final String PADDING = "                              ";
  /**
   * Returns the same buffer so callers can chain the tabs and value. Width is capped at the
   * 30-character PADDING constant. For example, label "Name:" with pad 10 appends 5 spaces, and a
   * label at least as long as pad gets none.
   */
  private static final StringBuffer append(StringBuffer msg, String label, int pad)
  {
    // The cap keeps the substring inside PADDING; a request for 40 becomes 30.
    if (pad > PADDING.length())
      pad = PADDING.length();
    msg.append(label);
    // Also covers zero or negative widths, since no label length is below them, so nothing is
    // appended.
    if (label.length() < pad)
      msg.append(PADDING.substring(0, (pad
          - label.length())));
    return msg;
  }

  private static final int EVENT_PAD = 10;
  private static final int EVENT_ACK = 15;
  
  private static final int ALERT_PAD = 10;
  private static final int ALERT_ACK_PAD = 15;
}
