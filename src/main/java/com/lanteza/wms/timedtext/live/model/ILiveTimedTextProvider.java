package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

/**
 * A provider of the captions of a live stream, fed with the stream's packets.
 */
public interface ILiveTimedTextProvider
{
	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx);
	/**
	 * Whether the provider implements the given interface, for callers that cast to it.
	 */
	public boolean supportsInterface(Class<?> theInterface);
	public String getName();
	public String getSourceType();
	public TimedTextLanguageRendition getLanguageRendition(String language);
	public TimedTextRepresentation getTimedTextRepresentation();
	public int getNumberCaptions(String language);
	public List<String> getExpectedLanguages();
	public void setExpectedLanguages(List<String> expectedLanguages);
	public void purgeCaptions(long minTime);
	/**
	 * Audio/video packets and data packets arrive through separate calls.
	 */
	public void onIngestAVPacket(AMFPacket packet);
	public void onIngestDataPacket(AMFPacket packet);
}
