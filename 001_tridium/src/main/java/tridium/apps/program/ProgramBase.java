/*
 * Base for compiled programs: a subclass supplies initProgram and the three execute phases, and
 * this class binds it to a ProgramNode and adds a reflection-based debugger. init must run first,
 * because it sets the node and working status flags that execute and the node accessors use.
 * execute wraps the program body between copying node property 1 into statusFlags and writing it
 * back afterwards. Debugging shares the lineno, breaks and step state and the var_ field tables
 * across startDebugSession, setBreakPoints, debugLine, getDebugInfo and setVarValue. breakProgram
 * parks the running thread on this object's monitor until another thread notifies it.
 */
package tridium.apps.program;

import java.lang.reflect.Field;
import java.util.Vector;

import tridium.apps.ProgramNode;
import tridium.foundation.DataSpecies;
import tridium.foundation.ErrorCodes;
import tridium.foundation.TRuntimeException;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsStatusFlags;
import tridium.foundation.dataspecies.DsString;

/**
 * ProgramBase is the superclass of all compiled Programs.
 */
public abstract class ProgramBase
  implements ErrorCodes
{
  ////////////////////////////////////////////////////////////////
  // Initialization
  ////////////////////////////////////////////////////////////////
  
  /**
   * Implemented by generated code.
   */
  public abstract void initProgram();
  
  /**
   * Initialize the program with the given node.
   */
  public void init(ProgramNode node)
  {
    // The node and statusFlags are assigned before initProgram, so the subclass can already reach
    // the node accessors from it.
    this.node = node;
    this.statusFlags = new DsStatusFlags();
    initProgram();
  }

  ////////////////////////////////////////////////////////////////
  // Execution
  ////////////////////////////////////////////////////////////////
  
  /**
   * Implemented by generated code.
   */
  public abstract void preExecuteProgram();
  
  /**
   * Implemented by generated code.
   */
  public abstract void executeProgram(boolean debugMode);
  
  /**
   * Implemented by generated code.
   */
  public abstract void postExecuteProgram();
  
  /**
   * Execute this program.  Read the status flags from the node,
   * execute the program, and set the status flags back on the
   * node.
   */
  public void execute()
  {
    preExecuteProgram();
    // The node's property 1 is copied into the working statusFlags before the body runs and
    // written back afterwards with the node's own handle, so changes the body makes to it reach
    // the node.
    statusFlags.copyFrom(node.get(1));
    executeProgram(false);
    node.set(1, statusFlags, node.getHandle());
    postExecuteProgram();
  }

  /**
   * Execute this program in debug mode.
   */
  public void debugExecute()
  {
    // Unlike execute, this path neither reads the status flags from the node nor writes them back,
    // so changes made through getWorkingStatusFlags stay local.
    preExecuteProgram();
    executeProgram(true);
    postExecuteProgram();
  }

  ////////////////////////////////////////////////////////////////
  // Node routines
  ////////////////////////////////////////////////////////////////

  public ProgramNode getNode()
  {
    return node;
  }

  /**
   * These accessors delegate to node slots by index; the typed write overloads wrap the value in
   * the matching DataSpecies, e.g. writeOutput(2, 1.5f) writes a DsFloat.
   */
  public void readInput(int i, DataSpecies ds) { node.readInput(i,ds); }
  public void readProperty(int i, DataSpecies ds) { node.getCopy(i,ds); }
  public boolean readPropertyBoolean(int i) { return node.getBoolean(i); }
  public int readPropertyInt(int i) { return node.getInt(i); }
  public float readPropertyFloat(int i) { return node.getFloat(i); }
  public String readPropertyString(int i) { return node.getString(i); }
  public void writeProperty(int i, DataSpecies ds) { node.set(i, ds, node.getHandle()); }
  public void writeProperty(int i, boolean b) { writeProperty(i, new DsBoolean(b)); }
  public void writeProperty(int i, int x) { writeProperty(i, new DsInteger(x)); }
  public void writeProperty(int i, float f) { writeProperty(i, new DsFloat(f)); }
  public void writeProperty(int i, String s) { writeProperty(i, new DsString(s)); }
  public void writeOutput(int i, DataSpecies ds) { node.writeOutput(i,ds); }
  public void writeOutput(int i, boolean b) { writeOutput(i, new DsBoolean(b)); }
  public void writeOutput(int i, int x) { writeOutput(i, new DsInteger(x)); }
  public void writeOutput(int i, float f) { writeOutput(i, new DsFloat(f)); }
  public void writeOutput(int i, String s) { writeOutput(i, new DsString(s)); }

  ////////////////////////////////////////////////////////////////
  // Debugging
  ////////////////////////////////////////////////////////////////

  public DsStatusFlags getWorkingStatusFlags() { return statusFlags; }

  /**
   * Resets the line, clears breakpoints and turns step on, so the first debugLine call breaks; it
   * also builds the var_ field table that getDebugInfo and setVarValue need.
   */
  public void startDebugSession()
  {
    lineno = 0;
    breaks = null;
    step = true;
    buildFieldTable();
  }

  /**
   * Releases the field tables while leaving breaks and step as they are; getDebugInfo and
   * setVarValue fail until the next startDebugSession.
   */
  public void endDebugSession()
  {
    varNames = null;
    fields = null;
  }

  public void setBreakPoints(int[] b)
  {
    breaks = b;
  }

  /**
   * Records the current line, then breaks when step is on or when lineno equals any entry in
   * breaks; with step off and no breakpoints it only records the line.
   */
  public void debugLine(int lineno)
  {
    this.lineno = lineno;

    if (step) { breakProgram(); return; }
    if (breaks == null) return;

    for(int i=0; i<breaks.length; ++i)
      if (lineno == breaks[i]) { breakProgram(); return; }
  }

  /**
   * Holds this object's monitor: notifyAll wakes threads waiting on it, the node is told via
   * atBreakPoint, then wait releases the monitor and blocks until another thread notifies this
   * object; an interrupt also ends the wait without any signal.
   */
  private synchronized final void breakProgram()
  {
    notifyAll();
    node.atBreakPoint();
    try { wait(); } catch(InterruptedException e) {}
  }

  /**
   * Takes a snapshot of lineno and each var_ field's current value by reflection; any failure,
   * including a call outside a debug session, surfaces as TRuntimeException 1204.
   */
  public ProgramDebugInfo getDebugInfo()
  {
    try
    {
      ProgramDebugInfo info = new ProgramDebugInfo(lineno);
      for(int i=0; i<varNames.length; ++i)
        info.putVar(varNames[i], fields[i].get(this));
      return info;
    }
    catch(Exception e) { throw new TRuntimeException(1204, e); }
  }

  /**
   * Compares the name case-insensitively against varNames, uses the first match and assigns
   * through reflection; a null value, a failed set such as a type mismatch, or no match each raise
   * IllegalArgumentException.
   */
  public void setVarValue(String var, Object val)
  {
    final String no = "Cannot set a program's variable to null";
    final String ex = "Variable "+var+" does not exist, or was optimized away.";
    if(val == null)throw new IllegalArgumentException(no);
    for(int i=0; i<varNames.length; ++i)
      if (varNames[i].equalsIgnoreCase(var))
      {
        try { fields[i].set(this, val); }
        catch(Exception e) 
        { 
          final String msg = "Could not set variable: " + e.toString();
          throw new IllegalArgumentException(msg); 
        }
        return;
      }
    throw new IllegalArgumentException(ex);
  }

  /**
   * Collects public fields, inherited ones included, whose names start with var_, storing the
   * stripped name and the Field at the same index, e.g. var_count becomes count.
   */
  private final void buildFieldTable()
  {
    final String prefix = "var_";
    Vector names = new Vector();
    Vector fields = new Vector();
    try
    {
      Field[] fs = getClass().getFields();
      for(int i=0; i<fs.length; ++i)
      {
        String name = fs[i].getName();
        if (name.startsWith(prefix))
        {
          names.addElement(name.substring(prefix.length()));
          fields.addElement(fs[i]);
        }
      }
      varNames = new String[names.size()];
      names.copyInto(varNames);
      this.fields = new Field[fields.size()];
      fields.copyInto(this.fields);
    }
    catch(Exception e) { throw new TRuntimeException(1205, e); }
  }

  ////////////////////////////////////////////////////////////////
  // Testing
  ////////////////////////////////////////////////////////////////

  /**
   * Dump all the variables to stdout.
   */
  public void dumpVars()
  {
    // Unlike the debug table, names print with their var_ prefix, and a reflection failure prints
    // its stack trace to stdout instead of throwing.
    final String prefix = "var_";
    try
    {
      Field[] fields = getClass().getFields();
      for(int i=0; i<fields.length; ++i)
      {
        String name = fields[i].getName();
        if (name.startsWith(prefix))
          dumpVar(name, fields[i].get(this));
      }
    }
    catch(Exception e)
    {
      e.printStackTrace(System.out);
    }
  }

  /**
   * Dump a single variable to stdout.
   */
  public void dumpVar(String name, Object val)
  {
    String str = "" + val;
    if (val instanceof DataSpecies) str = val.toString();
    System.out.println("  " + name + " = " + str);
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  public boolean step;
  private ProgramNode node;
  private DsStatusFlags statusFlags;
  /**
   * Last line passed to debugLine, reported by getDebugInfo.
   */
  private int lineno;
  /**
   * Line numbers to stop at; null means none.
   */
  private int[] breaks;
  /**
   * Parallel to fields: varNames[i] is the stripped name of fields[i]; both are null outside a
   * debug session.
   */
  private String[] varNames;
  private Field[] fields;
}
