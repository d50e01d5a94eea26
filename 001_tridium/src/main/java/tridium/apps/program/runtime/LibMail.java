/*
 * Hands mail to the service returned by Sys.service(10), cast to MailService; the two overloads
 * differ only in taking a single recipient string or a DsMailRecipients.
 */
package tridium.apps.program.runtime;

import tridium.foundation.Alert;
import tridium.foundation.Sys;
import tridium.services.MailService;
import tridium.services.mail.DsMailRecipients;

public final class LibMail
{  
  
//////////////////////////////////////////////////////////////////////////
// Mail
//////////////////////////////////////////////////////////////////////////

  public static final void mailSend(String recipient, String subject, String text)
  {
    try
    {
      ((MailService)Sys.service(10)).send(recipient, subject, text);
    }
    catch(Exception e)
    {
      // Any failure, including a failed cast, is reported as an alert and not rethrown, so callers
      // cannot tell whether the send succeeded.
      Sys.alert(new Alert(4, "LibMail", "mailSend", e));
    }    
  }
  
  public static final void mailSend(DsMailRecipients recipients, String subject, String text)
  {
    try
    {
      ((MailService)Sys.service(10)).send(recipients, subject, text);
    }
    catch(Exception e)
    {
      Sys.alert(new Alert(4, "LibMail", "mailSend", e));
    }    
  }

}
