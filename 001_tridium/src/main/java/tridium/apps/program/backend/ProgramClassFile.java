package tridium.apps.program.backend;

import tridium.apps.ProgramNode;
import tridium.apps.program.Def;
import tridium.apps.program.Intermediate;
import tridium.foundation.node.NodeProperty;
import tridium.tools.classfile.ClassFile;
import tridium.tools.classfile.code.CodeGen;

/**
 * The class file of a compiled program: public class Program
 * extends ProgramBase, with a public field per variable.
 */
public class ProgramClassFile
  extends ClassFile
{
  public static final String BASE = "tridium/apps/program/ProgramBase";

  public ProgramClassFile(Intermediate im)
  {
    super(Def.PROGRAM_CLASSNAME, BASE);
    vars = new Variable[im.vars.length];
    // Node property indexes start after the ProgramNode's own. An input then an output get
    // LAST_INDEX+1 and +2 for the input and LAST_INDEX+3 for the output; locals take none.
    int index = ProgramNode.LAST_INDEX + 1;
    for(int i=0; i<vars.length; ++i)
    {
      Intermediate.Var v = im.vars[i];
      // Constants get no field; the assembler pushes them inline.
      if (v == null || v.constantValue != null) continue;
      Object init = null;
      if (v.initValue != -1)
        init = im.vars[((Intermediate.ExprVar)im.exprs[v.initValue].stack[0]).var].constantValue;
      vars[i] = new Variable(v, index, init);
      index += vars[i].getNumNodeProperties();
      addField(ACC_PUBLIC, vars[i].getFieldName(), vars[i].getDescriptor());
    }
  }

  /**
   * Parallel to the Intermediate var table; null for constants and
   * vars optimized away.
   */
  public Variable[] getVars()
  {
    return vars;
  }

  public int getNumNodeProperties()
  {
    int n = 0;
    for(int i=0; i<vars.length; ++i)
      if (vars[i] != null) n += vars[i].getNumNodeProperties();
    return n;
  }

  /**
   * Source line of the variable owning a node property, or -1.
   */
  public int getVarLineno(String propertyName)
  {
    for(int i=0; i<vars.length; ++i)
    {
      // Properties are rebuilt on each call; names match ignoring case.
      NodeProperty[] p = (vars[i] == null) ? null : vars[i].buildNodeProperties();
      for(int j=0; p != null && j<p.length; ++j)
        if (p[j].getName().equalsIgnoreCase(propertyName)) return vars[i].var.lineno;
    }
    return -1;
  }

  /**
   * Push the program's node: this.getNode().
   */
  public void genGetNode(CodeGen gen)
  {
    gen.add(ALOAD_0);
    gen.add(INVOKEVIRTUAL, cp().addMethodRef(BASE, "getNode", "()Ltridium/apps/ProgramNode;"));
  }

  /**
   * Field ref of var i of the var table.
   */
  public int fieldRef(int i)
  {
    // Only for a slot with a Variable; constant and removed slots are null here.
    return cp().addFieldRef(Def.PROGRAM_CLASSNAME, vars[i].getFieldName(), vars[i].getDescriptor());
  }

  private Variable[] vars;
}
