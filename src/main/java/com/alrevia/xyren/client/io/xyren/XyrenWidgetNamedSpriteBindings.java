/*
 * Builds a checked index of every named sprite reference in a post-link widget table, then serves
 * per-slot lookups and checked asynchronous sprite loads. load first checks the runtime, then
 * reads and validates a bundled name-to-SHA-256 manifest. It turns each widget's two overlay
 * fields and its sprite-texture entries into descriptors, and groups the non-suppressed ones by
 * canonical name. Every tally must equal a fixed constant, the grouped names must equal the
 * manifest's names, and a length-prefixed SHA-256 over the result must equal a pinned value before
 * an instance exists. resolveSprite hands loading to the sprite source and fails the future when
 * the result's identity, size limits or hashes disagree with the binding.
 */
package com.alrevia.xyren.client.io.xyren;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Instances come only from load, because the constructor is private. Every field is final and
 * every collection handed out is unmodifiable.
 */
public final class XyrenWidgetNamedSpriteBindings
{
    /**
     * Ordinals are fed into the binding-state hash, so reordering or inserting constants changes
     * that hash and makes load fail.
     */
    public enum FieldKind
    {
        OVERLAY_SPRITE, OVERLAY_MODEL, SPRITE_TEXTURE
    }

    /**
     * Extends IOException, so it is a checked exception throughout load; verifyResolved wraps it
     * in a CompletionException because it runs inside a future stage.
     */
    public static final class BindingException extends IOException
    {
        private static final long serialVersionUID = 1L;

        BindingException(String message)
        {
            super(message);
        }

        BindingException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    /**
     * One sprite reference taken from one field of one widget; identity fields and flags are fixed
     * at creation by newDescriptor.
     */
    public static final class SpriteDescriptor
    {
        /**
         * Taken from the widget's widgetId and used directly as an index into the 65535-entry
         * per-slot array, so it must lie in 0..65534.
         */
        public final int slot;
        /**
         * Filled from the widget's childIndex; here it is only hashed into the binding state.
         */
        public final int archivePid;
        /**
         * Filled from the widget's widgetType; here it is only hashed into the binding state.
         */
        public final int archiveIndex;
        public final FieldKind fieldKind;
        /**
         * Is -1 for both overlay kinds, and otherwise the position in the widget's actions array,
         * counting skipped null entries.
         */
        public final int textureIndex;
        /**
         * Is "overlaySprite", "overlayModel" or, for example, "spriteTextures[3]"; it is not part
         * of the state hash.
         */
        public final String fieldPath;
        public final String rawName;
        /**
         * Grouping, manifest matching and lookups all key on this value, never on rawName.
         */
        public final String canonicalName;
        /**
         * Copied from the spec's scaleWidth, with anchorY copied from scaleHeight; the pair is
         * compared by exact float bits, not by numeric value.
         */
        public final float anchorX;
        public final float anchorY;
        /**
         * True only when a matching overlay record's key was consumed from the eager-intent set.
         */
        public final boolean eager;
        /**
         * Comes from the spec's isHeadIcon(). Suppressed descriptors are counted but kept out of
         * every name group and binding.
         */
        public final boolean suppressed;

        private SpriteDescriptor(int slot, int archivePid, int archiveIndex, FieldKind fieldKind,
            int textureIndex, String fieldPath, String rawName, String canonicalName, float anchorX, float anchorY,
            boolean eager, boolean suppressed)
        {
            this.slot = slot;
            this.archivePid = archivePid;
            this.archiveIndex = archiveIndex;
            this.fieldKind = fieldKind;
            this.textureIndex = textureIndex;
            this.fieldPath = fieldPath;
            this.rawName = rawName;
            this.canonicalName = canonicalName;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
            this.eager = eager;
            this.suppressed = suppressed;
        }

        // Packs the bits of both anchor floats into one key.
        private long anchorBits()
        {
            // For anchorX 1.0f (bits 0x3f800000) and anchorY 2.0f (bits 0x40000000) the key is
            // 0x3f80000040000000. The mask stops a negative anchorY from sign-extending over the
            // high half.
            return ((long) Float.floatToIntBits(anchorX) << 32)
                | (Float.floatToIntBits(anchorY) & 0xffff_ffffL);
        }
    }

    /**
     * Summary of every non-suppressed descriptor that shares one canonical name, together with
     * that name's manifest hash.
     */
    public static final class SpriteBinding
    {
        public final String canonicalName;
        public final String path;
        public final String sha256;
        public final int descriptorCount;
        public final int eagerCount;
        public final int lazyCount;
        public final int anchorCount;
        public final boolean eager;
        public final boolean lazyOnly;
        public final List<String> rawNames;

        private SpriteBinding(NameGroup group, String sha256)
        {
            this.canonicalName = group.canonicalName;
            // verifyResolved expects the loaded image's archivePath to equal this same "20/" +
            // name form.
            this.path = "20/" + group.canonicalName;
            this.sha256 = sha256;
            this.descriptorCount = group.descriptorCount;
            this.eagerCount = group.eagerCount;
            this.lazyCount = group.lazyCount;
            // Counts distinct exact (anchorX, anchorY) bit pairs, not descriptors.
            this.anchorCount = group.anchors.size();
            // A name is eager if at least one of its descriptors is eager; lazyOnly is simply the
            // negation.
            this.eager = group.eagerCount > 0;
            this.lazyOnly = !eager;
            // Sorted, because the group collects raw names in a TreeSet; this order is fed into
            // the state hash.
            this.rawNames = Collections.unmodifiableList(new ArrayList<>(group.rawNames));
        }
    }

