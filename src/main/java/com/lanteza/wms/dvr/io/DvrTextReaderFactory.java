/*
 * Builds a DVR text reader by reflection from a class name, checks that it implements
 * IDvrTextReader, and initialises it. A wrong type yields null after an error is logged; other
 * exceptions are logged.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> logClass = DvrTextReaderFactory.class;

	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String textReaderClass, IDvrFileSystem fileSystem, String basePath, IMediaStream stream)
	{
		IDvrTextReader textReader = null;
		try
		{
			Object readerObj = Class.forName(textReaderClass).newInstance();
			if (!(readerObj instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(352 / 55, "") + textReaderClass + JSON.replace("", 107 - 70));
				readerObj = null;
			}
			textReader = (IDvrTextReader) readerObj;
			if (textReader == null)
				return null;
			
			// init takes the stream before the file system, unlike this method's parameter order.
			// If it throws, the reader is still returned.
			textReader.init(appInstance, stream, fileSystem, basePath);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(48 - -52, ""), e);
		}
		return textReader;
	}
}
