/*
 * Implements display nodes whose content follows one bound source value, and runs a shared
 * background thread that keeps polled bindings renewed. postInitLinks picks a GxSource from the
 * binding link and copies its handle, URL, value, proxy commands and facets into the node's own
 * properties. syncData and the property-change handler then turn those properties into the client
 * data: hyperlink, command list, colors and text. Clerk counts, the isPolled flag and nextPollTime
 * together decide, through checkPoll, whether a node is on the poll list. GxPollThread scans the
 * station's nodes and sends the poll renew command to each node that is due, sharing pollLock with
 * startPolling so a newly polled node is renewed without waiting.
 */
package tridium.gx;

import java.util.Enumeration;
import java.util.Vector;

import tridium.foundation.Alert;
import tridium.foundation.DataSpecies;
import tridium.foundation.FacetValues;
import tridium.foundation.NotConnectedException;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsBooleanSource;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsFlexBinding;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsFloatSource;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsIntegerSource;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.event.NodeFacetsChangeEvent;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeAndLink;
import tridium.foundation.node.NodeCommand;
import tridium.foundation.node.NodeCommandArg;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.node.Swid;
import tridium.gx.data.GxCmd;
import tridium.gx.data.GxData;
import tridium.gx.data.GxSingleBindingData;
import tridium.gx.dataspecies.DsGxFacetValues;
import tridium.gx.dataspecies.DsGxProxyCommands;
import tridium.gx.enum_.GxDisplayUnitsEnum;
import tridium.gx.enum_.GxHyperlinkEnum;
import tridium.nre.Nre;
import tridium.web.util.ColorMap;
import tridium.web.util.Colors;

/**
 * Base class for Gx nodes bound to a single source value.
 *
 */
public abstract class GxSingleBinding extends GxNode
{

/////////////////////////////////////////////////////////////////
// Clerk Polling Thread
/////////////////////////////////////////////////////////////////

