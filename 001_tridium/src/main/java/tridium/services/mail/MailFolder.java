/*
 * Keeps mail messages in one flat file, writing each message's raw bytes followed by a fixed
 * marker, and parses them back into MimeMessage objects. append and write produce that layout, and
 * read splits the file at the marker. clear, isEmpty and backupAndClear manage the file itself.
 * Every method goes through the one File field, which backupAndClear swaps for a fresh File on the
 * same path.
 */
package tridium.services.mail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class MailFolder
{
  /**
   * Returns an empty array when the file is missing. The whole file is loaded into memory, hence
   * the Integer.MAX_VALUE size limit.
   */
  public Message[] read(Session session)
    throws MessagingException, IOException
  {
    Message[] returnVal = new Message[0];
    if (!file.exists()) {
      return returnVal;
    }
    Vector messages = new Vector();
    FilterInputStream in = new BufferedInputStream(new FileInputStream(file));
    
    int offset = 0;
    int i;
    if (file.length() > 2147483647L) {
      throw new IllegalStateException("File too big!");
    }
    byte[] fileBytes = new byte[(int)file.length()];
    in.read(fileBytes);
    in.close();
    
    // Split the file into messages at each boundary marker
    int stopAt = fileBytes.length - BOUNDARY_BYTES.length + 1;
    // stopAt keeps i plus any marker index inside the array. The first four bytes are tested
    // against fixed values, then marker bytes from index four up to two before its end are
    // compared. Each match turns the bytes from offset up to i into one message, and the next
    // message starts after the full marker. Bytes after the last marker never become a message.
    for (i = 0; i < stopAt; i++) {
      if ((fileBytes[(i + 0)] == 10) && (fileBytes[(i + 1)] == 10) && (fileBytes[(i + 2)] == 60) && (fileBytes[(i + 3)] == 109))
      {
        boolean ok = true;
        for (int j = 4; j < BOUNDARY_BYTES.length - 2; j++) {
          if (fileBytes[(i + j)] != BOUNDARY_BYTES[j]) {
            ok = false;
          }
        }
        if (ok)
        {
          ByteArrayInputStream inStream = new ByteArrayInputStream(fileBytes, offset, i - offset);
          messages.addElement(new MimeMessage(session, inStream));
          offset = i + BOUNDARY_BYTES.length;
        }
      }
    }
    returnVal = new Message[messages.size()];
    messages.copyInto(returnVal);
    return returnVal;
  }
  
  /**
   * Opens in append mode, so existing messages stay and a missing file is created. The marker
   * written after the message is what lets read find where it ends.
   */
  public void append(Message mailMessage)
    throws MessagingException, IOException
  {
    FileOutputStream out = new FileOutputStream(file.getAbsolutePath(), true);
    mailMessage.writeTo(out);
    out.write(BOUNDARY_BYTES);
    out.close();
  }
  
  /**
   * Replaces the whole file; an empty array leaves it empty.
   */
  public void write(Message[] mailMessages)
    throws MessagingException, IOException
  {
    FileOutputStream out = new FileOutputStream(file);
    for (int i = 0; i < mailMessages.length; i++)
    {
      mailMessages[i].writeTo(out);
      out.write(BOUNDARY_BYTES);
    }
    out.close();
  }
  
  /**
   * Opening a FileOutputStream without append truncates the file to zero length, or creates it if
   * missing.
   */
  public void clear()
    throws IOException
  {
    new FileOutputStream(file).close();
  }
  
  public boolean exists()
  {
    return file.exists();
  }
  
  /**
   * Treats a file shorter than the marker plus five bytes as holding no message.
   */
  public boolean isEmpty()
  {
    if (!file.exists()) {
      return true;
    }
    return file.length() < BOUNDARY_BYTES.length + 5;
  }
  
  public void backupAndClear()
    throws IOException
  {
    String path = file.getAbsolutePath();
    // The old contents are kept beside the file as "<name>.corrupt"; if the rename fails the file
    // is left untouched and an IOException is thrown, else a fresh empty file is created at the
    // original path.
    if (!file.renameTo(new File(new StringBuffer().append(path).append(".corrupt").toString()))) {
      throw new IOException("Could not rename " + path);
    }
    file = new File(path);
    clear();
  }
  
  public String toString()
  {
    return name;
  }
  
  /**
   * Only records the path; nothing is opened or created here. name is the last path element and is
   * what toString returns.
   */
  public MailFolder(String path)
    throws IOException
  {
    file = new File(path);
    name = file.getName();
  }
  
  private File file;
  private String name;
  private static final String BOUNDARY_STRING = "\n\n<mail-message-break-example/>\n\n";
  private static final byte BOUNDARY_B0 = 10;
  private static final byte BOUNDARY_B1 = 10;
  private static final byte BOUNDARY_B2 = 60;
  private static final byte BOUNDARY_B3 = 109;
  private static final byte[] BOUNDARY_BYTES = "\n\n<mail-message-break-example/>\n\n".getBytes();
}
