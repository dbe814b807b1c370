/*
 * Shows a modal examine panel over the game view that pairs a rotatable 3D model preview with a
 * scrollable details column of description text, guide entries and stat rows. openExamine or
 * openJournal store the content and a placeholder layout. The next draw builds the real Layout for
 * the screen size, wraps all text once in layoutContent, and paints every later frame from those
 * cached lines. Pointer, scroll and key callbacks change the shared yaw, pitch, zoom, scroll
 * offset and keyboard focus that draw reads, and all of them run under the instance lock. Only
 * isOpen and getLayout read the volatile layout without that lock, and journal mode swaps the
 * palette, the images and the default camera angles.
 */
package com.alrevia.xyren.client.model;

import com.alrevia.xyren.client.h.Font2;
import com.alrevia.xyren.client.h.Draw;
import com.alrevia.xyren.client.model.image.DeferredSprite;
import com.alrevia.xyren.client.render.terrain.RenderSettings;
import com.alrevia.xyren.client.render.terrain.TextureAssetManager;
import com.alrevia.xyren.client.render.terrain.RenderCommand.GradientCommand;
import com.alrevia.xyren.client.render.terrain.TerrainModelRenderer.ModelBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

public final class ExamineInspector {
    private static final int TEXT_PRIMARY = 0xF4E4C6;
    private static final int TEXT_SECONDARY = 0xC7B5D1;
    private static final int FRAME_BORDER = 0xD4AE67;
    private static final int PANEL_DARK = 0x594569;
    private static final int ROW_DARK = 0x32253D;
    private static final int PREVIEW_MARKER = 0x7B654C;

    /**
     * Angles are in rotateBy's units: yaw wraps modulo 2048 and pitch is held within -460..460, so
     * these defaults are only starting points that resetView restores.
     */
    private static final int DEFAULT_YAW = 190;
    private static final int DEFAULT_PITCH = 150;
    private static final int JOURNAL_YAW = 173;
    private static final int JOURNAL_PITCH = 120;
    private static final float JOURNAL_ALPHA = 0.62F;
    /**
     * setZoom enforces these bounds. Each button press or scroll notch multiplies or divides by
     * ZOOM_STEP, so starting from 1.0 one step gives 1.18 and two steps give about 1.39.
     */
    private static final float MIN_ZOOM = 0.65F;
    private static final float MAX_ZOOM = 2.55F;
    private static final float ZOOM_STEP = 1.18F;
    private static final long PREVIEW_REFRESH_NANOS = 250_000_000L;
    /**
     * Only updatePreview uses this deadline. Twelve seconds after opening it stops polling the
     * model supplier and the preview reports that it is unavailable; the panel itself stays open.
     */
    private static final long AUTO_CLOSE_NANOS = 12_000_000_000L;

    private static final int LINE_HEIGHT = 14;
    private static final int ICON_SIZE = 22;
    private static final int GAP = 4;
    private static final int SECTION_GAP = 20;
    /**
     * If the screen is smaller than either bound, the next draw closes the panel instead of
     * painting a layout that cannot fit.
     */
    private static final int MIN_WIDTH = 230;
    private static final int MIN_HEIGHT = 210;

    // Pointer action codes accepted by onPointer.
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_MOVE = 1;
    public static final int ACTION_UP = 2;
    public static final int ACTION_CANCEL = 3;

    /**
     * Keyboard focus order used by cycleFocus. After CLOSE it wraps back to ZOOM_OUT.
     */
    private static final Target[] BUTTON_CYCLE = {
        Target.ZOOM_OUT, Target.RESET, Target.ZOOM_IN, Target.CLOSE
    };

    /**
     * Null while closed. A non-null value both marks the panel open and is the geometry that input
     * callbacks must pass back, so events measured against a replaced layout fail the identity
     * check and are dropped.
     */
    private volatile Layout layout;
    /**
     * Indexed by pointer id, so only ids 0 to 19 are tracked; onPointer ignores any id outside
     * that range.
     */
    private final PointerState[] pointers = new PointerState[20];

    private String name;
    private String subtitle;
    private String title;
    private String description;
    private boolean journal;
    private List<StatPair> stats;
    private List<GuideEntry> guides;
    private Supplier<RenderModel> modelSupplier;
    private ModelBounds modelBounds;
    /**
     * Zero means the next draw polls the supplier right away; otherwise this holds the earliest
     * nanoTime for the next poll.
     */
    private long nextPreviewAt;
    private long closeAt;
    private int yaw;
    private int pitch;
    private float zoom;
    /**
     * Keyboard-selected button. Any pointer press clears it, and drawButton highlights it the same
     * way as a mouse hover.
     */
    private Target focus = Target.NONE;

    /**
     * These caches are filled by layoutContent for the current Layout and cleared by close.
     * drawDetails only reads them, so they must be rebuilt whenever the geometry or the content
     * changes.
     */
    private List<String> descLines;
    private List<StatRow> statRows;
    private List<GuideLayout> guideLayouts;
    private int descHeight;
    private int statLabelWidth;
    /**
     * Always kept within 0..maxScroll by scrollBy and by the clamp at the end of layoutContent.
     */
    private int scrollOffset;
    private int maxScroll;
    private int contentHeight;

    synchronized void openExamine(String displayName, String category, String description,
            List<StatPair> stats, Supplier<RenderModel> model) {
        // The category becomes part of the title, and examine mode never has guide entries.
        open(displayName, normalize(category) + " examine", description, stats,
            List.of(), model, false);
    }

    synchronized void openJournal(String displayName, List<StatPair> killStats,
            List<GuideEntry> guides, Supplier<RenderModel> model) {
        open(displayName, "World Journal / Kills", "", killStats, guides, model, true);
    }

