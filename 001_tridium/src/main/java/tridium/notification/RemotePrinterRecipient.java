/*
 * Prints alert text to a remote shared printer through the inherited printer driver, without
 * retrying. The configured printer is registered as a driver connection when the node initialises
 * and again whenever property 8 changes. getPrinterList offers the driver's shared printers
 * instead of its local list.
 */
package tridium.notification;

import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.NodeInfo;
import tridium.notification.util.AlertSource;

/**
 * RemotePrinterRecipient is a recipient designed for printing alerts to 
 * a remote printer.
 */
public class RemotePrinterRecipient extends AbstractPrinterRecipient implements AlertSource
{
//  Constants
//////////////////////////////////////////////////////////////////////////

  public static final int LAST_INDEX = 9;
  
//  NodeInfo
////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo =
               new NodeInfo(AbstractPrinterRecipient.nodeInfo, LAST_INDEX);

  static 
  {
    // Sets facet flag 512 on inherited property 8, the property whose changes notifyPropertyChange
    // handles.
    nodeInfo.property(8).addFacets().setFlag(512);
  }
  
//  PrinterRecipient handling
/////////////////////////////////////////////////////////////////////////
  
  public void doInit()
  {
    super.doInit();
    
    String printerName = getPrinterName();
    // Registers the connection only when a printer name is set.
    if (printerName != null)
      pd().addConnection(printerName);
  }
  
//  Printing
////////////////////////////////////////////////////////////////////////

  public String[] getPrinterList()
  {
    // Offers the driver's shared printers, or an empty array when there is no driver.
    if (pd() != null)
      return pd().getSharedPrinters();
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
    // With no printer name configured, the message is dropped without printing or raising an
    // alert.
    if (printerName == null) return;
    pd().printRemote(printerName, msg); 
  }
  
//  Property Notifications
////////////////////////////////////////////////////////////////////////
  
  protected void notifyPropertyChange(NodePropertyChangeEvent event)
  {
    // Proxy copies never open connections; only the real node reacts.
    if (isProxy()) return;
    
    switch(event.getProperty())
    {
      case 8:
        // The printer name is re-read after any change to property 8 so the driver gets a
        // connection to the current printer.
        String printerName = getPrinterName();
        if (printerName != null)
          pd().addConnection(printerName);
      break;
    }
  }

//  NodeInfo
////////////////////////////////////////////////////////////////////////

 public NodeInfo getStaticInfo()
  {
    return nodeInfo;
  }  

}
