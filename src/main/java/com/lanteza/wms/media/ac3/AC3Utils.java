/*
 * Converts AC-3 and E-AC-3 stream parameters between three forms: raw elementary-stream frame
 * headers, compact 'dac3'/'dec3' box bodies, and codec config, which is one or more box bodies
 * each prefixed with an 8-byte size and type header. decodeAC3Frame parses one frame header into
 * an AC3Frame, and ac3BytesToAC3Frames walks a buffer by advancing each decoded frame size.
 * boxToAC3Frame and ac3FrameToBox convert between AC3Frame and box bits, while the codecConfig
 * helpers add, strip or inspect the header. Further outputs (a private-data blob, a sync-word
 * header, a transport-stream descriptor) are derived from these. The only state is static lookup
 * tables indexed by header fields, so no call order is required.
 */
package com.lanteza.wms.media.ac3;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for processing AC3 media data
 */
public class AC3Utils
{
	/**
	 * Byte count of the size+type prefix that turns a box body into a codec config record;
	 * ac3BytesToAC3Frames also uses it as the minimum bytes needed to try another frame.
	 */
	public static final int HEADERSIZE = 8;
	/**
	 * 1536 equals 6 audio blocks of 256 samples, the same blocks-times-256 product used in the
	 * E-AC-3 bitrate formula.
	 */
	public static final int SAMPLESPERFRAME = 1536;

	/**
	 * Compared with the second 4-byte integer of a codec config record to choose the E-AC-3
	 * parser; any other value takes the AC-3 path.
	 */
	public static final int HEADER_DAC3 = 0x64616333;	// 'dac3'
	public static final int HEADER_DEC3 = 0x64656333;	// 'dec3'

	/**
	 * acmod values index TABLE_ACMOD_CHANNELS and ACMOD_TO_CH_LAYOUT. An odd acmod other than 1
	 * makes the header carry cmixlev, and bit 2 set makes it carry surmixlev.
	 */
	public static final int AC3_CHMODE_DUALMONO = 0;	// audio coding modes
	public static final int AC3_CHMODE_MONO = 1;		// 1.0
	public static final int AC3_CHMODE_STEREO = 2;		// 2.0
	public static final int AC3_CHMODE_3F = 3;			// 3.0
	public static final int AC3_CHMODE_2F1R = 4;		// 3.0
	public static final int AC3_CHMODE_3F1R = 5;		// 4.0
	public static final int AC3_CHMODE_2F2R = 6;		// 4.0
	public static final int AC3_CHMODE_3F2R = 7;		// 5.0

	// Channel mapping flags for AC3-in-MP4
	public static final int CHANMAP_NONE = 0x0000;					// no channel assigned
	/**
	 * Each flag is a distinct bit, so the layouts below built with + are equal to OR-ing the flags
	 * together.
	 */
	public static final int CHANMAP_L = 0x0001;    					// L
	public static final int CHANMAP_C = 0x0002;    					// C
	public static final int CHANMAP_R = 0x0004;    					// R
	public static final int CHANMAP_LS = 0x0008;    				// Ls
	public static final int CHANMAP_RS = 0x0010;    				// Rs
	public static final int CHANMAP_LC_RC_PAIR = 0x0020; 			// Lc, Rc pair
	public static final int CHANMAP_LRS_RRS_PAIR = 0x0040; 			// Lrs, Rrs pair
	public static final int CHANMAP_CRS = 0x0080;   				// Cs
	public static final int CHANMAP_TOP_CS = 0x0100;        		// Ts
	public static final int CHANMAP_LSD_RSD_PAIR = 0x0200;  		// Lsd, Rsd pair
	public static final int CHANMAP_LW_RW_PAIR = 0x0400;    		// Lw, Rw pair
	public static final int CHANMAP_LVH_RVH_PAIR = 0x0800;  		// Lvh, Rvh pair
	
	// EC3SpecificBox channel map extensions
	public static final int CHANMAP_CVH = 0x0100;					// Cvh extension to base channel map 
	public static final int CHANMAP_LTS_RTS_PAIR = 0x0200;			// Lts, Rts pair extension to base channel map
	public static final int CHANMAP_LOW_FREQ_2 = 0x0400;			// LFE2 extension to base channel map
	public static final int CHANMAP_LOW_FREQ = 0x0800;				// LFE extension to base channel map
	
	// Channel layout flags for AC3 channel layouts
	public static final int CHAN_LAYOUT_DUAL_MONO = CHANMAP_NONE;
	public static final int CHAN_LAYOUT_MONO = CHANMAP_C;
	/**
	 * 0x0001 + 0x0004 = 0x0005.
	 */
	public static final int CHAN_LAYOUT_STEREO = CHANMAP_L+CHANMAP_R;
	public static final int CHAN_LAYOUT_2_1 = CHANMAP_L+CHANMAP_R+CHANMAP_CRS;
	public static final int CHAN_LAYOUT_SURROUND = CHANMAP_L+CHANMAP_C+CHANMAP_R;
	public static final int CHAN_LAYOUT_4POINT0 = CHANMAP_L+CHANMAP_C+CHANMAP_R+CHANMAP_CRS;
	public static final int CHAN_LAYOUT_QUAD = CHANMAP_L+CHANMAP_R+CHANMAP_LS+CHANMAP_RS;
	public static final int CHAN_LAYOUT_5POINT0_BACK = CHANMAP_L+CHANMAP_C+CHANMAP_R+CHANMAP_LS+CHANMAP_RS;
	/**
	 * L, C, R, Ls and Rs sum to 0x001F; adding the LFE bit 0x0800 gives 0x081F.
	 */
	public static final int CHAN_LAYOUT_5POINT1_BACK = CHANMAP_L+CHANMAP_C+CHANMAP_R+CHANMAP_LS+CHANMAP_RS+CHANMAP_LOW_FREQ;
	public static final int CHAN_LAYOUT_HEXAGONAL = CHANMAP_L+CHANMAP_C+CHANMAP_R+CHANMAP_LS+CHANMAP_RS+CHANMAP_CRS;
	public static final int CHAN_LAYOUT_6POINT1_BACK = CHANMAP_L+CHANMAP_C+CHANMAP_R+CHANMAP_LS+CHANMAP_RS+CHANMAP_CRS+CHANMAP_LOW_FREQ;
	public static final int CHAN_LAYOUT_7POINT1_WIDE_BACK = CHANMAP_L+CHANMAP_C+CHANMAP_R+CHANMAP_LS+CHANMAP_RS+CHANMAP_LC_RC_PAIR+CHANMAP_LOW_FREQ;

	// default channel layout for AC3 acmode values
	public static final int[] ACMOD_TO_CH_LAYOUT = {
		CHAN_LAYOUT_DUAL_MONO,			// Dual mono
		CHAN_LAYOUT_MONO,
		CHAN_LAYOUT_STEREO,
		CHAN_LAYOUT_SURROUND,
		CHAN_LAYOUT_2_1,
		CHAN_LAYOUT_4POINT0,
		CHAN_LAYOUT_QUAD,
		CHAN_LAYOUT_5POINT0_BACK
	};

