/*
 * Event that carries a ProgramDebugInfo snapshot; its accessors delegate to that snapshot, and
 * externalization writes only the snapshot. The one-argument constructor leaves info null until
 * readExternal fills it, so getLineno and getVar need one of those two paths first.
 */
package tridium.apps.program;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.event.TEvent;

/**
 * ProgramDebugEvent.
 */
public class ProgramDebugEvent extends TEvent
{
  public int getEventClass() { return 8; }
  public ProgramDebugInfo getInfo() { return info; }
  public int getLineno() { return info.getLineno(); }
  public Object getVar(String name) { return info.getVar(name); }
  
  /**
   * Serialize.
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    info = new ProgramDebugInfo();
    info.readExternal(in);
  }
  
  /**
   * Serialize.
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
    info.writeExternal(out);
  }
  
  /////////////////////////////////////////////////////////////////////////
  // Constructor
  /////////////////////////////////////////////////////////////////////////

  /**
   * Constructor for externalization.
   */
  public ProgramDebugEvent(int sc)
  {
    super(301, sc);
  }

  /**
   * Constructor.
   */
  public ProgramDebugEvent(int sc, ProgramDebugInfo info)
  {
    // Chains to the externalization constructor, so both constructors pass 301 and sc to the
    // superclass the same way.
    this(sc);
    this.info = info;
  }

  /////////////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////////////

  private ProgramDebugInfo info;
}
