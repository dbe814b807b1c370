package com.alrevia.xyren.client.scheduler;

/**
 * For use with scheduler.
 */
public interface TimerListener {
	/**
	 * Runs on the scheduler thread; call task.stop() to end repeats.
	 */
	public void onTick(com.alrevia.xyren.client.scheduler.ScheduledTask task);
}
