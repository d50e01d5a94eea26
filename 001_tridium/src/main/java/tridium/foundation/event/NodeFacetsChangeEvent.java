/*
 * Carries a property index and the FacetValues that changed for a node. Events of this class
 * cannot be serialized: both supporting methods throw TRuntimeException. Calling
 * NodeEvent.writeExternal therefore writes the flags byte and who and then fails partway through
 * the stream, and readExternal likewise fails after reading those two fields.
 */
package tridium.foundation.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.FacetValues;
import tridium.foundation.Handle;
import tridium.foundation.TRuntimeException;

/**
 * NodeFacetsChangeEvent represents an NodeLifecycleListener.facetsChanged()
 */
public class NodeFacetsChangeEvent
  extends NodeEvent
{

//////////////////////////////////////////////////////////////////
// NodeFacetsChangeEvent
//////////////////////////////////////////////////////////////////

  public final int getProperty() { return property; }

  /**
   * Returns the stored reference; null when built by the handle-only constructor.
   */
  public final FacetValues getFacetValues() { return facets; }

  public String toString()
  {
    String a = "[" + Handle.toString(getHandle()) + "]";
    // The handle and property are joined with a dash, for example "[h]-3: facets".
    return "facetsChange " + a + "-" + property + ": " + facets;
  }

//////////////////////////////////////////////////////////////////
// Externalizable
//////////////////////////////////////////////////////////////////

  public void readExternalSupporting(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    // Always throws, so this event type can't be rebuilt from a stream.
    throw new TRuntimeException(100);
  }

  public void writeExternalSupporting(ObjectOutput out)
    throws IOException
  {
    // Always throws after NodeEvent has already written the flags and who, so the output stream is
    // left partly written.
    throw new TRuntimeException(100);
  }

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  public NodeFacetsChangeEvent(int handle, int who, int property, FacetValues facets)
  {
    // Both values are stored by reference, with no checks.
    super(FACETS_CHANGED_ID, handle, who);
    this.property = property;
    this.facets = facets;
  }

  /**
   * Leaves the property at 0 and the facets null, and no read can fill them.
   */
  public NodeFacetsChangeEvent(int handle)
  {
    super(FACETS_CHANGED_ID, handle);
  }

//////////////////////////////////////////////////////////////////
// Private Data
//////////////////////////////////////////////////////////////////

  private int property;
  /**
   * Set only by the full constructor.
   */
  private FacetValues facets;

}
