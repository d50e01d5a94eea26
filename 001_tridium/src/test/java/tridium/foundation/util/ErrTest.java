package tridium.foundation.util;

import static org.junit.Assert.*;

import org.junit.Test;

import tridium.foundation.ErrorCodes;
import tridium.foundation.TIllegalArgumentException;

/**
 * Err: code text from the subsystem error file, and the exception text built on it.
 */
public class ErrTest
{
  @Test
  public void exceptionTextUsesTheErrorFile()
  {
    assertEquals("Property not found", Err.codeToString(ErrorCodes.E_PROP_NOT_FOUND));
    assertEquals("tridium.foundation.TIllegalArgumentException: Property not found (103): x",
                 new TIllegalArgumentException(103, "x").toString());
  }

  @Test
  public void unknownCodeFallsBackToTheNumber()
  {
    assertEquals("Error 99", Err.codeToString(99));
  }
}
