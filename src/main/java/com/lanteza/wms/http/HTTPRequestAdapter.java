/*
 * Hands a message to the HTTP providers registered on its host port, giving both a single
 * HTTPRequest and HTTPResponse wrapper and stopping at the first provider that accepts the message
 * and runs without throwing.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter {
    public static void service(RtmpRequestMessage req, RtmpResponseMessage res) {
        HostPort hostPort = req.getHostPort();
        // With no host port or no provider list nothing is written and the method returns
        // silently.
        List<IHTTPProvider> providers = hostPort == null ? null : hostPort.getHttpProviders();

        if (providers != null) {
            IHTTPRequest request = new HTTPRequest(req);
            IHTTPResponse response = new HTTPResponse(res);
            String path = req.getPath();

            for (Iterator<IHTTPProvider> it = providers.iterator(); it.hasNext(); ) {
                try {
                    IHTTPProvider provider = it.next();

                    if (provider == null) {
                        continue;
                    }

                    // A provider that implements IHTTPProvider2 is asked canHandle on the path;
                    // any other provider is taken without a check.
                    if (provider instanceof IHTTPProvider2) {
                        IHTTPProvider2 provider2 = (IHTTPProvider2) provider;
                        boolean handle = provider2.canHandle(path);

                        if (!handle) {
                            continue;
                        }
                    }

                    provider.onHTTPRequest(req.getVHost(), request, response);

                    // Ends the loop, so a later provider is never called once one has completed.
                    return;
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(Base64.subSequence(736 / 126, ""), e);
                }
            }
        }
    }
}
