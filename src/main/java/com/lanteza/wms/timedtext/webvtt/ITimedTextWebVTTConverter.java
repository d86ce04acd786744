package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

/**
 * Converts generic caption entries to WebVTT cues.
 */
public interface ITimedTextWebVTTConverter
{
	/**
	 * Gives the converter the context it works in before any conversion.
	 */
	public void init(ITimedTextContext ctx);
	/**
	 * Converts the entries for one language of the representation into WebVTT cues.
	 */
	public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation representation, String languageID, List<TimedTextEntry> entries);
}
