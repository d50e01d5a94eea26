/*
 * Base for nodes that the engine runs repeatedly. It registers properties for description,
 * scheduling parameters, timing statistics, a foreign protocol address and user data, and it
 * drives a fixed lifecycle. doInit exports the node to a foreign protocol server and adds it to
 * the engine, and doCleanup undoes both in reverse order. Each execute call runs five hooks for
 * subclasses, and profileExecute wraps it to update the timing properties. Changes to the
 * execution parameters or the foreign address are acted on only by the master copy.
 */
package tridium.foundation.node;

import tridium.foundation.Alert;
import tridium.foundation.ForeignProtocolServer;
import tridium.foundation.Sys;
import tridium.foundation.TIllegalArgumentException;
import tridium.foundation.dataspecies.DsExecutionParameters;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsTrigger;
import tridium.foundation.enum_.ExecutionFrequencyEnum;
import tridium.foundation.enum_.ExecutionOrderEnum;
import tridium.foundation.event.NodePropertyChangeEvent;

/**
  * ControlNode provides a base class for control-related
  * nodes.
  */
public class ControlNode
  extends ExecutableNode
{

    /**
     * Marks a node as not exported: exportForeign skips a node whose address property holds this
     * value, and exportedAddress returns to it after an unexport.
     */
    public static final int DEFAULT_FOREIGN_ADDRESS = -1;

    /**
     * Properties here run from index 4 to 12 (FIRST_INDEX + 8), and DynamicSchemaNode continues at
     * 13, so inserting a property here means moving that base as well.
     */
    public static final int FIRST_INDEX            = 4;

  //
  // Properties
  //
  public static final int DESCRIPTION            = FIRST_INDEX;
  public static final int EXECUTION_PARAMETERS   = FIRST_INDEX+1;
  public static final int EXECUTE_TRIGGER        = FIRST_INDEX+2;
  public static final int MIN_EXECUTE_TIME       = FIRST_INDEX+3;
  public static final int MAX_EXECUTE_TIME       = FIRST_INDEX+4;
  public static final int AVG_EXECUTE_TIME       = FIRST_INDEX+5;
  public static final int FOREIGN_ADDRESS        = FIRST_INDEX+6;
  public static final int USER_DATA              = FIRST_INDEX+7;
  public static final int MEMBERSHIP_GROUPS      = FIRST_INDEX+8;

  public static final int LAST_INDEX             = MEMBERSHIP_GROUPS;

  protected static final NodeInfo nodeInfo = new NodeInfo(ExecutableNode.nodeInfo, LAST_INDEX);

  static {
    nodeInfo.add(DESCRIPTION,          "description",          9, 0, 132,     new DsString(""));
    nodeInfo.add(EXECUTION_PARAMETERS, "executionParameters",  39, 4, 65540,  new DsExecutionParameters());
    nodeInfo.add(EXECUTE_TRIGGER,      "executeTrigger", "exe", 63, 8, 40,    new DsTrigger());
    // Starting the minimum at Integer.MAX_VALUE and the maximum at Integer.MIN_VALUE means the
    // first profiled run replaces both.
    nodeInfo.add(MIN_EXECUTE_TIME,     "minExecuteTime",       5, 8, 10,      new DsInteger(Integer.MAX_VALUE));
    nodeInfo.add(MAX_EXECUTE_TIME,     "maxExecuteTime",       5, 8, 10,      new DsInteger(Integer.MIN_VALUE));
    nodeInfo.add(AVG_EXECUTE_TIME,     "averageExecuteTime",   7, 8, 10,      new DsFloat(0f));
    nodeInfo.add(FOREIGN_ADDRESS,      "foreignAddress",       5, 4, 1114116, new DsInteger(DEFAULT_FOREIGN_ADDRESS));
    nodeInfo.add(USER_DATA,            "userData",             9, 8, 4,       new DsString(""));
    nodeInfo.add(MEMBERSHIP_GROUPS,    "membershipGroups",     9, 4, 4,       new DsString("niagaraR2"));
    
  }
  
  /**
    * Return a text document describing this node.
    */
  public String getDescription()
  {
    // Falls back to the node name while the description property still holds its default value.
    String des = 
      isPropertyDefault( DESCRIPTION ) ? getName() : getString( DESCRIPTION );
    return des;
  }
  
  public final DsExecutionParameters getExecutionParameters()
  {
    return (DsExecutionParameters)get(EXECUTION_PARAMETERS);
  }
  
  public final ExecutionFrequencyEnum getExecutionFrequency()
  {
    return getExecutionParameters().getFrequency();
  }

  public final ExecutionOrderEnum getExecutionOrder()
  {
    return getExecutionParameters().getOrder();
  }

  public int[] getRequiredServices()
  {
    // Calls super.getServicesRequired and not the override below, which routes back here and would
    // recurse; service 0 is appended to the parent's list.
    return append(super.getServicesRequired(), new int[]{0});
  }

  public int[] getServicesRequired()
  {
    return getRequiredServices();
  }
  
  public int[] getViews()
  {
    return VIDS_NON_CONTAINER;
  }  
  
  protected final boolean notifyPropertyChangeCritical(NodePropertyChangeEvent pce)
  { 
    switch (pce.getProperty())
    { 
      // On the master, the node is removed from the engine and added back after its parameters
      // change. True reports the property as handled whether or not this copy is the master.
      case EXECUTION_PARAMETERS: 
        if (isMaster())
        {
          removeFromEngine(0);
          addToEngine(0);
        }
        return true;
      case FOREIGN_ADDRESS:
        if (isMaster())
          foreignAddressChanged(pce);
        return true;
      default:
        return false;        
    }
  }
  
  public final int getExecuteTriggerProperty() 
  {     
    return EXECUTE_TRIGGER;
  }
  
  public String getSummaryString()
  {    
    int prop = getSummaryStringProperty();        
    // A property index of 0 or less from getSummaryStringProperty yields the placeholder text.
    String summary = prop > 0 ? propertyToString(prop) : "???";
    return summary;
  }

//////////////////////////////////////////////////////////////////////////
// Execute
//////////////////////////////////////////////////////////////////////////
       
  public final void profileExecute()
  {
    long startTimeMillis = System.currentTimeMillis();
    execute();
    long executeTimeMillis = System.currentTimeMillis() - startTimeMillis;
    numExecutions++;
    totalExecuteTime += (int)executeTimeMillis;
    float avgTime = (float)((double)totalExecuteTime / (double)numExecutions);
    
    // update min, max    
    if (executeTimeMillis < getInt(MIN_EXECUTE_TIME))
      setInt(MIN_EXECUTE_TIME, (int)executeTimeMillis, getHandle());
      
    if (executeTimeMillis > getInt(MAX_EXECUTE_TIME))
      setInt(MAX_EXECUTE_TIME, (int)executeTimeMillis, getHandle());
    
    // throttle the average time writes to avoid excessive avgExecTime traffic
    float lastAvg = getFloat(AVG_EXECUTE_TIME); 
    // Writes the average only when it moves more than 10 percent away from the stored value. With
    // a stored 20.0, a new 21.5 is skipped (1.5 is not above 2.0), but 23.0 is written. A stored 0
    // lets any nonzero average through.
    if (Math.abs(avgTime - lastAvg) > .1*lastAvg)
    {
      setFloat(AVG_EXECUTE_TIME, avgTime, getHandle());  
    }
  }
  
  public void execute() 
  { 
    // Inputs are read before working variables are loaded, and outputs are written only after the
    // results are flushed; each step is an empty hook in this class.
    readInputs();
    loadWorkingVariables();  
    calculate();
    flushWorkingVariables();
    writeOutputs();
  }
  
  protected void readInputs() {}
  
  protected void loadWorkingVariables() {}
  
  protected void calculate() {}
  
  protected void flushWorkingVariables() {}
  
  protected void writeOutputs() {}
   
  /**
   * initExecutable finishes before the node is exported or handed to the engine, so subclass setup
   * is already in place at that point.
   */
  protected final void doInit()
  {
    super.doInit();
    initExecutable();
    exportForeign();
    addToEngine(0);
  }
  
  private int numExecutions = 0;
  private int totalExecuteTime = 0;
  
  protected void initExecutable() {}  
  
  
  
  protected final void doCleanup()
  {  
    removeFromEngine(0);
    unexportForeign();
    cleanupExecutable();    
    super.doCleanup();   
  }
   
  protected void cleanupExecutable() {}

  public void reportExecuteError(Throwable e)
  {  
    // Alerts once for each run of the same exception class. Two NullPointerExceptions in a row
    // raise one alert, a following ArithmeticException raises another, and a later
    // NullPointerException alerts again because only the last class name is kept.
    if (this.lastExecuteError != null && this.lastExecuteError.equals(e.getClass().getName()))
      return;
    Sys.alert(new Alert(4, this, "Execution error", e));
    this.lastExecuteError = e.getClass().getName();
  }
  
  protected String lastExecuteError = null;
  
//////////////////////////////////////////////////////////////////////////
//  Foreign Protocol Export
//////////////////////////////////////////////////////////////////////////
  
  private int exportedAddress = DEFAULT_FOREIGN_ADDRESS;

  /**
   * Prefers service 125 when it is available and uses service 16 otherwise. The address actually
   * exported is recorded so that unexport can still find it after the property changes.
   */
  protected void exportForeign()
  {   
    int address = getInt(FOREIGN_ADDRESS);
           
    if (address == DEFAULT_FOREIGN_ADDRESS)
      return;
    if (Sys.isServiceAvailable(125))
      ((ForeignProtocolServer)Sys.service(125)).export(this, address); 
    else
      ((ForeignProtocolServer)Sys.service(16)).export(this, address);     
    exportedAddress = address;
  }
  
  /**
   * Uses exportedAddress and not the current property, so after a foreign address change the old
   * address is the one unexported. A TIllegalArgumentException from the server is ignored, and the
   * record is still reset.
   */
  protected void unexportForeign()
  {
    try
    {
      if (Sys.isServiceAvailable(125))
        ((ForeignProtocolServer)Sys.service(125)).unexport(this, exportedAddress);
      else
        ((ForeignProtocolServer)Sys.service(16)).unexport(this, exportedAddress);    
    }
    catch (TIllegalArgumentException e)
    {
        // Cannot do anything.
    } 
    exportedAddress = DEFAULT_FOREIGN_ADDRESS;
  }
  
  /**
   * Unexport must come first while exportedAddress still holds the old value; export then reads
   * the new property value.
   */
  protected void foreignAddressChanged(NodePropertyChangeEvent pce)
  {
    unexportForeign();
    exportForeign();
  }  
  
//////////////////////////////////////////////////////////////////////////
//  Async
//////////////////////////////////////////////////////////////////////////
  
  public void asyncFetch() {}
  
  /**
   * Empty hooks: the base class does nothing on fetch, upload, download, command or property
   * change.
   */
  public void asyncUpload() {}
  
  public void asyncDownload() {}
    
  public void asyncCommand(int commandId) {}
  
  public void asyncPropertyChange(NodePropertyChangeEvent pce) {}  

  /**
   * Each subclass returns its own table, and DynamicSchemaNode uses this table to find where its
   * dynamic properties begin.
   */
  public NodeInfo getStaticInfo() { return nodeInfo; }


}
