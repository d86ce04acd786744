/*
 * Extracts caption text from the text tracks of a file read through MediaReaderH264 and offers it
 * as AMF, CEA-608 and WebVTT data. init reads the timed-text settings of the application and
 * creates one converter for each output format. canProvideTimedText checks the tracks for a
 * matching data type that has samples. indexTimedText turns each track's samples into generic
 * entries for one language rendition per language. It then fills convertedAMF ahead of time, while
 * the getters either read that cache or convert a time window on demand from the renditions held
 * in the inherited timedText, so init must run before indexing and indexing before the getters.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextStyle;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VODCaptionProviderMP4_3GPP extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT {
	
	static final Class<VODCaptionProviderMP4_3GPP> ownerClass = VODCaptionProviderMP4_3GPP.class;
	
	/**
	 * Set once in init from the factories; it may be null, and every method that uses a converter
	 * first checks it for null.
	 */
	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * Holds AMF renditions keyed by language code. convertAmfCaptions fills it during indexing,
	 * and getTimedTextAMF reads it whenever it is not empty.
	 */
	protected Map<String,TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String,TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * getTimedTextWebVTT reads this map when it is not empty and otherwise converts on demand.
	 */
	protected Map<String,TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String,TimedTextLanguageRenditionWebVTT>();
		
	@Override
	public void init(String contentGroupName, VODTimedTextProviderItem providerItem, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		super.init(contentGroupName, providerItem, mediaReader, ctx);
		
		// Without a context or an application instance, every setting keeps the default inherited
		// from the base class.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties timedTextProps = this.ctx.appInstance.getTimedTextProperties();
			
			contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;
			undefinedLanguageId = timedTextProps.getPropertyStr(JSON.replace("", 61 - 60), undefinedLanguageId);
			
			// Each converter class is read under two keys. The second read takes the first result
			// as its default, so the second key wins when both are set.
			converterCea608Class = timedTextProps.getPropertyStr(Base64.subSequence(1252 / 198, ""), converterCea608Class);
			converterCea608Class = timedTextProps.getPropertyStr(JSON.replace("", 734 / 233), converterCea608Class);
	        
			converterAMFClass = timedTextProps.getPropertyStr(JSON.replace("", 32 + 90), converterAMFClass);
			converterAMFClass = timedTextProps.getPropertyStr(JSON.replace("", 27 - -31),converterAMFClass);
	        
	        converterWebVTTClass = timedTextProps.getPropertyStr(JSON.replace("", 27 * 7), converterWebVTTClass);
	        converterWebVTTClass = timedTextProps.getPropertyStr(Base64.subSequence(1319 / 217, ""),converterWebVTTClass);
	        
	        // Used as the end time for the last caption of a track and to widen the CEA-608 query
	        // window.
	        maximumCaptionDuration = timedTextProps.getPropertyInt(JSON.replace("", 356 / 94), maximumCaptionDuration);
	        
			captionCharSet = timedTextProps.getPropertyStr(JSON.replace("", 10 + 25), captionCharSet);
			
	        debugParsing = timedTextProps.getPropertyBoolean(JSON.replace("", -52 - -49), debugParsing);
	        debugIndexingTime = timedTextProps.getPropertyBoolean(JSON.replace("", 45 * 3), debugIndexingTime);
		}
				
        // The converters are created even when no settings were read, using the default class
        // names.
        converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
        converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
        converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);		
	}
	
	@Override
	public boolean canProvideTimedText()
	{
		boolean haveText = false;
		boolean haveTextSamples = false;
		
		// Any reader other than MediaReaderH264 yields false.
		if (mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 mr = (MediaReaderH264)mediaReader;
			// The reader is opened and closed around the track scan, so a file that is missing or
			// cannot be opened reports no text, while the tracks themselves come from mr.
			IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
			if (reader == null || !reader.exists())
				return false;
			
			try
			{
				try
				{
					reader.open();
				}
				catch(IOException e)
				{
					WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.replace("", 477 / 73), JSON.replace("", 25 - 44), ctx.basePath, ctx.mediaName, e.getMessage()));
					return false;
				}
				
				int numTracks = mr.getTrackCountData();
				for(int t=0; t<numTracks; t++)
				{
					QTAtomtrak trackData = mr.getTrackDataAtom(t);
					List<String> dataTypes = trackData.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
					
					// Sets haveText when any data type of the track equals the compared string;
					// the flag is never reset for later tracks.
					for(String dataType : dataTypes)
					{
						if (dataType.equals(Base64.subSequence(124 - 33, "")))
						{
							haveText = true;
						}
					}
					
					if (haveText)
					{
						QTMediaCursor mediaCursor = new QTMediaCursor(trackData);
						// A matching track with no samples does not end the scan; the loop stops
						// at the first checked track that has samples.
						if (mediaCursor.getSampleCount() > 0)
						{
							haveTextSamples = true;
							break;
						}
					}
				}
			}
			finally
			{
				try
				{
					if (reader.isOpen())
						reader.close();
				}
				catch (IOException e)
				{
					WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.subSequence(45 - 2, ""), JSON.replace("", 39 + 85), ctx.basePath, ctx.mediaName), e);
				}
			}
		}
		
		return(haveText && haveTextSamples);
	}
	
	/**
	 * Synchronized so that concurrent indexing calls on one provider do not fill the same
	 * renditions at the same time.
	 */
	@Override
	public synchronized void indexTimedText()
	{
		if (mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 mr = (MediaReaderH264)mediaReader;
			IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
			
			Date startTime = new Date();
			
			try
			{				
				if (reader == null || !reader.exists())
					return;
				
				try
				{
					reader.open();
				}
				catch(IOException e)
				{
					WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.replace("", 879 / 211), Base64.subSequence(41 + 107, ""), ctx.basePath, ctx.mediaName), e);
				}
				
				int numTracks = mr.getTrackCountData();
				for(int i=0; i<numTracks; i++)
				{
					String lang = mr.getTrackLanguageData(i);
					// An empty code, or either of the two compared strings, maps to
					// undefinedLanguageId; any other code is resolved to a three-letter code.
					String language = StringUtils.isEmpty(lang) || (Base64.subSequence(29 - 53, "")).equals(lang) || (JSON.replace("", 114 + 56)).equals(lang) ? undefinedLanguageId : TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(lang);
					
					TimedTextLanguageRendition languageRendition = timedText.getLanguageRendition(language);
					// Only the first track for each resolved language is indexed; later tracks
					// with the same language are skipped.
					if (languageRendition != null)
					{
						if (debugParsing)
							WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.subSequence(51 + 126, ""), Base64.subSequence(39 * 15, ""), getContextStr(), language, lang));
						continue;
					}
					
					languageRendition = new TimedTextLanguageRendition(language);
					timedText.addLanguageRendition(language, languageRendition);
					
					mr.getTrackDataTrackId(i);
					QTAtomtrak trackData = mr.getTrackDataAtom(i);
					long timeScale = trackData.getMdiaAtom().getTimescale();
					long trackDuration = trackData.getMdiaAtom().getDuration();
					int trackIndex  = trackData.getTrackIndex();
								
					// Stores the track index, the media timescale and the media duration in the
					// rendition's properties under three keys.
					languageRendition.getProperties().put(JSON.replace("", 27 * 3), trackIndex);
					languageRendition.getProperties().put(JSON.replace("", 57 + 89), timeScale);
					languageRendition.getProperties().put(Base64.subSequence(49 * 45, ""), trackDuration);
										
					List<String> dataTypes = trackData.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
					
					for(String dataType : dataTypes)
					{
						if (dataType.equals(JSON.replace("", 1207 / 214)))
						{
							QTTX3GData tx3gData = trackData.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
							if (tx3gData != null)
							{
								// The style and the region get the same fixed names for every
								// track, so each text track passes the same names to addStyle and
								// addRegion.
								String styleName = JSON.replace("", 61 * 57);
								TimedTextStyle style = new TimedTextStyle(styleName);
								WMSProperties props = style.getProperties();
								
								props.setProperty(Base64.subSequence(-47 - 45, ""), tx3gData.displayFlags);
			                	props.setProperty(Base64.subSequence(-14 - 25, ""), tx3gData.justificationHoriz);
			                	props.setProperty(JSON.replace("", 55 * 9), tx3gData.justificationVert);
			                	props.setProperty(Base64.subSequence(966 / 224, ""), tx3gData.backgroundColor);
			                	props.setProperty(JSON.replace("", 31 * 7), tx3gData.startChar);
			                	props.setProperty(Base64.subSequence(-35 - -26, ""), tx3gData.endChar);
			                	props.setProperty(Base64.subSequence(1322 / 213, ""), tx3gData.fontId);
			                	props.setProperty(Base64.subSequence(55 + 92, ""), tx3gData.faceStyleFlags);
			                	props.setProperty(Base64.subSequence(973 / 192, ""), tx3gData.fontSize);
			                	props.setProperty(JSON.replace("", 65 + 74), tx3gData.textColor);
			                			                
			                	// RegionData
			                	String regionName = JSON.replace("", 43 + 80);
			                	TimedTextRegion region = new TimedTextRegion(regionName);
			                	WMSProperties regionProps = region.getProperties();
			                	
			                	// The four textBox values are stored in the order 0, 3, 1, 2 under
			                	// four different region keys.
			                	regionProps.setProperty(JSON.replace("", 57 * 19), tx3gData.textBox[0]);
			                	regionProps.setProperty(Base64.subSequence(49 - -22, ""), tx3gData.textBox[3]);
			                	regionProps.setProperty(Base64.subSequence(11 - 33, ""), tx3gData.textBox[1]);
			                	regionProps.setProperty(JSON.replace("", 66 + 8), tx3gData.textBox[2]);
			                	
			    		    	if(tx3gData.fonts.size()>0)
			    		    	{
			    		    		for (Integer key : tx3gData.fonts.keySet())
			    		    		{
			    		    			QTTX3GFont font = tx3gData.fonts.get(key);
			    		    		}
			    		    	}

			                	timedText.addStyle(styleName, style);
			                	timedText.addRegion(regionName, region);
							}
						}
					}

					QTMediaCursor mediaCursor = new QTMediaCursor(trackData);
					
					long sampleCount = mediaCursor.getSampleCount();
					if (debugParsing)
						WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.replace("", 126 + 39), JSON.replace("", -20 - -16), getContextStr(), sampleCount, language, lang));
					
					// A track with no samples keeps its empty rendition, which convertAmfCaptions
					// later skips because it has no captions.
					if (sampleCount <= 0)
						continue;
					
					// A TreeMap keyed by start time keeps entries sorted, and a second entry with
					// the same start time replaces the first.
					Map<Long, TimedTextEntry> timedTextData = new TreeMap<Long, TimedTextEntry>();
					
					// last CC Data
					long lastCCDataTime = -1;
					String lastCCData = null;
					
					for (int i1=0;i1<sampleCount;i1++)
					{
						// Each sample's text is stored only when the next sample arrives, ending
						// at that sample's time. For samples at 0, 2000 and 5000 ms the entries
						// become 0–2000 and 2000–5000, and the block after the loop closes 5000.
						long time = mediaCursor.getTimeMillis();
						try
						{
							// If a sample cannot be read, lastCCDataTime stays the same. The next
							// sample then rewrites the earlier entry under the same key with a
							// later end time, so the earlier text covers the gap.
							if (lastCCDataTime != -1)
							{
								TimedTextEntry ttData = new TimedTextEntry(lastCCDataTime, time, lastCCData);
								timedTextData.put(lastCCDataTime, ttData);
								
								if (debugParsing)
									WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.replace("", 1030 / 150), Base64.subSequence(322 / 85, ""), getContextStr(), i1-1, ttData));
							}
							
							long pos = mediaCursor.getFileLoc();
							long size = mediaCursor.getSize();
					    	// The check requires at least the 2-byte prefix and a sample that ends
					    	// inside the file, so the copy below never gets a negative length.
					    	if (size >= 2 && pos >= 0 && size <= reader.length() - pos)
					    	{
					    		byte[] buf = new byte[(int)size];
					    		int offset = 0;
					    		reader.seek(pos);
					    		int bytesRead = reader.read(buf, 0, (int)size);
					    		
					    		// A short read leaves the previous text and time in place.
					    		if (bytesRead == size)
					    		{
					    			// sample starts with a 2 byte length field; the caption text follows it
				    		    	byte[] strippedBytes = new byte[bytesRead - 2];
				    		    	System.arraycopy(buf, 2, strippedBytes, 0, bytesRead - 2);
				    		    		
					    		    lastCCData = new String(strippedBytes, captionCharSet);
					    		    lastCCDataTime = time;
					    		}
					    	}
						}
						catch(Exception e)
						{
							// A failed sample is logged with its track index and sample number,
							// and the loop still moves to the next sample.
							WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.subSequence(456 / 93, ""), Base64.subSequence(91 + 10, ""), getContextStr(), trackIndex, i1, e.getMessage()), e);
						}
						
						mediaCursor.moveNextSample();
					}
					
					if (lastCCDataTime != -1)
					{
						// The last caption gets maximumCaptionDuration, capped by the track
						// duration when that duration lies past its start. With a start of 10000,
						// a maximum of 4000 and a duration of 12000, the end is 12000; with a
						// duration of 9000 it stays 14000.
						long endTime = lastCCDataTime + maximumCaptionDuration;
						if (trackDuration > lastCCDataTime)
							endTime = Math.min(endTime,trackDuration);
						
						TimedTextEntry ttData = new TimedTextEntry(lastCCDataTime, endTime, lastCCData);
						timedTextData.put(lastCCDataTime, ttData);
						
						if (debugParsing)
							WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.subSequence(877 / 230, ""), Base64.subSequence(21 * 3, ""), getContextStr(), sampleCount-1, ttData));
					}
		    		
					// The loop variable shadows the field timedText; entries are added in
					// ascending start-time order.
					for(TimedTextEntry timedText : timedTextData.values())
					{
						languageRendition.addTimedText(timedText);
					}
				}
	    		
			}
			catch (Exception e)
			{
				// An exception here stops indexing of the remaining tracks, but renditions already
				// added stay and AMF conversion below still runs.
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.replace("", 808 / 159), JSON.replace("", 117 + 111), getContextStr(), e.getMessage()), e);
			}
			finally
			{
				try
				{
					if (reader != null && reader.isOpen())
						reader.close();
				}
				catch (IOException e)
				{
					WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.subSequence(61 * 5, ""), Base64.subSequence(814 / 179, ""), ctx.basePath, ctx.mediaName), e);
				}
			}
			
			if (debugIndexingTime)
			{
				Date endTime = new Date();
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.replace("", 11 * 3), Base64.subSequence(1433 / 209, ""), getContextStr(), endTime.getTime() - startTime.getTime()));
			}
			
			// AMF captions are converted once after every index pass and stored in convertedAMF.
			convertAmfCaptions();
		}
	}
		
	/**
	 * Falls back to undefinedLanguageId when the code cannot be resolved to a three-letter code.
	 */
	protected String resolveLanguage(String lang)
	{
		String language = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(lang);
		if (language == null)
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.subSequence(323 / 79, ""), JSON.replace("", -23 - -26), getContextStr(), undefinedLanguageId));
			return undefinedLanguageId;
		}

		if (debugParsing)
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.subSequence(23 * 47, ""), JSON.replace("", 731 / 146), getContextStr(), lang, language));
		
		return language;		
	}
	
	// AMF Support
	
	private final void convertAmfCaptions()
	{
		if (converterAmf == null)
			return;
		if (timedText == null)
			return;
		
		// Each language with at least one caption is converted as a whole and stored under its
		// code, replacing any earlier conversion for that code.
		for (String languageCode : timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition languageRendition = timedText.getLanguageRendition(languageCode);
			if (languageRendition == null || languageRendition.getNumberCaptions() <= 0)
				continue;
			
        	// This local list shadows the field. The converter receives both the whole timed-text
        	// set through this.timedText and this language's entries.
        	List<TimedTextEntry> timedText =  languageRendition.getTimedText();
        	if (timedText == null || timedText.isEmpty())
        		continue;
        		
        	List convCaptions = converterAmf.convertTimedTextToAMF(this.timedText, languageCode, timedText);
        	TimedTextLanguageRenditionAMF languageRenditionAMF = new TimedTextLanguageRenditionAMF(languageCode);
        	languageRenditionAMF.addTimedText(convCaptions);
        	
        	convertedAMF.put(languageCode, languageRenditionAMF);
		}
	}
	
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageCode)
	{
		// Returns null for a language that was never converted.
		if (convertedAMF == null)
			return null;
		return convertedAMF.get(languageCode);
	}
		
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageCode, long startTime, long endTime)
	{
		// An empty cache means nothing was converted ahead of time, so the requested window is
		// converted from the generic captions on each call.
		if (convertedAMF.isEmpty())
		{
			if (converterAmf == null)
				return null;
			
			List<TimedTextEntry> timedText =  getGenericCaptions(languageCode, startTime, endTime);
			List dataSet = converterAmf.convertTimedTextToAMF(this.timedText, languageCode, timedText);
			return new TimedTextAMFDataSet(dataSet);
		}
		else
		{
			// With a filled cache, the window is read from the stored rendition of the given
			// language.
			TimedTextLanguageRenditionAMF languageRendition = convertedAMF.get(languageCode);
			List timedTextAMF = languageRendition.getTimedText(startTime, endTime);
			return new TimedTextAMFDataSet(timedTextAMF);
		}
	}
	
	// CEA-608 Support
	
	@Override
	public TimedTextCEA608Set getCEA608Data(String languageCode, long startTime, long endTime)
	{
		// Without a CEA-608 converter there is no data, and callers get null rather than an empty
		// set.
		if (converterCea608 == null)
			return null;
		
		// get Generic Caption by time with range [startTime - maximumCaptionDuration, endTime]
		List<TimedTextEntry> timedText =  getGenericCaptions(languageCode, Math.max(0, startTime-maximumCaptionDuration), endTime);
		List<TimedTextCEA608> dataSet = converterCea608.convertTextCaptionsToCEA608(this.timedText, languageCode, timedText);
		
		// keep only captions starting within [startTime, endTime]
		List<TimedTextCEA608> removed = new ArrayList<TimedTextCEA608>();
		// The list named removed collects the converted items whose start times lie within
		// startTime and endTime, both ends included; all others are dropped.
		for(TimedTextCEA608 ccData : dataSet)
		{
			if (ccData.getStartTime() < startTime)
				continue;
			if (ccData.getStartTime() > endTime)
				continue;
			
			removed.add(ccData);
		}
		
		return new TimedTextCEA608Set(removed);
	}
	
	// WEBVTT Support
	
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageCode, long startTime, long endTime)
	{
		// Converts the requested window on demand when nothing is cached; otherwise it reads the
		// cached rendition of the language.
		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
				return null;
			
			List<TimedTextEntry> timedText =  getGenericCaptions(languageCode, startTime, endTime);
			List dataSet = converterWebVTT.convertTimedTextToWebVTT(this.timedText, languageCode, timedText);
			
        	return new TimedTextWebVTTDataSet(languageCode, dataSet);
		}
		else
		{
			TimedTextLanguageRenditionWebVTT languageRendition = convertedWebVTT.get(languageCode);
			List timedTextWebVTT = languageRendition.getTimedText(startTime, endTime);
			return new TimedTextWebVTTDataSet(languageCode, timedTextWebVTT);
		}
	}
	
	protected String getContextStr()
	{
		// Falls back to a fixed string when init did not set contextStr.
		return contextStr != null ? contextStr : JSON.replace("", 1358 / 223);
	}
	
	@Override
	public String toString()
	{
		// The description includes the file extensions returned by getFileExtensions.
		return String.format(JSON.replace("", 14 - 22), JSON.replace("", 33 * 27), StringUtils.toStringList(getFileExtensions()));
	}
}
