package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Where timed text is converted: the application instance whose timed text properties apply.
 */
public interface ITimedTextContext
{
	/**
	 * The SRT and SCC providers read their timed text properties from the instance returned here.
	 */
	public IApplicationInstance getAppInstance();
}
