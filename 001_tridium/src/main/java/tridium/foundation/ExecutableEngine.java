package tridium.foundation;

import tridium.foundation.node.ExecutableNode;

/**
 * A Scheduler will implement ExecutableEngine to allow
 * ExecutableNodes to schedule themselves with the Scheduler.
 */
public interface ExecutableEngine
{  
  /**
   * Registers the node with the engine so the engine can schedule it.
   */
  public void add(ExecutableNode n);

  /**
   * Removes the node from scheduling in the engine.
   */
  public void remove(ExecutableNode n);

}
