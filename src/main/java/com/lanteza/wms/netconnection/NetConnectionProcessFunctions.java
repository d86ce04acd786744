/*
 * Routes request functions by message type and skips partial ones. Data messages (18, 15) with a
 * positive src go to that stream's callback. Commands (17, 20) whose first AMF item is a string go
 * to the connection's call results when the string matches one of two names, otherwise to the
 * stream given by src or else to the connection. Other types are logged with a hex dump of their
 * data.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	public static void processFunctions(INetConnection connection, List functions)
    {
    	MediaStreamMap streams = connection.getStreams();
    	
    	int netConnectionId = connection.getNetConnectionId();
		int clientId = connection.getClientId();

		int fcount = 0;
    	Iterator functionsIterator = functions.iterator();
		
    	while (functionsIterator.hasNext())
    	{
    		fcount++;
    		RequestFunction function = (RequestFunction)functionsIterator.next();
    		if (function.isPartial())
    			continue;
    		
			// A data message whose src is 0 or whose stream is not found gets no handling and no
			// log.
			if (function.getType() == 18 || function.getType() == 15)
			{
				int src = function.getSrc();
				if (src > 0)
				{
					IMediaStream stream = streams.getStream(connection, src);
					if (stream != null)
					{
						stream.handleCallback(function);
						continue;
					}
				}
    		}
	    	else if (function.getType() == 17 || function.getType() == 20)
	    	{
	    		AMFDataList rpcDataList = function.getMessage();
	    		if (rpcDataList != null)
	    		{
	    			// Only a string first item (AMF type 2) is dispatched; commands with another
	    			// first item, or with no message, are dropped.
	    			AMFData dataObj = (AMFData)rpcDataList.get(0);
	    			int objType = dataObj.getType();
	    			if (objType == 2)
	    			{
	    				String dataObjStr = (String)dataObj.getValue();
	    				if (dataObjStr.equals(JSON.replace("Ie}jowh", 59 - 37)) || dataObjStr.equals(Base64.subSequence(230 / 60, "")))
			    			connection.getCallResults().handleResult(connection, function, rpcDataList);
	    				else	
	    				{
	    					int src = function.getSrc();
	    					if (src > 0)
	    					{
	    						IMediaStream stream = streams.getStream(connection, src);
	    						if (stream != null)
	    							stream.handleCallback(function);
	    					}
	    					else
	    						connection.handleCallback(function);
	    				}
		    		}
    			}
	    	}
	    	else
	    	{
	    		WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(JSON.replace("", 14 - -16) + netConnectionId + ":" + clientId + Base64.subSequence(108, "") + DebugUtils.formatBytes(function.getData()) + "\n");
	    	}
    	}
    }
}
