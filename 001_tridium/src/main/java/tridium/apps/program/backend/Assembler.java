package tridium.apps.program.backend;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import tridium.apps.program.CompilerException;
import tridium.apps.program.Def;
import tridium.apps.program.Intermediate;
import tridium.apps.program.runtime.Library;
import tridium.foundation.DsConst;
import tridium.foundation.DsElement;
import tridium.foundation.DsTable;
import tridium.foundation.ErrorCodes;
import tridium.tools.classfile.OpCodes;
import tridium.tools.classfile.code.CodeGen;

/**
 * Back end of the program compiler: turns the Intermediate form into
 * the Program class.
 *
 * Each line k gets a label L[k]; jump fields point at lines:
 *   if:       L[k]: expr; ifeq L[neLine]
 *   else if:  goto L[endIfLine]; L[k]: expr; ifeq L[neLine]
 *   else:     goto L[endIfLine]; L[k]:
 *   while:    L[k]: expr; ifeq L[endWhileLine]
 *   endwhile: goto L[whileLine]; L[k]:
 *   for:      L[k]: counter = start; goto T[k]
 *             S[k]: counter += step
 *             T[k]: if counter > end (< for a negative step) goto L[endForLine]
 *   endfor:   goto S[forLine]; L[k]:
 *   continue: goto S[loopLine] for a for, else L[loopLine]
 *   break:    goto L[endLine]
 * Step lines (not noStep) call debugLine(lineno) in debug mode.
 */
