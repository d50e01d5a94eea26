/*
 * Shows an InputSource panel in a modal dialog with an OK button and an optional Cancel button. OK
 * stores the source's current value as the result and Cancel stores null; both then dispose the
 * dialog. Callers call show(), which blocks, and then read getResult(). For ItemSelectable
 * sources, each item event re-checks whether OK is enabled.
 */
package tridium.web.calendar.pub;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.ItemSelectable;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import tridium.web.pub.Lexicon;

public class InputDialog
  extends Dialog 
  implements ActionListener, ItemListener
{
/**
 * Handle the button events
 */
  public void actionPerformed(ActionEvent e) {
    Object s = e.getSource();
    if (s == okButton) {
      // The value is read at the moment OK is pressed, not when the dialog is built.
      result = src.getValue();
    }
    else if (s == cancelButton) {
      result = null;
    }
    // Disposing ends the modal show() call in the caller, which then reads getResult.
    dispose();
  }

  public void itemStateChanged(ItemEvent e) {
    // OK is enabled while the source reports a usable value, or always when there is no Cancel
    // button.
    okButton.setEnabled( src.isOk() || cancelButton.getParent() == null);
  }

  /**
   * Null after Cancel, or when the source itself returned null at OK.
   */
  public Object getResult() {
    return result;
  }



/////////////////////////////////////////////////////////////////////////
// Data
/////////////////////////////////////////////////////////////////////////

  private InputSource src;
  private Button okButton, cancelButton;
  private Object result;

/////////////////////////////////////////////////////////////////////////
// Constructor
/////////////////////////////////////////////////////////////////////////

  public InputDialog(Frame f, 
		     String title, 
		     InputSource src, 
		     boolean cancel,
		     Lexicon lex) 
  {
    // Modal, so show() blocks the caller until a button disposes the dialog.
    super(f, title, true);
    this.src = src;
    okButton = new Button(lex.getText("ok"));
    // Cancel is always created and registered, but only added to the panel when cancel is true.
    // itemStateChanged detects its absence through a null parent.
    cancelButton = new Button(lex.getText("cancel"));

    Container pButtons = new Panel();
    pButtons.setLayout(new FlowLayout());
    pButtons.add(okButton);
    if (cancel) 
      pButtons.add(cancelButton);

    setLayout(new BorderLayout());
    add(src, BorderLayout.CENTER);
    add( pButtons, BorderLayout.SOUTH );
    // Packing here fixes the dialog size before callers measure it for centering.
    pack();

    // Without a Cancel button, OK stays enabled so the dialog can always be closed, even when
    // nothing is selected.
    okButton.setEnabled( src.isOk() || !cancel );

    okButton.addActionListener(this);
    cancelButton.addActionListener(this);

    // Sources that are not ItemSelectable keep the OK state set above for as long as the dialog is
    // open.
    if ((src instanceof ItemSelectable)) 
      ((ItemSelectable)src).addItemListener(this);
  }
}
