/*
 * Drives a fixed-rate game loop on a worker thread and turns pointer and key events into the state
 * that the loop's ticks read. setup stores the canvas size in Client's static fields and starts a
 * worker running run, which retries tryInitialize and then calls runFrame until running is cleared
 * or a stop is requested. Each frame sleeps to hold the target period, then calls runTick one or
 * more times depending on how slow recent frames were. Input callbacks write keyStates, the key
 * queue, the pending press and drag deltas, and cast this to Client, so the engine only works as a
 * Client instance. requestStop, stopAndJoin and startWorker share the lock on this to coordinate
 * the worker thread.
 */
package com.alrevia.xyren.client.config;

import com.alrevia.xyren.client.GdxBridge;
import com.alrevia.xyren.client.XyrenInputProcessor;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.net.request.HttpRequest;
import com.alrevia.xyren.client.platform.PlatformRuntime;
import com.alrevia.xyren.client.util.minimap.MinimapLoader;

public class GameEngine implements Runnable {

    /**
     * Flags and thread are read together under the lock that startWorker holds, so a worker
     * started before this call is seen here and one started after is refused. The interrupt is
     * sent outside the lock and never to the calling thread, so a call from the worker just ends
     * its loop at the next check. running is static, so clearing it ends the loop of every engine
     * instance.
     */
    public final void requestStop() {
        Thread worker;
        synchronized (this) {
            stopRequested = true;
            running = false;
            worker = workerThread;
        }
        if (worker != null && worker != Thread.currentThread()) {
            HttpRequest.interrupt(worker, false);
        }
    }


    public final boolean isStopRequested() { return stopRequested; }
    public final boolean isOnWorkerThread() { return workerThread == Thread.currentThread(); }

