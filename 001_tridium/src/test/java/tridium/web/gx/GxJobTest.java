package tridium.web.gx;

import static org.junit.Assert.*;
import static tridium.StationFixture.get;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

import tridium.StationFixture;
import tridium.containers.GxPageNode;
import tridium.control.AnalogOutputNode;
import tridium.foundation.Handle;
import tridium.foundation.dataspecies.DsFloatPriority;
import tridium.foundation.node.Link;
import tridium.foundation.prism.NodeTransaction;
import tridium.foundation.prism.Prism;
import tridium.gx.GxSingleBinding;
import tridium.gx.GxText;
import tridium.gx.data.GxCmdArg;
import tridium.gx.data.GxTisData;
import tridium.web.gx.pub.LoadMsg;
import tridium.web.gx.pub.TObjectInputStream;

/**
 * A live graphics page.  A page holds a text glyph bound to an
 * analog output; the applet's connection loads the glyph with the bound
 * value, and a command given through the glyph reaches the output.
 */
public class GxJobTest
{
  static AnalogOutputNode ao;
  static GxText text;

  @BeforeClass
  public static void boot() throws Exception
  {
    Prism p = StationFixture.boot().prism();
    ao = (AnalogOutputNode)StationFixture.paste(p, 0, new AnalogOutputNode(), "ao");
    GxPageNode page = (GxPageNode)StationFixture.paste(p, 0, new GxPageNode(), "page");
    text = (GxText)StationFixture.paste(p, page.getHandle(), new GxText(), "text");
    NodeTransaction tx = p.beginTransaction(0, Handle.FACTORY);
    // Binds the text glyph to the output's status output. The change is made in one transaction,
    // committed at once.
    p.addLink(tx, text.getHandle(), new Link(1, 0, GxSingleBinding.BINDING, ao.getHandle(), AnalogOutputNode.STATUS_OUTPUT));
    p.commitTransaction(tx);
  }

  @Test
  public void pageLoadsBoundGlyphsAndCommandsReachThePoint() throws Exception
  {
    String r = get("/gx/index");
    // endsWith makes the page the only entry in the index.
    assertTrue(r, r.endsWith("<UL>\n<LI><A HREF=\"/db/demo/page\">/demo/page</A></LI></UL>\n</HTML>\n"));
    // the page view: the default template with the applet for the page
    r = get("/db/demo/page");
    assertTrue(r, r.contains("code=\"tridium.web.gx.pub.GxApplet\"") && r.contains("<param name=\"swid\" value=\"/demo/page\">"));

    // the applet's connection: the load message, then updates
    Socket s = StationFixture.open("GET", "/gx/conn/demo/page", "admin:admin", "", null);
    try
    {
      InputStream in = s.getInputStream();
      // The header is read one byte at a time, so no byte of the body is taken before
      // TObjectInputStream reads the load message.
      String head = "";
      while (!head.endsWith("\r\n\r\n")) head += (char)in.read();
      assertTrue(head, head.contains("Content-Type: tridium-x/gx-conn"));
      TObjectInputStream din = new TObjectInputStream(in);
      LoadMsg load = new LoadMsg();
      load.readExternal(din);
      // The load message holds exactly one glyph: the bound text.
      GxTisData d = (GxTisData)load.data[0];
      assertEquals(1, load.data.length);
      assertEquals(text.getHandle(), d.handle);
      // The bound value is shown with two decimals. It starts at 0.
      assertEquals("0.00", d.text);
      // the output's four priority commands, offered through the glyph
      assertEquals(4, d.cmds.length);

      // the argument of manualSet (12, sub id 3) starts at the present value
      GxCmdArg arg = new GxCmdArg();
      // The path is the glyph handle, the command (12) and the sub id (3). ISO-8859-1 turns each
      // char of the reply back into one byte.
      byte[] b = get("/gx/getArg/" + text.getHandle() + ";12;3").getBytes("ISO-8859-1");
      // the body ends the response: a type byte and three floats
      arg.readExternal(new TObjectInputStream(new ByteArrayInputStream(b, b.length - 13, 13)));
      assertEquals(GxCmdArg.FLOAT_ARG, arg.argType);
      assertEquals(0f, arg.floatDefault, 0f);

      // the command goes through the glyph to the output, and the new value comes back
      assertTrue(get("/gx/cmd/" + text.getHandle() + ";12;3;1;42.5").startsWith("HTTP/1.1 200"));
      assertEquals(42.5f, ((DsFloatPriority)ao.get(AnalogOutputNode.MANUAL_SETPOINT)).getFloat(), 0f);
      // Reads at most 20 messages until the glyph shows the new value. Type 2 is an update holding
      // a count of entries, each with a mode, the glyph handle and its data.
      for (int i = 0; !d.text.equals("42.50"); ++i)
      {
        assertTrue(i < 20);
        // Any other type is taken to be a lone int with nothing after it.
        if (din.readInt() != 2) continue;   // a keep-alive
        for (int n = din.readInt(); n > 0; --n)
        {
          int mode = din.readInt();
          assertEquals(text.getHandle(), din.readInt());
          d.readExternal(mode, din);
        }
      }
    }
    finally { s.close(); }
  }

  @Test
  public void unboundGlyphOffersNoCommands() throws Exception
  {
    Prism p = ao.session().prism();
    GxText t = (GxText)StationFixture.paste(p, 0, new GxText(), "text2");
    Link link = new Link(1, 0, GxSingleBinding.BINDING, ao.getHandle(), AnalogOutputNode.STATUS_OUTPUT);
    NodeTransaction tx = p.beginTransaction(0, Handle.FACTORY);
    p.addLink(tx, t.getHandle(), link);
    p.commitTransaction(tx);
    // While it is bound, the glyph offers the output's four commands.
    assertEquals(4, ((GxTisData)t.getGxData()).cmds.length);

    // the link removed, the glyph has nothing left to command
    tx = p.beginTransaction(0, Handle.FACTORY);
    p.removeLink(tx, t.getHandle(), link);
    p.commitTransaction(tx);
    // Unbound, it offers no array at all (null), not an empty one.
    assertNull(((GxTisData)t.getGxData()).cmds);
  }
}
