package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;
import java.util.Map;

/**
 * Picks and runs the VOD timed text providers a media reader uses for one kind of client.
 */
public interface IVODTimedTextDelegate
{
	/**
	 * The context carries the reader, paths and caption request that the providers are initialised
	 * with.
	 */
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface);
	public void initializeTimedTextProviders();
	public void indexTimedText();
	public List<IVODTimedTextProvider> getTimedTextProviders();
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> cls);
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> cls, String languageCode);
	/**
	 * Each request language is mapped to one provider; the map is keyed by language string.
	 */
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest request, Class<?> cls);
}