    /**
     * Mutable accumulator used only while load runs; it becomes an immutable SpriteBinding through
     * toBinding.
     */
    private static final class NameGroup
    {
        final String canonicalName;
        final Set<String> rawNames = new TreeSet<>();
        /**
         * Holds anchorBits keys, so two descriptors with the same pair count once toward
         * anchorCount.
         */
        final Set<Long> anchors = new TreeSet<>();
        int descriptorCount;
        int eagerCount;
        int lazyCount;

        NameGroup(String canonicalName)
        {
            this.canonicalName = canonicalName;
        }

        /**
         * Each call counts exactly one of eager or lazy, so descriptorCount always equals
         * eagerCount + lazyCount.
         */
        void accumulate(SpriteDescriptor descriptor)
        {
            descriptorCount++;
            if (descriptor.eager)
            {
                eagerCount++;
            }
            else
            {
                lazyCount++;
            }

            rawNames.add(descriptor.rawName);
            anchors.add(descriptor.anchorBits());
        }

        SpriteBinding toBinding(String sha256)
        {
            return new SpriteBinding(this, sha256);
        }
    }

    /**
     * Parsed manifest: names in ascending order mapped to lowercase hex hashes, plus the raw byte
     * length and whole-file hash.
     */
    private static final class Manifest
    {
        final Map<String, String> hashesByName;
        final int bytes;
        final String sha256;

        Manifest(Map<String, String> hashesByName, int bytes, String sha256)
        {
            this.hashesByName = hashesByName;
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }

    /**
     * Tallies from one pass over the widget table, compared field by field with the constants in
     * checkTotals.
     */
    private static final class Totals
    {
        final int descriptors;
        final int overlaySprites;
        final int overlayModels;
        final int spriteTextures;
        final int suppressed;
        final int rawNames;
        final int canonicalNames;
        final int payloadNames;
        final int eagerIntents;
        final int eagerPayloads;
        final int lazyOnlyPayloads;
        final int multiScaleNames;

        Totals(int descriptors, int overlaySprites, int overlayModels, int spriteTextures, int suppressed,
            int rawNames, int canonicalNames, int payloadNames, int eagerIntents, int eagerPayloads,
            int lazyOnlyPayloads, int multiScaleNames)
        {
            this.descriptors = descriptors;
            this.overlaySprites = overlaySprites;
            this.overlayModels = overlayModels;
            this.spriteTextures = spriteTextures;
            this.suppressed = suppressed;
            this.rawNames = rawNames;
            this.canonicalNames = canonicalNames;
            this.payloadNames = payloadNames;
            this.eagerIntents = eagerIntents;
            this.eagerPayloads = eagerPayloads;
            this.lazyOnlyPayloads = lazyOnlyPayloads;
            this.multiScaleNames = multiScaleNames;
        }

        /**
         * Used only to build the checkTotals failure message, so every tally shows up in that
         * message.
         */
        @Override
        public String toString()
        {
            return "descriptors=" + descriptors + ",overlaySprite=" + overlaySprites + ",overlayModel="
                + overlayModels + ",spriteTextures=" + spriteTextures + ",suppressed=" + suppressed
                + ",raw=" + rawNames + ",canonical=" + canonicalNames + ",payload=" + payloadNames
                + ",eagerIntents=" + eagerIntents + ",eagerPayload=" + eagerPayloads
                + ",lazyOnly=" + lazyOnlyPayloads + ",multiScale=" + multiScaleNames;
        }
    }

    /**
     * Fed first into the binding-state hash and written as the first report line.
     */
    private static final String SCHEMA_ID = "widget22-named-sprite-bindings-v1";
    private static final String SOURCE_GENERATION_SHA256 =
        "7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4";
    private static final String RUNTIME_GENERATION_SHA256 =
        "fb105aa4c9c6be468407d8058af914dadbbbf70cef19b10c948cb849aa3856cc";
    /**
     * The resource name embeds the source generation hash, so a different generation looks for a
     * different file.
     */
    private static final String MANIFEST_RESOURCE = "/xyren-game20-" + SOURCE_GENERATION_SHA256 + ".sha256";
    private static final String MANIFEST_SHA256 =
        "1334cb8de636784263a60d17cd3491c53bcb7678a27a3a8721052e267039c8a8";
    private static final String BINDING_STATE_SHA256 =
        "fd2a6926f0a5f94196153c29aba5d74f0db7a285ab18ada1dc7df7fc25bd03bb";
    /**
     * The manifest must be exactly this many bytes; readManifestBytes rejects both longer and
     * shorter streams.
     */
    private static final int MANIFEST_BYTES = 63_964;
    /**
     * Expected tallies for the pinned runtime generation. Canonical names are counted over all
     * descriptors, but payload names only over non-suppressed ones, so the two can differ by names
     * that occur only on suppressed descriptors.
     */
    private static final int DESCRIPTOR_COUNT = 11_345;
    private static final int OVERLAY_SPRITE_COUNT = 8_781;
    private static final int OVERLAY_MODEL_COUNT = 2_538;
    private static final int SPRITE_TEXTURE_COUNT = 26;
    private static final int SUPPRESSED_COUNT = 1;
    private static final int RAW_NAME_COUNT = 812;
    private static final int CANONICAL_NAME_COUNT = 776;
    private static final int PAYLOAD_NAME_COUNT = 775;
    /**
     * Serves both as the required number of overlay records and as the required number of eager
     * descriptors.
     */
    private static final int EAGER_INTENT_COUNT = 11_318;
    private static final int EAGER_PAYLOAD_COUNT = 762;
    private static final int LAZY_ONLY_PAYLOAD_COUNT = 13;
    private static final int MULTI_SCALE_NAME_COUNT = 43;

