package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerTranscoderVODDestinationIndexBase;

public class HTTPStreamerCupertinoTranscoderVODDestinationIndex extends HTTPStreamerTranscoderVODDestinationIndexBase
{
	/**
	 * codecStr starts empty while resolutionStr starts null, so an unset value has two forms.
	 */
	public String codecStr = "";
	public String resolutionStr = null;
	public boolean addAudioOnlyParam = false;
	public boolean addVideoOnlyParam = false;
	public boolean addKeyFrameOnlyParam = false;
}
