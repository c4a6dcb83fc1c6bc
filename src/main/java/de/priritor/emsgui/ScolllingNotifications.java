/*
 * Scrolls queued text messages one at a time, right to left, across a one-line panel.
 * enqueueMessage starts a repeating timer. Each tick of scroll moves the current message one pixel
 * and repaints, and the timer is cancelled once no message is showing and the queue is empty.
 * paintComponent clears the message after it passes the left edge, so the next tick takes the next
 * one.
 */
package de.priritor.emsgui;

import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.ArrayList;

import javax.swing.JPanel;

public class ScolllingNotifications extends JPanel implements TimeOutable {
	/**
	 * Passed to autoReschedule as the tick interval.
	 */
	final int SPEED = 25;
	private final int fsize;
	private int offset;
	private int size;
	final ArrayList<String> mq = new ArrayList<String>();
	final TimeOuter to_scroll;
	String cm;

	public ScolllingNotifications(Font font, Scaler scaler) {
		this.setFont(font);
		fsize = font.getSize();
		this.setPreferredSize(new Dimension(scaler.scale(100), (int) scaler
				.scale(fsize * 1.3f)));
		this.setDoubleBuffered(true);

		to_scroll = TimeOuterFactory.create("ScrollBar scroll");
		to_scroll.init(this);
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		try {
			Dimension d = this.getSize();
			int offs = d.width + 1 - offset;
			if (cm != null)
				g.drawString(cm, offs, fsize);
			// size estimates the text width as length × fsize × 0.7. A 10-character message at
			// fsize 12 counts as 84 wide, so on a 100-wide panel it clears once offs drops below
			// -84, at offset 186.
			if (offs + size < 0)
				cm = null;
		} catch (NullPointerException e) {
		}
	}

	synchronized void scroll() {
		if (cm == null) {
			if (mq.isEmpty()) {
				to_scroll.cancel();
				return;
			}
			cm = mq.remove(0);
			offset = 0;
			size = (int) ((cm.length() * fsize * .7f));
		}
		offset += 1;
		this.repaint();
	}

	public void timeout(TimeOuter to) {
		if (to == to_scroll)
			scroll();
	}

	public void enqueueDirtyMessage(String message) {
		// Newlines become spaces because the text is drawn on a single line.
		message = message.replace('\n', ' ');
		// Closing heading tags become periods so headings read as sentences; all other tags are
		// dropped before entities are decoded, so decoded &lt; and &gt; text stays.
		message = message.replaceAll("\\<h\\d\\>", "");
		message = message.replaceAll("\\</h\\d\\>", ".");
		message = message.replaceAll("\\<.*?\\>", "");
		message = message.replaceAll("&lt;", "<");
		message = message.replaceAll("&gt;", ">");
		enqueueMessage(message);
	}

	public void enqueueMessage(String message) {
		synchronized (this) {
			mq.add(message);
			if (!to_scroll.scheduled())
				to_scroll.autoReschedule(SPEED);
		}
	}

	public boolean isEnqueued(String message) {
		synchronized (this) {
			if (mq.contains(message))
				return true;
			return false;
		}
	}
}
