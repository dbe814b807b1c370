/*
 * Decodes floor definitions from two opcode streams into shared static arrays: loadUnderlays reads
 * flo.dat into underlays, and loadOverlays reads flo2.dat into overlays. Each record is decoded by
 * decodeUnderlay or decodeOverlay until a zero opcode. Decoding turns 24-bit RGB values into
 * packed 16-bit HSL along two parallel paths: rgbToPackedHsl for overlay colors, and setBaseColor,
 * setJitteredColor and packHsl for underlay colors, where the jittered path adds random offsets.
 * hsvToRgb and rgbToHsv are standalone float conversions that share no state with the rest. The
 * loaders must run before the arrays are read, and clearUnderlays drops the underlay array.
 */
package com.alrevia.xyren.client.model.floor;

import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.net.ByteReader;
import java.util.Arrays;

/**
 * Floor definition, decoded either as an underlay (flo.dat) or as an overlay (flo2.dat).
 */
public class FloorDef {

    /**
     * Texture index; -1 is the constructor default and is also what overlay opcode 2 stores when
     * it reads 65535.
     */
    public int textureId;

    /**
     * Filled by loadOverlays and indexed by record position in flo2.dat; the debug dump labels
     * entry j as byteId j + 1. The array is kept across loads and is only ever grown, never
     * shrunk.
     */
    public static FloorDef[] overlays;

    /**
     * Set only by overlay opcode 12; false by default.
     */
    protected boolean hasShadow;

    /**
     * Overlay opcode 13 stores the value from readRgb here as it is, without the HSL conversion
     * that opcodes 1 and 7 apply.
     */
    protected int shadowColor;

    /**
     * Packed HSL of the overlay's main color from opcode 1, or -1 when that color is 0xff00ff (see
     * encodeHsl); it stays 0 if the opcode is absent.
     */
    public int hslColor;

    /**
     * Filled by loadUnderlays and indexed by record position in flo.dat; every call replaces it
     * with a new array.
     */
    public static FloorDef[] underlays;

    public int fallbackColor;

    /**
     * Saturation and lightness are levels from 0 to 255, written by setBaseColor when underlay
     * opcode 1 is read.
     */
    public int saturation;

    public int lightness;

    /**
     * Never below 1; see the chroma formula in setBaseColor.
     */
    public int chroma;

    /**
     * The base fields mirror hue, saturation, lightness, hueChroma and chroma but are written by
     * setJitteredColor. Underlay opcode 7 restores their earlier values after its call.
     */
    public int baseHue;

    public int baseSaturation;

    public int baseLightness;

    public int baseHueShift;

    public int baseChroma;

    /**
     * Packed HSL of the last jittered color; it can differ between two loads of the same data.
     */
    public int randomHsl;

    /**
     * Overlay opcode 7 color in packed HSL, or -1 for 0xff00ff.
     */
    public int secondaryHsl;

    /**
     * Default 64; overlay opcode 14 stores four times the value it reads.
     */
    protected int blendSize;

    protected boolean blendEnabled;

    protected int blendDepth;

    protected int blendOpacity;

    public int hue;

    /**
     * Default 512; overlay opcode 9 stores four times the value it reads, so a value of 128
     * reproduces the default.
     */
    protected int scale;

    public int hueChroma;

    public boolean recolorable;

    /**
     * Packed hue, saturation and lightness produced by packHsl in setBaseColor.
     */
    public int packedHsl;

    public int scaleValue;

    public boolean flagged;

    /**
     * Cleared by overlay opcode 5; the debug dump prints its negation as hideUnderlay.
     */
    protected boolean showUnderlay;

    /**
     * sourceColor, tintColor and color hold the raw readColor values from underlay opcodes 7, 4
     * and 1.
     */
    public int sourceColor;

    public int tintColor;

    public int color;

    /**
     * Only the loaders create instances. These are the values that remain when a record lacks the
     * matching opcode. secondaryHsl is assigned twice and ends at 0.
     */
    private FloorDef() {
        this.recolorable = true;
        this.fallbackColor = -1;
        this.secondaryHsl = -1;
        this.blendSize = 64;
        this.blendEnabled = true;
        this.blendDepth = 8;
        this.blendOpacity = 127;
        this.textureId = -1;
        this.hasShadow = false;
        this.shadowColor = 1190717;
        this.hslColor = 0;
        this.secondaryHsl = 0;
        this.scale = 512;
        this.showUnderlay = true;
    }

