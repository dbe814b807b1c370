/*
 * Holds a from/to range and a current value. Each instance copies the static DEFAULT_TIMEOUT when
 * it is created, so changing that default affects only instances created afterwards.
 */
package com.alrevia.xyren.client.model;

public class CountdownTimer {

	public static int DEFAULT_TIMEOUT = 3500;

	public int timeout = DEFAULT_TIMEOUT;

	public int current = 0;


	public int from = 0;

	public int to = 0;

	public CountdownTimer(int from, int to){
		this.from = from;
		this.to = to;
	}

	public CountdownTimer(int from, int to, int current){
		this.from = from;
		this.to = to;
		this.current = current;
	}

}
