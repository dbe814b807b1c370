/*
 * Holds a table of per-material parameters for indices 0 to 2047 and puts them on the GPU as one
 * RGBA8 texel per material in a 2048 by 1 texture on a dedicated texture unit. initDefaults builds
 * the parameters and flags once from index rules, and importModelTextures overlays indices 1429
 * and up from TextureDef.defs. loadMaterials resets both and then applies an optional JSON remap
 * that copies one slot's values into another. isEnabled, hasDetail, isOpaque and getScale call
 * initDefaults themselves, so they work before any explicit setup. prepare creates and fills the
 * texture on first use and keeps its handle in boundTexture, which the bind and unbind methods
 * also change, while remapTextureId is a separate id-to-id mapping that reads no state.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.utils.BufferUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrevia.xyren.client.model.texture.TextureDef;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * Texture id remapping and per-material parameters, uploaded as one RGBA
 * texel per material into a 2048x1 material texture.
 */
public final class GlArrayHandles {
    public static final int SLOT_1423 = 1423;
    public static final int SLOT_1424 = 1424;
    public static final int SLOT_1425 = 1425;
    public static final int SLOT_1426 = 1426;
    public static final int SLOT_1427 = 1427;
    public static final int SLOT_1428 = 1428;
    /**
     * First index of the imported range: initDefaults gives these indices neutral values,
     * importModelTextures overwrites their channels 2 and 3, and isSpecial treats remap results at
     * or above it as special.
     */
    public static final int SLOT_1429 = 1429;
    /**
     * Length of every per-material array; lookups outside 0 to 2047 return a fallback instead of
     * throwing (scale 1.0, false flags, or material 0's parameters for uploads).
     */
    public static final int TEXTURE_COUNT = 2048;
    private static final int TEXTURE_LIMIT = 0x800;

    /**
     * Width in texels of the GPU material texture; it equals TEXTURE_COUNT, so prepare can upload
     * slot n from material n one to one.
     */
    public static final int TEXTURE_CAPACITY = 2048;

    /**
     * Indices whose detail strength is halved in initDefaults, from the default 0.02 to 0.01, when
     * no earlier branch of that chain takes them.
     */
    private static final int[] DIRECTIONAL_TEXTURES = {524, 524, 621, 526, 526};

    /**
     * Indices whose detail strength is set to 0.5 in initDefaults, with several of them overridden
     * inside that branch; 638 is scaled again after the chain.
     */
    private static final int[] SCALED_TEXTURES = {1, 24, 25, 31, 61, 137, 138, 174,
            336, 598, 638, 639, 650, 651, 668, 669, 670, 671,
            701, 763, 781, 782, 786, 895, 896, 1096};

    /** Per-material RGBA parameters written to the material texture. */
    private static final float[][] materialParams = new float[TEXTURE_COUNT][4];
    /** Per-material UV scale. */
    private static final float[] scales = new float[TEXTURE_COUNT];
    /**
     * Read by isEnabled; set by the branch rules in initDefaults, forced on by any positive detail
     * weight, and recomputed for the imported range by importModelTextures.
     */
    private static final boolean[] enabledFlags = new boolean[TEXTURE_COUNT];
    /** Alternate texture flag. */
    private static final boolean[] alternateFlags = new boolean[TEXTURE_COUNT];
    /** Detail texture flag. */
    private static final boolean[] detailFlags = new boolean[TEXTURE_COUNT];
    /**
     * Set only by the first branch chain of initDefaults and cleared for the imported range; an
     * opaque material gets ambient 0 in channel 1 unless it is one of the listed exceptions.
     */
    private static final boolean[] opaqueFlags = new boolean[TEXTURE_COUNT];
    /**
     * Guards initDefaults so the table is built once; only loadMaterials clears it, which lets a
     * reload rebuild the defaults and discard earlier imports and slot copies.
     */
    private static boolean initialized;

    // Remap table loaded from the native material schema
    private static final int[] remapTable = new int[TEXTURE_COUNT];
    /**
     * remapIndex ignores remapTable until this is true, so a partly filled table from a rejected
     * document never takes effect.
     */
    private static boolean remapEnabled;

    /**
     * Texture unit that holds the material texture; every method here that switches to it switches
     * back to GL_TEXTURE0 before returning, so code using unit 0 keeps its state.
     */
    private static final int TEXTURE_UNIT_SLOT = 33993;
    /**
     * GL handle of the material texture, or 0 for none; prepare also reads a non-zero value as a
     * sign that the texture was already created and filled.
     */
    private static int boundTexture;
    /**
     * Four-byte staging buffer reused by every uploadMaterial call for its single texel.
     */
    private static final ByteBuffer pixelBuffer = BufferUtils.newByteBuffer(4);

    private GlArrayHandles() { }

    /** Remap a texture id without a context key. */
    public static int normalize(int textureId) {
        // With key -1 none of the key-dependent branches match, so 61 and 62 both give 62, and 415
        // and 318 come back unchanged.
        return remapTextureId(textureId, -1);
    }

