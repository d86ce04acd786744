package com.lanteza.wms.httpstreamer.model;

/**
 * Outcome of validating a session for one request. Both flags start false, so a session that is
 * never checked is refused with 403 by the adapter.
 */
public class HTTPStreamerSessionValid
{
	public boolean isActive = false;
	public boolean isValidated = false;
}
