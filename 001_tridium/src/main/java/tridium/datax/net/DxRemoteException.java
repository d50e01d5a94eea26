/*
 * Carries the error text that the remote side sent back for a failed request.
 */
package tridium.datax.net;

import tridium.datax.DxException;

public class DxRemoteException extends DxException 
{ 

  public DxRemoteException(String s)      { super(s);     } 
}
