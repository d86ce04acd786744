/*
 * Maps numeric CEA-608 XDS codes to strings, using two independent static lookups with no state
 * shared between them. getXDSCommandString takes a 16-bit value whose high byte is the XDS class
 * and whose low byte is the type. It clears bit 7 of each byte, matches the result against the
 * CMD_ constants and returns the string chosen for that code, or a fallback string from its
 * default branch. getProgamTypeAsString does the same for a single program type code in the
 * PROGRAM_TYPE_ range. Neither method masks or checks the other's input, and neither needs any
 * call made first.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Holds only static final constants and two static methods. No field changes after class loading,
 * so the results depend only on the argument passed in.
 */
public class CEA608XDSUtils {
	
	// XDS command constants
	// class 0x01 - Current - Start
	static public final short 	CMD_CURRENT_PROGRAM_ID= 0x0101;		
	/**
	 * Each CMD_ constant packs the class into the high byte and the type into the low byte. For
	 * example, CMD_CURRENT_PROGRAM_ID above is 0x0101, which is class 0x01 and type 0x01. Every
	 * constant keeps bit 7 of both bytes clear, so it can equal the masked value built in
	 * getXDSCommandString.
	 */
	static public final short 	CMD_CURRENT_SHOW_LENGTH =0x0102;
	static public final short 	CMD_CURRENT_PROGRAM_NAME=0x0103;
	static public final short 	CMD_CURRENT_PROGRAM_TYPE=0x0104;
	static public final short 	CMD_CURRENT_CONTENT_ADVISORY=0x0105;
	static public final short 	CMD_CURRENT_AUDIO_SERVICES=0x0106;
	static public final short 	CMD_CURRENT_CAPTION_SERVICES=0x0107;
	static public final short 	CMD_CURRENT_COPY_CONTROL=0x0108;	
	/**
	 * Type 0x09 is the last of the contiguous current-class types. Types 0x0A, 0x0B, 0x0E and 0x0F
	 * have no constant, so codes such as 0x010A reach the default branch of getXDSCommandString.
	 */
	static public final short 	CMD_CURRENT_RESERVED=0x0109;
	/**
	 * The two composite packet types are 0x0C and 0x0D. They sit between the reserved type and the
	 * description rows.
	 */
	static public final short 	CMD_CURRENT_COMPOSITE_PACKET_1=0x010C;
	static public final short 	CMD_CURRENT_COMPOSITE_PACKET_2=0x010D;
	/**
	 * The eight description rows use consecutive types 0x10 to 0x17, one constant per row. Row n
	 * has type 0x0F + n, so row 8 is 0x17 and 0x0118 matches no constant.
	 */
	static public final short 	CMD_CURRENT_PROGRAM_DESC_ROW_1=0x0110;
	static public final short 	CMD_CURRENT_PROGRAM_DESC_ROW_2=0x0111;
	static public final short 	CMD_CURRENT_PROGRAM_DESC_ROW_3=0x0112;
	static public final short 	CMD_CURRENT_PROGRAM_DESC_ROW_4=0x0113;
	static public final short 	CMD_CURRENT_PROGRAM_DESC_ROW_5=0x0114;
	static public final short 	CMD_CURRENT_PROGRAM_DESC_ROW_6=0x0115;
	static public final short 	CMD_CURRENT_PROGRAM_DESC_ROW_7=0x0116;
	static public final short 	CMD_CURRENT_PROGRAM_DESC_ROW_8=0x0117;
	// class 0x01 - Current - EOA

	// class 0x03 - Future - Start
	static public final short 	CMD_FUTURE_PROGRAM_ID=0x0301;		
	/**
	 * The future class repeats every current-class type under class byte 0x03. For example,
	 * CMD_FUTURE_PROGRAM_NAME is 0x0303 and CMD_CURRENT_PROGRAM_NAME is 0x0103: only the high byte
	 * differs, and each has its own case in the switch.
	 */
	static public final short 	CMD_FUTURE_SHOW_LENGTH =0x0302;
	static public final short 	CMD_FUTURE_PROGRAM_NAME=0x0303;
	static public final short 	CMD_FUTURE_PROGRAM_TYPE=0x0304;
	static public final short 	CMD_FUTURE_CONTENT_ADVISORY=0x0305;
	static public final short 	CMD_FUTURE_AUDIO_SERVICES=0x0306;
	static public final short 	CMD_FUTURE_CAPTION_SERVICES=0x0307;
	static public final short 	CMD_FUTURE_COPY_CONTROL=0x0308;	
	static public final short 	CMD_FUTURE_RESERVED=0x0309;
	static public final short 	CMD_FUTURE_COMPOSITE_PACKET_1=0x030C;
	static public final short 	CMD_FUTURE_COMPOSITE_PACKET_2=0x030D;
	static public final short 	CMD_FUTURE_PROGRAM_DESC_ROW_1=0x0310;
	static public final short 	CMD_FUTURE_PROGRAM_DESC_ROW_2=0x0311;
	static public final short 	CMD_FUTURE_PROGRAM_DESC_ROW_3=0x0312;
	static public final short 	CMD_FUTURE_PROGRAM_DESC_ROW_4=0x0313;
	static public final short 	CMD_FUTURE_PROGRAM_DESC_ROW_5=0x0314;
	static public final short 	CMD_FUTURE_PROGRAM_DESC_ROW_6=0x0315;
	static public final short 	CMD_FUTURE_PROGRAM_DESC_ROW_7=0x0316;
	static public final short 	CMD_FUTURE_PROGRAM_DESC_ROW_8=0x0317;
	// class 0x03 - Future - EOA