    /**
     * Reads the record count, then builds one new FloorDef per record and decodes it, so records
     * must follow one another, each ended by its zero opcode. Any previous underlays array is
     * discarded.
     */
    public static void loadUnderlays(StreamLoader streamLoader) {
        ByteReader buffer = new ByteReader(streamLoader.getByName("flo.dat"));
        int count = buffer.readCount();
        FloorDef.underlays = new FloorDef[count];
        for (int j = 0; j != count; j++) {
            FloorDef.underlays[j] = new FloorDef();
            FloorDef.underlays[j].decodeUnderlay(buffer);
        }
    }

    /**
     * Unlike loadUnderlays, this reuses the existing array and its objects. A shorter array is
     * grown with Arrays.copyOf, a longer one keeps its extra entries, and existing defs are
     * decoded again in place. Because decodeOverlay sets only the fields whose opcodes it meets, a
     * value from an earlier load survives when the new record omits that opcode.
     */
    public static void loadOverlays(StreamLoader streamLoader) {
        ByteReader buffer = new ByteReader(streamLoader.getByName("flo2.dat"));
        int count = buffer.readCount();
        if (FloorDef.overlays == null) {
            FloorDef.overlays = new FloorDef[count];
        } else if (FloorDef.overlays.length < count) {
            FloorDef.overlays = Arrays.copyOf(FloorDef.overlays, count);
        }

        for (int j = 0; j < count; j++) {
            if (FloorDef.overlays[j] == null) {
                FloorDef.overlays[j] = new FloorDef();
            }
            FloorDef.overlays[j].decodeOverlay(buffer);
        }

        // Debug dump of overlay definitions, enabled by the xyren.dumpOverlays system property
        if (System.getProperty("xyren.dumpOverlays") != null) {
            // Printed when the property is set to any value; it runs after every record is
            // decoded, so it shows the final state.
            System.out.println("[OverlayDump] count=" + count + " (byteId=index+1)");
            for (int j = 0; j < count; j++) {
                FloorDef od = FloorDef.overlays[j];
                System.out.println("[OverlayDump] byteId=" + (j + 1)
                        + " tex=" + od.textureId
                        + " colorHSL=" + od.hslColor
                        + " secondaryHSL=" + od.secondaryHsl
                        + " hideUnderlay=" + (!od.showUnderlay));
            }
        }
    }

    /**
     * Converts hue, saturation and value, each expected in 0 to 1, to 0xRRGGBB. Only the hue's
     * fractional part is kept, so 1.25 acts as 0.25 and -0.25 as 0.75; that fraction is scaled to
     * a sextant from 0 to 5, which picks the channel order. Example: hue 0.5, saturation 1, value
     * 1 gives h 3, f 0, p 0 and q 1, so case 3 returns r 0, g 255, b 255, which is 0x00FFFF.
     */
    public static int hsvToRgb(final float hue, final float saturation, final float value) {
        int r = 0;
        int g = 0;
        int b = 0;
        // Zero saturation means grey: all three channels equal the value scaled to 0 to 255,
        // rounded by adding 0.5 before truncation.
        if (saturation == 0.0F) {
            final int I = (int) (value * 255.0F + 0.5F);
            b = I;
            r = I;
            g = I;
        } else {
            float h = (hue - (float) Math.floor(hue)) * 6F;
            float f = h - (float) Math.floor(h);
            float p = value * (1F - saturation);
            float q = value * (1F - saturation * f);
            float t = value * (1F - saturation * (1F - f));
            switch ((int) h) {
                case 0: {
                    r = (int) (value * 255F + 0.5F);
                    g = (int) (t * 255F + 0.5F);
                    b = (int) (p * 255F + 0.5F);
                    break;
                }

                case 1: {
                    r = (int) (q * 255F + 0.5F);
                    g = (int) (value * 255F + 0.5F);
                    b = (int) (p * 255F + 0.5F);
                    break;
                }

                case 2: {
                    r = (int) (p * 255F + 0.5F);
                    g = (int) (value * 255F + 0.5F);
                    b = (int) (t * 255F + 0.5F);
                    break;
                }

                case 3: {
                    r = (int) (p * 255F + 0.5F);
                    g = (int) (q * 255F + 0.5F);
                    b = (int) (value * 255F + 0.5F);
                    break;
                }

                case 4: {
                    r = (int) (t * 255F + 0.5F);
                    g = (int) (p * 255F + 0.5F);
                    b = (int) (value * 255F + 0.5F);
                    break;
                }

                case 5: {
                    r = (int) (value * 255F + 0.5F);
                    g = (int) (p * 255F + 0.5F);
                    b = (int) (q * 255F + 0.5F);
                    break;
                }
            }
        }
        return r << 16 | g << 8 | b << 0;
    }

