/*
 * Builds a posed head mesh for a saved character on the login screen. buildLoginHead reads the
 * appearance slot and colour arrays and asks buildBaseModel for a coloured, lit base. That base
 * merges kit and item head meshes, and complete results are kept in an access-ordered cache of 64
 * entries. buildLoginHead then copies the base, applies the login sequence's current frame pair
 * from resolveFrameState, and scales and bounds the copy. prepareAppearance can run beforehand so
 * each kit and item runs its ready checks before assembly. Debug output is gated by a system
 * property and throttled through one shared counter.
 */
package com.alrevia.xyren.client.model.login;

import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.Widget;
import com.alrevia.xyren.client.model.animation.SequenceDefinition;
import com.alrevia.xyren.client.model.definition.ItemDef;
import com.alrevia.xyren.client.model.definition.ModelDefinition;
import com.alrevia.xyren.client.model.entity.Player;
import com.alrevia.xyren.client.model.login.appearance.CharacterAppearance;
import com.alrevia.xyren.client.render.terrain.XyrenWorldRenderer;
import com.alrevia.xyren.client.render.terrain.anim.BakedAnimationCache;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the animated head model shown for a stored account appearance on the login screen.
 *
 * Base models (kit and item head meshes, coloured and posed) are cached; every build poses an
 * independent copy of the base model with the current login animation frame.
 */
public final class LoginHeadBuilder {

    public static final int HEAD_SEED = 37467;

    /** Sequence id of the login animation. */
    public static final int LOGIN_ANIMATION_SLOT = 9780 + 60;

