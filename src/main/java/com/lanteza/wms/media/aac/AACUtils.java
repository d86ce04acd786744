package com.lanteza.wms.media.aac;

/**
 * AAC helpers: ADTS headers (read and write) and the AudioSpecificConfig of MP4/FLV.
 */
public class AACUtils
{
	/**
	 * Position in this table is the sampling frequency index of ADTS and AudioSpecificConfig, so
	 * 44100 is index 4 and 8000 is index 11.
	 */
	public static final int[] AAC_SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	public static final int ADTS_HEADER_SIZE = 7;

	public static int sampleRateToIndex(int sampleRate)
	{
		for (int i = 0; i < AAC_SAMPLERATES.length; i++)
			if (AAC_SAMPLERATES[i] == sampleRate)
				return i;
		// Rates not in the table fall back to index 4 (44100) rather than failing.
		return 4;
	}

	/** Reads an AudioSpecificConfig (2 or 5 bytes) at offset. */
	public static AACFrame decodeAACCodecConfig(byte[] buf, int offset)
	{
		AACFrame frame = new AACFrame();
		if (buf == null || offset + 2 > buf.length)
			return null;
		// An AudioSpecificConfig packs 5 bits of object type, 4 bits of rate index and 4 bits of
		// channel index. For example, 0x12 0x10 gives object type 2, rate index 4 and channel
		// index 2.
		int b0 = buf[offset] & 0xff;
		int b1 = buf[offset + 1] & 0xff;
		int objectType = b0 >> 3;
		// The rate index spans a byte boundary: the low 3 bits of byte 0 and the top bit of byte
		// 1.
		int rateIndex = ((b0 & 0x07) << 1) | (b1 >> 7);
		int channelIndex;
		// Index 15 means an explicit 24 bit rate follows. That needs 5 bytes, and with fewer the 2
		// byte layout is read with rate index 15 kept.
		if (rateIndex == 15 && offset + 5 <= buf.length)
		{
			int rate = ((b1 & 0x7f) << 17) | ((buf[offset + 2] & 0xff) << 9) | ((buf[offset + 3] & 0xff) << 1) | ((buf[offset + 4] & 0xff) >> 7);
			frame.setSampleRate(rate);
			// On this path only the sample rate is set, not a rate index.
			channelIndex = ((buf[offset + 4] & 0x78) >> 3);
			frame.setProfileObjectType(objectType);
			frame.setChannelIndex(channelIndex);
			return frame;
		}
		channelIndex = (b1 >> 3) & 0x0f;
		frame.setProfileObjectType(objectType);
		frame.setRateIndex(rateIndex);
		frame.setChannelIndex(channelIndex);
		if ((b1 & 0x04) != 0)
			frame.setSampleCount(960); // frameLengthFlag
		return frame;
	}

	/** Writes the 2 byte AudioSpecificConfig of the frame at offset. */
	public static void encodeAACCodecConfig(AACFrame frame, byte[] buf, int offset)
	{
		int objectType = frame.getProfileObjectType();
		int rateIndex = frame.getRateIndex();
		int channelIndex = frame.getChannelIndex();
		// Only the 2 byte form is written, so an explicit rate (index 15) can't be produced here.
		buf[offset] = (byte)((objectType << 3) | ((rateIndex >> 1) & 0x07));
		buf[offset + 1] = (byte)(((rateIndex & 0x01) << 7) | ((channelIndex & 0x0f) << 3));
	}