	// supplemental location flags for EC3SpecificBox
	public static final int CHANLOC_NONE = 0x0000;						// no channel assigned
	/**
	 * Bits of the 9-bit chan_loc field read from a dec3 body. Bits 0-6 shifted left by 5 land on
	 * CHANMAP_LC_RC_PAIR (0x0020) through CHANMAP_LVH_RVH_PAIR (0x0800), which chanLoc2ChanMap
	 * relies on.
	 */
	public static final int CHANLOC_LC_RC_PAIR = 0x0001;
	public static final int CHANLOC_LRS_RRS_PAIR = 0x0002;
	public static final int CHANLOC_CRS = 0x0004;
	public static final int CHANLOC_TOP_CS = 0x0008;
	public static final int CHANLOC_LSD_RSD_PAIR = 0x0010;
	public static final int CHANLOC_LW_RW_PAIR = 0x0020;
	public static final int CHANLOC_LVH_RVH_PAIR = 0x0040;
	public static final int CHANLOC_CVH = 0x0080;
	/**
	 * Bit 8 is handled separately by chanLoc2ChanMap instead of being shifted.
	 */
	public static final int CHANLOC_LOW_FREQ_2 = 0x0100;

	// AC3 bit rate table
	public static final int[] TABLE_BITRATES = {
			32, 40, 48, 56, 64,	80, 96,
			112, 128, 160, 192,	224, 256, 320,
			384, 448, 512, 576,	640
	};

	/**
	 * Indexed by the 2-bit sample rate code. Parsers reject code 3 before the lookup, or, in
	 * E-AC-3 frames, read fscod2 in its place. The result is shifted right by srShift for
	 * reduced-rate streams.
	 */
	public static final int[] TABLE_SAMPLERATE = {48000, 44100, 32000};

	/**
	 * Channels per acmod, LFE not included; for example acmod 7 gives 5, and lfeon 1 makes the
	 * total 6.
	 */
	public static final int[] TABLE_ACMOD_CHANNELS = {2,1,2,3,3,4,4,5};  // channels per acmod
	public static final int[] TABLE_CHAN_LOC_CHANNELS = {2,1,2,3,3,4,4,5};  

	// frame size in 16-bit words by frame size code and fscod
	public static final int TABLE_FRAMSIZE[][] = {
		{64,69,96},			// 32 kbps
		{64,70,96},			// 32 kbps
		{80,87,120},		// 40 kbps
		{80,88,120},		// 40 kbps
		{96,104,144},		// 48 kbps
		{96,105,144},		// 48 kbps
		{112,121,168},		// 56 kbps
		{112,122,168},		// 56 kbps
		{128,139,192},		// 64 kbps
		{128,140,192},		// 64 kbps
		{160,174,240},		// 80 kbps
		{160,175,240},		// 80 kbps
		{192,208,288},		// 96 kbps
		{192,209,288},		// 96 kbps
		{224,243,336},		// 112 kbps
		{224,244,336},		// 112 kbps
		{256,278,384},		// 128 kbps
		{256,279,384},		// 128 kbps
		{320,348,480},		// 160 kbps
		{320,349,480},		// 160 kbps
		{384,417,576},		// 192 kbps
		{384,418,576},		// 192 kbps
		{448,487,672},		// 224 kbps
		{448,488,672},		// 224 kbps
		{512,557,768},		// 256 kbps
		{512,558,768},		// 256 kbps
		{640,696,960},		// 320 kbps
		{640,697,960},		// 320 kbps
		{768,835,1152},		// 384 kbps
		{768,836,1152},		// 384 kbps
		{896,975,1344},		// 448 kbps
		{896,976,1344},		// 448 kbps
		{1024,1114,1536},	// 512 kbps
		{1024,1115,1536},	// 512 kbps
		{1152,1253,1728},	// 576 kbps
		{1152,1254,1728},	// 576 kbps
		{1280,1393,1920},	// 640 kbps
		{1280,1394,1920},	// 640 kbps
	};

	// Smooth Streaming GUID for audio format in private data
	public static final byte[] AC3_WAVEFORMAT_GUID = {(byte) 0x7D, (byte) 0x84, (byte) 0x78, (byte) 0x4A, (byte) 0xB2, (byte) 0x7D, (byte) 0xC7, (byte) 0x4D,
						(byte) 0xA2, (byte) 0xCF, (byte) 0x88, (byte) 0xC7, (byte) 0x9F, (byte) 0xCF, (byte) 0xF4, (byte) 0xA7, };

	/**
	 * Values stored in BSMOD_TO_TERMID and written as a 3-bit field (shifted left 3) into the
	 * transport-stream descriptor.
	 */
	public static final int AUDIO_PURPOSE_TERMID_AUDIO_UNKNOWN = 0;
	public static final int AUDIO_PURPOSE_TERMID_AUDIO_VISUALLY_IMPAIRED = 1;
	public static final int AUDIO_PURPOSE_TERMID_AUDIO_HEARING_IMPAIRED = 2;
	public static final int AUDIO_PURPOSE_TERMID_AUDIO_SUPP_COMMENTARY = 3;
	public static final int AUDIO_PURPOSE_TERMID_AUDIO_DIR_COMMENTARY = 4;
	public static final int AUDIO_PURPOSE_TERMID_AUDIO_EDU_NOTES = 5;
	public static final int AUDIO_PURPOSE_TERMID_AUDIO_MAIN = 6;
	public static final int AUDIO_PURPOSE_TERMID_AUDIO_CLEAN = 7;

	/**
	 * Wraps the single frame in a list and builds its box with the 8-byte header, so the result is
	 * a codec config record that codecConfigToAC3Frame can read back.
	 */
	public static byte[] getCodecConfig(AC3Frame frame)
	{
		List<AC3Frame> outFrames = new ArrayList<AC3Frame>();
		outFrames.add(frame);
		return ac3FrameToBox(outFrames,true);
	}

	/**
	 * Each frame becomes its own headered record, placed one after another.
	 */
	public static byte[] getCodecConfig(List<AC3Frame> outFrames)
	{
		return ac3FrameToBox(outFrames,true);
	}

