/*
 * Merges static world objects into one GPU mesh per area, where an area is an 8×8 tile block on
 * one plane and of one layer kind. Eligible tiles are registered into AreaEntry records under
 * LOCK. AreaBuilders hash an area's members and are compared with installed meshes and pending
 * builds to decide when a rebuild is due. Geometry is built on the model loader pool and installed
 * through completeBuild, and work that finds no free slot waits in rebuildQueue until
 * processPendingBuilds drains it. Each frame, buildVisibleList swaps every eligible tile for its
 * area's single draw tile once a mesh exists, and it also drives fading and visibility. Replaced
 * meshes are retired and disposed only when nothing still points at them and their generation
 * stamp is covered by minRetainedStamp.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.utils.LongMap;
import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.definition.ObjectDefinition;
import com.alrevia.xyren.client.model.floor.FloorInstance;
import com.alrevia.xyren.client.model.texture.TextureDef;
import com.alrevia.xyren.client.render.light.LightSource;
import com.alrevia.xyren.client.render.light.LightUniforms;
import com.alrevia.xyren.client.scene.CollisionMap;
import com.alrevia.xyren.client.pathing.ObjectGrid;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

public final class StaticAreaMesh
{
    private static final int AREA_WIDTH = 8;
    /**
     * Side length of one area in tiles. Tile coordinates are floor-divided by it, so negative
     * tiles round toward the lower area, not toward zero: tile -1 lands in area -1, whose origin
     * is -8.
     */
    private static final int AREA_SIZE = 8;
    private static final float SHADE_A = 0.27167f;
    private static final float SHADE_B = 0.58256f;
    private static final float SHADE_C = 0.75f;
    /**
     * Every layer kind an area key can carry. sourceKind only ever yields 1, 2 or 4, so looping
     * over these three values visits every key a tile position can map to on one plane.
     */
    private static final int[] LAYER_BITS = {1, 2, 4};
    private static final int BASE_LAYER = 1;
    /**
     * Member count at which an area is emptied and marked stale, both in addObject and in snapshot
     * building. Reaching the limit clears the whole area rather than dropping only the newest
     * member.
     */
    private static final int MAX_AREA_MEMBERS = 256;
    /**
     * A far lod-2 area whose current fade alpha is at or below this is reported hidden even though
     * it still holds a mesh.
     */
    private static final float ALPHA_HIDE_LIMIT = 0.25f;
    private static final float DEFAULT_FAR_DISTANCE = 30f;
    /**
     * Frame interval for lod-2 rebuilds, through rebuildInterval. It is also the cooldown in
     * frames given to an area after primeIdleArea tried it without leaving a pending build behind.
     */
    private static final int CADENCE_TICKS = 10;
    /**
     * Evaluated during class initialisation, so RenderSettings must already work when this class
     * is first used.
     */
    private static final int maxPendingBuilds = computeMaxPending();
    private static final int STALE_TICKS = 30;
    /**
     * Minimum gap between two non-forced evictStale passes. tick calls evictStale every time, and
     * the call returns early inside this window.
     */
    private static final long EVICT_INTERVAL_MILLIS = 500L;
    /**
     * Verbose logging is on for non-mobile platforms, or on mobile when the system property is
     * true. When it is off, reportStats still prints failures and orphan counts.
     */
    private static final boolean diagnosticsEnabled = !RenderSettings.isMobilePlatform()
        || Boolean.getBoolean("xyren.deepFrameTrace");
    private static final long KEY_SEED = -2304717109306851328L;

    /**
     * Phase timings in nanoseconds from the latest installSnapshots or applyUpdate call: the wait
     * for LOCK, area clearing, and the two registration or install phases. They are volatile so
     * the getters can read them from any thread.
     */
    private static volatile long lastSyncNanos;
    private static volatile long lastAreaNanos;
    private static volatile long lastMeshNanos;
    private static volatile long lastFlushNanos;

    /**
     * Guards readyMeshes, pendingBuilds, areas, retiredMeshes, rebuildQueue, touchedAreaKeys and
     * most counters. These are changed both by the frame-side entry points and by the loader
     * pool's build, install and discard callbacks.
     */
    private static final Object LOCK = new Object();
    /**
     * Installed mesh per area key. An AreaEntry keeps its own mesh reference as well, and
     * resolveMesh adopts this map's value only while the entry has none, so the two can differ
     * until installGeometry sets both together.
     */
    private static final LongMap<StaticAreaMesh> readyMeshes = new LongMap<>();
    /**
     * At most one in-flight build per area key. completeBuild and onDiscard compare the stored
     * PendingBuild by identity, so a build that was drained or replaced finds no match and its
     * result is ignored.
     */
    private static final LongMap<PendingBuild> pendingBuilds = new LongMap<>();
    /**
     * Registered contents of each area, keyed by areaKey. Entries leave by distance eviction,
     * scene revalidation or clearAll; clearing an area's members keeps the entry itself.
     */
    private static final LongMap<AreaEntry> areas = new LongMap<>();
    /**
     * Meshes that were replaced or evicted but are not yet disposed. releaseRetiredMeshes frees
     * each one only once its stamp is covered by minRetainedStamp and no map, entry or published
     * tile still points to it.
     */
    private static final ArrayList<StaticAreaMesh> retiredMeshes = new ArrayList<>();
    /**
     * Area tiles published by the latest buildVisibleList. The list is always replaced whole,
     * never changed in place, so isReferenced can scan the list it read from this volatile field
     * without holding a copy.
     */
    private static volatile ArrayList<TerrainTile> lastPublished = new ArrayList<TerrainTile>(0);
    /**
     * Highest stamp passed to onAtlasChanged. A retired mesh whose lastUsedGeneration is above it
     * stays alive.
     */
    private static long minRetainedStamp;
    /**
     * Set by requestClearWithReason from any caller. tick consumes it and runs clearAll itself, so
     * a requester never touches the maps directly.
     */
    private static volatile boolean clearPending;
    private static volatile String clearReason;
    /**
     * Time of the last eviction pass. touchTime, clearAll and revalidateScene also set it, which
     * postpones the next non-forced pass by EVICT_INTERVAL_MILLIS.
     */
    private static long lastEvictionMillis;

    private static long lastEvictLogMillis;
    private static long lastDiagMillis;
    /**
     * Counters for the current reporting interval. reportStats prints them at most once a second
     * and resetCounters zeroes them after each report.
     */
    private static int statQueued;
    private static int statInstalled;
    private static int statEmpty;
    private static int statFailed;
    private static int resnapshotInstalled;
    private static int orphanDropped;
    private static int statFull;
    private static int farDelayed;
    private static int farQueued;
    private static int lod2CadenceDelayed;
    private static int forcedRebuild;
    private static int partialSourceMiss;
    private static int forceFullSkip;
    private static int overflowClears;
    private static int sourceUpdates;
    private static int sourceClears;
    private static long buildNanos;
    private static long uploadNanos;
    /**
     * Incremented whenever area contents or installed meshes change, so callers can detect a
     * change by comparing getRevision values.
     */
    private static volatile int revision;
    /**
     * Keys whose mesh was installed or reused since the last drainTouchedKeys call.
     */
    private static final HashSet<Long> touchedAreaKeys = new HashSet<>();

    /**
     * Throttle state for logCoverage: when the last line was printed, the hash of its counts, and
     * whether that state was settled.
     */
    private static long lastCoverageLogMillis;
    private static long lastCoverageHash;
    private static boolean lastCoverageFar;

    /**
     * fallbacks counts resolves in which the compiled mesh no longer matched its builder. repairs
     * and repairReason record atlas-layer repairs for the next reportStats line.
     */
    private static int fallbacks;
    private static int repairs;
    private static String repairReason = "none";

    /**
     * Throttle and per-reason counters for logStaticDiag. The counters are zeroed each time a line
     * is printed.
     */
    private static long lastStaticDiagMillis;
    private static int emptyZeroCount;
    private static int hiddenCount;
    private static int coldHiddenCount;
    private static int farLod2HiddenCount;
    private static int overflowClearCount;
    private static String lastDiagSample = "none";

    /**
     * Copies an IntSet into a new array in iteration order; a null or empty set gives a
     * zero-length array. The trim step only applies when the iterator yields fewer values than
     * size reports.
     */
    private static int[] toIntArray(IntSet set) {
        if (set == null || set.size == 0) return new int[0];
        int[] result = new int[set.size];
        int n = 0;
        IntSet.IntSetIterator it = set.iterator();
        while (it.hasNext) result[n++] = it.next();
        if (n == result.length) return result;
        int[] trimmed = new int[n];
        System.arraycopy(result, 0, trimmed, 0, n);
        return trimmed;
    }

    /**
     * Identity and placement of the area this mesh was built for, all copied from the
     * BuiltGeometry. areaHash and sourceCount are later compared with fresh builders by
     * matchesBuilder.
     */
    private final long areaKey;
    private final long areaHash;
    private final Mesh mesh;
    private final int vertexCount;
    private final int originX;
    private final int originY;
    private final int pixelOriginX;
    private final int pixelOriginY;
    private final int plane;
    private final int parentPlane;
    private final float radius;
    private final int lod;
    /**
     * Four light slots filled in order by addLayer; -1 marks a free slot, and resetLayers frees
     * all four.
     */
    private int layer0 = -1;
    private int layer1 = -1;
    private int layer2 = -1;
    private int layer3 = -1;
    /**
     * sourceCount is the number of members the job contained, and builtCount the number that
     * produced output. installGeometry only accepts builds where both are equal, and
     * matchesBuilder checks this again.
     */
    private final int sourceCount;
    private final int builtCount;
    /**
     * Members the vertices were generated from, in build order. installGeometry swaps in a new
     * array when it reuses this mesh for an unchanged build. Each member's index is the value its
     * vertices carry in float 14.
     */
    private AreaMember[] members;
    /**
     * Copy-on-write set of member indices hidden after the build. hideMatching publishes a whole
     * new set, so a reader outside LOCK sees either the old set or the new one.
     */
    private volatile IntSet hiddenObjectIds;
    /**
     * hideDirty means the vertex buffer has not yet been patched for the current hidden set.
     * hideChanged stays true for the rest of the mesh's life, so matchesBuilder and geometry reuse
     * reject the mesh and the area gets a fresh build.
     */
    private volatile boolean hideDirty;
    private volatile boolean hideChanged;
    /**
     * Digest of the build inputs from signatureOf, or null when a member could not be digested. A
     * later build with an equal digest reuses this mesh instead of uploading new vertices.
     */
    private final byte[] signature;
    private static long geometryReused;

    private final boolean textured;
    /**
     * Material ids used by the members, and the atlas layer each one sat on when recorded.
     * repairAtlasLayers compares these layers with the current atlas to find materials that moved.
     */
    private final int[] materialIds;
    private final int[] materialLayers;
    private int atlasRevision;
    /**
     * Set once repairAtlasLayers has zeroed layers in the vertices. Such a mesh never matches a
     * builder again, so the area is rebuilt with correct layers.
     */
    private boolean repaired;

    boolean hasTexturedSources() {
        return hasTexturedSources;
    }

    /**
     * True when any member model reports textures. forEachMember returns immediately when it is
     * false.
     */
    private boolean hasTexturedSources;

    private final boolean underwater;
    private final boolean transparent;
    private final float nearFade;
    private final int priority;
    private final float farFade;

    /**
     * Light state kept per area mesh. lightFingerprint starts at Integer.MIN_VALUE, and
     * installGeometry puts it back there and clears lightDirty whenever it reuses this mesh for a
     * new member array.
     */
    final LightUniforms lightUniforms = new LightUniforms();
    final ArrayList<LightSource> lightSources = new ArrayList<LightSource>(16);
    int lightFingerprint = Integer.MIN_VALUE;
    boolean lightDirty;

    /**
     * Stays at -1 while the mesh is live; retireMesh stamps it with the scene generation. Both
     * reuse paths require it to be below zero, so a retired mesh is never handed back to an area.
     */
    private long lastUsedGeneration = -1L;

    /**
     * FIFO of area keys waiting for a build slot. Every add is guarded by contains, so each key
     * appears at most once. processPendingBuilds drains it, and refreshAreas replaces it as a
     * whole.
     */
    private static final ArrayDeque<Long> rebuildQueue = new ArrayDeque<Long>();

    /**
     * Runs under LOCK inside installGeometry. Besides copying the geometry, it collects the
     * distinct material ids of all members and records each one's current atlas layer and the
     * atlas revision, the baseline that repairAtlasLayers later compares against.
     */
    private StaticAreaMesh(BuiltGeometry geometry, Mesh mesh)
    {
        this.areaKey = geometry.key;
        this.areaHash = geometry.hash;
        this.mesh = mesh;
        this.vertexCount = geometry.vertexCount;
        this.originX = geometry.originX;
        this.originY = geometry.originY;
        this.pixelOriginX = geometry.pixelX;
        this.pixelOriginY = geometry.pixelY;
        this.plane = geometry.plane;
        this.parentPlane = geometry.parentPlane;
        this.radius = geometry.radius;
        this.lod = geometry.lod;
        this.sourceCount = geometry.sourceCount;
        this.builtCount = geometry.builtCount;
        this.members = geometry.members;
        this.signature = geometry.signature;
        this.textured = geometry.textured;
        IntSet used = new IntSet();
        for (AreaMember m : geometry.members) {
            hasTexturedSources |= m.model.hasTextures();
            int[] idx = TerrainGeometry.getUsedMaterialIndices(m.model, geometry.textured);
            for (int t : idx) used.add(t);
        }
        this.materialIds = toIntArray(used);
        this.materialLayers = new int[materialIds.length];
        TerrainAtlas atlas = TextureAssetManager.getWallFirstAtlas();
        for (int i = 0; i < materialIds.length; i++) {
            materialLayers[i] = atlas.layerOf(materialIds[i]);
        }
        this.atlasRevision = atlas.getRevision();
        this.underwater = geometry.underwater;
        this.transparent = geometry.transparent;
        this.nearFade = geometry.nearFade;
        this.priority = geometry.priority;
        this.farFade = geometry.farFade;
    }

    /**
     * Patches the vertex buffer for newly hidden members and for atlas layers that moved before
     * handing out the mesh, so every draw that goes through this getter sees current data.
     */
    public Mesh getMesh()
    {
        repairStaleVertices();
        repairAtlasLayers();
        return mesh;
    }

    /**
     * Double-checked: the unlocked read skips LOCK in the common clean case, and the second check
     * inside the lock stops two callers from patching the same change twice.
     */
    private void repairStaleVertices()
    {
        if (!hideDirty || mesh == null) return;
        synchronized (LOCK) {
            if (!hideDirty) return;
            // In libGDX, asking for the vertex buffer for writing marks it for re-upload, so the
            // in-place writes below reach the GPU the next time the mesh is bound.
            FloatBuffer verts = mesh.getVerticesBuffer(true);
            // each vertex is 15 floats; the last one holds the member index
            for (int i = 0; i + 14 < verts.limit(); i += 15) {
                if (hiddenObjectIds.contains((int) verts.get(i + 14))) {
                    // For each vertex of a hidden member, floats 0, 1, 2 and 6 are overwritten
                    // with zero in place. Nothing is removed, so vertexCount and the buffer size
                    // stay the same.
                    verts.put(i, 0f);
                    verts.put(i + 1, 0f);
                    verts.put(i + 2, 0f);
                    verts.put(i + 6, 0f);
                }
            }
            hideDirty = false;
        }
    }

    private boolean isHidden(AreaMember member) {
        IntSet h = hiddenObjectIds;
        return h != null && h.contains(member.index);
    }

    /**
     * Builds a new hidden set only when at least one matching member is not hidden yet, then
     * publishes it and raises both flags. Calling it again for the same object changes nothing.
     */
    private void hideMatching(int tx, int ty, int z, int id) {
        IntSet updated = null;
        for (AreaMember m : members) {
            if (!matchesObject(m, tx, ty, z, id) || isHidden(m)) continue;
            if (updated == null) {
                updated = hiddenObjectIds == null ? new IntSet() : new IntSet(hiddenObjectIds);
            }
            updated.add(m.index);
        }
        if (updated != null) {
            hiddenObjectIds = updated;
            hideChanged = true;
            hideDirty = true;
        }
    }

    private static boolean matchesObject(AreaMember m, int tx, int ty, int z, int id) {
        return m != null && m.worldX == tx && m.worldY == ty && m.plane == z
            && m.objectId == id;
    }

    /**
     * Removes one placed object from every area key its tile could belong to, 4 planes times 3
     * layer kinds giving 12 keys. Dropping it from the registered members makes the next build
     * omit it, and hiding it in the entry, ready and retired meshes makes it vanish at once. The z
     * argument is matched against the member's plane; the loop plane only selects keys.
     */
    public static void hideObjectEverywhere(int tx, int ty, int z, int id) {
        synchronized (LOCK) {
            for (int plane = 0; plane < 4; plane++) {
                for (int layer : LAYER_BITS) {
                    long key = areaKey(tx, ty, plane, layer);
                    AreaEntry entry = areas.get(key);
                    if (entry != null) {
                        // Entries installed from a snapshot share their map and list with that
                        // snapshot, so they are copied before anything is removed and the snapshot
                        // itself stays unchanged.
                        if (entry.shared) {
                            entry.objectMap = new LongMap<>(entry.objectMap);
                            entry.members = new ArrayList<>(entry.members);
                            entry.shared = false;
                        }
                        Iterator<AreaMember> it = entry.members.iterator();
                        while (it.hasNext()) {
                            AreaMember m = it.next();
                            if (matchesObject(m, tx, ty, z, id)) {
                                entry.objectMap.remove(m.key);
                                it.remove();
                                // The cached builder describes the old member list. Keeping it
                                // would let the next builder reuse its stale count and hash, so it
                                // is dropped along with the member.
                                entry.cachedBuilder = null;
                                entry.markDirty();
                            }
                        }
                        if (entry.mesh != null) entry.mesh.hideMatching(tx, ty, z, id);
                    }
                    StaticAreaMesh mesh = readyMeshes.get(key);
                    if (mesh != null) mesh.hideMatching(tx, ty, z, id);
                }
            }

            // Retired meshes can still be drawn until they are released, so they get the same
            // hiding.
            for (StaticAreaMesh mesh : retiredMeshes) {
                mesh.hideMatching(tx, ty, z, id);
            }
        }
    }

    /**
     * Runs only when the atlas revision differs from the one recorded. For every material whose
     * layer changed, the old layer number is collected and the recorded layer set to 0, so it is
     * not handled again. Float 12 of each vertex is then zeroed wherever it equals a collected
     * layer; matching is by layer value, not by material. Example: material 7 moved from layer 3
     * to layer 5, so every vertex whose float 12 is 3 is set to 0.
     */
    private void repairAtlasLayers()
    {
        if (mesh == null) return;
        TerrainAtlas atlas = TextureAssetManager.getWallFirstAtlas();
        int rev = atlas.getRevision();
        if (atlasRevision == rev) return;
        atlasRevision = rev;
        IntSet moved = null;
        for (int i = 0; i < materialIds.length; i++) {
            int old = materialLayers[i];
            // Layers of 0 or below are skipped; 0 is also the value a repair writes, so a material
            // is repaired at most once.
            if (old <= 0) continue;
            if (atlas.layerOf(materialIds[i]) != old) {
                if (moved == null) moved = new IntSet();
                moved.add(old);
                materialLayers[i] = 0;
            }
        }
        if (moved == null) return;
        FloatBuffer verts = mesh.getVerticesBuffer(true);
        for (int i = 12; i < verts.limit(); i += 15) {
            if (moved.contains((int) verts.get(i))) verts.put(i, 0f);
        }
        // Setting repaired makes matchesBuilder fail from now on, so the area is rebuilt with
        // correct layers.
        repaired = true;
        repairs++;
        repairReason = "origin=(" + originX + "," + originY + ") plane=" + plane
            + " layers=" + moved;
        reportStats();
    }

    public int getVertexCount()
    {
        return vertexCount;
    }

    /**
     * Debug check of up to 512 live area meshes, nearest to the focus first. It reads each GPU
     * vertex buffer back and compares it word by word with the CPU copy, then regenerates the
     * expected vertices from the members and compares again, printing every mesh that differs. It
     * returns the number of meshes with GPU differences, plus those with source differences, plus
     * unreadable ones, and returns 0 without a GL3 context or a shader.
     */
    static int auditModelTextures(ShaderProgram shader) {
        GL30 gl30 = Gdx.gl30;
        if (gl30 == null || shader == null) return 0;
        ArrayList<StaticAreaMesh> list = new ArrayList<StaticAreaMesh>();
        synchronized (LOCK) {
            for (AreaEntry e : areas.values()) {
                if (e.mesh != null) list.add(e.mesh);
            }
        }
        list.sort((a, b) -> Float.compare(
            distanceSqToFocus(a.originX, a.originY),
            distanceSqToFocus(b.originX, b.originY)));

        IntBuffer ints = BufferUtils.newIntBuffer(1);
        // The three bindings it disturbs are saved first and restored in the outer finally block,
        // so the caller's GL state survives even when a mesh throws.
        int[] names = {GL30.GL_VERTEX_ARRAY_BINDING,
            GL30.GL_ARRAY_BUFFER_BINDING,
            GL30.GL_COPY_READ_BUFFER_BINDING};
        int[] saved = new int[names.length];
        for (int j = 0; j < names.length; j++) {
            ints.clear();
            gl30.glGetIntegerv(names[j], ints);
            saved[j] = ints.get(0);
        }
        long started = System.nanoTime();

        int meshesAudited = 0, gpuDiffMeshes = 0, sourceDiffMeshes = 0, diagnostics = 0;
        FloatArray expected = new FloatArray();
        try {
            for (StaticAreaMesh wrapper : list) {
                if (meshesAudited >= 512) break;
                Mesh area = wrapper.mesh;
                if (area == null) continue;
                FloatBuffer cpu = area.getVerticesBuffer(false);
                // Mismatches are counted per float slot within the 15-float vertex, so the printed
                // arrays show which vertex slots differ.
                int[] gpuBad = new int[15];
                int[] sourceBad = new int[15];
                boolean mapped = false;
                try {
                    area.bind(shader);
                    ints.clear();
                    // The buffer object bound to the a_pos attribute after binding the mesh is
                    // taken as its vertex buffer and bound to the copy-read target for mapping.
                    gl30.glGetVertexAttribiv(shader.getAttributeLocation("a_pos"),
                        GL30.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING, ints);
                    gl30.glBindBuffer(GL30.GL_COPY_READ_BUFFER, ints.get(0));
                    ints.clear();
                    gl30.glGetBufferParameteriv(GL30.GL_COPY_READ_BUFFER, GL30.GL_BUFFER_SIZE, ints);
                    // A size mismatch throws into the catch below, which counts the mesh as
                    // unreadable and moves on to the next one.
                    if (ints.get(0) != cpu.limit() * 4) throw new IllegalStateException("vertex buffer size=" + ints.get(0) + " expected=" + (cpu.limit() * 4));
                    Buffer raw = gl30.glMapBufferRange(GL30.GL_COPY_READ_BUFFER,
                        0, cpu.limit() * 4, GL30.GL_MAP_READ_BIT);
                    // Records whether the buffer must be unmapped, even when the returned Buffer
                    // turns out not to be a ByteBuffer.
                    mapped = raw != null;
                    if (!(raw instanceof ByteBuffer)) throw new IllegalStateException("vertex readback unavailable");
                    // Mapped memory is read in native byte order; comparing raw int bits treats
                    // NaN patterns and negative zero exactly.
                    ByteBuffer gpu = ((ByteBuffer) raw).order(ByteOrder.nativeOrder());
                    for (int p = 0; p < cpu.limit(); p++) {
                        if (gpu.getInt(p * 4) != Float.floatToRawIntBits(cpu.get(p))) gpuBad[p % gpuBad.length]++;
                    }
                    expected.clear();
                    // Regenerates the stream from the mesh's build-time members with the same call
                    // and offsets buildGeometry uses, without its per-member exception handling.
                    for (AreaMember member : wrapper.members) {
                        TerrainGeometry.appendTexturedFacesOffset(expected, member.model,
                            member.pixelX - wrapper.pixelOriginX, member.tileY,
                            member.pixelZ - wrapper.pixelOriginY, member.layer, 0, 0,
                            TextureAssetManager.getWallFirstAtlas(), wrapper.textured, null, member.index);
                    }
                    for (int p = 0; p < Math.min(cpu.limit(), expected.size); p++) {
                        if (p % sourceBad.length == 14) continue;
                        if (Float.floatToRawIntBits(cpu.get(p)) != Float.floatToRawIntBits(expected.items[p])) sourceBad[p % sourceBad.length]++;
                    }

                    // Different lengths alone count as a source difference, because the slot loop
                    // above only covers the shorter of the two.
                    boolean gpuDiffers = false, sourceDiffers = cpu.limit() != expected.size;
                    for (int i = 0; i < gpuBad.length; i++) {
                        gpuDiffers |= gpuBad[i] != 0;
                        sourceDiffers |= sourceBad[i] != 0;
                    }
                    if (gpuDiffers) gpuDiffMeshes++;
                    if (sourceDiffers) sourceDiffMeshes++;
                    if (gpuDiffers || sourceDiffers) {
                        System.out.println("[ModelTextureAudit] mesh origin=(" + wrapper.originX + ","
                            + wrapper.originY + ") plane=" + wrapper.plane + " textured=" + wrapper.textured
                            + " repaired=" + wrapper.repaired + " sizes=" + cpu.limit() + '/' + expected.size
                            + " gpuDiff=" + Arrays.toString(gpuBad)
                            + " sourceDiff=" + Arrays.toString(sourceBad)
                            + " materials=" + Arrays.toString(wrapper.materialIds)
                            + " layers=" + Arrays.toString(wrapper.materialLayers));
                    }
                } catch (RuntimeException ex) {
                    diagnostics++;
                    System.out.println("[ModelTextureAudit] mesh unreadable origin=("
                        + wrapper.originX + ',' + wrapper.originY + ") error=" + ex);
                } finally {
                    if (mapped && !gl30.glUnmapBuffer(GL30.GL_COPY_READ_BUFFER)) {
                        diagnostics++;
                    }
                    area.unbind(shader);
                }
                meshesAudited++;
            }
        } finally {
            gl30.glBindBuffer(GL30.GL_COPY_READ_BUFFER, saved[2]);
            gl30.glBindVertexArray(saved[0]);
            gl30.glBindBuffer(GL30.GL_ARRAY_BUFFER, saved[1]);
        }
        System.out.println("[ModelTextureAudit] meshes=" + meshesAudited + " available=" + list.size()
            + " gpuDifferences=" + gpuDiffMeshes + " sourceDifferences=" + sourceDiffMeshes
            + " unreadable=" + diagnostics + " inspectedAfterBind=true glError=" + gl30.glGetError()
            + " elapsedMs=" + ((System.nanoTime() - started) / 1000000L));
        return gpuDiffMeshes + sourceDiffMeshes + diagnostics;
    }

    /**
     * One fewer than the worker count, clamped to 2..6. Example: a desktop without an Intel
     * renderer and with 8 cores gets 10 workers, so 9, clamped to 6 pending builds.
     */
    private static int computeMaxPending()
    {
        return clampInt(computeWorkerCount() - 1, 2, 6);
    }

    /**
     * On mobile, cores minus two within 2..4. On desktop, Intel renderers get the core count
     * within 2..4 and others get cores plus two within 4..12; a missing settings instance counts
     * as non-Intel.
     */
    private static int computeWorkerCount()
    {
        int cores = Runtime.getRuntime().availableProcessors();
        if (RenderSettings.isMobilePlatform()) {
            return clampInt(cores - 2, 2, 4);
        }
        RenderSettings settings = RenderSettings.getInstance();
        boolean intel = settings != null && settings.hasIntelRenderer();
        int bonus = intel ? 0 : 2;
        int min = intel ? 2 : 4;
        int max = intel ? 4 : 12;
        return clampInt(cores + bonus, min, max);
    }

    private static int clampInt(int value, int min, int max)
    {
        return Math.max(min, Math.min(max, value));
    }

    public int getSourceCount()
    {
        return sourceCount;
    }

    /**
     * A mesh matches only when it was not repaired or edited by hiding, every source it was built
     * from produced output, and the builder's count and hash equal those recorded at build time.
     * Callers treat a mismatch as a reason to rebuild.
     */
    private boolean matchesBuilder(AreaBuilder builder)
    {
        return builder != null
            && !repaired
            && !hideChanged
            && sourceCount == builder.count
            && builtCount == sourceCount
            && areaHash == builder.hash;
    }

    interface MemberVisitor
    {
        void accept(long key, RenderModel model, int x, int y, int z, int layer, int index);
    }

    /**
     * Visits only textured members that are not hidden, taken from the mesh's build-time member
     * array rather than the entry's current list.
     */
    void forEachMember(MemberVisitor consumer)
    {
        if (!hasTexturedSources || consumer == null) return;
        for (AreaMember member : members) {
            if (isHidden(member) || !member.model.hasTextures()) continue;
            consumer.accept(member.key, member.model, member.pixelX, member.tileY,
                member.pixelZ, member.layer, member.index);
        }
    }

    /**
     * Collects the entry's current animated members under LOCK, then calls the visitor after the
     * lock is released, so visitor code never runs while LOCK is held.
     */
    void forEachAnimatedMember(SimpleMemberVisitor consumer)
    {
        if (consumer == null) return;
        AreaMember[] matched = null;
        int count = 0;
        synchronized (LOCK) {
            AreaEntry entry = areas.get(areaKey);
            if (entry == null || entry.members.isEmpty()) return;
            for (int i = 0; i < entry.members.size(); i++) {
                AreaMember member = entry.members.get(i);
                if (member != null && member.model != null && member.model.isAnimated()) {
                    // The array is sized for the whole member list on the first match, so later
                    // matches always fit.
                    if (matched == null) matched = new AreaMember[Math.max(1, entry.members.size())];
                    matched[count++] = member;
                }
            }
        }
        for (int i = 0; i < count; i++) {
            AreaMember member = matched[i];
            consumer.accept(member.key, member.model, member.pixelX, member.tileY, member.pixelZ, member.layer);
        }
    }

    /**
     * Same collect-then-visit pattern as forEachAnimatedMember, selecting members whose model is
     * valid for mesh use and passing their tag, render plane and config.
     */
    void forEachMeshMember(DetailedMemberVisitor consumer)
    {
        if (consumer == null) return;
        AreaMember[] matched = null;
        int count = 0;
        synchronized (LOCK) {
            AreaEntry entry = areas.get(areaKey);
            if (entry == null || entry.members.isEmpty()) return;
            for (int i = 0; i < entry.members.size(); i++) {
                AreaMember member = entry.members.get(i);
                if (member != null && member.model != null && member.model.isValidForMesh()) {
                    if (matched == null) matched = new AreaMember[Math.max(1, entry.members.size())];
                    matched[count++] = member;
                }
            }
        }
        for (int i = 0; i < count; i++) {
            AreaMember member = matched[i];
            consumer.accept(member.key, member.model, member.pixelX, member.tileY, member.pixelZ, member.layer,
                member.tag, member.renderPlane, member.config);
        }
    }

    /**
     * Walks the build-time member array without taking LOCK, skipping hidden or model-less
     * members, and passes every recorded field including scale and index range.
     */
    void forEachVisibleMember(FullMemberVisitor consumer)
    {
        if (consumer == null || members == null || members.length == 0) return;
        for (int i = 0; i < members.length; i++) {
            AreaMember member = members[i];
            if (member == null || member.model == null || isHidden(member)) continue;
            consumer.accept(member.model, member.index, member.pixelX, member.tileY, member.pixelZ, member.layer,
                member.key, member.tag, member.objectId, member.worldX, member.worldY, member.plane,
                member.materialId, member.firstIndex, member.indexCount, member.scaleX, member.scaleY,
                member.scaleZ);
        }
    }

    int getOriginX() { return originX; }
    int getOriginY() { return originY; }
    int getPlane() { return plane; }
    int getParentPlane() { return parentPlane; }

    /** The lights gathered for this area's chunk and the uniforms they fill, kept per light version. */
    boolean visibleFlag;
    int lastSeenFrame;
    final java.util.ArrayList<com.alrevia.xyren.client.render.light.LightSource> renderEntries = new java.util.ArrayList<>();
    final com.alrevia.xyren.client.render.light.LightUniforms renderStats = new com.alrevia.xyren.client.render.light.LightUniforms();
    int getLod() { return lod; }

    void resetLayers()
    {
        layer0 = -1;
        layer1 = -1;
        layer2 = -1;
        layer3 = -1;
    }

    /**
     * Stores a light index in the first free slot. Negative indices are refused, and once all four
     * slots hold values a further light returns false.
     */
    boolean addLayer(int light)
    {
        if (light < 0) return false;
        int slot = findFreeLayer(layer0, layer1, layer2, layer3);
        switch (slot) {
            case 0: layer0 = light; return true;
            case 1: layer1 = light; return true;
            case 2: layer2 = light; return true;
            case 3: layer3 = light; return true;
            default: return false;
        }
    }

    static int findFreeLayer(int layer0, int layer1, int layer2, int layer3)
    {
        if (layer0 == -1) return 0;
        if (layer1 == -1) return 1;
        if (layer2 == -1) return 2;
        if (layer3 == -1) return 3;
        return -1;
    }

    int getLayer(int i)
    {
        switch (i) {
            case 0:  return layer0;
            case 1:  return layer1;
            case 2:  return layer2;
            case 3:  return layer3;
            default: return -1;
        }
    }

    static ArrayList<TerrainTile> getLastPublished()
    {
        return lastPublished;
    }

    /**
     * A lighting level below 2 never qualifies. Tiles flagged dirty, which buildTile sets for
     * lod-2 areas, need level 4 and a distance of at most 24; others qualify within 16, 24 or 32
     * at levels 2, 3 and 4 or above.
     */
    private static boolean isNearEnough(float distance, TerrainTile ta)
    {
        int lighting = Client.lightingLevel;
        if (lighting < 2) return false;

        boolean lod2Area = ta != null && ta.dirty;
        if (lod2Area) {
            return lighting >= 4 && distance <= 24f;
        }

        int maxDistance = (lighting >= 4) ? 32 : ((lighting >= 3) ? 24 : 16);
        return distance <= maxDistance;
    }

    /**
     * Returns a bitmask of shadow cascades whose distance band the area overlaps, widened by a
     * margin, with at most three bits set. It returns 0 with no focus, at quality 0, or for an
     * area on the player's plane when brightness is at most 0.75. Lod-2 areas are limited to
     * cascade 0 at quality 2, cascades 0 and 1 at quality 3 or above, and none below quality 2.
     */
    private static int computeCascadeMask(int originX, int originY, int planeIndex, int sourceKind, float radius, float brightness)
    {
        if (getFocusX() == Integer.MIN_VALUE || Client.qualityLevel <= 0) {
            return 0;
        }
        TerrainChunkCache roof = TextureAssetManager.terrainRenderer;
        if (planeIndex == (roof.isPlaneVisible(XyrenWorldRenderer.getFrame()) ? roof.getPlayerPlaneIndex() : Client.plane) && brightness <= 0.75f) return 0;

        float distance = distanceToCamera(originX, originY);
        float margin = 0.5f + clampScale(radius);
        int mask = 0;
        int cascadeCount = ShadowMap.getCascadeSize();
        int selected = 0;
        int maxCascade = Math.min(ShadowMap.getActiveCascadeCount(), 4);
        int visible = sourceKind == 2
            ? (Client.qualityLevel >= 3 ? 2 : (Client.qualityLevel >= 2 ? 1 : 0))
            : 4;
        for (int cascade = 0; cascade < maxCascade; cascade++) {
            // Cascade n spans from the previous cascade's far edge to cascadeCount times
            // cascadeScale(n), and cascade 0 starts at zero. Example: size 16 with scales 1 and 2
            // gives bands 0..16 and 16..32; with the minimum margin of 8.5, an area at distance 17
            // falls in both.
            float min = cascade == 0 ? 0f : cascadeCount * ShadowMap.cascadeScale(cascade - 1);
            float max = cascadeCount * ShadowMap.cascadeScale(cascade);
            if (distance < min - margin || distance > max + margin) continue;
            if (sourceKind == 2 && cascade >= visible) continue;
            mask |= 1 << cascade;
            selected++;
            if (selected >= 3) break;
        }
        return mask;
    }

    /**
     * Straight-line tile distance from a fixed offset of the area origin to the focus;
     * Float.MAX_VALUE when there is no focus.
     */
    private static float distanceToCamera(int originX, int originY)
    {
        int tx = getFocusX();
        int ty = getFocusY();
        if (tx == Integer.MIN_VALUE || ty == Integer.MIN_VALUE) return Float.MAX_VALUE;
        float cx = originX + 5.08668f;
        float cy = originY + 6.3302402f;
        float dx = cx - tx;
        float dy = cy - ty;
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Maps a radius into 8..16. Non-positive or non-finite radii count as 512, the value is
     * divided by 512, clamped to 1..2 and multiplied by 8. Example: 768 gives 1.5 × 8 = 12, and
     * anything up to 512 gives 8.
     */
    private static float clampScale(float radius)
    {
        float scale = radius > 0 && Float.isFinite(radius) ? radius : 512f;
        float normalized = scale / 512f;
        float clamped = clampFloat(normalized, 1f, 2f);
        return clamped * 8f;
    }

    private static float clampFloat(float value, float min, float max)
    {
        return Math.max(min, Math.min(max, value));
    }

    public static ArrayList<TerrainTile> buildVisibleList(ArrayList<TerrainTile> source)
    {
        return buildVisibleList(source, null);
    }

    public static ArrayList<TerrainTile> buildVisibleList(ArrayList<TerrainTile> source, Set<Long> changed)
    {
        return buildVisibleList(source, changed, null, null);
    }

    public static ArrayList<TerrainTile> buildVisibleList(ArrayList<TerrainTile> source, Set<Long> changed, IntSet changedIds, TexturePrimer primer)
    {
        return buildVisibleListAt(source, changed, changedIds, primer, getBaseX(), getBaseY());
    }

    private static ArrayList<TerrainTile> buildVisibleListAt(ArrayList<TerrainTile> source, Set<Long> changed, IntSet changedIds, TexturePrimer primer, int bx, int by)
    {
        return buildVisibleListImpl(source, changed, changedIds, primer, bx, by, false);
    }

    /**
     * Per-frame entry point. It groups candidate tiles into builders, taken from the input, from
     * registered areas for the changed keys, or from all registered areas. It then resolves each
     * area's fade and mesh state and publishes the area tiles meant for shadow and fade passes. It
     * returns the input with candidate tiles replaced by their area's tile wherever a drawable
     * mesh exists; non-candidate tiles always pass through unchanged.
     */
    private static ArrayList<TerrainTile> buildVisibleListImpl(ArrayList<TerrainTile> source, Set<Long> changed, IntSet changedIds, TexturePrimer primer, int bx, int by, boolean allAreas)
    {
        ArrayList<TerrainTile> input = source != null ? source : new ArrayList<TerrainTile>(0);
        // With nothing to show and nothing registered, an empty list is published so isReferenced
        // stops holding on to old meshes.
        if (input.isEmpty() && getAreaCount() == 0) {
            lastPublished = new ArrayList<TerrainTile>(0);
            return new ArrayList<TerrainTile>(0);
        }
        boolean capture = changedIds != null;
        HashMap<Long, AreaBuilder> builders = allAreas
            ? allAreaMap(capture)
            : (changed != null && !changed.isEmpty()
                ? areaMap(capture, changed)
                : buildAreaMap(input, capture));

        // Builders for changed keys come only from registered areas, so candidate tiles whose area
        // is not registered get a builder from the input as well.
        if (changed != null && !changed.isEmpty()) addMissingBuilders(input, builders, capture);

        ArrayList<AreaBuilder> sorted = sortedBuilders(builders);

        HashMap<Long, ResolvedArea> resolved = new HashMap<Long, ResolvedArea>();
        HashSet<Long> drawable = new HashSet<Long>();
        ArrayList<TerrainTile> cues = new ArrayList<TerrainTile>(Math.min(sorted.size(), 128));
        for (AreaBuilder builder : sorted) {
            if (builder == null) continue;
            // A builder without members may still own an old mesh; clearEmptyArea fades that mesh
            // to zero instead of resolving the area.
            if (builder.count < 1) {
                clearEmptyArea(builder, bx, by);
                continue;
            }
            ResolvedArea entry = resolveArea(builder, changedIds, primer, bx, by);
            if (entry == null) continue;
            resolved.put(builder.key, entry);
            if (entry.area != null) drawable.add(builder.key);
            if (entry.cached != null) cues.add(entry.cached);
        }
        lastPublished = cues;

        ArrayList<TerrainTile> output = new ArrayList<TerrainTile>(input.size() + builders.size());
        int rendered = 0;
        int checked = 0;
        for (int i = 0; i < input.size(); i++) {
            TerrainTile tile = input.get(i);
            // A candidate tile is kept only while its area has a builder but no drawable tile;
            // once the area is drawable, its single area tile is appended in the loop below
            // instead.
            if (!isCandidate(tile)) {
                output.add(tile);
            } else {
                AreaBuilder builder = builders.get(tileKey(tile));
                if (builder != null && !drawable.contains(builder.key)) {
                    // Its area has no mesh yet: the tile is drawn on its own meanwhile.
                    output.add(tile);
                }
            }
        }
        // Area tiles are appended in the sorted order, nearest first, so the output order is
        // stable for a given focus.
        for (AreaBuilder builder : sorted) {
            if (builder == null || builder.count < 1) continue;
            ResolvedArea entry = resolved.get(builder.key);
            if (entry == null || entry.area == null) continue;
            TerrainTile area = entry.area;
            if (area == null) continue;
            output.add(area);
            rendered++;
            checked += entry.entry.getSourceCount();
        }
        logCoverage(input, builders, output.size(), rendered, checked);
        // Idle priming runs only on the changed-keys path, after the frame's own work is done, and
        // only when an id set for captured textures was passed.
        if (!allAreas && changed != null && changedIds != null) primeIdleArea(changed, changedIds, primer);
        return output;
    }

    /**
     * Picks at most one unchanged area per call: the nearest within lodRadius that has members, no
     * pending build and no active cooldown, and either no mesh or a rebuild the cadence allows. It
     * starts a quiet, low-priority build for it. It returns early when a quiet build is already
     * running, the pool queue is nearly full, the pending map is one short of its limit, or a
     * refresh or eviction is due, so it only fills idle capacity.
     */
    private static void primeIdleArea(Set<Long> changed, IntSet changedIds, TexturePrimer primer)
    {
        if (TextureAssetManager.isForceFullEvictionPending() || isSuspended() || XyrenWorldRenderer.isRefreshNeeded()
            || TextureAssetManager.modelLoaderPool.getQueuedCount() >= TextureAssetManager.modelLoaderPool.getPoolSize() - 1) return;
        float limit = lodRadius();
        AreaBuilder candidate = null;
        int age = XyrenWorldRenderer.getFrame();
        synchronized (LOCK) {
            if (pendingBuilds.size >= maxPendingBuilds - 1) return;
            for (PendingBuild pending : pendingBuilds.values()) {
                if (pending.asyncBuild) return;
            }
            AreaEntry best = null;
            float bestDistance = limit * limit;
            for (AreaEntry entry : areas.values()) {
                if (entry == null || changed.contains(entry.key) || entry.members.isEmpty()
                    || pendingBuilds.containsKey(entry.key) || age < entry.cooldownUntil) continue;
                StaticAreaMesh current = entry.resolveMesh(readyMeshes.get(entry.key));
                if (current != null && (!entry.needsRebuild() || !shouldRebuildNow(entry.lod))) continue;
                float distance = entry.distanceSq();
                // Equal distances are broken by the smaller key, so the choice does not depend on
                // map iteration order.
                if (distance < bestDistance || (distance == bestDistance && (best == null || entry.key < best.key))) {
                    best = entry;
                    bestDistance = distance;
                }
            }
            if (best != null) {
                candidate = new AreaBuilder(best, true);
                // A reused builder already copied its members from the cached builder, so members
                // are added only when the cache did not apply.
                if (!candidate.reused) for (AreaMember member : best.members) {
                    if (member != null && member.model != null && member.model.vertexCount > 0
                        && member.model.triangleCount > 0) candidate.addMember(member);
                }
            }
        }
        if (candidate == null) return;
        // quiet=true means nothing is queued on refusal, textures are used only if already
        // resident, and the pool slot is reserved at low priority.
        scheduleBuilder(candidate, changedIds, candidate.distance > nearRadius(), primer, false, false, true);
        synchronized (LOCK) {
            AreaEntry entry = areas.get(candidate.key);
            // The cooldown applies only when no pending build resulted, so a refused area is not
            // tried again for CADENCE_TICKS frames.
            if (entry != null && !pendingBuilds.containsKey(candidate.key)) {
                entry.cooldownUntil = age + CADENCE_TICKS;
            }
        }
    }

    /**
     * Passes an empty tile list, so only registered areas are resolved and the result contains
     * area tiles only.
     */
    public static ArrayList<TerrainTile> collectVisibleAreas(Set<Long> changed, IntSet changedIds, TexturePrimer primer)
    {
        return buildVisibleList(new ArrayList<TerrainTile>(0), changed, changedIds, primer);
    }

    public static ArrayList<TerrainTile> collectVisibleAreas(Set<Long> changed, IntSet changedIds, TexturePrimer primer, int bx, int by)
    {
        return buildVisibleListAt(new ArrayList<TerrainTile>(0), changed, changedIds, primer, bx, by);
    }

    /**
     * Covers every registered area within farRadius, regardless of changed keys.
     */
    public static ArrayList<TerrainTile> collectVisibleAreasFor(IntSet changedIds, TexturePrimer primer, int bx, int by)
    {
        return buildVisibleListImpl(new ArrayList<TerrainTile>(0), null, changedIds, primer, bx, by, true);
    }

    public static void refreshAreas(ArrayList<TerrainTile> source, IntSet changedIds)
    {
        refreshAreas(source, changedIds, null, true, null);
    }

    public static void refreshAreas(ArrayList<TerrainTile> source, IntSet changedIds, Set<Long> changedKeys)
    {
        refreshAreas(source, changedIds, changedKeys, true, null);
    }

    public static void refreshAreas(ArrayList<TerrainTile> source, IntSet changedIds, Set<Long> changedKeys, boolean registerTiles)
    {
        refreshAreas(source, changedIds, changedKeys, registerTiles, null);
    }

    /**
     * Plans builds for changed areas. Near areas, within nearRadius, are scheduled before far
     * ones, each group nearest first, until pendingBuilds reaches maxPendingBuilds; the rest
     * become the new rebuildQueue. The old queue is discarded first, so keys not covered by this
     * call drop out of it. When the renderer needs a refresh, nothing is scheduled and only areas
     * that are neither built nor pending are queued.
     */
    public static void refreshAreas(ArrayList<TerrainTile> source, IntSet changedIds, Set<Long> changedKeys, boolean registerTiles, TexturePrimer primer)
    {
        if (changedIds == null) return;
        if (TextureAssetManager.isForceFullEvictionPending()) { forceFullSkip++; return; }
        if (isSuspended()) return;
        ArrayList<TerrainTile> input = source != null ? source : new ArrayList<TerrainTile>(0);
        // Registering first lets an areaMap-based builder see the tiles passed in this call.
        if (registerTiles && !input.isEmpty()) registerTiles(input);
        if (input.isEmpty() && getAreaCount() == 0) return;
        HashMap<Long, AreaBuilder> builders = changedKeys == null || changedKeys.isEmpty()
            ? buildAreaMap(input, true)
            : areaMap(true, changedKeys);
        // No builders means no buildable area remains, so any queued keys are dropped.
        if (builders.isEmpty()) {
            synchronized (LOCK) {
                rebuildQueue.clear();
            }
            return;
        }
        ArrayList<AreaBuilder> sorted = new ArrayList<AreaBuilder>(builders.values());
        sortBuilders(sorted);
        if (XyrenWorldRenderer.isRefreshNeeded()) {
            ArrayDeque<Long> replacement = new ArrayDeque<Long>();
            for (int i = 0; i < sorted.size(); i++) {
                AreaBuilder builder = sorted.get(i);
                if (builder == null || builder.count < 1 || builder.members == null || builder.members.isEmpty()) continue;
                if (!isBuiltOrPending(builder)) replacement.add(builder.key);
            }
            synchronized (LOCK) {
                rebuildQueue.clear();
                rebuildQueue.addAll(replacement);
            }
            return;
        }
        float nearLimit = nearRadius();
        ArrayDeque<Long> replacement = new ArrayDeque<Long>();
        synchronized (LOCK) {
            rebuildQueue.clear();
        }
        boolean saturated = false;
        for (AreaBuilder builder : sorted) {
            if (builder.distance > nearLimit) continue;
            // Once saturated, every remaining builder in range is queued rather than scheduled,
            // without checking whether it is already built.
            if (saturated) replacement.add(builder.key);
            else {
                scheduleBuilder(builder, changedIds, false, primer, true, false);
                if (getPendingCount() >= maxPendingBuilds) {
                    // farDelayed counts the far areas that are neither built nor pending at the
                    // moment the near pass saturates.
                    farDelayed += countDeferred(sorted, nearLimit);
                    saturated = true;
                }
            }
        }
        for (AreaBuilder builder : sorted) {
            if (builder.distance <= nearLimit) continue;
            if (saturated) replacement.add(builder.key);
            else {
                scheduleBuilder(builder, changedIds, true, primer, true, false);
                if (getPendingCount() >= maxPendingBuilds) saturated = true;
            }
        }
        synchronized (LOCK) {
            rebuildQueue.addAll(replacement);
        }
    }

    public static void refreshSetAreas(IntSet changedIds, Set<Long> changedKeys)
    {
        refreshSetAreas(changedIds, changedKeys, null);
    }

    /**
     * Like refreshAreas but limited to the given keys and to builders already marked dirty. It
     * adds to the existing queue instead of replacing it.
     */
    public static void refreshSetAreas(IntSet changedIds, Set<Long> changedKeys, TexturePrimer primer)
    {
        if (changedIds == null || changedKeys == null || changedKeys.isEmpty()) return;
        if (TextureAssetManager.isForceFullEvictionPending()) { forceFullSkip++; return; }
        if (isSuspended()) return;
        HashMap<Long, AreaBuilder> builders = areaMap(true, changedKeys);
        if (builders.isEmpty()) return;
        ArrayList<AreaBuilder> sorted = new ArrayList<AreaBuilder>();
        for (AreaBuilder builder : builders.values()) {
            if (builder != null && builder.dirty) sorted.add(builder);
        }
        if (sorted.isEmpty()) return;
        sortBuilders(sorted);
        if (XyrenWorldRenderer.isRefreshNeeded()) {
            for (AreaBuilder builder : sorted) queueBuilder(builder);
            return;
        }
        float nearLimit = nearRadius();
        boolean saturated = false;
        for (AreaBuilder builder : sorted) {
            if (builder.distance > nearLimit) continue;
            if (saturated) {
                queueBuilder(builder);
                continue;
            }
            scheduleBuilder(builder, changedIds, false, primer, true, false);
            if (getPendingCount() >= maxPendingBuilds) {
                farDelayed += countDeferred(sorted, nearLimit);
                saturated = true;
            }
        }
        for (AreaBuilder builder : sorted) {
            if (builder.distance <= nearLimit) continue;
            if (saturated) {
                queueBuilder(builder);
                continue;
            }
            scheduleBuilder(builder, changedIds, true, primer, true, false);
            if (getPendingCount() >= maxPendingBuilds) saturated = true;
        }
    }

    /**
     * True when any registered area in scope, or any area at all when scope is null, is stale or
     * was last built for a different member count. A suspended client reports false.
     */
    static boolean anyAreaDirty(Set<Long> scope)
    {
        if (isSuspended()) return false;
        synchronized (LOCK) {
            for (AreaEntry entry : areas.values()) {
                if (entry == null || (scope != null && !scope.contains(entry.key))) continue;
                if (entry.needsRebuild()) return true;
            }
            return false;
        }
    }

    /**
     * Lod-2 areas may rebuild only on frames divisible by 10; other lods on any frame. Example:
     * frame 123 defers a lod-2 rebuild, and frame 130 allows it.
     */
    private static boolean shouldRebuildNow(int lod)
    {
        int interval = rebuildInterval(lod);
        if (interval <= 1) return true;
        return XyrenWorldRenderer.getFrame() % interval == 0;
    }

    private static int rebuildInterval(int lod)
    {
        if (lod == 2) return CADENCE_TICKS;
        return 1;
    }

    /**
     * Nearest first by squared distance, then by key; null entries sort last.
     */
    private static void sortBuilders(ArrayList<AreaBuilder> builders)
    {
        Collections.sort(builders, new Comparator<AreaBuilder>() {
            @Override
            public int compare(AreaBuilder a, AreaBuilder b) {
                if (a == b) return 0;
                if (a == null) return 1;
                if (b == null) return -1;
                int result = Float.compare(a.distanceSq, b.distanceSq);
                if (result != 0) return result;
                return Long.compare(a.key, b.key);
            }
        });
    }

    private static String describeObjectManager()
    {
        return Client.objectManager == null ? "null" : Client.objectManager.describePending();
    }

    private static String describeLoader()
    {
        return Client.sceneJob == null ? "null"
            : "(finished=" + Client.sceneJob.isFinished()
                + ",initPromotion=" + Client.sceneJob.isPromoted()
                + ",pendingVisual=" + Client.sceneJob.isPublishReady() + ")";
    }

    /**
     * Counts every call by reason but prints at most once a second, showing the counts gathered
     * since the previous line and a sample built from the call that prints. Values are taken from
     * the entry when present, else from the builder, and missing ones print as sentinels. The
     * counters are zeroed after printing.
     */
    private static void logStaticDiag(String reason, AreaBuilder builder, AreaEntry entry,
        StaticAreaMesh existing, String detail)
    {
        if (!diagnosticsEnabled) return;
        if ("empty-visible-zero".equals(reason)) emptyZeroCount++;
        else if (reason != null && reason.startsWith("far-lod2")) farLod2HiddenCount++;
        else if (reason != null && reason.startsWith("cold")) coldHiddenCount++;
        else if ("area-overflow-clear".equals(reason)) overflowClearCount++;
        else hiddenCount++;

        long now = System.currentTimeMillis();
        if (now - lastStaticDiagMillis < 1000L) return;
        long key = entry != null ? entry.key : builder != null ? builder.key : 0L;
        int originX = entry != null ? entry.originX : builder != null ? builder.originX : Integer.MIN_VALUE;
        int originY = entry != null ? entry.originY : builder != null ? builder.originY : Integer.MIN_VALUE;
        int plane = entry != null ? entry.plane : builder != null ? builder.plane : Integer.MIN_VALUE;
        int parent = entry != null ? entry.parentPlane : builder != null ? builder.parentPlane : Integer.MIN_VALUE;
        int lod = entry != null ? entry.lod : builder != null ? builder.lod : -1;
        int count = entry != null ? entry.members.size() : builder != null ? builder.count : -1;
        boolean ready = entry != null && entry.isReady();
        boolean dirty = entry != null && entry.isDirtyFor(count);
        lastDiagSample = "reason=" + reason
            + " key=" + key
            + " origin=(" + originX + "," + originY + ")"
            + " plane=" + plane
            + " parentPlane=" + parent
            + " lod=" + lod
            + " sources=" + count
            + " cached=" + (existing != null)
            + " cachedSources=" + (existing != null ? existing.getSourceCount() : -1)
            + " ready=" + ready
            + " cacheDirty=" + dirty
            + (detail != null && !detail.isEmpty() ? " " + detail : "");
        lastStaticDiagMillis = now;
        System.out.println("[StaticAreaDiag]"
            + " emptyZero=" + emptyZeroCount
            + " hidden=" + hiddenCount
            + " coldHidden=" + coldHiddenCount
            + " farLod2Hidden=" + farLod2HiddenCount
            + " overflowClears=" + overflowClearCount
            + " sample={" + lastDiagSample + "}"
            + " cache=" + getReadyMeshCount()
            + " activeAreas=" + getAreaCount()
            + " pending=" + getPendingCount()
            + " processMap=" + Client.processMap
            + " loader=" + describeLoader()
            + " objectManager=" + describeObjectManager()
            + " regionScreen=" + Client.sceneReady
            + " loadingStage=" + Client.loadStage
            + " base=(" + Client.baseX + "," + Client.baseY + ")"
            + " effectiveBase=(" + getBaseX() + "," + getBaseY() + ")"
            + " playerPlane=" + Client.plane);
        emptyZeroCount = 0;
        hiddenCount = 0;
        coldHiddenCount = 0;
        farLod2HiddenCount = 0;
        overflowClearCount = 0;
    }

    /**
     * Full tie-breaking order: distance, area column, area row, effective plane, lod rank, then
     * key. The same builders and focus therefore always give the same order.
     */
    private static ArrayList<AreaBuilder> sortedBuilders(HashMap<Long, AreaBuilder> map)
    {
        ArrayList<AreaBuilder> sorted = new ArrayList<AreaBuilder>(map.values());
        Collections.sort(sorted, new Comparator<AreaBuilder>() {
            @Override
            public int compare(AreaBuilder a, AreaBuilder b) {
                if (a == b) return 0;
                if (a == null) return 1;
                if (b == null) return -1;
                int cmp = Float.compare(a.distanceSq, b.distanceSq);
                if (cmp != 0) return cmp;
                cmp = Integer.compare(floorEighth(a.originX), floorEighth(b.originX));
                if (cmp != 0) return cmp;
                cmp = Integer.compare(floorEighth(a.originY), floorEighth(b.originY));
                if (cmp != 0) return cmp;
                cmp = Integer.compare(effectivePlane(a), effectivePlane(b));
                if (cmp != 0) return cmp;
                cmp = Integer.compare(lodRank(a.lod), lodRank(b.lod));
                if (cmp != 0) return cmp;
                return Long.compare(a.key, b.key);
            }
        });
        return sorted;
    }

    private static int floorEighth(int value)
    {
        return Math.floorDiv(value, AREA_SIZE);
    }

    /**
     * Uses parentPlane unless it holds the Integer.MIN_VALUE sentinel.
     */
    private static int effectivePlane(AreaBuilder builder)
    {
        return builder.parentPlane != Integer.MIN_VALUE ? builder.parentPlane : builder.plane;
    }

    /**
     * Ranks lods 1, 2 and 4 first, in that order; any other lod ranks after them by value.
     */
    private static int lodRank(int lod)
    {
        if (lod == 1) return 0;
        if (lod == 2) return 1;
        if (lod == 4) return 2;
        return 3 + lod;
    }

    public static void processPending(IntSet changedIds)
    {
        processPendingBuilds(changedIds, null);
    }

    /**
     * Drains rebuildQueue into free build slots. The loop runs at most as many times as the queue
     * held on entry; each pass polls keys until one has buildable members, then schedules it
     * outside LOCK. Keys whose area is gone or has no buildable members are dropped, not put back.
     */
    public static void processPendingBuilds(IntSet changedIds, TexturePrimer primer)
    {
        if (TextureAssetManager.isForceFullEvictionPending()) { forceFullSkip++; return; }
        if (isSuspended()) return;

        float nearLimit = nearRadius();
        int total;
        synchronized (LOCK) {
            total = rebuildQueue.size();
        }
        for (int iteration = 0; iteration < total; ++iteration) {
            AreaBuilder selected;
            synchronized (LOCK) {
                // Checked under LOCK on every pass because scheduleBuilder fills slots; a full
                // pending map ends the drain with the remaining keys still queued.
                if (pendingBuilds.size >= maxPendingBuilds) return;
                selected = null;
                Long queued;
                while ((queued = rebuildQueue.poll()) != null) {
                    AreaEntry entry = areas.get(queued);
                    if (entry == null || entry.members.isEmpty()) continue;
                    AreaBuilder builder = new AreaBuilder(entry, true);
                    if (!builder.reused) {
                        for (int i = 0; i < entry.members.size(); i++) {
                            AreaMember member = entry.members.get(i);
                            if (member != null && member.model != null
                                && member.model.vertexCount > 0 && member.model.triangleCount > 0) {
                                builder.addMember(member);
                            }
                        }
                    }
                    if (builder.count > 0) {
                        selected = builder;
                        break;
                    }
                }
            }
            if (selected == null) return;
            // retainOnFull is true, so a lod-2 area held back by the cadence goes back onto the
            // queue.
            scheduleBuilder(selected, changedIds, selected.distance > nearLimit,
                primer, true, false);
        }
    }

    public static void markAreas(Set<Long> changed, int rawX, int rawY, int plane)
    {
        markAreas(changed, rawX, rawY, plane, getBaseX(), getBaseY());
    }

    /**
     * Adds all three layer keys of the tile's area on one plane; raw coordinates are relative to
     * bx and by.
     */
    public static void markAreas(Set<Long> changed, int rawX, int rawY, int plane, int bx, int by)
    {
        if (changed == null) return;
        long tileX = bx + rawX;
        long tileY = by + rawY;
        for (int layer : LAYER_BITS) {
            changed.add(areaKey(tileX, tileY, plane, layer));
        }
    }

    /**
     * Checks all 12 keys, 4 planes times 3 layer kinds, of the area that holds the tile.
     */
    public static boolean containsAreaAt(Set<Long> changed, int rawX, int rawY, int bx, int by)
    {
        if (changed == null || changed.isEmpty()) return false;
        long tileX = bx + rawX;
        long tileY = by + rawY;
        for (int plane = 0; plane < 4; plane++) {
            for (int mask : LAYER_BITS) {
                if (changed.contains(areaKey(tileX, tileY, plane, mask))) return true;
            }
        }
        return false;
    }

    /**
     * Empties the registered members of the area for each layer bit set in bits and marks it
     * dirty. Only bits 1, 2 and 4 are examined, so bits 5 clears layers 1 and 4.
     */
    public static void invalidateAreaBits(int plane, int rawX, int rawY, int bits)
    {
        if (bits == 0 || rawX < 0 || rawY < 0 || plane < 0 || isSuspended()) return;
        long tileX = getBaseX() + rawX;
        long tileY = getBaseY() + rawY;
        synchronized (LOCK) {
            for (int mask : LAYER_BITS) {
                if ((bits & mask) != 0) clearAreaBits(areaKey(tileX, tileY, plane, mask));
            }
        }
    }

    /**
     * Same key selection as invalidateAreaBits, but it only records the keys instead of clearing
     * anything.
     */
    static void collectAreaBits(Set<Long> changed, int plane, int rawX, int rawY, int bits)
    {
        if (changed == null || bits == 0 || rawX < 0 || rawY < 0 || plane < 0 || isSuspended()) return;
        long tileX = getBaseX() + rawX;
        long tileY = getBaseY() + rawY;
        for (int mask : LAYER_BITS) {
            if ((bits & mask) != 0) changed.add(areaKey(tileX, tileY, plane, mask));
        }
    }

    /**
     * Returns null for invalid input, while suspended, or when no layer of the area is registered.
     * Otherwise it gives the answer for the last registered layer in order 1, 2, 4: true when that
     * entry has a draw tile whose opacity, the target alpha set by buildTile, is at least 0.75.
     */
    public static Boolean areaReadyAt(int plane, int rawX, int rawY)
    {
        if (rawX < 0 || rawY < 0 || plane < 0 || isSuspended()) return null;
        long tileX = getBaseX() + rawX;
        long tileY = getBaseY() + rawY;
        Boolean result = null;
        synchronized (LOCK) {
            for (int mask : LAYER_BITS) {
                AreaEntry entry = areas.get(areaKey(tileX, tileY, plane, mask));
                if (entry != null) result = entry.tile != null && entry.tile.opacity >= 0.75f;
            }
        }
        return result;
    }

    /**
     * Requires LOCK. The revision only moves when the area had members before the reset.
     */
    private static void clearAreaBits(long key)
    {
        AreaEntry entry = areas.get(key);
        if (entry == null) return;
        boolean hadVisible = !entry.members.isEmpty();
        entry.reset(true);
        if (hadVisible) {
            sourceClears++;
            bumpRevision();
        }
    }

    private static void scheduleBuilder(AreaBuilder builder, IntSet changedIds, boolean deferred, TexturePrimer primer, boolean retainOnFull, boolean recover)
    {
        scheduleBuilder(builder, changedIds, deferred, primer, retainOnFull, recover, false);
    }

    /**
     * Starts an async geometry build for one area, or declines. Checks come in order: global
     * blockers, an empty builder, an up-to-date mesh, a far lod-2 area without a mesh, an
     * identical pending build, the lod-2 cadence, and a full pending map. Then textures are
     * prepared, a pool slot is reserved and the PendingBuild is registered before submission.
     * Quiet builds never enqueue on refusal and never add to changedIds.
     */
    private static void scheduleBuilder(AreaBuilder builder, IntSet changedIds, boolean deferred, TexturePrimer primer, boolean retainOnFull, boolean recover, boolean quiet)
    {
        if (TextureAssetManager.isForceFullEvictionPending()) {
            forceFullSkip++;
            if (!quiet) queueBuilder(builder);
            return;
        }
        if (isSuspended()) {
            if (!quiet) queueBuilder(builder);
            return;
        }
        if (XyrenWorldRenderer.isRefreshNeeded()) {
            if (!quiet) queueBuilder(builder);
            return;
        }
        if (builder.count < 1 || builder.members == null || builder.members.isEmpty()) return;

        synchronized (LOCK) {
            StaticAreaMesh ready = readyMeshes.get(builder.key);
            AreaEntry entryRef = areas.get(builder.key);
            StaticAreaMesh current = entryRef != null ? entryRef.resolveMesh(ready) : ready;
            // A matching mesh on an entry that is not dirty needs no build.
            if (current != null && current.matchesBuilder(builder) && !builder.dirty) return;
            PendingBuild rebuild = pendingBuilds.get(builder.key);
            if (deferred && builder.lod == 2 && current == null
                && builder.distance > lodRadius()) {
                farDelayed++;
                return;
            }
            // A pending build with the same hash and count already covers this state. A different
            // pending build is left running, and this call is refused and queued by the per-key
            // check further down.
            if (rebuild != null && rebuild.hash == builder.hash
                && rebuild.count == builder.count) return;
            if (current != null && !shouldRebuildNow(builder.lod)) {
                lod2CadenceDelayed++;
                // Queued only when retainOnFull is set; otherwise the area waits until another
                // resolve asks for it.
                if (retainOnFull && !rebuildQueue.contains(builder.key)) rebuildQueue.add(builder.key);
                return;
            }
            if (pendingBuilds.size >= maxPendingBuilds) {
                statFull++;
                if (!quiet) queueBuilder(builder);
                return;
            }
        }

        // Textures are prepared outside LOCK.
        IntSet usedIds = new IntSet(8);
        for (int i = 0; i < builder.members.size(); i++) {
            TerrainGeometry.addUsedIndices(builder.members.get(i).model, usedIds);
        }
        if (usedIds.size > 0) {
            int[] ids = toIntArray(usedIds);
            // For normal builds the used texture ids go into changedIds and the primer runs. If
            // priming moved the atlas revision, the builder's texture key and hash are recomputed
            // so the job's signatures match the new layout.
            Runnable ensure = () -> {
                if (!quiet) for (int id : ids) changedIds.add(id);
                if (primer != null) {
                    int before = TextureAssetManager.getWallFirstAtlas().getRevision();
                    primer.prime(usedIds);
                    if (TextureAssetManager.getWallFirstAtlas().getRevision() != before) builder.rehash();
                }
            };
            // A quiet build goes ahead only if the atlas can run the preparation on already loaded
            // textures and every id is resident afterwards; otherwise it is dropped without
            // queueing.
            if (quiet) {
                if (!TextureAssetManager.getWallFirstAtlas().runPreloaded(ids, ensure)
                    || !TextureAssetManager.getWallFirstAtlas().areResident(ids)) return;
            } else {
                ensure.run();
            }
        }

        // The job copies the builder's members into its own array now, so later changes to the
        // entry do not reach this build.
        GeometryJob job = GeometryJob.of(builder);
        synchronized (LOCK) {
            if (quiet) {
                // Checked again under the lock because state may have changed while textures were
                // prepared.
                for (PendingBuild pending : pendingBuilds.values()) {
                    if (pending.asyncBuild) return;
                }
            }
            if (pendingBuilds.get(builder.key) != null
                || pendingBuilds.size >= maxPendingBuilds) {
                statFull++;
                if (!quiet) queueBuilder(builder);
                return;
            }
            AreaEntry entry = areas.get(builder.key);
            // The area may have been evicted in the meantime; nothing is queued then.
            if (entry == null) return;
            long loaderKey = TextureAssetManager.modelLoaderPool.staticKey(builder.key);
            boolean reserved = quiet
                ? TextureAssetManager.modelLoaderPool.reserveLowPriority(loaderKey)
                : TextureAssetManager.modelLoaderPool.reserve(loaderKey);
            if (!reserved) {
                statFull++;
                if (!quiet) queueBuilder(builder);
                return;
            }
            final PendingBuild pending = new PendingBuild(builder.key, builder.hash, builder.count, loaderKey, entry);
            pending.asyncBuild = quiet;
            StaticAreaMesh previous = entry.resolveMesh(readyMeshes.get(builder.key));
            // A live, matching mesh that was never retired is handed to the job, so buildGeometry
            // can reuse it when the digest is unchanged.
            if (previous != null && previous.matchesBuilder(builder) && previous.lastUsedGeneration < 0L) {
                job.previous = previous;
            }
            // Registered before submission so that a fast completion or discard finds this exact
            // PendingBuild.
            pendingBuilds.put(builder.key, pending);
            try {
                TextureAssetManager.modelLoaderPool.submit(loaderKey, new TextureAssetManager.ModelLoaderPool.Job<BuiltGeometry>(job, builder.hash, "MODEL_AREA") {
                    @Override
                    protected BuiltGeometry build() {
                        return buildGeometry(job);
                    }

                    @Override
                    protected boolean install(BuiltGeometry geometry) {
                        return completeBuild(pending, geometry);
                    }

                    @Override
                    protected void onDiscard(TextureAssetManager.ModelLoaderPool.DiscardReason reason, Throwable error) {
                        StaticAreaMesh.onDiscard(pending, reason, error);
                    }
                });
                // Only while the entry is still the one in the map. markBuilt records the count
                // being built and clears stale, so later resolves do not ask for the same state
                // again; a failed build marks it dirty again. Unless this is a recovery build or a
                // mesh is already shown, ready is cleared as well.
                if (areas.get(builder.key) == entry) {
                    boolean retainedVisible = entry.resolveMesh(readyMeshes.get(builder.key)) != null;
                    if (!recover && !retainedVisible) entry.markResolved();
                    entry.markBuilt(builder.count);
                }
                if (builder.dirty) forcedRebuild++;
                statQueued++;
                if (deferred) farQueued++;
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    private static void queueBuilder(AreaBuilder builder)
    {
        if (builder == null) return;
        synchronized (LOCK) {
            if (!rebuildQueue.contains(builder.key)) rebuildQueue.add(builder.key);
        }
    }

    /**
     * Counts far builders with members whose area is neither built nor pending.
     */
    private static int countDeferred(ArrayList<AreaBuilder> builders, float nearLimit)
    {
        int count = 0;
        for (int i = 0; i < builders.size(); i++) {
            AreaBuilder builder = builders.get(i);
            if (builder.count < 1 || builder.members == null || builder.members.isEmpty()) continue;
            if (builder.distance > nearLimit && !isBuiltOrPending(builder)) count++;
        }
        return count;
    }

    /**
     * Uses findLive, which may adopt the map's mesh into the entry.
     */
    private static boolean isBuiltOrPending(AreaBuilder builder)
    {
        synchronized (LOCK) {
            if (findLive(builder.key) != null) return true;
            return pendingBuilds.get(builder.key) != null;
        }
    }

    /**
     * Example: view distance 64 gives 15 + 8 = 23, which stays 23 after clamping to 20..60; times
     * 0.25 is 5.75, rounded to 6, so the radius is 36. The clamp keeps the result between 35 and
     * 45.
     */
    private static float nearRadius()
    {
        return 30f + Math.round(Math.round(clampRange(15f + Math.round(viewDistance() * 0.125f), 20f, 60f)) * 0.25f);
    }

    /**
     * The smaller of farRadius and half the view distance plus 32. Example with view distance 64:
     * baseRadius is round(32 + 20) = 52, farRadius 84, so lodRadius is min(84, 64) = 64.
     */
    static float lodRadius()
    {
        return Math.min(farRadius(), Client.getViewDistance() * 0.5f + 32f);
    }

    private static float farRadius()
    {
        return baseRadius() + 32f;
    }

    private static float baseRadius()
    {
        return Math.round(viewDistance() * 0.5f + 4f + 16f);
    }

    private static int viewDistance()
    {
        return Client.getViewDistance();
    }

    private static float clampRange(float value, float min, float max)
    {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * Diagnostics only. Throttled to one line every 2 s while builds are outstanding and every 10
     * s once settled (nothing pending, something rendered). A settled state whose count hash
     * equals the previous settled line is not printed again. Each eligible area is classified
     * once, as ready, stale, dirty, pending, pending under another signature, or waiting, and
     * weighted by its source count.
     */
    private static void logCoverage(ArrayList<TerrainTile> input, HashMap<Long, AreaBuilder> builders, int outputCount, int rendered, int checked)
    {
        if (!diagnosticsEnabled) return;

        long now = System.currentTimeMillis();

        int pending = getPendingCount();
        int ready = getReadyMeshCount();
        boolean settled = pending == 0 && rendered > 0 && checked > 0;
        // Hash of the seven counts, used only to notice that nothing changed since the last line.
        long publishHash = mixHash(mixHash(mixHash(mixHash(mixHash(mixHash(mixHash(1469598103934665603L,
            input.size()), outputCount), builders.size()), rendered), checked), pending), ready);
        if (settled && lastCoverageFar && publishHash == lastCoverageHash) return;
        long interval = settled ? 10_000L : 2_000L;
        if (now - lastCoverageLogMillis < interval) return;
        lastCoverageHash = publishHash;
        lastCoverageFar = settled;
        lastCoverageLogMillis = now;
        int eligibleSources = 0;
        int rejectedNull = 0;
        int rejectedArea = 0;
        int rejectedTransient = 0;
        int rejectedBaked = 0;
        int rejectedDynamic = 0;
        int rejectedTile = 0;
        int rejectedAlphaTarget = 0;
        int rejectedAlphaOverride = 0;
        int rejectedScale = 0;
        int rejectedEmpty = 0;
        int singletonSources = 0;
        int readySources = 0;
        int pendingSources = 0;
        int queuedSources = 0;
        int queueableSources = 0;
        int farDelayedSources = 0;
        int cadenceDelayedSources = 0;
        int staleReadySources = 0;
        int dirtyReadySources = 0;
        int keyMismatchSources = 0;
        int lod1 = 0;
        int lod2 = 0;
        int lod4 = 0;
        float minDistance = Float.MAX_VALUE;
        float maxDistance = 0f;
        HashSet<Long> seenKeys = new HashSet<Long>();
        for (int i = 0; i < input.size(); i++) {
            TerrainTile tile = input.get(i);
            switch (classifyTile(tile)) {
                case 0:
                    eligibleSources++;
                    switch (sourceKind(tile)) {
                        case 2: lod2++; break;
                        case 4: lod4++; break;
                        default: lod1++; break;
                    }
                    long key = tileKey(tile);
                    AreaBuilder builder = builders.get(key);
                    // seenKeys makes each area count once, even though many tiles share it.
                    if (builder == null || !seenKeys.add(key)) break;
                    minDistance = Math.min(minDistance, builder.distance);
                    maxDistance = Math.max(maxDistance, builder.distance);
                    if (builder.count < 1) {
                        singletonSources += builder.count;
                        break;
                    }
                    synchronized (LOCK) {
                        StaticAreaMesh live = findLive(builder.key);
                        PendingBuild rebuild = pendingBuilds.get(builder.key);
                        if (live != null) {
                            if (live.matchesBuilder(builder) && !builder.dirty) readySources += builder.count;
                            else if (builder.dirty) dirtyReadySources += builder.count;
                            else staleReadySources += builder.count;
                        } else if (rebuild != null && rebuild.count == builder.count
                            && rebuild.hash == builder.hash) {
                            pendingSources += builder.count;
                        } else if (rebuild != null) {
                            keyMismatchSources += builder.count;
                        } else {
                            queuedSources += builder.count;
                            if (builder.lod == 2 && builder.distance > nearRadius()) farDelayedSources += builder.count;
                            else if (!shouldRebuildNow(builder.lod)) cadenceDelayedSources += builder.count;
                            else queueableSources += builder.count;
                        }
                    }
                    break;
                case 1:
                    rejectedNull++;
                    break;
                case 2:
                    rejectedArea++;
                    break;
                case 3:
                    rejectedTransient++;
                    break;
                case 4:
                    rejectedBaked++;
                    break;
                case 5:
                    rejectedDynamic++;
                    break;
                case 6:
                    rejectedTile++;
                    break;
                case 7:
                    rejectedAlphaTarget++;
                    break;
                case 8:
                    rejectedAlphaOverride++;
                    break;
                case 9:
                    rejectedScale++;
                    break;
                case 10:
                    rejectedEmpty++;
                    break;
                default:
                    break;
            }
        }

        if (minDistance == Float.MAX_VALUE) minDistance = 0f;
        System.out.println("[StaticAreaMesh] coverage raw=" + input.size()
            + " published=" + outputCount
            + " base=(" + Client.baseX + "," + Client.baseY + ")"
            + " pending=(" + Client.shiftX + "," + Client.shiftY + ")"
            + " effectiveBase=(" + getBaseX() + "," + getBaseY() + ")"
            + " eligible=" + eligibleSources
            + " buckets=" + builders.size()
            + " packedAreas=" + rendered
            + " packedSources=" + checked
            + " readySources=" + readySources
            + " staleReadySources=" + staleReadySources
            + " dirtyReadySources=" + dirtyReadySources
            + " pendingSources=" + pendingSources
            + " waitingSources=" + queuedSources
            + " waitingBreakdown=queueable:" + queueableSources
            + ",farLod2:" + farDelayedSources
            + ",cadenceLod2:" + cadenceDelayedSources
            + " singletonSources=" + singletonSources
            + " signatureMissSources=" + keyMismatchSources
            + " lodSources=1:" + lod1 + ",2:" + lod2 + ",4:" + lod4
            + " dist=" + String.format(Locale.US, "%.1f..%.1f", minDistance, maxDistance)
            + " ineligible(null=" + rejectedNull
            + " area=" + rejectedArea
            + " transient=" + rejectedTransient
            + " baked=" + rejectedBaked
            + " dynamic=" + rejectedDynamic
            + " tile=" + rejectedTile
            + " alphaTarget=" + rejectedAlphaTarget
            + " alphaOverride=" + rejectedAlphaOverride
            + " scale=" + rejectedScale
            + " empty=" + rejectedEmpty
            + ")");
    }

    /**
     * Returns 0 for tiles eligible for merging, otherwise a code from 1 to 10 for the first test
     * that fails, which logCoverage counts. The tests in order: no model, terrain data, local
     * vertices, overlay, selected or special object, missing grid position, opacity under 0.999, a
     * LOD distance set, non-unit scale, empty model. A null tile yields code 1 before any field is
     * read.
     */
    private static int classifyTile(TerrainTile tile)
    {
        if (tile == null || tile.model == null) return 1;
        if (tile.hasTerrainData()) return 2;
        if (tile.hasLocalVertices()) return 3;
        if (tile.hasOverlay()) return 4;
        if (tile.selected || isSpecialObject(tile)) return 5;
        if (tile.gridX == Integer.MIN_VALUE || tile.gridY == Integer.MIN_VALUE
            || tile.plane == Integer.MIN_VALUE) return 6;
        if (tile.opacity < 0.999f) return 7;
        if (tile.lodDistance >= 0f) return 8;
        if (!isUnitScale(tile.scaleX) || !isUnitScale(tile.scaleY)
            || !isUnitScale(tile.scaleZ)) return 9;
        if (tile.model.vertexCount <= 0 || tile.model.triangleCount <= 0) return 10;
        return 0;
    }

    public static void requestClear()
    {
        requestClearWithReason("manual");
    }

    /**
     * Only records the request; the next tick performs the clear. Several requests before a tick
     * collapse into one clear that keeps the last reason.
     */
    public static void requestClearWithReason(String reason)
    {
        clearReason = reason == null || reason.isEmpty() ? "unknown" : reason;
        clearPending = true;
    }

    /**
     * Cancels every in-flight build, marks every non-empty area dirty and queues it, leaving
     * current meshes in place until replacements install. Pool cancellation happens after LOCK is
     * released.
     */
    public static void rebuildAll(String reason)
    {
        String source = reason == null || reason.isEmpty() ? "unknown" : reason;
        int marked = 0, pending;
        ArrayList<Long> releasable;
        synchronized (LOCK) {
            pending = pendingBuilds.size;
            releasable = drainPending();
            rebuildQueue.clear();
            touchedAreaKeys.clear();
            for (LongMap.Entry<AreaEntry> item : areas.entries()) {
                AreaEntry entry = item.value;
                if (entry == null || entry.members.isEmpty()) continue;
                entry.markDirty();
                if (!rebuildQueue.contains(entry.key)) rebuildQueue.add(entry.key);
                marked++;
            }
            if (marked > 0 || pending > 0) bumpRevision();
        }
        releaseKeys(releasable);
        if (marked > 0 || pending > 0) {
            System.out.println("[StaticAreaMesh] rebuild reason=" + source
                + " activeAreas=" + marked + " pending=" + pending);
        }
    }

    /**
     * Uses the player tile rather than the roof focus, with baseRadius as the limit. Areas within
     * it are marked dirty and queued; areas beyond it have their meshes retired and are removed.
     * Pending builds are left running, and a build whose area was removed is counted as orphaned
     * when it completes, because its entry is gone.
     */
    public static void revalidateScene(String reason)
    {
        String source = reason == null || reason.isEmpty() ? "unknown" : reason;
        float limit = baseRadius();
        float maxDistanceSq = limit * limit;
        int focusX = getFocusTileX(), focusY = getFocusTileY();
        long now = System.currentTimeMillis();
        int marked = 0, removed = 0, retired = 0, pending;
        synchronized (LOCK) {
            pending = pendingBuilds.size;
            Iterator<LongMap.Entry<AreaEntry>> it = areas.entries().iterator();
            while (it.hasNext()) {
                LongMap.Entry<AreaEntry> item = it.next();
                AreaEntry entry = item.value;
                if (entry == null) {
                    long key = item.key;
                    it.remove();
                    touchedAreaKeys.remove(key);
                    rebuildQueue.remove(key);
                    removed++;
                    continue;
                }
                // squaredDistance returns MAX_VALUE without a local player, so in that case every
                // area is removed.
                if (squaredDistance(entry.originX, entry.originY, focusX, focusY) <= maxDistanceSq) {
                    entry.markDirty();
                    if (!entry.members.isEmpty() && !rebuildQueue.contains(entry.key)) {
                        rebuildQueue.add(entry.key);
                    }
                    marked++;
                    continue;
                }
                StaticAreaMesh ready = readyMeshes.remove(entry.key);
                if (retireMesh(ready)) retired++;
                // The entry's own mesh can differ from the map's. Both are retired, and the
                // identity check avoids handling one mesh twice.
                if (entry.mesh != ready && retireMesh(entry.mesh)) retired++;
                touchedAreaKeys.remove(entry.key);
                rebuildQueue.remove(entry.key);
                it.remove();
                removed++;
            }
            if (marked > 0 || removed > 0) bumpRevision();
            lastEvictionMillis = now;
        }
        if (marked > 0 || removed > 0 || pending > 0) {
            System.out.println("[StaticAreaMesh] sceneRevalidate reason=" + source
                + " marked=" + marked + " retiredAreas=" + removed
                + " retiredMeshes=" + retired + " pendingPreserved=" + pending);
        }
    }

    /**
     * A pending clear replaces the whole tick. Otherwise it releases retired meshes that are now
     * free and runs eviction, unless a refresh is needed; in that case the eviction timer is
     * pushed forward instead.
     */
    static void tick()
    {
        if (clearPending) {
            String reason = clearReason;
            clearPending = false;
            clearReason = null;
            clearAll(reason);
            return;
        }
        synchronized (LOCK) {
            releaseRetiredMeshes();
        }
        if (XyrenWorldRenderer.isRefreshNeeded()) {
            touchTime();
            return;
        }
        evictStale(false);
    }

    private static void touchTime()
    {
        lastEvictionMillis = System.currentTimeMillis();
    }

    public static int getReadyMeshCount()
    {
        synchronized (LOCK) {
            return readyMeshes.size;
        }
    }

    public static int getPendingCount()
    {
        synchronized (LOCK) {
            return pendingBuilds.size;
        }
    }

    /**
     * Returns the keys touched since the last call and clears the set; with none touched it
     * returns a new empty set.
     */
    static HashSet<Long> drainTouchedKeys()
    {
        synchronized (LOCK) {
            if (touchedAreaKeys.isEmpty()) return new HashSet<Long>(0);
            HashSet<Long> result = new HashSet<Long>(touchedAreaKeys);
            touchedAreaKeys.clear();
            return result;
        }
    }

    public static int getMaxPending()
    {
        return maxPendingBuilds;
    }

    public static void preloadTiles(ArrayList<TerrainTile> floorRenderables)
    {
        if (floorRenderables == null || floorRenderables.isEmpty()) return;
        registerTiles(floorRenderables);
    }

    public static StaticAreaSnapshot snapshotFor(List<TerrainTile> sources) {
        return buildSnapshot(sources, Collections.emptySet());
    }

    public static long[] getGeometryCacheStats() {
        return TerrainGeometry.FrozenGeometryCache.getStats();
    }

    public static StaticAreaSnapshot buildSnapshot(List<TerrainTile> renderables,
        Set<Long> changedKeys) {
        return buildSnapshotImpl(renderables, changedKeys, null);
    }

    /**
     * Builds again from the previous snapshot's frozen geometry. It returns null unless every tile
     * matches a frozen member of the previous snapshot by stable key, object id and signature, and
     * the resulting member count and key set equal the previous ones. Only a still-valid snapshot
     * built fully frozen qualifies.
     */
    public static StaticAreaSnapshot reuseSnapshot(StaticAreaSnapshot previous,
        List<TerrainTile> renderables, Set<Long> changedKeys) {
        if (previous == null || !previous.isTextured() || !previous.isValid()) return null;
        return buildSnapshotImpl(renderables, changedKeys, previous);
    }

    /**
     * Builds detached AreaEntry copies for all candidate tiles without touching the live maps;
     * installSnapshots later swaps them in. Global texture state is read at the start and compared
     * at the end, and any change in between returns null. Frozen geometry is created per model
     * within min(8 MiB, max heap / 128) bytes, and the snapshot can be digested only when every
     * member received frozen geometry.
     */
    private static StaticAreaSnapshot buildSnapshotImpl(List<TerrainTile> renderables,
        Set<Long> changedKeys, StaticAreaSnapshot previous) {
        boolean textured = TrigTables.texturesEnabled;
        boolean hasLighting = Client.lightingLevel > 0;
        long textureRevision = TrigTables.getTextureRevision();
        WeakReference<int[]> paletteRef = new WeakReference<int[]>(TrigTables.colorPalette);
        WeakReference<TextureDef[]> texDefsRef = new WeakReference<TextureDef[]>(TextureDef.defs);
        Map<Long, AreaEntry> snapshots = new LinkedHashMap<Long, AreaEntry>();
        Set<Long> keys = new LinkedHashSet<Long>();
        if (changedKeys != null) keys.addAll(changedKeys);
        if (renderables != null)
            for (TerrainTile tile : renderables)
                if (isCandidate(tile)) keys.add(tileKey(tile));

        // Budget registered with the frozen-geometry cache. Example: 10 keys and 100 tiles
        // register 4096 + 10240 + 51200 = 65536 bytes. If registration fails, nothing is frozen,
        // and reusing a previous snapshot becomes impossible.
        long memoryBudget = 4096L + 1024L * keys.size()
            + 512L * (renderables == null ? 0 : renderables.size());
        Object cacheToken = new Object();
        if (!TerrainGeometry.FrozenGeometryCache.tryRegister(cacheToken, memoryBudget, 0L))
            cacheToken = null;
        if (previous != null && cacheToken == null) return null;
        IdentityHashMap<RenderModel, TerrainGeometry.FrozenGeometry> frozenByModel = new IdentityHashMap<RenderModel, TerrainGeometry.FrozenGeometry>();
        IdentityHashMap<TerrainGeometry.FrozenGeometry, Boolean> frozenReferenced = new IdentityHashMap<TerrainGeometry.FrozenGeometry, Boolean>();
        long usedBytes = 0L;
        int size = 0;
        boolean allFrozen = cacheToken != null;
        long maxBytes = Math.min(8L * 1024L * 1024L, Runtime.getRuntime().maxMemory() / 128L);

        if (renderables != null) {
            for (TerrainTile tile : renderables) {
                if (!isCandidate(tile)) continue;
                long key = tileKey(tile);
                keys.add(key);
                AreaEntry entry = snapshots.get(key);
                if (entry == null) {
                    entry = new AreaEntry(key, tile);
                    snapshots.put(key, entry);
                }
                // Each model is frozen at most once. Tiles sharing a model share one frozen copy,
                // which frozenReferenced counts only once in usedBytes.
                TerrainGeometry.FrozenGeometry frozen = frozenByModel.get(tile.model);
                if (previous != null) {
                    AreaEntry oldEntry = previous.areas.get(key);
                    AreaMember old = oldEntry == null ? null
                        : oldEntry.objectMap.get(stableKey(tile));
                    if (old == null || old.frozen == null || old.objectId != tile.objectId
                        || old.hash != AreaMember.packSignature(tile, pixelX(tile), pixelY(tile)))
                        return null;
                    frozen = old.frozen;
                } else if (cacheToken != null && !frozenByModel.containsKey(tile.model)) {
                    long remaining = Math.max(0L, maxBytes - usedBytes);
                    if (TerrainGeometry.FrozenGeometry.estimateSize(tile.model) <= remaining)
                        frozen = TerrainGeometry.FrozenGeometry.create(tile.model, textured);
                    // The estimate is checked before creation and the real size after it; a copy
                    // larger than the remaining budget is dropped, and the model is remembered as
                    // unfrozen so it is not tried again.
                    if (frozen != null && frozen.getEstimatedSize() > maxBytes - usedBytes) frozen = null;
                    frozenByModel.put(tile.model, frozen);
                }
                if (frozen != null && frozenReferenced.put(frozen, Boolean.TRUE) == null)
                    usedBytes += frozen.getEstimatedSize();
                allFrozen &= frozen != null;
                AreaMember member = new AreaMember(tile, frozen, cacheToken);
                AreaMember oldMember = entry.objectMap.get(member.key);
                // A repeated stable key replaces the earlier member in place and keeps its index,
                // so size counts distinct keys only.
                member.index = oldMember == null ? entry.members.size() : oldMember.index;
                entry.objectMap.put(member.key, member);
                if (oldMember == null) {
                    entry.members.add(member);
                    size++;
                } else entry.members.set(member.index, member);
                entry.radius = Math.max(entry.radius, radiusOf(tile));
                // Overflow empties the area and subtracts its members from size; the snapshot can
                // then no longer be digested.
                if (entry.members.size() >= MAX_AREA_MEMBERS) {
                    allFrozen = false;
                    size -= entry.members.size();
                    entry.reset(true);
                }
            }
        }
        if (previous != null && (size != previous.size || !keys.equals(previous.keys))) return null;
        if (textured != TrigTables.texturesEnabled || hasLighting != Client.lightingLevel > 0
            || textureRevision != TrigTables.getTextureRevision() || paletteRef.get() != TrigTables.colorPalette
            || texDefsRef.get() != TextureDef.defs) return null;
        // Each entry gets a cached builder with its hash already computed. The snapshot digest is
        // built from it, and after installation it lets builders skip recounting.
        for (AreaEntry entry : snapshots.values()) {
            AreaBuilder builder = new AreaBuilder(entry, true);
            for (AreaMember member : entry.members) builder.addMember(member);
            entry.cachedBuilder = builder;
        }
        try {
            StaticAreaSnapshot snapshot = new StaticAreaSnapshot(snapshots, keys, allFrozen,
                usedBytes, size, cacheToken, memoryBudget);
            if (!snapshot.isValid() || textureRevision != TrigTables.getTextureRevision()
                || paletteRef.get() != TrigTables.colorPalette)
                return null;
            return snapshot;
        } catch (IllegalStateException retiredToken) {
            return null;
        }
    }

    /**
     * Checks validity of every snapshot both before and inside LOCK, returning false with no
     * change if any has gone stale. For each key, an empty incoming area resets the live one;
     * otherwise the live entry adopts the snapshot's map and list by reference with shared set, so
     * its first later edit copies them. builtCount -1 and markDirty make every installed area
     * rebuild.
     */
    public static boolean installSnapshots(Collection<StaticAreaSnapshot> snapshots) {
        if (snapshots == null || snapshots.isEmpty()) return true;
        for (StaticAreaSnapshot snapshot : snapshots)
            if (snapshot == null || !snapshot.isValid()) return false;
        long started = System.nanoTime();
        synchronized (LOCK) {
            lastSyncNanos = System.nanoTime() - started;
            long area = System.nanoTime();
            for (StaticAreaSnapshot snapshot : snapshots)
                if (!snapshot.isValid()) return false;
            for (StaticAreaSnapshot s : snapshots) {
                for (Long snapshotKey : s.keys) {
                    AreaEntry incoming = s.areas.get(snapshotKey);
                    AreaEntry live = areas.get(snapshotKey);
                    if (incoming == null) {
                        if (live != null) live.reset(true);
                        continue;
                    }
                    if (live == null) {
                        live = new AreaEntry(incoming);
                        areas.put(snapshotKey, live);
                    }
                    // Adopted without copying; shared guards both containers from being changed
                    // through the live entry.
                    live.objectMap = incoming.objectMap;
                    live.members = incoming.members;
                    live.nextIndex = Math.max(incoming.nextIndex, incoming.members.size());
                    live.shared = true;
                    live.radius = incoming.radius;
                    live.cachedBuilder = incoming.cachedBuilder;
                    live.builtCount = -1;
                    live.markDirty();
                    sourceUpdates++;
                }
            }
            lastAreaNanos = 0L;
            lastMeshNanos = System.nanoTime() - area;
            lastFlushNanos = 0L;
            return true;
        }
    }

    /**
     * Applies an incremental change under one lock. It first clears the listed areas. With clears
     * and additions, it registers additions inside the cleared areas and removals outside them;
     * otherwise it registers the whole removals list. Both lists go through addObject, so tiles
     * leave an area only through the clearing step. Additions arriving with nothing to clear or
     * remove are ignored.
     */
    public static void applyUpdate(Set<Long> areasToClear, ArrayList<TerrainTile> removals, ArrayList<TerrainTile> additions) {
        if ((areasToClear == null || areasToClear.isEmpty()) && (removals == null || removals.isEmpty())) {
            lastSyncNanos = 0L;
            lastAreaNanos = 0L;
            lastMeshNanos = 0L;
            lastFlushNanos = 0L;
            return;
        }

        long start = System.nanoTime();
        synchronized (LOCK) {
            lastSyncNanos = System.nanoTime() - start;
            boolean dirty = areasToClear != null && !areasToClear.isEmpty();
            long phaseStart = System.nanoTime();
            if (areasToClear != null) for (Long key : areasToClear) if (key != null) clearAreaBits(key);
            lastAreaNanos = System.nanoTime() - phaseStart;
            phaseStart = System.nanoTime();
            if (dirty && additions != null && !additions.isEmpty()) {
                registerTilesFor(additions, areasToClear, true);
                lastMeshNanos = System.nanoTime() - phaseStart;
                phaseStart = System.nanoTime();
                registerTilesFor(removals, areasToClear, false);
                lastFlushNanos = System.nanoTime() - phaseStart;
            } else if (removals != null && !removals.isEmpty()) {
                lastMeshNanos = 0;
                phaseStart = System.nanoTime();
                registerTiles(removals);
                lastFlushNanos = System.nanoTime() - phaseStart;
            } else {
                lastMeshNanos = 0;
                lastFlushNanos = 0;
            }
        }
    }

    public static long getLastSyncNanos()
    {
        return lastSyncNanos;
    }

    public static long getLastAreaNanos()
    {
        return lastAreaNanos;
    }

    public static long getLastMeshNanos()
    {
        return lastMeshNanos;
    }

    public static long getLastFlushNanos()
    {
        return lastFlushNanos;
    }

    public static int getRevision()
    {
        return revision;
    }

    private static void bumpRevision()
    {
        revision++;
    }

    /**
     * Groups candidate tiles by area key in first-seen order and hashes each tile into its
     * builder. It then marks a builder dirty when its registered entry is stale or was built for
     * another count; unregistered areas stay not dirty.
     */
    private static HashMap<Long, AreaBuilder> buildAreaMap(ArrayList<TerrainTile> input, boolean capture)
    {
        HashMap<Long, AreaBuilder> map = new LinkedHashMap<Long, AreaBuilder>();
        for (int i = 0; i < input.size(); i++) {
            TerrainTile tile = input.get(i);
            if (!isCandidate(tile)) continue;
            long key = tileKey(tile);
            AreaBuilder builder = map.get(key);
            if (builder == null) map.put(key, builder = new AreaBuilder(key, tile, capture));
            builder.add(tile);
        }
        synchronized (LOCK) {
            for (AreaBuilder builder : map.values()) {
                AreaEntry entry = areas.get(builder.key);
                if (entry != null) builder.dirty = entry.isDirtyFor(builder.count);
            }
        }
        return map;
    }

    /**
     * Creates an entry on first sight and merges each tile into it; sourceUpdates counts the tiles
     * that added or changed a member.
     */
    private static void registerTiles(ArrayList<TerrainTile> source)
    {
        if (source == null || source.isEmpty()) return;
        synchronized (LOCK) {
            for (int i = 0; i < source.size(); i++) {
                TerrainTile tile = source.get(i);
                if (!isCandidate(tile)) continue;
                long key = tileKey(tile);
                AreaEntry entry = areas.get(key);
                if (entry == null) {
                    entry = new AreaEntry(key, tile);
                    areas.put(key, entry);
                }
                if (entry.addObject(tile)) sourceUpdates++;
            }
        }
    }

    /**
     * With include true it takes the tiles whose area key is in keys, with false the tiles outside
     * them.
     */
    private static void registerTilesFor(ArrayList<TerrainTile> source, Set<Long> keys, boolean include)
    {
        if (source == null || source.isEmpty() || keys == null || keys.isEmpty()) return;
        synchronized (LOCK) {
            for (int i = 0; i < source.size(); i++) {
                TerrainTile tile = source.get(i);
                if (!isCandidate(tile)) continue;
                long key = tileKey(tile);
                if (keys.contains(key) != include) continue;
                AreaEntry entry = areas.get(key);
                if (entry == null) {
                    entry = new AreaEntry(key, tile);
                    areas.put(key, entry);
                }
                if (entry.addObject(tile)) sourceUpdates++;
            }
        }
    }

    private static void addMissingBuilders(ArrayList<TerrainTile> source, HashMap<Long, AreaBuilder> builders, boolean capture)
    {
        if (source == null || source.isEmpty() || builders == null) return;
        for (int i = 0; i < source.size(); i++) {
            TerrainTile tile = source.get(i);
            if (!isCandidate(tile)) continue;
            long key = tileKey(tile);
            if (builders.get(key) != null) continue;
            AreaBuilder builder = new AreaBuilder(key, tile, capture);
            builders.put(key, builder);
            builder.add(tile);
        }
    }

    private static HashMap<Long, AreaBuilder> allAreaMap(boolean capture)
    {
        return areaMap(capture, null);
    }

    /**
     * Creates builders from registered areas, all of them or only those in ownedAreas, within
     * farRadius of the focus. With an owned set, an area that lost all members but still has a
     * mesh is kept as an empty builder, so the caller fades that mesh out. Members with empty
     * models are skipped, except that a reused cached builder keeps its stored totals.
     */
    private static HashMap<Long, AreaBuilder> areaMap(boolean capture, Set<Long> ownedAreas)
    {
        HashMap<Long, AreaBuilder> builders = new HashMap<Long, AreaBuilder>();
        if (ownedAreas != null && ownedAreas.isEmpty()) return builders;
        float limit = farRadius();
        float maxDistanceSq = limit * limit;
        synchronized (LOCK) {
            for (LongMap.Entry<AreaEntry> item : areas.entries()) {
                AreaEntry entry = item.value;
                if (entry == null || (ownedAreas != null && !ownedAreas.contains(entry.key))) continue;
                // An empty area keeps a builder only when specific keys were requested and a mesh
                // still exists for it.
                boolean retainDirtyMesh = entry.members.isEmpty() && ownedAreas != null
                    && entry.resolveMesh(readyMeshes.get(entry.key)) != null;
                if (entry.members.isEmpty() && !retainDirtyMesh) continue;
                AreaBuilder builder = new AreaBuilder(entry, capture);
                if (builder.distanceSq > maxDistanceSq) continue;
                if (!retainDirtyMesh && !builder.reused) for (int i = 0; i < entry.members.size(); i++) {
                    AreaMember member = entry.members.get(i);
                    if (member != null && member.model != null
                        && member.model.vertexCount > 0 && member.model.triangleCount > 0) {
                        builder.addMember(member);
                    }
                }
                if (builder.count <= 0 && !retainDirtyMesh) continue;
                builder.dirty = entry.isDirtyFor(builder.count);
                TerrainAtlas atlas = TextureAssetManager.getWallFirstAtlas();
                // The freshly counted builder is cached for reuse only when it covered every
                // member and the texture state is the one it recorded; reused builders are not
                // cached again.
                if (capture && !builder.reused && entry.cachedBuilder != null
                    && builder.count == entry.members.size()
                    && builder.textured == TrigTables.texturesEnabled
                    && builder.atlasGeneration == atlas.getGeneration()
                    && builder.atlasRevision == atlas.getRevision()) {
                    entry.cachedBuilder = builder;
                }
                builders.put(builder.key, builder);
            }
        }
        return builders;
    }

    private static boolean isCandidate(TerrainTile tile)
    {
        return classifyTile(tile) == 0;
    }

    static boolean isCandidateTile(TerrainTile tile)
    {
        return isCandidate(tile);
    }

    /**
     * Accepts only values strictly between 0.999 and 1.001.
     */
    private static boolean isUnitScale(float scale)
    {
        return scale > 0.999f && scale < 1.001f;
    }

    private static long tileKey(TerrainTile tile)
    {
        return areaKey(worldTileX(tile), worldTileY(tile), gridLevel(tile), sourceKind(tile));
    }

    /**
     * Uses gridW when it is set, otherwise the tile's plane.
     */
    private static int gridLevel(TerrainTile tile)
    {
        if (tile == null) return 0;
        return tile.gridW != Integer.MIN_VALUE ? tile.gridW : tile.plane;
    }

    static int gridLevelOf(TerrainTile tile)
    {
        return gridLevel(tile);
    }

    /**
     * At least 512; missing, non-finite or non-positive radii give 512.
     */
    private static float radiusOf(TerrainTile tile)
    {
        if (tile == null || !Float.isFinite(tile.clipRadius) || tile.clipRadius <= 0f) return 512f;
        return Math.max(512f, tile.clipRadius);
    }

    // upper 32 bits of the packed flags plus the tile offset inside the area
    private static long stableKey(TerrainTile tile)
    {
        int originX = originXOf(tile);
        int originY = originYOf(tile);
        long dx = worldTileX(tile) - originX;
        long dy = worldTileY(tile) - originY;
        // Example: a tile at offset (3, 5) within its area gets 3 + (5 << 16) in the low bits,
        // added to the flag bits above bit 32.
        return ((packedFlags(tile) >> 32) << 32) + dx + (dy << 16);
    }

    /**
     * Layer kind used in area keys: 2 when the kind field (bits 36 to 41) is at least 32 and the
     * bucket (bits 52 to 55) is 2, 4 when the bucket is 3, otherwise 1. animationKind adds 32 only
     * for static objects.
     */
    private static int sourceKind(TerrainTile tile)
    {
        long value = packedFlags(tile);
        long priority = (value >> 36) & 63L;
        long bucket = (value >> 52) & 15L;
        if (priority >= 32L && bucket == 2L) return 2;
        return bucket == 3L ? 4 : 1;
    }

    /**
     * Packs into one long: world x in 16 bits, world y in 16 bits, plane in 3 bits at 32,
     * animation kind in 6 bits at 36, tag bits 42 to 47 in place, tag bits 29 and 30 moved to 52,
     * and tag bits 50, 61, 62 and 63 in place.
     */
    private static long packedFlags(TerrainTile tile)
    {
        if (tile == null) return 0L;
        long flags = tile.tag;
        return (worldTileX(tile) & 65535L)
            + ((worldTileY(tile) & 65535L) << 16)
            + ((tile.plane & 7L) << 32)
            + ((animationKind(tile, flags)) << 36)
            + (((flags >> 42) & 63L) << 42)
            + (((flags >> 29) & 3L) << 52)
            + (flags & 0xE004000000000000L);
    }

    /**
     * The collision type, plus 32 when the object is static, kept within 6 bits.
     */
    private static long animationKind(TerrainTile tile, long flags)
    {
        int type = CollisionMap.typeOf(flags);
        if (isStaticObject(tile, type)) return (type + 32L) & 63L;
        return type & 63L;
    }

    /**
     * A static object needs a positive id, a decoration type (22 or 4 to 8) or type 10 or 11, and
     * a definition with no animation, no non-static flag and no actions. Decorations pass at that
     * point. Types 10 and 11 also need plane 0, a footprint of at most 9 tiles such as 3×3, an id
     * outside 3047 to 3076, and a cell that isStaticCell accepts.
     */
    private static boolean isStaticObject(TerrainTile tile, int type)
    {
        if (tile == null || tile.objectId <= 0) return false;
        boolean decoration = type == 22 || (type >= 4 && type <= 8);
        if (!decoration && type != 10 && type != 11) return false;
        ObjectDefinition timing = ObjectDefinition.forId(tile.objectId);
        if (timing == null || timing.animationId != -1 || timing.nonStatic
            || timing.hasActions) return false;
        if (decoration) return true;
        int span = Math.max(0, timing.sizeX) * Math.max(0, timing.sizeY);
        return tile.plane == 0 && span <= 9 && !isStaticRange(tile.objectId) && isStaticCell(tile);
    }

    /**
     * Only while decoration exclusion is on: static decoration-type objects then count as special,
     * and classifyTile rejects them with code 5.
     */
    private static boolean isSpecialObject(TerrainTile tile)
    {
        if (!CollisionMap.excludeDecorations || tile == null || tile.objectId <= 0) return false;
        int type = CollisionMap.typeOf(tile.tag);
        return type != 10 && type != 11 && isStaticObject(tile, type);
    }

    private static boolean isStaticRange(int objectId)
    {
        return objectId >= 3047 && objectId <= 3076;
    }

    /**
     * True whenever the floor data cannot be looked up. Otherwise true only when the cell has no
     * floor or its floor has a flat tile, a shaped tile or a wall.
     */
    private static boolean isStaticCell(TerrainTile tile)
    {
        if (tile == null || tile.plane == Integer.MIN_VALUE || tile.gridX == Integer.MIN_VALUE
            || tile.gridY == Integer.MIN_VALUE || Client.scene == null
            || Client.scene.tiles == null) return true;
        FloorInstance[][][] floors = Client.scene.tiles;
        if (tile.plane < 0 || tile.plane >= floors.length) return true;
        FloorInstance[][] planeLayer = floors[tile.plane];
        if (planeLayer == null || tile.gridX < 0 || tile.gridX >= planeLayer.length) return true;
        FloorInstance[] column = planeLayer[tile.gridX];
        if (column == null || tile.gridY < 0 || tile.gridY >= column.length) return true;
        FloorInstance floor = column[tile.gridY];
        return floor == null || floor.flatTile != null || floor.shapedTile != null || floor.wall != null;
    }

    /**
     * Rounds down to a multiple of 8. Example: -3 gives -8 and 13 gives 8.
     */
    private static int floorBy8(int value)
    {
        return Math.floorDiv(value, AREA_SIZE) * AREA_SIZE;
    }

    /**
     * A tile with a clip origin uses base plus clipX; otherwise its world tile is rounded down to
     * a multiple of 8.
     */
    private static int originXOf(TerrainTile tile)
    {
        return tile == null || tile.clipX == Integer.MIN_VALUE
            ? floorBy8(worldTileX(tile)) : getBaseX() + tile.clipX;
    }

    private static int originYOf(TerrainTile tile)
    {
        return tile == null || tile.clipY == Integer.MIN_VALUE
            ? floorBy8(worldTileY(tile)) : getBaseY() + tile.clipY;
    }

    // layer from bit 38, area x in bits 0-15, area y from bit 16, plane from bit 32
    private static long areaKey(long tileX, long tileY, long plane, long light)
    {
        // Example: tile (3205, 3218) on plane 0 with layer 1 gives 400 + (402 << 16) + (1 << 38).
        return (light << 38)
            + Math.floorDiv(tileX, AREA_SIZE)
            + (Math.floorDiv(tileY, AREA_SIZE) << 16)
            + (plane << 32);
    }

    /**
     * One frame's state step for an area, under LOCK. It refreshes visibility from roof and plane
     * rules, advances the fade, rewrites the draw tile and decides whether a rebuild is due. It
     * returns the mesh, the tile to draw (only with a mesh, members and visibility) and the tile
     * to publish for shadow and fade passes. Any rebuild is scheduled after the lock is released.
     */
    private static ResolvedArea resolveArea(AreaBuilder builder, IntSet changedIds, TexturePrimer primer, int bx, int by)
    {
        if (builder == null) return null;
        boolean far = builder.distance > nearRadius();
        boolean backgroundWork;
        ResolvedArea result;

        synchronized (LOCK) {
            AreaEntry entry = areas.get(builder.key);
            if (entry == null) return null;

            StaticAreaMesh compiled = entry.resolveMesh(readyMeshes.get(builder.key));
            entry.setVisible(entry.shouldShow());
            float fadeAlpha = entry.currentAlpha();
            float targetAlpha = entry.opacityTarget;
            TerrainTile compiledTile = entry.buildTile(compiled, fadeAlpha, targetAlpha, bx, by);
            boolean signatureMismatch = compiled != null && !compiled.matchesBuilder(builder);
            if (signatureMismatch) fallbacks++;
            boolean missing = compiled == null && builder.count > 0;
            boolean needsRebuild = missing || signatureMismatch || entry.isDirtyFor(builder.count);
            boolean backlog = XyrenWorldRenderer.isRefreshNeeded();
            boolean backgroundAllowed = XyrenWorldRenderer.shouldRefresh();
            // A rebuild is due when the area needs one and there is no refresh backlog, provided
            // the area is ready, background refresh is not allowed, or no mesh exists yet.
            // isAlphaStale(0) also forces it for an area whose alphaStamp is nonzero; markBuilt
            // resets that stamp to 0.
            boolean rebuild = (!backlog && needsRebuild && (entry.isReady() || !backgroundAllowed || missing)) || entry.isAlphaStale(0);
            boolean ready = entry.isReady();
            // ready reflects setVisible(shouldShow()) from above, so visible starts as whether the
            // roof and plane rules show the area.
            boolean visible = ready;
            boolean shadowEnabled = cachedSideEnabled();
            TerrainTile cachedTile = null;
            boolean cachedUpdated = false;
            String reason = compiled == null ? "cold-no-compiled-area" : null;

            // An area those rules hide may still have its tile published for the side pass, while
            // the player is outside both shading regions and needsFade holds.
            if (shadowEnabled
                && !entry.isReady() && builder.count > 0 && !TerrainShading.isPlayerInPrimaryRegion()
                && !TerrainShading.isPlayerInSecondaryRegion() && entry.needsFade(fadeAlpha)) {
                cachedTile = compiledTile;
                entry.applyLod(compiled, cachedTile, ready);
                cachedUpdated = true;
            }
            if (!visible) {
                // With the side pass off, a hidden area returns at once with no draw tile and no
                // rebuild.
                if (!shadowEnabled) {
                    if (diagnosticsEnabled) {
                        logStaticDiag("cold-side-pass-disabled", builder, entry, compiled,
                            "cacheDirty=" + rebuild + " alpha=" + fadeAlpha);
                    }
                    return new ResolvedArea(compiled, null, cachedTile);
                }
                // A hidden area with no rebuild due, or without members, returns once it is fully
                // faded in; otherwise its alpha snaps to 1 and resolution continues.
                if (!rebuild || builder.count <= 0) {
                    if (fadeAlpha >= 1.0f || !shadowEnabled) {
                        if (diagnosticsEnabled) {
                            logStaticDiag("cold-hidden-no-queue", builder, entry, compiled,
                                "cacheDirty=" + rebuild + " alpha=" + fadeAlpha);
                        }
                        return new ResolvedArea(compiled, null, cachedTile);
                    }
                    fadeAlpha = 1.0f;
                    entry.opacity = fadeAlpha;
                    compiledTile = entry.buildTile(compiled, fadeAlpha, targetAlpha, bx, by);
                }
            }
            // A far lod-2 area without a mesh is forced invisible at alpha 0 while it waits. Once
            // no rebuild is due, far lod-2 areas fade toward 0 and near ones toward 1, and a far
            // area at alpha 0.25 or below is not drawn.
            if (builder.lod == 2) {
                if (far && compiled == null) {
                    visible = false;
                    fadeAlpha = 0.0f;
                    targetAlpha = 0.0f;
                    entry.opacity = fadeAlpha;
                    entry.opacityTarget = targetAlpha;
                    compiledTile = entry.buildTile(compiled, fadeAlpha, targetAlpha, bx, by);
                    if (diagnosticsEnabled) {
                        logStaticDiag("far-lod2-preparing", builder, entry, compiled,
                            "distance=" + builder.distance);
                    }
                }
                if (!rebuild) {
                    targetAlpha = far ? 0.0f : 1.0f;
                    entry.opacityTarget = targetAlpha;
                    compiledTile = entry.buildTile(compiled, fadeAlpha, targetAlpha, bx, by);
                    if (far && fadeAlpha <= ALPHA_HIDE_LIMIT) {
                        visible = false;
                        reason = "far-lod2-alpha-hide";
                    }
                }
            } else {
                targetAlpha = 1.0f;
                entry.opacityTarget = targetAlpha;
                compiledTile = entry.buildTile(compiled, fadeAlpha, targetAlpha, bx, by);
            }
            // Clears ready after this resolve has used it; the next resolve sets it again through
            // setVisible.
            entry.markResolved();
            backgroundWork = rebuild && changedIds != null
                && builder.members != null && !builder.members.isEmpty();
            TerrainTile drawableTile = null;
            if (compiled != null && builder.count > 0 && visible) {
                drawableTile = compiledTile;
                if (!cachedUpdated && shadowEnabled && entry.needsFade(fadeAlpha)) {
                    cachedTile = compiledTile;
                    entry.applyLod(compiled, cachedTile, ready);
                }
            }
            if (builder.count > 0 && drawableTile == null && diagnosticsEnabled) {
                logStaticDiag(reason != null ? reason : "hidden-no-visible-transform", builder,
                    entry, compiled,
                    "readySnapshot=" + ready + " visibleSnapshot=" + visible
                        + " cacheDirty=" + rebuild + " alpha=" + fadeAlpha
                        + " alphaTarget=" + targetAlpha + " far=" + far);
            }
            result = new ResolvedArea(compiled, drawableTile, cachedTile);
        }
        // Scheduled with recover=true, so markResolved is not repeated when the job is submitted.
        if (backgroundWork) scheduleBuilder(builder, changedIds, far, primer, true, true);
        return result;
    }

    /**
     * For an area whose members are all gone but which still holds a mesh, it refreshes the draw
     * tile and then forces opacity to 0 so the old mesh stops showing. Without an entry or mesh,
     * or when members remain, it does nothing.
     */
    private static void clearEmptyArea(AreaBuilder builder, int bx, int by)
    {
        if (builder == null) return;
        synchronized (LOCK) {
            AreaEntry entry = areas.get(builder.key);
            StaticAreaMesh mesh = entry == null
                ? null : entry.resolveMesh(readyMeshes.get(builder.key));
            if (mesh == null || entry == null || !entry.members.isEmpty()) return;
            entry.setVisible(entry.shouldShow());
            float alpha = entry.currentAlpha();
            entry.buildTile(mesh, alpha, entry.opacityTarget, bx, by);
            if (diagnosticsEnabled) {
                logStaticDiag("empty-visible-zero", builder, entry, mesh,
                    "alphaBeforeZero=" + alpha + " alphaTarget=" + entry.opacityTarget);
            }
            entry.clearAlpha(mesh, bx, by);
        }
    }

    private static boolean cachedSideEnabled()
    {
        return Client.qualityLevel > 0 || Client.lightingLevel >= 2;
    }

    /**
     * May adopt the map's mesh into the entry through resolveMesh.
     */
    private static StaticAreaMesh findLive(long key)
    {
        AreaEntry entry = areas.get(key);
        if (entry == null) return readyMeshes.get(key);
        return entry.resolveMesh(readyMeshes.get(key));
    }

    /**
     * Runs on the loader pool. It returns null when frozen inputs became invalid or the atlas
     * revision moved during the build; completeBuild treats null as a failure and marks the area
     * dirty. When the digest equals the previous mesh's and that mesh is unchanged, it returns a
     * result without vertices that points at the mesh. Otherwise it generates 15 floats per
     * vertex, and a member that throws contributes nothing.
     */
    private static BuiltGeometry buildGeometry(GeometryJob job)
    {
        long started = System.nanoTime();

        if (!isSignatureCurrent(job.members)) return null;

        int atlasRevision = TextureAssetManager.getWallFirstAtlas().getRevision();
        byte[] nextSignature = null;
        try {
            // A digest failure only disables reuse; the build itself still proceeds.
            nextSignature = signatureOf(job);
        } catch (RuntimeException ignored) {
        }

        StaticAreaMesh current = job.previous;
        if (nextSignature != null && current != null && !current.repaired
            && !current.hideChanged
            && current.areaHash == job.hash
            && current.sourceCount == job.members.length
            && current.builtCount == current.sourceCount
            && Arrays.equals(nextSignature, current.signature)
            && atlasRevision == TextureAssetManager.getWallFirstAtlas().getRevision()
            && isSignatureCurrent(job.members)) {
            BuiltGeometry geometry = new BuiltGeometry(job, null, current.vertexCount, job.members.length,
                System.nanoTime() - started);
            geometry.signature = nextSignature;
            geometry.reuse = current;
            return geometry;
        }

        float[] data = null;
        int vertices;
        // Initial capacity assumes three vertices per triangle, with at least 64 vertices.
        FloatArray generated = new FloatArray(Math.max(64, job.triangles * 3) * 15);
        int builtMembers = 0;
        for (int i = 0; i < job.members.length; i++) {
            AreaMember member = job.members[i];
            if (member == null || member.model == null) continue;
            int start = generated.size;
            try {
                TerrainGeometry.appendTexturedFacesOffset(generated, member.model,
                    member.pixelX - job.pixelX, member.tileY, member.pixelZ - job.pixelY,
                    member.layer, 0, 0, TextureAssetManager.getWallFirstAtlas(), job.textured, null,
                    member.index);
                // A member counts as built when it emitted vertices or its model is capturable.
                // installGeometry rejects the whole build unless every member counts, so one
                // failing member keeps the old mesh in place.
                if (generated.size > start || TerrainGeometry.isCapturable(member.model)) builtMembers++;
            } catch (Throwable ignored) {
                // Rolling back the size discards the failed member's partial output, keeping the
                // stream made of whole 15-float vertices.
                generated.size = start;
            }
        }
        vertices = generated.size / 15;
        if (vertices > 0) {
            // The backing array is used directly when exactly full; otherwise it is trimmed to the
            // used size.
            data = generated.size == generated.items.length
                ? generated.items : Arrays.copyOf(generated.items, generated.size);
        }
        if (atlasRevision != TextureAssetManager.getWallFirstAtlas().getRevision()
            || !isSignatureCurrent(job.members)) return null;
        BuiltGeometry built = new BuiltGeometry(job, data, vertices, builtMembers,
            System.nanoTime() - started);
        built.signature = nextSignature;
        return built;
    }

    /**
     * Digests every input that affects the vertices. It returns null when any member is missing,
     * dynamic, baked, valid for mesh use or animated, which disables reuse for the whole area. A
     * member contributes its frozen geometry when present, otherwise its live model.
     */
    private static byte[] signatureOf(GeometryJob job) {
        for (AreaMember member : job.members) {
            if (member == null || member.model == null || member.model.dynamic
                || member.model.bakedSource != null || member.model.isValidForMesh()
                || member.model.isAnimated()) return null;
        }
        TerrainGeometry.GeometryDigest digest = new TerrainGeometry.GeometryDigest();
        digest.putLong(job.hash);
        digest.putInt(job.pixelX);
        digest.putInt(job.pixelY);
        digest.putInt(job.plane);
        digest.putInt(job.lod);
        digest.putInt(job.textured ? 1 : 0);
        digest.putInt(job.underwater ? 1 : 0);
        digest.putInt(job.parentPlane);
        digest.putInt(Float.floatToRawIntBits(job.radius));
        digest.putInt(job.transparent ? 1 : 0);
        digest.putInt(Float.floatToRawIntBits(job.nearFade));
        digest.putInt(job.priority);
        digest.putInt(Float.floatToRawIntBits(job.farFade));
        for (AreaMember member : job.members) {
            digest.putLong(member.hash);
            digest.putInt(member.index);
            digest.putInt(member.pixelX);
            digest.putInt(member.tileY);
            digest.putInt(member.pixelZ);
            digest.putInt(member.layer);
            digest.putInt(TrigTables.SINE[member.layer & 2047]);
            digest.putInt(TrigTables.COSINE[member.layer & 2047]);
            if (member.frozen != null) member.frozen.writeTo(digest, job.textured);
            else TerrainGeometry.writeGeometry(digest, member.model, job.textured);
        }
        return digest.finish();
    }

    /**
     * Install callback from the pool. A result for a PendingBuild that is no longer registered is
     * ignored. A result whose key and hash match goes to installGeometry. Anything else marks the
     * still-current entry dirty and requeues it, except for quiet builds. Retired meshes are
     * released while the lock is still held.
     */
    private static boolean completeBuild(PendingBuild pending, BuiltGeometry geometry)
    {
        long startedNanos = System.nanoTime();
        boolean installed = false;
        synchronized (LOCK) {
            if (pendingBuilds.get(pending.key) != pending) return false;
            pendingBuilds.remove(pending.key);
            if (geometry != null && geometry.key == pending.key && geometry.hash == pending.hash) {
                buildNanos += geometry.elapsedNanos;
                installed = installGeometry(pending, geometry);
            } else {
                AreaEntry entry = areas.get(pending.key);
                if (entry == pending.area) {
                    entry.markDirty();
                    if (!pending.asyncBuild && !rebuildQueue.contains(pending.key)) rebuildQueue.add(pending.key);
                }
                else orphanDropped++;
                statFailed++;
            }
            releaseRetiredMeshes();
        }
        if (installed) uploadNanos += System.nanoTime() - startedNanos;
        reportStats();
        return installed;
    }

    /**
     * Same bookkeeping as a failed completion, except that cancellations are not counted as
     * failures.
     */
    private static void onDiscard(PendingBuild pending, TextureAssetManager.ModelLoaderPool.DiscardReason reason, Throwable error) {
        synchronized (LOCK) {
            if (pendingBuilds.get(pending.key) != pending) return;
            pendingBuilds.remove(pending.key);
            AreaEntry entry = areas.get(pending.key);
            if (entry == pending.area) {
                entry.markDirty();
                if (!pending.asyncBuild && !rebuildQueue.contains(pending.key)) rebuildQueue.add(pending.key);
            }
            if (reason != TextureAssetManager.ModelLoaderPool.DiscardReason.CANCELED) {
                statFailed++;
                if (error != null) System.err.println("[StaticAreaMesh] pooled " + reason + " key=" + pending.key + ": " + error);
            }
        }
        reportStats();
    }

    /**
     * Requires LOCK. Results with no sources, no built members, missing vertices, partial output
     * or stale texture state are rejected and the area marked dirty. If the area changed during
     * the build but every built member still exists with the same hash, the result is installed
     * and the area stays dirty for a follow-up build. A reuse result keeps the existing GPU mesh
     * and swaps in the new member array; otherwise a new mesh is uploaded and the old ones are
     * retired.
     */
    private static boolean installGeometry(PendingBuild pending, BuiltGeometry geometry)
    {
        AreaEntry entry = areas.get(geometry.key);
        if (entry == null || entry != pending.area) {
            orphanDropped++;
            return false;
        }
        if (geometry.sourceCount <= 0 || geometry.builtCount <= 0
            || (geometry.vertexCount > 0 && geometry.vertices == null && geometry.reuse == null)) {
            entry.markDirty();
            statEmpty++;
            return false;
        }

        if (geometry.builtCount != geometry.sourceCount) {
            entry.markDirty();
            partialSourceMiss += geometry.sourceCount - geometry.builtCount;
            return false;
        }

        if (!isSignatureCurrent(geometry)) {
            entry.markDirty();
            statFailed++;
            return false;
        }

        // True when the entry's current buildable members no longer have the count and hash this
        // build was made from.
        boolean resnapshot = !matchesArea(geometry, entry);
        if (resnapshot) {
            for (AreaMember source : geometry.members) {
                AreaMember live = entry.objectMap.get(source.key);
                if (live == null || live.hash != source.hash) {
                    entry.markDirty();
                    return false;
                }
            }
        }
        if (geometry.reuse != null) {
            StaticAreaMesh current = geometry.reuse;
            // Reuse needs the same member sequence by model, key and hash, and this exact mesh
            // still live, never retired, not repaired and not edited by hiding.
            if (!resnapshot && sourcesMatch(geometry, entry) && current.lastUsedGeneration < 0L
                && entry.resolveMesh(readyMeshes.get(geometry.key)) == current
                && !current.repaired && !current.hideChanged) {
                current.members = geometry.members;
                current.lightDirty = false;
                current.lightFingerprint = Integer.MIN_VALUE;
                entry.markBuilt(geometry.sourceCount);
                touchedAreaKeys.add(geometry.key);
                geometryReused++;
                if (geometryReused <= 4L || geometryReused % 64L == 0L) {
                    System.out.println("[StaticAreaMesh] geometryReused total=" + geometryReused
                        + " sources=" + geometry.sourceCount + " vertices=" + geometry.vertexCount);
                }
                return true;
            }
            entry.markDirty();
            return false;
        }
        if (resnapshot) entry.markDirty();
        Mesh mesh = null;
        try {
            // A build with zero vertices installs a wrapper whose Mesh is null, which getMesh then
            // returns as null.
            if (geometry.vertexCount > 0) {
                mesh = TextureAssetManager.createWorldMesh(geometry.vertexCount);
                mesh.setVertices(geometry.vertices, 0, geometry.vertices.length);
                // With auto-bind off, libGDX leaves binding to the caller around each draw.
                mesh.setAutoBind(false);
            }
        } catch (RuntimeException error) {
            if (mesh != null) TextureAssetManager.disposeWorldMesh(mesh);
            entry.markDirty();
            statFailed++;
            System.err.println("[StaticAreaMesh] upload failed key=" + geometry.key + ": " + error);
            return false;
        }

        StaticAreaMesh previous = readyMeshes.get(geometry.key);
        StaticAreaMesh oldMesh = entry.mesh;
        // Both the map's mesh and the entry's own are retired, not disposed; disposal waits for
        // releaseRetiredMeshes.
        retireMesh(previous);
        if (oldMesh != previous) retireMesh(oldMesh);
        StaticAreaMesh compiled = new StaticAreaMesh(geometry, mesh);
        readyMeshes.put(geometry.key, compiled);
        entry.setMesh(compiled);
        if (resnapshot) resnapshotInstalled++;
        touchedAreaKeys.add(geometry.key);
        bumpRevision();
        statInstalled++;
        return true;
    }

    /**
     * Hashes each used material id together with its current atlas layer, in order, so the value
     * changes when a material moves to another layer.
     */
    private static long textureSignature(RenderModel model, boolean textured)
    {
        long signature = 1469598103934665603L;
        TerrainAtlas atlas = TextureAssetManager.getWallFirstAtlas();
        for (int materialId : TerrainGeometry.getUsedMaterialIndices(model, textured)) {
            signature = mixHash(mixHash(signature, materialId), atlas.layerOf(materialId));
        }
        return signature;
    }

    /**
     * Stale when texturing was toggled, the atlas generation changed, frozen inputs expired, or
     * the summed texture signatures differ from the builder's textureKey, which catches layer
     * moves.
     */
    private static boolean isSignatureCurrent(BuiltGeometry geometry)
    {
        if (geometry.textured != TrigTables.texturesEnabled
            || geometry.atlasGeneration != TextureAssetManager.getWallFirstAtlas().getGeneration()
            || !isSignatureCurrent(geometry.members)) return false;
        long keySum = 0L;
        for (AreaMember member : geometry.members) {
            keySum += textureSignature(member.model, geometry.textured);
        }
        return keySum == geometry.keySum;
    }

    private static boolean isSignatureCurrent(AreaMember[] members) {
        for (AreaMember member : members) {
            if (member != null && member.frozen != null && !member.frozen.isValid()) return false;
        }
        return true;
    }

    /**
     * Counts the entry's current buildable members again and compares count and hash with what was
     * built.
     */
    private static boolean matchesArea(BuiltGeometry geometry, AreaEntry entry)
    {
        if (geometry == null || entry == null) return false;
        AreaBuilder current = new AreaBuilder(entry, true);
        if (!current.reused) for (int i = 0; i < entry.members.size(); i++) {
            AreaMember member = entry.members.get(i);
            if (member != null && member.model != null
                && member.model.vertexCount > 0 && member.model.triangleCount > 0) {
                current.addMember(member);
            }
        }
        return current.count == geometry.sourceCount && current.hash == geometry.hash;
    }

    /**
     * Compares the entry's buildable members pairwise, in order, with the built member array, and
     * requires both to end together.
     */
    private static boolean sourcesMatch(BuiltGeometry geometry, AreaEntry entry)
    {
        int cursor = 0;
        for (AreaMember member : entry.members) {
            if (member == null || member.model == null || member.model.vertexCount <= 0
                || member.model.triangleCount <= 0) continue;
            if (cursor >= geometry.members.length) return false;
            AreaMember old = geometry.members[cursor++];
            if (old.model != member.model || old.key != member.key
                || old.hash != member.hash) return false;
        }
        return cursor == geometry.members.length;
    }

    /**
     * Requires LOCK. Empties pendingBuilds and returns the loader keys so the caller can cancel
     * them after leaving the lock. Callbacks for these builds later find no match and are ignored.
     */
    private static ArrayList<Long> drainPending()
    {
        ArrayList<Long> keys = new ArrayList<Long>(pendingBuilds.size);
        for (PendingBuild pending : pendingBuilds.values()) {
            if (pending != null) keys.add(pending.loaderKey);
        }
        pendingBuilds.clear();
        return keys;
    }

    private static void releaseKeys(ArrayList<Long> keys)
    {
        for (int i = 0; i < keys.size(); i++) {
            TextureAssetManager.modelLoaderPool.cancel(keys.get(i));
        }
    }

    /**
     * Retires every mesh and forgets every area and pending build. Meshes still referenced by
     * lastPublished, or not yet covered by minRetainedStamp, stay in retiredMeshes for a later
     * release.
     */
    private static void clearAll(String reason)
    {
        ArrayList<Long> keys;
        int pending, retired = 0;
        synchronized (LOCK) {
            pending = pendingBuilds.size;
            keys = drainPending();
            touchedAreaKeys.clear();
            for (StaticAreaMesh mesh : readyMeshes.values()) if (retireMesh(mesh)) retired++;
            for (AreaEntry entry : areas.values()) if (entry != null && retireMesh(entry.mesh)) retired++;
            readyMeshes.clear();
            areas.clear();
            bumpRevision();
            releaseRetiredMeshes();
        }
        releaseKeys(keys);
        lastEvictionMillis = System.currentTimeMillis();
        System.out.println("[StaticAreaMesh] clear reason=" + reason
            + " retired=" + retired + " pending=" + pending);
    }

    /**
     * Every 500 ms, or at once when forced, removes areas and ready meshes farther than farRadius
     * from the focus, retiring meshes and bumping the revision for each removal. When forced, or
     * when there is no focus (distance is then MAX_VALUE), everything is removed.
     */
    private static void evictStale(boolean force)
    {
        long now = System.currentTimeMillis();
        if (!force && now - lastEvictionMillis < EVICT_INTERVAL_MILLIS) return;
        lastEvictionMillis = now;
        int retired = 0, unloaded = 0;
        float limit = farRadius();
        float maxDistanceSq = limit * limit;
        synchronized (LOCK) {
            Iterator<LongMap.Entry<AreaEntry>> it = areas.entries().iterator();
            while (it.hasNext()) {
                AreaEntry entry = it.next().value;
                if (entry != null && !force && !(entry.distanceSq() > maxDistanceSq)) continue;
                if (entry != null && retireMesh(entry.mesh)) retired++;
                it.remove();
                unloaded++;
                bumpRevision();
            }
            Iterator<LongMap.Entry<StaticAreaMesh>> meshIterator = readyMeshes.entries().iterator();
            while (meshIterator.hasNext()) {
                StaticAreaMesh mesh = meshIterator.next().value;
                if (mesh == null) {
                    meshIterator.remove();
                    continue;
                }
                if (!force && !(distanceSqToFocus(mesh.originX, mesh.originY) > maxDistanceSq)) continue;
                if (retireMesh(mesh)) retired++;
                meshIterator.remove();
                bumpRevision();
            }
            releaseRetiredMeshes();
        }
        if ((retired > 0 || unloaded > 0) && now - lastEvictLogMillis >= 5000L) {
            lastEvictLogMillis = now;
            System.out.println("[StaticAreaMesh] evict meshes=" + retired
                + " activeAreas=" + unloaded + " remaining=" + getReadyMeshCount()
                + " force=" + force);
        }
    }

    /**
     * Requires LOCK. Stamps the mesh with the current scene generation, never lowering an earlier
     * stamp, and adds it to the list once; returns true only on that first addition. Wrappers
     * without a GPU mesh are ignored.
     */
    private static boolean retireMesh(StaticAreaMesh mesh) {
        if (mesh == null || mesh.mesh == null) return false;
        mesh.lastUsedGeneration = Math.max(mesh.lastUsedGeneration,
            XyrenWorldRenderer.getSceneGeneration());
        if (retiredMeshes.contains(mesh)) return false;
        retiredMeshes.add(mesh);
        return true;
    }

    /**
     * Requires LOCK. Disposes a retired mesh only once its stamp is at or below minRetainedStamp
     * and nothing still points to it. Example: a mesh retired at generation 12 while the stamp is
     * 10 waits until onAtlasChanged raises the stamp to at least 12.
     */
    private static void releaseRetiredMeshes() {
        Iterator<StaticAreaMesh> it = retiredMeshes.iterator();
        while (it.hasNext()) {
            StaticAreaMesh mesh = it.next();
            if (mesh == null || mesh.mesh == null) {
                it.remove();
                continue;
            }
            if (mesh.lastUsedGeneration <= minRetainedStamp && !isReferenced(mesh)) {
                TextureAssetManager.disposeWorldMesh(mesh.mesh);
                it.remove();
            }
        }
    }

    /**
     * Raises the release stamp and drops the published list, whose tiles may point at old meshes.
     * It then points each entry's tile at that entry's current mesh and releases whatever is now
     * free.
     */
    static void onAtlasChanged(long stamp) {
        synchronized (LOCK) {
            minRetainedStamp = Math.max(minRetainedStamp, stamp);
            lastPublished = new ArrayList<TerrainTile>(0);
            for (AreaEntry entry : areas.values()) if (entry != null) entry.syncTile();
            releaseRetiredMeshes();
        }
    }

    /**
     * Referenced means still held by the ready map, by the entry as its mesh or tile data, or by a
     * published tile.
     */
    private static boolean isReferenced(StaticAreaMesh mesh) {
        if (readyMeshes.get(mesh.areaKey) == mesh) return true;
        AreaEntry entry = areas.get(mesh.areaKey);
        if (entry != null && (entry.mesh == mesh || entry.tile != null && entry.tile.terrainData == mesh)) return true;
        ArrayList<TerrainTile> snapshot = lastPublished;
        for (int i = 0; i < snapshot.size(); i++) {
            TerrainTile tile = snapshot.get(i);
            if (tile != null && tile.terrainData == mesh) return true;
        }
        return false;
    }

    /**
     * Prints at most once a second and only when some counter moved. With diagnostics off, only
     * failures and resnapshot or orphan counts are printed. Either way, all counters reset
     * afterwards.
     */
    private static void reportStats()
    {
        long now = System.currentTimeMillis();
        if (now - lastDiagMillis < 1000L) return;
        if (statQueued == 0 && statInstalled == 0 && statEmpty == 0 && statFailed == 0
            && statFull == 0 && resnapshotInstalled == 0 && orphanDropped == 0 && farDelayed == 0
            && farQueued == 0 && lod2CadenceDelayed == 0 && forcedRebuild == 0 && partialSourceMiss == 0
            && forceFullSkip == 0 && overflowClears == 0 && sourceUpdates == 0
            && sourceClears == 0 && repairs == 0) return;
        lastDiagMillis = now;
        if (repairs > 0) System.out.println("[StaticAreaMesh] retainedMaterialRepairs="
            + repairs + " " + repairReason);
        if (!diagnosticsEnabled) {
            if (statFailed > 0 || partialSourceMiss > 0 || statEmpty > 0) {
                System.err.println("[StaticAreaMesh] async failures=" + statFailed
                    + " partialSourceMiss=" + partialSourceMiss + " empty=" + statEmpty
                    + " pending=" + getPendingCount());
            }
            if (resnapshotInstalled > 0 || orphanDropped > 0) {
                System.out.println("[StaticAreaMesh] async resnapshotInstalled=" + resnapshotInstalled
                    + " orphanDropped=" + orphanDropped + " pending=" + getPendingCount());
            }
            resetCounters();
            return;
        }
        System.out.println("[StaticAreaMesh] async queued=" + statQueued
            + " installed=" + statInstalled
            + " base=(" + Client.baseX + "," + Client.baseY + ")"
            + " pending=(" + Client.shiftX + "," + Client.shiftY + ")"
            + " effectiveBase=(" + getBaseX() + "," + getBaseY() + ")"
            + " empty=" + statEmpty
            + " failed=" + statFailed
            + " resnapshotInstalled=" + resnapshotInstalled
            + " orphanDropped=" + orphanDropped
            + " full=" + statFull
            + " farQueued=" + farQueued
            + " farDelayed=" + farDelayed
            + " lod2CadenceDelayed=" + lod2CadenceDelayed
            + " forcedRebuild=" + forcedRebuild
            + " partialSourceMiss=" + partialSourceMiss
            + " forceFullEvictionSkip=" + forceFullSkip
            + " overflowClears=" + overflowClears
            + " cache=" + getReadyMeshCount()
            + " activeAreas=" + getAreaCount()
            + " sourceUpdates=" + sourceUpdates
            + " sourceClears=" + sourceClears
            + " fallbacks=" + fallbacks
            + " pending=" + getPendingCount()
            + " buildMs=" + buildNanos / 1_000_000L
            + " uploadMs=" + uploadNanos / 1_000_000L);
        resetCounters();
    }

    private static void resetCounters()
    {
        statQueued = 0;
        statInstalled = 0;
        statEmpty = 0;
        statFailed = 0;
        resnapshotInstalled = 0;
        orphanDropped = 0;
        statFull = 0;
        farQueued = 0;
        farDelayed = 0;
        lod2CadenceDelayed = 0;
        forcedRebuild = 0;
        partialSourceMiss = 0;
        forceFullSkip = 0;
        overflowClears = 0;
        sourceUpdates = 0;
        sourceClears = 0;
        fallbacks = 0;
        repairs = 0;
        buildNanos = 0;
        uploadNanos = 0;
    }

    public static int getAreaCount()
    {
        synchronized (LOCK) {
            return areas.size;
        }
    }

    /**
     * Counts non-empty areas whose mesh matches a builder freshly computed from all current
     * members, and which are not dirty. It reads entry.mesh directly and falls back to the map
     * without adopting.
     */
    public static int countReadyAreas()
    {
        synchronized (LOCK) {
            int ready = 0;
            for (AreaEntry entry : areas.values()) {
                if (entry == null || entry.members.isEmpty()) continue;
                StaticAreaMesh compiled = entry.mesh != null
                    ? entry.mesh : readyMeshes.get(entry.key);
                if (compiled == null) continue;
                AreaBuilder current = new AreaBuilder(entry, false);
                if (!current.reused) for (int i = 0; i < entry.members.size(); i++) {
                    AreaMember member = entry.members.get(i);
                    if (member != null) current.addMember(member);
                }
                if (!current.dirty && compiled.matchesBuilder(current)) ready++;
            }
            return ready;
        }
    }

    /**
     * True when every listed area that should be shown has an up-to-date mesh. Unregistered, empty
     * and hidden areas are skipped, as are lod-2 areas beyond nearRadius. An empty key set gives
     * true.
     */
    static boolean allAreasReady(Set<Long> keys)
    {
        synchronized (LOCK) {
            for (Long rawKey : keys) {
                AreaEntry entry = areas.get(rawKey);
                if (entry == null || entry.members.isEmpty() || !entry.shouldShow()
                    || entry.lod == 2 && entry.distanceSq() > nearRadius() * nearRadius()) continue;
                StaticAreaMesh mesh = entry.mesh != null ? entry.mesh : readyMeshes.get(entry.key);
                if (mesh == null) return false;
                AreaBuilder current = new AreaBuilder(entry, false);
                if (!current.reused) for (AreaMember member : entry.members) {
                    if (member != null) current.addMember(member);
                }
                if (current.dirty || !mesh.matchesBuilder(current)) return false;
            }
            return true;
        }
    }

    /**
     * One xor-then-multiply step on 64 bits; the multiplication wraps on overflow.
     */
    private static long mixHash(long hash, long value)
    {
        return (hash ^ value) * 1099511628211L;
    }

    /**
     * While the roof cache's plane view is active, its minimum roof x; otherwise the player's
     * world tile, where >> 7 divides the local position by 128, the same scale pixelX uses per
     * tile. Integer.MIN_VALUE without a player.
     */
    private static int getFocusX()
    {
        TerrainChunkCache roof = TextureAssetManager.terrainRenderer;
        if (roof.isPlaneVisible(XyrenWorldRenderer.getFrame())) return roof.getRoofMinX();
        return Client.localPlayer == null ? Integer.MIN_VALUE
            : getBaseX() + ((Client.localPlayer.x - 6) >> 7);
    }

    /**
     * Always the player's tile, ignoring the roof cache.
     */
    private static int getFocusTileX()
    {
        return Client.localPlayer == null ? Integer.MIN_VALUE : getBaseX() + ((Client.localPlayer.x - 6) >> 7);
    }

    private static int getFocusY()
    {
        TerrainChunkCache roof = TextureAssetManager.terrainRenderer;
        if (roof.isPlaneVisible(XyrenWorldRenderer.getFrame())) return roof.getRoofMinY();
        return Client.localPlayer == null ? Integer.MIN_VALUE : getBaseY() + ((Client.localPlayer.y - 6) >> 7);
    }

    private static int getFocusTileY()
    {
        return Client.localPlayer == null ? Integer.MIN_VALUE : getBaseY() + ((Client.localPlayer.y - 6) >> 7);
    }

    private static int getCutX()
    {
        TerrainChunkCache roof = TextureAssetManager.terrainRenderer;
        if (roof.isPlaneVisible(XyrenWorldRenderer.getFrame())) return roof.getCutWorldX();
        return Client.roofCutTileX < 0 ? Integer.MIN_VALUE : getBaseX() + Client.roofCutTileX;
    }

    private static int getCutY()
    {
        TerrainChunkCache roof = TextureAssetManager.terrainRenderer;
        if (roof.isPlaneVisible(XyrenWorldRenderer.getFrame())) return roof.getCutWorldY();
        return Client.roofCutTileY < 0 ? Integer.MIN_VALUE : getBaseY() + Client.roofCutTileY;
    }

    /**
     * Base minus the pending shift. All world and local conversions in this class go through it,
     * so a shift changes every computed key.
     */
    private static int getBaseX()
    {
        return Client.baseX - Client.shiftX;
    }

    private static int getBaseY()
    {
        return Client.baseY - Client.shiftY;
    }

    private static boolean isSuspended()
    {
        return Client.paused;
    }

    private static int worldTileX(TerrainTile tile)
    {
        return getBaseX() + tile.gridX;
    }

    private static int worldTileY(TerrainTile tile)
    {
        return getBaseY() + tile.gridY;
    }

    /**
     * Position in 1/128-tile units: the base tile shifted left by 7, plus the tile's local x.
     */
    private static int pixelX(TerrainTile tile)
    {
        return (getBaseX() << 7) + tile.tileX;
    }

    private static int pixelY(TerrainTile tile)
    {
        return (getBaseY() << 7) + tile.tileZ;
    }

    private static float distanceFrom(int tileX, int tileY)
    {
        float distanceSq = distanceSqToFocus(tileX, tileY);
        if (distanceSq == Float.MAX_VALUE) return Float.MAX_VALUE;
        return (float)Math.sqrt(distanceSq);
    }

    private static float distanceSqToFocus(int tileX, int tileY)
    {
        return squaredDistance(tileX, tileY, getFocusX(), getFocusY());
    }

    /**
     * Measures from the area center, origin plus 4 on each axis; MAX_VALUE without a focus.
     * Example: origin (3200, 3208) and focus (3210, 3210) give dx = -6 and dy = 2, so 40.
     */
    private static float squaredDistance(int tileX, int tileY, int focusX, int focusY)
    {
        if (focusX == Integer.MIN_VALUE || focusY == Integer.MIN_VALUE) return Float.MAX_VALUE;
        float centerX = tileX + 4f;
        float centerY = tileY + 4f;
        float dx = centerX - focusX;
        float dy = centerY - focusY;
        return dx * dx + dy * dy;
    }

    private static float distanceSqToCut(int tileX, int tileY)
    {
        int cutX = getCutX();
        int cutY = getCutY();
        if (cutX == Integer.MIN_VALUE || cutY == Integer.MIN_VALUE) return Float.MAX_VALUE;
        float centerX = tileX + 4f;
        float centerY = tileY + 4f;
        float dx = centerX - cutX;
        float dy = centerY - cutY;
        return dx * dx + dy * dy;
    }

    /**
     * Squared tile radius from 24 plus 0.002 times the cut radius, rounded. Example: a radius of
     * 1000 gives round(26) = 26, so 676.
     */
    private static float getMeshDistanceLimit()
    {
        TerrainChunkCache roof = TextureAssetManager.terrainRenderer;
        int distance = roof.isPlaneVisible(XyrenWorldRenderer.getFrame()) ? roof.getRoofCutRadius()
            : (Client.roofCutRadiusOverride > 0 ? Client.roofCutRadiusOverride : Client.roofCutRadiusDefault);
        int tiles = Math.round(24f + Math.max(0, distance) * 0.002f);
        return (float)tiles * tiles;
    }

    /**
     * Builds a fingerprint of an area's members: a sum, a rotated xor and a chained hash of member
     * signatures, plus texture key, count and triangles, together with merged display flags. hash
     * is the value compared with meshes and pending builds. With capture on, it also collects the
     * members for a job.
     */
    private static final class AreaBuilder
    {
        final long key;
        final int originX;
        final int originY;
        final int pixelX;
        final int pixelY;
        final int plane;
        final int parentPlane;
        final float radius;
        final int lod;
        final ArrayList<AreaMember> members;
        long hash = 1469598103934665603L;
        long sumKeys;
        long xorKeys;
        long chainHash = 1469598103934665603L;
        /**
         * Texture state captured at construction; a cached builder is reused only if it recorded
         * the same three values.
         */
        final boolean textured = TrigTables.texturesEnabled;
        final long atlasGeneration = TextureAssetManager.getWallFirstAtlas().getGeneration();
        final int atlasRevision = TextureAssetManager.getWallFirstAtlas().getRevision();
        boolean reused;
        long textureKey;
        int count;
        int triangles;
        boolean dirty;
        boolean transparent;
        boolean underwater;
        float nearFade;
        int priority;
        float farFade;
        float distance;
        float distanceSq;

        /**
         * Copies a cached builder's totals instead of counting again when the texture state
         * matches, and sets reused. Callers must then skip addMember, or members would be counted
         * twice.
         */
        AreaBuilder(AreaEntry existing, boolean capture)
        {
            this.key = existing.key;
            this.originX = existing.originX;
            this.originY = existing.originY;
            this.pixelX = existing.pixelX;
            this.pixelY = existing.pixelY;
            this.plane = existing.plane;
            this.parentPlane = existing.parentPlane;
            this.radius = existing.radius;
            this.lod = existing.lod;
            this.members = capture ? new ArrayList<AreaMember>(Math.max(1, existing.members.size())) : null;
            this.distanceSq = distanceSqToFocus(originX, originY);
            this.distance = distanceSq == Float.MAX_VALUE ? Float.MAX_VALUE : (float)Math.sqrt(distanceSq);
            this.dirty = existing.needsRebuild();
            hash = mixHash(hash, key);
            AreaBuilder cached = existing.cachedBuilder;
            if (cached != null && cached.textured == textured
                && cached.atlasGeneration == atlasGeneration
                && cached.atlasRevision == atlasRevision) {
                hash = cached.hash;
                sumKeys = cached.sumKeys;
                xorKeys = cached.xorKeys;
                chainHash = cached.chainHash;
                textureKey = cached.textureKey;
                count = cached.count;
                triangles = cached.triangles;
                transparent = cached.transparent;
                underwater = cached.underwater;
                nearFade = cached.nearFade;
                priority = cached.priority;
                farFade = cached.farFade;
                if (members != null) members.addAll(existing.members);
                reused = true;
            }
        }

        AreaBuilder(long key, TerrainTile tile, boolean capture)
        {
            this.key = key;
            this.originX = StaticAreaMesh.floorBy8(worldTileX(tile));
            this.originY = StaticAreaMesh.floorBy8(worldTileY(tile));
            this.pixelX = originX << 7;
            this.pixelY = originY << 7;
            this.plane = StaticAreaMesh.gridLevelOf(tile);
            this.parentPlane = plane;
            this.radius = radiusOf(tile);
            this.lod = sourceKind(tile);
            this.members = capture ? new ArrayList<AreaMember>(16) : null;
            this.distanceSq = distanceSqToFocus(originX, originY);
            this.distance = distanceSq == Float.MAX_VALUE ? Float.MAX_VALUE : (float)Math.sqrt(distanceSq);
            hash = mixHash(hash, key);
        }

        /**
         * Hashes a raw tile. Members created this way get consecutive indices from 0 within this
         * builder.
         */
        void add(TerrainTile tile)
        {
            count++;
            textureKey += textureSignature(tile.model, textured);
            triangles += Math.max(0, tile.model.triangleCount);
            long signature = AreaMember.packSignature(tile, StaticAreaMesh.pixelX(tile), StaticAreaMesh.pixelY(tile));
            sumKeys += signature;
            xorKeys ^= Long.rotateLeft(signature, (int)(signature & 63L));
            chainHash = mixHash(chainHash, signature);
            if (tile.transparent) {
                transparent = true;
                if (tile.nearFade > nearFade) nearFade = tile.nearFade;
            }
            underwater |= tile.underwater || XyrenWorldRenderer.isAlphaTextured(tile.model);
            priority |= tile.priority;
            if (tile.farFade > farFade) farFade = tile.farFade;
            hash = currentHash();
            if (members != null) {
                AreaMember m = new AreaMember(tile);
                m.index = members.size();
                members.add(m);
            }
        }

        /**
         * Same accumulation as add, but from an already registered member, keeping that member's
         * index.
         */
        void addMember(AreaMember member)
        {
            count++;
            textureKey += textureSignature(member.model, textured);
            triangles += Math.max(0, member.triangles);
            sumKeys += member.hash;
            xorKeys ^= Long.rotateLeft(member.hash, (int)(member.hash & 63L));
            chainHash = mixHash(chainHash, member.hash);
            if (member.transparent) {
                transparent = true;
                if (member.nearFade > nearFade) nearFade = member.nearFade;
            }
            underwater |= member.underwater;
            priority |= member.priority;
            if (member.farFade > farFade) farFade = member.farFade;
            hash = currentHash();
            if (members != null) members.add(member);
        }

        /**
         * Recomputes the texture key from the captured members after the atlas changed. Without
         * captured members, only the hash is recomputed from the old texture key.
         */
        void rehash() {
            if (members != null) {
                textureKey = 0L;
                for (AreaMember member : members) textureKey += textureSignature(member.model, textured);
            }
            hash = currentHash();
        }

        /**
         * Folds all totals in a fixed order; the chained hash makes member order matter, while the
         * sum and xor cover membership.
         */
        private long currentHash()
        {
            long current = 1469598103934665603L;
            current = mixHash(current, key);
            current = mixHash(current, textureKey);
            current = mixHash(current, textured ? 1L : 0L);
            current = mixHash(current, count);
            current = mixHash(current, triangles);
            current = mixHash(current, underwater ? 1L : 0L);
            current = mixHash(current, sumKeys);
            current = mixHash(current, xorKeys);
            current = mixHash(current, chainHash);
            return current;
        }
    }

    /**
     * Live registration state for one area: members by stable key plus their list order, the draw
     * tile and mesh, build bookkeeping (stale, builtCount) and the fade, where opacity moves
     * toward opacityTarget at most once per frame.
     */
    private static final class AreaEntry
    {
        final long key;
        final int originX;
        final int originY;
        final int pixelX;
        final int pixelY;
        final int plane;
        final int parentPlane;
        float radius;
        final int lod;
        LongMap<AreaMember> objectMap = new LongMap<AreaMember>();
        ArrayList<AreaMember> members = new ArrayList<AreaMember>();
        int nextIndex;
        /**
         * True while objectMap and members are the very objects of a snapshot; any edit copies
         * them first.
         */
        boolean shared;
        AreaBuilder cachedBuilder;
        TerrainTile tile;
        StaticAreaMesh mesh;
        boolean stale;
        boolean ready;
        boolean visible;
        int builtCount;
        int alphaStamp;
        /**
         * A new area starts faded to 0.25 and moving toward full opacity.
         */
        float opacity = 0.25f;
        float opacityTarget = 1f;
        int lastAlphaGen = Integer.MIN_VALUE;
        /**
         * Frame before which primeIdleArea skips this area.
         */
        int cooldownUntil = Integer.MIN_VALUE;

        AreaEntry(long key, TerrainTile tile)
        {
            this.key = key;
            this.originX = originXOf(tile);
            this.originY = originYOf(tile);
            this.pixelX = originX << 7;
            this.pixelY = originY << 7;
            this.plane = gridLevelOf(tile);
            this.parentPlane = plane;
            this.radius = radiusOf(tile);
            this.lod = sourceKind(tile);
        }

        /**
         * Copies placement only. Members, mesh and state start empty and are filled in by
         * installSnapshots.
         */
        AreaEntry(AreaEntry source)
        {
            key = source.key;
            originX = source.originX;
            originY = source.originY;
            pixelX = source.pixelX;
            pixelY = source.pixelY;
            plane = source.plane;
            parentPlane = source.parentPlane;
            radius = source.radius;
            lod = source.lod;
            nextIndex = source.nextIndex;
        }

        float distanceSq()
        {
            return distanceSqToFocus(originX, originY);
        }

        boolean isReady()
        {
            return ready;
        }

        boolean needsRebuild()
        {
            return isDirtyFor(members.size());
        }

        /**
         * Dirty when stale or when the last build was for a different member count; builtCount -1
         * counts as dirty for every count.
         */
        boolean isDirtyFor(int count)
        {
            return stale || builtCount != count;
        }

        boolean isAlphaStale(int frame)
        {
            return alphaStamp != frame;
        }

        void markDirty()
        {
            stale = true;
        }

        /**
         * Sets both flags to the same value.
         */
        void setVisible(boolean value)
        {
            visible = value;
            ready = value;
        }

        /**
         * Leaves the area not ready but visible until the next setVisible.
         */
        void markResolved()
        {
            ready = false;
            visible = true;
        }

        /**
         * Records the count of the build just started or finished, clears stale and resets
         * alphaStamp.
         */
        void markBuilt(int count)
        {
            stale = false;
            builtCount = count;
            alphaStamp = 0;
        }

        /**
         * Adopts the given mesh only while the entry has none; later changes in the map do not
         * replace an existing one.
         */
        StaticAreaMesh resolveMesh(StaticAreaMesh live)
        {
            if (mesh == null) mesh = live;
            return mesh;
        }

        void setMesh(StaticAreaMesh value)
        {
            mesh = value;
        }

        void syncTile() {
            if (tile == null) return;
            tile.terrainData = mesh;
            tile.underwater = mesh != null && mesh.underwater;
        }

        TerrainTile buildTile(StaticAreaMesh mesh, float fadeAlpha, float targetAlpha)
        {
            return buildTile(mesh, fadeAlpha, targetAlpha, getBaseX(), getBaseY());
        }

        /**
         * Keeps one TerrainTile per entry and rewrites it on each call into the area's draw tile.
         * It clears model and local vertices, points terrainData at the mesh and places the tile
         * at the area origin relative to bx and by in steps of 128. opacity receives the target
         * alpha and fadeStart the current one, and dirty marks lod-2 areas, which isNearEnough
         * checks.
         */
        TerrainTile buildTile(StaticAreaMesh mesh, float fadeAlpha, float targetAlpha, int bx, int by)
        {
            int px = originX - bx;
            int py = originY - by;
            TerrainTile drawTile = tile;
            if (drawTile == null) {
                drawTile = new TerrainTile(mesh, px << 7, 0, py << 7, key, targetAlpha);
                tile = drawTile;
            } else {
                drawTile.model = null;
                drawTile.terrainData = mesh;
                drawTile.localVertices = null;
                drawTile.localVertexCount = 0;
                drawTile.tileX = px << 7;
                drawTile.tileY = 0;
                drawTile.tileZ = py << 7;
                drawTile.layer = 0;
                drawTile.areaKey = key;
                drawTile.opacity = targetAlpha;
            }
            drawTile.fadeStart = fadeAlpha;
            drawTile.lodLevel = lastAlphaGen;
            drawTile.lodDistance = -1f;
            drawTile.selected = false;
            drawTile.setBounds(px, py, parentPlane, plane);
            drawTile.setClip(px, py, parentPlane, radius);
            drawTile.lastFrameKey = plane;
            drawTile.sectorId = 7;
            drawTile.dirty = lod == 2;
            drawTile.receivesShadow = false;
            drawTile.colorTint = 0xC1A875;
            drawTile.brightness = 0.5f;
            drawTile.underwater = mesh != null && mesh.underwater;
            drawTile.transparent = false;
            drawTile.nearDistance = Float.MAX_VALUE;
            drawTile.nearFade = 0f;
            drawTile.priority = 0;
            drawTile.farDistance = StaticAreaMesh.distanceToCamera(originX, originY);
            drawTile.farFade = StaticAreaMesh.clampScale(radius);
            return drawTile;
        }

        /**
         * When the area is ready and close enough by isNearEnough, it flags the tile transparent
         * with its distance and scaled radius. The cascade mask is always written into priority.
         */
        void applyLod(StaticAreaMesh mesh, TerrainTile tile, boolean isNear)
        {
            if (mesh == null || tile == null) return;
            float distance = StaticAreaMesh.distanceToCamera(originX, originY);
            if (isNear && StaticAreaMesh.isNearEnough(distance, tile)) {
                tile.transparent = true;
                tile.nearDistance = distance;
                tile.nearFade = StaticAreaMesh.clampScale(radius);
            }
            tile.priority = StaticAreaMesh.computeCascadeMask(originX, originY, plane, lod, radius, 1f);
        }

        /**
         * True for areas on a different plane than the player's, and for any area above alpha
         * 0.75.
         */
        boolean needsFade(float alpha)
        {
            TerrainChunkCache roof = TextureAssetManager.terrainRenderer;
            int playerPlane = roof.isPlaneVisible(XyrenWorldRenderer.getFrame())
                ? roof.getPlayerPlaneIndex() : Client.plane;
            return plane != playerPlane || alpha > 0.75f;
        }

        /**
         * Advances the fade at most once per frame, so a second call in the same frame returns the
         * same value.
         */
        float currentAlpha()
        {
            int frame = XyrenWorldRenderer.getFrame();
            if (lastAlphaGen != frame) {
                lastAlphaGen = frame;
                opacity = XyrenWorldRenderer.approachAlpha(opacity, opacityTarget);
            }
            return opacity;
        }

        /**
         * Snaps opacity to 0 for this frame and rewrites the draw tile to match.
         */
        void clearAlpha(StaticAreaMesh mesh, int bx, int by)
        {
            if (mesh == null) return;
            opacity = 0f;
            lastAlphaGen = XyrenWorldRenderer.getFrame();
            buildTile(mesh, 0f, opacityTarget, bx, by);
        }

        // false while a roof or plane cut hides this area
        boolean shouldShow()
        {
            TerrainChunkCache roof = TextureAssetManager.terrainRenderer;
            boolean active = roof.isPlaneVisible(XyrenWorldRenderer.getFrame());
            int playerPlane = active ? roof.getPlayerPlaneIndex() : Client.plane;
            boolean planeHidden = false;
            // The primary region hides every other plane; the secondary region hides planes above
            // the player's.
            if (TerrainShading.isPlayerInPrimaryRegion() && parentPlane != playerPlane) {
                planeHidden = true;
            } else if (TerrainShading.isPlayerInSecondaryRegion() && parentPlane > playerPlane) {
                planeHidden = true;
            }
            int roofPlane = active ? roof.getActivePlaneIndex() : ObjectGrid.getViewPlane();
            boolean aboveRoof = parentPlane > roofPlane;
            boolean nearCut = StaticAreaMesh.distanceSqToCut(originX, originY) < StaticAreaMesh.getMeshDistanceLimit();
            boolean underCut = aboveRoof && nearCut;
            boolean roofHidden = !Client.showAllRoofs && underCut && !TerrainShading.isPlayerInTertiaryRegion();
            // A shadowed area counts as roof-hidden even away from the cut.
            if (TerrainShading.isShadowedAt(originX, originY, 16f)) roofHidden = true;
            // With the side pass enabled, a roof hidden under the cut is reported through
            // sideHidden instead; either flag makes the result false.
            boolean sideHidden = StaticAreaMesh.cachedSideEnabled() && roofHidden && underCut;
            if (sideHidden) roofHidden = false;
            return !roofHidden && !planeHidden && !sideHidden;
        }

        void reset(boolean dirty)
        {
            objectMap = new LongMap<AreaMember>();
            members = new ArrayList<AreaMember>();
            nextIndex = 0;
            shared = false;
            cachedBuilder = null;
            builtCount = -1;
            if (dirty) markDirty();
        }

        /**
         * Merges one tile. A known stable key replaces the member in place, keeping its index, and
         * marks the area dirty only if the signature changed. A new key gets the next index, and
         * reaching 256 members empties the area. Returns whether the members changed.
         */
        boolean addObject(TerrainTile source)
        {
            if (shared) {
                objectMap = new LongMap<AreaMember>(objectMap);
                members = new ArrayList<AreaMember>(members);
                shared = false;
            }
            // Every call drops the cached builder, even when the member turns out unchanged.
            cachedBuilder = null;
            radius = Math.max(radius, radiusOf(source));
            AreaMember member = new AreaMember(source);
            AreaMember existing = objectMap.get(member.key);
            if (existing != null) {
                member.index = existing.index;
                objectMap.put(member.key, member);
                for (int i = 0; i < members.size(); i++) {
                    AreaMember item = members.get(i);
                    if (item != null && item.key == member.key) {
                        members.set(i, member);
                        break;
                    }
                }
                if (existing.hash != member.hash) { markDirty(); return true; }
                return false;
            }
            // nextIndex only grows until a reset or an overflow, so indices stay unique even after
            // hideObjectEverywhere removes members.
            member.index = nextIndex++;
            objectMap.put(member.key, member);
            members.add(member);
            if (members.size() >= MAX_AREA_MEMBERS) {
                if (diagnosticsEnabled) {
                    logStaticDiag("area-overflow-clear", null, this, null,
                        "limit=" + MAX_AREA_MEMBERS
                        + " newObject=" + source.objectId
                        + " newType=" + CollisionMap.typeOf(source.tag)
                        + " newTile=(" + worldTileX(source) + "," + worldTileY(source) + ")");
                }
                objectMap.clear();
                members.clear();
                nextIndex = 0;
                markDirty();
                overflowClears++;
            }
            return true;
        }
    }

    /**
     * Input for one pool build, copied from a builder so the worker works on its own member array.
     * previous is set only when an existing mesh may be reused.
     */
    private static final class GeometryJob
    {
        StaticAreaMesh previous;
        final long key;
        final long hash;
        final boolean textured;
        final long atlasGeneration;
        final long keySum;
        final int originX;
        final int originY;
        final int pixelX;
        final int pixelY;
        final int plane;
        final int parentPlane;
        final float radius;
        final int lod;
        final int triangles;
        final boolean transparent;
        final boolean underwater;
        final float nearFade;
        final int priority;
        final float farFade;
        final AreaMember[] members;

        private GeometryJob(AreaBuilder builder)
        {
            this.key = builder.key;
            this.hash = builder.hash;
            this.textured = builder.textured;
            this.atlasGeneration = builder.atlasGeneration;
            this.keySum = builder.textureKey;
            this.originX = builder.originX;
            this.originY = builder.originY;
            this.pixelX = builder.pixelX;
            this.pixelY = builder.pixelY;
            this.plane = builder.plane;
            this.parentPlane = builder.parentPlane;
            this.radius = builder.radius;
            this.lod = builder.lod;
            this.triangles = builder.triangles;
            this.transparent = builder.transparent;
            this.underwater = builder.underwater;
            this.nearFade = builder.nearFade;
            this.priority = builder.priority;
            this.farFade = builder.farFade;
            members = new AreaMember[builder.members.size()];
            for (int i = 0; i < builder.members.size(); i++) {
                members[i] = builder.members.get(i);
            }
        }

        static GeometryJob of(AreaBuilder builder)
        {
            return new GeometryJob(builder);
        }
    }

    /**
     * Identity token for one in-flight build. asyncBuild marks quiet builds, which are not
     * requeued on failure and stop other quiet builds from starting while they run.
     */
    private static final class PendingBuild
    {
        final long key;
        final long hash;
        final int count;
        final long loaderKey;
        final AreaEntry area;
        boolean asyncBuild;

        PendingBuild(long key, long hash, int count, long loaderKey, AreaEntry area)
        {
            this.key = key;
            this.hash = hash;
            this.count = count;
            this.loaderKey = loaderKey;
            this.area = area;
        }
    }

    /**
     * Result of one build: either vertex data, or a mesh to keep through reuse. sourceCount is the
     * number of job members and builtCount how many of them produced output.
     */
    private static final class BuiltGeometry
    {
        byte[] signature;
        StaticAreaMesh reuse;
        final long key;
        final long hash;
        final boolean textured;
        final long atlasGeneration;
        final long keySum;
        final int originX;
        final int originY;
        final int pixelX;
        final int pixelY;
        final int plane;
        final int parentPlane;
        final float radius;
        final int lod;
        final int sourceCount;
        final boolean transparent;
        final boolean underwater;
        final float nearFade;
        final int priority;
        final float farFade;
        final float[] vertices;
        final int vertexCount;
        final int builtCount;
        final AreaMember[] members;
        final long elapsedNanos;

        BuiltGeometry(GeometryJob job, float[] vertices, int vertexCount, int builtCount, long elapsedNanos)
        {
            this.key = job.key;
            this.hash = job.hash;
            this.textured = job.textured;
            this.atlasGeneration = job.atlasGeneration;
            this.keySum = job.keySum;
            this.originX = job.originX;
            this.originY = job.originY;
            this.pixelX = job.pixelX;
            this.pixelY = job.pixelY;
            this.plane = job.plane;
            this.parentPlane = job.parentPlane;
            this.radius = job.radius;
            this.lod = job.lod;
            this.sourceCount = job.members.length;
            this.transparent = job.transparent;
            this.underwater = job.underwater;
            this.nearFade = job.nearFade;
            this.priority = job.priority;
            this.farFade = job.farFade;
            this.vertices = vertices;
            this.vertexCount = vertexCount;
            this.builtCount = builtCount;
            this.members = job.members.clone();
            this.elapsedNanos = elapsedNanos;
        }
    }

    /**
     * Record of one placed object within an area; apart from index, every field is final. index,
     * the value written into its vertices, is set by the owner after construction, and owner holds
     * the frozen-cache token for snapshot members.
     */
    private static final class AreaMember {
        int index = -1;
        final long key;
        final long hash;
        final RenderModel model;
        final TerrainGeometry.FrozenGeometry frozen;
        final Object owner;
        final int pixelX;
        final int tileY;
        final int pixelZ;
        final int layer;
        final long tag;
        final int renderPlane;
        final int config;
        final int objectId;
        final int worldX;
        final int worldY;
        final int plane;
        final int materialId;
        final int firstIndex;
        final int indexCount;
        final float scaleX;
        final float scaleY;
        final float scaleZ;
        final int triangles;
        final boolean transparent;
        final boolean underwater;
        final float nearFade;
        final int priority;
        final float farFade;

        AreaMember(TerrainTile tile)
        {
            this(tile, null);
        }

        AreaMember(TerrainTile tile, TerrainGeometry.FrozenGeometry frozen)
        {
            this(tile, frozen, null);
        }

        AreaMember(TerrainTile tile, TerrainGeometry.FrozenGeometry frozen, Object owner)
        {
            key = stableKey(tile);
            this.frozen = frozen;
            this.owner = owner;
            model = frozen == null ? tile.model : frozen.getModel();
            pixelX = StaticAreaMesh.pixelX(tile);
            tileY = tile.tileY;
            pixelZ = StaticAreaMesh.pixelY(tile);
            layer = tile.layer;
            tag = tile.tag;
            renderPlane = tile.renderPlane != Integer.MIN_VALUE ? tile.renderPlane : tile.plane;
            config = tile.config;
            objectId = tile.objectId;
            worldX = tile.gridX == Integer.MIN_VALUE ? Integer.MIN_VALUE : worldTileX(tile);
            worldY = tile.gridY == Integer.MIN_VALUE ? Integer.MIN_VALUE : worldTileY(tile);
            plane = tile.plane;
            materialId = tile.materialId;
            firstIndex = tile.firstIndex;
            indexCount = tile.indexCount;
            scaleX = tile.scaleX;
            scaleY = tile.scaleY;
            scaleZ = tile.scaleZ;
            triangles = tile.model == null ? 0 : tile.model.triangleCount;
            transparent = tile.transparent;
            underwater = tile.underwater || XyrenWorldRenderer.isAlphaTextured(model);
            nearFade = tile.nearFade;
            priority = tile.priority;
            farFade = tile.farFade;
            hash = packSignature(tile, pixelX, pixelZ);
        }

        /**
         * Hashes everything that places or identifies the object: packed flags, stable key, plane,
         * grid level, position, layer, and the model's cache key, vertex count and triangle count.
         * Any difference makes addObject mark the area dirty.
         */
        static long packSignature(TerrainTile tile, int pixelX, int pixelY) {
            return mixHash(mixHash(mixHash(mixHash(mixHash(mixHash(mixHash(mixHash(
                mixHash(mixHash(mixHash(1469598103934665603L, packedFlags(tile)),
                    stableKey(tile)), tile.plane), gridLevel(tile)), pixelX), tile.tileY), pixelY),
                tile.layer), tile.model == null ? -1L : tile.model.getCacheKey()),
                tile.model == null ? 0L : tile.model.vertexCount),
                tile.model == null ? 0L : tile.model.triangleCount);
        }
    }

    /**
     * Detached, read-only area contents plus the texture state they were built under. isValid
     * fails once texturing, lighting, texture revision, palette or texture definitions change. A
     * digest exists only when every member was frozen and every area could be digested.
     */
    public static final class StaticAreaSnapshot
    {
        private final Map<Long, AreaEntry> areas;
        private final Set<Long> keys;
        private final boolean textured = TrigTables.texturesEnabled;
        private final boolean hasLighting = Client.lightingLevel > 0;
        private final long textureRevision = TrigTables.getTextureRevision();
        private final WeakReference<int[]> paletteRef = new WeakReference<int[]>(TrigTables.colorPalette);
        private final WeakReference<TextureDef[]> texDefsRef = new WeakReference<TextureDef[]>(TextureDef.defs);
        private final boolean digestable;
        private final long usedBytes;
        private final long expiry;
        private final int size;
        private final byte[] digest;
        private final Object token;

        private StaticAreaSnapshot(Map<Long, AreaEntry> areas, Set<Long> keys,
            boolean allFrozen, long usedBytes, int size, Object token, long bytes)
        {
            this.areas = Collections.unmodifiableMap(areas);
            this.keys = Collections.unmodifiableSet(keys);
            this.digestable = allFrozen;
            this.usedBytes = usedBytes;
            this.size = size;
            this.token = token;
            this.expiry = usedBytes + bytes;
            TerrainGeometry.GeometryDigest next = new TerrainGeometry.GeometryDigest();
            // Keys are sorted first so the digest does not depend on insertion order; a key
            // without an entry contributes 0.
            ArrayList<Long> ordered = new ArrayList<Long>(keys);
            Collections.sort(ordered);
            boolean complete = allFrozen;
            if (complete) for (Long key : ordered) {
                next.putLong(key);
                AreaEntry entry = areas.get(key);
                if (entry == null) { next.putLong(0L); continue; }
                byte[] entryDigest = signatureOf(GeometryJob.of(entry.cachedBuilder));
                if (entryDigest == null) { complete = false; break; }
                next.putBytes(entryDigest);
            }
            this.digest = complete ? next.finish() : null;
        }

        public boolean isValid()
        {
            return textured == TrigTables.texturesEnabled && hasLighting == Client.lightingLevel > 0
                && textureRevision == TrigTables.getTextureRevision() && paletteRef.get() == TrigTables.colorPalette
                && texDefsRef.get() == TextureDef.defs;
        }

        /**
         * Reports whether all geometry was frozen, the condition reuseSnapshot checks.
         */
        public boolean isTextured() { return digestable; }
        public long getExpiry()
        {
            return expiry;
        }
        public long getUsedBytes() { return usedBytes; }
        public int size() { return size; }
        public Set<Long> getKeys()
        {
            return keys;
        }

        /**
         * Returns a copy, so callers cannot change the stored digest.
         */
        public byte[] getDigest() { return digest == null ? null : digest.clone(); }
    }

    /**
     * entry is the area's mesh, possibly null, area the tile to draw, and cached the tile to
     * publish for shadow and fade passes.
     */
    private static final class ResolvedArea
    {
        final StaticAreaMesh entry;
        final TerrainTile area;
        final TerrainTile cached;

        ResolvedArea(StaticAreaMesh entry, TerrainTile area, TerrainTile cached)
        {
            this.entry = entry;
            this.area = area;
            this.cached = cached;
        }
    }

    interface FullMemberVisitor {
        void accept(RenderModel model, int index, int x, int y, int z, int layer, long key, long tag, int objectId, int worldX, int worldY, int plane, int materialId, int firstIndex, int indexCount, float scaleX, float scaleY, float scaleZ);
    }

    interface SimpleMemberVisitor {
        void accept(long key, RenderModel model, int x, int y, int z, int layer);
    }

    interface DetailedMemberVisitor {
        void accept(long key, RenderModel model, int x, int y, int z, int layer, long tag, int renderPlane, int config);
    }

    /**
     * Makes sure the given texture ids are available in the atlas before a build; scheduleBuilder
     * recomputes the builder's hash if priming moved the atlas revision.
     */
    interface TexturePrimer
    {
        void prime(IntSet textureIds);
    }
}
