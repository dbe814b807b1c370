/*
 * Turns a config archive plus on-disk model and texture stores into a directory of square PNG item
 * icons, a JSON item catalog and a JSON manifest of input and output hashes. main checks the
 * arguments, loads NPC and item definitions, keeps the items with usable names and collects their
 * model ids, then decodes those models and every texture file present into the renderer's static
 * state. Each selected item is then drawn by renderItemIcon, converted by toRgbaBytes and encoded
 * by encodePng, which is written in this file. The renderer works through shared static fields of
 * Draw, TrigTables, RenderModel and TextureBase, so definitions must load before models, and
 * models and textures before any drawing. If any item fails, the run stops with partial icons and
 * _failures.txt; otherwise the catalog is written before the manifest, which records the catalog's
 * hash.
 */
package com.alrevia.xyren.client.tools;

import com.alrevia.xyren.client.h.Draw;
import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.io.cache.OnDemandFetcher;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.definition.ItemDef;
import com.alrevia.xyren.client.model.definition.NpcDef;
import com.alrevia.xyren.client.model.image.DeferredSprite;
import com.alrevia.xyren.client.model.texture.TextureBase;
import com.alrevia.xyren.client.model.texture.TextureDef;
import com.alrevia.xyren.client.net.ByteReader;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Builds an item-icon corpus from extracted client cache/config files
 * by loading item definitions, models, and textures together and
 * rendering every resolved item once.
 */
public final class ResolvedItemIconExporter {
    /**
     * Exclusive upper bound for item ids, 65534. The scan in main visits ids 0..65533, and
     * parseItemIdList rejects any id at or above this bound.
     */
    private static final int itemIdLimit = 65535 - 1;
    /**
     * Cap on a model payload after inflation: 32 MiB, or 33,554,432 bytes. A raw payload that is
     * not gzip is held to the same cap.
     */
    private static final int maxModelBytes = 32 * 1024 * 1024;
    /**
     * The matching cap for texture payloads: 4 MiB, or 4,194,304 bytes.
     */
    private static final int maxTextureBytes = 4 * 1024 * 1024;
    /**
     * The standard eight-byte PNG file signature, written ahead of the first chunk.
     */
    private static final byte[] pngSignature = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    /**
     * Items whose icon may come out with no visible pixel without counting as a failure.
     * isTransparentItem looks ids up with Arrays.binarySearch, so this list must stay in ascending
     * order.
     */
    private static final int[] transparentItemIds = {1649, 1650, 1651, 1652, 1653, 1668, 1669, 1670, 1671, 1672, 1687, 1688,
            1689, 1690, 1691, 5572, 6564, 6565, 6566, 7586, 7620, 15368, 15582, 18933, 18934, 19691, 19713, 19714, 19715,
            19716, 19717, 19718, 19719, 19720, 19721, 19722, 19723, 19724, 19725, 19726, 19727, 19728, 19729, 19730, 19731,
            19732, 19733, 19734, 20955, 21049, 21050, 21389, 21871};
    /**
     * These three fields are resolved once, during class initialization. If any of them is missing
     * from ItemDef, reflectField throws ExceptionInInitializerError and the exporter cannot start.
     */
    private static final Field modelOffsetXField = reflectField("modelOffsetX");
    private static final Field modelOffsetYField = reflectField("modelOffsetY");
    private static final Field modelScaleField = reflectField("modelScale");

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private ResolvedItemIconExporter() {
    }

