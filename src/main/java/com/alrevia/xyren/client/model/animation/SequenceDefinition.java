/*
 * Loads animation sequence definitions from the seq.dat archive entry into the static definitions
 * table, decoding each one with the legacy or the config opcode format depending on
 * Client.legacyCache. After decoding, loadAll patches the table in place through copies, reversed
 * copies, frame doubling, flag fixes and index aliasing, then applies JSON overrides from
 * seq.authored, and for the legacy cache finally builds composite sequences past the authored
 * range. remapId sends selected ids to those composites only after buildReplacements has set
 * replacementBase. getFrameDuration fills zero frame lengths lazily from AnimationFrame data.
 */
package com.alrevia.xyren.client.model.animation;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.net.ByteReader;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Instances come only from the private constructor, so every definition is produced by decoding,
 * copying, combining or Gson reflection inside this class.
 */
public class SequenceDefinition {

    public static int lastIndex;
    // Instance field names double as the keys accepted in seq.authored, so they must not be renamed.
    public int frameCount;
    /**
     * Frame ids looked up through AnimationFrame.forId; the config decoder assembles each one from
     * a low and a high 16-bit half.
     */
    public int[] frame2IDS;
    /**
     * The decoders and combine fill every entry with -1.
     */
    public int[] frame1IDS;
    /**
     * Per-frame delays; a zero entry is resolved and cached by getFrameDuration, and authored
     * entries must lie in 0..65535.
     */
    public int[] frameLengths;
    /**
     * Stays -1 unless opcode 2 supplies a value.
     */
    public int frameStep = -1;
    /**
     * Byte values read by opcode 3 plus one trailing 9999999 entry; whether it is null decides the
     * defaults given to anInt363 and priority after decoding.
     */
    public int[] animationFlowControl;
    /**
     * Opcode 4 carries no payload; its presence alone sets this true.
     */
    public boolean blockWalking = false;
    public int anInt359 = 5;
    /**
     * The legacy decoder adds 512 to positive values, while the config decoder turns 65535 into 0.
     */
    public int shieldReplacement = -1;
    public int weaponReplacement = -1;
    public int anInt362 = 99;
    /**
     * -1 means unset; both decoders replace it with 2 when animationFlowControl exists and 0
     * otherwise.
     */
    public int anInt363 = -1;
    /**
     * Defaulted after decoding by the same rule as anInt363.
     */
    public int priority = -1;
    public int anInt365 = 2;
    public static int animationCount = 0;
    /**
     * Indexed by sequence id and sized count + 10 + replacementIds.length; after legacy patching
     * several indices hold the same object.
     */
    public static SequenceDefinition[] definitions;

    /**
     * Swaps pairs from both ends into a clone, so the input is left as is and null passes through;
     * {1,2,3} gives {3,2,1}, with the middle element staying put.
     */
    public static int[] reverseArray(int[] data) {
        if (data == null) {
            return null;
        }
        int[] flipped = data.clone();
        int i = 0;
        for (int j = data.length - 1; i < j; i++, j--) {
            int k = data[i];
            flipped[i] = data[j];
            flipped[j] = k;
        }

        return flipped;
    }

