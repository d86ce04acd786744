/*
 * Builds a depacketizer from its configuration item. It merges the item's properties and the
 * application's RTP properties, with the application values winning. It may load a wrapper class
 * named by a property, then creates the item's base class through reflection and puts it inside
 * the wrapper if one was loaded. Finally it calls setProperties and then init on the result.
 * Errors are logged and null is returned.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	public final static String DEFAULT_RTPDEPACKETIZERWRAPPERNAME = "";

	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		// Without an application instance, only the item's properties are used.
		return createInstance(rtpContext, rtpDePacketizerItem, null);
	}
	
	@SuppressWarnings("rawtypes")
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer rtpDePacketizer = null;
		try
		{
			WMSProperties properties = new WMSProperties();
			if (rtpDePacketizerItem != null)
				properties.putAll(rtpDePacketizerItem.getProperties());
			
			if (appInstance != null)
				properties.putAll(appInstance.getRTPProperties());
			
			IRTPDePacketizerWrapper rtpDePacketizerWrapper = null;
			String wrapper = properties.getPropertyStr(JSON.replace("", 105 + 48), DEFAULT_RTPDEPACKETIZERWRAPPERNAME);
			// An absent or empty wrapper name means no wrapper. If the wrapper fails to load, the
			// error is logged and the depacketizer is returned unwrapped.
			if (wrapper != null && !wrapper.isEmpty())
			{
	    		try
	    		{
	    			Class cls = Class.forName(wrapper);
	    			rtpDePacketizerWrapper = (IRTPDePacketizerWrapper)cls.newInstance();
	    		}
	    		catch(Exception e)
	    		{
	    			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.replace("", 642 / 186) + wrapper + Base64.subSequence(19 + 38, ""), e);
	    		}
			}
	    	
			String className = rtpDePacketizerItem.getBaseClass();
			
    		try
    		{
    			Class cls = Class.forName(className);
    			if (cls == null)
    			{
    				WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.subSequence(23 - -50, "") + wrapper + "");
    			}
    			else
    			{
    				rtpDePacketizer = (IRTPDePacketizer)cls.newInstance();
    			}
    		}
    		catch(Exception e)
    		{
    			// A LicensingException is not logged, and the method returns null.
    			if (!(e instanceof LicensingException))
    				WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.subSequence(63 * 13, "") + className + Base64.subSequence(57 * 29, ""), e);
    		}

    		if (rtpDePacketizer != null)
    		{
	    		// The wrapper holds the real depacketizer and takes its place, so the properties
	    		// and init below go to the wrapper.
	    		if (rtpDePacketizerWrapper != null)
	    		{
	    			rtpDePacketizerWrapper.setDePacketizer(rtpDePacketizer);
	    			rtpDePacketizer = rtpDePacketizerWrapper;
	    		}
	    		
				// setProperties must come before init because init reads the merged properties.
				rtpDePacketizer.setProperties(properties);
				rtpDePacketizer.init(rtpContext, rtpDePacketizerItem);
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.subSequence(12 - 42, ""), e);
		}
		return rtpDePacketizer;
	}	
}
