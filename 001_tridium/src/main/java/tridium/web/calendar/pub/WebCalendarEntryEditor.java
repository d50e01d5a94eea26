package tridium.web.calendar.pub;

/**
 * Base for entry editors. isOk is always true, so OK starts enabled unless a subclass overrides
 * it.
 */
public abstract class WebCalendarEntryEditor 
  extends InputSource 
{

/**
 * Set the WebCalendarEntry value to show this WebCalendarEntryEditor
 * the default values.
 */
  public abstract void setValue( WebCalendarEntry e );


/**
 * Return whether the user has made valid selections for this 
 * specific WebCalendarEntry.
 */
  public boolean isOk() 
  {
    return true;
  }

/**
 * Return a WebCalendarEntry built
 * from the transiently held settings.
 */
  public abstract Object getValue();
}
