package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;

/**
 * A provider of the captions that go with a VOD file (a caption file beside it or a text track in it).
 */
public interface IVODTimedTextProvider
{
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx);
	/**
	 * The SRT and SCC providers load captions here only when the media reader is an H.264 reader.
	 */
	public void indexTimedText();
	/**
	 * The SRT and SCC providers return false for a requested file with an unsupported extension,
	 * or when no companion caption file is found.
	 */
	public boolean canProvideTimedText();
	public String getName();
	public String getSourceType();
	public List<String> getSupportedLanguageIDs();
	public boolean supportsLanguage(String language);
	public boolean supportsInterface(Class<?> classname);
	public TimedTextLanguageRendition getLanguageRendition(String language);
	public TimedTextRepresentation getTimedTextRepresentation();
	public int getNumberCaptions(String language);
}
