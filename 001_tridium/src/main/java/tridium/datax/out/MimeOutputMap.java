/*
 * Keeps a static table that maps each MimeType to the DxOutput class that writes it and to that
 * class's file extension. The static block fills the table once when the class loads. write then
 * creates a new writer for each call, so writer state such as the current set is never shared
 * between calls. For an unmapped type, getFileExtension and write throw IllegalArgumentException;
 * supportsMimeType lets callers check first.
 */
package tridium.datax.out;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import tridium.datax.DxSet;
import tridium.nre.util.MimeConst;
import tridium.nre.util.MimeType;

/**
 * MimeOutputMap maps a DxOutput type to its MimeType.
 *
 */
public class MimeOutputMap
{
  ////////////////////////////////////////////////////////////////
  // Static Initialization
  ////////////////////////////////////////////////////////////////
  
  static
  {
    try
    {
      formats = new Hashtable(21);
      // Each class is loaded at most once and cached in its static field. The CSV class is reused
      // for both TEXT_PLAIN and TEXT_CSV.
      put(MimeConst.TEXT_PLAIN, MimeOutputMap.csvOutputClass  != null ? MimeOutputMap.csvOutputClass  : (csvOutputClass  = loadClass("tridium.datax.out.CsvDxOutput")));
      put(MimeConst.TEXT_HTML,  MimeOutputMap.htmlOutputClass != null ? MimeOutputMap.htmlOutputClass : (htmlOutputClass = loadClass("tridium.datax.out.HtmlDxOutput")));
      put(MimeConst.TEXT_XML,   MimeOutputMap.xmlOutputClass  != null ? MimeOutputMap.xmlOutputClass  : (xmlOutputClass  = loadClass("tridium.datax.out.XmlDxOutput")));
      put(MimeConst.TEXT_CSV,   MimeOutputMap.csvOutputClass  != null ? MimeOutputMap.csvOutputClass  : (csvOutputClass  = loadClass("tridium.datax.out.CsvDxOutput")));
      put(MimeConst.TEXT_TSV,   MimeOutputMap.tsvOutputClass  != null ? MimeOutputMap.tsvOutputClass  : (tsvOutputClass  = loadClass("tridium.datax.out.TsvDxOutput")));
      put(MimeConst.DATAX,MimeOutputMap.dataxOutputClass      != null ? MimeOutputMap.dataxOutputClass : (dataxOutputClass = loadClass("tridium.datax.out.DataxDxOutput")));
    }
    catch (Exception e) 
    { 
      // loadClass throws NoClassDefFoundError, which is an Error and not caught here, so a missing
      // class makes the class initialization itself fail.
      e.printStackTrace();
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////
 
  public Enumeration keys()
  {
    return formats.keys();
  }

  public boolean supportsMimeType(MimeType type)
  {
    return formats.get(type) != null;
  }
  
  public String getFileExtension(MimeType type)
  {
    return getFormat(type).ext;
  }
  
  public void write(OutputStream out, MimeType type, DxSet set)
    throws Exception
  {
    // Every writer class needs an accessible no-argument constructor. Instantiation failures reach
    // the caller through the declared Exception.
    DxOutput writer = (DxOutput)getFormat(type).cls.newInstance();
    writer.write(out, set);
  }
  
  ////////////////////////////////////////////////////////////////
  // Format
  ////////////////////////////////////////////////////////////////

  static class Format
  {
    Class cls;
    String ext;
  }

  private final Format getFormat(MimeType type)
  {
    Format f = (Format)formats.get(type);
    // Rejects any type that was never registered or whose registration failed in put.
    if (f == null) throw new IllegalArgumentException("MIME type unsupported: " + type);
    return f;
  }

  private static final void put(MimeType type, Class cls)
  {
    try
    {
      // A throwaway instance is created only to read its extension. If construction fails, the
      // exception is printed and the type is left out, so supportsMimeType reports false for it.
      DxOutput w = (DxOutput)cls.newInstance();
      Format f = new Format();
      f.cls = cls;
      f.ext = w.getFileExtension();
      formats.put(type, f);
    }
    catch (Exception e) { e.printStackTrace(); }
  }
  
  static Class loadClass(String className)
  {
    // Turns the checked lookup failure into an unchecked error so it can be used inside the
    // ternary expressions of the static block.
    try { return Class.forName(className); }
    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }   
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static Hashtable formats;
  private static Class csvOutputClass;
  private static Class htmlOutputClass;
  private static Class xmlOutputClass;
  private static Class tsvOutputClass;
  private static Class dataxOutputClass;
}
