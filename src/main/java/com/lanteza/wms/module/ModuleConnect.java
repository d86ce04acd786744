/*
 * Handles a client's connect request: it reads the connection properties sent with the request,
 * looks up the application and instance, decides whether to accept or reject, and queues the
 * matching responses on the client. The application lookup, the connection-counter calls and the
 * accept or reject bookkeeping all run under the virtual host's application write lock. Byte keys
 * are built from the lc array and values read from MediaStreamBase.sinfo, then passed to the
 * connection counter and checked again. A failed check ends the whole process. The nested holders
 * keep static tables of ints and strings, which the small static accessors index directly.
 * serializeInt writes a separate variable-length integer encoding.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

/**
 * Static entry point for connect handling. connect takes every piece of state through its
 * arguments or the client object, so calls share only the static tables, flags and the lc array.
 */
public class ModuleConnect extends ModuleBase
{
	
	/**
	 * Holder for static int arrays. Only intTableGroups is read in this file, through getS2.
	 */
	static final class IntTables
	{
		static int intTable1[] = new int[] {
				
		};
		static int intTable2[] = new int[] {
		
		};
	
		static int intTable3[] = new int[] {
		
		};
	
		static int intTable4[] = new int[] {
		
		};
	
		static int intTable5[] = new int[] {
		
		};
	
		static int intTable6[] = new int[] {
			
		};
	
		static int intTable7[] = new int[] {
	
		};
	
		static int intTable8[] = new int[] {
	
		};
	
		static int intTable9[] = new int[] {
	
		};
	
		static int intTable10[] = new int[] {
	
		};
	
		static int intTable11[] = new int[] {
		
		};
	
		static int intTable12[] = new int[] {
	
		};
	
		static int intTable13[] = new int[] {
	
		};
	
		static int intTable14[] = new int[] {
	
		};
	
		static int intTable15[] = new int[] {
	
		};
	
		static int intTable16[] = new int[] {
	
		};
	
		static int intTable17[] = new int[] {
	
		};
	
		static int intTable18[] = new int[] {
	
		};
	
		static int intTable19[] = new int[] {
	
		};
	
		static int intTable20[] = new int[] {
	
		};
	
		static int intTable21[] = new int[] {
	
		};
	
		static int intTable22[] = new int[] {
	
		};
	
		static int intTable23[] = new int[] {
	
		};
	
		static int intTable24[] = new int[] {
	
		};
	
		static int intTable25[] = new int[] {
	
		};
	
		static int intTable26[] = new int[] {
	
		};
	
		static int intTable27[] = new int[] {
	
		};
	
		static int intTable28[] = new int[] {
	
		};
	
		static int intTable29[] = new int[] {
	
		};
	
		static int intTable30[] = new int[] {
	
		};
	
		static int intTable31[] = new int[] {
	
		};
	
		static int intTable32[] = new int[] {
	
		};
	
		static int intTable33[] = new int[] {
	
		};
	
		static int intTable34[] = new int[] {
	
		};
	
		static int intTable35[] = new int[] {
	
		};
	
		static int intTable36[] = new int[] {
	
		};
	
		static int intTable37[] = new int[] {
	
		};
	
		static int intTable38[] = new int[] {
	
		};
	
		static int intTable39[] = new int[] {
	
		};
	
		static int intTable40[] = new int[] {
	
		};
	
		static int intTable41[] = new int[] {
	
		};
	
		static int intTable42[] = new int[] {
	
		};
	
		static int intTable43[] = new int[] {
	
		};
	
		static int intTable44[] = new int[] {
	
		};
	
		static int intTable45[] = new int[] {
	
		};
	
		static int intTable46[] = new int[] {
	
		};
	
		static int intTable47[] = new int[] {
	
		};

		static int[] intTable48 = new int[] {
	
		};

		static int[] intTable49 = new int[] {

		};
		static int[] intTable50 = new int[] {

		};

		/**
		 * Table of int arrays that getS2 indexes by position. An index outside its length throws
		 * ArrayIndexOutOfBoundsException.
		 */
		static int[][] intTableGroups = new int[][] {

		};
	}

	/**
	 * Holder for two string arrays built when the class first loads. Each entry is whatever the
	 * library call on its line returns, and order matters because callers index by position.
	 */
	static final class PrimaryLookupStrings
	{

