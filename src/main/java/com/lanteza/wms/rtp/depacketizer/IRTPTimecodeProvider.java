package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Supplies a track's adjusted timecode. RTPDePacketizerVP8 returns -1 while none is ready.
 */
public interface IRTPTimecodeProvider
{
	public long getAdjTimecode(RTPTrack track);
}