    public static void main(String[] args) throws Exception {
        // Six arguments are required. The optional seventh sets the icon size and the optional
        // eighth selects items. Any other count is rejected before the file system is touched.
        if (args.length < 6 || args.length > 8) {
            throw new IllegalArgumentException(
                    "usage: ResolvedItemIconExporter <config-0-2> <model-store-1> <texture-store-5> <ItemDef.java> <Model.java> <output-dir> [size] [all|idsCsv]");
        }

        // Paths are made absolute and normalized, so error messages and the final summary show
        // full locations.
        Path configArchive = Paths.get(args[0]).toAbsolutePath().normalize();
        Path modelStore = Paths.get(args[1]).toAbsolutePath().normalize();
        Path textureStore = Paths.get(args[2]).toAbsolutePath().normalize();
        Path itemDefSource = Paths.get(args[3]).toAbsolutePath().normalize();
        Path modelSource = Paths.get(args[4]).toAbsolutePath().normalize();
        Path output = Paths.get(args[5]).toAbsolutePath().normalize();
        // The icon size defaults to 64. With no eighth argument, or with "all" or a blank value,
        // every resolvable item is exported.
        int iconSize = args.length >= 7 ? parseIconSize(args[6]) : 64;
        Set<Integer> requestedItemIds = args.length >= 8 ? parseItemIdList(args[7]) : null;
        // This flag is written to the manifest as "complete". It is true only when no id subset
        // was requested.
        boolean exportsAllItems = requestedItemIds == null;
        requireRegularFile(configArchive, "config archive");
        requireDirectory(modelStore, "model store");
        requireDirectory(textureStore, "texture store");
        requireRegularFile(itemDefSource, "ItemDef source");
        requireRegularFile(modelSource, "Model source");
        // An existing output directory is refused, so one run never mixes its icons with files
        // from an earlier run. The directory is created only after all inputs have loaded.
        if (Files.exists(output))
            throw new IllegalArgumentException("output directory already exists: " + output);

        byte[] archiveBytes = Files.readAllBytes(configArchive);
        StreamLoader configArchiveLoader = new StreamLoader(archiveBytes, "config");
        byte[] objectIndex = configArchiveLoader.getByName("obj.idx");
        if (objectIndex == null || objectIndex.length < 2)
            throw new IOException("obj.idx is missing from the config archive");
        // Reads the first two bytes of obj.idx as an unsigned big-endian count; for example, bytes
        // 0x01 0x2C give 300. The value is only recorded in the manifest.
        int rawItemDefinitionCount = ((objectIndex[0] & 0xFF) << 8) | (objectIndex[1] & 0xFF);

        // The NPC cache is cleared, then NPC and item definitions are loaded from the same
        // archive. Both loads must finish before ItemDef.forId is called below.
        NpcDef.cache = null;
        NpcDef.load(configArchiveLoader);
        ItemDef.load(configArchiveLoader);

        // itemNames is sorted by id, and its order drives the render order, the PNG tree digest,
        // the catalog and the manifest id list. modelIds gathers unique model ids in ascending
        // order.
        TreeMap<Integer, String> itemNames = new TreeMap<>();
        TreeSet<Integer> modelIds = new TreeSet<>();
        for (int itemId = 0; itemId < itemIdLimit; itemId++) {
            // With an explicit selection, unselected ids are skipped. A selected id without a
            // resolved name aborts the whole run, whereas in all-items mode it is simply skipped.
            if (requestedItemIds != null && !requestedItemIds.contains(itemId))
                continue;
            ItemDef definition = ItemDef.forId(itemId);
            if (!hasResolvedName(definition)) {
                if (requestedItemIds != null && requestedItemIds.contains(itemId))
                    throw new IOException("requested item " + itemId + " has no resolved definition/name");
                continue;
            }
            itemNames.put(itemId, definition.name.trim());
            // A negative inventory model aborts the run in both modes instead of being recorded as
            // a single item failure.
            if (definition.inventoryModel < 0)
                throw new IOException("item " + itemId + " has invalid inventory model " + definition.inventoryModel);
            for (int modelId : definition.getModelIds())
                modelIds.add(modelId);
        }
        if (itemNames.isEmpty())
            throw new IOException("no resolved named item definitions were selected");
        if (requestedItemIds != null && itemNames.size() != requestedItemIds.size())
            throw new IOException("selected " + requestedItemIds.size()
                    + " item ids but resolved " + itemNames.size());
        // Progress lines share the shape "PROGRESS <phase> <done> <total> <text>", which the model
        // and render phases below reuse.
        System.out.println("PROGRESS prepare 0 " + itemNames.size()
                + " Resolved " + itemNames.size() + " item definitions");

        OnDemandFetcher requestFetcher = new OnDemandFetcher();
        RenderModel.streaming = false;
        // The model table is sized to at least the highest collected model id plus one, so decode
        // can place each id. For example, a highest id of 4521 gives 4522 unless
        // RenderModel.modelCount is already larger.
        RenderModel.init(Math.max(RenderModel.modelCount, maxItemId(modelIds) + 1), requestFetcher);
        MessageDigest modelInputDigest = newSha256Digest();
        int loadedModelCount = 0;
        for (int modelId : modelIds) {
            // Model files are named by id plus one, so model 0 is read from file "1". A missing
            // model file aborts the run.
            Path modelPath = modelStore.resolve(Integer.toString(modelId + 1));
            requireRegularFile(modelPath, "resolved model " + modelId);
            byte[] container = Files.readAllBytes(modelPath);
            // The container is hashed before inflation, so the model input digest covers the bytes
            // exactly as stored.
            digestModel(modelInputDigest, modelId, container);
            // Models pass the whole container length. Textures below go through payloadLength
            // instead.
            int payloadLength = container.length;
            byte[] payload = inflatePayload(container, payloadLength, maxModelBytes, modelPath);
            RenderModel.decode(payload, modelId, true);
            loadedModelCount++;
            // Progress is reported every 500 models.
            if (loadedModelCount % 500 == 0)
                System.out.println("PROGRESS models " + loadedModelCount + " " + modelIds.size()
                        + " Loaded model data");
        }

        // The texture count is the unsigned short at the start of texture.dat, raised to 2048 when
        // it is smaller. TextureBase.init and TextureDef.load must run before any loadTexture
        // call.
        TrigTables.textureCount = Math.max(2048, new ByteReader(configArchiveLoader.getByName("texture.dat")).readUnsignedShort());
        TextureBase.init(TrigTables.textureCount, requestFetcher);
        TextureDef.load(configArchiveLoader);
        int loadedTextureCount = 0;
        MessageDigest textureInputDigest = newSha256Digest();
        // Texture files are named by their own id, and the scan starts at 1. Absent files are
        // skipped, but a present file that fails to decode aborts the run.
        for (int textureId = 1; textureId < TrigTables.textureCount; textureId++) {
            Path texturePath = textureStore.resolve(Integer.toString(textureId));
            if (!Files.isRegularFile(texturePath))
                continue;
            byte[] container = Files.readAllBytes(texturePath);
            // digestModel is reused for textures, so both input digests use the same id, NUL,
            // bytes, newline framing.
            digestModel(textureInputDigest, textureId, container);
            // For a gzip container of at least four bytes, payloadLength leaves out the last two
            // bytes. For example, a 1,000-byte gzip file is inflated from its first 998 bytes.
            int payloadLength = payloadLength(container);
            byte[] payload = inflatePayload(container, payloadLength, maxTextureBytes, texturePath);
            TextureBase.loadTexture(textureId, payload);
            if (!TextureBase.isLoaded(textureId))
                throw new IOException("texture " + textureId + " did not decode from " + texturePath);
            loadedTextureCount++;
        }
        // At least one texture must load, or the export stops here.
        if (loadedTextureCount == 0)
            throw new IOException("no textures loaded from " + textureStore);

        // These are global renderer settings, set once before any icon is drawn. renderItemIcon
        // restores only the state it saves itself, not these values.
        Client.detailMode = 2;
        TrigTables.setBrightness(1.367);
        TrigTables.setDetailMode(Client.detailMode > 0);
        // The depth arrays and the pixel target are sized for one iconSize square. For 64 that is
        // 4,096 pixels, with one extra slot in each depth array. updateViewport follows setTarget,
        // the same order renderItemIcon uses.
        Draw.depthBuffer = new float[iconSize * iconSize + 1];
        Draw.depthStamps = new int[iconSize * iconSize + 1];
        Draw.setTarget(iconSize, iconSize, new int[iconSize * iconSize]);
        TrigTables.updateViewport();

        // The parent is created first. createDirectory then throws if the output appeared after
        // the earlier existence check, instead of writing into it.
        Files.createDirectories(output.getParent());
        Files.createDirectory(output);
        // The output directory gets rwxr-xr-x, so other users can list and enter it.
        setExecutablePermissions(output);
        // One record is added per successfully written icon, in ascending id order.
        MessageDigest pngTreeDigest = newSha256Digest();
        List<String> failures = new ArrayList<>();
        int renderedCount = 0;
        long pngBytes = 0;
        // Each item runs in its own try block, so one failure is recorded and the loop continues.
        // A single run therefore reports every failing id.
        for (Map.Entry<Integer, String> entry : itemNames.entrySet()) {
            int itemId = entry.getKey();
            try {
                // Depth 0 marks a top-level render; certificate overlays recurse with higher
                // depths.
                DeferredSprite renderedSprite = renderItemIcon(itemId, iconSize, 0);

                // renderItemIcon returns null when the item has no model, when its certificate
                // overlay fails, or when nothing is drawn.
                if (renderedSprite == null)
                    throw new IOException("renderer returned null");

                byte[] rgba = toRgbaBytes(renderedSprite.pixels, iconSize);
                // An icon with no non-zero alpha byte is treated as a failure unless its id is in
                // transparentItemIds.
                if (!hasVisiblePixel(rgba) && !isTransparentItem(itemId)) {
                    ItemDef definition = ItemDef.forId(itemId);
                    throw new IOException("renderer produced an unexpected fully transparent icon (model="
                            + definition.inventoryModel + ")");
                }
                byte[] png = encodePng(rgba, iconSize, iconSize);
                Path iconPath = output.resolve(itemId + ".png");
                // Each icon is written through a temporary file and then given mode rw-r--r--.
                writeFileAtomically(iconPath, png);
                setReadOnlyPermissions(iconPath);
                // The icon is digested only after it is on disk. Its size is added to the byte
                // total reported in the manifest.
                digestIcon(pngTreeDigest, itemId, png);
                pngBytes += png.length;
                renderedCount++;
                if (renderedCount % 250 == 0)
                    System.out.println("PROGRESS render " + renderedCount + " " + itemNames.size()
                            + " Rendered item icons");
            } catch (Exception e) {
                // Failure lines read "item <id> (<name>): <ExceptionClass>: <message>". Stack
                // traces are printed only when the JVM system property
                // xyren.itemIconExporter.stacktraces is "true".
                String message = "item " + itemId + " (" + entry.getValue() + "): "
                        + e.getClass().getSimpleName() + ": " + e.getMessage();
                failures.add(message);
                System.err.println(message);
                if (Boolean.getBoolean("xyren.itemIconExporter.stacktraces"))
                    e.printStackTrace(System.err);
            }
        }

        // After any failure, the messages go one per line into _failures.txt. Icons already
        // written stay in place, no catalog or manifest is written, and the exception ends main
        // with an error.
        if (!failures.isEmpty() || renderedCount != itemNames.size()) {
            Path failurePath = output.resolve("_failures.txt");
            Files.write(failurePath, failures, StandardCharsets.UTF_8);
            setReadOnlyPermissions(failurePath);
            throw new IOException("item icon export failed: rendered " + renderedCount + "/"
                    + itemNames.size() + ", failures=" + failures.size() + "; candidate left at " + output);
        }

        // The catalog must be written before the manifest, because the manifest records the
        // catalog's SHA-256. That hash is taken from the file as it sits on disk.
        Path catalogPath = output.resolve("_catalog.json");
        writeCatalog(catalogPath, itemNames);
        setReadOnlyPermissions(catalogPath);
        String catalogHash = sha256File(catalogPath);

        Path manifestPath = output.resolve("_manifest.json");
        // Each MessageDigest.digest() call here completes and resets its digest, so each digest is
        // read exactly once. The resolved count comes from ItemDef.resolvedCount, not from the
        // size of the selection.
        writeManifest(manifestPath, iconSize, rawItemDefinitionCount, ItemDef.resolvedCount, itemNames,
                modelIds.size(), loadedTextureCount, pngBytes, toHex(pngTreeDigest.digest()),
                sha256File(configArchive), toHex(modelInputDigest.digest()),
                toHex(textureInputDigest.digest()), sha256File(itemDefSource),
                sha256File(modelSource), getExporterJarHash(), catalogHash, getExporterVersion(), exportsAllItems);
        setReadOnlyPermissions(manifestPath);
        // The final progress line reports the totals even when the rendered count is not a
        // multiple of 250.
        System.out.println("PROGRESS render " + renderedCount + " " + itemNames.size()
                + " Rendered item icons");
        System.out.println("exported " + renderedCount + " resolved " + iconSize + "x" + iconSize
                + " item icons (" + pngBytes + " PNG bytes) -> " + output);
    }

