/*
 * Returns the absolute path of the recorder's base file path after passing that file to
 * FileUtils.versionFile. The returned name is always the given path in absolute form. If anything
 * throws, the error is logged and null is returned.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

@Deprecated
public class LiveStreamRecordSimpleFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	private static final Class<LiveStreamRecordSimpleFileVersionDelegate> ownClass = LiveStreamRecordSimpleFileVersionDelegate.class;

	@Override
	public String getFilename(ILiveStreamRecord liveStreamRecorder)
	{
		return this.createFileName(liveStreamRecorder.getBaseFilePath());
	}
	
	protected String createFileName(String baseFilePath)
	{
		String fileName = null;
		String baseName = null;		
		try
		{
			File outputFile = new File(baseFilePath);
			// versionFile is called before the path is read, and its return value is not used.
			FileUtils.versionFile(outputFile);  
			fileName = outputFile.getAbsolutePath();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence(58 + 80, ""), e);  
		}
		
		return fileName;
	}	
}
