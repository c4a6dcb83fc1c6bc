/*
 * Shows a window for renaming one entry of a caller-supplied string list, picked out by its index.
 * The text field starts with ints.get(index). Accept runs saveAndExit, which writes the new name
 * back into that same list, or removes the entry when the field is empty, and then closes. Cancel
 * and the close box only close. In every case exit disposes the window and reports it to the
 * Closing callback, whose caller reads accepted to learn whether the list changed.
 */
package de.priritor.emsgui;

import de.priritor.emsc.lang.Xlate;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConfEditInterface
    extends JFrame
{

	EMSGUI emsgui;
	Closing closing;
	
	/** Report work as accepted */
	public boolean accepted = false;

	/** Modified */
	public List<String> ints;
	public int index;
	
	Insets insets;

	JPanel panel;
	JButton accept;
	JButton cancel;

	JTextFieldValidated tf_name;
	
	
	InputValidatorText iv_text2;

	public ConfEditInterface( List<String> ints, int index, Closing closing, EMSGUI emsgui )
	{
		super(Xlate.get("CEI_TITLE"));
		this.emsgui = emsgui;
		this.closing = closing;
		this.ints = ints;
		this.index = index;

		iv_text2 = new InputValidatorText(true, true, false, false, false);

		// construct Window
		GridBagLayout gbl = new GridBagLayout();
		panel = new JPanel(gbl);
		setContentPane(panel);

		// insets
		insets = emsgui.scaler.getInsets(3,3,3,3);

		// Name
		JLabel l_name = new JLabel(Xlate.get("CEI_IFNAME"));
		panel.add(l_name);
		gbl.setConstraints(l_name, new GridBagConstraints(0,0,1,1,0,0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0,0));

		// index must be valid for ints; otherwise get throws IndexOutOfBoundsException before the
		// window is built.
		String x = ints.get(index);
		tf_name = new JTextFieldValidated(x, 40, iv_text2);
		panel.add(tf_name);
		gbl.setConstraints(tf_name, new GridBagConstraints(1,0,1,1,0,0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,insets, 0,0));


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
	 * An empty name removes the entry.
	 */
	void saveAndExit()
	{
		// A true result from validateInput blocks the save and leaves the window open.
		if( tf_name.validateInput() )
			return;

		String value = tf_name.getText();

		accepted = true;
		// ints must be a modifiable list. remove shifts every later entry down one place, so an
		// index the caller holds for a later entry points one too far afterwards.
		if( value.equals("") )
		{
			ints.remove(index);
		}
		else
		{
			ints.set(index, value);
		}

		exit();
	}

	void exit()
	{
		// The window is disposed before the callback runs, and closing may be null.
		dispose();
		if( closing != null )
			closing.closing(this);
	}
};
