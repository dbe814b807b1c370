/*
 * Binds each present widget in a post-link runtime's 65,535-slot table to one of four supplied
 * fonts, and exposes the result as dense per-slot vectors plus a key=value report. create first
 * checks the runtime (pinned archive digest, synthesis applied) and the font array. It then walks
 * every slot, mapping raw values 1–4 to font indexes 0–3, and checks the tallies against fixed
 * expected totals. Finally it hashes the runtime report and the per-slot state before building the
 * instance. Slot lookups pass through a bounds check. The Font2 objects are shared with the
 * caller, while the arrays belong to the instance.
 */
package com.alrevia.xyren.client.io.xyren;

import com.alrevia.xyren.client.h.Font2;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Dense, read-only XYREN widget-font sidecar. It borrows the supplied fonts and writes only its own vectors.
 */
public final class XyrenWidgetFontBindings {
    private static final String schemaId = "widget22-font-bindings-v1";
    private static final int fontCount = 4;
    private static final int boundTotal = 11977;
    /**
     * Expected number of bindings per raw font value 1–4. These sum to boundTotal
     * (2237+7910+371+1459 = 11977), and checkTotals compares them element-wise.
     */
    private static final int[] expectedRawCounts = new int[] { 2237, 7910, 371, 1459 };
    /**
     * The three per-type totals also sum to boundTotal (11966+8+3 = 11977), so a bound widget of
     * any other type makes checkTotals fail.
     */
    private static final int type4Total = 11966;
    private static final int type7Total = 8;
    private static final int type14Total = 3;

    private final XyrenWidgetPostLinkRuntime runtime;
    private final Font2[] fonts, widgetFonts;
    /**
     * Per-slot font index 0–3, or -1 for an empty or unbound slot; a byte is enough because there
     * are only four fonts.
     */
    private final byte[] fontIndexes;
    private final int[] rawFontCounts;
    private final String runtimeReportSha, bindingStateSha, report;

    public final int sidecarSlots, presentWidgets, unboundPresentWidgets, emptySlots;
    public final int boundWidgets, type4Bindings, type7Bindings, type14Bindings;

    private XyrenWidgetFontBindings(XyrenWidgetPostLinkRuntime runtime, Font2[] orderedFonts,
            Font2[] widgetFonts, byte[] fontIndexes, int[] rawFontCounts, int presentWidgets,
            int boundWidgets, int type4Bindings, int type7Bindings, int type14Bindings,
            String runtimeReportSha, String bindingStateSha) {
        // runtime must be assigned before buildReport runs at the end, because the report reads
        // the generation digest through it.
        this.runtime = runtime;
        this.fonts = orderedFonts.clone();
        this.widgetFonts = widgetFonts;
        this.fontIndexes = fontIndexes;
        this.rawFontCounts = rawFontCounts.clone();
        this.runtimeReportSha = runtimeReportSha;
        this.bindingStateSha = bindingStateSha;
        this.sidecarSlots = widgetFonts.length;
        this.presentWidgets = presentWidgets;
        // Present widgets whose raw font value was 0.
        this.unboundPresentWidgets = presentWidgets - boundWidgets;
        // Null slots in the table, e.g. 65535 slots with 20000 present gives 45535.
        this.emptySlots = widgetFonts.length - presentWidgets;
        this.boundWidgets = boundWidgets;
        this.type4Bindings = type4Bindings;
        this.type7Bindings = type7Bindings;
        this.type14Bindings = type14Bindings;
        this.report = buildReport();
    }

