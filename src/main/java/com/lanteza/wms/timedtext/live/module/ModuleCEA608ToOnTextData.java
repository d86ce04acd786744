/*
 * Decodes CEA-608 closed captions carried in each live stream and rebroadcasts each non-null
 * caption entry on that same stream as a data message for subscribed clients. When the application
 * starts, onAppStart resolves the decoder settings into module fields. Later, onStreamCreate
 * builds a fresh decoder per stream through createDecoder, which copies those fields in, and
 * attaches a new ClosedCaptionStreamHandler. The decoder hands batches of entries to
 * onCaptionsAdded, and sendTextDataMessage wraps each text in an AMF object and flushes it out to
 * clients. Because createDecoder reads the fields at stream creation, settings apply only to
 * streams created after onAppStart has run.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

public class ModuleCEA608ToOnTextData extends ModuleBase
{
	/**
	 * Holds one caption's text, already normalised by the handler, so that sendTextDataMessage
	 * receives a single value to put in the outgoing AMF object.
	 */
	class OnTextData
	{
		String text = "";
		
		public OnTextData(String txt)
		{
			text = txt;
		}
	}
	
	//
	// this is a callback handler that will be called with the captions decoded from the stream
	//
	class ClosedCaptionStreamHandler implements ICEA608CaptionListener
	{
		/**
		 * Language and track go out with every caption; they start at the JVM default locale's
		 * three-letter language code and 99, and change only through the setters below.
		 */
		private boolean logCaption = false;
		private String languageID = Locale.getDefault().getISO3Language();
		private int trackNumber=99;

		@Override
		public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions)
		{
			// The try covers the whole batch, so an exception while reading an entry or its stream
			// ends the loop and drops the rest of that batch; failures inside sendTextDataMessage
			// are caught there and do not stop the loop.
			try
			{
				for(TimedTextEntry item: captions)
				{
					// Null entries in the batch are skipped rather than sent.
					if (item == null)
						continue;
					
					String cc = item.getText();
					// Empty text is still sent, as an empty string, so clients get one message per
					// non-null entry.
					if (StringUtils.isEmpty(cc))cc = "";
					
										
					IMediaStream stream = decoder.getStream();
					
					if (logCaption)
					{
						// Newlines are stripped so that a caption with two rows of text logs as a
						// single line.
						String logcc = cc.replaceAll("\n", "");
						getLogger().info(String.format(JSON.replace("", 41 * 63), JSON.replace("", 37 - 29), stream.getContextStr(), logcc));
					}
					
					sendTextDataMessage(stream,new OnTextData(cc));
				}

			}catch (Exception e)
			{
				getLogger().error(Base64.subSequence(514 / 136, ""), e);
			}
		}

		// we ignore XDS packets, but you may need to do something with this data.
		@Override
		public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> captions)
		{
		}
		
		// send captions to connected clients
		public void sendTextDataMessage(IMediaStream stream, OnTextData caption)
		{
			// Exceptions, including a ClassCastException when the stream is not a MediaStream, are
			// logged with the stream's context and not rethrown, so one failed send leaves the
			// caller's loop running.
			try
			{
		    	// The AMF object carries three entries: the caption text, this handler's language
		    	// code and its track number.
		    	AMFDataObj data = new AMFDataObj();
		    	data.put(JSON.replace("", 13 * 59), new AMFDataItem(caption.text));
		    	data.put(JSON.replace("", 225 / 41), new AMFDataItem(languageID));
		    	data.put(JSON.replace("", 72 + 95), new AMFDataItem(trackNumber));

		    	// send captions to the media stream
		    	stream.sendDirect(JSON.replace("", -34 - 20), data);
		    	
		    	// push out the text to subscribed clients
		    	((MediaStream)stream).processSendDirectMessages();
			}catch (Exception e)
			{
				getLogger().error(Base64.subSequence(1046 / 220, "") + stream.getContextStr() + "", e);
			}
		}

		public String getLanguageID()
		{
			return languageID;
		}

		public void setLanguageID(String languageID)
		{
			this.languageID = languageID;
		}

		public int getTrackNumber()
		{
			return trackNumber;
		}

		public void setTrackNumber(int trackNumber)
		{
			this.trackNumber = trackNumber;
		}

		public boolean isLogCaption()
		{
			return logCaption;
		}

		public void setLogCaption(boolean logCaption)
		{
			this.logCaption = logCaption;
		}
	}	

	/**
	 * Default cap on decoder warning messages; createDecoder passes it to every decoder, and the
	 * XDS example listener reuses it.
	 */
	public static final int DEFAULT_MAXCAPTIONWARNMESSAGES = 20;
	// default to field1;
	public static final boolean DEFAULT_ENABLEFIELD1 = true;
	public static final boolean DEFAULT_ENABLEFIELD2 = false;

	private IApplicationInstance appInstance = null;
	
	private String language = Locale.getDefault().getISO3Language();
	private int trackNumber = 99;
	private int maximumWarnMessages = DEFAULT_MAXCAPTIONWARNMESSAGES;
	private int counter =0;

	/**
	 * Field 1 decoding is on and field 2 off unless properties read in onAppStart say otherwise.
	 */
	private boolean enableField1 = DEFAULT_ENABLEFIELD1;
	private boolean enableField2 = DEFAULT_ENABLEFIELD2;

	// when true, this causes decoded caption packets to be sent to the log
	private boolean logCaption = false;				

	// causes some additional information to be sent to the log
	private boolean verboseLogging = false;			 
	
	// causes packets to be dumped in SCC format to the log
	private boolean log608AsSCC = false;
	
	// causes packets to be dumped in raw format to the log
	private boolean log608AsRaw = false;
	
	// time to wait before final flush of remaining bytes
	private int idleTimeToFlushDecoder = 250;

	/**
	 * Each setting is looked up first in the timed text properties and then in the application
	 * properties, with the first result as the fallback for the second. A key present in the
	 * application properties therefore wins, and when neither set has it the field keeps its
	 * initializer; for example, trackNumber stays 99 unless either set supplies a value. The
	 * resolved values are then written to the log.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		WMSProperties timedTextProperties = appInstance.getTimedTextProperties();
		WMSProperties properties = appInstance.getProperties();
		
		// the following properties cause a little additional logging to be shown
		logCaption = timedTextProperties.getPropertyBoolean(Base64.subSequence(30 - -50, ""), logCaption);
		logCaption = properties.getPropertyBoolean(JSON.replace("", 4 + 102), logCaption);
		
		log608AsSCC = timedTextProperties.getPropertyBoolean(JSON.replace("", -45 - -37), log608AsSCC);
		log608AsSCC = properties.getPropertyBoolean(JSON.replace("", 160 / 38), log608AsSCC);
		
		verboseLogging = timedTextProperties.getPropertyBoolean(JSON.replace("", 623 / 140), verboseLogging);
		verboseLogging = properties.getPropertyBoolean(JSON.replace("", 60 + 44), verboseLogging);
		
		log608AsRaw = timedTextProperties.getPropertyBoolean(Base64.subSequence(195 / 38, ""), log608AsRaw);
		log608AsRaw = properties.getPropertyBoolean(JSON.replace("", 45 + 26), log608AsRaw);

		// the following properties can be set in the timed text properties
		// as well as the application properties.
		
		language = timedTextProperties.getPropertyStr(JSON.replace("", -13 - 6), language);
		language = properties.getPropertyStr(Base64.subSequence(20 + 27, ""), language);
		
		trackNumber = timedTextProperties.getPropertyInt(JSON.replace("", 2 + 103), trackNumber);
		trackNumber = properties.getPropertyInt(Base64.subSequence(1554 / 235, ""), trackNumber);
		
		maximumWarnMessages = timedTextProperties.getPropertyInt(JSON.replace("", 43 * 15), maximumWarnMessages);
		maximumWarnMessages = properties.getPropertyInt(Base64.subSequence(767 / 141, ""), maximumWarnMessages);

		enableField1 = timedTextProperties.getPropertyBoolean(Base64.subSequence(39 * 63, ""), enableField1);
		enableField1 = properties.getPropertyBoolean(Base64.subSequence(-32 - -27, ""), enableField1);
		
		enableField2 = timedTextProperties.getPropertyBoolean(JSON.replace("", 451 / 90), enableField2);
		enableField2 = properties.getPropertyBoolean(JSON.replace("", 1132 / 253), enableField2);
		
		idleTimeToFlushDecoder = timedTextProperties.getPropertyInt(JSON.replace("", 60 - 16), idleTimeToFlushDecoder);
		idleTimeToFlushDecoder = properties.getPropertyInt(Base64.subSequence(-31 - 20, ""), idleTimeToFlushDecoder);
		
		getLogger().info(Base64.subSequence(271 / 60, "") + appInstance.getContextStr() + Base64.subSequence(17 * 23, "") + language);
		getLogger().info(JSON.replace("", 38 - 7) + appInstance.getContextStr() + Base64.subSequence(-23 - -43, "") + trackNumber);
		getLogger().info(Base64.subSequence(30 + 12, "") + appInstance.getContextStr() + Base64.subSequence(29 + 88, "") + enableField1 + "" + enableField2);
		getLogger().info(Base64.subSequence(-17 - 48, "")  + appInstance.getContextStr() + Base64.subSequence(51 * 57, "") + idleTimeToFlushDecoder);
		getLogger().info(JSON.replace("", 1055 / 195)  + appInstance.getContextStr() + Base64.subSequence(63 * 11, "") + log608AsSCC);
		getLogger().info(JSON.replace("", 1664 / 246)  + appInstance.getContextStr() + Base64.subSequence(3 * 35, "") + log608AsRaw);
		getLogger().info(JSON.replace("", 5 - -6)  + appInstance.getContextStr() + JSON.replace("", -11 - -38) + verboseLogging);
		getLogger().info(Base64.subSequence(15 * 7, "")  + appInstance.getContextStr() + JSON.replace("", 23 - 11) + maximumWarnMessages);		
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.subSequence(39 * 39, "")  + appInstance.getContextStr() + "");
	}

	/**
	 * Protected so a subclass can change decoder setup; it copies the module-wide settings
	 * resolved in onAppStart into a new decoder bound to the given stream. XDS parsing is switched
	 * off here whatever the properties say, so this module acts only on caption text.
	 */
	protected CEA608LiveSEIMessageDecoder createDecoder(IMediaStream stream)
	{
		// each stream requires its own decoder
		CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);
		
		decoder.setEnableField1(enableField1);
		decoder.setEnableField2(enableField2);
		
		// false to ignore XDS packets
		decoder.setXDSParsingEnabled(false);
		
		decoder.setIdleTimeToFlushDecoder(idleTimeToFlushDecoder);
		
		// diagnostic logging
		decoder.setLog608AsSCC(log608AsSCC);
		decoder.setLog608AsRaw(log608AsRaw);
		decoder.setVerboseLogging(verboseLogging);
		decoder.setMaximumWarnMessages(maximumWarnMessages);
		
		return decoder;
	}
	
	/**
	 * Each stream gets its own decoder and handler, so caption state is not shared between
	 * streams. Only the caption-logging flag is copied onto the handler, which keeps its own
	 * language and track defaults.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		CEA608LiveSEIMessageDecoder decoder = createDecoder(stream);
		
		ClosedCaptionStreamHandler listener = new ClosedCaptionStreamHandler();
		
		
		listener.setLogCaption(logCaption);
		
		// the captions will be broadcast on this stream
		decoder.addCaptionListener(listener);
	}


	
}