  static class GxPollThread extends Thread
  {    
    /**
     * Loops forever. When a station is present and its property 19 reads true, it walks every node
     * the prism enumerates, then waits up to POLL_SLEEP ms on pollLock; startPolling can cut the
     * wait short with notifyAll. Exceptions are printed and the loop carries on, so the thread
     * keeps running after a failure.
     */
    public void run()
    {
      while (true)
      {
        try 
        {
          Node station = Sys.station();
          if (station != null && station.getBoolean(19))
          {  
            Enumeration en = station.prism().getAllNodes();
            walkPollList(en);
          }
          
          state("run.wait");
          synchronized (pollLock) {
            pollLock.wait(POLL_SLEEP);
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    
    private final void walkPollList(Enumeration en)
    {
      // One tick reading serves the whole walk, so every due check and every new due time is
      // measured from the start of the walk.
      long ticks = Nre.ticks();
state("walkPollList.start");    
      while (en.hasMoreElements())
      {
        Object obj = en.nextElement();
        if(!(obj instanceof GxSingleBinding)) continue;
        
        GxSingleBinding gx = (GxSingleBinding)obj;
        // Zero means the node is not on the poll list (see stopPolling).
        if (gx.nextPollTime == 0) continue;
        if (ticks < gx.nextPollTime) continue;
        
        if (gx.debugOn()) System.out.println("> ["+gx.getSwid()+"] Invoke Poll");
        
        String state = "poll ???";
        try
        {           
          state = "poll " + gx.getSwid();
          GxSingleBinding.state(state);
          
          // 27 is the poll renew command
          gx.invokeCommand(27, null, gx.getHandle());
          // Schedules the next renew nine sleep periods ahead: with ticks 1000 the next due time
          // is 1000 + 5000*9 = 46000. When invokeCommand throws, this line is skipped, so the node
          // stays due and is retried on the next walk.
          gx.nextPollTime = ticks + (POLL_SLEEP * 9);
        }
        catch(NotConnectedException nce)
        {
        }
        catch(Exception e)
        {
          // Other failures are only logged, using the state text built above; a
          // NotConnectedException is ignored without any output.
          System.out.println("WARNING [" + Sys.getTimeStampString() + "] Failed to " + state);
        }
      }
      long dur = Nre.ticks() - ticks;
state("walkPollList.end [" + dur + "ms]");    
    }

    GxPollThread()
    {
      super("GxPollThread");
    }
  }
  
  /**
   * Debug trace of the last ten state() messages and their wall-clock times, oldest at index 0 and
   * newest at index 9.
   */
  public static String [] states = new String[10];
  public static long [] times = new long[10];
  
  static void state(String dbg)
  {
    // Shifts each entry down one slot, dropping index 0, then writes the new message and time into
    // the last slot. Until ten calls have been made, the leading slots stay null and 0.
    int last = states.length-1;

    for(int i=1; i<states.length; ++i)
    {
      states[i-1] = states[i];
      times[i-1]  = times[i];
    }
    
    states[last] = dbg;
    times[last] = System.currentTimeMillis();    
  }
  
  /**
   * Wait timeout of the poll thread in ms, and the base of the renew interval, which is nine of
   * these.
   */
  final static int POLL_SLEEP = 5000;
  
  static GxPollThread pollThread;
  /**
   * Monitor the poll thread waits on; startPolling notifies it.
   */
  static Object pollLock = new Object();
  static
  {
    // The poll thread is created and started once, at class load, and only when Sys.getVmType()
    // returns 0. Otherwise pollThread stays null and no node is ever polled.
    if (Sys.getVmType() == 0)
    {
      pollThread = new GxPollThread();
      pollThread.start();
    }
  }
  
//////////////////////////////////////////////////////////////////////////
// Properties
//////////////////////////////////////////////////////////////////////////

  public final static int FIRST_INDEX  = 7;

  /**
   * Property indices continue from the inherited ones at 7, so BINDING is 7 and
   * HIGHLIGHT_COMMANDABLE, which is LAST_INDEX, is 18. Subclasses start their own indices at
   * LAST_INDEX+1.
   */
  public final static int BINDING                  = FIRST_INDEX+0;
  public final static int BOUND_HANDLE             = FIRST_INDEX+1;
  public final static int BOUND_URL                = FIRST_INDEX+2;
  public final static int PROXY_COMMANDS           = FIRST_INDEX+3;
  public final static int FACET_VALUES             = FIRST_INDEX+4;
  public final static int HYPERLINK_ON_CLICK       = FIRST_INDEX+5;
  public final static int HYPERLINK_URL            = FIRST_INDEX+6;
  public final static int STATUS_COLOR_ENABLED     = FIRST_INDEX+7;
  public final static int FLASHING_ENABLED         = FIRST_INDEX+8;
  public final static int DISPLAY_UNITS            = FIRST_INDEX+9;
  public final static int DEBUG_ON                 = FIRST_INDEX+10;
  public final static int HIGHLIGHT_COMMANDABLE    = FIRST_INDEX+11;

  public final static int LAST_INDEX = HIGHLIGHT_COMMANDABLE;
  
  /**
   * Extends the parent's node info so the table covers indices up to LAST_INDEX.
   */
  protected final static NodeInfo nodeInfo = new NodeInfo(GxNode.nodeInfo, LAST_INDEX);

  static
  {
    nodeInfo.add(BINDING,                "binding",                40, 8, 81952,  new DsFlexBinding());
    // The bound handle defaults to -2147483647; postInitLinks overwrites it with the source's
    // handle.
    nodeInfo.add(BOUND_HANDLE,           "boundHandle",            5,  8, 2,      new DsInteger(-2147483647));
    nodeInfo.add(BOUND_URL,              "boundUrl",               64, 8, 65538,  new DsUrl());
    nodeInfo.add(PROXY_COMMANDS,         "proxyCommands",          95, 8, 590337, new DsGxProxyCommands());
    nodeInfo.add(FACET_VALUES,           "facetValues",            96, 8, 66049,  new DsGxFacetValues());
    nodeInfo.add(HYPERLINK_ON_CLICK,     "hyperlinkOnClick",       19, 7, 65540,  new DsEnum(GxHyperlinkEnum.DEFAULT));
    nodeInfo.add(HYPERLINK_URL,          "hyperlinkUrl",           64, 7, 65540,  new DsUrl());
    nodeInfo.add(STATUS_COLOR_ENABLED,   "statusColorEnabled",     1,  7, 65540,  new DsBoolean(true));
    nodeInfo.add(FLASHING_ENABLED,       "flashingEnabled",        1,  7, 65540,  new DsBoolean(false));
    nodeInfo.add(DISPLAY_UNITS,          "displayUnits",           19, 7, 65540,  new DsEnum(GxDisplayUnitsEnum.DEFAULT));
    nodeInfo.add(DEBUG_ON,               "debugOn",                1,  8, 8,      new DsBoolean(false));
    nodeInfo.add(HIGHLIGHT_COMMANDABLE,  "highlightCommandable",   1,  7, 65540,  new DsBoolean(true));
  }
    
////////////////////////////////////////////////////////////////
// 
////////////////////////////////////////////////////////////////

  public void syncData()
  {
    // The parent fills its share of data first; the hyperlink and the commands are layered on top
    // of it.
    super.syncData();

    // hyperlink enum
    tridium.foundation.Enum hyperlink = getEnum(HYPERLINK_ON_CLICK);
    // Cleared first, so a DISABLED setting or a null URL leaves an empty hyperlink rather than a
    // stale one.
    data.hyperlink = "";
    data.highlightCommandable = getBoolean(HIGHLIGHT_COMMANDABLE);
    if (hyperlink == GxHyperlinkEnum.DISABLED)
    {
      // leave blank
    }
    else if (hyperlink == GxHyperlinkEnum.BINDING)
    {
      // BINDING mode links to the bound source's node, resolved for this session. Any mode other
      // than DISABLED and BINDING uses the configured hyperlinkUrl.
      DsUrl url = getBoundUrl();
      if (!url.isNull())
        data.hyperlink = url.getUrlToNode(this.session());
    }
    else
    {
      DsUrl url = getUrl(HYPERLINK_URL);
      if (!url.isNull())
        data.hyperlink = url.toString();
    }    
    
    
    // if this isn't a GxSingleBindingData instance, just return
    if (!(data instanceof GxSingleBindingData))
    {
      // Returning here also skips the highlightCommandable reset below, so such data keeps the
      // property's value.
      return;
    }    
    GxSingleBindingData sbData = (GxSingleBindingData)data;
      
    
    // commands without an argument or with a simple argument
    sbData.cmds = null;
    // Only commands a client can run directly are offered. Each one needs either no argument or a
    // boolean, float, integer or string default, must not be hidden, debug or main-menu-only, and
    // must have a non-empty display name.
    NodeCommand[] proxy = getCommands();
    if (proxy != null && proxy.length > 0)
    {
      Vector good = new Vector();
      for(int i=0; i<proxy.length; ++i)
      {
        NodeCommand p = proxy[i];
        boolean simpleArg = 
          p.getArg() == null ||
          (p.getArg().getDefaultValue() instanceof DsBoolean) ||
          (p.getArg().getDefaultValue() instanceof DsFloat) ||
          (p.getArg().getDefaultValue() instanceof DsInteger) ||
          (p.getArg().getDefaultValue() instanceof DsString);

        if (simpleArg && !p.isHidden() && !p.isDebug() && !p.isMainMenuOnly() &&
            p.getDisplayName().length() != 0) 
          good.addElement(p);
      }
      
      if (good.size() > 0)
      {
        // Each kept command is copied, in proxy-command order, into a GxCmd carrying its id, sub
        // id, display name and security privilege.
        sbData.cmds = new GxCmd[good.size()];
        for(int i=0; i<good.size(); ++i)
        {
          GxCmd cmd = sbData.cmds[i] = new GxCmd();
          NodeCommand p = (NodeCommand)good.elementAt(i);
          cmd.id = p.getId();
          cmd.subId = p.getSubId();
          cmd.text = p.getDisplayName();
          cmd.level = p.getSecurityPrivilege();
        }
      }
    }

    // With no usable command there is nothing to highlight, so the flag is forced off whatever the
    // property says.
    if (sbData.cmds == null || sbData.cmds.length == 0)
      this.data.highlightCommandable = false;
  }

  /**
   * Empty here, so a binding change in this class only dispatches; subclasses override it to
   * refresh the data that depends on the bound value.
   */
  protected void syncBoundProperty()
  {
    // for subclasses - separate out bound syncing from all data
  }

  protected void syncDataColors()
  {
    // Assumes data is a GxSingleBindingData, and the cast throws otherwise. Copies fg, bg and
    // flashing as worked out by getBoundStatusColors.
    GxSingleBindingData tisData = (GxSingleBindingData)data;
    Colors colors = getBoundStatusColors();
    tisData.fg = colors.fg;
    tisData.bg = colors.bg;
    tisData.flashing = colors.flashing;    
  }

  protected void notifyPropertyChange(NodePropertyChangeEvent event)
  {
    int id = event.getProperty();
    DataSpecies newv = event.getNewValue();
    // Settings that change how the data looks trigger a full syncData and dispatchDataChange(0),
    // as does inherited property 6. A new bound value refreshes only the bound part with
    // dispatchDataChange(1), and only while the node is bound.
    switch(id)
    {      
      case 6:
      case BOUND_URL:
      case PROXY_COMMANDS:
      case HYPERLINK_ON_CLICK:
      case HYPERLINK_URL:
      case STATUS_COLOR_ENABLED:
      case FLASHING_ENABLED:
      case DISPLAY_UNITS:
      case HIGHLIGHT_COMMANDABLE:
        syncData();
        dispatchDataChange(0);
        break;

      case BINDING:
        if (isBound()) 
        {
          syncBoundProperty();
          dispatchDataChange(1);
        }
        break;

      case FACET_VALUES:
        int handle = getHandle();
        FacetValues facets = ((DsGxFacetValues)newv).getFacetValues();
        // Re-fires the new facet values as a facets change on BINDING, with this node as both
        // source and target, so listeners to the bound property see the source's facets.
        fireEvent(new NodeFacetsChangeEvent(handle, handle, BINDING, facets));
        break;

      default:
        // BOUND_HANDLE, DEBUG_ON and inherited properties other than 6 are handled by the parent.
        super.notifyPropertyChange(event);
        break;        
    }
  }

////////////////////////////////////////////////////////////////
// Summary
////////////////////////////////////////////////////////////////
  
  public String getSummaryString()
  {
    // A bound node is summarised by its formatted bound text, which is "Down" while down; an
    // unbound node gives null.
    if (isBound())
      return getBoundText();
    else
      return null;
  }

////////////////////////////////////////////////////////////////
// Facets
////////////////////////////////////////////////////////////////

  public FacetValues getFacetValues(int id)
  {
    // Facets for BINDING come from the FACET_VALUES property, which postInitLinks and
    // boundFacetsChanged keep in step with the source's facets.
    if (id == BINDING)
    {
      DsGxFacetValues dsFacets = (DsGxFacetValues)get(FACET_VALUES);
      FacetValues facets = dsFacets.getFacetValues();
      return facets;
    }
    else
      return super.getFacetValues(id);
  }
  
////////////////////////////////////////////////////////////////
// Source management
////////////////////////////////////////////////////////////////

  /**
   * Determine source and setup binding source/destination
   * for bound values.
   */
  public void postInitLinks()
  {
    // Cleared up front, so if binding fails below, checkPoll takes the node off the poll list.
    isPolled = false;
    // The node handle is passed as the third argument of every set() call, here and in the bound*
    // callbacks.
    int changeFlags = getHandle();
    try
    {
      // first destroy any old source
      source.destroy();
      
      // find source
      NodeAndLink core = getNonBundleSourceLinkAt(BINDING);
      // The old source is destroyed before the new one is chosen. No link gives a GxNoSource, an
      // external link a GxRemoteSource, and any other link a GxLocalSource. The bound properties
      // are then copied from the new source.
      if (core == null) 
        source = new GxNoSource();
      else if (core.link.isExternal()) 
        source = new GxRemoteSource(this, core.node, core.link);
      else 
        source = new GxLocalSource(this, core.link);
      
      // update bound properties
      set(BOUND_HANDLE,    new DsInteger(source.getBoundHandle()), changeFlags);
      set(BOUND_URL,       source.getBoundUrl(), changeFlags);
      set(BINDING,         source.getBindingValue(BINDING), changeFlags);
      set(PROXY_COMMANDS,  source.getProxyCommands(), changeFlags);
      set(FACET_VALUES,    source.getFacetValues(), changeFlags);
      
      // check if this supports pollRenew
      NodeCommand[] commands = ((DsGxProxyCommands)get(PROXY_COMMANDS)).getCommands();
      // Sets isPolled from the commands just stored.
      checkCommandsForPollRenew(commands);
    }
    catch (Exception e)
    {
      // Binding errors are reported as an alert and do not stop the poll check and syncData below.
      Sys.alert(new Alert(4, this, "Could not perform binding", e));
    }
    
    // Runs whether or not binding succeeded, so polling follows the new isPolled value and the
    // current clerk count.
    checkPoll();
    
    try
    {
      syncData();
    }
    catch (Exception e)
    {
      Sys.alert(new Alert(4, this, "Could not perform syncData", e));
    }
  }

  /**
   * Cleanup any source 
   */
  public final void cleanupGxNode()
  {
    // Releases the source and leaves a GxNoSource, so later calls still find a source. It also
    // clears isPolled, so checkPoll stops any polling.
    super.cleanupGxNode();
    source.destroy();
    source = new GxNoSource();
    isPolled = false;
    checkPoll();    
  }

  public void doExecute()
  {
    // Reads the binding input; GxSpectrum reads its mid-point input after this.
    readInput(BINDING, null);
  }
  
  public void boundStatusChanged(DsStatusFlags flags)
  {
    // Mirrors the source's down flag onto this node; the bound getters, text and colors all check
    // it.
    setDown(flags.isDown());
  }
  
  public void boundRenamed(String displayName)
  {
    // refresh the bound url from the renamed source
    set (BOUND_URL, source.getBoundUrl(), getHandle());
  }
  
  /**
   * Storing the facets fires FACET_VALUES, which notifyPropertyChange re-fires as a facets event
   * on BINDING.
   */
  public void boundFacetsChanged(int changeProperty, FacetValues facets) 
  {
    set(FACET_VALUES, new DsGxFacetValues(facets), getHandle());
  }
  
  public void boundCommandsChanged(NodeCommand[] cmds)
  {
    set(PROXY_COMMANDS, new DsGxProxyCommands(cmds), getHandle());
    // isPolled must be updated before checkPoll, so that a new or dropped poll renew command
    // starts or stops polling at once.
    checkCommandsForPollRenew(cmds);
    checkPoll();
  }
  
  private final void checkCommandsForPollRenew(NodeCommand[] cmds)
  {
    // Reset first, so a null or empty command list leaves the node unpolled; a command with id 27
    // anywhere in the list sets the flag.
    isPolled = false;
    for(int i=0; cmds != null && i<cmds.length; ++i)
    {
      // 27 is the poll renew command
      if (cmds[i].getId() == 27)
      {
        isPolled = true;
        break;
      }
    }
  }
  
  public final boolean isBound() { return getInt(BOUND_HANDLE) != -2147483639; }
  public int getBoundHandle()        { return getInt(BOUND_HANDLE); }
  public DsUrl getBoundUrl()         { return getUrl(BOUND_URL); }
  
  public boolean getBoundBoolean(boolean def)  
  { 
    // Gives def when the node is unbound, is down, or its bound value is not a boolean source,
    // which raises the caught ClassCastException. The int and float getters below follow the same
    // pattern.
    try { return isBound() && !isDown() ? ((DsBooleanSource)get(BINDING).actualValue()).getBoolean() : def; } 
    catch(ClassCastException e) { return def; } 
  }

  public int getBoundInt(int def)      
  { 
    try { return isBound() && !isDown() ? ((DsIntegerSource)get(BINDING).actualValue()).getInt() : def; } 
    catch(ClassCastException e) { return def; } 
  }
  
  public float getBoundFloat(float def)  
  { 
    // GxSpectrum passes NaN here, so an unbound, down or non-float spectrum gets NaN.
    try { return isBound() && !isDown() ? ((DsFloatSource)get(BINDING).actualValue()).getFloat() : def; } 
    catch(ClassCastException e) { return def; } 
  }

  public String getBoundText() 
  { 
    // Down takes precedence over any value or unit formatting.
    if (isDown()) return "Down";
    
    FacetValues facets = getFacetValues(BINDING);
    if (facets == null) facets = new FacetValues();
    // Before the binding is formatted, the facets are set to string format 3 and to the session's
    // time zone.
    facets.setStringFormat((byte)3);
    facets.setTimeZone(session().getTimeZone());    
    String text = propertyToString(BINDING, facets);
    
    if (facets != null)
    {
      // FULL appends the engineering units and ABBR their abbreviation; any other setting shows
      // the bare value.
      tridium.foundation.Enum units = getEnum(DISPLAY_UNITS);
      if (units == GxDisplayUnitsEnum.FULL)
      {
        text = facets.appendEngUnitsString(text);
      }
      else if (units == GxDisplayUnitsEnum.ABBR)
      {
        text = facets.appendEngUnitsAbbrString(text);
      }
    }
    
    return text;
  }
    
  public Colors getBoundStatusColors()
  {
    // Starts from the subclass's default colors, which are -1 in this class, with flashing off;
    // each early return keeps these.
    Colors colors = new Colors();
    int defaultFg = colors.fg = getForegroundColor(); 
    int defaultBg = colors.bg = getBackgroundColor();
    colors.flashing = false;
    
    if (!isBound()) return colors;
    if (!getBoolean(STATUS_COLOR_ENABLED)) return colors;
    
    // Down colors apply unless the session mode is 4. In that mode a down node falls through to
    // the status-flag check.
    if (isDown() && session().mode != 4)  
    {
      colors.fg = ColorMap.statusColorDownFg;
      colors.bg = ColorMap.statusColorDownBg;
      return colors;
    }
    
    DataSpecies value = get(BINDING).actualValue();
    if (value instanceof DsStatusFlags) 
    {
      DsStatusFlags statusFlags = (DsStatusFlags)value;
      
      // -1 means keep the default color
      ColorMap.getStatusColors(statusFlags, colors);
      if (colors.fg == -1) colors.fg = defaultFg;
      if (colors.bg == -1) colors.bg = defaultBg;
      
      // Flashing set by ColorMap survives only when flashingEnabled is on. A value that is not a
      // status flag keeps the default colors.
      if (!getBoolean(FLASHING_ENABLED)) 
        colors.flashing = false;
    }
    return colors;
  }

  /**
   * Default colors for the status logic; subclasses override these.
   */
  protected int getForegroundColor() { return -1; }
  protected int getBackgroundColor() { return -1; }

  protected void getCommands(Vector vec)
  {
    // An unbound node leaves vec as given. A bound node replaces its contents with the proxy
    // commands, or leaves it empty when the list is null.
    if (!isBound()) return;
    
    DsGxProxyCommands dsCmds = (DsGxProxyCommands)get(PROXY_COMMANDS);
    NodeCommand[] cmds = dsCmds.getCommands();

    vec.removeAllElements();
    if (cmds != null)
      for(int i=0; i<cmds.length; ++i)
        vec.addElement(cmds[i]);
  }
  
  public NodeCommandArg getCommandArg(NodeCommand cmd)
    throws Exception
  {
    // Asks the station prism for the command's argument on the bound source. The source is
    // identified by the swid from boundUrl, and the command by its id and sub id.
    Swid swid = new Swid(getUrl(BOUND_URL).getSwid());
    int cmdId = cmd.getId();
    int cmdSubId = cmd.getSubId();
    return session().prism().getCommandArg(swid, cmdId, cmdSubId);
  }
  
  protected void doCommandHook(final NodeCommandEvent event)
  {
    // Commands run on this node are handed to the current source.
    source.doCommand(event);
  }

////////////////////////////////////////////////////////////////
// Polling
////////////////////////////////////////////////////////////////
  
  long nextPollTime;         // next poll check
  
  public void pollRenew(final NodeCommandEvent event)
  {
    // Forwards the poll renew event to the current source.
    source.doCommand(event);
  }

  public boolean debugOn()
  {
    // Returns false instead of throwing when reading the property raises a NullPointerException.
    try { return getBoolean(DEBUG_ON); }
    catch(NullPointerException npe) { return false; }
  }
  
  public synchronized void clerkAdded()
  {
    // Counts attached clerks; polling runs only while the count is above zero.
    ++clerkCount;
    if (debugOn()) System.out.println("> ["+getSwid()+"] clerkAdded: " + clerkCount);
    checkPoll();
  }
  
  public synchronized void clerkRemoved()
  {
    --clerkCount;
    if (debugOn()) System.out.println("> ["+getSwid()+"] clerkRemoved: " + clerkCount);
    // Extra removals are clamped back to zero and reported.
    if (clerkCount < 0) 
    {
      clerkCount = 0;
      System.out.println("ERROR: " + getSwid() + " clerkCount below zero");      
    }    
    checkPoll();
  }
  
  private final synchronized void checkPoll()
  {
    try
    {
      // A non-zero nextPollTime means the node is on the poll list. Polling stops when the source
      // no longer offers poll renew or no clerk is left, and starts when renew is offered, a clerk
      // is attached and polling is off. Example: isPolled true, clerkCount 1 and nextPollTime 0
      // start polling; the same state with clerkCount 0 leaves polling off.
      boolean onPoll = nextPollTime != 0;
      
      if (!isPolled && onPoll)  { stopPolling(); return; }
      if (onPoll    && clerkCount <= 0)  { stopPolling(); return; }
      if (isPolled && !onPoll && clerkCount > 0) { startPolling(); return; }
    }
    catch(Exception e)
    {
      // Failures are printed rather than thrown, so callers such as clerkRemoved still complete.
      e.printStackTrace();
    }
  }
  
  private final synchronized void startPolling()
  {     
    if (debugOn()) System.out.println("> ["+getSwid()+"] Start Polling");
    
    // Makes the node due at once, and notifyAll wakes the poll thread early, so the first renew
    // does not wait up to POLL_SLEEP.
    nextPollTime = Nre.ticks();
    
    synchronized(pollLock)
    {
      pollLock.notifyAll();
    }
  }
  
  private final synchronized void stopPolling()
  {
    if (debugOn()) System.out.println("> ["+getSwid()+"] Stop Polling");
    
    // Zero takes the node off the poll list, and walkPollList skips it.
    nextPollTime = 0;
  }

////////////////////////////////////////////////////////////////
// Instance Member Variables
////////////////////////////////////////////////////////////////

  private GxSource source = new GxNoSource();
  /**
   * True when the source's proxy commands include the poll renew command (27).
   */
  private boolean isPolled;
  /**
   * Clerks attached to this node; clerkRemoved keeps it at zero or above.
   */
  private int clerkCount;
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  public NodeInfo getStaticInfo()
  {
    return nodeInfo;
  }

  protected GxSingleBinding(GxData data)
  {
    // data is the client data object that later casts expect; GxSpectrum passes a GxTisData.
    super(data);
  }
  
}
