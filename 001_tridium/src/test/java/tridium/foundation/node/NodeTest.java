package tridium.foundation.node;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

import tridium.StationFixture;
import tridium.containers.ContainerNode;
import tridium.control.IntToFloatNode;
import tridium.foundation.ErrorCodes;
import tridium.foundation.Handle;
import tridium.foundation.IllegalChildException;
import tridium.foundation.TRuntimeException;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsIntegerStatus;
import tridium.foundation.dataspecies.DsPoint;
import tridium.foundation.event.EventConst;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.event.NodePropertyChangeListener;
import tridium.foundation.net.TObjectInputStream;
import tridium.foundation.net.TObjectOutputStream;
import tridium.foundation.prism.NodeTransaction;
import tridium.foundation.prism.Prism;
import tridium.pstore.FilePStore;

/**
 * Node: change events, linked inputs, persistence, child legality.
 * Links and children go through the prism of a booted station; the
 * other nodes are detached (no session), so sets commit directly.
 */
public class NodeTest
{
  static final int IN = IntToFloatNode.STATUS_INPUT;
  static final int DEF = IntToFloatNode.DEFAULT_INT_VALUE;

  static class Events implements NodePropertyChangeListener
  {
    Vector got = new Vector();
    public void propertyChanged(NodePropertyChangeEvent e) { got.addElement(e); }
  }

////////////////////////////////////////////////////////////////
// Change events
////////////////////////////////////////////////////////////////

  @Test
  public void setFiresOneEventAndSkipsAnUnchangedValue()
  {
    IntToFloatNode n = new IntToFloatNode();
    Events ev = new Events();
    assertEquals(1, n.addListener(EventConst.PROPERTY_CHANGE_MASK, ev));

    n.set(DEF, new DsInteger(5), 77);
    n.set(DEF, new DsInteger(5), 77);
    assertEquals(1, ev.got.size());
    NodePropertyChangeEvent e = (NodePropertyChangeEvent)ev.got.elementAt(0);
    assertEquals(77, e.getWho());
    assertSame(e, n.getLastPropertyChangeEvent(DEF));
    assertEquals(5, n.getInt(DEF));

    // forceSet always fires; a value of another class is taken as the slot's type
    n.forceSet(DEF, new DsInteger(5), 77);
    n.set(IN, new DsInteger(9), 77);
    assertEquals(3, ev.got.size());
    assertTrue(n.get(IN) instanceof DsIntegerStatus);
    assertEquals(9, n.getInt(IN));

    assertEquals(0, n.removeListener(new Object()));
    assertEquals(1, n.removeListener(ev));
  }

////////////////////////////////////////////////////////////////
// Links
////////////////////////////////////////////////////////////////

  /**
   * Through the prism of a booted station: paste two nodes, link the
   * source's default value to the other's input, and read the input.
   */
  @Test
  public void linkedInputReadsItsSource() throws Exception
  {
    Prism p = prism();
    int[] h = { StationFixture.paste(p, 0, new IntToFloatNode(), "src").getHandle(),
      StationFixture.paste(p, 0, new IntToFloatNode(), "dst").getHandle() };
    NodeTransaction tx = p.beginTransaction(0, Handle.FACTORY);
    p.addLink(tx, h[1], new Link(1, 0, IN, h[0], DEF));
    p.commitTransaction(tx);

    IntToFloatNode src = (IntToFloatNode)p.lookup(h[0]);
    IntToFloatNode dst = (IntToFloatNode)p.lookup(h[1]);
    assertTrue(src.isPropertyLinked(DEF));
    src.setInt(DEF, 7, Handle.FACTORY);
    Events ev = new Events();
    dst.addListener(EventConst.PROPERTY_CHANGE_MASK, ev);
    DsIntegerStatus out = new DsIntegerStatus();
    assertTrue(dst.readInput(IN, out));
    assertEquals(7, out.getInt());
    assertEquals(7, dst.getInt(IN));
    assertEquals(2, dst.getRaw(IN).isSpecial());
    NodePropertyChangeEvent e = dst.getLastPropertyChangeEvent(IN);
    assertEquals(h[0], e.getWho());
    assertTrue(ev.got.contains(e));
  }

////////////////////////////////////////////////////////////////
// Persistence
////////////////////////////////////////////////////////////////

