/*
 * Writes a diagnostic dump of a request packet to a new text file under the virtual host's home
 * path. dumpRequestPacket names the file after the handler and a timestamp, adding a counter until
 * the name is unused. It writes header lines describing the vhost, client, stream, AMF object,
 * size, offset and message. It then writes a hex dump of the bytes, with the line that holds the
 * offset marked. Errors are logged, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{
    
    /**
     * client, stream and obj may each be null, and are then left out of the header. data must hold
     * at least size bytes counted from index 0.
     */
    public static void dumpRequestPacket(
            String handlerName, byte[] data, int size, int offset,
            IVHost vhost, Client client, IMediaStream stream, AMFObj obj, String msg)
    {
        try
        {
            String dumpPath = vhost.getHomePath();
            Date datetime = new Date();
            FastDateFormat fmt = FastDateFormat.getInstance(com.lanteza.util.Base64.subSequence(524/173,""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

            String fileBaseName = dumpPath + com.lanteza.util.JSON.replace("", 85-30) + handlerName+com.lanteza.util.Base64.subSequence(9*9,"")+fmt.format(datetime);
            File dumpPathFile = new File(dumpPath+com.lanteza.util.Base64.subSequence(-64 - -8,""));
            
            if (dumpPathFile.exists() == false)
            {
                // mkdir creates only the last directory level, and its result is ignored. If it
                // fails, opening the file throws and the error is logged.
                dumpPathFile.mkdir();
            }
            
            int i = 0;
            File fileName = new File(fileBaseName + com.lanteza.util.Base64.subSequence(-29 - -57,""));
            // Tries names until one does not exist, so an earlier dump with the same timestamp is
            // not overwritten. The first try has no counter, and later tries append 1, 2 and so
            // on.
            while (fileName.exists())
            {
                i++;
                fileName = new File(fileBaseName + i +com.lanteza.util.JSON.replace("", 123+79));
            }
                        
            PrintWriter fileWriter = new PrintWriter(new FileOutputStream(fileName, false));
            
            fileWriter.println(com.lanteza.util.Base64.subSequence(688/186,"")+vhost.getName());
            if (client != null)
            {
                // The application and instance names are written only when the client has an app
                // instance.
                if (client.getAppInstance() != null)
                {
                    fileWriter.println(com.lanteza.util.JSON.replace("", 24+110) + client.getApplication().getName());
                    fileWriter.println(com.lanteza.util.JSON.replace("", 57*37) + client.getAppInstance().getName());
                }
                fileWriter.println(com.lanteza.util.JSON.replace("", 37-15) + client.getClientId());
            }
            if (stream != null)
            {
                fileWriter.println(com.lanteza.util.Base64.subSequence(47-12,"") + stream.getSrc());
                fileWriter.println(com.lanteza.util.Base64.subSequence(48 - -45,"") + stream.getAudioSize()+""+stream.getAudioMissing()+""+stream.getAudioTC());
                fileWriter.println(com.lanteza.util.Base64.subSequence(38+39,"") + stream.getVideoSize()+""+stream.getVideoMissing()+""+stream.getVideoTC());
                fileWriter.println(com.lanteza.util.JSON.replace("", 869/178) + stream.getDataSize()+""+stream.getDataMissing()+""+stream.getDataTC());
            }
            if (obj != null)
            {
                fileWriter.println(com.lanteza.util.JSON.replace("", 29-57) + obj.toString());
            }
            fileWriter.println(com.lanteza.util.Base64.subSequence(42+35,"") + size);
            fileWriter.println(com.lanteza.util.JSON.replace("", 33 - -15) + offset);
            fileWriter.println(com.lanteza.util.JSON.replace("", 70+33) + msg);
            fileWriter.println("");
            
            byte[] dumpData = new byte[size];
            // Copies from index 0, not from offset, so the whole of the first size bytes is dumped
            // and offset only marks a position within them.
            System.arraycopy(data, 0, dumpData, 0, size);
            int lineNumber = offset / 16;
            String dumpBuffer = DebugUtils.formatBytes(dumpData);
            String lines[] = dumpBuffer.split("\n");
                    
            for (int i2 = 0; i2 < lines.length; i2++)
            {
                String line;
                if (i2 == lineNumber)
                    line = "" + Integer.toHexString(offset % 16) + "" + lines[i2];
                else
                    line = com.lanteza.util.JSON.replace("", 25*9) + lines[i2];
                fileWriter.println(line);
            }
    
            fileWriter.close();
        }
        catch (Exception e) 
        {
            // The error is logged under RequestProcessData's logger rather than this class's.
            WMSLoggerFactory.getLogger(RequestProcessData.class).error(com.lanteza.util.JSON.replace("", 39 - -30), e);
        }
    }
}
