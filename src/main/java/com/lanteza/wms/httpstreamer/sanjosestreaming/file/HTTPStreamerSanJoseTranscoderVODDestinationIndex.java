package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerTranscoderVODDestinationIndexBase;

/**
 * Plain public settings, all zero or false until the caller assigns them.
 */
public class HTTPStreamerSanJoseTranscoderVODDestinationIndex extends HTTPStreamerTranscoderVODDestinationIndexBase
{
	public boolean isAudioTranscode = false;
	public boolean isVideoTranscode = false;
	public int width = 0;
	public int height = 0;
	public int profile = 0;
	public int level = 0;
	public double frameRate = 0.0;
}