    public static XyrenWidgetFontBindings create(XyrenWidgetPostLinkRuntime runtime,
            Font2[] rawCacheFonts) throws BindingException {
        validateRuntime(runtime);
        Font2[] fonts = validateFonts(rawCacheFonts);
        // Validation happens before the table is touched, so getTable() is known to be non-null
        // here.
        WidgetDefinition[] widgets = runtime.getTable().slots();
        if (widgets.length != 65_535)
            throw new BindingException("XYREN font sidecar slot count " + widgets.length + " != " + 65_535);

        Font2[] widgetFonts = new Font2[65_535];
        byte[] fontIndexes = new byte[65_535];
        // Marks every slot unbound up front, so only slots assigned in the loop hold an index of
        // 0–3.
        Arrays.fill(fontIndexes, (byte)-1);
        int[] rawFontCounts = new int[fontCount];
        int presentWidgets = 0, boundWidgets = 0, type4 = 0, type7 = 0, type14 = 0;
        for (int slot = 0; slot < widgets.length; slot++) {
            WidgetDefinition def = widgets[slot];
            if (def == null)
                continue;
            presentWidgets++;
            // The raw font value is read from the definition's actionCount field.
            int raw = def.actionCount;
            // a raw font value of 0 leaves the widget unbound
            if (raw == 0)
                continue;
            if (raw < 1 || raw > fontCount)
                throw new BindingException("unsupported XYREN raw font value " + raw + " at widget slot " + slot);
            // Raw values are 1-based: raw 3 selects index 2, the third supplied font, and adds to
            // rawFontCounts[2].
            int fontIndex = raw - 1;
            widgetFonts[slot] = fonts[fontIndex];
            fontIndexes[slot] = (byte)fontIndex;
            rawFontCounts[fontIndex]++;
            boundWidgets++;
            // Widgets of other types are still bound and counted in boundWidgets, but they match
            // no case here.
            switch (def.widgetType) {
                case 4 -> type4++;
                case 7 -> type7++;
                case 14 -> type14++;
            }
        }
        // Runs after the full walk, so any mismatch rejects the whole table rather than returning
        // a partial binding.
        checkTotals(boundWidgets, rawFontCounts, type4, type7, type14);
        String runtimeReportSha = sha256Hex(runtime.getReport().getBytes(StandardCharsets.UTF_8));
        String bindingStateSha = computeBindingStateSha(runtime, widgets, fontIndexes, runtimeReportSha);
        return new XyrenWidgetFontBindings(runtime, fonts, widgetFonts, fontIndexes,
                rawFontCounts, presentWidgets, boundWidgets, type4, type7, type14,
                runtimeReportSha, bindingStateSha);
    }

    /**
     * Returns null for slots that are empty or unbound.
     */
    public Font2 fontFor(int widgetSlot) { return widgetFonts[checkedSlot(widgetSlot)]; }
    /**
     * The byte widens with sign extension, so an unbound slot yields -1 rather than 255.
     */
    public int fontIndexOf(int widgetSlot) { return fontIndexes[checkedSlot(widgetSlot)]; }
    public boolean isBound(int widgetSlot) { return fontIndexOf(widgetSlot) >= 0; }
    /**
     * Returns a copy of the array so callers cannot reorder the instance's fonts; the Font2
     * objects themselves are shared.
     */
    public Font2[] getFonts() { return fonts.clone(); }
    /**
     * Takes the 1-based raw value; anything outside 1–4, including 0, reports 0.
     */
    public int rawFontCount(int rawValue) {
        return rawValue >= 1 && rawValue <= fontCount ? rawFontCounts[rawValue - 1] : 0;
    }
    public int bindingsForType(int widgetType) {
        return widgetType == 4 ? type4Bindings
                : widgetType == 7 ? type7Bindings : widgetType == 14 ? type14Bindings : 0;
    }
    public String getGenerationSha() { return runtime.getMergedArchiveSha256(); }
    public String getRuntimeReportSha() { return runtimeReportSha; }
    public String getBindingStateSha() { return bindingStateSha; }
    public String getReport() { return report; }
    /**
     * Compares by identity, not equality, so only the exact runtime object passed to create
     * matches.
     */
    public boolean isFromRuntime(XyrenWidgetPostLinkRuntime candidate) { return runtime == candidate; }

    private int checkedSlot(int widgetSlot) {
        if (widgetSlot < 0 || widgetSlot >= widgetFonts.length)
            throw new IndexOutOfBoundsException("XYREN font sidecar widget slot " + widgetSlot);
        return widgetSlot;
    }

    private String buildReport() {
        StringBuilder sb = new StringBuilder(768);
        appendLine(sb, "schema", schemaId);
        appendLine(sb, "sourceGenerationSha256", getGenerationSha());
        appendLine(sb, "sourceRuntimeReportSha256", runtimeReportSha);
        appendLine(sb, "sidecarSlots", sidecarSlots);
        appendLine(sb, "presentWidgets", presentWidgets);
        appendLine(sb, "unboundPresentWidgets", unboundPresentWidgets);
        appendLine(sb, "emptySlots", emptySlots);
        appendLine(sb, "boundWidgets", boundWidgets);
        appendLine(sb, "rawFontCounts", Arrays.toString(rawFontCounts));
        appendLine(sb, "type4Bindings", type4Bindings);
        appendLine(sb, "type7Bindings", type7Bindings);
        appendLine(sb, "type14Bindings", type14Bindings);
        appendLine(sb, "bindingStateSha256", bindingStateSha);
        appendLine(sb, "borrowedFontReferences", true);
        appendLine(sb, "activationEligible", false);
        return sb.toString();
    }

