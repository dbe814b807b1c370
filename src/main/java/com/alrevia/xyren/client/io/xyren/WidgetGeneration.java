/*
 * Builds the client's live widget table from the archive bytes and a separately loaded responsive
 * layout, then answers lookups and layout switches against the published result. install runs the
 * whole sequence. Resource loads, the text owner, sprite bindings and large widget ranges run on
 * CompletableFuture's default async pool through runAsync. await then rethrows a worker's failure
 * on the calling thread as its original exception. The decoded array is patched by text overrides,
 * generated rasters, responsive replacements, extension widgets and the wide startup layout, and
 * then sealed. The static lookups read the volatile active field once, so each call sees one whole
 * generation or none.
 */
package com.alrevia.xyren.client.io.xyren;

import com.alrevia.xyren.client.h.Font2;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.Widget;
import com.alrevia.xyren.client.model.image.DeferredSprite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongConsumer;
import java.util.function.ToIntFunction;

/**
 * Owner of the audited XYREN archive-22 widget generation: startup decoding,
 * registrations, named sprite bindings and responsive root substitution.
 * Independent startup inputs decode concurrently; the generation state and the
 * live widget array publish only after every load and validation step has
 * succeeded. Each startup phase is measured and reported on success.
 */
public final class WidgetGeneration {

    /**
     * Length of the decoded widget array and the exact length loadWidgets requires of the runtime
     * table; loadWidgetRange also rejects any parentId outside 0 to MAX_SLOTS - 1.
     */
    public static final int MAX_SLOTS = 65535;
    /**
     * Exact number of registrations that Registry.build must produce; any other count aborts
     * install before anything is published.
     */
    private static final int REGISTRATION_COUNT = 337;

    /**
     * Index i here pairs with index i in the two size tables below, so the three arrays must keep
     * the same length and order. For example, root 19296 at index 11 must be 512 wide and 503
     * high, and 37000 at index 13 must be 487 wide and 527 high.
     */
    private static final int[] RESPONSIVE_ROOTS = { 5292, 39600, 22000, 28000,
            39900, 40800, 34600, 15106, 3559, 42050, 42160, 19296, 34400,
            37000, 37650 };
    private static final int[] RESPONSIVE_ROOT_WIDTHS =
            { 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512,
                    512, 487, 487 };
    private static final int[] RESPONSIVE_ROOT_HEIGHTS =
            { 527, 527, 527, 527, 527, 527, 527, 527, 527, 527, 527, 503,
                    527, 527, 527 };
    /**
     * Slots that have already printed a responsive-layout warning. The set is static and
     * concurrent, so warnOnce reports each key at most once per process, across threads and across
     * generations.
     */
    private static final Set<Integer> WARNED_SLOTS = Collections.newSetFromMap(
            new ConcurrentHashMap<Integer, Boolean>());

    /**
     * Null until the first install succeeds. It is volatile, so a reader on another thread that
     * sees the new reference also sees the generation fully built.
     */
    private static volatile WidgetGeneration active;

    private final XyrenWidgetPostLinkRuntime postLinkRuntime;
    private final XyrenWidgetFontBindings fontBindings;
    private final XyrenWidgetNamedSpriteBindings namedSpriteBindings;
    private final XyrenWidgetNamedSpritePixels namedSpritePixels;
    /**
     * Holds one handle per sprite binding, keyed by canonical name, in binding order; these
     * handles win over derivedSprites when a name is in both maps.
     */
    private final Map<String, DeferredSprite> namedSprites;
    /**
     * Placeholder handles for sprite names used by the responsive layouts that no named binding
     * owns; they are consulted only after a namedSprites miss.
     */
    private final Map<String, DeferredSprite> derivedSprites;
    private final ResponsiveLayoutLoader.ResponsiveLayout layouts;
    private final Registry registry;
    /**
     * Number of archive definitions converted by loadWidgets; extension widgets are counted
     * separately in extensionCount.
     */
    private final int widgetCount;
    private final int extensionCount;

    /**
     * Can throw IOException because collectResponsiveSprites rejects null layouts, null layout
     * records and sprite names that canonicalName refuses.
     */
    private WidgetGeneration(XyrenWidgetPostLinkRuntime postLinkRuntime,
                             XyrenWidgetFontBindings fontBindings,
                             XyrenWidgetNamedSpriteBindings namedSpriteBindings,
                             XyrenWidgetNamedSpritePixels namedSpritePixels,
                             Map<String, DeferredSprite> namedSprites,
                             ResponsiveLayoutLoader.ResponsiveLayout layouts,
                             Registry registry,
                             int widgetCount,
                             int extensionCount) throws IOException {
        this.postLinkRuntime = postLinkRuntime;
        this.fontBindings = fontBindings;
        this.namedSpriteBindings = namedSpriteBindings;
        this.namedSpritePixels = namedSpritePixels;
        this.namedSprites = Collections.unmodifiableMap(
                new LinkedHashMap<String, DeferredSprite>(namedSprites));
        this.layouts = layouts;
        // Must come after the namedSprites assignment: collectResponsiveSprites reads the copied
        // map to skip names that already have a named handle.
        this.derivedSprites = Collections.unmodifiableMap(
                collectResponsiveSprites(layouts, this.namedSprites));
        this.registry = registry;
        this.widgetCount = widgetCount;
        this.extensionCount = extensionCount;
    }

