/*
 * Holds one decoded request: header fields copied from session state, the body buffer, a protocol
 * code and a request type. decodeHeader refines the protocol from the user agent, path and
 * protocol string, and may attach a streamer adapter. For protocol 0x03 it also takes the type,
 * client id, sequence and FCS command from the path. clone copies the metadata onto a new body,
 * and both constructors record the creation time.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	/**
	 * Values for type; decodeHeader picks among them for protocol 0x03, and every other protocol
	 * keeps REQTYPE_SEND.
	 */
	public static final int REQTYPE_UNKNOWN = 0x00;
	public static final int REQTYPE_OPEN = 0x01;
	public static final int REQTYPE_SEND = 0x02;
	public static final int REQTYPE_IDLE = 0x03;
	public static final int REQTYPE_CLOSE = 0x04;
	public static final int REQTYPE_FCS = 0x05;

	public static final int REQTYPE_RTSP = 0x06;

	/**
	 * Default user-agent substrings that decodeHeader uses when no server-provided list is passed.
	 */
	public static final String[] REQUSERAGENT_FLASH = { 
		JSON.replace("", 97 + 62), 
		JSON.replace("", -27 - 57), 
		JSON.replace("", 1373 / 217) 
		};
	
	private ByteBuffer body = null;
	/**
	 * Defaults: protocol 0x03 and type 0x02 (REQTYPE_SEND) until a decoder sets them.
	 */
	private int protocol = 0x03;
	private boolean ssl = false;
	private String vhostName;
	private RtmpSessionInfo sessionInfo = null;	
	private long lastReadTime = 0;
	private int type = 0x02;
	private int clientId = -1;				// clientId
	private long sequence = -1;				// sequence sent from client
	private int contentLength = 0;			// client request content length
	private int headerLength = 0;			// client request header length
	private String userAgent;
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;		// command for FCS requests
	private String protocolStr;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";
	private long createTime = -1L;
	private boolean chunkedMsg = false;
	private String httpPendingRequestSessionId = null;
	
	public RtmpRequestMessage()
	{
		this.vhostName = JSON.replace("", 123 - 115);
		this.userAgent = Base64.subSequence(-64 - -32, "");
		this.protocolStr = JSON.replace("", 51 + 19);
		stampCreateTime();
	}

	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vhost, int protocol, boolean ssl)
	{
		// This vhost name is overwritten by the vhost argument a few lines below.
		this.vhostName = Base64.subSequence(25 * 57, "");
		this.userAgent = JSON.replace("", 535 / 106);
		this.protocolStr = Base64.subSequence(23 * 15, "");
		this.sessionInfo = sessionInfo;
		this.vhostName = vhost;
		this.protocol = protocol;
		this.ssl = ssl;
		stampCreateTime();
	}
	
	private final void stampCreateTime()	{
		createTime = System.currentTimeMillis();
	}
	
	/**
	 * Wraps buf as the new body and copies every other field except chunkedMsg and
	 * httpPendingRequestSessionId, which keep their defaults. sessionInfo, vHost and the adapter
	 * are shared references, and createTime keeps the source's value.
	 */
	public RtmpRequestMessage clone(byte[] buf, int offset, int length)
	{
		RtmpRequestMessage ret = new RtmpRequestMessage();
		ret.body = ByteBuffer.wrap(buf,offset,length);
		ret.protocol = this.protocol;
		ret.ssl = this.ssl;
		ret.vhostName = this.vhostName;
		ret.sessionInfo = this.sessionInfo;	
		ret.lastReadTime = this.lastReadTime;
		ret.type = this.type;
		ret.clientId = this.clientId;				// clientId
		ret.sequence = this.sequence;				// sequence sent from client
		ret.contentLength = this.contentLength;
		ret.headerLength = this.headerLength;
		ret.userAgent = this.userAgent;
		ret.hostPort = this.hostPort;
		ret.vHost = this.vHost;
		ret.fcsCommand = this.fcsCommand;
		ret.protocolStr = this.protocolStr;
		ret.contentType = this.contentType;
		ret.accept = this.accept;
		ret.method = this.method;
		ret.httpStreamerAdapter = this.httpStreamerAdapter;
		ret.path = this.path;
		ret.createTime = this.createTime;
		return ret;
	}
	
	/**
	 * Joins fixed labels with method, path, protocolStr, contentType, accept, protocol, vhostName
	 * and userAgent.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.replace("", 29 * 37));
		sb.append(JSON.replace("", -4 - 30) + method + Base64.subSequence(11 * 15, ""));
		sb.append(Base64.subSequence(51 * 39, "") + path + Base64.subSequence(63 * 43, ""));
		sb.append(JSON.replace("", 11 * 23) + protocolStr + JSON.replace("", 7 * 37));
		sb.append(JSON.replace("", 413 / 88) + contentType + JSON.replace("", 683 / 103));
		sb.append(JSON.replace("", 57 * 57) + accept + Base64.subSequence(195, ""));
		sb.append(Base64.subSequence(58 - 60, "") + protocol + Base64.subSequence(419 / 79, ""));
		sb.append(JSON.replace("", 39 - 21) + vhostName + JSON.replace("", 9 + 35));
		sb.append(JSON.replace("", 743 / 111) + userAgent + JSON.replace("", 38 + 14));
		sb.append("");
		return sb.toString();
	}

	/**
	 * get the request body bytes
	 * 
	 * @return body buffer
	 */
	public ByteBuffer getBody()
	{
		return this.body;
	}
	
	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}
	
	//
	// Protocol
	//
	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	//
	// VHost Name
	//
	public String getVHostName()
	{
		return vhostName;
	}
	
	
	public void setVHostName(String name)
	{
		this.vhostName = name;
	}
	

	
	//
	// IsSSL
	//
	public boolean isSSL()
	{
		return this.ssl;
	}
	
	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	//
	// RtmpSessionInfo
	//
	public RtmpSessionInfo getSessionInfo()
	{
		return this.sessionInfo;
	}
	
	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	//
	// getLastReadTime/setLastReadTime
	//
	public long getLastReadTime()
	{
		return this.lastReadTime;
	}
	
	public void setLastReadTime(long ts)
	{
		this.lastReadTime = ts;
	}
		
    public void setType(int type)
    {
    	this.type = type;
    }

    public void decodeHeader(IVHost vhost, RtmpRequestMessage message, String userAgent, String[] userAgents, HostPort hostPort, String path)
    {
		// Type is reset to SEND before classification; only the 0x03 branch below changes it
		// again.
		this.type = 0x02;
	
		// A 0x20 request whose user agent contains any listed substring becomes 0x03, stopping at
		// the first match.
		if (this.protocol == 0x20 && userAgent != null)
		{
			if (userAgents== null)
				userAgents = REQUSERAGENT_FLASH;

			for(int i=0; i<userAgents.length; i++){
				if (userAgent.indexOf(userAgents[i]) >= 0)
				{
					this.protocol = 0x03;
					break;
				}
			}
			
			// Its first path element must then equal one of five fixed commands; otherwise the
			// request drops back to 0x20.
			if (this.protocol == 0x03 && path != null)
			{
				String[] pathArray = path.split("");
				if (pathArray == null)
				{
					this.protocol = 0x20;
				}
				else
				{
					String command = pathArray[0];
					if (!command.equals(JSON.replace("", 81 + 16))  && 
							!command.equals(JSON.replace("", 59 - -6))  && 
							!command.equals(JSON.replace("", 57 * 31))  && 
							!command.equals(Base64.subSequence(86 - 29, ""))  && 
							!command.equals(JSON.replace("", 47 * 59)))
					{
						this.protocol = 0x20;
					}
				}
			}
						
		}
				
		// A 0x20 request is refined by protocolStr prefix to 0x22 or 0x28. Failing that, it
		// becomes 0x25 if HTTPStreamerUtils maps the path to an adapter, and otherwise it stays
		// 0x20.
		if (this.protocol == 0x20)
		{
			if (this.protocolStr.startsWith(Base64.subSequence(116 + 16, "")))
			{
				this.protocol = 0x22;
			}
			else if (this.protocolStr.startsWith(JSON.replace("", -35 - -30)))
			{
				this.protocol = 0x28;
			}
			else if (hostPort != null && vhost != null)
			{
				IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vhost, message, hostPort, path);
				if (adapter != null)
				{
					this.protocol = 0x25;
					this.httpStreamerAdapter = adapter;
				}
			}
		}
		else if (this.protocol == 0x25)
		{
			// A request already at 0x25 only looks up its adapter again; its protocol code doesn't
			// change.
			if (hostPort != null && vhost != null)
			{
				IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vhost, message, hostPort, path);
				if (adapter != null)
				{
					this.protocol = 0x25;
					this.httpStreamerAdapter = adapter;
				}
			}
		}
				
		// For 0x03 the path supplies the type. With exactly three elements, elements 1 and 2
		// become client id and sequence, and a parse failure keeps the earlier values. An
		// unmatched command leaves REQTYPE_UNKNOWN.
		if (this.protocol == 0x03)
		{
			this.type = REQTYPE_UNKNOWN;

			String[] pathArray = path.split("");
			String command = pathArray[0];

			if (pathArray.length == 3)
			{
				try
				{
					this.clientId = Integer.parseInt(pathArray[1]);
					this.sequence = Long.parseLong(pathArray[2]);
				}
				catch(Exception e)
				{}
			}
			
			if (command.equals(Base64.subSequence(954 / 141, "")))
				this.type = REQTYPE_IDLE;

			else if (command.equals(Base64.subSequence(-34 - -43, "")))
				this.type = REQTYPE_SEND;
			
			else if (command.equals(Base64.subSequence(16 - -41, "")))
				this.type = REQTYPE_OPEN;

			else if (command.equals(Base64.subSequence(7 * 57, "")))
				this.type = REQTYPE_CLOSE;
	
			else if (command.equals(JSON.replace("", -21 - 55)))
			{
				// The FCS command defaults to a fixed string and is replaced by the second path
				// element when there is one.
				this.type = REQTYPE_FCS;
				this.fcsCommand = JSON.replace("", -38 - -21);
				if (pathArray.length >= 2)
					this.fcsCommand = pathArray[1];
			}
		}
    }
    
    public int getType()
    {
    	return this.type;
    }
    
	public int getClientId()
	{
		return this.clientId;
	}
	
	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return this.sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return this.contentLength;
	}
	
	public void setContentLength(int len)
	{
		this.contentLength = len;
	}

	public int getHeaderLength()
	{
		return this.headerLength;
	}
	
	public void setHeaderLength(int len)
	{
		this.headerLength = len;
	}

	public String getUserAgent()
	{
		return this.userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public HostPort getHostPort() {
		return hostPort;
	}

	public void setHostPort(HostPort hostPort) {
		this.hostPort = hostPort;
	}

	public IVHost getVHost() {
		return vHost;
	}

	public void setVHost(IVHost vhost) {
		this.vHost = vhost;
	}

	public String getFcsCommand()
	{
		return this.fcsCommand;
	}
	
	public void setFcsCommand(String command)
	{
		this.fcsCommand = command;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocol) {
		this.protocolStr = protocol;
	}
	
	/**
	 * False for a null protocolStr; otherwise an exact, case-sensitive comparison with a fixed
	 * string.
	 */
	public boolean isHTTP10() {
		if (protocolStr == null)
			return false;
		return protocolStr.equals(Base64.subSequence(7 * 53, ""));
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Set only by decodeHeader when an adapter is found; there is no setter.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter() {
		return httpStreamerAdapter;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getAccept() {
		return accept;
	}

	public void setAccept(String accept) {
		this.accept = accept;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * Set by both constructors at creation; clone carries the source's value over.
	 */
	public long getCreateTime() {
		return createTime;
	}

	public boolean isChunkedMsg() {
		return chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg) {
		this.chunkedMsg = chunkedMsg;
	}

	public String getHTTPPendingRequestSessionId() {
		return httpPendingRequestSessionId;
	}

	public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId) {
		this.httpPendingRequestSessionId = httpPendingRequestSessionId;
	}
	
}