    private static void validateRuntime(XyrenWidgetPostLinkRuntime runtime) throws BindingException {
        if (runtime == null)
            throw new BindingException("XYREN post-link runtime is null");
        // The runtime's merged archive digest must equal this pinned SHA-256 hex value, or
        // creation stops.
        String expected = "fb105aa4c9c6be468407d8058af914dadbbbf70cef19b10c948cb849aa3856cc";
        if (!expected.equals(runtime.getMergedArchiveSha256()))
            throw new BindingException("XYREN font sidecar generation changed: "
                    + runtime.getMergedArchiveSha256());
        if (runtime.getTable() == null || !runtime.getTable().isSynthesisApplied())
            throw new BindingException("XYREN font sidecar requires applied post-link runtime state");
    }

    private static Font2[] validateFonts(Font2[] rawCacheFonts) throws BindingException {
        // Order matters because raw value n binds to element n-1.
        if (rawCacheFonts == null || rawCacheFonts.length != fontCount)
            throw new BindingException("expected exactly four fonts ordered p11,p12,b12,q8");
        // Copying before the null checks means later changes to the caller's array cannot affect
        // the validated fonts.
        Font2[] copy = rawCacheFonts.clone();
        for (int i = 0; i < copy.length; i++)
            if (copy[i] == null)
                throw new BindingException("null XYREN font at index " + i + " (expected p11,p12,b12,q8)");
        return copy;
    }

    private static void checkTotals(int bound, int[] raw, int type4, int type7, int type14)
            throws BindingException {
        // The last clause ensures every bound widget has type 4, 7 or 14.
        if (bound != boundTotal || !Arrays.equals(raw, expectedRawCounts)
                || type4 != type4Total || type7 != type7Total || type14 != type14Total
                || type4 + type7 + type14 != bound) {
            throw new BindingException("XYREN font binding totals mismatch: bound=" + bound
                    + ", raw=" + Arrays.toString(raw) + ", types={4=" + type4 + ",7=" + type7
                    + ",14=" + type14 + "}");
        }
    }

    private static String computeBindingStateSha(XyrenWidgetPostLinkRuntime runtime,
            WidgetDefinition[] widgets, byte[] fontIndexes, String runtimeReportSha)
            throws BindingException {
        MessageDigest digest = newSha256Digest();
        // Each string is length-prefixed, so adjacent values cannot run together into the same
        // byte stream.
        updateString(digest, schemaId);
        updateString(digest, runtime.getMergedArchiveSha256());
        updateString(digest, runtimeReportSha);
        updateInt(digest, widgets.length);
        for (int slot = 0; slot < widgets.length; slot++) {
            WidgetDefinition def = widgets[slot];
            // The slot number and a 0/1 presence marker are hashed for every slot, so an empty
            // slot and a present one with zero fields produce different digests.
            updateInt(digest, slot);
            if (def == null) {
                digest.update((byte)0);
                continue;
            }
            digest.update((byte)1);
            updateInt(digest, def.parentId);
            updateInt(digest, def.widgetType);
            updateInt(digest, def.actionCount);
            // Hashing the derived index alongside actionCount covers both the source value and the
            // binding result.
            digest.update(fontIndexes[slot]);
        }
        return toHex(digest.digest());
    }

    private static String sha256Hex(byte[] bytes) throws BindingException {
        return toHex(newSha256Digest().digest(bytes));
    }
    private static MessageDigest newSha256Digest() throws BindingException {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException unavailable) {
            throw new BindingException("SHA-256 unavailable", unavailable);
        }
    }
    private static void updateString(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The UTF-8 byte length, not the character count, is what prefixes the bytes.
        updateInt(digest, bytes.length);
        digest.update(bytes);
    }
    private static void updateInt(MessageDigest digest, int value) {
        // Big-endian order: 65535 is fed as 00 00 FF FF.
        digest.update((byte)(value >>> 24));
        digest.update((byte)(value >>> 16));
        digest.update((byte)(value >>> 8));
        digest.update((byte)value);
    }
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask after the unsigned shift clears sign bits from the widened byte, so 0xAB
            // gives the digits a and b in lowercase.
            sb.append(Character.forDigit((b >>> 4) & 0x0F, 16));
            sb.append(Character.forDigit(b & 0x0F, 16));
        }
        return sb.toString();
    }
    private static void appendLine(StringBuilder sb, String key, Object value) {
        // Object value lets ints, booleans and strings share one formatter through
        // StringBuilder.append.
        sb.append(key).append('=').append(value).append('\n');
    }

    /**
     * Extends IOException, so callers that already handle I/O failures also catch binding
     * failures.
     */
    public static final class BindingException extends IOException {
        private static final long serialVersionUID = 1L;
        BindingException(String message) { super(message); }
        BindingException(String message, Throwable cause) { super(message, cause); }
    }
}
