/*
 * Validates and decodes versioned binary snapshots of maritime game state into MaritimeWorld
 * objects, and writes fixed-layout order packets. decodeWorld first reads a header, then the ship
 * records, then the actor records. After that it reads one optional section per feature, in a
 * fixed order chosen by the version byte, and projectiles always come last. Each section reader
 * gets the absolute end offset and checks that enough bytes remain, usually keeping at least one
 * byte for what follows. Many sections cross-check earlier ones by looking up ships and actors by
 * id, comparing against the helm actor named in the header, or writing fields onto those same
 * Vessel and Order objects. Any broken bound throws IllegalArgumentException and nothing is
 * published.
 */
package com.alrevia.xyren.client.net.maritime;

import com.alrevia.xyren.client.net.ByteReader;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Barrel;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Beacon;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.BeaconSet;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Berth;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.CargoType;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Channel;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Chart;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Contract;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Crate;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.DeckSlot;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Harbor;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Hold;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Loadout;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Order;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Reefback;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Rigging;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Route;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Shelter;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.ShipLayout;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Shoal;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Squall;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.TrackedShip;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Trim;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Upgrade;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Vessel;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Waypoint;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Wind;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld.Wreck;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every VERSION_ constant is the first snapshot version whose data carries the matching section or
 * field. The *_RECORD_SIZE constants give the byte count of one fixed record and feed the
 * remaining-length checks that run before each loop.
 */
public final class MaritimeCodec {
  public static final int ORDER_SUBTYPE = 5;
  public static final int MARITIME_OPCODE = 0x38;
  public static final int MARITIME_STATE_TYPE = 0xFB;
  /**
   * Counts the bytes encodeOrder writes after the opcode: subtype 1, order id 1, action 4,
   * sequence 2, mode 2, kind 2 and slot 1.
   */
  public static final int ORDER_PAYLOAD_SIZE = 13;
  public static final int MAX_SHIPS = 8;
  /**
   * Ship record sizes add up the reads in decodeWorld. Version 3 uses 33 bytes (id, six floats,
   * five bytes), version 4 uses 81 by adding eleven floats and four bytes, and version 5 uses 85
   * by adding crewFill. Later versions add 7 for combat, 3 for bilge, 3 for capstan and 15 for
   * three five-byte mast records.
   */
  public static final int SHIP_RECORD_SIZE_V5 = 85;
  /**
   * Actor record size is 23 bytes before version 4 (order id, vessel id, three bytes, three
   * floats, sequence). Version 4 adds altKind, action and progress for 29, and the bilge bucket
   * byte brings it to 30.
   */
  public static final int ACTOR_RECORD_SIZE_V4 = 29;
  public static final int VERSION_COMBAT = 6;
  public static final int SHIP_RECORD_SIZE_COMBAT = 92;
  /**
   * A projectile record is id 4, owner 4, three floats 12 and weight 1.
   */
  public static final int PROJECTILE_RECORD_SIZE = 21;
  public static final int VERSION_BILGE = 7;
  public static final int SHIP_RECORD_SIZE_BILGE = 95;
  public static final int VERSION_CAPSTAN = 8;
  public static final int SHIP_RECORD_SIZE_CAPSTAN = 98;
  public static final int VERSION_MASTS = 9;
  public static final int MAX_MASTS = 3;
  public static final int SHIP_RECORD_SIZE_MASTS = 113;
  public static final int VERSION_LOOKOUT = 10;
  public static final int VERSION_CHART = 11;
  public static final int MAX_CHART_WAYPOINTS = 6;
  public static final int VERSION_CARGO = 12;
  public static final int VERSION_SALVAGE = 13;
  public static final int MAX_WRECKS = 2;
  public static final int MAX_WRECK_CRATES = 3;
  public static final int MAX_WINCH_LINES = 8;
  public static final int VERSION_SQUALLS = 14;
  public static final int MAX_SQUALLS = 2;
  public static final int VERSION_LIVERY = 15;
  public static final int MAX_LIVERY_STYLE = 4;
  public static final int VERSION_WRECK_DIVE = 16;
  public static final int VERSION_TENDERS = 17;
  public static final int VERSION_HULL_DAMAGE = 18;
  public static final int HULL_SECTIONS = 6;
  public static final int VERSION_BERTH_LINES = 19;
  public static final int VERSION_FITTINGS = 20;
  public static final int FITTING_COUNT = 5;
  public static final int VERSION_SHIP_STORES = 21;
  public static final int VERSION_FLOATING_SUPPLIES = 22;
  public static final int VERSION_EXPLORATION = 23;
  public static final int VOYAGE_STAGE_0 = 0;
  public static final int VOYAGE_STAGE_1 = 1;
  public static final int VOYAGE_STAGE_2 = 2;
  public static final int VOYAGE_STAGE_3 = 3;
  public static final int VOYAGE_STAGE_4 = 4;
  public static final int VOYAGE_STAGE_5 = 5;
  public static final int VOYAGE_FLAG_BIT0 = 1;
  public static final int VOYAGE_FLAG_BIT1 = 2;
  public static final int VOYAGE_FLAG_BIT2 = 4;
  public static final int VOYAGE_FLAG_BIT3 = 8;
  public static final int VOYAGE_FLAG_BIT4 = 16;
  public static final int VOYAGE_FLAG_BIT5 = 32;
  public static final int VOYAGE_FLAG_BIT6 = 64;
  public static final int MAX_VOYAGE_LEG = 4;
  /**
   * An exploration record is a vessel id of 4 bytes, five single bytes and three unsigned shorts.
   */
  private static final int EXPLORATION_RECORD_SIZE = 15;
  public static final int VERSION_PROVISIONS = 24;
  public static final int VERSION_CAPTAINCY = 25;
  public static final int MAX_NAME_LENGTH = 20;
  public static final int CAPTAINCY_FLAG_BIT0 = 1;
  public static final int CAPTAINCY_FLAG_BIT1 = 2;
  public static final int CAPTAINCY_FLAG_BIT2 = 4;
  public static final int MAX_CAPTAINCY_EVENT = 9;
  /**
   * The per-ship captaincy prefix is id 4, tier 1 and name length 1; the name bytes follow it.
   */
  private static final int CAPTAINCY_SHIP_RECORD_SIZE = 6;
  /**
   * The captain record is id 4, style 1, five stat shorts 10 and history 4.
   */
  private static final int CAPTAINCY_RECORD_SIZE = 19;
  public static final int VERSION_REEFBACKS = 26;
  public static final int MAX_REEFBACKS = 2;
  public static final int REEFBACK_STATE_0 = 0;
  public static final int REEFBACK_STATE_1 = 1;
  public static final int REEFBACK_STATE_2 = 2;
  public static final int REEFBACK_STATE_3 = 3;
  public static final int REEFBACK_STATE_4 = 4;
  public static final int REEFBACK_ACTION_BIT0 = 1;
  public static final int REEFBACK_ACTION_BIT1 = 2;
  public static final int REEFBACK_ACTION_BIT2 = 4;
  /**
   * One reefback record is id 1, group 4, three floats 12 and four single bytes, 21 bytes in all.
   */
  private static final int REEFBACK_RECORD_SIZE = 0x15;
  static final int REEFBACK_AUX_THRESHOLD = 102;
  private static final int MAX_REEFBACK_AUX = 202;
  public static final int VERSION_REEFBACK_CHEST = 27;
  /**
   * Marks an absent actor in unsigned-short id fields. readReefbackChest treats it as an open
   * berth and readTenders turns it into -1.
   */
  public static final int NO_ACTOR_ID = 0xFFFF;
  public static final int CHEST_ACTION_BIT0 = 1;
  public static final int CHEST_ACTION_BIT1 = 2;
  public static final int CHEST_ACTION_BIT2 = 4;
  public static final int CHEST_ACTION_BIT3 = 8;
  /**
   * A chest berth record is reefback id 1, ship id 2 and command bits 1.
   */
  private static final int CHEST_RECORD_SIZE = 4;
  public static final int VERSION_BILGE_BUCKETS = 28;
  public static final int ACTOR_RECORD_SIZE_BUCKETS = 30;
  public static final int BUCKET_FLAG_BIT0 = 1;
  public static final int BUCKET_FLAG_BIT1 = 2;
  public static final int BUCKET_FLAG_BIT2 = 4;
  public static final int VERSION_SHORE_RINGS = 29;
  public static final int MAX_SHORE_RINGS = 8;
  public static final int VERSION_BOARDING_FLAG = 30;
  public static final int SHORE_LINE_KIND_1 = 1;
  public static final int SHORE_LINE_KIND_2 = 2;
  public static final int SHORE_LINE_KIND_3 = 3;
  /**
   * A shore ring record is id 1, two floats 8 and mode 1; a shore line record is vessel id 4 plus
   * three bytes.
   */
  private static final int SHORE_RING_RECORD_SIZE = 10;
  private static final int SHORE_LINE_RECORD_SIZE = 7;
  private static final int MAX_SHORE_LINES = 8;
  public static final int PROVISION_KIND_1 = 1;
  public static final int PROVISION_KIND_2 = 2;
  public static final int PROVISION_KIND_3 = 3;
  public static final int PROVISION_KIND_4 = 4;
  public static final int PRIVATE_PROVISION_FLAG = 1;
  public static final int COMPARTMENT_FLAG_BIT0 = 1;
  public static final int COMPARTMENT_FLAG_BIT1 = 2;
  public static final int COMPARTMENT_FLAG_BIT2 = 4;
  public static final int COMPARTMENT_FLAG_BIT3 = 8;
  /**
   * Provision record sizes: per ship it is id 4 plus two bytes; per carrier it is an order id
   * short plus a delay byte; the private block is six bytes, a short and a byte.
   */
  private static final int PROVISION_SHIP_RECORD_SIZE = 6;
  private static final int CARRIER_RECORD_SIZE = 3;
  private static final int PRIVATE_PROVISIONS_SIZE = 9;
  private static final int MAX_PROVISION_CARRIERS = 32;
  /**
   * Indexed by ship classIndex, which the ship bounds check keeps below 4; for example, a class 2
   * ship must report a capacity of 16.
   */
  private static final int[] SHIP_RATION_CAPACITIES = {8, 12, 16, 20};
  public static final int SUPPLY_KIND_1 = 1;
  public static final int SUPPLY_KIND_2 = 2;
  public static final int SUPPLY_KIND_3 = 3;
  private static final int MAX_FLOATING_SUPPLIES = 16;
  private static final int FLOATING_SUPPLY_RECORD_SIZE = 19;
  static final int STORES_FLAG_BIT0 = 1;
  static final int STORES_FLAG_BIT1 = 2;
  private static final int STORES_RECORD_SIZE = 9;
  public static final int CARGO_STATUS_0 = 0;
  public static final int CARGO_STATUS_1 = 1;
  public static final int CARGO_STATUS_2 = 2;
  public static final int CARGO_STATUS_3 = 3;
  public static final int CARGO_STATUS_4 = 4;
  public static final int CARGO_MODE_0 = 0;
  public static final int CARGO_MODE_1 = 1;
  public static final int CARGO_MODE_2 = 2;
  /**
   * A livery record is a vessel id of 4 bytes plus bow, accent, mast and flag bytes.
   */
  private static final int LIVERY_RECORD_SIZE = 8;
  public static final int BERTH_STATE_0 = 0;
  public static final int BERTH_STATE_1 = 1;
  public static final int BERTH_STATE_2 = 2;
  private static final int BERTH_LINE_RECORD_SIZE = 7;
  private static final int HULL_DAMAGE_RECORD_SIZE = 8;
  /**
   * This target byte means no section is being patched; readHullDamage stores it as -1.
   */
  private static final int NO_PATCH_SECTION = 0xFF;
  public static final int TENDER_FLAG_BIT0 = 1;
  public static final int TENDER_FLAG_BIT1 = 2;
  public static final int TENDER_FLAG_BIT2 = 4;
  public static final int TENDER_FLAG_BIT3 = 8;
  public static final int TENDER_FLAG_BIT4 = 16;
  public static final int TENDER_FLAG_BIT5 = 32;
  public static final int TENDER_FLAG_BIT6 = 64;
  public static final int TENDER_CREW_0 = 0;
  public static final int TENDER_CREW_1 = 1;
  public static final int TENDER_CREW_2 = 2;
  /**
   * A tender record is vessel id 4, five floats 20, rower id 2, crew 1, flags 1, and beach x and y
   * at 2 bytes each.
   */
  private static final int TENDER_RECORD_SIZE = 32;
  private static final int MAX_TENDERS = 8;
  public static final int DIVER_MANIFEST_1 = 1;
  public static final int DIVER_MANIFEST_2 = 2;
  public static final int DIVER_MANIFEST_3 = 3;
  public static final int DIVER_MANIFEST_4 = 4;
  public static final int DIVE_SITE_KIND_0 = 0;
  public static final int DIVE_SITE_KIND_1 = 1;
  public static final int DIVE_SITE_KIND_2 = 2;
  /**
   * A dive site record is channel id 1, five floats 20 and kind 1. A diver record is order id 2,
   * beacon 1, manifest 1, weight 4 and recovered 1.
   */
  private static final int DIVE_SITE_RECORD_SIZE = 22;
  private static final int DIVER_RECORD_SIZE = 9;
  private static final int SQUALL_RECORD_SIZE = 25;
  private static final int FITTINGS_RECORD_SIZE = 8;
  static final int FITTING_STAGE_1 = 1;
  static final int FITTING_STAGE_2 = 2;
  public static final int GUN_STATE_0 = 0;
  public static final int GUN_STATE_1 = 1;
  public static final int GUN_STATE_2 = 2;
  public static final int SHIP_FLAG_BIT0 = 1;
  public static final int SHIP_FLAG_BIT1 = 2;
  public static final int ACTOR_MODE_0 = 0;
  public static final int ACTOR_MODE_1 = 1;
  public static final int ACTOR_MODE_2 = 2;
  public static final int ACTOR_MODE_3 = 3;
  public static final int ACTOR_MODE_4 = 4;
  public static final int ACTOR_ACTION_9 = 9;
  public static final int ACTOR_ACTION_10 = 10;
  public static final int ACTOR_ACTION_11 = 11;
  public static final int ACTOR_ACTION_12 = 12;
  public static final int ACTOR_ACTION_13 = 13;
  public static final int ACTOR_ACTION_14 = 14;
  public static final int ACTOR_ACTION_18 = 18;
  public static final int ACTOR_STATION_LIMIT = 12;
  public static final int PROJECTILE_KIND_0 = 0;
  public static final int PROJECTILE_KIND_1 = 1;
  public static final int PROJECTILE_KIND_2 = 2;
  private static final int MAX_PROJECTILES = 128;
  private static final int LENGTH_MARGIN = 42;
  /**
   * Upper bound on the snapshot length that decodeWorld accepts.
   */
  private static final int MAX_SNAPSHOT_LENGTH = 7844;
  public static final int ORDER_TYPE_1 = 1;
  public static final int ORDER_TYPE_2 = 2;
  public static final int ORDER_TYPE_3 = 3;
  public static final int ORDER_TYPE_4 = 4;
  public static final int ORDER_TYPE_5 = 5;
  public static final int ORDER_TYPE_6 = 6;
  public static final int ORDER_TYPE_7 = 7;
  public static final int ORDER_TYPE_8 = 8;
  public static final int ORDER_TYPE_9 = 9;
  public static final int ORDER_TYPE_10 = 10;
  public static final int ORDER_TYPE_11 = 11;
  public static final int ORDER_TYPE_12 = 12;
  public static final int ORDER_TYPE_13 = 13;
  public static final int ORDER_TYPE_14 = 14;
  public static final int ORDER_TYPE_15 = 15;
  public static final int ORDER_TOGGLE_OFF = 0;
  public static final int ORDER_TOGGLE_ON = 1;
  public static final int ORDER_STATE_0 = 0;
  public static final int ORDER_STATE_1 = 1;
  public static final int ORDER_STATE_2 = 2;
  public static final int ORDER_STATE_3 = 3;
  public static final int ORDER_STATE_4 = 4;
  public static final int MAST_0 = 0;
  public static final int MAST_1 = 1;
  public static final int MAST_2 = 2;
  public static final int STATION_0 = 0;
  public static final int STATION_1 = 1;
  public static final int STATION_2 = 2;
  public static final int STATION_3 = 3;
  public static final int STATION_4 = 4;
  public static final int STATION_5 = 5;
  public static final int STATION_6 = 6;
  public static final int STATION_7 = 7;
  public static final int STATION_8 = 8;
  public static final int STATION_9 = 9;
  public static final int EVENT_5 = 5;
  public static final int EVENT_6 = 6;
  public static final int EVENT_7 = 7;
  public static final int EVENT_8 = 8;
  public static final int EVENT_9 = 9;
  public static final int EVENT_10 = 10;
  public static final int EVENT_11 = 11;
  public static final int EVENT_12 = 12;
  public static final int EVENT_13 = 13;
  public static final int EVENT_14 = 14;
  public static final int EVENT_15 = 15;
  public static final int EVENT_16 = 16;
  public static final int EVENT_17 = 17;
  public static final int EVENT_18 = 18;
  public static final int EVENT_19 = 19;
  public static final int EVENT_20 = 20;
  public static final int EVENT_21 = 21;
  public static final int EVENT_22 = 22;
  public static final int EVENT_23 = 23;
  public static final int EVENT_24 = 24;
  public static final int EVENT_25 = 25;
  public static final int EVENT_26 = 26;
  public static final int EVENT_27 = 27;
  public static final int EVENT_28 = 28;
  public static final int EVENT_29 = 29;
  public static final int EVENT_30 = 30;
  public static final int EVENT_31 = 31;
  public static final int EVENT_32 = 32;
  public static final int EVENT_33 = 33;
  public static final int EVENT_34 = 34;
  public static final int EVENT_35 = 35;
  public static final int EVENT_36 = 36;
  public static final int EVENT_37 = 37;
  public static final int EVENT_38 = 38;
  public static final int EVENT_39 = 39;
  public static final int EVENT_40 = 40;
  public static final int EVENT_41 = 41;
  public static final int EVENT_42 = 42;
  public static final int EVENT_43 = 43;
  public static final int EVENT_44 = 44;
  public static final int EVENT_45 = 45;
  public static final int EVENT_46 = 46;
  public static final int EVENT_51 = 51;
  public static final int EVENT_52 = 52;
  public static final int EVENT_53 = 53;
  public static final int EVENT_54 = 54;
  public static final int EVENT_55 = 55;
  public static final int EVENT_56 = 56;
  public static final int EVENT_57 = 57;
  public static final int EVENT_58 = 58;
  public static final int EVENT_59 = 59;
  public static final int EVENT_60 = 60;
  public static final int EVENT_61 = 61;
  public static final int EVENT_62 = 62;
  public static final int EVENT_63 = 63;
  public static final int EVENT_64 = 64;
  public static final int EVENT_65 = 65;
  public static final int EVENT_66 = 66;
  public static final int EVENT_67 = 67;
  public static final int EVENT_68 = 68;
  public static final int EVENT_69 = 69;
  public static final int EVENT_70 = 70;
  public static final int EVENT_71 = 71;
  public static final int EVENT_72 = 72;
  public static final int EVENT_73 = 73;
  public static final int EVENT_74 = 74;
  public static final int EVENT_75 = 75;
  public static final int EVENT_76 = 76;
  public static final int EVENT_77 = 77;
  public static final int EVENT_78 = 78;
  public static final int EVENT_79 = 79;
  public static final int EVENT_103 = 103;
  public static final int EVENT_104 = 104;
  public static final int EVENT_105 = 105;
  public static final int EVENT_106 = 106;
  public static final int EVENT_107 = 107;
  public static final int EVENT_108 = 108;
  public static final int EVENT_109 = 109;
  public static final int EVENT_110 = 110;
  public static final int EVENT_111 = 111;
  public static final int EVENT_112 = 112;
  public static final int EVENT_113 = 113;
  public static final int EVENT_114 = 114;
  public static final int EVENT_115 = 115;
  public static final int EVENT_116 = 116;
  public static final int EVENT_117 = 117;
  public static final int EVENT_118 = 118;
  public static final int EVENT_119 = 119;
  public static final int EVENT_120 = 120;
  public static final int EVENT_121 = 121;
  public static final int EVENT_122 = 122;
  public static final int EVENT_123 = 123;
  public static final int EVENT_124 = 124;
  public static final int EVENT_125 = 125;
  public static final int EVENT_126 = 126;
  public static final int EVENT_127 = 127;
  // Maps a mast index to the station code of that mast.
  public static int encodeSideKind(int sideKind) {
    switch (sideKind) {
      case 0: return 2;
      case 1: return 6;
      case 2: return 7;
      default: return 0;
    }
  }