	/**
	 * Walks consecutive records of the form [4-byte size][4-byte type][body]. The size includes
	 * the 8 header bytes, so the body is infoSize-8 bytes, and each record's type picks its parser
	 * independently. It stops at the first truncated record and returns null, not an empty list,
	 * when no record decodes. Example: an 11-byte AC-3 config has infoSize 11, a 3-byte body at
	 * offset 8, and ends with offset 11.
	 */
	public static List<AC3Frame> codecConfigToAC3Frames(byte[] codecConfig)
	{
		List<AC3Frame> ac3Frames = null;

		int infoOffset = 0;

		while (infoOffset+4 <= codecConfig.length)
		{
			int infoSize = BufferUtils.byteArrayToInt(codecConfig, infoOffset, 4);
			infoOffset+=4;
			if (infoOffset+4 > codecConfig.length)
				break;
			int headerType = BufferUtils.byteArrayToInt(codecConfig, infoOffset, 4);
			infoOffset+=4;

			boolean isEAC3 = (headerType == HEADER_DEC3);

			// Stops rather than parsing a body that runs past the end of the array.
			if (infoOffset+(infoSize-8) > codecConfig.length)
				break;

			// A null result (a field out of table range) is dropped, but the walk still moves past
			// that record.
			AC3Frame ac3Frame = boxToAC3Frame(codecConfig,infoOffset,infoSize-8,isEAC3);

			if (ac3Frame != null)
			{
				if (ac3Frames == null)
					ac3Frames = new ArrayList<AC3Frame>();
				ac3Frames.add(ac3Frame);
			}

			infoOffset += (infoSize-8);

			if (infoOffset >= codecConfig.length)
				break;
		}

		return ac3Frames;
	}

	/**
	 * Reads only the first record. Returns null if its header or body is truncated or
	 * boxToAC3Frame rejects the body.
	 */
	public static AC3Frame codecConfigToAC3Frame(byte[] codecConfig)
	{
		AC3Frame ac3Frame = null;
		
		int infoOffset = 0;

		if (infoOffset+4 <= codecConfig.length)
		{
			int infoSize = BufferUtils.byteArrayToInt(codecConfig, infoOffset, 4);
			infoOffset+=4;
			if (infoOffset+4 <= codecConfig.length)
			{
				int headerType = BufferUtils.byteArrayToInt(codecConfig, infoOffset, 4);
				infoOffset+=4;
	
				boolean isEAC3 = (headerType == HEADER_DEC3);
	
				if (infoOffset+(infoSize-8) <= codecConfig.length)
					ac3Frame = boxToAC3Frame(codecConfig,infoOffset,infoSize-8,isEAC3);
			}
		}

		return ac3Frame;
	}
	
	/**
	 * The size field holds the total length including the header; for example, a 3-byte dac3 body
	 * gives 11 and an 11-byte array.
	 */
	public static byte[] boxToCodecConfig(byte[] box, boolean isEAC3)
	{
		byte[] codecConfig = new byte[box.length + HEADERSIZE];
		int codecConfigOffset = 0;
		BufferUtils.intToByteArray(codecConfig.length, codecConfig, codecConfigOffset, 4);
		codecConfigOffset += 4;
		BufferUtils.intToByteArray(isEAC3 ? HEADER_DEC3 : HEADER_DAC3, codecConfig, codecConfigOffset, 4);
		codecConfigOffset += 4;

		System.arraycopy(box, 0, codecConfig, codecConfigOffset, box.length);
		codecConfigOffset += box.length;

		return codecConfig;
	}

	/**
	 * Strips the first HEADERSIZE bytes without checking the type, so only the first record's body
	 * plus any later records come back. Empty input returns null.
	 */
	public static byte[] codecConfigToBox(byte[] codecConfig)
	{
		byte[] boxData = null;
		if (codecConfig.length > 0)
		{
			boxData = new byte[codecConfig.length - HEADERSIZE];
			System.arraycopy(codecConfig, HEADERSIZE, boxData, 0, boxData.length);
		}

		return boxData;
	}

	/**
	 * Reads the type at bytes 4-7. Null input, or input with no body bytes past the header, counts
	 * as AC-3.
	 */
	public static boolean isCodecConfigEAC3(byte[] codecConfig)
	{
		boolean isEAC3 = false;

		if (codecConfig != null && codecConfig.length > HEADERSIZE)
		{
			int headerType = BufferUtils.byteArrayToInt(codecConfig, 4, 4);
			isEAC3 = (headerType == HEADER_DEC3);
		}
			
		return isEAC3;
	}
	
	/**
	 * Layout: the 2-byte value 6, 4 bytes of channelLayout, the 16-byte format GUID, then the box
	 * body. For a 3-byte AC-3 box the result is 2+4+16+3 = 25 bytes. A null ac3Box is built from
	 * the frame without the 8-byte header.
	 */
	public final static byte[] ac3FrameToSmoothPrivateData(AC3Frame ac3frame, byte[] ac3Box)
	{
		if (ac3Box == null)
			ac3Box = ac3FrameToBox(ac3frame);

		byte[] privateData = new byte[6+AC3_WAVEFORMAT_GUID.length+ac3Box.length];

		int offset = 0;

		BufferUtils.intToByteArray(6, privateData, offset, 2);  	// length of remaining data
		offset += 2;

		BufferUtils.intToByteArray(ac3frame.channelLayout, privateData, offset, 4, true);	// channel layout
		offset += 4;

		System.arraycopy(AC3_WAVEFORMAT_GUID,0,privateData,offset,AC3_WAVEFORMAT_GUID.length);	// codec guid
		offset += AC3_WAVEFORMAT_GUID.length;

		System.arraycopy(ac3Box,0,privateData,offset,ac3Box.length);	// codec box
		offset += ac3Box.length;

		return privateData;
	}

