package tridium.pstore;

import java.io.Externalizable;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import tridium.foundation.ErrorCodes;
import tridium.foundation.TRuntimeException;
import tridium.foundation.net.TObjectInputStream;
import tridium.foundation.net.TObjectOutputStream;
import tridium.foundation.node.Node;
import tridium.nre.util.IntHashtable;

/**
 * The PStore class is a page based primitive object persistance engine.
 * PStore has a plugable storage mechanism.  The default storage mechanism
 * can be found in FilePStore.
 *
 */
public abstract class PStore implements ErrorCodes
{
  /**
   * Check if a an object is already stored with
   * the specified integer key.
   *
   * @throws PStoreException if fails to check pstore
   */
  public boolean exists(int key)
    throws PStoreException
  {
    try
    {
      checkOpen();
      // Only the in-memory table is consulted; it is filled from the key map when the store is
      // opened.
      return (KeyMapEntry)keyTable.get(key) != null;
    }
    catch(Throwable e)
    {
      throw new PStoreException(600, e);
    }
  }

  /**
   * Read an object previously created with the
   * specified integer key.  If no object is
   * found with the specified key, then null
   * is returned.
   *
   * @param key  unique key for object to read
   * @return  reference to uninitialized instance or null if not found
   * @throws PStoreException if fails to read pstore
   */
  public Externalizable read(int key)
    throws PStoreException
  {
    try
    {
      checkOpen();

      // lookup key
      KeyMapEntry entry = (KeyMapEntry)keyTable.get(key);
      if (entry == null) return null;

      // read and return the page run
      Page head = readRun(entry.page);
      // The class comes from the name map; the instance is created before its fields are streamed
      // in.
      Externalizable object = onReadNewInstance(entry.cls);
      readFromPages(head, object);
      return object;
    }
    catch(IOException e)            { throw new PStoreException(601, e); }
    catch(ClassNotFoundException e) { throw new PStoreException(602, e); }
    catch(InstantiationException e) { throw new PStoreException(603, e); }
    catch(IllegalAccessException e) { throw new PStoreException(604, e); }
    catch(Throwable e)
    {
      e.printStackTrace();
      throw new PStoreException(600, e);
    }
  }

  /**
   * Create a persistent object
   *
   * @param key  unique key used to identify object
   * @param object  object to persist
   * @throws PStoreException if fails to write pstore
   */
  public void create(int key, Externalizable object)
    throws PStoreException
  {
    try
    {
      checkOpen();

      // verify key not already defined
      if (keyTable.get(key) != null)
        throw new IllegalArgumentException("Key already in pstore " + key);

      // allocate head page, then write out page run
      int head = newPageNumber();
      // Only the head page is allocated here; the page stream is expected to claim further pages
      // as the object grows.
      writeToPages(new Page(this, head), object);

      // create new key map entry
      newKey(key, classToIndex(object.getClass()), head);

      // flush to disk
      flush();
    }
    catch(IOException e) { throw new PStoreException(601, e); }
    catch(Throwable e)  { throw new PStoreException(600, e); }
  }

  /**
   * Update a persistent object
   *
   * @param key  unique key used to identify object
   * @param object  new value for persistent object
   * @throws PStoreException if fails write pstore or object not previously stored
   */
  public void update(int key, Externalizable object)
    throws PStoreException
  {
    try
    {
      checkOpen();

      // lookup key, verify key actually exists
      KeyMapEntry entry = (KeyMapEntry)keyTable.get(key);
      if (entry == null)
        throw new IllegalArgumentException("Key not in pstore " + key);

      // verify matching class
      if (!entry.cls.equals(object.getClass()))
        throw new IllegalArgumentException("Inconsistent classes: " + object.getClass());

      // read the old page run, then overwrite it
      Page head = readRun(entry.page);
      // The existing run is reused and overwritten in place.
      writeToPages(head, object);

      // flush to disk
      flush();
    }
    catch(IOException e) { throw new PStoreException(601, e); }
    catch(Throwable e)  { throw new PStoreException(600, e); }
  }

