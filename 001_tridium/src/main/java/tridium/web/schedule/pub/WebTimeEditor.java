package tridium.web.schedule.pub;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Vector;

/** WebTimeEditor displays an editable time in hour:minute 
  * with an optional AM/PM button.
  */
public class WebTimeEditor extends Panel 
                           implements ActionListener, TextListener, FocusListener
{        
////////////////////////////////////////////////////////////////
//  Attributes
////////////////////////////////////////////////////////////////
    public static final String AM_STRING = "AM";
    public static final String PM_STRING = "PM";  
    public static final int MAX_MINUTE = 59;
    
    public int MAX_HOUR;
    private int timeType;

    private boolean am = true;
    private TextField hourField, minuteField;
    private Button ampmButton;
    private Label sep;
    private int fieldWidth;
    private Dimension prefSize;
    
    private Vector actionListeners;

////////////////////////////////////////////////////////////////
//  Access
////////////////////////////////////////////////////////////////
    public void setReadOnly(boolean newState)
    {
        hourField.setEditable(!newState);
        hourField.setEnabled(!newState);
        minuteField.setEditable(!newState);
        minuteField.setEnabled(!newState);
        // The button exists only in 12-hour mode.
        if (ampmButton != null)
        {
            ampmButton.setEnabled(!newState);
        }
    }
////////////////////////////////////////////////////////////////
//  Layout Manager
////////////////////////////////////////////////////////////////
    public Dimension getPreferredSize()
    {
        return prefSize;
    }
    
    public void doLayout()
    {
        // Positions are fixed offsets from the insets and do not depend on the panel's current
        // size.
        getSize();  
        Insets insets = getInsets();

        /* Layout the hour field */
        hourField.setBounds(insets.left, insets.top, 
                                fieldWidth, prefSize.height);
        /* Layout the seperator */        
        sep.setBounds(insets.left + fieldWidth + 2, insets.top,
                                   4, prefSize.height);
        /* Layout the minute field */        
        minuteField.setBounds(insets.left + fieldWidth + 6, insets.top, 
                                  fieldWidth, prefSize.height);
        /* Layout the button field */
        if (timeType == 12)
        {          
            Dimension d = ampmButton.getPreferredSize();
            // The button sits right after the minute field, at 2 * fieldWidth + 6.
            ampmButton.setBounds(insets.left + fieldWidth*2 + 6, insets.top,
                                     d.width, prefSize.height);
        }
    }

////////////////////////////////////////////////////////////////
//  Value Access
////////////////////////////////////////////////////////////////
    public WebTime getValue()
    {
        int hour, minute;
        hour = 0;
        minute = 0;
        try
        {
            // An empty or partly typed field makes parseInt throw, so the method returns null
            // rather than a time.
            hour = Integer.parseInt(hourField.getText().trim());
            minute = Integer.parseInt(minuteField.getText().trim());
            /* 12-hour time? */
            if (timeType == 12)
            {
                if (!am && hour != 12)
                {
                    hour += 12;
                }
                else if (am && hour == 12)
                {
                    hour = 0;
                }
            }
        }
        catch (NumberFormatException nfex)
        {
            return null;
        }
        return new WebTime(hour, minute, 0);
    }
    
    public void setValue(WebTime value)
    {
        int hour, minute;
        // The value must not be null. The 24-hour hour is mapped back for display: 0 shows as 12
        // AM, 12 as 12 PM, 13 as 1 PM.
        hour = value.getHour();
        minute = value.getMinute();
        
        /* 12-hour time? */
        if (timeType == 12)
        {
            if (hour > 12)
            {
                hour -= 12;
                am = false;
            }
            else
            {
                if (hour == 0)
                {
                    hour = 12;
                    am = true;
                }
                else
                {
                    am = (hour != 12);
                }
            }
            ampmButton.setLabel(am ? AM_STRING : PM_STRING);
        }
        hourField.setText(Integer.toString(hour));
        // Minutes always show two digits, so 5 is shown as "05".
        if (minute < 10)
        {
            minuteField.setText("0" + Integer.toString(minute));
        }
        else
        {
            minuteField.setText(Integer.toString(minute));
        }        
    }

////////////////////////////////////////////////////////////////
//  Event Management
////////////////////////////////////////////////////////////////
    /* ActionListener interface */
    public void actionPerformed(ActionEvent event)
    {
        // Only the AM/PM button toggles the half-day. Listeners are notified for every action
        // either way.
        if (event.getSource() == ampmButton)
        {
            am = !am;
            ampmButton.setLabel(am ? AM_STRING : PM_STRING);
        }
        fireActionEvent();
    }
    
    /** 
      * Add an ActionListener to the list of listeners.
      */
    public void addActionListener(ActionListener actionListener) 
    {
        /* Vector is lazily initialized */
        if (actionListeners == null) 
        {
            /* Set initial capacity to 1 */
            actionListeners = new Vector(1);
        }
        actionListeners.addElement(actionListener);
    }
    
    /** 
      * Remove an ActionListener from the list of listeners.
      */
    public void removeActionListener(ActionListener actionListener) 
    {
        /* If the vector was never initialized, no need to remove a listener */
        if (actionListeners == null) 
        {
            return;
        }
        actionListeners.removeElement(actionListener);
    }
    
    /** 
      * Fire an ActionEvent to all listeners.
      */
    protected void fireActionEvent() 
    {
        /* If the vector was never initialized, no need to fire an event */
        if (actionListeners == null) 
        {
            return;
        }
        ActionEvent event = 
            new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
        /* Notify all the listeners */
        for (int i=0; i < actionListeners.size(); i++) 
        {
            ActionListener listener = 
                (ActionListener)actionListeners.elementAt(i);
            listener.actionPerformed(event);
        }
    }
    // TextListener interface   
    public void textValueChanged(TextEvent event)
    {
        String validText;
        Object src = event.getSource();
        
        if (src == hourField)
        {
            String c = hourField.getText();
            // Hours are padded with a space and minutes with '0', so a single typed 5 becomes " 5"
            // or "05".
            validText = validateText(c, MAX_HOUR, ' ');
            if (!validText.equals(c))
            {
                hourField.setText(validText);
                // Moving the caret to the end lets the next typed digit append after the corrected
                // text.
                hourField.setCaretPosition(validText.length());
            }
        }
        else if (src == minuteField)
        {
            String c = minuteField.getText();
            validText = validateText(c, MAX_MINUTE, '0');
            if (!validText.equals(c))
            {
                minuteField.setText(validText);
                minuteField.setCaretPosition(validText.length());
            }
        }
        // Listeners are notified on every text change, including ones that were just corrected.
        fireActionEvent();
    }

    /* Checks that text only contains digits, and precedes a single digit 
       with the fill character. If there are extra digits, the first one
       is dropped. */
    public String validateText(String text, int maxValue, char fill)
    {
        // Empty text is returned as is, so a field can be cleared while editing.
        int valueLen = text.length();

        if (valueLen == 0)
        {
            return text;
        }
        /* Check first that last char is digit; if not then return text
           with that character stripped off. */
        char lastChar = text.charAt(valueLen-1);
        
        if (!Character.isDigit(lastChar))
        {
            // Only the trailing character is checked and removed, for example "1a" becomes "1".
            return text.substring(0, valueLen - 1);
        }
        if (valueLen > 2)
        {
            /* strip off the first char and leave the rest */
            return text.substring(1);
        }
        /* Check the first char is a digit or the fill char, and the second a digit */
        for (int i = 0; i < valueLen; i++)
        {
            char c = text.charAt(i);
            if (i == 0)
            {
                if (!(c == fill || Character.isDigit(c)))
                {
                    return "" + fill + text.substring(1);
                }
            }
            else if (i == 1)
            {
                if (!Character.isDigit(c))
                {
                    return "" + fill + text.charAt(0);
                }
            }
        }
        /* At this point the text is valid at the level of individual chars,
           now check to see if it is greater than maxValue. */
        int value = Integer.parseInt(text.trim());
        if (value > maxValue)
        {
            /* too high, keep only the last digit */
            value %= 10;
        }
        String s = Integer.toString(value);
        /* pad with fill char if necessary */
        if (s.length() < 2)
        {
            s = "" + fill + s;
        }
        return s;        
    }
    /* FocusListener interface */
    public void focusGained(FocusEvent event)
    {
        Object src = event.getSource();
        
        if (src == hourField)
        {
            hourField.setCaretPosition(hourField.getText().length());
        }
        else if (src == minuteField)
        {
            minuteField.setCaretPosition(minuteField.getText().length());
        }        
    }
    
    public void focusLost(FocusEvent event)
    {
    }
////////////////////////////////////////////////////////////////
//  Construction
////////////////////////////////////////////////////////////////
    public WebTimeEditor(int type)
    {
        super();
        
        setLayout(null);
        
        timeType = type;        
        
        /* Get Toolkit, FontMetrics -- needed later */
        Toolkit tk = Toolkit.getDefaultToolkit();
        Font f1 = new Font("Helvetica", Font.PLAIN, 12);
        FontMetrics fm1 = tk.getFontMetrics(f1);
        Font f2 = new Font("Helvetica", Font.BOLD, 12);
        FontMetrics fm2 = tk.getFontMetrics(f2);        

        // Each field is the width of "00" plus 12 pixels of padding.
        fieldWidth = fm1.stringWidth("00") + 12;
        setBackground(SystemColor.control);
        hourField = new TextField(2);
        hourField.setFont(f1);
        hourField.addTextListener(this);
        hourField.addFocusListener(this);

        minuteField = new TextField(2);
        minuteField.setFont(f1);
        minuteField.addTextListener(this);
        minuteField.addFocusListener(this);
        
        sep = new Label(":");
        sep.setFont(f2);
                        
        // Only type 12 creates the AM/PM button and caps hours at 12. Any other type is 24-hour
        // with a maximum of 23.
        if (type == 12)
        {
            ampmButton = new Button(am ? AM_STRING : PM_STRING);
            ampmButton.setFont(f1);
            ampmButton.addActionListener(this);
            MAX_HOUR = 12;
        }
        else
        {
            MAX_HOUR = 23;
        }
        
        /* Determine preferred size */
        if (type == 12)
        {          
            // The height is the font height plus 4 pixels. The width adds the button's preferred
            // width only in 12-hour mode.
            prefSize = new Dimension(fieldWidth*2 + fm2.stringWidth(":") +
                                         ampmButton.getPreferredSize().width + 3,
                                     fm1.getHeight() + 4);
        }
        else
        {
            prefSize = new Dimension(fieldWidth*2 + fm2.stringWidth(":") + 3,
                                     fm1.getHeight() + 4);
        }
        
        /* Add the components */
        add(hourField);
        add(sep);
        add(minuteField);
        if (type == 12)
        {
            add(ampmButton);
        }
        
        /* Finally, set initial value to 0:00 */
        setValue(new WebTime(0, 0, 0));
    }
}
