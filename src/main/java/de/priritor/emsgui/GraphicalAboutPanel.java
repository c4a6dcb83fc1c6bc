/*
 * Builds the about picture by loading splash.jpg from the class's package on the classpath and
 * drawing the localized client version on it in bold 14-point type. It then scales the image with
 * the GUI's scaler and shows it in a label. If the image cannot be read, the constructor returns
 * after super and adds no picture.
 */
package de.priritor.emsgui;

import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class GraphicalAboutPanel extends AboutPanel {

	public GraphicalAboutPanel(EMSGUI e) {
		super(e);
			Image img = null;
		try {
			URL url = getClass().getResource("splash.jpg");
			img = ImageIO.read(url);
			} catch (IOException ioe) { }

		if (img == null) return;

		Font font = null;
		if (EMSGUI.font != null) {
			font = EMSGUI.font;
		} else {
			font = EMSGUI.default_font; 
		}

		Graphics g = img.getGraphics();

		g.setColor(Color.BLACK);

		Font font_version = font.deriveFont(14.0f).deriveFont(Font.BOLD);
		String version = Xlate.get("GAP_VERSION", EMS.getClientVersion());
		g.setFont(font_version);

		// The text goes onto the unscaled image at pixel 365, 270, so it scales along with the
		// picture.
		g.drawString(version, 365, 270);
		g.dispose();

		img = e.scaler.getImage(img, this);

		JLabel pic = new JLabel();
		ImageIcon icon = new ImageIcon(img);
		pic.setIcon(icon);
		add(pic);
	}
}