    /** Map a raw texture id to its replacement; {@code key} selects some context-dependent mappings. */
    public static int remapTextureId(int textureId, int key) {
        // At most one branch of this chain applies, and its result is returned without another
        // pass, so a target that is itself a listed source is not followed: 466 gives 397, not the
        // 399 that 397 maps to. Ids not listed come back unchanged.
        if (textureId == 1) textureId = 638;
        else if (textureId == 288) textureId = 244;
        else if (textureId == 65) textureId = 303;
        else if (textureId == 92) textureId = 94;
        else if (textureId == 360) textureId = 63;
        else if (textureId == 315) textureId = 502;
        else if (textureId == 740) textureId = 1405;
        else if (textureId == 894) textureId = 303;
        else if (textureId == 435) textureId = 169;
        else if (textureId == 380) textureId = 335;
        else if (textureId == 481) textureId = 330;
        else if (textureId == 429) textureId = 96;
        else if (textureId == 434 || textureId == 443) textureId = 128;
        else if (textureId == 291) textureId = 244;
        else if (textureId == 271) textureId = 123;
        else if (textureId == 537) textureId = 164;
        else if (textureId == 216 || textureId == 182) textureId = 128;
        else if (textureId == 599) textureId = 128;
        else if (textureId == 188) textureId = 145;
        else if (textureId == 433) textureId = 199;
        else if (textureId == 347) textureId = 128;
        else if (textureId == 329) textureId = 128;
        else if (textureId == 299) textureId = 128;
        else if (textureId == 129) textureId = 128;
        else if (textureId == 370) textureId = 128;
        else if (textureId == 232) textureId = 128;
        else if (textureId == 353) textureId = 128;
        else if (textureId == 150) textureId = 128;
        else if (textureId == 780) textureId = 779;
        else if (textureId == 743 || textureId == 752 || textureId == 753
                || textureId == 754 || textureId == 755) textureId = 745;
        else if (textureId == 750 || textureId == 751) textureId = 749;
        else if (textureId == 713) textureId = 714;
        else if (textureId == 558 || textureId == 569) textureId = 553;
        else if (textureId == 568) textureId = 419;
        else if (textureId == 559) textureId = 388;
        else if (textureId == 306) textureId = 222;
        else if (textureId == 436) textureId = 352;
        else if (textureId == 362) textureId = 352;
        else if (textureId == 488) textureId = 198;
        else if (textureId == 346) textureId = 172;
        else if (textureId == 528) textureId = 426;
        else if (textureId == 549) textureId = 427;
        else if (textureId == 542) textureId = 153;
        else if (textureId == 104) textureId = 105;
        else if (textureId == 551) textureId = 126;
        else if (textureId == 577) textureId = 75;
        else if (textureId == 97) textureId = 95;
        else if (textureId == 117) textureId = 119;
        else if (textureId == 342) textureId = 196;
        else if (textureId == 319) textureId = 320;
        else if (textureId == 316) textureId = 318;
        else if (textureId == 313) textureId = 314;
        else if (textureId == 338) textureId = 337;
        else if (textureId == 413) textureId = 412;
        else if (textureId == 572) textureId = 434;
        else if (textureId == 472) textureId = 473;
        else if (textureId == 604) textureId = 603;
        else if (textureId == 704) textureId = 674;
        else if (textureId == 746 || textureId == 747) textureId = 741;
        else if (textureId == 733) textureId = 732;
        else if (textureId == 726) textureId = 724;
        else if (textureId == 727) textureId = 728;
        else if (textureId == 708) textureId = 709;
        else if (textureId == 703) textureId = 702;
        else if (textureId == 535) textureId = 540;
        else if (textureId == 536) textureId = 539;
        else if (textureId == 557) textureId = 552;
        else if (textureId == 420) textureId = 417;
        else if (textureId == 392) textureId = 393;
        else if (textureId == 1162) textureId = 1163;
        else if (textureId == 1120) textureId = 1118;
        else if (textureId == 1106 || textureId == 1107) textureId = 1108;
        else if (textureId == 976) textureId = 977;
        else if (textureId == 548) textureId = 554;
        else if (textureId == 231) textureId = 256;
        else if (textureId == 242) textureId = 243;
        else if (textureId == 282) textureId = 237;
        else if (textureId == 260 || textureId == 261 || textureId == 263) textureId = 264;
        else if (textureId == 208) textureId = 206;
        else if (textureId == 210) textureId = 132;
        else if (textureId == 221 || textureId == 226 || textureId == 227) textureId = 234;
        else if (textureId == 36) textureId = 39;
        else if (textureId == 146) textureId = 148;
        else if (textureId == 116) textureId = 57;
        else if (textureId == 215) textureId = 216;
        else if (textureId == 696) textureId = 80;
        else if (textureId == 1136) textureId = 1132;
        else if (textureId == 113) textureId = 114;
        else if (textureId == 531) textureId = 532;
        else if (textureId == 118) textureId = 398;
        else if (textureId == 90 || textureId == 109) textureId = 91;
        else if (textureId == 161) textureId = 132;
        else if (textureId == 85) textureId = 84;
        else if (textureId == 428) textureId = 430;
        else if (textureId == 217) textureId = 175;
        else if (textureId == 476 || textureId == 120) textureId = 122;
        else if (textureId == 64) textureId = 63;
        else if (textureId == 340) textureId = 341;
        else if (textureId == 343) textureId = 344;
        else if (textureId == 200) textureId = 199;
        else if (textureId == 369) textureId = 228;
        else if (textureId == 693 || textureId == 694) textureId = 695;
        else if (textureId == 184) textureId = 185;
        else if (textureId == 432 || textureId == 438) textureId = 379;
        else if (textureId == 327 || textureId == 286) textureId = 207;
        else if (textureId == 211) textureId = 1163;
        else if (textureId == 386) textureId = 387;
        else if (textureId == 538) textureId = 133;
        else if (textureId == 167) textureId = 75;
        else if (textureId == 101) textureId = 102;
        else if (textureId == 874) textureId = 1295;
        else if (textureId == 477) textureId = 374;
        else if (textureId == 351) textureId = 170;
        else if (textureId == 68) textureId = 69;
        else if (textureId == 270) textureId = 133;
        else if (textureId == 273) textureId = 277;
        else if (textureId == 141) textureId = 143;
        else if (textureId == 255) textureId = 251;
        else if (textureId == 59) textureId = 147;
        else if (textureId == 67) textureId = 70;
        else if (textureId == 159) textureId = 163;
        else if (textureId == 140) textureId = 125;
        else if (textureId == 204) textureId = 179;
        else if (textureId == 241) textureId = 238;
        else if (textureId == 293) textureId = 247;
        else if (textureId == 404 || textureId == 574) textureId = 372;
        else if (textureId == 576) textureId = 220;
        else if (textureId == 457) textureId = 456;
        else if (textureId == 296) textureId = 297;
        else if (textureId == 298) textureId = 299;
        else if (textureId == 124) textureId = 125;
        else if (textureId == 527 || textureId == 414 || textureId == 304 || textureId == 259) textureId = 262;
        else if (textureId == 307) textureId = 743;
        else if (textureId == 384 || textureId == 73) textureId = 132;
        else if (textureId == 139) textureId = 111;
        else if (textureId == 364 || textureId == 439) textureId = 366;
        else if (textureId == 466 || textureId == 467) textureId = 397;
        else if (textureId == 471 || textureId == 397) textureId = 399;
        else if (textureId == 767) textureId = 778;
        else if (textureId == 402) textureId = 401;
        else if (textureId == 265 || textureId == 267) textureId = 82;
        else if (textureId == 371) textureId = 374;
        else if (textureId == 302) textureId = 303;
        else if (textureId == 291) textureId = 249;
        else if (textureId == 240) textureId = 239;
        else if (textureId == 1384) textureId = 741;
        else if (textureId == 979) textureId = 923;
        else if (textureId == 78) textureId = 77;
        else if (textureId == 475 || textureId == 478) textureId = 106;
        else if (textureId == 149) textureId = 147;
        else if (textureId == 565) textureId = 177;
        else if (textureId == 555) textureId = 421;
        else if (textureId == 567) textureId = 376;
        else if (textureId == 561 || textureId == 563) textureId = 624;
        else if (textureId == 160) textureId = 132;
        else if (textureId == 229 || textureId == 230) textureId = 228;
        else if (textureId == 257) textureId = 203;
        else if (textureId == 233) textureId = 202;
        else if (textureId == 252) textureId = 253;
        else if (textureId == 176) textureId = 127;
        else if (textureId == 254) textureId = 258;
        else if (textureId == 483) textureId = 144;
        else if (textureId == 375) textureId = 377;
        else if (textureId == 152) textureId = 80;
        else if (textureId == 83) textureId = 72;
        else if (textureId == 61 || textureId == 62) {
            // The key picks between the two variants: 62 with key 34133 returns 61, and 61 with
            // any key outside this list returns 62.
            if (key == 34133 || key == 34250 || key == 34251) {
                textureId = 61;
            } else {
                textureId = 62;
            }
        } else if (textureId == 415 && key == 34137) {
            textureId = 308;
        } else if ((textureId == 318 || textureId == 447) && key == 10322) {
            textureId = 447;
        }
        else if (textureId == 65 && key == 26699) {
            textureId = 1158;
        }
        else if (textureId == 359) {
            textureId = 142;
        }
        else if (textureId >= 657 && textureId <= 667) {
            // The whole range 657 to 667 maps to -1, so callers passing the result on get the
            // out-of-range fallbacks, for example getScale(-1) is 1.0.
            textureId = -1;
        }
        else if (textureId == 187) {
            textureId = 134;
        }
        else if (textureId == 970) {
            textureId = 134;
        }
        else if (textureId == 921) {
            textureId = 134;
        }
        else if (textureId == 309) {
            textureId = 96;
        }
        else if (textureId == 550) {
            textureId = 390;
        }
        else if (textureId == 562) {
            textureId = 131;
        }
        else if (textureId == 166) {
            textureId = 134;
        }
        else if (textureId == 87) {
            textureId = 86;
        }
        else if (textureId == 533) {
            textureId = 225;
        }
        else if (textureId == 914) {
            textureId = 77;
        }
        else if (textureId == 675) {
            textureId = 1273;
        }
        else if (textureId == 729 || textureId == 730) {
            textureId = 731;
        }
        else if (textureId == 180 || textureId == 534) {
            textureId = 177;
        }
        else if (textureId == 295) {
            textureId = 294;
        }
        return textureId;
    }