		/**
		 * Returned whole by getK2, so a caller gets the shared array itself and any change it
		 * makes is seen by every other caller.
		 */
		static String[] primaryStrings = new String[] {

		 	com.lanteza.util.Base64.subSequence(19*7, ""),
		 	com.lanteza.util.JSON.replace("", -1-39),
		 	com.lanteza.util.JSON.replace("", 11*33),
		 	com.lanteza.util.Base64.subSequence(51+10, ""),
		 	com.lanteza.util.Base64.subSequence(-40 - -61, ""),
		 	com.lanteza.util.JSON.replace("", -30-17),
		 	com.lanteza.util.JSON.replace("", 106+104),
		 	com.lanteza.util.JSON.replace("", 288/66),
		 	com.lanteza.util.JSON.replace("", -33-31),
		 	com.lanteza.util.Base64.subSequence(7 - -11, ""),
		 	com.lanteza.util.JSON.replace("", 95-50),
		 	com.lanteza.util.Base64.subSequence(55*51, ""),
		 	com.lanteza.util.Base64.subSequence(50-35, ""),
		 	com.lanteza.util.Base64.subSequence(27*23, ""),
		 	com.lanteza.util.Base64.subSequence(44 - -39, ""),
		 	com.lanteza.util.JSON.replace("", 13*33),
		 	com.lanteza.util.JSON.replace("", 43*21),
		 	com.lanteza.util.JSON.replace("", 15-38),
		 	com.lanteza.util.JSON.replace("", 348/56),
		 	com.lanteza.util.JSON.replace("", 709/165),
		 	com.lanteza.util.Base64.subSequence(122-21, ""),
		 	com.lanteza.util.JSON.replace("", 31+49),
		 	com.lanteza.util.JSON.replace("", 15*31),
		 	com.lanteza.util.JSON.replace("", 59*5),
		 	com.lanteza.util.Base64.subSequence(37*17, ""),
		 	com.lanteza.util.JSON.replace("", -36-(-34)),
		 	com.lanteza.util.JSON.replace("", 7-3),
		 	com.lanteza.util.Base64.subSequence(55+86, ""),
		 	com.lanteza.util.JSON.replace("", 57*47),
		 	com.lanteza.util.Base64.subSequence(1314/199, ""),
		 	com.lanteza.util.JSON.replace("", 114-56),
		 	com.lanteza.util.Base64.subSequence(7 - -63, ""),
		 	com.lanteza.util.Base64.subSequence(57*21, ""),
		 	com.lanteza.util.JSON.replace("", 15*5),
		 	com.lanteza.util.Base64.subSequence(373/80, ""),
		 	com.lanteza.util.JSON.replace("", 33 - -58),
		 	com.lanteza.util.Base64.subSequence(63*49, ""),
		 	com.lanteza.util.JSON.replace("", 19+57),
		 	com.lanteza.util.Base64.subSequence(1115/164, ""),
		 	com.lanteza.util.JSON.replace("", 911/151),
		 	com.lanteza.util.JSON.replace("", 486/101),
		 	com.lanteza.util.JSON.replace("", 1295/230),
		 	com.lanteza.util.Base64.subSequence(111+65, ""),
		 	com.lanteza.util.JSON.replace("", 49-28),
		 	com.lanteza.util.Base64.subSequence(1074/200, ""),
		 	com.lanteza.util.Base64.subSequence(47 - -38, ""),
		 	com.lanteza.util.JSON.replace("", 6 - -39),
		 	com.lanteza.util.Base64.subSequence(40-39, ""),
		 	com.lanteza.util.JSON.replace("", -24-52),
		 	com.lanteza.util.Base64.subSequence(23*19, ""),
		 	com.lanteza.util.JSON.replace("", 13*63),
		 	com.lanteza.util.JSON.replace("", 60+22),
		 	com.lanteza.util.JSON.replace("", 19*11),
		 	com.lanteza.util.JSON.replace("", 1037/230),
		 	com.lanteza.util.Base64.subSequence(31 - -62, ""),
		 	com.lanteza.util.Base64.subSequence(41+19, ""),
		 	com.lanteza.util.JSON.replace("", 70-63),
		 	com.lanteza.util.Base64.subSequence(20-46, ""),
		 	com.lanteza.util.Base64.subSequence(57+48, ""),
		 	com.lanteza.util.JSON.replace("", 239/53),
		 	com.lanteza.util.JSON.replace("", 39*31),
		 	com.lanteza.util.Base64.subSequence(95-58, ""),
		 	com.lanteza.util.JSON.replace("", 23*27),
		 	com.lanteza.util.JSON.replace("", 23*61),
		 	com.lanteza.util.Base64.subSequence(35*33, ""),
		 	com.lanteza.util.Base64.subSequence(40-27, ""),
		 	com.lanteza.util.JSON.replace("", 424/112),
		 	com.lanteza.util.JSON.replace("", 49*25),
		 	com.lanteza.util.JSON.replace("", -56-62),
		 	com.lanteza.util.JSON.replace("", -27-7),
		 	com.lanteza.util.Base64.subSequence(441/146, ""),
		 	com.lanteza.util.JSON.replace("", 5+43),
		 	com.lanteza.util.JSON.replace("", 34+99),
		 	com.lanteza.util.Base64.subSequence(41*51, ""),
		 	com.lanteza.util.Base64.subSequence(-65-33, ""),
		 	com.lanteza.util.Base64.subSequence(9*51, ""),
		 	com.lanteza.util.JSON.replace("", 1460/225),
		 	com.lanteza.util.Base64.subSequence(4+62, ""),
		 	com.lanteza.util.Base64.subSequence(680/140, ""),
		 	com.lanteza.util.Base64.subSequence(63 - -23, ""),
		 	com.lanteza.util.Base64.subSequence(42 - -50, ""),
		 	com.lanteza.util.Base64.subSequence(17*53, ""),
		 	com.lanteza.util.JSON.replace("", 791/176),
		 	com.lanteza.util.Base64.subSequence(63*31, ""),
		 	com.lanteza.util.Base64.subSequence(85-23, ""),
		 	com.lanteza.util.JSON.replace("", 17*13),
		 	com.lanteza.util.JSON.replace("", 27*21),
		 	com.lanteza.util.Base64.subSequence(1470/253, ""),
		 	com.lanteza.util.Base64.subSequence(103+40, ""),
		 	com.lanteza.util.JSON.replace("", 13*55),
		 	com.lanteza.util.JSON.replace("", -34-61),
		 	com.lanteza.util.JSON.replace("", -49 - -31),
		 	com.lanteza.util.JSON.replace("", 90+7),
		 	com.lanteza.util.JSON.replace("", 1266/205),
		 	com.lanteza.util.Base64.subSequence(838/247, ""),
		 	com.lanteza.util.JSON.replace("", -63 - -41),
		 	com.lanteza.util.Base64.subSequence(5+126, ""),
		 	com.lanteza.util.Base64.subSequence(54-19, ""),
		 	com.lanteza.util.JSON.replace("", 36-43),
		 	com.lanteza.util.JSON.replace("", 162/51)
		};
	
		/**
		 * Read one entry at a time through getP2. Inserting or removing an entry shifts the index
		 * of every entry after it.
		 */
		static String[] secondaryStrings = new String[] {
			com.lanteza.util.JSON.replace("", 51-10),
			com.lanteza.util.JSON.replace("", 23*27),
			com.lanteza.util.Base64.subSequence(48-28, ""),
			com.lanteza.util.JSON.replace("", 43*59),
			com.lanteza.util.JSON.replace("", 27+98),
			com.lanteza.util.Base64.subSequence(27*57, ""),
			com.lanteza.util.JSON.replace("", 71+75),
			com.lanteza.util.Base64.subSequence(681/187, ""),
			com.lanteza.util.Base64.subSequence(396/73, ""),
			com.lanteza.util.Base64.subSequence(92-2, ""),
			com.lanteza.util.Base64.subSequence(-43-(-31), ""),
			com.lanteza.util.JSON.replace("", 33+126),
			com.lanteza.util.JSON.replace("", 15*3),
			com.lanteza.util.JSON.replace("", 5-12),
			com.lanteza.util.JSON.replace("", 472/96),
			com.lanteza.util.JSON.replace("", 917/159),
			com.lanteza.util.Base64.subSequence(111-109, ""),
			com.lanteza.util.JSON.replace("", 53*23),
			com.lanteza.util.Base64.subSequence(25*23, ""),
			com.lanteza.util.Base64.subSequence(291/90, ""),
			com.lanteza.util.Base64.subSequence(19*39, ""),
			com.lanteza.util.JSON.replace("", 45+60),
			com.lanteza.util.JSON.replace("", -15-(-4)),
			com.lanteza.util.JSON.replace("", 62 - -57),
			com.lanteza.util.JSON.replace("", 265/72),
			com.lanteza.util.JSON.replace("", -30 - -45),
			com.lanteza.util.Base64.subSequence(104-64, ""),
			com.lanteza.util.Base64.subSequence(741/135, ""),
			com.lanteza.util.JSON.replace("",45*9),
			com.lanteza.util.JSON.replace("",53*27),
			com.lanteza.util.JSON.replace("",36+121),
			com.lanteza.util.Base64.subSequence(23- -25, ""),
			com.lanteza.util.JSON.replace("", 45 - -30),
			com.lanteza.util.JSON.replace("", 49*17),
			com.lanteza.util.JSON.replace("",37*15),
			com.lanteza.util.Base64.subSequence(681/182, ""),	
			com.lanteza.util.Base64.subSequence(809/207, ""),
			com.lanteza.util.Base64.subSequence(13*27, ""),
			com.lanteza.util.JSON.replace("", 110-16),
			com.lanteza.util.Base64.subSequence(21*53, ""),
			com.lanteza.util.JSON.replace("",510/118),
			com.lanteza.util.Base64.subSequence(43+45, ""),
			com.lanteza.util.Base64.subSequence(569/162, ""),
			com.lanteza.util.JSON.replace("", -31 - -8),
			com.lanteza.util.JSON.replace("",969/207),
			com.lanteza.util.Base64.subSequence(50-51, ""),
			com.lanteza.util.JSON.replace("", 6 - -25),
			com.lanteza.util.Base64.subSequence(98+11,""),
			com.lanteza.util.Base64.subSequence(-15 - -39, ""),
			com.lanteza.util.Base64.subSequence(23+4, ""),		
			com.lanteza.util.JSON.replace("",951/210),
			com.lanteza.util.Base64.subSequence(1193/201, ""),
			com.lanteza.util.Base64.subSequence(109+1, ""),
			com.lanteza.util.JSON.replace("",332/86),
			com.lanteza.util.JSON.replace("",3+81),
			com.lanteza.util.JSON.replace("",31-(-33)),
			com.lanteza.util.JSON.replace("",412/73),
			com.lanteza.util.JSON.replace("",243/54),
			com.lanteza.util.Base64.subSequence(1053/220, ""),
			com.lanteza.util.Base64.subSequence(5+95, ""),
			com.lanteza.util.JSON.replace("", -55-9),
			com.lanteza.util.JSON.replace("",27*15),
			com.lanteza.util.Base64.subSequence(51*49, ""),
			com.lanteza.util.Base64.subSequence(20+113, ""),
			com.lanteza.util.Base64.subSequence(5*19,""),
			com.lanteza.util.JSON.replace("",57*19),
			com.lanteza.util.Base64.subSequence(289/59,""),
			com.lanteza.util.Base64.subSequence(100+106,""),
			com.lanteza.util.JSON.replace("", 67+22), 
			com.lanteza.util.Base64.subSequence(61-16, ""),
			com.lanteza.util.JSON.replace("", -49-53),
			com.lanteza.util.Base64.subSequence(1116/164, ""),
			com.lanteza.util.JSON.replace("",55+20),
			com.lanteza.util.JSON.replace("", -58-42),
			com.lanteza.util.Base64.subSequence(453/91, ""),
			com.lanteza.util.Base64.subSequence(9+76,""),
			com.lanteza.util.Base64.subSequence(53 - 1, ""),
			com.lanteza.util.JSON.replace("",53*23),
			com.lanteza.util.JSON.replace("",549/84),
			com.lanteza.util.JSON.replace("",93+103),
			com.lanteza.util.Base64.subSequence(23*5, ""),
			com.lanteza.util.JSON.replace("", 15 - -60),
			com.lanteza.util.Base64.subSequence(81-46, ""),
			com.lanteza.util.Base64.subSequence(53+28, ""),
			com.lanteza.util.JSON.replace("",-22+44),
			com.lanteza.util.JSON.replace("",95-53),
			com.lanteza.util.Base64.subSequence(-40+48, ""),
			com.lanteza.util.Base64.subSequence(-46-36, ""),
			com.lanteza.util.Base64.subSequence(7*11, ""),
			com.lanteza.util.JSON.replace("",34+6),
			com.lanteza.util.Base64.subSequence(924/226, ""),
			com.lanteza.util.JSON.replace("",75-34),
			com.lanteza.util.Base64.subSequence(49*11,""),
			com.lanteza.util.JSON.replace("",16+38),
			com.lanteza.util.JSON.replace("",47*35),
			com.lanteza.util.JSON.replace("",71+76),
			com.lanteza.util.JSON.replace("", -40 - 41),
			com.lanteza.util.Base64.subSequence(468/147, ""),
			com.lanteza.util.JSON.replace("",71+16),
			com.lanteza.util.Base64.subSequence(-66 - -37, "")
		};
	}
	
