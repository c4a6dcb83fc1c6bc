package de.priritor.emsgui;

import de.priritor.Misc;
import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Allows the user to select a language on
 * first start
 */
public class LanguageSelector
{
	final Config config;

	/**
	 * Stays null until a button is pressed; the waiting loop in showButtonGrid ends on the first
	 * non-null value.
	 */
	String selected_language;

	static final int COLUMNS=6;
	static final int FONTSIZE=14;

	/**
	 * Creates a new language selector and automatically starts
	 * showing buttons to ask for a specific language; this constructor
	 * will return once a language has been selected.
	 */
	public LanguageSelector(Config config)
	{
		this.config=config;
		showButtonGrid();
	}

	/**
	 * Returns the selected language's locale string (lc_CC).
	 */
	public String selectedLanguage()
	{
		return selected_language;
	}

	private void showButtonGrid()
	{
		JFrame window = new JFrame("Please select your language");
		window.setResizable(false);

		Scaler scaler=new Scaler(config);
		Insets insets = scaler.getInsets(3,3,3,3);

		GridBagLayout gbl = new GridBagLayout();
		JPanel p = new JPanel(gbl);
		window.setContentPane(p);

		int y=0, x=0;
		// The thread that builds the window is kept so the button handler, on the event thread,
		// can interrupt its sleep.
		final Thread thread=Thread.currentThread();

		Xlate xl = Xlate.getInstance("en_US");
		String language[] = xl.languages();
		for (int i=0; i<language.length; i++)
		{
			// Each entry is split on ':' into code, display name and font; the code assumes at
			// least three fields.
			final String val[] = Misc.StringSplit(language[i], ':');
			final String lc = val[0];
			String ln = val[1];
			final String lf = val[2];

			// skip languages without a usable font
			if ("none".equals(lf))
				continue;

			// shorten long names so the buttons stay small
			if ("English (United Kingdom)".equals(ln))
				ln="English (UK)";
			else if ("English (United States)".equals(ln))
				ln="English (US)";
			else if ("Bahasa Indonesia (Indonesia)".equals(ln))
				ln="Bahasa Indonesia";

			JButton button = new JButton(ln);
			// An empty font field means the default font, made bold; "none" entries were already
			// skipped.
			if (!"".equals(lf))
				button.setFont(new Font(lf, Font.BOLD, FONTSIZE));
			else // just make it bold
				button.setFont(new Font("default", Font.BOLD, FONTSIZE));
			p.add(button);
			gbl.setConstraints(button, new GridBagConstraints(x,y, 1,1, 1.0,1.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, insets, 0,0));

			ActionListener pressed = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					selected_language=lc;
					// Interrupting ends the 10 second sleep early, so the choice takes effect at
					// once instead of on the next poll.
					thread.interrupt();
				}
			};
			button.addActionListener(pressed);

			// Fills rows of COLUMNS buttons; with 6 columns the seventh button starts row 1 at
			// x=0.
			if (++x>=COLUMNS)
			{
				x=0;
				y++;
			}
		}

		window.pack();
		Dimension dim=Toolkit.getDefaultToolkit().getScreenSize();
		int w=window.getSize().width;
		int h=window.getSize().height;
		// Centers the packed window; a 600 pixel window on a 1920 pixel screen gets
		// x=(1920-600)/2=660.
		x=(dim.width-w)/2;
		y=(dim.height-h)/2;
		window.setLocation(x, y);
		// Closing the window is ignored, so the constructor returns only after a language is
		// picked.
		window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		window.setVisible(true);

		// wait until a button interrupts the sleep
		while (selected_language==null)
			try { Thread.sleep(10000); }
			catch (Exception e) { }

		window.dispose();
	}
}
