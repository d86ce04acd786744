package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo
{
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

}
