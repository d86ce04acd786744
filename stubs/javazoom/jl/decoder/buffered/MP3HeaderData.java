// Stand-in for the changed jlayer (javazoom) MP3 header fields: the decoded fields of one MPEG audio frame header.
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	public static final int MPEG2_LSF = 0;
	public static final int MPEG1 = 1;
	public static final int MPEG25_LSF = 2;

	public int h_layer = 0;
	public int h_protection_bit = 0;
	public int h_bitrate_index = 0;
	public int h_padding_bit = 0;
	public int h_mode_extension = 0;
	public int h_version = MPEG1;
	public int h_mode = 0;
	public int h_sample_frequency = 0;
	public int h_intensity_stereo_bound = 0;
	public boolean h_copyright = false;
	public boolean h_original = false;
	public int syncword = 0;

	/** Bitrate of this frame in bits per second. */
	public int bitrate_instant()
	{
		return MP3BufferedDecoder.bitrate(this);
	}
}
