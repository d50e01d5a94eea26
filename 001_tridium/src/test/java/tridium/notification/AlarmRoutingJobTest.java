package tridium.notification;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import tridium.StationFixture;
import tridium.control.AnalogInputNode;
import tridium.foundation.Handle;
import tridium.foundation.dataspecies.DsDuration;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsEventTimestamps;
import tridium.foundation.dataspecies.DsEventTransitionBits;
import tridium.foundation.dataspecies.DsLimitEnableBits;
import tridium.foundation.dataspecies.DsPrinterName;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.enum_.EventStateEnum;
import tridium.foundation.enum_.EventTypeEnum;
import tridium.foundation.enum_.NotificationArchiveEnum;
import tridium.foundation.enum_.NotifyTypeEnum;
import tridium.foundation.node.Link;
import tridium.foundation.prism.NodeTransaction;
import tridium.foundation.prism.Prism;
import tridium.notification.datax.DxAlarmAckSetRow;
import tridium.notification.datax.DxEventSet;
import tridium.notification.datax.DxEventSetRow;
import tridium.notification.util.FixedEventBuffer;

/**
 * Alarms: an AnalogInput over its high limit raises an event that the
 * station's NotificationClass 0 routes to a PrinterRecipient (a file under
 * <home>printers/) and the station-db archive; an ack clears it.
 */
public class AlarmRoutingJobTest
{
  static Prism prism;
  static NotificationService ns;
  static File printer;

  @BeforeClass
  public static void boot()
    throws Exception
  {
    prism = StationFixture.boot().prism();
    printer = new File(StationFixture.home(), "printers/lp0");
    printer.getParentFile().mkdirs();
    printer.createNewFile();
    ns = (NotificationService)prism.lookup(3);
    ns.set(NotificationService.ARCHIVE_MODE, new DsEnum(NotificationArchiveEnum.ARCHIVE_LOCAL_NO_SQL), ns.getHandle());
  }

  static String print()
    throws Exception
  {
    return new String(Files.readAllBytes(printer.toPath()));
  }

  static void await(java.util.concurrent.Callable c)
    throws Exception
  {
    for (int i = 0; i < 100 && !((Boolean)c.call()).booleanValue(); ++i) Thread.sleep(100);
  }

  @Test
  public void highLimitAlarmIsPrintedArchivedAndAcked()
    throws Exception
  {
    PrinterRecipient pr = (PrinterRecipient)StationFixture.paste(prism, 3, new PrinterRecipient(), "printer");
    pr.set(PrinterRecipient.PRINTER_NAME, new DsPrinterName("lp0", new String[] { "lp0" }), pr.getHandle());
    pr.setBoolean(PrinterRecipient.ROUTE_ACKS, true, pr.getHandle());
    NodeTransaction tx = prism.beginTransaction(0, Handle.FACTORY);
    prism.addLink(tx, pr.getHandle(), new Link(4, 0, NotificationRecipient.NOTIFICATION_INPUT, 12, NotificationClass.NOTIFICATION_OUTPUT));
    prism.commitTransaction(tx);

    final AnalogInputNode ai = (AnalogInputNode)StationFixture.paste(prism, 0, new AnalogInputNode(), "boiler");
    ai.setFloat(AnalogInputNode.HIGH_LIMIT, 50, ai.getHandle());
    DsLimitEnableBits le = new DsLimitEnableBits();
    le.setHighLimitEnabled(true);
    ai.set(AnalogInputNode.LIMIT_ENABLE, le, ai.getHandle());
    ai.set(AnalogInputNode.EVENT_ENABLE, new DsEventTransitionBits(true), ai.getHandle());
    ai.setString(AnalogInputNode.ALARM_TEXT, "boiler too hot", ai.getHandle());
    ai.setFloat(AnalogInputNode.DEFAULT_INPUT, 80, ai.getHandle());

    await(new java.util.concurrent.Callable() { public Object call() throws Exception
      { return new Boolean(print().contains("boiler too hot")); } });
    assertEquals(EventStateEnum.HIGH_LIMIT, ai.getEventState());
    assertTrue(print(), print().contains("boiler too hot"));
    // the printout and the archive are written apart, so wait for the archive too
    await(new java.util.concurrent.Callable() { public Object call() throws Exception
      { return new Boolean(ns.getTable("EVENT", "UnackedAlarms").getRowCount() == 1); } });
    assertEquals(1, ns.getTable("EVENT", "UnackedAlarms").getRowCount());
    assertFalse(ai.getAckedTransitions().isToOffnormal());

    // acknowledge the event by its time, as the alarm console does
    long t = ((DsEventTimestamps)ai.get(AnalogInputNode.TO_OFFNORMAL_TIMES)).getEventTimeMillis();
    ns.queueAlarmAck(new DxAlarmAckSetRow(ai.getSwidString(), t, EventStateEnum.HIGH_LIMIT, "admin", null,
      System.currentTimeMillis(), -1));
    await(new java.util.concurrent.Callable() { public Object call() throws Exception
      { return new Boolean(ai.getAckedTransitions().isToOffnormal()); } });
    assertTrue(ai.getAckedTransitions().isToOffnormal());
    await(new java.util.concurrent.Callable() { public Object call() throws Exception
      { return new Boolean(ns.getTable("EVENT", "UnackedAlarms").getRowCount() == 0); } });
    assertEquals(0, ns.getTable("EVENT", "UnackedAlarms").getRowCount());
    assertTrue(print(), print().contains("Acked by:      admin"));
  }

