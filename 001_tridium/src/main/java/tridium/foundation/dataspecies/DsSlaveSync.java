package tridium.foundation.dataspecies;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.datax.DxObject;
import tridium.datax.DxTypeMismatchException;
import tridium.datax.types.DxByteArray;
import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;

/**
 *
 * Used internally to track slave sync data. Contents should always
 * be treated as opaque information and should not be examined by external
 * code.
 *
 */
public class DsSlaveSync extends DataSpecies
{

  public DsSlaveSync(){}

  /**
   * The array is kept as given, not copied.
   */
  public DsSlaveSync(byte[] buf){ this.buffer = buf; }

  public byte[] getBuffer(){ return buffer; }

  public int getTypeCode() { return 58; }

  public Object clone()
  {
    DsSlaveSync r = new DsSlaveSync();
    r.copyFrom(this);
    return r;
  }

  /**
   * Shares the array with src rather than copying it, so a clone refers to the same bytes.
   */
  public void copyFrom(Object src)
  { this.buffer = ((DsSlaveSync)src).buffer; }

  public boolean equals(Object obj)
  {
    // Equality here is reference equality on the array, so two arrays with identical contents are
    // not equal unless they are the same array.
    if (obj instanceof DsSlaveSync)
      return (((DsSlaveSync)obj).buffer == this.buffer);
    else
      return false;
  }

  public String toString(FacetValues f) { return "SlaveSync"; }

  public boolean supportsDxObject() { return true; }

  /**
   * The caller must supply remoteRel; the no-argument form always throws.
   */
  public tridium.datax.DxObject toDxObject()
  { throw new IllegalStateException("Use toDxObject(remoteRel)"); }

  public tridium.datax.DxObject toDxObject(String remoteRel)
  {
    // A null remoteRel hands back the buffer as it is.
    if (remoteRel == null)
    {
      return new DxByteArray(buffer);
    }
    else
    {
      // skip the existing backDir string at the start of the buffer
      DataInputStream din = new DataInputStream(
                               new ByteArrayInputStream(buffer));
      // Read errors are swallowed, and if the leading UTF string cannot be read the stream
      // position is left wherever the failed read stopped.
      try { din.readUTF(); } catch(Exception e) { }

      // write the new backDir followed by the rest of the buffer
      ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
      DataOutputStream dout = new DataOutputStream(out);
      int c;
      try
      {
        dout.writeUTF(remoteRel);
        // The bytes after the replaced string are copied one at a time.
        while((c = din.read()) != -1)
          dout.write(c);
      }
      catch(Exception e) { }

      // finish up by converting to a DxByteArray
      return new DxByteArray(out.toByteArray());
    }
  }

  public tridium.foundation.DataSpecies fromDxObject(DxObject object)
    throws DxTypeMismatchException
  {
    // Throws ClassCastException if object is not a DxByteArray.
    return new DsSlaveSync( ((DxByteArray)object).getBuffer() );
  }

  /**
   * Write the serializable form of the object
   * to the specified output stream.
   */
  public void writeExternal(ObjectOutput out)
      throws IOException
  {
  }

  /**
   * Read the serializable form of the object
   * from the specified input stream.
   */
  public void readExternal(ObjectInput in)
      throws IOException
  {
  }

  ////////////////////////////////////////////////////////
  // DataSpeciesable Interface
  ////////////////////////////////////////////////////////

  /**
   * Get metadata for this object
   * (provides dynamic inspection of this class).
   */
  public DataSpeciesInfo getInfo() { return info; }

  /**
   * Helper used to load classes by name.
   */
  static Class loadClass(String classname)
  {
      try { return Class.forName(classname); }
      catch(ClassNotFoundException e)
          { throw new NoClassDefFoundError(e.getMessage()); }
  }

  /** Static metadata for this class */
  protected static final DataSpeciesInfo info;

  /**
   * Starts as an empty array, so toDxObject with a null remoteRel never wraps null on a fresh
   * instance.
   */
  private byte[] buffer = new byte[0];

  /////////////////////////////////////////////////////////
  // Static initializer
  ///////////////////////////////////////////////////////

  static
  {
      info = new DataSpeciesInfo(
          (DsSlaveSync.dsSlaveSyncClass != null) ? DsSlaveSync.dsSlaveSyncClass
                                : (dsSlaveSyncClass = loadClass("tridium.foundation.dataspecies.DsSlaveSync")) );

        info.setProgramAccessible(false);
  }

  private static Class dsSlaveSyncClass;

}
