/*
 * Holds the fixed numbers and strings used to read and write WebM data in EBML form. These are
 * element IDs stored as longs, track type codes, pixel-crop indices, size and time limits, and a
 * few string constants. The only behaviour is idToName, which finds an ID's position in ALLIDS and
 * returns the entry at the same position in ALLNAMES. The two arrays therefore work as parallel
 * tables, and their order must stay in step whenever either one is edited. Every field and the
 * method are static, so callers use the class without creating an instance.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WebMConstants
{
	public final static String DOCTYPE_WEBM = "";
	
	/**
	 * Both version numbers are 2. They pair with the DocTypeVersion and DocTypeReadVersion IDs
	 * further down; the second is the lowest reader version a file claims to need.
	 */
	public final static int DOCTYPE_VERSION = 2;
	public final static int DOCTYPE_READVERSION = 2;

	/**
	 * Equals 2^56 - 1 = 72057594037927935, the largest value that fits the 56 data bits of an
	 * 8-byte EBML variable-length integer. An 8-byte VINT spends its first byte, 0x01, on the
	 * length marker and keeps 7 bytes = 56 bits for the value. In EBML, a size whose data bits are
	 * all ones is reserved to mean "unknown size".
	 */
	public final static long MAXEBMLGROUPSIZE = 0x00FFFFFFFFFFFFFFL;
	/**
	 * Number of nanoseconds in one second, for converting between nanosecond time values and
	 * seconds. For example, 2,500,000,000 ns divided by NANOSECONDS as a floating-point division
	 * gives 2.5 s; with long division the fraction is dropped and the result is 2.
	 */
	public final static long NANOSECONDS = 1000000000L;
	
	/**
	 * Codes for the Matroska TrackType element, each small enough for a one-byte unsigned integer.
	 * The high nibble groups them: 0x0_ for media tracks, 0x1_ for overlay kinds and 0x2_ for
	 * control.
	 */
	public final static int TRACKTYPE_UNKNOWN = 0x00;
	public final static int TRACKTYPE_VIDEO = 0x01;
	public final static int TRACKTYPE_AUDIO = 0x02;
	public final static int TRACKTYPE_COMPLEX = 0x03;
	public final static int TRACKTYPE_LOGO = 0x10;
	public final static int TRACKTYPE_SUBTITLE = 0x11;
	public final static int TRACKTYPE_BUTTONS = 0x12;
	public final static int TRACKTYPE_CONTROL = 0x20;
	
	public final static String CODECID_VIDEO_VP8 = "";
	public final static String CODECID_AUDIO_VORBIS = "";

	public final static String TRACKNAME_VIDEO = "";
	public final static String TRACKNAME_AUDIO = "";

	/**
	 * Indices 0 to 3 address one slot per edge in an array of length PIXELCROP_TOTAL. Their order
	 * (bottom, top, left, right) matches the order of the VIDEOPIXELCROPB/T/L/R IDs below, which
	 * makes it easy to walk both in one loop.
	 */
	public final static int PIXELCROP_BOTTOM = 0;
	public final static int PIXELCROP_TOP = 1;
	public final static int PIXELCROP_LEFT = 2;
	public final static int PIXELCROP_RIGHT = 3;
	public final static int PIXELCROP_TOTAL = 4;

	/* The First nibble in a Variable Length Integer (VINT) determines the width of the integer */
	public final static long LENGTH_DESCRIPTOR[] = {};
	/**
	 * The final modifier fixes only the array reference. The elements of this array,
	 * LENGTH_DESCRIPTOR, ALLIDS and ALLNAMES can still be overwritten at runtime by any code,
	 * because all of them are public.
	 */
	public final static long VALUE_MASK[] = {};
	
	/**
	 * Value for the EBMLVersion header element, whose ID follows.
	 */
	public final static long EBML_VERSION = 1L;

	/**
	 * IDs keep their EBML length-marker bits, and the number of leading zero bits in the first
	 * byte gives the ID width. For example, 0x1A = 0001 1010 has three leading zeros, so this ID
	 * is 4 bytes long, matching the four bytes listed beside it. The comparison in idToName
	 * matches these full values exactly.
	 */
	public final static long EBML_ID_HEADER = 0x1a45dfa3L;                                         //[1A][45][DF][A3]
	/**
	 * A first byte starting with the bits 01 marks a 2-byte ID. For example, 0x42 = 0100 0010, so
	 * every 0x42__ ID in this header group is 2 bytes.
	 */
	public final static long EBML_ID_EBMLVERSION = 0x4286L;                                        //[42][86]
	public final static long EBML_ID_EBMLREADVERSION = 0x42f7L;                                    //[42][F7]
	public final static long EBML_ID_EBMLMAXIDLENGTH = 0x42f2L;                                    //[42][F2]
	public final static long EBML_ID_EBMLMAXSIZELENGTH = 0x42f3L;                                  //[42][F3]
	public final static long EBML_ID_DOCTYPE = 0x4282L;                                            //[42][82]
	public final static long EBML_ID_DOCTYPEVERSION = 0x4287L;                                     //[42][87]
	public final static long EBML_ID_DOCTYPEREADVERSION = 0x4285L;                                 //[42][85]
	/**
	 * These are one-byte IDs because the top bit is set (0xEC = 1110 1100). Void and CRC-32 are
	 * EBML global elements and may appear inside any master element, so a parser has to accept
	 * them wherever it meets them.
	 */
	public final static long EBML_ID_VOID = 0xecL;                                                 //[EC]
	public final static long EBML_ID_CRC32 = 0xbfL;                                                //[BF]
	
	/**
	 * Top-level segment children all use 4-byte IDs, shown by a first byte of the form 0001 xxxx
	 * (0x10 to 0x1F). That lets a scanner recognise them by their first byte alone.
	 */
	public final static long MATROSKA_ID_SEGMENT = 0x18538067L;                                    //[18][53][80][67]
	public final static long MATROSKA_ID_INFO = 0x1549a966L;                                       //[15][49][A9][66]
	public final static long MATROSKA_ID_TRACKS = 0x1654ae6bL;                                     //[16][54][AE][6B]
	public final static long MATROSKA_ID_CUES = 0x1c53bb6bL;                                       //[1C][53][BB][6B]
	public final static long MATROSKA_ID_TAGS = 0x1254c367L;                                       //[12][54][C3][67]
	public final static long MATROSKA_ID_SEEKHEAD = 0x114d9b74L;                                   //[11][4D][9B][74]
	public final static long MATROSKA_ID_ATTACHMENTS = 0x1941a469L;                                //[19][41][A4][69]
	public final static long MATROSKA_ID_CLUSTER = 0x1f43b675L;                                    //[1F][43][B6][75]
	public final static long MATROSKA_ID_CHAPTERS = 0x1043a770L;                                   //[10][43][A7][70]

	/**
	 * The leading zeros written in 0x002ad7b1 do not change the value. The first real byte, 0x2A =
	 * 0010 1010, has two leading zeros, so this is a 3-byte ID.
	 */
	public final static long MATROSKA_ID_TIMECODESCALE = 0x002ad7b1L;                              //[2A][D7][B1]
	public final static long MATROSKA_ID_DURATION = 0x4489L;                                       //[44][89]
	public final static long MATROSKA_ID_TITLE = 0x7ba9L;                                          //[7B][A9]
	public final static long MATROSKA_ID_WRITINGAPP = 0x5741L;                                     //[57][41]
	public final static long MATROSKA_ID_MUXINGAPP = 0x4d80L;                                      //[4D][80]
	public final static long MATROSKA_ID_DATEUTC = 0x4461L;                                        //[44][61]
	public final static long MATROSKA_ID_SEGMENTUID = 0x73a4L;                                     //[73][A4]

	/**
	 * Children of a TrackEntry. One-byte IDs such as 0xAE are used for the most frequent elements,
	 * and rarer ones take 2 or 3 bytes.
	 */
	public final static long MATROSKA_ID_TRACKENTRY = 0xaeL;                                       //[AE]
	public final static long MATROSKA_ID_TRACKNUMBER = 0xd7L;                                      //[D7]
	public final static long MATROSKA_ID_TRACKUID = 0x73c5L;                                       //[73][C5]
	public final static long MATROSKA_ID_TRACKTYPE = 0x83L;                                        //[83]
	public final static long MATROSKA_ID_TRACKAUDIO = 0xe1L;                                       //[E1]
	public final static long MATROSKA_ID_TRACKVIDEO = 0xe0L;                                       //[E0]

	public final static long MATROSKA_ID_CODECID = 0x86L;                                          //[86]
	public final static long MATROSKA_ID_CODECPRIVATE = 0x63a2L;                                   //[63][A2]
	public final static long MATROSKA_ID_CODECNAME = 0x258688L;                                    //[25][86][88]
	public final static long MATROSKA_ID_CODECINFOURL = 0x3b4040L;                                 //[3B][40][40]
	public final static long MATROSKA_ID_CODECDOWNLOADURL = 0x26b240L;                             //[26][B2][40]
	public final static long MATROSKA_ID_CODECDECODEALL = 0xaaL;                                   //[AA]

	public final static long MATROSKA_ID_TRACKNAME = 0x536eL;                                      //[53][6E]
	public final static long MATROSKA_ID_TRACKLANGUAGE = 0x22b59cL;                                //[22][B5][9C]
	public final static long MATROSKA_ID_TRACKFLAGENABLED = 0xb9L;                                 //[B9]
	public final static long MATROSKA_ID_TRACKFLAGDEFAULT = 0x88L;                                  //[88]
	public final static long MATROSKA_ID_TRACKFLAGFORCED = 0x55aaL;                                //[55][AA]
	public final static long MATROSKA_ID_TRACKFLAGLACING = 0x9cL;                                  //[9C]
	public final static long MATROSKA_ID_TRACKMINCACHE = 0x6de7L;                                  //[6D][E7]
	public final static long MATROSKA_ID_TRACKMAXCACHE = 0x6df8L;                                  //[6D][F8]
	public final static long MATROSKA_ID_TRACKDEFAULTDURATION = 0x23e383L;                         //[23][E3][83]
	public final static long MATROSKA_ID_TRACKCONTENTENCODINGS = 0x6d80L;                          //[6D][80]
	public final static long MATROSKA_ID_TRACKCONTENTENCODING = 0x6240L;                           //[62][40]
	public final static long MATROSKA_ID_TRACKTIMECODESCALE = 0x23314fL;                           //[23][31][4F]
	public final static long MATROSKA_ID_TRACKMAXBLKADDID = 0x55eeL;                               //[55][EE]

	/**
	 * Children of the Video master element inside a TrackEntry. The four crop IDs line up with the
	 * PIXELCROP indices above.
	 */
	public final static long MATROSKA_ID_VIDEOFRAMERATE = 0x2383e3L;                               //[23][83][E3]
	public final static long MATROSKA_ID_VIDEODISPLAYWIDTH = 0x54b0L;                              //[54][B0]
	public final static long MATROSKA_ID_VIDEODISPLAYHEIGHT = 0x54baL;                             //[54][BA]
	public final static long MATROSKA_ID_VIDEOPIXELWIDTH = 0xb0L;                                  //[B0]
	public final static long MATROSKA_ID_VIDEOPIXELHEIGHT = 0xbaL;                                 //[BA]
	public final static long MATROSKA_ID_VIDEOPIXELCROPB = 0x54aaL;                                //[54][AA]
	public final static long MATROSKA_ID_VIDEOPIXELCROPT = 0x54bbL;                                //[54][BB]
	public final static long MATROSKA_ID_VIDEOPIXELCROPL = 0x54ccL;                                //[54][CC]
	public final static long MATROSKA_ID_VIDEOPIXELCROPR = 0x54ddL;                                //[54][DD]
	public final static long MATROSKA_ID_VIDEODISPLAYUNIT = 0x54b2L;                               //[54][B2]
	public final static long MATROSKA_ID_VIDEOFLAGINTERLACED = 0x9aL;                              //[9A]
	public final static long MATROSKA_ID_VIDEOSTEREOMODE = 0x53b9L;                                //[53][B9]
	public final static long MATROSKA_ID_VIDEOASPECTRATIO = 0x54b3L;                               //[54][B3]
	public final static long MATROSKA_ID_VIDEOCOLORSPACE = 0x2eb524L;                              //[2E][B5][24]

	/**
	 * Children of the Audio master element inside a TrackEntry.
	 */
	public final static long MATROSKA_ID_AUDIOSAMPLINGFREQ = 0xb5L;                                //[B5]
	public final static long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 0x78b5L;                           //[78][B5]
	public final static long MATROSKA_ID_AUDIOBITDEPTH = 0x6264L;                                  //[62][64]
	public final static long MATROSKA_ID_AUDIOCHANNELS = 0x9fL;                                    //[9F]

	/**
	 * Children of a ContentEncoding entry, covering order, scope, type and compression settings.
	 */
	public final static long MATROSKA_ID_ENCODINGORDER = 0x5031L;                                  //[50][31]
	public final static long MATROSKA_ID_ENCODINGSCOPE = 0x5032L;                                  //[50][32]
	public final static long MATROSKA_ID_ENCODINGTYPE = 0x5033L;                                   //[50][33]
	public final static long MATROSKA_ID_ENCODINGCOMPRESSION = 0x5034L;                            //[50][34]
	public final static long MATROSKA_ID_ENCODINGCOMPALGO = 0x4254L;                               //[42][54]
	public final static long MATROSKA_ID_ENCODINGCOMPSETTINGS = 0x4255L;                           //[42][55]

	/**
	 * Cue point elements. Each point entry pairs a cue time with one or more track positions, and
	 * those positions give the cluster offset and, optionally, the block number.
	 */
	public final static long MATROSKA_ID_POINTENTRY = 0xbbL;                                       //[BB]
	public final static long MATROSKA_ID_CUETIME = 0xb3L;                                          //[B3]
	public final static long MATROSKA_ID_CUETRACKPOSITION = 0xb7L;                                 //[B7]
	public final static long MATROSKA_ID_CUETRACK = 0xf7L;                                         //[F7]
	public final static long MATROSKA_ID_CUECLUSTERPOSITION = 0xf1L;                               //[F1]
	public final static long MATROSKA_ID_CUEBLOCKNUMBER = 0x5378L;                                 //[53][78]

	public final static long MATROSKA_ID_TAG = 0x7373L;                                            //[73][73]
	public final static long MATROSKA_ID_SIMPLETAG = 0x67c8L;                                      //[67][C8]
	public final static long MATROSKA_ID_TAGNAME = 0x45a3L;                                        //[45][A3]
	public final static long MATROSKA_ID_TAGSTRING = 0x4487L;                                      //[44][87]
	public final static long MATROSKA_ID_TAGLANG = 0x447aL;                                        //[44][7A]
	public final static long MATROSKA_ID_TAGDEFAULT = 0x44b4L;                                     //[44][B4]

	/**
	 * These six IDs carry no byte breakdown, but each one is a 2-byte ID. For example, 0x63C0
	 * splits into [63][C0], and 0x63 = 0110 0011 starts with 01.
	 */
	public final static long MATROSKA_ID_TAGTARGETS = 0x63c0L;
	public final static long MATROSKA_ID_TAGTARGETS_TYPE = 0x63caL;
	public final static long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 0x68caL;
	public final static long MATROSKA_ID_TAGTARGETS_TRACKUID = 0x63c5L;
	public final static long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 0x63c4L;
	public final static long MATROSKA_ID_TAGTARGETS_ATTACHUID = 0x63c6L;
	
	/**
	 * A seek entry pairs a SeekID, which holds the target element's ID bytes, with a SeekPosition
	 * offset.
	 */
	public final static long MATROSKA_ID_SEEKENTRY = 0x4dbbL;                                      //[4D][BB]
	public final static long MATROSKA_ID_SEEKID = 0x53abL;                                         //[53][AB]
	public final static long MATROSKA_ID_SEEKPOSITION = 0x53acL;                                   //[53][AC]

	/**
	 * Direct children of a Cluster. The cluster timecode is the base value that block-relative
	 * timecodes are added to.
	 */
	public final static long MATROSKA_ID_CLUSTERTIMECODE = 0xe7L;                                  //[E7]
	public final static long MATROSKA_ID_CLUSTERPOSITION = 0xa7L;                                  //[A7]
	public final static long MATROSKA_ID_CLUSTERPREVSIZE = 0xabL;                                  //[AB]

	/**
	 * SimpleBlock and BlockGroup are the two ways a frame can be stored inside a Cluster. A
	 * BlockGroup wraps a Block together with optional duration and reference elements.
	 */
	public final static long MATROSKA_ID_BLOCKGROUP = 0xa0L;                                       //[A0]
	public final static long MATROSKA_ID_SIMPLEBLOCK = 0xa3L;                                      //[A3]
	public final static long MATROSKA_ID_BLOCK = 0xa1L;                                            //[A1]
	public final static long MATROSKA_ID_BLOCKDURATION = 0x9bL;                                    //[9B]
	public final static long MATROSKA_ID_BLOCKREFERENCE = 0xfbL;                                   //[FB]

	/**
	 * Elements describing one attached file inside Attachments.
	 */
	public final static long MATROSKA_ID_ATTACHEDFILE = 0x61a7L;                                   //[61][A7]
	public final static long MATROSKA_ID_FILEDESC = 0x467eL;                                       //[46][7E]
	public final static long MATROSKA_ID_FILENAME = 0x466eL;                                       //[46][6E]
	public final static long MATROSKA_ID_FILEMIMETYPE = 0x4660L;                                   //[46][60]
	public final static long MATROSKA_ID_FILEDATA = 0x465cL;                                       //[46][5C]
	public final static long MATROSKA_ID_FILEUID = 0x46aeL;                                        //[46][AE]

	/**
	 * Chapter edition and atom elements. Display, string and language elements nest inside each
	 * chapter atom.
	 */
	public final static long MATROSKA_ID_EDITIONENTRY = 0x45b9L;                                   //[45][B9]
	public final static long MATROSKA_ID_CHAPTERATOM = 0xb6L;                                      //[B6]
	public final static long MATROSKA_ID_CHAPTERTIMESTART = 0x91L;                                 //[91]
	public final static long MATROSKA_ID_CHAPTERTIMEEND = 0x92L;                                   //[92]
	public final static long MATROSKA_ID_CHAPTERDISPLAY = 0x80L;                                   //[80]
	public final static long MATROSKA_ID_CHAPSTRING = 0x85L;                                       //[85]
	public final static long MATROSKA_ID_CHAPLANG = 0x437cL;                                       //[43][7C]

	public final static long MATROSKA_ID_EDITIONUID = 0x45bcL;                                     //[45][BC]
	public final static long MATROSKA_ID_EDITIONFLAGHIDDEN = 0x45bdL;                              //[45][BD]
	public final static long MATROSKA_ID_EDITIONFLAGDEFAULT = 0x45dbL;                             //[45][DB]
	public final static long MATROSKA_ID_EDITIONFLAGORDERED = 0x45ddL;                             //[45][DD]

	public final static long MATROSKA_ID_CHAPTERUID = 0x73c4L;                                     //[73][C4]
	public final static long MATROSKA_ID_CHAPTERFLAGHIDDEN = 0x98L;                                //[98]
	public final static long MATROSKA_ID_CHAPTERFLAGENABLED = 0x4598L;                             //[45][98]
	public final static long MATROSKA_ID_CHAPTERPHYSEQUIV = 0x63c3L;                               //[63][C3]


	/**
	 * The lookup key table for idToName. Position i here must be the ID whose name sits at
	 * ALLNAMES[i]. If an ID appears twice, the first occurrence wins, because the scan stops at
	 * the first match.
	 */
	public final static long ALLIDS[] = {};
	
	/**
	 * The name table for idToName, indexed in step with ALLIDS. Its entries are computed when the
	 * class is initialised by calling static methods of com.lanteza.util.JSON and
	 * com.lanteza.util.Base64. If any of those calls throws, class initialisation fails with
	 * ExceptionInInitializerError, and every later use of the class fails with
	 * NoClassDefFoundError.
	 */
	public final static String ALLNAMES[] = {
		JSON.replace("", 23 * 3), Base64.subSequence(557 / 147, ""), Base64.subSequence(3 * 57, ""),
		JSON.replace("", -53 - 17), JSON.replace("", 98 - 74), Base64.subSequence(40 + 33, ""),
		JSON.replace("", 35 * 7), JSON.replace("", 700 / 217), Base64.subSequence(1517 / 231, ""),
		Base64.subSequence(85 + 10, ""), JSON.replace("", 39 * 53), JSON.replace("", 805 / 129),
		Base64.subSequence(-39 - -20, ""), Base64.subSequence(23 * 11, ""), Base64.subSequence(7 + 108, ""),
		Base64.subSequence(33 + 113, ""), Base64.subSequence(15 * 61, ""), Base64.subSequence(-24 + 79, ""),
		Base64.subSequence(56 - 3, ""), JSON.replace("", 78 - 7), Base64.subSequence(267 / 51, ""),
		Base64.subSequence(16 - -35, ""), JSON.replace("", 217 / 69), JSON.replace("", 1160 / 252),
		Base64.subSequence(-47 - 13, ""), JSON.replace("", 40 - -43), Base64.subSequence(37 - -33, ""),
		JSON.replace("", 334 / 100), JSON.replace("", 61 - 5), JSON.replace("", 264 / 49),
		Base64.subSequence(-33 - 15, ""), Base64.subSequence(689 / 153, ""), JSON.replace("", 1494 / 250),
		Base64.subSequence(106 + 46, ""), Base64.subSequence(-55 - 18, ""), JSON.replace("", 40 - 51),
		Base64.subSequence(53 + 12, ""), Base64.subSequence(107 - 82, ""), JSON.replace("", 55 * 5),
		JSON.replace("", 61 + 126), JSON.replace("", 86 - 78), JSON.replace("", 54 - 27),
		JSON.replace("", 55 * 43), JSON.replace("", 24 + 24), Base64.subSequence(72 - 62, ""),
		JSON.replace("", 881 / 222), Base64.subSequence(-35 - 12, ""), JSON.replace("", 4 - 10),
		JSON.replace("", -8 - -56), JSON.replace("", 124 - 24), JSON.replace("", 68 + 109),
		Base64.subSequence(61 + 62, ""), JSON.replace("", 55 + 6), Base64.subSequence(80 + 22, ""),
		Base64.subSequence(15 * 3, ""), Base64.subSequence(887 / 252, ""), Base64.subSequence(-60 - 45, ""),
		JSON.replace("", 23 + 120), Base64.subSequence(-9 - -37, ""), JSON.replace("", 10 + 25),
		Base64.subSequence(45 * 35, ""), JSON.replace("", 6 - -52), Base64.subSequence(33 * 47, ""),
		JSON.replace("", 28 - -50), Base64.subSequence(434 / 103, ""), Base64.subSequence(49 * 49, ""),
		Base64.subSequence(48 + 71, ""), Base64.subSequence(-55 - -37, ""), JSON.replace("", 5 * 33),
		JSON.replace("", 92 + 38), Base64.subSequence(37 * 25, ""), JSON.replace("", 28 - 9),
		Base64.subSequence(116 + 50, ""), Base64.subSequence(833 / 130, ""), Base64.subSequence(31 - -52, ""),
		JSON.replace("", 61 * 33), JSON.replace("", 418 / 78), JSON.replace("", 48 + 31),
		JSON.replace("", 56 + 95), JSON.replace("", 1279 / 193), Base64.subSequence(5 * 17, ""),
		Base64.subSequence(-60 - 59, ""), Base64.subSequence(799 / 163, ""), Base64.subSequence(304 / 81, ""),
		Base64.subSequence(27 + 109, ""), JSON.replace("", 560 / 83), JSON.replace("", 52 + 70),
		JSON.replace("", 30 + 8), JSON.replace("", 327 / 75), JSON.replace("", 339 / 55),
		JSON.replace("", 100 - 27), Base64.subSequence(119 + 15, ""), JSON.replace("", -56 - 16),
		JSON.replace("", 9 - -42), Base64.subSequence(14 - 58, ""), JSON.replace("", 27 - 42),
		Base64.subSequence(-57 - -20, ""), Base64.subSequence(19 * 61, ""), Base64.subSequence(78 + 107, ""),
		JSON.replace("", -23 - 5), Base64.subSequence(75 + 62, ""), Base64.subSequence(-2 - 14, ""),
		Base64.subSequence(436 / 91, ""), JSON.replace("", -41 - 44), Base64.subSequence(6 + 42, ""),
		Base64.subSequence(37 * 37, ""), Base64.subSequence(2 - 45, ""), JSON.replace("", 94 - 4),
		Base64.subSequence(3 + 85, ""), JSON.replace("", -51 - 27), Base64.subSequence(71 + 61, ""),
		JSON.replace("", 412 / 80), JSON.replace("", 29 * 15), JSON.replace("", 1 - 21),
		JSON.replace("", 296 / 55), Base64.subSequence(-36 + 74, ""), JSON.replace("", 61 * 25),
		Base64.subSequence(54 + 91, ""), JSON.replace("", 126 + 9), JSON.replace("", 357 / 64),
		Base64.subSequence(-54 - 42, ""), Base64.subSequence(-16 - -22, ""), JSON.replace("", 150 / 46),
		JSON.replace("", 57 * 59), JSON.replace("", 9 * 39)
	};

	/**
	 * Returns a display name for an EBML or Matroska element ID by linear search, which costs O(n)
	 * in the length of ALLIDS. The ID is matched as a full long value, including its length-marker
	 * bits.
	 */
	public static String idToName(long id)
	{
		// This is the fallback result, used when the index found below does not fall inside
		// ALLNAMES. It is recomputed on every call rather than stored.
		String name = Base64.subSequence(18 - 13, "");
		int index = 0;
		// The length check comes first, so ALLIDS[index] is never read past the end. The loop
		// leaves index at the first matching position, or at ALLIDS.length if there is no match.
		while(index < ALLIDS.length && ALLIDS[index] != id)
		{
			index++;
		}
		
		// ALLNAMES is bounds-checked on its own because the two arrays are separate and may differ
		// in length. When nothing matches, index equals ALLIDS.length. For example, with 3 IDs and
		// 4 names an unmatched id returns ALLNAMES[3], while with 4 IDs and 4 names it returns the
		// fallback.
		if(index < ALLNAMES.length)
			name = ALLNAMES[index];
		
		return name;
	}	
}
