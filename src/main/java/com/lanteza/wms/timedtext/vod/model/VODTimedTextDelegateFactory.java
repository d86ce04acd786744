/*
 * Creates a timed-text delegate by reflection from a fully qualified class name and initialises it
 * with the reader and context. It returns null if the class cannot be loaded or instantiated.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

public class VODTimedTextDelegateFactory
{
	private static final Class<VODTimedTextDelegateFactory> loggerClass = VODTimedTextDelegateFactory.class;
	
	public static IVODTimedTextDelegate createInstance(IMediaReader mr, TimedTextMediaReaderContext ctx, String timedTextDelegate)
	{
		// allows us to either return null OR return an implementation
		IVODTimedTextDelegate delegate = null;
		try
		{
			// An unknown class name makes forName throw; that is handled by the catch, which logs
			// the error and returns null.
			Class<?> cls = Class.forName(timedTextDelegate);
			if (cls == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.replace("", 59 + 100) + timedTextDelegate);
			}
			else
			{
				// This fails, and ends in the catch, if the class has no accessible no-argument
				// constructor or does not implement IVODTimedTextDelegate.
				delegate = (IVODTimedTextDelegate) cls.newInstance();
				if (delegate == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.replace("", -10 - 45) + timedTextDelegate);
				}
				else
				{
					// For a VODTimedTextDelegateBase subclass, passing null leaves the
					// supportedInterface that the subclass set for itself.
					delegate.init(mr, ctx, null);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.replace("", 1028 / 149), e);
		}
		
		return delegate;
	}
}
