/*
 * Prints a readable text dump of an Intermediate to standard output: first the variable table,
 * then the call table, then each function's lines. The instance methods all read the shared imd
 * field. The dump* methods print whole rows, while var, call, expr, exprItem and line return short
 * strings that those rows embed, so a variable or expression reference is rendered inline wherever
 * a row uses it. Each table row starts with prefixIndex, and each function line also ends with
 * postLine.
 */
package tridium.apps.program;

import tridium.apps.program.runtime.Library;
import tridium.foundation.DsTable;

public class IntermediateSupport
{
  /**
   * Wraps the given Intermediate in a fresh instance and prints every section that dump() covers.
   */
  public static void dump(Intermediate imd)
  {
    new IntermediateSupport(imd).dump();
  }
  
  /**
   * Sections print in the order vars, calls, functions. dumpExprs is not part of this sequence,
   * because expressions already appear inline inside variable and line rows.
   */
  public void dump()
  {   
    dumpVars();
    dumpCalls();
    dumpFunctions();
  }
  
  ////////////////////////////////////////////////////////////////
  // Vars
  ////////////////////////////////////////////////////////////////

  public void dumpVars()
  {
    println("Variable Table");
    // Null slots are skipped by dumpVar, so the remaining rows keep their original table indices.
    for(int i=0; i<imd.vars.length; ++i) dumpVar(i);
  }
  
  public void dumpVar(int i)
  {
    Intermediate.Var var = imd.vars[i];
    // An empty slot prints nothing here, but var(i) renders the same slot as ?optimized away? when
    // something references it.
    if (var == null) return;
    
    // build string
    String s = prefixIndex(i);
    // If DsTable cannot name the type code, the raw code is printed instead, e.g. type=99, rather
    // than aborting the whole dump.
    try { s += DsTable.codeToName(var.type); } catch(Exception e) { s += "type=" + var.type; }
    // A value of -1 in array or initValue means none; otherwise array is printed in brackets and
    // initValue is an index into imd.exprs that expr(int) renders.
    if (var.array != -1) s += "[" + var.array + "]";
    s += " $" + var.name; 
    if (var.constantValue != null) s += " = " + var.constantValue;
    if (var.initValue != -1) s += " init: " + expr(var.initValue);
    // A propertyType outside 1..4 adds no suffix.
    switch(var.propertyType)
    {
      case 1: s += " (config)"; break;
      case 2: s += " (input)"; break;
      case 3: s += " (output)"; break;
      case 4: s += " (transient)"; break;
    }
    // Flags print in hex with no padding, e.g. flags 26 gives flags=0x1a.
    if (var.flags != 0) s += " flags=0x" + Integer.toString(var.flags,16);
    
    // print it
    println(s);
  }
  
  /**
   * Renders a variable reference for use inside expressions and For lines: a String constant is
   * quoted (abc gives "abc"), any other constant prints its value, and a non-constant prints as
   * $name.
   */
  public String var(int i)
  {
    Intermediate.Var var = imd.vars[i];
    if (var == null) return "?optimized away?";
    if (var.constantValue == null) return "$" + var.name;
    if (var.constantValue instanceof String) return "\"" + var.constantValue + "\"";
    return "" + var.constantValue;
  }
  
  ////////////////////////////////////////////////////////////////
  // Calls
  ////////////////////////////////////////////////////////////////

  public void dumpCalls()
  {
    println("Call Table");
    for(int i=0; i<imd.calls.length; ++i) dumpCall(i);
  }

  public void dumpCall(int i)
  {
    Intermediate.Call call = imd.calls[i];
    String s = prefixIndex(i);
    s += fullCall(i);
    println(s);
  }
  
  /**
   * The full signature text is built by Library.getSignatureString from the call's name, return
   * type and parameter types.
   */
  public String fullCall(int i)
  {
    Intermediate.Call call = imd.calls[i];
    return Library.getSignatureString(call.name, call.returnType, call.paramTypes);
  }
  
  /**
   * Short form used inside expressions: the call name plus its table index, e.g. sum(3) for entry
   * 3, so the matching row can be found in the Call Table.
   */
  public String call(int i)
  {
    Intermediate.Call call = imd.calls[i];
    return call.name + "(" + i + ")";
  }

  ////////////////////////////////////////////////////////////////
  // Functions
  ////////////////////////////////////////////////////////////////

  public void dumpFunctions()
  {
    for(int i=0; i<imd.functions.length; ++i) dumpFunction(i);
  }

