/*
 * Accepts POST requests to /invoke, looks up a node by the swid query parameter and finds its
 * command by name. It then checks the remote user's permission against the node's security groups,
 * turns an optional arg string into a typed value and invokes the command on behalf of that user.
 * The WebUiService given to the constructor supplies both the session security and the node
 * lookup. A denied permission gives 401 and success gives 204, while any exception is turned by
 * doPost into an alert and a 404.
 */
package tridium.web.command;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tridium.foundation.Alert;
import tridium.foundation.DataSpecies;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsBoolean;
import tridium.foundation.dataspecies.DsFloat;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsUser;
import tridium.foundation.net.HttpServerUtil;
import tridium.foundation.net.TServlet;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeCommand;
import tridium.foundation.node.NodeCommandArg;
import tridium.foundation.node.Swid;
import tridium.foundation.util.TextUtil;
import tridium.services.WebUiService;

/**
Servlet which invokes node commands.
*/
public class CommandServlet
  extends TServlet
{
  private WebUiService service;

////////////////////////////////////////////////////////////////
// Servlet
////////////////////////////////////////////////////////////////
  
  // A command changes state, so it runs on POST only; a GET gets 405 from TServlet.
  public void doPost(HttpServletRequest request, HttpServletResponse response) 
    throws IOException
  {
    String uri = getRequestURINoPrefix(request);
    // Strips one trailing slash so that "/invoke/" reaches the same route as "/invoke".
    if (uri.endsWith("/")) uri = uri.substring(0, uri.length()-1);
    try
    {
      // The path match ignores case, so "/INVOKE" also reaches invoke; any other path gets 404.
      if      (uri.equalsIgnoreCase("/invoke")) invoke(request, response);
      else response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
    catch(Exception e)
    { 
      // Every failure thrown by invoke, such as a missing parameter or an unknown swid or command,
      // is reported with the request path and then answered with the same 404, so a client cannot
      // tell these causes apart.
      Sys.alert(new Alert(4, "CommandServlet", "Error processing request: " + uri, e));
      response.sendError(HttpServletResponse.SC_NOT_FOUND); 
    }
  }

////////////////////////////////////////////////////////////////
// Invoke
////////////////////////////////////////////////////////////////  
  
  public void invoke(HttpServletRequest request, HttpServletResponse response) 
    throws Exception
  {
    // resolve user
    String userName = request.getRemoteUser();
    DsUser user = service.session().security().getUser(userName);
    // The handle is passed on to invokeCommand so the node knows which user invoked the command.
    int userHandle = user.getUserHandle();
    user.getSecurityMask(); 

    // parse query string
    Hashtable tab = HttpServerUtil.parseQueryString(request.getQueryString());
    String id = (String)tab.get("swid");
    String name = (String)tab.get("command");
    // A missing parameter stops the request before any node lookup is attempted.
    if (id == null) throw new Exception("Missing swid");
    if (name == null) throw new Exception("Missing command name");
    
    // resolve node
    Node node = service.prism().lookup(new Swid(id));
    if (node == null) throw new Exception("Unknown swid: " + id);

    // find command
    NodeCommand[] commands = node.getCommands();
    NodeCommand command = null;
    // The scan ignores case and stops at the first match, so if two commands share a name only the
    // earlier one can be invoked.
    for(int i=0; i<commands.length; ++i)
    {
      if (commands[i].getName().equalsIgnoreCase(name))
      {
        command = commands[i];
        break;
      }
    }
    if (command == null) throw new Exception("Unknown command name: " + name);    
    
    // security check    
    int priv = command.getSecurityPrivilege();
    // This check runs only after the node and command are resolved, so an unknown swid or command
    // name still answers 404 rather than 401.
    if (!user.checkPermission(node.getSecurityGroups(), priv))
    {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    
    // convert argument
    NodeCommandArg arg = command.getArg();
    DataSpecies argVal = null;
    // A command without an arg ignores any arg parameter and is invoked with a null value.
    if (arg != null)
    {
      // check for arg
      String strArg = (String)tab.get("arg");
      if (strArg == null) throw new Exception("Missing arg for command");
      
      // convert arg string into DataSpecies (by type code of the default value)
      DataSpecies argTemplate = arg.getDefaultValue();
      // The default value serves only as a type template, for example when its type code is 5,
      // arg=42 becomes a DsInteger holding 42; any other code is rejected.
      switch (argTemplate.getTypeCode())
      {
        case 1: argVal = new DsBoolean(TextUtil.parseBoolean(strArg)); break;
        case 7: argVal = new DsFloat(TextUtil.parseFloat(strArg)); break;
        case 5: argVal = new DsInteger(TextUtil.parseInt(strArg)); break;
        case 9: argVal = new DsString(strArg); break;
        default: 
          throw new Exception("Unsupported arg type: " + argTemplate.getTypeName());
      }
    }
    
    // invoke command, the userHandle argument tells the node 
    // which user invoked the command. 
    node.invokeCommand(command.getId(), command.getSubId(), argVal, userHandle);
    
    // give a 204=no content status code
    response.sendError(HttpServletResponse.SC_NO_CONTENT); 
  }

  /**
   * The service is used by invoke for both security and node lookup, so it must be set before any
   * request arrives.
   */
  public CommandServlet(WebUiService service)
  {
    this.service = service;
  }

}