    /**
     * Synchronized so two installs never interleave. Each run builds into a fresh local array and
     * swaps Widget.widgets and active only at the end, so a failure leaves the previous generation
     * in place.
     */
    public static synchronized void install(Font2[] bundledFonts) {
        long started = System.nanoTime();
        try {
            long portableStarted = started;
            // The merged archive and the responsive layout load on workers while this thread loads
            // the base archive. portableCriticalNanos covers the time until all three are
            // available.
            final CompletableFuture<byte[]> baseArchiveFuture =
                    runAsync(new Task<byte[]>() {
                        @Override public byte[] run() throws IOException {
                            return MergedArchiveLoader.loadArchive();
                        }
                    });
            final CompletableFuture<ResponsiveLayoutLoader.ResponsiveLayout>
                    responsiveLayoutFuture = runAsync(
                    new Task<ResponsiveLayoutLoader.ResponsiveLayout>() {
                        @Override
                        public ResponsiveLayoutLoader.ResponsiveLayout run()
                                throws IOException {
                            return ResponsiveLayoutLoader.load();
                        }
                    });
            byte[] archiveArtifact = ArchiveUtil.loadArchive();
            byte[] mergedArchiveArtifact = await(baseArchiveFuture);
            ResponsiveLayoutLoader.ResponsiveLayout responsiveLayouts =
                    await(responsiveLayoutFuture);
            long portableCriticalNanos = System.nanoTime() - portableStarted;

            // The base archive decode runs sequentially; the text owner then
            // builds concurrently with the post-link runtime.
            long baseDecodeStarted = System.nanoTime();
            // Parsing stays on this thread because both the text owner and the post-link runtime
            // below need the parsed archive before they can start.
            WidgetArchive22 archive22 = WidgetArchive22.parse(archiveArtifact);
            long baseDecodeNanos = System.nanoTime() - baseDecodeStarted;
            long textWallStarted = System.nanoTime();
            // The text owner builds on a worker alongside loadPinnedChecked. textNanos measures
            // from this point until the owner is joined, while textAwaitNanos counts only the time
            // spent blocked in await.
            final CompletableFuture<WidgetTextOverrides.WidgetTextOwner>
                    textFuture = runAsync(
                    new Task<WidgetTextOverrides.WidgetTextOwner>() {
                        @Override
                        public WidgetTextOverrides.WidgetTextOwner run()
                                throws IOException {
                            return WidgetTextOverrides.buildTextOwner(
                                    archiveArtifact, archive22);
                        }
                    });
            long runtimeStarted = System.nanoTime();
            // From here on, widget definitions, registrations, rasters, the config seed and the
            // colour values all come from this runtime object.
            XyrenWidgetPostLinkRuntime runtime =
                    XyrenWidgetPostLinkRuntime.loadPinnedChecked(archiveArtifact,
                            mergedArchiveArtifact, archive22);
            long runtimeNanos = System.nanoTime() - runtimeStarted;
            long textAwaitStarted = System.nanoTime();
            final WidgetTextOverrides.WidgetTextOwner textOverrides =
                    await(textFuture);
            long textAwaitNanos = System.nanoTime() - textAwaitStarted;
            long textNanos = System.nanoTime() - textWallStarted;

            long bindingsStarted = System.nanoTime();
            // Sprite bindings load on a worker while font bindings are created on this thread. The
            // pixel source can only be created after the bindings have been awaited.
            final CompletableFuture<XyrenWidgetNamedSpriteBindings>
                    spriteBindingFuture = runAsync(
                    new Task<XyrenWidgetNamedSpriteBindings>() {
                        @Override public XyrenWidgetNamedSpriteBindings run()
                                throws IOException {
                            return XyrenWidgetNamedSpriteBindings.load(runtime);
                        }
                    });
            XyrenWidgetFontBindings fontBindings =
                    XyrenWidgetFontBindings.create(runtime, bundledFonts);
            XyrenWidgetNamedSpriteBindings spriteBindings =
                        await(spriteBindingFuture);
            XyrenWidgetNamedSpritePixels namedSpritePixels =
                    XyrenWidgetNamedSpritePixels.create(spriteBindings);
            long bindingLoadNanos = System.nanoTime() - bindingsStarted;

            long handlesStarted = System.nanoTime();
            // Creates one unresolved handle per binding. Pixels are requested only when a handle
            // resolves, so this phase does no image decoding.
            Map<String, DeferredSprite> namedSprites =
                    buildNamedSprites(spriteBindings, namedSpritePixels);
            long handleNanos = System.nanoTime() - handlesStarted;
            long adaptStarted = System.nanoTime();
            // The array is indexed by slot. loadWidgets fills it in place and returns the number
            // of definitions it converted.
            Widget[] decodedWidgets = new Widget[MAX_SLOTS];
            int widgetCount = loadWidgets(runtime, fontBindings, spriteBindings,
                    namedSprites, decodedWidgets);
            long adaptNanos = System.nanoTime() - adaptStarted;
            long finalizeStarted = System.nanoTime();
            // applyResponsiveReplacements, two lines down, stores new Widget objects in its slots.
            // Anything the text overrides or raster targets set on the objects previously in those
            // slots does not carry over.
            int textOverrideCount = textOverrides.applyRuntimeText(decodedWidgets);
            applyRasterTargets(runtime, decodedWidgets);
            applyResponsiveReplacements(runtime, fontBindings, namedSprites,
                        spriteBindings.getSuppressedSpriteName(), decodedWidgets);
            Widget[] extensionWidgets =
                    XyrenWidgetExtensionArchive.loadWidgets(bundledFonts);
            int extensionCount = 0;
            // Extension widgets may only fill empty slots; any overlap with a decoded archive
            // widget aborts the install.
            for (int slot = 0; slot < extensionWidgets.length; slot++) {
                if (extensionWidgets[slot] == null) continue;
                if (decodedWidgets[slot] != null) {
                    throw new IOException("Xyren extension collides with "
                            + "XYREN archive-22 slot " + slot);
                }
                decodedWidgets[slot] = extensionWidgets[slot];
                extensionCount++;
            }

            // Resolves every registration sprite against the named handles. The count check that
            // follows pins the total to REGISTRATION_COUNT.
            Registry registry = Registry.build(runtime, namedSprites,
                    spriteBindings.getSuppressedSpriteName());
            if (registry.size() != REGISTRATION_COUNT) {
                throw new IOException("XYREN registration count changed: "
                        + registry.size());
            }

            // Constructing the generation also builds the derived placeholder sprites. Readers
            // cannot see it yet, because active is assigned only during publishing.
            WidgetGeneration next = new WidgetGeneration(runtime, fontBindings,
                    spriteBindings, namedSpritePixels, namedSprites,
                    responsiveLayouts, registry,
                    widgetCount, extensionCount);
            // The wide responsive layout is applied before the roots are
            // validated and the widget tables are finalized.
            next.applyResponsiveStartup(decodedWidgets);
            validateResponsiveRoots(decodedWidgets);
            // Every root passed validation just above, so markResponsiveRoots can dereference each
            // root slot without null checks.
            markResponsiveRoots(decodedWidgets);
            // Both widgets are new conversions of the table definitions for slots 35013 and 35014,
            // reusing the fonts already bound on the decoded widgets. Both slots must therefore
            // hold decoded widgets, or this line throws NullPointerException.
            Widget.linkPair(decodedWidgets,
                    toWidget(runtime.getTable().slot(35013),
                            decodedWidgets[35013].font,
                            decodedWidgets[35013].fontIndex),
                    toWidget(runtime.getTable().slot(35014),
                            decodedWidgets[35014].font,
                            decodedWidgets[35014].fontIndex));
            // Each index from 0 to 2 receives its own freshly converted pair, built the same way
            // as the pair above.
            for (int i = 0; i < 3; i++) {
                Widget.linkPairAt(decodedWidgets, i, toWidget(
                        runtime.getTable().slot(35013),
                                decodedWidgets[35013].font,
                                decodedWidgets[35013].fontIndex),
                        toWidget(runtime.getTable().slot(35014),
                                decodedWidgets[35014].font,
                                decodedWidgets[35014].fontIndex));
            }
            Widget.sealLayouts(decodedWidgets);
            for (int i = 0; i < 3; i++) {
                Widget.linkAt(decodedWidgets, i,
                        toWidget(runtime.getTable().slot(35013),
                                decodedWidgets[35013].font,
                                decodedWidgets[35013].fontIndex),
                        toWidget(runtime.getTable().slot(35014),
                                decodedWidgets[35014].font,
                                decodedWidgets[35014].fontIndex));
            }
            // The seal passes run on the local array after every patch and link step, and before
            // it is published.
            Widget.sealCaches(decodedWidgets);
            Widget.sealFonts(decodedWidgets);
            Widget.sealSprites(decodedWidgets);
            Widget.sealSounds(decodedWidgets);
            Widget.sealModels(decodedWidgets);
            Widget.sealAll(decodedWidgets, true, true);
            long finalizeNanos = System.nanoTime() - finalizeStarted;

            // Runtime globals and active widgets publish only after every
            // fallible load/validation step has completed.
            long publishStarted = System.nanoTime();
            // Widget.widgets is assigned before active. Until the next line runs, a reader of
            // active still gets the previous generation while the new array is already live.
            Client.applySeed(runtime.getConfigSeed());
            Widget.setSkillcape(runtime.getTable().getSkillcapeHue(),
                    runtime.getTable().getSkillcapeSaturation(),
                    runtime.getTable().getSkillcapeBrightness());
            Widget.widgets = decodedWidgets;
            active = next;
            long publishNanos = System.nanoTime() - publishStarted;

            // One summary line per successful install. toMillis truncates each phase to whole
            // milliseconds, so a phase shorter than 1 ms prints as 0.
            System.out.println("[BOOT] XYREN archive-22 owner: widgets="
                    + widgetCount + " extension=" + extensionCount
                    + " namedPayloads=" + namedSprites.size() + " registrations="
                    + registry.size() + " textOverrides=" + textOverrideCount
                    + " textSource=" + textOverrides.source()
                    + " mergedArtifact="
                    + runtime.getMergedArchiveSha256()
                    + " elapsedMs=" + elapsedMs(started)
                    + " phasesMs=resources:" + toMillis(portableCriticalNanos)
                    + ",baseDecode:" + toMillis(baseDecodeNanos)
                    + ",runtime:" + toMillis(runtimeNanos)
                    + ",textWall:" + toMillis(textNanos)
                    + ",textWait:" + toMillis(textAwaitNanos)
                    + ",bindings:" + toMillis(bindingLoadNanos)
                    + ",handles:" + toMillis(handleNanos)
                    + ",adapt:" + toMillis(adaptNanos)
                    + ",finalize:" + toMillis(finalizeNanos)
                    + ",publish:" + toMillis(publishNanos));
        } catch (IOException e) {
            // Only IOExceptions are wrapped here. Runtime exceptions raised during install, such
            // as IllegalStateException from resolveSprite or IllegalArgumentException from
            // requireTuple, propagate unchanged. Because publishing comes last, any failure leaves
            // the previous generation and Widget.widgets in place.
            throw new IllegalStateException("Unable to install audited XYREN "
                    + "archive-22 generation", e);
        }
    }

    /**
     * Unlike the static lookups below, which return null or false before the first install, this
     * method throws.
     */
    public static WidgetGeneration current() {
        WidgetGeneration generation = active;
        if (generation == null) {
            throw new IllegalStateException("XYREN widget generation is not active");
        }
        return generation;
    }

    public Registry getRegistry() { return registry; }

    /**
     * Reads active once, so the lookup uses a single generation. Returns null before install, and
     * for a null or unknown key.
     */
    public static SpriteLabel findStyle(String key) {
        WidgetGeneration generation = active;
        return generation == null ? null : generation.registry.findStyle(key);
    }

    public static String findLabel(String key) {
        WidgetGeneration generation = active;
        return generation == null ? null : generation.registry.findLabel(key);
    }

