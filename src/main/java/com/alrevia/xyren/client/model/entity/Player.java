/*
 * Builds the meshes a player is drawn with. readAppearance parses and validates an appearance
 * packet into slots, look colours, animation ids, name and combat level, then refreshes the
 * appearance hashes. buildBodyModel resolves each slot to a body-part or item mesh and caches the
 * merged mesh by hash. It then either poses that mesh for a maritime state with the two-bone arm
 * solver or animates it through baked bindings or CPU frames. buildModel wraps the body with
 * spot-animation meshes and a timed spot graphic, while presence copies read a size-bounded cache
 * that background jobs fill by rebuilding from a clone of the packet on a throwaway Player.
 */
package com.alrevia.xyren.client.model.entity;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.MovementState;
import com.alrevia.xyren.client.model.animation.AnimationFrame;
import com.alrevia.xyren.client.model.animation.SequenceDefinition;
import com.alrevia.xyren.client.model.animation.SpotAnim;
import com.alrevia.xyren.client.model.definition.ModelDefinition;
import com.alrevia.xyren.client.model.definition.ItemDef;
import com.alrevia.xyren.client.model.definition.NpcDef;
import com.alrevia.xyren.client.model.login.SessionStorage;
import com.alrevia.xyren.client.net.ByteReader;
import com.alrevia.xyren.client.net.maritime.MaritimeMath;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.io.cache.ObjectCache;
import com.alrevia.xyren.client.render.terrain.RenderSettings;
import com.alrevia.xyren.client.render.terrain.TextureAssetManager;
import com.alrevia.xyren.client.render.terrain.anim.BakedAnimationCache;
import com.alrevia.xyren.client.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Player extends Entity {

    /**
     * Only when true does buildModel build spot-animation meshes from the movement states; when
     * false, spotAnimModels stays empty after it is cleared.
     */
    public boolean animated = true;

    private int reservedCounter = 0;

    /**
     * Cleared by resetModelCache; nothing else in this class reads or sets it.
     */
    public static boolean cacheValid = false;

    public int reservedValue;

    /**
     * Decodes every slot value: 0 is empty, 256 up to itemIdBase-1 indexes ModelDefinition.definitions
     * at value-256, and itemIdBase or more is an ItemDef id offset by itemIdBase. With the default
     * 1024, a value of 1030 means item 6 and a value of 300 means body part 44. Values from 1 to
     * 255 match no branch.
     */
    public static int itemIdBase = 1024;
    /**
     * Per arm side, the vertex-group indices that solveArms moves. Index 0 pairs with the left
     * hardpoint and shoulder group 21, index 1 with the right hardpoint and group 25. Groups
     * absent from these lists keep whatever the result copy already holds.
     */
    private static final int[][] bodyPartSlots = {
            new int[]{213, 196, 51, 70, 17, 61, 63, 19, 66, 62, 88, 200, 27, 53, 52, 20, 54, 209, 203, 55, 50, 64, 87, 21, 56, 18, 65, 207, 67},
            new int[]{24, 28, 198, 163, 161, 194, 133, 25, 195, 26, 165, 204, 68, 23, 22, 164, 162, 214}
    };
    /**
     * The subset of bodyPartSlots, per side, that solveArms swings about the elbow with the
     * forearm rotation. The groups left over (17, 18, 20 and 21 on side 0; 23 to 26 on side 1)
     * follow the upper-arm rotation about the shoulder.
     */
    private static final int[][] mirroredSlots = {
            new int[]{213, 196, 51, 70, 61, 63, 19, 66, 88, 62, 200, 27, 53, 52, 54, 209, 203, 55, 87, 64, 50, 56, 65, 207, 67},
            new int[]{28, 198, 163, 161, 194, 133, 195, 165, 204, 68, 22, 164, 162, 214}
    };
    /**
     * Every branch tests gender == 1 for the female variant, so any other value takes the male
     * path.
     */
    public static final int GENDER_MALE = 0;
    public static final int GENDER_FEMALE = 1;
    /**
     * When set, a successful readAppearance stores the parsed look through SessionStorage, and
     * buildBodyModel may build the reduced login-preview variant.
     */
    public boolean capturingLogin = false;
    /**
     * Marks a copy whose models come from AppearanceCache instead of modelCache. buildModel gives
     * such copies flat shading and no spot animations, spot graphic or tint.
     */
    public boolean isPresenceCopy;
    /**
     * Set only on the throwaway Player a loader job builds. It lets that Player's buildBodyModel
     * assemble the mesh directly instead of looking it up in AppearanceCache and requesting
     * another load.
     */
    private boolean presenceFresh;
    /**
     * Raw appearance bytes, kept only for presence copies. requestLoad returns early while this is
     * null and hands each job its own clone.
     */
    private byte[] appearanceData;
    public NpcDef transformDef;
    public boolean skipEquipment;
    /**
     * Fourteen slot values in the encoding described at itemIdBase. readAppearance writes them;
     * the hash, the readiness checks and mesh assembly all read them in index order.
     */
    public int[] equippedIds = new int[14];
    /**
     * Holds the wearTier of the last item read with a nonzero tier, or 0 if there is none.
     */
    public int wearTier;
    public int gender;
    public String name;
    /**
     * Keyed by the appearance hash shifted left one bit, with the login-preview flag in bit 0, so
     * the full and reduced variants of one look are cached apart.
     */
    public static ObjectCache modelCache = new ObjectCache(260);
    /**
     * Hash of the current slots and look colours without overrides. refreshHashes moves the old
     * value into previousHash before replacing it.
     */
    private long appearanceHash = 0;
    /**
     * Five palette indices, one per row of Client.lookColorPalettes; readAppearance clamps
     * out-of-range values to 0.
     */
    public int[] lookColors = new int[5];
    public int bodyType;
    public int reservedStyle;
    public int headStyle;
    /**
     * False until a full appearance has parsed and passed every check; while false, buildModel and
     * buildHeadModel return null.
     */
    public boolean visible = false;
    private int defaultSlot = 9;
    private long previousHash;
    /**
     * Hash of the last complete model the main thread cached. While parts of a new look are not
     * ready, buildBodyModel shows the model under this hash, then under previousHash, instead of
     * nothing.
     */
    private long lastStableHash = 0;
    public int reservedIndex;
    public int combatLevel;
    /**
     * When an extra is present, this holds the normal part of combatLevel, and getCombatLevel
     * returns it instead of the total.
     */
    public int displayCombatLevel;
    public boolean hasCombatExtra;
    public int extraCombatLevel;
    public int titleIndex;
    public int reservedLevel;
    public int lastAnimGroup;
    public int lastAnimFrame;
    /**
     * The spot graphic is a mesh placed at spotX, spotY and spotLevel. It is merged into the body
     * only while Client.loopCycle lies in [spotStartTick, spotEndTick), and buildModel drops it
     * once the end tick is reached.
     */
    public int spotLevel;
    public int elevation;
    public int spotX;
    public int spotY;
    public int spotStartTick;
    public int spotEndTick;
    public RenderModel spotGraphic;

    /**
     * Bumping cacheGeneration under the lock makes every job still running fail the generation
     * check in storeModel, so nothing built before the clear enters the emptied cache. Task ids
     * are copied out and cancelled after the lock is released, so the pool is never called while
     * holding the AppearanceCache monitor.
     */
    public static void clearAppearanceCache() {
        List<Long> pending;
        synchronized (AppearanceCache.class) {
            AppearanceCache.cacheGeneration++;
            pending = new ArrayList<>(AppearanceCache.pendingLoads.values());
            AppearanceCache.pendingLoads.clear();
            AppearanceCache.cacheMap.clear();
            AppearanceCache.cacheBytes = 0L;
        }
        for (Long taskId : pending) {
            TextureAssetManager.modelLoaderPool.cancel(taskId);
        }
    }

    /**
     * Gates a background build by collecting the distinct model ids the look needs: the transform
     * models, or each resolved slot's models with weapon and shield overrides i and i2. Returns
     * false if a transform has no models, an item definition is missing, any size reports
     * Long.MAX_VALUE, or the loaded sizes sum above the budget. Otherwise returns true only when
     * every model is already loaded; unloaded models add nothing to the sum.
     */
    private boolean canBuildAppearance(int i, int i2) {
        boolean loaded = true;
        Set<Integer> models = new HashSet<>();
        if (this.transformDef != null) {
            if (this.transformDef.modelIds == null) {
                return false;
            }
            for (int md : this.transformDef.modelIds) models.add(md);
        } else {
            for (int i3 = 0; i3 < this.equippedIds.length; i3++) {
                int eqId = resolveItemId(i3, i, i2);
                if (eqId >= 256 && eqId < itemIdBase) {
                    int[] mdIds = ModelDefinition.definitions[eqId - 256].getModelIds();
                    if (mdIds != null) for (int md : mdIds) models.add(md);
                } else if (eqId >= itemIdBase) {
                    ItemDef itemDef = ItemDef.forId(eqId - itemIdBase);
                    if (itemDef == null) return false;
                    // Items contribute their three models for the player's gender; because they go
                    // into a set, shared ids are counted once in the size total.
                    models.add(this.gender == 1 ? itemDef.femaleModelPrimary : itemDef.maleModelPrimary);
                    models.add(this.gender == 1 ? itemDef.femaleModelSecondary : itemDef.maleModelSecondary);
                    models.add(this.gender == 1 ? itemDef.femaleModelTertiary : itemDef.maleModelTertiary);
                }
            }
        }
        // The budget is 512 KiB on mobile and 1 MiB elsewhere, e.g. 1024 * 1024 = 1,048,576 bytes
        // on desktop.
        long budgetBytes = (RenderSettings.isMobilePlatform() ? 512L : 1024L) * 1024L;
        long totalBytes = 0;
        for (Integer md : models) {
            if (!RenderModel.isModelLoaded(md)) {
                loaded = false;
                continue;
            }
            long sz = RenderModel.getModelSize(md);
            // A size of Long.MAX_VALUE rejects the build outright rather than being summed, which
            // also keeps totalBytes from overflowing.
            if (sz == Long.MAX_VALUE) return false;
            totalBytes += sz;
        }
        if (totalBytes > budgetBytes) return false;
        return loaded;
    }

    @Override
    public RenderModel getModel(int applyAnim) {
        return buildModel(applyAnim, true);
    }

    /**
     * Returns the full renderable. The body comes from getBodyModel; for ordinary players, the
     * spot-animation meshes of each movement state are also collected into spotAnimModels, and an
     * active spot graphic is merged in. Returns null when the player is invisible, when the body
     * build throws, or when the body is not ready yet.
     */
    public RenderModel buildModel(int applyAnim, boolean applyStatic) {
        if (!this.visible) return null;
        RenderModel bodyModel = null;
        try {
            // The local player never passes its uid for static application, so the body copy is
            // made with -1 instead.
            if (this == Client.localPlayer) {
                applyStatic = false;
            }
            bodyModel = getBodyModel(false, applyAnim, applyStatic);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (bodyModel == null) {
            return null;
        }
        // The entity's height follows the model only when the mesh marks its height as usable.
        if (bodyModel.useModelHeight) {
            this.height = bodyModel.modelHeight;
        }
        bodyModel.dynamic = true;
        // Presence copies get a flat-shaded, compacted mesh and no spot animations. Clearing
        // spotAnimModels stops meshes from an earlier build from being drawn with it.
        if (this.isPresenceCopy) {
            bodyModel.presenceModel = true;
            bodyModel.setShading(0.4f, 0.4f, 0, 0);
            bodyModel.compact();
            spotAnimModels.clear();
            return bodyModel;
        }
        applyTint(bodyModel);
        if (skipEquipment) {
            return bodyModel;
        }
        // Each state is loaded by applyMovementState before the inherited fields are read below,
        // so animationFrame, turnStep and spotNextFrame all belong to the current state.
        List<MovementState> moveList = super.getMovementStates();
        spotAnimModels.clear();
        for (MovementState move : moveList) {
            super.applyMovementState(move);
            try {
                if (animated && this.animationFrame > -1 && this.turnStep > -1) {
                    SpotAnim spot = SpotAnim.spotAnims[this.animationFrame];
                    RenderModel spotModel = spot == null ? null : spot.getModel();
                    if (spotModel == null || spot == null || spot.sequence == null) {
                        continue;
                    }
                    int frame1 = -1;
                    // frame1 stays -1 when turnStep is outside the sequence, and the isFrameLoaded
                    // check then decides whether this state is skipped.
                    if (this.turnStep >= 0 && this.turnStep < spot.sequence.frame2IDS.length) {
                        frame1 = spot.sequence.frame2IDS[this.turnStep];
                    }
                    if (!SequenceDefinition.hasFrameData(frame1)) {
                        continue;
                    }
                    // When the next index is out of range, frame2 repeats frame1, so the tween
                    // holds a still pose.
                    int frame1b = this.spotNextFrame;
                    int frame2 = frame1;
                    if (frame1b >= 0 && frame1b < spot.sequence.frame2IDS.length) {
                        frame2 = spot.sequence.frame2IDS[frame1b];
                    }
                    // The current frame's duration comes from the table when turnStep indexes it
                    // and from getFrameLength otherwise; it is handed to the bake as the
                    // interpolation length.
                    int interp = this.turnStep >= 0 && this.turnStep < spot.sequence.frameLengths.length ?
                            spot.sequence.frameLengths[this.turnStep] : (int) spot.sequence.getFrameDuration(this.turnStep);
                    // The offset starts at (0, -movementFlags, 0) and adds a gender adjustment
                    // when the spot asks for one, e.g. a female with movementFlags 10 ends at (8,
                    // -13, 6). The same numbers go into the bake key and into offsetBase below, so
                    // both paths place the spot identically.
                    int ox = 0;
                    int oy = -this.movementFlags;
                    int oz = 0;
                    if (spot.flagEnabled && this.gender == 1) { ox += 8; oy -= 3; oz += 6; }
                    else if (spot.flagEnabled && this.gender == 0) { ox += 3; oy += 4; oz += 2; }
                    RenderModel baked = spot.getCombinedModel(frame1, ox, oy, oz);
                    RenderModel work;
                    // A baked copy is used only when the cache already holds this spot at frame1.
                    // If making the copy fails, control falls through to the CPU-built mesh.
                    if (baked != null && BakedAnimationCache.canBakeFrame(baked, frame1)) {
                        work = RenderModel.bakedSpotCopy(baked);
                        if (work != null) {
                            work.bindSpotBake(baked, spot.keyFor(frame1, ox, oy, oz), frame1, frame2, interp, this.walkStep);
                            work.spotAnimId = this.animationFrame;
                            work.spotTarget = this.targetIndex;
                            work.movementState = move;
                            spotAnimModels.add(work);
                            continue;
                        }
                    }
                    // CPU path: a fresh mesh built from spotModel gets the same offsets and is
                    // posed at frame1. It is still bound to the bake whenever a baked model
                    // exists.
                    BakedAnimationCache.logCpuFallback("player-spot-animation", baked, frame1, -1, null);
                    work = new RenderModel(true, false, AnimationFrame.usesAlpha(frame1), false, spotModel, 10);
                    work.offsetBase(0, -this.movementFlags, 0);
                    if (spot.flagEnabled && this.gender == 1) work.offsetBase(8, -3, 6);
                    else if (spot.flagEnabled && this.gender == 0) work.offsetBase(3, 4, 2);
                    work.applyFrame(frame1, applyAnim, true);
                    if (baked != null) {
                        work.bindSpotBake(baked, spot.keyFor(frame1, ox, oy, oz), frame1, frame2, interp, this.walkStep);
                    }
                    work.spotAnimId = this.animationFrame;
                    work.spotTarget = this.targetIndex;
                    work.movementState = move;
                    spotAnimModels.add(work);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The list is emptied once every state has been consumed.
        moveList.clear();
        RenderModel combined = null;
        if (this.spotGraphic != null) {
            // At or after spotEndTick the field is cleared; the range check below then fails as
            // well, since the tick is no longer before the end.
            if (Client.loopCycle >= this.spotEndTick) {
                this.spotGraphic = null;
            }
            if (Client.loopCycle >= this.spotStartTick && Client.loopCycle < this.spotEndTick) {
                RenderModel graphicCopy = this.spotGraphic;
                // The spot graphic is edited in place. It is moved relative to the player, given
                // the quarter turns for the orientation (512 takes three, 1024 two, 1536 one, any
                // other value none), and then merged with the body into a new mesh.
                graphicCopy.translate(this.spotX - this.x, this.spotLevel - this.elevation, this.spotY - this.y);
                if (this.orientation == 512) { graphicCopy.rotateQuarter(); graphicCopy.rotateQuarter(); graphicCopy.rotateQuarter(); }
                else if (this.orientation == 1024) { graphicCopy.rotateQuarter(); graphicCopy.rotateQuarter(); }
                else if (this.orientation == 1536) { graphicCopy.rotateQuarter(); }
                graphicCopy = new RenderModel(new RenderModel[]{bodyModel, graphicCopy}, 1);
                // The undo runs in reverse order: rotation first, then the opposite translation.
                // The quarter turns add up to four, so spotGraphic returns to its stored placement
                // for the next call; for 512, that is one more turn after the three above.
                if (this.orientation == 512) { this.spotGraphic.rotateQuarter(); }
                else if (this.orientation == 1024) { this.spotGraphic.rotateQuarter(); this.spotGraphic.rotateQuarter(); }
                else if (this.orientation == 1536) { this.spotGraphic.rotateQuarter(); this.spotGraphic.rotateQuarter(); this.spotGraphic.rotateQuarter(); }
                this.spotGraphic.translate(this.x - this.spotX, this.elevation - this.spotLevel, this.y - this.spotY);
                combined = graphicCopy;
            }
        }
        // Without an active spot graphic, the body itself is returned, marked dynamic and tinted.
        if (combined == null) {
            combined = bodyModel;
        }
        combined.dynamic = true;
        applyTint(combined);
        return combined;
    }

    /**
     * A negative tint colour from Client means no tint; any other value tints the mesh with weight
     * 1.
     */
    private void applyTint(RenderModel mesh) {
        if (mesh == null) return;
        int tintColor = Client.getTintColor(this);
        if (tintColor >= 0) mesh.tint(tintColor, 1);
    }

    /**
     * Parses a whole appearance block from offset 0 and requires that it be consumed exactly. A
     * malformed block throws IllegalArgumentException while visible is still false, so a rejected
     * packet leaves the player hidden. The fields come in this order: gender, body type, head
     * style, 14 slots, 5 look colours, 7 animation ids, a name ended by byte 10, combat level,
     * title, extras count and an optional extra.
     */
    public void readAppearance(ByteReader reader) {
        // Presence copies keep their own clone of the raw bytes so AppearanceCache jobs can
        // rebuild from them later.
        if (this.isPresenceCopy) this.appearanceData = reader.buffer.clone();
        reader.position = 0;
        this.visible = false;
        this.hasCombatExtra = false;
        this.extraCombatLevel = 0;
        this.displayCombatLevel = this.combatLevel;
        this.gender = reader.readByte();
        this.bodyType = reader.readByte();
        this.headStyle = reader.readByte();
        this.transformDef = null;
        this.wearTier = 0;
        int[] appReplies = new int[16];
        int[] itemColorBytes = new int[16];
        // Each slot starts with one byte, and 0 empties the slot. Otherwise that byte is the high
        // half of a 16-bit value, e.g. 0x04 then 0x10 gives 1040, which is item 16 with the
        // default base.
        for (int i = 0; i < 14; i++) {
            int raw = reader.readByte() & 255;
            if (raw == 0) {
                appReplies[i] = 0;
                this.equippedIds[i] = 0;
            } else {
                int itemId = (raw << 8) + (reader.readByte() & 255);
                // In slot 0, the value 65535 means the player is drawn as a transform whose id
                // follows. Slot parsing stops there, and slots 1 to 13 keep their earlier values.
                if (i == 0 && itemId == 65535) {
                    this.transformDef = NpcDef.forId(reader.readUnsignedShort());
                    break;
                }
                // only these slots carry an item colour byte
                boolean isCol = (i > 5 && i != 7 && i != 9 && i != 10 && i != 12) ? false : true;
                // These are slots 0 to 5, 7, 9, 10 and 12, and the byte is present only when the
                // slot holds an item rather than a body part.
                if (itemId >= itemIdBase && isCol) itemColorBytes[i] = reader.readByte();
                // In slots 12 and 13, the value 256 is read as empty.
                if (i >= 12 && itemId == 256) itemId = 0;
                if (itemId >= itemIdBase && itemId - itemIdBase < ItemDef.count) {
                    ItemDef idef = ItemDef.forId(itemId - itemIdBase);
                    if (idef != null && idef.wearTier != 0) this.wearTier = idef.wearTier;
                }
                appReplies[i] = itemId;
                this.equippedIds[i] = itemId;
            }
        }
        for (int colorIdx = 0; colorIdx < 5; colorIdx++) {
            int clr = reader.readByte();
            // A negative or out-of-palette index becomes 0, so later palette lookups stay in
            // bounds.
            if (clr < 0 || clr >= Client.lookColorPalettes[colorIdx].length) clr = 0;
            this.lookColors[colorIdx] = clr;
        }
        // Each animation id is an unsigned short, where 65535 stands for none and becomes -1.
        this.idleAnim = reader.readUnsignedShort();
        if (this.idleAnim == 65535) this.idleAnim = -1;
        this.turnAnim = reader.readUnsignedShort();
        if (this.turnAnim == 65535) this.turnAnim = -1;
        this.walkAnim = reader.readUnsignedShort();
        if (this.walkAnim == 65535) this.walkAnim = -1;
        this.walkBackAnim = reader.readUnsignedShort();
        if (this.walkBackAnim == 65535) this.walkBackAnim = -1;
        this.walkLeftAnim = reader.readUnsignedShort();
        if (this.walkLeftAnim == 65535) this.walkLeftAnim = -1;
        this.walkRightAnim = reader.readUnsignedShort();
        if (this.walkRightAnim == 65535) this.walkRightAnim = -1;
        this.runAnim = reader.readUnsignedShort();
        if (this.runAnim == 65535) this.runAnim = -1;
        StringBuilder nameBuilder = new StringBuilder(20);
        int ch;
        // The name is built from the bytes before terminator 10, one char per byte; reading also
        // stops once more than 64 characters have been collected.
        while ((ch = reader.readByte() & 255) != 10) {
            nameBuilder.append((char) ch);
            if (nameBuilder.length() > 64) break;
        }
        this.name = TextUtil.formatName(nameBuilder.toString());
        // Four bytes must remain: combat level (1), title (2) and extras count (1).
        if (reader.buffer.length - reader.position < 4) {
            throw new IllegalArgumentException("Truncated player combat appearance tail");
        }

        this.combatLevel = reader.readByte();
        this.displayCombatLevel = this.combatLevel;
        this.titleIndex = reader.readUnsignedShort();
        int extrasCount = reader.readByte();
        int normalCombat = this.combatLevel;
        int extraCombat = 0;
        // The only accepted extra is kind 1, holding a normal and an extra level that must add up
        // to combatLevel, e.g. 100 split as 90 and 10. Any count other than 0 or 1 throws.
        if (extrasCount == 1) {
            if (reader.buffer.length - reader.position < 3) {
                throw new IllegalArgumentException("Truncated player combat appearance extra");
            }

            int kind = reader.readByte();
            if (kind != 1) {
                throw new IllegalArgumentException("Unknown player appearance extra " + kind);
            }

            normalCombat = reader.readByte();
            extraCombat = reader.readByte();
            if (normalCombat + extraCombat != this.combatLevel) {
                throw new IllegalArgumentException("Inconsistent player combat appearance extra");
            }
        } else if (extrasCount != 0) {
            throw new IllegalArgumentException("Unknown player appearance extras count " + extrasCount);
        }
        // The block must end exactly here; any extra bytes reject the whole appearance.
        if (reader.position != reader.buffer.length) {
            throw new IllegalArgumentException("Trailing player appearance bytes");
        }
        // The combat fields and visible are committed only after every check has passed, and the
        // hashes are refreshed afterwards.
        this.displayCombatLevel = normalCombat;
        this.extraCombatLevel = extraCombat;
        this.hasCombatExtra = extrasCount == 1;
        this.visible = true;
        refreshHashes();

        if (this.capturingLogin) {
            if (Boolean.getBoolean("xyren.loginHeadDebug")) {
                System.out.println("[LHD][capture] local '" + this.name + "' gender=" + this.gender
                        + " profileEquipment=" + Arrays.toString(appReplies)
                        + " itemColors=" + Arrays.toString(itemColorBytes)
                        + " lookColors=" + Arrays.toString(this.lookColors));
            }
            // Only slot 0's colour byte is stored, minus one, so an empty or body-part slot 0
            // yields -1.
            SessionStorage.saveAppearance(this.name, this.gender, transformDef == null ? -1 : transformDef.id, appReplies, this.lookColors, itemColorBytes[0] - 1);
        }
    }

    /**
     * With an extra, e.g. 100 split as 90 and 10, this returns 90; otherwise it returns the full
     * combatLevel.
     */
    public int getCombatLevel() {
        return this.hasCombatExtra ? this.displayCombatLevel : this.combatLevel;
    }

    /**
     * Moves the current hash into previousHash and stores the new override-free hash, while
     * lastStableHash keeps naming the last cached look. buildBodyModel relies on both while new
     * parts are still loading.
     */
    private void refreshHashes() {
        this.previousHash = this.appearanceHash;
        this.appearanceHash = computeHash(-1, -1);
    }

    /**
     * A polynomial hash: it starts at 527 plus gender, then multiplies by 31 and adds each of the
     * 14 slots (with weapon and shield overrides at slots 3 and 5) and then the 5 look colours.
     * Long overflow simply wraps. Because an override just replaces a slot value, a look hashed
     * with an override equals the look whose slot really holds that value.
     */
    private long computeHash(int weaponOverride, int shieldOverride) {
        long hash = 527 + (long) this.gender;
        for (int i = 0; i < this.equippedIds.length; i++) {
            int temp = i == 3 && weaponOverride >= 0 ? weaponOverride : (i == 5 && shieldOverride >= 0 ? shieldOverride : this.equippedIds[i]);
            hash = (hash * 31) + (long) temp;
        }
        for (int color : this.lookColors) hash = (hash * 31) + (long) color;
        return hash;
    }

    /**
     * Recomputes the hashes after slots or colours were changed directly, so the next build looks
     * up the matching cache entry.
     */
    public void reloadAppearance() {
        refreshHashes();
    }

    /**
     * Returns the slot value to draw, using the weapon override at slot 3 and the shield override
     * at slot 5 when they are non-negative; an override of 0 empties the slot.
     */
    private int resolveItemId(int slot, int weaponOverride, int shieldOverride) {
        int id = (slot == 3 && weaponOverride >= 0) ? weaponOverride : ((slot == 5 && shieldOverride >= 0) ? shieldOverride : this.equippedIds[slot]);
        // A filled slot 6 is swapped for a fixed body part whenever slot 4 holds no body part:
        // 256+404 for gender 1 and 256+614 otherwise. For example, a male with a 600-entry table
        // gets 256+26 = 282 instead.
        if (slot == 6 && id != 0 && (this.equippedIds[4] < 256 || this.equippedIds[4] >= itemIdBase)) {
            int fallback = this.gender == 1 ? 404 : 614;
            // a shorter body part table falls back to the basic default part
            return 256 + (ModelDefinition.definitions != null && ModelDefinition.definitions.length <= fallback
                    ? (this.gender == 1 ? 61 : 26) : fallback);
        }
        return id;
    }

    private static int[] copyInts(int[] source) {
        int[] dup = new int[source.length];
        System.arraycopy(source, 0, dup, 0, source.length);
        return dup;
    }

    /**
     * Averages the vertices of every listed group, skipping indices outside vertexGroups, and
     * returns null when no vertex contributed. Callers must have built vertexGroups first.
     */
    private static Vector3 groupCenter(RenderModel mesh, int... groups) {
        Vector3 sum = new Vector3();
        int n = 0;
        for (int group : groups) {
            if (group < 0 || group >= mesh.vertexGroups.length) continue;
            for (int vertex : mesh.vertexGroups[group]) {
                sum.add(mesh.vertexX(vertex), mesh.vertexY(vertex), mesh.vertexZ(vertex));
                n++;
            }
        }
        return n == 0 ? null : sum.scl(1.0f / n);
    }

    /**
     * Places both hands on the carrier deck at the order's position. Deck coordinates relative to
     * the layout origin are scaled by 128 into model units, and height is measured down from the
     * deck height plus 0.92. Each hand sits armReach 44.8 from that point: 17.92 to the side and
     * 44.8·sqrt(0.84) ≈ 41.06 forward, since 0.4² + 0.84 = 1. Both offsets are turned by the
     * carrier yaw in x and y, while z stays at posZ.
     */
    private static RenderModel poseOnCarrier(RenderModel source, MaritimeWorld world, MaritimeWorld.Order order, MaritimeWorld.Vessel carrier) {
        MaritimeWorld.ShipLayout layout = MaritimeWorld.getLayout(carrier.classIndex);
        float yaw = world.getVesselHeading(carrier);
        float cosYaw = (float) Math.cos(yaw);
        float sinYaw = (float) Math.sin(yaw);
        float posX = (world.getOrderX(order) - (float) layout.mountPoints[0][0]) * 128.0f;
        float posY = -(float) (layout.bowOffset + 0.92 - layout.sampleDepth(world.getOrderX(order), world.getOrderY(order))) * 128.0f;
        float posZ = (world.getOrderY(order) - (float) layout.getMidDeckY()) * 128.0f;
        float armReach = 44.8f;
        float halfSpread = armReach * 0.4f;
        float forward = -armReach * (float) Math.sqrt(0.8399999737739563);
        return reachTowards(source,
                new Vector3(posX - cosYaw * halfSpread + sinYaw * forward, posY + sinYaw * halfSpread + cosYaw * forward, posZ),
                new Vector3(posX + cosYaw * halfSpread + sinYaw * forward, posY - sinYaw * halfSpread + cosYaw * forward, posZ));
    }

    /**
     * Bends the arms toward grip points chosen by steeringHandTarget and displaces the upper body
     * by clothLength and clothLag. Without groups 21 and 25, the mesh is returned unposed.
     */
    private static RenderModel poseSteering(RenderModel source, MaritimeWorld world, MaritimeWorld.Order order, MaritimeWorld.Vessel animating) {
        if (source.vertexGroups == null) source.buildVertexGroups();
        Vector3 leftSkin = groupCenter(source, 21);
        Vector3 rightSkin = groupCenter(source, 25);
        if (leftSkin == null || rightSkin == null) return source;

        MaritimeWorld.ShipLayout layout = MaritimeWorld.getLayout(animating.classIndex);
        float shipX = world.getOrderX(order);
        float shipY = world.getOrderY(order);
        // deckY places the pivot at 0.395 of the ship length along y, and pivotYaw is the angle
        // from that pivot to the order's position.
        double deckY = layout.length * 0.395d;
        double pivotYaw = Math.atan2(shipY - deckY, shipX);
        double vertical = Math.atan2(-shipX, deckY - shipY);
        float relative = world.getOrderHeading(order);
        // distant maps the cosine of the heading difference linearly from 0.15..0.8 onto 0..1,
        // e.g. a cosine of 0.475 gives 0.5. It scales every displacement and the grip weight.
        float distant = Math.max(0.0f, Math.min(1.0f, ((float) Math.cos(relative - world.getVesselHeading(animating) - vertical) - 0.15f) / 0.65f));
        // Multiplying radians by 325.949 (2048 / 2π) and adding 1024 gives an index in 2048 steps
        // shifted by half a turn. Masking with 0x7ff wraps it into the trig tables, whose values
        // are fixed point over 65536.
        int attachmentIndex = ((Math.round(relative * 325.949f) + 1024) - world.getVesselAngleIndex(animating)) & 0x7ff;
        double cos = TrigTables.COSINE[attachmentIndex] / 65536.0d;
        double sin = TrigTables.SINE[attachmentIndex] / 65536.0d;
        float phase = world.getVesselTurnRate(animating);
        float attachZ = -(float) (layout.sampleDepth(0.0d, deckY) + 0.42d - layout.sampleDepth(shipX, shipY)) * 128.0f;
        int attachType = animating.getSailMode(4);
        // leftArm records which shoulder lies at the smaller x, so each side gets its matching
        // grip.
        int leftArm = leftSkin.x < rightSkin.x ? -1 : 1;
        Vector3 leftAnchor = steeringHandTarget(leftArm, shipX, shipY - deckY, attachZ, pivotYaw, phase, attachType, distant, cos, sin);
        Vector3 rightAnchor = steeringHandTarget(-leftArm, shipX, shipY - deckY, attachZ, pivotYaw, phase, attachType, distant, cos, sin);
        // clothLength is the average shoulder height below the origin minus 67, clamped to 12..25
        // and then multiplied by distant.
        float clothLength = Math.max(12.0f, Math.min(25.0f, -((leftSkin.y + rightSkin.y) * 0.5f) - 67.0f)) * distant;
        float clothLag = (9.0f + 2.0f * (float) Math.cos(phase * 0.5f)) * distant;
        float clothWidth = Math.max(1.0f, -((leftSkin.y + rightSkin.y) * 0.5f) * 0.68f);
        RenderModel displaced = RenderModel.copy(source, 1, 1, -1L, 0);
        for (int vertex = 0; vertex < source.vertexCount; vertex++) {
            float y = source.vertexY(vertex);
            // Only vertices with negative y are displaced, by a share of -y / clothWidth capped at
            // 1. For example, y = -40 with width 50 adds 0.8 of clothLength to y and removes 0.8
            // of clothLag from z.
            float amount = Math.max(0.0f, Math.min(1.0f, -y / clothWidth));
            displaced.setY(vertex, y + clothLength * amount);
            displaced.setZ(vertex, source.vertexZ(vertex) - clothLag * amount);
        }
        // solveArms gets the same clothLength and clothLag as offsets, so the shoulders are solved
        // in the frame of fully displaced vertices.
        return solveArms(source, displaced, leftAnchor, rightAnchor, clothLength, clothLag);
    }

    // Snaps the hand to the nearest quarter-turn grip point and blends it in by the given weight.
    private static Vector3 steeringHandTarget(int side, double shipX, double shipY, float attachZ, double pivotYaw, float phase, int attachType, float distant, double cos, double sin) {
        // Each side aims 0.34 rad off the pivot angle and is then rounded to the nearest quarter
        // turn after adding phase, so the grips rotate with the phase. Odd quarter blocks with
        // attachType above 0 use shorter radii, and block & 3 == 3 counts as ahead.
        double yaw = pivotYaw - side * 0.34d;
        double step = 1.5707963267948966d;
        int block = (int) Math.round((yaw + phase) / step);
        double absoluteYaw = (block * step) - phase;
        double radius = side < 0 ? 0.245d : 0.285d;
        if ((block & 1) != 0 && attachType > 0) {
            boolean ahead = (block & 3) == 3;
            if (attachType == 2) {
                radius = ahead ? (side < 0 ? 0.092d : 0.127d) : (side < 0 ? 0.137d : 0.173d);
            } else {
                radius = ahead ? (side < 0 ? 0.154d : 0.19d) : radius;
            }
        }
        // The grip point is taken relative to the player, turned by the table cos and sin, and
        // scaled by 128.
        double localX = Math.cos(absoluteYaw) * radius - shipX;
        double localY = Math.sin(absoluteYaw) * radius - shipY;
        float worldX = (float) ((localX * cos) - (localY * sin)) * 128.0f;
        float worldY = (float) ((localX * sin) + (localY * cos)) * 128.0f;
        // mast is 1 while the snapped grip is within π/4 − 0.27 ≈ 0.515 of the aimed yaw and falls
        // to 0 at π/4. For example, a gap of 0.6 gives (0.785 − 0.6) / 0.27 ≈ 0.69 before the
        // smoothstep 3t² − 2t³ and the scaling by distant.
        float mast = (float) Math.max(0.0d, Math.min(1.0d, ((step * 0.5d) - Math.abs(absoluteYaw - yaw)) / 0.27d));
        mast = mast * mast * (3.0f - 2.0f * mast) * distant;
        // At weight 0, the hand rests at (side·17, attachZ − 7, −18); at weight 1, it moves fully
        // onto the grip.
        float anatomicalX = side * 17;
        return new Vector3(anatomicalX + (worldX - anatomicalX) * mast,
                attachZ - 7.0f + 7.0f * mast,
                -18.0f + (worldY + 18.0f) * mast);
    }

    /**
     * Moves both hands, 0.19 span either side of the shoulder midpoint, through a stroke driven by
     * phase: lifting peaks in the first half and settling in the second. At phase 0.25, lifting is
     * 1, so the hands go to anchor.y + 0.91·span and anchor.z − 0.58·span. Without groups 21 and
     * 25, the mesh is returned as is.
     */
    private static RenderModel poseSwimming(RenderModel source, float phase) {
        if (source.vertexGroups == null) source.buildVertexGroups();
        Vector3 left = groupCenter(source, 21);
        Vector3 right = groupCenter(source, 25);
        if (left == null || right == null) return source;
        Vector3 anchor = new Vector3(left).add(right).scl(0.5f);
        float span = left.dst(right);
        float lifting = phase < 0.5f ? (float) Math.sin(Math.PI * phase * 2.0d) : 0.0f;
        float settling = phase > 0.5f ? (float) Math.sin(Math.PI * (phase - 0.5f) * 2.0d) : 0.0f;
        float y = anchor.y + span * (0.59f + lifting * 0.32f - settling * 0.37f);
        float z = anchor.z - span * (0.46f + lifting * 0.12f + settling * 0.36f);
        float halfWidth = span * 0.19f;
        return reachTowards(source, new Vector3(anchor.x - halfWidth, y, z), new Vector3(anchor.x + halfWidth, y, z));
    }

    /**
     * The hands go to a fixed x of ±15, with height and distance taken from the throw progress,
     * scaled by 128 and negated into model axes.
     */
    private static RenderModel poseThrowing(RenderModel source, MaritimeWorld world, MaritimeWorld.Order order) {
        float progress = MaritimeMath.getThrowProgress(world, order);
        float y = -MaritimeMath.throwHeight(progress) * 128.0f;
        float z = -MaritimeMath.throwDistance(progress) * 128.0f;
        return reachTowards(source, new Vector3(-15.0f, y, z), new Vector3(15.0f, y, z));
    }

    /**
     * Here heading is the slide progress times the slide speed. sag =
     * sin(heading·π/0.38)·0.28·span shifts the two hands' y in opposite directions, and z is the
     * slide distance times −128.
     */
    private static RenderModel poseSliding(RenderModel source, float heading, float distance) {
        if (source.vertexGroups == null) source.buildVertexGroups();
        Vector3 left = groupCenter(source, 21);
        Vector3 right = groupCenter(source, 25);
        if (left == null || right == null) return source;
        Vector3 anchor = new Vector3(left).add(right).scl(0.5f);
        float span = left.dst(right);
        float sag = (float) Math.sin((heading * Math.PI) / 0.38d) * span * 0.28f;
        float y = anchor.y - span * 0.24f;
        float z = -distance * 128.0f;
        return reachTowards(source, new Vector3(anchor.x - span * 0.2f, y - sag, z), new Vector3(anchor.x + span * 0.2f, y + sag, z));
    }

    /**
     * A pose helper with no body displacement: it copies the mesh and solves the arms with zero
     * offsets.
     */
    private static RenderModel reachTowards(RenderModel source, Vector3 left, Vector3 right) {
        if (source.vertexGroups == null) source.buildVertexGroups();
        RenderModel result = RenderModel.copy(source, 1, 1, -1L, 0);
        return solveArms(source, result, left, right, 0.0f, 0.0f);
    }

    /**
     * Folds the body into a seated pose. Vertices with y from −84 upward are remapped with t =
     * −y/84 clamped to 0..1, so y' = −29.44·t + 14·t·(1 − t), and z is reduced by (1 − t)·(29 +
     * 41·t); positive y collapses to 0. Vertices below −84 shift by 54.56, and at y = −84 both
     * rules give −29.44. As a worked case, y = −42 maps to −11.22, with z reduced by 24.75.
     */
    private static RenderModel poseInBoat(RenderModel source, MaritimeWorld world, MaritimeWorld.TrackedShip boat) {
        if (source.vertexGroups == null) source.buildVertexGroups();
        Vector3 left = groupCenter(source, 21);
        if (left == null) return source;
        RenderModel result = RenderModel.copy(source, 1, 1, -1L, 0);
        float mastBaseZ = 84.0f;
        float rootYRight = 29.44f;
        float implicitRootYLeft = mastBaseZ - rootYRight;
        for (int vertex = 0; vertex < source.vertexCount; vertex++) {
            float above = source.vertexY(vertex);
            if (above < -mastBaseZ) {
                result.setY(vertex, above + implicitRootYLeft);
                continue;
            }
            float t = Math.max(0.0f, Math.min(1.0f, -above / mastBaseZ));
            float leftPull = 14.0f * t * (1.0f - t);
            result.setY(vertex, -rootYRight * t + leftPull);
            result.setZ(vertex, source.vertexZ(vertex) - (1.0f - t) * (29.0f + 41.0f * t));
        }
        float theta = world.getBoatAngle(boat);
        float amplitude = world.getBoatAmplitude(boat);
        // The side passed to seatPosition follows the sign of the left shoulder's x.
        int side = left.x < 0.0f ? -1 : 1;
        float[] leftPoint = new float[3];
        MaritimeMath.seatPosition(side, theta, amplitude, leftPoint);
        // seatPosition fills three components. The third is subtracted from 0.17 to give model y,
        // the second becomes model z, and all are scaled by 128.
        Vector3 leftHardpoint = new Vector3(leftPoint[0] * 128.0f, (0.17f - leftPoint[2]) * 128.0f, leftPoint[1] * 128.0f);
        float[] rightPoint = new float[3];
        MaritimeMath.seatPosition(-side, theta, amplitude, rightPoint);
        Vector3 rightHardpoint = new Vector3(rightPoint[0] * 128.0f, (0.17f - rightPoint[2]) * 128.0f, rightPoint[1] * 128.0f);
        return solveArms(source, result, leftHardpoint, rightHardpoint, implicitRootYLeft, 0.0f);
    }

    /**
     * Shifts every vertex by 78 in y and 56 in z, and bends it by 10·sin(theta) times side (x/9
     * clamped to ±1) times fade², where fade = (y + 102)/102 clamped; y = −51 gives fade² = 0.25.
     * solveArms gets 78 and −56, so its joints match the shift, with the hands at (±26, −48, 30).
     */
    private static RenderModel poseTravelling(RenderModel source, float theta) {
        RenderModel result = RenderModel.copy(source, 1, 1, -1L, 0);
        result.vertexCount = source.vertexCount;
        float yawz = 78.0f;
        float lift = 56.0f;
        float bend = 10.0f * (float) Math.sin(theta);
        for (int vertex = 0; vertex < source.vertexCount; vertex++) {
            float topToBottom = (source.vertexY(vertex) + 102.0f) / 102.0f;
            float fade = Math.max(0.0f, Math.min(1.0f, topToBottom));
            float side = Math.max(-1.0f, Math.min(1.0f, source.vertexX(vertex) / 9.0f));
            result.setY(vertex, source.vertexY(vertex) + yawz);
            result.setZ(vertex, source.vertexZ(vertex) + lift + (bend * side * fade * fade));
        }
        return solveArms(source, result, new Vector3(-26.0f, -48.0f, 30.0f), new Vector3(26.0f, -48.0f, 30.0f), yawz, -lift);
    }

    // Two-bone IK: bends each arm so its hand group reaches the given hardpoint.
    private static RenderModel solveArms(RenderModel source, RenderModel result, Vector3 leftHardpoint, Vector3 rightHardpoint, float posY, float posZ) {
        // For each side, the shoulder, elbow and hand-root centres come from the source groups,
        // moved by posY and posZ to match the displaced result. A side that is missing any joint,
        // or has a near-zero length, is left as the result already holds it.
        for (int side = 0; side < 2; side++) {
            int shoulderIndex = side == 0 ? 21 : 25;
            int clawAttachIndex = side == 0 ? 17 : 23;
            int clawRootIndex = side == 0 ? 196 : 195;

            Vector3 shoulder = groupCenter(source, shoulderIndex);
            Vector3 elbow = groupCenter(source, clawAttachIndex);
            Vector3 clawRoot = groupCenter(source, clawRootIndex);
            // If group 196 or 195 has no vertices, group 52 or 198 stands in for the hand root.
            if (clawRoot == null) {
                clawRoot = groupCenter(source, side == 0 ? 52 : 198);
            }
            if (shoulder == null || elbow == null || clawRoot == null) {
                continue;
            }

            shoulder.y += posY;
            elbow.y += posY;
            clawRoot.y += posY;
            shoulder.z -= posZ;
            elbow.z -= posZ;
            clawRoot.z -= posZ;
            Vector3 clawTip = side == 0 ? leftHardpoint : rightHardpoint;

            Vector3 direction = new Vector3(clawTip).sub(shoulder);
            float reach = direction.len();
            float upperArm = shoulder.dst(elbow);
            float forearm = elbow.dst(clawRoot);
            if (reach < 0.001f || upperArm < 0.001f || forearm < 0.001f) {
                continue;
            }

            direction.scl(1.0f / reach);
            // By the law of cosines, projected is the distance from the shoulder along the reach
            // to the elbow's foot. For example, upper 30, forearm 30 and reach 40 give 20, with
            // the elbow sqrt(900 − 400) ≈ 22.4 off the line. Clamping to ±upperArm keeps the root
            // non-negative when the target is out of reach: reach 70 gives 35, clamped to 30,
            // which is a straight arm.
            float projected = (upperArm * upperArm - forearm * forearm + reach * reach) / (2.0f * reach);
            projected = Math.max(-upperArm, Math.min(upperArm, projected));
            float bendSign = side == 0 ? -1.0f : 1.0f;
            // The bend hint points to −x for side 0 and +x for side 1, tilted by 0.35 in y.
            // Removing its component along the reach and normalising it picks the bend plane.
            Vector3 bendHint = new Vector3(bendSign, 0.35f, 0.0f);
            bendHint.mulAdd(direction, -bendHint.dot(direction)).nor();

            Vector3 grownElbow = new Vector3(shoulder).mulAdd(direction, projected)
                    .mulAdd(bendHint, (float) Math.sqrt(Math.max(0.0f, upperArm * upperArm - projected * projected)));
            // Each rotation takes a bone's rest direction onto its solved one: the upper arm
            // toward the new elbow, and the forearm from the new elbow toward the target. The
            // forearm keeps its length, so the hand lands exactly on the target only when it is in
            // range.
            Quaternion upperRotation = new Quaternion()
                    .setFromCross(new Vector3(elbow).sub(shoulder).nor(), new Vector3(grownElbow).sub(shoulder).nor());
            Quaternion lowerRotation = new Quaternion()
                    .setFromCross(new Vector3(clawRoot).sub(elbow).nor(), new Vector3(clawTip).sub(grownElbow).nor());

            Vector3 local = new Vector3();
            for (int group : bodyPartSlots[side]) {
                if (group >= source.vertexGroups.length) {
                    continue;
                }

                boolean lowerPart = false;
                for (int collarGroup : mirroredSlots[side]) {
                    if (group == collarGroup) {
                        lowerPart = true;
                        break;
                    }
                }

                Vector3 pivot = lowerPart ? elbow : shoulder;
                Vector3 target = lowerPart ? grownElbow : shoulder;
                Quaternion transform = lowerPart ? lowerRotation : upperRotation;
                // Vertices are read from source plus the posY and posZ offsets, not from result,
                // so any earlier displacement of these groups is replaced by the rotated position.
                for (int vertex : source.vertexGroups[group]) {
                    local.set(source.vertexX(vertex), source.vertexY(vertex) + posY, source.vertexZ(vertex) - posZ)
                            .sub(pivot);
                    transform.transform(local);
                    local.add(target);
                    result.setX(vertex, local.x);
                    result.setY(vertex, local.y);
                    result.setZ(vertex, local.z);
                }
            }
        }
        // Bounds are recomputed because the arms have moved.
        result.calculateBounds(-2);
        result.dynamic = true;
        return result;
    }

    public RenderModel getBodyModel(boolean skinned, int applyAnim, boolean applyStatic) {
        return buildBodyModel(skinned, applyAnim, applyStatic);
    }

    /**
     * Resolves the body mesh in stages. Transform presence copies read AppearanceCache, and other
     * transforms delegate to NpcDef. Otherwise, sequence frames and weapon or shield
     * overrides are chosen, and a maritime state may strip items and frames. The merged mesh then
     * comes from a cache or is assembled, and is either posed or animated through a baked binding
     * or CPU frames. Null means the model is not ready on this call.
     */
    public RenderModel buildBodyModel(boolean skinned, int applyAnim, boolean applyStatic) {
        if (this.transformDef != null && this.isPresenceCopy && !this.presenceFresh) {
            // A fixed high tag ORed with the transform id forms the cache key; a miss queues a
            // background build and returns null.
            long key = 0x4e00000000000000L | this.transformDef.id;
            RenderModel cached = AppearanceCache.getCached(key);
            if (cached == null) {
                AppearanceCache.requestLoad(this, key, -1, -1);
                return null;
            }
            RenderModel result = RenderModel.bakedCopy(cached);
            if (result == null) return null;
            result.bakedSource = cached;
            result.bakedSourceId = System.identityHashCode(cached);
            // The action sequence wins over movement when it is set, and the next frame falls back
            // to the current one when out of range.
            int seq = this.sequenceId >= 0 ? this.sequenceId : this.movementSequenceId;
            int frame = this.sequenceId >= 0 ? this.sequenceFrame : this.movementFrame;
            int nextFrame = this.sequenceId >= 0 ? this.sequenceNextFrame : this.movementNextFrame;
            if (seq >= 0 && seq < SequenceDefinition.definitions.length
                    && SequenceDefinition.definitions[seq] != null) {
                SequenceDefinition definition = SequenceDefinition.definitions[seq];
                if (frame >= 0 && frame < definition.frame2IDS.length) {
                    result.bakedFrame = definition.frame2IDS[frame];
                    result.bakedNextFrame = nextFrame >= 0 && nextFrame < definition.frame2IDS.length
                            ? definition.frame2IDS[nextFrame] : result.bakedFrame;
                }
            }
            return result;
        }
        if (this.transformDef != null) {
            int singleFrame2 = -1;
            int[] singleFs2 = null;
            // A delayed action sequence is ignored, and the movement frames drive the transform
            // instead.
            if (this.sequenceId >= 0 && this.sequenceDelay == 0) {
                SequenceDefinition seqDef = SequenceDefinition.definitions[this.sequenceId];
                singleFrame2 = seqDef.frame2IDS[this.sequenceFrame];
                singleFs2 = seqDef.frame2IDS;
            } else if (this.movementSequenceId >= 0) {
                SequenceDefinition seqDef = SequenceDefinition.definitions[this.movementSequenceId];
                singleFrame2 = seqDef.frame2IDS[this.movementFrame];
                singleFs2 = seqDef.frame2IDS;
            }
            return this.transformDef.getAnimatedModel(-1, singleFrame2, null, -1, -1, -1, applyAnim, -1, this, singleFs2);
        }

        // Presence copies get no world, so their order is null and travelling, carrier, swim,
        // quay, steering and throwing all stay off. The order index is the local one for the local
        // player and uid >>> 14 for others.
        MaritimeWorld world = this.isPresenceCopy ? null : Client.getMaritimeWorld();
        MaritimeWorld.Order order = world == null
                ? null
                : world.findOrder(this == Client.localPlayer ? world.getOrderIndex() : (int) (this.uid >>> 14));
        boolean travels = order != null && world.getOrderLevel(order) >= 0.72f;
        MaritimeWorld.TrackedShip boat =
                MaritimeMath.getTrackedShip(world, order);
        MaritimeWorld.Vessel carrier = order == null || !MaritimeWorld.isMovingOrder(order)
                || order.kind != 1 ? null : world.findShip(order.vesselId);
        MaritimeWorld.Vessel sliding = MaritimeWorld.isRamOrder(order)
                && MaritimeWorld.isFireOrder(order) ? world.findShip(order.vesselId) : null;
        boolean swim = order != null && order.action == 10 && world.isLevelAtLeast7();
        boolean quay = order != null && world.isLevelAtLeast28() && (order.durationTicks & 1) != 0;
        MaritimeWorld.Vessel steering = order != null && !quay && world.isLevelAtLeast8()
                && order.mode == 0 && order.kind == 5 && order.action == 11
                ? world.findShip(order.vesselId) : null;
        boolean turning = steering != null && steering.capstanState != 0;
        boolean throwing = order != null && world.isLevelAtLeast28() && (swim || order.action == 14
                || (quay && world.hasOrderMoved(order)));

        long hash = this.appearanceHash;
        int weaponOverride = -1;
        int shieldOverride = -1;
        int bodyFrameLength = 0;
        int bodyCurrentFrameLength = 0;
        int bodyFrame = -1;
        int bodyNextFrame = -1;
        int doubleSecondFrame = -1;
        int doubleSecondNextFrame = -1;
        int[] bodyFs = null;
        // An out-of-range action id is cleared before it is used.
        if (this.sequenceId >= SequenceDefinition.definitions.length) {
            this.sequenceId = -1;
        }
        boolean allFramesKnown = false;
        // An active action sequence drives the body, and a non-idle movement sequence supplies a
        // second frame for blending. The sequence may also replace the weapon or shield.
        if (this.sequenceId >= 0 && this.sequenceDelay == 0 && this.sequenceId < SequenceDefinition.definitions.length) {
            SequenceDefinition seqDef = SequenceDefinition.definitions[this.sequenceId];
            bodyFrame = seqDef.frame2IDS[this.sequenceFrame];
            bodyFs = seqDef.frame2IDS;
            if (this.sequenceNextFrame < seqDef.frame2IDS.length) {
                bodyNextFrame = seqDef.frame2IDS[this.sequenceNextFrame];
            }
            bodyFrameLength = seqDef.frameLengths[this.sequenceFrame];
            bodyCurrentFrameLength = this.sequenceCycle;
            if (this.movementSequenceId >= 0 && this.movementSequenceId != this.idleAnim) {
                SequenceDefinition seqDef2 = SequenceDefinition.definitions[this.movementSequenceId];
                doubleSecondFrame = seqDef2.frame2IDS[this.movementFrame];
                if (this.movementNextFrame < seqDef2.frame2IDS.length) {
                    doubleSecondNextFrame = seqDef2.frame2IDS[this.movementNextFrame];
                }
            }
            // If any needed frame is not known yet, the movement sequence below takes over the
            // body frames, so the player still animates.
            allFramesKnown = SequenceDefinition.allFramesKnown(bodyFrame, bodyNextFrame, doubleSecondFrame);
            if (seqDef.shieldReplacement >= 0) {
                shieldOverride = seqDef.shieldReplacement;
            }
            if (seqDef.weaponReplacement >= 0) {
                weaponOverride = seqDef.weaponReplacement;
            }
        }
        // Movement supplies frames only when its next index is in range, and it replaces the
        // weapon or shield only for ids from 15373 up.
        if (!allFramesKnown && this.movementSequenceId >= 0 && this.movementSequenceId < SequenceDefinition.definitions.length) {
            SequenceDefinition seqDef = SequenceDefinition.definitions[this.movementSequenceId];
            if (this.movementNextFrame < seqDef.frame2IDS.length) {
                bodyFrame = seqDef.frame2IDS[this.movementFrame];
                bodyNextFrame = seqDef.frame2IDS[this.movementNextFrame];
                bodyFrameLength = seqDef.frameLengths[this.movementFrame];
                bodyCurrentFrameLength = this.movementCycle;
                bodyFs = seqDef.frame2IDS;
            }
            if (this.movementSequenceId >= 15373) {
                if (seqDef.shieldReplacement >= 0) {
                    shieldOverride = seqDef.shieldReplacement;
                }
                if (seqDef.weaponReplacement >= 0) {
                    weaponOverride = seqDef.weaponReplacement;
                }
            }
        }
        // Every maritime state empties the weapon and shield slots (override 0) and drops all
        // keyframes, except a quay state without throwing. The pose branches below return before
        // any frame is applied.
        if (travels || carrier != null || turning || swim || throwing || quay
                || sliding != null || boat != null) {
            weaponOverride = 0;
            shieldOverride = 0;
            if (!quay || throwing) {
                doubleSecondFrame = -1;
                doubleSecondNextFrame = -1;
                bodyFrame = -1;
                bodyNextFrame = -1;
            }
        }
        // Overrides change the hash, so each variant is cached under its own key.
        if (weaponOverride >= 0 || shieldOverride >= 0) {
            hash = computeHash(weaponOverride, shieldOverride);
        }
        // The login-preview variant omits slots 0, 8 and 11 and sets bit 0 of the cache key, e.g.
        // hash 5 maps to key 10 normally and 11 in preview.
        boolean smoothFlag = !this.isPresenceCopy && this.capturingLogin && TrigTables.loginPreviewMode && !travels;
        long key = smoothFlag ? 1L : 0L;
        RenderModel cached = this.isPresenceCopy
                ? AppearanceCache.getCached(hash)
                : (RenderModel) modelCache.get((hash << 1) | key);
        // A presence copy that is not the loader's own build only reads AppearanceCache; on a miss
        // it queues a build and draws nothing.
        if (this.isPresenceCopy && !this.presenceFresh && cached == null) {
            AppearanceCache.requestLoad(this, hash, weaponOverride, shieldOverride);
            return null;
        }
        // Before assembling, every resolved slot must be ready. If one is not, presence copies
        // give up and others reuse the last stable model or the one before it, so the previous
        // look stays on screen while parts load.
        if (cached == null) {
            boolean anyMissing = false;
            for (int i = 0; i < this.equippedIds.length; i++) {
                int rid = resolveItemId(i, weaponOverride, shieldOverride);
                if (rid >= 256 && rid < itemIdBase
                        && !ModelDefinition.definitions[rid - 256].areModelsReady()) {
                    anyMissing = true;
                }
                if (rid >= itemIdBase) {
                    ItemDef itemDef = ItemDef.forId(rid - itemIdBase);
                    if (itemDef == null || !itemDef.isBodyReady(this.gender)) {
                        anyMissing = true;
                    }
                }
            }
            if (anyMissing) {
                if (this.isPresenceCopy) {
                    return null;
                }
                if (this.lastStableHash != -1L) {
                    cached = (RenderModel) modelCache.get((this.lastStableHash << 1) | key);
                }
                if (cached == null) {
                    cached = (RenderModel) modelCache.get((this.previousHash << 1) | key);
                }
                if (cached == null) {
                    return null;
                }
            }
        }
        if (cached == null) {
            // Parts whose mesh is still null are left out, and itemsReady becomes false.
            boolean itemsReady = true;
            RenderModel[] components = new RenderModel[this.equippedIds.length];
            int write = 0;
            for (int i = 0; i < this.equippedIds.length; i++) {
                if (smoothFlag && (i == 0 || i == 8 || i == 11)) {
                    continue;
                }
                int rid = resolveItemId(i, weaponOverride, shieldOverride);
                if (rid >= 256 && rid < itemIdBase) {
                    RenderModel mesh = ModelDefinition.definitions[rid - 256].buildModel();
                    if (mesh == null) {
                        itemsReady = false;
                    } else {
                        components[write++] = mesh;
                    }
                }
                if (rid >= itemIdBase) {
                    int itemId = rid - itemIdBase;
                    ItemDef itemDef = ItemDef.forId(itemId);
                    if (itemDef != null) {
                        RenderModel mesh = itemDef.getBodyModel(this.gender, itemId);
                        if (mesh == null) {
                            itemsReady = false;
                        } else {
                            // When Client.adjustItemOffsets is set, gender-specific translations
                            // are applied to items in slots 3 and 5 before the per-item
                            // corrections below.
                            if (this.gender == 1 && Client.adjustItemOffsets) {
                                if (i == 3) {
                                    if (itemId != 15426) {
                                        mesh.translate(4, -11, 6);
                                        if (itemId == 14484 || itemId == 6908 || itemId == 19780) {
                                            mesh.translate(-4, 12, -6);
                                        }
                                    }
                                } else if (i == 5) {
                                    if (itemId == 11284) {
                                        mesh.translate(-4, 3, 6);
                                    } else if (itemId >= 8714 && itemId <= 8776) {
                                        mesh.translate(-4, 3, 6);
                                    } else {
                                        mesh.translate(-4, -18, 6);
                                    }
                                }
                            } else if (Client.adjustItemOffsets && this.gender == 0) {
                                if (i == 3) {
                                    mesh.translate(0, 2, 0);
                                } else if (i == 5) {
                                    if (itemId == 11284) {
                                        mesh.translate(0, 22, 0);
                                    } else if (itemId >= 8714 && itemId <= 8776) {
                                        mesh.translate(0, -8, 0);
                                    }
                                }
                            }
                            // Specific item ids get fixed tilts, rotations and translations, some
                            // only for gender 1. Ids are matched either exactly or by inclusive
                            // range.
                            if (itemId == 10251) {
                                if (this.gender == 1) {
                                    mesh.translate(0, -4, -1);
                                }
                            } else if ((itemId >= 10235 && itemId <= 10241)
                                    || itemId == 7806
                                    || itemId == 10200) {
                                mesh.rotateX(64);
                                mesh.translate(-2, -2, 20);
                            } else if (itemId == 4747
                                    || (itemId >= 4958 && itemId <= 4962)) {
                                if (this.gender == 1) {
                                    mesh.translate(-4, 12, -6);
                                }
                            } else if (itemId >= 22400 && itemId <= 22409) {
                                if (this.gender == 1) {
                                    mesh.translate(0, 2, 2);
                                }
                            } else if (itemId == 7808) {
                                mesh.rotateX(64);
                                mesh.translate(-2, 8, 20);
                            } else if ((itemId >= 13879 && itemId <= 13882)
                                    || (itemId >= 13953 && itemId <= 13956)) {
                                mesh.translate(0, -10, 0);
                            } else if (itemId >= 3095 && itemId <= 3101) {
                                if (this.gender == 1) {
                                    mesh.translate(-4, 14, -6);
                                } else {
                                    mesh.translate(0, 2, 0);
                                }
                            } else if (itemId == 6570 || itemId == 10566) {
                                // no-op
                            } else if (itemId == 4718
                                    || (itemId >= 4886 && itemId <= 4889)) {
                                mesh.rotateZ(576);
                                mesh.rotateX(584);
                                mesh.translate(6, -6, -11);
                                if (this.gender == 1) {
                                    mesh.rotateZ(416);
                                    mesh.rotateX(480);
                                    mesh.translate(-2, 0, 2);
                                }
                            } else if (itemId == 22426) {
                                mesh.rotateY(1024);
                                mesh.translate(-118, -58, 0);
                                if (this.gender == 1) {
                                    mesh.rotateX(576);
                                    mesh.translate(-12, -20, -16);
                                }
                            } else if (itemId == 7807) {
                                mesh.rotateZ(544);
                                mesh.translate(4, -8, 4);
                                if (this.gender == 1) {
                                    mesh.rotateX(480);
                                    mesh.rotateZ(448);
                                    mesh.translate(2, 2, 6);
                                }
                            } else if (itemId == 22427) {
                                mesh.rotateY(1024);
                                mesh.rotateX(2016);
                                mesh.rotateZ(480);
                                mesh.translate(-118, -58, 6);
                                if (this.gender == 1) {
                                    mesh.rotateX(576);
                                    mesh.rotateZ(448);
                                    mesh.translate(-12, -20, -16);
                                }
                            }
                            components[write++] = mesh;
                        }
                    }
                }
            }
            // A presence copy never builds from partial parts. Others draw the partial mesh, but
            // it is cached only when complete, so it is assembled again on a later call.
            if (this.isPresenceCopy && !itemsReady) {
                return null;
            }
            // The merged parts get look colours, vertex groups (which the pose helpers and
            // solveArms read) and lighting once, before caching.
            cached = new RenderModel(write, components);
            Client.applyLookColors(cached, this.lookColors, false);
            cached.buildVertexGroups();
            cached.light(84, 1000, -90, -580, -90, true);
            if (itemsReady && !this.isPresenceCopy) {
                modelCache.put(cached, (hash << 1) | key);
                this.lastStableHash = hash;
            }
        }
        // The order of these branches settles conflicts. Travelling comes first, even with
        // skipEquipment, followed by boat, carrier, steering, sliding, throwing and swimming;
        // skipEquipment alone returns the merged mesh itself.
        if (travels) {
            return poseTravelling(cached, world.getSimTime() * 5.0f + order.orderId);
        }
        if (this.skipEquipment) {
            return cached;
        }
        if (boat != null) {
            return poseInBoat(cached, world, boat);
        }
        if (carrier != null) {
            return poseOnCarrier(cached, world, order, carrier);
        }
        if (turning) {
            return poseSteering(cached, world, order, steering);
        }
        if (sliding != null) {
            return poseSliding(
                    cached,
                    world.getOrderPhase(order) * MaritimeWorld.getMaxRange(sliding.classIndex),
                    MaritimeWorld.getSpreadFactor(sliding.classIndex));
        }
        if (throwing) {
            return poseThrowing(cached, world, order);
        }
        if (swim) {
            return poseSwimming(cached, world.getOrderProgress(order));
        }
        // Presence copies return a light copy that refers to the cached mesh, with frame ids and
        // progress, e.g. cycle 3 of a frame of length 5 gives 0.6. The second frame is attached
        // only during an action sequence.
        if (this.isPresenceCopy) {
            RenderModel result = RenderModel.bakedCopy(cached);
            if (result == null) return null;
            result.bakedSource = cached;
            result.bakedSourceId = System.identityHashCode(cached);
            result.bakedFrame = bodyFrame;
            result.bakedNextFrame = bodyNextFrame;
            result.bakedProgress = bodyFrameLength > 0
                    ? Math.min(1.0f, bodyCurrentFrameLength / (float) bodyFrameLength) : 0.0f;
            if (doubleSecondFrame != -1 && this.sequenceId >= 0) {
                result.bakedSecondFrame = doubleSecondFrame;
                result.bakedSecondNextFrame = doubleSecondNextFrame;
                result.bakedFlowControl = SequenceDefinition.definitions[this.sequenceId].animationFlowControl;
            }
            return result;
        }
        // A blended double bake needs both a second frame and a flow-control array on the action
        // sequence.
        boolean bs = doubleSecondFrame != -1
                && this.sequenceId != -1
                && SequenceDefinition.definitions != null
                && this.sequenceId >= 0
                && this.sequenceId < SequenceDefinition.definitions.length
                && SequenceDefinition.definitions[this.sequenceId] != null
                && SequenceDefinition.definitions[this.sequenceId].animationFlowControl != null;
        int[] flowControl = bs ? SequenceDefinition.definitions[this.sequenceId].animationFlowControl : null;
        // Bounds are computed before the bake lookup when they are missing.
        if (bodyFrame != -1 && (cached.boundsExtent <= 0 || cached.modelHeight <= 0)) {
            cached.calculateBounds(-1);
        }
        boolean bakedHit = bodyFrame != -1
                && BakedAnimationCache.canBake(
                cached,
                bodyFrame,
                bs ? doubleSecondFrame : -1,
                flowControl
        );
        // On a bake hit, the binding is double, tween or single depending on the frames available;
        // sequence 2304 always gets a single binding. Height and bounds come from the last CPU
        // build when known, and from the cached mesh otherwise.
        if (bakedHit) {
            RenderModel baked = RenderModel.bakedCopy(cached);
            if (baked != null) {
                if (bs) {
                    baked.bindDoubleBake(
                            cached,
                            System.identityHashCode(cached),
                            bodyFrame,
                            bodyNextFrame,
                            flowControl,
                            doubleSecondFrame,
                            doubleSecondNextFrame,
                            bodyFrameLength,
                            bodyCurrentFrameLength,
                            bodyFs
                    );
                } else if (bodyNextFrame != -1 && this.sequenceId != 2304) {
                    baked.bindTweenBake(
                            cached,
                            System.identityHashCode(cached),
                            bodyFrame,
                            bodyNextFrame,
                            bodyFrameLength,
                            bodyCurrentFrameLength,
                            bodyFs
                    );
                } else {
                    baked.bindSingleBake(
                            cached,
                            System.identityHashCode(cached),
                            bodyFrame,
                            -1,
                            0.0f,
                            bodyFs
                    );
                }
                baked.dynamic = true;
                baked.modelHeight = this.cachedModelHeight > 0 ? this.cachedModelHeight : cached.modelHeight;
                baked.boundsExtent = this.cachedBoundsExtent > 0 ? this.cachedBoundsExtent : cached.boundsExtent;
                return baked;
            }
        }
        // On a miss, the body is animated on the CPU and still bound to the bake data. The copy
        // carries the uid only when applyStatic is set.
        if (bodyFrame != -1) {
            BakedAnimationCache.logCpuFallback(
                    bs ? "player-body-double-animation" : "player-body-animation",
                    cached,
                    bodyFrame,
                    bs ? doubleSecondFrame : -1,
                    flowControl
            );
        }

        RenderModel result = RenderModel.copy(
                cached,
                this.x,
                this.y,
                applyStatic ? this.uid : -1L,
                0
        );
        if (bodyFrame != -1 && doubleSecondFrame != -1 && this.sequenceId != -1) {
            result.applyDoubleFrame(
                    SequenceDefinition.definitions[this.sequenceId].animationFlowControl,
                    doubleSecondFrame,
                    bodyFrame,
                    applyAnim
            );
            result.bindDoubleBake(
                    cached,
                    System.identityHashCode(cached),
                    bodyFrame,
                    bodyNextFrame,
                    SequenceDefinition.definitions[this.sequenceId].animationFlowControl,
                    doubleSecondFrame,
                    doubleSecondNextFrame,
                    bodyFrameLength,
                    bodyCurrentFrameLength,
                    bodyFs
            );
        } else if (bodyFrame != -1 && bodyNextFrame != -1 && this.sequenceId != 2304) {
            result.applyTweenFrame(bodyFrame, bodyNextFrame, bodyFrameLength, bodyCurrentFrameLength, applyAnim);
            result.bindTweenBake(
                    cached,
                    System.identityHashCode(cached),
                    bodyFrame,
                    bodyNextFrame,
                    bodyFrameLength,
                    bodyCurrentFrameLength,
                    bodyFs
            );
        } else if (bodyFrame != -1) {
            result.applySingleFrame(bodyFrame, applyAnim);
            result.bindSingleBake(
                    cached,
                    System.identityHashCode(cached),
                    bodyFrame,
                    -1,
                    0.0f,
                    bodyFs
            );
        }
        // After scaling, the extents are stored on the player so later baked copies can reuse
        // them.
        result.finishAnimation();
        result.scale(128, 128, 128);
        result.calculateBounds(-2);
        this.cachedBoundsExtent = result.boundsExtent;
        this.cachedModelHeight = result.modelHeight;
        return result;
    }

    /**
     * Drops every main-thread body model; AppearanceCache is emptied separately by
     * clearAppearanceCache.
     */
    public static void resetModelCache() {
        cacheValid = false;
        modelCache.clear();
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Builds the head from the raw slot values, without overrides or the slot 6 substitution, and
     * transforms use their own head model. If any part is not ready, it returns null rather than a
     * partial head.
     */
    public RenderModel buildHeadModel() {
        if (!this.visible) return null;
        if (this.transformDef != null) return this.transformDef.getHeadModel();
        boolean missing = false;
        for (int eqId = 0; eqId < this.equippedIds.length; eqId++) {
            int id = this.equippedIds[eqId];
            if (id >= 256 && id < itemIdBase
                    && !ModelDefinition.definitions[id - 256].areAltModelsReady()) {
                missing = true;
            }
            if (id >= itemIdBase
                    && (ItemDef.forId(id - itemIdBase) == null
                    || !ItemDef.forId(id - itemIdBase).isHeadReady(this.gender))) {
                missing = true;
            }
        }
        if (missing) return null;
        RenderModel[] members = new RenderModel[this.equippedIds.length];
        int write = 0;
        for (int eqId = 0; eqId < this.equippedIds.length; eqId++) {
            int id;
            id = this.equippedIds[eqId];
            if (id >= 256 && id < itemIdBase) {
                RenderModel mesh = ModelDefinition.definitions[id - 256].buildAltModel();
                if (mesh != null) members[write++] = mesh;
            }
            if (id >= itemIdBase) {
                RenderModel mesh = ItemDef.forId(id - itemIdBase).getHeadModel(this.gender);
                if (mesh != null) members[write++] = mesh;
            }
        }
        RenderModel result = new RenderModel(write, members);
        Client.applyLookColors(result, this.lookColors, true);
        return result;
    }

    // Size-bounded LRU of appearance models for presence copies, built on the model loader pool.
    private static final class AppearanceCache {
        /**
         * An access-ordered map: each get moves its entry to the end, so iteration starts at the
         * least recently used entry, which the eviction loop removes first.
         */
        static final LinkedHashMap<Long, RenderModel> cacheMap =
                new LinkedHashMap<>(64, 0.75f, true);
        /**
         * Maps a model key to the loader task building it, with at most two entries at a time.
         * Removals check the task id, so a stale job cannot clear a newer job's marker.
         */
        static final Map<Long, Long> pendingLoads = new HashMap<>();
        static long cacheBytes;
        static long cacheGeneration;
        static long loadCounter;

        /**
         * An estimate, not a measurement: 1024 plus 128 per vertex plus 192 per triangle, e.g.
         * 1000 vertices and 1500 triangles give 417,024 bytes.
         */
        static long cacheSize(RenderModel mesh) {
            return 1024L + mesh.vertexCount * 128L + mesh.triangleCount * 192L;
        }

        /**
         * 4 MiB on mobile and 8 MiB elsewhere; a single model larger than this is never stored.
         */
        static long cacheLimit() {
            return RenderSettings.isMobilePlatform() ? 4L * 1024L * 1024L : 8L * 1024L * 1024L;
        }

        static synchronized RenderModel getCached(long key) {
            return cacheMap.get(key);
        }

        /**
         * Queues an off-thread build for key unless the player has no raw appearance, the key is
         * already pending, two loads are in flight, or canBuildAppearance rejects it. The
         * generation and object grid are captured so storeModel can reject results that outlive a
         * cache clear or a map change.
         */
        static synchronized void requestLoad(Player player, long key, int weaponOverride, int shieldOverride) {
            if (player.appearanceData == null || pendingLoads.containsKey(key) || pendingLoads.size() >= 2
                    || !player.canBuildAppearance(weaponOverride, shieldOverride)) {
                return;
            }
            long generation = cacheGeneration;
            ObjectGrid map = Client.scene;
            // Task ids carry a fixed top byte above a 56-bit counter that wraps.
            long taskId = 0x5000000000000000L | (++loadCounter & 0x00FFFFFFFFFFFFFFL);
            TextureAssetManager.ModelLoaderPool loaderPool = TextureAssetManager.modelLoaderPool;
            // If the pool refuses the reservation, nothing is recorded, so a later call can try
            // again.
            if (!loaderPool.reserve(taskId)) return;

            pendingLoads.put(key, taskId);
            // The job gets its own copy of the bytes, so later packets for the player cannot
            // change them mid-build.
            byte[] data = player.appearanceData.clone();
            loaderPool.submit(taskId, new TextureAssetManager.ModelLoaderPool.Job<RenderModel>(
                    player, generation, "presence appearance") {

                protected RenderModel buildPresenceModel() {
                    // Runs at minimum priority with RenderModel in off-thread mode, and restores both
                    // in finally. A throwaway Player parses the bytes, takes the overrides as real
                    // slot values and rehashes, so for non-transform keys its hash equals the key
                    // that computeHash produced with overrides. presenceFresh and skipEquipment
                    // make buildBodyModel assemble the mesh and return it.
                    Thread thread = Thread.currentThread();
                    int priority = thread.getPriority();
                    boolean wasOffThread = RenderModel.setOffThread(true);
                    try {
                        thread.setPriority(Thread.MIN_PRIORITY);
                        Player missing = new Player();
                        missing.isPresenceCopy = true;
                        missing.presenceFresh = true;
                        missing.skipEquipment = true;
                        missing.readAppearance(new ByteReader(data));
                        if (weaponOverride >= 0) missing.equippedIds[3] = weaponOverride;
                        if (shieldOverride >= 0) missing.equippedIds[5] = shieldOverride;
                        missing.refreshHashes();
                        return missing.buildBodyModel(false, 0, true);
                    } finally {
                        RenderModel.setOffThread(wasOffThread);
                        thread.setPriority(priority);
                    }
                }

                protected boolean storeModel(RenderModel result) {
                    synchronized (AppearanceCache.class) {
                        // The pending marker is cleared first, so a rejected result still frees
                        // its slot. The byte total is then adjusted for any replaced entry, and
                        // least recently used entries are evicted until under the limit. The new
                        // entry is the most recent and no larger than the limit, so eviction
                        // always stops before reaching it.
                        pendingLoads.remove(key, taskId);
                        if (result == null || cacheGeneration != generation
                                || Client.scene != map
                                || cacheSize(result) > cacheLimit()) {
                            return false;
                        }
                        RenderModel old = cacheMap.put(key, result);
                        cacheBytes += cacheSize(result) - (old == null ? 0L : cacheSize(old));
                        Iterator<RenderModel> iterator = cacheMap.values().iterator();
                        while (cacheBytes > cacheLimit() && iterator.hasNext()) {
                            cacheBytes -= cacheSize(iterator.next());
                            iterator.remove();
                        }
                    }
                    return true;
                }

                @Override
                protected void onDiscard(TextureAssetManager.ModelLoaderPool.DiscardReason reason,
                                         Throwable throwable) {
                    synchronized (AppearanceCache.class) {
                        // A failed or cancelled job frees its pending slot, so the key can be
                        // requested again.
                        pendingLoads.remove(key, taskId);
                    }
                }

                @Override
                protected boolean install(RenderModel result) throws Exception {
                    return storeModel(result);
                }

                @Override
                protected RenderModel build() throws Exception {
                    // build runs on the pool, and install passes its result to
                    // storeModel.
                    return buildPresenceModel();
                }
            });
        }
    }
}
