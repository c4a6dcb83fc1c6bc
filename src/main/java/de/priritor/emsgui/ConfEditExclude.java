/*
 * Shows a window for editing one exclude entry held in a two-element string array: an address
 * typed into a validated text field, and a mask picked from a combo box. The constructor builds
 * and shows the window at once. Accept runs saveAndExit, while Cancel and the window's close box
 * run exit. On a valid save, the address goes into ex[0] and the mask text into ex[1] of the
 * caller's own array, and accepted becomes true. exit then disposes the window and passes it to
 * the Closing callback, where the caller can read accepted and ex.
 */
package de.priritor.emsgui;

import de.priritor.Misc;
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
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConfEditExclude
    extends JFrame
{

	EMSGUI emsgui;
	Closing closing;
	
	/** Report work as accepted */
	public boolean accepted = false;

	/** Modified */
	public String[] ex;
	
	/**
	 * Combo box labels shared by every instance and built once, by generateOptions on the first
	 * construction. Index i holds prefix length 32-i, so index 0 is /32 and index 32 is /0.
	 */
	static String[] options;
	
	Insets insets;

	JPanel panel;
	JButton accept;
	JButton cancel;

	JTextFieldValidated tf_ip;
	JComboBox jcb_mask;
	
	
	InputValidatorText iv_text2;

	public ConfEditExclude( String[] ex, Closing closing, EMSGUI emsgui )
	{
		super(Xlate.get("CEE_TITLE"));
		this.emsgui = emsgui;
		this.closing = closing;
		this.ex = ex;

		iv_text2 = new InputValidatorText(true, true, true, false, false);

		// construct Window
		GridBagLayout gbl = new GridBagLayout();
		// Labels sit in column 0 aligned to the line end and inputs in column 1; the button box
		// below spans both columns.
		panel = new JPanel(gbl);
		setContentPane(panel);

		// insets
		insets = emsgui.scaler.getInsets(3,3,3,3);

		// IP address
		JLabel l_ip = new JLabel(Xlate.get("CEE_IPADDR"));
		panel.add(l_ip);
		gbl.setConstraints(l_ip, new GridBagConstraints(0,0,1,1,0,0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0,0));

		// ex[0] supplies the starting text, and saveAndExit also writes ex[1], so ex must hold at
		// least two elements.
		tf_ip = new JTextFieldValidated(ex[0], 15, iv_text2);
		panel.add(tf_ip);
		gbl.setConstraints(tf_ip, new GridBagConstraints(1,0,1,1,0,0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,insets, 0,0));

		JLabel l_ma = new JLabel(Xlate.get("CEE_NETMASK"));
		panel.add(l_ma);
		gbl.setConstraints(l_ma, new GridBagConstraints(0,1,1,1,0,0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0,0));

		if( options == null )
			generateOptions();
			
		// No entry is selected from the current ex[1], so the box opens on index 0, the /32 entry.
		jcb_mask = new JComboBox(options);
		jcb_mask.setEditable(false);
		panel.add(jcb_mask);
		gbl.setConstraints(jcb_mask, new GridBagConstraints(1,1,1,1,0,0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0,0));	

		Box buttonbox = new Box(BoxLayout.LINE_AXIS);
		panel.add(buttonbox);
		gbl.setConstraints(buttonbox, new GridBagConstraints(0,2,2,1,0,0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0,0));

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
		setLocationRelativeTo(emsgui.sp.confwindow);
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
		// A true result from validateInput stops the save and keeps the window open.
		if( tf_ip.validateInput() )
			return;

		String value = tf_ip.getText();
		// An address rejected by Misc.looksLikeIP also ends the save silently, with nothing in ex
		// changed and accepted still false.
		if( !Misc.looksLikeIP(value) )
			return;

		accepted = true;
		ex[0] = value;

		// Get and convert netmask
		int row = jcb_mask.getSelectedIndex();
		// Turns the row back into the prefix length. Row 8 gives 32-8 = 24, stored as
		// Misc.VLSMToMask(24). Row 0 gives 32, stored as an empty string.
		int vlsm = 32-row;
		if( vlsm == 32 )
			ex[1] = "";
		else
			ex[1] = Misc.VLSMToMask(vlsm);
		
		exit();
	}

	void exit()
	{
		// The window is disposed before the callback runs, and a null closing simply skips the
		// notification.
		dispose();
		if( closing != null )
			closing.closing(this);
	}
	
	private static void generateOptions()
	{
		
		options = new String[33];
		for( int i=0; i<33; i++ )
		{
			int j = 32-i;
			// For example, i = 8 gives j = 24 and the label "/24 (" followed by the text of
			// Misc.VLSMToMask(24) and ")".
			options[i] = "/"+j+" (" + Misc.VLSMToMask(j) + ")";
		}
	}

};
