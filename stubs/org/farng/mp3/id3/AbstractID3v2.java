// Stand-in for jid3lib's ID3v2 tag: the frames of a v2.3/v2.4 tag body; text (T...) frames carry their decoded text.
package org.farng.mp3.id3;

import org.farng.mp3.AbstractMP3FragmentBody;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AbstractID3v2
{
	private List<AbstractID3v2Frame> frames = new ArrayList<AbstractID3v2Frame>();

	public AbstractID3v2(int majorVersion, byte[] body)
	{
		int pos = 0;
		// Only v2.3/v2.4 frame headers are read, so a v2.2 tag is misparsed here, though jid3lib
		// reads it.
		while (pos + 10 <= body.length && body[pos] != 0)
		{
			String id = new String(body, pos, 4, StandardCharsets.ISO_8859_1);
			int size;
			if (majorVersion >= 4)
				size = ((body[pos + 4] & 0x7f) << 21) | ((body[pos + 5] & 0x7f) << 14) | ((body[pos + 6] & 0x7f) << 7) | (body[pos + 7] & 0x7f);
			else
				size = ((body[pos + 4] & 0xff) << 24) | ((body[pos + 5] & 0xff) << 16) | ((body[pos + 6] & 0xff) << 8) | (body[pos + 7] & 0xff);
			pos += 10;
			if (size < 0 || pos + size > body.length)
				break;
			String text = id.startsWith("T") && size > 0 ? decodeText(body, pos, size) : id;
			AbstractMP3FragmentBody frameBody = new AbstractMP3FragmentBody(text);
			frames.add(new AbstractID3v2Frame(id, frameBody));
			pos += size;
		}
	}

	private static String decodeText(byte[] b, int offset, int len)
	{
		Charset cs;
		switch (b[offset])
		{
			case 1: cs = StandardCharsets.UTF_16; break;
			case 2: cs = StandardCharsets.UTF_16BE; break;
			case 3: cs = StandardCharsets.UTF_8; break;
			default: cs = StandardCharsets.ISO_8859_1; break;
		}
		String s = new String(b, offset + 1, len - 1, cs);
		int nul = s.indexOf('\0');
		return nul >= 0 ? s.substring(0, nul) : s;
	}

	public Iterator<AbstractID3v2Frame> iterator()
	{
		return frames.iterator();
	}
}
