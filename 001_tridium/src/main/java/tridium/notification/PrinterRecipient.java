/*
 * Prints alert text to a local printer through the printer driver inherited from the superclass,
 * retrying until the text is printed. doPrint holds printSync for the whole job. It waits for the
 * printer in 3-second slices, prints, and then waits again. The printer name is re-read after
 * errors, and after a successful print a name change found while waiting sends the text to the new
 * printer. The genAlert flag limits each run of failures to one alert until a print succeeds.
 */
package tridium.notification;

import tridium.foundation.dataspecies.DsString;
import tridium.foundation.node.NodeInfo;
import tridium.notification.util.AlertSource;

/**
 * PrinterRecipient is a recipient designed for printing alerts as they occur.
 */
public class PrinterRecipient extends AbstractPrinterRecipient implements AlertSource
{
//  Constants
//////////////////////////////////////////////////////////////////////////

  public static final int LAST_INDEX = 9;


//  NodeInfo
////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo =
               new NodeInfo(AbstractPrinterRecipient.nodeInfo, LAST_INDEX);

//  Printing
////////////////////////////////////////////////////////////////////////

  public String[] getPrinterList()
  {
    // Returns an empty array rather than null when no driver is present.
    if (pd() != null)
      return pd().getPrinterList();
    else
      return new String[0];
  }
  
  /** 
   * Print the given text to the printer as configured by this receipient.
   */
  protected void doPrint(String msg)
    throws InterruptedException
  {
    String printerName = getPrinterName();
    synchronized(printSync)
    {
      // Waits for the printer in 3-second steps; while it reports an error, the configured name is
      // re-read and at most one alert is raised.
      while(!pd.waitForReady(printerName, 3000))      
      {
        if (pd.isInError(printerName)) 
        {  
          printerName = getPrinterName();
          if(genAlert) { generateAlert(); genAlert=false; }
        }
      } 
      
      boolean printed = false;
      while(!printed)
      { 
        // Each pass assumes success; a failed print clears printed and retries with a freshly read
        // printer name.
        printed = true;
        if(!pd.print(printerName, msg)) 
        {
          printerName = getPrinterName();
          if(genAlert) { generateAlert(); genAlert=false; }
          printed = false;
        }
        
        // A successful print re-enables alert generation
        if(printed) genAlert = true;
      
        // After printing, waits for the printer again; if it errors and the configured name has
        // changed, the loop breaks with printed false, so the text is printed again on the new
        // printer.
        while(!pd.waitForReady(printerName, 3000))
        {
          if (pd.isInError(printerName))
          {
            String newPrinterName = getPrinterName();
            if(!DsString.equals(newPrinterName, printerName, false))              
            {
              printerName = newPrinterName;
              printed = false;
              break;
            }
            if(genAlert) { generateAlert(); genAlert=false; }
          }
        }
      }
    }
  }

//  NodeInfo
////////////////////////////////////////////////////////////////////////

 public NodeInfo getStaticInfo()
  {
    return nodeInfo;
  }  
 
}