  /**
   * Inverts encodeSideKind over the three mast indices, so 6 decodes to 1 and encoding 1 gives 6
   * again. Any other code gives -1, including the 0 that encodeSideKind returns for an unknown
   * index. A -1 is below every slots length, so decodeWorld's mast station check lets it through.
   */
  public static int decodeSideKind(int code) {
    switch (code) {
      case 2: return 0;
      case 6: return 1;
      case 7: return 2;
      default: return -1;
    }
  }

  /**
   * Side kinds 3 and 4 are the only helm kinds readReefbacks accepts for a riding value of 2.
   */
  public static boolean isBoardingKind(int sideKind) {
    return sideKind == 3 || sideKind == 4;
  }

  /**
   * Trade is open to a crew member who mans no station (kind 0).
   */
  public static boolean allowsTrade(int kind) {
    return kind == 0;
  }

  /**
   * Writes an order with action 0.
   */
  public static boolean encodeOrder(ByteReader writer, int orderId, int mode, int kind, int slot, int sequence) {
    return encodeOrder(writer, orderId, mode, kind, slot, sequence, 0);
  }

  /**
   * Returns false and writes nothing unless a writer is given and orderId is between 1 and 15, the
   * range of ORDER_TYPE_1 to ORDER_TYPE_15. Otherwise it always writes the same 13 bytes in the
   * order shown, so whoever reads the packet must read action as an int before sequence, mode and
   * kind as shorts.
   */
  public static boolean encodeOrder(ByteReader writer, int orderId, int mode, int kind, int slot, int sequence
    , int action) {
    if (writer == null || orderId < 1 || orderId > 15) {
      return false;
    }
    writer.writeOpcode(MARITIME_OPCODE);
    writer.writeByte(ORDER_SUBTYPE);
    writer.writeByte(orderId);
    writer.writeInt(action);
    writer.writeShort(sequence);
    writer.writeShort(mode);
    writer.writeShort(kind);
    writer.writeByte(slot);
    return true;
  }

  /**
   * Rejects NaN and infinities up front because every later range test is a comparison, and NaN
   * fails every comparison. Without this, a NaN sailTrim would pass both sailTrim < 0 and sailTrim
   * > 1 without being caught.
   */
  private static float readFiniteFloat(ByteReader reader) {
    final float value = reader.readFloat();
    if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite maritime value");
    return value;
  }