    /**
     * Returns true for an empty argument list, since the loop never rejects anything.
     */
    public static boolean allFramesKnown(int... frames) {
        for (int f : frames) {
            if (!hasFrameData(f)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ids of zero or below name no frame and so count as present; any other id needs a loaded
     * frame whose skin is set.
     */
    public static boolean hasFrameData(int frame) {
        if (frame <= 0) {
            return true;
        }
        AnimationFrame af = AnimationFrame.forId(frame);
        return af != null && af.labelGroups != null;
    }

    /**
     * Copies the scalar fields and gives the copy reversed clones of every frame array, so it
     * plays back to front without changing the source.
     */
    public static SequenceDefinition copyReversed(int seq) {
        SequenceDefinition src = definitions[seq];
        SequenceDefinition dst = new SequenceDefinition();
        dst.anInt359 = src.anInt359;
        dst.anInt362 = src.anInt362;
        dst.anInt363 = src.anInt363;
        dst.anInt365 = src.anInt365;
        dst.blockWalking = src.blockWalking;
        dst.frameCount = src.frameCount;
        dst.frameStep = src.frameStep;
        dst.priority = src.priority;
        dst.weaponReplacement = src.weaponReplacement;
        dst.shieldReplacement = src.shieldReplacement;
        dst.frame1IDS = reverseArray(src.frame1IDS);
        dst.frame2IDS = reverseArray(src.frame2IDS);
        dst.frameLengths = reverseArray(src.frameLengths);
        dst.animationFlowControl = reverseArray(src.animationFlowControl);
        dst.frame1IDS = reverseArray(src.frame1IDS);

        return dst;
    }

    /**
     * Scalar fields are copied, but the arrays are shared by reference: writing an element through
     * the copy changes the source, while assigning a new array to the copy does not.
     */
    public static SequenceDefinition copy(int seq) {
        SequenceDefinition src = definitions[seq];
        SequenceDefinition dst = new SequenceDefinition();
        dst.anInt359 = src.anInt359;
        dst.anInt362 = src.anInt362;
        dst.anInt363 = src.anInt363;
        dst.anInt365 = src.anInt365;
        dst.blockWalking = src.blockWalking;
        dst.frameCount = src.frameCount;
        dst.frameStep = src.frameStep;
        dst.priority = src.priority;
        dst.weaponReplacement = src.weaponReplacement;
        dst.shieldReplacement = src.shieldReplacement;
        dst.frame1IDS = src.frame1IDS;
        dst.frame2IDS = src.frame2IDS;
        dst.frameLengths = src.frameLengths;
        dst.animationFlowControl = src.animationFlowControl;
        dst.frame1IDS = src.frame1IDS;

        return dst;
    }

    /**
     * Each pass appends the frame arrays to themselves and doubles frameCount, so doubles = 4
     * multiplies the frames by 16, e.g. 3 frames become 48; the definition is changed in place, so
     * every index aliasing it sees the result.
     */
    public static void doubleFrames(int seq, int doubles) {
        SequenceDefinition definition = definitions[seq];
        for (int version = 0; version < doubles; version++) {
            int[] f1 = new int[definition.frame1IDS.length * 2];
            int[] f2 = new int[definition.frame2IDS.length * 2];
            int[] lengths = new int[definition.frameLengths.length * 2];
            int[] flow = definition.animationFlowControl == null ? null : new int[definition.animationFlowControl.length * 2];
            int index = definition.frameCount;
            for (int i = 0; i < index; i++) {
                f1[i] = definition.frame1IDS[i];
                f1[i + index] = definition.frame1IDS[i];
                f2[i] = definition.frame2IDS[i];
                f2[i + index] = definition.frame2IDS[i];
                lengths[i] = definition.frameLengths[i];
                lengths[i + index] = definition.frameLengths[i];
                if (flow != null) {
                    flow[i] = definition.animationFlowControl[i];
                    flow[i + index] = definition.animationFlowControl[i];
                }
            }
            definition.frameCount *= 2;
            definition.frame1IDS = f1;
            definition.frame2IDS = f2;
            definition.frameLengths = lengths;
            if (flow != null) {
                definition.animationFlowControl = flow;
            }
        }
    }

    /**
     * Borrows the animationFlowControl array of sequence 390.
     */
    private static void applyDefaultFix(int[] ids) {
        applyBlockFix(ids, 390);
    }

    /**
     * Clears blockWalking and sets anInt363 and priority to 2; unless directionalSource is -1, the
     * source's flow array is shared by reference rather than copied.
     */
    private static void applyBlockFix(int[] ids, int directionalSource) {
        for (int id : ids) {
            definitions[id].blockWalking = false;
            definitions[id].anInt363 = 2;
            definitions[id].priority = 2;
            if (directionalSource != -1) {
                definitions[id].animationFlowControl = definitions[directionalSource].animationFlowControl;
            }
        }
    }

    /**
     * The order of steps matters: decode, legacy patches, authored overrides, then composites, so
     * the composites are built from whatever objects occupy their source slots once the overrides
     * are done.
     */
    public static void loadAll(StreamLoader la) {
        Object object = null;
        // The entry begins with an unsigned short count of encoded definitions.
        ByteReader buffer = new ByteReader(la.getByName("seq.dat"));
        int count = buffer.readUnsignedShort();
        // Leaves ten unused slots past the decoded ones before the composites; with count 16000
        // the composites start at 16010 and the array holds 16019 entries.
        int authoredBase = count + 10;
        // Reset before the table is rebuilt so that remapId returns ids unchanged until
        // buildReplacements finishes again.
        replacementBase = -1;
        SequenceDefinition.definitions = new SequenceDefinition[authoredBase + replacementIds.length];
        // One more than the number of decoded definitions.
        SequenceDefinition.animationCount = count + 1;
        for (int i = 0; i < count; i++) {
            SequenceDefinition.definitions[i] = new SequenceDefinition();
            if (Client.legacyCache) {
                SequenceDefinition.definitions[i].decodeLegacy(buffer, i);
            } else {
                SequenceDefinition.definitions[i].decodeConfig(buffer, i);
            }
        }
        // A copy rather than an alias, so changing weaponReplacement leaves sequence 2293 as it
        // was.
        definitions[15371] = copy(2293);
        definitions[15371].weaponReplacement = 19706;
        if (Client.legacyCache) {
            // These calls mutate the objects themselves, so any slot aliased to one of them
            // further down also carries the changed flags.
            applyDefaultFix(new int[]{ 10961, 3045, 6299, 4411, 4410, 10546, 10518, 6696, 14221, 1165, 14220, 14222, 1164, 14223, 1161, 1978, 1979, 881, 6605, 4230, 10501, 3353, 830, 2273, 2293});
            applyBlockFix(new int[]{13707}, 13704);
            applyBlockFix(new int[]{12156}, 12152);
            definitions[15373] = SequenceDefinition.copy(1663);
            definitions[15373].weaponReplacement = 23450;
            definitions[15374] = SequenceDefinition.copy(1664);
            definitions[15374].weaponReplacement = 23450;
            definitions[15375] = SequenceDefinition.copy(1663);
            definitions[15375].weaponReplacement = 23451;
            definitions[15376] = SequenceDefinition.copy(1664);
            definitions[15376].weaponReplacement = 23451;

            // Each target slot receives a fresh, independently reversed copy of its neighbour.
            definitions[10383] = copyReversed(10384);
            definitions[10918] = copyReversed(10917);
            // Four passes, so both sequences end up with 16 times their decoded frames.
            doubleFrames(772, 4);
            doubleFrames(773, 4);
            SequenceDefinition.definitions[10546].weaponReplacement = -1;
            SequenceDefinition.definitions[10546].shieldReplacement = -1;
            // From here on a slot is pointed at the same object as another slot, with no copy
            // made; a later change through either index, such as a frame length cached by
            // getFrameDuration, shows up in both.
            definitions[806] = definitions[1755];
            definitions[1659] = definitions[11974];
            definitions[89] = definitions[12251];
            definitions[91] = definitions[12252];
            definitions[84] = definitions[12259];
            definitions[92] = definitions[12250];
            definitions[26] = definitions[14269];
            definitions[25] = definitions[14270];
            definitions[28] = definitions[14271];
            definitions[1582] = definitions[8080];
            definitions[1581] = definitions[8084];
            definitions[1580] = definitions[8078];
            definitions[4933] = definitions[14859];
            definitions[4934] = definitions[14861];
            definitions[4935] = definitions[14860];
            definitions[4933] = definitions[14859];
            definitions[4934] = definitions[14861];
            definitions[4935] = definitions[14860];
            definitions[1512] = definitions[9439];
            definitions[1514] = definitions[9441];
            definitions[1513] = definitions[9440];
            definitions[1595] = definitions[9471];
            definitions[1596] = definitions[9473];
            definitions[1597] = definitions[9472];
            definitions[1523] = definitions[9449];
            definitions[1525] = definitions[9451];
            definitions[1524] = definitions[9450];
            definitions[1562] = definitions[7762];
            definitions[1560] = definitions[7761];
            definitions[1563] = definitions[7763];
            definitions[284] = definitions[13788];
            definitions[285] = definitions[13792];
            definitions[287] = definitions[13785];
            definitions[1519] = definitions[9454];
            definitions[1516] = definitions[9455];
            definitions[1518] = definitions[9458];
            definitions[164] = definitions[12405];
            definitions[2959] = definitions[12408];
            definitions[165] = definitions[12406];
            definitions[167] = definitions[12410];
            definitions[2989] = definitions[1590];
            definitions[2986] = definitions[1593];
            definitions[2988] = definitions[1592];
            definitions[2983] = definitions[1587];
            definitions[2987] = definitions[1591];
            definitions[49] = definitions[9666];
            definitions[50] = definitions[9667];
            definitions[52] = definitions[9674];
            definitions[1546] = definitions[260];
            definitions[1547] = definitions[261];
            definitions[1548] = definitions[264];
            definitions[2611] = definitions[9292];
            definitions[2609] = definitions[9286];
            definitions[2610] = definitions[9286];
            definitions[2613] = definitions[9293];
            definitions[2605] = definitions[9287];
            definitions[2607] = definitions[9288];
            definitions[2621] = definitions[9232];
            definitions[2622] = definitions[9231];
            definitions[2620] = definitions[9230];
            definitions[2625] = definitions[9233];
            definitions[2626] = definitions[9235];
            definitions[2627] = definitions[9234];
            definitions[2628] = definitions[9245];
            definitions[2633] = definitions[9243];
            definitions[2629] = definitions[9242];
            definitions[2630] = definitions[9239];
            definitions[2637] = definitions[9252];
            definitions[2639] = definitions[9254];
            definitions[2635] = definitions[9253];
            definitions[2638] = definitions[9247];
            definitions[2644] = definitions[9265];
            definitions[2647] = definitions[9266];
            definitions[2645] = definitions[9268];
            definitions[2646] = definitions[9269];
            definitions[2655] = definitions[9277];
            definitions[2656] = definitions[9300];
            definitions[2652] = definitions[9276];
            definitions[2653] = definitions[9278];
            definitions[2654] = definitions[9279];
            definitions[1277] = definitions[8143];
            definitions[1278] = definitions[8145];
            definitions[1279] = definitions[8144];
            definitions[1093] = definitions[9466];
            definitions[1087] = definitions[9466];
            definitions[1088] = definitions[9468];
            definitions[1090] = definitions[9467];
            definitions[1507] = definitions[9466];
            definitions[1509] = definitions[9468];
            definitions[1508] = definitions[9467];
            definitions[1528] = definitions[9487];
            definitions[1529] = definitions[9491];
            definitions[1531] = definitions[9489];
            definitions[1530] = definitions[9488];
            definitions[1540] = definitions[9459];
            definitions[1542] = definitions[9461];
            definitions[1541] = definitions[9460];
            definitions[227] = definitions[266];
            definitions[226] = definitions[267];
            definitions[228] = definitions[265];
            definitions[1552] = definitions[9434];
            definitions[1550] = definitions[9436];
            definitions[1553] = definitions[9435];
            definitions[1519] = definitions[9454];
            definitions[1516] = definitions[9455];
            definitions[1518] = definitions[9458];
            definitions[153] = definitions[11639];
            definitions[154] = definitions[11640];
            definitions[156] = definitions[11642];
            definitions[714] = definitions[8939];
            definitions[715] = definitions[8941];
            definitions[2304] = definitions[7185];
            definitions[2561] = definitions[10266];
            definitions[7047] = definitions[10266];
        }

        // The authored file is optional; a null result skips all overrides.
        byte[] authored = la.getByName("seq.authored");
        if (authored != null) {
            // Rejects anything over 32 MiB before turning the bytes into a String.
            if (authored.length > 33554432) {
                throw new IllegalArgumentException("Authored sequence capacity");
            }
            // A root that is not a JSON object makes getAsJsonObject throw.
            JsonObject root = JsonParser.parseString(new String(authored, StandardCharsets.UTF_8)).getAsJsonObject();
            // The root must hold exactly two keys, a schema equal to 1 plus animations; a missing
            // schema makes get return null and the chained getAsInt throw a NullPointerException.
            if (root.get("schema").getAsInt() != 1 || root.size() != 2) {
                throw new IllegalArgumentException("Authored sequence schema");
            }
            JsonObject values = root.getAsJsonObject("animations");
            // Only instance fields are accepted as keys, so JSON can never reach static state such
            // as definitions.
            Set<String> names = new HashSet<>();
            for (Field field : SequenceDefinition.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    names.add(field.getName());
                }
            }
            Gson data = new Gson();
            for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
                // Non-numeric keys throw NumberFormatException here.
                int index = Integer.parseInt(entry.getKey());
                JsonObject item = entry.getValue().getAsJsonObject();
                // Indices must lie in 20000..count-1, so only decoded slots can be replaced; the
                // string round trip rejects forms parseInt accepts, such as "+20001" or "020001".
                if (index < 20000 || index >= count || !entry.getKey().equals(Integer.toString(index))
                    || !names.containsAll(item.keySet())) {
                    throw new IllegalArgumentException("Authored sequence identity");
                }
                // Gson builds a separate object, so indices that pointed at the previous occupant
                // keep it.
                SequenceDefinition copied = data.fromJson(item, SequenceDefinition.class);
                // frameCount must be 1..65535 and all three frame arrays must exist with exactly
                // that length; frameCount 3 with four frameLengths fails. animationFlowControl is
                // not checked.
                if (copied.frameCount < 1 || copied.frameCount > 65535 || copied.frame1IDS == null
                    || copied.frame2IDS == null || copied.frameLengths == null
                    || copied.frame1IDS.length != copied.frameCount
                    || copied.frame2IDS.length != copied.frameCount
                    || copied.frameLengths.length != copied.frameCount) {
                    throw new IllegalArgumentException("Authored sequence frames");
                }
                // Zero delays pass and are resolved later by getFrameDuration.
                for (int delay : copied.frameLengths) {
                    if (delay < 0 || delay > 65535) {
                        throw new IllegalArgumentException("Authored sequence delay");
                    }
                }
                SequenceDefinition.definitions[index] = copied;
            }
        }
        // Built after the overrides so the composites use authored definitions where they exist.
        if (Client.legacyCache) {
            buildReplacements(authoredBase);
        }
    }

    /**
     * Builds nine composites at base..base+8 in the same order as replacementIds, which lets
     * remapId find entry i at base + i; replacementBase is set last, so remapId ignores the slots
     * until all nine exist.
     */
    private static void buildReplacements(int base) {
        SequenceDefinition block = definitions[762];
        SequenceDefinition block2 = definitions[740];
        // Start piece, middle piece four times, end piece; copyTrimmed drops the last frame of the
        // start and end pieces.
        definitions[base] = combine3(copyTrimmed(753), definitions[756], copyTrimmed(759));
        definitions[base + 1] = combine3(copyTrimmed(752), definitions[754], copyTrimmed(758));
        definitions[base + 2] = combine3(definitions[3057], definitions[3060], definitions[3058]);
        // Ends with sequence 3053 played backwards over its full frame count.
        definitions[base + 3] = combine3(definitions[3053], definitions[3059], reversedCopy(3053, definitions[3053].frameCount));
        definitions[base + 4] = combine(block, block, block);
        definitions[base + 5] = combine(block2, block2);
        definitions[base + 6] = combine(definitions[3057], definitions[3056]);
        // Limits the copy to its first 11 frames and follows them with the same 11 reversed,
        // giving an out-and-back motion; sequence 764 needs at least 11 frames.
        SequenceDefinition turn = copy(764);
        turn.frameCount = 11;
        definitions[base + 7] = combine(turn, reversedCopy(764, turn.frameCount));
        definitions[base + 8] = combine(copyTrimmed(753), definitions[3062]);
        replacementBase = base;
    }

    /**
     * An id in replacementIds at position i maps to replacementBase + i when that slot exists,
     * otherwise to itself; other ids map to themselves only when listed in the switch and to -1 in
     * every other case. With base 16010, 3057 (position 2) gives 16012, and before
     * buildReplacements it gives 3057.
     */
    public static int remapId(int id) {
        for(int i = 0; i < replacementIds.length; ++i) {
            if (id == replacementIds[i]) {
                int replacement = replacementBase + i;
                return replacementBase >= 0 && definitions != null && replacement < definitions.length && definitions[replacement] != null ? replacement : id;
            }
        }
        return switch (id) {
            case 1106, 1252, 3061, 3063, 3067, 3068 -> id;
            default -> -1;
        };
    }

    private static final int[] replacementIds = {753, 752, 3057, 3053, 762, 740, 3056, 764, 3062};
    private static int replacementBase = -1;

    /**
     * Lowers frameCount without resizing the shared arrays; combine copies only frameCount
     * entries, so the last frame is dropped.
     */
    private static SequenceDefinition copyTrimmed(int id) {
        SequenceDefinition definition = copy(id);
        --definition.frameCount;
        return definition;
    }

    /**
     * The first `frames` entries of the source are written in reverse into new frame2IDS and
     * frameLengths arrays, while frame1IDS stays shared with the source; with frames = 3, new[0] =
     * src[2] and new[2] = src[0]. The source arrays need at least `frames` entries.
     */
    private static SequenceDefinition reversedCopy(int id, int frames) {
        SequenceDefinition source = definitions[id];
        SequenceDefinition definition = copy(id);
        definition.frameCount = frames;
        definition.frame2IDS = new int[frames];
        definition.frameLengths = new int[frames];
        for (int frame = 0; frame < frames; ++frame) {
            int source_index = frames - frame - 1;
            definition.frame2IDS[frame] = source.frame2IDS[source_index];
            definition.frameLengths[frame] = source.frameLengths[source_index];
        }
        return definition;
    }

    /**
     * The middle sequence is repeated four times between the two ends.
     */
    private static SequenceDefinition combine3(SequenceDefinition a, SequenceDefinition b, SequenceDefinition c) {
        return combine(a, b, b, b, b, c);
    }

    /**
     * Allocates one frame more than the parts hold together; that trailing frame repeats the last
     * frame id with delay 0. Parts of 2 and 3 frames give 6 entries, where index 5 copies the
     * frame id at index 4 and its delay is later resolved by getFrameDuration. Only frame ids and
     * delays come from the parts; frame1IDS is all -1, and the scalar fields are set to fixed
     * values.
     */
    private static SequenceDefinition combine(SequenceDefinition... parts) {
        SequenceDefinition combined = new SequenceDefinition();
        combined.frameCount = 1;
        for (SequenceDefinition part : parts) {
            combined.frameCount += part.frameCount;
        }
        combined.frame2IDS = new int[combined.frameCount];
        combined.frame1IDS = new int[combined.frameCount];
        Arrays.fill(combined.frame1IDS, -1);
        combined.frameLengths = new int[combined.frameCount];
        int offset = 0;
        for (SequenceDefinition part : parts) {
            System.arraycopy(part.frame2IDS, 0, combined.frame2IDS, offset, part.frameCount);
            System.arraycopy(part.frameLengths, 0, combined.frameLengths, offset, part.frameCount);
            offset += part.frameCount;
        }
        combined.frame2IDS[offset] = combined.frame2IDS[offset - 1];
        combined.anInt362 = 1;
        combined.anInt363 = 0;
        combined.anInt365 = 1;
        combined.priority = 0;
        combined.shieldReplacement = 0;
        combined.weaponReplacement = 0;
        return combined;
    }

    /**
     * Calls AnimationFrame.forId on the first frame only for its side effect; the return value is
     * discarded.
     */
    public void preloadFirstFrame(int id) {
        AnimationFrame.forId(this.frame2IDS[0]);
    }

    /**
     * A zero delay is replaced by the frame's own duration and written back into frameLengths, so
     * later calls skip the lookup, and copies or aliases sharing the array see it too. A result
     * still at zero becomes 1, so callers never get 0, while a -1 placeholder is returned
     * unchanged.
     */
    public double getFrameDuration(int id) {
        int delay = this.frameLengths[id];
        if (delay == 0) {
            AnimationFrame animationFrame = AnimationFrame.forId(this.frame2IDS[id]);
            if (animationFrame != null) {
                delay = (this.frameLengths[id] = animationFrame.duration);
            }
        }
        if (delay == 0) {
            delay = 1;
        }
        return delay;
    }

    /**
     * Reads opcodes until 0, or until opcode 12, which consumes one int and also ends decoding; an
     * unknown opcode is only printed and no payload is skipped.
     */
    private void decodeLegacy(ByteReader buffer, int id) {
        while (true) {
            int opcode = buffer.readUnsignedByte();
            if (opcode == 0) {
                break;
            } else if (opcode == 1 || opcode == 13) {
                this.frameCount = buffer.readUnsignedShort();
                this.frame2IDS = new int[this.frameCount];
                this.frame1IDS = new int[this.frameCount];
                this.frameLengths = new int[this.frameCount];
                for (int i = 0; i < this.frameCount; i++) {
                    this.frame2IDS[i] = buffer.readInt();
                    this.frame1IDS[i] = -1;
                }
                for (int i = 0; i < this.frameCount; i++)
                    if (opcode == 13) {
                        this.frameLengths[i] = buffer.readUnsignedShort();
                    } else {
                        this.frameLengths[i] = buffer.readUnsignedByte();
                    }

                if (id == 7047) {
                    for (int i = 0; i < this.frameCount; i++) {
                        this.frameLengths[i] = 4;
                    }
                }
                // Leaves the arrays one entry longer than frameCount.
                if (id == 11973) {
                    this.frameCount--;
                }
            } else if (opcode == 2) {
                this.frameStep = buffer.readUnsignedShort();
            } else if (opcode == 3) {
                int flowLen = buffer.readUnsignedByte();
                // One slot larger than flowLen so that 9999999, above any byte value read, can
                // close the list.
                this.animationFlowControl = new int[flowLen + 1];
                for (int i = 0; i < flowLen; i++) {
                    this.animationFlowControl[i] = buffer.readUnsignedByte();
                }
                this.animationFlowControl[flowLen] = 9999999;
            } else if (opcode == 4) {
                this.blockWalking = true;
            } else if (opcode == 5) {
                this.anInt359 = buffer.readUnsignedByte();
            } else if (opcode == 6) {
                this.shieldReplacement = buffer.readUnsignedShort();
            } else if (opcode == 7) {
                this.weaponReplacement = buffer.readUnsignedShort();
            } else if (opcode == 8) {
                this.anInt362 = buffer.readUnsignedByte();
            } else if (opcode == 9) {
                this.anInt363 = buffer.readUnsignedByte();
            } else if (opcode == 10) {
                this.priority = buffer.readUnsignedByte();
            } else if (opcode == 11) {
                this.anInt365 = buffer.readUnsignedByte();
            } else if (opcode == 12) {
                buffer.readInt();
                break;
            } else {
                System.out.println("Unrecognized seq.dat config code: " + opcode);
            }
        }

        // Only positive values are offset; 0 and the -1 default stay as they are.
        if (this.weaponReplacement > 0) {
            this.weaponReplacement += 512;
        }
        if (this.shieldReplacement > 0) {
            this.shieldReplacement += 512;
        }
        // A definition without frames gets one placeholder frame with id -1 and length -1, so
        // index 0 always exists.
        if (this.frameCount == 0) {
            this.frameCount = 1;
            this.frame2IDS = new int[1];
            this.frame2IDS[0] = -1;
            this.frame1IDS = new int[1];
            this.frame1IDS[0] = -1;
            this.frameLengths = new int[1];
            this.frameLengths[0] = -1;
        }
        if (this.anInt363 == -1) {
            if (this.animationFlowControl != null) {
                this.anInt363 = 2;
            } else {
                this.anInt363 = 0;
            }
        }
        if (this.priority == -1) {
            if (this.animationFlowControl != null) {
                this.priority = 2;
            } else {
                this.priority = 0;
            }
        }
    }

    /**
     * Same opcode meanings as decodeLegacy, but delays come first as shorts and frame ids arrive
     * as a block of low halves followed by a block of high halves; opcode 12 consumes an int and
     * decoding continues.
     */
    private void decodeConfig(ByteReader buffer, int id) {
        label0:
        do {
            int opcode;
            do {
                opcode = buffer.readUnsignedByte();
                // Labelled break, the only way out of both loops.
                if(opcode == 0)
                    break label0;
                if(opcode == 1)
                {
                    frameCount = buffer.readUnsignedShort();
                    frame2IDS = new int[frameCount];
                    frame1IDS = new int[frameCount];
                    frameLengths = new int[frameCount];
                    for(int i = 0; i < frameCount; i++) {
                        frameLengths[i] = buffer.readUnsignedShort();
                        frame1IDS[i] = -1;
                    }
                    for(int i = 0; i < frameCount; i++)
                        frame2IDS[i] = buffer.readUnsignedShort();

                    for(int i = 0; i < frameCount; i++) {
                        // Adds the high half: low 5 with high 2 gives (2 << 16) + 5 = 131077.
                        frame2IDS[i] += buffer.readUnsignedShort() << 16;
                    }

                } else
                if(opcode == 2)
                    frameStep = buffer.readUnsignedShort();
                else
                if(opcode == 3)
                {
                    int flowLen = buffer.readUnsignedByte();
                    animationFlowControl = new int[flowLen + 1];
                    for(int i = 0; i < flowLen; i++)
                        animationFlowControl[i] = buffer.readUnsignedByte();

                    animationFlowControl[flowLen] = 9999999;
                } else
                if(opcode == 4)
                    blockWalking = true;
                else
                if(opcode == 5)
                    anInt359 = buffer.readUnsignedByte();
                else
                if(opcode == 6)
                    shieldReplacement = buffer.readUnsignedShort();
                else
                if(opcode == 7)
                    weaponReplacement = buffer.readUnsignedShort();
                else
                if(opcode == 8)
                    anInt362 = buffer.readUnsignedByte();
                else
                if(opcode == 9)
                    anInt363 = buffer.readUnsignedByte();
                else
                if(opcode == 10)
                    priority = buffer.readUnsignedByte();
                else
                if(opcode == 11)
                    anInt365 = buffer.readUnsignedByte();
                else
                if (opcode == 12) {
                    buffer.readInt();
                } else {
                    System.out.println("Error unrecognized seq config code: " + opcode);
                }
            } while(true);
        } while(true);

        if(frameCount == 0) {
            frameCount = 1;
            frame2IDS = new int[1];
            frame2IDS[0] = -1;
            frame1IDS = new int[1];
            frame1IDS[0] = -1;
            frameLengths = new int[1];
            frameLengths[0] = -1;
        }
        if(anInt363 == -1)
        {
            if(animationFlowControl != null)
                anInt363 = 2;
            else
                anInt363 = 0;
        }
        if(priority == -1)
        {
            if(animationFlowControl != null) {
                priority = 2;
            } else {
                priority = 0;
            }
        }
        // 65535, the largest unsigned short, becomes 0, and unlike the legacy path no 512 offset
        // is applied.
        if(shieldReplacement == 65535)
            shieldReplacement = 0;
        if(weaponReplacement == 65535)
            weaponReplacement = 0;
    }

    private SequenceDefinition() {}

}
