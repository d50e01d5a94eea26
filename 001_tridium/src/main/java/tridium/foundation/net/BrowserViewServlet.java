package tridium.foundation.net;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.foundation.node.Node;

/**
 * Serves views of nodes to a browser.
 */
public interface BrowserViewServlet
{
//////////////////////////////////////////////////////////////////////////
// Abstract
//////////////////////////////////////////////////////////////////////////

/**
 * Check whether the view of the node can be serviced.
 *
 * @param node the node
 * @param viewHandle the view handle
 *
 * @return the servicability result
 */
public int isServicable(Node node, int viewHandle);

/**
 * Service the view of the node.
 *
 * @param node the node
 * @param viewHandle the view handle
 * @param viewAction the view action
 * @param innerPath the inner path
 * @param req the request
 * @param resp the response
 */
public void serviceView(Node node,
                        int    viewHandle,
                        int    viewAction,
                        String innerPath,
                        HttpServletRequest req,
                        HttpServletResponse resp)
  throws ServletException, IOException;

}