	// class 0x05 - Channel - Start
	static public final short 	CMD_CHANNEL_NETWORK_NAME=0x0501;		
	/**
	 * The channel class 0x05 has four consecutive types, 0x01 to 0x04.
	 */
	static public final short 	CMD_CHANNEL_CALL_LETTERS =0x0502;
	static public final short 	CMD_CHANNEL_TAPE_DELAY=0x0503;
	static public final short 	CMD_CHANNEL_TSID=0x0504;	
	// class 0x05 - Channel - EOA

	// class 0x07 - Misc - Start
	static public final short 	CMD_MISC_TIME_OF_DAY=0x0701;		
	/**
	 * The misc class 0x07 starts with four consecutive types, 0x01 to 0x04, then jumps to a second
	 * block at 0x40.
	 */
	static public final short 	CMD_MISC_IMPULSE_CAPTURE_ID =0x0702;
	static public final short 	CMD_MISC_SUPPLEMENTAL_DATA_LOCATION=0x0703;
	static public final short 	CMD_MISC_LOCAL_TIMEZONE_AND_DST=0x0704;	
	/**
	 * Types 0x40 to 0x43 form the second misc block. Misc types 0x05 to 0x3F have no constant, so
	 * a code like 0x0705 reaches the default branch.
	 */
	static public final short 	CMD_MISC_OOB_CHANNEL_INFO=0x0740;
	static public final short 	CMD_MISC_CHANNEL_MAP_POINTER=0x0741;
	static public final short 	CMD_MISC_CHANNEL_MAP_HEADER_PACKET=0x0742;
	static public final short 	CMD_MISC_CHANNEL_MAP_PACKET=0x0743;
	// class 0x07 - Misc - EOA