  @Test
  public void leavingFaultWhileAHighLimitIsValidatedGoesToNormal()
    throws Exception
  {
    final AnalogInputNode ai = (AnalogInputNode)StationFixture.paste(prism, 0, new AnalogInputNode(), "tank");
    ai.setFloat(AnalogInputNode.HIGH_LIMIT, 50, ai.getHandle());
    ai.setFloat(AnalogInputNode.MAX_PRESENT_VALUE, 100, ai.getHandle());
    DsLimitEnableBits le = new DsLimitEnableBits();
    le.setHighLimitEnabled(true);
    ai.set(AnalogInputNode.LIMIT_ENABLE, le, ai.getHandle());
    ai.set(AnalogInputNode.TIME_DELAY, new DsDuration(0, 1, 0), ai.getHandle());

    // over range is a fault
    ai.setFloat(AnalogInputNode.DEFAULT_INPUT, 150, ai.getHandle());
    await(new java.util.concurrent.Callable() { public Object call() throws Exception
      { return new Boolean(ai.getEventState() == EventStateEnum.FAULT); } });
    assertEquals(EventStateEnum.FAULT, ai.getEventState());

    // back in range but over the high limit, which is still being validated
    ai.setFloat(AnalogInputNode.DEFAULT_INPUT, 80, ai.getHandle());
    await(new java.util.concurrent.Callable() { public Object call() throws Exception
      { return new Boolean(ai.getEventState() == EventStateEnum.NORMAL); } });
    assertEquals(EventStateEnum.NORMAL, ai.getEventState());
  }

  /** A full event buffer, such as the station's, gives up its oldest event for a new one. */
  @Test
  public void fullEventBufferDropsTheOldestEvent()
    throws Exception
  {
    FixedEventBuffer buf = new FixedEventBuffer(2);
    for (int i = 1; i <= 3; ++i)
      buf.putEvent(new DxEventSetRow("/demo", 1000L * i, 0, 0, EventTypeEnum.CHANGE_OF_STATE, "event " + i,
        NotifyTypeEnum.EVENT, false, null, EventStateEnum.NORMAL, new DsStatusFlags(), "", "", (byte)1, null));
    DxEventSet all = buf.getAllEvents();
    assertEquals(2, all.getRowCount());
    long sum = 0;
    for (int i = 0; i < all.getRowCount(); ++i) sum += ((DxEventSetRow)all.getRow(i)).getTimestamp();
    // events 2 and 3 are kept
    assertEquals(5000L, sum);
  }
}
