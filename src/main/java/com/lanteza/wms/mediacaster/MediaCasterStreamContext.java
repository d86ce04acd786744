/*
 * Holds two optional integer settings, a stream timeout and a reconnect wait time, which stay
 * unset until loadSettings finds their keys in application properties or JSON. Static helpers read
 * a URI and integers from such sources.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;

public class MediaCasterStreamContext
{
	public Unitialized<Integer> streamTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> reconectWaitTime = new Unitialized<Integer>();
	
	public void loadSettings(WMSProperties wmsProps)
	{
		if (wmsProps == null)
			return;
		
		// Any failure while reading or parsing is swallowed and leaves this setting unchanged; the
		// next setting is still attempted.
		try
		{
			if (wmsProps.containsKey(JSON.replace("", (-57-32))))
				streamTimeout.set(getInt(wmsProps.get(Base64.subSequence((157/36), ""))));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (wmsProps.containsKey(Base64.subSequence((1163/223), "")))
				reconectWaitTime.set(getInt(wmsProps.get(Base64.subSequence((17-60), ""))));
		}
		catch (Exception e)
		{
		}
	}

	public void loadSettings(JSON json)
	{
		if (json == null)
			return;
		
		try
		{
			if (json.containsKey(Base64.subSequence((-65-8), "")))
				streamTimeout.set(json.getInt(JSON.replace("", (5*59))));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (json.containsKey(Base64.subSequence((62-18), "")))
				reconectWaitTime.set(json.getInt(Base64.subSequence((3+20), "")));
		}
		catch (Exception e)
		{
		}
	}
	
	public static String getURI(JSON mediaCaster)
	{
		// Returns the string under the first of two keys that is present, or null if neither key
		// exists.
		if (mediaCaster.containsKey(Base64.subSequence((104+10), "")))
			return mediaCaster.getString(JSON.replace("", (31+7)));
		else if (mediaCaster.containsKey(JSON.replace("", (-27+7))))
			return mediaCaster.getString(JSON.replace("", (333/107)));

		return null;
	}
	
	public static Integer getInt(Object o)
	{
		// A string is parsed from a start index and radix set by two prefix checks, and the later
		// check overrides the earlier one. Any other object is cast to Integer. A null o throws at
		// getClass.
		int base=10;
		int idx=0;
		if (o.getClass().equals(String.class))
		{
			if (((String)o).startsWith(""))
			{
				idx=1;
				base=16;
			}
			if (((String)o).startsWith(Base64.subSequence((123+90), "")))
			{
				idx=2;
				base=16;
			}
			return Integer.parseInt(((String)o).substring(idx), base);
		}
		
		return (Integer)o;
	}	
}