    public final int sidecarSlots;
    public final int descriptorCount;
    public final int overlaySpriteCount;
    public final int overlayModelCount;
    public final int spriteTextureCount;
    public final int suppressedDescriptorCount;
    public final int rawNameCount;
    public final int canonicalNameCount;
    public final int payloadNameCount;
    public final int eagerIntentCount;
    public final int eagerPayloadCount;
    public final int lazyOnlyPayloadCount;
    public final int multiScaleNameCount;
    public final int manifestBytes;
    /**
     * A constant false that is only written into the report.
     */
    public final boolean completePixelRealization = false;

    private final XyrenWidgetPostLinkRuntime runtime;
    private final XyrenGame20SpriteSource source;
    private final XyrenGame20SpriteSource.ArchiveGeneration sourceGeneration;
    /**
     * Indexed by descriptor slot; the entry is null when a slot has no descriptors, which
     * spritesForSlot turns into an empty list.
     */
    private final List<SpriteDescriptor>[] slotSprites;
    private final List<SpriteDescriptor> descriptors;
    private final Map<String, SpriteBinding> bindingsByName;
    private final List<SpriteBinding> bindings;
    private final String suppressedSpriteName;
    private final String sourceRuntimeReportSha256;
    private final String bindingStateSha256;
    private final String report;

    /**
     * Takes only values load has already validated; it checks nothing itself.
     */
    private XyrenWidgetNamedSpriteBindings(
        XyrenWidgetPostLinkRuntime runtime,
        XyrenGame20SpriteSource.ArchiveGeneration sourceGeneration,
        List<SpriteDescriptor>[] slotSprites,
        List<SpriteDescriptor> descriptors,
        Map<String, SpriteBinding> bindingsByName,
        String suppressedSpriteName,
        Totals totals,
        Manifest manifest,
        String sourceRuntimeReportSha256,
        String bindingStateSha256)
    {
        this.runtime = runtime;
        // The sprite source is fetched here as a singleton rather than passed in.
        this.source = XyrenGame20SpriteSource.getInstance();
        this.sourceGeneration = sourceGeneration;
        this.slotSprites = slotSprites;
        this.descriptors = Collections.unmodifiableList(new ArrayList<>(descriptors));
        this.bindingsByName = Collections.unmodifiableMap(new LinkedHashMap<>(bindingsByName));
        // Built from a map filled in TreeMap order, so bindings come out in ascending
        // canonical-name order.
        this.bindings = Collections.unmodifiableList(new ArrayList<>(bindingsByName.values()));
        this.suppressedSpriteName = suppressedSpriteName;
        this.sourceRuntimeReportSha256 = sourceRuntimeReportSha256;
        this.bindingStateSha256 = bindingStateSha256;
        this.sidecarSlots = slotSprites.length;
        this.descriptorCount = totals.descriptors;
        this.overlaySpriteCount = totals.overlaySprites;
        this.overlayModelCount = totals.overlayModels;
        this.spriteTextureCount = totals.spriteTextures;
        this.suppressedDescriptorCount = totals.suppressed;
        this.rawNameCount = totals.rawNames;
        this.canonicalNameCount = totals.canonicalNames;
        this.payloadNameCount = totals.payloadNames;
        this.eagerIntentCount = totals.eagerIntents;
        this.eagerPayloadCount = totals.eagerPayloads;
        this.lazyOnlyPayloadCount = totals.lazyOnlyPayloads;
        this.multiScaleNameCount = totals.multiScaleNames;
        this.manifestBytes = manifest.bytes;
        // buildReport reads the count and hash fields assigned above, so this line must stay last.
        this.report = buildReport(manifest);
    }

