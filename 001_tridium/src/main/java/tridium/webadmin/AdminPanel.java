/*
 * Base class for admin pages: it paints a bold title strip and places a single content panel, sub,
 * below it. Subclasses supply load and save. When built without a layout manager, sub uses a
 * GridBagLayout that subclasses fill row by row: call addInRow or addChild for each cell,
 * addRowEnd to end a row, and rowsComplete once after the last row. confirm shows a modal Yes/No
 * dialog centred on the panel and returns the answer.
 */
package tridium.webadmin;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract
class AdminPanel
	extends Panel
{
	public abstract void load() throws Exception;
	public abstract void save() throws Exception;

	/**
	 * The first call creates a bold 12-point title font and its metrics; later calls change
	 * nothing.
	 */
	public void checkFont()
	{
		if(titleFont==null)
		{
			Toolkit t = Toolkit.getDefaultToolkit();

			titleFont = new Font("Arial", Font.BOLD, 12);
			titleFm   = t.getFontMetrics(titleFont);
		}
	}

	public Dimension getPreferredSize()
	{
		checkFont();
		Dimension dim = sub.getPreferredSize();
		// Preferred height is the content's height plus one title line.
		return new Dimension(dim.width, dim.height + titleFm.getHeight());
	}

	public void doLayout()
	{
		checkFont();
		Dimension size = getSize();
		// The content starts 6 pixels below the title line's height; a title height of 15 puts sub
		// at y = 21, with height size.height - 21.
		sub.setBounds(0, titleFm.getHeight() + 6, size.width, size.height - titleFm.getHeight() - 6);
	}

	/**
	 * Fills the background, lets doPaint draw, then draws the title last so it sits on top; the
	 * baseline at height minus descent keeps the text inside the title strip.
	 */
	public final void paint(Graphics g)
	{
		Dimension size = getSize();

		g.setColor(SystemColor.control);
		g.fillRect(0, 0, size.width, size.height);

		doPaint(g);

		g.setColor(Color.black);

		g.setFont(titleFont);
		g.drawString(title, 2, titleFm.getHeight() - titleFm.getDescent());
	}

	/**
	 * Hook for subclasses; it runs after the background fill and before the title is drawn.
	 */
	protected void doPaint(Graphics g)
	{
	}

	////////////////////////////////////////////////////////////////
	// grid methods
	////////////////////////////////////////////////////////////////

	protected
	void addChild(Component child)
	{
		// When a layout manager was passed in, gbl is null and that manager decides where the
		// child goes.
		if(gbl!=null) addInRow(child);
		else          sub.add(child);
	}

	protected
	void addInRow(Component child)
	{
		// Puts the child at the current column and row with no weight, so it keeps its natural
		// size at the northwest anchor, then moves to the next column. setConstraints keeps a
		// copy, which is why the one gbc object can be reused.
		sub.add(child);

		gbc.gridx      = col;
		gbc.gridy      = row;
		gbc.weightx    = 0d;
		gbc.weighty    = 0d;
		gbc.fill       = gbc.NONE;

		gbl.setConstraints(child, gbc);

		col++;
	}

	protected
	void addRowEnd(Component child)
	{
		// The weight of 100 gives the row's spare width to this last cell, so the cells stay
		// packed to the left. For example, three addInRow calls then addRowEnd put this child at
		// column 3 and set maxcol to 3. Valid only in grid mode, because gbl is null otherwise.
		sub.add(child);

		gbc.gridx      = col;
		gbc.gridy      = row;
		gbc.weightx    = 100d;
		gbc.weighty    = 0d;
		gbc.fill       = gbc.NONE;

		gbl.setConstraints(child, gbc);

		maxcol = Math.max(maxcol, col);

		col = 0;
		row++;
	}

	protected
	void rowsComplete()
	{
		// A filler panel on the next row spans every column used so far and takes all leftover
		// space in both directions, which keeps the rows at the top. Valid only in grid mode,
		// after the last addRowEnd.
		Panel p = new Panel();
		p.setBackground(SystemColor.control);
		sub.add(p);

		gbc.gridx      = col;
		gbc.gridy      = row;
		gbc.gridwidth  = maxcol + 1;
		gbc.weightx    = 100d;
		gbc.weighty    = 100d;
		gbc.fill       = gbc.BOTH;

		gbl.setConstraints(p, gbc);
	}

	protected
	boolean confirm(String title, String message)
	{
		// open blocks because the dialog is modal, so getResult already holds the answer.
		ConfirmDialog cd = new ConfirmDialog(this, title, message);
		cd.open();
		return cd.getResult();
	}

	private static final
	Frame frame(Component c)
	{
		while(c!=null && !(c instanceof Frame)) c = c.getParent();
		return (Frame)c;
	}

	////////////////////////////////////////////////////////////////
	// Construction
	////////////////////////////////////////////////////////////////

	public AdminPanel(WebAdminApplet applet, String title)
	{
		this(applet, title, null);
	}

	public AdminPanel(WebAdminApplet applet, String title, LayoutManager lm)
	{
		this.applet  = applet;
		this.title   = title;

		if(lm==null)
		{
			gbl = new GridBagLayout();
			gbc = new GridBagConstraints();

			gbc.anchor = gbc.NORTHWEST;
			gbc.fill   = gbc.NONE;
			gbc.insets = new Insets(3, 0, 1, 0);
		}

		sub = new Panel();
		sub.setBackground(SystemColor.control);

		// sub is the only direct child; the overridden doLayout sets its bounds.
		add(sub);

		if(lm==null) sub.setLayout(gbl);
		else         sub.setLayout(lm);
	}

	////////////////////////////////////////////////////////////////
	// Attributes
	////////////////////////////////////////////////////////////////

	protected        WebAdminApplet applet;

	private   GridBagLayout     gbl;
	private   GridBagConstraints gbc;

	private   int               col    = 0;
	private   int               row    = 0;
	private   String            title;
	private   Font              titleFont;
	private   FontMetrics       titleFm;

	private   Panel             sub;

	/**
	 * Highest column index that ended a row; rowsComplete uses it for the filler's span.
	 */
	private   int               maxcol = 0;

	private static class MessagePanel
		extends Panel
	{
		/**
		 * Shows one centred label per line. StringTokenizer drops empty lines, so "A\n\nB" gives a
		 * two-row grid.
		 */
		public MessagePanel(String message)
		{
			setBackground(SystemColor.control);

			StringTokenizer st = new StringTokenizer(message, "\n");
			Vector lines = new Vector(2);

			while(st.hasMoreTokens()) lines.addElement(st.nextToken());

			this.setLayout(new GridLayout(lines.size(), 1));

			for(int i = 0; i < lines.size(); i++)
			{
				String line = (String)lines.elementAt(i);
				System.out.println("line = " + line);

				this.add(new Label(line, Label.CENTER));
			}
		}
	}

	public static class ConfirmDialog
		extends Dialog
		implements ActionListener
	{
		/**
		 *  Records the answer and closes the dialog.
		 */
		public void actionPerformed(ActionEvent e)
		{
			// Either button closes the dialog; only Yes sets result, so No leaves it false.
			Object target = e.getSource();

			if(target == yesButton)
			{
				System.out.println("yes");
				result = true;
			}
			else if(target == noButton)
			{
				System.out.println("no");
			}

			setVisible(false);
			dispose();
		}

		public void open()
		{
			// Centres the dialog over the owner; an owner at (100,100) sized 400x300 with a
			// 200x100 dialog gives (200,200). getLocationOnScreen requires the owner to be
			// showing.
			Dimension size = getPreferredSize();

			Point loc      = owner.getLocationOnScreen();

			Dimension osize = owner.getSize();

			Toolkit t = Toolkit.getDefaultToolkit();
			Dimension dsize = t.getScreenSize();

			int x = loc.x + (osize.width - size.width) / 2;
			int y = loc.y + (osize.height - size.height) / 2;

			if(x + size.width > dsize.width)
			{
				int extra = (x + size.width) - dsize.width;
				x = x - (extra - 10);
			}

			if(y + size.height > dsize.height)
			{
				int extra = (y + size.height) - dsize.height;
				y = y - (extra - 10);
			}

			// The position is kept at least 10 pixels from the screen's top-left corner. Because
			// the dialog is modal, setVisible blocks until a button hides it.
			setBounds(Math.max(10, x), Math.max(10, y), size.width, size.height);
			setVisible(true);
		}

		public boolean getResult() { return result; }

		////////////////////////////////////////////////////////////////
		// Attributes
		////////////////////////////////////////////////////////////////

		private Button yesButton;
		private Button noButton;
		private boolean result = false;

		/**
		 * The component to centre on; it need not be a Frame itself.
		 */
		private Component owner;

		////////////////////////////////////////////////////////////////
		// Construction
		////////////////////////////////////////////////////////////////

		public ConfirmDialog(Component owner, String title, String message)
		{
			// The final true makes the dialog modal, which confirm relies on.
			super(AdminPanel.frame(owner), title, true);

			this.owner = owner;

			setLayout(new BorderLayout());
			setBackground(SystemColor.control);

			add(new MessagePanel(message), BorderLayout.CENTER);

			Panel p = new Panel();
			p.setBackground(SystemColor.control);
			p.setLayout(new FlowLayout());

			yesButton = new Button("Yes");
			p.add(yesButton);
			yesButton.addActionListener(this);

			noButton  = new Button("No");
			p.add(noButton);
			noButton.addActionListener(this);

			add(p, BorderLayout.SOUTH);

			// pack sets the preferred size that open reads when positioning.
			pack();
		}
	}
}
