/*
 * Produces the RenderModel for a placed model whose definition can depend on varp or varbit state
 * and which may play a frame sequence. buildModel resolves a ClientTiming definition once, caches
 * an unanimated base instance, then advances frameIndex by elapsed time, skips frames that are not
 * yet renderable, and builds a fresh model for the current and next frame. isCullable can swap the
 * animated result for the base model or null when the model is far from the viewer. The static
 * sharedState must be set before a model with childIds resolves its definition, since its varps
 * choose the child.
 */
package com.alrevia.xyren.client.model.animation;

import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.RenderSettings;
import com.alrevia.xyren.client.model.floor.VarbitType;
import com.alrevia.xyren.client.model.definition.ClientTiming;

public class AnimatedModel extends Animable {
    /**
     * Clearing cachedInstance makes the next buildModel rebuild the base from the new definition.
     * Resetting wasRebuilt means a cullable animated model returns null until a frame model is
     * built again.
     */
    public void setDefinition(ClientTiming definition) {
        overrideDefinition = definition;
        cachedInstance = null;
        wasRebuilt = false;
        definition.preload(modelType, modelVariant);
    }

    @Override
    public RenderModel getModel(int orientation) {
        // Uses render position 0,0 and time 0, which feed isCullable and the definition build.
        return buildModel(orientation, 0, 0, 0L);
    }

