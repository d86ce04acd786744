package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

/**
 * The application instance and stream name a live timed text provider works for.
 */
public class TimedTextLiveContext implements ITimedTextContext
{
	public IApplicationInstance appInstance = null;
	public String streamName = null;

	/**
	 * Both values are stored as given, with no null check; getAppInstance returns the instance
	 * passed here.
	 */
	public TimedTextLiveContext(IApplicationInstance appInstance, String streamName)
	{
		this.appInstance = appInstance;
		this.streamName = streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