    /**
     * Inverse of hsvToRgb for channels 0 to 255. It writes hue, saturation and value into hsv[0],
     * hsv[1] and hsv[2], each 0 to 1, so the array needs at least three slots. Black (max 0) gives
     * saturation 0 and hue 0, which avoids a division by zero. Example: (0, 255, 255) has redc 1
     * and greenc and bluec 0; green is the max, so h is (2 + 1 - 0) / 6 = 0.5.
     */
    public static void rgbToHsv(int r, int g, int b, float[] hsv) {
        int max = r > g ? r : g;
        if (b > max) {
            max = b;
        }

        int min = r < g ? r : g;
        if (b < min) {
            min = b;
        }

        float fMax = max / 255F;
        float s;
        if (max != 0) {
            s = (max - min) / ((float) max);
        } else {
            s = 0F;
        }
        float h;
        if (s == 0.0F) {
            h = 0.0F;
        } else {
            float redc = ((float) (max - r)) / (max - min);
            float greenc = ((float) (max - g)) / (max - min);
            float bluec = ((float) (max - b)) / (max - min);
            if (r == max) {
                h = bluec - greenc;
            } else
            if (g == max) {
                h = 2F + redc - bluec;
            } else {
                h = 4F + greenc - redc;
            }
            h /= 6F;
            // A red-max color with more blue than green gives a negative h, and adding 1 wraps it:
            // (255, 0, 128) gives about -0.084 and then 0.916.
            if (h < 0.0F) {
                h++;
            }
        }
        hsv[0] = h;
        hsv[1] = s;
        hsv[2] = fMax;
    }

    /**
     * Reads opcode-tagged fields until opcode 0 and changes only the fields whose opcodes appear.
     * Opcodes 1 and 7 go through encodeHsl, and opcodes 5, 10 and 12 are flags with no data.
     */
    public void decodeOverlay(ByteReader buffer) {
        while (true) {
            int opcode = buffer.readUnsigned();
            if (opcode == 0) break;
            if (opcode == 1) {
                this.hslColor = encodeHsl(buffer.readRgb());
                continue;
            }
            if (opcode == 2) {
                this.textureId = buffer.readUnsigned();
                // Opcode 2 turns 65535 into -1; opcode 3 stores its value as read, with no such
                // mapping.
                if (this.textureId == 65535) {
                    this.textureId = -1;
                }
                continue;
            }
            if (opcode == 3) {
                this.textureId = buffer.readUnsignedShort();
                continue;
            }
            if (opcode == 5) {
                this.showUnderlay = false;
                continue;
            }
            if (opcode == 7) {
                this.secondaryHsl = encodeHsl(buffer.readRgb());
            } else if (opcode == 8) {
                // opcode 8 carries no data
            } else if (opcode == 9) {
                this.scale = buffer.readUnsignedShort() << 2;
            } else if (opcode == 10) {
                this.blendEnabled = false;
            } else if (opcode == 11) {
                this.blendDepth = buffer.readUnsigned();
            } else if (opcode == 12) {
                this.hasShadow = true;
            } else if (opcode == 13) {
                this.shadowColor = buffer.readRgb();
            } else if (opcode == 14) {
                this.blendSize = buffer.readUnsigned() << 2;
            } else if (opcode == 16) {
                this.blendOpacity = buffer.readUnsigned();
            } else {
                // An unrecognized opcode is only logged and no data is skipped for it, so the next
                // value read is taken as an opcode.
                System.out.println("[FloorDef: Overlay] Unknown opcode: " + opcode);
            }
        }
    }

