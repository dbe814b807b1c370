/*
 * Builds the mesh for one placed scene object and, when a frame sequence is attached, animates it.
 * findModel resolves the object definition once, picking a child through a varbit or varp
 * when the definition has children. It then caches a static model with shading, height patch and
 * brightness applied. With a sequence, it advances frameIndex by elapsed client loop cycles, skips
 * frames that are not loaded, and requests a framed model. Small distant models are hidden or
 * faded through Node.fade. setDefinition swaps in an override and drops the cached model. The child
 * lookup reads the running client's variables (Client.transformIndex).
 */
package com.alrevia.xyren.client.model.animation;

import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.RenderModel.HeightPatch;
import com.alrevia.xyren.client.model.definition.ObjectDefinition;
import com.alrevia.xyren.client.render.terrain.RenderSettings;

public class SequenceAnimation extends Animable {
    private ObjectDefinition cachedDefinition = null;
    /**
     * When non-null, this takes precedence over cachedDefinition for every model built.
     */
    private ObjectDefinition overrideDefinition;
    private int frameIndex;
    private final int[] childIds;
    private final int bitConfigIndex;
    private final int fallbackVarpIndex;
	private final int transformA;
	private final int transformB;
	private final int transformC;
	private final int transformD;
	private final int brightness;
	private final int shadeA;
	private final int shadeB;
	private final int shadeC;
	private final int shadeD;
	private final HeightPatch tintFilter;
	private SequenceDefinition frameSet;
	/**
	 * Loop cycle at which the current frame began, moved back by any leftover cycles so that
	 * partial progress carries into the next call.
	 */
	private int lastFrameTime;
	public static Client client;
	private final int definitionId;
	private final int animationType;
	private final int variant;
	private final boolean animated;
	private RenderModel cachedModel;
	/**
	 * Set only after a framed model has been built; the out-of-range path needs it true to return
	 * anything.
	 */
	private boolean awaitingFrame;

	/**
	 * Clearing cachedModel makes the next call rebuild from the new definition. Resetting
	 * awaitingFrame means an out-of-range call returns null until another framed model is built.
	 */
	public void setDefinition(ObjectDefinition definition) {
		overrideDefinition = definition;
		cachedModel = null;
		awaitingFrame = false;
		definition.prefetchModels(animationType, variant);
	}

	@Override
	public RenderModel getModel(int seed) {
		return findModel(seed, 0, 0, 0);
	}