    /** Map a texture array index through the remap table set by {@link #loadMaterials}. */
    public static int remapIndex(int index) {
        // Returns the index itself when no document is active, when it is out of range, or when
        // its entry is -1; after a document mapping 1500 to 12, remapIndex(1500) is 12 and
        // remapIndex(1501) is 1501.
        if (!remapEnabled || index < 0 || index >= TEXTURE_COUNT) return index;
        int mapped = remapTable[index];
        return mapped >= 0 ? mapped : index;
    }

    /**
     * Reset all material state, then apply the texture remap from a native
     * material JSON document. Each remapped slot copies its target's material.
     */
    public static synchronized void loadMaterials(byte[] data) {
        // Everything is reset before the document is read, so a null, oversized or rejected
        // document still leaves fresh defaults and no active remap.
        Arrays.fill(remapTable, -1);
        remapEnabled = false;
        Arrays.fill(enabledFlags, false);
        Arrays.fill(alternateFlags, false);
        Arrays.fill(detailFlags, false);
        Arrays.fill(opaqueFlags, false);
        initialized = false;
        // Because initialized was cleared, this rebuilds every parameter, dropping the imported
        // overlay and any slot copies from an earlier load.
        initDefaults();
        // Imports are reapplied after the rebuild and before the copy loop, so a remapped source
        // in the imported range ends up with its target's values, not its own imported ones.
        importModelTextures();
        // A null document means defaults and imports only; remapEnabled stays false.
        if (data == null) return;
        // Size is checked in bytes before decoding, so at most 65536 bytes are parsed.
        if (data.length > 65536) throw new IllegalArgumentException("Native material capacity");
        JsonObject object = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
        // The root must have schema 1 and exactly two members, the other one being read as the
        // textures object below.
        if (object.get("schema").getAsInt() != 1 || object.size() != 2) {
            throw new IllegalArgumentException("Native material schema");
        }
        Set<Map.Entry<String, JsonElement>> entries = object.getAsJsonObject("textures").entrySet();
        for (Map.Entry<String, JsonElement> entry : entries) {
            // Keys must be decimal text that round-trips: "01500" or "+1500" parses but differs
            // from Integer.toString, so it fails the identity check below; a non-numeric key
            // throws NumberFormatException from parseInt.
            int source = Integer.parseInt(entry.getKey());
            int target = entry.getValue().getAsInt();
            // Sources are limited to the imported range 1429 to 2047, while a target may be any
            // index except the source itself.
            if (source < 1429 || source >= TEXTURE_COUNT
                    || target < 0 || target >= TEXTURE_COUNT || target == source
                    || !entry.getKey().equals(Integer.toString(source))) {
                throw new IllegalArgumentException("Native material identity");
            }
            // Only these sources are ever written, so every entry below 1429 stays -1.
            remapTable[source] = target;
        }
        // Runs after the whole table is filled so the chain check sees every entry, and before any
        // slot is copied so a rejected document leaves the defaults untouched.
        for (int source = 1429; source < TEXTURE_COUNT; source++) {
            int target = remapTable[source];
            // Targets below 1429 always pass because their entries stay -1, so only a target in
            // the imported range can fail: 1430 to 1431 together with 1431 to 5 throws, while 1430
            // to 5 together with 1431 to 5 is accepted.
            if (target >= 0 && remapTable[target] >= 0) {
                throw new IllegalArgumentException("Native material chain");
            }
        }
        for (int source = 1429; source < TEXTURE_COUNT; source++) {
            int target = remapTable[source];
            if (target < 0) continue;
            // Only one hop is allowed: a target that is itself remapped was rejected above. So a
            // copy never reads from a slot that this loop overwrites, and the iteration order does
            // not matter.
            System.arraycopy(materialParams[target], 0, materialParams[source], 0, 4);
            // Scale and all four flags travel with the parameters, so getScale and the flag
            // queries answer for the source as they do for its target.
            scales[source] = scales[target];
            enabledFlags[source] = enabledFlags[target];
            alternateFlags[source] = alternateFlags[target];
            detailFlags[source] = detailFlags[target];
            opaqueFlags[source] = opaqueFlags[target];
        }
        // Set last, so remapIndex uses the table only after every check and copy has passed; the
        // GPU texture is not touched here, and prepare fills it only when it creates one.
        remapEnabled = true;
    }