  // Reads a snapshot of the given length; the reader always ends up just past the snapshot.
  public static void decodeWorld(ByteReader reader, int end, MaritimeWorld target) {
    // Keeps the start offset so the finally block can always move the reader to start plus length,
    // even when a check throws partway through.
    final int offset = reader.position;
    try {
      // The length must cover the 10-byte minimum (version, enabled flag, mode short, kind int,
      // ship count, actor count) and must fit in the buffer. The test offset + end < offset
      // catches int overflow of that sum.
      if (end < 10 || end > MAX_SNAPSHOT_LENGTH || offset + end < offset || offset + end > reader.buffer.length) {
        throw new IllegalArgumentException("Maritime length");
      }
      // Versions 3 through 30 are accepted. Each flag below turns on the parts that start at its
      // version, whatever the flag's name.
      int version = reader.readUnsignedByte();
      if (version < 3 || version > 30) {
        throw new IllegalArgumentException("Maritime version");
      }
      boolean certifiedSails = version >= VERSION_BILGE_BUCKETS;
      boolean twoPointTurns = version >= VERSION_LOOKOUT;
      boolean bering = version >= VERSION_BILGE;
      boolean trailingEdges = version >= VERSION_CAPSTAN;
      boolean ballistics = version >= VERSION_SALVAGE;
      boolean magazine = version >= VERSION_MASTS;
      boolean berting = version >= VERSION_HULL_DAMAGE;
      boolean lakesidePorts = version >= VERSION_COMBAT;
      // Only 0 and 1 are valid. The flag later decides whether the reefback chest hold may hold
      // anything and whether readShoreRing receives a helm.
      int mapped = reader.readUnsignedByte();
      if (mapped > 1) {
        throw new IllegalArgumentException("Maritime enabled flag");
      }
      boolean enabled = mapped == 1;
      // mode is the order id of the local helm actor; every section reader receives it as helmMode
      // and uses it to find that actor.
      int mode = reader.readUnsignedShort();
      int kind = reader.readInt();
      int count = reader.readUnsignedByte();
      // Picks the per-ship record size for this version, for example 98 for version 8 and 85 for
      // version 5. The length check below can then reject a truncated ship table before any ship
      // is read.
      int recordSize = magazine ? SHIP_RECORD_SIZE_MASTS : trailingEdges ? SHIP_RECORD_SIZE_CAPSTAN : bering ? SHIP_RECORD_SIZE_BILGE : lakesidePorts ? 
        SHIP_RECORD_SIZE_COMBAT : version == 5 ? SHIP_RECORD_SIZE_V5 : version == 4 ? 81 : 33;
      int actors = certifiedSails ? ACTOR_RECORD_SIZE_BUCKETS : version >= 4 ? ACTOR_RECORD_SIZE_V4 : 23;
      // Combat versions reserve one more byte for the projectile count. With 2 ships at version 9,
      // the length must be at least 10 + 2 * 113 + 1 = 237.
      if (mode >= 2048 || kind < 0 || count > MAX_SHIPS || end < 10 + count * recordSize + 
        (lakesidePorts ? 1 : 0)) {
        throw new IllegalArgumentException("Ship count/header");
      }
      Vessel[] ships = new Vessel[count];
      // Ships are read strictly in stream order. Most later per-ship sections must list ships in
      // this same order; livery looks them up by id instead.
      for (int shipIndex = 0; shipIndex < count; shipIndex++) {
        Vessel ship = new Vessel();
        ship.id = reader.readInt();
        ship.x = readFiniteFloat(reader);
        ship.y = readFiniteFloat(reader);
        ship.heading = readFiniteFloat(reader);
        ship.tilt = readFiniteFloat(reader);
        ship.sway = readFiniteFloat(reader);
        ship.speed = readFiniteFloat(reader);
        // The cast stores health as a signed byte, so wire value 255 becomes -1. The ship bounds
        // check below then allows only 255, 0 and 1.
        ship.health = (byte) reader.readUnsignedByte();
        ship.power = reader.readUnsignedByte();
        ship.hull = reader.readUnsignedByte();
        ship.crewMax = reader.readUnsignedByte();
        ship.classIndex = reader.readUnsignedByte();
        if (version >= 4) {
          ship.floatHeight = readFiniteFloat(reader);
          ship.sailTrim = readFiniteFloat(reader);
          ship.rudderTrim = readFiniteFloat(reader);
          ship.bearing = readFiniteFloat(reader);
          ship.morale = readFiniteFloat(reader);
          ship.fatigue = readFiniteFloat(reader);
          ship.wakeDriftX = readFiniteFloat(reader);
          ship.wakeDriftY = readFiniteFloat(reader);
          ship.velocityX = readFiniteFloat(reader);
          ship.velocityY = readFiniteFloat(reader);
          ship.rollRate = readFiniteFloat(reader);
          ship.gunState = reader.readUnsignedByte();
          int visible = reader.readUnsignedByte();
          int flags = reader.readUnsignedByte();
          int start = reader.readUnsignedByte();
          // startMode is stored one lower than the wire value, so wire values 0, 1 and 2 become
          // -1, 0 and 1.
          ship.startMode = start - 1;
          // Flag bit 1 (boarding) is allowed only from VERSION_BOARDING_FLAG on; earlier versions
          // may set only bit 0 (docked).
          int allowedFlags = version >= VERSION_BOARDING_FLAG ? 3 : 1;
          // Bounds the ship dynamics. For example, a velocity of (3, 3) has a magnitude of about
          // 4.24 and fails the limit of 4.0, while (2, 3) at about 3.61 passes.
          if (ship.gunState > 2 || visible > 1 || (flags & 
            ~allowedFlags) != 0 ||
            start > 2 || Math.abs(ship.floatHeight) > 2.0f || ship.sailTrim < 0.0f || 
            ship.sailTrim > 1.0f || ship.rudderTrim < 0.0f || ship.rudderTrim > 1.0f || 
            ship.bearing < 0.0f || ship.bearing > 1.0f || Math.hypot(ship.morale, ship.fatigue) > 10.0 ||
            Math.hypot(ship.wakeDriftX, ship.wakeDriftY) > 1.0 || Math.hypot(ship.velocityX, 
              ship.velocityY) > 4.0 || 
            Math.abs(ship.rollRate) > 1.0f) {
            throw new IllegalArgumentException("Ship dynamics bounds");
          }
          ship.visible = visible == 1;
          ship.docked = (flags & 1) != 0;
          ship.boarding = (flags & 2) != 0;
          if (version >= 5) {
            ship.crewFill = readFiniteFloat(reader);
            if (ship.crewFill < 0.0f || ship.crewFill > 1.0f) {
              throw new IllegalArgumentException("Cabin door bounds");
            }
          }
          // The version-gated extensions of the ship record are read in this fixed order, which is
          // also their order on the wire.
          if (lakesidePorts) {
            readShipCombat(reader, ship);
          }
          if (bering) {
            // berting raises the allowed leak count to six, one per hull section, once hull damage
            // is sent.
            readShipBilge(reader, ship, berting);
          }
          if (trailingEdges) {
            readShipCapstan(reader, ship);
          }
          if (magazine) {
            readShipMasts(reader, ship);
          }
        }
        else {
          // Versions before 4 carry no trim values, so they are derived from power: power 3 gives
          // sailTrim 1.0, and power 0 gives sailTrim 0.0 and bearing 0.
          ship.sailTrim = ship.power / 3.0f;
          ship.rudderTrim = 0.5f;
          ship.bearing = ship.power > 0 ? 1.0f : 0.0f;
        }
        // These checks apply to every version. The position is floored to a tile before the map
        // test, so x = 10.7 tests tile 10.
        if (ship.id < 1 || !MaritimeWorld.inMapBounds((int) Math.floor(ship.x), (int) 
          Math.floor(ship.y)) || 
          ship.hull > 4 ||
          ship.power > 3 || ship.crewMax > 1 || ship.classIndex >= 4 || ship.speed < 0.0f || 
          ship.speed > 3.0f || Math.abs(ship.tilt) > 0.5 || Math.abs(ship.sway) > 0.5 || Math.abs(ship.health) > 1.0f) {
          throw new IllegalArgumentException("Ship bounds");
        }
        // Ship ids must be unique; this quadratic scan is bounded by MAX_SHIPS.
        for (int previous = 0; previous < shipIndex; previous++) {
          if (ships[previous].id == ship.id) {
            throw new IllegalArgumentException("Duplicate ship");
          }
        }
        ships[shipIndex] = ship;
      }
      int actorCount = reader.readUnsignedByte();
      // Before version 6 the actor table must end exactly at the snapshot end. From version 6 on
      // it must end strictly before it, which leaves room for later sections and the projectile
      // count.
      int expectedEnd = reader.position + actorCount * actors;
      if (actorCount > 64 || (lakesidePorts ? expectedEnd >= offset + end : 
        expectedEnd != offset + end)) {
        throw new IllegalArgumentException("Actor count/length");
      }
      // Both limits grow with the version: maxAction bounds kind and altKind, and maxKind bounds
      // action. For example, version 10 allows up to 8 and 13.
      int maxAction = ballistics ? 9 : twoPointTurns ? 8 : 
        magazine ? 7 : trailingEdges ? 5 : lakesidePorts ? 4 : 2;
      int maxKind = certifiedSails ? 14 : twoPointTurns ? 13 : trailingEdges ? 11 : bering ? 10 : 
        lakesidePorts ? 9 : version >= 5 ? 7 : 3;
      Order[] orders = new Order[actorCount];
      for (int actorIndex = 0; actorIndex < actorCount; actorIndex++) {
        Order order = new Order();
        order.orderId = reader.readUnsignedShort();
        order.vesselId = reader.readInt();
        order.mode = reader.readUnsignedByte();
        order.kind = reader.readUnsignedByte();
        // The byte cast sign-extends slot, so wire 255 becomes -1. Attached actors need a slot of
        // 0 to 3, while tender rowers need -1.
        order.slot = (byte) reader.readUnsignedByte();
        order.x = readFiniteFloat(reader);
        order.y = readFiniteFloat(reader);
        order.heading = readFiniteFloat(reader);
        order.sequence = reader.readUnsignedShort();
        if (version >= 4) {
          order.altKind = reader.readUnsignedByte();
          order.action = reader.readUnsignedByte();
          order.progress = readFiniteFloat(reader);
          if (order.altKind > maxAction || order.action > maxKind ||
            order.progress < 0.0f || order.progress > 1.0f) {
            throw new IllegalArgumentException("Actor action bounds");
          }
        }
        // Modes 0 and 1 are always valid; mode 3 is added at version 5 and mode 4 at version 17.
        boolean validActorMode = order.mode == 0 ||
          order.mode == 1 ||
          (version >= 5 && order.mode == 3) ||
          (version >= 17 && order.mode == 4);
        if (order.orderId >= 2048 || !validActorMode || order.kind > maxAction) {
          throw new IllegalArgumentException("Actor bounds");
        }
        // Action 10 is valid only in mode 3, and readBilgeBucket adds that such an actor may not
        // set bucket bit 0.
        if (order.action == 10 && order.mode != 3) {
          throw new IllegalArgumentException("Bailing outside cabin");
        }
        // The bucket byte follows the base fields on the wire, so it must be consumed here, before
        // any later section reads.
        if (certifiedSails) {
          readBilgeBucket(reader, order, mode);
        }
        if (order.action == 11 && (order.mode != 0 || order.kind != 
          5)) {
          throw new IllegalArgumentException("Capstan action outside its station");
        }
        if (MaritimeWorld.isRamOrder(order) && !MaritimeWorld.isFireOrder(order)) {
          throw new IllegalArgumentException("Lookout action outside its station");
        }
        if (order.altKind == 8 && (order.mode != 0 || order.kind != 
          0)) {
          throw new IllegalArgumentException("Lookout approach outside the deck");
        }
        if (order.altKind == 9 && (order.mode != 0 || order.kind != 
          0)) {
          throw new IllegalArgumentException("Winch approach outside the deck");
        }
        // Actors in mode 0 or 3 are attached to a ship and use ship-relative coordinates. All
        // other modes stand free on the map and must be in bounds with kind and altKind both 0.
        if (order.mode != 0 && order.mode != 3) {
          if (!MaritimeWorld.inMapBounds((int) Math.floor(order.x), (int) Math.floor(order.y)) ||
            order.kind != 0 || order.altKind != 
            0) {
            throw new IllegalArgumentException("Swimmer bounds");
          }
        }
        else {
          // The owning ship is looked up among the ships already decoded, so an actor cannot point
          // at a ship that is missing from this snapshot.
          Vessel parent = null;
          for (final Vessel ship : ships) {
            if (ship.id == order.vesselId) {
              parent = ship;
            }
          }
          if (parent == null || order.slot < 0 || order.slot > 3) {
            throw new IllegalArgumentException("Actor ship attachment");
          }
          // When masts are sent, both station codes must map to an existing slot of the parent
          // ship.
          if (magazine && (
            decodeSideKind(order.kind) >= parent.deckSlots.length ||
            decodeSideKind(order.altKind) >= parent.deckSlots.length)) {
            throw new IllegalArgumentException("Actor mast station bounds");
          }
          ShipLayout layout = MaritimeWorld.getLayout(parent.classIndex);
          // The ship-relative position must lie within half the hull size plus 0.25, so a beam of
          // 4 allows |x| up to 2.25. Mode 3 also needs kind and altKind 0, and a deck position
          // unless action is 5.
          if (Math.abs(order.x) > layout.beam / 2.0 + 0.25 ||
            Math.abs(order.y) > layout.length / 2.0 + 0.25 ||
            (order.mode == 3 && (
              order.kind != 0 ||
              order.altKind != 0 ||
              (!layout.isDeckPosition(order.x, order.y, version >= 12) &&
                order.action != 5)))) {
            throw new IllegalArgumentException("Actor compartment bounds");
          }
        }
        // Actor ids must be unique, which findOrderById and the helm lookups in the section
        // readers depend on when they take a single match.
        for (int previous = 0; previous < actorIndex; previous++) {
          if (orders[previous].orderId == order.orderId) {
            throw new IllegalArgumentException("Duplicate actor");
          }
        }
        orders[actorIndex] = order;
      }
      // Section readers run in wire order and receive the absolute end offset, offset + end,
      // rather than the length.
      Route route = version >= VERSION_CHART ? readChart(reader, offset + end, orders, mode) : null;
      Hold hold = version >= VERSION_CARGO ? readCargo(reader, offset + end, orders, mode) : null;
      // salvage is non-null whenever the wreck dive and floating supply sections are present,
      // because both start above VERSION_SALVAGE, and both readers dereference it.
      Chart salvage = ballistics ? readSalvage(reader, offset + end, ships, orders, mode) : null;
      List<Squall> squalls = version >= VERSION_SQUALLS ? readSqualls(reader, offset + end) : Collections.<Squall>emptyList();
      if (version >= VERSION_LIVERY) {
        readShipLivery(reader, offset + end, ships);
      }
      // readWreckDive writes tag and sideKind onto diver actors, and readReefbackChest and
      // readExploration read those fields afterwards, so this call must stay before them.
      BeaconSet beacons = version >= VERSION_WRECK_DIVE ? readWreckDive(reader, offset + end, orders, mode, salvage) : null;
      List<TrackedShip> tenders = version >= VERSION_TENDERS ? readTenders(reader, offset + end, ships, orders) : Collections.<TrackedShip>emptyList();
      if (berting) {
        readHullDamage(reader, offset + end, ships);
      }
      if (version >= VERSION_BERTH_LINES) {
        readBerthLines(reader, offset + end, ships);
      }
      if (version >= VERSION_FITTINGS) {
        readFittingsDamage(reader, offset + end, ships);
      }
      if (version >= VERSION_SHIP_STORES) {
        readShipStores(reader, offset + end, ships);
      }
      List<Barrel> floatingBarrels = version >= VERSION_FLOATING_SUPPLIES ? readFloatingSupplies(reader, offset + end, ships, salvage)
        : Collections.<Barrel>emptyList();
      Contract contract = version >= VERSION_EXPLORATION ? readExploration(reader, offset + end, orders, mode) : null;
      Crate provisions = version >= VERSION_PROVISIONS ? readProvisions(reader, offset + end, ships, orders, mode) : null;
      Rigging captaincy = version >= VERSION_CAPTAINCY ? readCaptaincy(reader, offset + end, ships, orders, mode) : null;
      Reefback[] reefbacks = version >= VERSION_REEFBACKS ? readReefbacks(reader, offset + end, orders, mode) : MaritimeWorld.NO_REEFBACKS;
      Harbor chest = version >= VERSION_REEFBACK_CHEST ? readReefbackChest(reader, offset + end, orders, mode, reefbacks, enabled) : Harbor.EMPTY_HARBOR;
      // readShoreRing receives the helm only when the snapshot is enabled. When it is not, no ring
      // can be accepted in mode 1.
      Loadout shoreUpgrades = version >= VERSION_SHORE_RINGS ? readShoreRing(reader, offset + end, ships, enabled ? findOrderById(orders, mode) : null)
        : Loadout.EMPTY_LOADOUT;
      // readTrims runs inside this argument list, after every section above, so projectiles are
      // always the last bytes and must end exactly at the snapshot end. publishSnapshot is reached
      // only after every section has passed its checks.
      target.publishSnapshot(kind, mode, enabled, ships, orders, lakesidePorts ? readTrims(reader, offset + end) : MaritimeWorld.NO_TRIMS, route, hold, salvage, squalls, beacons, tenders, floatingBarrels, contract, provisions, captaincy, reefbacks, chest, shoreUpgrades, version);
    }
    finally {
      reader.position = offset + end;
    }
  }

