package tridium.apps.program;

/**
 * Contains the intermediate representation of a program.
 */
public class Intermediate
{
  /**
   * A function is a flat array of lines; jump fields in lines index into this array.
   */
  public static class Function
  {
    public Line[] lines;
  }

  public static class Var
  {
    public int             type;         // var type
    public String          name;         // var name
    public Object          constantValue;// constant value (if any)
    /**
     * -1 means the var is not tied to an enum group.
     */
    public int             enumType = -1;// enum group ID

    // For non-transients.
    public int             initValue = -1;     // initialization value index (if any)
    public int             propertyType = 0;   // property type (one of the PROP_XXX constants)
    /**
     * -1 marks a scalar; other values give the array's element type.
     */
    public int             array = -1;         // array type (-1=noarray)

    // Used by Compiler and Editor.
    public int flags = 0;
    public int lineno = -1;
  }

  public static class Call
  {
    public String  name;       // call name
    public int     returnType; // call return type
    public int[]   paramTypes; // call param types
  }

/////////////////////////////////////////////////////////////////////////////
// Lines
/////////////////////////////////////////////////////////////////////////////

  public static final int EXECUTE_FUNCTION = 0;

  public static final int NOP_LINE         = 0;
  public static final int IF_LINE          = 1;
  public static final int ELSE_LINE        = 2;
  public static final int ELSE_IF_LINE     = 3;
  public static final int ENDIF_LINE       = 4;
  public static final int GOTO_LINE        = 5;
  public static final int FOR_LINE         = 6;
  public static final int ENDFOR_LINE      = 7;
  public static final int WHILE_LINE       = 8;
  public static final int ENDWHILE_LINE    = 9;
  public static final int CONTINUE_LINE    = 10;
  public static final int BREAK_LINE       = 11;
  public static final int EXPR_LINE        = 12;
  public static final int RETURN_LINE      = 13;

  public static abstract class Line
  {
    public abstract int getType();

    public int lineno;       // source line number
    /**
     * Lines with noStep set are skipped as stopping points when stepping.
     */
    public boolean noStep = false; // true if this is not a step-point

   }

  public static class NopLine      extends Line { public int getType() { return NOP_LINE; } }

  /**
   * Control lines store jump targets as line indexes, and expr fields index into
   * Intermediate.exprs.
   */
  public static class IfLine
    extends Line
  {
    public int getType() { return IF_LINE; }
    public int expr;   // code for expr
    public int neLine; // pc when expr is NE 0, corresponds to first stmt in IF or an
                       // "else" stmt or a "elseif" stmt
  }

  public static class ElseIfLine
    extends Line
  {
    public int getType() { return ELSE_IF_LINE; }
    public int expr;        // code for expr
    public int neLine; // pc when expr is NE 0, corresponds to first stmt in IF or an
                       // "else" stmt or a "elseif" stmt
    public int endIfLine;   // endif line
  }

  public static class ElseLine
    extends Line
  {
    public int getType() { return ELSE_LINE; }
    public int endIfLine;  // endif line
  }

  public static class EndIfLine extends Line { public int getType() { return ENDIF_LINE; } }

  /**
   * Unconditional jump to the line index gotoLine.
   */
  public static class GotoLine
    extends Line
  {
    public int getType() { return GOTO_LINE; }
    public int gotoLine;
  }

  /**
   * All four loop operands are indexes into the var table, not literal values.
   */
  public static class ForLine
    extends Line
  {
    public int getType() { return FOR_LINE; }
    public int counterVar; // var index loop counter
    public int startVar;   // var index starting value
    public int endVar;     // var index ending value
    public int stepVar;    // var index step value
    public int endForLine; // line of ENDFOR
  }

  /**
   * Points back to its FOR line so the loop can step and retest there.
   */
  public static class EndForLine
    extends Line
  {
    public int getType() { return ENDFOR_LINE; }
    public int forLine; // corresponding forline
  }

  public static class WhileLine
    extends Line
  {
    public int getType() { return WHILE_LINE; }
    public int expr;         // code for while expr
    public int endWhileLine; // line of ENDWHILE
  }

  public static class EndWhileLine
    extends Line
  {
    public int getType() { return ENDWHILE_LINE; }
    public int whileLine; // corresponding while line
  }

  /**
   * Jumps back to loopLine; isForContinue says that line is a FOR, whose counter must step first.
   */
  public static class ContinueLine
    extends Line
  {
    public int getType() { return CONTINUE_LINE; }
    public int loopLine;    // while or for line number on which it will return
    public boolean isForContinue = false;
  }

  /**
   * Leaves the loop by jumping to the line at endLine.
   */
  public static class BreakLine
    extends Line
  {
    public int getType() { return BREAK_LINE; }
    public int endLine; // line on which it will move to leave the loop
  }

  public static class ExprLine
    extends Line
  {
    public int getType() { return EXPR_LINE; }
    public int expr;
  }

  public static class ReturnLine   extends Line { public int getType() { return RETURN_LINE; } }



/////////////////////////////////////////////////////////////////////////////
// Expr
/////////////////////////////////////////////////////////////////////////////

  public static class Expr
  {
    public ExprItem[] stack;  // "stack code" for expression
  }

  public static abstract class ExprItem
  {
    public abstract int getType();
  }

  public static final int VAR_EXPR  = 0;
  public static final int OP_EXPR   = 1;
  public static final int CALL_EXPR = 2;

  public static class ExprVar
    extends ExprItem
  {
     public int getType() { return VAR_EXPR; }
     public int     var; // index into var table
     public boolean assignTarget = false;   // Used by editor
  }

  public static class ExprOp
    extends ExprItem
  {
    public int getType() { return OP_EXPR; }
    public int    op; // one of the OP_XXX constants
    public int    type;
    public int    convertType; // Used by OP_CAST
    public String fieldName;   // Used by OP_GET, OP_SET, OP_ARRAY_GET, OP_ARRAY_SET
    /**
     * -1 means no target var; OP_ASSIGN stores into it and OP_SET writes its result there.
     */
    public int    assignVar=-1;// Used by OP_ASSIGN (storage var), OP_SET (out var)
  }

  public static class ExprCall
    extends ExprItem
  {
    public int getType() { return CALL_EXPR; }
    public int call;  // index into call table
  }


/////////////////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////////////////

  public Var[]          vars;
  public Call[]         calls;
  public Expr[]         exprs;
  /**
   * EXECUTE_FUNCTION, 0, indexes the execute function in this array.
   */
  public Function[]     functions;

}
