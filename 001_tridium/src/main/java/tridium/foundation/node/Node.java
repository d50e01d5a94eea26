package tridium.foundation.node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tridium.api.NodeApi;
import tridium.foundation.Alert;
import tridium.foundation.DataSpecies;
import tridium.foundation.DsElement;
import tridium.foundation.DsTable;
import tridium.foundation.ErrorCodes;
import tridium.foundation.FacetValues;
import tridium.foundation.Handle;
import tridium.foundation.IllegalChildException;
import tridium.foundation.IllegalNameException;
import tridium.foundation.ResourceReport;
import tridium.foundation.ResourceReportable;
import tridium.foundation.Session;
import tridium.foundation.Sys;
import tridium.foundation.TIllegalArgumentException;
import tridium.foundation.TRuntimeException;
import tridium.foundation.Vid;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsBooleanSource;
import tridium.foundation.dataspecies.DsDecimalFormat;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsFloatSource;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsIntegerSource;
import tridium.foundation.dataspecies.DsPoint;
import tridium.foundation.dataspecies.DsPriorityArray;
import tridium.foundation.dataspecies.DsPriorityValue;
import tridium.foundation.dataspecies.DsSecurityGroupBits;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.enum_.EngUnitsEnum;
import tridium.foundation.event.EventConst;
import tridium.foundation.event.NodeAddChildEvent;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.event.NodeEvent;
import tridium.foundation.event.NodeFacetsChangeEvent;
import tridium.foundation.event.NodeLifecycleListener;
import tridium.foundation.event.NodeLinkEvent;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.event.NodePropertyChangeListener;
import tridium.foundation.event.NodeRemoveEvent;
import tridium.foundation.event.NodeRenameEvent;
import tridium.foundation.event.NodeReorderEvent;
import tridium.foundation.event.NodeSchemaEvent;
import tridium.foundation.event.Request;
import tridium.foundation.event.StatusLineEvent;
import tridium.foundation.event.StatusLineListener;
import tridium.foundation.event.TEvent;
import tridium.foundation.net.TObjectInputStream;
import tridium.foundation.net.TObjectOutputStream;
import tridium.foundation.prism.NodeTransaction;
import tridium.foundation.prism.Prism;
import tridium.foundation.tags.DsTags;
import tridium.foundation.util.TextUtil;
import tridium.nre.Nre;

/**
 * Node is the base class of every object in a station database.
 * <p>
 * A node holds one value slot per property of its schema (the static
 * NodeInfo of its class, extended per instance by a dynamic schema).
 * A slot holds a plain value, a LinkSlot wrapping the value of a
 * linked property, or an Override computing the value on demand.
 * The tree is kept twice: as handles (persisted) and as references
 * to the nodes cached in the prism.
 */
