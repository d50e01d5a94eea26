/*
 * Constants for the program language: the program class name, operator codes from 1 to 21 bounded
 * by LAST_OP, property kinds from 0 to 5, variable flag bits and the variable name prefix.
 * Intermediate uses these codes in ExprOp.op and Var.propertyType. The flags are distinct bits, so
 * they combine with OR; a commandable trigger variable carries 0x01 | 0x04 = 0x05.
 */
package tridium.apps.program;

/**
 * Program definitions.
 *
 */
public final class Def
{
  public static final String PROGRAM_CLASSNAME = "Program";

  /**
   * Language operator enums.
   */
  public static final int OP_EQ        = 1;  // ==
  public static final int OP_NE        = 2;  // !=
  public static final int OP_LT        = 3;  // <
  public static final int OP_LE        = 4;  // <=
  public static final int OP_GT        = 5;  // >
  public static final int OP_GE        = 6;  // >=
  public static final int OP_NOT       = 7;  // !
  public static final int OP_AND       = 8;  // &&
  public static final int OP_OR        = 9;  // ||
  public static final int OP_NEG       = 10; // unary minus
  public static final int OP_ADD       = 11; // +
  public static final int OP_SUB       = 12; // -
  public static final int OP_MUL       = 13; // *
  public static final int OP_DIV       = 14; // /
  public static final int OP_EXP       = 15; // ^
  public static final int OP_CAST      = 16; // cast expression
  public static final int OP_ASSIGN    = 17; // assign
  public static final int OP_GET       = 18; // x.x
  public static final int OP_SET       = 19; // set(x,x)
  public static final int OP_ARRAY_GET = 20; // x[x]
  public static final int OP_ARRAY_SET = 21; // setarrayelement(x,x,x)

  /**
   * No operator is assigned to codes 22 through 30.
   */
  public static final int LAST_OP      = 30; // upper bound of operator codes

  /**
   * Language property types.
   */
  public static final int PROP_NOT        = 0;
  /**
   * PROP_NOT matches the default of 0 in Intermediate.Var.propertyType, so a new Var starts as no
   * property.
   */
  public static final int PROP_CONFIG     = 1;
  public static final int PROP_INPUT      = 2;
  public static final int PROP_OUTPUT     = 3;
  public static final int PROP_TRANSIENT  = 4;
  public static final int PROP_PERSISTENT = 5;

  //////////////////////////////////////////////
  // Var Flags
  //////////////////////////////////////////////

  /**
   * Commandable property.
   */
  public static final int FLAG_COMMANDABLE = 0x01;

  /**
   * Operator
   */
  public static final int FLAG_OPERATOR = 0x02;

  /**
   * TriggerModeType var.
   */
  public static final int FLAG_TRIGGER = 0x04;

  /**
   * FlexSlot var.
   */
  public static final int FLAG_FLEX = 0x08;

  public static final String VAR_PREFIX = "var_";
}
