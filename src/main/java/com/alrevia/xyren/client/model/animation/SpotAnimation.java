/*
 * Holds the table of spot-animation definitions and turns each entry into a lit, recoloured and
 * scaled model for rendering. reloadDefinitions fills the static definitions array from one of
 * three binary layouts, then runs buildLights on each entry to attach light profiles chosen by
 * index. It also adds eight recoloured copies at 3000–3007. getModel builds and caches one base
 * model per index, and getTransformedModel caches moved copies of it. Both caches are static and
 * shared by all definitions, and clearCaches empties them without touching the definitions.
 */
package com.alrevia.xyren.client.model.animation;

import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.RenderSettings;
import com.alrevia.xyren.client.model.definition.ItemDef;
import com.alrevia.xyren.client.net.ByteReader;
import com.alrevia.xyren.client.render.light.LightProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SpotAnimation {
	public boolean cached = false;
	private int shadowRadius = 13;
	public static SpotAnimation[] definitions;
	private int idx;
	private int modelId;
	private int animationId = -1;
	public SeqType animation;
	/**
	 * Parallel arrays: recolorFrom[i] is replaced by recolorTo[i] when the model is built, and
	 * both are null until a decoder or addVariant fills them.
	 */
	private int[] recolorFrom = null;
	private int[] recolorTo = null;
	private List<LightProfile> xyrenLightProfiles;
	/**
	 * Prebuilt light profiles keyed by definition index; it stays empty until one of the load
	 * methods parses the lights file.
	 */
	private static Map<Integer, List<LightProfile>> lightProfilesById = Collections.emptyMap();
	public int scaleXZ = 128;
	public int scaleY = 128;
	public int heightOffset;
	public int offsetX;
	public int offsetY;
	public static com.alrevia.xyren.client.io.cache.BufferCache bufferCache = new com.alrevia.xyren.client.io.cache.BufferCache(30);
	/**
	 * Created only by reloadDefinitions, so that method must run before getModel is first called.
	 */
	private static com.alrevia.xyren.client.model.LruCache<Integer, RenderModel> modelCache = null;
	private static com.alrevia.xyren.client.model.LruCache<String, RenderModel> transformedModelCache = null;

	/**
	 * Decodes every entry, because the reader is sequential and each entry must be consumed to
	 * reach the next. Only indices 827 and 148 are stored, into an array that must already exist.
	 */
	public static void loadDefinitions(StreamLoader streamLoader) {
		lightProfilesById = LightProfile.parseProfiles(streamLoader.getByName("xyren-lights.dat"), 2);
		ByteReader byteBuffer = new ByteReader(streamLoader.getByName("spotanim.dat"));
		int amount = byteBuffer.readUnsignedShort();

		for (int i = 0; i < amount; i++) {
			SpotAnimation definition = new SpotAnimation();
			definition.idx = i;
			definition.decode(byteBuffer);
			definition.buildLights();

			if (i == 827 || i == 148) {
				definitions[i] = definition;
			}
		}
	}

	/**
	 * Rebuilds every definition and replaces both model caches, so models built before the reload
	 * are not reused.
	 */
	public static void reloadDefinitions(StreamLoader streamLoader) {
		lightProfilesById = LightProfile.parseProfiles(streamLoader.getByName("xyren-lights.dat"), 2);
		ByteReader byteBuffer = null;
		// The 525 layout is read from a file under the cache directory, not from the archive. A
		// read failure is rethrown as IllegalStateException, which stops the reload.
		if (RenderSettings.use525Data) {
			try {
				byteBuffer = new ByteReader(StreamLoader.readFile(new File(SignLink.getCacheDirPath() + "525/spotanim.dat")));
			} catch (Exception ex) {
				throw new IllegalStateException("Unable to read 525 spotanim.dat", ex);
			}
		} else {
			byteBuffer = new ByteReader(streamLoader.getByName("spotanim.dat"));
		}

		int amount = byteBuffer.readUnsignedShort();

		// The array is sized only on first load, with 100 spare slots past the decoded count. On a
		// later reload, existing entries are decoded again in place, so a field the new data
		// leaves unset keeps its earlier value.
		if (definitions == null) {
			definitions = new SpotAnimation[amount + 100];
		}

		modelCache = new com.alrevia.xyren.client.model.LruCache<Integer, RenderModel>(200);
		transformedModelCache = new com.alrevia.xyren.client.model.LruCache<String, RenderModel>(512);

		for (int i = 0; i < amount; i++) {
			if (definitions[i] == null) {
				definitions[i] = new SpotAnimation();
			}

			definitions[i].idx = i;

			// The alternate flag wins over the 525 flag: the fixed-layout decoder runs only when
			// the alternate decoder is off and 525 data is on.
			if (!RenderSettings.useAltSpotAnimDecoder) {
				if (RenderSettings.use525Data) {
					definitions[i].decodeFixed(byteBuffer);
				} else {
					definitions[i].decode(byteBuffer);
				}
			} else {
				definitions[i].decodeAlternate(byteBuffer);
			}
			definitions[i].buildLights();
		}
		// Applied after the loop so the decoded data cannot overwrite it, which requires the array
		// to reach index 1120.
		definitions[1120].modelId = 26298;
		definitions[1120].animationId = -1;
		definitions[1120].animation = null;

		// Each even id copies entry 249 and each odd id copies entry 250, so both must already be
		// decoded. On first load this needs at least 2908 decoded entries for slot 3007 to exist.
		addVariant(3000, 249, ItemDef.firstVariantColor);
		addVariant(3001, 250, ItemDef.firstVariantColor);
		addVariant(3002, 249, ItemDef.secondVariantColor);
		addVariant(3003, 250, ItemDef.secondVariantColor);
		addVariant(3004, 249, ItemDef.thirdVariantColor);
		addVariant(3005, 250, ItemDef.thirdVariantColor);
		addVariant(3006, 249, ItemDef.fourthVariantColor);
		addVariant(3007, 250, ItemDef.fourthVariantColor);
	}

	/**
	 * The copy keeps the base model, animation and scale but gets one recolour pair and fixed
	 * lighting offsets. getModel adds offsetX 10 to the ambient base and offsetY 100 to the
	 * contrast base.
	 */
	private static void addVariant(int id, int base, int baseColor) {
		definitions[id] = copyOf(base);
		definitions[id].idx = id;
		definitions[id].recolorFrom = new int[] {
				21190
		};
		definitions[id].recolorTo = new int[] {
				baseColor
		};
		definitions[id].offsetX = 10;
		definitions[id].offsetY = 100;
		// Rebuilds lights for the new id, and this replaces the profile list shared by copyOf, so
		// the base entry's list is left as it was.
		definitions[id].buildLights();
	}

	/**
	 * idx, recolour arrays and the cached flag are not copied; the caller sets what it needs.
	 */
	private static SpotAnimation copyOf(int id) {
		SpotAnimation copy = new SpotAnimation();
		SpotAnimation source = definitions[id];
		copy.animationId = source.animationId;

		// Only ids above zero are resolved here, so a source with animationId 0 yields a copy
		// whose animation is null.
		if (copy.animationId > 0) {
			copy.animation = SeqType.sequences[copy.animationId];
		}

		copy.shadowRadius = source.shadowRadius;
		copy.scaleXZ = source.scaleXZ;
		copy.scaleY = source.scaleY;
		copy.heightOffset = source.heightOffset;
		copy.offsetX = source.offsetX;
		copy.offsetY = source.offsetY;
		copy.modelId = source.modelId;
		copy.xyrenLightProfiles = source.xyrenLightProfiles;
		return copy;
	}

	/**
	 * Starts from a copy of any prebuilt profiles for this index, then walks a chain of index
	 * tests to pick one built-in light. lightBone -2 means no bone. Traced example for idx 1901:
	 * colour 5395026, diffuse 0.15 × 1.5 = 0.225, bone 11, intensity 1.75 and ambient 0.4 × 2 =
	 * 0.8. Because that colour matches the test at the end, the profile is inverted and bound to
	 * bone 11.
	 */
	private void buildLights() {
		xyrenLightProfiles = null;
		List<LightProfile> prebuiltProfiles = lightProfilesById.get(idx);
		if (prebuiltProfiles != null) {
			xyrenLightProfiles = new ArrayList<>(prebuiltProfiles);
		}
		int lightBone = -2;
		boolean attachLight = false;
		float diffuse = 0.15f;
		float intensity = 1.0f;
		float ambient = 0.4f;
		int bone = -2;
		int color;
		// Per-id light colour and strength; a colour of -2 adds no built-in light.
		if (idx == 2040) {
			color = -1;
		} else if (idx >= 3000 && idx <= 3007) {
			color = -1;
		} else if (idx >= 3088 && idx < 3092) {
			color = -1;
		} else if (idx == 3113) {
			color = 12804865;
		} else if ((idx >= 458 && idx <= 465) || idx == 2699 || idx == 2700) {
			color = 15790576;
		} else if (idx >= 2701 && idx <= 2712) {
			color = 7113983;
		} else if (idx >= 2713 && idx <= 2727) {
			color = 9687064;
		} else if (idx >= 2728 && idx <= 2741) {
			color = 12804865;
		} else if (idx >= 76 && idx <= 78) {
			color = -1;
		} else if (idx >= 87 && idx <= 89) {
			color = 11220256;
		} else if (idx >= 102 && idx <= 116) {
			color = -1;
		} else if (idx >= 142 && idx <= 154) {
			color = -1;
		} else if (idx >= 167 && idx <= 174) {
			color = -1;
		} else if ((idx >= 177 && idx <= 181) || idx == 187 || idx == 1177) {
			color = 9674776;
		} else if (idx >= 328 && idx <= 331) {
			color = -1;
		} else if ((idx >= 342 && idx <= 345) || (idx >= 1841 && idx <= 1843)) {
			color = -1;
		} else if (idx == 2010 || idx == 2011) {
			color = -1;
			intensity *= (idx == 2010) ? 1.5f : 1.0f;
			diffuse *= 1.5f;
		} else if ((idx < 360 || idx > 369) || idx == 364 || idx == 365) {
			if (idx >= 378 && idx <= 383) {
				color = 5395026;
				diffuse *= 1.5f;
			} else if (idx == 1955 || idx == 1899 || idx == 1900 || idx == 1901) {
				color = 5395026;
				diffuse *= 1.5f;
				if (idx == 1901) {
					lightBone = 11;
					intensity *= 1.75f;
					ambient *= 2.0f;
				}
			} else if ((idx >= 373 && idx <= 391) || idx == 1677) {
				color = -1;
			} else if (idx == 1576 || idx == 1577) {
				color = -1;
				ambient *= 0.5f;
				diffuse *= 2.5f;
				intensity *= 1.5f;
			} else if (idx == 725 || idx == 726 || idx == 738) {
				color = -1;
				diffuse *= 2.0f;
				intensity *= 1.25f;
			} else if (idx == 249 || idx == 250) {
				color = 7858539;
				intensity *= 0.5f;
			} else if (idx == 1066 || idx == 2962) {
				color = 8743913;
				intensity *= 0.5f;
			} else if (idx == 1099) {
				color = 5395026;
				diffuse *= 2.0f;
				intensity *= 0.5f;
			} else if (idx != 1155 && idx != 1154 && (idx < 2677 || idx > 2679)) {
				if (idx == 2624 || idx == 2606 || idx == 2655) {
					color = -1;
				} else if (idx == 2183 || idx == 2189 || idx == 2654 || idx == 2652 || idx == 2653 || idx == 2650) {
					color = -1;
					if (idx == 2653) {
						intensity *= 2.0f;
						diffuse *= 2.0f;
						attachLight = true;
					} else if (idx == 2654) {
						diffuse *= 2.0f;
					} else if (idx == 2650) {
						intensity *= 1.25f;
					}
				} else if (idx == 1627 || idx == 1626 || idx == 1621 || idx == 1625 || idx == 3080 || (idx >= 3084 && idx <= 3086)) {
					color = -1;
					if (idx == 1625 || idx == 3084) {
						lightBone = 6;
						intensity *= 5.0f;
						attachLight = true;
					} else if (idx == 1621 || idx == 3080) {
						// keeps the base intensity
					} else if (idx == 1626 || idx == 3085) {
						if (idx == 1626) {
							color = 9123104;
						} else {
							color = 8743913;
						}
						lightBone = 2;
						intensity *= 2.0f;
					} else if (idx == 1627) {
						color = 9123104;
						intensity *= 2.0f;
					} else if (idx == 3086) {
						color = 8743913;
						intensity *= 2.0f;
					} else {
						intensity *= 2.0f;
					}
				} else if (idx == 444 || idx == 1619 || idx == 1620 || idx == 1622 || idx == 1623 || idx == 1624 || idx == 1638 || (idx >= 3075 && idx < 3088)) {
					color = -1;
					if (idx == 1622 || idx == 3081) {
						lightBone = 3;
						intensity *= 2.0f;
					}
				} else if (idx >= 1196 && idx <= 1198) {
					color = -1;
					lightBone = 0;
					intensity *= 1.25f;
				} else if (idx == 1194) {
					color = -1;
					lightBone = 0;
				} else if (idx == 1207) {
					color = -1;
					lightBone = 0;
				} else if (idx == 1210 || idx == 1211) {
					color = 12804865;
					if (idx == 1210) {
						lightBone = 0;
					}
				} else if (idx == 1463) {
					color = 12804865;
					diffuse *= 1.5f;
				} else if (idx == 537) {
					color = -1;
					lightBone = 255;
					diffuse *= 2.0f;
				} else if (idx == 2282 || idx == 2283) {
					color = 10057693;
				} else if (idx != 2206 && idx != 2207) {
					if (idx == 2399 || idx == 2398) {
						color = -1;
					} else if (idx == 2281 || idx == 2617) {
						color = -1;
						diffuse *= 1.25f;
						intensity *= 2.0f;
					} else if ((idx < 393 || idx > 396) && idx != 2464 && idx != 498) {
						int lightColor = lightColorFor(idx);
						if (lightColor == Integer.MIN_VALUE) {
							// Leaves only the prebuilt profiles, if any; no built-in light is
							// added for this index.
							return;
						}
						color = lightColor;

						// The adjustment blocks from here on are separate if statements, so one
						// index can collect several of them. For example, 753 gets bone 0 here,
						// intensity 1.5 below, then bone 18 and attachLight, ending with colour
						// 5395026 inverted.
						if (idx == 1 || idx == 2465 || idx == 2120 || idx == 2121 ||
								idx == 1617 || idx == 1618 || idx == 2856 ||
								idx == 1002 || idx == 2135 || idx == 2136 ||
								(idx >= 1160 && idx <= 1168) || idx == 134 ||
								idx == 135 || idx == 136 || idx == 2882 ||
								(idx >= 398 && idx <= 401) || idx == 550 || idx == 751 || idx == 752 ||
								idx == 754 || idx == 756 || idx == 758 || idx == 753) {
							lightBone = 0;
						}
						if (idx == 1002 || idx == 1617 || idx == 1618 ||
								idx == 1583 || idx == 1584 ||
								(idx >= 2137 && idx <= 2141 && idx != 2139) ||
								idx == 2104 || idx == 2108 || idx == 1853 || idx == 1854 ||
								idx == 2115 || idx == 457) {
							attachLight = true;
						}
						// Multipliers apply to the running values. For example, 127–129 end at
						// intensity 0.625 with no other change.
						if (idx >= 127 && idx <= 129) {
							intensity *= 0.625f;
						} else if (idx == 2856) {
							intensity *= 1.5f;
						} else if (idx == 1002 || idx == 899 || idx == 2525 || idx == 1847 || idx == 2464) {
							intensity *= 1.25f;
						} else if (idx == 482 || idx == 756 || idx == 753 || idx == 1853 || idx == 1854) {
							intensity *= 1.5f;
						}
						if (idx == 1884 || idx == 1883 || idx == 1885) {
							ambient *= 1.5f;
							diffuse *= 1.5f;
							if (idx == 1885) {
								intensity *= 3.0f;
								diffuse *= 1.5f;
							}
						} else if (idx == 2137 || idx == 2138 || idx == 2140 || idx == 2141) {
							ambient *= 3.0f;
							intensity *= 0.75f;
							diffuse *= 0.25f;
							lightBone = 3;
							attachLight = true;
						} else if (idx == 1350 || idx == 1349) {
							lightBone = 0;
							intensity *= 1.5f;
							diffuse *= 1.5f;
						}
						if (idx == 1834) {
							lightBone = 52;
							intensity *= 6.0f;
							attachLight = true;
						} else if (idx == 2525) {
							lightBone = 10;
						} else if (idx == 278 || idx == 279) {
							lightBone = 119;
							if (idx == 279) {
								lightBone = 81;
							}
							intensity *= 3.0f;
							attachLight = true;
						} else if (idx == 753) {
							lightBone = 18;
							attachLight = true;
						} else if (idx == 1854) {
							lightBone = 0;
						} else if (idx == 2115) {
							lightBone = 11;
						} else if (idx == 1729) {
							lightBone = 3;
						} else if (idx == 457) {
							lightBone = 4;
						} else if (idx == 2104 || idx == 2108) {
							lightBone = 1;
							if (idx == 2104) {
								intensity *= 2.0f;
							}
						} else if (idx == 436) {
							diffuse *= 4.0f;
							ambient *= 0.25f;
							intensity *= 1.25f;
						} else if (idx == 2464) {
							lightBone = 24;
						} else if (idx == 1901) {
							lightBone = 11;
							intensity *= 1.75f;
							ambient *= 2.0f;
						} else if (idx >= 2677 && idx <= 2679) {
							lightBone = 255;
							color = -1;
							diffuse *= 2.0f;
						}
					} else {
						color = 12804865;
						if (idx != 393 && idx != 498 && idx != 394) {
							color = -1;
						}
						if (idx == 2464) {
							color = 12804865;
							intensity *= 1.25f;
							lightBone = 24;
						}
					}
				} else {
					color = 5008639;
				}
			} else {
				color = 12804865;
				if (idx >= 2677) {
					lightBone = 255;
					color = -1;
					diffuse *= 2.0f;
				}
			}
		} else {
			color = -1;
			if (idx == 363 || idx >= 366) {
				intensity *= (idx == 369) ? 2.0f : 1.5f;
				diffuse *= 2.0f;
			}
		}
		// Colour -1 still builds a profile. The constructor gets -1 when a bone is set and -2
		// otherwise. The float named diffuse feeds withFlicker, while ambient and intensity feed
		// withDiffuse.
		if (color != -2) {
			LightProfile profile = new LightProfile(lightBone >= 0 ? -1 : -2).withFastFade(true).withColor(color)
					.withEnabled(true).withScaleColorAlpha(attachLight).withFlicker(diffuse).withMinQuality(3)
					.withDiffuse(ambient, intensity);
			if (color == 5395026) {
				profile.withInvertColor();
			}
			if (lightBone >= 0) {
				profile.withBone(lightBone, 0);
			}
			addLight(profile);
		}
	}

	// Returns Integer.MIN_VALUE for ids that get no built-in light.
	private int lightColorFor(int idx) {
		if (idx == 1 || idx == 2465) {
			return 12804865;
		}
		if (idx == 58) {
			return 12804865;
		}
		if (idx == 2119 || idx == 2122 || idx == 2120 || idx == 2121) {
			return -1;
		}
		if (idx == 1617 || idx == 1618) {
			return 12804865;
		}
		if (idx >= 2856 && idx <= 2858) {
			return 8149830;
		}
		if (idx == 2371 || idx == 2372 || idx == 1010 || idx == 1011) {
			return -1;
		}
		if (idx >= 127 && idx <= 129) {
			return -1;
		}
		if (idx == 2210 || idx == 2211 || idx == 1844) {
			return -1;
		}
		if (idx == 1276 || idx == 1277 || idx == 1278 || idx == 2755) {
			return -1;
		}
		if (idx == 335 || idx == 336 || idx == 409) {
			return 5395026;
		}
		if (idx == 195 || idx == 1100) {
			return -1;
		}
		if (idx == 1583 || idx == 1584) {
			return 5395026;
		}
		if (idx == 1493 || idx == 1494) {
			return -1;
		}
		if (idx == 2882 || idx == 2883 || idx == 2884) {
			return -1;
		}
		if (idx == 1002 || idx == 1013) {
			return -1;
		}
		if (idx == 1999 || idx == 2000 || idx == 2001) {
			return 12804865;
		}
		if (idx == 638) {
			return -1;
		}
		if (idx == 1884 || idx == 1883 || idx == 1885) {
			return 12804865;
		}
		if (idx == 2137 || idx == 2138 || idx == 2140 || idx == 2141) {
			return 12804865;
		}
		if (idx == 2135 || idx == 2136) {
			return -1;
		}
		if (idx == 1847 || idx == 1846) {
			return -1;
		}
		if (idx == 962 || idx == 963 || idx == 899 || idx == 896) {
			return -1;
		}
		if (idx == 2575 || idx == 2576 || idx == 2577) {
			return -1;
		}
		if (idx == 2525) {
			return -1;
		}
		if (idx == 1834) {
			return 5395026;
		}
		if (idx == 2012 || idx == 2013) {
			return -1;
		}
		if (idx == 1350 || idx == 1349) {
			return -1;
		}
		if (idx == 482) {
			return -1;
		}
		if (idx == 1288 || idx == 1289) {
			return 15790576;
		}
		if (idx == 550 || idx == 552 || idx == 555) {
			return -1;
		}
		if (idx == 278 || idx == 279 || idx == 280 || idx == 281) {
			return 15790576;
		}
		if (idx >= 398 && idx <= 401) {
			return -1;
		}
		if (idx == 751 || idx == 752 || idx == 754 || idx == 756 || idx == 758) {
			return -1;
		}
		if (idx == 753) {
			return 5395026;
		}
		if (idx == 1853 || idx == 1854) {
			return 15790576;
		}
		if (idx >= 1160 && idx <= 1168) {
			return 12804865;
		}
		if (idx == 457) {
			return 15790576;
		}
		if (idx == 134 || idx == 135 || idx == 136) {
			return 8743913;
		}
		if (idx == 2115) {
			return 15790576;
		}
		if (idx == 1729) {
			return 15790576;
		}
		if (idx == 2104) {
			return 15790576;
		}
		if (idx == 2108) {
			return -1;
		}
		if (idx == 436) {
			return 15790576;
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * The list is created on first use, so a built-in light is appended after any prebuilt
	 * profiles copied in by buildLights.
	 */
	private void addLight(LightProfile profile) {
		if (xyrenLightProfiles == null) {
			xyrenLightProfiles = new ArrayList<>(1);
		}
		xyrenLightProfiles.add(profile);
	}

	/**
	 * Only the upper bound is checked, and the entry's own animationId is passed to preloadFrame.
	 */
	public static void animate(int gfxId) {
		if (gfxId < definitions.length && definitions[gfxId].animation != null)
			definitions[gfxId].animation.preloadFrame(definitions[gfxId].animationId);
	}

	/**
	 * Fixed layout: model and animation as unsigned shorts, then each scale as a single byte, so
	 * scales run 0–255 with 128 meaning unchanged. Then comes a count byte, all source colours,
	 * and all target colours. An animation of 65535 is treated as none, and a count of 0 leaves
	 * the recolour arrays as they were.
	 */
	private void decodeFixed(ByteReader byteBuffer) {
		modelId = byteBuffer.readUnsignedShort();
		animationId = byteBuffer.readUnsignedShort();
		if (SeqType.sequences != null && animationId != 65535 && animationId != -1) {
			animation = SeqType.sequences[animationId];
		}
		scaleXZ = byteBuffer.readUnsignedByte();
		scaleY = byteBuffer.readUnsignedByte();
		int modificationCount = byteBuffer.readUnsignedByte();
		if (modificationCount != 0) {
			recolorFrom = new int[modificationCount];
			recolorTo = new int[modificationCount];
			for (int i = 0; i < modificationCount; i++) {
				recolorFrom[i] = byteBuffer.readUnsignedShort();
			}

			for (int i = 0; i < modificationCount; i++) {
				recolorTo[i] = byteBuffer.readUnsignedShort();
			}
		}
	}

	/**
	 * Reads the same opcodes and payloads as decode.
	 */
	private void decodeAlternate(ByteReader byteBuffer) {
		do {
			int opcode = byteBuffer.readUnsignedByte();

			if (opcode == 0) {
				return;
			} else if (opcode == 1) {
				modelId = byteBuffer.readUnsignedShort();
			} else if (opcode == 3) {
				modelId = byteBuffer.readInt();
			} else if (opcode == 2) {
				animationId = byteBuffer.readUnsignedShort();
				if (SeqType.sequences != null) {
					animation = SeqType.sequences[animationId];
				}
			} else if (opcode == 4) {
				scaleXZ = byteBuffer.readUnsignedShort();
			} else if (opcode == 5) {
				scaleY = byteBuffer.readUnsignedShort();
			} else if (opcode == 6) {
				heightOffset = byteBuffer.readUnsignedShort();
			} else if (opcode == 7) {
				offsetX = byteBuffer.readUnsignedByte();
			} else if (opcode == 8) {
				offsetY = byteBuffer.readUnsignedByte();
			} else if (opcode == 40) {
				int modificationCount = byteBuffer.readUnsignedByte();
				recolorFrom = new int[modificationCount];
				recolorTo = new int[modificationCount];
				for (int i = 0; i < modificationCount; i++) {
					recolorFrom[i] = byteBuffer.readUnsignedShort();
					recolorTo[i] = byteBuffer.readUnsignedShort();
				}
			} else {
				// An unknown opcode is only logged and no payload is skipped, so reading goes on
				// from the very next byte.
				System.out.println("Error unrecognized spotanim config code: " + opcode);
			}
		} while (true);
	}

	/**
	 * Same as decodeFixed, except the animation is read before the model and the count is an
	 * unsigned short where 65535 means no recolours. The values are written into the existing
	 * recolour arrays.
	 */
	private void decodeFixedReversed(ByteReader byteBuffer) {
		animationId = byteBuffer.readUnsignedShort();
		modelId = byteBuffer.readUnsignedShort();
		if (SeqType.sequences != null && animationId != 65535 && animationId != -1) {
			animation = SeqType.sequences[animationId];
		}
		scaleXZ = byteBuffer.readUnsignedByte();
		scaleY = byteBuffer.readUnsignedByte();
		int modificationCount = byteBuffer.readUnsignedShort();
		if (modificationCount != 65535) {
			for (int i = 0; i < modificationCount; i++) {
				recolorFrom[i] = byteBuffer.readUnsignedShort();
			}

			for (int i = 0; i < modificationCount; i++) {
				recolorTo[i] = byteBuffer.readUnsignedShort();
			}
		}
	}

	/**
	 * Opcode stream ending at 0. Opcode 1 reads a short model id and 3 reads a full int. Opcodes
	 * 4–6 are shorts and 7–8 are bytes, and 40 reads a count then interleaved from/to pairs.
	 */
	private void decode(ByteReader byteBuffer) {
		do {
			int opcode = byteBuffer.readUnsignedByte();

			if (opcode == 0) {
				return;
			} else if (opcode == 1) {
				modelId = byteBuffer.readUnsignedShort();
			} else if (opcode == 3) {
				modelId = byteBuffer.readInt();
			} else if (opcode == 2) {
				animationId = byteBuffer.readUnsignedShort();
				// If sequences are not loaded yet, animationId is set but animation stays null.
				if (SeqType.sequences != null) {
					animation = SeqType.sequences[animationId];
				}
			} else if (opcode == 4) {
				scaleXZ = byteBuffer.readUnsignedShort();
			} else if (opcode == 5) {
				scaleY = byteBuffer.readUnsignedShort();
			} else if (opcode == 6) {
				heightOffset = byteBuffer.readUnsignedShort();
			} else if (opcode == 7) {
				offsetX = byteBuffer.readUnsignedByte();
			} else if (opcode == 8) {
				offsetY = byteBuffer.readUnsignedByte();
			} else if (opcode == 40) {
				int modificationCount = byteBuffer.readUnsignedByte();
				recolorFrom = new int[modificationCount];
				recolorTo = new int[modificationCount];
				for (int i = 0; i < modificationCount; i++) {
					recolorFrom[i] = byteBuffer.readUnsignedShort();
					recolorTo[i] = byteBuffer.readUnsignedShort();
				}
			} else {
				System.out.println("Error unrecognized spotanim config code: " + opcode);
			}
		} while (true);
	}

	/**
	 * Covers 250 and its odd-numbered copies 3001–3007, which share its model. getModel moves
	 * these by (8, -2, -4).
	 */
	public static boolean needsYOffset(int spotAnimationId) {
		return spotAnimationId == 3001 || spotAnimationId == 3003 || spotAnimationId == 3005 || spotAnimationId == 3007 || spotAnimationId == 250 || spotAnimationId == 25 || spotAnimationId == 26
				|| spotAnimationId == 97 || spotAnimationId == 95 || spotAnimationId == 96 || spotAnimationId == 24 || (spotAnimationId >= 18 && spotAnimationId <= 22)
				|| (spotAnimationId >= 1104 && spotAnimationId <= 1110);
	}

	/**
	 * Loads the model by id, then applies recolours, scale, lighting and light profiles in that
	 * order before an optional fixed translation. The same instance is stored and returned on
	 * every later call until the cache is cleared or replaced.
	 */
	public RenderModel getModel() {
		RenderModel cachedModel;
		cachedModel = modelCache.get(idx);
		if (cachedModel != null) {
			return cachedModel;
		}
		RenderModel baseModel = RenderModel.load(modelId, true, true);
		if (baseModel == null) {
			// A model that is not available yet is not cached, so a later call tries the load
			// again.
			return null;
		}
		if (recolorFrom != null) {
			for (int i = 0; i < recolorFrom.length; i++) {
				// A source colour of 0 is skipped.
				if (recolorFrom[i] != 0) {
					baseModel.recolor(recolorFrom[i], recolorTo[i]);
				}
			}
		}
		if (scaleXZ != 128 || scaleY != 128) {
			// The horizontal scale is passed for both of the first two axes. The step is skipped
			// when both scales are 128.
			baseModel.scale(scaleXZ, scaleXZ, scaleY);
		}
		baseModel.light(RenderSettings.getAmbientBase() + offsetX, RenderSettings.getContrastBase() + offsetY, -90, -580, -90, true);
		baseModel.commitLighting();
		baseModel.setLightProfiles(xyrenLightProfiles);
		if (needsYOffset(idx)) {
			baseModel.translate(8, -2, -4);
		} else if (idx == 1116 || idx == 1111) {
			baseModel.translate(-2, -2, -22);
		}
		modelCache.add(idx, baseModel);
		return baseModel;
	}

	/**
	 * The parameters shadow the lighting offset fields. The key joins idx and all four arguments
	 * as text, so each distinct combination gets its own cached copy built from the base model.
	 */
	public RenderModel getTransformedModel(int orientation, int offsetX, int offsetY, int offsetZ) {
		if (transformedModelCache == null) {
			// Created lazily here, unlike modelCache, which getModel still needs from a prior
			// reload.
			transformedModelCache = new com.alrevia.xyren.client.model.LruCache<String, RenderModel>(512);
		}
		String cacheKey = idx + "," + orientation + "," + offsetX + "," + offsetY + "," + offsetZ;
		RenderModel transformedModel = transformedModelCache.get(cacheKey);
		if (transformedModel != null) {
			return transformedModel;
		}
		RenderModel sourceModel = getModel();
		if (sourceModel == null) {
			return null;
		}
		RenderModel rotatedModel = new RenderModel(true, false, AnimationFrame.isEmptyFrame(orientation), false, sourceModel, 10);
		// Translation is skipped when all three offsets are zero.
		if (offsetX != 0 || offsetY != 0 || offsetZ != 0) {
			rotatedModel.translate(offsetX, offsetY, offsetZ);
		}
		transformedModelCache.add(cacheKey, rotatedModel);
		return rotatedModel;
	}

	/**
	 * An integer key from the same inputs as the string key in getTransformedModel. Different
	 * inputs can give the same value, because the hash wraps on overflow. Example: idx 5 with all
	 * zeros hashes to 5 × 31^4 = 4617605, and the XOR gives 1346794885.
	 */
	public int transformKey(int orientation, int offsetX, int offsetY, int offsetZ) {
		return 0x50000000 ^ hashTransform(orientation, offsetX, offsetY, offsetZ);
	}

	/**
	 * Polynomial hash with multiplier 31, seeded with idx and folded over the four arguments in
	 * order.
	 */
	private int hashTransform(int orientation, int offsetX, int offsetY, int offsetZ) {
		int hash = idx;
		hash = 31 * hash + orientation;
		hash = 31 * hash + offsetX;
		hash = 31 * hash + offsetY;
		hash = 31 * hash + offsetZ;
		return hash;
	}

	/**
	 * Instances are created only by the load methods and copyOf.
	 */
	private SpotAnimation() {
	}

	/**
	 * Each cache is cleared only if it exists. The next getModel or getTransformedModel call
	 * rebuilds the model from the current definition fields.
	 */
	public static void clearCaches() {
		if (modelCache != null) {
			modelCache.clear();
		}
		if (transformedModelCache != null) {
			transformedModelCache.clear();
		}
	}
}
