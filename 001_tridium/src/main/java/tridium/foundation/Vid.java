/*
 * Maps integer view codes to VidSpec entries held by subsystems, and view names back to those
 * entries. A code's upper 16 bits, read unsigned, select a subsystem through Sys.subsystem, and
 * its lower 16 bits index that subsystem's vidSpecs array. The class and name lookups both go
 * through this same resolution. A separate small set of subview codes is translated to and from
 * short text names.
 */
package tridium.foundation;

/**
 * Vid defines globally available VIDs codes in Niagara.
 * A VID is a identifier code for a view.  The high 16 bits
 * identify the subsystem that owns the view.  The low 16 bits
 * define the VID code within that subsystem.  Thus each Subsystem
 * has a unique 16 bit code and there are at most 65536 views defined
 * by each subsystem.  Vid provides codeToVid, codeToClass, and
 * codeToName lookups.
 *
 */
public final class Vid
  implements ErrorCodes
{

//////////////////////////////////////////////////////////////////////////
// VID Codes
//////////////////////////////////////////////////////////////////////////

  public static final int DEFAULT                = -1;

  /**
   * These codes carry no subsystem bits, so codeToVid resolves each one in subsystem 0 at the
   * index equal to the code; for example PROPERTIES (2) gives subsystem 0, vidSpecs[2].
   */
  public static final int WORKSPACE              = 0;
  public static final int WORKSPACE_EDITOR       = 1;
  public static final int PROPERTIES             = 2;
  public static final int LINKS                  = 3;
  public static final int SCHEDULE_EDITOR        = 4;
  public static final int PROGRAM_EDITOR         = 5;
  public static final int PROGRAM_DEBUGGER       = 6;
  public static final int CALENDAR               = 7;
  public static final int LOG_TABLE              = 8;
  public static final int LOG_CHART              = 9;

  public static final int PROJECT_MAP            = 11;
  public static final int SERVICE_MANAGER        = 12;

  public static final int CALENDAR_ENTRY_LIST    = 13;
  public static final int CALENDAR_SUMMARY       = 14;
  public static final int ACTIVE_USERS           = 15;
  public static final int DIRECTORY_VIEW         = 16;
  public static final int USER_ADMIN             = 17;
  public static final int ADDRESS_BOOK           = 18;
  public static final int WIZARD                 = 19;
  public static final int DATABASE_BROWSER       = 20;
  public static final int STATION_ALARMS         = 21;
  public static final int EVENT_CALENDAR         = 22;
  public static final int HISTORY                = 23;
  public static final int HISTORY_CONFIG         = 24;
  public static final int REPORT                 = 25;
  public static final int CERTIFICATE_MANAGER    = 26;

  /**
   * One more than the highest code above, 26; no constant here takes the value 10.
   */
  public static final int VID_COUNT              = 27;

//////////////////////////////////////////////////////////////////////////
// Subvid
//////////////////////////////////////////////////////////////////////////

  public static final int SUB_CODE_SHIFT         = 16;
  public static final int SUB_CODE_MASK          = 0x0000ffff;
  /**
   * Same bit pattern as SUB_CODE_MASK; subvidCodeToName has no case for it and returns null.
   */
  public static final int SUBVID_ANY             = 0x0000ffff;
  public static final int SUBVID_JAVA11_APPLET   = 0x00000010;
  public static final int SUBVID_HTML            = 0x00000001;

//////////////////////////////////////////////////////////////////////////
// Lookup
//////////////////////////////////////////////////////////////////////////

  public static final VidSpec codeToVid(int code)
  {
    // Any exception from the lookup, such as a missing subsystem or an index past the array, is
    // rethrown as error 403 with the code. For example 0x00030005 reads vidSpecs[5] of subsystem
    // 3. A slot holding null is returned as null rather than raising an error.
    try
    { return Sys.subsystem(code >>> SUB_CODE_SHIFT).vidSpecs[code & SUB_CODE_MASK]; }
    catch (Exception e) { throw new TRuntimeException(403, code); }
  }

  public static final Class codeToClass(int code)
    throws Exception
  {
    return codeToVid(code).getViewClass();
  }

  public static final String codeToName(int code)
  {
    return codeToVid(code).getFullName();
  }

  public static final VidSpec nameToVid(String name)
  {
    // Scans the subsystems in array order and each one's specs, skipping null slots. The first
    // spec whose full or abbreviated name matches, ignoring case, wins, and no match throws error
    // 404 with the name.
    Subsystem[] subsystems = Sys.subsystems();
    for (int i=0; i<subsystems.length; ++i)
    {
      if (subsystems[i] == null) continue;
      VidSpec[] vidSpecs = subsystems[i].vidSpecs;
      for (int j=0; j<vidSpecs.length; ++j)
      {
        if (vidSpecs[j] == null) continue;
        if (vidSpecs[j].isName(name)) return vidSpecs[j];
      }
    }
    throw new TRuntimeException(404, name);
  }

  public static final String[] codesToNames(int[] codes)
  {
    String[] names = new String[codes.length];
    for (int i=0; i<names.length; ++i)
      names[i] = codeToName(codes[i]);
    return names;
  }

  public static final int subvidNameToCode(String name)
  {
    // Prefix test, so "html5" also yields SUBVID_HTML; any other name yields 0, which
    // subvidCodeToName maps back to null.
    if (name.startsWith("html"))   return SUBVID_HTML;
    if (name.startsWith("applet")) return SUBVID_JAVA11_APPLET;
    return 0;
  }

  public static final String subvidCodeToName(int code)
  {
    switch (code)
    {
      case SUBVID_HTML: return "html";
      case SUBVID_JAVA11_APPLET: return "applet";
    }
    return null;
  }

}
