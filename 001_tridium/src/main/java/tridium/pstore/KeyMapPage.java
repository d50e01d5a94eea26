package tridium.pstore;

import java.io.IOException;

/**
 * Holds fixed-size records mapping an object key to a class name index and the head page of its
 * data, kept in three parallel arrays that are written to and read from the page content in order.
 */
public class KeyMapPage extends Page {
  
///////////////////////////////////////////////////////////////////////////
// Write/Read
///////////////////////////////////////////////////////////////////////////

  public void doPreWrite() throws IOException
  {
    // Each record is an int, a short and an int, 10 bytes, matching numRecords = contentSize/10.
    for(int i=0; i<keys.length; ++i) 
    {
      writeInt(keys[i]);
      writeShort(names[i]);
      writeInt(pages[i]);
    }    
  }  

  public void doPostRead() throws IOException
  {
    for(int i=0; i<keys.length; ++i)
    {
      keys[i]  = readInt();
      names[i] = readShort();
      pages[i] = readInt();
    }
  }  

///////////////////////////////////////////////////////////////////////////
// Access
///////////////////////////////////////////////////////////////////////////

  public void clear()
  {
    for(int i=0; i<keys.length; ++i) keys[i] = pages[i] = names[i] = -1;
    full = false;
  }
  
  int newKey(int key, int name, int page)
  {
    if (full) return -1;
    
    for(int i=0; i<numRecords; ++i)
    {
      // A slot is free when its page is -1; clear and freeKey reset all three fields to -1.
      if (pages[i] == -1)
      {
        keys[i] = key;
        names[i] = name;
        pages[i] = page;
        return i;
      }
    }
    
    // full stays set until clear or freeKey, so later calls return -1 at once.
    full = true;
    return -1;  
  }
  
  void freeKey(int index)
  {
    keys[index] = pages[index] = names[index] = -1;
    full = false;
  }

  public String getTypeString()
  {
    return "KeyMapPage";
  }
  
  public void dump()
  {
    for(int i=0; i<keys.length; ++i)
    {
      String s = keys[i]+" ("+names[i]+") = "+pages[i];
      System.out.print("  " + s);
      if (i % 4 ==0) System.out.println("");
    }
  }

  public KeyMapPage(PStore store, int pageNumber)
  {
    super(store, pageNumber);
    // Any remainder under 10 bytes is left unused.
    this.numRecords = contentSize/10;
    this.keys  = new int[numRecords];
    this.names = new int[numRecords];
    this.pages = new int[numRecords];
  }
  
   final int numRecords;
   final int[] keys;
   final int[] names;
   final int[] pages;
   boolean full = false;
  

}
