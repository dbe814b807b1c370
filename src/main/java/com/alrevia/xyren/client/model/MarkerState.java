package com.alrevia.xyren.client.model;

import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.model.definition.ObjectDefinition;
import com.alrevia.xyren.client.model.definition.ItemDef;
import com.alrevia.xyren.client.model.definition.NpcDef;
import com.alrevia.xyren.client.model.entity.NPC;
import com.alrevia.xyren.client.model.entity.Player;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Marker storage. Point marks are stored as packed coordinates. Primary and
 * secondary marks are stored by hashed target name; player, NPC, object and
 * item marks share the per-name value set through a kind tag.
 *
 * Files in format 1 are migrated to format 2 on load; any other format
 * version fails the load.
 */
public final class MarkerState {
    private static final int ACTION_ADD = 1;
    private static final int ACTION_REMOVE = 2;

    private static final int KIND_PLAYER = 0;
    private static final int KIND_NPC = 1;
    private static final int KIND_OBJECT = 2;
    private static final int KIND_ITEM = 3;
    private static final int KIND_SHIFT = 28;
    private static final int VALUE_MASK = 0x0fffffff;

    // Upper bounds on the element counts read from markers.dat, so a corrupted
    // file cannot drive the load path into an arbitrarily large allocation.
    private static final int MAX_TILE_COUNT = 65_536;
    private static final int MAX_NAME_COUNT = 65_536;
    private static final int MAX_VALUE_COUNT = 65_536;

    public static final int FLAG_1 = 1 << 0;
    public static final int FLAG_2 = 1 << 1;
    public static final int FLAG_4 = 1 << 2;
    public static final int FLAG_8 = 1 << 3;

    /**
     * All state is static and guarded by the MarkerState class lock: every method touching it is
     * static synchronized or called only from one.
     */
    private static final Set<Integer> markedPoints = new HashSet<>();
    private static final Map<Long, Set<Integer>> primaryMarks = new HashMap<>();
    private static final Map<Long, Set<Integer>> secondaryMarks = new HashMap<>();
    private static boolean dirty;

    private MarkerState() {
    }

    /**
     * A missing file leaves the current state as it is. Any read or parse error is logged and also
     * leaves it unchanged.
     */
    public static synchronized void load() {
        File file = markerFile();
        if (!file.exists()) {
            return;
        }

        try {
            // deserialize fills fresh collections and applyState runs only after the whole buffer
            // parses, so a bad or truncated file leaves the current marks untouched.
            MarkerSnapshot snapshot = deserialize(readFileBytes(file));
            applyState(snapshot);
            if (snapshot.migrated) {
                dirty = true;
                // A migrated format-1 file is rewritten as format 2 at once, so migration and its
                // dropped-record message happen only on the first load.
                save();
                if (snapshot.droppedLegacyCount > 0) {
                    System.out.println("[XyrenMarkerState] migrated markers.dat to format 2; dropped "
                        + snapshot.droppedLegacyCount + " legacy NPC-specific record(s) that had no live-slot identity");
                }
            }
        } catch (Exception e) {
            System.err.println("[XyrenMarkerState] load markers failed: " + e.getMessage());
        }
    }

    public static synchronized void save() {
        File file = markerFile();
        File parentFile = file.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }

        try {
            byte[] bytes = serialize();
            // false truncates the file, so it is rewritten whole on every save.
            FileOutputStream fos = new FileOutputStream(file, false);
            try {
                fos.write(bytes);
                // dirty is cleared only after the write succeeds. On failure it stays set, so
                // flushIfDirty tries again.
                dirty = false;
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            System.err.println("[XyrenMarkerState] save markers failed: " + e.getMessage());
        }
    }

    /**
     * Saves even when already empty, since dirty is set unconditionally.
     */
    public static synchronized void clearAll() {
        markedPoints.clear();
        primaryMarks.clear();
        secondaryMarks.clear();
        dirty = true;
        save();
    }

    public static synchronized void flushIfDirty() {
        if (dirty) {
            save();
        }
    }

    public static synchronized boolean isMarked(int x, int y) {
        return markedPoints.contains(packPoint(x, y));
    }

    public static synchronized boolean hasPrimaryMarks() {
        return !primaryMarks.isEmpty();
    }

