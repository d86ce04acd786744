package com.lanteza.wms.timedtext.cea608;

/**
 * Gets the warnings and errors of the CEA-608 to timed text conversion.
 */
public interface ICEA608TimedTextParserErrorHandler
{
	/**
	 * The converter passed in is the one that met the problem.
	 */
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String detail);
	public void handleParserError(CEA608ToTimedTextConverter converter, String detail);
}
