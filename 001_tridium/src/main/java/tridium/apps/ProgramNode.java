/*
 * Compiles user-written source into a class, stores both the source and the class bytes as node
 * properties, and runs an instance of that class on each execute. build runs the parser, optimizer
 * and assembler, extends the node schema with the program's variables, and then sets CLASSFILE.
 * The CLASSFILE change notification reloads the class through a fresh ProgramClassLoader. Remote
 * debugging sends ProgramDebugRequest actions through the session to doRequest. There a
 * DebugThread drives debugExecute, while runProgram and the program's monitor pass control back
 * and forth for stepping.
 */
package tridium.apps;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.StringReader;

import tridium.apps.program.CompilerException;
import tridium.apps.program.Intermediate;
import tridium.apps.program.IntermediateSupport;
import tridium.apps.program.ProgramBase;
import tridium.apps.program.ProgramDebugEvent;
import tridium.apps.program.ProgramDebugInfo;
import tridium.apps.program.ProgramDebugListener;
import tridium.apps.program.ProgramDebugRequest;
import tridium.apps.program.backend.Assembler;
import tridium.apps.program.backend.Optimizer;
import tridium.apps.program.backend.ProgramClassFile;
import tridium.apps.program.backend.Variable;
import tridium.apps.program.frontend.MainParser;
import tridium.foundation.Alert;
import tridium.foundation.DataSpecies;
import tridium.foundation.ErrorCodes;
import tridium.foundation.SessionEvent;
import tridium.foundation.SessionListener;
import tridium.foundation.Sys;
import tridium.foundation.TRuntimeException;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsByteArray;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.event.NodeCommandEvent;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.event.Request;
import tridium.foundation.event.TEvent;
import tridium.foundation.node.DynamicSchemaNode;
import tridium.foundation.node.ImportExportHandler;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.node.NodeProperty;
import tridium.nre.Nre;