	// class 0x09 - Public Service - Start
	static public final short CMD_PUBLIC_SERVICE_NWS_CODE = 0x0901;
	/**
	 * The public service class 0x09 has only types 0x01 and 0x02.
	 */
	static public final short CMD_PUBLIC_SERVICE_NWS_MESSAGE = 0x0902;
	// class 0x09 - Public Service - EOA
	
			
	public static String getXDSCommandString(short cmd) {
		
		// The 0x7F7F mask clears bit 7 of both bytes, the position CEA-608 uses for parity, so a
		// code received with parity bits set still matches a constant. For example, 0x8183 masks
		// to 0x0103 and selects CMD_CURRENT_PROGRAM_NAME. A negative short such as (short)0x8183
		// also ends up positive. The parameter is overwritten, so the unmasked value is not
		// available after this line.
		cmd = (short)(cmd & 0x7F7F);

		// This initial value is never returned. The switch has a default branch, so every path
		// assigns xdsCommandString before the return.
		String xdsCommandString = new String();
		
		// Every CMD_ constant declared above has exactly one case: 19 current, 19 future, 4
		// channel, 8 misc and 2 public service. The case order differs from the declaration order,
		// which does not matter. Java rejects duplicate case labels, so a new constant that reuses
		// an existing value cannot be added as another case.
		switch(cmd) {
		
			// CLASS 0x01 CURRENT - START
			case CEA608XDSUtils.CMD_CURRENT_COMPOSITE_PACKET_1:
				// Every case obtains its string from one call, either Base64.subSequence with an
				// int expression and an empty string, or JSON.replace with the same two kinds of
				// arguments in the other order. The int expression is the only argument that
				// differs between cases, so it alone decides which string a code gets.
				xdsCommandString = Base64.subSequence(-50 - 26, "");
				break;
				
			case CEA608XDSUtils.CMD_CURRENT_COMPOSITE_PACKET_2:
				// JSON.replace takes the string first and the int second, the reverse of
				// Base64.subSequence. Swapping the argument order when editing a case will not
				// compile.
				xdsCommandString = JSON.replace("", 1319 / 199);
				break;

			case CEA608XDSUtils.CMD_CURRENT_AUDIO_SERVICES:
				// The audio services and caption services types, 0x06 and 0x07, sit next to each
				// other but are resolved by different helpers. Each case stands alone, and no case
				// reuses the result of another.
				xdsCommandString = Base64.subSequence(49 + 66, "");
				break;

			case CEA608XDSUtils.CMD_CURRENT_CAPTION_SERVICES:
				xdsCommandString = JSON.replace("", 11 - 6);
				break;
				
			case CEA608XDSUtils.CMD_CURRENT_COPY_CONTROL:
				xdsCommandString = Base64.subSequence(-10 - -64, "");
				break;
				
			case CEA608XDSUtils.CMD_CURRENT_CONTENT_ADVISORY:
				xdsCommandString = Base64.subSequence(41 * 27, "");
				break;
				
			case CEA608XDSUtils.CMD_CURRENT_PROGRAM_ID:
				// Program ID has the lowest current-class type value, yet it appears after several
				// other cases. Matching is by value, not position, so moving cases around does not
				// change any result.
				xdsCommandString = JSON.replace("", 48 - 15);
				break;
					
			case CEA608XDSUtils.CMD_CURRENT_PROGRAM_NAME:
				xdsCommandString = JSON.replace("", 25 - 36);
				break;
					
			case CEA608XDSUtils.CMD_CURRENT_PROGRAM_TYPE:
				xdsCommandString = JSON.replace("", 51 * 23);
				break;
					
			case CEA608XDSUtils.CMD_CURRENT_PROGRAM_DESC_ROW_1:
				// The description row cases follow the order of the constants, 0x10 through 0x17.
				// Each has its own call, so changing one row's string does not affect the others.
				xdsCommandString = Base64.subSequence(51 * 11, "");
				break;
					
			case CEA608XDSUtils.CMD_CURRENT_PROGRAM_DESC_ROW_2:
				xdsCommandString = Base64.subSequence(1167 / 235, "");
				break;
					
			case CEA608XDSUtils.CMD_CURRENT_PROGRAM_DESC_ROW_3:
				xdsCommandString = Base64.subSequence(716 / 106, "");
				break;
					
			case CEA608XDSUtils.CMD_CURRENT_PROGRAM_DESC_ROW_4:
				xdsCommandString = JSON.replace("", -8 - 63);
				break;
					
			case CEA608XDSUtils.CMD_CURRENT_PROGRAM_DESC_ROW_5:
				xdsCommandString = JSON.replace("", -3 - -36);
				break;
					
			case CEA608XDSUtils.CMD_CURRENT_PROGRAM_DESC_ROW_6:
				xdsCommandString = JSON.replace("", 27 * 15);
				break;
					
			case CEA608XDSUtils.CMD_CURRENT_PROGRAM_DESC_ROW_7:
				xdsCommandString = Base64.subSequence(3 * 51, "");
				break;
					
			case CEA608XDSUtils.CMD_CURRENT_PROGRAM_DESC_ROW_8:
				xdsCommandString = Base64.subSequence(13 * 19, "");
			// This break is indented differently from the others, but it still ends the case.
			// There is no fall-through into the reserved case below.
			break;
					
			case CEA608XDSUtils.CMD_CURRENT_RESERVED:
				// CMD_CURRENT_RESERVED (0x0109) gets its own string, separate from the default
				// branch. Only this one reserved type is listed here; the gap types 0x0A, 0x0B,
				// 0x0E and 0x0F go to default instead.
				xdsCommandString = Base64.subSequence(21 * 27, "");
				break;
					
			case CEA608XDSUtils.CMD_CURRENT_SHOW_LENGTH:
				xdsCommandString = Base64.subSequence(200 / 33, "");
				break;
			// CLASS 0x01 CURRENT - EOA

			// CLASS 0x03 FUTURE - START
			case CEA608XDSUtils.CMD_FUTURE_COMPOSITE_PACKET_1:
				// The future-class cases pass their own int expressions, so the same low byte
				// under class 0x03 does not reuse the current-class call. Changing a current-class
				// case leaves its future counterpart unchanged.
				xdsCommandString = JSON.replace("", 43 * 25);
				break;
				
			case CEA608XDSUtils.CMD_FUTURE_COMPOSITE_PACKET_2:
				xdsCommandString = JSON.replace("", -33 - 59);
				break;

			case CEA608XDSUtils.CMD_FUTURE_AUDIO_SERVICES:
				xdsCommandString = Base64.subSequence(59 * 13, "");
				break;

			case CEA608XDSUtils.CMD_FUTURE_CAPTION_SERVICES:
				xdsCommandString = JSON.replace("", 31 * 25);
				break;
				
			case CEA608XDSUtils.CMD_FUTURE_COPY_CONTROL:
				xdsCommandString = Base64.subSequence(75 - 29, "");
				break;
				
			case CEA608XDSUtils.CMD_FUTURE_CONTENT_ADVISORY:
				xdsCommandString = Base64.subSequence(-5 - -62, "");
				break;
				
			case CEA608XDSUtils.CMD_FUTURE_PROGRAM_ID:
				// The future program ID case uses JSON.replace, while several of its neighbours
				// use Base64.subSequence. The choice of helper varies from case to case, so check
				// which one a case uses before editing it.
				xdsCommandString = JSON.replace("", 220 / 64);
				break;
					
			case CEA608XDSUtils.CMD_FUTURE_PROGRAM_NAME:
				xdsCommandString = Base64.subSequence(410 / 129, "");
				break;
					
			case CEA608XDSUtils.CMD_FUTURE_PROGRAM_TYPE:
				xdsCommandString = Base64.subSequence(501 / 74, "");
				break;
					
			case CEA608XDSUtils.CMD_FUTURE_PROGRAM_DESC_ROW_1:
				xdsCommandString = Base64.subSequence(19 * 19, "");
				break;
					
			case CEA608XDSUtils.CMD_FUTURE_PROGRAM_DESC_ROW_2:
				xdsCommandString = Base64.subSequence(92 - 10, "");
				break;
					
			case CEA608XDSUtils.CMD_FUTURE_PROGRAM_DESC_ROW_3:
				xdsCommandString = JSON.replace("", 118 + 43);
				break;
					
			case CEA608XDSUtils.CMD_FUTURE_PROGRAM_DESC_ROW_4:
				xdsCommandString = Base64.subSequence(1048 / 192, "");
				break;
					
			case CEA608XDSUtils.CMD_FUTURE_PROGRAM_DESC_ROW_5:
				xdsCommandString = Base64.subSequence(23 * 37, "");
				break;
					
			case CEA608XDSUtils.CMD_FUTURE_PROGRAM_DESC_ROW_6:
				xdsCommandString = Base64.subSequence(39 + 42, "");
				break;
					
			case CEA608XDSUtils.CMD_FUTURE_PROGRAM_DESC_ROW_7:
				xdsCommandString = Base64.subSequence(55 * 9, "");
				break;
					
			case CEA608XDSUtils.CMD_FUTURE_PROGRAM_DESC_ROW_8:
				xdsCommandString = JSON.replace("", 20 - -59);
			// As in the current-class block, this differently indented break still ends the row 8
			// case before the reserved case.
			break;
					
			case CEA608XDSUtils.CMD_FUTURE_RESERVED:
				xdsCommandString = Base64.subSequence(944 / 185, "");
				break;
					
			case CEA608XDSUtils.CMD_FUTURE_SHOW_LENGTH:
				xdsCommandString = JSON.replace("", 84 + 118);
				break;
			// CLASS 0x03 FUTURE - EOA

			// CLASS 0x05 CHANNEL START
			case CEA608XDSUtils.CMD_CHANNEL_NETWORK_NAME:
				// The four channel-class cases are checked against the masked value, so 0x8581
				// becomes 0x0501 and matches CMD_CHANNEL_NETWORK_NAME.
				xdsCommandString = JSON.replace("", 30 - 9);
				break;
			
			case CEA608XDSUtils.CMD_CHANNEL_CALL_LETTERS:
				xdsCommandString = Base64.subSequence(39 - -48, "");
				break;
		
			case CEA608XDSUtils.CMD_CHANNEL_TAPE_DELAY:
				xdsCommandString = Base64.subSequence(63 - 28, "");
				break;
		
			case CEA608XDSUtils.CMD_CHANNEL_TSID:
				xdsCommandString = Base64.subSequence(9 * 55, "");
				break;
			// CLASS 0x05 CHANNEL - EOA

			// CLASS 0x07 MISC START
			case CEA608XDSUtils.CMD_MISC_IMPULSE_CAPTURE_ID:
				// The misc cases cover both blocks, 0x01 to 0x04 and 0x40 to 0x43, eight cases in
				// all.
				xdsCommandString = JSON.replace("", 9 * 49);
				break;
			
			case CEA608XDSUtils.CMD_MISC_LOCAL_TIMEZONE_AND_DST:
				xdsCommandString = Base64.subSequence(781 / 196, "");
				break;
		
			case CEA608XDSUtils.CMD_MISC_OOB_CHANNEL_INFO:
				xdsCommandString = Base64.subSequence(395 / 130, "");
				break;
		
			case CEA608XDSUtils.CMD_MISC_CHANNEL_MAP_PACKET:
				xdsCommandString = JSON.replace("", 13 * 31);
				break;
		
			case CEA608XDSUtils.CMD_MISC_CHANNEL_MAP_POINTER:
				xdsCommandString = Base64.subSequence(31 - 19, "");
				break;
		
			case CEA608XDSUtils.CMD_MISC_CHANNEL_MAP_HEADER_PACKET:
				xdsCommandString = JSON.replace("", 59 * 41);
				break;
		
			case CEA608XDSUtils.CMD_MISC_SUPPLEMENTAL_DATA_LOCATION:
				xdsCommandString = Base64.subSequence(7 * 43, "");
				break;
		
			case CEA608XDSUtils.CMD_MISC_TIME_OF_DAY:
			// This assignment and break are indented one level less than the others, but they
			// still form the body of the time-of-day case.
			xdsCommandString = Base64.subSequence(31 - 44, "");
			break;
			// CLASS 0x07 MISC - EOA
			
			// CLASS 0x09 PUBLIC SERVICES - START
			case CEA608XDSUtils.CMD_PUBLIC_SERVICE_NWS_CODE:
				// The public service cases are the last explicit matches. Any masked code not
				// matched by this point falls to default.
				xdsCommandString = Base64.subSequence(27 + 48, "");
				break;
			
			case CEA608XDSUtils.CMD_PUBLIC_SERVICE_NWS_MESSAGE:
				xdsCommandString = JSON.replace("", 45 * 35);
				break;
			// CLASS 0x09 PUBLIC SERVICES - EOA
				
			default:
				// The default branch catches every masked value without a constant. Examples are
				// 0x0000, gap types such as 0x010A, the 0x0200 class, and 0x7F7F, which is what
				// 0xFFFF masks to.
				xdsCommandString = Base64.subSequence(1537 / 249, "");
				break;
		}
		
		// The value is returned exactly as the chosen helper produced it. This method adds no
		// check or substitution of its own.
		return xdsCommandString;
	}
	
