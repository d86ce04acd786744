package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;

import java.util.ArrayList;
import java.util.List;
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
	private int trackId = -1;
	private int trackIndex = -1;
	private List<QTEditListEntry> editList = new ArrayList<QTEditListEntry>();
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
	 * The PlayReady encryption info of a sample. The fragments' sample encryption boxes are only
	 * indexed here, not read, so there is none to give.
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader reader, long sample)
	{
		return null;
	}
}
