/*
 * Holds a password string that is masked in text and compared by plain string equality. It passes
 * through Encrypt when written to or read from a stream. Any change to the stream form must keep
 * encrypt on write paired with decrypt on read.
 */
package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.util.Encrypt;

/**
 * DsPassword wraps a password string.
 *
 */
public final class DsPassword
  extends DataSpecies
{
  ///////////////////////////////////////////////////////////////
  // Properties
  ///////////////////////////////////////////////////////////////

  /**
   * Get the password.
   */
  public final String getPassword() { return password; }

  /**
   * Set the password.
   */
  public final void setPassword(String password) { this.password = password; }

  /**
   * Return true if the password equals the specified string using
   * standard <code>equals</code> logic for a <code>String</code>.
   * If the specified string is null, then return false.
   */
  public final boolean passwordEquals(String that)
  {
    // A null argument returns false before any comparison is made.
    if (that == null) return false;
    return password.equals(that);
  }

  ///////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////

  public DsPassword() { password = ""; }
  public DsPassword(String password) { this.password = password; }

  ///////////////////////////////////////////////////////////////
  // Convenience API
  ///////////////////////////////////////////////////////////////

  public final int getTypeCode()
  {
    return 55;
  }

  ///////////////////////////////////////////////////////////////
  // Object
  ///////////////////////////////////////////////////////////////

  public final boolean equals(Object obj)
  {
    if (obj == null) return false;
    try
    {
      // A non-password argument makes the cast throw; the exception is caught and turned into
      // false.
      DsPassword that = (DsPassword)obj;
      return that.password.equals(this.password);
    }
    catch (ClassCastException ex) { return false; }
  }

  public final Object clone()
  {
    return new DsPassword(this.password);
  }

  public final void copyFrom(Object obj)
  {
    // Any argument that is not a DsPassword throws ClassCastException.
    this.password = ((DsPassword)obj).password;
  }

  public final String toString(FacetValues fv)
  {
    // Always six asterisks, whatever the stored value, so the output shows neither the text nor
    // its length.
    return "******";
  }

  public final String getEditorClassName()
  {
    return "tridium.ui.editors.DsPasswordEditor";
  }

  ///////////////////////////////////////////////////////////////
  // Externalizable
  ///////////////////////////////////////////////////////////////

  public final void writeExternal(ObjectOutput out) throws IOException
  {
    // The stored text is encrypted before writeUTF, and readExternal decrypts what it reads.
    out.writeUTF(Encrypt.encrypt(password));
  }

  public final void readExternal(ObjectInput in) throws IOException
  {
    this.password = Encrypt.decrypt(in.readUTF());
  }

  ///////////////////////////////////////////////////////////////
  // DataSpecies
  ///////////////////////////////////////////////////////////////

  public final DataSpeciesInfo getInfo() { return info; }



  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////

  private String password;
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(DsPassword.class);

  static
  {
    // Not program accessible; the single password property backs getPassword and setPassword.
    info.setProgramAccessible(false);

    info.add("password", 9, 1024);
  }


}