	// Program Type Values
	static public final short 	PROGRAM_TYPE_EDUCATION=0x20;
	/**
	 * The PROGRAM_TYPE_ constants run from 0x20 (EDUCATION, above) to 0x7F (WESTERN), each one
	 * higher than the last. That makes 96 constants covering every value in 0x20 to 0x7F with no
	 * gap. They are one-byte codes and do not share the class and type layout of the CMD_
	 * constants.
	 */
	static public final short 	PROGRAM_TYPE_ENTERTAINMENT=0x21;
	static public final short 	PROGRAM_TYPE_MOVIE=0x22;
	static public final short 	PROGRAM_TYPE_NEWS=0x23;
	static public final short 	PROGRAM_TYPE_RELIGIOUS=0x24;
	static public final short 	PROGRAM_TYPE_SPORTS=0x25;
	static public final short 	PROGRAM_TYPE_OTHER=0x26;
	static public final short 	PROGRAM_TYPE_ACTION=0x27;
	static public final short 	PROGRAM_TYPE_ADVERTISEMENT=0x28;
	static public final short 	PROGRAM_TYPE_ANIMATED=0x29;
	static public final short 	PROGRAM_TYPE_ANTHOLOGY=0x2A;
	static public final short 	PROGRAM_TYPE_AUTOMOBILE=0x2B;
	static public final short 	PROGRAM_TYPE_AWARDS=0x2C;
	static public final short 	PROGRAM_TYPE_BASEBALL=0x2D;
	static public final short 	PROGRAM_TYPE_BASKETBALL=0x2E;
	static public final short 	PROGRAM_TYPE_BULLETIN=0x2F;
	static public final short 	PROGRAM_TYPE_BUSINESS=0x30;
	static public final short 	PROGRAM_TYPE_CLASSICAL=0x31;
	static public final short 	PROGRAM_TYPE_COLLEGE=0x32;
	static public final short 	PROGRAM_TYPE_COMBAT=0x33;
	static public final short 	PROGRAM_TYPE_COMEDY=0x34;
	static public final short 	PROGRAM_TYPE_COMMENTARY=0x35;
	static public final short 	PROGRAM_TYPE_CONCERT=0x36;
	static public final short 	PROGRAM_TYPE_CONSUMER=0x37;
	static public final short 	PROGRAM_TYPE_CONTEMPORARY=0x38;
	static public final short 	PROGRAM_TYPE_CRIME=0x39;
	static public final short 	PROGRAM_TYPE_DANCE=0x3A;
	static public final short 	PROGRAM_TYPE_DOCUMENTARY=0x3B;
	static public final short 	PROGRAM_TYPE_DRAMA=0x3C;
	static public final short 	PROGRAM_TYPE_ELEMENTARY=0x3D;
	static public final short 	PROGRAM_TYPE_EROTICA=0x3E;
	static public final short 	PROGRAM_TYPE_EXERCISE=0x3F;
	static public final short 	PROGRAM_TYPE_FANTASY=0x40;
	static public final short 	PROGRAM_TYPE_FARM=0x41;
	static public final short 	PROGRAM_TYPE_FASHION=0x42;
	static public final short 	PROGRAM_TYPE_FICTION=0x43;
	static public final short 	PROGRAM_TYPE_FOOD=0x44;
	static public final short 	PROGRAM_TYPE_FOOTBALL=0x45;
	static public final short 	PROGRAM_TYPE_FOREIGN=0x46;
	static public final short 	PROGRAM_TYPE_FUND_RAISER=0x47;
	static public final short 	PROGRAM_TYPE_GAME_QUIZ=0x48;
	static public final short 	PROGRAM_TYPE_GARDEN=0x49;
	static public final short 	PROGRAM_TYPE_GOLF=0x4A;
	static public final short 	PROGRAM_TYPE_GOVERNMENT=0x4B;
	static public final short 	PROGRAM_TYPE_HEALTH=0x4C;
	static public final short 	PROGRAM_TYPE_HIGH_SCHOOL=0x4D;
	static public final short 	PROGRAM_TYPE_HISTORY=0x4E;
	static public final short 	PROGRAM_TYPE_HOBBY=0x4F;
	static public final short 	PROGRAM_TYPE_HOCKEY=0x50;
	static public final short 	PROGRAM_TYPE_HOME=0x51;
	static public final short 	PROGRAM_TYPE_HORROR=0x52;
	static public final short 	PROGRAM_TYPE_INFORMATION=0x53;
	static public final short 	PROGRAM_TYPE_INSTRUCTION=0x54;
	static public final short 	PROGRAM_TYPE_INTERNATIONAL=0x55;
	static public final short 	PROGRAM_TYPE_INTERVIEW=0x56;
	static public final short 	PROGRAM_TYPE_LANGUAGE=0x57;
	static public final short 	PROGRAM_TYPE_LEGAL=0x58;
	static public final short 	PROGRAM_TYPE_LIVE=0x59;
	static public final short 	PROGRAM_TYPE_LOCAL=0x5A;
	static public final short 	PROGRAM_TYPE_MATH=0x5B;
	static public final short 	PROGRAM_TYPE_MEDICAL=0x5C;
	static public final short 	PROGRAM_TYPE_MEETING=0x5D;
	static public final short 	PROGRAM_TYPE_MILITARY=0x5E;
	static public final short 	PROGRAM_TYPE_MINISERIES=0x5F;
	static public final short 	PROGRAM_TYPE_MUSIC=0x60;
	static public final short 	PROGRAM_TYPE_MYSTERY=0x61;
	static public final short 	PROGRAM_TYPE_NATIONAL=0x62;
	static public final short 	PROGRAM_TYPE_NATURE=0x63;
	static public final short 	PROGRAM_TYPE_POLICE=0x64;
	static public final short 	PROGRAM_TYPE_POLITICS=0x65;
	static public final short 	PROGRAM_TYPE_PREMIER=0x66;
	static public final short 	PROGRAM_TYPE_PRERECORDED=0x67;
	static public final short 	PROGRAM_TYPE_PRODUCT=0x68;
	static public final short 	PROGRAM_TYPE_PROFESSIONAL=0x69;
	static public final short 	PROGRAM_TYPE_PUBLIC=0x6A;
	static public final short 	PROGRAM_TYPE_RACING=0x6B;
	static public final short 	PROGRAM_TYPE_READING=0x6C;
	static public final short 	PROGRAM_TYPE_REPAIR=0x6D;
	static public final short 	PROGRAM_TYPE_REPEAT=0x6E;
	static public final short 	PROGRAM_TYPE_REVIEW=0x6F;
	static public final short 	PROGRAM_TYPE_ROMANCE=0x70;
	static public final short 	PROGRAM_TYPE_SCIENCE=0x71;
	static public final short 	PROGRAM_TYPE_SERIES=0x72;
	static public final short 	PROGRAM_TYPE_SERVICE=0x73;
	static public final short 	PROGRAM_TYPE_SHOPPING=0x74;
	static public final short 	PROGRAM_TYPE_SOAP_OPERA=0x75;
	static public final short 	PROGRAM_TYPE_SPECIAL=0x76;
	static public final short 	PROGRAM_TYPE_SUSPENSE=0x77;
	static public final short 	PROGRAM_TYPE_TALK=0x78;
	static public final short 	PROGRAM_TYPE_TECHNICAL=0x79;
	static public final short 	PROGRAM_TYPE_TENNIS=0x7A;
	static public final short 	PROGRAM_TYPE_TRAVEL=0x7B;
	static public final short 	PROGRAM_TYPE_VARIETY=0x7C;
	static public final short 	PROGRAM_TYPE_VIDEO=0x7D;
	static public final short 	PROGRAM_TYPE_WEATHER=0x7E;
	static public final short 	PROGRAM_TYPE_WESTERN=0x7F;
	