    /**
     * Waits until the worker has ended, re-sending the interrupt and joining in 100 ms slices so a
     * worker that misses one interrupt is prodded again. An interrupt of the calling thread does
     * not end the wait; it is recorded and re-raised on return. Interrupts alone do not end the
     * loop (runFrame only counts them), so requestStop must come first or this keeps waiting.
     */
    public final void stopAndJoin() {
        Thread worker;
        synchronized (this) {
            worker = workerThread;
        }
        if (worker == null || worker == Thread.currentThread()) return;
        boolean interrupted = false;
        while (worker.isAlive()) {
            HttpRequest.interrupt(worker, false);
            try {
                worker.join(100L);
            } catch (InterruptedException stillWaiting) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public final boolean isLoopStarted() { return loopStarted; }

    final boolean isNotStarted() { return !loopStarted; }

    final void markLoopStarted() { loopStarted = true; }

    public static final int buildStamp = 2003199;

    /**
     * Frames left before exit(); 0 means no exit is pending, and exit sets it to -2 so it never
     * counts down again.
     */
    protected int exitCountdown = 0;
    private int framePeriod = 20; // 1000 / 20 = 50 frames per second
    public int minDelta = 5;

    /**
     * Ring of the last ten frame stamps in ms; the slot at ringPos was written ten frames ago and
     * is the baseline for measuring speed.
     */
    private long[] frameTimes = new long[10];
    public int fps = 1; // cache the fps
    public int tickRate = 1;

    public boolean debugDump = false;

    public static int frameSkips;
    public static volatile boolean running = true;

    public int canvasWidth;
    public int canvasHeight;

    private int cpuCount = Runtime.getRuntime().availableProcessors();
    private boolean synced = false;
    private long lastStamp = 0;
    private double avgFrame = 0.0;
    private double avgDelta = 0.0;
    private long lastUpdate = 0;
    private int skipCount = 0;
    private long startNanos = System.nanoTime();

    private volatile boolean stopRequested;
    private volatile Thread workerThread;

    private volatile boolean loopStarted;

    private boolean autoRepeat = true;
    public boolean visible = true;

    public int idleTicks;
    public int touchState;
    public int mouseX;
    public int mouseY;
    /**
     * Written by input callbacks and copied into snapState, snapX and snapY at the start of a
     * tick; 2 is a left press, 1 any other press, 0 none.
     */
    private volatile int pendingState;
    private volatile int pendingX;
    private volatile int pendingY;
    public long pressTime;
    public int snapState;
    public int snapX;
    public int snapY;

    /**
     * Indexed by the internal code from handleKey: 1..4 hold left, right, up and down amounts, 5
     * is ctrl held, and other codes below 128 hold 1 while pressed.
     */
    public int[] keyStates = new int[128];
    private int[] keyQueue = new int[128];
    private int readIndex;
    private int writeIndex;

    int ringPos = 0;
    /**
     * Ticks per frame in 1/256 units, kept within 20..256; 256 means exactly one tick per frame.
     */
    int speedRatio = 256;
    int frameDelta = 1;
    /**
     * Leftover fraction of a tick carried between frames, kept within 0..255 by the mask in
     * runFrame.
     */
    int accum = 0;
    int sleepInterrupts = 0;

    public GameEngine() { }

    /**
     * Reads Client's static size, which setup writes, so every engine reports the same value.
     */
    public int getWidth() {
        return Client.screenWidth;
    }

    public int getHeight() {
        return Client.screenHeight;
    }

    /**
     * Launches the game: after recording the size it starts the worker thread running this
     * engine's run, unless a stop was already requested.
     */
    public void setup(int width, int height, Client applet, boolean runOnCurrentThread) {
        this.canvasWidth = width;
        this.canvasHeight = height;

        synced = runOnCurrentThread;

        Client.screenWidth = this.canvasWidth;
        Client.screenHeight = this.canvasHeight;

        startWorker(this);
    }

    /**
     * Initialization hook retried by run; returning true ends the retries early. This base version
     * always returns false.
     */
    public boolean tryInitialize() {
        return false;
    }

    /**
     * The tick hook runs inside a PlatformRuntime listener scope that is closed even if onTick
     * throws. Setting readIndex to writeIndex afterwards discards queued key codes onTick did not
     * poll rather than carrying them to the next tick.
     */
    private void runTick() {
        // pending input is committed right before the game tick reads it
        XyrenInputProcessor input = GdxBridge.getInputProcessor();
        if (input != null) {
            input.runAndDrain(this::commitPendingInput);
        } else {
            commitPendingInput();
        }
        PlatformRuntime.FrameScope scope = PlatformRuntime.listenerFor("Xyren.gameTick");
        try {
            onTick();
        } finally {
            PlatformRuntime.closeListener(scope);
        }
        readIndex = writeIndex;
    }

    /**
     * Clearing pendingState after copying reports a press to one tick only; later ticks see
     * snapState 0 until a new press arrives.
     */
    private void commitPendingInput() {
        snapState = pendingState;
        snapX = pendingX;
        snapY = pendingY;
        pendingState = 0;
    }

    private void prepareFrame() {
    }

    /**
     * Handles a pending exit countdown, measures how long the last ten frames took, sleeps to keep
     * the target period, then runs as many ticks as the measured speed calls for. Exceptions are
     * caught so one bad frame does not end the loop.
     */
    private void runFrame() {
        try {
            if (exitCountdown > 0) {
                exitCountdown--;
                if (exitCountdown == 0) {
                    exit();
                    return;
                }
            }
            minDelta = 5;

            // The previous ratio and delay are kept so a never-written slot (zero) reuses them
            // instead of measuring from time zero.
            int oDelta = frameDelta;
            int oFps = speedRatio;
            speedRatio = 256;
            frameDelta = 1;
            long time = System.currentTimeMillis();
            if (frameTimes[ringPos] == 0L) {
                speedRatio = oFps;
                frameDelta = oDelta;
            } else if (time > frameTimes[ringPos]) {
                speedRatio = (int) ((long) (2560 * framePeriod) /
                        (time - frameTimes[ringPos]));
            }
            // The floor of 20 caps catch-up at 13 ticks per frame, since 13 * 20 = 260 reaches
            // 256.
            if (speedRatio < 20) {
                speedRatio = 20;
            }
            // Frames faster than the target keep one tick per frame and sleep the gap between the
            // period and the average frame time. Example: 100 ms for ten frames is 10 ms each, so
            // frameDelta = 20 - 10 = 10.
            if (speedRatio > 256) {
                speedRatio = 256;
                frameDelta = (int) (framePeriod - (time - frameTimes[ringPos]) / 10L);
            }
            if (frameDelta > framePeriod) {
                frameDelta = framePeriod;
            }
            // Overwrites the oldest slot with now and advances, so the next frame measures against
            // the stamp written ten frames before it.
            frameTimes[ringPos] = time;
            ringPos = (ringPos + 1) % 10;
            // Every stored stamp is pushed forward by the added sleep, so when it is read ten
            // frames later those extra sleeps are not counted as slowness.
            if (frameDelta > 1) {
                for (int i = 0; i < 10; i++) {
                    if (frameTimes[i] != 0L) {
                        frameTimes[i] += frameDelta;
                    }
                }
            }
            if (frameDelta < minDelta) {
                frameDelta = minDelta;
            }
            try {
                Thread.sleep(frameDelta);
            } catch (InterruptedException exception) {
                sleepInterrupts++;
            }
            // Adds speedRatio per tick until a whole tick's worth (256) is reached, and the mask
            // keeps the rest. Example: ratio 100 from accum 0 runs three ticks to 300 and carries
            // 44.
            while (accum < 256) {
                runTick();
                accum += speedRatio;
            }
            accum &= 0xff;

            // fps and onFrame are updated only once markLoopStarted has run. At ratio 256 fps
            // is 1000 * 256 / (20 * 256) = 50; at ratio 128 it is 25.
            if (isLoopStarted()) {
                if (framePeriod > 0) {
                    fps = 1000 * speedRatio / (framePeriod * 256);
                }
                onFrame();
            }

            // One-shot dump of timing state, newest stamp first; the flag and the interrupt count
            // are reset afterwards.
            if (debugDump) {
                System.out.println("ntime:" + time);
                for (int i = 0; i < 10; i++) {
                    int o = (ringPos - i - 1 + 20) % 10;
                    System.out.println("otim" + o + ":" + frameTimes[o]);
                }
                System.out.println("fps:" + fps + " ratio:" + speedRatio + " count:" + accum);
                System.out.println("del:" + frameDelta + " deltime:" + framePeriod + " mindel:" + minDelta);
                System.out.println("intex:" + sleepInterrupts + " opos:" + ringPos);
                debugDump = false;
                sleepInterrupts = 0;
            }
        } catch (Exception e) {
            // The 500 ms pause keeps a frame that fails every time from spinning the loop and
            // flooding the log.
            System.out.println("Game Error!");
            e.printStackTrace();

            try {
                Thread.sleep(500);
            } catch (Exception _ex) {

            }
        }
    }

    @Override
    public void run() {
        // Returns before touching Client if a stop came before the thread got to run.
        if (stopRequested) return;
        Client.onWorkerStart();
        int loadFails = 0;
        // Up to ten attempts; the loop then starts whether or not any attempt returned true, and
        // an exception only counts as a failed attempt.
        while (loadFails++ < 10 && !stopRequested) {
            try {
                if (tryInitialize()) break;
            } catch (Exception exception) {
                // failures while stopping are expected and not reported
                if (!stopRequested) exception.printStackTrace();
            }
        }
        if (stopRequested) return;
        markLoopStarted();
        // Seeding every slot with the start time makes the first ten frames measure from loop
        // start instead of taking the zero-slot path.
        for (int i = 0; i < 10; i++) {
            frameTimes[i] = System.currentTimeMillis();
        }
        try {
            while (running) {
                if (stopRequested) break;
                runFrame();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Creating and starting the thread under the lock pairs with requestStop: either the stop is
     * seen and no thread is made, or the thread is recorded before requestStop reads it. Each call
     * replaces workerThread, so only the latest thread is interrupted or joined.
     */
    public void startWorker(Runnable worker) {
        synchronized (this) {
            if (stopRequested) return;
            Thread t = new Thread(worker, "Xyren-client-worker");
            workerThread = t;
            t.start();
        }
    }

    /**
     * The thread started here is not recorded, so requestStop and stopAndJoin do not reach it.
     */
    public void runAsync(Runnable worker) {
        new Thread(worker).start();
    }

    /**
     * The countdown is made negative first so runFrame cannot trigger exit again, then the onExit
     * hook runs before Client.terminate.
     */
    private void exit() {
        exitCountdown = -2;
        onExit();
        Client.terminate(0);
    }

    /**
     * Integer division: 60 gives a 16 ms period, and 0 throws ArithmeticException.
     */
    public void setFrameRate(int fps) {
        this.framePeriod = 1000 / fps;
    }

    // shared input state for dragging and minimap interaction
    private int inputMode;
    /**
     * Last pointer position, the baseline for drag deltas.
     */
    private int lastX, lastY;
    private MinimapLoader minimap;     // minimap that took the current press
    /**
     * Which minimap areas the last press or hover fell in; pan and drag areas are only set in
     * input mode 0.
     */
    private boolean minimapInRange;
    private boolean minimapPanning;
    private boolean minimapHover;
    public long lastMoveTime, lastDragTime;

    public double zoom;
    public int wheelDelta;
    public int scrollSteps;
    public boolean keyDown;

    // accumulated axis impulses, capped at 128
    protected final float[] axisPower = new float[5];
    protected boolean axisDirty;
    /**
     * Indexes 1..4 are used, matching the keyStates arrow codes. Example: power 120 plus a
     * 20-pixel drag, or 10 at half sensitivity, is capped at 128.
     */
    private void boostAxis(int axis, int steps) {
        float amount = Math.abs((float) steps);
        if (InputSettings.halfSensitivity) amount *= 0.5f;
        axisPower[axis] = Math.min(128f, axisPower[axis] + amount);
        axisDirty = true;
    }

    public void setMousePos(int x, int y) {
        idleTicks = 0;
        mouseX = x;
        mouseY = y;
    }

    public void pressKey(int code, int ctrl) {
        handleKey(code, ctrl, 0);
    }

    /**
     * Captures the minimap only if the point lies inside it; otherwise minimap is null and all
     * three flags are false, so onDrag falls through to the other modes.
     */
    private void updateMinimap(int x, int y) {
        MinimapLoader m = Client.getMinimapLoader();
        minimap = (m != null && m.contains(x, y)) ? m : null;
        minimapInRange = minimap != null && m.isInScrollArea(x, y);
        minimapPanning = minimap != null && inputMode == 0 && m.isInPanArea(x, y);
        minimapHover = minimap != null && inputMode == 0 && m.isInDragArea(x, y);
    }

    /**
     * In mode 2 only the start point is kept. Otherwise a non-left press in mode 0 clicks at once,
     * any other press cancels a drag, and the press is staged for the next tick.
     */
    public void onPress(int x, int y, int mode, boolean leftButton) {
        inputMode = mode;
        updateMinimap(x, y);
        if (inputMode == 2) {
            // in this mode dragging steers through the key pipeline
            ((Client) this).cancelDrag();
            lastX = x;
            lastY = y;
            return;
        }
        Client client = (Client) this;
        if (mode == 0 && !leftButton) {
            client.clickAt(x, y);
        } else {
            client.cancelDrag();
        }
        idleTicks = 0;
        pendingX = x;
        pendingY = y;
        pressTime = System.currentTimeMillis();
        if (leftButton) {
            pendingState = 2;
            touchState = 2;
        } else {
            pendingState = 1;
            touchState = 1;
        }
        lastX = x;
        lastY = y;
    }

    /**
     * Releasing the minimap capture stops later drags from being routed to it.
     */
    public void clearInput() {
        idleTicks = 0;
        touchState = 0;
        minimap = null;
        ((Client) this).cancelDrag();
    }

    /**
     * Refreshes minimap capture from the hover point, so a following drag uses the areas under the
     * pointer now.
     */
    public void onHover(int x, int y, int mode) {
        idleTicks = 0;
        inputMode = mode;
        updateMinimap(x, y);
        lastX = x;
        lastY = y;
        mouseX = x;
        mouseY = y;
    }

    /**
     * Routes a drag by priority: a captured minimap, then mode-2 steering, then a client drag
     * target, then camera panning.
     */
    public void onDrag(int x, int y) {
        Client client = (Client) this;
        if (minimap != null) {
            // If the minimap loader was replaced since the press, the drag moves nothing, but the
            // position is still tracked.
            if (minimap == Client.getMinimapLoader()) {
                int dx = x - lastX, dy = y - lastY;
                if (minimapHover || (minimapPanning && client.isDragActive())) {
                    minimap.drag(dx, dy, minimapHover);
                } else if (minimapInRange) {
                    minimap.scroll(dx, dy);
                }
            }
            lastX = x;
            lastY = y;
            lastMoveTime = System.currentTimeMillis();
            idleTicks = 0;
            mouseX = x;
            mouseY = y;
            return;
        } else if (inputMode == 2) {
            // dragging steers through the arrow keys, or the axis impulses when no minimap is loaded
            int dx = lastX - x;
            // Deltas are last minus current, so moving the pointer up from y 100 to 90 gives dy =
            // 10 and sends key 40 or boosts axis 4 by 10; handleKey maps each arrow to the same
            // index as its axis.
            int dy = lastY - y;
            int absX = dx < 0 ? dx * -1 : dx;
            int absY = dy < 0 ? dy * -1 : dy;
            boolean noMinimap = Client.getMinimapLoader() == null;
            if (dy > 0) {
                if (noMinimap) {
                    boostAxis(4, absY);
                } else {
                    handleKey(40, 0, absY);
                }
            } else if (dy < 0) {
                if (noMinimap) {
                    boostAxis(3, absY);
                } else {
                    handleKey(38, 0, absY);
                }
            }
            if (dx > 0) {
                if (noMinimap) {
                    boostAxis(2, absX);
                } else {
                    handleKey(39, 0, absX);
                }
            } else if (dx < 0) {
                if (noMinimap) {
                    boostAxis(1, absX);
                } else {
                    handleKey(37, 0, absX);
                }
            }

            lastX = x;
            lastY = y;
            return;
        }
        // Drag-target deltas come from mouseX and mouseY, the previous drag position, not from
        // lastX and lastY.
        if (client.dragTarget != -1) {
            if (client.isDragActive()) {
                int dx = x - mouseX;
                int dy = y - mouseY;
                client.dragBy(dx, dy);
            }
        } else {
            // Panning waits until 500 ms after lastDragTime and moves the offset by twice the
            // pointer delta in the opposite direction. When it is skipped lastX and lastY stay
            // put, so the next pan covers all motion since the last one.
            if (System.currentTimeMillis() - lastDragTime > 500) {
                int dx = x - lastX;
                int dy = y - lastY;
                if (client.cameraDragEnabled) {
                    client.cameraOffsetX -= dx * 2;
                    client.cameraOffsetY -= dy * 2;
                    lastMoveTime = System.currentTimeMillis();
                    lastX = x;
                    lastY = y;
                    client.mouseY = client.mouseX = 0;
                    snapY = snapX = 0;
                }
            }
        }

        idleTicks = 0;
        mouseX = x;
        mouseY = y;
    }

    // key codes follow java.awt.event.KeyEvent (37..40 arrows, 17 ctrl, 112..123 F1..F12, 33/34 page up/down)
    public void handleKey(int lwjglKey, int charCode, int count) {
        Client client = (Client) this;
        idleTicks = 0;
        int keyCode = charCode;

        // Characters below 30 become 0 unless named below. Arrows 37, 39, 38, 40 give 1..4, ctrl
        // 5, backspace and delete 8, tab 9, enter 10, F1..F12 1008..1019, home 1000, end 1001,
        // page up 1002, page down 1003.
        if (keyCode < 30) {
            keyCode = 0;
        }
        if (lwjglKey == 37) {
            keyCode = 1;
        }
        if (lwjglKey == 39) {
            keyCode = 2;
        }
        if (lwjglKey == 38) {
            keyCode = 3;
        }
        if (lwjglKey == 40) {
            keyCode = 4;
        }
        if (lwjglKey == 17) {
            keyCode = 5;
        }
        if (lwjglKey == 8) {
            keyCode = 8;
        }
        if (lwjglKey == 127) {
            keyCode = 8;
        }
        if (lwjglKey == 9) {
            keyCode = 9;
        }
        if (lwjglKey == 10) {
            keyCode = 10;
        }

        if (lwjglKey >= 112 && lwjglKey <= 123) {
            keyCode = 1008 + (lwjglKey - 112);
        }
        if (lwjglKey == 36) {
            keyCode = 1000;
        }
        if (lwjglKey == 35) {
            keyCode = 1001;
        }
        if (lwjglKey == 33) {
            keyCode = 1002;
        }
        if (lwjglKey == 34) {
            keyCode = 1003;
        }
        // Ctrl stays marked as held until onKeyReleased clears slot 5.
        if (keyCode == 5) {
            keyStates[5] = 1;
        }

        // Only codes 1..127 have a slot; F-keys and home, end and page codes skip this block and
        // only reach the queue.
        if (keyCode > 0 && keyCode < 128) {
            // count-driven press without a typed character
            if (charCode == 0) {
                // Example: keyStates[3] at 60 with count 10 and no minimap gives 70, capped to 64.
                // A count below 4 is raised to 4 before halving.
                if (count < 0) count = -count;
                if (count < 4) count = 4;
                if (InputSettings.halfSensitivity) count >>= 1;
                int maxV = (Client.getMinimapLoader() == null) ? 64 : 128;
                if (keyCode == 1 || keyCode == 2) {
                    keyStates[keyCode] += count;
                    if (keyStates[keyCode] >= 128) {
                        keyStates[keyCode] = 128;
                    }
                } else if (keyCode == 3 || keyCode == 4) {
                    keyStates[keyCode] += count;
                    if (keyStates[keyCode] >= maxV) {
                        keyStates[keyCode] = maxV;
                    }
                }
                keyDown = true;
            } else {
                // A typed character sets fixed levels instead of adding: 24 for left and right, 12
                // or 24 for up and down, 1 for any other key.
                int maxAuto = (Client.getMinimapLoader() == null) ? 12 : 24;
                if (keyCode == 1 || keyCode == 2) {
                    keyStates[keyCode] = 24;
                } else if (keyCode == 3 || keyCode == 4) {
                    keyStates[keyCode] = maxAuto;
                } else {
                    keyStates[keyCode] = 1;
                }

                keyDown = false;
            }
        }
        // Codes above 4 enter the 128-slot ring, and & 127 wraps the index. If 128 codes go
        // unread, writeIndex lands on readIndex and the queue reads as empty.
        if (keyCode > 4) {
            keyQueue[writeIndex] = keyCode;
            writeIndex = writeIndex + 1 & 127;
        }
        // Page keys also act as one wheel step, up or down.
        if (lwjglKey == 33) {
            client.wheelDelta = -120;
        } else if (lwjglKey == 34) {
            client.wheelDelta = 120;
        }
    }

    /**
     * Uses handleKey's mapping for arrows, ctrl and editing keys and zeroes that slot; F-keys and
     * home, end and page keys have no slot to clear.
     */
    public void onKeyReleased(int lwjglKey, char charCode) {
        idleTicks = 0;
        int keyCode = charCode;

        if (lwjglKey == 5) {
            keyStates[5] = 0;
        }
        if (keyCode < 30) {
            keyCode = 0;
        }
        if (lwjglKey == 37) {
            keyCode = 1;
        }
        if (lwjglKey == 39) {
            keyCode = 2;
        }
        if (lwjglKey == 38) {
            keyCode = 3;
        }
        if (lwjglKey == 40) {
            keyCode = 4;
        }
        if (lwjglKey == 17) {
            keyCode = 5;
        }
        if (lwjglKey == 8) {
            keyCode = 8;
        }
        if (lwjglKey == 127) {
            keyCode = 8;
        }
        if (lwjglKey == 9) {
            keyCode = 9;
        }
        if (lwjglKey == 10) {
            keyCode = 10;
        }
        if (keyCode > 0 && keyCode < 128) {
            keyStates[keyCode] = 0;
        }
    }

    /**
     * Returns the oldest queued code and advances, or -1 when empty.
     */
    public int pollKey() {
        int polled = -1;
        if (writeIndex != readIndex) {
            polled = keyQueue[readIndex];
            readIndex = readIndex + 1 & 127;
        }
        return polled;
    }

    protected final void clearKeyQueue() {
        readIndex = writeIndex;
    }

    public void setStatus(int flag, String currentAction) {
        Client self = (Client) (this);
        if (self == null) {
            return;
        }
        self.statusCode = flag;
        self.statusText = currentAction;
    }

    public void onTick() {
        // override to do updates
    }

    public void onExit() {
        // override to destroy stuff
    }

    public void onFrame() {
        // override to handle every frame
    }

    public void onIdle() {
    }

    public void onNotify(int code, String mesg) {
    }
}
