// Stand-in for the platform layer (tridium.nre.util), written from its callers: a MIME type used
// as a Hashtable key; two types are equal when their base types ("type/subtype") are.
package tridium.nre.util;

/**
 * MimeType parses "type/subtype[; parameters]".
 */
public class MimeType
{
  /**
   * Parse a MIME type; throws IllegalArgumentException if it has no "type/subtype".
   */
  public MimeType(String s)
  {
    int semi = s.indexOf(';');
    String base = (semi < 0 ? s : s.substring(0, semi)).trim().toLowerCase(java.util.Locale.ROOT);
    int slash = base.indexOf('/');
    if (slash <= 0 || slash == base.length() - 1 || base.indexOf('/', slash + 1) >= 0)
      throw new IllegalArgumentException("Invalid MIME type: " + s);
    this.baseType = base;
    this.params = semi < 0 ? "" : s.substring(semi + 1).trim();
  }

  /** "type/subtype" in lower case. */
  public String getBaseType()
  {
    return baseType;
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public boolean equals(Object obj)
  {
    return (obj instanceof MimeType) && ((MimeType)obj).baseType.equals(baseType);
  }

  public int hashCode()
  {
    return baseType.hashCode();
  }

  /** The full type, parameters included; parses back to an equal MimeType. */
  public String toString()
  {
    return params.length() == 0 ? baseType : baseType + "; " + params;
  }

  private final String baseType;
  private final String params;
}
