/*
 * Drives a DxSet through a series of callbacks. write stores the set and calls startSet, then for
 * each row calls startRow, routeElement for each element, and endRow, and finally calls endSet.
 * routeElement picks a typed write method from each element's type code. For boolean and integer
 * columns whose metadata has a "tags" attribute, it also looks up a tag string. Unless a subclass
 * overrides them, the typed methods all end in the abstract writeElement.
 */
package tridium.datax.out;

import java.io.IOException;
import java.io.OutputStream;

import tridium.datax.DxException;
import tridium.datax.DxObject;
import tridium.datax.DxSet;
import tridium.datax.DxSetMetaData;
import tridium.datax.types.DxBoolean;
import tridium.datax.types.DxBooleanTags;
import tridium.datax.types.DxFloat;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxIntegerTags;

/**
 * AbstractDxOutput implements the DxOutput interface and handles routing of 
 * each DxObject to the appropriate write method.
 *
 */
public abstract class AbstractDxOutput
  implements DxOutput
{
  /////////////////////////////////////////////////////////////////
  // Write API
  /////////////////////////////////////////////////////////////////
  
  public void write(OutputStream out, DxSet set)
    throws IOException, DxException
  {
    // routeElement reads column metadata through this field, so it only works while write is
    // running. The field is cleared again at the end of write.
    this.set = set;
    startSet(out);

    for (int r = 0; r < set.getRowCount(); r++)
    {
      startRow();
      // The element's position within the row is the column index used for metadata lookups.
      DxObject[] row = set.getRow(r).getElements();
      for (int e = 0; e < row.length; e++)
        routeElement(e, row[e]);
      endRow();
    }
    endSet();
    this.set = null;
  }
  
  /**
   * These hooks do nothing here; subclasses override them to open and flush their own writer and
   * to emit set and row markup.
   */
  public void startSet(OutputStream out) throws IOException, DxException {}
  public void endSet() throws IOException, DxException {}
  
  public void startRow() throws IOException, DxException {}
  public void endRow()   throws IOException, DxException {}
  
  /////////////////////////////////////////////////////////////////
  // Routing API
  /////////////////////////////////////////////////////////////////
  
  public abstract void writeElement(int index, DxObject element, String tags) throws DxException, IOException;
  
  public void routeElement(int index, DxObject element)
    throws IOException, DxException
  {
    // Stays null when the column has no tags attribute, and every write method treats null as "no
    // tag".
    String tagDisc = null;
    // The metadata is fetched from the stored set, so calling this method outside write fails on
    // the null field.
    DxSetMetaData md = set.getMetaData();
    
    int ordinal = element.type;
    
    switch (ordinal)
    {
      // Codes 4 and 12 share the tag lookup, which gives the active text for true and the inactive
      // text for false; the code then decides between the plain and status writer.
      case 4:   // boolean
      case 12:  // boolean with status
        DxBooleanTags btags = (DxBooleanTags)md.getColumnAttribute(index, "tags");
        if (btags != null)
        {
          boolean b = element.getBoolean();
          tagDisc = b ? btags.getActive() : btags.getInactive();
        }
        
        if (ordinal == 4)
          writeBoolean(index, element, tagDisc);
        else
          writeBooleanStatus(index, element, tagDisc);
        break;
      
      case 5:   // integer
      case 13:  // integer with status
        // Integer codes 5 and 13 ask getTag for the text that matches the element's int value.
        DxIntegerTags itags = (DxIntegerTags)md.getColumnAttribute(index, "tags");
        if (itags != null)
        {
          int i = element.getInt();
          tagDisc = itags.getTag(i);
        }
        
        if (ordinal == 5)
          writeInt(index, element, tagDisc);
        else
          writeIntegerStatus(index, element, tagDisc);
        break;
      
      // Float codes get no tag lookup, so neither float writer receives tags.
      case 14:  // float with status
        writeFloatStatus(index, element);
        break;
        
      case 7:   // float
        writeFloat(index, element);
        break;
        
      case 10:  // timestamp
        writeTimestamp(index, element);
        break;
        
      case 11:  // status flags
        writeStatusFlags(index, element);
        break;
        
      // Any unlisted type code goes straight to writeElement with no tag.
      default:
        writeElement(index, element, null);
        break;
    }
  }
  
  public void writeBoolean(int index, DxObject element, String tags)
    throws IOException, DxException
  {
    writeElement(index, element, tags);
  }
  
  public void writeFloat(int index, DxObject element)
    throws IOException, DxException
  {
    writeElement(index, element, null);
  }
  public void writeInt(int index, DxObject element, String tags)
    throws IOException, DxException
  {
    writeElement(index, element, tags);
  }
  public void writeTimestamp(int index, DxObject element)
    throws IOException, DxException
  {
    writeElement(index, element, null);
  }

  public void writeStatusFlags(int index, DxObject element)
    throws IOException, DxException
  {
    writeElement(index, element, null);
  }

  /**
   * A status element produces two writes at the same index: its value, then its status flags. A
   * delimited format therefore emits two fields for one such column.
   */
  public void writeBooleanStatus(int index, DxObject element, String tags)
    throws IOException, DxException
  {
    // Rewrapping the value as a plain DxBoolean means an overridden writeBoolean only ever sees a
    // non-status element.
    DxBoolean bool = new DxBoolean(element.getBoolean());
    writeBoolean(index, bool, tags);
    writeStatusFlags(index, element.getStatusFlags());
  }
  public void writeIntegerStatus(int index, DxObject element, String tags)
    throws IOException, DxException
  {
    DxInteger integer = new DxInteger(element.getInt());
    writeInt(index, integer, tags);
    writeStatusFlags(index, element.getStatusFlags());
  }
  public void writeFloatStatus(int index, DxObject element)
    throws IOException, DxException
  {
    // Same split as the boolean and integer status variants, minus the tag, since floats have
    // none.
    DxFloat Float = new DxFloat(element.getFloat());
    writeFloat(index, Float);
    writeStatusFlags(index, element.getStatusFlags());
  }
  
  /////////////////////////////////////////////////////////////////
  // Info API
  /////////////////////////////////////////////////////////////////

  /**
   * Get the recommended file extension to use to save the content 
   * directly written directly MimeType of this DxOutput.
   */
  public abstract String getFileExtension();  
  
/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  protected DxSet set;
}
