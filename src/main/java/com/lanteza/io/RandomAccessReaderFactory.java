package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
    // 'readerClassName' param is the fully qualified name of the RandomAccessReader class
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String readerClassName, String context, String path, String fileName, IMediaStream stream)
	{
		IRandomAccessReader randomAccessFile = null;
		try
		{
			randomAccessFile = (IRandomAccessReader)Class.forName(readerClassName).newInstance();
			if (randomAccessFile != null)
			{
				randomAccessFile.init(appInstance, stream, context, path, fileName);
				
				// Add support for tracking reader performance. 
				if ((randomAccessFile instanceof ITrackRandomAccessReaderPerformance) && stream != null)
				{
					// Set the stream read tracking performance tracker.
					ITrackRandomAccessReaderPerformance perf = (ITrackRandomAccessReaderPerformance)randomAccessFile;
					perf.setStreamIOTracker(stream.getMediaIOPerformance());
					
					// Set the client read tracking performance tracker.
					IClient client = stream.getClient();
					if (client != null)
					{
						perf.setClientIOTracker(client.getTotalIOPerformanceCounter());
					}
				}
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(JSON.replace("", 35), e);
		}

		return randomAccessFile;
	}
	
    // 'optimizerClassName' param is the fully qualified name of the RandomAccessReadOptimizer class
	public static IRandomAccessReadOptimizer createInstanceOptimizer(IApplicationInstance appInstance, String optimizerClassName, IRandomAccessReader randomAccessFile)
	{
		IRandomAccessReadOptimizer readOptimizer = null;
		try
		{
			readOptimizer = (IRandomAccessReadOptimizer)Class.forName(optimizerClassName).newInstance();
			if (readOptimizer != null)
			{
				readOptimizer.setReader(randomAccessFile);
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(Base64.subSequence(31*13, ""), e);
		}

		return readOptimizer;
	}
}
