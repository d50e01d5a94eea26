package tridium.foundation;

/**
 * SecurityConst defines constants used by the security model.
 */
public interface SecurityConst
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final int SEC_NONE                  = 0;
  
  /**
   * Each right is a single bit so rights combine into one mask; read and write are separate bits.
   */
  public static final int SEC_ADMIN_WRITE           = 1 << 0;
  public static final int SEC_ADMIN_READ            = 1 << 1;
  
  public static final int SEC_OPERATOR_WRITE        = 1 << 2;
  public static final int SEC_OPERATOR_READ         = 1 << 3;
  
  public static final int SEC_COMMAND               = 1 << 4;
  public static final int SEC_ALARM_COMMAND         = 1 << 5;
  public static final int SEC_EMERGENCY_COMMAND     = 1 << 6;
  public static final int SEC_ADMIN_COMMAND         = 1 << 7;
  
  /** ID 0 is reserved for super admin user */
  public static final int     ADMIN_USER_ID         = 0;
  
  /** Maximum number of users */
  public static final int     MAX_USERS             = 0xFF;
}
