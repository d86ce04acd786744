/*
 * Turns a language's timed-text entries into AMF captions, optionally interleaving erase markers.
 * init reads the track type, default track index, maximum caption duration and erase setting from
 * the application's timed-text properties, keeping the built-in defaults for any that are absent.
 * convertTimedTextToAMF walks the entries in the given order and emits each caption with HTML
 * removed. When erases are on, it puts an erase at the previous caption's end wherever a gap comes
 * before the next caption, plus a final erase after the last caption.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;

public class TimedTextToAMFConverter implements ITimedTextAMFConverter
{
	private static final Class<TimedTextToAMFConverter> logClass = TimedTextToAMFConverter.class;
	
	protected ITimedTextContext ctx;
	
	protected String textTrackType = JSON.replace("", 4);
	
	protected int defaultTrackIndex = 99;
	protected boolean insertErases = true;
	/**
	 * Added to the start time of an entry whose end is not after its start.
	 */
	protected int maximumCaptionDuration = 5000;
	
	public TimedTextToAMFConverter()
	{
	}
	
	@Override
	public void init(ITimedTextContext ctx)
	{
		this.ctx = ctx;
		try
		{
			WMSProperties tprops = ctx.getAppInstance().getTimedTextProperties();
			textTrackType = tprops.getPropertyStr(Base64.subSequence(139, ""), textTrackType);
			defaultTrackIndex = tprops.getPropertyInt(JSON.replace("", 10), defaultTrackIndex);
			maximumCaptionDuration = tprops.getPropertyInt(Base64.subSequence(301, ""), maximumCaptionDuration);
			insertErases = tprops.getPropertyBoolean(Base64.subSequence(58, ""), insertErases);
		}
		catch (Exception e)
		{
			// A failure stops reading at that point: properties read earlier keep their new values
			// and the rest keep their previous ones.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 3), Base64.subSequence(92, ""), e.getMessage()), e);
		}
	}

	public int getMaximumCaptionDuration()
	{
		return maximumCaptionDuration;
	}

	public void setMaximumCaptionDuration(int maximumCaptionDuration)
	{
		this.maximumCaptionDuration = maximumCaptionDuration;
	}

	public boolean shouldInsertErases()
	{
		return insertErases;
	}

	public void setInsertErases(boolean insertErases)
	{
		this.insertErases = insertErases;
	}

	@Override
	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation curTimedTextRepresentation, String languageID, List<TimedTextEntry> timedTextEntries)
	{
		List<TimedTextAMF> timedTextLanguageList = new ArrayList<TimedTextAMF>();
		long lastTimedText = -1;
		TimedTextAMF eraseTT;
		
		for (TimedTextEntry cur : timedTextEntries)		
		{
			if (insertErases)
			{
				// insert erases if needed
				if (lastTimedText != -1)
				{
					// Example: caption A ends at 3000 and B starts at 5000, so an erase at 3000
					// goes in before B; if B starts at 3000 or earlier, no erase is added.
					if (lastTimedText < cur.getStartTime())
					{
						eraseTT = createEraseEntry(lastTimedText, languageID);
						timedTextLanguageList.add(eraseTT);
					}
				}
			}
			
			// insert the caption
			TimedTextAMF newTT = createCaption(curTimedTextRepresentation, languageID, cur);
			timedTextLanguageList.add(newTT);
			// update end timecode
			lastTimedText = newTT.getEndTime();
		}
		
		if (insertErases)
		{
			// add an erase at the end if timedTextLanguage length is not 0
			if (lastTimedText != -1)
			{
				// create the erase
				eraseTT = createEraseEntry(lastTimedText, languageID);
				timedTextLanguageList.add(eraseTT);
			}
			
		}

		return timedTextLanguageList;
	}
	
	private final TimedTextAMF createEraseEntry(long startTime, String languageID)
	{
		// An erase has a single-space text, kind 2 (TYPE_ERASE), and equal start and end at the
		// given time.
		return new TimedTextAMF(startTime, " ", textTrackType, languageID, 2);
	}

	private final TimedTextAMF createCaption(TimedTextRepresentation curTimedTextRepresentation, String languageID, TimedTextEntry caption)
	{
		// Breaks are turned into newlines before HTML removal, so they survive as line breaks
		// instead of being stripped with the other markup.
		String lcontent = TimedTextConversionUtils.removeHtml(TimedTextConversionUtils.replaceHtmlBreaks(caption.getText(), "\n"));;
		long contentStartTime = caption.getStartTime();
		long contentEndTime = caption.getEndTime();
		if (contentEndTime <= contentStartTime)
		{
			contentEndTime = contentStartTime + maximumCaptionDuration;
		}

		TimedTextAMF captionTT = new TimedTextAMF(contentStartTime, contentEndTime, lcontent, textTrackType, languageID);
		return captionTT;
	}

}