    public static synchronized boolean hasMarkedPoints() {
        return !markedPoints.isEmpty();
    }

    /**
     * Returns a bitmask (bit r set = kind r present) of secondary-mark
     * kinds, for kinds in {0=player, 1=npc, 2=object, 3=item}.
     */
    public static synchronized int secondaryKindMask() {
        // Bit k is set for kind k; e.g. player and item marks give 0b1001 = 9. Kinds 4 to 15 in
        // the top bits are ignored.
        int mask = 0;
        for (Set<Integer> set : secondaryMarks.values()) {
            for (int key : set) {
                int kind = key >>> KIND_SHIFT;
                if (kind >= 0 && kind <= 3) {
                    mask |= 1 << kind;
                }
            }
        }
        return mask;
    }

    public static synchronized int[] copyMarkedPoints() {
        int[] points = new int[markedPoints.size()];
        int index = 0;
        for (int point : markedPoints) {
            points[index++] = point;
        }
        return points;
    }

    /**
     * Needs no lock: pure arithmetic on the packed value.
     */
    public static int unpackX(int packedPoint) {
        return packedPoint >> 16;
    }

    public static int unpackY(int packedPoint) {
        return packedPoint & 0x7fff;
    }

    public static synchronized void setPoint(int x, int y, boolean add) {
        int point = packPoint(x, y);
        boolean changed = add ? markedPoints.add(point) : markedPoints.remove(point);
        if (changed) {
            dirty = true;
            // Persist point changes immediately.
            save();
        }
    }

    /**
     * With anySlot false only this NPC's own slot key counts, and the name-level mark is not
     * checked.
     */
    public static synchronized boolean isNpcMarked(NPC npc, boolean includePrimary, boolean anySlot) {
        if (npc == null || npc.definition == null) {
            return false;
        }
        return isMarkedByName(resolveNpcName(npc), npc.index, includePrimary, anySlot);
    }

    public static synchronized void setNpcMarked(NPC npc, boolean primary, boolean anySlot, boolean marked) {
        setNpcMarkedAt(npc, (npc == null ? -1 : npc.index), primary, anySlot, marked);
    }

    /**
     * Add or remove an NPC mark at an explicit live-NPC slot. npc is still
     * required for the name lookup (definition resolution). When anySlot is
     * true the slot is ignored and the name-level mark is used. Otherwise the
     * slot param is clamped non-negative and used as the slot-specific tag.
     */
    public static synchronized void setNpcMarkedAt(NPC npc, int slot, boolean primary, boolean anySlot, boolean marked) {
        if (npc == null || npc.definition == null) {
            return;
        }
        setMarkedByName(resolveNpcName(npc), slot, primary, anySlot, marked);
    }

    /**
     * Is a mark present for the given NPC name? When anySlot is true, hits if
     * the name has a name-level mark (slot 0) only. When anySlot is false,
     * hits only if the exact (clamped, nonzero) slot is marked and that slot
     * still holds an NPC of this name; a stale slot mark is removed.
     */
    public static synchronized boolean isMarkedByName(String name, int slot, boolean primary, boolean anySlot) {
        long longName = hashName(name);
        if (anySlot) {
            return hasMark(longName, packKeyed(KIND_NPC, 0), primary);
        }
        int safeSlot = clampNonNegative(slot);
        // Slot 0 is the name-level key, so it never counts as a slot hit here, and a negative slot
        // clamps to 0 and misses too.
        if (safeSlot != 0 && hasMark(longName, packKeyed(KIND_NPC, safeSlot), primary)) {
            // Don't return true for a stale slot whose occupant is no longer
            // by this name; remove that mark instead.
            NPC worldNpc = Client.getNpc(safeSlot);
            if (worldNpc != null && hashName(resolveNpcName(worldNpc)) == longName) {
                return true;
            }
            // This query changes state: the stale key is removed and dirty is set. Nothing is
            // saved until flushIfDirty or the next save.
            removeMark(longName, packKeyed(KIND_NPC, safeSlot), primary);
            return false;
        }
        return false;
    }

