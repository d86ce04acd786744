/*
 * Handles encryption-key callbacks for four stream paths: Cupertino VOD and live chunks, MPEG-DASH
 * (CENC) VOD and live chunks, and Smooth Streaming PlayReady VOD and live setup. Each callback
 * maps the stream name to a resource through the configured mapper, then fills in the supplied key
 * object. Keys come from one of two pre-fetch caches, one for MPEG-DASH and one shared by
 * Cupertino and Smooth. Per-session state is a VerimatrixSession stored in the index file's or
 * packetizer's properties, and it tracks whether a key is still pending or was ever served.
 * onAppStart must run first: it loads configuration, creates the random generator, initialises the
 * caches and mapper, and starts a pinger thread whose ping calls refresh key-server availability
 * and trim the caches.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoVCAS;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ModuleDRMVerimatrix extends ModuleBase
{

	/**
	 * Defaults used to seed the fields below before loadConfiguration reads application
	 * properties. The MPEG-DASH fields reuse the Cupertino defaults rather than having their own.
	 */
	public static final String DEFAULT_SMOOTHFAILLICENSEURL = "";
	public static final boolean DEFAULT_SMOOTHIFFAILFAKEKEY = false;
	public static final int DEFAULT_SMOOTHREQUESTTIMEOUT = 5000;
	public static final boolean DEFAULT_SMOOTHKEYSERVERSECURE = false;
	public static final String DEFAULT_CUPERTINOFAILLICENSEURL = "";
	public static final boolean DEFAULT_CUPERTINOIFFAILFAKEKEY = false;
	public static final int DEFAULT_CUPERTINOREQUESTTIMEOUT = 5000;
	public static final boolean DEFAULT_CUPERTINOKEYSERVERSECURE = false;
	public static final String DEFAULT_CUPERTINOLIVESTREAMPACKETIZER = "";
	public static final int DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT = 1;
	public static final int DEFAULT_CUPERTINOKEYROTATEINTERVAL = 0;
	public static final boolean DEFAULT_CUPERTINOCALLCREATE = false;
	public static final String DEFAULT_STREAMTORESOURCEMAPPERPATH = "";
	public static final int DEFAULT_PINGTIMEOUT = 4000;
	public static final int DEFAULT_PINGINTERVAL = 4000;

	/**
	 * Per-chunk record attached to a Cupertino VOD CupertinoEncInfo when a key URL is assigned. It
	 * carries enough to fetch the real key later in the case 3/6 branch, which reads and sets
	 * delivered while holding lock.
	 */
	class VerimatrixKey
	{
		/**
		 * Set to true once real or random key bytes have been written into the owning encInfo, so
		 * later calls for the same chunk do not fetch again.
		 */
		boolean delivered = false;
		String streamId = null;
		long position = 0;
		String keyToken = null;
	}

	/**
	 * Per index file (VOD) or per packetizer (live) state, created on the first callback and
	 * stored in that object's properties map.
	 */
	class VerimatrixSession
	{
		String licenseUrl = null;
		String token = null;
		/**
		 * True until a key is assigned to the session, and set back to true whenever a fetch
		 * fails, so the next chunk retries even when it is not on a rotation boundary.
		 */
		boolean keyPending = true;
		/**
		 * Becomes true after the first real key and is never cleared here; the live and MPEG-DASH
		 * fake-key paths check it so that random keys are used only for sessions that never got a
		 * real key.
		 */
		boolean keyServed = false;
	}

	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";

	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";

	/**
	 * Byte length of placeholder keys, random fallback keys and random MPEG-DASH key IDs; 16 bytes
	 * hex-encode to the 32 characters that toGuidString expects.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;
	public static final int SMOOTH_KEYLENGTH = 16;
	public static final int MPEGDASH_KEYLENGTH = 16;

	/**
	 * Type codes used only by hasKeyServer and ping; other methods compare against the
	 * VerimatrixResource constants instead.
	 */
	static private int resourceTypeCupertino = 1;
	static private int resourceTypeSmooth = 2;
	static private int resourceTypeMpegDash = 3;

	protected boolean protectCupertinoStreaming = false;
	protected String cupertinoKeyServerIpAddress = null;
	protected int cupertinoKeyServerPort = 12684;
	/**
	 * Availability starts as true, so isServerAvailable reports a configured server as up until a
	 * ping gets a response outside 200-299.
	 */
	protected boolean cupertinoKeyServerAvailable = true;
	protected boolean cupertinoKeyServerSecure = DEFAULT_CUPERTINOKEYSERVERSECURE;
	protected boolean cupertinoIfFailFakeKey = DEFAULT_CUPERTINOIFFAILFAKEKEY;
	protected String cupertinoFailLicenseURL = Base64.subSequence(43 + 102, "");
	protected int cupertinoRequestTimeout = DEFAULT_CUPERTINOREQUESTTIMEOUT;
	protected String cupertinoLiveStreamPacketizer= JSON.replace("", 49 * 7);
	/**
	 * Overwritten in loadConfiguration from the packetizer and streamer settings, then used as
	 * divisors in fillInResource to turn a rotation interval into chunks per key.
	 */
	protected int cupertinoLiveChunkDurationTarget = 10000;
	protected int cupertinoVodChunkDurationTarget = 10000;
	/**
	 * When true, VOD keys are chosen per HTTP session from its numeric session id rather than by
	 * chunk number.
	 */
	protected boolean cupertinoVodPerSessionKeys = false;
	/**
	 * Zero disables rotation: every doPreFetch test then falls back to session.keyPending and the
	 * position stays 0.
	 */
	protected int cupertinoKeyRotateInterval = DEFAULT_CUPERTINOKEYROTATEINTERVAL;
	/**
	 * Used by fillInResource only when the mapper returns a resource with a negative
	 * positionCount.
	 */
	protected int cupertinoDefaultPositionCount = DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT;
	protected boolean cupertinoCallCreate = DEFAULT_CUPERTINOCALLCREATE;

	protected boolean protectSmoothStreaming = false;
	protected String smoothKeyServerIpAddress = null;
	protected int smoothKeyServerPort = 12681;
	protected boolean smoothKeyServerAvailable = true;
	protected boolean smoothKeyServerSecure = DEFAULT_SMOOTHKEYSERVERSECURE;
	protected boolean smoothIfFailFakeKey = DEFAULT_SMOOTHIFFAILFAKEKEY;
	protected String smoothFailLicenseURL = JSON.replace("", 51 * 3);
	protected int smoothRequestTimeout = DEFAULT_SMOOTHREQUESTTIMEOUT;

	protected boolean protectMPEGDashStreaming = false;
	protected String mpegdashKeyServerIpAddress = null;
	protected int mpegdashKeyServerPort = 12684;
	protected boolean mpegdashKeyServerAvailable = true;
	protected boolean mpegdashKeyServerSecure = DEFAULT_CUPERTINOKEYSERVERSECURE;
	protected boolean mpegdashIfFailFakeKey = DEFAULT_CUPERTINOIFFAILFAKEKEY;
	protected String mpegdashFailLicenseURL = Base64.subSequence(57 - 1, "");
	protected int mpegdashRequestTimeout = DEFAULT_CUPERTINOREQUESTTIMEOUT;
	protected String mpegdashLiveStreamPacketizer= JSON.replace("", 516 / 107);
	protected int mpegdashLiveChunkDurationTarget = 10000;
	protected int mpegdashVodChunkDurationTarget = 10000;
	protected boolean mpegdashVodPerSessionKeys = false;
	protected int mpegdashKeyRotateInterval = DEFAULT_CUPERTINOKEYROTATEINTERVAL;
	protected int mpegdashDefaultPositionCount = DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT;
	protected boolean mpegdashCallCreate = DEFAULT_CUPERTINOCALLCREATE;

	/**
	 * Stays null until loadConfiguration builds it from vcasSystemId, and is then the key under
	 * which applyResourceToCencInfo adds and looks for the VCAS DRM entry.
	 */
	protected String mpegdashDRMhashKey = null;
	protected String vcasSystemId = Base64.subSequence(59 * 47, "");

	protected String streamToResourceMapperPath = JSON.replace("", 31 - -47);

	/**
	 * Guards the key-server addresses and availability flags read by hasKeyServer,
	 * isServerAvailable and ping, and the VerimatrixKey.delivered updates made together with
	 * encInfo writes.
	 */
	protected Object lock = new Object();

	protected IApplicationInstance appInstance = null;

	/**
	 * Two separate caches, so MPEG-DASH keys, which are looked up by mapped position values, are
	 * kept apart from the Cupertino/Smooth keys, which are looked up by plain positions.
	 */
	protected VerimatrixPreFetchRunner preFetchCacheCupertinoSmooth = new VerimatrixPreFetchRunner();
	protected VerimatrixPreFetchRunner preFetchCacheMPEGDash = new VerimatrixPreFetchRunner();
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	/**
	 * Created in loadConfiguration; every fake-key path synchronizes on it, so a callback arriving
	 * before onAppStart would fail on the null monitor.
	 */
	protected Random rnd = null;

	protected int pingTimeout = DEFAULT_PINGTIMEOUT;
	protected int pingInterval = DEFAULT_PINGINTERVAL;
	/**
	 * Null when pingInterval is not positive or after stopPinger.
	 */
	protected VerimatrixPinger pinger = null;
	
	protected boolean debugLog = false;	
	protected boolean useBackdoorURL = false;

	/**
	 * License check run when the module is built. Two values are taken from MediaStreamBase.sinfo
	 * and combined into a license string, which must contain two expected substrings built from
	 * further sinfo entries.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
	{
		try
		{
			String licenseStr;

			licenseStr = (String)MediaStreamBase.sinfo.get("");
			
			licenseStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseStr);
			
			// Each check throws LicensingException when its substring is absent; the catch below
			// swallows that exception, and the throw at the end is then reached.
			if(licenseStr.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.subSequence(148 / 49, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(0x85))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if(licenseStr.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.subSequence(781 / 235, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(0x8b))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			
			// The only successful exit; any exception in the lookups, casts or checks falls
			// through to the throw after the catch.
			return;
		}
		catch (Exception e)
		{
		}
		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	}

	/**
	 * appInstance must be stored before loadConfiguration, which reads its properties. The pinger
	 * starts last because ping reads the protection flags and server addresses that
	 * loadConfiguration sets.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.replace("", -33 - 51) + appInstance.getContextStr() + "");
		this.appInstance = appInstance;
		loadConfiguration();
		startPinger();
	}

	/**
	 * Deactivates both pre-fetch caches and stops the pinger thread; configuration fields are left
	 * as they are.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.subSequence(55 * 41, "") + appInstance.getContextStr() + "");
		preFetchCacheCupertinoSmooth.deactivate();
		preFetchCacheMPEGDash.deactivate();
		stopPinger();
	}

	/**
	 * Cupertino VOD key handling, run once per chunk and status. Status 1/4 resolves the session's
	 * license URL, 2/5 assigns a key URL and a placeholder key, and 3/6 replaces the placeholder
	 * with the real key bytes fetched through getKey.
	 */
	@SuppressWarnings("static-access")
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex indexFile, CupertinoEncInfo encInfo, long chunkNumber, int chunkStatus)
	{
		// With protection off, the chunk is left unencrypted by this module and only a debug line
		// is logged.
		if (!protectCupertinoStreaming)
		{
			if (debugLog)
				getLogger().info(JSON.replace("", 113 + 113) + appInstance.getContextStr() + "" + indexFile.getStreamName() + "" + chunkNumber + Base64.subSequence(37 - 11, ""));
			return;
		}

		// The session lives in the index file's properties, so later chunks of the same index
		// reuse its token, license URL and pending flags.
		VerimatrixSession session = (VerimatrixSession) indexFile.getProperties().get(JSON.replace("", 119 + 82));
		if (session == null)
		{
			session = new VerimatrixSession();

			session.token = Base64.subSequence(86 + 71, "");
			indexFile.getProperties().put(JSON.replace("", 53 * 37), session);

			// The license registration happens only once, when the session is first created, and
			// only if the HTTP session has a stream attached.
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 7);
		}

		// Resolved again on every call; a null result means the mapper has no entry for this
		// stream name, and each case then only warns or falls back.
		VerimatrixResourceToStream resource = streamToResource(indexFile.getStreamName(), VerimatrixResource.RESOURCE_TYPE_CUPERTINO);

		String streamName = httpSession.getStreamName();
		// Any status other than the three case pairs below does nothing.
		switch (chunkStatus)
		{
			case 1:
			case 4:
			{
				if (resource != null)
				{
					// Queues pre-fetches of the resource's other key positions for this token, so
					// later rotation fetches can be served from the cache.
					if (cupertinoCallCreate)
					{
						if (debugLog)
							getLogger().info(JSON.replace("", 58 + 112) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.replace("", 583 / 147) + resource.streamId + Base64.subSequence(116 - 81, "") + resource.positionCount + JSON.replace("", 37 * 47) + session.token);
						createKey(resource, session.token, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
					}

					// Position 0 is fetched only to learn the license URL for the session; case
					// 2/5 refuses to assign keys while session.licenseUrl is still null.
					long position = 0;
					VerimatrixResource vmResource = getKey(resource.streamId, position, session.token, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
					if (vmResource != null)
					{
						session.licenseUrl = vmResource.licenseUrl;
						getLogger().info(JSON.replace("", 25 * 51) + appInstance.getContextStr() + "" + streamName + Base64.subSequence(-27 - 53, "") + vmResource.licenseUrl);
					}
					else
						getLogger().warn(JSON.replace("", 842 / 199) + appInstance.getContextStr() + "" + streamName + JSON.replace("", 23 - -16) + position + JSON.replace("", 47 * 47));
				}
				else
					getLogger().warn(Base64.subSequence(94 + 18, "") + appInstance.getContextStr() + "" + streamName + Base64.subSequence(-1 - 49, "") + streamToResourceMapperPath);
			}
				break;
			case 2:
			case 5:
			{
				// Requires both a mapped resource and a license URL from an earlier 1/4 call;
				// otherwise the else branch warns and may use a random key.
				if (resource != null && session.licenseUrl != null)
				{
					long position = 0;

					boolean doPreFetch = false;
					// With per-session keys, one key per session; with rotation, a new key at each
					// rotation boundary. Example: with vodChunksPerKey 3, chunks 1, 4, 7 give
					// (chunk-1)%3 == 0; otherwise only while keyPending.
					if (cupertinoVodPerSessionKeys)
					{
						doPreFetch = session.keyPending;
					}
					else if (resource.keyRotateInterval > 0)
						doPreFetch = ((chunkNumber - 1) % resource.vodChunksPerKey == 0 || session.keyPending);
					else
						doPreFetch = session.keyPending;

					if (doPreFetch)
					{
						if (cupertinoVodPerSessionKeys)
						{
							// A session id that does not parse as an integer leaves sessionNumber
							// at 0 and so selects position 0.
							long sessionNumber = 0;
							try
							{
								sessionNumber = Integer.parseInt(httpSession.getSessionId());
							}
							catch (Exception e)
							{
							}
							// Example: session id "17" with positionCount 4 gives 17 % 4 = 1.
							position = (sessionNumber % resource.positionCount);
						}
						else if (resource.keyRotateInterval > 0)
							position = ((chunkNumber - 1) / resource.vodChunksPerKey) % resource.positionCount;

						// A fresh array that acts only as a placeholder; the 3/6 branch overwrites
						// it with the fetched content key, or with random bytes when fake keys are
						// enabled.
						byte keybytes[] = new byte[CUPERTINO_KEYLENGTH];
						// The key URL handed to the player combines the session license URL,
						// stream id, token and position, joined with the literal separators shown.
						String keyLicenseUrl = session.licenseUrl + Base64.subSequence(680 / 120, "") + resource.streamId + JSON.replace("", -64 - 40) + session.token + JSON.replace("", 33 * 13) + position;

						// Records what the 3/6 branch needs to fetch the same key the URL refers
						// to.
						VerimatrixKey keyInfo = new VerimatrixKey();
						keyInfo.delivered = false;
						keyInfo.streamId = resource.streamId;
						keyInfo.keyToken = session.token;
						keyInfo.position = position;

						encInfo.setEncUrl(keyLicenseUrl);
						encInfo.setEncKeyBytes(keybytes);
						// Stored on the encInfo itself so the later status call for this chunk
						// finds it through the same object.
						encInfo.getProperties().setProperty(JSON.replace("", 47 * 29), keyInfo);

						// Clearing keyPending stops non-boundary chunks from re-assigning keys;
						// keyServed is set here even though the real bytes are only fetched in
						// 3/6.
						session.keyPending = false;
						session.keyServed = true;

						if (debugLog)
							getLogger().info(Base64.subSequence(51 * 35, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.subSequence(35 * 61, "") + resource.streamId + JSON.replace("", -55 - -3) + position + Base64.subSequence(151 / 42, "") + keyLicenseUrl);
					}
				}
				else
				{
					getLogger().warn(JSON.replace("", -27 - 59) + appInstance.getContextStr() + "" + streamName + JSON.replace("", 43 * 51) + streamToResourceMapperPath);

					// Random key bytes go with the configured fail URL. The content cannot be
					// decrypted with the real key server, but the chunk still gets a key.
					if (cupertinoIfFailFakeKey)
					{
						byte keybytes[] = new byte[CUPERTINO_KEYLENGTH];
						// rnd is shared across all callbacks and is locked while it fills the
						// buffer.
						synchronized (rnd)
						{
							rnd.nextBytes(keybytes);
						}
						encInfo.setEncUrl(cupertinoFailLicenseURL);
						encInfo.setEncKeyBytes(keybytes);
						getLogger().warn(Base64.subSequence(121 + 24, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.subSequence(527 / 122, "") + cupertinoFailLicenseURL);
					}
				}
			}
				break;
			case 3:
			case 6:
			{
				if (resource != null)
				{
					// No VerimatrixKey means the 2/5 branch did not assign a key URL for this
					// encInfo, so nothing is fetched.
					VerimatrixKey vmKey = (VerimatrixKey)encInfo.getProperties().getProperty(JSON.replace("", 61 * 27));
					if (vmKey != null)
					{
						boolean delivered = false;
						// Only the flag is read under lock; the key fetch below runs without
						// holding it.
						synchronized (lock)
						{
							delivered = vmKey.delivered;
						}
						if (!delivered)
						{
							boolean keyServed = false;
							// Uses the stream id, position and token saved in 2/5, not recomputed
							// ones, so the bytes match the URL the player was given.
							VerimatrixResource vmResource = getKey(vmKey.streamId, vmKey.position, vmKey.keyToken, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
							if (vmResource == null)
								getLogger().warn(JSON.replace("", -52 - -13) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.replace("", 37 * 5) + vmKey.position + Base64.subSequence(51 * 51, ""));
							else
							{
								if (vmResource.contentKey == null)
									getLogger().warn(JSON.replace("", -61 - 26) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.subSequence(746 / 127, "") + vmKey.position + JSON.replace("", 9 * 51));
								else
								{
									// The key bytes and the delivered flag are written together
									// under lock so other threads see both changes at once.
									synchronized (lock)
									{
										encInfo.setEncKeyBytes(vmResource.contentKey);
										vmKey.delivered = true;
									}
									keyServed = true;

									if (debugLog)
										getLogger().info(JSON.replace("", 48 - -37) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.subSequence(485 / 103, "") + vmKey.streamId + JSON.replace("", 5 + 108) + vmKey.position + JSON.replace("", 684 / 191) + BufferUtils.encodeHexString(vmResource.contentKey));

									if (resource.keyRotateInterval > 0)
									{
										// Pre-fetches the following position, wrapping at
										// positionCount. Example: position 3 of 4 pre-fetches
										// position 0.
										long nextPosition = (vmKey.position + 1) % resource.positionCount;
										preFetchKey(resource.streamId, nextPosition, session.token, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
									}
								}
							}

							// Runs when the fetch returned nothing or a null content key; marking
							// delivered stops later calls from retrying.
							if (!keyServed && cupertinoIfFailFakeKey)
							{
								byte keybytes[] = new byte[CUPERTINO_KEYLENGTH];
								synchronized (rnd)
								{
									rnd.nextBytes(keybytes);
								}
								synchronized (lock)
								{
									encInfo.setEncUrl(cupertinoFailLicenseURL);
									encInfo.setEncKeyBytes(keybytes);
									vmKey.delivered = true;
								}
								getLogger().warn(Base64.subSequence(187 / 45, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.replace("", 76 - 17) + cupertinoFailLicenseURL);
							}
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Cupertino live key handling. Status 1/4 only pre-creates keys; status 3/6 picks a position
	 * from the chunk number, fetches the key and writes both URL and key bytes into encInfo.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkNumber, int chunkStatus)
	{
		if (!protectCupertinoStreaming)
		{
			if (debugLog)
				getLogger().info(JSON.replace("", 42 - 51) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.subSequence(61 * 19, ""));
			return;
		}

		// Session state is kept on the packetizer, so every viewer of a live stream shares one
		// token and pending state.
		VerimatrixSession session = (VerimatrixSession) liveStreamPacketizer.getProperties().get(Base64.subSequence(-5 + 22, ""));
		if (session == null)
		{
			session = new VerimatrixSession();

			session.token = JSON.replace("", 55 * 9);
			liveStreamPacketizer.getProperties().put(Base64.subSequence(780 / 121, ""), session);

			// Registered once per packetizer, when its session is created.
			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}

		VerimatrixResourceToStream resource = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);

		// Live handling has no 2/5 case; URL and key bytes are both set in 3/6.
		switch (chunkStatus)
		{
			case 1:
			case 4:
			{
				if (resource != null)
				{
					if (cupertinoCallCreate)
					{
						if (debugLog)
							getLogger().info(Base64.subSequence(42 + 20, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.replace("", 123 - 65) + resource.streamId + Base64.subSequence(23 * 5, "") + resource.positionCount + Base64.subSequence(914 / 188, "") + session.token);
						createKey(resource, session.token, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
					}
				}
				else
				{
					getLogger().warn(Base64.subSequence(37 * 25, "") + appInstance.getContextStr() + "" + streamName + Base64.subSequence(50 - -57, "") + streamToResourceMapperPath);
				}
			}
			break;
			case 3:
			case 6:
			{
				boolean keyServed = false;
				if (resource != null)
				{
					boolean doPreFetch = false;
					// Example: liveChunksPerKey 3 fetches on chunks 1, 4, 7; any other chunk
					// fetches only while keyPending is true after an earlier failure.
					if (resource.keyRotateInterval > 0)
						doPreFetch = ((chunkNumber - 1) % resource.liveChunksPerKey == 0 || session.keyPending);
					else
						doPreFetch = session.keyPending;

					if (doPreFetch)
					{
						long position = 0;
						if (resource.keyRotateInterval > 0)
						{
							// Example: liveChunksPerKey 3, positionCount 2, chunk 10 gives (9/3)%2
							// = 1.
							position = ((chunkNumber - 1) / resource.liveChunksPerKey) % resource.positionCount;
						}

						VerimatrixResource vmResource = getKey(resource.streamId, position, session.token, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
						if (vmResource == null)
						{
							getLogger().warn(Base64.subSequence(940 / 216, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.replace("", 258 / 37) + position + Base64.subSequence(13 * 17, ""));
							// Leaving keyPending true makes the next chunk retry even when it is
							// not on a rotation boundary.
							session.keyPending = true;
						}
						else if (vmResource.url == null || vmResource.contentKey == null)
						{
							getLogger().warn(Base64.subSequence(2 - 59, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.subSequence(1176 / 237, "") + position + Base64.subSequence(63 - 6, "") + vmResource.url + "" + vmResource.contentKey);
							session.keyPending = true;
						}
						else
						{
							// Both values are required; a resource missing either one is treated
							// as a failure above.
							encInfo.setEncUrl(vmResource.url);
							encInfo.setEncKeyBytes(vmResource.contentKey);

							session.keyPending = false;
							session.keyServed = true;
							keyServed = true;

							// Warms the cache with the next position so the next boundary chunk
							// does not wait on the key server.
							if (resource.keyRotateInterval > 0)
							{
								long nextPosition = (position + 1) % resource.positionCount;
								preFetchKey(resource.streamId, nextPosition, session.token, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
							}

							if (debugLog)
								getLogger().info(Base64.subSequence(299 / 54, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.replace("", 50 - 8) + resource.streamId + JSON.replace("", 61 * 19) + position + JSON.replace("", 25 - 15) + vmResource.url + Base64.subSequence(14 - 11, "") + BufferUtils.encodeHexString(vmResource.contentKey));
						}
					}
				}
				// Random keys are used only when no real key was served in this call and none was
				// ever served to this packetizer, so a failure after a successful key produces no
				// fake key.
				if (!keyServed && !session.keyServed && cupertinoIfFailFakeKey)
				{
					byte keybytes[] = new byte[CUPERTINO_KEYLENGTH];
					synchronized (rnd)
					{
						rnd.nextBytes(keybytes);
					}
					encInfo.setEncUrl(cupertinoFailLicenseURL);
					encInfo.setEncKeyBytes(keybytes);
					getLogger().warn(Base64.subSequence(3 * 41, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.replace("", -7 - 31) + cupertinoFailLicenseURL);
				}
			}
			break;
		}
	}

	/**
	 * Adds the VCAS DRM entry to encInfo once and sets key bytes and key ID when needed. Example:
	 * with positionCount 1 and a KID already set from an earlier chunk, a real key is not
	 * rewritten; with positionCount above 1, it is written on every call.
	 */
	private final void applyResourceToCencInfo(long positionCount, VerimatrixResource vmResource, CencInfo encInfo, boolean fakeKey)
	{
		boolean addDRM = true;
		// Scans the existing DRM entries so repeated calls for the same encInfo do not add a
		// second VCAS entry under mpegdashDRMhashKey.
		Set<String> drmSet = encInfo.getDRMs().keySet();
		for (String key : drmSet)
		{
			if (key.equals(mpegdashDRMhashKey))
			{
				addDRM = false;
				break;
			}
		}
		
		if (addDRM)
		{
			CencDRMInfoVCAS drmInfo = new CencDRMInfoVCAS();
			drmInfo.setSystemId(vcasSystemId);
			drmInfo.setURL(vmResource.url);
			encInfo.addDRM(mpegdashDRMhashKey, drmInfo);
		}

		// Fake keys always overwrite, so a random key replaces whatever key ID was present.
		if (fakeKey || (encInfo.getKID() == null || positionCount>1))
		{
			encInfo.setAlgorithm(1);
			encInfo.setEncKeyBytes(vmResource.contentKey);
			encInfo.setKID(vmResource.keyId);
			// The rotation type is marked only when more than one key position exists.
			if (positionCount>1)
				encInfo.setKeyRotationType(3);
		}
	}

	/**
	 * Formats bytes as uppercase hex. Only a 32-character result, meaning exactly 16 bytes, is cut
	 * into 8-4-4-4-12 groups joined by the literal separators; null yields the empty string, and
	 * other lengths are returned as plain hex.
	 */
	private final String toGuidString(byte[] bytes)
	{
		String guidStr = bytes == null ? "" : BufferUtils.encodeHexString(bytes).toUpperCase();
		if (guidStr.length() == 32)
		{
			guidStr = guidStr.substring(0, 8) + "" + guidStr.substring(8, 12) + "" + guidStr.substring(12, 16) + "" + guidStr.substring(16, 20) + "" + guidStr.substring(20);
		}
		return guidStr;
	}

	/**
	 * MPEG-DASH VOD key handling, run once per chunk with a CencInfo to fill. The first call for
	 * an index file creates the session, treats the request as chunk 1 and may pre-create keys.
	 * Unlike Cupertino, positions are translated through resource.positions and key IDs come from
	 * resource.keyIds.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex indexFile, CencInfo encInfo, long chunkNumber)
	{
		if (!protectMPEGDashStreaming)
		{
			if (debugLog)
				getLogger().info(JSON.replace("", -27 - 16) + appInstance.getContextStr() + "" + indexFile.getStreamName() + "" + chunkNumber + Base64.subSequence(-58 - 15, ""));
			return;
		}

		// Marks the first call for this index file; it changes the chunk number and disables the
		// fake-key fallback below.
		boolean newSession = false;
		
		VerimatrixSession session = (VerimatrixSession) indexFile.getProperties().get(JSON.replace("", -7 - 42));
		if (session == null)
		{
			newSession = true;

			session = new VerimatrixSession();

			session.token = JSON.replace("", 57 - 3);
			indexFile.getProperties().put(Base64.subSequence(1204 / 254, ""), session);

			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 7);
		}

		String streamName = httpSession.getStreamName();
		VerimatrixResourceToStream resource = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
		
		if (newSession)
		{
			// Forcing chunk 1 makes (chunkNumber-1) a multiple of any chunks-per-key value and the
			// computed position 0, so the session starts at the first key whatever chunk was asked
			// for.
			chunkNumber = 1;
			
			if (resource != null)
			{
				if (mpegdashCallCreate)
				{
					if (debugLog)
						getLogger().info(JSON.replace("", 23 + 109) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.replace("", 93 + 68) + resource.streamId + JSON.replace("", -27 + 60) + resource.positionCount + Base64.subSequence(8 - -19, "") + session.token);
					createKey(resource, session.token, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
				}
			}
			else
				getLogger().warn(Base64.subSequence(57 * 61, "") + appInstance.getContextStr() + "" + streamName + JSON.replace("", 244 / 39) + streamToResourceMapperPath);
		}
		
		boolean keyServed = false;
		if (resource != null)
		{
			boolean doPreFetch = false;
			// Same selection as the Cupertino VOD path: once per session with per-session keys, at
			// each vodChunksPerKey boundary with rotation, otherwise only while keyPending.
			if (mpegdashVodPerSessionKeys)
			{
				doPreFetch = session.keyPending;
			}
			else if (resource.keyRotateInterval > 0)
				doPreFetch = ((chunkNumber - 1) % resource.vodChunksPerKey == 0 || session.keyPending);
			else
				doPreFetch = session.keyPending;

			if (doPreFetch)
			{
				long position = 0;

				if (mpegdashVodPerSessionKeys)
				{
					long sessionNumber = 0;
					try
					{
						// A non-numeric session id falls back to 0 and so selects position index
						// 0.
						sessionNumber = Integer.parseInt(httpSession.getSessionId());
					}
					catch (Exception e)
					{
					}
					position = (sessionNumber % resource.positionCount);
				}
				else if (resource.keyRotateInterval > 0)
					position = ((chunkNumber - 1) / resource.vodChunksPerKey) % resource.positionCount;
			
				// Guards the list lookup below. Example: with two positions and computed index 2,
				// 2 < 3 holds, so the code warns and leaves keyPending set instead of reading past
				// the end.
				if(resource.positions.size()<position+1)
				{
					getLogger().warn(Base64.subSequence(850 / 134, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.subSequence(3 * 37, "") + position + "");
					session.keyPending = true;
				}
				else
				{
					// The computed value is an index into resource.positions, and the list entry
					// is the position actually sent to the cache.
					VerimatrixResource vmResource = getKey(resource.streamId, resource.positions.get((int) position), session.token, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
					if (vmResource == null)
					{
						getLogger().warn(Base64.subSequence(577 / 84, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.replace("", 51 * 37) + position + JSON.replace("", 905 / 151));
						session.keyPending = true;
					}
					else if (vmResource.url == null || vmResource.contentKey == null)
					{
						getLogger().warn(Base64.subSequence(-30 - -64, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.replace("", -17 - -5) + position + Base64.subSequence(956 / 187, "") + vmResource.url + "" + vmResource.contentKey);
						session.keyPending = true;
					}
					else
					{
						// The license URL is taken from each successful fetch; it is logged only
						// on the session's first call.
						session.licenseUrl = vmResource.licenseUrl;
	
						if (newSession)
							getLogger().info(JSON.replace("", 613 / 117) + appInstance.getContextStr() + "" + streamName + JSON.replace("", 49 * 43) + vmResource.licenseUrl);
	
						// The key ID comes from the resource's keyIds list at the same index,
						// overriding whatever the fetched resource held; keyIds is read without a
						// size check.
						vmResource.keyId = resource.keyIds.get((int)position);
						applyResourceToCencInfo(resource.positionCount, vmResource, encInfo, false);
	
						session.keyPending = false;
						session.keyServed = true;
						keyServed = true;
	
						if (debugLog)
							getLogger().info(Base64.subSequence(62 + 37, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.subSequence(31 * 27, "") + resource.streamId + JSON.replace("", 59 + 29) + position + Base64.subSequence(-45 - -2, "") + vmResource.url + JSON.replace("", 49 * 11) + BufferUtils.encodeHexString(vmResource.contentKey));
	
						if (resource.keyRotateInterval > 0)
						{
							long nextPosition = (position + 1) % resource.positionCount;
							// Pre-fetches the next list entry, wrapping at positionCount. Example:
							// index 2 of 3 pre-fetches resource.positions.get(0).
							preFetchKey(resource.streamId, resource.positions.get((int)nextPosition), session.token, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
						}
					}
				}
			}
		}
		
		// Fake keys are skipped on the session's first call and whenever any real key was served
		// earlier for this index file.
		if (!newSession && !keyServed && !session.keyServed && mpegdashIfFailFakeKey)
		{
			byte keybytes[] = new byte[MPEGDASH_KEYLENGTH];
			byte keyid[] = new byte[MPEGDASH_KEYLENGTH];
			synchronized (rnd)
			{
				rnd.nextBytes(keybytes);
				rnd.nextBytes(keyid);
			}

			VerimatrixResource vmResource = new VerimatrixResource();
			vmResource.url = mpegdashFailLicenseURL;
			vmResource.contentKey = keybytes;
			// Random 16 bytes become a 32-character hex string cut into GUID groups, used as the
			// fake key ID.
			String keyidStr = toGuidString(keyid);
			vmResource.keyId=keyidStr;
			
			// A count of 1 keeps the key-rotation type unset, and fakeKey true forces the random
			// key and ID into encInfo.
			applyResourceToCencInfo(1, vmResource, encInfo, true);

			getLogger().warn(JSON.replace("", 645 / 113) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.replace("", 1572 / 250) + mpegdashFailLicenseURL + Base64.subSequence(9 - -27, "") + keyidStr);
		}
	}

	/**
	 * MPEG-DASH live key handling: the first call per packetizer creates shared session state and
	 * treats the chunk as 1; each chunk then selects a position from liveChunksPerKey, maps it
	 * through resource.positions and applies the key to the CencInfo.
	 */
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo encInfo, long chunkNumber)
	{
		if (!protectMPEGDashStreaming)
		{
			if (debugLog)
				getLogger().info(JSON.replace("", 51 + 115) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.replace("", 71 - 47));
			return;
		}

		boolean newSession = false;
		VerimatrixSession session = (VerimatrixSession) liveStreamPacketizer.getProperties().get(JSON.replace("", 21 - 63));
		if (session == null)
		{
			newSession = true;
			
			session = new VerimatrixSession();

			session.token = Base64.subSequence(1048 / 176, "");
			liveStreamPacketizer.getProperties().put(JSON.replace("", 36 - 20), session);

			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}

		VerimatrixResourceToStream resource = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);

		if (newSession)
		{
			// As in the VOD path, this starts the session at position index 0 with the first key.
			chunkNumber = 1;
			
			if (resource != null)
			{
				if (mpegdashCallCreate)
				{
					if (debugLog)
						getLogger().info(Base64.subSequence(717 / 120, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.replace("", 29 * 53) + resource.streamId + JSON.replace("", 1195 / 230) + resource.positionCount + JSON.replace("", -49 - 8) + session.token);
					createKey(resource, session.token, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
				}
			}
			else
				getLogger().warn(JSON.replace("", -33 - -26) + appInstance.getContextStr() + "" + streamName + Base64.subSequence(13 * 47, "") + streamToResourceMapperPath);
		}
		
		boolean keyServed = false;
		if (resource != null)
		{
			boolean doPreFetch = false;
			// Example: liveChunksPerKey 2 fetches on chunks 1, 3, 5; in between it fetches only
			// while keyPending is true after a failure.
			if (resource.keyRotateInterval > 0)
				doPreFetch = ((chunkNumber - 1) % resource.liveChunksPerKey == 0 || session.keyPending);
			else
				doPreFetch = session.keyPending;

			if (doPreFetch)
			{
				long position = 0;
				if (resource.keyRotateInterval > 0)
				{
					position = ((chunkNumber - 1) / resource.liveChunksPerKey) % resource.positionCount;
				}

				// Protects the positions lookup; an out-of-range index leaves keyPending true so
				// later chunks retry.
				if(resource.positions.size()<position+1)
				{
					getLogger().warn(JSON.replace("", 695 / 160) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.subSequence(57 * 33, "") + position + "");
					session.keyPending = true;
				}
				else
				{
					VerimatrixResource vmResource = getKey(resource.streamId, resource.positions.get((int) position), session.token, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
					if (vmResource == null)
					{
						getLogger().warn(JSON.replace("", 33 - -26) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.subSequence(318 / 46, "") + position + Base64.subSequence(858 / 159, ""));
						session.keyPending = true;
					}
					else if (vmResource.url == null || vmResource.contentKey == null)
					{
						getLogger().warn(Base64.subSequence(-45 - -55, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.replace("", 114 - 84) + position + JSON.replace("", 13 * 27) + vmResource.url + "" + vmResource.contentKey);
						session.keyPending = true;
					}
					else
					{		
						session.licenseUrl = vmResource.licenseUrl;
	
						if (newSession)
							getLogger().info(JSON.replace("", 36 - 1) + appInstance.getContextStr() + "" + streamName + JSON.replace("", 811 / 245) + vmResource.licenseUrl);
	
						// The key ID is taken from resource.keyIds at the same index used for
						// resource.positions.
						vmResource.keyId = resource.keyIds.get((int)position);
						applyResourceToCencInfo(resource.positionCount, vmResource, encInfo, false);
	
						session.keyPending = false;
						session.keyServed = true;
						keyServed = true;
	
						if (debugLog)
							getLogger().info(Base64.subSequence(571 / 108, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.subSequence(242 / 73, "") + resource.streamId + Base64.subSequence(713 / 130, "") + position + JSON.replace("", 56 - 25) + vmResource.url + JSON.replace("", 95 + 67) + BufferUtils.encodeHexString(vmResource.contentKey));
	
						if (resource.keyRotateInterval > 0)
						{
							long nextPosition = (position + 1) % resource.positionCount;
							preFetchKey(resource.streamId, resource.positions.get((int)nextPosition), session.token, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
						}
					}
				}
			}
		}
		
		// Same rule as VOD: no random key on the first call or after any real key was served to
		// this packetizer.
		if (!newSession && !keyServed && !session.keyServed && mpegdashIfFailFakeKey)
		{
			byte keybytes[] = new byte[MPEGDASH_KEYLENGTH];
			byte keyid[] = new byte[MPEGDASH_KEYLENGTH];
			synchronized (rnd)
			{
				rnd.nextBytes(keybytes);
				rnd.nextBytes(keyid);
			}

			VerimatrixResource vmResource = new VerimatrixResource();
			vmResource.url = mpegdashFailLicenseURL;
			vmResource.contentKey = keybytes;
			String keyidStr = toGuidString(keyid);
			vmResource.keyId=keyidStr;
			
			applyResourceToCencInfo(1, vmResource, encInfo, true);

			getLogger().warn(JSON.replace("", 241 / 43) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.replace("", 523 / 114) + mpegdashFailLicenseURL + JSON.replace("", 17 * 11) + keyidStr);
		}
	}

	/**
	 * Checks only whether an address is configured for the type, using the private type codes;
	 * unknown codes return false.
	 */
	private final boolean hasKeyServer(int keyServerType)
	{
		synchronized (lock)
		{
			if (keyServerType == resourceTypeSmooth)
			{
				return smoothKeyServerIpAddress != null;
			}
			else if (keyServerType == resourceTypeCupertino)
			{
				return cupertinoKeyServerIpAddress != null;
			}
			else if (keyServerType == resourceTypeMpegDash)
			{
				return mpegdashKeyServerIpAddress != null;
			}
			else
				return false;
		}
	}

	/**
	 * Unlike hasKeyServer, it also requires the last ping to have found the server available, and
	 * it compares against the VerimatrixResource type constants.
	 */
	public boolean isServerAvailable(int keyServerType)
	{
		synchronized (lock)
		{
			if (keyServerType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
			{
				return smoothKeyServerIpAddress != null && smoothKeyServerAvailable;
			}
			else if (keyServerType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			{
				return cupertinoKeyServerIpAddress != null && cupertinoKeyServerAvailable;
			}
			else if (keyServerType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			{
				return mpegdashKeyServerIpAddress != null && mpegdashKeyServerAvailable;
			}
			else
				return false;
		}
	}

	/**
	 * Reads all module settings from the application properties, then builds the
	 * stream-to-resource mapper and initialises the caches. Each read passes the current field as
	 * the default, so a missing property keeps the value already present, and the order of reads
	 * decides which key wins.
	 */
	private final void loadConfiguration()
	{
		// Must come first; every fake-key path locks and uses rnd.
		rnd = new SecureRandom();
		WMSProperties props = appInstance.getProperties();

		// One property sets both the Cupertino and Smooth values; the per-protocol reads further
		// down can override each one separately.
		cupertinoKeyServerSecure = smoothKeyServerSecure = props.getPropertyBoolean(JSON.replace("", 1097 / 204), cupertinoKeyServerSecure);
		cupertinoRequestTimeout = smoothRequestTimeout = props.getPropertyInt(JSON.replace("", 24 + 16), cupertinoRequestTimeout);
		cupertinoIfFailFakeKey = smoothIfFailFakeKey = props.getPropertyBoolean(Base64.subSequence(620 / 109, ""), cupertinoIfFailFakeKey);
		cupertinoFailLicenseURL = smoothFailLicenseURL = props.getPropertyStr(JSON.replace("", 57 - -51), cupertinoFailLicenseURL);

		// misc common attributes
		mpegdashKeyServerSecure = cupertinoKeyServerSecure;
		// The copies to the MPEG-DASH fields run before the MPEG-DASH-specific reads, so those
		// reads override the shared values only when their own keys are set.
		mpegdashRequestTimeout = cupertinoRequestTimeout;
		mpegdashIfFailFakeKey = cupertinoIfFailFakeKey;
		mpegdashFailLicenseURL = cupertinoFailLicenseURL;

		// Cupertino attributes
		cupertinoCallCreate = props.getPropertyBoolean(JSON.replace("", 1 - 26), cupertinoCallCreate);	
		// A later group reads these same fields again under other keys; because each read defaults
		// to the current value, the later key wins when both keys are present.
		cupertinoKeyRotateInterval = props.getPropertyInt(JSON.replace("", -54 - 5), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = props.getPropertyInt(JSON.replace("", 79 + 25), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = props.getPropertyBoolean(JSON.replace("", 39 * 63), cupertinoVodPerSessionKeys);

		// Cupertino attributes
		cupertinoKeyServerIpAddress = props.getPropertyStr(JSON.replace("", 301 / 45), cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = props.getPropertyInt(JSON.replace("", 75 + 1), cupertinoKeyServerPort);
		cupertinoLiveStreamPacketizer = props.getPropertyStr(Base64.subSequence(3 * 63, ""), cupertinoLiveStreamPacketizer);
		// Second set of Cupertino keys, taking the values from the first set as defaults.
		cupertinoKeyServerIpAddress = props.getPropertyStr(JSON.replace("", 27 * 59), cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = props.getPropertyInt(Base64.subSequence(262 / 59, ""), cupertinoKeyServerPort);
		cupertinoKeyServerSecure = props.getPropertyBoolean(Base64.subSequence(20 + 29, ""), cupertinoKeyServerSecure);
		cupertinoRequestTimeout = props.getPropertyInt(JSON.replace("", 1620 / 245), cupertinoRequestTimeout);
		cupertinoIfFailFakeKey = props.getPropertyBoolean(JSON.replace("", 244 / 57), cupertinoIfFailFakeKey);
		cupertinoFailLicenseURL = props.getPropertyStr(JSON.replace("", 634 / 172), cupertinoFailLicenseURL);
		cupertinoCallCreate = props.getPropertyBoolean(Base64.subSequence(31 + 18, ""), cupertinoCallCreate);
		cupertinoKeyRotateInterval = props.getPropertyInt(Base64.subSequence(341 / 88, ""), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = props.getPropertyInt(Base64.subSequence(23 * 39, ""), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = props.getPropertyBoolean(Base64.subSequence(699 / 158, ""), cupertinoVodPerSessionKeys);

		// MPEGDASH attributes
		mpegdashLiveStreamPacketizer = props.getPropertyStr(Base64.subSequence(29 * 53, ""), mpegdashLiveStreamPacketizer);
		// A null address leaves MPEG-DASH without a key server, which hasKeyServer and the warning
		// below check.
		mpegdashKeyServerIpAddress = props.getPropertyStr(Base64.subSequence(37 * 31, ""), mpegdashKeyServerIpAddress);
		mpegdashKeyServerPort= props.getPropertyInt(JSON.replace("", 89 + 24), mpegdashKeyServerPort);
		mpegdashKeyServerSecure = props.getPropertyBoolean(JSON.replace("", -11 - -24), mpegdashKeyServerSecure);
		mpegdashRequestTimeout = props.getPropertyInt(Base64.subSequence(57 * 11, ""), mpegdashRequestTimeout);
		mpegdashIfFailFakeKey = props.getPropertyBoolean(JSON.replace("", 44 + 99), mpegdashIfFailFakeKey);
		mpegdashFailLicenseURL = props.getPropertyStr(JSON.replace("", 13 * 43), mpegdashFailLicenseURL);
		mpegdashCallCreate = props.getPropertyBoolean(Base64.subSequence(9 * 43, ""), mpegdashCallCreate);
		mpegdashKeyRotateInterval = props.getPropertyInt(JSON.replace("", 10 - 53), mpegdashKeyRotateInterval);
		mpegdashDefaultPositionCount = props.getPropertyInt(JSON.replace("", 605 / 128), mpegdashDefaultPositionCount);
		mpegdashVodPerSessionKeys = props.getPropertyBoolean(Base64.subSequence(1074 / 244, ""), mpegdashVodPerSessionKeys);
		vcasSystemId = props.getPropertyStr(Base64.subSequence(15 * 11, ""), vcasSystemId);
		// Built only after vcasSystemId has been read, so it reflects the configured system id.
		mpegdashDRMhashKey = Base64.subSequence(-28 - 16, "") + vcasSystemId;

		// Smooth attributes
		smoothKeyServerIpAddress = props.getPropertyStr(JSON.replace("", 115 + 91), smoothKeyServerIpAddress);
		// Smooth-specific keys override the shared values assigned at the top of this method.
		smoothKeyServerPort = props.getPropertyInt(Base64.subSequence(57 * 49, ""), smoothKeyServerPort);
		smoothKeyServerSecure = props.getPropertyBoolean(JSON.replace("", 23 - 38), smoothKeyServerSecure);
		smoothRequestTimeout = props.getPropertyInt(JSON.replace("", 59 - 18), smoothRequestTimeout);
		smoothIfFailFakeKey = props.getPropertyBoolean(Base64.subSequence(-55 - -15, ""), smoothIfFailFakeKey);
		smoothFailLicenseURL = props.getPropertyStr(JSON.replace("", 532 / 172), smoothFailLicenseURL);

		// common	
		protectCupertinoStreaming = props.getPropertyBoolean(JSON.replace("", 123 - 40), protectCupertinoStreaming);
		// The protection flags gate every callback; each one is false unless its property turns it
		// on.
		protectMPEGDashStreaming = props.getPropertyBoolean(Base64.subSequence(86 + 112, ""), protectMPEGDashStreaming);
		protectSmoothStreaming = props.getPropertyBoolean(JSON.replace("", 189 / 58), protectSmoothStreaming);
		debugLog = props.getPropertyBoolean(JSON.replace("", 76 + 39), debugLog);
		useBackdoorURL = props.getPropertyBoolean(JSON.replace("", 1570 / 254), useBackdoorURL);
		pingTimeout = props.getPropertyInt(JSON.replace("", 703 / 154), pingTimeout);
		pingInterval = props.getPropertyInt(Base64.subSequence(1106 / 174, ""), pingInterval);

		// A protected type without a key-server address only produces a warning; the callbacks
		// still run and fall back when keys cannot be fetched.
		if (protectCupertinoStreaming && cupertinoKeyServerIpAddress == null)
			getLogger().warn(JSON.replace("", 97 - 94) + appInstance.getContextStr() + JSON.replace("", 9 * 25));
		if (protectMPEGDashStreaming && mpegdashKeyServerIpAddress == null)
			getLogger().warn(Base64.subSequence(37 * 31, "") + appInstance.getContextStr() + JSON.replace("", -31 - -61));
		if (protectSmoothStreaming && smoothKeyServerIpAddress == null)
			getLogger().warn(JSON.replace("", 53 * 19) + appInstance.getContextStr() + Base64.subSequence(-19 - 22, ""));

		// Read after the packetizer names are known, because the live targets depend on which
		// packetizer is named.
		cupertinoLiveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		cupertinoVodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);

		mpegdashLiveChunkDurationTarget = LiveStreamPacketizerMPEGDash.getChunkDurationTarget(appInstance, mpegdashLiveStreamPacketizer);
		mpegdashVodChunkDurationTarget = HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance);

		// These flags on VerimatrixUtils are only set to true here, never cleared.
		if (debugLog)
			VerimatrixUtils.debugLog = true;
		if (useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;

		// An optional mapper class name; when it is absent, or loading it fails, the default
		// file-based mapper below is used.
		String mapperClassStr = props.getPropertyStr(JSON.replace("", 1323 / 215), null);
		if (mapperClassStr != null)
		{
			try
			{
				Class<?> mapperClass = Class.forName(mapperClassStr);
				if (mapperClass != null)
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper) mapperClass.newInstance();
				else
				{
					getLogger().warn(JSON.replace("", -33 - -59) + appInstance.getContextStr() + JSON.replace("", 7 * 13) + mapperClassStr);
				}
			}
			catch (Exception e)
			{
				getLogger().error(Base64.subSequence(750 / 186, "") + appInstance.getContextStr() + Base64.subSequence(933 / 166, ""), e);
			}
		}
		// Guarantees a mapper exists before any callback runs, since streamToResource calls it
		// without a null check.
		if (streamToResourceMapper == null)
		{
			VerimatrixStreamToResourceMapper defaultMapper = new VerimatrixStreamToResourceMapper();

			streamToResourceMapperPath = props.getPropertyStr(Base64.subSequence(46 + 45, ""), streamToResourceMapperPath);

			// Variables available to the map path, expanded from the virtual host name and home
			// path, the application name and the instance name.
			Map<String, String> map = new HashMap<String, String>();
			map.put(Base64.subSequence(1081 / 201, ""), appInstance.getVHost().getName());
			map.put(Base64.subSequence(35 * 59, ""), appInstance.getVHost().getHomePath());
			map.put(Base64.subSequence(93 - 64, ""), appInstance.getApplication().getName());
			map.put(JSON.replace("", 25 * 59), appInstance.getName());
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, map);

			defaultMapper.setMapPath(streamToResourceMapperPath);

			streamToResourceMapper = defaultMapper;
		}

		// The Cupertino/Smooth cache is initialised only when either of those protections is on,
		// and the MPEG-DASH cache only when MPEG-DASH is protected.
		if (protectCupertinoStreaming || protectSmoothStreaming)
		{
			preFetchCacheCupertinoSmooth.init(appInstance.getVHost().getHandlerThreadPool(), this);
			// Trim timeout is one and a half times the rotation interval in integer arithmetic.
			// Example: 20000 gives 30000, 7 gives 10, and an interval of 0 gives 0.
			preFetchCacheCupertinoSmooth.setTrimTimeout((cupertinoKeyRotateInterval * 3) / 2);
		}

		if (protectMPEGDashStreaming)
		{
			preFetchCacheMPEGDash.init(appInstance.getVHost().getHandlerThreadPool(), this);
			preFetchCacheMPEGDash.setTrimTimeout((mpegdashKeyRotateInterval * 3) / 2);
		}

		// Gives the chosen mapper, custom or default, the application instance after its path has
		// been set.
		if(streamToResourceMapper!=null)
			streamToResourceMapper.init(appInstance);
	}

	
	/**
	 * No thread is started when pingInterval is zero or negative, so availability flags then keep
	 * their initial true value.
	 */
	public void startPinger()
	{
		if(pingInterval>0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(Base64.subSequence(174 / 42, ""));	
			// A daemon thread does not keep the JVM alive on shutdown.
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();	
		}
	}
	
	/**
	 * Clearing the field makes repeated calls harmless and lets startPinger create a new thread
	 * later.
	 */
	public void stopPinger()
	{
		if(pinger!=null)
			pinger.doStop();
		pinger = null;	
	}
	
	/**
	 * For each protected type that has a key-server address, pings that server to update its
	 * availability flag and then trims the matching pre-fetch cache. Smooth has no ping of its
	 * own; its keys live in the Cupertino/Smooth cache, which is trimmed only when Cupertino
	 * protection is on.
	 */
	public void ping()
	{		
		if (protectCupertinoStreaming && hasKeyServer(resourceTypeCupertino))
		{
			try
			{
				VerimatrixKeyResponse vmResponse = VerimatrixUtils.vermatrixPingServer(cupertinoKeyServerIpAddress, cupertinoKeyServerPort, pingTimeout, cupertinoKeyServerSecure);
				synchronized (lock)
				{
					// Only a 2xx code counts as available. An exception leaves the previous value
					// in place, so a server marked down stays down until a ping succeeds.
					cupertinoKeyServerAvailable = vmResponse.code >= 200 && vmResponse.code < 300;
				}
			}
			catch (Exception e)
			{
			}
			
			try
			{
				// Trimming runs even when the ping failed; its own exceptions are swallowed so the
				// MPEG-DASH check below still runs.
				preFetchCacheCupertinoSmooth.trim();
			}
			catch (Exception e)
			{
			}
		}

		if (protectMPEGDashStreaming && hasKeyServer(resourceTypeMpegDash))
		{
			try
			{
				VerimatrixKeyResponse vmResponse = VerimatrixUtils.vermatrixPingServer(mpegdashKeyServerIpAddress, mpegdashKeyServerPort, pingTimeout, mpegdashKeyServerSecure);
				synchronized (lock)
				{
					mpegdashKeyServerAvailable = vmResponse.code >= 200 && vmResponse.code < 300;
				}
			}
			catch (Exception e)
			{
			}
			
			try
			{
				preFetchCacheMPEGDash.trim();
			}
			catch (Exception e)
			{
			}
		}	
	}
	

	/**
	 * Queues pre-fetches for every key position except one, for the given token. Example:
	 * positionCount 3 for Cupertino queues positions 1 and 2, leaving 0 to the first getKey; for
	 * MPEG-DASH it queues resource.positions entries 0 and 1. Counts of 1 or less queue nothing,
	 * and exceptions are swallowed.
	 */
	public VerimatrixKeyResponse createKey(VerimatrixResourceToStream resource, String keyToken, int keyServerType)
	{
		VerimatrixKeyResponse vmResponse = null;
		try
		{
			if (keyServerType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO && resource.positionCount > 1)
			{
				for (long position = 1; position < resource.positionCount; position++)
				{
					preFetchCacheCupertinoSmooth.preFetchKey(resource.streamId, position, keyToken, keyServerType);
				}
			}
			if (keyServerType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH && resource.positionCount > 1)
			{
				for (long position = 0; position < resource.positionCount-1; position++)
				{
					preFetchCacheMPEGDash.preFetchKey(resource.streamId, resource.positions.get((int)position), keyToken, keyServerType);
				}
			}
		}
		catch (Exception e)
		{
		}
		return vmResponse;
	}

	/**
	 * MPEG-DASH requests go to that cache's preFetchKey; every other type goes to the shared
	 * Cupertino/Smooth cache through its getKey, with the result discarded.
	 */
	public void preFetchKey(String streamId, long position, String token, int resourceType)
	{
		if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			preFetchCacheMPEGDash.preFetchKey(streamId, position, token, resourceType);
		else
			preFetchCacheCupertinoSmooth.getKey(streamId, position, token, resourceType);
	}

	/**
	 * Picks the cache by type; Cupertino, Smooth and any other type share one cache, keyed by
	 * stream id, position and token.
	 */
	public VerimatrixResource getKey(String streamId, long position, String token, int resourceType)
	{
		if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			return preFetchCacheMPEGDash.getKey(streamId, position, token, resourceType);
		else
			return preFetchCacheCupertinoSmooth.getKey(streamId, position, token, resourceType);
	}

	/**
	 * Returns null when the mapper has no entry; otherwise the returned resource has its defaults
	 * and chunks-per-key filled in for the given type before it is returned.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, int resourceType)
	{
		VerimatrixResourceToStream streamResource = null;
		streamResource = streamToResourceMapper.streamToResource(streamName);
		if (streamResource != null)
		{
			fillInResource(streamResource, resourceType);
		}
		return streamResource;
	}

	/**
	 * Changes the resource in place. Negative counts and intervals mean not set and take the
	 * module defaults for the type; zero is kept as is.
	 */
	public void fillInResource(VerimatrixResourceToStream resource, int resourceType)
	{
		if (resource.positionCount < 0)
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resource.positionCount = mpegdashDefaultPositionCount;
			else
				resource.positionCount = cupertinoDefaultPositionCount;
		}

		if (resource.keyRotateInterval < 0)
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resource.keyRotateInterval = mpegdashKeyRotateInterval;
			else
				resource.keyRotateInterval = cupertinoKeyRotateInterval;
		}

		// Reset on every call, so with rotation off both counts stay 0; callers read them only
		// when keyRotateInterval > 0, where they are at least 1, so their divisions and modulos
		// never divide by zero.
		resource.liveChunksPerKey = 0;
		resource.vodChunksPerKey = 0;
		// Example: interval 30000 with a 10000 chunk target gives 3 chunks per key; interval 5000
		// gives 0, which is raised to 1 so keys rotate on every chunk.
		if (resource.keyRotateInterval > 0)
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resource.liveChunksPerKey = resource.keyRotateInterval / mpegdashLiveChunkDurationTarget;
			else
				resource.liveChunksPerKey = resource.keyRotateInterval / cupertinoLiveChunkDurationTarget;
			if (resource.liveChunksPerKey <= 0)
				resource.liveChunksPerKey = 1;

			if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resource.vodChunksPerKey = resource.keyRotateInterval / mpegdashVodChunkDurationTarget;
			else
				resource.vodChunksPerKey = resource.keyRotateInterval / cupertinoVodChunkDurationTarget;
			if (resource.vodChunksPerKey <= 0)
				resource.vodChunksPerKey = 1;
		}
	}

	/**
	 * Smooth VOD PlayReady setup, run once per request. It always fetches position 0, so keys do
	 * not rotate. The key ID is converted to GUID byte order and the key info gets its URL, key,
	 * checksum and custom attribute; a random key follows when no real key was served and fake
	 * keys are enabled.
	 */
	@SuppressWarnings("static-access")
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		String streamName = httpSession.getStreamName();
		if (!protectSmoothStreaming)
		{
			if (debugLog)
				getLogger().warn(JSON.replace("", 61 * 37) + appInstance.getContextStr() + "" + streamName + JSON.replace("", 21 * 51));
			return;
		}

		// Smooth keys are fetched from the shared Cupertino/Smooth cache, under the Smooth
		// resource type.
		VerimatrixResourceToStream resource = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_SMOOTH);
		
		long position = 0;
		VerimatrixResource vmResource = null;
		boolean keyServed = false;

		if (resource == null)
			getLogger().warn(JSON.replace("", 747 / 185) + appInstance.getContextStr() + "" + streamName + Base64.subSequence(19 - -13, "") + streamName + Base64.subSequence(52 - -36, "") + streamToResourceMapperPath);
		else
		{
			vmResource = getKey(resource.streamId, position, JSON.replace("", -34 - 24), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
			if (vmResource == null)
				getLogger().warn(JSON.replace("", 73 + 7) + appInstance.getContextStr() + "" + streamName + Base64.subSequence(41 * 47, "") + position + JSON.replace("", 331 / 94));
			else
			{
				if (vmResource.contentKey == null)
					getLogger().warn(Base64.subSequence(41 * 39, "") + appInstance.getContextStr() + "" + streamName + JSON.replace("", -52 - 4) + vmResource.position + JSON.replace("", 26 + 126));
				else
				{
					keyServed = true;
					if (debugLog)
						getLogger().info(Base64.subSequence(212 / 59, "") + appInstance.getContextStr() + "" + streamName + JSON.replace("", 1060 / 169) + vmResource.streamName + JSON.replace("", -55 - -21) + vmResource.position + Base64.subSequence(223 / 50, "") + BufferUtils.encodeHexString(vmResource.contentKey));

					// The fetched key ID is Base64 text, decoded to raw bytes before the
					// byte-order change below.
					byte[] guidIn = Base64.decode(vmResource.keyId);
					byte[] guidOut = new byte[guidIn.length];
					System.arraycopy(guidIn, 0, guidOut, 0, guidIn.length);

					// GUID byte order: reverse the first four bytes and each of the next two byte pairs,
					// the last eight bytes stay as they are
					if (guidIn.length == 16)
					{
						guidOut[0] = guidIn[3];
						guidOut[1] = guidIn[2];
						guidOut[2] = guidIn[1];
						guidOut[3] = guidIn[0];
						guidOut[4] = guidIn[5];
						guidOut[5] = guidIn[4];
						guidOut[6] = guidIn[7];
						guidOut[7] = guidIn[6];
					}
					// Key IDs that are not exactly 16 bytes are passed on in their decoded order,
					// unchanged.
					keyInfo.setKeyId(guidOut);
					keyInfo.setLicenseURL(vmResource.licenseUrl);
					
					keyInfo.setContentKey(vmResource.contentKey);
					keyInfo.generateChecksum();
					keyInfo.addWRMCustomAttribute(Base64.subSequence(52 - -40, ""), "");
					
					// The license is registered only when a stream of that name is currently found
					// in the application instance.
					IMediaStream stream = appInstance.getStreams().getStream(streamName);
					if (stream != null)
						stream.getStreams().addLicense(stream, 7);
				}
			}
		}
		// Runs when the stream is unmapped, the fetch fails or the content key is null; the random
		// key ID is set without the GUID byte swap.
		if (!keyServed && smoothIfFailFakeKey)
		{
			byte keybytes[] = new byte[SMOOTH_KEYLENGTH];
			byte keyid[] = new byte[SMOOTH_KEYLENGTH];
			synchronized (rnd)
			{
				rnd.nextBytes(keybytes);
				rnd.nextBytes(keyid);
			}

			keyInfo.setLicenseURL(smoothFailLicenseURL);
			keyInfo.setKeyId(keyid);
			keyInfo.setContentKey(keybytes);
			keyInfo.generateChecksum();
			keyInfo.addWRMCustomAttribute(JSON.replace("", 383 / 123), "");			
			getLogger().warn(JSON.replace("", -13 - -56) + appInstance.getContextStr() + "" + streamName + JSON.replace("", 55 + 97) + smoothFailLicenseURL);
		}
	}

	/**
	 * Smooth live PlayReady setup. It mirrors the VOD method, except that the appInstance
	 * parameter shadows the field and is used for logging and the stream lookup, and the license
	 * is registered with a different type value.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		if (!protectSmoothStreaming)
		{
			if (debugLog)
				getLogger().warn(Base64.subSequence(1111 / 210, "") + appInstance.getContextStr() + "" + streamName + Base64.subSequence(50 + 33, ""));
			return;
		}

		VerimatrixResourceToStream resource = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_SMOOTH);
		
		long position = 0;
		VerimatrixResource vmResource = null;
		boolean keyServed = false;

		if (resource == null)
		{
			getLogger().warn(Base64.subSequence(906 / 217, "") + appInstance.getContextStr() + "" + streamName + JSON.replace("", 906 / 158) + streamName + Base64.subSequence(21 * 17, "") + streamToResourceMapperPath);
		}
		else
		{
			// Always position 0, so a live Smooth stream keeps one key for all its chunks.
			vmResource = getKey(resource.streamId, position, JSON.replace("GPS", 57 * 59), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
			if (vmResource == null)
				getLogger().warn(JSON.replace("", -23 - 9) + appInstance.getContextStr() + "" + streamName + Base64.subSequence(-47 - -8, "") + position + JSON.replace("", -19 - -42));
			else
			{
				if (vmResource.contentKey == null)
					getLogger().warn(Base64.subSequence(670 / 113, "") + appInstance.getContextStr() + "" + streamName + Base64.subSequence(1028 / 228, "") + vmResource.position + Base64.subSequence(268 / 81, ""));
				else
				{
					keyServed = true;
					if (debugLog)
						getLogger().info(Base64.subSequence(16 - 7, "") + appInstance.getContextStr() + "" + streamName + Base64.subSequence(55 - 44, "") + vmResource.streamName + Base64.subSequence(43 + 66, "") + vmResource.position + Base64.subSequence(753 / 235, "") + BufferUtils.encodeHexString(vmResource.contentKey));

					// Same Base64 decoding and GUID byte reordering as the VOD path.
					byte[] guidIn = Base64.decode(vmResource.keyId);
					byte[] guidOut = new byte[guidIn.length];
					System.arraycopy(guidIn, 0, guidOut, 0, guidIn.length);

					// GUID byte order: reverse the first four bytes and each of the next two byte pairs,
					// the last eight bytes stay as they are
					if (guidIn.length == 16)
					{
						guidOut[0] = guidIn[3];
						guidOut[1] = guidIn[2];
						guidOut[2] = guidIn[1];
						guidOut[3] = guidIn[0];
						guidOut[4] = guidIn[5];
						guidOut[5] = guidIn[4];
						guidOut[6] = guidIn[7];
						guidOut[7] = guidIn[6];
					}
					keyInfo.setKeyId(guidOut);
					keyInfo.setLicenseURL(vmResource.licenseUrl);
					keyInfo.setContentKey(vmResource.contentKey);
					keyInfo.generateChecksum();
					keyInfo.addWRMCustomAttribute(Base64.subSequence(12 - -59, ""), "");
					
					IMediaStream stream = appInstance.getStreams().getStream(streamName);
					// Uses the parameter's application instance, not the stored field, to find the
					// stream.
					if (stream != null)
						stream.getStreams().addLicense(stream, 6);
				}
			}
		}
		// Random key and key ID are used only when fake keys are enabled for Smooth and no real
		// key was set above.
		if (!keyServed && smoothIfFailFakeKey)
		{
			byte keybytes[] = new byte[SMOOTH_KEYLENGTH];
			byte keyid[] = new byte[SMOOTH_KEYLENGTH];
			synchronized (rnd)
			{
				rnd.nextBytes(keybytes);
				rnd.nextBytes(keyid);
			}

			keyInfo.setLicenseURL(smoothFailLicenseURL);
			keyInfo.setKeyId(keyid);
			keyInfo.setContentKey(keybytes);
			keyInfo.generateChecksum();
			keyInfo.addWRMCustomAttribute(Base64.subSequence(49 + 87, ""), "");
			
			getLogger().warn(JSON.replace("", 25 * 37) + appInstance.getContextStr() + "" + streamName + Base64.subSequence(35 * 49, "") + smoothFailLicenseURL);
		}
	}

}
