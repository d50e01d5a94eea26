package tridium.web.cx.pub;

import java.awt.Image;

/**
 * ImageLoader provides a consistent interface for chart components
 * to load images via getImage.  IMAGE_BASE is the directory
 * "/tridium/web/cx/pub/images/".  
 *
 */
public interface ImageLoader
{         
  /**
   * name is resolved against IMAGE_BASE.
   */
  Image getImage(String name);
  
  public static final String IMAGE_BASE = "/tridium/web/cx/pub/images/";
}
