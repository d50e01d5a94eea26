package tridium.foundation.node;

/**
 * NodeUtil provides static methods for accessing Node state.
 */
public final class NodeUtil
{
// Node child state
  public final static byte DIRTY               = 1;
  /**
   * Each flag is its own bit (1, 2, 4, 8, 16), so they combine freely in node.mask.
   */
  public final static byte NEW                 = 1 << 1;
  public final static byte DELETE              = 1 << 2;
  public final static byte READY_FOR_EXECUTE   = 1 << 3;
// Node Const state
  public final static byte POLLED_ON_DEMAND    = 1 << 4;
  
/** Get the state of a node as a string.
  */
  public final static String toString(Node node)
  {
    // POLLED_ON_DEMAND is not listed. A node with no flags gives an empty string.
    String s = "";
    if (isDirty(node)) s+="dirty ";
    if (isNew(node)) s+="new ";
    if (isDelete(node)) s+="del ";
    if (isReadyForExecute(node)) s+="exe ";
    return s.trim();
  }

/**
 * Return true if node has been marked as modified.
 */
  public static final boolean isDirty(Node node)
  {
    return (node.mask & DIRTY) != 0;
  }
  
  public static final void setDirty(Node node, boolean val)
  {
    // Clearing one flag leaves the other bits of mask unchanged.
    if (val) node.mask |=  DIRTY;
    else     node.mask &= ~DIRTY;
  }

/**
 * Return true if node is new and has not been committed yet.
 */
  public static final boolean isNew(Node node)
  {
    return (node.mask & NEW) != 0;
  }
  
  public static final void setNew(Node node, boolean val)
  {
    if (val) node.mask |=  NEW;
    else     node.mask &= ~NEW;
  }

/**
 * Return true if node has been marked for deletion.
 */
  public static final boolean isDelete(Node node)
  {
    return (node.mask & DELETE) != 0;
  }
  
  public static final void setDelete(Node node, boolean val)
  {
    if (val) node.mask |=  DELETE;
    else     node.mask &= ~DELETE;
  }

/**
 * Return if this node is ready to be executed.
 */
  public static final boolean isReadyForExecute(Node node)
  {
    return (node.mask & READY_FOR_EXECUTE) != 0;
  }
  
  public static final void setReadyForExecute(Node node, boolean val)
  {
    if (val) node.mask |=  READY_FOR_EXECUTE;
    else     node.mask &= ~READY_FOR_EXECUTE;
  }

/**
 * Return true if node is currently being polled on demand
 */
  public static final boolean isPolledOnDemand(Node node)
  {
    return (node.mask & POLLED_ON_DEMAND) != 0;
  }
  
  public static final void setPolledOnDemand(Node node, boolean val)
  {
    if (val) node.mask |=  POLLED_ON_DEMAND;
    else     node.mask &= ~POLLED_ON_DEMAND;
  }
}
