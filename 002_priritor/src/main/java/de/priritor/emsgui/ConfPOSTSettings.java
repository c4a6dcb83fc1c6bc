/*
 * Builds the page of numeric POST tuning values: an explanation label above a scroll pane that
 * holds one row per setting. The constructor makes each row with _ctf, which binds a ConfTextField
 * to a Config key in emsgui.ems.newConfig. It also gives the field a validator with a minimum and
 * maximum, and shows those bounds and a default beside it. updateConfig, refresh and validateInput
 * then run over all nine fields, and bringToFront selects this page in the parent ConfWindow.
 */
package de.priritor.emsgui;

import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class ConfPOSTSettings extends JPanel implements Closing, BringToFront
{
	EMSGUI emsgui;
	GridBagLayout gbl;
	JPanel serverpanel;
	JPanel postoptspanel;
	final Insets insets = new Insets(1, 1, 1, 1);

	ConfTextField ctf_min_holdoff;
	ConfTextField ctf_typ_holdoff;
	ConfTextField ctf_max_holdoff;
	ConfTextField ctf_err_holdoff;
	ConfTextField ctf_min_queue;
	ConfTextField ctf_max_frames;
	ConfTextField ctf_max_connections;
	ConfTextField ctf_avg_uplink_dur;
	ConfTextField ctf_min_post_size;

	ConfWindow parent;

	/**
	 * Next free grid row in postoptspanel; it starts at 0 and each _ctf call takes one, so the
	 * construction order is the display order.
	 */
	int row;
	/**
	 * Final and set at declaration, so it exists before the constructor calls _ctf.
	 */
	final GridBagLayout gbl2 = new GridBagLayout();

	public ConfPOSTSettings(EMSGUI emsgui, ConfWindow parent)
	{
		super();
		this.emsgui = emsgui;
		this.parent = parent;

		gbl = new GridBagLayout();
		setLayout(gbl);
		
		postoptspanel = new JPanel(gbl2);

		JLabel expl = new JLabel(Xlate.get("CPS_EXPLANATION"));
		add(expl);
		gbl.setConstraints(expl, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.BOTH, insets, 0, 0));

		JScrollPane jsp = new JScrollPane();
		jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jsp.setBorder(new TitledBorder(Xlate.get("CW_POSTSettings")));
		jsp.setViewportView(postoptspanel);
		add(jsp);
		gbl.setConstraints(jsp, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.BOTH, insets, 0, 0));

		// Arguments are key, field width, label and tooltip keys, format key, minimum, maximum and
		// default. Example: the minimum holdoff field is 4 wide, accepts 1 to 1000, and its
		// description formats CPS_FORMAT_MS with 1, 1000 and 5.
		ctf_min_holdoff = _ctf(Config.POST_MIN_HOLDOFF, 4, "CPS_MIN_HOLDOFF", "CPS_MIN_HOLDOFF_TOOLTIP", "CPS_FORMAT_MS", 1, 1000, 5);
		ctf_typ_holdoff = _ctf(Config.POST_TYP_HOLDOFF, 4, "CPS_TYP_HOLDOFF", "CPS_TYP_HOLDOFF_TOOLTIP", "CPS_FORMAT_MS", 5, 3000, 500);
		ctf_max_holdoff = _ctf(Config.POST_MAX_HOLDOFF, 5, "CPS_MAX_HOLDOFF", "CPS_MAX_HOLDOFF_TOOLTIP", "CPS_FORMAT_MS", 20, 20000, 3000);
		ctf_err_holdoff = _ctf(Config.POST_ERR_HOLDOFF, 5, "CPS_ERR_HOLDOFF", "CPS_ERR_HOLDOFF_TOOLTIP", "CPS_FORMAT_MS", 1000, 20000, 5000);
		ctf_min_queue = _ctf(Config.POST_MIN_QUEUE, 2, "CPS_MIN_QUEUE", "CPS_MIN_QUEUE_TOOLTIP", "CPS_FORMAT", 1, 20, 3);
		ctf_max_frames = _ctf(Config.POST_MAX_FRAMES, 4, "CPS_MAX_FRAMES", "CPS_MAX_FRAMES_TOOLTIP", "CPS_FORMAT", 1, 5000, 100);
		ctf_max_connections = _ctf(Config.POST_MAX_CONNECTIONS, 2, "CPS_MAX_CONNECTIONS", "CPS_MAX_CONNECTIONS_TOOLTIP", "CPS_FORMAT", 1, 20, 2);
		ctf_avg_uplink_dur = _ctf(Config.POST_AVG_UPLINK_DUR, 4, "CPS_AVG_UPLINK_DUR", "CPS_AVG_UPLINK_DUR_TOOLTIP", "CPS_FORMAT_MS", 1, 5000, 500);
		ctf_min_post_size = _ctf(Config.POST_MIN_POST_SIZE, 5, "CPS_MIN_POST_SIZE", "CPS_MIN_POST_SIZE_TOOLTIP", "CPS_FORMAT", 100, 20000, 3000);

		// Revalidates after all rows are added, so the scroll pane lays out its new content.
		jsp.revalidate();
	}

	/**
	 * Puts label, field and description in columns 0, 1 and 2 of the current row and advances row.
	 * The same min and max go to the validator and the description, while default_value is only
	 * displayed and never written to the config. It must run after postoptspanel is created.
	 */
	private ConfTextField _ctf(Config.ValueDef config_name, int size, String label, String tooltip, String format, int min, int max, int default_value)
	{
		InputValidatorText iv;
		ConfTextField ctf;
		JLabel l;
		JLabel desc;

		iv = new InputValidatorText(true, true, true, false, min, max);
		ctf = new ConfTextField(emsgui.ems.newConfig, config_name, size, iv);
		l = new JLabel(Xlate.get(label));
		l.setToolTipText(Xlate.get(tooltip));
		
		desc = new JLabel(Xlate.get(format, new Integer(min), new Integer(max), new Integer(default_value)));
		
		postoptspanel.add(l);
		postoptspanel.add(ctf);
		postoptspanel.add(desc);
		
		gbl2.setConstraints(l, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END,
				GridBagConstraints.NONE, insets, 0, 0));
		gbl2.setConstraints(ctf, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
				GridBagConstraints.HORIZONTAL, insets, 0, 0));
		gbl2.setConstraints(desc, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
				GridBagConstraints.HORIZONTAL, insets, 0, 0));
		
		row++;

		return ctf;
	}


	/**
	 * The page opens no dialogs of its own, so there is nothing to handle here.
	 */
	@Override
	public void closing(Window window)
	{
	}


	/**
	 * |= is used instead of ||, so every field writes back even after one reports a change;
	 * returns true if any field changed.
	 */
	public boolean updateConfig()
	{
		boolean changed = false;
		changed |= ctf_min_holdoff.updateConfig();
		changed |= ctf_typ_holdoff.updateConfig();
		changed |= ctf_max_holdoff.updateConfig();
		changed |= ctf_err_holdoff.updateConfig();
		changed |= ctf_min_queue.updateConfig();
		changed |= ctf_max_frames.updateConfig();
		changed |= ctf_max_connections.updateConfig();
		changed |= ctf_avg_uplink_dur.updateConfig();
		changed |= ctf_min_post_size.updateConfig();
		return changed;
	}


	public void refresh()
	{
		ctf_min_holdoff.refresh();
		ctf_typ_holdoff.refresh();
		ctf_max_holdoff.refresh();
		ctf_err_holdoff.refresh();
		ctf_min_queue.refresh();
		ctf_max_frames.refresh();
		ctf_max_connections.refresh();
		ctf_avg_uplink_dur.refresh();
		ctf_min_post_size.refresh();
	}


	/**
	 * Returns true if any field is wrong; because |= does not short-circuit, all nine fields are
	 * checked even after one fails.
	 */
	public boolean validateInput()
	{
		boolean wrong = false;
		wrong |= ctf_min_holdoff.validateInput();
		wrong |= ctf_typ_holdoff.validateInput();
		wrong |= ctf_max_holdoff.validateInput();
		wrong |= ctf_err_holdoff.validateInput();
		wrong |= ctf_min_queue.validateInput();
		wrong |= ctf_max_frames.validateInput();
		wrong |= ctf_max_connections.validateInput();
		wrong |= ctf_avg_uplink_dur.validateInput();
		wrong |= ctf_min_post_size.validateInput();
		return wrong;
	}


	@Override
	public void bringToFront() {
	  parent.setSelectedPane(this);
	}
}