    /**
     * Every validation runs before construction, so a returned instance already matches the pinned
     * hashes and counts. The checks run in this order: runtime, manifest, slot count, intents,
     * descriptors, totals, leftover intents, sentinel, name sets, generation, state hash.
     */
    public static XyrenWidgetNamedSpriteBindings load(XyrenWidgetPostLinkRuntime runtime)
        throws BindingException
    {
        // Runs first, so getTable() is known to be non-null and applied for the calls below.
        checkRuntime(runtime);
        Manifest manifest = loadManifest();
        WidgetDefinition[] definitions = runtime.getTable().slots();

        // The slot count must equal the per-slot array size, because descriptor slots index that
        // array.
        if (definitions.length != 65535)
        {
            throw new BindingException(
                "XYREN named-sprite sidecar slot count " + definitions.length + " != " + 65535);
        }

        // Each matching descriptor removes its key from this set, so the set must be empty after
        // the walk.
        Set<String> eager = collectEagerIntents(runtime.getTable(), definitions);
        @SuppressWarnings("unchecked")
        List<SpriteDescriptor>[] bySlot = new List[65535];
        // Fills in slot order, and within a slot in the order overlaySprite, overlayModel, then
        // textures by index. That order is hashed.
        List<SpriteDescriptor> ordered = new ArrayList<>(DESCRIPTOR_COUNT);
        // A TreeMap keeps names ascending, which the binding order and the state hash both depend
        // on.
        TreeMap<String, NameGroup> groups = new TreeMap<>();
        Set<String> raw = new HashSet<>();
        Set<String> canonical = new HashSet<>();
        Map<String, Set<Long>> scales = new HashMap<>();
        int overlaySprites = 0;
        int overlayModels = 0;
        int spriteTextures = 0;
        int suppressed = 0;
        int eagerSeen = 0;
        String suppressedName = null;

        for (int slot = 0; slot < definitions.length; slot++)
        {
            WidgetDefinition definition = definitions[slot];
            if (definition == null)
            {
                continue;
            }

            if (definition.primaryScript != null)
            {
                SpriteDescriptor descriptor = newDescriptor(definition,
                    FieldKind.OVERLAY_SPRITE, -1, definition.primaryScript, eager);
                addDescriptor(bySlot, ordered, descriptor);
                overlaySprites++;
            }

            if (definition.secondaryScript != null)
            {
                SpriteDescriptor descriptor = newDescriptor(definition,
                    FieldKind.OVERLAY_MODEL, -1, definition.secondaryScript, eager);
                addDescriptor(bySlot, ordered, descriptor);
                overlayModels++;
            }

            if (definition.actions != null)
            {
                // Null entries are skipped but still advance the index: for actions [null, x], x
                // gets textureIndex 1 and path "spriteTextures[1]".
                for (int index = 0; index < definition.actions.length; index++)
                {
                    com.alrevia.xyren.client.io.xyren.SpriteDescriptor spec
                        = definition.actions[index];
                    if (spec == null)
                    {
                        continue;
                    }

                    SpriteDescriptor descriptor = newDescriptor(definition,
                        FieldKind.SPRITE_TEXTURE, index, spec, eager);
                    addDescriptor(bySlot, ordered, descriptor);
                    spriteTextures++;
                }
            }
        }

        // The second pass tallies names and anchors over all descriptors, including suppressed
        // ones, before grouping.
        for (SpriteDescriptor descriptor : ordered)
        {
            raw.add(descriptor.rawName);
            canonical.add(descriptor.canonicalName);
            Set<Long> fields = scales.get(descriptor.canonicalName);
            if (fields == null)
            {
                fields = new HashSet<>();
                scales.put(descriptor.canonicalName, fields);
            }
            fields.add(descriptor.anchorBits());
            if (descriptor.eager)
            {
                eagerSeen++;
            }
            // Suppressed descriptors still count toward raw, canonical and multi-scale totals, but
            // all of them must share one canonical name.
            if (descriptor.suppressed)
            {
                suppressed++;
                if (suppressedName != null && !suppressedName.equals(descriptor.canonicalName))
                {
                    throw new BindingException("multiple XYREN suppressed sprite names");
                }
                suppressedName = descriptor.canonicalName;
                continue;
            }

            NameGroup group = groups.get(descriptor.canonicalName);
            if (group == null)
            {
                group = new NameGroup(descriptor.canonicalName);
                groups.put(descriptor.canonicalName, group);
            }
            group.accumulate(descriptor);
        }

        // Counts names used with more than one distinct anchor pair; a name seen at (1,1) and at
        // (2,2) counts once.
        int multiScale = 0;
        for (Set<Long> scale : scales.values())
        {
            if (scale.size() > 1)
            {
                multiScale++;
            }
        }
        int eagerPayloads = 0;
        int lazyPayloads = 0;
        // Each group is either eager or lazy-only, so these two counts add up to the number of
        // payload names.
        for (NameGroup group : groups.values())
        {
            if (group.eagerCount > 0)
            {
                eagerPayloads++;
            }
            else
            {
                lazyPayloads++;
            }
        }

        Totals totals = new Totals(ordered.size(), overlaySprites, overlayModels, spriteTextures,
            suppressed, raw.size(), canonical.size(), groups.size(), eagerSeen,
            eagerPayloads, lazyPayloads, multiScale);
        // Totals are checked before leftover intents, so a count drift is reported ahead of an
        // unmatched intent.
        checkTotals(totals);
        if (!eager.isEmpty())
        {
            throw new BindingException("unmatched XYREN eager descriptor intents: " + eager.size());
        }
        if (suppressedName == null)
        {
            throw new BindingException("XYREN suppressed sprite sentinel missing");
        }
        // The name sets must be exactly equal; the message lists sorted names missing from the
        // manifest and names the manifest has in excess.
        if (!manifest.hashesByName.keySet().equals(groups.keySet()))
        {
            TreeSet<String> missing = new TreeSet<>(groups.keySet());
            missing.removeAll(manifest.hashesByName.keySet());
            TreeSet<String> extra = new TreeSet<>(manifest.hashesByName.keySet());
            extra.removeAll(groups.keySet());
            throw new BindingException("XYREN game-20 manifest/source mismatch: missing="
                + missing + ", extra=" + extra);
        }

        LinkedHashMap<String, SpriteBinding> finalBindings = new LinkedHashMap<>();
        for (Map.Entry<String, NameGroup> entry : groups.entrySet())
        {
            // The lookup cannot return null here, because the key sets were just shown to be
            // equal.
            finalBindings.put(entry.getKey(), entry.getValue().toBinding(
                manifest.hashesByName.get(entry.getKey())));
        }

        // Lists are frozen only after every addDescriptor call has finished, since addDescriptor
        // appends to them.
        for (int slot = 0; slot < bySlot.length; slot++)
        {
            if (bySlot[slot] != null)
            {
                bySlot[slot] = Collections.unmodifiableList(bySlot[slot]);
            }
        }

        XyrenGame20SpriteSource.ArchiveGeneration generation
            = XyrenGame20SpriteSource.ArchiveGeneration.fromSha256(SOURCE_GENERATION_SHA256, manifest.hashesByName);
        if (generation.expectedCount() != PAYLOAD_NAME_COUNT)
        {
            throw new BindingException("XYREN source generation hash count "
                + generation.expectedCount() + " != " + PAYLOAD_NAME_COUNT);
        }

        // The runtime report hash is fed into the state hash, so any change in that report also
        // fails the check below.
        String runtimeReportHash = sha256Hex(runtime.getReport().getBytes(StandardCharsets.UTF_8));
        String stateHash = computeBindingState(runtimeReportHash, manifest, ordered, finalBindings);
        // Any change in descriptors, bindings, manifest or runtime report changes this hash, and
        // load then refuses to build an instance.
        if (!BINDING_STATE_SHA256.equals(stateHash))
        {
            throw new BindingException("XYREN named-sprite binding state changed: " + stateHash);
        }

        return new XyrenWidgetNamedSpriteBindings(runtime, generation, bySlot, ordered,
            finalBindings, suppressedName, totals, manifest, runtimeReportHash, stateHash);
    }