    private void open(String displayName, String title, String description,
            List<StatPair> stats, List<GuideEntry> guides, Supplier<RenderModel> model,
            boolean journal) {
        // close runs first so nothing from a previous item survives, and it also clears journal.
        // journal must then be set before resetView, because resetView picks the default angles
        // from it.
        close();
        name = normalize(displayName);
        this.title = title;
        this.description = normalize(description);
        this.journal = journal;
        this.stats = stats;
        this.guides = guides;
        modelSupplier = model;
        // Counted from the moment of opening, not from the first draw.
        closeAt = System.nanoTime() + AUTO_CLOSE_NANOS;
        resetView();
        // This zero-size placeholder makes isOpen true. Its width never matches a real screen, so
        // the first draw always rebuilds the geometry. Until then, onPointer and onScroll reject
        // it through the width == 0 check.
        layout = new Layout(0, 0, false);
    }

    /**
     * Reads the volatile field without the lock, so a caller may see the panel close right after
     * this returns true.
     */
    boolean isOpen() {
        return layout != null;
    }

    synchronized void closeIfJournal() {
        if (journal) close();
    }

    /**
     * name, title, description and zoom are left as they are, because the next open overwrites all
     * of them before anything is drawn.
     */
    synchronized void close() {
        layout = null;
        journal = false;
        clearPointers();
        modelBounds = null;
        modelSupplier = null;
        stats = null;
        guides = null;
        descLines = null;
        statRows = null;
        guideLayouts = null;
        focus = Target.NONE;
        scrollOffset = 0;
        // Resetting to zero makes the next open poll its supplier on the first draw.
        nextPreviewAt = 0L;
    }

    public Layout getLayout() {
        return layout;
    }

    static boolean fitsMinimum(int width, int height) {
        return width >= MIN_WIDTH && height >= MIN_HEIGHT;
    }

    private void resetView() {
        yaw = journal ? JOURNAL_YAW : DEFAULT_YAW;
        pitch = journal ? JOURNAL_PITCH : DEFAULT_PITCH;
        zoom = 1F;
    }

    private void clearPointers() {
        Arrays.fill(pointers, null);
    }

    /**
     * Polls the supplier at most every 250 ms until it yields a model, then builds modelBounds
     * once and drops the supplier so polling stops. Times are compared by subtracting nanoTime
     * values, which keeps the checks correct even if the counter wraps.
     */
    private void updatePreview(long now) {
        if (modelSupplier == null) return;
        // Once the deadline passes the supplier is discarded, which turns the preview status text
        // from "Loading model..." into "Preview unavailable".
        if (now - closeAt >= 0L) {
            modelSupplier = null;
            return;
        }
        if (nextPreviewAt != 0L && now - nextPreviewAt < 0L) return;
        nextPreviewAt = now + PREVIEW_REFRESH_NANOS;
        RenderModel model = modelSupplier.get();
        // A null model means the model is still loading, so the supplier is kept and asked again
        // after the interval. In journal mode a model with no vertices is handled the same way.
        if (model == null || journal && model.vertexCount <= 0) return;
        modelBounds = journal
            ? ModelBounds.createWithRadius(model, JOURNAL_YAW, JOURNAL_PITCH)
            : new ModelBounds(model);
        modelSupplier = null;
    }

    synchronized void draw(int width, int height, int mouseX, int mouseY, Font2 title, Font2 body,
            Font2 labels) {
        Layout current = layout;
        // A missing font makes the frame skip drawing silently rather than fail.
        if (current == null || title == null || body == null || labels == null) return;
        if (!fitsMinimum(width, height)) {
            close();
            return;
        }
        boolean mobile = RenderSettings.isMobilePlatform();
        // Geometry and wrapped text are rebuilt only when the screen size or touch mode changes.
        // For example, an 800x600 mouse screen keeps one Layout across frames until the window is
        // resized.
        if (current.width != width || current.height != height || current.mobile != mobile) {
            current = new Layout(width, height, mobile);
            layoutContent(current, title, body, labels);
            // The subtitle may use the header width from just past the icon up to the close
            // button; the 59 px reserve covers the icon and the left padding.
            subtitle = ellipsize(labels, name, current.closeButton.x - current.panel.x - 59);
            // Stored pointers hold targets and coordinates from the old geometry, so they are
            // dropped rather than allowed to activate a button that has moved.
            clearPointers();
            layout = current;
        }
        updatePreview(System.nanoTime());
        // The caller's clip and after-models mode are saved here and restored in the finally
        // block, so an exception while painting cannot leave the whole screen clipped.
        int clipA = Draw.clipLeft;
        int clipB = Draw.clipTop;
        int clipC = Draw.clipRight;
        int clipD = Draw.clipBottom;
        boolean afterModels = TextureAssetManager.exchangeCommandAfterModels(true);
        // Sets a full-screen clip. The restore call passes the saved values in the same argument
        // order this call uses.
        Draw.setDrawingArea(height, 0, width, 0);
        try {
            drawPanel(current, mouseX, mouseY, title, body, labels);
        } finally {
            Draw.setDrawingArea(clipD, clipA, clipC, clipB);
            TextureAssetManager.exchangeCommandAfterModels(afterModels);
        }
    }

