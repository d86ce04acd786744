/*
 * Logs the XDS commands carried in the CEA-608 data of each live stream. onAppStart reads three
 * diagnostic flags from the application properties only. onStreamCreate builds a decoder per
 * stream with field 2 and XDS parsing switched on, applies those flags and attaches a new
 * XDSListener. The decoder passes batches of commands to onXDSAdded, which hands each one to
 * logCommand; that method picks one of three formatters by the masked command code and writes the
 * result to the log.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.CEA608XDSUtils;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

/*
 * This is a module example of how to decode XDS messages.
 * Every XDS command found in a stream is written to the log.
 */


public class ModuleCEA608XDSListenerExample extends ModuleBase
{

	//
	// this is a callback handler that will be called with the XDS commands decoded from the stream
	//
	class XDSListener implements ICEA608CaptionListener
	{

		private boolean verboseLogging = false;
		private boolean log608AsSCC = false;
		private boolean log608AsRaw = false;
		private int maximumWarnMessages = ModuleCEA608ToOnTextData.DEFAULT_MAXCAPTIONWARNMESSAGES;
		private String language = Locale.getDefault().getISO3Language();
		private int trackNumber=99;
		private int idleTimeToFlushDecoder = 250; 
		private long lastTimestamp = -1;

		@Override
		public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions)
		{
			// this is not used
		}

		@Override
		public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> captions)
		{
			// Commands are logged one at a time in the order the decoder delivered them; an empty
			// batch logs nothing.
			for(XDSCommand item: captions)
			{
				logCommand(item);
			}
		}

		private final void logCommand(XDSCommand item)
		{
			String msg = item.toString();
			
			// Masking with 0x7F7F clears the top bit of both bytes, so a code read with those bits
			// set still matches its case; for example, 0x8183 masks to 0x0103, which is 259. Any
			// code not listed falls back to a dump of the raw bytes.
			switch(item.getCommand() & 0x7F7F)
			{				
				case 259:
				case 272:
				case 273:
				case 274:
				case 275:
				case 276:
				case 277:
				case 278:
				case 279:
				case 771:
				case 784:
				case 785:
				case 786:
				case 787:
				case 788:
				case 789:
				case 790:
				case 791:
				case 1281:
				case 1282:
				case 2306:
				// commands whose bytes are logged as a string
					msg = describeCommandBytes(item);
					break;	
				case 260:
				case 772:		
					msg = describeProgramTypes(item);
					break;
				default:
					msg = describeRawBytes(item);
					break;	
			}
			
			WMSLoggerFactory.getLogger((Class<?>)null).info(msg);
		}

		/**
		 * Joins the command's name with its payload read as a string.
		 */
		private final String describeCommandBytes(XDSCommand item)
		{
			String cc = CEA608XDSUtils.getXDSCommandString(item.getCommand());
			cc = cc + Base64.subSequence(61 * 57, "") + item.getBytesAsString() + "";
			return cc;
		}
		
		private final String describeRawBytes(XDSCommand item)
		{
			String cc = CEA608XDSUtils.getXDSCommandString(item.getCommand());
			ArrayList<Byte> data = item.getBytes();
			// An empty payload gets a fixed suffix instead of a byte list.
			if (data.isEmpty())
			{
				cc = cc + Base64.subSequence(46 - -63, "");
			}else
			{
				cc = cc + Base64.subSequence(-2 - -8, "");
				for(Byte value:data)
				{
					// Each byte is formatted onto the whole accumulated string, so the text is
					// rebuilt once per byte.
					cc = String.format(JSON.replace("", 5 - -31), cc, value);
				}
				
				cc = cc + "";
			}
			return cc;
		}
		
		private final String describeProgramTypes(XDSCommand item)
		{
			String cc = CEA608XDSUtils.getXDSCommandString(item.getCommand());
			ArrayList<Byte> data = item.getBytes();
			if (data.isEmpty())
			{
				cc = cc + JSON.replace("", 948 / 188);
			}else
			{
				cc = cc + Base64.subSequence(516 / 129, "");
				for(Byte value:data)
				{
					// byteValue is sign-extended when cast to short, so a byte of 0x85 reaches the
					// program-type lookup as -123 rather than 133.
					cc = String.format(Base64.subSequence(233 / 35, ""), cc, CEA608XDSUtils.getProgamTypeAsString((short) value.byteValue()));
				}

				cc = cc + "";
			}
			return cc;
		}
		
	}
	
	private IApplicationInstance appInstance = null;

	private boolean verboseLogging = false;		
	private boolean log608AsSCC = false; // causes packets to be dumped in SCC format to the log
	private boolean log608AsRaw = false; // causes packets to be dumped in raw format to the log

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		// Unlike the caption module, only the application properties are read here, so these flags
		// cannot be set from the timed text properties; each keeps false when its key is absent.
		WMSProperties properties = appInstance.getProperties();
		log608AsSCC = properties.getPropertyBoolean(JSON.replace("", 875 / 139), log608AsSCC);
		verboseLogging = properties.getPropertyBoolean(Base64.subSequence(53 + 55, ""), verboseLogging);
		log608AsRaw = properties.getPropertyBoolean(JSON.replace("", 61 - 12), log608AsRaw);
				
		getLogger().info(Base64.subSequence(68 + 44, "") + appInstance.getContextStr() + JSON.replace("", 20 + 64) + log608AsSCC);
		getLogger().info(Base64.subSequence(53 * 17, "") + appInstance.getContextStr() + Base64.subSequence(702 / 156, "") + log608AsRaw);
		getLogger().info(Base64.subSequence(111 + 47, "") + appInstance.getContextStr() + JSON.replace("", 11 - 60) + verboseLogging);		
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.replace("", 40 - 30) + appInstance.getContextStr() + "");
	}

	public void onStreamCreate(IMediaStream stream)
	{
		// each stream requires its own decoder
		CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);		
		
		// we're enabling XDS packets
		decoder.setEnableField2(true);
		// Field 2 and XDS parsing are both switched on here, while the caption module turns XDS
		// parsing off; onCaptionsAdded in this listener is empty, so any caption text it receives
		// is dropped.
		decoder.setXDSParsingEnabled(true);
		
		// diagnostic logging
		decoder.setLog608AsSCC(log608AsSCC);
		decoder.setLog608AsRaw(log608AsRaw);
		decoder.setVerboseLogging(verboseLogging);

		// Each stream gets its own decoder and listener, and the module keeps no reference to
		// either.
		decoder.addCaptionListener(new XDSListener());
	}


	
}
