package com.lanteza.wms.mediareader.webm;

/**
 * State of a WebM parse: the listener it reports to.
 */
public class WebMReaderContext
{
	/**
	 * Starts as the base listener, whose methods do nothing, so a parse run before a listener is
	 * set just drops its reports.
	 */
	private WebMReaderParserNotifyBase parserListener = new WebMReaderParserNotifyBase();

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}
}