    /**
     * Accepts 0..65534 and returns the frozen per-slot list, or an empty list when the slot has
     * none.
     */
    public List<SpriteDescriptor> spritesForSlot(int slot)
    {
        if (slot < 0 || slot >= slotSprites.length)
        {
            throw new IndexOutOfBoundsException("XYREN named-sprite sidecar widget slot " + slot);
        }
        List<SpriteDescriptor> sprites = slotSprites[slot];
        return sprites == null ? Collections.emptyList() : sprites;
    }

    public List<SpriteDescriptor> getDescriptors()
    {
        return descriptors;
    }

    public List<SpriteBinding> getBindings()
    {
        return bindings;
    }

    /**
     * Returns null both for unknown names and for the suppressed name, which has no binding; an
     * IllegalArgumentException from canonicalName propagates.
     */
    public SpriteBinding bindingFor(String name)
    {
        String canonical = XyrenGame20SpriteSource.canonicalName(name);
        return bindingsByName.get(canonical);
    }

    public String getSuppressedSpriteName()
    {
        return suppressedSpriteName;
    }

    public String getSourceGenerationSha256()
    {
        return sourceGeneration.sha256;
    }

    public String getMergedRuntimeSha256()
    {
        return runtime.getMergedArchiveSha256();
    }

    public String getManifestResource()
    {
        return MANIFEST_RESOURCE;
    }

    public String getManifestSha256()
    {
        return MANIFEST_SHA256;
    }

    public String getSourceRuntimeReportSha256()
    {
        return sourceRuntimeReportSha256;
    }

    public String getBindingStateSha256()
    {
        return bindingStateSha256;
    }

    public String getReport()
    {
        return report;
    }

    /**
     * Compares by reference, so an equal but separate runtime object gives false.
     */
    public boolean isBoundTo(XyrenWidgetPostLinkRuntime otherRuntime)
    {
        return runtime == otherRuntime;
    }

    /**
     * Unknown names throw at once instead of failing the future. The suppressed name is accepted
     * even though it has no binding.
     */
    public CompletableFuture<XyrenGame20SpriteSource.SourceImage> resolveSprite(String rawSpriteName)
    {
        final String name = XyrenGame20SpriteSource.canonicalName(rawSpriteName);
        final boolean isSuppressed = suppressedSpriteName.equals(name);
        final SpriteBinding binding = bindingsByName.get(name);
        if (!isSuppressed && binding == null)
        {
            throw new IllegalArgumentException("Unknown XYREN widget sprite source: " + name);
        }

        // Each loaded image passes through verifyResolved, so a mismatch surfaces as an
        // exceptionally completed future.
        return source.load(name, sourceGeneration)
            .thenApply(image -> verifyResolved(name, binding, isSuppressed, image));
    }

    /**
     * binding is null only when isSuppressed is true, and only the non-suppressed branch reads it.
     */
    private XyrenGame20SpriteSource.SourceImage verifyResolved(String name, SpriteBinding binding,
        boolean isSuppressed, XyrenGame20SpriteSource.SourceImage image)
    {
        try
        {
            // Name, archive path and generation must match for both suppressed and normal results.
            if (image == null || !name.equals(image.name)
                || !("20/" + name).equals(image.archivePath)
                || !SOURCE_GENERATION_SHA256.equals(image.generation))
            {
                throw new BindingException("XYREN resolved sprite identity mismatch for " + name);
            }

            if (isSuppressed)
            {
                // A suppressed result must be completely empty: no data, zero sizes, no hashes and
                // not verified.
                if (!image.suppressed || image.origin != XyrenGame20SpriteSource.Origin.SUPPRESSED
                    || image.copyData() != null || image.width != 0 || image.height != 0 || image.compressedLength != 0
                    || image.decodedLength != 0 || image.expectedSha256 != null || image.actualSha256 != null
                    || image.hashVerified)
                {
                    throw new BindingException("XYREN suppressed sprite result changed for " + name);
                }
            }
            else if (image.suppressed || image.copyData() == null
                || (image.origin != XyrenGame20SpriteSource.Origin.CACHE
                    && image.origin != XyrenGame20SpriteSource.Origin.NETWORK)
                || image.width <= 0 || image.width > 4096 || image.height <= 0 || image.height > 4096
                || (long) image.width * (long) image.height > 4_194_304L
                || image.compressedLength < 18 || image.compressedLength > 8_388_608
                || image.decodedLength <= 0 || image.decodedLength > 8_388_608
                || !binding.sha256.equals(image.actualSha256) || !binding.sha256.equals(image.expectedSha256)
                || !image.hashVerified)
            {
                throw new BindingException("XYREN resolved sprite metadata mismatch for " + name);
            }
            return image;
        }
        catch (BindingException exception)
        {
            // Lets the future complete exceptionally with the BindingException as its cause.
            throw new CompletionException(exception);
        }
    }

