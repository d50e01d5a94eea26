package tridium.control;

import static org.junit.Assert.*;

import org.junit.Test;

import tridium.StationFixture;
import tridium.foundation.DataSpecies;
import tridium.foundation.Handle;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsDuration;
import tridium.foundation.dataspecies.DsExecutionParameters;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.enum_.ExecutionFrequencyEnum;
import tridium.foundation.enum_.PolarityEnum;
import tridium.foundation.node.ControlNode;
import tridium.foundation.node.Link;
import tridium.foundation.node.Node;
import tridium.foundation.prism.NodeTransaction;
import tridium.foundation.prism.Prism;

/**
 * Control logic: the control engine of a booted station executes output
 * points fed over links into their priority arrays; operator commands,
 * the minimum on time held by a soft timer, and override release.
 */
public class ControlEngineJobTest
{
  static final int PV = BinaryOutputNode.PRESENT_VALUE;

  /**
   * Two binary outputs, the fan's prioritized output linked into the
   * relay's priority array: manual on turns both on; manual off is held
   * by the fan's minimum on time, then both go off.
   */
  @Test
  public void commandsFollowLinksAndMinimumOnTime()
    throws Exception
  {
    Prism p = prism();
    BinaryOutputNode a = new BinaryOutputNode();
    a.set(BinaryOutputNode.MINIMUM_ON_TIME, new DsDuration(3), Handle.FACTORY);
    int[] h = { StationFixture.paste(p, 0, a, "fan").getHandle(),
      StationFixture.paste(p, 0, new BinaryOutputNode(), "relay").getHandle() };
    link(p, h[1], BinaryOutputNode.PRIORITY_ARRAY, h[0], BinaryOutputNode.PRIORITIZED_OUTPUT);
    a = (BinaryOutputNode)p.lookup(h[0]);
    BinaryOutputNode b = (BinaryOutputNode)p.lookup(h[1]);

    a.invokeCommand(11, 1, null, Handle.FACTORY);
    assertTrue(waitFor(b, PV, new DsBoolean(true)));
    assertTrue(a.getBoolean(PV));

    a.invokeCommand(11, 2, null, Handle.FACTORY);
    Thread.sleep(1000);
    assertTrue(a.getBoolean(PV));
    assertTrue(waitFor(b, PV, new DsBoolean(false)));
    assertFalse(a.getBoolean(PV));
  }

  /**
   * An override writes its value into the output's priority array for a
   * timed period; cancel takes the level back from the soft timer and
   * releases it, so the output falls back to its relinquish default.
   */
  @Test
  public void overrideIsReleasedByCancel()
    throws Exception
  {
    Prism p = prism();
    AnalogOverrideNode o = new AnalogOverrideNode();
    o.setFloat(AnalogOverrideNode.OVERRIDE_VALUE, 42f, Handle.FACTORY);
    AnalogOutputNode ao = new AnalogOutputNode();
    ao.setFloat(AnalogOutputNode.RELINQUISH_DEFAULT, 5f, Handle.FACTORY);
    int[] h = { StationFixture.paste(p, 0, o, "ovrd").getHandle(), StationFixture.paste(p, 0, ao, "damper").getHandle() };
    link(p, h[1], AnalogOutputNode.PRIORITY_ARRAY, h[0], AnalogOverrideNode.PRIORITIZED_OUTPUT);
    o = (AnalogOverrideNode)p.lookup(h[0]);
    ao = (AnalogOutputNode)p.lookup(h[1]);

    assertTrue(waitFor(ao, AnalogOutputNode.PRESENT_VALUE, new DsFloat(5)));
    o.invokeCommand(OverrideNode.CMD_ID_OVERRIDE, new DsInteger(10), Handle.FACTORY);
    assertTrue(o.getBoolean(OverrideNode.IN_OVERRIDE));
    assertTrue(waitFor(ao, AnalogOutputNode.PRESENT_VALUE, new DsFloat(42)));
    o.invokeCommand(OverrideNode.CMD_ID_CANCEL, null, Handle.FACTORY);
    assertFalse(o.getBoolean(OverrideNode.IN_OVERRIDE));
    assertTrue(waitFor(ao, AnalogOutputNode.PRESENT_VALUE, new DsFloat(5)));
  }

