/*
 * Keeps a client's view of a maritime scene: deck layouts and a coastal water grid that are read
 * once from bundled binary resources during class initialisation, plus snapshots of ships and
 * orders from publish. publish stores the newest snapshot (latestSnapshot is volatile) and links
 * it to a copy of the one before. advance, called each frame, adopts it, derives a 0–1 transition
 * progress and a smoothed clock, and records wake track samples. Getters blend ship and order
 * fields between the previous and current snapshot by that progress. Static ray tests move a ray
 * into a ship's frame to pick deck surfaces or interactive boxes.
 */
package com.alrevia.xyren.client.net.maritime;

import com.alrevia.xyren.client.h.TrigTables;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class EntityDirectory {
  public static final int STATE_NONE = 0;
  public static final int STATE_ONE = 1;
  public static final int STATE_TWO = 2;
  public static final int STATE_THREE = 3;
  public static final int STATE_FOUR = 4;
  public static final float PROJECTION_SCALE = 0.75F;
  /**
   * Filled when the class initialises, before the static block at the end runs. Indexed by ship
   * type 0..3, so loading fails unless the resource holds exactly four layouts.
   */
  private static final CabinLayout[] SHIP_LAYOUTS = loadLayouts();
  public static final long SEED = 7638104968020361216L;
  /**
   * Together with the two spans, the grid covers x in [960, 3840) and y in [2048, 6272), since
   * 960+2880=3840 and 2048+4224=6272.
   */
  public static final int COAST_ORIGIN_X = 960;
  public static final int COAST_ORIGIN_Y = 2048;
  public static final int COAST_SPAN_A = 2880;
  public static final int COAST_SPAN_B = 4224;
  /**
   * The grid has 2880*4224 = 12,165,120 cells. The flags use two bits per cell, so 12,165,120/4 =
   * 3,041,280 bytes, and the distances use one byte per cell. The static block fills both arrays.
   */
  private static final byte[] COAST_FLAGS = new byte[3041280];
  private static final byte[] COAST_DISTANCES = new byte[12165120];
  /**
   * Two rows, each holding an unsigned-short pair read from the coastal resource header; the float
   * twin holds the float pair read right after each row.
   */
  public static final int[][] COAST_BOUNDS = new int[2][2];
  public static final float[][] COAST_BOUNDS_F = new float[2][2];
  /**
   * Written only inside synchronized publish and clear, and read without a lock elsewhere;
   * volatile makes a new snapshot visible to those readers.
   */
  private volatile Snapshot latestSnapshot;
  /**
   * Set only by advance and clear, so reads in one frame see the same snapshot even if publish
   * runs in the meantime.
   */
  private Snapshot displaySnapshot;
  /**
   * Runs from 0 to 1 over the first 0.1 s after a snapshot is captured; every blended getter uses
   * it as its weight.
   */
  private float transitionProgress;
  /**
   * Scene clock in seconds, set by advance from the snapshot tick at 0.05 s per tick.
   */
  private float currentTime;
  private final WaveField wind = new WaveField();
  private int frameCounter;
  private static final int MAX_TRACKS = 128;
  /**
   * Ring of 128 wake samples with 8 floats each (1024 in total): x, y, sin, cos, time, speed,
   * scale and ship id.
   */
  private final float[] trackData = new float[1024];
  /**
   * Eight slots that tie a ship id to the time of its last wake sample; 0 marks a free slot.
   */
  private final int[] trackedIds = new int[8];
  private final float[] trackedSince = new float[8];
  /**
   * trackHead is the next slot to write, and trackCount counts the filled entries, capped at 128.
   */
  private int trackHead;
  private int trackCount;
  private float lastTrackTime;
  /**
   * Assigned at the end of the static block and returned when the scene is not live.
   */
  private static final EntityRecord[] EMPTY_SHIPS;
  private static final Actor[] EMPTY_ORDERS;

   /**
    * Mutable per-ship state carried by a snapshot; the blended getters read the same fields from
    * the previous snapshot's record with the same id.
    */
   public static final class EntityRecord {
      public int id;
      public int power;
      public int crew;
      public int reserved;
      public int type;
      public float x;
      public float y;
      public float heading;
      public float hullHeight;
      public float deckHeight;
      public float speed;
      public float draft;
      public float beam;
      public float mastHeight;
      public float turnRate;
      public float wakeLength;
      public float sailArea;
      public float hullWidth;
      public float rudder;
      public float offsetX;
      public float offsetY;
      public float velocityX;
      public float velocityY;
      public float targetSpeed;
      public int sinking;
      public int fireCooldown;
      public boolean active = true;
      public boolean scuttled;
   }

   /**
    * Deck geometry of one ship type, parsed from the layout resource; all fields are final once
    * built.
    */
   public static final class CabinLayout {
      public final int layoutId;
      public final int layoutVersion;
      public final double beam;
      public final double length;
      public final double draft;
      public final double deckHeight;
      public final double[][] hullOutline;
      public final double[][] depthBands;
      public final double[][] obstacles;
      public final double[][] openDeckZones;
      public final double[][] mountPoints;
      public final double[] hullBounds;

      /**
       * Fields are read in the fixed resource order, with floats widened to double. Validation
       * runs only after all of it is read, so a rejected layout still consumes its bytes before
       * the IOException ends loading.
       */
      private CabinLayout(DataInputStream stream) throws IOException {
         this.layoutId = stream.readInt();
         this.layoutVersion = stream.readInt();
         this.beam = stream.readFloat();
         this.length = stream.readFloat();
         this.draft = stream.readFloat();
         this.hullOutline = readPointTable(stream, 2);
         this.depthBands = readPointTable(stream, 6);
         this.hullBounds = new double[4];

         for(int i = 0; i < this.hullBounds.length; ++i) {
            this.hullBounds[i] = stream.readFloat();
         }

         this.deckHeight = stream.readFloat();
         this.obstacles = readPointTable(stream, 3);
         this.openDeckZones = readPointTable(stream, 4);
         this.mountPoints = new double[9][2];
         double[][] points = this.mountPoints;
         int count = points.length;

         for(int i = 0; i < count; ++i) {
            double[] point = points[i];

            for(int axis = 0; axis < 2; ++axis) {
               point[axis] = stream.readFloat();
            }
         }

         // The hull outline needs at least three vertices to form a polygon for containsPoint.
         if (this.layoutId < 0 || this.layoutVersion < 0 || this.beam <= 0.0D || this.length <= 0.0D || this.hullOutline.length < 3) {
            throw new IOException("Invalid ship layout");
         }
      }

      /**
       * Reads a one-byte row count (0..255, rejected above 64) and then count*width floats. A
       * count of zero gives an empty table, and any NaN or infinite value aborts loading.
       */
      private static double[][] readPointTable(DataInputStream stream, int width) throws IOException {
         final int count = stream.readUnsignedByte();
         if (count > 64) {
            throw new IOException("Ship layout count");
         } else {
            final double[][] table = new double[count][width];
            double[][] data = table;
            int index = 0;

            for(int rows = data.length; index < rows; ++index) {
               double[] row = data[index];

               for(int column = 0; column < width; ++column) {
                  row[column] = stream.readFloat();
                  if (!Double.isFinite(row[column])) {
                     throw new IOException("Ship layout number");
                  }
               }
            }

            return table;
         }
      }

      /**
       * Even-odd crossing test. Each outline edge that straddles y and meets the horizontal line
       * to the right of x flips the result. The straddle check also keeps priorY - currentY from
       * being zero. Example: for the unit square and the point (0.5, 0.5), only the edge at x=1
       * lies to the right, so there is one flip and the point is inside.
       */
      public boolean containsPoint(final double x, final double y) {
         boolean inside = false;
         int index = 0;

         int prior;
         for(prior = this.hullOutline.length - 1; index < this.hullOutline.length; prior = index++) {
            double currentX = this.hullOutline[index][0];
            double currentY = this.hullOutline[index][1];
            double priorX = this.hullOutline[prior][0];
            double priorY = this.hullOutline[prior][1];
            if (currentY > y != priorY > y && x < (priorX - currentX) * (y - currentY) / (priorY - currentY) + currentX) {
               inside = !inside;
            }
         }

         return inside;
      }

      /**
       * The first band whose inclusive box [band0,band1]×[band2,band3] holds the point decides the
       * result, a plane that slopes only along y. Example: a band {0,1,0,2,0.3,0.1} at y=1 gives
       * 0.3+0.1=0.4. A point outside every band gives 0, which castRayFiltered treats as the z=0
       * plane.
       */
      public double depthAt(double x, double y) {
         double[][] bands = this.depthBands;
         int count = bands.length;

         for(int i = 0; i < count; ++i) {
            double[] band = bands[i];
            if (x >= band[0] && x <= band[1] && y >= band[2] && y <= band[3]) {
               return band[4] + band[5] * y;
            }
         }

         return 0.0D;
      }

      /**
       * True only inside the hull outline and more than 0.12 beyond the radius of every circular
       * obstacle (x, y, radius).
       */
      public boolean isOpenWater(double x, double y) {
         if (!this.containsPoint(x, y)) {
            return false;
         } else {
            double[][] items = this.obstacles;
            int count = items.length;

            for(int i = 0; i < count; ++i) {
               double[] obstacle = items[i];
               if (Math.hypot(x - obstacle[0], y - obstacle[1]) < obstacle[2] + 0.12D) {
                  return false;
               }
            }

            return true;
         }
      }

      /**
       * Uses hullBounds as minX, maxX, minY, maxY with a 0.17 margin, but only 0.12 at maxY. It
       * then rejects any point within 0.12 of an open-deck zone box. The hull outline is not
       * consulted here.
       */
      public boolean isOpenDeck(double x, double y) {
         boolean close = x < this.hullBounds[0] + 0.17D || x > this.hullBounds[1] - 0.17D || y < this.hullBounds[2] + 0.17D || y > this.hullBounds[3] - 0.12D;
         if (close) {
            return false;
         } else {
            double[][] zones = this.openDeckZones;
            int count = zones.length;

            for(int i = 0; i < count; ++i) {
               double[] zone = zones[i];
               if (x > zone[0] - 0.12D && x < zone[1] + 0.12D && y > zone[2] - 0.12D && y < zone[3] + 0.12D) {
                  return false;
               }
            }

            return true;
         }
      }

      /**
       * Offsets the y of mount point 0 by 0.36; firstHitSlot centres slot 5's box on it.
       */
      public double getAftY() {
         return this.mountPoints[0][1] + 0.36D;
      }
   }

   /**
    * Per-order state carried by a snapshot; mode, stance and phase pick the branches in the order
    * getters below.
    */
   public static final class Actor {
      public int orderId;
      public int shipId;
      public int mode;
      public int phase;
      public int kind;
      public int sequence;
      public float x;
      public float y;
      public float heading;
      public int turn;
      public int stance;
      public float progress;
   }

   /**
    * capturedAt is stamped when the snapshot is built, that is at publish time. It drives both the
    * transition timing in advance and the 3 s liveness window.
    */
   static final class Snapshot {
      final int tick;
      final int snapshotId;
      final int level;
      final boolean live;
      final EntityRecord[] ships;
      final Actor[] orders;
      final long capturedAt;
      final Snapshot previous;

      Snapshot(int tick, int snapshotId, boolean live, EntityRecord[] ships, Actor[] orders, Snapshot previous, int level) {
         this.tick = tick;
         this.snapshotId = snapshotId;
         this.live = live;
         this.ships = ships;
         this.orders = orders;
         this.previous = previous;
         this.level = level;
         this.capturedAt = System.nanoTime();
      }
   }

   /**
    * Types 2 and 3 are drawn and measured at 4 times the size of the others; wake offsets and slot
    * widths scale with this.
    */
   public static int typeScale(int type) {
      return type != 2 && type != 3 ? 1 : 4;
   }

   public static String typeName(int type) {
      return type == 3 ? "BLACK LEVIATHAN (4X)" : (type == 2 ? "PIRATE SHIP (4X)" : (type == 1 ? "PIRATE SHIP" : "DEFAULT"));
   }

   /**
    * The resource must hold a magic int, format 1, a layout count of 4, and then for each type its
    * index byte followed by the layout, with nothing after it. Any exception becomes
    * IllegalStateException, so class initialisation fails.
    */
   private static CabinLayout[] loadLayouts() {
      try {
         DataInputStream stream = new DataInputStream(new BufferedInputStream(EntityDirectory.class.getResourceAsStream("/maritime/decks.bin")));
         try {
            if (stream.readInt() == 1480869195 && stream.readUnsignedShort() == 1 && stream.readUnsignedByte() == 4) {
               CabinLayout[] layouts = new CabinLayout[4];

               for(int i = 0; i < layouts.length; ++i) {
                  if (stream.readUnsignedByte() != i) {
                     throw new IOException("Ship layout type");
                  }

                  layouts[i] = new CabinLayout(stream);
               }

               if (stream.read() == -1) {
                  return layouts;
               }

               throw new IOException("Trailing ship layout bytes");
            }

            throw new IOException("Ship layout schema");
         } finally {
            stream.close();
         }
      } catch (Exception e) {
         throw new IllegalStateException("Cannot load authored ship decks", e);
      }
   }

   /**
    * No range check: only types 0..3 exist, and any other index throws
    * ArrayIndexOutOfBoundsException.
    */
   public static CabinLayout layoutFor(int type) {
      return SHIP_LAYOUTS[type];
   }

   /**
    * Lower bounds are inclusive and upper bounds exclusive, matching the grid origin plus its
    * spans.
    */
   public static boolean inCoastBounds(int x, int y) {
      return x >= 960 && y >= 2048 && x < 3840 && y < 6272;
   }

   // Coverage flags are packed two bits per cell, four cells per byte.
   public static int coastFlag(final int x, final int y) {
      if (!inCoastBounds(x, y)) {
         return 0;
      } else {
         // Cells are laid out x-major. Example: x=961, y=2050 gives cell 4224+2=4226, byte
         // 4226>>2=1056 and shift (4226&3)*2=4, so bits 4–5 of that byte. Cells outside the grid
         // report 0.
         int cell = (x - 960) * 4224 + y - 2048;
         return COAST_FLAGS[cell >> 2] >> (cell & 3) * 2 & 3;
      }
   }

   /**
    * Returns a copy so callers cannot change the shared grid.
    */
   public static byte[] copyCoastDistances() {
      return (byte[])COAST_DISTANCES.clone();
   }

   /**
    * Scales the stored byte by 255/8 and rounds to a step of 1/255. Example: a stored 4 gives
    * 4*255/8=127.5, which rounds to 128, so the result is 128/255≈0.502. Cells outside the grid
    * count as 0.
    */
   private static float coastDistance(final int x, final int y) {
      return inCoastBounds(x, y)
            ? (float)Math.round((float)COAST_DISTANCES[(x - 960) * 4224 + y - 2048] * 255.0F / 8.0F) / 255.0F
            : 0.0F;
   }

   // Bilinear sample of the coast distance grid at cell centres.
   public static float sampleCoastDistance(final float x, final float y) {
      // Subtracting 0.5 puts cell centres on integers. Example: x=10.5 samples cell 10 alone, and
      // x=11.0 gives fracX 0.5, an even mix of cells 10 and 11. Neighbours outside the grid add 0,
      // which pulls values at the edge toward zero.
      float shiftedX = x - 0.5F;
      float shiftedY = y - 0.5F;
      int cellX = (int)Math.floor((double)shiftedX);
      int cellY = (int)Math.floor((double)shiftedY);
      float fracX = shiftedX - (float)cellX;
      float fracY = shiftedY - (float)cellY;
      return (coastDistance(cellX, cellY) * (1.0F - fracX) + coastDistance(cellX + 1, cellY) * fracX) * (1.0F - fracY)
            + (coastDistance(cellX, cellY + 1) * (1.0F - fracX) + coastDistance(cellX + 1, cellY + 1) * fracX) * fracY;
   }

   /**
    * Uses the displayed snapshot when there is one, otherwise the latest. With no snapshot it
    * gives 5, the same level the short publish overload stores.
    */
   public int getLevel() {
      Snapshot snapshot = this.activeSnapshot();
      return snapshot == null ? 5 : snapshot.level;
   }

   public boolean isHighLevel() {
      return this.getLevel() >= 4;
   }

   /**
    * Wraps after 65535 back to 0. Being synchronized, concurrent callers get distinct values until
    * it wraps.
    */
   public synchronized int nextSequence() {
      return this.frameCounter++ & 0xffff;
   }

   synchronized void publish(int tick, int snapshotId, boolean live, EntityRecord[] ships, Actor[] orders) {
      this.publish(tick, snapshotId, live, ships, orders, 5);
   }

   /**
    * An equal tick is accepted; only an older one is rejected. The predecessor is rebuilt with a
    * null previous, so the chain stays two snapshots deep and older ones can be collected. Ship
    * and order arrays are shared, not copied.
    */
   synchronized void publish(int tick, int snapshotId, boolean live, EntityRecord[] ships, Actor[] orders, int level) {
      Snapshot latest;
      if ((latest = this.latestSnapshot) != null && tick < latest.tick) {
         throw new IllegalArgumentException("Stale maritime snapshot");
      } else {
         Snapshot previous;
         if (latest == null) {
            previous = null;
         } else {
            previous = new Snapshot(latest.tick, latest.snapshotId, latest.live, latest.ships, latest.orders, (Snapshot)null, latest.level);
         }

         this.latestSnapshot = new Snapshot(tick, snapshotId, live, ships, orders, previous, level);
      }
   }

   /**
    * Reads the volatile field once per frame. Example: tick 100 captured 0.05 s ago gives progress
    * 0.05/0.1=0.5 and clock 5.0-0.1+0.05=4.95 s. Capping elapsed time at 1.2 s stops the clock 1.1
    * s past the tick time if no snapshot arrives.
    */
   public void advance() {
      this.displaySnapshot = this.latestSnapshot;
      if (this.displaySnapshot != null) {
         float elapsed = Math.max(0.0F, (float)(System.nanoTime() - this.displaySnapshot.capturedAt) / 1.0E9F);
         this.transitionProgress = Math.min(1.0F, elapsed / 0.1F);
         this.currentTime = Math.max(0.0F, (float)this.displaySnapshot.tick * 0.05F - 0.1F + Math.min(elapsed, 1.2F));
         this.updateTracks();
      }
   }

   private void updateTracks() {
      // A clock running backwards, such as after clear or a new snapshot with a lower tick, or
      // losing liveness, empties the ring and every slot.
      if (!this.isLive() || this.currentTime < this.lastTrackTime) {
         this.trackCount = 0;
         this.trackHead = 0;
         Arrays.fill(this.trackedIds, 0);
      }

      this.lastTrackTime = this.currentTime;
      if (this.isLive()) {
         int slot;
         // Frees the slots of ships missing from the displayed snapshot so new ships can use them;
         // ships beyond eight tracked ones get no samples.
         for(slot = 0; slot < 8; ++slot) {
            if (this.trackedIds[slot] != 0 && findShipIn(this.displaySnapshot, this.trackedIds[slot]) == null) {
               this.trackedIds[slot] = 0;
            }
         }

         EntityRecord[] ships = this.displaySnapshot.ships;
         int shipCount = ships.length;

         for(int i = 0; i < shipCount; ++i) {
            EntityRecord ship = ships[i];
            int found = -1;

            int candidate;
            for(candidate = 0; candidate < 8; ++candidate) {
               if (this.trackedIds[candidate] == ship.id) {
                  found = candidate;
                  break;
               }
            }

            if (found < 0) {
               for(candidate = 0; candidate < 8; ++candidate) {
                  if (this.trackedIds[candidate] == 0) {
                     found = candidate;
                     this.trackedIds[candidate] = ship.id;
                     // Back-dating the slot by 0.7 s (over the 0.65 s gap) lets a newly tracked
                     // ship emit its first sample right away.
                     this.trackedSince[candidate] = this.currentTime - 0.7F;
                     break;
                  }
               }
            }

            // At most one sample per ship every 0.65 s, and only while its speed is at least 0.08
            // and it is not sinking.
            if (found >= 0 && !(ship.speed < 0.08F) && ship.sinking == 0 && !(this.currentTime - this.trackedSince[found] < 0.65F)) {
               this.trackedSince[found] = this.currentTime;
               float sin = (float)Math.sin((double)getShipHeading(ship));
               float cos = (float)Math.cos((double)getShipHeading(ship));
               float scale = (float)typeScale(ship.type);
               // The stern offset is 3.3 for type 0, 2.9 for type 3 and 2.7 otherwise, times the
               // type scale. Example: type 2 gives 2.7*4=10.8 behind the blended position along
               // the heading, where sin drives x and cos drives y.
               float sternOffset = (ship.type == 3 ? 2.9F : (ship.type == 0 ? 3.3F : 2.7F)) * scale;
               int base = this.trackHead * 8;
               this.trackData[base] = getShipX(ship) - sin * sternOffset;
               this.trackData[base + 1] = getShipY(ship) - cos * sternOffset;
               this.trackData[base + 2] = sin;
               this.trackData[base + 3] = cos;
               this.trackData[base + 4] = this.currentTime;
               this.trackData[base + 5] = ship.speed;
               this.trackData[base + 6] = scale;
               this.trackData[base + 7] = (float)ship.id;
               // Once 128 entries exist, each new sample overwrites the oldest.
               this.trackHead = (this.trackHead + 1) % 128;
               this.trackCount = Math.min(128, this.trackCount + 1);
            }
         }
      }
   }

   /**
    * Walks the ring from newest to oldest and writes up to limit entries, further capped by a
    * quarter of the shorter array. Each entry takes 4 floats: x, y, sin, cos for the position and
    * age, speed, scale, 0 for the attributes. Entries older than 8 s, in the future, or more than
    * 100 (Manhattan distance) from the current ship are skipped.
    */
   public int fillTrackSamples(final float[] positions, final float[] attributes, final int limit) {
      if (!this.isLive()) {
         return 0;
      } else {
         int written = 0;
         int max = Math.min(limit, Math.min(positions.length, attributes.length) / 4);
         EntityRecord current = this.currentShip();
         float currentX = current == null ? 0.0F : this.getShipX(current);
         float currentY = current == null ? 0.0F : this.getShipY(current);

         for(int i = 0; i < this.trackCount && written < max; ++i) {
            // Adding 128 keeps the index non-negative. Example: head 3 and i=5 give
            // (3-1-5+128)%128=125.
            int entry = (this.trackHead - 1 - i + 128) % 128;
            int base = entry * 8;
            float age = this.currentTime - this.trackData[base + 4];
            if (!(age < 0.0F) && !(age > 8.0F) && (current == null || !(Math.abs(this.trackData[base] - currentX) + Math.abs(this.trackData[base + 1] - currentY) > 100.0F))) {
               EntityRecord ship = this.findShip((int)this.trackData[base + 7]);
               // Samples drift by the ship's offsetX/offsetY times their age; if the ship is gone
               // they stay where they were recorded.
               positions[written * 4] = this.trackData[base] + (ship == null ? 0.0F : ship.offsetX * age);
               positions[written * 4 + 1] = this.trackData[base + 1] + (ship == null ? 0.0F : ship.offsetY * age);
               positions[written * 4 + 2] = this.trackData[base + 2];
               positions[written * 4 + 3] = this.trackData[base + 3];
               attributes[written * 4] = age;
               attributes[written * 4 + 1] = this.trackData[base + 5];
               attributes[written * 4 + 2] = this.trackData[base + 6];
               attributes[written * 4 + 3] = 0.0F;
               ++written;
            }
         }

         return written;
      }
   }

   /**
    * Until the first advance, callers fall back to the latest published snapshot.
    */
   private Snapshot activeSnapshot() {
      return this.displaySnapshot != null ? this.displaySnapshot : this.latestSnapshot;
   }

   /**
    * Judged on the latest snapshot, not the displayed one: it must be flagged live and captured
    * less than 3 s ago.
    */
   public boolean isLive() {
      Snapshot snapshot;
      return (snapshot = this.latestSnapshot) != null && snapshot.live && System.nanoTime() - snapshot.capturedAt < 3000000000L;
   }

   public float getCurrentTime() {
      return this.currentTime;
   }

   /**
    * Converts the clock back to ticks at 20 per second, rounding to the nearest tick.
    */
   public int getTick() {
      return Math.round(this.currentTime * 20.0F);
   }

   public float getWindSpeed() {
      return WaveField.getWindStrength(this.currentTime);
   }

   public float getMaxRange() {
      return 12.0F;
   }

   public float getVisibility() {
      return 0.6F;
   }

   /**
    * Buckets the gust factor at the current ship: below 0.38 gives 0, below 0.73 gives 1,
    * otherwise 2. Without a current ship the position is (0, 0).
    */
   public int getThreatLevel() {
      double gust = WaveField.gustFactor(this.currentTime, this.getCurrentShipX(), this.getCurrentShipY());
      return gust < 0.38 ? 0 : (gust < 0.73 ? 1 : 2);
   }

   public WaveField getWind() {
      return this.wind;
   }

   /**
    * Returns the snapshot's own array, so callers must not change it; when not live it gives the
    * shared empty array.
    */
   public EntityRecord[] getShips() {
      Snapshot snapshot = this.activeSnapshot();
      return this.isLive() && snapshot != null ? snapshot.ships : EMPTY_SHIPS;
   }

   public Actor[] getOrders() {
      Snapshot snapshot = this.activeSnapshot();
      return this.isLive() && snapshot != null ? snapshot.orders : EMPTY_ORDERS;
   }

   public EntityRecord findShip(int id) {
      return findShipIn(this.activeSnapshot(), id);
   }

   /**
    * Linear search that returns the first record with the id, or null for a null snapshot or no
    * match.
    */
   private static EntityRecord findShipIn(Snapshot snapshot, int id) {
      if (snapshot != null) {
         EntityRecord[] ships = snapshot.ships;
         int count = ships.length;

         for(int i = 0; i < count; ++i) {
            EntityRecord ship = ships[i];
            if (ship.id == id) {
               return ship;
            }
         }
      }

      return null;
   }

   /**
    * Unlike findShip, this gives null whenever the scene is not live.
    */
   public Actor findOrder(int orderId) {
      Snapshot snapshot = this.activeSnapshot();
      if (this.isLive() && snapshot != null) {
         Actor[] orders = snapshot.orders;
         int count = orders.length;

         for(int i = 0; i < count; ++i) {
            Actor order = orders[i];
            if (order.orderId == orderId) {
               return order;
            }
         }
      }

      return null;
   }

   /**
    * The current order is the one whose orderId equals the latest snapshot's snapshotId.
    */
   public Actor getCurrentOrder() {
      Snapshot snapshot;
      return (snapshot = this.latestSnapshot) == null ? null : this.findOrder(snapshot.snapshotId);
   }

   public int getLatestSnapshotId() {
      Snapshot snapshot;
      return (snapshot = this.latestSnapshot) == null ? -1 : snapshot.snapshotId;
   }

   /**
    * Matches the previous snapshot's order on orderId, shipId and mode. Without a match the order
    * itself is returned, so blending leaves the current value unchanged.
    */
   private Actor resolveOrder(Actor order) {
      Snapshot snapshot;
      if ((snapshot = this.activeSnapshot()) != null && snapshot.previous != null) {
         Actor[] previousOrders = snapshot.previous.orders;
         int count = previousOrders.length;

         for(int i = 0; i < count; ++i) {
            Actor previous = previousOrders[i];
            if (previous.orderId == order.orderId && previous.shipId == order.shipId && previous.mode == order.mode) {
               return previous;
            }
         }
      }

      return order;
   }

   private EntityRecord resolveShip(EntityRecord ship) {
      Snapshot snapshot = this.activeSnapshot();
      EntityRecord previous;
      return (previous = findShipIn(snapshot == null ? null : snapshot.previous, ship.id)) == null ? ship : previous;
   }

   /**
    * Blends by transitionProgress: 0 gives from and 1 gives to.
    */
   private float lerp(final float from, final float to) {
      return from + (to - from) * this.transitionProgress;
   }

   public float getShipX(EntityRecord ship) {
      return this.lerp(this.resolveShip(ship).x, ship.x);
   }

   public float getShipY(EntityRecord ship) {
      return this.lerp(this.resolveShip(ship).y, ship.y);
   }

   /**
    * atan2(sin d, cos d) wraps the difference into [-π, π] so the turn takes the short way.
    * Example: previous 3.0 and current -3.0 give d=-6.0, wrapped to ≈0.283, so at progress 0.5 the
    * heading is ≈3.142. The result may fall outside [-π, π].
    */
   public float getShipHeading(EntityRecord ship) {
      float previous = this.resolveShip(ship).heading;
      return previous + (float)Math.atan2(Math.sin(ship.heading - previous), Math.cos(ship.heading - previous)) * this.transitionProgress;
   }

   /**
    * 325.949 turns radians into 2048 steps per full turn, and the 0x7ff mask wraps any heading,
    * negative included, into 0..2047. Example: π gives 1024.
    */
   public int getHeadingIndex(EntityRecord ship) {
      return Math.round(this.getShipHeading(ship) * 325.949F) & 0x7ff;
   }

   public float getHullHeight(EntityRecord ship) {
      return this.lerp(this.resolveShip(ship).hullHeight, ship.hullHeight);
   }

   public float getDeckHeight(EntityRecord ship) {
      return this.lerp(this.resolveShip(ship).deckHeight, ship.deckHeight);
   }

   public float getTurnRate(EntityRecord ship) {
      return this.lerp(this.resolveShip(ship).turnRate, ship.turnRate);
   }

   public float getWakeLength(EntityRecord ship) {
      return this.lerp(this.resolveShip(ship).wakeLength, ship.wakeLength);
   }

   public float getDraft(EntityRecord ship) {
      return this.lerp(this.resolveShip(ship).draft, ship.draft);
   }

   public float getSafeDraft(EntityRecord ship) {
      return this.getDraft(ship) * 0.75F;
   }

   public float getBeam(EntityRecord ship) {
      return this.lerp(this.resolveShip(ship).beam, ship.beam);
   }

   /**
    * True when the current order targets this ship and either its mode is 3, or its stance is 4
    * with progress above 0.28.
    */
   public boolean isEngaged(EntityRecord ship) {
      Actor order = this.getCurrentOrder();
      return order != null && order.shipId == ship.id && (order.mode == 3 || order.stance == 4 && this.getProgress(order) > 0.28F);
   }

   /**
    * At high levels the blended mastHeight is the base; otherwise it is the wave height at the
    * ship. The type layout's draft is added in both cases.
    */
   public float getDeckLevel(EntityRecord ship) {
      return (this.isHighLevel() ? this.lerp(this.resolveShip(ship).mastHeight, ship.mastHeight)
            : this.wind.getWaveHeight(this.currentTime, this.getShipX(ship), this.getShipY(ship))) + (float)layoutFor(ship.type).draft;
   }

   public float getOrderX(Actor order) {
      return this.lerp(this.resolveOrder(order).x, order.x);
   }

   public float getOrderY(Actor order) {
      return this.lerp(this.resolveOrder(order).y, order.y);
   }

   public float getOrderHeading(Actor order) {
      float previous = this.resolveOrder(order).heading;
      return previous + (float)Math.atan2(Math.sin(order.heading - previous), Math.cos(order.heading - previous)) * this.transitionProgress;
   }

   /**
    * Only modes 0 and 3 place an order in its ship's frame, in getRotatedX, getRotatedY and
    * getOrderHeight.
    */
   public static boolean isMovementOrder(Actor order) {
      return order != null && (order.mode == 0 || order.mode == 3);
   }

   /**
    * Needs a movement order in phase 0 whose position moved more than 0.005 (Manhattan distance)
    * since the previous snapshot. Without a previous match, the displacement is zero.
    */
   public boolean isMoving(Actor order) {
      Actor previous = this.resolveOrder(order);
      return isMovementOrder(order) && order.phase == 0 && Math.abs(order.x - previous.x) + Math.abs(order.y - previous.y) > 0.005F;
   }

   /**
    * Deck height under the order, except for mode 3 and stances 4 and 5, which stay at height 0.
    */
   private float localHeight(EntityRecord ship, Actor order) {
      return order.mode != 3 && order.stance != 4 && order.stance != 5 ? layoutDepthAt(ship.type, this.getOrderX(order), this.getOrderY(order)) : 0.0F;
   }

   /**
    * localX, localY and localZ rotate the point (x, y, height) first about the x axis by the
    * blended hullHeight and then about the y axis by the blended deckHeight. Both fields therefore
    * act as angles in radians here.
    */
   private float localX(EntityRecord ship, Actor order) {
      float x = this.getOrderX(order);
      float y = this.getOrderY(order);
      float height = this.localHeight(ship, order);
      float hullAngle = this.getHullHeight(ship);
      float deckAngle = this.getDeckHeight(ship);
      return (float)((double)x * Math.cos((double)deckAngle) - ((double)height * Math.cos((double)hullAngle) + (double)y * Math.sin((double)hullAngle)) * Math.sin((double)deckAngle));
   }

   private float localY(EntityRecord ship, Actor order) {
      float y = this.getOrderY(order);
      float height = this.localHeight(ship, order);
      float hullAngle = this.getHullHeight(ship);
      return (float)((double)y * Math.cos((double)hullAngle) - (double)height * Math.sin((double)hullAngle));
   }

   private float localZ(EntityRecord ship, Actor order) {
      float x = this.getOrderX(order);
      float y = this.getOrderY(order);
      float height = this.localHeight(ship, order);
      float hullAngle = this.getHullHeight(ship);
      float deckAngle = this.getDeckHeight(ship);
      return (float)((double)x * Math.sin((double)deckAngle) + ((double)height * Math.cos((double)hullAngle) + (double)y * Math.sin((double)hullAngle)) * Math.cos((double)deckAngle));
   }

   /**
    * Turns the local offset by the ship's heading index and adds the blended ship position; the
    * table values are divided by 65536. Non-movement orders, or orders whose ship is missing, use
    * the plain blended order position.
    */
   public float getRotatedX(Actor order) {
      EntityRecord ship = this.findShip(order.shipId);
      if (isMovementOrder(order) && ship != null) {
         int index = this.getHeadingIndex(ship);
         return this.getShipX(ship) + this.localX(ship, order) * TrigTables.COSINES[index] / 65536.0F
            + this.localY(ship, order) * TrigTables.SINES[index] / 65536.0F;
      } else {
         return this.getOrderX(order);
      }
   }

   public float getRotatedY(Actor order) {
      EntityRecord ship = this.findShip(order.shipId);
      if (isMovementOrder(order) && ship != null) {
         int index = this.getHeadingIndex(ship);
         return this.getShipY(ship) - this.localX(ship, order) * TrigTables.SINES[index] / 65536.0F
            + this.localY(ship, order) * TrigTables.COSINES[index] / 65536.0F;
      } else {
         return this.getOrderY(order);
      }
   }

   /**
    * The base is deck level plus local z for an order on a ship, otherwise the wave height minus
    * 0.3. Stance 1 starts lower by at least 0.7 and rises to the base as progress reaches 1.
    * Stance 2 starts at deck level: with base 1.0, deck 3.0 and progress 0.25 it gives
    * 1+2*0.75=2.5.
    */
   public float getOrderHeight(Actor order) {
      EntityRecord ship = this.findShip(order.shipId);
      float height = isMovementOrder(order) && ship != null ? this.getDeckLevel(ship) + this.localZ(ship, order)
            : this.wind.getWaveHeight(this.currentTime, this.getRotatedX(order), this.getRotatedY(order)) - 0.3F;
      float progress = this.getProgress(order);
      if (order.stance == 1) {
         height -= Math.max(0.7F, ship == null ? 0.0F : this.getDeckLevel(ship) - this.wind.getWaveHeight(this.currentTime, this.getRotatedX(order), this.getRotatedY(order))) * (1.0F
               - progress);
      }

      if (order.stance == 2 && ship != null) {
         height += (this.getDeckLevel(ship) - height) * (1.0F - progress);
      }

      return height;
   }

   /**
    * Adds the time since the snapshot's tick, divided by 1.0 s for stance 2 or 1.2 s otherwise,
    * and caps the total at 1. Example: progress 0.2, clock 5.3 and tick 100 give 0.2+0.3/1.2=0.45.
    */
   public float getProgress(Actor order) {
      Snapshot snapshot = this.activeSnapshot();
      return Math.min(1.0F,
         order.progress + (snapshot == null ? 0.0F : Math.max(0.0F, this.currentTime - (float)snapshot.tick * 0.05F)) / (order.stance == 2 ? 1.0F : 1.2F));
   }

   public boolean hasOrder() {
      return this.getCurrentOrder() != null;
   }

   /**
    * These getters fall back to fixed defaults without a current order: mode 2, phase 0, ship id
    * 0, kind -1, position 0.
    */
   public int getOrderMode() {
      Actor order;
      return (order = this.getCurrentOrder()) == null ? 2 : order.mode;
   }

   public int getOrderPhase() {
      Actor order;
      return (order = this.getCurrentOrder()) == null ? 0 : order.phase;
   }

   public int getOrderShipId() {
      Actor order;
      return (order = this.getCurrentOrder()) == null ? 0 : order.shipId;
   }

   public int getSnapshotId() {
      return this.getLatestSnapshotId();
   }

   public int getOrderKind() {
      Actor order;
      return (order = this.getCurrentOrder()) == null ? -1 : order.kind;
   }

   public float getCurrentOrderX() {
      Actor order;
      return (order = this.getCurrentOrder()) == null ? 0.0F : this.getOrderX(order);
   }

   public float getCurrentOrderY() {
      Actor order;
      return (order = this.getCurrentOrder()) == null ? 0.0F : this.getOrderY(order);
   }

   /**
    * Looks up the ship named by the current order; without an order it looks up id 0.
    */
   private EntityRecord currentShip() {
      return this.findShip(this.getOrderShipId());
   }

   public EntityRecord getCurrentShip() {
      return this.currentShip();
   }

   public boolean hasCurrentShip() {
      return this.currentShip() != null;
   }

   public int getCurrentShipId() {
      EntityRecord ship;
      return (ship = this.currentShip()) == null ? 0 : ship.id;
   }

   public float getCurrentShipX() {
      EntityRecord ship;
      return (ship = this.currentShip()) == null ? 0.0F : this.getShipX(ship);
   }

   public float getCurrentShipY() {
      EntityRecord ship;
      return (ship = this.currentShip()) == null ? 0.0F : this.getShipY(ship);
   }

   public float getCurrentShipHeading() {
      EntityRecord ship;
      return (ship = this.currentShip()) == null ? 0.0F : this.getShipHeading(ship);
   }

   public float getCurrentHullHeight() {
      EntityRecord ship;
      return (ship = this.currentShip()) == null ? 0.0F : this.getHullHeight(ship);
   }

   public float getCurrentDeckHeight() {
      EntityRecord ship;
      return (ship = this.currentShip()) == null ? 0.0F : this.getDeckHeight(ship);
   }

   /**
    * These read raw snapshot fields with no blending, unlike the position and angle getters.
    */
   public float getCurrentSpeed() {
      EntityRecord ship;
      return (ship = this.currentShip()) == null ? 0.0F : ship.speed;
   }

   public float getCurrentDraft() {
      EntityRecord ship;
      return (ship = this.currentShip()) == null ? 0.0F : ship.draft;
   }

   public int getCurrentPower() {
      EntityRecord ship;
      return (ship = this.currentShip()) == null ? 0 : ship.power;
   }

   public int getCurrentCrew() {
      EntityRecord ship;
      return (ship = this.currentShip()) == null ? 0 : ship.crew;
   }

   /**
    * Shares the lock with publish. Resetting lastTrackTime to 0 lets the next advance record
    * tracks again; transitionProgress and the wind field are left as they are.
    */
   public synchronized void clear() {
      this.latestSnapshot = null;
      this.displaySnapshot = null;
      this.frameCounter = 0;
      this.currentTime = 0.0F;
      this.trackCount = 0;
      this.trackHead = 0;
      this.lastTrackTime = 0.0F;
      Arrays.fill(this.trackedIds, 0);
   }

   public static float layoutDepthAt(int type, float x, float y) {
      return (float)layoutFor(type).depthAt((double)x, (double)y);
   }

   public static boolean castRay(int type, double originX, double originY, double originZ, double dirX, double dirY, double dirZ, double pitch, double yaw, float[] hit) {
      return castRayFiltered(type, false, originX, originY, originZ, dirX, dirY, dirZ, pitch, yaw, hit);
   }

   // Transforms the ray into the ship's frame and finds the nearest hit on the water plane or a deck surface.
   public static boolean castRayFiltered(int type, boolean boundsOnly, double originX, double originY, double originZ, double dirX, double dirY, double dirZ, double pitch, double yaw, float[] hit) {
      // Rotates the origin and direction by yaw in the x–z plane, then by pitch in the plane of y
      // and the rotated z. This gives deck x and y with z as height, the axes that the depth bands
      // use.
      double cosYaw = Math.cos(yaw);
      double sinYaw = Math.sin(yaw);
      double cosPitch = Math.cos(pitch);
      double sinPitch = Math.sin(pitch);
      double rotatedOrigin = -originX * sinYaw + originZ * cosYaw;
      double rotatedDir = -dirX * sinYaw + dirZ * cosYaw;
      double localX = originX * cosYaw + originZ * sinYaw;
      double localZ = -originY * sinPitch + rotatedOrigin * cosPitch;
      double localY = originY * cosPitch + rotatedOrigin * sinPitch;
      double localDirX = dirX * cosYaw + dirZ * sinYaw;
      double localDirZ = -dirY * sinPitch + rotatedDir * cosPitch;
      double localDirY = dirY * cosPitch + rotatedDir * sinPitch;
      double nearest = Double.POSITIVE_INFINITY;
      final CabinLayout layout = layoutFor(type);

      // Band -1 is the flat z=0 plane, and boundsOnly tests only that plane. Setting z0+t*dz equal
      // to base+slope*(y0+t*dy) gives t=(base+slope*y0-z0)/(dz-slope*dy); nearly parallel planes
      // are skipped.
      for(int band = -1; band < (boundsOnly ? 0 : layout.depthBands.length); ++band) {
         double base = band < 0 ? 0.0D : layout.depthBands[band][4];
         double slope = band < 0 ? 0.0D : layout.depthBands[band][5];
         double denominator = localDirZ - localDirY * slope;
         if (!(Math.abs(denominator) < 1.0E-9D)) {
            double distance = (base + localY * slope - localZ) / denominator;
            // Keeps only hits ahead of the origin and nearer than the best so far.
            if (!(distance <= 0.0D) && !(distance >= nearest)) {
               double hitX = localX + distance * localDirX;
               double hitY = localY + distance * localDirY;
               boolean accepted;
               if (boundsOnly) {
                  accepted = !(hitX < layout.hullBounds[0]) && !(hitX > layout.hullBounds[1]) && !(hitY < layout.hullBounds[2]) && !(hitY > layout.hullBounds[3]);
               } else {
                  // A band plane counts only where depthAt, which uses the first band covering the
                  // point, agrees within 0.002. That rejects hits outside a band's box or shadowed
                  // by an earlier band.
                  accepted = layout.containsPoint(hitX, hitY) && !(Math.abs(layout.depthAt(hitX, hitY) - (base + slope * hitY)) > 0.002D);
               }

               if (accepted) {
                  nearest = distance;
                  hit[0] = (float)hitX;
                  hit[1] = (float)hitY;
               }
            }
         }
      }

      // hit is written only for accepted hits, so on success it holds the nearest hit and on
      // failure it is unchanged.
      return Double.isFinite(nearest);
   }

   // Returns the slot of the nearest interactive box hit by the ray in the ship's frame, or -1.
   public static int firstHitSlot(int type, boolean secondarySlots, double originX, double originY, double originZ, double dirX, double dirY, double dirZ, double pitch, double yaw, float[] deckHit, boolean clipAtDeck, float swing) {
      // Uses the same yaw-then-pitch transform as castRayFiltered.
      double cosYaw = Math.cos(yaw);
      double sinYaw = Math.sin(yaw);
      double cosPitch = Math.cos(pitch);
      double sinPitch = Math.sin(pitch);
      double rotatedOrigin = -originX * sinYaw + originZ * cosYaw;
      double rotatedDir = -dirX * sinYaw + dirZ * cosYaw;
      double localX = originX * cosYaw + originZ * sinYaw;
      double localZ = -originY * sinPitch + rotatedOrigin * cosPitch;
      double localY = originY * cosPitch + rotatedOrigin * sinPitch;
      double localDirX = dirX * cosYaw + dirZ * sinYaw;
      double localDirZ = -dirY * sinPitch + rotatedDir * cosPitch;
      double localDirY = dirY * cosPitch + rotatedDir * sinPitch;
      final CabinLayout layout = layoutFor(type);
      // With clipAtDeck on the primary slots, boxes beyond the deck plane under deckHit are
      // ignored. A plane behind the origin or parallel to the ray means no clipping.
      double deckLevel = secondarySlots ? 0.0D : (clipAtDeck ? layout.depthAt((double)deckHit[0], (double)deckHit[1]) : 0.0D);
      double limit = clipAtDeck && Math.abs(localDirZ) > 1.0E-9D ? (deckLevel - localZ) / localDirZ : Double.POSITIVE_INFINITY;
      if (limit <= 0.0D) {
         limit = Double.POSITIVE_INFINITY;
      }

      int result = -1;

      for(int slot = 0; slot < 8; ++slot) {
         // Primary calls test slots 0, 2, 5, 6 and 7; secondary calls test slots 1, 3 and 4.
         if (secondarySlots ? slot == 1 || slot == 3 || slot == 4 : slot != 1 && slot != 3 && slot != 4) {
            double posX = localX;
            double posY = localY;
            double stepX = localDirX;
            double stepY = localDirY;
            double minX;
            double maxX;
            double minY;
            double maxY;
            double minZ;
            double maxZ;
            // Slots 0 and 1 share a hinged box, 0.95 wide for types 2 and 3 and 0.76 otherwise.
            // The ray is moved into the hinge frame, centred across x and set 0.085 beyond
            // hullBounds maxY, then turned by swing*1.45 radians.
            if (slot <= 1) {
               double width = type >= 2 ? 0.95D : 0.76D;
               double cosSwing = Math.cos((double)swing * 1.45D);
               double sinSwing = Math.sin((double)swing * 1.45D);
               double pivotX = localX + width / 2.0D;
               double pivotY = localY - layout.hullBounds[3] - 0.085D;
               posX = pivotX * cosSwing - pivotY * sinSwing;
               posY = pivotX * sinSwing + pivotY * cosSwing;
               stepX = localDirX * cosSwing - localDirY * sinSwing;
               stepY = localDirX * sinSwing + localDirY * cosSwing;
               minX = -0.045D;
               maxX = width + 0.045D;
               minY = -0.06D;
               maxY = 0.06D;
               minZ = 0.03D;
               maxZ = 1.62D;
            } else if (slot != 3 && slot != 4) {
               // Mount points used: slot 2 uses 6, slot 5 uses 0 through getAftY, slot 6 uses 1,
               // slot 7 uses 2.
               int mount = slot == 2 ? 6 : (slot == 5 ? 0 : (slot == 6 ? 1 : 2));
               double[] point = layout.mountPoints[mount];
               if (slot == 2) {
                  minX = point[0] - 0.16D;
                  maxX = point[0] + 0.16D;
                  minY = point[1] - 0.16D;
                  maxY = point[1] + 0.16D;
                  minZ = 0.67D;
                  maxZ = 1.4D;
               } else if (slot == 5) {
                  minX = -0.44D;
                  maxX = 0.44D;
                  minY = layout.getAftY() - 0.2D;
                  maxY = layout.getAftY() + 0.2D;
                  minZ = layout.deckHeight + 0.45D;
                  maxZ = layout.deckHeight + 1.4D;
               } else if (slot == 6) {
                  minX = -0.26D;
                  maxX = 0.26D;
                  minY = point[1] + 0.39D;
                  maxY = point[1] + 0.65D;
                  minZ = 0.05D;
                  maxZ = 1.7D;
               } else {
                  minX = point[0] - 0.13D;
                  maxX = point[0] + 0.13D;
                  minY = point[1] - 0.38D;
                  maxY = point[1] + 0.38D;
                  minZ = -layout.draft - 0.45D;
                  maxZ = 0.4D;
               }
            } else {
               // Slot 3 uses open-deck zone 1 and slot 4 uses zone 0, so a layout needs at least
               // two zones or this throws ArrayIndexOutOfBoundsException.
               double[] zone = layout.openDeckZones[slot == 3 ? 1 : 0];
               minX = zone[0];
               maxX = zone[1];
               minY = zone[2];
               maxY = zone[3];
               minZ = 0.05D;
               maxZ = slot == 3 ? 0.9D : 0.65D;
            }

            // Slab test against the box.
            double near = 0.0D;
            // far starts at the current limit, so a box must be entered before the clip plane and
            // before any nearer hit. Example per axis: start 0, step 2, low 1, high 3 give enter
            // 0.5 and exit 1.5.
            double far = limit;

            for(int axis = 0; axis < 3; ++axis) {
               double start = axis == 0 ? posX : (axis == 1 ? posY : localZ);
               double step = axis == 0 ? stepX : (axis == 1 ? stepY : localDirZ);
               double low = axis == 0 ? minX : (axis == 1 ? minY : minZ);
               double high = axis == 0 ? maxX : (axis == 1 ? maxY : maxZ);
               // A ray parallel to an axis misses unless it already lies within that slab; far=-1
               // forces the rejection.
               if (Math.abs(step) < 1.0E-9D) {
                  if (start < low || start > high) {
                     far = -1.0D;
                     break;
                  }
               } else {
                  double enter = (low - start) / step;
                  double exit = (high - start) / step;
                  near = Math.max(near, Math.min(enter, exit));
                  far = Math.min(far, Math.max(enter, exit));
               }
            }

            // near starts at 0 and must exceed it, so a box that contains the origin is not
            // reported. Equal distances keep the earlier slot.
            if (near > 0.0D && near <= far && near < limit) {
               limit = near;
               result = slot;
            }
         }
      }

      return result;
   }

   static {
      // Coverage flags are stored raw; distances are run-length encoded.
      try (DataInputStream stream = new DataInputStream(new BufferedInputStream(EntityDirectory.class.getResourceAsStream("/maritime/coastal-water.bin")))) {
         // The format number and all four grid dimensions must equal the constants, which
         // guarantees the arrays match the stored grid size.
         if (stream.readInt() != 1481852225) {
            throw new IOException("Coastal magic");
         }

         if (stream.readUnsignedShort() != 2 || stream.readUnsignedShort() != 960 || stream.readUnsignedShort() != 2048 || stream.readUnsignedShort() != 2880 || stream.readUnsignedShort() != 4224) {
            throw new IOException("Coastal resource");
         }

         // Skips 32 header bytes that this reader does not use.
         stream.readFully(new byte[32]);

         for(int i = 0; i < 2; ++i) {
            COAST_BOUNDS[i][0] = stream.readUnsignedShort();
            COAST_BOUNDS[i][1] = stream.readUnsignedShort();
            COAST_BOUNDS_F[i][0] = stream.readFloat();
            COAST_BOUNDS_F[i][1] = stream.readFloat();
         }

         // The flags are read raw and must fill the whole array; readFully throws at end of stream
         // if bytes are short.
         stream.readFully(COAST_FLAGS);
         int runCount = stream.readInt();
         int filled = 0;

         // Each run is a value byte and an int length. The fill is clamped to the array end, but
         // the unclamped total must equal the cell count, so short or overlong data fails.
         for(int run = 0; run < runCount; ++run) {
            int value = stream.readUnsignedByte();
            int length = stream.readInt();
            Arrays.fill(COAST_DISTANCES, filled, Math.min(filled + length, COAST_DISTANCES.length), (byte)value);
            filled += length;
         }

         if (filled != COAST_DISTANCES.length) {
            throw new IOException("Coastal distance runs");
         }

         // Any trailing byte is treated as a malformed resource.
         if (stream.read() != -1) {
            throw new IOException("Trailing coastal resource");
         }
      } catch (Exception e) {
         // Turns any load failure into a class initialisation error, so the class is unusable
         // without both resources.
         throw new IllegalStateException("Cannot load coastal coverage", e);
      }

      EMPTY_SHIPS = new EntityRecord[0];
      EMPTY_ORDERS = new Actor[0];
   }
}
