/*
 * Builds the network settings form, fills it from the key=value lines returned by
 * /system/getNetwork, and sends only the changed settings back to /system/setNetwork. load must
 * run first: parseSummary fills the data table that isModified compares against, and save throws
 * if a key is missing. Picking "yes" in the DHCP choice disables the address fields through
 * itemStateChanged and setFieldStates.
 */
package tridium.webadmin;

import java.awt.Choice;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.StringTokenizer;

////////////////////////////////////////////////////////////////
//  NetworkSettings
////////////////////////////////////////////////////////////////

public class NetworkSettings
  extends AdminPanel 
  implements ItemListener
{   
  /////////////////////////////////////////////////////////////
  // Constants
  /////////////////////////////////////////////////////////////
  
  private static final int YES = 0;
  /**
   * YES and NO are the item indices of "yes" and "no", which the constructor adds in that order;
   * save and itemStateChanged compare the selected index with YES.
   */
  private static final int NO  = 1;
  
  /////////////////////////////////////////////////////////////
  // Layout All-Time Access
  /////////////////////////////////////////////////////////////

  private TextField hostText;
  private TextField dnsDomainText;
  private TextField ipText;
  private TextField subnetMaskText;
  private TextField defGatewayText;
  private TextField dnsServersText;
  private Choice dhcpChoice;
  /**
   * Holds the server's values from the last load as String keys and String values; save treats it
   * as the baseline for spotting changes. Its initial capacity of 7 matches the seven settings
   * read and written here.
   */
  private Hashtable data = new Hashtable(7);

  /////////////////////////////////////////////////////////////
  // Public methods
  /////////////////////////////////////////////////////////////

  public void load()
  {
    String payload = null;
    try
    {
      // getText throws on any connection or read failure; the panel then keeps its previous field
      // contents and data table.
      payload = applet.getText("/system/getNetwork");
    }
    catch(Exception e)
    {
      e.printStackTrace();
      error(e.getMessage());
      return;
    }

    // parse query response into hashtable
    parseSummary(payload);

    // DHCP choice
    boolean dhcp = false;
    String dhcpData = (String)data.get("enableDHCP");
    // Only a value equal to "true", ignoring case, counts as enabled; a missing key or any other
    // text selects "no".
    if (dhcpData != null && dhcpData.equalsIgnoreCase("true")) dhcp = true;
    else dhcp = false;
    if (dhcp) dhcpChoice.select(0);
    else dhcpChoice.select(1);
    // The DHCP choice can only be changed when the applet does not report an NT platform (isNt is
    // also true when no platform header was received).
    dhcpChoice.setEnabled(!applet.isNt());

    // Host Name
    String s = (String)data.get("hostName");
    // A missing key shows an empty field, but save will then throw from isModified for that key.
    if (s != null) hostText.setText(s);
    else hostText.setText("");

    // DNS Domain
    s = (String)data.get("tcpIpDomain");
    if (s != null) dnsDomainText.setText(s);
    else dnsDomainText.setText("");
    dnsDomainText.setEnabled(true);

    // IP Address
    s = (String)data.get("ipAddress");
    if (s != null) ipText.setText(s);
    else ipText.setText("");
    ipText.setEnabled(true);

    // Mask
    s = (String)data.get("subnetMask");
    if (s != null) subnetMaskText.setText(s);
    else subnetMaskText.setText("");
    subnetMaskText.setEnabled(true);

    // Def Gateway
    s = (String)data.get("defaultGateway");
    if (s != null) defGatewayText.setText(s);
    else defGatewayText.setText("");
    defGatewayText.setEnabled(true);

    // DNS Servers
    s = (String)data.get("dnsServers");
    if (s != null) dnsServersText.setText(s);
    else dnsServersText.setText("");
    dnsServersText.setEnabled(true);
  }

  /**
   * Takes the DHCP flag: when true, disables every address-related field so they are left as the
   * server set them. The host name field stays editable either way.
   */
  public void setFieldStates(boolean enableDHCP) {
      dnsDomainText.setEnabled(!enableDHCP);
      ipText.setEnabled(!enableDHCP);
      subnetMaskText.setEnabled(!enableDHCP);
      defGatewayText.setEnabled(!enableDHCP);
      dnsServersText.setEnabled(!enableDHCP);
  }

  public void save()
    throws Exception 
  {
    // build query as text string
    StringBuffer b = new StringBuffer();

    // Host Name
    String s = hostText.getText().trim();
    // The first appended pair needs no separator, so this one is written without a leading '&'.
    if (isModified("hostName", s))
      b.append("hostName=").append(s);

    // DNS Domain
    s = dnsDomainText.getText().trim();
    if (isModified("tcpIpDomain", s))
    {
      // A '&' is added only when an earlier pair exists; for example, if only ipAddress and
      // dnsServers changed, the query becomes "ipAddress=X&dnsServers=Y". Values are appended
      // after trimming, with no further encoding.
      if (b.length() > 0) b.append('&');
      b.append("tcpIpDomain=").append(s);
    }

    // IP Address
    s = ipText.getText().trim();
    if (isModified("ipAddress", s))
    {
      if (b.length() > 0) b.append('&');
      b.append("ipAddress=").append(s);
    }

    // Mask
    s = subnetMaskText.getText().trim();
    if (isModified("subnetMask", s))
    {
      if (b.length() > 0) b.append('&');
      b.append("subnetMask=").append(s);
    }

    // Def Gateway
    s = defGatewayText.getText().trim();
    if (isModified("defaultGateway", s))
    {
      if (b.length() > 0) b.append('&');
      b.append("defaultGateway=").append(s);
    }

    // DNS Servers
    s = dnsServersText.getText().trim();
    if (isModified("dnsServers", s))
    {
      if (b.length() > 0) b.append('&');
      b.append("dnsServers=").append(s);
    }

    // DHCP
    boolean dhcp = dhcpChoice.getSelectedIndex() == YES;
    // The choice is compared as a boolean so that a stored "TRUE" and a selected "yes" count as
    // unchanged.
    if (isModified("enableDHCP", dhcp))
    {
      if (b.length() > 0) b.append('&');
      b.append("enableDHCP=").append(dhcp ? "true" : "false");
    }

    // check if no changes
    if (b.length() == 0) return;

    // post to server
    String query = "/system/setNetwork?" + b.toString();
    // submit sends the whole query in the URL; any exception propagates to the caller.
    applet.submit(query);
  }

  /**
   * Exact, case-sensitive comparison of the trimmed field text with the loaded value. A key absent
   * from the last load throws IllegalArgumentException, which aborts save before anything is
   * submitted.
   */
  public boolean isModified(String key, String a)
  {
    String b = (String)data.get(key);
    if (b == null) throw new IllegalArgumentException("key not found: " + key);
    return !b.equals(a);
  }

  /**
   * Converts the stored text to a boolean the same way load does, so "TRUE" with true reports no
   * change.
   */
  public boolean isModified(String key, boolean a)
  {
    String b = (String)data.get(key);
    if (b == null) throw new IllegalArgumentException("key not found: " + key);
    return b.equalsIgnoreCase("true") != a;
  }

  public void error(String msg)
  {
    System.out.println(msg);
  }

  /////////////////////////////////////////////////////////////
  // Parsing
  /////////////////////////////////////////////////////////////

  private final void parseSummary(String payload)
  {
    // init hashtables
    data.clear();

    // parse each line as hashtable entry
    StringTokenizer st = new StringTokenizer(payload, "\n\r");
    // data was cleared just above, so keys dropped by the server do not survive a reload. The
    // "\n\r" delimiters treat CRLF as one break and skip blank lines.
    while(st.hasMoreTokens()) 
      parse(st.nextToken());
  }
    
  private final void parse(String line)
  {
    // parse
    int equals = line.indexOf('=');
    // Lines without '=' are ignored.
    if (equals == -1) return;
    // Splits at the first '=', so "a=b=c" stores key "a" with value "b=c", and a line starting
    // with '=' stores the empty key.
    String key   = line.substring(0, equals);
    String value = "";
    // A trailing '=' such as "tcpIpDomain=" leaves the value empty rather than absent, so
    // isModified still finds the key.
    if (equals < line.length()-1) value = line.substring(equals+1);

    // store in table
    data.put(key, value);
  }

  /////////////////////////////////////////////////////////////
  // ItemListener
  /////////////////////////////////////////////////////////////

  public void itemStateChanged(ItemEvent evt)
  {
    // Choice also reports the deselected item, so only SELECTED events are acted on.
    if (evt.getStateChange() == ItemEvent.SELECTED)
      setFieldStates(dhcpChoice.getSelectedIndex() == YES);
  }

  /////////////////////////////////////////////////////////////
  // Construction
  /////////////////////////////////////////////////////////////
  
  /**
   * Create the network settings panel.
   */
  public NetworkSettings(WebAdminApplet applet)
  {                                        
    super(applet, "Network Settings");     
    // Each setting is a label added with addInRow followed by its control with addRowEnd. The
    // asterisks match the reboot note shown in the System panel.
    addInRow(new Label("Host Name*"));     
    hostText = new TextField(20);          
    addRowEnd(hostText);                   

    addInRow(new Label("DNS Domain*"));    
    dnsDomainText = new TextField(20);     
    addRowEnd(dnsDomainText);              

    addInRow(new Label("IP Address*"));    
    ipText = new TextField(20);            
    addRowEnd(ipText); 

    addInRow(new Label("Subnet Mask*")); 
    subnetMaskText = new TextField(20);
    addRowEnd(subnetMaskText);
    
    addInRow(new Label("Default Gateway*"));
    defGatewayText = new TextField(20);
    addRowEnd(defGatewayText);
    
    addInRow(new Label("DNS Servers*"));
    dnsServersText = new TextField(20);
    addRowEnd(dnsServersText);

    addInRow(new Label("Enable DHCP*"));
    dhcpChoice = new Choice();
    dhcpChoice.addItem("yes");
    dhcpChoice.addItem("no");
    // The panel listens to its own choice so that a user's DHCP selection immediately toggles the
    // address fields.
    dhcpChoice.addItemListener(this);    
    addRowEnd(dhcpChoice);

    // Called once, after the last row has been added.
    rowsComplete();
  }
}
