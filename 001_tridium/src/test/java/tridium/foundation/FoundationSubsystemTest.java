package tridium.foundation;

import static org.junit.Assert.*;

import org.junit.Test;

import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.enum_.PolarityEnum;
import tridium.gx.enum_.GxDirectionEnum;

/**
 * The enum classes FoundationSubsystem registers load by their registered names, so stored
 * enums of each family read back.
 */
public class FoundationSubsystemTest
{
  @Test
  public void storedFoundationEnumLoads()
  {
    assertLoads(new DsEnum(PolarityEnum.REVERSE), "PolarityEnum", PolarityEnum.class);
  }

  @Test
  public void storedGxEnumLoads()
  {
    assertLoads(new DsEnum(GxDirectionEnum.WEST), "GxDirectionEnum", GxDirectionEnum.class);
  }

  /**
   * A value stored as a string must load back equal, and the registered name must map to the exact
   * class.
   */
  private static void assertLoads(DsEnum stored, String typeName, Class cls)
  {
    // Loading resolves the stored type code through Sys, which registers the subsystems' enums.
    DsEnum loaded = new DsEnum();
    loaded.loadFromString(stored.storeToString());
    assertEquals(stored, loaded);
    assertEquals(cls, DsTable.nameToEnumSpec(typeName).getTypeClass());
  }
}
