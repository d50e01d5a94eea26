package tridium.web.pub;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import browser.AppletHost;
import tridium.StationFixture;
import tridium.containers.GxPageNode;
import tridium.control.AnalogOutputNode;
import tridium.foundation.Handle;
import tridium.foundation.node.Link;
import tridium.foundation.prism.NodeTransaction;
import tridium.foundation.prism.Prism;
import tridium.gx.GxSingleBinding;
import tridium.gx.GxText;

/**
 * The browser side: each page's applet, opened by the example host from
 * the archive the page names, fetches its data from the station and shows
 * its texts from its lexicons, and throws nothing.  Needs a display (Xvfb).
 */
public class AppletJobTest
{
  static Prism prism;
  static GxText text;

  @BeforeClass
  public static void boot()
    throws Exception
  {
    prism = StationFixture.boot().prism();
    AnalogOutputNode ao = (AnalogOutputNode)StationFixture.paste(prism, 0, new AnalogOutputNode(), "ao");
    GxPageNode page = (GxPageNode)StationFixture.paste(prism, 0, new GxPageNode(), "page");
    text = (GxText)StationFixture.paste(prism, page.getHandle(), new GxText(), "text");
    NodeTransaction tx = prism.beginTransaction(0, Handle.FACTORY);
    prism.addLink(tx, text.getHandle(), new Link(1, 0, GxSingleBinding.BINDING, ao.getHandle(), AnalogOutputNode.STATUS_OUTPUT));
    prism.commitTransaction(tx);

    // what the applets throw or print as a trace
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
    System.setErr(new PrintStream(new java.io.OutputStream()
    {
      public void write(int b) { buf.write(b); ERR.write(b); }
      public void write(byte[] b, int off, int len) { buf.write(b, off, len); ERR.write(b, off, len); }
    }, true));
  }

  @After
  public void threwNothing()
  {
    String err = new String(buf.toByteArray());
    for (Frame f : Frame.getFrames()) f.dispose();
    assertFalse(err, err.contains("Exception") || err.contains("Error"));
  }

  @Test
  public void gxPageShowsLiveValues()
    throws Exception
  {
    Applet a = open("/db/demo/page");
    await(() -> "0.00".equals(field(a, "maestro.glyphs.0.data.text")));
    // the point changes: a command through the glyph sets the output
    StationFixture.get("/gx/cmd/" + text.getHandle() + ";12;3;1;42.5");
    await(() -> "42.50".equals(field(a, "maestro.glyphs.0.data.text")));
  }

////////////////////////////////////////////////////////////////
// Host
////////////////////////////////////////////////////////////////

  /** The page's applet, opened by the example host as admin. */
  static Applet open(String path)
    throws Exception
  {
    Frame f = AppletHost.open("http://127.0.0.1:" + StationFixture.port() + path, "admin", "admin");
    Applet a = (Applet)f.getComponent(0);
    // loaded from the archive, not from the test's class path
    assertNotSame(AppletJobTest.class.getClassLoader(), a.getClass().getClassLoader());
    return a;
  }

  /** Wait up to 20 s for the condition. */
  static void await(Callable<Boolean> c)
    throws Exception
  {
    for (int i = 0; !Boolean.TRUE.equals(c.call()); ++i)
    {
      assertTrue("timed out", i < 200);
      Thread.sleep(100);
    }
  }

  /** A field by its path of names and array indexes; null where one is null. */
  static Object field(Object o, String path)
    throws Exception
  {
    for (String name : path.split("\\."))
    {
      if (o == null) return null;
      if (o.getClass().isArray()) { o = Array.get(o, Integer.parseInt(name)); continue; }
      Class c = o.getClass();
      while (true)
      {
        try { java.lang.reflect.Field f = c.getDeclaredField(name); f.setAccessible(true); o = f.get(o); break; }
        catch (NoSuchFieldException e) { c = c.getSuperclass(); if (c == null) throw e; }
      }
    }
    return o;
  }

  /** The texts of the applet's components. */
  static List<String> texts(Component c)
  {
    List<String> t = new ArrayList<String>();
    if (c instanceof java.awt.Label) t.add(((java.awt.Label)c).getText());
    if (c instanceof java.awt.Button) t.add(((java.awt.Button)c).getLabel());
    if (c instanceof java.awt.Checkbox) t.add(((java.awt.Checkbox)c).getLabel());
    if (c instanceof java.awt.Choice)
      for (int i = 0; i < ((java.awt.Choice)c).getItemCount(); ++i) t.add(((java.awt.Choice)c).getItem(i));
    if (c instanceof Container)
      for (Component k : ((Container)c).getComponents()) t.addAll(texts(k));
    return t;
  }

  static final ByteArrayOutputStream buf = new ByteArrayOutputStream();
  static final PrintStream ERR = System.err;
}
