/*
 * Pairs a listener object with an int mask, both fixed once built.
 */
package tridium.foundation.node;

public class ListenerEntry
{
  public final int    mask;
  public final Object listener;

  public ListenerEntry(int mask, Object listener)
  {
    this.listener = listener;
    this.mask     = mask;
  }
}
