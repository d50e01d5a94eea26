package tridium.foundation.enum_;

/**
 * Ordinals 0 to 3 identify the database kind. DEFAULT is Cloudscape.
 */
public final class DatabaseTypeEnum extends tridium.foundation.Enum
{
  /**
   * The type code is 40. Type codes are not in sequence across this package.
   */
  public final int getTypeCode() { return 40; }

//////////////////////////////////////////////////////////////////////////
// Ordinal and ID Access
//////////////////////////////////////////////////////////////////////////

 /**
  * @return the Vector of ordinals; package access for global access.
  */
  protected final java.util.Vector getOrdinalVector() { return ordinalVector; }
  /**
   * Declared before the constants, because static fields are set up in order and a later
   * declaration would still be null while they are built.
   */
  private static java.util.Vector ordinalVector = new java.util.Vector();

  //////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////


  /**
   * The Cloudscape database.
   */
  public static final DatabaseTypeEnum DATABASE_CLOUDSCAPE = new DatabaseTypeEnum(0, "Cloudscape");

  /**
   * The MSDE (SQL Server) database.
   */
  public static final DatabaseTypeEnum DATABASE_MSDE = new DatabaseTypeEnum(1, "MSDE");

  /**
   * The MS SQL Server database.
   */
  public static final DatabaseTypeEnum DATABASE_MSSQLSERVER = new DatabaseTypeEnum(2, "MS_SQL_Server");

  /**
   * The Oracle database.
   */
  public static final DatabaseTypeEnum DATABASE_ORACLE = new DatabaseTypeEnum(3, "Oracle");

  /**
   * The default (Cloudscape).
   */
  public static final DatabaseTypeEnum DEFAULT = DATABASE_CLOUDSCAPE;

  /**
   * DEFAULT must be declared after DATABASE_CLOUDSCAPE, or it would be null when this returns.
   */
  public final tridium.foundation.Enum getDefault()
  {
    return DEFAULT;
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

 /**
  *
  * @param ordinal The ordinal of this DatabaseTypeEnum.
  * @param tag The string tag of this DatabaseTypeEnum.
  */
  private DatabaseTypeEnum(int ordinal, String tag)
  {
    super(ordinal, tag);
  }
}
