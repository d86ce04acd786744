/*
 * Runs the client side of an RTSP exchange with a remote source and turns the source's session
 * description into the SDP text the provider reads through getSDPData. doConnect parses the URL
 * and opens the MINA connection, and onOpen sends the first request. Each later response is paired
 * with its request by CSeq in pendingRequests, and handleRequestResponse picks the next step: an
 * authentication retry, the description request, one per-track request at a time, and finally
 * buildSessionDescription. sessionStart sends the start request and, in interleaved mode, maps
 * channel numbers to track handlers so onMessage can route the '$' frames. doIdle sends
 * keep-alives, and close releases UDP ports and sends a last request; shared state such as cSeq,
 * pendingRequests, sessionId and authInfo is changed under this object's monitor.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{	

	/**
	 * Fallback keep-alive interval in milliseconds. buildSessionDescription uses it only when the
	 * server reported no positive session timeout.
	 */
	public static final int DEFAULT_RTSPVALIDATIONFREQUENCY = 15000;
	public static final boolean DEFAULT_RTSPFILTERUNKNOWNTRACKS = false;
	public static final boolean DEFAULT_RTSPSTREAMVIDEOTRACK = true;
	public static final boolean DEFAULT_RTSPSTREAMAUDIOTRACK = true;
	public static final boolean DEFAULT_RTSPREMOVEUSERINFO = true;
	
	/**
	 * Starting size of readBuffer. decodeMessage allocates the larger of this and the first
	 * incoming chunk.
	 */
	public static final int MSGBUFFER_SIZE = 2048;

	/**
	 * Stores the credentials and challenge values from a handled 401 when resendAuthHeader is set,
	 * so that every later request (ping, track requests, start, close) can carry an authentication
	 * header without being challenged again.
	 */
	class AuthInfo
	{
		String command = null;
		String uri = null;
		String userName = null;
		String realm = null;
		String nonce = null;
		String opaque = null;
		String qop = null;
		String nonceCount = null;
		String clientNonce = null;
		String basicAuthHeader = null;
		
		/**
		 * Returns the stored basic header as it is. Otherwise it rebuilds a digest header for the
		 * given command and URL, and the outer authNonce counter moves on with each call, so
		 * consecutive requests carry increasing nonce counts.
		 */
		public String getResponse(String command, String url)
		{
			String response = "";
			
			if (basicAuthHeader != null)
			{
				response = basicAuthHeader;
			}
			else
			{
				try
				{
					// Rebuilds the URI without its user-info part. authenticationUseFullUri then
					// chooses between that full form and the bare path. If parsing fails, the uri
					// from the earlier call or from the challenge is kept.
					URI uriTmp = new URI(url);
					URI uriTmp2 = new URI(uriTmp.getScheme(), null, uriTmp.getHost(), uriTmp.getPort(), uriTmp.getPath(), uriTmp.getQuery(), uriTmp.getFragment());
					
					if (authenticationUseFullUri)
						uri = uriTmp2.toString();
					else
						uri = uriTmp.getPath();
				}
				catch (Exception e) {}
				
				
				// The nonce count comes from the worker-wide authNonce, which
				// handleRequestResponse also advances, so both paths share one sequence.
				nonceCount = authNonce + "";
				while (nonceCount.length() < 8)
					nonceCount = "" + nonceCount;
		
				authNonce++;
			
				this.command = command;
				
			    // The digest is computed over the current command and uri, so it has to be
			    // recomputed for every request. A header reused from an earlier request would not
			    // match.
			    String digest = MD5DigestUtils.generateAuth(command,uri,userName,realm,nonce,opaque,qop,nonceCount,clientNonce);
	
				// The header is joined from constant separators and the challenge fields. The qop
				// block, with nonce count and client nonce, is added only when the challenge
				// carried a qop.
				String responseTmp = "";
			    responseTmp += JSON.replace("", 108 / 33);
			    responseTmp += userName;
			    responseTmp += "";
			    responseTmp += Base64.subSequence(-18 - -15, "");
			    responseTmp += nonce;
			    responseTmp += "";
			    responseTmp += JSON.replace("", 812 / 139);
			    responseTmp += opaque;
			    responseTmp += "";
			    responseTmp += Base64.subSequence(461 / 95, "");
			    responseTmp += uri;
			    responseTmp += "";
			    
			    if (qop != null)
			    {
				    responseTmp += Base64.subSequence(37 * 11, "");
				    responseTmp += qop;
				    responseTmp += "";
				    responseTmp += Base64.subSequence(9 - 15, "");
				    responseTmp += nonceCount;
				    responseTmp += JSON.replace("", 39 * 17);
				    responseTmp += clientNonce;
				    responseTmp += "";
			    }
			    
			    responseTmp += JSON.replace("", 321 / 94);
			    responseTmp += digest;
			    responseTmp += "";
			    
			    // The scheme prefix goes in front only after the whole parameter list is built.
			    response += JSON.replace("", 836 / 228) + responseTmp;
			}
			
			return response;
		}
	}
	
	/**
	 * A payload slice waiting for delivery, together with its handler. Slices are collected while
	 * this object's monitor is held and delivered later by onMessage without the monitor. data is
	 * not copied, and offset and length pick the payload inside it.
	 */
	class PenndingInterleaveMessage
	{
		byte[] data = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}
	
	/**
	 * The handler for one interleaved channel. firstPacket lets decodeMessageInterleaved log the
	 * first frame seen on that channel only once.
	 */
	class TrackHolder
	{
		boolean firstPacket = true;
		IRTPMessageHandler handler = null;
		
		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}
	}
	
	
	/**
	 * One media section of the description: its raw lines, the name it is registered under, and
	 * transport values. Port, destination and ttl can be filled straight from the description, and
	 * the other values are parsed lazily from the transport string stored after the per-track
	 * response.
	 */
	class RTSPTrack
	{
		/**
		 * Key in tracksByName. The session-level holder uses a fixed constant id, and media
		 * sections use their control name.
		 */
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		
		//setup response
		public String transport = null;

		// parsed info
		private boolean parsed = false;
		
		/**
		 * These keep their defaults (zero, null, false) until the description or parseTransport
		 * fills them. parseTransport may overwrite ports and destination that the description
		 * parsing set.
		 */
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		private int ttl = -1;
		/**
		 * Set to 1 or 2 from markers in the first transport token. When it is 2, one of the two
		 * port tokens is ignored with a warning.
		 */
		private int transportKind = 0;
		private String controlUrl = null;
		
		/**
		 * Parses the Transport header of the SETUP response.
		 */
		private final void parseTransport()
		{
			try
			{
				if (transport != null)
				{
					// The transport string is split on a separator constant. The first token, the
					// transport spec, decides transportKind before the parameter tokens are read.
					String[] tokens = transport.split(JSON.replace("", 61 * 23));
					
					if (tokens.length > 0)
					{
						String transport = tokens[0].trim();
						
						if (transport.indexOf(JSON.replace("", 739 / 191)) >= 0)
							transportKind = 2;
						
						// Both marker checks run in turn. If the first token holds both markers,
						// this later check wins and transportKind ends as 1.
						if (transport.indexOf(JSON.replace("", 10 - -6)) >= 0)
							transportKind = 1;
					}
					
					// Each parameter token is matched by its prefix. A value starts after a
					// separator, and two separators are tried. Port-pair values are split into the
					// RTP and RTCP port, and a number that fails to parse leaves the earlier port
					// values in place.
					for (int index = 0; index < tokens.length; index++)
					{
						String token = tokens[index].trim();
						
						if (token.equalsIgnoreCase(JSON.replace("", 39 - 20)))
						{
							multicast = true;
						}
						else if (token.startsWith(JSON.replace("", 59 * 17)))
						{
							int pos = token.indexOf("");
							if (pos < 0)
								pos = token.indexOf("");
							
							if (pos >= 0)
							{
								ssrcStr = token.substring(pos+1);
								
								// The SSRC is read as hex. If decoding returns null, ssrc stays 0,
								// and buildSessionDescription writes an ssrc line only when ssrc
								// is positive.
								byte[] ssrcBytes = BufferUtils.decodeHexString(ssrcStr);
								
								if (ssrcBytes != null)
									ssrc = BufferUtils.byteArrayToLong(ssrcBytes, 0, ssrcBytes.length);
							}
						}
						else if (token.startsWith(JSON.replace("", 633 / 122)))
						{						
							int pos = token.indexOf("");
							if (pos < 0)
								pos = token.indexOf("");

							if (pos >= 0)
								destination = token.substring(pos+1);
						}
						else if (token.startsWith(JSON.replace("", -34 - -23)))
						{
							int pos = token.indexOf("");
							if (pos < 0)
								pos = token.indexOf("");

							if (pos >= 0)
								mode = token.substring(pos+1);
						}
						else if (token.startsWith(JSON.replace("", 1479 / 224)))
						{
							int pos = token.indexOf("");
							if (pos < 0)
								pos = token.indexOf("");

							if (pos >= 0)
							{
								// The value is split at a separator into two ports. For
								// "5000-5001" style pairs this gives clientPort 5000 and
								// clientCPort 5001. A value without the separator leaves both
								// unchanged.
								String ports = token.substring(pos+1);
								
								pos = ports.indexOf("");
								if (pos >= 0)
								{
									String portsStr1 = ports.substring(0, pos);
									String portsStr2 = ports.substring(pos+1);
									try
									{
										clientPort = Integer.parseInt(portsStr1);
										clientCPort = Integer.parseInt(portsStr2);
									}
									catch(Exception e) {}
								}							
							}
						}
						else if (token.startsWith(JSON.replace("", -14 - 5)))
						{
							// When the transport spec chose kind 2, this port token is logged and
							// skipped, so the ports come only from the other port token.
							if (transportKind == 2)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.replace("", 912 / 185) + transport);
							}
							else
							{
								int pos = token.indexOf("");
								if (pos < 0)
									pos = token.indexOf("");

								if (pos >= 0)
								{
									String ports = token.substring(pos+1);

									pos = ports.indexOf("");
									if (pos >= 0)
									{
										String portsStr1 = ports.substring(0, pos);
										String portsStr2 = ports.substring(pos+1);
										try
										{
											clientPort = Integer.parseInt(portsStr1);
											clientCPort = Integer.parseInt(portsStr2);
										}
										catch(Exception e) {}
									}
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(33 * 23, ""), e);
			}
			
			// parsed is set even after an exception, so a bad header is parsed only once and not
			// again on every getter call.
			parsed = true;
		}
		
		/**
		 * Unlike the other getters, this one does not trigger parsing. It returns null until some
		 * other getter has run parseTransport.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}
		
		public long getSSRC()
		{
			if (!parsed)
				parseTransport();
			
			return ssrc;
		}
		
		public int getClientPort()
		{
			if (!parsed)
				parseTransport();
			
			return clientPort;		
		}
		
		public int getClientCPort()
		{
			if (!parsed)
				parseTransport();
			
			return clientCPort;		
		}
		
		public String getDestination()
		{
			if (!parsed)
				parseTransport();
			
			return destination;		
		}

		public String getMode()
		{
			if (!parsed)
				parseTransport();
			
			return mode;		
		}

		public boolean isMulticast()
		{
			if (!parsed)
				parseTransport();
			
			return multicast;		
		}

		/**
		 * ttl is never set by parseTransport. It comes only from a connection line in the
		 * description.
		 */
		public int getTTL()
		{
			return ttl;		
		}
		
	}
	
	/**
	 * Command names. The constructor copies them in lowercase into rtspCommandSet.
	 */
	public static final String[] RTSP_COMMANDS = new String[] { 
			JSON.replace("", 1208 / 229),
			JSON.replace("", 59 - -43),
			Base64.subSequence(-59 - 13, ""),
			JSON.replace("", 307 / 61),
			JSON.replace("", 113 - 86),
			JSON.replace("", 928 / 198),
			Base64.subSequence(39 * 21, ""),
			Base64.subSequence(47 * 61, ""),
			JSON.replace("", 41 - -49),
			Base64.subSequence(-50 - 15, ""),
			Base64.subSequence(35 * 55, "") };	
	
	private IApplicationInstance appInstance = null;
	/**
	 * The SDP text from buildSessionDescription. It stays null until every selected track has been
	 * set up, and sessionStart does nothing while it is null.
	 */
	private String sdpData = null;
	private String describeBody = null;
	
	/**
	 * originalUrl keeps the URL as given. url is the one placed in requests, and doConnect may
	 * strip its user info.
	 */
	private String originalUrl = null;
	private String url = null;
	
	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection = null;
	private IoSession ioSession = null;
	
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler = null;
	
	/**
	 * The next CSeq. Each outgoing request takes the current value as both its CSeq and its
	 * pendingRequests key, then increments it.
	 */
	private int cSeq = 1;

	/**
	 * Response bytes gathered across reads in non-interleaved mode. readBufferStart marks the
	 * first byte not yet decoded, and readBufferLength marks the end of valid data.
	 */
	private byte[] readBuffer = null;
	private int readBufferLength = 0;
	private int readBufferStart = 0;
	
	/**
	 * Outgoing requests ordered by CSeq. When a response matches, the matched entry stays (it is
	 * marked handled), and entries below it are removed walking down until the first missing
	 * number.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	
	/**
	 * Selected track names in description order. nextTrackIndex points at the next one to set up,
	 * and tracks are set up one request at a time.
	 */
	private List<String> trackNames = new ArrayList<String>();

	private Map<String, RTSPTrack> tracksByName = new HashMap<String, RTSPTrack>();
	
	private int nextTrackIndex = 0;
	
	private String sessionId = null;
	/**
	 * Taken from the first response that carries a session id. buildSessionDescription halves it
	 * and uses the result directly as the millisecond ping interval.
	 */
	private int sessionTimeout = 0;
	
	private int validationFrequency = RTPSessionDescriptionDataProviderBasicRTSPWorker.DEFAULT_RTSPVALIDATIONFREQUENCY;
	private boolean filterUnknownTracks = RTPSessionDescriptionDataProviderBasicRTSPWorker.DEFAULT_RTSPFILTERUNKNOWNTRACKS;
	private boolean removeUserInfo = RTPSessionDescriptionDataProviderBasicRTSPWorker.DEFAULT_RTSPREMOVEUSERINFO;
	
	/**
	 * Passed to connect as the local bind address. When set, it also goes into the SDP session
	 * section.
	 */
	private	String bindIpAddress = null;
	/**
	 * When positive, it is sent as an extra header on every per-track request.
	 */
	private int blockSize = 0;
	/**
	 * Base ports of the UDP pairs acquired from the vhost RTPContext for unicast tracks. close
	 * releases each one.
	 */
	private List<Integer> allocatedUdpPorts = new ArrayList<Integer>();
	private Set<String> rtspCommandSet = new HashSet<String>();
	
	private RTPSessionDescriptionDataProviderBasic provider = null;
	/**
	 * -1 turns keep-alives off. buildSessionDescription sets it to the current time, and doIdle
	 * then pings once pingIntervalMs has passed since the last ping.
	 */
	private long lastPingTime = -1;
	private int pingIntervalMs = 30000;
	
	/**
	 * The user-info part of the connect URL. It is split into name and password only when a 401
	 * arrives.
	 */
	private String userInfo = null;
	private boolean useContentBase = true;
	private boolean urlDecodeAuthentication = true;
	private boolean authenticationUseFullUri = false;
	
	/**
	 * Bytes of an incomplete interleaved frame or text response, put in front of the next buffer
	 * by decodeMessageInterleaved.
	 */
	private RtmpLeftover leftover = null;
	/**
	 * Each interleaved track request claims channels 2n and 2n+1. For example, the third track (n
	 * = 2) asks for channels 4 and 5.
	 */
	private int interleavedChannelCounter = 0;
	private RTPSession rtpSession = null;
	
	/**
	 * Persistent interleaved channels
	 */
	private Map<Integer, TrackHolder> interleavedTracks = new HashMap<Integer, TrackHolder>();
	/**
	 * Filled while the monitor is held, by the frame decoder and by the sender reports built from
	 * the start response. onMessage drains it once the monitor has been released.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaveMessages = new ArrayList<PenndingInterleaveMessage>();
	
	/**
	 * The base URL from the description response header. It is used to build track targets and the
	 * start target, and as the logging context.
	 */
	private String contentBase = null;
	
	private boolean debugEnabled = false;
	
	/**
	 * The digest nonce count. It starts at 1 and advances each time a digest header is generated,
	 * in either place.
	 */
	private int authNonce = 1;
	/**
	 * When true, a handled challenge is kept in authInfo, so later requests send credentials at
	 * once.
	 */
	private boolean resendAuthHeader = true;
	private AuthInfo authInfo = null;
	
	/**
	 * Used only when a media section has no rtpmap attribute but its payload type is known.
	 */
	private String defaultAudioRtpMap = null;
	private String defaultVideoRtpMap = null;
	
	// 1: interleaved over the RTSP connection, 2: UDP
	private int rtpTransportMode = 2;
	private MediaCaster mediaCaster = null;
	
	private boolean streamVideoTrack = RTPSessionDescriptionDataProviderBasicRTSPWorker.DEFAULT_RTSPSTREAMVIDEOTRACK;
	private boolean streamAudioTrack = RTPSessionDescriptionDataProviderBasicRTSPWorker.DEFAULT_RTSPSTREAMAUDIOTRACK;
	
	/**
	 * Maps each per-track request target to its track name, so URLs in the start response can be
	 * traced back to tracks.
	 */
	private Map<String, String> trackUrls = new HashMap<String, String>();
	
	/**
	 * The command sent by sendPing. A context can override it.
	 */
	private String keepAliveCommand = JSON.replace("", 15 + 37);
	
	/**
	 * A raw header string from settings. applyContext expands it into headers, which every
	 * outgoing request copies.
	 */
	private String userHeaders = null;
	private Map<String, String> headers = new HashMap<String, String>();
	
	/**
	 * Settings are applied in layers: media caster properties through a temporary context, then
	 * the transport mode of an RTPMediaCaster, then a boolean property that forces mode 1 when
	 * true and 2 when false, and last the passed context, which takes precedence wherever it sets
	 * a value.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance appInstance, RTPSessionDescriptionDataProviderBasicRTSPContext context)
	{
		this.provider = provider;
		this.appInstance = appInstance;
		mediaCaster = provider.getMediaCaster();
		
		connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
		
		WMSProperties props = appInstance.getMediaCasterProperties();
		if (props != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPContext tmpContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();
			tmpContext.loadSettings(props);
			applyContext(tmpContext);
			
			if (mediaCaster instanceof RTPMediaCaster)
			{
				rtpTransportMode = ((RTPMediaCaster)mediaCaster).getRTPRequestTransportMode();
			}
			
			if (props.containsKey(JSON.replace("", 61 * 15)))
			{
				boolean requestInterleaved = props.getPropertyBoolean(JSON.replace("", 57 - 23), false);
				if (requestInterleaved)
					rtpTransportMode = 1;
				else
					rtpTransportMode = 2;
			}
		}
		
		applyContext(context);
		
		
		// This check runs after applyContext, so logger debug level turns session debugging on
		// even when the context left it off.
		if (WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).isDebugEnabled())
		{
			debugEnabled = true;
		}
		
		for(int i=0;i<RTSP_COMMANDS.length;i++)
			rtspCommandSet.add(RTSP_COMMANDS[i].toLowerCase());
	}

	
	/**
	 * Each setting passes its current value to get as the fallback, so a context can be layered
	 * over earlier settings. headers is cleared and rebuilt from userHeaders on every call, so
	 * headers from an earlier context do not survive.
	 */
	private final void applyContext(RTPSessionDescriptionDataProviderBasicRTSPContext context)
	{
		if (context == null)
			return;
		
		rtpTransportMode = context.rtpTransportMode.get(rtpTransportMode);
		validationFrequency = context.rtspValidationFrequency.get(validationFrequency);
		bindIpAddress = context.rtspBindIpAddress.get(bindIpAddress);
		blockSize = context.rtspBlockSize.get(blockSize);
		useContentBase = context.rtspUseContentBase.get(useContentBase);
		filterUnknownTracks = context.rtspFilterUnknownTracks.get(filterUnknownTracks);
		debugEnabled = context.debugRTSPSession.get(debugEnabled);
		urlDecodeAuthentication = context.rtspURLDecodeAuthentication.get(urlDecodeAuthentication);
		removeUserInfo = context.rtspRemoveUserInfo.get(removeUserInfo);
		authenticationUseFullUri = context.rtspAuthenticationUseFullURI.get(authenticationUseFullUri);
		resendAuthHeader = context.rtspResendAuthenticationHeader.get(resendAuthHeader);
		streamVideoTrack = context.rtspStreamVideoTrack.get(streamVideoTrack);
		streamAudioTrack = context.rtspStreamAudioTrack.get(streamAudioTrack);
		defaultAudioRtpMap = context.rtspDefaultAudioRTPMap.get(defaultAudioRtpMap);
		defaultVideoRtpMap = context.rtspDefaultVideoRTPMap.get(defaultVideoRtpMap);
		keepAliveCommand = context.rtspKeepAliveCommand.get(keepAliveCommand);
		userHeaders = context.rtspUserHeaders.get(userHeaders);

		headers.clear();
		if (userHeaders != null)
		{
			Map propsHeaders = HTTPUtils.expandHTTPHeadersStr(userHeaders);
			if (propsHeaders != null)
				headers.putAll(propsHeaders);
		}
	}
	
	/**
	 * Falls back to info level, so output switched on by debugRTSPSession still shows when the
	 * logger is not at debug level.
	 */
	public void logDebug(String msg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(msg);
		else
			logger.info(msg);
	}
	
	public void logDebug(WMSLogger logger, String msg)
	{
		if (logger.isDebugEnabled())
			logger.debug(msg);
		else
			logger.info(msg);
	}
	
	/**
	 * Sends a keep-alive carrying the configured headers, credentials and session id. It is
	 * recorded in pendingRequests, so its response is matched and consumed like any other. Any
	 * failure, including a write on a closed session, is only logged.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.addHeaders(headers);
			request.setCommand(keepAliveCommand);
			request.setTarget(url);
			request.setCSeq(cSeq);
			
			if (authInfo != null)
			{
				request.addHeader(Base64.subSequence(1 + 101, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));
			}

			if (sessionId != null)
				request.addHeader(Base64.subSequence(31 * 17, ""), sessionId);

			pendingRequests.put(new Integer(cSeq), request);
			cSeq++;

			// The provider sees the request before getMessage serializes it, so the hook runs
			// ahead of the bytes being produced.
			provider.rtspMessageHook(request);
			
			byte[] data = request.getMessage();
			if (debugEnabled)
			{
				logDebug(Base64.subSequence(20 + 109, "")+request.getCommand());
			}
			ioSession.write(ByteBuffer.wrap(data));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(415 / 62, ""), e);
		}		
	}
	
	/**
	 * Clears authInfo so a fresh connection starts without credentials. It then sends the first
	 * request, marked initialReq, whose response starts the description step in
	 * handleRequestResponse. The session is registered with the singleton even if sending failed.
	 */
	public void onOpen(IoSession session)
	{
		try
		{
			synchronized(this)
			{
				authInfo = null;
				
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.addHeaders(headers);
				request.setCommand(JSON.replace("", 60 - -42));
				request.setTarget(url);
				request.setCSeq(cSeq);
				request.setInitialReq(true);

				pendingRequests.put(new Integer(cSeq), request);
				cSeq++;

				provider.rtspMessageHook(request);
				
				byte[] data = request.getMessage();

				if (debugEnabled)
				{
					logDebug(Base64.subSequence(15 * 37, "")+request.getCommand()+""+url+"\n"+request.toString());
				}

				session.write(ByteBuffer.wrap(data));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(103 + 81, ""), e);
		}
		
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(url, session);
	}

	/**
	 * Clearing ioSession stops doIdle from pinging and keeps close from writing to a dead session.
	 */
	public void onClose(IoSession session)
	{
		synchronized(this)
		{
			ioSession = null;
		}
		
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.subSequence(52 - -38, ""));
		
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(url, session);
	}

	/**
	 * True while one thread is draining queuedBuffers. It is read and written only under lock.
	 */
	@SuppressWarnings("unused")
	private boolean processing = false;	
	private Object lock = new Object();
	private List<ByteBuffer> queuedBuffers = new ArrayList<ByteBuffer>();
	
	/**
	 * The first thread to find processing false becomes the drainer. Other threads only enqueue
	 * and return, so buffers are decoded one at a time in arrival order. Decoding runs under this
	 * object's monitor, and queued interleaved payloads are handed to their handlers after the
	 * monitor has been released.
	 */
	public void onMessage(IoSession session, ByteBuffer message)
	{
		ByteBuffer buffer = null;
		// buffers are queued so that only one thread decodes at a time
		synchronized(lock)
		{
			queuedBuffers.add(message);
			if (!processing)
			{
				buffer = queuedBuffers.remove(0);
				processing = true;
			}
		}
		while(buffer != null)
		{
			if (rtpTransportMode != 1)
			{
				synchronized(this)
				{
					decodeMessage(session, buffer);
				}
			}
			else
			{
				synchronized(this)
				{
					decodeMessageInterleaved(session, buffer);
				}
				
				// Handlers get a null session, and the payload is a slice of the decoded byte
				// array.
				for(PenndingInterleaveMessage mess: pendingInterleaveMessages)
					mess.handler.handleMessage(null, mess.data, mess.offset, mess.length);
				
				pendingInterleaveMessages.clear();
			}
			
			// The queue is checked under lock, so a buffer added by another thread during decoding
			// is either taken here or finds processing already false and drains itself.
			synchronized(lock)
			{
				if (queuedBuffers.size() > 0)
				{
					buffer = queuedBuffers.remove(0);
				}
				else
				{
					processing = false;
					break;
				}
			}
		}
	}

	/**
	 * Splits the stream into '$' frames (one channel byte, then a 16-bit big-endian length, then
	 * the payload) and text responses. For example, the header bytes 24 01 00 0C mean channel 1
	 * with 12 payload bytes, and 16 bytes must be present. Frames on unmapped channels are
	 * skipped, and any incomplete tail is kept in leftover.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer buffer)
	{
		byte[] data = buffer.array();
		int length = buffer.limit();
		
		int pos = 0;
		
		// The saved tail goes in front of the new bytes in a fresh array, so a frame split across
		// reads is decoded whole.
		if (leftover != null)
		{
			RtmpLeftover oldLeftover = leftover;
			leftover = null;
			
			byte[] dataTmp = new byte[length + oldLeftover.len];
			System.arraycopy(oldLeftover.buffer, oldLeftover.offset, dataTmp, 0, oldLeftover.len);
			System.arraycopy(data, 0, dataTmp, oldLeftover.len, length);
			
			data = dataTmp;
			length = data.length;
		}

		do
		{
			if (data[pos] == '$')
			{
				// Fewer than four header bytes means the length is not known yet, so decoding
				// waits for more data.
				if (length - pos < 4)
				{
					break;
				}
				
				int clen = (((data[pos+2] & 0xFF) << 8) + (data[pos+3] & 0xFF));

				if (length - pos < (clen + 4))
				{
					break;					
				}

				int channelId = data[pos+1] & 0xFF;
				
				// Channel ids come from interleavedTracks, which sessionStart fills from the track
				// port numbers.
				TrackHolder tkHolder = interleavedTracks.get(new Integer(channelId));

				if (tkHolder != null)
				{
					PenndingInterleaveMessage mess = new PenndingInterleaveMessage();
					// The payload is not copied. The message points into the working array, and
					// delivery happens after this method returns.
					mess.data = data;
					mess.offset = pos + 4;
					mess.length = clen;
					mess.handler = tkHolder.handler;
					pendingInterleaveMessages.add(mess);
					
					if (tkHolder.firstPacket)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.subSequence(320 / 48, "")+channelId);
						tkHolder.firstPacket = false;
					}
				}
				// The position moves on even for unmapped channels, which discards their frames.
				pos += clen + 4;
			}
			else
			{
				// quickParseHeader returns the header and body lengths. A null result or a message
				// longer than the bytes present stops the loop, and the rest goes to leftover.
				int[] diminfo = RTSPRequestMessage.quickParseHeader(data, pos, length-pos);
				
				if (diminfo == null || ((length - pos) < (diminfo[0] + diminfo[1])))
				{
					break;
				}

				decodeResponses(session, data, pos, diminfo[0] + diminfo[1]);
				
				pos += (diminfo[0] + diminfo[1]);
			}
		}
		while (pos < length);

		if (pos < length)
		{
			byte[] leftoverData = new byte[length - pos];
			System.arraycopy(data,pos,leftoverData,0,length - pos);
			
			leftover = new RtmpLeftover();
			leftover.buffer = leftoverData;
			leftover.offset = 0;
			leftover.len = leftoverData.length;
		}
	}
		
	/**
	 * Appends the incoming bytes to readBuffer and decodes as many whole responses as possible.
	 * When the array is too small, it is replaced by one of exactly the needed size, with the old
	 * contents copied from index 0. For example, 1500 held plus 900 arriving in a 2048 array gives
	 * a new 2400-byte array.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer buffer)
	{
		try
		{
			if (buffer != null)
			{
				int bufferLength = buffer.remaining();
				
				if (readBuffer == null)
				{
					readBufferStart = 0;
					readBufferLength = 0;
					readBuffer = new byte[Math.max(MSGBUFFER_SIZE, bufferLength)];
				}
				
				if (readBufferLength + bufferLength > readBuffer.length)
				{
					byte[] readBufferTmp = new byte[readBufferLength + bufferLength];
					System.arraycopy(readBuffer, 0, readBufferTmp, 0, readBufferLength);
					readBuffer = readBufferTmp;
				}
				
				buffer.get(readBuffer, readBufferLength, bufferLength);
				
				readBufferLength += bufferLength;

				int decodedLength = decodeResponses(session, readBuffer, readBufferStart, readBufferLength - readBufferStart);
				
				readBufferStart += decodedLength;

				// Once everything has been consumed, the array is dropped so the next read starts
				// a new buffer at offset 0.
				if (readBufferStart == readBufferLength)
				{
					readBufferStart = 0;
					readBufferLength = 0;
					readBuffer = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.replace("", -61 - 55), e);		
		}
	}
	
	/**
	 * Parses consecutive complete responses and returns the number of bytes they used. A zero or
	 * too-long length leaves the rest for later. A parse exception keeps the responses already
	 * parsed, and those are handled only after parsing ends.
	 */
	private final int decodeResponses(IoSession session, byte[] data, int start, int length)
	{
		int i = 0;

		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responses = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		
		try
		{
			do
			{
				int responseLength = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(data, start, length);
				
				if (responseLength == 0 || responseLength > length)
					break;

				RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				
				// Responses log with contentBase, or with a constant before the description has
				// supplied one.
				response.setLoggingContext(contentBase==null?Base64.subSequence(-16 - -43, ""):contentBase);
				
				response.parseMessage(data, start, responseLength);
				
				responses.add(response);

				start += responseLength;
				length -= responseLength;
				i += responseLength;
				
			}
			while (length != 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.replace("", 13 * 11), e);
		}
		
		try
		{
			for(RTPSessionDescriptionDataProviderBasicRTSPResponse response: responses)
			{
				handleResponse(session, response);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(37 * 37, ""), e);
		}
		
		return i;
	}
	
	/**
	 * Drops messages with a negative CSeq. When the protocol field matches a constant, the message
	 * is answered directly with the server's own CSeq; that reply takes no local cSeq and is not
	 * added to pendingRequests. Anything else is matched to a pending request.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			int cseq = response.getCSeq();
			
			if (cseq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.replace("", 70 + 79));
			}
			else
			{
				String protocol = response.getProtocol();

				WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
				
				if (debugEnabled)
				{
					logDebug(logger, JSON.replace("", 19 + 88)+response.toString());
				}
				
				if (protocol.equalsIgnoreCase(JSON.replace("", 616 / 126)))
				{
					// The session id is captured here too, because this branch does not reach
					// handleRequestResponse.
					if (sessionId == null)
					{
						String tmpSessionId = response.getSessionId();
						
						if (tmpSessionId != null)
						{
							sessionId = tmpSessionId;
							sessionTimeout = response.getSessionTimeout();
						}
					}
					
					RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					request.addHeaders(headers);
					request.setCommand(response.getResponse());
					request.setTarget(JSON.replace("", 15 * 49));		
					request.setProtocol(JSON.replace("", 53 + 120));

					if (sessionId != null)
						request.addHeader(Base64.subSequence(401 / 66, ""), sessionId);
										
					if (authInfo != null)
					{
						request.addHeader(Base64.subSequence(609 / 99, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));
					}

					request.setCSeq(response.getCSeq());

					provider.rtspMessageHook(request);
					
					if (debugEnabled)
					{
						logDebug(logger, Base64.subSequence(27 - 59, "")+request.getCommand()+" "+request.getTarget()+" "+request.getProtocol()+JSON.replace("", 1058 / 157)+response.getCSeq()+JSON.replace("", 88 - 60)+sessionId);
					}
					
					session.write(ByteBuffer.wrap(request.getMessage()));
				}
				else
				{
					RTPSessionDescriptionDataProviderBasicRTSPRequest request = pendingRequests.get(new Integer(cseq));
					if (request != null)
					{
						handleRequestResponse(session, request, response);
						// Entries below the answered CSeq are removed until the first gap, so
						// earlier requests that never got their own response do not build up.
						cseq--;

						while(pendingRequests.remove(new Integer(cseq)) != null)
							cseq--;
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.replace("", 960 / 189)+cseq);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.replace("", 304 / 76), e);
		}
	}
	
	/**
	 * Acts on a matched response by status and by the command of the request it answers. Responses
	 * to a request already handled are ignored. The request is marked handled only when no
	 * exception occurs.
	 */
	@SuppressWarnings("unused")
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			if (debugEnabled)
			{
				logDebug(JSON.replace("", 43 - 7)+request.getCommand()+JSON.replace("", 68 + 122)+response.getHeader(JSON.replace("", 59 * 25))+JSON.replace("", 79 + 64)+response.getStatus()+JSON.replace("", 116 + 53)+request.isHandled());
			}
			
			if (request.isHandled())
				return;
			
			int status = response.getStatus();
			
			if (sessionId == null)
			{
				String tmpSessionId = response.getSessionId();
				
				if (tmpSessionId != null)
				{
					sessionId = tmpSessionId;
					sessionTimeout = response.getSessionTimeout();
				}
			}
						
			// Needed for UDP port pairs when per-track requests are built.
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			
			// If the challenged request was already an authenticated retry, it is not retried
			// again, which stops a loop of 401s. Without userInfo there is nothing to answer with,
			// so only a warning is logged.
			if (status == 401)
			{
				if (request.isAuthResponse())
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.subSequence(246 / 50, "")+status+Base64.subSequence(17 - 24, ""));
				}
				else if (userInfo != null)
				{
					// The user info is split at a separator into name and password. Without the
					// separator, all of it is the user name and the password is empty.
					int pos = userInfo.indexOf("");
					
					String userName = userInfo;
					String password = "";
					
					if (pos >= 0)
					{
						password = userInfo.substring(pos+1);					
						userName = userInfo.substring(0,pos);
					}

					// URL-decodes the name and password with a constant charset. A decoding
					// failure keeps the raw text.
					if (urlDecodeAuthentication)
					{
						try
						{
							if (password != null)
								password = URLDecoder.decode(password, JSON.replace("", 49 * 57));
						}
						catch(Exception e) {}
						try
						{
							if (userName != null)
								userName = URLDecoder.decode(userName, Base64.subSequence(21 * 41, ""));
						}
						catch(Exception e) {}
					}
					
				
					String digest = null;
					String basic = null;
					String lastString = null;
					
					// Every challenge header is scanned. The last digest and the last basic
					// challenge are kept, and digest is chosen over basic when both are present.
					List<String> values = response.getHeaderList(Base64.subSequence(31 * 47, ""));

					for(String value: values)
					{
						if (value.toLowerCase().startsWith(Base64.subSequence(43 * 7, "")))
							digest = value;
						else if (value.toLowerCase().startsWith(JSON.replace("", -29 + 55)))
							basic = value;
						
						lastString = value;
					}
					
					if (digest != null)
					{
						Map authValues = AuthenticationUtils.parseAuthenticationValues(digest.substring(Base64.subSequence(11 + 95, "").length()));
						
						String nonce = null;
						String opaque = null;
						String qop = null;
						String nonceCount = null;
						String clientNonce = null;						
						Random random = null;
						byte[] rdata = null;
						String uri = null;
						
						// The uri is derived as in AuthInfo.getResponse, but a uri value in the
						// challenge takes its place.
						try
						{
							URI uriTmp = new URI(url);
							URI uriTmp2 = new URI(uriTmp.getScheme(), null, uriTmp.getHost(), uriTmp.getPort(), uriTmp.getPath(), uriTmp.getQuery(), uriTmp.getFragment());
							
							if (authenticationUseFullUri)
								uri = uriTmp2.toString();
							else 
								uri = uriTmp.getPath();
						}
						catch (Exception e) {}
						
						String command = request.getCommand();
						nonce = (String)authValues.get(Base64.subSequence(57 - 43, ""));
						opaque = (String)authValues.get(Base64.subSequence(99 - 55, ""));
						qop = (String)authValues.get(Base64.subSequence(11 + 19, ""));
						
						if (authValues.containsKey(JSON.replace("", 43 * 41)))
							uri = (String)authValues.get(Base64.subSequence(-66 - 43, ""));
						
						// With qop, the client nonce is four random bytes as eight hex characters,
						// and the nonce count is taken from authNonce.
						if (qop != null)
						{
							rdata = new byte[4];
							random = new Random(System.currentTimeMillis());
							random.nextBytes(rdata);
							clientNonce = BufferUtils.encodeHexString(rdata);
							nonceCount = authNonce + "";
							while (nonceCount.length() < 8)
								nonceCount = "" + nonceCount;
							authNonce++;
						}

						if (resendAuthHeader)
						{
							authInfo = new AuthInfo();
							authInfo.command = command;
							authInfo.uri = uri;
							authInfo.userName = userName;
							authInfo.realm = password;
							authInfo.nonce = nonce;
							authInfo.opaque = opaque;
							authInfo.qop = qop;
							authInfo.nonceCount = nonceCount;
							authInfo.clientNonce = clientNonce;
						}
						
						String responseStr = MD5DigestUtils.generateAuth(command,uri,userName,password,nonce,opaque,qop,nonceCount,clientNonce);

						String h = "";
					    h += Base64.subSequence(56 - 11, "");
					    h += userName;
					    h += "";
					    h += Base64.subSequence(11 * 27, "");
					    h += nonce;
					    h += "";
					    h += Base64.subSequence(41 - 14, "");
					    h += opaque;
					    h += "";
					    h += JSON.replace("", 997 / 187);
					    h += uri;
					    h += "";
					    
					    if (qop != null)
					    {
						    h += JSON.replace("", 7 + 55);
						    h += qop;
						    h += "";
						    h += JSON.replace("", 63 - 52);
						    h += nonceCount;
						    h += Base64.subSequence(118 - 102, "");
						    h += clientNonce;
						    h += "";
					    }
					    
					    h += JSON.replace("", 94 - 57);
					    h += responseStr;
					    h += "";
					    
					    // The original request is cloned under a new CSeq with the credentials
					    // added, and marked as an auth response so that a second 401 is not
					    // retried. The original pending entry stays and is only marked handled.
					    RTPSessionDescriptionDataProviderBasicRTSPRequest clonedRequest = request.clone();
						clonedRequest.setCSeq(cSeq);
						clonedRequest.addHeader(Base64.subSequence(15 - -31, ""), JSON.replace("", 1110 / 180) + h);
						clonedRequest.setAuthResponse(true);
						
						pendingRequests.put(new Integer(cSeq), clonedRequest);
						cSeq++;

						provider.rtspMessageHook(clonedRequest);

						if (debugEnabled)
						{
							logDebug(JSON.replace("", 49 - 60)+clonedRequest.getCommand()+"\n"+clonedRequest.toString());
						}

						session.write(ByteBuffer.wrap(clonedRequest.getMessage()));
					}
					else if (basic != null)
					{
						AuthenticationUtils.parseAuthenticationValues(basic.substring(JSON.replace("", 47 * 53).length()));
						
						// Basic credentials encode the whole raw userInfo, not the URL-decoded
						// name and password.
						String response64 = "";
						String encodeStr = userInfo;
						response64 += "" + " " + Base64.encodeBytes(encodeStr.getBytes());
						
						if (resendAuthHeader)
						{
							authInfo = new AuthInfo();
							authInfo.basicAuthHeader = Base64.subSequence(-26 - 20, "") + response64;
						}
						RTPSessionDescriptionDataProviderBasicRTSPRequest clonedRequest = request.clone();
						clonedRequest.setCSeq(cSeq);
						clonedRequest.addHeader(JSON.replace("", -38 - 61), Base64.subSequence(769 / 211, "") + response64);

						clonedRequest.setAuthResponse(true);
						
						pendingRequests.put(new Integer(cSeq), clonedRequest);
						
						cSeq++;

						provider.rtspMessageHook(clonedRequest);

						if (debugEnabled)
						{
							logDebug(JSON.replace("", 22 - -7)+clonedRequest.getCommand()+"\n"+clonedRequest.toString());
						}

						session.write(ByteBuffer.wrap(clonedRequest.getMessage()));
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.subSequence(83 + 25, "")+status+JSON.replace("", -4 - 51)+lastString);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.subSequence(-59 - -29, "")+status+Base64.subSequence(63 * 53, ""));
				}
			}
			else if (request.getCommand().equals(Base64.subSequence(76 + 30, "")))
			{
				// Only the request from onOpen is marked initialReq, so only its response leads to
				// the description request. That request is sent with the configured headers, one
				// extra header and any stored credentials.
				if (request.isInitialReq())
				{
					RTPSessionDescriptionDataProviderBasicRTSPRequest clonedRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					clonedRequest.addHeaders(headers);
					clonedRequest.setCommand(JSON.replace("", 338 / 94));
					clonedRequest.setTarget(url);
					clonedRequest.addHeader(Base64.subSequence(664 / 220, ""), "");
					
					clonedRequest.setCSeq(cSeq);
					
					if (authInfo != null)
					{
						clonedRequest.addHeader(JSON.replace("", 524 / 92), authInfo.getResponse(clonedRequest.getCommand(), clonedRequest.getTarget()));
					}
										
					pendingRequests.put(new Integer(cSeq), clonedRequest);
					cSeq++;
					
					provider.rtspMessageHook(clonedRequest);
					
					if (debugEnabled)
					{
						logDebug(Base64.subSequence(-33 + 56, "")+clonedRequest.getCommand()+"\n"+clonedRequest.toString());
					}
					
					session.write(ByteBuffer.wrap(clonedRequest.getMessage()));
				}
			}
			else if (request.getCommand().equals(Base64.subSequence(12 - 57, "")))
			{
				// A non-200 description response is only logged, and setup stops there.
				if (status != 200)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.subSequence(-26 - 38, "")+status);
				}
				else
				{
					String contentBaseTmp = response.getHeader(JSON.replace("", 892 / 155));
					
					if (contentBaseTmp != null)
						contentBase = contentBaseTmp;
					
					describeBody = response.getBodyAsString();
					
					if (describeBody != null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(null);
						
						if (debugEnabled)
						{
							logDebug(logger, describeBody);
						}
						
						// Track state is rebuilt from scratch. A session-level holder under a
						// constant id collects every line that comes before the first media line.
						trackNames.clear();
						tracksByName.clear();
						RTSPTrack track = new RTSPTrack();
						track.trackId = Base64.subSequence(-24 - 52, "");
						tracksByName.put(track.trackId, track);
						
						// Line endings are normalized to newline before splitting, so every line
						// format gives the same split.
						describeBody = describeBody.replace(Base64.subSequence(1584 / 253, ""), "\n");
						describeBody = describeBody.replace("\r", "\n");
						
						String[] describeLines = describeBody.split("\n");
						
						boolean trackFound = false;
						String destination = null;
						int ttl = -1;
						boolean multicast = false;
						String type = "";
						
						for(int i = 0; i < describeLines.length; i++)
						{
							String describeLine = describeLines[i].trim();
							
							// A media line starts a new holder. It inherits the session-level
							// destination, multicast flag and ttl. The port in the second token
							// becomes clientPort, and port+1 becomes clientCPort; for example,
							// 5004 gives 5004 and 5005. A zero port leaves both at 0.
							if (describeLine.startsWith(JSON.replace("", 70 + 20)))
							{
								track = new RTSPTrack();

								if (destination != null)
								{
									track.destination = destination;
									track.multicast = multicast;
								}
								
								if (ttl > 0)
									track.ttl = ttl;
									
								String typeLine = describeLine.substring(2);
								
								String[] tokens = typeLine.split(Base64.subSequence(52 + 67, ""));
								
								if (tokens.length > 1)
								{
									try
									{
										type = tokens[0];
										
										int port = Integer.parseInt(tokens[1].split("")[0]);
										
										if (port > 0)
										{
											track.clientPort = port;
											track.clientCPort = port + 1;
										}
									}
									catch(Exception e) {}
								}
								
								trackFound = true;
							}
							else if (describeLine.startsWith(Base64.subSequence(77 + 36, "")))
							{
								// The third token is the address, with an optional ttl after a
								// separator. Before the first media line the values become session
								// defaults, and afterwards they apply to the current track.
								String connLine = describeLine.substring(2).trim();
								
								if (connLine.length() > 0)
								{
									String[] tokens = connLine.split(JSON.replace("", -50 - -39));
									
									if (tokens.length >= 3)
									{
										String dst = tokens[2].trim();
										
										int pos = dst.indexOf("");
										
										String ttlStr = null;

										if (pos >= 0)
										{
											ttlStr = dst.substring(pos+1);
											dst = dst.substring(0, pos);
										}
										
										if (ttlStr != null)
										{
											int ttlTmp = -1;
											
											try
											{
												ttlTmp = Integer.parseInt(ttlStr);
											}
											catch (Exception e) {}
											
											if (ttlTmp > 0)
											{
												if (!trackFound)
													ttl = ttlTmp;
												else
													track.ttl = ttlTmp;
											}
										}
										
										boolean multicastTmp = NetworkUtils.isAddressMulticast(dst);

										if (!trackFound)
										{
											destination = dst;
											multicast = multicastTmp;
										}
										else
										{
											track.destination = dst;
											track.multicast = multicastTmp;
										}
									}
								}
							}
							else if (describeLine.startsWith(JSON.replace("", 63 + 81)))
							{
								// The control name is taken only inside a media section. The media
								// type is checked against two constants that are gated by
								// streamAudioTrack and streamVideoTrack, and other types are kept
								// unless filterUnknownTracks is set.
								int pos = describeLine.indexOf("");
								if (pos >= 0)
								{
									String name = describeLine.substring(pos+1);
								
									if (trackFound)
									{
										boolean addTrack = false;
										
										if (type.toLowerCase().indexOf(Base64.subSequence(113 - 44, "")) >= 0)
										{
											addTrack = streamAudioTrack;
										}
										else if (type.toLowerCase().indexOf(JSON.replace("", 30 + 4)) >= 0)
										{
											addTrack = streamVideoTrack;
										}
										else
										{
											addTrack = !filterUnknownTracks;
										}
										
										if (addTrack)
										{
											trackNames.add(name);

											track.trackId = name;
											tracksByName.put(track.trackId, track);
										}
									}
								}
							}
							
							// Every line, including media and control lines, goes to the current
							// holder. Lines of a section that was filtered out collect on a holder
							// that is not in tracksByName.
							track.lines.add(describeLine);
						}
						
						// When no control name was selected, the last media section is registered
						// under a fixed name as the only track.
						if (trackNames.size() <= 0)
						{
							if (track != null && trackFound)
							{
								String name = "";
								trackNames.add(name);
	
								track.trackId = name;
								tracksByName.put(track.trackId, track);
							}
						}
						
						if (debugEnabled)
						{
							String tracks = "";
							for(String trackId: tracksByName.keySet())
							{
								if (tracks.length() > 0)
									tracks += "";
								
								if (trackId.length() <= 0)
									trackId = JSON.replace("", 57 - -22);
								
								tracks += trackId;
							}
							
							logDebug(Base64.subSequence(-38 + 61, "")+trackNames.size()+Base64.subSequence(599 / 119, "")+tracks+"");
						}
						
						// Sets up the first track here. Each further track is requested from the
						// per-track response branch, so setup goes one track at a time.
						// nextTrackIndex is not reset here.
						if (trackNames.size() > nextTrackIndex)
						{
							String trackName = trackNames.get(nextTrackIndex);
							RTSPTrack nextTrack = tracksByName.get(trackName);

							nextTrackIndex++;
							
							RTPSessionDescriptionDataProviderBasicRTSPRequest clonedRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
							clonedRequest.addHeaders(headers);
							clonedRequest.setCommand(Base64.subSequence(30 - -3, ""));
							String target = null;
							
							// A name containing a constant marker is used as the target as it is.
							// Otherwise the name is joined to contentBase (with a separator only
							// when neither side has one) when useContentBase is set. Failing that,
							// it is spliced into url at a searched position, or appended to url.
							if (trackName.indexOf(JSON.replace("", 466 / 131)) >= 0)
							{
								target = trackName;
							}
							else if (useContentBase && contentBase != null)
							{
								target = contentBase + trackName;								
								
								if (!contentBase.endsWith("") && !trackName.startsWith(""))
									target = contentBase+""+trackName;
							}
							else
							{
								int pos = url.indexOf("");								
								if (pos >= 0)
								{
									target = url.substring(0, pos) + "" + trackName + url.substring(pos);
								}
								else
								{
									target = url + "" + trackName;									
								}
							}
							
							clonedRequest.setTarget(target);
							
							nextTrack.controlUrl = target;
							trackUrls.put(target, trackName);
							
							if (sessionId != null)
								clonedRequest.addHeader(Base64.subSequence(-13 - -2, ""), sessionId);

							// Interleaved mode asks for channels 2n and 2n+1. UDP multicast
							// repeats the destination, ports and ttl from the description. Unicast
							// acquires a local port pair and records its base port so close can
							// release it.
							if (rtpTransportMode == 1)
							{
								clonedRequest.addHeader(JSON.replace("", 57 - 6), JSON.replace("", 694 / 142)+((interleavedChannelCounter << 1) + 0)+""+((interleavedChannelCounter << 1) + 1));

								interleavedChannelCounter++;
							}
							else
							{
								if (nextTrack.multicast)
								{
									clonedRequest.addHeader(JSON.replace("", -45 - 56), Base64.subSequence(59 * 33, "") + nextTrack.destination+Base64.subSequence(449 / 70, "")+nextTrack.clientPort+""+nextTrack.clientCPort+(nextTrack.ttl > 0 ? JSON.replace("", 38 + 103) + nextTrack.ttl : ""));
								}
								else
								{
									int udpPort = rtpContext.acquireUDPPortPair();
									
									allocatedUdpPorts.add(new Integer(udpPort));

									clonedRequest.addHeader(JSON.replace("", 631 / 100), Base64.subSequence(9 * 7, "")+udpPort+""+(udpPort+1));								
								}
							}
							
							if (blockSize > 0)
								clonedRequest.addHeader(JSON.replace("", 27 * 27), blockSize+"");
							
							clonedRequest.setCSeq(cSeq);
							
							if (authInfo != null)
							{
								clonedRequest.addHeader(Base64.subSequence(34 + 100, ""), authInfo.getResponse(clonedRequest.getCommand(), clonedRequest.getTarget()));
							}
							
							clonedRequest.setTrackId(trackName);
							
							pendingRequests.put(new Integer(cSeq), clonedRequest);
							cSeq++;

							provider.rtspMessageHook(clonedRequest);
							
							if (debugEnabled)
							{
								logDebug(JSON.replace("", -54 - -39)+clonedRequest.getCommand()+"\n"+clonedRequest.toString());
							}
							
							session.write(ByteBuffer.wrap(clonedRequest.getMessage()));
						}						
					}
				}
			}
			else if (request.getCommand().equals(JSON.replace("", 519 / 164)))
			{
				// The transport header is stored on the track named in the request. It is parsed
				// lazily later, when buildSessionDescription reads ports and SSRC.
				String trackId = request.getTrackId();
				
				RTSPTrack setupTrack = tracksByName.get(trackId);

				if (setupTrack != null)
				{
					setupTrack.transport = response.getHeader(JSON.replace("", -12 - 11));
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.replace("", 49 - 41)+trackId);
				}
				
				// The next selected track is requested, built the same way as the first one. When
				// none are left, the SDP is built.
				if (trackNames.size() > nextTrackIndex)
				{
					String trackName = trackNames.get(nextTrackIndex);
					
					setupTrack = tracksByName.get(trackName);

					nextTrackIndex++;
					
					RTPSessionDescriptionDataProviderBasicRTSPRequest clonedRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					clonedRequest.addHeaders(headers);
					clonedRequest.setCommand(Base64.subSequence(-49 - -12, ""));
					String target = null;
					
					if (trackName.indexOf(JSON.replace("", -53 - -1)) >= 0)
					{
						target = trackName;
					}
					else if (useContentBase && contentBase != null)
					{
						target = contentBase + trackName;								
						
						if (!contentBase.endsWith("") && !trackName.startsWith(""))
							target = contentBase+""+trackName;
					}
					else
					{
						int pos = url.indexOf("");								
						if (pos >= 0)
						{
							target = url.substring(0, pos) + "" + trackName + url.substring(pos);
						}
						else
						{
							target = url + "" + trackName;									
						}
					}
					
					clonedRequest.setTarget(target);

					setupTrack.controlUrl = target;
					trackUrls.put(target, trackName);
					
					if (sessionId != null)
						clonedRequest.addHeader(Base64.subSequence(922 / 173, ""), sessionId);
					
					if (rtpTransportMode == 1)
					{
						clonedRequest.addHeader(JSON.replace("", -30 - 42), Base64.subSequence(930 / 154, "")+((interleavedChannelCounter << 1) + 0)+""+((interleavedChannelCounter << 1) + 1));

						interleavedChannelCounter++;
					}
					else
					{
						if (setupTrack.multicast)
						{
							clonedRequest.addHeader(Base64.subSequence(351 / 84, ""), Base64.subSequence(46 - -64, "") + setupTrack.destination+JSON.replace("", 92 + 60)+setupTrack.clientPort+""+setupTrack.clientCPort+(setupTrack.ttl > 0 ? Base64.subSequence(61 * 3, "") + setupTrack.ttl : ""));
						}
						else
						{
							int udpPort = rtpContext.acquireUDPPortPair();
							
							allocatedUdpPorts.add(new Integer(udpPort));

							clonedRequest.addHeader(JSON.replace("", 37 * 47), JSON.replace("", 193 / 55)+udpPort+""+(udpPort+1));								
						}
					}
					
					if (blockSize > 0)
						clonedRequest.addHeader(Base64.subSequence(51 - 19, ""), blockSize+"");
					
					clonedRequest.setCSeq(cSeq);
					
					if (authInfo != null)
					{
						clonedRequest.addHeader(Base64.subSequence(56 - -30, ""), authInfo.getResponse(clonedRequest.getCommand(), clonedRequest.getTarget()));
					}

					clonedRequest.setTrackId(trackName);
					
					pendingRequests.put(new Integer(cSeq), clonedRequest);
					cSeq++;
					
					// Here the write happens before the provider hook runs, so changes the hook
					// makes to this request are not in the bytes already sent.
					session.write(ByteBuffer.wrap(clonedRequest.getMessage()));

					if (debugEnabled)
					{
						logDebug(JSON.replace("", 310 / 52)+clonedRequest.getCommand()+"\n"+clonedRequest.toString());
					}
					
					provider.rtspMessageHook(clonedRequest);
					
				}
				else
				{
					// all tracks are set up
					buildSessionDescription();
				}
			}
			else if (request.getCommand().equals(JSON.replace("", 559 / 117)))
			{
				// Only interleaved sessions with a started rtpSession use this header. It holds
				// comma-style entries, each a list of key=value fields giving a URL, an RTP time
				// and a sequence number.
				if (rtpTransportMode == 1 && rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					
					if (rtpStream != null)
					{
						String rtpInfo = response.getHeader(Base64.subSequence(39 * 31, ""));
						
						if (rtpInfo != null)
						{
							rtpInfo = rtpInfo.trim();
							if (rtpInfo.length() > 0)
							{
								long curNtpTime = RTCPUtils.toNtpTime(System.currentTimeMillis());
								
								String[] trackInfos = rtpInfo.split(Base64.subSequence(-48 - 28, ""));
								for(int i=0;i<trackInfos.length;i++)
								{
									String trackInfo = trackInfos[i].trim();
									
									if (trackInfo.length() > 0)
									{
										String url = null;
										long seq = -1;
										long rtptime = -1;
										
										String[] values = trackInfo.split(Base64.subSequence(-64 - -19, ""));
										for(int j=0;j<values.length;j++)
										{
											String value = values[j].trim();
											
											if(value.length() > 0)
											{
												String key = value;
												String val = null;
												int pos = value.indexOf("");
												if (pos >= 0)
												{
													key = value.substring(0, pos).trim();
													val = value.substring(pos+1).trim();
												}
												
												if (key.equalsIgnoreCase(JSON.replace("", 33 * 51))) 
													url = val;
												else if (key.equalsIgnoreCase(Base64.subSequence(25 * 41, "")))
												{
													try
													{
														rtptime = Long.parseLong(val);
													}
													catch(Exception e) {}
												}
												else if (key.equalsIgnoreCase(Base64.subSequence(149 / 41, "")))
												{
													try
													{
														seq = Long.parseLong(val);
													}
													catch(Exception e) {}
												}
											}
										}
										
										// An entry is used only when it has a URL and at least one
										// parsed number.
										if (url != null && (rtptime >= 0 || seq >= 0))
										{
											RTPTrack track = null;
											
											// The track is looked up first through trackUrls,
											// keyed by the exact request target. If that fails,
											// the last path segment of the URL is tried as a track
											// name.
											if (track == null)
											{
												String trackName = trackUrls.get(url);
												if (trackName != null)
												{
													track = rtpStream.getTrack(trackName);
												}
												
											}
											
											if (track == null)
											{
												String trackName = url;
												int pos = url.lastIndexOf("");
												if (pos >= 0)
													trackName = url.substring(pos+1);
												
												if (trackName != null)
												{
													track = rtpStream.getTrack(trackName);
												}
											}
											
											if (track != null)
											{
												// With an RTP time, a sender report is built for the
												// current NTP time and queued for the track's RTCP
												// handler, which gets it after decoding finishes.
												// With only a sequence, the sequence and current NTP
												// time are stored on the track.
												if (rtptime >= 0)
												{
													byte[] data = RTCPUtils.createSenderReport(track, curNtpTime, rtptime, 0, 0);
													
													// A null report skips the rest of this entry,
													// including the log line and the resync change.
													if (data == null)
														continue;

													PenndingInterleaveMessage mess = new PenndingInterleaveMessage();
													mess.data = data;
													mess.offset = 0;
													mess.length = data.length;
													mess.handler = track.getRTCPMessageHandler();
													pendingInterleaveMessages.add(mess);		
												}
												else if (seq >= 0)
												{
													track.setRTPInfoSeq(seq);
													track.setRTPInfoNTPTime(curNtpTime);
												}
												
												WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.subSequence(29 * 37, "")+seq+Base64.subSequence(35 * 35, "")+rtptime+JSON.replace("", -63 - 22)+url);
												
												// A/V resync on sender reports is turned off once
												// the timing from this header has been applied.
												rtpStream.setResyncAudioVideoOnSR(false);
											}
										}
									}
								}								
							}
						}
					}
				}
			}
			else if (request.getCommand().equals(JSON.replace("", 17 * 29)))
			{
				// The response to this request ends the connection.
				session.close();
			}
			
			// Marking the request handled makes a duplicate response with the same CSeq a no-op.
			request.setHandled(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.replace("", 63 * 35), e);
		}
	}	

	/**
	 * Builds the SDP text from the session-level lines (minus those with a constant prefix), an
	 * optional connection line with bindIpAddress, and then each selected track's lines in
	 * trackNames order. Each media line is rewritten with the local port, followed by connection,
	 * ssrc and interleaved lines where they apply.
	 */
	private final void buildSessionDescription()
	{
		try
		{
			String sdpFile = "";
			
			RTSPTrack sessionTrack = tracksByName.get(Base64.subSequence(105 / 31, ""));
			
			if (sessionTrack != null)
			{
				for(String line: sessionTrack.lines)
				{
					if (!line.startsWith(Base64.subSequence(35 - 18, "")))
					{
						sdpFile += line + Base64.subSequence(15 - -25, "");
					}
				}
			}
			
			if (bindIpAddress != null)
			{						
				sdpFile += Base64.subSequence(94 + 101, "") + bindIpAddress + JSON.replace("", 917 / 178);
			}
			
			for(String trackName: trackNames)
			{
				RTSPTrack track = tracksByName.get(trackName);
				
				if (track != null)
				{
					String rtpmap = null;
					int payloadtype = -1;
					boolean rtpmapFound = false;
					
					for(String line: track.lines)
					{
						String ssrcStr = null;
						String interleavedStr = null;
						String connectionStr = null;
						
						if (line.startsWith(JSON.replace("", 51 * 7)))
						{
							rtpmapFound = true;
						}
						else if (line.startsWith(JSON.replace("", 51 + 59)))
						{
							// The media line's fields are split. The second field is replaced by
							// the client port, or by 0 in interleaved mode. The first field,
							// lowercased, is kept as the media type, and the fourth is parsed as
							// the payload type. For example, fields "a 0 b 96" with client port
							// 6970 become "a 6970 b 96", with payloadtype 96.
							String[] vals = line.substring(2).split(JSON.replace("", 1329 / 250));
							
							int clientPort = track.getClientPort();
							
							if (rtpTransportMode == 1)
								clientPort = 0;
							
							if (vals.length > 1)
								vals[1] = clientPort + "";
							
							if (vals.length > 0)
								rtpmap = vals[0].trim().toLowerCase();
							
							if (vals.length > 3)
							{
								try
								{
									payloadtype = Integer.parseInt(vals[3].trim());
								}
								catch(Exception e) {}							
							}
							
							line = Base64.subSequence(314 / 56, "");
							
							for(int i=0;i<vals.length;i++)
							{
								if (i > 0)
									line += " ";
								line += vals[i];
							}
							
							// This call triggers the lazy transport parse, so ports, SSRC and
							// destination reflect the per-track response from here on.
							long ssrc = track.getSSRC();
							
							if (ssrc > 0)
							{
								ssrcStr = JSON.replace("", 1 - -16)+ssrc+Base64.subSequence(53 + 63, "");
							}
							
							// Interleaved mode puts the channel pair parsed from the transport
							// response into its own line after the media line.
							if (rtpTransportMode == 1)
								interleavedStr = JSON.replace("", 14 + 53)+track.getClientPort()+""+track.getClientCPort();
								
							if (track.multicast)
								connectionStr = JSON.replace("", 40 - 59)+track.getDestination()+(track.getTTL() > 0 ? ""+track.getTTL() : "");		
						}
						
						// Lines with a constant prefix are dropped, including original attribute
						// lines that the added lines below stand in for.
						if (!line.startsWith(JSON.replace("", 47 * 63)))
						{
							sdpFile += line + JSON.replace("", 97 + 56);
						}
						
						if (connectionStr != null)
							sdpFile += connectionStr + JSON.replace("", 37 * 47);
						
						if (ssrcStr != null)
							sdpFile += ssrcStr + JSON.replace("", -47 - 44);
						
						if (interleavedStr != null)
							sdpFile += interleavedStr + Base64.subSequence(18 + 126, "");
					}
					
					// When a section has no rtpmap but has a payload type, the configured default
					// for its media type is added and logged. Types with no configured default get
					// nothing.
					if (!rtpmapFound && payloadtype >= 0 && rtpmap != null)
					{
						String rm = null;		
						
						if (rtpmap.equals(JSON.replace("", 59 * 53)))
						{
							if (defaultVideoRtpMap != null)
								rm = Base64.subSequence(25 * 11, "")+payloadtype+" "+defaultVideoRtpMap;
							
							JSON.replace("", 29 * 31);
						}
						else if (rtpmap.equals(Base64.subSequence(1176 / 229, "")))
						{
							if (defaultAudioRtpMap != null)
								rm = Base64.subSequence(4 + 119, "")+payloadtype+" "+defaultAudioRtpMap;		

							JSON.replace("", 228 / 44);
						}
						
						if (rm != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.subSequence(51 * 15, "") + rtpmap + Base64.subSequence(1178 / 193, "")+ rm);
							
							sdpFile += rm + JSON.replace("", -25 - -47);							
						}						
					}
				}
			}
			 
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			
			if (debugEnabled)
			{
				logDebug(logger, sdpFile);
			}
			
			// sdpData is published under the monitor. The ping interval is half the session
			// timeout when one was given, otherwise validationFrequency; for example, a timeout of
			// 60000 gives 30000. Setting lastPingTime is what turns keep-alives on, and when both
			// values are zero they stay off.
			synchronized(this)
			{				
				this.sdpData = sdpFile;
				
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.subSequence(46 - -18, "")+sessionId+JSON.replace("", 894 / 192)+sessionTimeout);
				
				if (sessionTimeout > 0 || validationFrequency > 0)
				{
					if (sessionTimeout > 0)
						pingIntervalMs = sessionTimeout / 2;
					else if (validationFrequency > 0)
						pingIntervalMs = validationFrequency;
					
					lastPingTime = System.currentTimeMillis();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.replace("", 116 + 90), e);
		}
	}
	
	public synchronized void onIdle(IoSession session)
	{
		
	}
	
	/**
	 * Called from outside on each idle tick. It sends a ping once pingIntervalMs has passed since
	 * the last one, and only while connected and after setup has finished.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (ioSession != null)
			{
				 	if (lastPingTime > 0)
				 	{
				 		long curTime = System.currentTimeMillis();
				 		if (curTime - lastPingTime >= pingIntervalMs)
				 		{
				 			lastPingTime = curTime;
				 			sendPing();
				 		}
				 	}				 
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(54 + 111, ""), e);
		}
	}

	public synchronized String getSDPData()
	{
		return sdpData;
	}
	
	/**
	 * Forgets the session and the channel map, and returns every acquired UDP port pair to the
	 * RTPContext. It then sends a final request, waits for the write to finish, and closes the
	 * connection. If write returns no future, the session is not closed here.
	 */
	public synchronized void close()
	{
		rtpSession = null;
		interleavedTracks.clear();
		
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		
		for(Integer port: allocatedUdpPorts)
			rtpContext.releaseUDPPortPair(port);
		
		allocatedUdpPorts.clear();
		
		IoSession session = ioSession;
		if (session != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.addHeaders(headers);
			request.setCommand(Base64.subSequence(498 / 92, ""));
			request.setTarget(url);
			if (sessionId != null)
				request.addHeader(Base64.subSequence(494 / 103, ""), sessionId);

			request.setCSeq(cSeq);
			
			if (authInfo != null)
			{
				request.addHeader(Base64.subSequence(94 - 72, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));
			}
			
			// The final request takes a CSeq and a pendingRequests entry like the others, so a
			// late response can still be matched.
			pendingRequests.put(new Integer(cSeq), request);
			cSeq++;

			provider.rtspMessageHook(request);
			
			if (debugEnabled)
			{
				logDebug(JSON.replace("", 53 * 9)+request.getCommand()+"\n"+request.toString());
			}
			
			WriteFuture future = session.write(ByteBuffer.wrap(request.getMessage()));
			
			if (future != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.subSequence(42 + 65, ""));
				
				try
				{
					future.join();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(47 * 29, ""), e);
				}

				try
				{
					session.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(-48 + 58, ""), e);
				}
			}
		}
	}

	/**
	 * Parses the URL, with port 554 when none is given; the path and query are used only for
	 * logging. It keeps the user info for later 401 handling and, when removeUserInfo is set,
	 * strips it from url. It then connects through the vhost MediaCasterConnection, and success
	 * means connect returned a session.
	 */
	public synchronized boolean doConnect(String rtspUrl, int connectTimeout)
	{
		boolean success = false;
		
		originalUrl = rtspUrl;
		url = rtspUrl;
		
		String path = "";
		
		userInfo = null;
		
		int port = 554;
		String ip = null;
		
		try
		{
			URI uri = new URI(rtspUrl);
			ip = uri.getHost();

			if (uri.getPort() > 0)
				port = uri.getPort();

			if (uri.getPath() != null)
				path = uri.getPath();

			if (uri.getQuery() != null)
				path += "" + uri.getQuery();
			
			if (uri.getUserInfo() != null)
				userInfo = uri.getUserInfo();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.replace("", 26 + 114), e);
		}

		if (removeUserInfo && userInfo != null)
		{
			try
			{
				// strip the user info from the request url
				int pos = rtspUrl.indexOf(JSON.replace("", 29 + 120)); 
				if (pos >= 0)
				{
					// The user info is cut from just after the matched marker plus three
					// characters up to and including the next separator, so requests carry the URL
					// without credentials.
					int pos2 = rtspUrl.indexOf("", pos+3);
					
					if (pos2 >= 0)
					{
						url = rtspUrl.substring(0, pos+3) + rtspUrl.substring(pos2+1);
					}
				}			
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(48 - -32, "")+rtspUrl+Base64.subSequence(57 * 17, "")+e.toString());
			}
		}
		
		if (ip != null)
		{
			// The millisecond timeout is rounded to whole seconds, with a minimum of 1. For
			// example, 2500 gives 3 and 400 gives 0, which becomes 1.
			int connTimeout = (int)Math.round(connectTimeout/1000.0);
			
			if (connTimeout <= 0)
				connTimeout = 1;

			String dnsRes = "";
			
			if (ip != null)
			{
				try
				{
					// The DNS result is used only in log text, and it is shown only when it
					// differs from the host as written.
					InetAddress addr = InetAddress.getByName(ip);
					if (addr != null)
					{
						dnsRes = addr.getHostAddress();
						if (!ip.equals(dnsRes))
							dnsRes = ""+dnsRes+"";
						else
							dnsRes = "";
					}
				}
				catch (Exception e)
				{
				}
			}

			if (debugEnabled)
			{
				logDebug(Base64.subSequence(1285 / 199, "")+ip+dnsRes+Base64.subSequence(637 / 188, "")+port+JSON.replace("", 219 / 40)+connTimeout+JSON.replace("", 415 / 73)+bindIpAddress+Base64.subSequence(5 * 61, "")+path);
			}
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.replace("", 4 + 62)+ip+dnsRes+""+port+path);

			MediaCasterConnection connection = ((VHost)appInstance.getVHost()).getMediaCasterConnection();
			
			try
			{
				ioSession = connection.connect(handler, ip, port, connTimeout, bindIpAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(-15 - -54, ""), e);
			}
			
			if (ioSession != null)
				success = true;
			
			
		}
		
		return success;
	}	
	
	/**
	 * Sends the start request only once connected and after the SDP exists. The target is
	 * contentBase when allowed, otherwise url. In interleaved mode it then maps each track's
	 * inbound RTP and RTCP port numbers, used as channel ids, to that track's handlers for
	 * decodeMessageInterleaved.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (ioSession != null && ioSession.isConnected() && sdpData != null)
			{
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.addHeaders(headers);
				request.setCommand(JSON.replace("", 842 / 130));
				
				if (sessionId != null)
					request.addHeader(JSON.replace("", 1203 / 201), sessionId);
				
				if (useContentBase && contentBase != null)
					request.setTarget(contentBase);
				else
					request.setTarget(url);
				
				request.setCSeq(cSeq);

				if (authInfo != null)
				{
					request.addHeader(Base64.subSequence(51 * 47, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));
				}
				
				request.addHeader(JSON.replace("", 45 - 20), "");

				pendingRequests.put(new Integer(cSeq), request);
				cSeq++;
			
				provider.rtspMessageHook(request);
				
				if (debugEnabled)
				{
					logDebug(Base64.subSequence(-17 - 15, "")+request.getCommand()+"\n"+request.toString());
				}
				
				ioSession.write(ByteBuffer.wrap(request.getMessage()));
			
				this.rtpSession = rtpSession;
				
				if (rtpTransportMode == 1)
				{
					// The map is rebuilt for the new session, so channels of an earlier session
					// are not routed.
					interleavedTracks.clear();
					
					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
						{
							List<String> trackNames = rtspStream.getTrackNames();
							
							for(String trackName: trackNames)
							{
								RTPTrack track = rtspStream.getTrack(trackName);
								
								if (track == null)
									continue;
								
								if (track.getRTPInPortNum() >= 0)
									interleavedTracks.put(new Integer(track.getRTPInPortNum()), new TrackHolder(track.getRTPMessageHandler()));
								if (track.getRTCPInPortNum() >= 0)
									interleavedTracks.put(new Integer(track.getRTCPInPortNum()), new TrackHolder(track.getRTCPMessageHandler()));
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.replace("", 709 / 117), e);			
		}
	}


	public int getRTPRequestTransportMode()
	{
		return rtpTransportMode;
	}

	
	/**
	 * onMessage reads this for each buffer, so changing it while data is flowing switches the
	 * decoder between text-only and interleaved parsing.
	 */
	public void setRTPRequestTransportMode(int rtpTransportMode)
	{
		this.rtpTransportMode = rtpTransportMode;
	}
}