public class ProgramNode
  extends DynamicSchemaNode
  implements ErrorCodes, SessionListener
{
  /**
   * Holds -1 when no debug session is attached; otherwise it holds the id that sessionDestroyed
   * compares against to end the debug session.
   */
  private int serverSessionId = -1;
  private Class programClass;
  private ProgramBase program;
  private ProgramDebugListener callback;
  /**
   * Exists only between doStartSession and doEndSession.
   */
  private DebugThread debugThread;
  /**
   * True after a session start or a run, so atBreakPoint dispatches an event to listeners; step
   * and break clear it because their caller gets the debug info directly from the request's return
   * value.
   */
  private boolean invokeBreakCallback;
  /**
   * Set and cleared by commands 3 and 4; execute does nothing while it is set.
   */
  private boolean locked;

  public byte[] getClassFile()
  {
    return ((DsByteArray)get(CLASSFILE)).value;
  }

  public String getSourceCode()
  {
    return getString(SOURCE_CODE);
  }

  public int[] getViews()
  {
    return VIDS;
  }

  /**
   * Only the master reacts to property changes. A new class file reloads the program. The reload
   * is refused during a debug session because the DebugThread keeps waiting on the monitor of the
   * current program instance. Any other property reaching here raises an alert instead of failing.
   */
  protected synchronized void notifyPropertyChange(NodePropertyChangeEvent e)
  {
    if (!isMaster()) return;
    switch(e.getProperty())
    {
      case CLASSFILE:
        if (isInDebugSession())
          throw new TRuntimeException(1206);
        loadProgram();
        break;

      default:
        Sys.alert(new Alert(2, this, "Invalid notify in ProgramNode: " + e));
    }
  }

  /**
   * build wraps compilation in commands 3 and 4, so execute skips the program while it is being
   * rebuilt; all other command ids go to the superclass.
   */
  protected boolean doCommand(NodeCommandEvent e)
  {
    switch(e.getCommandId())
    {
      case 3:
        locked = true;
        return true;

      case 4:
        locked = false;
        return true;

      default: return super.doCommand(e);
    }
  }

  /**
   * Properties 17 to 19 are this class's static ones, so index 20 is the first property built from
   * a program variable; with no variables the summary is null.
   */
  public String getSummaryString()
  {
    if (properties().length > 20)
      return propertyToString(20);
    return null;
  }

  /**
   * Failures are reported as an alert rather than thrown, so one bad program does not stop node
   * startup.
   */
  public final void initExecutable()
  {
    try
    {
      super.initExecutable();
      loadProgram();
      locked = false;
    }
    catch(Exception e)
    {
      Sys.alert(new Alert(4, this, "Could not load program", e));
    }
  }

  /**
   * The cheap checks run without the lock; the call itself holds the node monitor, so it cannot
   * overlap the synchronized loadProgram or notifyPropertyChange.
   */
  public final void execute()
  {
    if (locked) return;
    if (isInDebugSession()) return;
    if (program == null) return;
    synchronized(this)
    {
      program.execute();
    }
  }

  /////////////////////////////////////////////////////////////////
  // Build
  /////////////////////////////////////////////////////////////////

  public void build(String src)
    throws Exception
  {

    // Rebuilding would replace the program that the debug thread is driving.
    if (isInDebugSession())
      throw new TRuntimeException(1206);

    // lock the program while it is rebuilt
    invokeCommand(3, 0, null, getHandle());

    // Any failure is held here so the unlock command below still runs; it is rethrown afterwards.
    Exception ex = null;
    try
    {
      StringReader in = new StringReader(src);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(out);

      // compiler
      boolean dump = src.startsWith("// dump");
      // Source whose text begins with "// dump" also prints the intermediate form to standard
      // output.
      Intermediate im = Optimizer.optimize(MainParser.frontEnd(in));

      // dump intermediate
      if (dump)
      {
        System.out.println("\n----- Intermediate: " + this + " -----");
        IntermediateSupport.dump(im);
      }

      // assemble
      ProgramClassFile pc = Assembler.assemble(im, dout);
      // The DataOutputStream is flushed before the bytes are read, so nothing assembled stays
      // buffered.
      out.flush();
      dout.close();

      // check schema
      NodeProperty[] na = buildSchema(pc);
      // The schema is changed only when checkSchema finds the variable-derived properties differ;
      // a rejected change throws, so nothing below is saved.
      boolean change = checkSchema(na, pc);
      if (change)
        appendToStaticProperties(null, na, getHandle());

      // valid compile - save program back to node
      DsByteArray program = new DsByteArray(out.toByteArray());
      // The source is stored first. Setting CLASSFILE triggers notifyPropertyChange, which reloads
      // the program from the new bytes.
      setString(SOURCE_CODE, src, getHandle());
      set(CLASSFILE, program, getHandle());
    }
    catch(Exception e) { ex = e; }

    ////////////////////////////////////////////////////////

    // unlock the program
    invokeCommand(4, 0, null, getHandle());

    if (ex != null) throw ex;
  }

  /**
   * Build node schema from var table.
   */
  private final NodeProperty[] buildSchema(ProgramClassFile pc)
  {
    // Each variable may contribute several properties, kept in variable-table order; null
    // variables and variables that yield null are skipped. The array size assumes
    // getNumNodeProperties equals the total contributed.
    Variable[] vars = pc.getVars();

    NodeProperty[] na =
      new NodeProperty[pc.getNumNodeProperties()];

    int n = 0;
    for(int i=0; i<vars.length; ++i)
    {
      if (vars[i] == null) continue;
      NodeProperty[] found = vars[i].buildNodeProperties();
      if (found == null) continue;
      for(int j=0; j<found.length; ++j)
        na[n++] = found[j];
    }
    return na;
  }

  /**
   * Compares the dynamic properties after the last static index with the new list position by
   * position. It returns true when they must be replaced, and throws when the new names clash with
   * static ones or a linked property would be lost.
   */
  private final boolean checkSchema(NodeProperty[] na, ProgramClassFile pc)
    throws CompilerException
  {
    // prevent download that conflict with system properties
    int lastStatic = getStaticInfo().getLastIndex();

    int firstConflict = -1;
    NodeProperty[] existing = properties();
    for(int i=lastStatic+1; firstConflict == -1 && i<existing.length; ++i)
    {
      int n = i-lastStatic-1;
      // The existing list is longer than the new one, so the first surplus property counts as a
      // conflict.
      if(n >= na.length) {firstConflict = i; break;}

      // existence
      NodeProperty a = existing[i];
      NodeProperty b = na[n];

      // check for property difference
      if(a.getFlags() == b.getFlags() &&
         a.getCategory() == b.getCategory() &&
         a.getName().equals(b.getName()) &&
         a.getType().equals(b.getType()) &&
         a.getDefaultValue().equals(b.getDefaultValue())) continue;

      firstConflict = i;
    }

    // if no conflict, then either this is the initial build,
    // or the program source code did not change in a manner
    // that would alter the schema
    if (firstConflict == -1 && existing.length-lastStatic <= na.length)
      firstConflict = existing.length;
    // With lastStatic 19 and three matching dynamic properties (length 23): a new list of 3 gives
    // 23-19=4 > 3, so there is no change. A new list of 4 gives 4 <= 4, so firstConflict becomes
    // 23 and one property is appended. On the initial build (length 20) any non-empty list
    // conflicts at 20.
    if (firstConflict == -1) return false;

    // scan for duplicate property names in download
    for(int i=firstConflict-lastStatic-1; i<na.length; ++i)
    {
      // Only properties from the first conflict onward are new; each name is compared
      // case-insensitively with every static property name, and a clash throws with the variable's
      // source line.
      String name = na[i].getName();
      for(int j=0; j<=lastStatic; ++j)
      {
        if (name.equalsIgnoreCase(existing[j].getName()))
        {
          int lineno = pc.getVarLineno(name);
          throw new CompilerException(1208, name, lineno);
        }
      }
    }

    // find last linked property
    int lastLink = -1;
    // Scans all properties, so lastLink ends at the highest linked index.
    for(int i=0; i<existing.length; ++i)
      if (isPropertyLinked(i)) lastLink = i;

    // detect linked property being deleted
    if (firstConflict <= lastLink)
    {
      // A linked property at or after the first conflict would be removed or changed. The error
      // names the last linked property and the first conflicting property.
      String linked = existing[lastLink].getName();
      int lineno = pc.getVarLineno(linked);
      String name = existing[firstConflict].getName();
      Object[] info = new Object[] { linked, name };
      throw new CompilerException(1207, info, lineno);
    }

    return true;
  }

  /////////////////////////////////////////////////////////////////
  // Load Program
  /////////////////////////////////////////////////////////////////

  public synchronized void loadProgram()
  {
    try
    {
      // With no class file the program is cleared, so execute does nothing.
      Class c = loadProgramClass();
      if (c == null)
      {
        program = null;
        return;
      }
      // Needs a no-argument constructor; init binds the new instance to this node.
      program = (ProgramBase)c.newInstance();
      program.init(this);
      lastExecuteError = null;
    }
    catch(Throwable e)
    {
      // Throwable is caught so class format and linkage errors are alerted too, leaving program
      // null.
      Sys.alert(new Alert(4, this, "Could not load program", e));
      program = null;
    }
  }

  public Class loadProgramClass()
    throws ClassNotFoundException
  {
    if (programClass != null)
      return programClass;

    if (getClassFile() == null)
      return null;
    // A new loader per load lets a rebuilt class named Program be defined again, since one loader
    // can define a name only once.
    ProgramClassLoader cl = new ProgramClassLoader(this);
    return cl.loadClass("Program", true);
  }

  public ProgramBase program()
  {
    return program;
  }

  /////////////////////////////////////////////////////////////////
  // Remote Debug Support
  /////////////////////////////////////////////////////////////////

  public void doRouteEventToListener(Object l, TEvent e)
  {
    // Event id 301 carries a break point and goes to atBreakPoint; all other events go to the
    // superclass routing.
    if (e.getId() == 301)
      ((ProgramDebugListener)l).atBreakPoint((ProgramDebugEvent)e);
    else super.doRouteEventToListener(l, e);
  }

  public synchronized boolean isInDebugSession()
  {
    return getBoolean(IN_DEBUG_SESSION);
  }

  public ProgramDebugInfo startSession()
    throws Exception
  {
    // A quick check on the calling side; doStartSession checks again on the server.
    if (getBoolean(IN_DEBUG_SESSION))
      throw new TRuntimeException(1203);
    // Action ids match doRequest: 1 start, 2 end, 3 run, 4 break, 5 step.
    ProgramDebugRequest req =
      new ProgramDebugRequest(getHandle(), 1);
    return (ProgramDebugInfo)session().prism().request(req);
  }

  public void endSession()
    throws Exception
  {
    ProgramDebugRequest req =
      new ProgramDebugRequest(getHandle(), 2);
    session().prism().request(req);
  }

  public void runProgram()
    throws Exception
  {
    ProgramDebugRequest req =
      new ProgramDebugRequest(getHandle(), 3);
    session().prism().request(req);
  }

  public ProgramDebugInfo stepProgram()
    throws Exception
  {
    ProgramDebugRequest req =
      new ProgramDebugRequest(getHandle(), 5);
    return (ProgramDebugInfo)session().prism().request(req);
  }

  public ProgramDebugInfo breakProgram()
    throws Exception
  {
    ProgramDebugRequest req =
      new ProgramDebugRequest(getHandle(), 4);
    return (ProgramDebugInfo)session().prism().request(req);
  }

  public void setBreakPoints(int[] points)
    throws Exception
  {
    // Handled in doRequest by the branch that reads getLines.
    ProgramDebugRequest req = new ProgramDebugRequest(getHandle(), points);
    session().prism().request(req);
  }

  public void setVariable(String var, Object value)
    throws Exception
  {
    ProgramDebugRequest req = new ProgramDebugRequest(getHandle(), var, value);
    session().prism().request(req);
  }

  /////////////////////////////////////////////////////////////////
  // Internal Debug Support
  /////////////////////////////////////////////////////////////////

  public Object doRequest(Request r)
    throws Exception
  {
    // if this happens to be one of our requests, then fulfill it here,
    // otherwise forward up to the superclass
    if (r.getId() == 300)
    {
      // Id 300 marks a debug request; other requests, and unmatched action ids, fall through to
      // the superclass.
      ProgramDebugRequest dr = (ProgramDebugRequest)r;
      switch(dr.getActionId())
      {
        case 1:
          return doStartSession(dr);

        case 3:
          return doRun(dr);

        case 4:
          return doBreak(dr);

        case 5:
          return doStep(dr);

        case 2:
          doEndSession(dr);
          return null;

        case 6:
          program.setBreakPoints(dr.getLines());
          return null;

        case 7:
          program.setVarValue(dr.getVariableName(), dr.getVariableValue());
          return null;
      }
    }
    return super.doRequest(r);
  }

  private final ProgramDebugInfo doStartSession(ProgramDebugRequest r)
  {
    System.out.println("ProgramNode.doStartSession");
    if (getBoolean(IN_DEBUG_SESSION))
      throw new TRuntimeException(1203);
    if (program == null)
      throw new IllegalStateException("Program not loaded");

    // mark as in-debug session
    setBoolean(IN_DEBUG_SESSION, true, getHandle());
    // Recorded so that losing this client session ends the debug session.
    this.serverSessionId = r.getServerSessionId();

    // connect to client session
    Sys.sm().addSessionListener(this);

    // put program in debug mode
    program.startDebugSession();

    // start debug thread, then invoked spin it once so that it
    // processes the debug session start
    debugThread = new DebugThread(this);
    // The thread starts before runProgram(true), which blocks until the program stops, so the
    // returned info describes the first stop.
    debugThread.start();
    invokeBreakCallback = true;
    runProgram(true);

    return program.getDebugInfo();
  }

  private final void doEndSession(ProgramDebugRequest r)
  {
    System.out.println("ProgramNode.doEndSession");
    // Also called from sessionDestroyed with a null request, so r is not read.
    Sys.sm().removeSessionListener(this);
    this.serverSessionId = -1;
    // done is set before the program is released, so the loop exits after the current
    // debugExecute; breakpoints are cleared first so the program does not stop again.
    debugThread.done = true;
    program.setBreakPoints(null);
    runProgram(false);
    program.endDebugSession();
    debugThread = null;
    callback = null;
    setBoolean(IN_DEBUG_SESSION, false, getHandle());
  }

  public ProgramDebugInfo doRun(ProgramDebugRequest r)
  {
    invokeBreakCallback = true;
    // Returns at once; the next stop reaches the client as a ProgramDebugEvent via atBreakPoint.
    runProgram(false);
    return null;
  }

  public ProgramDebugInfo doStep(ProgramDebugRequest r)
  {
    invokeBreakCallback = false;
    runProgram(true);
    return program.getDebugInfo();
  }

  public ProgramDebugInfo doBreak(ProgramDebugRequest r)
  {
    invokeBreakCallback = false;
    runProgram(true);
    return program.getDebugInfo();
  }

  private final void runProgram(boolean step)
  {
    // step is set before notifyAll so the woken program sees the new mode.
    program.step = step;
    synchronized(program)
    {
      program.notifyAll();
      if (step)
      {
        // Setting ready while holding the monitor covers both orders. A DebugThread not yet at its
        // wait skips it, and a waiting one wakes once program.wait releases the monitor. The
        // caller then blocks until the program notifies.
        debugThread.ready = true;
        try { program.wait(); } catch(InterruptedException e) {}
      }
    }
  }

  /**
   * Call-Back from program invoked when at a break point.
   */
  public void atBreakPoint()
  {
    // Without the flag, steps and breaks would also produce events even though their caller
    // already gets the info.
    if (invokeBreakCallback)
    {
      int handle = getHandle();
      ProgramDebugInfo info = program.getDebugInfo();
      ProgramDebugEvent e = new ProgramDebugEvent(handle, info);
      dispatch(e);
    }
  }

  /////////////////////////////////////////////////////////////////
  // SessionListener
  /////////////////////////////////////////////////////////////////

  public void sessionCreated(SessionEvent e) {}
  public void sessionConnected(SessionEvent e) {}
  /**
   * A disconnect is handled as a destroy.
   */
  public void sessionDisconnected(SessionEvent e) { sessionDestroyed(e); }
  public void sessionDestroyed(SessionEvent e)
  {
    // Only the session that started debugging ends it.
    if (serverSessionId == e.getSessionId())
      doEndSession(null);
  }

  /////////////////////////////////////////////////////////////////
  // Static
  /////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo()
  {
    return nodeInfo;
  }

  /**
   * No export schema is offered, and import schema calls are ignored.
   */
  public NodeProperty[] getExportSchema() { return null; }
  public void setImportSchema(NodeProperty[] na, int flags) { }

  /**
   * The static properties follow the inherited ones. Program variable properties start right after
   * LAST_INDEX, at 20.
   */
  public static final int FIRST_INDEX    = 17;
  public static final int SOURCE_CODE    = FIRST_INDEX;
  public static final int CLASSFILE      = FIRST_INDEX+1;
  public static final int IN_DEBUG_SESSION = FIRST_INDEX+2;
  public static final int LAST_INDEX     = IN_DEBUG_SESSION;

  private static int[] VIDS = new int[]
  {
    2,
    5,
    6,
    23,
    24,
    3,
  };

  /**
   * Extends the inherited static info up to LAST_INDEX.
   */
  protected static final NodeInfo nodeInfo =
    new NodeInfo(DynamicSchemaNode.nodeInfo, LAST_INDEX);
  static
  {
    // Overrides the defaults of three inherited properties.
    nodeInfo.property(13).setDefaultValue(new DsString("Program"));
    nodeInfo.property(14).setDefaultValue(new DsString("Prog"));
    nodeInfo.property(16).setDefaultValue(Node.genIconUrl("program.gif"));

    nodeInfo.add(SOURCE_CODE, "sourceCode",
       9,
       8,
       2565,
       new DsString("// no source code")).addFacets()
          .setImportExportHandler(new SourceCodeHandler());

    nodeInfo.add(CLASSFILE, "classFile",
       12,
       8,
       196613,
       new DsByteArray()).addFacets()
          .setImportExportHandler(new ClassFileHandler());

    nodeInfo.add(IN_DEBUG_SESSION, "inDebugSession",
       1,
       8,
       2,
       new DsBoolean(false));
  }

  /////////////////////////////////////////////////////////////////
  // ClassFileHandler Support
  /////////////////////////////////////////////////////////////////

  static class ClassFileHandler implements ImportExportHandler
  {
    /**
     * Class bytes are neither exported nor imported. Importing the source runs build, which
     * regenerates them.
     */
    public DataSpecies getForExport(Node n, int id)
    {
      return null;
    }

    public void setForImport(Node n, int id, DataSpecies v, int dex)
    {
    }
  }

  /////////////////////////////////////////////////////////////////
  // SourceCodeHandler Support
  /////////////////////////////////////////////////////////////////

  static class SourceCodeHandler implements ImportExportHandler
  {
    public DataSpecies getForExport(Node n, int id)
    {
      // Prefixes a newline to the export. For example "x=1;" becomes "\nx=1;", and setForImport
      // strips that first character.
      String s = n.getString(id);
      StringBuffer buf = new StringBuffer(s.length()+4);
      buf.append('\n').append(s);
      return new DsString(buf.toString());
    }

    public void setForImport(Node n, int id, DataSpecies v, int dex)
      throws Exception
    {
      ProgramNode p = (ProgramNode)n;
      String code = ((DsString)v).value.substring(1);
      // Stores the source and rebuilds; a compile error propagates to the import caller.
      p.setString(SOURCE_CODE, code, dex);
      p.build(code);
    }
  }


  /////////////////////////////////////////////////////////////////
  // ProgramClassLoader
  /////////////////////////////////////////////////////////////////

  public static class ProgramClassLoader extends ClassLoader
  {
    public ProgramClassLoader(ProgramNode o)
    {
      this.owner = o;
    }

    public Class loadClass(String name, boolean resolve)
      throws ClassNotFoundException
    {
      // Only the name "Program" is defined from this node's bytes. Every other class the program
      // refers to is resolved through Nre.loadClass.
      if (!name.equals("Program")) return Nre.loadClass(name);
      byte[] data = owner.getClassFile();
      Class c = defineClass(name, data, 0, data.length);
      if (resolve) resolveClass(c);
      return c;
    }

    private final ProgramNode owner;
  }

  /////////////////////////////////////////////////////////////////
  // DebugThread Support
  /////////////////////////////////////////////////////////////////

  static class DebugThread extends Thread
  {
    public DebugThread(ProgramNode owner)
    {
      super("program_debugger");
      this.owner = owner;
      this.ready = false;
      this.done  = false;
    }

    public void run()
    {
      // The first wait holds the thread until doStartSession's runProgram(true) releases it; if
      // ready is already set, the wait is skipped.
      synchronized(owner.program())
      {
        if (!ready)
        {
          try { owner.program().wait();} catch(InterruptedException e) {}
        }
      }
      // Runs debugExecute every 100 ms until doEndSession sets done. An exception is only alerted,
      // so the loop keeps going.
      while(!done)
      {
        try
        {
          owner.program().debugExecute();
          sleep(100);
        }
        catch(Exception e)
        {
          Sys.alert(new Alert(4, owner, "ProgramNode.DebubThread", e));
        }
      }
    }

    private final ProgramNode owner;
    /**
     * ready is set by runProgram and done by doEndSession, both on other threads.
     */
    public boolean ready;
    public boolean done;
  }

}
