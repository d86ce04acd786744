/*
 * Logs a message at info level through the logger of the given class, formatted as
 * [SimpleName.method] msg, and does so only when the flag is true.
 */
package com.lanteza.wms.rest.swagger.utils;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class Debug {
	
	public static void debug(boolean debugEndpoints, Class<?> clazz, String method, String msg) {
		if (debugEndpoints) {
			WMSLoggerFactory.getLogger(clazz).info(
				new StringBuilder().append("[").append(clazz.getSimpleName()).append(".").append(method).append("]").append(" ").append(msg).toString()
			);
		}
	}

}
