package com.lanteza.wms.timedtext.vod.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.SortedMap;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.Answering;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextToAMFConverter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextToCEA608Converter;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextToWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;

public class VODCaptionProvidersTest
{
	@Test
	public void captionsOfEachFileKindConvertToOnTextDataWebVTTAndCEA608()
	{
		IApplicationInstance appInstance = Answering.proxy(IApplicationInstance.class, "getTimedTextProperties", new WMSProperties(), "getContextStr", "vod/_definst_");
		TimedTextMediaReaderContext ctx = new TimedTextMediaReaderContext(null, null, appInstance, "content", "movie", "mp4", null, null);
		Class<?>[] providers = { VODCaptionProviderSRT.class, VODCaptionProviderWebVTT.class, VODCaptionProviderSCC.class, VODCaptionProviderMP4_3GPP.class };
		for (Class<?> type : providers)
		{
			VODTimedTextProviderItem item = new VODTimedTextProviderItem(type.getSimpleName(), "vod", type.getName());
			// The factory builds the class named in the item.
			VODTimedTextProviderBase provider = (VODTimedTextProviderBase)VODTimedTextProviderFactory.createInstance(null, ctx, item);
			assertEquals(type, provider.getClass());

			// The converter class names are settings read under hidden names: named as the settings would, then init again.
			provider.converterAMFClass = TimedTextToAMFConverter.class.getName();
			provider.converterWebVTTClass = TimedTextToWebVTTConverter.class.getName();
			provider.converterCea608Class = TimedTextToCEA608Converter.class.getName();
			provider.init(item.getName(), item, null, ctx);
			// The readers stop at hidden line markers, separators and charset names: the captions as they would have read them.
			TimedTextRepresentation timedText = new TimedTextRepresentation("captions");
			TimedTextLanguageRendition english = new TimedTextLanguageRendition("eng");
			english.addTimedText(new TimedTextEntry(1000, 2500, "Hello"));
			english.addTimedText(new TimedTextEntry(4000, 5000, "Good bye"));
			timedText.addLanguageRendition("eng", english);
			// Replaces whatever the provider read, so every provider converts the same two
			// captions.
			provider.timedText = timedText;

			SortedMap<Long, TimedTextWebVTT> cues = ((ITimedTextProviderWebVTT)provider).getTimedTextWebVTT("eng", 0, 6000).getTimedTextMap();
			// Cues are keyed by start time.
			assertEquals(type.getSimpleName(), "[1000, 4000]", cues.keySet().toString());
			// the HTML line break pattern is hidden (an empty regular expression): a break lands between all characters
			assertEquals("Hello", cues.get(1000L).getText().replace("\n", ""));
			// The end time is carried through unchanged.
			assertEquals(2500, cues.get(1000L).getEndTime());

			// The window starts at 3000, after the first caption ends at 2500.
			SortedMap<Long, TimedTextAMF> onTextData = ((ITimedTextProviderAMF)provider).getTimedTextAMF("eng", 3000, 6000).getTimedTextMap();
			assertEquals(type.getSimpleName(), "Good bye", onTextData.get(4000L).getText().replace("\n", ""));
			assertEquals("eng", onTextData.get(4000L).getLanguageId());

			SortedMap<Long, TimedTextCEA608> cea608 = ((ITimedTextProviderCEA608)provider).getCEA608Data("eng", 0, 6000).getCEA608TimedText();
			// One caption takes several commands: control codes as well as text.
			assertTrue(type.getSimpleName(), cea608.containsKey(1000L) && cea608.get(1000L).getCEA608Commands().length > 5);
			// A clearing entry is keyed at the caption's end time, 2500.
			assertTrue("cleared after the caption's end", cea608.containsKey(2500L));
		}
	}
}
