/*
 * Carries node command requests between a client session and the station over the datax exchange:
 * the static methods are the client side and the instance methods are the server side.
 * getCommandArg and invokeCommand each pack their arguments into a one-row DxSet whose column
 * types and names come from paired static arrays, then send it under an action name. The
 * constructor registers this module for those same two names, and handleAction routes each
 * incoming request to a handler that reads the row back by column name. The get path replies with
 * one row of default value, tags and limits, which the client turns into a NodeCommandArg. The
 * invoke path runs the command on the looked-up node and may write an audit entry.
 */
package tridium.foundation.prism;

import tridium.datax.DxConst;
import tridium.datax.DxException;
import tridium.datax.DxObject;
import tridium.datax.DxSet;
import tridium.datax.DxSetMetaData;
import tridium.datax.DxSetRow;
import tridium.datax.net.DxExchange;
import tridium.datax.net.DxHandler;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxNull;
import tridium.datax.types.DxString;
import tridium.foundation.ClientSession;
import tridium.foundation.DataSpecies;
import tridium.foundation.DsTable;
import tridium.foundation.FacetValues;
import tridium.foundation.Handle;
import tridium.foundation.NotConnectedException;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsUserList;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeCommand;
import tridium.foundation.node.NodeCommandArg;
import tridium.foundation.node.Swid;
import tridium.foundation.tags.DsTags;

public class CommandModule extends PrismModule implements DxConst, DxHandler
{
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
  
  private static int[] GET_CMD_TYPES =
  {
    9,
    5,
    5
  };

  private static String[] GET_CMD_NAMES =
  {
    "swid",
    "id",
    "subId"
  };

  /**
   * Request columns for invokeCommand; the cols array built there must follow this order, while
   * the server reads them by name and treats "user" as optional.
   */
  private static int[] INVOKE_CMD_TYPES =
  {
    9,
    5,
    5,
    1,
    5,
    9
  };

  private static String[] INVOKE_CMD_NAMES =
  {
    "swid",
    "id",
    "subId",
    "arg",
    "who",
    "user"
  };

  /**
   * Reply columns for getCommandArg; the client looks each one up by name, so renaming one here
   * also means changing the getRequiredColumnIndex calls in getCommandArg.
   */
  private static int[] HANDLE_GET_CMD_TYPES =
  {
    1,
    1,
    1,
    1
  };

  private static String[] HANDLE_GET_CMD_NAMES =
  {
    "defaultValue",
    "tags",
    "minLimit",
    "maxLimit"
  };

  private static final boolean DEBUG = false;

////////////////////////////////////////////////////////////////
// Client
////////////////////////////////////////////////////////////////

  public static NodeCommandArg getCommandArg(ClientSession connection, String swid, int id, int subId)
    throws Exception
  {
    // The row follows GET_CMD_NAMES: the swid string plus id and subId select the command whose
    // argument schema is requested.
    DxObject [] cols =
    {
      new DxString(swid),
      new DxInteger(id),
      new DxInteger(subId)
    };

    DxSet t = new DxSet(GET_CMD_TYPES, GET_CMD_NAMES, new DxSetRow(cols));
    if (connection.datax == null) throw new NotConnectedException();
    DxSet r = connection.datax.sendSync("getCommandArg", t);

    // A null reply is passed on as null, meaning there is no argument schema, so callers must
    // check for it.
    if (r == null) return null;

    DxSetMetaData md = r.getMetaData();
    // Columns are found by name, so the order in which the server builds its reply does not matter
    // here.
    int defaultIndex = md.getRequiredColumnIndex("defaultValue");
    int tagsIndex    = md.getRequiredColumnIndex("tags");
    int minIndex     = md.getRequiredColumnIndex("minLimit");
    int maxIndex     = md.getRequiredColumnIndex("maxLimit");

    // Only the first row is read; the server handler builds exactly one.
    DxSetRow row = r.getRow(0);

    DxObject cell1 = row.getDxObject(defaultIndex);
    DxObject cell2 = row.getDxObject(tagsIndex);
    DxObject cell3 = row.getDxObject(minIndex);
    DxObject cell4 = row.getDxObject(maxIndex);

    // NodeCommandArg takes default, min and max in that order, so cells 1, 3 and 4 are passed,
    // while cell 2 (tags) is attached below as a facet.
    NodeCommandArg ret = new NodeCommandArg(
      DsTable.dxToDs(cell1),
      DsTable.dxToDs(cell3),
      DsTable.dxToDs(cell4)
    );

    FacetValues vals = new FacetValues();
    // The cast requires the server's tags column to convert to DsTags.
    vals.setTags((DsTags) DsTable.dxToDs(cell2));
    ret.setFacets(vals);

    return ret;
  }

