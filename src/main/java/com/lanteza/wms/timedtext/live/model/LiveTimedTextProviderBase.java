/*
 * Holds the state and caption storage that live timed-text providers share. init records the name,
 * configuration item and context, and subclasses add entries through addGenericCaption into
 * timedText, which keeps one rendition per language. The getGenericCaptions overloads read those
 * renditions back, either whole or for a frame window, and purgeCaptions drops entries that ended
 * before a given time. When a new caption arrives, the previous open-ended caption in that
 * language gets a computed end time.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class LiveTimedTextProviderBase implements ILiveTimedTextProvider 
{
	static final Class<LiveTimedTextProviderBase> selfClass = LiveTimedTextProviderBase.class;

	protected String				name;
	protected LiveTimedTextProviderItem		item;
	
	protected String				sourceType;
	protected TimedTextLiveContext			ctx;
	protected String				converterAMFClass		= JSON.replace("", 15 * 17);
	protected String				converterWebVTTClass	= Base64.subSequence(22 + 40, "");
	/**
	 * Language used for captions that carry none, taken from the JVM default locale's three-letter
	 * code.
	 */
	protected String				undefinedLanguageId		= Locale.getDefault().getISO3Language();
	protected int					undefinedTrackID		= 99;

	protected TimedTextRepresentation		timedText = new TimedTextRepresentation(JSON.replace("", 49 * 41));
	/**
	 * Upper bound on how long an open-ended caption runs once the next one arrives, in the same
	 * units as the caption timecodes.
	 */
	protected int					maximumCaptionDuration	= 5000;
	protected String				contextStr				= "";

	private List<String>			expectedLanguages;

	protected boolean				adjustCaptionEndTimes	= true;

	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx)
	{
		this.name = name;
		this.item = item;
		this.ctx = ctx;
	}

	/**
	 * Uses a runtime instance check, so a null interface gives false rather than an exception.
	 */
	public boolean supportsInterface(Class<?> theInterface)
	{
		if (theInterface == null)
			return false;
		return theInterface.isInstance(this);
	}

	public synchronized TimedTextLanguageRendition getLanguageRendition(String language)
	{
		if (timedText == null)
			return null;
		return timedText.getLanguageRendition(language);
	}

	public synchronized TimedTextRepresentation getTimedTextRepresentation()
	{
		return timedText;
	}

	public int getNumberCaptions(String language)
	{
		TimedTextLanguageRendition lang = getLanguageRendition(language);
		if (lang == null)
			return 0;
		return lang.getNumberCaptions();
	}

	public String getSourceType()
	{
		return sourceType;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Returns a new empty list rather than null when the language has no rendition.
	 */
	protected List<TimedTextEntry> getGenericCaptions(String language)
	{
		TimedTextLanguageRendition lang = getLanguageRendition(language);
		if (lang == null)
			return new ArrayList<TimedTextEntry>();
		return lang.getTimedText();
	}

	protected List<TimedTextEntry> getGenericCaptions(String language, long inFrameNum, long outFrameNum)
	{
		TimedTextLanguageRendition lang = getLanguageRendition(language);
		if (lang == null)
			return new ArrayList<TimedTextEntry>();
		return lang.getTimedText(inFrameNum, outFrameNum);
	}

	protected TimedTextEntry getGenericCaption(String language, long frameNum)
	{
		TimedTextLanguageRendition lang = getLanguageRendition(language);
		if (lang == null)
			return null;
		return lang.getTimedText(frameNum);
	}

	public List<String> getExpectedLanguages()
	{
		return expectedLanguages;
	}

	public void setExpectedLanguages(List<String> expectedLanguages)
	{
		this.expectedLanguages = expectedLanguages;
	}

	/**
	 * The language's rendition is created on its first caption, so callers need not register
	 * languages beforehand.
	 */
	public void addGenericCaption(String language, TimedTextEntry timedTextData)
	{
		TimedTextLanguageRendition ttl = timedText.getLanguageRendition(language);
		if (ttl == null)
		{
			ttl = new TimedTextLanguageRendition(language);
			timedText.addLanguageRendition(language, ttl);
		}

		if (adjustCaptionEndTimes)
		{
			// adjust the end time of the preceding caption to prevent overlapping caption times.
			TimedTextEntry prevTtd = ttl.getLastTimedText();
			if (prevTtd != null)
			{
				long prevCaptionStartTime = prevTtd.getStartTime();
				// Only a previous caption whose end is not after its start is treated as
				// open-ended and rewritten.
				if (prevTtd.getEndTime() <= prevCaptionStartTime)
				{
					long endTimeDiff = maximumCaptionDuration;
					long startDelta = 1;
					// Example: with a maximum of 5000 and a previous start of 1000, a new caption
					// at 3000 gives min(6000, 2999) = 2999, while a new caption at 8000 gives
					// 6000.
					long endTime = Math.min(prevCaptionStartTime + endTimeDiff, timedTextData.getStartTime() - startDelta);
					// A copy with the computed end and the same start time and text is added
					// through internalAddTimedText.
					TimedTextEntry ttd2 = new TimedTextEntry(prevCaptionStartTime, endTime, prevTtd.getText());
					internalAddTimedText(ttl, ttd2);
				}
			}
		}

		internalAddTimedText(ttl, timedTextData);
	}

	/**
	 * Single point where entries enter a rendition, so subclasses can override how they are
	 * stored.
	 */
	protected void internalAddTimedText(TimedTextLanguageRendition ttl, TimedTextEntry timedTextData)
	{
		ttl.addTimedText(timedTextData);
	}

	public void purgeCaptions(long minTime)
	{
		if(this.timedText == null)
		{
			return;
		}
		
		List<String> languages = this.timedText.getLanguageKeys();

		if (languages != null && !languages.isEmpty())
		{
			List<TimedTextEntry> clist;
			TimedTextLanguageRendition lr;

			for (String lang : languages)
			{
				lr = this.timedText.getLanguageRendition(lang);
				// Takes entries from the range 0 to minTime - 1, then removes only those that also
				// end before minTime. Example: with minTime 10000, an entry spanning 8000 to 12000
				// is kept.
				clist = lr.getTimedText(0, minTime -1);

				if (clist != null && !clist.isEmpty())
				{
					for (TimedTextEntry ttd : clist)
					{
						if (ttd.getEndTime() < minTime)
						{
							// Entries are removed by their start time.
							lr.removeTimedText(ttd.getStartTime());
						}
					}
				}
			}
		}
	}
	
	public String toString() 
	{
		return String.format(JSON.replace("", 55 + 105), Base64.subSequence(59 * 59, ""),name,sourceType);
	}
}