    /**
     * A name counts as resolved only if it is non-null, not blank after trimming, and not the text
     * "null" in any letter case; for example, " NULL " is rejected.
     */
    private static boolean hasResolvedName(ItemDef definition) {
        if (definition == null || definition.name == null)
            return false;
        String name = definition.name.trim();
        return !name.isEmpty() && !"null".equalsIgnoreCase(name);
    }

    /**
     * Renders an item's inventory icon. Certificate components are rendered
     * first and composited onto the selected item's sprite.
     */
    private static DeferredSprite renderItemIcon(int itemId, int requestedWidth, int depth)
            throws IOException {
        // Depth starts at 0, so certificate chains may nest through depth 8. A call at depth 9
        // throws.
        if (depth > 8)
            throw new IOException("item certificate recursion is too deep at " + itemId);
        ItemDef definition = ItemDef.forId(itemId);
        if (definition == null)
            return null;
        // Without an inventory model the result is null, which main turns into a failure for this
        // item.
        RenderModel model = definition.getInventoryModel(1);
        if (model == null)
            return null;

        DeferredSprite certificate = null;
        // When the certificate id equals the item's own id, no overlay is drawn. Otherwise the
        // overlay is drawn at 60% of the width with a minimum of 1; for example, 64 gives 38,
        // since 38.4 is truncated. If the overlay fails, the whole icon fails.
        int certificateId = definition.getCertificateId();
        if (certificateId != itemId) {
            int certificateWidth = Math.max(1, (int) (requestedWidth * 0.6F));
            certificate = renderItemIcon(certificateId, certificateWidth, depth + 1);
            if (certificate == null)
                return null;
        }
        // Transform values are read by reflection on each render. An access failure becomes an
        // IOException, which main records as a failure for this item.
        int modelOffsetX = readTransformField(modelOffsetXField, definition);
        int modelOffsetY = readTransformField(modelOffsetYField, definition);
        int modelScaleY = readTransformField(modelScaleField, definition);

        DeferredSprite sprite = new DeferredSprite(requestedWidth, requestedWidth);
        // The global target, clip and projection values are saved here, under their names as they
        // stand, and restored in the finally block. A nested certificate render, or an exception
        // during drawing, then leaves the caller's drawing state as it was.
        int savedSine = TrigTables.centerX;
        int savedCosine = TrigTables.centerY;
        int[] savedProjectionX = TrigTables.projectionX;
        int[] savedPixels = Draw.targetBuffer;
        int savedWidth = Draw.width;
        int savedHeight = Draw.height;
        int savedClipLeft = Draw.clipLeft;
        int savedClipRight = Draw.clipRight;
        int savedCenterX = Draw.centerX;
        int savedCenterY = Draw.centerY;
        boolean savedBillboard = TrigTables.billboard;
        int savedTextureClipMode = 0;
        // pushState and popState bracket the same region as the manual save and restore.
        Draw.pushState();
        boolean drawn;
        try {
            TrigTables.billboard = false;
            // The draw target becomes the sprite's own pixel array, so everything below is drawn
            // straight into the icon. fillRect and updateViewport run after the switch.
            Draw.setTarget(requestedWidth, requestedWidth, sprite.pixels);
            Draw.fillRect(requestedWidth, 0, 0, 0, requestedWidth);
            TrigTables.updateViewport();

            // scale is width / 32; for example, 64 gives 2.0 and 38 gives 1.1875. The yaw is
            // masked to 0..2047 to index the SINE and COSINE tables, and pitch is passed unmasked.
            // The table-times-zoom products are multiplied by about 1/65536.
            float scale = requestedWidth / 32.0F;
            float zoom2d = definition.zoom * 1.04F;
            int renderYaw = definition.rotationYaw & 2047;
            int renderPitch = definition.rotationPitch;
            float modelDepth = 1.0F + (TrigTables.SINE[renderYaw] * zoom2d * 0.000015258789F)
                    + (model.modelHeight * 0.5F) + modelOffsetY;
            float modelWidth = TrigTables.COSINE[renderYaw] * zoom2d * 0.000015258789F;
            float modelHeight = modelWidth + modelOffsetY;
            // render reports whether anything was drawn. The outline and shadow passes run only
            // when it was.
            drawn = model.render(TrigTables.centerX, TrigTables.centerY, renderPitch, modelScaleY, definition.rotationYaw,
                    modelDepth, modelOffsetX, modelHeight, scale, 0);
            if (drawn) {
                // The outline width is round(scale) with a minimum of 1. At 64 pixels that gives 3
                // outline passes and 2 shadow passes; at 38 it gives 2 and 1.
                int outlineWidth = Math.max(1, Math.round(scale));
                expandOutline(sprite.pixels, requestedWidth, outlineWidth + 1);
                addDropShadow(sprite.pixels, requestedWidth, outlineWidth);
            }
        } finally {
            Draw.setTarget(savedHeight, savedWidth, savedPixels);
            Draw.setDrawingArea(savedCenterY, savedClipLeft, savedClipRight, savedCenterX);
            TrigTables.centerX = savedSine;
            TrigTables.centerY = savedCosine;
            TrigTables.projectionX = savedProjectionX;
            TrigTables.billboard = savedBillboard;
            Draw.popState();
        }
        // A render that drew nothing yields null, but only after the finally block has restored
        // the global state.
        if (!drawn)
            return null;
        // The dimensions are set before compositing, because compositeCentered reads width and
        // height for its offsets and bounds checks.
        sprite.originalWidth = requestedWidth;
        sprite.originalHeight = requestedWidth;
        sprite.width = requestedWidth;
        sprite.height = requestedWidth;
        // The certificate overlay is drawn over the item's own pixels.
        if (certificate != null)
            compositeCentered(sprite, certificate);
        return sprite;
    }

