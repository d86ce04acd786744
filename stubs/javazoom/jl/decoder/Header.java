// Stand-in for the changed jlayer (javazoom) Header: one MPEG audio frame header as read by Bitstream.
package javazoom.jl.decoder;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class Header
{
	public static final int STEREO = 0;
	public static final int JOINT_STEREO = 1;
	public static final int DUAL_CHANNEL = 2;
	public static final int SINGLE_CHANNEL = 3;

	MP3HeaderData data = new MP3HeaderData();
	int headerWord = 0;
	boolean vbr = false;
	int vbrFrames = 0;

	public int layer()
	{
		return data.h_layer;
	}

	public int mode()
	{
		return data.h_mode;
	}

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(data);
	}

	public int bitrate()
	{
		return MP3BufferedDecoder.bitrate(data);
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(data);
	}

	/** Whether the first frame carries a Xing/Info or VBRI header. */
	public boolean vbr()
	{
		return vbr;
	}

	/** Frames in a stream of this many bytes: from the VBR header, else by this frame's size. */
	public int max_number_of_frames(int streamsize)
	{
		if (vbr && vbrFrames > 0)
			return vbrFrames;
		int frameSize = MP3BufferedDecoder.calculateFrameSize(data) + 4;
		if (frameSize <= 4)
			return 0;
		return streamsize / frameSize;
	}

	/** Writes the 4 header bytes. */
	public void getSyncHeader(byte[] buf)
	{
		buf[0] = (byte)(headerWord >>> 24);
		buf[1] = (byte)(headerWord >>> 16);
		buf[2] = (byte)(headerWord >>> 8);
		buf[3] = (byte)headerWord;
	}
}
