package tridium.foundation.dataspecies;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.util.FormattedPrintWriter;

/**
 * DsDuration is an integer indicating the duration of an action. The 
 * duration is specified in seconds.  
 */
 public class DsDuration extends DataSpecies implements DsIntegerSource
 {   
  /**
   * Value marking an unspecified duration.
   */
  public static final int UNSPECIFIED = -1;
     
////////////////////////////////////////////////////////////////
// DsIntegerSource
////////////////////////////////////////////////////////////////
  
  public int getInt()
  {
  	return value;
  }
  
  public void setInt(int newValue)
  {
  	value = newValue;
  }
  
////////////////////////////////////////////////////////////////
// DsDuration
////////////////////////////////////////////////////////////////

  /**
   * Get the duration in seconds.
   */
  public int getDuration()
  {
    return value;
  }

  /**
   * Get the duration in milliseconds.
   */
  public long getDurationInMillis()
  {
    // UNSPECIFIED (-1) passes through unchanged instead of becoming -1000; any other value is
    // scaled, e.g. 90 gives 90000. The long multiplier keeps large second counts from overflowing
    // int.
    if (value == -1)
      return -1L;
    else
      return value * 1000L;
  }
  
  
  /**
   * Get the seconds portion of a duration.
   * 
   * @return the seconds portion of a duration, 0 if the duration is 0, or -1 if unspecified
   */
  public int getSeconds()
  {
  	// Zero and UNSPECIFIED are caught before the arithmetic. Other negative values reach the
  	// modulo and give negative parts.
  	if (value == 0)
  	{
  	 return 0;
  	}
  	
  	if (value == -1)
  	{
  	 return -1;
  	}
  	
  	int remainder = value % 3600;
  	// Taking value % 60 directly gives the same result as remainder % 60, because 3600 is a
  	// multiple of 60; e.g. 3725 gives 5.
  	return value % 60;
  }
  
  /**
   * Get the minutes portion of a duration.
   * 
   * @return the minutes portion of a duration, 0 if the duration is 0, or -1 if unspecified
   */
  public int getMinutes()
  {
  	if (value == 0)
  	{
  	 return 0;
  	}
  	
  	if (value == -1)
  	{
  	 return -1;
  	}
  	
  	int remainder = value % 3600;
  	// The remainder after whole hours, divided by 60, gives the minutes within the hour; e.g. 3725
  	// gives 125 / 60 = 2.
  	return remainder / 60;
  }
  
  /**
   * Get the hours portion of a duration.
   * 
   * @return the hours portion of a duration, 0 if the duration is 0, or -1 if unspecified
   */
  public int getHours()
  {
  	if (value == 0)
  	{
  	 return 0;
  	}
  	
  	if (value == -1)
  	{
  	 return -1;
  	}
  	// Hours are not capped at 24, so 90000 seconds gives 25.
  	return value / 3600;
  }
  
  public void setDuration(int newValue)
  {
  	value = newValue;
  }
  
////////////////////////////////////////////////////////////////
// DataSpecies
////////////////////////////////////////////////////////////////

  /**
   * Return the DataSpeciesInfo which provides introspection
   * capabilities for this object
   */
  public DataSpeciesInfo getInfo()
  {
    return info;
  }

  /**
   * Return the type code.
   */
  public int getTypeCode()
  {
    return 35;
  }
    
  public boolean equals(Object other)
  {
    if (!(other instanceof DsDuration))
      return false;

    return ((DsDuration)other).value == value;
  }

  public Object clone()
  {
    return new DsDuration(value);
  }
  
  public void copyFrom(Object other)
  {
  	value = ((DsDuration)other).value;
  }

  /**
   * Format as hh:mm:ss, or ??:??:?? if unspecified.
   */
  public String toString(FacetValues facets)
  {
   if (value == 0)
   {
    return "00:00:00";
   }
   
   if (value == -1)
   {
    return "??:??:??";
   }
   
   // Worked example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, formatted as "01:02:05".
   // Hours above 99 take more than two digits.
   int hours = value / 3600;
   int remainder = value % 3600;
   int minutes = remainder / 60;
   int seconds = remainder % 60;
   
   CharArrayWriter writer = new CharArrayWriter();
   FormattedPrintWriter out = new FormattedPrintWriter(writer);
   // Padding is switched on so that each width-2 field is zero-filled, such as "05" rather than "
   // 5".
   out.setDefaultPadNumbers(true);
   out.reset();
   out.setWidth(2).print(hours);
   out.print(":");
   out.setWidth(2).print(minutes);
   out.print(":");
   out.setWidth(2).print(seconds);
   return writer.toString();   
  }

  /**
   * Get the class name for the proper Editor to 
   * open for representing this DsDuration is rwui.
   */
  public String getEditorClassName()
  {
    return "tridium.ui.editors.DsDurationEditor";
  }

  /**
   * Write internal format
   */
  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    out.writeInt(value);
  }

  /**
   * Read internal format
   */
  public void readExternal(ObjectInput in)
    throws IOException
  {
    value = in.readInt();
  }

/////////////////////////////////////////////////////////////
// Constructors
/////////////////////////////////////////////////////////////  
   
  /**
   * Default constructor; creates a duration of zero seconds.
   */
  public DsDuration()
  {
  	this(0);
  }

  /**
   * Constructor.
   * @param duration the duration in seconds
   */
  public DsDuration(int duration)
  {
  	this.value = duration;
  }
  
  /**
   * Constructor
   * @param hours the hours portion of the duration (will be converted to seconds)
   * @param minutes the minutes portion of the duration (will be converted to seconds)
   * @param seconds the seconds portion of the duration
   */
   public DsDuration(int hours, int minutes, int seconds)
   {
   	// If any part is -1, the whole duration becomes UNSPECIFIED rather than being summed as a
   	// negative.
   	if (hours == -1 || minutes == -1 || seconds == -1)
   	{
   	 this.value = -1;
   	}
   	else
   	{
   	 // the duration in seconds of the hours portion 
   	 int hoursInSeconds = hours*3600;
   	 // the duration in seconds of the minutes portion
   	 int minutesInSeconds = minutes*60;
   	 // Example: (1, 2, 5) gives 3600 + 120 + 5 = 3725. Parts are not range-checked, so (0, 90, 0)
   	 // is accepted and gives 5400.
   	 this.value = hoursInSeconds + minutesInSeconds + seconds;  
   	}	 
   }  

  private static Class dsDurationClass;
  /**
   * The class is loaded by name and cached, so info is built against this class during static
   * initialisation.
   */
  protected static final DataSpeciesInfo info = new DataSpeciesInfo(dsDurationClass != null? dsDurationClass : (dsDurationClass = loadClass("tridium.foundation.dataspecies.DsDuration")));

  static
  {
    // This registers the single "duration" field for introspection; 5 is the same field code used
    // for the int "count" field of DsEventTimestamps.
    info.add("duration", 5, 0);
  }

  static final Class loadClass(String className)
  { 
    try { return Class.forName(className); } 
    catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

  private int value;
}
