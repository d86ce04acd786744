/*
 * Builds a manifest persister by reflection from a class name, checks that it implements
 * IDvrManifestPersister, and initialises it with the application, a file system and the DVR stream
 * store it will persist. A wrong type yields null after an error is logged; other exceptions are
 * logged.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
    private static final Class<DvrManifestWriterFactory> logClass = DvrManifestWriterFactory.class;

    public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String manifestWriterClass, IDvrFileSystem fileSystem, IDvrStreamStore dvrInfo)
    {
        IDvrManifestPersister manifestPersister = null;
        try
        {
            // Needs a public no-argument constructor; load or instantiation failures go to the
            // catch and leave the result null.
            Object persisterObj = Class.forName(manifestWriterClass).newInstance();
            if (!(persisterObj instanceof IDvrManifestPersister))
            {
                WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(566 / 137, "") + manifestWriterClass + Base64.subSequence(770 / 194, ""));
                persisterObj = null;
            }
            manifestPersister = (IDvrManifestPersister) persisterObj;
            if (manifestPersister == null)
                return null;
                
            // The persister receives both the file system and the store here, so a caller must
            // supply both before using it.
            manifestPersister.init(appInstance, fileSystem, dvrInfo);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 57 * 13), e);
        }
        return manifestPersister;
    }
}
