/*
 * An exception carrying an integer error code, with optional parameters, a cause, or a key boxed
 * as an Integer, all passed to TException.
 */
package tridium.pstore;

import tridium.foundation.TException;

public class PStoreException extends TException
{
  public PStoreException(int e) { super(e); }
  public PStoreException(int e, Object[] p) { super(e, p); }
  public PStoreException(int e, Object o) { super(e, o); }
  public PStoreException(int e, Throwable t) { super(e, t); }
  public PStoreException(int e, int key) { super(e, new Integer(key)); }
  public PStoreException(int e, Object[] p, Exception cause) { super(e, p, cause); }
}
