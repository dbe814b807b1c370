/*
 * Holds per-texture rendering attributes decoded from the "texture.dat" entry of a StreamLoader
 * into the static defs array. load reads that data column by column: one presence byte for every
 * id, then each attribute in turn for only the ids that were present, so the read order in load
 * must match the file exactly. After the file data it installs fixed entries 1423 to 1428, passes
 * "texture.native" to GlArrayHandles, and extends the isAlias flags beyond 1428 through
 * GlArrayHandles.remapIndex. isAlias takes its length from TextureBase.size() during class
 * initialization, so TextureBase.init must run before this class is first used.
 */
package com.alrevia.xyren.client.model.texture;

import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.net.ByteReader;
import com.alrevia.xyren.client.render.terrain.GlArrayHandles;

public class TextureDef {

	/**
	 * Fields appear in the same order load reads their columns, so the output can be checked
	 * against the file layout; the labels are fixed strings, not the field names.
	 */
	@Override
	public String toString() {
		return "TextureDef [transparentTexture=" + transparent + ", aBoolean1204=" + wrapU + ", aBoolean1205=" + wrapV
				+ ", aByte1217=" + blendMode + ", aByte1225=" + colorR + ", aByte1214="
				+ colorG + ", aByte1213=" + colorB + ", aShort1221=" + nativeIndex + ", aByte1211=" + minFilter
				+ ", aByte1203=" + magFilter + ", aBoolean1222=" + clamped + ", aBoolean1216="
				+ alphaTested + ", aByte1207=" + mipLevels + ", aBoolean1212=" + doubleSided + ", aBoolean1210="
				+ noMipmaps + ", aBoolean1215=" + linearFiltering + ", anInt1202=" + animSpeed
				+ ", anInt1206=" + sortOrder + ", anInt1226=" + variant + "]";
	}

	/**
	 * Read from the first attribute column, and forced true on the fixed ids 1423 to 1428.
	 */
	public boolean transparent;

	public boolean wrapU;

	public boolean wrapV;

	/**
	 * Read with readByte, so it holds the stored byte as a signed value from -128 to 127.
	 */
	public byte blendMode;

	/**
	 * Read signed, so a file byte 200 is held as -56, and colorR & 0xFF gives back 200; colorG and
	 * colorB are read the same way.
	 */
	public byte colorR;

	public byte colorG;

	public byte colorB;

	/**
	 * Read as an unsigned short and then cast, so values above 32767 turn negative: 40000 is held
	 * as -25536, and masking with 0xFFFF recovers 40000.
	 */
	public short nativeIndex;

	public byte minFilter;

	public byte magFilter;

	public boolean clamped;

	public boolean alphaTested;

	public byte mipLevels;

	public boolean doubleSided;

	public boolean noMipmaps;

	public boolean linearFiltering;

	/**
	 * Unsigned byte, 0 to 255, unlike the signed byte fields above.
	 */
	public int animSpeed;

	/**
	 * The only four-byte column, read as a signed int.
	 */
	public int sortOrder;

	/**
	 * Unsigned byte; stays 0 by default and is set to 2 on the fixed id 1427.
	 */
	public int variant;

	/**
	 * Indexed by texture id and null before load and after unload; ids whose presence byte was not
	 * 1 stay null.
	 */
	public static TextureDef[] defs;

	/**
	 * The static block below writes indexes up to 970, so TextureBase.size() must be at least 971
	 * here or class initialization fails with ArrayIndexOutOfBoundsException.
	 */
	public static boolean[] isAlias = new boolean[TextureBase.size()];

