package tridium.web.util;

import tridium.foundation.util.DateTimeFormat;

/**
 * WebDateTimeFormat is used to format date strings on the
 * web server using the user's specified locale.
 */
public class WebDateTimeFormat extends DateTimeFormat
{

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  public String getLanguage() { return lex.getLanguage(); }

  protected String getLocalizedString(String key)
  {
    // Keys are lowercased before lookup, so lexicon entries must use lowercase keys. If an entry
    // is missing, the lowercased key itself is returned.
    return lex.getText(key.toLowerCase());
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public WebDateTimeFormat(String pattern, Lexicon lex)
  {
    super(pattern);
    this.lex = lex;
  }

////////////////////////////////////////////////////////////////
// Members
////////////////////////////////////////////////////////////////

  private Lexicon lex;

}