  /**
   * Delete a persistent object
   *
   * @throws PStoreException if fails to write pstore or object not previously stored
   */
  public void delete(int key)
    throws PStoreException
  {
    try
    {
      checkOpen();

      // lookup key, verify key actually exists
      KeyMapEntry entry = (KeyMapEntry)keyTable.get(key);
      if (entry == null)
        throw new IllegalArgumentException("Key not in pstore " + key);

      // flush to disk
      flush();

      // read the old page run, then free it
      Page head = readRun(entry.page);
      // The key slot is released before its pages, and both changes land in the same final flush.
      freeKey(key);
      freePageRun(head);

      // flush to disk
      flush();
    }
    catch(IOException e) { throw new PStoreException(601, e); }
    catch(Throwable e)  { throw new PStoreException(600, e); }
  }

  /**
   * Return an Enumeration of all the keys used to uniquely identify
   * all persisted objects.
   */
  public Enumeration keys()
  {
    checkOpen();
    return keyTable.keys();
  }

  /**
   * Close this pstore.
   *
   * @throws PStoreException if fails close pstore
   */
  public void closePStore()
    throws Exception
  {
  }

  final void read(Page page) throws IOException
  {
    readPage(page.pageNumber, page.buf);
    page.postRead();
  }

  abstract void readPage(int pageNumber, byte[] in) throws IOException;

  final void write(Page page) throws IOException
  {
    page.preWrite();
    writePage(page.pageNumber, page.buf);
  }

  abstract void writePage(int pageNumber, byte[] out) throws IOException;

  /**
   * Builds the fixed layout: page 0 holds the header, page 1 the first free map, page 2 the first
   * key map and page 3 the first name map.
   */
  void initCreatePStore(int pageSize)
    throws PStoreException, IOException

  {
    // minimum pageSize
    if (pageSize < 128)
      throw new IllegalArgumentException("Min page size is 128");

    // write header page
    this.pageSize = pageSize;
    Page header = new Page(this, HEADER_PAGE);
    header.writeInt(MAGIC_COOKIE);
    header.writeInt(VERSION);
    header.writeInt(pageSize);

    // create fresh free, keys and names maps
    free  = new FreeMapPage(this, FREE_PAGE, 0);
    free.clear();
    // The four fixed pages are marked used so newPageNumber never hands them out.
    free.setPageUsed(HEADER_PAGE, true);
    free.setPageUsed(FREE_PAGE, true);
    free.setPageUsed(KEYS_PAGE, true);
    free.setPageUsed(NAMES_PAGE, true);

    keys  = new KeyMapPage(this, KEYS_PAGE);
    keys.clear();

    names = new NameMapPage(this, NAMES_PAGE);
    names.clear();

    // synch changes to disk
    write(header);
    write(free);
    write(keys);
    write(names);

    // mark as open
    this.isOpen = true;
    // The store is marked open only after all four fixed pages are written.
    onCreatePStore();
  }

  void initOpenPStore()
    throws PStoreException, IOException
  {
    // get and verify header values
    Page header = new Page(this, HEADER_PAGE);
    read(header);
    int magicCookie = header.readInt();
    int version     = header.readInt();
    this.pageSize   = header.readInt();
    // The page size is read before these checks, but it is used only once they pass.
    if (magicCookie != MAGIC_COOKIE)  throw new IOException("invalid pstore (magic cookie)");
    if (version != VERSION)           throw new IOException("invalid pstore (version)");

    // load free, name and key maps
    readFreeMap();
    // Names must load before keys, because registerKey resolves each entry's class through
    // indexToClass.
    readNameMap();
    readKeyMap();

    // mark as open
    this.isOpen = true;
    onOpenPStore();
  }

  /**
   * This method is a hook which is called after the PSTore is
   * created.
   */
  protected void onCreatePStore()
    throws PStoreException, IOException
  {
  }

  /**
   * This method is a hook which is called after the PStore is
   * opened.
   */
  protected void onOpenPStore()
    throws PStoreException, IOException
  {
  }

