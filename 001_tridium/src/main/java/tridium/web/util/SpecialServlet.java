/*
 * Returns one fixed JavaScript snippet as plain text, whatever the request holds. The script
 * builds an applet tag from page variables: name, code, codebase, width, height, archive and
 * params. It then writes that markup into the page element whose id is "applet". The page must
 * define those variables and that element before the script runs.
 */
package tridium.web.util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.foundation.net.TServlet;
import tridium.services.WebUiService;

/**
 * SpecialServlet implements files mapped into WebUI.
 */
public class SpecialServlet extends TServlet
{

////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////

  public void doGet(HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
    // init response
    res.setContentType("text/plain");
    PrintWriter out = new PrintWriter(res.getOutputStream());

    // JavaScript which emits the applet tag
    out.println("var markup = \"<applet\" + ");
    out.println("  \" name='\" + name + \"'\" + ");
    out.println("  \" code='\" + code + \"'\" + ");
    out.println("  \" codebase='\" + codebase + \"'\" + ");
    out.println("  \" width='\" + width + \"'\" + ");
    out.println("  \" height='\" + height + \"'\";");
    // The archive attribute is added only when archive is not null. Each entry in params becomes
    // one param element.
    out.println("if (archive != null)");
    out.println("  markup += \" archive='\" + archive + \"'\"");
    out.println("markup += \">\";");
    out.println("for (var i in params)");
    out.println("  markup += \"<param name='\" + i + \"' value='\" + params[i] + \"'/>\";");
    out.println("markup += \"</applet>\";");
    out.println("var applet = document.getElementById(\"applet\");");
    // Replaces whatever the "applet" element held with the built markup.
    out.println("applet.innerHTML = markup;");

    // The PrintWriter buffers its output, so without this flush the script may never reach the
    // response.
    out.flush();
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public SpecialServlet(WebUiService service)
  {
    this.service = service;
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  private WebUiService service;
}