    /**
     * NPC mark check by name-level mark or this NPC's own slot mark.
     *
     * Also performs stale-slot cleanup: every slot mark of this name whose
     * slot is empty or whose current occupant has a different NPC name is
     * removed.
     */
    public static synchronized boolean isNpcSlotMarked(NPC npc, boolean primary) {
        if (npc == null || npc.definition == null) {
            return false;
        }
        long longName = hashName(resolveNpcName(npc));
        Map<Long, Set<Integer>> map = primary ? primaryMarks : secondaryMarks;
        Set<Integer> set = map.get(longName);
        if (set == null || set.isEmpty()) {
            return false;
        }
        // A name-level mark already makes this a hit, but the loop still runs so stale slot keys
        // are pruned on every call.
        boolean hit = set.contains(packKeyed(KIND_NPC, 0));
        boolean slotExists = false;
        // Iterator removal is required, since removing from the set inside a for-each would throw
        // ConcurrentModificationException. Removals here only set dirty and are not saved until
        // flushIfDirty or a later save.
        java.util.Iterator<Integer> it = set.iterator();
        while (it.hasNext()) {
            int key = it.next();
            if ((key >>> KIND_SHIFT) != KIND_NPC) {
                continue;
            }
            int slot = key & VALUE_MASK;
            if (slot == 0) {
                continue;
            }
            NPC worldNpc = Client.getNpc(slot);
            boolean stale = worldNpc == null || hashName(resolveNpcName(worldNpc)) != longName;
            if (stale) {
                it.remove();
                dirty = true;
                continue;
            }
            if (slot == npc.index) {
                slotExists = true;
            }
        }
        // Empty sets are never kept, as in setMark and removeMark, so hasPrimaryMarks and the
        // saved file see no empty name entries.
        if (set.isEmpty()) {
            map.remove(longName);
        }
        return hit || slotExists;
    }

    public static synchronized void setMarkedByName(String name, int slot, boolean primary, boolean anySlot, boolean marked) {
        // Slot 0 is the name-level key, so anySlot, a negative slot and NPC index 0 all address
        // the same key.
        setMark(hashName(name), packKeyed(KIND_NPC, anySlot ? 0 : clampNonNegative(slot)), primary, marked);
    }

    /**
     * Player marks are name-level only: the result depends on the name and primary alone.
     */
    public static synchronized boolean isPlayerMarked(Player player, int actionType, boolean primary, boolean includeAll) {
        if (player == null) {
            return false;
        }
        return hasMark(hashName(player.name), packKeyed(KIND_PLAYER, 0), primary);
    }

    public static synchronized boolean isPlayerMarkedSimple(Player player, int packed, boolean primary) {
        if (player == null) {
            return false;
        }
        return hasMark(hashName(player.name), packKeyed(KIND_PLAYER, 0), primary);
    }

    public static synchronized void setPlayerMarked(Player player, int action, boolean primary, boolean includeAll, boolean marked) {
        if (player == null) {
            return;
        }
        setMark(hashName(player.name), packKeyed(KIND_PLAYER, 0), primary, marked);
    }

    /**
     * Object marks are keyed by definition name, so all object ids sharing a name share marks.
     * anyObject uses value 0, the type-wide key; otherwise the key holds the packed tile.
     */
    public static synchronized boolean isObjectMarked(int id, int x, int y, boolean primary, boolean anyObject) {
        ObjectDefinition objDef = ObjectDefinition.forId(id);
        if (objDef == null) {
            return false;
        }
        int tilePacked = anyObject ? 0 : packTilePosition(x, y);
        return hasMark(hashName(objDef.name), packKeyed(KIND_OBJECT, tilePacked), primary);
    }

    public static synchronized boolean isObjectOrTypeMarked(int id, int x, int y, boolean primary) {
        ObjectDefinition objDef = ObjectDefinition.forId(id);
        if (objDef == null) {
            return false;
        }

        long longName = hashName(objDef.name);
        return hasMark(longName, packKeyed(KIND_OBJECT, 0), primary)
            || hasMark(longName, packKeyed(KIND_OBJECT, packTilePosition(x, y)), primary);
    }

    public static synchronized void setObjectMarked(int id, int x, int y, boolean primary, boolean anyObject, boolean marked) {
        ObjectDefinition objDef = ObjectDefinition.forId(id);
        if (objDef == null) {
            return;
        }
        int tilePacked = anyObject ? 0 : packTilePosition(x, y);
        setMark(hashName(objDef.name), packKeyed(KIND_OBJECT, tilePacked), primary, marked);
    }