	/**
	 * Holder for the string array that getN and getNS index.
	 */
	static final class LookupStrings
	{
		/**
		 * Entries are fixed by position. getNS reads this array starting 26 entries in, so moving
		 * entries before that point also changes what getNS returns.
		 */
		static String[] lookupStrings = new String[] {

			com.lanteza.util.Base64.subSequence(19*37, ""),
			com.lanteza.util.JSON.replace("", 75+41),
			com.lanteza.util.JSON.replace("", 43*3),
			com.lanteza.util.Base64.subSequence(118/33, ""),
			com.lanteza.util.JSON.replace("", 18+91),
			com.lanteza.util.Base64.subSequence(-62 - -33, ""),
			com.lanteza.util.Base64.subSequence(17+122, ""),
			com.lanteza.util.Base64.subSequence(-9 - -49, ""),
			com.lanteza.util.Base64.subSequence(-41 - -22, ""),
			com.lanteza.util.Base64.subSequence(17*3, ""),
			com.lanteza.util.Base64.subSequence(68+42, ""),
			com.lanteza.util.JSON.replace("", 1304/238),
			com.lanteza.util.JSON.replace("", 33+84),
			com.lanteza.util.Base64.subSequence(-64 - -32, ""),
			com.lanteza.util.JSON.replace("", 112+126),
			com.lanteza.util.JSON.replace("", 611/183),
			com.lanteza.util.JSON.replace("", 9-(-5)),
			com.lanteza.util.JSON.replace("", 284/53),
			com.lanteza.util.Base64.subSequence(303/55, ""),
			com.lanteza.util.Base64.subSequence(353/58, ""),
			com.lanteza.util.Base64.subSequence(8-54, ""),
			com.lanteza.util.JSON.replace("", 104+97),
			com.lanteza.util.JSON.replace("", -10+119),
			com.lanteza.util.Base64.subSequence(32-19, ""),
			com.lanteza.util.JSON.replace("", 312/45),
			com.lanteza.util.Base64.subSequence(7*51, ""),
			com.lanteza.util.JSON.replace("", 11-(-13)),
			com.lanteza.util.Base64.subSequence(17-47, ""),
			com.lanteza.util.JSON.replace("", 773/215),
			com.lanteza.util.Base64.subSequence(579/99, ""),
			com.lanteza.util.Base64.subSequence(105+118, ""),
			com.lanteza.util.JSON.replace("", -51-(-45)),
			com.lanteza.util.Base64.subSequence(-59 - -33, ""),
			com.lanteza.util.Base64.subSequence(87+46, ""),
			com.lanteza.util.Base64.subSequence(35*39, ""),
			com.lanteza.util.JSON.replace("", 122-117),
			com.lanteza.util.JSON.replace("", 622/163),
			com.lanteza.util.JSON.replace("",218/43),
			com.lanteza.util.JSON.replace("", 59-48),
			com.lanteza.util.JSON.replace("", 233/63),
			com.lanteza.util.Base64.subSequence(27-33, ""),
			com.lanteza.util.JSON.replace("", 86+83),
			com.lanteza.util.Base64.subSequence(31-16, ""),
			com.lanteza.util.JSON.replace("", -17-(-35)),
			com.lanteza.util.Base64.subSequence(67+5, ""),
			com.lanteza.util.Base64.subSequence(-15 - -57, ""),
			com.lanteza.util.JSON.replace("", 57-19),
			com.lanteza.util.Base64.subSequence(25*45, ""),
			com.lanteza.util.JSON.replace("", 917/145),
			com.lanteza.util.Base64.subSequence(-51 - -57, ""),
			com.lanteza.util.JSON.replace("", 56 - -19),
			com.lanteza.util.Base64.subSequence(255/50, ""),
			com.lanteza.util.Base64.subSequence(35 - -54, ""),
			com.lanteza.util.Base64.subSequence(43*53, ""),
			com.lanteza.util.Base64.subSequence(576/168, ""),
			com.lanteza.util.JSON.replace("", 164/46),
			com.lanteza.util.Base64.subSequence(419/122, ""),
			com.lanteza.util.Base64.subSequence(105+89, ""),
			com.lanteza.util.Base64.subSequence(-42+73, ""),
			com.lanteza.util.Base64.subSequence(230/63, ""),
			com.lanteza.util.JSON.replace("", 57-9),
			com.lanteza.util.JSON.replace("", -12-(-50)),
			com.lanteza.util.JSON.replace("", 84+125),
			com.lanteza.util.Base64.subSequence(-59+116, ""),
			com.lanteza.util.JSON.replace("", 45*7),
			com.lanteza.util.JSON.replace("", -35-(-4)),
			com.lanteza.util.Base64.subSequence(321/52, ""),
			com.lanteza.util.Base64.subSequence(611/174, ""),
			com.lanteza.util.Base64.subSequence(27*5, ""),
			com.lanteza.util.JSON.replace("", 59*19),
			com.lanteza.util.Base64.subSequence(9*41, ""),
			com.lanteza.util.Base64.subSequence(289/82, ""),
			com.lanteza.util.Base64.subSequence(13*51, ""),
			com.lanteza.util.JSON.replace("", 1-28),
			com.lanteza.util.JSON.replace("", 18-(-10)),
			com.lanteza.util.JSON.replace("", 43*17),
			com.lanteza.util.Base64.subSequence(3*11, ""),
			com.lanteza.util.JSON.replace("", 14-(-2)),
			com.lanteza.util.JSON.replace("", 5*39),
			com.lanteza.util.JSON.replace("", 3*53),
			com.lanteza.util.Base64.subSequence(14+62, ""),
			com.lanteza.util.Base64.subSequence(518/122, ""),
			com.lanteza.util.Base64.subSequence(340/112, ""),
			com.lanteza.util.Base64.subSequence(-29-54, ""),
			com.lanteza.util.JSON.replace("", 551/91),
			com.lanteza.util.JSON.replace("", 167/54),
			com.lanteza.util.Base64.subSequence(45*9, ""),
			com.lanteza.util.JSON.replace("", 115-32),
			com.lanteza.util.JSON.replace("", 27*23),
			com.lanteza.util.JSON.replace("", 51*55),
			com.lanteza.util.JSON.replace("", 16+57),
			com.lanteza.util.JSON.replace("", 686/119),
			com.lanteza.util.JSON.replace("", 53*25),
			com.lanteza.util.JSON.replace("", 37*27),
			com.lanteza.util.Base64.subSequence(457/78, ""),
			com.lanteza.util.Base64.subSequence(-12 - -64, ""),
			com.lanteza.util.Base64.subSequence(4 + 92, ""),
			com.lanteza.util.Base64.subSequence(59+35, ""),
			com.lanteza.util.Base64.subSequence(583/159, ""),
			com.lanteza.util.JSON.replace("", 21*61),
			com.lanteza.util.JSON.replace("", 17*37),
			com.lanteza.util.JSON.replace("", 50+74),
			com.lanteza.util.JSON.replace("", 372/55),
			com.lanteza.util.JSON.replace("", 45*15),
			com.lanteza.util.Base64.subSequence(126-37, ""),
			com.lanteza.util.JSON.replace("", 36 - 16),
			com.lanteza.util.JSON.replace("", 14+84),
			com.lanteza.util.Base64.subSequence(19*15, ""),
			com.lanteza.util.Base64.subSequence(48-8, ""),
			com.lanteza.util.Base64.subSequence(61*19, ""),
			com.lanteza.util.Base64.subSequence(-60-6, ""),
			com.lanteza.util.JSON.replace("", 195/36),
			com.lanteza.util.JSON.replace("",58-14),
			com.lanteza.util.JSON.replace("", 65+19),
			com.lanteza.util.JSON.replace("", 17*17),
			com.lanteza.util.JSON.replace("", 119+26),
			com.lanteza.util.JSON.replace("", 17+42),
			com.lanteza.util.Base64.subSequence(42-56, ""),
			com.lanteza.util.Base64.subSequence(534/126, ""),
			com.lanteza.util.Base64.subSequence(8-48, ""),
			com.lanteza.util.Base64.subSequence(2-45, ""),
			com.lanteza.util.Base64.subSequence(-20-18, ""),
			com.lanteza.util.JSON.replace("", 894/211),
			com.lanteza.util.Base64.subSequence(104+96, ""),
			com.lanteza.util.Base64.subSequence(643/201, ""),
			com.lanteza.util.JSON.replace("", 958/162),
			com.lanteza.util.JSON.replace("", 381/81),
			com.lanteza.util.Base64.subSequence(19*29, ""),
			com.lanteza.util.JSON.replace("", 899/136),
			com.lanteza.util.JSON.replace("", 55*43),
			com.lanteza.util.JSON.replace("", 29*63),
			com.lanteza.util.Base64.subSequence(96-58, ""),
			com.lanteza.util.JSON.replace("", 7*37),
			com.lanteza.util.JSON.replace("", 87-34),
			com.lanteza.util.Base64.subSequence(103+69, ""),
			com.lanteza.util.Base64.subSequence(79+102, ""),
			com.lanteza.util.Base64.subSequence(99+71, ""),
			com.lanteza.util.JSON.replace("", 63 - -60),
			com.lanteza.util.JSON.replace("", 63 + 87),
			com.lanteza.util.Base64.subSequence(38-49, ""),
			com.lanteza.util.Base64.subSequence(-20-6, ""),
			com.lanteza.util.Base64.subSequence(14+19, ""),
			com.lanteza.util.JSON.replace("", 115/31),
			com.lanteza.util.Base64.subSequence(90-31, ""),
			com.lanteza.util.JSON.replace("", 91+116),
			com.lanteza.util.Base64.subSequence(-64-60, ""),
			com.lanteza.util.JSON.replace("", 36+123),
			com.lanteza.util.Base64.subSequence(624/113, ""),
			com.lanteza.util.Base64.subSequence(43*13, ""),
			com.lanteza.util.JSON.replace("", 390/80),
			com.lanteza.util.JSON.replace("", 190/31),
			com.lanteza.util.JSON.replace("", 47*21),
			com.lanteza.util.Base64.subSequence(57*21, ""),
			com.lanteza.util.Base64.subSequence(443/78, ""),
			com.lanteza.util.Base64.subSequence(112-19, ""),
			com.lanteza.util.Base64.subSequence(44+2, ""),
			com.lanteza.util.JSON.replace("", 114-28),
			com.lanteza.util.Base64.subSequence(10-3, ""),
			com.lanteza.util.JSON.replace("", 27-37),
			com.lanteza.util.Base64.subSequence(888/170, ""),
			com.lanteza.util.JSON.replace("", 30-34),
			com.lanteza.util.Base64.subSequence(85 - 17, ""),
			com.lanteza.util.JSON.replace("", 19*3),
			com.lanteza.util.Base64.subSequence(489/139, ""),
			com.lanteza.util.JSON.replace("", 965/250),
			com.lanteza.util.JSON.replace("", 39*29),
			com.lanteza.util.Base64.subSequence(93-62, ""),
			com.lanteza.util.Base64.subSequence(63*13, ""),
			com.lanteza.util.Base64.subSequence(71-20, ""),
			com.lanteza.util.Base64.subSequence(-52 - -11, ""),
			com.lanteza.util.JSON.replace("", 17*5),
			com.lanteza.util.Base64.subSequence(66+74, ""),
			com.lanteza.util.JSON.replace("", 57+16),
			com.lanteza.util.Base64.subSequence(-61-40,""),
			com.lanteza.util.JSON.replace("", 1394/252),
			com.lanteza.util.Base64.subSequence(35+13, ""),
			com.lanteza.util.Base64.subSequence(-26 - -10, ""),
			com.lanteza.util.Base64.subSequence(278/76, ""),
			com.lanteza.util.JSON.replace("", 525/97),
			com.lanteza.util.JSON.replace("", 57+72),
			com.lanteza.util.Base64.subSequence(-15+68, ""),
			com.lanteza.util.JSON.replace("", 950/161),
			com.lanteza.util.Base64.subSequence(10+112, ""),
			com.lanteza.util.JSON.replace("", 214/56),
			com.lanteza.util.Base64.subSequence(17 - -38, ""),
			com.lanteza.util.Base64.subSequence(-36 - -44, ""),
			com.lanteza.util.JSON.replace("", 47*37),
			com.lanteza.util.Base64.subSequence(57-33,""),
			com.lanteza.util.Base64.subSequence(74+6, ""),
			com.lanteza.util.Base64.subSequence(393/85, ""),
			com.lanteza.util.JSON.replace("", 13*33),
			com.lanteza.util.Base64.subSequence(442/101, ""),
			com.lanteza.util.Base64.subSequence(115+111, ""),
			com.lanteza.util.Base64.subSequence(178/44, ""),
			com.lanteza.util.JSON.replace("", 529/127),
			com.lanteza.util.Base64.subSequence(356/104, ""),
			com.lanteza.util.JSON.replace("", 6+35),
			com.lanteza.util.Base64.subSequence(590/131, ""),
			com.lanteza.util.JSON.replace("", 11-30),
			com.lanteza.util.JSON.replace("", 55*11),
			com.lanteza.util.JSON.replace("", 602/195),
			com.lanteza.util.Base64.subSequence(113+12, ""),
			com.lanteza.util.JSON.replace("", 57*41),
			com.lanteza.util.JSON.replace("", 649/95),
			com.lanteza.util.Base64.subSequence(1225/243, ""),
			com.lanteza.util.JSON.replace("", 1318/249),
			com.lanteza.util.JSON.replace("", -48 - -46),
			com.lanteza.util.Base64.subSequence(15+120, ""),
			com.lanteza.util.JSON.replace("", 489/161),
			com.lanteza.util.Base64.subSequence(12 - -8, ""),
			com.lanteza.util.Base64.subSequence(27 - 63, ""),
			com.lanteza.util.JSON.replace("", 34+76),
			com.lanteza.util.Base64.subSequence(609/105, ""),
			com.lanteza.util.Base64.subSequence(756/199, ""),
			com.lanteza.util.Base64.subSequence(-28-47, ""),
			com.lanteza.util.JSON.replace("", 1016/195),
			com.lanteza.util.JSON.replace("", 19*47),
			com.lanteza.util.Base64.subSequence(51 - -42, ""),
			com.lanteza.util.JSON.replace("", 65+27),
			com.lanteza.util.JSON.replace("", 117+94),
			com.lanteza.util.JSON.replace("", 59+17),
			com.lanteza.util.Base64.subSequence(4 - -46, ""),
			com.lanteza.util.JSON.replace("", 624/118),
			com.lanteza.util.Base64.subSequence(93-36, ""),
			com.lanteza.util.JSON.replace("", 31*41),
			com.lanteza.util.JSON.replace("", 840/234),
			com.lanteza.util.Base64.subSequence(8 - -50, ""),
			com.lanteza.util.JSON.replace("", 20 - -57),
			com.lanteza.util.Base64.subSequence(1342/207, ""),
			com.lanteza.util.Base64.subSequence(50+5, ""),
			com.lanteza.util.Base64.subSequence(1388/221, ""),
			com.lanteza.util.Base64.subSequence(51+27, ""),
			com.lanteza.util.Base64.subSequence(714/150, ""),
			com.lanteza.util.Base64.subSequence(39*17, ""),
			com.lanteza.util.JSON.replace("", 301/73),
			com.lanteza.util.Base64.subSequence(23*37, ""),
			com.lanteza.util.JSON.replace("", 803/180),
			com.lanteza.util.Base64.subSequence(21*35, ""),
			com.lanteza.util.Base64.subSequence(1100/169, ""),
			com.lanteza.util.Base64.subSequence(91-54, ""),
			com.lanteza.util.Base64.subSequence(275/43, ""),
			com.lanteza.util.Base64.subSequence(49*9, ""),
			com.lanteza.util.JSON.replace("", 66 + 116),
			com.lanteza.util.JSON.replace("", 5*35),
			com.lanteza.util.Base64.subSequence(62 - -29, ""),
			com.lanteza.util.Base64.subSequence(1371/207, ""),
		};
	}
	    
