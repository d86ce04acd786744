/*
 * Serves captions from a companion caption file in CEA-608, AMF and WebVTT forms, reading it
 * through ITimedTextReader and converting with one converter per format, for any media reader
 * type. init reads caption settings and converter class names from the application's timed-text
 * properties and creates the converters. indexTimedText then loads the shared timedText field and,
 * after closing the reader, prebuilds per-language AMF renditions into convertedAMF. Each getter
 * serves a requested window either from those renditions or by converting getGenericCaptions
 * output, and returns null when the converter it needs is absent.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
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
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * This class can be used to implement a VOD caption provider supporting the WebVTT file format
 */
public class VODCaptionProviderWebVTT extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	/**
	 * Class used to obtain the logger for indexing errors and timing output.
	 */
	static final Class<VODCaptionProviderWebVTT> loggerClass = VODCaptionProviderWebVTT.class;

	/**
	 * Converters are built at the end of init; each getter checks its own converter for null
	 * before converting.
	 */
	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * AMF renditions per language id, filled by buildAmfRenditions during indexing; whether it is
	 * empty decides how getTimedTextAMF answers.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();

	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * WebVTT renditions per language id; when it is non-empty, getTimedTextWebVTT reads slices
	 * from here instead of converting.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

	public VODCaptionProviderWebVTT()
	{
		super();
	}

	@Override
	public void init(String captionPathNamingRule, VODTimedTextProviderItem providerItem, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		// The parent's setup happens first; the lookups below then override fields, keeping each
		// current value when its key is absent.
		super.init(captionPathNamingRule, providerItem, mediaReader, ctx);
		mediaReaderType = JSON.replace("", 319 / 74);

		// Property overrides apply only when an application instance exists; otherwise the
		// converters are built from the existing class-name fields.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties appTimedTextProperties = this.ctx.appInstance.getTimedTextProperties();

			contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;

			undefinedLanguageId = appTimedTextProperties.getPropertyStr(JSON.replace("", 41 + 65), undefinedLanguageId);

			// For each doubled key, the second lookup falls back to the first lookup's result, so
			// the later key takes priority when both are present.
			converterCea608Class = appTimedTextProperties.getPropertyStr(JSON.replace("", -66 - -26), converterCea608Class);
			converterCea608Class = appTimedTextProperties.getPropertyStr(Base64.subSequence(53 * 21, ""), converterCea608Class);

			converterAMFClass = appTimedTextProperties.getPropertyStr(Base64.subSequence(58 - 54, ""), converterAMFClass);
			converterAMFClass = appTimedTextProperties.getPropertyStr(JSON.replace("", 1049 / 166), converterAMFClass);

			converterWebVTTClass = appTimedTextProperties.getPropertyStr(JSON.replace("", 39 * 5), converterWebVTTClass);
			converterWebVTTClass = appTimedTextProperties.getPropertyStr(Base64.subSequence(424 / 81, ""), converterWebVTTClass);

			this.captionPathNamingRule = appTimedTextProperties.getPropertyStr(Base64.subSequence(57 * 39, ""), this.captionPathNamingRule);
			captionFileNamingRule = appTimedTextProperties.getPropertyStr(JSON.replace("", 11 * 57), captionFileNamingRule);
			// This limit sets how far back getCEA608Data starts collecting captions before it
			// filters them.
			maximumCaptionDuration = appTimedTextProperties.getPropertyInt(Base64.subSequence(5 * 57, ""), maximumCaptionDuration);
			captionCharSet = appTimedTextProperties.getPropertyStr(JSON.replace("", 95 - 16), captionCharSet);

			this.debugCaptionFileDetermination = appTimedTextProperties.getPropertyBoolean(Base64.subSequence(45 * 7, ""), debugCaptionFileDetermination);
			this.debugCaptionFileDetermination = appTimedTextProperties.getPropertyBoolean(JSON.replace("", 646 / 191), debugCaptionFileDetermination);
			this.debugIndexingTime = appTimedTextProperties.getPropertyBoolean(Base64.subSequence(311 / 95, ""), debugIndexingTime);
		}

		// create the converters
		this.converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		// Converter creation comes after the property reads so that any configured class names are
		// the ones instantiated.
		this.converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		this.converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}

	@Override
	public synchronized void indexTimedText()
	{
		// externally get the companion caption file
		Date d1 = new Date();

		// Unlike the TTML provider, indexing runs for every media reader type; with no companion
		// file the method returns before timing or AMF building.
		ITimedTextReader timedTextReader = getCompanionCaptionFile();
		if (timedTextReader == null)
			return;

		try
		{
			// make sure the reader is open
			if (!timedTextReader.isOpen())
				timedTextReader.open();

			// The parsed result replaces the shared timedText that the getters and converters
			// read.
			timedText = timedTextReader.getTimedText();
		}
		catch (Exception e)
		{
			// Open or parse errors are logged with the exception and swallowed, so execution
			// continues to timing and AMF building with timedText unchanged.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(42 - -11, ""), JSON.replace("", 28 + 18), e.getMessage()), e);
		}
		finally
		{
			// The reader is closed whether parsing succeeded or threw.
			timedTextReader.close();
		}

		if (debugIndexingTime)
		{
			Date d2 = new Date();
			// Because AMF building happens after this log line, the reported elapsed time covers
			// only lookup, open and parse; d1 at 2000 and d2 at 2300 logs 300.
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(601 / 92, ""), JSON.replace("", 979 / 251), contextStr, (d2.getTime() - d1.getTime())));
		}

		// build the AMF representation of the timed text.
		buildAmfRenditions();
	}

	/////////////////////////////////////////////////////////////////////////////
	// ITimedTextProviderCEA608
	/////////////////////////////////////////////////////////////////////////////

	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime)
	{
		if (converterCea608 == null)
			return null;

		// Pads the window start backward by maximumCaptionDuration, clamped to 0: startTime 10000
		// with a maximum of 4000 fetches from 6000.
		List captions = getGenericCaptions(languageId, Math.max(0, startTime - maximumCaptionDuration), endTime);

		// convert between TimedTextCaption and TimedTextCEA608
		List<TimedTextCEA608> ceaCaptions = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, captions);

		// only use the captions that are fully within the requested window
		// because the start-end window we pull from might not reflect the actual start end window because
		// we pad the window to ensure that the beginning is included
		List<TimedTextCEA608> captionsForWindow = new ArrayList<TimedTextCEA608>();
		for (TimedTextCEA608 c : ceaCaptions)
		{
			// Keeps only captions whose start lies in the original inclusive window: for 10000 to
			// 12000, a start of 7000 fetched by the padding is discarded, and a start of 12000
			// stays.
			if (c.getStartTime() >= startTime && c.getStartTime() <= endTime)
				captionsForWindow.add(c);
		}

		return new TimedTextCEA608Set(captionsForWindow);
	}

	/////////////////////////////////////////////////////////////////////////////
	// ITimedTextProviderAMF
	/////////////////////////////////////////////////////////////////////////////

	private final void buildAmfRenditions()
	{
		if (converterAmf == null)
			return;

		// Missing converter or missing parsed text leaves convertedAMF as it is.
		if (timedText == null)
			return;

		// loop through the renditions
		List<String> keys = timedText.getLanguageKeys();
		for (String languageId : keys)
		{
			TimedTextLanguageRendition rendition = timedText.getLanguageRendition(languageId);
			// Languages whose rendition is absent or holds no captions are skipped and get no
			// cache entry.
			if (rendition != null && rendition.getNumberCaptions() > 0)
			{
				// get all of the timedtext and convert their AMF version
				List captions = rendition.getTimedText();
				if (captions != null && !captions.isEmpty())
				{
					List captionsAMF = converterAmf.convertTimedTextToAMF(timedText, languageId, captions);
					TimedTextLanguageRenditionAMF rendAMF = new TimedTextLanguageRenditionAMF(languageId);
					rendAMF.addTimedText(captionsAMF);
					// A later indexing replaces the cached rendition for the same language id.
					convertedAMF.put(languageId, rendAMF);
				}
			}
		}
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		// A language id that was never cached yields null.
		if (convertedAMF == null)
			return null;

		// get a specific set of AMF objects
		return convertedAMF.get(languageId);
	}

	/**
	 * The methods retrieves a subset of caption data that occurs between the start and end times and returns it as a set of AMF objects
	 */
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime)
	{
		// An empty cache means on-demand conversion of the raw window; otherwise the cached
		// rendition for languageId supplies the slice.
		if (convertedAMF.isEmpty())
		{
			if (converterAmf == null)
				return null;

			// convert the caption between TimedTextCaption and TimedTextAMF
			List captions = getGenericCaptions(languageId, startTime, endTime);
			// The window passes to getGenericCaptions unpadded here, unlike the CEA-608 path.
			List amfCaptions = converterAmf.convertTimedTextToAMF(timedText, languageId, captions);

			return new TimedTextAMFDataSet(amfCaptions);
		}
		else
		{
			// get a specific set of AMF objects for a byte range
			List amfCaptions = convertedAMF.get(languageId).getTimedText(startTime, endTime);
			return new TimedTextAMFDataSet(amfCaptions);
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// ITimedTextProviderWebVTT
	/////////////////////////////////////////////////////////////////////////////

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime)
	{
		// determine the list of webvtt objects that occur in the provided time range
		if (convertedWebVTT.isEmpty())
		{
			// A null result means no cached renditions and no WebVTT converter.
			if (converterWebVTT == null)
				return null;

			// convert the caption between TimedTextCaption and ITimedTextProviderWebVTT
			List captions = getGenericCaptions(languageId, startTime, endTime);
			List webvttCaptions = converterWebVTT.convertTimedTextToWebVTT(timedText, languageId, captions);
			return new TimedTextWebVTTDataSet(languageId, webvttCaptions);
		}
		else
		{
			// get a specific set of WebVTT objects for a byte range
			List webvttCaptions = convertedWebVTT.get(languageId).getTimedText(startTime, endTime);
			// Both branches tag the returned set with the requested languageId.
			return new TimedTextWebVTTDataSet(languageId, webvttCaptions);
		}
	}

	/**
	 * A request is refused when its filename carries an extension that supportsFileExtension
	 * rejects; with no filename or no extension, the decision rests on the companion-file lookup.
	 */
	@Override
	public boolean canProvideTimedText()
	{
		// get the file extension
		if (ctx != null && ctx.captionRequest != null)
		{
			String captionRequestFilename = ctx.captionRequest.getFilename();
			if (captionRequestFilename != null)
			{
				// verify that the request filename contains a supported file extension
				String fileExtension = getFileExtension(captionRequestFilename);
				if (fileExtension != null)
				{
					if (!supportsFileExtension(fileExtension))
						return false;
				}
			}
		}

		// Answers true only if a companion caption file reader is found; the reader is not opened
		// here.
		ITimedTextReader timedTextReader = getCompanionCaptionFile();
		if (timedTextReader == null)
			return false;

		return true;
	}

	@Override
	public String toString()
	{
		// Builds the description text from the supported language ids and file extensions, each
		// formatted by StringUtils.toStringList.
		return String.format(Base64.subSequence(15 * 39, ""), Base64.subSequence(21 - 6, ""), StringUtils.toStringList(getSupportedLanguageIDs()),
				StringUtils.toStringList(getFileExtensions()));
	}
}
