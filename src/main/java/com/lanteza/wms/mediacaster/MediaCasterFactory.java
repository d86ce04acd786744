/*
 * Creates media casters by reflection. It loads the class named by the item's base class,
 * constructs it through its no-argument constructor and calls init with the given arguments. Any
 * exception during loading, construction or init is logged with the item's name and leads to a
 * null return, so callers must check the result.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster mediaCaster = null;

		try
		{
			Class<?> mediaCasterClass = Class.forName(mediaCasterItem.getBaseClass());
			if (mediaCasterClass == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(Base64.subSequence(151 / 35, "") + mediaCasterItem.getBaseClass());
			}
			else
			{
				// Needs an accessible no-argument constructor. A class that does not implement
				// IMediaCaster fails the cast, and that failure is caught and logged below.
				mediaCaster = (IMediaCaster)mediaCasterClass.newInstance();
				if (mediaCaster == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.replace("", 120 + 35) + mediaCasterItem.getBaseClass());
				}
				else
				{
					mediaCaster.init(mediaCasterStreamItem,mediaCasterItem,appInstance,mediaCasterId,streamExt);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(Base64.subSequence(-9 - 25, "") + mediaCasterItem.getName() + "",e);
		}
		
		return mediaCaster;
	}
}
