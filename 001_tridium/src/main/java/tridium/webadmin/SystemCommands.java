/*
 * Shows a Reboot button that, after the user confirms a dialog, requests /command/reboot through
 * the applet, along with the note explaining the asterisks on other panels' labels. load and save
 * are empty because the panel holds no settings.
 */
package tridium.webadmin;

import java.awt.Button;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

////////////////////////////////////////////////////////////////
//  SystemCommands
////////////////////////////////////////////////////////////////

public class SystemCommands
  extends AdminPanel 
  implements ActionListener
{                    



  /////////////////////////////////////////////////////////////
  // Layout All-Time Access
  /////////////////////////////////////////////////////////////

  private Button rebootButton = new Button("Reboot");
  private Button saveButton;

  /////////////////////////////////////////////////////////////
  // Public methods
  /////////////////////////////////////////////////////////////

  public void load() 
  {

  }
    
  public void save()
    throws Exception 
  {   
  }

  /////////////////////////////////////////////////////////////
  // ActionListener
  /////////////////////////////////////////////////////////////

  public void actionPerformed(ActionEvent e)
  {
    // Only the reboot button is registered with this listener.
    if (e.getSource() == rebootButton) reboot();
  }

  /////////////////////////////////////////////////////////////
  // Actions
  /////////////////////////////////////////////////////////////

  public void reboot()
  {
    // The request is sent only when confirm returns true.
    if (confirm("Confirm Reboot", "Are you sure you want to reboot?"))
    {
      try
      {
        // A failed request is printed to the console and otherwise ignored; the user gets no
        // message.
        applet.submit("/command/reboot");
      }
      catch(Exception e) { e.printStackTrace(); }
    }
  }

  /////////////////////////////////////////////////////////////
  // Construction
  /////////////////////////////////////////////////////////////         
  
  public SystemCommands(WebAdminApplet applet)
  {
    super(applet, "System");

    rebootButton.addActionListener(this);
    addRowEnd(rebootButton);
    

    // Explains the asterisks used in the Network Settings labels.
    addRowEnd(new Label("* - indicates that a reboot is required for a change to take effect"));
  }
}