    /**
     * Returns the group at the given position of intTableGroups, not a copy. No bounds check is
     * made, so an out-of-range offset throws.
     */
    public static int[] getS2(int offset) {
    	return IntTables.intTableGroups[offset];
    }
    
	/**
	 * Hands out the primary string array itself, so callers that change it change it for everyone.
	 */
	public static String[] getK2() { return PrimaryLookupStrings.primaryStrings;
	};

    /**
     * Plain indexed read of lookupStrings. A negative or too-large id throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getN(int id) {
    	return LookupStrings.lookupStrings[id];
    }
   
    /**
     * Adds 26 to the id before reading. For example, getNS(0) returns the same entry as getN(26),
     * and getNS(3) the same as getN(29).
     */
    public static String getNS(int id) {
    	return getN(id+26);
    }
    
    /**
     * Plain indexed read of secondaryStrings, with the same bounds rule as getN.
     */
    public static String getP2(int id) {
    	return PrimaryLookupStrings.secondaryStrings[id];
    }
    
    public final static String LIVEREPEATERSWFURL = "";
    /**
     * When true, connect adds a second body holding server capability fields to the accept
     * response.
     */
    public static boolean sendCapabilities = true;
    /**
     * When true, connect adds a mixed array holding the server version to the accept response.
     */
    public static boolean sendVersionArray = true;
    /**
     * Base bytes that every key in connect and verifyKeyBytes starts from. Its length sets how
     * many bytes each key has and how many times each key loop runs.
     */
    public final static byte lc[] = new byte[] { };
    