	/**
	 * Unlike getXDSCommandString, this method applies no mask. A code only matches if bit 7 is
	 * already clear: 0x22 selects the MOVIE case, but 0xA2 matches nothing and gets the fallback
	 * string. Any value below 0x20 or above 0x7F, including negative shorts, also gets the
	 * fallback. The parameter is named cmd but is compared only with PROGRAM_TYPE_ values.
	 */
	static public String getProgamTypeAsString(short cmd) {
	// This initial value is the fallback. The switch below has no default branch, so it is
	// returned whenever no case matches.
	String strProgramType=JSON.replace("", 5 - -30);
		
		// One case exists per PROGRAM_TYPE_ constant, so every value from 0x20 to 0x7F replaces
		// the fallback. Each case assigns a string from one helper call, in the same way as
		// getXDSCommandString.
		switch (cmd) {
		case CEA608XDSUtils.PROGRAM_TYPE_EDUCATION:
			// EDUCATION, 0x20, is the lowest code that matches. Any value below it keeps the
			// fallback string.
			strProgramType=Base64.subSequence(33 * 21, "");
			break;
			
		case CEA608XDSUtils.PROGRAM_TYPE_ENTERTAINMENT:
			strProgramType=JSON.replace("", 14 + 92);
			break;
			
		case CEA608XDSUtils.PROGRAM_TYPE_MOVIE:
			strProgramType=Base64.subSequence(42 + 40, "");
			break;
			
		case CEA608XDSUtils.PROGRAM_TYPE_NEWS:
			strProgramType=JSON.replace("", 24 - -26);
			break;
			
		case CEA608XDSUtils.PROGRAM_TYPE_RELIGIOUS:
			strProgramType=JSON.replace("", 104 + 124);
			break;
			
		case CEA608XDSUtils.PROGRAM_TYPE_SPORTS:
			strProgramType=JSON.replace("", 147 / 43);
			break;
			
		case CEA608XDSUtils.PROGRAM_TYPE_OTHER:
			// OTHER (0x26) has its own case, separate from the fallback, so "other" and
			// "unmatched" can return different strings.
			strProgramType=Base64.subSequence(505 / 144, "");
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_ACTION:
			strProgramType=Base64.subSequence(-29 - -54, "");
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_ADVERTISEMENT:
			strProgramType=JSON.replace("", 87 + 104);
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_ANIMATED:
			strProgramType=Base64.subSequence(116 + 75, "");
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_ANTHOLOGY:
			strProgramType=Base64.subSequence(44 - 49, "");
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_AUTOMOBILE:
			strProgramType=Base64.subSequence(1010 / 155, "");
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_AWARDS:
			strProgramType=Base64.subSequence(7 - 13, "");
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_BASEBALL:
			strProgramType=Base64.subSequence(393 / 116, "");
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_BASKETBALL:
			strProgramType=Base64.subSequence(82 + 29, "");
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_BULLETIN:
			strProgramType=Base64.subSequence(1040 / 230, "");
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_BUSINESS:
			strProgramType=JSON.replace("", 19 + 103);
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_CLASSICAL:
			strProgramType=Base64.subSequence(27 - -36, "");
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_COLLEGE:
			strProgramType=JSON.replace("", 57 * 63);
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_COMBAT:
			strProgramType=JSON.replace("", 978 / 188);
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_COMEDY:
			strProgramType=JSON.replace("", 27 * 7);
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_COMMENTARY:
			strProgramType=Base64.subSequence(31 * 41, "");
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_CONCERT:
			strProgramType=JSON.replace("", 44 + 76);
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_CONSUMER:
			strProgramType=Base64.subSequence(66 - 4, "");
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_CONTEMPORARY:
			strProgramType=Base64.subSequence(1078 / 160, "");
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_CRIME:
			strProgramType=Base64.subSequence(424 / 125, "");
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_DANCE:
			strProgramType=Base64.subSequence(-46 - 28, "");
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_DOCUMENTARY:
			strProgramType=Base64.subSequence(51 * 25, "");
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_DRAMA:
			// The cases follow the constants in ascending order, but the choice between
			// Base64.subSequence and JSON.replace changes from case to case. Keep each case's
			// helper and argument order together when editing.
			strProgramType=JSON.replace("", 460 / 132);
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_ELEMENTARY:
			strProgramType=Base64.subSequence(1389 / 216, "");
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_EROTICA:
			strProgramType=Base64.subSequence(-57 - -64, "");
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_EXERCISE:
			strProgramType=JSON.replace("", 3 * 43);
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_FANTASY:
			strProgramType=Base64.subSequence(5 * 63, "");
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_FARM:
			strProgramType=Base64.subSequence(13 - 6, "");
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_FASHION:
			strProgramType=Base64.subSequence(-77 + 84, "");
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_FICTION:
			strProgramType=Base64.subSequence(-21 - -33, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_FOOD:
			strProgramType=Base64.subSequence(-17 - -34, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_FOOTBALL:
			strProgramType=JSON.replace("", 3 * 49);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_FOREIGN:
			strProgramType=Base64.subSequence(1025 / 217, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_FUND_RAISER:
			strProgramType=JSON.replace("", -33 - 36);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_GAME_QUIZ:
			strProgramType=Base64.subSequence(41 * 51, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_GARDEN:
			strProgramType=JSON.replace("", 97 - 82);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_GOLF:
			strProgramType=JSON.replace("", 57 * 3);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_GOVERNMENT:
			strProgramType=JSON.replace("", 49 * 55);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_HEALTH:
			strProgramType=JSON.replace("", 22 - -6);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_HIGH_SCHOOL:
			strProgramType=Base64.subSequence(64 + 75, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_HISTORY:
			strProgramType=Base64.subSequence(9 * 37, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_HOBBY:
			strProgramType=JSON.replace("", 60 - -56);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_HOCKEY:
			strProgramType=Base64.subSequence(-22 - 61, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_HOME:
			strProgramType=Base64.subSequence(55 - -27, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_HORROR:
			strProgramType=JSON.replace("", 27 * 55);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_INFORMATION:
			strProgramType=Base64.subSequence(-51 - -2, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_INSTRUCTION:
			strProgramType=Base64.subSequence(26 + 51, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_INTERNATIONAL:
			strProgramType=JSON.replace("", 16 - 20);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_INTERVIEW:
			strProgramType=JSON.replace("", 887 / 231);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_LANGUAGE:
			strProgramType=JSON.replace("", 28 - 24);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_LEGAL:
			strProgramType=Base64.subSequence(53 * 23, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_LIVE:
			strProgramType=Base64.subSequence(11 * 57, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_LOCAL:
			strProgramType=JSON.replace("", 55 - 15);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_MATH:
			strProgramType=JSON.replace("", 52 - 20);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_MEDICAL:
			strProgramType=JSON.replace("", 31 * 37);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_MEETING:
			// The cases from 0x5D onward follow the same pattern: one assignment, then a break.
			// Removing a break would let the next case overwrite strProgramType.
			strProgramType=Base64.subSequence(993 / 207, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_MILITARY:
			strProgramType=Base64.subSequence(18 + 16, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_MINISERIES:
			strProgramType=Base64.subSequence(29 + 1, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_MUSIC:
			strProgramType=JSON.replace("", 33 - 49);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_MYSTERY:
			strProgramType=Base64.subSequence(17 + 81, "");
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_NATIONAL:
			strProgramType=JSON.replace("", 51 * 27);
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_NATURE:
			strProgramType=Base64.subSequence(199 / 56, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_POLICE:
			strProgramType=Base64.subSequence(47 * 53, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_POLITICS:
			strProgramType=Base64.subSequence(118 + 90, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_PREMIER:
			strProgramType=JSON.replace("", -15 - -17);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_PRERECORDED:
			strProgramType=Base64.subSequence(50 - -4, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_PRODUCT:
			strProgramType=Base64.subSequence(60 - 45, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_PROFESSIONAL:
			strProgramType=Base64.subSequence(10 - 59, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_PUBLIC:
			strProgramType=Base64.subSequence(38 + 23, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_RACING:
			strProgramType=JSON.replace("", 55 + 93);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_READING:
			strProgramType=JSON.replace("", 809 / 181);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_REPAIR:
			strProgramType=Base64.subSequence(27 + 7, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_REPEAT:
			strProgramType=Base64.subSequence(49 * 29, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_REVIEW:
			strProgramType=JSON.replace("", 219 / 45);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_ROMANCE:
			strProgramType=JSON.replace("", 37 * 11);
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_SCIENCE:
			strProgramType=JSON.replace("", 1124 / 219);
			break;
	
		case CEA608XDSUtils.PROGRAM_TYPE_SERIES:
			strProgramType=JSON.replace("", 98 + 85);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_SERVICE:
			strProgramType=Base64.subSequence(1483 / 248, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_SHOPPING:
			strProgramType=Base64.subSequence(5 * 19, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_SOAP_OPERA:
			strProgramType=JSON.replace("", 630 / 187);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_SPECIAL:
			strProgramType=JSON.replace("", 103 - 49);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_SUSPENSE:
			strProgramType=Base64.subSequence(1444 / 252, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_TALK:
			strProgramType=Base64.subSequence(-60 - -16, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_TECHNICAL:
			strProgramType=JSON.replace("", 5 * 27);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_TENNIS:
			strProgramType=Base64.subSequence(419 / 127, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_TRAVEL:
			strProgramType=Base64.subSequence(1032 / 169, "");
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_VARIETY:
			strProgramType=JSON.replace("", 737 / 142);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_VIDEO:
			strProgramType=JSON.replace("", 7 * 15);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_WEATHER:
			strProgramType=JSON.replace("", 1074 / 220);
			break;

		case CEA608XDSUtils.PROGRAM_TYPE_WESTERN:
			// WESTERN, 0x7F, is the highest code that matches. Values from 0x80 upward, and
			// negative shorts, skip every case and keep the fallback from the start of the method.
			strProgramType=JSON.replace("", 67 + 33);
			break;
	
		}
		
		// Returns either the string from the matched case or the initial fallback. This method
		// performs no other check.
		return strProgramType;

	}
	
}
