package com.steema.teechart.exports;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.steema.teechart.Dimension;

/**
 * Stand-in for Steema TeeChart's ImageExport: the chart is not drawn; saving writes a blank (white)
 * image of the asked size, in the asked format, at the asked path.
 */
public class ImageExport {

	/** One image format (javax.imageio name) to save the chart in. */
	public class Format {
		private final String name;

		Format(String name) {
			this.name = name;
		}

		public void save(String path) throws IOException {
			BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(java.awt.Color.WHITE);
			g.fillRect(0, 0, size.width, size.height);
			g.dispose();
			ImageIO.write(img, name, new File(path));
		}
	}

	private Dimension size;

	public void image(Dimension size) {
		this.size = size;
	}

	public Format getJPEG() {
		return new Format("jpg");
	}
}
