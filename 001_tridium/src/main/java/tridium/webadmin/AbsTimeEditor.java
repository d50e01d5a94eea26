/*
 * Shows a date and time as a row of AWT widgets (day, month, a year text field, hour and minute)
 * and converts between that display and a GMT text timestamp. set parses a GMT string such as
 * "Mon, 05 Feb 2001 13:07:09", shifts it into the given zone and selects the matching widget
 * entries. get reads the widgets back in the given zone, shifts them to GMT and formats them in
 * the same token order. Seconds have no widget: set stores them in a field and get reuses it.
 * Sizing and layout place the children left to right in the order the constructor adds them.
 */
package tridium.webadmin;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

public
class AbsTimeEditor
	extends Panel
{
	public Dimension getPreferredSize()
	{
		// Preferred width is the sum of every child's preferred width; for example, children 40,
		// 50 and 30 wide give 120.
		int width  = 0,
		    height = 0;

		int num = getComponentCount();

		for(int i = 0; i < num; i++)
		{
			Dimension dim = getComponent(i).getPreferredSize();

			// Height comes only from the first child, the day choice, even if a later child is
			// taller.
			if(i == 0) height = dim.height;

			width += dim.width;
		}

		return new Dimension(width, height);
	}

	/**
	 * Minimum and maximum equal the preferred size, so a layout manager has no range to stretch or
	 * shrink this editor.
	 */
	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	public Dimension getMaximumSize()
	{
		return getPreferredSize();
	}

	public
	void doLayout()
	{
		Dimension size = getSize();

		int x = 0;

		int num = getComponentCount();

		for(int i = 0; i < num; i++)
		{
			Component comp = getComponent(i);
			Dimension dim  = comp.getPreferredSize();

			// Every child gets the first child's height and is centred vertically; a panel 30 high
			// with rowHeight 20 puts each child at y = 5.
			if(i == 0) rowHeight = dim.height;

			comp.setBounds(x,
			               (size.height - rowHeight) / 2,
			               dim.width,
			               rowHeight);

			x += dim.width;
		}
	}

	////////////////////////////////////////////////////////////////
	// Time set/get
	////////////////////////////////////////////////////////////////

	public
	void set(String time, TimeZone tz)
	{
		// Splitting on comma, space and colon turns "Mon, 05 Feb 2001 13:07:09" into seven tokens;
		// fewer tokens make nextToken throw, and a non-numeric field makes parseInt throw.
		StringTokenizer st = new StringTokenizer(time, ", :");

		st.nextToken(); // weekday, not needed
		int day    = Integer.parseInt(st.nextToken());
		int month  = stringToMonth(st.nextToken());
		int year   = Integer.parseInt(st.nextToken());
		int hour   = Integer.parseInt(st.nextToken());
		int minute = Integer.parseInt(st.nextToken());

		// Seconds go to the field rather than a local because get needs them later.
		second = Integer.parseInt(st.nextToken());

		// The parsed fields are read as GMT wall-clock time; month is already zero-based because
		// stringToMonth returns Calendar constants.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.set(year, month, day, hour, minute, second);

		// Swap to client's timezone...
		cal.setTime(cal.getTime());
		// getTime before the zone change fixes the instant from the GMT fields, and setTime after
		// it recomputes the fields in tz; 13:07 GMT read in a zone one hour ahead gives 14:07.
		cal.setTimeZone(tz);
		cal.setTime(cal.getTime());

		year   = cal.get(Calendar.YEAR);
		month  = cal.get(Calendar.MONTH);
		day    = cal.get(Calendar.DAY_OF_MONTH);
		hour   = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
		second = cal.get(Calendar.SECOND);

		// Day items start at 1, so index is day - 1; month, hour and minute items start at 0, so
		// their index equals the value.
		dayChoice.select(day - 1);
		monthChoice.select(month);
		yearText.setText(Integer.toString(year));
		hourChoice.select(hour);
		minuteChoice.select(minute);
	}

	/**
	 *  Returns the edited time converted to GMT, formatted as:
	 *    (weekday), (day of month) (month) (year) (hour):(minute):(seconds) ???
	 */
	public
	String get(TimeZone tz)
	{
		// A blank or non-numeric year makes parseInt throw NumberFormatException.
		int year   = Integer.parseInt(yearText.getText().trim());
		int month  = monthChoice.getSelectedIndex();
		// The day list offers 31 for every month; Calendar is lenient by default, so 31 Feb rolls
		// over into early March.
		int day    = dayChoice.getSelectedIndex() + 1;
		int hour   = hourChoice.getSelectedIndex();
		int minute = minuteChoice.getSelectedIndex();

		Calendar cal = Calendar.getInstance(tz);
		// second is the value stored by set, or 0 if set was never called.
		cal.set(year, month, day, hour, minute, second);

		// Swap FROM client's timezone...
		cal.setTime(cal.getTime());
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		cal.setTime(cal.getTime());

		year   = cal.get(Calendar.YEAR);
		month  = cal.get(Calendar.MONTH);
		day    = cal.get(Calendar.DAY_OF_MONTH);
		hour   = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
		second = cal.get(Calendar.SECOND);

		// Builds the same layout that set parses; for example, 4 Feb 2001 09:05:00 becomes "Sun,
		// 04 Feb 2001 09:05:00" before the trailing text.
		StringBuffer sb = new StringBuffer();

		// weekday
		switch(cal.get(Calendar.DAY_OF_WEEK))
		{
			case Calendar.SUNDAY:
				sb.append("Sun");
				break;

			case Calendar.MONDAY:
				sb.append("Mon");
				break;

			case Calendar.TUESDAY:
				sb.append("Tue");
				break;

			case Calendar.WEDNESDAY:
				sb.append("Wed");
				break;

			case Calendar.THURSDAY:
				sb.append("Thu");
				break;

			case Calendar.FRIDAY:
				sb.append("Fri");
				break;

			case Calendar.SATURDAY:
				sb.append("Sat");
				break;
		}

		sb.append(", ");

		// day
		if(day < 10) sb.append('0');
		// Day is padded to two digits, so 4 becomes "04".
		sb.append(day);
		sb.append(' ');

		// month
		switch(month)
		{
			case Calendar.JANUARY:
				sb.append("Jan");
				break;

			case Calendar.FEBRUARY:
				sb.append("Feb");
				break;

			case Calendar.MARCH:
				sb.append("Mar");
				break;

			case Calendar.APRIL:
				sb.append("Apr");
				break;

			case Calendar.MAY:
				sb.append("May");
				break;

			case Calendar.JUNE:
				sb.append("Jun");
				break;

			case Calendar.JULY:
				sb.append("Jul");
				break;

			case Calendar.AUGUST:
				sb.append("Aug");
				break;

			case Calendar.SEPTEMBER:
				sb.append("Sep");
				break;

			case Calendar.OCTOBER:
				sb.append("Oct");
				break;

			case Calendar.NOVEMBER:
				sb.append("Nov");
				break;

			case Calendar.DECEMBER:
				sb.append("Dec");
				break;
		}

		sb.append(' ');

		// year
		sb.append(year);
		// The year is written unpadded, while hour, minute and second below are each padded to two
		// digits.
		sb.append(' ');

		// hour
		if(hour < 10) sb.append('0');
		sb.append(hour);
		sb.append(':');
		// minute
		if(minute < 10) sb.append('0');
		sb.append(minute);
		sb.append(':');
		// second
		if(second < 10) sb.append('0');
		sb.append(second);

		sb.append(" ???");

		return sb.toString();
	}

	/**
	 * Matches three-letter English month abbreviations in any case and returns zero-based Calendar
	 * constants; any other text, including full month names, throws IllegalArgumentException with
	 * the lowercased input.
	 */
	private final
	int stringToMonth(String m)
	{
		m = m.toLowerCase();
		if(m.equals("jan")) return Calendar.JANUARY;
		if(m.equals("feb")) return Calendar.FEBRUARY;
		if(m.equals("mar")) return Calendar.MARCH;
		if(m.equals("apr")) return Calendar.APRIL;
		if(m.equals("may")) return Calendar.MAY;
		if(m.equals("jun")) return Calendar.JUNE;
		if(m.equals("jul")) return Calendar.JULY;
		if(m.equals("aug")) return Calendar.AUGUST;
		if(m.equals("sep")) return Calendar.SEPTEMBER;
		if(m.equals("oct")) return Calendar.OCTOBER;
		if(m.equals("nov")) return Calendar.NOVEMBER;
		if(m.equals("dec")) return Calendar.DECEMBER;
		throw new IllegalArgumentException(m);
	}

	////////////////////////////////////////////////////////////////
	// Construction
	////////////////////////////////////////////////////////////////

	private static final
	Choice makeNumberChoice(final int start, final int end)
	{
		// Items run from start to end inclusive with two-digit padding, so an item's index is its
		// value minus start.
		final Choice c = new Choice();
		for(int i = start; i <= end; i++) if(i < 10) c.addItem("0" + Integer.toString(i));
		                                  else       c.addItem(Integer.toString(i));
		return c;
	}


	/**
	 *  Draws the colon separating the hour and minute choices.
	 */
	private static class Colon
		extends Panel
	{
		/**
		 * Width is the colon's text width plus 3 pixels and height is the font's line height; the
		 * colon's baseline sits 3 pixels above the bottom edge. Both methods call checkFont first
		 * because font and fm stay null until it runs.
		 */
		public Dimension getPreferredSize() { timeEditor.checkFont(); return new Dimension(timeEditor.fm.stringWidth(":") + 3, timeEditor.fm.getHeight()); }
		public void paint(Graphics g) { timeEditor.checkFont(); Dimension size = getSize(); g.setColor(Color.black); g.setFont(timeEditor.font); g.drawString(":", 1, size.height - 3); }

		private final AbsTimeEditor timeEditor;
		public Colon(AbsTimeEditor te) { timeEditor = te; }
	}
	/**
	 * Created lazily by checkFont and shared with the Colon separator.
	 */
	Font font;
	FontMetrics fm;
	/**
	 * The first call creates a bold 14-point font and its metrics from the default toolkit; later
	 * calls change nothing.
	 */
	void checkFont()
	{
		if(font==null)
		{
			Toolkit t = Toolkit.getDefaultToolkit();
			font = new Font("Arial", Font.BOLD, 14);
			fm = t.getFontMetrics(font);
		}
	}

	public AbsTimeEditor()
	{
		// With no layout manager, doLayout alone positions the children.
		setLayout(null);

		dayChoice    = makeNumberChoice(1, 31);

		monthChoice  = new Choice();
		monthChoice.addItem("Jan");
		monthChoice.addItem("Feb");
		monthChoice.addItem("Mar");
		monthChoice.addItem("Apr");
		monthChoice.addItem("May");
		monthChoice.addItem("Jun");
		monthChoice.addItem("Jul");
		monthChoice.addItem("Aug");
		monthChoice.addItem("Sep");
		monthChoice.addItem("Oct");
		monthChoice.addItem("Nov");
		monthChoice.addItem("Dec");

		yearText     = new TextField(4);
		hourChoice   = makeNumberChoice(0, 23);
		minuteChoice = makeNumberChoice(0, 59);

		add(dayChoice);
		add(monthChoice);
		add(yearText);
		// An empty label spaces the date part from the time part; doLayout also gives it the first
		// child's row height.
		add(new Label(""));
		add(hourChoice);
		add(new Colon(this));
		add(minuteChoice);
	}


	////////////////////////////////////////////////////////////////
	// Attributes
	////////////////////////////////////////////////////////////////

	private Choice     dayChoice;
	private Choice     monthChoice;
	private TextField  yearText;
	private Choice     hourChoice;
	private Choice     minuteChoice;
	/**
	 * Defaults to 0 and is overwritten by both set and get.
	 */
	private int        second = 0;  // we don't have an interface for this data
	/**
	 * Written only by doLayout.
	 */
	private int        rowHeight;
}
