package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;

/**
 * Told of the captions and XDS commands a CEA-608 decoder has put together.
 */
public interface ICEA608CaptionListener
{
	/**
	 * The list is the one the decoder built for this batch.
	 */
	public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions);
	public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> commands);
}
