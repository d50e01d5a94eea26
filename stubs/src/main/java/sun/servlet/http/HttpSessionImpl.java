// Stand-in for the servlet runner's session class, written from its only caller
// (SessionContextImpl.setSession, which stores it and hands it out as an HttpSession). Nothing in
// the code creates a session (THttpServletRequest.getSession returns null), so it stays abstract.
package sun.servlet.http;

import javax.servlet.http.HttpSession;

public abstract class HttpSessionImpl implements HttpSession
{
}
