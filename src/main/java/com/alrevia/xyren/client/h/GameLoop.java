/*
 * Runs a client's main loop on one named worker thread: initialize records the view size and
 * starts the thread, run calls tryInit up to ten times, marks the loop started and then calls tick
 * until the static shouldRun flag or this instance's stop request ends it. Each tick sleeps, then
 * calls updateFrame a variable number of times so updates keep pace with the target frame time
 * when ticks run late, then renders. Input callbacks write press state, key states and a 128-slot
 * key-code ring that pollInput reads during onFrame. Several methods cast this to Client, so
 * instances must be Client objects or those calls throw ClassCastException.
 */
package com.alrevia.xyren.client.h;

import com.alrevia.xyren.client.InputProcessor;
import com.alrevia.xyren.client.XyrenGdxBridge;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.net.request.HttpRequest;

public class GameLoop implements Runnable {
    private int cpuCount = Runtime.getRuntime().availableProcessors();
    private boolean skipDelay = false;
    private long lastTime = 0L;
    private double smoothedFps = 0.0;
    private double accumulator = 0.0;
    private long lastSleep = 0L;
    private int sleepCount = 0;
    private long startNanos = System.nanoTime();
    /**
     * Slot in frameTimes holding the oldest of the last ten tick times; tick measures from it and
     * then overwrites it.
     */
    int sampleIndex = 0;
    /**
     * Fixed-point update rate: 256 means one updateFrame per tick and 128 means two; tick keeps it
     * within 20..256.
     */
    int updateRatio = 256;
    /**
     * Milliseconds tick sleeps before updating; recomputed on every tick.
     */
    int frameDelay = 1;
    /**
     * Accumulates updateRatio across updates; only its low 8 bits carry into the next tick.
     */
    int stepCount = 0;
    int interruptCount = 0;
    public long lastInputTime = 0L;
    public long lastDragTime = 0L;
    private int inputMode = 0;
    private int lastX = 0;
    private int lastY = 0;
    public double pendingScale = 0.0D;
    public int wheelDelta = 0;
    public int keyRepeat = 0;
    public boolean keysDirty = false;
    protected final float[] axisValues = new float[5];
    protected boolean axesChanged;
    public static final int BUILD_ID = 2003199;
    /**
     * When positive, counts ticks down to exit(); exit sets it to -2 so it cannot fire again.
     */
    protected int exitCountdown;
    /**
     * Target milliseconds per tick; setFrameRate sets it to 1000/fps, so 50 fps gives 20.
     */
    private int frameTimeMs = 20;
    /**
     * Floor on the sleep; tick resets it to 5 on each call.
     */
    public int minDelay = 5;
    /**
     * Ring of the start times, in milliseconds, of the last ten ticks.
     */
    private long[] frameTimes = new long[10];
    public int fps = 1;
    public int fpsCounter = 1;
    public boolean debugLog = false;
    public int screenWidth;
    public int screenHeight;
    private boolean active = true;
    public boolean enabled = true;
    /**
     * Checked by the worker loop without locking, and by startThread under the lock.
     */
    private volatile boolean stopRequested;
    private volatile Thread workerThread;
    private volatile boolean started;

    /**
     * Sets both the instance flag and the static shouldRun, so every GameLoop's run loop ends
     * after its current tick. The worker is read under the lock but signalled outside it, and
     * never when the caller is the worker itself.
     */
    public final void requestStop() {
        Thread worker;
        synchronized (this) {
            this.stopRequested = true;
            GameLoop.shouldRun = false;
            worker = this.workerThread;
        }
        if (worker != null && worker != Thread.currentThread()) {
            HttpRequest.cancelThreadAndInterrupt(worker, false);
        }
    }

    public final boolean isStopRequested() {
        return this.stopRequested;
    }

    public final boolean isWorkerThread() {
        return this.workerThread == Thread.currentThread();
    }

    /**
     * Blocks until the worker dies, signalling it again and joining in 100 ms slices so a worker
     * that swallowed one interrupt is woken again. Returns at once with no worker or when called
     * from the worker, which would otherwise wait on itself forever.
     */
    public final void waitForStop() {
        Thread worker;
        synchronized (this) {
            worker = this.workerThread;
        }
        if (worker == null || worker == Thread.currentThread()) {
            return;
        }
        boolean interruptedWait = false;
        while (worker.isAlive()) {
            HttpRequest.cancelThreadAndInterrupt(worker, false);
            try {
                worker.join(100L);
            } catch (InterruptedException e) {
                interruptedWait = true;
            }
        }
        // An interrupt of the caller during the wait is not lost; the flag is restored once the
        // worker has died.
        if (interruptedWait) {
            Thread.currentThread().interrupt();
        }
    }