  /**
   * Only function index 0 has a known name; any other index prints as ???, but its lines are still
   * dumped.
   */
  public void dumpFunction(int i)
  {
    String name;
    switch(i)
    {
      case 0: name = "execute"; break;
      default: name = "???";
    }

    println("Function: " + name);
    for(int j=0; j<imd.functions[i].lines.length; ++j)
      dumpLine(i, j);
  }

  ////////////////////////////////////////////////////////////////
  // Expr
  ////////////////////////////////////////////////////////////////

  public void dumpExprs()
  {
    println("Expression Table");
    for(int i=0; i<imd.exprs.length; ++i) 
      dumpExpr(i);
  }
  
  public void dumpExpr(int i)
  {
    String s = prefixIndex(i);
    s += expr(i);
    println(s);
  }
  
  /**
   * Joins the stack items with " | " inside brackets, e.g. items $a, $b and + give [$a | $b | +];
   * an empty stack gives [].
   */
  public String expr(Intermediate.Expr expr)
  {
    String s = "[";
    for(int i=0; i<expr.stack.length; ++i)
    {
      s += exprItem(expr.stack[i]);
      if (i < expr.stack.length-1) s += " | ";
    }
    return s.trim() + "]";
  }
  
  public String expr(int i)
  {
    return expr(imd.exprs[i]);
  }

  /**
   * Dispatches on the item's type tag and casts to the matching subclass, so the cast holds only
   * while tag and class agree; an unknown tag yields ???.
   */
  public String exprItem(Intermediate.ExprItem item)
  {
    switch(item.getType())
    {
      case 0: return exprItem((Intermediate.ExprVar)item);
      case 1: return exprItem((Intermediate.ExprOp)item);
      case 2: return exprItem((Intermediate.ExprCall)item);
    }
    return "???";
  }
  
  public String exprItem(Intermediate.ExprOp item)
  {
    // Any opcode without a case renders as ?op?.
    switch(item.op)
    {
      default: return "?op?";
      
      // core unit
      case 1:  return "==";
      case 2:  return "!=";
      case 3:  return "<";
      case 4:  return "<=";
      case 5:  return ">";
      case 6:  return ">=";
      case 7:  return "not";
      case 8:  return "and";
      case 9:  return "or";
      case 10: return "~";
      case 11: return "+";
      case 12: return "-";
      case 13: return "*";
      case 14: return "/";
      case 15: return "^";
      case 16: 
           // special case for int->float and float->int since they are used often
           if (item.type == 5 && item.convertType == 7) return "i2f";
           if (item.type == 7 && item.convertType == 5) return "f2i";
           // Any other conversion names both type codes through DsTable.
           return "cast(" + DsTable.codeToName(item.type) + "->" + DsTable.codeToName(item.convertType) + ")";
      case 17: return "=";
      
      // objects
      case 18: return "get." + item.fieldName;
      case 19: return "set." + item.fieldName;
      case 20: return "[]";
      case 21: return "[set]";
    }
  }
  
  public String exprItem(Intermediate.ExprCall item)
  {
    return call(item.call);
  }
  
  public String exprItem(Intermediate.ExprVar item)
  {
    return var(item.var);
  }

  ////////////////////////////////////////////////////////////////
  // Lines
  ////////////////////////////////////////////////////////////////
  
  public void dumpLine(int func, int line)
  {
    // Looks up the line in the given function and dispatches on its type tag to the matching dump
    // overload; an unknown tag prints line ??? with no index prefix.
    Intermediate.Line l = imd.functions[func].lines[line];
    switch(l.getType()) 
    {
      case 0:  dump(line, (Intermediate.NopLine)l); break;
      case 1:  dump(line, (Intermediate.IfLine)l); break;
      case 2:  dump(line, (Intermediate.ElseLine)l); break;
      case 3:  dump(line, (Intermediate.ElseIfLine)l); break;
      case 4:  dump(line, (Intermediate.EndIfLine)l); break;
      case 5:  dump(line, (Intermediate.GotoLine)l); break;
      case 6:  dump(line, (Intermediate.ForLine)l); break;
      case 7:  dump(line, (Intermediate.EndForLine)l); break;
      case 8:  dump(line, (Intermediate.WhileLine)l); break;
      case 9:  dump(line, (Intermediate.EndWhileLine)l); break;
      case 10: dump(line, (Intermediate.ContinueLine)l); break;
      case 11: dump(line, (Intermediate.BreakLine)l); break;
      case 12: dump(line, (Intermediate.ExprLine)l); break;
      case 13: dump(line, (Intermediate.ReturnLine)l); break;
      default: println("line ???");
    }
  }

