/*
 * Collects library classes named by each subsystem, matches calls from the program language
 * against their public methods, and emits an invokestatic instruction for a matched call. The
 * static initializer fills libClasses once at class load. The per-class method tables are built
 * lazily on the first lookup. A match needs the same method name, exact parameter classes obtained
 * by mapping type codes through DsTable, and optionally an exact return class. A trailing
 * ProgramNode parameter is not counted as a program argument, so code generation pushes the node
 * itself just before the call.
 */
package tridium.apps.program.runtime;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Vector;

import tridium.apps.program.CompilerException;
import tridium.apps.program.backend.ProgramClassFile;
import tridium.foundation.DsTable;
import tridium.foundation.Subsystem;
import tridium.foundation.Sys;
import tridium.foundation.util.ClassUtil;
import tridium.tools.classfile.ClassFile;
import tridium.tools.classfile.OpCodes;
import tridium.tools.classfile.code.CodeGen;

/**
 * Program Engine Library of built-in runtime
 * functions.
 *
 */
public final class Library
  implements OpCodes
{
////////////////////////////////////////////////////////////////
// Initialization
////////////////////////////////////////////////////////////////

  private static Class[]    libClasses = new Class[0];
  /**
   * Parallel to libClasses: entry i holds the public methods of libClasses[i]. It stays null until
   * buildMethodTables runs on the first lookup.
   */
  private static Method[][] libMethods;

  /**
   * Runs once at class load. Null subsystems and null name arrays are skipped, so the index order
   * of libClasses follows the subsystem order and then the name order. If anything escapes,
   * libClasses keeps its empty initial array and every lookup then finds nothing.
   */
  static
  {
    try
    {
      Subsystem[] subsystems = Sys.subsystems();
      Vector      libraries  = new Vector();
      for (int i=0; i<subsystems.length; i++)
      {
        if (subsystems[i]!=null)
        {
          String[] names = subsystems[i].getProgramLibraryClassNames();
          if (names!=null)
          {
            for (int j=0; j<names.length; j++)
            {
              // A class that fails to load is printed and left out, so the indices shift down for
              // the libraries after it.
              try { libraries.addElement(Class.forName(names[j])); } catch (Exception e) { e.printStackTrace(); }
            }
          }
        }
      }
      // The array is sized from the classes that actually loaded, not from the number of names
      // requested.
      libClasses = new Class[libraries.size()];
      libraries.copyInto(libClasses);
    }
    catch (Throwable e)
    {
      System.out.println("Could not init tridium.apps.progam.runtime.Libary");
    }
  }

////////////////////////////////////////////////////////////////
// Global Variables
////////////////////////////////////////////////////////////////

  public static final boolean isGlobalVariable(String name)
  {
    // Linear, case-sensitive scan of the table below; a null name throws NullPointerException from
    // equals.
    for (int i=0; i<GLOBAL_VARIABLES.length; i++)
      if (name.equals(GLOBAL_VARIABLES[i]))
        return true;
  
    return false;
  }

  /**
   * report marks any library method whose name appears here with a trailing "*".
   */
  private static final String[] GLOBAL_VARIABLES =
  {
    "pi",
    "e",
    "currentTime",
    "currentDate",
    "currentDateTime",
    "handle",
    "name",
    "swid",
    "statusFlags",
    "description",
    "type",
    "displayType"
  };

////////////////////////////////////////////////////////////////
// Resolution
////////////////////////////////////////////////////////////////

  /**
   * Return the return type for the specified method name
   * and arguments or return -1 if not found.
   */
  public static final int getReturnType(String name, int[] codes)
  {
    // Each type code is converted to its program class before the libraries are searched.
    Class[] paramClasses = new Class[codes.length];
    for (int i=0; i<paramClasses.length; i++)
      paramClasses[i] = DsTable.codeToProgramClass(codes[i]);

    // The null return type accepts any return class. The first library in libClasses order that
    // has a matching method decides the result, so an identical overload in a later library is
    // never seen.
    for (int i=0; i<libClasses.length; i++)
    {
      Method method = lookupMethod(i, name, null, paramClasses);
      if (method != null) 
        return DsTable.programClassToCode(method.getReturnType());
    }

    return -1;
  }

  /**
   * Return an array of all the valid method signatures
   * for the specified method name.
   */
  public static final int[][] getSignatures(String name)
  {
    // Collects one code array for each overload of the name across all libraries, in library
    // order, with duplicates kept.
    Vector vector = new Vector();
    for (int i=0; i<libClasses.length; i++)
    {
      Method[] methods = lookupMethods(i, name);
      for (int j=0; j<methods.length; j++)
      {
        // get parameter codes for each parameter (adjust for method node)
        Class[] params  = methods[j].getParameterTypes();
        int count = params.length;
        // A trailing ProgramNode parameter is dropped because the program never passes it. For
        // example, a method taking (double, ProgramNode) contributes a one-element code array. The
        // node class is looked up once and cached in programNodeClass.
        if (count > 0 && params[count-1].equals(programNodeClass!=null ? programNodeClass : (programNodeClass=classForName("tridium.apps.ProgramNode"))))
          count--;

        int[] codes = new int[count];
        for (int k=0; k<codes.length; k++)
          codes[k] = DsTable.programClassToCode(params[k]);
        vector.addElement(codes);
      }
    }

    int[][] result = new int[vector.size()][];
    vector.copyInto(result);
    return result;
  }

  /**
   * Return if a method exists with the specified 
   * name, return type, and arguments.
   */
  public static final boolean isCallValid(String name, int returnCode, int[] codes)
  {
    // Uses exactly the same matching rules as getCallMethod, including the exact return class.
    return getCallMethod(name, returnCode, codes) != null;
  }

  /**
   * Get the call method which matches the specified 
   * name, return type, and arguments.
   */
  public static final Method getCallMethod(String name, int returnCode, int[] codes)
  {
    // Unlike getReturnType, the return code is mapped to a class here and must match exactly, so a
    // call of the right name and arguments but with another expected result is rejected.
    Class returnType  = DsTable.codeToProgramClass(returnCode);
    Class[] paramClasses = new Class[codes.length];
    for (int i=0; i<paramClasses.length; i++)
      paramClasses[i] = DsTable.codeToProgramClass(codes[i]);

    for (int i=0; i<libClasses.length; i++)
    {
      Method method = lookupMethod(i, name, returnType, paramClasses);
      if (method != null) return method;
    }

    return null;
  }

  /**
   * Return the signature string for a call.  For example it 
   * might return "void print(string)".  A return code of -1
   * omits the return type.
   */
  public static final String getSignatureString(String name, int returnCode, int[] codes)
  {
    // An empty codes array yields "name()". With a return code of -1 the result starts directly
    // with the name.
    String s = "";
    if (returnCode != -1) s += DsTable.codeToName(returnCode) + " ";
    s += name + "(";
    for (int i=0; i<codes.length; i++)
    {
      if (i>0) s += ", ";
      s += DsTable.codeToName(codes[i]);
    }
    s += ")";
    return s;
  }

////////////////////////////////////////////////////////////////
// Code Generation
////////////////////////////////////////////////////////////////

  /**
   * Generate code to make a call.  
   */
  public static final void generateCode(ProgramClassFile file, CodeGen gen, String name, int returnCode, int[] paramCodes, int line)
    throws CompilerException
  {
    // Resolution must succeed at compile time. Otherwise the unmatched signature and the source
    // line are reported through CompilerException.
    Method method = getCallMethod(name, returnCode, paramCodes);
    if (method == null)
    {
      String sig = getSignatureString(name, returnCode, paramCodes);
      throw new CompilerException(1412, sig, line);
    }
    
    Class[] params = method.getParameterTypes();
    // The node is the method's last parameter, so it has to be the last value pushed, right before
    // the invoke. The explicit arguments are expected to be on the operand stack already.
    if (params.length > 0 && params[params.length-1].equals(programNodeClass!=null ? programNodeClass : (programNodeClass=classForName("tridium.apps.ProgramNode"))))
      file.genGetNode(gen);
    // 184 = invokestatic
    gen.add(184, ((ClassFile)file).cp().addMethodRef(method.getDeclaringClass(), method.getName(), method.getReturnType(), method.getParameterTypes()));
  }

////////////////////////////////////////////////////////////////
// Overload
////////////////////////////////////////////////////////////////

  /**
   * Get the call method of the specified library index which
   * matches the specified name, return type, and arguments.
   * A null return type matches any return type.
   */
  private static final Method lookupMethod(int libIndex, String name, Class returnType, Class[] paramClasses)
  {
    Class libClass = libClasses[libIndex];
    Method[] methods = lookupMethods(libIndex, name);

    for (int i=0; i<methods.length; i++)
    {
      if (returnType != null)
      {
        if (!returnType.equals(methods[i].getReturnType()))
          continue;
      }

      Class[] params = methods[i].getParameterTypes();
      // The arity check allows for the node: a method ending in ProgramNode needs exactly one more
      // parameter than the caller supplied.
      boolean isNode = params.length > 0 && params[params.length-1].equals(programNodeClass!=null ? programNodeClass : (programNodeClass=classForName("tridium.apps.ProgramNode")));
      if (isNode ? (params.length != paramClasses.length+1) : (params.length != paramClasses.length))
        continue;
    
      boolean found = true;
      // Classes must be equal, with no widening or subclass matching. Only the first
      // paramClasses.length parameters are compared, so the trailing node is never checked against
      // the arguments.
      for (int j=0; j<paramClasses.length; j++)
      {
        if (!paramClasses[j].equals(params[j]))
        {
          found = false;
          break;
        }
      }
      
      if (found) return methods[i];
    }
    
    return null;
  }

  /**
   * Lookup methods by name of the specified library index.
   */
  private static final Method[] lookupMethods(int libIndex, String name)
  {
    // The first lookup from any public entry point triggers the table build.
    if (libMethods==null) buildMethodTables();

    // Filtering is by name only, so every overload with that name is returned, in the order
    // reported by getMethods.
    Method[] libMethodTable = libMethods[libIndex];
    Vector    vector = new Vector();
    for (int i=0; i<libMethodTable.length; i++)
      if (name.equals(libMethodTable[i].getName()))
        vector.addElement(libMethodTable[i]);
    Method[] methods = new Method[vector.size()];
    vector.copyInto(methods);

    return methods;
  }

  /**
   * Build the methods tables.
   */
  private static final void buildMethodTables()
  {
    // Guards against rebuilding when called again after the tables exist.
    if (libMethods!=null) return;
    libMethods = new Method[libClasses.length][];
    for (int i=0; i<libMethods.length; i++)
      libMethods[i] = libClasses[i].getMethods();
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  public static final void main(String[] args)
    throws IOException
  {
    // With no argument, only the usage text is printed.
    if (args.length < 1)
    {
      System.out.println("usage: Library <library call name | html>");
      System.out.println("  dump all the signatures matching call name");
      System.out.println("  or generate the html library index.");
      return;
    }

    // The "html" keyword is matched case-insensitively and takes priority over a call name that
    // happens to be spelled the same.
    if (args[0].equalsIgnoreCase("html"))
    {
      generateHtmlIndex();
      return;
    }

    // Signatures are printed with a return code of -1, so they carry no return type; a name with
    // no methods prints nothing.
    int[][] signatures = getSignatures(args[0]);
    for (int i=0; i<signatures.length; i++)
    {
      String str = getSignatureString(args[0], -1, signatures[i]);
      System.out.println(str);
    }
  }

  /**
   * Prints each library's public methods except those declared by Object. The trailing node is
   * dropped from each signature, and global-variable names are tagged with "*".
   */
  public static final void report(PrintWriter out)
  {
    for (int i=0; i<libClasses.length; i++)
    {
      out.println("Library: "+ClassUtil.getClassName(libClasses[i]));
      Method[] methods = libClasses[i].getMethods();
      for (int j=0; j<methods.length; j++)
      {
        // skip object methods
        if (methods[j].getDeclaringClass().equals(objectClass!=null ? objectClass : (objectClass=classForName("java.lang.Object")))) continue;

        // get method data
        String name = methods[j].getName();
        boolean isGlobal = isGlobalVariable(name);
        Class returnType = methods[j].getReturnType();
        Class[] parameterTypes = methods[j].getParameterTypes();

        // adjust for method runtime node arg
        int runtimeNodeOffset = 0;
        // runtimeNodeOffset becomes 1 only when the last parameter is ProgramNode, shortening
        // paramCodes by one.
        if (parameterTypes.length > 0)
          if (parameterTypes[parameterTypes.length-1].equals(programNodeClass!=null ? programNodeClass : (programNodeClass=classForName("tridium.apps.ProgramNode"))))
            runtimeNodeOffset = 1;

        // If a type cannot be converted to a code, only that method prints an ERROR line and the
        // loop continues.
        try
        {
          // build signature information
          int retCode = DsTable.programClassToCode(returnType);
          int[] paramCodes = new int[parameterTypes.length-runtimeNodeOffset];
          for (int k=0; k<paramCodes.length; ++k)
            paramCodes[k] = DsTable.programClassToCode(parameterTypes[k]);
          String sig = Library.getSignatureString(name, retCode, paramCodes);
          String tag = "";
          if (isGlobal) tag = "*";

          out.println("  "+sig+tag);
        }
        catch (Exception e)
        {
          out.println("  ERROR: "+name);
        }
      }
      out.println();
    }
  }

  /**
   * Unlike report, this keeps every parameter, including a trailing ProgramNode, and does not tag
   * globals.
   */
  public static final void generateHtmlIndex()
    throws IOException
  {
    FileWriter   fout = new FileWriter("d:\\projects\\niagara\\doc\\ProgramLibraryRef.html");
    PrintWriter out  = new PrintWriter(fout);

    // html header
    out.println("<html>");
    out.println("<head>");
    out.println("<title>");
    out.println("  Program Library Reference");
    out.println("</title>");
    out.println("</head>");
    out.println("<body>");

    // header
    out.println("<a name=\"_top_\"></a>");
    out.println("<P><IMG SRC=\"images\\tinylogo.gif\" HEIGHT=92 WIDTH=112>");
    out.println("   <FONT SIZE=+3><B>Program Library Reference</B></FONT>");
    out.println("<hr>");

    // generate a section for each loaded library
    for (int i=0; i<libClasses.length; i++)
    {
      out.println("<h2>");
      // Headings depend on list position only. A fifth or later library gets an empty heading, and
      // a reordered subsystem list mislabels the sections.
      switch (i)
      {
        case 0: out.println("Math Library");    break;
        case 1: out.println("String Library");  break;
        case 2: out.println("Format Library");  break;
        case 3: out.println("Utility Library"); break;
      }
      out.println("</h2>");

      // get methods and write a link for each
      Method[] methods = libClasses[i].getMethods();
      for (int j=0; j<methods.length; j++)
      {
        // skip object methods
        if (methods[j].getDeclaringClass().equals(objectClass!=null ? objectClass : (objectClass=classForName("java.lang.Object")))) continue;
  
        // get method data
        String name = methods[j].getName();
        Class returnType = methods[j].getReturnType();
        Class[] parameterTypes = methods[j].getParameterTypes();
  
        try
        {
          // build signature information
          int retCode = DsTable.programClassToCode(returnType);
          int[] paramCodes = new int[parameterTypes.length];
          for (int k=0; k<paramCodes.length; ++k)
            paramCodes[k] = DsTable.programClassToCode(parameterTypes[k]);
  
          // build information for hyperlink
          String sig = Library.getSignatureString(name, retCode, paramCodes);
          String retName = DsTable.codeToName(retCode);
          // params is the "(...)" tail of the signature, reused as the visible link text after the
          // name.
          String params = sig.substring(sig.indexOf('('));
          // The anchor uses Java type names rather than program type names. For example,
          // foo(double) in class a.B links to "a.B.html#foo(double)".
          String href = libClasses[i].getName();
          href += ".html";
          href += "#"+name+"(";
          for (int k=0; k<parameterTypes.length; ++k)
          {
            if (k>0) href += ", ";
            href += parameterTypes[k].getName();
          }
          href += ")";

          // write link
          out.println(retName+" "+"<a href=\""+href+"\">"+name+"</a>"+params+"<br>");
        }
        catch (Exception e)
        {
          out.println("  ERROR: "+name);
        }
      }
    }

    // html footer
    out.println("</body>");
    out.println("</html>");
    // Closing flushes the buffered writer; without it the file could be left incomplete.
    out.close();
  }

////////////////////////////////////////////////////////////////
// Reflection
////////////////////////////////////////////////////////////////
  
  static Class classForName(String name)
  {
    // Turns the checked exception into an Error so lookups can be written inline inside the
    // cached-field expressions used above.
    try
    {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  /**
   * Lazily filled caches for the ProgramNode and Object classes, set on first use by those inline
   * expressions.
   */
  private static Class programNodeClass;
  private static Class objectClass;
}
