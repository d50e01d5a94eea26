package tridium.foundation.net;

import tridium.nre.net.HttpConst;

/**
 * The HttpException class signals general Http exception conditions
 * and carries the Http status code.
 *
 */
public class THttpException extends Exception
{
  private int statusCode;
  public int getStatusCode() { return statusCode; }

  public String toString()
  {
    return new StringBuffer()
      .append(getMessage())
      .append(". (")
      .append(statusCode)
      .append(")")
      .toString();
  }

/**
 * Construct an exception with the Http status code
 *
 * @param statusCode The http status code
 */
  public THttpException(int statusCode)
  {
    this(statusCode,null);
  }

/**
 * Construct an exception with the Http status code and the message
 *
 * @param statusCode The http status code
 * @param message The detail message
 */
  public THttpException(int statusCode, String message)
  {
    // Without a message the standard reason phrase for the code is used. new THttpException(404,
    // "No file") prints as "No file. (404)".
    super(
      message == null
      ? HttpConst.getReasonPhrase(statusCode)
      : message
      );

    this.statusCode = statusCode;
  }
}
