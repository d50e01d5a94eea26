/*
 * Sends a lexicon file's raw bytes back as plain text. The file comes from the request path, with
 * the servlet prefix removed, resolved under the directory of the caller's language. getLanguage
 * picks that language. It is also the entry point Lexicon.make uses, so pages and served files
 * agree on the language.
 */
package tridium.web.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.foundation.net.TServlet;
import tridium.services.WebUiService;

/**
 * LexiconServlet is a servlet which serves up lexicon files.
 */
public class LexiconServlet extends TServlet
{

////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////

  public void doGet(HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
    String file = getRequestURINoPrefix(req);
    // Dropping the leading slash keeps the name relative to the language directory.
    if (file.startsWith("/")) file = file.substring(1);

    // refuse paths escaping the lexicon directory
    if (file.indexOf("..") >= 0)
    {
      // Any "..", even inside a plain file name, gets the same 404 as a missing file.
      res.sendError(HttpServletResponse.SC_NOT_FOUND, "Lexicon not found");
      return;
    }

    // figure out language and file
    String lang = getLanguage(req);
    // For example, language "de" and path "/a/b.properties" resolve to
    // <home>nre/lexicon/de/a/b.properties.
    File f = Lexicon.toFile(lang, file);
    // Traces the resolved file whenever the lexiconServlet.debug property is set, whatever its
    // value.
    if (System.getProperty("lexiconServlet.debug", null) != null)
      System.out.println("LexiconServlet.get: " + lang + " -> " + f);
    if (!f.exists())
    {
      res.sendError(HttpServletResponse.SC_NOT_FOUND, "Lexicon not found");
      return;
    }

    res.setContentType("text/plain");
    OutputStream out = res.getOutputStream();
    InputStream in = new BufferedInputStream(new FileInputStream(f));
    // Copies one byte at a time; the buffered stream keeps each read cheap. The response stream is
    // left open here.
    int c;
    while((c = in.read()) >= 0)
      out.write(c);
    in.close();
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  /**
   * Get the language from the req in ll format.
   */
  public static String getLanguage(HttpServletRequest req)
  {
    // check for system override
    String lang = System.getProperty("webui.lang", null);
    // The webui.lang property, when set, fixes the language for every request and ignores the
    // header.
    if (lang != null) return lang;

    // use the first characters from the first token
    String s = req.getHeader("Accept-Language");
    if (s != null)
    {
      s = s.trim();
      StringBuffer sb = new StringBuffer();
      // Keeps only the leading letters of the header. "en-US,en;q=0.9" gives "en", while "*" or a
      // blank header gives an empty string.
      for (int i=0; i<s.length(); ++i)
      {
        char c = s.charAt(i);
        if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z'))
          sb.append(c);
        else
          break;
      }
      return sb.toString().toLowerCase();
    }

    // default to system locale
    return Locale.getDefault().getLanguage();
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public LexiconServlet(WebUiService service)
  {
    this.service = service;
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  private WebUiService service;
}
