package tridium.foundation.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import tridium.foundation.Sys;
import tridium.nre.Nre;
import tridium.nre.util.Base64Encoder;

public class THttpServletRequest implements HttpServletRequest
{
/**
 * Attributes are not supported; always returns null.
 */
  public Object getAttribute(String key) { return null; }

/**
 * Attributes are not supported; none are kept.
 */
  public Enumeration getAttributeNames() { return new Vector(0).elements(); }
  public void setAttribute(String key, Object value) { }
  public void removeAttribute(String key) { }

/**
 * Accept-Language is not read; the server's default locale is given.
 */
  public Locale getLocale() { return Locale.getDefault(); }
  public Enumeration getLocales()
  {
    Vector v = new Vector(1);
    v.addElement(getLocale());
    return v.elements();
  }

/**
 * Dispatching is not supported; always returns null.
 */
  public RequestDispatcher getRequestDispatcher(String path) { return null; }

/**
 * Requests are taken as plain http, as getScheme says.
 */
  public boolean isSecure() { return false; }

/**
 * All servlets live in the root context.
 */
  public String getContextPath() { return ""; }

/**
 * Repeated headers arrive joined with commas, so this gives at most one value.
 */
  public Enumeration getHeaders(String name)
  {
    Vector v = new Vector(1);
    String value = getHeader(name);
    if (value != null) v.addElement(value);
    return v.elements();
  }

/**
 * Principals and roles are not supported.
 */
  public Principal getUserPrincipal() { return null; }
  public boolean isUserInRole(String role) { return false; }

/**
 * The character encoding is not tracked; always returns null.
 */
  public String getCharacterEncoding() { return null; }

/**
 * Returns the length of the requests data.
 */
  public int getContentLength() { return reqHead.getContentLength(); }

/**
 * Returns the MIME content type of the request, or null if not known.
 */
  public String getContentType() { return reqHead.getContentType(); }

/**
 * Returns the input stream of the request.
 */
  public ServletInputStream getInputStream()
    throws IOException
  {
    // The stream is created once, on first use: chunked if the
    // Transfer-Encoding header says so, otherwise limited to Content-Length.
    if ( servletInput == null)  {
      boolean chunked = false;
      String tc = getHeader("Transfer-Encoding");
      if (tc != null)  {
        if (tc.equalsIgnoreCase("chunked"))
          chunked = true;
      }

      if (chunked)
        servletInput = new TServletInputStream(reqIn, chunked);
      else  {
        int cl = getIntHeader("Content-Length");
        servletInput = new TServletInputStream(reqIn, cl);
      }
    }

    return servletInput;
  }

/**
 * Parameters are not parsed; always returns null.
 */
  public Enumeration getParameterNames() { return null; }

/**
 * Parameters are not parsed; always returns null.
 */
  public String getParameter(String name)
  {
    return null;
  }

/**
 * Parameters are not parsed; always returns null.
 */
  public String[] getParameterValues(String name)
  {
    return null;
  }

/**
 * Returns the protocol and version of the request.
 */
  public String getProtocol()
  {
    return reqHead.getVersion();
  }

/**
 * Opens and returns a reader for this request.
 */
  public BufferedReader getReader()
    throws IOException
  {
    if ( reader == null)  {
      reader = new BufferedReader( new InputStreamReader( getInputStream()));
    }
    return reader;
  }

/**
 * Returns the real path of the specified virtual path.
 */
  public String getRealPath(String name)
  {
    ServletContext mycontext;
    mycontext = webServer.getServletContext();
    return mycontext.getRealPath(name);
  }

/**
 * Returns the IP address of the client that sent the request.
 */
  public String getRemoteAddr()
  {
    return hostInfo.address;
  }

/**
 * Returns the fully qualified name of the client that sent the request.
 */
  public String getRemoteHost() { return hostInfo.name; }

/**
 * Returns the scheme of the URL, e.g. "http".
 */
  public String getScheme()
  {
    return "http";
  }

/**
 * Returns the host name of the server which received the request.
 */
  public String getServerName()
  {
    String hostName;

    hostName = reqHead.getHeader("host");
    if (hostName != null)
    {
      int colon = hostName.lastIndexOf(':');
      if (colon > hostName.lastIndexOf(']'))
        hostName = hostName.substring(0, colon);
      return hostName;
    }
    else  {
      try  {
        if (localHostName == null)
         localHostName = Nre.platform().getLocalHost().getHostName();
      }  catch(UnknownHostException e) {
        localHostName = "localhost";
      }
      return localHostName;
    }
  }

/**
 * Returns the port number if the host which received the request.
 */
  public int getServerPort()
  {
    return reqHead.getHeaderPort();
  }

