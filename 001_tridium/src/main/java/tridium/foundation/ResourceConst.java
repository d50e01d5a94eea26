/*
 * Constants for building and splitting resource URLs: two combinable bit flags, protocol names
 * with their separators, and the one-character separators for path, ref, view id and sub view id,
 * each given both as a String and as a char.
 */
package tridium.foundation;

/**
 * ResourceConst defines constants used to define and
 * parse resource URLs.
 *
 */
public interface ResourceConst
{
  /**
   * Distinct bits, so ALLOW_IMAGE | ALLOW_NODE_REF gives 0x03 and either one can be tested with a
   * mask.
   */
  public static final int ALLOW_IMAGE     = 0x01;
  public static final int ALLOW_NODE_REF  = 0x02;

  public static final String DB_URL_PREFIX            = "/db";
  public static final String FILE_URL_PROTOCOL        = "file";
  public static final String HTTP_URL_PROTOCOL        = "http";
  public static final String HTTPS_URL_PROTOCOL       = "https";
  public static final String OFFLINE_URL_PROTOCOL     = "offline";
  public static final String PROTOCOL_SEPARATOR       = "://";
  public static final String FILE_PROTOCOL_SEPARATOR  = ":/";
  public static final String URL_SEPARATOR            = "/";
  public static final char URL_SEPARATOR_CHAR         = '/';
  public static final String REF_SEPARATOR            = "#";
  public static final char REF_SEPARATOR_CHAR         = '#';
  public static final String VID_SEPARATOR            = "$";
  public static final char VID_SEPARATOR_CHAR         = '$';
  public static final String SUBVID_SEPARATOR         = ".";
  public static final char SUBVID_SEPARATOR_CHAR      = '.';
 
  
}
