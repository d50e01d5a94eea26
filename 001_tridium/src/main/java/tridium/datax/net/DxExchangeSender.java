/*
 * A thread for each exchange drains a FIFO queue of outgoing messages onto the stream, so the send
 * methods only enqueue. When the queue stays empty for KEEP_ALIVE_TIME, it writes a keep-alive
 * frame of type 4 with id 0. The thread loops while the exchange is alive and closes the exchange
 * on any write error.
 */
package tridium.datax.net;

import java.io.IOException;

import tridium.datax.io.DxOutputStream;

////////////////////////////////////////////////////////////////
// DxExchangeSender
////////////////////////////////////////////////////////////////

class DxExchangeSender extends Thread
{
  public int getQueueSize()
  {
    return size;
  }

  public int getPeakSize()
  {
    return peak;
  }

  synchronized void enqueue(DxExchangeMsg msg)
    throws IOException
  {
    // make sure not too big
    if (size >= THRESHOLD)
    {
      // With 1000 messages queued, the next enqueue fails rather than growing the queue further.
      System.out.println("ERROR: DxExchangeSender - queue overflow");
      throw new IOException("DxExchange queue full");
    }


    msg.next = null;
    if (head == null) { head = tail = msg; }
    else  { tail.next = msg; tail = msg; }
    // Wakes the sender thread if it is waiting in dequeue.
    notify();
    ++size;

    if (size > peak) peak = size;
  }

  synchronized DxExchangeMsg dequeue()
  {
    if (head == null)
    {
      // A single wait: the timeout, a notify, or the interrupt from close all return here, and a
      // queue that is still empty then yields null.
      try { wait(KEEP_ALIVE_TIME); }
      catch (InterruptedException e) {}
    }

    if (head == null) return null;

    DxExchangeMsg msg = head;
    head = msg.next;
    if (head == null) tail = null;

    --size;
    return msg;
  }

  public void run()
  {
    while (exchange.isAlive())
    {
      try
      {
        DxExchangeMsg msg = dequeue();
        

        // After close, the loop exits without writing the message it dequeued.
        if (!exchange.isAlive()) continue;
        
        if (exchange.listener!=null)
          exchange.listener.messageSending(exchange);

        // if no message, have a keep alive
        if (msg == null)
        {
          out.writeInt(4);
          out.writeInt(0);
          out.flush();
        }
        else
          msg.write(out);
        
        if (exchange.listener!=null)
          exchange.listener.messageSent(exchange);        
      }
      catch (Exception e)
      {
        System.out.println("ERROR: DxExchangeSender - " + e);
        // Close marks the exchange not alive, which ends this loop.
        exchange.close(e);        
      }
	}
  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  DxExchangeSender(DxExchange exchange, DxOutputStream out)
  {
    super("DxExchangeSender");
    this.exchange = exchange;
    this.out      = out;
  }
                          
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private static final long KEEP_ALIVE_TIME  = 10000L;  // 10 sec - how long to wait before sending a keep alive
  private static final int THRESHOLD         = 1000;
  
  private DxExchange exchange;
  private DxOutputStream out;
  private DxExchangeMsg head;
  private DxExchangeMsg tail;
  private int size;
  private int peak;
}
