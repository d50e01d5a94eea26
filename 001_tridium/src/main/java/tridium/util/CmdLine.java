/*
 * Wraps the program's argument array with lookups for bare qualifiers and name-value pairs, and
 * adds console helpers for printing, prompting and confirming. The constructor acts on qualifiers
 * at once: /? or /help prints usage and ends the process, and /nostdout sends later System.out
 * output to a NullOutputStream. Fatal errors go through bomb, which prints and exits with status
 * -1. sysToolInit starts the runtime and keeps a tool session, which session() returns afterwards.
 */
package tridium.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

import tridium.foundation.Alert;
import tridium.foundation.Session;
import tridium.foundation.Sys;
import tridium.nre.Nre;

public class CmdLine {

  public CmdLine(String[] args) {
    this.args = args;
    
    if (args != null && args.length > 0)
    {
      // Qualifiers must match exactly, including case, unlike parameter names.
      if (checkQual("/?") || checkQual("/help"))
      {
        dumpUsage();
        bomb();
      }
      
      if (checkQual("/nostdout"))
        System.setOut(new PrintStream(new NullOutputStream()));
    }

  }

  /**
   * Prints whatever is given to standard output, then ends the JVM, so it never returns.
   */
  public void bomb(String message, Throwable t) {
    if (message != null)
      System.out.println(message);
    if (t != null)
      t.printStackTrace(System.out);
    System.exit(-1);
  }

  public void bomb(String message) {
    bomb(message, null);
  }

  public void bomb(Throwable t) {
    bomb(null, t);
  }

  public void bomb() {
    bomb(null, null);
  }
  
  public static void dump(String s)
  {
    System.out.println(s);
  }
  
  public static void println(String s)
  {
    System.out.println(s);
  }

  public static void println(Object obj)
  {
    System.out.println(obj);
  }
  

  public static void println(String message, Throwable cause) {
    System.out.println(message);
    cause.printStackTrace(System.out);
  }

  public void error(String message) {
    bomb(message);
  }

  public void error(String message, Throwable t) {
    bomb(message, t);
  }

  /**
   * Shows usage and exits when fewer than min arguments were passed.
   */
  public void checkArgs(int min) {
    if (min > args.length) 
    {
      dumpUsage();
      bomb("Invalid arguments");
    }
  }

  public boolean checkQual(String qualifier) {
    if (args == null) return false;
    for (int i = 0; i < args.length; i++) 
    {
      if (qualifier.equals(args[i])) 
      {
        return true;
      }
    }
    return false;
  }

  public String checkParam(String paramName) {
    if (args == null) return null;
    // The loop stops one short of the end so a matched name always has a following value. The
    // first match wins: {"-port","80"} gives "80" for "-PORT".
    for (int i = 0; i < args.length - 1; i++) 
    {
      if (paramName.equalsIgnoreCase(args[i]))
        return args[i + 1];
    }
    return null;
  }

  public int checkParamInt(String paramName, int defval) {
    String sval = checkParam(paramName);
    // A value that is present but not numeric throws NumberFormatException instead of falling back
    // to defval.
    if (sval == null)
      return defval;
    else
      return Integer.parseInt(sval);
  }


  public String[] getArgs() { return args; }
  public String getLastArg() {
    checkArgs(1);
    return args[args.length - 1];
  }
  public String getArg(int i) {
    // Exits the process, rather than throwing, when index i is past the end.
    checkArgs(i + 1);
    return args[i];
  }
  
  public static String input(String prompt, String defaultValue) {
    try
    {
      System.out.print(prompt + " [" + defaultValue + "] ");
      System.out.flush();
      BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
      String s = br.readLine();
      // An empty line selects the default; any exception prints a stack trace and also yields the
      // default.
      return s.length() < 1 ? defaultValue : s;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return defaultValue;
    }
  }

  public static boolean confirm(String prompt, boolean useDefault)
  {
    // With useDefault true the user is never asked.
    if (useDefault == true)
    {
      return true;
    }
    BufferedReader br;
    String ans;
    try
    {
      // Repeats until an answer starts with y or n in either case. End of input counts as no.
      while (true)
      {
        System.out.println(prompt + " (y/n)");
        br = new BufferedReader(new InputStreamReader(System.in));
        ans = br.readLine();
        if (ans == null)
          return false;
        if (ans != null && ans.length() >= 1)
        {
          if (ans.charAt(0) == 'y' || ans.charAt(0) == 'Y')
            return true;
          if (ans.charAt(0) == 'n' || ans.charAt(0) == 'N')
            return false;
        }
      }
    }
    catch(Exception ex)
    {
      System.out.println("Error during confirmation");
      ex.printStackTrace(System.out);
    }
    return false;
  }

  /**
   * Does nothing in this class, so help and argument errors print no usage text unless a subclass
   * overrides it.
   */
  public void dumpUsage() {
  }

  public void main() {
  }
  
  public void sysToolInit()
  {
    sysToolInit(null);
  }
  
  /**
   * Sets the project first when one is given, then initializes Sys and asks its manager for a tool
   * session. On failure an alert is raised and session stays null.
   */
  public void sysToolInit(String project)
  {
    try
    {
      if (project != null) Nre.platform().setProject(project);
      Sys.init(2);
      session = Sys.sm().createToolSession();
    }
    catch (Exception ex)
    {
      Sys.alert(new Alert(8, null, "Cannot initialize virtual machine.", ex));
    }
  }

  public Session session()
  {
    return session;
  }

  private String[] args;
  private Session session;

}
