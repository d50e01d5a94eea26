/*
 * Shared names for notification datax traffic: the action strings that NotificationArchiveModule
 * handles, the schema and table names for event and alert storage, and DxString versions of those
 * names for use as set attributes.
 */
package tridium.notification;

import tridium.datax.types.DxString;

// Datax constants
public interface NotificationConst
{
  String DX_NOTIFICATION = "notification";
  String DX_ADD_NOTIF_LISTENER = "addNotifListener";
  String DX_REMOVE_NOTIF_LISTENER = "removeNotifListener";
  String DX_NOTIF_GET_TABLE_ACTION = "notifGetTable";
  String DX_FIRE_NOTIF_UPDATE = "fireNotifUpdate";
 
  String ALERT_HISTORY_TABLE_NAME = "AlertHistory";
  final String ALERT_SCHEMA = "Alert";
  String UNACKED_ALERT_TABLE_NAME = "UnackedAlerts";
  
  String EVENT_HISTORY_TABLE_NAME = "EventHistory";
  final String EVENT_SCHEMA = "Event";
  String UNACKED_ALARM_TABLE_NAME = "UnackedAlarms";
  
  /**
   * The DxString forms are put into notification sets as schema and table attributes; for example,
   * doProcessEvent tags its updates with DX_EVENT_SCHEMA and DX_UNACKED_ALARM_TABLE_NAME.
   */
  DxString DX_ALERT_HISTORY_TABLE_NAME = new DxString(ALERT_HISTORY_TABLE_NAME);
  DxString DX_ALERT_SCHEMA = new DxString(ALERT_SCHEMA);
  DxString DX_UNACKED_ALERT_TABLE_NAME = new DxString(UNACKED_ALERT_TABLE_NAME);
  
  DxString DX_EVENT_HISTORY_TABLE_NAME = new DxString(EVENT_HISTORY_TABLE_NAME);
  DxString DX_EVENT_SCHEMA = new DxString(EVENT_SCHEMA);
  DxString DX_UNACKED_ALARM_TABLE_NAME = new DxString(UNACKED_ALARM_TABLE_NAME);
}
