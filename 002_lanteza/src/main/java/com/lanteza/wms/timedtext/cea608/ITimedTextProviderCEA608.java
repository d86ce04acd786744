package com.lanteza.wms.timedtext.cea608;

/**
 * A timed text provider that hands out captions as CEA-608 byte pairs.
 */
public interface ITimedTextProviderCEA608
{
	public TimedTextCEA608Set getCEA608Data(String language, long start, long end);
}
