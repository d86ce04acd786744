package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

/**
 * A timed text provider that hands out captions as WebVTT cues.
 */
public interface ITimedTextProviderWebVTT
{
	public TimedTextRepresentation getTimedTextRepresentation();
	/**
	 * Returns WebVTT cues for one language, limited by start and end.
	 */
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long start, long end);
}