    public final boolean isStarted() {
        return this.started;
    }

    /**
     * Same flag as isStarted; tick renders only after it is set.
     */
    final boolean isReady() {
        return this.started;
    }

    final void markStarted() {
        this.started = true;
    }

    /**
     * Stores the size both here and in Client's static view size, keeps allowReducedSleep in
     * skipDelay, then starts the worker.
     */
    public void initialize(int width, int height, Client settings, boolean allowReducedSleep) {
        this.screenWidth = width;
        this.screenHeight = height;
        this.skipDelay = allowReducedSleep;
        Client.viewWidth = this.screenWidth;
        Client.viewHeight = this.screenHeight;
        startThread(this);
    }

    /**
     * Reads Client's static view size, so it reflects later changes to Client.viewWidth rather
     * than the value given to initialize.
     */
    public int getWidth() {
        return Client.viewWidth;
    }

    public int getHeight() {
        return Client.viewHeight;
    }

    private void onInit() {
    }

    /**
     * One game update: moves pending press state into the last* fields, under the input bridge's
     * lock when a bridge exists, runs onFrame, then drops any key codes onFrame did not poll.
     */
    private void updateFrame() {
        InputProcessor input = XyrenGdxBridge.getInputBridge();
        if (input != null) input.runSynchronized(this::swapInputState);
        else swapInputState();
        onFrame();
        // Emptying the ring here means unpolled codes never carry into the next update.
        this.readIndex = this.writeIndex;
    }

    /**
     * Hands the latest press to this update and clears pendingState, so a press is reported once
     * even when several updates run in one tick.
     */
    private void swapInputState() {
        this.lastState = this.pendingState;
        this.lastPressX = this.pressX;
        this.lastPressY = this.pressY;
        this.pendingState = 0;
    }

