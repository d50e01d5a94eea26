package tridium.web.alarm;

import static org.junit.Assert.*;
import static tridium.StationFixture.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import tridium.StationFixture;
import tridium.control.BinaryInputNode;
import tridium.control.DiscreteNode;
import tridium.foundation.Handle;
import tridium.foundation.Service;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsEventTransitionBits;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.enum_.NotificationArchiveEnum;
import tridium.foundation.prism.Prism;
import tridium.notification.EventSourceNode;
import tridium.notification.NotificationService;

/**
 * The alarm console over HTTP: with the notification service archiving to
 * the station's database, a binary input going to its alarm value raises
 * an alarm and a change-of-state alert; /alarm/ counts them, the displays
 * list them, and acknowledging them by POST takes them off the lists.
 */
public class AlarmConsoleJobTest
{
  @Test
  public void alarmsAndAlertsAreListedAndAcknowledged() throws Exception
  {
    Prism p = StationFixture.boot().prism();
    NotificationService ns = (NotificationService)Sys.service(Service.NOTIFICATION);
    // The console lists what the notification service archives in the station's database, so
    // archiving must be local before the point raises anything.
    ns.set(NotificationService.ARCHIVE_MODE, new DsEnum(NotificationArchiveEnum.ARCHIVE_LOCAL), Handle.FACTORY);

    BinaryInputNode door = new BinaryInputNode();
    door.set(EventSourceNode.EVENT_ENABLE, new DsEventTransitionBits(true), Handle.FACTORY);
    door.set(BinaryInputNode.ALARM_VALUE_ENABLED, new DsBoolean(true), Handle.FACTORY);
    // The input starts true and alarm value checking is on, so the point is already in alarm once
    // it is pasted, with no later write.
    door.set(BinaryInputNode.DEFAULT_INPUT, new DsBoolean(true), Handle.FACTORY);
    // A limit of 1 lets a single change of state raise the alert that the alert display is
    // expected to list.
    door.set(DiscreteNode.CHANGE_OF_STATE_ALERT_LIMIT, new DsInteger(1), Handle.FACTORY);
    StationFixture.paste(p, 0, door, "door");

    String alarms = waitFor("/alarm/alarmDisplay", "/demo/door", true);
    String alerts = waitFor("/alarm/alertDisplay", "/demo/door", true);
    String summary = text("/alarm/");
    // labels come from the servlet's lexicon
    assertTrue(summary, summary.contains("<TITLE>Alarm and Alert Summary</TITLE>"));
    // Whitespace is removed so the match does not depend on line breaks or indentation, which is
    // why "td align" reads as "tdalign". The count cell must be 1.
    assertTrue(summary, summary.replaceAll("\\s", "").contains("Alarms</a></td><tdalign=center>1</td>"));

    assertTrue(post("/alarm/ackAlarms", ackField(alarms)).contains("demo - 1"));
    assertTrue(post("/alarm/ackAlerts", ackField(alerts)).contains("demo - 1"));
    // The lists are polled again because an acknowledged entry need not be gone by the first GET
    // after the POST.
    waitFor("/alarm/alarmDisplay", "/demo/door", false);
    waitFor("/alarm/alertDisplay", "/demo/door", false);
  }

  /** The first ack checkbox of a display page as a form field. */
  static String ackField(String page)
  {
    // Takes the first checkbox on the page, whatever its number; a page with a checkbox "ack3" of
    // value "17" gives the field "ack3=17".
    Matcher m = Pattern.compile("name=(ack\\d+) value=\"(\\d+)\"").matcher(page);
    assertTrue(page, m.find());
    return m.group(1) + "=" + m.group(2);
  }

  /** GET the page until it does (or no longer does) hold the text. */
  static String waitFor(String path, String text, boolean present) throws Exception
  {
    String page = null;
    // Up to 100 tries, 100 ms apart (about 10 s). The sleep runs after each failed check, so a
    // page that already matches returns at once.
    for (int i = 0; i < 100; ++i, Thread.sleep(100))
      if ((page = text(path)).contains(text) == present) return page;
    // The failure shows the last page fetched. fail always throws, so the return below is never
    // reached.
    fail(path + ": " + page);
    return null;
  }

  static String post(String path, String form) throws Exception
  {
    // The form text is plain ASCII here, so ISO-8859-1 gives one byte per character.
    return text(path, "Content-Type: application/x-www-form-urlencoded\r\n", form.getBytes("ISO-8859-1"));
  }
}
