/*
 * Request carrying one debugger action: actionId selects it from the constants below, and the
 * lines or the variable name and value are set only by the constructors for those actions.
 * Serialization writes actionId, lines, varName and value in that order, readExternal reads them
 * back in the same order, and fields no constructor set are written with their defaults.
 */
package tridium.apps.program;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.event.Request;
import tridium.foundation.util.IOUtil;

/**
 * ProgramDebugRequest.
 */
public class ProgramDebugRequest extends Request
{
  public int getEventClass() { return 4; }

  public int getActionId() { return actionId; }
  public int[] getLines() { return lines; }
  public String getVariableName() { return varName; }
  public Object getVariableValue() { return value; }

  /**
   * Serialize.
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    actionId = in.readInt();
    lines = IOUtil.readIntArray(in);
    varName = IOUtil.readString(in);
    value = IOUtil.readObject(in);
  }

  /**
   * Serialize.
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeInt(actionId);
    IOUtil.writeIntArray(out, lines);
    IOUtil.writeString(out, varName);
    IOUtil.writeObject(out, value);
  }

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  /**
   * Constructor for externalization.
   */
  public ProgramDebugRequest(int sc)
  {
    super(300, sc);
  }

  /**
   * Sets only the action, leaving lines, varName and value null.
   */
  public ProgramDebugRequest(int sc, int actionId)
  {
    this(sc);
    this.actionId = actionId;
  }

  /**
   * Fixes the action to SET_BREAK_POINTS_ID and keeps a reference to the passed array.
   */
  public ProgramDebugRequest(int sc, int[] lines) 
  { 
    this(sc, SET_BREAK_POINTS_ID);
    this.lines = lines;
  }

  public ProgramDebugRequest(int sc, String varName, Object value)
  {
    // Fixes the action to SET_VARIABLE_ID, with the name and the new value to assign.
    this(sc, SET_VARIABLE_ID);
    this.varName = varName;
    this.value = value;
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  public final static int START_SESSION_ID   = 1;
  public final static int END_SESSION_ID     = 2;
  public final static int RUN_ID             = 3;
  public final static int BREAK_ID           = 4;
  public final static int STEP_ID            = 5;
  public final static int SET_BREAK_POINTS_ID = 6;
  public final static int SET_VARIABLE_ID     = 7;

  /**
   * One of the *_ID constants, or 0 after the externalization constructor until readExternal runs.
   */
  private int actionId;
  private int[] lines;
  private String varName;
  private Object value;
}
