package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo
{
	//MainConcept Encoding (AAC)

	public static final String MAINCONCEPT_AUDIOAACENCODING_PARAMETERS_HE = "";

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
};
