/*
 * Creates a PlaylistParser from a class name by loading the class and calling its no-argument
 * constructor. Any failure is logged and yields null, so callers must check the result.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
	public static PlaylistParser getInstance(String parserClass)
	{
		PlaylistParser parser = null;
		try
		{
			Class<?> cls = Class.forName(parserClass);
			if(cls == null)
			{
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.subSequence(46 - -17,"") + parserClass);
				return parser;
			}
			else
			{
				// A class that is not a PlaylistParser throws ClassCastException here, and the
				// catch below turns that into a null result.
				parser = (PlaylistParser)cls.newInstance();
			}
			
			if(parser == null)
			{
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(JSON.replace("",943 / 135) + parserClass);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(JSON.replace("",-37 - 30) + parserClass + Base64.subSequence(299 / 98,""), e);
		}
		return parser;
	}
}
