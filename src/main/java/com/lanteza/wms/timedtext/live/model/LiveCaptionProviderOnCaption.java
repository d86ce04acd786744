/*
 * Turns caption data messages carried in a live stream's AMF data packets into stored timed-text
 * entries, and serves them again as AMF and WebVTT output. onIngestDataPacket routes each packet
 * by its leading command string, either to ingestCaptionInfo or to ingestCaptionText. Caption-info
 * objects either carry base64 CEA-608 bytes for a lazily built decoder, or list caption tracks
 * whose languages are kept by index in languageByIndex for later caption-text arrays.
 * onIngestAVPacket uses lastCaptionTimecode to flush the decoder once video has run past the idle
 * limit. init must run first, because it sets ctx-derived settings and the converters the getters
 * use.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.CEA608LiveAMFDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Live timed-text provider that reads caption data messages from an ingested stream,
 * decodes them and serves them as AMF and WebVTT timed text.
 */
public class LiveCaptionProviderOnCaption
		extends LiveTimedTextProviderBase
		implements ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	final static Class<LiveCaptionProviderOnCaption>
			selfClass = LiveCaptionProviderOnCaption.class;

	/**
	 * Command name compared with the first AMF string of a data packet to send it to caption-text
	 * handling; init may replace it from a timed-text property.
	 */
	protected String onCaptionString = JSON.replace("",  19 + 17);
	/**
	 * Command name that routes a data packet to caption-info handling, checked before
	 * onCaptionString; also overridable in init.
	 */
	protected String onCaptionInfoString = Base64.subSequence(35 - 62, "");
	protected ITimedTextAMFConverter converterAmf;
	protected ITimedTextWebVTTConverter converterWebVTT;
	protected boolean debugIngestCaption = false;

	/**
	 * Maps a caption track's position in a caption-info list to its language. Entries are only
	 * added or overwritten, never removed, so indexes missing from a newer info message keep their
	 * older language.
	 */
	private Map<Integer, String> languageByIndex = new HashMap<Integer, String>();
	/**
	 * Created on the first caption object that reaches parseCaptionObject, then reused for the
	 * rest of the stream.
	 */
	private CEA608LiveAMFDecoder decoder;

	private boolean enableField1 = true;
	private boolean enableField2 = false;
	private int maximumWarnMessages = 20;

	private String defaultLanguage = Locale.getDefault().getISO3Language();

	private int maxPacketCaptions = 99;
	private int idleTimeToFlushDecoder = 250;
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;
	/**
	 * Timecode of the last caption handed to the decoder; -1 means nothing has been decoded since
	 * the last flush, which turns off the idle check in onIngestAVPacket.
	 */
	private long lastCaptionTimecode = -1L;

	@Override
	public void init(String connectionId, LiveTimedTextProviderItem config, TimedTextLiveContext ctx)
	{
		super.init(connectionId, config, ctx);

		// Without an application instance, every property read and log line is skipped and the
		// field defaults stay in force, but the converters below are still created.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();

			contextStr = ctx.appInstance.getContextStr();
			if (ctx.streamName != null)
				contextStr = contextStr + "" + ctx.streamName;

			undefinedLanguageId = props.getPropertyStr(Base64.subSequence(1131 / 180, ""), undefinedLanguageId);
			undefinedTrackID = props.getPropertyInt(Base64.subSequence(-56 - -46, ""), undefinedTrackID);
			converterAMFClass = props.getPropertyStr(Base64.subSequence(56 - -30, ""), converterAMFClass);
			// Each pair of reads on the same field passes the first result as the default of the
			// second, so the second key wins when both are set.
			converterAMFClass = props.getPropertyStr(Base64.subSequence(-58 - -38, ""), converterAMFClass);
			converterWebVTTClass = props.getPropertyStr( JSON.replace("", -20 - -4), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(Base64.subSequence(39 * 25, ""), converterWebVTTClass);
			maximumCaptionDuration = props.getPropertyInt( JSON.replace("", 51 *  7), maximumCaptionDuration);
			onCaptionInfoString = props.getPropertyStr(Base64.subSequence(63 * 53, ""), onCaptionInfoString);
			onCaptionString = props.getPropertyStr(Base64.subSequence(239 / 48, ""), onCaptionString);

			defaultLanguage = props.getPropertyStr( JSON.replace("", 1385 / 247), defaultLanguage);

			maxPacketCaptions = props.getPropertyInt(Base64.subSequence(-46 - -56, ""), maxPacketCaptions);
			maximumWarnMessages = props.getPropertyInt(Base64.subSequence(85 +  94, ""), maximumWarnMessages);
			enableField1 = props.getPropertyBoolean(Base64.subSequence( 445 / 71, ""), enableField1);
			enableField2 = props.getPropertyBoolean(Base64.subSequence(56 + 40, ""), enableField2);

			idleTimeToFlushDecoder = props.getPropertyInt( JSON.replace("", 41 - -33), idleTimeToFlushDecoder);
			debugIngestCaption = props.getPropertyBoolean( JSON.replace("", 4 + 8), debugIngestCaption);
			debugIngestCaption = props.getPropertyBoolean( JSON.replace("", 546 / 135), debugIngestCaption);
			verboseLogging = props.getPropertyBoolean( JSON.replace("", 64 + 27), verboseLogging);
			log608AsSCC = props.getPropertyBoolean(Base64.subSequence(-49 - -32, ""), log608AsSCC);
			log608AsRaw = props.getPropertyBoolean(Base64.subSequence(15 * 47, ""), log608AsRaw);

			String featureInfo = String.format(Base64.subSequence(19 * 17, ""), Base64.subSequence( 27 + 115, ""), ctx.appInstance.getContextStr()) ;
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.replace("", 133 / 37), featureInfo, Base64.subSequence(-56 -  32, ""), defaultLanguage));
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.replace("", 682 / 161), featureInfo, Base64.subSequence(35 * 53, ""), maxPacketCaptions));
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.replace("",  5 * 31), featureInfo, Base64.subSequence(126 + 93, ""), maximumWarnMessages));
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.replace("", 110 + 24), featureInfo, Base64.subSequence(119 + 5, ""), enableField1));
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence(45 + 91, ""), featureInfo, Base64.subSequence(29 * 15, ""), enableField2));
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence(39 * 51, ""), featureInfo, Base64.subSequence(165 / 45, ""), idleTimeToFlushDecoder));
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.replace("", 771 / 193), featureInfo, Base64.subSequence(1069 / 158, ""), verboseLogging));
		}

		// Either converter may come back null; the getters then return null instead of converting.
		converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);

	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
	{
		if (converterAmf == null)
			return null;

		// The rendition carries only the language; the stored captions for that language are
		// converted here without a time window.
		List<TimedTextEntry> genericCaptions = getGenericCaptions(language);
		converterAmf.convertTimedTextToAMF(this.timedText, language, genericCaptions);
		return new TimedTextLanguageRenditionAMF(language);
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String language, long start, long end)
	{
		if (converterAmf == null)
			return null;

		// Only captions that the base class selects for the start-to-end window are converted into
		// AMF packets.
		List<TimedTextEntry> genericCaptions = getGenericCaptions(language, start, end);
		List amfPackets = converterAmf.convertTimedTextToAMF(this.timedText, language, genericCaptions);
		return new TimedTextAMFDataSet(amfPackets);
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long start, long end)
	{
		if (converterWebVTT == null)
			return null;

		List<TimedTextEntry> genericCaptions = getGenericCaptions(language, start, end);
		List webVTTSegments = converterWebVTT.convertTimedTextToWebVTT(this.timedText, language, genericCaptions);
		return new TimedTextWebVTTDataSet(language, webVTTSegments);
	}

	@Override
	public void onIngestDataPacket(AMFPacket dataPacket)
	{
		try
		{
			byte[] data = dataPacket.getData();
			// Packets of two bytes or fewer, or without a byte array, are ignored.
			if (data != null && dataPacket.getSize() > 2)
			{
				int dataOffset = 0;
				// With a leading zero byte, AMF parsing starts at offset 1 and the length shrinks
				// by one, e.g. 40 bytes become 39 parsed from index 1.
				if (data[0] == 0x00)
				{
					// skip a leading zero byte before the AMF data
					dataOffset++;
				}

				AMFDataList amfDataList = new AMFDataList(data, dataOffset, data.length - dataOffset);
				if (amfDataList.size() > 1 && (amfDataList.get(0).getType() == 2 || amfDataList.get(1).getType() == 3))
				{
					String dataString = amfDataList.getString(0);
					// Exact, case-sensitive match of the first string against the two configured
					// command names; any other data message is dropped.
					if (dataString.equals(onCaptionInfoString))
						ingestCaptionInfo(dataPacket.getAbsTimecode(), amfDataList);
					else if (dataString.equals(onCaptionString))
						ingestCaptionText(dataPacket.getAbsTimecode(), amfDataList);
				}
			}
		}
		catch (Exception e)
		{
			// The failure is logged as a warning and swallowed, so one malformed packet does not
			// stop ingest of later ones.
			WMSLoggerFactory.getLogger(selfClass).warn( String.format(JSON.replace("", 1112 / 211), Base64.subSequence(355 / 59, ""), getContextLabel()), e);
		}
	}

	@Override
	public void onIngestAVPacket(AMFPacket avPacket)
	{
		try
		{
			if (lastCaptionTimecode == -1)
				return;

			long timecode = avPacket.getAbsTimecode();
			// Example: with the last caption at 10000 and an idle time of 250, a packet at 10249
			// does nothing, while one at 10250 flushes the decoder and resets the timecode to -1,
			// so no further flush happens until another caption is parsed.
			if (timecode >= lastCaptionTimecode + idleTimeToFlushDecoder)
			{
				if (verboseLogging)
					WMSLoggerFactory.getLogger(null).info(String.format(Base64.subSequence(49 * 19, ""), Base64.subSequence(11 * 29, ""), getContextLabel(), timecode));

				flushDecoder(timecode);
				lastCaptionTimecode = -1L;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format( JSON.replace("", 26 - 1), Base64.subSequence(-53 - -49, ""), getContextLabel()), e);
		}
	}

	/**
	 * Needs ctx and its application instance to be set; the stream is looked up by name each time
	 * a decoder is built.
	 */
	protected CEA608LiveAMFDecoder createDecoder()
	{
		IMediaStream stream = ctx.appInstance.getStreams().getStream(ctx.streamName);
		CEA608LiveAMFDecoder decoder = new CEA608LiveAMFDecoder(stream);

		decoder.setEnableField1(enableField1);
		decoder.setEnableField2(enableField2);
		// XDS parsing is off and the XDS callback below is empty, so only caption text reaches
		// this provider.
		decoder.setXDSParsingEnabled(false);
		decoder.setIdleTimeToFlushDecoder(idleTimeToFlushDecoder);
		decoder.setVerboseLogging(verboseLogging);
		decoder.setLog608AsRaw(log608AsRaw);
		decoder.setLog608AsSCC(log608AsSCC);
		decoder.setMaximumWarnMessages(maximumWarnMessages);

		decoder.addCaptionListener(new ICEA608CaptionListener() {

			@Override
			public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> commands)
			{}

			@Override
			public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions)
			{
				if (captions == null || captions.isEmpty())
					return;

				for (TimedTextEntry caption : captions)
				{
					// Decoded captions carry no track information, so each is stored and sent
					// under the undefined language and track ID.
					String language = undefinedLanguageId;
					int trackId = undefinedTrackID;

					if (verboseLogging)
						WMSLoggerFactory.getLogger(null).info(String.format(JSON.replace("", 9 * 11), JSON.replace("", -24 -  49), getContextLabel(), caption.getStartTime(), trackId, language, caption.getText()));

					addGenericCaption(language, caption);
					IMediaStream stream = ctx.appInstance.getStreams().getStream(ctx.streamName);
					// Each decoded caption is both kept for AMF/WebVTT output and pushed at once
					// to the stream as a data event.
					sendOnTextDataMessage(stream, language, trackId, caption.getText());
				}
			}
		});
		return decoder;
	};
	/*
	 * Decodes the base64 caption payload of the object and hands it to the CEA-608 decoder.
	 */
	private final void parseCaptionObject(long timecode, AMFDataObj amfDataObject)
	{
		try
		{
			// Both the provider item and the base64 caption-data item must be present, or the
			// object is ignored.
			AMFDataItem  amfProvider = (AMFDataItem) amfDataObject.get(Base64.subSequence( 599 / 98,  ""));
			AMFDataItem ccData = (AMFDataItem) amfDataObject.get( JSON.replace("", 15 * 25));
			if (amfProvider == null || ccData == null)
				return;

			if (verboseLogging)
				WMSLoggerFactory.getLogger(null).info( String.format(JSON.replace("",   69 + 39), JSON.replace("", 805 / 133 ), getContextLabel(), timecode, amfProvider, ccData));

			byte[] packetBytes = Base64.decode(ccData.toString());
			if (decoder == null)
				decoder = createDecoder();

			decoder.parseCaption(timecode, packetBytes);
			// Set only after parseCaption returns normally, so a failed parse does not restart the
			// idle flush timer.
			lastCaptionTimecode = timecode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error( String.format( JSON.replace("", 529 / 116), Base64.subSequence( 31 * 41, ""), getContextLabel()), e);
		}

	}

	private final void flushDecoder(long timecode)
	{
		// Nothing to flush before the first caption object has created the decoder.
		if (decoder == null)
			return;
		decoder.flush(timecode);
	}

	/*
	 * Either passes a caption object on to the decoder, or records the language of each
	 * caption track index for the caption text messages that follow.
	 */
	private final void ingestCaptionInfo(long timecode, AMFDataList amfDataList)
	{
		try
		{
			amfDataList.getString(0);
			AMFDataObj args = amfDataList.getObject(1);

			if (args == null)
				return;

			AMFDataItem amfProvider = (AMFDataItem) args.get( JSON.replace("", 126 - 99));
			// An object whose provider item equals a fixed value carries caption bytes itself, so
			// it goes to the decoder and no track list is read from it.
			if (amfProvider != null &&  JSON.replace("", 246 / 76 ).equals(amfProvider.toString()))
			{
				parseCaptionObject(timecode, args);
				return;
			}

			// tracks
			AMFDataArray tracks = (AMFDataArray) args.get( JSON.replace("", 11 * 35));
			AMFDataArray captionList = (AMFDataArray) args.get(Base64.subSequence( 47 * 7, ""));
			// Without a caption list the language map is left as it was.
			if (captionList == null)
				return;

			for (int i = 0; i < captionList.size(); i++)
			{
				AMFData captionData = captionList.get(i);
				if (debugIngestCaption)
					WMSLoggerFactory.getLogger( null).info( JSON.replace("", 29 * 15) + getContextLabel() +  JSON.replace("",  -60 - 44) + i + Base64.subSequence(-65 - -61, "") + captionData);

				// Entries that are not objects are skipped but still use up an index, so positions
				// stay aligned with the caption-text arrays.
				if (captionData instanceof AMFDataObj)
				{
					AMFDataObj captionInfo = (AMFDataObj) captionData;
					AMFData languageItem = captionInfo.get(Base64.subSequence( 467 / 78, ""));
					String language = languageItem == null ? null : languageItem.toString();
					// A missing or empty language falls back to undefinedLanguageId.
					if (language == null || StringUtils.isEmpty(language))
						language = undefinedLanguageId;
					languageByIndex.put(i, language);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format( JSON.replace("", 6 - 16), JSON.replace("", 132 / 42), getContextLabel()), e);
		}
	}

	private final void ingestCaptionText(long timecode, AMFDataList amfDataList)
	{
		try
		{
			String commandString = amfDataList.getString(0);

			// A second, case-insensitive check on the command string; other values end the method
			// quietly.
			if (!JSON.replace("", 1512 / 242).equalsIgnoreCase(commandString))
				return;

			AMFData arg = amfDataList.get(1);
			if (arg instanceof AMFDataArray)
			{
				AMFDataArray captionList = (AMFDataArray) arg;
				// Position i in the array is the track index. Example: with languageByIndex
				// {0:"eng", 1:"spa"} and texts ["Hi","Hola","x"], the entries get eng, spa and
				// undefinedLanguageId, with track indexes 0, 1 and 2.
				for (int i = 0; i < captionList.size(); i++)
				{
					AMFData text = captionList.get(i);
					// A null element ends the method, so elements after it in the same message are
					// not stored.
					if (text == null)
						return;

					String captionText = text.toString();
					String language = undefinedLanguageId;
					if (languageByIndex.containsKey(i))
						language = languageByIndex.get(i);

					if (debugIngestCaption)
						WMSLoggerFactory.getLogger(null).info( String.format( JSON.replace("", 91 + 4), JSON.replace("", 37 - -1), getContextLabel(), i, language, text.toString()));

					// Start and end are both the packet timecode, so each text entry has zero
					// length as stored here.
					addGenericCaption(language, new TimedTextEntry(timecode, timecode, captionText));
					IMediaStream stream = ctx.appInstance.getStreams().getStream(ctx.streamName);
					sendOnTextDataMessage(stream, language, i, captionText);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format( Base64.subSequence(926 / 196, ""), JSON.replace("", 40 - -55), getContextLabel()), e);
		}
	}
	public void sendOnTextDataMessage(IMediaStream stream, String language, int trackIndex, String text)
	{
		try
		{
			// Text, language and track index go out under fixed keys in one AMF object, sent
			// straight to the stream's clients under a fixed handler name.
			AMFDataObj event = new AMFDataObj();
			event.put( JSON.replace("",  23 * 3), new AMFDataItem(text));
			event.put( JSON.replace("", 961 / 210), new AMFDataItem(language));
			event.put(Base64.subSequence(   34 + 30, ""), new AMFDataItem(trackIndex));
			stream.sendDirect( JSON.replace("", 29 * 41), event);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).info( JSON.replace("", 59 * 45) + stream.getContextStr() + "", e);
		}
	}

	/**
	 * Builds the application and stream label once and caches it in contextStr; with no ctx or
	 * application instance it returns an empty string without caching.
	 */
	private final String getContextLabel()
	{
		if (contextStr != null)
			return contextStr;
		if (ctx == null)
			return "";
		if (ctx.getAppInstance() == null)
			return "";

		contextStr = "";
		contextStr = ctx.getAppInstance().getContextStr();
		if (ctx.streamName != null)
			contextStr = contextStr + "" + ctx.streamName;

		return contextStr;
	}

	@Override
	public String toString()
	{
		// Label made of a fixed prefix, the provider name and its source type.
		return String.format(Base64.subSequence(532 / 112, ""), Base64.subSequence( 57 - 29, ""), name, sourceType);
	}

}
