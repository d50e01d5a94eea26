package tridium.gx.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.node.NodeCommand;

import java.util.ArrayList;

/**
 * DsGxProxyCommands models a DataSpecies wrapper
 * for one or more NodeCommands.
 */
public final class DsGxProxyCommands extends DataSpecies
{
////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  /**
   * Set the NodeCommands reference.
   */
  public final void setCommands(NodeCommand[] commands)
  {
    // Normalizes empty to null, so an instance never holds a zero-length array.
    if ((commands == null) || (commands.length == 0))  this.commands = null;
    else this.commands = commands;
  }
  
  /**
   * Get the NodeCommands reference.
   */
  public final NodeCommand[] getCommands()
  {
    // Returns null when there are no commands, never an empty array.
    return commands;
  }
  
  /**
   * Get the DataSpecies type code.
   */
  public final int getTypeCode()
  {
    return 95;
  }
  
  /**
   * Everything is non-equal to this.
   */
  public final boolean equals(Object obj)
  {
    // Always false, even for the same instance.
    return false;
  }
  
  /**
   * Return a copy of this DataSpecies.
   */
  public final Object clone()
  {
    return new DsGxProxyCommands(this);
  }

  /**
   * Copy the commands reference from another instance.
   */
  public final void copyFrom(Object old)
  {
    // Shallow copy: the array reference is shared with the source.
    this.commands =  ((DsGxProxyCommands)old).commands;
  }

  /**
   * Get a UI String for this DataSpecies.
   */
  public final String toString(FacetValues opts)
  {
    String str = "ProxyCommands: ";
    // Command names are separated by spaces, and trim removes the trailing space.
    if (commands == null) return str + "none";  
    for (int i=0; i< commands.length; ++i)
    {
      NodeCommand cmd = commands[i];
      str += cmd.getDisplayName() + " ";
    }        
    return str.trim();
  }
  
  /** 
   * Write the data-species attributes to the specified output stream.
   */
  public final void writeExternal(ObjectOutput out)
    throws IOException
  {
    // A count of 0 stands for null, so write and read keep the null-for-empty rule.
    if (commands != null)
    {
      out.writeInt(commands.length);
      for(int i = 0 ; i < commands.length ; i++)  commands[i].writeExternal(out);
    }
    else out.writeInt(0);
  }
  
  /**
   * Read the data species attributes from the specified input stream.
   */
  public final void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    int count = in.readInt();
    // Zero or a negative count is read as no commands and sets commands to null.
    if (count > 0)
    {
      ArrayList list = new ArrayList();
      for (int i=0; i<count; ++i)
      {
        NodeCommand cmd = new NodeCommand();
        cmd.readExternal(in);
        list.add(cmd);
      }
      commands = (NodeCommand[])list.toArray(new NodeCommand[list.size()]);
    }
    else
    {
      commands = null;
    }
  }

  /**
   * Get the descriptor for this class
   */
  public final DataSpeciesInfo getInfo()
  {
    return info;
  }
  
  /**
   * Descriptor for this class.
   */
  protected static final DataSpeciesInfo info = 
    new DataSpeciesInfo(DsGxProxyCommands.proxyCommandsClass != null ? DsGxProxyCommands.proxyCommandsClass :
      (DsGxProxyCommands.proxyCommandsClass = classForName("tridium.gx.dataspecies.DsGxProxyCommands")));
  
  /**
   * Internal cache object
   */
  private static Class proxyCommandsClass;
  
  /**
   * Internal static class name resolver
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  /**
   * Default constructor
   */
  public DsGxProxyCommands()
  {
  }

  /**
   * Copy constructor
   */
  public DsGxProxyCommands(DsGxProxyCommands old)
  {
    // Bypasses setCommands, but the source already holds either null or a non-empty array.
    this.commands = old.commands;
  }
  
  /**
   * Construct with NodeCommands references
   */
  public DsGxProxyCommands(NodeCommand[] commands)
  {
    // Goes through the setter so that an empty array becomes null.
    setCommands(commands);
  }

  private NodeCommand[] commands;   
    
  static
  {
    // Runs after info is assigned because static initializers run in textual order.
    info.setProgramAccessible(false);
  }
}
