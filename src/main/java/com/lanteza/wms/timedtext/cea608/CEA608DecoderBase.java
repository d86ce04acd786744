package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the live CEA-608 decoders share: the stream, the CEA-608 to timed text converter, the
 * flush and logging settings and the listeners.
 */
public abstract class CEA608DecoderBase implements ICEA608Decoder
{
	protected IMediaStream stream = null;
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();
	protected long lastCaptionDTS = 0;
	/**
	 * Defaults to 1000; callers replace it through setIdleTimeToFlushDecoder.
	 */
	protected int idleTimeToFlushDecoder = 1000;
	protected boolean verboseLogging = false;
	protected boolean log608AsRaw = false;
	protected boolean log608AsSCC = false;
	protected int maximumWarnMessages = 0;
	protected int numLogMessages = 0;
	/**
	 * Copy-on-write, so a listener can add or remove listeners while a notification runs. Each
	 * loop sees the list as it was when the loop began.
	 */
	private List<ICEA608CaptionListener> listeners = new CopyOnWriteArrayList<ICEA608CaptionListener>();

	public CEA608DecoderBase(IMediaStream stream)
	{
		this.stream = stream;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void addCaptionListener(ICEA608CaptionListener listener)
	{
		listeners.add(listener);
	}

	public void removeCaptionListener(ICEA608CaptionListener listener)
	{
		listeners.remove(listener);
	}

	protected void notifyCaptionsAdded(ArrayList<TimedTextEntry> captions)
	{
		// Every listener gets the same list instance.
		for (ICEA608CaptionListener listener : listeners)
			listener.onCaptionsAdded(this, captions);
	}

	protected void notifyXDSAdded(ArrayList<XDSCommand> commands)
	{
		for (ICEA608CaptionListener listener : listeners)
			listener.onXDSAdded(this, commands);
	}

	public void setEnableField1(boolean enabled)
	{
		// The converter numbers fields from 0, so field 1 is index 0 and field 2 is index 1.
		parser.setFieldEnabled((short)0, enabled);
	}

	public void setEnableField2(boolean enabled)
	{
		parser.setFieldEnabled((short)1, enabled);
	}

	public void setXDSParsingEnabled(boolean enabled)
	{
		parser.setXDSParsingEnabled(enabled);
	}

	public void setVerboseLogging(boolean verboseLogging)
	{
		this.verboseLogging = verboseLogging;
		// Verbose logging also turns on the converter's verbose parsing.
		parser.setDebugVerboseParsing(verboseLogging);
	}

	public void setIdleTimeToFlushDecoder(int idleTimeToFlushDecoder)
	{
		this.idleTimeToFlushDecoder = idleTimeToFlushDecoder;
	}

	public void setLog608AsRaw(boolean log608AsRaw)
	{
		this.log608AsRaw = log608AsRaw;
	}

	public void setLog608AsSCC(boolean log608AsSCC)
	{
		this.log608AsSCC = log608AsSCC;
	}

	public void setMaximumWarnMessages(int maximumWarnMessages)
	{
		this.maximumWarnMessages = maximumWarnMessages;
	}
}
