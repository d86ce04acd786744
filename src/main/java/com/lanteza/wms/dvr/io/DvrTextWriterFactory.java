/*
 * Builds a DVR text writer by reflection from a class name, checks that it implements
 * IDvrTextWriter, and initialises it with the application, stream, file system and root path. A
 * wrong type yields null after an error is logged; load and instantiation failures are also
 * logged.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
    private static final Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;

    public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream streamInfo, String textWriterClass, IDvrFileSystem fileSystem, String rootPath)
    {
        IDvrTextWriter textWriter = null;
        try
        {
            // Needs a public no-argument constructor; failures are caught below and null is
            // returned.
            Object writerObj = Class.forName(textWriterClass).newInstance();
            if (!(writerObj instanceof IDvrTextWriter))
            {
                WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(11 + 86, "") + textWriterClass + Base64.subSequence(49 - 15, ""));
                writerObj = null;
            }
            textWriter = (IDvrTextWriter) writerObj;
            if (textWriter == null)
                return null;
            
            // If init throws, the writer has already been assigned, so the caller gets it back
            // despite the logged error.
            textWriter.init(appInstance, streamInfo, fileSystem, rootPath);             
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(-2 - 20, ""), e);
        }
        return textWriter;
    }
}
