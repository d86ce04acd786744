/*
 * Builds a media reader from the named type's definition by reflection. It merges the definition's
 * properties with the application instance's media reader properties and reports the new reader to
 * the application instance.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * This class creates IMediaReader instances.
 * @see IMediaReader
 */
public class MediaReaderFactory {

	/**
	 * The lookup is case-insensitive because the type is lowercased first. Failures are logged and
	 * yield null, but if an exception occurs after the instance is created, the partly set-up
	 * reader is still returned.
	 */
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String mediaReadType)
	{
		
		IMediaReader mediaReader = null;

		try
		{
			MediaReaderItem mediaReaderDef = mediaReaderList.getMediaReaderDef(mediaReadType.toLowerCase());
			if (mediaReaderDef != null)
			{
				mediaReader = (IMediaReader) Class.forName(mediaReaderDef.getBaseClass()).newInstance();

				if (mediaReader != null)
				{
					WMSProperties props = new WMSProperties();
					WMSProperties.cloneProperties(mediaReaderDef.getProperties(), props);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
				
					mediaReader.setMediaReaderItem(mediaReaderDef);
					mediaReader.setProperties(props);
					
					// Called only after the item and merged properties are set, so the reader
					// handed over is already configured.
					appInstance.notifyMediaReaderCreate(mediaReader);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.subSequence(-46-(-47),"")+mediaReadType);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(JSON.replace("",201/43), ex);
		}

		return mediaReader;
	}
}
