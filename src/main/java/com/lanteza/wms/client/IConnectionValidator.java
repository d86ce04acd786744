package com.lanteza.wms.client;

public interface IConnectionValidator
{
	/**
	 * Returns whether the counter should accept the held connection.
	 */
	public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] b);
}
