/*
 * Holds three semicolon-separated address lists (to, cc and bcc) as a data species value and turns
 * each into an InternetAddress array on request. The strings are stored as given and are parsed
 * only when a get...Addr method calls stringToAddr, so a malformed address shows up as an
 * AddressException there, not when it is set. Copying, cloning, equality and externalization all
 * work field by field over the same three strings. The static info registers one property per list
 * when the class is initialized.
 */
package tridium.services.mail;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

public class DsMailRecipients
  extends DataSpecies
{
  public DsMailRecipients() {}
  
  /**
   * Shares the three String references of toCopy through copyFrom; Strings are immutable, so the
   * copies still behave independently.
   */
  public DsMailRecipients(DsMailRecipients toCopy)
  {
    copyFrom(toCopy);
  }
  
  public DsMailRecipients(String to)
  {
    this.to = to;
  }
  
  public DsMailRecipients(String to, String cc, String bcc)
  {
    this.to = to;
    this.cc = cc;
    this.bcc = bcc;
  }
  
  public String getToList()
  {
    return to;
  }
  
  public String getCcList()
  {
    return cc;
  }
  
  public String getBccList()
  {
    return bcc;
  }
  
  public void setToList(String to)
  {
    this.to = to;
  }
  
  public void setCcList(String cc)
  {
    this.cc = cc;
  }
  
  public void setBccList(String bcc)
  {
    this.bcc = bcc;
  }
  
  public String getToString()
  {
    return to;
  }
  
  public String getCcString()
  {
    return cc;
  }
  
  public String getBccString()
  {
    return bcc;
  }
  
  /**
   * Returns null, not an empty array, when the list is shorter than two characters, so check for
   * null before handing the result on.
   */
  public InternetAddress[] getToAddr()
    throws AddressException
  {
    return stringToAddr(to);
  }
  
  public InternetAddress[] getCcAddr()
    throws AddressException
  {
    return stringToAddr(cc);
  }
  
  public InternetAddress[] getBccAddr()
    throws AddressException
  {
    return stringToAddr(bcc);
  }
  
  /**
   * Needs a non-null target; "" and any one-character string give null. Example: " a@x ; b@y "
   * splits into two trimmed tokens and yields two addresses. One bad token makes the whole call
   * throw, with no partial result.
   */
  protected InternetAddress[] stringToAddr(String target)
    throws AddressException
  {
    if (target.length() < 2) {
      return null;
    }
    // Empty segments are dropped by StringTokenizer, so "a@x;;b@y" yields two addresses, and a
    // segment of only spaces trims to "" and is skipped as well.
    StringTokenizer st = new StringTokenizer(target, ";");
    Vector parsed = new Vector();
    while (st.hasMoreTokens()) {
      String token = st.nextToken().trim();
      if (token.length() > 0) {
        parsed.addElement(token);
      }
    }
    InternetAddress[] values = new InternetAddress[parsed.size()];
    for (int i = 0; i < values.length; i++) {
      values[i] = new InternetAddress((String)parsed.elementAt(i));
    }
    return values;
  }
  
  public final int getTypeCode()
  {
    return 75;
  }
  
  /**
   * Compares the raw strings, so "a@x;b@y" and "a@x; b@y" are unequal even though they parse to
   * the same addresses. This object's fields must be non-null.
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof DsMailRecipients)) {
      return false;
    }
    DsMailRecipients that = (DsMailRecipients)o;
    return (this.to.equals(that.to)) && (this.cc.equals(that.cc)) && (this.bcc.equals(that.bcc));
  }
  
  public Object clone()
  {
    return new DsMailRecipients(this);
  }
  
  /**
   * Throws ClassCastException unless o is a DsMailRecipients.
   */
  public void copyFrom(Object o)
  {
    DsMailRecipients that = (DsMailRecipients)o;
    to = that.to;
    cc = that.cc;
    bcc = that.bcc;
  }
  
  public String toString(FacetValues hint)
  {
    return "to: " + to + " cc: " + cc + " bcc: " + bcc;
  }
  
  public String getEditorClassName()
  {
    return "tridium.ui.editors.DsMailRecipientsEditor";
  }
  
  /**
   * Writes to, cc and bcc in that order, and readExternal reads them back in the same order.
   * writeUTF rejects null, so every list must be non-null to serialize.
   */
  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    out.writeUTF(to);
    out.writeUTF(cc);
    out.writeUTF(bcc);
  }
  
  public void readExternal(ObjectInput in)
    throws IOException
  {
    to = in.readUTF();
    cc = in.readUTF();
    bcc = in.readUTF();
  }
  
  public DataSpeciesInfo getInfo()
  {
    return info;
  }
  
  /**
   * Wraps ClassNotFoundException in NoClassDefFoundError so the lookup can run from a static field
   * initializer, which cannot throw a checked exception.
   */
  static Class load(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  private String to = "";
  private String cc = "";
  private String bcc = "";
  /**
   * Starts as null, so building info performs the lookup once and caches the Class here.
   */
  private static Class dsMailRecipientsClass;
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(dsMailRecipientsClass != null ? dsMailRecipientsClass : (dsMailRecipientsClass = load("tridium.services.mail.DsMailRecipients")));
  
  static
  {
    info.add("toList", 9, 0);
    info.add("ccList", 9, 0);
    info.add("bccList", 9, 0);
  }
}
