package tridium.foundation.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.foundation.Sys;
import tridium.nre.util.Base64Encoder;

/**
 * Form login for browsers: GET gives the form, POST checks the user name
 * and password against the station's users and on success leaves the
 * "ducat" cookie (base64 of "user@password") that the BasicAuthenticator
 * accepts on later requests, then redirects to the root.
 */
public class LoginServlet
  extends TServlet
{

  /**
   * The login page itself needs no login.
   */
  public boolean useDefaultAuthScheme() { return false; }

  public void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
  {
    form(res, null);
  }

  public void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
  {
    // read the url-encoded form
    byte[] body = new byte[Math.max(req.getContentLength(), 0)];
    InputStream in = req.getInputStream();
    int n = 0;
    while (n < body.length)
    {
      int r = in.read(body, n, body.length-n);
      if (r < 0) break;
      n += r;
    }
    Hashtable form = HttpServerUtil.parseQueryString(new String(body, 0, n, "ISO-8859-1"));
    String user = (String)form.get("user");
    String pswd = (String)form.get("password");
    if (pswd == null) pswd = "";

    if (!Sys.net().validateUser(user, pswd))
    {
      res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      form(res, "Invalid user name or password.");
      return;
    }

    // same cookie form as the BasicAuthenticator sets
    String s = (pswd.length() > 0) ? user + "@" + pswd : user;
    res.addHeader("Set-Cookie", "ducat=" + Base64Encoder.encode(s) + "; HttpOnly");
    res.sendRedirect("/");
  }

  private void form(HttpServletResponse res, String message)
    throws IOException
  {
    res.setContentType("text/html");
    PrintWriter out = res.getWriter();
    out.print("<html>\n<head><title>Login</title></head>\n<body>\n");
    if (message != null) out.print("<p>" + message + "</p>\n");
    out.print("<form method=\"post\" action=\"/login\">\n");
    out.print("User <input type=\"text\" name=\"user\"><br>\n");
    out.print("Password <input type=\"password\" name=\"password\"><br>\n");
    out.print("<input type=\"submit\" value=\"Login\">\n");
    out.print("</form>\n</body>\n</html>\n");
    out.flush();
  }

} //class LoginServlet
