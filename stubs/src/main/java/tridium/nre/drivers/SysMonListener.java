// Stand-in for the platform layer (tridium.nre.drivers), written from its implementor (Station):
// the events of a hardware monitor (CPU temperature, voltage, fan speed).
package tridium.nre.drivers;

public interface SysMonListener
{
  public void cpuTooHot(String status);
  public void cpuTempOk(String status);
  public void voltOk(String status);
  public void voltCrit(String status);
  public void fanSpdLo(String status);
  public void fanSpdOk(String status);
}
