package tridium.services.helpers;

import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

import tridium.foundation.Alert;
import tridium.foundation.DataSpecies;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.enum_.CommDataBitsEnum;
import tridium.foundation.enum_.CommFlowControlEnum;
import tridium.foundation.enum_.CommParityEnum;
import tridium.foundation.enum_.CommStopBitsEnum;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.NodeInfo;
import tridium.nre.Nre;
import tridium.nre.drivers.TCommDriver;

/**
 * TCommSerialHelper implements a bunch of serial port properties
 * and opens a serial port configured from them.
 */
public class TCommSerialHelper
  implements NodeConst
{
  /**
   * Get the platform serial port name.
   * @return String commPort
   */
  public String getCommPort()
  { return this.host.getString(propOffset + COMM_PORT); }

  /**
   * Get the data bits value for serial comm.
   * @return int dataBits
   */
  public int getDataBits()
  { return this.host.getEnum(propOffset + DATA_BITS).getId(); }

  /**
   * Get the stop bits value for serial comm.
   * @return int stopBits
   */
  public int getStopBits()
  { return this.host.getEnum(propOffset + STOP_BITS).getId(); }

  /**
   * Get the parity value for serial comm.
   * @return int parity
   */
  public int getParity()
  { return this.host.getEnum(propOffset + PARITY).getId(); }

  /**
   * Get the flow control value for serial comm.
   * @return int flowControl
   */
  public int getFlowControl()
  { return this.host.getEnum(propOffset + FLOW_CONTROL).getId(); }

  /**
   * Get the baud rate for serial comm.
   * @return int baudRate
   */
  public int getBaudRate()
  { return this.host.getInt(propOffset + BAUD_RATE); }

  /**
   * Get whether the specified serial port is an RS-485 port.
   * @return boolean rs485Mode
   */
  public boolean isRs485Mode()
  { return this.host.getBoolean(propOffset + RS485_MODE); }

  /**
   * Open the serial port using the defined parameters.
   * If the port is already in use, then a PortInUseException
   * is thrown.
   * 
   * @return initialized serial port interface
   * @throws NoSuchPortException if commPort is invalid.
   * @throws PortInUseException if commPort is already in use
   * @throws UnsupportedCommOperationException if one of the
   *    parameters is invalid.
   * @exception Exception some other configuration problem
   */
  public SerialPort open()
    throws Exception
  {
    TCommDriver driver = driver();
    String commPort = getCommPort();

    // Get the portID
    CommPortIdentifier portId = null;
    try
    {
      portId = driver.getPortIdentifier(commPort);
    }
    catch (NoSuchPortException e)
    {
      String msg = "'" + commPort + "' not a valid comm port.\n" +
                    "Valid ports are " + getValidCommPorts(driver) + ".";
      Sys.alert(new Alert(4, this, msg));
      // Each failure is alerted and then rethrown, so callers still see the original javax.comm
      // exception type.
      throw e;
    }

    // Open the port, set the parameters
    try
    {
      // The host's name is used as the port owner. doTrapPropertyChange relies on this to accept a
      // port already held by this host. Opening waits up to 2000 ms for the port.
      this.port = (SerialPort)portId.open(this.host.getName(), 2000);
    }
    catch (PortInUseException e)
    {
      String msg = "'" + commPort + "' is already inuse by " +
                   portId.getCurrentOwner();
      Sys.alert(new Alert(4, this, msg));
      throw e;
    }
    try
    {
      port.setSerialPortParams(getBaudRate(), getDataBits(), getStopBits(), getParity());
      port.setFlowControlMode(getFlowControl());
      // RS-485 mode is set only on VxWorks; other platforms ignore the property.
      if (Nre.platform().isVxWorks())
        Nre.platform().setRs485Mode(getCommPort(), isRs485Mode());
    }
    catch (UnsupportedCommOperationException e)
    {
      String msg = "Unsupported comm parameter for " +
                   portId.getCurrentOwner();
      port.close();
      this.port = null;
      Sys.alert(new Alert(4, this, msg));
      throw e;
    }

    // return the port
    return this.port;
  }

  /**
   * Get the list of valid serial comm ports for the
   * platform.
   * @return String listing ports separated by spaces
   */
  public String getValidCommPorts()
  {
    return getValidCommPorts(driver());
  }

  
//////////////////////////////////////////////////////////////////
// Private Methods                                                                 
////////////////////////////////////////////////////////////////// 

  private final String getValidCommPorts(TCommDriver driver)
  {
    Enumeration portids = driver.getPortIdentifiers();
    String result = "";
    while (portids.hasMoreElements())
    {
      CommPortIdentifier portid = (CommPortIdentifier)portids.nextElement();
      if (portid.getPortType() == CommPortIdentifier.PORT_SERIAL &&
          !portid.isCurrentlyOwned())
      {
        String name = portid.getName();
        // The same name may appear under more than one identifier, so it is listed only once.
        // Owned and non-serial ports are left out; if none qualify, the result is empty.
        if (result.indexOf(name) < 0)
        {
          if (result.length() > 0) result = result.concat(" ");
          result = result.concat(name);
        }
      }
    }
    return result;
  }

  private final TCommDriver driver()
  {
    return (TCommDriver)Nre.driver("comm");
  }

//////////////////////////////////////////////////////////////////
// Property support
//////////////////////////////////////////////////////////////////

  public boolean doTrapPropertyChange(NodePropertyChangeEvent event)
  {
    int slot = event.getProperty() - this.propOffset;
    DataSpecies newValue = event.getNewValue();
    // Re-setting the current value is ignored and not vetoed. Every other slot handled below,
    // except a valid commPort, also returns false.
    if (newValue.equals(this.host.get(this.propOffset + slot))) return false;
    switch (slot)
    {
      // The port name is checked against the driver before it is accepted. It must exist and must
      // be unowned or owned by this host's name, which open() uses as the owner. A port opened
      // earlier is not reopened here.
      case COMM_PORT:
      {
        String name = ((DsString)newValue).getString();
        CommPortIdentifier portid;
        try
        {
          portid = driver().getPortIdentifier(name);
        }
        catch (NoSuchPortException e)
        {
          String msg = "'" + name + "' not a valid comm port.\n" +
                        "Valid ports are " + getValidCommPorts(driver()) + ".";
          throw new RuntimeException(msg);
        }
        if (portid.isCurrentlyOwned() &&
            !portid.getCurrentOwner().equals(this.host.getName()))
        {
          String msg = "'" + name + "' is already in use by " +
                        portid.getCurrentOwner() + "." +
                        "\nValid ports are " + getValidCommPorts(driver()) + ".";
           throw new RuntimeException(msg);
        }

        return true;
      }
      // While a port is open, the baud rate, data bits, stop bits and parity are sent together.
      // The changed one comes from the event, because the host property still holds the old value;
      // the other three are read from the host.
      case BAUD_RATE:
        if (port != null)
          updatePortParms(((DsInteger)newValue).getInt(),
                          getDataBits(), getStopBits(), getParity());
        break;
      case DATA_BITS:
        if (port != null)
          updatePortParms(getBaudRate(),
                          ((CommDataBitsEnum)((DsEnum)newValue).getEnum()).getId(),
                          getStopBits(), getParity());
        break;
      case STOP_BITS:
        if (port != null)
          updatePortParms(getBaudRate(), getDataBits(),
                          ((CommStopBitsEnum)((DsEnum)newValue).getEnum()).getId(),
                          getParity());
        break;
      case PARITY:
        if (port != null)
          updatePortParms(getBaudRate(), getDataBits(), getStopBits(),
                          ((CommParityEnum)((DsEnum)newValue).getEnum()).getId());
        break;
      case FLOW_CONTROL:
        try
        {
          if (port != null)
            port.setFlowControlMode(((CommFlowControlEnum)((DsEnum)newValue).getEnum()).getId());
        }
        catch (UnsupportedCommOperationException e)
        {
          // The checked exception is wrapped, since this method cannot throw checked exceptions
          // and a RuntimeException vetoes the change.
          throw new RuntimeException("Unsupported comm parameter");
        }
        break;
      case RS485_MODE:
        // RS-485 mode is applied only on VxWorks and takes effect whether or not the port is open.
        if (Nre.platform().isVxWorks())
          Nre.platform().setRs485Mode(getCommPort(), ((DsBoolean)newValue).getBoolean());
        break;
    }
    return false;
  }

  private final void updatePortParms(int baudRate, int dataBits, int stopBits, int parity)
  {
    try
    {
      this.port.setSerialPortParams(baudRate, dataBits, stopBits, parity);
    }
    catch (UnsupportedCommOperationException e)
    {
      throw new RuntimeException("Unsupported comm parameter");
    }
  }

//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////
  /**
   * Propety offset (index) for COMM_PORT
   */
  public static final int COMM_PORT = 0;
  /**
   * Propety offset (index) for BAUD_RATE
   */
  public static final int BAUD_RATE = 1;
  /**
   * Propety offset (index) for DATA_BITS
   */
  public static final int DATA_BITS = 2;
  /**
   * Propety offset (index) for STOP_BITS
   */
  public static final int STOP_BITS = 3;
  /**
   * Propety offset (index) for PARITY
   */
  public static final int PARITY = 4;
  /**
   * Propety offset (index) for FLOW_CONTROL
   */
  public static final int FLOW_CONTROL = 5;
  /**
   * Propety offset (index) for RS485_MODE
   */
  public static final int RS485_MODE = 6;

  /**
   * Max propety ordinal
   */
  public static final int LAST_INDEX = RS485_MODE;
  
//////////////////////////////////////////////////////////////////
// Property initialization
//////////////////////////////////////////////////////////////////
  /**
   * Determine the number of Properties used by this helper.
   * @return a count of properties in the set
   */
  public static int getPropCount() {return LAST_INDEX+1;}

  /**
   * Initialize this helper's properties in the containing node,
   * with a baud rate of 9600, the default data bits, stop bits, parity
   * and flow control, and rs485Mode off.
   * @param info that register's helper property descriptions
   * @param propOffset the property offset in the containing node
   * @param nodeFlags flags to be appended to those already set
   */
  public static void initProps(NodeInfo info, int propOffset, int nodeFlags)
  { initProps(info, propOffset, nodeFlags, 9600, CommDataBitsEnum.DEFAULT,
                    CommStopBitsEnum.DEFAULT, CommParityEnum.DEFAULT, CommFlowControlEnum.DEFAULT, false); }

  /**
   * Initialize this helper's properties in the containing node
   * with given initial values.
   * @param info that register's helper property descriptions
   * @param propOffset the property offset in the containing node
   * @param nodeFlags flags to be appended to those already set
   * @param baudRate initial value for property
   * @param dataBits initial value for property
   * @param stopBits initial value for property
   * @param parity initial value for property
   * @param flowControl initial value for property
   */
  public static void initProps(
    NodeInfo info, int propOffset, int nodeFlags, int baudRate,
    CommDataBitsEnum dataBits, CommStopBitsEnum stopBits,
    CommParityEnum parity, CommFlowControlEnum flowControl)
  { initProps(info, propOffset, nodeFlags, baudRate, dataBits, stopBits, parity, flowControl, false); }
    
  /**
   * Initialize this helper's properties in the containing node
   * with given initial values.
   * @param info that register's helper property descriptions
   * @param propOffset the property offset in the containing node
   * @param nodeFlags flags to be appended to those already set
   * @param baudRate initial value for property
   * @param dataBits initial value for property
   * @param stopBits initial value for property
   * @param parity initial value for property
   * @param flowControl initial value for property
   * @param rs485Mode intial value for property
   */
  public static void initProps(
    NodeInfo info, int propOffset, int nodeFlags, int baudRate,
    CommDataBitsEnum dataBits, CommStopBitsEnum stopBits, CommParityEnum parity, 
    CommFlowControlEnum flowControl, boolean rs485Mode)
  {
    // All seven properties share the same flag and the same value 33028. commPort always defaults
    // to COM1; the other defaults come from the arguments.
    info.add(propOffset+COMM_PORT, "commPort", 9, 4 | nodeFlags,
                      33028, new DsString("COM1"));
    info.add(propOffset+BAUD_RATE, "baudRate", 5, 4 | nodeFlags,
                      33028, new DsInteger(baudRate));
    info.add(propOffset+DATA_BITS, "dataBits", DsEnum.class, 4 | nodeFlags,
                      33028, new DsEnum(dataBits));
    info.add(propOffset+STOP_BITS, "stopBits", DsEnum.class, 4 | nodeFlags,
                      33028, new DsEnum(stopBits));
    info.add(propOffset+PARITY, "parity", DsEnum.class, 4 | nodeFlags,
                      33028, new DsEnum(parity));
    info.add(propOffset+FLOW_CONTROL, "flowControl", DsEnum.class, 4 | nodeFlags,
                      33028, new DsEnum(flowControl));
    info.add(propOffset+RS485_MODE, "rs485Mode", 1, 4 | nodeFlags,
                      33028, new DsBoolean(rs485Mode));                      
  }
  
//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////
  public TCommSerialHelper(Node host, int propOffset)
  {
    this.host = host;
    this.propOffset = propOffset;
  }
  
//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////
  protected Node host;
  protected int propOffset;
  
  /**
   * The port stays null until open() succeeds. Property changes reach the hardware only while it
   * is non-null.
   */
  protected SerialPort port = null;

}
