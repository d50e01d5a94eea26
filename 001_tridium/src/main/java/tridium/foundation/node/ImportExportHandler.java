package tridium.foundation.node;

import tridium.foundation.DataSpecies;

public interface ImportExportHandler {

  /**
  * Return the property value to transmit to the other database as either
  * a float or an int type.
  */
  public DataSpecies getForExport(Node node, int propertyIndex)
    throws Exception;

  /**
  * Set the property with the new value.  Note that the value can either
  * float or int type.
  */
  public void setForImport(Node node, int propertyIndex, DataSpecies value,
    int priLevel) throws Exception;

}
