package tridium.foundation.prism;

import static org.junit.Assert.*;
import static tridium.StationFixture.text;

import java.net.URL;
import java.util.Hashtable;

import org.junit.Test;

import tridium.StationFixture;
import tridium.control.MathNode;
import tridium.datax.DxSet;
import tridium.datax.net.DxExchange;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxString;
import tridium.foundation.ClientSession;
import tridium.foundation.Handle;
import tridium.foundation.Station;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsAddress;
import tridium.foundation.dataspecies.DsAddressBook;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsFloatStatus;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.node.Link;
import tridium.nre.LicenseException;

/**
 * Cross-station point sharing, with the booted station as both ends: its
 * address book names itself on 127.0.0.1, so an external subscription link
 * subscribes over DataX to a point of its own. The subscriber's session stops
 * at the licence's compatibility check; behind it, the test carries the
 * subscription's row over the station's DataX client as subscribeForSession
 * does, and the published value and facets come back by changeOfValue and
 * changeOfFacets.
 */
public class ExternalLinkJobTest
{
  @Test
  public void subscriptionMirrorsPublishedPoint() throws Exception
  {
    Station st = StationFixture.boot();
    Prism p = st.prism();
    MathNode src = new MathNode();
    src.set(MathNode.FUNCTION, new DsEnum(MathNode.MAXIMUM), Handle.FACTORY);
    src = (MathNode)StationFixture.paste(p, 0, src, "src");
    MathNode dst = (MathNode)StationFixture.paste(p, 0, new MathNode(), "dst");

    DsAddressBook book = (DsAddressBook)st.getAddressBook().clone();
    DsAddress addr = new DsAddress();
    addr.setStationName("demo");
    addr.setHostAddress("127.0.0.1:" + StationFixture.port());
    addr.setUserName("admin");
    addr.setPassword("admin");
    book.addAddress(addr);
    st.set(Station.ADDRESS_BOOK, book, Handle.FACTORY);

    Link link = new Link(10, MathNode.STATUS_INPUT_A, "/db/demo/src.statusOutput", null);
    NodeTransaction tx = p.beginTransaction(dst.getHandle(), Handle.FACTORY);
    p.addLink(tx, dst.getHandle(), link);
    p.commitTransaction(tx);
    Subscription s = p.subscription.subscriptions.get(link);
    ClientSession cs = Sys.sm().session(s.sessionId).asClient();
    for (int i=0; i<100 && cs.getLastError() == null; ++i) Thread.sleep(100);
    assertTrue(String.valueOf(cs.getLastError()), cs.getLastError() instanceof LicenseException);
    assertTrue(((DsFloatStatus)dst.get(MathNode.STATUS_INPUT_A)).isDown());

    // behind the check: the session's datax channel and its subscribe call
    DxSet resp = exchange().sendSync("subscribe", new DxSet(new int[] { 5, 9, 9, 2, 2 },
      new String[] { "id", "swid", "property", "toSubscribe", "toUnsubscribe" }, s.createSubscriptionRow()));
    s.updateSubscribe(p, resp.getRow(0), ColumnIndices.forSubscribeResponse(resp));
    assertFalse(s.pendingSubscriptions());

    src.setFloat(MathNode.DEFAULT_A, 5, Handle.FACTORY);
    src.set(MathNode.UNITS, new DsEnum(EngUnitsEnum.DEGREES_CELSIUS), Handle.FACTORY);
    // pushes are clamped to one pass per station property 30 (5 s)
    for (int i=0; i<150 && (dst.getFloat(MathNode.STATUS_INPUT_A) != 5
      || p.getExternalFacets(dst, link).getEngUnits() != EngUnitsEnum.DEGREES_CELSIUS); ++i) Thread.sleep(100);
    assertEquals("5.0 : {ok}", dst.get(MathNode.STATUS_INPUT_A).toString());
    assertSame(EngUnitsEnum.DEGREES_CELSIUS, p.getExternalFacets(dst, link).getEngUnits());

    assertTrue(text("/prism/externalLinks/pubIndex").contains("<td>/demo/src.statusOutput</td>"));
    assertTrue(text("/prism/externalLinks/subIndex").contains("<td nowrap>5.0: {ok}</td>"));
  }

  /** The station's own DataX client, opened as ClientSession.openDataxConnection does. */
  static DxExchange exchange() throws Exception
  {
    Hashtable attrs = new Hashtable();
    attrs.put("vmType", new DxInteger(0));
    attrs.put("stationName", new DxString("demo"));
    return Sys.sm().dxClient().open(new URL("http://127.0.0.1:" + StationFixture.port() + "/"), "admin", "admin", attrs);
  }
}
