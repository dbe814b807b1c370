/*
 * Runnable that records the client's mouse position into two parallel 500-slot arrays every 50 ms
 * until running is cleared. Writers and readers coordinate through lock, and sampleCount marks how
 * many slots are filled.
 */
package com.alrevia.xyren.client.util.data;

import com.alrevia.xyren.client.model.Client;

public class MouseSampler implements Runnable {

	private Client client;
	
	public MouseSampler(Client c) {
		this.client = c;
	}
	
	public final Object lock = new Object();
	public final int[] mouseYSamples = new int[500];
	public boolean running = true;

	@Override
	public void run() {
		while(running) {
			synchronized (lock) {
				// Once 500 samples are held, nothing more is recorded, but the loop keeps sleeping
				// until running is false.
				if (sampleCount < 500) {
					mouseXSamples[sampleCount] = client.mouseX;
					mouseYSamples[sampleCount] = client.mouseY;
					sampleCount++;
				}
			}
			try {
				Thread.sleep(50L);
			} catch (Exception _ex) { }
		}
	}
	
	public final int[] mouseXSamples = new int[500];
	public int sampleCount;

	public void release() {
		client = null;
	}
}