  /**
   * Bit 0 is allowed only for a moving order at kind 0. Bits 1 and 2 are reserved for the helm
   * actor with action 0: bit 1 in mode 3 while bit 0 is clear, and bit 2 in mode 0 while bit 0 is
   * set. For example, a mode-0 helm may send 0x05 only if it is also a moving order at kind 0. The
   * raw byte is kept in durationTicks.
   */
  private static void readBilgeBucket(ByteReader reader, Order order, int helmMode) {
    int bits = reader.readUnsignedByte();
    boolean watertight = (bits & 0x01) != 0;
    int allowedBits = MaritimeWorld.isMovingOrder(order) && order.kind == 0 ? 0x01 : 0;
    if (order.orderId == helmMode && order.action == 0) {
      if (order.mode == 3 && !watertight) allowedBits |= 0x02;
      if (order.mode == 0 && watertight) allowedBits |= 0x04;
    }
    if ((bits & ~allowedBits) != 0 ||
        (order.action == 14 && (order.mode != 0 ||
          order.kind != 0 || watertight)) ||
        (order.action == 10 && watertight)) {
      throw new IllegalArgumentException("Bilge bucket actor");
    }
    order.durationTicks = bits;
  }


  /**
   * Needs the count byte plus at least one following byte. Each record is 21 bytes, and ids 0 and
   * 1 are tracked in the seenIds bitmask so a repeated id fails.
   */
  private static Reefback[] readReefbacks(ByteReader reader, int end, Order[] orders, int helmMode) {
    if (end - reader.position < 2) throw new IllegalArgumentException("Reefback length");
    int count = reader.readUnsignedByte();
    if (count > MAX_REEFBACKS || end - reader.position < count * REEFBACK_RECORD_SIZE + 1) {
      throw new IllegalArgumentException("Reefback count");
    }
    if (count == 0) return MaritimeWorld.NO_REEFBACKS;
    Order helm = findOrderById(orders, helmMode);
    Reefback[] result = new Reefback[count];
    int seenIds = 0;
    for (int i = 0; i < count; i++) {
      int id = reader.readUnsignedByte();
      int groupId = reader.readInt();
      float x = readFiniteFloat(reader);
      float y = readFiniteFloat(reader);
      float heading = readFiniteFloat(reader);
      int sceneKind = reader.readUnsignedByte();
      int health = reader.readUnsignedByte();
      int riding = reader.readUnsignedByte();
      int aux = reader.readUnsignedByte();
      boolean chestKind = sceneKind == 4;
      // groupId is zero exactly when sceneKind is 0. aux must be nonzero exactly for sceneKind 2,
      // while kind 4 allows any aux up to MAX_REEFBACK_AUX.
      boolean validGroup = (sceneKind == 0) == (groupId == 0);
      boolean validAux = chestKind ? aux <= MAX_REEFBACK_AUX : (sceneKind == 2) == (aux != 0);
      if (id >= 2 || (seenIds & (1 << id)) != 0 || groupId < 0 ||
          !MaritimeWorld.inMapBounds((int) Math.floor(x), (int) Math.floor(y)) ||
          Math.abs(heading) > 3.1415927f || sceneKind > 4 ||
          health > 100 || !validGroup || !validAux) {
        throw new IllegalArgumentException("Reefback bounds");
      }
      // Builds the mask of allowed riding bits: kind 0 allows 1, kind 4 allows 4 only while aux is
      // 0, and the other kinds allow 2. With sceneKind 4 and aux 0, riding 4 passes only when the
      // helm is in mode 0 with kind 9 and, for a nonzero group, sits on that group's vessel.
      int validRiding = sceneKind == 0 ? 1 :
        (chestKind ? (aux == 0 ? 4 : 0) : 2);
      if ((riding & ~validRiding) != 0 ||
          (riding != 0 && (helm == null || helm.mode != 0 ||
          (groupId != 0 && helm.vesselId != groupId) ||
          (riding == 2 && !isBoardingKind(helm.kind)) ||
          (riding == 4 && helm.kind != 9)))) {
        throw new IllegalArgumentException("Reefback action recipient");
      }
      result[i] = new Reefback(id, groupId, x, y, heading, sceneKind, health, riding, aux);
      seenIds |= 1 << id;
    }
    return result;
  }

  /**
   * Needs at least the berth count, quantity and flags bytes plus one more. Each berth must name a
   * kind-4 reefback returned by readReefbacks, and each reefback may appear only once.
   */
  private static Harbor readReefbackChest(ByteReader reader, int end, Order[] orders, int helmMode, Reefback[] farm, boolean mapped) {
    if (end - reader.position < 4) throw new IllegalArgumentException("Reefback chest length");
    int berthCount = reader.readUnsignedByte();
    if (berthCount > 2 || end - reader.position < berthCount * CHEST_RECORD_SIZE + 3) {
      throw new IllegalArgumentException("Reefback chest count");
    }
    Order helm = findOrderById(orders, helmMode);
    // wheel needs the helm in mode 1 with tag 0, a field that readWreckDive sets to a nonzero
    // beacon id for divers. aboard needs the helm in mode 3.
    boolean wheel = helm != null && helm.mode == 1 && helm.tag == 0;
    boolean aboard = helm != null && helm.mode == 3;
    Berth[] berths = new Berth[berthCount];
    int reefbackIds = 0;
    for (int i = 0; i < berthCount; i++) {
      int reefbackId = reader.readUnsignedByte();
      int shipId = reader.readUnsignedShort();
      int commands = reader.readUnsignedByte();
      Reefback target = null;
      for (final Reefback reefback : farm) {
        if (reefback.id == reefbackId && reefback.kind == 4) target = reefback;
      }
      boolean open = shipId == NO_ACTOR_ID;
      if (target == null || (reefbackIds & (1 << reefbackId)) != 0 ||
          (!open && shipId >= 2048)) {
        throw new IllegalArgumentException("Reefback chest bounds");
      }
      // Works out the allowed command bits. An open berth on an unridden reefback may take bit 0
      // or bit 3 from a wheel helm. A berth held by the helm may take bit 1 at the wheel, or bit 2
      // when aboard the reefback's group vessel. At most one bit may be set, so 0x09 itself is
      // rejected.
      int allowed = 0;
      if (wheel && open && target.riding == 0) allowed = 0x09;
      else if (shipId == helmMode) {
        allowed = wheel ? 2 :
          (aboard && helm.vesselId == target.groupId ? 4 : 0);
      }
      if ((commands & ~allowed) != 0 || Integer.bitCount(commands) > 1) {
        throw new IllegalArgumentException("Reefback chest action recipient");
      }
      berths[i] = new Berth(reefbackId, shipId, commands);
      reefbackIds |= 1 << reefbackId;
    }
    // Quantity and flags must both be zero when the snapshot is not enabled. Quantity may be at
    // most 3 and needs a moving helm, and flag 1 needs the helm aboard with a nonzero quantity.
    int quantity = reader.readUnsignedByte();
    int flags = reader.readUnsignedByte();
    if ((!mapped && (berthCount | quantity | flags) != 0) || quantity > 3 ||
        (quantity > 0 && !MaritimeWorld.isMovingOrder(helm)) ||
        flags > 1 || (flags == 1 && (!aboard || quantity == 0))) {
      throw new IllegalArgumentException("Reefback chest hold");
    }
    // A chest with no berths and no quantity reuses the shared EMPTY_HARBOR.
    return berthCount == 0 && quantity == 0 ? Harbor.EMPTY_HARBOR :
      new Harbor(berths, quantity, flags != 0);
  }
  /**
   * Accepts ASCII letters, digits, space, hyphen and apostrophe.
   */
  public static boolean isNameCharacterCode(int code) {
    return isAlphanumeric(code) || code == 0x20 || code == 0x2D || code == 0x27;
  }

  private static boolean isAlphanumeric(int code) {
    return (code >= 0x41 && code <= 0x5A) ||
      (code >= 0x61 && code <= 0x7A) || (code >= 0x30 && code <= 0x39);
  }

  /**
   * Fails on null, on more than 20 characters, or on leading or trailing whitespace; the empty
   * string passes. Otherwise every character must be a name character and at least one must be
   * alphanumeric, so "Sea Dog" passes but "-'" fails.
   */
  public static boolean isValidName(String value) {
    if (value == null || value.length() > MAX_NAME_LENGTH || !value.equals(value.trim())) return false;
    if (value.isEmpty()) return true;
    boolean content = false;
    for (int index = 0; index < value.length(); index++) {
      char code = value.charAt(index);
      if (!isNameCharacterCode(code)) return false;
      content |= isAlphanumeric(code);
    }
    return content;
  }

