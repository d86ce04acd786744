/*
 * A DVR chunk streaming session built on the shared session base. The constructor tags the
 * connection and the session with fixed numeric codes and sets a session timeout of 20000, and
 * logging setup adds one global value after the base values.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
    private static final Class<HTTPStreamerSessionDvrChunk> ownClass = HTTPStreamerSessionDvrChunk.class;

    public HTTPStreamerSessionDvrChunk()
    {
        super();
        
        this.connectionHolder.setConnectionType(7);
        this.setSessionProtocol(5);
        this.setSessionTimeout(20000);
    }

    @Override
    public void shutdown()
    {
        super.shutdown();
    }

    @Override
    public void updateLoggingValues()
    {
        super.updateLoggingValues();

        String appInstanceName = "";

        // The value stored under this key is always the empty string held in appInstanceName, and
        // it is put after the base class has put its own values.
        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(53 - -24, ""), appInstanceName);
    }

    @Override
    public void clearLoggingValues()
    {
        super.clearLoggingValues();
    }
}
