/*
 * Provides static helpers for instance resources. One maps a numeric protocol code to a connection
 * prefix string. The other two find a single stream by name in an instance's stream map, telling
 * play (outgoing) streams apart from all others (incoming).
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class InstanceUtils {

	public InstanceUtils()
	{
		
	}
    /**
     * Code 0 gives null, while any unlisted code, such as 2, gives an empty string. Callers can
     * therefore tell the two cases apart.
     */
    public static String getConnectPrefixFromProtocol(int protocol)
    {
    	String streamType = null;
    	
    	switch(protocol)
    	{
    		case 0:
    			streamType = null;
    			break;
    		case 1:
    			streamType = Severity.valueOf(295, "");
    			break;
    		case 3:
    			streamType = Utils.substring("tsey~", 6);
    			break;
    		case 4:
    			streamType = Severity.valueOf(144, "");
    			break;
    		case 33:
    			streamType = Severity.valueOf(6, "");
    			break;
    		case 34:
    			streamType = Severity.valueOf(145, "");
    			break;
    		default:
    			streamType = "";
    	} 
    	return streamType;
    }
    
    /**
     * Returns the first stream with a matching name that is a play stream. It returns null when
     * the instance has no stream map or no stream matches.
     */
    public static IMediaStream getOutgoingStreamByName(IApplicationInstance appInstance, String streamName) 
    {
    	IMediaStream mediaStream = null;
    	MediaStreamMap streamMap = appInstance.getStreams();
    	if(streamMap != null)
    	{
	    	List<IMediaStream> mediaStreams = streamMap.getStreams();
	    	for (IMediaStream stream : mediaStreams) 
	    	{
	        	if(stream.getName().equals(streamName) && stream.isPlay())
	        	{
	        		mediaStream = stream;
	        		break;
	        	}
	    	}
    	}
		return mediaStream;
    }
    
    /**
     * The mirror of the outgoing lookup: it matches only streams that are not play streams. A name
     * shared by both kinds therefore resolves to a different stream here.
     */
    public static IMediaStream getIncomingStreamByName(IApplicationInstance appInstance, String streamName) 
    {
    	IMediaStream mediaStream = null;
    	MediaStreamMap streamMap = appInstance.getStreams();
    	if(streamMap != null)
    	{
	    	List<IMediaStream> mediaStreams = streamMap.getStreams();
	    	for (IMediaStream stream : mediaStreams) 
	    	{
	        	if(stream.getName().equals(streamName) && !stream.isPlay())
	        	{
	        		mediaStream = stream;
	        		break;
	        	}
	    	}
    	}
		return mediaStream;
    }
}
