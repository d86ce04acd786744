package com.lanteza.wms.media.h264;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * H.264 helpers: AVCC records (decode, split, build), SPS parsing, NAL unit (un)escaping and
 * walking the length prefixed NAL units of a frame.
 */
public class H264Utils
{
	public static final Class<H264Utils> CLASS = H264Utils.class;

	public static final int DEFAULT_NALUNITSIZE_LENGTH = 4;

	public static final int NAL_TYPE_SLICE = 1;
	public static final int NAL_TYPE_SLICE_IDR = 5;
	public static final int NAL_TYPE_SEI = 6;
	public static final int NAL_TYPE_SPS = 7;
	public static final int NAL_TYPE_PPS = 8;
	public static final int NAL_TYPE_AUD = 9;

	/**
	 * Indexed by aspect_ratio_idc. 0 is unspecified, and 255 (extended SAR) is read from the
	 * stream instead.
	 */
	public static final int[][] pixel_aspect = {
		{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11},
		{80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};

	private static final int[] VALID_PROFILES = {44, 66, 77, 83, 86, 88, 100, 110, 118, 122, 128, 144, 244};
	/**
	 * 9 stands for level 1b.
	 */
	private static final int[] VALID_LEVELS = {9, 10, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40, 41, 42, 50, 51, 52};
	// max macroblocks per second and max frame size in macroblocks and max bitrate (kbit/s, baseline/main) per level
	private static final int[][] LEVEL_LIMITS = {
		{10, 1485, 99, 64}, {11, 3000, 396, 192}, {12, 6000, 396, 384}, {13, 11880, 396, 768},
		{20, 11880, 396, 2000}, {21, 19800, 792, 4000}, {22, 20250, 1620, 4000}, {30, 40500, 1620, 10000},
		{31, 108000, 3600, 14000}, {32, 216000, 5120, 20000}, {40, 245760, 8192, 20000}, {41, 245760, 8192, 50000},
		{42, 522240, 8704, 50000}, {50, 589824, 22080, 135000}, {51, 983040, 36864, 240000}, {52, 2073600, 36864, 240000}};

	public static H264CodecConfigInfo decodeAVCC(byte[] codecData)
	{
		return decodeAVCC(codecData, 0, codecData.length);
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] codecData, int offset)
	{
		return decodeAVCC(codecData, offset, codecData.length - offset);
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] codecData, int offset, int length)
	{
		H264CodecConfigInfo codecConfigInfo = new H264CodecConfigInfo();
		// BitReader may throw on short data; the catch keeps what was already filled in.
		try
		{
			// Shorter records give an info of defaults only.
			if (length < 7)
				return codecConfigInfo;
			// Byte 0 is configurationVersion and isn't read. The SPS read below overwrites these
			// three values.
			codecConfigInfo.profileIDC = codecData[offset + 1] & 0xff;
			codecConfigInfo.constraintFlags = codecData[offset + 2] & 0xff;
			codecConfigInfo.levelIDC = codecData[offset + 3] & 0xff;
			// lengthSizeMinusOne is the low 2 bits: 0xff gives 4.
			codecConfigInfo.nalUnitLen = (codecData[offset + 4] & 0x03) + 1;
			// Only the first SPS is decoded.
			int numSPS = codecData[offset + 5] & 0x1f;
			int rp = 6;
			if (numSPS > 0 && rp + 2 <= length)
			{
				int spsLen = BufferUtils.byteArrayToInt(codecData, offset + rp, 2);
				rp += 2;
				if (rp + spsLen <= length)
					decodeSPS(codecConfigInfo, codecData, offset + rp, spsLen);
			}
		}
		catch (Exception e)
		{
			// a truncated or corrupt SPS leaves what was read so far
		}
		return codecConfigInfo;
	}

	/** Reads an SPS NAL unit (with its one byte header, escaped) into the info. */
	public static void decodeSPS(H264CodecConfigInfo info, byte[] buf, int offset, int len)
	{
		// The NAL header byte is skipped, and emulation prevention bytes are removed before bit
		// reading.
		byte[] rbsp = nalUnescape(buf, offset + 1, len - 1);
		BitReader br = new BitReader(rbsp, 0, rbsp.length);
		info.profileIDC = br.getInt(8);
		info.constraintFlags = br.getInt(8);
		info.levelIDC = br.getInt(8);
		br.readExpGolomb(); // seq_parameter_set_id
		int profile = info.profileIDC;
		// Only these profiles carry chroma format, bit depth and scaling lists; others keep chroma
		// format 1.
		if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83 || profile == 86 || profile == 118 || profile == 128 || profile == 138 || profile == 139 || profile == 134 || profile == 135)
		{
			info.chromaFormatIDC = br.readExpGolomb();
			if (info.chromaFormatIDC == 3)
				br.skip(1); // separate_colour_plane_flag
			br.readExpGolomb(); // bit_depth_luma_minus8
			br.readExpGolomb(); // bit_depth_chroma_minus8
			br.skip(1); // qpprime_y_zero_transform_bypass_flag
			if (br.getInt(1) == 1) // seq_scaling_matrix_present_flag
			{
				// 6 4x4 lists plus 2 8x8 lists, or 6 8x8 lists for 4:4:4. The first 6 are always
				// 4x4 (16 entries).
				int count = info.chromaFormatIDC != 3 ? 8 : 12;
				for (int i = 0; i < count; i++)
				{
					if (br.getInt(1) == 1)
						skipScalingList(br, i < 6 ? 16 : 64);
				}
			}
		}
		br.readExpGolomb(); // log2_max_frame_num_minus4
		int picOrderCntType = br.readExpGolomb();
		if (picOrderCntType == 0)
			br.readExpGolomb(); // log2_max_pic_order_cnt_lsb_minus4
		else if (picOrderCntType == 1)
		{
			br.skip(1); // delta_pic_order_always_zero_flag
			br.readExpGolombSigned(); // offset_for_non_ref_pic
			br.readExpGolombSigned(); // offset_for_top_to_bottom_field
			int cycle = br.readExpGolomb();
			for (int i = 0; i < cycle; i++)
				br.readExpGolombSigned();
		}
		info.numRefFrames = br.readExpGolomb();
		br.skip(1); // gaps_in_frame_num_value_allowed_flag
		// Both sizes are coded minus one.
		int widthInMbs = br.readExpGolomb() + 1;
		int heightInMapUnits = br.readExpGolomb() + 1;
		info.frameMbsOnly = br.getInt(1) == 1;
		if (!info.frameMbsOnly)
			br.skip(1); // mb_adaptive_frame_field_flag
		br.skip(1); // direct_8x8_inference_flag
		int width = widthInMbs * 16;
		// Without frame_mbs_only a map unit is a field pair, doubling the height. For 1080p, 68
		// map units give 1088, and a crop_bottom of 4 times cropUnitY 2 gives 1080.
		int height = (info.frameMbsOnly ? 1 : 2) * heightInMapUnits * 16;
		if (br.getInt(1) == 1) // frame_cropping_flag
		{
			int cropLeft = br.readExpGolomb();
			int cropRight = br.readExpGolomb();
			int cropTop = br.readExpGolomb();
			int cropBottom = br.readExpGolomb();
			// Crop offsets are in chroma sample units: 2 luma pixels wide for 4:2:0 and 4:2:2, and
			// 2 rows high for 4:2:0.
			int cropUnitX = (info.chromaFormatIDC == 0 || info.chromaFormatIDC == 3) ? 1 : 2;
			int cropUnitY = (info.chromaFormatIDC == 1 ? 2 : 1) * (info.frameMbsOnly ? 1 : 2);
			width -= (cropLeft + cropRight) * cropUnitX;
			height -= (cropTop + cropBottom) * cropUnitY;
		}
		info.width = width;
		info.height = height;
		info.displayWidth = width;
		info.displayHeight = height;
		// VUI is read only when bits remain after the crop fields.
		if (br.remaining() > 0 && br.getInt(1) == 1) // vui_parameters_present_flag
			decodeVUI(info, br);
		// Only the width is scaled by the SAR. For example, 720 with 16:11 gives 720 * 16 / 11 =
		// 1047.
		if (info.sarWidth > 0 && info.sarHeight > 0 && info.sarWidth != info.sarHeight)
			info.displayWidth = (info.width * info.sarWidth) / info.sarHeight;
	}

	private static void decodeVUI(H264CodecConfigInfo info, BitReader br)
	{
		if (br.getInt(1) == 1) // aspect_ratio_info_present_flag
		{
			int idc = br.getInt(8);
			// 255 means explicit 16 bit width and height. Other idc values outside the table, and
			// 0, keep 1:1.
			if (idc == 255)
			{
				info.sarWidth = br.getInt(16);
				info.sarHeight = br.getInt(16);
			}
			else if (idc < pixel_aspect.length && idc > 0)
			{
				info.sarWidth = pixel_aspect[idc][0];
				info.sarHeight = pixel_aspect[idc][1];
			}
		}
		if (br.getInt(1) == 1) // overscan_info_present_flag
			br.skip(1);
		if (br.getInt(1) == 1) // video_signal_type_present_flag
		{
			// video_format and video_full_range_flag, then 24 bits of colour description if
			// present.
			br.skip(4);
			if (br.getInt(1) == 1)
				br.skip(24);
		}
		if (br.getInt(1) == 1) // chroma_loc_info_present_flag
		{
			br.readExpGolomb();
			br.readExpGolomb();
		}
		// Timing needs 65 bits: the flag plus two 32 bit fields.
		if (br.remaining() > 65 && br.getInt(1) == 1) // timing_info_present_flag
		{
			// Two 16 bit reads joined in a long keep the 32 bit value unsigned.
			long numUnitsInTick = ((long)br.getInt(16) << 16) | br.getInt(16);
			long timeScale = ((long)br.getInt(16) << 16) | br.getInt(16);
			if (numUnitsInTick > 0 && timeScale > 0)
				info.frameRate = Math.round((timeScale * 100.0) / (numUnitsInTick * 2.0)) / 100.0;
		}
	}

	private static void skipScalingList(BitReader br, int size)
	{
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < size; j++)
		{
			if (nextScale != 0)
			{
				int delta = br.readExpGolombSigned();
				// The +256 keeps a negative delta within 0..255.
				nextScale = (lastScale + delta + 256) % 256;
			}
			// A next scale of 0 ends delta reading; the remaining entries reuse the last scale.
			lastScale = (nextScale == 0) ? lastScale : nextScale;
		}
	}

	public static H264CodecConfigParts breakApartAVCC(byte[] data, int offset, int length)
	{
		H264CodecConfigParts parts = new H264CodecConfigParts();
		try
		{
			if (length < 7)
				return parts;
			parts.profileLevel = ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
			// Byte 4 (NAL length size) isn't needed here.
			int rp = 5;
			int numSPS = data[offset + rp++] & 0x1f;
			for (int i = 0; i < numSPS && rp + 2 <= length; i++)
			{
				int len = BufferUtils.byteArrayToInt(data, offset + rp, 2);
				rp += 2;
				if (rp + len > length)
					return parts;
				byte[] sps = new byte[len];
				System.arraycopy(data, offset + rp, sps, 0, len);
				parts.addSPS(sps);
				rp += len;
			}
			if (rp >= length)
				return parts;
			// The PPS count is a full byte, unlike the 5 bit SPS count.
			int numPPS = data[offset + rp++] & 0xff;
			for (int i = 0; i < numPPS && rp + 2 <= length; i++)
			{
				int len = BufferUtils.byteArrayToInt(data, offset + rp, 2);
				rp += 2;
				if (rp + len > length)
					break;
				byte[] pps = new byte[len];
				System.arraycopy(data, offset + rp, pps, 0, len);
				parts.addPPS(pps);
				rp += len;
			}
		}
		catch (Exception e)
		{
			// a truncated record leaves the parameter sets read so far
		}
		return parts;
	}

	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfigInfo)
	{
		// Bytes 1 to 3 after the NAL header are profile, constraint flags and level.
		if (codecConfigInfo == null || codecConfigInfo.sps == null || codecConfigInfo.sps.length < 4)
			return null;
		int profileLevel = ((codecConfigInfo.sps[1] & 0xff) << 16) | ((codecConfigInfo.sps[2] & 0xff) << 8) | (codecConfigInfo.sps[3] & 0xff);
		return codecConfigInfoToAVCC(codecConfigInfo, profileLevel);
	}

	/** An AVCC record (4 byte NAL unit lengths) from the SPS and PPS list. */
	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfigInfo, int profileLevel)
	{
		if (codecConfigInfo == null || codecConfigInfo.sps == null)
			return null;
		List<byte[]> ppss = codecConfigInfo.ppss != null ? codecConfigInfo.ppss : new ArrayList<byte[]>();
		// 6 header bytes, 2 byte SPS length, SPS, 1 byte PPS count, then 2 bytes plus each PPS.
		int size = 6 + 2 + codecConfigInfo.sps.length + 1;
		for (byte[] pps : ppss)
			size += 2 + pps.length;
		byte[] avcc = new byte[size];
		int pos = 0;
		avcc[pos++] = 1;
		avcc[pos++] = (byte)(profileLevel >> 16);
		avcc[pos++] = (byte)(profileLevel >> 8);
		avcc[pos++] = (byte)profileLevel;
		avcc[pos++] = (byte)0xff; // 6 bits reserved + lengthSizeMinusOne = 3
		avcc[pos++] = (byte)0xe1; // 3 bits reserved + one SPS
		BufferUtils.intToByteArray(codecConfigInfo.sps.length, avcc, pos, 2);
		pos += 2;
		System.arraycopy(codecConfigInfo.sps, 0, avcc, pos, codecConfigInfo.sps.length);
		pos += codecConfigInfo.sps.length;
		// The count is one byte, so more than 255 PPS would wrap.
		avcc[pos++] = (byte)ppss.size();
		for (byte[] pps : ppss)
		{
			BufferUtils.intToByteArray(pps.length, avcc, pos, 2);
			pos += 2;
			System.arraycopy(pps, 0, avcc, pos, pps.length);
			pos += pps.length;
		}
		return avcc;
	}

	/** Smooth Streaming CodecPrivateData: start code + SPS, start code + each PPS. */
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		if (parts == null || parts.sps == null)
			return null;
		int size = 4 + parts.sps.length;
		for (byte[] pps : parts.ppss)
			size += 4 + pps.length;
		byte[] out = new byte[size];
		int pos = 0;
		// New arrays are zeroed, so setting the last byte makes the start code 00 00 00 01.
		out[pos + 3] = 1;
		pos += 4;
		System.arraycopy(parts.sps, 0, out, pos, parts.sps.length);
		pos += parts.sps.length;
		for (byte[] pps : parts.ppss)
		{
			out[pos + 3] = 1;
			pos += 4;
			System.arraycopy(pps, 0, out, pos, pps.length);
			pos += pps.length;
		}
		return out;
	}

	/** Removes emulation prevention bytes (00 00 03 -> 00 00). */
	public static byte[] nalUnescape(byte[] buf, int offset, int len)
	{
		byte[] out = new byte[len];
		int outLen = 0;
		int zeros = 0;
		for (int i = 0; i < len; i++)
		{
			byte b = buf[offset + i];
			// After two zeros a 03 is dropped and the count restarts, e.g. 00 00 03 01 becomes 00
			// 00 01.
			if (zeros >= 2 && b == 0x03)
			{
				zeros = 0;
				continue;
			}
			zeros = (b == 0) ? zeros + 1 : 0;
			out[outLen++] = b;
		}
		if (outLen == len)
			return out;
		byte[] ret = new byte[outLen];
		System.arraycopy(out, 0, ret, 0, outLen);
		return ret;
	}

	public static boolean needsNALEscape(byte[] buf, int offset, int len)
	{
		int zeros = 0;
		for (int i = 0; i < len; i++)
		{
			int b = buf[offset + i] & 0xff;
			// True exactly when nalEscape would change the bytes.
			if (zeros >= 2 && b <= 3)
				return true;
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return false;
	}

	/** Inserts emulation prevention bytes (00 00 0x with x <= 3 -> 00 00 03 0x). */
	public static byte[] nalEscape(byte[] buf, int offset, int len)
	{
		// The capacity is only a size guess.
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(len + len / 64 + 4);
		int zeros = 0;
		for (int i = 0; i < len; i++)
		{
			int b = buf[offset + i] & 0xff;
			// For example, 00 00 01 becomes 00 00 03 01.
			if (zeros >= 2 && b <= 3)
			{
				out.write(3);
				zeros = 0;
			}
			out.write(b);
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	public static boolean isValidProfile(int profileIdc)
	{
		for (int p : VALID_PROFILES)
			if (p == profileIdc)
				return true;
		return false;
	}

	public static boolean isValidLevel(int levelIdc)
	{
		for (int l : VALID_LEVELS)
			if (l == levelIdc)
				return true;
		return false;
	}

	public static String profileIDCToString(int profileIdc)
	{
		switch (profileIdc)
		{
			case 66: return "Baseline";
			case 77: return "Main";
			case 88: return "Extended";
			case 100: return "High";
			case 110: return "High 10";
			case 122: return "High 4:2:2";
			case 244: return "High 4:4:4";
		}
		return Integer.toString(profileIdc);
	}

	public static String levelIDCToString(int levelIdc)
	{
		if (levelIdc == 9)
			return "1b";
		// For example, 31 gives "3.1".
		return (levelIdc / 10) + "." + (levelIdc % 10);
	}

	public static String nalUnitTypeToStr(int type)
	{
		switch (type)
		{
			case NAL_TYPE_SLICE: return "slice";
			case 2: return "slice-a";
			case 3: return "slice-b";
			case 4: return "slice-c";
			case NAL_TYPE_SLICE_IDR: return "idr";
			case NAL_TYPE_SEI: return "sei";
			case NAL_TYPE_SPS: return "sps";
			case NAL_TYPE_PPS: return "pps";
			case NAL_TYPE_AUD: return "aud";
			case 10: return "eoseq";
			case 11: return "eos";
			case 12: return "filler";
		}
		return Integer.toString(type);
	}

	/** Lowest level whose macroblock rate, frame size and bitrate limits hold the stream. */
	public static int estimateLevel(int width, int height, double frameRate, int bitrate)
	{
		// Dimensions round up to whole 16x16 macroblocks. 1280x720 gives 80 * 45 = 3600, and at 30
		// fps that is 108000 per second, level 3.1 up to 14000 kbit/s.
		int mbs = ((width + 15) / 16) * ((height + 15) / 16);
		// An unknown or zero frame rate counts as 30.
		double mbRate = mbs * (frameRate > 0 ? frameRate : 30);
		int kbits = bitrate / 1000;
		for (int[] limit : LEVEL_LIMITS)
		{
			if (mbs <= limit[2] && mbRate <= limit[1] && kbits <= limit[3])
				return limit[0];
		}
		// Streams beyond every row are reported as the top level.
		return 52;
	}

	/** 1 key frame, 2 inter frame, 3 disposable inter frame (FLV frame types). */
	public static int extractFrameType(byte[] buf, int offset, int packetLength, int nalUnitLen)
	{
		// Inter frame unless an IDR or a non-reference slice is found.
		int frameType = 2;
		int pos = 0;
		// The strict compare requires at least one byte after a length prefix.
		while (pos + nalUnitLen < packetLength)
		{
			int nalLen = BufferUtils.byteArrayToInt(buf, offset + pos, nalUnitLen);
			if (nalLen <= 0 || pos + nalUnitLen + nalLen > packetLength)
				break;
			int hdr = buf[offset + pos + nalUnitLen] & 0xff;
			int type = hdr & 0x1f;
			if (type == NAL_TYPE_SLICE_IDR)
				return 1;
			// The first non-IDR slice decides; later units aren't looked at.
			if (type == NAL_TYPE_SLICE)
			{
				if ((hdr & 0x60) == 0)
					frameType = 3; // nal_ref_idc 0: nothing refers to it
				break;
			}
			pos += nalUnitLen + nalLen;
		}
		return frameType;
	}

	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buf, int offset, int packetLength)
	{
		return extractCodecConfigFromFrame(buf, offset, packetLength, DEFAULT_NALUNITSIZE_LENGTH);
	}

	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buf, int offset, int packetLength, int nalUnitLen)
	{
		// Stays null when the frame holds no SPS or PPS.
		RTPPacketCodecConfigInfo codecConfigInfo = null;
		int pos = 0;
		while (pos + nalUnitLen < packetLength)
		{
			int nalLen = BufferUtils.byteArrayToInt(buf, offset + pos, nalUnitLen);
			if (nalLen <= 0 || pos + nalUnitLen + nalLen > packetLength)
				break;
			int type = buf[offset + pos + nalUnitLen] & 0x1f;
			if (type == NAL_TYPE_SPS || type == NAL_TYPE_PPS)
			{
				if (codecConfigInfo == null)
					codecConfigInfo = new RTPPacketCodecConfigInfo();
				// Copied so the result doesn't depend on buf.
				byte[] nalUnit = new byte[nalLen];
				System.arraycopy(buf, offset + pos + nalUnitLen, nalUnit, 0, nalLen);
				if (type == NAL_TYPE_SPS)
				{
					// Only the first SPS is kept, while every PPS is added.
					if (codecConfigInfo.sps == null)
						codecConfigInfo.sps = nalUnit;
				}
				else
				{
					if (codecConfigInfo.ppss == null)
						codecConfigInfo.ppss = new ArrayList<byte[]>();
					codecConfigInfo.ppss.add(nalUnit);
				}
			}
			pos += nalUnitLen + nalLen;
		}
		return codecConfigInfo;
	}

	public static void getSEINALUnits(byte[] buf, int offset, int packetLength, List<IPacketFragment> list, int nalUnitLen)
	{
		int pos = 0;
		while (pos + nalUnitLen < packetLength)
		{
			int nalLen = BufferUtils.byteArrayToInt(buf, offset + pos, nalUnitLen);
			if (nalLen <= 0 || pos + nalUnitLen + nalLen > packetLength)
				break;
			if ((buf[offset + pos + nalUnitLen] & 0x1f) == NAL_TYPE_SEI)
			{
				// Copied, so the fragments stay valid after buf is reused.
				byte[] sei = new byte[nalLen];
				System.arraycopy(buf, offset + pos + nalUnitLen, sei, 0, nalLen);
				list.add(new PacketFragment(sei, 0, sei.length));
			}
			pos += nalUnitLen + nalLen;
		}
	}

	/** The NAL units with their length prefixes rewritten from fromLen to toLen bytes; null if they don't parse. */
	public static byte[] fixNALUnitSizeLen(byte[] buf, int offset, int len, int fromLen, int toLen)
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(len + 32);
		int pos = 0;
		byte[] prefix = new byte[toLen];
		// Trailing bytes too short for a prefix are dropped.
		while (pos + fromLen <= len)
		{
			int nalLen = BufferUtils.byteArrayToInt(buf, offset + pos, fromLen);
			pos += fromLen;
			// Zero length units pass and are rewritten as empty units.
			if (nalLen < 0 || pos + nalLen > len)
				return null;
			BufferUtils.intToByteArray(nalLen, prefix, 0, toLen);
			out.write(prefix, 0, toLen);
			out.write(buf, offset + pos, nalLen);
			pos += nalLen;
		}
		return out.toByteArray();
	}

	/**
	 * A video packet (the offset bytes before the NAL units are kept) whose NAL units may be
	 * start code delimited or 4 byte length prefixed, with every unit length prefixed.
	 */
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] buf, int offset, int len, int nalStartcodeMode)
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(len + offset + 32);
		// The offset bytes in front (the packet header) are copied unchanged.
		out.write(buf, 0, offset);
		byte[] prefix = new byte[4];
		int pos = 0;
		while (pos + 4 <= len)
		{
			int p = offset + pos;
			// A start code is checked before reading a 4 byte length.
			int scLen = startCodeLen(buf, p, offset + len);
			if (scLen > 0)
			{
				int start = pos + scLen;
				int next = start;
				// The unit runs to the next 3 or 4 byte start code or to the end.
				while (next < len && startCodeLen(buf, offset + next, offset + len) == 0)
					next++;
				int nalLen = next - start;
				BufferUtils.intToByteArray(nalLen, prefix, 0, 4);
				out.write(prefix, 0, 4);
				out.write(buf, offset + start, nalLen);
				pos = next;
				continue;
			}
			int nalLen = BufferUtils.byteArrayToInt(buf, p, 4);
			if (nalLen <= 0 || pos + 4 + nalLen > len)
			{
				// On a bad length the rest is copied as it is and the walk stops.
				out.write(buf, p, len - pos);
				return out.toByteArray();
			}
			out.write(buf, p, 4 + nalLen);
			pos += 4 + nalLen;
		}
		if (pos < len)
			out.write(buf, offset + pos, len - pos);
		return out.toByteArray();
	}

	private static int startCodeLen(byte[] buf, int p, int end)
	{
		if (p + 3 <= end && buf[p] == 0 && buf[p + 1] == 0)
		{
			if (buf[p + 2] == 1)
				return 3;
			if (p + 4 <= end && buf[p + 2] == 0 && buf[p + 3] == 1)
				return 4;
		}
		return 0;
	}

	/**
	 * The frame as start code delimited NAL units behind an access unit delimiter, with the
	 * SPS and PPS put before a key frame.
	 */
	public static PacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] buf, int offset, int len, int frameType, H264CodecConfigParts codecConfigParts)
	{
		PacketFragmentList list = new PacketFragmentList();
		byte[] startCode = {0, 0, 0, 1};
		// The AUD payload's top 3 bits are primary_pic_type (0 for key frames, 1 otherwise), then
		// the stop bit.
		byte[] aud = {0, 0, 0, 1, NAL_TYPE_AUD, (byte)(frameType == 1 ? 0x10 : 0x30)};
		list.addPacketFragment(new PacketFragment(aud, 0, aud.length));
		// SPS and PPS come from the parts, not from the frame, and only key frames get them.
		if (frameType == 1 && codecConfigParts != null && codecConfigParts.sps != null)
		{
			list.addPacketFragment(new PacketFragment(startCode, 0, 4));
			list.addPacketFragment(new PacketFragment(codecConfigParts.sps, 0, codecConfigParts.sps.length));
			for (byte[] pps : codecConfigParts.ppss)
			{
				list.addPacketFragment(new PacketFragment(startCode, 0, 4));
				list.addPacketFragment(new PacketFragment(pps, 0, pps.length));
			}
		}
		int pos = 0;
		// Length prefixes are taken as 4 bytes here.
		while (pos + 4 < len)
		{
			int nalLen = BufferUtils.byteArrayToInt(buf, offset + pos, 4);
			if (nalLen <= 0 || pos + 4 + nalLen > len)
				break;
			int type = buf[offset + pos + 4] & 0x1f;
			// The frame's own AUDs are dropped, so the one added above is the only one.
			if (type != NAL_TYPE_AUD)
			{
				list.addPacketFragment(new PacketFragment(startCode, 0, 4));
				list.addPacketFragment(new PacketFragment(buf, offset + pos + 4, nalLen));
			}
			pos += 4 + nalLen;
		}
		return list;
	}

	/** Prints the type and length of each NAL unit of a frame. */
	public static void debugNALUntits(byte[] buf, int offset, int len)
	{
		int pos = 0;
		while (pos + 4 < len)
		{
			int nalLen = BufferUtils.byteArrayToInt(buf, offset + pos, 4);
			if (nalLen <= 0 || pos + 4 + nalLen > len)
				break;
			System.out.println(nalUnitTypeToStr(buf[offset + pos + 4] & 0x1f) + ":" + nalLen);
			pos += 4 + nalLen;
		}
	}
}
