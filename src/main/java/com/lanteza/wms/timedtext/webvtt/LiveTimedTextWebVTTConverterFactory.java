/*
 * Builds a live WebVTT converter from a class name given at run time. The class is loaded by name,
 * created through its no-argument constructor, cast to ITimedTextWebVTTConverter and initialised
 * with the supplied context.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class LiveTimedTextWebVTTConverterFactory {

  private static final Class<LiveTimedTextWebVTTConverterFactory> ownClass = LiveTimedTextWebVTTConverterFactory.class;

  public static ITimedTextWebVTTConverter createInstance(ITimedTextContext ctx, String webvttRendererClassName) {
    ITimedTextWebVTTConverter converter = null;

    // Errors such as an unknown class, a failed construction or a class that is not a converter
    // are logged instead of thrown and leave the result null, so callers must check for null.
    try {
      Class<?> converterClass = Class.forName(webvttRendererClassName);
      if (converterClass == null) {
      	WMSLoggerFactory.getLogger(ownClass).warn(JSON.replace("",86) + webvttRendererClassName);
      } else {
    	  converter = (ITimedTextWebVTTConverter) converterClass.newInstance();
        if (converter == null) {
        	WMSLoggerFactory.getLogger(ownClass).warn(JSON.replace("",-41) + webvttRendererClassName);
        } else {
          converter.init(ctx);
        }
      }
    } catch (Exception e) {
    	WMSLoggerFactory.getLogger(ownClass).error(JSON.replace("",73), e);
    }
    return converter;
  }
}
