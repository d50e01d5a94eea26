/*
 * Callback for LinkedListHelper: supplies names and handles each dequeued message.
 */
package tridium.services.helpers;

import tridium.util.TLinkedListElement;

public interface LinkedListUser
{
  public String getName();
  public void processMsg(TLinkedListElement msg);
}
