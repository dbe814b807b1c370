/*
 * Turns libGDX input callbacks into Runnable events on a concurrent queue, and runs them against
 * the Client model only when flushEvents or runSynchronized drains that queue, so the model sees
 * input in the order it arrived. Pointer callbacks are routed in a fixed priority: an active login
 * screen, then a model touch zone, then either the mobile state machine (single-finger tap,
 * drag-pan, two-finger pinch scroll) or plain desktop mouse events. Mobile taps pass through a
 * second queue of QueuedTap records that are handed to the model one at a time, gated by the
 * dispatching flag that runSynchronized clears. Each key-down carries a sequence number so
 * keyTyped can drop characters already used as bindings, and heartbeatIme keeps the soft keyboard
 * in step with the model's text focus.
 */
package com.alrevia.xyren.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.alrevia.xyren.client.chattrace.ChatTrace;
import com.alrevia.xyren.client.input.KeyBindings;
import com.alrevia.xyren.client.h.UiScale;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.Client.ModelTouchZone;
import com.alrevia.xyren.client.model.login.LoginScreen;
import com.alrevia.xyren.client.render.RenderUtil;
import com.alrevia.xyren.client.util.worldmap.WorldMap;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queues libGDX input callbacks as events that are drained into the game model.
 *
 * <p>On mobile, touches emulate a mouse: a one-finger tap or long-press becomes a
 * click, a one-finger drag becomes a held mouse drag, and a two-finger pinch
 * becomes wheel scrolling.
 */
public final class InputProcessor extends InputAdapter {

    /** Set the system property xyren.touchDebug=true to log touch events. */
    private static final boolean touchDebug =
            "true".equalsIgnoreCase(System.getProperty("xyren.touchDebug", "false"));
    private final Client model;
    /**
     * Callback methods offer to this queue and drainEvents polls it, so offer and poll can run on
     * different threads; offer order is the order the model sees events.
     */
    private final ConcurrentLinkedQueue<Runnable> pendingEvents = new ConcurrentLinkedQueue<>();

    // libGDX does not report whether a key-down is followed by a translated character.
    // Each key-down gets a sequence number so keyTyped can tell which key produced it.
    private long keySequence;
    /**
     * -1 means no key-down is waiting for its character; keyTyped reads and resets it, so only the
     * first character after a key-down is paired with that key.
     */
    private long lastKeySequence = -1L;
    /**
     * While true, characters with no key-down sequence are dropped and the next submitText is
     * discarded, which also clears the flag; heartbeatIme sets it from usesImeSubmit.
     */
    private boolean suppressChars;

    /**
     * True on mobile: touches go through the mouse-emulating state machine below.
     */
    private final boolean android;

    /**
     * Active touch zone keyed by pointer ID, or null for pointers that mapped
     * to the 3D scene.
     */
    private final ModelTouchZone[] activeTouches = new ModelTouchZone[MAX_POINTERS];

    /**
     * Login screen that owns the current gesture. It is captured at the first
     * pointer and receives the whole gesture.
     */
    private LoginScreen loginScreen;
    /**
     * One entry per pointer id that went down on the login screen; loginPointerCount is kept equal
     * to the number of true entries.
     */
    private final boolean[] loginPointerDown = new boolean[MAX_POINTERS];
    private int loginPointerCount;
    /**
     * Set once a second pointer lands mid-gesture. The gesture is cancelled and
     * later moves are ignored until every pointer has lifted.
     */
    private boolean loginBlocked;

    private static final int TAP_SLOP = 10; // px before a touch becomes a drag
    /**
     * A hold strictly longer than this is a long press in dispatchTap: a 250 ms hold presses at
     * the touch-down point, a 150 ms hold at the release point.
     */
    private static final long LONG_PRESS_MS = 200L;
    private static final int DRAG_SCALE = 16; // pinch px -> scroll units
    private static final int PINCH_LIMIT = 128; // max wheel delta per move event
    /**
     * Scroll multipliers in scrolled(): an amountY of 1 adds 8 to the wheel on mobile and 64 on
     * desktop.
     */
    private static final int WHEEL_TOUCH_STEP = 8;
    private static final int WHEEL_DESKTOP_STEP = 64;
    /**
     * Size of every per-pointer array; pointer ids outside 0..19 are ignored by tracking and
     * routing.
     */
    private static final int MAX_POINTERS = 20;

    // Per-pointer positions and down state, indexed by libGDX pointer id.
    private final int[] touchX = new int[MAX_POINTERS];
    private final int[] touchY = new int[MAX_POINTERS];
    private final boolean[] touchDown = new boolean[MAX_POINTERS];
    /**
     * Count of true entries in touchDown, raised by trackPointerDown, lowered by trackPointerUp
     * and zeroed by resetTouchTracking.
     */
    private int touchCount;

    /**
     * Touch-down point of the current single-finger touch in logical coordinates; slop, hold and
     * drag start are all measured from here.
     */
    private int tapX;
    private int tapY;
    /**
     * Wall-clock milliseconds at touch-down; touchUp and touchDragged subtract it to get the hold
     * time.
     */
    private long tapTime;
    /**
     * Set once the finger moves past TAP_SLOP and stays set for the rest of the touch.
     */
    private boolean dragged;
    /**
     * Set after the first drag event sends a hold; a release while panning ends the pan rather
     * than queuing a tap.
     */
    private boolean panning;
    /**
     * True only while exactly two fingers are down and pinchDistance is a valid baseline.
     */
    private boolean pinching;
    /**
     * Set when a second finger lands and kept until every finger lifts, so no tap or pan is
     * produced for the rest of that gesture.
     */
    private boolean pinchStarted;
    /**
     * Finger distance at the last pinch step; each move scrolls by the change from it.
     */
    private float pinchDistance;
    private int lastX; // last screen position seen in touchDragged()
    private int lastY;
    private int activePointer = -1; // the finger that owns panning/tap

    /** The short-lived "is this a tap?" decision, produced per touch-down. */
    private static final class PendingTouch {
        private final int startX;
        private final int startY;
        /**
         * Set by captureTouchState's queued event; until then readers treat the touch as allowing
         * tap and drag and as having no map target.
         */
        private boolean ready;
        private boolean allowTap = true;
        private boolean allowDrag = true;
        /**
         * The world map when the touch began on it, or null; such touches pan the map instead of
         * dragging.
         */
        private WorldMap target;

        private PendingTouch(int startX, int startY) {
            this.startX = startX;
            this.startY = startY;
        }
    }

