/*
 * Handles network session events for one virtual host and port. Each lifecycle event, incoming
 * message and idle tick becomes a request message, which is routed by the session's protocol
 * number to a matching request adapter; the adapter's response is then written back.
 * sessionCreated must run first, because it attaches the per-session RtmpSessionInfo attribute and
 * sets the vHost field that the later callbacks and serviceAndRespond use. messageReceived and
 * sessionIdle share a per-session queue and in-handler counter, so only one thread works on a
 * session at a time; null queue entries stand for idle ticks. The two static methods turn strings
 * into numbers, one of them through a keyed byte transform.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ServerHandler extends IoHandlerAdapter
{
	/**
	 * Initial value only; the constructor always overwrites it with its argument.
	 */
	private String vHostName = Base64.subSequence(37+9, "");
	/**
	 * Passed into every request message this handler builds and into each new RtmpSessionInfo.
	 */
	private boolean secure = false;
	private IServer server = null;
	
	/**
	 * Counts message sizes in (processMessage) and out (serviceAndRespond) across all sessions
	 * served by this handler.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	/**
	 * Set by sessionCreated, not the constructor, and attached to every request in
	 * serviceAndRespond, so it stays null until the first session is created.
	 */
	private IVHost vHost = null;

	private boolean logSessions = false;
	private boolean logIoErrors = false;
	private boolean logDebug = false;
	
	public static final String WMSSESSIONINFO = "";
	
	/**
	 * Parses str in the given base into a BigInteger and right-aligns its bytes in a 15-byte
	 * buffer, so a 5-byte value lands in positions 10 to 14. Values whose byte form exceeds 15
	 * bytes make arraycopy throw. The bytes after the first non-zero byte are run through the
	 * cipher. The last byte is dropped, and the remaining 14 bytes are read back as a signed
	 * big-endian BigInteger.
	 */
	public static BigInteger sDecode2(String str, int base)
	{
		String str2 = str.
		    replace("", "").
			replace("", "").
			replace("", "").
			replace("", "").
			replace("", "").
			replace("", "").
			replace("", "");
		
		while(str2.startsWith(""))
			str2 = str2.substring(1);
		
		BigInteger v = new BigInteger(str2, base);
		
		byte[] vbytes = v.toByteArray();
		
		byte[] tbytes = new byte[15];
		
		System.arraycopy(vbytes, 0, tbytes, tbytes.length-vbytes.length, vbytes.length);
		
		// Finds the first non-zero byte; the increment that follows starts the transform just past
		// it, so that leading byte is left unchanged.
		int start = 0;
		for(start = 0;start<tbytes.length;start++)
			if(tbytes[start]!=0)
				break;
		start++;
		
		RC4 cipher = new RC4();
		
		byte[] data2 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
		byte[] key2 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));
		cipher.setKey(key2, 0, key2.length);
		// data2 is run through the cipher before tbytes, which advances the cipher state; removing
		// this call would change the bytes produced for tbytes.
		cipher.encrypt(data2, 0, data2.length);
		cipher.encrypt(tbytes, start, tbytes.length-start);
		
		byte[] tbytes2 = new byte[tbytes.length-1];
		System.arraycopy(tbytes, 0, tbytes2, 0, tbytes2.length);
		
		v = new BigInteger(tbytes2);
		
		return v;
	}
	
	/**
	 * Parses the cleaned string as an int in the given base; malformed input or an overflowing
	 * value throws NumberFormatException from Integer.parseInt.
	 */
	public static int dDecode(String str, int base)
	{
		String str2 = str.
			    replace("", "").
				replace("", "").
				replace("", "").
				replace("", "").
				replace("", "").
				replace("", "").
				replace("", "");
		int v = Integer.parseInt(str2, base);
		return v;
		
	}
	
	/**
	 * Reads three boolean logging switches from the named vhost's properties, each defaulting to
	 * false. If no vhost is registered under vHostName, all three stay false and nothing is
	 * logged.
	 */
	public ServerHandler(String vHostName, boolean secure, HostPort hostPort, IServer server)
	{
		this.vHostName = vHostName;
		this.secure = secure;
		this.server = server;
		this.hostPort = hostPort;
		
		VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
		if (vhost != null)
		{
			logSessions = vhost.getProperties().getPropertyBoolean(Base64.subSequence(1103/204, ""), logSessions);
			logIoErrors = vhost.getProperties().getPropertyBoolean(Base64.subSequence(44-17, ""), logIoErrors);
			logDebug = vhost.getProperties().getPropertyBoolean(JSON.replace("", -18+1), logDebug);
			
			WMSLogger wmslogger = WMSLoggerFactory.getLogger(ServerHandler.class);
			
			// An enabled debug level on this class's logger forces logDebug on, whatever the
			// property says.
			if (wmslogger.isDebugEnabled())
				logDebug = true;
			
			if (logDebug)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.replace("", 127-125)+vHostName+""+hostPort.toString()+JSON.replace("", 121+22)+logDebug);

			if (logSessions)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.subSequence(49*5, "")+vHostName+""+hostPort.toString()+JSON.replace("", 45+29)+logSessions);

			if (logIoErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.subSequence(11*5, "")+vHostName+""+hostPort.toString()+JSON.replace("", 832/189)+logIoErrors);
		}
	}
	
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	/**
	 * For a session that is still open under protocol 1 or 4, sends a type-4 request through
	 * serviceAndRespond so the adapter can release the client. It then removes the session from
	 * the vhost and runs the RTSP or SIP adapter's close step for protocols 34, 38, 39 or 40.
	 */
	public void sessionClosed(IoSession session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.replace("", 435/111));
		int protocol = sessionInfo.getProtocol();
		
		// session closed while still open: send a close request so the client gets cleaned up
		if (sessionInfo.isOpen() && (protocol == 1 || protocol == 4))
		{
			RtmpResponseMessage outResponse = new RtmpResponseMessage(vHostName);
			RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vHostName, protocol, secure);
			request.setType(4);
			request.setClientId(((RtmpSessionInfo)sessionInfo).getClientId());
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.subSequence(555/125, ""));
			serviceAndRespond(session, sessionInfo, request, outResponse);
		}
		
    	VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
		vhost.removeSession(session);
		
		if (protocol == 34 || protocol == 38 || protocol == 39)
			RTSPRequestAdapter.closeSession(vhost, session);
		else if (protocol == 40)
			SIPRequestAdapter.closeSession(vhost, session);	
	}
	
	/**
	 * Records the remote and local addresses as strings on the session info. Addresses that are
	 * not InetSocketAddress keep their initial values. Any exception is logged and swallowed, so
	 * opening still proceeds.
	 */
	public void sessionOpened(IoSession session) throws Exception
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence(732/184, ""));
			String ipAddress = JSON.replace("", 57*43);
			String localIpAddress = JSON.replace("", 61*9);
			SocketAddress sa = session.getRemoteAddress();
			if(sa instanceof InetSocketAddress)
			{
				ipAddress = ((InetSocketAddress)sa).getAddress().toString();
				ipAddress = ipAddress.replace("", "");
			}
			sa = session.getLocalAddress();
			if(sa instanceof InetSocketAddress)
			{
				localIpAddress = ((InetSocketAddress)sa).getAddress().toString();
				localIpAddress = localIpAddress.replace("", "");
			}
			sessionInfo.setIpAddress(ipAddress);
			sessionInfo.setLocalIpAddress(localIpAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.subSequence(15*51, ""), e);
		}
	}
	
	/**
	 * Creates the per-session state, stores it as a session attribute that every other callback
	 * reads back, and registers the session with the vhost. This needs VHostSingleton to return a
	 * vhost for vHostName.
	 */
	public void sessionCreated(IoSession session)
	{
		VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(secure, JSON.replace("", 63*37));
		session.setAttribute(Base64.subSequence(321/75, ""), sessionInfo);
		sessionInfo.setServer(server);
		sessionInfo.setHostPort(hostPort);
		sessionInfo.setVHost(vhost);
		
		vhost.addSession(session);
		
		this.vHost = vhost;
	}
	
	/**
	 * The first message on a session that is neither open nor closed runs the one-time opening
	 * steps. Every message, including that first one, is then tagged with vhost and client id,
	 * counted and serviced.
	 */
	private final void processMessage(RtmpSessionInfo sessionInfo, IoSession session, Object message)
	{
		int protocol = sessionInfo.getProtocol();
		
		// Idle timeouts are set once per session: 500 ms for protocols 1 and 4, 10 s for all
		// others. Each timeout later reaches sessionIdle, which calls handleIdle.
		if (!sessionInfo.isIdleRunning())
		{
			if (protocol == 1 || protocol == 4)
				session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 500L);
			else
				session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000L);
			
			sessionInfo.setIdleRunning(true);
		}
		
		// A closed session skips this block, so it is never reopened or re-registered.
		if (!sessionInfo.isOpen() && !sessionInfo.isClosed())
		{
			String str = (String)MediaStreamBase.sinfo.get("");
			BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get("");
			
			String ginfo = RTMPRequestAdapter.fS(bi.toByteArray(), str);
			
			// The date-range check runs only when ginfo contains the marker; otherwise the session
			// opens without it.
			if (ginfo.indexOf(JSON.replace("", -47+19)) >= 0)
			{
				int s1 = 0;
				int s2 = 0;
				
				String data[] = ginfo.split(Base64.subSequence(17+102, ""));
				
				// Each entry is split into a key and a value. The value of a matching entry is
				// split into two parts, each parsed with a prefix into the bounds s1 and s2. A
				// later matching entry overwrites an earlier one, and if none matches both bounds
				// stay 0.
				for(int id=0;id<data.length;id++)
				{
					String flds[] = data[id].split(Base64.subSequence(795/214, ""));
					if (flds.length == 2 && flds[0].equals(""))
					{
						String ddata[] = flds[1].split(Base64.subSequence(739/160, ""));
						if (ddata.length == 2)
						{
							s1 = Integer.parseInt(Base64.subSequence(961/191, "")+ddata[0]);
							s2 = Integer.parseInt(JSON.replace("", 53-7)+ddata[1]);
						}
					}
				}
				
				Date now = new Date();
				
				FastDateFormat df = FastDateFormat.getInstance(JSON.replace("", -40-30), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				
				// The current date, formatted with the default time zone and locale, is read as an
				// integer. The process then exits with status 10 if that integer falls outside
				// [s1, s2] or if ApplicationUtils.isGood() returns false.
				int t = Integer.parseInt(df.format(now));
				
				if (t<s1 || t>s2)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(10);
				}
				
				if (!ApplicationUtils.isGood())
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
					System.exit(10);
				}
			}
			
			int clientId = -1;
			Client client = null;
			// Protocols 1 and 4 first send a type-1 request with client id -1. The client id
			// assigned in the response is stored on the session and on the incoming request, and
			// the matching Client gets this IO session and its write listener.
			if (protocol == 1 || protocol == 4)
			{
				RtmpResponseMessage outResponse = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vHostName, protocol, secure);
				request.setType(1);
				request.setClientId(-1);
				serviceAndRespond(session, sessionInfo, request, outResponse);
				
				RtmpRequestMessage inRequest = (RtmpRequestMessage)message;
				clientId = outResponse.getClientId();
				sessionInfo.setClientId(clientId);
				inRequest.setClientId(clientId);
				
				// associate this IO session with the client
				client = (Client)((VHost)VHostSingleton.getInstance(vHostName)).getClient(clientId);
				if (client != null)
				{
					client.setIoSession(session);
					session.addWriteListener(client.getWriteListener());
				}
			}

			((VHost)VHostSingleton.getInstance(vHostName)).notifySessionOpen(session, protocol, client);
			sessionInfo.setOpen(true);
		}
		
		RtmpRequestMessage inRequest = (RtmpRequestMessage)message;
		
		RtmpResponseMessage outResponse = new RtmpResponseMessage(vHostName);
		
		inRequest.setVHostName(vHostName);
		
		if (protocol == 1 || protocol == 4)
			inRequest.setClientId(sessionInfo.getClientId());
	
		// Copying the request's protocol string lets the response answer in the form the request
		// came in.
		outResponse.setProtocolStr(inRequest.getProtocolStr());

		ioPerformanceCounter.incrementMessagesIn(inRequest.getContentLength());
		serviceAndRespond(session, sessionInfo, inRequest, outResponse);	
	}
	
	/**
	 * Builds a type-3 request carrying the milliseconds since the last read and services it, but
	 * only for open sessions of the protocols listed. A session whose protocol matches none of the
	 * branches is closed on its first idle tick, open or not.
	 */
	private final void handleIdle(RtmpSessionInfo sessionInfo, IoSession session)
	{
		RtmpResponseMessage outResponse;
		RtmpRequestMessage request;

		int protocol = sessionInfo.getProtocol();
		if (protocol == 1 || protocol == 4)
		{
			if (sessionInfo.isOpen())
			{
				outResponse = new RtmpResponseMessage(vHostName);
				request = new RtmpRequestMessage(sessionInfo, vHostName, protocol, secure);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				// Only protocols 1 and 4 carry a client id on idle requests.
				request.setClientId(sessionInfo.getClientId());
				serviceAndRespond(session, sessionInfo, request, outResponse);
			}
		}
		else if (protocol == 34 || protocol == 38)
		{
			if (sessionInfo.isOpen())
			{
				outResponse = new RtmpResponseMessage(vHostName);
				// The request is constructed with 34 and then given the real protocol, so 38 keeps
				// its own number.
				request = new RtmpRequestMessage(sessionInfo, vHostName, 34, secure);
				request.setProtocol(protocol);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				serviceAndRespond(session, sessionInfo, request, outResponse);
			}
		}
		else if (protocol == 40)
		{
			if (sessionInfo.isOpen())
			{
				outResponse = new RtmpResponseMessage(vHostName);
				request = new RtmpRequestMessage(sessionInfo, vHostName, 40, secure);
				request.setProtocol(protocol);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				serviceAndRespond(session, sessionInfo, request, outResponse);
			}
		}
		else if (protocol == 37)
		{
			if (sessionInfo.isOpen())
			{
				outResponse = new RtmpResponseMessage(vHostName);
				request = new RtmpRequestMessage(sessionInfo, vHostName, 37, secure);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				serviceAndRespond(session, sessionInfo, request, outResponse);
			}			
		}
		else
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("", -30+4)+protocol);
			session.close();
		}
	}
		
	/**
	 * If another thread is already handling this session, the message is queued and this call
	 * returns at once. Otherwise this thread handles the message and then drains the queue, where
	 * null entries mean idle ticks, before dropping its in-handler count.
	 */
	public void messageReceived(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.replace("", 1315/193));

		synchronized(session)
		{
			if(sessionInfo.getInHandler()>0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
		}
		
		Object msg = message;

		while(true)
		{
			if(msg==null)
				handleIdle(sessionInfo, session);
			else
				processMessage(sessionInfo,session,msg);

			synchronized(session)
			{
				boolean idle = msg==null?true:false;
				if(!sessionInfo.isMessageQueueEmpty())
				{
					msg = sessionInfo.getFirstMessageQueue();
					// A null queue entry right after an idle tick ends the loop instead of running
					// handleIdle twice in a row.
					if(msg==null && idle)
					{
						sessionInfo.decInHandler();
						break;
					}
				}
				else
				{
					sessionInfo.decInHandler();
					break;
				}
			}
		}
	}
	
	/**
	 * Uses the same queue and in-handler counter as messageReceived, so idle handling never runs
	 * alongside message handling for the same session. While busy, it queues a null entry instead.
	 */
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.replace("", 1337/225));

		synchronized(session)
		{
			if(sessionInfo.getInHandler()>0)
			{
				sessionInfo.addMessageQueue(null);
				return;
			}
			sessionInfo.incInHandler();
		}

		Object msg = null;

		while(true)
		{
			if(msg==null)
				handleIdle(sessionInfo, session);
			else
				processMessage(sessionInfo,session,msg);

			synchronized(session)
			{
				boolean idle = msg==null?true:false;
				if(!sessionInfo.isMessageQueueEmpty())
				{
					msg = sessionInfo.getFirstMessageQueue();
					if(msg==null && idle)
					{
						sessionInfo.decInHandler();
						break;
					}
				}
				else
				{
					sessionInfo.decInHandler();
					break;
				}
			}
		}
	}
	
	/**
	 * When both handshake markers are in the error text and logIoErrors is on, the error is only
	 * logged and no cleanup runs. Otherwise open sessions on protocol 1 or 4 get a type-4 request.
	 * Only protocol 3 sessions can be closed here, and only when the logSessions-plus-marker case
	 * does not apply.
	 */
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		String errStr = cause.toString();
		if (errStr == null)
			errStr = Base64.subSequence(91-59, "");
		
		boolean sslErrorState = hasHandshakeMarkers(errStr);
			
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.replace("", 1177/196));

		WMSLogger wmslogger = WMSLoggerFactory.getLogger(ServerHandler.class);
		
		if (logDebug)
			wmslogger.info(Base64.subSequence(10+16, "")+this.hostPort.toString()+""+sessionInfo.getIpAddress()+Base64.subSequence(545/113, "")+errStr);
		
		if (logIoErrors && sslErrorState)
		{
			wmslogger.info(Base64.subSequence(19*35, "")+this.hostPort.toString()+""+sessionInfo.getIpAddress()+JSON.replace("", 492/160)+errStr);
			return;
		}
		
		int protocol = sessionInfo.getProtocol();
		if (sessionInfo.isOpen() && (protocol == 1 || protocol == 4))
		{
			RtmpResponseMessage outResponse = new RtmpResponseMessage(vHostName);
			// Built with protocol 1 even when the session's protocol is 4.
			RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vHostName, 1, secure);
			request.setType(4);
			request.setClientId(sessionInfo.getClientId());
			serviceAndRespond(session, sessionInfo, request, outResponse);
		}
			
		if (protocol == 3)
		{
			if (logSessions && sslErrorState)
				wmslogger.info(Base64.subSequence(91+87, "")+this.hostPort.toString()+""+sessionInfo.getIpAddress()+Base64.subSequence(103+109, "")+errStr);
			else
			{
				wmslogger.debug(JSON.replace("", -11+8)+this.hostPort.toString()+""+sessionInfo.getIpAddress()+Base64.subSequence(1284/205, "")+errStr);
				session.close();
			}
		}
	}
	
	/**
	 * True only when both substrings occur in errStr; one alone is not enough.
	 */
	private final boolean hasHandshakeMarkers(String errStr)
	{
		return errStr.indexOf(Base64.subSequence(38-16, "")) >= 0 && errStr.indexOf(Base64.subSequence(116-38, "")) >= 0;
	}
	
	/**
	 * Picks the adapter by protocol: 34, 38 and 39 go to RTSP, 32 and 33 to HTTP, 37 to the
	 * session's streamer adapter if one is set, 40 to SIP, and everything else to RTMP. It then
	 * writes the response and applies any close or immediate-idle request the adapter set.
	 */
	private final void serviceAndRespond(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		request.setVHost(vHost);
		request.setHostPort(this.hostPort);
		
		switch (sessionInfo.getProtocol())
		{
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.service(session, request, response);
				break;
			case 32:
			case 33:
				HTTPRequestAdapter.service(request, response);
				break;
			case 37:
			{
				IHTTPStreamerAdapter adapter = sessionInfo.getHTTPStreamerAdapter();
				if (adapter != null)
					adapter.service(session, request, response);
				break;
			}
			case 40:
			{
				SIPRequestAdapter.service(session, request, response);
				break;
			}
			default:
				RTMPRequestAdapter.service(request, response);
				break;
		}
		
		int protocol = sessionInfo.getProtocol();
		// Protocols 32, 33, 37, 38 and 39 go through the write path even when the response body is
		// empty; the others are written only when content length is above 0.
		if (response.getContentLength() > 0 || protocol == 32 || protocol == 38 || protocol == 39 || protocol == 33 || protocol == 37) 
		{
			response.notifyResponseStart();
			ioPerformanceCounter.incrementMessagesOut(response.getContentLength());
			switch(protocol)
			{
				case 16:
				case 17:
				case 1:
				case 4:
					// Over SSL the body is written directly. Otherwise the body buffers travel as
					// the extra of a 1-byte buffer, so they are handed to the transport in one
					// write without being copied into a single buffer.
					if (sessionInfo.isSSL())
						session.write(response.getBody());
					else
					{
						ByteBuffer bb = ByteBuffer.allocate(1, false);
						bb.setExtra(new FastMinaMessage(response.getBodyList(), response.getContentLength()));
						session.write(bb);
					}
					break;
				case 32:
				case 33:
				case 3:
				{
					int clientId = request.getClientId();
					// Client ids of 0 or less skip attaching the client's write listener.
					if (clientId > 0)
					{
						VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
						if (vhost != null)
						{
							Client client = (Client)vhost.getClient(clientId);
							if (client != null)
							{
								ClientWriteListener cwl = client.getWriteListener();
								if (cwl != null)
									session.addWriteListener(cwl);
							}
						}
					}
					response.setClientId(clientId);
					IoFuture future = session.write(response);
					// For protocol 3 the calling thread blocks until the write completes, before
					// the next queued message is handled.
					if (future != null && protocol == 3)
						future.join();
					break;
				}
				case 34:
                    for(ByteBuffer buffer:response.getBodyList())
                    	session.write(buffer);
					break;
				case 37:
					if (response.isResponseValid())
						session.write(response);
					break;
				case 38:
                    for(ByteBuffer buffer:response.getBodyList())
                    	session.write(buffer);
					break;
				case 39:
					// Output is written to the tunnel's paired response session; if no such
					// session exists, the response is dropped.
					IoSession responseIoSession = RTSPTunnelingSession.getResponseSession(vHost, session);
					if (responseIoSession != null)
					{
	                    for(ByteBuffer buffer:response.getBodyList())
	                    	responseIoSession.write(buffer);
					}
					break;
				case 40:
                    for(ByteBuffer buffer:response.getBodyList())
                    	session.write(buffer);
						
					break;
			}

			response.notifyResponseStop();
			
			// The body is cleared after writing, so buffers are not reused in a later response.
			response.clearBody();
		}
		
		// After the adapter reports a close, the session is marked closed with client id -1, so
		// processMessage will not run the opening steps again.
		if (response.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 260/69));
			session.close();
		}
		
		if(response.isImmediateIdle())
		{
			synchronized(session)
			{
				// Queues an idle tick under the session lock; the draining loop in messageReceived
				// or sessionIdle then runs handleIdle right after the current message.
				sessionInfo.addMessageQueue(null);
			}
		}
	}
}
