package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

/**
 * Parses WebM track entries (inside a Tracks element or on their own) and reports each track,
 * its video and its audio settings to the context's listener.
 */
public class WebMReaderParser
{
	public static final long ID_TRACKS = 0x1654ae6bL;
	public static final long ID_TRACKENTRY = 0xae;
	public static final long ID_TRACKNUMBER = 0xd7;
	public static final long ID_TRACKUID = 0x73c5;
	public static final long ID_DEFAULTDURATION = 0x23e383;
	public static final long ID_CODECID = 0x86;
	public static final long ID_CODECNAME = 0x258688;
	public static final long ID_NAME = 0x536e;
	public static final long ID_CODECPRIVATE = 0x63a2;
	public static final long ID_VIDEO = 0xe0;
	public static final long ID_PIXELWIDTH = 0xb0;
	public static final long ID_PIXELHEIGHT = 0xba;
	public static final long ID_DISPLAYWIDTH = 0x54b0;
	public static final long ID_DISPLAYHEIGHT = 0x54ba;
	public static final long ID_FRAMERATE = 0x2383e3;
	public static final long ID_FLAGINTERLACED = 0x9a;
	public static final long ID_AUDIO = 0xe1;
	public static final long ID_SAMPLINGFREQUENCY = 0xb5;
	public static final long ID_OUTPUTSAMPLINGFREQUENCY = 0x78b5;
	public static final long ID_CHANNELS = 0x9f;
	public static final long ID_BITDEPTH = 0x6264;

