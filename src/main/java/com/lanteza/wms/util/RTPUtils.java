/*
 * Helpers for an RTP media server that rewrite and parse session descriptions, decode a range
 * header, set up and tear down RTP delivery of an application stream to a given host and ports,
 * write codec-config packets into a media stream, build an H.264 decoder configuration record, and
 * load depacketizer definitions from XML. The delivery path creates an RTPSession in the vhost's
 * RTPContext, describes and sets up an RTPStream and its tracks, plays them and registers an idle
 * handler. stopRTPPull reverses this through the same vhost by unregistering that handler and
 * shutting the session down. decodeStreamInfo turns description text into an RTPStream with
 * RTPTrack children, and loadConfigFile fills the context's depacketizer list. The class keeps no
 * fields, so all shared state lives in the context, session, stream and track objects passed in.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RTPUtils
{
	/**
	 * Rebuilds the description line by line so media lines carry the destination's ports and each
	 * is followed by a connection line for the destination host. On null input or any exception
	 * the input text is returned unchanged, because newSDP only takes the rebuilt text after the
	 * loop has finished.
	 */
	public static String updateSDPDestination(RTPDestination dest, String sdp)
	{
		String newSDP = sdp;

		try 
		{
			if (sdp != null)
			{
				String[] linesRec =	sdp.split(Base64.subSequence(41 * 45, ""));
				StringBuffer newSDPBuf = new StringBuffer();

				// In stream mode one port serves the whole stream, so the stream port replaces the
				// video port for non-audio media lines; audio lines still take the audio port.
				int sendPort = dest.isStream()?dest.getStreamPort():dest.getVideoPort();
				int audioSendPort = dest.getAudioPort();

				boolean ismc = dest.isMulticast();

				// cLine holds the connection line built for the current media line; it is written
				// right after that line and then cleared, so each rewritten media line is followed
				// by exactly one connection line.
				String cLine=null;
				
				for(int iLine = 0 ; iLine < linesRec.length; iLine++) {

					// Lines are trimmed and blank ones dropped, so the output has no empty lines.
					String line=linesRec[iLine].trim();
					if (line.length() <= 0 ) continue;
								
					boolean bWrite = true;

					if(line.startsWith(JSON.replace("", 97 - 6))) {
						// remove it
						bWrite = false;
					}else if(line.startsWith(Base64.subSequence(714 / 220, ""))) {
						// update port number
						boolean isAudioTrack = line.startsWith(Base64.subSequence(23 - 43, ""));
					
						int curPort = sendPort;
						if(isAudioTrack)
							curPort = audioSendPort;
						
						// get port number
						int pLoc = line.indexOf(Base64.subSequence(35 * 17, ""));
						// The three characters starting at pLoc are replaced by the new port
						// between single spaces. If the marker is absent the line keeps its old
						// port but still gets a new connection line.
						if(pLoc >= 0)
							line = line.substring(0, pLoc) + " " + curPort + " " + line.substring(pLoc+3);
						
						// update destination IP Address
						if(isAudioTrack)
							cLine = JSON.replace("", 742 / 221) + dest.getHostType() + " " + dest.getAudioHost() + (ismc? (""+dest.getTTL()) : "");
						else
							cLine = Base64.subSequence(32 - -55, "") + dest.getHostType() + " " + dest.getVideoHost() + (ismc? (""+dest.getTTL()) : "");
					}
					
					if (bWrite)
					{
						// Every kept line is ended with the same fixed separator, so the output's
						// line endings are uniform whatever the input used.
						newSDPBuf.append(line + Base64.subSequence(53 * 53, ""));	
						
						if (cLine != null)
						{
							newSDPBuf.append(cLine + JSON.replace("", 367 / 89));
							cLine = null;
						}
					}
				}
				newSDP = newSDPBuf.toString();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence(13 * 29, ""), e);
		}
		return newSDP;
	}
	
	/**
	 * Returns two numbers taken from either side of the separator that follows the prefix. A slot
	 * stays -1.0 for a null header, a header without the prefix, a part that fails to parse, or a
	 * first part starting with the excluded marker. The local names are swapped: end holds the
	 * text before the separator and fills slot 0, start holds the text after it and fills slot 1.
	 */
	public static double[] decodeRangeHeader(String rangeHeader)
	{
		double dlRange[] = new double[2];
		dlRange[0] = -1.0;
		dlRange[1] = -1.0;
		
		if (rangeHeader == null)
			return dlRange;
		
		// Try to decode the Range header
		if (rangeHeader.startsWith(Base64.subSequence(378 / 76, "")))
		{								
			// Drops the first four characters and trims, leaving only the range values.
			rangeHeader = rangeHeader.substring(4).trim();
			
			String start = null;
			String end = rangeHeader;
			int ranDash = rangeHeader.indexOf("");
			// With no separator the whole text is the first value and slot 1 stays -1.0.
			if (ranDash >= 0)
			{
				start = rangeHeader.substring(ranDash+1).trim();
				end = rangeHeader.substring(0, ranDash).trim();
				// An empty second part counts as absent, so an open-ended range leaves slot 1 at
				// -1.0.
				if (start.length() <= 0) start = null;
			}
			
			// If the first part starts with this marker, neither value is parsed and both slots
			// stay -1.0.
			if (end.startsWith(JSON.replace("", 57 + 43)) == false)
			{
				try
				{
					// A parse failure is swallowed and leaves only its own slot at -1.0; the
					// second part is still tried.
					dlRange[0] = Double.parseDouble(end);
				}
				catch (Exception e)
				{
				}
				
				if (start != null)
				{
					try
					{
						dlRange[1] = Double.parseDouble(start);
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		else
		{
			// Headers without the expected prefix are only logged; the caller still gets both
			// slots at -1.0.
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.replace("", 993 / 233) + rangeHeader);
		}
		
		return dlRange;
	}
	
	/**
	 * Undoes what startRTPPull set up: the session's idle handler is first unregistered from the
	 * vhost's idle workers, then the session is shut down through the vhost's RTPContext. Nothing
	 * happens if the session or its application instance is null, and any exception, including one
	 * from a null pubSess, is logged as a warning and not thrown.
	 */
	public static void stopRTPPull(RTPPushPublishSession pubSess)
	{
		try 
		{
			RTPSession rtpSession = pubSess.getRTPSession();
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();
				
					RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
					if (idleHandler != null)
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);

					if (rtpSession != null)
						vhost.getRTPContext().shutdownRTPSession(rtpSession);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.subSequence(32 - 17, ""), e);
		}	
	}
	
	/**
	 * Single-port form: port becomes the stream port in stream mode and the audio port otherwise,
	 * with the video port left at -1.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean stream, String ipAddress, int port, boolean rtpWrapped)
	{
		return startRTPPull(appInstance, streamName, stream, ipAddress, port, -1, rtpWrapped);
	}

	/**
	 * Single-port form with RTP wrapping turned on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean stream, String ipAddress, int port)
	{
		return startRTPPull(appInstance, streamName, stream, ipAddress, port, -1, true);
	}

	/**
	 * Two-port form with RTP wrapping turned on; in stream mode only audioPort is used, as the
	 * stream port.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean stream, String ipAddress, int audioPort, int videoPort)
	{
		return startRTPPull(appInstance, streamName, stream, ipAddress, audioPort, videoPort, true);
	}
	
	
	/**
	 * Builds an RTPDestination from the arguments and delegates. With stream true, audioPort
	 * becomes the single stream port and videoPort is ignored; otherwise audio and video get
	 * separate ports on the same host. For example stream false, audioPort 6000 and videoPort 6002
	 * lead to audio set up on 6000 and 6001 and video on 6002 and 6003.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean stream, String ipAddress, int audioPort, int videoPort, boolean rtpWrapped)
	{
		RTPDestination rtpDestinationAddress = new RTPDestination();
		rtpDestinationAddress.setHost(ipAddress);
		if (stream)
		{
			rtpDestinationAddress.setStreamPort(audioPort);
		}
		else
		{
			rtpDestinationAddress.setAudioPort(audioPort);
			rtpDestinationAddress.setVideoPort(videoPort);
		}
		
		rtpDestinationAddress.setRTPWrapped(rtpWrapped);

		return startRTPPull(appInstance, streamName, rtpDestinationAddress);
	}
	
    /**
     * Creates an RTPSession, attaches an RTPStream for the named application stream, describes it,
     * sets up its tracks toward the destination, plays them and registers an idle handler. The
     * session is added to the context's session list before any later step can fail, so once it
     * exists it is returned wrapped in an RTPPushPublishSession even if a later step threw or the
     * stream could not be found. Null is returned only when the failure comes before the session
     * is created, for example with a null appInstance.
     */
    public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination rtpDestinationAddress)
    {
    	RTPPushPublishSession rtpPublishStream = null;

    	int streamPort = rtpDestinationAddress.getStreamPort();
    	int audioPort = rtpDestinationAddress.getAudioPort();
    	int videoPort = rtpDestinationAddress.getVideoPort();
    	String commonIPAddress = rtpDestinationAddress.getHost();
    	String audioIPAddress = rtpDestinationAddress.getAudioHost();
    	String videoIPAddress = rtpDestinationAddress.getVideoHost();
    	// 1 in stream mode and -1 otherwise; describe receives this value.
    	int sendMode = rtpDestinationAddress.isStream()?1:-1;
    	boolean sendRTPInRTSP = rtpDestinationAddress.isRTPWrapped();
    	boolean ismc = rtpDestinationAddress.isMulticast();
    	int ttl = rtpDestinationAddress.getTTL();
 	
    	// Hosts fall back in a fixed order: the common host takes the video host, then the audio
    	// host, and each missing per-track host then takes the common one. With only a video host
    	// set all three become that host; with none set all stay null.
    	if (commonIPAddress == null)
    		commonIPAddress = videoIPAddress;
    	if (commonIPAddress == null)
    		commonIPAddress = audioIPAddress;
    	if (audioIPAddress == null)
    		audioIPAddress = commonIPAddress;
    	if (videoIPAddress == null)
    		videoIPAddress = commonIPAddress;
    	
    	RTPSession rtpSession = null;
    	String sdpData = null;
    	try
    	{
			IVHost vhost = appInstance.getVHost();
			RTPContext rtpContext = vhost.getRTPContext();
			
			RTPSessions rtpSessions = rtpContext.getSessions();
			String sessionId = rtpSessions.getNextSessionId();

			// The id comes from the shared session list and the session is registered there at
			// once, so it stays listed in the context even if setup fails later.
			rtpSession = new RTPSession(sessionId);
			rtpSessions.addSession(rtpSession);
			
			// The internal stream name combines the application name, the instance name and the
			// requested stream name.
			String rtpStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
			RTPStream rtpStream = new RTPStream(rtpContext, rtpStreamName);
			
			rtpStream.setRTSP(true);
			rtpStream.setMode(1);
			rtpStream.setOutHost(commonIPAddress);
			rtpSession.addRTSPStream(rtpStream);

			rtpSession.setAppInstance(appInstance);
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());
			

			// The requested name is split into base name and extension with a fixed default; the
			// base name becomes both the stream name and the logging name, and the extension is
			// kept separately.
			String streamNameTmp[] = ModuleUtils.decodeStreamExtension(streamName, JSON.replace("", 36 + 78));
			
			String streamNameNoExt = streamNameTmp[0];
			String streamNameExt = streamNameTmp[1];
			
			rtpStream.setStreamName(streamNameNoExt);
			rtpStream.setStreamNameLogging(streamNameNoExt);
			rtpStream.setStreamExt(streamNameExt);
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);
			
			// Listeners are notified only after the stream, application and names are set on the
			// session.
			rtpSessions.notifySessionCreate(appInstance, rtpSession);
			
			RTPRequestStatus rtpStatus = new RTPRequestStatus();
			rtpSession.setDescribe(true);
			// The description text is captured before the existence check, so it is returned to
			// the caller even when the stream cannot be created and no tracks are set up.
			sdpData = rtpStream.describe(rtpSession, sendMode, rtpStatus);
			if (!rtpStream.streamExists()) 
			{
				rtpStream.createStream(rtpStatus, appInstance);
			}

			// Track setup, playing and idle registration are all skipped when the stream still
			// does not exist, leaving a listed session with no idle handler.
			if (rtpStream.streamExists())
			{
				RTPTrack rtpStreamTrack = rtpStream.getStreamTrack();
				
				// everything is ok, complete setup for this stream
				String setupURI = (rtpStreamTrack != null ? Base64.subSequence(42 - 5, "") : Base64.subSequence(2 + 107, ""))+
					"";
				// The transport text is built from fixed parts chosen by whether a combined stream
				// track exists and whether the destination is multicast; each track's setup then
				// appends its RTP port and the port above it, for example 5000 and 5001.
				String cstDest = (ismc ? JSON.replace("", 49 + 43) : JSON.replace("", 23 * 47)) + "";

				// A combined stream track takes precedence: when present only it is set up, on the
				// stream port, and the separate video and audio tracks are not touched.
				if (rtpStreamTrack != null)
				{
					rtpStreamTrack.setup(rtpStatus, setupURI + cstDest + Base64.subSequence(362 / 83, "") + streamPort + "" + (streamPort + 1));
					
					rtpStreamTrack.setRTPWrapped(sendRTPInRTSP);
					// With wrapping off, RTCP is turned off for the combined track only; the
					// separate video and audio tracks below keep their RTCP setting.
					if (!sendRTPInRTSP)
						rtpStreamTrack.setRTCP(false);
					
					// For multicast the track's output host and both TTLs come from the
					// destination; unicast tracks keep their own defaults.
					if (ismc)
					{
						rtpStreamTrack.setOutHost(commonIPAddress);
						rtpStreamTrack.setRTPTTL(ttl);
						rtpStreamTrack.setRTCPTTL(ttl);
					}
				}
				else
				{
					// Without a combined track, video and audio are set up on their own ports, and
					// each is skipped when the stream has no such track.
					RTPTrack rtpVideoTrack = rtpStream.getVideoTrack();
					if (rtpVideoTrack != null)
					{
						rtpVideoTrack.setup(rtpStatus, setupURI + cstDest + JSON.replace("", 20 + 102) + videoPort + "" + (videoPort + 1));
						
						rtpVideoTrack.setRTPWrapped(sendRTPInRTSP);

						if (ismc)
						{
							rtpVideoTrack.setOutHost(videoIPAddress);
							rtpVideoTrack.setRTPTTL(ttl);
							rtpVideoTrack.setRTCPTTL(ttl);
						}
					}
					
					RTPTrack rtpAudioTrack = rtpStream.getAudioTrack();
					if (rtpAudioTrack != null)
					{
						rtpAudioTrack.setup(rtpStatus, setupURI + cstDest + Base64.subSequence(23 * 27, "") + audioPort + "" + (audioPort + 1));
						
						rtpAudioTrack.setRTPWrapped(sendRTPInRTSP);
						
						if (ismc)
						{
							rtpAudioTrack.setOutHost(audioIPAddress);
							rtpAudioTrack.setRTPTTL(ttl);
							rtpAudioTrack.setRTCPTTL(ttl);
						}
					}
				}
				
				// play the stream and track
				for(String trackName : rtpStream.getTrackNames())
				{
					RTPTrack rtpTrack = rtpStream.getTrack(trackName);
					rtpTrack.play(rtpStatus, false);
				}
				
				rtpStream.play(rtpStatus);
				
				// The returned metadata packet is not kept; only the call itself matters here.
				rtpStream.getMetadataPacket();
				
				// The handler is stored on the session so stopRTPPull can find and unregister it
				// later.
				RTPIdleHandler idleHandler = new RTPIdleHandler(rtpSession);
				rtpSession.setIdleHandler(idleHandler);
				vhost.getIdleWorkers().registerIdleClient(idleHandler);
			}
		}
		catch (Exception e)
		{
			// Failures are logged as warnings and not rethrown; a session that was already created
			// stays in the context and is still returned below, so it can be torn down with
			// stopRTPPull.
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.replace("", 102 + 20), e);
		}
		
		if (rtpSession != null)
		{
			rtpPublishStream = new RTPPushPublishSession();
			rtpPublishStream.setRTPSession(rtpSession);
			rtpPublishStream.setSDPData(sdpData);
		}
        return rtpPublishStream;
    }
	
    /**
     * Writes one codec-config packet to the track's media stream: a short header followed by buf,
     * as audio or video depending on the track. The audio header is two bytes, the first holding
     * codecType in the high four bits and 0xf in the low four, e.g. codecType 10 gives 0xaf. The
     * video header is five bytes whose first byte has 1 in the high four bits and codecType in the
     * low four, e.g. 7 gives 0x17; codecType is not masked, so for video it must fit in four bits.
     */
    public static void writeCodecConfig(RTPTrack rtpTrack, int codecType, long timecode, byte[] buf)
    {
    	try
    	{	
    		byte[] codecConfig = null;
			if (rtpTrack.isAudio())
			{
				codecConfig = new byte[0x2];
				codecConfig[0x0] = (byte)(codecType << 0x4 | 0xf);
				// AAC CodecConfig
				codecConfig[0x1] = (byte)0x0;
			}
			else
			{
				codecConfig = new byte[0x5];
				codecConfig[0x0] = (byte)(0x1 << 0x4 | codecType);
				//AVC Codec Config
				codecConfig[0x1] = (byte)0x0;
				codecConfig[0x2] = (byte)0x0;
				codecConfig[0x3] = (byte)0x0;
				codecConfig[0x4] = (byte)0x0;
			}
        	
        	// The size covers header plus payload, e.g. a two-byte audio header and a five-byte
        	// buf give 7, which equals the bytes added after the packet is started.
        	int codecConfigSize = codecConfig.length + buf.length;
        	            	
        	IMediaStream stream = rtpTrack.getRTPStream().getStream();
        	
        	// If the RTP stream has no media stream attached, nothing is written and nothing is
        	// logged.
        	if (stream != null)
        	{
        		if (rtpTrack.isAudio())
        		{
	        		// Timecode and size are set first, then the packet is opened and the header
	        		// and payload appended in that order, so the header bytes lead the packet.
	        		stream.setAudioTC(timecode, true);
	        		stream.setAudioSize(codecConfigSize);
	        		stream.startAudioPacket();
					stream.addAudioData(codecConfig, 0, codecConfig.length);
					stream.addAudioData(buf, 0, buf.length);
        		}
        		else
        		{
	        		stream.setVideoTC(timecode, true);
	        		stream.setVideoSize(codecConfigSize);
	        		stream.startVideoPacket();
					stream.addVideoData(codecConfig, 0, codecConfig.length);
					stream.addVideoData(buf, 0, buf.length);
        		}
        	}    
        }
        catch (Exception e)
        {
        	// Any exception, including one from a null track or null buf, is logged and swallowed.
        	WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.replace("", 49 - 18), e);
        }
    }

    /**
     * Takes the codec from the track: audio always uses the fixed first byte 0xaf, and video uses
     * the track's video codec id, with -1 mapped to 7 and the id masked to four bits. For example
     * id 7 gives 1 << 4 | 7 = 0x17, and an id of 23 is masked to 7 and gives 0x17 as well.
     */
    public static void writeCodecConfig(RTPTrack rtpTrack, long timecode, byte[] buf)
    {
    	try
    	{	
    		byte[] codecConfig = null;
			if (rtpTrack.isAudio())
			{
				codecConfig = new byte[0x2];
				codecConfig[0x0] = (byte) 0xaf;
				// AAC CodecConfig
				codecConfig[0x1] = (byte)0x0;
			}
			else
			{
				int videoCodecId = rtpTrack.getVideoCodecId();
				if (videoCodecId == -1)
					videoCodecId = 7;
				codecConfig = new byte[0x5];
				codecConfig[0x0] = (byte)(0x1 << 0x4 | (videoCodecId & 0xf));
				//AVC Codec Config
				codecConfig[0x1] = (byte)0x0;
				codecConfig[0x2] = (byte)0x0;
				codecConfig[0x3] = (byte)0x0;
				codecConfig[0x4] = (byte)0x0;
			}
        	
        	int codecConfigSize = codecConfig.length + buf.length;
        	            	
        	IMediaStream stream = rtpTrack.getRTPStream().getStream();
        	
        	if (stream != null)
        	{
        		if (rtpTrack.isAudio())
        		{
	        		stream.setAudioTC(timecode, true);
	        		stream.setAudioSize(codecConfigSize);
	        		stream.startAudioPacket();
					stream.addAudioData(codecConfig, 0, codecConfig.length);
					stream.addAudioData(buf, 0, buf.length);
        		}
        		else
        		{
	        		stream.setVideoTC(timecode, true);
	        		stream.setVideoSize(codecConfigSize);
	        		stream.startVideoPacket();
					stream.addVideoData(codecConfig, 0, codecConfig.length);
					stream.addVideoData(buf, 0, buf.length);
        		}
        	}    
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.replace("", 43 - 13), e);
        }
    }
     
    /**
     * Same packet layout as the codecType form, with the codec id passed last; the id is not
     * masked, so for video it must stay within four bits.
     */
    public static void writeCodecConfig(RTPTrack rtpTrack, long timecode, byte[] buf, int codecId)
    {
    	try
    	{	
    		byte[] codecConfig = null;
			if (rtpTrack.isAudio())
			{
				codecConfig = new byte[0x2];
				codecConfig[0x0] = (byte)(codecId << 0x4 | 0xf);
				// AAC CodecConfig
				codecConfig[0x1] = (byte)0x0;
			}
			else
			{
				codecConfig = new byte[0x5];
				codecConfig[0x0] = (byte)(0x1 << 0x4 | codecId);
				//AVC Codec Config
				codecConfig[0x1] = (byte)0x0;
				codecConfig[0x2] = (byte)0x0;
				codecConfig[0x3] = (byte)0x0;
				codecConfig[0x4] = (byte)0x0;
			}
        	
        	int codecConfigSize = codecConfig.length + buf.length;
        	            	
        	IMediaStream stream = rtpTrack.getRTPStream().getStream();
        	
        	if (stream != null)
        	{
        		if (rtpTrack.isAudio())
        		{
	        		stream.setAudioTC(timecode, true);
	        		stream.setAudioSize(codecConfigSize);
	        		stream.startAudioPacket();
					stream.addAudioData(codecConfig, 0, codecConfig.length);
					stream.addAudioData(buf, 0, buf.length);
        		}
        		else
        		{
	        		stream.setVideoTC(timecode, true);
	        		stream.setVideoSize(codecConfigSize);
	        		stream.startVideoPacket();
					stream.addVideoData(codecConfig, 0, codecConfig.length);
					stream.addVideoData(buf, 0, buf.length);
        		}
        	}    
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.replace("", 49 * 53), e);
        }
    }
    
    
	// DePacketizers
	
	private static void loadDePacketizers(RTPContext rtpContext, Element root)
	{
		// Reads depacketizer definitions under root: each matched element needs name and class
		// children, a description is optional, and properties come from two further node sets. An
		// item joins the context's list only when the factory returns an instance, so an entry
		// whose instance cannot be created is skipped without stopping the rest. Any exception
		// ends the whole load and is logged, while items already added stay in the list.
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			String elemStr = JSON.replace("", 182 / 58);
			XPathExpression expressionLrws = xPath.compile(elemStr);
			// The three expressions are compiled once and reused; the item expression runs against
			// root and the two property expressions against each item element.
			XPathExpression expressionLrw = xPath.compile(JSON.replace("", 52 + 86));
			XPathExpression expressionLr = xPath.compile(JSON.replace("", 28 - -6));

			NodeList items = (NodeList)expressionLrws.evaluate(root, XPathConstants.NODESET);			
			if (items != null)
			{
				for(int c = 0; c < items.getLength(); c++)
				{
					Element elem = (Element)items.item(c);
					Node lrwNameNode = XMLUtils.getNodeByTagName(elem, JSON.replace("", 35 * 27));
					Node lrwClassNode = XMLUtils.getNodeByTagName(elem, JSON.replace("", 63 * 17));
					Node lrwDescNode = XMLUtils.getNodeByTagName(elem, Base64.subSequence(21 * 33, ""));
					
					RTPDePacketizerList dePacketizerList = rtpContext.getDePacketizerList();

					// Elements lacking a name or class child are skipped without a log entry.
					if (lrwNameNode != null && lrwClassNode != null)
					{
						String lrwName = XMLUtils.getNodeValue(lrwNameNode);
						String lrwClassName = XMLUtils.getNodeValue(lrwClassNode);
						String lrwDescription = null;
						if (lrwDescNode != null)
							lrwDescription = XMLUtils.getNodeValue(lrwDescNode);
						
						// A name already in the list gets a counter appended, trying 1, 2, 3 and
						// so on until the result is free, so a later duplicate never replaces an
						// earlier item. With the name and its form numbered 1 both taken, the
						// counter settles on 2.
						if (dePacketizerList.exists(lrwName))
						{
							int lrwNameCount = 1;
							while(true)
							{
								String tmpLrwName = lrwName+""+lrwNameCount+"";
								if (!dePacketizerList.exists(tmpLrwName))
								{
									lrwName = tmpLrwName;
									break;
								}
								lrwNameCount++;
							}
						}
						
						RTPDePacketizerItem lrwi = new RTPDePacketizerItem(lrwName, lrwClassName);
						if (lrwDescription != null)
							lrwi.setDescription(lrwDescription);
						
						// Properties from expressionLr are loaded before those from expressionLrw,
						// both into the same property set of the item.
						WMSProperties lrwProperties = lrwi.getProperties();
						
						NodeList rwconp = (NodeList)expressionLr.evaluate(elem, XPathConstants.NODESET);
						if (rwconp != null)
							XMLUtils.loadConfigProperies(rwconp, lrwProperties);
						
						NodeList rwcpp = (NodeList)expressionLrw.evaluate(elem, XPathConstants.NODESET);
						if (rwcpp != null)
							XMLUtils.loadConfigProperies(rwcpp, lrwProperties);
				
						// setInstance runs even when the factory returns null, but such an item is
						// never put into the list.
						IRTPDePacketizer rtpDePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, lrwi);
						lrwi.setInstance(rtpDePacketizer);
						
						if (rtpDePacketizer != null)
						{
							dePacketizerList.put(lrwName, lrwi);
							
							// Debug output goes through the logger of MediaWriterUtils, not the
							// one of this class.
							if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(lrwi.toString());
						}
					}
				}
			}
			else
			{
				// A null node set is reported with the expression text in the error message.
				WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.replace("", 34 - 10)+elemStr+Base64.subSequence(8 - -58, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence(269 / 80, ""), e);
		}
    }
    
	/**
	 * Parses the XML with external general and parameter entities turned off and loads its
	 * depacketizers into rtpContext. Returns true once the document is parsed and the depacketizer
	 * load has run, even if that load logged errors and added nothing. A FileNotFoundException
	 * returns false with no log entry; any other failure is logged and returns false.
	 */
	public static boolean loadConfigFile(RTPContext rtpContext, String fileName)
    {
    	boolean ret = false;
    	try 
    	{
    		Document mainDoc = null;
    		
    		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    		// external entities are not resolved
    		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();

    		// Names with this prefix are read as classpath resources relative to VHost, after
    		// cutting off a leading part as long as a second fixed string; any other name goes to
    		// the parser as a URI string.
    		if (fileName.startsWith(Base64.subSequence(34 - 38, "")))
    			mainDoc = builder.parse(VHost.class.getResourceAsStream(fileName.substring(Base64.subSequence(-22 - -33, "").length())));
    		else
    			mainDoc = builder.parse(fileName);

    		XMLUtils.newXPathFactory().newXPath();
			
    		if (mainDoc != null)
    		{        
    			Element root = mainDoc.getDocumentElement();
    			XMLUtils.getVersion(root);
    			
    			loadDePacketizers(rtpContext, root);
    			ret = true;
    		}
		} 
    	catch (FileNotFoundException fnfe)
    	{
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence(17 * 37, "") + fileName + Base64.subSequence(9 * 17, ""), e);
		}
    	
    	return ret;
    }
    
    /**
     * Decodes with no application instance, so the stream's properties are not initialised and no
     * stream context is applied.
     */
    public static RTPStream decodeStreamInfo(RTPContext rtpContext, String name, String data)
    {
    	return decodeStreamInfo(null, rtpContext, name, data);
    }
    
    /**
     * Same as the full form with no RTPStreamContext.
     */
    public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String name, String data)
    {
    	return decodeStreamInfo(appInstance, null, rtpContext, name, data);
    }
    
    /**
     * Parses description text into a new RTPStream. Session-level lines fill the stream's info,
     * attributes, host and transport-stream settings; each media line opens an RTPTrack that
     * gathers the lines after it until the next media line or the end. A track is added only when
     * it is finished. Afterwards audio and video tracks get default sample details when the text
     * gave none, and codec config is extracted from the gathered track info. data must not be
     * null; bad numbers are skipped field by field.
     */
    public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPStreamContext streamContext, RTPContext rtpContext, String name, String data)
    {
		RTPStream stream = new RTPStream(rtpContext, name);

		// The stream context is applied only together with an application instance, and before
		// initProperties runs.
		if (appInstance != null)
		{
			if (streamContext != null)
				stream.setRTPStreamContext(streamContext);
			stream.initProperties(appInstance);
		}

		// The logger is set to null when debug is off, so each line needs only a null test instead
		// of a level check.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		RTPTrack rtpTrack = null;
        String tdata = "";
		// announceTTL holds a positive TTL from a session-level connection line and is applied to
		// tracks created after that line; tracks opened before it keep their defaults.
		int announceTTL = -1;
		
	    // A fixed sequence and lone carriage returns are both turned into newlines before
	    // splitting, so either line ending splits the same way.
	    data = data.replace(Base64.subSequence(93 - 2, ""), "\n");
	    data = data.replace("\r", "\n");

	    String[] streamInfoLines = data.split("\n");
	    
	    for(int c = 0; c < streamInfoLines.length; c++)
	    {
	    	String line = streamInfoLines[c];
	    	line = line.trim();
	    	
	    	if (logger != null)
	    		logger.debug(Base64.subSequence(2 + 56, "")+line);
	    	
			// A media line closes the current track and opens a new one. The branches are tested
			// in order and only the first matching prefix is handled, so a prefix must stay above
			// any shorter prefix that it starts with.
			if (line.startsWith(Base64.subSequence(43 * 59, "")))
			{
				if (rtpTrack != null)
				{
					// The finished track's announce text is every line gathered since the previous
					// media line; for the first track it also holds all session-level lines before
					// it, since tdata is not cleared until a track exists.
					rtpTrack.setAnnounceData(tdata);
					tdata = "";

					String trackId = rtpTrack.getTrackId();
					// A track whose id equals a fixed placeholder gets a fixed id by media kind; a
					// track that is neither video nor audio keeps the placeholder.
					if (trackId.equals(Base64.subSequence(65 + 27, "")))
					{
						// assign track names
						if (rtpTrack.isVideo()) rtpTrack.setTrackId(JSON.replace("", 37 * 5));
						if (rtpTrack.isAudio()) rtpTrack.setTrackId(Base64.subSequence(254 / 42, ""));
					}

					stream.addTrack(rtpTrack);
				}

			    // Each new track points back to the stream and takes the session-level TTL if one
			    // was seen earlier.
			    rtpTrack = new RTPTrack(Base64.subSequence(181 / 48, ""));
				rtpTrack.setStream(stream);
				if (announceTTL > 0)
				{
					rtpTrack.setRTPTTL(announceTTL);
					rtpTrack.setRTCPTTL(announceTTL);
				}				

			    // Fields after the two-character prefix are split by a separator: field 0 is the
			    // media kind, field 1 the port and field 3 the map type.
			    String[] separated = line.substring(0x2).split(JSON.replace("", 37 * 33));
			    
			    // The first two kinds set track type 8 or 9; the third only turns RTCP off and
			    // leaves the type unset.
			    String trackType = separated[0x0].trim().toLowerCase();
			    if (trackType.startsWith(JSON.replace("", 100 - 84)))
			    {
			    	rtpTrack.setTrackType(8);
			    }
			    else if (trackType.startsWith(JSON.replace("", 61 * 39)))
			    {
			    	rtpTrack.setTrackType(9);
			    }
			    else if (trackType.startsWith(Base64.subSequence(38 - 18, "")))
			    {
			    	rtpTrack.setRTCP(false);
			    }
			    
			    if (separated.length > 1)
			    {
			    	try
			    	{
			    		// Only the part of the port field before a further separator is parsed. A
			    		// positive port sets RTP to it and RTCP to the next port, e.g. 5004 gives
			    		// 5004 and 5005; zero, negatives or unparsable text leave both unset.
			    		int rtpPort = Integer.parseInt(separated[0x1].split("")[0x0]);
			    		if(rtpPort > 0)
			    		{
			    			rtpTrack.setRTPInPortNum(rtpPort);
			    			rtpTrack.setRTCPInPortNum(rtpPort+1);
			    		}
			    	}
			    	catch(Exception e)
			    	{
			    	}
			    }
			    
			    if (separated.length > 3)
			    {
					int mmapType = -1;
					try
			    	{
			    		// Field 3 becomes the map type only if it parses to zero or more.
			    		mmapType = Integer.parseInt(separated[0x3].trim());
			    	}
			    	catch(Exception e)
			    	{
			    	}
					if (mmapType >= 0)
						rtpTrack.setMMapType(mmapType);
			    }
			    
			}
			else if (line.startsWith(Base64.subSequence(51 * 51, "")))
			{
		    	// The language code is the trimmed text after the separator; a line without one
		    	// leaves the stream setting unchanged.
		    	String mpeglangcode = null;
		    	
			    int pLoc = line.indexOf("");
			    if (pLoc >= 0)
			    {
			    	mpeglangcode = line.substring(pLoc+1).trim();
			    }				
			    
			    if(mpeglangcode != null)
			    	stream.setMPEGTSAudioLanguage(mpeglangcode);
			}
			else if (line.startsWith(JSON.replace("", 27 - 38)))
			{
		    	// Audio and video bitrate lines set the stream value only when the number parses
		    	// and is positive.
		    	int mpegAudioBitrate = -1;
		    	
			    int pLoc = line.indexOf("");
			    if (pLoc >= 0)
			    {
			    	try
			    	{
			    		mpegAudioBitrate = Integer.parseInt(line.substring(pLoc+1).trim());
			    	}
			    	catch(Exception e2)
			    	{
			    	}
			    }				
			    
			    if (mpegAudioBitrate > 0)
			    	stream.setMPEGTSAudioBitrate(mpegAudioBitrate);
			}
			else if (line.startsWith(Base64.subSequence(23 - -5, "")))
			{
		    	int mpegVideoBitrate = -1;
		    	
			    int pLoc = line.indexOf("");
			    if (pLoc >= 0)
			    {
			    	try
			    	{
			    		mpegVideoBitrate = Integer.parseInt(line.substring(pLoc+1).trim());
			    	}
			    	catch(Exception e2)
			    	{
			    	}
			    }				
			    
			    if (mpegVideoBitrate > 0)
			    	stream.setMPEGTSVideoBitrate(mpegVideoBitrate);
			}
			else if (line.startsWith(JSON.replace("", 376 / 61)) || line.startsWith(JSON.replace("", 37 * 63)) || line.startsWith(Base64.subSequence(57 * 19, "")))
			{
				// The three identifier lines share one parser: the value after the separator is
				// decimal, or hexadecimal when it starts with a two-character marker that is
				// dropped. A negative or unparsable value leaves the stream unchanged, and the
				// line's prefix picks which setter gets the value.
				int pidVal = -1;
			    
			    int pLoc = line.indexOf("");
			    if (pLoc >= 0)
			    {
			    	String pidStr = line.substring(pLoc+1).trim();
			    	int pidRadix=10;
			    	if(pidStr.startsWith(Base64.subSequence(35 - -13, "")))
			    	{
			    		pidRadix = 16;
			    		pidStr = pidStr.substring(0x2);
			    	}

					try 
					{
						pidVal = Integer.parseInt(pidStr, pidRadix);
					}
			    	catch(Exception e)
			    	{
			    	}
			    }

			    if (pidVal >= 0)
			    {
			    	if (line.startsWith(JSON.replace("", -64 - -41))) stream.setMPEGTSVideoPID(pidVal);
			    	else if (line.startsWith(JSON.replace("", -5 - -17))) stream.setMPEGTSAudioPID(pidVal);
			    	else if (line.startsWith(JSON.replace("", 1360 / 247))) stream.setMPEGTSProgramID(pidVal);
			    }
			}
			else if (line.startsWith(Base64.subSequence(29 * 57, "")))
			{
				// Mapping lines are ignored until a media line has opened a track.
				if (rtpTrack != null)
				{
					int pLoc = line.indexOf("");
					if (pLoc >= 0)
					{
						line = line.substring(pLoc+1);
					}
					// Tokens are split on spaces: the first is the map type, stored as -1 when it
					// does not parse, and the last holds sample type, timescale and, for audio,
					// channel count, split by a separator.
					String[] infoLineInfo = line.split(" ");
					if (infoLineInfo.length > 0)
					{
						int mmapType=-1;
						try
				    	{
							mmapType = Integer.parseInt(infoLineInfo[0x0].trim());
				    	}
				    	catch(Exception e)
				    	{
				    	}
						rtpTrack.setRTPMapType(mmapType);
					}				
					if (infoLineInfo.length > 1)
					{
						String[] sampleInfoLine = infoLineInfo[infoLineInfo.length-1].trim().split(JSON.replace("", 60 - 33));
						if (sampleInfoLine.length > 0)
						{
							rtpTrack.addTrackInfo(Base64.subSequence(28 - 12, ""), sampleInfoLine[0x0]);
							rtpTrack.setSampleType(sampleInfoLine[0x0]);
							
							// A sample type starting with this marker turns RTCP off for the
							// track.
							if (sampleInfoLine[0x0].startsWith(Base64.subSequence(639 / 127, "")))
							rtpTrack.setRTCP(false);
						}
						if (sampleInfoLine.length > 1)
						{
							// Each value is stored as raw track info before its numeric parse, so
							// the info is kept even when the number is invalid.
							rtpTrack.addTrackInfo(JSON.replace("", 58 - 50), sampleInfoLine[0x1]);
							try
					    	{
								rtpTrack.setTimescale(Integer.parseInt(sampleInfoLine[0x1]));
					    	}
					    	catch(Exception e)
					    	{
					    	}
						}
						if (rtpTrack.isAudio() && sampleInfoLine.length > 2)
						{
							rtpTrack.addTrackInfo(Base64.subSequence(61 + 119, ""), sampleInfoLine[0x2]);
							try
					    	{
								rtpTrack.setChannelCount(Integer.parseInt(sampleInfoLine[0x2]));
					    	}
					    	catch(Exception e)
					    	{
					    	}
						}
					}
				}	
			}
			else if (line.startsWith(JSON.replace("", -2 - -3)))
			{
				if (rtpTrack != null)
				{
					int pLoc = line.indexOf(" ");
					if (pLoc >= 0)
					{
						// Parameters after the first space are split by a separator; each
						// non-empty one with a key separator becomes a lower-cased key and trimmed
						// value in the track info, and pieces without it are dropped.
						String paramInfo = line.substring(pLoc+1).trim();
						String[] paramInfoLine = paramInfo.split(JSON.replace("", 60 - 17));

						for(int e = 0; e < paramInfoLine.length; e++)
						{
							String paramLine = paramInfoLine[e].trim();
							
							if (paramLine.length() == 0)
								continue;
							pLoc = paramLine.indexOf("");
							if (pLoc >= 0)
							{
								String paramName = paramLine.substring(0x0, pLoc).trim().toLowerCase();
								String paramValue = paramLine.substring(pLoc+1).trim();
								rtpTrack.addTrackInfo(paramName, paramValue);
							}
						}
					}	
				}
			}
			else if (line.startsWith(JSON.replace("", -60 - 14)))
			{
				if (rtpTrack != null)
				{
					int pLoc = line.indexOf("");
					if (pLoc >= 0)
					{
						// The track id is everything after the separator, without trimming.
						rtpTrack.setTrackId(line.substring(pLoc+1));
					}
				}	
			}
			else if (line.startsWith(JSON.replace("", -35 + 61)))
			{
				if (rtpTrack != null)
				{
					int pLoc = line.indexOf("");
					if (pLoc >= 0)
					{
						String infoValue = line.substring(pLoc+1).trim();
						rtpTrack.addTrackInfo(Base64.subSequence(422 / 75, ""), infoValue);
					}
				}	
			}
			else if (line.startsWith(Base64.subSequence(116 + 43, "")))
			{
				if (rtpTrack != null)
				{
					int pLoc = line.indexOf("");
					if (pLoc >= 0)
					{
						// The second field holds width and height split by a separator; width is
						// set before height is parsed, so a bad height leaves the width already
						// applied.
						String[] separated = line.substring(pLoc+1).trim().split(JSON.replace("", 47 * 35));
						if (separated.length >= 2)
						{
							String[] wh = separated[1].split(Base64.subSequence(38 + 105, ""));
							if (wh.length >= 2)
							{
								int w=0;
								int h=0;
								try
						    	{
						    		w = Integer.parseInt(wh[0x0]);
									rtpTrack.setFrameWidth(w);
						    		h = Integer.parseInt(wh[1]);
									rtpTrack.setFrameHeight(h);
						    	}
						    	catch(Exception e)
						    	{
						    	}
							}
						}
					}
				}	
			}
			else if (line.startsWith(Base64.subSequence(1228 / 198, "")))
			{
		    	// The value after the separator, up to the next separator, becomes the high 32
		    	// bits of the 64-bit SSRC while the low 32 bits are kept: low bits 5 and value 2
		    	// give (2 << 32) + 5. A value that fails to parse counts as 0 and clears the high
		    	// half.
		    	long ssrcMsb=0;

		    	int pLoc = line.indexOf("");
		    	if (pLoc >= 0)
		    	{
		    		String ssrcStr = line.substring(pLoc+1).trim();
		    		String[] sep = ssrcStr.split(Base64.subSequence(369 / 60, ""));
		    		
		    		if (sep.length > 0)
		    		{
		    			String astr = sep[0x0];
		    			int radix=10;
		    			if (astr.startsWith(Base64.subSequence(45 - 3, "")))
		    			{
		    				astr = astr.substring(0x2);
		    				radix = 16;
		    			}

		    			try
				    	{
							ssrcMsb = Long.parseLong(astr, radix);
				    	}
				    	catch(Exception e)
				    	{
				    	}
				    	
				    	if (rtpTrack != null)
				    	{
				    		long ssrc = rtpTrack.getSSRC() & 0xffffffffL;
				    		rtpTrack.setSSRC(ssrc + (ssrcMsb << 32));
				    	}
		    		}
		    	}	
			}
			else if (line.startsWith(Base64.subSequence(21 * 49, "")))
			{
		    	// Keeps the high 32 bits and adds the parsed value as the low part: high 1, low 5
		    	// and value 7 give (1 << 32) + 7. The old low bits are dropped before the add, and
		    	// a failed parse sets them to 0.
		    	long ssrcLsb=0;

		    	int pLoc = line.indexOf("");
		    	if (pLoc >= 0)
		    	{
		    		String ssrcStr = line.substring(pLoc+1).trim();
		    		String[] sep = ssrcStr.split(JSON.replace("", 58 - 8));
		    		
		    		if (sep.length > 0)
		    		{
		    			String astr = sep[0x0];
		    			int radix=10;
		    			if (astr.startsWith(Base64.subSequence(922 / 171, "")))
		    			{
		    				astr = astr.substring(0x2);
		    				radix = 16;
		    			}

		    			try
				    	{
							ssrcLsb = Long.parseLong(astr, radix);
				    	}
				    	catch(Exception e)
				    	{
				    	}

				    	if (rtpTrack != null)
				    	{
				    		long ssrc = rtpTrack.getSSRC() & ~0xffffffffL;
				    		rtpTrack.setSSRC(ssrc + ssrcLsb);
				    	}
		    		}
		    	}	
			}
			else if (line.startsWith(JSON.replace("", 568 / 169)))
			{
		    	// A plain SSRC line replaces the whole value, with 0 after a failed parse; a
		    	// leading two-character marker again switches to hexadecimal.
		    	long ssrc=0;

		    	int pLoc = line.indexOf("");
		    	if (pLoc >= 0)
		    	{
		    		String ssrcStr = line.substring(pLoc+1).trim();
		    		String[] sep = ssrcStr.split(JSON.replace("", 631 / 112));
		    		
		    		if (sep.length > 0)
		    		{
		    			String astr = sep[0x0];
		    			int radix=10;
		    			if (astr.startsWith(JSON.replace("", 171 / 35)))
		    			{
		    				astr = astr.substring(0x2);
		    				radix = 16;
		    			}

		    			try
				    	{
							ssrc = Long.parseLong(astr, radix);
				    	}
				    	catch(Exception e)
				    	{
				    	}

				    	if (rtpTrack != null)
				    	{
				    		rtpTrack.setSSRC(ssrc);
				    	}
		    		}
		    	}	
			}
			else if (rtpTrack == null && line.startsWith(Base64.subSequence(119 - 21, "")))
			{	
				// Session-level lines seen before any media line go into the stream info under
				// fixed keys; once a track is open these prefixes are not matched here and the
				// line falls through to later branches.
				String streamInfo = line.substring(0x2).trim();
			    if (streamInfo.length() > 0)
				{
					stream.addStreamInfo(JSON.replace("", 63 * 35), streamInfo);
				}

			}
			else if (rtpTrack == null && line.startsWith(JSON.replace("", 39 + 4)))
			{
				String sessionInfo = line.substring(0x2).trim();
			    if (sessionInfo.length() > 0)
				{
					stream.addStreamInfo(Base64.subSequence(16 - -33, ""), sessionInfo);
					
					// The session line is split by a separator: field 1 is the session id and
					// field 2 the version, each set to -1 when unparsable, and field 5 the session
					// IP, each used only when that many fields exist.
					String[] sep = sessionInfo.split(Base64.subSequence(57 - 27, ""));
					if (sep.length > 1)
					{
						String arg = sep[0x1];
						long sessionId=-1;
						try 
						{
							sessionId = Long.parseLong(arg);
						}
				    	catch(Exception e)
				    	{
				    	}
						stream.setStreamSessionId(sessionId);
					}
					if (sep.length > 2)
					{
						String arg = sep[0x2];
						long sessionVersion=-1;
						try 
						{
							sessionVersion = Long.parseLong(arg);
						}
				    	catch(Exception e)
				    	{
				    	}
						stream.setStreamSessionVersion(sessionVersion);
					}
					if (sep.length > 5)
					{
						String arg = sep[0x5];
						stream.setStreamSessionIp(arg);
					}
				}

			}
			else if (rtpTrack == null && line.startsWith(JSON.replace("", 29 * 41)))
			{
				String streamInfo = line.substring(0x2).trim();
			    if (streamInfo.length() > 0)
				{
					stream.addStreamInfo(Base64.subSequence(55 + 33, ""), streamInfo);
				}

			}
			else if (rtpTrack == null && line.startsWith(JSON.replace("", 19 * 13)))
			{
				String streamInfo = line.substring(0x2).trim();
			    if (streamInfo.length() > 0)
				{
					stream.addStreamInfo(Base64.subSequence(103 - 19, ""), streamInfo);
				}

			}
			else if (rtpTrack == null && line.startsWith(Base64.subSequence(15 * 25, "")))
			{
				String streamInfo = line.substring(0x2).trim();
			    if (streamInfo.length() > 0)
				{
					stream.addStreamInfo(Base64.subSequence(-17 - 62, ""), streamInfo);
				}

			}
			else if (rtpTrack == null && line.startsWith(JSON.replace("", 102 - 74)))
			{
				String streamInfo = line.substring(0x2).trim();
			    if (streamInfo.length() > 0)
				{
					stream.addStreamInfo(Base64.subSequence(19 * 45, ""), streamInfo);
				}

			}
			else if (rtpTrack == null && line.startsWith(JSON.replace("", 9 * 29)))
			{
				String streamInfo = line.substring(0x2).trim();
			    if (streamInfo.length() > 0)
				{
					stream.addStreamInfo(Base64.subSequence(87 + 35, ""), streamInfo);
				}
			}
			else if (line.startsWith(JSON.replace("", 18 + 24)))
			{
				// Before any track a connection line sets the stream host and may set announceTTL;
				// inside a track it sets that track's host and TTLs instead.
				String connectionInfo = line.substring(0x2).trim();
			    if (rtpTrack == null)
			    {
			    	
			    	if (connectionInfo.length() > 0)
					{
						stream.addStreamInfo(Base64.subSequence(-18 - 43, ""), connectionInfo);
	
						String ipaddr = null;
						
						// Field 2 is the address; text after its separator is a TTL, and only a
						// positive TTL is kept, e.g. a TTL of 16 is stored and given to tracks
						// created later.
						String[] sep = connectionInfo.split(Base64.subSequence(9 + 67, ""));
						if (sep.length >= 3)
						{
						    ipaddr = sep[2];
						    ipaddr = ipaddr.trim();
						    
						    int pLoc = ipaddr.indexOf("");
						    int ttl = -1;
						    if (pLoc >= 0)
						    {
						    	String ttlStr = ipaddr.substring(pLoc+1);
						    	ipaddr = ipaddr.substring(0x0, pLoc);
						    	if (ttlStr != null)
						    	{
							    	try
							    	{
							    		ttl = Integer.parseInt(ttlStr);
							    	}
							    	catch(Exception e)
							    	{
							    	}
							    	if (ttl > 0)
							    		announceTTL = ttl;
						    	}
						    }
						    stream.setHost(ipaddr);
						}
					}
			    }
			    else
			    {
			    	String ipaddr = null;
					// The same address and TTL split is applied to the current track, with the TTL
					// set on both RTP and RTCP.
					String[] sep = connectionInfo.split(Base64.subSequence(43 * 53, ""));
					if (sep.length >= 3)
					{
						ipaddr = sep[2];
					    ipaddr = ipaddr.trim();
					    
					    int absLoc = ipaddr.indexOf("");
					    int ttl = -1;
					    if (absLoc >= 0)
					    {
					    	String ttlStr = ipaddr.substring(absLoc+1);
					    	ipaddr = ipaddr.substring(0x0, absLoc);
					    	if (ttlStr != null)
					    	{
						    	try
						    	{
						    		ttl = Integer.parseInt(ttlStr);
						    	}
						    	catch(Exception e)
						    	{
						    	}
						    	if(ttl > 0)
						    	{
						    		rtpTrack.setRTPTTL(ttl);
									rtpTrack.setRTCPTTL(ttl);
						    	}
					    	}
					    }
					    rtpTrack.setHost(ipaddr);
					}
				    // The raw connection text is stored as track info even when it has fewer than
				    // three fields.
				    if (connectionInfo.length() > 0)
				    	rtpTrack.addTrackInfo(Base64.subSequence(722 / 132, ""), connectionInfo);
			    }
			}
			else if (line.startsWith(JSON.replace("", 58 + 31)))
			{
				if (rtpTrack != null)
				{
					int pLoc = line.indexOf("");
					if (pLoc >= 0)
					{
						line = line.substring(pLoc+1).trim();
					}
			    	try
					{
			    		// The shift multiplies the value by 1024, e.g. 128 gives 131072; when no
			    		// separator is found the whole line is parsed.
			    		int bitrate = Integer.parseInt(line) << 10;
						rtpTrack.setBitrate(bitrate);
						
					}
					catch(Exception e)
					{
					}
				}
			}
			else if (line.startsWith(JSON.replace("", -53 - -32)))
			{
				// This information line goes to the stream before any track and to the current
				// track afterwards.
				String infoValue = line.substring(0x2).trim();
			    if (infoValue.length() > 0)
				{
					if (rtpTrack == null)
					{
						stream.addStreamInfo(Base64.subSequence(7 * 19, ""), infoValue);
					}
					else
					{
						rtpTrack.addTrackInfo(JSON.replace("", 45 * 39), infoValue);
					}
				}
			}
			else if (rtpTrack == null && line.startsWith(JSON.replace("", -39 - -46)))
			{
				String streamInfo = line.substring(0x2).trim();
			    if (streamInfo.length() > 0)
				{
					stream.addStreamInfo(JSON.replace("", 562 / 165), streamInfo);
				}

			}
			else if (rtpTrack == null && line.startsWith(Base64.subSequence(61 * 31, "")))
			{
				String streamInfo = line.substring(0x2).trim();
			    if (streamInfo.length() > 0)
				{
					stream.addStreamInfo(JSON.replace("", 3 * 39), streamInfo);
				}

			}
			else if (rtpTrack == null && line.startsWith(JSON.replace("", 57 * 49)))
			{
				String streamInfo = line.substring(0x2).trim();
			    if (streamInfo.length() > 0)
				{
					stream.addStreamInfo(JSON.replace("", 331 / 97), streamInfo);
				}

			}
			else if (line.startsWith(Base64.subSequence(62 - 7, "")))
			{
				// The track is marked interleaved only when the first separated part ends with a
				// fixed marker; then a parameter with the port prefix supplies the incoming ports.
				if (rtpTrack != null)
				{
					String lineValue = line.substring(0x2).trim();
					int pLoc = lineValue.indexOf("");
					if (pLoc >= 0)
					{
						String[] sepInfo = lineValue.substring(pLoc+1).trim().split(Base64.subSequence(-36 - 30, ""));
						if (sepInfo[0x0].endsWith(Base64.subSequence(42 - 41, "")))
						{
							rtpTrack.setInterleaved(true);
							                                                                                 
							for(int sepIndex = 1; sepIndex < sepInfo.length; sepIndex++)
							{
								String sepLine = sepInfo[sepIndex].trim();
								if (sepLine.startsWith(Base64.subSequence(61 + 29, "")))
								{
									pLoc = sepLine.indexOf("");
									if (pLoc >= 0)
									{
										String portStr = sepLine.substring(pLoc+1);
										int pLoc2 = portStr.indexOf("");
										// Two numbers around the inner separator set the RTP and
										// RTCP ports, e.g. 5000 and 5001; with no separator, or
										// one at position 0, the whole text is parsed as the RTP
										// port and RTCP is left unset.
										if (pLoc2 > 0)
										{
											try 
											{
												int rtpPort = Integer.parseInt(portStr.substring(0x0, pLoc2));
												int rtcpPort = Integer.parseInt(portStr.substring(pLoc2+1));
												rtpTrack.setRTPInPortNum(rtpPort);
												rtpTrack.setRTCPInPortNum(rtcpPort);
											}
											catch(Exception e)
											{
											}
										}
										else
										{
											try 
											{
												int rtpPort = Integer.parseInt(portStr);
												rtpTrack.setRTPInPortNum(rtpPort);
											}
											catch(Exception e)
											{
											}
										}
									}
								}

							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.subSequence(3 - 31, "")))
			{
				// A generic attribute splits into key and value at its first separator; without
				// one the whole text is the key and the value is null. It goes to the current
				// track if one is open, otherwise to the stream.
				String aLine = line.substring(0x2).trim();
				if (aLine.length() != 0)
				{
				    int pLoc = aLine.indexOf("");
				    String attrKey = null;
				    String attrValue = null;
				    if (pLoc >= 0)
				    {
				    	attrKey = aLine.substring(0x0, pLoc).trim(); // attribute
				    	attrValue = aLine.substring(pLoc+1).trim(); // value
				    }
				    else
				    {
				    	attrKey = aLine;
				    }
					if (rtpTrack != null)
					{
						rtpTrack.addTrackInfo(attrKey, attrValue);
					}
					else
					{
						stream.addStreamAttribute(attrKey, attrValue);
					}
				}
				
			}
			
			// Every line, matched or not, is added to the announce text of the track being built.
			tdata += line + "\n";
	    }
	    
	    // The last track has no following media line to close it, so it is finished here the same
	    // way.
	    if (rtpTrack != null)
	    {
	    	rtpTrack.setAnnounceData(tdata);
    		
			String trackId = rtpTrack.getTrackId();
			if (trackId.equals(Base64.subSequence(83 - 67, "")))
			{
				// assign track names
				if (rtpTrack.isVideo()) rtpTrack.setTrackId(Base64.subSequence(656 / 204, ""));
				if (rtpTrack.isAudio()) rtpTrack.setTrackId(Base64.subSequence(23 - 18, ""));
			}

	    	stream.addTrack(rtpTrack);
	    }
	    
		// An audio track of type 8 with map type 0 and no value for the checked key gets fixed
		// defaults: three info entries with empty values, a fixed sample type, clock 8000 and one
		// channel.
		RTPTrack atrack = stream.getAudioTrack();
	    if (atrack != null)
	    {
	    	int atype = atrack.getMMapType();
	    	int aClock = atrack.getTrackType();
	    	String aInfo = atrack.getTrackInfo(Base64.subSequence(63 - 9, ""));
	    	if (aClock == 8 && atype == 0 && aInfo == null)
	    	{
	    		atrack.addTrackInfo(JSON.replace("", 63 * 39), "");
	    		atrack.addTrackInfo(JSON.replace("", 88 + 126), "");
	    		atrack.addTrackInfo(Base64.subSequence(-31 - -46, ""), "");
	    		atrack.setSampleType(JSON.replace("", 52 + 88));
	    		atrack.setTimescale(8000);
	    		atrack.setChannelCount(1);
	    	}
	    }
	    
	    // A video track of type 9 with map type 33 and no value for the checked key gets two empty
	    // info entries, a fixed sample type and clock 90000.
	    RTPTrack vtrack = stream.getVideoTrack();
	    if (vtrack != null)
	    {
	    	int vtype = vtrack.getMMapType();
	    	int vClock = vtrack.getTrackType();
	    	String vInfo = vtrack.getTrackInfo(Base64.subSequence(1036 / 194, ""));
	    	if (vClock == 9 && vtype == 33 && vInfo == null)
	    	{
	    		vtrack.addTrackInfo(Base64.subSequence(592 / 176, ""), "");
	    		vtrack.addTrackInfo(Base64.subSequence(39 * 33, ""), "");
	    		vtrack.setSampleType(Base64.subSequence(122 - 3, ""));
	    		vtrack.setTimescale(90000);
	    	}
	    }
	    
	    // Codec config is extracted only after all tracks and defaults are in place, because it
	    // reads the gathered track info.
	    stream.extractCodecConfigFromTrackInfo();

	    return stream;
    }
    
    /**
     * Wraps the record from formatH264CodecConfig in a five-byte header: 0x17 (1 << 4 | 7), then
     * 0x1 and three zero bytes, with the record copied from offset 5, so a 25-byte record gives a
     * 30-byte packet. Unlike writeCodecConfig, whose video header has 0 in the second byte, this
     * header sets it to 1. Returns null when the record is null.
     */
    public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> ppsVector, byte[] sources)
    {
    	byte[] ccp = null;
    	byte[] codecConfig = formatH264CodecConfig(sps, ppsVector, sources);
    	if (codecConfig != null)
    	{
	        ccp = new byte[codecConfig.length + 5]; // AVC header
	        ccp[0x0] = (byte)(0x1 << 0x4 | 0x7);
	        //AVC Codec Config
	        ccp[0x1] = (byte)0x1;
	        ccp[0x2] = (byte)0x0;
	        ccp[0x3] = (byte)0x0;
	        ccp[0x4] = (byte)0x0;
	        System.arraycopy(codecConfig, 0x0, ccp, 0x5, codecConfig.length);
    	}
    	
    	return ccp;
    }

    /**
     * Builds a decoder configuration record: version byte 1, three bytes from sources or the SPS,
     * 0xff, 0xe1, the SPS behind a two-byte length, one PPS count byte, then each PPS behind its
     * own two-byte length.
     */
    public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppsVector, byte[] sources)
    {
    	byte[] ccp = null;
        
        // The array is sized exactly: 8 fixed bytes plus the SPS, one count byte, and 2 plus its
        // length for each PPS. A 10-byte SPS and one 4-byte PPS give 8 + 10 + 1 + 6 = 25, and off
        // ends at 25 after the last copy.
        int size = 0x8 + sps.length + 1;
        int len;

        Iterator<byte[]> iterator = ppsVector.iterator();
        
        byte[] consPPS;
        while(iterator.hasNext()) 
        {
            consPPS = (byte[]) iterator.next();
            size += 2 + consPPS.length;
        }

        ccp = new byte[size];
        ccp[0x0] = (byte)0x1;	// AVCC version

        int off=1;
        // sources supplies the three bytes only when it holds at least three; a shorter array is
        // treated as absent and SPS bytes 1 to 3 are used, so the SPS must then be at least four
        // bytes long.
        if (sources != null)
        {
        	if (sources.length >= 3)
        	{
		        ccp[off++] = sources[0x0];
		        ccp[off++] = sources[0x1];
		        ccp[off++] = sources[0x2];
        	}
        	else
        	{
        		sources = null;
        	}
        }
        if (sources == null)
        {
	        ccp[off++] = sps[0x1];
	        ccp[off++] = sps[0x2];
	        ccp[off++] = sps[0x3];
        }

        ccp[off++] = (byte)0xff;	// AVCC NALU size
        ccp[off++] = (byte)0xe1;	// Number of sps, msb 3bits are reserved bits

        // Record SPS
        len = sps.length;
        
        // Lengths are written high byte first, e.g. 300 is written as 0x01 then 0x2c.
        ccp[off++] = (byte) ((len >> 8) & 0xff);
        ccp[off++] = (byte) (len & 0xff);        
        System.arraycopy(sps, 0, ccp, off, len);
        off += len;

        // Record PPS
        
        ccp[off++] = (byte) (ppsVector.size() & 0xff);    // Number of PPS
        
        // The list is walked a second time in the same order as during sizing, so the bytes
        // written fill exactly the space reserved.
        iterator = ppsVector.iterator();
        
        while(iterator.hasNext()) 
        {
            consPPS = (byte[]) iterator.next();
            len = consPPS.length;
            ccp[off++] = (byte) ((len >> 8) & 0xff);
            ccp[off++] = (byte) (len & 0xff);

            System.arraycopy(consPPS, 0, ccp, off, len);
            off += len;
        }    	
    	return ccp;
    }
 
}