    /**
     * Writes key=value lines in a fixed order and reads instance fields, so it is only valid after
     * the constructor has set them.
     */
    private String buildReport(Manifest manifest)
    {
        StringBuilder builder = new StringBuilder(1536);
        appendLine(builder, "schema", SCHEMA_ID);
        appendLine(builder, "sourceGenerationSha256", getSourceGenerationSha256());
        appendLine(builder, "mergedRuntimeSha256", getMergedRuntimeSha256());
        appendLine(builder, "sourceRuntimeReportSha256", sourceRuntimeReportSha256);
        appendLine(builder, "manifestResource", MANIFEST_RESOURCE);
        appendLine(builder, "manifestBytes", manifest.bytes);
        appendLine(builder, "manifestSha256", manifest.sha256);
        appendLine(builder, "sidecarSlots", sidecarSlots);
        appendLine(builder, "descriptors", descriptorCount);
        appendLine(builder, "overlaySprites", overlaySpriteCount);
        appendLine(builder, "overlayModels", overlayModelCount);
        appendLine(builder, "spriteTextures", spriteTextureCount);
        appendLine(builder, "suppressedDescriptors", suppressedDescriptorCount);
        appendLine(builder, "rawNames", rawNameCount);
        appendLine(builder, "canonicalNames", canonicalNameCount);
        appendLine(builder, "payloadNames", payloadNameCount);
        appendLine(builder, "eagerIntents", eagerIntentCount);
        appendLine(builder, "eagerPayloads", eagerPayloadCount);
        appendLine(builder, "lazyOnlyPayloads", lazyOnlyPayloadCount);
        appendLine(builder, "multiScaleNames", multiScaleNameCount);
        appendLine(builder, "bindingStateSha256", bindingStateSha256);
        appendLine(builder, "explicitPerNameResolution", true);
        appendLine(builder, "completePixelRealization", completePixelRealization);
        // Always written as false.
        appendLine(builder, "activationEligible", false);
        return builder.toString();
    }

    /**
     * The intent key joins widgetId and field path, for example "42:overlaySprite".
     */
    private static SpriteDescriptor newDescriptor(WidgetDefinition widget, FieldKind fieldKind,
        int textureIndex, com.alrevia.xyren.client.io.xyren.SpriteDescriptor spec,
        Set<String> eager) throws BindingException
    {
        String path = fieldPath(fieldKind, textureIndex);
        String key = slotKey(widget.widgetId, path);
        // remove both tests and consumes the key, so each intent can mark at most one descriptor
        // eager.
        boolean eagerValue = eager.remove(key);
        if (fieldKind == FieldKind.SPRITE_TEXTURE && eagerValue)
        {
            throw new BindingException("XYREN spriteTextures descriptor unexpectedly eager at slot "
                + widget.widgetId + '[' + textureIndex + ']');
        }

        String canonical;
        try
        {
            canonical = XyrenGame20SpriteSource.canonicalName(spec.name);
        }
        catch (IllegalArgumentException exception)
        {
            // Turns a bad name into a checked failure that names the slot and field path.
            throw new BindingException("invalid XYREN sprite descriptor at slot " + widget.widgetId
                + ' ' + path, exception);
        }
        // widgetId, childIndex and widgetType fill slot, archivePid and archiveIndex; the scale
        // pair becomes the anchors and isHeadIcon becomes suppressed.
        return new SpriteDescriptor(widget.widgetId, widget.childIndex, widget.widgetType, fieldKind, textureIndex,
            path, spec.name, canonical, spec.scaleWidth, spec.scaleHeight, eagerValue, spec.isHeadIcon());
    }

    /**
     * Adds the descriptor to both its slot list and the global ordered list, so the two always
     * hold the same descriptors.
     */
    private static void addDescriptor(List<SpriteDescriptor>[] bySlot,
        List<SpriteDescriptor> ordered, SpriteDescriptor descriptor)
    {
        List<SpriteDescriptor> slot = bySlot[descriptor.slot];
        if (slot == null)
        {
            slot = new ArrayList<>(2);
            bySlot[descriptor.slot] = slot;
        }
        slot.add(descriptor);
        ordered.add(descriptor);
    }

    /**
     * Returns the set of "slot:field" keys for overlay records. Each record must name the exact
     * spec object that its widget field currently holds.
     */
    private static Set<String> collectEagerIntents(XyrenWidgetRuntimeTable table,
        WidgetDefinition[] definitions) throws BindingException
    {
        Set<String> intents = new HashSet<>();
        List<XyrenWidgetRuntimeTable.OverlayRecord> records = table.overlayRecords();
        if (records.size() != EAGER_INTENT_COUNT)
        {
            throw new BindingException("XYREN eager sprite intent count " + records.size()
                + " != " + EAGER_INTENT_COUNT);
        }

        for (XyrenWidgetRuntimeTable.OverlayRecord record : records)
        {
            // Rejects null records or models, slots outside the table, and head-icon models, so
            // eager descriptors are never built from a head-icon model.
            if (record == null || record.model == null || record.slot < 0
                || record.slot >= definitions.length || record.model.isHeadIcon())
            {
                throw new BindingException("invalid XYREN eager sprite intent");
            }

            WidgetDefinition widget = definitions[record.slot];
            com.alrevia.xyren.client.io.xyren.SpriteDescriptor actual;
            if ("overlaySprite".equals(record.name))
            {
                actual = widget == null ? null : widget.primaryScript;
            }
            else if ("overlayModel".equals(record.name))
            {
                actual = widget == null ? null : widget.secondaryScript;
            }
            else
            {
                throw new BindingException("unsupported XYREN eager field " + record.name
                    + " at slot " + record.slot);
            }

            // Identity (==), not equality, is required; a second record for the same slot and
            // field fails because add returns false.
            if (actual != record.model || !intents.add(slotKey(record.slot, record.name)))
            {
                throw new BindingException("XYREN eager sprite intent identity mismatch at slot "
                    + record.slot + ' ' + record.name);
            }
        }
        return intents;
    }