    /**
     * Maps the single value 0xff00ff to -1 and converts every other RGB value to packed HSL.
     */
    private static int encodeHsl(int hslValue) {
        if (hslValue != 0xff00ff) {
            return rgbToPackedHsl(hslValue);
        }
        return -1;
    }

    /**
     * RGB to HSL conversion packed into 16 bits: hue in the top 6 bits, saturation in the middle 3
     * and lightness in the low 7. Channels are divided by 256, so they stay below 1. Example:
     * 0xFF0000 gives channels 0.996, 0 and 0 and luminance 0.498, so saturation is 1 and hue 0.
     * The levels are hue 0, saturation 255 after clamping 256, and lightness 127, so the result is
     * (7 << 7) + 63 = 959.
     */
    private static int rgbToPackedHsl(int hslValue) {
        double d1 = (double) (hslValue >>> 16 & 0xff) / 256D;
        double d2 = (double) (hslValue >>> 8 & 0xff) / 256D;
        double d3 = (double) (hslValue & 0xff) / 256D;

        double minChannel = d1;
        if (minChannel > d2) {
            minChannel = d2;
        }
        if (minChannel > d3) {
            minChannel = d3;
        }

        double maxChannel = d1;
        if (d2 > maxChannel) {
            maxChannel = d2;
        }
        if (d3 > maxChannel) {
            maxChannel = d3;
        }

        double hue = 0.0D;
        double saturation = 0.0D;
        double luminance = (minChannel + maxChannel) / 2D;

        if (minChannel != maxChannel) {
            if (luminance < 0.5D) {
                saturation = (maxChannel - minChannel) / (maxChannel + minChannel);
            }
            if (luminance >= 0.5D) {
                saturation = (maxChannel - minChannel) / (2D - maxChannel - minChannel);
            }
            if (d1 == maxChannel) {
                hue = (d2 - d3) / (maxChannel - minChannel);
            } else if (d2 == maxChannel) {
                hue = 2D + (d3 - d1) / (maxChannel - minChannel);
            } else if (d3 == maxChannel) {
                hue = 4D + (d1 - d2) / (maxChannel - minChannel);
            }
        }
        hue /= 6D;

        int hueLevel = (int) (hue * 256D);
        int saturationLevel = (int) (saturation * 256D);
        int luminanceLevel = (int) (luminance * 256D);

        if (saturationLevel < 0) {
            saturationLevel = 0;
        } else if (saturationLevel > 255) {
            saturationLevel = 255;
        }
        if (luminanceLevel < 0) {
            luminanceLevel = 0;
        } else if (luminanceLevel > 255) {
            luminanceLevel = 255;
        }

        // Brighter colors keep fewer saturation bits, and only the first threshold that matches
        // applies. Example: lightness 230 shifts saturation right by 3, so 255 becomes 31, which
        // packs to 0.
        if (luminanceLevel > 242) {
            saturationLevel >>= 4;
        } else if (luminanceLevel > 217) {
            saturationLevel >>= 3;
        } else if (luminanceLevel > 192) {
            saturationLevel >>= 2;
        } else if (luminanceLevel > 179) {
            saturationLevel >>= 1;
        }

        // A red-max color with more blue than green leaves the hue level negative, and the mask
        // wraps it, so -25 becomes 231; setBaseColor clamps such a hue to 0 instead.
        int hash = (hueLevel & 0xff) >> 2 << 10;
        hash += (saturationLevel >> 5) << 7;
        hash += luminanceLevel >> 1;
        return hash;
    }

