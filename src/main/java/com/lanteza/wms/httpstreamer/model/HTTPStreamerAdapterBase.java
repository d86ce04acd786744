/*
 * Provides shared plumbing for HTTP streaming adapters: URI filtering, session lookup and
 * creation, connection accounting, stream setup, stream-name resolution, DVR store lookup and
 * byte-range response writing. init must run after the streamer item and virtual host are set,
 * because it reads the filters, packetizer names, session lock and timeouts from them. A request
 * typically goes through getHTTPStreamerAppContext, then getOrCreateSession, then
 * markSessionValid. markSessionValid registers the connection, creates and initialises the
 * clientless stream and may attach a transcoder session. Session creation and validation
 * synchronize on the virtual host's shared session lock, while connection counter and application
 * lookups hold the virtual host application write lock.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.ISO639LanguageMapping;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.transcoder.util.TranscoderVODUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	private static final Class<HTTPStreamerAdapterBase> ownClass = HTTPStreamerAdapterBase.class;
	
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_SEEK_QUERY_PARAMETER = "";
	public static final String PROP_TRANSCODE_NGRP_QUERY_PARAMETER = "";	
	public static final String PROP_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	
	public static final String QUERYSTR_SESSIONID = "";

	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_VIDEOONLY = "";
	public static final String QUERYSTR_KEYFRAMEONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYSEEK = "";
	public static final String QUERYSTR_DVRPLAYLISTSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	public static final String QUERYSTR_DVRPLAYLISTDURATION = "";
	public static final String QUERYSTR_NGRP = "";
	
    public static final String DATEFORMAT = "";
    
	/**
	 * Adapter settings. setProperties merges into this map instead of replacing it, and init reads
	 * the session timeouts and stream type strings from it.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	/**
	 * Request filters built by init from the streamer item's request filter. canHandle accepts a
	 * URI when any of them matches, so an empty list rejects every URI.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	/**
	 * Packetizer and repeater names copied from the streamer item in init. isLive and isRepeater
	 * test the application instance for these names, and markSessionValid assigns them to non-DVR
	 * sessions and streams.
	 */
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * Packetizer and repeater names for DVR, used by isDvr, isRepeater, startDvrRepeat and
	 * markSessionValid.
	 */
	protected String dvrPacketizer = JSON.replace("", 29 * 55);
	protected String dvrRepeater = JSON.replace("", 57 * 53);
	/**
	 * Timeout given to a session when it is created (default 3000). markSessionValid switches to
	 * validSessionTimeout (default 12000) once the connection is accepted. Both can be overridden
	 * by properties in init.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";
	
	/**
	 * Formatter for getHTTPDate, fixed to the GMT time zone and US locale so the output does not
	 * depend on the server's default zone or locale.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.subSequence(7 + 93, ""),
			SystemUtils.gmtTimeZone, Locale.US);
	protected IDvrPlayerAdapter dvrPlayerAdapter;
	/**
	 * Protocol code for sessions this adapter creates, -1 until setSessionProtocol is called.
	 * getOrCreateSession turns it into a name inside the HTTP origin id.
	 */
	protected int sessionProtocol = -1;
	protected long lastHTTPOriginLicenseCheck = -1;
	
	/**
	 * Shared session-table lock from the virtual host, cached by init. getOrCreateSession and
	 * markSessionValid synchronize on it, so neither may run before init.
	 */
	protected Object httpSessionLock = null;

	/**
	 * Stream type strings passed to createStream for non-repeater and repeater applications
	 * respectively; both can be overridden by properties in init.
	 */
	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";

	/**
	 * Classifies one request filter pattern once at construction, so matches is a simple string
	 * test. The both-ends check must come first: if the single-end checks ran first, a pattern
	 * wrapped on both sides would be classed as an ends-with filter. A pattern that fits no form
	 * is logged and keeps FILTER_UNKNOWN, so it never matches anything.
	 */
	class QuickFilter
	{		
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;
		
		private String pattern = null;
		private String matchText = null;
		private int filterType = FILTER_UNKNOWN;
		
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			
			if (pattern.equals(""))
			{
				filterType = FILTER_MATCHALL;
			}
			else if (pattern.startsWith("") && pattern.endsWith(""))
			{
				filterType = FILTER_CONTAINS;
				// The wrap marker is one character at each end and is dropped with substring(1,
				// length - 1), so a pattern of marker, abc, marker gets matchText abc and matches
				// any name containing abc.
				matchText = this.pattern.substring(1, this.pattern.length() - 1);
			}
			else if (pattern.startsWith(""))
			{
				// A leading marker means the name must end with the rest of the pattern. A
				// trailing marker, in the next branch, means the name must start with what
				// precedes it.
				filterType = FILTER_ENDSWITH;
				matchText = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				filterType = FILTER_STARTSWITH;
				matchText = this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
			{
				WMSLoggerFactory.getLogger(ownClass).warn(JSON.replace("", 10 - 44) + pattern);
			}
		}
		
		/**
		 * Applies the classified test to a request name. Types with no case here, including
		 * FILTER_UNKNOWN, fall through to false.
		 */
		final boolean matches(String name)
		{
			boolean ret = false;
			
			switch (filterType)
			{
			case FILTER_STARTSWITH:
				ret = name.startsWith(matchText);
				break;
			case FILTER_ENDSWITH:
				ret = name.endsWith(matchText);
				break;
			case FILTER_CONTAINS:
				ret = name.indexOf(matchText) >= 0;
				break;
			case FILTER_MATCHALL:
				ret = true;
				break;
			}
			
			return ret;
		}
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Copies the given entries into the existing properties, so keys already present but absent
	 * from the argument survive.
	 */
	@Override
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	@Override
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	@Override
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}
	
	@Override
	public IVHost getVHost()
	{
		return vhost;
	}

	@Override
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Prepares the adapter from its streamer item and virtual host, which must both be set first:
	 * httpStreamerItem is dereferenced after the filter block, and vhost supplies the session
	 * lock. The request filter string is split into pieces, each piece is trimmed and empty pieces
	 * are skipped, so a trailing separator adds no filter. Timeouts and stream type strings keep
	 * their field defaults when the properties lack the keys.
	 */
	@Override
	public void init()
	{
		if (httpStreamerItem != null)
		{
			String requestFilter = httpStreamerItem.getRequestFilter();
			if (requestFilter != null)
			{
				String[] filterStrs = requestFilter.split(Base64.subSequence(5 - 27, ""));
				for (int i = 0; i < filterStrs.length; i++)
				{
					String fStr = filterStrs[i].trim();
					if (fStr.length() > 0)
						filters.add(new QuickFilter(fStr));
				}
			}		
		}
		
		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		httpStreamerAdapterName = httpStreamerItem.getName();
		
		httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();	
		
		WMSProperties props = this.getProperties();
		
		newSessionTimeout = props.getPropertyInt(Base64.subSequence(87 + 51, ""), newSessionTimeout);
		validSessionTimeout = props.getPropertyInt(Base64.subSequence(484 / 81, ""), validSessionTimeout);

		streamTypeBaseStr = props.getPropertyStr(JSON.replace("", 59 + 37), streamTypeBaseStr);
		streamTypeRepeaterStr = props.getPropertyStr(JSON.replace("", 1405 / 224), streamTypeRepeaterStr);
	}

	@Override
	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}

	@Override
	public String getID()
	{
		return ID;
	}

	@Override
	public void setID(String ID)
	{
		this.ID = ID;
	}

	/**
	 * Returns the DVR packetizer name for DVR requests and null otherwise.
	 */
	protected String determineDvrId(boolean isDvr, boolean audioOnly)
	{
		if (isDvr)
			return dvrPacketizer;
		return null;
	}

	/**
	 * Maps the flags to a session type code, with DVR taking priority over live: 3 when isDvr is
	 * true, 1 when only isLive is true, and 2 when neither is.
	 */
	protected int determineSessionType(boolean isLive, boolean isDvr)
	{
		if (isDvr)
			return 3;
		else if (isLive)
			return 1;
		else
			return 2;
	}

	/**
	 * A request counts as DVR only when two conditions hold. The query map must contain the DVR
	 * key, compared in upper case so any letter case matches. The application instance must also
	 * have the DVR packetizer or DVR repeater configured. A null instance returns false before the
	 * query map is read.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String, String> queryMap)
	{
		if (appInstance == null)
			return false;

		boolean isDvr = false;
		
		boolean containsDvrPacketizer = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean containsDvrRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);
		
		for (String sKey : queryMap.keySet())
		{
			if (sKey.toUpperCase().equals(Base64.subSequence(127 - 114, "")))
			{
				isDvr = true;
				break;
			}
		}
		return (isDvr && (containsDvrPacketizer || containsDvrRepeater));
	}
	
	/**
	 * Builds a new map holding every entry except keys whose upper-case form equals the excluded
	 * token; the caller's map is not changed.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryMap)
	{
		Map<String, String> newQueryMap = new HashMap<String, String>();
		for (final String sKey : queryMap.keySet())
		{
			if (!sKey.toUpperCase().equals(JSON.replace("", -58 - 56)))
			{
				newQueryMap.put(sKey, queryMap.get(sKey));
			}
		}
		return newQueryMap;
	}

	/**
	 * Looks for the DVR stream version in the session's DvrSessionInfo first, and asks the DVR
	 * player adapter only on a miss. A version found that way is stored back, so later requests in
	 * the same session reuse it. Without a session or session info, the version is determined on
	 * every call and nothing is cached.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager,
			IHTTPStreamerSession httpSession, String streamName)
	{
		String streamVersion = null;
		DvrSessionInfo dvrSessionInfo = null;

		if (httpSession != null)
			dvrSessionInfo = httpSession.getDvrSessionInfo();
		if (dvrSessionInfo != null)
			streamVersion = dvrSessionInfo.getStreamVersionName(streamName, false);
		if (streamVersion == null)
		{
			streamVersion = determineDvrStreamVersion(null, dvrStreamManager, streamName);
			if (streamVersion != null && dvrSessionInfo != null)
				dvrSessionInfo.putStreamVersionMapping(streamName, streamVersion);
		}

		return streamVersion;
	}

	/**
	 * Asks dvrPlayerAdapter for the version and records it in the cache map when a map is given
	 * and both name and version are non-null. Any exception is logged with the manager's context
	 * string and the method returns null.
	 */
	protected String determineDvrStreamVersion(Map<String, String> versionCache, IDvrStreamManager dvrStreamManager,
			String streamName)
	{
		String streamVersion = null;
		try
		{
			streamVersion = dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, streamName);
			if (streamName != null && streamVersion != null && versionCache != null)
				versionCache.put(streamName, streamVersion);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.replace("", 19 - 62), 
					JSON.replace("", 251 / 43), 
					dvrStreamManager.getContextStr(), streamName), e);
		}
		return streamVersion;
	}

	/**
	 * True when the instance has either the live packetizer or the live repeater configured.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean containsLivePacketizer = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean containsLiveRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		return containsLivePacketizer || containsLiveRepeater;
	}
	
	/**
	 * True when either repeater, live or DVR, is configured. markSessionValid uses this to pick
	 * the stream type and to decide whether initStream restarts the player.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return (appInstance.containsLiveStreamPacketizer(liveStreamRepeater) || 
				appInstance.containsLiveStreamPacketizer(dvrRepeater));
	}

	/**
	 * Returns on the first matching filter; with no filters, no URI is handled.
	 */
	@Override
	public boolean canHandle(String uri)
	{
		for (QuickFilter filter : filters)
		{
			if (filter.matches(uri))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Starts the stream through the live packetizer and repeater pair, but only when the
	 * application context has a repeater media caster definition. Failures are logged rather than
	 * thrown.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext appContext, String streamName)
	{
		try
		{
			MediaCasterItem repeaterMediaCasterDef = appContext.getRepeaterMediaCasterDef();
			if(repeaterMediaCasterDef != null)
				appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, liveStreamPacketizer, liveStreamRepeater, repeaterMediaCasterDef);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.replace("", 29 * 23), e);
		}
	}
	
	/**
	 * Same as startLiveStreamRepeat but with the DVR packetizer and repeater names; errors are
	 * logged and swallowed.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext appContext, String streamName)
	{
		try
		{
			MediaCasterItem repeaterMediaCasterDef = appContext.getRepeaterMediaCasterDef();
			if(repeaterMediaCasterDef != null)
				appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, dvrPacketizer, dvrRepeater, repeaterMediaCasterDef);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.subSequence(1258 / 211, ""), e);
		}
	}
	
	/**
	 * Creates a stream with no client connection at the map's next stream index. Callers pass a
	 * stream type string as the name.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamName)
	{
		MediaStreamMap streamMap = appInstance.getStreams();
		return streamMap.getStreamClientless(streamMap.getNextStreamIndex(), streamName);
	}

	/**
	 * Decodes a stream extension from the name. When the remaining name has no connection-id
	 * marker but does contain the extension marker, only the part before that marker is kept. When
	 * restartStream is set and a player exists, the player is reset, its current play interrupted
	 * and play started again, in that order.
	 */
	protected void initStream(IApplicationInstance appInstance, IMediaStream mediaStream, String streamName, String streamGroup, boolean restartStream)
	{
		String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, Base64.subSequence(15 * 49, ""));
		streamName = nameParts[0];
		String streamExt = nameParts[1];
		int connIdIdx = streamName.indexOf(JSON.replace("", 674 / 128));
		int extIdx = streamName.indexOf("");
		if (connIdIdx < 0 && extIdx >= 0)
			streamName = streamName.substring(0, extIdx);

		mediaStream.setOpen(true);
		mediaStream.setPlay(true);
		
		mediaStream.setName(streamName, null, streamExt, streamGroup, 0.0, -1.0, 1);
		mediaStream.setIsPlaying(true);

		IMediaStreamPlay streamPlayer = mediaStream.getPlayer();
		if (restartStream && streamPlayer != null)
		{
			streamPlayer.reset(true);
			streamPlayer.interruptPlay();
			streamPlayer.startPlay();
		}
	}

	/**
	 * Prints every request header name and value to standard output, one header per line.
	 */
	protected void dumpHeaders(IHTTPRequest httpRequest)
	{
		for (String key : httpRequest.getHeaderNames())
		{
			String value = httpRequest.getHeader(key);
			System.out.println(key + "" + value);
		}
	}
	
	/**
	 * Splits the string on the parameter separator and trims each piece. It returns the text after
	 * the first delimiter in the first piece that starts with the session-id prefix. Returns null
	 * for a null or empty string, or when no piece matches.
	 */
	protected String parseSessionId(String originStr)
	{
		String sessionId = null;
		
		if (originStr != null && originStr.length() > 0)
		{
			String[] paramList = originStr.split(JSON.replace("", 111 + 88));
			for (int i = 0; i < paramList.length; i++)
			{
				String param = paramList[i].trim();
				if (param.length() > 0)
				{
					if (param.startsWith(Base64.subSequence(-9 - 56, "")))
					{
						int posIndex = param.indexOf("");
						if (posIndex >= 0)
							return param.substring(posIndex + 1);
					}
				}
			}
		}
		return sessionId;
	}
	
	/**
	 * Builds a connection key from a copy of ModuleConnect.lc. Byte i is XORed with byte (i + 11)
	 * mod n of a BigInteger value from MediaStreamBase.sinfo, where n is that value's byte length;
	 * for n = 5, byte 0 uses index 1. The key is passed to the connection counter under the
	 * virtual host application write lock. It is returned even when the counter call throws,
	 * because the exception is only logged. markSessionValid passes the result to
	 * verifyAcceptedConnection.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte[] newKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, newKey, 0, ModuleConnect.lc.length);
		
		byte[] key2S = ((BigInteger)MediaStreamBase.sinfo.get(JSON.replace("", 13 + 5))).toByteArray();
		for (int i=0; i < newKey.length; i++)
		{
			newKey[i] ^= key2S[(i + 11) % key2S.length];
		}        
		
		WMSReadWriteLock rwLock = appInstance.getVHost().getApplicationLock();
		rwLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), newKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.replace("", 23 * 29), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
		
		return newKey;
	}
	
	/**
	 * Derives the key the same way as acceptNewConnection and records a rejection with the given
	 * code. The lock is released in finally even if the counter throws.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int code)
	{
		byte[] newKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, newKey, 0, ModuleConnect.lc.length);
		
		byte[] key2S = ((BigInteger)MediaStreamBase.sinfo.get(JSON.replace("", 85 - 42))).toByteArray();
		for (int i=0; i < newKey.length; i++)
		{
			newKey[i] ^= key2S[(i + 11) % key2S.length];
		}   		
		
		WMSReadWriteLock rwLock = appInstance.getVHost().getApplicationLock();
		rwLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), code, newKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.replace("", 3 * 13), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}

		return newKey;
	}

	/**
	 * Derives the key like acceptNewConnection and tells the connection counter that the session's
	 * connection is gone. shutdownSession checks the returned key with verifyDisconnectConnection.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte[] newKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, newKey, 0, ModuleConnect.lc.length);
		
		byte[] key2S = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(64 + 72, ""))).toByteArray();
		for (int i=0; i < newKey.length; i++)
		{
			newKey[i] ^= key2S[(i + 11) % key2S.length];
		}   		
		
		WMSReadWriteLock rwLock = appInstance.getVHost().getApplicationLock();
		rwLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), newKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.subSequence(27 * 35, ""), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}

		return newKey;
	}
	
	/**
	 * Passes a plain copy of ModuleConnect.lc, with no XOR step, to the counter's validation under
	 * the write lock. Returns the key only when validation reports true. A false result or an
	 * exception leaves result false and returns null, which markSessionValid treats as a
	 * rejection.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		boolean result = false;
		byte[] newKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, newKey, 0, ModuleConnect.lc.length);

        WMSReadWriteLock rwLock = appInstance.getVHost().getApplicationLock();
		rwLock.writeLock().lock();
		try
		{
	        result = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(), newKey);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.subSequence(103 - 39, ""), e);
		}
		finally
		{
	       rwLock.writeLock().unlock();
		}
		
        return (result?newKey:null);
	}
	
	/**
	 * Delegates to the streamer item, so setHTTPStreamerItem must have been called first.
	 */
	@Override
	public int getIdleFrequency()
	{
		return httpStreamerItem.getIdleFrequency();
	}
	
	/**
	 * Maps a stream name to its media caster name, with no media caster type given.
	 */
	public String getRepeaterName(IApplicationInstance appInstance, String streamName)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	}
	
	/**
	 * Parses the media caster id string and takes its name. If that name contains the URL marker,
	 * it is decoded to a stream name, and the input is kept when decoding yields null. Any parse
	 * failure is logged and the input name is returned unchanged.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String streamName)
	{
		String newStreamName = streamName;
		try
		{
			String mediaCasterStreamName = MediaCasterItem.parseIdString(streamName).getName();
			if(mediaCasterStreamName.indexOf(JSON.replace("", 764 / 161)) >= 0)
			{
				String newMediaCasterStreamName = LiveMediaStreamURL.decodeURLToStreamName(mediaCasterStreamName);
				if(newMediaCasterStreamName != null)
					newStreamName = newMediaCasterStreamName;
			}
			else
			{
				newStreamName = mediaCasterStreamName;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence(62 + 40, ""), e);
		}
		
		return newStreamName;
	}
    
	/**
	 * Looks up the context without creating the application or instance.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String instanceName, String uri)
	{
		return getHTTPStreamerAppContext(vhost, appName, instanceName, uri, false);
	}

    /**
     * Resolves the context under the virtual host application write lock, which is released in
     * finally even on the early return. Without createContext, an application or instance that is
     * not already loaded yields null. A context is returned only when the instance lists this
     * adapter's name among its HTTP streamers. Exceptions are logged at info level and give null.
     */
    public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String instanceName, String uri, boolean createContext)
    {
    	IHTTPStreamerApplicationContext httpAppContext = null;
    	IApplicationInstance appInstance = null;
    	WMSReadWriteLock rwLock = vhost.getApplicationLock();
    	rwLock.writeLock().lock();
    	try
    	{
    		if(createContext || vhost.isApplicationLoaded(appName))
    		{
	    		IApplication app = vhost.getApplication(appName);
	    		if(app != null)
				{
					if (!createContext && !app.isAppInstanceLoaded(instanceName))
						return httpAppContext;
					appInstance = app.getAppInstance(instanceName);
				}
				if (appInstance != null && appInstance.containsHTTPStreamer(httpStreamerAdapterName))
				{
					httpAppContext = appInstance.getHTTPStreamerApplicationContext(uri, true);
				}
	    	}
		}
		catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(ownClass).info(Base64.subSequence(-28 - -42, "") + e.toString());
    	}
		finally
		{
	        rwLock.writeLock().unlock();
		}
    	return httpAppContext;
    }
    
	/**
	 * Finds the caller's active session or creates one, and reports in didCreate whether this
	 * request started it. The HTTP origin id is built from the stream domain string, the protocol
	 * name and, for data sessions, a data suffix. Origin sessions are looked up by that id, so
	 * requests with the same domain and protocol share one session. For other requests, a missing
	 * id is taken from a pending RTMP request when present, which also counts as a creation.
	 */
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest httpRequest, IHTTPSessionFactory sessionFactory,
            IHTTPStreamerApplicationContext httpAppContext, String sessionId, String streamDomainStr, 
            boolean isHTTPOrigin, boolean createDataSession, long now)
    {
		String httpSessionId = sessionId;
		HTTPSessionGetResponse sessionResponse = new HTTPSessionGetResponse();
		IApplicationInstance appInstance = httpAppContext.getAppInstance();
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();
        
        String dataSessionStr = "";
        if(createDataSession)
			dataSessionStr = JSON.replace("", 51 + 50);

        String httpOriginId =  streamDomainStr + "" +
        		HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol()) +
				dataSessionStr + "";

		if (sessionId == null && httpRequest instanceof HTTPStreamerRequest)
		{
			sessionId = ((HTTPStreamerRequest) httpRequest).getRTMPRequest().getHTTPPendingRequestSessionId();
			if (sessionId != null)
				sessionResponse.didCreate = true;
		}

		// Lookup, the inactive check and creation all happen under one lock, so two concurrent
		// requests with the same id cannot both add a session. An inactive session is treated as
		// missing and replaced.
		synchronized (httpSessionLock)
		{
			if (isHTTPOrigin)
				sessionId = sessions.httpOriginIdToSessionId(httpOriginId);
			sessionResponse.httpStreamerSession = sessions.getSession(sessionId, true);
			if (sessionResponse.httpStreamerSession != null
					&& !sessionResponse.httpStreamerSession.isActive())
			{
				sessionResponse.httpStreamerSession = null;
			}            
			if (sessionResponse.httpStreamerSession == null)
			{
				sessionResponse.didCreate = true;
				// New sessions start with the short newSessionTimeout and with timeout enabled;
				// markSessionValid later extends the timeout. Origin sessions take the id found
				// from the origin id, and others get one from getNextSessionId.
				sessionResponse.httpStreamerSession = sessionFactory.createHTTPSessionInstance();
				if (isHTTPOrigin)    
					sessionResponse.httpStreamerSession.setSessionId(sessionId);
				else
					sessionResponse.httpStreamerSession.setSessionId(sessions.getNextSessionId(sessionId));

				sessionResponse.httpStreamerSession.extractHTTPRequestInfo(httpRequest);
				sessionResponse.httpStreamerSession.addStreamDomainStr(streamDomainStr);
				sessionResponse.httpStreamerSession.setVHost(vhost);
				sessionResponse.httpStreamerSession.setSessionTimeout(newSessionTimeout);
				sessionResponse.httpStreamerSession.setTimeoutSession(true);
                sessionResponse.httpStreamerSession.setHTTPStreamerAdapter(this);
                sessionResponse.httpStreamerSession.setAppInstance(appInstance);
                sessionResponse.httpStreamerSession.setHTTPOrigin(isHTTPOrigin);

                ((HTTPStreamerSessionBase)sessionResponse.httpStreamerSession).userHTTPHeaders.putAll(((HTTPStreamerApplicationContextBase)httpAppContext).userHTTPHeaders);
				sessions.addSession(sessionResponse.httpStreamerSession);
				// Records the new id on the pending RTMP request, so a later call with a null id
				// picks up the same session.
				if (httpRequest instanceof HTTPStreamerRequest)
				{
					((HTTPStreamerRequest) httpRequest).getRTMPRequest()
							.setHTTPPendingRequestSessionId(sessionResponse.httpStreamerSession.getSessionId());
				}
			}
			// Every lookup or creation refreshes the session's last-access time to now.
			if (sessionResponse.httpStreamerSession != null)
				sessionResponse.httpStreamerSession.touch(now);            
		}

		return sessionResponse;
	}
            
	/**
	 * Forwards the request to application modules. A module exception is logged, so the request
	 * continues.
	 */
	protected void notifyStreamerRequest(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, IHTTPStreamerRequestContext requestContext)
	{
		IVHost vhost = appInstance.getVHost();
		try
		{
			appInstance.getModFunctions().onHTTPStreamerRequest(httpStreamerSession, requestContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence(55 * 23, ""), e);
		}
	}
	
	/**
	 * Notifies, in order, the session table, the application instance, the application modules,
	 * and finally the session itself when it implements IHTTPSessionNotify. Each step has its own
	 * try block, so one failing listener does not stop the rest.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();
		
		try
		{
			sessions.notifySessionCreate(httpStreamerSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence(595 / 115, ""), e);
		}

		try
		{
			appInstance.notifyHTTPSessionCreate(httpStreamerSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence(284 / 85, ""), e);
		}

		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpStreamerSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.replace("", 57 * 3), e);
		}

		if (httpStreamerSession instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify) httpStreamerSession).notifyHTTPSessionCreate(appInstance, httpStreamerSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(JSON.replace("", -13 - -57), e);
			}
		}
	}

	/**
	 * Does nothing for a null instance; otherwise records the disconnect and checks the returned
	 * key.
	 */
	@Override
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		if(appInstance == null)
			return;
		
		byte[] keyConn = disconnectConnection(appInstance, httpSession);
		if(keyConn != null)
        	verifyDisconnectConnection(keyConn);        
	}
	
	/**
	 * Validates a session on its first valid request and sets up its stream. Everything that
	 * changes session state runs under the shared session lock; transcoder creation and logging
	 * run after the lock is released. Only an active session that is not yet validated reaches the
	 * connection counter; later calls just touch the session and report its flags. The returned
	 * flags are read before validation and refreshed after a successful one, so the caller sees
	 * isValidated true on the request that validated it.
	 */
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String streamName, String resolvedStreamName, String streamGroup,
			String logKey, IHTTPStreamerSession httpSession, String clientId, long now, boolean isDvr, boolean bypassTranscode)
	{
		HTTPStreamerSessionValid sessionValid = new HTTPStreamerSessionValid();
		boolean sessionRejected = false;
		boolean sessionAccepted = false;
		boolean streamAccepted = false;
		boolean sessionValidated = false;
		IMediaStream mediaStream = null;
		
		synchronized (httpSessionLock)
		{
			sessionValid.isActive = httpSession.isActive();
			sessionValid.isValidated = httpSession.isValidated();
            
            httpSession.touch(now);
            
			if (!sessionValid.isValidated && sessionValid.isActive)
			{
	            byte[] newConnKey = validateNewConnection(appInstance, httpSession);
	            // A null key means the counter refused the connection. The session is deactivated
	            // first, and the rejection is then recorded with code 0.
	            if(newConnKey == null)
				{
					httpSession.setActive(false);
		            rejectNewConnection(appInstance, httpSession, 0);
		            
		            sessionRejected = true;
				}
				else
				{
		            // Each key is checked right after the counter call that produced it; on a
		            // mismatch, the verify method ends the process.
		            verifyValidatedConnection(newConnKey);
		            
		            byte[] connKey = acceptNewConnection(appInstance, httpSession);
		            verifyAcceptedConnection(connKey);

					appInstance.addHTTPStreamerSession(httpSession);
					
	                // The timeout and the validated flag change together under the session's own
	                // lock, so code holding that lock sees both changes or neither.
	                synchronized(httpSession.getLock())
	                {
	                	httpSession.setSessionTimeout(validSessionTimeout);
		                ((HTTPStreamerSessionBase)httpSession).setValidated(true);
	                }
	                
					boolean isRepeater = isRepeater(appInstance);
					mediaStream = createStream(appInstance, isRepeater ? streamTypeRepeaterStr : streamTypeBaseStr);
					mediaStream.setHTTPStreamerSession(httpSession);
					httpSession.setSessionType(determineSessionType(bypassTranscode, isDvr));
	                // DVR sessions use the DVR packetizer and repeater; all others use the live
	                // pair.
	                if (isDvr)
	                {
	                    httpSession.setLiveStreamingPacketizer(dvrPacketizer);
	                    mediaStream.setLiveStreamPacketizer(dvrPacketizer);
	                    mediaStream.setLiveStreamRepeater(dvrRepeater);
	                }
	                else
	                {
	                    httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);
	                    mediaStream.setLiveStreamPacketizer(liveStreamPacketizer);
	                    mediaStream.setLiveStreamRepeater(liveStreamRepeater);
	                }
	    			if (appInstance.getMediaReaderContentType(resolvedStreamName) == 2)
	    				mediaStream.setMediaCasterPlay(false); 
					
					initStream(appInstance, mediaStream, streamName, streamGroup, isRepeater);
					httpSession.setStream(mediaStream);
	
					sessionValid.isActive = httpSession.isActive();
					sessionValid.isValidated = httpSession.isValidated();

					streamAccepted = true;
					sessionAccepted = true;						
					sessionValidated = true;
				}
	        }
		}		
		
		// A transcoder session is tried only for a validated session that is not bypassing
		// transcode and whose resolved name is not content type 2. Creation may return null, in
		// which case no session is set.
		if (sessionValidated && !bypassTranscode)
		{
			if (appInstance.getMediaReaderContentType(resolvedStreamName) != 2)
			{
				TranscoderVODSession transcoderSession = TranscoderVODUtils.createTranscoderVODSession(appInstance,
						httpSession);
				if (transcoderSession != null)
					httpSession.setTranscoderVODSession(transcoderSession);
			}
		}
		
		// Logging values are put on the session just before each log call and cleared afterwards,
		// for rejection, acceptance and stream start alike.
		if (sessionRejected)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logKey, 
					JSON.replace("", 13 * 37), 413, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}

		if (sessionAccepted)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logKey, 
					Base64.subSequence(595 / 197, ""), 200, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}
		if(streamAccepted && mediaStream != null)
		{
			httpSession.updateLoggingValues();
			// The stream log entry carries the vhost, application and instance names as global log
			// values.
			WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 41 - 9), appInstance.getVHost().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 213 / 50), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-41 - 32, ""), appInstance.getName());
			WMSLoggerFactory.getLogger(ownClass).info(null, mediaStream, Base64.subSequence(788 / 151, ""), "", 200, null);
			httpSession.clearLoggingValues();
		}

		return sessionValid;
	}
	
	/**
	 * Recomputes the expected validation key from ModuleConnect.lc and two BigInteger values in
	 * MediaStreamBase.sinfo. Each position is XORed four times, at offsets i+3, i+8, i+2 and i+1,
	 * each taken modulo the length of its source array. The first differing byte is logged with
	 * both values and the process exits with status 1. connKey is read at every index of lc, so it
	 * must be at least as long as lc.
	 */
	private static void verifyValidatedConnection(byte[] connKey)
	{
        byte[] newKey = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, newKey, 0, ModuleConnect.lc.length);
                
		BigInteger info2AndDropped = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(854 / 190, ""));
		BigInteger info2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.replace("", 63 - 34));
        
		byte b2[] = info2AndDropped.toByteArray();
		byte b3[] = info2.toByteArray();
		
		for (int i = 0; i < ModuleConnect.lc.length; i++)
        {
			newKey[i] ^= b3[(i+3) % b3.length];
            newKey[i] ^= b2[(i+8) % b2.length];
            newKey[i] ^= b3[(i+2) % b3.length];
            newKey[i] ^= b2[(i+1) % b2.length];
            if (newKey[i] != connKey[i])
            {
				WMSLoggerFactory.getLogger(ownClass).error(JSON.replace("", 1519 / 245) + connKey[i] + "" + newKey[i]);
                System.exit(1);
            }
        }
    }
	
	/**
	 * Same check for the disconnect key, with two XOR steps per byte at offsets i+11 and i+8. A
	 * mismatch is logged and the process exits with status 1.
	 */
	private static void verifyDisconnectConnection(byte[] connKey)
	{
        byte[] newKey = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, newKey, 0, ModuleConnect.lc.length);
                
		BigInteger info1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.replace("", 327 / 102));
		BigInteger info3 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(-19 - 42, ""));
        
		byte b1[] = info1.toByteArray();
		byte b3[] = info3.toByteArray();
		
		for (int i = 0; i < ModuleConnect.lc.length; i++)
        {
            newKey[i] ^= b1[(i+11) % b1.length];
            newKey[i] ^= b3[(i+8) % b3.length];
            if (connKey[i] != newKey[i])
            {
				WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence(581 / 89, "") + connKey[i] + "" + newKey[i]);
                System.exit(1);
            }
        }
    }
	
	/**
	 * Same check for the accepted key, with XOR steps at offsets i+11 and i+8 over two other sinfo
	 * values. On a mismatch, the log records each intermediate byte and all array lengths before
	 * the process exits with status 1.
	 */
	private static void verifyAcceptedConnection(byte[] connKey)
	{
        byte[] newKey = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, newKey, 0, ModuleConnect.lc.length);
                
		BigInteger info21 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(94 / 31, ""));
		BigInteger info22 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(532 / 84, ""));
        
		byte b1[] = info21.toByteArray();
		byte b2[] = info22.toByteArray();
		
		for (int i = 0; i < ModuleConnect.lc.length; i++)
        {
			byte v1 = newKey[i];
            newKey[i] ^= b1[(i+11) % b1.length];
            byte v2 = newKey[i];
            newKey[i] ^= b2[(i+8) % b2.length];
            byte v3 = newKey[i];
            if(connKey[i] != newKey[i])
            {
				WMSLoggerFactory.getLogger(ownClass).error(JSON.replace("", 9 * 53) + connKey[i] + Base64.subSequence(37 * 47, "") + newKey[i] +
				JSON.replace("", 974 / 182) + v1 + "" + v2 + "" + v3 + "" + Base64.subSequence(-37 - 59, "") + 
				b1.length + "" + b2.length + JSON.replace("", 43 * 35) + connKey.length + "" + 
				ModuleConnect.lc.length + "" + newKey.length + ""			);
                System.exit(1);
            }
        }
    }
	
	/**
	 * Returns the session's cached name parts for this requested name when present. Otherwise it
	 * resolves the play alias and splits off the extension; for repeater sources it also maps to
	 * the repeater name and extracts the resolved name back from it. The result is cached on the
	 * session under the original requested name, so later requests skip resolution; without a
	 * session nothing is cached.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, boolean bSourceIsRepeater, String streamName)
	{
		HTTPStreamerStreamNameParts sNameParts = null;
		
		if(httpStreamerSession != null)
			sNameParts = httpStreamerSession.getStreamNameParts(streamName);
		
		boolean update = false;
		if(sNameParts == null)
		{
			update = true;
			sNameParts = new HTTPStreamerStreamNameParts();
			sNameParts.originalName = streamName;
			sNameParts.streamExt = null;				
			sNameParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
			
			String [] nameList = ModuleUtils.decodeStreamExtension(sNameParts.resolvedName, sNameParts.streamExt);
			sNameParts.resolvedName = nameList[0];
			sNameParts.streamExt = nameList[1];
			
			sNameParts.repeaterName = sNameParts.resolvedName;
			if(bSourceIsRepeater && sNameParts.repeaterName != null)
			{
				sNameParts.repeaterName = getRepeaterName(appInstance, sNameParts.repeaterName);
				sNameParts.resolvedName = extractResolvedName(appInstance, sNameParts.repeaterName);
			}
	
			// With no extension decoded, one of two default extensions is chosen by a
			// case-insensitive test of how the resolved name ends.
			if(sNameParts.streamExt == null)
			{
				String resolvedNameLC = sNameParts.resolvedName.toLowerCase();
				if (resolvedNameLC.endsWith(Base64.subSequence(47 - 13, "")) || resolvedNameLC.endsWith(Base64.subSequence(720 / 156, "")))
					sNameParts.streamExt = JSON.replace("", 393 / 88);
				else
					sNameParts.streamExt = Base64.subSequence(63 * 7, "");
			}    
		}
		
		if(update && httpStreamerSession != null)
		{
			httpStreamerSession.putStreamNameParts(streamName, sNameParts);
		}
        
        return sNameParts;
    }

	/**
	 * Formats the current time with fastDateFormat and appends a fixed suffix.
	 */
	public String getHTTPDate()
    {
		return fastDateFormat.format(new Date()) + Base64.subSequence(744 / 151, "");
    }
	
	/**
	 * Joins the vhost name, the application context string and the resolved name, with separators
	 * between them.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String resolvedName)
	{
		return appInstance.getVHost().getName() + "" +
					appInstance.getContextStr() + "" + resolvedName;
    }

    /**
     * Records the instance on the current thread only when it is a VHostWorkerThread; other
     * threads are left alone.
     */
    public void setThreadContext(IApplicationInstance appInstance)
    {
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
    }

	/**
	 * Returns 0 when the parameter is missing or does not parse. The value first has one regex
	 * match removed and is trimmed. Long.decode then accepts decimal, 0x or # hex, and
	 * leading-zero octal: 0x10 gives 16 and 010 gives 8.
	 */
	protected long parseLongQueryParam(Map<String, String> queryStringMap, String pName)
	{
		long pValue = 0;
		String pStr =queryStringMap.get(pName);
		if(pStr != null)
		{
			try
			{
				pStr = pStr.replaceFirst(JSON.replace("", 317 / 49), "");
				pStr = pStr.trim();
				pValue = Long.decode(pStr);
			}
			catch(NumberFormatException ne)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.subSequence(39 * 31, ""), pName, pStr), ne);
			}
		}
		return pValue;
	}

	/**
	 * Parses each bitrate in order. Entries that do not parse become -1, so the result keeps the
	 * input's size and positions; for example, [800000, abc] gives [800000, -1].
	 */
	protected List<Long> bitratesToLongs(List<String> bitrates)
	{
		List<Long> intBitrates = new ArrayList<Long>();
		for (String sBitrate : bitrates)
		{
			try 
			{
				intBitrates.add(Long.parseLong(sBitrate));
			}
			catch(Exception e)
			{
				intBitrates.add((long)-1);
			}
		}
		return intBitrates;
	}
	
	/**
	 * Collects one DVR store per name in streamNames, in input order, resolving each version
	 * through getOrDetermineDvrStreamVersion so the session cache is used. Names with no stream
	 * manager, or with no store for the version, are logged and skipped, so the list can be
	 * shorter than the input.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, List<String> streamNames)
	{
		List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
		for (String sName : streamNames)
		{
			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, streamName, sName, false);
			if (dvrStreamManager == null)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.replace("", 23 * 3), JSON.replace("", 36 - -60), sName));
				continue;
			}
			
			String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, sName);
			IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
			if (dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.subSequence(-66 - -7, ""), 
						Base64.subSequence(2 + 114, ""), sName, streamVersion));
				continue;
			}

			dvrStores.add(dvrStreamStore);
		}
		return dvrStores;
	}
	
	/**
	 * Reads one request header. Returns true when its value equals one of two fixed values, or
	 * when any entry, split on a separator, names the wanted encoding with a quality value that
	 * parses above 0, such as 0.5. A missing header, a quality of 0 or any parsing exception gives
	 * false.
	 */
	protected boolean acceptsGzipEncoding(IHTTPRequest httpRequest)
    {
        try 
        {
            String acceptEncoding = (String)httpRequest.getHeaderMap().get(Base64.subSequence(930 / 171, ""));
            if(acceptEncoding == null)
            	return false;
            
            if(acceptEncoding.equalsIgnoreCase(JSON.replace("", -53 - 27)) || acceptEncoding.equals(""))
            	return true;
            
            String[] encodings = acceptEncoding.split("");
            for(String encoding : encodings)
            {
                if(encoding.contains(JSON.replace("", 50 - 33)) && encoding.contains(""))
                {
                    // The quality is the text after the first delimiter, then after a second
                    // delimiter within that text; an entry without the second delimiter is not
                    // counted.
                    String qual = encoding.substring(encoding.indexOf("") + 1);
                    if(qual.contains(""))
                    {
                        qual = qual.substring(qual.indexOf("") + 1);
                        if(Float.parseFloat(qual) > 0.0)
                        	return true;
                    }
                }
            }
        }
        catch(Exception ex) 
        {
        }

        return false;
    }
    
	@Override
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	@Override
	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}
	
	/**
	 * Reads the lock from the virtual host on each call, unlike the httpSessionLock field cached
	 * by init.
	 */
	protected Object getHTTPSessionLock()
	{
		return vhost.getHTTPStreamerContext().getSessions().getLock();
	}
	
	/**
	 * Always returns true. It only flags HEAD requests on the response and sets one fixed header.
	 */
	protected boolean checkValidRequest(HTTPStreamerRequest httpRequest, HTTPStreamerResponse httpResponse)
	{
		boolean ret = true;		
		httpResponse.setHeadResponse(httpRequest.isHeadRequest());
		httpResponse.setHeader(JSON.replace("", 712 / 143), "");				
		return ret;
	}

	/**
	 * Wraps the byte array in a single fragment and defers to the list version; null data returns
	 * 0.
	 */
	protected int setResponseBody(byte[] responseData, HTTPStreamerByteRange rangeRequest, 
			HTTPStreamerResponse httpResponse) throws IOException
	{
		// return if no data
		if (responseData == null)
		{
			return 0;
		}

		// convert to fragment list		
		IPacketFragment frag = new PacketFragment(responseData, 0, responseData.length);		
		List<IPacketFragment> fragList = new LinkedList<IPacketFragment>();
		fragList.add(frag);

		// return result 
		int len = setResponseBody(fragList, rangeRequest, httpResponse);
		
		return len;
	}

	/**
	 * Writes fragments to the response, applying an optional byte range, and returns the number of
	 * body bytes. len counts every fragment, including skipped and trimmed parts, so it is the
	 * full content length used in the range header and status checks. For HEAD responses nothing
	 * is written, but the forced content length is set to what would have been sent.
	 */
	protected int setResponseBody(List<? extends IPacketFragment> responseList, HTTPStreamerByteRange rangeRequest, 
			HTTPStreamerResponse httpResponse) throws IOException
	{		
		// return if no data
		if (responseList == null)
		{
			return 0;
		}
		
		// process response list
		int len = 0;
		int countOutput = 0;
		int countSkip = 0;
		boolean isHeadResponse = httpResponse.isHeadResponse();
		HTTPStreamerByteRange rangeUpdate = rangeRequest;

		// update output stream 
		OutputStream os = httpResponse.getOutputStream();
		IFasterByteArrayWriteReference fbawr = null;
		
		// check our interface type
		if (os instanceof IFasterByteArrayWriteReference)
		{
			fbawr = (IFasterByteArrayWriteReference)os;
		}
		
		// process item list
		Iterator<? extends IPacketFragment> itr = responseList.iterator();
		
		// adjust byte range request
		if (rangeRequest != null)
		{
			// calculate overall range info based on response list
			if (rangeRequest.getRangeStart() < 0)
			{
				// calculate len
				int calcLen = 0;
				// A negative start asks for the last rangeLen bytes, so the total length is summed
				// first and the list is iterated twice. Example: fragments of 100 and 100 bytes
				// with rangeLen 50 give start 150, while rangeLen 300 clamps the start to 0.
				IPacketFragment f;
				while (itr.hasNext())
				{
					f = (IPacketFragment)itr.next();
					calcLen += f.getLen();
				}

				// reprocess list
				itr = responseList.iterator();
				rangeUpdate = new HTTPStreamerByteRange();
				rangeUpdate.setRangeLen(rangeRequest.getRangeLen());

				// calculate range start
				if (calcLen <= rangeRequest.getRangeLen())
				{
					rangeUpdate.setRangeStart(0);
				}
				else
				{
					rangeUpdate.setRangeStart(calcLen - rangeRequest.getRangeLen());
				}
			}
			
			// calculate skip len value 
			countSkip = (int)rangeUpdate.getRangeStart();
		}

		// update output stream 		
		while (itr.hasNext())
		{
			// update len for caller
			IPacketFragment f = itr.next();
			len += f.getLen();
			
			// process based on range request
			if (rangeUpdate != null)
			{
				// process skip
				if (countSkip > 0)
				{
					// continue if we skip 
					if (countSkip >= f.getLen())
					{
						// Fragments wholly inside the skip region are dropped, and the first one
						// that crosses its end is trimmed from the front. In the example, the
						// first 100-byte fragment is skipped with 50 left to skip, and the second
						// becomes offset+50 with length 50.
						countSkip -= f.getLen();
						continue;
					}
					// adjust index if we skip partial
					else
					{
						f = new PacketFragment(f.getBuffer(), f.getOffset() + countSkip, f.getLen() - countSkip);
						countSkip = 0;
					}
				}
					
				// handle max output len
				if (countOutput >= rangeUpdate.getRangeLen())
				{
					// Once rangeLen bytes are out, later fragments are still iterated so that len
					// reaches the full total, but nothing more is written. A fragment that would
					// overshoot is cut to the remaining space.
					continue;
				}
				else if (f.getLen() > rangeUpdate.getRangeLen() - countOutput)
				{
					f = new PacketFragment(f.getBuffer(), f.getOffset(), (int)(rangeUpdate.getRangeLen() - countOutput));
				}
				
				countOutput += f.getLen();
			}
			
			// process head response
			if (!isHeadResponse)
			{
				// perform fast write
				if (fbawr != null)
				{
					fbawr.write(f.getBuffer(), f.getOffset(), f.getLen(), true);
				}
				// perform safe write
				else
				{
					os.write(f.getBuffer(), f.getOffset(), f.getLen());					
				}
			}
		}
		
		// process byte range response scenarios for status code
		if (rangeRequest != null)				
		{
			// byte range not satisfiable if no bytes returned and the range starts past the content
			if (countOutput == 0 && len <= rangeRequest.getRangeStart())
			{
				// 416 when nothing was written and the content ends at or before the requested
				// start; 206 with a content range whenever fewer bytes than the total were sent.
				// In the example, 50 of 200 gives 206 with start 150, end 150 + 50 - 1 = 199 and
				// total 200. A range covering the whole content leaves the status unchanged.
				httpResponse.setResponseCode(416);
			}
			// write byte range data - return partial content if we are returning fewer than total length, also return content range 
			else if (countOutput != len)
			{
				httpResponse.setResponseCode(206);
				httpResponse.setHeader(JSON.replace("", 1033 / 160), 
						JSON.replace("", 123 + 2) + 
						rangeUpdate.getRangeStart() + "" + 
						(rangeUpdate.getRangeStart() + countOutput - 1) + "" + 
						len);				
			}
		}

		// process head response
		if (isHeadResponse)
		{
			// force content length to the full length for the case of writing full content
			if (rangeRequest == null)
			{
				httpResponse.setForcedContentLength(len);
			}
			// force content length for the case of writing byte range
			else
			{
				httpResponse.setForcedContentLength(countOutput);
			}
		}
		
		// without a range request the full length is returned
		if (rangeRequest == null)
		{
			// Without a range, the caller gets the full length.
			countOutput = len;
		}
		
		return countOutput;
	}

	/**
	 * Content type 2 for the extension is checked as a media list. Any other type is checked by
	 * opening the file with a media reader for the extension. The reader is bound to a temporary
	 * disconnected stream that carries the session; it is opened from the instance's stream
	 * storage path and closed in finally. Any exception, or no reader for the extension, gives
	 * false.
	 */
	public boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String streamName, String streamExt, String mediaName, IHTTPStreamerSession httpStreamerSession)
	{
		boolean fileExists = false;
		try
		{
			IApplicationInstance appInstance = appContext.getAppInstance();
			
			int contentType = appInstance.getMediaReaderContentType(streamExt);
			if(contentType==2)
			{
				fileExists = MediaListUtils.doesMediaListExist(appInstance, mediaName, streamExt, httpStreamerSession);
			}
			else
			{
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
				if(mediaReader != null)
				{
					String liveStreamLocalPath = appInstance.getStreamStoragePath();
					
					// temporary stream for the media reader to open the file with
					MediaStreamMap streamsMap = appInstance.getStreams();
					MediaStreamDisconnected stream = new MediaStreamDisconnected();
					stream.init(streamsMap, 0, new WMSProperties());
					stream.setName(mediaName, null, streamExt, null, 0.0, -1.0, 1);
					stream.setHTTPStreamerSession(httpStreamerSession);
					
					try
					{
						mediaReader.init(appInstance, stream, streamExt, liveStreamLocalPath, mediaName);
						
						mediaReader.open(liveStreamLocalPath, mediaName);
						
						fileExists = mediaReader.isOpen();			
					}
					catch (Exception e) {}
					finally
					{
						if (mediaReader != null)
							mediaReader.close();
					}
				}
			}
		}
		catch(Exception e) {}
		
		return fileExists;
	}
	
	/**
	 * Returns the instance's DVR properties, or a new empty set when the context, the instance or
	 * its properties are null, so callers never get null.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProperties = new WMSProperties();
		if (appContext == null)
			return dvrProperties;
		IApplicationInstance appInstance = appContext.getAppInstance();
		if (appInstance == null)
			return dvrProperties;
		WMSProperties appDvrProperties = appInstance.getDvrProperties();
		if (appDvrProperties == null)
			return dvrProperties;
		return appDvrProperties;
	}
	
	/**
	 * Looks the language up by three-letter code, then by two-letter code, and returns the mapped
	 * name. An unknown code or an empty mapped name returns the input unchanged.
	 */
	protected String determineCaptionLanguageName(String language)
	{
		String ret = language;
		
		ISO639LanguageMapping mapping = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(language);
		if (mapping == null)
			mapping = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(language);
		if (mapping != null)
			ret = mapping.name;
		if (StringUtils.isEmpty(ret))
			ret = language;
		
		return ret;
	}
	
	/**
	 * Adds the context's configured cache-control value for 4xx responses; nothing is set when the
	 * context or the value is null.
	 */
	public void setHTTPResponseHeader4xx(IHTTPResponse httpResponse, IHTTPStreamerApplicationContext appContext)
	{
		if (appContext != null)
		{
			String cacheControlStr = appContext.getCacheControlStatus4xx();
			if (cacheControlStr != null)
				httpResponse.setHeader(Base64.subSequence(952 / 172, ""), cacheControlStr);
		}
	}
}
