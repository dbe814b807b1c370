package com.alrevia.xyren.client.io.xyren;

import com.alrevia.xyren.client.h.Font2;
import com.alrevia.xyren.client.model.Widget;
import com.alrevia.xyren.client.model.image.DeferredSprite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class XyrenWidgetExtensionArchive {

   private static final int MAGIC = 0x58595731;
   private static final int FORMAT_VERSION = 1;
   private static final int MAX_COMPRESSED_SIZE = 512 * 1024;
   private static final int MAX_PAYLOAD_SIZE = 4 * 1024 * 1024;
   private static final String RESOURCE_PATH = "/xyren-widget-extension-v1.gz";
   private static final int COMPRESSED_LENGTH = 10561;
   private static final String EXPECTED_SHA256 = "5f44a0ef40a614cd2efd8bda748c694e8dfb832410077b209c84d94905ad73c8";
   // Inclusive widget slot ranges stored in the archive.
   private static final int[][] SLOT_RANGES = {
      {40300, 40429}, {49400, 49609}, {49920, 49929},
      {50000, 50019}, {54800, 54805}, {54810, 54815},
      {56500, 56843}, {58000, 58499}
   };

   private XyrenWidgetExtensionArchive() {}

   public static Widget[] loadWidgets(Font2[] fonts) throws IOException {
      byte[] payload = gunzip(readVerifiedArchive());
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
      if (in.readInt() != MAGIC || in.readUnsignedShort() != FORMAT_VERSION) {
         throw new IOException("Xyren widget extension header mismatch");
      }
      int recordCount = in.readUnsignedShort();
      Widget[] widgets = new Widget[65535];
      Map<String, DeferredSprite> spriteCache = new HashMap<String, DeferredSprite>();
      int previousSlot = -1;
      for (int record = 0; record < recordCount; record++) {
         int slot = in.readUnsignedShort();
         if (slot <= previousSlot || !isValidSlot(slot)) {
            throw new IOException("invalid Xyren widget extension slot " + slot);
         }
         previousSlot = slot;
         Widget widget = readWidget(in, fonts, spriteCache);
         if (widget.id != slot) {
            throw new IOException("Xyren widget extension slot/id mismatch: " + slot + '/' + widget.id);
         }
         widgets[slot] = widget;
      }
      if (in.read() != -1) throw new IOException("trailing Xyren widget extension bytes");
      return widgets;
   }

   private static byte[] readVerifiedArchive() throws IOException {
      byte[] compressed = readResourceBytes();
      // Guards against a build that never pinned the archive digest.
      if ("TO_BE_PINNED".equals(EXPECTED_SHA256)) {
         throw new IOException("Xyren widget extension is not generation-pinned");
      }
      if (compressed.length != COMPRESSED_LENGTH) {
         throw new IOException("Xyren widget extension byte count changed: " + compressed.length);
      }
      String actualSha = sha256Hex(compressed);
      if (!EXPECTED_SHA256.equals(actualSha)) {
         throw new IOException("Xyren widget extension SHA-256 changed: " + actualSha);
      }
      return compressed;
   }

   public static void main(String[] args) throws Exception {
      if (args.length == 1 && "--verify".equals(args[0])) {
         readVerifiedArchive();
         System.out.println("Xyren widget extension verified: compressed="
            + COMPRESSED_LENGTH + " sha256=" + EXPECTED_SHA256);
         return;
      }
      if (args.length != 2) {
         throw new IllegalArgumentException("usage: XyrenWidgetExtensionArchive --verify | <output.gz> <Sprites root>");
      }
      Widget[] widgets = Widget.loadAll();
      pinSpriteDimensions(widgets, Paths.get(args[1]));
      byte[] payload = encodeWidgets(widgets);
      ByteArrayOutputStream compressed = new ByteArrayOutputStream(payload.length / 4);
      GZIPOutputStream gzip = new GZIPOutputStream(compressed);
      gzip.write(payload);
      gzip.finish();
      gzip.close();
      Files.write(Paths.get(args[0]), compressed.toByteArray());
      System.out.println("Xyren widget extension: records=" + countWidgets(widgets)
         + " payload=" + payload.length + " compressed=" + compressed.size()
         + " sha256=" + sha256Hex(compressed.toByteArray()));
   }

   private static void pinSpriteDimensions(Widget[] widgets, Path spritesRoot) throws IOException {
      for (int[] range : SLOT_RANGES) {
         for (int slot = range[0]; slot <= range[1]; slot++) {
            Widget widget = widgets[slot];
            if (widget == null || widget.sprite == null
               || widget.width > 0 && widget.height > 0) continue;
            DeferredSprite sprite = widget.sprite;
            String name = sprite.deferredName;
            if (name == null || name.length() == 0) {
               throw new IOException("unnamed dimension sprite at " + slot);
            }
            while (name.startsWith("/")) name = name.substring(1);
            byte[] png = Files.readAllBytes(spritesRoot.resolve(name + ".png"));
            int naturalWidth = readPngDimension(png, 16);
            int naturalHeight = readPngDimension(png, 20);
            widget.width = Math.max(1, (int) (naturalWidth * sprite.scaleX));
            widget.height = Math.max(1, (int) (naturalHeight * sprite.scaleY));
         }
      }
   }

   private static int readPngDimension(byte[] png, int offset) throws IOException {
      if (png == null || png.length < 24 || png[0] != (byte) 0x89
         || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
         throw new IOException("invalid PNG dimension source");
      }
      int value = ((png[offset] & 0xFF) << 24)
         | ((png[offset + 1] & 0xFF) << 16)
         | ((png[offset + 2] & 0xFF) << 8)
         | (png[offset + 3] & 0xFF);
      if (value <= 0 || value > 16384) {
         throw new IOException("invalid PNG dimension " + value);
      }
      return value;
   }

   private static byte[] encodeWidgets(Widget[] widgets) throws IOException {
      if (widgets == null || widgets.length != 65535) {
         throw new IOException("invalid Xyren extension source table");
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(256 * 1024);
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(MAGIC);
      out.writeShort(FORMAT_VERSION);
      out.writeShort(countWidgets(widgets));
      for (int[] range : SLOT_RANGES) {
         for (int slot = range[0]; slot <= range[1]; slot++) {
            Widget widget = widgets[slot];
            if (widget == null) continue;
            out.writeShort(slot);
            writeWidget(out, widget);
         }
      }
      out.flush();
      return bytes.toByteArray();
   }

   private static int countWidgets(Widget[] widgets) {
      int count = 0;
      for (int[] range : SLOT_RANGES) {
         for (int slot = range[0]; slot <= range[1]; slot++) {
            if (widgets[slot] != null) count++;
         }
      }
      return count;
   }

   private static void writeWidget(DataOutputStream out, Widget w) throws IOException {
      out.writeShort(w.id);
      out.writeShort(w.parentId);
      out.writeByte(w.type);
      out.writeByte(w.actionType);
      out.writeShort(w.contentType);
      out.writeShort(w.width);
      out.writeShort(w.height);
      out.writeShort(w.hoverPopupId);
      out.writeShort(w.hoverType);
      out.writeByte(w.alpha);
      out.writeInt(w.scrollHeight);
      out.writeInt(w.scrollPosition);
      out.writeInt(w.offsetX);
      out.writeInt(w.offsetY);
      writeFlags(out, w);
      writeInts(out, w.valueCompareTypes);
      writeInts(out, w.valueCompareTargets);
      writeIntMatrix(out, w.valueScripts);
      writeInts(out, w.itemIds);
      writeInts(out, w.itemAmounts);
      writeInts(out, w.itemSlots);
      out.writeInt(w.itemPaddingX);
      out.writeInt(w.itemPaddingY);
      writeInts(out, w.spriteOffsetsX);
      writeInts(out, w.spriteOffsetsY);
      out.writeInt(w.itemColumns);
      out.writeInt(w.itemRows);
      writeInts(out, w.textColors);
      writeInts(out, w.hoverTextColors);
      writeSprites(out, w.itemSprites);
      out.writeInt(w.textColor);
      out.writeInt(w.hoverTextColor);
      out.writeInt(w.secondaryTextColor);
      out.writeInt(w.secondaryHoverTextColor);
      out.writeInt(w.backgroundColor);
      out.writeInt(w.fontIndex);
      writeNullableString(out, w.text);
      writeNullableString(out, w.secondaryText);
      writeNullableString(out, w.tooltip);
      writeNullableString(out, w.selectedActionName);
      writeNullableString(out, w.spellName);
      writeNullableString(out, w.targetVerb);
      out.writeInt(w.targetMask);
      writeStrings(out, w.actions);
      writeSprite(out, w.sprite);
      writeSprite(out, w.secondarySprite);
   }

   private static Widget readWidget(DataInputStream in, Font2[] fonts,
      Map<String, DeferredSprite> spriteCache) throws IOException {
      Widget w = new Widget();
      w.id = in.readUnsignedShort();
      w.parentId = in.readUnsignedShort();
      w.type = in.readUnsignedByte();
      w.actionType = in.readUnsignedByte();
      w.contentType = in.readUnsignedShort();
      w.width = in.readUnsignedShort();
      w.height = in.readUnsignedShort();
      w.hoverPopupId = in.readUnsignedShort();
      w.hoverType = in.readUnsignedShort();
      w.alpha = in.readByte();
      w.scrollHeight = in.readInt();
      w.scrollPosition = in.readInt();
      w.offsetX = in.readInt();
      w.offsetY = in.readInt();
      readFlags(in, w);
      w.valueCompareTypes = readInts(in);
      w.valueCompareTargets = readInts(in);
      w.valueScripts = readIntMatrix(in);
      w.itemIds = readInts(in);
      w.itemAmounts = readInts(in);
      w.itemSlots = readInts(in);
      w.itemPaddingX = in.readInt();
      w.itemPaddingY = in.readInt();
      w.spriteOffsetsX = readInts(in);
      w.spriteOffsetsY = readInts(in);
      w.itemColumns = in.readInt();
      w.itemRows = in.readInt();
      w.textColors = readInts(in);
      w.hoverTextColors = readInts(in);
      w.itemSprites = readSprites(in, spriteCache);
      w.textColor = in.readInt();
      w.hoverTextColor = in.readInt();
      w.secondaryTextColor = in.readInt();
      w.secondaryHoverTextColor = in.readInt();
      w.backgroundColor = in.readInt();
      w.fontIndex = in.readInt();
      if (w.fontIndex >= 0) {
         if (fonts == null || w.fontIndex >= fonts.length || fonts[w.fontIndex] == null) {
            throw new IOException("missing Xyren extension font " + w.fontIndex + " for widget " + w.id);
         }
         w.font = fonts[w.fontIndex];
      }
      w.text = readNullableString(in);
      w.secondaryText = readNullableString(in);
      w.tooltip = readNullableString(in);
      w.selectedActionName = readNullableString(in);
      w.spellName = readNullableString(in);
      w.targetVerb = readNullableString(in);
      w.targetMask = in.readInt();
      w.actions = readStrings(in);
      w.sprite = readSprite(in, spriteCache);
      w.secondarySprite = readSprite(in, spriteCache);
      return w;
   }

   private static void writeFlags(DataOutputStream out, Widget w) throws IOException {
      int flags = 0;
      flags |= w.hidden ? 1 << 0 : 0;
      flags |= w.filled ? 1 << 1 : 0;
      flags |= w.centered ? 1 << 2 : 0;
      flags |= w.shadowed ? 1 << 3 : 0;
      flags |= w.swappable ? 1 << 4 : 0;
      flags |= w.usable ? 1 << 5 : 0;
      flags |= w.inventory ? 1 << 6 : 0;
      flags |= w.dragDeletes ? 1 << 7 : 0;
      flags |= w.hasActions ? 1 << 8 : 0;
      flags |= w.scrollable ? 1 << 9 : 0;
      flags |= w.mouseOverTriggered ? 1 << 10 : 0;
      flags |= w.replaceItems ? 1 << 11 : 0;
      flags |= w.hovered ? 1 << 12 : 0;
      flags |= w.draggable ? 1 << 13 : 0;
      out.writeInt(flags);
   }

   private static void readFlags(DataInputStream in, Widget w) throws IOException {
      int flags = in.readInt();
      w.hidden = (flags & (1 << 0)) != 0;
      w.filled = (flags & (1 << 1)) != 0;
      w.centered = (flags & (1 << 2)) != 0;
      w.shadowed = (flags & (1 << 3)) != 0;
      w.swappable = (flags & (1 << 4)) != 0;
      w.usable = (flags & (1 << 5)) != 0;
      w.inventory = (flags & (1 << 6)) != 0;
      w.dragDeletes = (flags & (1 << 7)) != 0;
      w.hasActions = (flags & (1 << 8)) != 0;
      w.scrollable = (flags & (1 << 9)) != 0;
      w.mouseOverTriggered = (flags & (1 << 10)) != 0;
      w.replaceItems = (flags & (1 << 11)) != 0;
      w.hovered = (flags & (1 << 12)) != 0;
      w.draggable = (flags & (1 << 13)) != 0;
   }

   private static void writeSprite(DataOutputStream out, DeferredSprite sprite) throws IOException {
      if (sprite == null) {
         out.writeBoolean(false);
         return;
      }
      if (sprite.deferredName == null || sprite.deferredName.length() == 0) {
         throw new IOException("Xyren extension contains an unnamed sprite");
      }
      out.writeBoolean(true);
      out.writeUTF(sprite.deferredName);
      out.writeFloat(sprite.scaleX);
      out.writeFloat(sprite.scaleY);
      out.writeBoolean(sprite.recolorPending);
      out.writeByte(sprite.recolorR);
      out.writeByte(sprite.recolorG);
      out.writeByte(sprite.recolorB);
   }

   private static DeferredSprite readSprite(DataInputStream in,
      Map<String, DeferredSprite> spriteCache) throws IOException {
      if (!in.readBoolean()) return null;
      String name = in.readUTF();
      float scaleX = in.readFloat();
      float scaleY = in.readFloat();
      boolean recolorPending = in.readBoolean();
      int recolorR = in.readUnsignedByte();
      int recolorG = in.readUnsignedByte();
      int recolorB = in.readUnsignedByte();
      // Identical sprite descriptions share one instance.
      String key = name + '\u0000' + Float.floatToIntBits(scaleX) + '\u0000'
         + Float.floatToIntBits(scaleY) + '\u0000' + recolorPending + '\u0000'
         + recolorR + '\u0000' + recolorG + '\u0000' + recolorB;
      DeferredSprite sprite = spriteCache.get(key);
      if (sprite == null) {
         sprite = new DeferredSprite(name, scaleX, scaleY, true);
         if (recolorPending) sprite.clearColor(recolorR, recolorG, recolorB);
         spriteCache.put(key, sprite);
      }
      return sprite;
   }

   private static void writeSprites(DataOutputStream out, DeferredSprite[] sprites) throws IOException {
      if (sprites == null) {
         out.writeInt(-1);
         return;
      }
      out.writeInt(sprites.length);
      for (DeferredSprite sprite : sprites) writeSprite(out, sprite);
   }

   private static DeferredSprite[] readSprites(DataInputStream in,
      Map<String, DeferredSprite> spriteCache) throws IOException {
      int count = readArrayLength(in, 10000);
      if (count < 0) return null;
      DeferredSprite[] sprites = new DeferredSprite[count];
      for (int i = 0; i < count; i++) sprites[i] = readSprite(in, spriteCache);
      return sprites;
   }

   private static void writeInts(DataOutputStream out, int[] values) throws IOException {
      if (values == null) {
         out.writeInt(-1);
         return;
      }
      out.writeInt(values.length);
      for (int value : values) out.writeInt(value);
   }

   private static int[] readInts(DataInputStream in) throws IOException {
      int count = readArrayLength(in, 65535);
      if (count < 0) return null;
      int[] values = new int[count];
      for (int i = 0; i < count; i++) values[i] = in.readInt();
      return values;
   }

   private static void writeIntMatrix(DataOutputStream out, int[][] values) throws IOException {
      if (values == null) {
         out.writeInt(-1);
         return;
      }
      out.writeInt(values.length);
      for (int[] row : values) writeInts(out, row);
   }

   private static int[][] readIntMatrix(DataInputStream in) throws IOException {
      int count = readArrayLength(in, 10000);
      if (count < 0) return null;
      int[][] values = new int[count][];
      for (int i = 0; i < count; i++) values[i] = readInts(in);
      return values;
   }

   private static void writeStrings(DataOutputStream out, String[] values) throws IOException {
      if (values == null) {
         out.writeInt(-1);
         return;
      }
      out.writeInt(values.length);
      for (String value : values) writeNullableString(out, value);
   }

   private static String[] readStrings(DataInputStream in) throws IOException {
      int count = readArrayLength(in, 10000);
      if (count < 0) return null;
      String[] values = new String[count];
      for (int i = 0; i < count; i++) values[i] = readNullableString(in);
      return values;
   }

   private static void writeNullableString(DataOutputStream out, String value) throws IOException {
      out.writeBoolean(value != null);
      if (value != null) out.writeUTF(value);
   }

   private static String readNullableString(DataInputStream in) throws IOException {
      return in.readBoolean() ? in.readUTF() : null;
   }

   // A length of -1 encodes a null array.
   private static int readArrayLength(DataInputStream in, int max) throws IOException {
      int value = in.readInt();
      if (value < -1 || value > max) {
         throw new IOException("invalid Xyren extension array length " + value);
      }
      return value;
   }

   private static boolean isValidSlot(int slot) {
      for (int[] range : SLOT_RANGES) {
         if (slot >= range[0] && slot <= range[1]) return true;
      }
      return false;
   }

   private static byte[] readResourceBytes() throws IOException {
      InputStream in = XyrenWidgetExtensionArchive.class.getResourceAsStream(RESOURCE_PATH);
      if (in == null) throw new IOException("missing classpath resource " + RESOURCE_PATH);
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         int read;
         while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            if (out.size() > MAX_COMPRESSED_SIZE) throw new IOException("Xyren widget extension is oversized");
         }
         return out.toByteArray();
      } finally {
         in.close();
      }
   }

   private static byte[] gunzip(byte[] compressed) throws IOException {
      GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      while ((read = gzip.read(buffer)) != -1) {
         out.write(buffer, 0, read);
         if (out.size() > MAX_PAYLOAD_SIZE) throw new IOException("Xyren widget extension payload is oversized");
      }
      gzip.close();
      return out.toByteArray();
   }

   private static String sha256Hex(byte[] bytes) throws IOException {
      try {
         byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
         StringBuilder hex = new StringBuilder(digest.length * 2);
         for (byte value : digest) {
            hex.append(Character.forDigit((value >>> 4) & 0x0F, 16));
            hex.append(Character.forDigit(value & 0x0F, 16));
         }
         return hex.toString();
      } catch (NoSuchAlgorithmException e) {
         throw new IOException("SHA-256 unavailable", e);
      }
   }
}
