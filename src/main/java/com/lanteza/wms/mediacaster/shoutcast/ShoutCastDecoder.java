package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Decodes a ShoutCast/Icecast (ICY) stream as it arrives from the socket: first the response
 * headers, then the audio with the in-band metadata blocks that come every icy-metaint bytes
 * (a length byte times 16, then StreamTitle='...'; pairs), and cuts the audio into MP3 frames
 * or AAC ADTS frames for the frame receiver.
 */
public class ShoutCastDecoder
{
	public static final String HEADER_METAINT = "icy-metaint";
	public static final String HEADER_CONTENTTYPE = "content-type";

	/**
	 * Bitrates in kbit/s for bitrate indexes 1 to 14 (0 and 15 are rejected), one row per version
	 * and layer group.
	 */
	private static final int[][] MP3_BITRATES = {
		{32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},	// MPEG-1 layer I
		{32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},		// MPEG-1 layer II
		{32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},		// MPEG-1 layer III
		{32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},		// MPEG-2/2.5 layer I
		{8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},			// MPEG-2/2.5 layer II and III
	};
	/**
	 * Indexed by the 2-bit version field: 0 MPEG-2.5, 1 reserved and rejected before lookup, 2
	 * MPEG-2, 3 MPEG-1; columns by rate index 0 to 2.
	 */
	private static final int[][] MP3_SAMPLERATES = {
		{11025, 12000, 8000},	// MPEG-2.5
		null,
		{22050, 24000, 16000},	// MPEG-2
		{44100, 48000, 32000},	// MPEG-1
	};

	private IShoutCastMetaDataListener metaDataListener = null;
	private IShoutCastFrameReceiver frameReceiver = null;

	private boolean headerDone = false;
	private StringBuilder headerText = new StringBuilder();
	private Map<String, String> headers = new HashMap<String, String>();
	private boolean isAAC = false;

	private int metaInt = 0;
	/**
	 * Audio bytes left before the next metadata block; reset to metaInt after each block.
	 */
	private int bytesUntilMeta = 0;
	private boolean inMeta = false;
	/**
	 * -1 means the block's length byte has not been read yet.
	 */
	private int metaRemaining = -1;
	private byte[] metaBuf = null;
	private int metaPos = 0;

	/**
	 * Audio not yet cut into frames; grows as needed and is compacted after each addData, so a
	 * partial frame at the end waits for more data.
	 */
	private byte[] audioBuf = new byte[16384];
	private int audioLen = 0;
	private AACFrame lastAACConfig = null;

	public ShoutCastDecoder(IShoutCastMetaDataListener metaDataListener, IShoutCastFrameReceiver frameReceiver)
	{
		this.metaDataListener = metaDataListener;
		this.frameReceiver = frameReceiver;
	}

