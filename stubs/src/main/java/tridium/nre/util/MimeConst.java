// Stand-in for the platform layer (tridium.nre.util), written from its callers: the MIME types the
// station serves. The values are those the applets and servlets send or request.
package tridium.nre.util;

/**
 * MIME type constants.
 */
public interface MimeConst
{
  public static final MimeType TEXT_PLAIN   = new MimeType("text/plain");
  public static final MimeType TEXT_HTML    = new MimeType("text/html");
  public static final MimeType TEXT_XML     = new MimeType("text/xml");
  public static final MimeType TEXT_CSV     = new MimeType("text/comma-separated-values");
  public static final MimeType TEXT_TSV     = new MimeType("text/tab-separated-values");
  public static final MimeType CHART_SERIES = new MimeType("application/x-tridium-chartseries");
  public static final MimeType SCHEDULE     = new MimeType("application/x-tridium-schedule");
  public static final MimeType CALENDAR     = new MimeType("application/x-tridium-calendar");
  public static final MimeType DATAX        = new MimeType("x-application/tridium-datax");
  public static final MimeType SNS          = new MimeType("application/x-tridium-sns");
}