  /**
   * This method is a hook which is used to create a new instance
   * of the specified Externalizable class.  By default this method
   * invokes the no-arg constructor.
   */
  protected Externalizable onReadNewInstance(Class cls)
    throws Exception
  {
    return (Externalizable)cls.newInstance();
  }

  /**
   * Synch dirty pages with storage.
   */
  protected final void flush() throws PStoreException, IOException
  {
    writeAllDirty();
  }

  /**
   * Forces all buffered contents to be physically stored in the
   * storage device.
   */
  public void sync()
    throws PStoreException
  {
  }

  /**
   * Returns the first free page across the free-map chain, extending the chain when every map is
   * full.
   */
  int newPageNumber()
  {
    // first check for a free page in the free map run
    FreeMapPage freeMapPage  = free;
    FreeMapPage freeMapTail  = null;
    while (freeMapPage != null)
    {
      // check if this free map contains a free page
      int freePage = freeMapPage.getNextFreePage();
      if (freePage != -1)
      {
        // mark page used, mark as dirty, and return
        freeMapPage.setPageUsed(freePage, true);
        dirty(freeMapPage);
        return freePage;
      }

      // advance
      freeMapTail = freeMapPage;
      freeMapPage = (FreeMapPage)freeMapPage.pNext;
    }

    // allocate new free map for tail
    int freeStart   = freeMapTail.last + 1;
    int freePage    = freeStart;
    int freeMapPageNumber = freePage++;

    // allocate new free map page
    FreeMapPage newFreeMap = new FreeMapPage(this, freeMapPageNumber, freeStart);
    newFreeMap.clear();
    newFreeMap.setPageUsed(freeMapPageNumber, true);
    newFreeMap.setPageUsed(freePage, true);
    addToTail(freeMapTail, newFreeMap);

    // return the allocated free page
    return freePage;
  }

  /**
   * Pushes the page onto a singly linked dirty list; the isDirty flag stops a page from being
   * linked twice.
   */
  synchronized void dirty(Page p)
  {
    // if already dirty, then skip
    if (p.isDirty) return;

    // add to written list
    p.isDirty = true;
    p.nextDirty = dirty;
    dirty = p;
  }

  synchronized void writeAllDirty() throws IOException
  {
    while (dirty != null)
    {
      write(dirty);

      // The next page is taken before the flag is cleared so a re-dirty during the walk cannot
      // corrupt the list.
      Page next = dirty.nextDirty;
      dirty.isDirty = false;
      dirty = next;
    }
  }

  void freePageRun(Page head)
  {
    // iterate down all the pages
    while (head != null)
    {
      // get free map page for this page
      FreeMapPage freeMapPage = lookupFreeMapPage(head.pageNumber);

      // free the page
      freeMapPage.setPageUsed(head.pageNumber, false);

      // dirty the free map page
      dirty(freeMapPage);

      // advance to next page
      head = head.pNext;
    }
  }

  void readFreeMap() throws IOException
  {
    free = new FreeMapPage(this, FREE_PAGE, 0);
    read(free);

    // read in whole free map run
    FreeMapPage fmTail = free;
    // Each following map starts at the previous map's last plus one, which matches how
    // newPageNumber lays out the chain.
    while (fmTail.next != -1)
    {
      FreeMapPage fmNext = new FreeMapPage(this, fmTail.next, fmTail.last+1);
      read(fmNext);
      fmTail.pNext = fmNext;
      fmTail = fmNext;
    }
  }

  FreeMapPage lookupFreeMapPage(int page)
  {
    FreeMapPage map = free;
    while (map != null)
    {
      if (map.first <= page && page <= map.last)
      return map;
      map = (FreeMapPage)map.pNext;
    }
    throw new IllegalStateException("No free map for " + page);
  }

