package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

/**
 * Converts generic caption entries to AMF onTextData entries.
 */
public interface ITimedTextAMFConverter
{
	public void init(ITimedTextContext ctx);
	/**
	 * Converts the entries of one language, named by languageID, into AMF entries.
	 */
	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation representation, String languageID, List<TimedTextEntry> timedTextEntries);
}
