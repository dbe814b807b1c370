/*
 * Keeps a static map from a packed key of object id, x, y and placement type to an integer offset,
 * and uses it to compute offsets for type 10 and 11 placements. The map is filled either from a
 * byte array of 12-byte big-endian records through loadOffsets, or from offsets.dat in the dumps
 * directory through readOffsets. saveOffsets writes the map back to that file in the same record
 * layout. computeOffset stores hard-coded per-tile entries into the map, adjusts the caller's
 * offset per object id, then adds the stored value for the tile. One of loadOffsets, readOffsets
 * or computeOffset must create the map before putOffset or saveOffsets touch it.
 */
package com.alrevia.xyren.client.scene;

import com.alrevia.xyren.client.ClientDirectories;
import com.alrevia.xyren.client.io.StreamLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class OffsetTable {

    /**
     * Null until loadOffsets, readOffsets or computeOffset creates it. loadOffsets and readOffsets
     * each replace the map outright, dropping any earlier entries, including ones that
     * computeOffset added.
     */
    private static Map<Long, Integer> offsets = null;
    /**
     * Opened lazily by writeEntry and reset to null by saveOffsets, so it stays open only across
     * one save.
     */
    private static RandomAccessFile offsetFile = null;
    private static boolean loaded = false;

    /**
     * Packs the four values by shifting and adding: objectId sits at bit 48 and up, x at bits
     * 32-47, y at bits 16-31 and type in the low bits. The fields stay apart only while x, y and
     * type are non-negative and below 65536. For example, key(1, 3010, 3419, 10) is (1 << 48) +
     * (3010 << 32) + (3419 << 16) + 10.
     */
    public static long key(int objectId, int x, int y, int type) {
        return ((long) objectId << 48) + ((long) x << 32) + ((long) y << 16) + type;
    }

    /**
     * Returns 0 for types other than 10 and 11 and for keys with no entry, so callers can't tell a
     * stored 0 from a missing entry. The map must already exist.
     */
    private static int getOffset(int objectId, int x, int y, int type)
    {
        if (type != 10 && type != 11)
            return 0;
        final long key = key(objectId, x, y, type);
        final Integer offset = offsets.get(key);
        return offset == null ? 0 : offset;
    }

    /**
     * Appends one 12-byte record: the key as a big-endian long, then the offset as a big-endian
     * int. loadOffsets and readOffsets both parse this layout.
     */
    private static void writeEntry(Long key, int offset) {
        if (offsetFile == null)
            try {
                offsetFile = new RandomAccessFile(new File(ClientDirectories.getDumpsDirectory(), "offsets.dat"), "rw");
                // Truncating on first open makes each save replace the file instead of appending
                // to its old contents. It happens once per save, because saveOffsets nulls the
                // handle afterwards.
                offsetFile.setLength(0);
            } catch(Exception e) {
                e.printStackTrace();
                // If the file can't be opened, this entry is dropped. The handle stays null, so
                // the next call tries to open the file again.
                return;
            }
        try {
            offsetFile.writeLong(key);
            offsetFile.writeInt(offset);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the named archive entry as back-to-back 12-byte records and replaces the map with
     * them. Each pass consumes exactly twelve bytes, so the data is expected to hold a whole
     * number of records. A key that appears twice keeps its last offset.
     */
    public static void loadOffsets(StreamLoader loader) {
        byte[] data = loader.getByName("offsets.dat");
        offsets = new HashMap<Long, Integer>();
        int index = 0;
        int length = data.length;
        while(index < length) {
            // The top four bytes are widened to long before shifting, so a byte of 0x80 or more at
            // shift 24 or above can't land in the int sign bit. The lower three shifts stay below
            // bit 24 and remain positive as ints.
            long key = ((long) (data[index++] & 0xFF) << 56) +
                    ((long) (data[index++] & 0xFF) << 48) +
                    ((long) (data[index++] & 0xFF) << 40) +
                    ((long) (data[index++] & 0xFF) << 32) +
                    ((long) (data[index++] & 0xFF) << 24) +
                    ((data[index++] & 0xFF) << 16) +
                    ((data[index++] & 0xFF) << 8) +
                    (data[index++] & 0xFF);
            // Shifting the top byte into bit 31 of an int restores the sign, so a stored -180
            // (bytes FF FF FF 4C) comes back as -180.
            int offset = ((data[index++] & 0xFF) << 24) +
                    ((data[index++] & 0xFF) << 16) +
                    ((data[index++] & 0xFF) << 8) +
                    (data[index++] & 0xFF);
            offsets.put(key, offset);
        }
    }

    /**
     * Rebuilds the map from offsets.dat, reading one long key and one int offset per 12 bytes. The
     * map is replaced before the open, so a failed open leaves it empty. Mode "rw" creates an
     * empty file when none exists, which also yields an empty map. A trailing partial record makes
     * readLong or readInt throw EOFException; that exception is caught, and the records read
     * before it are kept. A later duplicate key replaces an earlier one.
     */
    public static void readOffsets() {
        offsets = new HashMap<Long, Integer>();
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(new File(ClientDirectories.getDumpsDirectory(), "offsets.dat"), "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        try {
            final long length = file.length();
            for (long i = 0; i < length; i += 12)
            {
                long key = file.readLong();
                int offset = file.readInt();
                if (offsets.get(key) != null)
                    offsets.remove(key);
                offsets.put(key, offset);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Close still runs after a read error, because the read's catch block doesn't return.
        try {
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every map entry through writeEntry, whose first call truncates the file, so the file
     * ends up holding exactly the current map. Records come out in HashMap iteration order, which
     * doesn't matter to the readers because they look records up by key. Entries that
     * computeOffset inserted are saved along with loaded ones.
     */
    public static void saveOffsets() {
        for(Long key: offsets.keySet())
            writeEntry(key, offsets.get(key));
        try {
            Thread.sleep(100);
            offsetFile.close();
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing the handle makes the next save reopen and truncate the file instead of writing
        // to the closed one.
        offsetFile = null;
    }

    /**
     * Stores the offset for the given placement if it matches the queried one.
     */
    public static void putOffset(int objectId, int x, int y, int type, int offset,
                                 int knownId, int knownX, int knownY, int knownTy) {
        // Only a placement equal in all four fields gets stored. So each call from computeOffset
        // adds at most the one entry for the placement being computed.
        if(objectId != knownId || x != knownX || y != knownY || type != knownTy)
            return;
        // The new offset replaces any earlier entry for this key, including a value read from
        // file.
        final long key = key(objectId, x, y, type);
        if (offsets.get(key) != null)
            offsets.remove(key);
        offsets.put(key, offset);
    }

    /**
     * Returns the caller's offset unchanged for types other than 10 and 11. Otherwise it records
     * hard-coded tile entries, applies a per-id adjustment, then adds the stored offset for the
     * tile. Example: object 38736 at (3010, 3419), type 10, input 0. The putOffset for that tile
     * stores -180. The 38736 branch matches none of its listed tiles, so offset stays 0. No id-1
     * entry exists, so the result is 0 + -180 = -180.
     */
    public static int computeOffset(int objectId, int x, int y, int offset, int type) {
        if (type != 10 && type != 11)
            return offset;
        // Created here as well, so the putOffset and getOffset calls below work even when nothing
        // was loaded.
        if(offsets == null)
            offsets = new HashMap<Long, Integer>();
        // Entries with a fixed id apply only to that object. Entries that pass objectId as their
        // own id apply to any object on that tile with type 10. When several calls match the same
        // placement, the last one wins. Each matching entry overwrites a file value for the same
        // key on every call.
        putOffset(40318, 3046, 3306, 10, 180, objectId, x, y, type);
        putOffset(40313, 3030, 3404, 10, -160, objectId, x, y, type);
        putOffset(objectId, 2989, 3373, 10, -30, objectId, x, y, type);
        putOffset(38791, 2973, 3402, 10, -180, objectId, x, y, type);
        putOffset(objectId, 2986, 3411, 10, -200, objectId, x, y, type);
        putOffset(objectId, 2990, 3418, 10, -140, objectId, x, y, type);
        putOffset(objectId, 2993, 3415, 10, -170, objectId, x, y, type);
        putOffset(38739, 2998, 3416, 10, -200, objectId, x, y, type);
        putOffset(objectId, 3003, 3418, 10, -110, objectId, x, y, type);
        putOffset(objectId, 3000, 3421, 10, -200, objectId, x, y, type);
        putOffset(38736, 3010, 3419, 10, -180, objectId, x, y, type);
        putOffset(objectId, 3011, 3414, 10, 70, objectId, x, y, type);
        putOffset(38736, 3010, 3409, 10, -180, objectId, x, y, type);
        putOffset(objectId, 3009, 3402, 10, -210, objectId, x, y, type);
        putOffset(objectId, 3012, 3395, 10, -180, objectId, x, y, type);
        putOffset(objectId, 3015, 3399, 10, -210, objectId, x, y, type);
        putOffset(40313, 3014, 3406, 10, -135, objectId, x, y, type);
        putOffset(38783, 3015, 3407, 10, 0, objectId, x, y, type);
        putOffset(objectId, 3021, 3398, 10, -60, objectId, x, y, type);
        putOffset(objectId, 3021, 3394, 10, -210, objectId, x, y, type);
        putOffset(38736, 3027, 3394, 10, -180, objectId, x, y, type);
        putOffset(objectId, 3027, 3400, 10, -210, objectId, x, y, type);
        putOffset(objectId, 3025, 3405, 10, -190, objectId, x, y, type);
        putOffset(objectId, 3023, 3408, 10, -210, objectId, x, y, type);
        putOffset(38736, 3019, 3411, 10, -180, objectId, x, y, type);
        putOffset(objectId, 3044, 3397, 10, 20, objectId, x, y, type);
        putOffset(objectId, 3038, 3392, 10, -140, objectId, x, y, type);
        putOffset(objectId, 3051, 3395, 10, -205, objectId, x, y, type);
        putOffset(objectId, 3057, 3395, 10, -220, objectId, x, y, type);
        putOffset(38736, 3061, 3398, 10, -180, objectId, x, y, type);
        // The only type-11 entry; type-10 placements on this tile don't match it.
        putOffset(38736, 3070, 3382, 11, -180, objectId, x, y, type);
        putOffset(objectId, 3117, 3400, 10, -190, objectId, x, y, type);
        putOffset(38736, 3122, 3398, 10, -180, objectId, x, y, type);
        putOffset(objectId, 3139, 3405, 10, 60, objectId, x, y, type);
        putOffset(objectId, 3145, 3419, 10, 110, objectId, x, y, type);
        putOffset(objectId, 3141, 3435, 10, 120, objectId, x, y, type);
        putOffset(objectId, 3131, 3436, 10, 200, objectId, x, y, type);
        putOffset(objectId, 3132, 3440, 10, 20, objectId, x, y, type);
        putOffset(objectId, 3139, 3439, 10, 160, objectId, x, y, type);
        putOffset(objectId, 3132, 3453, 10, 150, objectId, x, y, type);
        putOffset(objectId, 3107, 3446, 10, -210, objectId, x, y, type);
        putOffset(objectId, 3107, 3451, 10, -210, objectId, x, y, type);
        putOffset(objectId, 3126, 3443, 10, 10, objectId, x, y, type);
        putOffset(objectId, 3222, 3419, 10, -60, objectId, x, y, type);
        putOffset(objectId, 3235, 3438, 10, -210, objectId, x, y, type);
        putOffset(objectId, 3240, 3440, 10, -190, objectId, x, y, type);
        putOffset(objectId, 2945, 3241, 10,  30, objectId, x, y, type);
        putOffset(objectId, 2958, 3236, 10, 120, objectId, x, y, type);
        putOffset(objectId, 2961, 3247, 10, 160, objectId, x, y, type);
        putOffset(objectId, 2967, 3251, 10,  40, objectId, x, y, type);
        putOffset(objectId, 2971, 3255, 10, 230, objectId, x, y, type);
        putOffset(objectId, 2978, 3258, 10, -50, objectId, x, y, type);
        putOffset(objectId, 2983, 3259, 10, 150, objectId, x, y, type);
        putOffset(objectId, 2982, 3253, 10, -160, objectId, x, y, type);
        putOffset(objectId, 2987, 3255, 10, -140, objectId, x, y, type);
        putOffset(objectId, 2991, 3253, 10, -180, objectId, x, y, type);
        putOffset(objectId, 2992, 3257, 10, 150, objectId, x, y, type);
        putOffset(objectId, 2989, 3260, 10, 90, objectId, x, y, type);
        putOffset(objectId, 2991, 3267, 10, 190, objectId, x, y, type);
        putOffset(objectId, 2994, 3265, 10, 10, objectId, x, y, type);
        putOffset(objectId, 2993, 3275, 10, -40, objectId, x, y, type);
        putOffset(objectId, 3004, 3272, 10, 10, objectId, x, y, type);
        putOffset(objectId, 3018, 3266, 10, 180, objectId, x, y, type);
        putOffset(objectId, 3029, 3280, 10, 140, objectId, x, y, type);
        putOffset(objectId, 3030, 3265, 10, 50, objectId, x, y, type);
        putOffset(objectId, 3035, 3265, 10, 150, objectId, x, y, type);
        putOffset(objectId, 3045, 3267, 10, 40, objectId, x, y, type);
        putOffset(objectId, 3045, 3271, 10, 210, objectId, x, y, type);
        putOffset(objectId, 3043, 3279, 10, 30, objectId, x, y, type);
        putOffset(objectId, 3048, 3277, 10, 190, objectId, x, y, type);
        putOffset(objectId, 3049, 3270, 10, 10, objectId, x, y, type);
        putOffset(objectId, 3050, 3265, 10, 180, objectId, x, y, type);
        putOffset(objectId, 3050, 3261, 10, 40, objectId, x, y, type);
        putOffset(objectId, 3011, 3251, 10, 10, objectId, x, y, type);
        putOffset(objectId, 2999, 3250, 10, -180, objectId, x, y, type);
        putOffset(objectId, 2995, 3253, 10, -150, objectId, x, y, type);
        putOffset(objectId, 3003, 3259, 10, -160, objectId, x, y, type);
        putOffset(objectId, 2971, 3267, 10, 180, objectId, x, y, type);
        putOffset(objectId, 2965, 3265, 10, 180, objectId, x, y, type);
        putOffset(objectId, 2952, 3271, 10, 110, objectId, x, y, type);
        putOffset(objectId, 2944, 3271, 10, 10, objectId, x, y, type);
        putOffset(objectId, 2946, 3276, 10, 50, objectId, x, y, type);
        putOffset(objectId, 2945, 3287, 10, 220, objectId, x, y, type);
        putOffset(objectId, 2944, 3298, 10, 200, objectId, x, y, type);
        putOffset(objectId, 2936, 3295, 10, 20, objectId, x, y, type);
        putOffset(objectId, 2933, 3300, 10, 70, objectId, x, y, type);
        putOffset(objectId, 2930, 3294, 10, 210, objectId, x, y, type);
        putOffset(objectId, 2917, 3307, 10, 120, objectId, x, y, type);
        putOffset(objectId, 2915, 3313, 10, 170, objectId, x, y, type);
        putOffset(objectId, 2922, 3318, 10, -40, objectId, x, y, type);
        putOffset(objectId, 2936, 3259, 10, 10, objectId, x, y, type);
        putOffset(objectId, 2918, 3246, 10, -30, objectId, x, y, type);
        putOffset(objectId, 2975, 3223, 10, -60, objectId, x, y, type);
        putOffset(objectId, 2973, 3207, 10, 130, objectId, x, y, type);
        putOffset(objectId, 2971, 3197, 10, -40, objectId, x, y, type);
        putOffset(objectId, 3010, 3294, 10, 30, objectId, x, y, type);
        putOffset(objectId, 3015, 3315, 10, 180, objectId, x, y, type);
        putOffset(objectId, 3022, 3315, 10, 200, objectId, x, y, type);
        putOffset(objectId, 3021, 3320, 10, 160, objectId, x, y, type);
        putOffset(objectId, 3012, 3319, 10, 160, objectId, x, y, type);
        putOffset(objectId, 3008, 3328, 10, -180, objectId, x, y, type);
        putOffset(objectId, 3002, 3355, 10, 40, objectId, x, y, type);
        putOffset(objectId, 2972, 3363, 10, -80, objectId, x, y, type);
        /* Fixed adjustments per object id, with exceptions at specific tiles */
        if(objectId == 35443)
            offset += 130;
        else if (objectId == 38717)
            offset += 140;
        else if(objectId == 38718)
            offset += 160;
        else if(objectId == 38736)
        {
            // && binds tighter than ||, so this condition matches either of two tiles.
            if (x == 2978 && y == 3389 || x == 3222 && y == 3434)
                offset -= 180;
            else if (x == 3165 && y == 3383)
                offset -= 180;
            else if (x == 3282 && y == 3341)
                offset -= 180;
            else if (x == 3284 && y == 3336)
                offset -= 180;
            else if (x == 3299 && y == 3335)
                offset -= 180;
            else if (x == 3296 && y == 3338)
                offset -= 180;
            else if (x == 3292 && y == 3341)
                offset -= 180;
            else if (x == 3293 && y == 3346)
                offset -= 180;
            else if (x == 3300 && y == 3353)
                offset -= 180;
            else if (x == 3118 && y == 3227)
                offset -= 180;
            else if (x == 3114 && y == 3230)
                offset -= 180;
            else if (x == 3097 && y == 3214)
                offset -= 180;
            else if (x == 3114 && y == 3214)
                offset -= 180;
            else if (x == 3101 && y == 3241)
                offset -= 180;
            else if (x == 3114 && y == 3239)
                offset -= 180;
            else if (x == 3115 && y == 3247)
                offset -= 180;
            else if (x == 3116 && y == 3251)
                offset -= 180;
            else if (x == 3124 && y == 3255)
                offset -= 180;
            else if (x == 3129 && y == 3255)
                offset -= 180;
            else if (x == 3106 && y == 3247)
                offset -= 180;
        }
        else if(objectId == 38739)
        {
            // Every 38739 placement gets this base shift, and the listed tiles are pulled back.
            // For example, input 0 at (3268, 3507) gives 0 + 80 - 190 = -110 before the stored
            // offset is added.
            offset += 80;
            if(x == 3268 && y == 3507)
                offset -= 190;
            else if(x == 3218 && y == 3205)
                offset -= 190;
            else if(x == 3261 && y == 3249)
                offset -= 190;
            else if(x == 3241 && y == 3253)
                offset -= 190;
            else if(x == 3230 && y == 3247)
                offset -= 190;
            else if(x == 3206 && y == 3263)
                offset -= 190;
            else if(x == 3222 && y == 3271)
                offset -= 190;
            else if(x == 3119 && y == 3256)
                offset -= 190;
            else if(x == 3003 && y == 3247)
                offset -= 190;
            else if(x == 2999 && y == 3255)
                offset -= 190;
        }
        else if(objectId == 38758)
        {
            // Subtracting 180 first and adding it back at the listed tiles leaves those tiles at
            // the input offset.
            offset -= 180;
            if(x == 3085 && y == 3480)
                offset += 180;
            else if(x == 3085 && y == 3468)
                offset += 180;
            else if(x == 3253 && y == 3364)
                offset += 180;
            else if(x == 3041 && y == 3270)
                offset += 180;
            else if(x == 2940 && y == 3232)
                offset += 180;
            else if(x == 2934 && y == 3225)
                offset += 180;
            else if(x == 2925 && y == 3228)
                offset += 180;
            else if(x == 2933 && y == 3233)
                offset += 180;
            else if(x == 3053 && y == 3269)
                offset += 180;
            else if(x == 2998 && y == 3314)
                offset += 180;
            else if(x == 3016 && y == 3321)
                offset += 180;
        }
        else if (objectId == 38789)
        {
            offset += 30;
            if(x == 3246 && y == 3515)
                offset -= 190;
        }
        else if (objectId == 38791)
        {
            // Net change at (3264, 3504) is -50 - 190 = -240; at (3128, 3427) it is -50 + 50 = 0.
            offset -= 50;
            if(x == 3264 && y == 3504)
                offset -= 190;
            else if (x == 3128 && y == 3427)
                offset += +50;
        }
        else if (objectId == 38792)
        {
            offset += 200;
            if(x == 2991 && y == 3226)
                offset += +40;
        }
        else if(objectId == 38795)
        {
            offset -= 20;
            if(x == 3209 && y == 3444)
                offset -= 80;
        }
        else if(objectId == 38805)
        {
            offset += 40;
        }
        else if(objectId == 39097)
        {
            // These are separate ifs rather than else-if. The three tiles differ, so at most one
            // applies.
            offset += 50;
            if(x == 3228 && y == 3462)
                offset -= 200;
            if(x == 3240 && y == 3512)
                offset -= 200;
            if(x == 3234 && y == 3510)
                offset -= 200;
        }
        else if(objectId == 39121)
        {
            offset += 165;
        }
        else if(objectId == 39137)
        {
            offset += 160;
            if(x == 3072 && y == 3462)
                offset += 40;
        }
        else if(objectId == 39138)
        {
            offset += 200;
        }
        else if(objectId == 39166)
        {
            offset += 20;
        }
        else if(objectId == 39168)
        {
            offset += 200;
        }
        else if(objectId == 40294)
        {
            offset += 200;
            if(x == 2941 && y == 3216)
                offset += 40;
        }
        else if(objectId == 40295)
        {
            // At (3136, 3419) the result is input + 40 + 150, which is input + 190.
            offset += 40;
            if(x == 3228 && y == 3467)
                offset -= 50;
            else if(x == 3246 && y == 3459)
                offset -= 50;
            else if (x == 3136 && y == 3419)
                offset += 150;
        }
        else if(objectId == 40296)
        {
            offset += 200;
        }
        else if(objectId  == 40297)
        {
            offset += 0;
        }
        else if(objectId == 40299)
        {
            offset += 20;
        }
        else if(objectId == 40300)
        {
            offset += 0;
            if(x == 2998 && y == 3387 || x == 3223 && y == 3423)
                offset -= 180;
        }
        else if(objectId == 40301)
        {
            offset +=  190;
        }
        else if(objectId == 40302)
        {
            offset +=  200;
        }
        else if(objectId == 40303)
        {
            // At (3074, 3467) the two steps cancel, leaving the input offset.
            offset -=  140;
            if(x == 3074 && y == 3467)
                offset += 140;
        }
        else if(objectId == 40312)
        {
            offset +=  200;
        }
        else if(objectId == 40313)
        {
            offset +=  40;
        }
        else if(objectId == 40320)
        {
            offset += 10;
            if(x == 3214 && y == 3451)
                offset -= 150;
            else if(x == 3246 && y == 3495)
                offset -= 150;
        }
        else if(objectId == 40345)
        {
            offset +=  180;
        }
        else if(objectId == 40346)
        {
            offset -=  120;
        }
        else if(objectId == 40347)
        {
            offset +=  150;
        }
        else if(objectId == 40348)
        {
            offset += 10;
        }
        else if(objectId == 40349)
        {
            offset += 200;
            if(x == 3222 && y == 3448)
                offset -= 140;
            else if(x == 3257 && y == 3508)
                offset -= 190;
        }
        else if(objectId == 49900)
        {
            offset += 200;
            if(x == 3209 && y == 3452)
                offset -= 150;
        }
        else if(objectId == 54779)
        {
            // This id has no base shift; only the two listed tiles change.
            if(x == 2973 && y == 3416)
                offset += 165;
            else if(x == 2978 && y == 3425)
                offset += 165;
        }
        else if(objectId >= 57281 && objectId <= 57291)
            offset = 0;

        // These entries are stored after the id adjustments but still before the lookup below, so
        // their place in the method doesn't change the result. For ids 57281 to 57291, the input
        // offset has just been replaced by 0, but a stored tile offset is still added to it.
        putOffset(objectId, 3167, 3168, 10, 180, objectId, x, y, type);
        putOffset(objectId, 3164, 3173, 10, 40, objectId, x, y, type);
        putOffset(objectId, 3165, 3171, 10, 8, objectId, x, y, type);
        putOffset(objectId, 3174, 3168, 10, 40, objectId, x, y, type);
        putOffset(objectId, 3172, 3169, 10, 8, objectId, x, y, type);
        putOffset(objectId, 3224, 3334, 10, 125, objectId, x, y, type);
        putOffset(objectId, 2901, 3715, 10, 120, objectId, x, y, type);
        putOffset(objectId, 3097, 3532, 10, 150, objectId, x, y, type);
        putOffset(objectId, 3096, 3537, 10, 30, objectId, x, y, type);
        putOffset(objectId, 3092, 3524, 10, 30, objectId, x, y, type);
        putOffset(objectId, 3064, 3526, 10,  20, objectId, x, y, type);
        putOffset(objectId, 3053, 3525, 10,  20, objectId, x, y, type);
        putOffset(objectId, 3050, 3529, 10,  60, objectId, x, y, type);
        putOffset(objectId, 3054, 3529, 10, -110, objectId, x, y, type);
        putOffset(objectId, 3046, 3530, 10, -210, objectId, x, y, type);
        putOffset(objectId, 3042, 3528, 10, -60, objectId, x, y, type);
        putOffset(objectId, 3076, 3516, 10, 180, objectId, x, y, type);
        putOffset(objectId, 3097, 3516, 10, 40, objectId, x, y, type);
        putOffset(objectId, 3093, 3516, 10, -10, objectId, x, y, type);
        putOffset(objectId, 3073, 3482, 10, 40, objectId, x, y, type);
        putOffset(objectId, 3154, 3458, 10,  105, objectId, x, y, type);
        putOffset(objectId, 3177, 3453, 10,  20, objectId, x, y, type);
        putOffset(objectId, 3172, 3459, 10,  -55, objectId, x, y, type);
        putOffset(objectId, 3170, 3442, 10,  -60, objectId, x, y, type);
        putOffset(objectId, 3174, 3431, 10,  -80, objectId, x, y, type);

        putOffset(objectId, 2867, 9570, 10,  -6, objectId, x, y, type);
        // Unlike the surrounding entries, this one fixes its id, so it matches only object 26421
        // on that tile.
        putOffset(26421, 2922, 5275, 10,  40, objectId, x, y, type);

        // A stored offset under id 1 for this tile takes precedence over the object's own
        final int fc = getOffset(1, x, y, 10);
        // sc counts only when fc is 0, which covers both a missing id-1 entry and one stored as 0.
        final int sc = getOffset(objectId, x, y, type);
        return offset + (fc == 0 ? sc : fc);
    }
}
