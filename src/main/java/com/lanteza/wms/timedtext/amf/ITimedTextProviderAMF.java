package com.lanteza.wms.timedtext.amf;

/**
 * A timed text provider that hands out captions as AMF onTextData.
 */
public interface ITimedTextProviderAMF
{
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language);
	/**
	 * The captions of one language between start and end.
	 */
	public TimedTextAMFDataSet getTimedTextAMF(String language, long start, long end);
}