    @Override
    public RenderModel buildModel(int yaw, int renderX, int renderY, long renderTime) {
        // Resolution repeats on every call while it yields null; once non-null, the chosen child
        // stays fixed for this instance.
        if (cachedModel == null) {
            if (childIds != null) {
                cachedModel = resolveChildModel();
            } else {
                cachedModel = ClientTiming.forId(modelId);
            }
        }
        if (cachedModel == null && overrideDefinition == null) {
            return null;
        } else {
            // An override from setDefinition wins over the resolved definition.
            ClientTiming definition = overrideDefinition == null
                    ? cachedModel : overrideDefinition;
            if (cachedInstance == null) {
                // Frame arguments of -1 build the unanimated base, which is returned when there is
                // no sequence or when a culled non-looping model is shown.
                cachedInstance = configureModel(definition.buildModel(modelType, modelVariant,
                        offsetX, offsetY, offsetZ, offsetW,
                        -1, -1, -1, -1, yaw, renderX, renderY, renderTime));
            }
            RenderModel model = cachedInstance;
            if (model == null) {
                return null;
            }
            // When far from the viewer, the model is hidden until a frame has been built and while
            // animations are suspended. Non-looping types show the static base and restart the
            // frame timer, so the sequence does not jump ahead on its return.
            if (sequence != null && isCullable(renderX, renderY, model)) {
                if (!wasRebuilt || isSuspended()) {
                    return null;
                }
                if (!isLooping()) {
                    wasRebuilt = false;
                    frameStartTime = RenderSettings.currentTime;
                    return model;
                }
                // For looping types a positive fade is zeroed and a frame is still built;
                // otherwise stepFade decides, and a result at or below 0.1 hides the model and
                // restarts the timer.
                if (fade > 0.0) {
                    fade = 0.0;
                } else if (stepFade() <= 0.1) {
                    frameStartTime = RenderSettings.currentTime;
                    wasRebuilt = false;
                    return null;
                }
            } else {
                fade = 1.0;
            }
            if (sequence == null) {
                return model;
            }

            int currentFrame = -1;
            int nextFrame = -1;
            int frameDuration = -1;
            int frameTime = -1;

            if (sequence != null) {
                int elapsed = RenderSettings.currentTime - frameStartTime;
                // Caps catch-up after a long gap: with frameStep > 0, an elapsed time of 450
                // becomes 100, so at most 100 units' worth of frames are advanced.
                if (elapsed > 100 && sequence.frameStep > 0)
                    elapsed = 100;

                // Consumes whole frame delays. Past the end the index steps back frameStep frames:
                // with frameCount 10 and frameStep 4, index 10 becomes 6. A landing index outside
                // the range ends the sequence.
                while (elapsed > sequence.getFrameDelay(frameIndex)) {
                    elapsed -= (int) sequence.getFrameDelay(frameIndex);
                    frameIndex++;

                    if (frameIndex >= sequence.frameCount) {
                        frameIndex -= sequence.frameStep;
                        if (frameIndex < 0 || frameIndex >= sequence.frameCount) {
                            sequence = null;
                            break;
                        }
                    }
                }

                if (sequence != null) {

                    // Skip ahead over frames that cannot be rendered yet, at most ten of them
                    for (int retry = 0; retry < 10; retry++) {

                        if (frameIndex < 0 || frameIndex >= sequence.frameCount) {
                            sequence = null;
                            break;
                        }

                        int frameId = sequence.frame2IDS[frameIndex];
                        if (hasRenderableFrame(frameId)) {
                            break;
                        }

                        frameIndex++;
                        if (frameIndex >= sequence.frameCount) {
                            frameIndex -= sequence.frameStep;
                            if (frameIndex < 0 || frameIndex >= sequence.frameCount) {
                                sequence = null;
                                break;
                            }
                        }
                    }
                }

                // The unconsumed remainder is kept, so partial progress into the current frame
                // carries to the next call.
                frameStartTime = RenderSettings.currentTime - elapsed;

                if (sequence != null) {
                    currentFrame = sequence.frame2IDS[frameIndex];

                    // Picks the interpolation target, skipping one unrenderable frame. Falling off
                    // the end reuses the current frame, which makes frameChanged false below.
                    int nextFrameIdx = frameIndex + 1;
                    if (nextFrameIdx >= sequence.frame2IDS.length) {
                        nextFrame = -1;
                    } else {
                        if (!hasRenderableFrame(sequence.frame2IDS[nextFrameIdx])) {
                            nextFrameIdx++;
                        }
                        if (nextFrameIdx >= sequence.frame2IDS.length) {
                            nextFrameIdx = frameIndex;
                        }
                        nextFrame = sequence.frame2IDS[nextFrameIdx];
                    }

                    frameDuration = sequence.frameLengths[frameIndex];
                    // Only sequences with at least ten frames pass the in-frame time; shorter ones
                    // pass -1.
                    if (sequence.frame2IDS.length >= 10) {
                        frameTime = elapsed;
                    }
                }
            }

            // The sequence ended during this update; sequence stays null, so later calls return
            // the base model.
            if (sequence == null) {
                return model;
            }

            // The next frame is passed only when it differs from the current one; otherwise -1
            // disables blending.
            boolean frameChanged = currentFrame != nextFrame;

            RenderModel frameModel = configureModel(definition.buildModel(modelType, modelVariant,
                    offsetX, offsetY, offsetZ, offsetW,
                    currentFrame, frameChanged ? nextFrame : -1,
                    frameDuration, frameTime, yaw, renderX, renderY, renderTime));

            // Marks that an animated frame exists, which the culling branch requires before
            // showing anything.
            if (frameModel != null) {
                wasRebuilt = true;
            }
            return frameModel;
        }
    }

    /**
     * Applies this instance's translation, rotation, tint and alpha to a built model; null passes
     * through unchanged.
     */
    private RenderModel configureModel(RenderModel model) {
        if (model != null) {
            model.setTransform(translateX, translateY, translateZ, rotation);
            model.setTint(tint);
            model.setAlpha(alphaLevel);
        }
        return model;
    }

