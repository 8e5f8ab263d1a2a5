package com.steema.teechart;

/**
 * Stand-in for Steema TeeChart's Dimension: a width and a height.
 */
public class Dimension {

	public int width;
	public int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
