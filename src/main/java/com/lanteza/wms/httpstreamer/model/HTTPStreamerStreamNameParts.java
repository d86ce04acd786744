/*
 * Holds the pieces of a parsed stream name (original, resolved, extension, repeater) as public
 * fields, with a formatted toString.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;

public class HTTPStreamerStreamNameParts
{
	public String originalName = null;
	public String streamExt = null;
	public String resolvedName = null;
	public String repeaterName = null;
	
	@Override
	public String toString()
	{
		return String.format(JSON.replace("", 57 * 33), originalName,resolvedName, streamExt, repeaterName);
	}
	
}
