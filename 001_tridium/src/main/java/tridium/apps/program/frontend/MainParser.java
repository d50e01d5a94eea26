package tridium.apps.program.frontend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import tridium.apps.program.CompilerException;
import tridium.apps.program.Def;
import tridium.apps.program.Intermediate;
import tridium.apps.program.runtime.Library;
import tridium.foundation.DataSpecies;
import tridium.foundation.DsConst;
import tridium.foundation.DsElement;
import tridium.foundation.DsTable;
import tridium.foundation.ErrorCodes;

/**
 * Front end of the program compiler: parses the source, one
 * statement per line, into the Intermediate form.
 *
 * Declarations:  [config|input|output|transient|persistent] Type name [= literal]
 * (no kind gives a local), where Type is a DsTable type name such
 * as int, float, boolean, String or FloatStatusType.  Statements:
 * if/else if/else/endif, for/endfor, while/endwhile, goto label,
 * label:, break, continue, return, assignments and calls.
 */
public class MainParser
  implements ErrorCodes
{
  public static Intermediate frontEnd(Reader in)
    throws CompilerException, IOException
  {
    return new MainParser().parse(in);
  }

////////////////////////////////////////////////////////////////
// Program
////////////////////////////////////////////////////////////////

  private Intermediate parse(Reader in)
    throws CompilerException, IOException
  {
    BufferedReader r = new BufferedReader(in);
    String s;
    while((s = r.readLine()) != null)
    {
      ++lineno;
      tokenize(s);
      // Blank and comment-only lines add no Intermediate line.
      if (tok[pos] != EOL) statement();
    }
    if (blocks.size() > 0)
    {
      // Reports the innermost unclosed block at its opening line.
      Block b = (Block)blocks.lastElement();
      throw error("Block not closed", b.lineno);
    }
    // Gotos are resolved after the whole file because a label may come after its goto.
    for(int i=0; i<gotos.size(); ++i)
    {
      Intermediate.GotoLine g = (Intermediate.GotoLine)gotos.elementAt(i);
      Integer target = (Integer)labels.get(gotoLabels.elementAt(i));
      if (target == null) throw error("Unknown label: " + gotoLabels.elementAt(i), g.lineno);
      g.gotoLine = target.intValue();
    }

    Intermediate im = new Intermediate();
    im.vars = new Intermediate.Var[vars.size()];
    vars.copyInto(im.vars);
    im.calls = new Intermediate.Call[calls.size()];
    calls.copyInto(im.calls);
    im.exprs = new Intermediate.Expr[exprs.size()];
    exprs.copyInto(im.exprs);
    Intermediate.Function f = new Intermediate.Function();
    f.lines = new Intermediate.Line[lines.size()];
    lines.copyInto(f.lines);
    im.functions = new Intermediate.Function[] { f };
    return im;
  }

////////////////////////////////////////////////////////////////
// Statements
////////////////////////////////////////////////////////////////

  private void statement()
    throws CompilerException
  {
    // A non-ID token becomes "", which matches no kind or keyword.
    String w = (tok[pos] == ID) ? text[pos] : "";
    int kind = indexOf(KINDS, w);
    // KINDS order must match the consecutive PROP_CONFIG to PROP_PERSISTENT codes. Two leading
    // identifiers that are not keywords, as in "int x", declare a local.
    if (kind != -1) { ++pos; declaration(Def.PROP_CONFIG + kind); }
    else if (tok[pos] == ID && tok[pos+1] == ID && !isKeyword(w)) declaration(Def.PROP_NOT);
    else if (tok[pos] == ID && isSym(pos+1, ":") && tok[pos+2] == EOL && !isKeyword(w))
    {
      if (labels.get(w) != null) throw error("Duplicate label: " + w);
      // The label names the index of the NopLine added next; labels must be unique, and the
      // NopLine is noStep, so no debug hook.
      labels.put(w, new Integer(lines.size()));
      addLine(new Intermediate.NopLine(), true);
      pos += 2;
    }
    else if (w.equals("if"))
    {
      ++pos;
      Intermediate.IfLine l = new Intermediate.IfLine();
      l.expr = condition();
      Block b = new Block(IF, addLine(l, false));
      // cond is the line whose neLine is patched by the next else if, else or endif.
      b.cond = b.line;
    }
    else if (w.equals("else") && isWord(pos+1, "if"))
    {
      pos += 2;
      Block b = top(IF, "else if");
      if (b.cond == -1) throw error("else if after else");
      Intermediate.ElseIfLine l = new Intermediate.ElseIfLine();
      l.expr = condition();
      int i = addLine(l, false);
      // The previous condition's false branch lands on this line, just after its goto to endif.
      setNe(b.cond, i);
      b.cond = i;
      b.pending.addElement(l);
    }
    else if (w.equals("else"))
    {
      ++pos;
      Block b = top(IF, "else");
      if (b.cond == -1) throw error("Duplicate else");
      Intermediate.ElseLine l = new Intermediate.ElseLine();
      // The last condition's false branch lands on the else, which is noStep.
      setNe(b.cond, addLine(l, true));
      b.cond = -1;
      b.pending.addElement(l);
    }
    else if (w.equals("endif"))
    {
      ++pos;
      Block b = top(IF, "endif");
      int i = addLine(new Intermediate.EndIfLine(), true);
      // Without an else, the last condition's false branch goes to endif.
      if (b.cond != -1) setNe(b.cond, i);
      // Each else and else if starts with a goto endif that ends the branch before it.
      for(int j=0; j<b.pending.size(); ++j)
      {
        Object o = b.pending.elementAt(j);
        if (o instanceof Intermediate.ElseLine) ((Intermediate.ElseLine)o).endIfLine = i;
        else ((Intermediate.ElseIfLine)o).endIfLine = i;
      }
      blocks.removeElement(b);
    }
    else if (w.equals("while"))
    {
      ++pos;
      Intermediate.WhileLine l = new Intermediate.WhileLine();
      l.expr = condition();
      new Block(WHILE, addLine(l, false));
    }
    else if (w.equals("endwhile"))
    {
      ++pos;
      Block b = top(WHILE, "endwhile");
      Intermediate.EndWhileLine l = new Intermediate.EndWhileLine();
      l.whileLine = b.line;
      ((Intermediate.WhileLine)lines.elementAt(b.line)).endWhileLine = closeLoop(b, l);
    }
    else if (w.equals("for"))
    {
      ++pos;
      forLine();
    }
    else if (w.equals("endfor"))
    {
      ++pos;
      Block b = top(FOR, "endfor");
      Intermediate.EndForLine l = new Intermediate.EndForLine();
      l.forLine = b.line;
      ((Intermediate.ForLine)lines.elementAt(b.line)).endForLine = closeLoop(b, l);
    }
    else if (w.equals("break"))
    {
      ++pos;
      Intermediate.BreakLine l = new Intermediate.BreakLine();
      // A break belongs to the innermost loop; closeLoop sets its endLine.
      loop("break").pending.addElement(l);
      addLine(l, false);
    }
    else if (w.equals("continue"))
    {
      ++pos;
      Block b = loop("continue");
      Intermediate.ContinueLine l = new Intermediate.ContinueLine();
      l.loopLine = b.line;
      // A continue in a for goes to the step code so the counter still increments.
      l.isForContinue = (b.kind == FOR);
      addLine(l, false);
    }
    else if (w.equals("return"))
    {
      ++pos;
      addLine(new Intermediate.ReturnLine(), false);
    }
    else if (w.equals("goto"))
    {
      ++pos;
      if (tok[pos] != ID) throw error("Label expected");
      Intermediate.GotoLine l = new Intermediate.GotoLine();
      gotos.addElement(l);
      // Label names are kept parallel to gotos until parse() resolves them.
      gotoLabels.addElement(text[pos++]);
      addLine(l, false);
    }
    else
    {
      Intermediate.ExprLine l = new Intermediate.ExprLine();
      l.expr = exprStatement();
      addLine(l, false);
    }
    // A statement must use up the whole line.
    if (tok[pos] != EOL) throw error("Unexpected " + text[pos]);
  }

  private void declaration(int propertyType)
    throws CompilerException
  {
    if (tok[pos] != ID) throw error("Type expected");
    String typeName = text[pos++];
    int type = DsTable.nameToCode(typeName);
    if (type == -1) throw error("Unknown type: " + typeName);
    if (!isSupported(type)) throw new CompilerException(E_PROG_UNKNOWN_VAR_TYPE, typeName, lineno);
    if (tok[pos] != ID) throw error("Variable name expected");
    Intermediate.Var v = declare(text[pos++], type, propertyType);
    if (isSym(pos, "="))
    {
      ++pos;
      Object c = literal();
      // An int literal is accepted for a float var, e.g. "float x = 2" stores 2.0.
      if (type == DsConst.FLOAT && c instanceof Integer) c = new Float(((Integer)c).intValue());
      if (constType(c) != type) throw error("Bad initial value for " + v.name);
      // Stored as a one-item expression naming a constant; ProgramClassFile reads stack[0] of it.
      v.initValue = addExpr(new Intermediate.ExprItem[] { varItem(constant(c)) });
    }
  }

  private Intermediate.Var declare(String name, int type, int propertyType)
    throws CompilerException
  {
    if (isKeyword(name) || Library.isGlobalVariable(name))
      throw error("Reserved name: " + name);
    for(int i=0; i<vars.size(); ++i)
    {
      Intermediate.Var x = (Intermediate.Var)vars.elementAt(i);
      // Names clash ignoring case, though lookup in names is exact.
      if (x.constantValue == null && x.name.equalsIgnoreCase(name))
        throw error("Duplicate variable: " + name);
    }
    Intermediate.Var v = new Intermediate.Var();
    v.name = name;
    v.type = type;
    v.propertyType = propertyType;
    v.lineno = lineno;
    names.put(name, new Integer(vars.size()));
    vars.addElement(v);
    return v;
  }

  /**
   * for <for_var> = <int_var> to <int_var> [step <int literal>]
   */
  private void forLine()
    throws CompilerException
  {
    Intermediate.ForLine l = new Intermediate.ForLine();
    if (tok[pos] != ID || isKeyword(text[pos])) throw error("Loop variable expected");
    Integer counter = (Integer)names.get(text[pos]);
    // vars.size() is the index declare() gives an undeclared counter, which becomes an int local.
    l.counterVar = (counter != null) ? counter.intValue() : vars.size();
    if (counter == null) declare(text[pos], DsConst.INTEGER, Def.PROP_NOT);
    if (((Intermediate.Var)vars.elementAt(l.counterVar)).type != DsConst.INTEGER) throw error("Loop variable must be int");
    ++pos;
    expect("=");
    l.startVar = intOperand();
    if (!isWord(pos, "to")) throw error("to expected");
    ++pos;
    l.endVar = intOperand();
    // Step 1 unless a step clause follows.
    l.stepVar = constant(new Integer(1));
    if (isWord(pos, "step"))
    {
      ++pos;
      // The step must be an int literal, optionally negated, so the assembler knows its sign.
      if (tok[isSym(pos, "-") ? pos+1 : pos] != INT) throw new CompilerException(E_PROG_NONCONST_STEP, lineno);
      l.stepVar = constant(literal());
    }
    new Block(FOR, addLine(l, false));
  }

  private int intOperand()
    throws CompilerException
  {
    int v;
    if (tok[pos] == ID) v = var(text[pos++]);
    else v = constant(literal());
    if (((Intermediate.Var)vars.elementAt(v)).type != DsConst.INTEGER) throw error("Integer variable or literal expected");
    return v;
  }

  /**
   * Close a loop block: add its end line and point the breaks at it.
   */
  private int closeLoop(Block b, Intermediate.Line end)
  {
    // The end line is noStep; every break of the loop jumps to it.
    int i = addLine(end, true);
    for(int j=0; j<b.pending.size(); ++j)
      ((Intermediate.BreakLine)b.pending.elementAt(j)).endLine = i;
    blocks.removeElement(b);
    return i;
  }

  private void setNe(int line, int ne)
  {
    Object l = lines.elementAt(line);
    if (l instanceof Intermediate.IfLine) ((Intermediate.IfLine)l).neLine = ne;
    else ((Intermediate.ElseIfLine)l).neLine = ne;
  }

  private Block top(int kind, String what)
    throws CompilerException
  {
    // Blocks must close innermost first.
    if (blocks.size() == 0 || ((Block)blocks.lastElement()).kind != kind)
      throw error(what + " without matching " + BLOCK_NAMES[kind]);
    return (Block)blocks.lastElement();
  }

  private Block loop(String what)
    throws CompilerException
  {
    // Skips ifs nested in the loop to find the innermost while or for.
    for(int i=blocks.size()-1; i>=0; --i)
    {
      Block b = (Block)blocks.elementAt(i);
      if (b.kind != IF) return b;
    }
    throw error(what + " outside of a loop");
  }

  private int addLine(Intermediate.Line l, boolean noStep)
  {
    l.lineno = lineno;
    l.noStep = noStep;
    lines.addElement(l);
    return lines.size()-1;
  }

////////////////////////////////////////////////////////////////
// Expressions
////////////////////////////////////////////////////////////////

  private int condition()
    throws CompilerException
  {
    items = new Vector();
    if (expr() != DsConst.BOOLEAN) throw new CompilerException(E_PROG_BAD_OP_TYPES, "boolean expression expected", lineno);
    return addExpr(items);
  }

  /**
   * An assignment (var = expr, x.field = expr) or a call.
   */
  private int exprStatement()
    throws CompilerException
  {
    items = new Vector();
    int type = expr();
    // Without "=", the line must be an expression whose last item is a call.
    if (!isSym(pos, "="))
    {
      Object last = items.lastElement();
      if (!(last instanceof Intermediate.ExprCall)) throw error("Not a statement");
      return addExpr(items);
    }
    ++pos;
    // The left side was parsed as an expression; its last item picks the target and is replaced by
    // the ASSIGN or SET op after the right side. "x.value = 3" goes from [x, GET value] to [x, 3,
    // SET value].
    Intermediate.ExprItem last = (Intermediate.ExprItem)items.lastElement();
    items.removeElementAt(items.size()-1);
    Intermediate.ExprOp op = new Intermediate.ExprOp();
    int target;
    if (last instanceof Intermediate.ExprVar && items.size() == 0)
    {
      op.op = Def.OP_ASSIGN;
      op.assignVar = ((Intermediate.ExprVar)last).var;
      if (((Intermediate.Var)vars.elementAt(op.assignVar)).constantValue != null) throw error("Cannot assign to a constant");
      op.type = target = type;
    }
    else if (last instanceof Intermediate.ExprOp && ((Intermediate.ExprOp)last).op == Def.OP_GET)
    {
      op.op = Def.OP_SET;
      op.type = ((Intermediate.ExprOp)last).type;
      op.fieldName = ((Intermediate.ExprOp)last).fieldName;
      DsElement e = DsTable.codeToInfo(op.type).element(op.fieldName);
      if (!e.isProgramWritable()) throw new CompilerException(E_PROG_NO_METHOD, op.fieldName, lineno);
      Object first = items.firstElement();
      if (first instanceof Intermediate.ExprVar) op.assignVar = ((Intermediate.ExprVar)first).var;
      target = type;
    }
    else if (last instanceof Intermediate.ExprCall && items.size() == 0)
      throw new CompilerException(E_PROG_BAD_CALL_VAR, "Cannot assign to " + calls(((Intermediate.ExprCall)last).call).name, lineno);
    else throw error("Cannot assign to this expression");
    int t = expr();
    // An int right side for a float target gets a cast at its end.
    if (t == DsConst.INTEGER && target == DsConst.FLOAT) cast(items.size(), DsConst.INTEGER, DsConst.FLOAT);
    else if (t != target) throw new CompilerException(E_PROG_BAD_CAST, DsTable.codeToName(t) + " -> " + DsTable.codeToName(target), lineno);
    items.addElement(op);
    return addExpr(items);
  }

  /**
   * Precedence from loosest: or, and, not, comparison, + -, * /, unary minus, ^, ".", primary.
   */
  private int expr()
    throws CompilerException
  {
    int t = andExpr();
    while(isWord(pos, "or"))
    {
      ++pos;
      t = logical(Def.OP_OR, t, andExpr());
    }
    return t;
  }

  private int andExpr()
    throws CompilerException
  {
    int t = notExpr();
    while(isWord(pos, "and"))
    {
      ++pos;
      t = logical(Def.OP_AND, t, notExpr());
    }
    return t;
  }

  private int notExpr()
    throws CompilerException
  {
    if (!isWord(pos, "not")) return compare();
    ++pos;
    int t = notExpr();
    if (t != DsConst.BOOLEAN) throw badTypes("not", t, -1);
    op(Def.OP_NOT, DsConst.BOOLEAN);
    return DsConst.BOOLEAN;
  }

  private int logical(int o, int a, int b)
    throws CompilerException
  {
    if (a != DsConst.BOOLEAN || b != DsConst.BOOLEAN) throw badTypes(o == Def.OP_OR ? "or" : "and", a, b);
    op(o, DsConst.BOOLEAN);
    return DsConst.BOOLEAN;
  }

  private int compare()
    throws CompilerException
  {
    int a = sum();
    int o = indexOf(COMPARE, tok[pos] == SYM ? text[pos] : "");
    if (o == -1) return a;
    ++pos;
    // rmark is where the right operand starts, so promote can cast the left one just before it.
    int rmark = items.size();
    int b = sum();
    int t = promote(a, b, rmark);
    // == and != accept any common type; the ordering operators (o >= 2) only numbers and temporal
    // types.
    if (t == -1 || (o >= 2 && t != DsConst.INTEGER && t != DsConst.FLOAT && !isTemporal(t)))
      throw badTypes(COMPARE[o], a, b);
    // Relies on Def's OP_EQ, OP_NE, OP_LT, OP_LE, OP_GT, OP_GE being consecutive in COMPARE order.
    op(Def.OP_EQ + o, t);
    return DsConst.BOOLEAN;
  }

  private int sum()
    throws CompilerException
  {
    int a = product();
    while(isSym(pos, "+") || isSym(pos, "-"))
    {
      boolean add = text[pos++].equals("+");
      int rmark = items.size();
      int b = product();
      // If either side is a String, + concatenates and the other side is cast: "n=" + 3 gives
      // ["n=", 3, CAST int to String, ADD]. The right cast goes first so rmark still marks the
      // right operand's start when the left cast is inserted; a > 0 and b > 0 rule out void.
      if (add && (a == DsConst.STRING || b == DsConst.STRING) && a > 0 && b > 0)
      {
        if (b != DsConst.STRING) cast(items.size(), b, DsConst.STRING);
        if (a != DsConst.STRING) cast(rmark, a, DsConst.STRING);
        a = DsConst.STRING;
      }
      else a = arith(add ? "+" : "-", a, b, rmark);
      op(add ? Def.OP_ADD : Def.OP_SUB, a);
    }
    return a;
  }

  private int product()
    throws CompilerException
  {
    int a = unary();
    while(isSym(pos, "*") || isSym(pos, "/"))
    {
      boolean mul = text[pos++].equals("*");
      int rmark = items.size();
      a = arith(mul ? "*" : "/", a, unary(), rmark);
      op(mul ? Def.OP_MUL : Def.OP_DIV, a);
    }
    return a;
  }

  /**
   * ^ binds tighter than unary minus: -2^2 is -4.
   */
  private int power()
    throws CompilerException
  {
    int a = postfix();
    if (!isSym(pos, "^")) return a;
    ++pos;
    int rmark = items.size();
    // The right side goes through unary(), so 2^-1 parses and ^ groups to the right: 2^3^2 is 2^9.
    a = arith("^", a, unary(), rmark);
    op(Def.OP_EXP, a);
    return a;
  }

  private int unary()
    throws CompilerException
  {
    if (!isSym(pos, "-")) return power();
    ++pos;
    int mark = items.size();
    int t = unary();
    if (t != DsConst.INTEGER && t != DsConst.FLOAT) throw badTypes("-", t, -1);
    // fold a negated literal into a negative constant
    Object o = items.lastElement();
    // Folds only when the operand is a single constant item, so -5 becomes the constant -5 rather
    // than 5 and NEG.
    if (items.size() == mark+1 && o instanceof Intermediate.ExprVar)
    {
      Object c = ((Intermediate.Var)vars.elementAt(((Intermediate.ExprVar)o).var)).constantValue;
      if (c != null)
      {
        items.setElementAt(varItem(constant(negate(c))), mark);
        return t;
      }
    }
    op(Def.OP_NEG, t);
    return t;
  }

  private int postfix()
    throws CompilerException
  {
    int t = primary();
    while(isSym(pos, "."))
    {
      ++pos;
      if (tok[pos] != ID) throw error("Property name expected");
      String field = text[pos++];
      // Only non-primitive DataSpecies types have fields.
      DsElement e = (t > 0 && !DsTable.isPrimitive(t)) ? DsTable.codeToInfo(t).element(field) : null;
      if (e == null || !e.isProgramReadable() || !isSupported(e.getTypeCode()))
        throw new CompilerException(E_PROG_NO_METHOD, DsTable.codeToName(t) + "." + field, lineno);
      Intermediate.ExprOp op = op(Def.OP_GET, t);
      op.fieldName = field;
      t = e.getTypeCode();
    }
    return t;
  }

  private int primary()
    throws CompilerException
  {
    if (isSym(pos, "("))
    {
      ++pos;
      int t = expr();
      expect(")");
      return t;
    }
    // A non-identifier, true or false is read as a literal; literal() rejects symbols.
    if (tok[pos] != ID || isWord(pos, "true") || isWord(pos, "false"))
    {
      int c = constant(literal());
      items.addElement(varItem(c));
      return ((Intermediate.Var)vars.elementAt(c)).type;
    }
    String name = text[pos++];
    if (isKeyword(name)) throw error("Unexpected " + name);
    if (isSym(pos, "(")) return call(name);
    // A global library name not declared as a variable becomes a zero-argument call.
    if (names.get(name) == null && Library.isGlobalVariable(name))
      return resolveCall(name, new int[0], new int[0]);
    int v = var(name);
    items.addElement(varItem(v));
    return ((Intermediate.Var)vars.elementAt(v)).type;
  }

  private int call(String name)
    throws CompilerException
  {
    ++pos;
    Vector types = new Vector();
    Vector marks = new Vector();
    if (!isSym(pos, ")"))
      do
      {
        int t = expr();
        if (t == DsConst.VOID) throw error("void argument to " + name);
        types.addElement(new Integer(t));
        // The item count after each argument is where a cast for that argument goes.
        marks.addElement(new Integer(items.size()));
      }
      while(isSym(pos, ",") && ++pos > 0);
    expect(")");
    int[] codes = new int[types.size()];
    int[] ends = new int[codes.length];
    for(int i=0; i<codes.length; ++i)
    {
      codes[i] = ((Integer)types.elementAt(i)).intValue();
      ends[i] = ((Integer)marks.elementAt(i)).intValue();
    }
    return resolveCall(name, codes, ends);
  }

  /**
   * Resolve a library call by exact signature, else with its int
   * arguments promoted to float.  ends[i] is the item count after
   * argument i, where a cast goes.
   */
  private int resolveCall(String name, int[] codes, int[] ends)
    throws CompilerException
  {
    int rt = lookupCall(name, codes);
    if (rt == -1)
    {
      int[] promoted = new int[codes.length];
      // All int arguments are promoted together, e.g. f(int, float) falls back to f(float, float);
      // mixed combinations are not tried.
      for(int i=0; i<codes.length; ++i) promoted[i] = (codes[i] == DsConst.INTEGER) ? DsConst.FLOAT : codes[i];
      rt = lookupCall(name, promoted);
      if (rt == -1)
        throw new CompilerException(E_PROG_BAD_CALL, Library.getSignatureString(name, -1, codes), lineno);
      // Casts go in from the last argument back so earlier ends stay valid.
      for(int i=codes.length-1; i>=0; --i)
        if (codes[i] == DsConst.INTEGER) cast(ends[i], DsConst.INTEGER, DsConst.FLOAT);
      codes = promoted;
    }
    int c;
    // Identical calls share one Call entry.
    for(c=0; c<calls.size(); ++c)
    {
      Intermediate.Call x = calls(c);
      if (x.name.equals(name) && x.returnType == rt && Arrays.equals(x.paramTypes, codes)) break;
    }
    if (c == calls.size())
    {
      Intermediate.Call x = new Intermediate.Call();
      x.name = name;
      x.returnType = rt;
      x.paramTypes = codes;
      calls.addElement(x);
    }
    Intermediate.ExprCall item = new Intermediate.ExprCall();
    item.call = c;
    items.addElement(item);
    return rt;
  }

  /**
   * Return type of a static library method, or -1.  (The library
   * also sees the instance methods of Object, which cannot be called.)
   */
  private static int lookupCall(String name, int[] codes)
  {
    try
    {
      int rt = Library.getReturnType(name, codes);
      if (rt == -1) return -1;
      Method m = Library.getCallMethod(name, rt, codes);
      return (m != null && Modifier.isStatic(m.getModifiers())) ? rt : -1;
    }
    catch(RuntimeException e) { return -1; }
  }

////////////////////////////////////////////////////////////////
// Typing
////////////////////////////////////////////////////////////////

  /**
   * Type of + - * / ^ on two operands, casting an int to float
   * when the other side is a float.
   */
  private int arith(String o, int a, int b, int rmark)
    throws CompilerException
  {
    if ((a != DsConst.INTEGER && a != DsConst.FLOAT) || (b != DsConst.INTEGER && b != DsConst.FLOAT)) throw badTypes(o, a, b);
    return promote(a, b, rmark);
  }

  /**
   * Common type of two operands (int and float meet at float), or -1.
   */
  private int promote(int a, int b, int rmark)
  {
    if (a == b) return a;
    // With an int on the left, the cast goes at rmark, right after the left operand; with an int
    // on the right, at the end.
    if (a == DsConst.INTEGER && b == DsConst.FLOAT) { cast(rmark, DsConst.INTEGER, DsConst.FLOAT); return DsConst.FLOAT; }
    if (a == DsConst.FLOAT && b == DsConst.INTEGER) { cast(items.size(), DsConst.INTEGER, DsConst.FLOAT); return DsConst.FLOAT; }
    return -1;
  }

  private void cast(int at, int from, int to)
  {
    Intermediate.ExprOp c = new Intermediate.ExprOp();
    c.op = Def.OP_CAST;
    c.type = from;
    c.convertType = to;
    items.insertElementAt(c, at);
  }

  private Intermediate.ExprOp op(int o, int type)
  {
    Intermediate.ExprOp x = new Intermediate.ExprOp();
    x.op = o;
    x.type = type;
    items.addElement(x);
    return x;
  }

  private CompilerException badTypes(String o, int a, int b)
  {
    String s = o + " " + DsTable.codeToName(a) + ((b == -1) ? "" : ", " + DsTable.codeToName(b));
    return new CompilerException(E_PROG_BAD_OP_TYPES, s, lineno);
  }

  private static boolean isTemporal(int t)
  {
    return t == DsConst.DATE || t == DsConst.DATE_TIME || t == DsConst.TIME;
  }

  /**
   * Variables hold boolean, int, float, String or a program
   * accessible DataSpecies.
   */
  private static boolean isSupported(int type)
  {
    if (type == DsConst.BOOLEAN || type == DsConst.INTEGER || type == DsConst.FLOAT || type == DsConst.STRING) return true;
    try
    {
      return !DsTable.isPrimitive(type) &&
        DataSpecies.class.isAssignableFrom(DsTable.codeToProgramClass(type)) &&
        DsTable.codeToInfo(type).isProgramAccessible();
    }
    catch(RuntimeException e) { return false; }
  }

////////////////////////////////////////////////////////////////
// Vars and constants
////////////////////////////////////////////////////////////////

  private int var(String name)
    throws CompilerException
  {
    Integer i = (Integer)names.get(name);
    if (i == null) throw error("Unknown variable: " + name);
    return i.intValue();
  }

  private Object literal()
    throws CompilerException
  {
    boolean neg = isSym(pos, "-");
    if (neg) ++pos;
    Object c = val[pos];
    if (isWord(pos, "true")) c = Boolean.TRUE;
    else if (isWord(pos, "false")) c = Boolean.FALSE;
    // val is null for names and symbols; a minus is only allowed before a number.
    if (c == null || (neg && !(c instanceof Integer || c instanceof Float))) throw error("Unexpected " + text[pos]);
    ++pos;
    return neg ? negate(c) : c;
  }

  private static Object negate(Object c)
  {
    return (c instanceof Integer) ? (Object)new Integer(-((Integer)c).intValue()) : new Float(-((Float)c).floatValue());
  }

  private int constant(Object c)
  {
    // The class name keeps 1, 1.0 and "1" apart, e.g. key "java.lang.Integer:1".
    String key = c.getClass().getName() + ":" + c;
    Integer i = (Integer)constants.get(key);
    if (i != null) return i.intValue();
    Intermediate.Var v = new Intermediate.Var();
    // declare() skips constants when checking names, so "const" names cannot clash with vars.
    v.name = "const" + vars.size();
    v.type = constType(c);
    v.constantValue = c;
    v.lineno = lineno;
    vars.addElement(v);
    constants.put(key, new Integer(vars.size()-1));
    return vars.size()-1;
  }

  private static int constType(Object c)
  {
    if (c instanceof Integer) return DsConst.INTEGER;
    if (c instanceof Float) return DsConst.FLOAT;
    if (c instanceof Boolean) return DsConst.BOOLEAN;
    // Any other value is taken as a String.
    return DsConst.STRING;
  }

  private static Intermediate.ExprVar varItem(int v)
  {
    Intermediate.ExprVar x = new Intermediate.ExprVar();
    x.var = v;
    return x;
  }

  private int addExpr(Vector v)
  {
    Intermediate.ExprItem[] a = new Intermediate.ExprItem[v.size()];
    v.copyInto(a);
    return addExpr(a);
  }

  private int addExpr(Intermediate.ExprItem[] stack)
  {
    Intermediate.Expr e = new Intermediate.Expr();
    e.stack = stack;
    exprs.addElement(e);
    return exprs.size()-1;
  }

  private Intermediate.Call calls(int i)
  {
    return (Intermediate.Call)calls.elementAt(i);
  }

////////////////////////////////////////////////////////////////
// Tokens
////////////////////////////////////////////////////////////////

  /**
   * Split one source line into tokens, ending with EOL; "//" starts
   * a comment.
   */
  private void tokenize(String s)
    throws CompilerException
  {
    int n = 0;
    int i = 0;
    int len = s.length();
    while(true)
    {
      while(i < len && Character.isWhitespace(s.charAt(i))) ++i;
      // Keeps spare slots because the parser looks up to two tokens past pos and each line ends
      // with EOL.
      if (n+3 >= tok.length)
      {
        tok = grow(tok); 
        String[] t = new String[tok.length]; System.arraycopy(text, 0, t, 0, n); text = t;
        Object[] v = new Object[tok.length]; System.arraycopy(val, 0, v, 0, n); val = v;
      }
      // Cleared for every token so only literal tokens carry a value.
      val[n] = null;
      if (i >= len || s.startsWith("//", i)) { tok[n] = EOL; text[n] = "end of line"; break; }
      int start = i;
      char c = s.charAt(i);
      if (Character.isJavaIdentifierStart(c))
      {
        while(i < len && Character.isJavaIdentifierPart(s.charAt(i))) ++i;
        tok[n] = ID;
      }
      else if (Character.isDigit(c))
      {
        while(i < len && Character.isDigit(s.charAt(i))) ++i;
        // A float needs a digit after the dot: "3." is the int 3 and then ".". There is no
        // exponent form.
        boolean f = i+1 < len && s.charAt(i) == '.' && Character.isDigit(s.charAt(i+1));
        if (f) for(++i; i < len && Character.isDigit(s.charAt(i)); ++i);
        try
        {
          // An integer that does not fit in an int is a "Bad number".
          val[n] = f ? (Object)Float.valueOf(s.substring(start, i)) : Integer.valueOf(s.substring(start, i));
        }
        catch(NumberFormatException e) { throw error("Bad number: " + s.substring(start, i)); }
        tok[n] = f ? FLOAT : INT;
      }
      else if (c == '"')
      {
        StringBuffer b = new StringBuffer();
        for(++i; i < len && s.charAt(i) != '"'; ++i)
        {
          char x = s.charAt(i);
          // \n and \t are escapes; any other escaped character stands for itself, so \" gives a
          // quote.
          if (x == '\\' && i+1 < len)
          {
            x = s.charAt(++i);
            if (x == 'n') x = '\n';
            else if (x == 't') x = '\t';
          }
          b.append(x);
        }
        // Reaching the end of the line means no closing quote; otherwise this steps past it.
        if (i++ >= len) throw error("String not terminated");
        val[n] = b.toString();
        tok[n] = STR;
      }
      else
      {
        // ==, !=, <= and >= are two-character symbols; a lone ! is rejected below.
        i += (i+1 < len && "=!<>".indexOf(c) != -1 && s.charAt(i+1) == '=') ? 2 : 1;
        if ("=<>+-*/^().,:".indexOf(c) == -1 && i-start == 1) throw error("Unexpected character: " + c);
        tok[n] = SYM;
      }
      text[n++] = s.substring(start, i);
    }
    pos = 0;
  }

  private static int[] grow(int[] a)
  {
    int[] x = new int[a.length*2];
    System.arraycopy(a, 0, x, 0, a.length);
    return x;
  }

  private void expect(String sym)
    throws CompilerException
  {
    if (!isSym(pos, sym)) throw error(sym + " expected");
    ++pos;
  }

  private boolean isSym(int i, String s)
  {
    return tok[i] == SYM && text[i].equals(s);
  }

  private boolean isWord(int i, String s)
  {
    return tok[i] == ID && text[i].equals(s);
  }

  private static boolean isKeyword(String s)
  {
    return indexOf(KEYWORDS, s) != -1 || indexOf(KINDS, s) != -1;
  }

  private static int indexOf(String[] a, String s)
  {
    for(int i=0; i<a.length; ++i)
      if (a[i].equals(s)) return i;
    return -1;
  }

  private CompilerException error(String msg)
  {
    return error(msg, lineno);
  }

  private static CompilerException error(String msg, int line)
  {
    return new CompilerException(E_PROG_FRONTEND, msg, line);
  }

////////////////////////////////////////////////////////////////
// Blocks
////////////////////////////////////////////////////////////////

  /**
   * An open if, while or for.  For an if, cond is the if or else if
   * line whose false branch is not yet known (-1 after else); pending
   * holds the else lines of an if or the break lines of a loop.
   */
  private class Block
  {
    /**
     * A new block goes on top of the blocks stack.
     */
    Block(int kind, int line)
    {
      this.kind = kind;
      this.line = line;
      this.lineno = MainParser.this.lineno;
      blocks.addElement(this);
    }

    int kind;
    int line;
    int lineno;
    int cond = -1;
    Vector pending = new Vector();
  }

  private static final int IF = 0;
  private static final int WHILE = 1;
  private static final int FOR = 2;
  private static final String[] BLOCK_NAMES = { "if", "while", "for" };

  private static final String[] KINDS = { "config", "input", "output", "transient", "persistent" };
  private static final String[] KEYWORDS =
  {
    "if", "else", "endif", "for", "to", "step", "endfor", "while", "endwhile",
    "goto", "break", "continue", "return", "not", "and", "or", "true", "false"
  };
  private static final String[] COMPARE = { "==", "!=", "<", "<=", ">", ">=" };

  private static final int EOL = 0;
  private static final int ID = 1;
  private static final int INT = 2;
  private static final int FLOAT = 3;
  private static final int STR = 4;
  private static final int SYM = 5;

  private int lineno;
  private int[] tok = new int[32];
  private String[] text = new String[32];
  private Object[] val = new Object[32];
  private int pos;

  private Vector vars = new Vector();
  private Hashtable names = new Hashtable();
  private Hashtable constants = new Hashtable();
  private Vector calls = new Vector();
  private Vector exprs = new Vector();
  private Vector lines = new Vector();
  private Vector blocks = new Vector();
  private Hashtable labels = new Hashtable();
  private Vector gotos = new Vector();
  private Vector gotoLabels = new Vector();
  private Vector items;
}
