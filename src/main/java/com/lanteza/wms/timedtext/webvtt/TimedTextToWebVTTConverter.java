/*
 * Turns timed-text entries into WebVTT cues. init takes a maximum caption duration and an erase
 * flag from the application instance's timed-text properties. convertTimedTextToWebVTT then passes
 * each entry, in list order, to toWebVTT, which strips HTML, turns HTML breaks into newlines and
 * fills in missing end times. With erases enabled, a zero-length single-space cue is added at
 * every gap between cues and after the last cue.
 */
package com.lanteza.wms.timedtext.webvtt;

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

public class TimedTextToWebVTTConverter implements ITimedTextWebVTTConverter
{
	private static final Class<TimedTextToWebVTTConverter> logClass = TimedTextToWebVTTConverter.class;
	
	protected ITimedTextContext ctx = null;


	//DEFAULTS
	protected boolean insertErases = false;
	protected int maximumCaptionDuration = 5000; 
	
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter#init(com.lanteza.wms.timedtext.model.ITimedTextContext)
	 */
	@Override
	public void init(ITimedTextContext ctx)
	{
		this.ctx = ctx;
		try
		{
			// Without a context or application instance the defaults stand, and each property read
			// passes the current field value as its fallback.
			if (ctx !=null && ctx.getAppInstance() !=null )
			{
				WMSProperties aip = ctx.getAppInstance().getTimedTextProperties();
				maximumCaptionDuration = aip.getPropertyInt(JSON.replace("", 60 - 12), maximumCaptionDuration);
				insertErases = aip.getPropertyBoolean(JSON.replace("", 25 * 7), insertErases);
			}
		}
		catch (Exception e)
		{
			// On failure the warning is logged and the fields keep whatever values they held at
			// that point.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(35 + 42, ""), Base64.subSequence(17 * 9, ""), e.getMessage()), e);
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




	private final TimedTextWebVTT createErase(long timestamp, String languageId)
	{
		return new TimedTextWebVTT(timestamp, timestamp, " ");
	}


	
	private final TimedTextWebVTT toWebVTT(TimedTextRepresentation representation, String languageID, TimedTextEntry entry)
	{
		String text = TimedTextConversionUtils.removeHtml(TimedTextConversionUtils.replaceHtmlBreaks(entry.getText(), "\n"));
		
		long end = entry.getEndTime();					
		long start = entry.getStartTime();

		// An end at or before the start is replaced, so start 1000 with end 0 becomes 1000 to 6000
		// with the default of 5000.
		if (end <= start)
			end = start + maximumCaptionDuration;
		
		return new TimedTextWebVTT(start, end, text);
	}

	
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter#convertTimedTextToWebVTT(com.lanteza.wms.timedtext.model.TimedTextRepresentation, java.lang.String, java.util.List)
	 */
	@Override
	public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation representation, String languageID, List<TimedTextEntry> entries)
	{
		List<TimedTextWebVTT> webVttTimedText = new ArrayList<TimedTextWebVTT>();
		
		// -1 means no cue has been emitted yet, so nothing is inserted before the first cue.
		long lastEnd = -1;
		for (TimedTextEntry entry : entries)
		{
			// Only a real gap gets an erase: entries 0–2000 and 3000–4000 give cue, erase at 2000,
			// cue, erase at 4000, while back-to-back or overlapping entries get none.
			if (insertErases && lastEnd != -1 && lastEnd < entry.getStartTime() )
			{
				webVttTimedText.add(createErase(lastEnd, languageID));
			}

			TimedTextWebVTT webVtt = toWebVTT(representation, languageID, entry);
			webVttTimedText.add(webVtt);
			// The adjusted end is tracked, so gaps are measured from filled-in end times rather
			// than the raw ones.
			lastEnd = webVtt.getEndTime();

		}
		
		//ADD AN ADDITIONAL ERASE
		if (insertErases && lastEnd != -1 )
		{
			webVttTimedText.add(createErase(lastEnd, languageID));
		}


		return webVttTimedText;
	}
	
}
