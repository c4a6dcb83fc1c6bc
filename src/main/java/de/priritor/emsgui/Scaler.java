/*
 * Scales pixel sizes, fonts, insets and images by one factor, read from the config's SWING_SCALE
 * or passed in directly. A factor of exactly 1 makes every method return its input unchanged.
 */
package de.priritor.emsgui;

import de.priritor.emsc.Config;

import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.ImageObserver;

public final class Scaler {
	final float scale;
	final boolean dont_scale;

	Scaler(Config config) {
		this.scale = config.get(Config.SWING_SCALE);
		this.dont_scale = scale == 1f;
	}

	Scaler(float scale) {
		this.scale = scale;
		this.dont_scale = scale == 1f;
	}

	final boolean scale() {
		return !dont_scale;
	}

	final int scale(int x) {
		if (dont_scale)
			return x;
		// Rounds by adding .5 before truncating; at a factor of 1.25, an input of 10 gives 12.5 +
		// .5 = 13.
		return (int) (scale * x + .5f);
	}

	final float scale(float x) {
		if (dont_scale)
			return x;
		return scale * x;
	}

	public final Font getFont(String name, int style, int size) {
		return new Font(name, style, scale(size));
	}

	public final Insets getInsets(int top, int left, int bottom, int right) {
		return new Insets(scale(top), scale(left), scale(bottom), scale(right));
	}

	public final Image getImage(Image img, ImageObserver observer) {
		if (dont_scale)
			return img;
		// Each dimension is scaled and rounded like an int, and SCALE_SMOOTH favours quality over
		// speed.
		return img.getScaledInstance(scale(img.getWidth(observer)),
				scale(img.getHeight(observer)), Image.SCALE_SMOOTH);
	}
}