	/**
	 * Parses a box body starting at infoOffset. For E-AC-3 the order is: data_rate 13, num_ind_sub
	 * 3, then the first substream's fscod 2, bsid 5, bsmod 5, acmod 3, lfeon 1, 3 reserved bits,
	 * num_dep_sub 4, and either chan_loc 9 or 1 reserved bit. The AC-3 body is fscod 2, bsid 5,
	 * bsmod 3, acmod 3, lfeon 1, bit_rate_code 5. Returns null when a code falls outside its
	 * lookup table.
	 */
	public static AC3Frame boxToAC3Frame(byte[] info, int infoOffset, int infoSize, boolean isEAC3)
	{
		AC3Frame frame = new AC3Frame();

		int chan_loc = 0;
		
		BitReader br = new BitReader(info, infoOffset, infoSize);
		if (isEAC3)
		{
			frame.eac3 = true;
			// data_rate is stored in kbit/s.
			frame.bitrate = br.getInt(13) * 1000;

			int numIndSubs = br.getInt(3) + 1;
			
			if (numIndSubs > 1)
			{
				//drop additional independent substreams
			}

			frame.srCode = br.getInt(2);
			frame.bsid = br.getInt(5);
			frame.bsmod = br.getInt(5);
			frame.acmod = br.getInt(3);
			frame.lfeon = br.getInt(1);

			// bsmod is 5 bits here, but BSMOD_TO_TERMID has 8 entries, so values 8-31 cause a null
			// return.
			if (frame.srCode >= TABLE_SAMPLERATE.length || frame.bsmod >= BSMOD_TO_TERMID.length)
				return null;

			br.skip(3); // reserved

			
			// With dependent substreams present, the next 9 bits are chan_loc, which later adds
			// channels and layout bits; otherwise a single reserved bit follows.
			int numDepSub = br.getInt(4);
			if (numDepSub > 0)
			{
				chan_loc = br.getInt(9); 	// channel locations
			}
			else
				br.skip(1);	// reserved
			
			frame.sampleRate = TABLE_SAMPLERATE[frame.srCode] >> frame.srShift;
		}
		else
		{
			frame.srCode = br.getInt(2);
			frame.bsid = br.getInt(5);
			frame.bsmod = br.getInt(3);
			frame.acmod = br.getInt(3);
			frame.lfeon = br.getInt(1);
			// Doubled so it indexes TABLE_FRAMSIZE rows by frame size code, where codes 2n and
			// 2n+1 share a bitrate. For example, bit_rate_code 15 becomes row 30 (448 kbps).
			frame.frameSizeIndex = br.getInt(5) << 1;
			if (frame.srCode >= TABLE_SAMPLERATE.length || frame.frameSizeIndex >= TABLE_FRAMSIZE.length || frame.bsmod >= BSMOD_TO_TERMID.length)
				return null;
	        // Each bsid step above 8 halves the rate; bsid 9 gives shift 1, turning 48000 into
	        // 24000 and halving the bitrate.
	        frame.srShift = Math.max(frame.bsid, 8) - 8;

	    	frame.sampleRate = TABLE_SAMPLERATE[frame.srCode] >> frame.srShift;
			// Table entries are 16-bit words, so the size in bytes is doubled; row 30 at 48 kHz
			// gives 896 words, or 1792 bytes.
			frame.frameSize = TABLE_FRAMSIZE[frame.frameSizeIndex][frame.srCode] << 1;
			frame.bitrate = (TABLE_BITRATES[(frame.frameSizeIndex >> 1)] * 1000) >> frame.srShift;
		}

		// Example: acmod 7, lfeon 1 and chan_loc 0x0001 (Lc/Rc) give 5 + 1 + 2 = 8 channels. An
		// AC-3 body leaves chan_loc at 0, so nothing is added.
		frame.channels = TABLE_ACMOD_CHANNELS[frame.acmod] + frame.lfeon + chanLoc2NumDepChannels(chan_loc);
		
		frame.channelLayout = ACMOD_TO_CH_LAYOUT[frame.acmod];
		if (frame.lfeon > 0)
			frame.channelLayout |= CHANMAP_LOW_FREQ;

		frame.channelLayout |= chanLoc2ChanMap(chan_loc);

		frame.audioPurposeCSTermID = BSMOD_TO_TERMID[frame.bsmod];

		return frame;
	}

	public static byte[] ac3FrameToBox(List<AC3Frame> frames)
	{
		return ac3FrameToBox(frames,false);
	}

	public static byte[] ac3FrameToBox(AC3Frame frame)
	{
		List<AC3Frame> outFrames = new ArrayList<AC3Frame>();
		outFrames.add(frame);
		return ac3FrameToBox(outFrames,false);
	}

	/**
	 * The stride per frame is fixed from the first frame: a 3-byte AC-3 body (2+5+3+3+1+5+5 = 24
	 * bits) or a 5-byte E-AC-3 body (13+3+2+5+5+3+1+3+4+1 = 40 bits), plus 8 with headers. An
	 * empty list returns null. The header size written is 11 or 13, header included.
	 */
	public static byte[] ac3FrameToBox(List<AC3Frame> frames, boolean withHeader)
	{
		byte[] box = null;
		
		if (frames.isEmpty())
			return null;

		int boxSize = (withHeader?8:0) + (frames.get(0).eac3 ? 5 : 3);
		box = new byte[boxSize * frames.size()];
		BitWriter writer = new BitWriter(box, box.length);
		
		for(AC3Frame frame:frames)
		{
			if (frame.eac3)
			{
				if (withHeader)
				{
					writer.putInt(32, boxSize);
					writer.putInt(32, HEADER_DEC3);
				}

				writer.putInt(13, frame.bitrate/1000); 		// data_rate (13 bits) - data rate in kbits/s
				writer.putInt(3, frame.substreamid);  		// num_ind_sub (3 bits) - the number of independent substreams
				// fscod 3 marks a reduced-rate stream, so the box carries fscod2 instead.
				writer.putInt(2, frame.srCode == 3 ? frame.srCode2 : frame.srCode);  		// sr_code (2 bits)
				writer.putInt(5, frame.bsid);  				// BSID (5 bits)
				writer.putInt(5, frame.bsmod);  			// BSMOD (5 bits)
				writer.putInt(3, frame.acmod);  			// ACMOD (3 bits)
				writer.putInt(1, frame.lfeon);  			// LFEON (1 bit)
				// Zero dependent substreams are written, so no chan_loc is emitted, and a later
				// boxToAC3Frame takes the 1-bit reserved path.
				writer.putInt(3, 0); // drop replace independent substreams
				writer.putInt(4, 0); // number of dependent substreams: 0
				writer.putInt(1, 0); // reserved field
			}
			else
			{
				if (withHeader)
				{
					writer.putInt(32, boxSize);
					writer.putInt(32, HEADER_DAC3);
				}
				writer.putInt(2, frame.srCode);  // fscod (2 bits)
				writer.putInt(5, frame.bsid);  // BSID (5 bits)
				writer.putInt(3, frame.bsmod);  // BSMOD (3 bits)
				writer.putInt(3, frame.acmod);  // ACMOD (3 bits)
				writer.putInt(1, frame.lfeon);  // LFEON (1 bit)
				// Halved back to the 5-bit bit_rate_code, the inverse of the doubling in
				// boxToAC3Frame.
				writer.putInt(5, frame.frameSizeIndex >> 1);  // bit_rate_code (5 bits)
				writer.putInt(5, 0);  // reserved
			}
		}
		
		return box;
	}

