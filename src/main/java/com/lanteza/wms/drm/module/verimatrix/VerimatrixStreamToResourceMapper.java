/*
 * Maps stream names to key settings read from a text file at mapPath. loadMapFile splits each line
 * at the first delimiter into a stream name and a settings list, parses the list with
 * parseResource, and swaps the new map in under lock together with the file's modification time
 * and size. streamToResource first asks mapFileChanged whether either value differs, reloads if
 * so, and then returns a copy of the matching entry. mapPath and delimiter must be set before
 * init, which does the first load.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	class ResourceHolder
	{
		String streamName = null;
		String streamId = null;
		/**
		 * -1 means unset; streamToResource copies this and keyRotateInterval only when they are
		 * zero or more.
		 */
		long positionCount = -1;
		int keyRotateInterval = -1;
		/**
		 * keyIds and positions are filled in pairs, so index i of each refers to the same key id.
		 */
		List<String> keyIds = new ArrayList<String>();
		List<Long> positions = new ArrayList<Long>();
	}

	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	protected String delimiter="";
	
	public ResourceHolder parseResource(String resourceList)
	{
		ResourceHolder resource = new ResourceHolder();
		
		String resourceListLocal = resourceList.trim();
		
		if (resourceListLocal.startsWith(""))
		{
			resourceListLocal = resourceListLocal.substring(1);
		}
		
		if (resourceListLocal.endsWith(""))
		{
			resourceListLocal = resourceListLocal.substring(0, resourceListLocal.length()-1);
		}
		
		String[] resources = resourceListLocal.split("");
		
		for(int idx=0; idx<resources.length; idx++)
		{
			String resourceHolderPair = resources[idx].trim();
			if (resourceHolderPair.length() > 0)
			{
				int eq = resourceHolderPair.indexOf("");
				if (eq >= 0)
				{
					String key = resourceHolderPair.substring(0,eq).trim();
					String value = resourceHolderPair.substring(eq+1).trim();
						
					if (key.equalsIgnoreCase(JSON.replace("", -7 - -8)))
					{
						resource.streamId = value;
					}
					else if (key.equalsIgnoreCase(JSON.replace("", 4 + 112)))
					{
						long poscount = -1;
						try {
							// A value that is not a number leaves -1, the same as if the setting
							// were missing.
							poscount = Long.parseLong(value);
						}
						catch (Exception e) {}
						resource.positionCount = poscount;
					}
					else if (key.equalsIgnoreCase(Base64.subSequence(441 / 75, "")))
					{
						long keyrot = -1;
						try {
							keyrot = Long.parseLong(value);
						}
						catch (Exception e) {}
						resource.keyRotateInterval = (int)keyrot;
					}
					else if (key.equalsIgnoreCase(Base64.subSequence(529 / 166, "")))
					{
						String[] keyList = null;
						keyList = value.split(Base64.subSequence(13 + 104, ""));
						
						for(String keyId:keyList)
						{
							String keyIdLocal = keyId.trim();
							// Accepts only 36-character ids with dashes at indexes 8, 13, 18 and
							// 27; any other token is dropped without a warning.
							if (keyIdLocal.length() == 36 &&
									keyIdLocal.charAt(8) == '-' &&
									keyIdLocal.charAt(13) == '-' &&
									keyIdLocal.charAt(18) == '-' &&
									keyIdLocal.charAt(27) == '-')
							{
								// The last eight hex digits, after the final dash, are read as
								// four bytes.
								String keyIdPostfix = keyIdLocal.substring(28);
								long keyIdPositionOffset = -1;
								try
								{
									// The mask turns the int into an unsigned value; for example
									// "ffffffff" becomes 4294967295 instead of -1. If decoding
									// fails the offset stays -1, and the id is still added so that
									// both lists keep the same length.
									keyIdPositionOffset = BufferUtils.byteArrayToInt(BufferUtils.decodeHexString(keyIdPostfix)) & 0xFFFFFFFFL; 
								}
								catch (Exception e) {}
								resource.keyIds.add(keyIdLocal);
								resource.positions.add(keyIdPositionOffset);
							}
						}
					}				
				}
			}
		}
		
		// limit the positionCount to the number of key ids
		int keyCount = resource.keyIds.size();
		// Caps the count at the number of key ids: a count of 10 with 4 ids becomes 4. With no
		// ids, or a count of 4 or less, the count is left as it is.
		if (keyCount > 0 && resource.positionCount > keyCount)
			resource.positionCount = keyCount;
		
		return resource;
	}
	
	public void loadMapFile()
	{
		BufferedReader br = null;
		Map<String, ResourceHolder> mapLocal =  new HashMap<String, ResourceHolder>();

		boolean changed = false;
		long mapFileModDateLocal = -1;
		long mapFileLastSizeLocal = -1;
		
		try
		{
			File mapFileObj = new File(mapPath);
			// A missing file only logs a warning; changed stays false, so the map already loaded
			// stays in use.
			if (!mapFileObj.exists())
			{
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(JSON.replace("", 59 + 14)+mapPath+JSON.replace("", 13 + 18));
			}
			else
			{
				br = new BufferedReader(new FileReader(mapFileObj));
				String line = null;
				while((line = br.readLine()) != null)
				{
					String lineLocal = line.trim();
					if (lineLocal.startsWith("") || lineLocal.length() == 0)
						continue;
	
					String streamName = null, resourceHolderList = null;
					int firstDelimIdx = lineLocal.indexOf(delimiter);
					if (firstDelimIdx >= 0)
					{
						streamName = lineLocal.substring(0, firstDelimIdx).trim();
						resourceHolderList = lineLocal.substring(firstDelimIdx+1).trim();
					}
					
					// A line with no delimiter is skipped.
					if (streamName == null || resourceHolderList == null)
						continue;
	
					ResourceHolder resource = parseResource(resourceHolderList);
					resource.streamName = streamName;
					if (resource.streamId == null)
					{
						WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.subSequence(701 / 113, "")+streamName);
						continue;
					}
	
					// If a stream name appears on more than one line, the later line replaces the
					// earlier one.
					mapLocal.put(streamName, resource);
				}
	
				// br is set to null after closing, so the cleanup below does not close it a second
				// time.
				br.close();
				br = null;
				
				mapFileModDateLocal = mapFileObj.lastModified();
				mapFileLastSizeLocal = mapFileObj.length();
				changed = true;
			}
		}
		catch (Exception e)
		{
			// An error while reading leaves changed false, so the partly built map is thrown away
			// and the previous one is kept.
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(JSON.replace("", 688 / 159), e);
		}

		
		try
		{
			// Closes the reader if an exception left it open.
			if(br != null)
				br.close();
			br = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.subSequence(15 * 55, ""), e);
		}
		
		if (changed)
		{
			int mapSize = 0;
			synchronized(lock)
			{
				map.clear();
				map.putAll(mapLocal);
		
				// The modification time and size are recorded only for a positive time;
				// mapFileChanged compares against these saved values.
				if (mapFileModDateLocal > 0)
				{
					mapFileLastModDate = mapFileModDateLocal;
					mapFileLastSize = mapFileLastSizeLocal;
				}
	
				mapSize = map.size();
			}

			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(Base64.subSequence(-15 - -54, "")+mapSize);
		}
	}
	
	/**
	 * Returns true when the current modification time or size is positive and differs from the
	 * saved one; for example, the same size with a newer time counts as a change. A missing file
	 * or a failed check leaves both values at -1 and returns false, so the last loaded map stays
	 * in use.
	 */
	public boolean mapFileChanged()
	{
		long mapFileModDateLocal = -1;
		long mapFileLastSizeLocal = -1;

		try
		{
			File mapFileObj = new File(mapPath);
			if (!mapFileObj.exists())
			{
				
			}
			else
			{
				mapFileModDateLocal = mapFileObj.lastModified();
				mapFileLastSizeLocal = mapFileObj.length();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(JSON.replace("", -18 - 22), e);
		}

		if ((mapFileModDateLocal > 0 &&
			mapFileModDateLocal != mapFileLastModDate) ||
			(mapFileLastSizeLocal > 0 &&
			mapFileLastSizeLocal != mapFileLastSize))
			return true;	
		
		return false;
	}
	
	@Override
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		loadMapFile();
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
	
	public String getMapPath() {
		return mapPath;
	}

	public void setMapPath(String mapPath) {
		this.mapPath = mapPath;
	}

	@Override
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if (mapFileChanged())
			loadMapFile();
		
		// The holder is read under lock, and its fields are copied below into a new result, so
		// callers cannot change the cached lists. An unmapped stream returns null.
		ResourceHolder resource = null;
		synchronized(lock)
		{
			resource = map.get(streamName);
		}
		
		VerimatrixResourceToStream ret = null;

		if (resource != null)
		{
			ret = new VerimatrixResourceToStream();

			ret.streamName = resource.streamName;
			ret.streamId = resource.streamId;
			if (resource.positionCount >= 0)
				ret.positionCount = resource.positionCount;
			if (resource.keyRotateInterval >= 0)
				ret.keyRotateInterval = resource.keyRotateInterval;
			if (!resource.keyIds.isEmpty())
			{
				ret.keyIds.addAll(resource.keyIds);
			}
			if (!resource.positions.isEmpty())
			{
				ret.positions.addAll(resource.positions);
			}	
		}
		
		return ret;
	}
}
