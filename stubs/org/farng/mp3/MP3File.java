// Stand-in for jid3lib's MP3File: reads the ID3v2 tag (v2.3/v2.4 frames) at the start and the ID3v1 tag at the end of an MP3 file.
package org.farng.mp3;

import com.lanteza.io.IRandomAccessReader;

import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2;

public class MP3File
{
	private AbstractID3v1 id3v1 = null;
	private AbstractID3v2 id3v2 = null;

	/**
	 * writeable is ignored: this stub only reads, while jid3lib can save tags.
	 */
	public MP3File(IRandomAccessReader reader, boolean writeable) throws Exception
	{
		byte[] header = new byte[10];
		reader.seek(0);
		if (read(reader, header) && header[0] == 'I' && header[1] == 'D' && header[2] == '3')
		{
			int size = ((header[6] & 0x7f) << 21) | ((header[7] & 0x7f) << 14) | ((header[8] & 0x7f) << 7) | (header[9] & 0x7f);
			byte[] body = new byte[size];
			if (read(reader, body))
				id3v2 = new AbstractID3v2(header[3], body);
		}
		long length = reader.length();
		if (length >= 128)
		{
			byte[] tail = new byte[128];
			reader.seek(length - 128);
			if (read(reader, tail) && tail[0] == 'T' && tail[1] == 'A' && tail[2] == 'G')
				id3v1 = new AbstractID3v1(tail);
		}
	}

	private static boolean read(IRandomAccessReader reader, byte[] buf) throws Exception
	{
		int pos = 0;
		while (pos < buf.length)
		{
			int n = reader.read(buf, pos, buf.length - pos);
			if (n <= 0)
				return false;
			pos += n;
		}
		return true;
	}

	public boolean hasID3v1Tag()
	{
		return id3v1 != null;
	}

	public AbstractID3v1 getID3v1Tag()
	{
		return id3v1;
	}

	public boolean hasID3v2Tag()
	{
		return id3v2 != null;
	}

	public AbstractID3v2 getID3v2Tag()
	{
		return id3v2;
	}
}
