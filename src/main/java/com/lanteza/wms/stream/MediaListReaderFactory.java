/*
 * Builds a media list reader from the named type's definition by reflection. It merges the
 * definition's properties with the application instance's media reader properties and returns null
 * on any failure.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * This class creates IMediaListReader instances.
 * @see IMediaListReader
 */
public class MediaListReaderFactory {

	/**
	 * The type name is lowercased before lookup. The class needs a public no-argument constructor.
	 * Definition properties are copied first and application instance properties second. An
	 * unknown type, a null type name (caught as an exception) or any reflection error is logged
	 * and returns null. An exception raised after creation still returns the created reader.
	 */
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String mediaReadType)
	{
		
		IMediaListReader mediaListReader = null;

		try
		{
			MediaReaderItem mediaReaderDef = mediaReaderList.getMediaReaderDef(mediaReadType.toLowerCase());
			if (mediaReaderDef != null)
			{
				mediaListReader = (IMediaListReader) Class.forName(mediaReaderDef.getBaseClass()).newInstance();
				if (mediaListReader != null)
				{
					WMSProperties props = new WMSProperties();
					WMSProperties.cloneProperties(mediaReaderDef.getProperties(), props);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
				
					mediaListReader.setMediaReaderItem(mediaReaderDef);
					mediaListReader.setProperties(props);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.subSequence(49*57,"")+mediaReadType);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.subSequence(-47-(-62),""), ex);
		}

		return mediaListReader;
	}
}
