package tridium.foundation;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.util.TextUtil;
import tridium.nre.Nre;
import tridium.nre.Repository;
import tridium.nre.Resource;

/**
 * PropsManager manages access to Properties and provides an API for getting and setting values.
 *
 */
public class PropsManager implements ErrorCodes
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** Get a System.Properties property value.  Throws an exception if not found. */
  public String getSystemProperty(String key)
  {
    String ret = System.getProperty(key);
    if (ret != null)
      return ret;
    // A missing system property is an error, not a null return.
    throw new TIllegalArgumentException(103, key);
  }

  /**
   * Get a property value from the specified props URL.
   * If not found, then throw TIllegalArgumentException.
   *
   * @param url url to the properties file; its ref is the property key.
   * @param load true to load the Properties object if it is not already loaded.
   * @return The value.
   */
  public String get(DsUrl url, boolean load)
  {
    String result = get(url, null, load);
    if (result != null)
      return result;
    throw new TIllegalArgumentException(103, url);
  }

  /**
   * Get a property value from the specified props URL.
   * If not found, then return the defaultValue.  Keys starting with
   * "brand." are looked up with the license brand prefix first, then
   * with the "niagara" prefix.
   *
   * @param url url to the properties file; its ref is the property key.
   * @param defaultValue Default property value
   * @param load true to load the Properties object if it is not already loaded.
   * @return The value.
   */
  public String get(DsUrl url, String defaultValue, boolean load)
  {
    String result = null;
    Properties p = getProperties(url, load);

    if (p != null)
    {
      // The URL ref is the property key; a URL with no ref fails here.
      String ref = url.getRef();
      // Only keys with the "brand." prefix get the brand lookup. For "brand.title" the suffix is
      // ".title", tried first as the license brand plus ".title", then as "niagara.title".
      if (ref.startsWith("brand."))
      {
        String suffix = ref.substring(ref.indexOf('.'));

        // try brand prefix
        result = p.getProperty(Nre.license().getBrand() + suffix);

        // fall back on niagara prefix
        if (result == null)
          result = p.getProperty("niagara" + suffix);
      }
      else
      {
        result = p.getProperty(ref);
      }
    }

    // The default applies both when the key is absent and when the file could not be loaded.
    if (result == null)
      result = defaultValue;

    return result;
  }

  /**
   * Get a property value from the specified props URL.
   * If not found, then throw TIllegalArgumentException.
   * The value will be converted from a String to an integer
   * using TextUtil.parseInt().
   *
   * @param url url to the properties file; its ref is the property key.
   * @param load true to load the Properties object if it is not already loaded.
   * @return The int value.
   */
  public int getInt(DsUrl url, boolean load)
  {
    String s = get(url, load);
    // Throws from get if the key is absent; a malformed value depends on TextUtil.parseInt.
    int val = TextUtil.parseInt(s);
    return val;
  }

  /**
   * Get a property value from the specified props URL.
   * If not found, then return default value.
   * The value will be converted from a String to an integer
   * using TextUtil.parseInt().
   *
   * @param url url to the properties file; its ref is the property key.
   * @param load true to load the Properties object if it is not already loaded.
   * @return The int value.
   */
  public int getInt(DsUrl url, int dflt, boolean load)
  {
    String s = get(url, null, load);
    if (s == null)
      return dflt;

    int val = TextUtil.parseInt(s);
    return val;
  }

  /**
   * Get a property value from the specified props URL.
   * If not found, then return default value.
   * The value will be converted from a String to a boolean.
   *
   * @param url url to the properties file; its ref is the property key.
   * @param load true to load the Properties object if it is not already loaded.
   * @return The boolean value.
   */
  public boolean getBoolean(DsUrl url, boolean dflt, boolean load)
  {
    String s = get(url, null, load);
    if (s == null)
      return dflt;

    // Any value other than a case-insensitive "true" yields false, not the default.
    boolean val = new Boolean(s).booleanValue();
    return val;
  }

  /**
   * Get a property value from the specified props URL and throw
   * if not found.  Properties are loaded if necessary.
   */
  public String get(DsUrl url)
  {
    return get(url, true);
  }

  /**
   * Get a property value from the specified props URL or dflt if not found.
   * Properties are loaded if necessary.
   */
  public String get(DsUrl url, String dflt)
  {
    return get(url, dflt, true);
  }

  /**
   * Get a property value from the specified props URL and throw
   * if not found.  Properties are loaded if necessary.
   * The value will be converted from a String to an int using
   * TextUtil.parseInt().
   */
  public int getInt(DsUrl url)
  {
    return getInt(url, true);
  }

  /**
   * Get a property value from the specified props URL or dflt if not found.
   * Properties are loaded if necessary.
   * The value will be converted from a String to an int using TextUtil.parseInt().
   */
  public int getInt(DsUrl url, int def )
  {
    return getInt( url, def, true );
  }