    /**
     * Keyed by item name, so every item id with the same name shares one mark.
     */
    public static synchronized boolean isItemMarked(int itemId, boolean primary) {
        ItemDef def = ItemDef.forId(itemId);
        if (def == null) {
            return false;
        }
        return hasMark(hashName(def.name), packKeyed(KIND_ITEM, 0), primary);
    }

    public static synchronized void setItemMarked(int itemId, boolean primary, boolean marked) {
        ItemDef def = ItemDef.forId(itemId);
        if (def == null) {
            return;
        }
        setMark(hashName(def.name), packKeyed(KIND_ITEM, 0), primary, marked);
    }

    /**
     * Adding creates the per-name set on demand. Removing from a name with no set returns without
     * creating one. Every change triggers a full file rewrite.
     */
    private static void setMark(long nameHash, int keyed, boolean primary, boolean marked) {
        if (nameHash == 0L) {
            return;
        }
        Map<Long, Set<Integer>> map = primary ? primaryMarks : secondaryMarks;
        Set<Integer> set = map.get(nameHash);
        if (set == null) {
            if (!marked) {
                return;
            }
            set = new HashSet<>();
            map.put(nameHash, set);
        }

        boolean changed = marked ? set.add(keyed) : set.remove(keyed);
        if (!marked && set.isEmpty()) {
            map.remove(nameHash);
        }
        if (changed) {
            dirty = true;
            // Persist mark changes immediately.
            save();
        }
    }

    /**
     * Remove an existing raw mark entry (no-op when nothing was there).
     * Unlike setMark with marked=false, this does not save; it only marks
     * the state dirty when the entry was actually present.
     */
    private static void removeMark(long nameHash, int keyed, boolean primary) {
        Map<Long, Set<Integer>> map = primary ? primaryMarks : secondaryMarks;
        Set<Integer> set = map.get(nameHash);
        if (set == null) {
            return;
        }
        if (!set.remove(keyed)) {
            return;
        }
        if (set.isEmpty()) {
            map.remove(nameHash);
        }
        dirty = true;
    }

    /**
     * 0 is the hash of a null name or one without letters or digits, so it never matches.
     */
    private static boolean hasMark(long nameHash, int keyed, boolean primary) {
        if (nameHash == 0L) {
            return false;
        }
        Set<Integer> set = (primary ? primaryMarks : secondaryMarks).get(nameHash);
        return set != null && set.contains(keyed);
    }

    /**
     * The kind takes the top four bits and the value the low 28; value bits above 28 are
     * discarded. Example: packKeyed(KIND_NPC, 5) = 0x10000005, and reading it back, key >>> 28
     * gives 1 and key & VALUE_MASK gives 5.
     */
    private static int packKeyed(int kind, int value) {
        return (kind << KIND_SHIFT) + (value & VALUE_MASK);
    }

    /**
     * x goes in the high 16 bits with y's low 16 bits below it. Example x=3200, y=3400: 3200*65536
     * + 3400 = 209718600. unpackX shifts arithmetically, so a negative x comes back. unpackY keeps
     * only 15 bits, so y round-trips for 0..32767.
     */
    private static int packPoint(int x, int y) {
        return (x << 16) + (y & 0xffff);
    }

    /**
     * 14 bits each for x and y, 28 bits in all, which is exactly what VALUE_MASK keeps in
     * packKeyed. Coordinates are taken modulo 16384. Example x=3200, y=3400: 3200*16384 + 3400 =
     * 52432200.
     */
    private static int packTilePosition(int x, int y) {
        int packed = (x & 0x3fff) << 14;
        packed += (y & 0x3fff);
        return packed;
    }

    private static int clampNonNegative(int value) {
        return Math.max(0, value);
    }

    /**
     * For an NPC with childrenIDs the transformed definition's name is used, falling back to the
     * base definition when transform returns null.
     */
    private static String resolveNpcName(NPC npc) {
        NpcDef def = npc == null ? null : npc.definition;
        if (def != null && def.childrenIDs != null) {
            NpcDef transformed = def.transform();
            if (transformed != null) {
                def = transformed;
            }
        }
        return def == null ? null : def.name;
    }