    private void drawPanel(Layout layout, int mouseX, int mouseY, Font2 title, Font2 body,
            Font2 labels) {
        Rect panel = layout.panel;
        int dividerY = layout.previewFrame.y - 6;
        int iconX = panel.x + 15;
        // Centres the 26 px icon vertically in the header band above the divider. Example: with
        // panel.y 113 and previewFrame.y 176, dividerY is 170 and iconY is 113 + (57 - 26) / 2 =
        // 128.
        int iconY = panel.y + (dividerY - panel.y - 26) / 2;
        Rect icon = new Rect(iconX, iconY, 26, 26);
        // Dims the whole screen behind the panel at alpha 170, followed by a slightly larger
        // shadow rectangle offset below the panel.
        Draw.fillRect(0, 0, layout.width, layout.height, journal ? 0x080C0B : 0x0D0915, 170);
        Draw.fillRect(panel.x - 3, panel.y - 2, panel.width + 6, panel.height + 7,
            journal ? 0x050605 : 0x08060B,
            journal ? 185 : 155);
        if (journal) {
            drawFrame(panel, JournalImages.JOURNAL_BORDER, 0x111A1D);
            JournalImages.FRAME.drawFitted(panel.x, panel.y, panel.width, panel.height);
            fill(panel.x + 6, dividerY, panel.width - 12, 1, JournalImages.JOURNAL_BORDER);
            JournalImages.TAB_FRAME.drawFitted(iconX, iconY, icon.width, icon.height);
            JournalImages.TAB_KILLS.drawFitted(iconX + 4, iconY + 4, 18F, 18F);
        } else {
            fillGradient(panel, 0x33253F, 0x483256, 0x372844, 0x281D33);
            drawOutline(panel, 0x9A774F);
            drawOutline(new Rect(panel.x + 2, panel.y + 2, panel.width - 4, panel.height - 4), 0x6B557C);
            fill(panel.x + 6, panel.y + 1, panel.width - 12, 1, 0xC69D60);
            fillGradient(new Rect(panel.x + 3, panel.y + 3, panel.width - 6, dividerY - panel.y - 3),
                0x31223A, 0x50385E, 0x3E2B4E, 0x30213B);
            fill(panel.x + 6, dividerY, panel.width - 12, 1, 0x765684);
            drawFrame(icon, 0x997755, 0x2A2035);
            // Magnifying glass: ring plus diagonal handle.
            fill(iconX + 8, iconY + 6, 8, 1, FRAME_BORDER);
            fill(iconX + 7, iconY + 7, 1, 8, FRAME_BORDER);
            fill(iconX + 16, iconY + 7, 1, 8, FRAME_BORDER);
            fill(iconX + 8, iconY + 15, 8, 1, FRAME_BORDER);
            fill(iconX + 16, iconY + 16, 2, 2, FRAME_BORDER);
            fill(iconX + 18, iconY + 18, 2, 2, FRAME_BORDER);
        }
        int titleX = icon.right() + 10;
        // The title baseline sits 4 px above the header midpoint and the subtitle 13 px below it.
        int centerY = (panel.y + dividerY) / 2;
        title.drawString(false, titleX, titleColor(), this.title, centerY - 4);
        labels.drawString(false, titleX, textPrimary(), subtitle, centerY + 13);

        // Touch layouts have no hover, so buttons only highlight through keyboard focus.
        Target hover = layout.mobile ? Target.NONE : layout.hitTest(mouseX, mouseY);
        drawButton(layout.closeButton, Target.CLOSE, hover, true);
        drawCross(layout.closeButton);

        drawPreviewPanel(layout, hover, title, labels);
        drawDetails(layout, title, body, labels);
    }

    private void drawPreviewPanel(Layout layout, Target hover, Font2 title, Font2 labels) {
        Rect frame = layout.previewFrame;
        Rect area = layout.previewArea;
        drawFrame(frame, journal ? JournalImages.JOURNAL_BORDER : PANEL_DARK, journal ? JournalImages.JOURNAL_FILL : 0x2A2033);
        labels.drawString(false, frame.x + 11, textPrimary(), "3D preview", frame.y + 18);
        if (modelBounds != null) {
            // The zoom is shown as a rounded percentage; for example, zoom 1.18 displays as
            // "118%".
            String zoomText = Math.round(zoom * 100F) + "%";
            title.drawString(false, frame.right() - title.getTextWidth(zoomText) - 11, titleColor(),
                zoomText, frame.y + 18);
        }
        if (area.height > 0) {
            if (journal) {
                fill(area.x, area.y, area.width, area.height, 0x35464B);
                JournalImages.STAGE.drawFitted(area.x, area.y, area.width, area.height);
            } else {
                drawPreviewFrame(area);
            }
            if (modelBounds != null) {
                modelBounds.drawWithRadius(area.x + 2, area.y + 2, area.width - 4, area.height - 4,
                    yaw, pitch, zoom, journal ? JOURNAL_ALPHA : 0F);
            } else {
                // A supplier that is still set means polling continues. A null supplier without
                // bounds means the deadline passed or the panel was never given a model.
                String status = modelSupplier == null ? "Preview unavailable" : "Loading model...";
                title.drawCenteredText(bodyColor(), area.centerX(),
                    ellipsize(title, status, area.width - 12), area.centerY() + 4, false);
            }
        }
        // Zoom buttons are disabled at their limits and without a model. A disabled button is
        // never drawn as focused.
        drawButton(layout.zoomOutButton, Target.ZOOM_OUT, hover, modelBounds != null && zoom > MIN_ZOOM);
        drawButton(layout.resetButton, Target.RESET, hover, modelBounds != null);
        drawButton(layout.zoomInButton, Target.ZOOM_IN, hover, modelBounds != null && zoom < MAX_ZOOM);
        drawPlus(layout.zoomOutButton, false, modelBounds != null && zoom > MIN_ZOOM);
        drawPlus(layout.zoomInButton, true, modelBounds != null && zoom < MAX_ZOOM);

        // Narrow reset buttons (under 72 px) get the short label. If even that does not fit with 3
        // px on each side, the drawn icon replaces the text.
        String resetLabel = layout.resetButton.width < 72 ? "Reset" : "Reset view";
        if (labels.getTextWidth(resetLabel) <= layout.resetButton.width - 6) {
            labels.drawCenteredText(modelBounds == null ? bodyColor() : textPrimary(),
                layout.resetButton.centerX(), resetLabel, layout.resetButton.centerY() + 4, false);
        } else {
            drawReset(layout.resetButton, modelBounds != null);
        }
        // The hint caption appears only when at least 22 px remain below the buttons and a model
        // is shown. If it is too wide, it falls back to the short form.
        if (frame.bottom() - layout.resetButton.bottom() >= 22 && modelBounds != null) {
            String caption = layout.mobile ? "Drag to rotate  /  Pinch to zoom" : "Drag to rotate  /  Scroll to zoom";
            if (title.getTextWidth(caption) > frame.width - 10) caption = "Drag to rotate";
            title.drawCenteredText(bodyColor(), frame.centerX(), caption, frame.bottom() - 8, false);
        }
    }