  @Test
  public void persistenceRoundTripsThroughPStore() throws Exception
  {
    ContainerNode folder = new ContainerNode();
    folder.setHandle(1);
    folder.setName("folder");
    IntToFloatNode a = new IntToFloatNode();
    a.setHandle(2);
    a.setName("a");
    a.set(DEF, new DsInteger(5), 2);
    a.set(3, new DsPoint(10, 20), 2);
    DynamicSchemaNode b = new DynamicSchemaNode();
    b.setHandle(3);
    b.setName("b");
    b.setImportSchema(DynamicSchemaUtil.buildConfig("limit", 7, new DsFloat(1.5f)), 0);
    int limit = b.propertyIndex("limit");
    b.set(limit, new DsFloat(42f), 3);
    folder.addChild(a);
    folder.addChild(b);
    Link l = new Link(1, 0, IN, 3, limit);
    a.addLink(l);
    b.addLink(Link.mirror(2, l));

    File dir = Files.createTempDirectory("nodetest").toFile();
    FilePStore ps = new FilePStore(new File(dir, "config.db"));
    ps.createPStore();
    Node[] all = { folder, a, b };
    for (int i=0; i<all.length; ++i) ps.create(all[i].getHandle(), all[i]);
    ps.closePStore();

    ps = new FilePStore(new File(dir, "config.db"));
    ps.openPStore();
    Node f2 = (Node)ps.read(1);
    IntToFloatNode a2 = (IntToFloatNode)ps.read(2);
    Node b2 = (Node)ps.read(3);
    ps.deletePStore();

    assertEquals("folder", f2.getName());
    assertArrayEquals(new int[] { 2, 3 }, f2.getChildrenHandles());
    assertEquals(1, a2.getParentHandle());
    assertEquals(5, a2.getInt(DEF));
    assertEquals(new DsPoint(10, 20), a2.get(3));
    assertEquals(l, a2.getLinkForProperty(IN));
    assertEquals(Link.mirror(2, l), b2.getLinkForProperty(limit));
    assertTrue(b2.isDynamicSchema());
    assertEquals(limit, b2.propertyIndex("limit"));
    assertEquals(42f, b2.getFloat(limit), 0f);
    // facets are rebuilt by the schema hook, not stored
    assertNotNull(b2.property(limit).getFacets());

    // a record is read back only with the mask it was written with
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    TObjectOutputStream out = new TObjectOutputStream(buf);
    a.writeExternal(out, NodeConst.PERSISTENT);
    out.flush();
    try
    {
      new IntToFloatNode().readExternal(new TObjectInputStream(new ByteArrayInputStream(buf.toByteArray())), NodeConst.CLIENT_REQUIRED);
      fail();
    }
    catch (TRuntimeException e) { assertEquals(ErrorCodes.E_UNEXPECTED_NODE_MASK, e.getCode()); }
  }

  /**
   * Through the prism of a booted station: a node in the middle of the
   * dirty list is written on its own and changed again; the flush still
   * writes the nodes behind it.
   */
  @Test
  public void flushWritesNodesBehindOneWrittenAlone() throws Exception
  {
    Prism p = prism();
    Node[] n = new Node[3];
    for (int i=0; i<n.length; ++i) n[i] = StationFixture.paste(p, 0, new IntToFloatNode(), "dirty" + i);
    p.writeAllDirty();
    for (int i=0; i<n.length; ++i) p.dirty(n[i]);
    p.write(n[1]);
    p.dirty(n[1]);
    p.writeAllDirty();
    for (int i=0; i<n.length; ++i) assertFalse(n[i].getName(), NodeUtil.isDirty(n[i]));
  }

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  /** A control point takes no children: the paste is refused. */
  @Test
  public void illegalChildIsRefused() throws Exception
  {
    Prism p = prism();
    int h = StationFixture.paste(p, 0, new IntToFloatNode(), "point").getHandle();
    try
    {
      StationFixture.paste(p, h, new ContainerNode(), "folder");
      fail();
    }
    catch (IllegalChildException e) { }
    assertEquals(0, p.lookup(h).getNumberOfChildren());
  }

  /** The prism of the booted station (one boot per JVM). */
  static Prism prism() throws Exception
  {
    if (prism == null) prism = StationFixture.boot().prism();
    return prism;
  }

  static Prism prism;
}
