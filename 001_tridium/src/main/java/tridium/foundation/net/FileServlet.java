package tridium.foundation.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.foundation.Station;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsUrl;

/**
 * The default servlet: serves the file the request path names under the
 * web server's document root, with its MIME type.  Paths that climb with
 * ".." or lead outside the root are refused.  Which files need no login
 * (the public directories) is decided before, by the service thread.
 */
public class FileServlet
  extends TServlet
{

  /**
   * Only the decoded path chooses the file; the query string is never part of getRequestURI.
   */
  public void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
  {
    String uri = req.getRequestURI();

    // the root stands for the station's default page, if it has one
    Station station = Sys.station();
    // Only the bare root redirects. "/index.html" and the root of a station with no default page
    // fall through to the file lookup.
    if (uri.equals("/") && station != null)
    {
      DsUrl page = (DsUrl)station.get(Station.DEFAULT_PAGE);
      if (page != null && !page.isNull())
      {
        res.sendRedirect(page.toString(null, false));
        return;
      }
    }

    // decode %xx escapes
    String path;
    // getPath decodes escapes, so "/pub/%2e%2e/x" arrives here as "/pub/../x" and the check below
    // catches it.
    try { path = new URI(uri).getPath(); }
    catch (URISyntaxException e) { res.sendError(HttpServletResponse.SC_BAD_REQUEST); return; }

    // refuse a path that climbs with "..": the service thread judged it public or not by
    // its raw path, so "/pub/../x" would escape a public directory
    if (("/" + path + "/").indexOf("/../") >= 0)
    {
      res.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    // map onto the document root; getRealPath gives null for no file
    ServletContext cx = getServletContext();
    String root = cx.getRealPath("/");
    String real = cx.getRealPath(path);
    if (root == null || real == null)
    {
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    // refuse anything that resolves outside the root (through a link, say)
    File file = new File(real).getCanonicalFile();
    String rootPath = new File(root).getCanonicalPath();
    // The separator is appended so that a sibling such as "/homex/f" does not pass as being under
    // "/home". The root itself is matched by the equality test and then refused as a directory.
    if (!file.getPath().startsWith(rootPath + File.separator) && !file.getPath().equals(rootPath))
    {
      res.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    // Directories are never listed; they answer 404 like a missing file.
    if (file.isDirectory())
    {
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    // send it
    res.setContentType(cx.getMimeType(file.getName()));
    res.setContentLength((int)file.length());
    OutputStream out = res.getOutputStream();
    FileInputStream in = new FileInputStream(file);
    try
    {
      byte[] buf = new byte[4096];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
    finally { in.close(); }
    // The input stream is closed even when a write fails; the output stream is left to the
    // container.
    out.flush();
  }

} //class FileServlet
