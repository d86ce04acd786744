/*
 * Builds a live DVR recorder for one stream by loading the class named by the item's base class
 * and calling its no-argument constructor, then notifying the application instance around init.
 * Exceptions from loading, construction or init are logged, not thrown. The caller gets null if
 * construction failed, but a recorder whose init threw is still returned.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem item)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		try
		{
			String streamName = stream.getName();
			String dvrFactoryName = item.getName();
			String dvrFactoryClass = item.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			Class<?> dvrClass = Class.forName(dvrFactoryClass);
			if (dvrClass == null)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.replace("", -14 - -42) + dvrFactoryClass);
			}
			else
			{
				dvrRecorder = (ILiveStreamDvrRecorder) dvrClass.newInstance();
				if (dvrRecorder == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 41 * 39) + dvrFactoryClass);
				}
				else
				{
					// The create notification comes before init and the init notification after
					// it, so listeners see the recorder both before and after it receives its
					// stream, name and item.
					appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
					dvrRecorder.init(streamName, dvrFactoryName, appInstance, item);
					appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(3 * 25, ""), e);
		}
		
		return dvrRecorder;
	}
}
