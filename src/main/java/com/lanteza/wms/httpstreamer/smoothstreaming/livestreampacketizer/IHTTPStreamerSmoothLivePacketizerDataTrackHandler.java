package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;

public interface IHTTPStreamerSmoothLivePacketizerDataTrackHandler
{
	SmoothStreamingDataTrack getTrackInfo();
	/**
	 * Returns the track's data payload for the given timecode, as a string.
	 */
	String getTrackData(long timecode);
}
