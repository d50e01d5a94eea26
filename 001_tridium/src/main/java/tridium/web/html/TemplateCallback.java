package tridium.web.html;

import java.io.IOException;

////////////////////////////////////////////////////////////////
// TemplateCallback
////////////////////////////////////////////////////////////////

/**
 * Callback interface for templates.
 *
 * @see Template
 */
public interface TemplateCallback
{
  /**
   * Insert a server tag into the template.
   * @param out to target the inserted HTML at.
   * @param tag data residing inside a <server></server> tags.
   */
  public void insert(HtmlWriter out, String tag, Object userdata)
      throws IOException;
}
