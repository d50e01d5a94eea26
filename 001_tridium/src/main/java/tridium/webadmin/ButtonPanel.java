/*
 * A bar of Apply and Reload buttons that forwards clicks to the applet's apply and reload methods.
 * Its enabled state is kept in its own flag and pushed to both buttons.
 */
package tridium.webadmin;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public
class ButtonPanel
	extends Panel
	implements ActionListener
{
	/**
	 * Clicks from any other source are ignored.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		Object target = ae.getSource();

		if(target == applyButton)
		  applet.apply();
		else if(target == reloadButton)
		  applet.reload();
	}

	/**
	 * Fills the background with the system control colour before the buttons paint.
	 */
	public void paint(Graphics g)
	{
		Dimension size = getSize();

		g.setColor(SystemColor.control);
		g.fillRect(0, 0, size.width, size.height);

		super.paint(g);
	}


	public boolean isEnabled() { return enabled; }
	/**
	 * Does nothing when the state is unchanged. It does not call the Panel's own setEnabled, so
	 * only the flag and the two buttons change.
	 */
	public synchronized void setEnabled(boolean b)
	{
		if(enabled==b) return ;
		enabled = b;
		applyButton.setEnabled(enabled);
		reloadButton.setEnabled(enabled);
	}

	////////////////////////////////////////////////////////////////
	// Construction
	////////////////////////////////////////////////////////////////

	public ButtonPanel(WebAdminApplet applet)
	{
		this.applet = applet;

		applyButton  = new Button("Apply");
		applyButton.addActionListener(this);
		reloadButton = new Button("Reload");
		reloadButton.addActionListener(this);

		setLayout(new FlowLayout());

		add(applyButton);
		add(reloadButton);
	}

	////////////////////////////////////////////////////////////////
	// Attributes
	////////////////////////////////////////////////////////////////

	private WebAdminApplet applet;

	private Button applyButton;
	private Button reloadButton;
	private boolean enabled = true;
}
