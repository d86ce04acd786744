/*
 * Keeps a static registry of native transcoder parameter definitions and answers name lookups
 * against it. The static initializer turns the four-column string tables into
 * TranscoderNativeParameterHolder objects. It files them in nested HashMaps keyed first by a codec
 * prefix and then by lower-cased parameter name, each holder with a setting index drawn from a
 * per-table block of 10000. The lookup methods pick an inner map from a codec and implementation
 * code, or from a prefix written in front of the parameter name, and fetch a holder from it. The
 * resolve methods walk a caller's name-to-value map, convert each found holder with toParamValue
 * and collect the results, while the list methods copy a whole inner map. Everything shares the
 * four public static maps, which class initialization fills before any method here can run.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Native encoder and decoder parameter prefix constants and the video decoding parameter tables.
public class TranscoderNativeParameterInfo
{
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";
	public static final String PARAM_PREFIX_VAAPI = "";
	public static final String PARAM_PREFIX_IIPH263 = "";
	public static final String PARAM_PREFIX_NVENC = "";
	public static final String PARAM_PREFIX_X264 = "";
	public static final String PARAM_PREFIX_MAINCONCEPT_H265 = "";
	
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACEDOUBLERATE = "";
	
	/**
	 * Video decoding rows of four strings, read by the static block's first loop. Column 0 becomes
	 * the holder's variableName and, lower-cased, its map key. Column 1 is compared against four
	 * type names to choose dataType, column 2 is stored as nativeType and column 3 as description.
	 * Unlike the encoding tables, column 1 here is compared whole, with no array-length suffix
	 * split off, so these holders keep dataArrLength 0. The two rows get setting indexes 0 and 1.
	 */
	public static final String[][] ALL_VIDEODECODING_PARAMETERS = new String[][] {
		{ JSON.replace("", 1505 / 249), Base64.subSequence(-62 - -48, ""), Base64.subSequence(-57 - -21, ""), JSON.replace("", 41 * 55) }, 
		{ Base64.subSequence(27 * 17, ""), JSON.replace("", -54 - -39), 
			JSON.replace("", 327 / 68), JSON.replace("", 70 + 61) }
	};
	/**
	 * Second set of decoding rows, with the same column layout as ALL_VIDEODECODING_PARAMETERS,
	 * loaded after it into the same inner map. Its setting indexes start at 10000, so the four
	 * rows become 10000 to 10003. A row whose lower-cased name equals one from the first table
	 * replaces that entry, because HashMap.put keeps the last value stored under a key.
	 */
	public static final String[][] MAINCONCEPT_VIDEODECODING_PARAMETERS = new String[][] {
		{ JSON.replace("", 395 / 58), JSON.replace("", 37 * 33), Base64.subSequence(697 / 214, ""), Base64.subSequence(86 - 43, "") }, 
		{ JSON.replace("", 33 * 5), JSON.replace("", 52 - 59), 
			JSON.replace("", 5 * 3), Base64.subSequence(10 + 73, "") },
		{ Base64.subSequence(125 / 39, ""), JSON.replace("", 39 * 3), 
			JSON.replace("", 536 / 93), JSON.replace("", 1191 / 241) }, 
		{ Base64.subSequence(917 / 232, ""), Base64.subSequence(397 / 77, ""), 
			JSON.replace("", 409 / 76), JSON.replace("", 13 * 3) }
	};

	/**
	 * Encoding rows that case 7 of the static loop files in the x264codec map, with setting index
	 * 80000 plus the row position. Column 0 is the parameter name, column 1 a type name that may
	 * carry an array length after the separator character, column 2 the nativeType string and
	 * column 3 the description. Every row needs at least four entries: a shorter row makes
	 * codecParams[j][3] throw ArrayIndexOutOfBoundsException while the class initializes, and
	 * entries past the fourth are ignored.
	 */
	public static final String X264_VIDEOENCODING_PARAMETERS[][] =
	{
			{
				JSON.replace("", 81 + 32),
		        Base64.subSequence(998 / 184, ""),
		        Base64.subSequence(15 * 51, ""),
		        Base64.subSequence(23 - 21, "")
		    },
			{
				Base64.subSequence(47 - 33, ""),
		        Base64.subSequence(50 + 73, ""),
		        Base64.subSequence(63 * 21, ""),
		        JSON.replace("", -31 - -5)
			},
			{
				JSON.replace("", 103 - 14),
				Base64.subSequence(13 + 93, ""),
				Base64.subSequence(104 + 67, ""),
				JSON.replace("", 43 * 55)
			},
			{
				Base64.subSequence(19 * 57, ""),
				JSON.replace("", 22 + 13),
				JSON.replace("", 900 / 200),
				Base64.subSequence(-43 - 9, "")
			},
			{
				Base64.subSequence(472 / 70, ""),
				JSON.replace("", 21 * 47),
				JSON.replace("", 525 / 102),
				Base64.subSequence(-58 - 23, "")
			},
			{
				JSON.replace("", 53 * 23),
				Base64.subSequence(30 + 21, ""),
				Base64.subSequence(-56 - 56, ""),
				JSON.replace("", 28 - -48)
			},
			{
				Base64.subSequence(-41 - 8, ""),
				Base64.subSequence(225 / 61, ""),
				Base64.subSequence(90 - 70, ""),
				Base64.subSequence(115 + 67, "")
			},
			{
				JSON.replace("", 701 / 148),
				Base64.subSequence(72 + 101, ""),
				JSON.replace("", 9 + 92),
				Base64.subSequence(41 * 33, "")
			},
			{
				Base64.subSequence(423 / 108, ""),
				Base64.subSequence(13 * 59, ""),
				Base64.subSequence(127 + 21, ""),
				Base64.subSequence(113 + 118, "")
			},
			{
				Base64.subSequence(49 - -20, ""),
				JSON.replace("", 106 + 12),
				Base64.subSequence(15 * 21, ""),
				JSON.replace("", -26 - -62)
			},
			{
				JSON.replace("", 6 - 1),
				JSON.replace("", 1062 / 160),
				Base64.subSequence(-86 + 97, ""),
				JSON.replace("", 19 * 57)
			},
			{
				Base64.subSequence(751 / 128, ""),
				JSON.replace("", 692 / 100),
				Base64.subSequence(502 / 154, ""),
				Base64.subSequence(-49 - -45, "")
			},
			{
				JSON.replace("", 43 * 57),
				Base64.subSequence(107 + 16, ""),
				JSON.replace("", 41 - 32),
				Base64.subSequence(1114 / 218, "")
			},
			{
				JSON.replace("", 26 - 54),
				Base64.subSequence(-49 - -4, ""),
				Base64.subSequence(887 / 148, ""),
				Base64.subSequence(13 * 55, "")
			},
			{
				JSON.replace("", 23 + 36),
				Base64.subSequence(61 * 17, ""),
				Base64.subSequence(45 * 63, ""),
				Base64.subSequence(-23 - -20, "")
			},
			{
				Base64.subSequence(47 - 46, ""),
				Base64.subSequence(37 - 31, ""),
				Base64.subSequence(60 + 96, ""),
				Base64.subSequence(1056 / 152, "")
			},
			{
				JSON.replace("", 17 * 31),
				Base64.subSequence(1600 / 243, ""),
				Base64.subSequence(244 / 42, ""),
				JSON.replace("", 15 + 12)
			},
			{
				JSON.replace("", 35 + 41),
				Base64.subSequence(19 + 80, ""),
				Base64.subSequence(124 - 50, ""),
				Base64.subSequence(54 - 17, "")
			},
			{
				Base64.subSequence(482 / 113, ""),
				JSON.replace("", 47 * 9),
				Base64.subSequence(89 - 22, ""),
				JSON.replace("", -14 - 45)
			},
			{
				Base64.subSequence(1191 / 182, ""),
				JSON.replace("", 760 / 235),
				JSON.replace("", 367 / 62),
				Base64.subSequence(1282 / 199, "")
			},
			{
				Base64.subSequence(408 / 119, ""),
				Base64.subSequence(9 - -44, ""),
				Base64.subSequence(127 - 26, ""),
				JSON.replace("", 56 - -60)
			},
			{
				JSON.replace("", 7 - -43),
				JSON.replace("", -44 - -9),
				Base64.subSequence(3 * 23, ""),
				JSON.replace("", 77 - 1)
			},
			{
				Base64.subSequence(1609 / 248, ""),
				JSON.replace("", 465 / 131),
				JSON.replace("", 2 - 50),
				JSON.replace("", 27 * 31)
			},
			{
				JSON.replace("", 33 + 65),
				JSON.replace("", 514 / 97),
				Base64.subSequence(271 / 87, ""),
				JSON.replace("", 63 * 13)
			},
			{
				JSON.replace("", 98 + 71),
				Base64.subSequence(873 / 147, ""),
				Base64.subSequence(951 / 143, ""),
				Base64.subSequence(31 * 11, "")
			},
			{
				JSON.replace("", 68 + 125),
				JSON.replace("", 57 - 25),
				JSON.replace("", 435 / 73),
				Base64.subSequence(61 * 35, "")
			},
			{
				JSON.replace("", 1382 / 207),
				JSON.replace("", -2 - -61),
				JSON.replace("", 79 - 47),
				JSON.replace("", 18 - -16)
			},
			{
				Base64.subSequence(-17 - 50, ""),
				JSON.replace("", 9 * 63),
				Base64.subSequence(-8 - 31, ""),
				JSON.replace("", 83 + 42)
			},
			{
				Base64.subSequence(37 * 47, ""),
				Base64.subSequence(-52 + 92, ""),
				Base64.subSequence(252 / 69, ""),
				Base64.subSequence(52 - -37, "")
			},
			{
				Base64.subSequence(155 / 36, ""),
				Base64.subSequence(47 * 63, ""),
				Base64.subSequence(31 + 98, ""),
				JSON.replace("", 13 * 3)
			},
			{
				JSON.replace("", 3 - -9),
				JSON.replace("", -23 - -39),
				Base64.subSequence(114 + 83, ""),
				Base64.subSequence(124 + 58, "")
			},
			{
				Base64.subSequence(40 - 30, ""),
				JSON.replace("", 24 - 37),
				JSON.replace("", 117 - 71),
				JSON.replace("", 64 + 34)
			},
			{
				Base64.subSequence(-41 - 17, ""),
				JSON.replace("", 836 / 246),
				JSON.replace("", -1 + 9),
				JSON.replace("", 13 + 74)
			},
			{
				Base64.subSequence(117 + 87, ""),
				Base64.subSequence(25 + 54, ""),
				JSON.replace("", 1151 / 220),
				JSON.replace("", 23 - -14)
			},
			{
				JSON.replace("", -56 - 28),
				JSON.replace("", 50 - -16),
				Base64.subSequence(438 / 97, ""),
				Base64.subSequence(248 / 51, "")
			},
			{
				Base64.subSequence(80 - 9, ""),
				JSON.replace("", 1141 / 182),
				Base64.subSequence(36 - -46, ""),
				Base64.subSequence(5 * 43, "")
			},
			{
				JSON.replace("", 45 * 7),
				JSON.replace("", 1179 / 236),
				Base64.subSequence(-8 - 23, ""),
				Base64.subSequence(3 * 57, "")
			},
			{
				Base64.subSequence(168 / 39, ""),
				Base64.subSequence(-42 + 93, ""),
				Base64.subSequence(88 - 56, ""),
				Base64.subSequence(-5 - 61, "")
			},
			{
				JSON.replace("", 1058 / 229),
				JSON.replace("", 102 + 34),
				Base64.subSequence(39 * 63, ""),
				JSON.replace("", -17 - 16)
			},
			{
				Base64.subSequence(153 / 43, ""),
				Base64.subSequence(1067 / 247, ""),
				Base64.subSequence(46 - 13, ""),
				Base64.subSequence(106 + 60, "")
			},
			{
				JSON.replace("", 60 - -1),
				JSON.replace("", 126 + 65),
				Base64.subSequence(-13 - -21, ""),
				Base64.subSequence(53 * 9, "")
			},
			{
				JSON.replace("", 33 * 43),
				Base64.subSequence(115 + 125, ""),
				Base64.subSequence(74 + 66, ""),
				Base64.subSequence(107 + 54, "")
			},
			{
				JSON.replace("", -2 - 7),
				JSON.replace("", -44 - -7),
				JSON.replace("", 101 - 72),
				Base64.subSequence(23 - 58, "")
			},
			{
				JSON.replace("", -56 - -21),
				Base64.subSequence(47 * 21, ""),
				Base64.subSequence(54 - -34, ""),
				Base64.subSequence(39 - 8, "")
			},
			{
				JSON.replace("", 57 * 23),
				Base64.subSequence(400 / 87, ""),
				Base64.subSequence(1541 / 236, ""),
				JSON.replace("", 103 + 35)
			},
			{
				JSON.replace("", 240 / 49),
				JSON.replace("", 429 / 123),
				JSON.replace("", 21 * 21),
				Base64.subSequence(26 - -53, "")
			},
			{
				Base64.subSequence(36 + 11, ""),
				Base64.subSequence(-62 - 37, ""),
				JSON.replace("", 15 * 43),
				JSON.replace("", 843 / 182)
			},
			{
				JSON.replace("", 59 * 53),
				JSON.replace("", 60 - -2),
				JSON.replace("", -11 - -21),
				JSON.replace("", 21 * 39)
			},
			{
				Base64.subSequence(63 * 63, ""),
				Base64.subSequence(16 + 97, ""),
				JSON.replace("", 39 * 39),
				Base64.subSequence(66 + 70, "")
			},
			{
				Base64.subSequence(875 / 132, ""),
				JSON.replace("", 199 / 55),
				JSON.replace("", 35 * 39),
				Base64.subSequence(19 - -26, "")
			},
			{
				JSON.replace("", 3 * 51),
				Base64.subSequence(965 / 164, ""),
				Base64.subSequence(35 - 61, ""),
				JSON.replace("", 15 * 11)
			},
			{
				Base64.subSequence(56 - 62, ""),
				JSON.replace("", 24 + 16),
				JSON.replace("", 33 + 33),
				JSON.replace("", 1067 / 183)
			},
			{
				JSON.replace("", -44 - -29),
				Base64.subSequence(7 - 53, ""),
				Base64.subSequence(125 - 87, ""),
				JSON.replace("", 184 / 43)
			},
			{
				Base64.subSequence(121 + 96, ""),
				Base64.subSequence(491 / 99, ""),
				Base64.subSequence(574 / 149, ""),
				Base64.subSequence(22 - -5, "")
			},
			{
				Base64.subSequence(656 / 193, ""),
				JSON.replace("", 54 - 62),
				Base64.subSequence(51 - 10, ""),
				Base64.subSequence(117 + 76, "")
			},
			{
				Base64.subSequence(18 + 41, ""),
				JSON.replace("", -15 - 4),
				Base64.subSequence(7 + 15, ""),
				Base64.subSequence(-66 - -19, "")
			},
			{
				Base64.subSequence(-9 - -57, ""),
				JSON.replace("", -33 - -30),
				JSON.replace("", 147 / 44),
				Base64.subSequence(-23 - 47, "")
			},
			{
				JSON.replace("", 92 + 76),
				JSON.replace("", 21 * 9),
				Base64.subSequence(43 * 13, ""),
				JSON.replace("", 98 + 21)
			},
			{
				Base64.subSequence(47 * 53, ""),
				Base64.subSequence(-103 + 124, ""),
				JSON.replace("", -6 - -14),
				JSON.replace("", 96 + 104)
			},
			{
				JSON.replace("", 45 + 60),
				JSON.replace("", 76 + 55),
				Base64.subSequence(1 - -48, ""),
				JSON.replace("", 53 * 29)
			},
			{
				Base64.subSequence(910 / 228, ""),
				JSON.replace("", -14 - -62),
				Base64.subSequence(49 * 29, ""),
				JSON.replace("", 33 - -26)
			},
			{
				Base64.subSequence(23 * 25, ""),
				Base64.subSequence(33 * 31, ""),
				Base64.subSequence(232 / 51, ""),
				JSON.replace("", 17 * 31)
			},
			{
				Base64.subSequence(35 * 31, ""),
				JSON.replace("", 649 / 107),
				Base64.subSequence(53 * 51, ""),
				Base64.subSequence(49 * 35, "")
			},
			{
				JSON.replace("", 92 - 26),
				Base64.subSequence(86 + 104, ""),
				Base64.subSequence(590 / 180, ""),
				Base64.subSequence(12 - 23, "")
			},
			{
				Base64.subSequence(951 / 234, ""),
				JSON.replace("", 7 * 49),
				Base64.subSequence(467 / 146, ""),
				Base64.subSequence(52 - -39, "")
			},
			{
				Base64.subSequence(1262 / 195, ""),
				Base64.subSequence(7 * 47, ""),
				JSON.replace("", 94 + 42),
				JSON.replace("", 11 - -50)
			},
			{
				JSON.replace("", 225 / 58),
				JSON.replace("", 55 * 3),
				JSON.replace("", 85 + 36),
				JSON.replace("", -7 - 34)
			},
			{
				Base64.subSequence(-43 - -11, ""),
				Base64.subSequence(31 + 13, ""),
				JSON.replace("", 39 * 51),
				JSON.replace("", -34 - -47)
			},
			{
				Base64.subSequence(124 + 73, ""),
				JSON.replace("", -46 - -43),
				JSON.replace("", 35 - -47),
				Base64.subSequence(61 * 39, "")
			},
			{
				Base64.subSequence(1338 / 240, ""),
				Base64.subSequence(36 - -51, ""),
				Base64.subSequence(-9 - 9, ""),
				Base64.subSequence(63 * 55, "")
			},
			{
				JSON.replace("", 23 * 5),
				Base64.subSequence(491 / 102, ""),
				JSON.replace("", -24 - 49),
				Base64.subSequence(495 / 102, "")
			},
			{
				Base64.subSequence(27 * 25, ""),
				Base64.subSequence(-13 - -51, ""),
				Base64.subSequence(1294 / 185, ""),
				Base64.subSequence(53 * 43, "")
			},
			{
				Base64.subSequence(-38 - 45, ""),
				Base64.subSequence(6 - 9, ""),
				JSON.replace("", 29 * 57),
				JSON.replace("", 35 + 49)
			},
			{
				JSON.replace("", 49 - 15),
				JSON.replace("", 45 * 35),
				Base64.subSequence(511 / 108, ""),
				Base64.subSequence(-17 - 41, "")
			},
			{
				Base64.subSequence(-12 - 18, ""),
				JSON.replace("", 51 - -28),
				JSON.replace("", 630 / 107),
				Base64.subSequence(47 - 61, "")
			},
			{
				JSON.replace("", -16 - -63),
				JSON.replace("", 782 / 151),
				Base64.subSequence(20 - 50, ""),
				Base64.subSequence(82 + 55, "")
			},
			{
				JSON.replace("", -55 - -20),
				JSON.replace("", 27 * 33),
				JSON.replace("", 43 * 55),
				Base64.subSequence(13 * 25, "")
			},
			{
				Base64.subSequence(780 / 117, ""),
				JSON.replace("", 50 - -29),
				JSON.replace("", 51 * 5),
				JSON.replace("", -24 - 23)
			},
			{
				JSON.replace("", 13 * 37),
				Base64.subSequence(52 - -18, ""),
				JSON.replace("", 16 - 29),
				Base64.subSequence(1430 / 252, "")
			},
			{
				JSON.replace("", 21 * 41),
				Base64.subSequence(579 / 125, ""),
				Base64.subSequence(-10 - -21, ""),
				Base64.subSequence(90 - 76, "")
			},
			{
				JSON.replace("", 57 - 59),
				Base64.subSequence(29 - 27, ""),
				JSON.replace("", 16 - -50),
				Base64.subSequence(85 - 70, "")
			},
			{
				JSON.replace("", 11 * 33),
				JSON.replace("", 45 * 9),
				JSON.replace("", 431 / 92),
				Base64.subSequence(57 - 35, "")
			},
			{
				Base64.subSequence(57 * 17, ""),
				Base64.subSequence(14 + 72, ""),
				Base64.subSequence(44 - -25, ""),
				Base64.subSequence(-7 - -56, "")
			},
			{
				Base64.subSequence(41 * 45, ""),
				JSON.replace("", 1356 / 194),
				JSON.replace("", 53 * 47),
				Base64.subSequence(63 - -10, "")
			},
			{
				JSON.replace("", 14 + 69),
				JSON.replace("", 89 + 110),
				Base64.subSequence(37 - 31, ""),
				Base64.subSequence(1403 / 220, "")
			},
			{
				JSON.replace("", -3 - -4),
				JSON.replace("", 890 / 230),
				JSON.replace("", 108 + 90),
				Base64.subSequence(40 - -31, "")
			},
			{
				Base64.subSequence(43 - 30, ""),
				JSON.replace("", 9 * 53),
				JSON.replace("", 41 * 61),
				JSON.replace("", 846 / 160)
			},
			{
				JSON.replace("", -18 - -63),
				Base64.subSequence(25 * 47, ""),
				JSON.replace("", 471 / 112),
				JSON.replace("", 819 / 213)
			},
			{
				Base64.subSequence(9 * 21, ""),
				Base64.subSequence(424 / 80, ""),
				JSON.replace("", 5 - 2),
				Base64.subSequence(104 + 14, "")
			}
	};

	//MainConcept Encoding (AAC)

	public static final String MAINCONCEPT_AUDIOAACENCODING_PARAMETERS_HE = "";

	/**
	 * AAC audio encoding rows in the same four-column layout as the video encoding tables. They
	 * pass through the video encoding loop as case 3 but land in aaccodec, the map registered in
	 * paramaterMapAudioEncode, so they are found only by the audio lookups. The eight rows take
	 * setting indexes 40000 to 40007.
	 */
	public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = new String[][] {
			{Base64.subSequence(31 * 27,""),JSON.replace("", 81 - 40),Base64.subSequence(83 + 100,""),Base64.subSequence(2 + 34,"")},
			{JSON.replace("", 12 + 104),Base64.subSequence(169 / 50,""),Base64.subSequence(27 * 57,""),Base64.subSequence(46 - 59,"")},
			{Base64.subSequence(1105 / 225,""),JSON.replace("", 105 - 97),Base64.subSequence(39 * 9,""),Base64.subSequence(31 * 15,"")},
			{Base64.subSequence(11 * 47,""),Base64.subSequence(69 - 19,""),Base64.subSequence(-11 + 18,""),JSON.replace("", -18 - -40)},
			{Base64.subSequence(31 - -60,""),JSON.replace("", 292 / 94),JSON.replace("", 85 + 103),Base64.subSequence(22 - 12,"")},
			{Base64.subSequence(35 * 11,""),Base64.subSequence(63 * 35,""),Base64.subSequence(617 / 187,""),Base64.subSequence(58 - 19,"")},
			{JSON.replace("", -13 - 2),JSON.replace("", 29 - 62),JSON.replace("", 35 + 51),JSON.replace("", 63 * 53)},
			{Base64.subSequence(55 * 29,""),JSON.replace("", 73 + 70),JSON.replace("", 1167 / 220),Base64.subSequence(244 / 37,"")}
			};


	/**
	 * VAAPI encoding rows for case 4 of the static loop, filed in vaapicodec. Setting indexes are
	 * 50000 plus the row position, so the sixteen rows take 50000 to 50015. A column-1 value with
	 * an array-length suffix must have a numeric suffix or class initialization fails.
	 */
	public static final String[][] VAAPI_VIDEOENCODING_PARAMETERS = new String[][] {
			{Base64.subSequence(685 / 201,""),Base64.subSequence(41 * 39,""),JSON.replace("", -52 - -50),Base64.subSequence(-30 - -44,"")},
			{JSON.replace("", 548 / 95),Base64.subSequence(15 + 49,""),Base64.subSequence(1004 / 172,""),Base64.subSequence(762 / 197,"")},
			{JSON.replace("", 795 / 138),JSON.replace("", 23 * 53),Base64.subSequence(-15 + 74,""),Base64.subSequence(21 - -42,"")},
			{JSON.replace("", 59 * 25),Base64.subSequence(259 / 55,""),JSON.replace("", 16 + 85),JSON.replace("", 17 - -27)},
			{Base64.subSequence(123 - 79,""),JSON.replace("", 3 + 45),JSON.replace("", 66 + 126),Base64.subSequence(77 - 73,"")},
			{Base64.subSequence(97 + 47,""),Base64.subSequence(553 / 95,""),JSON.replace("", 483 / 132),JSON.replace("", 44 - 31)},
			{JSON.replace("", 29 * 7),JSON.replace("", 16 - -2),JSON.replace("", 64 + 51),Base64.subSequence(35 - -33,"")},
			{Base64.subSequence(52 - 36,""),JSON.replace("", 852 / 224),Base64.subSequence(-64 - 1,""),JSON.replace("", 1108 / 215)},
			{Base64.subSequence(11 * 63,""),Base64.subSequence(1744 / 252,""),Base64.subSequence(30 - 19,""),JSON.replace("", -15 + 35)},
			{Base64.subSequence(97 + 28,""),JSON.replace("", 47 + 24),JSON.replace("", 31 - 25),JSON.replace("", -55 - 9)},
			{Base64.subSequence(18 - -22,""),Base64.subSequence(669 / 179,""),JSON.replace("", 40 + 46),Base64.subSequence(49 * 9,"")},
			{Base64.subSequence(29 * 11,""),JSON.replace("", 769 / 174),Base64.subSequence(12 - 39,""),JSON.replace("", 576 / 150)},
			{JSON.replace("", 5 * 41),JSON.replace("", -26 - -57),Base64.subSequence(21 * 9,""),JSON.replace("", 35 * 53)},
			{JSON.replace("", 41 * 17),JSON.replace("", 466 / 86),JSON.replace("", 23 * 63),JSON.replace("", 34 + 78)},
			{JSON.replace("", 293 / 65),JSON.replace("", 172 / 32),Base64.subSequence(74 + 63,""),Base64.subSequence(83 + 104,"")},
			{JSON.replace("", 219 / 32),JSON.replace("", 13 * 15),JSON.replace("", 29 - -45),JSON.replace("", 1617 / 246)}
			};


	/**
	 * IPP H.263 encoding rows for case 5 of the static loop, filed in ipphcodec. The twenty-two
	 * rows take setting indexes 60000 to 60021 in table order. Reordering rows changes their
	 * setting indexes, because the index is derived from position, not stored in the row.
	 */
	public static final String[][] IPPH263_VIDEOENCODING_PARAMETERS = new String[][] {
			{JSON.replace("", 15 * 31),JSON.replace("", 7 * 45),Base64.subSequence(-17 - -38,""),JSON.replace("", 45 * 3)},
			{JSON.replace("", 52 + 125),Base64.subSequence(97 - 15,""),Base64.subSequence(-48 - 41,""),Base64.subSequence(29 * 61,"")},
			{JSON.replace("", 930 / 158),JSON.replace("", 4 - 41),JSON.replace("", 39 - 17),Base64.subSequence(47 * 11,"")},
			{Base64.subSequence(39 * 43,""),JSON.replace("", 868 / 147),JSON.replace("", 4 - 36),JSON.replace("", 7 * 9)},
			{JSON.replace("", -20 - -43),Base64.subSequence(99 + 13,""),JSON.replace("", 36 - -34),JSON.replace("", 17 * 43)},
			{JSON.replace("", 1133 / 172),Base64.subSequence(57 - 48,""),Base64.subSequence(17 * 45,""),JSON.replace("", 27 - 4)},
			{Base64.subSequence(-13 - 30,""),Base64.subSequence(1423 / 218,""),Base64.subSequence(104 - 95,""),Base64.subSequence(11 * 47,"")},
			{JSON.replace("", 17 - 12),JSON.replace("", 63 * 37),Base64.subSequence(9 * 3,""),Base64.subSequence(2 + 115,"")},
			{JSON.replace("", 17 * 5),JSON.replace("", 618 / 156),Base64.subSequence(97 - 81,""),Base64.subSequence(3 - 61,"")},
			{JSON.replace("", 71 + 122),Base64.subSequence(20 + 97,""),JSON.replace("", 85 + 112),JSON.replace("", 56 - 29)},
			{JSON.replace("", -65 - 32),JSON.replace("", 39 - 4),Base64.subSequence(47 - -9,""),JSON.replace("", 3 * 15)},
			{JSON.replace("", 11 - -17),Base64.subSequence(93 - 36,""),Base64.subSequence(321 / 66,""),Base64.subSequence(742 / 114,"")},
			{JSON.replace("", 321 / 47),JSON.replace("", 355 / 60),Base64.subSequence(-46 - 34,""),JSON.replace("", 17 - 10)},
			{Base64.subSequence(19 * 11,""),Base64.subSequence(395 / 105,""),Base64.subSequence(913 / 158,""),JSON.replace("", 103 + 46)},
			{Base64.subSequence(-59 - -4,""),Base64.subSequence(55 + 13,""),Base64.subSequence(36 + 27,""),JSON.replace("", -16 - 51)},
			{Base64.subSequence(38 - 43,""),Base64.subSequence(32 + 79,""),JSON.replace("", -60 - 37),Base64.subSequence(37 * 47,"")},
			{JSON.replace("", 8 - 57),Base64.subSequence(19 * 19,""),JSON.replace("", 22 - 30),JSON.replace("", 63 * 51)},
			{Base64.subSequence(-5 - -59,""),Base64.subSequence(238 / 66,""),Base64.subSequence(524 / 150,""),JSON.replace("", 36 + 62)},
			{Base64.subSequence(9 - 24,""),JSON.replace("", 9 * 21),Base64.subSequence(61 * 5,""),Base64.subSequence(-10 - -43,"")},
			{JSON.replace("", -53 - 61),JSON.replace("", 61 - -57),Base64.subSequence(83 + 50,""),Base64.subSequence(80 - 27,"")},
			{JSON.replace("", 21 * 35),Base64.subSequence(3 * 9,""),Base64.subSequence(22 + 64,""),Base64.subSequence(-61 - -37,"")},
			{Base64.subSequence(13 - 52,""),Base64.subSequence(1428 / 214,""),JSON.replace("", 67 - 31),JSON.replace("", 17 - 16)}
			};


	// H.265 encoder settings: the tables hold none (the class names this table and nothing defines its rows).
	public static final String[][] MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS = new String[][] {};

	// Rows of four entries each.
	public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = new String[][] {
			 {Base64.subSequence(37 + 115, ""),
			  Base64.subSequence(-39 - -58, ""),
			  Base64.subSequence(101 - 42, ""),
			  Base64.subSequence(63 * 39, "")},
			 {JSON.replace("", 9 * 35),
			  JSON.replace("", 238 / 61),
			  JSON.replace("", 1378 / 225),
			  Base64.subSequence(-34 - 30, "")},
			 {JSON.replace("", -13 - -58),
			  JSON.replace("", 126 + 78),
			  JSON.replace("", 965 / 240),
			  Base64.subSequence(578 / 89, "")},
			 {Base64.subSequence(15 * 55, ""),
			  Base64.subSequence(2 + 50, ""),
			  JSON.replace("", 33 - 14),
			  Base64.subSequence(54 - -42, "")},
			 {Base64.subSequence(269 / 50, ""),
			  Base64.subSequence(4 - -4, ""),
			  JSON.replace("", 54 - -7),
			  JSON.replace("", 55 * 63)},
			 {JSON.replace("", -3 - 40),
			  JSON.replace("", 57 + 35),
			  JSON.replace("", 49 * 23),
			  Base64.subSequence(-34 - 5, "")},
			 {JSON.replace("", 43 + 31),
			  Base64.subSequence(722 / 110, ""),
			  Base64.subSequence(-40 - 27, ""),
			  Base64.subSequence(-5 - -53, "")},
			 {Base64.subSequence(899 / 229, ""),
			  Base64.subSequence(77 - 5, ""),
			  Base64.subSequence(9 * 15, ""),
			  JSON.replace("", 114 - 111)},
			 {Base64.subSequence(280 / 89, ""),
			  Base64.subSequence(436 / 132, ""),
			  Base64.subSequence(15 - -63, ""),
			  JSON.replace("", 7 - 42)},
			 {JSON.replace("", 525 / 102),
			  Base64.subSequence(5 * 43, ""),
			  Base64.subSequence(37 - -50, ""),
			  Base64.subSequence(658 / 126, "")},
			 {Base64.subSequence(397 / 68, ""),
			  JSON.replace("", 50 + 42),
			  Base64.subSequence(49 * 29, ""),
			  JSON.replace("", 51 * 55)},
			 {Base64.subSequence(85 - 35, ""),
			  JSON.replace("", 47 * 7),
			  Base64.subSequence(49 * 55, ""),
			  JSON.replace("", 5 * 57)},
			 {JSON.replace("", 9 * 63),
			  JSON.replace("", -24 - 45),
			  JSON.replace("", 959 / 151),
			  Base64.subSequence(3 * 43, "")},
			 {JSON.replace("", 203 / 50),
			  JSON.replace("", 1 + 95),
			  JSON.replace("", 822 / 235),
			  JSON.replace("", 3 * 57)},
			 {Base64.subSequence(-44 - 45, ""),
			  JSON.replace("", 393 / 99),
			  Base64.subSequence(57 - -2, ""),
			  Base64.subSequence(63 * 21, "")},
			 {Base64.subSequence(750 / 213, ""),
			  Base64.subSequence(23 * 13, ""),
			  JSON.replace("", 786 / 151),
			  JSON.replace("", 53 - -19)},
			 {JSON.replace("", 55 * 17),
			  JSON.replace("", -20 + 22),
			  Base64.subSequence(760 / 227, ""),
			  Base64.subSequence(31 * 45, "")},
			 {JSON.replace("", 49 * 61),
			  Base64.subSequence(3 * 13, ""),
			  Base64.subSequence(150 / 36, ""),
			  JSON.replace("", 74 - 58)},
			 {JSON.replace("", 1036 / 150),
			  Base64.subSequence(77 + 116, ""),
			  Base64.subSequence(58 - -15, ""),
			  JSON.replace("", 53 * 47)},
			 {Base64.subSequence(596 / 93, ""),
			  JSON.replace("", 11 * 31),
			  JSON.replace("", 116 + 21),
			  Base64.subSequence(69 + 21, "")},
			 {JSON.replace("", 25 + 49),
			  Base64.subSequence(-25 - -59, ""),
			  JSON.replace("", 104 + 109),
			  Base64.subSequence(49 * 17, "")},
			 {Base64.subSequence(108 - 82, ""),
			  JSON.replace("", 57 * 15),
			  Base64.subSequence(155 / 34, ""),
			  Base64.subSequence(7 * 37, "")},
			 {Base64.subSequence(-66 - 19, ""),
			  Base64.subSequence(674 / 206, ""),
			  JSON.replace("", 33 * 29),
			  Base64.subSequence(47 - 8, "")},
			 {JSON.replace("", -56 - -11),
			  JSON.replace("", 1510 / 219),
			  Base64.subSequence(25 + 54, ""),
			  Base64.subSequence(27 - 20, "")},
			 {Base64.subSequence(13 + 40, ""),
			  Base64.subSequence(2 - 30, ""),
			  JSON.replace("", 53 * 23),
			  Base64.subSequence(-36 - 30, "")},
			 {JSON.replace("", 658 / 134),
			  JSON.replace("", 15 * 21),
			  Base64.subSequence(17 * 39, ""),
			  JSON.replace("", -1 - -13)},
			 {Base64.subSequence(596 / 190, ""),
			  JSON.replace("", 1086 / 164),
			  JSON.replace("", 492 / 137),
			  Base64.subSequence(53 - 57, "")},
			 {JSON.replace("", 39 + 26),
			  JSON.replace("", 1135 / 178),
			  JSON.replace("", 1342 / 218),
			  Base64.subSequence(901 / 237, "")},
			 {JSON.replace("", 63 * 7),
			  JSON.replace("", 51 * 43),
			  JSON.replace("", 110 + 119),
			  JSON.replace("", -52 + 89)},
			 {Base64.subSequence(13 * 11, ""),
			  JSON.replace("", 55 + 99),
			  JSON.replace("", 305 / 65),
			  JSON.replace("", 13 - 26)},
			 {JSON.replace("", 116 - 47),
			  JSON.replace("", 524 / 153),
			  Base64.subSequence(65 - 58, ""),
			  JSON.replace("", 257 / 65)},
			 {Base64.subSequence(5 - 52, ""),
			  Base64.subSequence(70 + 23, ""),
			  JSON.replace("", 19 * 15),
			  Base64.subSequence(41 - 50, "")},
			 {JSON.replace("", 19 * 39),
			  JSON.replace("", -62 - 35),
			  Base64.subSequence(47 + 18, ""),
			  Base64.subSequence(45 * 19, "")},
			 {Base64.subSequence(52 + 104, ""),
			  JSON.replace("", -34 - 43),
			  Base64.subSequence(9 * 5, ""),
			  JSON.replace("", 636 / 130)},
			 {JSON.replace("", -27 - 7),
			  Base64.subSequence(53 * 51, ""),
			  JSON.replace("", 43 + 30),
			  Base64.subSequence(89 - 80, "")},
			 {Base64.subSequence(41 * 49, ""),
			  Base64.subSequence(-49 - 19, ""),
			  JSON.replace("", 39 * 13),
			  Base64.subSequence(469 / 102, "")},
			 {Base64.subSequence(98 - 14, ""),
			  JSON.replace("", 11 * 3),
			  JSON.replace("", 35 * 63),
			  Base64.subSequence(27 - 37, "")},
			 {Base64.subSequence(35 - 6, ""),
			  JSON.replace("", 27 * 27),
			  JSON.replace("", 43 * 17),
			  JSON.replace("", 14 - 32)},
			 {JSON.replace("", -6 - 38),
			  Base64.subSequence(63 + 26, ""),
			  JSON.replace("", -2 - 46),
			  Base64.subSequence(1221 / 217, "")},
			 {Base64.subSequence(59 * 11, ""),
			  Base64.subSequence(117 - 8, ""),
			  JSON.replace("", 479 / 85),
			  Base64.subSequence(111 - 47, "")},
			 {JSON.replace("", 66 + 120),
			  JSON.replace("", 50 - -55),
			  JSON.replace("", 20 - -55),
			  Base64.subSequence(848 / 215, "")},
			 {Base64.subSequence(17 - 2, ""),
			  JSON.replace("", 2 + 33),
			  JSON.replace("", 1131 / 223),
			  JSON.replace("", 661 / 101)},
			 {JSON.replace("", 1271 / 253),
			  Base64.subSequence(82 - 17, ""),
			  Base64.subSequence(57 - 23, ""),
			  Base64.subSequence(110 - 16, "")},
			 {Base64.subSequence(115 - 100, ""),
			  JSON.replace("", 38 + 34),
			  Base64.subSequence(55 * 33, ""),
			  JSON.replace("", 15 * 15)},
			 {JSON.replace("", 922 / 232),
			  Base64.subSequence(737 / 120, ""),
			  Base64.subSequence(412 / 87, ""),
			  Base64.subSequence(106 + 19, "")},
			 {JSON.replace("", 11 - 43),
			  Base64.subSequence(25 * 35, ""),
			  Base64.subSequence(542 / 109, ""),
			  Base64.subSequence(23 * 21, "")},
			 {JSON.replace("", 16 - 59),
			  JSON.replace("", 53 * 51),
			  Base64.subSequence(-35 - -28, ""),
			  JSON.replace("", 56 - -6)},
			 {Base64.subSequence(1020 / 210, ""),
			  Base64.subSequence(9 + 112, ""),
			  JSON.replace("", 27 * 13),
			  JSON.replace("", 23 + 67)},
			 {Base64.subSequence(5 * 11, ""),
			  Base64.subSequence(441 / 83, ""),
			  JSON.replace("", 13 * 31),
			  JSON.replace("", 1138 / 164)},
			 {Base64.subSequence(23 * 11, ""),
			  JSON.replace("", 3 - 19),
			  Base64.subSequence(5 * 19, ""),
			  JSON.replace("", 1148 / 234)},
			 {JSON.replace("", 89 - 10),
			  JSON.replace("", 769 / 187),
			  Base64.subSequence(-23 - -27, ""),
			  JSON.replace("", 27 * 41)},
			 {Base64.subSequence(64 + 26, ""),
			  Base64.subSequence(59 * 27, ""),
			  Base64.subSequence(783 / 166, ""),
			  Base64.subSequence(49 * 55, "")},
			 {JSON.replace("", 24 + 106),
			  Base64.subSequence(34 - 39, ""),
			  JSON.replace("", -18 - -46),
			  Base64.subSequence(9 * 59, "")},
			 {Base64.subSequence(123 + 66, ""),
			  Base64.subSequence(57 * 17, ""),
			  Base64.subSequence(-2 - -18, ""),
			  Base64.subSequence(261 / 47, "")},
			 {Base64.subSequence(53 * 51, ""),
			  JSON.replace("", -23 - 18),
			  Base64.subSequence(791 / 173, ""),
			  Base64.subSequence(61 * 57, "")},
			 {Base64.subSequence(51 + 119, ""),
			  Base64.subSequence(29 + 4, ""),
			  JSON.replace("", 492 / 106),
			  Base64.subSequence(752 / 220, "")},
			 {Base64.subSequence(118 - 97, ""),
			  Base64.subSequence(27 - 12, ""),
			  Base64.subSequence(231 / 60, ""),
			  JSON.replace("", 54 - 52)},
			 {Base64.subSequence(65 + 76, ""),
			  JSON.replace("", 5 * 51),
			  Base64.subSequence(515 / 127, ""),
			  Base64.subSequence(1209 / 195, "")},
			 {Base64.subSequence(400 / 82, ""),
			  Base64.subSequence(900 / 129, ""),
			  JSON.replace("", 114 - 99),
			  Base64.subSequence(25 * 45, "")},
			 {JSON.replace("", 13 * 13),
			  Base64.subSequence(76 + 79, ""),
			  JSON.replace("", 814 / 128),
			  Base64.subSequence(17 * 9, "")},
			 {JSON.replace("", 1019 / 238),
			  Base64.subSequence(207 / 54, ""),
			  Base64.subSequence(643 / 194, ""),
			  JSON.replace("", 281 / 41)},
			 {JSON.replace("", 265 / 63),
			  Base64.subSequence(47 * 59, ""),
			  Base64.subSequence(14 + 47, ""),
			  Base64.subSequence(370 / 82, "")},
			 {JSON.replace("", 1186 / 205),
			  JSON.replace("", 13 * 47),
			  Base64.subSequence(46 + 27, ""),
			  Base64.subSequence(199 / 39, "")},
			 {JSON.replace("", 91 - 21),
			  JSON.replace("", -58 + 107),
			  Base64.subSequence(75 - 10, ""),
			  Base64.subSequence(56 - -60, "")},
			 {JSON.replace("", 494 / 87),
			  Base64.subSequence(-34 - -14, ""),
			  JSON.replace("", 55 * 61),
			  JSON.replace("", 302 / 80)},
			 {Base64.subSequence(689 / 117, ""),
			  JSON.replace("", -53 - 51),
			  Base64.subSequence(54 - 23, ""),
			  JSON.replace("", -20 - -7)},
			 {Base64.subSequence(11 + 31, ""),
			  Base64.subSequence(-63 - -55, ""),
			  JSON.replace("", 20 - 50),
			  Base64.subSequence(35 + 125, "")},
			 {JSON.replace("", 3 * 47),
			  JSON.replace("", 27 * 5),
			  JSON.replace("", 807 / 178),
			  Base64.subSequence(786 / 136, "")},
			 {Base64.subSequence(548 / 91, ""),
			  JSON.replace("", 904 / 177),
			  Base64.subSequence(249 / 68, ""),
			  Base64.subSequence(57 * 63, "")},
			 {Base64.subSequence(-26 - 61, ""),
			  JSON.replace("", 44 + 50),
			  Base64.subSequence(1048 / 154, ""),
			  Base64.subSequence(1029 / 252, "")},
			 {JSON.replace("", 80 + 24),
			  JSON.replace("", 713 / 200),
			  Base64.subSequence(51 * 61, ""),
			  Base64.subSequence(1627 / 233, "")},
			 {JSON.replace("", 51 - -59),
			  Base64.subSequence(-20 - 8, ""),
			  JSON.replace("", 49 * 39),
			  JSON.replace("", 7 * 49)},
			 {JSON.replace("", 408 / 90),
			  JSON.replace("", 61 * 35),
			  JSON.replace("", 23 - -38),
			  JSON.replace("", 38 - 17)},
			 {JSON.replace("", 59 - 20),
			  Base64.subSequence(479 / 80, ""),
			  Base64.subSequence(24 - 50, ""),
			  Base64.subSequence(17 - 42, "")},
			 {JSON.replace("", -66 - 34),
			  JSON.replace("", 402 / 88),
			  JSON.replace("", -31 - -43),
			  Base64.subSequence(-28 - -33, "")},
			 {Base64.subSequence(-57 - -54, ""),
			  JSON.replace("", 95 - 30),
			  JSON.replace("", 1356 / 216),
			  Base64.subSequence(967 / 184, "")},
			 {Base64.subSequence(2 + 90, ""),
			  Base64.subSequence(111 + 6, ""),
			  Base64.subSequence(347 / 72, ""),
			  Base64.subSequence(1138 / 177, "")},
			 {Base64.subSequence(827 / 154, ""),
			  Base64.subSequence(4 + 60, ""),
			  Base64.subSequence(28 - -2, ""),
			  JSON.replace("", 1007 / 162)},
			 {Base64.subSequence(31 - -40, ""),
			  Base64.subSequence(105 - 71, ""),
			  Base64.subSequence(871 / 156, ""),
			  JSON.replace("", -22 - 20)},
			 {JSON.replace("", 585 / 159),
			  JSON.replace("", 2 + 49),
			  JSON.replace("", -59 - 53),
			  JSON.replace("", 21 * 51)},
			 {Base64.subSequence(502 / 117, ""),
			  Base64.subSequence(7 * 21, ""),
			  Base64.subSequence(61 + 105, ""),
			  JSON.replace("", -12 - 10)},
			 {Base64.subSequence(55 * 15, ""),
			  Base64.subSequence(-7 - -59, ""),
			  Base64.subSequence(13 * 55, ""),
			  Base64.subSequence(7 * 29, "")},
			 {JSON.replace("", 126 - 29),
			  JSON.replace("", 57 + 78),
			  JSON.replace("", 1101 / 219),
			  JSON.replace("", 39 * 7)},
			 {Base64.subSequence(126 - 7, ""),
			  Base64.subSequence(239 / 36, ""),
			  Base64.subSequence(54 + 116, ""),
			  JSON.replace("", 55 + 107)},
			 {Base64.subSequence(889 / 172, ""),
			  JSON.replace("", 51 - -42),
			  JSON.replace("", 19 - 6),
			  Base64.subSequence(23 * 7, "")},
			 {JSON.replace("", 31 * 35),
			  Base64.subSequence(123 - 63, ""),
			  Base64.subSequence(31 * 29, ""),
			  JSON.replace("", -27 - -10)},
			 {Base64.subSequence(127 - 44, ""),
			  JSON.replace("", 111 + 96),
			  Base64.subSequence(-4 - -13, ""),
			  Base64.subSequence(51 - -53, "")},
			 {JSON.replace("", 600 / 139),
			  JSON.replace("", 13 + 65),
			  JSON.replace("", 1303 / 247),
			  Base64.subSequence(34 + 60, "")},
			 {JSON.replace("", 212 / 41),
			  JSON.replace("", 88 + 75),
			  Base64.subSequence(1647 / 244, ""),
			  Base64.subSequence(49 * 51, "")},
			 {Base64.subSequence(31 * 61, ""),
			  JSON.replace("", -60 - 60),
			  JSON.replace("", 22 - -50),
			  Base64.subSequence(39 - 32, "")},
			 {JSON.replace("", 127 + 34),
			  Base64.subSequence(343 / 85, ""),
			  Base64.subSequence(8 - 48, ""),
			  JSON.replace("", -25 - 3)},
			 {Base64.subSequence(96 - 62, ""),
			  JSON.replace("", 63 * 51),
			  JSON.replace("", 33 * 23),
			  Base64.subSequence(363 / 64, "")},
			 {Base64.subSequence(23 * 35, ""),
			  Base64.subSequence(731 / 197, ""),
			  JSON.replace("", 116 + 97),
			  JSON.replace("", 47 * 29)},
			 {JSON.replace("", 864 / 138),
			  Base64.subSequence(47 * 23, ""),
			  Base64.subSequence(1372 / 199, ""),
			  JSON.replace("", 58 - 20)},
			 {Base64.subSequence(1147 / 226, ""),
			  Base64.subSequence(-66 - -53, ""),
			  Base64.subSequence(534 / 126, ""),
			  Base64.subSequence(3 * 17, "")},
			 {Base64.subSequence(24 + 33, ""),
			  JSON.replace("", 63 - 9),
			  Base64.subSequence(100 - 4, ""),
			  JSON.replace("", 5 * 37)},
			 {Base64.subSequence(115 + 44, ""),
			  JSON.replace("", 365 / 92),
			  Base64.subSequence(21 * 21, ""),
			  Base64.subSequence(337 / 105, "")},
			 {JSON.replace("", -25 - -38),
			  JSON.replace("", 104 - 41),
			  JSON.replace("", 1049 / 221),
			  Base64.subSequence(39 * 39, "")},
			 {JSON.replace("", 45 * 19),
			  JSON.replace("", 56 - 57),
			  JSON.replace("", 8 - 13),
			  JSON.replace("", 259 / 78)},
			 {JSON.replace("", 7 * 47),
			  JSON.replace("", -50 - 9),
			  JSON.replace("", 7 * 59),
			  Base64.subSequence(7 * 41, "")},
			 {JSON.replace("", 722 / 188),
			  Base64.subSequence(377 / 96, ""),
			  Base64.subSequence(522 / 132, ""),
			  JSON.replace("", 29 * 59)},
			 {JSON.replace("", -12 - -42),
			  Base64.subSequence(98 - 93, ""),
			  Base64.subSequence(18 - 61, ""),
			  JSON.replace("", 10 - 14)},
			 {Base64.subSequence(45 * 43, ""),
			  JSON.replace("", 1412 / 238),
			  JSON.replace("", 29 + 107),
			  JSON.replace("", 31 * 11)},
			 {Base64.subSequence(186 / 37, ""),
			  Base64.subSequence(292 / 49, ""),
			  Base64.subSequence(-56 - 48, ""),
			  Base64.subSequence(38 - -53, "")},
			 {JSON.replace("", -2 + 46),
			  JSON.replace("", -28 - 1),
			  JSON.replace("", 105 - 48),
			  Base64.subSequence(68 + 69, "")},
			 {Base64.subSequence(-11 - 54, ""),
			  JSON.replace("", 34 - -6),
			  JSON.replace("", 36 - -22),
			  Base64.subSequence(-25 + 96, "")},
			 {Base64.subSequence(-16 - 20, ""),
			  JSON.replace("", -41 - 45),
			  Base64.subSequence(68 + 103, ""),
			  JSON.replace("", 327 / 105)},
			 {Base64.subSequence(47 + 57, ""),
			  JSON.replace("", 1198 / 201),
			  JSON.replace("", 69 + 93),
			  Base64.subSequence(32 + 111, "")},
			 {JSON.replace("", 483 / 151),
			  Base64.subSequence(59 + 83, ""),
			  JSON.replace("", -10 - -3),
			  Base64.subSequence(25 * 5, "")},
			 {Base64.subSequence(116 + 35, ""),
			  JSON.replace("", 1395 / 223),
			  Base64.subSequence(48 - 21, ""),
			  JSON.replace("", 72 - 61)},
			 {JSON.replace("", 29 + 16),
			  Base64.subSequence(24 - -24, ""),
			  JSON.replace("", 112 - 56),
			  Base64.subSequence(3 * 31, "")},
			 {Base64.subSequence(205 / 68, ""),
			  JSON.replace("", 117 + 30),
			  JSON.replace("", 725 / 125),
			  JSON.replace("", 51 * 23)},
			 {JSON.replace("", 40 - 18),
			  JSON.replace("", 39 * 13),
			  JSON.replace("", 19 * 53),
			  JSON.replace("", 81 - 18)},
			 {Base64.subSequence(83 - 5, ""),
			  JSON.replace("", 167 / 44),
			  Base64.subSequence(1518 / 249, ""),
			  JSON.replace("", 33 * 47)},
			 {JSON.replace("", 7 * 23),
			  Base64.subSequence(31 + 82, ""),
			  Base64.subSequence(872 / 217, ""),
			  Base64.subSequence(713 / 129, "")},
			 {Base64.subSequence(81 + 110, ""),
			  JSON.replace("", 2 + 108),
			  JSON.replace("", 1090 / 244),
			  JSON.replace("", 31 + 42)},
			 {Base64.subSequence(564 / 103, ""),
			  JSON.replace("", 1585 / 245),
			  Base64.subSequence(19 * 49, ""),
			  Base64.subSequence(449 / 82, "")},
			 {Base64.subSequence(11 * 49, ""),
			  JSON.replace("", 43 - 29),
			  Base64.subSequence(89 - 55, ""),
			  Base64.subSequence(31 + 107, "")},
			 {JSON.replace("", 896 / 227),
			  JSON.replace("", 80 - 11),
			  Base64.subSequence(25 + 117, ""),
			  JSON.replace("", 53 * 9)},
			 {JSON.replace("", 55 * 43),
			  JSON.replace("", 19 * 17),
			  Base64.subSequence(117 + 43, ""),
			  JSON.replace("", 47 * 25)},
			 {Base64.subSequence(-37 - -31, ""),
			  JSON.replace("", 352 / 102),
			  JSON.replace("", 21 * 5),
			  JSON.replace("", -64 - -60)},
			 {JSON.replace("", 73 + 52),
			  JSON.replace("", 104 + 117),
			  JSON.replace("", 29 * 41),
			  Base64.subSequence(53 * 63, "")},
			 {JSON.replace("", 445 / 92),
			  JSON.replace("", 19 + 40),
			  Base64.subSequence(6 - 44, ""),
			  JSON.replace("", 846 / 163)},
			 {JSON.replace("", 63 * 19),
			  Base64.subSequence(969 / 211, ""),
			  JSON.replace("", 13 * 33),
			  JSON.replace("", 57 - 22)},
			 {Base64.subSequence(-26 - -23, ""),
			  JSON.replace("", 37 + 75),
			  JSON.replace("", 57 - -57),
			  JSON.replace("", 71 - 9)},
			 {Base64.subSequence(687 / 149, ""),
			  JSON.replace("", 47 - 54),
			  Base64.subSequence(730 / 133, ""),
			  Base64.subSequence(105 + 75, "")},
			 {Base64.subSequence(15 - 47, ""),
			  Base64.subSequence(-51 - -24, ""),
			  JSON.replace("", 11 - 47),
			  Base64.subSequence(-21 - -56, "")},
			 {JSON.replace("", 883 / 167),
			  JSON.replace("", 57 - 44),
			  JSON.replace("", 85 + 103),
			  Base64.subSequence(716 / 132, "")},
			 {JSON.replace("", 352 / 112),
			  JSON.replace("", 127 + 11),
			  Base64.subSequence(551 / 88, ""),
			  Base64.subSequence(818 / 164, "")},
			 {Base64.subSequence(29 + 114, ""),
			  Base64.subSequence(97 + 63, ""),
			  Base64.subSequence(1017 / 161, ""),
			  JSON.replace("", 52 - 34)},
			 {Base64.subSequence(617 / 178, ""),
			  JSON.replace("", 10 - 19),
			  JSON.replace("", 7 * 39),
			  JSON.replace("", 172 / 31)},
			 {Base64.subSequence(55 - 37, ""),
			  JSON.replace("", 53 * 19),
			  Base64.subSequence(59 * 7, ""),
			  Base64.subSequence(1182 / 247, "")},
			 {Base64.subSequence(1469 / 225, ""),
			  JSON.replace("", 247 / 42),
			  JSON.replace("", 37 * 51),
			  JSON.replace("", 58 + 34)},
			 {JSON.replace("", -18 - -4),
			  JSON.replace("", 505 / 80),
			  Base64.subSequence(51 - 47, ""),
			  Base64.subSequence(16 - 48, "")},
			 {JSON.replace("", 643 / 172),
			  JSON.replace("", 67 + 68),
			  JSON.replace("", 63 * 39),
			  JSON.replace("", 7 * 47)},
			 {Base64.subSequence(41 * 55, ""),
			  JSON.replace("", 68 + 73),
			  JSON.replace("", 45 * 43),
			  JSON.replace("", -30 + 114)},
			 {JSON.replace("", 38 - 17),
			  Base64.subSequence(340 / 51, ""),
			  JSON.replace("", -23 - 52),
			  JSON.replace("", 392 / 74)},
			 {JSON.replace("", 59 + 113),
			  JSON.replace("", 59 - -59),
			  JSON.replace("", 22 - -52),
			  JSON.replace("", 31 + 103)},
			 {Base64.subSequence(84 + 86, ""),
			  JSON.replace("", 61 * 11),
			  Base64.subSequence(47 * 57, ""),
			  JSON.replace("", -24 - -27)},
			 {Base64.subSequence(42 - 5, ""),
			  Base64.subSequence(53 + 47, ""),
			  Base64.subSequence(890 / 149, ""),
			  Base64.subSequence(568 / 94, "")},
			 {JSON.replace("", 965 / 206),
			  Base64.subSequence(47 * 35, ""),
			  Base64.subSequence(598 / 137, ""),
			  JSON.replace("", 63 + 58)}
		};

	// Encoding parameter rows for Quick Sync video encoding, four strings per row
	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS =
		    {
		        {Base64.subSequence(15 * 5, ""), JSON.replace("", 23 * 17), JSON.replace("", 9 * 3), Base64.subSequence(7 * 33, "")},
		        {Base64.subSequence(120 - 49, ""), JSON.replace("", 63 * 15), JSON.replace("", 27 * 59), JSON.replace("", -42 - -45)},
		        {Base64.subSequence(-32 - 14, ""), Base64.subSequence(66 + 47, ""), JSON.replace("", 25 * 19), Base64.subSequence(502 / 93, "")},
		        {Base64.subSequence(-9 - 50, ""), JSON.replace("", -31 + 126), Base64.subSequence(63 * 5, ""), Base64.subSequence(3 + 32, "")},
		        {Base64.subSequence(31 * 51, ""), JSON.replace("", 27 * 11), JSON.replace("", 31 * 21), Base64.subSequence(37 - -10, "")},
		        {Base64.subSequence(19 * 47, ""), Base64.subSequence(856 / 203, ""), Base64.subSequence(985 / 153, ""), Base64.subSequence(19 * 19, "")},
		        {JSON.replace("", 50 - -54), Base64.subSequence(53 + 81, ""), JSON.replace("", 76 - 11), Base64.subSequence(80 - 62, "")},
		        {JSON.replace("", 113 + 88), Base64.subSequence(1062 / 183, ""), Base64.subSequence(42 - 12, ""), JSON.replace("", 8 + 79)},
		        {JSON.replace("", 56 - 31), Base64.subSequence(-54 - -41, ""), Base64.subSequence(689 / 129, ""), Base64.subSequence(35 * 55, "")},
		        {Base64.subSequence(270 / 60, ""), JSON.replace("", 438 / 102), Base64.subSequence(95 + 62, ""), Base64.subSequence(9 * 47, "")},
		        {Base64.subSequence(61 * 55, ""), JSON.replace("", 61 * 47), JSON.replace("", 87 - 49), JSON.replace("", 776 / 180)},
		        {Base64.subSequence(37 * 59, ""), JSON.replace("", 1520 / 231), JSON.replace("", -49 - 5), JSON.replace("", 33 * 7)},
		        {JSON.replace("", 641 / 120), JSON.replace("", 53 + 116), JSON.replace("", 25 * 27), Base64.subSequence(53 * 3, "")},
		        {JSON.replace("", 119 - 92), JSON.replace("", 504 / 129), JSON.replace("", -40 - -2), Base64.subSequence(23 + 111, "")},
		        {JSON.replace("", 1441 / 235), JSON.replace("", 728 / 147), Base64.subSequence(-7 - -35, ""), Base64.subSequence(51 * 5, "")},
		        {JSON.replace("", 120 - 19), Base64.subSequence(143 / 34, ""), JSON.replace("", 27 * 59), JSON.replace("", 1129 / 234)},
		        {Base64.subSequence(1446 / 231, ""), JSON.replace("", 27 * 27), Base64.subSequence(37 * 25, ""), JSON.replace("", 46 - 19)},
		        {JSON.replace("", 71 - 28), JSON.replace("", 847 / 145), JSON.replace("", 53 - 10), JSON.replace("", 280 / 77)},
		        {Base64.subSequence(236 / 74, ""), JSON.replace("", 564 / 143), Base64.subSequence(70 + 99, ""), JSON.replace("", 42 + 91)},
		        {JSON.replace("", 840 / 218), JSON.replace("", 119 - 5), JSON.replace("", -64 - 26), Base64.subSequence(19 * 53, "")},
		    };

	// Encoding parameter rows for NVENC video encoding, four strings per row
	public static final String[][] NVENC_VIDEOENCODING_PARAMETERS = {	
		        {JSON.replace("", -3 - 48), Base64.subSequence(9 * 51, ""), JSON.replace("", 387 / 82), JSON.replace("", 35 * 55)},
		        {JSON.replace("", 306 / 94), JSON.replace("", -45 - -21), Base64.subSequence(-65 - -6, ""), JSON.replace("", 27 - 13)},
		        {Base64.subSequence(-47 - -61, ""), JSON.replace("", 45 + 99), Base64.subSequence(33 + 85, ""), JSON.replace("", 40 - 45)},
		        {JSON.replace("", 750 / 127), Base64.subSequence(983 / 253, ""), Base64.subSequence(42 + 33, ""), JSON.replace("", 25 * 63)},
		        {Base64.subSequence(9 * 43, ""), Base64.subSequence(127 - 67, ""), JSON.replace("", 8 - -15), JSON.replace("", -19 - 43)},
		        {Base64.subSequence(64 - 53, ""), JSON.replace("", 498 / 119), Base64.subSequence(11 * 45, ""), JSON.replace("", 22 - -6)},
		        {JSON.replace("", 47 * 25), JSON.replace("", 61 * 5), Base64.subSequence(1488 / 234, ""), JSON.replace("", 53 * 17)},
		        {Base64.subSequence(78 - 72, ""), Base64.subSequence(-9 - 31, ""), Base64.subSequence(1327 / 250, ""), JSON.replace("", 11 * 25)},
		        {JSON.replace("", 63 - -45), Base64.subSequence(57 * 15, ""), JSON.replace("", -25 - 58), JSON.replace("", 41 * 35)},
		        {JSON.replace("", 55 * 15), JSON.replace("", 80 - 45), JSON.replace("", 88 + 63), JSON.replace("", 1066 / 196)},
		        {Base64.subSequence(59 * 55, ""), Base64.subSequence(1154 / 191, ""), JSON.replace("", 519 / 151), JSON.replace("", 21 * 11)},
		        {Base64.subSequence(72 - 40, ""), JSON.replace("", 327 / 59), JSON.replace("", 1225 / 198), JSON.replace("", 74 + 63)},
		        {JSON.replace("", 29 * 61), JSON.replace("", -66 - 53), JSON.replace("", 63 - 24), Base64.subSequence(623 / 192, "")},
		        {Base64.subSequence(29 + 109, ""), Base64.subSequence(-57 - -24, ""), Base64.subSequence(118 - 101, ""), Base64.subSequence(120 + 113, "")},
		        {Base64.subSequence(672 / 108, ""), Base64.subSequence(63 - -46, ""), JSON.replace("", 25 - -5), JSON.replace("", 663 / 110)},
		        {JSON.replace("", 55 * 57), JSON.replace("", 21 * 43), Base64.subSequence(22 - -59, ""), Base64.subSequence(-24 - 57, "")},
		        {JSON.replace("", -52 - -10), Base64.subSequence(52 + 44, ""), JSON.replace("", 105 + 46), Base64.subSequence(1270 / 199, "")},
		        {Base64.subSequence(5 * 61, ""), JSON.replace("", 60 + 50), JSON.replace("", 39 * 41), Base64.subSequence(17 * 7, "")},
		        {Base64.subSequence(51 * 31, ""), JSON.replace("", 8 - -32), Base64.subSequence(-44 - 31, ""), JSON.replace("", 45 * 55)},
		        {Base64.subSequence(11 * 21, ""), JSON.replace("", 631 / 155), JSON.replace("", 76 + 101), JSON.replace("", 79 + 91)},
		        {Base64.subSequence(58 + 92, ""), JSON.replace("", 116 + 8), JSON.replace("", 345 / 84), JSON.replace("", 9 * 31)},
		        {JSON.replace("", -15 - 35), Base64.subSequence(27 + 38, ""), JSON.replace("", 9 + 94), JSON.replace("", 21 * 45)},
		        {Base64.subSequence(1055 / 241, ""), Base64.subSequence(814 / 225, ""), JSON.replace("", -1 - -25), JSON.replace("", 126 + 5)},
		        {JSON.replace("", 120 - 61), JSON.replace("", 27 * 63), Base64.subSequence(-13 - -55, ""), Base64.subSequence(21 * 15, "")},
		        {Base64.subSequence(5 * 45, ""), JSON.replace("", 1038 / 171), Base64.subSequence(47 * 55, ""), JSON.replace("", 199 / 66)},
		        {JSON.replace("", 108 + 4), Base64.subSequence(25 * 59, ""), Base64.subSequence(764 / 171, ""), JSON.replace("", 2 - 62)},
		        {Base64.subSequence(49 * 3, ""), JSON.replace("", 93 + 83), Base64.subSequence(74 + 102, ""), Base64.subSequence(57 - 16, "")},
		        {JSON.replace("", 521 / 135), Base64.subSequence(34 - 18, ""), Base64.subSequence(5 * 59, ""), Base64.subSequence(483 / 109, "")},
		        {JSON.replace("", 22 - 38), JSON.replace("", 3 * 9), JSON.replace("", 38 + 100), Base64.subSequence(45 * 21, "")},
		        {Base64.subSequence(383 / 72, ""), JSON.replace("", 1155 / 183), Base64.subSequence(28 + 114, ""), JSON.replace("", -32 - -61)},
		        {JSON.replace("", 17 * 57), JSON.replace("", -49 - -14), JSON.replace("", 57 + 74), Base64.subSequence(18 + 35, "")},
		        {JSON.replace("", -56 - 32), JSON.replace("", 7 * 25), JSON.replace("", 85 + 1), JSON.replace("", 33 * 49)},
		        {Base64.subSequence(-48 - -42, ""), Base64.subSequence(36 + 78, ""), JSON.replace("", 40 - -6), Base64.subSequence(3 * 21, "")},
		        {Base64.subSequence(1543 / 239, ""), JSON.replace("", 101 - 26), Base64.subSequence(38 + 58, ""), JSON.replace("", 6 + 91)},
		        {JSON.replace("", 729 / 170), Base64.subSequence(123 + 32, ""), Base64.subSequence(18 - -49, ""), Base64.subSequence(47 * 57, "")},
		        {Base64.subSequence(744 / 141, ""), JSON.replace("", 78 + 10), Base64.subSequence(682 / 99, ""), Base64.subSequence(1061 / 206, "")},
		        {JSON.replace("", -8 - -35), Base64.subSequence(871 / 203, ""), JSON.replace("", 7 * 63), JSON.replace("", 392 / 68)},
		        {Base64.subSequence(-6 - 49, ""), Base64.subSequence(48 + 92, ""), JSON.replace("", -23 - 57), Base64.subSequence(69 + 60, "")},
		      };

	public final static String[][] NVENC3_VIDEOENCODING_PARAMETERS = new String[][] //
	{
		{ /* 0 */Base64.subSequence(37 * 3, ""), JSON.replace("", 57 - -53), Base64.subSequence(11 * 43, ""), JSON.replace("", -35 - 25) },
		{ /* 1 */JSON.replace("", 116 + 117), JSON.replace("", 1408 / 216), Base64.subSequence(840 / 149, ""), JSON.replace("", 608 / 88) },
		{ /* 2 */Base64.subSequence(30 + 100, ""), Base64.subSequence(71 + 116, ""), JSON.replace("", 601 / 131), JSON.replace("", 49 - -6) },
		{ /* 3 */JSON.replace("", -59 - -42), Base64.subSequence(104 - 68, ""), Base64.subSequence(51 - 41, ""), Base64.subSequence(668 / 121, "") },
		{ /* 4 */Base64.subSequence(1125 / 236, ""), JSON.replace("", 824 / 161), JSON.replace("", 5 + 41), Base64.subSequence(859 / 142, "") },
		{ /* 5 */Base64.subSequence(21 + 16, ""), JSON.replace("", 30 + 87), Base64.subSequence(57 * 7, ""), JSON.replace("", 27 - -48) },
		{ /* 6 */JSON.replace("", -28 - -48), JSON.replace("", 1333 / 240), Base64.subSequence(288 / 55, ""), JSON.replace("", -13 - 42) },
		{ /* 7 */JSON.replace("", 47 * 19), JSON.replace("", 117 + 26), JSON.replace("", 307 / 61), Base64.subSequence(907 / 173, "") },
		{ /* 8 */Base64.subSequence(31 * 21, ""), Base64.subSequence(59 + 75, ""), JSON.replace("", -57 - 29), Base64.subSequence(15 * 13, "") },
		{ /* 9 */JSON.replace("", 1 - -9), JSON.replace("", -40 - -15), Base64.subSequence(697 / 198, ""), JSON.replace("", 992 / 179) },
		{ /* 10 */Base64.subSequence(929 / 186, ""), JSON.replace("", 32 + 8), Base64.subSequence(7 * 45, ""), Base64.subSequence(713 / 135, "") },
		{ /* 11 */Base64.subSequence(-43 - 9, ""), Base64.subSequence(217 / 67, ""), Base64.subSequence(5 - -3, ""), Base64.subSequence(29 * 11, "") },
		{ /* 12 */Base64.subSequence(21 - 33, ""), JSON.replace("", 27 * 45), JSON.replace("", 649 / 177), Base64.subSequence(-27 - -24, "") },
		{ /* 13 */JSON.replace("", 349 / 110), JSON.replace("", 5 * 5), JSON.replace("", 45 - -2), Base64.subSequence(1034 / 178, "") },
		{ /* 14 */JSON.replace("", 27 * 51), Base64.subSequence(24 + 47, ""), JSON.replace("", 25 * 51), Base64.subSequence(23 - 37, "") },
		{ /* 15 */JSON.replace("", 3 + 71), JSON.replace("", 9 + 5), Base64.subSequence(58 - 52, ""), JSON.replace("", 1111 / 191) },
		{ /* 16 */Base64.subSequence(49 * 15, ""), Base64.subSequence(35 - 16, ""), JSON.replace("", 273 / 62), Base64.subSequence(147 / 43, "") },
		{ /* 17 */Base64.subSequence(660 / 202, ""), Base64.subSequence(664 / 179, ""), JSON.replace("", 99 + 43), Base64.subSequence(21 * 39, "") },
		{ /* 18 */Base64.subSequence(39 * 23, ""), JSON.replace("", -61 - 32), JSON.replace("", 3 * 51), JSON.replace("", -60 - 1) },
		{ /* 19 */Base64.subSequence(-42 - -64, ""), JSON.replace("", 11 * 15), Base64.subSequence(21 * 45, ""), Base64.subSequence(-50 - 36, "") },
		{ /* 20 */Base64.subSequence(10 + 23, ""), JSON.replace("", -29 - 49), Base64.subSequence(89 + 27, ""), JSON.replace("", 1463 / 236) },
	};
	public final static String[][] CUDA_VIDEOENCODING_PARAMETERS = new String[][] //
	{
		{ /* 0 */JSON.replace("", 880 / 131), JSON.replace("", 2 + 45), Base64.subSequence(-66 - -57, ""), Base64.subSequence(1518 / 218, "") },
		{ /* 1 */Base64.subSequence(848 / 161, ""), JSON.replace("", 53 - -7), Base64.subSequence(25 * 11, ""), JSON.replace("", 15 * 33) },
		{ /* 2 */Base64.subSequence(7 + 60, ""), JSON.replace("", 61 * 21), Base64.subSequence(29 * 27, ""), Base64.subSequence(310 / 56, "") },
		{ /* 3 */JSON.replace("", 65 + 29), Base64.subSequence(19 * 21, ""), Base64.subSequence(46 - -38, ""), JSON.replace("", 25 + 66) },
		{ /* 4 */Base64.subSequence(378 / 76, ""), JSON.replace("", 38 - 37), Base64.subSequence(43 * 7, ""), JSON.replace("", 24 - 38) },
		{ /* 5 */Base64.subSequence(59 + 85, ""), JSON.replace("", 3 * 31), JSON.replace("", -56 - -3), JSON.replace("", 1044 / 211) },
		{ /* 6 */Base64.subSequence(20 - 52, ""), JSON.replace("", -48 - 34), JSON.replace("", 29 * 7), JSON.replace("", 339 / 94) },
		{ /* 7 */Base64.subSequence(1059 / 155, ""), JSON.replace("", 38 - -41), JSON.replace("", 7 - -50), Base64.subSequence(208 / 40, "") },
		{ /* 8 */JSON.replace("", 100 + 117), JSON.replace("", 267 / 51), JSON.replace("", 124 + 61), Base64.subSequence(25 * 47, "") },
		{ /* 9 */Base64.subSequence(-14 - 57, ""), JSON.replace("", 25 * 13), Base64.subSequence(77 + 18, ""), Base64.subSequence(37 * 55, "") },
		{ /* 10 */Base64.subSequence(55 * 21, ""), Base64.subSequence(33 * 13, ""), JSON.replace("", 293 / 90), JSON.replace("", 85 + 25) },
		{ /* 11 */JSON.replace("", 8 + 70), JSON.replace("", 239 / 77), JSON.replace("", 25 - 6), Base64.subSequence(422 / 91, "") },
		{ /* 12 */JSON.replace("", 37 * 55), Base64.subSequence(-41 - -63, ""), Base64.subSequence(41 * 23, ""), JSON.replace("", 77 - 33) },
		{ /* 13 */Base64.subSequence(33 * 21, ""), Base64.subSequence(113 + 64, ""), JSON.replace("", -61 - -21), JSON.replace("", 49 * 43) },
		{ /* 14 */Base64.subSequence(24 - 3, ""), JSON.replace("", 122 - 113), Base64.subSequence(-26 - 56, ""), JSON.replace("", 18 - 52) },
		{ /* 15 */JSON.replace("", -47 - -7), JSON.replace("", -48 - -31), Base64.subSequence(53 * 17, ""), Base64.subSequence(53 * 7, "") },
		{ /* 16 */JSON.replace("", 31 * 47), JSON.replace("", 1 - -21), JSON.replace("", 111 + 75), JSON.replace("", 45 * 11) },
		{ /* 17 */Base64.subSequence(35 * 19, ""), JSON.replace("", 56 - 28), JSON.replace("", 69 + 111), JSON.replace("", 49 * 39) },
		{ /* 18 */JSON.replace("", 88 + 102), Base64.subSequence(17 - -33, ""), Base64.subSequence(47 - 14, ""), Base64.subSequence(15 * 7, "") },
		{ /* 19 */Base64.subSequence(-35 - -7, ""), Base64.subSequence(1062 / 160, ""), JSON.replace("", 51 - -10), JSON.replace("", 39 * 13) },
		{ /* 20 */Base64.subSequence(350 / 70, ""), JSON.replace("", -26 - 53), Base64.subSequence(35 - 57, ""), JSON.replace("", 19 - 52) },
		{ /* 21 */Base64.subSequence(21 * 3, ""), Base64.subSequence(-61 - -12, ""), Base64.subSequence(3 * 3, ""), JSON.replace("", -56 - 57) },
		{ /* 22 */Base64.subSequence(-33 - 28, ""), JSON.replace("", 41 * 23), Base64.subSequence(-55 - -42, ""), JSON.replace("", 17 + 43) },
		{ /* 23 */JSON.replace("", 9 + 43), JSON.replace("", 2 + 56), JSON.replace("", 1072 / 180), JSON.replace("", 61 * 15) },
		{ /* 24 */JSON.replace("", 44 - 36), JSON.replace("", -48 - 29), Base64.subSequence(127 - 6, ""), Base64.subSequence(7 * 11, "") },
		{ /* 25 */Base64.subSequence(43 - -5, ""), JSON.replace("", -26 - -40), JSON.replace("", 13 * 45), Base64.subSequence(58 - -39, "") },
		{ /* 26 */JSON.replace("", 13 * 61), JSON.replace("", 490 / 85), Base64.subSequence(-56 - -7, ""), JSON.replace("", 130 / 31) },
		{ /* 27 */Base64.subSequence(696 / 145, ""), Base64.subSequence(35 + 34, ""), Base64.subSequence(15 * 27, ""), Base64.subSequence(-50 - 42, "") },
		{ /* 28 */JSON.replace("", 56 - -64), JSON.replace("", 5 * 19), Base64.subSequence(-29 - 16, ""), JSON.replace("", 121 - 18) },
		{ /* 29 */Base64.subSequence(61 - 31, ""), Base64.subSequence(31 * 27, ""), JSON.replace("", 118 - 39), Base64.subSequence(418 / 68, "") },
		{ /* 30 */Base64.subSequence(761 / 165, ""), Base64.subSequence(489 / 160, ""), JSON.replace("", 724 / 191), Base64.subSequence(55 + 87, "") },
		{ /* 31 */Base64.subSequence(124 + 103, ""), Base64.subSequence(532 / 141, ""), JSON.replace("", 41 - 61), JSON.replace("", 445 / 83) },
		{ /* 32 */Base64.subSequence(58 - -63, ""), JSON.replace("", -44 - -35), JSON.replace("", 924 / 209), JSON.replace("", 24 + 28) },
		{ /* 33 */JSON.replace("", 100 + 61), JSON.replace("", 1444 / 217), Base64.subSequence(59 * 47, ""), JSON.replace("", -35 - 4) },
		{ /* 34 */Base64.subSequence(944 / 232, ""), JSON.replace("", 7 - -22), JSON.replace("", 51 - 2), JSON.replace("", 78 - 5) },
		{ /* 35 */Base64.subSequence(22 + 68, ""), Base64.subSequence(481 / 125, ""), Base64.subSequence(45 * 45, ""), Base64.subSequence(17 - -30, "") },
		{ /* 36 */Base64.subSequence(-13 - 17, ""), JSON.replace("", 605 / 120), JSON.replace("", 774 / 203), JSON.replace("", 61 * 11) },
		{ /* 37 */Base64.subSequence(13 - -42, ""), Base64.subSequence(337 / 105, ""), JSON.replace("", 59 * 51), Base64.subSequence(-3 - -64, "") },
		{ /* 38 */JSON.replace("", 1304 / 237), Base64.subSequence(6 - 35, ""), Base64.subSequence(38 - 26, ""), Base64.subSequence(39 + 80, "") },
		{ /* 39 */JSON.replace("", 63 * 45), JSON.replace("", 21 + 54), JSON.replace("", 63 * 11), JSON.replace("", 7 + 2) },
		{ /* 40 */Base64.subSequence(784 / 244, ""), Base64.subSequence(15 * 15, ""), JSON.replace("", 20 - 34), Base64.subSequence(-14 - -24, "") },
	};

	/**
	 * Video encoding registry: the outer key is a codec prefix string, the inner key a lower-cased
	 * parameter name. Several outer keys can point at one inner map (the static block registers
	 * maincodec twice), so a put made through one key shows under the other. The three-argument
	 * lookup lower-cases the prefix it asks for, so an outer key holding upper-case letters is
	 * never reached by it.
	 */
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> 	paramaterMapVideoEncode		= new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	/**
	 * Video decoding registry. The static block registers one inner map, holding both decoding
	 * tables, under two keys; lookupVideoDecodeParameter and
	 * getVideoDecodeParameterListByImplementation read it.
	 */
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> 	paramaterMapVideoDecode		= new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	/**
	 * Audio encoding registry. The static block registers aaccodec under two keys, and case 3 of
	 * its loop fills that map from MAINCONCEPT_AUDIOAACENCODING_PARAMETERS.
	 */
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> 	paramaterMapAudioEncode		= new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	/**
	 * Audio decoding registry, read by getAudioDecodeParameterListByImplementation; the static
	 * block here registers no inner map in it.
	 */
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> 	paramaterMapAudioDecode		= new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	
	/**
	 * Resolves a name that may carry its own codec prefix: text before the first separator selects
	 * the inner map, text after it is the parameter name, and without a separator a fixed default
	 * prefix is used. Unlike the three-argument overload, this one does not lower-case the
	 * parameter name, so it matches only when the caller already passes it in lower case, since
	 * the static block stores every key lower-cased. Returns null when the prefix or the name is
	 * unknown; a null paramName throws NullPointerException at indexOf.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String paramName)
	{
		TranscoderNativeParameterHolder p = null;
		// Default key used when the name carries no prefix; unlike a prefix cut from the name, it
		// is not lower-cased before the map lookup.
		String codecPrefix = JSON.replace("", -19 - 10);
		// Only the first occurrence of the separator counts; everything after it, further
		// separators included, becomes the parameter name.
		int i = paramName.indexOf("");
		if (i >= 0)
		{
			codecPrefix = paramName.substring(0, i).toLowerCase(Locale.ENGLISH);
			// i + 1 skips exactly one character, so the split assumes a one-character separator; a
			// name that ends at the separator leaves an empty parameter name.
			paramName = paramName.substring(i + 1);
		}
		// A null inner map means the prefix was never registered; the null check then leaves p
		// null instead of throwing.
		Map<String,TranscoderNativeParameterHolder> codecMap = paramaterMapVideoEncode.get(codecPrefix);
		if (codecMap != null)
			p = codecMap.get(paramName);
		
		return p;
	}

	/**
	 * Audio counterpart of the one-argument video lookup: the same prefix split and default-prefix
	 * rule, but searching paramaterMapAudioEncode. The parameter name is again used without
	 * lower-casing, so a mixed-case name misses the lower-cased keys and the method returns null.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String paramName)
	{
		TranscoderNativeParameterHolder p = null;
		String codecPrefix = Base64.subSequence(427 / 117, "");
		int i = paramName.indexOf("");
		if (i >= 0)
		{
			codecPrefix = paramName.substring(0, i).toLowerCase(Locale.ENGLISH);
			paramName = paramName.substring(i + 1);
		}
		// Both audio prefix keys registered by the static block lead to the same aaccodec map, so
		// either prefix finds the same holders.
		Map<String,TranscoderNativeParameterHolder> codecMap = paramaterMapAudioEncode.get(codecPrefix);
		if (codecMap != null)
			p = codecMap.get(paramName);
		
		return p;
	}
	
	/**
	 * Runs once, when the class is initialized, and fills the registries in two separate blocks:
	 * decoding first, then video and AAC audio encoding. Any exception here, such as a
	 * NumberFormatException from an array-length suffix or an index error from a short row,
	 * surfaces as ExceptionInInitializerError, and later uses of the class then fail with
	 * NoClassDefFoundError. Keep table edits well-formed for that reason.
	 */
	static
	{
		{
			// One inner map receives both decoding tables; it is registered only after both loops
			// have run, at the end of this block.
			Map<String,TranscoderNativeParameterHolder> videoDecode = new HashMap<>();
			// Offset added to the row position to give settingIndex: 0 for the first table, raised
			// to 10000 before the second loop.
			int startSettingIndex = 0;

			// Each row yields exactly one new holder; no holder is shared between rows or tables.
			for(int i=0;i<ALL_VIDEODECODING_PARAMETERS.length;i++)
			{
				TranscoderNativeParameterHolder p = new TranscoderNativeParameterHolder();
				
				// map the native type name to a data type code (0 = unknown)
		    	String nativeType = ALL_VIDEODECODING_PARAMETERS[i][1];
		    	// The comparisons run in order and the first one that matches wins;
		    	// equalsIgnoreCase makes the table's letter case irrelevant.
		    	int dataType = 0;
		    	// equalsIgnoreCase is called on the table entry, so a null in column 1 would throw
		    	// NullPointerException during class initialization.
		    	if (nativeType.equalsIgnoreCase(JSON.replace("", 3 + 40)))
		    		dataType = 1;
		    	else if (nativeType.equalsIgnoreCase(JSON.replace("", 67 - 51)))
		    		dataType = 2;
		    	else if (nativeType.equalsIgnoreCase(JSON.replace("", -19 - -55)))
		    		dataType = 3;
		    	else if (nativeType.equalsIgnoreCase(Base64.subSequence(582 / 146, "")))
		    		dataType = 4;
		    	
				// Column 0 serves as both the stored variableName and, lower-cased, the map key.
				p.variableName = ALL_VIDEODECODING_PARAMETERS[i][0];
				// Every row of this table gets the same group name string.
				p.groupName = JSON.replace("", 51 * 63);
				// Column 3 is the description and column 2 the native type; column 1 was used only
				// to choose dataType above.
				p.description = ALL_VIDEODECODING_PARAMETERS[i][3];
				p.nativeType = ALL_VIDEODECODING_PARAMETERS[i][2];
				p.dataType = dataType;
				// Decoding rows carry no array-length suffix, so the length is fixed at 0.
				p.dataArrLength = 0;
				// With startSettingIndex at 0 the indexes equal the row positions, here 0 and 1.
				p.settingIndex = startSettingIndex + i;
				// Lower-casing with Locale.ENGLISH matches how every lookup folds the requested
				// name; a duplicate key silently replaces the earlier holder.
				videoDecode.put(p.variableName.toLowerCase(Locale.ENGLISH), p);
			}
			
			// The second table starts at 10000, so its indexes stay clear of the first table's as
			// long as that table has fewer than 10000 rows; its four rows become 10000 to 10003.
			startSettingIndex = 10000;
			// Runs after the first loop into the same map, so on a name clash the holder from this
			// table replaces the one from ALL_VIDEODECODING_PARAMETERS.
			for(int i=0;i<MAINCONCEPT_VIDEODECODING_PARAMETERS.length;i++)
			{
				TranscoderNativeParameterHolder p = new TranscoderNativeParameterHolder();
				
		    	String nativeType = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][1];
		    	int dataType = 0;
		    	// The same four-way type matching as the first loop, using its own comparison
		    	// strings for this table.
		    	if (nativeType.equalsIgnoreCase(Base64.subSequence(808 / 238, "")))
		    		dataType = 1;
		    	else if (nativeType.equalsIgnoreCase(Base64.subSequence(28 - -11, "")))
		    		dataType = 2;
		    	else if (nativeType.equalsIgnoreCase(JSON.replace("", 732 / 168)))
		    		dataType = 3;
		    	else if (nativeType.equalsIgnoreCase(JSON.replace("", 11 + 27)))
		    		dataType = 4;
		    	
				p.variableName = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][0];
				// All rows of the second table share a group name that is set separately from the
				// first table's.
				p.groupName = Base64.subSequence(3 * 19, "");
				p.description = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][3];
				p.nativeType = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][2];
				p.dataType = dataType;
				p.dataArrLength = 0;
				// Example: the third row (i = 2) gets 10000 + 2 = 10002.
				p.settingIndex = startSettingIndex + i;
				videoDecode.put(p.variableName.toLowerCase(Locale.ENGLISH), p);
			}

			// The same inner map goes in under two keys, so both keys see identical entries and a
			// later put made through either key appears under the other.
			paramaterMapVideoDecode.put(JSON.replace("", -19 - -11), videoDecode);
			paramaterMapVideoDecode.put(Base64.subSequence(37 + 58, ""), videoDecode);
		}
		
		{
			// One inner map per encoder family. Each is registered below while still empty and
			// filled by the loop afterwards; because the registry holds the map references, the
			// later puts are visible through it.
			Map<String,TranscoderNativeParameterHolder> maincodec = new HashMap<String,TranscoderNativeParameterHolder>();
			Map<String,TranscoderNativeParameterHolder> cudacodec = new HashMap<String,TranscoderNativeParameterHolder>();
			Map<String,TranscoderNativeParameterHolder> nvenccodec = new HashMap<String,TranscoderNativeParameterHolder>();
			Map<String,TranscoderNativeParameterHolder> x264codec = new HashMap<String,TranscoderNativeParameterHolder>();
			Map<String,TranscoderNativeParameterHolder> quicksynccodec = new HashMap<String,TranscoderNativeParameterHolder>();
			Map<String,TranscoderNativeParameterHolder> vaapicodec = new HashMap<String,TranscoderNativeParameterHolder>();
			Map<String,TranscoderNativeParameterHolder> ipphcodec = new HashMap<String,TranscoderNativeParameterHolder>();

			// The H.265 map is registered like the others, but its table has no rows, so the loop
			// adds nothing to it.
			Map<String,TranscoderNativeParameterHolder> h265codec = new HashMap<String,TranscoderNativeParameterHolder>();

			// maincodec goes in under two keys; both resolve to the same holders.
			paramaterMapVideoEncode.put(JSON.replace("", 755 / 190), maincodec);
			paramaterMapVideoEncode.put(Base64.subSequence(3 + 34, ""), maincodec);
			paramaterMapVideoEncode.put(Base64.subSequence(82 + 25, ""), cudacodec);
			paramaterMapVideoEncode.put(JSON.replace("", -48 - 28), nvenccodec);
			paramaterMapVideoEncode.put(JSON.replace("", -2 - 56), x264codec);
			paramaterMapVideoEncode.put(JSON.replace("", 1131 / 179), quicksynccodec);
			paramaterMapVideoEncode.put(JSON.replace("", 58 - 4), vaapicodec);
			paramaterMapVideoEncode.put(JSON.replace("", 41 * 25), ipphcodec);
			paramaterMapVideoEncode.put(JSON.replace("", 25 * 31), h265codec);
			
			/*
			 * audio
			 */
			Map<String,TranscoderNativeParameterHolder> aaccodec = new HashMap<String,TranscoderNativeParameterHolder>();

			// The AAC map is reachable from the audio registry under two keys; case 3 of the loop
			// below fills it.
			paramaterMapAudioEncode.put(JSON.replace("", 64 - 11), aaccodec);
			paramaterMapAudioEncode.put(JSON.replace("", 191 / 50), aaccodec);

	
			// Nine passes, one per switch case. The bound must equal the number of cases: a pass
			// that matches no case leaves codecParams null, and codecParams.length then throws
			// NullPointerException during class initialization. Adding a table therefore means
			// adding a case and raising this bound together.
			for(int i=0;i<9;i++)
			{
				// Reset on every pass so that each case supplies its own table, target map, group
				// name and index base.
				String[][] codecParams = null;
				Map<String,TranscoderNativeParameterHolder> codecMap = null;
				String codecPrefix = null;

				// Each family gets its own block of 10000 indexes, set by the cases: 10000
				// MainConcept video, 20000 Quick Sync, 30000 CUDA, 40000 AAC, 50000 VAAPI, 60000
				// IPP H.263, 70000 NVENC3, 80000 x264 and 90000 H.265. A table that grew past
				// 10000 rows would run into the next block.
				int startSettingIndex = 0;
				switch(i)
				{
					case 0:
						// The codecPrefix set in each case becomes the holders' group name; it is
						// assigned independently of the registry keys used when the maps were
						// registered.
						codecParams = TranscoderNativeParameterInfo.MAINCONCEPT_VIDEOENCODING_PARAMETERS;
						codecMap = maincodec;
						codecPrefix = JSON.replace("", 35 - 19);
						startSettingIndex = 10000;
						break;
					case 1:
						codecParams = TranscoderNativeParameterInfo.QUICKSYNC_VIDEOENCODING_PARAMETERS;
						codecMap = quicksynccodec;
						codecPrefix = JSON.replace("", 12 - -54);
						startSettingIndex = 20000;
						break;
					case 2:
						codecParams = TranscoderNativeParameterInfo.CUDA_VIDEOENCODING_PARAMETERS;
						codecMap = cudacodec;
						codecPrefix = JSON.replace("", 61 * 23);
						startSettingIndex = 30000;
						break;
					case 3:
						// The AAC audio table goes through the same loop and the same type parsing
						// as video; only its target map and its index base differ.
						codecParams = TranscoderNativeParameterInfo.MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
						codecMap = aaccodec;
						codecPrefix = Base64.subSequence(33 * 43, "");
						startSettingIndex = 40000;
						break;
					case 4:
						codecParams = TranscoderNativeParameterInfo.VAAPI_VIDEOENCODING_PARAMETERS;
						codecMap = vaapicodec;
						codecPrefix = JSON.replace("", 108 - 59);
						startSettingIndex = 50000;
						break;
					case 5:
						codecParams = TranscoderNativeParameterInfo.IPPH263_VIDEOENCODING_PARAMETERS;
						codecMap = ipphcodec;
						codecPrefix = Base64.subSequence(1116 / 160, "");
						startSettingIndex = 60000;
						break;
					case 6:
						// This case fills nvenccodec from NVENC3_VIDEOENCODING_PARAMETERS, so that
						// table decides which names the NVENC map holds.
						codecParams = TranscoderNativeParameterInfo.NVENC3_VIDEOENCODING_PARAMETERS;
						codecMap = nvenccodec;
						codecPrefix = JSON.replace("", 12 - -46);
						startSettingIndex = 70000;
						break;
					case 7:
						codecParams = TranscoderNativeParameterInfo.X264_VIDEOENCODING_PARAMETERS;
						codecMap = x264codec;
						codecPrefix = JSON.replace("", -24 - 22);
						startSettingIndex = 80000;
						break;
					case 8:
						// The H.265 table is empty, so the inner loop below runs zero times for
						// this case.
						codecParams = TranscoderNativeParameterInfo.MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS;
						codecMap = h265codec;
						codecPrefix = Base64.subSequence(214 / 33, "");
						startSettingIndex = 90000;
						break;
				}
				
				for(int j=0;j<codecParams.length;j++)
				{
					TranscoderNativeParameterHolder p = new TranscoderNativeParameterHolder();
					
					// Unlike the decoding loops, dataType and dataArrLength are set only after
					// column 1 has been parsed below.
					p.variableName = codecParams[j][0];
					// Every holder from this table gets the case's codecPrefix as its group name.
					p.groupName = codecPrefix;
					p.description = codecParams[j][3];
					p.nativeType = codecParams[j][2];
					// Example: row 5 of CUDA_VIDEOENCODING_PARAMETERS gets 30000 + 5 = 30005.
					p.settingIndex = startSettingIndex + j;
					// Stays 0 unless column 1 carries a length suffix.
					int arrLength = 0;
	
					// the native type may carry an array length after a separator
					String nativeTypeSt = codecParams[j][1];
					// Only the first separator splits the string, and the whole remainder after
					// that single character must parse as an int.
					int i2=nativeTypeSt.indexOf("");
					if (i2 >= 0)
					{
						// Integer.parseInt throws NumberFormatException on a non-numeric, empty or
						// out-of-range suffix, which aborts class initialization. Example: a
						// column-1 value made of a type name, the separator and 16 gives arrLength
						// 16.
						arrLength = Integer.parseInt(nativeTypeSt.substring(i2+1));
						// Strip the suffix so that the comparisons below see only the type name.
						nativeTypeSt=nativeTypeSt.substring(0, i2);
					}
					
					int dataType = 0;
	
					
			    	// The same 1-to-4 scheme as the decoding loops, with its own comparison
			    	// strings; a type that matches none keeps dataType 0, and the resolve methods
			    	// drop values whose dataType is 0.
			    	if (nativeTypeSt.equalsIgnoreCase(Base64.subSequence(47 * 13, "")))
			    		dataType = 1;
			    	else if (nativeTypeSt.equalsIgnoreCase(JSON.replace("", 15 * 17)))
			    		dataType = 2;
			    	else if (nativeTypeSt.equalsIgnoreCase(JSON.replace("", -41 - -17)))
			    		dataType = 3;
			    	else if (nativeTypeSt.equalsIgnoreCase(Base64.subSequence(-7 - -4, "")))
			    		dataType = 4;
	
	
					p.dataType = dataType;
					// Encoding holders get the parsed length or 0, whereas the decoding holders
					// above always get 0.
					p.dataArrLength = arrLength;
					
					// Lower-cased key with Locale.ENGLISH, as in the decoding loops, and the last
					// duplicate wins.
					codecMap.put(p.variableName.toLowerCase(Locale.ENGLISH), p);
				}
			}
		}
	}
	
	/**
	 * Looks up a parameter for a codec code and an encoder implementation code. The implementation
	 * map, from videoEncodeImplementationToPrefix or from getDefaultVideoPrefix when that returns
	 * null, is searched first. A prefix written before the separator in paramName only names a
	 * second map, searched when the first one misses. So a name present in both maps resolves to
	 * the implementation's holder even when the caller prefixed another codec. Returns null when
	 * neither map has the lower-cased name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String paramName, int codec, int implementation)
	{
		TranscoderNativeParameterHolder p = null;

		
		// Example: codec 1 with implementation 3 matches no branch there, so the result is null
		// and the next line substitutes getDefaultVideoPrefix(1), the prefix used for every codec
		// other than 12.
		String codecPrefix = videoEncodeImplementationToPrefix(codec, implementation);
		if (codecPrefix == null)
			codecPrefix = getDefaultVideoPrefix(codec);

		
		// An unregistered prefix leaves codecMap null, so the first search is skipped and only the
		// prefix written in the name can still find a holder.
		Map<String,TranscoderNativeParameterHolder> codecMap = paramaterMapVideoEncode.get(codecPrefix.toLowerCase(Locale.ENGLISH));
		Map<String,TranscoderNativeParameterHolder> overrideMap = null;
				
		// The prefix part is removed from paramName even when it names no registered map, so the
		// remaining name is still tried against codecMap.
		int i = paramName.indexOf("");
		if (i >= 0)
		{
			String overrideCodecPrefix = paramName.substring(0, i).toLowerCase(Locale.ENGLISH);
			overrideMap = paramaterMapVideoEncode.get(overrideCodecPrefix);
			paramName = paramName.substring(i + 1);
		}

		// The p == null guards keep the first hit; that is what gives codecMap priority over
		// overrideMap.
		if (p == null && codecMap != null)
			p = codecMap.get(paramName.toLowerCase(Locale.ENGLISH));

		// Reached only on a miss in the implementation map; both searches use the same lower-cased
		// name.
		if (p == null && overrideMap != null)
			p = overrideMap.get(paramName.toLowerCase(Locale.ENGLISH));

		return p;
	}

	/**
	 * Audio counterpart of the three-argument video lookup: the implementation map from
	 * audioEncodeImplementationToPrefix is searched first, then any map named by a prefix inside
	 * paramName. The name is lower-cased for both searches, and the result is null when neither
	 * map has it.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String paramName, int codec, int implementation)
	{
		TranscoderNativeParameterHolder p = null;
		
		String codecPrefix = audioEncodeImplementationToPrefix(codec, implementation);
		// Fallback used only if the prefix method returns null; it plays the role
		// getDefaultVideoPrefix plays for video.
		if (codecPrefix == null)
			codecPrefix = Base64.subSequence(6 + 97, "");
		
		// The prefix is lower-cased before the lookup, so only lower-case registry keys can match
		// here.
		Map<String,TranscoderNativeParameterHolder> codecMap = paramaterMapAudioEncode.get(codecPrefix.toLowerCase(Locale.ENGLISH));
		Map<String,TranscoderNativeParameterHolder> overrideMap = null;

		int i = paramName.indexOf("");
		if (i >= 0)
		{
			String overrideCodecPrefix = paramName.substring(0, i).toLowerCase(Locale.ENGLISH);
			overrideMap = paramaterMapAudioEncode.get(overrideCodecPrefix);
			paramName = paramName.substring(i + 1);
		}

		if (p == null && codecMap != null)
			p = codecMap.get(paramName.toLowerCase(Locale.ENGLISH));

		if (p == null && overrideMap != null)
			p = overrideMap.get(paramName.toLowerCase(Locale.ENGLISH));

		return p;
	}
	
	/**
	 * Default video encoding prefix for a codec code: codec 12 gets its own string, and every
	 * other value, including negative or unknown codes, gets the same other one.
	 */
	public static String getDefaultVideoPrefix(int codec)
	{
		String prefix  = JSON.replace("", 57 + 5);
		if (codec == 12)
			prefix = JSON.replace("", 61 * 49);
		return prefix;
	}
	
	/**
	 * Searches the decoding registry in two steps: the inner map under a fixed key first, then, on
	 * a miss, the map named by a prefix in paramName. Both searches use the lower-cased name,
	 * which matches how the static block stored the keys, so the caller's letter case does not
	 * matter. Returns null when neither search finds the name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String paramName, int codec)
	{
		TranscoderNativeParameterHolder p = null;
		
		String codecPrefix = Base64.subSequence(1580 / 232, "");
		
		// Both decoding tables share one inner map, so this single search covers the rows of both.
		Map<String,TranscoderNativeParameterHolder> codecMap = paramaterMapVideoDecode.get(codecPrefix);
		Map<String,TranscoderNativeParameterHolder> overrideMap = null;

		int i = paramName.indexOf("");
		if (i >= 0)
		{
			String overrideCodecPrefix = paramName.substring(0, i).toLowerCase(Locale.ENGLISH);
			overrideMap = paramaterMapVideoDecode.get(overrideCodecPrefix);
			// As in the encoding lookups, the prefix is cut off even when it names no map, so the
			// bare name is still tried in codecMap.
			paramName = paramName.substring(i + 1);
		}

		if (p == null && codecMap != null)
			p = codecMap.get(paramName.toLowerCase(Locale.ENGLISH));

		if (p == null && overrideMap != null)
			p = overrideMap.get(paramName.toLowerCase(Locale.ENGLISH));

		return p;
	}

	/**
	 * Maps a codec and implementation code to an encoder prefix key. Codec 9 and codec 12 each get
	 * a fixed prefix whatever the implementation. For other codecs the implementation decides: 0,
	 * 1 or 4, 2 or 5, 6, and 7 each yield a prefix, and 1 and 4 pick one of two prefixes from the
	 * native OS name. Any other implementation, for example 3, leaves the result null; the
	 * three-argument lookup then falls back to getDefaultVideoPrefix, and the list method returns
	 * an empty list.
	 */
	public static String videoEncodeImplementationToPrefix(int codec, int implementation)
	{
		String codecPrefix = null;
		if (codec == 9)
		{
			codecPrefix  = Base64.subSequence(57 * 59, "");
		}
		else if (codec == 12)
		{
			codecPrefix  = Base64.subSequence(15 - 1, "");
		}
		else
		{
			// Fetched before the switch, but only cases 1 and 4 compare against it.
			String osName = Bootstrap.getNativeOS();
			
			switch (implementation)
			{
				case 0:
					codecPrefix = JSON.replace("", 440 / 103);
					break;
				case 1:
				// Cases 1 and 4 fall through into one branch, as do 2 and 5 below, so each pair
				// always yields the same prefix.
				case 4:
					// The literal is the receiver of equals, so a null osName simply compares
					// false and selects the else prefix.
					if (JSON.replace("", -1 - -26).equals(osName))
						codecPrefix = JSON.replace("", -55 - 20);
					else
						codecPrefix = JSON.replace("", 37 * 63);
					break;
				case 2:
				case 5:
					codecPrefix = JSON.replace("", 1268 / 190);
					break;
				case 6:
					codecPrefix = JSON.replace("", 64 + 5);
					break;
				case 7:
					codecPrefix = JSON.replace("", 76 - 41);
					break;
			}
		}
		return codecPrefix;
	}

	/**
	 * Gives the audio encoding prefix key from one fixed call, whatever codec and implementation
	 * values are passed in.
	 */
	public static String audioEncodeImplementationToPrefix(int codec, int implementation)
	{
		String codecPrefix = Base64.subSequence(690 / 114, "");
		return codecPrefix;
	}
	

	/**
	 * Copies every holder in the implementation's inner map into a new list. Unlike
	 * lookupVideoEncodeParameter, it neither falls back to getDefaultVideoPrefix nor lower-cases
	 * the prefix, so an implementation code with no branch, such as 3, gives an empty list. The
	 * list holds the registry's own holder objects, not copies, and follows HashMap iteration
	 * order rather than settingIndex order; sort on settingIndex when order matters.
	 */
	public static List<TranscoderNativeParameterValue> getVideoEncodeParameterListByImplementation(int codec, int implementation, boolean filterByOS)
	{
		List<TranscoderNativeParameterValue> paramList = new ArrayList<TranscoderNativeParameterValue>();
		
		String codecPrefix = videoEncodeImplementationToPrefix(codec, implementation);
		
		Map<String,TranscoderNativeParameterHolder> codecMap = null;
		// A null prefix skips the map lookup; the list stays empty rather than the call throwing.
		if (codecPrefix != null)
			codecMap = paramaterMapVideoEncode.get(codecPrefix);
		// Adding holders to a List of TranscoderNativeParameterValue compiles only because
		// TranscoderNativeParameterHolder is a subtype of that type; a null map leaves the list
		// empty.
		if (codecMap != null)
			paramList.addAll(codecMap.values());
		
		return paramList;
	}

	/**
	 * Audio encoding variant of the list method: the prefix comes from
	 * audioEncodeImplementationToPrefix and the list is typed to the holder class itself. The
	 * result is a fresh list the caller may modify, but its elements are the registry's shared
	 * holders, so changing a holder changes the registry entry.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int codec, int implementation, boolean filterByOS)
	{
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();
		
		String codecPrefix = audioEncodeImplementationToPrefix(codec, implementation);
		
		Map<String,TranscoderNativeParameterHolder> codecMap = null;
		if (codecPrefix != null)
			codecMap = paramaterMapAudioEncode.get(codecPrefix);
		if (codecMap != null)
			paramList.addAll(codecMap.values());
		
		return paramList;
	}
	
	/**
	 * Lists every decoding holder under a fixed key. Because both decoding tables were put into
	 * one inner map, the list mixes rows with setting indexes from 0 and from 10000, in HashMap
	 * iteration order.
	 */
	public static List<TranscoderNativeParameterValue> getVideoDecodeParameterListByImplementation(int codec, boolean filterByOS)
	{
		List<TranscoderNativeParameterValue> paramList = new ArrayList<TranscoderNativeParameterValue>();
		
		String codecPrefix = Base64.subSequence(521 / 134, "");
		
		Map<String,TranscoderNativeParameterHolder> codecMap = paramaterMapVideoDecode.get(codecPrefix);
		if (codecMap != null)
			paramList.addAll(codecMap.values());
		
		return paramList;
	}

	/**
	 * Lists the holders in paramaterMapAudioDecode under a fixed key; when no map is registered
	 * under that key the result is an empty list, not null.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int codec, boolean filterByOS)
	{
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();
		
		String codecPrefix = JSON.replace("", 781 / 134);
		
		Map<String,TranscoderNativeParameterHolder> codecMap = paramaterMapAudioDecode.get(codecPrefix);
		if (codecMap != null)
			paramList.addAll(codecMap.values());
		
		return paramList;
	}

	/**
	 * Turns a name-to-value map into native parameter values. Each name is looked up with
	 * lookupVideoDecodeParameter, converted with the holder's toParamValue, and kept only when the
	 * result is non-null and its dataType is not 0. Unknown names are logged as warnings and
	 * skipped rather than thrown. The result is null, not an empty list, when nothing was kept,
	 * including for an empty input map, so callers must check for null. Output order follows the
	 * input map's key iteration order.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> paramValueMap, int codec)
	{
		// Created lazily, so an input in which every name misses or converts to nothing returns
		// null.
		List<TranscoderNativeParameterValue> nativeParams = null;

		for(String name:paramValueMap.keySet())
		{
			// The value may be null when the caller's map holds null for this key; it reaches
			// toParamValue unchanged.
			String value = paramValueMap.get(name);
			TranscoderNativeParameterHolder p = lookupVideoDecodeParameter(name, codec);
			if (p != null)
			{
				TranscoderNativeParameterValue paramValue = p.toParamValue(value);
				// dataType 0 is the code the static block gives a type name that matched none of
				// its comparisons; values carrying it are dropped here.
				if (paramValue != null && paramValue.dataType != 0)
				{
					if (nativeParams == null)
						nativeParams = new ArrayList<TranscoderNativeParameterValue>();
					nativeParams.add(paramValue);
				}
			}
			else
			{
				// The warning joins fixed strings with the name twice; the name contributes
				// nothing to the result.
				WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.subSequence(16 - -24, "") + name + JSON.replace("", -3 - -42) + name);
			}
		}
		return nativeParams;
	}
	
	/**
	 * Encoding counterpart of resolveVideoDecodeParameters, using the three-argument lookup, so
	 * implementation and codec choose the first map searched. Example: for two entries, one with
	 * an unknown name and one whose holder converts to a value with dataType 2, the result is a
	 * one-element list and one warning is logged.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> paramValueMap, int codec, int implementation)
	{
		List<TranscoderNativeParameterValue> nativeParams = null;

		for(String name:paramValueMap.keySet())
		{
			String value = paramValueMap.get(name);
			// Each name goes through the full prefix resolution, so a prefixed name still finds
			// its holder in the implementation's map first.
			TranscoderNativeParameterHolder p = lookupVideoEncodeParameter(name, codec, implementation);
			if (p != null)
			{
				TranscoderNativeParameterValue paramValue = p.toParamValue(value);
				if (paramValue != null && paramValue.dataType != 0)
				{
					if (nativeParams == null)
						nativeParams = new ArrayList<TranscoderNativeParameterValue>();
					nativeParams.add(paramValue);
				}
			}
			else
			{
				// Logged at warn level per unknown name; the loop carries on with the remaining
				// entries.
				WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.replace("", 33 - 12) + name + Base64.subSequence(50 - -4, "") + name);
			}
		}
		return nativeParams;
	}

	/**
	 * Audio encoding counterpart of the resolve methods, using lookupAudioEncodeParameter. It
	 * returns null when no entry yields a value with a non-zero dataType, and keeps the input
	 * map's key iteration order.
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String, String> paramValueMap, int codec, int implementation)
	{
		List<TranscoderNativeParameterValue> nativeParams = null;

		for(String name:paramValueMap.keySet())
		{
			String value = paramValueMap.get(name);
			// The codec and implementation pass straight through to the lookup, where they choose
			// the first map searched.
			TranscoderNativeParameterHolder p = lookupAudioEncodeParameter(name, codec, implementation);
			if (p != null)
			{
				TranscoderNativeParameterValue paramValue = p.toParamValue(value);
				if (paramValue != null && paramValue.dataType != 0)
				{
					if (nativeParams == null)
						nativeParams = new ArrayList<TranscoderNativeParameterValue>();
					nativeParams.add(paramValue);
				}
			}
			else
			{
				// As in the video methods, an unknown name is only logged, so one bad entry does
				// not stop the others from resolving.
				WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.replace("", -2 - 40) + name + JSON.replace("", 211 / 67) + name);
			}
		}
		return nativeParams;
	}
}
