/*
 * Callback interface for a handle's prism state turning dirty or clean.
 */
package tridium.foundation.prism;

public interface DirtyListener
{
  void prismIsNowDirty(int handle);
  void prismIsNowClean(int handle);
}