    private static String slotKey(int slot, String path)
    {
        return slot + ":" + path;
    }

    private static String fieldPath(FieldKind fieldKind, int textureIndex)
    {
        if (fieldKind == FieldKind.OVERLAY_SPRITE)
        {
            return "overlaySprite";
        }
        if (fieldKind == FieldKind.OVERLAY_MODEL)
        {
            return "overlayModel";
        }
        // Every kind other than the two overlays falls through to this indexed form.
        return "spriteTextures[" + textureIndex + ']';
    }

    /**
     * Checks null, then the merged-archive hash, then that the table exists and reports synthesis
     * applied.
     */
    private static void checkRuntime(XyrenWidgetPostLinkRuntime runtime) throws BindingException
    {
        if (runtime == null)
        {
            throw new BindingException("XYREN post-link runtime is null");
        }
        if (!RUNTIME_GENERATION_SHA256.equals(runtime.getMergedArchiveSha256()))
        {
            throw new BindingException("XYREN named-sprite runtime generation changed: "
                + runtime.getMergedArchiveSha256());
        }
        if (runtime.getTable() == null || !runtime.getTable().isSynthesisApplied())
        {
            throw new BindingException("XYREN named-sprite sidecar requires applied post-link state");
        }
    }

    /**
     * All twelve tallies must match at once; the message prints every one of them through
     * Totals.toString.
     */
    private static void checkTotals(Totals totals) throws BindingException
    {
        if (totals.descriptors != DESCRIPTOR_COUNT
            || totals.overlaySprites != OVERLAY_SPRITE_COUNT
            || totals.overlayModels != OVERLAY_MODEL_COUNT
            || totals.spriteTextures != SPRITE_TEXTURE_COUNT
            || totals.suppressed != SUPPRESSED_COUNT
            || totals.rawNames != RAW_NAME_COUNT
            || totals.canonicalNames != CANONICAL_NAME_COUNT
            || totals.payloadNames != PAYLOAD_NAME_COUNT
            || totals.eagerIntents != EAGER_INTENT_COUNT
            || totals.eagerPayloads != EAGER_PAYLOAD_COUNT
            || totals.lazyOnlyPayloads != LAZY_ONLY_PAYLOAD_COUNT
            || totals.multiScaleNames != MULTI_SCALE_NAME_COUNT)
        {
            throw new BindingException("XYREN named-sprite totals mismatch: " + totals);
        }
    }

    private static Manifest loadManifest() throws BindingException
    {
        // Returns null when the resource is absent from the classpath, which is reported as
        // missing.
        InputStream source = XyrenWidgetNamedSpriteBindings.class.getResourceAsStream(MANIFEST_RESOURCE);
        if (source == null)
        {
            throw new BindingException("missing XYREN game-20 manifest " + MANIFEST_RESOURCE);
        }

        byte[] bytes;
        try
        {
            bytes = readManifestBytes(source, MANIFEST_BYTES);
        }
        catch (IOException exception)
        {
            throw new BindingException("cannot read XYREN game-20 manifest", exception);
        }
        finally
        {
            // Close failures are ignored; the outcome of the read decides the result.
            try
            {
                source.close();
            }
            catch (IOException ignored)
            {
            }
        }

        String sha256 = sha256Hex(bytes);
        // Both the length and the hash of the raw bytes must match before any parsing.
        if (bytes.length != MANIFEST_BYTES || !MANIFEST_SHA256.equals(sha256))
        {
            throw new BindingException("XYREN game-20 manifest identity mismatch: bytes="
                + bytes.length + ", sha256=" + sha256);
        }

        String text;
        try
        {
            // REPORT makes malformed or unmappable bytes throw instead of being silently replaced.
            text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
        }
        catch (CharacterCodingException exception)
        {
            throw new BindingException("XYREN game-20 manifest is not canonical UTF-8", exception);
        }
        // Only LF line endings are allowed, and the text must end with one.
        if (text.indexOf('\r') >= 0 || !text.endsWith("\n"))
        {
            throw new BindingException("XYREN game-20 manifest requires UTF-8 LF lines");
        }

        // The -1 limit keeps the trailing empty piece, so 775 lines give 776 pieces with an empty
        // last one.
        String[] lines = text.split("\n", -1);
        if (lines.length != PAYLOAD_NAME_COUNT + 1 || !lines[lines.length - 1].isEmpty())
        {
            throw new BindingException("XYREN game-20 manifest line count "
                + (lines.length - 1) + " != " + PAYLOAD_NAME_COUNT);
        }

        LinkedHashMap<String, String> names = new LinkedHashMap<>();
        String previous = null;
        for (int index = 0; index < PAYLOAD_NAME_COUNT; index++)
        {
            String line = lines[index];
            int separator = line.indexOf('=');
            // Needs exactly one '=' and a non-empty name; "a=b=c" and "=hash" both fail.
            if (separator <= 0 || separator != line.lastIndexOf('='))
            {
                throw new BindingException("invalid XYREN game-20 manifest line " + (index + 1));
            }

            String name = line.substring(0, separator);
            String nameSha256 = line.substring(separator + 1);
            String canonical;
            try
            {
                canonical = XyrenGame20SpriteSource.canonicalName(name);
            }
            catch (IllegalArgumentException exception)
            {
                throw new BindingException("invalid XYREN game-20 manifest name at line "
                    + (index + 1), exception);
            }

            // Names must already be canonical and strictly ascending by compareTo, each hash must
            // be 64 lowercase hex digits, and a name may not repeat.
            if (!name.equals(canonical) || (previous != null && previous.compareTo(name) >= 0)
                || !isSha256Hex(nameSha256) || names.put(name, nameSha256) != null)
            {
                throw new BindingException("noncanonical XYREN game-20 manifest line " + (index + 1));
            }
            previous = name;
        }

        return new Manifest(Collections.unmodifiableMap(names), bytes.length, sha256);
    }

