/*
 * Prints a plain-text language reference to a PrintWriter: generate stores the writer in a field,
 * then emits four banner-headed sections in a fixed order (types, operations, constructs,
 * library). The operation and construct sections are hard-coded text, while the library section is
 * written by Library.report to the same writer. Every printing method reads the out field, so
 * generate must run before header, print or out are called directly; until then the field is null
 * and printing throws NullPointerException.
 */
package tridium.apps.program;

import java.io.PrintWriter;

import tridium.apps.program.runtime.Library;

public class Report
{
  public void generate(PrintWriter out)
  {
    // The writer is kept in a field so the section methods and helpers can share it without
    // passing it along; each call to generate replaces it.
    this.out = out;
    types();
    operations();
    constructs();
    library();
  }

  /**
   * Two blank lines separate a section from the previous one's text, and the title sits between
   * two rows of hash marks.
   */
  public void header(String text)
  { 
    out.println(); 
    out.println();
    out.println("#########################################################");
    out.println("#  " + text);
    out.println("#########################################################");
    out.println();
  }

  /**
   * Each indent level adds two spaces, so an indent of 3 prefixes six spaces; zero or a negative
   * indent prints the text unindented.
   */
  public void print(int indent, String text)
  {
    for(int i=0; i<indent; ++i)
      out.print("  ");
    out.println(text);
  }
  
  public void out(String text)
  {
    out.println(text);
  }
  
  /**
   * The types section only points the reader elsewhere; it has no generated content.
   */
  public void types()
  {  
    header("Types");
    out.println("  Use typeinfo");    
  }
    
  public void operations()
  {
    header("Operations");
    opImpl();
  }
 
  public void constructs()
  {
    header("Constructs");
    constructsImpl();
  }
   
  public void library()
  {
    header("Library");
    // The runtime Library writes its own entries to the same writer, right after this banner.
    Library.report(out);
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Operations
  //////////////////////////////////////////////////////////////////////////    
  
  public void opImpl()
  {
    // Each operator line lists operand-to-result signatures in the legend's code form, so "fi->f"
    // means a Float and an Integer operand give a Float.
    out("Legend:");
    out("  <operand1 type> [operand2 type] -> <result type>");
    out("Type Codes:");
    out("  f Float");
    out("  b Boolean");
    out("  i Integer");
    out("  s String");
    out("  t Temporal Types (Time, Date, or DateTime)");
    out("  x Anything");
    out("");
    out("Addition          +    ff->f  fi->f  if->f  ii->i  sx->s  xs->s");
    out("Subtraction       -    ff->f  fi->f  if->f  ii->i");
    out("Multiplication    *    ff->f  fi->f  if->f  ii->i");
    out("Division          /    ff->f  fi->f  if->f  ii->i");
    out("Exponentiation    ^    ff->f  fi->f  if->f  ii->i");
    out("Negative          -    f->f   i->i");
    out("Equality          ==   xx->b (where x must be like types)");
    out("Inequality        !=   xx->b (where x must be like types)");
    out("Greater           >    ff->b  ii->b  tt->b ");
    out("Greater or Equal  >=   ff->b  ii->b  tt->b ");
    out("Less              <    ff->b  ii->b  tt->b ");
    out("Less or Equal     <=   ff->b  ii->b  tt->b ");
    out("Boolean Not       not  b->b");
    out("Boolean And       and  bb->b");
    out("Boolean Or        or   bb->b");
    out("");
    out("Get  .property     x->x (refer to type report)");
    out("Set  .property =   x->x (refer to type report)");
  }

  //////////////////////////////////////////////////////////////////////////
  // Constructs
  //////////////////////////////////////////////////////////////////////////

  public void constructsImpl()
  {
    // The construct syntax below uses the angle and square bracket forms defined in this legend.
    out("Legend:");
    out("  <...>         required option");
    out("  [...]         optional option");
    out("  [code]        block of source code");
    out("  <bool_expr>   any expression which evaulates to boolean value");
    out("  <for_var>     explicit or implicitly defined integer variable used in a FOR loop");
    out("  <int_var>     a integer variable or integer literal");
    out("");
    out("");
    out("IF CONSTRUCT");
    out("  if <bool_expr>");
    out("    [code]");
    out("  endif");
    out("");
    out("");
    out("  if <bool_expr>");    
    out("    [code]");
    out("  else");
    out("    [code]");
    out("  endif");
    out("");
    out("");
    out("  if <bool_expr>");
    out("    [code]");
    out("  else if <bool_expr>");
    out("    [code]");
    out("  ... [repeating else if blocks] ...");
    out("  endif");
    out("");
    out("");
    out("  if <bool_expr>");
    out("    [code]");
    out("  else if <bool_expr>");
    out("    [code]");
    out("  ... [repeating else if blocks] ...");
    out("  else");
    out("    [code]");
    out("  endif");
    out("");
    out("");
    out("FOR CONSTRUCT");
    out("  for <for_var> = <int_var> to <int_var> [step <int_var>]");
    out("    [code]");
    out("  endfor");
    out("");
    out("");
    out("WHILE CONSTRUCT");
    out("  while <bool_expr>");
    out("    [code]");
    out("  endwhile");
    out("");
    out("");
    out("GOTO CONSTRUCT");
    out("  goto <label>");
    out("    [code]");
    out("  <label>:");
    out("    [code]");
    out("");
    out("");
    out("RETURN CONSTRUCT");
    out("  return");
    out("");
    out("");
    out("BREAK CONSTRUCT (do we implement this???)");
    out("  break");
    out("");
    out("");
    out("CONTINUE CONSTRUCT (do we implement this???)");
    out("  continue");
  }
  
//////////////////////////////////////////////////////////////////////////
// Entry Point
//////////////////////////////////////////////////////////////////////////
  
  public static void main(String[] args)
  {
    // This PrintWriter does not flush automatically, so the flush after generate is what pushes
    // the report to standard output; it is not closed, which leaves System.out open.
    PrintWriter out = new PrintWriter(System.out);    
    new Report().generate(out);
    out.flush();
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////
  
  private PrintWriter out;
  
}
