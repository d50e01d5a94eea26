package tridium.foundation.event;

/**
 * NodeLifecycleListener is used to deliver notifications of
 * node lifecycle events.
 */
public interface NodeLifecycleListener
{

  /**
   * One callback for each lifecycle event type.
   */
  public void facetsChanged(NodeFacetsChangeEvent event);

  public void renamed(NodeRenameEvent event);

  public void reordered(NodeReorderEvent event);

  public void childAdded(NodeAddChildEvent event);

  public void removed(NodeRemoveEvent event);

  public void linkAdded(NodeLinkEvent event);

  public void linkRemoved(NodeLinkEvent event);

  public void schemaChanged(NodeSchemaEvent event);

}//NodeLifecycleListener
