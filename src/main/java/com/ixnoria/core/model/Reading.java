package com.ixnoria.core.model;

/**
 * accuracy is private and has no accessor; value and samples are public.
 */
public final class Reading {

	public float value;

	private int accuracy;

	public int samples;

	/**
	 * Constructor.
	 * 
	 * @param value
	 * @param accuracy
	 * @param samples
	 */
	public Reading(float value, int accuracy, int samples) {
		this.value = value;
		this.accuracy = accuracy;
		this.samples = samples;
	}
}
