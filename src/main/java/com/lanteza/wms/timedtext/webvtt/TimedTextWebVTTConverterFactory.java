/*
 * Builds a WebVTT converter from a class name at run time. The class is loaded, instantiated
 * through its no-argument constructor, cast to ITimedTextWebVTTConverter and handed the context
 * through init before it is returned.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextWebVTTConverterFactory
{

	private final static Class<TimedTextWebVTTConverterFactory> logClass = TimedTextWebVTTConverterFactory.class;
	
	public static ITimedTextWebVTTConverter createInstance(TimedTextMediaReaderContext ctx, String fullClassName)
	{
		ITimedTextWebVTTConverter theInstance = null;
		try
		{
			Class<?> ttmCls = Class.forName(fullClassName);
			if (ttmCls == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(198 / 39, "")+fullClassName);
			}
			else
			{
				theInstance = (ITimedTextWebVTTConverter) ttmCls.newInstance();
				if (theInstance == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(112 - 16, "")+fullClassName);
				}
				else
				{
					theInstance.init(ctx);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, such as an unknown class, no accessible no-argument constructor or a
			// class of the wrong type, is logged and null is returned, so callers must check the
			// result.
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(87 + 92, ""), e);
		}
	
		return theInstance;
	}

}