  /**
   * The count byte must equal the ship count. The remaining bytes must also cover the per-ship
   * prefixes, the 19-byte captain record and one more byte. Ship entries must appear in the same
   * order as the ship table.
   */
  private static Rigging readCaptaincy(ByteReader reader, int end, Vessel[] ships, Order[] orders, int helmMode) {
    if (end - reader.position < 1 + ships.length * CAPTAINCY_SHIP_RECORD_SIZE + CAPTAINCY_RECORD_SIZE + 1 ||
        reader.readUnsignedByte() != ships.length) {
      throw new IllegalArgumentException("Captaincy ship count");
    }
    for (final Vessel ship : ships) {
      // 26 is the 6-byte prefix plus the 19-byte captain record plus 1. It is checked again for
      // each ship because names make each entry a different length.
      if (end - reader.position < 26 || reader.readInt() != ship.id) {
        throw new IllegalArgumentException("Captaincy ship attachment");
      }
      int tier = reader.readUnsignedByte();
      int length = reader.readUnsignedByte();
      if (tier > 63 || length > MAX_NAME_LENGTH || end - reader.position < length + CAPTAINCY_RECORD_SIZE + 1) {
        throw new IllegalArgumentException("Captaincy name or style bounds");
      }
      if (length != 0) {
        // Each name character is a single unsigned byte, so only codes 0 to 255 can appear. A
        // length of zero leaves displayName as it was.
        final char[] value = new char[length];
        for (int index = 0; index < length; index++) {
          value[index] = (char) reader.readUnsignedByte();
        }
        ship.displayName = new String(value);
        if (!isValidName(ship.displayName)) {
          throw new IllegalArgumentException("Captaincy name format");
        }
      }
      ship.tier = tier;
    }
    int captainId = reader.readInt();
    int style = reader.readUnsignedByte();
    int bravado = reader.readUnsignedShort();
    int honor = reader.readUnsignedShort();
    int mercy = reader.readUnsignedShort();
    int pragmatism = reader.readUnsignedShort();
    int devotion = reader.readUnsignedShort();
    int history = reader.readInt();
    Order helm = findOrderById(orders, helmMode);
    // A captain id of zero means there is no record. That is valid only when the helm is not a
    // moving order and every other field is zero, in which case null is returned.
    if (captainId == 0) {
      if (!MaritimeWorld.isMovingOrder(helm) &&
          (style | bravado | honor | mercy | pragmatism | devotion | history) == 0) {
        return null;
      }
      throw new IllegalArgumentException("Captaincy record recipient");
    }
    // A real record must belong to the moving helm's vessel and use only style bits 0 and 1. All
    // five stats and the history must stay zero unless style bit 1 is set.
    if (!MaritimeWorld.isMovingOrder(helm) || helm.vesselId != captainId ||
        (style & ~0x03) != 0 ||
        (((style & 2) == 0) && (bravado | honor | mercy | pragmatism | devotion | history) != 0)) {
      throw new IllegalArgumentException("Captaincy record attachment");
    }
    // History holds up to four event bytes; once a zero byte appears, the rest must be zero.
    boolean zero = false;
    for (int i = 0; i < 4; i++) {
      // Example: history 0x00000305 gives the events 5, 3, 0, 0 and passes, while 0x00030005 gives
      // 5, 0, 3 and fails because a nonzero byte follows a zero one.
      int entry = history >>> (i * 8) & 0xFF;
      if (entry > MAX_CAPTAINCY_EVENT || (entry != 0 && zero)) {
        throw new IllegalArgumentException("Captaincy history event");
      }
      zero |= entry == 0;
    }
    return new Rigging(captainId, style, bravado, honor, mercy, pragmatism, devotion,
      history);
  }

  /**
   * Reads three parts in order: one ration record per ship in table order, a list of actors
   * carrying provisions, and a fixed 9-byte private block. The 12-byte minimum is the ship count,
   * the carrier count, the private block and one following byte.
   */
  private static Crate readProvisions(ByteReader reader, int end, Vessel[] ships,
      Order[] orders, int helmMode) {
    if (end - reader.position < 12) {
      throw new IllegalArgumentException("Ship provisions length");
    }
    int count = reader.readUnsignedByte();
    if (count != ships.length || end - reader.position < count * PROVISION_SHIP_RECORD_SIZE + 1 + PRIVATE_PROVISIONS_SIZE + 1) {
      throw new IllegalArgumentException("Ship provisions count");
    }
    for (final Vessel ship : ships) {
      int shipId = reader.readInt();
      int pendingFish = reader.readUnsignedByte();
      int capacity = reader.readUnsignedByte();
      // Capacity must equal the table entry for the ship's class, so classIndex 1 requires 12, and
      // the pending amount may not exceed it.
      if (shipId != ship.id || capacity != SHIP_RATION_CAPACITIES[ship.classIndex] ||
          pendingFish > capacity) {
        throw new IllegalArgumentException("Ship ration bounds");
      }
      ship.spawnTick = pendingFish;
      ship.lastUpdate = capacity;
    }
    int carriers = reader.readUnsignedByte();
    // There can be no more carriers than actors. Each must be a moving order with no delay yet, so
    // listing the same actor twice fails because the first entry sets delayTicks to a value from 1
    // to 4.
    if (carriers > MAX_PROVISION_CARRIERS || carriers > orders.length ||
        end - reader.position < carriers * CARRIER_RECORD_SIZE + PRIVATE_PROVISIONS_SIZE + 1) {
      throw new IllegalArgumentException("Provision carriers count");
    }
    for (int i = 0; i < carriers; i++) {
      int orderId = reader.readUnsignedShort();
      int delay = reader.readUnsignedByte();
      Order order = findOrderById(orders, orderId);
      if (!MaritimeWorld.isMovingOrder(order) || order.delayTicks != 0 ||
          delay < 1 || delay > 4) {
        throw new IllegalArgumentException("Provision carrier attachment");
      }
      order.delayTicks = delay;
    }
    int privateKind = reader.readUnsignedByte();
    int privateQuantity = reader.readUnsignedByte();
    int privateFish = reader.readUnsignedByte();
    int privateTimber = reader.readUnsignedByte();
    int privateWater = reader.readUnsignedByte();
    int privateTicks = reader.readUnsignedByte();
    int compartmentOrder = reader.readUnsignedShort();
    int compartmentFlags = reader.readUnsignedByte();
    Order private0 = findOrderById(orders, helmMode);
    // A privateKind of 0 forces quantity 0, and a nonzero kind is valid only when the helm actor
    // is absent from the snapshot.
    if (privateKind > 2 || (privateQuantity & ~0x01) != 0 ||
        (privateKind == 0 && privateQuantity != 0) ||
        (privateKind != 0 && private0 != null) ||
        (compartmentFlags & ~0x0F) != 0 ||
        !isValidProvisionStock(privateKind, privateFish, privateTimber,
          privateWater, privateTicks)) {
      throw new IllegalArgumentException("Private provisions bounds");
    }
    // Compartment flags have their own rules: bits 0, 1 and 3 need the helm in mode 3, bits 0 and
    // 2 need a nonzero fish count, and bit 1 needs bit 3. So 0x02 alone fails while 0x0A may pass.
    // A moving helm's carrier delay must also equal the fish value.
    if ((compartmentFlags & 0x0B) != 0 &&
        (private0 == null || private0.mode != 3) ||
        (compartmentFlags & 0x05) != 0 && privateFish == 0 ||
        (compartmentFlags & 0x02) != 0 && (compartmentFlags & 0x08) == 0 ||
        (MaritimeWorld.isMovingOrder(private0) &&
          private0.delayTicks != privateFish)) {
      throw new IllegalArgumentException("Private provisions attachment");
    }
    return new Crate(privateKind, privateQuantity, privateFish, privateTimber,
      privateWater, privateTicks, compartmentOrder, compartmentFlags);
  }

  /**
   * Linear search that returns the first actor with the given id, or null when there is none,
   * including when the header names a helm absent from this snapshot.
   */
  private static Order findOrderById(Order[] orders, int orderId) {
    for (final Order order : orders) if (order.orderId == orderId) return order;
    return null;
  }

  /**
   * With kind 0, every amount must be zero. Otherwise at least one amount is needed, and each kind
   * allows one resource with a derived protection value. For example, kind 2 with fish 3 needs
   * protection 15, kind 3 with timber 4 needs 40, and kind 4 with water 2 needs 8. Kind 1 allows
   * mixed stock with no protection, and kinds above 4 fail.
   */
  private static boolean isValidProvisionStock(int privateKind, int fish, int timber,
      int water, int protection) {
    if (privateKind == 0) return (fish | timber | water | protection) == 0;
    if ((fish | timber | water) == 0) return false;
    switch (privateKind) {
      case 1: return fish <= 8 && timber <= 3 && water <= 4
        && protection == 0;
      case 2: return fish <= 12 && (timber | water) == 0
        && protection == fish * 5;
      case 3: return timber <= 6 && (fish | water) == 0
        && protection == timber * 10;
      case 4: return water <= 10 && (fish | timber) == 0 &&
        protection == water * 4;
      default: return false;
    }
  }

  /**
   * Reads a 15-byte record and requires one more byte after it. A vesselId of 0 means there is no
   * voyage; every other field must then be zero and null is returned.
   */
  private static Contract readExploration(ByteReader reader, int end, Order[] orders,
      int helmMode) {
    if (end - reader.position < EXPLORATION_RECORD_SIZE + 1) {
      throw new IllegalArgumentException("Exploration voyage length");
    }
    int vesselId = reader.readInt();
    int kind = reader.readUnsignedByte();
    int quota = reader.readUnsignedByte();
    int filled = reader.readUnsignedByte();
    int completedIndex = reader.readUnsignedByte();
    int flags = reader.readUnsignedByte();
    int targetX = reader.readUnsignedShort();
    int targetY = reader.readUnsignedShort();
    int completedX = reader.readUnsignedShort();
    if (vesselId == 0) {
      if ((kind | quota | filled | completedIndex |
            flags | targetX | targetY | completedX) != 0) {
        throw new IllegalArgumentException("Empty exploration voyage fields");
      }
      return null;
    }
    Order helm = null;
    for (final Order order : orders) if (order.orderId == helmMode) helm = order;
    // A voyage must belong to the helm actor's vessel, with quota at most 5, only seven flag bits,
    // and filled and completedIndex at most 4.
    if (vesselId < 0 || helm == null || helm.vesselId != vesselId ||
        quota > 5 || (flags & ~0x7F) != 0 || filled > 4 || completedIndex > 4) {
      throw new IllegalArgumentException("Exploration voyage attachment");
    }
    // Quota 0 is idle: it carries no data and only flag bit 0. Active quotas need kind 1 to 4 and
    // a nonzero completedX. Quota 5 must clear the target while the others need an in-bounds
    // target. Quota 1 requires a completedIndex, while the other quotas keep filled and
    // completedIndex at zero.
    if (quota == 0) {
      if ((kind | filled | completedIndex | targetX | targetY | completedX) != 0 ||
          (flags & ~0x01) != 0) {
        throw new IllegalArgumentException("Idle exploration voyage fields");
      }
    }
    else if (kind == 0 || kind > 4 || completedX == 0 ||
        (quota == 5 ? (targetX | targetY) != 0 : !MaritimeWorld.inMapBounds(targetX, targetY)) ||
        (quota == 1 ? completedIndex == 0 : (filled | completedIndex) != 0)) {
      throw new IllegalArgumentException("Active exploration voyage fields");
    }
    // Ties each flag bit to a quota: 0x01 to quota 0 or 5, 0x02 and 0x20 to quota 1, and 0x08 to
    // quota 4. 0x10 needs quota 2, kind at most 2 and helm sideKind 2; 0x40 needs quota 3 and kind
    // at most 2. Any bit in 0x2D also needs the helm in mode 3, so flags 0x08 at quota 4 still
    // needs mode 3.
    if (((flags & 0x2D) != 0 && helm.mode != 3) ||
        ((flags & 0x01) != 0 &&
          quota != 0 && quota != 5) ||
        ((flags & 0x22) != 0 &&
          quota != 1) ||
        ((flags & 0x08) != 0 &&
          quota != 4) ||
        ((flags & 0x10) != 0 &&
          (quota != 2 || kind > 2 ||
          helm.sideKind != 2)) ||
        ((flags & 0x40) != 0 &&
          (quota != 3 || kind > 2))) {
      throw new IllegalArgumentException("Exploration voyage actions");
    }
    return new Contract(vesselId, kind, quota, filled, completedIndex, flags,
      targetX, targetY, completedX);
  }
  /**
   * Reads seven bytes inside the ship record. Hit points may not exceed a nonzero maximum, and
   * only the low four combat flag bits may be set. A ship needs 1 to 4 guns with a nonzero
   * caliber, and each side charge is at most 82.
   */
  private static void readShipCombat(ByteReader reader, Vessel ship) {
    ship.hitPoints = reader.readUnsignedByte();
    ship.maxHitPoints = reader.readUnsignedByte();
    ship.combatFlags = reader.readUnsignedByte();
    ship.portCharge = reader.readUnsignedByte();
    ship.starboardCharge = reader.readUnsignedByte();
    ship.gunCount = reader.readUnsignedByte();
    ship.gunCaliber = reader.readUnsignedByte();
    if (ship.maxHitPoints == 0 || ship.hitPoints > ship.maxHitPoints ||
        (ship.combatFlags & ~0x0F) != 0 ||
        ship.gunCount == 0 || ship.gunCount > 4 || ship.gunCaliber == 0 ||
        ship.portCharge > 82 || ship.starboardCharge > 82) {
      throw new IllegalArgumentException("Ship combat bounds");
    }
  }

