package tridium.apps.program.backend;

import tridium.apps.program.Def;
import tridium.apps.program.Intermediate;

/**
 * Optimizer of the Intermediate form: removes the locals and
 * constants nothing refers to (their var table slots become null).
 * Line indexes are never changed.
 */
public class Optimizer
{
  /**
   * Initial value expressions are in im.exprs too, so a constant used only as an initial value is
   * marked. Vars with a property type are kept even if unused because they own node properties.
   */
  public static Intermediate optimize(Intermediate im)
  {
    boolean[] used = new boolean[im.vars.length];
    for(int i=0; i<im.exprs.length; ++i)
    {
      Intermediate.ExprItem[] stack = im.exprs[i].stack;
      for(int j=0; j<stack.length; ++j)
      {
        if (stack[j] instanceof Intermediate.ExprVar)
          used[((Intermediate.ExprVar)stack[j]).var] = true;
        else if (stack[j] instanceof Intermediate.ExprOp && ((Intermediate.ExprOp)stack[j]).assignVar != -1)
          used[((Intermediate.ExprOp)stack[j]).assignVar] = true;
      }
    }
    Intermediate.Line[] lines = im.functions[Intermediate.EXECUTE_FUNCTION].lines;
    for(int i=0; i<lines.length; ++i)
    {
      // For-line vars appear in no expression, so they are marked here.
      if (!(lines[i] instanceof Intermediate.ForLine)) continue;
      Intermediate.ForLine f = (Intermediate.ForLine)lines[i];
      used[f.counterVar] = used[f.startVar] = used[f.endVar] = used[f.stepVar] = true;
    }
    for(int i=0; i<im.vars.length; ++i)
      if (!used[i] && im.vars[i].propertyType == Def.PROP_NOT)
        im.vars[i] = null;
    return im;
  }
}
