/*
 * Supplies captions read from a companion caption file for a VOD item as CEA-608, AMF and WebVTT
 * data. init reads settings from the application's timed text properties and then builds the three
 * converters from their class names. indexTimedText reads the companion file into the inherited
 * timedText field and caches an AMF rendition per language in convertedAMF. The range getters
 * serve from that cache when it has entries, and otherwise convert the generic captions for the
 * range on each call. Only indexTimedText is synchronized, so the getters can run while indexing
 * fills convertedAMF.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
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

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderSCC extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
    static final Class<VODCaptionProviderSCC> selfClass = VODCaptionProviderSCC.class;

    /**
     * Created in init by the CEA-608 factory; it can be null, and getCEA608Data checks for that.
     */
    protected ITimedTextCEA608Converter converterCea608;
    protected ITimedTextAMFConverter converterAmf;
    /**
     * Keyed by language; filled only by convertCaptionsToAmf, and its being empty decides how
     * getTimedTextAMF answers.
     */
    protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
    protected ITimedTextWebVTTConverter converterWebVTT;
    /**
     * getTimedTextWebVTT serves from this map only when it has entries.
     */
    protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

    /**
     * init never reads converterCea608Class from the properties, so the value set here is the one
     * the CEA-608 factory receives.
     */
    public VODCaptionProviderSCC()
    {
        converterCea608Class = Base64.subSequence(983 / 238, "");
    }

    @Override
    public void init(String key, VODTimedTextProviderItem mediaReader, IMediaReader reader, TimedTextMediaReaderContext ctx)
    {
        super.init(key, mediaReader, reader, ctx);
        // Assigned after super.init, so this value replaces any mediaReaderType that super.init
        // set.
        mediaReaderType = Base64.subSequence(117 + 89, "");

        // Without a context or application instance, every setting keeps its current value, but
        // the converters below are still created.
        if (ctx != null && ctx.appInstance != null)
        {
            WMSProperties timedtextProps = this.ctx.appInstance.getTimedTextProperties();

            // contextStr is the application context string joined to the media name; it appears in
            // the indexing-time log.
            contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;

            undefinedLanguageId = timedtextProps.getPropertyStr(JSON.replace("", 25 * 43), undefinedLanguageId);

            // The second lookup gets the first result as its fallback, so a value under the second
            // key takes precedence over the first; the same pairing is used for WebVTT and the
            // debug flag.
            converterAMFClass = timedtextProps.getPropertyStr(JSON.replace("", 65 + 103), converterAMFClass);
            converterAMFClass = timedtextProps.getPropertyStr(Base64.subSequence(23 * 41, ""), converterAMFClass);
            
            converterWebVTTClass = timedtextProps.getPropertyStr(JSON.replace("", -58 - -6), converterWebVTTClass);
            converterWebVTTClass = timedtextProps.getPropertyStr(JSON.replace("", -55 - 54), converterWebVTTClass);

            captionPathNamingRule = timedtextProps.getPropertyStr(JSON.replace("", 1273 / 231), captionPathNamingRule);
            captionFileNamingRule = timedtextProps.getPropertyStr(Base64.subSequence(-30 - 8, ""), captionFileNamingRule);

            maximumCaptionDuration = timedtextProps.getPropertyInt(Base64.subSequence(125 + 2, ""), maximumCaptionDuration);
           
            debugCaptionFileDetermination = timedtextProps.getPropertyBoolean(Base64.subSequence(10 + 69, ""), debugCaptionFileDetermination);
            debugCaptionFileDetermination = timedtextProps.getPropertyBoolean(Base64.subSequence(240 / 64, ""), debugCaptionFileDetermination);
           
            captionCharSet = timedtextProps.getPropertyStr(JSON.replace("", 28 + 116), captionCharSet);

            debugIndexingTime = timedtextProps.getPropertyBoolean(Base64.subSequence(30 - 3, ""), debugIndexingTime);
        }

        // The factories run on every init, even when ctx is null; any of them may return null, and
        // each getter checks its converter before use.
        converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
       
        converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
        
        converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
    }

    @Override
    public synchronized void indexTimedText()
    {
        // Only H.264 media readers are indexed; for any other reader timedText and convertedAMF
        // are left as they were.
        if (mediaReader instanceof MediaReaderH264)
        {
            Date indexStart = new Date();
            
            ITimedTextReader companion = getCompanionCaptionFile();
            // With no companion file, indexing ends here and no timing line is logged.
            if (companion == null)
                return;

            try
            {
                if (!companion.isOpen())
                    companion.open();

                // The reader's result is kept in the inherited field, which getGenericCaptions and
                // the converters read later.
                timedText = companion.getTimedText();

                // AMF conversion runs only when the reader returned text; a null result leaves any
                // earlier convertedAMF entries in place.
                if (timedText != null)
                    convertCaptionsToAmf();                
            }
            catch (Exception ex)
            {
                // Failures from open, read or conversion are logged and not rethrown, so callers
                // of indexTimedText never see them.
                WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.replace("", 7 * 49), Base64.subSequence(25 * 11, ""), ex.getMessage()), ex);
            }
            finally
            {
                // The reader is closed on every path, including when open threw.
                companion.close();
            }

            if (debugIndexingTime)
            {
                Date indexStop = new Date();
                // The elapsed value is the difference between the two Date timestamps taken around
                // the indexing.
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.replace("", 679 / 98), JSON.replace("", 17 * 27), contextStr, indexStop.getTime() - indexStart.getTime()));
            }
        }
    }

    @Override
    public TimedTextCEA608Set getCEA608Data(String language, long startTime, long endTime)
    {
        if (converterCea608 == null)
            return null;
        // The captions for the range are passed to the converter together with the whole
        // timedText, so the converter can see the full file as well as the selection.
        List captions = getGenericCaptions(language, startTime, endTime);
        List cea608 = converterCea608.convertTextCaptionsToCEA608(timedText, language, captions);
        return new TimedTextCEA608Set(cea608);
    }

    /**
     * Caches one AMF rendition per language; a language is skipped when its rendition is null, has
     * zero captions or has an empty list. put replaces an earlier entry for the same language, so
     * indexing again overwrites the cache per language.
     */
    private final void convertCaptionsToAmf()
    {
        if (converterAmf == null)
            return;
        
        if (timedText == null)
            return;
        
        for (String language : timedText.getLanguageKeys())
        {
            TimedTextLanguageRendition timedTextLanguageRendition = timedText.getLanguageRendition(language);
            if (timedTextLanguageRendition != null && timedTextLanguageRendition.getNumberCaptions() > 0) 
            {
                List timedTextList = timedTextLanguageRendition.getTimedText();
                if (timedTextList == null || timedTextList.isEmpty())
                    continue;
                List amf = converterAmf.convertTimedTextToAMF(timedText, language, timedTextList);
                TimedTextLanguageRenditionAMF convertedAmf = new TimedTextLanguageRenditionAMF(language);
                convertedAmf.addTimedText(amf);
                convertedAMF.put(language, convertedAmf);
            }
        }
    }

    @Override
    public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
    {
        if (convertedAMF == null)
            return null;
        return convertedAMF.get(language);
    }

    @Override
    public TimedTextAMFDataSet getTimedTextAMF(String language, long startTime, long endTime)
    {
        // An empty map means indexing stored nothing, so the range is converted on demand. The
        // local timedText list shadows the field, which is why the whole timed text is passed as
        // this.timedText.
        if (convertedAMF.isEmpty())
        {
            if (converterAmf == null)
                return null;
            List timedText = getGenericCaptions(language, startTime, endTime);
            List amf = converterAmf.convertTimedTextToAMF(this.timedText, language, timedText);
            return new TimedTextAMFDataSet(amf);
        }
        // Once any language is cached, the request is answered by slicing that language's cached
        // rendition by start and end time.
        List amf = convertedAMF.get(language).getTimedText(startTime, endTime);
        return new TimedTextAMFDataSet(amf);
    }
    
    @Override
    public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long startTime, long endTime)
    {
        if (convertedWebVTT.isEmpty())
        {
            // As with AMF, a missing converter yields null rather than an empty set.
            if (converterWebVTT == null)
                return null;
            List timedText = getGenericCaptions(language, startTime, endTime);
            List webvtt = converterWebVTT.convertTimedTextToWebVTT(this.timedText, language, timedText);
            return new TimedTextWebVTTDataSet(language, webvtt);
        }
        // Uses the same slicing by start and end time as the AMF path.
        List webvtt = convertedWebVTT.get(language).getTimedText(startTime, endTime);
        return new TimedTextWebVTTDataSet(language, webvtt);
    }

    @Override
    public boolean canProvideTimedText()
    {
        // A request that names a file whose extension is not supported is refused; a request with
        // no filename, or a file with no extension, moves on to the companion-file check.
        if (ctx != null && ctx.captionRequest != null)
        {
            String file = ctx.captionRequest.getFilename();
            if (file != null)
            {
                String ext = getFileExtension(file);
                if (ext != null && !supportsFileExtension(ext))
                    return false;
            }
        }

        // getCompanionCaptionFile is called again here; the reader it returns is not kept, and
        // indexTimedText looks it up once more.
        return getCompanionCaptionFile() != null;
    }
    
    @Override
    public String toString()
    {
        // Lists the supported language IDs and the file extensions.
        return String.format(Base64.subSequence(504 / 108, ""), JSON.replace("", 53 * 63), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
    }
}