    /** LRU cache of built base models keyed by appearance, colours, account status and render class. */
    private static final int LRU_CAPACITY = 64;
    /**
     * The true third constructor argument makes ordering follow access, so get refreshes an entry.
     * removeEldestEntry then drops the least recently used entry once a put takes the size to 65.
     */
    private static final Map<Long, RenderModel> modelCache = new LinkedHashMap<Long, RenderModel>(
        LRU_CAPACITY, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, RenderModel> eldest) {
            return size() > LRU_CAPACITY;
        }
    };

    /**
     * Build diagnostics. Enable with -Dxyren.loginHeadDebug=true.
     * logCount throttles output to the first six lines, then every 50th line.
     */
    static boolean debugLogging = Boolean.getBoolean("xyren.loginHeadDebug");
    /**
     * Counts every logBuild call while debugging is on, including suppressed ones, so only
     * messages numbered 0 to 5 and then 50, 100, 150 and so on are printed.
     */
    private static long logCount;
    /**
     * Keys already printed by logTransientCarrier; Set.add returns false for a repeated key, so
     * each distinct combination prints once per process.
     */
    private static final Set<String> loggedReasons = ConcurrentHashMap.newKeySet();

    /**
     * True on every non-mobile platform, and on mobile only when the xyren.deepFrameTrace system
     * property is true.
     */
    private static boolean isDeepFrameTraceEnabled() {
        return !com.alrevia.xyren.client.render.terrain.RenderSettings.isMobilePlatform()
            || Boolean.getBoolean("xyren.deepFrameTrace");
    }

    private static void logBuild(String msg) {
        if (!debugLogging) return;
        // With logCount at 0 to 5 every message prints; after that only multiples of 50 print. For
        // example, the 51st call (count 50) prints but the 52nd does not.
        if (logCount < 6 || logCount % 50 == 0) {
            System.out.println("[LHD][builder] " + msg);
        }
        logCount++;
    }

    /**
     * A model counts as usable only with at least one vertex and one triangle; null is rejected
     * before any field is read.
     */
    private static boolean isUsable(RenderModel m) {
        return m != null && m.vertexCount > 0 && m.triangleCount > 0;
    }

    private LoginHeadBuilder() {
    }

    /**
     * Build a head model from a stored AccountAppearance, posed at the target widget's current
     * login animation frame. Returns null when the appearance or widget is missing, the appearance
     * or colours are empty, or no usable base model can be built.
     */
    public static RenderModel buildLoginHead(CharacterAppearance appearance, Widget animationTarget, int renderModelId) {
        if (appearance == null || animationTarget == null) return null;
        // Slot values are decoded by buildBaseModel. Values from 256 up to Player.itemIdBase are
        // kit indices offset by 256, values from itemIdBase up are item ids offset by itemIdBase,
        // and anything below 256 adds nothing.
        int[] slotActiveEmoteIds = appearance.getAppearance();
        int[] paletteSlots = appearance.getColors();
        if (slotActiveEmoteIds == null || slotActiveEmoteIds.length == 0) {
            logBuild("NULL: appearance/slotActiveEmoteIds null/empty appearance=" + Arrays.toString(slotActiveEmoteIds) + " colors=" + Arrays.toString(paletteSlots));
            return null;
        }
        if (paletteSlots == null || paletteSlots.length == 0) {
            logBuild("NULL: appearance/slotActiveEmoteIds null/empty appearance=" + Arrays.toString(slotActiveEmoteIds) + " colors=" + Arrays.toString(paletteSlots));
            return null;
        }

        // accountStatus goes into the cache key and into the item head checks and lookups, so
        // bases built for differing tiers never share a cache entry.
        int renderTier = appearance.accountStatus;
        RenderModel base = buildBaseModel(slotActiveEmoteIds, paletteSlots, renderTier, appearance.renderClass);
        if (base == null) {
            logBuild("NULL: baseModel returned null accountStatus=" + renderTier + " appearance=" + Arrays.toString(slotActiveEmoteIds));
            return null;
        }
        if (base.vertexCount <= 0 || base.triangleCount <= 0) {
            logBuild("NULL: base empty vc=" + base.vertexCount + " tc=" + base.triangleCount);
            return null;
        }
        // The base may be the instance held in modelCache, so the frame goes onto this copy and
        // the cached mesh stays as built for the next call.
        RenderModel animated = RenderModel.copy(base, 0, 0, -1L, 0);
        if (animated == null) {
            logBuild("NULL: independent animation copy unavailable");
            return null;
        }
        // renderModelId is passed on as the shading seed of applyTweenFrame. When no frame state
        // resolves, the copy keeps its rest pose but is still finished, scaled and bounded.
        applyAnimationFrame(animated, animationTarget, renderModelId);
        animated.finishAnimation();
        animated.scale(128, 128, 128);
        // Bounds are measured last so they reflect both the applied pose and the 128-per-axis
        // scale.
        animated.calculateBounds(-2);

        logBuild("OK: built model vc=" + animated.vertexCount + " tc=" + animated.triangleCount);
        return animated;
    }

    /**
     * Prints only when deep frame tracing and baked animation are both enabled. The reason is
     * widget-frame-unavailable when no frame state resolves, persistent-carrier-unavailable when
     * the baked cache reports the frame as persistent, and persistent-carrier-unsupported
     * otherwise.
     */
    private static void logTransientCarrier(RenderModel animated, Widget animationTarget) {
        if (!isDeepFrameTraceEnabled()) return;
        if (!XyrenWorldRenderer.isBakedAnimationEnabled()) return;
        FrameState frameState = resolveFrameState(animationTarget);
        String reason = frameState == null ? "widget-frame-unavailable"
            : BakedAnimationCache.isPersistentFrame(animated, frameState.frameId)
                ? "persistent-carrier-unavailable"
                : "persistent-carrier-unsupported";
        int widgetId = animationTarget == null ? -1 : animationTarget.id;
        int widgetFrame = animationTarget == null ? -1 : animationTarget.animFrame;
        int vertices = animated == null ? 0 : animated.vertexCount;
        int triangles = animated == null ? 0 : animated.triangleCount;
        int frame1 = frameState == null ? -1 : frameState.frameId;
        int frame2 = frameState == null ? -1 : frameState.nextFrameId;
        // The key holds every printed value except the cache-initialized flag, so a change in that
        // flag alone prints nothing new.
        String key = reason + ':' + widgetId + ':' + widgetFrame + ':' + frame1 + ':' + frame2
            + ':' + vertices + ':' + triangles;
        if (loggedReasons.add(key)) {
            System.out.println("[LoginProfileBakedTransient] reason=" + reason
                + " gpuDraw=true widget=" + widgetId
                + " widgetFrame=" + widgetFrame
                + " frame1=" + frame1
                + " frame2=" + frame2
                + " vertices=" + vertices
                + " triangles=" + triangles
                + " bakedCacheInitialized=" + BakedAnimationCache.isInitialized());
        }
    }

    /** Resolve an appearance's models into the game's item/kit caches before head assembly. */
    public static void prepareAppearance(CharacterAppearance appearance) {
        if (appearance == null) return;
        int[] slotActiveEmoteIds = appearance.getAppearance();
        // Colours play no part here; a null slot array returns at once, and values below 256 are
        // passed over just as buildBaseModel does.
        if (slotActiveEmoteIds == null) return;
        int tier = appearance.accountStatus;
        for (int val : slotActiveEmoteIds) {
            // Same decoding as buildBaseModel: value 300 is kit index 44, and itemIdBase + 5 is
            // item 5.
            if (val >= 256 && val < Player.itemIdBase) {
                int idk = val - 256;
                if (ModelDefinition.definitions != null && idk >= 0 && idk < ModelDefinition.definitions.length
                    && ModelDefinition.definitions[idk] != null) {
                    // Only the calls matter here; their boolean results are discarded, and runtime
                    // failures are swallowed so one faulty slot doesn't stop the remaining ones.
                    try {
                        ModelDefinition.definitions[idk].areModelsReady();
                        ModelDefinition.definitions[idk].areAltModelsReady();
                    } catch (RuntimeException ignored) {
                    }
                }
            } else if (val >= Player.itemIdBase) {
                try {
                    ItemDef item = ItemDef.forId(val - Player.itemIdBase);
                    if (item != null) item.isHeadReady(tier);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    private static RenderModel buildBaseModel(int[] slotActiveEmoteIds, int[] paletteSlots, int renderTier, int renderClass) {
        // Folds the appearance hash, tier and render class with multiplier 31; for example, hash
        // 0, tier 1 and class 2 give 31 * (31 * 0 + 1) + 2 = 33.
        long key = (31L * (31L * appearanceHash(slotActiveEmoteIds, paletteSlots) + renderTier)) + renderClass;
        RenderModel cached = modelCache.get(key);
        // An entry without geometry is ignored and rebuilt. A successful get also marks the entry
        // most recently used.
        if (cached != null && cached.vertexCount > 0 && cached.triangleCount > 0) return cached;

        // Sized for one part per slot. count tracks the filled entries, and complete becomes false
        // whenever a slot's definition is absent, not ready, or yields no usable mesh.
        RenderModel[] parts = new RenderModel[slotActiveEmoteIds.length];
        int count = 0;
        boolean complete = true;
        for (int val : slotActiveEmoteIds) {
            if (val >= 256 && val < Player.itemIdBase) {
                int idk = val - 256;
                if (ModelDefinition.definitions == null || idk < 0 || idk >= ModelDefinition.definitions.length
                    || ModelDefinition.definitions[idk] == null) {
                    logBuild("  slot kit val=" + val + " idk=" + idk + " -> cache MISSING");
                    complete = false;
                    continue;
                }
                ModelDefinition def = ModelDefinition.definitions[idk];
                if (!def.areModelsReady() || !def.areAltModelsReady()) {
                    logBuild("  slot kit val=" + val + " idk=" + idk + " -> Check false");
                    complete = false;
                    continue;
                }
                int[] headIds = def.getAltModelIds();
                // A kit with no head model ids adds nothing but leaves complete true, since there
                // is nothing to wait for.
                if (headIds.length == 0) continue;
                RenderModel m = def.buildAltModel();
                if (!isUsable(m)) {
                    logBuild("  slot kit val=" + val + " idk=" + idk + " -> getChatHeadModel NULL/EMPTY");
                    complete = false;
                    continue;
                }
                parts[count++] = m;
            } else if (val >= Player.itemIdBase) {
                int id = val - Player.itemIdBase;
                ItemDef item = ItemDef.forId(id);
                if (item == null) {
                    logBuild("  slot item val=" + val + " id=" + id + " -> ItemDef NULL");
                    complete = false;
                    continue;
                }
                if (!item.isHeadReady(renderTier)) {
                    logBuild("  slot item val=" + val + " id=" + id + " -> chat-head models not loaded");
                    complete = false;
                    continue;
                }
                // Items lacking either head model id are skipped in the same way, without marking
                // the build incomplete.
                if (item.primaryHeadModel == -1 || item.secondaryHeadModel == -1) continue; // no chat-head model
                RenderModel m = item.getHeadModel(renderTier);
                if (!isUsable(m)) {
                    logBuild("  slot item val=" + val + " id=" + id + " -> getChatHeadModel NULL/EMPTY");
                    complete = false;
                    continue;
                }
                parts[count++] = m;
            }
        }

        // No model results when every slot is below 256, has no head mesh, or failed; this result
        // is not cached, so the next call tries again.
        if (count <= 0) {
            logBuild("baseModel: count<=0 (no parts assembled) appearance=" + Arrays.toString(slotActiveEmoteIds));
            return null;
        }
        logBuild("baseModel: assembled " + count + " parts complete=" + complete);

        // count is passed with the array because entries past it stay null.
        RenderModel model = new RenderModel(count, parts);
        if (!isUsable(model)) {
            logBuild("baseModel: combined empty complete=" + complete + " appearance=" + Arrays.toString(slotActiveEmoteIds));
            return null;
        }
        // Colouring, vertex grouping and lighting happen once here, before caching, so a cache hit
        // goes straight to copying and posing.
        applyColors(model, paletteSlots);
        model.buildVertexGroups();
        model.light(84, 1000, -90, -580, -90, true);
        // Only models built from every slot are cached, so missing parts are retried later.
        if (complete) {
            modelCache.put(key, model);
        }
        return model;
    }

    /**
     * Returns null when there is no frame state, baked animation is off, the baked cache does not
     * hold the current frame as persistent, or the copy cannot be made.
     */
    private static RenderModel buildBakedCopy(RenderModel base, Widget animationTarget) {
        FrameState frameState = resolveFrameState(animationTarget);
        if (frameState == null || !XyrenWorldRenderer.isBakedAnimationEnabled()) return null;
        if (!BakedAnimationCache.isPersistentFrame(base, frameState.frameId)) return null;
        // Bounds are computed on the base when either value is zero or less, since the copy takes
        // both from the base afterwards.
        if (base.boundsExtent <= 0 || base.modelHeight <= 0) base.calculateBounds(-1);
        RenderModel animated = RenderModel.bakedCopy(base);
        if (animated == null) return null;
        // identityHashCode ties the binding to this base instance rather than to its contents;
        // both frame ids, the timing and the whole id array are passed.
        animated.bindTweenBake(base, System.identityHashCode(base),
            frameState.frameId, frameState.nextFrameId, frameState.frameLength,
            frameState.elapsedFrames, frameState.frameIds);
        animated.boundsExtent = base.boundsExtent;
        animated.modelHeight = base.modelHeight;
        return animated;
    }

    /**
     * Leaves the model untouched when no frame state resolves.
     */
    private static void applyAnimationFrame(RenderModel model, Widget animationTarget, int shadingSeed) {
        FrameState frameState = resolveFrameState(animationTarget);
        if (frameState == null) return;
        model.applyTweenFrame(frameState.frameId, frameState.nextFrameId, frameState.frameLength,
            frameState.elapsedFrames, shadingSeed);
    }

    private static FrameState resolveFrameState(Widget animationTarget) {
        SequenceDefinition anim = currentAnimation();
        if (anim == null || anim.frameCount <= 0 || anim.frame2IDS == null) return null;
        // The usable frame count is the smaller of the declared count and the id array length, so
        // indexing frame2IDS stays in range.
        int frameCount = Math.min(anim.frameCount, anim.frame2IDS.length);
        if (frameCount <= 0) return null;

        int frameIndex = animationTarget.animFrame;
        // A widget frame outside the range falls back to frame 0.
        if (frameIndex < 0 || frameIndex >= frameCount) frameIndex = 0;
        int frameId = anim.frame2IDS[frameIndex];
        // The next frame wraps around: with 4 frames, index 3 pairs with index 0.
        int nextFrameIndex = frameIndex + 1 >= frameCount ? 0 : frameIndex + 1;
        int nextFrameId = anim.frame2IDS[nextFrameIndex];
        // Returns null unless both frame ids are known, so callers keep the rest pose.
        if (!SequenceDefinition.allFramesKnown(frameId, nextFrameId)) return null;

        int frameLength = frameDuration(anim, frameIndex);
        // animElapsed is rounded and clamped into 0 to frameLength. For example, 7.6 with a length
        // of 5 becomes 5, and -0.4 becomes 0.
        int elapsedFrames = Math.round(animationTarget.animElapsed);
        if (elapsedFrames < 0) elapsedFrames = 0;
        if (elapsedFrames > frameLength) elapsedFrames = frameLength;
        return new FrameState(frameId, nextFrameId, frameLength, elapsedFrames, anim.frame2IDS);
    }

    /**
     * Immutable snapshot of the frame pair, the current frame's length, the clamped elapsed count
     * and the sequence's own frame id array, which is shared rather than copied.
     */
    private static final class FrameState {
        final int frameId;
        final int nextFrameId;
        final int frameLength;
        final int elapsedFrames;
        final int[] frameIds;

        FrameState(int frameId, int nextFrameId, int frameLength,
                int elapsedFrames, int[] frameIds) {
            this.frameId = frameId;
            this.nextFrameId = nextFrameId;
            this.frameLength = frameLength;
            this.elapsedFrames = elapsedFrames;
            this.frameIds = frameIds;
        }
    }

    /**
     * For example, a duration of 0.4 rounds to 0 and is raised to 1, while 2.6 gives 3.
     */
    private static int frameDuration(SequenceDefinition anim, int frameIndex) {
        // Frame delay rounded to whole frames, at least 1; 1 when the index has no length.
        return anim == null || anim.frameLengths == null || frameIndex < 0
            || frameIndex >= anim.frameLengths.length
            ? 1
            : Math.max(1, (int) Math.round(anim.getFrameDuration(frameIndex)));
    }

    /** The login animation sequence, or null when it is not loaded. */
    private static SequenceDefinition currentAnimation() {
        // Null when definitions are not loaded or the table is too short. The slot itself may
        // still hold null, which resolveFrameState checks.
        SequenceDefinition[] sequences = SequenceDefinition.definitions;
        if (sequences == null || LOGIN_ANIMATION_SLOT >= sequences.length) return null;
        return sequences[LOGIN_ANIMATION_SLOT];
    }

    /**
     * Applies the appearance colours to the model.
     */
    private static void applyColors(RenderModel model, int[] c) {
        Client.applyLookColors(model, c, true);
    }

    /** Hash over the appearance content (in slot order) plus the colour array. */
    private static long appearanceHash(int[] slotActiveEmoteIds, int[] paletteSlots) {
        // The slot hash is shifted into the upper 32 bits and the colour hash is added as a signed
        // value. For example, hi 1 and lo -1 give 0xFFFFFFFF.
        long hi = Arrays.hashCode(slotActiveEmoteIds);
        long lo = Arrays.hashCode(paletteSlots);
        return (hi << 32) + lo;
    }
}