public class Assembler
  implements OpCodes, ErrorCodes
{
  /**
   * Builds the class file and its fields from the var table, generates the five methods into it,
   * then writes it to out.
   */
  public static ProgramClassFile assemble(Intermediate im, DataOutputStream out)
    throws CompilerException, IOException
  {
    ProgramClassFile file = new ProgramClassFile(im);
    new Assembler(im, file).assemble();
    file.write(out);
    return file;
  }

  private Assembler(Intermediate im, ProgramClassFile file)
  {
    this.im = im;
    this.file = file;
    this.vars = file.getVars();
  }

  private void assemble()
    throws CompilerException
  {
    // The constructor only calls ProgramBase(); one local, this.
    gen = begin(1);
    gen.add(ALOAD_0);
    gen.add(INVOKESPECIAL, file.cp().addMethodRef(ProgramClassFile.BASE, "<init>", "()V"));
    end("<init>");

    // initProgram: create DataSpecies, set initial values, restore persistent vars
    gen = begin(1);
    for(int i=0; i<vars.length; ++i)
    {
      Variable v = vars[i];
      if (v == null) continue;
      if (v.isObject())
      {
        // Field descriptor to internal class name by dropping the leading L and trailing
        // semicolon, e.g. "Ltridium/foundation/DataSpecies;" gives
        // "tridium/foundation/DataSpecies".
        String cls = v.getDescriptor().substring(1, v.getDescriptor().length()-1);
        gen.add(ALOAD_0);
        gen.add(NEW, file.cp().addClass(cls));
        gen.add(DUP);
        gen.add(INVOKESPECIAL, file.cp().addMethodRef(cls, "<init>", "()V"));
        gen.add(PUTFIELD, file.fieldRef(i));
      }
      else if (v.init != null || v.var.type == DsConst.STRING)
      {
        gen.add(ALOAD_0);
        // A String var with no initial value starts as the empty string rather than null.
        push(v.init != null ? v.init : "", v.var.type, v.var.lineno);
        gen.add(PUTFIELD, file.fieldRef(i));
      }
      // Read after the initial value is stored, so a restored persistent value replaces it.
      if (v.var.propertyType == Def.PROP_PERSISTENT) readProperty(i);
    }
    end("initProgram");

    // preExecuteProgram: read inputs and config
    gen = begin(1);
    for(int i=0; i<vars.length; ++i)
    {
      if (vars[i] == null) continue;
      int pt = vars[i].var.propertyType;
      if (pt == Def.PROP_INPUT)
      {
        gen.add(ALOAD_0);
        // readInput takes the var's first node property index; an input owns two properties.
        pushInt(vars[i].firstIndex);
        gen.add(ACONST_NULL);
        gen.add(INVOKEVIRTUAL, base("readInput", "(ILtridium/foundation/DataSpecies;)V"));
      }
      if (pt == Def.PROP_INPUT || pt == Def.PROP_CONFIG) readProperty(i);
    }
    end("preExecuteProgram");

    // executeProgram(boolean debugMode)
    gen = begin(2);
    executeProgram();
    // maxDepth counts expression values only; the extra 4 covers slots expr() does not count, such
    // as the this under a PUTFIELD, DUP copies and the doubles of the ^ operator.
    gen.maxStack = maxDepth + 4;
    end("executeProgram");

    // postExecuteProgram: write outputs (a copy of a DataSpecies), transients and persistents
    gen = begin(1);
    for(int i=0; i<vars.length; ++i)
    {
      if (vars[i] == null) continue;
      int pt = vars[i].var.propertyType;
      // Locals, inputs and config vars are only read, never written back.
      if (pt == Def.PROP_NOT || pt == Def.PROP_INPUT || pt == Def.PROP_CONFIG) continue;
      gen.add(ALOAD_0);
      pushInt(vars[i].firstIndex);
      load(i);
      String desc = vars[i].getDescriptor();
      if (vars[i].isObject())
      {
        // A DataSpecies output is written as a clone, so later in-place updates of the field
        // through copyFrom do not change the written value.
        gen.add(INVOKEVIRTUAL, file.cp().addMethodRef("tridium/foundation/DataSpecies", "clone", "()Ljava/lang/Object;"));
        gen.add(CHECKCAST, file.cp().addClass("tridium/foundation/DataSpecies"));
        desc = "Ltridium/foundation/DataSpecies;";
      }
      String name = (pt == Def.PROP_OUTPUT) ? "writeOutput" : "writeProperty";
      gen.add(INVOKEVIRTUAL, base(name, "(I" + desc + ")V"));
    }
    end("postExecuteProgram");
  }

  private CodeGen begin(int locals)
  {
    CodeGen g = new CodeGen();
    g.maxLocals = locals;
    g.maxStack = 6;
    return g;
  }

  private void end(String name)
  {
    gen.add(RETURN);
    // Only executeProgram takes an argument, the boolean debugMode.
    file.addMethod(ACC_PUBLIC, name, name.equals("executeProgram") ? "(Z)V" : "()V", gen);
  }

  /**
   * var = readPropertyXxx(index), or readProperty(index, var) for a
   * DataSpecies.
   */
  private void readProperty(int i)
    throws CompilerException
  {
    Variable v = vars[i];
    gen.add(ALOAD_0);
    if (v.isObject())
    {
      // A DataSpecies is filled in place by readProperty(index, var), so its field object is kept.
      pushInt(v.firstIndex);
      load(i);
      gen.add(INVOKEVIRTUAL, base("readProperty", "(ILtridium/foundation/DataSpecies;)V"));
      return;
    }
    // Second this: the first stays under the call result as the PUTFIELD target, this one is the
    // call's receiver.
    gen.add(ALOAD_0);
    pushInt(v.firstIndex);
    String d = v.getDescriptor();
    // The descriptor picks the reader, e.g. "I" calls readPropertyInt(I)I; DataSpecies vars
    // returned above, so anything left is a String.
    String name = d.equals("Z") ? "Boolean" : d.equals("I") ? "Int" : d.equals("F") ? "Float" : "String";
    gen.add(INVOKEVIRTUAL, base("readProperty" + name, "(I)" + d));
    gen.add(PUTFIELD, file.fieldRef(i));
  }

////////////////////////////////////////////////////////////////
// Lines
////////////////////////////////////////////////////////////////

  private void executeProgram()
    throws CompilerException
  {
    Intermediate.Line[] lines = im.functions[Intermediate.EXECUTE_FUNCTION].lines;
    // All labels are made before any code because jumps go forward to lines not yet generated
    // (neLine, endIfLine, endWhileLine).
    int[] labels = new int[lines.length];
    int[] steps = new int[lines.length];
    for(int k=0; k<lines.length; ++k)
    {
      labels[k] = gen.newLabel();
      steps[k] = gen.newLabel();
    }

    for(int k=0; k<lines.length; ++k)
    {
      Intermediate.Line line = lines[k];
      lineno = line.lineno;
      switch(line.getType())
      {
        case Intermediate.IF_LINE:
          Intermediate.IfLine il = (Intermediate.IfLine)line;
          branchLine(line, -1, labels[k], il.expr, labels[il.neLine]);
          break;

        case Intermediate.ELSE_IF_LINE:
          Intermediate.ElseIfLine ei = (Intermediate.ElseIfLine)line;
          branchLine(line, labels[ei.endIfLine], labels[k], ei.expr, labels[ei.neLine]);
          break;

        case Intermediate.ELSE_LINE:
          branchLine(line, labels[((Intermediate.ElseLine)line).endIfLine], labels[k], -1, -1);
          break;

        case Intermediate.WHILE_LINE:
          Intermediate.WhileLine wl = (Intermediate.WhileLine)line;
          branchLine(line, -1, labels[k], wl.expr, labels[wl.endWhileLine]);
          break;

        case Intermediate.ENDWHILE_LINE:
          branchLine(line, labels[((Intermediate.EndWhileLine)line).whileLine], labels[k], -1, -1);
          break;

        case Intermediate.FOR_LINE:
          Intermediate.ForLine fl = (Intermediate.ForLine)line;
          Object step = im.vars[fl.stepVar].constantValue;
          // The step must be a constant Integer because its sign picks the exit test at compile
          // time.
          if (!(step instanceof Integer)) throw new CompilerException(E_PROG_NONCONST_STEP, lineno);
          int test = gen.newLabel();
          int counter = file.fieldRef(fl.counterVar);
          // Entry stores start and jumps straight to the test, so the first pass skips the
          // increment. For "for i = 1 to 3" the body runs with 1, 2, 3 and exits when i becomes 4.
          startLine(line, labels[k]);
          gen.add(ALOAD_0);
          load(fl.startVar);
          gen.add(PUTFIELD, counter);
          gen.jump(GOTO, test);
          // The increment also goes through startLine, so in debug mode debugLine fires on entry
          // and again on each iteration.
          startLine(line, steps[k]);
          gen.add(ALOAD_0);
          gen.add(DUP);
          gen.add(GETFIELD, counter);
          load(fl.stepVar);
          gen.add(IADD);
          gen.add(PUTFIELD, counter);
          gen.mark(test);
          load(fl.counterVar);
          load(fl.endVar);
          // A negative step exits when counter < end, any other step when counter > end.
          gen.jump(((Integer)step).intValue() < 0 ? IF_ICMPLT : IF_ICMPGT, labels[fl.endForLine]);
          break;

        case Intermediate.ENDFOR_LINE:
          branchLine(line, steps[((Intermediate.EndForLine)line).forLine], labels[k], -1, -1);
          break;

        case Intermediate.CONTINUE_LINE:
          Intermediate.ContinueLine cl = (Intermediate.ContinueLine)line;
          startLine(line, labels[k]);
          gen.jump(GOTO, cl.isForContinue ? steps[cl.loopLine] : labels[cl.loopLine]);
          break;

        case Intermediate.BREAK_LINE:
          startLine(line, labels[k]);
          gen.jump(GOTO, labels[((Intermediate.BreakLine)line).endLine]);
          break;

        case Intermediate.GOTO_LINE:
          startLine(line, labels[k]);
          gen.jump(GOTO, labels[((Intermediate.GotoLine)line).gotoLine]);
          break;

        case Intermediate.EXPR_LINE:
          startLine(line, labels[k]);
          // A value left by an expression line is dropped so the stack is empty between lines;
          // assignments leave none.
          if (expr(((Intermediate.ExprLine)line).expr) != DsConst.VOID) gen.add(POP);
          break;

        case Intermediate.RETURN_LINE:
          startLine(line, labels[k]);
          // Returns early from executeProgram; end() still adds the final RETURN.
          gen.add(RETURN);
          break;

        case Intermediate.NOP_LINE:
        case Intermediate.ENDIF_LINE:
          startLine(line, labels[k]);
          break;

        default:
          throw new CompilerException(E_PROG_UNKNOWN_LINE_TYPE, line.getType(), lineno);
      }
    }
  }

  /**
   * The shape of the block lines: [goto exit;] label: [expr; ifeq
   * ifFalse]; -1 leaves the goto or the test out.
   */
  private void branchLine(Intermediate.Line line, int exit, int label, int cond, int ifFalse)
    throws CompilerException
  {
    if (exit != -1) gen.jump(GOTO, exit);
    startLine(line, label);
    if (cond == -1) return;
    expr(cond);
    gen.jump(IFEQ, ifFalse);
  }

  /**
   * Mark a line's label, then the debug hook:
   * if (debugMode) debugLine(lineno).
   */
  private void startLine(Intermediate.Line line, int label)
  {
    gen.mark(label);
    if (line.noStep) return;
    int skip = gen.newLabel();
    // Local 1 is the debugMode argument.
    gen.add(ILOAD_1);
    gen.jump(IFEQ, skip);
    gen.add(ALOAD_0);
    pushInt(line.lineno);
    gen.add(INVOKEVIRTUAL, base("debugLine", "(I)V"));
    gen.mark(skip);
  }

////////////////////////////////////////////////////////////////
// Expressions
////////////////////////////////////////////////////////////////

  /**
   * Generate an expression; returns the type it leaves on the stack
   * (0 for none).
   */
  private int expr(int index)
    throws CompilerException
  {
    Intermediate.ExprItem[] stack = im.exprs[index].stack;
    // types simulates the operand stack by value type; sp is its depth.
    int[] types = new int[stack.length+1];
    int sp = 0;
    for(int i=0; i<stack.length; ++i)
    {
      switch(stack[i].getType())
      {
        case Intermediate.VAR_EXPR:
          int v = ((Intermediate.ExprVar)stack[i]).var;
          load(v);
          types[sp++] = im.vars[v].type;
          break;

        case Intermediate.CALL_EXPR:
          Intermediate.Call c = im.calls[((Intermediate.ExprCall)stack[i]).call];
          Library.generateCode(file, gen, c.name, c.returnType, c.paramTypes, lineno);
          // A call pops its arguments and pushes its result unless it is void.
          sp -= c.paramTypes.length;
          if (c.returnType != DsConst.VOID) types[sp++] = c.returnType;
          break;

        case Intermediate.OP_EXPR:
          Intermediate.ExprOp op = (Intermediate.ExprOp)stack[i];
          int n = operands(op.op);
          sp -= n;
          int t = op(op);
          if (t != DsConst.VOID) types[sp++] = t;
          break;

        default:
          throw new CompilerException(E_PROG_UNKNOWN_EXPR_TYPE, stack[i].getType(), lineno);
      }
      if (sp > maxDepth) maxDepth = sp;
    }
    // The type of the top value; an assignment or void call leaves none and gives VOID.
    return (sp > 0) ? types[sp-1] : DsConst.VOID;
  }

  private static int operands(int op)
  {
    switch(op)
    {
      // Every other operator, OP_SET included, takes two operands.
      case Def.OP_NOT: case Def.OP_NEG: case Def.OP_CAST: case Def.OP_ASSIGN: case Def.OP_GET:
        return 1;
      default:
        return 2;
    }
  }

  /**
   * Generate one operator; returns the result type (0 for none).
   */
  private int op(Intermediate.ExprOp op)
    throws CompilerException
  {
    int t = op.type;
    boolean f = (t == DsConst.FLOAT);
    switch(op.op)
    {
      case Def.OP_EQ:
      case Def.OP_NE:
        // Booleans and ints are both compared as JVM ints.
        if (t == DsConst.BOOLEAN || t == DsConst.INTEGER) return bool(op.op == Def.OP_EQ ? IF_ICMPEQ : IF_ICMPNE);
        // FCMPL gives 0 only for equal values, so with a NaN operand == is false and != is true.
        if (f) { gen.add(FCMPL); return bool(op.op == Def.OP_EQ ? IFEQ : IFNE); }
        // Other types compare with the left operand's equals method.
        gen.add(INVOKEVIRTUAL, file.cp().addMethodRef("java/lang/Object", "equals", "(Ljava/lang/Object;)Z"));
        // XOR with 1 turns 0 into 1 and 1 into 0.
        if (op.op == Def.OP_NE) { gen.add(ICONST_1); gen.add(IXOR); }
        return DsConst.BOOLEAN;

      case Def.OP_LT: case Def.OP_LE: case Def.OP_GT: case Def.OP_GE:
        // k is 0 to 3 for <, <=, >, >=; this relies on OP_LT to OP_GE being consecutive in Def, in
        // the same order as the three tables below.
        int k = op.op - Def.OP_LT;
        if (t == DsConst.INTEGER) return bool(new int[] { IF_ICMPLT, IF_ICMPLE, IF_ICMPGT, IF_ICMPGE }[k]);
        if (f)
        {
          // fcmpg for < and <=, fcmpl for > and >=: a NaN compares false
          gen.add(k < 2 ? FCMPG : FCMPL);
          return bool(new int[] { IFLT, IFLE, IFGT, IFGE }[k]);
        }
        // temporal types
        Class cls = DsTable.codeToProgramClass(t);
        String name = new String[] { "isBefore", "isNotAfter", "isAfter", "isNotBefore" }[k];
        // The temporal compare methods take (other, boolean); false is passed as the boolean.
        gen.add(ICONST_0);
        invoke(method(cls, name, new Class[] { cls, Boolean.TYPE }));
        return DsConst.BOOLEAN;

      case Def.OP_NOT: gen.add(ICONST_1); gen.add(IXOR); return DsConst.BOOLEAN;
      case Def.OP_AND: gen.add(IAND); return DsConst.BOOLEAN;
      case Def.OP_OR:  gen.add(IOR); return DsConst.BOOLEAN;
      case Def.OP_NEG: gen.add(f ? FNEG : INEG); return t;
      case Def.OP_SUB: gen.add(f ? FSUB : ISUB); return t;
      case Def.OP_MUL: gen.add(f ? FMUL : IMUL); return t;
      // IDIV throws ArithmeticException on a zero divisor; FDIV gives an infinity or NaN instead.
      case Def.OP_DIV: gen.add(f ? FDIV : IDIV); return t;

      case Def.OP_ADD:
        // Both sides are already Strings here; the front end casts a non-String side before the
        // ADD.
        if (t == DsConst.STRING) gen.add(INVOKEVIRTUAL, file.cp().addMethodRef("java/lang/String", "concat", "(Ljava/lang/String;)Ljava/lang/String;"));
        else gen.add(f ? FADD : IADD);
        return t;

      case Def.OP_EXP:
        // Math.pow in double: [a, b] -> [b, a] -> [b, A] -> [A, b] -> [A, B]
        int widen = f ? F2D : I2D;
        gen.add(SWAP);
        gen.add(widen);
        gen.add(DUP2_X1);
        gen.add(POP2);
        gen.add(widen);
        gen.add(INVOKESTATIC, file.cp().addMethodRef("java/lang/Math", "pow", "(DD)D"));
        // D2I truncates toward zero: 2^3 gives 8, 2^-1 gives 0.5 and then 0.
        gen.add(f ? D2F : D2I);
        return t;

      case Def.OP_CAST:
        if (t == DsConst.INTEGER && op.convertType == DsConst.FLOAT) gen.add(I2F);
        else if (t == DsConst.FLOAT && op.convertType == DsConst.INTEGER) gen.add(F2I);
        else if (op.convertType == DsConst.STRING && t > 0)
        {
          // Non-primitive values go through String.valueOf(Object), which calls their toString.
          String d = (t == DsConst.BOOLEAN) ? "Z" : (t == DsConst.INTEGER) ? "I" : f ? "F" : "Ljava/lang/Object;";
          gen.add(INVOKESTATIC, file.cp().addMethodRef("java/lang/String", "valueOf", "(" + d + ")Ljava/lang/String;"));
        }
        else throw new CompilerException(E_PROG_BAD_CAST, DsTable.codeToName(t) + " -> " + DsTable.codeToName(op.convertType), lineno);
        return op.convertType;

      case Def.OP_ASSIGN:
        Variable v = vars[op.assignVar];
        gen.add(ALOAD_0);
        if (v.isObject())
        {
          // DataSpecies vars keep their object: copy the value in
          gen.add(GETFIELD, file.fieldRef(op.assignVar));
          gen.add(SWAP);
          gen.add(INVOKEVIRTUAL, file.cp().addMethodRef("tridium/foundation/DataSpecies", "copyFrom", "(Ljava/lang/Object;)V"));
        }
        else
        {
          // this goes under the value for PUTFIELD.
          gen.add(SWAP);
          gen.add(PUTFIELD, file.fieldRef(op.assignVar));
        }
        return DsConst.VOID;

      case Def.OP_GET:
        DsElement e = DsTable.codeToInfo(t).element(op.fieldName);
        // The DataSpecies is on the stack; its getter is called on it and leaves the field value.
        invoke(e.getGetterMethod());
        return e.getTypeCode();

      case Def.OP_SET:
        // The stack holds the DataSpecies and then the new value, the order the setter needs.
        invoke(DsTable.codeToInfo(t).element(op.fieldName).getSetterMethod());
        return DsConst.VOID;

      default:
        throw new CompilerException(E_PROG_UNKNOWN_OP_TYPE, op.op, lineno);
    }
  }

  /**
   * Turn a compare-and-branch into a boolean 0 or 1.
   */
  private int bool(int jump)
  {
    int yes = gen.newLabel();
    int done = gen.newLabel();
    gen.jump(jump, yes);
    gen.add(ICONST_0);
    gen.jump(GOTO, done);
    gen.mark(yes);
    gen.add(ICONST_1);
    gen.mark(done);
    return DsConst.BOOLEAN;
  }

  private Method method(Class cls, String name, Class[] params)
  {
    // null makes invoke() report E_PROG_NO_METHOD with the current line.
    try { return cls.getMethod(name, params); }
    catch(Exception e) { return null; }
  }

  private void invoke(Method m)
    throws CompilerException
  {
    if (m == null) throw new CompilerException(E_PROG_NO_METHOD, lineno);
    gen.add(INVOKEVIRTUAL, file.cp().addMethodRef(m.getDeclaringClass(), m.getName(), m.getReturnType(), m.getParameterTypes()));
  }

////////////////////////////////////////////////////////////////
// Loads
////////////////////////////////////////////////////////////////

  private void load(int v)
    throws CompilerException
  {
    Intermediate.Var var = im.vars[v];
    // Constants have no field; their value is pushed inline.
    if (var.constantValue != null) { push(var.constantValue, var.type, var.lineno); return; }
    gen.add(ALOAD_0);
    gen.add(GETFIELD, file.fieldRef(v));
  }

  /**
   * Push a constant, which must match its var type.
   */
  private void push(Object c, int type, int line)
    throws CompilerException
  {
    switch(type)
    {
      case DsConst.BOOLEAN:
        if (!(c instanceof Boolean)) throw new CompilerException(E_PROG_CONST_BOOLEAN, c, line);
        gen.add(((Boolean)c).booleanValue() ? ICONST_1 : ICONST_0);
        return;
      case DsConst.INTEGER:
        if (!(c instanceof Integer)) throw new CompilerException(E_PROG_CONST_INT, c, line);
        pushInt(((Integer)c).intValue());
        return;
      case DsConst.FLOAT:
        if (!(c instanceof Float)) throw new CompilerException(E_PROG_CONST_FLOAT, c, line);
        float x = ((Float)c).floatValue();
        // 1/x tells +0.0 (gives +Infinity) from -0.0 (gives -Infinity); -0.0 goes through LDC so
        // its sign is kept.
        if (x == 0 && 1/x > 0) gen.add(FCONST_0);
        else if (x == 1 || x == 2) gen.add(x == 1 ? FCONST_1 : FCONST_2);
        else gen.add(LDC, file.cp().addFloat(x));
        return;
      case DsConst.STRING:
        if (!(c instanceof String)) throw new CompilerException(E_PROG_CONST_STRING, c, line);
        gen.add(LDC, file.cp().addString((String)c));
        return;
      default:
        throw new CompilerException(E_PROG_CONST_OBJECT, c, line);
    }
  }

  private void pushInt(int x)
  {
    // Relies on ICONST_M1 to ICONST_5 being consecutive opcodes. Examples: -1 gives ICONST_M1, 100
    // gives BIPUSH, 1000 gives SIPUSH, 40000 gives LDC.
    if (x >= -1 && x <= 5) gen.add(ICONST_0 + x);
    else if (x == (byte)x) gen.add(BIPUSH, x);
    else if (x == (short)x) gen.add(SIPUSH, x);
    else gen.add(LDC, file.cp().addInteger(x));
  }

  private int base(String name, String desc)
  {
    return file.cp().addMethodRef(ProgramClassFile.BASE, name, desc);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Intermediate im;
  private ProgramClassFile file;
  private Variable[] vars;
  private CodeGen gen;
  private int lineno;
  private int maxDepth;
}