    /**
     * The same opcode-until-0 loop as decodeOverlay, but read through readCode and readColor.
     * Opcode 1 sets color and everything setBaseColor derives from it. Opcode 4 sets tintColor,
     * the base fields and randomHsl. Opcodes 2 and 6 read a value and discard it.
     */
    public void decodeUnderlay(ByteReader buffer) {
        while (true) {
            int opcode = buffer.readCode();
            if (opcode == 0) {
                break;
            }
            if (opcode == 1) {
                this.color = buffer.readColor();
                this.setBaseColor(this.color);
            } else if (opcode == 2) {
                buffer.readCode();
            } else if (opcode == 3) {
                // opcode 3 carries no data
            } else if (opcode == 4) {
                this.tintColor = buffer.readColor();
                this.setJitteredColor(this.tintColor);
            } else if (opcode == 5) {
                this.recolorable = false;
            } else if (opcode == 6) {
                buffer.readString();
            } else if (opcode == 7) {
                // setJitteredColor overwrites all five base fields as well as randomHsl. Saving
                // and restoring them means opcode 7 changes only sourceColor and randomHsl, so
                // base values from an earlier opcode 4 survive.
                int savedHue = this.baseHue;
                int savedSaturation = this.baseSaturation;
                int savedLightness = this.baseLightness;
                int savedHueShift = this.baseHueShift;
                int savedChroma = this.baseChroma;
                this.sourceColor = buffer.readColor();
                this.setJitteredColor(this.sourceColor);
                this.baseHue = savedHue;
                this.baseSaturation = savedSaturation;
                this.baseLightness = savedLightness;
                this.baseHueShift = savedHueShift;
                this.baseChroma = savedChroma;
            } else {
                // As in decodeOverlay, nothing is skipped for an unrecognized code.
                System.out.println("Error unrecognized flo config code: " + opcode);
            }
        }
    }

    /**
     * Converts 0xRRGGBB to HSL as rgbToPackedHsl does, but keeps the parts. The hue level is
     * stored unclamped, saturation and lightness are clamped to 0 to 255, and hueChroma is the
     * fractional hue times chroma. packedHsl uses a hue clamped to 0 to 255 and goes through
     * packHsl, whose saturation thresholds differ from those in rgbToPackedHsl.
     */
    private void setBaseColor(int rgb) {
        double normRed = (double) ((rgb >> 16) & 0xFF) / 256;
        double normGreen = (double) ((rgb >> 8) & 0xFF) / 256;
        double normBlue = (double) (rgb & 0xFF) / 256;
        double chromaMin = normRed;
        if (normGreen < chromaMin) {
            chromaMin = normGreen;
        }
        if (normBlue < chromaMin) {
            chromaMin = normBlue;
        }
        double chromaMax = normRed;
        if (normGreen > chromaMax) {
            chromaMax = normGreen;
        }
        if (normBlue > chromaMax) {
            chromaMax = normBlue;
        }
        double hue = 0D;
        double saturation = 0D;
        double luminance = (chromaMin + chromaMax) / 2D;
        if (chromaMin != chromaMax) {
            if (luminance < 0.5D) {
                saturation = (chromaMax - chromaMin) / (chromaMax + chromaMin);
            }
            if (luminance >= 0.5D) {
                saturation = (chromaMax - chromaMin) / (2D - chromaMax - chromaMin);
            }
            if (normRed == chromaMax) {
                hue = (normGreen - normBlue) / (chromaMax - chromaMin);
            } else if (normGreen == chromaMax) {
                hue = 2D + (normBlue - normRed) / (chromaMax - chromaMin);
            } else if (normBlue == chromaMax) {
                hue = 4D + (normRed - normGreen) / (chromaMax - chromaMin);
            }
        }
        hue = hue / 6D;
        this.hue = (int) (hue * 256D);
        this.saturation = (int) (saturation * 256D);
        this.lightness = (int) (luminance * 256D);
        if (this.saturation < 0) {
            this.saturation = 0;
        } else if (this.saturation > 255) {
            this.saturation = 255;
        }
        if (this.lightness < 0) {
            this.lightness = 0;
        } else if (this.lightness > 255) {
            this.lightness = 255;
        }
        // Chroma is luminance times saturation times 512, with luminance measured from the nearer
        // end of its range. It has a floor of 1, so a grey with saturation 0 gets 1. Example:
        // luminance 0.25 and saturation 0.5 give 64.
        if (luminance > 0.5D) {
            this.chroma = (int) ((1.0D - luminance) * saturation * 512D);
        } else {
            this.chroma = (int) (luminance * saturation * 512D);
        }
        if (this.chroma < 1) {
            this.chroma = 1;
        }
        this.hueChroma = (int) (hue * this.chroma);
        int h = this.hue;
        if (h < 0) {
            h = 0;
        } else if (h > 255) {
            h = 255;
        }
        int s = this.saturation;
        if (s < 0) {
            s = 0;
        } else if (s > 255) {
            s = 255;
        }
        int l = this.lightness;
        if (l < 0) {
            l = 0;
        } else if (l > 255) {
            l = 255;
        }
        this.packedHsl = packHsl(h, s, l);
    }