	/**
	 * Call before reusing the decoder on a new connection: the next bytes are parsed as response
	 * headers again.
	 */
	public void reset()
	{
		headerDone = false;
		headerText.setLength(0);
		headers.clear();
		isAAC = false;
		metaInt = 0;
		bytesUntilMeta = 0;
		inMeta = false;
		metaRemaining = -1;
		metaBuf = null;
		metaPos = 0;
		audioLen = 0;
		lastAACConfig = null;
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	public boolean isAAC()
	{
		return isAAC;
	}

	/**
	 * Bytes may be split anywhere, inside headers, the metadata length byte or frames; state
	 * carries over between calls.
	 */
	public void addData(byte[] buf, int offset, int len)
	{
		int pos = offset;
		int end = offset + len;
		while (pos < end)
		{
			if (!headerDone)
			{
				pos = readHeader(buf, pos, end);
			}
			else if (metaInt > 0 && inMeta)
			{
				if (metaRemaining < 0)
				{
					// The block is the length byte times 16, e.g. 3 means 48 bytes follow; 0 means
					// no metadata this interval and nothing is reported.
					metaRemaining = (buf[pos++] & 0xff) * 16;
					metaBuf = new byte[metaRemaining];
					metaPos = 0;
				}
				// A block can span several calls; metaPos keeps where it left off.
				int n = Math.min(metaRemaining, end - pos);
				System.arraycopy(buf, pos, metaBuf, metaPos, n);
				metaPos += n;
				metaRemaining -= n;
				pos += n;
				if (metaRemaining == 0)
				{
					if (metaBuf.length > 0)
						frameReceiver.onMetaData(parseMetaData(metaBuf));
					inMeta = false;
					metaRemaining = -1;
					// The next block comes after another metaInt audio bytes, e.g. icy-metaint
					// 16000 means 16000 audio bytes between blocks.
					bytesUntilMeta = metaInt;
				}
			}
			else
			{
				int n = end - pos;
				// Never take audio past the metadata boundary, or block bytes would be read as
				// audio.
				if (metaInt > 0)
					n = Math.min(n, bytesUntilMeta);
				appendAudio(buf, pos, n);
				pos += n;
				if (metaInt > 0)
				{
					bytesUntilMeta -= n;
					if (bytesUntilMeta == 0)
						inMeta = true;
				}
			}
		}

		// onTrim only when at least one frame was handed on in this call.
		if (processAudio() > 0)
			frameReceiver.onTrim();
	}

	/**
	 * Collects header bytes up to the empty line; returns where the body starts.
	 */
	private int readHeader(byte[] buf, int pos, int end)
	{
		while (pos < end)
		{
			// Each byte becomes one char of the same value, so non-ASCII header bytes are not
			// decoded as UTF-8.
			char c = (char)(buf[pos++] & 0xff);
			headerText.append(c);
			int l = headerText.length();
			// Both CRLF CRLF and a bare LF LF end the header.
			boolean done = (l >= 4 && headerText.charAt(l - 1) == '\n' && headerText.charAt(l - 2) == '\r' && headerText.charAt(l - 3) == '\n' && headerText.charAt(l - 4) == '\r')
				|| (l >= 2 && headerText.charAt(l - 1) == '\n' && headerText.charAt(l - 2) == '\n');
			if (done)
			{
				parseHeader(headerText.toString());
				headerDone = true;
				// Stops right after the blank line, so the caller treats the rest of this read as
				// body.
				break;
			}
		}
		return pos;
	}

	private void parseHeader(String text)
	{
		String[] lines = text.split("\r?\n");
		// The first line is the status line and is skipped.
		for (int i = 1; i < lines.length; i++)
		{
			int colon = lines[i].indexOf(':');
			// Lines with no colon, or one at the start, have no name and are skipped.
			if (colon <= 0)
				continue;
			// Names are lower-cased so the HEADER_ keys match any case the server sends; a
			// repeated header keeps its last value.
			headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
		}

		String metaIntStr = headers.get(HEADER_METAINT);
		if (metaIntStr != null)
		{
			try
			{
				metaInt = Integer.parseInt(metaIntStr);
			}
			catch (NumberFormatException e)
			{
				// An unparsable icy-metaint means no in-band metadata: the whole body is audio, as
				// it also is for zero or negative values.
				metaInt = 0;
			}
		}
		// So the first block comes metaInt bytes into the body.
		bytesUntilMeta = metaInt;

		String contentType = headers.get(HEADER_CONTENTTYPE);
		// Any content type containing "aac", e.g. audio/aacp, selects ADTS framing; everything
		// else is parsed as MP3.
		isAAC = contentType != null && contentType.toLowerCase().indexOf("aac") >= 0;

		// The receiver gets a copy; getHeaders returns the decoder's own map.
		frameReceiver.onHeaderData(new HashMap<String, String>(headers));
	}

	/**
	 * Key='value'; pairs of an in-band metadata block (zero padded at its end).
	 */
	protected Map<String, String> parseMetaData(byte[] data)
	{
		int len = data.length;
		// Drops the zero padding that fills the block to its 16-byte multiple.
		while (len > 0 && data[len - 1] == 0)
			len--;
		String text = null;
		String encoding = metaDataListener == null ? null : metaDataListener.getCharacterEncoding();
		try
		{
			// An unknown encoding name throws here and the catch decodes with the platform default
			// charset.
			text = new String(data, 0, len, encoding == null || encoding.length() == 0 ? "UTF-8" : encoding);
		}
		catch (Exception e)
		{
			text = new String(data, 0, len);
		}

		Map<String, String> ret = new HashMap<String, String>();
		int pos = 0;
		while (pos < text.length())
		{
			// E.g. "StreamTitle='Song';StreamUrl='x';" gives StreamTitle=Song and StreamUrl=x.
			int eq = text.indexOf("='", pos);
			if (eq < 0)
				break;
			int close = text.indexOf("';", eq + 2);
			// The last pair may lack the ';', then the last quote ends it; a value holding "';" is
			// cut there.
			if (close < 0)
				close = text.lastIndexOf('\'');
			// No usable closing quote: stop and keep the pairs found so far.
			if (close < eq + 2)
				break;
			ret.put(text.substring(pos, eq).trim(), text.substring(eq + 2, close));
			pos = close + 2;
		}
		return ret;
	}

	private void appendAudio(byte[] buf, int offset, int len)
	{
		if (audioLen + len > audioBuf.length)
		{
			// At least doubles so growth stays amortized; larger when one chunk alone needs more.
			byte[] newBuf = new byte[Math.max(audioBuf.length * 2, audioLen + len)];
			System.arraycopy(audioBuf, 0, newBuf, 0, audioLen);
			audioBuf = newBuf;
		}
		System.arraycopy(buf, offset, audioBuf, audioLen, len);
		audioLen += len;
	}

	/**
	 * Hands every complete frame in the audio buffer to the receiver and keeps the rest;
	 * returns the number of frames.
	 */
	private int processAudio()
	{
		int pos = 0;
		int frames = 0;
		while (pos < audioLen)
		{
			// Positive means a frame was handed on, negative skips one byte while hunting for a
			// sync, 0 waits for more data.
			int consumed = isAAC ? nextAACFrame(pos) : nextMP3Frame(pos);
			if (consumed == 0)
				break;
			if (consumed > 0)
				frames++;
			pos += Math.abs(consumed);
		}
		if (pos > 0)
		{
			// Moves the unparsed tail to the front; offsets given to the receiver no longer hold
			// after this.
			System.arraycopy(audioBuf, pos, audioBuf, 0, audioLen - pos);
			audioLen -= pos;
		}
		return frames;
	}

	/**
	 * Size of the frame at pos once handed on, 0 when it is not complete yet, -1 to skip a
	 * byte that is no frame start.
	 */
	private int nextAACFrame(int pos)
	{
		// A whole ADTS header is needed before it can be decoded.
		if (audioLen - pos < AACUtils.ADTS_HEADER_SIZE)
			return 0;
		AACFrame frame = AACUtils.decodeFrame(audioBuf, pos);
		// No header, or a size no larger than the header itself: not a frame start, skip one byte.
		if (frame == null || frame.getSize() <= AACUtils.ADTS_HEADER_SIZE)
			return -1;
		if (pos + frame.getSize() > audioLen)
			return 0;
		// Codec config goes out for the first frame and again whenever rate, channels or profile
		// change.
		if (lastAACConfig == null || lastAACConfig.getRateIndex() != frame.getRateIndex() || lastAACConfig.getChannelIndex() != frame.getChannelIndex() || lastAACConfig.getProfileObjectType() != frame.getProfileObjectType())
		{
			lastAACConfig = frame;
			// The third argument, a timecode, is always 0 here.
			frameReceiver.onCodecConfigAAC(frame, audioBuf, 0);
		}
		frameReceiver.onFrameAAC(frame, audioBuf, pos);
		return frame.getSize();
	}

	private int nextMP3Frame(int pos)
	{
		if (audioLen - pos < 4)
			return 0;
		int b0 = audioBuf[pos] & 0xff;
		int b1 = audioBuf[pos + 1] & 0xff;
		int b2 = audioBuf[pos + 2] & 0xff;
		int b3 = audioBuf[pos + 3] & 0xff;
		// Frame sync: 0xFF, then the top three bits of the next byte set.
		if (b0 != 0xff || (b1 & 0xe0) != 0xe0)
			return -1;

		int version = (b1 >> 3) & 0x03;
		int layer = (b1 >> 1) & 0x03;
		int bitrateIndex = (b2 >> 4) & 0x0f;
		int rateIndex = (b2 >> 2) & 0x03;
		int padding = (b2 >> 1) & 0x01;
		// Rejects reserved or unusable values: version 1, layer 0, bitrate index 0 (free format)
		// and 15, rate index 3.
		if (version == 1 || layer == 0 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3)
			return -1;

		// Layer field 3, 2, 1 means layer I, II, III.
		int layerNum = 4 - layer;	// 1, 2 or 3
		int table = version == 3 ? layerNum - 1 : (layerNum == 1 ? 3 : 4);
		int bitrate = MP3_BITRATES[table][bitrateIndex - 1] * 1000;
		int frequency = MP3_SAMPLERATES[version][rateIndex];
		// 384 for layer I, 576 for layer III of MPEG-2 and 2.5, 1152 otherwise.
		int samplesPerFrame = layerNum == 1 ? 384 : ((layerNum == 3 && version != 3) ? 576 : 1152);
		// E.g. MPEG-1 layer III at 128 kbit/s and 44100 Hz without padding: 144 * 128000 / 44100 =
		// 417 bytes.
		int frameSize = layerNum == 1 ? (12 * bitrate / frequency + padding) * 4 : (samplesPerFrame / 8) * bitrate / frequency + padding;
		// Channel mode 3 is mono; stereo, joint stereo and dual channel count as 2.
		int channels = ((b3 >> 6) & 0x03) == 3 ? 1 : 2;
		// A size under 4 would not even cover its own header.
		if (frameSize < 4)
			return -1;
		if (pos + frameSize > audioLen)
			return 0;

		// Copied, unlike AAC frames, so the receiver may keep it.
		byte[] data = new byte[frameSize];
		System.arraycopy(audioBuf, pos, data, 0, frameSize);
		frameReceiver.onFrameMP3(frequency, samplesPerFrame, channels, data, flvAudioHeader(frequency, channels), new byte[0]);
		return frameSize;
	}

	/**
	 * The FLV audio tag byte of an MP3 frame: format 2 (14 for 8 kHz), rate, 16 bit, channels.
	 */
	protected static byte[] flvAudioHeader(int frequency, int channels)
	{
		// E.g. 44100 Hz stereo gives (2<<4)|(3<<2)|2|1 = 0x2F; 8000 Hz mono gives 0xE2. Rates: 3
		// for 44100 and up, 2 from 22050, 1 from 11025, 0 below.
		int format = frequency == 8000 ? 14 : 2;
		int rate = frequency >= 44100 ? 3 : (frequency >= 22050 ? 2 : (frequency >= 11025 ? 1 : 0));
		return new byte[] {(byte)((format << 4) | (rate << 2) | 0x02 | (channels == 2 ? 1 : 0))};
	}
}