  void readNameMap() throws IOException
  {
    // read in whole name map run
    names = new NameMapPage(this, NAMES_PAGE);
    read(names);
    NameMapPage nmTail = names;
    while (nmTail.next != -1)
    {
      NameMapPage nmNext = new NameMapPage(this, nmTail.next);
      read(nmNext);
      nmTail.pNext = nmNext;
      nmTail = nmNext;
    }

    // loop through name map and initialize index to class tables
    for (nmTail=names; nmTail!=null; nmTail=(NameMapPage)nmTail.pNext)
    {
      for(int i=0; i<nmTail.num; ++i)
      {
        // Indexes are assigned by position across the whole chain, so an unresolvable name still
        // uses up its index and keeps later names aligned.
        int nameIndex = nextNameIndex++;
        String name = nmTail.names[i];

        Class cls = null;
        try
        {
          cls = Class.forName(name);
          indexToClass.put(nameIndex, cls);
          classToIndex.put(cls, new Integer(nameIndex));
        }
        catch (Exception e)
        {
          // A class that cannot be found is only logged; keys that use it fail later in
          // registerKey.
          error("Cannot lookup class: " + name);
        }
      }
    }
  }

  Class indexToClass(int index)
  {
    Class cls = (Class)indexToClass.get(index);
    if (cls != null) return cls;
    throw new IllegalStateException("Missing class for: " + index);
  }

  int classToIndex(Class cls)
  {
    Integer index = (Integer)classToIndex.get(cls);
    if (index != null) return index.intValue();
    int nameIndex = addNewName(cls.getName());
    indexToClass.put(nameIndex, cls);
    classToIndex.put(cls, new Integer(nameIndex));
    return nameIndex;
  }

  int addNewName(String name)
  {
    int nameIndex = nextNameIndex++;
    NameMapPage head = names;
    NameMapPage tail = null;
    while(head != null)
    {
      if (!head.isFull && head.fits(name))
      {
        head.add(nameIndex, name);
        dirty(head);
        return nameIndex;
      }

      tail = head;
      head = (NameMapPage)head.pNext;
    }

    // The last page is marked full only when no page could take the name.
    tail.isFull = true;
    // append a new name map page
    int namePage = newPageNumber();
    NameMapPage nmNew = new NameMapPage(this, namePage);
    nmNew.clear();
    nmNew.add(nameIndex, name);
    addToTail(tail, nmNew);
    return nameIndex;
  }

  void readKeyMap() throws IOException
  {
    // read in whole key map run
    keys  = new KeyMapPage(this, KEYS_PAGE);
    read(keys);
    KeyMapPage kmTail = keys;
    while (kmTail.next != -1)
    {
      KeyMapPage kmNext = new KeyMapPage(this, kmTail.next);
      read(kmNext);
      kmTail.pNext = kmNext;
      kmTail = kmNext;
    }

    // register each entry
    for (kmTail=keys; kmTail!=null; kmTail=(KeyMapPage)kmTail.pNext)
    {
      for (int i=0; i<kmTail.keys.length; ++i)
      {
        if (kmTail.pages[i] != -1)
          registerKey(kmTail, i);
      }
    }
  }

  void newKey(int key, int name, int head)
  {
    // lookup key map page where there is room
    KeyMapPage head2 = keys;
    KeyMapPage tail  = null;
    while (head2 != null)
    {
      int slot = head2.newKey(key, name, head);
      if (slot >= 0)
      {
        registerKey(head2, slot);
        dirty(head2);
        return;
      }

      tail  = head2;
      head2 = (KeyMapPage)head2.pNext;
    }

    // none found, allocate a new key map page
    int keysPage = newPageNumber();
    KeyMapPage newKeys = new KeyMapPage(this, keysPage);
    newKeys.clear();
    // A freshly cleared page always has a free slot, so the returned slot is 0.
    registerKey(newKeys, newKeys.newKey(key, name, head));
    addToTail(tail, newKeys);
  }

  void freeKey(int key)
  {
    KeyMapEntry entry = (KeyMapEntry)keyTable.get(key);
    entry.mapPage.freeKey(entry.mapIndex);
    dirty(entry.mapPage);
    keyTable.remove(key);
  }