  /**
   * A command's trigger output is published to another station (an
   * external link with no node here) and linked to a point that runs on
   * trigger: the command still triggers the point.
   */
  @Test
  public void triggerPassesAnExternalLink()
    throws Exception
  {
    Prism p = prism();
    IntToFloatNode pt = new IntToFloatNode();
    pt.set(ControlNode.EXECUTION_PARAMETERS, new DsExecutionParameters(ExecutionFrequencyEnum.ON_TRIGGER), Handle.FACTORY);
    pt.setInt(IntToFloatNode.DEFAULT_INT_VALUE, 7, Handle.FACTORY);
    int[] h = { StationFixture.paste(p, 0, new CommandNode(), "cmd").getHandle(),
      StationFixture.paste(p, 0, pt, "pt").getHandle() };
    NodeTransaction tx = p.beginTransaction(0, Handle.FACTORY);
    p.addLink(tx, h[0], new Link(9, CommandNode.OUTPUT_TRIGGER_A, "/db/other/x.executeTrigger", null));
    p.commitTransaction(tx);
    tx = p.beginTransaction(0, Handle.FACTORY);
    p.addLink(tx, h[1], new Link(4, 0, ControlNode.EXECUTE_TRIGGER, h[0], CommandNode.OUTPUT_TRIGGER_A));
    p.commitTransaction(tx);

    p.lookup(h[0]).invokeCommand(CommandNode.CMD_ID_A, null, Handle.FACTORY);
    Node out = p.lookup(h[1]);
    for (int i=0; i<100 && out.getFloat(IntToFloatNode.STATUS_OUTPUT) != 7f; ++i) Thread.sleep(50);
    assertEquals(7f, out.getFloat(IntToFloatNode.STATUS_OUTPUT), 0f);
  }

  /**
   * A reverse polarity output in its interstart delay refuses manual on:
   * its present value stays off while the delay runs.
   */
  @Test
  public void interstartDelayHoldsReversedOutputOff()
    throws Exception
  {
    Prism p = prism();
    BinaryOutputNode a = new BinaryOutputNode();
    a.set(BinaryOutputNode.POLARITY, new DsEnum(PolarityEnum.REVERSE), Handle.FACTORY);
    a.set(BinaryOutputNode.INTERSTART_DELAY_TIME, new DsDuration(60), Handle.FACTORY);
    a = (BinaryOutputNode)p.lookup(StationFixture.paste(p, 0, a, "pump").getHandle());

    a.invokeCommand(11, 1, null, Handle.FACTORY);
    assertTrue(waitFor(a, BinaryOutputNode.IN_INTERSTART_DELAY, new DsBoolean(true)));
    Thread.sleep(1000);
    assertFalse(a.getBoolean(PV));
  }

  /**
   * Logic and math nodes on their default inputs: A and not B is false for
   * A false, B true; a division by zero stays NaN under output limits.
   */
  @Test
  public void logicAndMathFunctions()
    throws Exception
  {
    Prism p = prism();
    LogicNode l = new LogicNode();
    l.set(LogicNode.FUNCTION, new DsEnum(LogicNode.NOT), Handle.FACTORY);
    l.setBoolean(LogicNode.DEFAULT_INPUT_A, true, Handle.FACTORY);
    MathNode m = new MathNode();
    m.set(MathNode.FUNCTION, new DsEnum(MathNode.DIV), Handle.FACTORY);
    m.setFloat(MathNode.DEFAULT_A, 10f, Handle.FACTORY);
    m.setFloat(MathNode.DEFAULT_B, 2f, Handle.FACTORY);
    m.setFloat(MathNode.OUTPUT_HIGH_LIMIT, 100f, Handle.FACTORY);
    l = (LogicNode)p.lookup(StationFixture.paste(p, 0, l, "logic").getHandle());
    m = (MathNode)p.lookup(StationFixture.paste(p, 0, m, "math").getHandle());

    assertTrue(waitFor(l, LogicNode.PRESENT_VALUE, new DsBoolean(true)));
    l.setBoolean(LogicNode.DEFAULT_INPUT_A, false, Handle.FACTORY);
    l.setBoolean(LogicNode.DEFAULT_INPUT_B, true, Handle.FACTORY);
    assertTrue(waitFor(l, LogicNode.PRESENT_VALUE, new DsBoolean(false)));

    assertTrue(waitFor(m, MathNode.PRESENT_VALUE, new DsFloat(5)));
    m.setFloat(MathNode.DEFAULT_B, 0f, Handle.FACTORY);
    for (long end = System.currentTimeMillis() + 5000; !Float.isNaN(m.getFloat(MathNode.PRESENT_VALUE)) && System.currentTimeMillis() < end; )
      Thread.sleep(50);
    assertTrue(Float.isNaN(m.getFloat(MathNode.PRESENT_VALUE)));
  }

  /** Wait up to 5 s for the engine to bring the property to v. */
  static boolean waitFor(Node n, int prop, DataSpecies v)
    throws Exception
  {
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50))
      if (n.get(prop).equals(v)) return true;
    return false;
  }

  static Prism prism()
    throws Exception
  {
    if (prism == null) prism = StationFixture.boot().prism();
    return prism;
  }

  static void link(Prism p, int to, int toProp, int from, int fromProp)
    throws Exception
  {
    NodeTransaction tx = p.beginTransaction(0, Handle.FACTORY);
    p.addLink(tx, to, new Link(1, 0, toProp, from, fromProp));
    p.commitTransaction(tx);
  }

  static Prism prism;
}