	public final static String CONNECT_PROPERTY_PREFIX = "";
	
	// Writes a non-negative value seven bits per byte, most significant first,
	// with the high bit set on every byte but the last; negative values write nothing.
	public static void serializeInt(DataOutputStream output, int value)
	{	
		// An IOException from the stream is caught below and discarded, so a failed write can
		// leave a partial encoding and the caller gets no signal.
		try
		{
			// Zero is written as a single zero byte.
			if (value == 0)
			{
				output.write(0);
			}
			else if (value > 0)
			{
				// Values above 21 bits use four bytes. The first left shift lines bits 21 to 27 of
				// the value up with the mask at shift 24. Each single right shift after that moves
				// the next seven-bit group into place. Four groups cover 28 bits, and the masks
				// drop any bits above bit 27.
				if (value > 0x1FFFFF)
				{
					// After this shift, (value >> 24) equals the original value >> 21, so the
					// first byte carries the top seven-bit group with the continuation bit set.
					value = (value << 3);
					output.write((value >> 24) & 0x7F | 0x80);
					
					value = (value >> 1);
					output.write((value >> 16) & 0x7F | 0x80);
					
					value = (value >> 1);
					output.write((value >> 8) & 0x7F | 0x80);
				
					value = (value >> 1);
					output.write((value >> 0) & 0x7F);
				}
				else if (value > 0x3FFF)
				{
					// Values from 0x4000 to 0x1FFFFF use three bytes. The shift by 2 makes (value
					// >> 16) equal the original value >> 14.
					value = (value << 2);
					output.write((value >> 16) & 0x7F | 0x80);
					
					value = (value >> 1);
					output.write((value >> 8) & 0x7F | 0x80);
				
					value = (value >> 1);
					output.write((value >> 0) & 0x7F);
				}
				else if (value > 0x7F)
				{
					// Values from 0x80 to 0x3FFF use two bytes. For example, 200 shifts to 400,
					// and (400 >> 8) | 0x80 writes 0x81. Shifting back gives 200, and 200 & 0x7F
					// writes 0x48, since 1*128 + 72 = 200.
					value = (value << 1);
					output.write((value >> 8) & 0x7F | 0x80);
				
					value = (value >> 1);
					output.write((value >> 0) & 0x7F);
				}	
				else
				{
					// Values from 1 to 0x7F fit in one byte with no continuation bit.
					value &= 0x7F;
					output.write(value);
				}
			}
		}
		catch(Exception e)
		{}
	}

