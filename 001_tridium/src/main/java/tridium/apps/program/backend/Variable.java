package tridium.apps.program.backend;

import tridium.apps.program.Def;
import tridium.apps.program.Intermediate;
import tridium.foundation.DataSpecies;
import tridium.foundation.DsConst;
import tridium.foundation.DsTable;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.node.DynamicSchemaUtil;
import tridium.foundation.node.NodeProperty;
import tridium.tools.classfile.ConstantPool;

/**
 * A program variable as compiled: its field in the generated class
 * and, for property variables, the node properties it owns
 * (numbered from firstIndex).
 */
public class Variable
{
  public Variable(Intermediate.Var var, int firstIndex, Object init)
  {
    this.var = var;
    this.firstIndex = firstIndex;
    this.init = init;
  }

  /**
   * Build the node properties of a property variable, or return
   * null for a local.  An initial value becomes the default (for an
   * input also that of its xDefault property).
   */
  public NodeProperty[] buildNodeProperties()
  {
    NodeProperty[] p;
    switch(var.propertyType)
    {
      case Def.PROP_CONFIG:     p = DynamicSchemaUtil.buildConfig(var.name, var.type, defaultValue()); break;
      case Def.PROP_INPUT:      p = DynamicSchemaUtil.buildInput(var.name, var.type, defaultValue(), true, true); break;
      case Def.PROP_OUTPUT:     p = DynamicSchemaUtil.buildOutput(var.name, var.type, defaultValue()); break;
      case Def.PROP_TRANSIENT:  p = DynamicSchemaUtil.buildTransient(var.name, var.type, defaultValue()); break;
      case Def.PROP_PERSISTENT: p = DynamicSchemaUtil.buildPersistent(var.name, var.type, defaultValue()); break;
      default: return null;
    }
    // For an input, p[1] is its xDefault property, which also takes the initial value.
    if (var.propertyType == Def.PROP_INPUT && init != null) p[1].setDefaultValue(defaultValue());
    for(int i=0; i<p.length; ++i)
      p[i].setIndex(firstIndex + i);
    return p;
  }

  public int getNumNodeProperties()
  {
    switch(var.propertyType)
    {
      case Def.PROP_NOT:   return 0;
      // An input owns its value property and its xDefault property.
      case Def.PROP_INPUT: return 2;
      default:             return 1;
    }
  }

  private DataSpecies defaultValue()
  {
    if (init instanceof Integer) return new DsInteger(((Integer)init).intValue());
    if (init instanceof Float) return new DsFloat(((Float)init).floatValue());
    if (init instanceof Boolean) return new DsBoolean(((Boolean)init).booleanValue());
    if (init instanceof String) return new DsString((String)init);
    // With no initial value, a new instance of the var's type.
    return DsTable.newInstance(var.type);
  }

////////////////////////////////////////////////////////////////
// Field
////////////////////////////////////////////////////////////////

  public String getFieldName() { return Def.VAR_PREFIX + var.name; }

  public Class getFieldClass() { return DsTable.codeToProgramClass(var.type); }

  public String getDescriptor() { return ConstantPool.descriptor(getFieldClass()); }

  /** True if the field holds a DataSpecies (updated in place). */
  public boolean isObject() { return var.type != DsConst.STRING && !getFieldClass().isPrimitive(); }

  public Intermediate.Var var;
  public int firstIndex;
  public Object init;
}