	/** Reads an ADTS header at offset; null when there is no sync word. */
	public static AACFrame decodeFrame(byte[] buf, long offset)
	{
		// Arrays are int indexed, so the long offset is narrowed.
		int p = (int)offset;
		if (buf == null || p + ADTS_HEADER_SIZE > buf.length)
			return null;
		// The sync word is 12 one bits across bytes 0 and 1.
		if ((buf[p] & 0xff) != 0xff || (buf[p + 1] & 0xf0) != 0xf0)
			return null;
		AACFrame frame = new AACFrame();
		// protection_absent set means no CRC follows the 7 byte header.
		frame.setErrorBitsAbsent((buf[p + 1] & 0x01) == 1);
		int b2 = buf[p + 2] & 0xff;
		int b3 = buf[p + 3] & 0xff;
		// The ADTS profile field is object type minus one, so 1 reads as LC (2).
		frame.setProfileObjectType((b2 >> 6) + 1);
		frame.setRateIndex((b2 >> 2) & 0x0f);
		frame.setChannelIndex(((b2 & 0x01) << 2) | (b3 >> 6));
		// The 13 bit frame length counts the header too.
		int size = ((b3 & 0x03) << 11) | ((buf[p + 4] & 0xff) << 3) | ((buf[p + 5] & 0xff) >> 5);
		frame.setSize(size);
		frame.setRdb(buf[p + 6] & 0x03);
		// The field holds raw data blocks minus one: 0 gives 1024 samples, 3 gives 4096.
		frame.setSampleCount(1024 * (frame.getRdb() + 1));
		return frame;
	}

	/** True if the ADTS header at offset has this rate and channel index. */
	public static boolean compareFrameParams(byte[] buf, int offset, int rateIndex, int channelIndex)
	{
		AACFrame frame = decodeFrame(buf, offset);
		return frame != null && frame.getRateIndex() == rateIndex && frame.getChannelIndex() == channelIndex;
	}

	/** Writes a 7 byte ADTS header (no CRC) for the frame; its size must include the header. */
	public static void frameToDTSBuffer(AACFrame frame, byte[] buf, int offset)
	{
		int size = frame.getSize();
		// Object type 0 would go negative, so it is clamped to profile 0.
		int profile = Math.max(frame.getProfileObjectType() - 1, 0) & 0x03;
		int rateIndex = frame.getRateIndex();
		int channelIndex = frame.getChannelIndex();
		buf[offset] = (byte)0xff;
		buf[offset + 1] = (byte)0xf1; // MPEG-4, layer 0, no CRC
		buf[offset + 2] = (byte)((profile << 6) | ((rateIndex & 0x0f) << 2) | ((channelIndex >> 2) & 0x01));
		buf[offset + 3] = (byte)(((channelIndex & 0x03) << 6) | ((size >> 11) & 0x03));
		buf[offset + 4] = (byte)((size >> 3) & 0xff);
		// The low 5 bits here and the top 6 bits of the last byte are buffer fullness 0x7FF. The
		// last byte's low 2 bits of 0 mean one raw data block.
		buf[offset + 5] = (byte)(((size & 0x07) << 5) | 0x1f);
		buf[offset + 6] = (byte)0xfc;
	}

	/** The hex WAVEFORMATEX (tag 0x00FF) with the AudioSpecificConfig as extra data, as Smooth Streaming wants it. */
	public static byte[] codecConfigToWaveFormatEX(byte[] buf, int offset, int len)
	{
		AACFrame frame = decodeAACCodecConfig(buf, offset);
		if (frame == null)
			return null;
		// 18 bytes of WAVEFORMATEX fields, then the len config bytes as extra data.
		byte[] out = new byte[18 + len];
		int channels = frame.getChannels();
		int rate = frame.getSampleRate();
		putLE(out, 0, 0x00ff, 2);
		putLE(out, 2, channels, 2);
		putLE(out, 4, rate, 4);
		// Average bytes per second assumes 16 bit samples, e.g. 44100 * 2 channels * 2 = 176400.
		putLE(out, 8, rate * channels * 2, 4);
		putLE(out, 12, channels * 2, 2);
		putLE(out, 14, 16, 2);
		putLE(out, 16, len, 2);
		System.arraycopy(buf, offset, out, 18, len);
		return out;
	}

	/**
	 * Little endian: the low byte goes first, e.g. 0x00ff as 2 bytes is ff 00.
	 */
	private static void putLE(byte[] out, int pos, int value, int len)
	{
		for (int i = 0; i < len; i++)
			out[pos + i] = (byte)(value >> (8 * i));
	}

	public static String profileObjectTypeToString(int objectType)
	{
		switch (objectType)
		{
			case 1: return "Main";
			case 2: return "LC";
			case 3: return "SSR";
			case 4: return "LTP";
			case 5: return "HE";
			case 29: return "HEv2";
		}
		return Integer.toString(objectType);
	}
}
