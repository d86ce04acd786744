// Stand-in for jid3lib's ID3v1 tag: the fields of the 128 byte tag at the end of an MP3 file (v1.1 track number included).
package org.farng.mp3.id3;

import java.nio.charset.StandardCharsets;

public class AbstractID3v1
{
	private byte[] tag;

	public AbstractID3v1(byte[] tag)
	{
		this.tag = tag;
	}

	private String field(int offset, int len)
	{
		int end = offset;
		while (end < offset + len && tag[end] != 0)
			end++;
		return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
	}

	public String getSongTitle()
	{
		return field(3, 30);
	}

	public String getLeadArtist()
	{
		return field(33, 30);
	}

	public String getAlbumTitle()
	{
		return field(63, 30);
	}

	public String getYearReleased()
	{
		return field(93, 4);
	}

	public String getSongComment()
	{
		return field(97, (tag[125] == 0 && tag[126] != 0) ? 28 : 30);
	}

	/** The v1.1 track number, empty for a v1.0 tag. */
	public String getTrackNumberOnAlbum()
	{
		return (tag[125] == 0 && tag[126] != 0) ? Integer.toString(tag[126] & 0xff) : "";
	}

	/** The genre number, empty when none is set (255). */
	public String getSongGenre()
	{
		// jid3lib gives the genre name here, while this stub gives the number.
		int genre = tag[127] & 0xff;
		return genre == 255 ? "" : Integer.toString(genre);
	}
}
