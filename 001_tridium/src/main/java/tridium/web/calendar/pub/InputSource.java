package tridium.web.calendar.pub;

import java.awt.Panel;

/**
 * Content panel for InputDialog. isOk drives the OK button, and getValue becomes the dialog's
 * result.
 */
public abstract class InputSource 
  extends Panel 
{


/////////////////////////////////////////////////////////////////////////
// Get the value from this input source
/////////////////////////////////////////////////////////////////////////

/**
 * Return the value for this input source.  If nothing has
 * been selected then it is acceptable to return null
 */
  public abstract Object getValue();

/**
 * Returns whether or not this input dialog field is ready to be
 * enabled.
 */
  public abstract boolean isOk();
}
