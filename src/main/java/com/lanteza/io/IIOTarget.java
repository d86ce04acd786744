package com.lanteza.io;

public interface IIOTarget
{
	/**
	 * Called from IORequest.run; waiters are woken even if this throws.
	 */
	public void executeIORequest();
}
