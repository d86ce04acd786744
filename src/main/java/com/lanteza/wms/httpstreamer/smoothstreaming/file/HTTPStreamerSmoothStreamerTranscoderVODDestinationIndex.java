package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerTranscoderVODDestinationIndexBase;

/**
 * Holds the transcode flags, frame size and codec private data of one destination. All start as
 * false, zero or empty.
 */
public class HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex extends HTTPStreamerTranscoderVODDestinationIndexBase
{
	public boolean isAudioTranscode = false;
	public boolean isVideoTranscode = false;
	public int width = 0;
	public int height = 0;
	public String codecPrivateData = "";
}
