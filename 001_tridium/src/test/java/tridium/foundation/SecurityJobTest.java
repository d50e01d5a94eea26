package tridium.foundation;

import static org.junit.Assert.*;
import static tridium.StationFixture.get;
import static tridium.StationFixture.http;
import static tridium.StationFixture.post;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

import tridium.StationFixture;
import tridium.control.AnalogOutputNode;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsSecurityGroupBits;
import tridium.foundation.dataspecies.DsUser;
import tridium.foundation.net.TObjectInputStream;
import tridium.foundation.net.TObjectOutputStream;

/**
 * Users and security.  Requests are checked against the station's
 * user list (basic authentication), and each user's security mask limits
 * the properties shown and the commands run.
 */
public class SecurityJobTest
{
  @BeforeClass
  public static void boot() throws Exception
  {
    Station station = StationFixture.boot();
    StationFixture.paste(station.prism(), 0, new AnalogOutputNode(), "ao");
    // a point in security group 1 only, which the operator has no rights in
    AnalogOutputNode hidden = new AnalogOutputNode();
    hidden.set(2, new DsSecurityGroupBits((byte)2), Handle.FACTORY);
    StationFixture.paste(station.prism(), 0, hidden, "hidden");
    // an operator: reads operator-level properties and runs plain commands
    DsUser oper = DsUser.defaultUser("oper", "op");
    oper.getSecurityMask().setGroupBits(0, SecurityConst.SEC_OPERATOR_READ | SecurityConst.SEC_COMMAND);
    assertTrue(station.addUser(oper, Handle.FACTORY));
    DsUser off = DsUser.defaultUser("off", "off");
    off.setEnabled(false);
    assertTrue(station.addUser(off, Handle.FACTORY));
  }

  @Test
  public void usersAreCheckedAgainstTheStationList() throws Exception
  {
    assertTrue(http("GET", "/db", "oper:op", "", null).startsWith("HTTP/1.1 200"));
    assertTrue(http("GET", "/db", "oper:bad", "", null).startsWith("HTTP/1.1 401"));
    assertTrue(http("GET", "/db", "off:off", "", null).startsWith("HTTP/1.1 401"));
    assertTrue(http("GET", "/db", "nobody:x", "", null).startsWith("HTTP/1.1 401"));
    assertTrue(http("GET", "/db", null, "", null).startsWith("HTTP/1.1 401"));
  }

  @Test
  public void maskLimitsPropertiesAndCommands() throws Exception
  {
    String q = "/text/query/props?/demo.httpPort&/demo.description";
    String r = http("GET", q, "oper:op", "", null);
    assertTrue(r, r.endsWith("\r\n\r\nERROR:  Denied Access\n" + Sys.station().getString(Station.DESCRIPTION) + "\n"));
    r = http("GET", "/text/demo", "oper:op", "", null);
    assertTrue(r, r.contains("<td>description</td>") && !r.contains("<td>httpPort</td>"));
    assertTrue(get("/text/demo").contains("<td>httpPort</td>"));
    // nodes of other groups are left out of the index and their views refused
    r = http("GET", "/db", "oper:op", "", null);
    assertTrue(r, r.contains("   ao[") && !r.contains("hidden"));
    assertTrue(get("/db").contains("   hidden["));
    assertTrue(http("GET", "/db/demo/hidden$Properties", "oper:op", "", null).startsWith("HTTP/1.1 403"));

    // manualSet needs the command right, emergencySet the emergency one
    assertTrue(http("POST", "/command/invoke?swid=/demo/ao&command=manualSet&arg=1", "oper:op", "", new byte[0])
      .startsWith("HTTP/1.1 204"));
    assertTrue(http("POST", "/command/invoke?swid=/demo/ao&command=emergencySet&arg=1", "oper:op", "", new byte[0])
      .startsWith("HTTP/1.1 401"));
    assertTrue(post("/command/invoke?swid=/demo/ao&command=emergencySet&arg=1")
      .startsWith("HTTP/1.1 204"));
  }

  /** A password that begins with % is kept when the user is saved and read back. */
  @Test
  public void passwordStartingWithPercentSurvivesSaveAndLoad() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    TObjectOutputStream out = new TObjectOutputStream(bytes);
    DsUser.defaultUser("pct", "%pw").writeExternal(out);
    out.flush();
    DsUser read = new DsUser();
    read.readExternal(new TObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertEquals("%pw", read.getPassword());
  }

  /** With authentication off, anyone reads what an operator reads. */
  @Test
  public void anonymousUsersReadOperatorLevelWhenAuthenticationIsOff() throws Exception
  {
    Station station = Sys.station();
    station.set(Station.AUTHENTICATION, new DsEnum(Station.AUTH_NONE), Handle.FACTORY);
    try
    {
      String r = http("GET", "/text/query/props?/demo.httpPort&/demo.description", null, "", null);
      assertTrue(r, r.endsWith("\r\n\r\nERROR:  Denied Access\n" + Sys.station().getString(Station.DESCRIPTION) + "\n"));
      // a login cookie or header with a wrong password names no user
      String cookie = "Cookie: ducat=" + Base64.getEncoder().encodeToString("admin@bad".getBytes()) + "\r\n";
      r = http("GET", "/text/query/props?/demo.httpPort&/demo.description", null, cookie, null);
      assertTrue(r, r.endsWith("\r\n\r\nERROR:  Denied Access\n" + Sys.station().getString(Station.DESCRIPTION) + "\n"));
      r = http("GET", "/text/query/props?/demo.httpPort&/demo.description", "admin:bad", "", null);
      assertTrue(r, r.endsWith("\r\n\r\nERROR:  Denied Access\n" + Sys.station().getString(Station.DESCRIPTION) + "\n"));
    }
    finally { station.set(Station.AUTHENTICATION, new DsEnum(Station.AUTH_BASIC), Handle.FACTORY); }
    assertTrue(http("GET", "/db", null, "", null).startsWith("HTTP/1.1 401"));
  }
}
