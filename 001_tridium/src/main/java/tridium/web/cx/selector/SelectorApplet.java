/*
 * Applet that downloads the list of logs and archives, lets the user filter and pick entries, and
 * then opens a chart or table page for them. doStart creates the widgets and starts a thread whose
 * run method reads the list and sets msg. paint shows msg as a splash until it equals BUILD_MSG,
 * then builds the layout once. Selection lives in the isSelected flag of each shared LogSpec in
 * logs, and both MyList views are rebuilt from that array after every change. The action buttons
 * validate the time fields before doTable or doChart navigates.
 */
package tridium.web.cx.selector;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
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

/**
 * SelectorApplet provides a visual mechanism to select log/archive 
 * names and submit the results back to the server for
 * creation of chart or table.
 *
 */
public class SelectorApplet
  extends TApplet
  implements Runnable, ActionListener, ItemListener, TextListener
{

/////////////////////////////////////////////////////////////////
// Constants
/////////////////////////////////////////////////////////////////

  final static String BUILD_MSG = "build";
  final static Color  BACKGROUND   = new Color(0x8c8c8c);

/////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////

  Lexicon lex;
  
  /**
   * While non-null, paint shows this as a splash; run sets it to the BUILD_MSG constant object
   * itself, which paint detects by identity.
   */
  String msg;
  /**
   * The same LogSpec objects are added to both lists, so flags and labels changed through one list
   * show up in the other and in what doChart sends.
   */
  LogSpec[] logs;
  Vector selection = new Vector();
  /**
   * Entries available to add; multiple selection is turned on in build, and rows carry the suffix
   * only in the logs-and-archives mode.
   */
  MyList logList = new MyList(this, false);
  /**
   * Chosen entries, always shown with the suffix; left in single-selection mode, so selectedItem
   * names the one entry that remove and the label fields act on.
   */
  MyList selectedList = new MyList(this, true);

  CheckboxGroup g1 = new CheckboxGroup();
  Checkbox logOnlyDescr;
  Checkbox logOnlySwid;
  Checkbox archiveOnly;
  Checkbox logAndArchive;

  TextField filter = new TextField("", 35);
  TextField title;
  TextField start = new TextField(25);
  TextField end = new TextField(25);
  boolean   startOk = true;
  boolean   endOk = true;

  Button add;
  Button remove;
  Button removeAll;

  TextField legendLabel = new TextField(20);
  TextField axisLabel   = new TextField(20);

  Button chart;
  Button htmlTable;
  Button csvTable;
  Button xmlTable;

  GridBagLayout gbl;
  GridBagConstraints gbc;

/////////////////////////////////////////////////////////////////
// Init
/////////////////////////////////////////////////////////////////

  public void doStart()
  {
    // The lexicon must be loaded first, because every widget label below is read from it.
    lex =
      lexicon(getClass(), "selectorApplet.properties");
    title     = new TextField(lex.getText("untitled") + " " + new Date(), 40);
    logOnlyDescr = new Checkbox(lex.getText("logsOnlyDesc"), g1, true);
    logOnlySwid = new Checkbox(lex.getText("logsOnlySwid"), g1, false);
    archiveOnly = new Checkbox(lex.getText("archivesOnly"), g1, false);
    logAndArchive = new Checkbox(lex.getText("logsAndArchives"), g1, false);
    add       = new Button(lex.getText("add"));
    remove    = new Button(lex.getText("remove"));
    removeAll = new Button(lex.getText("removeAll"));
    chart     = new Button(lex.getText("chart"));
    htmlTable = new Button(lex.getText("htmlTable"));
    csvTable  = new Button(lex.getText("csvTable"));
    xmlTable  = new Button(lex.getText("xmlTable"));

    setBackground(BACKGROUND);
    // The list is fetched on a separate thread; the UI is built later, from paint, only after run
    // reports success.
    new Thread(this).start();
  }

  /**
   * Fetch the list of logs and archives from the server
   */
  public void run()
  {
    msg = lex.getText("loading");
    repaint();

    try
    {
      // The reply is binary: an int count, then for each entry swid, description, archive flag,
      // chartable flag, legend label and axis label, read in exactly this order.
      InputStream c = getUrl("/chart/loglist").openStream();
      DataInputStream in = new DataInputStream(c);
      int size = in.readInt();
      logs = new LogSpec[size];
      for (int i=0; i<size; ++i)
      {
        String swid  = in.readUTF();
        String descr = in.readUTF();
        boolean isArchive = in.readBoolean();
        boolean isChartable = in.readBoolean();
        // The constructor takes chartable before archive, the reverse of the order in which they
        // are read.
        logs[i] = new LogSpec(swid, descr, isChartable, isArchive);
        logs[i].legendLabel = in.readUTF();
        logs[i].axisLabel = in.readUTF();
      }
      in.close();

      // Second pass: a non-null description replaces the legend label sent by the server;
      // otherwise the label becomes the swid from its last slash onward, so a/b/c gives /c.
      for (int i=0; i<logs.length; ++i)
      {
        LogSpec log = logs[i];
        String swid = log.swid;

        // legend label defaults to description or swid
        if (log.description != null)
          log.legendLabel = log.description;
        else
          log.legendLabel = swid.substring(swid.lastIndexOf('/'));

        // default axis label
        if (log.axisLabel == null)
          log.axisLabel = "?";
      }

      // The next paint call will build the UI.
      msg = BUILD_MSG;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // On any read failure the splash keeps showing this text and build never runs.
      msg = lex.getText("cannotLoad");
    }
    repaint();
  }

  /**
   * Overridden so repaints skip the default background clear before painting.
   */
  public void update(Graphics g) { paint(g); }
  
  public void paint(Graphics g)
  {
    // msg is reset before build, so the layout is built only on the first paint that follows a
    // successful load.
    if (msg == BUILD_MSG)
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

/////////////////////////////////////////////////////////////////
// Build
/////////////////////////////////////////////////////////////////

  void build()
  {
    logList.setMultipleMode(true);
    // Also disables the action buttons until updateSelectedList decides whether they apply.
    addListeners();

    Panel filters = buildFilters();
    Panel chartConfig = buildChartConfig();
    Panel selectActions = buildSelectActions();
    Panel selectConfig = buildSelectConfig();
    Panel actions = buildActions();

    // initGridBag replaces the shared gbl and gbc fields, and the helper add uses whichever was
    // set last, so a panel's add calls must come after its own initGridBag and before the next one
    // starts.
    Panel gb = initGridBag();
    add(gb, 0, null, chartConfig);
    add(gb, 1, null, filters);

    // assemble layout
    Panel top = new Panel(new FlowLayout(FlowLayout.LEFT));
    top.add(gb);

    Panel right = new Panel(new BorderLayout());
    right.add(selectActions, BorderLayout.NORTH);
    right.add(selectConfig, BorderLayout.SOUTH);

    Panel selectedPanel = new Panel(new BorderLayout());
    selectedPanel.add(selectedList, BorderLayout.CENTER);
    selectedPanel.add(right, BorderLayout.SOUTH);

    Panel center = new Panel(new GridLayout(1, 2, 5, 0));
    center.add(logList);
    center.add(selectedPanel);

    setLayout(new BorderLayout());
    add(top, BorderLayout.NORTH);
    add(center, BorderLayout.CENTER);
    add(actions, BorderLayout.SOUTH);

    // setup initial params
    initParams();

    // update what we see
    validate();
    updateLogList();
    updateSelectedList();
  }

  void initParams()
  {
    String x;

    x = getParameter("swidFilter");
    if (x != null) filter.setText(x);

    // An unrecognised value changes nothing, and the description radio stays selected.
    x = getParameter("selectionFilter");
    if (x != null)
    {
      if      (x.equals("logOnlyDescr")) logOnlyDescr.setState(true);
      else if (x.equals("logOnlySwid")) logOnlySwid.setState(true);
      else if (x.equals("archiveOnly")) archiveOnly.setState(true);
      else if (x.equals("logAndArchive")) logAndArchive.setState(true);
    }

    x = getParameter("title");
    if (x != null) title.setText(x);

    x = getParameter("start");
    if (x != null) start.setText(x);

    x = getParameter("end");
    if (x != null) end.setText(x);

    x = getParameter("legendLabel");
    if (x != null) legendLabel.setText(x);

    x = getParameter("axisLabel");
    if (x != null) axisLabel.setText(x);
  }

  void addListeners()
  {
    // listeners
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

    // buttons are disabled until there is work to do
    chart.setEnabled(false);
    htmlTable.setEnabled(false);
    csvTable.setEnabled(false);
    xmlTable.setEnabled(false);
  }
  
  Panel buildChartConfig()
  {
    Panel out = initGridBag();
    add(out, 0, lex.getText("title"), title);
    add(out, 1, lex.getText("startTime"), start);
    add(out, 2, lex.getText("endTime"), end);
    return out;
  }

  Panel buildFilters()
  {
    // selected panel
    Panel selected = new Panel(new GridLayout(2,2));
    selected.add(logOnlyDescr);
    selected.add(logOnlySwid);
    selected.add(archiveOnly);
    selected.add(logAndArchive);

    // filter
    Panel filterPanel = new Panel(new FlowLayout(FlowLayout.LEFT,0,0));
    filterPanel.add(new Label(lex.getText("filter")));
    filterPanel.add(filter);

    // layout
    Panel out = initGridBag();
    add(out, 0, null, selected);
    add(out, 1, null, filterPanel);
    return out;
  }

  Panel buildSelectActions()
  {
    Panel row = new Panel(new GridLayout(1,3,5,5));
    row.add(add);
    row.add(remove);
    row.add(removeAll);
    Panel p = new Panel();
    p.add(row);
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
    Panel row = new Panel(new GridLayout(1,4,10,5));
    row.add(chart);
    row.add(htmlTable);
    row.add(csvTable);
    row.add(xmlTable);
    Panel p = new Panel();
    p.add(row);
    return p;
  }

  /**
   * Init a new panel/gridbag
   */
  Panel initGridBag()
  {
    // Stored in fields rather than returned, so the helper add can reach the layout of the panel
    // being built now.
    gbl = new GridBagLayout();
    gbc = new GridBagConstraints();

    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    // Leaves a gap between a label and the component that follows it.
    gbc.insets.right = 5;  // pad x for labels

    return new Panel(gbl);
  }

  /**
   * If label is not null, then it is a text label, followed
   * by component in the same row.  If label is null, component
   * stands alone
   */
  void add(Panel panel, int gridRow, String label, Component c)
  {
    // With a label, the label takes column 0 and the component column 1; without one, the
    // component takes column 0.
    gbc.gridy = gridRow;
    int gridCol = 0;
    if (label != null)
    {
      Label l = new Label(label);
      gbc.gridx = gridCol++;
      gbl.setConstraints(l, gbc);
      panel.add(l);
    }
    gbc.gridx = gridCol++;
    gbl.setConstraints(c, gbc);
    panel.add(c);
  }

/////////////////////////////////////////////////////////////////
// Time Validation
/////////////////////////////////////////////////////////////////

  boolean checkTimes()
  {
    // Both fields are checked before combining the results, so each invalid field is marked red,
    // not only the first.
    boolean a = checkTime(start);
    boolean b = checkTime(end);
    return a && b;
  }

  boolean checkTime(TextField f)
  {
    // Marks a bad field white on red; textValueChanged restores the colours when that field is
    // edited.
    boolean ok = checkTime(f.getText());
    if (!ok)
    {
      f.setForeground(Color.white);
      f.setBackground(Color.red);
    }
    return ok;
  }

  /**
   * Accepts an empty string or the form year-month-dayThour:minute. A value without T makes
   * indexOf return -1, substring throws, and the catch returns false; missing or non-numeric parts
   * also throw and end up as false.
   */
  boolean checkTime(String val)
  {
    try
    {
      if (val.length() == 0)
        return true;

      int i = val.indexOf('T');
      String date = val.substring(0, i);
      String time = val.substring(i+1);

      StringTokenizer st = new StringTokenizer(date, "-");
      int year  = Integer.parseInt(st.nextToken());
      int month = Integer.parseInt(st.nextToken());
      int day   = Integer.parseInt(st.nextToken());
      // An extra date or time part, such as seconds, is rejected.
      if (st.hasMoreTokens()) return false;

      // Only these bounds are applied: year at least 1970, month up to 12, day up to 31, hour up
      // to 24, minute up to 60.
      if (year < 1970) return false;
      if (month > 12) return false;
      if (day > 31) return false;

      st = new StringTokenizer(time, ":");
      int hour  = Integer.parseInt(st.nextToken());
      int min  = Integer.parseInt(st.nextToken());
      if (st.hasMoreTokens()) return false;

      if (hour > 24) return false;
      if (min > 60) return false;

      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

/////////////////////////////////////////////////////////////////
// Events
/////////////////////////////////////////////////////////////////

  public void textValueChanged(TextEvent evt)
  {
    Object source = evt.getSource();

    if (source == filter)
    {
      // Each keystroke in the filter rebuilds the available list.
      updateLogList();
    }

    if (source == legendLabel)
    {
      // Label edits are written straight into the selected LogSpec, which doChart later sends.
      LogSpec x = selectedList.selectedItem();
      if (x != null)
        x.legendLabel = legendLabel.getText();
    }
    else if (source == axisLabel)
    {
      LogSpec x = selectedList.selectedItem();
      if (x != null)
        x.axisLabel = axisLabel.getText();
    }

    else if (source == start)
    {
      if (filter != null)
      {
        // Editing a time field copies back the filter field's colours, undoing the red marking
        // from checkTime.
        this.start.setForeground(filter.getForeground());
        this.start.setBackground(filter.getBackground());
      }
    }

    else if (source == end)
    {
      if (filter != null)
      {
        this.end.setForeground(filter.getForeground());
        this.end.setBackground(filter.getBackground());
      }
    }

  }

  public void itemStateChanged(ItemEvent evt)
  {
    Object source = evt.getSource();
    if (source == logList)
    {
      add.setEnabled(logList.selectedCount() > 0);
    }
    else if (source == selectedList)
    {
      remove.setEnabled(selectedList.selectedCount() > 0);
      // Loads the entry's labels into the label fields, or clears and disables them when nothing
      // is selected.
      updateSelectedConfig(selectedList.selectedItem());
    }

    else if (source == logOnlyDescr ||
             source == logOnlySwid ||
             source == archiveOnly ||
             source == logAndArchive)
    {
      // update props
      updateLogList();
      // The radio choice changes both which entries pass and the row text from getText, so both
      // lists are rebuilt.
      updateSelectedList();
    }
  }

  public void actionPerformed(ActionEvent evt)
  {
    Object source = evt.getSource();
    if (source == add)
    {
      // Only flags are set; updateSelectedList then lists chosen entries in the order of logs, not
      // the order they were clicked.
      LogSpec[] add = logList.selectedItems();
      for (int i=0; i<add.length; ++i)
        add[i].isSelected = true;
      logList.deselectAll();
      updateSelectedList();
      return;
    }
    
    if (source == remove)
    {
      // The remove button is enabled only while the single-selection list has a selected row, so
      // selectedItem is non-null here.
      selectedList.selectedItem().isSelected = false;
      selectedList.deselectAll();
      updateSelectedList();
    }

    else if (source == removeAll)
    {
      // Clears every entry, including those the current filter hides.
      for (int i=0; i<logs.length; ++i)
        logs[i].isSelected = false;
      updateSelectedList();
      return;
    }
    
    else if (source == chart)
    {
      // Nothing is sent if either time field fails validation.
      if (!checkTimes()) return;
      doChart();
    }

    else if (source == htmlTable)
    {
      if (!checkTimes()) return;
      doTable("text/html");
    }

    else if (source == csvTable)
    {
      if (!checkTimes()) return;
      doTable("text/comma-separated-values");
    }
    
    else if (source == xmlTable)
    {
      if (!checkTimes()) return;
      doTable("text/xml");
    }
  }

/////////////////////////////////////////////////////////////////
// Updates
/////////////////////////////////////////////////////////////////

  boolean listBySwid()
  {
    // True for all radio choices except the description one.
    return !logOnlyDescr.getState();
  }

  void updateLogList()
  {
    // The filter text is passed to StringFilter with a trailing * appended.
    StringFilter f = new StringFilter(filter.getText()+"*");
    // Descr or swid mode: logs only; archive mode: archives only; both mode: both flags are true.
    boolean isLog      = !archiveOnly.getState();
    boolean isArchive  =  archiveOnly.getState() || logAndArchive.getState();

    // first loop we build a pass
    Vector vlogs = new Vector();
    for (int i=0; i<logs.length; ++i)
    {
      // is proper log type
      LogSpec log = logs[i];
      if (!((!log.isArchive && isLog) || (log.isArchive && isArchive)))
        continue;

      // The filter is matched against the row text without the suffix.
      if (!f.passesFilter(log.getText(this,false))) continue;

      // we have a keeper
      vlogs.addElement(logs[i]);
    }

    // now we can make array and sort
    LogSpec[] alogs = new LogSpec[vlogs.size()];
    vlogs.copyInto(alogs);
    // Sorted before the rows are added, because MyList keeps rows and items at matching indexes.
    sortLogList(alogs);

    // now we can build list
    logList.removeAll();
    for (int i=0; i<alogs.length; ++i)
      logList.addItem(alogs[i]);
    logList.invalidate();
    logList.validate();

    // nothing selected
    add.setEnabled(false);
  }

  void sortLogList(LogSpec[] items)
  {
    // Shell sort
    int n = items.length;
    // Shell sort: insertion sort over gaps that halve each round; for five items the gaps are 2,
    // then 1.
    for (int gap = n/2; gap >= 1; gap /= 2)
      for (int i = gap; i < n; i++)
      {
        LogSpec temp = items[i];
        int j;
        for (j=i; j >= gap && compareTo(temp,items[j-gap])<0; j -= gap)
          items[j] = items[j-gap];
        items[j] = temp;
      }
  }

  int compareTo(LogSpec a, LogSpec b)
  {
    // Orders by row text with String.compareTo, so uppercase letters sort before lowercase.
    return a.getText(this,false).compareTo(b.getText(this,false));
  }


  void updateSelectedList()
  {
    selectedList.removeAll();
    boolean b = true;
    for (int i=0; i<logs.length; ++i)
    {
      if (logs[i].isSelected)
      {
        // One chosen entry that cannot be charted disables the chart button.
        if (!logs[i].isChartable) b = false;
        selectedList.addItem(logs[i]);
      }
    }
    
    remove.setEnabled(false);
    // The selection list is rebuilt with nothing selected, so the label fields are cleared and
    // disabled.
    updateSelectedConfig(null);
    selectedList.invalidate();
    selectedList.validate();
    
    // check enabling of action buttons
    int size = selectedList.items.size();
    // Charting needs at least one entry and all of them chartable; each table format needs exactly
    // one entry.
    chart.setEnabled(b && size > 0);
    htmlTable.setEnabled(size == 1);
    csvTable.setEnabled(size == 1);
    xmlTable.setEnabled(size == 1);
  }

  void updateSelectedConfig(LogSpec item)
  {
    boolean x = item != null;
    legendLabel.setEnabled(x);
    axisLabel.setEnabled(x);

    if (item == null)
    {
      legendLabel.setText("");
      axisLabel.setText("");
    }
    else
    {
      legendLabel.setText(item.legendLabel);
      axisLabel.setText(item.axisLabel);
    }
  }

/////////////////////////////////////////////////////////////////
// Actions
/////////////////////////////////////////////////////////////////

  void doTable(String type)
  {
    try
    {
      // Table buttons are enabled only with exactly one chosen entry, so this is that entry.
      LogSpec spec = (LogSpec)selectedList.items.firstElement();
      String start = this.start.getText();
      String end = this.end.getText();

      // The endpoint depends on whether the entry is an archive, and empty time fields add no
      // bound.
      String url = spec.isArchive ? "/archive/fetch?" : "/log/fetch?";
      url += "swid=" + spec.swid;
      url += "&content-type=" + type;
      if (start.length() > 0) url += "&after=" + start;
      if (end.length() > 0) url += "&before=" + end;

      URL base = getDocumentBase();
      URL target = new URL(base, url);
      // Replaces the current page in the same browser window.
      showDocument(target, "_self");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  void doChart()
  {
    try
    {
      // vector of selected items to chart
      LogSpec[] selected = new LogSpec[selectedList.items.size()];
      selectedList.items.copyInto(selected);
      
      // create ChartConfig object
      ChartConfig config = new ChartConfig();
      config.logs  = selected;
      config.title = title.getText();
      config.start = start.getText();
      config.end   = end.getText();

      // post config serialized object to chart servet
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buf);
      // Uses the same per-entry field order as the loglist reply read in run, after the title,
      // start, end and count.
      out.writeUTF(config.title);
      out.writeUTF(config.start);
      out.writeUTF(config.end);
      out.writeInt(config.logs.length);
      for (int i=0; i<config.logs.length; ++i)
      {
        out.writeUTF(config.logs[i].swid);
        out.writeUTF(config.logs[i].description);
        out.writeBoolean(config.logs[i].isArchive);
        out.writeBoolean(config.logs[i].isChartable);
        out.writeUTF(config.logs[i].legendLabel);
        out.writeUTF(config.logs[i].axisLabel);
      }
      out.close();
      byte[] bytes = buf.toByteArray();

      // post the serialized file
      URL base = getDocumentBase();
      URL target = new URL(base, "/chart/selectPost");
      URLConnection c = target.openConnection();
      c.setDoInput(true);
      c.setDoOutput(true);
      c.setUseCaches(false);
      // The body length is known up front because the whole body is buffered in memory first.
      c.setRequestProperty("Content-Type", "application/x-tridium-chart-selectPost");
      c.setRequestProperty("Content-Length",  "" + bytes.length);
      OutputStream o = c.getOutputStream();
      o.write(bytes);
      o.close();

      // server returns id of ChartConfig in cache
      BufferedReader r = new BufferedReader(
        new InputStreamReader(c.getInputStream()));
      // The first reply line must be an integer id; anything else throws, the stack trace is
      // printed, and no page is shown.
      int id = Integer.parseInt(r.readLine());

      // now show the chart page
      base = getDocumentBase();
      // The chart page is opened by the id the server returned, not by sending the configuration
      // again.
      target = new URL(base, "/chart/cacheConfig?id=" + id);
      showDocument(target, "_self");

    } catch (Exception e) { e.printStackTrace(); }
  }

}