  /**
   * Reads one 8-byte record per ship in table order. modes packs FITTING_COUNT two-bit stages into
   * its low 10 bits, and any higher bit fails.
   */
  private static void readFittingsDamage(ByteReader reader, int end, Vessel[] ships) {
    if (end - reader.position < 2) {
      throw new IllegalArgumentException("Fittings damage length");
    }
    int count = reader.readUnsignedByte();
    if (count != ships.length || end - reader.position < count * FITTINGS_RECORD_SIZE + 1) {
      throw new IllegalArgumentException("Fittings damage count");
    }
    for (final Vessel ship : ships) {
      int shipId = reader.readInt();
      int modes = reader.readUnsignedShort();
      int flags = reader.readUnsignedByte();
      int raisedHulls = reader.readUnsignedByte();
      if (shipId != ship.id || modes >>> 10 != 0) {
        throw new IllegalArgumentException("Fittings damage attachment");
      }
      // Two bits of stage per fitting.
      int mastMask = 0;
      int ringMask = 0;
      for (int index = 0; index < FITTING_COUNT; index++) {
        int mode = modes >>> (index * 2) & 0x03;
        // Stage 3 is rejected, and a nonzero stage needs the ship to report that slot as valid.
        if (mode > 2 || (mode != 0 && !ship.isSlotValid(index))) {
          throw new IllegalArgumentException("Fitting stage bounds");
        }
        // Any nonzero stage allows that fitting's flag bit, but only stage 2 on the first three
        // fittings allows a raised bit. For example, modes 9 gives fitting 0 stage 1 and fitting 1
        // stage 2, so flags may use bits 0 and 1 while raisedHulls may use only bit 1.
        if (mode != 0) mastMask |= 1 << index;
        if (mode == 2 && index < 3) ringMask |= 1 << index;
      }
      if ((flags & ~mastMask) != 0 || (raisedHulls & ~ringMask) != 0) {
        throw new IllegalArgumentException("Fitting work bounds");
      }
      ship.sailModes = modes;
      ship.reefedSails = flags;
      ship.raisedSails = raisedHulls;
    }
  }

  /**
   * Reads one 9-byte record per ship in table order. Each count must not exceed its capacity, and
   * both capacities must be nonzero. Flag bit 0 needs gunState 2, and bit 1 is valid only together
   * with bit 0, so flags 2 alone fails while 3 may pass.
   */
  private static void readShipStores(ByteReader reader, int end, Vessel[] ships) {
    if (end - reader.position < 2) {
      throw new IllegalArgumentException("Ship stores length");
    }
    int count = reader.readUnsignedByte();
    if (count != ships.length || end - reader.position < count * STORES_RECORD_SIZE + 1) {
      throw new IllegalArgumentException("Ship stores count");
    }
    for (final Vessel ship : ships) {
      int shipId = reader.readInt();
      int cannonballs = reader.readUnsignedByte();
      int ballistaBolts = reader.readUnsignedByte();
      int plugCount = reader.readUnsignedByte();
      int maxPlugs = reader.readUnsignedByte();
      int flags = reader.readUnsignedByte();
      if (shipId != ship.id ||
          ballistaBolts == 0 ||
          cannonballs > ballistaBolts ||
          maxPlugs == 0 ||
          plugCount > maxPlugs ||
          (flags & ~(STORES_FLAG_BIT0 | STORES_FLAG_BIT1)) != 0 ||
          ((flags & STORES_FLAG_BIT0) != 0 && ship.gunState != 2) ||
          flags == STORES_FLAG_BIT1) {
        throw new IllegalArgumentException("Ship stores attachment");
      }
      ship.cannonballsLoaded = cannonballs;
      ship.cannonballCap = ballistaBolts;
      ship.repairLoaded = plugCount;
      ship.repairCap = maxPlugs;
      ship.statusFlags = flags;
    }
  }

  /**
   * Reads three bytes inside the ship record. The leak limit rises from 4 to 6 once hull damage is
   * sent, because readHullDamage then requires the leak count to equal the number of damaged
   * sections out of six. Bailers may not exceed hull.
   */
  private static void readShipBilge(ByteReader reader, Vessel ship, boolean berting) {
    ship.leakCount = reader.readUnsignedByte();
    ship.bilgeLevel = reader.readUnsignedByte();
    ship.bailerCount = reader.readUnsignedByte();
    if (ship.leakCount > (berting ? 6 : 4) ||
        ship.bilgeLevel > 100 || ship.bailerCount > ship.hull) {
      throw new IllegalArgumentException("Ship bilge bounds");
    }
  }

  /**
   * Reads one 8-byte record per ship in table order. branches holds two damage bits for each of
   * six sections in its low 12 bits, and knownSections holds one patched bit per section.
   */
  private static void readHullDamage(ByteReader reader, int end, Vessel[] ships) {
    if (end - reader.position < 2) {
      throw new IllegalArgumentException("Hull damage length");
    }
    int count = reader.readUnsignedByte();
    if (count != ships.length || end - reader.position < count * HULL_DAMAGE_RECORD_SIZE + 1) {
      throw new IllegalArgumentException("Hull damage count");
    }
    for (final Vessel ship : ships) {
      int shipId = reader.readInt();
      int branches = reader.readUnsignedShort();
      int knownSections = reader.readUnsignedByte();
      int targetSection = reader.readUnsignedByte();
      int bursts = 0;
      if (shipId != ship.id || branches >>> (HULL_SECTIONS * 2) != 0 ||
          knownSections >>> HULL_SECTIONS != 0) {
        throw new IllegalArgumentException("Hull damage attachment");
      }
      // Two bits of damage per section; a section with any damage counts as a leak.
      for (int section = 0; section < HULL_SECTIONS; section++) {
        if ((branches >>> (section * 2) & 0x03) != 0) bursts |= 1 << section;
      }
      // A patched section may not also be damaged, and the number of damaged sections must equal
      // leakCount from readShipBilge. A patch target must be a damaged section. For example,
      // branches 0x31 damages sections 0 and 2, so leakCount must be 2 and the target must be 0, 2
      // or 0xFF.
      if ((bursts & knownSections) != 0 || Integer.bitCount(bursts) != ship.leakCount ||
          (targetSection != NO_PATCH_SECTION && (targetSection >= HULL_SECTIONS ||
          (bursts & 1 << targetSection) == 0))) {
        throw new IllegalArgumentException("Hull damage bounds");
      }
      ship.hullDamageBits = branches;
      ship.patchedSections = knownSections;
      ship.patchTarget = targetSection == NO_PATCH_SECTION ? -1 : targetSection;
    }
  }

  /**
   * Reads one 7-byte record per ship in table order.
   */
  private static void readBerthLines(ByteReader reader, int end, Vessel[] ships) {
    if (end - reader.position < 2) {
      throw new IllegalArgumentException("Berth lines length");
    }
    int count = reader.readUnsignedByte();
    if (count != ships.length || end - reader.position < count * BERTH_LINE_RECORD_SIZE + 1) {
      throw new IllegalArgumentException("Berth lines count");
    }
    for (final Vessel ship : ships) {
      int shipId = reader.readInt();
      int lines = reader.readUnsignedByte();
      int drift = reader.readUnsignedByte();
      int stored = reader.readUnsignedByte();
      // lanternNearly is 1 for one or two lines. drift 0 needs no lines and nothing stored. drift
      // 1 needs 1 or 2 lines, stored under 100, gunState 0 and an undocked ship. drift 2 needs 1
      // or 2 lines, stored exactly 100 and gunState 2. Any other drift leaves valid at 0 and
      // fails.
      int lanternNearly = lines >= 1 && lines <= 2 ? 1 : 0;
      int valid = 0;
      switch (drift) {
        case 0: valid = lines == 0 && stored == 0 ? 1 : 0; break;
        case 1: valid = lanternNearly & (stored < 100 &&
          ship.gunState == 0 && !ship.docked ? 1 : 0); break;
        case 2: valid = lanternNearly & (stored == 100 && ship.gunState == 2 ? 1 : 0); break;
        default: break;
      }
      if (shipId != ship.id || valid == 0) {
        throw new IllegalArgumentException("Berth lines bounds");
      }
      // The three decoded bytes are stored in reload, sideKind and crew.
      ship.reload = lines;
      ship.sideKind = drift;
      ship.crew = stored;
    }
  }

  /**
   * Reads three bytes inside the ship record. Progress is at most 100 and crew may not exceed
   * hull. State 0 must have zero crew and zero progress.
   */
  private static void readShipCapstan(ByteReader reader, Vessel ship) {
    ship.capstanProgress = reader.readUnsignedByte();
    ship.capstanCrew = reader.readUnsignedByte();
    ship.capstanState = reader.readUnsignedByte();
    if (ship.capstanProgress > 100 || ship.capstanCrew > ship.hull || ship.capstanState > 2 ||
        (ship.capstanState == 0 && (ship.capstanCrew != 0 || ship.capstanProgress != 0))) {
      throw new IllegalArgumentException("Ship capstan bounds");
    }
  }

  /**
   * Always reads all three 5-byte mast records so the ship record keeps its fixed 113 bytes, but
   * sizes slots by the class's sail count. Records beyond that count must be all zero, so a
   * two-sail class needs a zero third record. decodeWorld's actor station check later compares
   * against slots.length.
   */
  private static void readShipMasts(ByteReader reader, Vessel ship) {
    ship.deckSlots = new DeckSlot[MaritimeWorld.getSailCount(ship.classIndex)];
    for (int index = 0; index < MAX_MASTS; index++) {
      int mode = reader.readUnsignedByte();
      int setting = reader.readUnsignedByte();
      int angle = reader.readUnsignedByte();
      int trim = reader.readUnsignedByte();
      int squareRig = reader.readUnsignedByte();
      if (index >= ship.deckSlots.length) {
        if ((mode | setting | angle | trim | squareRig) != 0) {
          throw new IllegalArgumentException("Unused mast bounds");
        }
      }
      else if (mode > 3 || setting > 100 || angle > 100 ||
          trim > 100 || squareRig > 5) {
        throw new IllegalArgumentException("Mast sail bounds");
      } else {
        ship.deckSlots[index] = new DeckSlot(mode, setting, angle, trim, squareRig);
      }
    }
  }

  /**
   * A presence byte of 0 gives null. A value of 1 must be followed by at least the vessel id, two
   * counts, the sighting flag and one more byte. The route must belong to the moving helm actor's
   * vessel.
   */
  private static Route readChart(ByteReader reader, int end, Order[] orders, int helmMode) {
    if (end - reader.position < 2) throw new IllegalArgumentException("Chart length");
    int present = reader.readUnsignedByte();
    if (present == 0) return null;
    if (present != 1 || end - reader.position < 8) {
      throw new IllegalArgumentException("Chart header");
    }
    int vesselId = reader.readInt();
    int count = reader.readUnsignedByte();
    int active = reader.readUnsignedByte();
    Order helm = null;
    for (final Order order : orders) if (order.orderId == helmMode) helm = order;
    if (!MaritimeWorld.isMovingOrder(helm) || helm.vesselId != vesselId) {
      throw new IllegalArgumentException("Chart attachment");
    }
    // Allows at most six waypoints, and active may equal count.
    if (count > MAX_CHART_WAYPOINTS || active > count ||
        end - reader.position < count * 4 + 2) {
      throw new IllegalArgumentException("Chart route bounds");
    }
    final int[] points = new int[count];
    for (int index = 0; index < count; index++) {
      int x = reader.readUnsignedShort();
      int y = reader.readUnsignedShort();
      if (!MaritimeWorld.inMapBounds(x, y)) {
        throw new IllegalArgumentException("Chart waypoint bounds");
      }
      // Waypoint packed as x in the high 16 bits, y in the low 16 bits.
      int code = (x << 16) | y;
      // For example, x 10 and y 3 pack to 0x000A0003, so finding a repeated waypoint needs only
      // one int comparison.
      for (int previous = 0; previous < index; previous++) {
        if (points[previous] == code) throw new IllegalArgumentException("Duplicate chart waypoint");
      }
      points[index] = code;
    }
    // Sighting flag 1 adds two floats and a heading short below 360; any other nonzero flag fails.
    int windMode = reader.readUnsignedByte();
    Wind wind = null;
    if (windMode == 1) {
      if (end - reader.position < 11) throw new IllegalArgumentException("Sighting length");
      float x = readFiniteFloat(reader);
      float y = readFiniteFloat(reader);
      int heading = reader.readUnsignedShort();
      if (!MaritimeWorld.inMapBounds((int) Math.floor(x), (int) Math.floor(y)) ||
          heading >= 360) throw new IllegalArgumentException("Sighting bounds");
      wind = new Wind(x, y, heading);
    } else if (windMode != 0) {
      throw new IllegalArgumentException("Sighting flag");
    }
    return new Route(vesselId, points, active, wind);
  }

