package tridium.ui.swing;

import javax.swing.JFrame;

/**
 * TFrame is the top level window of the standalone tools and test harnesses.
 */
public class TFrame extends JFrame
{

  public TFrame(String title)
  {
    super(title);
    // Closing the window releases it, so a harness JVM ends once its last window is closed.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  }

}