    private static void drawPreviewFrame(Rect area) {
        fillGradient(area, 0x1B1525, 0x332541, 0x30213C, 0x17121E);
        drawOutline(area, 0x47354F);
        int centerY = area.centerY();
        // The floor line sits at least 9 px, or a tenth of the height, above the bottom. Example:
        // an area 207 px high puts it 20 px up, and its width is min(140, width / 2).
        int floorY = area.bottom() - Math.max(9, area.height / 10);
        fill(area.x + 6, centerY, 7, 1, PREVIEW_MARKER);
        fill(area.right() - 13, centerY, 7, 1, PREVIEW_MARKER);
        fill(area.centerX(), area.y + 6, 1, 7, PREVIEW_MARKER);
        int floorW = Math.min(140, area.width / 2);
        fillGradient(new Rect(area.centerX() - floorW / 2, floorY, floorW, 2), 0x423247, 0x735B54, 0x735B54, 0x423247);
        fill(area.centerX() - floorW / 3, floorY + 3, floorW * 2 / 3, 1, 0x4E3B51);
    }

    /**
     * Computes contentHeight by repeating the vertical advance that drawDetails uses: a 14 px top
     * allowance, the description block, each guide plus GAP, a 20 px heading when both guides and
     * stats exist, then each stat row. Any spacing change in drawDetails must be mirrored here, or
     * the scroll range will not match what is painted.
     */
    private void layoutContent(Layout layout, Font2 title, Font2 body, Font2 labels) {
        int width = layout.detailsArea.width;
        descLines = wrapText(body, description, width - 30);
        // The description box has 16 px of padding plus 14 px per wrapped line, and takes no space
        // at all when the text is empty.
        descHeight = description.isEmpty() ? 0 : 16 + descLines.size() * LINE_HEIGHT;
        // The label column takes 35% of the details width, clamped to 34..86 px. Example: a width
        // of 260 gives 91, which is clamped to 86.
        statLabelWidth = Math.max(34, Math.min(86, width * 35 / 100));
        statRows = new ArrayList<>(stats.size());
        contentHeight = 14 + descHeight;
        guideLayouts = new ArrayList<>(guides.size());
        for (GuideEntry guide : guides) {
            GuideLayout guideLayout = new GuideLayout(guide, title, labels, width - 19);
            guideLayouts.add(guideLayout);
            contentHeight += guideLayout.height + GAP;
        }
        if (!guideLayouts.isEmpty() && !stats.isEmpty()) contentHeight += SECTION_GAP;
        for (StatPair stat : stats) {
            StatRow row = new StatRow(
                wrapText(title, normalize(stat.label), statLabelWidth - 4),
                wrapText(body, normalize(stat.value), width - statLabelWidth - 30));
            statRows.add(row);
            contentHeight += row.height;
        }
        // maxScroll is how far the content overflows the visible area. The offset is clamped after
        // the re-layout because a larger screen can shrink the range below the current scroll
        // position.
        maxScroll = Math.max(0, contentHeight - layout.detailsArea.height);
        scrollOffset = Math.min(scrollOffset, maxScroll);
    }

    private static List<String> wrapText(Font2 font, String text, int width) {
        List<String> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty paragraphs, so text ending in a newline still passes
        // one empty paragraph to font.wrap. The width is clamped to at least 1 so that very narrow
        // layouts never ask for zero or negative wrap widths.
        for (String paragraph : text.split("\\n", -1)) {
            lines.addAll(font.wrap(paragraph.trim(), Math.max(1, width)));
        }
        return lines;
    }

    private void drawDetails(Layout layout, Font2 title, Font2 body, Font2 labels) {
        Rect frame = layout.detailsFrame;
        Rect area = layout.detailsArea;
        drawFrame(frame, journal ? JournalImages.JOURNAL_BORDER : PANEL_DARK, journal ? JournalImages.JOURNAL_FILL : 0x2A2033);
        labels.drawString(false, frame.x + 11, textPrimary(),
            guides.isEmpty() ? "Details" : "Combat guide", frame.y + 18);
        fill(frame.x + 1, frame.y + 28, frame.width - 2, 1, journal ? JournalImages.JOURNAL_BORDER : 0x503C60);

        int clipA = Draw.clipLeft;
        int clipB = Draw.clipTop;
        int clipC = Draw.clipRight;
        int clipD = Draw.clipBottom;
        // The clip is narrowed to the details area so that scrolled content is cut at its edges.
        // The outer clip is restored in the finally block before the scrollbar is drawn outside
        // it.
        Draw.setDrawingArea(area.bottom(), area.x, area.right(), area.y);
        try {
            int x = area.x + 8;
            int width = area.width - 19;
            // Content is positioned by subtracting the scroll offset from a 7 px top inset, so a
            // larger offset moves everything up.
            int y = area.y + 7 - scrollOffset;

            if (descHeight > 0) {
                Rect description = new Rect(x, y, width, descHeight);
                drawFrame(description, 0x48344E, 0x32243D);
                fill(x + 1, y + 1, 2, descHeight - 2, 0xA38658);
                drawLines(body, TEXT_PRIMARY, descLines, x + 10, y + 17);
                y = description.bottom() + GAP + 1;
            }

            for (GuideLayout guide : guideLayouts) {
                // Items entirely above or below the visible area are skipped; only their height is
                // added to y, which keeps later items at the right position.
                if (y + guide.height > area.y && y < area.bottom()) {
                    drawGuide(guide, x, y, width, title, labels);
                }
                y += guide.height + GAP;
            }
            if (!guideLayouts.isEmpty() && !statRows.isEmpty()) {
                title.drawString(false, x + 7, titleColor(), "Combat stats", y + 13);
                y += SECTION_GAP;
            }

            for (int index = 0; index < statRows.size(); index++) {
                StatRow row = statRows.get(index);
                int height = row.height;
                if (y + height > area.y && y < area.bottom()) {
                    fill(x, y, width, height - 1,
                        index % 2 == 0 ? (journal ? 0x243235 : ROW_DARK) : (journal ? 0x1C282C : 0x2E2237));
                    drawLines(title, bodyColor(), row.labels, x + 7, y + 16);
                    drawLines(body, textPrimary(), row.values, x + 7 + statLabelWidth, y + 16);
                }
                y += height;
            }
        } finally {
            Draw.setDrawingArea(clipD, clipA, clipC, clipB);
        }
        if (maxScroll > 0) {
            int trackHeight = area.height - 8;
            // The thumb length is proportional to the visible fraction, with a 12 px minimum.
            // Example: area height 267 and content 500 give a track of 259, a thumb of 259 * 267 /
            // 500 = 138, and a thumb that travels 121 px as scrollOffset goes from 0 to maxScroll
            // (233).
            int thumbHeight = Math.max(12, trackHeight * area.height / contentHeight);
            int thumbY = area.y + 4 + (trackHeight - thumbHeight) * scrollOffset / maxScroll;
            fill(area.right() - 6, area.y + 4, 3, trackHeight, journal ? 0x35464B : 0x493553);
            fill(area.right() - 6, thumbY, 3, thumbHeight, journal ? 0x977347 : 0xB49663);
        }
    }