	static {
		// A fixed set of ids starts true and all others false; load later rewrites only indexes
		// from 1429 upward, so these entries keep their values.
		isAlias[4] = true;
		isAlias[20] = true;
		isAlias[36] = true;
		isAlias[39] = true;
		isAlias[43] = true;
		isAlias[51] = true;
		isAlias[56] = true;
		isAlias[57] = true;
		isAlias[58] = true;
		isAlias[59] = true;
		isAlias[60] = true;
		isAlias[65] = true;
		isAlias[68] = true;
		isAlias[69] = true;
		isAlias[71] = true;
		isAlias[74] = true;
		isAlias[75] = true;
		isAlias[76] = true;
		isAlias[77] = true;
		isAlias[78] = true;
		isAlias[81] = true;
		isAlias[82] = true;
		isAlias[86] = true;
		isAlias[87] = true;
		isAlias[88] = true;
		isAlias[89] = true;
		isAlias[90] = true;
		isAlias[91] = true;
		isAlias[93] = true;
		isAlias[94] = true;
		isAlias[95] = true;
		isAlias[97] = true;
		isAlias[100] = true;
		isAlias[106] = true;
		isAlias[107] = true;
		isAlias[108] = true;
		isAlias[109] = true;
		isAlias[110] = true;
		isAlias[111] = true;
		isAlias[113] = true;
		isAlias[114] = true;
		isAlias[115] = true;
		isAlias[116] = true;
		isAlias[117] = true;
		isAlias[118] = true;
		isAlias[119] = true;
		isAlias[120] = true;
		isAlias[121] = true;
		isAlias[122] = true;
		isAlias[123] = true;
		isAlias[124] = true;
		isAlias[125] = true;
		isAlias[127] = true;
		isAlias[131] = true;
		isAlias[133] = true;
		isAlias[134] = true;
		isAlias[135] = true;
		isAlias[136] = true;
		isAlias[138] = true;
		isAlias[139] = true;
		isAlias[140] = true;
		isAlias[141] = true;
		isAlias[142] = true;
		isAlias[143] = true;
		isAlias[145] = true;
		isAlias[146] = true;
		isAlias[147] = true;
		isAlias[148] = true;
		isAlias[149] = true;
		isAlias[150] = true;
		isAlias[151] = true;
		isAlias[153] = true;
		isAlias[155] = true;
		isAlias[156] = true;
		isAlias[157] = true;
		isAlias[158] = true;
		isAlias[159] = true;
		isAlias[163] = true;
		isAlias[164] = true;
		isAlias[166] = true;
		isAlias[167] = true;
		isAlias[169] = true;
		isAlias[170] = true;
		isAlias[171] = true;
		isAlias[172] = true;
		isAlias[175] = true;
		isAlias[176] = true;
		isAlias[177] = true;
		isAlias[178] = true;
		isAlias[179] = true;
		isAlias[180] = true;
		isAlias[182] = true;
		isAlias[183] = true;
		isAlias[184] = true;
		isAlias[185] = true;
		isAlias[186] = true;
		isAlias[187] = true;
		isAlias[188] = true;
		isAlias[189] = true;
		isAlias[190] = true;
		isAlias[191] = true;
		isAlias[192] = true;
		isAlias[195] = true;
		isAlias[196] = true;
		isAlias[198] = true;
		isAlias[199] = true;
		isAlias[200] = true;
		isAlias[201] = true;
		isAlias[202] = true;
		isAlias[203] = true;
		isAlias[204] = true;
		isAlias[205] = true;
		isAlias[206] = true;
		isAlias[207] = true;
		isAlias[208] = true;
		isAlias[212] = true;
		isAlias[213] = true;
		isAlias[214] = true;
		isAlias[215] = true;
		isAlias[216] = true;
		isAlias[217] = true;
		isAlias[218] = true;
		isAlias[220] = true;
		isAlias[221] = true;
		isAlias[223] = true;
		isAlias[224] = true;
		isAlias[226] = true;
		isAlias[227] = true;
		isAlias[228] = true;
		isAlias[229] = true;
		isAlias[230] = true;
		isAlias[231] = true;
		isAlias[232] = true;
		isAlias[233] = true;
		isAlias[234] = true;
		isAlias[235] = true;
		isAlias[236] = true;
		isAlias[237] = true;
		isAlias[238] = true;
		isAlias[239] = true;
		isAlias[240] = true;
		isAlias[241] = true;
		isAlias[242] = true;
		isAlias[243] = true;
		isAlias[244] = true;
		isAlias[245] = true;
		isAlias[246] = true;
		isAlias[247] = true;
		isAlias[248] = true;
		isAlias[249] = true;
		isAlias[250] = true;
		isAlias[251] = true;
		isAlias[252] = true;
		isAlias[253] = true;
		isAlias[254] = true;
		isAlias[255] = true;
		isAlias[256] = true;
		isAlias[257] = true;
		isAlias[258] = true;
		isAlias[259] = true;
		isAlias[260] = true;
		isAlias[261] = true;
		isAlias[262] = true;
		isAlias[263] = true;
		isAlias[264] = true;
		isAlias[265] = true;
		isAlias[266] = true;
		isAlias[267] = true;
		isAlias[268] = true;
		isAlias[269] = true;
		isAlias[270] = true;
		isAlias[271] = true;
		isAlias[272] = true;
		isAlias[273] = true;
		isAlias[275] = true;
		isAlias[277] = true;
		isAlias[278] = true;
		isAlias[279] = true;
		isAlias[280] = true;
		isAlias[281] = true;
		isAlias[282] = true;
		isAlias[284] = true;
		isAlias[285] = true;
		isAlias[286] = true;
		isAlias[287] = true;
		isAlias[288] = true;
		isAlias[289] = true;
		isAlias[290] = true;
		isAlias[291] = true;
		isAlias[292] = true;
		isAlias[293] = true;
		isAlias[294] = true;
		isAlias[295] = true;
		isAlias[296] = true;
		isAlias[297] = true;
		isAlias[298] = true;
		isAlias[299] = true;
		isAlias[302] = true;
		isAlias[303] = true;
		isAlias[304] = true;
		isAlias[305] = true;
		isAlias[306] = true;
		isAlias[307] = true;
		isAlias[308] = true;
		isAlias[310] = true;
		isAlias[311] = true;
		isAlias[313] = true;
		isAlias[314] = true;
		isAlias[315] = true;
		isAlias[316] = true;
		isAlias[317] = true;
		isAlias[318] = true;
		isAlias[319] = true;
		isAlias[320] = true;
		isAlias[321] = true;
		isAlias[322] = true;
		isAlias[324] = true;
		isAlias[325] = true;
		isAlias[326] = true;
		isAlias[327] = true;
		isAlias[329] = true;
		isAlias[330] = true;
		isAlias[331] = true;
		isAlias[332] = true;
		isAlias[334] = true;
		isAlias[337] = true;
		isAlias[338] = true;
		isAlias[339] = true;
		isAlias[340] = true;
		isAlias[341] = true;
		isAlias[342] = true;
		isAlias[343] = true;
		isAlias[344] = true;
		isAlias[345] = true;
		isAlias[346] = true;
		isAlias[347] = true;
		isAlias[349] = true;
		isAlias[350] = true;
		isAlias[351] = true;
		isAlias[353] = true;
		isAlias[354] = true;
		isAlias[356] = true;
		isAlias[357] = true;
		isAlias[358] = true;
		isAlias[359] = true;
		isAlias[361] = true;
		isAlias[362] = true;
		isAlias[363] = true;
		isAlias[364] = true;
		isAlias[365] = true;
		isAlias[367] = true;
		isAlias[368] = true;
		isAlias[369] = true;
		isAlias[370] = true;
		isAlias[371] = true;
		isAlias[372] = true;
		isAlias[373] = true;
		isAlias[374] = true;
		isAlias[375] = true;
		isAlias[377] = true;
		isAlias[378] = true;
		isAlias[379] = true;
		isAlias[381] = true;
		isAlias[382] = true;
		isAlias[383] = true;
		isAlias[385] = true;
		isAlias[386] = true;
		isAlias[387] = true;
		isAlias[389] = true;
		isAlias[390] = true;
		isAlias[391] = true;
		isAlias[392] = true;
		isAlias[393] = true;
		isAlias[394] = true;
		isAlias[396] = true;
		isAlias[397] = true;
		isAlias[398] = true;
		isAlias[401] = true;
		isAlias[402] = true;
		isAlias[403] = true;
		isAlias[404] = true;
		isAlias[405] = true;
		isAlias[406] = true;
		isAlias[407] = true;
		isAlias[410] = true;
		isAlias[411] = true;
		isAlias[412] = true;
		isAlias[413] = true;
		isAlias[414] = true;
		isAlias[417] = true;
		isAlias[419] = true;
		isAlias[420] = true;
		isAlias[421] = true;
		isAlias[426] = true;
		isAlias[427] = true;
		isAlias[428] = true;
		isAlias[430] = true;
		isAlias[431] = true;
		isAlias[432] = true;
		isAlias[433] = true;
		isAlias[434] = true;
		isAlias[435] = true;
		isAlias[436] = true;
		isAlias[437] = true;
		isAlias[438] = true;
		isAlias[439] = true;
		isAlias[440] = true;
		isAlias[442] = true;
		isAlias[443] = true;
		isAlias[444] = true;
		isAlias[445] = true;
		isAlias[446] = true;
		isAlias[447] = true;
		isAlias[448] = true;
		isAlias[449] = true;
		isAlias[450] = true;
		isAlias[451] = true;
		isAlias[452] = true;
		isAlias[453] = true;
		isAlias[454] = true;
		isAlias[456] = true;
		isAlias[458] = true;
		isAlias[459] = true;
		isAlias[460] = true;
		isAlias[461] = true;
		isAlias[464] = true;
		isAlias[465] = true;
		isAlias[466] = true;
		isAlias[467] = true;
		isAlias[468] = true;
		isAlias[469] = true;
		isAlias[470] = true;
		isAlias[471] = true;
		isAlias[472] = true;
		isAlias[473] = true;
		isAlias[474] = true;
		isAlias[475] = true;
		isAlias[476] = true;
		isAlias[477] = true;
		isAlias[478] = true;
		isAlias[479] = true;
		isAlias[480] = true;
		isAlias[481] = true;
		isAlias[482] = true;
		isAlias[483] = true;
		isAlias[484] = true;
		isAlias[485] = true;
		isAlias[486] = true;
		isAlias[487] = true;
		isAlias[488] = true;
		isAlias[489] = true;
		isAlias[490] = true;
		isAlias[525] = true;
		isAlias[527] = true;
		isAlias[528] = true;
		isAlias[529] = true;
		isAlias[530] = true;
		isAlias[531] = true;
		isAlias[532] = true;
		isAlias[534] = true;
		isAlias[536] = true;
		isAlias[537] = true;
		isAlias[538] = true;
		isAlias[539] = true;
		isAlias[541] = true;
		isAlias[542] = true;
		isAlias[543] = true;
		isAlias[544] = true;
		isAlias[548] = true;
		isAlias[549] = true;
		isAlias[550] = true;
		isAlias[552] = true;
		isAlias[553] = true;
		isAlias[554] = true;
		isAlias[555] = true;
		isAlias[556] = true;
		isAlias[557] = true;
		isAlias[558] = true;
		isAlias[559] = true;
		isAlias[560] = true;
		isAlias[561] = true;
		isAlias[562] = true;
		isAlias[563] = true;
		isAlias[565] = true;
		isAlias[567] = true;
		isAlias[568] = true;
		isAlias[569] = true;
		isAlias[570] = true;
		isAlias[571] = true;
		isAlias[572] = true;
		isAlias[573] = true;
		isAlias[574] = true;
		isAlias[575] = true;
		isAlias[576] = true;
		isAlias[577] = true;
		isAlias[578] = true;
		isAlias[579] = true;
		isAlias[580] = true;
		isAlias[581] = true;
		isAlias[582] = true;
		isAlias[583] = true;
		isAlias[584] = true;
		isAlias[585] = true;
		isAlias[586] = true;
		isAlias[587] = true;
		isAlias[588] = true;
		isAlias[589] = true;
		isAlias[590] = true;
		isAlias[591] = true;
		isAlias[592] = true;
		isAlias[634] = true;
		isAlias[635] = true;
		isAlias[636] = true;
		isAlias[646] = true;
		isAlias[647] = true;
		isAlias[648] = true;
		isAlias[649] = true;
		isAlias[653] = true;
		isAlias[654] = true;
		isAlias[655] = true;
		isAlias[656] = true;
		isAlias[657] = true;
		isAlias[658] = true;
		isAlias[659] = true;
		isAlias[660] = true;
		isAlias[661] = true;
		isAlias[662] = true;
		isAlias[663] = true;
		isAlias[664] = true;
		isAlias[665] = true;
		isAlias[666] = true;
		isAlias[667] = true;
		isAlias[672] = true;
		isAlias[673] = true;
		isAlias[674] = true;
		isAlias[676] = true;
		isAlias[677] = true;
		isAlias[679] = true;
		isAlias[680] = true;
		isAlias[688] = true;
		isAlias[689] = true;
		isAlias[691] = true;
		isAlias[692] = true;
		isAlias[697] = true;
		isAlias[702] = true;
		isAlias[703] = true;
		isAlias[704] = true;
		isAlias[705] = true;
		isAlias[706] = true;
		isAlias[707] = true;
		isAlias[708] = true;
		isAlias[709] = true;
		isAlias[711] = true;
		isAlias[715] = true;
		isAlias[716] = true;
		isAlias[717] = true;
		isAlias[718] = true;
		isAlias[719] = true;
		isAlias[720] = true;
		isAlias[721] = true;
		isAlias[722] = true;
		isAlias[723] = true;
		isAlias[732] = true;
		isAlias[733] = true;
		isAlias[734] = true;
		isAlias[735] = true;
		isAlias[736] = true;
		isAlias[740] = true;
		isAlias[742] = true;
		isAlias[744] = true;
		isAlias[766] = true;
		isAlias[795] = true;
		isAlias[796] = true;
		isAlias[799] = true;
		isAlias[805] = true;
		isAlias[806] = true;
		isAlias[810] = true;
		isAlias[811] = true;
		isAlias[812] = true;
		isAlias[813] = true;
		isAlias[814] = true;
		isAlias[815] = true;
		isAlias[816] = true;
		isAlias[817] = true;
		isAlias[819] = true;
		isAlias[820] = true;
		isAlias[827] = true;
		isAlias[828] = true;
		isAlias[829] = true;
		isAlias[830] = true;
		isAlias[834] = true;
		isAlias[836] = true;
		isAlias[849] = true;
		isAlias[850] = true;
		isAlias[853] = true;
		isAlias[856] = true;
		isAlias[858] = true;
		isAlias[860] = true;
		isAlias[867] = true;
		isAlias[868] = true;
		isAlias[869] = true;
		isAlias[871] = true;
		isAlias[872] = true;
		isAlias[873] = true;
		isAlias[875] = true;
		isAlias[887] = true;
		isAlias[900] = true;
		isAlias[914] = true;
		isAlias[921] = true;
		isAlias[924] = true;
		isAlias[970] = true;
	}

