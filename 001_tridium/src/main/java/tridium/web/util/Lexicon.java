package tridium.web.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import tridium.nre.Nre;

/**
 * Lexicon provides localization for web server pages.
 */
public class Lexicon
{

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  public static Lexicon make(HttpServletRequest req, Class base, String file)
  {
    // Language comes from the webui.lang override, the Accept-Language header or the system
    // locale, in that order.
    return make(LexiconServlet.getLanguage(req), base, file);
  }

  public static Lexicon make(String lang, Class base, String file)
  {
    // One cached instance per language and file; the base class is not part of the key.
    String key = lang + "-" + file;
    // The unsynchronized check and put let two threads both build a lexicon; the last put wins,
    // and either result is equivalent.
    Lexicon lex = (Lexicon)cache.get(key);
    if (lex != null) return lex;

    Properties mp = new Properties();  // mst properties
    Properties lp = new Properties();  // lang properties

    // master properties distributed with servlet jar
    try
    {
      // If the resource is absent the load fails and is printed, leaving the master table empty.
      InputStream in  = base.getResourceAsStream(file);
      mp.load(in);
      in.close();
    }
    catch(Throwable e) { e.printStackTrace(); }

    // language specific properties from installation directory
    try
    {
      // The language file is optional; entries present in it override the master file.
      File f = toFile(lang, file);
      if (f.exists())
      {
        InputStream in = new FileInputStream(f);
        lp.load(in);
        in.close();
      }
    }
    catch(Throwable e) { e.printStackTrace(); }

    // Cached even when both loads failed, so a missing file is not reread until restart.
    cache.put(key, lex = new Lexicon(lang, mp, lp));
    return lex;
  }

  public static File toFile(String lang, String file)
  {
    String sep = java.io.File.separator;
    // The home path must end with a separator, as in ColorMap.
    return new File(
        Nre.platform().home() + "nre" + sep +
        "lexicon" + sep + lang + sep + file);
  }

  /**
   * Merge two lexicons into a single instance.
   */
  public static Lexicon merge(Lexicon x, Lexicon y)
  {
    return new MergedLexicon(x, y);
  }

  static Hashtable cache = new Hashtable();

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  public String getLanguage() { return lang; }

  /**
   * Convert to AppletLexicon using <code>tridium.web.pub</code>.
   */
  public tridium.web.pub.Lexicon toAppletLexicon()
  {
    // Built once, on first use.
    if (appletLexicon == null)
    appletLexicon = new tridium.web.pub.Lexicon(mp, lp);
    return appletLexicon;
  }

////////////////////////////////////////////////////////////////
// Keys
////////////////////////////////////////////////////////////////

  /**
   * Get a string from the lexicon by name.  If the key cannot
   * be resolved, then return the specified default.
   */
  public String get(String key, String def)
  {
    String str = get(key);
    if (str == null) return def;
    return str;
  }

  /**
   * Get a string from the lexicon by name.  If the key cannot
   * be resolved, then return null.
   */
  public String get(String key)
  {
    // The language file wins; the master file is the fallback.
    String str = (String)lp.get(key);
    if (str == null)
      str = (String)mp.get(key);
    return str;
  }

  /**
   * Get a string from the lexicon by name.  If the key cannot
   * be resolved, then return the key itself.
   */
  public String getText(String key)
  {
    // Returning the key itself makes an untranslated entry visible on the page instead of blank.
    return get(key, key);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  Lexicon(String lang, Properties mp, Properties lp)
  {
    this.lang = lang;
    this.mp   = mp;
    this.lp   = lp;
  }

  /**
   * Constructor only used for MergedLexicon.
   */
  Lexicon()
  {}

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  String lang;
  Properties mp;  // mst properties
  Properties lp;  // lang properties
  tridium.web.pub.Lexicon appletLexicon;

  /**
   * Looks up the first lexicon, then the second; inherited fields stay null, so every accessor
   * that reads them must be overridden here.
   */
  private static class MergedLexicon extends Lexicon
  {
    public String getLanguage() {return firstLex.getLanguage();}

    public tridium.web.pub.Lexicon toAppletLexicon()
    {
      if (mergedAppletLexicon == null)
      mergedAppletLexicon = tridium.web.pub.Lexicon.merge(new tridium.web.pub.Lexicon(firstLex.mp, firstLex.lp), new tridium.web.pub.Lexicon(secondLex.mp, secondLex.lp));
      return mergedAppletLexicon;
    }

    public String get(String key)
    {
      String str = firstLex.get(key);
      if (str == null)
        str = secondLex.get(key);
      return str;
    }
    public MergedLexicon(Lexicon x, Lexicon y)
    {
      super();
      firstLex = x;
      secondLex = y;
    }
    private Lexicon firstLex, secondLex;
    private tridium.web.pub.Lexicon mergedAppletLexicon = null;
  }
}