    private static boolean containsIndex(int[] values, int value) {
        for (int current : values) {
            if (current == value) return true;
        }
        return false;
    }

    /**
     * Builds every material from index rules in three independent if-else chains and a few fix-ups
     * after them; each chain applies at most one branch per index, so an index can take its flags
     * from the first chain, its weight from the second and its strength from the third. Channel 0
     * holds detail strength, 1 ambient, 2 detail weight, and 3 a value that is 1 only for 1428,
     * while scales holds the detail index. It returns at once after the first complete run until
     * loadMaterials clears initialized.
     */
    public static synchronized void initDefaults() {
        if (initialized) return;
        for (int i = 0; i < TEXTURE_COUNT; i++) {
            boolean enabled = false;
            boolean alternate = false;
            float detailStrength = 0.02F;
            float detailWeight = 0.0F;
            float detailIndex = 1.0F;
            // Computed from the default before any branch scales it, so the indices that take it
            // (69 and 276) end at 0.06 whatever the first chain did.
            float tripleStrength = detailStrength * 3.0F;
            if ((i == 678 || (i >= 930 && i <= 967) || i == 971
                    || (i >= 1348 && i <= 1354)
                    || (i >= 1314 && i <= 1316)
                    || (i >= 1321 && i <= 1339))
                    || i == 1170 || i == 1171 || i == 1173) {
                enabled = true;
                opaqueFlags[i] = true;
                detailStrength *= 3.0F;
            } else if (i == 809 || i == 14 || i == 30 || i == 29 || i == 8) {
                // 8, 14, 29 and 30 also satisfy the range test below, but this earlier branch
                // takes them, so their strength is tripled to 0.06.
                enabled = true;
                opaqueFlags[i] = true;
                detailStrength *= 3.0F;
            } else if (i == 1110) {
                enabled = true;
                opaqueFlags[i] = true;
                detailStrength *= 3.0F;
            } else if (i <= 50 && i != 26 && i != 15 && i != 39 && i != 10 || i == 55 || i == 1409) {
                enabled = true;
                opaqueFlags[i] = true;
            } else if (i == 375 || i == 564 || i == 377 || i == 555
                    || i == 565 || i == 824) {
                alternate = true;
            } else if (i == 922) {
                enabled = true;
            } else if (i == 1227) {
                enabled = true;
            }

            // Second chain: sets detail weight and sometimes enables; any positive weight later
            // also sets detailFlags and enabledFlags, so 824, 1193 and 1421 end up enabled even
            // though this chain does not enable them.
            if (i == 1384 || i == 1420) {
                detailWeight = 0.2F;
                enabled = true;
            } else if (i == 17) {
                detailWeight = 0.1F;
                enabled = true;
            } else if (i == 1423) {
                detailWeight = 0.05F;
                enabled = true;
            } else if (i == 1424) {
                enabled = true;
            } else if (i == 1425 || i == 1428) {
                enabled = true;
            } else if (i == 1426 || i == 1427) {
                enabled = true;
            } else if (i == 40) {
                detailWeight = 0.1F;
                enabled = true;
            } else if (i == 1421) {
                detailWeight = 0.2F;
                detailIndex = 0.01F;
                detailStrength = 0.3F;
            } else if (i == 34) {
                detailWeight = 0.1F;
                detailStrength = 0.25F;
                enabled = true;
            } else if (i == 824) {
                detailWeight = 0.1F;
            } else if (i == 1109) {
                detailWeight = 0.1F;
                enabled = true;
            } else if (i == 1285) {
                enabled = true;
                detailWeight = 0.1F;
            } else if (i == 615) {
                detailWeight = 0.1F;
                enabled = true;
            } else if (i == 1193) {
                detailWeight = 0.1F;
            } else if (i == 61 || i == 62 || i == 325) {
                detailWeight = 0.05F;
                detailStrength = 0.5F;
                detailIndex = 2.0F;
            } else if (i == 110) {
                detailWeight = 0.2F;
                detailStrength = 0.5F;
                detailIndex = 2.0F;
            }

            // Third chain: sets strength and detail index and may overwrite what the second chain
            // set; 325 gets weight 0.05 from the second chain but ends with strength 0.15 and
            // index 4 from here.
            if (i == 0) detailStrength *= 0.875F;
            else if (i == 2) detailStrength *= 0.75F;
            else if (i == 228 || i == 185 || i == 247 || i == 249 || i == 426) {
                detailIndex = 4.0F;
                detailStrength *= 2.0F;
            } else if (i == 268) {
                detailIndex = 2.0F;
            } else if (i == 374) {
                detailIndex = 2.0F;
                detailStrength *= 2.0F;
            } else if (i == 502 || i == 407) {
                detailStrength = 0.0375F;
                detailIndex = 2.0F;
            } else if (i == 42 || i == 84) {
                detailStrength *= 0.25F;
            } else if (i == 236 || i == 239) {
                detailStrength = 0.15F;
                detailIndex = 2.0F;
            } else if (i == 121) {
                alternate = true;
                detailIndex = 3.0F;
            } else if (i == 283 || i == 308 || i == 344) {
                detailIndex = 2.0F;
            } else if (i == 385) {
                detailIndex = 8.0F;
            } else if (i == 96) {
                detailIndex = 2.0F;
            } else if (i == 294) {
                detailIndex = 2.0F;
            } else if (i == 225 || i == 103 || i == 145) {
                detailIndex = 2.0F;
            } else if (i == 86) {
                detailIndex = 2.0F;
            } else if (i == 377 || i == 133 || i == 379) {
                detailIndex = 2.0F;
            } else if (i == 458) {
                detailIndex = 2.0F;
                detailStrength = 0.3F;
            } else if (i == 695) {
                detailStrength = 0.075F;
                detailIndex = 3.0F;
            } else if (i == 421) {
                detailIndex = 3.0F;
            } else if (i == 325) {
                detailStrength = 0.15F;
                detailIndex = 4.0F;
            } else if (i == 1305) {
                detailStrength = 0.13125001F;
            } else if (i == 1306) {
                detailStrength = 0.13125001F;
            } else if (i == 418) {
                detailStrength = 0.0F;
            } else if (i == 70) {
                detailStrength = 0.0F;
            } else if (i == 177 || i == 127) {
                detailIndex = 4.0F;
            } else if (i == 264 || i == 258) {
                detailIndex = 4.0F;
            } else if (i == 81) {
                detailIndex = 2.0F;
            } else if (i == 69) {
                detailIndex = 2.0F;
                detailStrength = tripleStrength;
            } else if (i == 196 || i == 430 || i == 376 || i == 75 || i == 202
                    || i == 203 || i == 245 || i == 398 || i == 134 || i == 123
                    || i == 238 || i == 401 || i == 253 || i == 115 || i == 390
                    || i == 131) {
                detailIndex = 2.0F;
                // Inside the shared branch 134 raises the index to 4 and 123 doubles the strength
                // to 0.04; the other listed ids keep index 2 and strength 0.02.
                if (i == 134) {
                    detailIndex = 4.0F;
                } else if (i == 123) {
                    detailStrength *= 2.0F;
                }
            } else if (i == 77) {
                detailIndex = 2.0F;
                alternate = true;
            } else if (i == 78) {
                detailIndex = 2.0F;
                alternate = true;
            } else if (i == 166) {
                alternate = true;
            } else if (i == 396) {
                detailIndex = 2.0F;
            } else if (i == 195) {
                detailIndex = 3.0F;
            } else if (i >= 724 && i <= 728) {
                // 724 to 728 get strength 0.3 and index 2; the next range, 731 to 734, gets 0.02
                // times 1.3, which is 0.026, with index 1.5.
                detailStrength = 0.3F;
                detailIndex = 2.0F;
            } else if (i >= 731 && i <= 734) {
                detailStrength *= 1.3F;
                detailIndex = 1.5F;
            } else if (i == 321) {
                detailStrength *= 3.5F;
            } else if (i == 346) {
                detailStrength *= 3.5F;
            } else if (i == 767 || i == 778) {
                detailStrength = 0.15F * 2.0F;
            } else if (i == 831) {
                detailStrength = 0.15F * 1.5F;
            } else if (i == 894 || i == 1295) {
                detailStrength = 1.5F;
                detailIndex = 4.0F;
            } else if (i == 969) {
                detailStrength = 0.0375F;
            } else if (i == 741 || i == 746 || i == 747) {
                detailStrength *= 1.25F;
            } else if (i == 179 || i == 111 || i == 90 || i == 91) {
                detailStrength = 0.15F;
                if (i == 111) detailIndex = 4.0F;
            } else if (i == 713 || i == 714) {
                detailStrength = 0.15F;
                detailIndex = 2.0F;
            } else if (i == 125) {
                detailStrength = 0.0375F;
                detailIndex = 3.0F;
            } else if (i >= 238 && i <= 241 || i == 287) {
                detailStrength = 0.075F;
                detailIndex = 2.0F;
            } else if (i == 249 || i == 303 || i == 39 || i == 244) {
                detailStrength = 0.15F * (i == 249 ? 0.25F : 0.5F);
                detailIndex = i == 303 ? 3.0F : 2.0F;
            } else if (i == 139 || i == 57) {
                detailStrength = 0.15F;
                // This multiplies the default index of 1, so 57 ends at 4 and 139 at 2.
                detailIndex *= i == 57 ? 4.0F : 2.0F;
            } else if (i == 290) {
                detailStrength = 0.3F;
                detailIndex *= 2.0F;
            } else if (i == 607) {
                detailIndex *= 2.2F;
                detailStrength = 0.3F;
            } else if (i == 82) {
                detailStrength = 0.15F;
                detailIndex = 2.0F;
            } else if (i == 26 || i == 1311 || i == 1312) {
                detailStrength *= 1.75F;
            } else if (i >= 972 && i <= 978 || i == 1239) {
                detailStrength *= 1.5F;
            } else if (i == 98 || i == 1109 || i == 1410 || i == 41 || i == 593
                    || i == 1184) {
                // 1109 also got weight 0.1 from the second chain, so it ends enabled with strength
                // 0.06; 593 is then changed to 0.105 with index 2.
                detailStrength = 0.060000002F;
                if (i == 593) {
                    detailIndex = 2.0F;
                    detailStrength = 0.105000004F;
                }
            } else if (i == 235 || i == 455 || i == 679) {
                detailStrength = 0.075F;
            } else if (i == 6 || i == 21 || i == 27 || i == 44 || i == 352) {
                detailStrength = 0.112500004F;
            } else if (i == 45 || i == 50 || i == 55) {
                detailStrength = 0.0375F;
            } else if (i == 600 || i == 608 || i == 681
                    || i >= 737 && i <= 739
                    || i >= 764 && i <= 776
                    || i >= 851 && i <= 886) {
                detailStrength *= 2.0F;
            } else if (i == 505 || i == 507 || i == 617 || i == 1132
                    || i == 492) {
                detailStrength *= 3.0F;
            } else if (i == 43) {
                detailStrength *= 3.0F;
            } else if (containsIndex(DIRECTIONAL_TEXTURES, i)) {
                detailStrength *= 0.5F;
            } else if (i == 422) {
                detailStrength *= 1.25F;
            } else if (i == 441) {
                detailStrength *= 1.25F;
            } else if (i == 276) {
                detailStrength = tripleStrength;
            } else if (i == 324) {
                detailStrength = 0.75F;
            } else if (containsIndex(SCALED_TEXTURES, i)) {
                detailStrength = 0.5F;
                if (i == 1096 || i == 61 || i == 31) {
                    detailStrength = 0.1F;
                } else if (i == 670) {
                    detailStrength = 1.0F;
                } else if (i == 174) {
                    detailStrength = 0.25F;
                } else if (i == 651) {
                    detailStrength = 0.75F;
                } else if (i == 668) {
                    detailStrength = 0.04F;
                } else if (i == 598) {
                    detailStrength = 0.04F;
                }
            }

            // Written before the 638 fix-up and the weight test below; that test can only turn
            // enabled on, never off.
            enabledFlags[i] = enabled;
            alternateFlags[i] = alternate;

            // 638 reaches this after the SCALED_TEXTURES branch set 0.5, so its strength ends at
            // 1.5 with weight 0.03 and index 2; uploadMaterial clamps the 1.5 to 1.0, which gives
            // byte 255.
            if (i == 638) {
                detailStrength *= 3.0F;
                detailWeight = 0.03F;
                detailIndex = 2.0F;
            }

            // Opaque materials start with ambient 0 and the rest with 0.10; 0 and 40 are opaque
            // but keep 0.10.
            float defaultAmbient = opaqueFlags[i] ? 0.0F : 0.10F;
            if (i == 40 || i == 1384 || i == 1420) {
                defaultAmbient = 0.10F;
            }
            if (i == 0) defaultAmbient = 0.10F;
            if (i == 1424 || i == 1426 || i == 1425 || i == 1427) {
                detailStrength = 0.0F;
            }
            // The imported range is set to neutral values (strength 0, scale 1, weight 0, ambient
            // 0.10, not opaque), leaving channels 2 and 3 to importModelTextures.
            if (i >= SLOT_1429) {
                detailStrength = 0.0f;
                detailIndex = 1.0f;
                detailWeight = 0.0f;
                defaultAmbient = 0.10F;
                opaqueFlags[i] = false;
            }
            // Worked example for 5: the range branch makes it enabled and opaque and no later
            // branch matches, so the row is (0.02, 0, 0, 0) with scale 1, uploaded as bytes (5, 0,
            // 0, 0).
            materialParams[i][0] = detailStrength;
            materialParams[i][1] = defaultAmbient;
            materialParams[i][2] = detailWeight;
            materialParams[i][3] = i == 1428 ? 1.0f : 0.0f;
            scales[i] = detailIndex;
            // A positive weight implies both detail and enabled; nothing in this loop clears
            // detailFlags, so it relies on the reset that loadMaterials does before a rebuild.
            if (detailWeight > 0.0F) {
                detailFlags[i] = true;
                enabledFlags[i] = true;
            }
        }
        initialized = true;
    }

