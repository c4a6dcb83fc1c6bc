/*
 * A window that asks the user to type a random five-digit number and reports the result to a
 * listener. It opens at a random position, ignores the window's close control, and has BUTTONS
 * buttons: a single OK at a random index and Cancel on all the others. OK compares the typed text
 * with the number. Each button makes exactly one listener callback and then disposes the window.
 */
package de.priritor.emsgui;

import de.priritor.Misc;
import de.priritor.emsc.lang.Xlate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class TuringTest extends JFrame {

    static final int BUTTONS = 4;

    EMSGUI emsgui;
    TuringTestListener ttl;
    Box bbox;
    JTextFieldValidated jtfv_num;
    InputValidatorText iv_num;
    int number;

    public TuringTest(EMSGUI emsgui, String text, TuringTestListener ttl) {
	this.emsgui = emsgui;
	this.ttl = ttl;

	// Closing the window does nothing, so a button press is the only way out and the listener
	// always gets a call.
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	setLocation(Misc.randomInt(400), Misc.randomInt(300));
	setResizable(false);

	final JPanel jp = new JPanel(new BorderLayout());
	setContentPane(jp);

	Dimension d = new Dimension(400, 300);
	jp.setPreferredSize(d);
	jp.setMinimumSize(d);
	jp.setMaximumSize(d);

	iv_num = new InputValidatorText(true, true, true, true, true);

	// If randomInt(n) returns 0 to n-1, this gives 10000 to 99999, e.g. 0 gives 10000 and 89999
	// gives 99999, so the number always has five digits.
	number = Misc.randomInt(90000) + 10000;
	JLabel l = new JLabel(Xlate.get("PESTER_FREERIDERS", "" + number));
	jp.add(l, BorderLayout.PAGE_START);

	jtfv_num = new JTextFieldValidated("", 5, iv_num);
	jtfv_num.setHorizontalAlignment(SwingConstants.CENTER);

	Font font = new Font("Times New Roman", Font.PLAIN, 36);
	jtfv_num.setFont(font);
	jp.add(jtfv_num, BorderLayout.CENTER);

	bbox = new Box(BoxLayout.LINE_AXIS);
	jp.add(bbox, BorderLayout.PAGE_END);

	// Index of the single OK button; e.g. pos 2 lays out Cancel, Cancel, OK, Cancel.
	int pos = Misc.randomInt(BUTTONS);

	for (int i = 0; i < BUTTONS; i++) {
	    if (i == pos) {
		final JButton b_ok = new JButton(Xlate.get("OK"));
		bbox.add(b_ok);
		ActionListener okPressed = new ActionListener() {

		    public void actionPerformed(ActionEvent e) {
			okPressed();
		    }
		};
		b_ok.addActionListener(okPressed);
	    } else {
		final JButton b_cancel = new JButton(Xlate.get("Cancel"));
		bbox.add(b_cancel);
		ActionListener cancelPressed = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			cancelPressed();
		    }
		};
		b_cancel.addActionListener(cancelPressed);
	    }
	}

	pack();
	setVisible(true);
    }

    void okPressed() {
	String text = jtfv_num.getText();
	// The typed text goes through extractInt, and any value other than the shown number counts as
	// a failure.
	int num = Misc.extractInt(text);
	if (num == this.number) {
	    ttl.TuringTest_successful();
	} else {
	    ttl.TuringTest_failed();
	}
	dispose();
    }

    void cancelPressed() {
	ttl.TuringTest_failed();
	dispose();
    }
}
