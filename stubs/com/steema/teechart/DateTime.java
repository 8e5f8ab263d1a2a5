package com.steema.teechart;

import java.util.Date;

/**
 * Stand-in for Steema TeeChart's DateTime: a point in time, given in milliseconds.
 */
public class DateTime extends Date {

	private static final long serialVersionUID = 1L;

	public DateTime(long time) {
		super(time);
	}
}
