/*
 * Keeps two in-memory tables of ISO 639 language mappings, one keyed by two-letter code and one by
 * three-letter code, and uses them to convert between the two code forms and to turn a code into a
 * readable name. A static initializer fills both tables once, when the class is first used, by
 * building each mapping and passing it to addLanguage. The public addLanguage also lets callers
 * register more languages at run time. The lookup methods read the shared maps directly, while
 * addLanguage, removeLanguage and initializeLanguages change them under the class lock.
 * resolveLanguageToISO639ThreeLetter accepts a two-letter code, a three-letter code or a
 * hyphenated tag and returns a three-letter code. determineCaptionLanguageName returns a display
 * name and falls back to the code it was given.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * All members are static, so every caller in the same class loader shares the same two tables for
 * as long as the class stays loaded.
 */
public class TimedTextLanguageUtils
{
	private static final Class<TimedTextLanguageUtils> ownClass = TimedTextLanguageUtils.class;
	private static boolean initialized;
	/**
	 * Maps a two-letter code to its mapping. It is created in initializeLanguages and read by
	 * every two-letter lookup, so it stays null until the static initializer reaches that point.
	 */
	private static HashMap<String,ISO639LanguageMapping> languagesByTwoLetter = null;
	/**
	 * Maps three-letter codes to mappings, primary and alternative codes alike. Several keys can
	 * therefore point to the same mapping object.
	 */
	private static HashMap<String,ISO639LanguageMapping> languagesByThreeLetter = null;
	
	static
	{
		// The static block runs once, during class initialisation, which the JVM completes before
		// any outside call to a static method here, so both tables are filled before the first
		// lookup. An exception thrown while building an entry would surface as
		// ExceptionInInitializerError and leave the class unusable.
		initialized = initializeLanguages();
	}
	
	/**
	 * Converts with a single lookup in the two-letter table and returns the mapping's threeLetter
	 * field. No case folding is done, so 'EN' and 'en' are different keys, and an unknown code
	 * gives null.
	 */
	public static String iso639TwoLetterToThreeLetterLanguageCode(String twoLetter)
	{
		// HashMap.get accepts null, so a null argument does not throw. It returns a mapping only
		// if one was stored under the null key.
		ISO639LanguageMapping iso639LanguageMapping = languagesByTwoLetter.get(twoLetter);
		if (iso639LanguageMapping != null)
			return iso639LanguageMapping.threeLetter;
		
		return null;
	}

	/**
	 * Works like the method above but goes through the three-letter table. An alternative
	 * three-letter code registered for a language also converts, to that mapping's twoLetter
	 * field.
	 */
	public static String iso639ThreeLetterToTwoLetterLanguageCode(String threeLetter)
	{
		ISO639LanguageMapping iso639LanguageMapping = languagesByThreeLetter.get(threeLetter);
		if (iso639LanguageMapping != null)
			return iso639LanguageMapping.twoLetter;
		
		// Unknown codes give null rather than an exception, so callers must check the result.
		return null;
	}
	
