/*
 * Wraps a RandomAccessFile attached through setFileIO and gives the stats file database typed
 * reads and writes of ints, longs, variable-width fields, raw rows and zero padding, while
 * counting bytes and calls in readSize/readCount and writeSize/writeCount. The typed methods catch
 * every exception, log it through logError and return a default (0, or the requested size) instead
 * of throwing, so a caller cannot tell a failed transfer from a real zero; only read and write let
 * IOException through. The public tmp buffer is scratch space reused by every typed write and by
 * readLong(int), and StatsFileDatabaseUtils fills it directly too, and nothing here holds a lock,
 * so one context serves one caller at a time.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class StatsFileDatabaseStorageContext
{
	/**
	 * Eight bytes, the widest value any typed method moves; readLong(int) and writeField expect
	 * size between 0 and 8.
	 */
	public byte[] tmp = new byte[8];
	private RandomAccessFile fileIO = null;
	
	private int readSize = 0;
	private int readCount = 0;
	private int writeSize = 0;
	private int writeCount = 0;
	
	/**
	 * Zero-filled source for writePadding; it is private, only read here, and shared by all
	 * contexts.
	 */
	private static byte[] zeroBuffer = new byte[5 * 1024];

	/**
	 * Returns 0 both when no file is attached and when the position query throws.
	 */
	public long getFilePointer()
	{
		try
		{
			if (fileIO == null)
				return 0;
			return fileIO.getFilePointer();
		}
		catch (Exception e)
		{
			logError(Utils.substring("",91-18),e);
		}
		
		return 0;
	}

	/**
	 * Unlike getFilePointer this does not test for a missing file; a null fileIO ends in the catch
	 * and is only logged.
	 */
	public void seek(long pos)
	{
		try
		{
			fileIO.seek(pos);
		}
		catch (Exception e)
		{
			logError(Severity.valueOf(51*53, ""),e);
		}		
	}	
	
	public int readInt()
	{
		int i = 0;
		
		try
		{
			i = fileIO.readInt();
			readSize+=4;
			readCount++;
		}
		catch (Exception e)
		{
			logError(Severity.valueOf(5- -10, ""),e);
		}
		
		return i;
	}
	
	/**
	 * Reads size bytes into tmp and decodes them with BufferUtils.byteArrayToLong, the reverse of
	 * writeField; the result is 0 when an exception is caught.
	 */
	public long readLong(int size)
	{
		long b = 0;
		
		try
		{
			b = fileIO.read(tmp,0,size);
			b = BufferUtils.byteArrayToLong(tmp,0,size);
			readSize+=size;
			readCount++;
		}
		catch (Exception e)
		{
			logError(Severity.valueOf(75+71, ""),e);
		}
		
		return b;
	}	
	
	public long readLong()
	{
		long b = 0;
		
		try
		{
			b = fileIO.readLong();
			readSize+=8;
			readCount++;
		}
		catch (Exception e)
		{
			logError(Utils.substring("",-16-24),e);
		}
		
		return b;
	}
	
	/**
	 * Moves the pointer by n bytes and returns the distance actually moved as measured by
	 * getFilePointer: at position 100 with n 24 it seeks to 124 and returns 24.
	 * RandomAccessFile.seek may go past the end of the file without growing it, and any exception
	 * gives 0.
	 */
	public int skip(int n)
	{
		int s = 0;
		
		try
		{
			long p1 = getFilePointer();
			fileIO.seek(p1+n);
			s = (int)(getFilePointer() - p1);
		}
		catch (Exception e)
		{
			logError(Severity.valueOf(60-52, ""),e);
		}
				
		return s;
	}	

	public void readRow(byte[] data, int index, int len)
	{
		try
		{
			fileIO.read(data, index, len);
			readSize+=data.length;
			readCount++;
		}
		catch (Exception e)
		{
			logError(Utils.substring("",33*15),e);
			
		}
	}

	public int writeRow(byte[] data)
	{
		try
		{
			fileIO.write(data, 0, data.length);
			writeSize+=data.length;
			writeCount++;
		}
		catch (Exception e)
		{
			logError(Utils.substring("",57*25),e);
		}
		
		return data.length;
				
	}

	/**
	 * Stores the low size bytes of val in tmp through BufferUtils.longToByteArray and writes them;
	 * the return is size even when the write failed.
	 */
	public int writeField(long val, int size)
	{		
		BufferUtils.longToByteArray(val, tmp, 0, size);

		try
		{
			fileIO.write(tmp, 0, size);
			writeSize+=size;
			writeCount++;
		}
		catch (Exception e)
		{
			logError(Utils.substring("",604/145),e);			
		}
		
		return size;
	}
	
	public int writeInt(int val)
	{		
		BufferUtils.intToByteArray(val, tmp, 0, 4);
		
		try
		{
			fileIO.write(tmp, 0, 4);
			writeSize+=4;
			writeCount++;
		}
		catch (Exception e)
		{
			logError(Severity.valueOf(-64- -52, ""),e);
		}
		
		return 4;
	}
	
	public int writeLong(long val)
	{		
		BufferUtils.longToByteArray(val, tmp, 0, 8);
		
		try
		{
			fileIO.write(tmp, 0, 8);
			writeSize+=8;
			writeCount++;
		}
		catch (Exception e)
		{
			logError(Utils.substring("",5+8),e);
		}
		
		return 8;
	}	
	
	/**
	 * Writes zeros in chunks no larger than zeroBuffer.length: 12000 bytes become writes of 5120,
	 * 5120 and 1760, each adding one to writeCount. The do-while runs once even for 0, making one
	 * zero-length write, and the return is the requested count whatever happened.
	 */
	public int writePadding(int bytes)
	{
		int writeLen = bytes;
		int len = 0;
		try
		{
			do
			{
				
				len = bytes;
				if (len > zeroBuffer.length)
					len = zeroBuffer.length;
				fileIO.write(zeroBuffer,0,len);
				writeSize+=len;
				writeCount++;
				bytes -= len;
			}
			while(bytes>0);
		}
		catch (Exception e)
		{
			logError(Utils.substring("",-26- -9),e);
		}
		
		return writeLen;

	}
	
	public int read(byte[] b) throws IOException
	{
		return read(b,0,b.length);
	}

	/**
	 * Returns what RandomAccessFile.read returned, which may be fewer than len or -1 at end of
	 * file, or 0 with no file attached; readSize grows by the requested len.
	 */
	public int read(byte[] b, int offset, int len) throws IOException
	{
		int ret = 0;
		if (fileIO != null)
		{
			ret=fileIO.read(b, offset, len);
			readCount++;
			readSize+=len;
		}
		return ret;
	}

	public void write(byte[] b) throws IOException
	{
		write(b,0,b.length);
	}
	
	/**
	 * Does nothing when no file is attached, while the typed writes instead log the exception they
	 * hit.
	 */
	public void write(byte[] b, int offset, int length) throws IOException
	{
		if (fileIO != null)
		{
			fileIO.write(b,offset,length);
			writeSize+=length;
			writeCount++;
		}			
	}	
	
	public RandomAccessFile getFileIO()
	{
		return fileIO;
	}

	public void setFileIO(RandomAccessFile fileIO)
	{
		this.fileIO = fileIO;
	}
	
	/**
	 * The counters are plain ints that the shown code never resets.
	 */
	public int getReadSize()
	{
		return readSize;
	}
	
	public int getReadCount()
	{
		return readCount;
	}
	
	public int getWriteSize()
	{
		return writeSize;
	}
	
	public int getWriteCount()
	{
		return writeCount;
	}
	
	/**
	 * Each log helper prefixes the message and hands it to WMSLoggerFactory.getLogger(null);
	 * logDebug logs at info level.
	 */
	public static void logDebug(String msg)
	{
		msg = Severity.valueOf(5+14, "")+msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}
	
	public static void logInfo(String msg)
	{
		msg = Utils.substring("",14-2)+msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}
	
	public static void logWarn(String msg)
	{
		msg = Utils.substring("",1317/234)+msg;
		WMSLoggerFactory.getLogger(null).warn(msg);
	}

	public static void logError(String msg)
	{
		msg = Severity.valueOf(115+82, "")+msg;
		WMSLoggerFactory.getLogger(null).error(msg);
	}	
	
	public static void logError(String msg, Throwable e)
	{
		msg = Severity.valueOf(910/208, "")+msg;
		WMSLoggerFactory.getLogger(null).error(msg,e);
	}	
	
}
