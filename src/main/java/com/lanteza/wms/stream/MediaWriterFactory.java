/*
 * Creates a media writer by looking up its definition under the lower-cased name, instantiating
 * the definition's class by reflection, and handing the writer the definition and its parent
 * stream. An unknown name or any exception is logged and yields null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriterList mediaWriterList, String mediaWriterName, IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;
		try
		{
			// The name is lower-cased first, so "ABC" and "abc" ask for the same entry; a null
			// name throws inside the try and is logged.
			MediaWriterItem mediaWriterDef = mediaWriterList.getMediaWriterDef(mediaWriterName.toLowerCase());
			if (mediaWriterDef != null)
			{
				// The class needs an accessible no-argument constructor and must implement
				// IMediaWriter, or the catch below logs the failure.
				mediaWriter = (IMediaWriter)Class.forName(mediaWriterDef.getBaseClass()).newInstance();
				if (mediaWriter != null)
				{
					mediaWriter.setMediaWriterItem(mediaWriterDef);
					mediaWriter.setParent(stream);
				}
			}
			else
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.subSequence(53- -21,"")+mediaWriterName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.subSequence(59*45,""), e);
		}
		return mediaWriter;
	}
	
}
