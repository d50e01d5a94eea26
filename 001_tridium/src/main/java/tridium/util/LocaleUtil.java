package tridium.util;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * A util class for manipulating Locales.
 *
 */
public class LocaleUtil
{
  /** list of language_COUNTRY strings matched by their language prefix */
  public final static String[] COUNTRY_DEFAULTS = {"en_US", "da_DK", "de_DE", "el_GR",
                                                  "es_ES", "fi_FI", "fr_FR", "it_IT",
                                                  "ja_JP", "ko_KR", "nl_NL", "no_NO",
                                                  "pt_PT", "sv_SE", "tr_TR", "zh_CN"};

  /** alpha-sorted list of language_COUNTRY strings matched by their country suffix */
  public final static String[] LANGUAGE_DEFAULTS = {"da_DK", "DE_AT", "DE_CH", "DE_DE",        
                                                    "el_GR", "en_CA","en_GB","en_IE", "en_US",  
                                                    "es_ES", "fi_FI", "fr_BE", "fr_CH", "fr_FR", 
                                                    "it_IT", "ja_JP", "ko_KR", "nl_NL",
                                                    "no_NO", "pt_PT",
                                                    "sv_SE", "tr_TR", "zh_CN"};

  public static void main(String[] args)
  {
    // Reads only the first argument, so running with no arguments throws
    // ArrayIndexOutOfBoundsException.
    Locale l = localeFromString(args[0]);
    System.out.println(l);
  }

  /**
   * Given a String representation of a Locale, return the Locale instance.
   * Valid Strings are of the form: xx, xx_YY or xx_YY_zz, where
   * xx and YY are the standard two letter abbreviations for the 
   * language, country respectively and zz is the Locale variant. 
   * @return the Locale instance.  If no language and country can be
   * determined returns Default Locale.
   */
  public static Locale localeFromString(String locale)
  {
          String language = null;
          String country = null;
          String variant = null;
          // A bare code is expanded first, so "fr" becomes "fr_FR" and "CH" becomes "DE_CH", the
          // first LANGUAGE_DEFAULTS entry ending in "CH".
          locale = completeString(locale.trim());
          // convert string to language, country, variant Strings
          StringTokenizer st = new StringTokenizer(locale, "_");
          if(st.hasMoreTokens())
            language = st.nextToken();
          if(st.hasMoreTokens())
            country = st.nextToken();
          if(st.hasMoreTokens())
            variant = st.nextToken();
          // A string that still has no '_' after completion yields only a language token, so an
          // unmatched code falls back to the default Locale.
          if(language == null || country == null)
            return Locale.getDefault();
          else if(variant == null)
            return new Locale(language, country);
          else
            return new Locale(language, country, variant);
    }

 /**
  * Given a locale string that:  is not null, is not String with length 0 and is not
  * of the form language_COUNTRY (since atleast 1 '_' must be in the locale string), 
  * attempt to complete the string using the first match.
  * Attempts to match the string provided with an instance of COUNTRY_DEFAULTS
  * by first using String.startsWith(locale) and if no match exists attempts 
  * String.endsWith(locale) on LANGUAGE_DEFAULTS in search of a match. If no match
  * is found it returns the same String that was passed in.
  * This is a convienience method used by LocaleUtil.localeFromString.
  * @param locale -- a partial locale to complete
  * @return a completed locale
  */
 public static String completeString(String locale)
 {
    //if there is at least 1 '_' in the locale string leave it alone
    if(locale.indexOf("_") > -1)
      return locale;
    // Prefix match, first hit wins, so array order decides ties: "e" matches "en_US" before
    // "el_GR" or "es_ES".
    for(int i = 0; i < COUNTRY_DEFAULTS.length; i++)
       if(COUNTRY_DEFAULTS[i].startsWith(locale))
         return COUNTRY_DEFAULTS[i];
    // Suffix match, first hit wins, so "CH" gives "DE_CH" before "fr_CH" because of the
    // alphabetical order.
    for(int i = 0; i < LANGUAGE_DEFAULTS.length; i++)
       if(LANGUAGE_DEFAULTS[i].endsWith(locale))
         return LANGUAGE_DEFAULTS[i];
    // No match leaves the input unchanged, and the caller then returns the default Locale.
    return locale;
 }
}
