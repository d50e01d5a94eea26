package tridium.web.command;

import static org.junit.Assert.*;
import static tridium.StationFixture.get;
import static tridium.StationFixture.post;

import org.junit.BeforeClass;
import org.junit.Test;

import tridium.StationFixture;
import tridium.control.AnalogOutputNode;
import tridium.foundation.Handle;
import tridium.foundation.dataspecies.DsFloatPriority;

/**
 * Invoke a node command over the web, by swid and command name,
 * with the argument parsed for the command and the user as its source.
 */
public class CommandJobTest
{
  static AnalogOutputNode ao;

  @BeforeClass
  public static void boot() throws Exception
  {
    ao = (AnalogOutputNode)StationFixture.paste(StationFixture.boot().prism(), 0, new AnalogOutputNode(), "ao");
  }

  @Test
  public void commandRunsWithTheArgumentAndTheUser() throws Exception
  {
    String r = post("/command/invoke?swid=/demo/ao&command=MANUALSET&arg=42.5");
    assertTrue(r, r.startsWith("HTTP/1.1 204"));
    DsFloatPriority set = (DsFloatPriority)ao.get(AnalogOutputNode.MANUAL_SETPOINT);
    assertEquals(42.5f, set.getFloat(), 0f);
    assertFalse(set.isLevelNull());
    // the change is made in the name of the user (admin is user 0)
    assertEquals(Handle.userIdToHandle(0), ao.getLastPropertyChangeEvent(AnalogOutputNode.MANUAL_SETPOINT).getWho());

    // a command without an argument
    assertTrue(post("/command/invoke?swid=/demo/ao&command=manualAuto").startsWith("HTTP/1.1 204"));
    assertTrue(((DsFloatPriority)ao.get(AnalogOutputNode.MANUAL_SETPOINT)).isLevelNull());
  }

  @Test
  public void plainGetRunsNoCommand() throws Exception
  {
    // a link or an image loads with GET: refused, and the setpoint is not changed
    assertTrue(get("/command/invoke?swid=/demo/ao&command=manualSet&arg=7").startsWith("HTTP/1.1 405"));
    assertNotEquals(7f, ((DsFloatPriority)ao.get(AnalogOutputNode.MANUAL_SETPOINT)).getFloat(), 0f);
  }

  @Test
  public void badRequestsAreNotFound() throws Exception
  {
    assertTrue(post("/command/invoke?swid=/demo/nothing&command=manualSet&arg=1").startsWith("HTTP/1.1 404"));
    assertTrue(post("/command/invoke?swid=/demo/ao&command=nothing").startsWith("HTTP/1.1 404"));
    assertTrue(post("/command/invoke?swid=/demo/ao&command=manualSet").startsWith("HTTP/1.1 404"));
    assertTrue(post("/command/invoke?command=manualSet&arg=1").startsWith("HTTP/1.1 404"));
    assertTrue(post("/command/other").startsWith("HTTP/1.1 404"));
  }
}
