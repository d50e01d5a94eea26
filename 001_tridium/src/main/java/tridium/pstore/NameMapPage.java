package tridium.pstore;

import java.io.IOException;

/**
 * Holds a list of class names whose position, counted across the run of name pages, is the name
 * index; the serialized form is the count, the full flag, then each string.
 */
public class NameMapPage extends Page {

///////////////////////////////////////////////////////////////////////////
// Write/Read
///////////////////////////////////////////////////////////////////////////

  public void doPreWrite() throws IOException
  {
    writeShort(num);
    writeBoolean(isFull);
    for(int i=0; i<num; ++i) writeString(names[i]);
  }  

  public void doPostRead() throws IOException
  {
    num = readShort();
    // isFull is persisted so that, after reopening, addNewName skips pages already marked full.
    isFull = readBoolean();
    names = new String[num];
    for(int i=0; i<num; ++i) names[i] = readString();
  }

///////////////////////////////////////////////////////////////////////////
// Access
///////////////////////////////////////////////////////////////////////////
  
  public void clear()
  {
    num = 0;
    isFull = false;
  }

  public boolean fits(String s)
  {
    if (len == -1)
    {
      // 3 covers the count and full flag written before the strings; the total is cached in len
      // and kept current by add.
      len = 3;
      for(int i=0; i<num; ++i) len += writeStringSize(names[i]);
    }
      
    // Strictly less than contentSize, so a page is never filled to its last byte.
    return writeStringSize(s) + len < contentSize;
  }
  
  public void add(int index, String name)
  {
    if (names == null)
    {
      names = new String[10];
    }
    else if (names.length >= num)
    {
      String[] temp = new String[num+8];
      System.arraycopy(names, 0, temp, 0, num);
      names = temp;
    }
    
    names[num++] = name;
    if (len != -1) len += writeStringSize(name);
  }
  
  public String getTypeString()
  {
    return "NameMapPage";
  }

  public void dump(int startIndex)
  {
    System.out.println(this);
    
    for(int i=0; i<num; ++i)
    {
      System.out.println("  " + (startIndex+i) + ": " + names[i]);      
    }
  }

  public NameMapPage(PStore store, int pageNumber)
  {
    super(store, pageNumber);
  }
  
  int num;
  boolean isFull = false;
  String[] names;
  int len = -1;

}
