/*
 * Drives the audio of the maritime layer: ambient loops follow the state of a MaritimeWorld, and
 * short synthesized one-shot cues fire when tracked values change. Callers invoke update
 * repeatedly; it runs at most every 100 ms, computes a level and pitch for each of nine loop
 * slots, starts, adjusts or stops their looping instances, and compares the world against
 * remembered fields to play each cue once per change. One-shots are instances built by the
 * constructor around WAV bytes, and play() plays them. Loops, the bell and one-shots all obtain
 * their Sound from loadSound, a content-keyed LRU cache that clears any loop or bell slot still
 * holding a sound before disposing it. The static state is guarded by the class lock in update and
 * stopAll, and the cache by its own lock.
 */
package com.alrevia.xyren.client.model.music;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * <p>Plays maritime ambient loops and one-shot cues.</p>
 *
 * <p>Loops are loaded from {@code /maritime/<name>.wav} (rain and submerged are synthesized) and their
 * volume and pitch follow the world state. One-shot cues are synthesized in memory. Decoded sounds are
 * kept in a bounded, least-recently-used cache.</p>
 */
public class MaritimeSoundPlayer {
    // -----------------------------------------------------------------------------------------------------
    // Loop slots
    // -----------------------------------------------------------------------------------------------------

    /** Wind loop slot. */
    private static final int LOOP_NORMAL = 0;

    /** Water loop slot. */
    private static final int LOOP_WATER = 1;

    /** Rigging loop slot. */
    private static final int LOOP_RIGGING = 2;

    /** Timber loop slot. */
    private static final int LOOP_DAMAGE = 3;

    /** Bilge loop slot. */
    private static final int SLOT_BILGE = 4;

    /** Capstan loop slot. */
    private static final int SLOT_CAPSTAN = 5;

    /** Bow winch loop slot. */
    private static final int SLOT_BOW_WINCH = 6;

    /** Rain loop slot (synthesized). */
    private static final int SLOT_WEATHER = 7;

    /** Submerged loop slot (synthesized). */
    private static final int SLOT_SUBMERGED = 8;
    
    /** Loop names, also the resource file names. */
    private static final String[] LOOP_NAMES = { "wind", "water", "rigging", "timber", "bilge", "capstan", "bow-winch", "rain", "submerged" };
    
    /** Sound, play id and sample bytes of each loop slot. */
    private static final Sound[] loopSounds = new Sound[LOOP_NAMES.length];
    /**
     * Play ids of running loops; -1 marks an idle slot, and update starts a new loop only for a
     * negative id.
     */
    private static final long[] loopIds = new long[LOOP_NAMES.length];
    /**
     * Null means the slot's bytes are not loaded yet; an empty array means loading failed, and
     * update skips that slot from then on.
     */
    private static final byte[][] loopBytes = new byte[LOOP_NAMES.length][];
    static { Arrays.fill(loopIds, -1); }

    // -----------------------------------------------------------------------------------------------------
    // Stopping
    // -----------------------------------------------------------------------------------------------------

    /**
     * Stops all loops and the bell and resets the cue tracking state.
     */
    public static synchronized void stopAll() {
        // Only the playing instances are stopped; the Sound objects and byte arrays stay, so a
        // later update just starts new loops.
        for (int i = 0; i < loopSounds.length; ++i) stopLoop(i);
        lastVesselId = 0;
        lastUpdateNanos = 0;
        // NaN means no previous phase, so the first update after a reset can never take a phase
        // drop for a wrap and ping.
        lastShipPhase = Float.NaN;
        lastTargetBucket = -1;
        // A -1 never equals a valid target id (update treats negative ids as no target), so the
        // next battle target seen plays the clink at once.
        lastTargetId = -1;
        wasOnFire = false;
        lastContractStage = 0;
        lastContractId = 0;
        lastContractKind = 0;
        lastCrateTotal = 0;
        lastCrateWeight = 0;
        lastCrateVessel = 0;
        lastCannonballs = 0;
        lastRepairs = 0;
        lastSpoil = 0;
        // The bell is stopped separately because it is not one of the loop slots.
        if (bellSound != null && bellId >= 0) {
            try { bellSound.stop(bellId); } catch (RuntimeException ignored) { }
        }
        bellId = -1;
    }

    /**
     * Backend exceptions are swallowed, so one failing slot cannot stop stopAll from resetting the
     * others; the id is cleared in every case.
     */
    private static void stopLoop(int i) {
        if (loopSounds[i] != null && loopIds[i] >= 0) {
            try { loopSounds[i].stop(loopIds[i]); } catch (RuntimeException ignored) { }
        }
        loopIds[i] = -1;
    }

    /**
     * Time of the last update that got past the 100 ms throttle; stopAll sets it to 0.
     */
    private static long lastUpdateNanos = 0L;
    private static int lastVesselId = 0;
    /**
     * Null until the bell resource is first read; an empty array after a failed read, which keeps
     * the bell silent for good.
     */
    private static byte[] bellBytes = null;
    private static Sound bellSound = null;
    /**
     * Id of the bell now ringing, or -1 when none is.
     */
    private static long bellId = -1;

    // -----------------------------------------------------------------------------------------------------
    // Cue tracking state
    // -----------------------------------------------------------------------------------------------------