    /**
     * Base-37 hash over at most 25 characters, case-insensitive: letters map to 1..26, digits to
     * 27..36, and any other character adds 0. Example "Cow": (3*37 + 15)*37 + 23 = 4685, and "cow"
     * gives the same. Trailing factors of 37 are stripped, so "Cow " hashes like "Cow". A null
     * name, or one with no letters or digits, gives 0, which setMark and hasMark treat as no name.
     */
    private static long hashName(String name) {
        if (name == null) {
            return 0L;
        }

        long hash = 0L;
        for (int i = 0; i < name.length() && i < 25; i++) {
            char c = name.charAt(i);
            hash *= 37L;
            if (c >= 'A' && c <= 'Z') {
                hash += (1 + c) - 65;
            } else if (c >= 'a' && c <= 'z') {
                hash += (1 + c) - 97;
            } else if (c >= '0' && c <= '9') {
                hash += (27 + c) - 48;
            }
        }

        while (hash % 37L == 0L && hash != 0L) {
            hash /= 37L;
        }

        return hash < 0L ? -hash : hash;
    }

    private static File markerFile() {
        return new File(SignLink.getCacheDirPath(), "markers.dat");
    }

    private static byte[] readFileBytes(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileInputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            input.close();
        }
        return out.toByteArray();
    }

    private static byte[] serialize() throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);
        try {
            // Format version; it must be one that deserialize accepts.
            out.writeByte(2);
            out.writeInt(markedPoints.size());
            for (int point : markedPoints) {
                out.writeInt(point);
            }

            writeNameMap(out, primaryMarks);
            writeNameMap(out, secondaryMarks);
        } finally {
            out.close();
        }
        return byteOut.toByteArray();
    }

    /**
     * Layout (DataOutputStream, big-endian): version byte, int point count, the points, then the
     * primary and secondary name maps. An empty buffer or a version other than 1 or 2 throws.
     */
    private static MarkerSnapshot deserialize(byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            throw new IOException("empty marker file");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            int version = in.readUnsignedByte();
            if (version != 1 && version != 2) {
                throw new IOException("unsupported marker format " + version);
            }

            Set<Integer> points = new HashSet<>();
            int pointCount = checkCount(in.readInt(), MAX_TILE_COUNT, "tile");
            for (int i = 0; i < pointCount; i++) {
                points.add(in.readInt());
            }

            Map<Long, Set<Integer>> primary = new HashMap<>();
            Map<Long, Set<Integer>> secondary = new HashMap<>();
            readNameMap(in, primary);
            readNameMap(in, secondary);

            if (version == 1) {
                int dropped = migrateLegacyKeys(primary) + migrateLegacyKeys(secondary);
                return new MarkerSnapshot(points, primary, secondary, true, dropped);
            }
            return new MarkerSnapshot(points, primary, secondary, false, 0);
        } finally {
            in.close();
        }
    }

    /**
     * The snapshot's own sets go into the live maps by reference, and the snapshot is not used
     * after this.
     */
    private static void applyState(MarkerSnapshot snapshot) {
        markedPoints.clear();
        markedPoints.addAll(snapshot.snapshotPoints);

        primaryMarks.clear();
        primaryMarks.putAll(snapshot.snapshotPrimary);

        secondaryMarks.clear();
        secondaryMarks.putAll(snapshot.snapshotSecondary);

        dirty = false;
    }

    private static final class MarkerSnapshot {
        final Set<Integer> snapshotPoints;
        final Map<Long, Set<Integer>> snapshotPrimary;
        final Map<Long, Set<Integer>> snapshotSecondary;
        final boolean migrated;
        final int droppedLegacyCount;

        MarkerSnapshot(Set<Integer> points,
                       Map<Long, Set<Integer>> primary,
                       Map<Long, Set<Integer>> secondary,
                       boolean migrated,
                       int droppedLegacyCount) {
            this.snapshotPoints = points;
            this.snapshotPrimary = primary;
            this.snapshotSecondary = secondary;
            this.migrated = migrated;
            this.droppedLegacyCount = droppedLegacyCount;
        }
    }

    /**
     * Migrate a v1 name-map in place. Legacy raw keys with kind=0 are NPC
     * marks: the name-level one (slot 0) becomes a KIND_NPC name-level key,
     * slot-specific ones are dropped. Legacy kind=1 keys are player marks
     * and become KIND_PLAYER keys. Object and item keys are kept as they are.
     *
     * Returns the count of NPC-keyed marks that were dropped because they
     * had a nonzero slot part and thus cannot be uniquely identified.
     */
    private static int migrateLegacyKeys(Map<Long, Set<Integer>> stateMap) {
        int dropped = 0;
        Iterator<Map.Entry<Long, Set<Integer>>> it = stateMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Set<Integer>> entry = it.next();
            Set<Integer> migrated = new HashSet<>();
            for (int key : entry.getValue()) {
                // Legacy files used kind 0 for NPC marks and kind 1 for player marks, the reverse
                // of the current constants. So KIND_PLAYER below matches a legacy NPC key and
                // KIND_NPC matches a legacy player key. Several legacy player keys under one name
                // collapse into one key, and keys of kinds 4 to 15 are dropped without being
                // counted.
                int rawKind = key >>> KIND_SHIFT;
                int value = key & VALUE_MASK;
                if (rawKind == KIND_PLAYER) {
                    // Legacy NPC-keyed mark. Only the name-level key is kept;
                    // slot-specific keys are dropped and counted.
                    if (value == 0) {
                        migrated.add(packKeyed(KIND_NPC, 0));
                    } else {
                        dropped++;
                    }
                } else if (rawKind == KIND_NPC) {
                    // v1 player mark -> v2 player.
                    migrated.add(packKeyed(KIND_PLAYER, 0));
                } else if (rawKind == KIND_OBJECT || rawKind == KIND_ITEM) {
                    migrated.add(key);
                }
                // Any other kind is dropped.
            }
            if (migrated.isEmpty()) {
                it.remove();
            } else {
                entry.setValue(migrated);
            }
        }
        return dropped;
    }

    private static int checkCount(int count, int max, String kind) throws IOException {
        if (count < 0 || count > max) {
            throw new IOException("invalid " + kind + " count " + count);
        }
        return count;
    }

    /**
     * Each entry is a long hash, an int count and that many int keys. Counts are checked before
     * allocating. Entries with hash 0 or no keys are skipped, keeping the invariant setMark keeps
     * in memory.
     */
    private static void readNameMap(DataInputStream in, Map<Long, Set<Integer>> stateMap) throws IOException {
        int mapLength = checkCount(in.readInt(), MAX_NAME_COUNT, "name");
        for (int i = 0; i < mapLength; i++) {
            long key = in.readLong();
            int setLength = checkCount(in.readInt(), MAX_VALUE_COUNT, "value");
            Set<Integer> values = new HashSet<>(setLength);
            for (int j = 0; j < setLength; j++) {
                values.add(in.readInt());
            }
            if (key != 0L && !values.isEmpty()) {
                stateMap.put(key, values);
            }
        }
    }

    private static void writeNameMap(DataOutputStream out, Map<Long, Set<Integer>> stateMap) throws IOException {
        out.writeInt(stateMap.size());
        for (Map.Entry<Long, Set<Integer>> entry : stateMap.entrySet()) {
            out.writeLong(entry.getKey());
            out.writeInt(entry.getValue().size());
            for (int value : entry.getValue()) {
                out.writeInt(value);
            }
        }
    }

    /**
     * Replace the in-memory mark state with the contents of the supplied
     * markers.dat-format byte buffer. Does NOT touch disk.
     *
     * @return pre-v2 NPC raw-key marks dropped during v1 migration.
     */
    static synchronized int loadFromBytes(byte[] data) throws IOException {
        // Unlike load, a format-1 buffer is migrated in memory only and nothing is written back.
        MarkerSnapshot snapshot = deserialize(data);
        applyState(snapshot);
        return snapshot.droppedLegacyCount;
    }

    /** Serialize current state to bytes. */
    static synchronized byte[] toBytes() throws IOException {
        return serialize();
    }

    /** Read whether a raw key is present in primary or secondary. */
    static synchronized boolean isRawMarked(String normalizedName, int kind, int value, boolean primary) {
        return hasMark(hashName(normalizedName), packKeyed(kind, value), primary);
    }

    /** Clear all in-memory state without touching disk. */
    static synchronized void resetState() {
        markedPoints.clear();
        primaryMarks.clear();
        secondaryMarks.clear();
        dirty = false;
    }

}
