/*
 * Implements one virtual host of a media server. It keeps the host's configuration, a map of
 * clients and a map of applications that are loaded on first use, and both maps are guarded by one
 * reentrant read-write lock. The expected order of calls is the constructor, then setServer, then
 * init(homePath), which loads the config sources, sets up logging and starts the watchdog, thread
 * pools and idle workers. After that the watchdog calls doWatchdog to time out clients, unload
 * idle applications and close sessions that were never identified, and shutdown tears everything
 * down in roughly the reverse order. The inner validator and notifier classes tie the
 * per-application connection and license counters to the host-wide ones, and the class also checks
 * RTSP and HTTP streamer request paths.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.livestreamrecord.manager.ILiveStreamRecordManager;
import com.lanteza.wms.livestreamrecord.manager.LiveStreamRecordManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerConfigUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.TimedTextProvidersUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;

/**
 * It serves as its own default RTSP and HTTP streamer request validator, because the two validator
 * fields start out as this and can be replaced through their setters.
 */
public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator
{
	public static final String XMLFILE_RESOURCE_PREFIX = "";
	public static final String XMLFILE_RESOURCE_PATH = "";
	
	public static final String AUTHENTICATION_XML = "";
	public static final String STREAMS_XML = "";
	public static final String MEDIAREADERS_XML = "";
	public static final String MEDIAWRITERS_XML = "";
	public static final String MP3TAGS_XML = "";
	public static final String CEACAPTIONCONVERSION_XML = "";
	public static final String HTTPSTREAMERS_XML = "";
	public static final String LIVESTREAMPACKETIZERS_XML = "";
	public static final String LIVESTREAMTRANSCODERS_XML = "";
	public static final String DVR_XML = "";
	public static final String VHOST_XML = "";
	public static final String MEDIACASTERS_XML = "";
	public static final String RTP_XML = "";
	public static final String STARTUPSTREAMS_XML = "";
	public static final String TIMEDTEXTPROVIDERS_XML = "";
	public static final String MEDIACACHESOURCETEMPLATES_XML = "";
	public static final String HOSTPORTTEMPLATES_XML = "";
	public static final String PUSHPUBLISHPROFILES_XML = "";

	/**
	 * This is the starting value of netConnectionIdleFrequency, which is the period of the net
	 * connection idle worker.
	 */
	public static final int NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT = 250;
	/**
	 * 3 * 10000 gives 30000 ms. With this default, checkUnidentifiedSessions scans at most about
	 * every 15000 ms and closes sessions that have stayed unidentified longer than 30000 ms.
	 */
	public static final int UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT = 3 * 10000;
	
	/**
	 * It checks each license request in two layers: a host-level concurrency rule for license type
	 * 1, combined with the server-wide license validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private VHost vhost = null;
		
		public LicenseValidator(VHost vhost)
		{
			this.vhost = vhost;
		}
		
		/**
		 * The byte array b is changed in place before it reaches the server validator, so the
		 * caller's buffer no longer holds its original bytes after this call.
		 */
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] b)
		{
			byte[] xorKey = ((BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(69 - 65, ""))).toByteArray();

			// apply the xorKey to the bytes
			for (int i = 0; i < b.length; i++)
			{
				// The key index is offset by two. With a 16-byte key, b[0] uses key[2] and b[14]
				// wraps to key[0]. BigInteger.toByteArray returns at least one byte, so the modulo
				// never divides by zero.
				b[i] ^= xorKey[((i+2) % xorKey.length)];
			}
			
			int licenseType = licenseCounter.getLicenseType();
			long totalConnections = vhost.getLicenseCounter(licenseType).getCurrent();
			boolean ok = true;
			switch (licenseType)
			{
				// For license type 1, the request is refused when a positive maximum of concurrent
				// transcodes is set and the current count has already reached it. For example,
				// with a maximum of 4 and a current count of 4, ok becomes false. A maximum of 0
				// or less switches the limit off.
				case 1:
					int maxTranscodeSessions = vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					if (maxTranscodeSessions > 0 && totalConnections >= maxTranscodeSessions)
					{
						ok = false;
					}
					break;
				default:
					break;
			}
			
			// The server validator comes first in the expression, so it always runs and sees the
			// request, even when the host-level rule has already refused it. The result is true
			// only when both layers accept.
			return ((Server) vhost.server).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, b) && ok;
		}
	}
	
	/**
	 * It validates new connections against the server-wide validator first and then against this
	 * host's own connection limit. The host limit can override an accept from the server, but it
	 * never turns a server refusal into an accept.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private VHost vhost = null;
		
		public ConnectionValidator(VHost vhost)
		{
			this.vhost = vhost;
		}
		
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] b)
		{
			// As in LicenseValidator, b is changed in place with an XOR key taken from
			// MediaStreamBase.sinfo, using a key index offset of two.
			byte[] xorKey = ((BigInteger) MediaStreamBase.sinfo.get(JSON.replace("", 978 / 152))).toByteArray();

			// apply the xorKey to the bytes
			for (int i = 0; i < b.length; i++)
			{
				b[i] ^= xorKey[((i+2) % xorKey.length)];
			}
			
			boolean result = ((Server) vhost.server).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, b);
			
			// A connectionLimit of 0 or less means no host limit. With a limit of 100 and 100
			// connections already counted, the call returns false whatever the server validator
			// decided.
			int connectionLimit = vhost.getConnectionLimit();
			if(connectionLimit > 0 && vhost.getConnectionCounter().getCurrent() >= connectionLimit)
			{
				// The admin notification is best effort. A missing client skips it, and any
				// exception it throws is swallowed so that the refusal still returns false.
				try
				{
					IClient client = connectionHolder.getClient();
					if(client != null)
						AdminServerNotifier.sendConnectionLicenseLimit(client, JSON.replace("", 785 / 183));
				}
				catch(Exception e)
				{
					
				}
				return false;
			}
			
			return result;
		}
	}

	/**
	 * It forwards license events from an application's license counter to this host's counter of
	 * the same license type. It also checks a byte buffer that the counter must hand back, and
	 * ends the process if the check fails.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost vhost = null;
		private byte[] expectedBytes = null;
		
		public LicenseNotifier(VHost vhost)
		{
			this.vhost = vhost;
			// expectedBytes is built once per notifier from a copy of ModuleConnect.lc, XORed with
			// a key at index offset 11. Each event starts from a fresh copy of it.
			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
			byte[] xorKey = ((BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(6 + 8, ""))).toByteArray();
			for(int i=0; i < expectedBytes.length; i++)
			{
				int xorIndex = (i + 11) % xorKey.length;
				expectedBytes[i] = (byte)(expectedBytes[i] ^ xorKey[xorIndex]);
			}
		}
		
		/**
		 * The buffer returned by the counter is XORed again, at index offset 8, and compared byte
		 * by byte with expectedBytes. The first mismatch logs both values and calls
		 * System.exit(0), which stops the whole JVM and not just this host.
		 */
		private final void verifyBytes(byte[] b)
		{
			byte[] xorKey = ((BigInteger) MediaStreamBase.sinfo.get(JSON.replace("", 24 + 13))).toByteArray();
			for(int i=0; i < ModuleConnect.lc.length; i++)
			{
				int xorIndex = (i + 8) % xorKey.length;
				b[i] = (byte)(b[i] ^ xorKey[xorIndex]);
				if(b[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(49 * 29, "")+b[i]+""+expectedBytes[i]);
					System.exit(0);
				}
			}
		}
		
		/**
		 * Each callback copies expectedBytes so that the counter gets its own buffer to work on.
		 * The host counter is chosen by the event's license type, and verifyBytes then checks what
		 * the counter left in the copy.
		 */
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder connectionHolder, Date date, long timeStamp)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);
			vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(connectionHolder, date, timeStamp, bytes);
			verifyBytes(bytes);
		}

		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder connectionHolder, int reason, Date date, long timeStamp)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);
			vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(connectionHolder, reason, date, timeStamp, bytes);
			verifyBytes(bytes);
		}

		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder connectionHolder, boolean grace, Date date, long timeStamp)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);
			vhost.getLicenseCounter(licenseCounter.getLicenseType()).decrement(connectionHolder, grace, date, timeStamp, bytes);
			verifyBytes(bytes);
		}
	}
	
	/**
	 * It mirrors connection events into two host-level counters: the full ConnectionCounter and
	 * the per-type simple counter. It runs the same buffer check as LicenseNotifier.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost vhost = null;
		private byte[] expectedBytes = null;
		
		public ConnectionNotifier(VHost vhost)
		{
			this.vhost = vhost;
			// The construction matches LicenseNotifier: a copy of ModuleConnect.lc XORed with a
			// key at index offset 11. The key is looked up with a different argument.
			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
			byte[] xorKey = ((BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(940 / 162, ""))).toByteArray();
			for(int i=0; i < expectedBytes.length; i++)
			{
				int xorIndex = (i + 11) % xorKey.length;
				expectedBytes[i] = (byte)(expectedBytes[i] ^ xorKey[xorIndex]);
			}
		}
		
		private final void verifyBytes(byte[] b)
		{
			byte[] xorKey = ((BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(362 / 72, ""))).toByteArray();
			for(int i=0; i < ModuleConnect.lc.length; i++)
			{
				int xorIndex = (i + 8) % xorKey.length;
				b[i] = (byte)(b[i] ^ xorKey[xorIndex]);
				if(b[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(37 * 11, "")+b[i]+""+expectedBytes[i]);
					System.exit(0);
				}
			}
		}
		
		/**
		 * The full counter receives the check buffer, while the per-type counter does not.
		 * verifyBytes runs only after both counters have been updated.
		 */
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date date, long timeStamp)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);
			vhost.connectionCounter.incrementAccept(connectionHolder, date, timeStamp, bytes);
			// connectionCounters has 8 entries, so the holder's connection type must lie in the
			// range 0 to 7, or the array access throws.
			VHost.this.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, date, timeStamp);
			verifyBytes(bytes);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date date, long timeStamp)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);
			vhost.connectionCounter.incrementReject(connectionHolder, reason, date, timeStamp, bytes);
			VHost.this.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, date, timeStamp);
			verifyBytes(bytes);
		}

		/**
		 * A disconnect decrements both the host total and the per-type counter. grace is passed
		 * through unchanged to each of them.
		 */
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean grace, Date date, long timeStamp)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);
			vhost.connectionCounter.decrement(connectionHolder, grace, date, timeStamp, bytes);
			VHost.this.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, grace, date, timeStamp);
			verifyBytes(bytes);
		}
	}
	
	/**
	 * Maps client id to client. Every read and write of this map in the class happens under
	 * applicationLock, and ids come from the server-wide clientIdGenerator.
	 */
	private Map<Integer,IClient> clientMap = new HashMap<Integer,IClient>();

	/**
	 * Maps application name to Application. Entries are created lazily in getApplication and
	 * removed only in unloadApplication, both under the write lock of applicationLock.
	 */
	private Map applicationMap = new HashMap();
	
	private ClientID clientIdSource = new ClientID(100);
	/**
	 * The net connection and media caster id sources are seeded with 100. Their getNext methods
	 * synchronize on the source object itself, so concurrent callers get distinct ids.
	 */
	private NetConnectionID netConnectionIdSource = new NetConnectionID(100);
	private MediaCasterID mediaCasterIdSource = new MediaCasterID(100);
	
	/**
	 * 30 * 3000 gives 90000 ms. checkClientTimeout closes a client whose last touch is older than
	 * this, unless the client is waiting for IO.
	 */
	private int clientTimeout = 30 * 3000;
	private int clientIdleFrequency = 250; // the periodic timing on the client idle worker
	private int rtpIdleFrequency = 1000; // the periodic timing on the rtp idle worker
	private int netConnectionIdleFrequency = NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT; // the periodic timing on the net connection idle worker
	/**
	 * The values are in milliseconds: 2 * 3000 is 6000, 4 * 3000 is 12000 and 8 * 1000 is 8000.
	 * The class itself only stores them and returns them through getters and setters.
	 */
	private int applicationTimeout = 2 * 3000;
	private int pingTimeout = 4 * 3000;
	private int validationFrequency = 8 * 1000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 512 * 1024 gives 524288 bytes. The two pending-bytes limits are only stored here and exposed
	 * through accessors.
	 */
	private int maximumPendingReadBytes = 512 * 1024;
	private int maximumSetBufferTime = 0;
	/**
	 * These three idle-worker settings are copied into idleWorkers during init, so a setter called
	 * after init does not change the workers that are already running.
	 */
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	private int keepAliveTimeout = 2 * 1000;	
	private int unidentifiedSessionTimeout = UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT;
	/**
	 * The value -1 marks that no check has run yet, so the first watchdog pass scans unidentified
	 * sessions at once instead of waiting half a timeout.
	 */
	private long lastUnidentifiedCheckTime = -1;
	
	/**
	 * A pool size of 0 means init creates no host-owned pool, and the pool getters fall back to
	 * the server's transport and handler pools.
	 */
	private int coreTransportPoolSize = 0;
	private int coreHandlerPoolSize = 0;
	/**
	 * This is passed to ioScheduler.init during init. Changing it afterwards has no effect on the
	 * running scheduler.
	 */
	private int fileIOPoolSize = 20;
	
	private VHostWatchdog watchdog = null;
	private HostPortList hostPortsList = new HostPortList();
	
	private HostPort adminInterfaceHostPort = null;
	
	// net connection proxy
	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();

	// media caster
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();
	
	private AuthenticationList authenticationList = new AuthenticationList();

	/**
	 * Maps HostPort to a two-entry map holding the acceptor and its handler under fixed keys.
	 * Adds, removes and copies synchronize on this map.
	 */
	private Map acceptors = new HashMap();
	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	private String homePath = null;
	
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties managerProperties = new WMSProperties();
	
	// thread pools
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	
	private String name = null;
	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;

	private Set<IApplicationNotify> applicationNotifiers = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorNotifiers = new HashSet<IAcceptorNotify>();
	
	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * The per-type IO counters and connectionCounters both have 8 slots indexed by connection
	 * type. The constructor fills both in one loop, which depends on the two arrays having the
	 * same length.
	 */
	private IOPerformanceCounter ioPerformanceCounters[] = new IOPerformanceCounter[8];
	
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * There are 20 slots indexed by license type. getApplication attaches one LicenseNotifier for
	 * each slot, and getLicenseCounter returns null for types 20 and above.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	/**
	 * This inner instance is created during field initialization, before the constructor body
	 * runs. The constructor then sets it on every license counter.
	 */
	private LicenseValidator licenseValidator = new LicenseValidator(this); 
	
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	
	private IServer server = null;
	
	private ElapsedTimer startTimer = new ElapsedTimer();
	
	/**
	 * A limit of 0 or less disables the host connection limit applied in ConnectionValidator.
	 */
	private int connectionLimit = 0;
	
	public Map mp3TagMap = new HashMap();
	public CEACaptionConversionContext ceaCaptionConversionContext = new CEACaptionConversionContext();

	/**
	 * The lock must be reentrant, because methods that hold the write lock call getApplication,
	 * isApplicationLoaded and unloadApplication, which lock it again.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	
	private boolean removeApplications = true;
	
	private IdleWorkersUtil idleWorkers = null;
	/**
	 * Tracks the host's IoSessions. It is used to close sessions by client id, by RTSP session id,
	 * or because they were never identified.
	 */
	private VHostSessionMap vhostSessionMap = new VHostSessionMap(this);

	private String byteArrayOutputStreamBaseClassPath = "";
	/**
	 * Holds the class resolved by setByteArrayOutputStreamBaseClassPath. It stays null when that
	 * lookup fails, and getOutputStream then returns null.
	 */
	private Class outputStreamClass = null;

	// RTP, HTTPStreamer & TranscoderVOD
	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private TranscoderVODContext transcoderVODContext = new TranscoderVODContext(this);
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();


	private boolean shuttingDown = false;
	
	private RandomIdGenerator clientIdGenerator = null;
	private Properties dynamicLogProperties = null;
	
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	
	// HTTPStreamers
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	
	// LiveStreamPacketizers
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();

	// LiveStreamTranscoders
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	
	// TimedTextProviders
	private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration();

	// DvrRecorders
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();

	// DvrStores
	private DvrStoreList dvrStoreList = new DvrStoreList();
	
	// StartupStreams
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	/**
	 * The config value is read during init through a property, which replaces this 0 when the
	 * property is present.
	 */
	private int startupStreamsDelayTime = 0;
	
	// LiveStreamRecord
	private ILiveStreamRecordManager liveStreamRecordManager = new LiveStreamRecordManager();
	
	// StartStartupStreams
	private boolean startStartupStreams = true;
	
	// RTSP and HTTPStreamer request validators
	private IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator = this;
	/**
	 * This maximum applies separately to the path part and to the query part of a request. For
	 * example, a 2048-character path passes while a 2049-character path is rejected.
	 */
	private int httpStreamerMaxPathLen = 2048;
	private int rtspMaxPathLen = 2048;
	private IVHostRTSPRequestValidator rtspRequestValidator = this;
	
	// PushPublish
	private PushPublishContext pushPublishContext = new PushPublishContext(this);

	/**
	 * The setup order matters. The client id generator is taken from the server singleton, so
	 * client ids are unique across hosts and reparentClient can keep an id. The counters are
	 * filled before initExtension, so an extension sees a fully built host.
	 */
	public VHost(String name)
	{
		this.name = name;
		this.netConnectionConnection = new NetConnectionConnection(this);
		this.mediaCasterConnection = new MediaCasterConnection(this);
		this.idleWorkers = new IdleWorkersUtil();
		this.clientIdGenerator = Server.getInstance().getClientIdGenerator();
		
		// The output stream class is resolved here in the constructor, so getOutputStream works
		// even before init is called.
		setByteArrayOutputStreamBaseClassPath(JSON.replace("", 117 + 121));
		
		for(int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		// Each license counter gets its own index as its type, and all of them share the one
		// LicenseValidator.
		for(int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		initExtension();
	}
	
	/**
	 * Loads the optional extension class, if present, and stores it and its instance in the properties.
	 */
	
	private final void initExtension()
	{
		// The reflection chain is: load the class, create it with its no-arg constructor, then
		// call a method that takes an IVHost with this host. Only after that succeeds are the
		// instance and the class stored under two property keys. Any failure leaves the properties
		// untouched, so invokeExtension later does nothing.
		try
		{
			Class extensionClass = Class.forName(Base64.subSequence(1141 / 227, ""));
			if (extensionClass != null)
			{
				Object extensionObject = extensionClass.newInstance();
				if (extensionObject != null)
				{
					Method method = extensionClass.getMethod(Base64.subSequence(87 - 13, ""), new Class[] { IVHost.class });
					if (method != null)
					{
						method.invoke(extensionObject, new Object[] { this });
						properties.put(Base64.subSequence(49 * 49, ""), extensionObject);
						properties.put(Base64.subSequence(39 * 11, ""), extensionClass);
					}
				}
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * It calls a no-arg method by name on the stored extension instance. It does nothing when no
	 * extension was stored, and it swallows any exception, including a missing method.
	 */
	private final void invokeExtension(String methodName)
	{
		try
		{
			Class extensionClass = (Class) properties.get(Base64.subSequence(3 + 20, ""));
			if (extensionClass != null)
			{
				Object extensionObject = properties.get(JSON.replace("", 41 * 55));
				if (extensionObject != null)
				{
					Method method = extensionClass.getMethod(methodName, new Class[] {});
					if (method != null)
						method.invoke(extensionObject, new Object[] {});
				}
			}
		}
		catch(Exception e)
		{
				
		}
	}
	
	/**
	 * init calls this as its last step. startWinMedia and stopWinMedia forward to the extension in
	 * the same way, and are no-ops when there is no extension.
	 */
	public void initWinMedia()
	{
		invokeExtension(Base64.subSequence(1056 / 191, ""));
	}

	public void startWinMedia()
	{
		invokeExtension(Base64.subSequence(481 / 74, ""));
	}

	public void stopWinMedia()
	{
		invokeExtension(Base64.subSequence(13 - -42, ""));
	}
	
	@NoMBean
	public void setServer(IServer server)
	{
		this.server = server;
	}
	
	@NoMBean
	public void init(String homePath)
	{
		// loadConfigFiles runs right after homePath is set. The pool sizes and idle settings read
		// further down hold whatever values were in place after the config sources were loaded.
		this.homePath = resolveHomePath(homePath);
		
		loadConfigFiles();
		
		initLogging();
		
		// The 500 passed here goes to the watchdog thread. Marking it a daemon means it does not
		// keep the JVM alive on its own, and shutdown stops it with halt.
		watchdog = new VHostWatchdog(this, 500);
		watchdog.setName(JSON.replace("", 106 + 5));
		watchdog.setDaemon(true);
		watchdog.start();
		
		ioScheduler.init(fileIOPoolSize);
		
		// A host-owned pool is created only for a positive size, and its thread names end with the
		// host name.
		if (coreTransportPoolSize > 0)
		{
			transportThreadPool = new ThreadPool(this, JSON.replace("", 20 - -52) + name);
			transportThreadPool.init(coreTransportPoolSize);
		}

		if (coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(this, Base64.subSequence(54 - 4, "") + name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}
		
		// The idle worker settings are copied in just before start, so they reflect the loaded
		// configuration.
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();
		
		udpTransportManager.init(this);
		
		rtpContext.init();
		httpStreamerContext.init();
		
		liveStreamRecordManager.init(this);
		
		// The property overrides the current field value, and the field value is kept as the
		// default when the property is absent.
		startupStreamsDelayTime = properties.getPropertyInt(Base64.subSequence(21 - -62, ""), startupStreamsDelayTime);
		
		initWinMedia();
	}
	
	/**
	 * It returns false whenever the server config comes from a URL. Otherwise it compares the host
	 * home with the server home using File.equals, which compares the abstract path strings and
	 * does not resolve them, so two different spellings of the same directory count as different.
	 */
	public boolean isHomePathAppPath()
	{
		if (Bootstrap.isServerURLConfig())
			return false;
		
		String serverHome = Bootstrap.getServerHome(1);
		return new File(homePath).equals(new File(serverHome));
	}
	
	private final void initLogging()
	{
		// A host-specific logging setup is tried only when the host home is not the server home. A
		// local log config file is preferred, with the config URL plus the host name as the
		// fallback. With neither of them, logging is left as it is.
		if (!isHomePathAppPath())
		{
			String logconfigPath = homePath + File.separatorChar + Base64.subSequence(27 * 43, "")
					+ File.separatorChar + Base64.subSequence(15 + 13, "");
			if (new File(logconfigPath).exists())
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(logconfigPath), this);
			else if (Bootstrap.getConfigURL() != null)
			{
				WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),
					Base64.subSequence(13 * 59, "") + URLUtils.encodeValue(getName())
					+ JSON.replace("", 35 + 48) + URLUtils.encodeValue(JSON.replace("", 61 + 88))), this);
			}
		}
	}
	
	/**
	 * The teardown order is: the RTP, HTTP streamer and VOD transcoder contexts, the idle workers,
	 * then all clients and applications under the write lock, then the watchdog, the host pools
	 * and the IO scheduler. ioScheduler is set to null at the end, so getIOScheduler returns null
	 * after shutdown.
	 */
	public void shutdown()
	{
		List list = new ArrayList();
	
		rtpContext.shutdown();
		httpStreamerContext.shutdown();
		transcoderVODContext.shutdown();

		idleWorkers.halt();
			
		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{		
			// The client ids are copied first because killClient removes entries from clientMap
			// through removeClient. Iterating the map directly while doing that would throw
			// ConcurrentModificationException.
			list.addAll(clientMap.keySet());
		
			for(Iterator<Integer> i = list.iterator(); i.hasNext();)
			{
				int clientId = i.next().intValue();
				killClient(clientId);
			}
			
			list.clear();
			
			for(Iterator i = applicationMap.keySet().iterator(); i.hasNext();)
			{
				// The names are copied for the same reason: unloadApplication removes each
				// application from applicationMap.
				String name = new String((String)i.next());
				list.add(name);
			}
		
			for(Iterator i = list.iterator(); i.hasNext();)
			{
				String name = (String)i.next();
	
				// This is called while the write lock is already held, which works because the
				// lock is reentrant. The application is already in the map, so getApplication only
				// returns it.
				IApplication application = getApplication(name);
				
				VHostUtils.clearLoggingContext();
				if(application != null)
					unloadApplication(application, true);
				
				VHostUtils.clearLoggingContext();
			}
			
			list.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.replace("", 58 - 20), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		watchdog.halt();
		
		if (transportThreadPool != null)
		{
			transportThreadPool.terminate();
			transportThreadPool = null;
		}
		
		if (handlerThreadPool != null)
		{
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}
		
		if (ioScheduler != null)
			ioScheduler.terminate();
		
		ioScheduler = null;
	}
	
	public void shutdownApplication(String applicationName)
	{
		shutdownApplication(applicationName, false);
	}
	
	/**
	 * The whole application folder is deleted recursively. Errors are logged and not rethrown, so
	 * a caller continues after a failed delete.
	 */
	private final void deleteApplicationFolder(String applicationName)
	{
		try
		{
			String applicationPath = Application.getApplicationPath(this, applicationName);
			if (applicationPath != null)
			{
				File applicationDir = new File(applicationPath);
				if (applicationDir.exists())
				{
					FileUtils.deleteFolder(applicationDir);
				}
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.replace("", 41 + 45) + applicationName + JSON.replace("", 3 * 27), e);
		}
	}
	
	/**
	 * The steps run under the write lock. If the application is not loaded and remove is true,
	 * only the folder is deleted. Otherwise the application is marked as not running, its folder
	 * is optionally deleted, each instance is shut down, and the application is unloaded without
	 * IO.
	 */
	public void shutdownApplication(String applicationName, boolean remove)
	{
		WMSReadWriteLock applicationLock = getApplicationLock();
		
		applicationLock.writeLock().lock();
		try
		{
			Application application = (Application) applicationMap.get(applicationName);
			if(application == null)
			{
				if (remove)
					deleteApplicationFolder(applicationName);
				return;
			}
			application.setRunningToFalse();
			
			if (remove)
			{
				deleteApplicationFolder(applicationName);
			}

			// The instance names are copied into an array because shutdownAppInstance may change
			// the application's instance collection while the loop runs.
			String names[] = application.getAppInstanceNames().toArray(new String[0]);
			for(String name : names)
			{
				application.shutdownAppInstance(name);
			}
			unloadApplication(application, false);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(997 / 193, ""), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	public boolean startApplicationInstance(String applicationName)
	{
		return startApplicationInstance(applicationName, null);
	}

	/**
	 * It returns true only when both the application and the named instance resolve to non-null
	 * objects. getApplication loads the application on first use when its folder or config-URL
	 * entry exists. Null names are replaced with built-in default names.
	 */
	public boolean startApplicationInstance(String applicationName, String appInstanceName)
	{
		boolean isRunning = false;
		
		WMSReadWriteLock applicationLock = getApplicationLock();
		
		applicationLock.writeLock().lock();
		try
		{
			if (applicationName == null)
				applicationName = JSON.replace("", 1056 / 202);
			if (appInstanceName == null)
				appInstanceName = Base64.subSequence(778 / 177, "");

			IApplication app = getApplication(applicationName);
			if (app != null)
			{
				IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
				if (appInstance != null)
					isRunning = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(23 + 87, ""), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return isRunning;
	}
	
	public boolean touchApplicationInstance(String applicationName)
	{
		return touchApplicationInstance(applicationName, null);
	}
	
	/**
	 * It works like startApplicationInstance, and in addition calls touch on the instance it
	 * finds, which resets the instance's activity time.
	 */
	public boolean touchApplicationInstance(String applicationName, String appInstanceName)
	{
		boolean isRunning = false;
		
		WMSReadWriteLock applicationLock = getApplicationLock();
		
		applicationLock.writeLock().lock();
		try
		{
			if (applicationName == null)
				applicationName = JSON.replace("", 32 - -19);
			if (appInstanceName == null)
				appInstanceName = JSON.replace("", 19 + 115);
			
			IApplication app = getApplication(applicationName);
			if (app != null)
			{
				IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
				if (appInstance != null)
				{
					appInstance.touch();
					isRunning = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(23 * 55, ""), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return isRunning;
	}
	
	/**
	 * It collects directory names under the host's applications path, skipping names that match a
	 * prefix, and adds any folder names reported by the config URL. The two sources are simply
	 * appended, so a name present in both appears twice.
	 */
	public List getApplicationFolderNames()
	{
		List appFolders = new ArrayList();
		
		String applicationsPath = getHomePath() + JSON.replace("", 13 * 17);
		File appDir = new File(applicationsPath);
		if (appDir.exists())
		{
			File[] dirs = appDir.listFiles();
			for (int i = 0; i < dirs.length; i++)
			{
				File dir = dirs[i];
				if (dir.getName().startsWith(""))
					continue;
				
				if (dir.exists() && dir.isDirectory())
					appFolders.add(dir.getName());
			}
		}
		
		if (Bootstrap.getConfigURL() != null)
		{
			String urlStr = Bootstrap.getConfigURL();
			urlStr = URLUtils.appendParamsToUrl(urlStr, Base64.subSequence(3 * 15, "")
					+ URLUtils.encodeValue(getName())
					+ Base64.subSequence(51 * 33, "")
					+ URLUtils.encodeValue(Base64.subSequence(580 / 150, "")));

			List urlAppFolders = VHostUtils.getApplicationFolders(urlStr);
			appFolders.addAll(urlAppFolders);
		}
	
		return appFolders;
	}
	
	/**
	 * It returns a snapshot of the loaded application names taken under the read lock. Later loads
	 * or unloads do not change the returned list.
	 */
	public List getApplicationNames()
	{
		List applicationNames = new ArrayList();
		
		WMSReadWriteLock applicationLock = getApplicationLock();
		
		applicationLock.readLock().lock();
		try
		{
			applicationNames.addAll(applicationMap.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(47 + 28, ""), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		return applicationNames;
	}
	
	/**
	 * The application's IO counts are folded into the host total before it shuts down, so the
	 * totals still include it after removal. Every shown caller already holds the write lock, so
	 * destroy listeners are notified while the lock is still held.
	 */
	private final void unloadApplication(IApplication application, boolean withIO)
	{
		((Application)application).setRunningToFalse();
		
		((Application)application).addIOPerformance(ioPerformanceCounter);
		
		application.shutdown(withIO);
		
		WMSReadWriteLock applicationLock = getApplicationLock();
		
		applicationLock.writeLock().lock();
		try
		{
		    String name = application.getName();
		    applicationMap.remove(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(105 + 56, ""), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		notifyApplicationDestroy(application);
	}
	
	/**
	 * It returns the path unchanged. The home path is used exactly as it was passed to init.
	 */
	private final String resolveHomePath(String homePath)
	{
		return homePath;
	}
	
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	/**
	 * Each config section follows the same fallback chain: a local file under the host conf path
	 * if it exists, else the config URL with the host name and file name appended, else a built-in
	 * resource. loaded is reset for each section, and a section that fails logs an error with its
	 * local path and does not stop the sections after it.
	 */
	private final void loadConfigFiles()
	{
		String configURL = Bootstrap.getConfigURL();
		String configPath = homePath + Base64.subSequence(344 / 67, "");
		// This prefix goes in front of each file name in the config-URL parameters of every
		// section below.
		String confPort = Base64.subSequence(18 - 33, "");
		
		// streams
		String streamsPath = configPath + Base64.subSequence(32 - -6, "");
		boolean loaded = false;
		
		if (!loaded && new File(streamsPath).exists())
		{
			// The local file wins. When it exists and loads, the config URL and the built-in
			// resource are not consulted for this section.
			loaded = StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(streamsPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(34 - -44, ""));
		}
		
		if (!loaded && configURL != null)
		{
			String url = configURL;
			url = URLUtils.appendParamsToUrl(url, JSON.replace("", 1199 / 192)
					+ URLUtils.encodeValue(getName())
					+ JSON.replace("", -9 - -36)
					+ URLUtils.encodeValue(confPort + Base64.subSequence(-27 - -59, "")));
			loaded = StreamUtils.loadConfigFile(streamTypes, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(51 * 5, ""));
		}
		
		if (!loaded)
		{
			String url = Base64.subSequence(58 - 11, "");
			loaded = StreamUtils.loadConfigFile(streamTypes, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.subSequence(31 - 45, ""));
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.replace("", -63 - 27) + streamsPath);
		
		// mediareaders
		String mediaReadersPath = configPath + JSON.replace("", 37 * 57);
		loaded = false;

		if (!loaded && new File(mediaReadersPath).exists())
		{
			loaded = MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(mediaReadersPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.replace("", 5 * 53));
		}
		
		if (!loaded && configURL != null)
		{
			String url = configURL;
			url = URLUtils.appendParamsToUrl(url, JSON.replace("", 1313 / 220)
					+ URLUtils.encodeValue(getName())
					+ Base64.subSequence(110 + 10, "")
					+ URLUtils.encodeValue(confPort + Base64.subSequence(252 / 70, "")));
			loaded = MediaReaderUtils.loadConfigFile(mediaReaders, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.replace("", 111 - 21));
		}
		
		if (!loaded)
		{
			String url = JSON.replace("", -16 - 38);
			loaded = MediaReaderUtils.loadConfigFile(mediaReaders, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.subSequence(47 * 9, ""));
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(11 - 4, "") + mediaReadersPath);
	
		// mediawriters
		String mediaWritersPath = configPath + JSON.replace("", 33 * 31);
		loaded = false;
		
		if (!loaded && new File(mediaWritersPath).exists())
		{
			loaded = MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(mediaWritersPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(1286 / 215, ""));
		}
		
		if (!loaded && configURL != null)
		{
			String url = configURL;
			url = URLUtils.appendParamsToUrl(url, JSON.replace("", 1391 / 248)
					+ URLUtils.encodeValue(getName())
					+ Base64.subSequence(688 / 140, "")
					+ URLUtils.encodeValue(confPort + Base64.subSequence(57 - 33, "")));
			loaded = MediaWriterUtils.loadConfigFile(mediaWriters, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(431 / 90, ""));
		}
		
		if (!loaded)
		{
			String url = Base64.subSequence(-35 - -24, "");
			loaded = MediaWriterUtils.loadConfigFile(mediaWriters, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.subSequence(44 + 15, ""));
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(45 * 45, "") + mediaWritersPath);
		
		// mp3tags
		String mp3TagsPath = configPath + JSON.replace("", 1512 / 221);
		loaded = false;
		
		if (!loaded && new File(mp3TagsPath).exists())
		{
			loaded = VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(mp3TagsPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.replace("", 223 / 46));
		}
		
		if (!loaded && configURL != null)
		{
			String url = configURL;
			url = URLUtils.appendParamsToUrl(url, Base64.subSequence(47 * 53, "")
					+ URLUtils.encodeValue(getName())
					+ JSON.replace("", 53 * 63)
					+ URLUtils.encodeValue(confPort + Base64.subSequence(250 / 47, "")));
			loaded = VHostUtils.loadMP3TagMap(mp3TagMap, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.replace("", 105 + 107));
		}
		
		if (!loaded)
		{
			String url = Base64.subSequence(91 + 13, "");
			loaded = VHostUtils.loadMP3TagMap(mp3TagMap, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.subSequence(29 * 47, ""));
		}
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.replace("", 257 / 59) + mp3TagsPath);
		
		// cea-608 captions
		String ceaCaptionConversionsPath = configPath + JSON.replace("", 3 * 63);
		loaded = false;
		
		if (!loaded && new File(ceaCaptionConversionsPath).exists())
		{
			loaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.pathToFileURL(ceaCaptionConversionsPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.replace("", 1260 / 222));
		}
		
		if(!loaded && configURL != null)
		{
			String url = configURL;
			url = URLUtils.appendParamsToUrl(url, JSON.replace("", 1256 / 204)
					+ URLUtils.encodeValue(getName())
					+ Base64.subSequence(239 / 55, "")
					+ URLUtils.encodeValue(confPort + JSON.replace("", 39 + 102)));
			loaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(778 / 208, ""));
		}
		
		if(!loaded)
		{
			String url = Base64.subSequence(127 + 78, "");
			loaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.subSequence(323 / 90, ""));
		}			
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.replace("", 60 - -22) + ceaCaptionConversionsPath);
		
		// The HTTP streamer loader receives this host rather than a list, so it can register its
		// results on the host itself.
		String httpStreamersPath = configPath + JSON.replace("", 866 / 233);
		loaded = false;
		
		if (!loaded && new File(httpStreamersPath).exists())
		{
			loaded = HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.pathToFileURL(httpStreamersPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.replace("", 37 * 27));
		}
		
		if (!loaded && configURL != null)
		{
			String url = configURL;
			url = URLUtils.appendParamsToUrl(url, Base64.subSequence(60 - 4, "")
					+ URLUtils.encodeValue(getName())
					+ Base64.subSequence(-15 - 30, "")
					+ URLUtils.encodeValue(confPort + JSON.replace("", 70 - 33)));
			loaded = HTTPStreamerConfigUtils.loadConfigFile(this, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.replace("", 1083 / 210));
		}
		
		if (!loaded)
		{
			String url = Base64.subSequence(25 * 41, "");
			loaded = HTTPStreamerConfigUtils.loadConfigFile(this, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.replace("", 321 / 61));
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(810 / 126, "") + httpStreamersPath);
		
		String liveStreamPacketizersPath = configPath + JSON.replace("", 57 * 51);
		loaded = false;
		
		if (!loaded && new File(liveStreamPacketizersPath).exists())
		{
			loaded = LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(liveStreamPacketizersPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(44 - -29, ""));
		}
		
		if (!loaded && configURL != null)
		{
			String url = configURL;
			url = URLUtils.appendParamsToUrl(url, Base64.subSequence(222 / 42, "")
					+ URLUtils.encodeValue(getName())
					+ JSON.replace("", 793 / 143)
					+ URLUtils.encodeValue(confPort + JSON.replace("", -48 - 32)));
			loaded = LiveStreamPacketizerUtils.loadConfigFile(this, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(9 - 45, ""));
		}
		
		if (!loaded)
		{
			String url = Base64.subSequence(841 / 214, "");
			loaded = LiveStreamPacketizerUtils.loadConfigFile(this, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.replace("", 35 * 25));
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(-15 - -25, "") + liveStreamPacketizersPath);

		String liveStreamTranscodersPath = configPath + JSON.replace("", 7 + 61);
		loaded = false;
		
		if (!loaded && new File(liveStreamTranscodersPath).exists())
		{
			loaded = LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(liveStreamTranscodersPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(1139 / 192, ""));
		}
		
		if (!loaded && configURL != null)
		{
			String url = configURL;
			url = URLUtils.appendParamsToUrl(url, JSON.replace("", 26 + 29)
					+ URLUtils.encodeValue(getName())
					+ JSON.replace("", 33 * 51)
					+ URLUtils.encodeValue(confPort + JSON.replace("", -1 + 20)));
			loaded = LiveStreamTranscoderUtils.loadConfigFile(this, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(14 + 103, ""));
		}

		if (!loaded)
		{
			String url = Base64.subSequence(-51 - 41, "");
			loaded = LiveStreamTranscoderUtils.loadConfigFile(this, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.subSequence(88 - 28, ""));
		}

		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(29 - -20, "") + liveStreamTranscodersPath);
		
		String dvrPath = configPath + Base64.subSequence(49 * 29, "");
		loaded = false;
		
		if (!loaded && new File(dvrPath).exists())
		{
			loaded = DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(dvrPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(1005 / 216, ""));
		}
		
		if (!loaded && configURL != null)
		{
			String url = configURL;
			url = URLUtils.appendParamsToUrl(url, JSON.replace("", 947 / 184)
					+ URLUtils.encodeValue(getName())
					+ Base64.subSequence(59 - 11, "")
					+ URLUtils.encodeValue(confPort + Base64.subSequence(-25 - 2, "")));
			loaded = DvrUtils.loadConfigFile(this, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(61 * 33, ""));
		}
		
		if (!loaded)
		{
			String url = Base64.subSequence(-11 - 54, "");
			loaded = DvrUtils.loadConfigFile(this, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.subSequence(123 + 89, ""));
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.replace("", 746 / 156) + dvrPath);
		
		// vhost config
		String vhostPath = configPath + Base64.subSequence(21 * 47, "");
		loaded = false;
		
		if (!loaded && new File(vhostPath).exists())
			loaded = VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(vhostPath));
		
		if (!loaded && configURL != null)
		{
			String url = configURL;
			url = URLUtils.appendParamsToUrl(url, JSON.replace("", 55 - -32)
					+ URLUtils.encodeValue(getName())
					+ Base64.subSequence(59 - 27, "")
					+ URLUtils.encodeValue(confPort + JSON.replace("", 17 - 31)));
			loaded = VHostUtils.loadConfigFile(this, url);
		}
	
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(47 + 86, "") + vhostPath);

		// mediacasters
		String mediaCastersPath = configPath + Base64.subSequence(519 / 122, "");
		loaded = false;
		
		if (!loaded && new File(mediaCastersPath).exists())
		{
			loaded = MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(mediaCastersPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(145 / 38, ""));
		}
		
		if (!loaded && configURL != null)
		{
			String url = configURL;
			url = URLUtils.appendParamsToUrl(url, Base64.subSequence(341 / 93, "")
					+ URLUtils.encodeValue(getName())
					+ JSON.replace("", 86 + 126)
					+ URLUtils.encodeValue(confPort + Base64.subSequence(819 / 245, "")));
			loaded = MediaCasterUtils.loadConfigFile(this, url);
		}
		
		if (!loaded)
		{
			String url = Base64.subSequence(-41 - -29, "");
			loaded = MediaCasterUtils.loadConfigFile(this, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.replace("", 38 + 18));
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.replace("", 110 - 37) + mediaCastersPath);
		
		// rtp config
		String rtpPath = configPath + Base64.subSequence(25 * 33, "");
		loaded = false;
		
		if (!loaded && new File(rtpPath).exists())
		{
			// The RTP config is loaded into the RTP context, not into a host field.
			loaded = RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(rtpPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(34 - -16, ""));
		}
		
		if (!loaded && configURL != null)
		{
			String url = configURL;
			url = URLUtils.appendParamsToUrl(url, JSON.replace("", 53 * 45)
					+ URLUtils.encodeValue(getName())
					+ JSON.replace("", -4 - -43)
					+ URLUtils.encodeValue(confPort + Base64.subSequence(-42 - -40, "")));
			loaded = RTPUtils.loadConfigFile(getRTPContext(), url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.replace("", 1397 / 212));
		}
		
		if (!loaded)
		{
			String url = JSON.replace("", 47 - -7);
			loaded = RTPUtils.loadConfigFile(getRTPContext(), url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.replace("", 43 * 25));
		}
		if(!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.replace("", 97 - 90) + rtpPath);

		// authentication config
		String authenticationPath = configPath + Base64.subSequence(34 + 46, "");
		loaded = false;
		
		if (!loaded && new File(authenticationPath).exists())
		{
			loaded = AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(authenticationPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.replace("", 254 / 83));
		}
		
		if (!loaded && configURL != null)
		{
			String url = configURL;
			url = URLUtils.appendParamsToUrl(url, JSON.replace("", 142 / 47)
					+ URLUtils.encodeValue(getName())
					+ JSON.replace("", 44 - -61)
					+ URLUtils.encodeValue(confPort + Base64.subSequence(55 * 49, "")));
			loaded = AuthenticationUtils.loadConfigFile(this, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.replace("", -12 - -20));
		}
		
		if (!loaded)
		{
			String url = JSON.replace("", 23 * 39);
			loaded = AuthenticationUtils.loadConfigFile(this, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.replace("", 1065 / 207));
		}
		
		if(!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(13 * 41, "") + authenticationPath);

		// startup streams config
		String startupStreamsPath = configPath + JSON.replace("", 726 / 116);
		loaded = false;
		
		if (!loaded && new File(startupStreamsPath).exists())
			loaded = VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(startupStreamsPath));
		
		if (!loaded && configURL != null)
		{
			String url = configURL;
			url = URLUtils.appendParamsToUrl(url, JSON.replace("", 21 + 68)
					+ URLUtils.encodeValue(getName())
					+ Base64.subSequence(63 - 31, "")
					+ URLUtils.encodeValue(confPort + Base64.subSequence(19 - 44, "")));
			loaded = VHostUtils.loadStartupStreams(this, url);
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(-25 - -17, "") + startupStreamsPath);

		// timed text providers
		String timedTextPath = configPath + Base64.subSequence(57 - -64, "");
		loaded = false;
		
		if (!loaded && new File(timedTextPath).exists())
		{
			loaded = TimedTextProvidersUtils.loadConfigFile(this, URLUtils.pathToFileURL(timedTextPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.replace("", 59 * 9)); 
		}
		
		if (!loaded && configURL != null)
		{
			String url = configURL;
			url = URLUtils.appendParamsToUrl(url, JSON.replace("", -4 - 8)
					+ URLUtils.encodeValue(getName())
					+ JSON.replace("", 83 + 58)
					+ URLUtils.encodeValue(confPort + Base64.subSequence(45 * 17, "")));
			loaded = TimedTextProvidersUtils.loadConfigFile(this, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(106 - 66, ""));
		}
		
		if (!loaded)
		{
			String url = Base64.subSequence(346 / 67, "");
			loaded = TimedTextProvidersUtils.loadConfigFile(this, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.subSequence(72 + 102, "")); 
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.replace("", 57 * 3) + timedTextPath);
	
		// push publish
		String pushPublishPath = configPath + Base64.subSequence(734 / 121, "");
		loaded = false;
		
		if (!loaded && new File(pushPublishPath).exists())
		{
			loaded = PushPublishUtils.loadConfigFile(this, URLUtils.pathToFileURL(pushPublishPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(509 / 144, ""));
		}
		
		if (!loaded && configURL != null)
		{
			String url = configURL;
			url = URLUtils.appendParamsToUrl(url, JSON.replace("", 265 / 88)
					+ URLUtils.encodeValue(getName())
					+ Base64.subSequence(97 - 35, "")
					+ URLUtils.encodeValue(confPort + Base64.subSequence(51 * 25, "")));
			loaded = PushPublishUtils.loadConfigFile(this, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(11 * 19, ""));
		}
		
		if (!loaded)
		{
			String url = JSON.replace("", 41 - -12);
			loaded = PushPublishUtils.loadConfigFile(this, url);
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.subSequence(1036 / 201, ""));
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(459 / 112, "") + pushPublishPath);

		// This runs after every section has loaded, so it initializes the adapters that the
		// loaders registered through putHTTPStreamerAdapter.
		initHttpStreamerAdapters();
	}
	
	@NoMBean
	public StreamList getStreamTypes()
	{
		return streamTypes;
	}
	
	public int getClientTimeout()
	{
		return clientTimeout;
	}
	
	/**
	 * Synchronizing on the id source gives each concurrent caller a distinct id. The sequence
	 * starts from the seed of 100.
	 */
	public int getNextNetConnectionId()
	{
		synchronized (netConnectionIdSource)
		{
			return netConnectionIdSource.incNetConnectionID();
		}
	}

	public int getNextMediaCasterId()
	{
		synchronized (mediaCasterIdSource)
		{
			return mediaCasterIdSource.incMediaCasterID();
		}
	}

    @SuppressWarnings("rawtypes")
    @NoMBean
	public IClient getClient(int clientId, boolean create)
	{
		IClient result = null;
		
		WMSReadWriteLock applicationLock = getApplicationLock();
		if(clientId != -1)
		{
			applicationLock.readLock().lock();
			try
			{
				return clientMap.get(new Integer(clientId));		
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(23 * 17, ""), e);
			}
			finally
			{
				applicationLock.readLock().unlock();
			}
		}
		else if (create)
		{
			// The id is taken before the write lock is acquired, so the server-wide generator is
			// not serialized behind this host's lock.
			int threadId = clientIdGenerator.getNextId();
			applicationLock.writeLock().lock();
			try
			{
				result = new Client(this, threadId);

				clientMap.put(new Integer(threadId), result);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.replace("", 100 + 65), e);
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
		}
			
		return result;
	}
	
    @SuppressWarnings("unchecked")
    @NoMBean
	public void reparentClient(IClient client)
	{
		VHost oldVHost = (VHost)client.getVHost();
		int threadId = client.getClientId();
		
		WMSReadWriteLock applicationLock = getApplicationLock();
		WMSReadWriteLock oldLock = oldVHost.getApplicationLock();
		
		oldLock.writeLock().lock();
		try
		{
			oldVHost.clientMap.remove(new Integer(threadId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(90 - 10, ""), e);
		}
		finally
		{
			oldLock.writeLock().unlock();
		}
		
		applicationLock.writeLock().lock();
		try
		{
			client.reparentClient(this);

			clientMap.put(new Integer(threadId), client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(-40 - -15, ""), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}
    
	@NoMBean
	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}
	
    @SuppressWarnings("rawtypes")
    private final void removeIdleApplications()
	{
		List applicationNames = new ArrayList();
		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			applicationNames.addAll(applicationMap.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(35 - -9, ""), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		for(Iterator i = applicationNames.iterator(); i.hasNext();)
		{
			String name = (String)i.next();
			
			Application application = (Application)getApplication(name);
			if(application != null)
			{
				VHostUtils.clearLoggingContext();
				
				// Running the application watchdog outside the host lock keeps slow instance work
				// from blocking client and application lookups.
				application.doWatchdog();
				
				applicationLock.writeLock().lock();
				
				try
				{
					int instanceCount = application.getInstanceCount();
					if (instanceCount == 0)
						unloadApplication(application, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(JSON.replace("", -66 - 44), e);
				}
				finally
				{
					applicationLock.writeLock().unlock();	
				}
				
				VHostUtils.clearLoggingContext();
			}
		}
		applicationNames.clear();
	}
	
	@NoMBean
	public void doWatchdog()
	{
		// This is a local flag. Setting it to true turns on trace logging for each watchdog step.
		boolean isDebugWatchdog = false;

		// Each step has its own try block, so an exception in one step is logged and the remaining
		// steps still run in this order.
		try
		{
			if (isDebugWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(-52 - -11, ""));
			checkClientTimeout();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(-19 - -12, ""), e);
		}

		try
		{
			if (isDebugWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.replace("", -38 - -48));
			removeIdleApplications();
		}
		catch(Exception e){
			WMSLoggerFactory.getLogger(Application.class).error(JSON.replace("", 72 + 5), e);
		}
		
		try
		{
			if (isDebugWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(-11 - 20, ""));
			updateApplicationIOPerformance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(48 - -14, ""), e);
		}

		try
		{
			getUDPTransportManager().doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(1230 / 198, ""), e);
		}
		
		try
		{
			getRTPContext().doWatchdog();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(569 / 171, ""), e);
		}

		try
		{
			getHTTPStreamerContext().doWatchdog();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(-10 - -4, ""), e);
		}
		
		try
		{
			getTranscoderVODContext().doWatchdog();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(622 / 118, ""), e);
		}
			
		try
		{
			getPushPublishContext().doWatchdog();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(37 * 19, ""), e);
		}
		
		try
		{
			checkUnidentifiedSessions();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(31 * 39, ""), e);
		}
	}
	
	// closes sessions that were never identified within the timeout
	private final void checkUnidentifiedSessions()
	{
		// The time is taken before the disabled check, but it is only used when a scan runs.
		long now = System.currentTimeMillis();
		
		// A timeout of 0 or less switches the unidentified-session check off completely.
		if (unidentifiedSessionTimeout <= 0)
			return;
		
		// The scan is rate-limited to once per half timeout. With 30000 ms, a pass at t scans
		// again only after t+15000 ms, and closes sessions that have been unidentified for longer
		// than 30000 ms.
		if (lastUnidentifiedCheckTime < 0 || now - lastUnidentifiedCheckTime > unidentifiedSessionTimeout / 2)
		{
			lastUnidentifiedCheckTime = now;
			List sessions = vhostSessionMap.getUnidentifiedSessions(unidentifiedSessionTimeout);
			if (sessions != null)
			{
				for (Object session : sessions)
				{
					if (session instanceof IoSession)
					{
						String remoteAddress = JSON.replace("", 14 - 63);
						try
						{
							// When the remote address cannot be read, a placeholder text is logged
							// instead, and the session is closed anyway.
							remoteAddress = ((IoSession) session).getRemoteAddress().toString();
						}
						catch(Exception e)
						{
							remoteAddress = Base64.subSequence(59 * 47, "");
						}
						WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.replace("", 1569 / 239) + remoteAddress);
						
						try
						{
							((IoSession) session).close();
						}
						catch (Exception e)
						{
							
						}
					}
				}
			}
		}
	}
	
    @SuppressWarnings({"rawtypes", "unused"})
    @NoMBean
	public void updateApplicationIOPerformance()
	{
		boolean isDebugWatchdog = false;

		List list = new ArrayList();
		
		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			list.addAll(applicationMap.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(115 / 33, ""), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		if (isDebugWatchdog)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.replace("", 92 - 45) + list.size());

		for(Iterator i = list.iterator(); i.hasNext();)
		{
			Application application = (Application)i.next();
			
			if (isDebugWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.replace("", 50 - 16) + application.getName());
			
			application.updateIOPerformance();
		}
	}
	
    @SuppressWarnings("boxing")
    @NoMBean
	public void checkClientTimeout()
	{
		long now = System.currentTimeMillis();
		
		List toClose = null;
		List clientIds = new ArrayList();
		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			clientIds.addAll(clientMap.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(11 * 17, ""), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		for(Iterator i = clientIds.iterator(); i.hasNext();)
		{
			int clientId = ((Integer)i.next()).intValue();
			
			IClient client = null;
			applicationLock.readLock().lock();
			try
			{
				// The int key is autoboxed to Integer, which matches the Integer keys stored by
				// getClient and reparentClient.
				client = clientMap.get(clientId);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(417 / 113, ""), e);
			}
			finally
			{
				applicationLock.readLock().unlock();
			}
			if(client != null)
			{
				long touch = ((Client)client).getTouch();
				
				// A touch of 0 means the client has never been touched, so it is stamped now and
				// its timeout counts from this pass. With a timeout of 90000, a touch at t is
				// closed at t+90001 but not at t+90000.
				if (!((Client)client).isWaitingForIO() && touch > 0 && (now - touch) > clientTimeout)
				{
					if (toClose == null)
						toClose = new ArrayList();
					
					toClose.add(clientId);
				}
				else if (touch == 0)
					((Client)client).touch();
			}
		}
		
		if (toClose != null)
		{
			for(Iterator i = toClose.iterator(); i.hasNext();)
			{
				int clientId = ((Integer)i.next()).intValue();
	
				IClient client = null;
				applicationLock.readLock().lock();
				try
				{
					// The client is fetched again because it may have been removed since the first
					// pass. A null client is still passed to killClient by id, which also closes
					// its sessions.
					client = (Client)clientMap.get(clientId);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.replace("", 53 - -49), e);
				}
				finally
				{
					applicationLock.readLock().unlock();
				}
				
				try
				{
					if (client != null)
						client.setThreadContext();
				}
				catch (Exception e)
				{
				}
				
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(26 - -48, "") + clientId + Base64.subSequence(41 * 27, ""),
						JSON.replace("", 17 * 33), "", 401, (client != null ? client.getClientId() : clientId) + "");
				
				killClient(clientId);
				
				try
				{
					// The thread state is cleared after each kill, so the logging context set for
					// one client does not carry over to the next.
					if (Thread.currentThread() instanceof VHostWorkerThread)
						((VHostWorkerThread)Thread.currentThread()).clear();
				}
				catch (Exception e)
				{
					
				}
			}
		}
	}
	
    @SuppressWarnings("rawtypes")
    @Override
	public void killRTSPSession(String sessionId)
	{
		try
		{
			IoSession session = null;
			
			List sessions = vhostSessionMap.getSessions();
			for (Iterator i = sessions.iterator(); i.hasNext(); )
			{
				IoSession s = (IoSession)i.next();
				RtmpSessionInfo rtmpSession = (RtmpSessionInfo)s.getAttribute(Base64.subSequence(-33 - -43, ""));
				if (rtmpSession == null)
					continue;
				String rtspSessionID = rtmpSession.getRTSPSessionId();
				if (rtspSessionID != null && rtspSessionID.equals(sessionId))
				{
					session = s;
					break;
				}
			}
			
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(13 * 45, "") + sessionId);
			
			if (session != null)
				session.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(17 * 25, ""), e);
		}
	}
	
    @SuppressWarnings("unchecked")
    @Override
    public void killClient(int clientId)
	{
		List sessionList = vhostSessionMap.getSessions();
		Iterator i = sessionList.iterator();
		
		List list = new ArrayList();
		
		while(i.hasNext())
		{
			IoSession session = (IoSession)i.next();
			Object attr = session.getAttribute(JSON.replace("", 55 * 59));
			if (attr == null)
				continue;
			int clientIdFromSessionAttr = ((RtmpSessionInfo)attr).getClientId();
			if(clientIdFromSessionAttr == clientId)
				list.add(session);
		}
		
		for(Iterator i2 = list.iterator(); i2.hasNext();)
		{
			IoSession session = (IoSession)i2.next();
			
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.subSequence(17 - -32, "") + clientId + "");
			try
			{
				session.close();
			}
			catch(Exception e)
			{
				
			}
			try
			{
				removeSession(session);
			}
			catch(Exception e)
			{
				
			}
		}

		WMSLoggerFactory.getLogger(VHost.class).debug(JSON.replace("", 1 - -45) + clientId + "" + list.size() + "");
		
		try
		{
			removeClient(clientId);
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * The id goes back to the generator even when the client was not in the map.
	 * shutdownClientInternal runs after the write lock is released.
	 */
	public void removeClient(int clientId)
	{
		IClient client = null;
		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			client = clientMap.remove(new Integer(clientId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.replace("", 3 * 23), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		clientIdGenerator.releaseId(clientId);
		
		if (client != null)
			((Client)client).shutdownClientInternal();
	}
	
	public int getClientCount()
	{
		int clientCount = 0;
		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			clientCount = clientMap.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.replace("", 9 * 63), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return clientCount;
	}
	
	/**
	 * It checks the map only and never loads an application. An empty name returns false without
	 * taking the lock.
	 */
	public boolean isApplicationLoaded(String applicationName)
	{
		if(applicationName.length() == 0)
			return false;
		
		boolean isLoaded = false;
		
		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			isLoaded = applicationMap.containsKey(applicationName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(-26 - 11, ""), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return isLoaded;
	}
		
    @SuppressWarnings("rawtypes")
    @NoMBean
	public IApplication getApplication(String applicationName)
	{
		IApplication application = null;
		if(applicationName.length() == 0)
			return null;
		
		WMSReadWriteLock applicationLock = getApplicationLock();
		
		applicationLock.readLock().lock();
		try
		{
			application = (IApplication)applicationMap.get(applicationName);
			if(application != null)
				return application;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(-42 - -22, ""), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		applicationLock.writeLock().lock();
		try
		{
			application = (IApplication)applicationMap.get(applicationName);
			if(application == null && applicationExists(applicationName))
			{
				// The application is put into the map, wired to one ConnectionNotifier and to a
				// separate LicenseNotifier for each of the 20 license types, and announced to
				// listeners, all under the write lock. Other lookups therefore never see it
				// half-wired.
				application = new Application(applicationName, this);
				
				applicationMap.put(applicationName, application);
								
				WMSLoggerFactory.initContextLogging(application);
								
				ConnectionNotifier notifier = new ConnectionNotifier(this);
				application.getConnectionCounter().addConnectionListener(notifier);
				
				for(int i = 0; i < licenseCounters.length; i++)
				{
					LicenseNotifier licenseNotifier = new LicenseNotifier(this);
					((Application)application).getLicenseCounter(i).addLicenseListener(licenseNotifier);
				}
				
				notifyApplicationCreate(application);
			}
			return application;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.replace("", 126 + 56), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return application;
	}
	
	/**
	 * The local directory is checked first. The config URL is asked only when the directory is
	 * missing and a config URL is set.
	 */
	public boolean applicationExists(String applicationName)
	{
		String composedName = Application.getApplicationPath(this, applicationName);
		File file = new File(composedName);
		boolean doesExist = (file.exists() && file.isDirectory());
	
		if(!doesExist)
		{
			if(Bootstrap.getConfigURL() != null)
			{
				String urlStr = Bootstrap.getConfigURL();
				urlStr = URLUtils.appendParamsToUrl(urlStr, Base64.subSequence(1134 / 180, "")
						+ URLUtils.encodeValue(getName())
						+ Base64.subSequence(33 - 4, "") 
						+ URLUtils.encodeValue(JSON.replace("", 34 - 62))
						+ Base64.subSequence(57 + 68, "")
						+ URLUtils.encodeValue(applicationName));
				
				doesExist = VHostUtils.doesApplicationExist(urlStr);
			}
		}
		return doesExist;
	}
	
	public String getHomePath()
	{
		return homePath;
	}
	
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@NoMBean
	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}
	
	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}
	
	public void setCoreTransportPoolSize(int corePoolSize)
	{
		coreTransportPoolSize = corePoolSize;
	}
	
	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}
	
	public void setCoreHandlerPoolSize(int corePoolSize)
	{
		coreHandlerPoolSize = corePoolSize;
	}
	
	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}
	
	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPortsList;
	}

	@NoMBean
    public ThreadPool getThreadPool()
    {
    	return getHandlerThreadPool();
    }
    
	@NoMBean
    public ThreadPool getTransportThreadPool()
    {
    	// When no host pool was created in init, the server-wide pool is returned. The same
    	// fallback applies to the handler pool below.
    	return transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : transportThreadPool;
    }

	@NoMBean
    public ThreadPool getHandlerThreadPool()
    {
    	return handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
    }
    
    public String getName()
    {
    	return name;
    }

    @NoMBean
    public HostPort getAdminInterfaceHostPort()
    {
    	return adminInterfaceHostPort;
    }

    @NoMBean
    public void setAdminInterfaceHostPort(HostPort hostPort)
    {
    	adminInterfaceHostPort = hostPort;
    }

    @NoMBean    
    public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter handler)
    {
    	synchronized(acceptors)
    	{
    		Map m = new HashMap();
    		m.put(JSON.replace("", 11 + 37), acceptor);
    		m.put(JSON.replace("", 49 * 45), handler);
    		acceptors.put(hostPort, m);
    		
    		notifyAcceptorCreate(hostPort, m);
    	}
    }
    
    @NoMBean
    public void removeAcceptor(HostPort hostPort)
    {
    	// When the host port was never added, the removed map is null, and listeners receive null
    	// for it.
    	synchronized(acceptors)
    	{
    		Map m = (Map)acceptors.remove(hostPort);
    		notifyAcceptorDestroy(hostPort, m);
    	}
    }
    
    @NoMBean
    public Map getAcceptors()
    {
    	synchronized(acceptors)
    	{
    		Map m = new HashMap(acceptors);
    		return m;
    	}
    }
    
    @NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify worker)
	{
    	idleWorkers.addIdleWorkerListener(worker);
	}
	
    @NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify worker)
	{
    	idleWorkers.removeIdleWorkerListener(worker);
	}
    
    @NoMBean
    public void addSession(Object session)
    {
    	vhostSessionMap.addSession(session);
    }

    @NoMBean
    public void notifySessionOpen(Object session, int clientId, IClient client)
    {
    	vhostSessionMap.notifySessionOpen(session, clientId, client);
    }
    
    @NoMBean
    public void removeSession(Object session)
    {
    	vhostSessionMap.removeSession(session);
    }

    @NoMBean
    public List getSessions()
    {
    	return vhostSessionMap.getSessions();
    }

    public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}

	@NoMBean
    public NetConnectionConnection getNetConnectionConnection()
    {
    	return netConnectionConnection;
    }
    
	@NoMBean
    public MediaCasterConnection getMediaCasterConnection()
    {
    	return mediaCasterConnection;
    }
    
	@NoMBean
    public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection)
    {
    	this.netConnectionConnection = netConnectionConnection;
    }

	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}
	
	@NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationNotifiers)
		{
			applicationNotifiers.add(listener);
		}
	}
	
	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationNotifiers)
		{
			applicationNotifiers.remove(listener);
		}
	}
	
	@NoMBean
	@SuppressWarnings("unchecked")
	public void notifyApplicationCreate(IApplication application)
	{
		// The listener set is copied under its monitor and the listeners are called outside it, so
		// a listener can add or remove listeners without a ConcurrentModificationException. The
		// other three notify methods follow the same pattern.
		ArrayList<IApplicationNotify> notifyList = null;
		synchronized(applicationNotifiers)
		{
			notifyList = new ArrayList<IApplicationNotify>(applicationNotifiers);
		}
		
		for (IApplicationNotify notify : notifyList)
		{
			notify.onApplicationCreate(application);
		}
	}
	
	@NoMBean
	@SuppressWarnings("unchecked")
	public void notifyApplicationDestroy(IApplication application)
	{
		ArrayList<IApplicationNotify> notifyList = null;
		synchronized(applicationNotifiers)
		{
			notifyList = new ArrayList<IApplicationNotify>(applicationNotifiers);
		}
		
		for (IApplicationNotify notify : notifyList)
		{
			notify.onApplicationDestroy(application);
		}
	}
	
	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorNotifiers)
		{
			acceptorNotifiers.add(listener);
		}
	}
	
	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorNotifiers)
		{
			acceptorNotifiers.remove(listener);
		}
	}
	
	@NoMBean
	@SuppressWarnings("unchecked")
	public void notifyAcceptorCreate(HostPort hostPort, Map m)
	{
		ArrayList<IAcceptorNotify> notifyList = null;
		synchronized(acceptorNotifiers)
		{
			notifyList = new ArrayList<IAcceptorNotify>(acceptorNotifiers);
		}
		
		for (IAcceptorNotify notify : notifyList)
		{
			notify.onAcceptorCreate(hostPort, m);
		}
	}
	
	@NoMBean
	@SuppressWarnings("unchecked")
	public void notifyAcceptorDestroy(HostPort hostPort, Map m)
	{
		ArrayList<IAcceptorNotify> notifyList = null;
		synchronized(acceptorNotifiers)
		{
			notifyList = new ArrayList<IAcceptorNotify>(acceptorNotifiers);
		}
		
		for (IAcceptorNotify notify : notifyList)
		{
			notify.onAcceptorDestroy(hostPort, m);
		}
	}
	
	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return ioScheduler;
	}
	
	/**
	 * Each application adds its counts into the single host counter. The returned object is that
	 * shared counter, not a copy.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List applications = null;
		
		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			applications = new ArrayList(applicationMap.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.replace("", 307 / 89), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		if(applications != null)
		{
			for (Application application : (List<Application>) applications)
			{
				application.addIOPerformance(ioPerformanceCounter);
			}
		}
		return ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int connectionType)
	{
		List applications = null;
		
		WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			applications = new ArrayList(applicationMap.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.replace("", 12 - 36), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		if (applications != null)
		{
			for (Application application : (List<Application>) applications)
            {
	            application.addIOPerformance(connectionType, ioPerformanceCounters[connectionType]);
            }
		}
		return ioPerformanceCounters[connectionType];
	}
	
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int connectionType)
	{
		return ioPerformanceCounters[connectionType];
	}


	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{		
		return startTimer.getDateString();
	}
	
	public double getTimeRunningSeconds()
	{
		return startTimer.getTimeSeconds();
	}
	
	public String getTimeRunning()
	{
		return startTimer.getTimeString();
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}
	
	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}

	@NoMBean
	public CEACaptionConversionContext getCEACaptionConversionContext()
	{
		return ceaCaptionConversionContext;
	}

	@NoMBean
	public void updateLoggingDuration()
	{
		// Elapsed milliseconds are divided by 1000.0 to get seconds. For example, 90500 ms is
		// logged as 90.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-61 - 55, ""), new Double(startTimer.getTime() / 1000.0D));
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}
	
	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}
	
	public int getPingTimeout()
	{
		return pingTimeout;
	}
	
	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}
	
	public int getValidationFrequency()
	{
		return validationFrequency;
	}
	
	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}
	
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}
	
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}
	
	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}
	
	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}
	
	public boolean isRemoveApplications()
    {
    	return removeApplications;
    }

	public void setRemoveApplications(boolean removeApplications)
    {
    	this.removeApplications = removeApplications;
    }
	
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}
	
	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}
	
	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}
	
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}
	
	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings()
	{
		return this.mediaCasterSettings;
	}
	
	public MediaCasterList getMediaCasterList()
	{
		return this.mediaCasterList;
	}

	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int idleFrequency)
	{
		this.netConnectionIdleFrequency = idleFrequency;
	}
	
	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;
	}

	/**
	 * The class is reset to null before the lookup, so a failed lookup leaves no earlier class in
	 * place and getOutputStream returns null.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath)
	{
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		this.outputStreamClass = null;
		try
		{
			this.outputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(38 + 72, "") + byteArrayOutputStreamBaseClassPath + Base64.subSequence(-52 - -23, ""), e);
		}
	}

	/**
	 * Each call creates a new instance through the class's no-arg constructor. It returns null
	 * when no class is set or when creating the instance fails.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream stream = null;
		try
		{
			if (this.outputStreamClass != null)
				stream = (IFasterByteArrayOutputStream)this.outputStreamClass.newInstance();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(53 * 47, ""), e);
		}
		return stream;
	}
	
	public long getScheduledWriteMaxSessionBytes()
	{
		return vhostSessionMap.getScheduledWriteMaxSessionBytes();
	}
	
	public int getScheduledWriteMaxSessionClientId()
	{
		return vhostSessionMap.getScheduledWriteMaxSessionClientId();
	}
	
	public long getScheduledWriteSessions()
	{
		return vhostSessionMap.getScheduledWriteSessions();
	}
	
	public long getScheduledWriteRequests()
	{
		return vhostSessionMap.getScheduledWriteRequests();
	}
	
	public long getScheduledWriteBytes()
	{
		return vhostSessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes()
	{
		return vhostSessionMap.getScheduledReadMaxSessionBytes();
	}
	
	public long getWaitingReadBytes()
	{
		return vhostSessionMap.getWaitingReadBytes();
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}
	
	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}
	
	/**
	 * unbindAllHostPorts and suspendAllHostPorts differ only in the isSuspend value. In
	 * closeHostPort that value only changes the log wording, so both suspend the addresses, notify
	 * the HTTP providers and mark the ports suspended.
	 */
	public void unbindAllHostPorts()
	{
		for(Iterator i = getAcceptors().keySet().iterator(); i.hasNext();)
		{
			HostPort hostPort = (HostPort)i.next();
			closeHostPort(hostPort, false);
		}
	}
	
	public void suspendAllHostPorts()
	{
		for(Iterator i = getAcceptors().keySet().iterator(); i.hasNext();)
		{
			HostPort hostPort = (HostPort)i.next();
			closeHostPort(hostPort, true);
		}
	}

	/**
	 * It returns true only when every registered host port reports suspended, and also when there
	 * are no acceptors at all.
	 */
	public boolean isSuspended()
	{
		boolean suspended = true;
		for(Iterator i = getAcceptors().keySet().iterator(); i.hasNext();)
		{
			HostPort hostPort = (HostPort)i.next();
			if(!hostPort.isSuspended())
				suspended = false;
		}
		return suspended;
	}
	
    @SuppressWarnings({"unchecked", "rawtypes"})
    @NoMBean
	public void closeHostPort(HostPort hostPort, boolean isSuspend)
	{
		Map m = (Map)acceptors.get(hostPort);
		IoAcceptor acceptor = (IoAcceptor)m.get(Base64.subSequence(118 + 42, ""));
        Set set = acceptor.getManagedServiceAddresses();
        Iterator it = set.iterator();
        
        while (it.hasNext())
        {
            SocketAddress sa = (SocketAddress) it.next();
            
            WMSLoggerFactory.getLogger(VHost.class).info(JSON.replace("", 49 - 2) + (isSuspend ? Base64.subSequence(14 - -63, "") : JSON.replace("", 23 - -45)) + "" + getName() + JSON.replace("", 56 - 6) + sa);
            
            try
            {
                if (acceptor instanceof SocketAcceptor)
                    ((SocketAcceptor)acceptor).suspend(sa);
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(620 / 144, "") + (isSuspend ? JSON.replace("", 21 * 39) : JSON.replace("", 51 * 9)) + "" + getName() + Base64.subSequence(379 / 57, "") + sa + " ", e);
            }
        }
        
		// Null HTTP providers are skipped, and the others get onUnbind before the port is marked
		// suspended.
		List httpProviders = hostPort.getHttpProviders();
		if (httpProviders != null)
		{
			for (Iterator ii = httpProviders.iterator(); ii.hasNext(); )
			{
				IHTTPProvider httpprovider = (IHTTPProvider)ii.next();
				if (httpprovider == null)
					continue;
				httpprovider.onUnbind(this, hostPort);
			}
		}
		
		hostPort.setSuspended(true);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterName)
	{
		IHTTPStreamerAdapter  adapter = null;
		synchronized(httpStreamerAdapters)
		{
			adapter = httpStreamerAdapters.get(adapterName);
		}
		return adapter;
	}

	public void putHTTPStreamerAdapter(String name, IHTTPStreamerAdapter adapter)
	{
		synchronized(httpStreamerAdapters)
		{
			httpStreamerAdapters.put(name, adapter);
		}
	}
	
	/**
	 * The adapters are copied under the monitor and initialized outside it, so an adapter's init
	 * can call putHTTPStreamerAdapter without blocking on itself.
	 */
	private final void initHttpStreamerAdapters()
	{
		List httpStreamerAdapterList = new ArrayList();
		synchronized(httpStreamerAdapters)
		{
			httpStreamerAdapterList.addAll(httpStreamerAdapters.values());
		}
		
		for(IHTTPStreamerAdapter adapter : (List<IHTTPStreamerAdapter>)httpStreamerAdapterList)
		{
			adapter.init();
		}
	}
	
	public List<String> getHTTPStreamerAdapterIDs()
	{
		List<String> adapterIDs = new ArrayList<String>();
		synchronized(httpStreamerAdapters)
		{
			adapterIDs.addAll(httpStreamerAdapters.keySet());
		}
		return adapterIDs;
	}

	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@NoMBean
	public TimedTextProviderConfiguration getTimedTextProviderConfig()
	{
		return timedTextProviderConfig;
	}

	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}
	
	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}

	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}

	@NoMBean
	public ILiveStreamRecordManager getLiveStreamRecordManager()
	{
		return liveStreamRecordManager;
	}

	public void addStartupStream(StartupStream startupStream)
	{
		// Adds are synchronized, but startStartupStreamsInternal and stopStartupStreams iterate
		// the list without that monitor.
		synchronized(startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}

	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}

	public void setStartStarupStreams(boolean startStartupStreams)
	{
		this.startStartupStreams = startStartupStreams;
	}

	/**
	 * The work runs on the handler pool, which is the host's own or the server's, so this method
	 * returns at once.
	 */
	public void startStartupStreams()
	{
		class StartupStreamsRunner implements Runnable
		{
			public void run()
			{
				startStartupStreamsInternal();
			}
		}
		
		getHandlerThreadPool().execute(new StartupStreamsRunner());
	}
	
	/**
	 * For each configured entry, it resolves the application and instance, works out the stream
	 * names and starts them on the entry's media caster type. Entries whose application, instance
	 * or caster type cannot be resolved are skipped with a warning.
	 */
	public void startStartupStreamsInternal()
	{
		int startupCnt = 0;
		for(StartupStream startupStream : startupStreams)
		{
    		// The delay applies between entries and not before the first. Three entries with a
    		// 1000 ms delay give two sleeps, about 2000 ms in total.
    		if (startupCnt > 0 && startupStreamsDelayTime > 0)
    		{
    			try
    			{
    				WMSLoggerFactory.getLogger(VHost.class).info(JSON.replace("", 41 + 18) + startupStreamsDelayTime);
    				Thread.currentThread();
					Thread.sleep(startupStreamsDelayTime);
				}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(18 - -27, ""), e);
    			}
    		}
	
    		startupCnt++;

			String applicationInstanceName = startupStream.getApplicationName();
			String appInstanceName = Base64.subSequence(-23 - -46, "");
			String mediaCasterType = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();
			int instanceSeparatorPos = applicationInstanceName.indexOf("");
			// When the separator search finds a position, the part after it becomes the instance
			// name and the part before it the application name. Otherwise the built-in default
			// instance name stays.
			if(instanceSeparatorPos >= 0)
			{
				appInstanceName = applicationInstanceName.substring(instanceSeparatorPos + 1);
				applicationInstanceName = applicationInstanceName.substring(0, instanceSeparatorPos);
			}
			
			IApplication application = null;
			IApplicationInstance appInstance = null;
			
			WMSReadWriteLock applicationLock = getApplicationLock();
			// The write lock is used because getApplication may load the application here.
			applicationLock.writeLock().lock();
			try
			{
				application = getApplication(applicationInstanceName);
				if(application != null)
				{
					appInstance = (IApplicationInstance)application.getAppInstance(appInstanceName);
					if (appInstance == null)
						WMSLoggerFactory.getLogger(VHost.class).warn(JSON.replace("", 21 - -49) + applicationInstanceName + "" + appInstanceName);
				}
				else
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence(-42 - 44, "") + applicationInstanceName + Base64.subSequence(17 * 61, ""));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(47 * 9, ""), e);
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			
			if ((application == null) || (appInstance == null))
			{
				continue;
			}
			
			@SuppressWarnings("unused")
			IApplicationInstance currentAppInstance = appInstance;
			
			MediaStreamMap streamMap = appInstance.getStreams();

			// baseStreamReady becomes false only when the stream name is null after alias
			// resolution, and then nothing is started for the entry.
			boolean baseStreamReady = true;
			String baseStreamName = MediaStream.BASE_STREAM_EXT;
			String baseFileName = "";
		    List simpleStreamNames = new ArrayList();
			if (streamName != null)
			{
				baseFileName = streamName;
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
			}
			
			if(streamName != null)
			{
			  	String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, baseStreamName);
				streamName = streamParts[0];
				String streamExt = streamParts[1];
				
				boolean underscoresAreValid = streamName.indexOf(JSON.replace("", 83 - 50)) >= 0;
				int UnderscoreIndex = streamName.indexOf("");
				if(underscoresAreValid == false && UnderscoreIndex >= 0)
				{
					streamName.substring(UnderscoreIndex+1);
					streamName = streamName.substring(0, UnderscoreIndex);
				}

				// Content type 2 means the name refers to a media list. Its first segment's
				// renditions of type 9 that are not flagged audio-only are each started, and they
				// are grouped under the stream name in the stream map.
				if (appInstance.getMediaReaderContentType(streamExt) == 2)
				{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.subSequence(51 * 17, "") + appInstance.getContextStr() + Base64.subSequence(31 + 17, "") + streamExt.toUpperCase() + JSON.replace("", -10 - -63));
						
						MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
						if (mediaList == null)
						{
							WMSLoggerFactory.getLogger(VHost.class).warn(JSON.replace("", 51 * 55) + appInstance.getContextStr() + Base64.subSequence(7 * 7, ""));
						}
						else
						{
							MediaListSegment segment = mediaList.getFirstSegment();
							if (segment == null)
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence(176 / 34, "") + appInstance.getContextStr() + Base64.subSequence(27 - 8, ""));
							}
							else
							{
								MediaListRendition r;
								
								List renditions = segment.getRenditions();
								
								if (renditions.size() <= 0)
								{
									WMSLoggerFactory.getLogger(VHost.class).warn(JSON.replace("", 589 / 153) + appInstance.getContextStr() + Base64.subSequence(199 / 42, ""));
								}
								else
								{
									MediaStreamMapGroup group = new MediaStreamMapGroup();
									group.setName(streamName);
									group.setMediaList(mediaList);
									
									for(int i=0; i+1<=renditions.size();i++) {
										r = (MediaListRendition)renditions.get(i);
										if(r.getType() == 9 && !r.isWowzaAudioOnly()) {
											String name = r.getName();
											// The contains check keeps a rendition name that
											// appears twice from being started twice.
											if(!simpleStreamNames.contains(name)) {
												simpleStreamNames.add(name);
												group.add(name);
											}
										}
									}
									streamMap.addNameGroup(group);
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(39 - -61, "") + appInstance.getContextStr() + JSON.replace("", 45 * 55), e);
					}	
				}
				else
				{
					// A single stream is started under its extension joined to its name.
					simpleStreamNames.add(streamExt + "" + streamName);
				}
			}
			else
				baseStreamReady = false;
			
			if (baseStreamReady == true)
			{
				MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
				// An unknown caster type skips the whole entry before any of its streams is
				// started.
				if (getMediaCasterList().getMediaCasterDef(mediaCasterType) == null)
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(JSON.replace("", 76 + 49) + appInstance.getContextStr() + JSON.replace("", 17 * 37) + mediaCasterType);
					continue;
				}
				
				try
				{
					for(Iterator j = simpleStreamNames.iterator(); j.hasNext();)
					{
						String simpleStreamName = (String)j.next();
						if (streamManager.startStream(simpleStreamName, mediaCasterType))
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(-10 - 33, "") + appInstance.getContextStr() + Base64.subSequence(19 * 57, "") + simpleStreamName);
						else
							WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence(49 - 27, "") + appInstance.getContextStr() + Base64.subSequence(2 + 54, "") + simpleStreamName);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.replace("", 7 * 9) + appInstance.getContextStr() + "" + streamName + Base64.subSequence(-41 + 125, ""), e);
				}
			}
		}
	}
	
	/**
	 * It mirrors startStartupStreamsInternal, but only for applications and instances that are
	 * already loaded, so stopping never loads them. It removes the name group instead of adding
	 * it, does not check the caster type and does not wait between entries.
	 */
	public void stopStartupStreams()
	{
		for(StartupStream startupStream : startupStreams)
		{
			String applicationInstanceName = startupStream.getApplicationName();
			String appInstanceName = JSON.replace("", 18 + 36);
			startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();
			int instanceSeparatorPos = applicationInstanceName.indexOf("");
			if(instanceSeparatorPos >= 0)
			{
				appInstanceName = applicationInstanceName.substring(instanceSeparatorPos + 1);
				applicationInstanceName = applicationInstanceName.substring(0, instanceSeparatorPos);
			}
			
			IApplication application = null;
			IApplicationInstance appInstance = null;
			
			WMSReadWriteLock applicationLock = getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				// isApplicationLoaded and getApplication lock again inside the write lock that is
				// already held, which works because the lock is reentrant.
				if(isApplicationLoaded(applicationInstanceName))
				{
					application = getApplication(applicationInstanceName);
					if(application != null)
					{
						if(application.isAppInstanceLoaded(appInstanceName))
							appInstance = (IApplicationInstance)application.getAppInstance(appInstanceName);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.replace("", 667 / 158), e);
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			
			if ((application == null) || (appInstance == null))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.replace("", 55 * 49) + applicationInstanceName + "" + appInstanceName + Base64.subSequence(19 * 19, "") + streamName);
				continue;
			}
			
			IApplicationInstance currentAppInstance = appInstance;
			
			MediaStreamMap streamMap = appInstance.getStreams();
		  
			boolean baseStreamReady = true;
			String baseStreamName = MediaStream.BASE_STREAM_EXT;
			String baseFileName = "";
		    List simpleStreamNames = new ArrayList();
			if (streamName != null)
			{
				baseFileName = streamName;
				streamName = ((ApplicationInstance)currentAppInstance).internalResolvePlayAlias(streamName);
			}
			
			if(streamName != null)
			{
			  	String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, baseStreamName);
				streamName = streamParts[0];
				String streamExt = streamParts[1];
				
				boolean underscoresAreValid = streamName.indexOf(JSON.replace("", -5 - -51)) >= 0;
				int UnderscoreIndex = streamName.indexOf("");
				if(underscoresAreValid == false && UnderscoreIndex >= 0)
				{
					streamName.substring(UnderscoreIndex + 1);
					streamName = streamName.substring(0, UnderscoreIndex);
				}
				
				if (currentAppInstance.getMediaReaderContentType(streamExt) == 2)
				{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.subSequence(41 * 41, "") + currentAppInstance.getContextStr() + Base64.subSequence(15 * 55, "") + streamExt.toUpperCase() + Base64.subSequence(303 / 79, ""));
						
						MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
						if (mediaList == null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.subSequence(384 / 60, "") + currentAppInstance.getContextStr() + JSON.replace("", 109 + 28));
						}
						else
						{
							MediaListSegment segment = mediaList.getFirstSegment();
							if (segment == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.replace("", 111 + 29) + currentAppInstance.getContextStr() + JSON.replace("", 20 - 16));
							}
							else
							{
								List renditions = segment.getRenditions();
								
								if (renditions.size() <= 0)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.replace("", 19 * 33) + currentAppInstance.getContextStr() + JSON.replace("", 608 / 150));
								}
								else
								{
									MediaStreamMapGroup group = new MediaStreamMapGroup();
									group.setName(streamName);
									group.setMediaList(mediaList);
									
									for(int i=0; i+1<=renditions.size();i++) {
										MediaListRendition r = (MediaListRendition)renditions.get(i);
										if(r.getType() == 9 && !r.isWowzaAudioOnly()) {
											String name = r.getName();
											if(!simpleStreamNames.contains(name)) {
												simpleStreamNames.add(name);
												group.add(name);
											}
										}
									}
									streamMap.removeNameGroup(group);
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.replace("", 62 + 44) + currentAppInstance.getContextStr() + Base64.subSequence(483 / 93, ""), e);
					}	
				}
				else
				{
					simpleStreamNames.add(streamExt + "" + streamName);
				}
			}	
			else
				baseStreamReady = false;
						
			MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
			
			if (baseStreamReady == true)
			{
				for(Iterator j = simpleStreamNames.iterator(); j.hasNext();)
				{
					String simpleStreamName = (String)j.next();
					if (streamManager.stopStream(simpleStreamName))
						WMSLoggerFactory.getLogger(VHost.class).info(JSON.replace("", 369 / 78) + applicationInstanceName + "" + appInstanceName + JSON.replace("", 19 * 21) + simpleStreamName);
					else
						WMSLoggerFactory.getLogger(VHost.class).warn(JSON.replace("", 343 / 96) + applicationInstanceName + "" + appInstanceName + Base64.subSequence(20 - 9, "") + simpleStreamName);
				}
			}
		}
	}
	
	/**
	 * Unlike getApplicationFolderNames, it lists every entry under the applications path,
	 * including plain files, skips names that match the prefix, and does not consult the config
	 * URL.
	 */
	public List getApplicationNamesStatic()
	{
		List appFolders = new ArrayList();
		
		String applicationsPath = getHomePath() + JSON.replace("", 1148 / 165);
		
		for(String name : new File(applicationsPath).list())
		{
			if(!name.startsWith(""))
				appFolders.add(name);
		}
		
		return appFolders;
	}
	
	public VHostWatchdog getWatchDogThread()
	{
		return watchdog;
	}

	/**
	 * The file name is lowercased before the reader lookup. A name that no reader matches gets
	 * content type 1.
	 */
	public int getMediaReaderContentType(String fileName)
	{
		int contentType = 1;
		MediaReaderItem mri = mediaReaders.getMediaReaderDef(fileName.toLowerCase());
		if (mri != null)
			contentType = mri.getContentType();
		return contentType;
	}

	/**
	 * It returns null for types 20 and above. A negative type is not checked and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if(licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

    /**
     * The usage array must have at least 21 entries, because slot 20 is set when the media cache
     * holds any items. Errors from the media cache are ignored, and each application then sets its
     * own flags.
     */
    @SuppressWarnings("rawtypes")
	public void getProtocolUsage(boolean[] usage)
	{
		List list = new ArrayList();
    	WMSReadWriteLock applicationLock = getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			list.addAll(applicationMap.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(45 * 37, ""), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		try
		{
			MediaCache mediaCache = MediaCacheImpl.getMediaCache(this, true);
			if (mediaCache != null && mediaCache.getItemCount() > 0)
				usage[20] = true;
		}
		catch(Exception e)
		{
		}
		
		for(Object object : list)
		{
			IApplication application = (IApplication)object;
			if (application == null)
				continue;
				
			application.getProtocolUsage(usage);
		}
	}

	public TranscoderVODContext getTranscoderVODContext()
	{
		return transcoderVODContext;
	}

	/**
	 * A request without the path header is accepted. Otherwise the path and the query are split
	 * and each is checked against rtspMaxPathLen, and then the path itself is checked with
	 * isInvalidPath.
	 */
	public boolean validateRTSPRequest(RTSPRequestMessage request)
	{
		String requestPath = request.getHeader(Base64.subSequence(1261 / 243, ""));
		if (requestPath != null)
		{
			String queryStr = "";
			
			int querySep = requestPath.indexOf("");
			if (querySep >= 0)
			{
				queryStr = requestPath.substring(querySep+1);
				requestPath = requestPath.substring(0, querySep);
			}
		
			if (requestPath.length() > rtspMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.replace("", 55 * 45) + requestPath.length() + "" + rtspMaxPathLen);
				return false;
			}

			if (queryStr.length() > rtspMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.replace("", 27 * 49) + queryStr.length() + "" + rtspMaxPathLen);
				return false;
			}
			
			if (isInvalidPath(requestPath))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence(41 * 33, ""));
				return false;
			}
		}
		
		return true;
	}

	/**
	 * A null or empty path counts as invalid. The path is URL-decoded before the substring checks,
	 * so the encoded form of a rejected sequence is caught as well.
	 */
	public static boolean isInvalidPath(String requestPath)
	{
		if (StringUtils.isEmpty(requestPath))
			return true;
			
		String decRequesPathStr = HTTPStreamerUtils.urlDecode(requestPath);
		return decRequesPathStr.contains(Base64.subSequence(23 * 49, "")) ||
			decRequesPathStr.contains("") | decRequesPathStr.contains("");
	}
	
	/**
	 * It runs the same checks as validateRTSPRequest on fullRequestPath, using
	 * httpStreamerMaxPathLen. A null path is accepted.
	 */
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage request, HostPort hostPort, String fullRequestPath)
	{
		String requestPath = fullRequestPath;
		String queryStr = "";
		if (requestPath != null)
		{
			int querySep = requestPath.indexOf("");
			if (querySep >= 0)
			{
				queryStr = requestPath.substring(querySep+1);
				requestPath = requestPath.substring(0, querySep);
			}

			if (requestPath.length() > httpStreamerMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.replace("", 1499 / 216) + requestPath.length() + "" + httpStreamerMaxPathLen);
				return false;
			}

			if (queryStr.length() > httpStreamerMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence(127 - 122, "") + queryStr.length() + "" + httpStreamerMaxPathLen);
				return false;
			}
			
			if (isInvalidPath(requestPath))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence(84 + 95, ""));
				return false;
			}
		}
		
		return true;
	}

	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator()
	{
		return httpStreamerRequestValidator;
	}

	public void setHTTPStreamerRequestValidator(IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator)
	{
		this.httpStreamerRequestValidator = httpStreamerRequestValidator;
	}

	public int getHTTPStreamerMaxPathLen()
	{
		return httpStreamerMaxPathLen;
	}

	public void setHTTPStreamerMaxPathLen(int httpStreamerMaxPathLen)
	{
		this.httpStreamerMaxPathLen = httpStreamerMaxPathLen;
	}

	public IVHostRTSPRequestValidator getRTSPRequestValidator()
	{
		return rtspRequestValidator;
	}

	public void setRTSPRequestValidator(IVHostRTSPRequestValidator rtspRequestValidator)
	{
		this.rtspRequestValidator = rtspRequestValidator;
	}

	public int getRTSPMaxPathLen()
	{
		return rtspMaxPathLen;
	}

	public void setRTSPMaxPathLen(int rtspMaxPathLen)
	{
		this.rtspMaxPathLen = rtspMaxPathLen;
	}

	/**
	 * This reads the license type 1 counter, the same count that LicenseValidator compares with
	 * the maximum number of concurrent transcodes.
	 */
	public long getLiveStreamTranscoderSessionCount()
	{
		return getLicenseCounter(1).getCurrent();
	}

	public PushPublishContext getPushPublishContext()
	{
		return pushPublishContext;
	}

	public int getUnidentifiedSessionTimeout()
	{
		return unidentifiedSessionTimeout;
	}

	/**
	 * A value of 0 or less turns the unidentified-session check off from the next watchdog pass.
	 */
	public void setUnidentifiedSessionTimeout(int unidentifiedSessionTimeout)
	{
		this.unidentifiedSessionTimeout = unidentifiedSessionTimeout;
	}

	public int getStartupStreamsDelayTime()
	{
		return startupStreamsDelayTime;
	}

	/**
	 * init overwrites this from a property when that property is present, so setting it before
	 * init may not last.
	 */
	public void setStartupStreamsDelayTime(int startupStreamsDelayTime)
	{
		this.startupStreamsDelayTime = startupStreamsDelayTime;
	}

}