	@Override
	public RenderModel findModel(int seed, int x, int y, long time) {
        // cachedDefinition is never cleared here, so the child picked on the first successful call
        // is kept. While the lookup yields null, it is retried on every call.
        if (cachedDefinition == null) {
            if (childIds != null) {
                cachedDefinition = loadChildDefinition();
            } else {
                cachedDefinition = ObjectDefinition.forId(definitionId);
            }
        }
		if (cachedDefinition == null && overrideDefinition == null) {
			return null;
		}
		ObjectDefinition activeDefinition = overrideDefinition == null ? cachedDefinition : overrideDefinition;
		if (cachedModel == null) {
			// This static model passes -1 for all four frame arguments and is reused by every
			// later call until setDefinition clears it.
			cachedModel = applyModelSettings(activeDefinition.getModel(animationType, variant, transformA, transformB, transformC, transformD, -1, -1, -1, -1, seed, x, y, time));
		}
		RenderModel current = cachedModel;
		if (current == null) {
			return null;
		}
		// For an out-of-range model, types outside usesSpecialFrames return the static model once
		// and restart frame timing. Special types first drop fade to 0, then keep animating
		// while updateOpacity stays above 0.1, and finally return null and restart timing.
		if (frameSet == null || !isOutOfRange(x, y, current)) {
			fade = 1.0;
		} else {
			if (!awaitingFrame || isGamePaused()) {
				return null;
			}
			if (!usesSpecialFrames()) {
				awaitingFrame = false;
				lastFrameTime = Client.loopCycle;
				return current;
			}
			if (fade > 0.0) {
				fade = 0.0;
			} else if (computeViewFactor() > 0.1) {
				// wait for fade
			} else {
				lastFrameTime = Client.loopCycle;
				awaitingFrame = false;
				return null;
			}
		}
		if (frameSet == null) {
			return current;
		}
		int currentFrame = -1;
		int nextFrame = -1;
		int frameLength = -1;
		int frameProgress = -1;
		if (frameSet != null) {
			int elapsed = Client.loopCycle - lastFrameTime;
			// Caps catch-up after a long gap: 500 idle cycles only advance 100 cycles' worth of
			// frames for looping sequences.
			if (elapsed > 100 && frameSet.frameStep > 0) {
				elapsed = 100;
			}
			// Consumes whole frame durations. With every duration 5 and elapsed 12, frameIndex
			// goes 0 to 2 and 2 cycles are left over. Past the end, frameStep is subtracted. With
			// frameCount 4 and frameStep 4, index 4 wraps to 0. With frameStep -1, index 5 is
			// still out of range, so the sequence ends and the static model is returned.
			while (elapsed > frameSet.getFrameDuration(frameIndex)) {
				elapsed -= (int) frameSet.getFrameDuration(frameIndex);
				frameIndex++;
				if (frameIndex < frameSet.frameCount) {
					continue;
				}
				frameIndex -= frameSet.frameStep;
				if (frameIndex < 0 || frameIndex >= frameSet.frameCount) {
					frameSet = null;
					break;
				}
			}
			if (frameSet != null) {
				// Looks for a loaded frame for at most ten steps, wrapping the same way. If none
				// is found, the last index reached is used as is.
				for (int attempt = 0; attempt < 10; attempt++) {
					if (frameIndex < 0 || frameIndex >= frameSet.frameCount) {
						frameSet = null;
						break;
					}
					if (isFrameVisible(frameSet.frame2IDS[frameIndex])) {
						break;
					}
					frameIndex++;
					if (frameIndex >= frameSet.frameCount) {
						frameIndex -= frameSet.frameStep;
						if (frameIndex < 0 || frameIndex >= frameSet.frameCount) {
							frameSet = null;
							break;
						}
					}
				}
			}
			lastFrameTime = Client.loopCycle - elapsed;
			if (frameSet != null) {
				currentFrame = frameSet.frame2IDS[frameIndex];
				int nextIndex = frameIndex + 1;
				if (nextIndex >= frameSet.frame2IDS.length) {
					nextFrame = -1;
				} else {
					// Skips at most one unloaded following frame. If that runs past the end,
					// nextIndex falls back to frameIndex, so the equal frames lead to -1 being
					// passed as the next frame.
					if (!isFrameVisible(frameSet.frame2IDS[nextIndex])) {
						nextIndex++;
					}
					if (nextIndex >= frameSet.frame2IDS.length) {
						nextIndex = frameIndex;
					}
					nextFrame = frameSet.frame2IDS[nextIndex];
				}
				frameLength = frameSet.frameLengths[frameIndex];
				// Elapsed progress is passed only for sequences of at least ten frames; shorter
				// ones get -1.
				frameProgress = frameSet.frame2IDS.length >= 10 ? elapsed : -1;
			}
		}
		if (frameSet == null) {
			return current;
		}
		RenderModel model = applyModelSettings(
            activeDefinition.getModel(animationType, variant, transformA, transformB, transformC, transformD,
                currentFrame, currentFrame == nextFrame ? -1 : nextFrame, frameLength, frameProgress, seed, x, y, time)
		);
		// A null model leaves awaitingFrame unchanged.
		if (model != null) {
			awaitingFrame = true;
		}
		return model;
	}

	private RenderModel applyModelSettings(RenderModel model) {
		if (model != null) {
			model.applyShading(shadeA, shadeB, shadeC, shadeD);
			model.applyHeightPatch(tintFilter);
			model.applyBrightness(brightness);
		}
		return model;
	}

	// True when the tile is beyond the detail distance from the local player and the model is small enough to skip
	private boolean isOutOfRange(int tileX, int tileY, RenderModel model) {
        if (Client.localPlayer == null) {
            return false;
        }
		// Subtracting 6 and shifting right by 7 turns the player's position into tile units, for
		// example (1286 - 6) >> 7 = 10.
		int originX = (Client.localPlayer.x - 6) >> 7;
		int originY = (Client.localPlayer.y - 6) >> 7;
		double dx = tileX - originX;
		double dy = tileY - originY;
		double distance = Math.sqrt(dx * dx + dy * dy);
		// Example: a draw distance of 5 gives 16 + 30 = 46. Types 4 to 8 halve that to 23, and a
		// non-mobile platform then scales it to 17.25 tiles.
		float maxDistance = 16.0F + Math.max(0.0F, Math.min(128.0F, (Client.getViewDistance() - 2) * 10.0F));
		maxDistance *= animationType >= 4 && animationType <= 8 ? 0.5F : 1.0F;
		maxDistance *= RenderSettings.isMobilePlatform() ? 0.5F : 0.75F;
		float extentA = Math.max(0, model.boundsWidth) * 0.25F;
		float extentB = Math.max(0, model.boundsLength) * 0.25F;
		// Only small footprints are skipped: width and length of 1000 give 250 * 250 = 62500,
		// which is under 64000.
		return distance > maxDistance && extentA * extentB < 64000.0F;
	}