    private static final int ETA_FIELD = 18;
    /**
     * Indexed by order id, each entry holds the vessel id in the high 32 bits and the eta tick in
     * the low 32 bits of the last order seen in that slot; vessel 5 with eta 300 gives
     * 21474836780. stopAll leaves these arrays alone, and update clears them only when the world
     * or its order is gone, so a brief mute does not replay bells.
     */
    private static final long[] lastOrderEta = new long[2048];
    /**
     * Same keying as lastOrderEta, kept apart for the broadside pings so the two cues never
     * suppress each other.
     */
    private static final long[] lastPairEta = new long[2048];
    private static float lastShipPhase = Float.NaN;
    private static int lastTargetId = -1;
    private static int lastTargetBucket = -1;
    private static boolean wasOnFire = false;
    /**
     * Contract identity and stage from the previous update, compared by playContractCue to find
     * transitions; 0 after a reset.
     */
    private static int lastContractId = 0;
    private static int lastContractKind = 0;
    private static int lastContractStage = 0;
    /**
     * Crate state from the previous update, used by playCrateCue to spot a drop in the crate
     * total.
     */
    private static int lastCrateVessel = 0;
    private static int lastCrateWeight = 0;
    private static int lastCrateTotal = 0;
    /**
     * Vessel counters from the previous update; a spill cue needs one of them to have grown.
     */
    private static int lastCannonballs = 0;
    private static int lastRepairs = 0;
    private static int lastSpoil = 0;

    /**
     * Updates the ambient loops and one-shot cues from the world state, at most once every 100 ms.
     * {@code active} gates the whole layer; when it is off everything is stopped.
     */
    public static synchronized void update(MaritimeWorld world, float volume, boolean active) {
        // Any failed condition silences everything. Only a missing world or order also wipes the
        // eta memories; a mute, a zero volume or a stale snapshot keeps them, so orders already
        // seen do not ring again afterwards.
        if (!active || volume <= 0f || Gdx.audio == null || world == null || !world.hasFreshSnapshot() || !world.hasOrder()) {
            if (world == null || !world.hasOrder()) {
                Arrays.fill(lastOrderEta, 0);
                Arrays.fill(lastPairEta, 0);
            }
            stopAll();
            return;
        }
        long now = System.nanoTime();
        // 100_000_000 ns is 100 ms; calls in between return with no change, so cue detection sees
        // the world at most ten times a second.
        if (now - lastUpdateNanos < 100_000_000L) return;
        lastUpdateNanos = now;
        // Switching vessels resets all loops and cue memories first, so values from the old vessel
        // cannot trigger cues for the new one; stopAll sets lastVesselId to 0, so it is stored
        // again after.
        if (lastVesselId != world.getCurrentVesselId()) {
            stopAll();
            lastVesselId = world.getCurrentVesselId();
        }

        // A tracked ship takes precedence over the own vessel; a phase wrap plays a ping.
        MaritimeWorld.TrackedShip selectedTarget = world.getOrderTarget();
        // While a ship is tracked selfRef is null, so every own-vessel level falls back to its
        // null default and the own-vessel cues and slots stay quiet.
        MaritimeWorld.Vessel selfRef = selectedTarget != null ? null : world.getActiveVessel();
        // Ships of size 0.12 or less are ignored, and their phase memory is cleared.
        if (selectedTarget != null && selectedTarget.size > 0.12f) {
            float phase = world.getShipPhase(selectedTarget);
            // A drop of more than 0.5 counts as a wrap: 0.95 then 0.05 pings, 0.6 then 0.4 does
            // not. Volume is in percent, so a volume of 1 plays at 42.
            if (!Float.isNaN(lastShipPhase) && phase < lastShipPhase - 0.5f) {
                new MaritimeSoundPlayer(volume * 42f, PingSamples.PING).play();
            }
            lastShipPhase = phase;
        } else {
            lastShipPhase = Float.NaN;
        }
        // The bell is read once in 4096-byte chunks; a missing resource makes getResourceAsStream
        // return null, bin.read throws, and the catch stores an empty array.
        if (bellBytes == null) {
            try (InputStream bin = MaritimeSoundPlayer.class.getResourceAsStream("/maritime/bell.wav")) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                byte[] bbuf = new byte[4096];
                int bn;
                while ((bn = bin.read(bbuf)) != -1) bout.write(bbuf, 0, bn);
                bellBytes = bout.toByteArray();
            } catch (Exception e) {
                bellBytes = new byte[0];
            }
        }
        // Ring the bell when a new order of the own vessel (action 7) appears.
        for (MaritimeWorld.Order order : world.getOrders()) {
            // Only action 7 orders still in their first quarter of progress can ring.
            if (order.action != 7 || order.progress > 0.25f) continue;
            // Ids outside the 2048-entry table are skipped so the index stays in range.
            if (order.orderId < 0 || order.orderId >= lastOrderEta.length) continue;
            int eta = world.getOrderEtaTick(order, ETA_FIELD);
            // The eta is masked to 32 bits so a negative value cannot spill sign bits into the
            // vessel id half.
            long key = (((long) order.vesselId) << 32) | (eta & 0xFFFFFFFFL);
            if (lastOrderEta[order.orderId] == key) continue;
            // The key is recorded for every vessel's order, so an order only starts ringing if it
            // is new when the own vessel is active.
            lastOrderEta[order.orderId] = key;
            if (selfRef != null && order.vesselId == selfRef.id && bellBytes.length > 0) {
                Sound bellRef = loadSound(bellBytes);
                if (bellRef != null) {
                    try {
                        // Any ringing bell is cut before the new one starts, so bells never
                        // overlap.
                        if (bellSound != null && bellId >= 0) bellSound.stop(bellId);
                        bellSound = bellRef;
                        bellId = bellRef.play(volume * 0.55f);
                    } catch (RuntimeException ignored) {
                        // A failed play leaves no valid id, so a later stop is not attempted.
                        bellId = -1;
                    }
                }
            }
        }