  public AuthorizationHeader getAuthHead()
  {
    if (authHead != null)
      return authHead;

    String header = reqHead.getHeader("Authorization");
    if (header == null)
      return null;

    try  {
      this.authHead = new AuthorizationHeader(header);
    }  catch (Exception e)  {
      // a malformed authorization header is ignored
    }

    return authHead;
  }

/**
 * @return The authentication type such as BASIC, DIGEST, etc.
 */
  public String getAuthType()
  {
    AuthorizationHeader auth = getAuthHead();
    if (auth == null)
      return null;
    return auth.getScheme();
  }


/**
 * Returns an array containing all of the Cookie objects the client sent
 * with this request. This method returns null if no cookies were sent.
 */
  public Cookie[] getCookies()
  {
    if (cookies == null)  {
      Vector def = null;
      String cookie = reqHead.getHeader("cookie");
      if (cookie == null)
        return null;
      StringTokenizer st = new StringTokenizer(cookie, ";", false);
      while (st.hasMoreTokens())  {
        String tok = st.nextToken();
        int index = tok.indexOf("=");
        if (index > -1)  {
          String name = tok.substring(0, index).trim();
          String value = tok.substring(index + 1, tok.length()).trim();
          if (value.startsWith("\"") && value.endsWith("\"")|| value.startsWith("'") && value.endsWith("'"))  {
            try  {
              value = value.substring(1, value.length() - 1);
            }  catch(Exception e1) { }
          }
          if (def == null)
            def = new Vector();
          def.addElement(new Cookie(name, value));
        }
      }
      if (def != null)  {
        cookies = new Cookie[def.size()];
        def.copyInto(cookies);
      }
    }
    return cookies;
  }

/**
 * Returns the value of the specified request header as a String. If the
 * request did not include a header of the specified name, this method
 * returns null.
 */
  public String getHeader(String name)
  {
    return reqHead.getHeader(name);
  }

/**
 * Returns an enumeration of all the header names this request contains.
 */
  public Enumeration getHeaderNames()
  {
    return reqHead.getHeaderNames();
  }

/**
 * Returns the value of the specified request header as an int.
 */
  public int getIntHeader(String name)
  {
    return reqHead.getIntHeader(name);
  }

/**
 * Returns the value of the specified request header as a long value that
 * represents a Date object. Use this method with headers that contain dates,
 * such as If-Modified-Since.
 */
  public long getDateHeader(String name)
  {
    return reqHead.getDateHeader(name);
  }

/**
 * Returns the name of the HTTP method with which this request was made, for
 * example, GET, POST, or PUT.
 */
  public String getMethod()
  {
    return reqHead.getMethod();
  }

/**
 * Returns any extra path information associated with the URL the client sent
 * when it made this request. The extra path information follows the servlet
 * path but precedes the query string. This method returns a null if there was
 * no extra path information.
 *
 * Same as the CGI variable PATH_INFO.
 * <p>
 * The following examples illustrate the differences between getPathInfo and
 * the related methods getServletPath and getPathTranslated. Assume a servlet
 * is mapped to the path specification /fox and the request is called with the
 * following URL:
 * <pre>
 *   http://host.example:81/fox/foo/bar/index.html
 * </pre>
 * The return value is:
 * <pre>
 *   /foo/bar/index.html
 * </pre>
 */
  public String getPathInfo()
  {
    if (pathInfo != null)
      return pathInfo;

    String uri = reqHead.getUri();
    if (uri == null)
      return null;

    if (servletName == null)
    {
      pathInfo = uri;
      return uri;
    }

    int urilen  = uri.length();
    int namelen = servletName.length();
    if ( namelen == 0)  {
      pathInfo =uri;
      return uri;
    }

    // Now find the '/' after the servlet name and before the file
    if ( uri.charAt(0) == '/')  {
      if ( urilen == namelen+1)
        return null;
      pathInfo = uri.substring( namelen+1);
      return pathInfo;
    }

    pathInfo = uri.substring( namelen);
    return pathInfo;
  }

/**
 * Returns any extra path information after the servlet name but before the query string, and translates it to a real path.
 */
  public String getPathTranslated()
  {
    if (pathTranslated != null)
      return pathTranslated;

    String pathInfo = getPathInfo();
    if (pathInfo == null)
      return null;

    ServletContext context = webServer.getServletContext();
    pathTranslated = context.getRealPath(pathInfo);
    return pathTranslated;
  }

/**
 * Returns the query string that is contained in the request URL after the path.
 */
  public String getQueryString()
  {
    return reqHead.getQuery();
  }

/**
 * Returns the login of the user making this request, if the user has been
 * authenticated, otherwise the configured public user name.
 */
  public String getRemoteUser()
  {
    if ( userName != null)
      return userName;

    if ( publicUserName == null)  {
      String p = Nre.platform().project()+ "security.properties";
      try  {
        File f = new File(p);
        if (f.exists())  {
          FileInputStream fi = new FileInputStream(f);
          Properties props = new Properties();
          props.load(fi);
          fi.close();
          publicUserName = props.getProperty("public.userName").trim();
        }
      }  catch (Exception fe)  { }
    }

    AuthorizationHeader ah = getAuthHead();
    if (ah == null)  {
      // If no header, check for a ducat cookie left by a user who signed on.
      // It holds the encoded user name, optionally followed by '@' and the password.
      try  {
      Cookie c[] = getCookies();
      if ((c != null) && (c.length > 0))  {
        Cookie ducat = null;
        for (int i = c.length;  --i >= 0;)  {
          if (c[i].getName().equals("ducat"))  {
            ducat = c[i];
            break;
          }
        }

        if (ducat != null)  {
          String value = ducat.getValue();
          if ((value != null) && (value.length() > 0))  {
            value = Base64Encoder.decodeToString(value);
            int index = value.indexOf('@');
            // The name counts only with its password (none without '@'), as the authenticator checks it
            String name = (index < 0) ? value : value.substring(0, index);
            if (Sys.net().validateUser(name, (index < 0) ? "" : value.substring(index+1)))  {
              userName = name;
              return userName;
            }
          }
        }
      }
      }  catch (Exception e) {}
      userName = publicUserName;
      return userName;
    }

    // If we have a header parse it for get username

    try  {
      if ( ah.getScheme().equalsIgnoreCase("basic") )  {
        String value = Base64Encoder.decodeToString( ah.getBasicCookie());
        int colon = value.indexOf(':');
        userName = value.substring(0, colon);
        // likewise the header's name counts only with its password
        if (!Sys.net().validateUser(userName, value.substring(colon+1)))
          userName = publicUserName;
      }
    }  catch(Exception e)  {
      return publicUserName;
    }
    return userName;
  }

/**
 * Sessions are not supported; always returns null.
 */
  public String getRequestedSessionId() { return null; }

/**
 * Returns the URI of this request.
 */
  public String getRequestURI()
  {
    return reqHead.getUri();
  }

/**
 * Returns the part of this request's URL that calls the servlet. This path
 * starts with a "/" character followed by the servlet name.
 */
  public String getServletPath()
  {
    if ( servletName == null)
      return null;

    if ( servletPath == null)  {
      StringBuffer buf = new StringBuffer();
      buf.append("/");
      buf.append(servletName);
      servletPath = buf.toString();
    }
    return servletPath;
  }

/**
 * Sessions are not supported; always returns null.
 */
  public HttpSession getSession(boolean arg)
  {
    return null;
  }

/**
 * Sessions are not supported; always returns false.
 */
  public boolean isRequestedSessionIdFromCookie()
  {
    return false;
  }

/**
 * Sessions are not supported; always returns false.
 */
  public boolean isRequestedSessionIdFromUrl()
  {
    return false;
  }

  public HttpSession getSession() { return getSession(true); }

  public boolean isRequestedSessionIdFromURL() { return false; }

  public boolean isRequestedSessionIdValid()
  {
    return false;
  }

  private TWebServer webServer;
  private HostInfo hostInfo;
  private RequestHeader reqHead;
  private InputStream reqIn;
  private TServletInputStream servletInput;
  private BufferedReader reader;
  private AuthorizationHeader authHead;
  private Cookie cookies[];
  private String pathInfo;
  private String pathTranslated;
  private String userName;
  private String publicUserName;
  private String servletName;
  private String servletPath;
  private String localHostName;

/**
 * @param webServer   The web server which received the request.
 * @param servletName The name of the servlet the request is for.
 * @param hostInfo    The address and name of the client.
 * @param reqHead     The request header for this request.
 * @param reqIn       The input stream for this request.
 */
  public THttpServletRequest(
    TWebServer webServer,
    String servletName,
    HostInfo hostInfo,
    RequestHeader reqHead,
    InputStream reqIn
    )
  {
    this.webServer = webServer;
    this.servletName = servletName;
    this.hostInfo = hostInfo;
    this.reqHead = reqHead;
    this.reqIn = reqIn;
  }
}
