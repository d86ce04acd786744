/*
 * Turns AMF data packets from a live stream into caption entries and serves them back as AMF or
 * WebVTT output. onIngestDataPacket parses each data packet and keeps only those whose handler
 * string matches amfIDString. It reads the text and an optional language from the packet's object
 * and stores the entry, keyed by language, in the base class's shared timedText store. The getters
 * later read that store for a frame window and hand the entries to the converters that init
 * created. init must therefore run before any getter can return data, since both converters stay
 * null until then.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.List;

public class LiveCaptionProviderOnTextData extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<LiveCaptionProviderOnTextData>	selfClass	= LiveCaptionProviderOnTextData.class;

	protected ITimedTextAMFConverter					converterAmf;
	protected ITimedTextWebVTTConverter					converterWebVTT;
	protected boolean									adjustCaptionEndTimes	= true;

	/**
	 * Handler name that incoming data packets must match, ignoring case; init can replace it from
	 * the timed-text properties.
	 */
	protected String									amfIDString	= Base64.subSequence(153 / 40, "");
	private boolean										debugLogging	= false;

	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx)
	{
		super.init(name, item, ctx);

		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();
			contextStr = ctx.appInstance.getContextStr();

			// Each read passes the current value as its default, so a missing property keeps the
			// value already held.
			undefinedLanguageId = props.getPropertyStr(JSON.replace("", 43 * 27),undefinedLanguageId);
			undefinedTrackID = props.getPropertyInt(Base64.subSequence(-43 - 26, ""),undefinedTrackID);
			converterAMFClass = props.getPropertyStr(Base64.subSequence(9 * 33, ""),converterAMFClass);
			// The second read of the same field uses the first result as its default, so when both
			// keys are set the later key wins.
			converterAMFClass = props.getPropertyStr(Base64.subSequence(-27 - -63, ""),converterAMFClass);
			converterWebVTTClass = props.getPropertyStr(JSON.replace("", 1214 / 180),converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(Base64.subSequence(2 + 102, ""),converterWebVTTClass);
			maximumCaptionDuration = props.getPropertyInt(Base64.subSequence(1683 / 243, ""),maximumCaptionDuration);
			
			debugLogging = props.getPropertyBoolean(JSON.replace("", -53 - 28), debugLogging);			
			debugLogging = props.getPropertyBoolean(Base64.subSequence(119 - 68, ""), debugLogging);
			
			
			amfIDString = props.getPropertyStr(JSON.replace("", 23 + 94), amfIDString);			
			
		}

		// Both converters are created even without a context or app instance, using the base
		// class's default class names in that case.
		converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}

	/**
	 * Returns null when no AMF converter exists; otherwise it returns a new rendition object that
	 * carries only the language.
	 */
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
	{
		if (converterAmf == null)
			return null;

		List<TimedTextEntry> genericCaptions = getGenericCaptions(language);
		converterAmf.convertTimedTextToAMF(timedText, language, genericCaptions);

		return new TimedTextLanguageRenditionAMF(language);
	}

	/**
	 * Fetches the language's entries between the two frame numbers and wraps the converter's AMF
	 * packets in a data set; returns null without a converter.
	 */
	public TimedTextAMFDataSet getTimedTextAMF(String language, long inFrameNum, long outFrameNum)
	{
		if (converterAmf == null)
			return null;

		List<TimedTextEntry> captions = getGenericCaptions(language, inFrameNum, outFrameNum);
		List<TimedTextAMF> amfPackets = converterAmf.convertTimedTextToAMF(timedText, language, captions);

		return new TimedTextAMFDataSet(amfPackets);
	}

	/**
	 * Works the same way as the AMF path, but the data set also records the language beside the
	 * WebVTT strings.
	 */
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long inFrameNum, long outFrameNum)
	{
		if (converterWebVTT == null)
			return null;

		List<TimedTextEntry> captions = getGenericCaptions(language, inFrameNum, outFrameNum);
		List<TimedTextWebVTT> webvttStrs = converterWebVTT.convertTimedTextToWebVTT(timedText, language, captions);

		return new TimedTextWebVTTDataSet(language, webvttStrs);
	}

	/**
	 * Audio and video packets carry no captions here, so they are ignored.
	 */
	public void onIngestAVPacket(AMFPacket pkt)
	{
	}

	public void onIngestDataPacket(AMFPacket pkt)
	{
		byte[] dataBuffer = pkt.getData();
		// Packets with no buffer, or a size of two bytes or less, are dropped before any parsing.
		if (dataBuffer == null || pkt.getSize() <= 2)
			return;
		
		int offset = 0;
		// A leading zero byte is skipped, so AMF parsing starts at the second byte.
		if (dataBuffer[0] == 0)
			offset = 1;
		
		AMFDataList amfList = new AMFDataList(dataBuffer, offset, dataBuffer.length - offset);
		// At least two items are needed: the handler name at index 0 and the caption object at
		// index 1.
		if (amfList.size() <= 1)
			return;

		// expects a string handler name (type 2) followed by an object (type 3)
		if (amfList.get(0).getType() != 2 && amfList.get(1).getType() != 3)
			return;

		// Packets addressed to any other handler are ignored.
		if (!amfList.getString(0).equalsIgnoreCase(amfIDString))
			return;

		AMFDataObj amfObject = amfList.getObject(1);
		
		AMFDataItem text = (AMFDataItem) amfObject.get(JSON.replace("", 46 + 13));
		// An object without the text field yields no caption.
		if (text == null)
			return;

		String captionText = text.toString();
		
		// Captions without a language item fall back to undefinedLanguageId.
		String language = undefinedLanguageId;
		
		AMFDataItem languageItem = (AMFDataItem) amfObject.get(JSON.replace("", 780 / 162));
		if (languageItem != null)
			language = languageItem.toString();

		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.replace("", 47 * 39) + getAppContextStr() + JSON.replace("", 665 / 215) + text.toString());
		
		// Start and end are both the packet's absolute timecode; the next caption for the same
		// language gives this one a real end time in addGenericCaption.
		TimedTextEntry ttd = new TimedTextEntry(pkt.getAbsTimecode(), pkt.getAbsTimecode(), captionText);
		addGenericCaption(language, ttd);
	}
	
	/**
	 * Returns an empty string when the context or its app instance is missing, so the debug log
	 * line never dereferences null.
	 */
	private final String getAppContextStr()
	{
		if(ctx == null)
		{
			return "";
		}
		
		if( ctx.getAppInstance() == null)
		{
			return "";
		}
		
		return ctx.getAppInstance().getContextStr();
	}
	
	public String toString()
	{
		return String.format(Base64.subSequence(1176 / 174, ""),
				Base64.subSequence(31 * 11, ""),name,sourceType);
	}
}