  /**
   * Follows the same presence pattern as readChart. The record is vessel id 4, five bytes and a
   * destination short, and it must be on the moving helm's vessel.
   */
  private static Hold readCargo(ByteReader reader, int end, Order[] orders, int helmMode) {
    if (end - reader.position < 2) throw new IllegalArgumentException("Cargo length");
    int present = reader.readUnsignedByte();
    if (present == 0) return null;
    if (present != 1 || end - reader.position < 12) {
      throw new IllegalArgumentException("Cargo header");
    }
    int vesselId = reader.readInt();
    int quantity = reader.readUnsignedByte();
    int type = reader.readUnsignedByte();
    int risk = reader.readUnsignedByte();
    int status = reader.readUnsignedByte();
    int flags = reader.readUnsignedByte();
    int destination = reader.readUnsignedShort();
    Order helm = null;
    for (final Order order : orders) if (order.orderId == helmMode) helm = order;
    if (!MaritimeWorld.isMovingOrder(helm) || helm.vesselId != vesselId) {
      throw new IllegalArgumentException("Cargo attachment");
    }
    CargoType cargo = MaritimeWorld.getCargoType(type);
    // Quantity is bounded by the number of port positions, and flag bit 2 must be set exactly when
    // the helm is in mode 3.
    if (quantity > MaritimeWorld.PORT_POSITIONS.length ||
        status > 4 || (flags & ~0x07) != 0 ||
        (((flags & 0x04) != 0) != (helm.mode == 3))) {
      throw new IllegalArgumentException("Cargo bounds");
    }
    // Status 0 is idle and forbids type, risk, destination and flag bits 0 and 1. Other statuses
    // need a known cargo type, risk within its weight and destination within its basePrice. Status
    // 2 requires risk equal to the full weight, and status 4 requires zero risk.
    if (status == 0) {
      if (type != 0 || risk != 0 || destination != 0 || (flags & 0x03) != 0) {
        throw new IllegalArgumentException("Idle cargo bounds");
      }
    } else if (cargo == null || risk > cargo.weight || destination > cargo.basePrice ||
        (status == 2 && risk != cargo.weight) ||
        (status == 4 && risk != 0)) {
      throw new IllegalArgumentException("Charter bounds");
    }
    return new Hold(vesselId, quantity, type, risk, status, flags, destination);
  }

  /**
   * Reads three lists in order: up to two wrecks with their crate waypoints, up to eight winch
   * lines that each bind a ship to one wreck waypoint, and then an optional shelter record.
   */
  private static Chart readSalvage(ByteReader reader, int end, Vessel[] ships, Order[] orders, int helmMode) {
    if (end - reader.position < 4) throw new IllegalArgumentException("Salvage length");
    int wreckCount = reader.readUnsignedByte();
    if (wreckCount > MAX_WRECKS) throw new IllegalArgumentException("Wreck count");
    Channel[] channels = new Channel[wreckCount];
    for (int channel = 0; channel < wreckCount; channel++) {
      if (end - reader.position < 9) {
        throw new IllegalArgumentException("Wreck length");
      }
      int id = reader.readUnsignedByte();
      int width = reader.readUnsignedShort();
      int depth = reader.readUnsignedShort();
      int waypointCount = reader.readUnsignedByte();
      // Wreck ids are 1 or 2, and width and depth must form a map tile. The length check reserves
      // the crates plus the winch count, the shelter flag and one more byte.
      if (id == 0 || id > 2 ||
          !MaritimeWorld.inMapBounds(width, depth) || waypointCount > MAX_WRECK_CRATES ||
          end - reader.position < waypointCount * 5 + 3) {
        throw new IllegalArgumentException("Wreck bounds");
      }
      for (int previous = 0; previous < channel; previous++) {
        if (channels[previous].id == id) throw new IllegalArgumentException("Duplicate wreck");
      }
      final Waypoint[] crates = new Waypoint[waypointCount];
      for (int index = 0; index < waypointCount; index++) {
        int crateX = reader.readUnsignedShort();
        int crateY = reader.readUnsignedShort();
        int crateKind = reader.readUnsignedByte();
        if (!MaritimeWorld.inMapBounds(crateX, crateY) || crateKind > 2) {
          throw new IllegalArgumentException("Wreck crate bounds");
        }
        crates[index] = new Waypoint(crateX, crateY, crateKind);
      }
      channels[channel] = new Channel(id, width, depth, crates);
    }
    int shoalCount = reader.readUnsignedByte();
    if (shoalCount > MAX_WINCH_LINES || end - reader.position < shoalCount * 8 + 2) {
      throw new IllegalArgumentException("Winch line count");
    }
    final Shoal[] shoals = new Shoal[shoalCount];
    for (int shoal = 0; shoal < shoalCount; shoal++) {
      int vesselId = reader.readInt();
      int wreckId = reader.readUnsignedByte();
      int waypointId = reader.readUnsignedByte();
      int line = reader.readUnsignedByte();
      int recovered = reader.readUnsignedByte();
      Vessel ship = null;
      for (final Vessel candidate : ships) if (candidate.id == vesselId) ship = candidate;
      Channel selectedWreck = null;
      for (final Channel candidate : channels) if (candidate.id == wreckId) selectedWreck = candidate;
      if (ship == null || selectedWreck == null || selectedWreck.getWaypoint(waypointId) == null ||
          line < 1 || line > 2 || recovered > 100) {
        throw new IllegalArgumentException("Winch line bounds");
      }
      // A ship may hold only one winch line, and a wreck waypoint may carry only one, compared
      // through the gridX and gridY fields of the stored Shoal.
      for (int previous = 0; previous < shoal; previous++) {
        if (shoals[previous].id == vesselId ||
            (shoals[previous].gridX == wreckId && shoals[previous].gridY == waypointId)) {
          throw new IllegalArgumentException("Duplicate winch line");
        }
      }
      shoals[shoal] = new Shoal(vesselId, wreckId, waypointId, line, recovered);
    }
    Shelter shelter = null;
    int sheltered = reader.readUnsignedByte();
    // Shelter flag 1 adds a record for the moving helm's vessel with at most three survivors, and
    // action bit 0 needs the helm in mode 3.
    if (sheltered == 1) {
      if (end - reader.position < 7) throw new IllegalArgumentException("Salvage hold length");
      int vesselId = reader.readInt();
      int survivors = reader.readUnsignedByte();
      int actions = reader.readUnsignedByte();
      Order helm = null;
      for (final Order order : orders) if (order.orderId == helmMode) helm = order;
      if (!MaritimeWorld.isMovingOrder(helm) || helm.vesselId != vesselId || survivors > 3 ||
          (actions & ~0x03) != 0 ||
          ((actions & 1) != 0 &&
          helm.mode != 3)) {
        throw new IllegalArgumentException("Salvage hold bounds");
      }
      shelter = new Shelter(vesselId, survivors, actions);
    } else if (sheltered != 0) {
      throw new IllegalArgumentException("Salvage hold flag");
    }
    return new Chart(channels, shoals, shelter);
  }

