package com.lanteza.wms.dvr;

/** Converts playlist requests given in packet or utc time to the dvr time line of a stream's time map. */
public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		return convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		// A null request, one already in dvr time, or a missing time map comes back as the same
		// object, not a copy.
		if (request == null || request.getTimeScale() == IDvrConstants.DvrTimeScale.DVR_TIME || timeMap == null)
			return request;

		IDvrConstants.DvrTimeScale timeScale = request.getTimeScale();
		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		long start = request.getPlaylistStart();
		// Zero or negative bounds are copied as they are. Only positive times go through toDvr.
		dvrRequest.setPlaylistStart(start <= 0 ? start : timeMap.toDvr(start, timeScale));
		long end = request.getPlaylistEnd();
		dvrRequest.setPlaylistEnd(end <= 0 ? end : timeMap.toDvr(end, timeScale));
		return dvrRequest;
	}
}