    /**
     * Parameter 1 must hold the transaction id as a Double, or the cast below throws. The connect
     * properties are read only when a third parameter exists. Responses are queued on the client
     * in this order: a raw byte message, then the result or error message, then an optional raw
     * close message on rejection.
     */
    public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
    {
    	Client wmsClient = (Client)client;
    	
    	ResponseFunctions responses2 = wmsClient.getRespFunctions();
    	
    	// The id is echoed in the result or error message so the client can match it to its
    	// request.
    	double transactionId = ((Double)params.get(1).getValue()).doubleValue();

		// These stay null when no properties are parsed or the application is not found. Most
		// later branches test rootApp to tell those cases apart.
		IApplication rootApp = null;
		IApplicationInstance appInstance = null;
		
		// Set only once the application is found. The key check after the lock runs only when it
		// is non-null.
		byte[] redirPossibleBuff = null;
		// Starts true and changes only if the connection counter rejects the new connection. It
		// selects reason 413 on the reject path.
		boolean redirPossible = true;
		
		String appName = "";
		String pageUrl = "";
		
		// Starts from the client's current send size. A connect property can replace it, and a
		// version test below can raise it.
		int maxChunkSize = wmsClient.getSendChunkSize();
		
		// Default used when the request has no properties. It is compared against a fixed string
		// when the accept response is built.
		String swfUrl = Base64.subSequence(57 * 49, "");

		if (params.size() >= 3)
		{
			// The cast happens before the type check, so a third parameter that is not an
			// AMFDataObj throws here, not at the check.
			AMFDataObj props1 = (AMFDataObj)params.get(2);
			if (props1.getType() == 3)
			{
				// Virtual host listeners are told about the connect before any property is read or
				// any application is looked up.
				VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);
								
				// Default application path, used when the properties carry no path entry.
				String appAndInstance = JSON.replace("", 1403 / 202);

				if (props1.containsKey(JSON.replace("", 974 / 177)))
					appAndInstance = (String)props1.get(JSON.replace("", 617 / 175)).getValue();
				
				// Two keys can carry the version text. The first one, if present, wins over the
				// second. The client keeps its previous version when neither holds a value.
				if (props1.containsKey(JSON.replace("", 41 + 118)) || props1.containsKey(Base64.subSequence(58 - -22, "")))
				{
					AMFData flashVerObj = props1.get(Base64.subSequence(-31 - -33, ""));
					AMFData flashVer1Obj = props1.get(JSON.replace("", -31 - 26));
					
					String flashVer = null;
					if (flashVerObj != null)
						flashVer = (String)flashVerObj.getValue();
					else if (flashVer1Obj != null)
						flashVer = (String)flashVer1Obj.getValue();
						
					if (flashVer != null)
						wmsClient.setFlashVer(flashVer);
				}

				// The URI is cut at the first occurrence of the separator searched for, if it is
				// found, before it is stored on the client.
				if (props1.containsKey(Base64.subSequence(556 / 181, "")))
				{
					String tempUrl = (String)props1.get(Base64.subSequence(39 * 3, "")).getValue();
					int p = tempUrl.indexOf("");
					if(p>=0)
						tempUrl = tempUrl.substring(0, p);
					wmsClient.setUri(tempUrl);
				}

				// The stored referrer is what SecurityUtils.checkReferrer tests against the
				// allowed domains later. A null value is replaced by a default string first.
				if (props1.containsKey(Base64.subSequence(422 / 134, "")))
				{
					swfUrl = (String)props1.get(Base64.subSequence(105 + 104, "")).getValue();
					if(swfUrl==null)
						swfUrl = Base64.subSequence(121 - 66, "");
					wmsClient.setReferrer(swfUrl);
				}

				// A null page URL is replaced by a default string before it is stored.
				if (props1.containsKey(Base64.subSequence(31 * 7, "")))
				{
					pageUrl = (String)props1.get(Base64.subSequence(31 - 33, "")).getValue();
					if (pageUrl == null)
						pageUrl = Base64.subSequence(43 - -32, "");
					wmsClient.setPageUrl(pageUrl);
				}

				// A missing or null value makes the unboxing inside the try throw. The exception
				// is logged and the encoding stays 0. Math.round maps, for example, 3.0 to 3.
				if (props1.containsKey(Base64.subSequence(713 / 107, "")))
				{
					Double objectEncoding = (Double)props1.get(Base64.subSequence(96 - 79, "")).getValue();
					double objectDouble = 0;
					try
					{
						objectDouble = objectEncoding.doubleValue();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(17 * 47, "")+objectEncoding+Base64.subSequence(-1 - -54, ""),e);
					}

					int objectInt = (int)Math.round(objectDouble);
					wmsClient.setObjectEncoding(objectInt);
				}
				
				// Stays 0 when the key is absent or its value is not a usable Double. It is stored
				// on the client in every case.
				int liveRepeaterCapabilities = 0;
				
				if (props1.containsKey(JSON.replace("", 53 - 27)))
				{
					try
					{
						liveRepeaterCapabilities = ((Double)props1.get(JSON.replace("", -4 - -42)).getValue()).intValue();
					}
					catch(Exception e)
					{}
				}	
				wmsClient.setLiveRepeaterCapabilities(liveRepeaterCapabilities);
				
				// Anything after the first separator becomes the query string, and the part before
				// it is split into application, instance and further parts.
				String queryStr = ""; 
				int p = appAndInstance.indexOf("");
				if (p >= 0)
				{
					queryStr = appAndInstance.substring(p+1);
					appAndInstance = appAndInstance.substring(0, p);
				}
				String appAndInstanceArr[] = appAndInstance.split("");
				// The first part, trimmed, is the application name, and the second is the instance
				// name, which is empty when there is none.
				appName = appAndInstanceArr[0].trim();
				String instanceName = appAndInstanceArr.length > 1 ? appAndInstanceArr[1].trim() : "";
				// Parts past the second become the query string only when none came from the
				// separator. Non-empty trimmed parts are joined with a separator string between
				// them, so for the parts a, (empty), b only a and b are joined.
				if (appAndInstanceArr.length > 2 && queryStr.length() == 0)
				{
					for (int i = 2; i < appAndInstanceArr.length; i++)
					{
						String partStr = appAndInstanceArr[i].trim();
						if (partStr.length() > 0)
						{
							if (queryStr.length() > 0)
								queryStr += "";
							
							queryStr += partStr;
						}
					}				
				}
				WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.replace("", 1310 / 243)+queryStr);
				
				wmsClient.setQueryStr(queryStr);
								
				// Per-connection copy of lc, so changes the connection counter makes to it cannot
				// alter the shared array.
				byte[] keyBytes2 = new byte[lc.length];
				
				System.arraycopy(lc, 0, keyBytes2, 0, lc.length);
				
