package de.priritor.emsgui;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.LogFacility;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.TimeOuterFirer;
import de.priritor.emsc.Config;
import de.priritor.emsc.Main;
import de.priritor.emsc.lang.Xlate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/**
 * Panel that displays log messages. It registers itself as
 * a log facility and shows all messages at or above the
 * selected minimum level.
 *
 * If autoscroll is enabled, the panel scrolls down whenever
 * a new message is added.
 */
public class MessagesPanel extends JPanel
	implements LogFacility, TimeOutable, Runq_Runnable
{
	static final Color bgcolor = Color.black;

	/**
	 * Upper bound of entries kept in messages; the oldest is dropped and recycled once it is
	 * exceeded.
	 */
	static final int MAXMESSAGES = 2000;

	EMSGUI parent;
	JCheckBox cb_as;
	private JComboBox jcb_dl;
	JPanel controls;
	JPanel mp;
	Box mpbox;
	JScrollPane jsp;

	final List<LogEntry> messages;

	/* The log() function is called by arbitrary functions from
	 * arbitrary threads.
	 *
	 * In order to keep the log messages in order, log() puts
	 * any messages passed to it onto a pending list and fires
	 * a task that takes them off that list one by one, rendering
	 * the messages and adding them to the message list.
	 */
	static final int TOF_ADD = 1;
	final ArrayList<LogEntry> add;
	/**
	 * Set while an add task is queued or running; only changed inside synchronized(add), so at
	 * most one task drains the queue.
	 */
	volatile boolean addIsRunning;

	Insets insets;

	/* Scrolls down again a little later, after the scroll pane
	 * had time to adjust to newly added messages
	 */
	final TimeOuter to_autoscroll;

	/**
	 * Non-null while a config save is pending; timeout() clears it so the next change schedules a
	 * new save.
	 */
	TimeOuter to_save;


	public MessagesPanel(EMSGUI e)
	{
		super(new BorderLayout());
		parent=e;
		this.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		to_autoscroll=TimeOuterFactory.create("MessagePanel AutoScroll");
		to_autoscroll.setPrecision(100);

		insets = e.scaler.getInsets(3,3,3,3);

		// Controls for the Message Panel
		GridBagLayout gbl=new GridBagLayout();
		controls = new JPanel(gbl);
		controls.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		controls.setBorder(new TitledBorder(Xlate.get("MP_Controls")));
		this.add(controls, BorderLayout.PAGE_START);

		// Autoscroll checkbox
		cb_as = new JCheckBox(Xlate.get("MP_Autoscroll"));
		ChangeListener listenerCheck = new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				parent.ems.newConfig.set(Config.AUTOSCROLL_MESSAGES, cb_as.isSelected());
				save();

				if (cb_as.isSelected())
					scrollDown();
			}
		};
		cb_as.addChangeListener(listenerCheck);
		// The listener is attached before setSelected, so restoring the stored value can itself
		// trigger a save.
		cb_as.setSelected(parent.ems.newConfig.get(Config.AUTOSCROLL_MESSAGES, Boolean.valueOf(false)).booleanValue());
		cb_as.setAlignmentX(Component.LEFT_ALIGNMENT);
		controls.add(cb_as);
		gbl.setConstraints(cb_as, new GridBagConstraints(0,0, 1,1, 1.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0,0));

		// Drop down box for the minimum display level
		JLabel info = new JLabel(Xlate.get("MP_MinimumLevel"));
		controls.add(info);
		gbl.setConstraints(info, new GridBagConstraints(1,0, 1,1, 0.0,0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0,0));
		jcb_dl = new JComboBox(Log.lstr);
		jcb_dl.setEditable(false);
		// Level 1 is used when no level is stored; it must be a valid index into Log.lstr.
		int lev=1;
		if (parent.ems.newConfig.get(Config.LEVEL_MESSAGES)!=null)
			lev=parent.ems.newConfig.get(Config.LEVEL_MESSAGES).intValue();
		jcb_dl.setSelectedIndex(lev);
		ItemListener listenerCombo = new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				repaintLogWindow();
				if (cb_as.isSelected())
					scrollDown();
				parent.ems.newConfig.set(Config.LEVEL_MESSAGES, jcb_dl.getSelectedIndex());
				save();
			}
		};
		jcb_dl.addItemListener(listenerCombo);
		controls.add(jcb_dl);
		gbl.setConstraints(jcb_dl, new GridBagConstraints(2,0, 1,1, 0.0,0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0,0));

		// Clear button
		JButton b_clear = new JButton(Xlate.get("MP_Clear"));
		b_clear.setAlignmentX(Component.RIGHT_ALIGNMENT);
		controls.add(b_clear);
		gbl.setConstraints(b_clear, new GridBagConstraints(3,0, 1,1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0,0));
		ActionListener clearButtonPressed = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				clearList();
			}
		};
		b_clear.addActionListener(clearButtonPressed);

		// Save to file button
		JButton b_save = new JButton(Xlate.get("MP_SaveToFile"));
		b_save.setAlignmentX(Component.RIGHT_ALIGNMENT);
		controls.add(b_save);
		gbl.setConstraints(b_save, new GridBagConstraints(4,0, 1,1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0,0));
		ActionListener saveButtonPressed = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				saveToFile();
			}
		};
		b_save.addActionListener(saveButtonPressed);

		// And after the controls the actual message panel
		jsp = new JScrollPane();
		jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		jsp.setBorder(new TitledBorder(Xlate.get("MP_Messages")));
		this.add(jsp, BorderLayout.CENTER);

		messages=new ArrayList<LogEntry>();
		add = new ArrayList<LogEntry>();
	}

	// -------------------------------------------------------------------------

	/**
	 * Starts the autoscroll timer, builds the message view
	 * and registers this panel with the log.
	 */
	public void start()
	{
		to_autoscroll.init(this);
		repaintLogWindow();
		Log.getLog().add(this);
	}

	/**
	 * Collapses a burst of settings changes into one config save about one second after the first
	 * change.
	 */
	void save()
	{
		// schedule a config save unless one is already pending
		if (to_save==null)
		{
			to_save=TimeOuterFactory.create("MessagesPanel save");
			to_save.init(this);
			to_save.setPrecision(100);
			to_save.reschedule(1000);
		}
	}

	// -------------------------------------------------------------------------

	/**
	 * This facility receives messages of all levels.
	 *
	 *@return 0, the lowest level
	 */
	public int getMinLevel()
	{
		return 0;
	}

	JLabel renderLogEntry(LogEntry le)
	{
		JLabel m = new JLabel();
		m.setBackground(bgcolor);

		// colors by level
		Color fgcolor = Color.gray;
		if (le.level >= 4)
			fgcolor = Color.red;
		else if (le.level==3)
			fgcolor = Color.orange;
		else if (le.level==2)
			fgcolor = Color.yellow;
		else if (le.level==1)
			fgcolor = Color.white;
		m.setForeground(fgcolor);

		m.setText(le.message);

		String time = Xlate.get("MP_TIME", le.date);
		m.setToolTipText(time);

		return m;
	}


	/**
	 * Queues the message and fires the task that adds
	 * the pending messages to the panel, unless it is
	 * already running.
	 */
	public void log(int level, String message)
	{
		LogEntry msg=LogEntry.getInstance();
		msg.level=level;
		msg.message=message;
		boolean start=false;

		synchronized (add)
		{
			// Queued under the lock so messages reach the panel in the order log() was called,
			// from any thread.
			add.add(msg);
			if (!addIsRunning)
			{
				addIsRunning=true;
				start=true;
			}
		}
		// Fired outside the lock; addIsRunning stops a second task from being started while one is
		// pending.
		if (start)
			TimeOuterFirer.fire(this, TOF_ADD);
	}

	public void runq_run(int hint)
	{
		if (hint==TOF_ADD)
		{
			runq_setName("MessagesPanel add");
			addToLog();
		}
	}

	private void addToLog()
	{
		while (true)
		{
			LogEntry le;
			synchronized (add)
			{
				if (add.isEmpty())
					break;
				// Taken one at a time so the lock is not held while rendering, letting log() queue
				// more meanwhile.
				le=add.remove(0);
			}
			try
			{
				_log(le);
			}
			catch (Exception e)
			{
				// A failing entry is reported and skipped; the loop goes on with the rest of the
				// queue.
				Barfers.barf("MessagesPanel.log", e);
			}
		}
		boolean start=false;
		// Rechecked under the lock: an entry queued after the loop broke out would otherwise stay
		// with no task to drain it.
		synchronized (add)
		{
			if (add.isEmpty())
				addIsRunning=false;
			else
				start=true;
		}
		if (start)
			TimeOuterFirer.fire(this, TOF_ADD);
	}

	void _log(LogEntry le)
	{
		// render if needed
		if (le.label==null)
			le.label=renderLogEntry(le);

		synchronized (messages)
		{
			// message gets added unconditionally since the
			// minimum level may be lowered later on;
			// repaintLogWindow() decides what to show

			// Add message to list
			messages.add(le);

			// and display it if needed
			int value = jcb_dl.getSelectedIndex();
			// Shown only at or above the selected level; hidden entries are kept so a lower level
			// can show them later.
			if (value <= le.level)
				mpbox.add(le.label);

			if (messages.size() > MAXMESSAGES)
			{
				LogEntry old = messages.get(0);
				// Only a label that was shown at the current level is removed from the box before
				// the entry is recycled.
				if (old.level >= value)
					mpbox.remove(old.label);
				messages.remove(0);
				// The label reference is cleared in recycle(), so the entry must already be out of
				// the box here.
				old.recycle();
			}

			if (cb_as.isSelected())
			{
				scrollDown();
				// scroll down again a little later, once the
				// scroll pane has adjusted to the new content
				jsp.revalidate();
				int delay=to_autoscroll.scheduledIn();
				// Reschedules only outside the 200–500 ms window, so a stream of messages does not
				// keep pushing the delayed scroll back.
				if (delay>500 || delay<200)
					to_autoscroll.reschedule(500);
			}
		}
	}

	void scrollDown()
	{
		if (jsp != null)
		{
			JScrollBar sb = jsp.getVerticalScrollBar();
			try
			{
				// Setting the value to the maximum moves the scrollbar to the bottom of the view.
				sb.setValue(sb.getMaximum());
			}
			catch (ClassCastException e)
			{
				// ignore it
			}
		}
	}

	public void timeout(TimeOuter timeouter)
	{
		if (timeouter == to_autoscroll)
			scrollDown();
		else if (timeouter == to_save)
		{
			Main.saveConfigTask.run();
			to_save=null;
		}
	}

	// ------------------- Rendering the message board --------------------

	void repaintLogWindow()
	{
		// Builds a new box and panel each time and sets them as the viewport, replacing the old
		// view completely.
		mpbox = Box.createVerticalBox();
		mp = new JPanel(new BorderLayout());
		mp.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		mp.setBackground(bgcolor);
		mp.setAlignmentX(Component.LEFT_ALIGNMENT);
		mp.setAlignmentY(Component.TOP_ALIGNMENT);
		mpbox.setAlignmentX(Component.LEFT_ALIGNMENT);
		mpbox.setAlignmentY(Component.TOP_ALIGNMENT);
		mp.add(mpbox, BorderLayout.LINE_START);

		// render all 'already' logged messages
		synchronized (messages)
		{
			int minlevel=jcb_dl.getSelectedIndex();

			for (int i=0; i<messages.size(); i++)
			{
				LogEntry le=messages.get(i);
				// Uses the same rule as _log: show entries at or above the selected level.
				if (le.level>=minlevel)
					mpbox.add(le.label);
			}

		}
		jsp.setViewportView(mp);
	}

	void clearList()
	{
		synchronized (messages)
		{
			// Cleared entries are not recycled; the view is rebuilt empty afterwards.
			messages.clear();
		}
		repaintLogWindow();
	}

	void saveToFile()
	{
		JFileChooser jfc = new JFileChooser();
		jfc.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter ff = new ShowOnlyTXTFiles();
		jfc.setFileFilter(ff);
		int result = jfc.showSaveDialog(null);
		if (result != JFileChooser.APPROVE_OPTION)
			return;

		File f = jfc.getSelectedFile();
		String name = f.getAbsolutePath();
		// A .txt suffix is appended unless the name already ends in it, in any letter case.
		if (! name.matches(".*\\.[tT][xX][tT]"))
			f = new File(name+".txt");
		try
		{
			f.createNewFile();
			PrintWriter pw = new PrintWriter(new FileOutputStream(f));
			synchronized(messages)
			{
				StringBuilder sb=new StringBuilder(256);
				for (int i=0; i<messages.size(); i++)
				{
					LogEntry le = messages.get(i);
					String time = Xlate.get("MP_TIME", le.date);
					sb.append(time);
					sb.append(' ');
					sb.append(le.level);
					sb.append(": ");
					sb.append(le.message);
					String text=sb.toString();

					pw.println(text);
					// The builder is reused per line, so it is emptied after each entry is
					// written.
					sb.setLength(0);
				}
			}
			pw.close();
			if (pw.checkError())
				throw new IOException(f.getAbsolutePath());
		}
		catch (Exception e)
		{
			// Any failure while creating or writing the file ends in this error dialog.
			JOptionPane.showMessageDialog(null, Xlate.get("MP_CouldNotWrite", f.getAbsolutePath()), "Error",  JOptionPane.ERROR_MESSAGE);
		}
	}

	// -------------- Only TXT Files --------
	static class ShowOnlyTXTFiles extends FileFilter
	{
		public boolean accept(File f)
		{
			if(f.isDirectory()) return true;
			if(! f.isFile()) return false;
			String name = f.getName();

			// find the last dot; file names with
			// multiple dots are accepted
			int pos=0;
			int npos=-1;
			do
			{
				// Searching from pos+1 skips a dot at index 0, so ".txt" has no suffix dot and is
				// rejected; "a.b.txt" ends with pos=3, suffix "txt".
				npos=name.indexOf('.',pos+1);
				if (npos>0)
					pos=npos;

			}
			while (npos>=0);

			if (pos==0)
				return false;
			String suffix=name.substring(pos+1);
			if (suffix.equalsIgnoreCase("txt"))
				return true;

			return false;
		}

		public String getDescription()
		{
			return Xlate.get("MP_FILETYPE", ".txt");
		}
	}

	public void runq_setName(String name) { runq_name=name; }
	public String runq_getName() { return runq_name; }
	volatile String runq_name;

	static class LogEntry
	{
		public int level;
		public String message;
		public JLabel label;
		public Date date = new Date(System.currentTimeMillis());

		public LogEntry()
		{
		}

		/**
		 * Room for all MAXMESSAGES entries plus spare; entries recycled beyond CACHESIZE are left
		 * to the garbage collector.
		 */
		static final int CACHESIZE=MAXMESSAGES+100; // some spare room above MAXMESSAGES
		static LogEntry cache[];
		static int cacheptr;
		/**
		 * Reused entries get a fresh date here; level and message are set again by the caller.
		 */
		public static synchronized LogEntry getInstance()
		{
			if (cache==null || cacheptr==0)
				return new LogEntry();
			LogEntry l=cache[--cacheptr];
			cache[cacheptr]=null;
			l.date=new Date(System.currentTimeMillis());
			return l;
		}

		public void recycle()
		{
			// Locks the class object, the same monitor used by the static synchronized
			// getInstance(), so both see one consistent cache.
			synchronized(this.getClass())
			{
				if (cache==null)
				{
					cache=new LogEntry[CACHESIZE];
					cacheptr=0;
				}
				if (cacheptr<CACHESIZE)
				{
					level=0;
					message=null;
					label=null;
					cache[cacheptr++]=this;
				}
			}
		}

	}

}