    /**
     * Decision record for the current single-finger touch; null after release, cancel or the end
     * of a pinch.
     */
    private PendingTouch pendingTouch;

    /**
     * A touch release waiting to be dispatched in order with the events queued
     * before it.
     */
    private static final class QueuedTap {
        private final int downX, downY, upX, upY;
        private final long heldMs;
        /**
         * Computed in enqueueTap from allowDrag; because captureTouchState's event is queued
         * before enqueueTap's, ready is normally already true when the record is built.
         */
        private final boolean dispatchable;
        private final WorldMap target;

        private QueuedTap(int downX, int downY, int upX, int upY, long heldMs, boolean dispatchable,
                          WorldMap target) {
            this.downX = downX;
            this.downY = downY;
            this.upX = upX;
            this.upY = upY;
            this.heldMs = heldMs;
            this.dispatchable = dispatchable;
            this.target = target;
        }
    }

    /**
     * Read and changed only inside drained events and synchronized methods, so all access happens
     * under this object's monitor.
     */
    private final ArrayDeque<QueuedTap> tapQueue = new ArrayDeque<>();
    /**
     * Set when a tap is handed to the model and cleared only by runSynchronized's finally block or
     * a failed dispatch; while set, no further tap leaves the queue.
     */
    private boolean dispatching;
    /**
     * keyboardOpen and keyboardPrompt record what heartbeatIme last showed, so showText runs again
     * only when the open prompt changes; -1 means none.
     */
    private boolean keyboardOpen;
    private int keyboardPrompt = -1;
    /**
     * Debug counter; the IME state is logged on every 50th heartbeat.
     */
    private int imeHeartbeat;

    /**
     * Claims a primary-button touch for the model's active touch zone; true stops touchDown from
     * routing it any further.
     */
    private boolean beginTouch(int x, int y, int pointer, int button) {
        if (button != 0 || pointer < 0 || pointer >= activeTouches.length) {
            return false;
        }
        // The pointer still owns a zone from a touch that never reported its release, so the zones
        // are released before the new touch starts.
        if (activeTouches[pointer] != null) {
            pendingEvents.offer(model::releaseTouchZones);
        }
        activeTouches[pointer] = null;
        ModelTouchZone zone = model.activeTouchZone();
        // A non-zero hitTest means the zone claims the point; the touch is then sent as phase 0,
        // the down phase, and later moves and releases follow through routeTouch.
        if (zone != null && zone.hitTest(x, y) != 0) {
            activeTouches[pointer] = zone;
            pendingEvents.offer(() -> model.dispatchZoneTouch(zone, pointer, x, y, 0));
            return true;
        }
        return false;
    }

    /** Phase 1 is a drag, 2 a release and 3 a cancel; the zone is dropped from phase 2 on. */
    private boolean routeTouch(int x, int y, int pointer, int phase) {
        if (pointer < 0 || pointer >= activeTouches.length) {
            return false;
        }
        // Null means the touch-down for this pointer was not claimed by a zone, so the caller
        // handles the event itself.
        ModelTouchZone zone = activeTouches[pointer];
        if (zone == null) {
            return false;
        }
        // Release and cancel clear the slot so the next touch on the same pointer id starts
        // unclaimed.
        if (phase >= 2) {
            activeTouches[pointer] = null;
        }
        pendingEvents.offer(() -> model.dispatchZoneTouch(zone, pointer, x, y, phase));
        return true;
    }

    /**
     * Returns true whenever a login screen owns the gesture or is active, so these touches never
     * reach zones or the game; out-of-range pointers are swallowed and a non-primary button
     * cancels.
     */
    private boolean handleLoginTouchDown(int x, int y, int pointer, int button) {
        // A screen captured by an earlier finger keeps the gesture even if the model has since
        // switched screens.
        LoginScreen screen = loginScreen != null ? loginScreen : model.activeLoginScreen();
        if (screen == null) {
            return false;
        }
        if (pointer < 0 || pointer >= loginPointerDown.length) {
            return true;
        }
        if (button != 0) {
            pendingEvents.offer(screen::cancel);
            return true;
        }
        loginScreen = screen;
        // A repeated down on the same pointer is not counted twice.
        if (!loginPointerDown[pointer]) {
            loginPointerDown[pointer] = true;
            loginPointerCount++;
        }
        // A second finger cancels the press and blocks further moves until every finger lifts.
        if (loginPointerCount > 1) {
            loginBlocked = true;
            pendingEvents.offer(screen::cancel);
        } else {
            // The session state and timestamp are read now, on the callback side, so the press
            // uses the time the finger landed rather than the time the queue is drained.
            LoginScreen.ScreenState gesture = screen.getSession();
            long time = System.nanoTime();
            pendingEvents.offer(() -> {
                model.onMouseMove(x, y);
                // The active screen is checked again when the event runs. A screen replaced in the
                // meantime gets no pointer events. The key bindings panel open over it takes its own presses.
                if (model.activeLoginScreen() == screen && !model.clickWidget(x, y)) {
                    screen.pressAt(gesture, x, y, time);
                }
            });
        }
        return true;
    }

    /**
     * Without a captured screen the move is consumed only if a login screen is active; moves from
     * pointers that did not go down on the login screen are swallowed.
     */
    private boolean handleLoginTouchDrag(int x, int y, int pointer) {
        LoginScreen screen = this.loginScreen;
        if (screen == null) {
            return model.activeLoginScreen() != null;
        }
        if (pointer >= 0 && pointer < loginPointerDown.length && loginPointerDown[pointer]) {
            if (!loginBlocked) {
                long time = System.nanoTime();
                pendingEvents.offer(() -> {
                    model.onMouseMove(x, y);
                    if (model.activeLoginScreen() == screen) {
                        screen.dragTo(x, y, time);
                    } else {
                        // The screen was replaced after the gesture began, so the old screen's
                        // gesture is cancelled instead of dragged.
                        screen.cancel();
                    }
                });
            }
            return true;
        }
        return true;
    }

    /**
     * Ends one login pointer; a blocked gesture still counts the pointer down but sends no
     * release.
     */
    private boolean handleLoginTouchUp(int x, int y, int pointer) {
        LoginScreen screen = this.loginScreen;
        if (screen == null) {
            return model.activeLoginScreen() != null;
        }
        if (pointer >= 0 && pointer < loginPointerDown.length && loginPointerDown[pointer]) {
            loginPointerDown[pointer] = false;
            loginPointerCount--;
            if (!loginBlocked) {
                long time = System.nanoTime();
                pendingEvents.offer(() -> {
                    model.onMouseMove(x, y);
                    if (model.activeLoginScreen() == screen) {
                        screen.releaseAt(x, y, time);
                    } else {
                        screen.cancel();
                    }
                });
            }
            // The capture and the block end only once the last finger lifts, so a finger left
            // after a cancel stays ignored.
            if (loginPointerCount == 0) {
                this.loginScreen = null;
                loginBlocked = false;
            }
            return true;
        }
        return true;
    }

