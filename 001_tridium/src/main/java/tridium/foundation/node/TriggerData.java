package tridium.foundation.node;

import tridium.foundation.dataspecies.DsTrigger;

/**
 * Holds a source node, source property index, target property index and DsTrigger value. The
 * fields are set only by the constructor and have no setters; toString prints them as
 * source.property -> target = trigger.
 */
public class TriggerData 
{
  private Node sourceNode;
  private int sourceProp, targetProp;
  private DsTrigger trigger;

  public Node getSourceNode() 
  {
    return sourceNode; 
  }

  public int getSourceProperty() 
  { 
    return sourceProp; 
  }
  
  public int getTargetProperty() 
  {
    return targetProp; 
  }
  
  public DsTrigger getTrigger() 
  { 
    return trigger; 
  }

  public String toString() 
  { 
    return "Trigger: " + sourceNode + "." + sourceProp + " -> " + targetProp + " = " + trigger; 
  }

  public TriggerData(Node sourceNode, int sourceProp, int targetProp, DsTrigger trigger) 
  {
    this.sourceNode = sourceNode;
    this.sourceProp = sourceProp;
    this.targetProp = targetProp;
    this.trigger = trigger;
  }

}
