/*
 * Shows a window that edits a PortForward object in place: a local port, a remote host and a
 * remote port, each in a validated text field. The two port fields use separate numeric
 * validators: iv_num is built with the bounds 1 and 65535 and iv_num2 with 0 and 65535, while the
 * host field uses iv_text2. A stored port of 0 is shown blank. Accept runs saveAndExit, which
 * writes into pf only when all three fields pass, while Cancel and the close box leave pf alone.
 * Each path ends in exit, which disposes the window and passes it to the Closing callback.
 */
package de.priritor.emsgui;

import de.priritor.emsc.PortForward;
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

public class ConfEditPortForward
    extends JFrame
{

	EMSGUI emsgui;
	Closing closing;
	
	/** Report work as accepted */
	public boolean accepted = false;

	/** Modified */
	public PortForward pf;
	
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

	public ConfEditPortForward( PortForward pf, Closing closing, EMSGUI emsgui )
	{
		super(Xlate.get("CEPF_TITLE"));
		this.emsgui = emsgui;
		this.closing = closing;
		this.pf = pf;
		iv_text2 = new InputValidatorText(true, true, true, false, false);
		iv_num = new InputValidatorText(true, true, true, true, 1, 65535);
		iv_num2 = new InputValidatorText(true, true, true, false, 0, 65535);

		// construct Window
		GridBagLayout gbl = new GridBagLayout();
		panel = new JPanel(gbl);
		setContentPane(panel);

		// insets
		insets = emsgui.scaler.getInsets(3,3,3,3);

		// Local port
		JLabel l_lp = new JLabel(Xlate.get("CEPF_LPORT"));
		panel.add(l_lp);
		gbl.setConstraints(l_lp, new GridBagConstraints(0,0,1,1,0,0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0,0));

		String lpt = "";
		// A stored localport of 0 leaves the field blank, while 22 shows "22".
		if( pf.localport != 0 ) lpt = ""+pf.localport;
		tf_lp = new JTextFieldValidated(""+lpt, 5, iv_num);
		panel.add(tf_lp);
		gbl.setConstraints(tf_lp, new GridBagConstraints(1,0,1,1,0,0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,insets, 0,0));

		JLabel l_rh = new JLabel(Xlate.get("CEPF_REMOTE"));
		panel.add(l_rh);
		gbl.setConstraints(l_rh, new GridBagConstraints(0,1,1,1,0,0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0,0));

		// The stored remotehost becomes the starting text unchanged.
		tf_rh = new JTextFieldValidated(pf.remotehost, 40, iv_text2);
		panel.add(tf_rh);
		gbl.setConstraints(tf_rh, new GridBagConstraints(1,1,1,1,0,0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,insets, 0,0));

		JLabel l_rp = new JLabel(Xlate.get("CEPF_RPORT"));
		panel.add(l_rp);
		gbl.setConstraints(l_rp, new GridBagConstraints(0,2,1,1,0,0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0,0));

		String rpt = "";
		if( pf.remoteport != 0 ) rpt = ""+pf.remoteport;
		tf_rp = new JTextFieldValidated(""+rpt, 5, iv_num2);
		panel.add(tf_rp);
		gbl.setConstraints(tf_rp, new GridBagConstraints(1,2,1,1,0,0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,insets, 0,0));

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
	 * An empty remote port defaults to the local port.
	 */
	void saveAndExit()
	{
		// Checks run in the order local port, remote host, remote port. The first field whose
		// validateInput returns true ends the save with nothing written.
		if( tf_lp.validateInput() || tf_rh.validateInput() || tf_rp.validateInput() )
			return;

		accepted = true;
		try
		{
			// A blank or unparsable local port reaches the catch and is stored as 0.
			pf.localport = Integer.parseInt(tf_lp.getText());
		}
		catch (NumberFormatException nfe)
		{
			pf.localport = 0;
		}
		// This step must follow the local port step, because the catch reads the freshly stored
		// pf.localport. Local 8080 with a blank remote field stores remoteport 8080, and two blank
		// fields store 0 for both.
		try
		{
			pf.remoteport = Integer.parseInt(tf_rp.getText());
		}
		catch (NumberFormatException nfe)
		{
			pf.remoteport = pf.localport;
		}
		// remotehost takes the field text as typed.
		pf.remotehost = tf_rh.getText();

		exit();
	}

	void exit()
	{
		// The window is disposed first, then the optional callback runs.
		dispose();
		if( closing != null )
			closing.closing(this);
	}
};