    /**
     * Cancels any login gesture on the screen that owns it or, failing that, the active one, and
     * forgets every pointer; used on focus loss and touch cancel.
     */
    private void resetLoginState() {
        LoginScreen screen = loginScreen != null ? loginScreen : model.activeLoginScreen();
        if (screen != null) {
            pendingEvents.offer(screen::cancel);
        }
        Arrays.fill(loginPointerDown, false);
        loginPointerCount = 0;
        loginScreen = null;
        loginBlocked = false;
    }

    public InputProcessor(Client model) {
        this.model = model;
        // Fixed at construction; every later mobile or desktop branch reads this flag.
        this.android = RenderUtil.isMobileDevice();
    }

    /**
     * Synchronized so a drain never overlaps runSynchronized, flushIfReady or hasReadyEvent.
     */
    public synchronized void flushEvents() {
        drainEvents();
    }

    /**
     * Events offered while draining, such as those from enqueueTap, are polled in the same loop;
     * the queued-tap check runs once the queue is empty.
     */
    private void drainEvents() {
        Runnable event;
        while ((event = pendingEvents.poll()) != null) {
            try {
                event.run();
            } catch (Throwable t) {
                // Keep draining: one failing event must not block the rest of the queue.
                System.err.println("[XyrenInputProcessor] event drain error: " + t);
                t.printStackTrace();
            }
        }
        flushQueuedTaps();
    }

    /**
     * Drains pending input, runs the action under the same lock, then clears dispatching in
     * finally so the next queued tap may be handed to the model even if the action throws.
     */
    public synchronized void runSynchronized(Runnable action) {
        drainEvents();
        try {
            action.run();
        } finally {
            dispatching = false;
        }
    }

    /**
     * Forgets any key-down awaiting its character, lifts character suppression and clears pending
     * binding state; it runs inside releaseInput's queued event.
     */
    private void resetTouchState() {
        lastKeySequence = -1L;
        suppressChars = false;
        KeyBindings.clearPending();
    }

    public void restartGame() {
        // Same release as releaseKeys; focus is kept.
        releaseInput(false);
    }

    /** Releases every held key, binding and arrow, as when the app goes to the background. */
    public void releaseKeys() {
        releaseInput(false);
    }

    public void releaseKeysAndUnfocus() {
        // Also clears inputFocused, in the same queued event as the release.
        releaseInput(true);
    }

    public void markFocused() {
        pendingEvents.offer(() -> model.inputFocused = true);
    }

    /**
     * Login state is cleared at once on the callback side, while the model-side release is queued
     * so it follows every event already waiting.
     */
    private void releaseInput(boolean unfocus) {
        resetLoginState();
        pendingEvents.offer(() -> {
            if (unfocus) {
                model.inputFocused = false;
            }
            model.releaseTouchZones();
            KeyBindings.releaseAll(model);
            // Actions 1 to 4 are the left, right, up and down arrows, as numbered by
            // mapAndroidKey.
            for (int keyAction = 1; keyAction <= 4; keyAction++) {
                model.releaseArrow(keyAction);
            }
            if (model.heldKeys != null) {
                Arrays.fill(model.heldKeys, 0);
            }
            resetTouchState();
        });
    }

    public void updateCursor(int x, int y) {
        pendingEvents.offer(() -> model.onMouseMove(x, y));
    }

    private void hoverAt(int x, int y) {
        pendingEvents.offer(() -> model.hover(x, y));
    }

    /**
     * Decides on the event thread whether the touch may tap or drag and whether
     * it starts on the world map.
     */
    private void captureTouchState(PendingTouch touch) {
        // The model is asked at drain time, so the answers reflect the UI as it stands when
        // earlier events have run; ready is set last, after the other fields.
        pendingEvents.offer(() -> {
            boolean allowTap = model.canTapAt(touch.startX, touch.startY);
            boolean allowDrag = model.canDragAt(touch.startX, touch.startY);
            // Only a world map that is on screen at the touch-down point becomes the target.
            WorldMap map = Client.worldMap;
            WorldMap owner = null;
            if (map != null && map.isOnScreen(touch.startX, touch.startY)) {
                owner = map;
            }
            touch.allowTap = allowTap;
            touch.allowDrag = allowDrag;
            touch.target = owner;
            touch.ready = true;
        });
    }

    /**
     * Queues a complete tap from outside the pointer callbacks; the capture event is offered first
     * so the tap record sees its decision.
     */
    public void queueTouch(int touchX, int touchY, int currentX, int currentY, long heldMs) {
        PendingTouch touch = new PendingTouch(touchX, touchY);
        captureTouchState(touch);
        enqueueTap(touch, touchX, touchY, currentX, currentY, heldMs);
    }

    private void enqueueTap(PendingTouch touch, int touchX, int touchY, int currentX, int currentY, long heldMs) {
        pendingEvents.offer(() -> {
            // The map target is used only once capture has run; dispatchable is true when dragging
            // is allowed or the decision is not ready.
            tapQueue.addLast(new QueuedTap(touchX, touchY, currentX, currentY,
                    heldMs, !touch.ready || touch.allowDrag, touch.ready ? touch.target : null));
            flushQueuedTaps();
        });
    }

    /**
     * Starts the oldest queued touch action if it is marked dispatchable.
     */
    public synchronized void flushIfReady() {
        // Starts the oldest tap only when it is marked dispatchable, the opposite case to
        // flushQueuedTaps.
        if (dispatching || tapQueue.isEmpty() || !tapQueue.peekFirst().dispatchable) {
            return;
        }
        dispatchQueued();
    }

    /** True when the oldest queued touch action is marked dispatchable. */
    public synchronized boolean hasReadyEvent() {
        return !dispatching
                && !tapQueue.isEmpty()
                && tapQueue.peekFirst().dispatchable;
    }

    /**
     * Runs during drains and dispatches the head only when it is not marked dispatchable;
     * dispatchable heads wait for flushIfReady, so between them every head can leave the queue.
     */
    private void flushQueuedTaps() {
        if (dispatching || tapQueue.isEmpty() || tapQueue.peekFirst().dispatchable) {
            return;
        }
        dispatchQueued();
    }

