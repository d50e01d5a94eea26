package tridium.foundation;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import tridium.foundation.dataspecies.DsEnum;
import tridium.foundation.dataspecies.DsInteger;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.enum_.PolarityEnum;
import tridium.gx.enum_.GxDirectionEnum;

/**
 * The enum classes FoundationSubsystem registers load by their registered names, so stored
 * enums of each family read back; a stored data species loads byte for byte; a url's parts
 * follow its text.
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

  @Test
  public void storedBytesAboveAsciiLoad()
  {
    // -1 is stored as four 0xFF bytes, which a UTF-8 default charset does not keep.
    DsInteger loaded = new DsInteger();
    loaded.loadFromString(new DsInteger(-1).storeToString());
    assertEquals(new DsInteger(-1), loaded);
  }

  @Test
  public void urlPartsFollowTheUrl()
    throws Exception
  {
    // a directory's name is its last part; a file url keeps its absolute path
    assertEquals("docs", new DsUrl("http://host/docs/").getName());
    DsUrl file = new DsUrl("file:/data/a.txt");
    assertEquals(File.separator + "data" + File.separator + "a.txt", file.getAbsoluteFileName());
    assertEquals("file:/data/a.txt", file.toString(null));

    // a url set anew keeps no view or user of the old one, nor its cached name and hash
    DsUrl url = new DsUrl("http://admin:pw@host/db/x$Sys.a");
    url.setUrl("http://host/db/y");
    assertEquals("http://host/db/y", url.toString(null));
    assertEquals("y", url.getName());
    url.hashCode();
    DsUrl page = new DsUrl("http://host/docs/index.htm");
    url.copyFrom(page);
    assertEquals("htm", url.getExtension());
    assertEquals(page.hashCode(), url.hashCode());

    // a node url made absolute keeps its view, against either kind of base
    DsUrl view = new DsUrl("/db/x$Sys.a");
    assertEquals("http://host/db/x$Sys.a", DsUrl.getAbsoluteUrl(new DsUrl("http://host/"), view).toString(null));
    assertEquals("http://host/db/x$Sys.a", DsUrl.getAbsoluteUrl("http://host/", view).toString(null));
  }

  private static void assertLoads(DsEnum stored, String typeName, Class cls)
  {
    // Loading resolves the stored type code through Sys, which registers the subsystems' enums.
    DsEnum loaded = new DsEnum();
    loaded.loadFromString(stored.storeToString());
    assertEquals(stored, loaded);
    assertEquals(cls, DsTable.nameToEnumSpec(typeName).getTypeClass());
  }
}