  public static void invokeCommand(ClientSession connection, String swid, int id, int subId, DataSpecies arg, int who)
    throws Exception
  {
    // A null argument is sent as a DxNull, so the arg column is always filled.
    DxObject dxArg = arg == null ? (DxObject) new DxNull() : arg.toDxObject();

    String userName = null;

    try {
      // A user name is looked up only when who is a user handle other than the excluded constant
      // and the VM type is 0; any failure is printed and ignored so the command is still sent.
      if (Handle.isUser(who))
        if (who != -2147483637)
          if (Sys.getVmType() == 0)
          {
            userName = ((DsUserList) ((Node) Sys.station()).get(15)).getUserName(who);
          }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Falling back to "unknown" also means the server writes no audit entry, since it audits only
    // other names.
    if (userName == null) userName = "unknown";

    DxObject [] cols =
    {
      new DxString(swid),
      new DxInteger(id),
      new DxInteger(subId),
      dxArg,
      new DxInteger(who),
      new DxString(userName)
    };
    DxSet t = new DxSet(INVOKE_CMD_TYPES, INVOKE_CMD_NAMES, new DxSetRow(cols));
    if (connection.datax == null) throw new NotConnectedException();

    DxSet r = null;

    // When id is 27 the request goes out with sendAsync and the caller does not wait; every other
    // command blocks on sendSync.
    if (id == 27) connection.datax.sendAsync("invokeCommand", t);
    else connection.datax.sendSync("invokeCommand", t);
  }

////////////////////////////////////////////////////////////////
// Server
////////////////////////////////////////////////////////////////

  public DxSet handleAction(DxExchange request, 
                            String action, 
                            DxSet t)
    throws Exception
  {
    // Dispatches only the two action names registered in the constructor; any other name throws.
    if (action.equals("getCommandArg")) return handleGetCommandArg(request, t);
    if (action.equals("invokeCommand")) return handleInvokeCommand(request, t);
    throw new IllegalStateException("Unexpected action: " + action);
  }

////////////////////////////////////////////////////////////////
// Server getCommandArg
////////////////////////////////////////////////////////////////

  /**
   *  Handle a request to get the argument schema for
   *  a specified command.
   */
  final private DxSet handleGetCommandArg(DxExchange request, DxSet t) throws Exception
  {
    // The request row is read by column name, so it does not depend on the client's column order.
    DxSetMetaData md = t.getMetaData();
    int swidIndex = md.getRequiredColumnIndex("swid");
    int idIndex = md.getRequiredColumnIndex("id");
    int subIdIndex = md.getRequiredColumnIndex("subId");

    DxSetRow row = t.getRow(0);

    String swid = row.getString(swidIndex);
    int id = row.getInt(idIndex);
    int subId = row.getInt(subIdIndex);

    // A null from prism means the command has no argument, and null is returned as the reply.
    NodeCommandArg na = prism.getCommandArg(new Swid(swid), id, subId);
    if (na == null) return null;

    // The order must follow HANDLE_GET_CMD_NAMES: default, tags, min, max.
    DxObject [] cols =
    {
      na.getDxDefaultValue(),
      na.getDxTags(),
      na.getDxMinLimit(),
      na.getDxMaxLimit()
    };

    DxSetRow [] rows = 
    {
      new DxSetRow(cols)
    };

    return new DxSet(HANDLE_GET_CMD_TYPES, HANDLE_GET_CMD_NAMES, rows);
  }

////////////////////////////////////////////////////////////////
// Server invokeCommand
////////////////////////////////////////////////////////////////

  /**
   *  Handle a request to invoke a specified
   *  command.
   */
  final private DxSet handleInvokeCommand(DxExchange request, DxSet t) throws DxException
  {
    DxSetMetaData md = t.getMetaData();
    int swidIndex = md.getRequiredColumnIndex("swid");
    int idIndex = md.getRequiredColumnIndex("id");
    int subIdIndex = md.getRequiredColumnIndex("subId");
    int argIndex = md.getRequiredColumnIndex("arg");
    int whoIndex = md.getRequiredColumnIndex("who");
    // The user column is optional; its index is used only when non-negative, so a request without
    // it keeps the name "unknown".
    int userIndex = md.getColumnIndex("user");  // optional

    DxSetRow row = t.getRow(0);

    String swid = row.getString(swidIndex);
    int id = row.getInt(idIndex);
    int subId = row.getInt(subIdIndex);
    DxObject arg = row.getDxObject(argIndex);
    row.getInt(whoIndex);

    String userName = "unknown";

    if (userIndex >= 0) userName = row.getString(userIndex);

    Node node = lookup(new Swid(swid));

// We just don't have a node to issue the command on, we
// simply return without executing an action
    
    if (node == null) return null;

    // The command runs before the audit step, so it takes effect even if auditing fails.
    node.invokeCommand(id, subId, DsTable.dxToDs(arg), node.getHandle());

    // Only requests with a real user name are audited; the text quotes the command name and the
    // argument's string form, e.g. Commanded "name" (value).
    if (userName != null && !userName.equals("unknown"))
    {
      NodeCommand cmd = node.getCommand(id, subId);
      String name = cmd.getName();

      node.prism().audit(node, userName, 
          "Commanded " + "\"" + name + "\"" + " (" + arg + ")");
    }
    
    return null;
  }

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  private final static void debug(int indent, String str)
  {
    // Prints indent '#' characters, then a space and the text; indent 2 gives "## text".
    for(int i = 0; i < indent; ++i)
      System.out.print('#');
    System.out.print(' ');
    System.out.println(str);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public CommandModule(Prism prism)
  {
    super(prism);

    // Both action names go to this instance, so the datax server delivers them to handleAction.
    Sys.sm().dxServer().installHandler("getCommandArg", this);
    Sys.sm().dxServer().installHandler("invokeCommand", this);
  }
}
