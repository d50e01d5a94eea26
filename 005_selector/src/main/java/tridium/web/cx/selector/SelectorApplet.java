package tridium.web.cx.selector;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import tridium.util.StringFilter;
import tridium.web.pub.Lexicon;
import tridium.web.pub.TApplet;

public class SelectorApplet
  extends TApplet
  implements Runnable, ActionListener, ItemListener, TextListener
{

  static final String BUILD_MSG = "build";
  static final Color  BACKGROUND = new Color(0x8c8c8c);

////////////////////////////////////////////////////////////////
// Init
////////////////////////////////////////////////////////////////

  public void doStart()
  {
    lex = lexicon(getClass(), "selectorApplet.properties");
    title     = new TextField(lex.getText("untitled")+" "+new Date(), 40);
    logOnlyDescr = new Checkbox(lex.getText("logsOnlyDesc"), group, true);
    logOnlySwid = new Checkbox(lex.getText("logsOnlySwid"), group, false); 
    archiveOnly = new Checkbox(lex.getText("archivesOnly"), group, false);
    logAndArchive  = new Checkbox(lex.getText("logsAndArchives"), group, false);
    add       = new Button(lex.getText("add"));
    remove    = new Button(lex.getText("remove"));
    removeAll = new Button(lex.getText("removeAll"));
    chart     = new Button(lex.getText("chart"));
    htmlTable = new Button(lex.getText("htmlTable"));
    csvTable  = new Button(lex.getText("csvTable"));
    xmlTable  = new Button(lex.getText("xmlTable"));

    setBackground(BACKGROUND);
    Thread t = new Thread(this);
    t.start();
  }
      
  /**
   * Runs on its own thread from doStart(), so the applet can show a loading splash while the log
   * list downloads; the result reaches the UI only through msg and a repaint.
   */
  public void run()
  {
    msg = lex.getText("loading");
    repaint();
    
    // read log+archive list info
    try 
    {
      // fetch raw descr datastructure
      InputStream in = getUrl("/chart/loglist").openStream();
      DataInputStream din = new DataInputStream(in);
      // The server stream is a count followed by, per entry, swid, description, chartable flag,
      // archive flag, legend label and axis label, in that order; the reads must stay in step with
      // that layout.
      int count = din.readInt();
      logs = new LogSpec[count];
      for (int i=0; i<count; ++i)
      {
        String swid = din.readUTF();
        String desc = din.readUTF();
        // The stream sends chartable before archive, while the LogSpec constructor takes archive
        // before chartable, so these two locals are passed in swapped order on purpose.
        boolean chartable = din.readBoolean();
        boolean archive = din.readBoolean();
        logs[i] = new LogSpec(swid, desc, archive, chartable);
        logs[i].legendLabel = din.readUTF();
        logs[i].axisLabel   = din.readUTF();
      }
      din.close();

      // configure default labels if they weren't provided by server
      int n = logs.length;
      // Runs after the whole stream is read; a legend label from the server is replaced by the
      // description whenever one exists, and by the swid tail otherwise.
      for (int i=0; i<n; ++i)
      {
        LogSpec log = logs[i];
        String swid  = log.swid;
        if (log.description != null)
          log.legendLabel = log.description;
        else 
          log.legendLabel = swid.substring(swid.lastIndexOf('/'));
        if (log.axisLabel == null) 
          log.axisLabel = "?";
      }      

      // once ready, the next paint builds our panels
      msg = BUILD_MSG;
    }
    catch(Exception e)
    {
      // Any failure, including a short or malformed stream, leaves the applet on the "cannot load"
      // splash and never builds the panels.
      e.printStackTrace();
      msg = lex.getText("cannotLoad");
    }
    repaint();
  }

////////////////////////////////////////////////////////////////
// Painting
////////////////////////////////////////////////////////////////
        
  public void update(Graphics g) { paint(g); }

  /**
   * While msg is non-null only the splash is drawn, so no component is painted before build() has
   * laid them out.
   */
  public void paint(Graphics g)
  { 
    // The identity check matches only the BUILD_MSG constant set by run(), never a localized
    // message that happens to read "build"; clearing msg first makes the build happen exactly
    // once, on the paint thread rather than the loader thread.
    if (msg == BUILD_MSG)    // build first time within paint thread
    { 
      msg = null;
      build();
      super.paint(g);
    }
    else if (msg != null)
    {
      paintSplash(g, msg);
      return;
    }
    super.paint(g);
  }
  
////////////////////////////////////////////////////////////////
// Build
////////////////////////////////////////////////////////////////

  void build()
  {
    // lists
    logList.setMultipleMode(true);
    addListeners();

    // filter panel
    Panel filters = buildFilters();

    // chart attributes panel
    Panel chartConfig = buildChartConfig();

    // select actions
    Panel selectActions = buildSelectActions();
    
    // select config
    Panel selectConfig = buildSelectConfig();
    
    // action buttons panel
    Panel actions = buildActions();
        
    // layout
    Panel top = initGridBag();
    // Row 0 holds the chart settings and row 1 the filters, both in one grid bag; initGridBag()
    // must be called before these adds because they use the shared gbl and gbc.
    add(top, 0, null,  chartConfig);
    add(top, 1, null, filters);
    
    // The grid bag is wrapped in a left-aligned flow panel so it keeps its preferred size instead
    // of stretching across the north edge.
    Panel top2 = new Panel(new FlowLayout(FlowLayout.LEFT));
    top2.add(top);
    
    Panel aboveActions = new Panel(new BorderLayout());
    aboveActions.add(selectActions, BorderLayout.NORTH);
    aboveActions.add(selectConfig, BorderLayout.SOUTH);
    
    Panel right = new Panel(new BorderLayout());
    right.add(selectedList, BorderLayout.CENTER);
    right.add(aboveActions, BorderLayout.SOUTH);
    
    Panel center = new Panel(new GridLayout(1, 2, 5, 0));
    center.add(logList);      
    center.add(right);
    
    setLayout(new BorderLayout());
    add(top2, BorderLayout.NORTH);
    add(center, BorderLayout.CENTER);
    add(actions, BorderLayout.SOUTH);
    
    // init param values
    initParams();
    
    // layout
    validate();
    // Fills both lists from the loaded logs once layout is done; logs must be non-null here, which
    // run() guarantees before it sets BUILD_MSG.
    updateLogList();
    updateSelectedList();
  }
        
  void initParams()
  {
    String filterVal = getParameter("swidFilter");
    if (filterVal != null) filter.setText(filterVal);
    
    String selectionVal = getParameter("selectionFilter");
    if (selectionVal != null)
    {
      // An unrecognised selectionFilter value is ignored and the default, descriptions only, stays
      // checked.
      if (selectionVal.equals("logOnlyDescr")) 
        logOnlyDescr.setState(true);
      else if (selectionVal.equals("logOnlySwid"))
        logOnlySwid.setState(true);
      else if (selectionVal.equals("archiveOnly"))
        archiveOnly.setState(true);
      else if (selectionVal.equals("logAndArchive"))
        logAndArchive.setState(true);
    }

    String titleVal = getParameter("title");
    if (titleVal != null) title.setText(titleVal);

    String startVal = getParameter("start");
    if (startVal != null) start.setText(startVal);

    String endVal = getParameter("end");
    if (endVal != null) end.setText(endVal);

    String legendVal = getParameter("legendLabel");
    if (legendVal != null) legendLabel.setText(legendVal);

    String axisVal = getParameter("axisLabel");
    if (axisVal != null) axisLabel.setText(axisVal);
  }
  
////////////////////////////////////////////////////////////////
// Lists
////////////////////////////////////////////////////////////////
  
  void addListeners()
  {
    logList.addItemListener(this);
    selectedList.addItemListener(this);
    
    logOnlyDescr.addItemListener(this);
    logOnlySwid.addItemListener(this);
    archiveOnly.addItemListener(this);
    logAndArchive.addItemListener(this);
    
    filter.addTextListener(this);
    
    legendLabel.addTextListener(this);
    axisLabel.addTextListener(this);
    
    start.addTextListener(this);
    end.addTextListener(this);

    add.addActionListener(this);
    remove.addActionListener(this);
    removeAll.addActionListener(this);

    chart.addActionListener(this);
    htmlTable.addActionListener(this);
    csvTable.addActionListener(this);
    xmlTable.addActionListener(this);

    // The output buttons start disabled; updateSelectedList() enables them according to how many
    // logs are selected.
    chart.setEnabled(false);
    htmlTable.setEnabled(false);
    csvTable.setEnabled(false);
    xmlTable.setEnabled(false);
  }
  
////////////////////////////////////////////////////////////////
// Panes
////////////////////////////////////////////////////////////////
    
  Panel buildChartConfig()
  {
    Panel p = initGridBag();
    add(p, 0, lex.getText("title"), title);
    add(p, 1, lex.getText("startTime"), start);
    add(p, 2, lex.getText("endTime"), end);
    return p;
  }
  
  Panel buildFilters()
  {
    Panel c = new Panel(new GridLayout(2, 2));
    c.add(logOnlyDescr);
    c.add(logOnlySwid);
    c.add(archiveOnly); 
    c.add(logAndArchive);
    
    Panel f = new Panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    f.add(new Label(lex.getText("filter")));
    f.add(filter);
    
    Panel p = initGridBag();
    add(p, 0, null, c);
    add(p, 1, null, f);
    return p;
  }
  
  Panel buildSelectActions()
  {
    Panel b = new Panel(new GridLayout(1, 3, 5, 5));
    b.add(add);
    b.add(remove);
    b.add(removeAll);

    Panel p = new Panel();
    p.add(b);
    return p;
  }
  
  Panel buildSelectConfig()
  {
    Panel p = initGridBag();
    add(p, 0, lex.getText("legendLabel"), legendLabel);
    add(p, 1, lex.getText("axisLabel"), axisLabel);
    return p;
  }

  Panel buildActions()
  {
    Panel b = new Panel(new GridLayout(1, 4, 10, 5));
    b.add(chart);
    b.add(htmlTable);
    b.add(csvTable);
    b.add(xmlTable);

    Panel p = new Panel();
    p.add(b);
    return p;
  }
  
////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  Panel initGridBag()
  {
    // Each call replaces the shared layout and constraints, so a panel must be completely filled
    // with add() before the next initGridBag() call.
    this.gbl = new GridBagLayout();
    this.gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = gbc.gridheight = 1;
    gbc.insets.right = 5;
    return new Panel(gbl);
  }
  
  /**
   * Places an optional label in column 0 and the component after it, so a row is either label plus
   * field (columns 0 and 1) or the component alone in column 0.
   */
  void add(Panel p, int gridY, String label, Component c)
  {
    gbc.gridy = gridY;
    
    int x = 0;
    if (label != null)
    {
      Label l = new Label(label);
      gbc.gridx = x++;
      gbl.setConstraints(l, gbc);
      p.add(l);
    }
    gbc.gridx = x++;
    gbl.setConstraints(c, gbc);
    p.add(c);
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  boolean checkTimes()
  {
    // Both fields are checked, without short-circuiting, so each invalid field gets highlighted,
    // not just the first.
    boolean a = checkTime(start);
    boolean b = checkTime(end);
    return a && b;
  }
  
  /**
   * A bad time is shown in white on red; the colours are restored only by textValueChanged when
   * the field is edited again.
   */
  boolean checkTime(TextField t)
  {
    boolean ok = checkTime(t.getText());
    if (!ok) 
    {
      t.setForeground(Color.white);
      t.setBackground(Color.red);
    }
    return ok;
  }
  
  /**
   * Accepts an empty string, meaning no bound, or "year-month-day" then "T" then "hour:min", for
   * example "2001-5-3T14:30"; any parse error, a missing 'T' or missing token counts as invalid.
   */
  boolean checkTime(String s)
  {
    try
    {
      if (s.length() == 0) return true;
      
      int t = s.indexOf('T');
      String d = s.substring(0, t);
      String time = s.substring(t+1);
      
      // year, month, day
      StringTokenizer st = new StringTokenizer(d, "-");
      int year  = Integer.parseInt(st.nextToken());
      int month = Integer.parseInt(st.nextToken());
      int day   = Integer.parseInt(st.nextToken());
      if (st.hasMoreTokens()) return false;
      
      // validate
      if (year  < 1970) return false;      
      // Only upper bounds are tested here; the year is the only value with a lower limit.
      if (month > 12)   return false;      
      if (day   > 31)   return false;      
      
      // hour, min
      st = new StringTokenizer(time, ":");
      int hour = Integer.parseInt(st.nextToken());
      int min  = Integer.parseInt(st.nextToken());
      if (st.hasMoreTokens()) return false;      
      
      // validate
      if (hour > 24)    return false;      
      if (min  > 60)    return false;      
      
      return true;
    }
    catch (Exception e) { return false; }
  }
  
////////////////////////////////////////////////////////////////
// Listeners
////////////////////////////////////////////////////////////////

  /*****************************************************
  * TextListener
  *****************************************************/
  
  public void textValueChanged(TextEvent evt)
  {
    Object src = evt.getSource();
    if (src == filter)
      updateLogList();
     
    // Label edits are written straight into the LogSpec selected in the right-hand list, so they
    // travel with that log into the chart request.
    if (src == legendLabel) 
    {
      LogSpec log = (LogSpec)selectedList.selectedItem();
      if (log != null) log.legendLabel = legendLabel.getText(); 
    }
    else if (src == axisLabel) 
    {
      LogSpec log = (LogSpec)selectedList.selectedItem();
      if (log != null) log.axisLabel = axisLabel.getText(); 
    }
    else if (src == start)
    {
      // Editing a start or end time clears any red error highlight by copying the filter field's
      // normal colours.
      if (filter != null)
      {
        start.setForeground(filter.getForeground());
        start.setBackground(filter.getBackground());
      }
    }
    else if (src == end)
    {
      if (filter != null)
      {
        end.setForeground(filter.getForeground());
        end.setBackground(filter.getBackground());
      }
    }    
  }

  /*****************************************************
  * ItemListener
  *****************************************************/

  public void itemStateChanged(ItemEvent evt)
  {
    Object src = evt.getSource();
    if (src == logList)
    {
      // Add is enabled only while something is selected in the source list.
      add.setEnabled(logList.selectedCount() > 0);
    }
    else if (src == selectedList)
    {
      remove.setEnabled(selectedList.selectedCount() > 0);
      // Shows the clicked log's labels for editing, or clears and disables the label fields when
      // nothing is selected.
      updateSelectedConfig((LogSpec)selectedList.selectedItem());
    }
    else if (src == logOnlyDescr || 
      src == logOnlySwid || 
      src == archiveOnly ||
      src == logAndArchive)
    {
      // A different mode can change both which logs are listed and how their text reads.
      updateLogList();
      updateSelectedList();
    }
  }

  /*****************************************************
  * ActionListener
  *****************************************************/

  public void actionPerformed(ActionEvent evt)
  {
    Object src = evt.getSource();
    if (src == add)
    {
      // move items from logList to selectedList
      LogSpec[] selected = (LogSpec[])logList.selectedItems();
      // Selection is stored as a flag on each LogSpec; updateSelectedList() rebuilds the
      // right-hand list from those flags.
      for (int i=0; i<selected.length; ++i)
        selected[i].isSelected = true;
      
      // update
      logList.deselectAll();
      updateSelectedList();
      return;
    }

    if (src == remove)
    {
      // move items from selectedList to logList
      LogSpec log = (LogSpec)selectedList.selectedItem();
      log.isSelected = false;
      
      // update
      selectedList.deselectAll();
      updateSelectedList();
      return;
    }
        
    if (src == removeAll)
    {
      LogSpec[] list = logs;
      for (int i=0; i<list.length; ++i)
        list[i].isSelected = false;
      
      // update
      updateSelectedList();
      return;
    }
    
    if (src == chart)
    {
      // Nothing is sent while either time field is invalid; the bad field is already highlighted.
      if (checkTimes() == false) return;      
      doChart();
      return;
    }
    
    if (src == htmlTable)
    {
      if (checkTimes() == false) return;            
      doTable("text/html");
      return;
    }

    if (src == csvTable)
    {
      if (checkTimes() == false) return;                  
      doTable("text/comma-separated-values");
      return;
    }

    if (src == xmlTable)
    {
      if (checkTimes() == false) return;                  
      doTable("text/xml");
      return;
    }
    
  }
  
////////////////////////////////////////////////////////////////
// LogList
////////////////////////////////////////////////////////////////

  boolean listBySwid() { return !logOnlyDescr.getState(); }
  
  void updateLogList()
  {
    // iterate through descr and create set w/ 
    // log entries that match current filter setting 
    StringFilter f = new StringFilter(filter.getText()+"*");
    // Descriptions-only and swid-only both list plain logs only; archive-only lists archives only;
    // the last mode lists both.
    boolean allowLogs     = !archiveOnly.getState(); 
    boolean allowArchives = archiveOnly.getState() || logAndArchive.getState(); 
    Vector v = new Vector();
    for (int i=0; i<logs.length; ++i)
    {
      LogSpec log = logs[i];
      
      if ((log.isArchive == false && allowLogs == false) ||
          (log.isArchive == true  && allowArchives == false)) 
        continue;
      
      String target = log.getText(this, false);
      if (f.passesFilter(target))
        v.addElement(logs[i]);
    }
  
    // copy into array and sort
    LogSpec[] res = new LogSpec[v.size()];
    v.copyInto(res);
    sortLogList(res);
    
    // update list
    logList.removeAll();
    for (int i=0; i<res.length; ++i)
      logList.addItem(res[i]);
    logList.invalidate();
    logList.validate();
    // Rebuilding the list drops its selection, so add is disabled until the user picks again.
    add.setEnabled(false);
  }
  
  /**
   * Shell sort with gaps n/2, n/4, ... 1; for 10 entries the gaps are 5, 2 and 1. It sorts in
   * place by the same text the list displays.
   */
  void sortLogList(LogSpec[] list)
  {
    int n = list.length;
    for (int gap = n/2; gap >= 1; gap = gap/2)
      for (int i = gap; i < n; ++i)
        for (int j = i; j >= gap && compareTo(list[j-gap], list[j]) > 0; j -= gap) 
        {
          LogSpec t = list[j]; 
          list[j] = list[j-gap]; 
          list[j-gap] = t;
        }
  }
  
  int compareTo(LogSpec a, LogSpec b)
  {
    String sa = a.getText(this, false);
    String sb = b.getText(this, false);
    return sa.compareTo(sb);
  }

////////////////////////////////////////////////////////////////
// SelectedList
////////////////////////////////////////////////////////////////

  void updateSelectedList()
  {
    // clear current contents
    selectedList.removeAll();

    // iterate through original list build up
    // selectedList w/ those items marked 
    // as selected
    boolean chartable = true;
    for (int i=0; i<logs.length; ++i)
    {
      if (logs[i].isSelected == false) continue;
      // Chart is offered only when every selected log is chartable and at least one is selected;
      // the table outputs need exactly one.
      if (logs[i].isChartable == false) chartable = false;
      selectedList.addItem(logs[i]);
    }
    
    // reset
    remove.setEnabled(false);
    updateSelectedConfig(null);
    selectedList.invalidate();
    selectedList.validate();

    // update buttons
    int n = selectedList.items.size();
    chart.setEnabled(chartable && n > 0);
    htmlTable.setEnabled(n == 1);
    csvTable.setEnabled(n == 1);
    xmlTable.setEnabled(n == 1);
  }
  
  void updateSelectedConfig(LogSpec config)
  {
    boolean enabled = config != null;
    legendLabel.setEnabled(enabled);
    axisLabel.setEnabled(enabled);
    
    if (config == null) 
    {
      legendLabel.setText("");
      axisLabel.setText("");     
    }
    else 
    {
      legendLabel.setText(config.legendLabel);
      axisLabel.setText(config.axisLabel);
    }
  }
  
////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  void doTable(String contentType)
  {
    try
    {
      // The table buttons are enabled only when exactly one log is selected, so this is that
      // single log.
      LogSpec log = (LogSpec)selectedList.items.firstElement();
      String s = start.getText();
      String e = end.getText();
      // Empty start or end fields are left out of the query, leaving that side unbounded.
      String file = log.isArchive ? "/archive/fetch?" : "/log/fetch?";
      String url = file + "swid=" + log.swid;
      url += "&content-type="+contentType;
      if (s.length() > 0) url = url + "&after=" + s;
      if (e.length() > 0) url = url + "&before=" + e;

      URL docBase = getDocumentBase();
      URL loc = new URL(docBase, url);
      showDocument(loc, "_self");      
    }
    catch (Exception e) { e.printStackTrace(); }
  }
  
  void doChart()
  {
    try
    {
      // code chart data
      LogSpec[] list = new LogSpec[selectedList.items.size()];
      selectedList.items.copyInto(list);
      ChartConfig config = new ChartConfig();
      config.logs = list;
      config.title = this.title.getText();
      config.start = this.start.getText();
      config.end   = this.end.getText();
      
      // write data to buffer
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The request body mirrors the load format of run(): title, start, end, count, then per log
      // swid, description, archive flag, chartable flag, legend and axis labels.
      DataOutputStream din = new DataOutputStream(out);
      din.writeUTF(config.title);
      din.writeUTF(config.start);
      din.writeUTF(config.end);
      din.writeInt(config.logs.length);
      for (int i=0; i<config.logs.length; ++i)
      {
        din.writeUTF(config.logs[i].swid);
        din.writeUTF(config.logs[i].description);
        din.writeBoolean(config.logs[i].isArchive);
        din.writeBoolean(config.logs[i].isChartable);
        din.writeUTF(config.logs[i].legendLabel);
        din.writeUTF(config.logs[i].axisLabel);
      }
      din.close();
      byte[] buf = out.toByteArray();
      
      // send binary data to server
      URL docBase = getDocumentBase();
      URL loc = new URL(docBase, "/chart/selectPost");
      URLConnection cxn = loc.openConnection();
      cxn.setDoInput(true);
      cxn.setDoOutput(true);
      cxn.setUseCaches(false);
      cxn.setRequestProperty("Content-Type", "application/x-tridium-chart-selectPost");
      cxn.setRequestProperty("Content-Length", ""+buf.length);
      OutputStream sout = cxn.getOutputStream();
      sout.write(buf);
      sout.close();
      
      // read response to get cache id
      BufferedReader rin = new BufferedReader(new InputStreamReader(cxn.getInputStream()));
      // The server answers with a cache id on its first line; the page then navigates to the
      // stored chart configuration under that id.
      int cacheId = Integer.parseInt(rin.readLine());

      // redirect
      docBase = getDocumentBase();
      loc = new URL(docBase, "/chart/cacheConfig?id=" + cacheId);
      showDocument(loc, "_self");      
    }
    catch (Exception e) { e.printStackTrace(); }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  // localized text
  Lexicon lex;
  
  // data
  String msg;
  LogSpec[] logs;
  Vector selection = new Vector();
  
  // lists
  MyList logList       = new MyList(this, false);
  MyList selectedList  = new MyList(this, true);

  // filters 
  CheckboxGroup group = new CheckboxGroup();
  Checkbox logOnlyDescr,
            logOnlySwid,
            archiveOnly, 
            logAndArchive;
  TextField filter = new TextField("", 35);
            
  // chart config
  TextField title, start = new TextField(25), end = new TextField(25);
  boolean startOk = true, endOk = true;
  
  // selected buttons
  Button add, remove, removeAll;

  // selected config
  TextField legendLabel = new TextField(20);
  TextField axisLabel = new TextField(20);

  // action buttons
  Button chart, htmlTable, csvTable, xmlTable;

  // layout
  GridBagLayout gbl;
  GridBagConstraints gbc;

}
