/*
 * Sleeps for the number of seconds given as the first argument, or 30 seconds without one, then
 * exits.
 */
package tridium.util;

public class Delay {
  
  public static void main(String[] args)
  {
    try
    {
      long secs = 0l;
      if (args.length == 0)
      {
        secs = 30000l;
      }
      else
      {
        secs = Long.parseLong(args[0]);
        secs = secs * 1000l;
      }
      Thread.sleep(secs);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
}
