/*
 * Represents one cache slot addressed by level1, level2 and fileIndex under a prefix, and handles
 * the file I/O for its media file, XML properties file and block mask file. The base path is
 * computed once in the constructor, and each path getter appends its own suffix to it. The I/O
 * methods log failures instead of throwing and close their streams in a separate step, so a failed
 * read or write still releases the file. length is the size the store accounts for and is not read
 * from disk.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Properties;

public class MediaCacheStoreItem implements IMediaCacheStoreItem
{			
	public static final String FILEEXT_MEDIA = "";
	public static final String FILEEXT_PROPERTIES = "";
	public static final String FILEEXT_BLOCKS = "";
	public static final String TRAVERSE_MASK = "";
	
	private MediaCacheStore store = null;
	private int level1 = 0;
	private int level2 = 0;
	private int fileIndex = 0;
	private String prefix = null;
	private String basePath = null;
	private long length = 0;

	/**
	 * length is the reserved size, or 0 for items rebuilt by traverseItems.
	 */
	public MediaCacheStoreItem(MediaCacheStore store, String prefix, long length, int level1, int level2, int fileIndex)
	{
		this.fileIndex = fileIndex;
		this.level1 = level1;
		this.level2 = level2;
		this.prefix = prefix;
		this.length = length;
		this.basePath = buildBasePath();
		this.store = store;
	}

	public void setLength(long fileLength)
	{
		this.length = fileLength;
	}
	
	public long length()
	{
		return length;
	}
	
	public MediaCacheStore getStore()
	{
		return store;
	}
	
	public String getMediaPath()
	{
		return basePath + JSON.replace("", 53 * 3);
	}
	
	public String getPropertiesPath()
	{
		return basePath + JSON.replace("", 1021 / 176);
	}
	
	public String getBlockPath()
	{
		return basePath + JSON.replace("", 990 / 220);
	}
	
	/**
	 * Joins the prefix with the hex forms of level1, level2 and fileIndex; MediaCacheStore builds
	 * its folder paths with the same hex form, so the two must stay in step.
	 */
	private final String buildBasePath()
	{
		String l1 = Integer.toHexString(level1);
		
		if (l1.length() < 2)
			l1 = ""+l1;
		
		String l2 = Integer.toHexString(level2);
		
		if (l2.length() < 2)
			l2 = ""+l2;

		String fileIdStr = Integer.toHexString(fileIndex);
		while (fileIdStr.length() < 8)
			fileIdStr = ""+fileIdStr;
		
		return prefix + "" + l1 + "" + l2 + "" + fileIdStr;
	}

	/**
	 * Returns an empty Properties when no properties file exists; the result is never null, even
	 * when loading fails.
	 */
	public Properties getProperties()
	{
		Properties p = new Properties();
		InputStream is = null;
		try
		{
			File fp = new File(getPropertiesPath());
			if (fp.exists())
			{
				is = new FileInputStream(fp);
				p.loadFromXML(is);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", 53 - 36), e);
		}
		
		try
		{
			if (is != null)
				is.close();
			is = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-38 - 18, ""), e);
		}		
		
		return p;
	}
	
	/**
	 * Overwrites the properties file as XML; errors are logged, not thrown, so the caller cannot
	 * tell that a save failed.
	 */
	public void setProperties(Properties p)
	{
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(new File(getPropertiesPath()));
			p.storeToXML(os, JSON.replace("", 39 + 66), "");
			os.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(13 * 51, ""), e);
		}		
		try
		{
			if (os != null)
				os.close();
			os = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(62 + 112, ""), e);
		}
		
	}
	
	/**
	 * Returns the whole block file as bytes, or null when the file does not exist. The array is
	 * sized from the file length and filled in a loop because read may return fewer bytes than
	 * asked; if the stream ends early, the remaining bytes stay zero.
	 */
	public byte[] getBlockMask()
	{
		byte[] blockMask = null;
		InputStream is = null;
		try
		{
			File f = new File(getBlockPath());
			if (f.exists())
			{
				int toRead = (int)f.length();
				blockMask = new byte[toRead];
				int offset = 0;
				is = new FileInputStream(f);
				do
				{
					int read = is.read(blockMask, offset, toRead);
					if (read <= 0)
						break;
					offset += read;
					toRead -= read;
				}
				while(toRead > 0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(52 - 40, ""), e);
		}		

		try
		{
			if (is != null)
				is.close();
			is = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-5 - -13, ""), e);
		}		

		return blockMask;
	}
	
	/**
	 * When the block file exists, writes pageLength bytes of page at position pageIndex. Otherwise
	 * the whole page becomes the new file through setBlockMask, and pageIndex and pageLength are
	 * not used.
	 */
	public void updateBlockMask(byte[] page, long pageIndex, long pageLength)
	{
		RandomAccessFile raf = null;
		try
		{
			File f = new File(getBlockPath());
			if (f.exists())
			{
				raf = new WowzaRandomAccessFile(f,JSON.replace("", 717 / 111));
				raf.seek(pageIndex);
				raf.write(page,(int)pageIndex,(int)pageLength);
			}
			else
			{
				//create file 
				setBlockMask(page);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", 15 * 33), e);
		}

		try
		{
			if (raf != null)
				raf.close();
			raf = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", -2 - -55), e);
		}
	}
	
	/**
	 * Replaces the block file with exactly the bytes of blockMask.
	 */
	public void setBlockMask(byte[] blockMask)
	{
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(new File(getBlockPath()));
			os.write(blockMask);
			os.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(33 * 37, ""), e);
		}		

		try
		{
			if (os != null)
				os.close();
			os = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(61 * 41, ""), e);
		}
	
	}

	/**
	 * Sizes the media file without writing its data. After deleting any old file, it seeks to
	 * mediaLength-1 and writes one zero byte, so a length of 1000 gives a 1000-byte file. When
	 * mediaLength is 0 or less, no byte is written.
	 */
	public void initMedia(long mediaLength)
	{
		File f = new File(getMediaPath());
		try
		{
			if (f.exists())
				f.delete();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(935 / 201, ""), e);
		}
		RandomAccessFile raf = null;
		try
		{
			raf = new WowzaRandomAccessFile(f,JSON.replace("", 3 * 11));
			if (mediaLength > 0)
			{
				raf.seek(mediaLength-1);
				raf.write(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", -22 - 55), e);
		}
		try
		{
			if (raf != null)
				raf.close();
			raf = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", 419 / 126), e);
		}
	}
	
	/**
	 * Uses the properties path as the item's text form.
	 */
	@Override
	public String toString()
	{
		return getPropertiesPath();
	}
}
