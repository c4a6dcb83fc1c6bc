package de.priritor.emsgui;

import de.priritor.emsc.lang.Xlate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Graph of the recent bandwidth of one direction. While started, it takes the current value once
 * per second and draws the last samples as bars, the newest on the right. Values and maximum are
 * on the same scale (BandwidthPanel passes them relative to its logarithmic scale origin).
 */
public class BandwidthMonitor extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	static final int SAMPLES = 100;
	static final int INTERVAL = 1000; // ms between samples
	static final int GRAPH_WIDTH = 200;
	static final int GRAPH_HEIGHT = 40;

	static final Color BACKGROUND = Color.BLACK;
	static final Color GRID = new Color(0, 64, 0);
	static final Color BAR = new Color(0, 200, 0);

	final EMSGUI emsgui;
	final Timer timer;

	/** Ring buffer of samples; next is the slot for the next one, count the number taken. */
	final int[] samples = new int[SAMPLES];
	int next;
	int count;

	volatile int current;
	volatile int maximum;

	public BandwidthMonitor(EMSGUI emsgui) {
		this.emsgui = emsgui;
		setBackground(BACKGROUND);
		setOpaque(true);
		Dimension d = new Dimension(emsgui.scaler.scale(GRAPH_WIDTH), emsgui.scaler.scale(GRAPH_HEIGHT));
		setPreferredSize(d);
		setMinimumSize(d);
		timer = new Timer(INTERVAL, this);
	}

	/**
	 * Forgets all samples; bytes tells whether the panel shows bytes or bits.
	 */
	public void reset(boolean bytes) {
		synchronized (samples) {
			next = 0;
			count = 0;
		}
		current = 0;
		setToolTipText(Xlate.get(bytes ? "BP_CURR_BW_BYTES" : "BP_CURR_BW_BITS"));
		repaint();
	}

	public void setCurrentBandwidth(int bandwidth) {
		current = bandwidth;
	}

	/** The value drawn at full height. */
	public void setMaximumBandwidth(int bandwidth) {
		maximum = bandwidth;
	}

	public void start() {
		timer.start();
	}

	public void stop() {
		timer.stop();
	}

	/** Timer tick: takes one sample. */
	public void actionPerformed(ActionEvent e) {
		synchronized (samples) {
			samples[next] = current;
			next = (next + 1) % SAMPLES;
			if (count < SAMPLES) count++;
		}
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int w = getWidth();
		int h = getHeight();
		g.setColor(GRID);
		for (int i = 1; i < 4; i++) {
			int y = h * i / 4;
			g.drawLine(0, y, w - 1, y);
		}
		int max = maximum;
		synchronized (samples) {
			// Without a known maximum the largest sample fills the height.
			if (max <= 0) {
				for (int i = 0; i < count; i++) max = Math.max(max, samples[i]);
			}
			if (max <= 0 || count == 0) return;
			g.setColor(BAR);
			for (int i = 0; i < count; i++) {
				int value = samples[(next - 1 - i + SAMPLES) % SAMPLES];
				if (value <= 0) continue;
				if (value > max) value = max;
				int bh = (int) ((long) value * h / max);
				int x1 = w - (i + 1) * w / SAMPLES;
				int x2 = w - i * w / SAMPLES;
				g.fillRect(x1, h - bh, Math.max(1, x2 - x1), bh);
			}
		}
	}
}
