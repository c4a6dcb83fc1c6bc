/*
 * Shows a window that edits a SIPForward object in place: a local port, a remote host and a remote
 * port, each in a validated text field above Accept and Cancel buttons. The local port validator
 * is built with the bounds 1024 and 65535, and the remote port validator with 1 and 65535. A
 * stored local port of 0 appears blank, while a remote port of 0 is pre-filled as 5060. Accept
 * runs saveAndExit, which writes into sf only after all fields pass; Cancel and the close box
 * leave it unchanged. Every path ends in exit, which disposes the window and calls the Closing
 * callback.
 */
package de.priritor.emsgui;

import de.priritor.emsc.SIPForward;
import de.priritor.emsc.lang.Xlate;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConfEditSIPForward
    extends JFrame
{

	EMSGUI emsgui;
	Closing closing;
	
	/** Report work as accepted */
	public boolean accepted = false;

	/** Modified */
	public SIPForward sf;
	
	Insets insets;

	JPanel panel;
	JButton accept;
	JButton cancel;

	JTextFieldValidated tf_lp;
	JTextFieldValidated tf_rh;
	JTextFieldValidated tf_rp;
	
	
	InputValidatorText iv_text2;
	InputValidatorText iv_num;
	InputValidatorText iv_num2;

	/**
	 * The parameter named pf is stored as sf. The caller still holds the same object and sees the
	 * edits made in saveAndExit.
	 */
	public ConfEditSIPForward( SIPForward pf, Closing closing, EMSGUI emsgui )
	{
		super(Xlate.get("CESF_TITLE"));
		this.emsgui = emsgui;
		this.closing = closing;
		this.sf = pf;
		iv_text2 = new InputValidatorText(true, true, true, false, true);
		iv_num = new InputValidatorText(true, true, true, true, 1024, 65535);
		iv_num2 = new InputValidatorText(true, true, true, false, 1, 65535);

		// construct Window
		GridBagLayout gbl = new GridBagLayout();
		panel = new JPanel(gbl);
		setContentPane(panel);

		// insets
		insets = emsgui.scaler.getInsets(3,3,3,3);

		// Local port
		JLabel l_lp = new JLabel(Xlate.get("CESF_LPORT"));
		panel.add(l_lp);
		gbl.setConstraints(l_lp, new GridBagConstraints(0,0,1,1,0,0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0,0));

		String lpt = "";
		if( sf.localport != 0 ) lpt = ""+sf.localport;
		tf_lp = new JTextFieldValidated(""+lpt, 5, iv_num);
		panel.add(tf_lp);
		gbl.setConstraints(tf_lp, new GridBagConstraints(1,0,1,1,0,0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,insets, 0,0));

		JLabel l_rh = new JLabel(Xlate.get("CESF_RSP"));
		panel.add(l_rh);
		gbl.setConstraints(l_rh, new GridBagConstraints(0,1,1,1,0,0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0,0));

		tf_rh = new JTextFieldValidated(sf.remotehost, 40, iv_text2);
		panel.add(tf_rh);
		gbl.setConstraints(tf_rh, new GridBagConstraints(1,1,1,1,0,0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,insets, 0,0));

		JLabel l_rp = new JLabel(Xlate.get("CESF_RPORT"));
		panel.add(l_rp);
		gbl.setConstraints(l_rp, new GridBagConstraints(0,2,1,1,0,0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0,0));

		// For example, remoteport 0 opens with "5060" in the field, so accepting without edits
		// stores 5060, while remoteport 6000 opens with "6000".
		String rpt = "5060";
		if( sf.remoteport != 0 ) rpt = ""+sf.remoteport;
		tf_rp = new JTextFieldValidated(""+rpt, 5, iv_num2);
		panel.add(tf_rp);
		gbl.setConstraints(tf_rp, new GridBagConstraints(1,2,1,1,0,0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,insets, 0,0));

		Box buttonbox = Box.createHorizontalBox();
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
		// No setLocationRelativeTo call precedes this, so the window opens wherever the platform
		// places new frames.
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
	 * Local ports below 1024 are stored as 0; an empty remote port
	 * defaults to the local port.
	 */
	void saveAndExit()
	{
		// Fields are checked in screen order; the first whose validateInput returns true ends the
		// save, with nothing written.
		if( tf_lp.validateInput() || tf_rh.validateInput() || tf_rp.validateInput() )
			return;

		accepted = true;
		try
		{
			sf.localport = Integer.parseInt(tf_lp.getText());
		}
		catch (NumberFormatException nfe)
		{
			// A blank or unparsable local port is caught and becomes 0.
			sf.localport = 0;
		}
		// After this step, localport is either 0 or at least 1024; a parsed 80 ends up as 0, just
		// like a blank field.
		if( sf.localport < 1024 )
			sf.localport = 0;

		// This runs after the clamp, so the fallback copies the clamped value. Local 80 with a
		// blank remote field stores 0 for both, and local 5080 stores 5080 for both.
		try
		{
			sf.remoteport = Integer.parseInt(tf_rp.getText());
		}
		catch (NumberFormatException nfe)
		{
			sf.remoteport = sf.localport;
		}
		// remotehost is stored as typed, with no further check in this method.
		sf.remotehost = tf_rh.getText();

		exit();
	}

	void exit()
	{
		// The window is disposed before the optional callback runs.
		dispose();
		if( closing != null )
			closing.closing(this);
	}
};
