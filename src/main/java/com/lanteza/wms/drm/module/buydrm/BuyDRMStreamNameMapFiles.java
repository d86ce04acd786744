package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The stream name map files in use, one loaded instance per file (shared by the applications), and the
 * delimiter their lines use.
 */
public class BuyDRMStreamNameMapFiles
{
	private static final BuyDRMStreamNameMapFiles instance = new BuyDRMStreamNameMapFiles();
	/**
	 * Static, so one delimiter holds for every map file and every application.
	 */
	private static String nameDelimeter = "";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		return instance;
	}

	public static String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static void setNameDelimeter(String delimeter)
	{
		nameDelimeter = delimeter;
	}

	/**
	 * Files are keyed by absolute path, so two File objects naming the same path share one loaded
	 * instance. A null file gives null. Synchronized so parallel callers never create two
	 * instances for one path.
	 */
	public synchronized BuyDRMStreamNameMapFile getMapFile(File file)
	{
		if (file == null)
			return null;
		String key = file.getAbsolutePath();
		BuyDRMStreamNameMapFile mapFile = mapFiles.get(key);
		if (mapFile == null)
		{
			mapFile = new BuyDRMStreamNameMapFile(file);
			mapFiles.put(key, mapFile);
		}
		return mapFile;
	}
}
