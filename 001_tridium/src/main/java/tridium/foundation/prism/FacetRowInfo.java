package tridium.foundation.prism;

import tridium.datax.DxObject;
import tridium.datax.types.DxHomogeneousArray;
import tridium.datax.types.DxNull;
import tridium.datax.types.DxString;
import tridium.foundation.enum_.EngUnitsEnum;

/**
 *  FacetRowInfo is a container for the facet values to insert 
 *  into our facet table.
 */
class FacetRowInfo
{
  /**
   * The defaults describe a row with no tags, no units, no commands and an empty source swid.
   */
  DxObject tags = new DxNull();
  int units = EngUnitsEnum.NO_UNITS.id;
  DxHomogeneousArray cmdIds = new DxHomogeneousArray();
  DxHomogeneousArray cmdSubIds = new DxHomogeneousArray();
  DxHomogeneousArray cmdNames = new DxHomogeneousArray();
  DxHomogeneousArray cmdFlags = new DxHomogeneousArray();
  DxString srcSwid = new DxString("");
}