	/**
	 * Decodes the first config record and rebuilds a minimal frame header in a 10-byte buffer,
	 * starting with sync word 0x0B77. Returns null when that record does not decode. Bytes past
	 * the last written field stay zero.
	 */
	public static byte[] codecConfigToAppleHLSConfig(byte[] codecConfig)
	{
		byte[] ac3Config = null;

		AC3Frame frame = codecConfigToAC3Frame(codecConfig);
		
		if (frame != null)
		{
			boolean is_eac3 = isCodecConfigEAC3(codecConfig);
			int headerType = 0x0b77;  // sync word

			ac3Config = new byte[10];
			BitWriter writer = new BitWriter(ac3Config, ac3Config.length);

			writer.putInt(16, headerType);

			if (is_eac3)
			{
				// Example: substreamid 0-3 gives 0 after the clamp, and 4 gives 1. The value fills
				// the 11-bit field that follows substreamid.
				int streamId = frame.substreamid / 2;
				streamId -= 1;
				if (streamId < 0)
					streamId = 0;
				writer.putInt(2, frame.frameType);
				writer.putInt(3, frame.substreamid);
				writer.putInt(11, streamId);
				writer.putInt(2, frame.srCode);
				if (frame.srCode == 3)
					writer.putInt(2, frame.srCode2);
				else
				{
					int[] numBlocks = new int[] { 1, 2, 3, 6 };
					int numBlocksIndex = 0;
					for (;numBlocksIndex<numBlocks.length;numBlocksIndex++)
					{
						if (numBlocksIndex == numBlocks[numBlocksIndex])
							break;
					}
					numBlocksIndex = (numBlocksIndex < numBlocks.length) ? numBlocksIndex : numBlocks.length-1;
					writer.putInt(2, numBlocksIndex);
				}
				writer.putInt(3, frame.acmod);
				writer.putInt(1, frame.lfeon);
				writer.putInt(5, frame.bsid);
			}
			else
			{
				// A zero CRC, then the AC-3 fields in stream order. The optional mix-level fields
				// follow the same acmod tests decodeAC3Frame uses, so later fields stay at
				// matching bit positions.
				writer.putInt(16, 0);  // crc
				writer.putInt(2, frame.srCode);
				writer.putInt(6, frame.frameSizeIndex);
				writer.putInt(5, frame.bsid);
				writer.putInt(3, frame.bsmod);
				writer.putInt(3, frame.acmod);
				if (((frame.acmod & 0x1) == 0x1) && (frame.acmod != 1))
					writer.putInt(2, frame.cmixlev);
				if (((frame.acmod & 0x4) != 0))
					writer.putInt(2, frame.surmixlev);
				if (frame.acmod == 2)
					writer.putInt(2, frame.dsurmod);
				writer.putInt(1, frame.lfeon);
			}
		}

		return ac3Config;
	}
	