  /**
   * Reads up to two 25-byte records, with kinds 1 and 2 each allowed once. Radius must be 1 to
   * 128, strength 0 to 1, and drift magnitude at most 0.5; a drift of (0.3, 0.4) is exactly 0.5
   * and passes.
   */
  private static List<Squall> readSqualls(ByteReader reader, int end) {
    if (end - reader.position < 2) throw new IllegalArgumentException("Squall length");
    int count = reader.readUnsignedByte();
    if (count > MAX_SQUALLS || end - reader.position < SQUALL_RECORD_SIZE * count + 1) {
      throw new IllegalArgumentException("Squall count");
    }
    if (count == 0) return Collections.emptyList();
    List<Squall> result = new ArrayList<Squall>(count);
    for (int index = 0; index < count; index++) {
      int kind = reader.readUnsignedByte();
      float x = readFiniteFloat(reader);
      float y = readFiniteFloat(reader);
      float radius = readFiniteFloat(reader);
      float strength = readFiniteFloat(reader);
      float driftX = readFiniteFloat(reader);
      float driftY = readFiniteFloat(reader);
      if (kind < 1 || kind > 2 ||
          !MaritimeWorld.inMapBounds((int) Math.floor(x), (int) Math.floor(y)) ||
          radius < 1.0f || radius > 128.0f || strength < 0.0f ||
          strength > 1.0f || Math.hypot(driftX, driftY) > 0.5) {
        throw new IllegalArgumentException("Squall bounds");
      }
      for (final Squall previous : result) if (previous.kind == kind) {
        throw new IllegalArgumentException("Duplicate squall");
      }
      result.add(new Squall(kind, x, y, radius, strength, driftX, driftY));
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * The count must equal the ship count, but records may come in any order. Each is matched to a
   * ship by id and marked in a bitmask over ship indices, which fits in an int because there are
   * at most eight ships.
   */
  private static void readShipLivery(ByteReader reader, int end, Vessel[] ships) {
    if (end - reader.position < 2 + LIVERY_RECORD_SIZE * ships.length ||
        reader.readUnsignedByte() != ships.length) {
      throw new IllegalArgumentException("Ship livery count/length");
    }
    int seen = 0;
    for (int recordIndex = 0; recordIndex < ships.length; recordIndex++) {
      int vesselId = reader.readInt();
      int bow = reader.readUnsignedByte();
      int accent = reader.readUnsignedByte();
      int mast = reader.readUnsignedByte();
      int flags = reader.readUnsignedByte();
      int index = 0;
      while (index < ships.length && ships[index].id != vesselId) index++;
      if (index == ships.length || (seen & (1 << index)) != 0 || bow > MAX_LIVERY_STYLE || accent > MAX_LIVERY_STYLE || mast > MAX_LIVERY_STYLE || (flags & ~0x03) != 0) {
        throw new IllegalArgumentException("Ship livery bounds");
      }
      final Vessel ship = ships[index];
      // Livery flag bit 1 requires gunState 2.
      if ((flags & 2) != 0 && ship.gunState != 2) {
        throw new IllegalArgumentException("Ship livery berth");
      }
      seen |= 1 << index;
      ship.liveryBow = bow;
      ship.liveryAccent = accent;
      ship.liveryMast = mast;
      ship.liveryFlags = flags;
    }
  }

  /**
   * Reads up to two dive sites, then the diver records, then two held-cargo bytes. salvage is
   * never null here because this section starts at a version above VERSION_SALVAGE.
   */
  private static BeaconSet readWreckDive(ByteReader reader, int end, Order[] orders, int helmMode, Chart salvage) {
    if (end - reader.position < 5) {
      throw new IllegalArgumentException("Wreck dive length");
    }
    int beaconCount = reader.readUnsignedByte();
    if (beaconCount > 2 || end - reader.position < beaconCount * DIVE_SITE_RECORD_SIZE + 4) {
      throw new IllegalArgumentException("Wreck dive site count");
    }
    final Beacon[] beaconList = new Beacon[beaconCount];
    // Indexed by channel id 1 or 2, so slot 0 stays empty and a beacon id of 0 means none.
    final Beacon[] beacons = new Beacon[3];
    for (int index = 0; index < beaconCount; index++) {
      int channelId = reader.readUnsignedByte();
      float wreckX = readFiniteFloat(reader);
      float wreckY = readFiniteFloat(reader);
      float originX = readFiniteFloat(reader);
      float originY = readFiniteFloat(reader);
      float radius = readFiniteFloat(reader);
      int kind = reader.readUnsignedByte();
      Channel channel = null;
      for (final Channel candidate : salvage.channels) {
        if (candidate.id == channelId) channel = candidate;
      }
      // Both points must lie within 6 of the wreck tile centre at (width + 0.5, depth + 0.5), and
      // each channel may have only one beacon.
      if (channel == null || beacons[channelId] != null ||
          radius < 1.0f || radius > 8.0f ||
          kind > 2 ||
          Math.hypot(wreckX - channel.width - 0.5f, wreckY - channel.depth - 0.5f) > 6.0 ||
          Math.hypot(originX - channel.width - 0.5f, originY - channel.depth - 0.5f) > 6.0) {
        throw new IllegalArgumentException("Wreck dive site bounds");
      }
      beacons[channelId] = beaconList[index] = new Beacon(channelId, wreckX, wreckY,
        originX, originY, radius, kind);
    }
    int diverCount = reader.readUnsignedByte();
    if (diverCount > orders.length || end - reader.position < diverCount * DIVER_RECORD_SIZE + 3) {
      throw new IllegalArgumentException("Wreck diver count");
    }
    for (int index = 0; index < diverCount; index++) {
      int orderId = reader.readUnsignedShort();
      int beaconId = reader.readUnsignedByte();
      int manifestKind = reader.readUnsignedByte();
      float acquiredWeight = readFiniteFloat(reader);
      int recovered = reader.readUnsignedByte();
      Order order = findOrderById(orders, orderId);
      // Each diver must be a mode-1 actor whose tag is 0. Setting tag to its nonzero beacon id
      // below makes a repeated record for the same actor fail.
      if (order == null || order.mode != 1 || order.tag != 0 ||
          beaconId == 0 || beaconId >= beacons.length || beacons[beaconId] == null ||
          manifestKind < 1 || manifestKind > 4 ||
          acquiredWeight < 0.0f || acquiredWeight > beacons[beaconId].strength ||
          recovered > 100) {
        throw new IllegalArgumentException("Wreck diver bounds");
      }
      order.tag = beaconId; order.sideKind = manifestKind; order.weight = acquiredWeight; order.sideIndex = recovered;
    }
    // heldIncomplete is 0 or names a beacon that is present, and a nonzero value also needs the
    // helm actor. heldCompleted may not exceed the shelter's occupants and must be 0 when there is
    // no shelter.
    int heldIncomplete = reader.readUnsignedByte();
    int heldCompleted = reader.readUnsignedByte();
    Order helm = findOrderById(orders, helmMode);
    if (heldIncomplete >= beacons.length || (heldIncomplete != 0 &&
        (beacons[heldIncomplete] == null || helm == null)) ||
        (heldCompleted != 0 && (salvage.shelter == null ||
        heldCompleted > salvage.shelter.occupants))) {
      throw new IllegalArgumentException("Wreck dive cargo bounds");
    }
    return new BeaconSet(beaconList, heldIncomplete, heldCompleted);
  }

  /**
   * Allows no more tenders than ships and no more than MAX_TENDERS. Each 32-byte record names its
   * owning ship and an optional rower actor.
   */
  private static List<TrackedShip> readTenders(ByteReader reader, int end, Vessel[] ships, Order[] orders) {
    if (end - reader.position < 2) {
      throw new IllegalArgumentException("Tender length");
    }
    int count = reader.readUnsignedByte();
    if (count > MAX_TENDERS || count > ships.length ||
        end - reader.position < count * TENDER_RECORD_SIZE + 1) {
      throw new IllegalArgumentException("Tender count");
    }
    List<TrackedShip> result = new ArrayList<TrackedShip>(count);
    for (int index = 0; index < count; index++) {
      int vesselId = reader.readInt();
      float x = readFiniteFloat(reader);
      float y = readFiniteFloat(reader);
      float heading = readFiniteFloat(reader);
      float speed = readFiniteFloat(reader);
      float payload = readFiniteFloat(reader);
      int rowerId = reader.readUnsignedShort();
      int crewCount = reader.readUnsignedByte();
      int flags = reader.readUnsignedByte();
      int beachX = reader.readUnsignedShort();
      int beachY = reader.readUnsignedShort();
      // 0xFFFF in the rower field means no rower and becomes -1.
      if (rowerId == NO_ACTOR_ID) rowerId = -1;
      boolean ownerExists = false;
      for (final Vessel ship : ships) if (ship.id == vesselId) ownerExists = true;
      if (!ownerExists || !MaritimeWorld.inMapBounds((int) Math.floor(x), (int) Math.floor(y)) ||
          speed < 0.0f || speed > 3.0f || payload < 0.0f || payload > 1.0f ||
          rowerId >= 2048 || crewCount > 2 || (flags & ~0x7F) != 0) {
        throw new IllegalArgumentException("Tender bounds");
      }
      // Beach coordinates are checked only when they are set or when flag bit 0x01 or 0x40 is on;
      // (0, 0) with those bits clear means no landing.
      if ((beachX != 0 || beachY != 0 || (flags & 0x41) != 0) &&
          !MaritimeWorld.inMapBounds(beachX, beachY)) {
        throw new IllegalArgumentException("Tender landing bounds");
      }
      for (final TrackedShip previous : result) {
        if (previous.vesselId == vesselId ||
            (rowerId != -1 && previous.crewCount == rowerId)) {
          throw new IllegalArgumentException("Duplicate tender or rower");
        }
      }
      // A rower must be a mode-4 actor on the same vessel with slot byte 0xFF, and within 1.5 of
      // the tender.
      if (rowerId != -1) {
        Order rower = null;
        for (final Order order : orders) {
          if (order.orderId == rowerId) rower = order;
        }
        if (rower == null || rower.mode != 4 || rower.vesselId != vesselId ||
            rower.slot != -1 || Math.hypot(rower.x - x, rower.y - y) > 1.5) {
          throw new IllegalArgumentException("Tender rower attachment");
        }
      }
      // A payload of exactly 1.0 is stored as 0.0.
      result.add(new TrackedShip(vesselId, x, y, heading, speed,
        payload == 1.0f ? 0.0f : payload, rowerId, crewCount, flags, beachX, beachY));
    }
    // Every mode-4 actor must be matched by one of the decoded tenders, otherwise the snapshot
    // fails.
    for (final Order order : orders) {
      if (order.mode == 4) {
        boolean attached = false;
        for (final TrackedShip tender : result) {
          if (tender.crewCount == order.orderId) attached = true;
        }
        if (!attached) throw new IllegalArgumentException("Missing tender attachment");
      }
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * Reads up to sixteen 19-byte records; salvage is non-null because this section starts above
   * VERSION_SALVAGE. Each record needs a nonzero id, a kind of 1 to 3 with stock that fits the
   * kind, and a tile whose getWreckCode is 1.
   */
  private static List<Barrel> readFloatingSupplies(ByteReader reader, int end, Vessel[] ships, Chart salvage) {
    if (end - reader.position < 2) {
      throw new IllegalArgumentException("Floating supplies length");
    }
    int count = reader.readUnsignedByte();
    if (count > MAX_FLOATING_SUPPLIES || end - reader.position < count * FLOATING_SUPPLY_RECORD_SIZE + 1) {
      throw new IllegalArgumentException("Floating supplies count/length");
    }
    if (count == 0) return Collections.emptyList();
    List<Barrel> result = new ArrayList<Barrel>(count);
    for (int index = 0; index < count; index++) {
      int id = reader.readUnsignedShort();
      int kind = reader.readUnsignedByte();
      float x = readFiniteFloat(reader);
      float y = readFiniteFloat(reader);
      int freshFish = reader.readUnsignedByte();
      int freeze = reader.readUnsignedByte();
      int vesselId = reader.readInt();
      int line = reader.readUnsignedByte();
      int recovered = reader.readUnsignedByte();
      if (id == 0 || kind < 1 || kind > 3 ||
          (freshFish + freeze == 0) || (kind == 2 && freeze != 0) ||
          (kind == 3 && freshFish != 0) ||
          MaritimeWorld.getCoastCode((int) Math.floor(x), (int) Math.floor(y)) !=
            1) {
        throw new IllegalArgumentException("Floating supplies bounds");
      }
      // A supply must lie more than 2 from every wreck tile centre.
      for (final Channel wreck : salvage.channels) {
        if (Math.hypot(x - wreck.width - 0.5f, y - wreck.depth - 0.5f) <= 2.0) {
          throw new IllegalArgumentException("Floating supplies inside a wreck");
        }
      }
      // A vesselId of 0 marks a free-floating supply with no line. Otherwise the ship must exist
      // and must not already hold a winch line from readSalvage.
      if (vesselId == 0) {
        if (line != 0 || recovered != 0) {
          throw new IllegalArgumentException("Free floating supply line");
        }
      } else {
        boolean ship = false;
        for (final Vessel candidate : ships) if (candidate.id == vesselId) ship = true;
        if (!ship || line < 1 || line > 2 || recovered > 100) {
          throw new IllegalArgumentException("Floating supply line bounds");
        }
        for (final Shoal shoal : salvage.shoals) if (shoal.id == vesselId) {
          throw new IllegalArgumentException("Winch already in use");
        }
      }
      // Ids must be unique, and each ship may tow at most one supply.
      for (final Barrel previous : result) {
        if (previous.id == id || (vesselId != 0 && previous.vesselId == vesselId)) {
          throw new IllegalArgumentException("Duplicate floating supply or winch");
        }
      }
      result.add(new Barrel(id, kind, x, y, freshFish, freeze, vesselId, line,
        recovered));
    }
    return result;
  }

  /**
   * Reads up to eight rings, then up to eight lines from ships to rings. helm is null when the
   * snapshot is not enabled.
   */
  private static Loadout readShoreRing(ByteReader reader, int end, Vessel[] ships, Order helm) {
    if (end - reader.position < 3) {
      throw new IllegalArgumentException("Shore ring length");
    }
    int count = reader.readUnsignedByte();
    if (count > MAX_SHORE_RINGS || end - reader.position < count * SHORE_RING_RECORD_SIZE + 2) {
      throw new IllegalArgumentException("Shore ring count");
    }
    // Only a helm in mode 0 with kind 9 may put a ring into mode 1, and any such ring sets
    // editing.
    boolean ownsWheel = helm != null && helm.mode == 0 && helm.kind == 9;
    Wreck[] ring = new Wreck[count];
    int seen = 0;
    boolean editing = false;
    for (int index = 0; index < count; index++) {
      int candidate = reader.readUnsignedByte();
      float x = readFiniteFloat(reader);
      float y = readFiniteFloat(reader);
      int mode = reader.readUnsignedByte();
      if (candidate >= 8 || (seen & (1 << candidate)) != 0 ||
          !MaritimeWorld.inMapBounds((int) Math.floor(x), (int) Math.floor(y)) ||
          mode > 1 || (mode == 1 && !ownsWheel)) {
        throw new IllegalArgumentException("Shore ring bounds");
      }
      ring[index] = new Wreck(candidate, x, y, mode == 1);
      seen |= 1 << candidate;
      editing |= mode == 1;
    }
    int upgradeCount = reader.readUnsignedByte();
    if (upgradeCount > MAX_SHORE_LINES || end - reader.position < upgradeCount * SHORE_LINE_RECORD_SIZE + 1) {
      throw new IllegalArgumentException("Shore ring line count");
    }
    Upgrade[] lines = new Upgrade[upgradeCount];
    for (int index = 0; index < upgradeCount; index++) {
      int vesselId = reader.readInt();
      int landmarkId = reader.readUnsignedByte();
      int upgradeKind = reader.readUnsignedByte();
      int commitment = reader.readUnsignedByte();
      boolean ownerExists = false;
      for (final Vessel ship : ships) if (ship.id == vesselId) ownerExists = true;
      // Each line must point at a ring decoded above. While editing, the helm's own vessel may not
      // hold a line; helm cannot be null here because editing needs ownsWheel.
      if (!ownerExists || landmarkId >= 8 || (seen & (1 << landmarkId)) == 0 ||
          upgradeKind < 1 || upgradeKind > 3 ||
          commitment > 100 || (editing && vesselId == helm.vesselId)) {
        throw new IllegalArgumentException("Shore ring line bounds");
      }
      // Allows one line per vessel, compared through the stored Upgrade id.
      for (int previous = 0; previous < index; previous++) {
        if (lines[previous].id == vesselId) throw new IllegalArgumentException("Duplicate shore ring line");
      }
      lines[index] = new Upgrade(vesselId, landmarkId, upgradeKind, commitment);
    }
    return new Loadout(ring, lines);
  }

  /**
   * The count byte and the records must fill the rest of the snapshot exactly; with 3 projectiles,
   * 63 bytes must remain after the count.
   */
  private static Trim[] readTrims(ByteReader reader, int end) {
    int count = reader.readUnsignedByte();
    if (count > MAX_PROJECTILES || reader.position + count * PROJECTILE_RECORD_SIZE != end) {
      throw new IllegalArgumentException("Projectile count/length");
    }
    if (count == 0) return MaritimeWorld.NO_TRIMS;
    Trim[] result = new Trim[count];
    for (int index = 0; index < count; index++) {
      int id = reader.readInt();
      int owner = reader.readInt();
      float x = readFiniteFloat(reader);
      float y = readFiniteFloat(reader);
      float speed = readFiniteFloat(reader);
      int weight = reader.readUnsignedByte();
      if (id <= 0 || owner <= 0 || weight > 2 || speed < 0.0f ||
          speed > 8.0f ||
          !MaritimeWorld.inMapBounds((int) Math.floor(x), (int) Math.floor(y))) {
        throw new IllegalArgumentException("Projectile bounds");
      }
      for (int previous = 0; previous < index; previous++) {
        if (result[previous].id == id) throw new IllegalArgumentException("Duplicate projectile");
      }
      result[index] = new Trim(id, owner, x, y, speed, weight);
    }
    return result;
  }
}
