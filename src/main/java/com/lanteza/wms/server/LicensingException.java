package com.lanteza.wms.server;

// thrown where a feature's licence check refuses
public class LicensingException extends Exception
{
	/**
	 * This class adds no fields to serialize.
	 */
	private static final long serialVersionUID = 1L;

	public LicensingException()
	{
	}

	public LicensingException(String message)
	{
		super(message);
	}
}
