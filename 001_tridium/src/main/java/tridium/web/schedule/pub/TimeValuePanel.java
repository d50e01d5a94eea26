/*
 * Editor strip for one time/value pair: a WebTimeEditor, a two-entry Choice for the boolean value,
 * and Apply and Delete buttons in a row between two etched lines. setValue loads an existing pair
 * and keeps it as the original. Each change in the time editor or the choice then recomputes which
 * button is usable relative to that original. Apply and Delete are relayed to registered
 * ActionListeners as action events with command apply or delete and this panel as source, and
 * getValue builds a new WebTimeValue from the current inputs.
 */
package tridium.web.schedule.pub;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import tridium.web.pub.Lexicon;

public class TimeValuePanel
  extends Panel
  implements ActionListener, ItemListener
{
  public TimeValuePanel(int style, String v0label, String v1label, Lexicon lex)
  {
    setBackground(SystemColor.control);
    timeEditor = new WebTimeEditor(style);
    valueChoice = new Choice();
    // Choice index 0 stands for false and index 1 for true, so v0label must describe the false
    // value.
    valueChoice.add(v0label);
    valueChoice.add(v1label);

    applyButton = new Button(lex.getText("apply"));
    deleteButton = new Button(lex.getText("delete"));

    setLayout(new FlowLayout(FlowLayout.CENTER, 10, 0));
    add(timeEditor);
    add(valueChoice);
    add(applyButton);
    add(deleteButton);

    applyButton.addActionListener(this);
    deleteButton.addActionListener(this);
    timeEditor.addActionListener(this);
    valueChoice.addItemListener(this);

    // Both buttons start disabled until setValue or an edit runs updateEnabledState.
    applyButton.setEnabled(false);
    deleteButton.setEnabled(false);
  }

  public Insets getInsets()
  {
    // The 10-pixel top inset keeps children below the etched line painted at y 5-6, and the
    // 8-pixel bottom inset clears the two lines in the last rows.
    return new Insets(10, 0, 8, 0);
  }

  public void setReadOnly(boolean value)
  {
    // A repeated value returns early; when leaving read-only, both buttons are enabled together
    // until the next updateEnabledState.
    if (readOnly == value) return;
    readOnly = value;

    timeEditor.setReadOnly(readOnly);
    valueChoice.setEnabled(!readOnly);
    applyButton.setEnabled(!readOnly);
    deleteButton.setEnabled(!readOnly);
  }

  public void paint(Graphics g)
  {
    Dimension d = getSize();
    g.setColor(SystemColor.controlShadow);
    // A shadow line with a highlight line one pixel below gives an etched look at the top and
    // bottom edges.
    g.drawLine(0, 5, d.width, 5);
    g.drawLine(0, d.height-2, d.width, d.height-2);
    g.setColor(SystemColor.controlLtHighlight);
    g.drawLine(0, 6, d.width, 6);
    g.drawLine(0, d.height-1, d.width, d.height-1);
  }

  public void setValue(WebTimeValue value)
  {
    // A null value is ignored, so the previous inputs and original stay in place.
    if (value == null) return;
    timeEditor.setValue(value.getTime());
    valueChoice.select(value.getValue() ? 1 : 0);
    // Kept as the reference that updateEnabledState compares the current inputs against.
    origTimeValue = value;
    updateEnabledState();
  }

  public WebTimeValue getValue()
  {
    // Index 1 maps to true and index 0 to false, matching the order the labels were added.
    boolean v = valueChoice.getSelectedIndex() == 0 ? false : true;
    return new WebTimeValue(timeEditor.getValue(), v);
  }

  // apply is enabled when the entry differs from the original, delete when it matches
  private final void updateEnabledState()
  {
    // While read-only, the buttons keep the state setReadOnly gave them.
    if (readOnly) return;
    WebTime time = timeEditor.getValue();
    boolean v = valueChoice.getSelectedIndex() == 1;
    // With no time entered both buttons are disabled; with no original, Apply is enabled whenever
    // a time exists and Delete never is. For an original of 08:00 true, switching the choice to
    // false at 08:00 turns Apply on and Delete off.
    applyButton.setEnabled(time != null &&
                           (origTimeValue == null ||
                            v != origTimeValue.getValue() ||
                            !time.equals(origTimeValue.getTime())));
    deleteButton.setEnabled(time != null && origTimeValue != null &&
                            v == origTimeValue.getValue() &&
                            time.equals(origTimeValue.getTime()));
  }

  public void itemStateChanged(ItemEvent e)
  {
    if (e.getSource() == valueChoice) updateEnabledState();
  }

  public void actionPerformed(ActionEvent e)
  {
    Object src = e.getSource();
    // Button clicks are re-sent to this panel's own listeners; time editor actions only refresh
    // the button states.
    if (src == applyButton) fireActionEvent("apply");
    else
      if (src == deleteButton) fireActionEvent("delete");
    else
      if (src == timeEditor) updateEnabledState();
  }

  public void addActionListener(ActionListener a)
  {
    // The listener list is created on the first registration; removing before any registration
    // does nothing.
    if (actionListeners == null)
      actionListeners = new Vector(1);
    actionListeners.addElement(a);
  }

  public void removeActionListener(ActionListener a)
  {
    if (actionListeners == null) return;
    actionListeners.removeElement(a);
  }

  protected void fireActionEvent(String cmd)
  {
    // Listeners are called in registration order with one shared event per fire.
    if (actionListeners == null) return;
    ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd);
    for(int i=0; i<actionListeners.size(); i++)
      ((ActionListener) actionListeners.elementAt(i)).actionPerformed(e);
  }

  private WebTimeEditor timeEditor;
  private Choice valueChoice;
  private Button applyButton;
  private Button deleteButton;

  private WebTimeValue origTimeValue;

  private Vector actionListeners;
  private boolean readOnly = false;
}
