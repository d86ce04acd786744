package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingDataTracks
{
	/**
	 * Supplied by the caller and exposed by getLock, so several calls can run under one hold.
	 */
	private Object lock = null;
	private List<SmoothStreamingDataTrack> tracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addTrack(SmoothStreamingDataTrack track)
	{
		synchronized(lock)
		{
			tracks.add(track);
		}
	}

	public List<SmoothStreamingDataTrack> getTracks()
	{
		synchronized(lock)
		{
			// Returns a copy of the list; the track objects themselves are shared.
			return new ArrayList<SmoothStreamingDataTrack>(tracks);
		}
	}
}