        // Base loop levels for wind, water, rigging and timber.
        float wind = selfRef == null ? 0.3f : Math.min(1f, (float) Math.hypot(selfRef.morale, selfRef.fatigue) / 5f);
        // Wash follows the tracked ship's size, or else the own speed, over 1.6: a speed of 0.8
        // gives 0.5.
        float wash  = selectedTarget != null ? Math.min(1f, selectedTarget.size / 1.6f) : (selfRef == null ? 0f : Math.min(1f, selfRef.speed / 1.6f));
        float rigging   = selfRef == null ? 0f : selfRef.sailTrim;
        float waterFill = selfRef == null ? 0f : (1f - selfRef.bearing);
        // Tilt 0.1 and sway -0.05 give (0.1 + 0.05) * 4 = 0.6.
        float groaning = selfRef == null ? 0f : Math.min(1f, (Math.abs(selfRef.tilt) + Math.abs(selfRef.sway)) * 4f);
        // Only the first four slots get a base level here; the others compute theirs inside the
        // loop below.
        float[] targets = new float[LOOP_NAMES.length];
        targets[LOOP_NORMAL]       = 0.07f + 0.23f * wind;
        targets[LOOP_WATER]      = 0.12f + 0.20f * wash;
        // A product, so the rigging is silent whenever trim or wind is zero.
        targets[LOOP_RIGGING]       = (0.075f + 0.10f * waterFill) * rigging * wind;
        targets[LOOP_DAMAGE]      = 0.035f + 0.12f * groaning;
        // Mode 3 counts as battle; it rescales loop levels and gates the fire, crate and contract
        // cues.
        boolean inBattle = world.getCurrentMode() == 3;
        MaritimeWorld.Order currentRef = world.getCurrentOrder();
        // The broadside cue needs the own vessel, a current order and the level check at once.
        if (selfRef != null && currentRef != null && world.isLevelAtLeast28()) {
            playBroadsideCue(world, currentRef, volume);
        }
        playTargetCue(world, selfRef, currentRef, volume);
        // Outside battle these cues get null, which also clears their memories, so nothing stale
        // fires on entering battle.
        playFireCue(inBattle ? selfRef : null, volume);
        playCrateCue(world.getCrate(), inBattle ? selfRef : null, volume);
        playContractCue(world.getContract(), inBattle, volume);
        // Bilge load: gun wear, or the sum of the six slot modes.
        int spoilCertified = selfRef == null ? 0 : selfRef.leakCount;
        if (selfRef != null && world.isLevelAtLeast18()) {
            spoilCertified = 0;
            // With the level check passed, the six slot modes replace gun wear as the bilge load.
            for (int mi = 0; mi < 6; ++mi) spoilCertified += selfRef.getSlotMode(mi);
        }
        // Maps an order level of 0.25 to 1.9 onto 0 to 1: a level of 1.075 gives 0.825 / 1.65 =
        // 0.5. At or below 0.25 it is 0, which disables the submerged slot.
        float stormNoise = Math.max(0f, Math.min(1f, (world.getOrderLevel(currentRef) - 0.25f) / 1.65f));
        // Without a current order there is no squall, so the rain slot stops.
        float squall = currentRef == null ? 0f : world.getSquallIntensityAt(world.getOrderWorldX(currentRef), world.getOrderWorldY(currentRef));
        MaritimeWorld.Shoal shallows = selfRef == null ? null : world.findShoal(selfRef.id);
        MaritimeWorld.Barrel life = selfRef == null ? null : world.findBarrelByVessel(selfRef.id);
        MaritimeWorld.Upgrade mend = selfRef == null ? null : world.findUpgrade(selfRef.id);
        // For each slot: compute level and pitch, stop and skip it when inactive, else start or
        // adjust its looping instance.
        for (int i = 0; i < LOOP_NAMES.length; ++i) {
            float level = targets[i];
            float rate   = 1f;
            if (i == SLOT_CAPSTAN) {
                // The capstan plays only while steering with a running turn timer, and a non-zero
                // order mode silences it outside battle.
                if (selfRef == null || currentRef == null || selfRef.capstanState == 0 || selfRef.capstanCrew == 0
                    || (currentRef.mode != 0 && !inBattle)) { stopLoop(i); continue; }
                // Distance is measured from a point 0.395 hull lengths along y. With turnTimer 5
                // the level is 0.4 at distance 0 and 0.4 / 2 = 0.2 at distance 2.5.
                double offset = MaritimeWorld.getLayout(selfRef.classIndex).length * 0.395d;
                double dz = Math.hypot(world.getOrderX(currentRef), world.getOrderY(currentRef) - offset);
                level = (0.20f + 0.04f * selfRef.capstanCrew) / (1f + 0.4f * (float) dz);
                if (inBattle) level *= 0.4f;
                // Pitch rises with the turn timer: a timer of 1 gives exactly 1.0.
                rate = 0.88f + 0.12f * selfRef.capstanCrew;
            } else if (i == SLOT_BOW_WINCH) {
                boolean turnSal = life != null && life.group == 2;
                boolean sustained = shallows != null && shallows.variant == 2;
                boolean armed = mend != null && mend.kind == 3;
                // Any of the three conditions enables the winch, but only while the current order
                // is moving.
                if ((!turnSal && !sustained && !armed) || !MaritimeWorld.isMovingOrder(currentRef)) { stopLoop(i); continue; }
                double offset = MaritimeWorld.getLayout(selfRef.classIndex).length * 0.44d;
                double dz = Math.hypot(world.getOrderX(currentRef), world.getOrderY(currentRef) - offset);
                level = 0.28f / (1f + 0.28f * (float) dz);
                if (inBattle) level *= 0.36f;
                // The pitch source follows precedence: upgrade effect if armed, else barrel
                // amount, else shoal depth.
                rate = 0.91f + 0.16f * (armed ? world.getUpgradeEffect(mend) : turnSal ? world.getBarrelAmount(life) : world.getShoalDepth(shallows));
            } else if (i == SLOT_WEATHER) {
                // Below the 0.008 threshold the rain stops. The bytes are synthesized here, so the
                // resource read further down is skipped for this slot.
                if (squall <= 0.008f) { stopLoop(i); continue; }
                level = squall * (inBattle ? 0.11f : 0.40f);
                rate = inBattle ? 0.88f : 1f;
                if (loopBytes[i] == null) {
                    loopBytes[i] = synthWind();
                }
            } else if (i == SLOT_SUBMERGED) {
                // The submerged loop plays only while stormNoise is positive, and its bytes are
                // synthesized once as well.
                if (stormNoise <= 0f) { stopLoop(i); continue; }
                level = 0.72f * stormNoise;
                if (loopBytes[i] == null) {
                    loopBytes[i] = synthWater();
                }
            } else if (i != SLOT_BILGE) {
                // Squall adds to wind and water. In battle wind, water and rigging are damped and
                // timber is raised by a factor of 1.2.
                if (i == LOOP_NORMAL) level += 0.1f * squall;
                if (i == LOOP_WATER) level += 0.06f * squall;
                if (inBattle) level *= i == LOOP_NORMAL ? 0.35f : i == LOOP_WATER ? 0.65f : i == LOOP_RIGGING ? 0.3f : 1.2f;
                // Pitch follows intensity: wind 0.6 gives 0.85 + 0.15 = 1.0; timber stays at 1.
                rate = i == LOOP_NORMAL ? 0.85f + wind * 0.25f : i == LOOP_WATER ? 0.85f + wash * 0.3f : i == LOOP_RIGGING ? 0.9f + 0.22f * waterFill : 1f;
            }
            if (i == SLOT_BILGE) {
                // Spoil 3 and gunTimer 50 give 0.225 + 0.08 = 0.305, capped at 0.44; outside
                // battle that becomes about 0.098.
                level = selfRef == null ? 0f : Math.min(0.44f, spoilCertified * 0.075f + selfRef.bilgeLevel * 0.0016f);
                // Only an exact zero stops the bilge, which is the no-vessel case or a zero load
                // and zero timer.
                if (level == 0f) {
                    stopLoop(i);
                    continue;
                }
                if (!inBattle) level *= 0.32f;
            }
            // While submerged, every other loop is muffled.
            if (i != SLOT_SUBMERGED && stormNoise > 0f) {
                level *= 1f - 0.94f * stormNoise;
                rate *= 1f - 0.22f * stormNoise;
            }
            // Slots not synthesized above read their WAV resource once, in the same way as the
            // bell.
            if (loopBytes[i] == null) {
                try (InputStream lin = MaritimeSoundPlayer.class.getResourceAsStream("/maritime/" + LOOP_NAMES[i] + ".wav")) {
                    ByteArrayOutputStream lout = new ByteArrayOutputStream();
                    byte[] lbuf = new byte[4096];
                    int ln;
                    while ((ln = lin.read(lbuf)) != -1) lout.write(lbuf, 0, ln);
                    loopBytes[i] = lout.toByteArray();
                } catch (Exception e) {
                    loopBytes[i] = new byte[0];
                }
            }
            // A slot whose resource failed never gets a Sound, so it stays silent without touching
            // its id.
            if (loopBytes[i].length == 0) continue;
            // The cache may have evicted and re-decoded this sound, giving a new object; the old
            // instance is then stopped and the slot switched over.
            Sound loopRef = loadSound(loopBytes[i]);
            if (loopRef == null) continue;
            if (loopSounds[i] != loopRef) {
                stopLoop(i);
                loopSounds[i] = loopRef;
            }
            try {
                // A negative id starts a new loop at the scaled level; otherwise the running
                // instance only has its volume changed. The pitch is applied on every pass.
                if (loopIds[i] < 0) {
                    loopIds[i] = loopRef.loop(volume * level);
                } else {
                    loopRef.setVolume(loopIds[i], volume * level);
                }
                loopRef.setPitch(loopIds[i], rate);
            } catch (RuntimeException ignored) {
                // A failing call marks the slot idle, so the next update tries to start the loop
                // afresh.
                loopIds[i] = -1;
            }
        }
    }

    /**
     * Here selfRef is the current order, not a vessel; its vessel id selects which action 14
     * orders count.
     */
    private static void playBroadsideCue(MaritimeWorld world, MaritimeWorld.Order selfRef, float volume) {
        // Plays a ping, attenuated by distance, for each new order of action 14 of the same vessel.
        for (MaritimeWorld.Order orderRef : world.getOrders()) {
            if (orderRef.vesselId != selfRef.vesselId || orderRef.action != 14) continue;
            // Orders past 75 % progress never ping.
            if (orderRef.progress > 0.75f) continue;
            int eta = world.getOrderEtaTick(orderRef, 12);
            long key = (((long) orderRef.vesselId) << 32) | (eta & 0xFFFFFFFFL);
            // As in the bell loop, ids outside the 2048-entry table are skipped so the index stays in range.
            if (orderRef.orderId < 0 || orderRef.orderId >= lastPairEta.length) continue;
            if (lastPairEta[orderRef.orderId] == key) continue;
            lastPairEta[orderRef.orderId] = key;
            // Distance is between the new order's position and the current order's. At distance
            // 2.5 the percent volume is 34 / 1.7 = 20, and mode 3 scales it by 0.54.
            double dist = Math.hypot(world.getOrderX(orderRef) - world.getOrderX(selfRef), world.getOrderY(orderRef) - world.getOrderY(selfRef));
            float scaled = selfRef.mode == 3 ? 0.54f : 1f;
            new MaritimeSoundPlayer(volume * 34f * scaled / (1d + 0.28d * dist), PingSamples.PING).play();
        }
    }

    private static void playTargetCue(MaritimeWorld world, MaritimeWorld.Vessel selfRef, MaritimeWorld.Order currentRef, float volume) {
        int target = selfRef == null ? -1 : selfRef.getTargetId();
        // Without a target or outside mode 3 the memory resets, so the clink fires again as soon
        // as targeting resumes.
        if (target < 0 || currentRef == null || currentRef.mode != 3) {
            lastTargetBucket = -1;
            lastTargetId = -1;
            return;
        }
        for (MaritimeWorld.Order orderRef : world.getOrders()) {
            if (orderRef.vesselId != selfRef.id || orderRef.mode != 3) continue;
            if (orderRef.action != 9) continue;
            // Progress falls into quarters 0 to 3: 0.6 gives 2, and 1.0 gives 4, which is capped
            // to 3.
            int bucket = Math.min(3, (int) (orderRef.progress * 4f));
            // The clink plays when either the target or the quarter changes; 0.2 then 0.3 stays in
            // bucket 0 and is silent.
            if (lastTargetId != target || lastTargetBucket != bucket) {
                double dz = Math.hypot(world.getOrderX(orderRef) - world.getOrderX(currentRef), world.getOrderY(orderRef) - world.getOrderY(currentRef));
                new MaritimeSoundPlayer(volume * 33f / (1d + 0.28d * dz), ClinkSamples.CLINK).play();
                lastTargetId = target;
                lastTargetBucket = bucket;
            }
            // Only the first matching action 9 order is considered in each update.
            return;
        }
    }

    private static void playFireCue(MaritimeWorld.Vessel selfRef, float volume) {
        // A vessel with no cannonball capacity gets no fire cues, and its memory is cleared.
        if (selfRef == null || selfRef.getCannonballCap() == 0) {
            wasOnFire = false;
            return;
        }
        boolean on = selfRef.isOnFire();
        // Catching fire always warns. Going out plays only while cannonballs and repairs are both
        // full; otherwise the change passes silently.
        if (on && !wasOnFire) {
            new MaritimeSoundPlayer(volume * 29f, WarningSamples.FIRE_START).play();
        } else if (!on && wasOnFire && selfRef.getCannonballsLoaded() == selfRef.getCannonballCap() && selfRef.getRepairLoaded() == selfRef.getRepairCap()) {
            new MaritimeSoundPlayer(volume * 31f, WarningSamples.FIRE_OUT).play();
        }
        // Recorded on every call, so each edge is heard at most once.
        wasOnFire = on;
    }

    /**
     * selfRef is the crate and selfRef2 the vessel; the cue needs both.
     */
    private static void playCrateCue(MaritimeWorld.Crate selfRef, MaritimeWorld.Vessel selfRef2, float volume) {
        if (selfRef2 == null || selfRef == null) {
            lastCrateTotal = 0;
            lastCrateWeight = 0;
            lastCrateVessel = 0;
            return;
        }
        // The crate total is the sum of value, capacity and spoil ticks.
        int spoiled = selfRef.value + selfRef.capacity + selfRef.spoilTicks;
        int selectedTarget = selfRef.weight;
        // True when the weight is zero or unchanged since the last update.
        boolean change = selectedTarget == 0 || selectedTarget == lastCrateWeight;
        // A spill needs the same vessel, a known non-zero weight, a smaller total and a grown
        // vessel counter: a total of 10 then 8 while cannonballs go from 4 to 5 plays it.
        if (selfRef2.id == lastCrateVessel && lastCrateWeight != 0 && change && spoiled < lastCrateTotal
            && (selfRef2.getCannonballsLoaded() > lastCannonballs || selfRef2.getRepairLoaded() > lastRepairs || selfRef2.spawnTick > lastSpoil)) {
            new MaritimeSoundPlayer(volume * 31f, WarningSamples.CRATE_SPILL).play();
        }
        // All memories are refreshed every call, so a single drop plays once.
        lastCrateVessel = selfRef2.id;
        lastCrateWeight = selectedTarget;
        lastCrateTotal = spoiled;
        lastCannonballs = selfRef2.getCannonballsLoaded();
        lastRepairs = selfRef2.getRepairLoaded();
        lastSpoil = selfRef2.spawnTick;
    }

    private static void playContractCue(MaritimeWorld.Contract selfRef, boolean inBattle, float volume) {
        if (selfRef == null) {
            lastContractId = 0;
            lastContractKind = 0;
            lastContractStage = 0;
            return;
        }
        // Cues play only in battle, for the same contract id, when its kind or stage changed; a
        // new id just resets the memory.
        if (inBattle && selfRef.id == lastContractId && (selfRef.kind != lastContractKind || selfRef.stage != lastContractStage)) {
            // Reaching stage 2 plays the soft whistle after a kind change or from stage 1 or below
            // or from 5: 1 to 2 plays, 3 to 2 is silent. Reaching stage 5 plays the hard one.
            if (selfRef.stage == 2 && (selfRef.kind != lastContractKind || lastContractStage <= 1 || lastContractStage == 5)) {
                new MaritimeSoundPlayer(volume * 26f, WhistleSamples.SOFT).play();
            } else if (selfRef.stage == 5) {
                new MaritimeSoundPlayer(volume * 28f, WhistleSamples.HARD).play();
            }
        }
        // The memory is updated outside battle too, so peacetime changes never fire later.
        lastContractId = selfRef.id;
        lastContractKind = selfRef.kind;
        lastContractStage = selfRef.stage;
    }

    // -----------------------------------------------------------------------------------------------------
    // Synthesized samples
    // -----------------------------------------------------------------------------------------------------

    /** Lazily synthesized cue samples, one holder class per group. */
    private static final class ClickSamples {
        /**
         * The JVM initializes a nested holder class on its first use, and does so thread-safely,
         * so each group is synthesized only when a cue first needs it.
         */
        static final byte[] CLICK_UP   = synthClick(860, 3300);
        static final byte[] CLICK_DOWN = synthClick(690, -2800);
    }

    private static final class PingSamples {
        static final byte[] PING = synthPing();
    }

    private static final class ClinkSamples {
        static final byte[] CLINK = synthClink();
    }

    private static final class WarningSamples {
        static final byte[] FIRE_START = synthWarning(true);
        static final byte[] FIRE_OUT   = synthWarning(false);
        /**
         * The crate spill cue uses the rigging synthesis.
         */
        static final byte[] CRATE_SPILL = synthRigging();
    }

    private static final class WhistleSamples {
        static final byte[] SOFT = synthWhistle(false);
        static final byte[] HARD = synthWhistle(true);
    }

    /**
     * Plays a rising or falling click.
     * @param up rising click if true, falling otherwise
     * @param multiMove scales the volume; nothing is played if it is not positive
     */
    public static void playClick(boolean up, int multiMove) {
        // Volume is 0.25 percent per unit: 4 gives 1 percent, and the constructor caps it at 100
        // from 400 up.
        if (Gdx.audio == null || multiMove <= 0) return;
        new MaritimeSoundPlayer(multiMove * 0.25d,
            up ? ClickSamples.CLICK_UP : ClickSamples.CLICK_DOWN).play();
    }

    /** Creates a 70 ms chirp starting at {@code base} Hz that sweeps by {@code rise} Hz per second. */
    private static byte[] synthClick(int base, int rise) {
        // 70 ms at 16 kHz is 1120 samples.
        int sampleRate = 16000, samples = sampleRate * 7 / 100;
        ByteBuffer buf = wavHeader(sampleRate, samples);
        for (int i = 0; i < samples; ++i) {
            double t = i / (double) sampleRate;
            // Rises to full within about 1.5 ms, decays exponentially, and fades linearly to zero
            // at the last sample so the end does not click.
            double env = Math.min(1d, t * 680d) * Math.exp(-t * 68d) * (1d - i / (double) samples);
            // The phase integrates base + rise * t: the rising click goes from 860 to about 1091
            // Hz, the falling one from 690 to about 494 Hz.
            double ph = 2d * Math.PI * (base * t + rise * t * t * 0.5d);
            double s = Math.sin(ph) + 0.24d * Math.sin(2.39d * ph);
            // The peak stays below 1.24 * 15800, about 19600, which fits in a short.
            buf.putShort((short) Math.round(15800d * env * s));
        }
        return buf.array();
    }

    /**
     * Returns a little-endian buffer holding the 44-byte header of a mono 16-bit PCM WAV file, positioned
     * for {@code samples} samples to be written.
     */
    private static ByteBuffer wavHeader(int sampleRate, int samples) {
        // Two bytes per sample for 16-bit mono.
        int bytes = samples * 2;
        ByteBuffer buf = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus the first 8 bytes, which is 36 plus the data
        // bytes.
        buf.putInt(0x46464952).putInt(36 + bytes).putInt(0x45564157); // "RIFF", size, "WAVE"
        buf.putInt(0x20746d66).putInt(16);   // "fmt " chunk, 16 bytes
        buf.putShort((short) 1).putShort((short) 1); // PCM, mono
        // Byte rate is sampleRate times the 2-byte block.
        buf.putInt(sampleRate).putInt(sampleRate * 2);
        buf.putShort((short) 2).putShort((short) 16); // block align, bits per sample
        buf.putInt(0x61746164).putInt(bytes); // "data" chunk
        // The buffer is left at offset 44; callers put exactly samples shorts and then take
        // array(), which fills it completely.
        return buf;
    }

    /**
     * Creates a two second seamless noise loop: the difference of a fast and a slow low-pass filtered
     * noise plus some of the slow one, with a gentle level swell over the loop.
     */
    private static byte[] synthWind() {
        // 32000 samples.
        int sampleRate = 16000, seconds = 2;
        int samples = sampleRate * seconds;
        ByteBuffer buf = wavHeader(sampleRate, samples);
        float[] nz = new float[samples];
        // The fixed seed makes the bytes, and so the cache key, identical on every run.
        Random rng = new Random(517433615726L);
        for (int i = 0; i < samples; ++i) nz[i] = (float) (2d * rng.nextFloat() - 1d);
        float fast = 0f, slow = 0f;
        // The filters run ahead over the wrapped noise so the loop joins without a click.
        int burn = 512;
        for (int n = -burn; n < samples; ++n) {
            // floorMod wraps negative n to the end of the noise, so the filters reach the loop
            // start in the state they will have at the loop end, and the seam joins.
            float x = nz[Math.floorMod(n, samples)];
            // Two one-pole low-pass filters with different smoothing.
            fast += 0.58f * (x - fast);
            slow += 0.045f * (x - slow);
            if (n < 0) continue;
            // The swell covers exactly one cosine period, so it has the same value at both ends of
            // the loop.
            float gust   = 0.84f + 0.16f * (float) Math.cos(2d * Math.PI * n / samples);
            float grain = fast - slow;
            float hiss   = 0.76f * grain + 0.24f * slow;
            buf.putShort((short) Math.round(16200f * gust * hiss));
        }
        return buf.array();
    }

    /**
     * Creates a three second seamless loop of low-pass filtered noise with a faint, pulsing,
     * frequency-modulated tone.
     */
    private static byte[] synthWater() {
        // 48000 samples.
        int sampleRate = 16000, seconds = 3;
        int samples = sampleRate * seconds;
        ByteBuffer buf = wavHeader(sampleRate, samples);
        float[] nz = new float[samples];
        Random rng = new Random(28263454895601785L);
        for (int i = 0; i < samples; ++i) nz[i] = (float) (2d * rng.nextFloat() - 1d);
        float low = 0f, mid = 0f;
        int burn = 768;
        for (int n = -burn; n < samples; ++n) {
            float x = nz[Math.floorMod(n, samples)];
            low += 0.13f * (x - low);
            mid += 0.026f * (x - mid);
            if (n < 0) continue;
            double phase = 2d * Math.PI * n / samples;
            // Three smooth peaks per loop, sharpened by the eighth power.
            double swell = Math.pow(0.5d + 0.5d * Math.cos(3d * phase), 8d);
            // Whole cycle counts over the loop keep the tone continuous across the seam; 493
            // cycles in 3 s is about 164 Hz.
            double rush = Math.sin(493d * phase + 1.7d * Math.sin(phase));
            double s = 0.53d * low + 0.42d * mid + 0.055d * (swell * rush);
            buf.putShort((short) Math.round(s * 21400d));
        }
        return buf.array();
    }

    /** Creates a 200 ms burst of smoothed noise with a short falling tone. */
    private static byte[] synthPing() {
        // 200 ms is 3200 samples.
        int sampleRate = 16000, samples = sampleRate * 2 / 10;
        ByteBuffer buf = wavHeader(sampleRate, samples);
        Random rng = new Random(126943973305189L);
        float grit = 0f;
        for (int i = 0; i < samples; ++i) {
            double t = i / (double) sampleRate;
            // One-pole smoothed noise.
            grit += (2f * rng.nextFloat() - 1f - grit) * 0.29f;
            double ring  = grit * Math.exp(-t * 21d);
            // The instantaneous frequency falls from 138 Hz by 162 Hz per second, to about 106 Hz
            // at the end.
            double tone   = 0.16d * Math.cos(2d * Math.PI * (138d * t - 81d * t * t)) * Math.exp(-t * 75d);
            double env = Math.min(1d, t * 490d) * (1d - i / (double) samples);
            buf.putShort((short) Math.round(24500d * env * (ring + tone)));
        }
        return buf.array();
    }

    /** Creates a 140 ms metallic clink: a noise tick and two decaying partials. */
    private static byte[] synthClink() {
        // 140 ms is 2240 samples.
        int sampleRate = 16000, samples = sampleRate * 14 / 100;
        ByteBuffer buf = wavHeader(sampleRate, samples);
        Random rng = new Random(120265198298484L);
        for (int i = 0; i < samples; ++i) {
            double t = i / (double) sampleRate;
            double hit = rng.nextFloat() * 2d - 1d;
            double body   = 0.34d * hit * Math.exp(-t * 260d);
            double clang   = 0.67d * Math.sin(2d * Math.PI * 286d * t) * Math.exp(-t * 52d);
            double chime = 0.19d * Math.sin(2d * Math.PI * 1241d * t) * Math.exp(-t * 110d);
            double env  = Math.min(1d, t * 680d) * (1d - i / (double) samples);
            buf.putShort((short) Math.round(24000d * env * (body + clang + chime)));
        }
        return buf.array();
    }

    /**
     * Creates a sequence of short beeps: three higher ones if {@code careful}, otherwise two lower ones.
     */
    private static byte[] synthWarning(boolean careful) {
        // Onset times of each beep, in seconds.
        double[] on = careful ? new double[] { 0.00d, 0.09d, 0.22d } : new double[] { 0.00d, 0.14d };
        // The last onset plus one 0.17 s beep: 0.39 s gives 6240 samples, 0.31 s gives 4960.
        double total = on[on.length - 1] + 0.17d;
        int samples = (int) (16000 * total);
        ByteBuffer buf = wavHeader(16000, samples);
        for (int i = 0; i < samples; ++i) {
            double t = i / 16000d;
            double s = 0d;
            for (int b = 0; b < on.length; ++b) {
                double tb = t - on[b];
                // Each beep sounds only inside its own 170 ms window, so neighbouring beeps
                // overlap.
                if (tb < 0d || tb >= 0.17d) continue;
                double env = Math.min(1d, tb * 850d) * (1d - tb / 0.17d);
                double buzz   = 0.77d * (Math.sin(2d * Math.PI * (careful ? 177 : 112) * tb) * Math.exp(-tb * 47d));
                // The partial climbs per beep: 1260, 1435 and 1610 Hz.
                double partial = (careful ? 0.34d : 0.12d) * (Math.sin(2d * Math.PI * (1260 + 175 * b) * tb) * Math.exp(-tb * (careful ? 61d : 115d)));
                // Later beeps are quieter, divided by 1, 1.28 and 1.56.
                s += env * (buzz + partial) / (1d + 0.28d * b);
            }
            buf.putShort((short) Math.round(s * 14500d));
        }
        return buf.array();
    }

    /** Creates a 250 ms whistle: a tonal one if {@code war}, otherwise a mostly breathy one. */
    private static byte[] synthWhistle(boolean war) {
        // 250 ms is 4000 samples.
        int sampleRate = 16000, samples = sampleRate * 25 / 100;
        ByteBuffer buf = wavHeader(sampleRate, samples);
        Random rng = new Random(426952979060L);
        double lastNoise = 0d;
        for (int i = 0; i < samples; ++i) {
            double t = i / (double) sampleRate;
            double wand = rng.nextDouble() * 2d - 1d;
            // The difference of successive noise values tilts the breath toward high frequencies.
            double breath  = wand - lastNoise; lastNoise = wand;
            double env  = Math.min(1d, t * 620d) * (1d - i / (double) samples);
            double tune   = Math.sin(2d * Math.PI * (war ? 240 : 124) * t) * Math.exp(-t * 41d);
            double partial = Math.sin(2d * Math.PI * 950d * t) * Math.exp(-t * 25d);
            double piercing = war
                ? 0.67d * tune + 0.13d * partial + 0.22d * breath * Math.exp(-t * 220d)
                : 0.27d * breath * Math.pow(Math.sin(Math.PI * i / (double) samples), 2d) + 0.06d * tune;
            buf.putShort((short) Math.round(12500d * env * piercing));
        }
        return buf.array();
    }

    /** Creates a 350 ms low tone with a noise creak and a later, higher ting. */
    private static byte[] synthRigging() {
        // 350 ms is 5600 samples.
        int sampleRate = 16000, samples = sampleRate * 35 / 100;
        ByteBuffer buf = wavHeader(sampleRate, samples);
        Random rng = new Random(427120751717L);
        double lastNoise = 0d;
        for (int i = 0; i < samples; ++i) {
            double t = i / (double) sampleRate;
            double wand = rng.nextDouble() * 2d - 1d;
            double creak   = (wand - lastNoise) * Math.exp(-t * 15d); lastNoise = wand;
            double tone = Math.sin(2d * Math.PI * 108d * t) * Math.exp(-t * 39d);
            // The ting starts at 140 ms; before that the clamped time is zero, so sin(0) keeps it
            // silent.
            double ting  = Math.sin(2d * Math.PI * 684d * Math.max(0d, t - 0.14d)) * Math.exp(-Math.max(0d, t - 0.14d) * 88d);
            double env  = Math.min(1d, t * 650d) * (1d - i / (double) samples);
            buf.putShort((short) Math.round(12000d * env * (0.78d * tone + 0.10d * creak + 0.23d * ting)));
        }
        return buf.array();
    }

    /**
     * Creates a centered one-shot; {@code volume} is in percent and clamped to 0..100.
     */
    public MaritimeSoundPlayer(double volume, byte[] samples)
    {
        this(volume, samples, 0f);
    }

    /** Creates a one-shot; {@code volume} is in percent and clamped to 0..100, {@code pan} clamped to -1..1. */
    public MaritimeSoundPlayer(double volume, byte[] samples, float pan)
    {
        // Percent to a 0 to 1 gain: 42 gives 0.42, and 150 is capped to 1.
        float ret = (float)volume / 100f;

        if (ret < 0f) ret = 0f;
        else if (ret > 1f) ret = 1f;

        this.volume = ret;
        this.samples = samples;
        this.pan = Math.max(-1f, Math.min(1f, pan));
    }

    /**
     * Plays the samples once. Does nothing without samples or audio, or if they cannot be decoded.
     */
    public void play()
    {
        if (samples == null || samples.length == 0 || Gdx.audio == null) return;
        Sound sound = loadSound(samples);
        if (sound == null) return;

        try
        {
            // A zero pan uses the plain call; otherwise the pitch stays 1 and the pan is applied.
            if (pan == 0f) sound.play(volume);
            else sound.play(volume, 1f, pan);
        }
        catch (RuntimeException ignored)
        {
        }
    }

    // -----------------------------------------------------------------------------------------------------
    // Sound cache
    // -----------------------------------------------------------------------------------------------------

    /** Maximum number of decoded sounds kept. */
    private static final int MAX_CACHED_SOUNDS = 128;

    /**
     * Decoded sounds by content key in access order; the eldest is disposed when the cap is exceeded,
     * after clearing any loop or bell that still refers to it.
     */
    private static final Map<Long, Sound> soundCache = new LinkedHashMap<Long, Sound>(16, 0.75f, true)
    {
        // put calls this after inserting; with access order on, the eldest entry is the one least
        // recently read or written.
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Sound> eldest)
        {
            if (size() > MAX_CACHED_SOUNDS)
            {
                Sound pooled = eldest.getValue();
                if (pooled != null)
                {
                    // Slots holding the evicted sound are marked idle so update does not touch it
                    // again; the next update reloads the bytes and starts a new loop.
                    for (int i = 0; i < loopSounds.length; ++i)
                        if (loopSounds[i] == pooled) { loopSounds[i] = null; loopIds[i] = -1; }
                    if (bellSound == pooled) { bellSound = null; bellId = -1; }
                    // Frees the backend resources of the evicted sound.
                    pooled.dispose();
                }
                return true;
            }
            return false;
        }
    };

    /** Keys of samples that failed to decode; they are not tried again. */
    private static final Set<Long> failedKeys = new HashSet<>();

    /**
     * Length goes in the high 32 bits and Arrays.hashCode in the low 32; arrays of equal length
     * and equal hash share one key, and so one cached Sound.
     */
    private static long hashOf(byte[] data)
    {
        return ((long) data.length << 32) ^ (Arrays.hashCode(data) & 0xffffffffL);
    }

    /**
     * Returns the cached sound for the given WAV bytes, decoding and caching it on first use.
     * Returns null if decoding failed, now or before.
     */
    private static Sound loadSound(byte[] raw)
    {
        // The key is computed before the lock is taken.
        long key = hashOf(raw);

        // One-shot play() and playClick are not synchronized on the class, so the cache uses its
        // own lock.
        synchronized (soundCache)
        {
            // Keys that failed return at once, so a broken asset is not decoded and logged again
            // on every update.
            if (failedKeys.contains(key)) return null;
            Sound cached = soundCache.get(key);
            if (cached != null) return cached;

            Sound pick;
            try
            {
                // Any RuntimeException from decoding or sound creation records the key as failed.
                byte[] pcm = WaveCodec.decode(raw);
                pick = Gdx.audio.newSound(ByteArrayFileHandle.createHandle(pcm, "wav", "sound"));
            }
            catch (RuntimeException ex)
            {
                failedKeys.add(key);
                System.err.println("[Wave] sound decode failed: " + ex.getMessage());
                return null;
            }
            // This put may evict the least recently used sound through removeEldestEntry.
            soundCache.put(key, pick);
            return pick;
        }
    }

    /** Playback volume, 0..1. */
    private final float volume;

    /** WAV bytes to play. */
    private final byte[] samples;

    /** Stereo pan, -1..1. */
    private final float pan;
}
