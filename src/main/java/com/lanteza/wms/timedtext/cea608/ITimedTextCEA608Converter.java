package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

/**
 * Converts generic caption entries to CEA-608 captions.
 */
public interface ITimedTextCEA608Converter
{
	public void init(ITimedTextContext ctx);
	/**
	 * Converts the entries for one media name into CEA-608 captions.
	 */
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation representation, String mediaName, List<TimedTextEntry> entries);
}
