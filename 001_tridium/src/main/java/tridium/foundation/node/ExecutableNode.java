package tridium.foundation.node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.BitSet;

import tridium.containers.BundleNode;
import tridium.containers.CompositeNode;
import tridium.foundation.Alert;
import tridium.foundation.DataSpecies;
import tridium.foundation.DsTable;
import tridium.foundation.ExecutableEngine;
import tridium.foundation.IllegalChildException;
import tridium.foundation.Sys;
import tridium.foundation.TRuntimeException;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsPriorityArray;
import tridium.foundation.dataspecies.DsPriorityValue;
import tridium.foundation.dataspecies.DsSlaveSync;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.dataspecies.DsTrigger;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.enum_.ControlPriorityEnum;
import tridium.foundation.net.TObjectInputStream;
import tridium.foundation.net.TObjectOutputStream;

/**
 * A node that runs in an execution engine and moves values between its properties and linked
 * properties of other nodes; an ExecutableNode may hold no children.
 */
public class ExecutableNode
  extends Node
{

  private static DsUrl icon = genIconUrl("lightningBolt.gif");

  public static boolean minutelyLatch = false;
  public static DsDateTime currentEngineTime = new DsDateTime();
  public static final DsTrigger SHARED_TRIGGER = new DsTrigger();

  public boolean pullLinkedInputs = false;

  public DsStatusFlags getStatusFlags(final int propertyIndex)
  {
    return (DsStatusFlags)get(propertyIndex);
  }

  public ControlPriorityEnum getPriority(final int propertyIndex)
  {
    return (ControlPriorityEnum)getEnum(propertyIndex);
  }



///////////////////////////////////////////////////////////////////////////
// Slot Getter Access
///////////////////////////////////////////////////////////////////////////

  /**
   * Read the value from an input property.
   * If there is a link, the linked value
   * is returned and true is returned, otherwise
   * false is returned.
   */
  public final boolean readInput(final int propertyIndex, final DataSpecies out)
  {
    try
    {
      if (property(propertyIndex).isPriorityArray())
        return readInputPriorityArray(propertyIndex, out);
      else
        return readInputNonPriorityArray(propertyIndex, out);
    }
    catch (Exception ex)
    {
      System.out.println("******************************");
      System.out.println("Error reading input: " + this + ": " + property(propertyIndex));
      ex.printStackTrace(System.out);
      return false;
    }
  }

  private final boolean readInputPriorityArray(final int propertyIndex, final DataSpecies out)
  {
    // pullLinkedInputs is set by resetLinkedInput; the linked values are pulled into the array
    // once and the flag is then cleared, even if the pull fails.
    if (pullLinkedInputs)
    {
      // work on a clone of the current array value ...
      final DsPriorityArray a = (DsPriorityArray)get(propertyIndex).clone();

      try
      {
        final Link[] ls = getLinksForProperty(propertyIndex);
        for (int i = 0; i < ls.length; i++)
        {
          if (!ls[i].isExternal())
            a.setSlot( (DsPriorityValue)ls[i].getResolvedOther().get(ls[i].getOtherProperty()) );
        }

        set(propertyIndex, a, getHandle());
      }
      catch (Exception ex)
      {
        System.out.println("executableNode.readInputProrityArray() threw Exception: "+ex);
        System.out.println("*** There may be a PriorityValueArray exposed in a composite or bundle. ***");
      }
      pullLinkedInputs = false;
    }

    // A configured input default is installed as the array's default slot on every read, not only
    // when the array is unlinked.
    int inputDefaultIndex = 0;
    if ((inputDefaultIndex = getInputDefaultIndex(propertyIndex)) != -1)
      setDefaultSlot(propertyIndex, get(inputDefaultIndex), getHandle());

    final DsPriorityArray a = (DsPriorityArray)get(propertyIndex);
    if (out != null)
    {
      final int lvl = a.getActiveLevel();
      final DsPriorityValue dpv = (DsPriorityValue)out;
      // Once minutelyLatch is set, the active slot is copied out only at MANUAL_OPERATOR level or
      // a higher priority (a lower id); below that, out keeps its prior value.
      if (!minutelyLatch || lvl<=ControlPriorityEnum.MANUAL_OPERATOR.id)
        a.getSlot(lvl, dpv);
    }
    // A priority array input always reports true, whether or not it is linked.
    return true;
  }

  private final boolean readInputNonPriorityArray(final int propertyIndex,
                                                  final DataSpecies out)
  {
    final DataSpecies ds = getRaw(propertyIndex);
    // isSpecial() == 2 marks a link slot
    if (ds.isSpecial() == 2)
    {
      // A link slot always holds at least one link, and only the first is read; any further links
      // on an input are ignored here.
      final Link l = ((LinkSlot)ds).links[0];
      // External values arrive by subscription into the stored value, so they are copied rather
      // than pulled.
      if( l.isExternal() )
      {
        if (out!=null) 
          out.copyFrom(get(propertyIndex));
        return true;
      }
      // A pulled value that is down or in fault may be swapped for a clone carrying the input
      // default before it is stored.
      final DataSpecies dsOther = checkFallbackToDefault(propertyIndex, l.pull());
      set(propertyIndex, dsOther, l.getOther());
      if (out!=null) 
        out.copyFrom(dsOther);
      return true;
    }
    else // constant
    {
      final int inputDefaultIndex = getInputDefaultIndex(propertyIndex);
      if (inputDefaultIndex == -1) return false;

      final DataSpecies df = get(inputDefaultIndex);
      set(propertyIndex, df, getHandle());
      if (out != null) out.copyFrom(df);

      // An unlinked input returns false even when it has just been reset to its default.
      return false;
    }
  }

  /**
   * Write the new value into the output property and
   * propagate it over all links.
   */
  public final void writeOutput(final int propertyIndex, final DataSpecies ds)
  {
    if (ds instanceof DsPriorityValue)
    {
      pushPriorityValue(propertyIndex, (DsPriorityValue)ds, true);
    }
    else if (ds instanceof DsTrigger)
    {
      pushTrigger(propertyIndex, (DsTrigger)ds);
    }
    else
    {
      set(propertyIndex, ds, getHandle());
    }
  }

  /**
   * If a property could potentially be slave written from a client, then
   * it should call this method just after writing the value locally.
   * If the property is linked to an external, then this method will
   * write the current or specified new value to the system prism.
   */
  protected final void publishExternal(final int propertyIndex, DataSpecies newValue)
  {
    // Casts without checking, so this may only be called on a property that is currently linked.
    final LinkSlot ls = (LinkSlot)getRaw(propertyIndex);

    final Link[] ls2 = ls.links;

    if (newValue == null)
      newValue = ls.actualValue();
    for (int j = 0; j < ls2.length; j++)
      if (ls2[j].isExternal() ) ls2[j].publishExternal(newValue);
  }

  /**
   * Push the value to all the links.
   *
   * @param checkLevel if true and the current value has a different
   * level, the current value is first pushed again as auto.
   */
  public final void pushPriorityValue(final int propertyIndex,
                                      final DsPriorityValue value,
                                      final boolean checkLevel)
  {
    if (checkLevel)
    {
      final DsPriorityValue copyProp = (DsPriorityValue)get(propertyIndex);

      // When the level changes, the old value is first re-sent as auto, so receivers release the
      // level it held before the new one is applied.
      if (copyProp.getLevel() != value.getLevel())
      {
        copyProp.setAuto(true);
        pushPriorityValue(propertyIndex, copyProp, false);
      }
    }

    final int handle = getHandle();
    set(propertyIndex, value, handle);

    final DataSpecies ds = getRaw(propertyIndex);

    if (ds.isSpecial() == 2)
    {
      final LinkSlot ls = (LinkSlot)ds;
      for (int j = 0; j < ls.links.length; j++)
      {
        final Link l = ls.links[j];
        final Node to = l.getResolvedOther();
        final int p = l.getOtherProperty();

        // Links that did not resolve to a node are skipped.
        if (to == null) continue;
        final NodeProperty to2 = to.property(p);

        if (to2.isPriorityArray())
          to.setSlot(p, value, handle);
        else
          to.set(p, value, handle);
      }
    }
  }

  public final void pushTrigger(int propertyIndex, DsTrigger value)
  {
    final DataSpecies ds = getRaw(propertyIndex);

    if (ds.isSpecial() != 2) return;

    final LinkSlot ls = (LinkSlot)ds;
    for (int j = 0; j < ls.links.length; j++)
    {
      final Link l = ls.links[j];
      final Node to = l.getResolvedOther();
      final int p = l.getOtherProperty();
      if (to == null) continue;
      // Bundles forward the trigger to their own links instead of handling it themselves.
      if (to instanceof BundleNode)
      {
        ((BundleNode)to).pushTrigger(p, value);
      }
      else
        to.handleTrigger(new TriggerData(this, propertyIndex, p, value));
    }
  }

  //  Slot Sets
  public final boolean setSlot(final int propertyIndex, final DsPriorityValue value,
                               final int priArrayIndex, final int callerHandle)
  {
    if (!super.setSlot(propertyIndex, value, priArrayIndex, callerHandle))
      return false;

    final DataSpecies raw = getRaw(propertyIndex);
    if (raw.isSpecial() != 2)
      return true;

    final LinkSlot ls = (LinkSlot)raw;
    for (int j = 0; j < ls.links.length; j++)
    {
      final Link l = ls.links[j];
      if (l.isComposite())
      {
        final Node to = l.getResolvedOther();
        final int p = l.getOtherProperty();
        // Skipping the caller's handle stops two composite ends from writing the slot back to each
        // other without end.
        if (to.getHandle() != callerHandle)
        {
          if (to.property(p).isPriorityArray())
            to.setSlot(p, value, priArrayIndex, getHandle());
        }
      }
    }
    return true;
  }


///////////////////////////////////////////////////////////////////////////
// Linking
///////////////////////////////////////////////////////////////////////////

  /**
   * Resolve all links of this node and install the applicable
   * ones in link slots of the linked properties.
   */
  public final void initLinks()
  {
    // The link map is rebuilt on every init, so it only marks properties linked as of the last
    // initLinks.
    if(isLinkMapEnabled())
      linkMap = new BitSet();

    final Link[] apply = getLinks();
    for (int i = 0; i < apply.length; i++)
    {
      Link link = apply[i];

      // check link map
      int myProp = link.getMyProperty();
      if (isLinkMapEnabled())
      {
        linkMap.set(myProp);
        // A link from this node to itself marks both of its ends.
        if (link.getOther() == getHandle())
          linkMap.set(link.getOtherProperty());
      }

      boolean link_in = true;
      if (link.isExternal())
      {
        final NodeProperty prop1 = property(myProp);

        // if we are not an output and we are an input, then
        // we should subscribe to the remote host
        if (!prop1.isOutput() && prop1.isInput())
        {
          session().prism().subscribeToExternal(this, link);
        }
      }
      else
      {
        Node other = session().prism().lookup(link.getOther()); // try to resolve
        if (other == null)
          throw new TRuntimeException(408, link.getOther());

        final NodeProperty prop1 = property(myProp),
                           prop2 = other.property(link.getOtherProperty());

        // If either end is a priority array property, the link is always applied.
        if( prop1.isPriorityArray() || prop2.isPriorityArray() )
        {
          link_in = true;
        }
        else
        if (link.isComposite() && isChild(link.getOther())) // I'm a bundle link
        {
          if (link.isTrigger())
            link_in = prop1.isInput();
          else
            link_in = prop1.isOutput();
        }
        else if (other == this)
        {
          // A link from the node to itself is mirrored, so it is installed at the end that
          // receives the value: the trigger output, or the input of a value link.
          if (link.isTrigger())
          {
            if (prop1.isInput())
            {
              // we're only interested if the other is a compatible trigger output
              myProp = prop2.getIndex();
              link = Link.mirror(getHandle(), link);
            }
          }
          else
            if (prop1.isOutput())
          {
            // we're only interested if the other is a compatible input
            myProp = prop2.getIndex();
            link = Link.mirror(getHandle(), link);
          }
        }
        else // normal (non-bundle) link
        {
          if (link.isTrigger())
            link_in = prop1.isOutput();
          else
            link_in = prop1.isInput();
        }

        if (link_in)
          link.setResolvedOther(other);
      }

      if (link_in)
      {
        LinkSlot ls;
        DataSpecies ds = getRaw(myProp);
        // The first link turns the plain value into a LinkSlot that wraps it; later links are
        // added to that slot.
        if (ds.isSpecial() != 2)
        {
          ls = new LinkSlot(link, ds);
          setRaw(myProp, ls);
        }
        else
        {
          ls = (LinkSlot)ds;
          ls.addLink(link);
        }

        if (link.isExternal())
          ls.hasExternals = true;
      }
    }
    postInitLinks();
  }

  /**
   * Called after initLinks to allows for subclasses to do any
   * additional processing such as initializing internal links.
   */
  protected void postInitLinks() {}

  /**
   * Unwraps every LinkSlot back to its plain value before linking again; without this, initLinks
   * would add the links a second time.
   */
  public final void reinitLinks()
  {
    final NodeProperty[] props = properties();
    for (int i = 0; i < props.length; i++)
    {
      final DataSpecies raw = getRaw(i);
      if (raw.isSpecial() == 2)
      {
        final LinkSlot slot = (LinkSlot)raw;

        if (props[i].isInput()) resetLinkedInput(i, slot);

        setRaw(i, slot.value);
      }
    }

    initLinks();
  }

  private final void resetLinkedInput(final int propertyIndex, final LinkSlot ls)
  {
    try
    {
      final NodeProperty prop = property(propertyIndex);
      // A single priority value is reset to a clone of its default; a shared default is never
      // stored.
      if (DsTable.isPriorityValue(prop.getTypeCode()))
      {
        set(propertyIndex, (DataSpecies)prop.getDefaultValue().clone(), getHandle());
        return;
      }

      if (prop.isPriorityArray())
      {
        pullLinkedInputs = true;
        // Each linked source value is applied as auto, so no override level lingers from before
        // the relink.
        for (int i = 0; i < ls.links.length; i++)
        {
          final Link l = ls.links[i];
          final Node to = l.getResolvedOther();
          final int p = l.getOtherProperty();
          if (DsTable.isPriorityValue(to.property(p).getTypeCode()))
          {
            final DsPriorityValue dpv = (DsPriorityValue)to.getClone(p);
            dpv.setAuto(true);
            setSlot(propertyIndex, dpv, getHandle());
          }
        }
      }
    }
    catch (Exception ex)
    {
      Sys.alert(new Alert(4, this, "resetLinkedInput", ex));
    }
  }

  /**
   * Return the first link at the specified property,
   * or null if the property is not linked.
   */
  protected final Link getLinkAt(int propertyIndex)
  {
    final DataSpecies raw = getRaw(propertyIndex);

    if (raw.isSpecial() != 2)
      return null;

    return((LinkSlot)raw).links[0];
  }

  public final NodeAndLink getNonBundleSourceLinkAt(int propertyIndex)
  {
    final Link link = getLinkAt(propertyIndex);
    if (link==null) return null;

    if (!link.isComposite())
      return new NodeAndLink(this, link);

    // composite

    if (link.getOther() != getParentHandle())
      return new NodeAndLink(this, link);

    int pi = link.getOtherProperty();
    final Node parent = getParent();
    final Link[] parentLinks = parent.getLinksForProperty(pi);
    for (int i=0; i<parentLinks.length; i++)
    {
      final Link l = parentLinks[i];
      if (l.isComposite() && l.getOther() == getHandle())
        continue;

      return traverseLinkToNonBundle(parent, l, false);
    }

    return null;
  }

  private final NodeAndLink traverseLinkToNonBundle(
    Node srcParent, Link link, boolean found_not_composite)
  {
    final Node other = prism().lookup(link.getOther());

    if (!(other instanceof BundleNode))
      return new NodeAndLink(srcParent, link);

    if (other instanceof CompositeNode)
      return new NodeAndLink(srcParent, link);

    if (!(other instanceof ExecutableNode)) return new NodeAndLink(srcParent, link);

    // After a link that is not composite, only composite links are followed, so the walk cannot
    // step across into a second normal link.
    if (!found_not_composite && !link.isComposite())
      found_not_composite = true;

    final int prop = other.property(link.getOtherProperty()).getIndex();

    final Link[] l2 = other.getLinksForProperty(prop);

    for (int k=0; k<l2.length; k++)
    {
      Link ll = l2[k];
      // The link back to where the walk came from is skipped, so it does not turn back on itself.
      if (ll.getOther() == srcParent.getHandle()) continue;

      if (found_not_composite && !ll.isComposite()) continue;

      return ((ExecutableNode)other).traverseLinkToNonBundle(other, ll, found_not_composite);
    }

    return null;
  }

//////////////////////////////////////////////////////////////////////////
// Link Map
//////////////////////////////////////////////////////////////////////////
  /**
   * Server side flag to determine if the linkMap is enabled or not
   * for the node.
   */
  public boolean isLinkMapEnabled() { return false; }

  private BitSet linkMap;

  public boolean isInLinkMap(int propertyIndex) {
    try {
      // The map exists only after initLinks has run on a node with the link map enabled; any other
      // call fails with error 421.
      return linkMap.get(propertyIndex);
    } catch (NullPointerException e) {
      throw new TRuntimeException(421);
    }
  }


///////////////////////////////////////////////////////////////////////////
// Engines
///////////////////////////////////////////////////////////////////////////
  public void addToEngine(int id) {
    ((ExecutableEngine)Sys.service(id)).add(this);
  }

  public void removeFromEngine(int id) {
    ((ExecutableEngine)Sys.service(id)).remove(this);
  }

  protected void doInit()
  {
    reinitLinks();
  }

  protected void doCleanup()
  {
  }

///////////////////////////////////////////////////////////////////////////
// Execute Engine
///////////////////////////////////////////////////////////////////////////
  public static final int LAST_INDEX = 3;

  /**
   * Returns the property index for which an execute should be triggered.
   * Default value is -1 (no execute).
   */
  public int getExecuteTriggerProperty() { return -1; }

  public void execute() {}

///////////////////////////////////////////////////////////////////////////
// Triggers
///////////////////////////////////////////////////////////////////////////

  /**
   * If an execute is scheduled, then set the execute flag, otherwise
   * handle the trigger in a normal manner.
   */
  public final void handleTrigger(TriggerData trigger) {
    // A trigger on the execute property only marks the node ready; the work itself happens in
    // execute().
    if (trigger.getTargetProperty() == getExecuteTriggerProperty()) {
      NodeUtil.setReadyForExecute(this, true);
      return;
    }

    doHandleTrigger(trigger);
  }

  /**
   * Subclasses can override handleTrigger in order to perform custom
   * handling for triggers and then call this method.
   */
  public void doHandleTrigger(TriggerData trigger) {
    super.handleTrigger(trigger);
  }


///////////////////////////////////////////////////////////////////////////
//Meta Data
///////////////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo;
  static {
    Node.checkInit();
    // Node's metadata must be set up first, since this node extends it with LAST_INDEX.
    nodeInfo = new NodeInfo(Node.nodeInfo, LAST_INDEX);
  }

  public DsUrl getIcon()
  {
    return icon;
  }

  public int[] getViews()
  {
    return Node.VIDS_NON_CONTAINER;
  }

  public int getDefaultView()
  {
    return 2;
  }

  public void isChildLegal( Node p ) throws IllegalChildException
  {
    throw new IllegalChildException();
  }

  public ExecutableNode()
  {
    super();
  }


  /**
   * Call this whenever a slaveProperty is updated on local vm.
   * This method is only called on the master and is then used
   * to propagate the change to all slaves.
   */
  protected void slaveSyncPropertyChanged( NodeProperty masterProperty )
  {
    try
    {
      if (!isMaster()) return;
      // A negative index means there are no active slaves to update.
      final int masterIndex = hasActiveSlaves();
      if (masterIndex < 0) return;
      final DsSlaveSync ds = writeSlaveSyncProperties();
      // Slaves in this vm are updated directly; remote slaves get the same value through the
      // external links.
      pushSlaveSyncLocal(masterIndex, ds);
      publishExternal(masterIndex, ds);
    }
    catch( Exception e )
    {
      Sys.alert(new Alert(4, this,
        "Could not update slaves", e));
    }
  }

  /**
   * Push slaveSync update out to slaves in this vm.
   */
  private final void pushSlaveSyncLocal(int masterIndex, DsSlaveSync ds)
  {
    Link[] links = getLinks();
    for (int i=0; i<links.length; i++)
    {
      try
      {
        Link link = links[i];
        if (link.getMyProperty() != masterIndex) continue;
        // Each slave is updated on its own, so one that fails raises an alert and the rest are
        // still updated.
        if (link.isExternal()) continue;
        ((ExecutableNode)
          session().prism().lookup(link.getOther()))
          .readSlaveSyncProperties(ds);
      }
      catch (Exception ex)
      {
        Sys.alert(new Alert(4, this,
          "Could not update slave", ex));
      }
    }
  }

  /**
   * Return the specified value for external subscribers.
   * This method ensures that slaveSync children of master outputs
   * are always up-to-date for subscribers.
   */
  public DataSpecies getForSubscription(int propertyIndex)
  {
    try
    {
      if (property(propertyIndex).isMasterOutput())
        return
          (DataSpecies)writeSlaveSyncProperties();
    }
    catch (Exception e)
    {
      Sys.alert(new Alert(4, this,
        "Could not get masters slave sync props", e));
    }

    return get(propertyIndex);
  }

  /**
   * Set a value for external subscribers.
   * This method ensures that slave inputs populate
   * slave sync children when setting the entire value.
   */
  public void setViaSubscription(int propertyIndex, DataSpecies value)
  {
    if (property(propertyIndex).isSlaveInput())
    {
      readSlaveSyncProperties((DsSlaveSync)value);
    }
    else
      set(propertyIndex,
        checkFallbackToDefault(propertyIndex, value),
        -2147483646);
  }

  /**
   * Write all the slaveSync properties to a DsSlaveSync.
   */
  private final DsSlaveSync writeSlaveSyncProperties()
    throws IOException
  {
    ByteArrayOutputStream s = new ByteArrayOutputStream(1024);
    TObjectOutputStream o = new TObjectOutputStream(s);

    // The release and type lead the buffer, and the slaveSync values follow in property order;
    // readSlaveSyncProperties reads them back in that same order.
    o.writeUTF(getRelease().toString());
    o.writeUTF(getType());

    NodeProperty[] props = properties();
    for (int i=0; i<props.length; i++)
    {
      if (props[i].isSlaveSync())
        get(i).writeExternal(o);
    }
    o.flush();
    return new DsSlaveSync(s.toByteArray());
  }

  /**
   * Read all the slaveSync props from a master.
   */
  private final void readSlaveSyncProperties(DsSlaveSync ds)
  {
    try
    {
      byte[] b = ds.getBuffer();
      // An empty buffer means nothing to sync, and is not an error.
      if (b == null || b.length == 0) return;

      ByteArrayInputStream s = new ByteArrayInputStream(ds.getBuffer());
      TObjectInputStream o = new TObjectInputStream(s);

      String otherRelease = o.readUTF();
      String otherType = o.readUTF();

      // The release check is made only when the masterSlave.checkRelease system property is set;
      // the type must always match.
      if (Sys.getSystemPropertyBoolean("masterSlave.checkRelease", false))
        getRelease().checkCompatibility(otherRelease);

      // Check that types are the same - if type does not match, then error.
      if (!getType().equals(otherType))
        throw new IllegalStateException(
          "Master type '" + otherType + "' is incompatible with '" +
           getType() + "'");

      NodeProperty[] props = properties();
      for (int i=0; i<props.length; i++)
      {
        if (props[i].isSlaveSync())
        {
          // Each value is read into a clone and then set, so the normal set path runs for each
          // one.
          DataSpecies ds2 = getClone(i);
          ds2.readExternal(o);
          set(i, ds2, getHandle());
        }
      }
    }
    catch (IllegalStateException ex)
    {
      Sys.alert( new Alert( 4, this,
        "Could not sync to master: " + ex.getMessage() ) );
    }
    catch (Exception e)
    {
      Sys.alert(new Alert(4, this,
        "Could not sync to master", e));
    }
  }


///////////////////////////////////////////////////////////////////////////
//  Input Defaults support
///////////////////////////////////////////////////////////////////////////

  /**
   * Reapply the input default fallback to the specified property.
   * Only done on the master.
   */
  protected final void inputDefaultChanged(int propertyIndex)
  {
    if( !isMaster() ) return;
    final DataSpecies given = getClone(propertyIndex);
    set( propertyIndex, checkFallbackToDefault(propertyIndex, given), getHandle() );
  }

  /**
   * If there is a facets inputDefaultIndex, then
   * return the index to the default, otherwise
   * return -1.
   */
  public final int getInputDefaultIndex(int propertyIndex)
  {
    Facets f = property(propertyIndex).getFacets();
    if (f == null) return -1;
    return f.getInputDefault();
  }

  /**
   * If the value is a DsStatusFlags that is down or in fault and
   * the property has an input default, return a clone that falls
   * back to the default value; otherwise return the value itself.
   */
  public DataSpecies checkFallbackToDefault(int propertyIndex, DataSpecies value)
  {
    // Bundles pass values through unchanged; the fallback is applied at the node that takes them
    // in.
    if (this instanceof BundleNode) return value;
    if (!(value instanceof DsStatusFlags)) return value;
    final int inputDefaultIndex = getInputDefaultIndex(propertyIndex);
    if (inputDefaultIndex == -1) return value;
    final DsStatusFlags f = (DsStatusFlags)value;
    if (!(f.isDown() || f.isFault())) return value;
    final DataSpecies defValue = get(inputDefaultIndex);
    // The value is cloned so the fallback never changes the caller's object or the linked source.
    value = (DsStatusFlags)f.clone();
    ((DsStatusFlags)value).fallbackToDefaultValue(defValue);
    return value;
  }

  public NodeInfo getStaticInfo() { return nodeInfo; }
}
