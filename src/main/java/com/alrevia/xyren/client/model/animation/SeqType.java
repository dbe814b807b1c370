/*
 * Builds and holds the global animation sequence table, indexed by sequence id. load reads a count
 * from seq.dat and decodes each entry with the modern or legacy opcode reader, as
 * RenderSettings.modernData selects. It then patches fixed slots by copying, doubling, aliasing or
 * overriding entries. Last, it replaces slots with checked entries from an optional seq.authored
 * JSON file. The copy, doubling and override helpers read and write the shared sequences array, so
 * load must fill it before they run. Instances expose frame ids and delays, and getFrameDelay
 * fills zero delays from AnimationClip data.
 */
package com.alrevia.xyren.client.model.animation;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.model.RenderSettings;
import com.alrevia.xyren.client.net.ByteReader;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SeqType {

    /**
     * One more than the number of sequences decoded from seq.dat
     */
    public static int seqCount;

    /**
     * The internal array of loaded {@link SeqType}s. The index into this array
     * is the animation ID
     */
    public static SeqType[] sequences;

    /**
     * The total length of the animation in frames
     */
    public int frameCount;

    /**
     * Frame IDs, looked up through {@link AnimationClip}
     */
    public int[] frame2IDS;

    /**
     * Secondary frame IDs, -1 when unused
     */
    public int[] frame1IDS;

    /**
     * Individual frame lengths
     */
    public int[] frameLengths;

    /**
     * Set by opcode 2; stays -1 when the entry lacks it.
     */
    public int frameStep = -1;

    /**
     * Flow control list of the animation, terminated by 9999999
     */
    public int[] animationFlowControl;

    // Instance field names are also the accepted keys of seq.authored entries
    public boolean blockWalking = false;
    /**
     * Defaults to 5 unless opcode 5 supplies a byte.
     */
    public int anInt359 = 5;

    /**
     * Read as unsigned shorts. Modern decoding adds 512 to positive values, and legacy decoding
     * turns 65535 into 0. -1 means the opcode was absent.
     */
    public int shieldReplacement = -1;
    public int weaponReplacement = -1;

    /**
     * Defaults to 99 unless opcode 8 sets it.
     */
    public int anInt362 = 99;

    /**
     * Both this and priority are -1 only until decoding ends. Each decoder then sets them to 2
     * when the entry has flow control and to 0 otherwise.
     */
    public int anInt363 = -1;

    public int priority = -1;

    /**
     * Defaults to 2 unless opcode 11 sets it.
     */
    public int anInt365 = 2;

    /**
     * Returns a new reversed copy by swapping from both ends toward the middle. For [1,2,3],
     * i=0,j=2 writes 3 and 1, then i=j=1 copies 2. Null in gives null out, and the input is left
     * unchanged.
     */
    public static int[] reverseArray(int[] in) {
        if (in == null)
            return null;
        int[] out = new int[in.length];
        for (int i = 0, j = in.length - 1; i <= j; i++, j--) {
            int origVal = in[i];
            out[i] = in[j];
            out[j] = origVal;
        }
        return out;
    }

    /**
     * True only when every id passes frameExists; an empty argument list gives true.
     */
    public static boolean framesExist(int... frames) {
        for (int frame : frames)
            if (!frameExists(frame))
                return false;
        return true;
    }

    /**
     * Ids of zero or below count as present with no lookup. A positive id needs a loaded clip
     * whose frameData is non-null.
     */
    public static boolean frameExists(int frame) {
        if (frame <= 0) {
            return true;
        }
        AnimationClip af = AnimationClip.lookup(frame);
        if (af == null) {
            return false;
        }

        return af.frameData != null;
    }

    /**
     * Builds a new sequence from slot i with the same scalar settings. frame2IDS, frameLengths and
     * animationFlowControl are reversed copies, so the source entry is not altered.
     */
    public static SeqType copyReversed(int i) {
        SeqType o = sequences[i];
        SeqType o1 = new SeqType();
        o1.anInt359 = o.anInt359;
        o1.anInt362 = o.anInt362;
        o1.anInt363 = o.anInt363;
        o1.anInt365 = o.anInt365;
        o1.blockWalking = o.blockWalking;
        o1.frameCount = o.frameCount;
        o1.frameStep = o.frameStep;
        o1.priority = o.priority;
        o1.weaponReplacement = o.weaponReplacement;
        o1.shieldReplacement = o.shieldReplacement;
        o1.frame1IDS = SeqType.reverseArray(o.frame1IDS);
        o1.frame2IDS = SeqType.reverseArray(o.frame2IDS);
        o1.frameLengths = SeqType.reverseArray(o.frameLengths);
        o1.animationFlowControl = SeqType.reverseArray(o.animationFlowControl);
        o1.frame1IDS = SeqType.reverseArray(o.frame1IDS);
        return o1;
    }

    /**
     * The new object's scalar fields are independent, but its arrays are the same objects as the
     * source's. Writing into an array element of one shows in the other; replacing a whole field,
     * as load does with weaponReplacement, does not.
     */
    public static SeqType copyShallow(int i) {
        SeqType o = sequences[i];
        SeqType o1 = new SeqType();
        o1.anInt359 = o.anInt359;
        o1.anInt362 = o.anInt362;
        o1.anInt363 = o.anInt363;
        o1.anInt365 = o.anInt365;
        o1.blockWalking = o.blockWalking;
        o1.frameCount = o.frameCount;
        o1.frameStep = o.frameStep;
        o1.priority = o.priority;
        o1.weaponReplacement = o.weaponReplacement;
        o1.shieldReplacement = o.shieldReplacement;
        o1.frame1IDS = o.frame1IDS;
        o1.frame2IDS = o.frame2IDS;
        o1.frameLengths = o.frameLengths;
        o1.animationFlowControl = o.animationFlowControl;
        o1.frame1IDS = o.frame1IDS;
        return o1;
    }

    /**
     * Doubles slot i in place, multiplier times, so the length grows by 2 to that power; 4 passes
     * turn 3 frames into 48. Each pass needs every per-frame array, flow control included when
     * present, to hold at least frameCount entries.
     */
    public static void doubleFrames(int i, int multiplier) {
        SeqType seq = sequences[i];
        for (int k1 = 0; k1 < multiplier; k1++) {
            int[] newA = new int[seq.frame1IDS.length * 2];
            int[] newB = new int[seq.frame2IDS.length * 2];
            int[] newC = new int[seq.frameLengths.length * 2];
            int[] newD = seq.animationFlowControl == null ? null : new int[seq.animationFlowControl.length * 2];
            int k = seq.frameCount;
            // Writes each of the first k entries twice, at k2 and k2+k: [a,b,c] becomes
            // [a,b,c,a,b,c].
            for (int k2 = 0; k2 < k; k2++) {
                newA[k2] = seq.frame1IDS[k2];
                newA[k2 + k] = seq.frame1IDS[k2];
                newB[k2] = seq.frame2IDS[k2];
                newB[k2 + k] = seq.frame2IDS[k2];
                newC[k2] = seq.frameLengths[k2];
                newC[k2 + k] = seq.frameLengths[k2];
                if (newD != null) {
                    newD[k2] = seq.animationFlowControl[k2];
                    newD[k2 + k] = seq.animationFlowControl[k2];
                }
            }
            // New arrays replace the fields only after copying. Objects still holding the old
            // arrays, such as earlier copyShallow results, keep the shorter data.
            seq.frameCount *= 2;
            seq.frame1IDS = newA;
            seq.frame2IDS = newB;
            seq.frameLengths = newC;
            if (newD != null)
                seq.animationFlowControl = newD;
        }
    }

    /**
     * Runs applyOverrides with sequence 390 as the flow control donor.
     */
    private static void applyDefaults(int[] seqIds) {
        applyOverrides(seqIds, 390);
    }

    /**
     * For each id, clears blockWalking and sets anInt363 and priority to 2. Unless the donor id is
     * -1, the entry also takes the donor's animationFlowControl array by reference, not as a copy.
     * Every listed id and the donor must already hold a sequence.
     */
    private static void applyOverrides(int[] seqIds, int useAnimationFlowControl) {
        for (int seqId : seqIds) {
            sequences[seqId].blockWalking = false;
            sequences[seqId].anInt363 = 2;
            sequences[seqId].priority = 2;
            if (useAnimationFlowControl != -1)
                sequences[seqId].animationFlowControl = sequences[useAnimationFlowControl].animationFlowControl;
        }

    }

    /**
     * Loads the various animations sequences
     */
    public static void load(StreamLoader os) {
        // seq.dat holds a two-byte entry count, then that many opcode-encoded entries back to
        // back.
        ByteReader reader = new ByteReader(os.getByName("seq.dat"));
        int amt = reader.readUnsignedShort();
        // Ten spare slots past the decoded count. Later fixed-index writes such as 15371 need the
        // index to be below amt + 10.
        sequences = new SeqType[amt + 10];
        seqCount = amt + 1;

        for (int i = 0; i < amt; i++) {
            sequences[i] = new SeqType();
            // One flag picks the decoder for every entry, because the two formats lay out the
            // bytes of the shared stream differently.
            if (RenderSettings.modernData) {
                sequences[i].decodeModern(reader, i);
            } else {
                sequences[i].decodeLegacy(reader, i);
            }
        }

        // Done for both formats: slot 15371 gets a shallow copy of 2293 with its own
        // weaponReplacement.
        sequences[15371] = copyShallow(2293);
        sequences[15371].weaponReplacement = 19706;

        if (RenderSettings.modernData) {
            // These entries get the applyDefaults settings and share sequence 390's flow control.
            int[] defaultSeqIds = {10961, 3045, 6299, 4411, 4410, 10546, 10518, 6696, 14221, 1165, 14220, 14222, 1164,
                    14223, 1161, 1978, 1979, 881, 6605, 4230, 10501, 3353, 830, 2273, 2293};
            applyDefaults(defaultSeqIds);
            // Same settings, but the flow control comes from 13704 and 12152 respectively.
            applyOverrides(new int[]{13707}, 13704);
            applyOverrides(new int[]{12156}, 12152);

            // Four shallow copies of 1663 and 1664 that differ only in weaponReplacement.
            sequences[15373] = copyShallow(1663);
            sequences[15373].weaponReplacement = 23450;
            sequences[15374] = copyShallow(1664);
            sequences[15374].weaponReplacement = 23450;
            sequences[15375] = copyShallow(1663);
            sequences[15375].weaponReplacement = 23451;
            sequences[15376] = copyShallow(1664);
            sequences[15376].weaponReplacement = 23451;
            // Reversed copies fill 10383 and 10918 from 10384 and 10917. Four doublings repeat the
            // frames of 772 and 773 sixteen times.
            sequences[10383] = copyReversed(10384);
            sequences[10918] = copyReversed(10917);
            doubleFrames(772, 4);
            doubleFrames(773, 4);
            // Sets both replacements of 10546 to -1, overriding what decoding produced.
            sequences[10546].weaponReplacement = -1;
            sequences[10546].shieldReplacement = -1;
            // From here slots are aliased, not copied: both indices refer to one SeqType object,
            // so a change through either is seen by the other. A slot aliased here takes whatever
            // its source holds at this point in the sequence of steps.
            sequences[806] = sequences[1755];
            sequences[1659] = sequences[11974];
            sequences[89] = sequences[12251];
            sequences[91] = sequences[12252];
            sequences[84] = sequences[12259];
            sequences[92] = sequences[12250];
            sequences[26] = sequences[14269];
            sequences[25] = sequences[14270];
            sequences[28] = sequences[14271];
            sequences[1582] = sequences[8080];
            sequences[1581] = sequences[8084];
            sequences[1580] = sequences[8078];
            sequences[4933] = sequences[14859];
            sequences[4934] = sequences[14861];
            sequences[4935] = sequences[14860];
            sequences[4933] = sequences[14859];
            sequences[4934] = sequences[14861];
            sequences[4935] = sequences[14860];
            sequences[1512] = sequences[9439];
            sequences[1514] = sequences[9441];
            sequences[1513] = sequences[9440];
            sequences[1595] = sequences[9471];
            sequences[1596] = sequences[9473];
            sequences[1597] = sequences[9472];
            sequences[1523] = sequences[9449];
            sequences[1525] = sequences[9451];
            sequences[1524] = sequences[9450];
            sequences[1562] = sequences[7762];
            sequences[1560] = sequences[7761];
            sequences[1563] = sequences[7763];
            sequences[284] = sequences[13788];
            sequences[285] = sequences[13792];
            sequences[287] = sequences[13785];
            sequences[1519] = sequences[9454];
            sequences[1516] = sequences[9455];
            sequences[1518] = sequences[9458];
            sequences[164] = sequences[12405];
            sequences[2959] = sequences[12408];
            sequences[165] = sequences[12406];
            sequences[167] = sequences[12410];
            sequences[2989] = sequences[1590];
            sequences[2986] = sequences[1593];
            sequences[2988] = sequences[1592];
            sequences[2983] = sequences[1587];
            sequences[2987] = sequences[1591];
            sequences[49] = sequences[9666];
            sequences[50] = sequences[9667];
            sequences[52] = sequences[9674];
            sequences[1546] = sequences[260];
            sequences[1547] = sequences[261];
            sequences[1548] = sequences[264];
            sequences[2611] = sequences[9292];
            sequences[2609] = sequences[9286];
            sequences[2610] = sequences[9286];
            sequences[2613] = sequences[9293];
            sequences[2605] = sequences[9287];
            sequences[2607] = sequences[9288];
            sequences[2621] = sequences[9232];
            sequences[2622] = sequences[9231];
            sequences[2620] = sequences[9230];
            sequences[2625] = sequences[9233];
            sequences[2626] = sequences[9235];
            sequences[2627] = sequences[9234];
            sequences[2628] = sequences[9245];
            sequences[2633] = sequences[9243];
            sequences[2629] = sequences[9242];
            sequences[2630] = sequences[9239];
            sequences[2637] = sequences[9252];
            sequences[2639] = sequences[9254];
            sequences[2635] = sequences[9253];
            sequences[2638] = sequences[9247];
            sequences[2644] = sequences[9265];
            sequences[2647] = sequences[9266];
            sequences[2645] = sequences[9268];
            sequences[2646] = sequences[9269];
            sequences[2655] = sequences[9277];
            sequences[2656] = sequences[9300];
            sequences[2652] = sequences[9276];
            sequences[2653] = sequences[9278];
            sequences[2654] = sequences[9279];
            sequences[1277] = sequences[8143];
            sequences[1278] = sequences[8145];
            sequences[1279] = sequences[8144];
            sequences[1093] = sequences[9466];
            sequences[1087] = sequences[9466];
            sequences[1088] = sequences[9468];
            sequences[1090] = sequences[9467];
            sequences[1507] = sequences[9466];
            sequences[1509] = sequences[9468];
            sequences[1508] = sequences[9467];
            sequences[1528] = sequences[9487];
            sequences[1529] = sequences[9491];
            sequences[1531] = sequences[9489];
            sequences[1530] = sequences[9488];
            sequences[1540] = sequences[9459];
            sequences[1542] = sequences[9461];
            sequences[1541] = sequences[9460];
            sequences[227] = sequences[266];
            sequences[226] = sequences[267];
            sequences[228] = sequences[265];
            sequences[1552] = sequences[9434];
            sequences[1550] = sequences[9436];
            sequences[1553] = sequences[9435];
            sequences[1519] = sequences[9454];
            sequences[1516] = sequences[9455];
            sequences[1518] = sequences[9458];
            sequences[153] = sequences[11639];
            sequences[154] = sequences[11640];
            sequences[156] = sequences[11642];
            sequences[714] = sequences[8939];
            sequences[715] = sequences[8941];
            sequences[2304] = sequences[7185];
            sequences[2561] = sequences[10266];
            sequences[7047] = sequences[10266];
        }

        // seq.authored is optional. When present, it is JSON that replaces whole entries after all
        // fixed patches.
        byte[] data = os.getByName("seq.authored");
        if (data != null) {
            // Caps the input at 33554432 bytes before decoding and parsing.
            if (data.length > 33554432) {
                throw new IllegalArgumentException("Authored sequence capacity");
            }
            JsonObject root = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
            // The root must give schema 1 and hold exactly two members; the other is read as the
            // animations object.
            if (root.get("schema").getAsInt() != 1 || root.size() != 2) {
                throw new IllegalArgumentException("Authored sequence schema");
            }

            JsonObject animations = root.getAsJsonObject("animations");
            // Collects the names of all non-static fields, which are the only keys a payload may
            // use. Adding or renaming an instance field changes what authored files accept.
            Set<String> fields = new HashSet<>();
            for (Field f : SeqType.class.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    fields.add(f.getName());
                }
            }

            Gson gson = new Gson();
            for (Map.Entry<String, JsonElement> e : animations.entrySet()) {
                int id = Integer.parseInt(e.getKey());
                JsonObject payload = e.getValue().getAsJsonObject();
                // Non-numeric keys already throw in parseInt. This check rejects ids below 20000
                // or not below the decoded count, and non-canonical keys such as "020000" or
                // "+20000". It also rejects any payload key outside the field set.
                if (id < 20000 || id >= amt || !e.getKey().equals(Integer.toString(id)) || !fields.containsAll(payload.keySet())) {
                    throw new IllegalArgumentException("Authored sequence identity");
                }

                // Gson fills a fresh instance, so fields absent from the payload keep their
                // initial values, such as anInt359 = 5 and priority = -1. Decoder post-processing
                // like the 512 offset or the -1 defaults is not applied.
                SeqType candidate = gson.fromJson(payload, SeqType.class);
                // 1 to 65535 frames, with all three per-frame arrays present and exactly that
                // long. For example, frameCount 3 with a 2-entry frameLengths is rejected.
                if (candidate.frameCount < 1 || candidate.frameCount > 65535 || candidate.frame1IDS == null ||
                    candidate.frame2IDS == null || candidate.frameLengths == null ||
                    candidate.frame1IDS.length != candidate.frameCount ||
                    candidate.frame2IDS.length != candidate.frameCount ||
                    candidate.frameLengths.length != candidate.frameCount) {
                    throw new IllegalArgumentException("Authored sequence frames");
                }
                // Each delay must fit in 0 to 65535. Zero is allowed and is resolved later by
                // getFrameDelay.
                for (int delay : candidate.frameLengths) {
                    if (delay < 0 || delay > 65535) {
                        throw new IllegalArgumentException("Authored sequence delay");
                    }
                }

                // Replaces the slot outright; other slots that aliased the old object still refer
                // to it.
                sequences[id] = candidate;
            }
        }
    }

    public static int loadCounter;

    public void preloadFrame(int i) {
        // Triggers AnimationClip.lookup for the first frame id and discards the result.
        AnimationClip.lookup(frame2IDS[0]);
    }

    /**
     * Gets the duration of a frame, taking it from the frame data when the
     * stored length is zero
     */
    public double getFrameDelay(int frame) {
        // frame must be a valid index into frameLengths and frame2IDS. A stored 0 is replaced by
        // the clip's duration and written back, so later calls skip the lookup. For example, 0
        // with a clip duration of 5 stores and returns 5.0. With no clip, or a duration that is
        // also 0, the result is 1.
        int len = frameLengths[frame];
        if (len == 0) {
            AnimationClip af = AnimationClip.lookup(frame2IDS[frame]);
            if (af != null) {
                len = frameLengths[frame] = af.duration;
            }
        }
        if (len == 0) {
            len = 1;
        }
        return len;
    }

    private void decodeModern(ByteReader buffer, int id) {
        // Each opcode is a byte followed by its operands, and the loop ends at opcode 0. An
        // unknown opcode is printed and none of its operands are skipped, so the next byte is read
        // as an opcode.
        while (true) {
            int config = buffer.readUnsignedByte();
            if (config == 0)
                break;
            // Opcodes 1 and 13 share a layout: a frame count, that many 4-byte frame ids, then
            // that many lengths (one byte each for 1, two bytes each for 13). frame1IDS is filled
            // with -1.
            if (config == 1 || config == 13) {
                frameCount = buffer.readUnsignedShort();
                frame2IDS = new int[frameCount];
                frame1IDS = new int[frameCount];
                frameLengths = new int[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    frame2IDS[i] = buffer.readInt();
                    frame1IDS[i] = -1;
                }
                for (int i = 0; i < frameCount; i++)
                    frameLengths[i] = config == 13 ? buffer.readUnsignedShort() : buffer.readUnsignedByte();
                // Entry 7047 gets every length forced to 4. Entry 11973 drops one from frameCount
                // while its arrays keep the full length.
                if (id == 7047) {
                    for (int i = 0; i < frameCount; i++)
                        frameLengths[i] = 4;
                }
                if (id == 11973)
                    frameCount--;
            } else if (config == 2)
                frameStep = buffer.readUnsignedShort();
            else if (config == 3) {
                // A byte count, then that many byte values, with 9999999 appended, so the array is
                // one longer than the count.
                int count = buffer.readUnsignedByte();
                animationFlowControl = new int[count + 1];
                for (int j = 0; j < count; j++)
                    animationFlowControl[j] = buffer.readUnsignedByte();
                animationFlowControl[count] = 9999999;
            } else if (config == 4)
                blockWalking = true;
            else if (config == 5)
                anInt359 = buffer.readUnsignedByte();
            else if (config == 6)
                shieldReplacement = buffer.readUnsignedShort();
            else if (config == 7)
                weaponReplacement = buffer.readUnsignedShort();
            else if (config == 8)
                anInt362 = buffer.readUnsignedByte();
            else if (config == 9)
                anInt363 = buffer.readUnsignedByte();
            else if (config == 10)
                priority = buffer.readUnsignedByte();
            else if (config == 11)
                anInt365 = buffer.readUnsignedByte();
            else if (config == 12) {
                // Unlike decodeLegacy, opcode 12 consumes its 4-byte operand and then ends this
                // entry's opcode loop at once.
                buffer.readInt();
                break;
            } else {
                System.out.println("Unrecognized seq.dat config code: " + config);
            }
        }
        // Positive replacement ids are shifted by 512: 100 is stored as 612, while 0 and -1 stay
        // as they are.
        if (weaponReplacement > 0) {
            weaponReplacement += 512;
        }
        if (shieldReplacement > 0) {
            shieldReplacement += 512;
        }
        // An entry with no frames becomes a single frame whose id, secondary id and length are all
        // -1, so the per-frame arrays are non-null after decoding.
        if (frameCount == 0) {
            frameCount = 1;
            frame2IDS = new int[1];
            frame2IDS[0] = -1;
            frame1IDS = new int[1];
            frame1IDS[0] = -1;
            frameLengths = new int[1];
            frameLengths[0] = -1;
        }
        if (anInt363 == -1) {
            if (animationFlowControl != null)
                anInt363 = 2;
            else
                anInt363 = 0;
        }
        if (priority == -1) {
            if (animationFlowControl != null) {
                priority = 2;
            } else {
                priority = 0;
            }
        }
    }

    /**
     * Uses the same opcode numbers as decodeModern, with three differences. Opcode 1 stores
     * lengths first and ids in two halves, opcode 13 is not recognised, and opcode 12 skips its
     * int and keeps reading.
     */
    private void decodeLegacy(ByteReader buffer, int id) {
        while (true) {
            int config = buffer.readUnsignedByte();
            if (config == 0)
                break;
            if (config == 1) {
                frameCount = buffer.readUnsignedShort();
                frame2IDS = new int[frameCount];
                frame1IDS = new int[frameCount];
                frameLengths = new int[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    // Two-byte lengths come first here, the reverse of the modern order.
                    frameLengths[i] = buffer.readUnsignedShort();
                    frame1IDS[i] = -1;
                }
                for (int i = 0; i < frameCount; i++)
                    frame2IDS[i] = buffer.readUnsignedShort();
                // Each id is a low half, read first for all frames, plus a high half read
                // afterwards. Low 5 with high 2 gives (2 << 16) + 5 = 131077.
                for (int i = 0; i < frameCount; i++)
                    frame2IDS[i] += buffer.readUnsignedShort() << 16;
            } else if (config == 2)
                frameStep = buffer.readUnsignedShort();
            else if (config == 3) {
                int count = buffer.readUnsignedByte();
                animationFlowControl = new int[count + 1];
                for (int j = 0; j < count; j++)
                    animationFlowControl[j] = buffer.readUnsignedByte();
                animationFlowControl[count] = 9999999;
            } else if (config == 4)
                blockWalking = true;
            else if (config == 5)
                anInt359 = buffer.readUnsignedByte();
            else if (config == 6)
                shieldReplacement = buffer.readUnsignedShort();
            else if (config == 7)
                weaponReplacement = buffer.readUnsignedShort();
            else if (config == 8)
                anInt362 = buffer.readUnsignedByte();
            else if (config == 9)
                anInt363 = buffer.readUnsignedByte();
            else if (config == 10)
                priority = buffer.readUnsignedByte();
            else if (config == 11)
                anInt365 = buffer.readUnsignedByte();
            else if (config == 12)
                buffer.readInt();
            else {
                System.out.println("Error unrecognized seq config code: " + config);
            }
        }
        // Same empty-entry fallback and flow-control defaults as decodeModern, but no 512 offset
        // is applied.
        if (frameCount == 0) {
            frameCount = 1;
            frame2IDS = new int[1];
            frame2IDS[0] = -1;
            frame1IDS = new int[1];
            frame1IDS[0] = -1;
            frameLengths = new int[1];
            frameLengths[0] = -1;
        }
        if (anInt363 == -1) {
            if (animationFlowControl != null)
                anInt363 = 2;
            else
                anInt363 = 0;
        }
        if (priority == -1) {
            if (animationFlowControl != null)
                priority = 2;
            else
                priority = 0;
        }
        // A replacement of 65535 becomes 0; other values, including -1 when the opcode is absent,
        // are kept as read.
        if (shieldReplacement == 65535)
            shieldReplacement = 0;
        if (weaponReplacement == 65535)
            weaponReplacement = 0;
    }

    /**
     * Private, so instances come only from the decoders in load, the copy helpers and Gson.
     */
    private SeqType() {}
}