    /**
     * The heading starts at y + 16 and the body follows directly below the heading lines.
     * GuideLayout.height already accounts for both.
     */
    private void drawGuide(GuideLayout guide, int x, int y, int width, Font2 title, Font2 labels) {
        drawFrame(new Rect(x, y, width, guide.height), 0x354449, 0x243235);
        if (guide.icon != null) {
            Rect iconFrame = new Rect(x + 7, y + 7, ICON_SIZE, ICON_SIZE);
            drawFrame(iconFrame, JournalImages.JOURNAL_BORDER, JournalImages.JOURNAL_FILL);
            guide.icon.drawFitted(iconFrame.x + 3, iconFrame.y + 3, 16F, 16F);
        }
        drawLines(labels, titleColor(), guide.headingLines, x + guide.iconOffset, y + 16);
        drawLines(title, textPrimary(), guide.bodyLines, x + guide.iconOffset,
            y + 16 + guide.headingLines.size() * LINE_HEIGHT);
    }

    /**
     * Each line is drawn 14 px below the previous one, starting at the given baseline y.
     */
    private static void drawLines(Font2 font, int color, List<String> lines, int x, int y) {
        for (String line : lines) {
            font.drawString(false, x, color, line, y);
            y += LINE_HEIGHT;
        }
    }

    private void drawButton(Rect button, Target target, Target hover, boolean enabled) {
        // A highlight needs the button to be enabled and either hovered or focused. A disabled
        // button never looks selectable, even when it holds keyboard focus.
        boolean focused = enabled && (target == hover || target == focus);
        if (journal) {
            drawFrame(button, focused ? 0xF5CD87 : JournalImages.JOURNAL_BORDER,
                focused ? 0x425651 : (enabled ? 0x293A3D : JournalImages.JOURNAL_FILL));
            if (enabled) {
                fill(button.x + 2, button.y + 2, button.width - 4, 1,
                    focused ? 0x8B7655 : 0x35464B);
            }
            return;
        }
        drawFrame(button, focused ? FRAME_BORDER : (enabled ? 0x785F83 : 0x4D3A58),
            focused ? 0x554054 : (enabled ? 0x392B44 : 0x2D2237));
        if (enabled) fill(button.x + 2, button.y + 2, button.width - 4, 1, focused ? 0x876D68 : 0x51405D);
    }

    private int textPrimary() {
        return journal ? JournalImages.JOURNAL_TEXT : TEXT_PRIMARY;
    }

    private int titleColor() {
        return journal ? 0xF5CD87 : FRAME_BORDER;
    }

    private int bodyColor() {
        return journal ? 0xC4CCC2 : TEXT_SECONDARY;
    }

    private int buttonIconColor(boolean enabled) {
        // Disabled icons use a muted colour; enabled icons use the primary text colour of the
        // current mode.
        return enabled ? textPrimary() : journal ? 0x7D8C86 : 0x8E7997;
    }

    private void drawCross(Rect button) {
        int centerX = button.centerX();
        int centerY = button.centerY();
        // Steps the offset from -4 to 4 to draw both diagonals as nine 2x2 blocks each, forming a
        // cross about 10 px wide around the button centre.
        for (int offset = -4; offset <= 4; offset++) {
            fill(centerX + offset, centerY + offset, 2, 2, textPrimary());
            fill(centerX + offset, centerY - offset, 2, 2, textPrimary());
        }
    }

    // Draws a minus sign, or a plus sign when vertical is set.
    private void drawPlus(Rect button, boolean vertical, boolean enabled) {
        int centerX = button.centerX();
        int centerY = button.centerY();
        int color = buttonIconColor(enabled);
        // The horizontal bar is 11x2 px. In plus mode, a 2x10 px vertical bar crosses it at the
        // centre.
        fill(centerX - 5, centerY, 11, 2, color);
        if (vertical) fill(centerX, centerY - 4, 2, 10, color);
    }

    private void drawReset(Rect button, boolean enabled) {
        int centerX = button.centerX();
        int centerY = button.centerY();
        int color = buttonIconColor(enabled);
        // This small pixel-drawn reset icon is used only when the reset label does not fit in the
        // button.
        fill(centerX - 1, centerY - 5, 5, 2, color);
        fill(centerX + 3, centerY - 3, 2, 6, color);
        fill(centerX - 3, centerY + 3, 7, 2, color);
        fill(centerX - 4, centerY, 2, 3, color);
        fill(centerX - 5, centerY - 5, 2, 5, color);
        fill(centerX - 5, centerY - 2, 5, 2, color);
    }

    private static void fill(int x, int y, int w, int h, int color) {
        Draw.fillRect(x, y, w, h, color, 0xFF);
    }

    private static void drawFrame(Rect area, int outer, int inner) {
        // The outer colour fills the whole rectangle and the inner colour is inset by 1 px, which
        // leaves a 1 px border.
        fill(area.x, area.y, area.width, area.height, outer);
        fill(area.x + 1, area.y + 1, area.width - 2, area.height - 2, inner);
    }

    private static void drawOutline(Rect area, int color) {
        fill(area.x, area.y, area.width, 1, color);
        fill(area.x, area.bottom() - 1, area.width, 1, color);
        fill(area.x, area.y + 1, 1, area.height - 2, color);
        fill(area.right() - 1, area.y + 1, 1, area.height - 2, color);
    }

