package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/**
 * MPEG-4 part 2 video: the visual object sequence / video object layer headers (codec config)
 * and the frame type of a VOP.
 */
public class MPEG4Utils
{
	public static final int STARTCODE_VOS = 0xb0;
	public static final int STARTCODE_GOV = 0xb3;
	public static final int STARTCODE_VOP = 0xb6;

	/**
	 * Reads b[i] through b[i + 2], so callers must bound i so that three bytes remain.
	 */
	private static boolean isStartCode(byte[] b, int i)
	{
		return b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1;
	}

	/** Reads the profile/level (VOS) and the video object layer header of a codec config. */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] configBytes, int offset, int length)
	{
		MPEG4CodecConfigInfo ci = new MPEG4CodecConfigInfo();
		int end = offset + length;
		// The bound i + 4 < end keeps both the start code byte and the byte after it (the VOS
		// profile/level) inside the range.
		for (int i = offset; i + 4 < end; i++)
		{
			if (!isStartCode(configBytes, i))
				continue;
			int code = configBytes[i + 3] & 0xff;
			if (code == STARTCODE_VOS)
			{
				ci.profile_and_level_indication = configBytes[i + 4] & 0xff;
				// The profile is the high nibble and the level the low nibble. For example, 0xf5
				// gives profile 15 and level 5.
				ci.profile = ci.profile_and_level_indication >> 4;
				ci.level = ci.profile_and_level_indication & 0x0f;
			}
			else if (code >= 0x20 && code <= 0x2f)
			{
				// Start codes 0x20 to 0x2f are video object layer headers. Bit reading begins
				// after the 4-byte start code, and the scan stops at the first such header.
				decodeVOL(ci, new BitReader(configBytes, i + 4, end - (i + 4)));
				break;
			}
		}
		return ci;
	}

	private static void decodeVOL(MPEG4CodecConfigInfo ci, BitReader br)
	{
		br.skip(1); // random_accessible_vol
		ci.vo_type = br.getInt(8);
		if (br.getInt(1) == 1) // is_object_layer_identifier
		{
			ci.vo_ver_id = br.getInt(4);
			br.skip(3); // video_object_layer_priority
		}
		else
			ci.vo_ver_id = 1;
		ci.aspect_ratio_info = br.getInt(4);
		if (ci.aspect_ratio_info == 15)
		{
			ci.aspect_ratio_info_num = br.getInt(8);
			ci.aspect_ratio_info_den = br.getInt(8);
		}
		else
		{
			int[][] par = {{1, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};
			// Any code beyond the table, other than 15 (explicit PAR), falls back to 1:1.
			int idx = ci.aspect_ratio_info < par.length ? ci.aspect_ratio_info : 1;
			ci.aspect_ratio_info_num = par[idx][0];
			ci.aspect_ratio_info_den = par[idx][1];
		}
		ci.vol_control_parameters = br.getInt(1);
		if (ci.vol_control_parameters == 1)
		{
			br.skip(2); // chroma_format
			br.skip(1); // low_delay
			if (br.getInt(1) == 1) // vbv_parameters
				br.skip(15 + 1 + 15 + 1 + 15 + 1 + 3 + 11 + 1 + 15 + 1);
		}
		ci.shape = br.getInt(2);
		br.skip(1); // marker
		ci.time_base_den = br.getInt(16); // vop_time_increment_resolution
		br.skip(1); // marker
		ci.fixed_vop_rate = br.getInt(1);
		if (ci.fixed_vop_rate == 1)
		{
			// This finds the smallest bit count with 2^bits >= time_base_den. For example, 30000
			// needs 15 bits because 2^15 = 32768.
			int bits = 1;
			while ((1 << bits) < ci.time_base_den)
				bits++;
			ci.time_base_num = br.getInt(bits);
		}
		// Width, height and interlacing are read only for rectangular shapes.
		if (ci.shape == 0) // rectangular
		{
			br.skip(1);
			ci.frameWidth = br.getInt(13);
			br.skip(1);
			ci.frameHeight = br.getInt(13);
			br.skip(1);
			ci.progressive_frame = br.getInt(1) == 1 ? 0 : 1; // interlaced
		}
		ci.displayWidth = ci.frameWidth;
		ci.displayHeight = ci.frameHeight;
		if (ci.aspect_ratio_info_num > 0 && ci.aspect_ratio_info_den > 0)
			ci.displayWidth = ci.frameWidth * ci.aspect_ratio_info_num / ci.aspect_ratio_info_den;
		if (ci.fixed_vop_rate == 1 && ci.time_base_num > 0)
			ci.frameRate = Math.round(ci.time_base_den * 100.0 / ci.time_base_num) / 100.0;
	}

	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		return extractCodecBytes(packet.toArray());
	}

	/** The header bytes (VOS, VO, VOL...) before the first GOV or VOP start code; null if there are none. */
	public static byte[] extractCodecBytes(byte[] buffer)
	{
		if (buffer == null)
			return null;
		int start = -1;
		// With no GOV or VOP start code, the config runs to the end of the buffer.
		int end = buffer.length;
		for (int i = 0; i + 3 < buffer.length; i++)
		{
			if (!isStartCode(buffer, i))
				continue;
			int code = buffer[i + 3] & 0xff;
			if (code == STARTCODE_VOP || code == STARTCODE_GOV)
			{
				end = i;
				break;
			}
			// The config starts at the first VOS start code, any start code up to 0x2f, or 0xb5.
			if (start < 0 && (code == STARTCODE_VOS || code <= 0x2f || code == 0xb5))
				start = i;
		}
		// Returns null when no header start code comes before the first GOV or VOP.
		if (start < 0 || end <= start)
			return null;
		byte[] config = new byte[end - start];
		System.arraycopy(buffer, start, config, 0, config.length);
		return config;
	}

	/** Sets the packet's frame type from its VOP coding type (I key, B disposable) and makes it one fragment. */
	public static boolean formatPacket(RTPPacket packet, byte[] formatBytes)
	{
		byte[] buffer = packet.toArray();
		if (buffer == null)
			return false;
		// Only getSize() bytes are scanned and kept, which may be fewer than the array length.
		int len = packet.getSize();
		// The default is 2. Coding type 0 (I) gives 1 and coding type 2 (B) gives 3. Other types,
		// and packets with no VOP, keep 2.
		int frameType = 2;
		for (int i = 0; i + 4 < len; i++)
		{
			if (isStartCode(buffer, i) && (buffer[i + 3] & 0xff) == STARTCODE_VOP)
			{
				// vop_coding_type is the top two bits of the byte after the VOP start code.
				int codingType = (buffer[i + 4] >> 6) & 0x03;
				if (codingType == 0)
					frameType = 1;
				else if (codingType == 2)
					frameType = 3;
				break;
			}
		}
		packet.setFrameType(frameType);
		packet.clearFragments();
		packet.addFragment(new PacketFragment(buffer, 0, len));
		return true;
	}
}