	/** Parses len bytes from the buffer's position. */
	public static void parseTracks(WebMRandomAccessReaderBuffer buf, WebMReaderContext ctx, int len)
	{
		// Clamped to the buffer's end so that a len running past the data cannot move the loop
		// past it.
		int end = Math.min(buf.getPosition() + len, buf.getEnd());
		while (buf.getPosition() < end)
		{
			// The size is read even when the id is rejected, but the -1 id check below stops the
			// parse either way.
			long id = buf.readId();
			long size = buf.readSize();
			if (id < 0)
				return;
			// An unknown size (-1) makes the element run to the end of this range. For example,
			// position 100, size 20 and end 110 give elementEnd 110.
			int elementEnd = size < 0 ? end : (int)Math.min(buf.getPosition() + size, end);
			// A Tracks element recurses over its own content, so track entries are found whether
			// or not they are wrapped in one.
			if (id == ID_TRACKS)
				parseTracks(buf, ctx, elementEnd - buf.getPosition());
			else if (id == ID_TRACKENTRY)
				parseTrackEntry(buf, ctx, elementEnd);
			// Jumps to the element's end whatever the branch read, so unknown or partly read
			// elements leave the next id aligned.
			buf.setPosition(elementEnd);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer buf, WebMReaderContext ctx, int end)
	{
		// Kept so that the final setPosition never moves back before the entry's start.
		int start = buf.getPosition();
		long trackNumber = 0;
		long trackUID = 0;
		long defaultDuration = 0;
		String codecID = null;
		String codecName = null;
		byte[] codecPrivate = null;
		long pixelWidth = 0, pixelHeight = 0, displayWidth = 0, displayHeight = 0;
		double frameRate = 0;
		boolean interlaced = false;
		boolean hasVideo = false;
		boolean hasAudio = false;
		double samplingFrequency = 0, outputSamplingFrequency = 0;
		long channels = 0, bitDepth = 0;

		while (buf.getPosition() < end)
		{
			long id = buf.readId();
			long size = buf.readSize();
			// Stops at the first child whose id, size or end does not fit in the entry; the fields
			// read so far are still reported.
			if (id < 0 || size < 0 || buf.getPosition() + size > end)
				break;
			int n = (int)size;
			int elementEnd = buf.getPosition() + n;
			// The track UID is read from at most 8 bytes, since it must fit a long;
			// setPosition(elementEnd) skips any rest. Name also fills codecName, and whichever of
			// Name or CodecName comes later wins.
			if (id == ID_TRACKNUMBER)
				trackNumber = buf.readUnsigned(n);
			else if (id == ID_TRACKUID)
				trackUID = buf.readUnsigned(Math.min(n, 8));
			else if (id == ID_DEFAULTDURATION)
				defaultDuration = buf.readUnsigned(n);
			else if (id == ID_CODECID)
				codecID = buf.readString(n);
			else if (id == ID_CODECNAME || id == ID_NAME)
				codecName = buf.readString(n);
			else if (id == ID_CODECPRIVATE)
				codecPrivate = buf.readBytes(n);
			else if (id == ID_VIDEO)
			{
				hasVideo = true;
				// Unknown Video children are skipped by their size.
				while (buf.getPosition() < elementEnd)
				{
					long cid = buf.readId();
					long csize = buf.readSize();
					// A child that does not fit ends this inner loop; setPosition(elementEnd)
					// below then moves past the rest of Video.
					if (cid < 0 || csize < 0 || buf.getPosition() + csize > elementEnd)
						break;
					int cn = (int)csize;
					if (cid == ID_PIXELWIDTH)
						pixelWidth = buf.readUnsigned(cn);
					else if (cid == ID_PIXELHEIGHT)
						pixelHeight = buf.readUnsigned(cn);
					else if (cid == ID_DISPLAYWIDTH)
						displayWidth = buf.readUnsigned(cn);
					else if (cid == ID_DISPLAYHEIGHT)
						displayHeight = buf.readUnsigned(cn);
					else if (cid == ID_FRAMERATE)
						frameRate = buf.readFloat(cn);
					else if (cid == ID_FLAGINTERLACED)
						interlaced = buf.readUnsigned(cn) != 0;
					else
						buf.setPosition(buf.getPosition() + cn);
				}
			}
			else if (id == ID_AUDIO)
			{
				hasAudio = true;
				while (buf.getPosition() < elementEnd)
				{
					long cid = buf.readId();
					long csize = buf.readSize();
					if (cid < 0 || csize < 0 || buf.getPosition() + csize > elementEnd)
						break;
					int cn = (int)csize;
					if (cid == ID_SAMPLINGFREQUENCY)
						samplingFrequency = buf.readFloat(cn);
					else if (cid == ID_OUTPUTSAMPLINGFREQUENCY)
						outputSamplingFrequency = buf.readFloat(cn);
					else if (cid == ID_CHANNELS)
						channels = buf.readUnsigned(cn);
					else if (cid == ID_BITDEPTH)
						bitDepth = buf.readUnsigned(cn);
					else
						buf.setPosition(buf.getPosition() + cn);
				}
			}
			buf.setPosition(elementEnd);
		}

		WebMReaderParserNotifyBase listener = ctx.getParserListener();
		// The bytes argument passed to onTrack is always an empty array here.
		byte[] bytes = new byte[0];
		listener.onTrack(trackNumber, trackUID, bytes, defaultDuration, codecID, codecName, codecPrivate);
		if (hasVideo)
		{
			// Each axis uses the display size if it is above zero, else the pixel size. For
			// example, display width 0 and pixel width 1280 give 1280.
			long[] aspectRatio = {displayWidth > 0 ? displayWidth : pixelWidth, displayHeight > 0 ? displayHeight : pixelHeight};
			listener.onTrackVideo(trackNumber, trackUID, pixelWidth, pixelHeight, aspectRatio, frameRate, interlaced);
		}
		// Without an output sampling frequency above zero, the sampling frequency is passed for
		// both.
		if (hasAudio)
			listener.onTrackAudio(samplingFrequency, outputSamplingFrequency > 0 ? outputSamplingFrequency : samplingFrequency, channels, bitDepth);
		// Math.max keeps the position from going back when end lies before start.
		buf.setPosition(Math.max(start, end));
	}
}