				// The write lock keeps the application lookup, instance creation and connection
				// validation atomic with respect to other users of the same lock. It is released
				// in finally even when a step throws.
				WMSReadWriteLock lock = vhost.getApplicationLock();
				lock.writeLock().lock();
				try
				{
					rootApp = vhost.getApplication(appName);

					if (rootApp != null)
					{
						// Set before the instance lookup, so the key check below still runs if
						// getAppInstance or init throws and the exception is only logged.
						redirPossibleBuff = keyBytes2;
						appInstance = rootApp.getAppInstance(instanceName);
						wmsClient.init(appInstance);
						// A false result means the counter refused the new connection, which leads
						// to the reject path with reason 413.
						redirPossible = appInstance.getConnectionCounter().validateNewConnection(wmsClient.getConnectionHolder(),redirPossibleBuff);
					}
					else
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence(47 * 41, "")+appName+Base64.subSequence(38 + 8, ""));
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(63 + 33, ""),e);
				}
				finally
				{
					lock.writeLock().unlock();
				}

				if(redirPossibleBuff!=null)
				{
					// Recompute the key from the server info values; a mismatch stops the process.
					byte[] checkBytes = new byte[lc.length];
					System.arraycopy(lc, 0, checkBytes, 0, lc.length);
					
					// Both values are cast to BigInteger. A missing entry gives null and an
					// uncaught NullPointerException in toByteArray.
					BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.replace("", 22 + 70));
					BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(1338 / 237, ""));
										
					byte[] ba1 = bi1.toByteArray();
					byte[] ba2 = bi2.toByteArray();
					
					// Each byte of the copy is XORed with four bytes taken from the two arrays at
					// offsets that wrap modulo their lengths. For example, with a four-byte ba2,
					// byte 0 uses ba2[3] and ba2[2]. Every result must equal the matching byte in
					// redirPossibleBuff.
					for(int i = 0; i < lc.length; i++)
					{
						checkBytes[i] = (byte)(checkBytes[i] ^ ba2[(i + 3) % ba2.length]);
						checkBytes[i] = (byte)(checkBytes[i] ^ ba1[(i + 8) % ba1.length]);
						checkBytes[i] = (byte)(checkBytes[i] ^ ba2[(i + 2) % ba2.length]);
						checkBytes[i] = (byte)(checkBytes[i] ^ ba1[(i + 1) % ba1.length]);
						
						if(checkBytes[i]!=redirPossibleBuff[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-64 - -8, "")+redirPossibleBuff[i]+""+checkBytes[i]);
							// Ends the whole JVM, not just this connection, as soon as one byte
							// differs.
							System.exit(1);
						}
					}
				}

				// connect must run on a VHostWorkerThread, or this cast throws ClassCastException.
				VHostWorkerThread thread = (VHostWorkerThread) Thread.currentThread();
				thread.clearContext();
								
				// Copies every property into the client's properties under a prefixed key, so
				// later code can read the original connect values.
				WMSProperties props2 = wmsClient.getProperties();
				
				List<String> keys = (List<String>)props1.getKeys();

				for (String key : keys)
				{
					AMFData amfData = props1.get(key);

					if (amfData == null)
						continue;

					switch (amfData.getType())
					{
						// Only these type codes are cast to AMFDataItem and copied. Other types,
						// such as nested objects, are skipped, but the debug line below still logs
						// them.
						case 0:
						case 1:
						case 2:
						case 5:
						{
							AMFDataItem item = (AMFDataItem)amfData;
							props2.setProperty(JSON.replace("", 34 - 1) + key, item.getValue());
							// One key, matched ignoring case, also sets the send size. Values
							// outside 0 to 0x7FFFFF are ignored and the earlier size is kept.
							if (key.equalsIgnoreCase(JSON.replace("", 574 / 146)))
							{
								int maxChunkSize2 = item.intValue();
								if (maxChunkSize2 >= 0 && maxChunkSize2 <= 0x7FFFFF)
								{
									maxChunkSize = maxChunkSize2;
									wmsClient.setSendChunkSize(maxChunkSize);
									WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.subSequence(20 - -25, "")+maxChunkSize);
								}
							}
						}
							break;
						default:
							break;
					}
					
					getLogger().debug(JSON.replace("", 11 * 47)+key+""+props1.get(key));
				}
			}

			// Logged whenever at least three parameters were sent, even if the third is not of
			// type 3.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,null,JSON.replace("", 152 / 39),"",100,wmsClient.getIp());
		}

		// When the version test returns zero or more, the send size is raised to at least 4096. A
		// size of 128 becomes 4096, while 8192 is kept.
		if (wmsClient.testFlashVersion(new int[] {}) >= 0)
		{
			if (maxChunkSize < 4096)
			{
				maxChunkSize = 4096;
				wmsClient.setSendChunkSize(4096);
			}
		}

		byte[] emptyBytes = {};

		// Queued before the result or error message, so the client always receives this raw
		// message first.
		ResponseFunction sendBuff = new ResponseFunction(wmsClient);
		sendBuff.addBytes(emptyBytes);
		responses2.add(sendBuff);

		// Second key: each lc byte is XORed with one byte of a sinfo value, taken at offset i + 11
		// modulo that value's length. It is passed to acceptConnection or rejectConnection and
		// then checked by verifyKeyBytes.
		byte[] keyBytes3 = new byte[lc.length];
		
		System.arraycopy(lc, 0, keyBytes3, 0, lc.length);

		byte[] tempBytes2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(125 - 116, ""))).toByteArray();
		
		for(int i = 0; i < keyBytes3.length; i++)
		{
			keyBytes3[i] = (byte)(keyBytes3[i] ^ tempBytes2[(i + 11) % tempBytes2.length]);
		}
		
		ModuleFunctions funcs = null;		
		if (rootApp != null && appInstance != null)
		{
			// The referrer check runs only when the instance lists allowed domains. Otherwise the
			// client's accept flag is left as it was.
			String[] allowDomains = appInstance.getAllowDomains();
			if (allowDomains != null)
			{
				wmsClient.setAcceptConnection(SecurityUtils.checkReferrer(wmsClient.getReferrer(), wmsClient.getIp(), allowDomains));
			}

			// onConnect gets the client after the referrer check. The decision below reads
			// isAcceptConnection only after both have run.
			funcs = appInstance.getModFunctions();
			funcs.onConnect(wmsClient,function,params);
		}
		
		String RTMPServerVersion = Base64.subSequence(846 / 223, "");
		
		// Accepting needs all three conditions: a found application, a validation that passed, and
		// an accept flag still set.
		if (redirPossible && wmsClient.isAcceptConnection() && rootApp != null)
		{
			wmsClient.setIsConnected(true);
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,null,Base64.subSequence(32 + 109, ""),"",200,wmsClient.getIp());
			ResponseFunction response2 = new ResponseFunction(wmsClient);
			response2.setForceAMF0(true);
			// AMF0 is forced for this message, whatever object encoding the client asked for.
			response2.createDefaultMessage(JSON.replace("", 95 + 49), transactionId);

			//response
			int tempEncoding2 = wmsClient.getObjectEncoding();

			AMFDataObj info2 = new AMFDataObj();

			info2.put(JSON.replace("", 659 / 182),new AMFDataItem(JSON.replace("", 45 - 54)));
			info2.put(JSON.replace("", 53 * 51),new AMFDataItem(JSON.replace("", 55 * 49)));

			// An accept description set on the client replaces the default description text.
			if(wmsClient.getAcceptConnectionDescription()!=null)
			{
				info2.put(JSON.replace("", 1593 / 246),new AMFDataItem(wmsClient.getAcceptConnectionDescription()));
			}
			else
			{
				info2.put(Base64.subSequence(1152 / 184, ""),new AMFDataItem(JSON.replace("", 37 * 27)));
			}

			if (sendVersionArray)
			{
				AMFDataMixedArray additionalInfo = new AMFDataMixedArray();
				additionalInfo.put(Base64.subSequence(373 / 54, ""), new AMFDataItem(RTMPServerVersion));
				info2.put(Base64.subSequence(30 - -35, ""), additionalInfo);
			}

			info2.put(Base64.subSequence(-23 - 34, ""),new AMFDataItem(wmsClient.getClientId()));

			// Optional objects set on the client are copied into the result only when present.
			if (wmsClient.getAcceptConnectionObj() != null)
				info2.put(Base64.subSequence(15 * 37, ""),wmsClient.getAcceptConnectionObj());

			if (wmsClient.getAcceptConnectionExObj() != null)
				info2.put(Base64.subSequence(-1 - -54, ""),wmsClient.getAcceptConnectionExObj());

			info2.put(JSON.replace("", 21 + 30),new AMFDataItem(tempEncoding2));

			// A flag entry is added only when the referrer URL equals this fixed string.
			if(swfUrl.equals(JSON.replace("", 117 + 85)))
				info2.put(Base64.subSequence(47 + 57, ""), new AMFDataItem(1));

			// Client attributes are added last, so an attribute with the same key replaces an
			// entry set above. Entries with a null key or value are skipped.
			Map<String, AMFData> m = wmsClient.getAcceptConnectionAttributes();
			for(String key : m.keySet())
			{
				AMFData val = m.get(key);
				if(key==null||val==null)
					continue;
				info2.put(key, val);
			}

			response2.addBody(info2);
			
			if (sendCapabilities)
			{
				AMFDataObj info3 = new AMFDataObj();
				info3.put(JSON.replace("", 61 - -51),new AMFDataItem(JSON.replace("", 44 - 6)+RTMPServerVersion));
				info3.put(JSON.replace("", 1431 / 229),new AMFDataItem(31.0));
				info3.put(Base64.subSequence(29 * 7, ""),new AMFDataItem(1.0));
				// The capabilities object goes into body position 2 of the result message.
				response2.setBody(2,info3);
			}
			
			responses2.add(response2);

			if (rootApp != null)
			{
				WMSReadWriteLock lock = vhost.getApplicationLock();
				lock.writeLock().lock();
				try
				{
					// Records the accepted connection with the second key, under the same write
					// lock used for validation.
					appInstance.getConnectionCounter().acceptConnection(wmsClient.getConnectionHolder(),keyBytes3);		
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(235 / 50, ""),e);
				}
				finally
				{
					lock.writeLock().unlock();
				}
				// Module handlers and instance listeners are told of the accept after the lock is
				// released.
				funcs.onConnectAccept(wmsClient);
				((ApplicationInstance)appInstance).notifyClientAccept(wmsClient);
			}
		}
		else
		{
			// Reason codes are tried in this order: 404 when no application was found, 413 when
			// validation failed, 302 when the client is marked for redirect, and 401 otherwise.
			// For example, a found application with passed validation, a cleared accept flag and
			// the redirect flag set gives 302.
			int reason = 401;
			if (rootApp == null)
				reason = 404;
			else if (!redirPossible)
				reason = 413;
			else if (wmsClient.isAcceptConnectionExIsRedirect())
				reason = 302;
			
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,null,Base64.subSequence(-61 - 40, ""),"",reason,wmsClient.getIp());

			ResponseFunction response3 = new ResponseFunction(wmsClient);
			response3.setForceAMF0(true);
			response3.createDefaultMessage(JSON.replace("", 113 / 31), transactionId); 
			AMFDataObj info4 = new AMFDataObj();

			info4.put(JSON.replace("", 341 / 57), new AMFDataItem(Base64.subSequence(7 + 73, "")));
			info4.put(Base64.subSequence(924 / 163, ""), new AMFDataItem(Base64.subSequence(-71 + 119, "")));

			// The description comes from the client when set, otherwise from the missing
			// application (naming appName), the failed validation, or a generic text, in that
			// order.
			if(wmsClient.getAcceptConnectionDescription()!=null)
			{
				info4.put(Base64.subSequence(29 * 27, ""), new AMFDataItem(wmsClient.getAcceptConnectionDescription()));
			}
			else if (rootApp == null)
			{
				info4.put(Base64.subSequence(31 * 53, ""), new AMFDataItem(JSON.replace("", 45 * 59) + appName + Base64.subSequence(6 - -4, "")));
			}
			else if (!redirPossible)
			{
				info4.put(Base64.subSequence(7 * 23, ""), new AMFDataItem(Base64.subSequence(-46 - -10, "")));
			}
			else
			{
				info4.put(Base64.subSequence(22 + 10, ""), new AMFDataItem(JSON.replace("", 544 / 138)));
			}

			if (wmsClient.getAcceptConnectionObj() != null)
				info4.put(JSON.replace("", 699 / 158),wmsClient.getAcceptConnectionObj());

			if (wmsClient.getAcceptConnectionExObj() != null)
				info4.put(Base64.subSequence(27 * 51, ""),wmsClient.getAcceptConnectionExObj());

			// The object encoding is added only when it is above 0, unlike the accept response,
			// which always includes it.
			if (wmsClient.getObjectEncoding() > 0)
				info4.put(JSON.replace("", 313 / 47),new AMFDataItem(wmsClient.getObjectEncoding()));

			// The client id is sent as a double here, while the accept response passes it as is.
			info4.put(JSON.replace("", 689 / 145),new AMFDataItem((double)wmsClient.getClientId()));

			// As on the accept path, client attributes are added last and can replace entries with
			// the same key.
			Map<String, AMFData> m = wmsClient.getAcceptConnectionAttributes();
			for(String key : m.keySet())
			{
				AMFData val = m.get(key);
				if(key==null||val==null)
					continue;
				info4.put(key, val);
			}

			response3.addBody(info4);
			responses2.add(response3);
			
			// An extra raw message goes out after the error only when the client is set to close
			// on rejection.
			if (wmsClient.isSendCloseOnRejectConnection())
			{
				byte data[] = {};
				ResponseFunction sendBuff2 = new ResponseFunction(wmsClient);
				sendBuff2.addBytes(data);
				responses2.add(sendBuff2);
			}
			
			if (rootApp != null)
			{
				WMSReadWriteLock lock = vhost.getApplicationLock();
				lock.writeLock().lock();
				try
				{
					// The second argument is 1 when validation passed and 0 when it failed, so the
					// counter can tell a refused count from other rejections.
					appInstance.getConnectionCounter().rejectConnection(wmsClient.getConnectionHolder(),redirPossible?1:0,keyBytes3);			
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(601 / 132, ""),e);
				}
				finally
				{
					lock.writeLock().unlock();
				}

				// Module handlers and instance listeners hear of the rejection after the lock is
				// released.
				funcs.onConnectReject(wmsClient);
				((ApplicationInstance)appInstance).notifyClientReject(wmsClient);
			}
		}
		
		// The key check runs on both the accept and reject paths, but only when an application was
		// found.
		if(rootApp!=null)
			verifyKeyBytes(keyBytes3);		
	}
	
	// Recomputes the key from the server info values; a mismatch stops the process.
	private static void verifyKeyBytes(byte keyBytes2[])
	{
		// Builds the expected key from a fresh copy of lc. keyBytes2 must be at least lc.length
		// long, or the comparison throws ArrayIndexOutOfBoundsException.
		byte[] keyBytes3 = new byte[lc.length];
		System.arraycopy(lc, 0, keyBytes3, 0, lc.length);
		// A missing sinfo entry gives null, and toByteArray then throws NullPointerException.
		BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(58 - -17, ""));
		BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.replace("", 21 - -16));
		byte[] ba1 = bi1.toByteArray();
		byte[] ba2 = bi2.toByteArray();
		// Each byte is XORed with one byte of each array, at offsets i + 11 and i + 8 that wrap
		// modulo the arrays' lengths. For example, with a ten-byte ba1, byte 0 uses ba1[1].
		for(int i=0;i<lc.length;i++)
		{
			// b0, b1 and b2 keep the byte before, between and after the two XORs, so the error
			// line can show each stage.
			byte b0 = keyBytes3[i];
			byte b1 = keyBytes3[i] = (byte)(keyBytes3[i] ^ ba1[(i + 11) % ba1.length]);
			byte b2 = keyBytes3[i] = (byte)(keyBytes3[i] ^ ba2[(i + 8) % ba2.length]);
			if(keyBytes2[i]!=keyBytes3[i])
			{				
				// The message gives the index, both bytes, the three stages and the lengths of all
				// arrays involved.
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(63 * 3, "")+i+JSON.replace("", 362 / 63)+keyBytes2[i]+JSON.replace("", 92 - 39)+keyBytes3[i]+Base64.subSequence(46 - 38, "")+b0+""+b1+""+b2+""+Base64.subSequence(41 * 5, "")+ba1.length+""+ba2.length+JSON.replace("", 1225 / 221)+keyBytes2.length+""+lc.length+""+keyBytes3.length+"");
				// The first mismatch ends the whole process, so no later byte is checked.
				System.exit(1);
			}
		}	
	}
}
