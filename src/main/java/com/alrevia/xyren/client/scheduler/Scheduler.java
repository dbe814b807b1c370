/*
 * Runs a lazily created background thread that polls the scheduled tasks, firing each one whose
 * interval has passed and dropping stopped ones. The loop and schedule() share this object's
 * monitor: the loop holds it during a pass and waits on it between passes, and schedule() notifies
 * it to force a rescan. Listeners run on that thread while it holds the monitor.
 */
package com.alrevia.xyren.client.scheduler;

import java.util.ArrayList;
import java.util.List;

public class Scheduler implements Runnable {

	public static boolean paused = false;
	private static Scheduler instance = null;
	private List<ScheduledTask> tasks = new ArrayList<ScheduledTask>();
	private Thread thread;
	private static final double WAIT_FACTOR = 0.5;

	private Scheduler() {

	}

	public static Scheduler getInstance() {
		if (instance == null) {
			instance = new Scheduler();
			instance.thread = new Thread(instance);
			instance.thread.start();
		}
		return instance;
	}

	public static void initialize() {
		getInstance();
	}

	@Override
	public synchronized void run() {
		long shortest = -1;
		List<ScheduledTask> toRemove = new ArrayList<ScheduledTask>();
		while (true) {
			if (!paused) {

				long shortestInterval = -1;
				// A copy is walked so that a listener calling schedule() from onTick, which
				// re-enters the monitor on this thread, cannot disturb the iteration.
				for (ScheduledTask task : new ArrayList<ScheduledTask>(tasks)) {
					if (task.isRunning()) {
						if (System.currentTimeMillis() - task.getLastFiredTime() >= task.getInterval()) {
							task.fire();
						}
						// -1 means no running task seen yet; intervals 1000 and 300 give 300, so
						// the wait is 150 ms.
						if (task.getInterval() < shortestInterval || shortestInterval == -1) {
							shortestInterval = task.getInterval();
						}
					} else {
						toRemove.add(task);
					}
				}
				for (ScheduledTask task : toRemove) {
					tasks.remove(task);
				}
				toRemove.clear();
				shortest = shortestInterval;

				try {
					if (shortestInterval == -1) {
						// No running tasks: sleep until schedule() notifies.
						wait();
					} else {
						// wait half of the shortest interval.
						wait((int) Math.ceil(shortestInterval*WAIT_FACTOR));
					}
				} catch (InterruptedException e) {
					// An interrupt clears the singleton so a later getInstance() builds a fresh
					// scheduler and thread.
					instance = null;
					tasks = null;
					thread = null;
					break;
				}
			} else {
				try {
					// Paused: release the monitor until schedule() notifies or the last shortest interval passes.
					wait(shortest == -1 ? 0 : (long) Math.ceil(shortest*WAIT_FACTOR));
				} catch (InterruptedException e) {
					instance = null;
					tasks = null;
					thread = null;
					break;
				}
			}
		}
	}

	public synchronized void schedule(TimerListener listener, int interval) {
		tasks.add(new ScheduledTask(listener, interval));
		// Wakes the loop so a shorter new interval isn't stuck behind the old timeout.
		notify();
	}

	public static void pause() {
		paused = true;
	}

}
