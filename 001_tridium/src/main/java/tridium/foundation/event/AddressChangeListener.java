/*
 * Callback that receives an address change as the old and new strings.
 */
package tridium.foundation.event;

public interface AddressChangeListener
{

  public void addressChanged(String fromAddr, String toAddr);

}
