/*
 * Represents the movie atom: its tracks are kept both in an ordered list and in a map by track id,
 * filled separately by addTrak and putTrack, alongside the user-data atom and PlayReady media
 * info. Tracks are classified by minf type against the audio, video and data lists; counting and
 * lookup scan the list in order and skip null entries. The typed getters also check the track's
 * sample-table atom for a valid format and return null when that check fails.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
	/**
	 * Minf type values that classify a track; the data kind accepts either of two values.
	 */
	public static final String[] MINFTYPES_AUDIO = new String[] {JSON.replace("", 153)};
	public static final String[] MINFTYPES_VIDEO = new String[] {Base64.subSequence(6, "")};
	public static final String[] MINFTYPES_DATA = new String[] {JSON.replace("mimb", 3), Base64.subSequence(-84, "")};
	
	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
	QTAtomudta udtaAtom = null;
	PlayReadyMediaInfo playReadyInfo = null;
	
	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}
	
	public QTAtommoov(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public void putTrack(int trackId, QTAtomtrak trackAtom)
	{
		tracksById.put(Integer.valueOf(trackId), trackAtom);
	}
	
	public QTAtomtrak getTrackById(int trackId)
	{
		QTAtomtrak ret = tracksById.get(Integer.valueOf(trackId));
		return ret;
	}

	public void addTrak(QTAtomtrak trackAtom)
	{
		tracks.add(trackAtom);
	}

	/**
	 * Removes from the ordered list only; tracksById keeps the track if it was put there.
	 */
	public QTAtomtrak removeTrak(int trackIndex)
	{
		return tracks.remove(trackIndex);
	}

	/**
	 * An index at or past the end gives null; a negative index goes to the list, which throws.
	 */
	public QTAtomtrak getTrak(int trackIndex)
	{
		if (trackIndex < tracks.size())
			return tracks.get(trackIndex);
		return null;
	}

	public int getTrakCount()
	{
		return tracks.size();
	}

	public QTAtomudta getUdtaAtom() 
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom) 
	{
		this.udtaAtom = udtaAtom;
	}

	/**
	 * Returns the trackIdx-th match, counting from 0. If fewer tracks match, the last match is
	 * returned, and null only when none match; for example with tracks [video, audio, video] and
	 * trackIdx 5, the second video track comes back.
	 */
	public QTAtomtrak getTrackByMinf(String[] typeList, int trackIdx)
	{
		QTAtomtrak ret = null;
		Set<String> typeSet = new HashSet<String>();
		for(int i=0; i<typeList.length; i++)
		{
			typeSet.add(typeList[i]);
		}
		int idx = 0;
		for(QTAtomtrak trak : tracks)
		{
			if (trak == null)
				continue;
			if (typeSet.contains(trak.getMinfType()))
			{
				ret = trak;
				if (trackIdx == idx)
					break;
				idx++;
			}
		}
		return ret;
	}

	public int getTrackCountByMinf(String[] typeList)
	{
		int ret = 0;
		Set<String> typeSet = new HashSet<String>();
		for(int i=0; i<typeList.length; i++)
		{
			typeSet.add(typeList[i]);
		}
		for(QTAtomtrak trak : tracks)
		{
			if (trak == null)
				continue;
			if (typeSet.contains(trak.getMinfType()))
				ret++;
		}
		return ret;
	}

	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}

	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}

	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}

	/**
	 * Returns an empty string when no audio track matches or its sample table fails the audio
	 * format check.
	 */
	public String getAudioTrackLanguage(int trackIdx)
	{
		QTAtomtrak trakInfo = getTrackByMinf(MINFTYPES_AUDIO, trackIdx);
		// Any exception along mdia, minf, stbl is swallowed: with no track the null stbl throws
		// and trakInfo stays null, while a track with a null link in that chain is kept without
		// the format check.
		try
		{
			QTAtomstbl stblAtom = (trakInfo == null ? null : trakInfo.getMdiaAtom().getMinfAtom().getStblAtom());
			if (!stblAtom.isValidAudioFormat())
				trakInfo = null;
		}
		catch(Exception e) {}
		return trakInfo == null ? "" : trakInfo.getLanguageStr();
	}

	/**
	 * Same lookup and check as the audio variant, using the data type list and the data format
	 * check.
	 */
	public String getDataTrackLanguage(int trackIdx)
	{
		QTAtomtrak trakInfo = getTrackByMinf(MINFTYPES_DATA, trackIdx);
		try
		{
			QTAtomstbl stblAtom = (trakInfo == null ? null : trakInfo.getMdiaAtom().getMinfAtom().getStblAtom());
			if (!stblAtom.isValidDataFormat())
				trakInfo = null;
		}
		catch(Exception e) {}
		return trakInfo == null ? "" : trakInfo.getLanguageStr();
	}
	
	/**
	 * Same pattern, returning the track itself; null means no match or a failed video format
	 * check.
	 */
	public QTAtomtrak getVideoTrack(int trackIdx)
	{
		QTAtomtrak trakInfo = getTrackByMinf(MINFTYPES_VIDEO, trackIdx);
		try
		{
			QTAtomstbl stblAtom = (trakInfo == null ? null : trakInfo.getMdiaAtom().getMinfAtom().getStblAtom());
			if (!stblAtom.isValidVideoFormat())
				trakInfo = null;
		}
		catch(Exception e) {}
		return trakInfo;
	}

	/**
	 * As getVideoTrack, using the audio type list and the audio format check.
	 */
	public QTAtomtrak getAudioTrack(int trackIdx)
	{
		QTAtomtrak trakInfo = getTrackByMinf(MINFTYPES_AUDIO, trackIdx);
		try
		{
			QTAtomstbl stblAtom = (trakInfo == null ? null : trakInfo.getMdiaAtom().getMinfAtom().getStblAtom());
			if (!stblAtom.isValidAudioFormat())
				trakInfo = null;
		}
		catch(Exception e) {}
		return trakInfo;
	}

	/**
	 * As getVideoTrack, using the data type list and the data format check.
	 */
	public QTAtomtrak getDataTrack(int trackIdx)
	{
		QTAtomtrak trakInfo = getTrackByMinf(MINFTYPES_DATA, trackIdx);
		try
		{
			QTAtomstbl stblAtom = (trakInfo == null ? null : trakInfo.getMdiaAtom().getMinfAtom().getStblAtom());
			if (!stblAtom.isValidDataFormat())
				trakInfo = null;
		}
		catch(Exception e) {}
		return trakInfo;
	}

	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo)
	{
		this.playReadyInfo = playReadyInfo;
	}

}
