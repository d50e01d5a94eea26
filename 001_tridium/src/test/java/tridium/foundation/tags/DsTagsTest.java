package tridium.foundation.tags;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import tridium.foundation.FacetValues;
import tridium.foundation.net.TObjectInputStream;
import tridium.foundation.net.TObjectOutputStream;

/**
 * Tags written inside FacetValues come back as the same DsTags subclass, found by type code.
 */
public class DsTagsTest
{
  @Test
  public void tagsRoundTripThroughFacetValues() throws Exception
  {
    DsIntegerEnumTags tags = DsIntegerEnumTags.newOffOnFast();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    TObjectOutputStream out = new TObjectOutputStream(bytes);
    new FacetValues(tags).writeExternal(out);
    out.flush();

    FacetValues read = new FacetValues();
    read.readExternal(new TObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertTrue(read.getTags() instanceof DsIntegerEnumTags);
    assertEquals(tags, read.getTags());
  }
}
