/*
 * Creates a CEA-608 converter from a class name found at run time. It loads the class, builds it
 * with its no-argument constructor and calls init with the context before returning it. Any
 * exception is logged. If the exception comes before the instance exists, the result is null. If
 * init throws, the instance already built is still returned.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextCEA608ConverterFactory
{
	private static final Class<TimedTextCEA608ConverterFactory> logClass = TimedTextCEA608ConverterFactory.class ;
	
	public static ITimedTextCEA608Converter createInstance(ITimedTextContext context, String factoryName)
	{
		ITimedTextCEA608Converter parser = null;
		
		try
		{
			Class<?> cls = Class.forName(factoryName);
			if (cls == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("",618/96) + factoryName);
				return null;
			}

			// The cast throws ClassCastException when the named class does not implement
			// ITimedTextCEA608Converter, and newInstance needs an accessible no-argument
			// constructor; the catch below logs both cases.
			parser = (ITimedTextCEA608Converter)cls.newInstance();
			if (parser == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("",4+40)+factoryName);
				return null;
			}

			parser.init(context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("",1019/253), e);
		}

		return parser;
	}
}
