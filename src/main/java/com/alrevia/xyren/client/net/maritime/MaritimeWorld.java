/*
 * Keeps the client-side state of the maritime world. At class load it reads two bundled binary
 * resources: a coastal grid holding two-bit coverage codes and a distance byte per cell, and one
 * deck layout for each of the four ship classes. At run time, publishSnapshot stores each incoming
 * world state as an immutable Snapshot linked to the state before it. advanceFrame then latches
 * that snapshot for the frame and derives an interpolation factor from the clock, so every getter
 * eases the older value toward the newer one. advanceFrame also records wake points into a ring
 * buffer that fillWakeSamples reads. Static ray tests resolve shots against deck surfaces and
 * target boxes built from a ShipLayout.
 */
package com.alrevia.xyren.client.net.maritime;

import com.alrevia.xyren.client.h.TrigTables;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.LongSupplier;

public final class MaritimeWorld {
    /**
     * Slot numbers that traceShotSlot can return. Slots 14 to 19 are the rigging mounts, found by
     * subtracting RIGGING_SLOT_BASE, and slot 20 is the extra box that exists only when the vessel
     * has a cannonball capacity.
     */
    public static final int TARGET_FORE_HATCH = 8;
    public static final int TARGET_STERN_GUN = 9;
    public static final int TARGET_BOW_GUN = 10;
    public static final int TARGET_GANGWAY = 11;
    public static final int TARGET_CARGO_CORNER = 12;
    public static final int TARGET_HELM = 13;
    /**
     * getRiggingSlot subtracts this base, so slots 14 to 19 become rigging indexes 0 to 5 and any
     * other slot becomes -1.
     */
    private static final int RIGGING_SLOT_BASE = 14;
    public static final int TARGET_AMMO_CRATE = 20;
    public static final float DECK_STEP = 0.245F;
    private static final float LADDER_CLIMB_SHARE = 0.88F;
    /**
     * getMastName indexes this array with no bounds check, so only slots 0 to 2 are valid.
     */
    private static final String[] MAST_NAMES = {"Main", "Aft", "Fore"};
    /**
     * These are compared with Order.mode. getCurrentMode reports 2 when there is no current order,
     * and isMovingOrder treats modes 0 and 3 as orders that move with their vessel.
     */
    public static final int MODE_DECK = 0;
    public static final int MODE_WATER = 1;
    public static final int MODE_SHORE = 2;
    public static final int MODE_HELM = 3;
    public static final int MODE_ESCORT = 4;
    /**
     * getVesselHullShare multiplies the blended vessel health by this factor.
     */
    public static final float HULL_SHARE = 0.75F;
    /**
     * Static initialisers run in source order, so the decks resource is read here, before the
     * static block loads the coastal resource. A failure in either one fails class initialisation.
     */
    private static final ShipLayout[] SHIP_LAYOUTS = loadShipLayouts();
    public static final long RESOURCE_TAG = 7638104968020361216L;
    public static final int MAP_ORIGIN_X = 960;
    public static final int MAP_ORIGIN_Y = 2048;
    public static final int MAP_WIDTH = 2880;
    public static final int MAP_HEIGHT = 4224;
    /**
     * Two bits per cell and four cells per byte: 2880 × 4224 cells / 4 = 3,041,280 bytes.
     * getCoastCode unpacks the bits.
     */
    private static final byte[] COAST_BITS = new byte[3041280];
    /**
     * One signed byte per cell. The grid is stored column by column along x: index = (x -
     * MAP_ORIGIN_X) * MAP_HEIGHT + (y - MAP_ORIGIN_Y).
     */
    private static final byte[] COAST_DISTANCES = new byte[12165120];
    /**
     * The coastal resource fills both tables. Row 0 is port 1 and row 1 is port 2, because
     * getPortPosition indexes with port - 1.
     */
    public static final int[][] PORT_TILES = new int[2][2];
    public static final float[][] PORT_POSITIONS = new float[2][2];
    /**
     * getPortPosition uses these positions instead of PORT_POSITIONS for classes whose hull tier
     * is 4.
     */
    private static final float[][] ALT_PORT_POSITIONS = {{3060.5F, 3211.5F}, {2965.5F, 3121.5F}};
    private static final CargoType[] CARGO_TYPES;
    public static final float RAM_STEP_CAP = 0.25F;
    public static final float LARGE_FOLD_START = 1.75F;
    public static final float DECK_SHADE = 0.85F;
    public static final float CARGO_CORNER_WIDTH = 0.72F;
    /**
     * Nanosecond time source, System.nanoTime by default. Snapshot freshness, blend starts and
     * frame timing all read it, so a test clock can drive the whole class.
     */
    private final LongSupplier clock;
    /**
     * Volatile because publishSnapshot writes it under the monitor while advanceFrame and
     * hasFreshSnapshot read it without locking.
     */
    private volatile Snapshot current;
    /**
     * The snapshot latched by advanceFrame for the current frame. getCurrentSnapshot prefers it,
     * so all reads within one frame see the same state even if a new snapshot is published in the
     * middle of the frame.
     */
    private Snapshot previous;
    /**
     * Blend factor from 0 to 1 used by blend and by the angle and phase getters. It reaches 1 once
     * 0.1 s have passed since the snapshot's blend start.
     */
    private float interpolation;
    /**
     * Simulated seconds. advanceFrame only ever raises it, and clear resets it to zero. Wake ages
     * and order progress are measured against it.
     */
    private float simTime;
    /**
     * Seconds since the latched snapshot's blend start, capped at 0.25. getOrderProgress uses it
     * to advance ram orders.
     */
    private float blendElapsed;
    private final WindModel windModel;
    /**
     * Incremented on every call to nextSequence. The returned value is masked to 16 bits.
     */
    private int sequenceCounter;
    private static final int HISTORY_SIZE = 128;
    /**
     * Ring of 128 wake records with eight floats each: position x and y, sin and cos of heading,
     * sim time, speed, hull-tier scale and vessel id.
     */
    private final float[] wakeHistory;
    /**
     * Up to eight vessel ids that own a wake slot. A value of 0 marks a free slot, and
     * updateHistory frees a slot when its vessel leaves the snapshot.
     */
    private final int[] trackedIds;
    /**
     * Sim time of the last wake record for each slot. Recording is limited to one sample per
     * vessel every 0.65 s.
     */
    private final float[] trackedTimes;
    /**
     * historyHead is the next ring index to write. historyCount grows up to 128 and then stays
     * there, while the oldest records are overwritten.
     */
    private int historyHead;
    private int historyCount;
    /**
     * Shared empty arrays that getters return instead of null when there is no usable snapshot.
     */
    static final Reefback[] NO_REEFBACKS;
    private static final Vessel[] NO_VESSELS;
    private static final Order[] NO_ORDERS;
    static final Trim[] NO_TRIMS;