	/**
	 * Needs at least 8 bytes and the 0x0B77 sync word at offset, otherwise returns null. bsid sits
	 * in the top 5 bits of byte 5 in both formats, so it is peeked first to pick the parser: up to
	 * 10 AC-3, 11-16 E-AC-3, above 16 null.
	 */
	public static AC3Frame decodeAC3Frame(byte[] stream, int offset, int nBytesLeft) 
	{
		AC3Frame ac3Frame = null;
		
		if (nBytesLeft < 8)
			return ac3Frame;
		
		int bytePtr = 0;

		// frame must start with the sync word
		while((stream[offset+bytePtr+0] != 0x0b) || (stream[offset+bytePtr+1] != 0x77)) 
		{
			return ac3Frame;
		}
		bytePtr += 2;

		int bsid = (stream[offset+bytePtr+3 ]>>3) & 0x1F;
		if (bsid <= 16)
		{
			ac3Frame = new AC3Frame();
			
			int chanmap = 0;
			
			boolean hasChanChunk = false;
			
			BitReader br = new BitReader(stream, offset+bytePtr, nBytesLeft-bytePtr);

			if (bsid <= 10)	// AC3
			{
				br.skip(16); // crc1

				ac3Frame.srCode = br.getInt(2); // sample rate code
				ac3Frame.frameSizeIndex = br.getInt(6); // frame size code
				// Returns the partly filled frame with frameSize still unset, which
				// ac3BytesToAC3Frames treats as the end of the data.
				if (ac3Frame.frameSizeIndex >= TABLE_FRAMSIZE.length || ac3Frame.srCode >= TABLE_SAMPLERATE.length) 
				{
					return ac3Frame;
				}
				ac3Frame.bsid = br.getInt(5); // bs id
				ac3Frame.bsmod = br.getInt(3); // bs mod
				ac3Frame.acmod = br.getInt(3); // audio mode

				if ((ac3Frame.acmod & 0x1) == 0x1 && ac3Frame.acmod != 1)
					ac3Frame.cmixlev = br.getInt(2);
				if ((ac3Frame.acmod & 0x4) != 0)
					ac3Frame.surmixlev = br.getInt(2);
				if (ac3Frame.acmod == 2)
					ac3Frame.dsurmod = br.getInt(2);
				ac3Frame.lfeon = br.getInt(1); // subwoofer enabled

				ac3Frame.srShift = Math.max(ac3Frame.bsid, 8) - 8;

				ac3Frame.sampleRate = TABLE_SAMPLERATE[ac3Frame.srCode] >> ac3Frame.srShift;
				// Example: frame size code 28 at 44.1 kHz gives 835 words, or 1670 bytes.
				ac3Frame.frameSize = TABLE_FRAMSIZE[ac3Frame.frameSizeIndex][ac3Frame.srCode] << 1;
				// Code 28 shifted right by 1 selects row 14, 384 kbps.
				ac3Frame.bitrate = (TABLE_BITRATES[(ac3Frame.frameSizeIndex >> 1)] * 1000) >> ac3Frame.srShift;
			}
			else	// EAC3
			{
				ac3Frame.eac3 = true;
				ac3Frame.bsid = bsid;
				ac3Frame.frameType = br.getInt(2);
				ac3Frame.substreamid = br.getInt(3);
				// Example: a stored 767 becomes 768 words, or 1536 bytes.
				ac3Frame.frameSize = (br.getInt(11) + 1) << 1; 			// frmsiz 	11 	(frame size in words) - 1
				
				ac3Frame.srCode = br.getInt(2); 						// fscod 	2

				if (ac3Frame.srCode == 3) 								// fscod2 follows
				{
					ac3Frame.srCode2 = br.getInt(2);    				// fscod2	2	sample rate reduction, replaces numblkscod
					if (ac3Frame.srCode2 >= TABLE_SAMPLERATE.length)
						return null;
					// A reduced-rate frame runs at half the fscod2 rate, so fscod2 0 gives 24000
					// Hz, and the frame is treated as having six blocks.
					ac3Frame.sampleRate = TABLE_SAMPLERATE[ac3Frame.srCode2] / 2;
					ac3Frame.srShift = 1;
					ac3Frame.numblkscod = 3;							// six audio blocks per frame
				}
				else
				{
					ac3Frame.numblkscod = br.getInt(2);
					ac3Frame.sampleRate = TABLE_SAMPLERATE[ac3Frame.srCode];
					ac3Frame.srShift = 0;
				}
				
				int[] numBlocksPerFrame = new int[] { 1, 2, 3, 6 }; 	// number of audio blocks per frame
				ac3Frame.numBlocks = numBlocksPerFrame[ac3Frame.numblkscod];

				// Bits per frame times frames per second, where one frame holds numBlocks*256
				// samples. Example: 1536 bytes at 48000 Hz with 6 blocks gives 1536*8*48000/1536 =
				// 384000.
				ac3Frame.bitrate = (int)((ac3Frame.frameSize * 8.0 * ac3Frame.sampleRate) / (ac3Frame.numBlocks * 256.0));

				ac3Frame.acmod = br.getInt(3);
				ac3Frame.lfeon = br.getInt(1);

				/**
				 * skip over stuff not needed from here on
				 */

				br.skip(10);	// bsid (5) already got this, dialnorm (5)
				if (br.getInt(1) == 1)	// compre				(1)
					br.skip(8);						//					unused
				if (ac3Frame.acmod == 0)
				{
					br.skip(5);		// dialnorm2			(5)					unused
					if (br.getInt(1) == 1)	// compre2				(1)
						br.skip(8);						//					unused
				}

				// Only dependent frames carry a channel map. When present, it replaces the
				// acmod-derived count and layout at the end.
				if (ac3Frame.frameType == 1) 		// if frmtyp == “01” (Dependent streams)
				{
					hasChanChunk = br.getInt(1) == 1;		// chanmape				(1)
					if (hasChanChunk)
						chanmap = br.getInt(16); 	// chanmap				(16)
				}

				// Everything below only moves the reader past fields, with dsurmod as the single
				// field kept. An exception from reading past the buffer is caught, so the fields
				// already read remain and the frame is still returned.
				try
				{
					// Each mixing field is present only under the acmod, lfeon and frame-type
					// conditions tested here, so every test must mirror the bitstream order for
					// later skips to stay aligned.
					if (br.getInt(1) == 1) 			// mixmdate				(1)  		presence of mixing control fields
					{
						if (ac3Frame.acmod > 2) 		// acmod > 2
							br.skip(2);					// skip loro cmixlev 	(2)
						if ((ac3Frame.acmod & 1) == 1 && ac3Frame.acmod > 2)	// acmod & 1 == 1 and acmod > 2
						{
							br.skip(3);					// skip ltrt cmixlev 	(3)
							br.skip(3);					// skip ltrt surmixlev 	(3)
						}
						if ((ac3Frame.acmod & 4) != 0) // acmod & 4 != 0
						{
							br.skip(3);					// skip loro cmixlev 	(3)
							br.skip(3);					// skip ltrt cmixlev 	(3)
						}
						if (ac3Frame.lfeon != 0)
						{
							br.skip(1);					// skip lfemixlevcde 	(1)
							br.skip(5);					// skip lfemixlevcod 	(5)
						}
						if (ac3Frame.frameType == 0)
						{
							if (br.getInt(1) != 0) 		// pgmscle				(1)
									br.skip(6);			//					skip pgmscl  (6)
							if (ac3Frame.acmod == 0)
							{
								if (br.getInt(1) != 0) 		// pgmscle2				(1)
									br.skip(6);			//					skip pgmscl2  (6)
							}
							if (br.getInt(1) != 0) 		// extpgmscle			(1)
								br.skip(6);			//					skip extpgmscl  (6)
							ac3Frame.mixdef = br.getInt(2);		// mixdef				(2)
							if (ac3Frame.mixdef == 1)
							{
								br.skip(1); 			// skip premixcompsel  	(1)
								br.skip(1); 			// skip drcsrc  		(1)
								br.skip(3); 			// skip premixcompsel  	(3)
							}
							else if (ac3Frame.mixdef == 2)
							{
								br.skip(12); 			//					reserved
							}
							else if (ac3Frame.mixdef == 3)
							{
								// The mix data block is its 5-bit length plus 2 bytes long.
								int miacmode = br.getInt(5);		// mixdata				skip (miacmod+2) bytes
								br.skip((miacmode + 2) * 8);
							}
							if (br.getInt(1) != 0) 		// paninfoe				(1)
							{
								if (br.getInt(1) != 0) 		// panmean				(1)
								{
									br.skip(8); 		// skip panmean  		(8)
									br.skip(6);			// skip dberth  		(6)
								}
								if (ac3Frame.acmod == 0 && br.getInt(1) != 0) 	// skip paninfo				(1)
								{
									br.skip(8); 		// skip panmean  		(8)
									br.skip(6);			// skip dberth  		(6)
								}
							}
							if (br.getInt(1) != 0) 		// frmmixcfginfoe		(1)
							{
								if (ac3Frame.numblkscod == 0)
								{
									br.skip(5); 		// skip blkmixcfginfo  	(5)
								}
								else
								{
									for (int i = 0; i < ac3Frame.numBlocks; i++)
									{
										if (br.getInt(1) != 0) 		// blkmixcfginfoe		(1)
											br.skip(5); 			// blkmixcfginfo  		(5)
									}
								}
							}
						}
					}
			
					if (br.getInt(1) != 0) 		// infomdate 			(1)  		presence of informational metadata
					{
						br.skip(5);

						if (ac3Frame.acmod == 0)
						{
							// dsurmod is captured here only for acmod 0.
							ac3Frame.dsurmod = br.getInt(2);
							br.skip(2);
						}

						if (ac3Frame.acmod >= 6)
						{
							br.skip(2);
						}		// Lt/Rt Surround Mix Level

						if (br.getInt(1) != 0)
						{
							br.skip(8);
						} // Lo/Ro Center Mix Level and Lo/Ro Surround Mix Level

						if (ac3Frame.acmod == 0 && br.getInt(1) != 0)
						{
							br.skip(8);
						} // Lt/Rt Center Mix Level and Lt/Rt Surround Mix Level

						if (ac3Frame.srCode < 3)
							br.skip(1); // Reserved
					}
					if ((ac3Frame.frameType < 0) && (ac3Frame.numblkscod != 0x3)) 	// convsync present if less than 6 audio blocks per frame
					{
						ac3Frame.convsync = br.getInt(1);
					}

					if (ac3Frame.frameType == 2) 		//	If frmtyp == “10” (Converted AC-3 stream):
					{
						boolean blkid = ((ac3Frame.numblkscod == 0x03) || (br.getInt(1) != 0));				// blkid 1 is present if numblkscod == 0x3
						if (blkid)
						{
							br.skip(6);	// frmsizecod
						}
					}

					if (br.getInt(1) != 0) 		// addbsie
					{
						// addbsil holds the byte count minus one, so (addbsil+1)*8 bits are
						// skipped.
						int addbsil = br.getInt(6);
						br.skip((addbsil + 1) << 3);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(AC3Utils.class).warn(JSON.replace("", 672 / 138));
				}
			}
			
			if (hasChanChunk) // Got some dependent channel info
			{
				System.out.println(JSON.replace("", 40 - 38));
				// Counts set bits of the 16-bit map; for example, chanmap 0x001F (L, C, R, Ls, Rs)
				// gives 5.
				ac3Frame.channels = chanMap2NumChannels(chanmap);
				ac3Frame.channelLayout = chanmap;
			}
			else
			{
				// Example: acmod 7 with lfeon 1 gives 6 channels and layout 0x081F.
				ac3Frame.channels = TABLE_ACMOD_CHANNELS[ac3Frame.acmod] + ac3Frame.lfeon;
				ac3Frame.channelLayout = ACMOD_TO_CH_LAYOUT[ac3Frame.acmod];
				if (ac3Frame.lfeon > 0)
					ac3Frame.channelLayout |= CHANMAP_LOW_FREQ;
			}	
		}

		return ac3Frame;
	}

	public static int getAudioPurposeCSTermID(AC3Frame frame)
	{
		// bsmod must be 0-7, the length of BSMOD_TO_TERMID.
		return BSMOD_TO_TERMID[frame.bsmod];
	}

	// translate the chan_loc values to chanmap values
	public static int chanLoc2ChanMap(int chanLoc)
	{
		int chanMap = 0;

		// Bit 8 marks LFE2 and maps to its own flag; the other bits are shifted instead.
		int chan_loc_ex = chanLoc & 0x100;

		chanMap |= (chan_loc_ex==CHANLOC_LOW_FREQ_2 ? CHANMAP_LOW_FREQ_2 : 0);

		chanLoc &= ~CHANLOC_LOW_FREQ_2;

		// Example: chan_loc 0x0001 becomes 0x0020 (Lc/Rc), and 0x0101 becomes 0x0400 | 0x0020 =
		// 0x0420.
		chanMap |= (chanLoc << 5);

		return chanMap;
	}

	public static int chanLoc2NumDepChannels(int chanLoc)
	{
		// Pairs count 2 and single positions 1; for example chan_loc 0x0003 (Lc/Rc plus Lrs/Rrs)
		// gives 4.
		int numDepChannnels = 0;

		if ((chanLoc & CHANLOC_LC_RC_PAIR) == CHANLOC_LC_RC_PAIR)
			numDepChannnels+=2;
		if ((chanLoc & CHANLOC_LRS_RRS_PAIR) == CHANLOC_LRS_RRS_PAIR)
			numDepChannnels+=2;
		if ((chanLoc & CHANLOC_CRS) == CHANLOC_CRS)
			numDepChannnels+=1;
		if ((chanLoc & CHANLOC_TOP_CS) == CHANLOC_TOP_CS)
			numDepChannnels+=1;
		if ((chanLoc & CHANLOC_LSD_RSD_PAIR) == CHANLOC_LSD_RSD_PAIR)
			numDepChannnels+=2;
		if ((chanLoc & CHANLOC_LW_RW_PAIR) == CHANLOC_LW_RW_PAIR)
			numDepChannnels+=2;
		if ((chanLoc & CHANLOC_LVH_RVH_PAIR) == CHANLOC_LVH_RVH_PAIR)
			numDepChannnels+=2;
		if ((chanLoc & CHANLOC_CVH) == CHANLOC_CVH)
			numDepChannnels+=1;
		if ((chanLoc & CHANLOC_LOW_FREQ_2) == CHANLOC_LOW_FREQ_2)
			numDepChannnels+=1;
		
		return numDepChannnels;
	}

	// dependent stream channel map processing
	public static int chanMap2NumChannels(int chanMap)
	{
		// Because the extension names share bits 0x0100-0x0800 with the base names, such a bit is
		// counted under both; 0x0800 alone adds 2 for the Lvh/Rvh pair and 1 for LFE, giving 3.
		int numChannels = 0;

		if ((chanMap & CHANMAP_L) == CHANMAP_L)
			numChannels+=1;
		if ((chanMap & CHANMAP_C) == CHANMAP_C)
			numChannels+=1;
		if ((chanMap & CHANMAP_R) == CHANMAP_R)
			numChannels+=1;
		if ((chanMap & CHANMAP_LS) == CHANMAP_LS)
			numChannels+=1;
		if ((chanMap & CHANMAP_RS) == CHANMAP_RS)
			numChannels+=1;
		if ((chanMap & CHANMAP_LC_RC_PAIR) == CHANMAP_LC_RC_PAIR)
			numChannels+=2;
		if ((chanMap & CHANMAP_LRS_RRS_PAIR) == CHANMAP_LRS_RRS_PAIR)
			numChannels+=2;
		if ((chanMap & CHANMAP_CRS) == CHANMAP_CRS)
			numChannels+=1;
		if ((chanMap & CHANMAP_TOP_CS) == CHANMAP_TOP_CS)
			numChannels+=1;
		if ((chanMap & CHANMAP_LSD_RSD_PAIR) == CHANMAP_LSD_RSD_PAIR)
			numChannels+=2;
		if ((chanMap & CHANMAP_LW_RW_PAIR) == CHANMAP_LW_RW_PAIR)
			numChannels+=2;
		if ((chanMap & CHANMAP_LVH_RVH_PAIR) == CHANMAP_LVH_RVH_PAIR)
			numChannels+=2;
		if ((chanMap & CHANMAP_CVH) == CHANMAP_CVH)
			numChannels+=1;
		if ((chanMap & CHANMAP_LTS_RTS_PAIR) == CHANMAP_LTS_RTS_PAIR)
			numChannels+=2;
		if ((chanMap & CHANMAP_LOW_FREQ_2) == CHANMAP_LOW_FREQ_2)
			numChannels+=1;
		if ((chanMap & CHANMAP_LOW_FREQ) == CHANMAP_LOW_FREQ)
			numChannels+=1;

		return numChannels;
	}

	public static List<AC3Frame> amfPacketToAC3Frames(AMFPacket amfPacket)
	{
		byte[] packetData = amfPacket.getData();

		// Decoding starts one byte into the packet data, so the first byte is never read as audio.
		List<AC3Frame> frames = ac3BytesToAC3Frames(packetData,1, packetData.length-1);
		return frames;
	}

	/**
	 * Decodes frames back to back, advancing by each frame's byte size. It stops at the first
	 * frame that fails or reports size 0, or when fewer than HEADERSIZE bytes remain. Returns an
	 * empty list, never null; for example, 3072 bytes holding two 1536-byte frames give 2 frames.
	 */
	public static List<AC3Frame> ac3BytesToAC3Frames(byte[] ac3Data, int offset, int length)
	{
		List<AC3Frame> frames = new ArrayList<AC3Frame>();

		int byteOffset = 0;
		while (byteOffset+HEADERSIZE <= length)
		{
			AC3Frame nextFrame = AC3Utils.decodeAC3Frame(ac3Data,offset + byteOffset,length-byteOffset);
			
			if(nextFrame != null && nextFrame.getFrameSize() > 0)
			{
				frames.add(nextFrame);
				byteOffset+=nextFrame.getFrameSize();
			}
			else
				break;
		}

		return frames;
	}

	/**
	 * Indexed by bsmod: 0-6 give main audio and 7 gives unknown. Its length of 8 is the bound
	 * boxToAC3Frame checks.
	 */
	public static final int[] BSMOD_TO_TERMID = { 
		AUDIO_PURPOSE_TERMID_AUDIO_MAIN, 
		AUDIO_PURPOSE_TERMID_AUDIO_MAIN,
		AUDIO_PURPOSE_TERMID_AUDIO_MAIN,
		AUDIO_PURPOSE_TERMID_AUDIO_MAIN,
		AUDIO_PURPOSE_TERMID_AUDIO_MAIN,
		AUDIO_PURPOSE_TERMID_AUDIO_MAIN, 
		AUDIO_PURPOSE_TERMID_AUDIO_MAIN, 
		AUDIO_PURPOSE_TERMID_AUDIO_UNKNOWN
	};

	// full service flag by bsmod
	public static final int[] BSMOD_TO_FULLSERVICE = { 
		1, 
		1,
		1,
		1,
		1,
		0,
		0,
		-1
	};
	
	// num_channels_mask by bsmod
	public static final int[] BSMOD_TO_NUMCHANNELSMASK = { 
		-1,	// Main audio service: Complete Main (CM)
		-1,	// Main audio service: Music and Effects (ME)
		-1,	// Associated service: Visually Impaired (VI)
		-1,	// Associated service: Hearing Impaired (HI)
		-1,	// Associated service: Dialogue (D)
		0, 	// Associated service: Commentary (C)
		0, 	// Associated service: Emergency (E)
		-1 	// Associated service: Voice Over (VO) / Karaoke
	};

	/**
	 * Builds a descriptor only for E-AC-3 codec config, returning null for AC-3. Byte 0 is the tag
	 * 0xCC and byte 1 the length excluding those two bytes. Then come a flags byte, a main-audio
	 * byte, an asvc byte, one byte per extra substream record (at most three), and the extra info
	 * copies. With no decodable records, a 3-byte descriptor with zero flags is returned.
	 */
	public static byte[] codecConfigToEAC3TSDescriptor(byte[] codecConfig)
	{
		byte[] tsDescriptor = null;
		
		if(AC3Utils.isCodecConfigEAC3(codecConfig))
		{
			List<AC3Frame> inputFrames = AC3Utils.codecConfigToAC3Frames(codecConfig);
			if(inputFrames != null && inputFrames.size() > 0)
			{
				AC3Frame mainAudioFrame = inputFrames.get(0);

				boolean bsidFlag = true;
				boolean asvc = false;
				boolean mixinfoe = false;
				
				boolean substream1 =  inputFrames.size() > 1;
				boolean substream2 =  inputFrames.size() > 2;
				boolean substream3 =  inputFrames.size() > 3;

				int componentType = 0x00;  // 1=asvc, 2=mixinfoe

				// A full-service value of -1 is clamped to 0. A channel-mask value of -1 is
				// replaced by the mask computed from the main frame's channels.
				int bsmod = BSMOD_TO_FULLSERVICE[mainAudioFrame.bsmod];
				int bid = BSMOD_TO_TERMID[mainAudioFrame.bsmod];
				int mainid = BSMOD_TO_NUMCHANNELSMASK[mainAudioFrame.bsmod];
				
				if(bsmod < 0)
					bsmod = 0;
				if(mainid < 0)
				{
					mainid = mainAudioFrame.getNumberOfChannelsMask();
				}

				byte[] extraInfoData = Base64.subSequence(63 * 19, "").getBytes();

				int tsDescriptorLen = 5 + ((componentType&0x01)==0x01?extraInfoData.length:0) + ((componentType&0x02)==0x02?extraInfoData.length:0);

				// Room for at least three substream entries is reserved whatever the record count.
				// With one record the length is 5 + 3*(1 + extraInfoData.length), and any
				// unwritten bytes stay zero.
				tsDescriptorLen += Math.max(inputFrames.size()-1,3) * (1+extraInfoData.length); 
				
				tsDescriptor = new byte[tsDescriptorLen];

				int offset = 0;
				tsDescriptor[offset++] = (byte)0xCC;  								// EnhancedAudioSupportDescriptor
				tsDescriptor[offset++] = (byte)(tsDescriptor.length-2);
				// Bit 7 is always set, bit 6 carries the bsid flag, and bits 2, 1 and 0 report
				// whether a second, third or fourth record exists.
				tsDescriptor[offset++] = (byte)(0x80 | ((bsidFlag?0x01:0x00)<<6) | ((substream1?0x01:0x00)<<2) | ((substream2?0x01:0x00)<<1) | (substream3?0x01:0x00));
				// Packs the full-service bit at bit 6, the purpose ID at bits 3-5 and the channel
				// mask in the low bits.
				tsDescriptor[offset++] = (byte)(0x80 | (bsmod<<6) | (bid<<3) | mainid);			// main audio info
				tsDescriptor[offset++] = (byte)(((asvc?0x01:0x00)<<7) | ((mixinfoe?0x01:0x00)<<6) | (bsidFlag?mainAudioFrame.bsid:0x00));	// asvc info

				if (substream1)
				{
					AC3Frame substreamFrame = inputFrames.get(1);
					// Each extra record contributes its purpose ID shifted left 3, OR-ed with its
					// own channel mask, and bit 7 set.
					tsDescriptor[offset++] = (byte)(0x80 | (BSMOD_TO_TERMID[substreamFrame.bsmod]<<3) | substreamFrame.getNumberOfChannelsMask());
				}
				if (substream2)
				{
					AC3Frame substreamFrame = inputFrames.get(2);
					tsDescriptor[offset++] = (byte)(0x80 | (BSMOD_TO_TERMID[substreamFrame.bsmod]<<3) | substreamFrame.getNumberOfChannelsMask());
				}
				if (substream3)
				{
					AC3Frame substreamFrame = inputFrames.get(3);
					tsDescriptor[offset++] = (byte)(0x80 | (BSMOD_TO_TERMID[substreamFrame.bsmod]<<3) | substreamFrame.getNumberOfChannelsMask());
				}

				if ((componentType&0x01)==0x01)  // add in asvc extra info
				{
					System.arraycopy(extraInfoData,0,tsDescriptor,offset,extraInfoData.length);
					offset += extraInfoData.length;
				}
				
				if ((componentType&0x02)==0x02)  // add in mixinfo extra info
				{
					System.arraycopy(extraInfoData,0,tsDescriptor,offset,extraInfoData.length);
					offset += extraInfoData.length;
				}

				if (substream1)
				{
					System.arraycopy(extraInfoData,0,tsDescriptor,offset,extraInfoData.length);
					offset += extraInfoData.length;
				}
				if (substream2)
				{
					System.arraycopy(extraInfoData,0,tsDescriptor,offset,extraInfoData.length);
					offset += extraInfoData.length;
				}
				if (substream3)
				{
					System.arraycopy(extraInfoData,0,tsDescriptor,offset,extraInfoData.length);
					offset += extraInfoData.length;
				}
			}
			else
			{
				// Fallback descriptor: tag, length 1, and an empty flags byte.
				tsDescriptor  = new byte[3];
				tsDescriptor[0] = (byte)0xCC;  // EnhancedAudioSupportDescriptor
				tsDescriptor[1] = (byte)(tsDescriptor.length-2);
				tsDescriptor[2] = (byte)0x00;
			}
			
		}
		
		return tsDescriptor;
	}

	

}