    /**
     * Removes the head before dispatching so a tap is handed over once; dispatching stays set
     * afterwards until runSynchronized clears it.
     */
    private void dispatchQueued() {
        QueuedTap tap = tapQueue.removeFirst();
        dispatching = true;
        try {
            dispatchTap(tap.downX, tap.downY, tap.upX, tap.upY, tap.heldMs, tap.target);
        } catch (RuntimeException | Error t) {
            dispatching = false;
            tapQueue.addFirst(tap);
            throw t;
        }
    }

    /**
     * Replays a finished touch as one mouse click. Tap: down (100,50), up (104,52), 80 ms: not a
     * long press, so press and release both use (104,52) with mapPress false. Long press: 300 ms,
     * no map, pressAtTouchDown true: mapPress is true and both points use (100,50). onMouseMove
     * and releaseMouse then complete the click.
     */
    private void dispatchTap(int downX, int downY, int upX, int upY, long heldMs, WorldMap map) {
        // Tracing runs only when classic input and ChatTrace are both on.
        if (Client.classicInput && ChatTrace.enabled()) {
            ChatTrace.begin("input.pointer",
                    "platform=android down=" + downX + ',' + downY
                            + " up=" + upX + ',' + upY + " heldMs=" + heldMs,
                    "client5.android-touch-up:jadx/e0/C0069B.java:873");
        }
        boolean longPress = heldMs > LONG_PRESS_MS;
        int pressX = longPress ? downX : upX;
        int pressY = longPress ? downY : upY;
        boolean hasMap = map != null;
        // Only a long press can hit the map, and pressMap is called only when a map target exists.
        boolean mapHit = longPress && hasMap && model.pressMap(map, pressX, pressY);
        if (!hasMap && model.isHoverTarget(pressX, pressY)) {
            model.hoverTarget(pressX, pressY);
        }
        // Without a map, a long press becomes a touch-down press only if the model asks for it.
        boolean mapPress = longPress && (mapHit || !hasMap && model.pressAtTouchDown());
        int mapReleaseX = mapPress ? downX : upX;
        int mapReleaseY = mapPress ? downY : upY;
        // The second hover runs only when the release point differs from the press point, so one
        // point is never hovered twice.
        if (!hasMap && (mapReleaseX != pressX || mapReleaseY != pressY)
                && model.isHoverTarget(mapReleaseX, mapReleaseY)) {
            model.hoverTarget(mapReleaseX, mapReleaseY);
        }
        model.onPress(mapReleaseX, mapReleaseY, 0, mapPress);
        model.onMouseMove(mapReleaseX, mapReleaseY);
        model.releaseMouse();
    }

    private void sendHold(PendingTouch touch, int x, int y) {
        pendingEvents.offer(() -> {
            // beginHold is told a tap is allowed when capture has not run; off the map and when
            // beginHold returns false the mouse goes down with button 2, otherwise with 0.
            boolean chat = model.beginHold(x, y, !touch.ready || touch.allowTap);
            model.onMouseDown(x, y,
                    touch.target == null && !chat ? 2 : 0);
        });
    }

    /**
     * x and y are the previous drag point and currentX and currentY the new one; startX and startY
     * stay at touch-down.
     */
    private void sendDrag(PendingTouch touch,
                          int startX, int startY, int x, int y,
                          int currentX, int currentY, long heldMs) {
        pendingEvents.offer(() -> {
            if (touch.target != null) {
                // Pans by the step since the last drag event: moving from (200,100) to (212,95)
                // pans (12,-5).
                touch.target.pan(currentX - x, currentY - y);
                model.onMouseMove(currentX, currentY);
                return;
            }
            // The model's dragTo gets the first try; onDrag runs only when dragTo returns false.
            if (!model.dragTo(startX, startY, x, y, currentX, currentY, heldMs)) {
                model.onDrag(currentX, currentY);
            }
            model.onMouseMove(currentX, currentY);
        });
    }

    /** Releases the mouse and ends the current drag. */
    public void finishTouch() {
        pendingEvents.offer(() -> {
            model.releaseMouse();
            model.endDrag();
        });
    }

    /**
     * Ends a pan at the release point: the mouse is released, moved there and the drag ended; no
     * press is sent.
     */
    public void sendClick(int x, int y) {
        pendingEvents.offer(() -> {
            model.releaseMouse();
            model.onMouseMove(x, y);
            model.endDrag();
        });
    }