    /**
     * Reads the whole stream but fails as soon as the data would exceed the expected size, and
     * again if it ends short.
     */
    private static byte[] readManifestBytes(InputStream source, int expectedBytes)
        throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream(expectedBytes);
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while ((read = source.read(buffer)) != -1)
        {
            // A zero-byte read adds nothing and is skipped.
            if (read == 0)
            {
                continue;
            }
            // Compares without adding, so the sum cannot overflow: with 63,964 expected, a total
            // of 60,000 and a read of 8,192, the check 60,000 > 55,772 throws.
            if (total > expectedBytes - read)
            {
                throw new IOException("XYREN game-20 manifest exceeds " + expectedBytes + " bytes");
            }
            output.write(buffer, 0, read);
            total += read;
        }
        if (total != expectedBytes)
        {
            throw new IOException("XYREN game-20 manifest length " + total
                + " != " + expectedBytes);
        }
        return output.toByteArray();
    }

    // Length-prefixed SHA-256 over every descriptor and binding.
    private static String computeBindingState(String runtimeReportSha256, Manifest manifest,
        List<SpriteDescriptor> descriptors, Map<String, SpriteBinding> bindingsByName)
        throws BindingException
    {
        // Every string carries a four-byte length prefix and every list a count prefix, so no two
        // different sequences of values can feed the digest the same bytes.
        MessageDigest digest = newSha256Digest();
        updateString(digest, SCHEMA_ID);
        updateString(digest, SOURCE_GENERATION_SHA256);
        updateString(digest, RUNTIME_GENERATION_SHA256);
        updateString(digest, runtimeReportSha256);
        updateString(digest, manifest.sha256);
        updateInt(digest, descriptors.size());
        for (SpriteDescriptor descriptor : descriptors)
        {
            updateInt(digest, descriptor.slot);
            updateInt(digest, descriptor.archivePid);
            updateInt(digest, descriptor.archiveIndex);
            updateInt(digest, descriptor.fieldKind.ordinal());
            updateInt(digest, descriptor.textureIndex);
            updateString(digest, descriptor.rawName);
            updateString(digest, descriptor.canonicalName);
            updateInt(digest, Float.floatToIntBits(descriptor.anchorX));
            updateInt(digest, Float.floatToIntBits(descriptor.anchorY));
            digest.update((byte) (descriptor.eager ? 1 : 0));
            digest.update((byte) (descriptor.suppressed ? 1 : 0));
            // A fixed zero byte closes each descriptor record.
            digest.update((byte) 0);
        }

        updateInt(digest, bindingsByName.size());
        for (SpriteBinding binding : bindingsByName.values())
        {
            updateString(digest, binding.canonicalName);
            updateString(digest, binding.sha256);
            updateInt(digest, binding.descriptorCount);
            updateInt(digest, binding.eagerCount);
            updateInt(digest, binding.lazyCount);
            updateInt(digest, binding.anchorCount);
            updateInt(digest, binding.rawNames.size());
            for (String rawName : binding.rawNames)
            {
                updateString(digest, rawName);
            }
        }
        // Gives lowercase hex, the same form the pinned constants and isSha256Hex use.
        return toHex(digest.digest());
    }

    /**
     * Returns the SHA-256 of the bytes as 64 lowercase hex digits.
     */
    private static String sha256Hex(byte[] bytes) throws BindingException
    {
        return toHex(newSha256Digest().digest(bytes));
    }

    private static MessageDigest newSha256Digest() throws BindingException
    {
        try
        {
            return MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException exception)
        {
            throw new BindingException("SHA-256 unavailable", exception);
        }
    }

    /**
     * Writes the UTF-8 byte length and then the bytes: "ab" becomes 00 00 00 02 61 62.
     */
    private static void updateString(MessageDigest digest, String value)
    {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        updateInt(digest, bytes.length);
        digest.update(bytes);
    }

    /**
     * Writes the four bytes of the int most significant first (big-endian).
     */
    private static void updateInt(MessageDigest digest, int value)
    {
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }

    private static String toHex(byte[] bytes)
    {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes)
        {
            // Masking after the shift drops the sign extension of negative bytes: the byte 0xaf
            // gives 'a' then 'f'.
            builder.append(Character.forDigit((value >>> 4) & 0x0f, 16));
            builder.append(Character.forDigit(value & 0x0f, 16));
        }
        return builder.toString();
    }

    /**
     * Only lowercase hex passes; any uppercase digit makes a manifest line noncanonical.
     */
    private static boolean isSha256Hex(String value)
    {
        if (value == null || value.length() != 64)
        {
            return false;
        }
        for (int index = 0; index < value.length(); index++)
        {
            char symbol = value.charAt(index);
            if ((symbol < '0' || symbol > '9') && (symbol < 'a' || symbol > 'f'))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Each entry becomes one key=value line ending in LF; values are printed with String.valueOf.
     */
    private static void appendLine(StringBuilder builder, String key, Object value)
    {
        builder.append(key).append('=').append(value).append('\n');
    }
}