public abstract class Node
  implements Externalizable, ResourceReportable, NodeConst, ErrorCodes
{

////////////////////////////////////////////////////////////////
// Static schema
////////////////////////////////////////////////////////////////

  public static final int LAST_INDEX = 3;

  public static final int[] VIDS_NON_CONTAINER = { 2, 3 };

  /**
   * The static schema ends at LAST_INDEX, so Node itself has properties 0 to 3 and subclasses
   * start at 4.
   */
  protected static final NodeInfo nodeInfo = new NodeInfo(LAST_INDEX);
  static
  {
    checkInit();
  }

  /**
   * Build the properties 0..3 common to every node: the object type
   * (computed), the status flags, the security groups and the
   * position in the workspace (MIN_VALUE means not placed).
   * <p>
   * Sys is started first: its start preloads ExecutableNode, whose
   * static schema is cloned from this one and calls back here while
   * Node is still being initialised.
   */
  public static final void checkInit()
  {
    if (built) return;
    // Starting Sys can re-enter checkInit through ExecutableNode and build the schema there. The
    // second test then stops the properties being added twice.
    Sys.subsystems();
    if (built) return;
    // objectType is an Override, so it is computed on each read and never stored per node.
    nodeInfo.add(0, "objectType",     9,  0,  0x8A, new Override()
      {
        public DataSpecies get(Node node, int index) { return new DsString(node.getType()); }
      });
    nodeInfo.add(1, "statusFlags",    59, 0,  0x8A, new DsStatusFlags());
    nodeInfo.add(2, "securityGroups", 57, 10, 4,    new DsSecurityGroupBits());
    nodeInfo.add(3, "position",       56, 7,  4,    new DsPoint(Integer.MIN_VALUE, Integer.MIN_VALUE));
    built = true;
  }

  /** No initialiser: set while the static block runs, it must stay set. */
  private static boolean built;

  /**
   * Return the url of the named icon among the station icons.
   */
  public static DsUrl genIconUrl(String iconName)
  {
    return new DsUrl("/tridium/icons/" + iconName, null);
  }

  /**
   * Return a new array holding a then b.
   */
  public static final int[] append(int[] a, int[] b)
  {
    // Both arrays are left as they are; the result is always a new array.
    int[] x = new int[a.length + b.length];
    System.arraycopy(a, 0, x, 0, a.length);
    System.arraycopy(b, 0, x, a.length, b.length);
    return x;
  }

  /**
   * Return a new array with every occurrence of value removed.
   */
  public static final int[] remove(int[] a, int value)
  {
    // Two passes: count, then copy. Example: {4, 7, 4} without 4 gives {7}. A value that is not
    // present gives an equal copy.
    int n = 0;
    for (int i=0; i<a.length; ++i) if (a[i] != value) ++n;
    int[] x = new int[n];
    n = 0;
    for (int i=0; i<a.length; ++i) if (a[i] != value) x[n++] = a[i];
    return x;
  }

  /** A copy of the array a (listeners, bindings, links) with o added. */
  private static Object[] plus(Object[] a, Object o)
  {
    // Array.newInstance keeps the component type, so callers can cast the result back to Link[] or
    // ListenerEntry[]. A plain Object[] would fail that cast.
    Object[] x = (Object[])Array.newInstance(a.getClass().getComponentType(), a.length + 1);
    System.arraycopy(a, 0, x, 0, a.length);
    x[a.length] = o;
    return x;
  }

  /** A copy of the array a without its element i. */
  private static Object[] minus(Object[] a, int i)
  {
    Object[] x = (Object[])Array.newInstance(a.getClass().getComponentType(), a.length - 1);
    System.arraycopy(a, 0, x, 0, i);
    // i must lie in 0..length-1. Example: length 3 and i = 1 copies a[0] and a[2].
    System.arraycopy(a, i + 1, x, i, x.length - i);
    return x;
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Create a detached node with the default values of its schema.
   * Touches no session: PStore, NodeSet and the class scanner create
   * nodes with newInstance.
   */
  public Node()
  {
    // This runs inside the constructor, before subclass fields are set. getStaticInfo must
    // therefore rely only on static state.
    NodeProperty[] props = getStaticInfo().properties();
    values = new DataSpecies[props.length];
    // No dynamic schema exists yet, so values has exactly one slot per static property.
    for (int i=0; i<props.length; ++i) values[i] = defaultValue(props[i]);
  }

  /** Special defaults are shared, others cloned. */
  private static DataSpecies defaultValue(NodeProperty p)
  {
    DataSpecies d = p.getDefaultValue();
    // commitPropertyChange copies into the slot. A shared plain default would change the default,
    // and every node holding it, on the first set. Overrides and other special values hold no
    // per-node state and are shared.
    return d.isSpecial() != 0 ? d : (DataSpecies)d.clone();
  }

////////////////////////////////////////////////////////////////
// Schema
////////////////////////////////////////////////////////////////

  public abstract NodeInfo getStaticInfo();

  public final NodeInfo getInfo()
  {
    // The field is read once, because installSchema replaces it and the null test must see the
    // same object that is returned.
    NodeInfo d = dynamicInfo;
    return d != null ? d : getStaticInfo();
  }

  public final NodeProperty property(int index) { return getInfo().property(index); }

  /** Return null when there is no such property. */
  public final NodeProperty property(String name) { return getInfo().property(name); }

  /** Throws NullPointerException when there is no such property. */
  public final int propertyIndex(String name) { return getInfo().propertyIndex(name); }

  public final NodeProperty[] properties() { return getInfo().properties(); }

  public boolean isDynamicSchema() { return dynamicInfo != null; }

  /**
   * Return copies of the dynamic properties, or null if there are none.
   */
  public NodeProperty[] getExportSchema()
  {
    NodeProperty[] x = dynamicProps();
    // Null, not an empty array, means there is no dynamic schema.
    return x.length == 0 ? null : x;
  }

  /** Copies of the properties that follow the static ones. */
  private final NodeProperty[] dynamicProps()
  {
    NodeProperty[] props = properties();
    // First dynamic index = last static index + 1; for Node itself that is 4.
    int first = getStaticInfo().getLastIndex() + 1;
    // The guard against a negative size covers the case with no dynamic properties.
    NodeProperty[] x = new NodeProperty[Math.max(0, props.length - first)];
    for (int i=0; i<x.length; ++i)
      x[i] = (NodeProperty)props[first + i].clone();
    return x;
  }

  /**
   * Install a dynamic schema directly, with no event (import of
   * detached nodes).
   */
  public void setImportSchema(NodeProperty[] importSchema, int extensionTagNum)
  {
    installSchema(importSchema);
  }

  /**
   * Replace the dynamic properties that follow the static ones.
   * With a transaction the schema event is added to it, otherwise it
   * is dispatched.
   */
  public final void appendToStaticProperties(NodeTransaction tx, NodeProperty[] dynamicProps, int who)
  {
    int first = getStaticInfo().getLastIndex() + 1;
    for (int k=0; k<dynamicProps.length; ++k)
    {
      // The caller's property objects are changed in place; with a transaction nothing else
      // happens before commit.
      dynamicProps[k].setIndex(first + k);
      dynamicProps[k].setDynamic(true);
    }
    NodeSchemaEvent e = new NodeSchemaEvent(getHandle(), who, dynamicProps);
    if (tx != null) tx.add(e);
    else dispatch(e);
  }

  /**
   * Commit a schema event: install the schema, dirty, fire.
   */
  public final void doChangeSchema(NodeSchemaEvent event)
  {
    // The new schema is installed before the recorded events are cleared, so the dynamic indexes
    // refer to the new properties.
    installSchema(event.getProperties());
    int first = getStaticInfo().getLastIndex() + 1;
    synchronized (lastPropertyChange)
    {
      Enumeration e = lastPropertyChange.keys();
      while (e.hasMoreElements())
      {
        Integer k = (Integer)e.nextElement();
        // A dynamic index may now name another property, so its last change event would describe
        // the wrong one.
        if (k.intValue() >= first) lastPropertyChange.remove(k);
      }
    }
    // Only an attached node has a prism to mark dirty.
    if (isAttached()) prism().dirty(this);
    fireEvent(event);
  }

  /**
   * Build the per-instance schema from copies of dyn and the slots
   * to match. Static slots (links included) are kept, and so are the
   * leading dynamic slots whose name and type did not change.
   */
  private final void installSchema(NodeProperty[] dyn)
  {
    NodeInfo st = getStaticInfo();
    int first = st.getLastIndex() + 1;
    // The second argument is the last index. Example: static last 3 with 2 dynamic properties
    // gives 5.
    NodeInfo info = new NodeInfo(st, first - 1 + dyn.length);
    for (int k=0; k<dyn.length; ++k)
    {
      // Clones leave the caller's array as it was. installSchema sets index and dynamic flag
      // again, so records read from a stream get them too.
      NodeProperty p = (NodeProperty)dyn[k].clone();
      p.setIndex(first + k);
      p.setDynamic(true);
      info.add(p);
    }

    // This takes the same lock as the slot store in commitPropertyChange, so a change cannot land
    // in the array being replaced.
    synchronized (this)
    {
      NodeProperty[] oldProps = properties();
      DataSpecies[] old = values;
      NodeProperty[] props = info.properties();
      DataSpecies[] v = new DataSpecies[props.length];
      // Static slots are copied by reference, so installed LinkSlots stay in place.
      System.arraycopy(old, 0, v, 0, first);
      boolean keep = true;
      for (int i=first; i<props.length; ++i)
      {
        // Once keep is false it stays false, so only the leading unchanged run is kept. Example:
        // old [a:int, b:float] and new [a:int, c:float, b:float] keep a, while c and b start at
        // their defaults.
        keep = keep && i < old.length &&
               oldProps[i].getName().equals(props[i].getName()) &&
               oldProps[i].getTypeCode() == props[i].getTypeCode();
        v[i] = keep ? old[i] : defaultValue(props[i]);
      }
      dynamicInfo = info;
      values = v;
    }
    // The hook runs outside the lock, after values and dynamicInfo both match the new schema.
    dynamicSchemaAddFacets();
  }

  /**
   * Called after a dynamic schema is installed so that subclasses
   * can attach facets to the new properties (facets are not
   * persisted with the schema).
   */
  protected void dynamicSchemaAddFacets()
  {
  }

////////////////////////////////////////////////////////////////
// Read values
////////////////////////////////////////////////////////////////

  /**
   * Return the live value of the property: the wrapped value of a
   * LinkSlot, or the value computed by an Override.
   */
  public final DataSpecies get(int index)
  {
    DataSpecies raw = values[index];
    // isSpecial codes: 0 is a plain value, 1 an Override, 2 a LinkSlot.
    switch (raw.isSpecial())
    {
      // The stored object itself is returned; changing it bypasses events and dirtying. Use
      // getClone to work on a copy.
      case 0: return raw;
      case 1: return ((Override)raw).get(this, index);
      case 2: return ((LinkSlot)raw).value;
      default: throw new TRuntimeException(E_INVALID_SPECIAL);
    }
  }

  /** Return the slot as stored: LinkSlot, Override or value. */
  public final DataSpecies getRaw(int index) { return values[index]; }

  public final DataSpecies getClone(int index) { return (DataSpecies)get(index).clone(); }

  public final void getCopy(int index, DataSpecies out) { out.copyFrom(get(index)); }

  public final boolean getBoolean(int index) { return ((DsBooleanSource)get(index)).getBoolean(); }

  public final int getInt(int index) { return ((DsIntegerSource)get(index)).getInt(); }

  public final float getFloat(int index) { return ((DsFloatSource)get(index)).getFloat(); }

  public final tridium.foundation.Enum getEnum(int index) { return ((DsEnum)get(index)).getEnum(); }

  public final String getString(int index) { return ((DsString)get(index)).value; }

  /** Return the tags at index, or null if the value is not tags. */
  public final DsTags getTags(int index)
  {
    DataSpecies v = get(index);
    return v instanceof DsTags ? (DsTags)v : null;
  }

  /**
   * Return a fresh FacetValues for the property, with the facets
   * that refer to other properties (tags, units, format) resolved.
   */
  public FacetValues getFacetValues(int index)
  {
    NodeProperty p = property(index);
    Facets f = p.getFacets();
    if (f == null) return new FacetValues();
    FacetValues fv = new FacetValues(f);
    // A negative facet index means the facet is absent.
    if (f.getTags() >= 0) fv.setTags(getTags(f.getTags()));
    if (f.getEngUnits() >= 0) fv.setEngUnits((EngUnitsEnum)getEnum(f.getEngUnits()));
    else if (f.getFixedEngUnits() != null) fv.setEngUnits(f.getFixedEngUnits());
    if (f.getFormat() >= 0) fv.setFormat((DsDecimalFormat)get(f.getFormat()));
    fv.setSourceName(p.getName());
    return fv;
  }

  /**
   * Resolve "prop" or "prop.element"; merge the facets into
   * facetsOut when it is not null.
   */
  public final DataSpecies getNested(String path, FacetValues facetsOut)
  {
    int dot = path.indexOf('.');
    int i = pathIndex(path, dot);
    DataSpecies v = get(i);
    if (dot < 0)
    {
      if (facetsOut != null) facetsOut.mergeFrom(getFacetValues(i));
      return v;
    }
    DsElement el = v.element(path.substring(dot + 1));
    if (el == null) throw new TRuntimeException(E_PROP_NOT_FOUND, path);
    if (facetsOut != null)
      facetsOut.mergeFrom(el.getFacets() != null ? new FacetValues(el.getFacets()) : getFacetValues(i));
    return v.getDataSpecies(el.getIndex());
  }

  /** Index of the property a nested path starts with (E_PROP_NOT_FOUND if none). */
  private final int pathIndex(String path, int dot)
  {
    NodeProperty p = property(dot < 0 ? path : path.substring(0, dot));
    if (p == null) throw new TRuntimeException(E_PROP_NOT_FOUND, path);
    return p.getIndex();
  }

  public final String propertyToString(int index) { return propertyToString(index, getFacetValues(index)); }

  public final String propertyToString(int index, FacetValues facets) { return get(index).toString(facets); }

  /**
   * True if the value equals the default; a special default counts
   * as default (an Override cannot be compared).
   */
  public final boolean isPropertyDefault(int index)
  {
    DataSpecies def = property(index).getDefaultValue();
    // An Override cannot be compared, so a special default always counts as default.
    if (def.isSpecial() != 0) return true;
    return get(index).equals(def);
  }

  /** Value handed to external subscribers. */
  public DataSpecies getForSubscription(int index) { return get(index); }

////////////////////////////////////////////////////////////////
// Write values
////////////////////////////////////////////////////////////////

  /**
   * Set a property on behalf of who. An equal value is ignored: no
   * event, no dirty, no traffic.
   */
  public final void set(int index, DataSpecies value, int who)
  {
    DataSpecies cur = get(index);
    // The value is converted before the comparison. A DsInteger 5 written into a DsIntegerStatus
    // slot is then compared as the slot's own type.
    value = convert(cur, value);
    // This early return is what forceSet skips.
    if (cur.equals(value)) return;
    dispatch(new NodePropertyChangeEvent(getHandle(), who, index, value));
  }

  /**
   * Set a property even if the value did not change (the value may
   * be the stored object itself).
   */
  public final void forceSet(int index, DataSpecies value, int who)
  {
    // No comparison is made: when the value is the stored object it would always equal the current
    // one.
    dispatch(new NodePropertyChangeEvent(getHandle(), who, index, convert(get(index), value)));
  }

  /**
   * A value of another class (say a DsInteger for a DsIntegerStatus
   * input) is taken the way the slot copies it, so that comparison
   * and event carry the slot's own type.
   */
  private static DataSpecies convert(DataSpecies cur, DataSpecies value)
  {
    if (value == null) throw new IllegalArgumentException("null value");
    // The same class passes through uncopied; commitPropertyChange still copies it into the slot.
    if (cur.getClass() == value.getClass()) return value;
    DataSpecies c = (DataSpecies)cur.clone();
    c.copyFrom(value);
    return c;
  }

  public final void setBoolean(int index, boolean value, int who)
  {
    set(index, new DsBoolean(value), who);
  }

  public final void setInt(int index, int value, int who)
  {
    set(index, new DsInteger(value), who);
  }

  public final void setFloat(int index, float value, int who)
  {
    set(index, new DsFloat(value), who);
  }

  public final void setString(int index, String value, int who)
  {
    set(index, new DsString(value), who);
  }

  /** Store the slot verbatim: no event, no dirty. */
  public final void setRaw(int index, DataSpecies value) { values[index] = value; }

  /** Set "prop" or the element of "prop.element". */
  public final void setNested(String path, DataSpecies value, int who)
  {
    int dot = path.indexOf('.');
    int i = pathIndex(path, dot);
    if (dot < 0) { set(i, value, who); return; }
    // The live value is cloned, so the element changes only through the event and set can compare
    // old with new.
    DataSpecies c = getClone(i);
    DsElement el = c.element(path.substring(dot + 1));
    if (el == null) throw new TRuntimeException(E_PROP_NOT_FOUND, path);
    c.setDataSpecies(el.getIndex(), value);
    set(i, c, who);
  }

  public final boolean setSlot(int index, DsPriorityValue value, int who)
  {
    return setSlot(index, value, value.getLevel(), who);
  }

  /**
   * Write value into the priority array at level. Return false when
   * the array did not change.
   */
  public boolean setSlot(int index, DsPriorityValue value, int level, int who)
  {
    DsPriorityArray a = (DsPriorityArray)getClone(index);
    // The value is cloned before setLevel, so the caller's object keeps its own level.
    if (level != value.getLevel())
    {
      value = (DsPriorityValue)value.clone();
      value.setLevel(level);
    }
    // A result of 0 means the array did not change, so no event is sent.
    if (a.setSlot(value) == 0) return false;
    set(index, a, who);
    return true;
  }

  /**
   * Install value as the default slot of the priority array; no event
   * when it is already there.
   */
  public final boolean setDefaultSlot(int index, DataSpecies value, int who)
  {
    DsPriorityArray a = (DsPriorityArray)getClone(index);
    if (a.setDefaultSlot(value) == 0) return false;
    set(index, a, who);
    return true;
  }

  public void setViaSubscription(int index, DataSpecies value)
  {
    set(index, value, Handle.FACTORY);
  }

  /**
   * Reset the default-on-clone (transient) properties of a copy.
   */
  public final void defaultOnCloneProperties()
  {
    NodeProperty[] props = properties();
    for (int i=0; i<props.length; ++i)
      if (props[i].isDefaultOnClone()) setRaw(i, defaultValue(props[i]));
  }

////////////////////////////////////////////////////////////////
// Property change pipeline
////////////////////////////////////////////////////////////////

  /**
   * Apply a property change event. Trapped properties of a master go
   * through trapPropertyChange, which may veto.
   */
  public final void doPropertyChange(NodePropertyChangeEvent event)
  {
    // isMaster is false on proxies and detached nodes, so they always commit directly.
    if (property(event.getProperty()).isTrapChange() && isMaster())
      trapPropertyChange(event);
    else
      commitPropertyChange(event);
  }

  /** Default: accept the change. */
  protected void trapPropertyChange(NodePropertyChangeEvent event)
  {
    // An override accepts by calling commitPropertyChange and vetoes by not calling it.
    commitPropertyChange(event);
  }

  /**
   * Store the new value, then dirty, notify the subclass, sync slaves,
   * propagate facets, publish, fire to listeners and proxies.
   */
  protected final void commitPropertyChange(NodePropertyChangeEvent event)
  {
    int p = event.getProperty();
    int who = event.getWho();
    NodeProperty prop = property(p);
    DataSpecies nv = event.getNewValue();
    DataSpecies raw;
    synchronized (this)
    {
      raw = values[p];
      // copy into the slot: it keeps an installed LinkSlot, never holds
      // the caller's object, and an Override refuses (E_NOT_AVAILABLE_IN_OVERRIDE)
      if (raw != nv) raw.copyFrom(nv);
    }

    boolean attached = isAttached();
    // Only persistent properties mark the node dirty for saving.
    if (attached && prop.isPersistent()) prism().dirty(this);

    if (prop.isNotifyChange())
    {
      try
      {
        // A true result from the critical hook skips notifyPropertyChange. Any exception becomes
        // an alert so the rest of the commit still runs.
        if (!notifyPropertyChangeCritical(event)) notifyPropertyChange(event);
      }
      catch (Throwable ex)
      {
        Sys.alert(new Alert(Alert.ERROR, this, "notifyPropertyChange", ex));
      }
    }

    if (prop.isSlaveSync() && isMaster()) slaveSyncPropertyChanged(prop);

    if (prop.isFacet()) facetSourceChanged(p, who);
    if (prop.isCommandFacet()) commandsChanged();

    // Property 1 is statusFlags.
    if (p == 1)
    {
      GxBindingListener[] gx = gxBindings;
      for (int i=0; i<gx.length; ++i) gx[i].boundStatusChanged(getStatusFlags());
    }

    // Only the master publishes externally. It sends the live value read through get.
    if (raw.isSpecial() == 2 && ((LinkSlot)raw).hasExternals && isMaster())
    {
      Link[] ls = ((LinkSlot)raw).links;
      for (int i=0; i<ls.length; ++i)
        if (ls[i].isExternalPublication()) ls[i].publishExternal(get(p));
    }

    // Local listeners hear the change before the proxies do.
    fireEvent(event);
    if (attached) prism().dispatchToProxies(this, event);
  }

  /**
   * A facet property changed: re-apply input defaults and report new
   * facets for the properties referring to it.
   */
  private final void facetSourceChanged(int p, int who)
  {
    NodeProperty[] props = properties();
    for (int q=0; q<props.length; ++q)
    {
      Facets f = props[q].getFacets();
      if (f == null) continue;
      if (f.getInputDefault() == p) inputDefaultChanged(q);
      if (f.getTags() == p || f.getEngUnits() == p || f.getFormat() == p) facetsChanged(q, who);
    }
  }

  private final void facetsChanged(int q, int who)
  {
    fireEvent(new NodeFacetsChangeEvent(getHandle(), who, q, getFacetValues(q)));
    // links and gxBindings are copy-on-write: add and remove put a new array in place. A local
    // copy can therefore be iterated without a lock.
    Link[] ls = links;
    for (int i=0; i<ls.length; ++i)
      if (ls[i].getMyProperty() == q && ls[i].isExternalPublication()) ls[i].facetsChanged();
  }

  /**
   * The command list travels with the facets of publications, so
   * every publication is refreshed.
   */
  private final void commandsChanged()
  {
    GxBindingListener[] gx = gxBindings;
    if (gx.length > 0)
    {
      NodeCommand[] cmds = getCommands();
      for (int i=0; i<gx.length; ++i) gx[i].boundCommandsChanged(cmds);
    }
    Link[] ls = links;
    for (int i=0; i<ls.length; ++i)
      if (ls[i].isExternalPublication()) ls[i].facetsChanged();
  }

  /**
   * Handle a notify-change property before notifyPropertyChange;
   * return true if handled.
   */
  protected boolean notifyPropertyChangeCritical(NodePropertyChangeEvent event) { return false; }

  /** Called after a notify-change property was committed. */
  protected void notifyPropertyChange(NodePropertyChangeEvent event) {}

  /** Called on the master after a slave-sync property was committed. */
  protected void slaveSyncPropertyChanged(NodeProperty property) {}

  /** Called when the input default of the property at index changed. */
  protected void inputDefaultChanged(int index) {}

  public final NodePropertyChangeEvent getLastPropertyChangeEvent(int index)
  {
    return (NodePropertyChangeEvent)lastPropertyChange.get(new Integer(index));
  }

////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  public final int getHandle() { return handle; }

  public final void setHandle(int handle) { this.handle = handle; }

  public final String getName() { return name; }

  public final void setName(String name)
  {
    this.name = name;
    // The cached path depends on the name, so renaming clears it.
    swid = null;
  }

  public final Swid getSwid() { return new Swid(getSwidString()); }

  /**
   * Return "/station/.../name". A client proxy whose ancestors are
   * not cached asks the master.
   */
  public final String getSwidString()
  {
    Node p = parent;
    if (p == null && handle != 0 && parentHandle != -2147483647 && isAttached())
    {
      // The cached parent is used first. The master is asked only when the parent is not cached,
      // and its answer is kept in swid.
      p = prism().lookup(parentHandle);
      if (p == null)
      {
        if (swid == null)
        {
          try
          {
            Swid s = prism().handleToSwid(handle);
            if (s != null) swid = s.toString();
          }
          catch (Exception e)
          {
            Sys.alert(new Alert(Alert.ERROR, this, "getSwidString", e));
          }
        }
        // If the master could not answer either, the path falls back to "/name".
        if (swid != null) return swid;
      }
    }
    // A root or detached node gives "/name".
    if (p == null) return "/" + name;
    return p.getSwidString() + "/" + name;
  }

  /** Default type: the simple class name. */
  public String getType()
  {
    String n = getClass().getName();
    // A class in the default package has no dot; lastIndexOf gives -1 and the whole name is kept.
    return n.substring(n.lastIndexOf('.') + 1);
  }

  public String getDisplayType() { return getType(); }

  public String getSummaryString() { return null; }

  public int getSummaryStringProperty() { return -1; }

  /** One line for the text index. */
  public String summary()
  {
    String s = getSummaryString();
    return name + " (" + getDisplayType() + ")" + (s != null ? " " + s : "");
  }

  public String toString()
  {
    return getType() + " " + name + " [" + Handle.toString(handle) + "]";
  }

////////////////////////////////////////////////////////////////
// Session, prism, module
////////////////////////////////////////////////////////////////

  public final int getSessionId() { return sessionId; }

  public final void setSessionId(int id) { sessionId = id; }

  public final Session session() { return Sys.sm().session(sessionId); }

  /**
   * The session is looked up on every call, so this needs an attached node.
   */
  public final Prism prism() { return session().prism(); }

  private final boolean isAttached() { return sessionId != Session.NO_SESSION; }

  /** True if this node is the master copy; false on detached nodes. */
  public final boolean isMaster()
  {
    // A detached node has no session, and therefore no master.
    return isAttached() && session().mode == Session.MASTER;
  }

  public final boolean isProxy() { return !isMaster(); }

  public final String getModuleName() { return getStaticInfo().getModuleName(this); }

  public final tridium.nre.Module module() { return Nre.module(getModuleName()); }

  public final tridium.nre.Release getRelease() { return module().getRelease(); }

  public final NodeApi getApi()
  {
    // The API object is built on first use; nullReferences drops it.
    if (api == null) api = createApi();
    return api;
  }

  protected NodeApi createApi() { return new NodeApi(this); }

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  public final int getParentHandle() { return parentHandle; }

  public final Node getParent() { return parent; }

  /** The live array of child handles. */
  public final int[] getChildrenHandles() { return children; }

  /** The cached children, in child order. */
  public final Node[] getChildrenNodes()
  {
    Vector v = new Vector();
    int[] kids = children;
    for (int i=0; i<kids.length; ++i)
    {
      // Children that are not cached are skipped, so the result can be shorter than
      // getNumberOfChildren.
      Object c = childRefs.get(new Integer(kids[i]));
      if (c != null) v.addElement(c);
    }
    Node[] x = new Node[v.size()];
    v.copyInto(x);
    return x;
  }

  public final Enumeration getChildren()
  {
    Node[] kids = getChildrenNodes();
    Vector v = new Vector(kids.length);
    for (int i=0; i<kids.length; ++i) v.addElement(kids[i]);
    return v.elements();
  }

  /** The cached child with that name, or null. */
  public final Node getChild(String name)
  {
    // Only cached children are searched, in hash order, not child order.
    Enumeration e = childRefs.elements();
    while (e.hasMoreElements())
    {
      Node c = (Node)e.nextElement();
      if (name.equals(c.name)) return c;
    }
    return null;
  }

  public final int getNumberOfChildren() { return children.length; }

  public final boolean isChild(int handle)
  {
    int[] kids = children;
    for (int i=0; i<kids.length; ++i) if (kids[i] == handle) return true;
    return false;
  }

  public final void addChildRef(Node child)
  {
    childRefs.put(new Integer(child.handle), child);
    child.parent = this;
    // The path now comes from the new parent, so the cached path is dropped.
    child.swid = null;
  }

  public final void removeChildRef(Node child)
  {
    childRefs.remove(new Integer(child.handle));
    // The parent link is kept if the child has meanwhile been added to another node.
    if (child.parent == this) child.parent = null;
  }

  public final void removeAllChildRefs()
  {
    Enumeration e = childRefs.elements();
    while (e.hasMoreElements())
    {
      Node c = (Node)e.nextElement();
      if (c.parent == this) c.parent = null;
    }
    childRefs.clear();
  }

  /**
   * Add a child (master, offline, tool); the child is then cached by
   * the prism, which looks the parent up by handle.
   */
  public final synchronized void addChild(Node child)
  {
    // A handle already present is not added twice; new children go at the end.
    if (!isChild(child.handle)) children = append(children, new int[] { child.handle });
    child.parentHandle = handle;
    addChildRef(child);
  }

  /** Add a child handle only (client vm). */
  public final synchronized void addChildHandle(int handle)
  {
    if (!isChild(handle)) children = append(children, new int[] { handle });
  }

  /** Remove a child; a node which is no child is ignored. */
  public final void removeChild(Node child)
  {
    removeChild(child.handle);
    if (child.parent == this) child.parent = null;
  }

  public final synchronized void removeChild(int handle)
  {
    // Removing a handle that is not a child leaves an equal array.
    children = remove(children, handle);
    childRefs.remove(new Integer(handle));
  }

  /** Return the child handles and leave none. */
  public final synchronized int[] clearChildrenHandles()
  {
    int[] x = children;
    children = new int[0];
    return x;
  }

  public void isChildLegal(Node child) throws IllegalChildException {}

  public void isParentLegal(Node parent) throws IllegalChildException {}

  public void isAncestorLegal(Node[] path) throws IllegalChildException {}

  /**
   * Give child a name used neither by another cached child nor in
   * reserved, adding the smallest free number if needed.
   */
  public final String setUniqueNameForChild(Node child, String[] reserved)
  {
    String base = child.getName();
    String n = base;
    // Example: base "Pump" with "Pump" and "Pump1" taken gives "Pump2".
    for (int i=1; isNameUsed(n, child, reserved); ++i) n = base + i;
    child.setName(n);
    return n;
  }

  private final boolean isNameUsed(String n, Node child, String[] reserved)
  {
    Node c = getChild(n);
    // The child's own current name does not count as taken.
    if (c != null && c != child) return true;
    if (reserved != null)
      for (int i=0; i<reserved.length; ++i) if (n.equals(reserved[i])) return true;
    return false;
  }

  public void doChildRemoved(Node child) {}

  public void doMyselfRemoved() {}

  public void doMyselfRestored() {}

  /**
   * Drop references to other objects once the node is removed; own
   * values and links stay readable.
   */
  public void nullReferences()
  {
    parent = null;
    childRefs.clear();
    listeners = new ListenerEntry[0];
    gxBindings = new GxBindingListener[0];
    lastPropertyChange.clear();
    api = null;
    next = null;
    DataSpecies[] v = values;
    for (int i=0; i<v.length; ++i)
    {
      // Only LinkSlots hold links whose resolved ends need dropping.
      if (v[i].isSpecial() != 2) continue;
      Link[] ls = ((LinkSlot)v[i]).links;
      for (int j=0; j<ls.length; ++j) ls[j].setResolvedOther(null);
    }
  }

  /**
   * Deep, detached copy of this node for a NodeSet: identity, tree
   * handles, dynamic schema, values and persistent links.
   */
  public Node clone(Node[] roots, boolean forClipboard)
  {
    Node x;
    // The class needs a public no-argument constructor.
    try { x = (Node)getClass().newInstance(); }
    catch (Exception e) { throw new TRuntimeException(E_NODE_CANNOT_CLONE, this, e); }
    // The copy keeps the same handle; it is not given a new one.
    x.handle = handle;
    x.name = name;
    x.parentHandle = parentHandle;
    x.children = children.clone();
    // The schema goes first so that x.values has slots for the dynamic properties.
    if (dynamicInfo != null) x.installSchema(dynamicProps());
    DataSpecies[] v = values;
    for (int i=0; i<v.length; ++i)
      x.values[i] = v[i].isSpecial() == 1 ? v[i] : (DataSpecies)get(i).clone();
    Link[] ls = links;
    Vector keep = new Vector();
    // Only persistent links are copied, each one cloned.
    for (int i=0; i<ls.length; ++i)
      if (ls[i].isPersistent()) keep.addElement(ls[i].clone());
    x.links = new Link[keep.size()];
    keep.copyInto(x.links);
    return x;
  }

////////////////////////////////////////////////////////////////
// Links
////////////////////////////////////////////////////////////////

  /** The live array of links, each seen from this node. */
  public final Link[] getLinks() { return links; }

  /** The links (same instances) on the property. */
  public final Link[] getLinksForProperty(int index)
  {
    Link[] ls = links;
    Vector v = new Vector();
    for (int i=0; i<ls.length; ++i) if (ls[i].getMyProperty() == index) v.addElement(ls[i]);
    Link[] x = new Link[v.size()];
    v.copyInto(x);
    return x;
  }

  public final Link getLinkForProperty(int index)
  {
    Link[] ls = links;
    for (int i=0; i<ls.length; ++i) if (ls[i].getMyProperty() == index) return ls[i];
    return null;
  }

  public final boolean isPropertyLinked(int index) { return getLinkForProperty(index) != null; }

  /** Add the link unless an equal one is there; return if added. */
  public final synchronized boolean addLink(Link link)
  {
    for (int i=0; i<links.length; ++i) if (links[i].equals(link)) return false;
    // This is copy-on-write: readers holding the old array are not affected.
    links = (Link[])plus(links, link);
    return true;
  }

  /** Remove the first equal link; return if found. */
  public final synchronized boolean removeLink(Link link)
  {
    for (int i=0; i<links.length; ++i)
    {
      if (!links[i].equals(link)) continue;
      links = (Link[])minus(links, i);
      return true;
    }
    return false;
  }

  /** Return the links and leave none. */
  public final synchronized Link[] clearLinks()
  {
    Link[] x = links;
    links = new Link[0];
    return x;
  }

  /** Return a Result to refuse a link, null for no objection. */
  public LinkValidation.Result isLinkValid(LinkValidation lv, NodeProperty mine, Node other, NodeProperty otherProp)
  {
    return null;
  }

  public boolean isUiNode() { return false; }

  /** Index of the first linked master output, or -1. */
  public final int hasActiveSlaves()
  {
    NodeProperty[] props = properties();
    for (int i=0; i<props.length; ++i)
      if (props[i].isMasterOutput() && isPropertyLinked(i)) return i;
    return -1;
  }

  /** True if a slave input is linked. */
  public final boolean isSlaved()
  {
    NodeProperty[] props = properties();
    for (int i=0; i<props.length; ++i)
      if (props[i].isSlaveInput() && isPropertyLinked(i)) return true;
    return false;
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public final void init() { doInit(); }

  public final void cleanup() { doCleanup(); }

  protected void doInit() {}

  protected void doCleanup() {}

  public final boolean isDown() { return getStatusFlags().isDown(); }

  public final void setDown(boolean down)
  {
    // Copying and then calling set sends a change event, unlike setDownRaw.
    DsStatusFlags f = getStatusFlagsCopy();
    f.setDown(down);
    set(1, f, getHandle());
  }

  /** Mark down in place: no event, no dirty. */
  public final void setDownRaw(boolean down) { getStatusFlags().setDown(down); }

  public void handleTrigger(TriggerData trigger) {}

////////////////////////////////////////////////////////////////
// Status, security, alarm text
////////////////////////////////////////////////////////////////

  public final DsStatusFlags getStatusFlags() { return (DsStatusFlags)get(1); }

  public final DsStatusFlags getStatusFlagsCopy() { return (DsStatusFlags)getClone(1); }

  public final byte getSecurityGroups() { return ((DsSecurityGroupBits)get(2)).getByte(); }

  public final String getAlarmText()
  {
    int p = getAlarmTextProperty();
    // With no alarm text property, the text is empty, not null.
    return p < 0 ? "" : getString(p);
  }

  public final String getAlertText()
  {
    int p = getAlertTextProperty();
    return p < 0 ? "" : getString(p);
  }

  /** Index of the alarm text property, -1 for the default text. */
  public int getAlarmTextProperty() { return -1; }

  public int getAlertTextProperty() { return -1; }

////////////////////////////////////////////////////////////////
// Engineering tool
////////////////////////////////////////////////////////////////

  public DsUrl getIcon() { return genIconUrl("default.gif"); }

  /** Workspace, workspace editor, properties, links. */
  public int[] getViews() { return new int[] { Vid.WORKSPACE, Vid.WORKSPACE_EDITOR, Vid.PROPERTIES, Vid.LINKS }; }

  public int getDefaultView() { return Vid.PROPERTIES; }

  public int getNodeSpecFlags() { return 0; }

  public int[] getServicesRequired() { return new int[0]; }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  /** Add the commands of this node to the vector. */
  protected void getCommands(Vector commands) {}

  public final NodeCommand[] getCommands()
  {
    Vector v = new Vector();
    getCommands(v);
    NodeCommand[] x = new NodeCommand[v.size()];
    v.copyInto(x);
    return x;
  }

  /**
   * The command with that id and sub id, else the one with that id
   * and no sub id, else null.
   */
  public final NodeCommand getCommand(int id, int subId)
  {
    NodeCommand[] cmds = getCommands();
    NodeCommand any = null;
    for (int i=0; i<cmds.length; ++i)
    {
      if (cmds[i].getId() != id) continue;
      if (cmds[i].getSubId() == subId) return cmds[i];
      // An exact sub id match wins even after a general command was seen. The first command with
      // sub id -1 is kept as the fallback.
      if (cmds[i].getSubId() == -1 && any == null) any = cmds[i];
    }
    return any;
  }

  public NodeCommandArg getCommandArg(NodeCommand command) throws Exception
  {
    return command == null ? null : command.getArg();
  }

  /** Handle a command; return false if not handled. */
  protected boolean doCommand(NodeCommandEvent event) { return false; }

  /** Called with the commands doCommand did not handle. */
  protected void doCommandHook(NodeCommandEvent event) {}

  /** A viewer renews its interest in polled-on-demand values. */
  protected void pollRenew(NodeCommandEvent event)
  {
    NodeUtil.setPolledOnDemand(this, true);
  }

  public final NodeCommand addCmd(Vector v, int id, String name) { return addCmd(v, id, name, 0); }

  public final NodeCommand addCmd(Vector v, int id, String name, int flags)
  {
    NodeCommand c = new NodeCommand(id, name, flags);
    v.addElement(c);
    return c;
  }

  public final NodeCommand addCmd(Vector v, int id, String name, int flags, NodeCommandArg arg)
  {
    NodeCommand c = new NodeCommand(id, -1, name, name, flags, arg);
    v.addElement(c);
    return c;
  }

  /**
   * Add the priority command family of a priority array (11 boolean,
   * 12 float, 13 integer), or a single command for another id.
   */
  public final void addCmd(Vector v, int baseCmdId, String styleName, NodeCommandArg arg, DsTags tags)
  {
    switch (baseCmdId)
    {
      case CMD_ID_BOOLEAN_PRIORITY_ARRAY: CommandUtil.addBooleanPriorityCommands(v, this, CMD_ID_BOOLEAN_PRIORITY_ARRAY, null, tags); break;
      case CMD_ID_FLOAT_PRIORITY_ARRAY: CommandUtil.addFloatPriorityCommands(v, this, CMD_ID_FLOAT_PRIORITY_ARRAY, arg, tags); break;
      case CMD_ID_INTEGER_PRIORITY_ARRAY: CommandUtil.addIntegerPriorityCommands(v, this, CMD_ID_INTEGER_PRIORITY_ARRAY, arg, tags); break;
      // Any other id gets a single command with sub id -1 and no flags.
      default: v.addElement(new NodeCommand(baseCmdId, -1, styleName, styleName, 0, arg));
    }
  }

  public final void invokeCommand(int id, DataSpecies arg, int who) { invokeCommand(id, -1, arg, who); }

  public final void invokeCommand(int id, int subId, DataSpecies arg, int who)
  {
    dispatch(new NodeCommandEvent(getHandle(), who, id, subId, arg));
  }

  public final void doInvokeCommand(NodeCommandEvent event)
  {
    // A poll renewal never reaches doCommand or doCommandHook.
    if (event.getCommandId() == CMD_ID_POLL_RENEW) { pollRenew(event); return; }
    if (!doCommand(event)) doCommandHook(event);
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  /**
   * Route the event to the local listeners whose mask takes it,
   * recording property changes first.
   */
  public final void fireEvent(TEvent event)
  {
    if (event instanceof NodePropertyChangeEvent)
    {
      NodePropertyChangeEvent pe = (NodePropertyChangeEvent)event;
      // The change is recorded before listeners run, so a listener sees it through
      // getLastPropertyChangeEvent.
      lastPropertyChange.put(new Integer(pe.getProperty()), pe);
    }
    if (event instanceof NodeFacetsChangeEvent)
    {
      NodeFacetsChangeEvent fe = (NodeFacetsChangeEvent)event;
      GxBindingListener[] gx = gxBindings;
      for (int i=0; i<gx.length; ++i) gx[i].boundFacetsChanged(fe.getProperty(), fe.getFacetValues());
    }
    ListenerEntry[] ls = listeners;
    int cls = event.getEventClass();
    for (int i=0; i<ls.length; ++i)
    {
      if ((ls[i].mask & cls) == 0) continue;
      // A listener that throws raises an alert, and the remaining listeners are still called.
      try { route(ls[i].listener, event, cls); }
      catch (Throwable ex) { Sys.alert(new Alert(Alert.ERROR, this, "fireEvent", ex)); }
    }
  }

  private final void route(Object l, TEvent e, int cls)
  {
    // The event class is compared for equality, so it must be a single mask bit.
    if (cls == EventConst.PROPERTY_CHANGE_MASK) { ((NodePropertyChangeListener)l).propertyChanged((NodePropertyChangeEvent)e); return; }
    if (cls == EventConst.STATUS_LINE_MASK) { ((StatusLineListener)l).update((StatusLineEvent)e); return; }
    if (cls != EventConst.LIFECYCLE_MASK) { doRouteEventToListener(l, e); return; }
    NodeLifecycleListener nl = (NodeLifecycleListener)l;
    // Lifecycle ids not listed here are not delivered.
    switch (e.getId())
    {
      case EventConst.RENAMED_ID: nl.renamed((NodeRenameEvent)e); break;
      case EventConst.REORDER_ID: nl.reordered((NodeReorderEvent)e); break;
      case EventConst.LINK_ADDED_ID: nl.linkAdded((NodeLinkEvent)e); break;
      case EventConst.LINK_REMOVED_ID: nl.linkRemoved((NodeLinkEvent)e); break;
      case EventConst.ADD_CHILD_ID: nl.childAdded((NodeAddChildEvent)e); break;
      case EventConst.REMOVED_ID: nl.removed((NodeRemoveEvent)e); break;
      case EventConst.FACETS_CHANGED_ID: nl.facetsChanged((NodeFacetsChangeEvent)e); break;
      case EventConst.SCHEMA_CHANGED_ID: nl.schemaChanged((NodeSchemaEvent)e); break;
    }
  }

  /**
   * Dispatch through the prism: node events are committed (on the
   * master), others fire here and go to the proxies. A detached node
   * applies the event itself.
   */
  public final void dispatch(TEvent event)
  {
    // Events that are not node events fire locally first, then go to the prism.
    if (!event.isNodeEvent())
    {
      fireEvent(event);
      if (isAttached()) prism().dispatch(this, event);
      return;
    }
    // An attached node leaves committing to the prism and applies nothing here.
    if (isAttached()) { prism().dispatch(this, event); return; }
    switch (event.getId())
    {
      case EventConst.PROPERTY_CHANGED_ID: doPropertyChange((NodePropertyChangeEvent)event); break;
      case EventConst.RENAMED_ID: doRename((NodeRenameEvent)event); break;
      case EventConst.REORDER_ID: doReorder((NodeReorderEvent)event); break;
      case EventConst.COMMAND_ID: doInvokeCommand((NodeCommandEvent)event); break;
      case EventConst.SCHEMA_CHANGED_ID: doChangeSchema((NodeSchemaEvent)event); break;
      // Other node events, such as links and added children, are only fired.
      default: fireEvent(event);
    }
  }

  /**
   * Register a listener for the event classes in mask; return the
   * mask bits no listener needed before.
   */
  public final synchronized int addListener(int mask, Object listener)
  {
    TEvent.checkListenerAgainstMask(mask, listener);
    int before = 0;
    for (int i=0; i<listeners.length; ++i)
    {
      // A listener is identified by reference. Adding it again is refused, even with another mask.
      if (listeners[i].listener == listener) throw new TIllegalArgumentException(E_DUPLICATE_LISTENER);
      before |= listeners[i].mask;
    }
    listeners = (ListenerEntry[])plus(listeners, new ListenerEntry(mask, listener));
    // Example: listeners already cover 0b011 and the new mask is 0b110; the result is 0b100.
    return mask & ~before;
  }

  /**
   * Unregister a listener; return the mask bits no remaining listener
   * needs.
   */
  public final synchronized int removeListener(Object listener)
  {
    for (int i=0; i<listeners.length; ++i)
    {
      if (listeners[i].listener != listener) continue;
      int m = listeners[i].mask;
      listeners = (ListenerEntry[])minus(listeners, i);
      int rest = 0;
      for (int j=0; j<listeners.length; ++j) rest |= listeners[j].mask;
      // Example: removing mask 0b110 while the rest cover 0b011 gives 0b100. A listener that is
      // not found gives 0.
      return m & ~rest;
    }
    return 0;
  }

  public final int getListenerCount() { return listeners.length; }

  /** Route events of classes Node does not know. */
  public void doRouteEventToListener(Object listener, TEvent event) {}

  /**
   * Commit a rename: the name must be valid and free among the
   * siblings.
   */
  public final void doRename(NodeRenameEvent event)
  {
    String n = event.getNewName();
    // The name is validated before the sibling check, and the error code of the invalid name is
    // kept.
    try { TextUtil.checkForValidName(n, NAME_SPECIAL_CHARS); }
    catch (IllegalNameException e) { throw new TIllegalArgumentException(e.getCode(), e.getArgs(), e); }
    Node p = parent;
    if (p != null)
    {
      Node c = p.getChild(n);
      // Only cached siblings are checked for the same name.
      if (c != null && c != this) throw new TIllegalArgumentException(E_ILLEGAL_NAME_DUP, n);
    }
    setName(n);
    if (isAttached()) prism().dirty(this);
    GxBindingListener[] gx = gxBindings;
    for (int i=0; i<gx.length; ++i) gx[i].boundRenamed(n);
    fireEvent(event);
  }

  /** Commit a new order of the same children. */
  public final void doReorder(NodeReorderEvent event)
  {
    int[] order = event.getChildrenHandles();
    synchronized (this)
    {
      boolean same = order.length == children.length;
      // The count must match and every handle must be a current child.
      for (int i=0; same && i<order.length; ++i) same = isChild(order[i]);
      if (!same) throw new TIllegalArgumentException(E_INVALID_HANDLE);
      // The event's array is copied, not shared.
      children = order.clone();
    }
    if (isAttached()) prism().dirty(this);
    fireEvent(event);
  }

  /** The audit text for an event from a user, or null. */
  public String getAuditAction(NodeEvent event)
  {
    switch (event.getId())
    {
      case EventConst.PROPERTY_CHANGED_ID:
        NodePropertyChangeEvent pe = (NodePropertyChangeEvent)event;
        int p = pe.getProperty();
        return "Changed " + property(p).getName() + " to \"" + pe.getNewValue().toString(getFacetValues(p)) + "\"";
      case EventConst.RENAMED_ID: return "Renamed to " + ((NodeRenameEvent)event).getNewName();
      case EventConst.LINK_ADDED_ID: return "Linked " + ((NodeLinkEvent)event).getLink().toString(this);
      case EventConst.LINK_REMOVED_ID: return "Unlinked " + ((NodeLinkEvent)event).getLink().toString(this);
      case EventConst.ADD_CHILD_ID:
        Node c = ((NodeAddChildEvent)event).getChild();
        // Adding a child that is not cached gives no audit text.
        return c == null ? null : "Added " + c.getName();
      case EventConst.REMOVED_ID: return "Removed";
      default: return null;
    }
  }

  public final Object request(Request request) throws Exception { return doRequest(request); }

  /** Answer a request; null for no response. */
  public Object doRequest(Request request) throws Exception { return null; }

  /** A proxy event queue started or stopped watching this node. */
  public void clerkAdded() {}

  public void clerkRemoved() {}

  public final synchronized void addGxBinding(GxBindingListener l)
  {
    // The same listener can be added twice; removeGxBinding removes the first match.
    gxBindings = (GxBindingListener[])plus(gxBindings, l);
  }

  public final synchronized void removeGxBinding(GxBindingListener l)
  {
    for (int i=0; i<gxBindings.length; ++i)
    {
      if (gxBindings[i] != l) continue;
      gxBindings = (GxBindingListener[])minus(gxBindings, i);
      return;
    }
  }

////////////////////////////////////////////////////////////////
// Persistence
////////////////////////////////////////////////////////////////

  public final void writeExternal(ObjectOutput out) throws IOException { writeExternal(out, -1); }

  public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException { readExternal(in, -1); }

  /**
   * Write the node as an int length and a body: mask, handle, name,
   * parent, children, dynamic schema, persistent links, then type code
   * and value of each property whose flags meet mask (4 persistent,
   * 512 client required, -1 all). The length lets a reader lacking
   * the class skip the node.
   */
  public final void writeExternal(ObjectOutput out, int mask) throws IOException
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream(256);
    TObjectOutputStream o = new TObjectOutputStream(buf);
    // The mask goes first so the reader can refuse a record before changing anything.
    o.writeInt(mask);
    o.writeInt(handle);
    // A null name is written as "" and reads back as "".
    o.writeUTF(name == null ? "" : name);
    o.writeInt(parentHandle);
    int[] kids = children;
    o.writeInt(kids.length);
    for (int i=0; i<kids.length; ++i) o.writeInt(kids[i]);

    // The dynamic schema comes before the values, so the reader has the full property list before
    // reading them.
    o.writeBoolean(dynamicInfo != null);
    if (dynamicInfo != null)
    {
      NodeProperty[] dyn = dynamicProps();
      o.writeInt(dyn.length);
      for (int i=0; i<dyn.length; ++i) dyn[i].writeExternal(o);
    }

    Link[] ls = links;
    int n = 0;
    for (int i=0; i<ls.length; ++i) if (ls[i].isPersistent()) ++n;
    o.writeInt(n);
    // The count and this loop use the same filter, so the reader gets exactly n links.
    for (int i=0; i<ls.length; ++i) if (ls[i].isPersistent()) ls[i].writeExternal(o);

    NodeProperty[] props = properties();
    for (int i=0; i<props.length; ++i)
    {
      if (!isWritten(props[i], mask)) continue;
      // The live value is written: the value inside a LinkSlot, or the value an Override computes.
      DataSpecies v = get(i);
      o.writeInt(v.getTypeCode());
      v.writeExternal(o);
    }
    o.flush();
    // The length prefix lets a reader skip a record. Example: a 120-byte body is written as the
    // int 120 followed by 120 bytes.
    out.writeInt(buf.size());
    out.write(buf.toByteArray());
  }

  /**
   * Read what writeExternal(out, mask) wrote; properties outside mask
   * keep their values. A record written with another mask is refused
   * (E_UNEXPECTED_NODE_MASK).
   */
  public final void readExternal(ObjectInput in, int mask) throws IOException, ClassNotFoundException
  {
    // The whole record is read first, so a body that cannot be parsed never reads past its own
    // length.
    byte[] b = new byte[in.readInt()];
    in.readFully(b);
    TObjectInputStream o = new TObjectInputStream(new ByteArrayInputStream(b));
    int m = o.readInt();
    // A mask mismatch is refused before any field is changed.
    if (m != mask) throw new TRuntimeException(E_UNEXPECTED_NODE_MASK, new Integer(m));
    handle = o.readInt();
    setName(o.readUTF());
    parentHandle = o.readInt();
    int[] kids = new int[o.readInt()];
    for (int i=0; i<kids.length; ++i) kids[i] = o.readInt();
    children = kids;

    if (o.readBoolean())
    {
      NodeProperty[] dyn = new NodeProperty[o.readInt()];
      for (int i=0; i<dyn.length; ++i)
      {
        dyn[i] = new NodeProperty();
        dyn[i].readExternal(o);
      }
      // The schema must be installed before the values, so properties() includes the dynamic ones.
      installSchema(dyn);
    }

    Link[] ls = new Link[o.readInt()];
    for (int i=0; i<ls.length; ++i)
    {
      ls[i] = new Link();
      ls[i].readExternal(o);
    }
    // The links read replace the node's links; they are not merged.
    links = ls;

    NodeProperty[] props = properties();
    for (int i=0; i<props.length; ++i)
    {
      if (!isWritten(props[i], mask)) continue;
      DataSpecies v = DsTable.newInstance(o.readInt());
      v.readExternal(o);
      // An installed LinkSlot keeps its wrapper, and only the value inside it is replaced.
      if (values[i].isSpecial() == 2) ((LinkSlot)values[i]).value = v;
      else values[i] = v;
    }
  }

  private static boolean isWritten(NodeProperty p, int mask)
  {
    // Properties with a special default, such as the computed objectType, are never written or
    // read.
    return (p.getFlags() & mask) != 0 && !p.isDefaultSpecial();
  }

////////////////////////////////////////////////////////////////
// Resources and debug
////////////////////////////////////////////////////////////////

  public final int rrGetObjectCount() { return rrGetObjectCount(true); }

  /**
   * Objects held by this node alone (children not included): the
   * node, its name, its values, its links and its child array.
   */
  public final int rrGetObjectCount(boolean forLicense)
  {
    // The 3 counts the node, its name and its child array.
    int n = 3;
    DataSpecies[] v = values;
    for (int i=0; i<v.length; ++i)
      if (v[i].isSpecial() != 1) n += get(i).rrGetObjectCount();
    Link[] ls = links;
    for (int i=0; i<ls.length; ++i) n += ls[i].rrGetObjectCount();
    return n;
  }

  public void rrReportChildren(ResourceReport report)
  {
    Node[] kids = getChildrenNodes();
    // Only cached children are reported.
    for (int i=0; i<kids.length; ++i) report.report(kids[i].getName(), CHILDREN, kids[i]);
  }

  public void dump() { dump(new PrintWriter(System.out, true)); }

  public void dump(PrintWriter out)
  {
    out.println(this + " " + getSwidString() + " " + NodeUtil.toString(this));
    NodeProperty[] props = properties();
    for (int i=0; i<props.length; ++i)
    {
      String s;
      // A property that cannot be formatted prints its exception, and the dump goes on.
      try { s = propertyToString(i); }
      catch (Exception e) { s = e.toString(); }
      out.println("  " + i + " " + props[i].getName() + " " + props[i].formatFlags() +
                  (values[i].isSpecial() == 2 ? " linked" : "") + " = " + s);
    }
    Link[] ls = links;
    for (int i=0; i<ls.length; ++i) out.println("  " + ls[i]);
    int[] kids = children;
    for (int i=0; i<kids.length; ++i) out.println("  child " + Handle.toString(kids[i]));
    out.flush();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** ResourceReport compares groups by reference. */
  private static final String CHILDREN = "Children";

  /** NodeUtil state bits. */
  byte mask;

  /** Link of PStoreModule's dirty list. */
  public Node next;

  private int handle = Handle.UNKNOWN;
  private String name;
  private int parentHandle = Handle.UNKNOWN;
  /**
   * Never changed in place: it is replaced under the node lock, so a local copy can be iterated
   * safely.
   */
  private int[] children = new int[0];
  private Node parent;
  /**
   * Keyed by the Integer handle of each cached child.
   */
  private Hashtable childRefs = new Hashtable();
  private int sessionId = Session.NO_SESSION;
  private NodeInfo dynamicInfo;
  /**
   * Always one slot per entry of properties(), dynamic ones included.
   */
  private DataSpecies[] values;
  private Link[] links = new Link[0];
  private ListenerEntry[] listeners = new ListenerEntry[0];
  private GxBindingListener[] gxBindings = new GxBindingListener[0];
  /**
   * Keyed by Integer property index. Entries for dynamic indexes are dropped when the schema
   * changes.
   */
  private Hashtable lastPropertyChange = new Hashtable();
  private NodeApi api;
  /** Swid asked from the master when the ancestors are not cached. */
  private String swid;
}