///////////////////////////////////////////////////////////////////////
// Property modification
///////////////////////////////////////////////////////////////////////

  /**
   * String value set method.  If the Properties object has
   * been loaded, then val is set.  Otherwise nothing happens.
   */
  public void set(DsUrl url, String val)
  {
    // Never loads; if the file is not cached the value is silently dropped.
    Hashtable p = getProperties(url, false);

    // Changes stay in memory until save or write is called.
    if (p != null)
      p.put(url.getRef(), val);
  }

  /**
   * Boolean value set method.  If the Properties object has
   * been loaded, then val is set.  Otherwise nothing happens.
   */
  public void setBoolean(DsUrl key, boolean val)
  {
    set(key, TextUtil.formatBoolean(val));
  }

  /**
   * Integer value set method.  If the Properties object has
   * been loaded, then val is set.  Otherwise nothing happens.
   */
  public void setInt(DsUrl key, int val)
  {
    set(key, TextUtil.formatInt(val));
  }

  /**
   * property remove method.  If the Properties object has
   * been loaded, then the key is removed.  Otherwise nothing happens.
   */
  public void remove(DsUrl key)
  {
    // As with set, only affects an already cached Properties.
    Hashtable p = getProperties(key, false);

    if (p != null)
      p.remove(key.getRef());
  }

///////////////////////////////////////////////////////////////////////
// Properties loading
///////////////////////////////////////////////////////////////////////

  /**
   * Get the Properties object for the specified URL.
   * @param url url to the properties file.
   * @param load Load the file if not loaded already true/false.
   * @return The Properties object.
   */
  public Properties getProperties(DsUrl url, boolean load)
  {
    // The cache key is the file only, so all refs into one file share a single Properties.
    Properties p = (Properties)props.get(url.getFile());

    if (p != null)    // cached at least once
      return p;

    if (load)    return load(url);

    return null;
  }

  /**
   * Return true if the URL has been loaded.
   */
  public boolean isLoaded(DsUrl url)
  {
    return props.get(url.getFile()) != null;
  }

  /**
   * Load Properties data associated with the specified URL.  Note,
   * Properties caching is based upon the file name, not the URL ref.
   * If a Properties has been loaded before, then it is reloaded to
   * merge any changes from the backing store into the in-memory data structures.
   * If reloading fails, then the previous in-memory configuration is
   * maintained.
   * @param url Used to find the Properties file.
   */
  public Properties load(DsUrl url)
  {
    return load(url.getFile(), url);
  }

  /**
   * Load Properties and cache them based upon the key.
   */
  public Properties load(String key, DsUrl backing)
  {
    // An existing cached object is passed in so the reload merges into it in place.
    Properties p = (Properties)props.get(key);
    p = read(backing, p);   // safe load

    // On a failed read the cache is left untouched.
    if (p != null)
      props.put(key, p);

    return p;
  }

  /**
   * Read the file backing URL.  If null is returned, then the file
   * does not exist or it is invalid.
   */
  public Properties read(DsUrl f) { return read(f, null); }
  /**
   * When props is given, loaded keys are added over its current contents; keys missing from the
   * file are kept.
   */
  public Properties read(DsUrl f, Properties props)
  {
    try
    {
      if (props == null) props = new Properties();

      // get stream
      InputStream istream = rep.getResourceAndContent(f.getFile()).getInputStream();

      // read data
      props.load(istream);
      // The stream is closed only on success; any exception returns null.
      istream.close();
      return props;
    }
    catch(Exception e){ return null; }
  }

///////////////////////////////////////////////////////////////////////
// Save
///////////////////////////////////////////////////////////////////////

  /**
   * Save properties backed by the URL context.
   */
  public void save(DsUrl url)
         throws Exception
  {
    // Unloaded files are not written, so a save before any load does nothing.
    Properties props = getProperties(url, false);
    if (props != null)
      write(url, props);
  }

  /**
   * Save the data
   */
  public void write(DsUrl f, Properties p)
        throws Exception
  {
    Resource r = rep.getResource(f.getFile());
    OutputStream out = rep.getOutputStream(r);
    // Properties.save swallows IO errors; the header comment carries the current date.
    p.save(out, "Auto generated " + new Date());
    out.close();
  }

///////////////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////////////

  public PropsManager()
  {
    rep = Nre.getBootRepository();
  }

///////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////

  private Repository rep;
  private Properties sysProps;

  /**
   * Keyed by file name from the URL, holding Properties values.
   */
  private Hashtable props = new Hashtable(21);    // cached Properties
}
