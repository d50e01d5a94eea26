package tridium.foundation.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * A basic TLinkedList implementation.
 *
 */
public class TLinkedList
{

  /**
   * @return the size of the list.
    */
  public synchronized int size()
    {
    return(size);
    }
  
  /**
   * @return true if the list is empty, false otherwise.
    */
  public synchronized boolean isEmpty()
    {
    return(head == null);
    }
  
  /**
   * Copy the elements of the list into the argument.
    * @param items an array of Objects to copyInto.
   */
  public synchronized void copyInto(Object[] items)
    {
    int elemNum = 0;

    for(Enumeration enumeration = elements(); enumeration.hasMoreElements(); )
    {
      // The array must hold at least size() items or this throws ArrayIndexOutOfBoundsException.
      items[elemNum++] = enumeration.nextElement();
    }
    }
  
  /**
   * Add the argument obj to the beginning of the list.
    * @param obj the Object to add to the Linked list
   */
  public synchronized void addToHead(Object obj)
    {
    // get rid of duplicates, if we get them.
    if((dups != null)
       && (dups.get(obj) != null))
    {
      return;
    }

    Linkage link = new Linkage(obj);
    if(head == null)
    {
      tail = link;
      head = link;
    }
    else
    {
      link.next = head;
      head = link;
    }
    
    size++;

    if(dups != null)
    {
      dups.put(obj, obj);
    }
    
    // Wakes threads waiting in removeFromHeadBlocking.
    this.notifyAll();
    }

  /**
   * Add the argument obj to the end of the list.
   * @param obj the Object to add to the Linked list
   */
  public synchronized void addToTail(Object obj)
    {
    // get rid of duplicates, if we get them.
    if((this.dups != null)
       && (this.dups.get(obj) != null))
    {
      return;
    }

    Linkage link = new Linkage(obj);
    if(this.head == null)
    {
      this.tail = link;
      this.head = link;
    }
    else
    {
      this.tail.next = link;
      this.tail = link;
    }
    
    this.size++;

    if(this.dups != null)
    {
      this.dups.put(obj, obj);
    }
    
    this.notifyAll();
    }

  
  /**
   * Remove the head of the list and return the object,
   * or null if the list is empty.
    */
  public synchronized Object removeFromHead()
    {
    // if no members, return.
    if(this.head == null)
    {
      return(null);
    }
    
    // strip off the head.
    Linkage i = this.head;

    this.head = i.next;
    
    // if now there are none, clear the tail too.
    if(this.head == null)
    {
      // tail must be cleared too, or a later addToTail would link onto a node that is no longer in
      // the list.
      this.tail = null;
    }

    this.size--;

    Object ret = i.object;

    if(this.dups != null)
    {
      // The object is removed from the duplicate table so it can be added again.
      this.dups.remove(ret);
    }

    return(ret);
    }


  
  /**
   * Remove the head of the list and return the object.  This method
   * will wait until an element can be retrieved or a timeout occurrs.
   *
   * @param millisec the maximum time to wait.
   */
  public synchronized Object removeFromHeadBlocking(long millisec)
        throws InterruptedException
    {
    // Waits only once; if another thread takes the new item first, or the wait times out or ends
    // early, this returns null. wait(0) waits without a limit.
    if(head == null)
    {
      wait(millisec);
    }

    return(removeFromHead());
    }

  
  /**
   * @return an Enumeration of this's contents.
    */
  public Enumeration elements()
    {
    // The enumerator walks the live links and is not synchronized, so changes made during the walk
    // show through.
    return(new Enumerator());
    }
  
  /**
   * @return a string representation of the TLinkedList.
   */
  public String toString()
    {
    StringBuffer buf = new StringBuffer();
    Enumeration enumeration = elements();

    boolean firstRound = true;
        
    buf.append(size()).append(" {");

    while(enumeration.hasMoreElements())
    {
        if (firstRound)
            firstRound = false;
        else
            buf.append(", ");
        
      buf.append(enumeration.nextElement());
    }

    buf.append("}");

    return(buf.toString());
    }
  
  /**
   * Construct a TLinkedList that allows duplicates.
   */
  public TLinkedList()
    {
    this(true);
    }
  
  /**
    * Construct one with or without duplicate checking.
    * @param handleDups true to allow duplicates, false to silently drop them.
   */
  public TLinkedList(boolean handleDups)
    {
    // The flag means "allow duplicates": true turns duplicate checking off.
    if(handleDups)
    {
      this.dups = null;
    }
    else
    {
      this.dups = new Hashtable(21);
    }
    }
  
  public class Enumerator implements Enumeration
    {
    public boolean hasMoreElements()
      {
      return(this.cur != null);
      }
    
    public Object nextElement()
      {
      if(this.cur == null)
      {
        throw(new NoSuchElementException());
      }
      
      Linkage obj = this.cur;
      
      this.cur = this.cur.next;
      
      return(obj.object);
      }
    
    /**
     * The start point is taken from head when the enumerator is created.
     */
    private Linkage cur = head;
    }


  static class Linkage
    {
    Linkage(Object obj)
      {
      this.object = obj;
      }
    
    Object object;
    Linkage next;
    }
  
  private Linkage head;
  private Linkage tail;
  private int size;
  private Hashtable dups;
}
