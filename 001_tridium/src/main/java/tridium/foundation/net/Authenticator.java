package tridium.foundation.net;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authenticates HTTP requests.
 */
public interface Authenticator
{

//////////////////////////////////////////////////////////////////////////
// Abstract
//////////////////////////////////////////////////////////////////////////

/**
 * Authenticate the request.
 *
 * @param req the request
 * @param res the response
 *
 * @return true if the request is authenticated
 */
public boolean authenticate(
    HttpServletRequest   req,
    HttpServletResponse res)
  throws IOException;

/**
 * Authenticate the request with the given validator.
 *
 * @param req the request
 * @param res the response
 * @param validator the user validator
 *
 * @return true if the request is authenticated
 */
public boolean authenticate(
    HttpServletRequest  req,
    HttpServletResponse res,
    UserValidator       validator)
  throws IOException;

}