    /**
     * Sleeps, runs enough updates to keep pace, then renders. Any exception is printed, reported
     * and followed by a 500 ms pause so a repeating failure does not spin the thread.
     */
    private void tick() {
        try {
            if (this.exitCountdown > 0) {
                this.exitCountdown--;
                if (this.exitCountdown == 0) {
                    exit();
                    return;
                }
            }

            this.minDelay = 5;
            int prevRatio = this.updateRatio;
            int prevDelay = this.frameDelay;
            this.updateRatio = 256;
            this.frameDelay = 1;
            long now = System.currentTimeMillis();
            // derive the update ratio from the time spanned by the last ten frames
            if (this.frameTimes[this.sampleIndex] == 0L) {
                // An empty sample keeps the previous tick's ratio and delay; if the clock has not
                // moved past the sample, the defaults 256 and 1 stand.
                this.updateRatio = prevRatio;
                this.frameDelay = prevDelay;
            } else if (now > this.frameTimes[this.sampleIndex]) {
                // Ten ticks should take frameTimeMs*10 ms, so ratio = 256 * expected / actual.
                // Example: frameTimeMs 20 and 400 ms elapsed gives 20*2560/400 = 128, two updates
                // per tick.
                this.updateRatio = (int) (this.frameTimeMs * 2560 / (now - this.frameTimes[this.sampleIndex]));
            }

            // The floor of 20 limits catch-up to at most 13 updates per tick.
            if (this.updateRatio < 20) {
                this.updateRatio = 20;
            }

            // Running faster than target: one update per tick, sleeping the unused share of
            // frameTimeMs. Example: 100 ms for ten ticks at frameTimeMs 20 gives ratio 512,
            // clamped to 256, and frameDelay 20 - 10 = 10.
            if (this.updateRatio > 256) {
                this.updateRatio = 256;
                this.frameDelay = (int) ((long) this.frameTimeMs - (now - this.frameTimes[this.sampleIndex]) / 10L);
            }

            if (this.frameDelay > this.frameTimeMs) {
                this.frameDelay = this.frameTimeMs;
            }

            // Overwrites the oldest sample; the advanced index then points at the next oldest.
            this.frameTimes[this.sampleIndex] = now;
            this.sampleIndex = (this.sampleIndex + 1) % 10;
            // Shifting every stored time forward by the planned sleep keeps that sleep out of the
            // elapsed time later ratios measure; the extra added by the minDelay floor below is
            // not shifted and does count.
            if (this.frameDelay > 1) {
                for (int i = 0; i < 10; i++) {
                    if (this.frameTimes[i] != 0L) {
                        this.frameTimes[i] += (long) this.frameDelay;
                    }
                }
            }

            if (this.frameDelay < this.minDelay) {
                this.frameDelay = this.minDelay;
            }

            try {
                // An interrupt only ends the sleep early and is counted; the stop flags are
                // checked by run after this tick.
                Thread.sleep((long) this.frameDelay);
            } catch (InterruptedException interrupt) {
                this.interruptCount++;
            }

            // Runs updates until the count reaches 256. Example: ratio 100 from 0 runs updates at
            // 0, 100 and 200, ending at 300.
            while (this.stepCount < 256) {
                this.updateFrame();
                this.stepCount += this.updateRatio;
            }

            // Keeps the remainder, 300 & 255 = 44, so the next tick starts part-way and fractional
            // rates even out over ticks.
            this.stepCount &= 255;
            if (this.isReady()) {
                if (this.frameTimeMs > 0) {
                    // Integer estimate of updates per second; ratio 256 at 20 ms gives
                    // 1000*256/5120 = 50.
                    this.fps = 1000 * this.updateRatio / (this.frameTimeMs * 256);
                }
                this.onRender();
                // The interface commands this frame queued become the list the render thread draws.
                com.alrevia.xyren.client.render.terrain.TextureAssetManager.publishCommands();
            }

            // Dumps timing state once per request; debugLog and interruptCount are cleared
            // afterwards.
            if (this.debugLog) {
                System.out.println("ntime:" + now);

                for (int i = 0; i < 10; i++) {
                    // Walks the ring from newest to oldest; the +20 keeps the modulus
                    // non-negative.
                    int offset = (this.sampleIndex - i - 1 + 20) % 10;
                    System.out.println("otim" + offset + ":" + this.frameTimes[offset]);
                }

                System.out.println("fps:" + this.fps + " ratio:" + this.updateRatio + " count:" + this.stepCount);
                System.out.println("del:" + this.frameDelay + " deltime:" + this.frameTimeMs + " mindel:" + this.minDelay);
                System.out.println("intex:" + this.interruptCount + " opos:" + this.sampleIndex);
                this.debugLog = false;
                this.interruptCount = 0;
            }

        } catch (Exception exception) {
            System.out.println("Game Error!");
            exception.printStackTrace();
            com.alrevia.xyren.client.model.login.ClientAccountApi.LogSession.reportError("Game Error!", exception, Thread.currentThread());

            try {
                Thread.sleep(500L);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void run() {
        if (this.stopRequested) return;
        Client.startRender();
        int attempts = 0;
        // Up to ten tryInit attempts, a throwing attempt counting as failed. The loop is marked
        // started even when all ten fail, so ticking and rendering begin regardless.
        while (attempts++ < 10 && !this.stopRequested) {
            try {
                if (this.tryInit()) {
                    break;
                }
            } catch (Exception exception) {
                if (!this.stopRequested) {
                    exception.printStackTrace();
                }
            }
        }

        if (this.stopRequested) return;
        this.markStarted();

        // Seeding every sample with the current time lets the first ticks measure real elapsed
        // time instead of taking the empty-sample branch.
        for (int i = 0; i < 10; i++) {
            this.frameTimes[i] = System.currentTimeMillis();
        }

        try {
            while (GameLoop.shouldRun && !this.stopRequested) {
                this.tick();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs the shutdown hook and ends the process with status 0.
     */
    private void exit() {
        this.exitCountdown = -2;
        this.onShutdown();
        Client.exitProcess(0);
    }

    /**
     * Integer division: 60 fps gives 16 ms, a rate above 1000 gives 0, and 0 throws
     * ArithmeticException.
     */
    public void setFrameRate(int fps) {
        this.frameTimeMs = 1000 / fps;
    }

    /**
     * Mode 2 only records the point and cancels any drag; no press is reported. Otherwise mode 0
     * without rightAlt starts a drag, and the press is published through pendingState as 1, or 2
     * with rightAlt, for the next update to take.
     */
    public void onPress(int x, int y, int mouseMode, boolean rightAlt) {
        this.inputMode = mouseMode;
        if (this.inputMode == 2) {
            ((Client)(Object) this).cancelDrag();
            this.lastX = x;
            this.lastY = y;
        } else {
            if (mouseMode == 0 && !rightAlt) {
                ((Client)(Object) this).beginDrag(x, y);
            } else {
                ((Client)(Object) this).cancelDrag();
            }

            this.idleTicks = 0;
            this.pressX = x;
            this.pressY = y;
            this.pressTime = System.currentTimeMillis();
            if (rightAlt) {
                this.pendingState = 2;
                this.mouseState = 2;
            } else {
                this.pendingState = 1;
                this.mouseState = 1;
            }

            this.lastX = x;
            this.lastY = y;
        }
    }

    public void releaseMouse() {
        this.idleTicks = 0;
        this.mouseState = 0;
        ((Client)(Object) this).cancelDrag();
    }

    public void onMouseDown(int x, int y, int mouseMode) {
        this.idleTicks = 0;
        this.inputMode = mouseMode;
        this.lastX = x;
        this.lastY = y;
        this.mouseX = x;
        this.mouseY = y;
    }

    /**
     * Picks one behaviour in order: in mode 2 a scroll area under the last point scrolls, else
     * movement becomes axis values or arrow presses; outside mode 2 the scroll area scrolls, else
     * dragMode -1 pans the view and any other dragMode moves the current drag.
     */
    public void onDrag(int x, int y) {
        Client self = (Client)(Object)this;
        int newX = x;
        int newY = y;
        if (this.inputMode == 2) {
            if (Client.scrollArea != null && Client.scrollArea.contains(this.lastX, this.lastY)) {
                Client.scrollArea.scrollBy(newX - this.lastX, newY - this.lastY);
                this.lastInputTime = System.currentTimeMillis();
                this.lastX = newX;
                this.lastY = newY;
                this.idleTicks = 0;
                this.mouseX = newX;
                this.mouseY = newY;
                return;
            }
            // Deltas are previous minus new, so moving upward gives positive moveY, which feeds
            // axis 4 or raw code 40.
            int moveY = this.lastY - newY;
            int moveX = this.lastX - newX;
            int absX = (moveX < 0) ? moveX * -1 : moveX;
            int absY = (moveY < 0) ? moveY * -1 : moveY;

            // Without a scroll area the movement goes straight into axisValues; with one, onKey
            // gets amount 0 and so takes its delta-accumulating branch.
            boolean canScroll = Client.scrollArea == null;

            if (moveY > 0) {
                if (canScroll) {
                    this.addAxis(4, absY);
                } else {
                    this.onKey(40, 0, absY);
                }
            } else if (moveY < 0) {
                if (canScroll) {
                    this.addAxis(3, absY);
                } else {
                    this.onKey(38, 0, absY);
                }
            }

            if (moveX > 0) {
                if (canScroll) {
                    this.addAxis(2, absX);
                } else {
                    this.onKey(39, 0, absX);
                }
            } else if (moveX < 0) {
                if (canScroll) {
                    this.addAxis(1, absX);
                } else {
                    this.onKey(37, 0, absX);
                }
            }

            this.lastX = newX;
            this.lastY = newY;
        } else if (Client.scrollArea != null && Client.scrollArea.contains(this.lastX, this.lastY)) {
            Client.scrollArea.scrollBy(newX - this.lastX, newY - this.lastY);
            this.lastInputTime = System.currentTimeMillis();
            this.lastX = newX;
            this.lastY = newY;
            this.idleTicks = 0;
            this.mouseX = newX;
            this.mouseY = newY;
        } else if (self.dragMode == -1) {
            // Panning waits 500 ms after lastDragTime and moves twice the distance in the opposite
            // direction; a 10-pixel drag right lowers panX by 20.
            if (System.currentTimeMillis() - this.lastDragTime > 500L && self.panEnabled) {
                self.panX -= (newX - this.lastX) * 2;
                self.panY -= (newY - this.lastY) * 2;
                this.lastInputTime = System.currentTimeMillis();
                this.lastX = newX;
                this.lastY = newY;

                // Zeroes the last press point; mouseX and mouseY are set again just below.
                this.mouseY = this.mouseX = this.lastPressY = this.lastPressX = 0;
            }
            this.idleTicks = 0;
            this.mouseX = newX;
            this.mouseY = newY;
        } else {
            if (self.canDrag()) {
                // The drag delta is taken from mouseX/mouseY, since this branch leaves lastX/lastY
                // unchanged.
                self.dragBy(newX - this.mouseX, newY - this.mouseY);
            }
            this.idleTicks = 0;
            this.mouseX = newX;
            this.mouseY = newY;
        }
    }

    /**
     * Adds the magnitude to one axis slot, halved under reduced sensitivity and capped at 128 per
     * slot; callers pass codes 1 to 4.
     */
    private void addAxis(int code, int amount) {
        float value = Math.abs((float) amount);
        if (TrigTables.reducedSensitivity) {
            value *= 0.5F;
        }

        this.axisValues[code] = Math.min(128.0F, this.axisValues[code] + value);
        this.axesChanged = true;
    }

    public void onMouseMove(int x, int y) {
        this.idleTicks = 0;
        this.mouseX = x;
        this.mouseY = y;
    }

    public void onKeyPress(int rawCode, int amount) {
        this.onKey(rawCode, amount, 0);
    }

    /**
     * Maps a raw code and character amount to one internal code, updates keyStates for codes
     * 1..127 and queues codes above 4. Amount 0 marks a synthetic press from onDrag whose size
     * arrives in delta.
     */
    public void onKey(int rawCode, int amount, int delta) {
        Client self = (Client)(Object)this;
        int originalAmount = amount;
        this.idleTicks = 0;
        // The screenshot key saves the next frame under the cache's screenshots folder.
        if (rawCode == com.alrevia.xyren.client.KeyCodes.KEY_PRINT_SCREEN) {
            XyrenGdxBridge.requestScreenshotIfReady();
        }
        // map raw key codes to internal input codes
        if (amount < 30) {
            // Characters below 30 are dropped; the raw-code checks below override amount for the
            // codes they recognise.
            amount = 0;
        }

        if (rawCode == 37) {
            amount = 1;
        }

        if (rawCode == 39) {
            amount = 2;
        }

        if (rawCode == 38) {
            amount = 3;
        }

        if (rawCode == 40) {
            amount = 4;
        }

        if (rawCode == 17) {
            amount = 5;
        }

        if (rawCode == 8) {
            amount = 8;
        }

        if (rawCode == 127) {
            amount = 8;
        }

        if (rawCode == 9) {
            amount = 9;
        }

        if (rawCode == 10) {
            amount = 10;
        }

        // Raw codes 112..123 become 1008..1019.
        if (rawCode >= 112 && rawCode <= 123) {
            amount = 1008 + rawCode - 112;
        }

        if (rawCode == 36) {
            amount = 1000;
        }

        if (rawCode == 35) {
            amount = 1001;
        }

        if (rawCode == 33) {
            amount = 1002;
        }

        if (rawCode == 34) {
            amount = 1003;
        }

        if (amount == 5) {
            this.keyStates[5] = 1;
        }

        if (amount > 0 && amount < 128) {
            // Tested on the amount before mapping. Example: delta 10 on code 3 adds 10, or 5 under
            // reduced sensitivity, capped at 64 without a scroll area and 128 with one.
            if (originalAmount == 0) {
                if (delta < 0) {
                    delta *= -1;
                }

                if (delta < 4) {
                    delta = 4;
                }

                if (TrigTables.reducedSensitivity) {
                    delta /= 2;
                }

                int max = Client.scrollArea == null ? 64 : 128;
                // Only codes 1 to 4 change in this branch; any other code is left as it was.
                if (amount != 1 && amount != 2) {
                    if (amount == 3 || amount == 4) {
                        this.keyStates[amount] += delta;
                        if (this.keyStates[amount] >= max) {
                            this.keyStates[amount] = max;
                        }
                    }
                } else {
                    this.keyStates[amount] += delta;
                    if (this.keyStates[amount] >= 128) {
                        this.keyStates[amount] = 128;
                    }
                }

                this.keysDirty = true;
            } else {
                // A real key press sets a fixed level instead: 24 for codes 1 and 2, 12 or 24 for
                // 3 and 4 depending on the scroll area, and 1 for the rest.
                int max = Client.scrollArea == null ? 12 : 24;
                if (amount != 1 && amount != 2) {
                    if (amount != 3 && amount != 4) {
                        this.keyStates[amount] = 1;
                    } else {
                        this.keyStates[amount] = max;
                    }
                } else {
                    this.keyStates[amount] = 24;
                }

                this.keysDirty = false;
            }
        }

        // Codes 1..4 live only in keyStates; everything above, including the 1000-range codes,
        // enters the ring, whose index wraps with & 127.
        if (amount > 4) {
            this.keyQueue[this.writeIndex] = amount;
            this.writeIndex = this.writeIndex + 1 & 127;
        }

        // Raw codes 33 and 34 also act as a wheel step of -120 or +120.
        if (rawCode == 33) {
            self.wheelDelta = -120;
        } else if (rawCode == 34) {
            self.wheelDelta = 120;
        }
    }

    /**
     * Applies the same mapping for codes below 128 and clears that key's state; codes in the 1000
     * range have no state to clear.
     */
    public void onKeyRelease(int rawCode, char code) {
        this.idleTicks = 0;
        if (rawCode == 5) {
            this.keyStates[5] = 0;
        }

        if (code < 30) {
            code = 0;
        }

        if (rawCode == 37) {
            code = 1;
        }

        if (rawCode == 39) {
            code = 2;
        }

        if (rawCode == 38) {
            code = 3;
        }

        if (rawCode == 40) {
            code = 4;
        }

        if (rawCode == 17) {
            code = 5;
        }

        if (rawCode == 8) {
            code = 8;
        }

        if (rawCode == 127) {
            code = 8;
        }

        if (rawCode == 9) {
            code = 9;
        }

        if (rawCode == 10) {
            code = 10;
        }

        if (code > 0 && code < 128) {
            this.keyStates[code] = 0;
        }
    }

    /**
     * Returns the next queued code, or -1 when the ring is empty.
     */
    public int pollInput() {
        int code = -1;
        if (this.writeIndex != this.readIndex) {
            code = this.keyQueue[this.readIndex];
            this.readIndex = this.readIndex + 1 & 127;
        }

        return code;
    }

    protected final void clearInput() {
        this.readIndex = this.writeIndex;
    }

    /**
     * Called by run up to ten times until it returns true; this default always fails.
     */
    public boolean tryInit() {
        return false;
    }

    public void onFrame() {
    }

    public void onShutdown() {
    }

    public void onRender() {
    }

    public void onIdle() {
    }

    /**
     * Done under the lock, so a concurrent requestStop either prevents the thread or finds it in
     * workerThread.
     */
    public void startThread(Runnable runnable) {
        synchronized (this) {
            if (this.stopRequested) return;
            Thread thread = new Thread(runnable, "Xyren-client-worker");
            this.workerThread = thread;
            thread.start();
        }
    }

    /**
     * Starts a thread that workerThread does not record, so requestStop and waitForStop do not
     * reach it.
     */
    public void runAsync(Runnable runnable) {
        (new Thread(runnable)).start();
    }

    public void onMessage(int code, String text) {
    }

    /**
     * Publishes loading progress through Client's static fields.
     */
    public void setStatus(int code, String text) {
        Client self = (Client)(Object)this;
        if (self == null) {
            return;
        }

        Client.loadingPercent = code;
        Client.loadingStatus = text;
    }

    public int mouseState;
    public int mouseX;
    public int mouseY;
    /**
     * Written by input callbacks and taken by swapInputState; 0 means no new press.
     */
    private volatile int pendingState;
    private volatile int pressX;
    private volatile int pressY;
    public long pressTime;
    public int lastState;
    public int lastPressX;
    public int lastPressY;
    private int readIndex;
    private int writeIndex;
    /**
     * Static, so one requestStop ends the loop of every instance.
     */
    public static volatile boolean shouldRun = true;
    public static int activeCount = 0;
    /**
     * Held level per internal code 1..127, set by onKey and cleared by onKeyRelease.
     */
    public int[] keyStates = new int[128];
    /**
     * Ring of 128 queued codes between writeIndex, advanced by onKey, and readIndex, advanced by
     * pollInput.
     */
    private int[] keyQueue = new int[128];
    public int idleTicks;
}