    private static void fillGradient(Rect area, int topLeft, int topRight,
            int bottomLeft, int bottomRight) {
        // Empty rectangles are skipped. Every corner colour is ORed with full alpha, so callers
        // pass plain RGB values.
        if (area.width <= 0 || area.height <= 0) return;
        TextureAssetManager.enqueueCommand(new GradientCommand(area.x, area.y, area.width, area.height,
            0xFF000000 | topLeft, 0xFF000000 | topRight,
            0xFF000000 | bottomLeft, 0xFF000000 | bottomRight));
    }

    private static String normalize(String value) {
        // Null becomes an empty string. Both "<br>" and a literal backslash-n become real
        // newlines. Angle-bracket tags and @xxx@ codes of three alphanumerics are removed, and
        // runs of spaces, tabs and carriage returns collapse to one space, but newlines stay.
        // Example: "Iron <b>sword</b>  \t<br>x" becomes "Iron sword \nx" after the replacements,
        // then the whole string is trimmed.
        return value == null ? "" : value
            .replace("<br>", "\n")
            .replace("\\n", "\n")
            .replaceAll("<[^>]*>|@[a-zA-Z0-9]{3}@", "")
            .replaceAll("[ \\t\\r]+", " ")
            .trim();
    }

    /**
     * If the text does not fit, characters are removed from the end until the text plus "..." fits
     * within max. If "..." alone is too wide, an empty string is returned, and if no characters
     * fit, only "..." remains.
     */
    private static String ellipsize(Font2 font, String value, int max) {
        if (font.getTextWidth(value) <= max) return value;
        if (font.getTextWidth("...") > max) return "";
        int end = value.length();
        while (end > 0 && font.getTextWidth(value.substring(0, end) + "...") > max) end--;
        return value.substring(0, end) + "...";
    }

    synchronized void onPointer(Layout pointerLayout, int id, int x, int y, int action) {
        // Events are ignored for out-of-range ids, for a layout other than the current one, and
        // for the zero-width placeholder that exists before the first draw.
        if (id < 0 || id >= pointers.length || pointerLayout == null || pointerLayout != layout || pointerLayout.width == 0) {
            return;
        }
        if (action == ACTION_DOWN) {
            // A press clears keyboard focus and records which region it started on. A later press
            // with the same id replaces the earlier state.
            focus = Target.NONE;
            pointers[id] = new PointerState(pointerLayout.hitTest(x, y), x, y);
            return;
        }
        PointerState pointer = pointers[id];
        if (pointer == null) return;
        if (action == ACTION_MOVE || action == ACTION_UP) {
            // UP applies its final movement first, so the last segment of a drag still rotates,
            // pinches or scrolls before the tap test below runs.
            movePointer(id, pointer, x, y);
        }
        // Both UP and CANCEL release the pointer, but only UP can activate anything. An unknown
        // action code also releases the pointer.
        if (action != ACTION_MOVE) {
            pointers[id] = null;
            // A tap counts only if the pointer never strayed more than 6 px from where it started
            // and is released over the same target it was pressed on. Dragging off a button
            // therefore cancels that button.
            if (action == ACTION_UP && !pointer.moved && pointerLayout.hitTest(x, y) == pointer.target) {
                activate(pointer.target);
            }
        }
    }

    private void movePointer(int id, PointerState pointer, int x, int y) {
        int dx = x - pointer.x;
        int dy = y - pointer.y;
        if (dx == 0 && dy == 0) return;
        // moved is sticky: once the pointer travels more than 6 px on either axis from its start,
        // returning to the start does not make it a tap again.
        pointer.moved |= Math.abs(x - pointer.startX) > 6 || Math.abs(y - pointer.startY) > 6;
        if (pointer.target == Target.PREVIEW && modelBounds != null) {
            PointerState other = null;
            for (int index = 0; index < pointers.length; index++) {
                if (index != id && pointers[index] != null && pointers[index].target == Target.PREVIEW) {
                    other = pointers[index];
                    break;
                }
            }
            if (other == null) {
                // One pixel of drag turns the model 6 angle units. Example: dragging 10 px right
                // adds 60 to yaw.
                rotateBy(dx * 6, dy * 6);
            } else {
                // Two pointers on the preview: pinch zoom.
                double before = Math.hypot(pointer.x - other.x, pointer.y - other.y);
                double after = Math.hypot(x - other.x, y - other.y);
                // The zoom scales by the change in distance to the other preview pointer. Example:
                // 40 px growing to 50 px turns zoom 1.0 into 1.25. Distances under 8 px are
                // ignored because small gaps produce extreme ratios.
                if (before >= 8D && after >= 8D) setZoom(zoom * (float) (after / before));
            }
        } else if (pointer.target == Target.DETAILS) {
            // Dragging up (negative dy) increases the offset, so the content follows the finger.
            scrollBy(-dy);
        }
        pointer.x = x;
        pointer.y = y;
    }

    private void activate(Target target) {
        // RESET works even without a model because it only changes the view angles and zoom.
        // BACKDROP means a tap outside the panel, which closes the panel just as the close button
        // does.
        switch (target) {
            case CLOSE:
            case BACKDROP:
                close();
                break;
            case ZOOM_OUT:
                if (modelBounds != null) setZoom(zoom / ZOOM_STEP);
                break;
            case RESET:
                resetView();
                break;
            case ZOOM_IN:
                if (modelBounds != null) setZoom(zoom * ZOOM_STEP);
                break;
            default:
                break;
        }
    }

    synchronized void onScroll(Layout pointerLayout, int x, int y, float vertical) {
        // A zero, NaN or infinite scroll amount is rejected before it can affect zoom or scroll.
        if (pointerLayout == null || pointerLayout != layout || pointerLayout.width == 0
                || vertical == 0F || !Float.isFinite(vertical)) {
            return;
        }
        if (pointerLayout.previewFrame.contains(x, y) && modelBounds != null) {
            // A positive vertical amount zooms out by ZOOM_STEP raised to that amount. Example:
            // vertical 1 turns zoom 1.18 into 1.0, and vertical -2 multiplies it by about 1.39.
            // The preview is checked first, using its whole frame.
            setZoom(zoom * (float) Math.pow(ZOOM_STEP, -vertical));
        } else if (pointerLayout.detailsFrame.contains(x, y)) {
            // One scroll unit moves the details by 32 px, rounded to whole pixels, and scrollBy
            // clamps the result.
            scrollBy(Math.round(vertical * 32F));
        }
    }

