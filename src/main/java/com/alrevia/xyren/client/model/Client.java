package com.alrevia.xyren.client.model;

import com.alrevia.xyren.client.h.GameLoop;

/**
 * The main client object: the game loop's subclass that holds the client's state and drives its
 * loading, login, world and interface.
 */
public class Client extends GameLoop {

    // ---- start, loading and frame (build/start part) ----

    /** A region that takes drag input as scrolling (GameLoop.onDrag). */
    public interface ScrollArea {
        boolean contains(int x, int y);

        void scrollBy(int dx, int dy);
    }

    public static int viewWidth = 765;
    public static int viewHeight = 503;
    public static ScrollArea scrollArea;
    /** The running client, registered by the bridge once it is created (HashRegistry). */
    public static volatile Client instance;

    /** Receives loading progress from loaders that run during the start (DeferredSprite). */
    public interface LoadingProgress {
        void report(int percent, String text);
    }

    public static final String title = "Xyren";
    public static int windowWidth = 765;
    public static int windowHeight = 503;
    /** The UI scale in use, and the one the user asked for (0 for the default). */
    public static double userScale = 1.0D;
    public static float requestedScale;
    public static boolean largeLayout;
    public static int clientMode;
    /** 0 while the start is loading, 1 once the client can draw its own screens. */
    public static volatile int readyState;
    public static boolean loadDeferred;
    public static String launchUsername;
    public static String launchPassword;
    public static String launchSessionId;
    public static String glRenderer = "";
    public static String glVendor = "";
    public static String glVersion = "";
    public static int configuredFps = 50;
    public static volatile boolean loggedIn;
    public static volatile boolean sceneReady;
    public static volatile boolean paused;
    public static volatile int loadingPercent;
    public static volatile String loadingStatus = "";
    public static volatile boolean inGameServerLoad;
    public static volatile LoadingProgress loadingProgress;
    public static int skyColor;
    public static int loadStage;
    public static boolean processMap;
    public static int postEffectLevel;
    public static boolean sceneFboActive;
    public static final java.util.Properties config = new java.util.Properties();
    /** The desktop's drop-manager host, installed by the launcher. */
    public static com.alrevia.xyren.client.DropManagerHost dropManagerHost;
    public boolean appletMode;
    /** The interface fonts, loaded from the title archive during the start. */
    public com.alrevia.xyren.client.h.Font2 smallFont, regularFont, boldFont, largeFont;
    public volatile boolean layoutDirty;
    public final java.util.concurrent.ConcurrentLinkedQueue<String> messages =
            new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** Process-wide start work that runs before the window exists. */
    public static void initialize() {
        readyState = 0;
        loadingPercent = 0;
        loadingStatus = "";
        installLogFeeds();
    }

    /** Ends the start work the launcher does before it sizes the window. */
    public static void finishInitialization() {
        loadConfig();
    }

    public static void initDefaults() {
        loggedIn = false;
        sceneReady = false;
        paused = false;
        loadStage = 0;
        processMap = false;
    }

