/*
 * Base class for node events: it keeps a flags byte with two bits, dispatch-thru and
 * in-transaction, plus a who value. It fixes the stream layout for every subclass: the flags byte,
 * then who as an int, then whatever the subclass writes in its supporting methods. readExternal
 * and writeExternal are final, and subclasses supply only the supporting half. The full
 * constructor turns dispatch-thru on. The handle-only constructor leaves everything zero for
 * readExternal to fill.
 */
package tridium.foundation.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.Handle;

/**
 * NodeEvent is the base class for node events.
 */
public abstract class NodeEvent
  extends TEvent
{

//////////////////////////////////////////////////////////////////
// Id codes
//////////////////////////////////////////////////////////////////

  public final boolean isNodeEvent() { return true; }

  /**
   * Returns 2, the same value as LIFECYCLE_MASK; NodePropertyChangeEvent overrides it with
   * PROPERTY_CHANGE_MASK.
   */
  public int getEventClass() { return 2; }

  /**
   * True when bit 1 of flags is set, whatever the other bit holds.
   */
  public final boolean isDispatchThru() { return (flags & DISPATCH_THRU_BIT) != 0; }

  public final void setDispatchThru(boolean on)
  {
    // Changes only this bit: with flags 3, clearing gives 3 & ~1 = 2, so in-transaction stays set.
    if (on)
      flags |= DISPATCH_THRU_BIT;
    else
      flags &= ~DISPATCH_THRU_BIT;
  }

  /**
   * Tests bit 2, independent of the dispatch-thru bit.
   */
  public final boolean isInTransaction() { return (flags & IN_TRANSACTION_BIT) != 0; }

  public final void setInTransaction(boolean on)
  {
    // Same set or clear pattern as setDispatchThru, applied to bit 2.
    if (on)
      flags |= IN_TRANSACTION_BIT;
    else
      flags &= ~IN_TRANSACTION_BIT;
  }

//////////////////////////////////////////////////////////////////
// Field access
//////////////////////////////////////////////////////////////////

  public final int getWho() { return who; }

//////////////////////////////////////////////////////////////////
// Transaction Result Support
//////////////////////////////////////////////////////////////////

  public boolean supportsTxResult()
  {
    // By default results are not supported, so callers should check this before using the key
    // accessors, which throw otherwise.
    return false;
  }

  public int getTxResultKey()
  {
    // Subclasses that return true from supportsTxResult have to override both key accessors.
    throw new IllegalStateException("Results not supported");
  }

  public void setTxResultKey(int val)
  {
    throw new IllegalStateException("Results not supported");
  }

//////////////////////////////////////////////////////////////////
// Dump
//////////////////////////////////////////////////////////////////

  public String toString()
  {
    // Uses the inherited handle field; subclasses mostly replace this with their own format.
    String a = "[" + Handle.toString(handle) + "]";
    String b = isDispatchThru() ? " thru" : "";
    return "NodeEvent(" + getId() + ") " + a + b;
  }

//////////////////////////////////////////////////////////////////
// Externalizable
//////////////////////////////////////////////////////////////////

  public final void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    // The order (flags, who, subclass fields) must match writeExternal exactly, or every later
    // field is misread.
    flags = in.readByte();
    who   = in.readInt();
    readExternalSupporting(in);
  }

  public final void writeExternal(ObjectOutput out)
    throws IOException
  {
    // Both flag bits fit in the single byte written here.
    out.writeByte(flags);
    out.writeInt(who);
    writeExternalSupporting(out);
  }

  /**
   * Subclasses read their own fields here, after the base fields have been consumed.
   */
  public abstract void readExternalSupporting(ObjectInput in)
    throws IOException, ClassNotFoundException;
  public abstract void writeExternalSupporting(ObjectOutput out)
    throws IOException;

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  protected NodeEvent(int id, int handle, int who)
  {
    super(id, handle);
    // Events built with a who value start as dispatch-thru; callers clear it explicitly when
    // needed.
    setDispatchThru(true);
    this.who          = who;
  }

  /**
   * Used when the event is about to be filled from a stream, so the flags and who are left at
   * zero.
   */
  protected NodeEvent(int id, int handle)
  {
    super(id, handle);
  }

//////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////

  private static final byte DISPATCH_THRU_BIT       = 1;
  private static final byte IN_TRANSACTION_BIT     = 2;

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private byte flags;
  /**
   * Written and read as a full int right after the flags byte.
   */
  private int who;

}//NodeEvent
