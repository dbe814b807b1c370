/*
 * Runs on its own thread and records the mouse position from a RenderSettings every 50 ms into two
 * parallel 500-entry arrays under sampleLock. Once sampleCount reaches 500 it stops adding
 * samples, and the loop ends when running is set false.
 */
package com.alrevia.xyren.client.util.mouse;

import com.alrevia.xyren.client.model.RenderSettings;

public class MouseSampler implements Runnable {

    private RenderSettings scene;
    
    /**
     * Readers should hold this lock while reading the arrays and sampleCount, since run writes all
     * three under it.
     */
    public final Object sampleLock = new Object();
    public final int[] mouseYSamples = new int[500];
    
    public boolean running = true;
    public final int[] mouseXSamples = new int[500];
    public int sampleCount;

    @Override
    public void run() {
        while (running) {
            synchronized (sampleLock) {
                if (sampleCount < 500) {
                    mouseXSamples[sampleCount] = scene.mouseX;
                    mouseYSamples[sampleCount] = scene.mouseY;
                    sampleCount++;
                }
            }
            try {
                Thread.sleep(50L);
            } catch (Exception e) {}
        }
    }
    public MouseSampler(RenderSettings scene) {
        this.scene = scene;
    }

    public void releaseScene() {
        this.scene = null;
    }
}