    // A model is cullable when it lies beyond the draw range around the viewer and is small enough
    private boolean isCullable(int x, int y, RenderModel model) {
        if (RenderSettings.viewer == null) {
            return false;
        }
        // Viewer coordinates are offset by 6 and shifted right by 7, giving tile units of 128.
        int camTileX = (RenderSettings.viewer.x - 6) >> 7;
        int camTileY = (RenderSettings.viewer.posY - 6) >> 7;
        double dist = Math.sqrt((double) (x - camTileX) * (x - camTileX) + (double) (y - camTileY) * (y - camTileY));
        // Example: draw distance 10 gives min(128, 80) = 80, so 16 + 80 = 96; a type-0 model on a
        // non-mobile platform gets 96 × 0.75 = 72 tiles. Types 4 to 8 halve this.
        float threshold = (16.0F + Math.max(0, Math.min(128, (RenderSettings.getDrawDistance() - 2) * 10f))) *
                ((this.modelType >= 4 && this.modelType <= 8) ? 0.5F : 1.0F) * (com.alrevia.xyren.client.render.terrain.TerrainSettings.isMobilePlatform() ? 0.5F : 0.75F);
        float scale = Math.max(0, model.boundsWidth) * 0.25F;
        float axis = Math.max(0, model.boundsDepth) * 0.25F;

        // Models whose quarter width times quarter depth reaches 64000 are never culled, however
        // far away they are.
        return dist > threshold && scale * axis < 64000f;
    }

    private boolean isLooping() {
        // Types 10, 11 and 4 to 8 take the fade path when culled instead of freezing on the base
        // model.
        return modelType == 10 || modelType == 11 || (modelType >= 4 && modelType <= 8);
    }

    private static boolean isSuspended() {
        return RenderSettings.animationsDisabled || RenderSettings.lowMemory || RenderSettings.animationMode == 1;
    }

    private boolean hasRenderableFrame(int frameId) {
        AnimationClip frame = AnimationClip.forId(frameId);
        // A negative requirement is never renderable; zero requires this model to be loaded; a
        // positive value needs no further check.
        return frame != null && frame.frameData != null && (frame.requirement > 0 || frame.requirement == 0 && ClientTiming.isModelLoaded(modelId));
    }

    /**
     * A valid varbit is preferred: the value is bits lowBit up to highBit of its varp, masked with
     * bitMasks[highBit - lowBit]. Otherwise the raw value of varpId is used. An index outside
     * childIds, or a slot of -1, gives null, which makes buildModel retry next call.
     */
    private ClientTiming resolveChildModel() {
        int modelIdx = -1;

        if (primaryFieldIndex != -1 && primaryFieldIndex < VarbitType.varbits.length) {
            VarbitType field = VarbitType.varbits[primaryFieldIndex];
            int varp = field.varpIndex;
            int bitStart = field.lowBit;
            int bitEnd = field.highBit;
            int bitMask = RenderSettings.bitMasks[bitEnd - bitStart];
            modelIdx = sharedState.varps[varp] >> bitStart & bitMask;
        } else if (fallbackIndex != -1 && fallbackIndex < sharedState.varps.length) {
            modelIdx = sharedState.varps[fallbackIndex];
        }

        if (modelIdx >= 0 && modelIdx < childIds.length && childIds[modelIdx] != -1) {
            return ClientTiming.forId(childIds[modelIdx]);
        }

        return null;
    }

    public AnimatedModel(int modelId, int modelVariant, int modelType, int offsetY, int offsetZ,
                         int offsetX, int offsetW, int sequenceId, boolean randomStart) {
        // Alpha defaults to the integer average of the four offsets: 10, 12, 14 and 16 give 52 / 4
        // = 13.
        this(modelId, modelVariant, modelType, offsetY, offsetZ, offsetX, offsetW,
                (offsetX + offsetY + offsetZ + offsetW) / 4, sequenceId, randomStart);
    }

    public AnimatedModel(int modelId, int modelVariant, int modelType, int offsetY, int offsetZ,
                         int offsetX, int offsetW, int alphaLevel, int sequenceId, boolean randomStart) {
        // No translation, no rotation, no tint.
        this(modelId, modelVariant, modelType, offsetY, offsetZ, offsetX, offsetW, alphaLevel,
                0, 0, 0, 0, null, sequenceId, randomStart);
    }

