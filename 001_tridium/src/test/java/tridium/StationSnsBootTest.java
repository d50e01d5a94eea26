package tridium;

import org.junit.Test;

/**
 * The shipped station boots from its config.sns (the /sns start).
 */
public class StationSnsBootTest
{
  @Test public void bootsFromSns()
    throws Exception
  {
    StationBootTest.assertStarted(StationFixture.bootSns());
  }
}
