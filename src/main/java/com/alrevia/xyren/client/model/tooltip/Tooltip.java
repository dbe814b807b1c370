/*
 * Base for on-screen tooltips, holding position, text and an optional lifetime that subclasses
 * read in draw; the timed constructor stamps the start time that subclasses use to measure elapsed
 * time.
 */
package com.alrevia.xyren.client.model.tooltip;

import com.alrevia.xyren.client.model.Client;

public abstract class Tooltip {

	public int x;
	public int y;
	public String text;
	/**
	 * Zero means untimed, because subclasses only fade or re-queue when duration is above 0.
	 */
	public long duration;
	public long startTime;

	public Tooltip(int x, int y, String text) {
		this.x = x;
		this.y = y;
		this.text = text;
	}

	public Tooltip(int x, int y, String text, long duration) {
		this.x = x;
		this.y = y;
		this.text = text;
		this.duration = duration;
		this.startTime = System.currentTimeMillis();
	}

	public abstract void draw(boolean clamp, Client client);

}