    /**
     * Packs h, s and l, each 0 to 255, into the same 16-bit layout as rgbToPackedHsl. Saturation
     * halves once for each threshold passed, so the halvings add up. Example: h 0, s 255, l 200
     * passes 179 and 192, so s becomes 63, and the result is (63 / 32 << 7) + 100 = 228.
     */
    private int packHsl(int h, int s, int l) {
        if (l > 179) {
            s /= 2;
        }
        if (l > 192) {
            s /= 2;
        }
        if (l > 217) {
            s /= 2;
        }
        if (l > 243) {
            s /= 2;
        }
        return (h / 4 << 10) + (s / 32 << 7) + (l / 2);
    }

    /**
     * After this, underlays stays null until loadUnderlays runs again; overlays is unaffected.
     */
    public static void clearUnderlays() {
        underlays = null;
    }

    /**
     * Repeats setBaseColor's conversion but writes the base fields instead. It then uses
     * Math.random to offset the hue by -8 to 7 and saturation and lightness each by -24 to 23,
     * clamps each to 0 to 255 and packs them into randomHsl. The result varies from run to run;
     * for example, a base lightness of 10 with offset -24 clamps to 0.
     */
    private void setJitteredColor(int rgb) {
        double normRed = (double) ((rgb >> 16) & 0xFF) / 256;
        double normGreen = (double) ((rgb >> 8) & 0xFF) / 256;
        double normBlue = (double) (rgb & 0xFF) / 256;
        double chromaMin = normRed;
        if (normGreen < chromaMin) {
            chromaMin = normGreen;
        }
        if (normBlue < chromaMin) {
            chromaMin = normBlue;
        }
        double chromaMax = normRed;
        if (normGreen > chromaMax) {
            chromaMax = normGreen;
        }
        if (normBlue > chromaMax) {
            chromaMax = normBlue;
        }
        double hue = 0D;
        double saturation = 0D;
        double luminance = (chromaMin + chromaMax) / 2D;
        if (chromaMin != chromaMax) {
            if (luminance < 0.5D) {
                saturation = (chromaMax - chromaMin) / (chromaMax + chromaMin);
            }
            if (luminance >= 0.5D) {
                saturation = (chromaMax - chromaMin) / (2D - chromaMax - chromaMin);
            }
            if (normRed == chromaMax) {
                hue = (normGreen - normBlue) / (chromaMax - chromaMin);
            } else if (normGreen == chromaMax) {
                hue = 2D + (normBlue - normRed) / (chromaMax - chromaMin);
            } else if (normBlue == chromaMax) {
                hue = 4D + (normRed - normGreen) / (chromaMax - chromaMin);
            }
        }
        hue = hue / 6D;
        this.baseHue = (int) (hue * 256D);
        this.baseSaturation = (int) (saturation * 256D);
        this.baseLightness = (int) (luminance * 256D);
        if (this.baseSaturation < 0) {
            this.baseSaturation = 0;
        } else if (this.baseSaturation > 255) {
            this.baseSaturation = 255;
        }
        if (this.baseLightness < 0) {
            this.baseLightness = 0;
        } else if (this.baseLightness > 255) {
            this.baseLightness = 255;
        }
        if (luminance > 0.5D) {
            this.baseChroma = (int) ((1.0D - luminance) * saturation * 512D);
        } else {
            this.baseChroma = (int) (luminance * saturation * 512D);
        }
        if (this.baseChroma < 1) {
            this.baseChroma = 1;
        }
        this.baseHueShift = (int) (hue * this.baseChroma);
        int h = this.baseHue + (int) (Math.random() * 16D) - 8;
        if (h < 0) {
            h = 0;
        } else if (h > 255) {
            h = 255;
        }
        int s = this.baseSaturation + (int) (Math.random() * 48D) - 24;
        if (s < 0) {
            s = 0;
        } else if (s > 255) {
            s = 255;
        }
        int l = this.baseLightness + (int) (Math.random() * 48D) - 24;
        if (l < 0) {
            l = 0;
        } else if (l > 255) {
            l = 255;
        }
        this.randomHsl = packHsl(h, s, l);
    }
}
