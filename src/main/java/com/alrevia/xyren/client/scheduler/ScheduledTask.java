/*
 * Holds one repeating timer entry: an interval in milliseconds, a running flag and the time it
 * last fired, which a polling loop checks to decide when to call the listener.
 */
package com.alrevia.xyren.client.scheduler;

public class ScheduledTask {
	private int interval;
	private TimerListener listener;
	private boolean isRunning;
	private long lastFiredTime;

	protected ScheduledTask(TimerListener timerListener, int interval) {
		this.interval = interval;
		this.listener = timerListener;
		this.isRunning = true;
		// Starting the clock here makes the first tick come one interval after creation, not at
		// once.
		this.lastFiredTime = System.currentTimeMillis();
	}

	public void stop() {
		isRunning = false;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public int getInterval() {
		return interval;
	}

	public void fire() {
		lastFiredTime = System.currentTimeMillis();
		listener.onTick(this);
	}

	public long getLastFiredTime() {
		return lastFiredTime;
	}
}
