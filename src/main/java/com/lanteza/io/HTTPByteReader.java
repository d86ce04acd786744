/*
 * Client for HTTP-style requests over one reusable socket: ranged GET reads, HEAD metadata
 * queries, POST writes of fragment lists, and DELETE. Each public operation builds its request
 * text into the shared msgBuf, then makes up to maxRetries attempts, reconnecting whenever the
 * socket is gone, and each attempt goes through sendRequest. sendRequest writes the request and
 * any body, then reads into a growing buffer while parseHeader extracts the status and selected
 * header values. Results are copied into an HTTPByteReaderResult or a long array. Each call
 * rewrites msgBuf, reqPath and debugPrefix, and a use counter closes the socket after
 * maxUsesBeforeReconnect operations.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReader
{
	/**
	 * Class handed to the logger factory for every log call in this class.
	 */
	private static final Class<HTTPByteReader> logClass = HTTPByteReader.class;
	
	/**
	 * Extra bytes reserved in the receive buffer beyond the expected body size; sendRequest
	 * allocates size+MAXHEADERSIZE so a header up to this length fits before the buffer must grow.
	 */
	public static final int MAXHEADERSIZE = 4096;
	/**
	 * Step by which sendRequest enlarges the receive buffer when it fills before the response is
	 * complete.
	 */
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Default for both the read timeout and the connect timeout, in milliseconds as Socket takes
	 * them.
	 */
	public static final int TIMEOUT = 6000;
	/**
	 * Default socket send and receive buffer sizes requested in connect.
	 */
	public static final int SENDBUFFERSIZE = 65000;
	public static final int RECEIVEBUFFERSIZE = 65000;	
	public static final String CRLF = "\r\n";
	
	/**
	 * Positions in the long array returned by head.
	 */
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3;
	
	/**
	 * Parse state and received bytes for one request/response exchange; status stays 500 when no
	 * status line is parsed, which fails the callers' 2xx checks.
	 */
	protected class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer = null;
		public boolean keepAlive = true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;

		public SendResult()
		{
		}

		/**
		 * Total bytes expected for the whole response, and sendRequest stops reading once this
		 * many are buffered; e.g. a 200-byte header and a 1000-byte body give 1200.
		 */
		public long size()
		{
			long size = contentLength+headerLength;
			return size;
		}
		
	}
		
	/**
	 * Target host and port are written into the request text, while the socket itself connects to
	 * proxyHost/proxyPort.
	 */
	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	
	/**
	 * Address the socket actually connects to; the constructor makes it equal to host/port until
	 * setProxyAddress changes it.
	 */
	protected String proxyHost = null;
	protected int proxyPort = 80;
	
	protected FastDateFormat dateFormat = null;
	
    protected Socket socket = null;
    
    /**
     * Request text reused by every command builder; it is cleared and rebuilt before each
     * operation, so its content is only valid until the next command is built.
     */
    protected StringBuffer msgBuf = new StringBuffer();

    /**
     * maxRetries bounds the attempts per operation; uses counts finished operations, and when it
     * reaches maxUsesBeforeReconnect the socket is closed so the next operation opens a new one.
     */
    protected int maxRetries = 3; 
    protected int maxUsesBeforeReconnect = 12;
    protected int uses = 0;
    /**
     * Both timeouts are applied only in connect, so changing them does not affect an already open
     * socket.
     */
    protected int readTimeout = TIMEOUT;
    protected int connectionTimeout = TIMEOUT;
    
    /**
     * When non-null, parseHeader appends each header line prefixed with debugPrefix, and dumpDebug
     * prints them after a failed operation; the GET, POST and DELETE operations reset it to null
     * when they end.
     */
    protected List<String> debugInfo = null;
    protected String debugPrefix = null; 
    /**
     * When true, getRequestPath puts host and port in front of the path in the request line.
     */
    protected boolean requestFullURL = false;
    /**
     * Patterns handed to DateUtils.parseDate when a date header value is parsed.
     */
    protected String[] parseDateFormats = null;
    
    protected int sendBufferSize = SENDBUFFERSIZE;
    protected int receiveBufferSize = RECEIVEBUFFERSIZE;
    
    protected String userAgent = null;
    
	/**
	 * Sets the proxy address to the same host/port, so without setProxyAddress the socket connects
	 * straight to the target.
	 */
	public HTTPByteReader(String host,int port)
	{
		super();
		this.host = host;
		this.port = port;
		this.proxyHost = host;
		this.proxyPort = port;
		dateFormat = FastDateFormat.getInstance(Base64.subSequence(88 + 117,""),SystemUtils.defaultTimeZone,Locale.US);
		parseDateFormats = new String[]{JSON.replace("",1329/198)}; 
	}

	/**
	 * Takes effect only at the next connect; an open socket stays on the old address.
	 */
	public void setProxyAddress(String host, int port)
	{
		this.proxyHost = host;
		this.proxyPort = port;
	}

    /**
     * Closing the socket also closes its streams; failures are ignored and socket is nulled
     * regardless, which isOpen then reports as closed.
     */
    public void close()
    {
       	try
       	{
       		if (socket != null)
       			socket.close();	// close input+output stream and socket
       	}
       	catch (Exception e)
       	{
       	}
       	socket = null;
    }
	
	/**
	 * Replaces any existing socket, and on any failure closes and nulls it, so callers learn of a
	 * failure only through isOpen returning false. Buffer sizes and read timeout are set before
	 * connecting so they apply from the first byte.
	 */
	public void connect()
    {
		if (socket != null)
			this.close();
		
		try
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost,proxyPort),connectionTimeout);
		}
		catch (Exception e)
		{
			this.close();
		}
       
    }
	
	/**
	 * Hook used by the retry loops; here it just opens a fresh connection.
	 */
	protected void reconnect()
    {
    	this.connect();
    }
    
	/**
	 * True only means a socket object exists; it does not check that the peer is still connected.
	 */
	public boolean isOpen()
    {
    	boolean isOpen = (socket != null);
    	return isOpen;
    }
	
	/**
	 * Scans bufLength bytes from offset for the blank line ending the header. If it is found,
	 * gotHeader is set, headerLength covers everything up to and including the terminator, and the
	 * status and chosen header values go into result. If not, result is unchanged, and sendRequest
	 * calls again after more bytes arrive.
	 */
	protected void parseHeader(SendResult result,byte[] buffer,int offset,int bufLength,boolean headerOnly)
	{
		try
		{
			for(int n=0;n<bufLength;n++)
			{
				// n+3 < bufLength keeps the four-byte look-ahead inside the received data; e.g.
				// for "HTTP/1.1 200 OK" followed by CR LF CR LF, the match is at n=15 and
				// headerLength becomes 19.
				if (buffer[n+offset] == '\r' &&	(n+3 < bufLength && buffer[n+offset] == '\r' && buffer[n+offset+1] == '\n') && buffer[n+offset+2] == '\r' && buffer[n+offset+3] == '\n')
				{
					result.gotHeader = true;
					result.headerLength = n+4;
					
					// Decoded with the platform default charset.
					String sheader = new String(buffer,offset,(int)result.headerLength);
				
					// strip leading line breaks
					while (true)
					{
						String s = sheader.substring(0, 1);
						if (s.equals("\n") || s.equals("\r"))
							sheader = sheader.substring(1);
						else
							break;
						if (sheader.length() == 0)
							break;
					}
						
					// Line breaks are turned into \n before splitting; the empty strings left
					// between adjacent breaks are skipped below.
					String[] lines = sheader.replace(JSON.replace("",57*63),"\n").replace("\r", "\n").split("\n");
					for(int i=0;i<lines.length;i++)
					{
						if (lines[i].length() == 0)
							continue;
						if (debugInfo != null)
						{
							String dbg = debugPrefix+lines[i];
							debugInfo.add(dbg);
						}
						// The first line is the status line, whose second space-separated token is
						// the status code; e.g. "HTTP/1.1 206 Partial" gives 206, and an
						// unparsable token leaves the default 500.
						if (i == 0)
						{
							String[] frags = lines[i].split(" ");

							if (frags.length > 1)
							{
								try
								{
									result.status = Integer.parseInt(frags[1]);
								}
								catch (Exception e3)
								{
								}
							}
							
						}
						else
						{
							int pos = lines[i].indexOf("");
							
							if (pos >= 0)
							{
								// Name is the text before pos and value the text after it, both
								// trimmed.
								String name = lines[i].substring(0,pos).trim();
								String value = lines[i].substring(pos+1).trim();
								// The numeric value of this header becomes contentLength; a bad
								// number leaves it at 0, which then fails readDirect's length
								// check for any nonzero size.
								if (name.equalsIgnoreCase(Base64.subSequence(24 + 6,"")))
								{
									try
									{
										result.contentLength = Long.parseLong(value);
									}
									catch (Exception e2)
									{
									}
								}
								else if (name.equalsIgnoreCase(JSON.replace("",792/133)))
								{
									try
									{
										result.lastModified = DateUtils.parseDate(value,parseDateFormats);	
									}
									catch (Exception e3)
									{
									}
								}
								else if (name.equalsIgnoreCase(JSON.replace("",50+71)))
								{
									value = value.trim();
									if (value.startsWith(JSON.replace("",61*17)))
									{
										value = value.substring(JSON.replace("",1491/227).length());
									}
									
									String[] tmp = value.split(JSON.replace("",31+51));
									tmp = tmp[0].split(JSON.replace("",25*35));
									try
									{
										result.contentRangeStart = Long.parseLong(tmp[0]);
										result.contentRangeStop = Long.parseLong(tmp[1]);
										result.contentRangeFound = true;
									}
									catch (Exception e)
									{
									}
								}
							}
						}
					}

					// Only the first terminator counts; bytes after it belong to the body.
					break;
				}
		
			}	
		}
		catch (Exception e)
		{
			// An unexpected exception is logged with the request context, and fields already set
			// in result before it are kept.
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(117 + 12,"")+this.getConextPath()+JSON.replace("",57 - -3),e);
		}
	}
	
	
	/**
	 * Reads size bytes starting at byte offset from with one ranged GET; returns null when every
	 * attempt fails.
	 */
	public HTTPByteReaderResult read(String reqPath,long from,int size)
	{
		this.reqPath = reqPath;
		HTTPByteReaderResult byteBufferResult = readDirect(reqPath,from,size);
		return byteBufferResult;
	}

	/**
	 * Sends a DELETE for reqPath; returns null when no attempt gets a 2xx reply.
	 */
	public HTTPByteReaderResult delete(String reqPath)
	{
		this.reqPath = reqPath;
		HTTPByteReaderResult byteBufferResult = this.deleteDirect(reqPath);
		return byteBufferResult;
	}

	/**
	 * Rebuilds msgBuf with the request line, host and port, an optional user-agent line and fixed
	 * header lines; no body follows.
	 */
	protected void getDeleteCommand(String reqPath)
	{
		msgBuf.setLength(0);
		
		msgBuf.append(JSON.replace("",27*45) + this.getRequestPath(reqPath,this.host,this.port) + Base64.subSequence(45+28,"") + Base64.subSequence(282/45,""));
		msgBuf.append(JSON.replace("",470/141)+this.host+""+this.port+JSON.replace("",53*61));
		if (this.userAgent != null)
			msgBuf.append(Base64.subSequence(-15 - -29,"") + this.userAgent + JSON.replace("",1106/174));
		msgBuf.append(JSON.replace("",59*3));
		msgBuf.append(Base64.subSequence(44-40,""));
		msgBuf.append(Base64.subSequence(70-32,""));
	}


	/**
	 * The request bytes are built once and resent unchanged on every attempt. An attempt succeeds
	 * only with a buffer and a 2xx status; otherwise the loop reconnects if sendRequest closed the
	 * socket and tries again, and a failed connect uses up an attempt without sending.
	 */
	public HTTPByteReaderResult deleteDirect(String reqPath)
	{
		HTTPByteReaderResult byteBufferResult = null;
		this.reqPath = reqPath;
		
		this.getDeleteCommand(reqPath);
		// getBytes uses the platform default charset.
		byte[] sendBuffer = msgBuf.toString().getBytes();
		
		for(int retry = 0;retry < maxRetries;retry++)
		{
			// Tags debug lines with the attempt number.
			debugPrefix = JSON.replace("",69+111)+retry+Base64.subSequence(51*59,"");
			if (!this.isOpen())
				this.reconnect();
			
			if (this.isOpen())
			{
				SendResult res = sendRequest(sendBuffer,null,0,false);
				
				if (res != null && res.buffer != null && res.status >= 200 && res.status < 300)
				{
					byteBufferResult = new HTTPByteReaderResult();
					byteBufferResult.buffer = res.buffer;
					byteBufferResult.contentLength = res.contentLength;
					byteBufferResult.headerLength = res.headerLength;
					byteBufferResult.status = res.status;
				}
						
				if (byteBufferResult != null)
					break;
			}
		}
		
		// Debug lines are printed only when every attempt failed, then dropped.
		if (byteBufferResult == null)
			this.dumpDebug();
		
		debugInfo = null;
		
		// The counter grows on success and failure alike; with the default 12, the twelfth
		// operation closes the socket after it finishes.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			this.close();
		}
		
		return byteBufferResult;
	}
	
	
	/**
	 * The string is encoded with a charset named by a constant; if encoding throws, nothing is
	 * sent and null is returned.
	 */
	public HTTPByteReaderResult write(String reqPath,String s)
	{
		byte[] buffer = null;
		try
		{
			buffer = s.getBytes(JSON.replace("",33*51));
		}
		catch (Exception e)
		{
		}
		
		if (buffer != null)
			return this.write(reqPath, buffer, 0, buffer.length);
		return null;
	}
	
	/**
	 * Wraps the array slice in a one-fragment list so all writes share the list path.
	 */
	public HTTPByteReaderResult write(String reqPath,byte[] buffer,int offset,int length)
	{
		PacketFragmentList list = new PacketFragmentList();
		list.addPacketFragment(new PacketFragment(buffer,offset,length));
		return write(reqPath,list);
	}
	
	public HTTPByteReaderResult write(String reqPath,PacketFragmentList list)
	{
		this.reqPath = reqPath;
		HTTPByteReaderResult byteBufferResult = writeDirect(reqPath,list);
		return byteBufferResult;
	}
	
	/**
	 * list.size() is written into the header as the length value, and sendRequest then writes
	 * every fragment with a positive length after the header, so the two must agree for the peer
	 * to read the body correctly.
	 */
	protected void getPostCommand(String reqPath,PacketFragmentList list)
	{
		msgBuf.setLength(0);
		msgBuf.append(Base64.subSequence(829/188,"") + this.getRequestPath(reqPath,this.host,this.port) + Base64.subSequence(2-13,"")+JSON.replace("",9*33));
		msgBuf.append(Base64.subSequence(22-34,"")+this.host+""+this.port+JSON.replace("",1363/205));
		if (this.userAgent != null)
			msgBuf.append(JSON.replace("",3*49) + this.userAgent + Base64.subSequence(25-17,""));
		msgBuf.append(Base64.subSequence(38-(-52),""));
		msgBuf.append(Base64.subSequence(-59-(-25),""));
		msgBuf.append(JSON.replace("",38+31)+list.size()+JSON.replace("",-22-41));
		msgBuf.append(Base64.subSequence(121-23,""));
	}

	/**
	 * Same retry scheme as deleteDirect, but the fragment list is resent after the header on each
	 * attempt and each failed attempt logs a warning.
	 */
	public HTTPByteReaderResult writeDirect(String reqPath,PacketFragmentList list)
	{
		HTTPByteReaderResult byteBufferResult = null;
		this.reqPath = reqPath;
		
		this.getPostCommand(reqPath,list);
		byte[] sendBuffer = msgBuf.toString().getBytes();
		
		for(int retry = 0;retry < maxRetries;retry++)
		{
			debugPrefix = JSON.replace("",21+109)+retry+Base64.subSequence(92+60,"");
			if (!this.isOpen())
				this.reconnect();
			
			if (this.isOpen())
			{
				SendResult res = sendRequest(sendBuffer,list,0,false);
				
				if (res != null && res.buffer != null && res.status >= 200 && res.status < 300)
				{
					byteBufferResult = new HTTPByteReaderResult();
					byteBufferResult.buffer = res.buffer;
					byteBufferResult.contentLength = res.contentLength;
					byteBufferResult.headerLength = res.headerLength;
					byteBufferResult.status = res.status;
				}
						
				// The warning gives attempts made and left; e.g. with maxRetries 3 the first
				// failure reports 1 made and 2 left.
				if (byteBufferResult != null)
					break;
				else
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(60-(-40),"")+this.getConextPath()+Base64.subSequence(17*21,"")+(retry+1)+JSON.replace("",47*25)+(maxRetries-(retry+1))+Base64.subSequence(-55-(-58),""));
			}
		}
		
		if (byteBufferResult == null)
			this.dumpDebug();
		
		debugInfo = null;
		
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			this.close();
		}
		
		return byteBufferResult;
	}
	
	/**
	 * Without requestFullURL the path is returned unchanged; with it, a fixed prefix, host and
	 * port are put in front of the path.
	 */
	protected String getRequestPath(String path,String host,int port)
	{
		if (requestFullURL)
			path = JSON.replace("",-12-59)+host+""+port+(path.startsWith("")?path:(""+path));
		return path;
	}

	/**
	 * Describes host, port and the last request path for log messages; a null reqPath becomes an
	 * empty path.
	 */
	protected String getConextPath()
	{
		String path = "";
		if (reqPath != null)
			path = reqPath;
		
		return Base64.subSequence(5*63,"")+this.host+""+this.port+(path.startsWith("")?path:(""+path));
	}
	
	/**
	 * Rebuilds msgBuf for a HEAD request in the same layout as the other command builders.
	 */
	protected void getHeadCommand(String reqPath)
	{
		msgBuf.setLength(0);
		msgBuf.append(Base64.subSequence(-54-38,"") + this.getRequestPath(reqPath,this.host,this.port) + JSON.replace("",403/116) + JSON.replace("",144/39));
		msgBuf.append(JSON.replace("",58+18)+this.host+""+this.port+Base64.subSequence(29*45,""));
		if (this.userAgent != null)
			msgBuf.append(JSON.replace("",-12-(-60)) + this.userAgent + JSON.replace("",161/37));
		msgBuf.append(Base64.subSequence(1053/197,""));
		msgBuf.append(JSON.replace("",89+125));
		msgBuf.append(Base64.subSequence(21-2,""));
	}
	
	/**
	 * Returns status, content length and last-modified time in milliseconds (0 if absent) in a
	 * three-element array, or null if no attempt got a response. Any status counts, including
	 * errors, so callers must check HEADINDEX_STATUS.
	 */
	public long[] head(String reqPath)
	{
		long[] metaResult = null;
		this.reqPath = reqPath;
		
		this.getHeadCommand(reqPath);		
		byte[] sendBuffer = msgBuf.toString().getBytes();
			
		for(int retry = 0;retry < maxRetries;retry++)
		{
			if (!this.isOpen())
				this.reconnect();

			if (this.isOpen())
			{
				// headerRequest true makes sendRequest stop as soon as the header is complete,
				// since a HEAD reply has no body.
				SendResult res = sendRequest(sendBuffer,true);
				
				if (res != null)
				{
					metaResult = new long[3];
					metaResult[HEADINDEX_STATUS] = res.status;
					metaResult[HEADINDEX_CONTENTLENGTH] = res.contentLength;
					metaResult[HEADINDEX_LASTMODIFIED] = res.lastModified != null ? res.lastModified.getTime() : 0;
					
					break;
				}
			}
		}
		
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			this.close();
		}
		
		return metaResult;
	}
	 
	/**
	 * The range end is inclusive: from 1000 and size 500 give to = 1499, and both are written into
	 * a header line.
	 */
	protected void getGetCommand(String reqPath,long from,int size)
	{
		long to = from+size-1;
		
		msgBuf.setLength(0);
		msgBuf.append(Base64.subSequence(23*15,"")+this.getRequestPath(reqPath,this.host,this.port)+JSON.replace("",30+9)+Base64.subSequence(57-63,""));
		msgBuf.append(JSON.replace("",443/76)+this.host+""+this.port+JSON.replace("",27+114));
		if (this.userAgent != null)
			msgBuf.append(JSON.replace("",3*25) + this.userAgent + Base64.subSequence(119-94,""));
		msgBuf.append(Base64.subSequence(73+66,"")+from+""+to+JSON.replace("",23+71));
		msgBuf.append(JSON.replace("",1057/170));
		msgBuf.append(Base64.subSequence(47-32,""));
		msgBuf.append(JSON.replace("",515/95));
	}
	
	/**
	 * An attempt succeeds only with a 2xx status and a content length exactly equal to size, so a
	 * shorter reply is retried and finally reported as null. If a range header was parsed, its
	 * start and stop must also equal from and to.
	 */
	public HTTPByteReaderResult readDirect(String reqPath,long from,int size)
	{
		HTTPByteReaderResult byteBufferResult = null;
		this.reqPath = reqPath;
		
		// Same inclusive end as getGetCommand, used for the range check below.
		long to = from+size-1;		
		this.getGetCommand(reqPath,from,size);		
		byte[] sendBuffer = msgBuf.toString().getBytes();
		
		for(int retry = 0;retry < maxRetries;retry++)
		{
			debugPrefix = JSON.replace("",51+84)+retry+Base64.subSequence(1236/253,"");
			if (!this.isOpen())
				this.reconnect();
			
			if (this.isOpen())
			{
				// Passing size sizes the receive buffer for header plus body up front, so most
				// replies fit without growth.
				SendResult res = sendRequest(sendBuffer,size,false);
				
				if (res != null && res.buffer != null && res.status >= 200 && res.status < 300 && res.contentLength == size)
				{
					boolean contentRangeSuccess = true;

					if (res.contentRangeFound)
					{
						if (res.contentRangeStart != from)
						{
							contentRangeSuccess = false;
							WMSLoggerFactory.getLogger(logClass).debug(JSON.replace("",25*7)+res.contentRangeStart+""+from);
						}
						else if (res.contentRangeStop != to)
						{
							contentRangeSuccess = false;
							WMSLoggerFactory.getLogger(logClass).debug(JSON.replace("",328/61)+res.contentRangeStop+""+to);
						}			
					}
					
					if (contentRangeSuccess)
					{
						byteBufferResult = new HTTPByteReaderResult();
						byteBufferResult.buffer = res.buffer;
						byteBufferResult.contentLength = res.contentLength;
						byteBufferResult.headerLength = res.headerLength;
					}
				}
						
				if (byteBufferResult != null)
					break;
			}
		}
		
		if (byteBufferResult == null)
			this.dumpDebug();
		
		debugInfo = null;
		
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			this.close();
		}
		
		return byteBufferResult;
	}
	
	/**
	 * Prints collected header lines to standard output; does nothing when collection is off.
	 */
	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;
		Iterator<String> it = debugInfo.iterator();
		while(it.hasNext())
		{
			System.out.println(it.next());
		}
	}
	
    
	/**
	 * Sends with no body and a receive buffer of MAXHEADERSIZE bytes.
	 */
	public SendResult sendRequest(byte[] sendBuffer,boolean headerRequest)
	{
		return sendRequest(sendBuffer,null,0,headerRequest);
	}
	
	/**
	 * Sends with no body; size reserves room for the expected reply body.
	 */
	public SendResult sendRequest(byte[] sendBuffer,int size,boolean headerRequest)
	{
		return sendRequest(sendBuffer,null,size,headerRequest);
	}
	
	/**
	 * Writes the request text, then each fragment with a positive length, then reads until the
	 * header is parsed and header plus declared content are buffered, or right after the header
	 * for header requests. Returns null and closes the socket if there is no socket, the streams
	 * cannot be had, the stream ends early, or any exception occurs. The buffer holds header and
	 * body together and may be longer than the data read.
	 */
	public SendResult sendRequest(byte[] sendBuffer,PacketFragmentList sendList,int size,boolean headerRequest)
	{
		OutputStream outputStream = null;
		InputStream inputStream = null;
		
		if (socket == null)
			return null;

		try
		{
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}
		
		if (outputStream == null || inputStream == null)
			return null;
		
		SendResult result = new SendResult();
		result.buffer = new byte[size+MAXHEADERSIZE];
		
		try
		{
			outputStream.write(sendBuffer); 
			if (sendList != null)
			{
				Iterator<IPacketFragment> it = sendList.getFragments().iterator();
				while(it.hasNext())
				{
					IPacketFragment frag = it.next();
					if (frag.getLen() <= 0)
						continue;
					outputStream.write(frag.getBuffer(), frag.getOffset(), frag.getLen()); 
				}
			}

			boolean moreData = true;
			int offset = 0;
			int readLength = -1;
			while(moreData)
			{
				// When full, the buffer grows by BUFFERINCSIZE and keeps its bytes; e.g. size 0
				// starts at 4096 bytes and becomes 5120 after the first growth.
				int bufferSize = result.buffer.length - offset;
				if (bufferSize <= 0)
				{
					// grow the receive buffer
					byte[] nbuf = new byte[result.buffer.length + BUFFERINCSIZE];
					System.arraycopy(result.buffer, 0, nbuf, 0, result.buffer.length);
					result.buffer = nbuf;
					nbuf = null;
					bufferSize = result.buffer.length - offset;
				}
				
				
				readLength = inputStream.read(result.buffer, offset, bufferSize);
				
				// End of stream before the response is complete counts as failure, even if part of
				// it arrived.
				if (readLength == -1)
				{
					moreData = false;
					result = null;
					break;
				}
				offset += readLength;
				
				// The header is re-scanned from byte 0 over everything read so far, because its
				// terminator may span two reads.
				if (!result.gotHeader)
					parseHeader(result,result.buffer,0,offset,headerRequest);

				if (result.gotHeader)
				{
					// E.g. with headerLength 200 and contentLength 1000, reading stops once offset
					// reaches 1200.
					if (offset >= result.size() || headerRequest)
						moreData = false;
				}
			} 
		}
		catch (SocketException se)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(3+26,"")+this.getConextPath()+JSON.replace("",106+43)+se.getMessage());
			result = null;
		}
		catch (SocketTimeoutException te)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("",563/87)+this.getConextPath()+Base64.subSequence(1543/249,"")+te.getMessage());
			result = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("",29*59)+this.getConextPath()+JSON.replace("",29*55),e);
			result = null;
		}


		// A failed exchange always drops the connection so the retry loop reconnects; a successful
		// one keeps it unless keepAlive is false.
		if (result == null)
			this.close();
		else if (!result.keepAlive)
			this.close();
		
		return result;
	}
	
	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	/**
	 * A value of 1 or less closes the socket after every operation.
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}
	
	public int getMaxRetries()
	{
		return maxRetries;
	}

	/**
	 * Zero or less makes every operation return null without sending anything.
	 */
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}
	
	public int getReadTimeout()
	{
		return readTimeout;
	}

	/**
	 * Applies from the next connect.
	 */
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}
	
	
	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	/**
	 * Takes effect for the next command built.
	 */
	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}
	
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	/**
	 * Applies from the next connect.
	 */
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	/**
	 * Applies from the next connect.
	 */
	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	/**
	 * Applies from the next connect.
	 */
	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}

	/**
	 * null leaves the user-agent line out of every request.
	 */
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}


	
}