    /** Reads client.properties (fps, uiScale, largeLayout) from the data directory; a missing file leaves the defaults. */
    public static void loadConfig() {
        java.io.File file = new java.io.File(com.alrevia.xyren.client.ClientDirectories.getDataDirectory(), "client.properties");
        if (!file.isFile()) return;
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            config.load(in);
        } catch (java.io.IOException e) {
            System.err.println("[Client] could not read " + file + ": " + e.getMessage());
            return;
        }
        configuredFps = Integer.parseInt(config.getProperty("fps", String.valueOf(configuredFps)).trim());
        requestedScale = Float.parseFloat(config.getProperty("uiScale", String.valueOf(requestedScale)).trim());
        largeLayout = Boolean.parseBoolean(config.getProperty("largeLayout", String.valueOf(largeLayout)).trim());
    }

    public static void prepareTextures() {
        loadingStatus = "Preparing textures";
    }

    /** Sizes the client's view from the window, in scaled UI pixels. */
    public static void initDisplay() {
        viewWidth = Math.max(largeLayout ? 780 : 765, com.alrevia.xyren.client.h.UiScale.toScaled(windowWidth));
        viewHeight = Math.max(largeLayout ? 540 : 503, com.alrevia.xyren.client.h.UiScale.toScaled(windowHeight));
    }

    /**
     * Runs the start's loading stages on the worker. Each stage reports the percent and text the
     * loading screen shows; a failed attempt shows the error and GameLoop tries again.
     */
    @Override
    public boolean tryInit() {
        loadingProgress = this::setStatus;
        try {
            setStatus(20, "Connecting to update server");
            startCache();
            setStatus(30, "Unpacking config");
            loadDefinitions(loadArchive(2, "config"));
            setStatus(40, "Loading title screen - fonts");
            com.alrevia.xyren.client.io.StreamLoader titleArchive = loadArchive(1, "title");
            smallFont = new com.alrevia.xyren.client.h.Font2(false, "p11_full", titleArchive);
            regularFont = new com.alrevia.xyren.client.h.Font2(false, "p12_full", titleArchive);
            boldFont = new com.alrevia.xyren.client.h.Font2(false, "b12_full", titleArchive);
            largeFont = new com.alrevia.xyren.client.h.Font2(true, "q8_full", titleArchive);
            setStatus(60, "Loading interfaces");
            installWidgets();
            setStatus(80, "Downloading interface sprites - 0%");
            com.alrevia.xyren.client.model.image.DeferredSprite.awaitPrefetch();
            setStatus(100, "Starting game");
            createLoginScreen();
            readyState = 1;
            return true;
        } catch (java.io.IOException e) {
            setStatus(loadingPercent, "Error downloading - " + e.getMessage());
            return false;
        } finally {
            loadingProgress = null;
        }
    }

    /** The worker's update: hands completed cache requests on and eases the sailing world. */
    @Override
    public void onFrame() {
        loopCycle++;
        processOnDemand();
        updateEntities();
        tickSailing();
        turnCamera();
        updateChat();
        updateTitleSong();
        loadChosenModels();
        updateLoginBackdrop();
    }

    /**
     * The worker's drawing, published to the render thread after it: the login screen until login,
     * under the key bindings panel when its Settings opened it; the frame rate with FPS on.
     */
    @Override
    public void onRender() {
        renderCycle++;
        com.alrevia.xyren.client.h.Draw.setScreen(viewWidth, viewHeight);
        if (isRenderReady() && !loggedIn) {
            drawLoginScreen();
            drawWidgets();
        }
        if (loggedIn) {
            drawWidgets();
            drawChat();
            updateMenu();
            updateWorldMap();
            drawTooltips();
            drawExamine();
            drawMenu();
        }
        drawFps();
    }

    public boolean isRenderReady() {
        return readyState >= 1;
    }

    public boolean isLoading() {
        return readyState < 1;
    }

    public static boolean isInWorld() {
        return loggedIn && sceneReady;
    }

    public static int getSkyColor() {
        return skyColor;
    }

    /** The render thread's part of a frame, run once a frame after loading ends. */
    public void tick() {
        this.layoutDirty = false;
        processGameSession();
    }

    public void setPaused(boolean value) {
        paused = value;
    }

    public static void setSceneFboActive(boolean active) {
        sceneFboActive = active;
    }

    public static int getActiveEffectCount() {
        return postEffectLevel;
    }

    public static String describePresentation() {
        return "view=" + viewWidth + "x" + viewHeight + " scale=" + userScale + " fbo=" + sceneFboActive;
    }

    /** Queues a game message for the chat box, which keeps the last 100. */
    public void pushMessage(String text) {
        this.messages.add(text);
        if (this.messages.size() > 100) this.messages.poll();
        System.out.println("[Client] " + text);
    }

    /** Stops the worker and waits for it; the render thread calls it on dispose. */
    public void shutdown() {
        requestStop();
        waitForStop();
        onShutdown();
    }

    /** -1 while no drag is under way: a drag then pans the view when panning is enabled. */
    public int dragMode = -1;
    public int dragX;
    public int dragY;
    public boolean panEnabled;
    public int panX;
    public int panY;

    /** The worker calls it before its first init attempt: the loading screen starts its stages. */
    public static void startRender() {
        loadingPercent = 0;
        loadingStatus = "Starting up";
    }

    /** Ends the process. A negative code means none was requested (the window was closed): 0. */
    public static void exitProcess(int code) {
        GameLoop.shouldRun = false;
        System.exit(Math.max(code, 0));
    }

    public void beginDrag(int x, int y) {
        this.dragMode = 0;
        this.dragX = x;
        this.dragY = y;
    }

    public void cancelDrag() {
        this.dragMode = -1;
    }

    public boolean canDrag() {
        return this.dragMode >= 0;
    }

    public void dragBy(int dx, int dy) {
        this.dragX += dx;
        this.dragY += dy;
    }

    // ---- models, definitions, animation, sprites and 2D drawing ----

    /** The per-tick entity update: the local player, standing, plays its stand sequence. */
    public static void updateEntities() {
        com.alrevia.xyren.client.model.entity.Player player = localPlayer;
        if (player != null) {
            playMovementSequence(player, player.idleAnim);
        }
    }

    /**
     * One tick of an entity's movement sequence: the cycle counts the ticks spent in the frame,
     * and past the frame's duration the next frame shows; the last frame wraps to the first, and
     * so does the next frame that the pose tweens toward. An unknown sequence plays none.
     */
    static void playMovementSequence(com.alrevia.xyren.client.model.entity.Entity entity, int sequenceId) {
        com.alrevia.xyren.client.model.animation.SequenceDefinition[] sequences =
                com.alrevia.xyren.client.model.animation.SequenceDefinition.definitions;
        if (sequenceId < 0 || sequences == null || sequenceId >= sequences.length || sequences[sequenceId] == null) {
            entity.movementSequenceId = -1;
            return;
        }
        com.alrevia.xyren.client.model.animation.SequenceDefinition sequence = sequences[sequenceId];
        boolean playing = entity.movementSequenceId == sequenceId;
        int frame = playing ? entity.movementFrame : 0;
        int cycle = playing ? entity.movementCycle + 1 : 0;
        if (cycle >= sequence.getFrameDuration(frame)) {
            cycle = 0;
            frame = (frame + 1) % sequence.frameCount;
        }
        // The render thread reads these while they change, so each stays in range on its own.
        entity.movementFrame = frame;
        entity.movementNextFrame = (frame + 1) % sequence.frameCount;
        entity.movementCycle = cycle;
        entity.movementSequenceId = sequenceId;
    }

    /** bitMasks[n] has the low n + 1 bits set: the mask of a varbit spanning n + 1 bits. */
    public static final int[] bitMasks = new int[32];

    static {
        for (int bits = 0; bits < 32; bits++) {
            bitMasks[bits] = (int) ((1L << (bits + 1)) - 1);
        }
    }

    /**
     * The child index a transforming definition selects now: its varbit's bits lowBit..highBit of
     * their varp, or else its varp's value; -1 when none applies.
     */
    public static int transformIndex(int varbitId, int varpId) {
        int[] varps = instance == null ? null : instance.varps;
        if (varps == null) {
            return -1;
        }
        com.alrevia.xyren.client.model.config.VarbitDef[] varbits = com.alrevia.xyren.client.model.config.VarbitDef.definitions;
        if (varbitId != -1 && varbits != null && varbitId < varbits.length) {
            com.alrevia.xyren.client.model.config.VarbitDef bits = varbits[varbitId];
            return varps[bits.varpId] >> bits.lowBit & bitMasks[bits.highBit - bits.lowBit];
        }
        return varpId != -1 && varpId < varps.length ? varps[varpId] : -1;
    }

    /** The player's variables (varps), as the server sets them. */
    public int[] varps = new int[2000];

    /**
     * Data layout flags: legacyCache selects the legacy sequence opcodes and, with extendedCache,
     * the wide (unsigned short) skin label layout.
     */
    public static boolean legacyCache;
    public static boolean extendedCache;
    /** Spot animations: the revision-525 file and record layout, or the opcode layout. */
    public static boolean useRevision525;
    public static boolean useAltSpotAnimFormat;
    /** Logic ticks and drawn frames since start; caches stamp their entries with them. */
    public static int loopCycle;
    public static int renderCycle;
    /** Base ambient light and contrast of lit models. */
    public static int ambientLight = 64;
    public static int lightContrast = 768;

    public static int getAmbientLight() {
        return ambientLight;
    }

    public static int getLightContrast() {
        return lightContrast;
    }

    /** 2 once the GPU renderer draws textured models; textures are handed out only then. */
    public static int renderMode = 2;
    /** True in the resizable layout, where tooltips keep inside the whole view. */
    public static boolean resizable;
    /** Speed factor of sprite fades; 1 is normal. */
    public static double fadeSpeed = 1.0D;
    /** The player this client plays, and the NPCs in view by slot. */
    public static com.alrevia.xyren.client.model.entity.Player localPlayer;
    public static final com.alrevia.xyren.client.model.entity.NPC[] npcs =
            new com.alrevia.xyren.client.model.entity.NPC[16384];

    public static com.alrevia.xyren.client.model.entity.NPC getNpc(int slot) {
        return slot >= 0 && slot < npcs.length ? npcs[slot] : null;
    }

    /** A 64-bit hash of a name, used as a cache key. */
    public static long hashKey(String name) {
        long hash = 1125899906842597L;
        for (int i = 0; i < name.length(); i++) {
            hash = 31 * hash + name.charAt(i);
        }
        return hash;
    }

    /** Tooltips still showing; each draw re-adds a timed tooltip while it has time left. */
    public final java.util.List<com.alrevia.xyren.client.model.tooltip.Tooltip> tooltips =
            new java.util.ArrayList<>();
    /** Sprites of the tooltip box skin (the first is the background), or null for a plain box. */
    public com.alrevia.xyren.client.model.image.DeferredSprite[] tooltipStyle;

    /** Draws the active tooltips once; those with time left queue themselves again. */
    public void drawTooltips() {
        java.util.List<com.alrevia.xyren.client.model.tooltip.Tooltip> showing = new java.util.ArrayList<>(tooltips);
        tooltips.clear();
        for (com.alrevia.xyren.client.model.tooltip.Tooltip tooltip : showing) {
            tooltip.draw(true, this);
        }
    }

    /** A tooltip box at alpha 0..255: the style's background stretched over it, or a plain fill, outlined. */
    public void drawTooltipBox(int x, int y, int width, int height, int alpha,
            com.alrevia.xyren.client.model.image.DeferredSprite[] style) {
        if (style != null && style.length > 0 && style[0] != null) {
            style[0].drawFittedAlpha(x, y, width, height, alpha);
        } else {
            com.alrevia.xyren.client.h.Draw.fillRect(x, y, width, height, 0x1E1B17, alpha);
        }
        com.alrevia.xyren.client.h.Draw.drawRect(x, width, height, 0x5A5245, y);
    }

    /** Experience needed for a skill level: the sum over lower levels of (l + 300 * 2^(l / 7)) / 4. */
    public int getXpForLevel(int level) {
        double points = 0;
        for (int l = 1; l < level; l++) {
            points += Math.floor(l + 300.0 * Math.pow(2.0, l / 7.0));
        }
        return (int) Math.floor(points / 4);
    }

    /** The highest level (1..99) whose experience is at most xp. */
    public int getLevelForXp(int xp) {
        int level = 1;
        while (level < 99 && getXpForLevel(level + 1) <= xp) {
            level++;
        }
        return level;
    }

    /** When set, worn items get their per-gender position corrections. */
    public static boolean adjustItemOffsets = true;
    /**
     * The colours a player's look can take, one row per body part (hair, torso, legs, feet,
     * skin). Entry 0 of a row is the colour body models are made in; an appearance picks one
     * entry per row. The rows here are evenly spaced hues: placeholder data until the game's own
     * palette is supplied.
     */
    public static final int[][] lookColorPalettes = new int[5][];

    static {
        int[] lightness = {40, 60, 60, 40, 80};
        for (int row = 0; row < 5; row++) {
            lookColorPalettes[row] = new int[16];
            for (int i = 0; i < 16; i++) {
                lookColorPalettes[row][i] = (i * 4 << 10) | (row == 4 ? 2 : 4) << 7 | lightness[row];
            }
        }
    }

    /**
     * Replaces each row's base colour in a body (or, with head set, a head) model with the look's
     * chosen colour of that row; both kinds take all five rows.
     */
    public static void applyLookColors(RenderModel model, int[] lookColors, boolean head) {
        for (int row = 0; row < 5; row++) {
            int choice = lookColors[row];
            if (choice > 0 && choice < lookColorPalettes[row].length) {
                model.replaceColor(lookColorPalettes[row][0], lookColorPalettes[row][choice]);
            }
        }
    }

    /** Tints (HSL16) set for players by name; players without one are drawn untinted (-1). */
    public static final java.util.Map<String, Integer> playerTints = new java.util.concurrent.ConcurrentHashMap<>();

    public static int getTintColor(com.alrevia.xyren.client.model.entity.Player player) {
        Integer tint = player.name == null ? null : playerTints.get(player.name);
        return tint == null ? -1 : tint;
    }

    /**
     * Loads every definition table from the config archive (game archive 2): variables, floors,
     * body parts, textures, sequences, spot animations, items, objects and NPCs, then the saved
     * markers. The start's loading calls it once the config archive has arrived.
     */
    public void loadDefinitions(com.alrevia.xyren.client.io.StreamLoader config) {
        com.alrevia.xyren.client.model.config.VarpDef.load(config);
        com.alrevia.xyren.client.model.config.VarbitDef.load(config);
        com.alrevia.xyren.client.model.floor.FloorDef.loadUnderlays(config);
        com.alrevia.xyren.client.model.floor.FloorDef.loadOverlays(config);
        com.alrevia.xyren.client.model.definition.ModelDefinition.loadFromStore(config);
        // TextureDef's alias table is sized from TextureBase, so the table is made first, as large
        // as TextureDef.load makes its defs (the count in texture.dat, at least 2048).
        com.alrevia.xyren.client.h.TrigTables.textureCount =
                Math.max(2048, new com.alrevia.xyren.client.net.ByteReader(config.getByName("texture.dat")).readUnsignedShort());
        com.alrevia.xyren.client.model.texture.TextureBase.init(com.alrevia.xyren.client.h.TrigTables.textureCount, onDemand);
        com.alrevia.xyren.client.model.texture.TextureDef.load(config);
        com.alrevia.xyren.client.model.animation.SequenceDefinition.loadAll(config);
        com.alrevia.xyren.client.model.animation.SpotAnim.initSpotAnims(config);
        com.alrevia.xyren.client.model.definition.ItemDef.load(config);
        com.alrevia.xyren.client.model.definition.ObjectDefinition.load(config);
        com.alrevia.xyren.client.model.definition.NpcDef.load(config);
        MarkerState.load();
    }

    /** The examine panel; openExamine shows it, drawExamine paints it over the frame. */
    public final ExamineInspector examineInspector = new ExamineInspector();

    /**
     * The Examine menu action: kind 0 is an item, 1 an NPC, 2 a scene object. The panel shows the
     * definition's name and description with its model turning in the preview.
     */
    public void openExamine(int kind, int id) {
        if (kind == 0) {
            com.alrevia.xyren.client.model.definition.ItemDef item = com.alrevia.xyren.client.model.definition.ItemDef.forId(id);
            if (item != null) {
                examineInspector.openExamine(item.name, "Item", item.description, java.util.List.of(
                        new ExamineInspector.StatPair("Value", Integer.toString(item.value))),
                        () -> item.getModel(1, true, false));
            }
        } else if (kind == 1) {
            com.alrevia.xyren.client.model.definition.NpcDef npc = com.alrevia.xyren.client.model.definition.NpcDef.forId(id);
            if (npc != null) {
                examineInspector.openExamine(npc.name, "NPC", npc.description, java.util.List.of(
                        new ExamineInspector.StatPair("Combat level", Integer.toString(npc.combatLevel))),
                        () -> npc.getAnimatedModel(-1, -1, null, -1, -1, -1, 0, -1, null, null));
            }
        } else if (kind == 2) {
            com.alrevia.xyren.client.model.definition.ObjectDefinition object =
                    com.alrevia.xyren.client.model.definition.ObjectDefinition.forId(id);
            if (object != null) {
                examineInspector.openExamine(object.name, "Object", object.description, java.util.List.of(),
                        () -> object.getModel(object.modelTypes == null ? 10 : object.modelTypes[0], 0, 0, 0, 0, 0, -1, -1, -1, -1, 0, 0, 0, 0L));
            }
        }
    }

    /** The open examine panel's layout, or null when it is closed. */
    public ExamineInspector.Layout getExamineLayout() {
        return examineInspector.isOpen() ? examineInspector.getLayout() : null;
    }

    public void scrollExamine(ExamineInspector.Layout layout, int x, int y, float amount) {
        examineInspector.onScroll(layout, x, y, amount);
    }

    /** Paints the examine panel, when open, over the whole view. */
    public void drawExamine() {
        if (examineInspector.isOpen()) {
            examineInspector.draw(viewWidth, viewHeight, mouseX, mouseY, boldFont, regularFont, smallFont);
        }
    }

    /** A duration for logs: "850ms" below a second, else seconds with one decimal ("1.5s"). */
    public static String formatDuration(long millis) {
        return millis < 1000 ? millis + "ms" : String.format(java.util.Locale.ROOT, "%.1fs", millis / 1000.0);
    }

    // ---- cache, archives and network IO ----

    /** True from a region's map request until its scene is published: the fetcher waits longer then. */
    public static volatile boolean loadingMap;

    public static final String CLIENT_VERSION = "1";
    /** -Dxyren.localhost=true points the cache socket at this machine (the stand-in). */
    public static boolean useLocalHost = Boolean.getBoolean("xyren.localhost");
    public static boolean preferFastLane;
    public static boolean debugMode;
    public static volatile Object sceneTransition;
    /** The model detail mode the icon exporter renders with. */
    public static int detailMode;
    /** The numbered block stores, indexed by store number (10 to 22, no 20). */
    public com.alrevia.xyren.client.io.cache.BlockStore[] caches = new com.alrevia.xyren.client.io.cache.BlockStore[23];
    public com.alrevia.xyren.client.io.cache.OnDemandFetcher onDemand;
    public CacheListener cacheListener;

    /** Told when a store drops a corrupt file of a legacy cache index. */
    public interface CacheListener {
        void invalidate(int type, int id, boolean reload, boolean prefetch);
    }

    public static String formatSize(int count) {
        return String.format("%,d", count);
    }

    /** The model variant the prepared cache's model keys end with. */
    public static String modelSuffix() {
        return "emps";
    }

    public void startRunnable(Runnable runnable, int priority) {
        com.alrevia.xyren.client.SignLink.startDaemonThread(runnable, priority);
    }

    /**
     * The cache loading stage: opens the block stores under the cache directory, installs the
     * request pool on the cache server, and starts the on-demand fetcher with the version list
     * archive (game archive 5). Models, animations and textures then stream through it.
     */
    public void startCache() throws java.io.IOException {
        instance = this;
        java.io.File directory = com.alrevia.xyren.client.ClientDirectories.getDataDirectory();
        directory.mkdirs();
        java.io.File data = new java.io.File(directory, "main_file_cache.dat");
        for (int store = 10; store < caches.length; store++) {
            if (store != 20 && caches[store] == null) {
                caches[store] = com.alrevia.xyren.client.io.cache.BlockStore.open(data,
                        new java.io.File(directory, "main_file_cache.idx" + store), store);
            }
        }
        com.alrevia.xyren.client.net.request.CacheManager.installPool(
                com.alrevia.xyren.client.ServerEndpoints.cacheUrl("/data/"),
                com.alrevia.xyren.client.ServerEndpoints.cacheUrl("/data/cache/"));
        onDemand = new com.alrevia.xyren.client.io.cache.OnDemandFetcher();
        onDemand.start(loadArchive(5, "versionlist"), this);
        com.alrevia.xyren.client.net.request.CacheManager.getInstance().loadCounts(false);
        com.alrevia.xyren.client.model.RenderModel.init(onDemand.getArchiveSize(0), onDemand);
        com.alrevia.xyren.client.model.animation.AnimationFrame.init(onDemand);
    }

    /**
     * A game archive (1 title, 2 config, 3 interface, 4 media, 5 version list, 6 textures): read
     * from store 10 when it is there and matches the server's CRC, else downloaded into it.
     */
    public com.alrevia.xyren.client.io.StreamLoader loadArchive(int id, String name) throws java.io.IOException {
        return new com.alrevia.xyren.client.io.StreamLoader(
                com.alrevia.xyren.client.io.xyren.ArchiveLoader.loadArchive(id), name);
    }

    /** Stops the fetcher and the request pool, then closes the stores, which flushes them. */
    public void closeCache() {
        if (onDemand != null) {
            onDemand.shutdown();
            onDemand.joinWorker();
        }
        com.alrevia.xyren.client.net.request.CacheManager manager = com.alrevia.xyren.client.net.request.CacheManager.getInstance();
        try {
            if (manager != null) {
                manager.close();
            }
        } catch (java.io.IOException e) {
            System.err.println("[Client] cache pool did not close: " + e.getMessage());
        }
        for (int store = 0; store < caches.length; store++) {
            if (caches[store] != null) {
                caches[store].close();
                caches[store] = null;
            }
        }
    }

    /** The model files last picked in the Drop Manager's file chooser. */
    public volatile String[] chosenModelFiles;

    public void openManagerUrl(String url) {
        com.badlogic.gdx.Gdx.net.openURI(url);
    }

    /** Hands each completed on-demand file to the decoder of its archive. */
    public void processOnDemand() {
        if (onDemand == null) {
            return;
        }
        for (com.alrevia.xyren.client.io.cache.CacheRequest entry; (entry = onDemand.takeCompleted()) != null; ) {
            if (entry.buffer == null || entry.failed) {
                continue;
            }
            if (entry.archive == 0) {
                com.alrevia.xyren.client.model.RenderModel.decode(entry.buffer, entry.file, false);
            } else if (entry.archive == 1) {
                com.alrevia.xyren.client.model.animation.AnimationFrame.load(entry.file, entry.buffer);
            } else if (entry.archive == 3) {
                onMapFileLoaded(entry);
                if (worldMap != null) worldMap.onChunkLoaded(entry);
            } else if (entry.archive == 2 && titleSongWanted) {
                System.out.println("[Client] title song: music file " + entry.file + ", " + entry.buffer.length
                        + " bytes, to the music player");
                com.alrevia.xyren.client.SignLink.setMusicVolume(255);
                com.alrevia.xyren.client.SignLink.playMusicBytes(entry.buffer, 255);
            } else if (entry.archive == 4) {
                com.alrevia.xyren.client.model.texture.TextureBase.loadTexture(entry.file, entry.buffer);
            }
        }
    }

    // ---- interface widgets ----

    /**
     * Builds the widget table (archive 22, text, post-link runtime, font and sprite bindings,
     * extension widgets). The start's loading calls it once the fonts and archives are loaded. A
     * generation that cannot install is reported and leaves the table as it was. The key bindings
     * panel is built into the table either way; without the archive's size for it, it is as wide
     * as its rows and as tall as the classic game view, and scrolls over its layout height.
     */
    public void installWidgets() {
        com.alrevia.xyren.client.h.Font2[] fonts = {smallFont, regularFont, boldFont, largeFont};
        try {
            com.alrevia.xyren.client.io.xyren.WidgetGeneration.install(fonts);
        } catch (IllegalStateException e) {
            System.err.println("[BOOT] " + e.getMessage() + ": " + e.getCause());
        }
        Widget panel = Widget.getOrCreate(com.alrevia.xyren.client.input.KeyBindings.scrollWidgetId);
        com.alrevia.xyren.client.input.KeyBindings.buildPanel(panel, fonts);
        if (panel.width == 0) {
            panel.width = 464;
            panel.height = 334;
        }
        panel.scrollHeight = panel.layoutHeight;
    }

    /** The sidebar tab whose interface is the key bindings panel: key binding slot 11, "Settings tab". */
    public static final int SETTINGS_TAB = 11;
    /** Where the open interface was last drawn, for its clicks and its scrolling. */
    private int widgetX, widgetY;

    /** The interface the open tab shows in the game view, or null: the Settings tab shows the key bindings panel. */
    public Widget openWidget() {
        Widget[] table = Widget.widgets;
        return tabId == SETTINGS_TAB && table != null ? table[com.alrevia.xyren.client.input.KeyBindings.scrollWidgetId] : null;
    }

    /** The wheel over the open interface scrolls it. */
    private final ScrollArea widgetScroll = new ScrollArea() {
        public boolean contains(int x, int y) {
            Widget root = openWidget();
            return root != null && x >= widgetX && y >= widgetY && x < widgetX + root.width && y < widgetY + root.height;
        }

        public void scrollBy(int dx, int dy) {
            Widget root = openWidget();
            if (root != null) {
                root.scrollPosition = Math.max(0, Math.min(root.scrollHeight - root.height, root.scrollPosition + dy));
            }
        }
    };

    /** Once a frame in the world: draws the open interface centred in the view, on a plain backing. */
    public void drawWidgets() {
        Widget root = openWidget();
        if (root == null) {
            if (scrollArea == widgetScroll) scrollArea = null;
            return;
        }
        scrollArea = widgetScroll;
        widgetX = (viewWidth - root.width) / 2;
        widgetY = (viewHeight - root.height) / 2;
        com.alrevia.xyren.client.h.Draw.fillRect(widgetX, widgetY, root.width, root.height, 0x3E3529, 255);
        com.alrevia.xyren.client.h.Draw.drawRect(widgetX, root.width, root.height, 0x1E1B17, widgetY);
        layWidget(root, widgetX, widgetY, mouseX, mouseY, true);
    }

    /** The widget of the open interface under x, y that takes clicks (a key button, a button), or null. */
    public Widget widgetAt(int x, int y) {
        Widget root = openWidget();
        return root == null ? null : layWidget(root, widgetX, widgetY, x, y, false);
    }

    /**
     * A left click at x, y on the open interface: a widget with actions does its first one (menu
     * opcode 65000, which KeyBindings.handleMenuClick takes: a key button starts its rebinding),
     * the restore button restores the default bindings. True when the click fell on the interface.
     */
    public boolean clickWidget(int x, int y) {
        Widget widget = widgetAt(x, y);
        if (widget != null && widget.actions != null) {
            com.alrevia.xyren.client.input.KeyBindings.handleMenuClick(this, 65000, 0, widget.linkedActionId, widget.id);
        } else if (widget != null && widget.id == com.alrevia.xyren.client.input.KeyBindings.restoreButtonId) {
            com.alrevia.xyren.client.input.KeyBindings.restoreDefaults(this);
        }
        return widgetScroll.contains(x, y);
    }

    /**
     * Places a widget at x, y and its children at their offsets less its scroll, clipped to its
     * bounds, drawing them when draw is set. Returns the last widget that takes clicks (clickable
     * or with an action type) under px, py, or null; while drawing, that one is hovered.
     */
    private Widget layWidget(Widget widget, int x, int y, int px, int py, boolean draw) {
        if (widget.hidden) return null;
        if (widget.type == 5 && widget.sprite != null) { widget.width = widget.sprite.width; widget.height = widget.sprite.height; }
        boolean inside = px >= x && py >= y && px < x + widget.width && py < y + widget.height;
        Widget hit = inside && (widget.clickable || widget.actionType != 0) ? widget : null;
        if (draw) drawWidget(widget, x, y, hit != null);
        if (widget.type != 0 || widget.dataA == null) return hit;
        if (draw) {
            com.alrevia.xyren.client.h.Draw.pushState();
            com.alrevia.xyren.client.h.Draw.setDrawingArea(Math.min(com.alrevia.xyren.client.h.Draw.clipBottom, y + widget.height),
                    Math.max(com.alrevia.xyren.client.h.Draw.clipLeft, x), Math.min(com.alrevia.xyren.client.h.Draw.clipRight, x + widget.width),
                    Math.max(com.alrevia.xyren.client.h.Draw.clipTop, y));
        }
        Widget[] table = Widget.widgets;
        for (int i = 0; i < Math.min(widget.dataCount, widget.dataA.length); i++) {
            int child = widget.dataA[i];
            if (child >= 0 && child < table.length && table[child] != null && child != widget.id) {
                Widget found = layWidget(table[child], x + widget.dataB[i], y + widget.dataC[i] - widget.scrollPosition,
                        inside ? px : Integer.MIN_VALUE, py, draw);
                if (found != null) hit = found;
            }
        }
        if (draw) com.alrevia.xyren.client.h.Draw.popState();
        return hit;
    }

    /** One widget at x, y: a box (type 3), a line of text (4) in its hover colour when hovered, a sprite (5). */
    private static void drawWidget(Widget widget, int x, int y, boolean hovered) {
        if (widget.type == 3 && widget.filled) {
            com.alrevia.xyren.client.h.Draw.fillRect(x, y, widget.width, widget.height, widget.color, 255 - (widget.alpha & 0xFF));
        } else if (widget.type == 3) {
            com.alrevia.xyren.client.h.Draw.drawRect(x, widget.width, widget.height, widget.color, y);
        } else if (widget.type == 4 && widget.font != null && widget.text != null) {
            int color = hovered && widget.hoverTextColor != 0 ? widget.hoverTextColor : widget.textColor;
            int baseline = y + widget.font.lineHeight;
            if (widget.centered) widget.font.drawCenteredText(color, x + widget.width / 2, widget.text, baseline, widget.shadowed);
            else widget.font.drawString(widget.shadowed, x, color, widget.text, baseline);
        } else if (widget.type == 5 && widget.sprite != null) {
            widget.sprite.drawAt(x, y);
        }
    }

    /** Writes the skillcape config seeds into the live varps, growing them to the last id. */
    public static void applySeed(com.alrevia.xyren.client.io.xyren.XyrenWidgetPostLinkRuntime.ConfigSeedState seed) {
        Client client = instance;
        if (client == null) return;
        if (client.varps.length <= seed.getLastId()) {
            client.varps = java.util.Arrays.copyOf(client.varps, seed.getLastId() + 1);
        }
        for (int id = seed.getFirstId(); id <= seed.getLastId(); id++) {
            client.varps[id] = seed.getLiveId(id);
        }
    }

    // ---- world renderer ----

    /** Places the camera once a frame to look at the local player's chest. */
    public void placeCamera() {
        if (localPlayer != null) lookAt(localPlayer.x, localPlayer.y);
    }

    /**
     * Places the camera to look at the scene point x, y, 50 units above its ground, from
     * zoomTarget * 2 scene units, at cameraYaw and at cameraPitch held within 128..383 (a quarter
     * to three quarters of a right angle).
     */
    public void lookAt(int x, int y) {
        com.alrevia.xyren.client.pathing.ObjectGrid grid = scene;
        int[] sine = com.alrevia.xyren.client.h.TrigTables.SINE, cosine = com.alrevia.xyren.client.h.TrigTables.COSINE;
        if (grid == null) return;
        cameraPitch = Math.max(128, Math.min(383, cameraPitch));
        int targetY = grid.groundAt(plane, x, y) - 50;
        int distance = zoomTarget * 2;
        int flat = distance * cosine[cameraPitch] >> 16;
        cameraX = x + (flat * sine[cameraYaw & 2047] >> 16);
        cameraZ = y - (flat * cosine[cameraYaw & 2047] >> 16);
        cameraY = targetY - (distance * sine[cameraPitch] >> 16);
    }

    /** The scene the world renderer draws; the scene builder publishes each new one here. */
    public static volatile com.alrevia.xyren.client.pathing.ObjectGrid scene;
    /** Tiles the client's base lies from the scene's origin (seamless regions only). */
    public static int shiftX;
    public static int shiftY;
    public static boolean seamlessRegions;
    /** Roof settings: all roofs shown, roofs above the player hidden, or only those near the player. */
    public static boolean showAllRoofs;
    public static boolean roofsOff;
    public static boolean roofsCloseOnly = true;
    public static int roofCutTileX = -1;
    public static int roofCutTileY = -1;
    public static int roofCutRadiusOverride;
    public static int roofCutRadiusDefault = 8;
    public static float roofAlpha = 1f;
    /**
     * Terrain detail: blending level (0 off; blending draws an overlay's underlay beneath the
     * blend textures, which are built at quality 5 and up) and quality (below 3 untextured).
     */
    public static int terrainBlendLevel;
    public static int terrainQuality = 4;
    public static int detailLevel = 3;
    /** Scene lighting detail (0 off), shadow cascades and their map size. */
    public static int lightingLevel = 2;
    public static int qualityLevel = 2;
    public static int shadowMapSize = 2048;
    public static boolean mipmapEnabled = true;
    /** Tiles drawn around the camera. */
    public static int viewDistance = 40;
    public static boolean fogEnabled = true;
    public static boolean inForceLighting;
    public static boolean inMenu;
    public static boolean isIdle;
    public static float stSmoothing;
    public static float wreckAmount;
    public static int zoomTarget = 600;
    public static int zoomOverride;
    public static boolean zoomEnabled;
    public static float zoomScale = 1f;

    /** The point the shadows centre on when no player is placed, in scene units. */
    public static final class FocusPoint {
        public int x;
        public int y;
        public int focusHeight;
    }

    public static FocusPoint focusPoint;
    /** The camera the session places each tick: scene position (y is height) and angles of 0..2047. */
    public int cameraX;
    public int cameraY;
    public int cameraZ;
    public int cameraPitch;
    public int cameraYaw;

    public static int getTerrainQuality() {
        return terrainQuality;
    }

    public static boolean isMipmapEnabled() {
        return mipmapEnabled;
    }

    public static int getViewDistance() {
        return viewDistance;
    }

    /** Fog starts at three quarters of the view distance and is full at its end, in scene units. */
    public static float getFogNear() {
        return viewDistance * 128f * 0.75f;
    }

    public static float getFogFar() {
        return viewDistance * 128f;
    }

    public static float getFogAlpha() {
        return fogEnabled ? 1f : 0f;
    }

    /** Extra far-plane distance a zoomed-out camera needs, in scene units. */
    public static float getZoomPad(int zoom) {
        return Math.max(0, zoom - 600) * 8f;
    }

    public static float getWreckAmount() {
        return wreckAmount;
    }

    public static int sampleSky(int worldX, int worldY) {
        return skyColor;
    }

    /** The scene and the grids loaded beside it. */
    public static com.alrevia.xyren.client.pathing.ObjectGrid[] getLoadedGrids() {
        com.alrevia.xyren.client.pathing.ObjectGrid current = scene;
        return current == null ? new com.alrevia.xyren.client.pathing.ObjectGrid[0]
                : new com.alrevia.xyren.client.pathing.ObjectGrid[] {current};
    }

    /** True when the scene has any plane above the ground that roofs can stand on. */
    public static boolean hasRoofLayer() {
        com.alrevia.xyren.client.pathing.ObjectGrid current = scene;
        return current != null && current.planeCount() > 1;
    }

    /** True when a floor lies on any plane above the player's at the world tile. */
    public static boolean isUnderRoof(int worldX, int worldY) {
        com.alrevia.xyren.client.pathing.ObjectGrid current = scene;
        if (current == null) {
            return false;
        }
        int x = worldX - current.getOriginX();
        int y = worldY - current.getOriginY();
        for (int p = plane + 1; p < current.tiles.length; p++) {
            if (x >= 0 && y >= 0 && x < current.tiles[p].length && y < current.tiles[p][x].length
                    && current.tiles[p][x][y] != null) {
                return true;
            }
        }
        return false;
    }

    /** True when a tile next to the world tile is under a roof. */
    public static boolean isNearRoof(int worldX, int worldY) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if ((dx != 0 || dy != 0) && isUnderRoof(worldX + dx, worldY + dy)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- GPU hub, interface/model drawing, water, effects ----

    /** Water detail: 0 no water pass, 1 surface only, 2 and up adds the reflection targets. */
    public static int waterQuality = 2;
    /** Bloom from 0 (off) to 3; the bloom settings below follow it. */
    public static int bloomSetting = 1;
    /** Ambient glow in the composite, 0 to 4. */
    public static int ambientLevel;
    public static float brightness = 1f;
    public static boolean rainEnabled = true;

    public static int bloomLevel() {
        return bloomSetting;
    }

    public static int bloomPasses() {
        return bloomSetting * 2;
    }

    public static float bloomScale() {
        return 0.5f;
    }

    public static float bloomThreshold() {
        return 0.8f;
    }

    public static float bloomIntensity() {
        return 0.25f * bloomSetting;
    }

    public static float bloomExposure() {
        return bloomSetting > 0 ? 1f : 0f;
    }

    public static float getBrightness() {
        return brightness;
    }

    /** Distance-field text is drawn at full contrast. */
    public static float getTextContrast() {
        return 1f;
    }

    /**
     * Scene pairs keep the previous scene's water drawn, with its roof plane and tile offset,
     * while the next scene is built.
     */
    public static boolean scenePairsEnabled;
    public static int roofPlaneIndex;
    public static int sceneOffsetX;
    public static int sceneOffsetY;

    /** Floors are built on the loader pool's worker threads (TextureAssetManager.ModelLoaderPool). */
    public static boolean usesFloorWorker() {
        return true;
    }

    /** Dynamic light quality, 0 (off) to 4; LightManager follows it each frame. */
    public static int lightQuality = 2;

    /** The sun is sampled only while the view is on the ground plane. */
    public static boolean isSkyVisible() {
        return com.alrevia.xyren.client.pathing.ObjectGrid.getViewPlane() == 0;
    }

    // ---- login, account, security, music and sailing ----

    /** The signed-in account service session (null when signed out) and its log upload session. */
    public static volatile com.alrevia.xyren.client.model.login.ClientAccountApi.Session accountSession;
    private static volatile com.alrevia.xyren.client.model.login.ClientAccountApi.LogSession accountLogSession;
    private static com.alrevia.xyren.client.net.maritime.MaritimeWorld maritimeWorld;
    public com.alrevia.xyren.client.model.login.LoginController loginController;
    public com.alrevia.xyren.client.model.login.LoginScreen.ScreenImages loginImages =
            new com.alrevia.xyren.client.model.login.LoginScreen.ScreenImages();
    public volatile String loginNotice = "";
    /** True while a character login is handed on; the login screen takes no input meanwhile. */
    public volatile boolean loginLocked;
    /** The character login handed to the game session: name, password (empty with a ticket), ticket. */
    public volatile String[] pendingGameLogin;
    public int loginWorld = 1, loginBackground;
    public boolean musicOn = true, fpsShown;
    /** The title song is the music files' first; it plays while the login screen shows and Music is on. */
    public static final int TITLE_SONG = 0;
    private boolean titleSongWanted;

    /**
     * Once an update: when the login screen shows with Music on, the title song is requested
     * through the on-demand fetcher (processOnDemand hands it to the music player); entering the
     * world stops it (Music off stops it at the toggle).
     */
    private void updateTitleSong() {
        boolean wanted = musicOn && !loggedIn && loginScreen != null && onDemand != null;
        if (wanted && !titleSongWanted) {
            com.alrevia.xyren.client.SignLink.ensurePools();
            onDemand.requestNormal(2, TITLE_SONG);
        } else if (!wanted && titleSongWanted && musicOn) {
            com.alrevia.xyren.client.SignLink.stopMusic();
        }
        titleSongWanted = wanted;
    }

    /** With FPS on (the login screen's footer), the frame rate the worker loop measures, at the top right. */
    public void drawFps() {
        if (!fpsShown || regularFont == null) return;
        String text = "Fps: " + fps;
        regularFont.drawString(true, viewWidth - 8 - regularFont.getTextWidth(text), 0xFFFF00, text, 16);
    }

    public static synchronized void setAccountSession(com.alrevia.xyren.client.model.login.ClientAccountApi api,
            com.alrevia.xyren.client.model.login.ClientAccountApi.Session session) {
        accountSession = session;
        if (accountLogSession != null) accountLogSession.closeWithin(0, true);
        com.badlogic.gdx.utils.JsonValue header = new com.badlogic.gdx.utils.JsonValue(com.badlogic.gdx.utils.JsonValue.ValueType.object);
        header.addChild("client_version", new com.badlogic.gdx.utils.JsonValue(CLIENT_VERSION));
        accountLogSession = new com.alrevia.xyren.client.model.login.ClientAccountApi.LogSession(api, session, header);
        accountLogSession.start();
    }

    public static synchronized void clearAccountSession() {
        accountSession = null;
        if (accountLogSession != null) accountLogSession.closeWithin(0, true);
        accountLogSession = null;
    }

    /** Hands the log session to a sign-out, which flushes it until the deadline; null when none. */
    public static synchronized com.alrevia.xyren.client.model.login.ClientAccountApi.LogSession beginLogSession(long deadlineNanos) {
        com.alrevia.xyren.client.model.login.ClientAccountApi.LogSession session = accountLogSession;
        accountLogSession = null;
        if (session != null) session.closeByDeadline(deadlineNanos, true);
        return session;
    }

    /**
     * Feeds the account log session (initialize installs it): each console line goes to logLine,
     * ERROR for an error line, else WARN from the error stream and INFO from the output; an
     * uncaught exception on any thread is printed as before, then recorded as the crash, and its
     * thread waits for the upload before the process can end.
     */
    static void installLogFeeds() {
        System.setOut(consoleFeed(System.out, "INFO"));
        System.setErr(consoleFeed(System.err, "WARN"));
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            error.printStackTrace();
            com.alrevia.xyren.client.model.login.ClientAccountApi.LogSession session = accountLogSession;
            if (session != null) {
                session.recordCrash(error, thread);
                session.awaitCrashUpload(1500);
            }
        });
    }

    private static java.io.PrintStream consoleFeed(java.io.PrintStream console, String level) {
        return new java.io.PrintStream(new java.io.OutputStream() {
            private final java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();

            @Override
            public void write(int b) {
                console.write(b);
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                String text = line.toString().stripTrailing();
                line.reset();
                com.alrevia.xyren.client.model.login.ClientAccountApi.LogSession session = accountLogSession;
                if (session != null) {
                    session.logLine(com.alrevia.xyren.client.model.login.ClientAccountApi.LogSession.isErrorLine(text)
                            ? "ERROR" : level, text, Thread.currentThread().getName());
                }
            }

            @Override
            public void flush() {
                console.flush();
            }
        }, true);
    }

    /** The sailing world that decoded snapshots are published into and the renderers read. */
    public static synchronized com.alrevia.xyren.client.net.maritime.MaritimeWorld getMaritimeWorld() {
        if (maritimeWorld == null) maritimeWorld = new com.alrevia.xyren.client.net.maritime.MaritimeWorld();
        return maritimeWorld;
    }

    /** Once a frame: eases the sailing world toward its latest snapshot and updates the sea sounds. */
    public static void tickSailing() {
        com.alrevia.xyren.client.net.maritime.MaritimeWorld world = getMaritimeWorld();
        world.advanceFrame();
        com.alrevia.xyren.client.model.music.MaritimeSoundPlayer.update(world, 1f, isInWorld() && world.hasFreshSnapshot());
    }

    /** Creates the account sign-in and its screen; the start calls it when loading ends. */
    public void createLoginScreen() {
        LoginHost host = new LoginHost();
        loginController = new com.alrevia.xyren.client.model.login.LoginController(
                new com.alrevia.xyren.client.model.login.ClientAccountApi(),
                new com.alrevia.xyren.client.model.login.SecureStore(),
                com.alrevia.xyren.client.SignLink.readMachineId(), host);
        loginScreen = new com.alrevia.xyren.client.model.login.LoginScreen(loginController, host);
    }

    /** Polls the sign-in and draws the login screen; once a frame while no character is logged in. */
    public void drawLoginScreen() {
        com.alrevia.xyren.client.model.login.LoginScreen screen = activeLoginScreen();
        if (screen == null || loginController == null) return;
        loginController.poll(false);
        if (largeFont == null || smallFont == null) return;
        screen.render(viewWidth, viewHeight, mouseX, mouseY, 1.0, 48, largeFont, smallFont, loginImages,
                gameSession.mfaPanel(), loginNotice);
    }

    /** The login backdrops of the footer's Backdrop menu (loginBackground); Artwork draws no world. */
    public static final int ARTWORK_BACKDROP = 0, EXCHANGE_BACKDROP = 1, ANIMATED_BACKDROP = 2;
    /** The tile the Grand Exchange backdrop's still camera looks at (MinimapPois: "Grand Exchange Bank"). */
    private static final int EXCHANGE_X = 3161, EXCHANGE_Y = 3486;
    /** The Animated scene's camera fly-through, made when that backdrop is chosen. */
    public com.alrevia.xyren.client.pathing.PathPlayer pathPlayer;

    /**
     * Once an update while the login screen shows: the Grand Exchange backdrop loads the region
     * around the exchange and looks at its tile, the Animated scene's PathPlayer flies its routes.
     */
    public void updateLoginBackdrop() {
        if (activeLoginScreen() == null) return;
        if (loginBackground == EXCHANGE_BACKDROP) {
            loadRegion(EXCHANGE_X >> 3, EXCHANGE_Y >> 3);
            lookAt((EXCHANGE_X - baseX) * 128 + 64, (EXCHANGE_Y - baseY) * 128 + 64);
        } else if (loginBackground == ANIMATED_BACKDROP && pathPlayer != null) {
            pathPlayer.update(1);
        }
    }

    /** Whether the frame draws the loaded scene: in the world, or behind the login screen but for the Artwork. */
    public boolean showsScene() {
        return sceneReady && (loggedIn || loginBackground != ARTWORK_BACKDROP);
    }

    private static void openInBrowser(String url) {
        try {
            java.awt.Desktop.getDesktop().browse(java.net.URI.create(url));
        } catch (Exception | Error e) {
            System.out.println("[Client] open " + url);
        }
    }

    /** What the login screen and the sign-in ask of the client. */
    private final class LoginHost implements com.alrevia.xyren.client.model.login.LoginScreen.ScreenHost,
            com.alrevia.xyren.client.model.login.LoginController.Listener {
        public void open(String url) { openInBrowser(url); }
        public void openSettings() { tabId = SETTINGS_TAB; }
        public void toggleMusic() {
            musicOn = !musicOn;
            if (!musicOn) com.alrevia.xyren.client.SignLink.stopMusic();
        }
        public void close() { exitProcess(0); }
        public int getBackgroundIndex() { return loginBackground; }
        public void setBackground(int index) {
            loginBackground = index;
            pathPlayer = index == ANIMATED_BACKDROP ? new com.alrevia.xyren.client.pathing.PathPlayer(Client.this) : null;
        }
        public void toggleFps() { fpsShown = !fpsShown; }
        public boolean isFpsShown() { return fpsShown; }
        public void showGlInfo() { loginNotice = glRenderer + " " + glVersion; }
        public boolean isGlInfoAvailable() { return !glRenderer.isEmpty(); }
        public int getWorld() { return loginWorld; }
        public void selectWorld(int world) { loginWorld = world; }
        public boolean isMusicOn() { return musicOn; }
        public boolean isLoginLocked() { return loginLocked; }
        public void resetHostState() { loginNotice = ""; }

        public void showPairingCode(String verificationUri) { openInBrowser(verificationUri); }

        /** Play ("$web$") asks for a login ticket for the chosen world; the other form sends a password. */
        public void openPage(String name, String page) {
            if (!"$web$".equals(page)) {
                pendingGameLogin = new String[] {name, page, ""};
                return;
            }
            loginLocked = true;
            com.alrevia.xyren.client.SignLink.ensurePools();
            com.alrevia.xyren.client.SignLink.workerPool.execute(() -> {
                try {
                    com.alrevia.xyren.client.model.login.ClientAccountApi.LoginTicket ticket =
                            loginController.requestAuthToken(name, loginWorld);
                    loginLocked = false;
                    if (ticket.passwordRequired) loginScreen.setUsername(name);
                    else pendingGameLogin = new String[] {name, "", ticket.ticket};
                } catch (java.io.IOException e) {
                    loginLocked = false;
                    loginNotice = e.getMessage();
                }
            });
        }
    }

    // ---- input, key bindings, cursors, world map, minimap, scene building ----

    /** The chat line being typed in the world. */
    public String chatInput = "";

    /**
     * Once an update in the world, the typed keys of the key queue go to the chat: Enter opens it
     * (text keys then bind nothing) and Enter again sends its line to the game world and shuts it;
     * while it is open, backspace deletes and characters are typed.
     */
    public void updateChat() {
        for (int code; loggedIn && (code = pollInput()) != -1; ) {
            if (code == 10) {
                if (chatOpen && !chatInput.isEmpty() && !runModelTool(chatInput)) gameSession.sendChat(chatInput);
                chatInput = "";
                chatOpen = !chatOpen;
            } else if (chatOpen && code == 8 && !chatInput.isEmpty()) {
                chatInput = chatInput.substring(0, chatInput.length() - 1);
            } else if (chatOpen && code >= 32 && code < 127 && chatInput.length() < 80) {
                chatInput += (char) code;
            }
        }
    }

    /**
     * The admin's model file tools, typed as the world's admin commands are and handled here:
     * "::models" opens the Drop Manager host's model file chooser (loadChosenModels takes what is
     * picked), "::export" writes the cache's files under ./data/. False for any other line.
     */
    public boolean runModelTool(String line) {
        if (!isAdmin() || dropManagerHost == null || !line.equals("::models") && !line.equals("::export")) return false;
        if (line.equals("::models")) {
            dropManagerHost.chooseModelFiles(this);
        } else {
            dropManagerHost.applyModel(this);
            pushMessage("Exported the cache's files under ./data/");
        }
        return true;
    }

    /**
     * Once model files are picked in the chooser, reads each through the Drop Manager host and
     * stores it, unpacked when gzipped, as the model its file name numbers (file N + 1 holds model
     * N, as the cache numbers them), replacing the one loaded; the body and object models and the
     * region's scene are then built anew, so it shows where that model is drawn.
     */
    public void loadChosenModels() {
        String[] paths = chosenModelFiles;
        if (paths == null) return;
        chosenModelFiles = null;
        for (String path : paths) {
            try {
                int id = Integer.parseInt(new java.io.File(path).getName().replaceFirst("\\..*", "")) - 1;
                byte[] data = dropManagerHost.loadResource(path);
                if (data.length > 1 && data[0] == 31 && (data[1] & 255) == 139) {
                    data = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(data)).readAllBytes();
                }
                com.alrevia.xyren.client.model.RenderModel.decode(data, id, true);
                pushMessage("Loaded model " + id + " from " + path);
            } catch (Exception e) {
                pushMessage("Model file not loaded: " + path + " (" + e + ")");
            }
        }
        com.alrevia.xyren.client.model.entity.Player.resetModelCache();
        com.alrevia.xyren.client.model.entity.Player.clearAppearanceCache();
        com.alrevia.xyren.client.model.definition.ObjectDefinition.reset();
        int x = regionX;
        regionX = -1;
        loadRegion(x, regionY);
    }

    /** The last five messages and the chat line at the bottom left of the view. */
    public void drawChat() {
        if (regularFont == null) return;
        String[] recent = messages.toArray(new String[0]);
        for (int i = Math.max(0, recent.length - 5); i < recent.length; i++) {
            regularFont.drawString(true, 8, 0xFFFF00, recent[i], viewHeight - 20 - (recent.length - i) * 14);
        }
        if (chatOpen) regularFont.drawString(true, 8, 0xFFFFFF, (localPlayer == null ? "" : localPlayer.name + ": ") + chatInput + "*", viewHeight - 12);
    }

    /**
     * Once an update while the world map is shut: the arrow amounts (keyStates 1-4: left, right,
     * up, down) and a middle-button drag's axis impulses turn the camera by half their amount, left
     * raising cameraYaw and up cameraPitch (within placeCamera's 128..383); the wheel moves
     * zoomTarget within half to twice its default 600. Drag impulses (keysDirty, axesChanged) are
     * spent once; held keys keep turning until released.
     */
    public void turnCamera() {
        if (worldMap != null) {
            return;
        }
        int[] k = keyStates;
        float[] a = axisValues;
        cameraYaw = cameraYaw + (k[1] - k[2] + (int) (a[1] - a[2])) / 2 & 2047;
        cameraPitch = Math.max(128, Math.min(383, cameraPitch + (k[3] - k[4] + (int) (a[3] - a[4])) / 2));
        zoomTarget = Math.max(300, Math.min(1200, zoomTarget + wheelDelta));
        wheelDelta = 0;
        if (keysDirty) {
            java.util.Arrays.fill(k, 1, 5, 0);
            keysDirty = false;
        }
        if (axesChanged) {
            java.util.Arrays.fill(a, 0f);
            axesChanged = false;
        }
    }

    /** The right-click menu: open at the press point menuX, menuY, it shows menuOptions, the last added at the top. */
    public boolean menuOpen;
    public int menuX, menuY;
    /**
     * The menu actions the client performs itself: Cancel, Examine (x the kind openExamine takes,
     * y the id); a widget's actions are KEY_BUTTON_ACTION (x the action's index, y the widget id),
     * which KeyBindings.handleMenuClick takes.
     */
    public static final int CANCEL_ACTION = 0, EXAMINE_ACTION = 2, KEY_BUTTON_ACTION = 65000;
    /** The world map's "Teleport to" (an admin's, x, y the world tile) and "Get coords" options. */
    private static final int TELEPORT_ACTION = 515, COORDS_ACTION = 1712;

    /**
     * Once a frame in the world, before the world map. With the examine panel open, a left click
     * goes to it. With the menu open, a left click does the option under it, and any click closes
     * it. With it closed, the options for what is under the mouse are listed: a right click opens
     * them, a left click clicks the open interface or does the top one. The cursor follows the
     * option under the mouse (the top one while the menu is closed).
     */
    public void updateMenu() {
        ExamineInspector.Layout examine = getExamineLayout();
        if (examine != null) {
            if (lastState == 1) {
                examineInspector.onPointer(examine, 0, lastPressX, lastPressY, ExamineInspector.ACTION_DOWN);
                examineInspector.onPointer(examine, 0, lastPressX, lastPressY, ExamineInspector.ACTION_UP);
                lastState = 0;
            }
            menuOpen = false;
            com.alrevia.xyren.client.cursor.CursorManager.setAction(false, null, -1);
            return;
        }
        if (menuOpen && lastState != 0) {
            int row = menuRowAt(lastPressX, lastPressY);
            menuOpen = false;
            if (lastState == 1) {
                lastState = 0;
                if (row >= 0) doMenuAction(menuOptions.get(row));
            }
        }
        if (!menuOpen) {
            listMenuOptions(mouseX, mouseY);
            if (lastState == 2) {
                menuOpen = true;
                menuX = lastPressX;
                menuY = lastPressY;
            } else if (lastState == 1 && !clickWidget(lastPressX, lastPressY) && menuOptions.size() > 1) {
                doMenuAction(menuOptions.get(menuOptions.size() - 1));
            }
        }
        int hovered = menuOpen ? menuRowAt(mouseX, mouseY) : menuOptions.size() - 1;
        Object[] option = hovered > 0 ? menuOptions.get(hovered) : null;
        com.alrevia.xyren.client.cursor.CursorManager.setAction(option != null, option == null ? null : (String) option[0],
                option == null ? -1 : (Integer) option[1]);
    }

    /**
     * Lists the options for what is under x, y, after Cancel: the actions of the open interface's
     * widget there, or, off the interface and the world map, Examine for the objects of the scene
     * tile there and the NPCs standing on it.
     */
    public void listMenuOptions(int x, int y) {
        menuOptions.clear();
        addMenuOption("Cancel", CANCEL_ACTION, 0, 0);
        Widget widget = widgetAt(x, y);
        if (widget != null && widget.actions != null) {
            for (int i = widget.actions.length - 1; i >= 0; i--) {
                if (widget.actions[i] != null) addMenuOption(widget.actions[i], KEY_BUTTON_ACTION, i, widget.id);
            }
        }
        if (widget != null || scrollArea != null && scrollArea.contains(x, y) || worldMap != null && worldMap.isOnScreen(x, y)) {
            return;
        }
        com.alrevia.xyren.client.pathing.ObjectGrid grid = scene;
        int[] tile = tileAt(grid, x, y);
        if (tile == null) {
            return;
        }
        com.alrevia.xyren.client.model.floor.FloorInstance floor = grid.tiles[tile[2]][tile[0]][tile[1]];
        if (floor != null && floor.wall != null) addObjectExamine(floor.wall.id);
        for (int i = 0; floor != null && i < floor.activeCount; i++) {
            if (floor.slots[i] != null) addObjectExamine(floor.slots[i].id);
        }
        for (com.alrevia.xyren.client.model.entity.NPC npc : npcs) {
            if (npc != null && npc.definition != null && npc.x >> 7 == tile[0] && npc.y >> 7 == tile[1]) {
                addMenuOption("Examine @yel@" + npc.definition.name, EXAMINE_ACTION, 1, npc.definition.id);
            }
        }
    }

    private void addObjectExamine(int id) {
        com.alrevia.xyren.client.model.definition.ObjectDefinition object =
                com.alrevia.xyren.client.model.definition.ObjectDefinition.forId(id);
        if (object != null && object.name != null) addMenuOption("Examine @cya@" + object.name, EXAMINE_ACTION, 2, id);
    }

    /**
     * The scene tile under the screen point x, y, as {tileX, tileY, plane}: the tile of the view
     * plane whose first object's model, as the world renderer last drew it, covers the point,
     * else the one whose centre the world renderer's camera puts nearest to it; null without a
     * scene or a view.
     */
    public static int[] tileAt(com.alrevia.xyren.client.pathing.ObjectGrid grid, int x, int y) {
        if (grid == null || com.alrevia.xyren.client.h.TrigTables.centerX <= 0) return null;
        int plane = Math.max(0, Math.min(grid.tiles.length - 1, com.alrevia.xyren.client.pathing.ObjectGrid.getViewPlane()));
        int[] best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int tx = 0; tx < grid.tiles[plane].length; tx++) {
            for (int ty = 0; ty < grid.tiles[plane][tx].length; ty++) {
                long[] centre = viewPoint(tx * 128 + 64, grid.heights[plane][tx][ty], ty * 128 + 64);
                long distance = centre == null ? Long.MAX_VALUE
                        : (centre[0] - x) * (centre[0] - x) + (centre[1] - y) * (centre[1] - y);
                com.alrevia.xyren.client.model.floor.FloorInstance floor = grid.tiles[plane][tx][ty];
                com.alrevia.xyren.client.render.terrain.TerrainTile drawn =
                        floor == null || floor.primaryEntry == null ? null : floor.primaryEntry.get(0);
                if (drawn != null && drawn.model != null && covers(drawn, x, y)) distance = -1;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new int[] {tx, ty, plane};
                }
            }
        }
        return best;
    }

    /**
     * Whether the box that a drawn model's vertices project to holds the screen point x, y. Most
     * models lie far from it: the sphere about the drawn point that reaches their extent, height
     * and depth rules them out first, while it lies wholly past the near plane.
     */
    private static boolean covers(com.alrevia.xyren.client.render.terrain.TerrainTile drawn, int x, int y) {
        RenderModel model = drawn.model;
        int radius = model.boundsExtent + model.modelHeight + model.boundsDepth;
        long[] base = viewPoint(drawn.tileX, drawn.tileY, drawn.tileZ);
        float zoom = 1024f * (zoomEnabled ? zoomScale : 1f);
        if (base != null && base[2] - radius > 50
                && (Math.abs(x - base[0]) > radius * (zoom + Math.abs(base[0] - com.alrevia.xyren.client.h.TrigTables.centerX)) / (base[2] - radius)
                || Math.abs(y - base[1]) > radius * (zoom + Math.abs(base[1] - com.alrevia.xyren.client.h.TrigTables.centerY)) / (base[2] - radius))) {
            return false;
        }
        long left = Long.MAX_VALUE, top = Long.MAX_VALUE, right = Long.MIN_VALUE, bottom = Long.MIN_VALUE;
        for (int v = 0; v < model.vertexCount; v++) {
            long[] point = viewPoint(drawn.tileX + (int) model.vertexX(v), drawn.tileY + (int) model.vertexY(v),
                    drawn.tileZ + (int) model.vertexZ(v));
            if (point == null) continue;
            left = Math.min(left, point[0]);
            right = Math.max(right, point[0]);
            top = Math.min(top, point[1]);
            bottom = Math.max(bottom, point[1]);
        }
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * The screen point {x, y, depth} of the scene point x, height y, z as the world renderer's
     * camera (ObjectGrid's, projected as TerrainRenderer projects it) shows it; null before its
     * near plane.
     */
    private static long[] viewPoint(int x, int y, int z) {
        int[] sine = com.alrevia.xyren.client.h.TrigTables.SINE, cosine = com.alrevia.xyren.client.h.TrigTables.COSINE;
        int yaw = com.alrevia.xyren.client.pathing.ObjectGrid.cameraYaw & 2047;
        int pitch = com.alrevia.xyren.client.pathing.ObjectGrid.cameraPitch & 2047;
        float zoom = 1024f * (zoomEnabled ? zoomScale : 1f);
        int dx = x - com.alrevia.xyren.client.pathing.ObjectGrid.cameraX;
        int dy = y - com.alrevia.xyren.client.pathing.ObjectGrid.cameraY;
        int dz = z - com.alrevia.xyren.client.pathing.ObjectGrid.cameraZ;
        int depth = dz * cosine[yaw] - dx * sine[yaw] >> 16;
        int viewX = dz * sine[yaw] + dx * cosine[yaw] >> 16;
        int viewY = dy * cosine[pitch] - depth * sine[pitch] >> 16;
        int viewZ = dy * sine[pitch] + depth * cosine[pitch] >> 16;
        if (viewZ < 50) return null;
        return new long[] {com.alrevia.xyren.client.h.TrigTables.centerX + (long) (viewX * zoom / viewZ),
                com.alrevia.xyren.client.h.TrigTables.centerY + (long) (viewY * zoom / viewZ), viewZ};
    }

    /**
     * Does a menu option: Examine opens the examine panel, a widget's action goes to KeyBindings,
     * Teleport goes to the world as the admin command "::tele x y".
     */
    public void doMenuAction(Object[] option) {
        int action = (Integer) option[1], x = (Integer) option[2], y = (Integer) option[3];
        if (action == EXAMINE_ACTION) {
            openExamine(x, y);
        } else if (action >= KEY_BUTTON_ACTION && Widget.widgets != null) {
            com.alrevia.xyren.client.input.KeyBindings.handleMenuClick(this, action, x, Widget.widgets[y].linkedActionId, y);
        } else if (action == COORDS_ACTION) {
            pushMessage(x + ", " + y);
        } else if (action == TELEPORT_ACTION) {
            gameSession.sendChat("::tele " + x + " " + y);
        }
    }

    /** The open menu's box {x, y, width, height}: under the press point, centred on it, inside the view. */
    private int[] menuBox() {
        int width = boldFont.getTextWidth("Choose Option");
        for (Object[] option : menuOptions) width = Math.max(width, boldFont.getTextWidth((String) option[0]));
        width += 8;
        int height = 22 + menuOptions.size() * 15;
        return new int[] {Math.max(0, Math.min(menuX - width / 2, viewWidth - width)),
                Math.max(0, Math.min(menuY, viewHeight - height)), width, height};
    }

    /** The index in menuOptions of the open menu's row under x, y, or -1. */
    public int menuRowAt(int x, int y) {
        if (!menuOpen || boldFont == null) return -1;
        int[] box = menuBox();
        int row = Math.floorDiv(y - box[1] - 20, 15);
        return x < box[0] || x >= box[0] + box[2] || row < 0 || row >= menuOptions.size() ? -1 : menuOptions.size() - 1 - row;
    }

    /** Draws the open menu over the frame: "Choose Option", then the options, the one under the mouse in yellow. */
    public void drawMenu() {
        if (!menuOpen || boldFont == null) return;
        int[] box = menuBox();
        com.alrevia.xyren.client.h.Draw.fillRect(box[0], box[1], box[2], box[3], 0x5D5447, 255);
        com.alrevia.xyren.client.h.Draw.fillRect(box[0] + 1, box[1] + 1, box[2] - 2, 16, 0x000000, 255);
        com.alrevia.xyren.client.h.Draw.drawRect(box[0] + 1, box[2] - 2, box[3] - 19, 0x000000, box[1] + 18);
        boldFont.drawString(false, box[0] + 3, 0x5D5447, "Choose Option", box[1] + 14);
        int hovered = menuRowAt(mouseX, mouseY);
        for (int i = 0; i < menuOptions.size(); i++) {
            boldFont.drawString(true, box[0] + 3, i == hovered ? 0xFFFF00 : 0xFFFFFF, (String) menuOptions.get(i)[0],
                    box[1] + 31 + (menuOptions.size() - 1 - i) * 15);
        }
    }

    /** A screen area that takes touches itself (InputProcessor routes a claimed pointer to it). */
    public interface ModelTouchZone {
        /** Nonzero when the zone claims a touch at x, y. */
        int hitTest(int x, int y);

        /** Phase 0 down, 1 drag, 2 release, 3 cancel. */
        void touch(int pointer, int x, int y, int phase);

        void release();
    }

    /** Desktop input: arrow keys turn the camera as held arrow actions. */
    public static boolean classicInput = true;
    public static boolean hotkeysEnabled = true;
    /** The open world map, or null. */
    public static com.alrevia.xyren.client.util.worldmap.WorldMap worldMap;
    public com.alrevia.xyren.client.model.login.LoginScreen loginScreen;
    public ModelTouchZone touchZone;
    public boolean inputFocused = true;
    /** Nonzero while an input dialog (amount, name) is open. */
    public int inputDialog;
    public boolean promptOpen;
    public String promptTitle = "";
    public String promptText = "";
    public boolean chatOpen;
    public boolean dialogueOpen;
    /** libGDX key codes held down (1) since their key-down. */
    public int[] heldKeys = new int[256];
    /** The sidebar tab a key binding last opened. */
    public int tabId = -1;
    /** The Logout tab's key-bound action (action id, menu action, widget id) for the game session to perform. */
    public final java.util.concurrent.ConcurrentLinkedQueue<int[]> keyActions =
            new java.util.concurrent.ConcurrentLinkedQueue<>();
    private final boolean[] actionsHeld = new boolean[256];

    private static final int[] ARROW_KEYS = {0, 37, 39, 38, 40};

    /** World map options: objects and decor drawn, the bridge tint, area labels and the player marker. */
    public static boolean alternateInput = true;
    public static boolean cursorInput;
    public static boolean showMapLabels = true;
    public static boolean showPlayerMarker = true;
    /** Frames drawn with the world map open, for its blinking marker; the speed of its pan easing. */
    public static int tickCount;
    public static double timeScale = 1.0D;
    /** The plane the player stands on. */
    public static int plane;
    /** The player's rights: 2 and above may teleport from the world map. */
    public int playerRights;
    /** The player's dot and the map function icons the world map draws; null draws a plain square. */
    public com.alrevia.xyren.client.model.image.DeferredSprite[] playerIcons =
            new com.alrevia.xyren.client.model.image.DeferredSprite[1];
    public com.alrevia.xyren.client.model.image.DeferredSprite[] mapFunctions =
            new com.alrevia.xyren.client.model.image.DeferredSprite[100];
    /** Right-click options offered this frame: text, action, x and y. */
    public final java.util.List<Object[]> menuOptions = new java.util.ArrayList<>();

    public boolean isAdmin() {
        return playerRights >= 2;
    }

    public void addMenuOption(String text, int action, int x, int y) {
        menuOptions.add(new Object[] {text, action, x, y});
    }

    public com.alrevia.xyren.client.model.image.DeferredSprite getMarkerIcon(int type) {
        return type >= 0 && type < mapFunctions.length ? mapFunctions[type] : null;
    }

    /** The key binding action that opens and closes the world map. */
    private static final int WORLD_MAP_ACTION = 100;

    public void toggleWorldMap() {
        if (worldMap != null) {
            worldMap.close();
            worldMap = null;
            panEnabled = false;
        } else {
            worldMap = new com.alrevia.xyren.client.util.worldmap.WorldMap(this);
            panEnabled = true;
        }
    }

    /**
     * One frame of the open world map: a drag pans it, the held camera keys pan it, the wheel zooms
     * it, a press goes to its buttons and menu, then it draws.
     */
    public void updateWorldMap() {
        com.alrevia.xyren.client.util.worldmap.WorldMap map = worldMap;
        if (map == null) {
            return;
        }
        if (panX != 0 || panY != 0) {
            map.pan(-panX / 2, -panY / 2);
            panX = 0;
            panY = 0;
        }
        map.panByPercent((keyStates[1] > 0 ? -8 : 0) + (keyStates[2] > 0 ? 8 : 0),
                (keyStates[3] > 0 ? -8 : 0) + (keyStates[4] > 0 ? 8 : 0));
        if (wheelDelta != 0) {
            map.setZoom(wheelDelta);
            wheelDelta = 0;
        }
        if (lastState != 0) {
            map.handleClick(lastPressX, lastPressY, lastState);
        }
        tickCount++;
        map.render();
    }

    /** Closes the map once the dumper has written every chunk. */
    public static void onMapDumpFinished() {
        if (worldMap != null && worldMap.isDumpMode()) {
            worldMap.close();
            worldMap = null;
        }
    }

    /** A 64-bit hash of the text, for image cache keys. */
    public static long hashString(String text) {
        long hash = 0;
        for (int i = 0; i < text.length(); i++) {
            hash = hash * 61 + text.charAt(i) - 32;
        }
        return hash;
    }

    /**
     * Draws the walls of tile x, y on a plane of the grid into a map image of size by size pixels
     * with a 48-pixel margin and 4 pixels a tile (tile row 0 at the bottom): a line on the wall's
     * edge, in doorColor for objects with actions and wallColor otherwise.
     */
    public void drawMapWalls(com.alrevia.xyren.client.pathing.ObjectGrid grid, int[] pixels, int y, int wallColor,
            int x, int doorColor, int plane, int size, boolean unused) {
        com.alrevia.xyren.client.model.floor.FloorInstance tile = grid.tiles[plane][x][y];
        if (tile == null || tile.wall == null) {
            return;
        }
        int type = tile.wall.flags & 0x3f;
        int rotation = tile.wall.flags >> 6 & 3;
        int left = 48 + x * 4;
        int top = 48 + (103 - y) * 4;
        int color = wallColor;
        com.alrevia.xyren.client.model.definition.ObjectDefinition definition =
                com.alrevia.xyren.client.model.definition.ObjectDefinition.forId(tile.wall.id);
        if (definition != null && definition.hasActions) {
            color = doorColor;
        }
        if (type == 9) {
            for (int i = 0; i < 4; i++) {
                int column = rotation == 0 || rotation == 2 ? i : 3 - i;
                pixels[(top + i) * size + left + column] = color;
            }
            return;
        }
        for (int i = 0; i < 4; i++) {
            switch (rotation) {
                case 0: pixels[(top + i) * size + left] = color; break;
                case 1: pixels[top * size + left + i] = color; break;
                case 2: pixels[(top + i) * size + left + 3] = color; break;
                default: pixels[(top + 3) * size + left + i] = color; break;
            }
        }
    }

    /** Held while a built scene is swapped in. */
    public static final Object sceneLock = new Object();
    public static volatile com.alrevia.xyren.client.util.region.SceneBuilderJob sceneJob;
    public static volatile com.alrevia.xyren.client.util.region.MapRegion mapRegion;
    public static volatile com.alrevia.xyren.client.scene.CollisionMap objectManager;
    /** The loaded region, in 8-tile chunks of the scene's centre, and the scene's south-west world tile. */
    public static int regionX = -1;
    public static int regionY = -1;
    public static int baseX;
    public static int baseY;
    public static boolean fullRegionReload = true;
    public static boolean destinationCheckEnabled;
    public com.alrevia.xyren.client.model.floor.MapPlane[] planes;
    public int[][][] tileData;
    public byte[][][] floorData;
    /** The map squares (x << 8 | y) of the region being loaded, their terrain and object file ids and bytes. */
    private int[] mapSquares;
    private int[] terrainFiles;
    private int[] objectFiles;
    private byte[][] terrainData;
    private byte[][] objectData;

    /** Marks the region the client moved to (loadRegion) as loading, stage 1; its published scene makes it 2. */
    public void requestLoad(int stage) {
        loadStage = stage;
    }

    /** PathPlayer's clipping sweep ended with no data collected to write. */
    public static void onCollectingFinished() {
        System.out.println("[Client] clipping sweep finished: no data collected");
    }

    /** Runs on the scene worker when a build starts: the world is not drawn until the scene is published. */
    public void prepareSceneLoad() {
        sceneReady = false;
    }

    /**
     * Moves the client to the region whose centre chunk is chunkX, chunkY: asks for the terrain and
     * object files of every 64-tile map square within 6 chunks of it, and builds the scene once
     * they have all arrived (onMapFileLoaded).
     */
    public void loadRegion(int chunkX, int chunkY) {
        if (onDemand == null || chunkX == regionX && chunkY == regionY) {
            return;
        }
        regionX = chunkX;
        regionY = chunkY;
        loadingMap = true;
        baseX = (chunkX - 6) * 8;
        baseY = (chunkY - 6) * 8;
        int minX = (chunkX - 6) / 8;
        int minY = (chunkY - 6) / 8;
        int columns = (chunkX + 6) / 8 - minX + 1;
        int rows = (chunkY + 6) / 8 - minY + 1;
        int count = columns * rows;
        int[] squares = new int[count];
        int[] terrain = new int[count];
        int[] objects = new int[count];
        for (int i = 0; i < count; i++) {
            int x = minX + i / rows;
            int y = minY + i % rows;
            squares[i] = x << 8 | y;
            terrain[i] = onDemand.lookupRegion(0, y, x);
            objects[i] = onDemand.lookupRegion(1, y, x);
        }
        synchronized (sceneLock) {
            mapSquares = squares;
            terrainFiles = terrain;
            objectFiles = objects;
            terrainData = new byte[count][];
            objectData = new byte[count][];
        }
        for (int i = 0; i < count; i++) {
            if (terrain[i] != -1) {
                onDemand.requestEntry(3, terrain[i], true);
            }
            if (objects[i] != -1) {
                onDemand.requestEntry(3, objects[i], true);
            }
        }
        startSceneBuildIfReady();
    }

    /** A map file (archive 3) arrived: it fills the region's slot that asked for it. */
    public void onMapFileLoaded(com.alrevia.xyren.client.io.cache.CacheRequest request) {
        synchronized (sceneLock) {
            if (mapSquares == null) {
                return;
            }
            for (int i = 0; i < mapSquares.length; i++) {
                if (terrainFiles[i] == request.file) {
                    terrainData[i] = request.buffer;
                }
                if (objectFiles[i] == request.file) {
                    objectData[i] = request.buffer;
                }
            }
        }
        startSceneBuildIfReady();
    }

    /**
     * Once every file of the region is in, hands them to a new SceneBuilderJob on the scene worker
     * (cancelling the one before), runs its passes and publishes the scene it builds.
     */
    private void startSceneBuildIfReady() {
        final com.alrevia.xyren.client.util.region.SceneBuilderJob job;
        synchronized (sceneLock) {
            if (mapSquares == null) {
                return;
            }
            for (int i = 0; i < mapSquares.length; i++) {
                if (terrainFiles[i] != -1 && terrainData[i] == null || objectFiles[i] != -1 && objectData[i] == null) {
                    return;
                }
            }
            job = new com.alrevia.xyren.client.util.region.SceneBuilderJob(this);
            job.setSceneInputs(false, false, terrainData, objectData, null, false, mapSquares, baseX, baseY,
                    regionX, regionY, null, 0, false, false, null);
            if (sceneJob != null) {
                sceneJob.cancel();
            }
            sceneJob = job;
            mapSquares = null;
        }
        com.alrevia.xyren.client.SignLink.ensurePools();
        com.alrevia.xyren.client.SignLink.workerPool.execute(() -> {
            while (job.buildScene()) {
                Thread.yield();
            }
            if (job.tryPublish(this)) {
                sceneReady = true;
                loadingMap = false;
                loadStage = 2;
            }
        });
    }

    public com.alrevia.xyren.client.model.login.LoginScreen activeLoginScreen() {
        return loggedIn ? null : loginScreen;
    }

    public ModelTouchZone activeTouchZone() {
        return touchZone;
    }

    public void dispatchZoneTouch(ModelTouchZone zone, int pointer, int x, int y, int phase) {
        zone.touch(pointer, x, y, phase);
    }

    public void releaseTouchZones() {
        if (touchZone != null) {
            touchZone.release();
        }
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * A key from the window: a login screen takes it first, else it goes to the key queue. The
     * login screen gets typed characters with their case; the key-down of a printable key, whose
     * character follows, is left out.
     */
    public void sendKey(int rawCode, int character, int delta) {
        com.alrevia.xyren.client.model.login.LoginScreen screen = activeLoginScreen();
        if (screen == null) {
            onKey(rawCode, character, delta);
        } else if (rawCode == 27 && openWidget() != null) {
            tabId = -1;
        } else if (character >= 32) {
            screen.onKeyPressed(character);
        } else if (rawCode < 32 || rawCode > 126) {
            screen.onKeyPressed(rawCode);
        }
    }

    /** Text committed by a soft keyboard: it replaces a login field, else it is typed. */
    public void submitText(String text) {
        com.alrevia.xyren.client.model.login.LoginScreen screen = activeLoginScreen();
        if (screen != null) {
            screen.typeText(text);
            return;
        }
        for (int i = 0; text != null && i < text.length(); i++) {
            onKey(0, text.charAt(i), 0);
        }
    }

    public void keyPressed(int keyCode, boolean ctrl) {
        if (keyCode >= 0 && keyCode < heldKeys.length) {
            heldKeys[keyCode] = 1;
        }
        keyStates[5] = ctrl ? 1 : 0;
    }

    /** Arrow actions 1-4 (left, right, up, down) turn the camera while held. */
    public void pressArrow(int action) {
        onKey(ARROW_KEYS[action], ARROW_KEYS[action], 0);
    }

    public void releaseArrow(int action) {
        onKeyRelease(ARROW_KEYS[action], (char) 0);
    }

    public boolean consumesArrow(int action) {
        return isTextFieldFocused();
    }

    public void pushMessage(String text, int type, String name) {
        pushMessage(name == null || name.isEmpty() ? text : name + ": " + text);
    }

    public static void requestRedraw(boolean full, Client client) {
        if (client != null) {
            client.layoutDirty = true;
        }
    }

    public boolean isChatOpen() {
        return chatOpen;
    }

    public boolean isChatInputActive() {
        return chatOpen || promptOpen || inputDialog != 0;
    }

    public boolean isDialogueOpen() {
        return dialogueOpen;
    }

    public boolean isInputBlocked() {
        return !inputFocused || inputDialog != 0;
    }

    public boolean isTextFieldFocused() {
        return promptOpen || inputDialog != 0 || isLoginFocused();
    }

    public boolean isLoginFocused() {
        com.alrevia.xyren.client.model.login.LoginScreen screen = activeLoginScreen();
        return screen != null && screen.isEditingField();
    }

    /** A login field takes whole-text replacements from the soft keyboard. */
    public boolean usesImeSubmit() {
        return isLoginFocused();
    }

    public String keyboardText() {
        com.alrevia.xyren.client.model.login.LoginScreen screen = activeLoginScreen();
        return screen != null ? screen.getActiveText() : promptText;
    }

    public void prepareKeyboard() {
        if (!promptOpen && inputDialog == 0) {
            promptText = "";
        }
    }

    public void showInputPrompt(String title) {
        promptOpen = true;
        promptTitle = title;
        promptText = "";
    }

    public void clearInputPrompt() {
        promptOpen = false;
        promptTitle = "";
    }

    /** Close interface's key binding action (Escape by default). */
    private static final int CLOSE_INTERFACE_ACTION = 51;

    /**
     * A key binding fired: tabs open at once and the Logout tab waits for the game session; the
     * world map opens or closes; Close interface closes the key bindings panel, the examine panel,
     * the world map and the menu. The other actions have nothing to act on here.
     */
    public void performKeyAction(int actionId, int menuAction, int widgetId) {
        if (actionId >= 1 && actionId <= 14) {
            tabId = actionId - 1;
        } else if (actionId == WORLD_MAP_ACTION) {
            toggleWorldMap();
        } else if (actionId == CLOSE_INTERFACE_ACTION) {
            tabId = -1;
            examineInspector.close();
            menuOpen = false;
            if (worldMap != null) toggleWorldMap();
        }
        if (actionId == GameSession.LOGOUT_TAB) keyActions.add(new int[] {actionId, menuAction, widgetId});
    }

    /** Held actions 30-37; 34-37 (W, S, A, D by default) turn the camera like the arrows. */
    public void setActionHeld(int actionId, boolean held) {
        actionsHeld[actionId & 0xff] = held;
        int arrow = cameraArrow(actionId);
        if (arrow != 0) {
            if (held) {
                pressArrow(arrow);
            } else {
                releaseArrow(arrow);
            }
        }
    }

    public boolean isActionHeld(int actionId) {
        return actionsHeld[actionId & 0xff];
    }

    public void applyCameraAction(int actionId) {
        int arrow = cameraArrow(actionId);
        if (arrow != 0) {
            pressArrow(arrow);
        }
    }

    private static int cameraArrow(int actionId) {
        switch (actionId) {
            case 34: return 3;
            case 35: return 4;
            case 36: return 1;
            case 37: return 2;
            default: return 0;
        }
    }

    /** The wheel over a scroll area scrolls it instead of zooming. */
    public boolean scrollDialog(float amountX, float amountY) {
        if (scrollArea == null || !scrollArea.contains(mouseX, mouseY)) {
            return false;
        }
        scrollArea.scrollBy(Math.round(amountX * 16), Math.round(amountY * 16));
        return true;
    }

    public void endDrag() {
        cancelDrag();
    }

    public void hover(int x, int y) {
        onMouseMove(x, y);
    }

    public boolean isHoverTarget(int x, int y) {
        return worldMap == null;
    }

    public void hoverTarget(int x, int y) {
        onMouseMove(x, y);
    }

    public boolean canTapAt(int x, int y) {
        return true;
    }

    public boolean canDragAt(int x, int y) {
        return scrollArea == null || !scrollArea.contains(x, y);
    }

    /** A touch held on the chat area; true when the chat takes it. */
    public boolean beginHold(int x, int y, boolean allowTap) {
        return false;
    }

    /** A drag the client takes itself (a scroll area); false leaves it to onDrag. */
    public boolean dragTo(int startX, int startY, int x, int y, int currentX, int currentY, long heldMs) {
        if (scrollArea == null || !scrollArea.contains(startX, startY)) {
            return false;
        }
        scrollArea.scrollBy(currentX - x, currentY - y);
        return true;
    }

    public boolean pressAtTouchDown() {
        return false;
    }

    public void touchStart(int x, int y) {
        onMouseMove(x, y);
    }

    public void touchEnd() {
        releaseMouse();
    }

    /** A long press on the open world map clicks it; true when the map took it. */
    public boolean pressMap(com.alrevia.xyren.client.util.worldmap.WorldMap map, int x, int y) {
        if (!map.isOnScreen(x, y)) {
            return false;
        }
        map.handleClick(x, y, 1);
        return true;
    }

    // ---- game session ----

    /** The connection to the game world: login, in-world frames, logout (GameSession). */
    public final GameSession gameSession = new GameSession(this);

    /** Once a frame: the game session starts the character login the login screen handed on. */
    public void processGameSession() {
        gameSession.poll();
    }
}