    public AnimatedModel(int modelId, int modelVariant, int modelType, int offsetY, int offsetZ,
                         int offsetX, int offsetW, int alphaLevel, int translateX, int translateY,
                         int translateZ, int rotation, int sequenceId, boolean randomStart) {
        // Same as the full constructor without a tint.
        this(modelId, modelVariant, modelType, offsetY, offsetZ, offsetX, offsetW, alphaLevel,
                translateX, translateY, translateZ, rotation, null, sequenceId, randomStart);
    }

    public AnimatedModel(int modelId, int modelVariant, int modelType, int offsetY, int offsetZ,
                         int offsetX, int offsetW, int alphaLevel, int translateX, int translateY,
                         int translateZ, int rotation, RenderModel.ModelTint tint, int sequenceId,
                         boolean randomStart) {
        this.modelId = modelId;
        this.modelType = modelType;
        this.modelVariant = modelVariant;
        // Records whether a sequence was requested; it stays true after the sequence ends and
        // sequence becomes null.
        hasSequence = sequenceId != -1;

        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.offsetW = offsetW;
        this.alphaLevel = alphaLevel;
        this.translateX = translateX;
        this.translateY = translateY;
        this.translateZ = translateZ;
        this.rotation = rotation;
        this.tint = tint;

        if (sequenceId != -1) {
            sequence = SeqType.sequences[sequenceId];
            frameIndex = 0;
            frameStartTime = RenderSettings.currentTime;

            // A random start picks a random frame and backdates the start by part of that frame's
            // delay, so instances built at the same moment fall out of step.
            if (randomStart && sequence.frameStep != -1) {
                frameIndex = (int) (Math.random() * sequence.frameCount);
                frameStartTime -= (int) (Math.random() * sequence.getFrameDelay(frameIndex));
            }
        }

        // The template supplies the child-selection data, fixed for this instance's lifetime.
        ClientTiming template = ClientTiming.forId(this.modelId);
        primaryFieldIndex = template.varbitId;
        fallbackIndex = template.varpId;
        childIds = template.childrenIDs;

        // Preloads the child selected now, or the template itself when there are no children.
        ClientTiming preloaded = childIds == null ? template : template.getCurrentChild();
        if (preloaded != null) {
            preloaded.preload(this.modelType, this.modelVariant);
        }
    }

    public boolean hasFrames() {
        return hasSequence;
    }

    private SeqType sequence;
    /**
     * In RenderSettings.currentTime units; set back by the unconsumed remainder after each
     * advance.
     */
    private int frameStartTime;
    /**
     * Supplies the varps read by resolveChildModel; it must be non-null when a model with childIds
     * resolves.
     */
    public static RenderSettings sharedState;
    /**
     * The resolved definition, kept after the first non-null result.
     */
    private ClientTiming cachedModel = null;
    private ClientTiming overrideDefinition;

    private final int modelId;
    private final int modelType;
    private final int modelVariant;
    private final boolean hasSequence;

    private final int[] childIds;
    private final int primaryFieldIndex;
    private final int fallbackIndex;

    private final int offsetX;
    private final int offsetY;
    private final int offsetZ;
    private final int offsetW;
    private final int alphaLevel;
    private final int translateX;
    private final int translateY;
    private final int translateZ;
    private final int rotation;
    private final RenderModel.ModelTint tint;
    /**
     * Index into sequence.frame2IDS; buildModel keeps it in range while the sequence is alive.
     */
    private int frameIndex;

    /**
     * The unanimated base; cleared only by setDefinition.
     */
    private RenderModel cachedInstance;
    private boolean wasRebuilt;

    /**
     * After this call, a model with childIds cannot resolve its definition until sharedState is
     * set again.
     */
    public static void resetSharedState() {
        sharedState = null;
    }
}
