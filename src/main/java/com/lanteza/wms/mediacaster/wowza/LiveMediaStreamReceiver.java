/*
 * Pulls a live stream from a remote server over a NetConnection and republishes it into a local
 * clientless stream, rotating through a list of decoded URLs when connecting or playback fails.
 * init loads settings, creates the local stream and calls connect. connect decodes the URL list
 * and queues a Reconnector on the vhost thread pool, which opens a session at the current URL
 * index. Replies then flow through HandshakeResult, ConnectResult and StreamCreateResult, ending
 * with StreamOnStatus handling publish and unpublish status codes. IdleHandler with PingResult,
 * and doWatchdogInternal, detect dead or stalled links and call resetConnection. The URL array,
 * index and sessions are guarded by the inherited lock, while the reconnector flags use
 * lockReconnector.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String	CLASSNAME	= ""; //$NON-NLS-1$
	/**
	 * Class key passed to every WMSLoggerFactory.getLogger call in this receiver.
	 */
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;
	
	public static final boolean DEFAULT_CALLFCSUBSCRIBE = false;
	public static final boolean DEFAULT_REMOVEDEFAULTAPPINSTANCE = false;
	/**
	 * Starting value of resetOnStreamNotFound; applyContext can replace it from application,
	 * caster or JSON settings.
	 */
	public static final boolean DEFAULT_RESETONSTREAMNOTFOUND=false;
	
	/**
	 * True while the receiver should keep reconnecting. connect sets it only when URLs decode, and
	 * disconnect clears it. The Reconnector loop exits once it is false, and sessionClosed and
	 * resetConnection restart the loop only while it is true.
	 */
	protected boolean tryConnect = false;
	/**
	 * URL index the next Reconnector run starts from. It is taken modulo the array length there,
	 * so callers may pass the raw next index, for example (2+1) with 3 URLs becomes 0.
	 */
	protected int tryConnectStart = 0;
	/**
	 * Guarded by lockReconnector, and true from the moment a Reconnector is queued until it
	 * connects, gives up or throws. It keeps a single reconnect task at a time and makes
	 * doWatchdog skip its check.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * Set by doWatchdog for the length of its check; a Reconnector that wakes while it is set
	 * sleeps again instead of opening a session.
	 */
	protected boolean isReconnectorWatchdog = false;
	/**
	 * Separate from lock so the reconnector flags can be tested without waiting on connection work
	 * done under lock.
	 */
	protected Object lockReconnector = new Object();
	
	/**
	 * Decoded target URLs; null means no target, which stops the Reconnector loop and makes
	 * openSession return null. Replaced by connect and resolveURL, cleared by disconnect.
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	/**
	 * Index of the URL in use. Callbacks read it under lock because Reconnector and resets change
	 * it from other threads.
	 */
	protected int liveMediaStreamURLIndex = 0;
	
	/**
	 * Replaced with a fresh NetConnection at the start of each Reconnector run.
	 */
	protected NetConnection netConnection = null;
	/**
	 * Shared handshake callback installed on each new NetConnection by Reconnector.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	/**
	 * Installed on the connection only after the handshake completes, so pinging starts from
	 * there.
	 */
	protected IdleHandler idleHandler = new IdleHandler(this);
	
	/**
	 * Set from the status object when a publish status arrives, and back to 0 in resetStream.
	 */
	protected long streamTimecodeOffset = 0;
	/**
	 * True between notifyPlayPublish and the matching notifyPlayUnpublish, so each publish is
	 * announced as unpublished once.
	 */
	protected boolean notifyUnpublish = false;
	
	/**
	 * When non-null, sent as a call right after a successful connect reply.
	 */
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;
	/**
	 * Log label, rebuilt by Reconnector from the current URL's application, instance and stream
	 * name.
	 */
	protected String contextStr = JSON.replace("", 113 + 2); //$NON-NLS-1$
	protected boolean resetOnStreamNotFound = DEFAULT_RESETONSTREAMNOTFOUND;
	/**
	 * Secret given to TEA.decrypt for the origin token in the connect reply; null makes
	 * ConnectResult only warn.
	 */
	protected String originSharedSecret = null;
	
	public LiveMediaStreamReceiver()
	{
		super();
		mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(JSON.replace("", 737 / 243)); //$NON-NLS-1$
	}
	
	/**
	 * Status callback attached to the remote stream by StreamCreateResult. It takes the status
	 * code from the object at params index 3 and compares it with three fixed codes. The first can
	 * rotate to the next URL, the second announces a publish with its time offset, and the third
	 * ends a publish.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;
		
		public StreamOnStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			// Calls with four or fewer parameters are ignored, since the status object is read
			// from index 3.
			if (3 < params.size()) 
			{
				AMFDataObj codeObj = params.getObject(3);
				String code = codeObj.getString(Base64.subSequence(83 + 18, "")); //$NON-NLS-1$
				
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 476 / 97)+contextStr+JSON.replace("", 55 - -10)+code); //$NON-NLS-1$ //$NON-NLS-2$			

				if (code.equals(JSON.replace("", 69 - 36)))
				{
					// Only when enabled, the current URL is given up. The next index wraps, so
					// with 2 URLs and index 1 the reset starts from (1+1)%2 = 0.
					if (resetOnStreamNotFound)
					{
						String streamURLStr = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
						logSslFailure();
						int newIndex = (liveMediaStreamURLIndex + 1) % (liveMediaStreamURL.length);
						
						WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(641 / 192, "")+contextStr+JSON.replace("", 64 - 27)+streamURLStr); //$NON-NLS-1$ //$NON-NLS-2$
						// Closes the session, ends any announced publish and, while tryConnect
						// holds, restarts the Reconnector from newIndex.
						resetConnection(newIndex);
					}
				}
				
				if (code.equals(JSON.replace("", -40 - 44)))
				{
					// A publish still announced from before is ended first, with timecodes
					// cleared, so listeners always see unpublish before the next publish.
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
						receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}

					// Offset stays 0 when the key is absent, the value is null or parsing fails; a
					// parse error is logged and does not stop the publish notification.
					long timeOffset = 0L;
					if (codeObj.containsKey(Base64.subSequence(47 - -20, "")))
					{
						try
						{
							String timeOffsetStr = codeObj.getString(JSON.replace("", 347 / 104)); //$NON-NLS-1$
							if (timeOffsetStr != null)
							{
								if (timeOffsetStr.endsWith("")) //$NON-NLS-1$
									timeOffsetStr = timeOffsetStr.substring(0, timeOffsetStr.length()-1);
								
								timeOffset = Long.parseLong(timeOffsetStr);
							}
							
							WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence(539 / 103, "")+timeOffset);//$NON-NLS-1$
						}
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.replace("", 54 - 30), JSON.replace("", 989 / 169), getContextStr(), e.toString()), e); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
					// Stored even when 0, so an offset from an earlier publish never carries over.
					streamTimecodeOffset = timeOffset;
					receiver.getAppInstance().getStreams().notifyPlayPublish(receiver.getStream());
					notifyUnpublish = true;
				}
				
				// Ends a publish: timecodes are cleared, and listeners are told of the unpublish
				// only if a publish was announced.
				if (code.equals(Base64.subSequence(67 + 17, "")))
				{
					resetStreamTimecodes();
					MediaStreamMap streamMap = receiver.getAppInstance().getStreams();
					if (notifyUnpublish)
					{
						streamMap.notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}
					notifyUnpublish = false;
				}
				
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence(-16 - 63, "")+code); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Play-status callback attached alongside StreamOnStatus; it only logs the code from the
	 * object at params index 1 and changes no state.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;
		
		public StreamOnPlayStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			AMFDataObj statusObj = params.getObject(1);
			String code = statusObj.getString(Base64.subSequence(49 * 55, "")); //$NON-NLS-1$
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(84 + 19, "")+contextStr+Base64.subSequence(22 + 91, "")+code);	//$NON-NLS-1$ //$NON-NLS-2$
		}
	}	
	
	/**
	 * Handles the reply to the create-stream call issued by ConnectResult. It finds or creates the
	 * connection's stream for the returned id and attaches both status callbacks. It then issues
	 * the optional subscribe and packetizer calls and finally a call naming the current URL's
	 * stream.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		
		public StreamCreateResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			// The server's stream id sits at params index 3.
			int streamId = params.getInt(3);
			IMediaStream stream = connection.getStreams().getStream(connection, streamId, true);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(43 * 21, "")+contextStr+Base64.subSequence(7 * 53, "")+stream);//$NON-NLS-1$ //$NON-NLS-2$
			
			// When no stream is returned nothing more is sent; recovery is then left to the ping
			// and watchdog checks.
			if (stream != null)
			{
				stream.setNetConnection(connection);
				
				stream.registerOnStatus(new StreamOnStatus(receiver));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(receiver));
				
				String streamOutStr = null;
				// Read under lock because Reconnector and resets move liveMediaStreamURLIndex on
				// other threads.
				synchronized(lock)
				{
					streamOutStr = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}

				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(JSON.replace("", 27 * 11)); //$NON-NLS-1$
					connection.call(JSON.replace("", 13 * 37), null, streamOutStr); //$NON-NLS-1$
				}

				String packetizerStr = mediaCasterStreamItem.getLiveStreamPacketizer();
				String repeaterStr = mediaCasterStreamItem.getLiveStreamRepeater();
				
				// Made only when the caster item names a packetizer; the repeater value is passed
				// as is and may be null.
				if (packetizerStr != null)
					connection.call(JSON.replace("", 31 * 5), stream, null, packetizerStr, repeaterStr); //$NON-NLS-1$
				
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(41 * 5, "")+contextStr+JSON.replace("", -33 - -11)+streamOutStr); //$NON-NLS-1$ //$NON-NLS-2$
				
				// Last step of the connect chain: this call on the new stream carries the stream
				// name of the URL currently selected.
				connection.call(Base64.subSequence(41 - 14, ""), stream, null, streamOutStr); //$NON-NLS-1$	
			}
		}
	}
	
	/**
	 * Handles the connect reply. It records the server's capability number and compares the
	 * returned code with a fixed success code. On a match it may send a decrypted origin token,
	 * stores the client id, may send the stream type, then asks for a stream. Otherwise, or when
	 * the reply has no object at index 3, it moves the start index on and closes the session so
	 * reconnecting tries the next URL.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		
		public ConnectResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			AMFDataObj connectObj = getParamObj(params, 3);
			if (connectObj != null)
			{
				// check for capabilities
				
				int capabilities = 0;
				if (connectObj.containsKey(JSON.replace("", 439 / 74)))
					capabilities = ((Double)connectObj.get(Base64.subSequence(13 - 52, "")).getValue()).intValue(); //$NON-NLS-1$
				// Set even when 0, so capabilities from an earlier connection are cleared.
				netConnection.setLiveRepeaterCapabilities(capabilities);

				connectObj.getString(JSON.replace("", 419 / 112)); //$NON-NLS-1$

				String appCodeStr = connectObj.getString(JSON.replace("", 53 * 15)); //$NON-NLS-1$

				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(51 * 55, "")+contextStr+JSON.replace("", 353 / 107)+appCodeStr); //$NON-NLS-1$ //$NON-NLS-2$
				
				if (appCodeStr.equals(Base64.subSequence(75 - 66, ""))) //$NON-NLS-1$
				{
					String originTokenEnc = connectObj.getString(Base64.subSequence(-40 - -43, "")); //$NON-NLS-1$
					// The token is handled only when present; without a shared secret it is
					// reported and skipped.
					if (originTokenEnc != null)
					{
						if (originSharedSecret == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 33 * 29)); //$NON-NLS-1$
						}
						else
						{
							String originToken = null;
							// Any decryption exception leaves originToken null, which the next
							// branch reports as a warning.
							try{originToken = TEA.decrypt(originTokenEnc, originSharedSecret);}catch(Exception e){}
							if (originToken == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(65 + 112, "")); //$NON-NLS-1$
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 46 - 38)); //$NON-NLS-1$
								connection.call(Base64.subSequence(-54 - -33, ""), null, new AMFDataItem(originToken)); //$NON-NLS-1$
							}
						}
					}
					
					// Client id from the reply is kept on the connection for later calls and log
					// lines.
					int clientId = connectObj.getInt(Base64.subSequence(29 * 51, "")); //$NON-NLS-1$
					connection.setClientId(clientId);
					
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(17 - 15, "")+contextStr+Base64.subSequence(61 * 31, "")+clientId); //$NON-NLS-1$ //$NON-NLS-2$

					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(JSON.replace("", 799 / 230)+setStreamType);//$NON-NLS-1$
						connection.call(JSON.replace("", 31 + 112), null, new AMFDataItem(setStreamType)); //$NON-NLS-1$
					}

					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(3 * 23, "")+contextStr+Base64.subSequence(59 * 33, "")+clientId); //$NON-NLS-1$ //$NON-NLS-2$
					// Continues the chain in StreamCreateResult, which receives the new stream id.
					connection.call(Base64.subSequence(6 + 64, "") , new StreamCreateResult(receiver)); //$NON-NLS-1$
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", -29 - -16)+appCodeStr); //$NON-NLS-1$
					
					// Must run before the close: sessionClosed then starts a Reconnector, which
					// reads tryConnectStart, so with 3 URLs and index 0 the next attempt uses URL
					// 1.
					advanceTryConnectStart();

					IoSession session = getLastSession();
					if (session != null)
						session.close();
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(119 - 9, "")); //$NON-NLS-1$
				advanceTryConnectStart();

				IoSession session = getLastSession();
				if (session != null)
					session.close();			}
		}
	}
	
	/**
	 * Runs once the transport handshake finishes. It builds the connect object from the current
	 * URL and the application's repeater query string and installs the idle handler. It then sends
	 * the connect request, answered in ConnectResult.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		
		public HandshakeResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			AMFDataObj connectParams = new AMFDataObj();

			// Installed on the receiver's current netConnection, so idle pings begin only after
			// the handshake.
			netConnection.setIdleHandler(idleHandler);
			
			String appName = null;
			String appInst = null;
			String appStr = null;
			
			String paramStr = ""; //$NON-NLS-1$
			String domainStr;

			// All URL fields come from one index read under lock, so app path and domain string
			// describe the same URL.
			synchronized(lock)
			{
				appName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				appInst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				
				// An empty instance, or one not set explicitly in the URL, is replaced by a fixed
				// default name.
				if (appInst.length() == 0 || !liveMediaStreamURL[liveMediaStreamURLIndex].isAppInstanceSet())
					appInst = JSON.replace("", 34 - -57); //$NON-NLS-1$
			
				// With removeDefaultAppInstance set, the instance is left out of the path only
				// when it equals that default name.
				if (removeDefaultAppInstance && JSON.replace("", 302 / 46).equals(appInst)) //$NON-NLS-1$
					appStr = appName;
				else
					appStr = appName+""+appInst; //$NON-NLS-1$
				
				// A null query string leaves paramStr empty; otherwise the trimmed text is
				// appended only when something remains after the leading-character checks.
				String queryString = appInstance.getRepeaterQueryString();
				if (queryString != null)
				{
					queryString = queryString.trim();
					if (queryString.startsWith("")) //$NON-NLS-1$
						queryString = queryString.substring(1);
					if (queryString.startsWith("")) //$NON-NLS-1$
						queryString = queryString.substring(1);
					if (queryString.length() > 0)
						paramStr = "" + queryString; //$NON-NLS-1$
				}

				// Full target string: a fixed prefix, domain, port, app path and parameters, built
				// from the same URL entry.
				domainStr = Base64.subSequence(39 + 64, "")+liveMediaStreamURL[liveMediaStreamURLIndex].getDomain()+""+ //$NON-NLS-1$ //$NON-NLS-2$
						liveMediaStreamURL[liveMediaStreamURLIndex].getPort()+""+appStr+paramStr;	 //$NON-NLS-1$
			}
			
			// The app path with parameters is sent; the remaining fields below carry fixed values,
			// except the domain string.
			connectParams.put(Base64.subSequence(73 + 117, ""), new AMFDataItem(appStr+paramStr));
			connectParams.put(JSON.replace("", 104 + 48), new AMFDataItem(Base64.subSequence(42 + 92, ""))); //$NON-NLS-1$
			connectParams.put(JSON.replace("", 1247 / 205), new AMFDataItem(Base64.subSequence(41 * 29, ""))); //$NON-NLS-1$
			connectParams.put(JSON.replace("", 2 + 59), new AMFDataItem(domainStr)); //$NON-NLS-1$
			connectParams.put(JSON.replace("", -55 - -38), new AMFDataItem(false)); //$NON-NLS-1$
			connectParams.put(JSON.replace("", 159 / 38), new AMFDataItem((double)3191)); //$NON-NLS-1$
			connectParams.put(Base64.subSequence(-55 - 26, ""), new AMFDataItem((double)252)); //$NON-NLS-1$
			connectParams.put(Base64.subSequence(5 * 31, ""), new AMFDataItem()); //$NON-NLS-1$
			connectParams.put(Base64.subSequence(96 - 25, ""), new AMFDataItem((double)4096)); //$NON-NLS-1$
			connectParams.put(JSON.replace("", 17 + 68), new AMFDataItem(1)); //$NON-NLS-1$

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(-17 - 26, "")+contextStr+JSON.replace("", 646 / 100)+appStr+paramStr); //$NON-NLS-1$ //$NON-NLS-2$
	
			connection.callConnect(new ConnectResult(receiver), connectParams);
			
			WMSLoggerFactory.getLogger(CLASS).debug(JSON.replace("", 69 + 51)); //$NON-NLS-1$
		}
	}		
	
	/**
	 * Idle callback of the connection. It pings at most once per 10000 ms since the last
	 * validation and only when no ping is outstanding, and it forwards session open and close to
	 * the receiver.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver receiver = null;
		
        public long lastPing = -1;
        public boolean inPing = false;
		
		public IdleHandler(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

        public void onIdle(INetConnection connection, IoSession session)
        {
        	long curTime = System.currentTimeMillis();
        	long lastValidateTime = connection.getLastValidateTime();
        	long targetValidateInterval = 10000;
        	
        	// The first idle call only stamps the time, so the first ping comes at least 10 s
        	// later.
        	if (lastValidateTime == 0)
        	{
        		connection.setLastValidateTime(curTime);
        	}
        	else if ((!connection.isValidatingConnection()) && (targetValidateInterval > 0) && (curTime - lastValidateTime > targetValidateInterval))
			{
   				if (debugLog)
   					WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 810 / 195) +contextStr+JSON.replace("", 124 - 73));
    				
   				// Marks a ping as outstanding; PingResult clears it on success.
   				connection.setValidatingConnection(true);
   				long now = System.currentTimeMillis();
   				
   				connection.setLastValidateTime(now);
   				// PingResult snapshots the session's write counters now, to compare when the reply
   				// arrives.
   				connection.ping(new PingResult(connection, now));
			}
        }
		
        public void onSessionOpened(INetConnection connection, IoSession session)
        {
        	receiver.sessionOpened(session);
        }
        
        public void onSessionClosed(INetConnection connection, IoSession session)
        {
        	receiver.sessionClosed(session);
        }
	}

	/**
	 * Decides whether a failed ping really means a dead connection. Progress on the write side, or
	 * a newer validation since this ping, can override the failure; a confirmed failure resets to
	 * the first URL.
	 */
	class PingResult implements INetConnectionPingResult
	{
		/**
		 * Validation time stamped when this ping was sent; compared with the connection's current
		 * value in onResult.
		 */
		private long pingTime = 0;
		/**
		 * Session bytes written at ping time; 0 when there was no session, which disables the byte
		 * check.
		 */
		private long writtenBytes = 0;
		private long firstWriteRequestId = -1;

		public PingResult(INetConnection connection, long pingTime)
		{
			this.pingTime = pingTime;
			IoSession session = ((NetConnection)connection).getSession();
			if (session != null)
			{
				this.writtenBytes = session.getWrittenBytes();
				this.firstWriteRequestId = session.getFirstWriteRequestId();
			}
		}

		public void onResult(INetConnection connection, long _pingTime, int timeUsed, boolean lastResponse) 
		{
			boolean result = lastResponse;
			IoSession session = ((NetConnection) connection).getSession();
			
			long curWrittenBytes = 0;
			long curFirstWriteRequestId = -1;
			
			long lastPingWriteId = ((NetConnection)connection).getLastPingWriteId();
			
			if (session != null)
			{
				curWrittenBytes = session.getWrittenBytes();
				curFirstWriteRequestId = session.getFirstWriteRequestId();
			}
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 793 / 117) +contextStr+Base64.subSequence(73 - 25, "")+lastResponse); //$NON-NLS-1$
			
			if (!result)
			{
				boolean bypassReset = false;
				
				// When the last ping write id recorded on the connection equals the session's
				// current first write request id, both leniencies below are skipped and the
				// failure stands.
				if ((lastPingWriteId != -1) && (lastPingWriteId == curFirstWriteRequestId))
					bypassReset = true;
				
				// Example: 5000 bytes written at ping and 5200 now means data still moved, so the
				// connection counts as alive.
				if (!bypassReset && (writtenBytes > 0) && (curWrittenBytes > 0) && (writtenBytes != curWrittenBytes))
				{
	 				WMSLoggerFactory.getLogger(CLASS).debug(JSON.replace("", 39 - -18)+connection.getClientId()+Base64.subSequence(95 - 31, "")+writtenBytes+""+curWrittenBytes); //$NON-NLS-1$
					// data was written since the ping, so the connection is treated as alive
					result = true;
				}
				
				// A different validation time means a newer validation started after this ping, so
				// this older failure is ignored.
				if (!bypassReset && pingTime != connection.getLastValidateTime())
				{
	 				WMSLoggerFactory.getLogger(CLASS).debug(JSON.replace("", 82 - 27)+connection.getClientId()+JSON.replace("", 111 + 99)+pingTime+""+connection.getLastValidateTime()); //$NON-NLS-1$
					// the validate time changed since this ping was sent, so no reset
					result = true;
				}

			}
			((NetConnection)connection).setLastPingWriteId(curFirstWriteRequestId);
			
			// A confirmed failure logs any SSL failure of the last session, then resets starting
			// from URL index 0.
			if (!result)
			{
				logSslFailure();
 				WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(85 - 8, "") +contextStr+Base64.subSequence(111 + 67, "")); //$NON-NLS-1$ //$NON-NLS-2$
   				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.replace("", 17 - 13)); //$NON-NLS-1$
   				// Success clears the outstanding flag and restamps the time, so the next ping is
   				// due 10 s from now.
   				connection.setValidatingConnection(false);
   				
   				long now = System.currentTimeMillis();

   				connection.setLastValidateTime(now);
			}
		}		
	}
	
	/**
	 * Background connect loop queued by startReconnector. It resets the local stream, creates a
	 * new NetConnection and picks the start URL. It then repeatedly waits, opens a session at the
	 * current index and moves to the next URL after each failure. It ends on success, when
	 * reconnecting is no longer wanted, or on an exception, clearing isReconnectorRunning each
	 * time.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver receiver = null;
		
		public Reconnector(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void run()
		{
			try
			{
				// Closes and reopens the local stream and clears sequence state before any new
				// data can arrive.
				resetStream();
				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = getStream();
				// A new connection per run, with the next vhost connection id; handshake callback
				// and target stream are set before connect is called.
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);
				
				synchronized(lock)
				{
					// Starts at tryConnectStart wrapped to the array, for example 4 with 3 URLs
					// gives index 1.
					liveMediaStreamURLIndex = tryConnectStart;
					if (liveMediaStreamURL != null)
					{
						liveMediaStreamURLIndex = liveMediaStreamURLIndex % (liveMediaStreamURL.length);
						String appName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String streamAppInstanceStr = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = appName+""+streamAppInstanceStr+""+streamName; //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				
				while (true)
				{
					long newConnectAttempt = System.currentTimeMillis();
					int reconnectDelay = getReconnectDelay(newConnectAttempt);
					// The wait is never below 100 ms, so a delay of 0 from getReconnectDelay still
					// sleeps 100 ms.
					reconnectDelay = Math.max(reconnectDelay, 100);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(33 - 46, "")+ reconnectDelay); //$NON-NLS-1$
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);
					
					// While a watchdog check runs, the loop goes back to sleep; leaving the
					// synchronized block on continue releases lockReconnector.
					synchronized(lockReconnector)
					{
						if (isReconnectorWatchdog)
							continue;
					}

					boolean useMediaCaster = getMediaCasterStreamItem().isValid();
					
					newConnectAttempt = System.currentTimeMillis();
					// Stamped before opening, so getReconnectDelay on the next pass measures from
					// this attempt.
					setConnectLastAttempt(newConnectAttempt);
					resetStreamTimeout();
					
					synchronized(lock)
					{
						// Stops when the target was cleared, reconnecting was turned off or the
						// caster item became invalid; clearing the flag lets a later
						// startReconnector queue a new task.
						if (liveMediaStreamURL == null || !tryConnect || !useMediaCaster)
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
						
							break;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);

						// Called while holding lock, which openSession takes again; Java monitors
						// are reentrant so this does not block.
						IoSession session = openSession();
						if (session != null)
						{
							setConnectLastSuccess(newConnectAttempt);

							// keep track of last session
							addSession(session);
							
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							break;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);

						// After a failed open the next URL is tried on the following pass,
						// wrapping: with 3 URLs the order is 0, 1, 2, 0.
						liveMediaStreamURLIndex++;
						liveMediaStreamURLIndex = liveMediaStreamURLIndex % (liveMediaStreamURL.length);
						String appName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String streamAppInstanceStr = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = appName+""+streamAppInstanceStr+""+streamName; //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
			catch (Exception e)
			{
				// Clearing the flag on error lets sessionClosed, resetConnection or connect queue
				// a new Reconnector.
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.replace("", 29 * 25), Base64.subSequence(96 + 21, ""), getContextStr(), e.toString()), e); //$NON-NLS-1$ //$NON-NLS-2$
			}

		}
	}

	/**
	 * Sets up the receiver. Settings are loaded from application properties and then from this
	 * caster's own properties. A clientless stream is created and opened for publishing only,
	 * neither play nor record. Publish is announced, and connect is called with the name parsed
	 * from the id string.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, streamExt);
		
		// Application settings are applied first, then the caster's own, so the caster's values
		// are loaded last.
		LiveMediaStreamContext cache = new LiveMediaStreamContext();
		cache.loadAppSettings(appInstance.getProperties());
		cache.loadSettings(getProperties());
		applyContext(cache);
		
		MediaStreamMap streamMap = appInstance.getStreams();
		IMediaStream stream = streamMap.getStreamClientless(streamMap.getNextStreamIndex(), mediaCasterDef.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, stream, JSON.replace("", 806 / 148), "", 200, null); //$NON-NLS-1$
		boolean isPlay = false;
		boolean isRecord = false;
		boolean isAppend = stream.isAppend();
		
		stream.setOpen(true);
		stream.setPlay(isPlay);
		stream.setRecord(isRecord);			
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr(""); //$NON-NLS-1$
		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());
		setStream(stream);
		
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence(43 * 45, "")+streamName+Base64.subSequence(830 / 246, "")+stream.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		
		String streamLCStr = streamName.toLowerCase();
		// The lower-cased name is checked against four fixed prefixes; a match only logs a warning
		// and setup continues.
		if (streamLCStr.startsWith(Base64.subSequence(-50 - -45, "")) || streamLCStr.startsWith(JSON.replace("", 13 + 73)) ||  //$NON-NLS-1$ //$NON-NLS-2$
			streamLCStr.startsWith(Base64.subSequence(119 - 22, "")) || streamLCStr.startsWith(Base64.subSequence(49 - 48, ""))) //$NON-NLS-1$ //$NON-NLS-2$
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 931 / 215)+streamName+JSON.replace("", 7 - 56)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		stream.notifyActionPublish(streamName, isPlay, isAppend);
		
		// The id string is mapped to a name and parsed, and only the parsed name is resolved and
		// connected.
		streamName = mediaCasterDef.idStringToName(streamName);
		MediaCasterStreamId mci = MediaCasterItem.parseIdString(streamName);
		streamName = mci.getName();
		connect(streamName);
	}
	
	/**
	 * Copies settings from a loaded context onto this receiver, passing each current value as the
	 * argument to that setting's get; a null context changes nothing.
	 */
	private final void applyContext(LiveMediaStreamContext cache)
	{
		if (cache == null)
			return;
		
		setStreamTimeout(cache.streamTimeout.get(getStreamTimeout()));
		setReconnectWaitTime(cache.reconectWaitTime.get(getReconnectWaitTime()));
		setStreamType = cache.setStreamType.get(setStreamType);
		callFCSubscribe = cache.callFCSubscribe.get(callFCSubscribe);
		removeDefaultAppInstance = cache.removeDefaultAppInstance.get(removeDefaultAppInstance);
		resetOnStreamNotFound = cache.resetOnStreamNotFound.get(resetOnStreamNotFound);
		originSharedSecret = cache.secureTokenOriginSharedSecret.get(originSharedSecret);
	}
	
	/**
	 * Points the next Reconnector run at the URL after the current one, for example index 1 of 2
	 * gives 0.
	 */
	private final void advanceTryConnectStart()
	{
		synchronized(lock)
		{
			tryConnectStart = (liveMediaStreamURLIndex + 1) % (liveMediaStreamURL.length);
		}
	}
		
	/**
	 * Resolves the stream alias. JSON text is turned into a URI, and its settings are applied. The
	 * result is decoded into the URL list, and reconnecting starts from the first URL. Returns
	 * true only when decoding produced URLs; otherwise tryConnect is cleared.
	 */
	public boolean connect(String streamName)
	{
		boolean result = false;

		String streamLocation = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, this);
		if (streamLocation != null && streamLocation.trim().startsWith(""))
		{
			// looks like JSON
			try
			{
				String origStreamLocation = streamLocation;
				JSON streamders = new JSON(streamLocation);
				
				streamLocation = LiveMediaStreamContext.getURI(streamders);
				if (streamLocation == null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.replace("", 13 * 15), JSON.replace("", 33 * 21), contextStr, origStreamLocation)); //$NON-NLS-1$ //$NON-NLS-2$
				}
				else
				{
					LiveMediaStreamContext cache = new LiveMediaStreamContext();
					cache.loadSettings(streamders);
					applyContext(cache);
				}
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.subSequence(49 - -30, ""), Base64.subSequence(53 * 39, ""), contextStr, e.toString()), e); //$NON-NLS-1$ //$NON-NLS-2$
				// Nulled so the JSON text itself is not decoded as a URL.
				streamLocation = null;
			}
		}
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(streamLocation);
			
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 32 + 55)+liveMediaStreamURL[liveMediaStreamURLIndex].isSSL()+Base64.subSequence(55 - -20, "")+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString()); //$NON-NLS-1$ //$NON-NLS-2$
				tryConnect = true; 
				// Every connect starts at URL 0, whatever index an earlier session used.
				tryConnectStart = 0;
				result = true;
				
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(1056 / 153, "")+streamLocation); //$NON-NLS-1$
				tryConnect = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Re-resolves and decodes the URL list for the current caster id, without applying JSON
	 * settings or starting a connection.
	 */
	public void resolveURL()
	{
		MediaCasterStreamId mci = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId));
		String streamName = mci.getName();
		String streamLocation = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, this);
		if (streamLocation != null && streamLocation.trim().startsWith(""))
		{
			// looks like JSON
			try
			{
				JSON streamders = new JSON(streamLocation);
				String origStreamLocation = streamLocation;
				streamLocation = LiveMediaStreamContext.getURI(streamders);
				if (streamLocation == null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.subSequence(380 / 66, ""), JSON.replace("", 43 * 35), contextStr, origStreamLocation)); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.replace("", -58 - 12), Base64.subSequence(198 / 51, ""), contextStr, e.toString()), e); //$NON-NLS-1$ //$NON-NLS-2$
				streamLocation = null;
			}
		}
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(streamLocation);
		}
	}

	/**
	 * Test-and-set of isReconnectorRunning under lockReconnector, with the task queued outside the
	 * lock; a call while a Reconnector is running does nothing.
	 */
	private final void startReconnector()
	{
		boolean isRunReconnector = false;
		
		synchronized(lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				isRunReconnector = true;
			}
		}
		
		if (isRunReconnector)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	/**
	 * Opens the transport to the current URL with the caster's connection timeout and SSL flag
	 * from the URL. Returns the connection's session, or null when there is no target or connect
	 * throws, which is logged.
	 */
	private final IoSession openSession()
	{
		if (liveMediaStreamURL == null)
			return null;
		
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence(23 * 11, "")+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString()); //$NON-NLS-1$
		
		int connectionTimeout = getMediaCasterDef().getConnectionTimeout();
		IoSession session = null;
		String domain = null;
		int port = -1;
		
		try
		{
			synchronized(lock)
			{
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				boolean isSSL = liveMediaStreamURL[liveMediaStreamURLIndex].isSSL();
				
				netConnection.setSSL(isSSL);
				netConnection.connect(domain, port, isSSL, null, connectionTimeout, new HandshakeResult(this));
				session = netConnection.getSession();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(39 * 5, "")+contextStr+""+domain+""+port+Base64.subSequence(55 * 15, ""), e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		
		return session;
	}
	
	/**
	 * Drops the current connection and schedules a new one starting at the given URL index. The
	 * session is removed and closed, timecodes are cleared, any announced publish is ended, and
	 * the Reconnector is restarted while tryConnect holds.
	 */
	public void resetConnection(int tryConnectStart)
	{
		synchronized(lock)
		{
			this.tryConnectStart = tryConnectStart;
			
			setStreamRunning(false);
			
			IoSession session = getLastSession();
			
			WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(25 * 51, "")+liveMediaStreamURL[liveMediaStreamURLIndex].isSSL()+JSON.replace("", 61 - -53)+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString()); //$NON-NLS-1$ //$NON-NLS-2$
			
			if (session != null)
			{
				// Removed before closing; if sessionClosed also tries to reconnect,
				// startReconnector's flag lets only one task run.
				removeSession(session);
				session.close();
			}
			
			resetStreamTimecodes();
			
			MediaStreamMap streamMap = getAppInstance().getStreams();
			if (notifyUnpublish)
			{
				streamMap.notifyPlayUnpublish(getStream());
				notifyUnpublish = false;
			}

			if (tryConnect)
				startReconnector();
		}
	}
	
	/**
	 * Reset requested by the caster framework; always restarts from the first URL.
	 */
	@Override
	public void forceReset()
	{
		logSslFailure();
		resetConnection(0);
	}
	
	// clear all time codes
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream == null)
			return;
		
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(CLASS).debug(JSON.replace("", 1171 / 183)+contextStr+""); //$NON-NLS-1$ //$NON-NLS-2$
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}
		else
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", -53 - -41)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Returns the local stream to a fresh state before reconnecting. Offset, publish flag, missing
	 * time and last sequence are cleared, and the stream is closed and reopened under its own
	 * monitor. No unpublish notification is sent here.
	 */
	public void resetStream()
	{
		IMediaStream stream = getStream();

		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		streamMissingTime = -1;
		streamLastSeq = -1;
		
		synchronized(lock)
		{
			setStreamRunning(false);
		}

		if (stream != null)
		{
			synchronized(stream)
			{
				stream.close();
				stream.setOpen(true);
				
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence(729 / 205, "")+contextStr+Base64.subSequence(9 * 29, "")+stream.getName()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}		
	}

	/**
	 * Stops the receiver for good. Nulling the URLs and clearing tryConnect keeps sessionClosed
	 * and Reconnector from reconnecting. The session is closed, the stream is torn down and its
	 * unpublish is announced, and the stream is removed from the map.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			IoSession session = getLastSession();
			
			WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 111 + 31)+contextStr+Base64.subSequence(-40 - -45, "")+session); //$NON-NLS-1$
	
			liveMediaStreamURL = null;
			tryConnect = false;
			
			setStreamRunning(false);
			
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streamMap = getAppInstance().getStreams();
				// The id is read before teardown so removeStream still finds the entry.
				int streamId = getStream().getSrc();
				try
				{
		        	stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e) 
				{
					// Teardown errors are logged, and the stream is still removed and cleared
					// below.
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.replace("", 9 * 53), Base64.subSequence(38 - 35, ""), contextStr, e.toString()), e); //$NON-NLS-1$ //$NON-NLS-2$
				}
				streamMap.removeStream(streamId);
				setStream(null);
			}
		}
	}
	
	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}
	
	/**
	 * Players need no tracking here; both register and unregister are no-ops.
	 */
	public void registerPlayer(IMediaStreamPlay player)
	{
	}
	
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	/**
	 * Only logs; the connect chain is driven by the handshake callback, not by this event.
	 */
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(23 * 15, "")+contextStr+""); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Reconnects only when the closed session was the current one and tryConnect holds, so closing
	 * an older session starts nothing.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(40 - 37, "")+contextStr+"");  //$NON-NLS-1$//$NON-NLS-2$

		synchronized(lock)
		{
			boolean lastSession = isCurrentSession(session);
			
			removeSession(session);

			WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 28 + 98)+contextStr+JSON.replace("", 37 * 15)+lastSession+JSON.replace("", 64 - 50)+tryConnect);  //$NON-NLS-1$//$NON-NLS-2$

			if (lastSession && tryConnect)
				startReconnector();
		}
	}

	/**
	 * waitForShutdown is not used; shutdown is a plain disconnect.
	 */
	public void shutdown(boolean waitForShutdown)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(551 / 148, "")+contextStr+"");  //$NON-NLS-1$//$NON-NLS-2$
		disconnect();
	}
	
	public NetConnection getNetConnection()
	{
		synchronized(lock)
		{
			return netConnection;
		}
	}
	
	public boolean isTryConnect()
	{
		return tryConnect;
	}

	/**
	 * Not synchronized; Reconnector reads this under lock on its next pass.
	 */
	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning()
	{
		synchronized(lockReconnector)
		{
			return isReconnectorRunning;
		}
	}

	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	/**
	 * Not range-checked; URL lookups use this index directly until Reconnector wraps it.
	 */
	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}

	/**
	 * Returns -2 when no connection exists yet.
	 */
	public long getNetConnectionLastValidateTime()
	{
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			return netConnection.getLastValidateTime();
		return -2;
	}	

	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			return netConnection.getLastIdlePingTime();
		return -2;
	}	
	
	/**
	 * Runs the stall check unless a Reconnector is active. The watchdog flag is held meanwhile so
	 * the Reconnector loop waits, and it is cleared even when the check throws. Returns false in
	 * every shown path.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			
			isReconnectorWatchdog = true;
		}
		
		boolean result = false;
		
		try
		{
			result = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.replace("", 62 + 27), JSON.replace("", -40 - 53), contextStr, e.toString()), e); //$NON-NLS-1$
		}
		
		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		
		return result;
	}
	
	/**
	 * Adds the connection's I/O counts to the application counter, then, when validateMediaCaster
	 * allows, classifies the stream state. Reason 1 means the timeout is off, 3 no URLs, 2 no
	 * session, 4 no stream, 100 checked and 101 stuck. A stream stuck longer than streamTimeout is
	 * reset to the next URL.
	 */
	public boolean doWatchdogInternal()
	{
		try
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				
				if (stream != null && netConnection != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						IOPerformanceCounter ioPerf = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(ioPerf);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.replace("", 6 + 67), JSON.replace("", 13 + 117), contextStr, e.toString()), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		if (validateMediaCaster())
		{
			int reason = 0;
			long curTime = System.currentTimeMillis();
			boolean doReset = false;
			
			if (streamTimeout <= 0)
			{
				reason = 1;
			}
			else
			{
				synchronized(lock)
				{
					if (liveMediaStreamURL == null)
					{
						reason = 3;
					}
					else 
					{
						// check socket to see if connected
						IoSession session = getLastSession();
						
						if (session == null)
						{
							reason = 2;
						}
						else
						{
							IMediaStream stream = getStream();
							
							if (stream == null)
							{
								reason = 4;
							}
							else
							{
								reason = 100;
								boolean streamIsStuck = false;
								
								// Repeated streams are judged by the packetizer's repeater
								// sequence, others by the last play packet's sequence; a missing
								// packetizer or empty packet list counts as stuck.
								if (stream.getLiveStreamRepeater() != null)
								{
									String liveStreamPacketizer = stream.getLiveStreamPacketizer();
									if (liveStreamPacketizer != null)
									{
										String streamName = stream.getName();
										if (streamName != null)
										{
											String logName = MediaCasterItem.parseIdString(streamName).getName();
									
											// Names containing a fixed marker are decoded back to
											// a plain stream name before the packetizer lookup.
											if (logName.indexOf(Base64.subSequence(15 * 29, "")) >= 0) //$NON-NLS-1$
											{
												String url = LiveMediaStreamURL.decodeURLToStreamName(logName);
												if (url != null)
													logName = url;
											}
											
											ILiveStreamPacketizer streamPacketizer = stream.getStreams().getLiveStreamPacketizer(logName, liveStreamPacketizer, false);
											if (streamPacketizer == null)
											{
												streamIsStuck = true;
											}
											else
											{
												// Progress means the sequence changed since the
												// previous watchdog run; an unchanged value marks
												// the stream stuck.
												long newLastSeq = streamPacketizer.getRepeaterLastSeqence();
												if (newLastSeq != streamLastSeq)
													streamLastSeq = newLastSeq;
												else
													streamIsStuck = true;
											}
										}
									}
								}
								else
								{
									List<AMFPacket> packets = stream.getPlayPackets();
									if (packets.size() == 0)
									{
										streamIsStuck = true;
									}
									else
									{
										AMFPacket lastPacket = packets.get(packets.size() - 1);
										long seq = lastPacket.getSeq();
										if (seq != streamLastSeq)
											streamLastSeq = seq;
										else
											streamIsStuck = true;
									}
								}

								if (streamIsStuck)
								{
									reason = 101;
									
									// Example: with streamTimeout 12000, first stuck at t=0 stores
									// 0, and at t=12500 the 12500 ms gap exceeds 12000 and
									// triggers a reset.
									if (streamMissingTime == -1)
									{
										streamMissingTime = curTime;
									}
									else if ((curTime - streamMissingTime) > streamTimeout)
									{
										doReset = true;
									}
								}
								else
								{
									streamMissingTime = -1;
								}
								
								if (doReset)
								{
									setStreamRunning(false);
									resetStreamTimeout();
									
									// A reset happens only when URLs exist and resetMediaCaster
									// agrees; it then moves to the next URL, wrapping to 0 after
									// the last.
									if (liveMediaStreamURL.length > 0 && resetMediaCaster())
									{
										setStreamTimeoutLastReset(curTime);
										
										logSslFailure();
										
										String streamURLStr = liveMediaStreamURL[liveMediaStreamURLIndex].toString();
										int newIndex = (liveMediaStreamURLIndex + 1) % (liveMediaStreamURL.length);
										
										WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", -27 - -40) + contextStr+Base64.subSequence(-28 - 53, "")+streamURLStr); //$NON-NLS-1$ //$NON-NLS-2$
										resetConnection(newIndex);
									}
								}
								else if (!streamIsStuck)
									setStreamRunning(true);
							}
						}
					}
				}
			}
			
			// Reason and time are recorded on every run that passed validateMediaCaster.
			setStreamTimeoutReason(reason);
			setStreamTimeoutLastTime(curTime);
		}

		return false;
	}
	
	/**
	 * Logs the current URL when the last session shows an SSL connection failure; any exception is
	 * swallowed so callers continue with their reset.
	 */
	private final void logSslFailure()
	{
		try
		{
			IoSession session = getLastSession();
			if (session != null)
			{
				if (WowzaSSLContextFactory.didSSLConnectionFail(session, Base64.subSequence(39 + 35, "")))
				{
					String urlStr = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", -41 - 58)+urlStr); //$NON-NLS-1$
				}
			}
		}
		catch (Exception e){}	
	}
}
