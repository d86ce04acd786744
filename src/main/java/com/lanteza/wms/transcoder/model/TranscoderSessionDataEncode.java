package com.lanteza.wms.transcoder.model;

/**
 * The state of one data (metadata) encode of a transcoder session.
 */
public class TranscoderSessionDataEncode
{
	private String name = null;
	private Object lock = new Object();

	public TranscoderSessionDataEncode(String name)
	{
		this.name = name;
	}

	/**
	 * This replaces only the object getLock returns. Nothing in this class synchronizes on it.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getName()
	{
		return name;
	}
}
