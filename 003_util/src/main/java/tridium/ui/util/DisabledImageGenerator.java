/*
 * Makes a copy of an AWT image with its pixels run through a DisabledImageFilter, and blocks the
 * caller until that copy is ready. toDisabledImage starts preparing the filtered image with this
 * object as observer, then waits on the shared imageComplete flag; imageUpdate sets the flag and
 * wakes the waiter once size is known or loading fails.
 */
package tridium.ui.util;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;

public class DisabledImageGenerator extends Canvas implements ImageObserver
{

  public Image getImage()
  {
    return disabledImage;
  }

  public synchronized Image toDisabledImage(Image image)
  {

    disabledImage = createImage(
                      new FilteredImageSource(
                        image.getSource(),
                        filter ) );

    prepareImage(disabledImage, this);

    imageComplete = false;

    try
    {
      synchronized( this )
      {
        // The loop rechecks the flag after each wakeup; an interrupt ends waiting early and
        // returns the image as it stands.
        while (!imageComplete)
        {
          wait();
        }
      }
    }
    catch ( InterruptedException ie )
    {  }

    return disabledImage;
  }

  public DisabledImageGenerator()
  {
    this( null );
  }


  public DisabledImageGenerator( Image image )
  {
    // The filter must exist before toDisabledImage, which the constructor may call right away.
    filter = new DisabledImageFilter();

    if ( image != null )
    {
      toDisabledImage( image );
    }

  }

  public boolean imageUpdate(
                   Image image,
                   int flags,
                   int x,
                   int y,
                   int width,
                   int height)
    {
      // we will make a value judgement on the completion of
      // the conversion.  if it is complete, wake the spawning
      // thread

      if (image == disabledImage && (((width != -1) && (height != -1))
                                     || (flags & (ERROR | ABORT)) != 0))
      {
        synchronized( this )
        {
          imageComplete = true;
          notifyAll();
        }
      }

      // Returning true keeps this observer receiving updates.
      return true;
    }


  /////////////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////////////

  private DisabledImageFilter filter;
  private Image disabledImage;
  private boolean imageComplete = false;


}