    /**
     * Calls initDefaults first so the scale is valid before any explicit setup; out-of-range ids
     * get 1.0, the same scale as a material with no index rule.
     */
    public static float getScale(int imported) {
        initDefaults();
        if (imported < 0 || imported >= TEXTURE_COUNT) return 1.0F;
        return scales[imported];
    }

    /**
     * Overlay direction and colour metadata from the imported texture
     * definitions onto slots 1429 and above. The direction (0-4) is stored as
     * direction / 10 in channel 3; when it is non-zero the colour byte / 255
     * becomes the channel 2 weight.
     */
    public static synchronized void importModelTextures() {
        // Unlike initDefaults this has no guard, so each call reapplies the current
        // TextureDef.defs; the values last until loadMaterials rebuilds the table and calls this
        // again.
        initDefaults();
        TextureDef[] defs = TextureDef.defs;
        for (int id = SLOT_1429; id < TEXTURE_COUNT; id++) {
            // Ids beyond the defs array, or with no entry, read as direction 0 and weight 0, which
            // disables the material.
            TextureDef def = defs != null && id < defs.length ? defs[id] : null;
            // The & 0xFF keeps the low eight bits, so both values lie between 0 and 255 before the
            // check below.
            int dir = def == null ? 0 : def.minFilter & 0xFF;
            int alpha = def == null ? 0 : def.magFilter & 0xFF;
            // An out-of-range direction stops the loop, leaving ids below it already overwritten
            // and ids above it with their previous values.
            if (dir > 4) throw new IllegalArgumentException("Invalid imported texture direction " + id);
            // Example: direction 2 with byte 128 gives channel 2 = 128/255 and channel 3 = 0.2,
            // uploaded as bytes 128 and 51; direction 0 zeroes the weight whatever the byte.
            materialParams[id][2] = dir == 0 ? 0f : alpha / 255f;
            materialParams[id][3] = dir / 10f;
            // Channels 0 and 1 keep the neutral values initDefaults gave this range, and
            // detailFlags is cleared, so hasDetail is false for the whole range after an import.
            enabledFlags[id] = dir != 0 && alpha != 0;
            detailFlags[id] = false;
        }
    }