    /**
     * Looks up a declared ItemDef field and calls setAccessible, so getInt can read it whatever
     * its declared access. Because this is called from static initializers, failure is rethrown as
     * ExceptionInInitializerError.
     */
    private static Field reflectField(String name) {
        try {
            Field field = ItemDef.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * getInt reads the int value of the field from the given definition. IllegalAccessException is
     * wrapped in a checked IOException so the caller's item loop can record it.
     */
    private static int readTransformField(Field field, ItemDef definition) throws IOException {
        try {
            return field.getInt(definition);
        } catch (IllegalAccessException e) {
            throw new IOException("cannot read resolved ItemDef transform field " + field.getName(), e);
        }
    }

    /**
     * Each empty pixel (value 0) whose left, up, right or down neighbour is above 1 becomes
     * 0x000001. toRgbaBytes keeps that value as opaque near-black rather than transparent. The
     * marker value 1 fails the >1 test itself, so outline pixels do not count as drawn neighbours.
     * The x and y bound checks keep every neighbour index inside the square.
     */
    private static void expandOutline(int[] pixels, int imageWidth, int iterations) {
        for (int i = 0; i < iterations; i++)
            for (int x = imageWidth - 1; x >= 0; x--)
                for (int y = imageWidth - 1; y >= 0; y--)
                    if ((pixels[x + (y * imageWidth)] == 0)
                            && ((x > 0 && pixels[x + (y * imageWidth) - 1] > 1)
                            || (y > 0 && pixels[x + ((y - 1) * imageWidth)] > 1)
                            || (x < imageWidth - 1 && pixels[x + (y * imageWidth) + 1] > 1)
                            || (y < imageWidth - 1 && pixels[x + ((y + 1) * imageWidth)] > 1)))
                        pixels[x + (y * imageWidth)] = 0x000001;
    }

    /**
     * An empty pixel whose up-left diagonal neighbour is non-zero becomes 0x302020. Outline pixels
     * (value 1) count as non-zero, so they cast shadow too.
     */
    private static void addDropShadow(int[] pixels, int imageWidth, int iterations) {
        // The scan runs from the bottom-right toward the top-left, so a pixel's up-left neighbour
        // is visited later in the same pass. A new shadow pixel therefore only extends the shadow
        // on the next iteration, and two iterations reach two pixels diagonally.
        for (int i = 0; i < iterations; i++)
            for (int x = imageWidth - 1; x >= 0; x--)
                for (int y = imageWidth - 1; y >= 0; y--)
                    if (pixels[x + (y * imageWidth)] == 0
                            && (x > 0 && y > 0 && pixels[x + ((y - 1) * imageWidth) - 1] > 0))
                        pixels[x + (y * imageWidth)] = 0x302020;
    }

    /**
     * Centers the source in the destination; for example, a 38-pixel source in a 64-pixel
     * destination gets offset 13 on each axis, and odd differences round toward zero. Source
     * pixels falling outside the destination are skipped.
     */
    private static void compositeCentered(DeferredSprite destination,
                                          DeferredSprite source) {
        int offsetX = (destination.width - source.width) / 2;
        int offsetY = (destination.height - source.height) / 2;
        for (int y = 0; y < source.height; y++) {
            int targetY = y + offsetY;
            if (targetY < 0 || targetY >= destination.height)
                continue;
            for (int x = 0; x < source.width; x++) {
                int targetX = x + offsetX;
                if (targetX < 0 || targetX >= destination.width)
                    continue;
                int sourcePixel = source.pixels[x + y * source.width];
                // Source pixels equal to 0 or 0xffffff are treated as background, so only drawn
                // certificate pixels overwrite the item.
                if (sourcePixel != 0 && sourcePixel != 0xffffff)
                    destination.pixels[targetX + targetY * destination.width] = sourcePixel;
            }
        }
    }

    /**
     * Accepts 16..255 inclusive. Non-numeric text becomes an IllegalArgumentException that keeps
     * the parse error as its cause.
     */
    private static int parseIconSize(String value) {
        int parsed;
        try {
            parsed = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid icon size: " + value, e);
        }
        if (parsed < 16 || parsed > 255)
            throw new IllegalArgumentException("icon size must be in 16..255: " + parsed);
        return parsed;
    }

    private static Set<Integer> parseItemIdList(String value) {
        // A null, blank or "all" value returns null, which main reads as "export every item".
        if (value == null || value.trim().isEmpty() || "all".equalsIgnoreCase(value.trim()))
            return null;
        TreeSet<Integer> itemIds = new TreeSet<>();
        // Tokens are trimmed and empty ones skipped, so "5, ,7," yields {5, 7}. Duplicates
        // collapse in the TreeSet, which keeps main's comparison between the requested count and
        // the resolved count meaningful.
        for (String token : value.split(",")) {
            String item = token.trim();
            if (item.isEmpty())
                continue;
            int parsed;
            try {
                parsed = Integer.parseInt(item);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("invalid item id: " + item, e);
            }
            if (parsed < 0 || parsed >= itemIdLimit)
                throw new IllegalArgumentException("item id is outside 0.." + (itemIdLimit - 1) + ": " + parsed);
            itemIds.add(parsed);
        }
        // A value made only of commas and spaces is rejected rather than treated as "all".
        if (itemIds.isEmpty())
            throw new IllegalArgumentException("idsCsv did not contain an item id");
        return itemIds;
    }

    /**
     * Returns the highest id of the sorted set, or 0 when the set is empty.
     */
    private static int maxItemId(TreeSet<Integer> itemIds) {
        return itemIds.isEmpty() ? 0 : itemIds.last();
    }

    /**
     * A gzip container of at least four bytes loses its last two bytes; any other container is
     * used whole.
     */
    private static int payloadLength(byte[] container) {
        return isGzip(container, container.length) && container.length >= 4
                ? container.length - 2
                : container.length;
    }

    /**
     * A non-gzip container has its first payloadLength bytes copied out. A gzip container is
     * inflated from only its first payloadLength bytes. Both paths enforce maxBytes, and the check
     * runs after every read, so an oversized stream stops early with an IOException naming the
     * file.
     */
    private static byte[] inflatePayload(byte[] container, int payloadLength, int maxBytes,
                                         Path source) throws IOException {
        if (!isGzip(container, payloadLength)) {
            if (payloadLength > maxBytes)
                throw new IOException("raw payload exceeds " + maxBytes + " bytes: " + source);
            byte[] out = new byte[payloadLength];
            System.arraycopy(container, 0, out, 0, payloadLength);
            return out;
        }
        // The output buffer starts at three times the input length, capped at maxBytes; for
        // example, a 10,000-byte container starts with 30,000 bytes.
        try (InputStream input = new GZIPInputStream(
                new ByteArrayInputStream(container, 0, payloadLength));
             ByteArrayOutputStream output = new ByteArrayOutputStream(
                     Math.min(payloadLength * 3, maxBytes))) {
            byte[] buffer = new byte[32768];
            int total = 0;
            int read;
            while ((read = input.read(buffer)) >= 0) {
                // A zero-length read adds nothing; the loop ends only when read returns -1.
                if (read == 0)
                    continue;
                total += read;
                if (total > maxBytes)
                    throw new IOException("inflated payload exceeds " + maxBytes + " bytes: " + source);
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Checks the two-byte gzip magic 0x1f 0x8b. The length guard keeps shorter arrays from being
     * indexed.
     */
    private static boolean isGzip(byte[] bytes, int length) {
        return length >= 2 && bytes[0] == (byte) 0x1f && (bytes[1] & 0xff) == 0x8b;
    }

    /**
     * The buffer must hold exactly size × size pixels, each treated as 0xRRGGBB. The colour tests
     * read only the low 24 bits, apart from the separate check for -1.
     */
    private static byte[] toRgbaBytes(int[] pixels, int size) throws IOException {
        if (pixels == null || pixels.length != size * size)
            throw new IOException("unexpected sprite pixel buffer length");
        byte[] rgba = new byte[pixels.length * 4];
        int offset = 0;
        for (int pixel : pixels) {
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >> 8) & 0xff;
            int b = pixel & 0xff;
            int a = 255;
            // A pixel of -1, magenta (255,0,255) or black (0,0,0) becomes fully transparent, and
            // pure white becomes (254,254,254,254). For example, outline 0x000001 gives
            // (0,0,1,255) and shadow 0x302020 gives (48,32,32,255).
            if (pixel == -1 || (r == 255 && g == 0 && b == 255) || (r == 0 && g == 0 && b == 0)) {
                r = g = b = a = 0;
            } else if (r == 255 && g == 255 && b == 255) {
                r = g = b = a = 254;
            }
            rgba[offset++] = (byte) r;
            rgba[offset++] = (byte) g;
            rgba[offset++] = (byte) b;
            rgba[offset++] = (byte) a;
        }
        return rgba;
    }

    /**
     * Checks only the alpha bytes at offsets 3, 7, 11 and so on, returning at the first non-zero
     * one.
     */
    private static boolean hasVisiblePixel(byte[] rgba) {
        for (int offset = 3; offset < rgba.length; offset += 4) {
            if ((rgba[offset] & 0xff) != 0)
                return true;
        }
        return false;
    }

    /**
     * binarySearch returns a non-negative index only when the id is present, and it needs the
     * array in ascending order.
     */
    private static boolean isTransparentItem(int itemId) {
        return Arrays.binarySearch(transparentItemIds, itemId) >= 0;
    }

    /**
     * Produces an 8-bit RGBA PNG with a filter chosen per row. Each row is stored as one
     * filter-type byte plus width × 4 data bytes; 64 × 64 gives 64 × 257 = 16,448 bytes before
     * compression.
     */
    private static byte[] encodePng(byte[] rgba, int width, int height) throws IOException {
        byte[] filtered = new byte[height * (1 + width * 4)];
        int stride = width * 4;
        // previous holds the raw bytes of the prior row and starts zeroed, so the first row
        // predicts from zeros. current holds the best filtered row so far, and candidate holds the
        // row being tested.
        byte[] previous = new byte[stride];
        byte[] current = new byte[stride];
        byte[] candidate = new byte[stride];
        int source = 0;
        int target = 0;
        for (int y = 0; y < height; y++) {
            int bestFilter = 0;
            long bestCost = Long.MAX_VALUE;
            // Tries filter types 0 to 4 (none, sub, up, average, Paeth). The cost is the sum of
            // absolute signed residuals, and the strict < keeps the lower-numbered filter on ties.
            // For a row of one repeated pixel, the sub filter leaves zeros after the first four
            // bytes.
            for (int filter = 0; filter <= 4; filter++) {
                long cost = 0;
                for (int index = 0; index < stride; index++) {
                    int value = rgba[source + index] & 0xff;
                    // left and upLeft come from the byte four positions earlier, one whole RGBA
                    // pixel back. They are 0 within the first pixel of a row.
                    int left = index >= 4 ? (rgba[source + index - 4] & 0xff) : 0;
                    int up = previous[index] & 0xff;
                    int upLeft = index >= 4 ? (previous[index - 4] & 0xff) : 0;
                    int prediction;
                    switch (filter) {
                        case 1:
                            prediction = left;
                            break;
                        case 2:
                            prediction = up;
                            break;
                        case 3:
                            prediction = (left + up) >>> 1;
                            break;
                        case 4:
                            prediction = paethPredictor(left, up, upLeft);
                            break;
                        default:
                            prediction = 0;
                            break;
                    }
                    // The byte cast wraps the residual modulo 256, as PNG filtering requires; for
                    // example, value 3 with prediction 250 stores 9.
                    byte result = (byte) (value - prediction);
                    candidate[index] = result;
                    cost += Math.abs(result);
                }
                if (cost < bestCost) {
                    bestCost = cost;
                    bestFilter = filter;
                    System.arraycopy(candidate, 0, current, 0, stride);
                }
            }
            filtered[target++] = (byte) bestFilter;
            System.arraycopy(current, 0, filtered, target, stride);
            target += stride;
            // previous receives the raw, unfiltered row, because PNG predictors work on the
            // original bytes.
            System.arraycopy(rgba, source, previous, 0, stride);
            source += stride;
        }

        // Compresses into a zlib stream at best compression. finish flushes the stream before
        // close. end is called in the finally block because DeflaterOutputStream does not end a
        // Deflater that was passed in to it.
        ByteArrayOutputStream compressed = new ByteArrayOutputStream(filtered.length / 2);
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try (DeflaterOutputStream zlibOutput = new DeflaterOutputStream(compressed, deflater, 32768)) {
            zlibOutput.write(filtered);
            zlibOutput.finish();
        } finally {
            deflater.end();
        }

        // The chunk order is signature, IHDR, a single IDAT holding all data, then an empty IEND.
        ByteArrayOutputStream png = new ByteArrayOutputStream(compressed.size() + 64);
        png.write(pngSignature);
        ByteArrayOutputStream header = new ByteArrayOutputStream(13);
        // IHDR is 13 bytes: a four-byte width, a four-byte height, then five single bytes.
        try (DataOutputStream output = new DataOutputStream(header)) {
            output.writeInt(width);
            output.writeInt(height);
            output.writeByte(8); // bit depth
            output.writeByte(6); // RGBA
            output.writeByte(0); // deflate
            output.writeByte(0); // adaptive filtering
            output.writeByte(0); // non-interlaced
        }
        writePngChunk(png, "IHDR", header.toByteArray());
        writePngChunk(png, "IDAT", compressed.toByteArray());
        writePngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    /**
     * The standard PNG Paeth predictor. It estimates left + up - upLeft and returns whichever
     * neighbour is nearest, preferring left, then up, on ties. For example, left 10, up 20 and
     * upLeft 15 give estimate 15 and distances 5, 5 and 0, so upLeft is returned.
     */
    private static int paethPredictor(int left, int up, int upLeft) {
        int estimate = left + up - upLeft;
        int leftDistance = Math.abs(estimate - left);
        int upDistance = Math.abs(estimate - up);
        int upLeftDistance = Math.abs(estimate - upLeft);
        if (leftDistance <= upDistance && leftDistance <= upLeftDistance)
            return left;
        return upDistance <= upLeftDistance ? up : upLeft;
    }

    /**
     * A chunk is a four-byte big-endian length, the type, the data, then a CRC-32 over type and
     * data only. The DataOutputStream is not closed, so the caller's stream stays open for the
     * next chunk.
     */
    private static void writePngChunk(OutputStream output, String type, byte[] data)
            throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        DataOutputStream chunkOutput = new DataOutputStream(output);
        chunkOutput.writeInt(data.length);
        chunkOutput.write(typeBytes);
        chunkOutput.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        chunkOutput.writeInt((int) crc.getValue());
    }

    private static void writeManifest(
            Path manifest,
            int iconSize,
            int rawItemDefinitionCount,
            int resolvedItemCount,
            TreeMap<Integer, String> itemNames,
            int uniqueModelCount,
            int loadedTextureCount,
            long pngBytes,
            String pngTreeSha256,
            String configArchiveSha256,
            String modelInputSha256,
            String textureInputSha256,
            String itemDefSha256,
            String modelSourceSha256,
            String exporterJarSha256,
            String catalogSha256,
            String clientVersion,
            boolean complete)
            throws IOException {
        // The manifest is written to "_manifest.json.tmp" beside the target and then moved over
        // it, so a reader never sees a half-written manifest.
        Path temporary = manifest.resolveSibling(manifest.getFileName() + ".tmp");
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(Files.newOutputStream(temporary), StandardCharsets.UTF_8))) {
            writer.write("{\n");
            writeStringField(writer, "schema", "xyren-resolved-item-icons-v2", true);
            writeStringField(writer, "source", "Xyren ItemDef.forID/model/texture renderer", true);
            writeStringField(writer, "catalogSchema", "xyren-resolved-item-catalog-v1", true);
            // Fields go out in a fixed order, each followed by a comma, because "complete" and
            // then the itemIds array, which ends without one, always come last.
            writeIntField(writer, "iconSize", iconSize, true);
            writeIntField(writer, "rawItemCount", rawItemDefinitionCount, true);
            writeIntField(writer, "resolvedItemCount", resolvedItemCount, true);
            writeIntField(writer, "iconCount", itemNames.size(), true);
            writeIntField(writer, "uniqueModelCount", uniqueModelCount, true);
            writeIntField(writer, "loadedTextureCount", loadedTextureCount, true);
            writeLongField(writer, "pngBytes", pngBytes, true);
            writeStringField(writer, "pngTreeSha256", pngTreeSha256, true);
            writeStringField(writer, "configArchiveSha256", configArchiveSha256, true);
            writeStringField(writer, "modelInputTreeSha256", modelInputSha256, true);
            writeStringField(writer, "textureInputTreeSha256", textureInputSha256, true);
            writeStringField(writer, "itemDefSourceSha256", itemDefSha256, true);
            writeStringField(writer, "modelSourceSha256", modelSourceSha256, true);
            writeStringField(writer, "exporterJarSha256", exporterJarSha256, true);
            writeStringField(writer, "catalogSha256", catalogSha256, true);
            writeIntField(writer, "catalogCount", itemNames.size(), true);
            writeStringField(writer, "clientVersion", clientVersion, true);
            // "complete" is true only when every resolvable item was selected, not a subset.
            writer.write("  \"complete\": " + complete + ",\n");
            writer.write("  \"itemIds\": [");
            int itemIdCount = 0;
            // Ids come out in ascending order from the TreeMap, separated by commas with no
            // spaces.
            for (int itemId : itemNames.keySet()) {
                if (itemIdCount++ > 0)
                    writer.write(',');
                writer.write(Integer.toString(itemId));
            }
            writer.write("]\n}\n");
        }
        Files.move(temporary, manifest, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void writeCatalog(Path catalog, TreeMap<Integer, String> itemNames)
            throws IOException {
        // Written through a sibling ".tmp" file and then moved, as the manifest is. Each
        // definition is fetched again, and a missing one aborts with an IOException.
        Path temporary = catalog.resolveSibling(catalog.getFileName() + ".tmp");
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(Files.newOutputStream(temporary), StandardCharsets.UTF_8))) {
            writer.write("{\n");
            writeStringField(writer, "schema", "xyren-resolved-item-catalog-v1", true);
            writeStringField(writer, "source", "Xyren ItemDef.forID", true);
            writeIntField(writer, "itemCount", itemNames.size(), true);
            writer.write("  \"items\": [\n");
            int itemIndex = 0;
            for (Map.Entry<Integer, String> entry : itemNames.entrySet()) {
                ItemDef d = ItemDef.forId(entry.getKey());
                if (d == null)
                    throw new IOException("resolved catalog item disappeared: " + entry.getKey());
                if (itemIndex++ > 0)
                    writer.write(",\n");
                writer.write("    {\"id\": ");
                writer.write(Integer.toString(entry.getKey()));
                writer.write(", \"name\": ");
                writeJsonString(writer, entry.getValue());
                writer.write(", \"stackable\": ");
                writer.write(Boolean.toString(d.stackable));
                writer.write(", \"equippable\": ");
                writer.write(Boolean.toString(isEquippable(d)));
                writer.write(", \"inventoryActions\": [");
                // Exactly five action slots are always written. A missing, null or blank entry
                // becomes JSON null, so slot positions are kept; for example, {null, "Wear"}
                // becomes [null, "Wear", null, null, null].
                for (int action = 0; action < 5; action++) {
                    if (action > 0)
                        writer.write(", ");
                    String value = d.actions != null && action < d.actions.length ? d.actions[action] : null;
                    if (value == null || value.trim().isEmpty())
                        writer.write("null");
                    else
                        writeJsonString(writer, value);
                }
                writer.write("]}");
            }
            writer.write("\n  ]\n}\n");
        }
        Files.move(temporary, catalog, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * An item is equippable if its action list contains Wear or Wield.
     */
    private static boolean isEquippable(ItemDef definition) {
        // The match is exact and case-sensitive, so "wear" does not count. Null entries simply
        // fail the equals test.
        if (definition.actions == null)
            return false;
        for (String action : definition.actions)
            if ("Wear".equals(action) || "Wield".equals(action))
                return true;
        return false;
    }

    private static void writeStringField(BufferedWriter writer, String name, String value,
                                         boolean trailingComma) throws IOException {
        // Writes one field indented by two spaces, with an optional trailing comma before the
        // newline.
        writer.write("  \"");
        writer.write(name);
        writer.write("\": ");
        writeJsonString(writer, value);
        writer.write(trailingComma ? ",\n" : "\n");
    }

    private static void writeJsonString(BufferedWriter writer, String value) throws IOException {
        writer.write('"');
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '"':
                    writer.write("\\\"");
                    break;
                case '\\':
                    writer.write("\\\\");
                    break;
                case '\b':
                    writer.write("\\b");
                    break;
                case '\f':
                    writer.write("\\f");
                    break;
                case '\n':
                    writer.write("\\n");
                    break;
                case '\r':
                    writer.write("\\r");
                    break;
                case '\t':
                    writer.write("\\t");
                    break;
                default:
                    if (ch < 0x20) {
                        writer.write("\\u");
                        String hex = Integer.toHexString(ch);
                        for (int pad = hex.length(); pad < 4; pad++)
                            writer.write('0');
                        writer.write(hex);
                    } else {
                        writer.write(ch);
                    }
            }
        }
        writer.write('"');
    }

    private static void writeIntField(BufferedWriter writer, String name, int value,
                                      boolean trailingComma) throws IOException {
        // The int is widened to long, so one method formats both kinds of number.
        writeLongField(writer, name, value, trailingComma);
    }

    private static void writeLongField(BufferedWriter writer, String name, long value,
                                       boolean trailingComma) throws IOException {
        writer.write("  \"");
        writer.write(name);
        writer.write("\": ");
        writer.write(Long.toString(value));
        writer.write(trailingComma ? ",\n" : "\n");
    }

    private static void writeFileAtomically(Path destination, byte[] bytes) throws IOException {
        // The temporary file is a hidden sibling in the same directory, for example ".12.png.tmp"
        // for "12.png". The move then replaces any existing target.
        Path temporary = destination.resolveSibling("." + destination.getFileName() + ".tmp");
        Files.write(temporary, bytes);
        Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Each record is the decimal id, a NUL byte, the raw container bytes and a newline. Callers
     * feed ids in ascending order, so the digest depends on both the set of files and their order.
     */
    private static void digestModel(MessageDigest digest, int modelId, byte[] container) {
        digest.update(Integer.toString(modelId).getBytes(StandardCharsets.US_ASCII));
        digest.update((byte) 0);
        digest.update(container);
        digest.update((byte) '\n');
    }

    /**
     * Each record is the id, NUL, the lowercase hex SHA-256 of the PNG, NUL, the byte length and a
     * newline. This lets another tool rebuild the tree hash from per-file hashes and sizes.
     */
    private static void digestIcon(MessageDigest digest, int itemId, byte[] png) throws IOException {
        digest.update(Integer.toString(itemId).getBytes(StandardCharsets.US_ASCII));
        digest.update((byte) 0);
        digest.update(toHex(newSha256Digest().digest(png)).getBytes(StandardCharsets.US_ASCII));
        digest.update((byte) 0);
        digest.update(Long.toString(png.length).getBytes(StandardCharsets.US_ASCII));
        digest.update((byte) '\n');
    }

    private static void requireRegularFile(Path path, String label) {
        if (!Files.isRegularFile(path))
            throw new IllegalArgumentException(label + " is not a regular file: " + path);
    }

    private static void requireDirectory(Path path, String label) {
        if (!Files.isDirectory(path))
            throw new IllegalArgumentException(label + " is not a directory: " + path);
    }

    /**
     * Sets rw-r--r--: the owner reads and writes, and group and others read. Non-POSIX file
     * systems throw UnsupportedOperationException, which is ignored.
     */
    private static void setReadOnlyPermissions(Path path) throws IOException {
        try {
            Files.setPosixFilePermissions(path, EnumSet.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.GROUP_READ,
                    PosixFilePermission.OTHERS_READ));
        } catch (UnsupportedOperationException ignored) {
            // Non-POSIX file systems inherit platform defaults.
        }
    }

    /**
     * Sets rwxr-xr-x; on the output directory, the execute bits let other users enter it.
     */
    private static void setExecutablePermissions(Path path) throws IOException {
        try {
            Files.setPosixFilePermissions(path, EnumSet.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_EXECUTE,
                    PosixFilePermission.GROUP_READ,
                    PosixFilePermission.GROUP_EXECUTE,
                    PosixFilePermission.OTHERS_READ,
                    PosixFilePermission.OTHERS_EXECUTE));
        } catch (UnsupportedOperationException ignored) {
            // Non-POSIX file systems inherit platform defaults.
        }
    }

    /**
     * Reads the package's Implementation-Version, normally taken from the JAR manifest, or returns
     * "unknown" when there is none. The manifest stores this value as "clientVersion".
     */
    private static String getExporterVersion() {
        Package exportPackage = ResolvedItemIconExporter.class.getPackage();
        String version = exportPackage == null ? null : exportPackage.getImplementationVersion();
        return version == null ? "unknown" : version;
    }

    private static String getExporterJarHash() throws Exception {
        // Hashes the code source only when it is a regular file such as a JAR. When the class runs
        // from a class directory, the result is "unavailable".
        Path location = Paths.get(ResolvedItemIconExporter.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return Files.isRegularFile(location) ? sha256File(location) : "unavailable";
    }

    /**
     * Any lookup failure is wrapped in an IOException, so callers only declare one checked
     * exception type.
     */
    private static MessageDigest newSha256Digest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IOException("SHA-256 is unavailable", e);
        }
    }

    /**
     * Streams the file in 64 KiB chunks and returns the hash as lowercase hex.
     */
    private static String sha256File(Path path) throws IOException {
        MessageDigest digest = newSha256Digest();
        try (InputStream input = Files.newInputStream(path)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) >= 0)
                if (read > 0)
                    digest.update(buffer, 0, read);
        }
        return toHex(digest.digest());
    }

    /**
     * Writes two lowercase hex digits per byte, padding with a leading zero: 0x0a gives "0a" and
     * 0xff gives "ff". A 32-byte SHA-256 therefore becomes 64 characters.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            int unsigned = value & 0xff;
            if (unsigned < 0x10)
                hex.append('0');
            hex.append(Integer.toHexString(unsigned));
        }
        return hex.toString();
    }
}