    /**
     * The name is canonicalised first. A name that canonicalName rejects with
     * IllegalArgumentException yields null instead of an exception. A named handle wins over a
     * derived placeholder with the same key.
     */
    public static DeferredSprite findSprite(String canonicalName) {
        WidgetGeneration generation = active;
        if (generation == null) return null;
        try {
            String key = XyrenGame20SpriteSource.canonicalName(canonicalName);
            DeferredSprite sprite = generation.namedSprites.get(key);
            return sprite != null ? sprite : generation.derivedSprites.get(key);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Returns false before the first install; otherwise the answer comes from the active
     * generation's layout.
     */
    public static boolean isLayoutVisible(int widgetSlot) {
        WidgetGeneration generation = active;
        return generation != null && generation.layouts.hasRootChildren(widgetSlot);
    }

    /**
     * Returns false when no generation is active or when applyResponsiveRoot declines the root. It
     * can throw IllegalStateException if the layout names a child that is missing from the live
     * array.
     */
    public static boolean refreshResponsiveRoot(int rootSlot, boolean widescreen) {
        WidgetGeneration generation = active;
        return generation != null
                && generation.applyResponsiveRoot(rootSlot, widescreen);
    }

    public int getWidgetCount() { return widgetCount; }
    public int getExtensionCount() { return extensionCount; }

    /**
     * Splits conversion into contiguous slot ranges. Each range writes only its own elements of
     * decodedWidgets, so no two threads ever write the same slot.
     */
    private static int loadWidgets(XyrenWidgetPostLinkRuntime runtime,
                                   final XyrenWidgetFontBindings fontBindings,
                                   final XyrenWidgetNamedSpriteBindings
                                           spriteBindings,
                                   final Map<String, DeferredSprite> namedSprites,
                                   final Widget[] decodedWidgets)
            throws IOException {
        WidgetDefinition[] definitions = runtime.getTable().slots();
        if (definitions.length != MAX_SLOTS) {
            throw new IOException("XYREN runtime table length changed");
        }
        // used ends one past the last non-null definition. A table with no definitions gives 0,
        // and nothing is converted.
        int used = definitions.length;
        while (used > 0 && definitions[used - 1] == null) used--;
        // Uses between one and four workers. With one processor, or fewer than 4096 used slots,
        // the whole range runs on the calling thread.
        int workers = Math.min(4, Math.max(1,
                Runtime.getRuntime().availableProcessors()));
        if (workers == 1 || used < 4096) {
            return loadWidgetRange(definitions, 0, used, fontBindings,
                    spriteBindings, namedSprites, decodedWidgets);
        }
        // Ceiling division, so the chunks together cover used. Example: used 10000 with 4 workers
        // gives chunk 2500. The calling thread converts 0 to 2500, and workers convert 2500 to
        // 5000, 5000 to 7500 and 7500 to 10000.
        int chunk = (used + workers - 1) / workers;
        final List<CompletableFuture<Integer>> futures =
                new ArrayList<CompletableFuture<Integer>>(workers - 1);
        for (int worker = 1; worker < workers; worker++) {
            final int from = worker * chunk;
            final int end = Math.min(used, from + chunk);
            if (from >= end) continue;
            futures.add(runAsync(new Task<Integer>() {
                @Override public Integer run() throws IOException {
                    return loadWidgetRange(definitions, from, end,
                            fontBindings, spriteBindings, namedSprites, decodedWidgets);
                }
            }));
        }
        // The first chunk runs on the calling thread while the workers handle the rest. A worker
        // failure surfaces only when await reaches that worker's future, after this range has
        // finished.
        int count = loadWidgetRange(definitions, 0, Math.min(used, chunk),
                fontBindings, spriteBindings, namedSprites, decodedWidgets);
        // Futures are joined in order. The first failure rethrows its cause, and the futures after
        // it are neither joined nor cancelled.
        for (CompletableFuture<Integer> future : futures) count += await(future);
        return count;
    }

    /**
     * Converts the definitions in the half-open range from..to and returns how many non-null
     * definitions it stored. A definition whose widgetId differs from its slot, or whose parentId
     * lies outside the table, fails the whole install.
     */
    private static int loadWidgetRange(WidgetDefinition[] definitions,
                                       int from, int to,
                                       XyrenWidgetFontBindings fontBindings,
                                       XyrenWidgetNamedSpriteBindings spriteBindings,
                                       Map<String, DeferredSprite> namedSprites,
                                       Widget[] decodedWidgets)
            throws IOException {
        int count = 0;
        for (int slot = from; slot < to; slot++) {
            WidgetDefinition definition = definitions[slot];
            if (definition == null) continue;
            if (definition.widgetId != slot || definition.parentId < 0
                    || definition.parentId >= MAX_SLOTS) {
                throw new IOException("invalid XYREN widget identity at slot "
                        + slot);
            }
            // Font and font index come from the bindings for this slot. The slot's named sprite
            // descriptors then set the sprite fields on top of the converted widget.
            Widget widget = toWidget(definition, fontBindings.fontFor(slot),
                    fontBindings.fontIndexOf(slot));
            applyNamedSprites(widget, spriteBindings.spritesForSlot(slot),
                    namedSprites);
            decodedWidgets[slot] = widget;
            count++;
        }
        return count;
    }

    /**
     * A task body that may throw a checked IOException, so worker failures can keep their original
     * type.
     */
    private interface Task<T> { T run() throws IOException; }

    /**
     * supplyAsync without an executor runs on CompletableFuture's default async pool. A thrown
     * IOException is wrapped in CompletionException so that await can unwrap it.
     */
    private static <T> CompletableFuture<T> runAsync(
            final Task<T> task) {
        return CompletableFuture.supplyAsync(new java.util.function.Supplier<T>() {
            @Override public T get() {
                try {
                    return task.run();
                } catch (IOException e) {
                    throw new CompletionException(e);
                }
            }
        });
    }

    /**
     * Blocks for the result and restores the worker's exception. An IOException or
     * RuntimeException cause is rethrown as is; any other cause, such as an Error, is wrapped in a
     * new IOException.
     */
    private static <T> T await(CompletableFuture<T> future)
            throws IOException {
        try {
            return future.join();
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) throw (IOException) cause;
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            throw new IOException("XYREN widget startup worker failed", cause);
        }
    }

    private static long elapsedMs(long started) {
        return toMillis(System.nanoTime() - started);
    }

    /**
     * Integer division truncates, so 1999999 ns reports 1 ms.
     */
    private static long toMillis(long nanos) {
        return nanos / 1000000L;
    }

    /**
     * Builds a new Widget from one definition and clones every array, so later edits to the widget
     * never reach the table. Several destination fields take source fields with other names (width
     * from fontId, height from spriteId), so check both sides before renaming either.
     */
    private static Widget toWidget(WidgetDefinition definition, Font2 boundFont, int fontIndex) {
        Widget widget = new Widget();
        widget.fromDefinition = true;
        widget.slot = definition.widgetId;
        widget.id = definition.parentId;
        widget.parentId = definition.childIndex;
        widget.type = definition.widgetType;
        widget.contentType = definition.contentType;
        widget.textColor = definition.textColor;
        widget.width = definition.fontId;
        widget.height = definition.spriteId;
        widget.modelId = (byte) definition.modelId;
        widget.animationId = definition.animationId;
        widget.animationIds = copyInts(definition.animationIds);
        widget.hoverSpriteIds = copyInts(definition.hoverSpriteIds);
        widget.nestedChildIds = copyIntMatrix(definition.nestedChildIds);
        widget.hidden = definition.hidden;
        widget.name = definition.name;
        // Slots 42005-42024 are pre-wrapped with the bound font's widths.
        if (definition.widgetId >= 42005
                && definition.widgetId <= 42024
                && widget.name != null
                && boundFont != null) {
            widget.name = wrapText(widget.name, boundFont::getTextWidth);
        }
        widget.labelText = definition.labelText;
        widget.actions = copyStrings(definition.optionLabels);
        // The test uses widget.id, which holds definition.parentId, not the slot. Every widget
        // with parentId 40994 and at least two actions has its second action replaced.
        if (widget.id == 40994 && widget.actions != null
                && widget.actions.length > 1) {
            widget.actions[1] = "Craft @lre@Toolbelt";
        }
        widget.clickable = definition.clickable;
        // These four slots are forced non-clickable, whatever the definition says.
        if (definition.widgetId == 2468 || definition.widgetId == 2479
                || definition.widgetId == 2489
                || definition.widgetId == 2502) {
            widget.clickable = false;
        }
        widget.tooltip = definition.tooltip;
        widget.secondaryText = definition.secondaryText;
        widget.viewportHeight = definition.viewportHeight;
        widget.offsetX = definition.offsetX;
        widget.scrollWidth = definition.scrollWidth;
        widget.scrollHeight = definition.scrollHeight;
        widget.viewportWidth = definition.viewportWidth;
        widget.offsetY = definition.offsetY;
        widget.actionText = definition.actionText;
        widget.actionIds = copyInts(definition.actionIds);
        widget.maxLength = definition.maxLength;
        widget.hoverText = definition.hoverText;
        widget.visibleFlag = definition.visibleFlag;
        widget.enabledFlag = definition.enabledFlag;
        widget.zoomLevel = definition.zoomLevel;
        widget.transparent = definition.transparent;
        widget.wrapText = definition.wrapText;
        widget.italicText = definition.italicText;
        widget.headerText = definition.headerText;
        widget.footerText = definition.footerText;
        widget.formatId = definition.formatId;
        widget.font = boundFont;
        widget.fontIndex = fontIndex;
        widget.selectable = definition.selectable;
        widget.draggable = definition.draggable;
        widget.underlined = definition.underlined;
        widget.bold = definition.bold;
        widget.outlined = definition.outlined;
        widget.lineSpacing = definition.lineSpacing;
        widget.hasSecondaryText = definition.hasSecondaryText;
        widget.hasIcon = definition.hasIcon;
        widget.dataA = copyInts(definition.dataA);
        widget.dataB = copyInts(definition.dataB);
        widget.dataC = copyInts(definition.dataC);
        widget.dataCount = definition.dataCount;
        widget.boundsLocked = definition.boundsLocked;
        widget.currentValue = definition.currentValue;
        widget.currentState = definition.currentState;
        widget.shadowed = definition.shadowed;
        widget.bordered = definition.bordered;
        widget.scriptIntsA = copyInts(definition.scriptIntsA);
        widget.scriptIntsB = copyInts(definition.scriptIntsB);
        widget.inheritsColor = definition.inheritsColor;
        widget.inheritsFont = definition.inheritsFont;
        widget.inheritsSprite = definition.inheritsSprite;
        widget.inheritsModel = definition.inheritsModel;
        // The two mirror fields start equal to their inheritsColor and inheritsModel counterparts.
        widget.inheritsColorMirror = definition.inheritsColor;
        widget.inheritsModelMirror = definition.inheritsModel;
        widget.tickRate = definition.tickRate;
        widget.tickCount = definition.tickCount;
        // keysA and keysB are stored twice: widened to int arrays and as separate short copies.
        // keysC and keysD are kept only as shorts.
        widget.keysA = widenShorts(definition.keysA);
        widget.keysB = widenShorts(definition.keysB);
        widget.keysAShorts = copyShorts(definition.keysA);
        widget.keysBShorts = copyShorts(definition.keysB);
        widget.keysCShorts = copyShorts(definition.keysC);
        widget.keysDShorts = copyShorts(definition.keysD);
        // Texture arrays take their length from the definition's actions array and start with null
        // sprites and 0f scales. applyNamedSprites and applyTextureSlot later fill entries by
        // index; for example, 3 actions gives 3 empty entries.
        if (definition.actions != null) {
            widget.textures = new DeferredSprite[definition.actions.length];
            widget.textureScaleX = new float[definition.actions.length];
            widget.textureScaleY = new float[definition.actions.length];
        }
        widget.droppable = definition.droppable;
        widget.lifetime = definition.lifetime;
        widget.pressedSpriteId = definition.pressedSpriteId;
        widget.disabledSpriteId = definition.disabledSpriteId;
        widget.selectedSpriteId = definition.selectedSpriteId;
        widget.iconScale = definition.iconScale;
        widget.soundIdA = definition.soundIdA;
        widget.soundIdB = definition.soundIdB;
        widget.soundIdC = definition.soundIdC;
        widget.soundIdD = definition.soundIdD;
        widget.soundIdE = definition.soundIdE;
        widget.soundIdF = definition.soundIdF;
        // Only type-6 widgets receive these sound, zoom and timing fields; widgets of other types
        // keep Widget's defaults. Math.round on the float volume rounds half up, so 2.5f becomes
        // 3.
        if (definition.widgetType == 6) {
            widget.soundIdG = definition.soundIdG;
            widget.zoom = definition.zoomLevel;
            widget.setSoundIdsIJ(definition.soundIdI,
                    definition.soundIdJ);
            widget.soundIdH = definition.soundIdH;
            widget.soundIdK = definition.soundIdK;
            widget.volume = Math.round(definition.volume);
            widget.pitch = definition.pitch;
            widget.delay = definition.delay;
            widget.fadeTime = definition.fadeTime;
            widget.fadeProgress = 0f;
        }
        widget.repeatCount = definition.repeatCount;
        widget.looping = definition.looping;
        widget.groupId = definition.groupId;
        widget.groupIndex = definition.groupIndex;
        widget.groupScale = definition.groupScale;
        widget.linkedBuilders = copyBuilders(definition.linkedBuilders);
        widget.pendingIntsA = copyInts(definition.pendingIntsA);
        widget.pendingIntsB = copyInts(definition.pendingIntsB);
        widget.pendingCountA = definition.pendingCountA;
        widget.pendingCountB = definition.pendingCountB;
        widget.pendingCountC = definition.pendingCountC;
        widget.pendingIntsC = copyInts(definition.pendingIntsC);
        widget.pendingIndexA = definition.pendingIndexA;
        widget.pendingIndexB = definition.pendingIndexB;
        widget.lastIndex = definition.lastIndex;
        widget.pendingFlagA = definition.pendingFlagA;
        widget.pendingFlagB = definition.pendingFlagB;
        // A NaN cachedScale leaves Widget's default in place. Any other value is rounded to the
        // nearest integer, so 1.5f becomes 2.
        if (!Float.isNaN(definition.cachedScale)) {
            widget.cachedScale = Math.round(definition.cachedScale);
        }
        return widget;
    }

    /**
     * Applies one slot's descriptors in list order, so a later descriptor for the same field
     * overwrites an earlier one. Suppressed descriptors are skipped, and any other name missing
     * from namedSprites fails the install.
     */
    private static void applyNamedSprites(Widget widget,
            List<XyrenWidgetNamedSpriteBindings.SpriteDescriptor> descriptors,
            Map<String, DeferredSprite> namedSprites) throws IOException {
        for (XyrenWidgetNamedSpriteBindings.SpriteDescriptor descriptor : descriptors) {
            if (descriptor.suppressed) continue;
            DeferredSprite sprite = namedSprites.get(descriptor.canonicalName);
            if (sprite == null) {
                throw new IOException("missing XYREN named sprite handle "
                        + descriptor.canonicalName);
            }
            switch (descriptor.fieldKind) {
                case OVERLAY_SPRITE:
                    widget.overlaySprite = sprite;
                    widget.overlaySpriteScaleX = descriptor.anchorX;
                    widget.overlaySpriteScaleY = descriptor.anchorY;
                    break;
                case OVERLAY_MODEL:
                    widget.overlayModel = sprite;
                    widget.overlayModelScaleX = descriptor.anchorX;
                    widget.overlayModelScaleY = descriptor.anchorY;
                    break;
                case SPRITE_TEXTURE:
                    // A widget without serialized textures gets arrays of exactly index + 1, so
                    // index 2 gives length 3. Existing arrays that are too short are an error and
                    // are never resized; this also covers arrays allocated here by an earlier
                    // descriptor with a smaller index.
                    if (descriptor.textureIndex < 0) {
                        throw new IOException("invalid XYREN texture index");
                    }
                    int requiredTextures = descriptor.textureIndex + 1;
                    if (widget.textures == null) {
                        widget.textures = new DeferredSprite[requiredTextures];
                        widget.textureScaleX = new float[requiredTextures];
                        widget.textureScaleY = new float[requiredTextures];
                    } else if (widget.textures.length < requiredTextures) {
                        throw new IOException("XYREN texture binding exceeds "
                                + "serialized texture array at slot " + widget.slot);
                    }
                    widget.textures[descriptor.textureIndex] = sprite;
                    widget.textureScaleX[descriptor.textureIndex] = descriptor.anchorX;
                    widget.textureScaleY[descriptor.textureIndex] = descriptor.anchorY;
                    break;
                default:
                    throw new IOException("unsupported XYREN sprite field "
                            + descriptor.fieldKind);
            }
        }
    }

    /**
     * For each slot the runtime lists, the decoded widget is replaced by a new one built from the
     * runtime's definition, and the slot must already hold a decoded widget. Sprites come from the
     * definition's two script descriptors and its per-action descriptors, not from the slot's
     * named bindings.
     */
    private static void applyResponsiveReplacements(
            XyrenWidgetPostLinkRuntime runtime,
            XyrenWidgetFontBindings fontBindings,
            Map<String, DeferredSprite> namedSprites, String suppressedSpriteName,
            Widget[] decodedWidgets) throws IOException {
        for (int slot : runtime.getWidgetSlots()) {
            WidgetDefinition definition = runtime.findWidget(slot);
            if (definition == null || decodedWidgets[slot] == null) {
                throw new IOException("missing XYREN responsive replacement slot "
                        + slot);
            }
            Widget replacement = toWidget(definition, fontBindings.fontFor(slot),
                    fontBindings.fontIndexOf(slot));
            applySpriteSlot(replacement, definition.primaryScript, true,
                    namedSprites, suppressedSpriteName);
            applySpriteSlot(replacement, definition.secondaryScript, false,
                    namedSprites, suppressedSpriteName);
            // Texture descriptors are indexed by action position. This matches the texture arrays
            // that toWidget sized from the same actions array.
            if (definition.actions != null) {
                for (int index = 0; index < definition.actions.length; index++) {
                    applyTextureSlot(replacement, definition.actions[index],
                            index, namedSprites, suppressedSpriteName);
                }
            }
            decodedWidgets[slot] = replacement;
        }
    }

    /**
     * An instance method because resolveSprite falls back to this generation's derived
     * placeholders. At startup it applies the wide variant of every layout slot with canonical
     * tuples forced, and requires both variants and the decoded widget to exist.
     */
    private void applyResponsiveStartup(Widget[] decodedWidgets)
            throws IOException {
        for (int slot : layouts.getSlotIndices()) {
            WidgetDef wide = layouts.getSlot(slot, true);
            WidgetDef compact = layouts.getSlot(slot, false);
            Widget widget = decodedWidgets[slot];
            if (wide == null || compact == null || widget == null) {
                throw new IOException("missing Xyren responsive startup slot " + slot);
            }
            applySelectedLayout(widget, wide, compact,
                    resolveSprite(wide.normalState), resolveSprite(wide.hoverState));
        }
    }

    /**
     * A null descriptor, a head-icon descriptor or the suppressed name leaves the widget's current
     * sprite untouched. primarySlot selects the overlay sprite fields; otherwise the overlay model
     * fields are set.
     */
    private static void applySpriteSlot(Widget widget,
                                        SpriteDescriptor descriptor,
                                        boolean primarySlot,
                                        Map<String, DeferredSprite> namedSprites,
                                        String suppressedSpriteName)
            throws IOException {
        if (descriptor == null || descriptor.isHeadIcon()) return;
        String key = XyrenGame20SpriteSource.canonicalName(descriptor.name);
        if (suppressedSpriteName.equals(key)) return;
        DeferredSprite sprite = namedSprites.get(key);
        if (sprite == null) {
            throw new IOException("missing XYREN responsive sprite " + key);
        }
        if (primarySlot) {
            widget.overlaySprite = sprite;
            widget.overlaySpriteScaleX = descriptor.scaleWidth;
            widget.overlaySpriteScaleY = descriptor.scaleHeight;
        } else {
            widget.overlayModel = sprite;
            widget.overlayModelScaleX = descriptor.scaleWidth;
            widget.overlayModelScaleY = descriptor.scaleHeight;
        }
    }

    /**
     * Unlike applyNamedSprites, this never allocates arrays. A missing sprite, absent texture
     * arrays or an index past their end all fail with the same message.
     */
    private static void applyTextureSlot(Widget widget,
                                         SpriteDescriptor descriptor,
                                         int textureIndex,
                                         Map<String, DeferredSprite> namedSprites,
                                         String suppressedSpriteName)
            throws IOException {
        if (descriptor == null || descriptor.isHeadIcon()) return;
        String key = XyrenGame20SpriteSource.canonicalName(descriptor.name);
        if (suppressedSpriteName.equals(key)) return;
        DeferredSprite sprite = namedSprites.get(key);
        if (sprite == null || widget.textures == null
                || textureIndex >= widget.textures.length) {
            throw new IOException("missing XYREN responsive texture " + key);
        }
        widget.textures[textureIndex] = sprite;
        widget.textureScaleX[textureIndex] = descriptor.scaleWidth;
        widget.textureScaleY[textureIndex] = descriptor.scaleHeight;
    }

    /**
     * Each generated raster must target a widget of type 5, 9 or 10. The same ARGB sprite becomes
     * both overlay sprite and overlay model at scale 1, replacing whatever the named bindings had
     * set.
     */
    private static void applyRasterTargets(XyrenWidgetPostLinkRuntime runtime,
                                           Widget[] decodedWidgets)
            throws IOException {
        for (XyrenWidgetPostLinkRuntime.GeneratedRaster raster : runtime.getRasters()) {
            Widget widget = decodedWidgets[raster.slot];
            if (widget == null || (widget.type != 9 && widget.type != 10
                    && widget.type != 5)) {
                throw new IOException("generated XYREN raster target changed at "
                        + raster.slot);
            }
            DeferredSprite rasterSprite =
                    DeferredSprite.createUnresolved(raster.cacheKey);
            rasterSprite.setArgbRaster(raster.width, raster.height,
                    raster.getPixels(), true);
            widget.overlaySprite = rasterSprite;
            widget.overlayModel = rasterSprite;
            widget.overlaySpriteScaleX = 1f;
            widget.overlaySpriteScaleY = 1f;
            widget.overlayModelScaleX = 1f;
            widget.overlayModelScaleY = 1f;
        }
    }

    /**
     * Each root must be a type-0, shadowed widget whose width and height equal the table entries
     * at the same index.
     */
    private static void validateResponsiveRoots(Widget[] decodedWidgets)
            throws IOException {
        for (int i = 0; i < RESPONSIVE_ROOTS.length; i++) {
            int slot = RESPONSIVE_ROOTS[i];
            Widget widget = decodedWidgets[slot];
            if (widget == null || widget.type != 0 || !widget.shadowed
                    || widget.width != RESPONSIVE_ROOT_WIDTHS[i]
                    || widget.height != RESPONSIVE_ROOT_HEIGHTS[i]) {
                throw new IOException("XYREN responsive startup root changed at "
                        + slot);
            }
        }
    }

    /**
     * Requires validateResponsiveRoots to have passed first; a missing root here would throw
     * NullPointerException.
     */
    static void markResponsiveRoots(Widget[] decodedWidgets) {
        for (int slot : RESPONSIVE_ROOTS) {
            decodedWidgets[slot].wideLayout = true;
            decodedWidgets[slot].responsiveLive = true;
        }
    }

    /**
     * Synchronized on the generation so that two refreshes do not interleave their edits to live
     * widgets. Returns false with no changes when the root has no child list or is not a shadowed,
     * definition-built widget. Every child is checked before any is edited, so a missing child
     * aborts with nothing changed.
     */
    private synchronized boolean applyResponsiveRoot(int rootSlot, boolean widescreen) {
        int[] children = layouts.getRootChildSlots(rootSlot);
        Widget[] live = Widget.widgets;
        if (children == null || live == null || rootSlot < 0 || rootSlot >= live.length
                || live[rootSlot] == null || !live[rootSlot].fromDefinition
                || !live[rootSlot].shadowed) return false;
        for (int slot : children) {
            if (layouts.getSlot(slot, true) == null
                    || layouts.getSlot(slot, false) == null || slot >= live.length
                    || live[slot] == null) {
                throw new IllegalStateException("Xyren responsive live slot missing: root="
                        + rootSlot + ", slot=" + slot);
            }
        }
        for (int slot : children) {
            WidgetDef wide = layouts.getSlot(slot, true);
            WidgetDef compact = layouts.getSlot(slot, false);
            WidgetDef selected = widescreen ? wide : compact;
            Widget widget = live[slot];
            // When both variants share a sprite spec, the widget's current sprite is passed back,
            // and applyLayoutDelta leaves that field alone anyway. Only differing specs are
            // resolved, against named handles first and then derived placeholders.
            applyLayoutDelta(widget, wide, compact, selected,
                    sameSpriteSpec(wide.normalState, compact.normalState)
                            ? widget.overlaySprite
                            : resolveSprite(selected.normalState),
                    sameSpriteSpec(wide.hoverState, compact.hoverState)
                            ? widget.overlayModel
                            : resolveSprite(selected.hoverState));
        }
        Widget root = live[rootSlot];
        root.wideLayout = widescreen;
        root.responsiveLive = true;
        // Root 5292 additionally updates array-wide state through Widget.setWideLayout.
        if (rootSlot == 5292) Widget.setWideLayout(live, widescreen);
        if (rootSlot == 37650) {
            // Container 37667 takes the selected layout's tuples and count.
            WidgetDef visual = layouts.getSlot(37667, widescreen);
            Widget container = live[37667];
            // The container takes the selected variant's tuples directly, bypassing the live-tuple
            // checks in applyChildTuples.
            setTuples(container, visual.animFrames, visual.animDurations,
                    visual.animTimings);
            container.dataCount = visual.frameCount;
            Widget.relayoutRoots(live);
            Widget.sealLayouts(live);
            Widget.sealCaches(live);
        }
        return true;
    }

    /**
     * Live variant: only fields that differ between wide and compact are written. Tuples go
     * through applyChildTuples, so a live tuple the layout does not recognise is kept or trimmed
     * instead of being overwritten.
     */
    static void applyLayoutDelta(Widget widget,
                                 WidgetDef wide,
                                 WidgetDef compact,
                                 WidgetDef selected,
                                 DeferredSprite selectedNormalSprite,
                                 DeferredSprite selectedHoverSprite) {
        applyLayoutChange(widget, wide, compact, selected, selectedNormalSprite,
                selectedHoverSprite, false);
    }

    /**
     * Each field is written only when wide and compact disagree, so values set elsewhere survive
     * when both variants agree. Example: boxWidth 512 in both leaves widget.width alone; 512
     * against 487 writes the selected value. textSize is stored into offsetX.
     */
    private static void applyLayoutChange(Widget widget,
                                  WidgetDef wide,
                                  WidgetDef compact,
                                  WidgetDef selected,
                                  DeferredSprite selectedNormalSprite,
                                  DeferredSprite selectedHoverSprite,
                                  boolean acceptCanonicalTuples) {
        if (wide.boxWidth != compact.boxWidth) widget.width = selected.boxWidth;
        if (wide.boxHeight != compact.boxHeight) widget.height = selected.boxHeight;
        if (wide.textSize != compact.textSize) widget.offsetX = selected.textSize;
        if (!equalsNullable(wide.name, compact.name)) widget.name = selected.name;
        boolean tuplesChanged = !(Arrays.equals(wide.animFrames, compact.animFrames)
                && Arrays.equals(wide.animDurations, compact.animDurations)
                && Arrays.equals(wide.animTimings, compact.animTimings));
        // In canonical mode both variants must be well formed, and the selected tuple is written
        // even when wide and compact agree.
        if (acceptCanonicalTuples) {
            requireTuple(wide, "wide");
            requireTuple(compact, "compact");
            setTuples(widget, selected.animFrames, selected.animDurations,
                    selected.animTimings);
        } else if (tuplesChanged) {
            applyChildTuples(widget, wide, compact, selected);
        }
        // frameCount from the layout is stored into dataCount.
        if (wide.frameCount != compact.frameCount) widget.dataCount = selected.frameCount;
        // A null selected state writes scale 1 and whatever sprite was passed. resolveSprite
        // returns null for a null or head-icon state.
        if (!sameSpriteSpec(wide.normalState, compact.normalState)) {
            widget.overlaySprite = selectedNormalSprite;
            widget.overlaySpriteScaleX = selected.normalState == null
                    ? 1f : selected.normalState.scaleWidth;
            widget.overlaySpriteScaleY = selected.normalState == null
                    ? 1f : selected.normalState.scaleHeight;
        }
        if (!sameSpriteSpec(wide.hoverState, compact.hoverState)) {
            widget.overlayModel = selectedHoverSprite;
            widget.overlayModelScaleX = selected.hoverState == null
                    ? 1f : selected.hoverState.scaleWidth;
            widget.overlayModelScaleY = selected.hoverState == null
                    ? 1f : selected.hoverState.scaleHeight;
        }
    }

    /**
     * Startup variant: selects wide and forces canonical tuples. The sprites passed in must
     * already be resolved from wide's states.
     */
    static void applySelectedLayout(Widget widget,
                                    WidgetDef wide,
                                    WidgetDef compact,
                                    DeferredSprite selectedNormalSprite,
                                    DeferredSprite selectedHoverSprite) {
        applyLayoutChange(widget, wide, compact, wide, selectedNormalSprite,
                selectedHoverSprite, true);
    }

    /**
     * If the live dataA, dataB and dataC tuple exactly matches either variant, it is replaced by
     * the selected one. If the lengths are mismatched but dataA equals one variant's frames, the
     * tuple is trimmed, a warning is printed once, and it is replaced. Any other tuple is never
     * replaced: a coherent one is kept and a malformed one is trimmed.
     */
    private static void applyChildTuples(Widget widget,
                                         WidgetDef wide,
                                         WidgetDef compact,
                                         WidgetDef selected) {
        // A malformed layout tuple throws IllegalArgumentException, which neither install nor
        // refreshResponsiveRoot catches.
        requireTuple(wide, "wide");
        requireTuple(compact, "compact");
        requireTuple(selected, "selected");
        boolean authoritative = matchesTuple(widget, wide)
                || matchesTuple(widget, compact);
        boolean siblingTuple = Arrays.equals(widget.dataA, wide.animFrames)
                || Arrays.equals(widget.dataA, compact.animFrames);
        if (authoritative) {
            setTuples(widget, selected.animFrames, selected.animDurations,
                    selected.animTimings);
            return;
        }
        // Example: dataA of length 3, dataB of length 2 and dataC null is incoherent. Trimming
        // cuts all three to the shortest length, here 0, and null arrays become empty ones.
        boolean coherent = sameLengths(widget.dataA, widget.dataB, widget.dataC);
        if (!coherent && siblingTuple) {
            trimTuples(widget);
            warnOnce(wide.key, "repaired malformed live child tuple");
            setTuples(widget, selected.animFrames, selected.animDurations,
                    selected.animTimings);
            return;
        }
        if (coherent) {
            warnOnce(wide.key, "preserved unrecognized live child tuple");
        } else {
            trimTuples(widget);
            warnOnce(wide.key, "stabilized unrecognized malformed child tuple");
        }
    }

    /**
     * Wraps text into lines of under 150 width units; a word of at least 150
     * units that would push the line to 190 or more is split across lines.
     */
    static String wrapText(String value, ToIntFunction<String> width) {
        int lineWidth = 0;
        StringBuilder wrapped = new StringBuilder();
        for (String word : value.split(" ")) {
            int wordWidth = width.applyAsInt(word);
            int widthWithWord = lineWidth + wordWidth;
            // The reset happens after widthWithWord was computed, so the split test below still
            // uses the width from before the newline.
            if (word.contains("\n")) lineWidth = 0;
            // Example with 10-unit characters: lineWidth 60 and a 160-unit word give 220. The
            // prefix loop stops once 9 characters reach 90, which is 150 minus 60. Those 9 stay on
            // the line, the rest is wrapped recursively, and lineWidth becomes the measured width
            // of that remainder plus a space.
            if (widthWithWord >= 190 && wordWidth >= 150) {
                int prefix = 0;
                for (int prefixWidth = 0; prefix < word.length()
                        && prefixWidth < 150 - lineWidth;
                        prefixWidth += width.applyAsInt(
                                word.substring(prefix, prefix + 1)), prefix++) {
                }
                String remainder = wrapText(word.substring(prefix), width);
                wrapped.append(word, 0, prefix)
                        .append('\n').append(remainder).append(' ');
                lineWidth = width.applyAsInt(remainder + " ");
            } else {
                // Example: lineWidth 100 and a 60-unit word give 160, which is at least 150, so a
                // newline starts a fresh line holding the word and lineWidth becomes 60.
                if (lineWidth + wordWidth >= 150) {
                    lineWidth = 0;
                    wrapped.append('\n');
                }
                lineWidth += wordWidth;
                wrapped.append(word).append(' ');
            }
        }
        // Every word, the last included, is followed by a space, so the result always ends with
        // one.
        return wrapped.toString();
    }

    /**
     * Throws IllegalArgumentException, not IOException. All three arrays being null counts as well
     * formed.
     */
    private static void requireTuple(WidgetDef descriptor,
                                     String side) {
        if (!sameLengths(descriptor.animFrames, descriptor.animDurations,
                descriptor.animTimings)) {
            throw new IllegalArgumentException("Xyren " + side
                    + " responsive child tuple is malformed at "
                    + descriptor.key);
        }
    }

    /**
     * Arrays.equals treats two nulls as equal, so a widget with no tuple matches a descriptor with
     * no tuple.
     */
    private static boolean matchesTuple(Widget widget, WidgetDef descriptor) {
        return Arrays.equals(widget.dataA, descriptor.animFrames)
                && Arrays.equals(widget.dataB, descriptor.animDurations)
                && Arrays.equals(widget.dataC, descriptor.animTimings);
    }

    /**
     * Well formed means all three arrays are null, or none is null and all have the same length. A
     * mix of null and empty arrays fails.
     */
    private static boolean sameLengths(int[] frames, int[] durations, int[] timings) {
        if (frames == null || durations == null || timings == null) {
            return frames == null && durations == null && timings == null;
        }
        return frames.length == durations.length && frames.length == timings.length;
    }

    private static void trimTuples(Widget widget) {
        int length = Math.min(arrayLength(widget.dataA),
                Math.min(arrayLength(widget.dataB), arrayLength(widget.dataC)));
        widget.dataA = padArray(widget.dataA, length);
        widget.dataB = padArray(widget.dataB, length);
        widget.dataC = padArray(widget.dataC, length);
    }

    /**
     * Stores fresh copies, so later edits to the widget's arrays never alter the layout records.
     */
    private static void setTuples(Widget widget, int[] frames,
                                  int[] durations, int[] timings) {
        int[] framesCopy = copyInts(frames);
        int[] durationsCopy = copyInts(durations);
        int[] timingsCopy = copyInts(timings);
        int currentLength = arrayLength(widget.dataA);
        if (arrayLength(framesCopy) <= currentLength) {
            widget.dataA = framesCopy;
            widget.dataB = durationsCopy;
            widget.dataC = timingsCopy;
        } else {
            widget.dataB = durationsCopy;
            widget.dataC = timingsCopy;
            widget.dataA = framesCopy;
        }
    }

    /**
     * Copies to exactly length, truncating longer arrays and zero-filling shorter ones. A null
     * source becomes a zero-filled array.
     */
    private static int[] padArray(int[] source, int length) {
        return source == null ? new int[length] : Arrays.copyOf(source, length);
    }

    private static int arrayLength(int[] source) { return source == null ? 0 : source.length; }

    /**
     * Deduplicates by whatever int the caller passes; the callers here pass the layout record's
     * key.
     */
    private static void warnOnce(int slot, String message) {
        if (WARNED_SLOTS.add(slot)) {
            System.err.println("Xyren responsive layout: " + message
                    + " at slot " + slot);
        }
    }

    /**
     * Named handles come first, then derived placeholders; a null or head-icon state resolves to
     * null. A canonical name found in neither map throws IllegalStateException.
     * collectResponsiveSprites registers a placeholder for every layout name seen at construction.
     */
    private DeferredSprite resolveSprite(SpriteDescriptor descriptor) {
        if (descriptor == null || descriptor.isHeadIcon()) return null;
        String key = XyrenGame20SpriteSource.canonicalName(descriptor.name);
        DeferredSprite sprite = namedSprites.get(key);
        if (sprite != null) return sprite;
        sprite = derivedSprites.get(key);
        if (sprite == null) {
            throw new IllegalStateException("missing Xyren responsive sprite " + key);
        }
        return sprite;
    }

    /**
     * Walks the wide and compact records of every layout slot. A null layout or a null record
     * aborts construction with IOException.
     */
    private static Map<String, DeferredSprite> collectResponsiveSprites(
            ResponsiveLayoutLoader.ResponsiveLayout layouts,
            Map<String, DeferredSprite> namedSprites) throws IOException {
        if (layouts == null) {
            throw new IOException("Xyren responsive layouts are null");
        }
        Map<String, DeferredSprite> derived =
                new LinkedHashMap<String, DeferredSprite>();
        for (int slot : layouts.getSlotIndices()) {
            collectSprites(layouts.getSlot(slot, true), namedSprites, derived);
            collectSprites(layouts.getSlot(slot, false), namedSprites, derived);
        }
        return derived;
    }

    private static void collectSprites(WidgetDef descriptor,
                                       Map<String, DeferredSprite> namedSprites,
                                       Map<String, DeferredSprite> derived)
            throws IOException {
        if (descriptor == null) {
            throw new IOException("Xyren responsive sprite record is null");
        }
        collectSprite(descriptor.normalState, namedSprites, derived);
        collectSprite(descriptor.hoverState, namedSprites, derived);
    }

    /**
     * Creates one placeholder per canonical name that namedSprites does not already own, and only
     * for the first occurrence. A rejected name is rethrown as IOException, so construction fails
     * instead of a later lookup.
     */
    private static void collectSprite(SpriteDescriptor descriptor,
                                      Map<String, DeferredSprite> namedSprites,
                                      Map<String, DeferredSprite> derived)
            throws IOException {
        if (descriptor == null || descriptor.isHeadIcon()) return;
        String key;
        try {
            key = XyrenGame20SpriteSource.canonicalName(descriptor.name);
        } catch (IllegalArgumentException e) {
            throw new IOException("invalid Xyren responsive sprite name", e);
        }
        if (namedSprites.containsKey(key) || derived.containsKey(key)) return;
        DeferredSprite sprite = new DeferredSprite(key, 1f, 1f, true);
        sprite.clearColor(255, 0, 255);
        derived.put(key, sprite);
    }

    /**
     * True for the same object, or when both are present with equal names and bit-identical
     * scales. floatToIntBits makes NaN equal to NaN but 0f different from -0f. One null and one
     * non-null spec are different.
     */
    private static boolean sameSpriteSpec(SpriteDescriptor left, SpriteDescriptor right) {
        return left == right || left != null && right != null && equalsNullable(left.name, right.name)
                && Float.floatToIntBits(left.scaleWidth) == Float.floatToIntBits(right.scaleWidth)
                && Float.floatToIntBits(left.scaleHeight) == Float.floatToIntBits(right.scaleHeight);
    }

    private static boolean equalsNullable(Object left, Object right) {
        return left == null ? right == null : left.equals(right);
    }

    /**
     * Each handle gets a resolver that receives a generation number and requests pixels
     * asynchronously. The callback completes that generation with a copy of the pixels, or
     * schedules a retry on an error, a null result or placeholder output. binding.eager is passed
     * unchanged to resolveWith.
     */
    private static Map<String, DeferredSprite> buildNamedSprites(
            XyrenWidgetNamedSpriteBindings bindings,
            final XyrenWidgetNamedSpritePixels pixels) {
        Map<String, DeferredSprite> sprites =
                new LinkedHashMap<String, DeferredSprite>();
        for (final XyrenWidgetNamedSpriteBindings.SpriteBinding binding
                : bindings.getBindings()) {
            final DeferredSprite sprite = DeferredSprite
                    .createUnresolved(binding.canonicalName);
            sprite.resolveWith(new LongConsumer() {
                @Override
                public void accept(final long generation) {
                    pixels.requestPixels(binding.canonicalName)
                            .whenComplete(
                                    new java.util
                                            .function
                                            .BiConsumer<
                                                    XyrenWidgetNamedSpritePixels
                                                            .DecodedPixels,
                                                    Throwable>() {
                        @Override public void accept(
                                XyrenWidgetNamedSpritePixels.DecodedPixels decoded,
                                Throwable error) {
                            if (error == null && decoded != null
                                    && !decoded.placeholder) {
                                sprite.completeResolve(generation,
                                        decoded.width, decoded.height,
                                        decoded.copyPixels(),
                                        decoded.legacyWhite);
                            } else {
                                sprite.scheduleRetry(generation);
                            }
                        }
                    });
                }
            }, binding.eager);
            // Keys are canonical names. A duplicate name replaces the earlier handle but keeps its
            // original insertion position in the LinkedHashMap.
            sprites.put(binding.canonicalName, sprite);
        }
        return sprites;
    }

    /**
     * Shallow clones; a null array stays null.
     */
    private static String[] copyStrings(String[] source) { return source == null ? null : source.clone(); }
    private static int[] copyInts(int[] source) { return source == null ? null : source.clone(); }
    private static short[] copyShorts(short[] source) { return source == null ? null : source.clone(); }

    /**
     * Clones each row as well, so no row is shared with the definition.
     */
    private static int[][] copyIntMatrix(int[][] source) {
        if (source == null) return null;
        int[][] copy = new int[source.length][];
        for (int i = 0; i < source.length; i++) copy[i] = copyInts(source[i]);
        return copy;
    }

    /**
     * New builders with the same text, so appending to a widget's builders never reaches the
     * definition.
     */
    private static StringBuilder[] copyBuilders(StringBuilder[] source) {
        if (source == null) return null;
        StringBuilder[] copy = new StringBuilder[source.length];
        for (int i = 0; i < source.length; i++) {
            copy[i] = source[i] == null ? null : new StringBuilder(source[i].toString());
        }
        return copy;
    }

    /**
     * Widening sign-extends, so a short of -1 stays -1 rather than becoming 65535.
     */
    private static int[] widenShorts(short[] source) {
        if (source == null) return null;
        int[] copy = new int[source.length];
        for (int i = 0; i < source.length; i++) copy[i] = source[i];
        return copy;
    }

    /**
     * Immutable index of the registrations: all entries in table order, entries grouped by exact
     * value, and the style and label maps derived from each kind.
     */
    public static final class Registry {
        private final List<Registration> entries;
        private final Map<String, List<Registration>> entriesByKey;
        private final Map<String, SpriteLabel> styles;
        private final Map<String, String> labels;

        private Registry(List<Registration> entries,
                         Map<String, List<Registration>> entriesByKey,
                         Map<String, SpriteLabel> styles,
                         Map<String, String> labels) {
            // Every map and list is copied and wrapped as unmodifiable, so later changes to the
            // builder's collections do not show through.
            this.entries = Collections.unmodifiableList(new ArrayList<Registration>(entries));
            Map<String, List<Registration>> exactEntries =
                    new LinkedHashMap<String, List<Registration>>();
            for (Map.Entry<String, List<Registration>> entry
                    : entriesByKey.entrySet()) {
                exactEntries.put(entry.getKey(), Collections.unmodifiableList(
                        new ArrayList<Registration>((Collection<Registration>) entry.getValue())));
            }
            this.entriesByKey = Collections.unmodifiableMap(exactEntries);
            this.styles = Collections.unmodifiableMap(new LinkedHashMap<String, SpriteLabel>(styles));
            this.labels = Collections.unmodifiableMap(new LinkedHashMap<String, String>(labels));
        }

        /**
         * Resolves each spec's sprite and fails on any name that is not a head icon, not the
         * suppressed name and not a named handle. Entries that share a value all stay in
         * entriesByKey, in table order.
         */
        static Registry build(XyrenWidgetPostLinkRuntime runtime,
                              Map<String, DeferredSprite> namedSprites,
                              String suppressedSpriteName) throws IOException {
            List<Registration> entries = new ArrayList<Registration>();
            Map<String, List<Registration>> entriesByKey =
                    new LinkedHashMap<String, List<Registration>>();
            Map<String, SpriteLabel> styles = new LinkedHashMap<String, SpriteLabel>();
            Map<String, String> labels = new LinkedHashMap<String, String>();
            for (XyrenWidgetRuntimeTable.RegistrationSpec spec
                    : runtime.getTable().registrations()) {
                DeferredSprite sprite = null;
                if (spec.sprite != null && !spec.sprite.isHeadIcon()) {
                    String key = XyrenGame20SpriteSource.canonicalName(spec.sprite.name);
                    if (!suppressedSpriteName.equals(key)) {
                        sprite = namedSprites.get(key);
                        if (sprite == null) {
                            throw new IOException("unowned XYREN registration sprite " + key);
                        }
                    }
                }
                Registration registration = new Registration(spec, sprite);
                entries.add(registration);
                List<Registration> exactEntries = entriesByKey.get(spec.value);
                if (exactEntries == null) {
                    exactEntries = new ArrayList<Registration>();
                    entriesByKey.put(spec.value, exactEntries);
                }
                exactEntries.add(registration);
                // Icon kinds always overwrite, so an icon registered after an alias replaces the
                // alias style. Labels also overwrite: a later spec for the same value wins.
                switch (spec.kind) {
                    case COMBAT_ALIAS:
                        // A style already registered for the value is kept.
                        if (sprite != null && !styles.containsKey(spec.value)) {
                            styles.put(spec.value, SpriteLabel.ofScaled(sprite,
                                    spec.scale, spec.offsetX, spec.offsetY));
                        }
                        break;
                    case DECODE_ICON:
                        putIcon(styles, spec.value, sprite, spec.flags);
                        break;
                    case DECODE_LABEL:
                        if (spec.text != null) labels.put(spec.value, spec.text);
                        break;
                    case POST_LINK_ICON:
                        putIcon(styles, spec.value, sprite, spec.flags);
                        if (spec.text != null) labels.put(spec.value, spec.text);
                        break;
                    default:
                        throw new IOException("unsupported XYREN registration " + spec.kind);
                }
            }
            return new Registry(entries, entriesByKey, styles, labels);
        }

        /**
         * Registers two styles per icon: the value itself, in inset mode with the spec flags as
         * source size, and the value plus -large, in the 24-unit box mode. A null sprite, from a
         * head icon or the suppressed name, registers nothing.
         */
        private static void putIcon(Map<String, SpriteLabel> styles, String key,
                                    DeferredSprite sprite, int inset) {
            if (sprite == null) return;
            styles.put(key + "-large", SpriteLabel.ofMode(sprite, 24, true));
            styles.put(key, SpriteLabel.ofMode(sprite, inset, false));
        }

        public int size() { return entries.size(); }
        public List<Registration> getEntries() { return entries; }
        /**
         * Never returns null; an unknown value gives an empty list.
         */
        public List<Registration> entriesFor(String value) {
            List<Registration> matches = entriesByKey.get(value);
            return matches != null ? matches : Collections.<Registration>emptyList();
        }
        public SpriteLabel findStyle(String key) { return key == null ? null : styles.get(key); }
        public String findLabel(String key) { return key == null ? null : labels.get(key); }
    }

    /**
     * Pairs a registration spec with its resolved sprite. The sprite is null for head icons and
     * for the suppressed name.
     */
    public static final class Registration {
        public final XyrenWidgetRuntimeTable.RegistrationSpec registration;
        public final DeferredSprite sprite;

        private Registration(XyrenWidgetRuntimeTable.RegistrationSpec registration,
                             DeferredSprite sprite) {
            this.registration = registration;
            this.sprite = sprite;
        }
    }

    /**
     * Draws one registered sprite inline with text in one of three modes. Fixed mode uses a stored
     * scale and stored offsets. Inset mode scales the sprite to a source height. The third mode
     * centres the sprite in a 24-unit box.
     */
    public static final class SpriteLabel {
        private static final int MODE_FIXED = 0;
        private static final int MODE_INSET = 1;
        private static final int MODE_RIGHT = 2;

        private final DeferredSprite sprite;
        private final int mode;
        private final int sourceSize;
        private final float fixedScale;
        private final int fixedLeftOffset;
        private final int fixedTopOffset;

        private SpriteLabel(DeferredSprite sprite, int mode, int sourceSize,
                            float fixedScale, int fixedLeftOffset, int fixedTopOffset) {
            this.sprite = sprite;
            this.mode = mode;
            this.sourceSize = sourceSize;
            this.fixedScale = fixedScale;
            this.fixedLeftOffset = fixedLeftOffset;
            this.fixedTopOffset = fixedTopOffset;
        }

        /**
         * Integer.MIN_VALUE in either offset means unset and is stored as 0.
         */
        static SpriteLabel ofScaled(DeferredSprite sprite, float scale,
                                    int leftOffset, int topOffset) {
            return new SpriteLabel(sprite, MODE_FIXED, 0, scale,
                    leftOffset == Integer.MIN_VALUE ? 0 : leftOffset,
                    topOffset == Integer.MIN_VALUE ? 0 : topOffset);
        }

        /**
         * size is the source height that scale() divides by in the two non-fixed modes.
         */
        static SpriteLabel ofMode(DeferredSprite sprite, int size, boolean alignRight) {
            return new SpriteLabel(sprite, alignRight ? MODE_RIGHT : MODE_INSET,
                    size, 1f, 0, 0);
        }

        /**
         * Computes the scaled width plus 1, minus the left offset, times scaleFactor, rounded. A
         * sprite with no width counts as 14 here but as 0 for the offset. Example: inset mode,
         * source size 12 and a 20x16 sprite give scale 0.75 and width 15, so measure(1f) is 16.
         */
        public int measure(float scaleFactor) {
            int width = scaledWidth();
            int effectiveWidth = width == 0 ? 14 : width;
            return Math.round(((effectiveWidth + 1)
                    - leftOffset(width)) * scaleFactor);
        }

        /**
         * Centres the sprite vertically in height and shifts it right by 0.8 of the extra width
         * that scaling adds. Returns the next x: the scaled visible width clamped to 9..32, plus
         * 2, rounded. Example: fixed scale 1, width 20, left offset 4 and scaleFactor 1.5 give
         * drawX = x + 6 and a result of x + 26.
         */
        public int draw(int x, int y, int height, float scaleFactor, int alpha) {
            int width = scaledWidth();
            int spriteHeight = scaledHeight();
            int leftOffset = leftOffset(width);
            float unscaledOffset = width - leftOffset;
            float scaledOffset = unscaledOffset * scaleFactor;
            float additionalOffset = scaledOffset - unscaledOffset;
            float advance = Math.max(9f, Math.min(32f, scaledOffset));
            int drawY = Math.round(y + (height * 0.5f - spriteHeight * 0.5f))
                    + topOffset();
            int drawX = Math.round(x + shiftX(leftOffset)
                    + additionalOffset * 0.8f);
            float drawScale = scale() * scaleFactor;
            sprite.drawSizedUnclipped(drawX, drawY,
                    drawScale, drawScale,
                    Math.max(0, Math.min(255, alpha)), 0);
            return x + Math.round((advance <= 0f ? 12f : advance) + 2f);
        }

        /**
         * Non-fixed modes fit the sprite height to sourceSize but never enlarge past 1.125.
         * Example: source size 24 with a 16-high sprite gives 1.5, capped to 1.125. A sprite whose
         * height is 0 or less uses 1.
         */
        private float scale() {
            if (mode == MODE_FIXED) return fixedScale;
            if (sprite.height <= 0) return 1f;
            return Math.min((float) sourceSize / sprite.height, 1.125f);
        }

        private int scaledWidth() {
            return sprite.width <= 0 ? 0 : Math.round(sprite.width * scale());
        }

        private int scaledHeight() {
            return sprite.height <= 0 ? 0 : Math.round(sprite.height * scale());
        }

        /**
         * In the 24-box mode the offset is width minus 24, which is negative for narrower sprites;
         * width 18 gives -6.
         */
        private int leftOffset(int width) {
            if (mode == MODE_RIGHT) return -(24 - width);
            return mode == MODE_FIXED ? fixedLeftOffset : 0;
        }

        /**
         * The 24-box mode shifts right by half the unused box, so -(-6) / 2 = 3. Inset mode nudges
         * the sprite one unit left.
         */
        private int shiftX(int leftOffset) {
            if (mode == MODE_RIGHT) return -leftOffset / 2;
            return mode == MODE_INSET ? -1 : 0;
        }

        /**
         * Inset mode moves the sprite down one unit; fixed mode uses the stored offset.
         */
        private int topOffset() {
            if (mode == MODE_INSET) return 1;
            return mode == MODE_FIXED ? fixedTopOffset : 0;
        }
    }
}
