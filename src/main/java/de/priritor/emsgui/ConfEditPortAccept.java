/*
 * Shows a window that edits a PortAccept object in place: a remote port, a local host and a local
 * port, each in a validated text field, with Accept and Cancel underneath. A stored port of 0 is
 * shown as an empty field, and an empty or unparsable port field is stored back as 0, so 0 and
 * blank map onto each other both ways. saveAndExit writes straight into the pa the caller passed
 * in, while Cancel and the close box leave pa untouched. Either way, exit disposes the window and
 * hands it to the Closing callback.
 */
package de.priritor.emsgui;

import de.priritor.emsc.PortAccept;
import de.priritor.emsc.lang.Xlate;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConfEditPortAccept
    extends JFrame
{

	EMSGUI emsgui;
	Closing closing;
	
	/** Report work as accepted */
	public boolean accepted = false;

	/** Modified */
	public PortAccept pa;
	
	Insets insets;

	JPanel panel;
	JButton accept;
	JButton cancel;

	JTextFieldValidated tf_rp;
	JTextFieldValidated tf_lh;
	JTextFieldValidated tf_lp;
	
	
	InputValidatorText iv_text2;
	/**
	 * iv_num checks the remote port field and iv_num2 the local port field. The two are built
	 * alike except for the last constructor argument.
	 */
	InputValidatorText iv_num;
	InputValidatorText iv_num2;

	public ConfEditPortAccept( PortAccept pa, Closing closing, EMSGUI emsgui )
	{
		super(Xlate.get("CEPA_TITLE"));
		this.closing = closing;
		this.pa = pa;

		iv_text2 = new InputValidatorText(true, true, true, false, false);
		iv_num = new InputValidatorText(true, true, true, true, true);
		iv_num2 = new InputValidatorText(true, true, true, true, false);

		// construct Window
		GridBagLayout gbl = new GridBagLayout();
		panel = new JPanel(gbl);
		setContentPane(panel);

		// insets
		insets = emsgui.scaler.getInsets(3,3,3,3);

		// Remote port
		JLabel l_rp = new JLabel(Xlate.get("CEPA_RPORT"));
		panel.add(l_rp);
		gbl.setConstraints(l_rp, new GridBagConstraints(0,0,1,1,0,0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0,0));

		String rpt = "";
		// For example, remoteport 8080 shows "8080", and remoteport 0 shows an empty field.
		if( pa.remoteport != 0 ) rpt = ""+pa.remoteport;
		tf_rp = new JTextFieldValidated(""+rpt, 5, iv_num);
		panel.add(tf_rp);
		gbl.setConstraints(tf_rp, new GridBagConstraints(1,0,1,1,0,0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,insets, 0,0));

		JLabel l_lh = new JLabel(Xlate.get("CEPA_LOCAL"));
		panel.add(l_lh);
		gbl.setConstraints(l_lh, new GridBagConstraints(0,1,1,1,0,0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0,0));

		tf_lh = new JTextFieldValidated(pa.localhost, 40, iv_text2);
		panel.add(tf_lh);
		gbl.setConstraints(tf_lh, new GridBagConstraints(1,1,1,1,0,0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,insets, 0,0));

		JLabel l_lp = new JLabel(Xlate.get("CEPA_LPORT"));
		panel.add(l_lp);
		gbl.setConstraints(l_lp, new GridBagConstraints(0,2,1,1,0,0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0,0));

		String lpt = "";
		if( pa.localport != 0 ) lpt = ""+pa.localport;
		tf_lp = new JTextFieldValidated(""+lpt, 5, iv_num2);
		panel.add(tf_lp);
		gbl.setConstraints(tf_lp, new GridBagConstraints(1,2,1,1,0,0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,insets, 0,0));

		Box buttonbox = new Box(BoxLayout.LINE_AXIS);
		panel.add(buttonbox);
		gbl.setConstraints(buttonbox, new GridBagConstraints(0,3,2,1,0,0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0,0));

		// Accept and cancel
		accept = new JButton(Xlate.get("Accept"));
		buttonbox.add(accept);

		ActionListener acceptPressed = new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				saveAndExit();
			}
		};
		accept.addActionListener(acceptPressed);

		cancel = new JButton(Xlate.get("Cancel"));
		buttonbox.add(cancel);

		ActionListener cancelPressed = new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				exit();
			}
		};
		cancel.addActionListener(cancelPressed);

		// display window
		pack();
		// The window is positioned relative to emsgui.window, read from the constructor argument.
		setLocationRelativeTo(emsgui.window);
		setVisible(true);
		toFront();
		addWindowListener(new WindowAdapter()
			{
				public void windowClosing( WindowEvent e )
				{
					exit();
				}
			});
	}

	/**
	 * Validates the input; if it is fine, stores it and closes the window.
	 */
	void saveAndExit()
	{
		// Fields are checked in screen order, and || stops at the first one whose validateInput
		// returns true, so nothing is written unless all three pass.
		if( tf_rp.validateInput() || tf_lh.validateInput() || tf_lp.validateInput() )
			return;

		accepted = true;
		try
		{
			// An empty field makes parseInt throw NumberFormatException, and the catch stores 0;
			// "443" would store 443.
			pa.remoteport = Integer.parseInt(tf_rp.getText());
		}
		catch (NumberFormatException nfe)
		{
			pa.remoteport = 0;
		}
		try
		{
			pa.localport = Integer.parseInt(tf_lp.getText());
		}
		catch (NumberFormatException nfe)
		{
			pa.localport = 0;
		}
		// The host text is stored as typed, after both ports, with no further check in this
		// method.
		pa.localhost = tf_lh.getText();

		exit();
	}

	void exit()
	{
		// The window is disposed before the callback runs, and a null closing is allowed.
		dispose();
		if( closing != null )
			closing.closing(this);
	}
};
