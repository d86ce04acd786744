package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

/**
 * A timed text provider that hands out captions as CEA-608 byte pairs.
 */
public interface ITimedTextProviderCEA608
{
	public TimedTextRepresentation getTimedTextRepresentation();
	/**
	 * The CEA-608 data of one language between start and end.
	 */
	public TimedTextCEA608Set getCEA608Data(String language, long start, long end);
}
