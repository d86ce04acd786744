/*
 * Holds one timed-text region: an identifier, an optional style reference and a property set. The
 * id and the properties reference are read and written under a private lock object, while styleRef
 * is not synchronized.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextRegion {
	
	@SuppressWarnings("unused")
	private static final Class<TimedTextRegion> loggerClass = TimedTextRegion.class;
	
	protected Object lock = new Object();
	protected String id;
	protected String styleRef = null;
	
	protected WMSProperties properties = new WMSProperties();
	
	public TimedTextRegion(String id)
	{
		this.id = id;
	}

	/**
	 * Exposes the monitor so callers can hold it across several calls, for example while changing
	 * the returned properties.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Returns the live property set, not a copy; the lock covers only reading the field.
	 */
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	public String getId() {
		synchronized(lock)
		{
			return id;
		}
	}

	public void setId(String id) {
		synchronized(lock)
		{
			this.id = id;
		}
	}

	public String getStyleRef() {
		return styleRef;
	}

	public void setStyleRef(String styleRef) {
		this.styleRef = styleRef;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.replace("", 391), JSON.replace("", 1), id, styleRef, StringUtils.toStringList(properties));
	}
	
}
