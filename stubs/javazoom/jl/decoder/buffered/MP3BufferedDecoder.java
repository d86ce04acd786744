// Stand-in for the changed jlayer (javazoom) buffered MP3 decoder: MPEG audio frame header sync and decode only.
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	public static final int INITIAL_SYNC = 0;
	public static final int STRICT_SYNC = 1;

	static final int[][] FREQUENCIES = {
		{22050, 24000, 16000, 1},
		{44100, 48000, 32000, 1},
		{11025, 12000, 8000, 1}};

	// [lsf][layer-1][bitrate_index] in kbit/s
	static final int[][][] BITRATES = {
		{{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0},
		 {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0},
		 {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0}},
		{{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, 0},
		 {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 0},
		 {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0}}};

	/**
	 * The 32 bit header word of the 4 bytes if they hold a valid MPEG audio frame header
	 * (in STRICT_SYNC mode it must also match the data's sync word), else 0.
	 */
	public static int syncHeader(byte syncmode, byte[] buf, MP3HeaderData data)
	{
		int header = ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
		if ((header & 0xffe00000) != 0xffe00000)
			return 0;
		int version = (header >>> 19) & 3;
		int layer = (header >>> 17) & 3;
		int bitrateIndex = (header >>> 12) & 0xf;
		int freq = (header >>> 10) & 3;
		if (version == 1 || layer == 0 || bitrateIndex == 0xf || freq == 3)
			return 0;
		if (syncmode == STRICT_SYNC && data.syncword != 0 && (header & 0xfffe0c00) != (data.syncword & 0xfffe0c00))
			return 0;
		return header;
	}

	public static void decodeHeader(int header, int syncmode, MP3HeaderData data)
	{
		int version = (header >>> 19) & 3;
		data.h_version = (version == 3) ? MP3HeaderData.MPEG1 : (version == 2 ? MP3HeaderData.MPEG2_LSF : MP3HeaderData.MPEG25_LSF);
		data.h_sample_frequency = (header >>> 10) & 3;
		data.h_layer = 4 - ((header >>> 17) & 3);
		data.h_protection_bit = (header >>> 16) & 1;
		data.h_bitrate_index = (header >>> 12) & 0xf;
		data.h_padding_bit = (header >>> 9) & 1;
		data.h_mode = (header >>> 6) & 3;
		data.h_mode_extension = (header >>> 4) & 3;
		data.h_copyright = ((header >>> 3) & 1) == 1;
		data.h_original = ((header >>> 2) & 1) == 1;
		if (syncmode == INITIAL_SYNC)
			data.syncword = header;
	}

	public static int frequency(MP3HeaderData data)
	{
		int row = data.h_version == MP3HeaderData.MPEG25_LSF ? 2 : data.h_version;
		return FREQUENCIES[row][data.h_sample_frequency];
	}

	public static int bitrate(MP3HeaderData data)
	{
		int lsf = data.h_version == MP3HeaderData.MPEG1 ? 1 : 0;
		if (data.h_layer < 1 || data.h_layer > 3)
			return 0;
		return BITRATES[lsf][data.h_layer - 1][data.h_bitrate_index] * 1000;
	}

	public static int samples_per_frame(MP3HeaderData data)
	{
		if (data.h_layer == 1)
			return 384;
		if (data.h_layer == 2 || data.h_version == MP3HeaderData.MPEG1)
			return 1152;
		return 576;
	}

	/** The frame size in bytes after the 4 header bytes (0 for free format). */
	public static int calculateFrameSize(MP3HeaderData data)
	{
		int bitrate = bitrate(data);
		int freq = frequency(data);
		if (bitrate <= 0 || freq <= 0)
			return 0;
		int size;
		if (data.h_layer == 1)
			size = (12 * bitrate / freq + data.h_padding_bit) * 4;
		else
			size = ((data.h_layer == 3 && data.h_version != MP3HeaderData.MPEG1) ? 72 : 144) * bitrate / freq + data.h_padding_bit;
		return size - 4;
	}
}
