/*
 * Produces session description (SDP) text for an RTP media caster from one of four sources, picked
 * by the resolved stream name: text built from a URI's host, port and query, an RTSP exchange run
 * by a worker object, an HTTP download, or a file under the application's stream storage path.
 * getSessionDescriptionData wraps the text in an RTPSessionDescriptionData together with stream
 * and RTSP contexts. Those contexts are loaded first from the caster's properties and then, when
 * the resolved name parses as JSON, from that JSON. The provider remembers the last HTTP URL with
 * a CRC32 of its bytes, or the last file's path, modification time and length, and doIdle polls
 * these and calls forceReset on the caster when they change or disappear. That state and the RTSP
 * worker are shared under one lock, and sessionStop clears it; init must run first for the caster
 * properties to be applied.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStreamContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/** Max SDP file size allowed */
	public static final long MAXSDPFILESIZE = 25600;
	
	/** Default timeout waiting for RTSP server to provide SDP data */
	public static final int DEFAULT_RTSPSESSIONTIMEOUT = 8000;
	
	/** Default timeout waiting for RTSP connection */
	public static final int DEFAULT_RTSPCONNECTIONTIMEOUT = 8000;

	/**
	 * At most one worker is held: a new request closes and replaces the old one, and a failed
	 * connect or sessionStop closes it and sets this to null; every access is under lock.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	/**
	 * Guards the worker and all URL-check and file-check fields, which are read and written by
	 * caller threads, doIdle and background SDPHTTPCheck runs.
	 */
	private Object lock = new Object();

	private int rtspSessionTimeout = DEFAULT_RTSPSESSIONTIMEOUT;
	private int rtspConnectionTimeout = DEFAULT_RTSPCONNECTIONTIMEOUT;
	/**
	 * Milliseconds between file checks in doIdle; the default 0 disables file polling because
	 * doIdle requires a positive value.
	 */
	private int idleTimeout = 0;
	/**
	 * Milliseconds between HTTP rechecks; 0 disables them, so a changed remote SDP is then never
	 * noticed.
	 */
	private int checkInterval = 0;
	
	private long lastCheckTime = -1;
	private String sdpUrl = null;
	/**
	 * CRC32 of the bytes from the last successful HTTP fetch; handed to each SDPHTTPCheck as the
	 * baseline to compare against.
	 */
	private Checksum sdpChecksum = null;
	/**
	 * Ensures only one background HTTP check is in flight; set by doIdle when it schedules a check
	 * and cleared by the check when it ends.
	 */
	private boolean checkInProgress = false;
	/**
	 * Set by a background check that saw different bytes, and acted on by the next doIdle call.
	 */
	private boolean sdpChanged = false;
	
	/**
	 * Non-null only after a successful file read; doIdle compares the file's current time and
	 * length with the two fields below.
	 */
	private String filePath = null;
	private long lastIdleCheckTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;

	private MediaCaster mediaCaster = null;
	
	public RTPSessionDescriptionDataProviderBasic()
	{
	}
	
	/**
	 * Background task that downloads the SDP URL again and compares its CRC32 with the checksum
	 * taken when the session description was first fetched.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum expectedChecksum = null;
		
		public SDPHTTPCheck(String url, Checksum expectedChecksum)
		{
			this.url = url;
			this.expectedChecksum = expectedChecksum;
		}
		
		@Override
		public void run()
		{
			boolean changeDetected = false;
			
			try
			{
				byte[] sdpBytes = HTTPUtils.HTTPRequestToByteArray(url, JSON.replace("", 57 - -43), null, null, null, MAXSDPFILESIZE);
				if (sdpBytes != null)
				{
					Checksum sdpChecksum = new CRC32();
					sdpChecksum.update(sdpBytes,0,sdpBytes.length);
					
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.replace("", 56 + 94)+url+Base64.subSequence(1247 / 181, "")+sdpChecksum.getValue()+""+expectedChecksum.getValue());

					// Only a differing CRC counts as a change; a null response or an exception
					// leaves changeDetected false, so an unreachable URL never triggers a reset by
					// itself.
					if (sdpChecksum.getValue() != expectedChecksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.replace("", -64 - -9)+url+Base64.subSequence(555 / 87, "")+sdpChecksum.getValue()+""+expectedChecksum.getValue());
						changeDetected = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence(49 * 63, "")+url+JSON.replace("", -29 - -40));
				}
			}
			catch(Exception e)
			{
				
			}

			// checkInProgress is cleared even after a failure, so doIdle can schedule the next
			// check once checkInterval has passed again.
			synchronized(lock)
			{
				// signal sdp changed
				if (changeDetected)
					sdpChanged = true;
				
				checkInProgress = false;
			}		
		}
	}
	
	@Override
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
		// Each value falls back to its current field value when the property is absent.
		rtspSessionTimeout = mediaCaster.getProperties().getPropertyInt(Base64.subSequence(715 / 175, ""), rtspSessionTimeout);
		rtspConnectionTimeout = mediaCaster.getProperties().getPropertyInt(Base64.subSequence(72 + 119, ""), rtspConnectionTimeout);
		idleTimeout = mediaCaster.getProperties().getPropertyInt(Base64.subSequence(53 - 22, ""), idleTimeout);
		// A second property key is read for the idle timeout with the first result as its default,
		// so the second key wins when both are set; the same applies to checkInterval below.
		idleTimeout = mediaCaster.getProperties().getPropertyInt(JSON.replace("", 202 / 55), idleTimeout);
		checkInterval = mediaCaster.getProperties().getPropertyInt(JSON.replace("", 89 + 20), checkInterval);
		checkInterval = mediaCaster.getProperties().getPropertyInt(JSON.replace("", 45 * 27), checkInterval);

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.replace("", 616 / 93)+rtspSessionTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.subSequence(-66 - 36, "")+rtspConnectionTimeout);
	}
	
	/**
	 * Builds the session description for one stream; the result's text may be null when every
	 * source fails, and its ports-negotiated and single-port flags record which branch produced
	 * it.
	 */
	@Override
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sdpUrl, int errLogDisable, IRTPSessionDescriptionSessionHandler rtpSession, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData rtpSDData = new RTPSessionDescriptionData();

		// initialize with global settings
		RTPStreamContext rtpStreamContext = new RTPStreamContext();
		RTPSessionDescriptionDataProviderBasicRTSPContext rtspContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();
		
		String sdpData = null;
		boolean portsNegotiated = false;
		boolean singleSocket = false;

		boolean isJSON = false;
		JSON json = null;
		byte[] sdpFileBytes = null;

		// Caster properties are loaded before any JSON settings, so values in the JSON stream
		// definition override them.
		if (this.mediaCaster != null)
		{
			rtpStreamContext.loadSettings(this.mediaCaster.getProperties());
			rtspContext.loadSettings(this.mediaCaster.getProperties());
		}
		
		rtpSDData.setRTPStreamContext(rtpStreamContext);
		rtpSDData.setRTPProviderContext(rtspContext);
		
		// resolve alias if necessary
		String resolvedSDPURI = ((ApplicationInstance)appInstance).internalResolveStreamAlias(sdpUrl, mediaCaster);
		// The alias is resolved through the concrete ApplicationInstance, so appInstance must be
		// that class or the cast throws ClassCastException.
		if (resolvedSDPURI != null && resolvedSDPURI.length() > 0)
		{
			String sdpFile = resolvedSDPURI;
			if (resolvedSDPURI.trim().startsWith(""))
			{
				try
				{
					String jsonStr = resolvedSDPURI;
					json = new JSON(jsonStr);
					// When the JSON carries no URI the original string is kept and treated as a
					// plain name; a parse failure sets the name to null, so no source is tried and
					// the text stays null.
					resolvedSDPURI = RTPStreamContext.getURI(json);
					if (resolvedSDPURI != null)
						isJSON = true;
					else
						resolvedSDPURI = sdpFile;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.subSequence(-29 - 52, "")+e.toString()+" "+resolvedSDPURI,e);
					resolvedSDPURI = null;
				}
			}
		}
			
		if (isJSON)
		{
			rtpStreamContext.loadSettings(json);
			rtspContext.loadSettings(json);
		}

		// The context's timeouts, defaulting to the current fields, are written back into the
		// fields, so they carry over into later calls and into doIdle-driven behaviour.
		this.rtspSessionTimeout = rtspContext.rtspSessionTimeout.get(this.rtspSessionTimeout);
		this.rtspConnectionTimeout = rtspContext.rtspConnectionTimeout.get(this.rtspConnectionTimeout);

		if (resolvedSDPURI != null)
		{
			// Local branch: no remote SDP exists, so the text is synthesized from the URI and the
			// stream is marked single-socket.
			if (resolvedSDPURI.indexOf(Base64.subSequence(127 - 16, "")) >= 0)
			{
				singleSocket = true;
				
				if (errLogDisable == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.replace("", 1012 / 220)+appInstance.getContextStr()+JSON.replace("", 63 * 47)+resolvedSDPURI);

				String streamID = resolvedSDPURI;
				String host = null;
				String query = null;
				int port = -1;
				
				try
				{
					// A malformed URI is logged and leaves host null, which leads to the warning
					// branch and a null description.
					URI uri = new URI(streamID);
					if (uri != null)
					{
						host = uri.getHost();
						port = uri.getPort();
						query = uri.getQuery();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.replace("", 39 * 63),e);
				}
				
				
				if (host != null)
				{
					// sdpData is still null at this point, so the generated text always starts
					// empty.
					sdpData = sdpData != null?sdpData:"";
					
					// The session id comes from a clock-seeded Random and fills both id fields of
					// the origin line.
					int sessionId = new Random(System.currentTimeMillis()).nextInt();
					sdpData += Base64.subSequence(1129 / 167, "");
					sdpData += JSON.replace("", 59 - 36)+sessionId+" "+sessionId+Base64.subSequence(41 * 3, "");
					sdpData += Base64.subSequence(1233 / 237, "");
					sdpData += Base64.subSequence(39 * 61, "");
					sdpData += JSON.replace("", -8 - 3);
					sdpData += JSON.replace("", 123 + 73)+host+"\n";
					sdpData += JSON.replace("", 51 * 35)+port+Base64.subSequence(45 + 111, "");
					sdpData += JSON.replace("", -58 - -33);
					sdpData += Base64.subSequence(63 * 15, "");
					
					// parse query into param/value pairs
					String audioPID = null;
					String audioLanguageCode = null;
					String videoPID = null;
					String programPID = null;
					int audioBitrate = -1;
					int videoBitrate = -1;
					
					if (query != null)
					{
						// Query pairs are trimmed, empty ones skipped and names matched
						// case-insensitively; a pair without a value, or a bitrate that fails to
						// parse, leaves the setting unset or at -1.
						String[] qparams = query.split(Base64.subSequence(43 * 33, ""));
						for(int i=0; i<qparams.length; i++)
						{
							qparams[i] = qparams[i].trim();
							if (qparams[i].length() > 0)
							{
								String qparam = qparams[i];
								String qvalue = null;
								int eqpos = qparams[i].indexOf("");
								if (eqpos >= 0)
								{
									qparam = qparams[i].substring(0, eqpos).trim();
									qvalue = qparams[i].substring(eqpos+1).trim();
								}
								
								if (qparam.equalsIgnoreCase(Base64.subSequence(27 * 61, "")))
									audioPID = qvalue;
								else if (qparam.equalsIgnoreCase(JSON.replace("", -60 - 20)))
									videoPID = qvalue;
								else if (qparam.equalsIgnoreCase(Base64.subSequence(25 * 41, "")))
									programPID = qvalue;
								else if (qparam.equalsIgnoreCase(Base64.subSequence(27 * 21, "")))
									audioLanguageCode = qvalue;
								else if (qparam.equalsIgnoreCase(JSON.replace("", 74 - 19)))
								{
									try
									{
										audioBitrate = Integer.parseInt(qvalue);
									}
									catch(Exception e){}
								}
								else if (qparam.equalsIgnoreCase(JSON.replace("", 3 + 8)))
								{
									try
									{
										videoBitrate = Integer.parseInt(qvalue);
									}
									catch(Exception e){}
								}
							}
						}
					}
					
					RTPDePacketizerMPEGTSContext mpegtsCtx = rtpSDData.getRTPStreamContext().getDePacketizerMPEGTSContext();
					// With JSON, non-default PID, program and language filters from the JSON
					// replace query values, and bitrates use the query value as the default; for
					// example, query bitrate 128000 and no JSON bitrate gives 128000. Without
					// JSON, the query values are pushed into the MPEG-TS context instead.
					if (isJSON)
					{
						mpegtsCtx.loadSettings(json);

						if (mpegtsCtx.audioPIDFilter.get(-1) != -1)
							audioPID = mpegtsCtx.audioPIDFilter.get(-1).toString();
						if (mpegtsCtx.videoPIDFilter.get(-1) != -1)
							videoPID = mpegtsCtx.videoPIDFilter.get(-1).toString();
						if (mpegtsCtx.programIDFilter.get(-1) != -1)
							programPID = mpegtsCtx.programIDFilter.get(-1).toString();
						if (mpegtsCtx.audioLanguageFilter.get(null) != null)
							audioLanguageCode = mpegtsCtx.audioLanguageFilter.get(null);
						
						audioBitrate = mpegtsCtx.audioBitrate.get(audioBitrate);
						videoBitrate = mpegtsCtx.videoBitrate.get(videoBitrate);

						rtspSessionTimeout = rtspContext.rtspSessionTimeout.get(rtspSessionTimeout);
						rtspConnectionTimeout = rtspContext.rtspConnectionTimeout.get(rtspConnectionTimeout);
					}
					else
					{
						if (audioPID != null)
							mpegtsCtx.audioPIDFilter.set(MediaCasterStreamContext.getInt(audioPID));
						if (videoPID != null)
							mpegtsCtx.videoPIDFilter.set(MediaCasterStreamContext.getInt(videoPID));
						if (programPID != null)
							mpegtsCtx.programIDFilter.set(MediaCasterStreamContext.getInt(programPID));
						if (audioLanguageCode != null)
							mpegtsCtx.audioLanguageFilter.set(audioLanguageCode);
						if (audioBitrate > 0)
							mpegtsCtx.audioBitrate.set(audioBitrate);
						if (videoBitrate > 0)
							mpegtsCtx.videoBitrate.set(videoBitrate);
					}
					
					// Attribute lines are appended only for values that are present, and bitrates
					// only when positive, so the default -1 never appears in the text.
					if (audioPID != null)
						sdpData += JSON.replace("", 91 - 34)+audioPID+"\n";
					if (videoPID != null)
						sdpData += JSON.replace("", 760 / 184)+videoPID+"\n";
					if (programPID != null)
						sdpData += Base64.subSequence(45 * 57, "")+programPID+"\n";
					if (audioLanguageCode != null)
						sdpData += Base64.subSequence(65 + 114, "")+audioLanguageCode+"\n";
					if (audioBitrate > 0)
						sdpData += Base64.subSequence(520 / 122, "")+audioBitrate+"\n";
					if (videoBitrate > 0)
						sdpData += JSON.replace("", 34 + 108)+videoBitrate+"\n";
				}
				else
				{
					if (errLogDisable == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.subSequence(61 * 17, "")+resolvedSDPURI);
				}
			}
			else if (resolvedSDPURI.indexOf(JSON.replace("", 21 * 31)) >= 0)
			{
				// RTSP branch: the ports come from the RTSP exchange rather than from local
				// settings.
				portsNegotiated = true;

				String rtspUrl = resolvedSDPURI;
				boolean connected = false;
				
				// The previous worker is closed before a new one is created, so a repeated request
				// never leaves two connections open.
				synchronized(lock)
				{
					if (rtspWorker != null)
						rtspWorker.close();

					rtspWorker = null;
					
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance, rtpSDData.getRTPProviderContext());
					connected = rtspWorker.doConnect(rtspUrl, rtspConnectionTimeout);
				}

				if (connected)
				{
					// wait for SDP response
					long currentTime = System.currentTimeMillis();
					// Polls every 250 ms until the worker has SDP text or rtspSessionTimeout
					// elapses; with the default 8000 ms that is about 32 polls. A timeout or an
					// interrupted sleep leaves sdpData null, and the worker is kept.
					while(true)
					{
						String rtspSdpData = null;
						synchronized(lock)
						{
							rtspSdpData = rtspWorker.getSDPData();
						}
						
						if (rtspSdpData != null)
						{
							sdpData = rtspSdpData;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence(5 * 35, "")+appInstance.getContextStr()+JSON.replace("", 113 + 44));
							break;
						}
						
						if (System.currentTimeMillis() - currentTime > rtspSessionTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.replace("", 45 + 76));
							break;
						}

						try
						{
							Thread.sleep(250);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.subSequence(1034 / 245, ""),e);
							break;
						}
					}
				}
				else
				{
					// A failed connect closes and drops the worker so sessionStart has nothing to
					// forward to.
					if (errLogDisable == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.replace("", 361 / 52)+resolvedSDPURI);
					
					synchronized(lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						
						rtspWorker = null;
					}
				}
			}
			else if (resolvedSDPURI.indexOf(JSON.replace("", 739 / 119)) >= 0)
			{
				String sdpHTTPUrl = resolvedSDPURI;
				if (errLogDisable == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence(18 - -58, "")+appInstance.getContextStr()+JSON.replace("", -15 - 33)+sdpHTTPUrl);

				// Fetched with the same size cap as the background checks so that their CRCs are
				// comparable.
				sdpFileBytes = HTTPUtils.HTTPRequestToByteArray(sdpHTTPUrl, Base64.subSequence(122 + 7, ""), null, null, null, MAXSDPFILESIZE);
				// The URL and its CRC are recorded only on success; on failure sdpUrl stays null
				// and doIdle schedules no rechecks.
				synchronized(lock)
				{
					this.sdpUrl = null;
					if (sdpFileBytes != null)
					{
						this.sdpUrl = resolvedSDPURI;
						sdpChecksum = new CRC32();
						sdpChecksum.update(sdpFileBytes,0,sdpFileBytes.length);
						lastCheckTime = System.currentTimeMillis();
					}
				}
				
				if (sdpFileBytes != null)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.subSequence(43 * 53, "")+sdpFileBytes.length);
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.replace("", -18 - -55));
			}
			else
			{
				// Plain names are treated as files joined to the application's stream storage
				// path.
				String sdpFile = appInstance.getStreamStoragePath()+""+resolvedSDPURI;
				if (errLogDisable == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.replace("", 31 * 53)+appInstance.getContextStr()+JSON.replace("", 530 / 130)+sdpFile.replace("", ""));
	
				File file = new File(sdpFile);
				if (file.exists())
				{
					int fileSize = (int)file.length(); 
					// The length is cast to int before the 2 MB comparison; larger files are
					// logged and skipped, leaving the description null.
					if (fileSize <= (1024*1024*2))
					{
						BufferedInputStream fis = null;
						try
						{
						    ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
						    DataOutputStream dataOutStream = new DataOutputStream(byteOutStream);
						    
						    byte[] buf = new byte[4096];
				
						    fis = new BufferedInputStream(new FileInputStream(file));
						    
						    int nRead = 0;
						    // Copies in 4096-byte chunks until read returns a non-positive count.
						    while ((nRead = fis.read(buf, 0, buf.length)) > 0)
						    {
						    	dataOutStream.write(buf,0,nRead);
						    }
							
						    sdpFileBytes = byteOutStream.toByteArray();
							
							// Recorded only after a full read, so doIdle watches only files that
							// were actually used.
							synchronized(lock)
							{
								filePath = sdpFile;
								fileLastModified = file.lastModified();
								fileLength = file.length();
								lastIdleCheckTime = System.currentTimeMillis();
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.subSequence(103 + 56, "")+sdpFile+JSON.replace("", 63 * 31)+e.toString());
						}
						
						// Closing runs in its own try so the stream is closed even when reading
						// failed.
						try
						{
							if (fis != null)
								fis.close();
							fis = null;
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.subSequence(87 + 58, "")+sdpFile+Base64.subSequence(17 + 92, "")+e.toString());
						}						
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.replace("", 53 * 31)+sdpFile+JSON.replace("", -3 + 24)+fileSize);
					}
				}
				else
				{
					if (errLogDisable == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.subSequence(-1 - -18, "")+sdpFile.replace("", ""));
				}
			}
		}
		
		// Bytes from the HTTP or file branch are decoded with the platform default charset; the
		// local and RTSP branches already produced text.
		if (sdpFileBytes != null)
		{
			try
			{
				sdpData = new String(sdpFileBytes);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.subSequence(571 / 137, "")+resolvedSDPURI+JSON.replace("", 101 + 15)+e.toString());
			}
		}

		// Passed through the overridable filter hook, which may receive null when no source
		// produced text.
		rtpSDData.setSessionDescriptionData(filterSessionDescriptionData(sdpData));
		rtpSDData.setPortsNegotiated(portsNegotiated);
		rtpSDData.setSinglePort(singleSocket);

		return rtpSDData;
	}

	/**
	 * Returns true when the file or HTTP source has changed or vanished; in that case the caster
	 * is force-reset after the lock is released.
	 */
	@Override
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean noItemsRegistered = false;
		
		long currentTime = System.currentTimeMillis();
		synchronized(lock)
		{
			// run file idle check
			if (filePath != null && idleTimeout > 0 && currentTime-lastIdleCheckTime > idleTimeout)
			{
				try
				{
					File file = new File(filePath);
					if (file.exists())
					{
						long curFileLastModified = file.lastModified();
						long curFileLength = file.length();

						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.subSequence(1390 / 247, "")+file.getAbsolutePath()+Base64.subSequence(51 * 31, "")+fileLastModified+""+curFileLastModified+Base64.subSequence(-20 - -41, "")+fileLength+""+curFileLength);
						
						// A different modification time or length counts as a change; clearing
						// filePath stops further checks until a new file is read.
						if (fileLastModified != curFileLastModified || fileLength != curFileLength)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.replace("", -27 - -1)+file.getAbsolutePath()+JSON.replace("", 90 - 17)+fileLastModified+""+curFileLastModified+JSON.replace("", 115 + 46)+fileLength+""+curFileLength);
				
							filePath = null;
							noItemsRegistered = true;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.replace("", 453 / 96)+file.getAbsolutePath()+JSON.replace("", 13 * 49));
						filePath = null;
						noItemsRegistered = true;
					}
				}
				catch(Exception e)
				{
					
				}

				// The check time advances even when the check threw, so a failing file is retried
				// only once per interval.
				lastIdleCheckTime = currentTime;
			}
			
			// run url checks
			if (sdpUrl != null)
			{
				if (sdpChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence(792 / 245, "")+sdpUrl+Base64.subSequence(121 - 48, ""));
					
					sdpUrl = null;
					noItemsRegistered = true;
				}
				else
				{
					if (checkInterval > 0)
					{
						if (currentTime-lastCheckTime > checkInterval)
						{
							// lastCheckTime is set when the check is launched, so the interval
							// counts from the start of each check, not its end.
							if (!checkInProgress)
							{
								checkInProgress = true;
								mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(sdpUrl, sdpChecksum));
								lastCheckTime = currentTime;
							}
						}
					}
				}
			}
			
			// The worker gets its idle call only when no reset is pending this round.
			if (!noItemsRegistered)
			{
				if (rtspWorker != null)
				{
					rtspWorker.doIdle();
				}
			}
		}
		
		// forceReset is called outside the lock, so the lock is not held while the caster resets.
		if (noItemsRegistered)
		{
			mediaCaster.forceReset();
		}

		return noItemsRegistered;
	}

	/**
	 * Pass-through hook that subclasses can override to rewrite SDP text before it is stored.
	 */
	protected String filterSessionDescriptionData(String data)
	{
		return data;
	}
	
	/**
	 * Logs the RTSP request's text only when debug logging is enabled, so toString is not called
	 * otherwise.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest rtspRequest)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.subSequence(514 / 77, "") +rtspRequest.toString());
	}
	
	@Override
	public void sessionStart(RTPSession rtpSession)
	{
		// Forwards to the current RTSP worker only; file, HTTP and local sources need no start
		// action.
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);
		}
	}

	@Override
	public void sessionStop(RTPSession rtpSession)
	{
		// Closes the worker and clears all file and URL tracking, so doIdle has nothing to poll
		// until the next getSessionDescriptionData call; idleTimeout and checkInterval are kept.
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();
				
			rtspWorker = null;
			filePath = null;
			lastIdleCheckTime = -1;
			fileLastModified = -1;
			fileLength = -1;
			sdpUrl = null;
			lastCheckTime = -1;
			sdpChecksum = null;
			sdpChanged = false;
		}
	}

	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	/**
	 * Replaces the caster whose properties the next getSessionDescriptionData call loads; setting
	 * null skips that loading.
	 */
	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}
}
