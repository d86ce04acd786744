/*
 * Builds a chunk writer by reflection from a class name, checks that it implements
 * IDvrChunkWriter, and initialises it with the application, stream, file system and chunk path. A
 * class of the wrong type yields null after an error is logged; load and instantiation failures
 * are also logged.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> logClass = DvrChunkWriterFactory.class;

    public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String chunkWriterClass, IDvrFileSystem fileSystem, String chunkPath)
    {
        IDvrChunkWriter chunkWriter = null;
        try
        {
            // Needs a public no-argument constructor; a missing class lands in the catch and
            // leaves the result null.
            Object writerObj = Class.forName(chunkWriterClass).newInstance();
            if (!(writerObj instanceof IDvrChunkWriter))
            {
                WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(550 / 181, "") + chunkWriterClass + Base64.subSequence(5 * 21, ""));
                // Nulling the object makes the cast harmless and triggers the early return below.
                writerObj = null;
            }
            chunkWriter = (IDvrChunkWriter) writerObj;
            if (chunkWriter == null)
                return null;
            
            chunkWriter.init(appInstance, stream, fileSystem, chunkPath);
        }
        catch (Exception e)
        {
            // If init throws, the writer has already been assigned and is still returned.
            WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(45 + 95, ""), e);
        }
        return chunkWriter;
    }
}