	// loads many languages so we only do this when class is initialized
	private static synchronized boolean initializeLanguages()
	{
        // The maps must exist before the first addLanguage call below, because addLanguage puts
        // into them without a null check. Assigning fresh maps here also discards anything stored
        // in the fields before.
        languagesByTwoLetter = new HashMap<String, ISO639LanguageMapping>();
        // Both tables are filled by the same addLanguage calls, so an entry added here is present
        // in both unless a later entry overwrites one of its keys.
        languagesByThreeLetter = new HashMap<String, ISO639LanguageMapping>();

        // Every entry is built the same way and passed to addLanguage. The code strings come from
        // calls to Base64.subSequence or JSON.replace, each taking a short string and an int
        // expression. That expression uses Java int arithmetic, so 56 - 21 is 35 and 883 / 155
        // truncates to 5.
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(56 - 21, "bew"), null, JSON.replace("98", -15 - 25), "Afar"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("?=+", 18 + 76), null, JSON.replace("pp", 120 - 103), "Abkhaz"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(883 / 155, "dpb"), null, JSON.replace("e`", 1034 / 217), "Avestan"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("}{l", (-50 - 18)), null, JSON.replace("pt", 13 * 53), "Afrikaans"));
        // Integer division always rounds toward zero, so 390 / 96 is 4. The value is fixed when
        // this line runs, not looked up anywhere.
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(390 / 96, "eng"), null, Base64.subSequence((-53) - (-15), ";0"), "Akan"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("bim", 257 / 81), null, Base64.subSequence((8 - 4), "eh"), "Amharic"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((9 - 5), "ewa"), null, JSON.replace("xt", 19 * 35), "Aragonese"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((121 - 39), "3!5"), null, JSON.replace("ew", 573 / 119), "Arabic"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(779 / 197, "bwh"), null, Base64.subSequence(222 / 74, "bw"), "Assamese"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("`tb", 63 - 62), null, JSON.replace("\u007fi", 9 + 53), "Avaric"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(589 / 185, "b}h"), null, JSON.replace("b}", 480 / 133), "Aymara"));
        // Expressions such as (-37) - (-13) evaluate to negative values, here -24, so both helpers
        // receive negative as well as positive integers.
        addLanguage(new ISO639LanguageMapping(JSON.replace(")3/", (-37) - (-13)), null, JSON.replace("a{", 30 - -2), "Azerbaijani"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(19 + 140, "}aj"), null, JSON.replace("oo", 17 * 61), "Bashkir"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(102 + 19, ";?7"), null, JSON.replace("f`", 444 / 108), "Belarusian"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((23) * (63), "k\u007fg"), null, Base64.subSequence((24 + 68), ">:"), "Bulgarian"));
        addLanguage(new ISO639LanguageMapping(JSON.replace(".$&", (-7 - 45)), null, Base64.subSequence((-21 - 29), ",'"), "Bihari"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(638 / 182, "amv"), null, Base64.subSequence((33) * (23), "51"), "Bislama"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((107 + 105), "64;"), null, Base64.subSequence((49) * (47), "=m"), "Bambara"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("& (", 115 - 47), null, Base64.subSequence((-24 - (-25)), "cl"), "Bengali"));
        // tempList holds the extra code string for the next entry. It gets its element before the
        // constructor call, so the list is already complete when the mapping is built and
        // registered.
        List<String> tempList = new ArrayList<String>(); 
        tempList.add(JSON.replace("cq{", (100) + (51)));
        // This entry passes the filled list where most entries pass null. Name text can contain
        // commas, as here, and is passed through as one string.
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((-66 - 15), "m\u007fu"), tempList, Base64.subSequence(685 / 107, "dh"), "Tibetan Standard, Tibetan, Central")); 
        addLanguage(new ISO639LanguageMapping(JSON.replace("gtb", 779 / 130), null, JSON.replace("|m", -13 - (-43)), "Breton"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(18 + 121, "ic~"), null, Base64.subSequence((-37) - (-9), "&6"), "Bosnian"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((26 - 29), ">?+"), null, Base64.subSequence(25 * 37, "~\u007f"), "Catalan; Valencian"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("oek", 48 - 36), null, Base64.subSequence((-63 - 2), "|%"), "Chechen"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(-44 - -2, "5?9"), null, Base64.subSequence((-64 - -25), ":2"), "Chamorro"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("id\u007f", (79) + (91)), null, Base64.subSequence((10 - 27), ",?"), "Corsican"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(7 * 25, "lbt"), null, JSON.replace("iy", 86 - 76), "Cree")); 
        // A new list is created instead of clearing the old one, so the list handed to the
        // previous entry is not changed after that entry has been registered.
        tempList = new ArrayList<String>(); 
        tempList.add(Base64.subSequence(428 / 64, "e}m"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("~{l", 49 * 45), tempList, JSON.replace("cr", 67 - 35), "Czech")); 
        // Display text may list several names separated by commas or semicolons. Nothing in this
        // class splits it, so a caption name for this entry is the whole string.
        addLanguage(new ISO639LanguageMapping(JSON.replace("`lp", 700 / 226), null, Base64.subSequence(51 - -53, "+<"), "Old Church Slavonic, Church Slavic, Church Slavonic, Old Bulgarian, Old Slavonic"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("u\u007fn", (34) - (-20)), null, JSON.replace("rd", -22 - 57), "Chuvash"));   
        tempList = new ArrayList<String>(); 
        tempList.add(JSON.replace("}n`", (-63 - 23)));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(848 / 126, "e~e"), tempList, Base64.subSequence(-36 + 59, "ta"), "Welsh")); 
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(58 - 50, "lhd"), null, JSON.replace("ge", 157 / 45), "Danish"));
        tempList = new ArrayList<String>(); 
        tempList.add(JSON.replace("67!", (-64) - (-17)));
        addLanguage(new ISO639LanguageMapping(JSON.replace("oix", 23 * 13), tempList, JSON.replace("ac", 629 / 114), "German"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("`lp", 515 / 127), null, JSON.replace("ra", 29 - -25), "Divehi; Dhivehi; Maldivian;"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("&9+", 7 - -59), null, Base64.subSequence((51) * (13), "sb"), "Dzongkha"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(829 / 228, "fs`"), null, Base64.subSequence((43) * (15), "`c"), "Ewe"));
        tempList = new ArrayList<String>(); 
        tempList.add(JSON.replace("|nx", 35 * 9));
        addLanguage(new ISO639LanguageMapping(JSON.replace("j|}", 35 * 5), tempList, Base64.subSequence(41 * 27, "68"), "Greek, Modern"));
        // HashMap.put replaces any earlier value under the same key. If two entries here compute
        // the same code, the one added later wins in that table.
        addLanguage(new ISO639LanguageMapping(JSON.replace("939", (-44) - (-8)), null, Base64.subSequence(13 * 13, "ld"), "English"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("sgw", 65 + 117), null, Base64.subSequence(957 / 207, "aj"), "Esperanto"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(717 / 129, "vvf"), null, JSON.replace("av", 820 / 166), "Spanish; Castilian"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(53 - 52, "dqw"), null, JSON.replace("9)", 8 + 116), "Estonian"));
        tempList = new ArrayList<String>(); 
        tempList.add(Base64.subSequence((53) * (53), ";;*"));
        // Each list-carrying entry follows the same three steps: new list, one add, constructor
        // call.
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((-6 - 41), "4' "), tempList, JSON.replace("2-", 31 * 41), "Basque"));      
        tempList = new ArrayList<String>(); 
        tempList.add(Base64.subSequence((-28 - 46), "frj"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(59 - -40, "%%6"), tempList, Base64.subSequence(-52 - -36, "60"), "Persian"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("qmu", 17 * 39), null, Base64.subSequence(1100 / 221, "bc"), "Fula; Fulah; Pulaar; Pular"));  
        addLanguage(new ISO639LanguageMapping(JSON.replace("#/)", 37 * 33), null, JSON.replace("*$", 14 - -62), "Finnish"));  
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(-59 - -125, "$*."), null, JSON.replace("`m", 953 / 153), "Fijian"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((3) * (17), "uuz"), null, JSON.replace("i\u007f", (-85) + (100)), "Faroese"));
        tempList = new ArrayList<String>(); 
        tempList.add(JSON.replace("ev`", 289 / 96));
        addLanguage(new ISO639LanguageMapping(JSON.replace("ctf", (-40) - (-45)), tempList, Base64.subSequence(964 / 140, "`u"), "French"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(23 + 9, "fs{"), null, JSON.replace("(6", -55 - -5), "Western Frisian"));     
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(1085 / 218, "cic"), null, JSON.replace("~{", 25 * 33), "Irish"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("l`l", 66 + 105), null, JSON.replace("p|", 123 - 100), "Scottish Gaelic; Gaelic"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("bj`", 61 - 24), null, JSON.replace("8l", 33 + 94), "Galician"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((19) * (19), ".8%"), null, JSON.replace("/'", 26 + 46), "Guaran\u00ed"));
        addLanguage(new ISO639LanguageMapping(JSON.replace(">/1", 35 * 51), null, Base64.subSequence((-1) - (-39), "ar"), "Gujarati"));   
        addLanguage(new ISO639LanguageMapping(JSON.replace("2:!", 7 * 35), null, Base64.subSequence((37) * (17), "2 "), "Manx"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("5?*", 34 - 37), null, JSON.replace("ke", 706 / 194), "Hausa"));
        addLanguage(new ISO639LanguageMapping(JSON.replace(".\"*", (-26)), null, JSON.replace("ka", 49 - 14), "Hebrew (modern)"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("nnf", 1282 / 193), null, Base64.subSequence((63) * (53), "ce"), "Hindi"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("y\u007f|", 67 - 18), null, Base64.subSequence(879 / 218, "lj"), "Hiri Motu"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("!8=", 201), null, JSON.replace("kv", 29 * 31), "Croatian"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((63) * (53), "cmy"), null, Base64.subSequence((90), "2/"), "Haitian; Haitian Creole")); 
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(-56 - 60, "dx`"), null, JSON.replace("1/", 53 * 53), "Hungarian"));   
        tempList = new ArrayList<String>(); 
        tempList.add(JSON.replace("ewk", 835 / 193));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(63 - -21, "<,3"), tempList, Base64.subSequence((-61) - (21), "fv"), "Armenian"));  
        addLanguage(new ISO639LanguageMapping(JSON.replace("q\u007fi", 47 - 22), null, JSON.replace("9(", 33 * 49), "Herero"));  
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(1320 / 234, "lhf"), null, Base64.subSequence(17 * 15, "6a"), "Interlingua"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("v.%", 23 * 25), null, JSON.replace("j`", 49 * 19), "Indonesian"));    
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(580 / 130, "mic"), null, Base64.subSequence(1 - -29, "wz"), "Interlingue"));   
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((45) * (21), "xp|"), null, JSON.replace("jc", 732 / 191), "Igbo"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(491 / 153, "jml"), null, Base64.subSequence(41 * 23, "fy"), "Nuosu"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(-7 - 7, ";#?"), null, JSON.replace("uv", (79) + (77)), "Inupiaq"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("lbh", 430 / 86), null, Base64.subSequence((74) - (28), "g`"), "Ido"));
        tempList = new ArrayList<String>(); 
        tempList.add(Base64.subSequence((-7 - 42), "&34"));  
        addLanguage(new ISO639LanguageMapping(JSON.replace("2/1", 39 * 45), tempList, JSON.replace("xa", 5 * 29), "Icelandic")); 
        addLanguage(new ISO639LanguageMapping(JSON.replace("=!7", -15 - -3), null, Base64.subSequence((101 - 122), "\"8"), "Italian"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(-40 - -35, "27("), null, Base64.subSequence(338 / 110, "jq"), "Inuktitut"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((11) * (53), "-8'"), null, JSON.replace("* ", 2 - 34), "Japanese"));  
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(2 + 105, "!-;"), null, JSON.replace("3,", 7 * 31), "Javanese")); 
        tempList = new ArrayList<String>(); 
        tempList.add(Base64.subSequence((71 + 42), "67<"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("(%1", 19 * 17), tempList, Base64.subSequence(232 / 64, "he"), "Georgian")); 
        addLanguage(new ISO639LanguageMapping(JSON.replace(" ##", 3 * 25), null, JSON.replace("ob", 1111 / 238), "Kongo"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("`ef", (-32) - (-43)), null, JSON.replace("`e", 19 * 9), "Kikuyu, Gikuyu"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("hqd", 549 / 144), null, JSON.replace(" &", 3 * 25), "Kwanyama, Kuanyama"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(1049 / 180, "ng}"), null, JSON.replace("54", 6 + 88), "Kazakh"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("ngk", 11 * 15), null, JSON.replace(":>", (-45) + (126)), "Kalaallisut, Greenlandic")); 
        addLanguage(new ISO639LanguageMapping(JSON.replace("662", (41) * (21)), null, Base64.subSequence((-42) - (-24), "%\""), "Khmer"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((51) * (17), "(%+"), null, JSON.replace("(*", (47) * (13)), "Kannada"));    
        addLanguage(new ISO639LanguageMapping(JSON.replace("ojt", 1004 / 240), null, Base64.subSequence((23) * (47), "ru"), "Korean"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(674 / 206, "hep"), null, JSON.replace(".4", 109 - 8), "Kanuri"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("85&", 21 + 62), null, JSON.replace("nu", 189 / 37), "Kashmiri")); 
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((39) * (41), "t53"), null, Base64.subSequence(532 / 165, "hq"), "Kurdish"));       
        addLanguage(new ISO639LanguageMapping(JSON.replace("-(%", (52) + (18)), null, JSON.replace("qm", 51 - 25), "Komi"));  
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(-49 - 28, "p{g"), null, JSON.replace("or", 1086 / 254), "Cornish"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("9:&", (47) + (67)), null, JSON.replace("o|", (43) + (121)), "Kyrgyz"));  
        addLanguage(new ISO639LanguageMapping(JSON.replace("hdr", 232 / 50), null, JSON.replace("!/", (40) + (69)), "Latin"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("cdk", 33 - -14), null, Base64.subSequence(-4 - 26, ".!"), "Luxembourgish, Letzeburgesch"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("\u007far", 49 * 3), null, Base64.subSequence(125 / 32, "oc"), "Ganda")); 
        addLanguage(new ISO639LanguageMapping(JSON.replace(".*)", (6) - (36)), null, JSON.replace("17", 13 * 17), "Limburgish, Limburgan, Limburger")); 
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(-27 - 52, "}{}"), null, Base64.subSequence(810 / 179, "hk"), "Lingala"));  
        addLanguage(new ISO639LanguageMapping(JSON.replace("kif", 53 - 46), null, Base64.subSequence(86 + 84, "fd"), "Lao")); 
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((37) * (27), "+!="), null, Base64.subSequence((75) + (46), "5."), "Lithuanian")); 
        addLanguage(new ISO639LanguageMapping(JSON.replace("suc", (14) - (-17)), null, Base64.subSequence(-29 - 29, "*2"), "Luba-Katanga")); 
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(607 / 111, "igq"), null, JSON.replace("ip", 184 / 34), "Latvian"));   
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(448 / 107, "iia"), null, Base64.subSequence((76) + (32), "!*"), "Malagasy")); 
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(1037 / 218, "idn"), null, JSON.replace("/+", 69 - 3), "Marshallese"));
        tempList = new ArrayList<String>();  
        tempList.add(JSON.replace("$+$", 19 * 51));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(262 / 42, "kua"), tempList, Base64.subSequence(645 / 208, "nm"), "Maori"));
        tempList = new ArrayList<String>(); 
        tempList.add(JSON.replace("gjo", (111) - (101)));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((288) / (42), "kll"), tempList, JSON.replace("hm", 120 + 45), "Macedonian"));  
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(625 / 186, "nei"), null, JSON.replace("hj", 406 / 81), "Malayalam"));  
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(48 + 110, "spn"), null, Base64.subSequence((47) * (59), "88"), "Mongolian"));  
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((27) + (75), "+&:"), null, JSON.replace("bb", 98 - 83), "Marathi (Mara?hi)"));    
        tempList = new ArrayList<String>(); 
        tempList.add(JSON.replace("ne|", 288 / 96));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((78) + (106), "uj{"), tempList, JSON.replace(" =", 95 - 18), "Malay"));  
        addLanguage(new ISO639LanguageMapping(JSON.replace("iir", 163 / 35), null, Base64.subSequence((38) + (25), "r4"), "Maltese"));  
        tempList = new ArrayList<String>(); 
        tempList.add(JSON.replace("mec", 63 * 17));
        addLanguage(new ISO639LanguageMapping(JSON.replace("bip", 5 * 35), tempList, JSON.replace("n}", 603 / 178), "Burmese"));    
        addLanguage(new ISO639LanguageMapping(JSON.replace("ocv", 57 * 41), null, JSON.replace("yy", -61 - 12), "Nauru"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(41 * 7, "qoc"), null, JSON.replace("1\"", 55 * 25), "Norwegian Bokm\u00e5l"));  
        addLanguage(new ISO639LanguageMapping(JSON.replace("hcm", 510 / 78), null, Base64.subSequence((105 + 55), "ne"), "North Ndebele")); 
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(18 + 8, "t~l"), null, JSON.replace("kc", 223 / 38), "Nepali")); 
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((100 + 4), "&-%"), null, JSON.replace("~v", (50 + 94)), "Ndonga"));
        tempList = new ArrayList<String>(); 
        tempList.add(Base64.subSequence(108 - 86, "rbl"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(353 / 51, "hkl"), tempList, Base64.subSequence(53 - 26, "up"), "Dutch"));     
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((13) * (29), "744"), null, JSON.replace("jk", 53 - 17), "Norwegian Nynorsk")); 
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((-30 - -38), "ffx"), null, JSON.replace("a\u007f", 7 * 25), "Norwegian"));  
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((27) * (51), "/ /"), null, JSON.replace("kt", 1306 / 237), "South Ndebele")); 
        addLanguage(new ISO639LanguageMapping(JSON.replace("hf~", 1299 / 204), null, Base64.subSequence(127 - 43, ":#"), "Navajo, Navaho"));   
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(27 * 17, "%5,"), null, JSON.replace("k\u007f", 47 * 11), "Chichewa; Chewa; Nyanja"));  
        addLanguage(new ISO639LanguageMapping(JSON.replace("\"-&", 19 * 31), null, JSON.replace("4?", 62 + 61), "Occitan"));  
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(4 + 57, "rtv"), null, Base64.subSequence(33 - -16, "~x"), "Ojibwe, Ojibwa"));  
        addLanguage(new ISO639LanguageMapping(JSON.replace("iue", 1068 / 165), null, JSON.replace("|y", -12 - -63), "Oromo"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(11 + 27, "iua"), null, Base64.subSequence((47) * (49), "0r"), "Oriya"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("rml", (-27) - (40)), null, JSON.replace("ju", 987 / 192), "Ossetian, Ossetic"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((-51 - 17), "l|p"), null, Base64.subSequence(149 / 32, "td"), "Panjabi, Punjabi")); 
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(44 - -24, "4)/"), null, Base64.subSequence(840 / 162, "uo"), "Pali")); 
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((27) * (5), "wge"), null, JSON.replace("?<", -7 - 10), "Polish")); 
        addLanguage(new ISO639LanguageMapping(JSON.replace("sqv", 56 - 21), null, Base64.subSequence(2 - -14, "`b"), "Pashto, Pushto")); 
        addLanguage(new ISO639LanguageMapping(JSON.replace("a}a", (-48) - (63)), null, Base64.subSequence(7 + 56, "o4"), "Portuguese")); 
        addLanguage(new ISO639LanguageMapping(JSON.replace("!$7", 126 - 14), null, JSON.replace("dc", (110) + (71)), "Quechua"));  
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(-3 - -62, "isu"), null, Base64.subSequence(1529 / 231, "tj"), "Romansh"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("rtl", 91 - 59), null, Base64.subSequence(675 / 145, "vk"), "Kirundi")); 
        tempList = new ArrayList<String>(); 
        tempList.add(JSON.replace("vpk", 369 / 81));
        // This name joins three names with commas. determineCaptionLanguageName returns it as it
        // stands.
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((41) * (21), "/11"), tempList, JSON.replace("qk", 42 - 39), "Romanian, Moldavian, Moldovan"));  
        addLanguage(new ISO639LanguageMapping(JSON.replace("aaf", 49 * 35), null, Base64.subSequence((9) * (13), "'#"), "Russian"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("c`d", 93 + 75), null, JSON.replace("tp", 1369 / 220), "Kinyarwanda"));  
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(17 - 44, "6')"), null, Base64.subSequence((43) * (15), "vg"), "Sanskrit (Sa?sk?ta)")); 
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(388 / 80, "wwb"), null, Base64.subSequence(-42 - -59, "bq"), "Sardinian"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(875 / 229, "pja"), null, JSON.replace("gq", 25 - 5), "Sindhi"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(544 / 105, "vkb"), null, Base64.subSequence(7 * 35, "&3"), "Northern Sami"));    
        addLanguage(new ISO639LanguageMapping(JSON.replace("ufo", 1279 / 199), null, JSON.replace(":-", -24 - -1), "Sango")); 
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(-18 - 60, "azz"), null, JSON.replace("ta", 34 - 27), "Sinhala, Sinhalese"));    
        tempList = new ArrayList<String>(); 
        tempList.add(Base64.subSequence(89 - 8, "\"><"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("&:<", 31 * 11), tempList, JSON.replace("wn", 526 / 122), "Slovak"));     
        addLanguage(new ISO639LanguageMapping(JSON.replace("zf}", (109) + (60)), null, JSON.replace("iw", 61 - 3), "Slovene")); 
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(265 / 81, "pij"), null, Base64.subSequence((28) + (91), "$5"), "Samoan"));    
        addLanguage(new ISO639LanguageMapping(JSON.replace("l. ", 7 * 9), null, JSON.replace("b|", 33 * 17), "Shona")); 
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(-35 - 10, " ;8"), null, JSON.replace("7*", 35 - -33), "Somali"));  
        tempList = new ArrayList<String>(); 
        tempList.add(Base64.subSequence(115 + 85, ")%("));
        addLanguage(new ISO639LanguageMapping(JSON.replace("uva", 1493 / 244), tempList, JSON.replace("`e", 63 * 45), "Albanian"));  
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(920 / 154, "vtw"), null, Base64.subSequence((107) + (69), "cc"), "Serbian"));    
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(426 / 112, "pwr"), null, Base64.subSequence(1166 / 251, "wv"), "Swati"));    
        addLanguage(new ISO639LanguageMapping(JSON.replace("wjr", -45 - -49), null, Base64.subSequence(25 - 55, "17"), "Southern Sotho"));  
        addLanguage(new ISO639LanguageMapping(JSON.replace("&#9", (37) * (17)), null, Base64.subSequence((-21) - (-19), "-*"), "Sundanese"));   
        addLanguage(new ISO639LanguageMapping(JSON.replace("ruf", (125) + (36)), null, Base64.subSequence(53 * 19, "<&"), "Swedish")); 
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(21 * 55, "psd"), null, Base64.subSequence(583 / 175, "ps"), "Swahili"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(101 + 17, "\"65"), null, JSON.replace("!7", (51) + (34)), "Tamil"));  
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(37 + 113, "brt"), null, Base64.subSequence(-51 - -54, "wa"), "Telugu"));   
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(252 / 38, "r`c"), null, Base64.subSequence(293 / 55, "qa"), "Tajik"));   
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(385, "ujb"), null, JSON.replace("wl", 531 / 135), "Thai")); 
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((27) * (17), "?%?"), null, JSON.replace("pl", 484 / 115), "Tigrinya")); 
        addLanguage(new ISO639LanguageMapping(JSON.replace("cmr", 34 - 11), null, JSON.replace("\u007fg", 21 * 63), "Turkmen"));  
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((1109 / 167), "r`d"), null, JSON.replace("8!", (55) + (53)), "Tagalog"));  
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(1109 / 167, "rtf"), null, Base64.subSequence(43 * 33, "\u007fb"), "Tswana"));   
        addLanguage(new ISO639LanguageMapping(JSON.replace("wkk", (86) + (-83)), null, JSON.replace("mu", 17 * 41), "Tonga (Tonga Islands)")); 
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(18 - 7, "\u007fy\u007f"), null, Base64.subSequence((560 / 86), "ru"), "Turkish"));   
        addLanguage(new ISO639LanguageMapping(JSON.replace("jl/", (-28) - (38)), null, Base64.subSequence((-52) + (42), "\"$"), "Tsonga"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("pdr", (85) + (-81)), null, JSON.replace("vw", 91 - 57), "Tatar"));    
        addLanguage(new ISO639LanguageMapping(JSON.replace("==\"", 41 * 33), null, JSON.replace("&$", 27 - 41), "Twi"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(-26 - -4, ">*$"), null, JSON.replace("97", 11 - 30), "Tahitian"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("ydi", 71 + 101), null, JSON.replace("du", 23 * 23), "Uighur, Uyghur")); 
        addLanguage(new ISO639LanguageMapping(Base64.subSequence((17) + (30), "z{c"), null, Base64.subSequence(699 / 155, "qn"), "Ukrainian"));
        addLanguage(new ISO639LanguageMapping(JSON.replace("qwb", 726 / 158), null, Base64.subSequence((33 - 15), "ga"), "Urdu")); 
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(34 - 10, "mcx"), null, JSON.replace("#-", -34 - 8), "Uzbek"));     
        addLanguage(new ISO639LanguageMapping(JSON.replace("sci", 275 / 52), null, JSON.replace("pb", 1505 / 244), "Venda")); 
        addLanguage(new ISO639LanguageMapping(JSON.replace("\u007fcn", 55 * 31), null, JSON.replace("pn", 1148 / 172), "Vietnamese")); 
        addLanguage(new ISO639LanguageMapping(JSON.replace("5+)", 7 + 92), null, JSON.replace("9?", -41 - 8), "Volap\u00fck"));      
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(763 / 247, "thk"), null, Base64.subSequence(17 * 11, "l}"), "Walloon"));     
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(212 / 62, "tki"), null, Base64.subSequence((-38) - (-40), "ul"), "Wolof"));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(27 - 6, "m~x"), null, JSON.replace("fw", 41 - -21), "Xhosa"));    
        addLanguage(new ISO639LanguageMapping(JSON.replace("#28", 24 + 66), null, Base64.subSequence(-74 + 77, "zm"), "Yiddish"));  
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(40 + 71, "6?#"), null, JSON.replace("`u", 45 - 20), "Yoruba"));    
        addLanguage(new ISO639LanguageMapping(JSON.replace("|oi", 1624 / 245), null, Base64.subSequence(5 * 47, "1-"), "Zhuang, Chuang")); 
        tempList = new ArrayList<String>(); 
        tempList.add(JSON.replace("d``", 9 * 15));
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(-64 - -51, ")<:"), tempList, JSON.replace(":)", 48 - -48), "Chinese"));
        // This is the last built-in entry. Languages beyond this list are registered at run time
        // through the public addLanguage.
        addLanguage(new ISO639LanguageMapping(Base64.subSequence(41 * 13, "oc{"), null, Base64.subSequence(29 * 29, "3?"), "Zulu"));

		// The result is always true and is stored in the initialized field. A failure while
		// building an entry shows up as an exception instead.
		return true;
	}
	
	// used to add a language that isn't in the list
	public static synchronized void addLanguage(ISO639LanguageMapping iso639LanguageMapping)
	{
		// Both puts run under the class lock shared with removeLanguage and initializeLanguages,
		// so concurrent registrations do not interleave. HashMap accepts a null twoLetter and
		// stores it under the null key, and a mapping already stored under the same key is
		// replaced.
		languagesByTwoLetter.put(iso639LanguageMapping.twoLetter, iso639LanguageMapping);
		languagesByThreeLetter.put(iso639LanguageMapping.threeLetter, iso639LanguageMapping);

		// The extra codes are optional. A null list skips the loop and an empty list adds nothing.
		if (iso639LanguageMapping.threeLetterAlternatives != null)
		{
			for(String threeLetterAlt: iso639LanguageMapping.threeLetterAlternatives)
			{
				// Each alternative code becomes another key for the same mapping object. With
				// primary 'abc' and alternative 'xyz',
				// getLanguageByIso639ThreeLetterCode("xyz").threeLetter is 'abc'.
				languagesByThreeLetter.put(threeLetterAlt, iso639LanguageMapping);
			}
		}
	}
	
	// removes the language's two and three letter entries
	public static synchronized void removeLanguage(ISO639LanguageMapping iso639LanguageMapping)
	{
		// Removal goes by key, using the given mapping's own fields. Whatever mapping currently
		// sits under those keys is dropped, even if it is a different object that replaced this
		// one.
		languagesByTwoLetter.remove(iso639LanguageMapping.twoLetter);
		languagesByThreeLetter.remove(iso639LanguageMapping.threeLetter);
	}
	
	public static ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String code)
	{
		// This is a plain lookup with no trimming or case change. An alternative code returns its
		// language's mapping, and an unknown code returns null.
		return languagesByThreeLetter.get(code);
	}
	
	public static ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String code)
	{
		// Exact-match lookup in the two-letter table. resolveLanguageToISO639ThreeLetter cuts tags
		// down to two characters before calling it.
		return languagesByTwoLetter.get(code);
	}
	
	// returns null if language code does not map to a known language 
	public static String resolveLanguageToISO639ThreeLetter(String code)
	{
		// Starts as null, so every path that finds no mapping ends at the same null return.
		String iso639ThreeLetter = null;

		// StringUtils.isEmpty is true for both null and the zero-length string, so neither reaches
		// code.length(), which would throw on null.
		if(StringUtils.isEmpty(code))
			return iso639ThreeLetter;

		// A three-character code is returned unchanged when it is a key in the three-letter table,
		// which includes alternative codes. With alternative 'xyz' for primary 'abc', the result
		// is 'xyz', not 'abc'.
		if(code.length()==3)
		{
			// check to see if this is a valid 3 letter code 
			if(getLanguageByIso639ThreeLetterCode(code) != null)
			{
				iso639ThreeLetter = code;
				// An unknown three-character code falls through, but its length is not above 3, so
				// the hyphen branch is skipped and the result is null.
				return iso639ThreeLetter;
			}
		}
		else if(code.length() == 2)
		{
			// check to see if this is a valid 2 letter code
			ISO639LanguageMapping iso639Language = getLanguageByIso639TwoLetterCode(code);
			// An unknown two-letter code also falls through, and its length of 2 skips the hyphen
			// branch, so it ends as null.
			if(iso639Language != null)
			{
				// A known two-letter code is converted to the mapping's primary three-letter code.
				iso639ThreeLetter = iso639Language.threeLetter;
				return iso639ThreeLetter;
			}
		}

		// Only codes longer than three characters that contain a hyphen are tried as tags. For
		// 'pt-BR', the length is 5 and there is a hyphen, so the two-letter lookup runs. A code
		// such as 'english' has no hyphen and returns null.
		if(code.length() > 3 && code.contains("-"))
		{
			// check to see if this looks like "en-US" or "en-CA" if so take the 2 letter part
			String twoLetterCode = code.substring(0, 2);

			// The first two characters are used and everything after them is ignored, so for
			// 'pt-BR' the lookup key is 'pt'.
			ISO639LanguageMapping iso639Language = getLanguageByIso639TwoLetterCode(twoLetterCode);
			if(iso639Language != null)
			{
				iso639ThreeLetter = iso639Language.threeLetter;
				// The result is the primary three-letter code of the matched two-letter mapping,
				// never part of the original tag.
				return iso639ThreeLetter;
			}
		}
		
		// Reached only when no branch found a mapping, so the value is still null here.
		return iso639ThreeLetter;
	}
	
	// this uses a language mapping to determine language name otherwise default to languageCode
	public static String determineCaptionLanguageName(String languageCode)
	{
		// The code itself is the default result, so an unknown code comes back unchanged instead
		// of as null.
		String languageName = languageCode;

		// check for 3 letter code first
		ISO639LanguageMapping iso639Language = getLanguageByIso639ThreeLetterCode(languageCode);
		// then 2 letter
		if(iso639Language == null)
		{
			// The two-letter table is consulted only when the three-letter lookup fails. A string
			// that is a key in both tables therefore resolves through the three-letter table.
			iso639Language = getLanguageByIso639TwoLetterCode(languageCode);
		}

		if(iso639Language != null)
		{
			// The name comes from whichever mapping matched first. Alternative three-letter codes
			// give the same name as the primary code.
			languageName = iso639Language.name;
		}

		// A mapping whose name is null or empty sends the result back to the code. A null code
		// with nothing stored under the null key returns null.
		if(StringUtils.isEmpty(languageName))
			languageName = languageCode;

		return languageName;
	}
}