    public static boolean isEnabled(int i) {
        initDefaults();
        return i >= 0 && i < TEXTURE_COUNT && enabledFlags[i];
    }

    /** True when the id remaps into the imported range or its material is enabled. */
    public static boolean isSpecial(int i) {
        // The range test uses the remapped id and the enabled test uses the original one; while no
        // remap is active, every id from 1429 to 2047 counts as special.
        int remapped = remapIndex(i);
        return (remapped >= SLOT_1429 && remapped < TEXTURE_COUNT) || isEnabled(i);
    }


    public static boolean hasDetail(int i) {
        initDefaults();
        return i >= 0 && i < TEXTURE_COUNT && detailFlags[i];
    }

    public static boolean isOpaque(int i) {
        initDefaults();
        return i >= 0 && i < TEXTURE_COUNT && opaqueFlags[i];
    }

    public static boolean hasBoundTexture() {
        return boundTexture != 0;
    }

    /**
     * Allocates the 2048 by 1 RGBA8 material texture on the material unit and returns its handle,
     * or 0 when there is no context or no handle could be made; the unit is reset to GL_TEXTURE0
     * on both paths.
     */
    public static int createTexture(GL30 gl) {
        if (gl == null) return 0;
        initDefaults();
        gl.glActiveTexture(TEXTURE_UNIT_SLOT);
        int handle = TextureAssetManager.genTexture6Handle();
        if (handle == 0) {
            gl.glActiveTexture(GL30.GL_TEXTURE0);
            return 0;
        }
        gl.glBindTexture(GL30.GL_TEXTURE_2D, handle);
        // Zeroed data is uploaded so every texel is defined before prepare writes the real values
        // one slot at a time.
        ByteBuffer data = BufferUtils.newByteBuffer(TEXTURE_CAPACITY * 4);
        for (int i = 0; i < TEXTURE_CAPACITY * 4; i++) {
            data.put((byte) 0x00);
        }
        // flip sets the position back to 0, so glTexImage2D reads all 8192 bytes from the start.
        data.flip();
        gl.glTexImage2D(GL30.GL_TEXTURE_2D, 0, GL30.GL_RGBA, TEXTURE_CAPACITY, 1, 0,
                GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, data);
        // Nearest filtering and edge clamping make a lookup return exactly one material's texel,
        // never a blend with its neighbours.
        gl.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_NEAREST);
        gl.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_NEAREST);
        gl.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
        gl.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
        gl.glActiveTexture(GL30.GL_TEXTURE0);
        return handle;
    }

    /**
     * Writes one texel at x = slot with the parameters of material imported; the two are
     * independent, so any material can be placed in any slot. It returns without effect when there
     * is no context, when texture is 0, or when slot lies outside 0 to 2047.
     */
    public static void uploadMaterial(GL30 gl, int texture, int slot, int imported) {
        if (gl == null || texture == 0 || slot < 0 || slot >= TEXTURE_CAPACITY) return;
        initDefaults();
        // An out-of-range material falls back to material 0 instead of being skipped; the -1 that
        // remapTextureId returns for 657 to 667 uploads material 0.
        float[] p = imported >= 0 && imported < TEXTURE_COUNT ? materialParams[imported] : materialParams[0];
        pixelBuffer.clear();
        for (int i = 0; i < 4; i++) {
            // Each channel is clamped to 0 to 1 and scaled to a byte: ambient 0.10 gives
            // round(25.5) = 26, and strength 1.5 clamps to 255; the byte cast keeps values above
            // 127 as the same unsigned bit pattern.
            pixelBuffer.put((byte) Math.round(clamp(p[i]) * 255F));
        }
        // clear followed by flip sends exactly the four bytes just written, whatever the previous
        // call left in the shared buffer.
        pixelBuffer.flip();
        gl.glActiveTexture(TEXTURE_UNIT_SLOT);
        gl.glBindTexture(GL30.GL_TEXTURE_2D, texture);
        gl.glTexSubImage2D(GL30.GL_TEXTURE_2D, 0, slot, 0, 1, 1, GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, pixelBuffer);
        gl.glActiveTexture(GL30.GL_TEXTURE0);
    }

    private static float clamp(float v) {
        return Math.max(0F, Math.min(1F, v));
    }

    /**
     * Makes the texture property array ready on its unit: created and filled with every
     * material's parameters on first use, rebound afterwards. Without a context nothing happens.
     */
    public static synchronized void prepare(GL30 gl) {
        if (gl == null) return;
        // A zero handle means no texture yet, or one dropped through unbindTexture or clearBound,
        // so a new texture is created and every slot is filled with the matching material.
        if (boundTexture == 0) {
            int texture = createTexture(gl);
            // On failure boundTexture stays 0 and nothing is bound, so the next call tries again.
            if (texture == 0) return;
            for (int slot = 0; slot < TEXTURE_CAPACITY; slot++) {
                uploadMaterial(gl, texture, slot, slot);
            }
            // Stored after the fill; later calls skip creation and only rebind, so parameter
            // changes made afterwards reach the GPU only through uploadMaterial.
            boundTexture = texture;
        }
        rebindBound(gl);
    }

    /**
     * Binds the stored handle on the material unit without changing it, and does nothing when no
     * texture is recorded.
     */
    public static void rebindBound(GL30 gl) {
        if (gl == null || boundTexture == 0) return;
        gl.glActiveTexture(TEXTURE_UNIT_SLOT);
        gl.glBindTexture(GL30.GL_TEXTURE_2D, boundTexture);
        gl.glActiveTexture(GL30.GL_TEXTURE0);
    }

    /**
     * Replaces the recorded handle, with a negative value taken as 0; prepare then treats any
     * non-zero handle as already filled and does not upload into it.
     */
    public static void bindTexture(GL30 gl, int texture) {
        boundTexture = Math.max(0, texture);
        rebindBound(gl);
    }

    /**
     * Forgets the handle even without a context, so the next prepare with a context creates a
     * fresh texture; no texture object is deleted here.
     */
    public static void unbindTexture(GL30 gl) {
        boundTexture = 0;
        if (gl == null) return;
        gl.glActiveTexture(TEXTURE_UNIT_SLOT);
        gl.glBindTexture(GL30.GL_TEXTURE_2D, 0);
        gl.glActiveTexture(GL30.GL_TEXTURE0);
    }

    /**
     * Clears the record only when the given handle matches; no GL call is made, so the unit keeps
     * its binding until something rebinds it.
     */
    public static void unbindIfBound(int texture) {
        if (boundTexture == texture) boundTexture = 0;
    }

    /**
     * Clears the record without any GL call, so the next prepare builds and fills a new texture.
     */
    public static void clearBound() {
        boundTexture = 0;
    }

}
