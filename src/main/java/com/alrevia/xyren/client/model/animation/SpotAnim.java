/*
 * Loads spot animation definitions from an archive into a static table, then patches a few entries
 * and builds two special instances that are kept outside the table. Each entry is decoded by one
 * of several byte layouts, chosen by client flags. buildLights then attaches light profiles drawn
 * from a loaded per-index map and from a large hard-coded table keyed by index. getSpotAnim
 * resolves ids, and getModel turns a definition into a recoloured, scaled and lit mesh cached per
 * index. getCombinedModel then applies an animation frame and an offset and caches the result
 * under a hashed key. initSpotAnims must run before any lookup or model call, because it allocates
 * both mesh caches and the table that defineSpecial and copyOf index into.
 */
package com.alrevia.xyren.client.model.animation;

import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.WeightedLruCache;
import com.alrevia.xyren.client.model.definition.ItemDef;
import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.io.cache.ObjectCache;
import com.alrevia.xyren.client.net.ByteReader;
import com.alrevia.xyren.client.render.light.LightProfile;
import com.alrevia.xyren.client.render.particle.ParticleType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SpotAnim {

    /**
     * getModel skips scaling only when both scales equal 128, which is also the starting value of
     * scaleX and scaleY.
     */
    public static final int DEFAULT_SCALE = 128;

    /**
     * Table entry that initSpotAnims copies to build the second special instance.
     */
    public static final int SPOT_TEMPLATE_ID = 2737;

    /**
     * getSpotAnim checks this id and SECOND_SPECIAL_ID before touching the table, so neither ever
     * reaches the array.
     */
    public static final int FIRST_SPECIAL_ID = 32766;

    public static final int SECOND_SPECIAL_ID = 32765;

    public boolean flagEnabled = false;
    private static SpotAnim firstSpecial;
    private static SpotAnim secondSpecial;

    private int baseHeight = 13;

    /**
     * Allocated once, with 100 spare slots past the decoded count. Slots beyond the decoded
     * entries stay null unless defineSpecial fills them, as it does for 3000 to 3007.
     */
    public static SpotAnim[] spotAnims;

    /**
     * Table index of this entry, or one of the special ids. It is the key for the loaded light
     * map, the hard-coded light table, the mesh cache and hashKey.
     */
    private int idx;

    private int modelId;

    /**
     * -1 means no animation; decodeFixed and decodeCompact also treat 65535 as none.
     */
    private int animationId = -1;

    /**
     * Resolved from animationId while decoding, and only if the sequence definitions table is
     * already loaded; otherwise it stays null.
     */
    public SequenceDefinition sequence;

    /**
     * Paired index by index with replacementColors; both arrays always have the same length, and
     * getModel passes each pair to recolor.
     */
    private int[] originalColors = null;

    private int[] replacementColors = null;

    /**
     * Null when the entry has no light. copyOf shares this list by reference until buildLights
     * replaces it.
     */
    private List<LightProfile> xyrenLightProfiles;

    /**
     * Starts as an empty map, so buildLights finds no loaded profiles for any index until a loader
     * fills it.
     */
    private static Map<Integer, List<LightProfile>> lightProfilesByIndex = Collections.emptyMap();

    public int scaleX = DEFAULT_SCALE;

    public int scaleY = DEFAULT_SCALE;

    public int rotation;

    public int offsetX;

    public int offsetY;

    public static ObjectCache spotCache = new ObjectCache(30);

    /**
     * Keyed by idx and created only in initSpotAnims; getModel reads it without a null check, so
     * initialisation must come first.
     */
    private static WeightedLruCache<Integer, RenderModel> meshCache = null;

    /**
     * Keyed by idx, frame and offsets. initSpotAnims recreates it, and getCombinedModel also
     * creates it lazily.
     */
    private static WeightedLruCache<String, RenderModel> combinedMeshCache;

    /**
     * Instances come only from the loaders and from copyOf.
     */
    private SpotAnim() {}

    /**
     * Decodes every entry with decodeStandard and builds its lights, but stores only entries 827
     * and 148, into a table that must already be allocated.
     */
    public static void loadSpotAnims(StreamLoader jag) {
        lightProfilesByIndex = LightProfile.parseProfiles(jag.getByName("xyren-lights.dat"), 2);
        ByteReader reader = new ByteReader(jag.getByName("spotanim.dat"));
        // The header count is followed by the entries back to back. Each decode call consumes
        // exactly one entry, so the reader stays aligned for the next one.
        int count = reader.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            SpotAnim spotAnim = new SpotAnim();
            spotAnim.idx = i;
            spotAnim.decodeStandard(reader);
            spotAnim.buildLights();
            if (i == 827 || i == 148)
                spotAnims[i] = spotAnim;
        }

    }

    public static void initSpotAnims(StreamLoader jag) {
        lightProfilesByIndex = LightProfile.parseProfiles(jag.getByName("xyren-lights.dat"), 2);
        ByteReader stream = null;
        // When the revision flag is set, the data comes from a separate file in the cache
        // directory instead of the archive. A read failure is only printed.
        if (Client.useRevision525) {
            try {
                stream =
                        new ByteReader(StreamLoader.readFile(new File(SignLink.getCacheDirPath() + "525/spotanim.dat")));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            stream = new ByteReader(jag.getByName("spotanim.dat"));
        }
        int count = stream.readUnsignedShort();
        // On a second call the existing instances are reused and decoded again in place. Any field
        // the new data does not set keeps its earlier value.
        if (spotAnims == null) {
            spotAnims = new SpotAnim[count + 100];
        }
        // Both caches are replaced on every call, so meshes built from earlier data are dropped.
        meshCache = new WeightedLruCache<Integer, RenderModel>(200);
        combinedMeshCache = new WeightedLruCache<String, RenderModel>(512);
        for (int i = 0; i < count; i++) {
            if (spotAnims[i] == null)
                spotAnims[i] = new SpotAnim();
            spotAnims[i].idx = i;
            // The alternate-format flag takes priority and selects decodeOpcodes. Otherwise the
            // revision flag chooses between decodeFixed and decodeStandard.
            if (!Client.useAltSpotAnimFormat) {
                if (Client.useRevision525)
                    spotAnims[i].decodeFixed(stream);
                else
                    spotAnims[i].decodeStandard(stream);
            } else
                spotAnims[i].decodeOpcodes(stream);
            // Runs after decoding and after idx is set, because the light choice depends only on
            // idx and the loaded map.
            spotAnims[i].buildLights();
        }

        // Entry 1120 is overridden after decoding with a fixed model and no animation, so getModel
        // renders it static.
        spotAnims[1120].modelId = 26298;
        spotAnims[1120].animationId = -1;
        spotAnims[1120].sequence = null;
        // Clones entries 249 and 250 into ids 3000 to 3007, four colour variants each. The odd ids
        // come from 250, and usesAltPosition lists those ids together with 250.
        defineSpecial(3000, 249, ItemDef.PRIMARY_GLOW_COLOR);
        defineSpecial(3001, 250, ItemDef.PRIMARY_GLOW_COLOR);
        defineSpecial(3002, 249, ItemDef.SECONDARY_GLOW_COLOR);
        defineSpecial(3003, 250, ItemDef.SECONDARY_GLOW_COLOR);
        defineSpecial(3004, 249, ItemDef.TERTIARY_GLOW_COLOR);
        defineSpecial(3005, 250, ItemDef.TERTIARY_GLOW_COLOR);
        defineSpecial(3006, 249, ItemDef.QUATERNARY_GLOW_COLOR);
        defineSpecial(3007, 250, ItemDef.QUATERNARY_GLOW_COLOR);
        // Holds no decoded data; getModel returns an item model for it instead.
        firstSpecial = new SpotAnim();
        firstSpecial.idx = FIRST_SPECIAL_ID;
        // The scales of 132 and 160 differ from 128, so getModel rescales this copy. getModel also
        // gives it a particle emitter.
        secondSpecial = copyOf(SPOT_TEMPLATE_ID);
        secondSpecial.idx = SECOND_SPECIAL_ID;
        secondSpecial.scaleX = 132;
        secondSpecial.scaleY = 160;
    }

    /**
     * Returns null for negative or out-of-range ids, for table slots never filled, and before the
     * table exists.
     */
    public static SpotAnim getSpotAnim(int spotAnimId) {
        if (spotAnimId == FIRST_SPECIAL_ID) {
            return firstSpecial;
        } else if (spotAnimId == SECOND_SPECIAL_ID) {
            return secondSpecial;
        } else {
            return spotAnims != null && spotAnimId >= 0 && spotAnimId < spotAnims.length ? spotAnims[spotAnimId] : null;
        }
    }

    /**
     * Requires spotAnims[sourceId] to be filled. buildLights runs again because it clears the
     * profile list copied from the source and rebuilds it for the new id. Ids 3000 to 3007 fall in
     * a hard-coded branch with colour -1. The offsets 10 and 100 are later added to the ambient
     * and contrast values in getModel.
     */
    private static void defineSpecial(int id, int sourceId, int color) {
        spotAnims[id] = copyOf(sourceId);
        spotAnims[id].idx = id;
        spotAnims[id].originalColors = new int[]{21190};
        spotAnims[id].replacementColors = new int[]{color};
        spotAnims[id].offsetX = 10;
        spotAnims[id].offsetY = 100;
        spotAnims[id].buildLights();
    }

    /**
     * Copies geometry, animation and the light list reference, but not the colour arrays; callers
     * set those themselves. The source slot must be non-null.
     */
    private static SpotAnim copyOf(int sourceId) {
        SpotAnim result = new SpotAnim();
        SpotAnim source = spotAnims[sourceId];
        result.animationId = source.animationId;
        // Only animation ids above 0 resolve a sequence here, so a source with animation id 0
        // yields a copy without a sequence.
        if (result.animationId > 0) {
            result.sequence = SequenceDefinition.definitions[result.animationId];
        }
        result.baseHeight = source.baseHeight;
        result.scaleX = source.scaleX;
        result.scaleY = source.scaleY;
        result.rotation = source.rotation;
        result.offsetX = source.offsetX;
        result.offsetY = source.offsetY;
        result.modelId = source.modelId;
        result.xyrenLightProfiles = source.xyrenLightProfiles;
        return result;
    }

    // Attaches the built-in light for this spot anim, if it has one.
    private void buildLights() {
        // Cleared first, so a rebuild after copyOf or re-initialisation does not keep stale
        // profiles. Loaded profiles go into a new list, so the map's own list is never modified by
        // addLightProfile.
        xyrenLightProfiles = null;
        List<LightProfile> legacyProfiles = lightProfilesByIndex.get(idx);
        if (legacyProfiles != null) {
            xyrenLightProfiles = new ArrayList<LightProfile>(legacyProfiles);
        }
        // -2 marks no light and no type. A profile is built at the end only if some branch changed
        // colorHex; -1 is a real colour value and is passed on to setColor.
        int colorHex = -2;
        float radius = 0.15F;
        float intensity = 1;
        float fov = 0.4F;
        int id = -2;
        boolean addToGame = false;
        // Branches are tested in order and the first match wins, so an id inside two ranges takes
        // the earlier one. For example, idx 380 matches 378 to 383 and gets 0x525252 with radius
        // 0.15 × 1.5 = 0.225, not the -1 of the later 373 to 391 range.
        if (idx == 2040) {
            colorHex = -1;
        } else if (idx >= 3000 && idx <= 3007) {
            colorHex = -1;
        } else if (idx >= 3088 && idx < 3092) {
            colorHex = -1;
        } else if (idx == 3113) {
            colorHex = 0xC36301;
        } else if ((idx >= 458 && idx <= 465) || idx == 2699 || idx == 2700) {
            colorHex = 0xF0F1F0;
        } else if (idx >= 2701 && idx <= 2712) {
            colorHex = 0x6C8CFF;
        } else if (idx >= 2713 && idx <= 2727) {
            colorHex = 0x93D018;
        } else if (idx >= 2728 && idx <= 2741) {
            colorHex = 0xC36301;
        } else if (idx >= 76 && idx <= 78) {
            colorHex = -1;
        } else if (idx >= 87 && idx <= 89) {
            colorHex = 0xAB3520;
        } else if ((idx >= 102 && idx <= 116)) {
            colorHex = -1;
        } else if (idx >= 142 && idx <= 154) {
            colorHex = -1;
        } else if (idx >= 167 && idx <= 174) {
            colorHex = -1;
        } else if ((idx >= 177 && idx <= 181) || idx == 187 || idx == 1177) {
            colorHex = 0x93A018;
        } else if ((idx >= 328 && idx <= 331)) {
            colorHex = -1;
        } else if ((idx >= 342 && idx <= 345) || (idx >= 1841 && idx <= 1843)) {
            colorHex = -1;
        } else if (idx == 2010 || idx == 2011) {
            colorHex = -1;
            // For idx 2010: intensity 1 × 1.5 = 1.5 and radius 0.15 × 1.5 = 0.225. For idx 2011
            // only the radius grows.
            intensity *= idx == 2010 ? 1.5f : 1;
            radius *= 1.5f;
        } else if ((idx >= 360 && idx <= 369) && idx != 364 && idx != 365) {
            colorHex = -1;
            // idx 369 ends with intensity 2 and radius 0.3; idx 363 and 366 to 368 get intensity
            // 1.5 and radius 0.3. The rest keep the base values.
            if (idx == 363 || idx >= 366) {
                intensity *= idx == 369 ? 2 : 1.5f;
                radius *= 2f;
            }
        } else if (idx >= 378 && idx <= 383) {
            colorHex = 0x525252;
            radius *= 1.5f;
        } else if (idx == 1955 || idx == 1899 || idx == 1900 || idx == 1901) {
            // This grey value is the one that later makes the profile subtractive.
            colorHex = 0x525252;
            radius *= 1.5f;
            if (idx == 1901) {
                id = 11;
                intensity *= 1.75f;
                fov *= 2;
            }
        } else if ((idx >= 373 && idx <= 391) || idx == 1677) {
            colorHex = -1;
        } else if (idx == 1576 || idx == 1577) {
            colorHex = -1;
            fov *= 0.5f;
            radius *= 2.5f;
            intensity *= 1.5f;
        } else if (idx == 725 || idx == 726 || idx == 738) {
            colorHex = -1;
            radius *= 2;
            intensity *= 1.25f;
        } else if (idx == 249 || idx == 250) {
            colorHex = 0x77E96B;
            intensity *= 0.5f;
        } else if (idx == 1066 || idx == 2962) {
            colorHex = 0x856BE9;
            intensity *= 0.5f;
        } else if (idx == 1099) {
            colorHex = 0x525252;
            radius *= 2;
            intensity *= 0.5f;
        } else if (idx == 1155 || idx == 1154 || (idx >= 2677 && idx <= 2679)) {
            colorHex = 0xC36301;
            // For 2677 to 2679 the orange set above is replaced by colour -1, type 255 and radius
            // 0.3.
            if (idx >= 2677) {
                id = 255;
                colorHex = -1;
                radius *= 2;
            }
        } else if (idx == 2624 || idx == 2606 || idx == 2655) {
            colorHex = -1;
        } else if (idx == 2183 || idx == 2189 || idx == 2654 || idx == 2652 || idx == 2653 || idx == 2650) {
            colorHex = -1;
            if (idx == 2653) {
                intensity *= 2;
                radius *= 2;
                addToGame = true;
            } else if (idx == 2654) {
                radius *= 2;
            } else if (idx == 2650) {
                intensity *= 1.25f;
            }
        } else if (idx == 1627 || idx == 1626 || idx == 1621 || idx == 1625 || idx == 3080 || (idx >= 3084 && idx <= 3086)) {
            colorHex = -1;
            // Within this group only 1625 and 3084 get the large boost: type 6, intensity 5 and
            // added to the game.
            if (idx == 1625 || idx == 3084) {
                id = 6;
                intensity *= 5;
                addToGame = true;
            } else if (idx == 1621 || idx == 3080) {
                // keeps the base light settings
            } else if (idx == 1626 || idx == 3085) {
                colorHex = idx == 1626 ? 0x8B3520 : 0x856BE9;
                id = 2;
                intensity *= 2;
            } else if (idx == 1627) {
                colorHex = 0x8B3520;
                intensity *= 2;
            } else if (idx == 3086) {
                colorHex = 0x856BE9;
                intensity *= 2;
            } else
                intensity *= 2;
        } else if (idx == 444 || idx == 1619 || idx == 1620 || idx == 1622 || idx == 1623 || idx == 1624 || idx == 1638 || (idx >= 3075 && idx < 3088)) {
            colorHex = -1;
            // Only 1622 and 3081 get a type here; 3081 reaches this branch because the previous
            // one lists only 3080 and 3084 to 3086.
            if (idx == 1622 || idx == 3081) {
                id = 3;
                intensity *= 2;
            }
        } else if (idx >= 1196 && idx <= 1198) {
            id = 0;
            colorHex = -1;
            intensity *= 1.25f;
        } else if (idx == 1194) {
            colorHex = -1;
            id = 0;
        } else if (idx == 1207) {
            colorHex = -1;
            id = 0;
        } else if (idx == 1210 || idx == 1211) {
            colorHex = 0xC36301;
            if (idx == 1210)
                id = 0;
        } else if (idx == 1463) {
            colorHex = 0xC36301;
            radius *= 1.5f;
        } else if (idx == 537) {
            colorHex = -1;
            id = 255;
            radius *= 2;
        } else if (idx == 2282 || idx == 2283) {
            colorHex = 0x9977DD;
        } else if (idx == 2206 || idx == 2207) {
            colorHex = 0x4C6CFF;
        } else if (idx == 2399 || idx == 2398) {
            colorHex = -1;
        } else if (idx == 2281 || idx == 2617) {
            intensity *= 2;
            radius *= 1.25f;
            colorHex = -1;
        } else if ((idx >= 393 && idx <= 396) || idx == 2464 || idx == 498) {
            colorHex = idx == 393 || idx == 498 || idx == 394 ? 0xC36301 : -1;
            if (idx == 2464) {
                colorHex = 0xC36301;
                intensity *= 1.25f;
                id = 24;
            }
        } else {
            // Ids with no default colour return here, keeping only any loaded profiles.
            colorHex = defaultColor(idx);
            // no built-in light for this id
            if (colorHex == Integer.MIN_VALUE)
                return;

            // These ids are given light type 0. Later assignments in this branch overwrite id; for
            // example, 2137 first gets no type here and then type 3 further down.
            if (idx == 1 || idx == 2465 || idx == 2120 || idx == 2121 || idx == 1617 || idx == 1618 || idx == 2856 || idx == 1002 || idx == 2135 || idx == 2136
                    || (idx >= 1160 && idx <= 1168) || idx == 134 || idx == 135 || idx == 136 || idx == 2882 || (idx >= 398 && idx <= 401) || idx == 550 || idx == 751
                    || idx == 752 || idx == 754 || idx == 756 || idx == 758 || idx == 753) {
                id = 0;
            }

            // For idx 1002 the result is colour -1, type 0, added to the game and intensity 1.25.
            if (idx == 1002 || idx == 1617 || idx == 1618 || idx == 1583 || idx == 1584 || (idx >= 2137 && idx <= 2141 && idx != 2139) || idx == 2104 || idx == 2108
                    || idx == 1853 || idx == 1854 || idx == 2115 || idx == 457) {
                addToGame = true;
            }

            if (idx >= 127 && idx <= 129)
                intensity *= 0.625f;
            else if (idx == 2856)
                intensity *= 1.5f;
            else if (idx == 1002 || idx == 899 || idx == 2525 || idx == 1847 || idx == 2464)
                intensity *= 1.25f;
            else if (idx == 482 || idx == 756 || idx == 753 || idx == 1853 || idx == 1854)
                intensity *= 1.5f;

            // idx 1885: fov 0.4 × 1.5 = 0.6, radius 0.15 × 1.5 × 1.5 = 0.3375, intensity 3.
            if (idx == 1884 || idx == 1883 || idx == 1885) {
                fov *= 1.5f;
                radius *= 1.5f;
                if (idx == 1885) {
                    intensity *= 3f;
                    radius *= 1.5f;
                }
            } else if (idx == 2137 || idx == 2138 || idx == 2140 || idx == 2141) {
                fov *= 3;
                intensity *= 0.75f;
                radius *= 0.25f;
                id = 3;
                addToGame = true;
            } else if (idx == 1350 || idx == 1349) {
                id = 0;
                intensity *= 1.5f;
                radius *= 1.5f;
            }

            if (idx == 1834) {
                id = 52;
                intensity *= 6;
                addToGame = true;
            } else if (idx == 2525)
                id = 10;
            else if (idx == 278 || idx == 279) {
                id = idx == 278 ? 119 : 81;
                intensity *= 3;
                addToGame = true;
            } else if (idx == 753) {
                id = 18;
                addToGame = true;
            } else if (idx == 1854)
                id = 0;
            else if (idx == 2115)
                id = 11;
            else if (idx == 1729)
                id = 3;
            else if (idx == 457)
                id = 4;
            else if (idx == 2104 || idx == 2108) {
                id = 1;
                if (idx == 2104)
                    intensity *= 2;
            } else if (idx == 436) {
                radius *= 4;
                fov *= 0.25f;
                intensity *= 1.25f;
            } else if (idx == 2464)
                id = 24;
            else if (idx == 1901) {
                id = 11;
                intensity *= 1.75f;
                fov *= 2;
            } else if (idx >= 2677 && idx <= 2679) {
                id = 255;
                colorHex = -1;
                radius *= 2;
            }
        }

        if (colorHex != -2) {
            // The constructor argument is -1 when a type id was set and -2 otherwise. Every
            // built-in profile is enabled, with its intensity over its radius. LightProfile has no
            // cone, falloff, type or in-game flag, so fov, id and addToGame go no further.
            LightProfile profile = new LightProfile(id >= 0 ? -1 : -2).withEnabled(true).withColor(colorHex).withDiffuse(intensity, radius);
            if (colorHex == 0x525252)
                profile.withInvertColor();

            // Appended after any loaded profiles, so an index can carry both kinds.
            addLightProfile(profile);
        }
    }

    // Returns Integer.MIN_VALUE when the id has no default light colour.
    private int defaultColor(int id) {
        // First match wins. The sentinel differs from -1 and from every non-negative hex colour,
        // so it cannot be mistaken for a real colour.
        if (id == 1 || id == 2465)
            return 0xC36301;
        else if (id == 58)
            return 0xC36301;
        else if (id == 2119 || id == 2122 || id == 2120 || id == 2121)
            return -1;
        else if (id == 1617 || id == 1618)
            return 0xC36301;
        else if (id >= 2856 && id <= 2858)
            return 0x7C5B46;
        else if (id == 2371 || id == 2372 || id == 1010 || id == 1011)
            return -1;
        else if (id >= 127 && id <= 129)
            return -1;
        else if (id == 2210 || id == 2211 || id == 1844)
            return -1;
        else if (id == 1276 || id == 1277 || id == 1278 || id == 2755)
            return -1;
        else if (id == 335 || id == 336 || id == 409)
            return -1;
        else if (id == 195 || id == 1100)
            return 0x525252;
        else if (id == 1583 || id == 1584)
            return -1;
        else if (id == 1493 || id == 1494)
            return 0x525252;
        else if (id == 2882 || id == 2883 || id == 2884)
            return -1;
        else if (id == 1002 || id == 1013)
            return -1;
        else if (id == 1999 || id == 2000 || id == 2001)
            return -1;
        else if (id == 638)
            return -1;
        else if (id == 1884 || id == 1883 || id == 1885)
            return 0xC36301;
        else if (id == 2137 || id == 2138 || id == 2140 || id == 2141)
            return 0xC36301;
        else if (id == 2135 || id == 2136)
            return 0xC36301;
        else if (id == 1847 || id == 1846)
            return -1;
        else if (id == 962 || id == 963 || id == 899 || id == 896)
            return -1;
        else if (id == 2575 || id == 2576 || id == 2577)
            return -1;
        else if (id == 2525)
            return -1;
        else if (id == 1834)
            return 0x525252;
        else if (id == 2012 || id == 2013)
            return -1;
        else if (id == 1350 || id == 1349)
            return -1;
        else if (id == 482)
            return -1;
        else if (id == 1288 || id == 1289)
            return 0xF0F1F0;
        else if (id == 550 || id == 552 || id == 555)
            return -1;
        else if (id == 278 || id == 279 || id == 280 || id == 281)
            return 0xF0F1F0;
        else if (id >= 398 && id <= 401)
            return -1;
        else if (id == 751 || id == 752 || id == 754 || id == 756 || id == 758 || id == 753)
            return id == 753 ? 0x525252 : -1;
        else if (id == 1853 || id == 1854)
            return 0xF0F1F0;
        else if (id >= 1160 && id <= 1168)
            return 0xC36301;
        else if (id == 457)
            return 0xF0F1F0;
        else if (id == 134 || id == 135 || id == 136)
            return 0x856BE9;
        else if (id == 2115)
            return 0xF0F1F0;
        else if (id == 1729)
            return 0xF0F1F0;
        else if (id == 2104)
            return 0xF0F1F0;
        else if (id == 2108)
            return -1;
        else if (id == 436)
            return 0xF0F1F0;
        return Integer.MIN_VALUE;
    }

    private void addLightProfile(LightProfile profile) {
        // Created lazily with capacity 1, since most entries add a single built-in profile.
        if (xyrenLightProfiles == null) {
            xyrenLightProfiles = new ArrayList<LightProfile>(1);
        }

        xyrenLightProfiles.add(profile);
    }

    /**
     * Preloads the first frame of the entry's sequence. For the two special ids it also builds the
     * mesh at once; for the second special that fills the mesh cache.
     */
    public static void refreshSpotAnim(int id) {
        SpotAnim spot = getSpotAnim(id);
        if (spot == null) {
            return;
        }

        if (spot.sequence != null) {
            spot.sequence.preloadFirstFrame(spot.animationId);
        }

        if (id == FIRST_SPECIAL_ID || id == SECOND_SPECIAL_ID) {
            spot.getModel();
        }
    }

    /**
     * Fixed layout: model id, then animation id, then both scales as single bytes (0 to 255), then
     * a palette count byte followed by all original colours and then all replacements. A zero
     * count leaves both colour arrays null.
     */
    private void decodeFixed(ByteReader stream) {
        modelId = stream.readUnsignedShort();
        animationId = stream.readUnsignedShort();
        if (SequenceDefinition.definitions != null && animationId != 65535 && animationId != -1) {
            sequence = SequenceDefinition.definitions[animationId];
        }

        scaleX = stream.readUnsignedByte();
        scaleY = stream.readUnsignedByte();
        int paletteSize = stream.readUnsignedByte();
        if (paletteSize != 0) {
            originalColors = new int[paletteSize];
            replacementColors = new int[paletteSize];
            for (int i = 0; i < paletteSize; i++)
                originalColors[i] = stream.readUnsignedShort();

            for (int i = 0; i < paletteSize; i++)
                replacementColors[i] = stream.readUnsignedShort();

        }
    }

    /**
     * Opcode stream ending at 0. Opcode 1 reads the model id as a short and opcode 3 as a full
     * int. Opcode 40 reads a count and then interleaved original and replacement pairs. Unknown
     * opcodes are printed and the loop reads the next byte.
     */
    private void decodeOpcodes(ByteReader stream) {
        while (true) {
            int opcode = stream.readUnsignedByte();
            if (opcode == 0)
                break;
            if (opcode == 1)
                modelId = stream.readUnsignedShort();
            else if (opcode == 3) {
                modelId = stream.readInt();
            } else if (opcode == 2) {
                // The sequence is looked up only if the definitions table is loaded; otherwise
                // only the id is kept.
                animationId = stream.readUnsignedShort();
                if (SequenceDefinition.definitions != null) {
                    sequence = SequenceDefinition.definitions[animationId];
                }
            } else if (opcode == 4)
                scaleX = stream.readUnsignedShort();
            else if (opcode == 5)
                scaleY = stream.readUnsignedShort();
            else if (opcode == 6)
                rotation = stream.readUnsignedShort();
            else if (opcode == 7)
                offsetX = stream.readUnsignedByte();
            else if (opcode == 8)
                offsetY = stream.readUnsignedByte();
            else if (opcode == 40) {
                int length = stream.readUnsignedByte();
                originalColors = new int[length];
                replacementColors = new int[length];
                for (int i = 0; i < length; i++) {
                    originalColors[i] = stream.readUnsignedShort();
                    replacementColors[i] = stream.readUnsignedShort();
                }

            } else {
                System.out.println("Error unrecognized spotanim config code: " + opcode);
            }
        }
    }

    /**
     * Reads the compact layout: animation id, model id, the two scales, then a palette
     * size followed by the original and replacement colours.
     */
    private void decodeCompact(ByteReader buffer) {
        animationId = buffer.readUnsignedShort();
        modelId = buffer.readUnsignedShort();
        // Same no-animation check as decodeFixed: 65535 and -1 both leave sequence unset.
        if (SequenceDefinition.definitions != null && animationId != 65535 && animationId != -1) {
            sequence = SequenceDefinition.definitions[animationId];
        }
        scaleX = buffer.readUnsignedByte();
        scaleY = buffer.readUnsignedByte();
        int paletteSize = buffer.readUnsignedShort();
        // A size of 65535 means the entry has no palette.
        if (paletteSize != 65535) {
            for (int i = 0; i < paletteSize; i++) {
                originalColors[i] = buffer.readUnsignedShort();
            }
            for (int i = 0; i < paletteSize; i++) {
                replacementColors[i] = buffer.readUnsignedShort();
            }
        }
    }

    /**
     * Same opcode layout as decodeOpcodes. It is the format used by loadSpotAnims and by
     * initSpotAnims when neither flag is set.
     */
    private void decodeStandard(ByteReader stream) {
        while (true) {
            int opcode = stream.readUnsignedByte();
            if (opcode == 0)
                break;
            if (opcode == 1)
                modelId = stream.readUnsignedShort();
            else if (opcode == 3) {
                modelId = stream.readInt();
            } else if (opcode == 2) {
                // The sequence is resolved only if SequenceDefinition has been loaded first, so
                // load order decides whether sequence is set.
                animationId = stream.readUnsignedShort();
                if (SequenceDefinition.definitions != null) {
                    sequence = SequenceDefinition.definitions[animationId];
                }
            } else if (opcode == 4)
                scaleX = stream.readUnsignedShort();
            else if (opcode == 5)
                scaleY = stream.readUnsignedShort();
            else if (opcode == 6)
                rotation = stream.readUnsignedShort();
            else if (opcode == 7)
                offsetX = stream.readUnsignedByte();
            else if (opcode == 8)
                offsetY = stream.readUnsignedByte();
            else if (opcode == 40) {
                int length = stream.readUnsignedByte();
                originalColors = new int[length];
                replacementColors = new int[length];
                for (int i = 0; i < length; i++) {
                    originalColors[i] = stream.readUnsignedShort();
                    replacementColors[i] = stream.readUnsignedShort();
                }

            } else {
                System.out.println("Error unrecognized spotanim config code: " + opcode);
            }
        }
    }

    public static boolean usesAltPosition(int id) {
        // Ids whose mesh getModel shifts by (8, -2, -4). They include the odd special ids 3001 to
        // 3007 and their source entry 250.
        return id == 3001 || id == 3003 || id == 3005 || id == 3007 || id == 250 || id == 25 || id == 26 || id == 97 || id == 95 || id == 96 || id == 24
                || (id >= 18 && id <= 22) || (id >= 1104 && id <= 1110);
    }

    public RenderModel getModel() {
        // The first special bypasses the mesh cache and the usual lighting and positioning; it
        // returns an item model directly.
        if (idx == FIRST_SPECIAL_ID) {
            return ItemDef.forId(1511).getModel(1, false, false);
        }

        RenderModel model = meshCache.get(idx);
        if (model != null)
            return model;
        // A null load returns before caching, so a later call tries to load again.
        model = RenderModel.load(modelId, true, true);
        if (model == null)
            return null;
        if (originalColors != null) {
            for (int i = 0; i < originalColors.length; i++)
                if (originalColors[i] != 0)
                    model.replaceColor(originalColors[i], replacementColors[i]);

        }

        if (scaleX != DEFAULT_SCALE || scaleY != DEFAULT_SCALE)
            model.scale(scaleX, scaleX, scaleY);
        // offsetX and offsetY act here as lighting adjustments added to the client's ambient and
        // contrast values; for entries made by defineSpecial they add 10 and 100.
        model.light(Client.getAmbientLight() + offsetX, Client.getLightContrast() + offsetY, -90, -580, -90, true);
        // Bounds are computed before the translations below are applied.
        model.calculateBounds(0);
        model.setLightProfiles(xyrenLightProfiles);

        // Only the second special gets the ember emitter, placed on the vertex nearest (0, -20,
        // 0). A mesh with no vertices is skipped.
        if (idx == SECOND_SPECIAL_ID && model.vertexCount > 0) {
            model.setParticleEmitters(new short[][]{{nearestVertexToPoint(model), ParticleType.lookupIndex("bonfire_ember")}});
        }

        if (usesAltPosition(idx))
            model.translate(8, -2, -4);
        else if (idx == 1116 || idx == 1111) {
            model.translate(-2, -2, -22);
        }
        // Stored under idx, so later calls for this index return this mesh until clearCaches runs
        // or initSpotAnims is called again.
        meshCache.add(idx, model);
        return model;
    }

    /**
     * Returns the index of the vertex closest to the point (0, -20, 0).
     */
    private static short nearestVertexToPoint(RenderModel model) {
        // Compares squared distances, since skipping the square root leaves the order unchanged.
        // On a tie the first vertex is kept. For a vertex at (3, -16, 0): dy = 4, so d = 9 + 16 =
        // 25.
        int bestIndex = 0;
        float bestDist = Float.POSITIVE_INFINITY;
        for (int i = 0; i < model.vertexCount; i++) {
            float dx = model.vertexX(i);
            float dy = model.vertexY(i) + 20f;
            float dz = model.vertexZ(i);
            float d = dx * dx + dy * dy + dz * dz;
            if (d < bestDist) {
                bestDist = d;
                bestIndex = i;
            }
        }
        return (short) bestIndex;
    }

    public RenderModel getCombinedModel(int animationFrame, int offsetX, int offsetY, int offsetZ) {
        // Created here too, so this method works even if initSpotAnims has not created the cache.
        if (combinedMeshCache == null) {
            combinedMeshCache = new WeightedLruCache<String, RenderModel>(512);
        }
        String key = idx + "," + animationFrame + "," + offsetX + "," + offsetY + "," + offsetZ;
        RenderModel model = combinedMeshCache.get(key);
        if (model != null)
            return model;
        // Uses the per-index mesh as the base, so the first call for an index also fills
        // meshCache.
        RenderModel spotModel = getModel();
        if (spotModel == null)
            return null;
        RenderModel transformed =
                new RenderModel(
                        true,
                        false,
                        AnimationFrame.usesAlpha(animationFrame),
                        false,
                        spotModel,
                        10);
        transformed.buildVertexGroups();
        transformed.applySingleFrame(animationFrame, 0);
        // Translation runs only when some offset is nonzero, so a zero offset leaves the
        // frame-applied mesh as built.
        if (offsetX != 0 || offsetY != 0 || offsetZ != 0)
            transformed.translate(offsetX, offsetY, offsetZ);
        combinedMeshCache.add(key, transformed);
        return transformed;
    }

    public int keyFor(int animationFrame, int offsetX, int offsetY, int offsetZ) {
        // Returns hashKey with bits 28 and 30 flipped.
        return 0x50000000 ^ hashKey(animationFrame, offsetX, offsetY, offsetZ);
    }

    private int hashKey(int animationFrame, int offsetX, int offsetY, int offsetZ) {
        // Base-31 polynomial over idx, frame and the three offsets, with int overflow wrapping.
        // Example: idx 1, frame 2 and zero offsets give 31 × 31 × 31 × 33 = 983103.
        return 31 *
                (31 *
                        (31 * (31 * idx +
                                animationFrame) +
                                offsetX) +
                        offsetY) +
                offsetZ;
    }

    public static void clearCaches() {
        // The null checks let this run before initSpotAnims. Definitions and light profiles are
        // kept; only built meshes are dropped and are rebuilt on demand.
        if (meshCache != null)
            meshCache.clear();
        if (combinedMeshCache != null)
            combinedMeshCache.clear();
    }

}