	public static void load(StreamLoader loader) {
		// The whole entry is taken as one byte array and parsed from its start.
		final byte[] bs = loader.getByName("texture.dat");

		final ByteReader stream = new ByteReader(bs);

		// The first two bytes give how many ids the file describes; every later column has one
		// entry per present id among them.
		final int count = stream.readUnsignedShort();

		// At least 2048 slots, so the fixed ids below always fit even when the file describes
		// fewer; with count 0 every loop is skipped and only the fixed entries are set.
		defs = new TextureDef[Math.max(2048, count)];

		for (int i = 0; i != count; i++) {
			// Presence column of exactly count bytes: only a value of 1 creates a definition, and
			// such ids alone are read in each later column; with count 3 and bytes 1, 0, 1, every
			// later column holds two entries, for ids 0 and 2.
			if (stream.readUnsignedByte() == 1) {
				defs[i] = new TextureDef();
			}
		}

		for (int i = 0; i != count; i++) {
			if (defs[i] != null) {
				// Boolean columns take one byte per present id and treat only 1 as true, so a
				// stored 2 reads as false.
				defs[i].transparent = (stream.readUnsignedByte() == 1);
			}
		}

		for (int i = 0; i != count; i++) {
			if (defs[i] != null) {
				defs[i].wrapU = stream.readUnsignedByte() == 1;
			}
		}

		for (int i = 0; i != count; i++) {
			if (defs[i] != null) {
				defs[i].wrapV = stream.readUnsignedByte() == 1;
			}
		}

		for (int i = 0; i != count; i++) {
			if (defs[i] != null) {
				// Signed byte columns such as this one keep the raw byte; the narrowing cast to
				// byte is not needed because readByte already returns one.
				defs[i].blendMode = stream.readByte();
			}
		}

		for (int i = 0; i != count; i++) {
			if (defs[i] != null) {
				defs[i].colorR = stream.readByte();
			}
		}

		for (int i = 0; i != count; i++) {
			if (defs[i] != null) {
				defs[i].colorG = stream.readByte();
			}
		}

		for (int i = 0; i != count; i++) {
			if (defs[i] != null) {
				defs[i].colorB = stream.readByte();
			}
		}

		for (int i = 0; i != count; i++) {
			if (defs[i] != null) {
				// Two bytes per present id; the column length here must be right, because any size
				// mismatch shifts every later column onto the wrong bytes.
				defs[i].nativeIndex = (short) stream.readUnsignedShort();
			}
		}

		for (int i = 0; i != count; i++) {
			if (defs[i] != null) {
				defs[i].minFilter = stream.readByte();
			}
		}

		for (int i = 0; i != count; i++) {
			if (defs[i] != null) {
				defs[i].magFilter = stream.readByte();
			}
		}

		for (int i = 0; i != count; i++) {
			if (defs[i] != null) {
				defs[i].clamped = stream.readUnsignedByte() == 1;
			}
		}

		for (int i = 0; i != count; i++) {
			if (defs[i] != null) {
				defs[i].alphaTested = stream.readUnsignedByte() == 1;
			}
		}

		for (int i = 0; i != count; i++) {
			if (defs[i] != null) {
				defs[i].mipLevels = stream.readByte();
			}
		}

		for (int i = 0; i != count; i++) {
			if (defs[i] != null) {
				defs[i].doubleSided = stream.readUnsignedByte() == 1;
			}
		}

		for (int i = 0; i != count; i++) {
			if (defs[i] != null) {
				defs[i].noMipmaps = stream.readUnsignedByte() == 1;
			}
		}

		for (int i = 0; i != count; i++) {
			if (defs[i] != null) {
				defs[i].linearFiltering = stream.readUnsignedByte() == 1;
			}
		}

		for (int i = 0; i != count; i++) {
			if (defs[i] != null) {
				// Unsigned byte column, so this value lies in 0 to 255.
				defs[i].animSpeed = stream.readUnsignedByte();
			}
		}

		for (int i = 0; i != count; i++) {
			if (defs[i] != null) {
				// Four bytes per present id, so this column is four times as long as the byte
				// columns before it.
				defs[i].sortOrder = stream.readInt();
			}
		}

		for (int i = 0; i != count; i++) {
			if (defs[i] != null) {
				// Last column read from the file; nothing after it is parsed from this stream.
				defs[i].variant = stream.readUnsignedByte();
			}
		}

		{
			// The fixed definitions are created after the file data, so they replace whatever the
			// file put at these ids; each is transparent, with every other field at its default of
			// false or zero.
			final TextureDef def = new TextureDef();

			def.transparent = true;
			defs[1423] = def;
		}
		{
			final TextureDef def = new TextureDef();

			def.transparent = true;
			defs[1424] = def;
		}
		
		// Covers 1425 to 1428 inclusive; only 1427 differs, with variant 2.
		for (int i = 1425; i <= 1428; i++) {
			final TextureDef def = new TextureDef();

			def.transparent = true;
			if (i == 1427) {
				def.variant = 2;
			}
			defs[i] = def;
		}

		// Runs before the alias pass, so remapIndex below is only called after "texture.native"
		// has been handed to GlArrayHandles.
		GlArrayHandles.loadMaterials(loader.getByName("texture.native"));

		// textures past the fixed table take the flag of the texture they remap to
		for (int i = 1429; i < isAlias.length; i++) {
			// Ids are visited upward, so a remap to a lower id already visited in this pass sees
			// its new flag, while a remap to a higher id sees the value it had before this pass;
			// when isAlias has 1429 entries or fewer the loop does nothing.
			int mapped = GlArrayHandles.remapIndex(i);
			// If remapIndex(1500) returns 36, the flag becomes isAlias[36], which the static block
			// set true; an id that maps to itself, or to an index at or past the array length,
			// becomes false.
			isAlias[i] = mapped != i && mapped < isAlias.length && isAlias[mapped];
		}
	}

	public static void unload() {
		// Clears only the definitions; isAlias keeps its values and this method does not change
		// the data passed to GlArrayHandles.
		defs = null;
	}
}
