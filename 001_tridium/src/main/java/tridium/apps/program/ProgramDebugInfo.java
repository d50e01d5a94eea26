/*
 * Externalizable snapshot of a program at one line: the line number plus a table of variable
 * values keyed by lower-cased name, so putVar and getVar ignore case. The wire form is lineno,
 * then the entry count, then each name as UTF followed by its value through IOUtil, and
 * readExternal and writeExternal must keep that order.
 */
package tridium.apps.program;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;

import tridium.foundation.util.IOUtil;

/**
 * ProgramDebugInfo.
 */
public class ProgramDebugInfo
  implements Externalizable
{
  public int getLineno() { return lineno; }
  public Object getVar(String name) { return vars.get(name.toLowerCase()); }
  /**
   * Hashtable rejects null values, so passing a null val throws NullPointerException.
   */
  public void putVar(String name, Object val) { vars.put(name.toLowerCase(), val); }

  public void dump()
  {
    System.out.println("ProgramDebugInfo [lineno=" + lineno + "]");
    // Hashtable enumeration order is unspecified, so rows may print in any order.
    for(Enumeration e=vars.keys(); e.hasMoreElements(); )
    {
      String name = (String)e.nextElement();
      Object val = vars.get(name);
      System.out.println("  " + name + " = " + val);
    }
  }

  /**
   * Serialize.
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    lineno = in.readInt();
    int size = in.readInt();
    for(int i=0; i<size; ++i)
    {
      String name = in.readUTF();
      Object val = IOUtil.readObject(in);
      // Names are stored exactly as read; writeExternal sends them already lower-cased, because
      // putVar lowered them.
      vars.put(name, val);
    }
  }

  /**
   * Serialize.
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeInt(lineno);
    out.writeInt(vars.size());
    for(Enumeration e=vars.keys(); e.hasMoreElements(); )
    {
      String name = (String)e.nextElement();
      Object val = vars.get(name);
      out.writeUTF(name);
      IOUtil.writeObject(out, val);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  public ProgramDebugInfo(int lineno)
  {
    this.lineno = lineno;
  }

  /**
   * Constructor for externalization.
   */
  public ProgramDebugInfo()
  {
  }

  private int lineno;
  private Hashtable vars = new Hashtable(21);
}
