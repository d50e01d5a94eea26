/*
 * Looks up, by column name, the positions of the columns in a DxSet so rows can be read by index
 * for four kinds of table: subscribe requests, subscribe responses, change-of-value requests and
 * change-of-facets requests. Each factory fills only the fields its table uses and leaves the rest
 * at -1. Any DxException from getRequiredColumnIndex is not caught and passes to the caller, so no
 * partially filled object is returned.
 */
package tridium.foundation.prism;

import tridium.datax.DxException;
import tridium.datax.DxSet;
import tridium.datax.DxSetMetaData;

/**
 * ColumnIndices used to lookup indices for a request data set.
 */
class ColumnIndices
{

  public static ColumnIndices forSubscribeRequest(DxSet tab)
    throws DxException
  {
    ColumnIndices x = new ColumnIndices();
    DxSetMetaData model = tab.getMetaData();
    // swid and prop are set only here; a subscribe request table must name all five columns.
    x.id    = model.getRequiredColumnIndex("id");
    x.swid  = model.getRequiredColumnIndex("swid");
    x.prop  = model.getRequiredColumnIndex("property");
    x.toSub = model.getRequiredColumnIndex("toSubscribe");
    x.toUnsub  = model.getRequiredColumnIndex("toUnsubscribe");
    return x;
  }

  public static ColumnIndices forSubscribeResponse(DxSet tab)
    throws DxException
  {
    ColumnIndices x = new ColumnIndices();
    DxSetMetaData model = tab.getMetaData();
    // Only this factory sets error.
    x.id = model.getRequiredColumnIndex("id");
    x.error = model.getRequiredColumnIndex("error");
    x.value = model.getRequiredColumnIndex("value");
    x.toSub = model.getRequiredColumnIndex("toSubscribe");
    x.toUnsub = model.getRequiredColumnIndex("toUnsubscribe");
    x.tags = model.getRequiredColumnIndex("tags");
    x.units = model.getRequiredColumnIndex("units");
    x.cmdIds = model.getRequiredColumnIndex("cmdIds");
    x.cmdSubIds = model.getRequiredColumnIndex("cmdSubIds");
    x.cmdNames = model.getRequiredColumnIndex("cmdNames");
    x.cmdFlags = model.getRequiredColumnIndex("cmdFlags");
    x.srcSwid = model.getRequiredColumnIndex("srcSwid");
    return x;
  }

  public static ColumnIndices forChangeOfValueRequest(DxSet tab)
    throws DxException
  {
    ColumnIndices x = new ColumnIndices();
    DxSetMetaData model = tab.getMetaData();
    // Only id and value are set; reading tags or any other field from this object gives -1.
    x.id    = model.getRequiredColumnIndex("id");
    x.value = model.getRequiredColumnIndex("value");
    return x;
  }

  public static ColumnIndices forChangeOfFacetsRequest(DxSet tab)
    throws DxException
  {
    // Takes the same facet columns as the subscribe response, without error, value and the
    // subscription flags.
    ColumnIndices x  = new ColumnIndices();
    DxSetMetaData model = tab.getMetaData();
    x.id     = model.getRequiredColumnIndex("id");
    x.tags   = model.getRequiredColumnIndex("tags");
    x.units  = model.getRequiredColumnIndex("units");
    x.cmdIds = model.getRequiredColumnIndex("cmdIds");
    x.cmdSubIds = model.getRequiredColumnIndex("cmdSubIds");
    x.cmdNames  = model.getRequiredColumnIndex("cmdNames");
    x.cmdFlags  = model.getRequiredColumnIndex("cmdFlags");
    x.srcSwid = model.getRequiredColumnIndex("srcSwid");  
    return x;
  }

  /**
   * -1 marks a column not looked up for this table kind, never a valid index.
   */
  int id      = -1;
  int error   = -1;
  int value   = -1;
  int toSub   = -1;
  int toUnsub = -1;
  int tags    = -1;
  int units   = -1;
  int cmdIds  = -1;
  int cmdSubIds  = -1;
  int cmdNames  = -1;
  int cmdFlags  = -1;
  int srcSwid = -1;
  int swid = -1;
  int prop = -1;
}
