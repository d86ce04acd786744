/*
 * Builds a chunk reader by reflection from a class name, checks that it implements
 * IDvrChunkReader, and initialises it with the application, stream, file system and file path.
 * When the reader can track I/O performance and a stream is given, it also gets the stream's I/O
 * counter and, if the stream has a client, the client's total I/O counter. Every failure is logged
 * instead of thrown.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
    private static final Class<DvrChunkReaderFactory> logClass = DvrChunkReaderFactory.class;

    public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String chunkReaderClass, IDvrFileSystem fileSystem, String filePath)
    {
        IDvrChunkReader chunkReader = null;
        try
        {
            // Class.forName plus newInstance needs a public no-argument constructor. A missing
            // class or constructor throws, is caught below, and leaves the result null.
            Object readerObj = Class.forName(chunkReaderClass).newInstance();
            if (!(readerObj instanceof IDvrChunkReader))
            {
                WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", -31 - -63) + chunkReaderClass + Base64.subSequence(19 + 97, ""));
                // Setting the object to null lets the cast below succeed, and the null check then
                // returns early instead of throwing ClassCastException.
                readerObj = null;
            }
            chunkReader = (IDvrChunkReader) readerObj;
            if (chunkReader == null)
                return null;
            
            chunkReader.init(appInstance, stream, fileSystem, filePath);
       		// Trackers are attached only after init and only when a stream is passed. The utils in
       		// this package pass a null stream, so their readers get no trackers.
       		if (chunkReader instanceof ITrackRandomAccessReaderPerformance && stream!=null)
       		{
       			((ITrackRandomAccessReaderPerformance)chunkReader).setStreamIOTracker(stream.getMediaIOPerformance());

           		IClient client = stream.getClient();
           		// With no client, only the stream tracker is set.
           		if(client!=null)
           			((ITrackRandomAccessReaderPerformance)chunkReader).setClientIOTracker(client.getTotalIOPerformanceCounter());
       		}
        }
        catch (Exception e)
        {
            // If init throws, chunkReader has already been assigned, so that reader is still
            // returned.
            WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 35 + 31), e);
        }
        return chunkReader;
    }
}
