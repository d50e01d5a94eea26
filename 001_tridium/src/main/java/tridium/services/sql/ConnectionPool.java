/*
 * Lends out a fixed number of JDBC connections, one per slot, and opens each one with
 * DriverManager only when it is first needed. get blocks until a slot is free, records the
 * caller's thread and stack trace as the slot's owner, and returns the connection with auto-commit
 * off. free commits, restores auto-commit and releases the slot. The pool, used and owners arrays
 * are indexed together and changed under the pool's monitor, and notifyAll after each release
 * wakes waiting callers.
 */
package tridium.services.sql;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsDateTime;

public class ConnectionPool
{
  /**
   * With a count of zero no slot can ever be free, so this waits until the thread is interrupted.
   */
  public Connection get()
    throws SQLException, InterruptedException
  {
    int i;
    synchronized (this)
    {
      // Blocks until free(), or a get() whose connect failed, marks a slot unused and calls
      // notifyAll; each pass while waiting prints a full pool dump.
      while ((i = getNextUnused()) == -1)
      {
        System.out.println(new StringBuffer().append("********* SQL Connection Pool maxed out at ").append(new DsDateTime(System.currentTimeMillis()).toString()).append(", pool dump: ").toString());
        dump();
        wait();
      }
      // Claiming the slot inside the monitor lets the connection work below run unlocked without
      // another thread taking the same index.
      used[i] = true;
    }
    // Capture the caller's stack trace to record as the owner of the slot
    try
    {
      throw new RuntimeException();
    }
    catch (Exception e)
    {
      try
      {
        java.io.StringWriter stringWriter = new java.io.StringWriter();
        java.io.PrintWriter printWriter = new java.io.PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        printWriter.flush();
        printWriter.close();
        owners[i] = new StringBuffer().append("Thread '").append(Thread.currentThread().getName()).append("' ").append(stringWriter.toString()).toString();
      } catch (Throwable chompy) {}
      try
      {
        // A null slot has either never been used or was nulled by free after its connection was
        // found closed, so a new connection fills it.
        if (pool[i] == null) {
          pool[i] = newConnection();
        }
        pool[i].setAutoCommit(false);
        
        return pool[i];
      }
      catch (Throwable exc)
      {
        // Releases the claimed slot before rethrowing: through free when a connection exists,
        // otherwise directly. If free cannot find the connection, the slot is cleared here too.
        // Other failures while releasing are dropped so that the original error is the one thrown.
        try
        {
          if (pool[i] != null) {
            free(pool[i]);
          } else {
            synchronized (this)
            {
              used[i] = false;
              owners[i] = null;
              notifyAll();
            }
          }
        }
        catch (IllegalArgumentException iae)
        {
          if (iae.getMessage().equals("Connection not in pool")) {
            synchronized (this)
            {
              used[i] = false;
              owners[i] = null;
              notifyAll();
            }
          }
        } catch (Throwable chompy2) {}
        // Rethrows the original failure under its own type. The try block can throw only
        // SQLException or unchecked throwables, so the final cast to Error covers everything left.
        if ((exc instanceof SQLException)) {
          throw ((SQLException)exc);
        }
        if ((exc instanceof InterruptedException)) {
          throw ((InterruptedException)exc);
        }
        if ((exc instanceof RuntimeException)) {
          throw ((RuntimeException)exc);
        }
        throw ((Error)exc);
      }
    }
  }
  
  /**
   * Returns the lowest free index, so slots fill from zero; -1 means every slot is in use. Called
   * only while holding the pool's monitor.
   */
  private final int getNextUnused()
  {
    for (int i = 0; i < used.length; i++) {
      if (!used[i]) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Ignores a null conn. A closed connection raises an alert and its slot is nulled so that get
   * reopens it. An open one has pending work committed and auto-commit switched back on. A
   * connection not found in the pool gives IllegalArgumentException.
   */
  public void free(Connection conn)
    throws SQLException
  {
    if (conn == null) {
      return;
    }
    boolean closed = false;
    try
    {
      if ((closed = conn.isClosed()))
      {
        Sys.alert(new Alert(2, "ConnectionPool", "Closed pooled connection"));
      }
      else
      {
        if (!conn.getAutoCommit()) {
          conn.commit();
        }
        conn.setAutoCommit(true);
      }
    }
    catch (Throwable t)
    {
      // The slot is released even when isClosed, commit or setAutoCommit failed; throwables other
      // than SQLException stop here.
      synchronized (this)
      {
        for (int i = 0; i < pool.length; i++) {
          if (pool[i] == conn)
          {
            if (closed) {
              pool[i] = null;
            }
            used[i] = false;
            owners[i] = null;
            notifyAll();
            
            // The slot is free again, but a failed commit must reach the caller
            if (t instanceof SQLException) throw (SQLException)t;
            return;
          }
        }
      }
      throw new IllegalArgumentException("Connection not in pool");
    }
    synchronized (this)
    {
      for (int i = 0; i < pool.length; i++) {
        if (pool[i] == conn)
        {
          if (closed) {
            pool[i] = null;
          }
          used[i] = false;
          owners[i] = null;
          notifyAll();
          
          return;
        }
      }
    }
    throw new IllegalArgumentException("Connection not in pool");
  }
  
  /**
   * Opens a connection without claiming a slot. The callback, if set, receives it before it is
   * returned and can fail the call by throwing.
   */
  public Connection newConnection()
    throws SQLException
  {
    Connection rc = DriverManager.getConnection(url, user, password);
    if (cb != null) {
      cb.newConnection(rc);
    }
    return rc;
  }
  
  public void setNewConnectionCallback(NewConnectionCallback cb)
  {
    this.cb = cb;
  }
  
  /**
   * Closes each opened connection but leaves the slots, used flags and owners as they are.
   */
  public void closeAll()
    throws SQLException
  {
    for (int i = 0; i < pool.length; i++) {
      if (pool[i] != null) {
        pool[i].close();
      }
    }
  }
  
  public void dump()
  {
    java.io.PrintWriter pw = new java.io.PrintWriter(System.out);
    dump(pw);
    pw.flush();
  }
  
  /**
   * Pads indices below 10 with a leading space so one- and two-digit indices line up, for example
   * " 3" and "12".
   */
  public void dump(java.io.PrintWriter pw)
  {
    for (int i = 0; i < pool.length; i++)
    {
      String si;
      if (i < 10) {
        si = new StringBuffer().append(" ").append(i).toString();
      } else
        si = String.valueOf(i);
      if (used[i]) {
        pw.println(new StringBuffer().append("    ").append(si).append(" used: ").append(pool[i]).append(", owner: ").append(owners[i]).toString());
      } else {
        pw.println(new StringBuffer().append("    ").append(si).append(" free: ").append(pool[i]).toString());
      }
    }
  }
  
  private Connection[] pool;
  
  private boolean[] used;
  private String[] owners;
  private String url;
  private String user;
  private String password;
  private NewConnectionCallback cb;
  
  /**
   * All slots start empty and unused, and count fixes the pool size for the pool's lifetime.
   */
  public ConnectionPool(String url, String username, String password, int count)
  {
    this.pool = new Connection[count];
    this.used = new boolean[count];
    this.owners = new String[count];
    this.url = url;
    user = username;
    this.password = password;
  }
  
  /**
   * Called once for each connection that newConnection opens, before it is returned.
   */
  public static abstract interface NewConnectionCallback
  {
    public abstract void newConnection(Connection paramConnection)
      throws SQLException;
  }
}
