package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A track (trak box): its header, media, user data and edit list, its id and index in the
 * file, and the PlayReady sample encryption boxes of its fragments.
 */
public class QTAtomtrak extends QTAtom
{
	private QTAtomtkhd tkhdAtom = null;
	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	/**
	 * Id and index are -1 until the parser sets them.
	 */
	private int trackId = -1;
	private int trackIndex = -1;
	private List<QTEditListEntry> editList = new ArrayList<QTEditListEntry>();
	/**
	 * Keyed by the first sample each index covers, so floorEntry finds the fragment that holds a
	 * given sample.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();

	public QTAtomtrak(QTAtom atom)
	{
		super(atom);
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public int getTrackId()
	{
		return trackId;
	}

	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	public void addEditListEntry(QTEditListEntry entry)
	{
		editList.add(entry);
	}

	public List<QTEditListEntry> getEditList()
	{
		return editList;
	}

	public String getMinfType()
	{
		return mdiaAtom == null ? null : mdiaAtom.getMinfType();
	}

	private boolean isMinfType(String[] types)
	{
		String minfType = getMinfType();
		// A null media type matches no entry, so a track without mdia is neither audio nor video.
		for (String type : types)
			if (type.equals(minfType))
				return true;
		return false;
	}

	public boolean isAudio()
	{
		return isMinfType(QTAtommoov.MINFTYPES_AUDIO);
	}

	public boolean isVideo()
	{
		return isMinfType(QTAtommoov.MINFTYPES_VIDEO);
	}

	/** The mdhd language: three 5 bit letters (ISO 639-2/T). */
	public String getLanguageStr()
	{
		if (mdiaAtom == null)
			return "";
		int lang = mdiaAtom.getLanguage();
		// 0 and 0x7fff give an empty string. Otherwise each 5 bit field is added to 0x60, e.g.
		// 0x15C7 gives 5, 14, 7, which is "eng".
		if (lang == 0 || lang == 0x7fff)
			return "";
		char[] c = new char[3];
		c[0] = (char)(((lang >> 10) & 0x1f) + 0x60);
		c[1] = (char)(((lang >> 5) & 0x1f) + 0x60);
		c[2] = (char)((lang & 0x1f) + 0x60);
		return new String(c);
	}

	public void addPlayReadyIndex(long startSample, PlayReadySampleIndex index)
	{
		playReadyIndexes.put(Long.valueOf(startSample), index);
	}

	public boolean isPlayReadySampleInfo()
	{
		return !playReadyIndexes.isEmpty();
	}

	/**
	 * The PlayReady encryption of a sample (IV and sub-samples), read from the sample encryption box
	 * of the fragment that holds it; null if no fragment does.
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader reader, long sample)
	{
		// Null for a sample that comes before the first indexed fragment.
		Map.Entry<Long, PlayReadySampleIndex> entry = playReadyIndexes.floorEntry(Long.valueOf(sample));
		if (entry == null || reader == null)
			return null;
		PlayReadySampleIndex index = entry.getValue();
		// An IV size of 0 falls back to 8 bytes.
		int ivSize = index.getIvSize() > 0 ? index.getIvSize() : 8;
		// Flag 0x02: every sample entry carries a sub-sample list.
		boolean hasSubSamples = (index.getFlags() & 0x02) != 0;
		byte[] box = new byte[index.getSize()];
		reader.seek(index.getFilePos());
		// A short read returns null instead of parsing a partial box.
		if (reader.read(box, 0, box.length) < box.length)
			return null;
		int pos = 0;
		// Entries vary in length, so the walk starts at the fragment's first sample. Each entry is
		// an IV, then optionally a 16 bit count and count 6 byte pairs (16 bit clear, 32 bit
		// encrypted).
		for (long s = entry.getKey().longValue(); s <= sample; s++)
		{
			// Every bounds check returns null on a truncated box instead of throwing.
			if (pos + ivSize > box.length)
				return null;
			byte[] iv = Arrays.copyOfRange(box, pos, pos + ivSize);
			pos += ivSize;
			PlayReadySubSampleInfo[] subSamples = null;
			if (hasSubSamples)
			{
				if (pos + 2 > box.length)
					return null;
				int count = ((box[pos] & 0xff) << 8) | (box[pos + 1] & 0xff);
				pos += 2;
				if (pos + count * 6 > box.length)
					return null;
				subSamples = new PlayReadySubSampleInfo[count];
				for (int i = 0; i < count; i++)
				{
					int clear = ((box[pos] & 0xff) << 8) | (box[pos + 1] & 0xff);
					int encrypted = ((box[pos + 2] & 0xff) << 24) | ((box[pos + 3] & 0xff) << 16) | ((box[pos + 4] & 0xff) << 8) | (box[pos + 5] & 0xff);
					subSamples[i] = new PlayReadySubSampleInfo(clear, encrypted);
					pos += 6;
				}
			}
			if (s == sample)
			{
				PlayReadySampleInfo info = new PlayReadySampleInfo();
				info.setIv(iv);
				info.setSubSamples(subSamples);
				return info;
			}
		}
		return null;
	}
}
