/*
 * A bitmap of which pages are in use, one bit per page for the range first..last. getNextFreePage
 * hands out clear bits in a round-robin scan, remembering where it stopped and whether the whole
 * range was found used.
 */
package tridium.pstore;

public class FreeMapPage extends Page {

  public void clear()
  {
    for(int i=0; i<contentSize; ++i) buf[headerSize+i] = 0;
    nextFreeCheck = -1;
    full = false;
  }

  public boolean isPageUsed(int page)
  {
    if (page<first || page>last)
      throw new IllegalArgumentException("Page out of range ("+first+"-"+last+"): "+page);
    
    page -= first;
    // Example: with first 0, page 11 gives byte 1 and mask 8 (bit 3).
    int byteOff = page >> 3;
    int bitMask = 1 << (page % 8);

    return (buf[headerSize + byteOff] & bitMask) != 0;
  }

  public void setPageUsed(int page, boolean used)
  {
    if (page<first || page>last)
      throw new IllegalArgumentException("Page out of range ("+first+"-"+last+"): "+page);

    page -= first;
    int byteOff = page >> 3;
    int bitMask = 1 << (page % 8);

    if (used)
    {
      buf[headerSize + byteOff] |= bitMask;
    }
    else
    {
      buf[headerSize + byteOff] &= ~bitMask;
      // since freed, set nextFreeCheck so it will be
      // found again immediately
      nextFreeCheck = page + first;
      full = false;
    }
  }

  public int getNextFreePage()
  {
    // full is only reset by clear or by freeing a page, so a full map answers -1 without scanning.
    if (full) return -1;

    // initialize nextFreeCheck if needed
    if (nextFreeCheck < first || nextFreeCheck > last)
      nextFreeCheck = first;

    // scan from nextFreeCheck to end
    for (int i=nextFreeCheck; i<=last; ++i)
    {
      if (!isPageUsed(i))
      {
        nextFreeCheck = i+1;
        return i;
      }
    }

    // scan from first to nextFreeCheck
    for (int i=first; i<nextFreeCheck; ++i)
    {
      if (!isPageUsed(i))
      {
        nextFreeCheck = i+1;
        return i;        
      }
    }

    // full
    full = true;
    return -1;
  }

  public String getTypeString()
  {
    return "FreeMapPage";
  }

  public FreeMapPage(PStore store, int pageNumber, int first)
  {
    super(store, pageNumber);
    // contentSize*8 bits cover pages first through first+contentSize*8-1; if contentSize were 200,
    // a map starting at 0 would cover pages 0 to 1599.
    this.numBits = this.contentSize*8-1;
    this.first = first;
    this.last  = first + numBits;
  }

  final int numBits;
  final int first;
  final int last;
  private int nextFreeCheck = -1;
  private boolean full = false;
  
}
