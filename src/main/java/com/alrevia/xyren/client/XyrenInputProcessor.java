/*
 * Turns libGDX touch, mouse, scroll, key and IME callbacks into work on a Client. Almost every
 * Client call is wrapped as a Runnable on a concurrent queue, which the synchronized
 * processPending and runAndDrain drain in arrival order. Each callback first unscales its
 * coordinates and offers the event to per-pointer claim handlers in a fixed order: login screen,
 * pending input, examine layout, widget region, object menu. Only unclaimed events reach the
 * Android gesture path (tap, pan, pinch zoom) or the desktop press, drag and release path. Android
 * taps become QueuedTap entries, and the tapDispatching flag limits them to one performed tap per
 * runAndDrain cycle. Each keyDown gets an increasing id that the following keyTyped carries, so a
 * key consumed in dispatchKey can also swallow its typed character through KeyBindings pending
 * codes.
 */
package com.alrevia.xyren.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.alrevia.xyren.client.config.UiScale;
import com.alrevia.xyren.client.input.KeyBindings;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.ExamineInspector;
import com.alrevia.xyren.client.model.login.LoginScreen;
import com.alrevia.xyren.client.render.terrain.RenderCaps;
import com.alrevia.xyren.client.trace.GlTrace;
import com.alrevia.xyren.client.util.minimap.MinimapLoader;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class XyrenInputProcessor extends InputAdapter {
    /**
     * Read once when the class loads; when set, touch, tap and IME heartbeat details are printed
     * to standard output.
     */
    private static final boolean touchDebugEnabled;

    static {
        // Any casing of "true" enables it; a missing property falls back to "false", so the
        // comparison never sees null.
        touchDebugEnabled = "true".equalsIgnoreCase(System.getProperty("xyren.touchDebug", "false"));
    }

    private final Client client;
    /**
     * Filled by the callbacks and drained only inside the synchronized methods. Actions run in the
     * order they were offered, so the order of offers within one callback is the order the Client
     * sees the calls.
     */
    private final ConcurrentLinkedQueue<Runnable> pendingActions;
    /**
     * Pre-incremented on every keyDown, so key ids start at 1 and grow. An id of zero or below
     * therefore means a character that is not tied to any key press.
     */
    private long keyCounter;
    /**
     * Id of the latest keyDown that has not yet been paired with a keyTyped. It is reset to -1 as
     * soon as one character claims it.
     */
    private long lastKeyId;
    /**
     * Holds the first half of a surrogate pair between two keyTyped calls; '\0' means no half is
     * waiting.
     */
    private volatile char pendingHighSurrogate;
    /**
     * Modifier bits as seen on the callback side: 1 for keycode 129 (or 63 after remapping) and 2
     * for keycode 130. keyDown reads it when deciding whether to read the clipboard.
     */
    private volatile int keyModifiers;
    /**
     * The same modifier bits tracked on the drain side by dispatchKey and releaseKey. Any nonzero
     * value is passed to the Client as the modifier flag.
     */
    private int keyModifiersHeld;
    /**
     * Mirrors whether the Client reports IME focus, refreshed by pollImeState. While set, typed
     * characters with no key id are dropped and the next submitText is swallowed.
     */
    private boolean imeSuppressed;
    private final boolean android;
    /**
     * Per pointer, the pending-input target a button-0 press landed on. It is cleared once the
     * pointer drags past TAP_SLOP, so that release no longer clicks.
     */
    private final PressTarget[] pressTargets;
    // One bit per mouse button that is currently held on a pointer.
    private final int[] pressMask;
    /**
     * Set when an escape keycode (111) press was consumed by one of the menu-style checks. Further
     * presses are then also consumed, and the next release of 111 is swallowed.
     */
    private boolean escapeHeld;
    /**
     * Layout pressed by button 0 on each pointer; move and release events are reported against it
     * until release or cancel clears it.
     */
    private final ExamineInspector.Layout[] examineTargets;
    /**
     * One bit per button held on the examine layout, per pointer; a move event is claimed while
     * any bit is set.
     */
    private final int[] examineMask;
    /**
     * One bit per button pressed inside the hit region, per pointer. Bit 0 (button 0) also drives
     * moveWidget calls.
     */
    private final int[] widgetMask;
    /**
     * Object menu pressed by button 0 on each pointer. It stays set across moves and is cleared by
     * release, cancel or the next press on that pointer.
     */
    private final Client.ObjectMenu[] objectTargets;
    /**
     * Desktop only: true when a button-0 or button-2 press landed while input was blocked. Later
     * drags are then sent to the Client, and world drags are held back until release clears it.
     */
    private boolean dialogTouched;
    /**
     * Desktop only: minimap under a button-0 press. While it is set, a release with little
     * movement becomes a click and larger movement becomes drags.
     */
    private MinimapLoader dragMinimap;
    /**
     * Desktop only: nonzero drag mode reported by the Client under a button-0 press. Zero means
     * the press is an ordinary click.
     */
    private int dragMode;
    /**
     * Press position used by movedBeyondSlop for the 2-pixel desktop threshold.
     */
    private int dragStartX;
    private int dragStartY;
    /**
     * Sticky once movement passes the slop (or a scroll happens during a drag mode), so returning
     * near the start no longer counts as a click.
     */
    private boolean dragMoved;
    /**
     * Login screen captured by the first login touch and kept until every login pointer is lifted,
     * so drag and release go to the screen the touch began on.
     */
    private LoginScreen loginScreen;
    /**
     * Which pointers are currently touching the login screen; loginTouchCount counts the true
     * entries.
     */
    private final boolean[] loginTouched;
    private int loginTouchCount;
    /**
     * Set when a second pointer touches the login screen. The screen is cancelled and later drags
     * and releases are ignored until all pointers lift.
     */
    private boolean loginLocked;
    /**
     * Movement limit, in unscaled pixels per axis, before an Android touch becomes a pan or a
     * pending-input press stops counting as a click.
     */
    private static final int TAP_SLOP = 10;
    /**
     * A tap held strictly longer than this is treated as a long press and acts at its start point
     * rather than at its release point.
     */
    private static final long LONG_PRESS_MS = 200L;
    /**
     * Pinch zoom step is the negated change in finger distance times this factor, clamped to plus
     * or minus PINCH_LIMIT.
     */
    private static final int PINCH_SCALE = 16;
    private static final int PINCH_LIMIT = 128;
    /**
     * Scroll-to-zoom multipliers; scrollStep returns the same values as literals.
     */
    private static final int SCROLL_ANDROID = 8;
    private static final int SCROLL_DESKTOP = 64;
    /**
     * Every per-pointer array is created with a literal length of 20, matching this value; pointer
     * indices outside 0..19 are rejected by bounds checks.
     */
    private static final int MAX_POINTERS = 20;
    /**
     * Android only: last unscaled position of each tracked pointer, read by pinchDistance.
     */
    private final int[] pointerX;
    private final int[] pointerY;
    /**
     * Android only: which pointers are down. pointerCount is kept equal to the number of true
     * entries by trackPointer and releasePointer.
     */
    private final boolean[] pointerDown;
    private int pointerCount;
    /**
     * Where and when the current single-finger touch began. These values give the long-press
     * coordinates, the slop test and the hold time passed to drag handling.
     */
    private int tapStartX;
    private int tapStartY;
    private long tapStartTime;
    /**
     * Set once the primary pointer moves more than TAP_SLOP from the tap start, and never by time
     * alone. Until then drags are ignored and release counts as a tap.
     */
    private boolean longPressActive;
    /**
     * True after the first pan step has been queued; release then finishes a pan instead of
     * queueing a tap.
     */
    private boolean panStarted;
    /**
     * pinching stays true from the second finger down until every finger lifts. pinchActive is
     * true only while exactly two fingers are down and a baseline distance exists.
     */
    private boolean pinchActive;
    private boolean pinching;
    /**
     * Finger distance at the previous pinch step, giving the delta for the next zoom step.
     */
    private float pinchLastDistance;
    /**
     * Previous pan position, used to give minimap drags a relative delta.
     */
    private int lastDragX;
    private int lastDragY;
    /**
     * Pointer that owns the current single-finger gesture; -1 when none.
     */
    private int primaryPointer;
    /**
     * Gesture created at the Android press and filled in later on the drain side by
     * prepareGesture.
     */
    private TouchGesture gesture;
    /**
     * Taps waiting to be performed. It is touched only inside drained actions and synchronized
     * methods, so it needs no locking of its own.
     */
    private final ArrayDeque<QueuedTap> tapQueue;
    /**
     * True from when a head tap starts until runAndDrain's finally clears it, which blocks any
     * other tap in between.
     */
    private boolean tapDispatching;
    /**
     * Last keyboard state pollImeState acted on. A change in input dialog or prompt visibility
     * makes it try to show the keyboard again.
     */
    private boolean imeVisible;
    private boolean imeHasPrompt;
    private int imeInputDialog;
    private int imeHeartbeat;

    /**
     * All per-pointer state is sized for 20 pointers. The platform check is made once here, so
     * android is fixed for the life of the processor.
     */
    public XyrenInputProcessor(final Client client) {
        this.pendingActions = new ConcurrentLinkedQueue<Runnable>();
        this.lastKeyId = -1L;
        this.pressTargets = new PressTarget[20];
        this.pressMask = new int[20];
        this.examineTargets = new ExamineInspector.Layout[20];
        this.examineMask = new int[20];
        this.widgetMask = new int[20];
        this.objectTargets = new Client.ObjectMenu[20];
        this.loginTouched = new boolean[20];
        this.pointerX = new int[20];
        this.pointerY = new int[20];
        this.pointerDown = new boolean[20];
        this.primaryPointer = -1;
        this.tapQueue = new ArrayDeque<QueuedTap>();
        this.imeInputDialog = -1;
        this.client = client;
        this.android = RenderCaps.isMobilePlatform();
    }

    /**
     * Runs every queued action on the caller's thread, then gives a not-ready queued tap a chance
     * to run.
     */
    public synchronized void processPending() {
        this.drainPending();
    }

    /**
     * Each action runs in its own try block, so a failing action is logged and the ones after it
     * still run.
     */
    private void drainPending() {
        Runnable action;
        while ((action = this.pendingActions.poll()) != null) {
            try {
                action.run();
            } catch (final Throwable t) {
                System.err.println("[XyrenInputProcessor] event drain error: " + t);
                t.printStackTrace();
            }
        }
        // Runs after the queue is empty, so a tap queued by one of the drained actions can be
        // performed in the same pass.
        this.dispatchQueuedTap();
    }

    /**
     * Drains first, so the action sees all input queued before the call. The finally clears
     * tapDispatching, which means at most one queued tap is performed between two calls of this
     * method.
     */
    public synchronized void runAndDrain(final Runnable action) {
        this.drainPending();
        try {
            action.run();
        } finally {
            this.tapDispatching = false;
        }
    }

    /**
     * Reached only from the action queued by resetClient, so it runs on the drain side after all
     * earlier input.
     */
    private void resetKeyState() {
        this.lastKeyId = -1L;
        this.pendingHighSurrogate = '\0';
        this.keyModifiers = 0;
        this.imeSuppressed = false;
        this.keyModifiersHeld = 0;
        this.escapeHeld = false;
        KeyBindings.clearPending();
    }

    /**
     * Resets input without touching clientPaused. resetSoft does the same reset but also clears
     * clientPaused.
     */
    public void resetInputAndRecover() {
        this.resetClient(false);
    }

    public void resetSoft() {
        this.resetClient(true);
    }

    public void setClientPaused() {
        this.pendingActions.offer(() -> this.client.clientPaused = true);
    }

    /**
     * Callback-side per-pointer state (login touches, examine presses, press targets) is cleared
     * at once. Client-facing state is cleared in a queued action, so it takes effect after events
     * already waiting in the queue.
     */
    private void resetClient(final boolean recover) {
        this.releaseLoginAll();
        this.cancelExamineTargets();
        Arrays.fill(this.pressTargets, null);
        this.pendingActions.offer(() -> {
            if (recover) {
                this.client.clientPaused = false;
            }
            this.client.clearPanels();
            this.dialogTouched = false;
            this.dragMode = 0;
            this.cancelDragTarget();
            this.client.resetCamera();
            this.client.resetScene();
            KeyBindings.releaseAll(this.client);
            // Arrow codes 1 to 4 are the values mapNavKey produces, so every held arrow is
            // released.
            for (int arrow = 1; arrow <= 4; ++arrow) {
                this.client.releaseArrow(arrow);
            }
            // transientSlots may be null, in which case there is nothing to clear.
            if (this.client.transientSlots != null) {
                Arrays.fill(this.client.transientSlots, 0);
            }
            this.resetKeyState();
        });
    }

    /**
     * Moves the Client's mouse without any blocked-input check.
     */
    public void hoverAt(final int mx, final int my) {
        this.pendingActions.offer(() -> this.client.updateMouse(mx, my));
    }

    /**
     * Hover is applied only if input is not blocked when the action runs, not when the touch
     * happened.
     */
    private void clickAt(final int mx, final int my) {
        this.pendingActions.offer(() -> {
            if (!this.client.isInputBlocked()) {
                this.client.hoverTo(mx, my);
            }
        });
    }

    /**
     * Fills the gesture on the drain side. Until this runs, the gesture keeps its defaults:
     * canWalk and canExamine true, no minimap.
     */
    private void prepareGesture(final TouchGesture gesture) {
        this.pendingActions.offer(() -> {
            // When blocked, only ready is set; walk, examine and minimap keep their defaults.
            gesture.blocked = this.client.isInputBlocked();
            if (gesture.blocked) {
                gesture.ready = true;
            } else {
                final boolean walk = this.client.isWalkable(gesture.startX, gesture.startY);
                final boolean examine = this.client.isExaminable(gesture.startX, gesture.startY);
                MinimapLoader minimap = null;
                final MinimapLoader current = Client.getMinimap();
                // A minimap is recorded only if the press point lies inside the current minimap.
                if (current != null && current.containsPoint(gesture.startX, gesture.startY)) {
                    minimap = current;
                }
                gesture.canWalk = walk;
                gesture.canExamine = examine;
                gesture.minimap = minimap;
                gesture.minimapCovered = (minimap != null && minimap.isCovered(gesture.startX, gesture.startY));
                gesture.ready = true;
            }
        });
    }

    /**
     * Queues the prepare step and the release step back to back in the same FIFO, so the gesture
     * is already prepared when the release action reads it.
     */
    public void queueTap(final int startX, final int startY, final int upX, final int upY, final long heldMs) {
        final TouchGesture gesture = new TouchGesture(startX, startY);
        this.prepareGesture(gesture);
        this.queueTapRelease(gesture, startX, startY, upX, upY, heldMs);
    }

    private void queueTapRelease(final TouchGesture gesture, final int startX, final int startY, final int upX, final int upY, final long heldMs) {
        this.pendingActions.offer(() -> {
            if (!gesture.blocked && !this.client.isInputBlocked()) {
                // The QueuedTap ready flag carries canExamine (or true if the gesture was never
                // prepared). The minimap is the one captured at the press.
                this.tapQueue.addLast(new QueuedTap(startX, startY, upX, upY, heldMs, !gesture.ready || gesture.canExamine, gesture.ready ? gesture.minimap : null));
                // Performs the new tap at once only if it is not marked ready. Ready taps wait for
                // an outside call to dispatchReadyTap.
                this.dispatchQueuedTap();
            }
        });
    }

    /**
     * Counterpart of dispatchQueuedTap: it performs the head tap only when that tap is marked
     * ready and no tap is in progress.
     */
    public synchronized void dispatchReadyTap() {
        if (!this.tapDispatching && !this.tapQueue.isEmpty() && this.tapQueue.peekFirst().ready) {
            this.dispatchHeadTap();
        }
    }

    /**
     * Same test as dispatchReadyTap but with no side effects, so a caller can check before running
     * a cycle.
     */
    public synchronized boolean hasReadyTap() {
        return !this.tapDispatching && !this.tapQueue.isEmpty() && this.tapQueue.peekFirst().ready;
    }

    /**
     * Performs only a head tap that is not marked ready; ready ones are left for dispatchReadyTap.
     */
    private void dispatchQueuedTap() {
        if (!this.tapDispatching && !this.tapQueue.isEmpty() && !this.tapQueue.peekFirst().ready) {
            this.dispatchHeadTap();
        }
    }

    /**
     * The tap is removed before the blocked check, so a tap that arrives while input is blocked is
     * dropped and tapDispatching stays false.
     */
    private void dispatchHeadTap() {
        final QueuedTap tap = this.tapQueue.removeFirst();
        if (this.client.isInputBlocked()) {
            return;
        }
        this.tapDispatching = true;
        try {
            this.performTap(tap.startX, tap.startY, tap.endX, tap.endY, tap.heldMs, tap.minimap);
        } catch (final RuntimeException | Error e) {
            this.tapDispatching = false;
            this.tapQueue.addFirst(tap);
            throw e;
        }
    }

    private void performTap(final int startX, final int startY, final int upX, final int upY, final long heldMs, final MinimapLoader minimap) {
        // Recorded only when both the Client trace flag and GlTrace are enabled.
        if (Client.traceEnabled && GlTrace.enabled()) {
            GlTrace.record("input.pointer", "platform=android down=" + startX + ',' + startY + " up=" + upX + ',' + upY + " heldMs=" + heldMs, "client5.android-touch-up:jadx/e0/C0069B.java:873");
        }
        // Example: down at (100,50), up at (104,52). Held 150 ms, the tap acts at (104,52); held
        // 350 ms, it acts at (100,50).
        final boolean longPress = heldMs > LONG_PRESS_MS;
        final int tapX = longPress ? startX : upX;
        final int tapY = longPress ? startY : upY;
        final boolean usedMinimap = minimap != null;
        // A minimap tap is abandoned if the minimap was replaced since the press or the finger
        // lifted outside it.
        if (usedMinimap && (minimap != Client.getMinimap() || !minimap.containsPoint(upX, upY))) {
            return;
        }
        // Only a long press on the minimap that the Client accepted counts as a minimap drag.
        final boolean minimapDrag = longPress && usedMinimap && this.client.handleMinimapTap(minimap, tapX, tapY);
        // Minimap taps never change hover selection.
        if (!usedMinimap && this.client.hasHoverAt(tapX, tapY)) {
            this.client.selectHover(tapX, tapY);
        }
        // A long press that started a minimap drag or left a pending drag is sent at its start
        // point with the down flag. Everything else is sent at the release point without it.
        final boolean sendDown = longPress && (minimapDrag || (!usedMinimap && this.client.hasPendingDrag()));
        final int sendX = sendDown ? startX : upX;
        final int sendY = sendDown ? startY : upY;
        // When the send point differs from the tap point, hover is selected again at the send
        // point so the pointer event lands on what is under it.
        if (!usedMinimap && (sendX != tapX || sendY != tapY) && this.client.hasHoverAt(sendX, sendY)) {
            this.client.selectHover(sendX, sendY);
        }
        this.client.sendPointer(sendX, sendY, 0, sendDown);
        this.client.updateMouse(sendX, sendY);
        this.client.refreshInput();
    }

    /**
     * First step of an Android pan, sent at the tap start point. It is skipped if that point is
     * blocked or if the blocked state changed since the press.
     */
    private void queueGestureHover(final TouchGesture gesture, final int startX, final int startY) {
        this.pendingActions.offer(() -> {
            if (this.client.isBlockedAt(startX, startY)) {
                return;
            } else {
                final boolean blocked = this.client.isInputBlocked();
                // A gesture prepared while blocked is never replayed as an unblocked one, and the
                // reverse holds too.
                if (blocked != gesture.blocked) {
                    return;
                } else {
                    if (blocked) {
                        // Touch kind 2 is sent while blocked. Otherwise kind 0 is sent on the
                        // minimap or when walking is possible, and kind 2 elsewhere.
                        this.client.sendTouch(startX, startY, 2);
                    } else {
                        // The gesture's canWalk flag goes to canWalkTo as the fallback (true when
                        // the gesture was not yet prepared).
                        final boolean walk = this.client.canWalkTo(startX, startY, !gesture.ready || gesture.canWalk);
                        this.client.sendTouch(startX, startY, (gesture.minimap == null && !walk) ? 2 : 0);
                    }
                    return;
                }
            }
        });
    }

    /**
     * One Android pan step. lastX and lastY give the relative motion for minimap drags, and
     * startX, startY and heldMs give the absolute context for world drags.
     */
    private void queueGestureDrag(final TouchGesture gesture, final int startX, final int startY, final int lastX, final int lastY, final int x, final int y, final long heldMs) {
        this.pendingActions.offer(() -> {
            // The same blocked checks as queueGestureHover, so a pan never switches between dialog
            // and world mid-gesture.
            if (this.client.isBlockedAt(startX, startY)) {
                return;
            } else {
                final boolean blocked = this.client.isInputBlocked();
                if (blocked != gesture.blocked) {
                    return;
                } else {
                    if (blocked) {
                        this.client.dragTo(x, y);
                        this.client.updateMouse(x, y);
                    } else {
                        if (gesture.minimap != null) {
                            // The minimap moves by the step delta, e.g. from (10,10) to (14,7) it
                            // moves by (4,-3). This happens only when the press point was covered
                            // and Client.skipMinimapDrag is off.
                            if (gesture.minimapCovered && !Client.skipMinimapDrag) {
                                gesture.minimap.dragBy(x - lastX, y - lastY);
                            }
                            this.client.updateMouse(x, y);
                        } else {
                            // If the Client does not handle the whole segment, it falls back to an
                            // absolute drag to the new point.
                            if (!this.client.dragSegment(startX, startY, lastX, lastY, x, y, heldMs)) {
                                this.client.dragTo(x, y);
                            }
                            this.client.updateMouse(x, y);
                        }
                    }
                    return;
                }
            }
        });
    }

    /**
     * Ends a touch sequence on the drain side. finishGestureAt also moves the mouse to the release
     * point between the refresh and the release.
     */
    public void finishGesture() {
        this.pendingActions.offer(() -> {
            this.client.refreshInput();
            this.client.releaseTouchState();
        });
    }

    public void finishGestureAt(final int x, final int y) {
        this.pendingActions.offer(() -> {
            this.client.refreshInput();
            this.client.updateMouse(x, y);
            this.client.releaseTouchState();
        });
    }

    /**
     * Zoom grows by delta; pinch-out yields negative deltas. Nothing changes while the Client is
     * locked or input is blocked.
     */
    public void adjustZoom(final int delta) {
        this.pendingActions.offer(() -> {
            if (!this.client.isLocked() && !this.client.isInputBlocked()) {
                final Client client = this.client;
                client.zoom += delta;
            }
        });
    }

    /**
     * Handlers run in priority order and the first that claims the press consumes it. While a
     * login screen exists, loginDown claims everything, so no later handler sees the press.
     */
    @Override
    public boolean touchDown(final int x, final int y, final int pointer, final int button) {
        final int ux = UiScale.unscale(x);
        final int uy = UiScale.unscale(y);
        if (this.loginDown(ux, uy, pointer, button)) {
            return true;
        }
        if (this.pressDown(ux, uy, pointer, button)) {
            return true;
        }
        if (this.examineDown(ux, uy, pointer, button)) {
            return true;
        }
        if (this.widgetDown(ux, uy, pointer, button)) {
            return true;
        }
        if (this.objectDown(ux, uy, pointer, button)) {
            return true;
        }
        if (touchDebugEnabled) {
            System.out.println("[XyrenInputProcessor] touchDown raw=(" + x + "," + y + ") logical=(" + ux + "," + uy + ") ptr=" + pointer + " btn=" + button + " android=" + this.android);
        }
        // The Android path keeps gesture state on the callback side and queues only the Client
        // calls.
        if (this.android) {
            this.trackPointer(pointer, ux, uy);
            // A second finger turns the touch into a pinch. The single-finger gesture is finished
            // once, on entering the pinch, and a third finger pauses zoom because pinchActive
            // needs exactly two.
            if (this.pointerCount >= 2) {
                if (!this.pinching) {
                    this.finishGesture();
                }
                this.pinching = true;
                this.panStarted = false;
                this.longPressActive = false;
                this.pinchActive = (this.pointerCount == 2);
                if (this.pinchActive) {
                    this.pinchLastDistance = this.pinchDistance();
                }
                return true;
            }
            // Every new single-finger press starts a fresh gesture and discards the previous one's
            // state.
            this.tapStartX = ux;
            this.tapStartY = uy;
            this.tapStartTime = System.currentTimeMillis();
            this.longPressActive = false;
            this.panStarted = false;
            this.pinchActive = false;
            this.pinching = false;
            this.lastDragX = ux;
            this.lastDragY = uy;
            this.primaryPointer = pointer;
            this.gesture = new TouchGesture(ux, uy);
            // These are queued in this order, so the Client sees the gesture prepared, the mouse
            // moved, the press and then the hover click.
            this.prepareGesture(this.gesture);
            this.hoverAt(ux, uy);
            this.pendingActions.offer(() -> {
                if (!this.client.isInputBlocked()) {
                    this.client.pointerPressed(ux, uy);
                }
            });
            this.clickAt(ux, uy);
            return true;
        }
        // Button 1 is treated as the right button for sendPointer.
        final int partner = 1;
        final boolean right = button == partner;
        // On desktop every decision waits for the drain side, so it sees the Client state current
        // at that moment.
        this.pendingActions.offer(() -> {
            // Any drag left over from a press whose release was missed is dropped first.
            this.dragMode = 0;
            this.cancelDragTarget();
            if (this.client.isBlockedAt(ux, uy)) {
                return;
            } else {
                if (this.client.isInputBlocked()) {
                    // Only buttons 0 and 2 engage a blocking dialog. Other buttons on a blocked
                    // screen do nothing.
                    this.dialogTouched = (button == 0 || button == 2);
                    if (this.dialogTouched) {
                        this.client.sendTouch(ux, uy, 2);
                    }
                    return;
                }
                if (Client.traceEnabled && GlTrace.enabled()) {
                    GlTrace.record("input.pointer", "platform=desktop down=" + ux + ',' + uy + " button=" + button + " rightClick=" + right, "client5.desktop-pointer-event:jadx/e0/n.java:254");
                }
                // Only button 0 can start a minimap drag or a drag mode, and the minimap is
                // checked first.
                if (button == 0) {
                    this.dragMinimap = this.client.getMinimapAt(ux, uy);
                    if (this.dragMinimap == null) {
                        this.dragMode = this.client.getDragModeAt(ux, uy);
                    }
                }
                // Drag presses send only a touch now; the click is decided on release by how far
                // the pointer moved.
                if (this.dragMinimap != null || this.dragMode != 0) {
                    this.dragStartX = ux;
                    this.dragStartY = uy;
                    this.dragMoved = false;
                    this.client.sendTouch(ux, uy, button);
                    return;
                } else {
                    // An ordinary press is sent straight away, flagged as right-click for button
                    // 1.
                    this.client.sendPointer(ux, uy, button, right);
                    this.client.updateMouse(ux, uy);
                    return;
                }
            }
        });
        return true;
    }

    /**
     * Release runs the claim handlers in a different order from press. The object menu only claims
     * button-0 releases, and action 2 marks a release to the examine layout.
     */
    @Override
    public boolean touchUp(final int x, final int y, final int pointer, final int button) {
        final int ux = UiScale.unscale(x);
        final int uy = UiScale.unscale(y);
        if (this.pressUp(ux, uy, pointer, button, false)) {
            return true;
        }
        if (this.examineUp(ux, uy, pointer, button, 2)) {
            return true;
        }
        if (this.widgetUp(ux, uy, pointer, button, false)) {
            return true;
        }
        if (this.loginUp(ux, uy, pointer)) {
            return true;
        }
        if (button == 0 && this.objectUp(ux, uy, pointer, 2)) {
            return true;
        }
        if (this.android) {
            // Taken before releasePointer, because releasePointer does not change primaryPointer
            // but the pinch branch below reassigns it.
            final boolean primary = pointer == this.primaryPointer;
            this.releasePointer(pointer);
            // During a pinch, the number of fingers left decides what happens. Back to exactly two
            // resumes zooming from a fresh baseline so the zoom does not jump. One finger keeps
            // pinching set until it also lifts, so the leftover finger never starts a pan.
            if (this.pinching) {
                this.panStarted = false;
                this.longPressActive = false;
                if (this.pointerCount == 2) {
                    this.pinchActive = true;
                    this.pinchLastDistance = this.pinchDistance();
                } else {
                    this.pinchActive = false;
                    this.pinchLastDistance = 0.0f;
                }
                // The lowest-index finger still down becomes primary; -1 if none.
                this.primaryPointer = this.firstPointer();
                if (this.pointerCount == 0) {
                    this.primaryPointer = -1;
                    this.pinching = false;
                    this.gesture = null;
                }
                return true;
            }
            // Lifting a non-primary finger outside a pinch is ignored.
            if (!primary) {
                return true;
            }
            // A release after panning ends the pan instead of producing a tap.
            if (this.panStarted) {
                this.finishGestureAt(ux, uy);
                this.panStarted = false;
                this.longPressActive = false;
                this.primaryPointer = -1;
                this.gesture = null;
                return true;
            }
            final long heldMs = System.currentTimeMillis() - this.tapStartTime;
            if (touchDebugEnabled) {
                System.out.println("[XyrenInputProcessor] TAP logical=(" + this.tapStartX + "," + this.tapStartY + ") release=(" + ux + "," + uy + ") heldMs=" + heldMs);
            }
            // Queued before the tap release, so stale pending input is cleared before the tap is
            // performed.
            this.pendingActions.offer(this.client::clearPendingInput);
            final TouchGesture gesture = this.gesture;
            // The gesture can be null after a cancel reset it; no tap is queued then.
            if (gesture != null) {
                this.queueTapRelease(gesture, this.tapStartX, this.tapStartY, ux, uy, heldMs);
            }
            this.primaryPointer = -1;
            this.gesture = null;
            return true;
        } else {
            this.pendingActions.offer(() -> {
                this.dialogTouched = false;
                // A drag-mode press becomes a click only if it never moved past the slop, ends
                // within 2 pixels of its start, and the same drag mode is still under the pointer.
                if (button == 0 && this.dragMode != 0) {
                    if (!this.dragMoved) {
                        if (!this.movedBeyondSlop(ux, uy)) {
                            if (this.dragMode == this.client.getDragModeAt(ux, uy)) {
                                this.client.sendPointer(ux, uy, button, false);
                            }
                        }
                    }
                    this.dragMode = 0;
                } else if (button == 0 && this.dragMinimap != null) {
                    final MinimapLoader pressed = this.dragMinimap;
                    this.dragMinimap = null;
                    if (!this.dragMoved) {
                        if (!this.movedBeyondSlop(ux, uy)) {
                            if (pressed == this.client.getMinimapAt(ux, uy)) {
                                if (!this.client.isBlockedAt(ux, uy)) {
                                    this.client.sendPointer(ux, uy, button, false);
                                }
                            }
                        }
                    }
                }
                // Runs for every release, including ones that were not drags.
                this.client.refreshInput();
                this.client.updateMouse(ux, uy);
            });
            return true;
        }
    }

    /**
     * Drags go through the claim handlers too. Examine gets action 1 (move) using any held button,
     * and the object menu gets action 1, which keeps its target.
     */
    @Override
    public boolean touchDragged(final int x, final int y, final int pointer) {
        final int ux = UiScale.unscale(x);
        final int uy = UiScale.unscale(y);
        if (this.pressDrag(ux, uy, pointer)) {
            return true;
        }
        if (this.examineUp(ux, uy, pointer, -1, 1)) {
            return true;
        }
        if (this.widgetDrag(ux, uy, pointer)) {
            return true;
        }
        if (this.loginDrag(ux, uy, pointer)) {
            return true;
        }
        if (this.objectUp(ux, uy, pointer, 1)) {
            return true;
        }
        if (this.android) {
            // Drags from pointers that were never tracked, or lie outside the arrays, are consumed
            // and ignored.
            if (pointer < 0 || pointer >= 20 || !this.pointerDown[pointer]) {
                return true;
            }
            this.pointerX[pointer] = ux;
            this.pointerY[pointer] = uy;
            // With a number of fingers other than two, zoom pauses until exactly two remain.
            if (this.pinching) {
                if (this.pointerCount != 2) {
                    this.pinchActive = false;
                    return true;
                }
                final float distance = this.pinchDistance();
                // The first move after a pinch was paused only sets the baseline, so no zoom step
                // comes from stale distances.
                if (!this.pinchActive) {
                    this.pinchActive = true;
                    this.pinchLastDistance = distance;
                    return true;
                }
                // Example: distance goes from 100 to 103, so round(-3 * 16) gives -48 and zoom
                // falls by 48. A jump of 10 gives -160, which is clamped to -128.
                final int delta = clampInt(Math.round(-(distance - this.pinchLastDistance) * PINCH_SCALE), -PINCH_LIMIT, PINCH_LIMIT);
                if (delta != 0) {
                    this.adjustZoom(delta);
                }
                this.pinchLastDistance = distance;
                return true;
            } else {
                // Only the primary finger pans; other fingers' moves are tracked for pinch only.
                if (pointer != this.primaryPointer) {
                    return true;
                }
                // Once past TAP_SLOP on either axis the flag stays set, so small later moves keep
                // panning.
                if (!this.longPressActive && (Math.abs(ux - this.tapStartX) > TAP_SLOP || Math.abs(uy - this.tapStartY) > TAP_SLOP)) {
                    this.longPressActive = true;
                }
                if (!this.longPressActive) {
                    return true;
                }
                // The first pan step queues a hover at the tap start and resets the last position
                // to it, so the first drag delta is measured from where the finger went down.
                if (!this.panStarted) {
                    final TouchGesture gesture = this.gesture;
                    if (gesture == null) {
                        return true;
                    }
                    this.queueGestureHover(gesture, this.tapStartX, this.tapStartY);
                    this.lastDragX = this.tapStartX;
                    this.lastDragY = this.tapStartY;
                    this.panStarted = true;
                }
                final int lastX = this.lastDragX;
                final int lastY = this.lastDragY;
                this.lastDragX = ux;
                this.lastDragY = uy;
                this.queueGestureDrag(this.gesture, this.tapStartX, this.tapStartY, lastX, lastY, ux, uy, System.currentTimeMillis() - this.tapStartTime);
                return true;
            }
        } else {
            // Desktop drags are decided on the drain side using the state set up by the desktop
            // press.
            this.pendingActions.offer(() -> {
                if (this.dragMode != 0) {
                    // dragMoved is sticky; movement back inside the slop does not restore click
                    // behaviour.
                    this.dragMoved |= this.movedBeyondSlop(ux, uy);
                    if (this.dragMoved) {
                        this.client.dragTo(ux, uy);
                    }
                } else if (this.dragMinimap != null) {
                    this.dragMoved |= this.movedBeyondSlop(ux, uy);
                    // A minimap drag continues only while the pressed minimap is still the current
                    // one.
                    if (this.dragMoved && this.dragMinimap == Client.getMinimap()) {
                        this.client.dragTo(ux, uy);
                    }
                } else if (this.client.isInputBlocked()) {
                    if (this.dialogTouched) {
                        this.client.dragTo(ux, uy);
                    }
                } else if (!this.dialogTouched && !this.client.isBlockedAt(ux, uy)) {
                    this.client.dragTo(ux, uy);
                }
                this.client.updateMouse(ux, uy);
            });
            return true;
        }
    }

    /**
     * Cancel passes action 3 to examine and the object menu, and cancelled to press and widget
     * handlers, so no click or release action fires.
     */
    @Override
    public boolean touchCancelled(final int x, final int y, final int pointer, final int button) {
        final int ux = UiScale.unscale(x);
        final int uy = UiScale.unscale(y);
        if (this.pressUp(ux, uy, pointer, button, true)) {
            return true;
        }
        if (this.examineUp(ux, uy, pointer, button, 3)) {
            return true;
        }
        if (this.widgetUp(ux, uy, pointer, button, true)) {
            return true;
        }
        if (button == 0 && this.objectUp(ux, uy, pointer, 3)) {
            return true;
        }
        // Any cancel while a login screen exists drops every login touch at once, not just this
        // pointer.
        if (this.loginScreen != null || this.client.getLoginScreen() != null) {
            this.releaseLoginAll();
            return true;
        }
        if (this.android) {
            if (this.panStarted) {
                this.finishGesture();
            } else {
                this.pendingActions.offer(() -> {
                    this.client.refreshInput();
                    this.client.releaseTouchState();
                });
            }
            // Cancel on Android forgets every tracked pointer, not only the cancelled one.
            this.resetGestures();
            return true;
        }
        // Desktop cancel ends any drag mode or minimap drag without a click.
        this.pendingActions.offer(() -> {
            this.dragMode = 0;
            this.dragMinimap = null;
            this.client.refreshInput();
        });
        return true;
    }

    /**
     * True when either axis moved more than 2 pixels. From (50,50), the point (52,49) has not
     * moved but (53,50) has.
     */
    private boolean movedBeyondSlop(final int x, final int y) {
        return Math.abs(x - this.dragStartX) > 2 || Math.abs(y - this.dragStartY) > 2;
    }

    /**
     * Refreshes input only when a minimap drag was actually in progress.
     */
    private void cancelDragTarget() {
        if (this.dragMinimap == null) {
            return;
        }
        this.dragMinimap = null;
        this.client.refreshInput();
    }

    /**
     * For a pointer or button outside the tracked range, the press is claimed exactly when pending
     * input exists, and nothing is recorded.
     */
    private boolean pressDown(final int x, final int y, final int pointer, final int button) {
        final Client.PendingInput target = this.client.getPendingInput();
        if ((pointer < 0 || pointer >= 20) || button < 0 || button >= 31) {
            return target != null;
        }
        final int bit = 1 << button;
        // The bit is cleared first, so a press that finds no pending input leaves no stale bit
        // from an earlier missed release.
        this.pressMask[pointer] &= ~bit;
        // Only button 0 records a target. Other buttons are still marked held, so their later
        // release is swallowed.
        if (button == 0) {
            this.pressTargets[pointer] = ((target == null) ? null : new PressTarget(target, x, y));
        }
        if (target == null) {
            return false;
        }
        this.pressMask[pointer] |= bit;
        return true;
    }

    /**
     * Any held button claims the drag. Moving past TAP_SLOP turns the press into a non-click but
     * keeps consuming events.
     */
    private boolean pressDrag(final int x, final int y, final int pointer) {
        if (pointer < 0 || pointer >= 20 || this.pressMask[pointer] == 0) {
            return false;
        }
        final PressTarget target = this.pressTargets[pointer];
        if (target != null && (Math.abs(x - target.startX) > TAP_SLOP || Math.abs(y - target.startY) > TAP_SLOP)) {
            this.pressTargets[pointer] = null;
        }
        return true;
    }

    /**
     * Only a release whose bit was set by pressDown is claimed, so releases of presses that
     * started elsewhere fall through.
     */
    private boolean pressUp(final int x, final int y, final int pointer, final int button, final boolean cancelled) {
        if (pointer < 0 || pointer >= 20 || button < 0 || button >= 31) {
            return false;
        }
        final int bit = 1 << button;
        if ((this.pressMask[pointer] & bit) == 0x0) {
            return false;
        }
        this.pressMask[pointer] &= ~bit;
        if (button == 0) {
            final PressTarget target = this.pressTargets[pointer];
            this.pressTargets[pointer] = null;
            if (!cancelled && target != null) {
                // A release that is not cancelled and still has its target clicks with both the
                // press and the release position.
                this.pendingActions.offer(() -> this.client.clickPendingInput(target.target, target.startX, target.startY, x, y));
            }
        }
        return true;
    }

    /**
     * Actions passed to examine are 0 on press, 1 on move, 2 on release and 3 on cancel, as the
     * call sites in this class show.
     */
    private boolean examineDown(final int x, final int y, final int pointer, final int button) {
        final ExamineInspector.Layout target = this.client.getExamineLayout();
        if (pointer < 0 || pointer >= this.examineTargets.length || button < 0 || button >= 31) {
            return target != null;
        }
        final int bit = 1 << button;
        // A new button-0 press first cancels any examine press still open on this pointer,
        // covering a missed release.
        if (button == 0) {
            this.examineUp(x, y, pointer, button, 3);
        }
        this.examineMask[pointer] &= ~bit;
        if (target == null) {
            return false;
        }
        this.examineMask[pointer] |= bit;
        if (button == 0) {
            this.examineTargets[pointer] = target;
            this.pendingActions.offer(() -> {
                this.client.updateMouse(x, y);
                this.client.examine(target, pointer, x, y, 0);
            });
        }
        return true;
    }

    /**
     * A move tests the whole mask, so any held button claims it. An out-of-range button gives bit
     * 0, which never matches, so such a release is not claimed.
     */
    private boolean examineUp(final int x, final int y, final int pointer, final int button, final int action) {
        if (pointer < 0 || pointer >= this.examineTargets.length) {
            return false;
        }
        final boolean move = action == 1;
        int bit = 0;
        if (move) {
            bit = this.examineMask[pointer];
        } else if (button < 0 || button >= 31) {
            bit = 0;
        } else {
            bit = 1 << button;
        }
        if ((this.examineMask[pointer] & bit) == 0x0) {
            return false;
        }
        // Move keeps the button held; release and cancel clear its bit.
        if (!move) {
            this.examineMask[pointer] &= ~bit;
        }
        final ExamineInspector.Layout target = this.examineTargets[pointer];
        // Only button 0 or a move is forwarded to the Client; other buttons are just cleared and
        // claimed.
        if (target != null && (move || button == 0)) {
            if (!move) {
                this.examineTargets[pointer] = null;
            }
            this.pendingActions.offer(() -> {
                // Cancel does not move the mouse.
                if (action != 3) {
                    this.client.updateMouse(x, y);
                }
                this.client.examine(target, pointer, x, y, action);
            });
        }
        return true;
    }

    /**
     * Cancels every open examine press with action 3 at (0,0). The loop index is copied so each
     * queued action keeps its own pointer.
     */
    private void cancelExamineTargets() {
        for (int pointer = 0; pointer < this.examineTargets.length; ++pointer) {
            final int index = pointer;
            final ExamineInspector.Layout target = this.examineTargets[pointer];
            if (target != null) {
                this.examineTargets[pointer] = null;
                this.pendingActions.offer(() -> this.client.examine(target, index, 0, 0, 3));
            }
        }
    }

    /**
     * The hit region is read on the callback side at press time, not when the action runs.
     */
    private boolean widgetDown(final int x, final int y, final int pointer, final int button) {
        if (pointer < 0 || pointer >= this.widgetMask.length || button < 0 || button >= 31) {
            return false;
        }
        final int bit = 1 << button;
        // A repeated button-0 press on a pointer still marked as pressing first releases the old
        // widget press.
        if ((this.widgetMask[pointer] & bit) != 0x0 && button == 0) {
            this.pendingActions.offer(() -> this.client.releaseWidget(pointer));
        }
        this.widgetMask[pointer] &= ~bit;
        final Client.HitRegion region = this.client.getHitRegion();
        // A press outside the region is not claimed and leaves its bit cleared.
        if (region != null && region.contains(x, y)) {
            this.widgetMask[pointer] |= bit;
            if (button == 0) {
                this.pendingActions.offer(() -> this.client.pressWidget(region, pointer, x, y));
            }
            return true;
        }
        return false;
    }

    /**
     * Any held bit claims the drag, but only button 0 moves the widget.
     */
    private boolean widgetDrag(final int x, final int y, final int pointer) {
        if (pointer < 0 || pointer >= this.widgetMask.length || this.widgetMask[pointer] == 0) {
            return false;
        }
        if ((this.widgetMask[pointer] & 0x1) != 0x0) {
            this.pendingActions.offer(() -> this.client.moveWidget(pointer, x, y));
        }
        return true;
    }

    /**
     * An out-of-range button gives bit 0 and is never claimed. Release passes the position, while
     * cancel does not.
     */
    private boolean widgetUp(final int x, final int y, final int pointer, final int button, final boolean cancelled) {
        if (pointer < 0 || pointer >= this.widgetMask.length) {
            return false;
        }
        final int bit = (button >= 0 && button < 31) ? (1 << button) : 0;
        if ((this.widgetMask[pointer] & bit) == 0x0) {
            return false;
        }
        this.widgetMask[pointer] &= ~bit;
        if (button == 0) {
            if (cancelled) {
                this.pendingActions.offer(() -> this.client.releaseWidget(pointer));
            } else {
                this.pendingActions.offer(() -> this.client.releaseWidgetAt(pointer, x, y));
            }
        }
        return true;
    }

    /**
     * Only button 0 interacts with object menus. Any menu still held by this pointer is cancelled
     * with action 3 first.
     */
    private boolean objectDown(final int x, final int y, final int pointer, final int button) {
        if (button != 0 || pointer < 0 || pointer >= this.objectTargets.length) {
            return false;
        }
        final Client.ObjectMenu pressed = this.objectTargets[pointer];
        if (pressed != null) {
            this.pendingActions.offer(() -> this.client.objectAction(pressed, pointer, x, y, 3));
        }
        this.objectTargets[pointer] = null;
        final Client.ObjectMenu menu = this.client.getObjectMenu();
        // A hitTest of 0 means the press missed the menu and is not claimed.
        if (menu == null || menu.hitTest(x, y) == 0) {
            return false;
        }
        this.objectTargets[pointer] = menu;
        this.pendingActions.offer(() -> this.client.objectAction(menu, pointer, x, y, 0));
        return true;
    }

    /**
     * Action 1 (move) keeps the target for later events, while 2 (release) and 3 (cancel) clear
     * it. Each is forwarded to objectAction.
     */
    private boolean objectUp(final int x, final int y, final int pointer, final int action) {
        if (pointer < 0 || pointer >= this.objectTargets.length) {
            return false;
        }
        final Client.ObjectMenu target = this.objectTargets[pointer];
        if (target == null) {
            return false;
        }
        if (action >= 2) {
            this.objectTargets[pointer] = null;
        }
        this.pendingActions.offer(() -> this.client.objectAction(target, pointer, x, y, action));
        return true;
    }

    /**
     * The captured screen takes priority, so a touch sequence keeps going to the screen it began
     * on even if the Client has moved on.
     */
    private boolean loginDown(final int x, final int y, final int pointer, final int button) {
        final LoginScreen active = (this.loginScreen != null) ? this.loginScreen : this.client.getLoginScreen();
        if (active == null) {
            return false;
        }
        // Out-of-range pointers are claimed but not tracked, so they never reach the game.
        if (pointer < 0 || pointer >= this.loginTouched.length) {
            return true;
        }
        // Any button other than 0 cancels the login screen's current interaction.
        if (button != 0) {
            this.pendingActions.offer(active::cancel);
            return true;
        }
        this.loginScreen = active;
        // A repeated press on an already-tracked pointer does not raise the count.
        if (!this.loginTouched[pointer]) {
            this.loginTouched[pointer] = true;
            ++this.loginTouchCount;
        }
        // A second simultaneous finger cancels the interaction and locks the screen until every
        // finger lifts.
        if (this.loginTouchCount > 1) {
            this.loginLocked = true;
            this.pendingActions.offer(active::cancel);
        } else {
            final LoginScreen.LoginTouchTarget target = active.createTouchTarget();
            // The timestamp is taken on the callback side, so the screen sees when the touch
            // happened, not when the queue drained.
            final long time = System.nanoTime();
            this.pendingActions.offer(() -> {
                this.client.updateMouse(x, y);
                // The touch is delivered only if this screen is still the Client's login screen
                // when the action runs.
                if (this.client.getLoginScreen() == active) {
                    active.touch(target, x, y, time);
                }
            });
        }
        return true;
    }

    /**
     * With no captured screen, the drag is claimed exactly when a login screen exists, so stray
     * drags never reach the game behind it.
     */
    private boolean loginDrag(final int x, final int y, final int pointer) {
        final LoginScreen active = this.loginScreen;
        if (active == null) {
            return this.client.getLoginScreen() != null;
        }
        if (pointer < 0 || pointer >= this.loginTouched.length || !this.loginTouched[pointer]) {
            return true;
        }
        if (!this.loginLocked) {
            final long time = System.nanoTime();
            this.pendingActions.offer(() -> {
                this.client.updateMouse(x, y);
                if (this.client.getLoginScreen() == active) {
                    active.drag(x, y, time);
                } else {
                    // If the login screen changed before the action runs, the captured one is
                    // cancelled instead of dragged.
                    active.cancel();
                }
            });
        }
        return true;
    }

    /**
     * Releases of untracked pointers are claimed without effect. The last tracked release clears
     * the capture and the lock.
     */
    private boolean loginUp(final int x, final int y, final int pointer) {
        final LoginScreen active = this.loginScreen;
        if (active == null) {
            return this.client.getLoginScreen() != null;
        }
        if (pointer < 0 || pointer >= this.loginTouched.length || !this.loginTouched[pointer]) {
            return true;
        }
        this.loginTouched[pointer] = false;
        --this.loginTouchCount;
        if (!this.loginLocked) {
            final long time = System.nanoTime();
            this.pendingActions.offer(() -> {
                this.client.updateMouse(x, y);
                if (this.client.getLoginScreen() == active) {
                    active.touchUp(x, y, time);
                } else {
                    active.cancel();
                }
            });
        }
        if (this.loginTouchCount == 0) {
            this.loginScreen = null;
            this.loginLocked = false;
        }
        return true;
    }

    /**
     * Cancels the captured or current login screen and forgets every login touch at once.
     */
    private void releaseLoginAll() {
        final LoginScreen active = (this.loginScreen != null) ? this.loginScreen : this.client.getLoginScreen();
        if (active != null) {
            this.pendingActions.offer(active::cancel);
        }
        Arrays.fill(this.loginTouched, false);
        this.loginTouchCount = 0;
        this.loginScreen = null;
        this.loginLocked = false;
    }

    /**
     * Forgets every Android pointer and gesture; the next press starts from scratch.
     */
    private void resetGestures() {
        for (int i = 0; i < 20; ++i) {
            this.pointerDown[i] = false;
        }
        this.pointerCount = 0;
        this.longPressActive = false;
        this.panStarted = false;
        this.pinchActive = false;
        this.pinching = false;
        this.pinchLastDistance = 0.0f;
        this.primaryPointer = -1;
        this.gesture = null;
    }

    /**
     * A repeated down for an already-tracked pointer updates its position without counting it
     * twice.
     */
    private void trackPointer(final int pointer, final int x, final int y) {
        if (pointer < 0 || pointer >= 20) {
            return;
        }
        if (!this.pointerDown[pointer]) {
            this.pointerDown[pointer] = true;
            ++this.pointerCount;
        }
        this.pointerX[pointer] = x;
        this.pointerY[pointer] = y;
    }

    /**
     * The count is kept at zero or above even if releases arrive for pointers that are still
     * marked down.
     */
    private void releasePointer(final int pointer) {
        if (pointer < 0 || pointer >= 20) {
            return;
        }
        if (this.pointerDown[pointer]) {
            this.pointerDown[pointer] = false;
            --this.pointerCount;
            if (this.pointerCount < 0) {
                this.pointerCount = 0;
            }
        }
    }

    /**
     * Lowest-index pointer still down, or -1 when none.
     */
    private int firstPointer() {
        for (int i = 0; i < 20; ++i) {
            if (this.pointerDown[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses the two lowest-index pointers that are down. Fingers at (0,0) and (30,40) give 50.
     */
    private float pinchDistance() {
        int first = -1;
        int second = -1;
        for (int i = 0; i < 20; ++i) {
            if (this.pointerDown[i]) {
                if (first < 0) {
                    first = i;
                } else {
                    second = i;
                    break;
                }
            }
        }
        // With fewer than two fingers the previous distance is returned, so the computed zoom
        // delta is 0.
        if (first < 0 || second < 0) {
            return this.pinchLastDistance;
        }
        final float dx = this.pointerX[first] - this.pointerX[second];
        final float dy = this.pointerY[first] - this.pointerY[second];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static int clampInt(final int value, final int min, final int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public boolean mouseMoved(final int x, final int y) {
        final int ux = UiScale.unscale(x);
        final int uy = UiScale.unscale(y);
        this.pendingActions.offer(() -> this.client.updateMouse(ux, uy));
        return true;
    }

    /**
     * Pending input swallows scrolls entirely. A login screen receives the raw amounts at the
     * mouse position when the action runs.
     */
    @Override
    public boolean scrolled(final float amountX, final float amountY) {
        if (this.client.getPendingInput() != null) {
            return true;
        }
        final LoginScreen login = this.client.getLoginScreen();
        if (login != null) {
            this.pendingActions.offer(() -> {
                if (this.client.getLoginScreen() == login) {
                    login.scroll(this.client.mouseX, this.client.mouseY, amountX, amountY);
                }
            });
            return true;
        }
        // Example: a desktop scroll of 1.0 gives 64, and an Android scroll of 0.5 gives 4.
        final int zoomStep = Math.round(amountY * scrollStep(this.android));
        // A zero scroll on both axes queues nothing.
        if (amountX != 0.0f || amountY != 0.0f) {
            this.pendingActions.offer(() -> {
                // Priority on the drain side is: pending input, examine scroll, widget region,
                // blocked input or object menu, minimap zoom, view scroll, then camera zoom.
                if (this.client.getPendingInput() != null) {
                    return;
                } else {
                    // Scrolling during a drag mode counts as movement, so the release will not
                    // click.
                    if (this.dragMode != 0) {
                        this.dragMoved = true;
                    }
                    final ExamineInspector.Layout examine = this.client.getExamineLayout();
                    if (examine != null) {
                        this.client.scrollExamine(examine, this.client.mouseX, this.client.mouseY, amountY);
                        return;
                    }
                    final Client.HitRegion widget = this.client.getHitRegion();
                    // A scroll over the widget region is swallowed without effect.
                    if (widget != null && widget.contains(this.client.mouseX, this.client.mouseY)) {
                        return;
                    } else {
                        final Client.ObjectMenu menu = this.client.getObjectMenu();
                        if (this.client.isInputBlocked() || this.client.isBlockedAt(this.client.mouseX, this.client.mouseY) || (menu != null && menu.hitTest(this.client.mouseX, this.client.mouseY) != 0)) {
                            return;
                        } else {
                            final MinimapLoader minimap = Client.getMinimap();
                            if (minimap != null && minimap.zoomAt(this.client.mouseX, this.client.mouseY, zoomStep)) {
                                return;
                            } else {
                                // If the Client scrolls a view, no zoom is applied.
                                if (this.client.scrollView(amountX, amountY)) {
                                    return;
                                }
                                if (zoomStep != 0) {
                                    final Client client = this.client;
                                    client.zoom += zoomStep;
                                }
                                return;
                            }
                        }
                    }
                }
            });
        }
        return true;
    }

    /**
     * Same values as SCROLL_ANDROID and SCROLL_DESKTOP.
     */
    public static int scrollStep(final boolean android) {
        return android ? 8 : 64;
    }

    @Override
    public boolean keyDown(final int keycode) {
        // Keycode 63 is remapped to 129 before anything else, so both share modifier bit 1.
        final int code = remapKey(keycode);
        // The id links this press to the next keyTyped through lastKeyId.
        final long id = ++this.keyCounter;
        this.lastKeyId = id;
        this.keyModifiers |= modifierBit(code);
        // The clipboard is read on the callback side, and only on desktop for keycode 50 with a
        // modifier held while the Client accepts text. Gdx.app and its clipboard are both
        // null-checked.
        final String clipboard = (!this.android && code == 50 && this.keyModifiers != 0 && this.client.acceptsText() && Gdx.app != null && Gdx.app.getClipboard() != null) ? Gdx.app.getClipboard().getContents() : null;
        this.pendingActions.offer(() -> this.dispatchKey(code, id, clipboard));
        return true;
    }

    /**
     * Every branch that calls setPendingCode(id) also makes dispatchTyped drop the character typed
     * by this key press.
     */
    private void dispatchKey(final int code, final long id, final String paste) {
        this.keyModifiersHeld |= modifierBit(code);
        final boolean modifier = this.keyModifiersHeld != 0;
        this.client.setKeyHeld(code, modifier);
        // Once a consumed 111 sets escapeHeld, further 111 presses are consumed until releaseKey
        // clears it.
        if ((code == 111 && this.escapeHeld) || this.client.isMenuKey(code) || this.client.isDialogKey(code) || this.client.isPanelKey(code) || this.client.isOverlayKey(code) || this.client.isPopupKey(code) || this.client.isSidebarKey(code) || this.client.isTabKey(code) || this.client.isHotkeyLocked(code)) {
            if (code == 111) {
                this.escapeHeld = true;
            }
            KeyBindings.setPendingCode(id);
            return;
        }
        if (this.client.isChatKey(code)) {
            KeyBindings.setPendingCode(id);
            return;
        }
        // While a panel is open it receives the key and nothing further runs; the character is
        // swallowed only if the panel handled it.
        if (this.client.isPanelOpen()) {
            if (this.client.handlePanelKey(code, modifier)) {
                KeyBindings.setPendingCode(id);
            }
            return;
        }
        // Keycode 111 does nothing while any of these screens is open or a widget is being
        // dragged, and its character is not swallowed.
        if (code == 111 && (this.client.isDialogOpen() || this.client.isShopOpen() || this.client.isBankOpen() || this.client.isTradeOpen() || this.client.isLevelUpOpen() || this.client.isDraggingWidget() || this.client.isSpellbookOpen())) {
            return;
        }
        // A pending rebind takes this key as its new binding.
        if (KeyBindings.pendingRebind >= 0) {
            KeyBindings.completeRebind(this.client, code);
            KeyBindings.setPendingCode(id);
            return;
        }
        // The clipboard text is typed in one call, and the key's own character is swallowed.
        if (paste != null && this.client.acceptsText()) {
            this.client.typeText(paste);
            KeyBindings.setPendingCode(id);
            return;
        }
        // Arrow keys go to handleArrowKey first. pressArrow is reached only when the Client trace
        // flag is set; otherwise they fall through to bindings.
        final int arrow = mapNavKey(code);
        if (arrow != 0 && this.client.handleArrowKey(arrow)) {
            return;
        }
        if (arrow != 0 && Client.traceEnabled) {
            this.client.pressArrow(arrow);
            return;
        }
        // A bound key triggers its action. Modifier keys also send code 17, the value mapGdxKey
        // gives keycodes 129 and 130.
        if (KeyBindings.triggerKey(this.client, code)) {
            if (isModifierKey(code)) {
                this.client.sendKey(17, 0, 0);
            }
            KeyBindings.setPendingCode(id);
            return;
        }
        final int special = mapGdxKey(code);
        if (special <= 0) {
            return;
        }
        // Codes 8, 9, 10 and 127 are not sent here. dispatchTyped sends 8, 9 and 10 when their
        // characters are typed, so sending them here as well would deliver them twice.
        if (special == 8 || special == 9 || special == 10 || special == 127) {
            return;
        } else {
            this.client.sendKey(special, 0, 0);
            return;
        }
    }

    @Override
    public boolean keyUp(final int keycode) {
        final int code = remapKey(keycode);
        // Clears the callback-side modifier bit now; the drain-side bit is cleared in releaseKey.
        this.keyModifiers &= ~modifierBit(code);
        this.pendingActions.offer(() -> this.releaseKey(code));
        return true;
    }

    private static int remapKey(final int keycode) {
        return (keycode == 63) ? 129 : keycode;
    }

    private static boolean isModifierKey(final int keycode) {
        return modifierBit(keycode) != 0;
    }

    /**
     * Keycode 129 maps to bit 1 and 130 to bit 2; every other keycode gives 0.
     */
    private static int modifierBit(final int keycode) {
        if (keycode == 129) {
            return 1;
        }
        if (keycode == 130) {
            return 2;
        }
        return 0;
    }

    private void releaseKey(final int code) {
        // Swallows the release that matches a consumed 111 press and leaves modifier state
        // untouched.
        if (code == 111 && this.escapeHeld) {
            this.escapeHeld = false;
            return;
        }
        this.keyModifiersHeld &= ~modifierBit(code);
        final int unholdArrow = mapNavKey(code);
        // Releasing an arrow also sends its mapped code to typeKey, so the key-up reaches the
        // Client.
        if (unholdArrow != 0) {
            this.client.releaseArrow(unholdArrow);
            final int key = mapGdxKey(code);
            if (key > 0) {
                this.client.typeKey(key, '\0');
            }
            return;
        }
        // If bindings consumed the release, nothing else happens. Modifiers still continue, so
        // typeKey also gets their code.
        if (KeyBindings.releaseKeysFor(this.client, code) && !isModifierKey(code)) {
            return;
        }
        final int unholdKey = mapGdxKey(code);
        if (unholdKey > 0) {
            this.client.typeKey(unholdKey, '\0');
        }
    }

    @Override
    public boolean keyTyped(final char character) {
        // Holds the first half of a pair; it is combined when the low half arrives.
        if (Character.isHighSurrogate(character)) {
            this.pendingHighSurrogate = character;
            return true;
        }
        final char high = this.pendingHighSurrogate;
        this.pendingHighSurrogate = '\0';
        // The key id goes only to the first character after a keyDown; later characters get -1.
        final long id = this.lastKeyId;
        this.lastKeyId = -1L;
        // A low surrogate with no waiting high half is dropped.
        if (Character.isLowSurrogate(character)) {
            if (high != '\0') {
                this.dispatchTyped(Character.toCodePoint(high, character), id);
            }
        } else {
            this.dispatchTyped(character, id);
        }
        return true;
    }

    /**
     * Only ASCII below 128 is accepted, with id -1 so the character is not tied to any key press.
     */
    public void typeCharacter(final char character) {
        if (character < '\u0080') {
            this.dispatchTyped(character, -1L);
        }
    }

    /**
     * Example: 'a' (97) becomes sendKey(0, 97, 0) and Enter (13) becomes sendKey(10, 10, 0). Code
     * points of 128 or above go to typeCodePoint, and only when the Client accepts text.
     */
    private void dispatchTyped(final int codePoint, final long id) {
        if (codePoint == 0) {
            return;
        }
        final int c;
        final int keyCode;
        if (codePoint == 8 || codePoint == 9 || codePoint == 10) {
            c = codePoint;
            keyCode = codePoint;
        } else if (codePoint == 13) {
            c = 10;
            keyCode = 10;
        } else {
            c = 0;
            keyCode = codePoint;
        }
        this.pendingActions.offer(() -> {
            // Traced only while some text input is active, or for newline and carriage return.
            if (Client.traceEnabled && GlTrace.enabled() && (this.isTextInputActive() || codePoint == 10 || codePoint == 13)) {
                GlTrace.recordEvent("input.key.typed", GlTrace.describeKey(codePoint) + " inputDialog=" + this.client.inputDialog + " prompt=" + this.client.prompt + " normalChat=" + this.client.isChatOpen(), "client5.chat-input-state-machine:jadx/Q/o0.java:13380-13630");
            }
            // A character whose key press was already consumed by dispatchKey is dropped here.
            if (KeyBindings.consumePending(id)) {
                return;
            } else if (this.client.getPendingInput() != null || this.client.getExamineLayout() != null) {
                return;
            } else {
                if (KeyBindings.pendingRebind >= 0) {
                    // During a rebind, an ASCII character maps to a keycode through
                    // keyCodeForChar. An unsupported character cancels the rebind with a message.
                    final int rebindKey = (keyCode < 128) ? keyCodeForChar((char) keyCode) : -1;
                    if (rebindKey >= 0) {
                        KeyBindings.completeRebind(this.client, rebindKey);
                    } else {
                        KeyBindings.cancelRebind(this.client);
                        this.client.addMessage("That key is not supported for key bindings.", 0, "");
                    }
                    return;
                }
                // While the IME is suppressed, characters not tied to a key press (id of zero or
                // below) are dropped.
                if (id <= 0L && this.imeSuppressed) {
                    return;
                } else {
                    if (keyCode < 128) {
                        this.client.sendKey(c, keyCode, 0);
                    } else if (this.client.acceptsText()) {
                        this.client.typeCodePoint(codePoint);
                    }
                    return;
                }
            }
        });
    }

    public void typeBackspace() {
        this.typeCharacter('\b');
    }

    public void typeEnter() {
        this.typeCharacter('\n');
    }

    /**
     * During a rebind, the first character of the text picks the key, and an empty or null text
     * gives 66, the same code as a newline. A suppressed IME swallows exactly one submit and then
     * clears the flag.
     */
    public void submitText(final String text) {
        this.pendingActions.offer(() -> {
            this.logImeSubmit(text);
            if (KeyBindings.pendingRebind >= 0) {
                final int key = (text == null || text.isEmpty()) ? 66 : keyCodeForChar(text.charAt(0));
                if (key >= 0) {
                    KeyBindings.completeRebind(this.client, key);
                } else {
                    KeyBindings.cancelRebind(this.client);
                }
                this.imeSuppressed = false;
                return;
            } else if (this.imeSuppressed) {
                this.imeSuppressed = false;
                return;
            } else {
                this.client.submitChat(text);
                return;
            }
        });
    }

    /**
     * Text is applied only if LoadingManager still reports the token as current and the Client
     * accepts text. It is submitted as chat or only queued, according to submit.
     */
    public void commitText(final String text, final long token, final boolean submit) {
        this.pendingActions.offer(() -> {
            if (!LoadingManager.isCurrent(token) || !this.client.acceptsText()) {
                return;
            } else {
                if (submit) {
                    this.logImeSubmit(text);
                    this.client.submitChat(text);
                } else {
                    this.client.queueChat(text);
                }
                return;
            }
        });
    }

    private void logImeSubmit(final String text) {
        if (Client.traceEnabled && GlTrace.enabled() && this.isTextInputActive()) {
            GlTrace.recordEvent("input.ime.submit", GlTrace.describeText(text) + " inputDialog=" + this.client.inputDialog + " prompt=" + this.client.prompt + " normalChat=" + this.client.isChatOpen(), "client5.chat-input-state-machine:jadx/Q/o0.java:13380-13630");
        }
    }

    /**
     * True if chat is open, a prompt or input dialog is active, or login is active.
     */
    private boolean isTextInputActive() {
        return this.client.isChatOpen() || this.client.prompt || this.client.inputDialog != 0 || this.client.isLoginActive();
    }

    // Maps a typed character to the libGDX keycode used for key bindings, or -1 if it has none.
    private static int keyCodeForChar(final char c) {
        // Letters ignore case: 'a' and 'A' both give 29, and 'z' gives 54. Digits give 7 for '0'
        // through 16 for '9'.
        if (c >= 'a' && c <= 'z') {
            return 29 + (c - 'a');
        }
        if (c >= 'A' && c <= 'Z') {
            return 29 + (c - 'A');
        }
        if (c >= '0' && c <= '9') {
            return 7 + (c - '0');
        }
        // Each paired symbol shares its partner's code. '!' and '1' both give 8, '(' gives 16 like
        // '9', and ')' gives 7 like '0'.
        switch (c) {
            case '\n':
            case '\r': {
                return 66;
            }
            case '\b': {
                return 67;
            }
            case ' ': {
                return 62;
            }
            case '.':
            case '>': {
                return 56;
            }
            case ',':
            case '<': {
                return 55;
            }
            case '-':
            case '_': {
                return 69;
            }
            case '=':
            case '+': {
                return 70;
            }
            case '/':
            case '?': {
                return 76;
            }
            case '\'':
            case '\"': {
                return 75;
            }
            case ';':
            case ':': {
                return 74;
            }
            case '\\':
            case '|': {
                return 73;
            }
            case ']':
            case '}': {
                return 72;
            }
            case '[':
            case '{': {
                return 71;
            }
            case '`':
            case '~': {
                return 68;
            }
            case '!': {
                return 8;
            }
            case '@': {
                return 9;
            }
            case '#': {
                return 10;
            }
            case '$': {
                return 11;
            }
            case '%': {
                return 12;
            }
            case '^': {
                return 13;
            }
            case '&': {
                return 14;
            }
            case '*': {
                return 15;
            }
            case '(': {
                return 16;
            }
            case ')': {
                return 7;
            }
            case '\t': {
                return 61;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * When clientPaused is false, every binding and arrow is released. Otherwise held binding
     * actions are released and arrow handling depends on what is focused.
     */
    public void syncArrowKeys() {
        if (this.client == null) {
            return;
        }
        if (!this.client.clientPaused) {
            KeyBindings.releaseAll(this.client);
            for (int code = 1; code <= 4; ++code) {
                this.client.releaseArrow(code);
            }
            return;
        }
        KeyBindings.releaseHeldActions(this.client);
        // Outside login and panels, Android polls the arrow keycodes 21, 22, 19 and 20 as arrows 1
        // to 4, the same pairing mapNavKey uses.
        if (!this.client.isLoginActive() && !this.client.isPanelOpen()) {
            if (this.android) {
                this.pollArrow(21, 1);
                this.pollArrow(22, 2);
                this.pollArrow(19, 3);
                this.pollArrow(20, 4);
            }
            return;
        }
        // With login or a panel active, arrows are released and key-ups are sent with 37, 39, 38
        // and 40, which are mapGdxKey's codes for keycodes 21, 22, 19 and 20.
        for (int arrow = 1; arrow <= 4; ++arrow) {
            this.client.releaseArrow(arrow);
        }
        this.client.typeKey(37, '\0');
        this.client.typeKey(39, '\0');
        this.client.typeKey(38, '\0');
        this.client.typeKey(40, '\0');
    }

    /**
     * Android only: keeps the on-screen keyboard in step with the Client's text focus on each
     * poll.
     */
    public void pollImeState() {
        if (!this.android || this.client == null) {
            return;
        }
        final boolean login = this.client.isLoginFocused();
        final boolean focused = this.client.isImeFocused();
        final boolean textInput = focused || this.client.prompt || this.client.inputDialog != 0 || this.client.isBusy() || this.client.isPanelOpen() || this.client.isLoginActive();
        final boolean openChat = this.client.isChatOpen();
        final boolean openPrompt = this.client.isPromptVisible();
        // The counter advances only when debugging, so the heartbeat prints once every 50 polls.
        if (touchDebugEnabled && ++this.imeHeartbeat % 50 == 0) {
            System.out.println("[XyrenIME] heartbeat loginFocus=" + login + " prompt=" + this.client.prompt + " inputDialog=" + this.client.inputDialog + " chat=" + openChat + " visible=" + LoadingManager.isVisible());
        }
        if (textInput) {
            this.client.syncTextInput();
            // imeSuppressed follows IME focus on every poll, not just on state changes.
            this.imeSuppressed = focused;
            // The keyboard is asked for only when text input starts or the input dialog or prompt
            // visibility changes, and only if it is not already shown.
            if (!this.imeVisible || this.imeInputDialog != this.client.inputDialog || this.imeHasPrompt != openPrompt) {
                this.imeVisible = true;
                this.imeInputDialog = this.client.inputDialog;
                this.imeHasPrompt = openPrompt;
                if (!this.client.isKeyboardShown()) {
                    System.out.println("[XyrenIME] prompt open -> show keyboard");
                    if (openPrompt) {
                        LoadingManager.showTimed(this.client.getPromptText());
                    } else {
                        LoadingManager.show(this.client.getPromptText(), false);
                    }
                }
            }
        } else {
            // On leaving text input, the stored IME state is reset once.
            if (this.imeVisible) {
                this.imeVisible = false;
                this.imeInputDialog = -1;
                this.imeHasPrompt = false;
                this.imeSuppressed = false;
            }
            // The keyboard stays up while login is focused or chat is open.
            if (!login && !openChat && LoadingManager.isVisible()) {
                System.out.println("[XyrenIME] left focused text context -> hide keyboard");
                LoadingManager.hide();
            }
        }
    }

    /**
     * Presses the arrow for as long as the keycode is held, checked on each poll.
     */
    private void pollArrow(final int keyCode, final int arrowCode) {
        if (Gdx.input.isKeyPressed(keyCode)) {
            this.client.pressArrow(arrowCode);
        }
    }

    /**
     * Sends the code for as long as the keycode is held.
     */
    private void pollKey(final int keyCode, final int code) {
        if (Gdx.input.isKeyPressed(keyCode)) {
            this.client.sendKey(code, 0, 0);
        }
    }

    /**
     * Keycodes 21, 22, 19 and 20 give arrows 1 to 4; every other keycode gives 0, meaning not an
     * arrow.
     */
    private static int mapNavKey(final int keycode) {
        switch (keycode) {
            case 21: {
                return 1;
            }
            case 22: {
                return 2;
            }
            case 19: {
                return 3;
            }
            case 20: {
                return 4;
            }
            default: {
                return 0;
            }
        }
    }

    // Maps a libGDX keycode to the AWT-style key code the client expects, or 0 if unmapped.
    private static int mapGdxKey(final int keycode) {
        // Keycodes 7 to 16 give 48 to 57, and 29 to 54 give 65 to 90; keycode 31, for example,
        // gives 67.
        if (keycode >= 7 && keycode <= 16) {
            return 48 + (keycode - 7);
        }
        if (keycode >= 29 && keycode <= 54) {
            return 65 + (keycode - 29);
        }
        switch (keycode) {
            case 66: {
                return 10;
            }
            case 62: {
                return 32;
            }
            case 67: {
                return 8;
            }
            case 61: {
                return 9;
            }
            // Each pair of keycodes collapses onto one code: 57 and 58 give 18, 59 and 60 give 16,
            // 129 and 130 give 17.
            case 57:
            case 58: {
                return 18;
            }
            case 59:
            case 60: {
                return 16;
            }
            case 129:
            case 130: {
                return 17;
            }
            case 3: {
                return 36;
            }
            case 123: {
                return 35;
            }
            case 22: {
                return 39;
            }
            case 21: {
                return 37;
            }
            case 19: {
                return 38;
            }
            case 20: {
                return 40;
            }
            case 69: {
                return 45;
            }
            case 70: {
                return 61;
            }
            case 71: {
                return 91;
            }
            case 72: {
                return 93;
            }
            case 73: {
                return 92;
            }
            case 74: {
                return 59;
            }
            case 75: {
                return 222;
            }
            case 76: {
                return 47;
            }
            case 68: {
                return 192;
            }
            case 55: {
                return 44;
            }
            case 56: {
                return 46;
            }
            case 93: {
                return 34;
            }
            case 92: {
                return 33;
            }
            case 124: {
                return 155;
            }
            case 112: {
                return 127;
            }
            case 120: {
                return 154;
            }
            case 131: {
                return 112;
            }
            case 132: {
                return 113;
            }
            case 133: {
                return 114;
            }
            case 134: {
                return 115;
            }
            case 135: {
                return 116;
            }
            case 136: {
                return 117;
            }
            case 137: {
                return 118;
            }
            case 138: {
                return 119;
            }
            case 139: {
                return 120;
            }
            case 140: {
                return 121;
            }
            case 141: {
                return 122;
            }
            case 142: {
                return 123;
            }
            case 144: {
                return 96;
            }
            case 145: {
                return 97;
            }
            case 146: {
                return 98;
            }
            case 147: {
                return 99;
            }
            case 148: {
                return 100;
            }
            case 149: {
                return 101;
            }
            case 150: {
                return 102;
            }
            case 151: {
                return 103;
            }
            case 152: {
                return 104;
            }
            case 153: {
                return 105;
            }
            case 183: {
                return 61440;
            }
            case 184: {
                return 61441;
            }
            case 111: {
                return 27;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Start point of a pending-input press, used for the TAP_SLOP test and passed to
     * clickPendingInput on release.
     */
    private static final class PressTarget {
        final Client.PendingInput target;
        final int startX;
        final int startY;

        PressTarget(final Client.PendingInput target, final int startX, final int startY) {
            this.target = target;
            this.startX = startX;
            this.startY = startY;
        }
    }

    /**
     * Created on the callback side and filled on the drain side by prepareGesture. Later drained
     * actions read it, and their FIFO order puts them after the prepare step.
     */
    private static final class TouchGesture {
        private final int startX;
        private final int startY;
        /**
         * Set by prepareGesture whether or not input was blocked; until then the walk and examine
         * defaults stand.
         */
        private boolean ready;
        private boolean canWalk;
        private boolean canExamine;
        private MinimapLoader minimap;
        private boolean minimapCovered;
        /**
         * Blocked state at preparation; hover and drag steps are dropped if the current state
         * differs.
         */
        private boolean blocked;

        private TouchGesture(final int startX, final int startY) {
            this.canWalk = true;
            this.canExamine = true;
            this.startX = startX;
            this.startY = startY;
        }
    }

    /**
     * ready here holds the gesture's canExamine value and decides whether the tap runs at once in
     * dispatchQueuedTap or waits for dispatchReadyTap.
     */
    private static final class QueuedTap {
        private final int startX;
        private final int startY;
        private final int endX;
        private final int endY;
        private final long heldMs;
        private final boolean ready;
        private final MinimapLoader minimap;

        private QueuedTap(final int startX, final int startY, final int endX, final int endY, final long heldMs, final boolean ready, final MinimapLoader minimap) {
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
            this.heldMs = heldMs;
            this.ready = ready;
            this.minimap = minimap;
        }
    }
}
