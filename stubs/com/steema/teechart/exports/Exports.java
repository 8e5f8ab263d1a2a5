package com.steema.teechart.exports;

/**
 * Stand-in for Steema TeeChart's export set of a chart: gives the image export.
 */
public class Exports {

	private final ImageExport image = new ImageExport();

	public ImageExport getImage() {
		return image;
	}
}