  /**
   * Formats a line index as a jump target, e.g. 7 becomes L7, matching the index that prefixIndex
   * prints at the start of that row.
   */
  public String line(int i)
  {
    return "L"+i;
  }

  public void dump(int i, Intermediate.IfLine l)
  {
    String s = prefixIndex(i);
    s += "If: " + expr(l.expr) + " ne=" + line(l.neLine);
    println(s + postLine(l));
  }
  
  public void dump(int i, Intermediate.ElseIfLine l)
  {
    String s = prefixIndex(i);
    s += "ElseIf: " + expr(l.expr) + " ne=" + line(l.neLine) + " endIf=" + line(l.endIfLine);
    println(s + postLine(l));
  }
  
  public void dump(int i, Intermediate.ElseLine l)
  {
    String s = prefixIndex(i);
    s += "Else: endIf=" + line(l.endIfLine);
    println(s + postLine(l));
  }
  
  public void dump(int i, Intermediate.EndIfLine l)
  {
    String s = prefixIndex(i);
    s += "EndIf";
    println(s + postLine(l));
  }
 
  public void dump(int i, Intermediate.GotoLine l)
  {
    String s = prefixIndex(i);
    s += "Goto: line = " + line(l.gotoLine);
    println(s + postLine(l));
  }
  
  public void dump(int i, Intermediate.ForLine l)
  {
    String s = prefixIndex(i);
    // The loop bounds go through var(), so a constant start or step prints as its literal value
    // instead of $name.
    s += "For: " + var(l.counterVar) + " = " + var(l.startVar) + " to " +
         var(l.endVar) + " step " + var(l.stepVar) + " end = " + line(l.endForLine);
    println(s + postLine(l));
  }
  
  public void dump(int i, Intermediate.EndForLine l)
  {
    String s = prefixIndex(i);
    s += "EndFor";
    println(s + postLine(l));
  }
  
  public void dump(int i, Intermediate.WhileLine l)
  {
    String s = prefixIndex(i);
    s += "While: " + expr(l.expr) + " " + line(l.endWhileLine);
    println(s + postLine(l));
  }
  
  public void dump(int i, Intermediate.EndWhileLine l)
  {
    String s = prefixIndex(i);
    s += "EndWhile";
    println(s + postLine(l));
  }
  
  public void dump(int i, Intermediate.ContinueLine l)
  {
    String s = prefixIndex(i);
    // loopLine here, and endLine in Break, print as raw numbers without the L prefix used for
    // other jump targets.
    s += "Continue " + l.loopLine;
    s += "  isForContinue=" + l.isForContinue;
    println(s + postLine(l));
  }
  
  public void dump(int i, Intermediate.BreakLine l)
  {
    String s = prefixIndex(i);
    s += "Break " + l.endLine;
    println(s + postLine(l));
  }
  
  public void dump(int i, Intermediate.ExprLine l)
  {
    String s = prefixIndex(i);
    s += "Expr: " + expr(l.expr);
    println(s + postLine(l));
  }
  
  public void dump(int i, Intermediate.ReturnLine l)
  {
    String s = prefixIndex(i);
    s += "Return";
    println(s + postLine(l));
  }
  
  public void dump(int i, Intermediate.NopLine l)
  {
    String s = prefixIndex(i);
    s += "Nop";
    println(s + postLine(l));
  }
  
  ////////////////////////////////////////////////////////////////
  // Static
  ////////////////////////////////////////////////////////////////
  
  
  public static void println(String s)
  {
    System.out.println(s);
  }
  
  /**
   * Pads the index to a fixed width for 0..99: 3 gives "   3  " and 12 gives "  12  "; from 100
   * on, the columns shift right by one for each extra digit.
   */
  public static String prefixIndex(int i)
  {
    if (i < 10) return "   " + i + "  ";
    return "  " + i + "  ";
  }
  
  /**
   * Appends the line's lineno in parentheses, e.g. lineno 14 with noStep set gives "  (14,
   * noStep)".
   */
  public static String postLine(Intermediate.Line line)
  {
    String s = "  (" + line.lineno;
    if (line.noStep) s += ", noStep";
    return s + ")";
  }

  ////////////////////////////////////////////////////////////////
  // State
  ////////////////////////////////////////////////////////////////
  
  public IntermediateSupport(Intermediate imd)
  {
    this.imd = imd;
  }
  
  /**
   * The Intermediate being printed; it is set once by the constructor and read by every instance
   * method.
   */
  Intermediate imd;
}
