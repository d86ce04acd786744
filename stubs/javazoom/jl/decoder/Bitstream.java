// Stand-in for the changed jlayer (javazoom) Bitstream: walks the MPEG audio frames of a random access reader (skips ID3v2, sees ID3v1).
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class Bitstream
{
	/** Size of the current frame's body (after the 4 header bytes). */
	public int framesize = 0;
	/** The current frame's body. */
	public byte[] frame_bytes = new byte[4096];

	private IRandomAccessReader reader;
	private long headerPos = 0;
	private int tailSize = 0;
	private boolean first = true;
	private final byte[] hdr = new byte[4];

	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
		seek(0);
		byte[] id3 = new byte[10];
		if (readFully(id3, 10) && id3[0] == 'I' && id3[1] == 'D' && id3[2] == '3')
		{
			int size = ((id3[6] & 0x7f) << 21) | ((id3[7] & 0x7f) << 14) | ((id3[8] & 0x7f) << 7) | (id3[9] & 0x7f);
			headerPos = 10 + size + (((id3[5] & 0x10) != 0) ? 10 : 0);
		}
		long length = length();
		if (length >= 128)
		{
			byte[] tag = new byte[3];
			seek(length - 128);
			if (readFully(tag, 3) && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
				tailSize = 128;
		}
		seek(headerPos);
	}

	/** Offset of the first frame (the ID3v2 tag's size). */
	public long header_pos()
	{
		return headerPos;
	}

	/** Bytes of the ID3v1 tag at the end, 0 if there is none. */
	public int tail_size()
	{
		return tailSize;
	}

	public void rewind()
	{
		seek(headerPos);
		first = true;
		framesize = 0;
	}

	/** Reads the next frame (header and body); null at the end. */
	public Header readFrame()
	{
		long end = length() - tailSize;
		MP3HeaderData sync = new MP3HeaderData();
		while (position() + 4 <= end)
		{
			long pos = position();
			if (!readFully(hdr, 4))
				return null;
			int word = MP3BufferedDecoder.syncHeader((byte)MP3BufferedDecoder.INITIAL_SYNC, hdr, sync);
			if (word != 0)
			{
				Header header = new Header();
				MP3BufferedDecoder.decodeHeader(word, MP3BufferedDecoder.INITIAL_SYNC, header.data);
				int size = MP3BufferedDecoder.calculateFrameSize(header.data);
				if (size > 0 && pos + 4 + size <= end)
				{
					header.headerWord = word;
					framesize = size;
					if (frame_bytes.length < framesize)
						frame_bytes = new byte[framesize];
					if (!readFully(frame_bytes, framesize))
						return null;
					if (first)
						findVBRHeader(header);
					first = false;
					return header;
				}
			}
			seek(pos + 1);
		}
		return null;
	}

	private void findVBRHeader(Header header)
	{
		for (int i = 0; i + 12 <= framesize; i++)
		{
			byte b = frame_bytes[i];
			if ((b == 'X' && frame_bytes[i + 1] == 'i' && frame_bytes[i + 2] == 'n' && frame_bytes[i + 3] == 'g') ||
				(b == 'I' && frame_bytes[i + 1] == 'n' && frame_bytes[i + 2] == 'f' && frame_bytes[i + 3] == 'o'))
			{
				header.vbr = b == 'X';
				if ((frame_bytes[i + 7] & 0x01) != 0)
					header.vbrFrames = ((frame_bytes[i + 8] & 0xff) << 24) | ((frame_bytes[i + 9] & 0xff) << 16) | ((frame_bytes[i + 10] & 0xff) << 8) | (frame_bytes[i + 11] & 0xff);
				return;
			}
			if (b == 'V' && frame_bytes[i + 1] == 'B' && frame_bytes[i + 2] == 'R' && frame_bytes[i + 3] == 'I' && i + 18 <= framesize)
			{
				header.vbr = true;
				header.vbrFrames = ((frame_bytes[i + 14] & 0xff) << 24) | ((frame_bytes[i + 15] & 0xff) << 16) | ((frame_bytes[i + 16] & 0xff) << 8) | (frame_bytes[i + 17] & 0xff);
				return;
			}
		}
	}

	public void closeFrame()
	{
		framesize = 0;
	}

	public void close()
	{
	}

	private boolean readFully(byte[] buf, int len)
	{
		try
		{
			int pos = 0;
			while (pos < len)
			{
				int n = reader.read(buf, pos, len - pos);
				if (n <= 0)
					return false;
				pos += n;
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private void seek(long pos)
	{
		try
		{
			reader.seek(pos);
		}
		catch (Exception e)
		{
		}
	}

	private long position()
	{
		try
		{
			return reader.getFilePointer();
		}
		catch (Exception e)
		{
			return Long.MAX_VALUE - 8;
		}
	}

	private long length()
	{
		try
		{
			return reader.length();
		}
		catch (Exception e)
		{
			return 0;
		}
	}
}
