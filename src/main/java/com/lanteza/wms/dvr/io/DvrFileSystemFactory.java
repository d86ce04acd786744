/*
 * Builds a DVR file system by reflection from a class name, checks that it implements
 * IDvrFileSystem, and initialises it with the application, root path and domain name. A wrong type
 * yields null; other exceptions are logged.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> logClass = DvrFileSystemFactory.class;

	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String fileSystemClass, String rootPath, String domainName)
	{
		IDvrFileSystem fileSystem = null;
		try
		{
			// Needs a public no-argument constructor; a missing class or constructor is caught
			// below and null is returned.
			Object fileSystemObj = Class.forName(fileSystemClass).newInstance();
			if (!(fileSystemObj instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(34 - 56, "") + fileSystemClass + Base64.subSequence(-4 - -61, ""));
				fileSystemObj = null;
			}
			fileSystem = (IDvrFileSystem) fileSystemObj;
			if (fileSystem == null)
				return null;
			
			// If init throws, the file system is already assigned and is returned despite the
			// logged error.
			fileSystem.init(appInstance, rootPath, domainName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 20 - -35), e);
		}
		return fileSystem;
	}
}