    public void scrollBy(int delta) {
        // Adds to the same wheelDelta that desktop wheel scrolling feeds.
        pendingEvents.offer(() -> model.wheelDelta += delta);
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Convert raw window coordinates to the logical UI resolution.
        int vx = UiScale.toScaled(screenX);
        // Login comes before zones, so an active login screen takes touches even over a touch
        // zone; the debug line is printed only for touches neither claims.
        int vy = UiScale.toScaled(screenY);
        if (handleLoginTouchDown(vx, vy, pointer, button)) return true;
        if (beginTouch(vx, vy, pointer, button)) return true;
        if (touchDebug) {
            System.out.println("[XyrenInputProcessor] touchDown raw=(" + screenX + "," + screenY + ") "
                    + "logical=(" + vx + "," + vy + ") ptr=" + pointer
                    + " btn=" + button + " android=" + android);
        }
        if (android) {
            trackPointerDown(pointer, vx, vy);
            // Any second finger switches to pinch mode; a third finger turns pinching off until
            // exactly two remain.
            if (touchCount >= 2) {
                if (!pinchStarted) {
                    // A second finger ends any drag before pinch scrolling starts.
                    finishTouch();
                }
                pinchStarted = true;
                panning = false;
                dragged = false;
                pinching = touchCount == 2;
                // The current finger distance becomes the baseline, so the first pinch move
                // scrolls only by the change from here.
                if (pinching) pinchDistance = pinchSpan();
            } else {
                // A new single-finger touch resets every gesture flag, records the start point and
                // makes this pointer the owner.
                tapX = vx;
                tapY = vy;
                tapTime = System.currentTimeMillis();
                dragged = false;
                panning = false;
                pinching = false;
                pinchStarted = false;
                lastX = vx;
                lastY = vy;
                activePointer = pointer;
                pendingTouch = new PendingTouch(vx, vy);
                // The tap/drag decision is queued before touchStart and hover, so it is ready
                // before any later tap record is built.
                captureTouchState(pendingTouch);
                updateCursor(vx, vy);
                pendingEvents.offer(() -> model.touchStart(vx, vy));
                hoverAt(vx, vy);
            }
            return true;
        }

        // The right button sets the fourth onPress argument; the raw button code is passed too.
        boolean rightClick = button == Input.Buttons.RIGHT;
        pendingEvents.offer(() -> {
            if (Client.classicInput && ChatTrace.enabled()) {
                ChatTrace.begin("input.pointer",
                        "platform=desktop down=" + vx + ',' + vy + " button=" + button
                                + " rightClick=" + rightClick,
                        "client5.desktop-pointer-event:jadx/e0/n.java:254");
            }
            model.onPress(vx, vy, button, rightClick);
            model.onMouseMove(vx, vy);
        });
        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        int vx = UiScale.toScaled(screenX);
        int vy = UiScale.toScaled(screenY);
        if (handleLoginTouchUp(vx, vy, pointer)) return true;
        // A pointer claimed by a zone ends there as phase 2.
        if (routeTouch(vx, vy, pointer, 2)) return true;
        if (android) {
            // Read before trackPointerUp; only the owning finger can end a pan or produce a tap.
            boolean primary = pointer == activePointer;
            trackPointerUp(pointer);
            // During a pinch, lifting any finger never taps; with two fingers left the distance is
            // re-measured as a new baseline.
            if (pinchStarted) {
                dragged = false;
                panning = false;
                if (touchCount == 2) {
                    pinching = true;
                    pinchDistance = pinchSpan();
                } else {
                    pinching = false;
                    pinchDistance = 0f;
                }
                // Ownership moves to the lowest pointer still down; once every finger lifts, the
                // pinch ends and the touch record is dropped.
                activePointer = firstActivePointer();
                if (touchCount == 0) {
                    activePointer = -1;
                    pinchStarted = false;
                    pendingTouch = null;
                }
                return true;
            }
            if (!primary) return true;
            if (panning) {
                sendClick(vx, vy);
                panning = false;
                dragged = false;
                activePointer = -1;
                pendingTouch = null;
                return true;
            }
            // TAP -> queue a click for the tap.
            long heldMs = System.currentTimeMillis() - tapTime;
            if (touchDebug) {
                System.out.println("[XyrenInputProcessor] TAP logical=(" + tapX + "," + tapY
                        + ") release=(" + vx + "," + vy + ") heldMs=" + heldMs);
            }
            // touchEnd is queued before the tap record, so the model sees the touch end before the
            // click.
            pendingEvents.offer(model::touchEnd);
            PendingTouch touch = pendingTouch;
            // With no touch record, as after a cancel, no tap is queued.
            if (touch != null) enqueueTap(touch, tapX, tapY, vx, vy, heldMs);
            activePointer = -1;
            pendingTouch = null;
            return true;
        }
        // Desktop release: the mouse is released, then moved to the release point.
        pendingEvents.offer(() -> {
            model.releaseMouse();
            model.onMouseMove(vx, vy);
        });
        return true;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        int vx = UiScale.toScaled(screenX);
        int vy = UiScale.toScaled(screenY);
        if (handleLoginTouchDrag(vx, vy, pointer)) return true;
        if (routeTouch(vx, vy, pointer, 1)) return true;
        if (android) {
            // Moves from pointers not tracked as down are ignored; the stored position feeds
            // pinchSpan.
            if (pointer < 0 || pointer >= MAX_POINTERS || !touchDown[pointer]) return true;
            touchX[pointer] = vx;
            touchY[pointer] = vy;
            if (pinchStarted) {
                // Pinch scrolling only runs while exactly two fingers are down.
                if (touchCount != 2) {
                    pinching = false;
                    return true;
                }
                float currentDistance = pinchSpan();
                // The first move after two fingers are down again only sets a baseline and scrolls
                // nothing.
                if (!pinching) {
                    pinching = true;
                    pinchDistance = currentDistance;
                    return true;
                }
                // Closing the fingers by 2 px gives round(2 * 16) = 32; spreading them by 10 px
                // gives -160, clamped to -128.
                int scroll = clamp(Math.round(-(currentDistance - pinchDistance) * DRAG_SCALE),
                        -PINCH_LIMIT, PINCH_LIMIT);
                if (scroll != 0) scrollBy(scroll);
                pinchDistance = currentDistance;
                return true;
            }
            // Only the owning finger drags.
            if (pointer != activePointer) return true;
            // Slop is measured from the touch-down point, not the last move: (100,100) to
            // (111,100) starts a drag, while 10 px stays a tap.
            if (!dragged && (Math.abs(vx - tapX) > TAP_SLOP || Math.abs(vy - tapY) > TAP_SLOP)) {
                dragged = true;
            }
            if (!dragged) return true;
            // The first drag sends the hold at the touch-down point and resets the last point
            // there, so the first step is measured from touch-down.
            if (!panning) {
                PendingTouch touch = pendingTouch;
                if (touch == null) return true;
                sendHold(touch, tapX, tapY);
                lastX = tapX;
                lastY = tapY;
                panning = true;
            }
            int previousX = lastX;
            int previousY = lastY;
            lastX = vx;
            lastY = vy;
            sendDrag(pendingTouch, tapX, tapY, previousX, previousY, vx, vy,
                    System.currentTimeMillis() - tapTime);
            return true;
        }

        // Desktop drag: the model's drag gets the point, then the cursor follows.
        pendingEvents.offer(() -> {
            model.onDrag(vx, vy);
            model.onMouseMove(vx, vy);
        });
        return true;
    }

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        // A zone-claimed pointer is cancelled as phase 3; otherwise an active login screen has its
        // gesture cancelled.
        if (routeTouch(UiScale.toScaled(screenX), UiScale.toScaled(screenY), pointer, 3)) return true;
        if (loginScreen != null || model.activeLoginScreen() != null) {
            resetLoginState();
            return true;
        }
        if (android) {
            // Both branches queue the same release of the mouse and end of the drag.
            if (panning) {
                finishTouch();
            } else {
                pendingEvents.offer(() -> {
                    model.releaseMouse();
                    model.endDrag();
                });
            }
            // All pointer, pinch and pan state is cleared, so the next touch starts a fresh
            // gesture.
            resetTouchTracking();
            return true;
        }
        pendingEvents.offer(() -> model.releaseMouse());
        return true;
    }

    private void resetTouchTracking() {
        for (int i = 0; i < MAX_POINTERS; i++) touchDown[i] = false;
        touchCount = 0;
        dragged = false;
        panning = false;
        pinching = false;
        pinchStarted = false;
        pinchDistance = 0f;
        activePointer = -1;
        pendingTouch = null;
    }

    /**
     * A repeated down on a pointer already down updates its position without counting it again.
     */
    private void trackPointerDown(int pointer, int x, int y) {
        if (pointer < 0 || pointer >= MAX_POINTERS) return;
        if (!touchDown[pointer]) {
            touchDown[pointer] = true;
            touchCount++;
        }
        touchX[pointer] = x;
        touchY[pointer] = y;
    }

    private void trackPointerUp(int pointer) {
        if (pointer < 0 || pointer >= MAX_POINTERS) return;
        if (touchDown[pointer]) {
            touchDown[pointer] = false;
            touchCount--;
            // Keeps the count from going negative.
            if (touchCount < 0) touchCount = 0;
        }
    }

    /**
     * Lowest pointer id still down, or -1 when none is.
     */
    private int firstActivePointer() {
        for (int i = 0; i < MAX_POINTERS; i++) {
            if (touchDown[i]) return i;
        }
        return -1;
    }

    /**
     * Distance between the two lowest-numbered fingers down, e.g. (100,200) and (130,240) gives
     * 50. With fewer than two, it returns the stored distance so the pinch step is zero.
     */
    private float pinchSpan() {
        int first = -1;
        int second = -1;
        for (int i = 0; i < MAX_POINTERS; i++) {
            if (!touchDown[i]) continue;
            if (first < 0) {
                first = i;
            } else {
                second = i;
                break;
            }
        }
        if (first < 0 || second < 0) return pinchDistance;
        float dx = touchX[first] - touchX[second];
        float dy = touchY[first] - touchY[second];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static int clamp(int value, int min, int max) {
        // Keeps value within [min, max]; the callers pass min no greater than max.
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        int vx = UiScale.toScaled(screenX);
        int vy = UiScale.toScaled(screenY);
        // Desktop hover: the cursor moves with no button held.
        pendingEvents.offer(() -> model.onMouseMove(vx, vy));
        return true;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        // On the login screen a scrolling dialog gets the wheel first and the screen otherwise, at
        // the mouse position known when the event runs.
        LoginScreen screen = model.activeLoginScreen();
        if (screen != null) {
            pendingEvents.offer(() -> {
                if (model.activeLoginScreen() == screen && !model.scrollDialog(amountX, amountY)) {
                    screen.scrollBy(model.mouseX, model.mouseY, amountX, amountY);
                }
            });
            return true;
        }
        // Rounded after scaling: 1.5 on desktop gives 96, while 0.05 on mobile gives 0.4 and
        // rounds to 0.
        int wheel = Math.round(amountY * (android ? WHEEL_TOUCH_STEP : WHEEL_DESKTOP_STEP));
        // A horizontal-only scroll is still offered to dialogs even though its wheel value is 0.
        if (amountX != 0f || amountY != 0f) {
            pendingEvents.offer(() -> {
                // A dialog that scrolls takes the wheel first.
                if (!model.scrollDialog(amountX, amountY) && wheel != 0) model.wheelDelta += wheel;
            });
        }
        return true;
    }

    @Override
    public boolean keyDown(int keycode) {
        int vkey = remapKey(keycode);
        // Pre-incremented, so real key-downs have sequences from 1 up and the -1 used by injected
        // characters never matches one.
        long keyInstance = ++keySequence;
        lastKeySequence = keyInstance;
        // Ctrl is sampled on the callback side, and the SYM key counts as ctrl.
        boolean ctrl = Gdx.input.isKeyPressed(Keys.CONTROL_LEFT)
                || Gdx.input.isKeyPressed(Keys.CONTROL_RIGHT)
                || Gdx.input.isKeyPressed(Keys.SYM);
        pendingEvents.offer(() -> handleKeyDown(vkey, keyInstance, ctrl));
        return true;
    }

    /**
     * Order matters: keyPressed always runs, then a rebind capture, arrow handling, bindings and
     * finally a plain key, each of which ends the chain.
     */
    private void handleKeyDown(int vkey, long keyInstance, boolean ctrl) {
        model.keyPressed(vkey, ctrl);
        if (KeyBindings.pendingRebind >= 0) {
            // A binding is being captured: the key goes to the binder, and its
            // character must not reach the edit buffers.
            KeyBindings.completeRebind(model, vkey);
            // The sequence marks this key-down as used, so its matching character is dropped by
            // consumePending.
            KeyBindings.setPendingCode(keyInstance);
            return;
        }
        int action = mapAndroidKey(vkey);
        // Arrows the model consumes are neither pressed nor sent as keys.
        if (action != 0 && model.consumesArrow(action)) {
            return;
        }
        if (action != 0 && Client.classicInput) {
            model.pressArrow(action);
            return;
        }
        if (KeyBindings.triggerKey(model, vkey)) {
            KeyBindings.setPendingCode(keyInstance);
            return;
        }
        int normal = mapLibgdxKey(vkey);
        // Unmapped keys, where mapLibgdxKey returns 0, send nothing.
        if (normal <= 0) return;
        // Backspace, tab, enter and delete are left to the character path.
        if (normal == 8 || normal == 9 || normal == 10 || normal == 127) return;
        // Only the key code is sent; the character arrives separately through keyTyped.
        model.sendKey(normal, 0, 0);
    }

    @Override
    public boolean keyUp(int keycode) {
        int vkey = remapKey(keycode);
        // Arrow keys release both the arrow action and the mapped key; other keys go to bindings
        // first and send a key release only when no binding took them.
        pendingEvents.offer(() -> {
            int action = mapAndroidKey(vkey);
            if (action != 0) {
                model.releaseArrow(action);
                int mapped = mapLibgdxKey(vkey);
                if (mapped > 0) model.onKeyRelease(mapped, (char) 0);
                return;
            }
            if (KeyBindings.releaseKeysFor(model, vkey)) return;
            int mapped = mapLibgdxKey(vkey);
            if (mapped > 0) model.onKeyRelease(mapped, (char) 0);
        });
        return true;
    }

    /** Treats the SYM key as the left control key. */
    private static int remapKey(int keycode) {
        return keycode == Keys.SYM ? Keys.CONTROL_LEFT : keycode;
    }

    @Override
    public boolean keyTyped(char character) {
        // Read-and-clear pairs a character with the latest key-down; a second character from the
        // same key arrives with -1.
        long sequence = lastKeySequence;
        lastKeySequence = -1L;
        handleCharTyped(character, sequence);
        return true;
    }

    /**
     * Inject one printable character that LibGDX did not report a matching key-down for.
     */
    public void typeChar(char character) {
        // Injected characters use sequence -1, so no binding can swallow them, but IME suppression
        // can.
        handleCharTyped(character, -1L);
    }

    private void handleCharTyped(char character, long sequence) {
        // Only ASCII characters reach the edit buffers.
        if (character == 0 || character >= 0x80) return;
        final char bufferChar;
        final char nativeKey;
        // Backspace, tab and newline are sent both as character and as key code, since
        // handleKeyDown leaves those keys to this path; carriage return becomes a newline.
        if (character == 8 || character == 9 || character == 10) {
            bufferChar = character;
            nativeKey = character;
        } else if (character == '\r') {
            bufferChar = '\n';
            nativeKey = '\n';
        } else {
            bufferChar = character;
            // Other printable characters carry no key code, only the buffer character.
            nativeKey = 0;
        }
        pendingEvents.offer(() -> {
            if (Client.classicInput && ChatTrace.enabled()
                    && (isTextInputActive() || character == '\n' || character == '\r')) {
                ChatTrace.log("input.key.typed",
                        ChatTrace.describeKey(character)
                                + " inputDialog=" + model.inputDialog
                                + " prompt=" + model.promptOpen
                                + " normalChat=" + model.isChatOpen(),
                        "client5.chat-input-state-machine:jadx/Q/o0.java:13380-13630");
            }
            // Characters whose key-down already triggered a binding or a rebind are dropped.
            if (KeyBindings.consumePending(sequence)) return;
            // A rebind started with no key-down is completed from the character; a character with
            // no key code cancels it with a message.
            if (KeyBindings.pendingRebind >= 0) {
                int vkey = keyCodeForChar(character);
                if (vkey >= 0) KeyBindings.completeRebind(model, vkey);
                else {
                    KeyBindings.cancelRebind(model);
                    model.pushMessage("That key is not supported for key bindings.", 0, "");
                }
                return;
            }
            // Suppression applies only to characters with no key-down sequence.
            if (sequence <= 0L && suppressChars) return;
            model.sendKey((int) nativeKey, bufferChar, 0);
        });
    }

    /**
     * Sent as backspace, which handleCharTyped passes as both key code and character.
     */
    public void typeBackspace() {
        typeChar('\b');
    }

    public void typeEnter() {
        typeChar('\n');
    }

    /**
     * Submits text committed by the soft keyboard. While a binding is being
     * captured, the first character picks the key instead.
     */
    public void submitText(String text) {
        // Queued so the text arrives after keys typed before it.
        pendingEvents.offer(() -> {
            if (Client.classicInput && ChatTrace.enabled() && isTextInputActive()) {
                ChatTrace.log("input.ime.submit",
                        ChatTrace.describeText(text)
                                + " inputDialog=" + model.inputDialog
                                + " prompt=" + model.promptOpen
                                + " normalChat=" + model.isChatOpen(),
                        "client5.chat-input-state-machine:jadx/Q/o0.java:13380-13630");
            }
            if (KeyBindings.pendingRebind >= 0) {
                // An empty submit counts as ENTER.
                int vkey = text != null && !text.isEmpty() ? keyCodeForChar(text.charAt(0)) : Keys.ENTER;
                if (vkey >= 0) KeyBindings.completeRebind(model, vkey);
                else KeyBindings.cancelRebind(model);
                // A rebind ends any suppression as well.
                suppressChars = false;
                return;
            }
            // A submit that arrives while suppressed is dropped once and clears the flag.
            if (suppressChars) {
                suppressChars = false;
                return;
            }
            model.submitText(text);
        });
    }

    private boolean isTextInputActive() {
        // Chat, a prompt, an input dialog or a focused text field each count as text input.
        return model.isChatOpen() || model.promptOpen || model.inputDialog != 0 || model.isTextFieldFocused();
    }

    /** keyTyped does not report the key code, so recover the libGDX key code
     * from the character on a US layout; characters it cannot map return -1. */
    private static int keyCodeForChar(char c) {
        // Letters map case-insensitively, so 'a' and 'A' both give Keys.A.
        if (c >= 'a' && c <= 'z') return Keys.A + (c - 'a');
        if (c >= 'A' && c <= 'Z') return Keys.A + (c - 'A');
        if (c >= '0' && c <= '9') return Keys.NUM_0 + (c - '0');
        switch (c) {
            case ' ': return Keys.SPACE;
            case '\n': case '\r': return Keys.ENTER;
            case '\b': return Keys.DEL;
            case '\t': return Keys.TAB;
            case '-': case '_': return Keys.MINUS;
            case '=': case '+': return Keys.EQUALS;
            case '[': case '{': return Keys.LEFT_BRACKET;
            case ']': case '}': return Keys.RIGHT_BRACKET;
            case '\\': case '|': return Keys.BACKSLASH;
            case ';': case ':': return Keys.SEMICOLON;
            case '\'': case '"': return Keys.APOSTROPHE;
            case ',': case '<': return Keys.COMMA;
            case '.': case '>': return Keys.PERIOD;
            case '/': case '?': return Keys.SLASH;
            case '`': case '~': return Keys.GRAVE;
            // Shifted digits map to their digit key, e.g. '!' gives NUM_1.
            case '!': return Keys.NUM_1;
            case '#': return Keys.NUM_3;
            case '$': return Keys.NUM_4;
            case '%': return Keys.NUM_5;
            case '^': return Keys.NUM_6;
            case '&': return Keys.NUM_7;
            case '*': return Keys.NUM_8;
            case '(': return Keys.NUM_9;
            case ')': return Keys.NUM_0;
            case '@': return Keys.NUM_2;
            default: return -1;
        }
    }

    /**
     * Re-syncs held arrow actions and key bindings with the current input focus.
     */
    public void refreshKeys() {
        // Calls the model directly rather than through the queue.
        if (model == null) return;
        // Without focus every binding and arrow is released and nothing is re-pressed.
        if (!model.inputFocused) {
            KeyBindings.releaseAll(model);
            for (int action = 1; action <= 4; action++) model.releaseArrow(action);
            return;
        }

        KeyBindings.releaseHeldActions(model);

        // While a text field has focus the arrow actions are dropped and virtual keys 37 to 40,
        // the values mapLibgdxKey gives the four arrow keys, are released.
        if (model.isTextFieldFocused()) {
            for (int action = 1; action <= 4; action++) model.releaseArrow(action);
            // Release the left, right, up and down virtual keys.
            model.onKeyRelease(37, (char) 0);
            model.onKeyRelease(39, (char) 0);
            model.onKeyRelease(38, (char) 0);
            model.onKeyRelease(40, (char) 0);
            return;
        }
        // On mobile the arrow actions are re-synced from polled key state; on desktop nothing more
        // is done.
        if (!android) return;
        pressKeyIfHeld(Keys.LEFT, 1);
        pressKeyIfHeld(Keys.RIGHT, 2);
        pressKeyIfHeld(Keys.UP, 3);
        pressKeyIfHeld(Keys.DOWN, 4);
    }

    /**
     * Shows the soft keyboard while a text prompt is open and hides it once
     * no focused text context remains.
     */
    public void heartbeatIme() {
        // Polled, not event-driven; it does nothing on desktop or without a model.
        if (!android || model == null) {
            return;
        }
        boolean kb = model.isLoginFocused();
        boolean imeSubmit = model.usesImeSubmit();
        // Login focus alone does not open the keyboard here; it only stops the final hide.
        boolean textActive = imeSubmit
                || model.promptOpen
                || model.inputDialog != 0
                || model.isTextFieldFocused();
        boolean chat = model.isChatOpen();
        if (touchDebug && ++imeHeartbeat % 50 == 0) {
            System.out.println("[XyrenIME] heartbeat loginFocus=" + kb
                    + " prompt=" + model.promptOpen
                    + " inputDialog=" + model.inputDialog
                    + " chat=" + chat
                    + " visible=" + Overlay.isVisible());
        }

        if (textActive) {
            model.prepareKeyboard();
            // Suppression follows usesImeSubmit on every heartbeat while text is active.
            suppressChars = imeSubmit;
            // The keyboard is shown again when the prompt changes, e.g. inputDialog going from 3
            // to 5.
            if (!keyboardOpen || keyboardPrompt != model.inputDialog) {
                keyboardOpen = true;
                keyboardPrompt = model.inputDialog;
                System.out.println("[XyrenIME] prompt open -> show keyboard");
                Overlay.showText(model.keyboardText(), false);
            }
            return;
        }

        // Hides the keyboard once, the first heartbeat after text input ends.
        if (keyboardOpen) {
            keyboardOpen = false;
            keyboardPrompt = -1;
            suppressChars = false;
            System.out.println("[XyrenIME] prompt closed -> hide keyboard");
            Overlay.hide();
        }

        // A visible keyboard is also hidden outside login focus and chat, even if this method did
        // not show it.
        if (!kb && !chat && Overlay.isVisible()) {
            System.out.println("[XyrenIME] left focused text context -> hide keyboard");
            Overlay.hide();
        }
    }

    /** Presses or releases an arrow action to match whether the key is held. */
    private void pressKeyIfHeld(int libgdxKey, int action) {
        // Uses the key state polled now, not the queued key events.
        if (Gdx.input.isKeyPressed(libgdxKey)) model.pressArrow(action);
        else model.releaseArrow(action);
    }

    /** Sends a key event if the key is held. */
    private void tapKeyIfHeld(int libgdxKey, int charCode) {
        if (Gdx.input.isKeyPressed(libgdxKey)) model.sendKey(charCode, 0, 0);
    }

    /** Maps a libGDX arrow key code to an arrow action (1=L,2=R,3=U,4=D). */
    private static int mapAndroidKey(int keycode) {
        // Returns 0 for anything but the four arrow keys; callers treat non-zero as an arrow.
        switch (keycode) {
            case Keys.LEFT:
                return 1;
            case Keys.RIGHT:
                return 2;
            case Keys.UP:
                return 3;
            case Keys.DOWN:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Maps a libGDX key code to the model's virtual key code, or 0 if the key
     * is not mapped.
     */
    private static int mapLibgdxKey(int keycode) {
        // Letters give 65 to 90, e.g. Keys.C gives 67; digits give 48 to 57, numpad digits 96 to
        // 105, and F1 to F12 give 112 to 123, so F5 gives 116.
        if (keycode >= Keys.A && keycode <= Keys.Z) {
            return 65 + (keycode - Keys.A);
        }
        if (keycode >= Keys.NUM_0 && keycode <= Keys.NUM_9) {
            return 48 + (keycode - Keys.NUM_0);
        }
        if (keycode >= Keys.NUMPAD_0 && keycode <= Keys.NUMPAD_9) {
            return 96 + (keycode - Keys.NUMPAD_0);
        }
        if (keycode >= Keys.F1 && keycode <= Keys.F12) {
            return 112 + (keycode - Keys.F1);
        }
        switch (keycode) {
            case Keys.HOME:
                return 36;
            case Keys.UP:
                return 38;
            case Keys.DOWN:
                return 40;
            case Keys.LEFT:
                return 37;
            case Keys.RIGHT:
                return 39;
            case Keys.COMMA:
                return 44;
            case Keys.PERIOD:
                return 46;
            case Keys.ALT_LEFT:
            case Keys.ALT_RIGHT:
                return 18;
            case Keys.SHIFT_LEFT:
            case Keys.SHIFT_RIGHT:
                return 16;
            case Keys.TAB:
                return 9;
            case Keys.SPACE:
                return 32;
            case Keys.ENTER:
                return 10;
            case Keys.DEL:
                return 8;
            case Keys.GRAVE:
                return 192;
            case Keys.MINUS:
                return 45;
            case Keys.EQUALS:
                return 61;
            case Keys.LEFT_BRACKET:
                return 91;
            case Keys.RIGHT_BRACKET:
                return 93;
            case Keys.BACKSLASH:
                return 92;
            case Keys.SEMICOLON:
                return 59;
            case Keys.APOSTROPHE:
                return 222;
            case Keys.SLASH:
                return 47;
            case Keys.PAGE_UP:
                return 33;
            case Keys.PAGE_DOWN:
                return 34;
            case Keys.ESCAPE:
                return 27;
            case Keys.FORWARD_DEL:
                return 127;
            case Keys.PRINT_SCREEN:
                return 154;
            case Keys.END:
                return 35;
            case Keys.INSERT:
                return 155;
            case Keys.CONTROL_LEFT:
            case Keys.CONTROL_RIGHT:
                return 17;
            case Keys.F13:
                return 61440;
            case Keys.F14:
                return 61441;
            // 0 tells handleKeyDown and keyUp to send nothing.
            default:
                return 0;
        }
    }
}
