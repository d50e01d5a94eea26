/*
 * Holds one prompting argument for a remote command: a default value, optional minimum and maximum
 * limits, and facets whose tags give the labels for the choices. The Dx getters turn each part
 * into a DxObject and use DxNull when a limit or the tags are absent. Only the default value is
 * serialized. writeExternal writes a presence flag, then the value's type code, then the value
 * itself. readExternal reads them back in the same order, using the type code to create the right
 * DataSpecies through DsTable.
 */
package tridium.foundation.node;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.datax.DxObject;
import tridium.datax.types.DxNull;
import tridium.foundation.DataSpecies;
import tridium.foundation.DsTable;
import tridium.foundation.FacetValues;
import tridium.foundation.tags.DsBooleanEnumTags;

/**
 * NodeCommandArg defines prompting arguments used by remote commands.
 */
public class
    NodeCommandArg
    implements NodeConst, Externalizable
{

  /////////////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////////////

  private DataSpecies defaultValue;
  /**
   * The limits and the facets are not serialized. On an instance read through readExternal after
   * the no-arg constructor, they remain null.
   */
  private DataSpecies minLimit;
  private DataSpecies maxLimit;
  private FacetValues fv;

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the default value.
   */
  public DataSpecies getDefaultValue()
  {
    return defaultValue;
  }

  public void setDefaultValue(DataSpecies newDefault)
  {
    defaultValue = newDefault;
  }

  /**
   * Get the min limit.
   */
  public DataSpecies getMinLimit()
  {
    return minLimit;
  }

  /**
   * Get the max limit.
   */
  public DataSpecies getMaxLimit()
  {
    return maxLimit;
  }

  /**
   * Get the facets, which hold the tags for the choices.
   */
  public FacetValues getFacets()
  {
    return fv;
  }

  public void setFacets(FacetValues fv)
  {
    this.fv = fv;
  }

////////////////////////////////////////////////////////////////
//  DxObject support
////////////////////////////////////////////////////////////////

  public DxObject getDxDefaultValue() { return defaultValue.toDxObject(); }

  public DxObject getDxTags()
  {
    // If the facets or their tags are null, the result is a fresh DxNull rather than null.
    return ((fv != null) && (fv.getTags() != null)) ? fv.getTags().toDxObject()
                                                    : (DxObject)new DxNull();
  }
  public DxObject getDxMinLimit() { return minLimit == null ? (DxObject)new DxNull() : minLimit.toDxObject(); }
  public DxObject getDxMaxLimit() { return maxLimit == null ? (DxObject)new DxNull() : maxLimit.toDxObject(); }

////////////////////////////////////////////////////////////////
//  Convenience
////////////////////////////////////////////////////////////////

  public String getActiveText()
  {
    // The cast requires the tags to be DsBooleanEnumTags; any other tag type throws
    // ClassCastException. Without tags the label falls back to "true".
    if ((fv != null) && (fv.getTags() != null))
      return ((DsBooleanEnumTags) fv.getTags()).getActive();
    else
      return "true";
  }

  public String getInactiveText()
  {
    if ((fv != null) && (fv.getTags() != null))
      return ((DsBooleanEnumTags) fv.getTags()).getInactive();
    else
      return "false";
  }


////////////////////////////////////////////////////////////////
// Externalizable
////////////////////////////////////////////////////////////////


  /**
   * Write the CommandArgument to an external stream.
   */
  public final void writeExternal(ObjectOutput o)
  throws IOException
  {
    // The presence flag comes first so that readExternal can skip the body when there is no
    // default. The write order must mirror readExternal.
    o.writeBoolean(defaultValue != null);
    if(defaultValue != null)
    {
      o.writeInt(defaultValue.getTypeCode());
      defaultValue.writeExternal(o);
    }
  }

  /**
   * Read the CommandArgument from an external stream.
   */
  public final void readExternal(ObjectInput i)
  throws IOException, ClassNotFoundException
  {
    if(i.readBoolean())
    {
      // The type code is read before the value because it selects the concrete DataSpecies class
      // that then decodes the remaining bytes.
      defaultValue = DsTable.newInstance(i.readInt());
      defaultValue.readExternal(i);
    }
  }


////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public NodeCommandArg()
  {
  }

  public NodeCommandArg(DataSpecies defaultValue)
  {
    // The limits are left null, which getDxMinLimit and getDxMaxLimit map to DxNull.
    this(defaultValue, null, null);
  }

  public NodeCommandArg(DataSpecies defaultValue,
                        DataSpecies minLimit,
                        DataSpecies maxLimit)
  {
    this.defaultValue = defaultValue;
    this.minLimit = minLimit;
    this.maxLimit = maxLimit;
  }
}