    private void scrollBy(int amount) {
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset + amount));
    }

    private void setZoom(float value) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, value));
    }

    private void rotateBy(int yawDelta, int pitchDelta) {
        // Addition binds tighter than &, so the sum wraps into 0..2047. Example: yaw 10 minus 64
        // gives -54, which masks to 1994. Pitch is clamped instead of wrapped.
        yaw = yaw + yawDelta & 2047;
        pitch = Math.max(-460, Math.min(460, pitch + pitchDelta));
    }

    // Key codes follow Android's KeyEvent values.
    synchronized boolean onKey(int keyCode) {
        // While open, every key is consumed and true is returned, even unmapped ones. false is
        // returned only when the panel is closed.
        if (!isOpen()) return false;
        switch (keyCode) {
            case 3:
            case 7:
                resetView();
                break;
            case 4:
            case 111:
                close();
                break;
            case 19:
                // Keyboard rotation steps 64 units and works only once a model is loaded.
                if (modelBounds != null) rotateBy(0, -64);
                break;
            case 20:
                if (modelBounds != null) rotateBy(0, 64);
                break;
            case 21:
                if (modelBounds != null) rotateBy(-64, 0);
                break;
            case 22:
                if (modelBounds != null) rotateBy(64, 0);
                break;
            case 61:
                cycleFocus();
                break;
            case 62:
            case 66:
                // Activating with no focus does nothing, because NONE falls to the default branch
                // of activate.
                activate(focus);
                break;
            case 69:
            case 156:
                activate(Target.ZOOM_OUT);
                break;
            case 70:
            case 81:
            case 157:
                activate(Target.ZOOM_IN);
                break;
            case 92:
                // These two codes page the details by half the visible height in either direction,
                // clamped by scrollBy.
                scrollBy(-layout.detailsArea.height / 2);
                break;
            case 93:
                scrollBy(layout.detailsArea.height / 2);
                break;
            default:
                break;
        }
        return true;
    }

    private void cycleFocus() {
        // Without a model only the close button is useful, so focus goes to CLOSE. With a model,
        // focus from NONE or CLOSE moves to ZOOM_OUT, and any other button advances to the next
        // entry.
        if (modelBounds == null) {
            focus = Target.CLOSE;
            return;
        }
        for (int index = 0; index < BUTTON_CYCLE.length; index++) {
            if (BUTTON_CYCLE[index] == focus) {
                focus = BUTTON_CYCLE[(index + 1) % BUTTON_CYCLE.length];
                return;
            }
        }
        focus = BUTTON_CYCLE[0];
    }

    /**
     * As a nested holder class, its Bitmaps are created only on the first read of one of its
     * DeferredSprite fields, so examine-only use never loads the journal images.
     */
    private static final class JournalImages {
        private static final DeferredSprite FRAME =
            new DeferredSprite("Journal/AtlasFrame_v3", 1.0F, 1.0F, true);
        private static final DeferredSprite STAGE =
            new DeferredSprite("Journal/AtlasStage_v3", 1.0F, 1.0F, true);
        private static final DeferredSprite TAB_FRAME =
            new DeferredSprite("Journal/TabFrame_v2", 1.0F, 1.0F, true);
        private static final DeferredSprite TAB_KILLS =
            new DeferredSprite("Journal/TabKills_v2", 1.0F, 1.0F, true);
        private static final int JOURNAL_TEXT = 0xFFF2D7;
        private static final int JOURNAL_BORDER = 0x63543D;
        private static final int JOURNAL_FILL = 0x1D292A;
    }

    /**
     * Tracks one active pointer: the region it was pressed on, its start point for the tap test,
     * its last seen position for computing deltas, and whether it has left the tap radius.
     */
    private static final class PointerState {
        private final Target target;
        private final int startX;
        private final int startY;
        private int x;
        private int y;
        private boolean moved;

        private PointerState(Target target, int x, int y) {
            this.target = target;
            this.x = x;
            startX = x;
            this.y = y;
            startY = y;
        }
    }

    private enum Target {
        NONE, BACKDROP, PREVIEW, DETAILS, ZOOM_OUT, RESET, ZOOM_IN, CLOSE
    }

    /**
     * Immutable geometry for one screen size and input mode, computed once in the constructor.
     * Instances are compared by identity to tie input events to the geometry that was drawn.
     */
    public static final class Layout {
        private final int width;
        private final int height;
        private final boolean mobile;
        private final Rect panel;
        private final Rect closeButton;
        private final Rect previewFrame;
        private final Rect previewArea;
        private final Rect detailsFrame;
        private final Rect detailsArea;
        private final Rect zoomOutButton;
        private final Rect resetButton;
        private final Rect zoomInButton;

        private Layout(int width, int height, boolean mobile) {
            this.width = width;
            this.height = height;
            this.mobile = mobile;
            // Compact mode stacks the preview above the details and applies to narrow but tall
            // screens. Example: 400x700 on touch gives margin 8, a panel of min(424, 384) by
            // min(536, 684), so 384x536, with pad 9 and gap 8.
            boolean compact = width < 456 && height >= 365;
            int margin = mobile ? 8 : 12;
            int maxWidth = compact ? 424 : 608;
            int panelWidth = Math.min(maxWidth, width - margin * 2);
            // The panel is capped per mode and shrinks to the screen minus margins. Example:
            // 800x600 with a mouse gives a 608x374 panel at (96, 113).
            int panelHeight = Math.min(compact ? 536 : 374, height - margin * 2);
            panel = new Rect((width - panelWidth) / 2, (height - panelHeight) / 2,
                panelWidth, panelHeight);
            int pad = panelWidth >= 480 ? 14 : 9;
            int gap = panelWidth >= 480 ? 12 : 8;
            int header = panelHeight < 300 ? 52 : 62;
            int closeSize = mobile ? 40 : 34;
            closeButton = new Rect(panel.right() - pad - closeSize,
                panel.y + (header - closeSize) / 2, closeSize, closeSize);

            int contentX = panel.x + pad;
            int contentY = panel.y + header + 1;
            int contentWidth = panel.width - pad * 2;
            int contentHeight = panel.bottom() - contentY - pad;
            // Compact mode gives the preview 56% of the height minus the gap. Otherwise the
            // preview takes 54% of the width beside the details. Example: a content width of 580
            // gives a 306 px preview and a 262 px details column.
            if (compact) {
                int previewHeight = (contentHeight - gap) * 56 / 100;
                previewFrame = new Rect(contentX, contentY, contentWidth, previewHeight);
                detailsFrame = new Rect(contentX, previewFrame.bottom() + gap, contentWidth,
                    contentHeight - previewHeight - gap);
            } else {
                int previewWidth = (contentWidth - gap) * 54 / 100;
                previewFrame = new Rect(contentX, contentY, previewWidth, contentHeight);
                detailsFrame = new Rect(previewFrame.right() + gap, contentY,
                    contentWidth - previewWidth - gap, contentHeight);
            }

            // Short previews drop the extra bottom padding so the buttons still leave room for the
            // model area.
            int buttonPad = previewFrame.height < 178 ? 0 : 16;
            int buttonY = previewFrame.bottom() - closeSize - buttonPad - 8;
            int buttonWidth = Math.min(previewFrame.width - 18, 188);
            int buttonX = previewFrame.centerX() - buttonWidth / 2;
            // Zoom tiles are square at the button size but shrink to a third of the row on narrow
            // previews. The reset button takes the remaining width between them, with 4 px gaps.
            // Example: a 188 px row gives tiles of 34 px and a reset button of 112 px.
            int tileWidth = Math.min(closeSize, (buttonWidth - 8) / 3);
            zoomOutButton = new Rect(buttonX, buttonY, tileWidth, closeSize);
            zoomInButton = new Rect(buttonX + buttonWidth - tileWidth, buttonY, tileWidth, closeSize);
            resetButton = new Rect(zoomOutButton.right() + 4, buttonY,
                zoomInButton.x - zoomOutButton.right() - 8, closeSize);
            // The model area starts below the "3D preview" label and ends 5 px above the button
            // row. Rect clamps the height to 0 when nothing fits, and drawPreviewPanel then skips
            // it.
            previewArea = new Rect(previewFrame.x + 7, previewFrame.y + 27,
                previewFrame.width - 14, buttonY - previewFrame.y - 32);
            detailsArea = new Rect(detailsFrame.x + 1, detailsFrame.y + 29,
                detailsFrame.width - 2, detailsFrame.height - 30);
        }

        /**
         * Buttons are tested before the preview area they sit on, so a press on a button is never
         * taken as a rotate drag. A point inside the panel that hits nothing returns NONE, so it
         * does not close the panel as BACKDROP does.
         */
        private Target hitTest(int x, int y) {
            if (closeButton.contains(x, y)) return Target.CLOSE;
            if (zoomOutButton.contains(x, y)) return Target.ZOOM_OUT;
            if (resetButton.contains(x, y)) return Target.RESET;
            if (zoomInButton.contains(x, y)) return Target.ZOOM_IN;
            if (previewArea.contains(x, y)) return Target.PREVIEW;
            if (detailsArea.contains(x, y)) return Target.DETAILS;
            return panel.contains(x, y) ? Target.NONE : Target.BACKDROP;
        }
    }

    private static final class Rect {
        private final int x;
        private final int y;
        private final int width;
        private final int height;

        private Rect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            // Negative sizes from tight layouts are clamped to 0, so an empty rectangle contains
            // no points.
            this.width = Math.max(0, width);
            this.height = Math.max(0, height);
        }

        private int right() { return x + width; }
        private int bottom() { return y + height; }
        private int centerX() { return x + width / 2; }
        private int centerY() { return y + height / 2; }

        private boolean contains(int pointX, int pointY) {
            // The test is half-open: right and bottom edges are excluded, so adjacent rectangles
            // never both claim a point.
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
    }

    /**
     * Holds raw guide text, which layoutContent wraps without normalizing. A null heading or body
     * would reach text.split in wrapText.
     */
    static final class GuideEntry {
        private final String heading;
        private final String body;
        private final DeferredSprite icon;

        GuideEntry(String heading, String body, DeferredSprite icon) {
            this.heading = heading;
            this.body = body;
            this.icon = icon;
        }
    }

    private static final class GuideLayout {
        private final List<String> headingLines;
        private final List<String> bodyLines;
        private final DeferredSprite icon;
        private final int iconOffset;
        private final int height;

        private GuideLayout(GuideEntry entry, Font2 title, Font2 labels, int width) {
            icon = entry.icon;
            // With an icon, text starts 35 px in (7 px margin, the 22 px icon, then space);
            // without one, it starts 8 px in. The heading is wrapped with the labels font and the
            // body with the title font, matching drawGuide.
            iconOffset = icon == null ? 8 : 35;
            int textWidth = width - iconOffset - 8;
            headingLines = wrapText(labels, entry.heading, textWidth);
            bodyLines = wrapText(title, entry.body, textWidth);
            // The height is 10 px of padding plus 14 px for each heading and body line together.
            height = 10 + (headingLines.size() + bodyLines.size()) * LINE_HEIGHT;
        }
    }

    /**
     * Holds raw label and value text. layoutContent normalizes both before wrapping.
     */
    public static final class StatPair {
        private final String label;
        private final String value;

        public StatPair(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    private static final class StatRow {
        private final List<String> labels;
        private final List<String> values;
        private final int height;

        private StatRow(List<String> labels, List<String> values) {
            this.labels = labels;
            this.values = values;
            // The row height follows the taller of its two columns, with a 26 px minimum. Example:
            // one label line and three value lines give max(26, 10 + 42) = 52.
            height = Math.max(26, 10 + Math.max(labels.size(), values.size()) * LINE_HEIGHT);
        }
    }
}
