/*
 * Exposes a foundation Enum's ordinal, tag and text; list wraps every entry returned by toArray in
 * a new EnumApi.
 */
package tridium.api;

public class EnumApi {

  public int getOrdinal() { return enum_.ordinal; }
  public String getTag() { return enum_.tag; }
  public String toString() { return enum_.toString(); }

  public EnumApi[] list() {
    tridium.foundation.Enum[] a = enum_.toArray();
    EnumApi[] x = new EnumApi[a.length];
    for (int i=0; i<x.length; ++i) {
      x[i] = new EnumApi();
      x[i].enum_ = a[i];
    }
    return x;
  }

  tridium.foundation.Enum enum_;
}
