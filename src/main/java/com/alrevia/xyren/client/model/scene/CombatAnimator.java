/*
 * Keeps the combat display state of one entity: up to five animation slots plus a list of timed
 * hits built from item entities. addHits stores health and appends recent hits, pushing expireTime
 * forward so that isActiveAt reports whether anything is still showing. setAnimation writes into
 * the slot arrays and, for slots 0 to 2, also into the named primary, secondary and tertiary
 * fields. The getters read the slots once any slot has been set, and the named fields otherwise.
 */
package com.alrevia.xyren.client.model.scene;

import com.alrevia.xyren.client.model.ItemEntity;
import com.alrevia.xyren.client.model.animation.Animable;

import java.util.ArrayList;
import java.util.List;

public class CombatAnimator extends TerrainSlots {

    public static final int SLOT_COUNT = 5;
    /**
     * Serves two purposes: items whose expireTime is this old are dropped, and each kept hit keeps
     * the animator active for this long past its own expiry.
     */
    public static final long HIT_WINDOW_MS = 15000L;

    public int state;
    public int sizeX;
    public int sizeY;
    public int rotation;
    public int frame;
    public int frameCount;
    public int duration;
    public Animable primaryAnim;
    public Animable secondaryAnim;
    public Animable tertiaryAnim;
    public int primaryAnimId = -1;
    public int secondaryAnimId = -1;
    public int tertiaryAnimId = -1;
    public long startTime;
    public int hitCount;
    public int lastHit;
    public CombatAnimator() {
        this.state = 0;
    }

    /**
     * A null list returns before health is stored. For example, at now = 100000, oldest is 85000;
     * an item expiring at 85000 is skipped, while one expiring at 90000 is kept and raises
     * expireTime to at least 105000. Hits accumulate across calls and are never cleared.
     */
    public void addHits(int health, List<ItemEntity> items) {
        if (items == null) {
            return;
        }

        long now = System.currentTimeMillis();
        long oldest = now - HIT_WINDOW_MS;
        this.health = health;
        for (ItemEntity item : items) {
            if (item == null || item.expireTime <= oldest) {
                continue;
            }

            if (hits == null) {
                hits = new ArrayList<>();
            }
            TimedHit hit = new TimedHit(item);
            hits.add(hit);
            expireTime = Math.max(expireTime, hit.expiry + HIT_WINDOW_MS);
        }
    }

    public boolean isActiveAt(long now) {
        return now < expireTime;
    }

    public int getHealth() {
        return health;
    }

    public List<TimedHit> getHits() {
        // Returns null until the first hit is kept.
        return hits;
    }

    public void setAnimation(int slot, Animable animation, int animationId) {
        if (slot < 0 || slot >= SLOT_COUNT) {
            return;
        }
        slotAnims[slot] = animation;
        slotAnimIds[slot] = animationId;
        slotCount = Math.max(slotCount, slot + 1);
        if (slot == 0) {
            primaryAnim = animation;
            primaryAnimId = animationId;
        } else if (slot == 1) {
            secondaryAnim = animation;
            secondaryAnimId = animationId;
        } else if (slot == 2) {
            tertiaryAnim = animation;
            tertiaryAnimId = animationId;
        }
    }

    /**
     * Once setAnimation has run, the highest slot set plus one is the count, even with gaps:
     * setting only slot 3 gives 4.
     */
    public int getAnimationCount() {
        if (slotCount != 0) {
            return slotCount;
        }
        if (tertiaryAnim != null) {
            return 3;
        }
        if (secondaryAnim != null) {
            return 2;
        }
        return primaryAnim == null ? 0 : 1;
    }

    public Animable getAnimation(int slot) {
        if (slot < 0 || slot >= SLOT_COUNT) {
            return null;
        }
        if (slotCount != 0) {
            return slotAnims[slot];
        }
        if (slot == 0) {
            return primaryAnim;
        }
        if (slot == 1) {
            return secondaryAnim;
        }
        if (slot == 2) {
            return tertiaryAnim;
        }
        return null;
    }

    public int getAnimationId(int slot) {
        if (slot < 0 || slot >= SLOT_COUNT) {
            return -1;
        }
        if (slotCount != 0) {
            return slotAnimIds[slot];
        }
        if (slot == 0) {
            return primaryAnimId;
        }
        if (slot == 1) {
            return secondaryAnimId;
        }
        if (slot == 2) {
            return tertiaryAnimId;
        }
        return -1;
    }

    private final Animable[] slotAnims = new Animable[SLOT_COUNT];
    /**
     * A value of -1 marks a slot with no animation id.
     */
    private final int[] slotAnimIds = new int[]{-1, -1, -1, -1, -1};
    private int slotCount;
    private List<TimedHit> hits;
    private int health;
    private long expireTime;

    /**
     * Copies an item's createdTime, lifetime and expireTime into startTime, damage and expiry.
     */
    public static final class TimedHit {
        public final long startTime;
        public final int damage;
        public final long expiry;

        TimedHit(ItemEntity hit) {
            this.startTime = hit.createdTime;
            this.damage = hit.lifetime;
            this.expiry = hit.expireTime;
        }
    }
}