  void registerKey(KeyMapPage mapPage, int mapIndex)
  {
    int key = mapPage.keys[mapIndex];
    try
    {
      KeyMapEntry entry = new KeyMapEntry();
      entry.key      = key;
      entry.cls      = indexToClass(mapPage.names[mapIndex]);
      entry.page     = mapPage.pages[mapIndex];
      entry.mapPage  = mapPage;
      entry.mapIndex = mapIndex;
      keyTable.put(key, entry);
    }
    catch (Exception e)
    {
      // A key whose class index is unknown is logged and left out of keyTable, so it appears
      // absent.
      error("Cannot add key entry: " + key, e);
    }
  }

  /**
   * Get size of sector when writing to disk.  pstore
   * never writes/reads more than a page size.
   */
  final int getPageSize()
  {
    return pageSize;
  }

  void writeToPages(Page head, Externalizable object)
    throws IOException
  {
    PageOutputStream pos = new PageOutputStream(this, head);
	TObjectOutputStream oos = new TObjectOutputStream(pos);
    if (object instanceof Node)
    {
      Node n = (Node)object;
      // Node objects use the versioned overload with version 4; readFromPages must use the same
      // version.
      n.writeExternal(oos, 4);
    }
    else
    {
      object.writeExternal(oos);
    }
    oos.flush();
  }

  void readFromPages(Page head, Externalizable object)
    throws ClassNotFoundException, IOException
  {
    PageInputStream pis = new PageInputStream(head);
	TObjectInputStream ois = new TObjectInputStream(pis);
    if (object instanceof Node)
    {
      Node n = (Node)object;

      try
      {
        n.readExternal(ois, 4);
      }
      catch(IOException exception)
      {
        throw new TRuntimeException(605, new Object[] { n }, exception);
      }
    }
    else
    {
      object.readExternal(ois);
    }
  }

  void checkOpen()
  {
    if (!isOpen)
    {
      throw new IllegalStateException("PStore not open yet!");
    }
  }

  void dumpRun(String title, Page head)
  {
    System.out.println(title);
    while (head != null)
    {
      head.dump();
      head = head.pNext;
    }
  }

  Page readRun(int pageNumber) throws IOException
  {
    try
    {
      // first page in run
      Page head = new Page(this, pageNumber);
      read(head);

      // link the whole run
      Page tail = head;
      while (tail.next != -1)
      {
        Page next = new Page(this, tail.next);
        read(next);
        tail.pNext = next;
        tail = next;
      }
      return head;
    }
    catch (OutOfMemoryError x)
    {
      // A corrupt next link can chain pages until memory runs out; this reports it as an
      // IOException.
      throw new IOException("OutOfMemory in PStore.readRun: corrupt pstore");
    }
  }

  Page readRunWithKey(int key)
    throws IOException
  {
    KeyMapEntry entry = (KeyMapEntry)keyTable.get(key);
    return readRun(entry.page);
  }

  void addToTail(Page tail, Page add)
  {
    // link each page tail to add
    tail.next  = add.pageNumber;
    tail.pNext = add;

    // add page to dirty tables
    dirty(tail);
    dirty(add);
  }

  private final void error(String msg)
  {
    error(msg, null);
  }

  private final void error(String msg, Throwable e)
  {
    System.out.println("ERROR: " + msg);
    if (e != null) e.printStackTrace();
  }

  private static final int MAGIC_COOKIE = 781229;
  private static final int VERSION      = 1;

  // pages in a file
  private static final int HEADER_PAGE = 0;
  private static final int FREE_PAGE   = 1;
  private static final int KEYS_PAGE   = 2;
  private static final int NAMES_PAGE  = 3;

  // low level caches
  FreeMapPage free  = null;
  KeyMapPage keys   = null;
  NameMapPage names = null;  
  private Page dirty = null;
  private int pageSize = 256;
  private IntHashtable indexToClass = new IntHashtable(); // class lookup by name index
  private Hashtable classToIndex    = new Hashtable();    // name index lookup by class
  private int nextNameIndex;                              // next index in name map
  private IntHashtable keyTable     = new IntHashtable(); // KeyMapEntry lookup by key
  private boolean isOpen = false;

  static class KeyMapEntry
  {
    int key;
    Class cls;
    int page;
    KeyMapPage mapPage;
    int mapIndex;
  }
 
}
