/*
 * Static helpers that classify and convert int handles using two flag bits. The sign bit marks
 * special system handles, and bit 30 marks user handles that wrap a user id.
 */
package tridium.foundation;

/**
 * Handle encapsulates the core management of Java handles.
 */
public final class Handle
{
/**
 * SPECIAL_BIT is set if a handle is a special system handle.
 */
  public final static int SPECIAL_BIT = -0x80000000;

/**
 * USER_BIT is set if a handle is a special user handle.
 */
  public final static int USER_BIT = 0x40000000;

  /**
   * STATION is 0, so both isSpecial and isUser return false for it.
   */
  public final static int STATION         =  0x00000000;
  /**
   * Each special constant ORs the sign bit (Integer.MIN_VALUE) with a number from 1 to 11, so all
   * of them are negative; UNKNOWN is -2147483647.
   */
  public final static int UNKNOWN         =  SPECIAL_BIT | 1;
  public final static int FACTORY         =  SPECIAL_BIT | 2;
  public final static int NODE            =  SPECIAL_BIT | 3;
  public final static int SPECIAL1        =  SPECIAL_BIT | 4;
  public final static int SPECIAL2        =  SPECIAL_BIT | 5;
  public final static int SPECIAL3        =  SPECIAL_BIT | 6;
  public final static int SPECIAL4        =  SPECIAL_BIT | 7;
  public final static int SPECIAL5        =  SPECIAL_BIT | 8;
  public final static int NONE            =  SPECIAL_BIT | 9;
  public final static int EXTERNAL        =  SPECIAL_BIT | 10;
  public final static int API             =  SPECIAL_BIT | 11;
  
////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  public static final String toString(int h)
  {
    // NONE and EXTERNAL have no case here, so they print as decimal numbers; NONE prints as
    // -2147483639.
    switch(h)
    {
      case UNKNOWN:
        return "?";
      case FACTORY:
        return "factory";
      case NODE:
        return "node";
      case SPECIAL1:
        return "special1";
      case SPECIAL2:
        return "special2";
      case SPECIAL3:
        return "special3";
      case SPECIAL4:
        return "special4";
      case SPECIAL5:
        return "special5";
      case API:
        return "api";
      default:
        return String.valueOf(h);
    }
  }

  public static final int fromString(String s) 
  { 
    // Accepts only decimal text. Names that toString returns, such as "node", make parseInt throw
    // NumberFormatException.
    return Integer.parseInt(s); 
  }

  public static final boolean isSpecial(int h) 
  { 
    // Returns true for every negative int, not only for the named constants.
    return (h & SPECIAL_BIT) != 0; 
  }

  public static final boolean isUser(int h) 
  { 
    return (h & USER_BIT) != 0; 
  }
  
  public static final int userIdToHandle(int uid)
  {
    // For example, uid 5 becomes 0x40000005, and handleToUserId turns it back into 5. A uid that
    // already has bit 30 set comes back without that bit.
    return uid | USER_BIT;
  }
  
  public static final int handleToUserId(int h)
  {
    return h & ~USER_BIT;
  }
  
}