    static {
        // Coverage bits are packed four cells per byte; the distance field is run-length encoded.
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(
                MaritimeWorld.class.getResourceAsStream("/maritime/coastal-water.bin")))) {
            // The resource must open with this exact header value. Otherwise loading stops before
            // any table is touched.
            if (input.readInt() != 1481852225) {
                throw new IOException("Coastal magic");
            }
            // A format number followed by the grid origin and size. These must equal the
            // constants, because the arrays above are sized from those constants.
            if (input.readUnsignedShort() != 2 || input.readUnsignedShort() != MAP_ORIGIN_X
                    || input.readUnsignedShort() != MAP_ORIGIN_Y || input.readUnsignedShort() != MAP_WIDTH
                    || input.readUnsignedShort() != MAP_HEIGHT) {
                throw new IOException("Coastal resource");
            }
            // Thirty-two bytes that the loader reads and ignores.
            input.readFully(new byte[32]);
            // Each port record holds its tile x and y as unsigned shorts, followed by its world x
            // and y as floats.
            for (int port = 0; port < 2; port++) {
                PORT_TILES[port][0] = input.readUnsignedShort();
                PORT_TILES[port][1] = input.readUnsignedShort();
                PORT_POSITIONS[port][0] = input.readFloat();
                PORT_POSITIONS[port][1] = input.readFloat();
            }
            // readFully throws EOFException when the stream ends early, so a short coverage block
            // never loads partially.
            input.readFully(COAST_BITS);
            // The distance field arrives as runs of a value byte and an int length. A run that
            // passes the end is clipped when filled, but offset still grows by the full length.
            // The total must then land exactly on the array length: a run of 10 starting 5 cells
            // before the end fills 5 cells and makes offset overshoot, which is rejected below.
            int runCount = input.readInt();
            int offset = 0;
            for (int run = 0; run < runCount; run++) {
                int value = input.readUnsignedByte();
                int length = input.readInt();
                Arrays.fill(COAST_DISTANCES, offset, Math.min(offset + length, COAST_DISTANCES.length), (byte) value);
                offset += length;
            }
            if (offset != COAST_DISTANCES.length) {
                throw new IOException("Coastal distance runs");
            }
            // Any bytes left after the last run mean the layout is unexpected, so the load fails.
            if (input.read() != -1) {
                throw new IOException("Trailing coastal resource");
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot load coastal coverage", exception);
        }
        // getCargoType finds these types by id - 1, so ids must stay 1 to 4 in order. Groups 1 and
        // 2 point at each other through pairedGroup.
        CARGO_TYPES = new CargoType[]{new CargoType(1, 1, "Iron fittings", 3, 1200, false),
                new CargoType(2, 1, "Glassware", 2, 1600, true),
                new CargoType(3, 2, "Spice sacks", 3, 1200, false),
                new CargoType(4, 2, "Preserved fruit", 2, 1600, true)};
        NO_REEFBACKS = new Reefback[0];
        NO_VESSELS = new Vessel[0];
        NO_ORDERS = new Order[0];
        NO_TRIMS = new Trim[0];
    }

    /**
     * Class 0 has one sail, class 1 has two, classes 2 and 3 have three, and any out-of-range
     * class has none.
     */
    public static int getSailCount(int shipClass) {
        return shipClass >= 0 && shipClass < 4 ? Math.min(shipClass + 1, 3) : 0;
    }

    public static String getMastName(int slot) { return MAST_NAMES[slot]; }
    /**
     * For example, slot 16 gives rigging index 2, while slot 13 or slot 20 gives -1.
     */
    public static int getRiggingSlot(int slot) { int i = slot - RIGGING_SLOT_BASE; return i >= 0 && i < 6 ? i : -1; }

    /**
     * Slots 0 to 2 sit on the negative-x side and slots 3 to 5 on the positive side, each mirrored
     * about zero and 0.054 inside bounds[1].
     */
    public static float getBroadsideX(ShipLayout layout, int slot) {
        return (float) ((slot < 3 ? -1 : 1) * (layout.bounds[1] - 0.054));
    }

    /**
     * Places three mounts evenly along the deck at 1/6, 3/6 and 5/6 of the span from bounds[2] to
     * bounds[3]. For example, with bounds 0 to 6, slot 4 (4 % 3 = 1) lands at y = 3.
     */
    public static float getBroadsideY(ShipLayout layout, int slot) {
        return (float) (layout.bounds[2] + (layout.bounds[3] - layout.bounds[2]) * (2 * (slot % 3) + 1) / 6.0);
    }

    /**
     * Maps slot 6 to 0, slot 9 to 1 and slot 10 to 2. Every other slot gives -1.
     */
    public static int mapSlotIndex(int slot) {
        return slot == 6 ? 0 : slot == 9 ? 1 : slot == 10 ? 2 : -1;
    }

    /**
     * Classes 2 and 3 have tier 4 and all others tier 1. The tier picks the port table and scales
     * wake offsets.
     */
    public static int getHullTier(int shipClass) { return shipClass == 2 || shipClass == 3 ? 4 : 1; }

    public static String getShipClassName(int shipClass) {
        return shipClass == 3 ? "BLACK LEVIATHAN (4X)" : shipClass == 2 ? "PIRATE SHIP (4X)"
                : shipClass == 1 ? "PIRATE SHIP" : "COASTAL SLOOP";
    }

    /**
     * The decks resource needs a header value, schema 1 and a count of 4. Then come four layouts,
     * each preceded by its type byte in order 0 to 3, and nothing may follow them.
     */
    private static ShipLayout[] loadShipLayouts() {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(
                MaritimeWorld.class.getResourceAsStream("/maritime/decks.bin")))) {
            if (input.readInt() != 1480869195 || input.readUnsignedShort() != 1 || input.readUnsignedByte() != 4) {
                throw new IOException("Ship layout schema");
            }
            ShipLayout[] layouts = new ShipLayout[4];
            for (int type = 0; type < 4; type++) {
                if (input.readUnsignedByte() != type) throw new IOException("Ship layout type");
                layouts[type] = new ShipLayout(input);
            }
            if (input.read() != -1) throw new IOException("Trailing ship layout bytes");
            return layouts;
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot load authored ship decks", exception);
        }
    }

    /**
     * No bounds check is made, so a class outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public static ShipLayout getLayout(int shipClass) { return SHIP_LAYOUTS[shipClass]; }

    /**
     * port must be 1 or 2. The returned array is the shared table row itself, so callers must not
     * write into it.
     */
    public static float[] getPortPosition(int port, int shipClass) {
        return (getHullTier(shipClass) == 4 ? ALT_PORT_POSITIONS : PORT_POSITIONS)[port - 1];
    }

    /**
     * Compares straight-line distances to both ports for the class's table. An exact tie returns
     * port 1.
     */
    public static int nearestPortIndex(float x, float y, int shipClass) {
        float[] port1 = getPortPosition(1, shipClass);
        float[] port2 = getPortPosition(2, shipClass);
        return Math.hypot(x - port1[0], y - port1[1]) <= Math.hypot(x - port2[0], y - port2[1]) ? 1 : 2;
    }

    public static boolean inMapBounds(int x, int y) {
        return x >= MAP_ORIGIN_X && y >= MAP_ORIGIN_Y
                && x < MAP_ORIGIN_X + MAP_WIDTH && y < MAP_ORIGIN_Y + MAP_HEIGHT;
    }

    /**
     * Outside the map the result is 0. Inside, the cell's two-bit code is read from byte bit / 4
     * at shift (bit % 4) × 2. Example: cell (961, 2048) gives bit 4224, which is byte 1056 at
     * shift 0.
     */
    public static int getCoastCode(int x, int y) {
        if (!inMapBounds(x, y)) return 0;
        int bit = (x - MAP_ORIGIN_X) * MAP_HEIGHT + y - MAP_ORIGIN_Y;
        return (COAST_BITS[bit >> 2] >> ((bit & 3) * 2)) & 3;
    }

    /**
     * Returns a copy, so callers cannot change the shared field.
     */
    public static byte[] copyDistanceField() { return COAST_DISTANCES.clone(); }

    /**
     * Scales a distance byte by 255/8, rounds, and divides by 255, giving a value in steps of
     * 1/255. A stored 8 gives 1.0 and a stored 4 gives round(127.5) / 255 = 128/255. Cells outside
     * the map give 0.
     */
    private static float getDistanceSample(int x, int y) {
        return inMapBounds(x, y) ? Math.round(COAST_DISTANCES[(x - MAP_ORIGIN_X) * MAP_HEIGHT + y - MAP_ORIGIN_Y] * 255F / 8F) / 255F : 0F;
    }

    /**
     * Bilinear filter with sample centres at half-cell offsets. World (961.0, 2048.5) gives u =
     * 960.5 and v = 2048.0, so x0 = 960, tx = 0.5, ty = 0, and the result is the average of cells
     * (960, 2048) and (961, 2048).
     */
    public static float sampleCoast(float worldX, float worldY) {
        float u = worldX - 0.5F;
        float v = worldY - 0.5F;
        int x0 = (int)Math.floor(u);
        int y0 = (int)Math.floor(v);
        float tx = u - x0;
        float ty = v - y0;
        return (getDistanceSample(x0, y0) * (1 - tx) + getDistanceSample(x0 + 1, y0) * tx) * (1 - ty)
                + (getDistanceSample(x0, y0 + 1) * (1 - tx) + getDistanceSample(x0 + 1, y0 + 1) * tx) * ty;
    }

    /**
     * Valid ids are 1 to CARGO_TYPES.length. Any other id returns null.
     */
    public static CargoType getCargoType(int id) {
        return id >= 1 && id <= CARGO_TYPES.length ? CARGO_TYPES[id - 1] : null;
    }

    public static String getPortName(int port) {
        return port == 1 ? "Port Sarim" : port == 2 ? "Karamja quay" : "";
    }

    /**
     * Before the first snapshot the level is 5. Unlike most getters, this does not check
     * freshness, so a stale snapshot still reports its level.
     */
    public int getProgressLevel() { Snapshot snap = this.getCurrentSnapshot(); return snap == null ? 5 : snap.level; }
    /**
     * Each of these threshold checks reads getProgressLevel again, so the answer follows the
     * latched snapshot and falls back to level 5 when there is none.
     */
    public boolean isLevelAtLeast4() { return this.getProgressLevel() >= 4; }
    public boolean isLevelAtLeast6() { return this.getProgressLevel() >= 6; }
    public boolean isLevelAtLeast7() { return this.getProgressLevel() >= 7; }
    public boolean isLevelAtLeast28() { return this.getProgressLevel() >= 28; }
    public boolean isLevelAtLeast8() { return this.getProgressLevel() >= 8; }
    public boolean isLevelAtLeast9() { return this.getProgressLevel() >= 9; }
    public boolean isLevelAtLeast10() { return this.getProgressLevel() >= 10; }
    public boolean isLevelAtLeast11() { return this.getProgressLevel() >= 11; }
    public boolean isLevelAtLeast12() { return this.getProgressLevel() >= 12; }
    public boolean isLevelAtLeast13() { return this.getProgressLevel() >= 13; }
    public boolean isLevelAtLeast14() { return this.getProgressLevel() >= 14; }
    public boolean isLevelAtLeast15() { return this.getProgressLevel() >= 15; }
    public boolean isLevelAtLeast16() { return this.getProgressLevel() >= 16; }
    public boolean isLevelAtLeast17() { return this.getProgressLevel() >= 17; }
    public boolean isLevelAtLeast18() { return this.getProgressLevel() >= 18; }
    public boolean isLevelAtLeast19() { return this.getProgressLevel() >= 19; }
    public boolean isLevelAtLeast20() { return this.getProgressLevel() >= 20; }
    public boolean isLevelAtLeast21() { return this.getProgressLevel() >= 21; }
    public boolean isLevelAtLeast22() { return this.getProgressLevel() >= 22; }
    public boolean isLevelAtLeast23() { return this.getProgressLevel() >= 23; }
    public boolean isLevelAtLeast24() { return this.getProgressLevel() >= 24; }
    public boolean isLevelAtLeast25() { return this.getProgressLevel() >= 25; }
    public boolean isLevelAtLeast26() { return this.getProgressLevel() >= 26; }
    public boolean isLevelAtLeast27() { return this.getProgressLevel() >= 27; }
    public boolean isLevelAtLeast29() { return this.getProgressLevel() >= 29; }
    public boolean isLevelAtLeast30() { return this.getProgressLevel() >= 30; }

    /**
     * Freshness is judged on the newest published snapshot, while the list comes from the latched
     * one. Both must hold, or the list is empty.
     */
    public List<TrackedShip> getTrackedShips() {
        Snapshot snap = this.getCurrentSnapshot();
        return snap == null || !this.hasFreshSnapshot() ? Collections.emptyList() : snap.trackedShips;
    }

    public TrackedShip findTrackedShip(int id) {
        for (TrackedShip ship : this.getTrackedShips()) {
            if (ship.vesselId == id) return ship;
        }
        return null;
    }

    /**
     * Only escort-mode (mode 4) orders name a tracked target vessel.
     */
    public TrackedShip getOrderTarget() {
        Order order = this.getCurrentOrder();
        return order == null || order.mode != 4 ? null : this.findTrackedShip(order.vesselId);
    }

    /**
     * Flag bit 2 marks a flagged ship. Bit 1 is the hostile flag read by TrackedShip.isHostile.
     */
    public boolean hasFlaggedShip() {
        for (TrackedShip ship : this.getTrackedShips()) {
            if ((ship.flags & 2) != 0) return true;
        }
        return false;
    }

    /**
     * Finds the same vessel id in the older snapshot. If there is no older snapshot or no match,
     * it returns the ship itself, so blending yields the current value with no jump.
     */
    private TrackedShip findSnapshotTrackedShip(TrackedShip ship) {
        Snapshot snap = this.getCurrentSnapshot();
        if (snap == null || snap.previous == null) return ship;
        for (TrackedShip previous : snap.previous.trackedShips) {
            if (previous.vesselId == ship.vesselId) return previous;
        }
        return ship;
    }

    public float getShipX(TrackedShip ship) { return this.blend(this.findSnapshotTrackedShip(ship).posX, ship.posX); }
    public float getShipY(TrackedShip ship) { return this.blend(this.findSnapshotTrackedShip(ship).posY, ship.posY); }
    public float getShipSize(TrackedShip ship) { return this.blend(this.findSnapshotTrackedShip(ship).size, ship.size); }

    /**
     * Blends along the shorter arc. Going from 3.0 to -3.0 gives a raw delta of -6.0, which atan2
     * wraps to about +0.283, so the heading turns through π instead of sweeping back across zero.
     */
    public float getShipHeading(TrackedShip ship) {
        float previous = this.findSnapshotTrackedShip(ship).heading;
        float delta = ship.heading - previous;
        return previous + (float)Math.atan2(Math.sin(delta), Math.cos(delta)) * interpolation;
    }

    /**
     * Phase lives in [0, 1) and always moves forward. From 0.9 to 0.1 the delta becomes -0.8 + 1 =
     * 0.2, so at interpolation 0.5 the result is 1.0 % 1 = 0.0.
     */
    public float getShipPhase(TrackedShip ship) {
        float previous = this.findSnapshotTrackedShip(ship).phase;
        float delta = ship.phase - previous;
        if (delta < 0F) delta += 1F;
        return (previous + delta * interpolation) % 1F;
    }

    /** A tender's oar stroke angle: its stroke phase as radians of a full turn. */
    public float getBoatAngle(TrackedShip boat) { return this.getShipPhase(boat) * 6.2831855F; }

    /**
     * A tender's oar stroke length in tiles, growing with its speed up to 0.12 at speed 1.6 (the
     * speed at which the wash is loudest): still water gives no stroke.
     */
    public float getBoatAmplitude(TrackedShip boat) { return Math.min(1F, this.getShipSize(boat) / 1.6F) * 0.12F; }

    public List<Beacon> getBeacons() {
        Snapshot snap = this.getCurrentSnapshot();
        return snap == null || snap.beaconSet == null || !this.hasFreshSnapshot() ? Collections.emptyList() : snap.beaconSet.beacons;
    }

    public Beacon findBeacon(int id) {
        for (Beacon beacon : this.getBeacons()) {
            if (beacon.id == id) return beacon;
        }
        return null;
    }

    /**
     * maxDistance is inclusive. Comparing squared distances avoids a square root. Because the test
     * skips only strictly farther beacons, a later beacon at an equal distance replaces an earlier
     * one.
     */
    public Beacon nearestBeacon(float worldX, float worldY, float maxDistance) {
        Beacon best = null;
        float bestSquared = maxDistance * maxDistance;
        for (Beacon beacon : this.getBeacons()) {
            float dx = beacon.posX - worldX;
            float dy = beacon.posY - worldY;
            float squared = dx * dx + dy * dy;
            if (squared > bestSquared) continue;
            best = beacon;
            bestSquared = squared;
        }
        return best;
    }

    public int getBeaconCols() {
        Snapshot snap = this.getCurrentSnapshot();
        return snap == null || snap.beaconSet == null || !this.hasFreshSnapshot() ? 0 : snap.beaconSet.cols;
    }

    public int getBeaconRows() {
        Snapshot snap = this.getCurrentSnapshot();
        return snap == null || snap.beaconSet == null || !this.hasFreshSnapshot() ? 0 : snap.beaconSet.rows;
    }

    /**
     * A tag of 0 means no level. The old weight is used as the start only when the older order
     * carries the same tag, so a newly tagged order fades in from 0 instead of jumping.
     */
    public float getOrderLevel(Order order) {
        if (order == null || order.tag == 0) return 0F;
        Snapshot snap = this.getCurrentSnapshot();
        Order previous = snap == null ? null : findOrderIn(snap.previous, order.orderId);
        return this.blend(previous != null && previous.tag == order.tag ? previous.weight : 0F, order.weight);
    }

    public List<Squall> getSqualls() {
        Snapshot snap = this.getCurrentSnapshot();
        return snap == null || !this.hasFreshSnapshot() ? Collections.emptyList() : snap.squalls;
    }

    /**
     * Squalls are matched by kind alone, so at most one squall of each kind can blend smoothly.
     */
    private Squall findSnapshotSquall(Squall squall) {
        Snapshot snap = this.getCurrentSnapshot();
        if (snap == null || snap.previous == null) return squall;
        for (Squall previous : snap.previous.squalls) {
            if (previous.kind == squall.kind) return previous;
        }
        return squall;
    }

    public float getSquallX(Squall squall) { return this.blend(this.findSnapshotSquall(squall).posX, squall.posX); }
    public float getSquallY(Squall squall) { return this.blend(this.findSnapshotSquall(squall).posY, squall.posY); }
    public float getSquallStrength(Squall squall) { return this.blend(this.findSnapshotSquall(squall).strength, squall.strength); }

    /**
     * Returns the strongest squall effect at a point. Each squall falls off with t = 1 - d²/r²,
     * clamped to 0..1, then shaped by smoothstep. At half the radius, t = 0.75 and the factor is
     * 0.84375 of the blended strength. The radius comes from the current squall without blending.
     */
    public float getSquallIntensityAt(float worldX, float worldY) {
        float result = 0F;
        for (Squall squall : this.getSqualls()) {
            Squall previous = this.findSnapshotSquall(squall);
            float x = this.blend(previous.posX, squall.posX);
            float y = this.blend(previous.posY, squall.posY);
            float distance = worldX - x;
            float vertical = worldY - y;
            float t = Math.max(0F, Math.min(1F, 1F - (distance * distance + vertical * vertical) / (squall.radius * squall.radius)));
            result = Math.max(result, this.blend(previous.strength, squall.strength) * t * t * (3F - 2F * t));
        }
        return result;
    }

    /**
     * The chart is null when no snapshot exists or the newest one is stale. The three getters
     * below turn that into an empty list or null.
     */
    private Chart getChart() {
        Snapshot snap = this.getCurrentSnapshot();
        return snap == null || !this.hasFreshSnapshot() ? null : snap.chart;
    }

    public List<Channel> getChannels() { Chart chart = this.getChart(); return chart == null ? Collections.emptyList() : chart.channels; }
    public List<Shoal> getShoals() { Chart chart = this.getChart(); return chart == null ? Collections.emptyList() : chart.shoals; }
    public Shelter getShelter() { Chart chart = this.getChart(); return chart == null ? null : chart.shelter; }

    public Channel findChannel(int id) {
        for (Channel channel : this.getChannels()) {
            if (channel.id == id) return channel;
        }
        return null;
    }

    public Shoal findShoal(int id) {
        for (Shoal shoal : this.getShoals()) {
            if (shoal.id == id) return shoal;
        }
        return null;
    }

    public List<Barrel> getBarrels() {
        Snapshot snap = this.getCurrentSnapshot();
        return snap == null || !this.hasFreshSnapshot() ? Collections.emptyList() : snap.barrels;
    }

    public Contract getContract() {
        Snapshot snap = this.getCurrentSnapshot();
        return snap == null || !this.hasFreshSnapshot() ? null : snap.contract;
    }

    public Crate getCrate() {
        Snapshot snap = this.getCurrentSnapshot();
        return snap == null || !this.hasFreshSnapshot() ? null : snap.crate;
    }

    /**
     * Unlike the neighbouring getters, rigging is returned without a freshness check.
     */
    public Rigging getRigging() { Snapshot snap = this.getCurrentSnapshot(); return snap == null ? null : snap.rigging; }

    public Reefback[] getReefbacks() {
        Snapshot snap = this.getCurrentSnapshot();
        return snap == null || !this.hasFreshSnapshot() ? NO_REEFBACKS : snap.reefbacks;
    }

    public Reefback findReefback(int id) {
        for (Reefback reefback : this.getReefbacks()) {
            if (reefback.id == id) return reefback;
        }
        return null;
    }

    /**
     * Returns the shared empty harbor instead of null, so berth and count getters never need a
     * null check.
     */
    private Harbor getHarbor() {
        Snapshot snap = this.getCurrentSnapshot();
        return snap == null || !this.hasFreshSnapshot() ? Harbor.EMPTY_HARBOR : snap.harbor;
    }

    public Berth[] getBerths() { return this.getHarbor().berths; }

    public Berth findBerth(int id) {
        for (Berth berth : this.getBerths()) {
            if (berth.id == id) return berth;
        }
        return null;
    }

    /**
     * Berths with the unassigned mark 65535 are skipped, so markId 65535 never matches.
     */
    public Berth findBerthByMark(int markId) {
        for (Berth berth : this.getBerths()) {
            if (berth.isAssigned() && berth.mark == markId) return berth;
        }
        return null;
    }

    public int getHarborCount() { return this.getHarbor().count; }
    public boolean isHarborOpen() { return this.getHarbor().open; }

    /**
     * Returns the shared empty loadout when stale, so wreck and upgrade arrays are never null.
     */
    private Loadout getLoadout() {
        Snapshot snap = this.getCurrentSnapshot();
        return snap == null || !this.hasFreshSnapshot() ? Loadout.EMPTY_LOADOUT : snap.loadout;
    }

    public Wreck[] getWrecks() { return this.getLoadout().wrecks; }

    public Wreck findWreck(int id) {
        for (Wreck wreck : this.getWrecks()) {
            if (wreck.id == id) return wreck;
        }
        return null;
    }

    public Upgrade[] getUpgrades() { return this.getLoadout().upgrades; }

    public Upgrade findUpgrade(int id) {
        for (Upgrade upgrade : this.getUpgrades()) {
            if (upgrade.id == id) return upgrade;
        }
        return null;
    }

    /**
     * The previous percentage is blended in only when the older snapshot holds an upgrade with the
     * same id, tier and kind. A tier or kind change snaps to the new value. The result is a
     * fraction: 50 percent becomes 0.5.
     */
    public float getUpgradeEffect(Upgrade upgrade) {
        Snapshot snap = this.getCurrentSnapshot();
        if (snap != null && snap.previous != null) {
            for (Upgrade previous : snap.previous.loadout.upgrades) {
                if (previous.id == upgrade.id && previous.tier == upgrade.tier && previous.kind == upgrade.kind) {
                    return this.blend(previous.percent, upgrade.percent) / 100F;
                }
            }
        }
        return upgrade.percent / 100F;
    }

    /**
     * The active reefback is the first one whose groupId equals the current order's vessel id. No
     * current vessel (id 0) means none.
     */
    public Reefback getActiveReefback() {
        int vesselId = this.getCurrentVesselId();
        if (vesselId == 0) return null;
        for (Reefback reefback : this.getReefbacks()) {
            if (reefback.groupId == vesselId) return reefback;
        }
        return null;
    }

    public Reefback findRidingReefback(int vesselId) {
        if (vesselId != 0) for (Reefback reefback : this.getReefbacks()) {
            if (reefback.groupId == vesselId && reefback.riding != 0) return reefback;
        }
        return null;
    }

    /**
     * Ungrouped reefbacks (groupId 0) are never blended. A rider (kind 4) matches only another
     * rider with the same id and group, so a change of kind snaps.
     */
    private Reefback findSnapshotReefback(Reefback reefback) {
        Snapshot snap = this.getCurrentSnapshot();
        if (reefback.groupId == 0 || snap == null || snap.previous == null) return reefback;
        boolean rider = reefback.kind == 4;
        for (Reefback previous : snap.previous.reefbacks) {
            if (previous.id == reefback.id && previous.groupId == reefback.groupId
                    && (previous.kind == 4) == rider) {
                return previous;
            }
        }
        return reefback;
    }

    public float getReefbackX(Reefback reefback) { return this.blend(this.findSnapshotReefback(reefback).posX, reefback.posX); }
    public float getReefbackY(Reefback reefback) { return this.blend(this.findSnapshotReefback(reefback).posY, reefback.posY); }

    public float getReefbackHeading(Reefback reefback) {
        float previous = this.findSnapshotReefback(reefback).heading;
        float delta = reefback.heading - previous;
        return previous + (float)Math.atan2(Math.sin(delta), Math.cos(delta)) * interpolation;
    }

    /**
     * Health is the decoded ride index over 100. It blends only while the riding state stays the
     * same, so switching between riding states 1 and 2 jumps directly to the new value.
     */
    public float getReefbackHealth(Reefback reefback) {
        Reefback previous = this.findSnapshotReefback(reefback);
        float health = previous.riding == reefback.riding ? this.blend(previous.rideIndex, reefback.rideIndex) : reefback.rideIndex;
        return health / 100F;
    }

    public Barrel findBarrelById(int id) {
        for (Barrel barrel : this.getBarrels()) {
            if (barrel.id == id) return barrel;
        }
        return null;
    }

    public Barrel findBarrelByVessel(int vesselId) {
        if (vesselId != 0) for (Barrel barrel : this.getBarrels()) {
            if (barrel.vesselId == vesselId) return barrel;
        }
        return null;
    }

    /**
     * Barrels match on id, vessel and kind. If any of these changes, the barrel is treated as new
     * and drawn at its current position.
     */
    private Barrel findSnapshotBarrel(Barrel barrel) {
        Snapshot snap = this.getCurrentSnapshot();
        if (snap == null || snap.previous == null) return barrel;
        for (Barrel previous : snap.previous.barrels) {
            if (previous.id == barrel.id && previous.vesselId == barrel.vesselId && previous.kind == barrel.kind) {
                return previous;
            }
        }
        return barrel;
    }

    public float getBarrelX(Barrel barrel) { return this.blend(this.findSnapshotBarrel(barrel).posX, barrel.posX); }
    public float getBarrelY(Barrel barrel) { return this.blend(this.findSnapshotBarrel(barrel).posY, barrel.posY); }

    /**
     * The amount blends only while the barrel's group is unchanged. For example, 40 to 60 percent
     * at interpolation 0.5 gives 0.5.
     */
    public float getBarrelAmount(Barrel barrel) {
        Barrel previous = this.findSnapshotBarrel(barrel);
        float amount = previous.group == barrel.group ? this.blend(previous.amountPercent, barrel.amountPercent) : barrel.amountPercent;
        return amount / 100F;
    }

    /**
     * A vessel counts as referenced if its id appears as a shoal id, a barrel's vessel, a riding
     * reefback's group or an upgrade id. Each lookup is a linear scan of a freshness-gated list.
     */
    public boolean isReferenced(int vesselId) {
        return this.findShoal(vesselId) != null || this.findBarrelByVessel(vesselId) != null
                || this.findRidingReefback(vesselId) != null || this.findUpgrade(vesselId) != null;
    }

    /**
     * Requires level 22 or higher and a current order with mode 0 and kind 9 whose vessel is not
     * already referenced elsewhere in the snapshot.
     */
    public boolean canStartSurvey() {
        Order order = this.getCurrentOrder();
        return this.isLevelAtLeast22() && order != null && order.mode == 0 && order.kind == 9 && !this.isReferenced(order.vesselId);
    }

    /**
     * Depth blends only when the older chart has the same shoal at the same grid cell and variant.
     * Otherwise the new percentage is used, divided by 100.
     */
    public float getShoalDepth(Shoal shoal) {
        Snapshot snap = this.getCurrentSnapshot();
        if (snap != null && snap.previous != null && snap.previous.chart != null) {
            for (Shoal previous : snap.previous.chart.shoals) {
                if (previous.id == shoal.id && previous.gridX == shoal.gridX && previous.gridY == shoal.gridY && previous.variant == shoal.variant) {
                    return this.blend(previous.depthPercent, shoal.depthPercent) / 100F;
                }
            }
        }
        return shoal.depthPercent / 100F;
    }

    /**
     * Needs the same order shape as canStartSurvey, plus a shelter tied to that vessel that is not
     * blocked. The shelter's occupants plus the harbor count must be below 3: for example, 1
     * occupant and 1 in harbor passes, while 2 and 1 fail.
     */
    public boolean canUseShelter() {
        Order order = this.getCurrentOrder();
        Shelter shelter = this.getShelter();
        return order != null && order.mode == 0 && order.kind == 9 && shelter != null
                && shelter.vesselId == order.vesselId && !shelter.isBlocked()
                && shelter.occupants + this.getHarborCount() < 3 && !this.isReferenced(order.vesselId);
    }

    public Hold getHold() {
        Snapshot snap = this.getCurrentSnapshot();
        return snap == null || !this.hasFreshSnapshot() ? null : snap.hold;
    }

    public Route getRoute() {
        Snapshot snap = this.getCurrentSnapshot();
        return snap == null || !this.hasFreshSnapshot() ? null : snap.route;
    }

    /**
     * The active vessel must be seaworthy and not sunk, the player must be in deck mode at level 6
     * or higher, and MaritimeCodec must allow trade for the current order kind.
     */
    public boolean canTrade() {
        Vessel vessel = this.getActiveVessel();
        int kind = this.getCurrentOrderKind();
        return this.isLevelAtLeast6() && this.getCurrentMode() == 0 && vessel != null
                && vessel.isSeaworthy() && !vessel.isSunk() && MaritimeCodec.allowsTrade(kind);
    }

    /**
     * Returns the counter before incrementing it, masked to 16 bits, so after 65535 comes 0. clear
     * resets the counter.
     */
    public synchronized int nextSequence() {
        return this.sequenceCounter++ & 65535;
    }

    /**
     * These overloads each supply one trailing argument with an empty default (empty list or
     * array, null, or the shared empty harbor or loadout) and delegate onward until the full
     * version is reached. Level defaults to 5.
     */
    synchronized void publishSnapshot(int tick, int orderId, boolean active, Vessel[] vessels, Order[] orders) {
        this.publishSnapshot(tick, orderId, active, vessels, orders, 5);
    }
    synchronized void publishSnapshot(int tick, int orderId, boolean active, Vessel[] vessels, Order[] orders, int level) { this.publishSnapshot(tick, orderId, active, vessels, orders, NO_TRIMS, level); }
    synchronized void publishSnapshot(int tick, int orderId, boolean active, Vessel[] vessels, Order[] orders, Trim[] trims, int level) { this.publishSnapshot(tick, orderId, active, vessels, orders, trims, null, level); }
    synchronized void publishSnapshot(int tick, int orderId, boolean active, Vessel[] vessels, Order[] orders, Trim[] trims, Route route, int level) { this.publishSnapshot(tick, orderId, active, vessels, orders, trims, route, null, level); }
    synchronized void publishSnapshot(int tick, int orderId, boolean active, Vessel[] vessels, Order[] orders, Trim[] trims, Route route, Hold hold, int level) { this.publishSnapshot(tick, orderId, active, vessels, orders, trims, route, hold, null, level); }
    synchronized void publishSnapshot(int tick, int orderId, boolean active, Vessel[] vessels, Order[] orders, Trim[] trims, Route route, Hold hold, Chart chart, int level) { this.publishSnapshot(tick, orderId, active, vessels, orders, trims, route, hold, chart, Collections.emptyList(), level); }
    synchronized void publishSnapshot(int tick, int orderId, boolean active, Vessel[] vessels, Order[] orders, Trim[] trims, Route route, Hold hold, Chart chart, List<Squall> squalls, int level) { this.publishSnapshot(tick, orderId, active, vessels, orders, trims, route, hold, chart, squalls, null, level); }
    synchronized void publishSnapshot(int tick, int orderId, boolean active, Vessel[] vessels, Order[] orders, Trim[] trims, Route route, Hold hold, Chart chart, List<Squall> squalls, BeaconSet beacons, int level) { this.publishSnapshot(tick, orderId, active, vessels, orders, trims, route, hold, chart, squalls, beacons, Collections.emptyList(), level); }
    synchronized void publishSnapshot(int tick, int orderId, boolean active, Vessel[] vessels, Order[] orders, Trim[] trims, Route route, Hold hold, Chart chart, List<Squall> squalls, BeaconSet beacons, List<TrackedShip> trackedShips, int level) { this.publishSnapshot(tick, orderId, active, vessels, orders, trims, route, hold, chart, squalls, beacons, trackedShips, Collections.emptyList(), level); }
    synchronized void publishSnapshot(int tick, int orderId, boolean active, Vessel[] vessels, Order[] orders, Trim[] trims, Route route, Hold hold, Chart chart, List<Squall> squalls, BeaconSet beacons, List<TrackedShip> trackedShips, List<Barrel> barrels, int level) { this.publishSnapshot(tick, orderId, active, vessels, orders, trims, route, hold, chart, squalls, beacons, trackedShips, barrels, null, level); }
    synchronized void publishSnapshot(int tick, int orderId, boolean active, Vessel[] vessels, Order[] orders, Trim[] trims, Route route, Hold hold, Chart chart, List<Squall> squalls, BeaconSet beacons, List<TrackedShip> trackedShips, List<Barrel> barrels, Contract contract, int level) { this.publishSnapshot(tick, orderId, active, vessels, orders, trims, route, hold, chart, squalls, beacons, trackedShips, barrels, contract, null, level); }
    synchronized void publishSnapshot(int tick, int orderId, boolean active, Vessel[] vessels, Order[] orders, Trim[] trims, Route route, Hold hold, Chart chart, List<Squall> squalls, BeaconSet beacons, List<TrackedShip> trackedShips, List<Barrel> barrels, Contract contract, Crate crate, int level) { this.publishSnapshot(tick, orderId, active, vessels, orders, trims, route, hold, chart, squalls, beacons, trackedShips, barrels, contract, crate, null, level); }
    synchronized void publishSnapshot(int tick, int orderId, boolean active, Vessel[] vessels, Order[] orders, Trim[] trims, Route route, Hold hold, Chart chart, List<Squall> squalls, BeaconSet beacons, List<TrackedShip> trackedShips, List<Barrel> barrels, Contract contract, Crate crate, Rigging rigging, int level) { this.publishSnapshot(tick, orderId, active, vessels, orders, trims, route, hold, chart, squalls, beacons, trackedShips, barrels, contract, crate, rigging, NO_REEFBACKS, level); }
    synchronized void publishSnapshot(int tick, int orderId, boolean active, Vessel[] vessels, Order[] orders, Trim[] trims, Route route, Hold hold, Chart chart, List<Squall> squalls, BeaconSet beacons, List<TrackedShip> trackedShips, List<Barrel> barrels, Contract contract, Crate crate, Rigging rigging, Reefback[] reefbacks, int level) { this.publishSnapshot(tick, orderId, active, vessels, orders, trims, route, hold, chart, squalls, beacons, trackedShips, barrels, contract, crate, rigging, reefbacks, Harbor.EMPTY_HARBOR, level); }
    synchronized void publishSnapshot(int tick, int orderId, boolean active, Vessel[] vessels, Order[] orders, Trim[] trims, Route route, Hold hold, Chart chart, List<Squall> squalls, BeaconSet beacons, List<TrackedShip> trackedShips, List<Barrel> barrels, Contract contract, Crate crate, Rigging rigging, Reefback[] reefbacks, Harbor harbor, int level) { this.publishSnapshot(tick, orderId, active, vessels, orders, trims, route, hold, chart, squalls, beacons, trackedShips, barrels, contract, crate, rigging, reefbacks, harbor, Loadout.EMPTY_LOADOUT, level); }

    /**
     * Old snapshots are never edited. A new Snapshot is built from the arguments and linked to the
     * prior state, and that link keeps at most one older snapshot.
     */
    synchronized void publishSnapshot(int tick, int orderId, boolean active, Vessel[] vessels, Order[] orders, Trim[] trims, Route route, Hold hold, Chart chart, List<Squall> squalls, BeaconSet beacons, List<TrackedShip> trackedShips, List<Barrel> barrels, Contract contract, Crate crate, Rigging rigging, Reefback[] reefbacks, Harbor harbor, Loadout loadout, int level) {
        Snapshot old = this.current;
        // Ticks must not go backwards. Republishing the same tick replaces the snapshot in place.
        if (old != null && tick < old.tick) {
            throw new IllegalArgumentException("Stale maritime snapshot");
        } else {
            long now = this.clock.getAsLong();
            Snapshot previous = null;
            long blendStart = now;
            if (old != null) {
                // When the tick repeats, the existing older link and blend start are reused, so a
                // blend already in progress continues. For a new tick, the outgoing snapshot
                // becomes the older state with its own link cut (null) and its trims emptied, so
                // memory stays bounded at two snapshots.
                boolean returningToOld = tick == old.tick;
                if (returningToOld) {
                    previous = old.previous;
                    blendStart = old.blendStart;
                } else {
                    previous = new Snapshot(old.tick, old.orderId, old.active, old.vessels, old.orders, NO_TRIMS, old.route, old.hold, old.chart, old.squalls, old.beaconSet, old.trackedShips, old.barrels, old.contract, old.crate, old.rigging, old.reefbacks, old.harbor, old.loadout, null, old.level, old.createdAt, old.blendStart);
                }

                // Carry the interpolation start of matching trims over from the old snapshot.
                for (Trim trim : trims) {
                    // Only trims in phase 0 carry over. This writes into the private current
                    // fields of the trim objects passed in. For a new tick, the blend starts from
                    // the old target (base) values. For a repeated tick, it keeps the old start
                    // values, so getTrimA and its siblings do not jump.
                    if (trim.phase == 0) {
                        for (Trim oldTrim : old.trims) {
                            if (oldTrim.id == trim.id && oldTrim.phase == 0) {
                                trim.currentA = returningToOld ? oldTrim.currentA : oldTrim.baseA;
                                trim.currentB = returningToOld ? oldTrim.currentB : oldTrim.baseB;
                                trim.currentC = returningToOld ? oldTrim.currentC : oldTrim.baseC;
                                break;
                            }
                        }
                    }
                }
            }

            // The barrel list is copied and wrapped as unmodifiable, so later changes to the
            // caller's list cannot reach the snapshot.
            List<Barrel> barrelList = barrels.isEmpty() ? Collections.<Barrel>emptyList() : Collections.unmodifiableList(new ArrayList<>(barrels));
            // createdAt is now, so freshness restarts with every publish. blendStart may have been
            // carried over from the replaced snapshot.
            this.current = new Snapshot(tick, orderId, active, vessels, orders, trims, route, hold, chart, squalls, beacons, trackedShips, barrelList, contract, crate, rigging, reefbacks, harbor, loadout, previous, level, now, blendStart);
        }
    }

    /**
     * Must run once per frame before the getters. It latches the newest snapshot, updates the
     * blend and sim clocks, then records wakes.
     */
    public void advanceFrame() {
        this.previous = this.current;
        if (this.previous != null) {
            long now = this.clock.getAsLong();
            // Elapsed seconds since the blend start. At 50 ms this gives interpolation 0.5 and
            // blendElapsed 0.05. At 400 ms both reach their caps, 1.0 and 0.25.
            float elapsed = Math.max(0F, (float)(now - this.previous.blendStart) / 1.0E9F);
            this.interpolation = Math.min(1F, elapsed / 0.1F);
            this.blendElapsed = Math.min(elapsed, 0.25F);
            // Sim time is the snapshot tick at 20 ticks per second, minus a 0.1 s lag, plus
            // elapsed time capped at 1.2 s. Tick 200 with 30 ms elapsed gives 10 - 0.1 + 0.03 =
            // 9.93. Taking the maximum keeps sim time from going backwards when a snapshot arrives
            // late.
            this.simTime = Math.max(this.simTime, (float)this.previous.tick * 0.05F - 0.1F + Math.min(elapsed, 1.2F));
            this.updateHistory(MaritimeWorld.isSnapshotFresh(this.previous, now));
        }
    }

    private void updateHistory(boolean live) {
        // When the latched snapshot is stale or inactive, all wake history and slot ownership are
        // dropped, so old trails never reappear.
        if (!live) {
            this.historyCount = 0;
            this.historyHead = 0;
            Arrays.fill(this.trackedIds, 0);
        } else {
            // Frees the slot of any tracked vessel that is missing from the latched snapshot, so a
            // new vessel can reuse it.
            for (int i = 0; i < 8; ++i) {
                if (this.trackedIds[i] != 0 && MaritimeWorld.findVesselIn(this.previous, this.trackedIds[i]) == null) {
                    this.trackedIds[i] = 0;
                }
            }

            for (Vessel vessel : this.previous.vessels) {
                int slot = -1;

                for (int i = 0; i < 8; ++i) {
                    if (this.trackedIds[i] == vessel.id) {
                        slot = i;
                        break;
                    }
                }

                // A new vessel takes the first free slot. Its last-record time is set 0.7 s back,
                // which is more than the 0.65 s gap, so it records on this frame. With all eight
                // slots taken, slot stays -1 and the vessel leaves no wake.
                if (slot < 0) {
                    for (int free = 0; free < 8; ++free) {
                        if (this.trackedIds[free] == 0) {
                            slot = free;
                            this.trackedIds[free] = vessel.id;
                            this.trackedTimes[free] = this.simTime - 0.7F;
                            break;
                        }
                    }
                }

                // A record is written only when the vessel moves at 0.08 or faster, has
                // anchorState 0, and at least 0.65 sim seconds have passed since its last record.
                if (slot >= 0 && !(vessel.speed < 0.08F) && vessel.anchorState == 0 && !(this.simTime - this.trackedTimes[slot] < 0.65F)) {
                    this.trackedTimes[slot] = this.simTime;
                    float heading = this.getVesselHeading(vessel);
                    float sin = (float)Math.sin(heading);
                    float cos = (float)Math.cos(heading);
                    float scale = (float)MaritimeWorld.getHullTier(vessel.classIndex);
                    // The sample point sits behind the stern. The distance depends on class (2.9
                    // for class 3, 3.3 for class 0, otherwise 2.7) and is multiplied by the hull
                    // tier, so class 2 gives 2.7 × 4 = 10.8 along the negative heading vector.
                    float offset = (vessel.classIndex == 3 ? 2.9F : (vessel.classIndex == 0 ? 3.3F : 2.7F)) * scale;
                    int base = this.historyHead * 8;
                    this.wakeHistory[base++] = this.getVesselX(vessel) - sin * offset;
                    this.wakeHistory[base++] = this.getVesselY(vessel) - cos * offset;
                    this.wakeHistory[base++] = sin;
                    this.wakeHistory[base++] = cos;
                    this.wakeHistory[base++] = this.simTime;
                    this.wakeHistory[base++] = vessel.speed;
                    this.wakeHistory[base++] = scale;
                    this.wakeHistory[base++] = (float)vessel.id;
                    // The head wraps at 128, so the newest record overwrites the oldest once the
                    // ring is full.
                    this.historyHead = (this.historyHead + 1) % HISTORY_SIZE;
                    this.historyCount = Math.min(HISTORY_SIZE, this.historyCount + 1);
                }
            }

        }
    }

    /**
     * Fills newest-first samples, four floats per sample in each array, and returns how many were
     * written. The limit is the smaller of capacity and a quarter of the shorter array's length.
     */
    public int fillWakeSamples(float[] points, float[] dynamics, int capacity) {
        if (!this.hasFreshSnapshot()) {
            return 0;
        } else {
            int count = 0;
            int limit = Math.min(capacity, Math.min(points.length, dynamics.length) / 4);
            Vessel own = this.findCurrentVessel();
            float baseX = own == null ? 0F : this.getVesselX(own);
            float baseY = own == null ? 0F : this.getVesselY(own);

            for (int i = 0; i < this.historyCount && count < limit; ++i) {
                // Walks backwards from the newest record. With historyHead 0, i = 0 reads ring
                // index 127, found by adding 128 before the modulo.
                int index = (this.historyHead - 1 - i + HISTORY_SIZE) % HISTORY_SIZE * 8;
                float age = this.simTime - this.wakeHistory[index + 4];
                // Keeps samples aged 0 to 8 sim seconds. When there is an own vessel, it also
                // drops samples more than 100 units away from it by Manhattan distance.
                if (!(age < 0F) && !(age > 8.0F) && (own == null || !(Math.abs(this.wakeHistory[index] - baseX) + Math.abs(this.wakeHistory[index + 1] - baseY) > 100.0F))) {
                    int writeX = count * 4;
                    Vessel source = this.findShip((int)this.wakeHistory[index + 7]);
                    // Each sample drifts by its vessel's current wake drift times its age. A
                    // vessel no longer in the snapshot adds no drift.
                    points[writeX++] = this.wakeHistory[index] + (source == null ? 0F : source.wakeDriftX * age);
                    points[writeX++] = this.wakeHistory[index + 1] + (source == null ? 0F : source.wakeDriftY * age);
                    points[writeX++] = this.wakeHistory[index + 2];
                    points[writeX++] = this.wakeHistory[index + 3];
                    int writeDyn = count * 4;
                    dynamics[writeDyn++] = age;
                    dynamics[writeDyn++] = this.wakeHistory[index + 5];
                    dynamics[writeDyn++] = this.wakeHistory[index + 6];
                    // The fourth dynamics slot is always written as 0.
                    dynamics[writeDyn++] = 0F;
                    ++count;
                }
            }

            return count;
        }
    }

    /**
     * Falls back to the newest published snapshot until advanceFrame has latched one.
     */
    private Snapshot getCurrentSnapshot() { return this.previous != null ? this.previous : this.current; }
    /**
     * A snapshot is fresh only if it is active and was created less than 3 s ago on the injected
     * clock.
     */
    private static boolean isSnapshotFresh(Snapshot snap, long now) { return snap != null && snap.active && now - snap.createdAt < 3000000000L; }
    public boolean hasFreshSnapshot() { return MaritimeWorld.isSnapshotFresh(this.current, this.clock.getAsLong()); }
    public float getSimTime() { return this.simTime; }
    /**
     * Sim seconds converted to ticks at 20 per second and rounded.
     */
    public int getSimTicks() { return Math.round(this.simTime * 20F); }
    public float getWindDirection() { return WindModel.windDirection(this.simTime); }
    public float getVisibilityRange() { return 12F; }
    public float getWaveHeight() { return 0.6F; }

    /**
     * Buckets the wind model's sea state at the active vessel into 0 (below 0.38), 1 (below 0.73)
     * or 2. With no active vessel, it samples at (0, 0).
     */
    public int getSeaStateBand() {
        double state = WindModel.seaState(this.simTime, this.getActiveVesselX(), this.getActiveVesselY());
        return state < 0.38 ? 0 : (state < 0.73 ? 1 : 2);
    }

    public WindModel getWindModel() { return this.windModel; }
    /** Wind strength at a point now (WaveField's wind level). */
    public float getWindStrength(float x, float y) { return WaveField.getWindLevel(this.simTime, x, y); }
    /**
     * These array getters return the shared empty arrays when the newest snapshot is stale.
     * findShip below searches the latched snapshot without any freshness check.
     */
    public Vessel[] getShips() { Snapshot snap = this.getCurrentSnapshot(); return !this.hasFreshSnapshot() || snap == null ? NO_VESSELS : snap.vessels; }
    public Order[] getOrders() { Snapshot snap = this.getCurrentSnapshot(); return !this.hasFreshSnapshot() || snap == null ? NO_ORDERS : snap.orders; }
    public Trim[] getTrims() { Snapshot snap = this.getCurrentSnapshot(); return !this.hasFreshSnapshot() || snap == null ? NO_TRIMS : snap.trims; }
    public Vessel findShip(int id) { return findVesselIn(this.getCurrentSnapshot(), id); }

    private static Vessel findVesselIn(Snapshot snap, int id) {
        if (snap != null) {
            for (Vessel vessel : snap.vessels) {
                if (vessel.id == id) {
                    return vessel;
                }
            }
        }

        return null;
    }

    /**
     * The lookup is freshness-gated here, but the private findOrderIn used for blending is not.
     */
    public Order findOrder(int id) { return this.hasFreshSnapshot() ? findOrderIn(this.getCurrentSnapshot(), id) : null; }

    private static Order findOrderIn(Snapshot snap, int id) {
        if (snap != null) {
            for (Order order : snap.orders) {
                if (order.orderId == id) {
                    return order;
                }
            }
        }

        return null;
    }

    /**
     * Goes through the freshness-gated findOrder, so the current order, and everything derived
     * from it, is null while stale.
     */
    public Order getCurrentOrder() { Snapshot snap = this.getCurrentSnapshot(); return snap == null ? null : this.findOrder(snap.orderId); }
    public int getCurrentOrderId() { Snapshot snap = this.getCurrentSnapshot(); return snap == null ? -1 : snap.orderId; }

    /**
     * Orders match on id, vessel and mode. If any of these changes, the order snaps to its new
     * values instead of blending.
     */
    private Order findSnapshotOrder(Order order) {
        Snapshot snap = this.getCurrentSnapshot();
        if (snap != null && snap.previous != null) {
            for (Order previous : snap.previous.orders) {
                if (previous.orderId == order.orderId && previous.vesselId == order.vesselId && previous.mode == order.mode) {
                    return previous;
                }
            }
        }
        return order;
    }

    /**
     * Uses the same vessel id from the older snapshot if present. Otherwise it uses the vessel
     * itself, so blending returns the current value.
     */
    private Vessel findSnapshotVessel(Vessel vessel) {
        Snapshot snap = this.getCurrentSnapshot();
        Vessel previous = findVesselIn(snap == null ? null : snap.previous, vessel.id);
        return previous == null ? vessel : previous;
    }

    /**
     * Linear blend. At interpolation 0.25 from 10 to 20 it gives 12.5.
     */
    private float blend(float previous, float current) { return previous + (current - previous) * this.interpolation; }
    /**
     * Trims blend from the carried-over start values (current fields) toward the new target values
     * (base fields).
     */
    public float getTrimA(Trim trim) { return this.blend(trim.currentA, trim.baseA); }
    public float getTrimB(Trim trim) { return this.blend(trim.currentB, trim.baseB); }
    public float getTrimC(Trim trim) { return this.blend(trim.currentC, trim.baseC); }
    public float getVesselX(Vessel vessel) { return this.blend(this.findSnapshotVessel(vessel).x, vessel.x); }
    public float getVesselY(Vessel vessel) { return this.blend(this.findSnapshotVessel(vessel).y, vessel.y); }

    public float getVesselHeading(Vessel vessel) {
        float previous = this.findSnapshotVessel(vessel).heading;
        return previous + (float)Math.atan2(Math.sin(vessel.heading - previous), Math.cos(vessel.heading - previous)) * interpolation;
    }

    /**
     * The mask 0x7ff gives 2048 entries, so the heading is scaled by about 2048 / 2π. Heading π/2
     * gives index 512. Negative headings wrap through the mask: -π/2 gives -512 & 0x7ff = 1536.
     */
    public int getVesselAngleIndex(Vessel vessel) { return Math.round(getVesselHeading(vessel) * 325.949F) & 0x7ff; }
    public float getVesselTilt(Vessel vessel) { return this.blend(this.findSnapshotVessel(vessel).tilt, vessel.tilt); }
    public float getVesselSway(Vessel vessel) { return this.blend(this.findSnapshotVessel(vessel).sway, vessel.sway); }
    public float getVesselSailTrim(Vessel vessel) { return this.blend(this.findSnapshotVessel(vessel).sailTrim, vessel.sailTrim); }
    public float getVesselRudderTrim(Vessel vessel) { return this.blend(this.findSnapshotVessel(vessel).rudderTrim, vessel.rudderTrim); }

    /**
     * Deck slots hold trims as percentages. With no slot, it uses the vessel-wide trim. If only
     * the older vessel lacks the slot, that vessel's own trim becomes the blend start.
     */
    public float getSlotSailTrim(Vessel vessel, int slot) {
        DeckSlot deckSlot = vessel.getSlot(slot);
        if (deckSlot == null) {
            return this.getVesselSailTrim(vessel);
        }
        Vessel previous = this.findSnapshotVessel(vessel);
        DeckSlot previousSlot = previous.getSlot(slot);
        return this.blend(previousSlot == null ? previous.sailTrim : previousSlot.sailTrim / 100F, deckSlot.sailTrim / 100F);
    }

    public float getSlotRudderTrim(Vessel vessel, int slot) {
        DeckSlot deckSlot = vessel.getSlot(slot);
        if (deckSlot == null) {
            return this.getVesselRudderTrim(vessel);
        }
        Vessel previous = this.findSnapshotVessel(vessel);
        DeckSlot previousSlot = previous.getSlot(slot);
        return this.blend(previousSlot == null ? previous.rudderTrim : previousSlot.rudderTrim / 100F, deckSlot.rudderTrim / 100F);
    }

    public float getSlotBearing(Vessel vessel, int slot) {
        DeckSlot deckSlot = vessel.getSlot(slot);
        if (deckSlot == null) {
            return vessel.bearing;
        }
        Vessel previous = this.findSnapshotVessel(vessel);
        DeckSlot previousSlot = previous.getSlot(slot);
        return this.blend(previousSlot == null ? previous.bearing : previousSlot.bearing / 100F, deckSlot.bearing / 100F);
    }

    /**
     * Without a deck slot, slot 0 uses the vessel's mainSlotMode and every other slot reports 0.
     */
    public int getDeckSlotMode(Vessel vessel, int slot) {
        DeckSlot deckSlot = vessel.getSlot(slot);
        return deckSlot == null ? (slot == 0 ? vessel.mainSlotMode : 0) : deckSlot.getSlotModeIndex();
    }

    /**
     * Blends 0 or 1 for set or not set, then applies smoothstep, so a sail being raised eases in.
     * At interpolation 0.25 it gives 0.15625.
     */
    public float getSailSetBlend(Vessel vessel, int sail) {
        float t = this.blend(isSailSet(this.findSnapshotVessel(vessel), sail) ? 1F : 0F, isSailSet(vessel, sail) ? 1F : 0F);
        return t * t * (3F - 2F * t);
    }

    /**
     * A sail counts as set only when its two-bit mode is 2 and it is not reefed.
     */
    private static boolean isSailSet(Vessel vessel, int sail) {
        return vessel.getSailMode(sail) == 2 && !vessel.isSailReefed(sail);
    }

    /**
     * Only sail indexes below the class's sail count are searched. The first mode-0 order on this
     * vessel whose kind or altKind equals the codec's action kind for that sail is returned.
     */
    public Order findSailOrder(Vessel vessel, int sail) {
        if (vessel != null && sail >= 0 && sail < getSailCount(vessel.classIndex)) {
            int kind = MaritimeCodec.encodeSideKind(sail);
            for (Order order : this.getOrders()) {
                if (order.mode == 0 && order.vesselId == vessel.id && (order.kind == kind || order.altKind == kind)) {
                    return order;
                }
            }
            return null;
        }
        return null;
    }

    public float getVesselHealth(Vessel vessel) { return this.blend(this.findSnapshotVessel(vessel).health, vessel.health); }
    public float getVesselHullShare(Vessel vessel) { return this.getVesselHealth(vessel) * HULL_SHARE; }
    public float getVesselCrew(Vessel vessel) { return this.blend(this.findSnapshotVessel(vessel).crew, vessel.crew); }

    /**
     * Anchor progress blends only while the motion is the same and progress is not shrinking. A
     * reversal or restart snaps to the new value. The result is a fraction of 100.
     */
    public float getVesselSpread(Vessel vessel) {
        Vessel previous = this.findSnapshotVessel(vessel);
        float spread = previous.capstanState == vessel.capstanState && previous.capstanProgress <= vessel.capstanProgress
                ? this.blend(previous.capstanProgress, vessel.capstanProgress) : vessel.capstanProgress;
        return spread / 100F;
    }

    /**
     * Turn rate is 4π times the spread, negative when capstanState is 1 and positive for other
     * non-zero motions.
     */
    public float getVesselTurnRate(Vessel vessel) {
        if (vessel.capstanState == 0) {
            return 0F;
        } else {
            float rate = 12.566371F * this.getVesselSpread(vessel);
            return vessel.capstanState == 1 ? -rate : rate;
        }
    }

    public float getVesselSlip(Vessel vessel) { return this.blend(getRudderTurn(this.findSnapshotVessel(vessel)), getRudderTurn(vessel)); }

    /**
     * Motion 1 uses progress directly and motion 2 uses its complement, so the two motions run in
     * opposite directions. With no motion, the result is 1 only for anchorState 1.
     */
    private static float getRudderTurn(Vessel vessel) {
        if (vessel.capstanState == 1) return vessel.capstanProgress / 100F;
        if (vessel.capstanState == 2) return 1F - vessel.capstanProgress / 100F;
        return vessel.anchorState == 1 ? 1F : 0F;
    }

    /**
     * The current order's vessel counts as engaged in mode 3, or for action 4 once order progress
     * passes 0.28.
     */
    public boolean isVesselEngaged(Vessel vessel) {
        Order order = this.getCurrentOrder();
        return order != null && order.vesselId == vessel.id && (order.mode == 3 || order.action == 4 && this.getOrderProgress(order) > 0.28F);
    }

    public float getOrderX(Order order) { return this.blend(this.findSnapshotOrder(order).x, order.x); }

    /**
     * For fire orders, y slides from the raw order y over the fold span during the last 12% of the
     * order phase. Unless the order is a ram action, the phase is 1, so the full span applies: 0.5
     * for small classes and 0.625 for large ones.
     */
    public float getOrderY(Order order) {
        if (isFireOrder(order)) {
            Vessel vessel = this.findShip(order.vesselId);
            if (vessel != null) {
                float phase = Math.max(0F, (this.getOrderPhase(order) - 0.88F) / 0.120000005F);
                return order.y + phase * (getFoldEnd(vessel.classIndex) - getFoldStart(vessel.classIndex));
            }
        }
        return this.blend(this.findSnapshotOrder(order).y, order.y);
    }

    /**
     * Ram orders take their vessel's heading. Other orders blend their own heading along the
     * shorter arc.
     */
    public float getOrderHeading(Order order) {
        Vessel vessel = isRamOrder(order) ? this.findShip(order.vesselId) : null;
        if (vessel != null) {
            return this.getVesselHeading(vessel);
        }
        float previous = this.findSnapshotOrder(order).heading;
        return previous + (float)Math.atan2(Math.sin(order.heading - previous), Math.cos(order.heading - previous)) * interpolation;
    }

    public static boolean isMovingOrder(Order order) { return order != null && (order.mode == 0 || order.mode == 3); }
    public boolean hasOrderMoved(Order order) { Order previous = this.findSnapshotOrder(order); return isMovingOrder(order) && order.kind == 0 && Math.abs(order.x - previous.x) + Math.abs(order.y - previous.y) > 0.005F; }
    public static boolean isFireOrder(Order order) { return order != null && order.mode == 0 && order.kind == 8; }
    public static boolean isRamOrder(Order order) { return order != null && (order.action == 12 || order.action == 13); }
    /**
     * Fold start and end, maximum range and spread are fixed per size: classes 2 and up use the
     * larger values.
     */
    public static float getFoldStart(int shipClass) { return shipClass >= 2 ? LARGE_FOLD_START : -0.125F; }
    public static float getFoldEnd(int shipClass) { return shipClass >= 2 ? 2.375F : 0.375F; }
    public static float getMaxRange(int shipClass) { return shipClass >= 2 ? 13.375F : 7.0F; }
    public static float getSpreadFactor(int shipClass) { return shipClass >= 2 ? 0.3F : 0.24F; }

    /**
     * Ram action 12 runs forward with progress and action 13 runs backward. Every other action is
     * fully extended.
     */
    public float getOrderPhase(Order order) {
        if (order.action == 12) return this.getOrderProgress(order);
        if (order.action == 13) return 1F - this.getOrderProgress(order);
        return 1F;
    }

    /**
     * For fire orders, the offset grows from the deck clearance at fold start to the class maximum
     * range over the first 88% of the phase. For class 0 at phase 0.44, it lies halfway between
     * that clearance and 7.0. Other orders sit at deck clearance under their position, except mode
     * 3 and actions 4 and 5, which have no offset.
     */
    private float computeOrderOffset(Vessel vessel, Order order) {
        if (isFireOrder(order)) {
            float start = getLayoutClearance(vessel.classIndex, 0F, getFoldStart(vessel.classIndex));
            float phase = Math.min(1F, this.getOrderPhase(order) / 0.88F);
            return start + (getMaxRange(vessel.classIndex) - start) * phase;
        } else {
            return order.mode != 3 && order.action != 4 && order.action != 5 ? getLayoutClearance(vessel.classIndex, getOrderX(order), getOrderY(order)) : 0F;
        }
    }

    /**
     * This and the two methods below rotate the local point (x, y, offset) first by tilt, then by
     * sway. They return its lateral, longitudinal and vertical parts in the vessel frame.
     */
    private float computeOrderX(Vessel vessel, Order order) {
        float x = getOrderX(order);
        float y = getOrderY(order);
        float offset = this.computeOrderOffset(vessel, order);
        float tilt = this.getVesselTilt(vessel);
        float sway = this.getVesselSway(vessel);
        return (float)(x * Math.cos(sway) - (offset * Math.cos(tilt) + y * Math.sin(tilt)) * Math.sin(sway));
    }

    private float computeOrderY(Vessel vessel, Order order) {
        float y = getOrderY(order);
        float offset = this.computeOrderOffset(vessel, order);
        float tilt = this.getVesselTilt(vessel);
        return (float)(y * Math.cos(tilt) - offset * Math.sin(tilt));
    }

    private float computeOrderWorldY(Vessel vessel, Order order) {
        float x = getOrderX(order);
        float y = getOrderY(order);
        float offset = this.computeOrderOffset(vessel, order);
        float tilt = this.getVesselTilt(vessel);
        float sway = this.getVesselSway(vessel);
        return (float)(x * Math.sin(sway) + (offset * Math.cos(tilt) + y * Math.sin(tilt)) * Math.cos(sway));
    }

    /**
     * Vessel-bound orders are rotated into world space with the fixed-point tables, which are
     * scaled by 65536, and offset by the vessel's blended position. Detached orders report their
     * own blended position.
     */
    public float getOrderWorldX(Order order) {
        Vessel vessel = this.findShip(order.vesselId);
        if (isMovingOrder(order) && vessel != null) {
            int heading = this.getVesselAngleIndex(vessel);
            return this.getVesselX(vessel) + this.computeOrderX(vessel, order) * TrigTables.COSINE[heading] / 65536.0F + this.computeOrderY(vessel, order) * TrigTables.SINE[heading] / 65536.0F;
        } else {
            return this.getOrderX(order);
        }
    }

    public float getOrderWorldY(Order order) {
        Vessel vessel = this.findShip(order.vesselId);
        if (isMovingOrder(order) && vessel != null) {
            int heading = this.getVesselAngleIndex(vessel);
            return this.getVesselY(vessel) - this.computeOrderX(vessel, order) * TrigTables.SINE[heading] / 65536.0F + this.computeOrderY(vessel, order) * TrigTables.COSINE[heading] / 65536.0F;
        } else {
            return this.getOrderY(order);
        }
    }

    /**
     * Only non-ram fire orders qualify, so the order phase is 1 and the offset is the full class
     * range. The point is shifted 0.22 sideways and 1.42 up, rotated by tilt, sway and heading,
     * and written to out[0..2], so out needs at least three slots.
     */
    public boolean tryBoardingPoint(Order order, float[] out) {
        if (isFireOrder(order) && !isRamOrder(order)) {
            Vessel vessel = this.findShip(order.vesselId);
            if (vessel == null) return false;
            double localX = getOrderX(order) + 0.22F;
            double localY = getOrderY(order);
            double localZ = this.computeOrderOffset(vessel, order) + 1.42F;
            double tilt = this.getVesselTilt(vessel);
            double sway = this.getVesselSway(vessel);
            double cosTilt = Math.cos(tilt);
            double sinTilt = Math.sin(tilt);
            double cosSway = Math.cos(sway);
            double sinSway = Math.sin(sway);
            double shipY = localY * sinTilt + localZ * cosTilt;
            double rotatedX = localX * cosSway - shipY * sinSway;
            double shipZ = localY * cosTilt - localZ * sinTilt;
            int index = this.getVesselAngleIndex(vessel);
            float eastDx = TrigTables.SINE[index] / 65536.0F;
            float northDy = TrigTables.COSINE[index] / 65536.0F;
            out[0] = this.getVesselX(vessel) + (float)(rotatedX * northDy + shipZ * eastDx);
            out[1] = this.getVesselY(vessel) + (float)(shipZ * northDy - rotatedX * eastDx);
            out[2] = this.getVesselZ(vessel) + (float)(localX * sinSway + shipY * cosSway);
            return true;
        } else {
            return false;
        }
    }

    /**
     * From level 4 the blended float height is used. Below that, the wind model supplies the water
     * height. The layout's stern offset is added in both cases.
     */
    public float getVesselZ(Vessel vessel) {
        float water = this.isLevelAtLeast4() ? this.blend(this.findSnapshotVessel(vessel).floatHeight, vessel.floatHeight) : this.windModel.waterHeight(this.simTime, this.getVesselX(vessel), this.getVesselY(vessel));
        return water + (float)getLayout(vessel.classIndex).sternOffset;
    }

    public static float getLayoutClearance(int shipClass, float x, float y) {
        return (float)getLayout(shipClass).sampleDepth(x, y);
    }

    public static boolean rayHitsHull(int shipClass, double originX, double originY, double originZ, double directionX, double directionY, double directionZ, double tilt, double heading, float[] outHit) {
        return rayHitsSection(shipClass, false, originX, originY, originZ, directionX, directionY, directionZ, tilt, heading, outHit);
    }

    /**
     * Moves the ray into deck space by undoing heading and then tilt. It then intersects the flat
     * deck (zone -1) and each sloped zone plane height = base + slope × y. The nearest hit's x and
     * y go to outHit, and its t goes to outHit[2] when there is room. With no hit, outHit[0..1]
     * are left unchanged and false is returned.
     */
    public static boolean rayHitsSection(int shipClass, boolean cleanedHull, double originX, double originY, double originZ, double directionX, double directionY, double directionZ, double tilt, double heading, float[] outHit) {
        double cosHeading = Math.cos(heading);
        double sinHeading = Math.sin(heading);
        double cosTilt = Math.cos(tilt);
        double sinTilt = Math.sin(tilt);
        double sideOrigin = -originX * sinHeading + originZ * cosHeading;
        double sideDirection = -directionX * sinHeading + directionZ * cosHeading;
        double deckX = originX * cosHeading + originZ * sinHeading;
        double heightOrigin = -originY * sinTilt + sideOrigin * cosTilt;
        double deckY = originY * cosTilt + sideOrigin * sinTilt;
        double deckDirX = directionX * cosHeading + directionZ * sinHeading;
        double heightDirection = -directionY * sinTilt + sideDirection * cosTilt;
        double deckDirY = directionY * cosTilt + sideDirection * sinTilt;
        double bestT = Double.POSITIVE_INFINITY;
        ShipLayout layout = getLayout(shipClass);
        // Zone -1 is the flat deck plane; the rest are the authored sloped deck zones.
        for (int zone = -1; zone < (cleanedHull ? 0 : layout.gunZones.length); zone++) {
            double base = zone < 0 ? 0.0 : layout.gunZones[zone][4];
            double slope = zone < 0 ? 0.0 : layout.gunZones[zone][5];
            // Solving heightOrigin + t·heightDirection = base + slope·(deckY + t·deckDirY) gives
            // this denominator. Near zero, the ray runs parallel to the plane and the zone is
            // skipped.
            double denominator = heightDirection - deckDirY * slope;
            if (Math.abs(denominator) < 1.0E-9) continue;
            double t = (base + deckY * slope - heightOrigin) / denominator;
            if (t <= 0.0 || t >= bestT) continue;
            double x = deckX + t * deckDirX;
            double y = deckY + t * deckDirY;
            // A hit counts only inside the bounds rectangle when cleanedHull is set. Otherwise it
            // must lie inside the hull outline, and sampleDepth must report this same zone's
            // height there within 0.002, so a plane extended outside its own zone is rejected.
            if (cleanedHull ? x < layout.bounds[0] || x > layout.bounds[1]
                    || y < layout.bounds[2] || y > layout.bounds[3]
                    : !layout.containsPoint(x, y)
                    || Math.abs(layout.sampleDepth(x, y) - (base + slope * y)) > 0.002) {
                continue;
            }
            bestT = t;
            outHit[0] = (float)x;
            outHit[1] = (float)y;
        }
        if (outHit.length > 2) outHit[2] = (float)bestT;
        return Double.isFinite(bestT);
    }

    /**
     * These overloads pass false for each later option and finally null for the vessel, so the
     * rigging and ammo boxes are left out.
     */
    public static int traceShotSlot(int shipClass, boolean portSide, double originX, double originY, double originZ, double directionX, double directionY, double directionZ, double tilt, double heading, float[] hit, boolean hasImpact, float impactY) {
        return traceShotSlot(shipClass, portSide, originX, originY, originZ, directionX, directionY, directionZ, tilt, heading, hit, hasImpact, impactY, false);
    }

    public static int traceShotSlot(int shipClass, boolean portSide, double originX, double originY, double originZ, double directionX, double directionY, double directionZ, double tilt, double heading, float[] hit, boolean hasImpact, float impactY, boolean cleared) {
        return traceShotSlot(shipClass, portSide, originX, originY, originZ, directionX, directionY, directionZ, tilt, heading, hit, hasImpact, impactY, cleared, false);
    }

    public static int traceShotSlot(int shipClass, boolean portSide, double originX, double originY, double originZ, double directionX, double directionY, double directionZ, double tilt, double heading, float[] hit, boolean hasImpact, float impactY, boolean cleared, boolean includeRigging) {
        return traceShotSlot(shipClass, portSide, originX, originY, originZ, directionX, directionY, directionZ, tilt, heading, hit, hasImpact, impactY, cleared, includeRigging, false);
    }

    public static int traceShotSlot(int shipClass, boolean portSide, double originX, double originY, double originZ, double directionX, double directionY, double directionZ, double tilt, double heading, float[] hit, boolean hasImpact, float impactY, boolean cleared, boolean includeRigging, boolean includeMastRigging) {
        return traceShotSlot(shipClass, portSide, originX, originY, originZ, directionX, directionY, directionZ, tilt, heading, hit, hasImpact, impactY, cleared, includeRigging, includeMastRigging, false);
    }

    public static int traceShotSlot(int shipClass, boolean portSide, double originX, double originY, double originZ, double directionX, double directionY, double directionZ, double tilt, double heading, float[] hit, boolean hasImpact, float impactY, boolean cleared, boolean includeRigging, boolean includeMastRigging, boolean includeHelm) {
        return traceShotSlot(shipClass, portSide, originX, originY, originZ, directionX, directionY, directionZ, tilt, heading, hit, hasImpact, impactY, cleared, includeRigging, includeMastRigging, includeHelm, false);
    }

    public static int traceShotSlot(int shipClass, boolean portSide, double originX, double originY, double originZ, double directionX, double directionY, double directionZ, double tilt, double heading, float[] hit, boolean hasImpact, float impactY, boolean cleared, boolean includeRigging, boolean includeMastRigging, boolean includeHelm, boolean includeWheel) {
        return traceShotSlot(shipClass, portSide, originX, originY, originZ, directionX, directionY, directionZ, tilt, heading, hit, hasImpact, impactY, cleared, includeRigging, includeMastRigging, includeHelm, includeWheel, null);
    }

    // Returns the nearest deck target box hit by the ray in ship space, or -1.
    public static int traceShotSlot(int shipClass, boolean portSide, double originX, double originY, double originZ,
            double directionX, double directionY, double directionZ, double tilt, double heading, float[] hit,
            boolean hasImpact, float impactY, boolean cleared, boolean includeRigging, boolean includeMastRigging,
            boolean includeHelm, boolean includeWheel, Vessel vessel) {
        // Same heading-then-tilt transform as rayHitsSection. Boxes are tested in deck space, with
        // heightOrigin and heightDirection as the vertical axis.
        double cosHeading = Math.cos(heading);
        double sinHeading = Math.sin(heading);
        double cosTilt = Math.cos(tilt);
        double sinTilt = Math.sin(tilt);
        double sideOrigin = -originX * sinHeading + originZ * cosHeading;
        double sideDirection = -directionX * sinHeading + directionZ * cosHeading;
        double deckX = originX * cosHeading + originZ * sinHeading;
        double heightOrigin = -originY * sinTilt + sideOrigin * cosTilt;
        double deckY = originY * cosTilt + sideOrigin * sinTilt;
        double deckDirX = directionX * cosHeading + directionZ * sinHeading;
        double heightDirection = -directionY * sinTilt + sideDirection * cosTilt;
        double deckDirY = directionY * cosTilt + sideDirection * sinTilt;
        ShipLayout layout = getLayout(shipClass);
        // When an impact is known, hit must already hold its deck x and y. Boxes beyond the impact
        // surface are then excluded by starting bestT at the ray's crossing of that height.
        // Port-side traces use height 0.
        double surface = portSide ? 0.0 : hasImpact ? layout.sampleDepth(hit[0], hit[1]) : 0.0;
        double bestT = hasImpact && Math.abs(heightDirection) > 1.0E-9 ? (surface - heightOrigin) / heightDirection : Double.POSITIVE_INFINITY;
        // An impact behind the origin would clip everything, so it falls back to no limit.
        if (bestT <= 0.0) bestT = Double.POSITIVE_INFINITY;
        int bestSlot = -1;
        // Normally slots 0 to 7. cleared adds slot 8, and includeRigging instead takes 8 plus the
        // class's sail count, for example 11 for class 2.
        int baseSlots = includeRigging ? 8 + getSailCount(shipClass) : cleared ? 9 : 8;
        // These assignments run in order and each later one overrides the earlier ones. For
        // example, a port-side vessel with rigging modes sets the limit to 20 even when helm was
        // enabled.
        int lastSlot = includeMastRigging ? 12 : baseSlots;
        if (includeHelm && portSide) lastSlot = 13;
        if (includeWheel && !portSide) lastSlot = 14;
        if (portSide && vessel != null && vessel.riggingModes != 0) lastSlot = 20;
        // Only port-side traces on a vessel with a cannonball capacity add slot 20, the box above
        // the corner box.
        boolean hasAmmo = portSide && vessel != null && vessel.getCannonballCap() > 0;
        if (hasAmmo) lastSlot = 21;
        // A slot is tested only if it is enabled and on the requested side. Slots 1, 3, 4 and 12,
        // raised rigging and the reserve box belong to the port side. All others belong to the
        // other side.
        for (int slot = 0; slot < lastSlot; slot++) {
            int rigging = getRiggingSlot(slot);
            // A rigging slot whose two-bit mode is non-zero is tested as a small box at its
            // broadside mount instead of by its slot number.
            boolean raised = rigging >= 0 && vessel != null && vessel.getSlotMode(rigging) > 0;
            boolean reserveSlot = hasAmmo && slot == 20;
            if ((slot < baseSlots
                    || includeMastRigging && slot == 11
                    || includeHelm && slot == 12
                    || includeWheel && slot == 13
                    || raised
                    || reserveSlot)
                    && portSide == (slot == 1
                    || slot == 3
                    || slot == 4
                    || slot == 12
                    || raised
                    || reserveSlot)) {
                double posX = deckX;
                double posY = deckY;
                double dirX = deckDirX;
                double dirY = deckDirY;
                double minX;
                double maxX;
                double minY;
                double maxY;
                double minZ;
                double maxZ;
                if (raised) {
                    float mastX = getBroadsideX(layout, rigging);
                    float mastY = getBroadsideY(layout, rigging);
                    double radius = shipClass >= 2 ? 0.44 : 0.32;
                    minX = mastX - 0.095;
                    maxX = mastX + 0.095;
                    minY = mastY - radius;
                    maxY = mastY + radius;
                    minZ = 0.07500000476837157;
                    maxZ = 0.47500000476837156;
                } else if (slot <= 1) {
                    // Hinged box: move the ray into the frame rotated by the opening angle.
                    double footprint = shipClass >= 2 ? 0.95 : 0.76;
                    // The box is rotated about a hinge 0.085 past the bow end by impactY × 1.45
                    // radians, so impactY 1 opens it by 1.45 rad. Slots 0 and 1 share this box and
                    // differ only by side.
                    double angle = impactY * 1.45;
                    double cos = Math.cos(angle);
                    double sin = Math.sin(angle);
                    double hingeX = deckX + footprint / 2.0;
                    double hingeY = deckY - layout.bounds[3] - 0.085;
                    posX = hingeX * cos - hingeY * sin;
                    posY = hingeX * sin + hingeY * cos;
                    dirX = deckDirX * cos - deckDirY * sin;
                    dirY = deckDirX * sin + deckDirY * cos;
                    minX = -0.045;
                    maxX = footprint + 0.045;
                    minY = -0.06;
                    maxY = 0.06;
                    minZ = 0.03;
                    maxZ = 1.62;
                } else if (slot == 3 || slot == 4) {
                    // Slot 3 uses blocked rectangle 1 and slot 4 uses rectangle 0, so the layout
                    // must define at least two.
                    double[] blocked = layout.blockedRects[slot == 3 ? 1 : 0];
                    minX = blocked[0];
                    maxX = blocked[1];
                    minY = blocked[2];
                    maxY = blocked[3];
                    minZ = 0.05;
                    maxZ = slot == 3 ? 0.9 : 0.65;
                } else if (slot == 12) {
                    minX = layout.bounds[1] - 0.72;
                    maxX = layout.bounds[1];
                    minY = layout.bounds[3] - 0.51;
                    maxY = layout.bounds[3];
                    minZ = 0.0;
                    maxZ = hasAmmo ? 1.285 : 1.29;
                } else if (reserveSlot) {
                    minX = layout.bounds[1] - 0.715;
                    maxX = layout.bounds[1] - 0.012;
                    minY = layout.bounds[3] - 0.493;
                    maxY = layout.bounds[3] - 0.037;
                    minZ = 1.285;
                    maxZ = 1.7;
                } else if (slot == 13) {
                    boolean compactHull = getHullTier(shipClass) == 1;
                    double helmY = layout.length * (compactHull ? 0.448F : 0.433F);
                    minX = compactHull ? -0.37 : -0.63;
                    maxX = compactHull ? 0.26 : 0.47;
                    minY = helmY - (compactHull ? 0.142 : 0.24);
                    maxY = layout.length * 0.465F + 0.13;
                    minZ = layout.sampleDepth(0.0, helmY);
                    maxZ = minZ + (compactHull ? 0.43 : 0.69);
                } else if (slot == 8) {
                    double foreY = layout.length * 0.395;
                    minX = -0.35;
                    maxX = 0.35;
                    minY = foreY - 0.35;
                    maxY = foreY + 0.35;
                    minZ = layout.sampleDepth(0.0, foreY);
                    maxZ = minZ + 0.46;
                } else if (slot == 11) {
                    boolean largeHull = shipClass >= 2;
                    double foreY = getFoldStart(shipClass);
                    double lateralY = foreY + getSpreadFactor(shipClass);
                    maxX = largeHull ? 0.47 : 0.37;
                    minX = -maxX;
                    minY = lateralY - 0.06;
                    maxY = lateralY + 0.06;
                    minZ = layout.sampleDepth(0.0, foreY);
                    maxZ = getMaxRange(shipClass) + (largeHull ? 0.84 : 0.76);
                } else if (slot >= 9) {
                    double gunY = slot == 9
                            ? (shipClass == 1 ? -1.875 : -7.375) : 10.125;
                    minX = -0.24;
                    maxX = 0.24;
                    minY = gunY - 0.22;
                    maxY = gunY + 0.22;
                    minZ = layout.sampleDepth(0.0, gunY) + 0.05;
                    maxZ = minZ + 1.65;
                } else {
                    // The remaining slots use mount points: slot 2 uses mount 6, slot 5 mount 0,
                    // slot 6 mount 1 and slot 7 mount 2.
                    int mount = slot == 2 ? 6 : slot == 5 ? 0 : slot == 6 ? 1 : 2;
                    double[] point = layout.mountPoints[mount];
                    if (slot == 2) {
                        minX = point[0] - 0.16;
                        maxX = point[0] + 0.16;
                        minY = point[1] - 0.16;
                        maxY = point[1] + 0.16;
                        minZ = 0.67;
                        maxZ = 1.4;
                    } else if (slot == 5) {
                        minX = -0.44;
                        maxX = 0.44;
                        minY = layout.getMidDeckY() - 0.2;
                        maxY = layout.getMidDeckY() + 0.2;
                        minZ = layout.bowOffset + 0.45;
                        maxZ = layout.bowOffset + 1.4;
                    } else if (slot == 6) {
                        minX = -0.26;
                        maxX = 0.26;
                        minY = point[1] + 0.39;
                        maxY = point[1] + 0.65;
                        minZ = 0.05;
                        maxZ = 1.7;
                    } else {
                        minX = point[0] - 0.13;
                        maxX = point[0] + 0.13;
                        minY = point[1] - 0.38;
                        maxY = point[1] + 0.38;
                        minZ = -layout.sternOffset - 0.45;
                        maxZ = 0.4;
                    }
                }
                // Slab test against the box, clipped to the nearest hit so far.
                double entry = 0.0;
                // Starting exit at bestT lets only boxes nearer than the best hit so far, or the
                // impact surface, succeed.
                double exit = bestT;
                for (int axis = 0; axis < 3; axis++) {
                    double origin = axis == 0 ? posX : axis == 1 ? posY : heightOrigin;
                    double velocity = axis == 0 ? dirX : axis == 1 ? dirY : heightDirection;
                    double min = axis == 0 ? minX : axis == 1 ? minY : minZ;
                    double max = axis == 0 ? maxX : axis == 1 ? maxY : maxZ;
                    // When the ray is parallel to this axis, it misses unless the origin already
                    // lies between the two faces.
                    if (Math.abs(velocity) < 1.0E-9) {
                        if (origin < min || origin > max) {
                            exit = -1.0;
                            break;
                        }
                    } else {
                        double first = (min - origin) / velocity;
                        double second = (max - origin) / velocity;
                        entry = Math.max(entry, Math.min(first, second));
                        exit = Math.min(exit, Math.max(first, second));
                    }
                }
                // Entry must be strictly positive, so a box that contains the ray origin is not
                // reported.
                if (entry > 0.0 && entry <= exit && entry < bestT) {
                    bestT = entry;
                    bestSlot = slot;
                }
            }
        }
        return bestSlot;
    }

    /**
     * Starts from the vessel-bound height of the order, or from 0.3 below the water surface for
     * detached orders. Action and tag adjustments then follow.
     */
    public float getOrderRange(Order order) {
        Vessel vessel = this.findShip(order.vesselId);
        float range;
        if (isMovingOrder(order) && vessel != null) {
            range = this.getVesselZ(vessel) + this.computeOrderWorldY(vessel, order);
        } else {
            range = this.windModel.waterHeight(this.simTime, this.getOrderWorldX(order), this.getOrderWorldY(order)) - 0.3F;
        }

        float phase = this.getOrderProgress(order);
        float diffusion;
        // Action 1 starts at least 0.7 lower, or lower by the vessel's height above water if that
        // is more, and rises as progress goes from 0 to 1.
        if (order.action == 1) {
            diffusion = Math.max(0.7F, vessel == null ? 0F : this.getVesselZ(vessel) - this.windModel.waterHeight(this.simTime, this.getOrderWorldX(order), this.getOrderWorldY(order)));
            range -= diffusion * (1F - phase);
        }

        // Action 2 begins at the vessel's height and moves to the computed height as progress
        // reaches 1.
        if (order.action == 2 && vessel != null) {
            range += (this.getVesselZ(vessel) - range) * (1F - phase);
        }

        // A tagged order is pulled toward minus its level by the fraction level / 1.25, capped at
        // 1. With level 0.5 and range 1.0, the fraction is 0.4 and the range becomes 1.0 + 0.4 ×
        // (-1.5) = 0.4.
        if (order.tag != 0) {
            diffusion = this.getOrderLevel(order);
            range += Math.min(1F, diffusion / 1.25F) * (-diffusion - range);
        }

        return range;
    }

    /**
     * The reported progress advances by sim time past the snapshot tick divided by a duration:
     * 2.25 s for action 10, 1 s for action 2, otherwise 1.2 s. From level 28, action 10 takes 0.9
     * s and action 14 takes 0.6 s. Example: progress 0.5 and 0.3 s past the tick at 1.2 s gives
     * 0.75.
     */
    public float getOrderProgress(Order order) {
        Snapshot snap = this.getCurrentSnapshot();
        float speed = order.action == 10 ? 2.25F : (order.action == 2 ? 1F : 1.2F);
        if (snap != null && snap.level >= 28) {
            if (order.action == 10) {
                speed = 0.90000004F;
            } else if (order.action == 14) {
                speed = 0.6F;
            }
        }

        if (isRamOrder(order)) {
            Vessel vessel = this.findShip(order.vesselId);
            // Ram orders advance with blendElapsed, which is at most 0.25 s, over 4.8 s for large
            // hulls or 2.7 s otherwise. This is capped at 1.
            float ramDelay = vessel != null && vessel.classIndex >= 2 ? 4.8F : 2.7F;
            return Math.min(1F, order.progress + this.blendElapsed / ramDelay);
        } else {
            return Math.min(1F, order.progress + (snap == null ? 0F : Math.max(0F, this.simTime - (float)snap.tick * 0.05F)) / speed);
        }
    }

    /**
     * Subtracts progress × totalTicks from the snapshot tick. Progress 0.25 of 40 ticks at tick
     * 100 gives 90.
     */
    public int getOrderEtaTick(Order order, int totalTicks) { Snapshot snap = this.getCurrentSnapshot(); return snap == null ? -1 : snap.tick - Math.round(order.progress * (float)totalTicks); }
    public boolean hasOrder() { return this.getCurrentOrder() != null; }
    public int getCurrentMode() { Order order = this.getCurrentOrder(); return order == null ? 2 : order.mode; }
    public int getCurrentOrderKind() { Order order = this.getCurrentOrder(); return order == null ? 0 : order.kind; }
    public int getCurrentVesselId() { Order order = this.getCurrentOrder(); return order == null ? 0 : order.vesselId; }
    /**
     * Reads the newest published snapshot, not the latched one, and skips the freshness check. It
     * can therefore differ from getCurrentVesselId during a frame.
     */
    public int getPreviousVesselId() { Snapshot snap = this.current; Order order = snap == null ? null : findOrderIn(snap, snap.orderId); return order == null ? 0 : order.vesselId; }
    public int getOrderIndex() { return this.getCurrentOrderId(); }
    public int getOrderSlot() { Order order = this.getCurrentOrder(); return order == null ? -1 : order.slot; }
    public float getOrderCurrentX() { Order order = this.getCurrentOrder(); return order == null ? 0F : this.getOrderX(order); }
    public float getOrderCurrentY() { Order order = this.getCurrentOrder(); return order == null ? 0F : this.getOrderY(order); }
    private Vessel findCurrentVessel() { return this.findShip(this.getCurrentVesselId()); }
    public Vessel getActiveVessel() { return this.findCurrentVessel(); }
    public boolean hasActiveVessel() { return this.findCurrentVessel() != null; }
    public int getActiveVesselId() { Vessel vessel = this.findCurrentVessel(); return vessel == null ? 0 : vessel.id; }
    public float getActiveVesselX() { Vessel vessel = this.findCurrentVessel(); return vessel == null ? 0F : this.getVesselX(vessel); }
    public float getActiveVesselY() { Vessel vessel = this.findCurrentVessel(); return vessel == null ? 0F : this.getVesselY(vessel); }
    public float getActiveVesselHeading() { Vessel vessel = this.findCurrentVessel(); return vessel == null ? 0F : this.getVesselHeading(vessel); }
    public float getActiveVesselTilt() { Vessel vessel = this.findCurrentVessel(); return vessel == null ? 0F : this.getVesselTilt(vessel); }
    public float getActiveVesselSway() { Vessel vessel = this.findCurrentVessel(); return vessel == null ? 0F : this.getVesselSway(vessel); }
    public float getActiveVesselSpeed() { Vessel vessel = this.findCurrentVessel(); return vessel == null ? 0F : vessel.speed; }
    public float getActiveVesselHealth() { Vessel vessel = this.findCurrentVessel(); return vessel == null ? 0F : vessel.health; }
    public int getActiveVesselPower() { Vessel vessel = this.findCurrentVessel(); return vessel == null ? 0 : vessel.power; }
    public int getActiveVesselHull() { Vessel vessel = this.findCurrentVessel(); return vessel == null ? 0 : vessel.hull; }

    public MaritimeWorld() {
        this(System::nanoTime);
    }

    /**
     * The wake ring is allocated as 128 records × 8 floats = 1024. The wind model is given this
     * world at construction.
     */
    MaritimeWorld(LongSupplier clock) {
        this.windModel = new WindModel(this);
        this.wakeHistory = new float[1024];
        this.trackedIds = new int[8];
        this.trackedTimes = new float[8];
        this.clock = clock;
    }

    /**
     * Synchronized with publishSnapshot, so a publish cannot interleave with the reset. Wake
     * history and slot ownership are cleared along with the clocks.
     */
    public synchronized void clear() {
        this.current = null;
        this.previous = null;
        this.sequenceCounter = 0;
        this.blendElapsed = 0F;
        this.simTime = 0F;
        this.interpolation = 0F;
        this.historyCount = 0;
        this.historyHead = 0;
        Arrays.fill(this.trackedIds, 0);
    }

    /**
     * One published world state. Its older link is cut when it becomes that older state, so chains
     * never exceed two snapshots. createdAt drives freshness and blendStart drives interpolation.
     */
    static final class Snapshot {
        final int tick;
        final int orderId;
        final int level;
        final boolean active;
        final Vessel[] vessels;
        final Order[] orders;
        final Trim[] trims;
        final Route route;
        final Hold hold;
        final Chart chart;
        final List<Squall> squalls;
        final BeaconSet beaconSet;
        final List<TrackedShip> trackedShips;
        final List<Barrel> barrels;
        final Contract contract;
        final Crate crate;
        final Rigging rigging;
        final Reefback[] reefbacks;
        final Harbor harbor;
        final Loadout loadout;
        final long createdAt;
        final long blendStart;
        final Snapshot previous;

        Snapshot(int tick, int orderId, boolean active, Vessel[] vessels, Order[] orders, Trim[] trims, Route route, Hold hold, Chart chart, List<Squall> squalls, BeaconSet beaconSet, List<TrackedShip> trackedShips, List<Barrel> barrels, Contract contract, Crate crate, Rigging rigging, Reefback[] reefbacks, Harbor harbor, Loadout loadout, Snapshot previous, int level, long createdAt, long blendStart) {
            this.tick = tick;
            this.orderId = orderId;
            this.active = active;
            this.vessels = vessels;
            this.orders = orders;
            this.trims = trims;
            this.route = route;
            this.hold = hold;
            this.chart = chart;
            this.squalls = squalls;
            this.beaconSet = beaconSet;
            this.trackedShips = trackedShips;
            this.barrels = barrels;
            this.contract = contract;
            this.crate = crate;
            this.rigging = rigging;
            this.reefbacks = reefbacks;
            this.harbor = harbor;
            this.loadout = loadout;
            this.previous = previous;
            this.level = level;
            this.createdAt = createdAt;
            this.blendStart = blendStart;
        }
    }

    /**
     * Flag bits: 1 hostile, 2 flagged (hasFlaggedShip), 4 surveying.
     */
    public static final class TrackedShip {
        public final int vesselId;
        public final float posX;
        public final float posY;
        public final float heading;
        public final float size;
        public final float phase;
        public final int crewCount;
        public final int shipClass;
        public final int flags;
        public final int cargoLoad;
        public final int gunCount;

        TrackedShip(int vesselId, float posX, float posY, float heading, float size, float phase, int crewCount, int shipClass, int flags, int cargoLoad, int gunCount) {
            this.vesselId = vesselId;
            this.posX = posX;
            this.posY = posY;
            this.heading = heading;
            this.size = size;
            this.phase = phase;
            this.crewCount = crewCount;
            this.shipClass = shipClass;
            this.flags = flags;
            this.cargoLoad = cargoLoad;
            this.gunCount = gunCount;
        }
        public boolean isHostile() {
            return (this.flags & 1) != 0;
        }

        public boolean isSurveying() {
            return (this.flags & 4) != 0;
        }
    }

    /**
     * Mutable plain record. The meaning of mode, kind and action comes from the tests in the world
     * methods, such as mode 0 with kind 8 for fire orders and actions 12 and 13 for ram orders.
     */
    public static final class Order {
        public int orderId;
        public int vesselId;
        public int mode;
        public int kind;
        public int slot;
        public int sequence;
        public float x;
        public float y;
        public float heading;
        public int altKind;
        public int action;
        public float progress;
        public int tag;
        public int sideKind;
        public int sideIndex;
        public float weight;
        public int delayTicks;
        public int durationTicks;

        public Order() {
        }
    }

    static final class BeaconSet {
        final List<Beacon> beacons;
        final int cols;
        final int rows;

        BeaconSet(Beacon[] beacons, int cols, int rows) {
            // The beacon array is cloned before wrapping, so later writes to the caller's array do
            // not change the set.
            this.beacons = Collections.unmodifiableList(Arrays.asList(beacons.clone()));
            this.cols = cols;
            this.rows = rows;
        }
    }

    public static final class Beacon {
        public final int id;
        public final float posX;
        public final float posY;
        public final float radius;
        public final float range;
        public final float strength;
        public final int tier;

        Beacon(int id, float posX, float posY, float radius, float range, float strength, int tier) {
            this.id = id;
            this.posX = posX;
            this.posY = posY;
            this.radius = radius;
            this.range = range;
            this.strength = strength;
            this.tier = tier;
        }
    }

    public static final class Squall {
        public final int kind;
        public final float posX;
        public final float posY;
        public final float radius;
        public final float strength;
        public final float turnRate;
        public final float speed;

        Squall(int kind, float posX, float posY, float radius, float strength, float turnRate, float speed) {
            this.kind = kind;
            this.posX = posX;
            this.posY = posY;
            this.radius = radius;
            this.strength = strength;
            this.turnRate = turnRate;
            this.speed = speed;
        }

        public String name() {
            return this.kind == 1 ? "Sarim squall" : "Karamja squall";
        }
    }

    static final class Chart {
        final List<Channel> channels;
        final List<Shoal> shoals;
        final Shelter shelter;

        /**
         * Both arrays are cloned and wrapped read-only, so the chart cannot change after
         * publishing.
         */
        Chart(Channel[] channels, Shoal[] shoals, Shelter shelter) {
            this.channels = Collections.unmodifiableList(Arrays.asList(channels.clone()));
            this.shoals = Collections.unmodifiableList(Arrays.asList(shoals.clone()));
            this.shelter = shelter;
        }
    }

    public static final class Shelter {
        public final int vesselId;
        public final int occupants;
        private final int flags;

        Shelter(int vesselId, int occupants, int flags) {
            this.vesselId = vesselId;
            this.occupants = occupants;
            this.flags = flags;
        }

        /**
         * Bit 1 means open and bit 2 means blocked. canUseShelter rejects blocked shelters.
         */
        public boolean isOpen() {
            return (this.flags & 1) != 0;
        }

        public boolean isBlocked() {
            return (this.flags & 2) != 0;
        }
    }

    public static final class Channel {
        public final int id;
        public final int width;
        public final int depth;
        private final Waypoint[] waypoints;

        Channel(int id, int width, int depth, Waypoint[] waypoints) {
            this.id = id;
            this.width = width;
            this.depth = depth;
            this.waypoints = waypoints.clone();
        }

        public int size() {
            return this.waypoints.length;
        }

        /**
         * An out-of-range index returns null instead of throwing.
         */
        public Waypoint getWaypoint(int index) {
            return index >= 0 && index < this.waypoints.length ? this.waypoints[index] : null;
        }

        public String name() {
            return this.id == 1 ? "Sarim Outer Roads" : "Karamja East Sound";
        }

        /**
         * Counts waypoints whose state is exactly 0.
         */
        public int countClearWaypoints() {
            int count = 0;

            for (Waypoint waypoint : this.waypoints) {
                if (waypoint.state == 0) {
                    ++count;
                }
            }

            return count;
        }
    }

    public static final class Shoal {
        public final int id;
        public final int gridX;
        public final int gridY;
        public final int variant;
        public final int depthPercent;

        Shoal(int id, int gridX, int gridY, int variant, int depthPercent) {
            this.id = id;
            this.gridX = gridX;
            this.gridY = gridY;
            this.variant = variant;
            this.depthPercent = depthPercent;
        }
    }

    public static final class Wreck {
        public final int id;
        public final float posX;
        public final float posY;
        public final boolean looted;

        Wreck(int id, float posX, float posY, boolean looted) {
            this.id = id;
            this.posX = posX;
            this.posY = posY;
            this.looted = looted;
        }
    }

    public static final class Rigging {
        public final int id;
        public final int flags;
        public final int strength;
        public final int length;
        public final int bowLine;
        public final int sternLine;
        public final int spare;
        private final int packedStates;

        Rigging(int id, int flags, int strength, int length, int bowLine, int sternLine, int spare, int packedStates) {
            this.id = id;
            this.flags = flags;
            this.strength = strength;
            this.length = length;
            this.bowLine = bowLine;
            this.sternLine = sternLine;
            this.spare = spare;
            this.packedStates = packedStates;
        }

        public boolean isTaut() {
            return (this.flags & 1) != 0;
        }

        /**
         * Reads byte index from the packed int. 0x0A0B0C0D at index 1 gives 0x0C. Indexes 0 to 3
         * cover all four bytes.
         */
        public int getPackedByte(int index) {
            return this.packedStates >>> index * 8 & 255;
        }
    }

    public static final class Reefback {
        public final int id;
        public final int groupId;
        public final int kind;
        public final int ageTicks;
        public final int flags;
        public final int bonus;
        public final int riding;
        public final float posX;
        public final float posY;
        public final float heading;
        private final int rideIndex;

        /**
         * For kind 4, a non-zero rideCode packs the riding state and index: codes 1 to 101 give
         * riding 1 with index code - 1, and codes 102 and up give riding 2 with index code - 102,
         * so 150 gives index 48. For kind 2 the code is stored as bonus instead.
         */
        Reefback(int id, int groupId, float posX, float posY, float heading, int kind, int ageTicks, int flags, int rideCode) {
            this.id = id;
            this.groupId = groupId;
            this.posX = posX;
            this.posY = posY;
            this.heading = heading;
            this.kind = kind;
            this.ageTicks = ageTicks;
            this.flags = flags;
            this.bonus = kind == 2 ? rideCode : 0;
            if (kind == 4 && rideCode != 0) {
                if (rideCode < 102) {
                    this.riding = 1;
                    this.rideIndex = rideCode - 1;
                } else {
                    this.riding = 2;
                    this.rideIndex = rideCode - 102;
                }
            } else {
                this.rideIndex = 0;
                this.riding = 0;
            }
        }

        public String getDisplayName() {
            return this.id == 0 ? "Sarim Reefback" : "Karamja Reefback";
        }

        public boolean hasFlag(int mask) {
            return (this.flags & mask) != 0;
        }
    }

    public static final class Berth {
        public final int id;
        public final int mark;
        public final int flags;

        Berth(int id, int mark, int flags) {
            this.id = id;
            this.mark = mark;
            this.flags = flags;
        }

        /**
         * The mark 65535 means no mark is assigned.
         */
        public boolean isAssigned() {
            return this.mark != 65535;
        }

        public boolean hasFlag(final int mask) {
            return (this.flags & mask) != 0;
        }
    }

    /**
     * Bundles the berths with harbor-wide count and open state. EMPTY_HARBOR stands in whenever
     * the snapshot is stale.
     */
    static final class Harbor {
        static final Harbor EMPTY_HARBOR;
        final Berth[] berths;
        final int count;
        final boolean open;

        Harbor(Berth[] berths, int count, boolean open) {
            this.berths = berths;
            this.count = count;
            this.open = open;
        }

        static {
            EMPTY_HARBOR = new Harbor(new Berth[0], 0, false);
        }
    }

    /**
     * Bundles wrecks and upgrades. EMPTY_LOADOUT keeps getWrecks and getUpgrades non-null while
     * stale.
     */
    static final class Loadout {
        static final Loadout EMPTY_LOADOUT;
        final Wreck[] wrecks;
        final Upgrade[] upgrades;

        Loadout(Wreck[] wrecks, Upgrade[] upgrades) {
            this.wrecks = wrecks;
            this.upgrades = upgrades;
        }

        static {
            EMPTY_LOADOUT = new Loadout(new Wreck[0], new Upgrade[0]);
        }
    }

    public static final class Upgrade {
        public final int id;
        public final int tier;
        public final int kind;
        public final int percent;

        Upgrade(int id, int tier, int kind, int percent) {
            this.id = id;
            this.tier = tier;
            this.kind = kind;
            this.percent = percent;
        }
    }

    public static final class Contract {
        public final int id;
        public final int kind;
        public final int stage;
        public final int rewardA;
        public final int rewardB;
        public final int flags;
        public final int penalty;
        public final int timeLimit;
        public final int spare;

        Contract(int id, int kind, int stage, int rewardA, int rewardB, int flags, int penalty, int timeLimit, int spare) {
            this.id = id;
            this.kind = kind;
            this.stage = stage;
            this.rewardA = rewardA;
            this.rewardB = rewardB;
            this.flags = flags;
            this.penalty = penalty;
            this.timeLimit = timeLimit;
            this.spare = spare;
        }

        /**
         * Bit 64 of the flags is the bonus flag.
         */
        public boolean hasBonusFlag() { return this.hasFlag(64); }

        public boolean isSurveyKind() { return this.kind == 1 || this.kind == 2; }

        /**
         * Stages 1 to 4 inclusive are in range. describeStage names stages 3 and 4, and the others
         * by contract kind.
         */
        public boolean isInRange() { return this.stage >= 1 && this.stage <= 4; }

        public String name() { return kindName(this.kind); }

        public String describeStage() {
            return this.stage == 3 ? "Your ship" : (this.stage == 4 ? "Return berth" : (this.isSurveyKind() ? "Survey hatch" : "Patrol barrel"));
        }

        public boolean hasFlag(final int mask) { return (this.flags & mask) != 0; }

        public static String kindName(int k) {
            switch (k) {
                case 1:
                    return "Sarim Wreck Survey";
                case 2:
                    return "Karamja Wreck Survey";
                case 3:
                    return "Sarim Supply Patrol";
                case 4:
                    return "Karamja Supply Patrol";
                default:
                    return "Exploration Voyages";
            }
        }
    }

    public static final class Crate {
        public final int id;
        public final int flags;
        public final int weight;
        public final int value;
        public final int capacity;
        public final int spoilTicks;
        public final int reserve;
        public final int flagMask;

        Crate(int id, int flags, int weight, int value, int capacity, int spoilTicks, int reserve, int flagMask) {
            this.id = id;
            this.flags = flags;
            this.weight = weight;
            this.value = value;
            this.capacity = capacity;
            this.spoilTicks = spoilTicks;
            this.reserve = reserve;
            this.flagMask = flagMask;
        }

        /**
         * Bit 1 of flags marks fragile, while hasFlag tests the separate flagMask field.
         */
        public boolean isFragile() {
            return (this.flags & 1) != 0;
        }

        public boolean hasFlag(int mask) {
            return (this.flagMask & mask) != 0;
        }

        public static String crateName(int kind) {
            switch (kind) {
                case 1:
                    return "Recovered dock crate";
                case 2:
                    return "Cannonball crate";
                case 3:
                    return "Timber crate";
                case 4:
                    return "Ration crate";
                default:
                    return "";
            }
        }
    }

    public static final class Hold {
        public final int cargoCount;
        public final int cargoFill;
        public final int cargoTypeId;
        public final int waterLevel;
        public final int holdKind;
        public final int reserve;
        private final int flags;

        Hold(int cargoCount, int cargoFill, int cargoTypeId, int waterLevel, int holdKind, int flags, int reserve) {
            this.cargoCount = cargoCount;
            this.cargoFill = cargoFill;
            this.cargoTypeId = cargoTypeId;
            this.waterLevel = waterLevel;
            this.holdKind = holdKind;
            this.flags = flags;
            this.reserve = reserve;
        }

        public boolean isLeaking() { return (this.flags & 1) != 0; }

        public boolean isSealed() { return (this.flags & 2) != 0; }

        public boolean hasCrew() { return (this.flags & 4) != 0; }

        public CargoType getCargoType() { return MaritimeWorld.getCargoType(this.cargoTypeId); }

        /**
         * The paired cargo group applies only for hold kinds 2 and 3 with a known cargo type.
         * Otherwise it is 0.
         */
        public int getCargoGroup() {
            CargoType type = this.getCargoType();
            return type != null && (this.holdKind == 2 || this.holdKind == 3) ? type.pairedGroup : 0;
        }
    }

    public static final class Route {
        public final int id;
        public final int score;
        public final Wind terrain;
        private final int[] steps;

        /**
         * Steps are cloned. Each step packs x in the high 16 bits and y in the low 16, so
         * 0x00100020 means x 16, y 32. The unsigned shift keeps x non-negative.
         */
        Route(int id, int[] steps, int score, Wind terrain) {
            this.id = id;
            this.steps = steps.clone();
            this.score = score;
            this.terrain = terrain;
        }

        public int size() {
            return this.steps.length;
        }

        public int getStepX(int index) {
            return this.steps[index] >>> 16;
        }

        public int getStepY(int index) {
            return this.steps[index] & 65535;
        }
    }

    public static final class Barrel {
        public final int id;
        public final int kind;
        public final int cannonballCount;
        public final int repairCount;
        public final int vesselId;
        public final int group;
        public final int amountPercent;
        public final float posX;
        public final float posY;

        Barrel(int id, int kind, float posX, float posY, int cannonballCount, int repairCount, int vesselId, int group, int amountPercent) {
            this.id = id;
            this.kind = kind;
            this.posX = posX;
            this.posY = posY;
            this.cannonballCount = cannonballCount;
            this.repairCount = repairCount;
            this.vesselId = vesselId;
            this.group = group;
            this.amountPercent = amountPercent;
        }

        public String name() {
            if (this.kind == 2) {
                return "Cannonball barrel";
            } else if (this.kind == 3) {
                return "Repair-board barrel";
            } else {
                return "Mixed stores barrel";
            }
        }

        /**
         * Needed when the barrel carries cannonballs the vessel is short of, or repair boards it
         * is short of. A null vessel never needs it.
         */
        public boolean isNeededBy(Vessel vessel) {
            if (vessel == null) {
                return false;
            } else {
                return this.cannonballCount > 0 && vessel.getCannonballsLoaded() < vessel.getCannonballCap()
                        || this.repairCount > 0 && vessel.getRepairLoaded() < vessel.getRepairCap();
            }
        }
    }

    /**
     * Mutable vessel record. Several int fields are bitfields read through the accessors below:
     * stateFlags, sail and rigging modes two bits per slot, and single-bit sail, damage and
     * steering masks.
     */
    public static final class Vessel {
        public int id;
        public String displayName = "";
        public int classIndex;
        public float x;
        public float y;
        public float heading;
        public float tilt;
        public float sway;
        public float speed;
        public float health;
        public float crew;
        public float floatHeight;
        public float sailTrim;
        public float rudderTrim;
        public float bearing;
        public float targetSailTrim;
        public float targetRudderTrim;
        public float wakeDriftX;
        public float wakeDriftY;
        public float velocityX;
        public float velocityY;
        public float rollRate;
        public int anchorState;
        public int cargoState;
        public int allegiance;
        public int crewState;
        public int mainSlotMode;
        public boolean visible = true;
        public boolean selected;
        public boolean highlighted;
        public int turnCounter;
        public int ownerId;
        public int stateFlags;
        public int primaryGuns;
        public int secondaryGuns;
        public int cannonCooldown;
        public int reloadTicks;
        public int boardingTicks;
        public int repairTicks;
        public int fireTicks;
        public int anchorProgress;
        public int anchorDepth;
        public int anchorMotion;
        public int cargoLow;
        public int cargoMid;
        public int cargoHigh;
        int steeringFlags;
        int riggingModes;
        int riggingFlags;
        int targetId = -1;
        int sailModes;
        int raisedSails;
        int reefedSails;
        int cannonballsLoaded;
        int cannonballCap;
        int repairLoaded;
        int repairCap;
        int damageFlags;
        public int tier;
        public int power;
        public int hull;
        public int crewMax;
        public int spawnTick;
        public int syncTick;
        DeckSlot[] deckSlots;
        /** Decoded from the snapshot (MaritimeCodec); wind and sea push the hull by morale and fatigue. */
        public float morale;
        public float fatigue;
        public float crewFill;
        public int gunState;
        public int startMode;
        public boolean docked;
        public boolean boarding;
        public int lastUpdate;
        public int hitPoints;
        public int maxHitPoints;
        public int combatFlags;
        public int portCharge;
        public int starboardCharge;
        public int gunCount;
        public int gunCaliber;
        public int statusFlags;
        public int leakCount;
        public int bilgeLevel;
        public int bailerCount;
        public int hullDamageBits;
        public int patchedSections;
        public int patchTarget = -1;
        public int reload;
        public int sideKind;
        public int capstanProgress;
        public int capstanCrew;
        public int capstanState;
        public int liveryBow;
        public int liveryAccent;
        public int liveryMast;
        public int liveryFlags;

        public Vessel() {
        }

        public DeckSlot getSlot(int i) {
            return this.deckSlots != null && i >= 0 && i < this.deckSlots.length ? this.deckSlots[i] : null;
        }

        public boolean isSeaworthy() {
            return (this.stateFlags & 1) != 0;
        }

        public boolean isAnchored() {
            return (this.stateFlags & 2) != 0;
        }

        public boolean isFleeing() {
            return (this.stateFlags & 4) != 0;
        }

        /**
         * Slots 0 to 2 exist only up to the class's sail count, while slots 3 and 4 always exist.
         * Class 0 therefore has valid slots 0, 3 and 4.
         */
        public boolean isSlotValid(int i) { return i >= 0 && i < 5 && (i >= 3 || i < MaritimeWorld.getSailCount(this.classIndex)); }

        /**
         * Two bits per slot. sailModes 0b1000 gives slot 1 mode 2.
         */
        public int getSailMode(int i) {
            return this.isSlotValid(i) ? this.sailModes >>> 2 * i & 3 : 0;
        }

        public boolean isSailRaised(int i) { return this.isSlotValid(i) && (this.raisedSails & 1 << i) != 0; }
        public boolean isSailReefed(int i) { return this.isSlotValid(i) && (this.reefedSails & 1 << i) != 0; }
        public boolean hasSailModes() { return this.sailModes != 0; }
        public int getCannonballsLoaded() { return this.cannonballsLoaded; }
        public int getCannonballCap() { return this.cannonballCap; }
        public int getRepairLoaded() { return this.repairLoaded; }
        public int getRepairCap() { return this.repairCap; }
        public boolean isListing() { return (this.damageFlags & 1) != 0; }
        public boolean isOnFire() { return (this.damageFlags & 2) != 0; }
        /**
         * Two bits per rigging slot from 0 to 5. traceShotSlot treats any non-zero mode as a
         * raised, targetable mount.
         */
        public int getSlotMode(int i) { return i >= 0 && i < 6 ? this.riggingModes >>> 2 * i & 3 : 0; }
        public boolean hasSlotFlag(int i) { return i >= 0 && i < 6 && (this.riggingFlags & 1 << i) != 0; }
        public int getTargetId() { return this.targetId; }
        public boolean isSunk() { return (this.stateFlags & 8) != 0; }
        public boolean isEnemy() { return this.allegiance == 1; }
        public boolean isSteerable() { return (this.steeringFlags & 1) != 0; }
        public boolean isRamming() { return this.isSteerable() && (this.steeringFlags & 2) != 0; }
        /**
         * Packs three 3-bit fields: low 3, mid 1 and high 2 give 3 | 8 | 128 = 139.
         */
        public int getPackedCargo() { return this.cargoLow | this.cargoMid << 3 | this.cargoHigh << 6; }
        /**
         * Side 3 selects the primary guns. Every other side value selects the secondary guns.
         */
        public int getGunCount(int side) { return side == 3 ? this.primaryGuns : this.secondaryGuns; }
    }

    /**
     * The base values are the targets from the snapshot. The current values are the blend start,
     * which publishSnapshot overwrites from the previous snapshot's matching trim.
     */
    public static final class Trim {
        public static final int KIND_SAIL = 0;
        public static final int KIND_RUDDER = 1;
        public static final int KIND_HULL = 2;
        public final int id;
        public final int group;
        public final int phase;
        public final float baseA;
        public final float baseB;
        public final float baseC;
        private float currentA;
        private float currentB;
        private float currentC;

        Trim(int id, int group, float baseA, float baseB, float baseC, int phase) {
            this.id = id;
            this.group = group;
            this.phase = phase;
            this.currentA = baseA;
            this.baseA = baseA;
            this.currentB = baseB;
            this.baseB = baseB;
            this.currentC = baseC;
            this.baseC = baseC;
        }
    }

    public static final class DeckSlot {
        public final int id;
        public final int sailTrim;
        public final int rudderTrim;
        public final int bearing;
        private final int packedFlags;

        DeckSlot(int id, int sailTrim, int rudderTrim, int bearing, int packedFlags) {
            this.id = id;
            this.sailTrim = sailTrim;
            this.rudderTrim = rudderTrim;
            this.bearing = bearing;
            this.packedFlags = packedFlags;
        }

        public boolean isRaised() {
            return (this.packedFlags & 1) != 0;
        }

        /**
         * Bits above bit 0, minus one. packedFlags 0b101 gives 1, and 0 or 1 gives -1.
         */
        public int getSlotModeIndex() {
            return (this.packedFlags >> 1) - 1;
        }
    }

    public static final class Waypoint {
        public final int x;
        public final int y;
        public final int state;

        Waypoint(int x, int y, int state) {
            this.x = x;
            this.y = y;
            this.state = state;
        }
    }

    public static final class Wind {
        public final float strength;
        public final float direction;
        public final int gustTicks;

        Wind(float strength, float direction, int gustTicks) {
            this.strength = strength;
            this.direction = direction;
            this.gustTicks = gustTicks;
        }
    }

    public static final class CargoType {
        public final int id;
        public final int group;
        public final int pairedGroup;
        public final int weight;
        public final int basePrice;
        public final String label;
        public final boolean perishable;

        /**
         * pairedGroup is 3 - group, so groups 1 and 2 map to each other.
         */
        private CargoType(int id, int group, String label, int weight, int basePrice, boolean perishable) {
            this.id = id;
            this.group = group;
            this.pairedGroup = 3 - group;
            this.label = label;
            this.weight = weight;
            this.basePrice = basePrice;
            this.perishable = perishable;
        }
    }

    public static final class ShipLayout {
        public final int kind;
        public final int variant;
        public final double beam;
        public final double length;
        public final double sternOffset;
        public final double bowOffset;
        public final double[][] hullOutline;
        public final double[][] gunZones;
        public final double[][] obstacles;
        public final double[][] blockedRects;
        public final double[][] mountPoints;
        public final double[] bounds;

        /**
         * Reads in fixed order: kind, variant, beam, length and stern offset; outline points (x,
         * y); zones (min x, max x, min y, max y, base, slope); four bounds; bow offset; obstacles
         * (x, y, radius); blocked rectangles; then nine mount points. All values are read as
         * floats and widened to double.
         */
        private ShipLayout(DataInputStream input) throws IOException {
            this.kind = input.readInt();
            this.variant = input.readInt();
            this.beam = input.readFloat();
            this.length = input.readFloat();
            this.sternOffset = input.readFloat();
            this.hullOutline = readPoints(input, 2);
            this.gunZones = readPoints(input, 6);
            this.bounds = new double[4];

            for (int i = 0; i < 4; i++) {
                this.bounds[i] = input.readFloat();
            }

            this.bowOffset = input.readFloat();
            this.obstacles = readPoints(input, 3);
            this.blockedRects = readPoints(input, 4);
            this.mountPoints = new double[9][2];

            for (double[] point : this.mountPoints) {
                for (int p = 0; p < 2; ++p) {
                    point[p] = (double) input.readFloat();
                }
            }

            if (this.kind < 0 || this.variant < 0 || this.beam <= 0.0 || this.length <= 0.0 || this.hullOutline.length < 3) {
                throw new IOException("Invalid ship layout");
            }
        }

        /**
         * A leading count byte, limited to 64, sets the number of points. Any non-finite value
         * rejects the whole resource.
         */
        private static double[][] readPoints(DataInputStream input, int width) throws IOException {
            int count = input.readUnsignedByte();
            if (count > 64) {
                throw new IOException("Ship layout count");
            } else {
                double[][] points = new double[count][width];

                for (double[] point : points) {
                    for (int p = 0; p < width; ++p) {
                        point[p] = (double) input.readFloat();
                        if (!Double.isFinite(point[p])) {
                            throw new IOException("Ship layout number");
                        }
                    }
                }

                return points;
            }
        }

        /**
         * Even-odd ray casting over the outline. Each edge that straddles the given height and
         * crosses it to the right of the point flips the result.
         */
        public boolean containsPoint(double longitudinal, double vertical) {
            boolean inside = false;

            int j = this.hullOutline.length - 1;

            for (int i = 0; i < this.hullOutline.length; j = i++) {
                double[] a = this.hullOutline[i];
                double[] b = this.hullOutline[j];
                if (a[1] > vertical != b[1] > vertical
                        && longitudinal < (b[0] - a[0]) * (vertical - a[1]) / (b[1] - a[1]) + a[0]) {
                    inside = !inside;
                }
            }

            return inside;
        }

        /**
         * The first zone whose rectangle contains the point wins, so zone order decides overlaps.
         * Points outside every zone report height 0.
         */
        public double sampleDepth(double longitudinal, double vertical) {
            for (double[] zone : this.gunZones) {
                if (longitudinal >= zone[0] && longitudinal <= zone[1]
                        && vertical >= zone[2] && vertical <= zone[3]) {
                    return zone[4] + zone[5] * vertical;
                }
            }

            return 0.0;
        }

        /**
         * A point is navigable only inside the hull outline and at least 0.12 beyond every
         * obstacle radius.
         */
        public boolean isNavigable(double longitudinal, double vertical) {
            if (!this.containsPoint(longitudinal, vertical)) {
                return false;
            } else {
                for (double[] obstacle : this.obstacles) {
                    if (Math.hypot(longitudinal - obstacle[0], vertical - obstacle[1]) < obstacle[2] + 0.12) {
                        return false;
                    }
                }

                return true;
            }
        }

        public boolean isClearOfDeck(double longitudinal, double vertical) {
            return this.isDeckPosition(longitudinal, vertical, false);
        }

        /**
         * Keeps 0.17 clear of the x edges and the minimum y edge, and 0.12 of the maximum y edge.
         * With rig set, it also excludes the padded corner covered by target slot 12. Every
         * blocked rectangle is padded by 0.12.
         */
        public boolean isDeckPosition(double longitudinal, double vertical, boolean rig) {
            if (!(longitudinal < this.bounds[0] + 0.17) && !(longitudinal > this.bounds[1] - 0.17)
                    && !(vertical < this.bounds[2] + 0.17) && !(vertical > this.bounds[3] - 0.12)) {
                if (rig && longitudinal > this.bounds[1] - 0.72 - 0.12
                        && vertical > this.bounds[3] - 0.51 - 0.12) {
                    return false;
                } else {
                    for (double[] rectangle : this.blockedRects) {
                        if (longitudinal > rectangle[0] - 0.12 && longitudinal < rectangle[1] + 0.12
                                && vertical > rectangle[2] - 0.12 && vertical < rectangle[3] + 0.12) {
                            return false;
                        }
                    }

                    return true;
                }
            } else {
                return false;
            }
        }

        /**
         * The mid deck sits 0.36 beyond mount point 0 along y. traceShotSlot centres slot 5 there.
         */
        public double getMidDeckY() {
            return this.mountPoints[0][1] + 0.36;
        }
    }
}
