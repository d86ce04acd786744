/*
 * Creates a timed-text AMF converter by reflection from a class name and initializes it with the
 * given context. Load, instantiation, cast and init failures are caught and logged. The result is
 * then null, or the created instance if init itself threw.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextAMFConverterFactory
{
	private static final Class<TimedTextAMFConverterFactory> logClass = TimedTextAMFConverterFactory.class;
	
	
	public static ITimedTextAMFConverter createInstance(ITimedTextContext ctx, String timedTextAMFConverterClassStr)
	{
		ITimedTextAMFConverter timedTextAMFConverter = null;

		try
		{
			// An unknown name makes Class.forName throw, which the catch block below logs.
			Class<?> streamNameAliasTranslatorClass = Class.forName(timedTextAMFConverterClassStr);
			if (streamNameAliasTranslatorClass == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(5, "") + timedTextAMFConverterClassStr);
			}
			else
			{
				timedTextAMFConverter = (ITimedTextAMFConverter) streamNameAliasTranslatorClass.newInstance();
				if (timedTextAMFConverter == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(6, "") + timedTextAMFConverterClassStr);
				}
				else
				{
					// init runs before the return, so callers receive a converter already
					// configured from ctx.
					timedTextAMFConverter.init(ctx);
				}	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 3), e);
		}
		
		return timedTextAMFConverter;
	}
}
