package tridium.util;

/**
 * TLinkedListManager is a named FIFO queue of TLinkedListElements, linked through the elements
 * themselves. A consumer thread can block in removeFromHead(long) until an element arrives or
 * signal() is called.
 */
public class TLinkedListManager
{

////////////////////////////////////////////////////////////////
// Queue
////////////////////////////////////////////////////////////////

  public synchronized void addToTail(TLinkedListElement e)
  {
    e.setNext(null);
    e.setLinkedListManager(this);
    if (tail == null) head = e;
    else tail.setNext(e);
    tail = e;
    notifyAll();
  }

  /**
   * @return the head element, or null if the list is empty.
   */
  public synchronized TLinkedListElement removeFromHead()
  {
    TLinkedListElement e = head;
    if (e == null) return null;
    head = e.getNext();
    if (head == null) tail = null;
    e.setNext(null);
    e.setLinkedListManager(null);
    return e;
  }

  /**
   * Wait until the list has an element, then remove it.
   * @param timeout the most milliseconds to wait; negative waits for ever.
   * @return the head element, or null if none came before the timeout, signal() or an interrupt.
   */
  public synchronized TLinkedListElement removeFromHead(long timeout)
  {
    long end = System.currentTimeMillis() + timeout;
    while (head == null && !signalled)
    {
      long left = end - System.currentTimeMillis();
      if (timeout >= 0 && left <= 0) break;
      try { wait(timeout < 0 ? 0 : left); }
      catch (InterruptedException e) { break; }
    }
    // A signal wakes one wait only; it is kept if given while no one waits.
    signalled = false;
    return removeFromHead();
  }

  /**
   * Wake a thread blocked in removeFromHead(long), which then returns at once.
   */
  public synchronized void signal()
  {
    signalled = true;
    notifyAll();
  }

  public String toString() { return name; }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public TLinkedListManager(String name)
  {
    this.name = name;
  }

  private String name;
  private TLinkedListElement head;
  private TLinkedListElement tail;
  private boolean signalled;
}