	private boolean usesSpecialFrames() {
		return animationType == 10 || animationType == 11 || (animationType >= 4 && animationType <= 8);
	}

	private static boolean isGamePaused() {
		return Client.paused || Client.loadingMap || Client.loadStage == 1;
	}

	private boolean isFrameVisible(int frameId) {
		int visibility = AnimationFrame.getLoadState(frameId);
		// A load state above 0 always counts. A state of 0 counts only when the definition allows
		// pending frames, and a negative state never counts.
		return visibility > 0 || visibility == 0 && ObjectDefinition.allowsPendingFrames(definitionId);
	}

    /**
     * A varbit takes bits lowBit through highBit of its varp; lowBit 3 and highBit 5 use a
     * three-bit mask on the value shifted right by 3. Otherwise the raw varp value is used. An
     * out-of-range index, a child id of -1 or no running client yields null.
     */
    private ObjectDefinition loadChildDefinition() {
        int index = Client.transformIndex(bitConfigIndex, fallbackVarpIndex);
        if (index >= 0 && index < childIds.length && childIds[index] != -1) {
            return ObjectDefinition.forId(childIds[index]);
        }
        return null;
    }

    /**
     * The parameters come in the order transformB, transformC, transformA, transformD, and callers
     * must pass them that way.
     */
    public SequenceAnimation(int definitionId, int variant, int animationType, int transformB, int transformC, int transformA, int transformD, int frameSetId, boolean randomStart) {
        // Brightness defaults to the truncated average of the four transforms; 10, 20, 30 and 41
        // give 25.
        this(definitionId, variant, animationType, transformB, transformC, transformA, transformD, (transformA + transformB + transformC + transformD) / 4, frameSetId, randomStart);
    }

    public SequenceAnimation(int definitionId, int variant, int animationType, int transformB, int transformC, int transformA, int transformD, int brightness, int frameSetId, boolean randomStart) {
        this(definitionId, variant, animationType, transformB, transformC, transformA, transformD, brightness, 0, 0, 0, 0, null, frameSetId, randomStart);
    }

    public SequenceAnimation(int definitionId, int variant, int animationType, int transformB, int transformC, int transformA, int transformD, int brightness, int shadeA, int shadeB, int shadeC, int shadeD, int frameSetId, boolean randomStart) {
        this(definitionId, variant, animationType, transformB, transformC, transformA, transformD, brightness, shadeA, shadeB, shadeC, shadeD, null, frameSetId, randomStart);
    }

    public SequenceAnimation(int definitionId, int variant, int animationType, int transformB, int transformC, int transformA, int transformD, int brightness, int shadeA, int shadeB, int shadeC, int shadeD, HeightPatch tintFilter, int frameSetId, boolean randomStart) {
        this.definitionId = definitionId;
        this.animationType = animationType;
        this.variant = variant;
        // Fixed at construction, so this stays true even after the sequence ends and frameSet
        // becomes null.
        this.animated = frameSetId != -1;
        this.transformA = transformA;
        this.transformB = transformB;
        this.transformC = transformC;
        this.transformD = transformD;
        this.brightness = brightness;
        this.shadeA = shadeA;
        this.shadeB = shadeB;
        this.shadeC = shadeC;
        this.shadeD = shadeD;
        this.tintFilter = tintFilter;
        if (frameSetId != -1) {
            this.frameSet = SequenceDefinition.definitions[frameSetId];
            this.frameIndex = 0;
            this.lastFrameTime = Client.loopCycle;
            // A random start is skipped when frameStep is -1. Otherwise it picks a random frame
            // and backdates the timer by part of that frame's duration.
            if (randomStart && this.frameSet.frameStep != -1) {
                this.frameIndex = (int)(Math.random() * this.frameSet.frameCount);
                this.lastFrameTime -= (int)(Math.random() * this.frameSet.getFrameDuration(this.frameIndex));
            }
        }
        ObjectDefinition definition = ObjectDefinition.forId(this.definitionId);
        // The varbit, varp and child ids are kept so that findModel can choose the child
        // later from current variable values.
        this.bitConfigIndex = definition.varbitId;
        this.fallbackVarpIndex = definition.varpId;
        this.childIds = definition.childrenIDs;
        ObjectDefinition resolvedDefinition = this.childIds == null ? definition : definition.resolveChild();
        if (resolvedDefinition != null) {
            resolvedDefinition.prefetchModels(this.animationType, this.variant);
        }

    }

	public boolean isAnimated() {
		return animated;
	}

	public static void clearClient() {
		client = null;
	}
}
