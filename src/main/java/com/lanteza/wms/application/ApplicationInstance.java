/*
 * Holds the runtime state of one instance of a streaming application: connected clients, RTP and
 * HTTP streamer sessions, publishers, push-publish sessions, play-stream name indexes, shared
 * objects, I/O and connection counters, many property sets, and one listener set per event kind.
 * The constructor builds the stream and media caster maps, fills the counter arrays, copies
 * timeouts from the virtual host and loads configuration; init must then be called to load
 * persistent shared objects. Client, RTP, HTTP-session and publisher collections, the running
 * client total and the touch time all share one read/write lock, and every reader hands back a
 * copy taken under it. Each notify method copies its listener set under that set's own monitor and
 * calls the listeners outside it. On shutdown, media casters and DVR recorders are stopped before
 * the module stop, destroy and unload callbacks run.
 */
package com.lanteza.wms.application;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.IPushPublishSessionNotify;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMPNetConnectionSession;
import com.lanteza.wms.rtp.model.IRTPSessionNotify;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify2;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.support.BaseIoSession;

public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	
	/**
	 * Adapter handed to every license counter: it transforms the counter's byte data in place with
	 * a key taken from a shared map, then hands it to the owning application's own license
	 * validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		/**
		 * Owning instance; its application supplies the validator that makes the final decision.
		 */
		private ApplicationInstance instance = null;
		
		public LicenseValidator(ApplicationInstance instance_)
		{
			instance = instance_;
		}
		@Override
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte data[])
		{
			// The key is the two's-complement byte form of a BigInteger from
			// MediaStreamBase.sinfo; if the map has no entry, toByteArray is called on null and a
			// NullPointerException reaches the caller.
			byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(38 - -53,"" ))).toByteArray();
			// Each data byte is XORed with key byte (i + 3) modulo the key length, so for a 5-byte
			// key index 4 uses key[2] and index 7 uses key[0]; the caller's array is changed, and
			// running the same pass twice restores it.
			for(int i = 0; i < data.length; i++)
				data[i] = (byte)(data[i]^key[(i + 3) % key.length]);
			// The cast requires the application to be the concrete Application class; the delegate
			// sees the already transformed bytes.
			return ((Application)instance.application).getLicenseValidator().validateLicense(counter, holder, data);
		}
	}

	/**
	 * Same pattern as the license adapter, for the connection counter: transforms the data in
	 * place with a key from the shared map, then asks the application's connection validator.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance instance = null;
		
		public ConnectionValidator(ApplicationInstance instance_)
		{
			instance = instance_;
		}
		@Override
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte data[])
		{
			// Key bytes come from a different map entry than the license adapter's; a missing
			// entry throws NullPointerException on toByteArray.
			byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(19 * 27, ""))).toByteArray();
			// Key byte (i + 3) modulo key length is XORed into data byte i, modifying the caller's
			// array in place.
			for(int i = 0; i < data.length; i++)
				data[i] = (byte)(data[i]^key[(i + 3) % key.length]);
			// Requires the concrete Application class; the decision comes entirely from its
			// validator.
			return ((Application)(instance.application)).getConnectionValidator().validateConnection(counter, holder, data);
		}
	}
	
	/**
	 * Listener registered on connectionCounter by the constructor; it mirrors accept, reject and
	 * disconnect events into the simple counter chosen by the holder's connection type.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{

		/**
		 * Held only for construction symmetry with the other adapters; the callbacks reach the
		 * outer instance's counter array directly.
		 */
		private ApplicationInstance instance = null;
		
		public ConnectionNotifier(ApplicationInstance instance_)
		{
			instance = instance_;
		}
				
		@Override
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date timeRunning, long time)
		{
			// The connection type is used as an index into an 8-entry array, so a type outside 0
			// to 7 throws ArrayIndexOutOfBoundsException back into the connection counter.
			simpleConnectionCounters[holder.getConnectionType()].incrementAccept(holder, timeRunning, time);
		}

		@Override
		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date timeRunning, long time)
		{
			// The reject reason code is passed through unchanged to the per-type counter.
			simpleConnectionCounters[holder.getConnectionType()].incrementReject(holder, reason, timeRunning, time);
		}
		
		@Override
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean isAccepted, Date timeRunning, long time)
		{
			// isAccepted tells the per-type counter whether the departing connection had been
			// counted as accepted.
			simpleConnectionCounters[holder.getConnectionType()].decrement(holder, isAccepted, timeRunning, time);
		}

	}	
	
	/**
	 * Made non-empty by fixName in the constructor; setName later stores whatever it is given,
	 * including an empty string.
	 */
	private String name = "";
	/**
	 * Map of live streams for this instance, created in the constructor with a back reference to
	 * this instance.
	 */
	private MediaStreamMap mediaStreamMap = null;
	private IApplication application = null;
	/**
	 * Copied into each client by initClient; changing it later does not touch clients already
	 * initialized.
	 */
	private String streamType = JSON.replace("", 15 * 27);
	/**
	 * General properties; the constructor reads two boolean flags from it after the configuration
	 * is loaded.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	protected WMSProperties managerProperties = new WMSProperties();
	/**
	 * Copied to each new client in initClient, so toggling it only affects clients initialized
	 * afterwards.
	 */
	private boolean acceptConnection = true;
	/**
	 * Empty means "derive a default"; getStreamStoragePath then builds a path under the
	 * application folder. Setters pass values through decodeStorageDir first.
	 */
	private String streamStorageDir = "";
	/**
	 * Empty means the default path from getRsoStoragePath, which init uses for persistent shared
	 * objects.
	 */
	private String rsoStorageDir = "";
	/**
	 * Empty means the default path built by getStreamKeyPath.
	 */
	private String streamKeyDir = "";
	/**
	 * Live client list guarded by clientsLock; callers only ever receive copies through
	 * getClients.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Running total of clients, RTP sessions and HTTP streamer sessions ever added; nothing in
	 * this class decrements it.
	 */
	private int clientCountTotal = 0;

	/**
	 * One lock guards clients, clientCountTotal, the RTP and HTTP session collections, publishers
	 * and lastTouchTime; disconnectAllClients takes it while holding the virtual host's
	 * application lock, so that order applies.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	
	/**
	 * Non-persistent shared objects; getSharedObjects(false) and the listener methods pick this
	 * store when persistent is false.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	/**
	 * Persistent store; its storage directory and load happen in init, not in the constructor.
	 */
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);
	/**
	 * Each listener set is a HashSet guarded by its own monitor, so registering the same listener
	 * twice keeps one entry.
	 */
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	
	private Set<IRTPSessionNotify> rtpListeners = new HashSet<IRTPSessionNotify>();
	private Set<IHTTPSessionNotify> httpListeners = new HashSet<IHTTPSessionNotify>();

	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();

	private Set<IPushPublishSessionNotify> pushPublishSessionListeners = new HashSet<IPushPublishSessionNotify>();
	
	/**
	 * Aggregate I/O counter that every client and session folds into, including at removal time.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Per-protocol counters with 8 slots: 0 for clients, 1 for RTP, and 2, 3, 4 and 6 for HTTP
	 * streamer sessions as mapped in updateIOPerformance(int) and removeHTTPStreamerSession.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * Snapshot taken at the previous addIOPerformance call; null before the first call.
	 */
	private IOPerformanceCounter ioPerformanceBaseline = null;
	/**
	 * Per-protocol snapshots for addIOPerformance(int, ...), each null until that protocol is
	 * first reported.
	 */
	private IOPerformanceCounter[] ioPerformanceBaselines = new IOPerformanceCounter[8];
	
	/**
	 * Main connection counter; the constructor attaches the notifier, and the validator only after
	 * configuration has loaded.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters indexed by license category; getLicenseCounter returns null for category 20
	 * or above.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	/**
	 * One adapter instance is shared by all license counters.
	 */
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Per-connection-type counters with 8 slots, fed by ConnectionNotifier.
	 */
	private ConnectionCounterSimple[] simpleConnectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	
	/**
	 * Started with the instance; supplies the start date and running time.
	 */
	private ElapsedTimer elapsedTimer = new ElapsedTimer();	
	/**
	 * Wall-clock milliseconds of the latest client, RTP or HTTP session removal; 0 until the first
	 * one.
	 */
	private long clientRemoveTime = 0;
	/**
	 * Stream name to the play streams registered under it; both this map and playStreamNames are
	 * guarded by this map's monitor.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	/**
	 * Reverse index from play stream to its current name, which is what lets a stream sit under at
	 * most one name.
	 */
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();
	private MediaCasterStreamMap mediaCasterStreams = null;
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> packetizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> transcoderListeners = new HashSet<ILiveStreamTranscoderNotify>();
	private ModuleFunctions modFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();
	/**
	 * Defaults used only when the application has no virtual host; otherwise the constructor
	 * copies the host's values over this and the next few fields.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 512 KiB, that is 524288 bytes.
	 */
	private int maximumPendingReadBytes = 1024 * 512;
	private int maximumSetBufferTime = 0;
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	private String[] allowDomains = null;
	/**
	 * -1 means unset; initClient only pushes a value greater than zero to clients.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	/**
	 * Fallback used by the publish and play getters whenever their own method is null.
	 */
	private String rtpDefaultAuthenticationMethod = Base64.subSequence(5 * 21, "");
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;
	private int rtpAvSyncMethod = 1;
	private int rtpMaxRtcpWaitTime = 10000;
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;
	/**
	 * RTP sessions in add order, guarded by clientsLock; unlike rtpSessionsByName it includes
	 * sessions without a stream name.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	/**
	 * Index by RTSP stream name; a name's entry is removed as soon as its list becomes empty.
	 */
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();
	/**
	 * All HTTP streamer sessions regardless of protocol, guarded by clientsLock.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	/**
	 * Seven lists indexed by session protocol number; the constructor fills every slot so lookups
	 * never meet null.
	 */
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = (List<IHTTPStreamerSession>[]) new ArrayList[7];
	/**
	 * For each of the seven protocols, stream name to its sessions; also filled in the
	 * constructor.
	 */
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByNameByProtocol = (Map<String, List<IHTTPStreamerSession>>[]) new HashMap[7];
		
	/**
	 * Push-publish sessions grouped by source stream; this map and the flat list below change only
	 * under pushPublishLock.
	 */
	private Map<IMediaStream, List<IPushPublishSession>> pushPublishSessionsByStream = new HashMap<IMediaStream, List<IPushPublishSession>>();
	private List<IPushPublishSession> pushPublishSessions = new ArrayList<IPushPublishSession>();
	/**
	 * Dedicated lock for the push-publish collections, separate from clientsLock.
	 */
	private Object pushPublishLock = new Object();
	
	private List<Publisher> publishers = new ArrayList<Publisher>();
	/**
	 * Upper bound on missing parent levels createStorageDirs will walk; zero or less turns
	 * directory creation off.
	 */
	private int maxStorageDirDepth = 25;
	/**
	 * Default mapper; replaceable through setStreamFileMapper.
	 */
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private List<String> liveStreamPacketizerNames = new ArrayList<String>();
	private List<String> liveStreamTranscoderNames = new ArrayList<String>();
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();
	/**
	 * Defaults to this instance, whose resolve methods read alias files; a custom provider
	 * replaces that behaviour.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	/**
	 * Per-type cache filled lazily by getHTTPStreamerApplicationContext.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerApplicationContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	/**
	 * Null until a range is added; isRTPIncomingDatagramPortValid then rejects every port.
	 */
	private List<DatagramPortRange> rtpDatagramPortRanges = null;
	/**
	 * Defaults to this instance, so isLiveStreamPacketize applies until a controller is set.
	 */
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	/**
	 * Defaults to this instance, so isLiveStreamTranscode applies until a controller is set.
	 */
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	/**
	 * -1 until touch is first called.
	 */
	private long lastTouchTime = -1;
	private int applicationInstanceTouchTimeout = 5000;
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.subSequence(11 * 13, "");
	private String rtspConnectionAddressType = Base64.subSequence(46 - 53, "");
	private String rtspOriginIpAddress = Base64.subSequence(1430 / 225, "");
	private String rtspOriginAddressType = Base64.subSequence(88 + 33, "");
	private boolean validateFmleConnections = true;
	
	protected WMSProperties dvrProperties = new WMSProperties();
	/**
	 * Defaults to this instance, whose shouldDvrRecord allows every stream.
	 */
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;	
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();
	
	/**
	 * Null unless a provider is set.
	 */
	private IMediaListProvider mediaListProvider = null;
	private int mediacasterRtpRtspTransportMode = 2;
	private boolean debugAppTimeout = false;
	private String vodTimedTextProviderList;
	private ArrayList<String> vodTimedTextProviderNames = new ArrayList<String>();		
	protected WMSProperties timedTextProperties = new WMSProperties();
	/**
	 * Empty by default, so isMediaCacheSourceAllowed rejects every stream until a filter is added.
	 */
	private List<MediaCacheSourceFilter> mediaCacheFilters = new ArrayList<MediaCacheSourceFilter>();
	private WMSProperties streamRecorderProperties = new WMSProperties();
	
	/**
	 * Order matters here: maps and contexts are created first, then the counter arrays, then the
	 * virtual host's values are copied, then configuration is loaded so anything it sets replaces
	 * those copies, and only then is the connection validator attached.
	 */
	ApplicationInstance(String name, IApplication application)
	{
		// fixName turns an empty name into a default; a null name throws NullPointerException
		// there.
		this.name = fixName(name);
		this.application = application;
		this.mediaStreamMap = new MediaStreamMap(this);
		this.mediaCasterStreams = new MediaCasterStreamMap(this);
		this.transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		this.dvrApplicationContext = new DvrApplicationContext(this);
		
		// The notifier feeds simpleConnectionCounters, so that array must be filled before any
		// connection event arrives, which the loop below does within this constructor.
		ConnectionNotifier notifier = new ConnectionNotifier(this);
		this.connectionCounter.addConnectionListener(notifier);
		
		// Creating every slot up front lets the session methods index the arrays without null
		// checks.
		for(int i = 0; i < httpStreamerSessionsByNameByProtocol.length; i++)
			httpStreamerSessionsByNameByProtocol[i] = new HashMap<String, List<IHTTPStreamerSession>>();
		for(int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();
		// One loop fills both counter arrays; this relies on both having 8 slots.
		for(int i = 0; i < ioPerformanceCounters.length; i++)
		{
			this.ioPerformanceCounters[i] = new IOPerformanceCounter();
			this.simpleConnectionCounters[i] = new ConnectionCounterSimple();
		}
		// Each license counter gets its own category number and the single shared license adapter.
		for(int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		// Without a virtual host the field defaults stay in force.
		IVHost vhost = application.getVHost();
		if (vhost != null)
		{
			this.applicationTimeout = vhost.getApplicationTimeout();
			this.pingTimeout = vhost.getPingTimeout();
			this.validationFrequency = vhost.getValidationFrequency();
			this.maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			this.maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			this.rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}
		// Reads the application's configuration file or the bootstrap URL; see loadConfig.
		this.loadConfig();
		// Attached only after the configuration has been read.
		this.connectionCounter.setConnectionValidator(connectionValidator);
		
		// Both flags are read with their current values as defaults, so a missing property leaves
		// them unchanged.
		this.debugAppTimeout = this.properties.getPropertyBoolean(JSON.replace("", 7 * 23), this.debugAppTimeout);
		this.validateFmleConnections = this.properties.getPropertyBoolean(JSON.replace("", -36 - (3)), this.validateFmleConnections);
		
		// set the stream group remove delay time
		this.mediaStreamMap.setNameGroupRemoveDelayTime(streamProperties.getPropertyInt(Base64.subSequence(104 + 54, ""), this.mediaStreamMap.getNameGroupRemoveDelayTime()));
		
		// The names list is non-empty only if setLiveStreamPacketizerList ran before this point,
		// such as during the configuration load.
		if(liveStreamPacketizerNames.size() > 0)
		{
	    	String applicationStreamType = this.getStreamType();
	    	StreamItem streamItem = this.getVHost().getStreamTypes().getStreamDef(applicationStreamType);
	    	// Only a warning is logged when the stream type's definition lacks a flag set to true;
	    	// packetizing is not blocked here.
	    	if(streamItem != null && !streamItem.getProperties().getPropertyBoolean(Base64.subSequence(5 + 45, ""), false))
	    	{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence(39 + 52, "") + getContextStr() +
						Base64.subSequence(35 * 35, "") + applicationStreamType + Base64.subSequence(33 * 19, "") + liveStreamPacketizerList + 
						JSON.replace("", -30 - (63)));
	    	}
		}
	}

	/**
	 * Must be called after construction; getRsoStoragePath may create directories when the
	 * application is running and no override is set, then the persistent objects are loaded from
	 * there.
	 */
	public void init()
	{
		this.persistentSharedObjects.setStorageDir(getRsoStoragePath());
		this.persistentSharedObjects.load();
	}
	
	/**
	 * Copies this instance's settings into the client, adds it to the client list and the running
	 * total under the write lock, and fires the connect notification after the lock is released.
	 */
	public void initClient(IClient client)
	{
		// apply app instance properties to new client
		client.setStreamType(this.streamType);
		// Values are copied once; later changes to the instance do not reach this client.
		client.setAcceptConnection(this.acceptConnection);
		client.setStreamVideoSampleAccess(this.streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(this.streamAudioSampleAccess);
		client.setStreamReadAccess(this.streamReadAccess);
		client.setStreamWriteAccess(this.streamWriteAccess);
		client.setSharedObjectReadAccess(this.sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(this.sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(this.liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(this.liveStreamTranscoderList);
		client.setValidateFMLEConnections(this.validateFmleConnections);
		// Only a positive instance-level idle frequency overrides the client's own.
		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());
		
		this.clientsLock.writeLock().lock();
		try
		{
			this.clients.add(client);
			// The total counts every client ever added, not just those still connected.
			this.clientCountTotal++;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("", 772 / 119), ex);
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}

		// A listener exception here propagates to the caller even though the client is already in
		// the list.
		notifyClientConnect(client);
	}
	
	/**
	 * Rebuilds an expected byte sequence from ModuleConnect.lc by XORing each byte with one key at
	 * offset (i + 11) and a second key at offset (i + 8), and compares it with data byte by byte;
	 * at the first mismatch it logs and ends the process with exit status 1.
	 */
	private static void verifyModuleData(byte data[])
	{
		// Works on a copy so the shared ModuleConnect.lc array is left unchanged.
		byte[] keyBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);

		// Both keys come from the shared map; a missing entry throws NullPointerException at
		// toByteArray.
		BigInteger bigInt1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.replace("", 33 + 74));
		BigInteger bigInt2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(862 / 206, ""));

		byte[] key1 = bigInt1.toByteArray();
		byte[] key2 = bigInt2.toByteArray();

		// data must be at least as long as lc, otherwise ArrayIndexOutOfBoundsException is thrown
		// before any comparison fails.
		for(int i = 0; i < ModuleConnect.lc.length; i++)
		{
			// Example: with key1 of 16 bytes, index 0 uses key1[11] and index 5 uses key1[0].
			keyBytes[i] = (byte) (keyBytes[i] ^ key1[(i + 11) % key1.length]);
			keyBytes[i] = (byte) (keyBytes[i] ^ key2[(i + 8) % key2.length]);

			if(data[i] != keyBytes[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(30 - -1, "") + data[i] + "" + keyBytes[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Tears a client down in a fixed order: module disconnect callbacks, client listeners, shared
	 * object cleanup, removal from the list, I/O folding, then the connection counter. Each step
	 * has its own try so one failure does not skip the later ones.
	 */
	@Override
	public void shutdownClient(IClient client)
	{
		try
		{
			// Modules hear of the disconnect before client listeners do.
			ModuleFunctions modules = this.getModFunctions();
			if (modules != null)
				modules.onDisconnect(client);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(17*45, ""), ex);
		}
		
		try
		{
			notifyClientDisconnect(client);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(1127/202, ""), ex);
		}

		try
		{
			// The client leaves both shared object stores, persistent and not.
			this.sharedObjects.removeClient(client);
			this.persistentSharedObjects.removeClient(client);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(76 + 16, ""), ex);
		}

		// Removal from the list happens after the listeners ran, so listeners still see the client
		// in getClients.
		this.clientsLock.writeLock().lock();
		try
		{
			this.clients.remove(client);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(30 - -29, ""), ex);
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}
		
		try
		{

			((Client) client).addIOPerformance(this.ioPerformanceCounter);
			((Client) client).addIOPerformance2(this.ioPerformanceCounters[0]);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(1124 / 164, ""), ex);
		}
		
		try
		{
			// Builds the byte array handed to the connection counter: a copy of ModuleConnect.lc,
			// each byte XORed with key byte (i + 11) modulo the key length.
			byte[] keyBytes = null;
			byte[] keyBytes2 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, keyBytes2, 0, ModuleConnect.lc.length);
			keyBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(9 * 9, ""))).toByteArray();
			for(int i = 0; i < keyBytes2.length; i++)
				keyBytes2[i] ^= (byte)(keyBytes[(i + 11) % keyBytes.length]);
			IVHost vhost = this.getVHost();
			// The virtual host's application-wide write lock serializes this disconnect with
			// anything else holding that lock.
			WMSReadWriteLock appLock = vhost.getApplicationLock();
			appLock.writeLock().lock();
			try
			{
				// The holder stored on the concrete Client identifies which accepted connection to
				// release.
				this.connectionCounter.disconnect(((Client) client).getConnectionHolder(), keyBytes2);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(581 / 117, ""), ex);
			}
			finally
			{
				appLock.writeLock().unlock();
			}
			// Checks the array as it stands after disconnect returns; a mismatch ends the process.
			verifyModuleData(keyBytes2);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("",123 - 13), ex);
		}
		
		// Set even when earlier steps failed, so the remove time always reflects this call.
		this.clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Under the virtual host's application write lock, kills every client through the host, closes
	 * and shuts down every RTP session, and shuts down every HTTP streamer session. The loops run
	 * over copies, so sessions removing themselves meanwhile do not disturb iteration.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = this.application.getVHost();
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			for(IClient client : getClients())
			{
				// Null entries are skipped rather than aborting the loop.
				if (client == null)
					continue;

				try
				{
					// Each kill is tried separately, so one failing client does not stop the rest.
					vhost.killClient(client.getClientId());
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(19 * 59, "") + client.getClientId() + Base64.subSequence(1271 / 245, ""), ex);
				}
			}
			
			RTPContext rtpContext = vhost.getRTPContext();
			for(RTPSession rtpSession : getRTPSessions())
			{
				try
				{
					if (rtpSession != null)
					{
						BaseIoSession ioSession = rtpSession.getIoSession();
						// The network session is closed first, then the RTP context finishes its
						// own shutdown of the session.
						if (ioSession != null)
							ioSession.close();
						rtpContext.shutdownRTPSession(rtpSession);
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(51 * 49, ""), ex);
				}
			}

			// Same per-item try pattern for HTTP sessions.
			for(IHTTPStreamerSession httpSession : getHTTPStreamerSessions())
			{
				if (httpSession == null)
					continue;

				try
				{
					httpSession.shutdown();
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(Application.class).error(JSON.replace("", 433 / 113), ex);
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(15 * 51, ""), ex);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		return;
	}

	
	/**
	 * Stops media caster streams, removes DVR recorders from every stream, then runs module stop
	 * and destroy callbacks in that order, and finally sends unload notifications for every
	 * module.
	 */
	@Override
	public void shutdown(boolean immediate, boolean restart)
	{
		// Media casters are shut down first so they stop feeding streams before the modules hear
		// about the stop.
		this.mediaCasterStreams.shutdown(true);
		
		shutdownDvrRecorders();
				
		ModuleFunctions modules = this.getModFunctions();
		// getModFunctions returns the field created at construction, so it is not null here.
		modules.onAppStop(this);
		modules.onAppDestroy(this);
		notifyModuleUnloadAll();
	}	

	/**
	 * For every stream, walks this instance's packetizer list and removes each packetizer the
	 * control allows, that has a definition on the virtual host, is not a repeater and lacks a
	 * certain flag.
	 */
	protected void shutdownLiveStreamPacketizers()
	{
		for(IMediaStream stream : this.mediaStreamMap.getStreams())
		{
			String streamName = stream.getName();
			ILiveStreamPacketizerControl liveStreamPacketizerControl = null;
			Map<String, ILiveStreamPacketizer> packetizerLookup = new HashMap<String, ILiveStreamPacketizer>();
	    	String packetizerListStr = this.liveStreamPacketizerList;
	    	// A null or empty list means nothing to remove for this stream; the loop moves on to
	    	// the next one.
	    	if(packetizerListStr == null || packetizerListStr.length() <= 0)
	    		continue;
	    	
	    	LiveStreamPacketizerList packetizerList = this.application.getVHost().getLiveStreamPacketizerList();
	    	
	    	packetizerListStr = packetizerListStr.replace("", "");
	    	packetizerListStr = packetizerListStr.replace("", "");
			
			// Splits on a fixed separator; each piece is trimmed below and blanks are ignored.
			String packetizerNames[] = packetizerListStr.split(Base64.subSequence(41 * 61, ""));
	
			for(int index = 0; index < packetizerNames.length; index++)
			{
				String packetizerName = packetizerNames[index].trim();
				if(packetizerName.length() <= 0)
					continue;
	
				// The control is looked up lazily, at most once per stream.
				if(liveStreamPacketizerControl == null)
				{
					liveStreamPacketizerControl = this.getLiveStreamPacketizerControl();
				}

				// The default control returns true for every packetizer; a custom one can keep
				// some running.
				if(liveStreamPacketizerControl.isLiveStreamPacketize(packetizerName, stream) == false)
				{
					continue;
				}

				// Names without a definition on the virtual host are skipped rather than failing.
				LiveStreamPacketizerItem packetizerItem = packetizerList.getLiveStreamPacketizerDef(packetizerName);
				if(packetizerItem == null)
					continue;

				// Repeater packetizers and those whose properties set the flag to true stay in
				// place.
				if (packetizerItem.isRepeater() || packetizerItem.getProperties().getPropertyBoolean(JSON.replace("", 1378 / 244), false))
					continue;
				
				this.mediaStreamMap.removeLiveStreamPacketizer(streamName, packetizerName);
			}
		}
	}

	/**
	 * Removes the DVR recorder of every stream currently in the map, looked up by stream name.
	 */
	protected void shutdownDvrRecorders()
	{
		for(IMediaStream stream : this.mediaStreamMap.getStreams())
		{
			String streamName = stream.getName();
			this.mediaStreamMap.removeDvrRecorder(streamName);	
		}
	}
	
	/**
	 * An empty name becomes a fixed default; any other name is returned unchanged, and null throws
	 * NullPointerException.
	 */
	public static String fixName(String name)
	{
		return (name.length() == 0) ? Base64.subSequence(97 + 103, "") : name;
	}

	/**
	 * Uses the local config file when it exists; otherwise, if the bootstrap has a config URL,
	 * loads from that URL with URL-encoded virtual host name, a constant and application name
	 * appended as parameters; otherwise logs an error and loads nothing.
	 */
	private final void loadConfig()
	{
		String configPath = this.application.getConfigPath();
		
		if(new File(configPath).exists())
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
		else if (Bootstrap.getConfigURL() != null)
			ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.subSequence(-36 - -62, "") + URLUtils.encodeValue(this.getVHost().getName()) + JSON.replace("", -59 - -27) + URLUtils.encodeValue(Base64.subSequence(-17 - -53, "")) + Base64.subSequence(-45 - 54, "") + URLUtils.encodeValue(this.getApplication().getName())));
		else
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(46 - 34, "") + configPath);
 	}
	
	/**
	 * Sends a load notification for every module item to the module listeners, in the key order of
	 * the module list's map.
	 */
	public void notifyModuleLoadAll()
	{
		for(String key : (Set<String>) this.moduleList.getModuleItems().keySet())
		{
			ModuleItem module = this.moduleList.getModuleItem(key);
			notifyModuleLoad(module);
		}	
	}

	/**
	 * Counterpart of notifyModuleLoadAll, called at the end of shutdown.
	 */
	public void notifyModuleUnloadAll()
	{
		for(String key : (Set<String>) this.moduleList.getModuleItems().keySet())
		{
			ModuleItem module = this.moduleList.getModuleItem(key);
			notifyModuleUnload(module);
		}	
	}

	@Override
	public IApplication getApplication()
	{
		return application;
	}
	
	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public MediaStreamMap getStreams()
	{
		return this.mediaStreamMap;
	}

	@Override
	public IVHost getVHost()
	{
		// Delegates to the application, so it returns null when the application has no virtual
		// host.
		return this.application.getVHost();
	}

	/**
	 * An override is returned as is. Otherwise the path is the application path, a separator and a
	 * fixed folder name; when the application is running, that folder is created and the instance
	 * name is appended and created too. Example: /apps/live with instance a gives
	 * /apps/live/<folder>/a when running, and just /apps/live/<folder> when not.
	 */
	@Override
	public String getStreamStoragePath()
	{
		String path = this.streamStorageDir;

		if(path.length() == 0)
		{
			path = this.application.getApplicationPath() + File.separatorChar + Base64.subSequence(41 - 34, "");
			if(this.application.isRunning())
			{
				File streamPathDir = null;
				try
				{
					streamPathDir = new File(path);
					// mkdir creates a single level and its result is ignored, so the application
					// folder itself must already exist; the path is returned whether or not
					// creation worked.
					if(streamPathDir.exists() == false)
						streamPathDir.mkdir();
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("", 47 * 53), ex);
				}

				// The instance name is only appended while the application is running.
				path += File.separatorChar + this.name;
				streamPathDir = null;
				try
				{
					streamPathDir = new File(path);
					if(streamPathDir.exists() == false)
						streamPathDir.mkdir();
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(51 * 37, ""), ex);
				}
			}
		}

		return path;
	}

	/**
	 * Same scheme as getStreamStoragePath with a different fixed folder name: override if set,
	 * else a default under the application path, created and suffixed with the instance name only
	 * while the application is running.
	 */
	@Override
	public String getStreamKeyPath()
	{
		String path = this.streamKeyDir;

		if(path.length() == 0)
		{
			path = this.application.getApplicationPath() + File.separatorChar + JSON.replace("", 14 - -63);
			if(this.application.isRunning())
			{
				File streamPathDir = null;
				try
				{
					streamPathDir = new File(path);
					if(streamPathDir.exists() == false)
						streamPathDir.mkdir();
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("", 281 / 55), ex);
				}

				// Without the running check passing, callers get the shared folder without the
				// instance name.
				path += File.separatorChar + this.name;
				streamPathDir = null;
				try
				{
					streamPathDir = new File(path);
					if(streamPathDir.exists() == false)
						streamPathDir.mkdir();
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(25 * 3, ""), ex);
				}
			}
		}

		return path;
	}

	/**
	 * Same scheme again for persistent shared object storage; init uses this path before loading.
	 */
	@Override
	public String getRsoStoragePath()
	{
		String path = this.rsoStorageDir;

		if(path.length() == 0)
		{
			path = this.application.getApplicationPath() + File.separatorChar + JSON.replace("", -16 - 60);
			if(this.application.isRunning())
			{
				File streamPathDir = null;
				try
				{
					streamPathDir = new File(path);
					if(streamPathDir.exists() == false)
						streamPathDir.mkdir();
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(33 * 51, ""), ex);
				}

				// Each instance gets its own subfolder only while the application is running.
				path += File.separatorChar + this.name;
				streamPathDir = null;
				try
				{
					streamPathDir = new File(path);
					if(streamPathDir.exists() == false)
						streamPathDir.mkdir();
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(50 - -53, ""), ex);
				}
			}
		}

		return path;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	
	@Override
	@NoMBean
	public WMSProperties getManagerProperties()
	{
		return this.managerProperties;
	}

	@Override
	public String getStreamType()
	{
		return this.streamType;
	}

	@Override
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	@Override
	public boolean isAcceptConnection()
	{
		return this.acceptConnection;
	}

	@Override
	public void setAcceptConnection(boolean accept)
	{
		this.acceptConnection = accept;
	}
	
	/**
	 * Exposes the shared lock so outside code can coordinate with the client and session
	 * collections.
	 */
	@Override
	public WMSReadWriteLock getClientsLockObj()
	{
		return this.clientsLock;
	}

	/**
	 * Current number of clients, read under the read lock.
	 */
	@Override
	public int getClientCount()
	{
		int count = 0;
		this.clientsLock.readLock().lock();
		try
		{
			count = this.clients.size();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("", 5 - 61), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return count;
	}
	
	/**
	 * Reads the running total under the read lock; includes RTP and HTTP sessions as well as
	 * clients.
	 */
	@Override
	public int getClientCountTotal()
	{
		int count = 0;
		this.clientsLock.readLock().lock();
		try
		{
			count = this.clientCountTotal;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("", 546 / 161), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return count;
	}
	
	@Override
	public void incClientCountTotal()
	{
		this.clientsLock.readLock().lock();
		try
		{
			this.clientCountTotal++;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("",-24 - -15), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
	}

	/**
	 * Returns a fresh copy, so callers may modify or iterate it freely without affecting this
	 * instance.
	 */
	@Override
	public List<IClient> getClients()
	{
		List<IClient> clientsList = new ArrayList<IClient>();
		this.clientsLock.readLock().lock();
		try
		{
			clientsList.addAll(this.clients);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(907 / 132, ""), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return clientsList;
	}

	/**
	 * The index is ignored: this logs a warning and returns null in every case.
	 */
	@Override
	public IClient getClient(int index)
	{
		IClient client = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence(9 - -40, ""));
		return client;
	}
	
	/**
	 * Looked up on the virtual host by id, not in this instance's own list.
	 */
	@Override
	public IClient getClientById(int clientId)
	{
		return getVHost().getClient(clientId);
	}

	@Override
	public ISharedObjects getSharedObjects()
	{
		// Same as asking for the non-persistent store.
		return getSharedObjects(false);
	}

	@Override
	public ISharedObjects getSharedObjects(boolean persistent)
	{
		return (persistent ? this.persistentSharedObjects : this.sharedObjects);
	}
	
	/**
	 * Listener registration is guarded by the set's monitor, so it is fine to call while a
	 * notification is running on another thread.
	 */
	@Override
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify notify)
	{
		synchronized (this.packetizerListeners)
		{
			this.packetizerListeners.add(notify);
		}
	}
	
	@Override
	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify notify)
	{
		synchronized (this.packetizerListeners)
		{
			this.packetizerListeners.remove(notify);
		}
	}
	
	/**
	 * DVR stream managers arrive through the packetizer path too; they are routed only to DVR
	 * stream manager listeners and ordinary packetizer listeners are not called for them.
	 */
	@Override
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if(liveStreamPacketizer instanceof IDvrStreamManager)
		{
			this.notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer, streamName);
			return;
		}
		
		// Copying under the monitor and calling outside it lets a listener add or remove listeners
		// during the callback; there is no try, so an exception stops the remaining listeners and
		// reaches the caller.
		List<ILiveStreamPacketizerActionNotify> copy = null;
		synchronized (this.packetizerListeners)
		{
			copy = new ArrayList<ILiveStreamPacketizerActionNotify>(this.packetizerListeners);
		}
		for (ILiveStreamPacketizerActionNotify notify : copy) 
		{
			notify.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
		}
	}

	/**
	 * Same DVR routing rule as the create notification.
	 */
	@Override
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
		if(liveStreamPacketizer instanceof IDvrStreamManager)
		{
			this.notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		List<ILiveStreamPacketizerActionNotify> copy = null;
		synchronized (this.packetizerListeners)
		{
			copy = new ArrayList<ILiveStreamPacketizerActionNotify>(this.packetizerListeners);
		}
		for (ILiveStreamPacketizerActionNotify notify : copy) 
		{
			notify.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
		}
	}

	/**
	 * Init is forwarded to the DVR listeners without the stream name.
	 */
	@Override
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if(liveStreamPacketizer instanceof IDvrStreamManager)
		{
			this.notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		List<ILiveStreamPacketizerActionNotify> copy = null;
		synchronized (this.packetizerListeners)
		{
			copy = new ArrayList<ILiveStreamPacketizerActionNotify>(this.packetizerListeners);
		}
		for (ILiveStreamPacketizerActionNotify notify : copy) 
		{
			notify.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
		}
	}

	/**
	 * Transcoder listeners follow the same snapshot-then-call pattern.
	 */
	@Override
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify notify)
	{
		synchronized (this.transcoderListeners)
		{
			this.transcoderListeners.add(notify);
		}
	}

	@Override
	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify notify)
	{
		synchronized (this.transcoderListeners)
		{
			this.transcoderListeners.remove(notify);
		}
	}

	/**
	 * No per-listener try here: one failing listener stops the rest.
	 */
	@Override
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		List<ILiveStreamTranscoderNotify> copy = null;
		synchronized (this.transcoderListeners)
		{
			copy = new ArrayList<ILiveStreamTranscoderNotify>(this.transcoderListeners);
		}
		for (ILiveStreamTranscoderNotify notify : copy) 
		{
			notify.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
		}
	}

	@Override
	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		List<ILiveStreamTranscoderNotify> copy = null;
		synchronized (this.transcoderListeners)
		{
			copy = new ArrayList<ILiveStreamTranscoderNotify>(this.transcoderListeners);
		}
		for (ILiveStreamTranscoderNotify notify : copy) 
		{
			notify.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
		}
	}

	@Override
	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		List<ILiveStreamTranscoderNotify> copy = null;
		synchronized (this.transcoderListeners)
		{
			copy = new ArrayList<ILiveStreamTranscoderNotify>(this.transcoderListeners);
		}
		for (ILiveStreamTranscoderNotify notify : copy) 
		{
			notify.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
	}

	/**
	 * Media reader listeners share the same copy-under-monitor pattern.
	 */
	@Override
	public void addMediaReaderListener(IMediaReaderActionNotify notify)
	{
		synchronized (this.mediaReaderListeners)
		{
			this.mediaReaderListeners.add(notify);
		}
	}

	@Override
	public void removeMediaReaderListener(IMediaReaderActionNotify notify)
	{
		synchronized (this.mediaReaderListeners)
		{
			this.mediaReaderListeners.remove(notify);
		}
	}

	/**
	 * Called with the reader only; later stages also pass the stream.
	 */
	@Override
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		List<IMediaReaderActionNotify> copy = null;
		synchronized (this.mediaReaderListeners)
		{
			copy = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}
		for (IMediaReaderActionNotify notify : copy) 
		{
			notify.onMediaReaderCreate(mediaReader);
		}
	}
	

	@Override
	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		List<IMediaReaderActionNotify> copy = null;
		synchronized (this.mediaReaderListeners)
		{
			copy = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}
		for (IMediaReaderActionNotify notify : copy) 
		{
			notify.onMediaReaderInit(mediaReader, stream);
		}
	}
	

	@Override
	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		List<IMediaReaderActionNotify> copy = null;
		synchronized (this.mediaReaderListeners)
		{
			copy = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}
		for (IMediaReaderActionNotify notify : copy) 
		{
			notify.onMediaReaderOpen(mediaReader, stream);
		}
	}
	

	@Override
	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		List<IMediaReaderActionNotify> copy = null;
		synchronized (this.mediaReaderListeners)
		{
			copy = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}
		for (IMediaReaderActionNotify notify : copy) 
		{
			notify.onMediaReaderExtractMetaData(mediaReader, stream);
		}
	}
	

	@Override
	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		List<IMediaReaderActionNotify> copy = null;
		synchronized (this.mediaReaderListeners)
		{
			copy = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}
		for (IMediaReaderActionNotify notify : copy) 
		{
			notify.onMediaReaderClose(mediaReader, stream);
		}
	}

	/**
	 * Both overloads put listeners into one set, so a listener that implements both interfaces is
	 * stored once.
	 */
	@Override
	public void addMediaCasterListener(IMediaCasterNotify notify)
	{
		synchronized (this.mediaCasterListeners)
		{
			this.mediaCasterListeners.add(notify);
		}
	}
	
	/**
	 * Extended listeners share the set; the connect and stream notifications below check for this
	 * interface before calling.
	 */
	@Override
	public void addMediaCasterListener(IMediaCasterNotify2 notify)
	{
		synchronized (this.mediaCasterListeners)
		{
			this.mediaCasterListeners.add(notify);
		}
	}

	/**
	 * Works for extended listeners too, since they are stored in the same set.
	 */
	@Override
	public void removeMediaCasterListener(IMediaCasterNotify notify)
	{
		synchronized (this.mediaCasterListeners)
		{
			this.mediaCasterListeners.remove(notify);
		}
	}

	/**
	 * Unlike most notifiers here, every media caster callback runs in its own try, so one failing
	 * listener is logged and the rest still run.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> copy = null;
		synchronized (this.mediaCasterListeners)
		{
			copy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		for (IMediaCasterNotify notify : copy) 
		{
			try
			{
				notify.onMediaCasterCreate(mediaCaster);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("", -49 - -33), ex);
			}
		}
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> copy = null;
		synchronized (this.mediaCasterListeners)
		{
			copy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		for (IMediaCasterNotify notify : copy) 
		{
			try
			{
				notify.onMediaCasterDestroy(mediaCaster);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(51 * 57, ""), ex);
			}
		}
	}

	/**
	 * Tells listeners a player attached to the caster.
	 */
	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaStreamPlay)
	{
		List<IMediaCasterNotify> copy = null;
		synchronized (this.mediaCasterListeners)
		{
			copy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		for (IMediaCasterNotify notify : copy) 
		{
			try
			{
				notify.onRegisterPlayer(mediaCaster, mediaStreamPlay);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("", 134 / 39), ex);
			}
		}
	}
	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaStreamPlay)
	{
		List<IMediaCasterNotify> copy = null;
		synchronized (this.mediaCasterListeners)
		{
			copy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		for (IMediaCasterNotify notify : copy) 
		{
			try
			{
				notify.onUnRegisterPlayer(mediaCaster, mediaStreamPlay);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("", 1277 / 210), ex);
			}
		}
	}
	
	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream sourceStream)
	{
		List<IMediaCasterNotify> copy = null;
		synchronized (this.mediaCasterListeners)
		{
			copy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		for (IMediaCasterNotify notify : copy) 
		{
			try
			{
				notify.onSetSourceStream(mediaCaster, sourceStream);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("", 24 - -7), ex);
			}
		}
	}
	
	/**
	 * Only listeners that implement the extended interface receive connect and stream events;
	 * plain listeners are skipped silently.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> copy = null;
		synchronized (this.mediaCasterListeners)
		{
			copy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		for (IMediaCasterNotify notify : copy) 
		{
			try
			{
				if(notify instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)notify).onConnectStart(mediaCaster);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(11 * 29, ""), ex);
			}
		}
	}
	
	/**
	 * Same extended-interface filter as the connect start notification.
	 */
	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> copy = null;
		synchronized (this.mediaCasterListeners)
		{
			copy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		for (IMediaCasterNotify notify : copy) 
		{
			try
			{
				if(notify instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)notify).onConnectSuccess(mediaCaster);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(44 - 10, ""), ex);
			}
		}
	}
	
	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> copy = null;
		synchronized (this.mediaCasterListeners)
		{
			copy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		for (IMediaCasterNotify notify : copy) 
		{
			try
			{
				if(notify instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)notify).onConnectFailure(mediaCaster);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(679 / 194, ""), ex);
			}
		}
	}
	
	/**
	 * Stream start and stop are also delivered only to extended listeners.
	 */
	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> copy = null;
		synchronized (this.mediaCasterListeners)
		{
			copy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		for (IMediaCasterNotify notify : copy) 
		{
			try
			{
				if(notify instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)notify).onStreamStart(mediaCaster);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("", 37 * 45), ex);
			}
		}
	}
	
	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> copy = null;
		synchronized (this.mediaCasterListeners)
		{
			copy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		for (IMediaCasterNotify notify : copy) 
		{
			try
			{
				if(notify instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)notify).onStreamStop(mediaCaster);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("", 31 * 49), ex);
			}
		}
	}
	
	@Override
	public void addClientListener(IClientNotify notify)
	{
		synchronized (this.clientListeners)
		{
			this.clientListeners.add(notify);
		}
	}

	@Override
	public void removeClientListener(IClientNotify notify)
	{
		synchronized (this.clientListeners)
		{
			this.clientListeners.remove(notify);
		}
	}

	@Override
	public void addRTPListener(IRTPSessionNotify notify)
	{
		synchronized (this.rtpListeners)
		{
			this.rtpListeners.add(notify);
		}
	}

	@Override
	public void removeRTPListener(IRTPSessionNotify notify)
	{
		synchronized (this.rtpListeners)
		{
			this.rtpListeners.remove(notify);
		}
	}
	
	/**
	 * RTP listeners use the snapshot pattern without per-listener exception handling.
	 */
	@Override
	public void notifyRTPSessionCreate(RTPSession rtpSession)
	{
		List<IRTPSessionNotify> copy = null;
		synchronized (this.rtpListeners)
		{
			copy = new ArrayList<IRTPSessionNotify>(this.rtpListeners);
		}
		for (IRTPSessionNotify notify : copy) 
		{
			notify.onRTPSessionCreate(rtpSession);
		}
	}

	@Override
	public void notifyRTPSessionDestroy(RTPSession rtpSession)
	{
		List<IRTPSessionNotify> copy = null;
		synchronized (this.rtpListeners)
		{
			copy = new ArrayList<IRTPSessionNotify>(this.rtpListeners);
		}
		for (IRTPSessionNotify notify : copy) 
		{
			notify.onRTPSessionDestroy(rtpSession);
		}
	}

	@Override
	public void addHTTPListener(IHTTPSessionNotify notify)
	{
		synchronized (this.httpListeners)
		{
			this.httpListeners.add(notify);
		}
	}

	@Override
	public void removeHTTPListener(IHTTPSessionNotify notify)
	{
		synchronized (this.httpListeners)
		{
			this.httpListeners.remove(notify);
		}
	}
	
	/**
	 * Passes this instance to listeners along with the session, so one listener can serve several
	 * instances.
	 */
	@Override
	public void notifyHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		List<IHTTPSessionNotify> copy = null;
		synchronized (this.httpListeners)
		{
			copy = new ArrayList<IHTTPSessionNotify>(this.httpListeners);
		}
		for (IHTTPSessionNotify notify : copy) 
		{
			notify.notifyHTTPSessionCreate(this, httpSession);
		}
	}

	@Override
	public void notifyHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		List<IHTTPSessionNotify> copy = null;
		synchronized (this.httpListeners)
		{
			copy = new ArrayList<IHTTPSessionNotify>(this.httpListeners);
		}
		for (IHTTPSessionNotify notify : copy) 
		{
			notify.notifyHTTPSessionDestroy(this, httpSession);
		}
	}
	
	@Override
	public void addMediaWriterListener(IMediaWriterActionNotify notify)
	{
		synchronized (this.mediaWriterListeners)
		{
			this.mediaWriterListeners.add(notify);
		}
	}

	@Override
	public void removeMediaWriterListener(IMediaWriterActionNotify notify)
	{
		synchronized (this.mediaWriterListeners)
		{
			this.mediaWriterListeners.remove(notify);
		}
	}

	/**
	 * Writer listeners get the stream and the file it was written to.
	 */
	@Override
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		List<IMediaWriterActionNotify> copy = null;
		synchronized (this.mediaWriterListeners)
		{
			copy = new ArrayList<IMediaWriterActionNotify>(this.mediaWriterListeners);
		}
		for (IMediaWriterActionNotify notify : copy) 
		{
			notify.onWriteComplete(stream, file);
		}		
	}

	/**
	 * Listeners receive the live metadata map and may change it before it is written.
	 */
	@Override
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metaDataDict)
	{
		List<IMediaWriterActionNotify> copy = null;
		synchronized (this.mediaWriterListeners)
		{
			copy = new ArrayList<IMediaWriterActionNotify>(this.mediaWriterListeners);
		}
		for (IMediaWriterActionNotify notify : copy) 
		{
			notify.onFLVAddMetadata(stream, metaDataDict);
		}		
	}

	@Override
	public void addModuleListener(IModuleNotify notify)
	{
		synchronized (this.moduleListeners)
		{
			this.moduleListeners.add(notify);
		}
	}

	@Override
	public void removeModuleListener(IModuleNotify notify)
	{
		synchronized (this.moduleListeners)
		{
			this.moduleListeners.remove(notify);
		}
	}
	
	/**
	 * Called per module by notifyModuleLoadAll and notifyModuleUnloadAll.
	 */
	public void notifyModuleLoad(ModuleItem module)
	{
		List<IModuleNotify> copy = null;
		synchronized (this.moduleListeners)
		{
			copy = new ArrayList<IModuleNotify>(this.moduleListeners);
		}
		for (IModuleNotify notify : copy) 
		{
			notify.onModuleLoad(module);
		}
	}

	public void notifyModuleUnload(ModuleItem module)
	{
		List<IModuleNotify> copy = null;
		synchronized (this.moduleListeners)
		{
			copy = new ArrayList<IModuleNotify>(this.moduleListeners);
		}
		for (IModuleNotify notify : copy) 
		{
			notify.onModuleUnload(module);
		}
	}
	
	/**
	 * Called by initClient after the client is in the list; an exception from a listener
	 * propagates out of initClient.
	 */
	public void notifyClientConnect(IClient client)
	{
		List<IClientNotify> copy = null;
		synchronized (this.clientListeners)
		{
			copy = new ArrayList<IClientNotify>(this.clientListeners);
		}
		for (IClientNotify notify : copy)
		{
			notify.onClientConnect(client);
		}
	}
	
	/**
	 * shutdownClient wraps this call in a try, so a failing listener cannot block the rest of the
	 * teardown.
	 */
	public void notifyClientDisconnect(IClient client)
	{
		List<IClientNotify> copy = null;
		synchronized (this.clientListeners)
		{
			copy = new ArrayList<IClientNotify>(this.clientListeners);
		}
		for (IClientNotify notify : copy)
		{
			notify.onClientDisconnect(client);
		}
	}
	
	public void notifyClientAccept(IClient client)
	{
		List<IClientNotify> copy = null;
		synchronized (this.clientListeners)
		{
			copy = new ArrayList<IClientNotify>(this.clientListeners);
		}
		for (IClientNotify notify : copy)
		{
			notify.onClientAccept(client);
		}
	}
	
	public void notifyClientReject(IClient client)
	{
		List<IClientNotify> copy = null;
		synchronized (this.clientListeners)
		{
			copy = new ArrayList<IClientNotify>(this.clientListeners);
		}
		for (IClientNotify notify : copy)
		{
			notify.onClientReject(client);
		}
	}
	
	/**
	 * Stream listeners live on the stream map, not on this instance.
	 */
	@Override
	public void addMediaStreamListener(IMediaStreamNotify notify)
	{
		mediaStreamMap.addMediaStreamListener(notify);
	}

	@Override
	public void removeMediaStreamListener(IMediaStreamNotify notify)
	{
		mediaStreamMap.removeMediaStreamListener(notify);
	}
	
	/**
	 * The flag chooses which of the two stores gets the listener.
	 */
	@Override
	public void addSharedObjectListener(ISharedObjectNotify notify, boolean persistent)
	{
		((persistent ? this.persistentSharedObjects : this.sharedObjects))
				.addSharedObjectListener(notify);
	}

	@Override
	public void removeSharedObjectListener(ISharedObjectNotify notify, boolean persistent)
	{
		((persistent ? this.persistentSharedObjects : this.sharedObjects))
				.removeSharedObjectListener(notify);
	}
	
	/*
	 * IOPerformance
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		// Copies the client and session lists under the read lock, then outside the lock asks each
		// client and session to add its I/O into the aggregate counter, which is returned itself
		// rather than a copy.
		List<IClient> clientsCopy = null;
		List<RTPSession> rtpSessionsCopy = null;
		List<IHTTPStreamerSession> httpStreamerSessionsCopy = null;
		
		this.clientsLock.readLock().lock();
		try
		{
			// Copies are made only for non-empty lists; a null copy means that kind is skipped
			// below.
			if (this.clients.size() > 0)
			{
				clientsCopy = new ArrayList<IClient>();
				clientsCopy.addAll(this.clients);
			}
			if (this.rtpSessions.size() > 0)
			{
				rtpSessionsCopy = new ArrayList<RTPSession>();
				rtpSessionsCopy.addAll(this.rtpSessions);
			}
			if (this.httpStreamerSessions.size() > 0)
			{
				httpStreamerSessionsCopy = new ArrayList<IHTTPStreamerSession>();
				httpStreamerSessionsCopy.addAll(this.httpStreamerSessions);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("", 212 / 56), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		if (clientsCopy != null)
		{
			// Requires every client to be the concrete Client class; anything else throws
			// ClassCastException to the caller.
			for (IClient client : clientsCopy)
				((Client)client).addIOPerformance(this.ioPerformanceCounter);
		}
		
		if (httpStreamerSessionsCopy != null)
		{
			for (IHTTPStreamerSession session : httpStreamerSessionsCopy)
				session.addIOPerformance(this.ioPerformanceCounter);
		}
		
		if (rtpSessionsCopy != null)
		{
			for (RTPSession session : rtpSessionsCopy)
				session.addIOPerformance(this.ioPerformanceCounter);
		}

		return this.ioPerformanceCounter;
	}

	public IOPerformanceCounter updateIOPerformance(int protocolId)
	{
		// Refreshes one protocol counter: index 0 from clients, 1 from RTP sessions, and 2, 3 and
		// 4 from HTTP sessions of protocols 1, 0 and 2. Other indexes are returned without
		// refresh, and an index outside 0 to 7 throws.
		List<IClient> clientsCopy = null;
		List<RTPSession> rtpSessionsCopy = null;
		List<IHTTPStreamerSession> httpStreamerSessionsCopy = null;
		
		IOPerformanceCounter ioPerformance = this.ioPerformanceCounters[protocolId];
		
		this.clientsLock.readLock().lock();
		try
		{
			if (protocolId == 0 && this.clients.size() > 0)
			{
				clientsCopy = new ArrayList<IClient>();
				clientsCopy.addAll(this.clients);
			}
			if (protocolId == 1 && this.rtpSessions.size() > 0)
			{
				rtpSessionsCopy = new ArrayList<RTPSession>();
				rtpSessionsCopy.addAll(this.rtpSessions);
			}
			if (protocolId == 2 || protocolId == 3 || protocolId == 4)
			{
				// map the counter index to the HTTP session protocol
				int mappedId = -1;
				// Example: protocolId 3 maps to HTTP protocol 0, so only sessions in slot 0 of
				// httpStreamerSessionsByProtocol are folded in.
				switch (protocolId)
				{
					case 2:
						mappedId = 1;
						break;
					case 3:
						mappedId = 0;
						break;
					case 4:
						mappedId = 2;
						break;
					default:
						break;
				}
				if (mappedId >= 0 && mappedId < this.httpStreamerSessionsByProtocol.length)
				{
					if (this.httpStreamerSessionsByProtocol[mappedId].size() > 0)
					{
						httpStreamerSessionsCopy = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsCopy.addAll(this.httpStreamerSessionsByProtocol[mappedId]);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("",13 - 56), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		if (clientsCopy != null)
		{
			for (IClient client : clientsCopy)
				((Client)client).addIOPerformance2(ioPerformance);
		}
		
		if (httpStreamerSessionsCopy != null)
		{
			for (IHTTPStreamerSession session : httpStreamerSessionsCopy)
				session.addIOPerformance2(ioPerformance);
		}
		
		if (rtpSessionsCopy != null)
		{
			for (RTPSession session : rtpSessionsCopy)
				session.addIOPerformance2(ioPerformance);
		}

		return ioPerformance;
	}
	
	/**
	 * Refreshes the protocol counter, clones it, passes the clone and the previous snapshot to
	 * addDifference on the caller's counter, then keeps the clone as the new snapshot; the first
	 * call for a protocol passes a null snapshot.
	 */
	public IOPerformanceCounter addIOPerformance(int protocolId, IOPerformanceCounter ioPerformance)
	{
		updateIOPerformance(protocolId);
		IOPerformanceCounter currentPerformance = this.ioPerformanceCounters[protocolId].clone();
		ioPerformance.addDifference(currentPerformance, this.ioPerformanceBaselines[protocolId]);
		// Storing the clone, not the live counter, keeps later updates from changing the snapshot.
		this.ioPerformanceBaselines[protocolId] = currentPerformance;
		return this.ioPerformanceCounters[protocolId];
	}

	/**
	 * Aggregate version of the same refresh, diff and snapshot sequence.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		updateIOPerformance();
		IOPerformanceCounter currentPerformance = this.ioPerformanceCounter.clone();
		ioPerformance.addDifference(currentPerformance, this.ioPerformanceBaseline);
		this.ioPerformanceBaseline = currentPerformance;
		return this.ioPerformanceCounter;
	}

	@Override
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return this.ioPerformanceCounter;
	}

	/**
	 * protocolId must be 0 to 7.
	 */
	@Override
	public IOPerformanceCounter getIOPerformanceCounter(int protocolId)
	{
		return this.ioPerformanceCounters[protocolId];
	}

	/**
	 * These getters read the aggregate counter as of the last update; they do not refresh it
	 * themselves.
	 */
	public long getMessagesInCount()
	{
		return this.ioPerformanceCounter.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return this.ioPerformanceCounter.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return this.ioPerformanceCounter.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return this.ioPerformanceCounter.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return this.ioPerformanceCounter.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return this.ioPerformanceCounter.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return this.ioPerformanceCounter.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return this.ioPerformanceCounter.getMessagesOutBytesRate();
	}

	/**
	 * connection counters
	 */

	@Override
	public ConnectionCounter getConnectionCounter()
	{
		// The main counter, which carries the validator and notifier wired in the constructor.
		return this.connectionCounter;
	}
	
	@Override
	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		// type must be 0 to 7.
		return this.simpleConnectionCounters[type];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return this.connectionValidator;
	}
	
	
	/**
	 * license validator
	 */
	public ILicenseValidator getLicenseValidator()
	{
		// The shared adapter given to every license counter.
		return this.licenseValidator;
	}
	/*
	 * Runtime 
	 */
	@Override
	public String getDateStarted()
	{
		// Start date and running time come from the timer created with the instance.
		return this.elapsedTimer.getDateString();
	}
	
	@Override
	public String getTimeRunning()
	{
		return this.elapsedTimer.getTimeString();
	}
	
	@Override
	public double getTimeRunningSeconds()
	{
		return this.elapsedTimer.getTimeSeconds();
	}

	public void updateLoggingDuration()
	{
		// Elapsed milliseconds become seconds as a Double, e.g. 90500 ms is logged as 90.5.
		long appRunning = this.elapsedTimer.getTime();
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 411 / 103), new Double(appRunning / 1000D));
	}
	
	public long getClientRemoveTime()
	{
		// Lets callers see how long the instance has had no removal.
		return this.clientRemoveTime;
	}

	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}
	
	/*
	 * broadcast
	 */
	@Override
	public void broadcastMsg(List<IClient> clientsList, String handlerName)
	{
		// Passes a null parameter array, which is converted like any other parameter set.
		broadcastMsg(clientsList, handlerName, (Object[]) null);
	}
	
	@Override
	public void broadcastMsg(List<IClient> clientsList, String handlerName, Object... params)
	{
		// Parameters are converted to AMF once and the same array is sent to every client; null
		// entries are skipped and the result handler is null, so replies are not collected.
		AMFData[] inParams = AMFUtils.convertParams(params);
		
		// The unchecked cast means a list element that is not a concrete Client throws
		// ClassCastException when the loop reaches it.
		for(Client client : (List<Client>)(List<?>) clientsList)
		{
			if (client == null)
				continue;

			client.callInternal(handlerName, null, inParams);
		}
	}
	
	public void broadcastMsg(String handlerName)
	{
		broadcastMsg(handlerName, (Object[]) null);
	}

	@Override
	public void broadcastMsg(String handlerName, Object... params)
	{
		// Snapshots the client list under the read lock and sends outside it, so a slow client
		// does not hold the lock.
		AMFData[] inParams = AMFUtils.convertParams(params);
		List<IClient> clientsCopy = null;
		this.clientsLock.readLock().lock();
		try
		{
			clientsCopy = new ArrayList<IClient>(this.clients);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(785 / 240, ""), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		for(Client client : (List<Client>)(List<?>) clientsCopy)
		{
			client.callInternal(handlerName, null, inParams);
		}
	}	

	@Override
	public void addPlayStreamByName(IMediaStream playStream, String streamName)
	{
		// Removes any previous name for this stream first, so a stream is listed under at most one
		// name; e.g. moving stream S from a to b empties a's list, which drops key a, and adds S
		// under b. Java monitors are reentrant, so the nested call re-enters this lock.
		synchronized (this.playStreamsByName)
		{
			removePlayStreamByName(playStream);
			
			this.playStreamNames.put(playStream, streamName);
			List<IMediaStream> playStreamList = this.playStreamsByName.get(streamName);
			if (playStreamList != null)
			{
				playStreamList.add(playStream);
			}
			else
			{
				playStreamList = new ArrayList<IMediaStream>();
				playStreamList.add(playStream);
				this.playStreamsByName.put(streamName, playStreamList);
			}
		}
	}
	
	@Override
	public void removePlayStreamByName(IMediaStream playStream)
	{
		// Unknown streams are ignored; a list that becomes empty is removed so the key set only
		// holds names with players.
		synchronized (this.playStreamsByName)
		{
			String streamName = this.playStreamNames.get(playStream);
			if (streamName != null)
			{
				this.playStreamNames.remove(playStream);
				List<IMediaStream> playStreamList = this.playStreamsByName.get(streamName);
				if (playStreamList != null)
				{
					playStreamList.remove(playStream);
					if (playStreamList.size() == 0)
						this.playStreamsByName.remove(streamName);
				}
			}
		}
	}
	
	@Override
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		// Builds a new map under the lock, so the counts are a consistent snapshot.
		Map<String, Integer> countsByName = new HashMap<String, Integer>();
		synchronized (this.playStreamsByName)
		{
			for (String name : this.playStreamsByName.keySet())
				countsByName.put(name, new Integer(this.playStreamsByName.get(name).size()));
		}
		return countsByName;
	}
	
	
	@Override
	public int getPlayStreamCount(String streamName)
	{
		int count = 0;
		synchronized (this.playStreamsByName)
		{
			List<IMediaStream> playStreamsList = this.playStreamsByName.get(streamName);
			if (playStreamsList != null)
				count = playStreamsList.size();
		}
		return count;
	}
	
	@Override
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		// Returns a copy, or null rather than an empty list when no stream plays under that name.
		synchronized (this.playStreamsByName)
		{
			List<IMediaStream> playStreamsList = this.playStreamsByName.get(streamName);
			if (playStreamsList != null)
				return new ArrayList<IMediaStream>(playStreamsList);
		}
		return null;
	}

	@Override
	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return this.mediaCasterStreams;
	}
	
	/*
	 * thread watchdog
	 */
	
	public void doWatchdog()
	{
		// Runs the media caster watchdog first, then the stream map's, each in its own try so one
		// failing does not skip the other.
		try
		{
			this.mediaCasterStreams.doWatchdog();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(53 * 5, ""), ex);
		}
		
		try
		{
			this.mediaStreamMap.doWatchdog();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("", -32 + 38), ex);
		}
	}

	@Override
	public int getStreamCount()
	{
		return this.mediaStreamMap.getCount();
	}
	
	@Override
	public ModuleFunctions getModFunctions()
	{
		return this.modFunctions;
	}

	@Override
	public ModuleList getModuleList()
	{
		return this.moduleList;
	}

	@Override
	public Object getModuleInstance(String moduleName)
	{
		Object moduleInstance = null;
		// Null when no module of that name is listed.
		ModuleItem mi = this.moduleList.getModuleItem(moduleName);
		if (mi != null)
		{
			moduleInstance = mi.getInstance();
		}
		return moduleInstance;
	}

	public int getPublishStreamIdByName(String streamName)
	{
		// -1 when no stream of that name exists; otherwise the stream's source id.
		IMediaStream stream = getStreams().getStream(streamName);
		return (stream == null ? -1 : stream.getSrc());
	}

	@Override
	public int getApplicationTimeout()
	{
		return this.applicationTimeout;
	}
	
	@Override
	public void setApplicationTimeout(int timeout)
	{ 
		this.applicationTimeout = timeout;
	}

	@Override
	public int getPingTimeout()
	{
		return this.pingTimeout;
	}
	
	@Override
	public void setPingTimeout(int timeout)
	{ 
		this.pingTimeout = timeout;
	}
	
	@Override
	public int getValidationFrequency()
	{
		return this.validationFrequency;
	}
	
	@Override
	public void setValidationFrequency(int frequency)
	{ 
		this.validationFrequency = frequency;
	}
	
	@Override
	public int getMaximumPendingWriteBytes()
	{
		return this.maximumPendingWriteBytes;
	}
	
	@Override
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{ 
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}
	
	@Override
	public int getMaximumSetBufferTime()
	{
		return this.maximumSetBufferTime;
	}
	
	@Override
	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{ 
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	
	@Override
	public String getRepeaterOriginUrl()
	{
		return this.repeaterOriginUrl;
	}
	
	@Override
	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}
	
	@Override
	public String getRepeaterQueryString()
	{
		return this.repeaterQueryString;
	}
	
	@Override
	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	@Override
	public String[] getAllowDomains()
	{
		return this.allowDomains;
	}
	
	@Override
	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}

	@Override
	public void parseAllowDomains(String allowDomainsList)
	{
		// Null clears the list.
		if (allowDomainsList == null)
		{
			this.allowDomains = null;
			return;
		}
		
		this.allowDomains = null;
		List<String> allowDomainsList2 = new ArrayList<String>();
		// Pieces are trimmed and empty ones dropped, e.g. pieces " a ", "" and "b" become [a, b];
		// if nothing remains the field stays null rather than an empty array.
		String tokens[] = allowDomainsList.split(Base64.subSequence(1 - 22, ""));
		for(int i = 0; i < tokens.length; i++)
		{
			String domain = tokens[i].trim();
			if (domain.length() > 0)
				allowDomainsList2.add(domain);
		}
		if (allowDomainsList2.size() > 0)
		{
			this.allowDomains = allowDomainsList2.toArray(new String[0]);
		}
	}
	

	
	@Override
	public int getClientIdleFrequency()
	{
		return this.clientIdleFrequency;
	}
	
	@Override
	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	
	
	@Override
	public String decodeStorageDir(String dir_)
	{
		// Builds placeholder values for the virtual host name and home path when a host exists,
		// plus the application and instance names, then lets SystemUtils expand them and
		// environment variables in the path.
		Map<String,String> substitutionMap = new HashMap<String,String>();
		if(this.getVHost()!=null)
		{
			substitutionMap.put(Base64.subSequence(263/52, ""), this.getVHost().getName());
			substitutionMap.put(Base64.subSequence(49 + 93, ""),  this.getVHost().getHomePath());
		}
 
		substitutionMap.put(Base64.subSequence(624/170, ""), this.getApplication().getName());
		if(this!=null)
			substitutionMap.put(Base64.subSequence(24 + 54, ""), this.getName());		
		String res = SystemUtils.expandEnvironmentVariables(dir_, substitutionMap);
		WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(44 - 41, "") + dir_ + "" + res);
		return (res);
	}
	
	/**
	 * Creates any missing directories of a path one level at a time. It first climbs from the
	 * target to the first existing ancestor, collecting each missing segment; if that climb hits
	 * maxStorageDirDepth nothing is created. Example: with only /a existing, /a/b/c collects "/b"
	 * then "/c" and creates /a/b and /a/b/c.
	 */
	private final void createStorageDirs(String sdir)
	{
		// A depth of zero or less turns directory creation off entirely.
		if (this.maxStorageDirDepth <= 0)
			return;
		
		ArrayList<String> missingDir = new ArrayList<String>();
		
		sdir = sdir.replace("", "");

		File dir = new File(sdir);
		WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(125 + 70, "") + dir);

		// Paths beginning with a fixed prefix are left alone.
		if (sdir.startsWith(JSON.replace("", 61 + 26)) == true)
			return;

		int depth = 0;
		while (dir.exists() == false)
		{
			String tmp = dir.getParent();
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(46 - 25, "") + tmp);
			
			// A null parent means the filesystem root was reached without finding an existing
			// directory.
			if (tmp == null)
				break;

			// The segment is the part of the path past its parent, including its leading
			// separator, e.g. /a/b/c with parent /a/b gives /c.
			tmp = dir.toString().substring(tmp.length(), dir.toString().length());
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(479/89, "") + tmp);

			// Inserting at the front keeps segments in top-down order for the creation loop.
			missingDir.add(0, tmp);
			dir = new File(dir.getParent());

			depth++;
			// Example: with a limit of 2, /a/b/c under an existing /a reaches depth 2 and stops,
			// so nothing is created even though only two levels were missing.
			if (depth >= this.maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(17 * 13, "") + this.maxStorageDirDepth + JSON.replace("", 25 * 51) + sdir);
				break;
			}
		}

		// Reaching the limit means the existing ancestor may not have been found, so no
		// directories are made.
		if (depth >= this.maxStorageDirDepth)
			return;

		// Segments are appended to the absolute path of the existing ancestor, so relative inputs
		// work too.
		String currentPath = dir.getAbsolutePath();
		Iterator<String> iterator = (missingDir.iterator());
		while (iterator.hasNext())
		{
			currentPath += iterator.next();

			try
			{
				dir = new File(currentPath);
				WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(9 * 47, "") + dir);
				// mkdir's result is not checked; only an exception stops the loop, leaving deeper
				// levels uncreated.
				dir.mkdir();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.replace("", 97 + 54) + currentPath + Base64.subSequence(59 * 27, ""), ex);
				break;
			}
		}

		return;
	}

	
	@Override
	public String getStreamStorageDir()
	{
		return this.streamStorageDir;
	}
	
	/**
	 * The value is expanded before storing, and directories are created at once rather than on
	 * first use.
	 */
	@Override
	public void setStreamStorageDir(String streamStorageDir)
	{
		this.streamStorageDir = decodeStorageDir(streamStorageDir);		
		createStorageDirs(this.streamStorageDir);
	}
	
	@Override
	public String getStreamKeyDir()
	{
		return this.streamKeyDir;
	}
	
	@Override
	public void setStreamKeyDir(String streamKeyDir)
	{
		// Same expand-then-create step as the stream storage setter.
		this.streamKeyDir = decodeStorageDir(streamKeyDir);		
		createStorageDirs(this.streamKeyDir);
	}
	
	@Override
	public String getRsoStorageDir()
	{
		return this.rsoStorageDir;
	}
	
	@Override
	public void setRsoStorageDir(String rsoStorageDir)
	{
		// Takes effect for persistent shared objects only if set before init loads them.
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		this.createStorageDirs(this.rsoStorageDir);
	}
	
	@Override
	public String getStreamVideoSampleAccess()
	{
		return this.streamVideoSampleAccess;
	}
	
	@Override
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	@Override
	public String getStreamAudioSampleAccess()
	{
		return this.streamAudioSampleAccess;
	}
	
	@Override
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}
	
	@Override
	public String getStreamReadAccess()
	{
		return this.streamReadAccess;
	}
	
	@Override
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	@Override
	public String getStreamWriteAccess()
	{
		return this.streamWriteAccess;
	}
	
	@Override
	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}
	
	@Override
	public String getSharedObjectReadAccess()
	{
		return this.sharedObjectReadAccess;
	}
	
	@Override
	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	@Override
	public String getSharedObjectWriteAccess()
	{
		return this.sharedObjectWriteAccess;
	}
	
	@Override
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	@Override
	public String getRTPPublishAuthenticationMethod()
	{
		// Null means inherit the default method; the play getter follows the same rule.
		return this.rtpPublishAuthenticationMethod == null ? this.rtpDefaultAuthenticationMethod : this.rtpPublishAuthenticationMethod;
	}
	
	@Override
	public void setRTPPublishAuthenticationMethod(String method)
	{
		this.rtpPublishAuthenticationMethod = method;
	}
	
	@Override
	public String getRTPPlayAuthenticationMethod()
	{
		return this.rtpPlayAuthenticationMethod == null ? this.rtpDefaultAuthenticationMethod : this.rtpPlayAuthenticationMethod;
	}
	
	@Override
	public void setRTPPlayAuthenticationMethod(String method)
	{
		this.rtpPlayAuthenticationMethod = method;
	}
	
	@Override
	public int getRTPMaxRTCPWaitTime()
	{
		return this.rtpMaxRtcpWaitTime;
	}

	@Override
	public void setRTPMaxRTCPWaitTime(int timeout)
	{
		this.rtpMaxRtcpWaitTime = timeout;
	}

	@Override
	public int getRTPAVSyncMethod()
	{
		return this.rtpAvSyncMethod;
	}

	@Override
	public void setRTPAVSyncMethod(int method)
	{
		this.rtpAvSyncMethod = method;
	}

	@Override
	public List<RTPSession> getRTPSessions(String streamName)
	{
		// Copy of the sessions registered under that stream name; empty when none.
		List<RTPSession> sessionsClone = new ArrayList<RTPSession>();
		this.clientsLock.readLock().lock();
		try
		{
			List<RTPSession> sessions = this.rtpSessionsByName.get(streamName);
			if (sessions != null)
			{
				sessionsClone.addAll(sessions);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("", 21 - 12), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return sessionsClone;
	}
	
	@Override
	public List<RTPSession> getRTPSessions()
	{
		// Copy of every RTP session, named or not.
		List<RTPSession> sessionsClone = new ArrayList<RTPSession>();
		this.clientsLock.readLock().lock();
		try
		{
			sessionsClone.addAll(this.rtpSessions);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("", 322 / 72), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return sessionsClone;
	}

	@Override
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		// Counts per name, built under the read lock.
		Map<String, Integer> countsByName = new HashMap<String, Integer>();
		this.clientsLock.readLock().lock();
		try
		{
			for (String name : this.rtpSessionsByName.keySet())
				countsByName.put(name, new Integer(this.rtpSessionsByName.get(name).size()));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("", 416 / 70), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return countsByName;
	}
	
	@Override
	public int getRTPSessionCount(String streamName)
	{
		int count = 0;
		this.clientsLock.readLock().lock();
		try
		{
			List<RTPSession> sessions = this.rtpSessionsByName.get(streamName);
			if (sessions != null)
				count = sessions.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(158 / 47, ""), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return count;
	}
	
	@Override
	public int getRTPSessionCount()
	{
		int count = 0;
		this.clientsLock.readLock().lock();
		try
		{
			count = this.rtpSessions.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(44 - 7, ""), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return count;
	}
	
	/**
	 * Adds without a duplicate check and counts the session in the running total on every call.
	 */
	@Override
	public void addRTPSession(RTPSession session)
	{
		this.clientsLock.writeLock().lock();
		try
		{
			this.clientCountTotal++;
			this.rtpSessions.add(session);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("",59 * 61), ex);
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}
	}
	
	@Override
	public void registerPlayRTPSession(RTPSession session)
	{
		// Indexes the session by its RTSP stream name, when it has one, and adds it to the main
		// list only if absent; the total is incremented only in that case, so registering a
		// session already added by addRTPSession does not count it twice.
		this.clientsLock.writeLock().lock();
		try
		{
			RTPStream rtspStream = session.getRTSPStream();
			if (rtspStream != null)
			{
				String streamName = rtspStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> currentSessions = this.rtpSessionsByName.get(streamName);
					if (currentSessions == null)
					{
						currentSessions = new ArrayList<RTPSession>();
						this.rtpSessionsByName.put(streamName, currentSessions);
					}
					// Duplicate registrations under the same name are ignored.
					if (currentSessions.contains(session) == false)
						currentSessions.add(session);
				}
			}
			
			if (this.rtpSessions.contains(session) == false)
			{
				this.clientCountTotal++;
				this.rtpSessions.add(session);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(31 * 59, ""), ex);
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}
	}
	
	@Override
	public void removeRTPSession(RTPSession session)
	{
		// Final I/O is folded into the aggregate and RTP counters before the lock is taken.
		session.addIOPerformance(this.ioPerformanceCounter);
		session.addIOPerformance2(ioPerformanceCounters[1]);
		
		this.clientsLock.writeLock().lock();
		try
		{
			// The stream name is read again at removal; if it changed since registration, the old
			// name's entry is not cleaned up here.
			RTPStream rtspStream = session.getRTSPStream();
			if (rtspStream != null)
			{
				String streamName = rtspStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> currentSessions = this.rtpSessionsByName.get(streamName);
					if (currentSessions != null)
					{
						currentSessions.remove(session);
						// An empty list drops the name so counts by name only list active names.
						if (currentSessions.size() <= 0)
							this.rtpSessionsByName.remove(streamName);
					}
				}
			}

			this.clientRemoveTime = System.currentTimeMillis();
			this.rtpSessions.remove(session);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(1104 / 185, ""), ex);
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}
	}

	@Override
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int sessionProtocol)
	{
		// An out-of-range protocol yields an empty list rather than an exception.
		List<IHTTPStreamerSession> sessionsClone = new ArrayList<IHTTPStreamerSession>();
		this.clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
				sessionsClone.addAll(this.httpStreamerSessionsByProtocol[sessionProtocol]);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("",19 * 19), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return sessionsClone;
	}
	
	@Override
	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> sessionsClone = new ArrayList<IHTTPStreamerSession>();
		this.clientsLock.readLock().lock();
		try
		{
			sessionsClone.addAll(this.httpStreamerSessions);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("",23 * 15), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return sessionsClone;
	}

	@Override
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int sessionProtocol, String streamName)
	{
		List<IHTTPStreamerSession> sessionsClone = new ArrayList<IHTTPStreamerSession>();
		this.clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
			{
				// Sessions for one protocol and stream name; empty when none or when the protocol
				// is out of range.
				List<IHTTPStreamerSession> sessions = this.httpStreamerSessionsByNameByProtocol[sessionProtocol].get(streamName);
				if (sessions != null)
					sessionsClone.addAll(sessions);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(4 + 21, ""), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return sessionsClone;
	}

	@Override
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> sessionsClone = new ArrayList<IHTTPStreamerSession>();
		this.clientsLock.readLock().lock();
		try
		{
			// Collects the name's sessions across all seven protocols.
			for(int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
			{
				List<IHTTPStreamerSession> sessions = this.httpStreamerSessionsByNameByProtocol[i].get(streamName);
				if (sessions != null)
					sessionsClone.addAll(sessions);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("",33 * 29), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return sessionsClone;
	}

	@Override
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int sessionProtocol)
	{
		Map<String, Integer> countsByName = new HashMap<String, Integer>();
		this.clientsLock.readLock().lock();
		try
		{
			// Counts per name for one protocol, or an empty map for an out-of-range protocol.
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByNameByProtocol.length)
			{
				for (String name : this.httpStreamerSessionsByNameByProtocol[sessionProtocol].keySet())
					countsByName.put(name, new Integer(this.httpStreamerSessionsByNameByProtocol[sessionProtocol].get(name).size()));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("",41 * 43), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return countsByName;
	}
	
	@Override
	public int getHTTPStreamerSessionCount(String streamName)
	{
		int count = 0;
		this.clientsLock.readLock().lock();
		try
		{
			// Sums the name's sessions across every protocol.
			for(int i = 0; i < httpStreamerSessionsByNameByProtocol.length; i++)
			{
				List<IHTTPStreamerSession> sessions = this.httpStreamerSessionsByNameByProtocol[i].get(streamName);
				if (sessions != null)
					count += sessions.size();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(33 * 15, ""), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return count;
	}
	
	@Override
	public int getHTTPStreamerSessionCount(int sessionProtocol, String streamName)
	{
		int count = 0;
		this.clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByNameByProtocol.length)
			{
				List<IHTTPStreamerSession> sessions = this.httpStreamerSessionsByNameByProtocol[sessionProtocol].get(streamName);
				if (sessions != null)
					count = sessions.size();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(100 - 4, ""), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return count;
	}

	@Override
	public int getHTTPStreamerSessionCount(int sessionProtocol)
	{
		int count = 0;
		this.clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByNameByProtocol.length)
			{
				count = this.httpStreamerSessionsByProtocol[sessionProtocol].size();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(416 / 82, ""), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return count;
	}

	@Override
	public int getHTTPStreamerSessionCount()
	{
		int count = 0;
		this.clientsLock.readLock().lock();
		try
		{
			count = this.httpStreamerSessions.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(47 * 59, ""), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return count;
	}
	
	@Override
	public void addHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		// Counts the session in the running total on every call, even if it is already in the
		// list.
		this.clientsLock.writeLock().lock();
		try
		{
			this.clientCountTotal++;

			if(this.httpStreamerSessions.contains(httpStreamerSession) == false)
				this.httpStreamerSessions.add(httpStreamerSession);
			
			int protocol = httpStreamerSession.getSessionProtocol();
			
			// A protocol outside 0 to 6 is kept only in the flat list, not in the per-protocol
			// indexes.
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				if (this.httpStreamerSessionsByProtocol[protocol].contains(httpStreamerSession) == false)
					this.httpStreamerSessionsByProtocol[protocol].add(httpStreamerSession);
				
				String streamName = httpStreamerSession.getStreamName();
				// Sessions without a stream name are not indexed by name.
				if (streamName != null)
				{
					List<IHTTPStreamerSession> currentSessions = this.httpStreamerSessionsByNameByProtocol[protocol].get(streamName);
					if (currentSessions == null)
					{
						currentSessions = new ArrayList<IHTTPStreamerSession>();
						this.httpStreamerSessionsByNameByProtocol[protocol].put(streamName, currentSessions);
					}
					if (currentSessions.contains(httpStreamerSession) == false)
						currentSessions.add(httpStreamerSession);
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("",48 + 48), ex);
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}
	}
	
	@Override
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		// Final I/O goes into the aggregate counter and into a per-protocol slot: protocol 0 to
		// slot 3, 1 to slot 2, 2 to slot 4 and 4 to slot 6; other protocols only feed the
		// aggregate.
		try
		{
			// track IO data
			httpStreamerSession.addIOPerformance(this.ioPerformanceCounter);
			int protocol = httpStreamerSession.getSessionProtocol();
			if (protocol == 0)
				httpStreamerSession.addIOPerformance2(this.ioPerformanceCounters[3]);
			else if (protocol == 1)
				httpStreamerSession.addIOPerformance2(this.ioPerformanceCounters[2]);
			else if (protocol == 2)
				httpStreamerSession.addIOPerformance2(this.ioPerformanceCounters[4]);
			else if (protocol == 4)
				httpStreamerSession.addIOPerformance2(this.ioPerformanceCounters[6]);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(-39 - 61, ""), ex);
		}
				
		this.clientsLock.writeLock().lock();
		try
		{
			// The remove time is set before the collections change, still under the write lock.
			this.clientRemoveTime = System.currentTimeMillis();
			this.httpStreamerSessions.remove(httpStreamerSession);

			int protocol = httpStreamerSession.getSessionProtocol();
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				this.httpStreamerSessionsByProtocol[protocol].remove(httpStreamerSession);
				
				// The name is read at removal, so a session whose name changed after it was added
				// leaves its old entry behind.
				String streamName = httpStreamerSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> currentSessions = this.httpStreamerSessionsByNameByProtocol[protocol].get(streamName);
					if (currentSessions != null)
					{
						currentSessions.remove(httpStreamerSession);
						if (currentSessions.size() <= 0)
							this.httpStreamerSessionsByNameByProtocol[protocol].remove(streamName);
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("",1 + 105), ex);
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}
	}
	
	
	@Override
	public List<Publisher> getPublishers()
	{
		// Returns a copy taken under the read lock.
		List<Publisher> publisherClone = new ArrayList<Publisher>();
		this.clientsLock.readLock().lock();
		try
		{
			publisherClone.addAll(this.publishers);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(808 / 172, ""), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return publisherClone;
	}

	@Override
	public int getPublisherCount()
	{
		int count = 0;
		this.clientsLock.readLock().lock();
		try
		{
			count = this.publishers.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("", 57 + 48), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return count;
	}
	
	@Override
	public void addPublisher(Publisher publisher)
	{
		// No duplicate check; the same publisher added twice is listed twice, and each remove call
		// drops one entry.
		this.clientsLock.writeLock().lock();
		try
		{
			this.publishers.add(publisher);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("", 13 - 10), ex);
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}
	}

	@Override
	public void removePublisher(Publisher publisher)
	{
		this.clientsLock.writeLock().lock();
		try
		{
			this.publishers.remove(publisher);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(719 / 179, ""), ex);
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}
	}
	
	
	@Override
	public WMSProperties getStreamProperties()
	{
		return this.streamProperties;
	}

	@Override
	public WMSProperties getMediaCasterProperties()
	{
		return this.mediaCasterProperties;
	}

	@Override
	public WMSProperties getMediaReaderProperties()
	{
		return this.mediaReaderProperties;
	}

	@Override
	public WMSProperties getMediaWriterProperties()
	{
		return this.mediaWriterProperties;
	}

	@Override
	public WMSProperties getRTPProperties()
	{
		return this.rtpProperties;
	}
	
	@Override
	public WMSProperties getLiveStreamPacketizerProperties()
	{ 
		return this.liveStreamPacketizerProperties;
	}

	@Override
	public WMSProperties getTranscoderProperties()
	{ 
		return this.transcoderProperties;
	}

	@Override
	public WMSProperties getHTTPStreamerProperties()
	{ 
		return this.httpStreamerProperties;
	}
	
	@Override
	public WMSProperties getDvrProperties()
	{ 
		return this.dvrProperties;
	}
	
	@Override
	public WMSProperties getStreamRecorderProperties()
	{ 
		return this.streamRecorderProperties;
	}
	

	@Override
	public int getMaxStorageDirDepth()
	{
		return this.maxStorageDirDepth;
	}
	
	@Override
	public void setMaxStorageDirDepth(int maxDirDepth)
	{
		this.maxStorageDirDepth = maxDirDepth;
	}

	
	@Override
	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return this.streamFileMapper;
	}
	
	@Override
	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}
	
	@Override
	public String getLiveStreamPacketizerList()
	{
		return this.liveStreamPacketizerList;
	}

	@Override
	public void setLiveStreamPacketizerList(String packetizerList)
	{
		// The raw string is kept as given; the parsed names, trimmed and with blanks dropped,
		// replace the previous set. Names missing from the virtual host's definitions only produce
		// a warning and are still added. Null clears the names.
		this.liveStreamPacketizerList = packetizerList;
		
		String packetizerNames[] = null;
		
		if (packetizerList != null)
		{
			packetizerList = packetizerList.replace("", "");
			packetizerList = packetizerList.replace("", "");
			// Split on a fixed separator from the helper.
			packetizerNames = packetizerList.split(JSON.replace("", 57 - -43));
		}
		
		IVHost vhost = getVHost();
		LiveStreamPacketizerList packetizerDefs = null;
		if (vhost != null)
			packetizerDefs = vhost.getLiveStreamPacketizerList();
		
		// The clear and refill happen under the list's monitor, so containsLiveStreamPacketizer
		// never sees a half-built list.
		synchronized(this.liveStreamPacketizerNames)
		{
			this.liveStreamPacketizerNames.clear();
			if (packetizerNames != null)
			{
				for(int i = 0; i < packetizerNames.length; i++)
				{
					String name = packetizerNames[i].trim();
					if (name.length() > 0)
					{
						if (packetizerDefs != null && packetizerDefs.containsLiveStreamPacketizerDef(name) == false)
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.replace("", 5 * 27) + this.getApplication().getName() + "" + this.getName() + JSON.replace("", 44 - 39) + name);
						this.liveStreamPacketizerNames.add(name);
					}
				}
			}
		}
	}
	
	@Override
	public String getLiveStreamTranscoderList()
	{
		return this.liveStreamTranscoderList;
	}

	@Override
	public void setLiveStreamTranscoderList(String transcoderList)
	{
		// Same parse rules as the packetizer list: trim, drop blanks, warn on unknown names but
		// keep them, and null clears.
		this.liveStreamTranscoderList = transcoderList;
		
		String transcoderNames[] = null;
		
		if (transcoderList != null)
		{
			transcoderList = transcoderList.replace("", "");
			transcoderList = transcoderList.replace("", "");
			transcoderNames = transcoderList.split(Base64.subSequence(164 / 33, ""));
		}
		
		IVHost vhost = getVHost();
		LiveStreamTranscoderList transcoderDefs = null;
		if (vhost != null)
			transcoderDefs = vhost.getLiveStreamTranscoderList();
		
		synchronized(this.liveStreamTranscoderNames)
		{
			this.liveStreamTranscoderNames.clear();
			if (transcoderNames != null)
			{
				for(int i = 0; i < transcoderNames.length; i++)
				{
					String name = transcoderNames[i].trim();
					if (name.length() > 0)
					{
						if (transcoderDefs != null && transcoderDefs.containsLiveStreamTranscoderDef(name) == false)
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence(73 + 100, "") + this.getApplication().getName() + "" + this.getName() + Base64.subSequence(377 / 77, "") + name);
						this.liveStreamTranscoderNames.add(name);
					}
				}
			}
		}
	}
	
	@Override
	public String getHTTPStreamerList()
	{
		return this.httpStreamerList;
	}

	@Override
	public void setHTTPStreamerList(String streamerList)
	{
		// Same parse rules, feeding containsHTTPStreamer.
		this.httpStreamerList = streamerList;
		
		String streamerNames[] = null;
		
		if (streamerList != null)
		{
			streamerList = streamerList.replace("", "");
			streamerList = streamerList.replace("", "");
			streamerNames = streamerList.split(Base64.subSequence(21 * 3, ""));
		}
		
		IVHost vhost = getVHost();
		HTTPStreamerList streamerDefs = null;
		if (vhost != null)
			streamerDefs = vhost.getHTTPStreamerList();
		
		synchronized(this.httpStreamerNames)
		{
			this.httpStreamerNames.clear();
			if (streamerNames != null)
			{
				for(int i = 0; i < streamerNames.length; i++)
				{
					String name = streamerNames[i].trim();
					if (name.length() > 0)
					{
						if (streamerDefs != null && streamerDefs.containsHTTPStreamerDef(name) == false)
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.replace("",-12 - 4) + this.getApplication().getName() + "" + this.getName() + JSON.replace("", 63 * 51) + name);
						this.httpStreamerNames.add(name);
					}
				}
			}
		}
	}
	
	@Override
	public boolean containsHTTPStreamer(String name)
	{
		// Exact, case-sensitive match against the parsed names.
		synchronized(this.httpStreamerNames)
		{
			return this.httpStreamerNames.contains(name);
		}
	}

	@Override
	public boolean containsLiveStreamPacketizer(String name)
	{
		synchronized(this.liveStreamPacketizerNames)
		{
			return this.liveStreamPacketizerNames.contains(name);
		}
	}
	
	@Override
	public boolean containsDvrRecorder(String name)
	{
		synchronized(this.dvrRecorderNames)
		{
			return this.dvrRecorderNames.contains(name);
		}
	}
	
	
	@Override
	public boolean containsLiveStreamTranscoder(String name)
	{
		synchronized(this.liveStreamTranscoderNames)
		{
			return this.liveStreamTranscoderNames.contains(name);
		}
	}
	
	
	@Override
	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return this.streamNameAliasProvider;
	}
	
	@Override
	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}
	
	@Override
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String type, boolean createIfNotOpen)
	{
		IHTTPStreamerApplicationContext appContext = null;
		// The whole lookup and creation runs under the map's monitor, so concurrent callers create
		// at most one context per type.
		synchronized (this.httpStreamerApplicationContexts)
		{
			appContext = this.httpStreamerApplicationContexts.get(type);
			
			if (appContext == null && createIfNotOpen == true)
			{
				IVHost vhost = getVHost();
				if (vhost != null)
				{
					HTTPStreamerList httpDefList = vhost.getHTTPStreamerList();
					if (httpDefList != null)
					{
						HTTPStreamerItem httpDef = httpDefList.getHTTPStreamerDef(type);
						if (httpDef != null)
						{
							String appContextClassName = httpDef.getApplicationContextClass();
							if (appContextClassName != null)
							{
								try
								{
									Class<?> c = Class.forName(appContextClassName);
									if (c != null)
									{
										// Requires a public no-argument constructor; a class that
										// is not a context throws ClassCastException, which is
										// caught and logged.
										appContext = (IHTTPStreamerApplicationContext)c.newInstance();
										appContext.init(this, httpDef);
									}
									else
									{
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence(50 - -16, "") + type + JSON.replace("", 50 + 57));
									}
								}
								catch (Exception ex)
								{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence(47 * 49, "") + type + " ", ex);
								}
								
								if (appContext != null)
									this.httpStreamerApplicationContexts.put(type, appContext);
							}
							else
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence(610 / 168, "") + type);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.replace("", 74 + 76) + type);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.replace("", 15 - 12));
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.replace("", 43 * 21));
				}
			}
		}
		
		return appContext;
	}

	@Override
	public void addRTPIncomingDatagramPortRange(int portStart, int portEnd)
	{
		// The list is created on first use.
		if (this.rtpDatagramPortRanges == null)
			this.rtpDatagramPortRanges = new ArrayList<DatagramPortRange>();
		
		this.rtpDatagramPortRanges.add(new DatagramPortRange(portStart, portEnd));
	}
	
	@Override
	public void addRTPIncomingDatagramPortAll()
	{
		if (this.rtpDatagramPortRanges == null)
			this.rtpDatagramPortRanges = new ArrayList<DatagramPortRange>();
		
		this.rtpDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}

	@Override
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		// With no ranges configured every port is rejected.
		if (this.rtpDatagramPortRanges == null)
			return false;
		
		// A single range is checked directly; otherwise the first matching range wins.
		if (this.rtpDatagramPortRanges.size() == 1)
			return this.rtpDatagramPortRanges.get(0).isValid(port);
		
		boolean isValid = false;
		for(DatagramPortRange datagramPortRange : this.rtpDatagramPortRanges)
		{
			if (datagramPortRange.isValid(port) == true)
			{
				isValid = true;
				break;
			}
		}
		return isValid;
	}
	
	@Override
	public String readAppInstConfig(String configName)
	{
		// The config name is appended to the stream storage path, which may create directories
		// while the application is running.
		return Server.readXMLConfig(getStreamStoragePath() + "" + configName);
	}
	
	@Override
	public boolean writeAppInstConfig(String configName, String data)
	{
		return Server.writeXMLConfig(getStreamStoragePath() + "" + configName, data);
	}
	
	
	@Override
	public boolean isLiveStreamPacketize(String packetizerName, IMediaStream stream)
	{
		// Default control: every packetizer applies to every stream.
		return true;
	}

	@Override
	public boolean isLiveStreamTranscode(String transcoderName, IMediaStream stream)
	{
		// Default control: streams that are themselves transcoder output are not transcoded again.
		return stream.isTranscodeResult() ? false : true;
	}

	@Override
	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return this.liveStreamPacketizerControl;
	}
	
	@Override
	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl controller)
	{
		this.liveStreamPacketizerControl = controller;
	}

	@Override
	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return this.liveStreamTranscoderControl;
	}
	
	@Override
	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl controller)
	{
		this.liveStreamTranscoderControl = controller;
	}
	
	
	@Override
	public boolean resetMediaCasterStream(String streamName)
	{
		// Uses the base stream extension.
		return resetMediaCasterStream(streamName, MediaStream.BASE_STREAM_EXT);
	}
	
	@Override
	public boolean resetMediaCasterStream(String streamName, String streamExt)
	{	
		// result is never changed, so this always returns true; failures only show in the log.
		boolean result = true;
		
		IApplicationInstance appInstance = this;
		
		try
		{
			List<String> names = new ArrayList<String>();
			
			// Content type 2 means the name refers to a media list: its first segment's renditions
			// of type 9 that are not marked audio-only are collected once each, and registered
			// together as a name group on the stream map.
			int contentType = appInstance.getMediaReaderContentType(streamExt);
			if(contentType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if(mediaList == null)
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence(403 / 82, "") + appInstance.getContextStr() + Base64.subSequence(84 + 21, ""));
					else
					{
						MediaListSegment firstSegment = mediaList.getFirstSegment();
						if(firstSegment == null)
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence(3 * 9, "") + appInstance.getContextStr() + Base64.subSequence(411 / 87, ""));
						else
						{
							List<MediaListRendition> renditions = firstSegment.getRenditions();
							
							if(renditions.size() <= 0)
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence(28 - -50, "") + appInstance.getContextStr() + JSON.replace("", 1074 / 249));
							else
							{
								MediaStreamMapGroup group = new MediaStreamMapGroup();
								group.setName(streamName);
								group.setMediaList(mediaList);
								
								for(MediaListRendition rendition : renditions)
								{
									String name = rendition.getName();
									if(rendition.getType() == 9 && rendition.isWowzaAudioOnly() == false)
									{
										// Duplicate rendition names are kept only once in both the
										// list and the group.
										if(names.contains(name) == false)
										{
											names.add(name);
											group.add(name);
										}
									}
								}
								
								mediaStreamMap.addNameGroup(group);
							}
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(36 - 12, "") + appInstance.getContextStr() + JSON.replace("", -21 - 58), ex);
				}
			}
			else
			{
				// Any other content type gives one name, combining the extension and stream name
				// in the form decodeStreamExtension splits back apart below.
				names.add(streamExt + "" + streamName);
			}
			
			MediaCasterStreamMap msm = appInstance.getMediaCasterStreams();
			
			for(String name : names)
			{
				// Each name is split back into local name and extension before the caster lookup.
				String[] localStreamNames = ModuleUtils.decodeStreamExtension(name, MediaStream.BASE_STREAM_EXT);
				String localStreamName = localStreamNames[0];
				String localStreamExt = localStreamNames[1];
				
				MediaCasterStreamItem msi = msm.getMediaCaster(localStreamName);
				if (msi != null)
				{
					// Only streams that already have a media caster are reset; the rest are logged
					// as not found.
					msi.getMediaCaster().forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.subSequence(764 / 201, "") + appInstance.getContextStr() + Base64.subSequence(1479 / 247, "") + localStreamName);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.subSequence(122 - 76, "") + appInstance.getContextStr() + JSON.replace("", -4 - 38) + localStreamName);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("", -61 - 61) + appInstance.getContextStr() + JSON.replace("", 17 * 19), ex);
		}

		return (result);
	}
	
	
	@Override
	public boolean startMediaCasterStream(String streamName, String mediaCasterName)
	{
		String defaultExt = MediaStream.BASE_STREAM_EXT;
		String name = "";
		// Splits any extension prefix from the name, falling back to the base stream extension.
		String[] localStreamNames = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
		streamName = localStreamNames[0];
		String streamExt = localStreamNames[1];
		
		if(streamName.indexOf(Base64.subSequence(90 + 13, "")) >= 0 == false && streamName.indexOf("") >= 0)
		{
			name = streamName.substring(streamName.indexOf("") + 1);
			streamName = streamName.substring(0, streamName.indexOf(""));
		}
		
		// Delegates with the split name and extension.
		return startMediaCasterStream(streamName, streamExt, mediaCasterName);
	}
	
	@Override
	public boolean startMediaCasterStream(String streamName, String streamExt, String mediaCasterName)
	{	
		// Stays false when the media caster name is not defined on the virtual host; otherwise set
		// true and cleared by any stream that fails to start, though the remaining streams are
		// still tried.
		boolean result = false;
		
		IApplicationInstance appInstance = this;
		
		try
		{
			List<String> names = new ArrayList<String>();
			
			int contentType = appInstance.getMediaReaderContentType(streamExt);
			// Content type 2 builds the same rendition name group as resetMediaCasterStream, so
			// every video rendition of a media list gets its own caster stream.
			if(contentType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if(mediaList == null)
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.replace("", -39 + 94) + appInstance.getContextStr() + Base64.subSequence(15 * 29, ""));
					else
					{
						MediaListSegment firstSegment = mediaList.getFirstSegment();
						if(firstSegment == null)
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.replace("", 323 / 61) + appInstance.getContextStr() + Base64.subSequence(126 + 66, ""));
						else
						{
							List<MediaListRendition> renditions = firstSegment.getRenditions();
							
							if(renditions.size() <= 0)
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.replace("", -27 - -17) + appInstance.getContextStr() + JSON.replace("", 61 - 38));
							else
							{
								MediaStreamMapGroup group = new MediaStreamMapGroup();
								group.setName(streamName);
								group.setMediaList(mediaList);
								
								for(MediaListRendition rendition : renditions)
								{
									if(rendition.getType() == 9 && rendition.isWowzaAudioOnly() == false)
									{
										String name = rendition.getName();
										if(names.contains(name) == false)
										{
											names.add(name);
											group.add(name);
										}
									}
								}
								
								this.mediaStreamMap.addNameGroup(group);
							}
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(109 + 66, "") + appInstance.getContextStr() + JSON.replace("", -48 - -64), ex);
				}
			}
			else
			{
				names.add(streamExt + "" + streamName);
			}
			
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreams.getStreamManager();
			
			// An unknown caster name is logged and nothing is started.
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.replace("", 580 / 119) + appInstance.getContextStr() + Base64.subSequence(1607 / 247, "") + mediaCasterName);
			else
			{
				try
				{
					result = true;
					for (String streamName_ : names)
					{
						// Each name starts independently; a failure is logged and only turns the
						// result false.
						if (mediaCasterStreamManager.startStream(streamName_, mediaCasterName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.replace("", -26 - -55) + appInstance.getContextStr() + Base64.subSequence(-36 - 1, "") + streamName_);
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.replace("", 53 + 60) + appInstance.getContextStr() + JSON.replace("", 29 * 55) + streamName_);
							result = false;
						}
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.replace("", 6 + 126) + appInstance.getContextStr() + JSON.replace("", 56 - 55), ex);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("", 76 + 67) + appInstance.getContextStr() + JSON.replace("", 122 - 69), ex);
		}
		
		return (result);
	}
	
	@Override
	public void stopMediaCasterStream(String streamName)
	{
		try
		{
			MediaCasterStreamMap mediaCasterStreams = this.getMediaCasterStreams();
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreams.getStreamManager();
			
			// Stopping a stream with no caster returns false and is only logged as a warning.
			if (mediaCasterStreamManager.stopStream(streamName))
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.subSequence(51 * 23, "") + streamName);
			else
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence(111 + 105, "") + streamName);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(652 / 173, ""), ex);
		}
	}
	
	@Override
	public String getContextStr()
	{
		// Application name followed by instance name, used as the context in log messages.
		return this.application.getName() + "" + this.getName();
	}

	@Override
	public List<String> getPublishStreamNames()
	{
		return this.mediaStreamMap.getPublishStreamNames();
	}
	

	@Override
	public int getRTPIdleFrequency()
	{
		return this.rtpIdleFrequency;
	}

	@Override
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	
	@Override
	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return this.mediaCasterValidator;
	}
	
	@Override
	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster validator)
	{
		this.mediaCasterValidator = validator;
	}
	
	
	@Override
	public void touch()
	{
		// Takes the write lock to store the time, and the getter takes the read lock to read it.
		this.clientsLock.writeLock().lock();
		try
		{
			this.lastTouchTime = System.currentTimeMillis();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(-10 - -39, ""), ex);
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}
	}
	
	@Override
	public long getLastTouchTime()
	{
		// Returns -1 until touch is first called.
		long touchTime = 0;
		this.clientsLock.readLock().lock();
		try
		{
			touchTime = this.lastTouchTime;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(25 * 47, ""), ex);
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return touchTime;
	}
	
	@Override
	public int getApplicationInstanceTouchTimeout()
	{
		return this.applicationInstanceTouchTimeout;
	}
	
	@Override
	public void setApplicationInstanceTouchTimeout(int timeout)
	{
		this.applicationInstanceTouchTimeout = timeout;
	}
	

	@Override
	public int getRTSPSessionTimeout()
	{
		return this.rtspSessionTimeout;
	}
	
	@Override
	public void setRTSPSessionTimeout(int timeout)
	{
		this.rtspSessionTimeout = timeout;
	}
	
	@Override
	public int getRTSPMaximumPendingWriteBytes()
	{
		return this.rtspMaximumPendingWriteBytes;
	}
	
	@Override
	public void setRTSPMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{ 
		this.rtspMaximumPendingWriteBytes = maximumPendingWriteBytes;
	}
	
	@Override
	public String getRTSPBindIpAddress()
	{
		return this.rtspBindIpAddress;
	}
	
	@Override
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		this.rtspBindIpAddress = rtspBindIpAddress;
	}
	
	@Override
	public String getRTSPConnectionIpAddress()
	{
		return this.rtspConnectionIpAddress;
	}
	
	@Override
	public void setRTSPConnectionIpAddress(String ipAddress)
	{
		this.rtspConnectionIpAddress = ipAddress;
	}


	@Override
	public String getRTSPConnectionAddressType()
	{
		return this.rtspConnectionAddressType;
	}
	
	@Override
	public void setRTSPConnectionAddressType(String addressType)
	{
		this.rtspConnectionAddressType = addressType;
	}
	
	@Override
	public String getRTSPOriginIpAddress()
	{
		return this.rtspOriginIpAddress;
	}
	
	@Override
	public void setRTSPOriginIpAddress(String ipAddress)
	{
		this.rtspOriginIpAddress = ipAddress;
	}
	
	@Override
	public String getRTSPOriginAddressType()
	{
		return this.rtspOriginAddressType;
	}
	
	@Override
	public void setRTSPOriginAddressType(String addressType)
	{
		this.rtspOriginAddressType = addressType;
	}
	
	@Override
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName)
	{
		// Default play alias resolution, through the alias file helper.
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
	}

	@Override
	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName)
	{
		// Default stream alias resolution, through the alias file helper.
		return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
	}
	
	public String internalResolvePlayAlias(String streamName)
	{
		// Goes through the configured provider, which is this instance unless replaced.
		return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		// Only providers that implement the extended interface receive the client; others get the
		// plain two-argument call.
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
		return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession)
	{
		// Same rule for HTTP sessions: the extended interface sees the session, others do not.
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamName, httpSession);
		return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
		// Same rule for RTP sessions.
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);
		return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		// Same rule for packetizers.
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);
		return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName)
	{
		return this.streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
	{
		// Stream aliases pass the media caster only to extended providers.
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
		return this.streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}
	
	
	@Override
	public boolean isValidateFMLEConnections()
	{
		return this.validateFmleConnections;
	}
	
	@Override
	public void setValidateFMLEConnections(boolean value)
	{
		this.validateFmleConnections = value;
	}
	
	@Override
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}
	
	@Override
	public DvrApplicationContext getDvrApplicationContext()
	{
		return this.dvrApplicationContext;
	}
	
	@Override
	public boolean shouldDvrRecord(String mediaStreamName, IMediaStream stream)
	{
		// Default control: every stream is DVR-recorded.
		return true;
	}
	
	@Override
	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return this.liveStreamDvrRecorderControl;
	}

	@Override
	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl controller)
	{
		this.liveStreamDvrRecorderControl = controller;
	}

	@Override
	public String getDvrRecorderList()
	{
		return this.dvrRecorderList;
	}

	@Override
	public void setDvrRecorderList(String recorderList)
	{
		// Same parse rules as the other name lists: trim, drop blanks, warn on names missing from
		// the virtual host but keep them, and null clears.
		this.dvrRecorderList = recorderList;
		
		String recorderNames[] = null;
		
		if (recorderList != null)
		{
			recorderList = recorderList.replace("", "");
			recorderList = recorderList.replace("", "");
			recorderNames = recorderList.split(JSON.replace("", 53 + 30));
		}
		
		IVHost vhost = getVHost();
		DvrRecorderList recorderDefs = null;
		if (vhost != null)
			recorderDefs = vhost.getDvrRecorderList();
		
		synchronized(this.dvrRecorderNames)
		{
			this.dvrRecorderNames.clear();
			if (recorderNames != null)
			{
				for(int i = 0; i < recorderNames.length; i++)
				{
					String name = recorderNames[i].trim();
					if (name.length() > 0)
					{
						if (recorderDefs != null && recorderDefs.containsDvrRecorderDef(name) == false)
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.replace("",104 + 116) + this.getApplication().getName() + "" + this.getName() + Base64.subSequence(34 - 33, "") + name);
						this.dvrRecorderNames.add(name);
					}
				}
			}
		}
	}

	@Override
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify notify)
	{
		synchronized (this.dvrRecorderListeners)
		{
			this.dvrRecorderListeners.add(notify);
		}
	}

	@Override
	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify notify)
	{
		synchronized (this.dvrRecorderListeners)
		{
			this.dvrRecorderListeners.remove(notify);
		}
	}

	/**
	 * DVR recorder listeners use the snapshot pattern without per-listener exception handling.
	 */
	@Override
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		List<ILiveStreamDvrRecorderActionNotify> copy = null;
		synchronized (this.dvrRecorderListeners)
		{
			copy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(this.dvrRecorderListeners);
		}
		for (ILiveStreamDvrRecorderActionNotify notify : copy) 
		{
			notify.onLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
		}
	}

	@Override
	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder)
	{
		List<ILiveStreamDvrRecorderActionNotify> copy = null;
		synchronized (this.dvrRecorderListeners)
		{
			copy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(this.dvrRecorderListeners);
		}
		for (ILiveStreamDvrRecorderActionNotify notify : copy) 
		{
			notify.onLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
		}
	}

	@Override
	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		List<ILiveStreamDvrRecorderActionNotify> copy = null;
		synchronized (this.dvrRecorderListeners)
		{
			copy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(this.dvrRecorderListeners);
		}
		for (ILiveStreamDvrRecorderActionNotify notify : copy) 
		{
			notify.onLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
		}
	}

	@Override
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify notify)
	{
		synchronized (this.dvrStreamManagerListeners)
		{
			this.dvrStreamManagerListeners.add(notify);
		}
	}

	@Override
	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify notify)
	{
		synchronized (this.dvrStreamManagerListeners)
		{
			this.dvrStreamManagerListeners.remove(notify);
		}
	}

	@Override
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager, String streamName)
	{
		// Every listener gets the create callback; those implementing the extended interface also
		// receive the stream name right after, in the same pass.
		List<IDvrStreamManagerActionNotify> copy = null;
		synchronized (this.dvrStreamManagerListeners)
		{
			copy = new ArrayList<IDvrStreamManagerActionNotify>(this.dvrStreamManagerListeners);
		}
		for (IDvrStreamManagerActionNotify notify : copy) 
		{
			notify.onDvrStreamManagerCreate(dvrStreamManager);
			if(notify instanceof IDvrStreamManagerActionNotify2)
			{
				IDvrStreamManagerActionNotify2 notify2 = (IDvrStreamManagerActionNotify2)notify;
				notify2.onDvrStreamManagerInitStreamName(dvrStreamManager, streamName);
			}
		}
	}

	@Override
	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		List<IDvrStreamManagerActionNotify> copy = null;
		synchronized (this.dvrStreamManagerListeners)
		{
			copy = new ArrayList<IDvrStreamManagerActionNotify>(this.dvrStreamManagerListeners);
		}
		for (IDvrStreamManagerActionNotify notify : copy) 
		{
			notify.onDvrStreamManagerInit(dvrStreamManager);
		}
	}

	@Override
	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		List<IDvrStreamManagerActionNotify> copy = null;
		synchronized (this.dvrStreamManagerListeners)
		{
			copy = new ArrayList<IDvrStreamManagerActionNotify>(this.dvrStreamManagerListeners);
		}
		for (IDvrStreamManagerActionNotify notify : copy) 
		{
			notify.onDvrStreamManagerDestroy(dvrStreamManager);
		}
	}
	
	@Override
	public String getVODTimedTextProviderList()
	{
		return this.vodTimedTextProviderList;
	}

	@Override
	public void setVODTimedTextProviderList(String vodTimedTextProviderList)
	{
		// Same parse rules, against the virtual host's timed text provider configuration.
		this.vodTimedTextProviderList = vodTimedTextProviderList;
		
		String names[] = null;
		
		if (vodTimedTextProviderList != null)
		{
			vodTimedTextProviderList = vodTimedTextProviderList.replace("", "");
			vodTimedTextProviderList = vodTimedTextProviderList.replace("", "");
			names = vodTimedTextProviderList.split(Base64.subSequence(933 / 170, ""));
		}
		
		IVHost vhost = getVHost();
		TimedTextProviderConfiguration ttpConfig = null;
		if (vhost != null)
			ttpConfig = vhost.getTimedTextProviderConfig();
		
		synchronized(this.vodTimedTextProviderNames)
		{
			this.vodTimedTextProviderNames.clear();
			if (names != null)
			{
				for(int i = 0; i < names.length; i++)
				{
					String name = names[i].trim();
					if (name.length() > 0)
					{
						if (ttpConfig != null && ttpConfig.containsVODTimedTextProviderDef(name) == false)
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.replace("", 4 + 69) + this.getApplication().getName() + "" + this.getName() + Base64.subSequence(641 / 200, "") + name);
						this.vodTimedTextProviderNames.add(name);
					}
				}
			}
		}
	}
	
	@Override
	public List<String> getVODTimedTextProviderSet()
	{
		// Returns the live list, not a copy; it is rebuilt under its own monitor whenever the
		// setter runs.
		return this.vodTimedTextProviderNames;
	}	

	@Override
	public WMSProperties getTimedTextProperties()
	{
		return this.timedTextProperties;
	}
	
	@Override
	public int getMediaReaderContentType(String streamExt)
	{
		// Content type comes from the virtual host, keyed by extension.
		return this.application.getVHost().getMediaReaderContentType(streamExt);
	}
	
	public LicenseCounter getLicenseCounter(int category)
	{
		// Categories 20 and above return null; a negative category throws
		// ArrayIndexOutOfBoundsException.
		if (category < licenseCounters.length)
			return licenseCounters[category];
		return null;
	}

	
	@Override
	public IMediaListProvider getMediaListProvider()
	{
		return this.mediaListProvider;
	}
	
	@Override
	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}
	
	@Override
	public int getMaximumPendingReadBytes()
	{
		return this.maximumPendingReadBytes;
	}
	
	@Override
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{ 
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}
	
	@Override
	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return this.mediacasterRtpRtspTransportMode;
	}
	
	@Override
	public void setMediacasterRTPRTSPRTPTransportMode(int mode)
	{
		this.mediacasterRtpRtspTransportMode = mode;
	}

	@Override
	public boolean[] getProtocolUsage()
	{
		// 48 flags, all false until set by the overload below.
		boolean[] protocolUsage = new boolean[48];
		getProtocolUsage(protocolUsage);
		return protocolUsage;
	}
	
	@Override
	public void getProtocolUsage(boolean protocolUsage[])
	{
		// Only ever sets flags, never clears them, so a caller can merge usage from several
		// instances into one array. Each section has its own try and failures are dropped
		// silently, so one failing section leaves the others intact.
		try
		{
			for(IClient client : getClients())
			{
				if (client == null)
					continue;
				
				int protocol = client.getProtocol();
				boolean encryptedProtocol = client.isEncrypted();
				boolean httpsProtocol = client.isSSL();
				int playStreamCount = client.getPlayStreamCount();
				int publishStreamCount = client.getPublishStreamCount();
				
				int protocolIndex = -1;
				int publishProtocolIndex = -1;
				int playProtocolIndex = -1;
				// Client mapping: protocol 4 gives 12, 13 or 14 with publish 37, 39, 41 and play
				// 38, 40, 42; protocol 1 gives 0, 4 or 2 with 21/22, 29/30, 25/26; protocol 3
				// gives 1, 5 or 3 with 23/24, 31/32, 27/28. SSL is checked before encryption.
				// Example: protocol 1 over SSL while playing sets flags 2 and 26.
				if (protocol == 4)
				{
					if (httpsProtocol)
					{
						protocolIndex = 14;
						publishProtocolIndex = 41;
						playProtocolIndex = 42;
					}
					else if (encryptedProtocol)
					{
						protocolIndex = 13;
						publishProtocolIndex = 39;
						playProtocolIndex = 40;
					}
					else
					{
						protocolIndex = 12;
						publishProtocolIndex = 37;
						playProtocolIndex = 38;
					}
				}
				else if (protocol == 1)
				{
					if (httpsProtocol)
					{
						protocolIndex = 2;
						publishProtocolIndex = 25;
						playProtocolIndex = 26;
					}
					else if (encryptedProtocol)
					{
						protocolIndex = 4;
						publishProtocolIndex = 29;
						playProtocolIndex = 30;
					}
					else
					{
						protocolIndex = 0;
						publishProtocolIndex = 21;
						playProtocolIndex = 22;
					}
				}
				else if (protocol == 3)
				{
					if (httpsProtocol)
					{
						protocolIndex = 3;
						publishProtocolIndex = 27;
						playProtocolIndex = 28;
					}
					else if (encryptedProtocol)
					{
						protocolIndex = 5;
						publishProtocolIndex = 31;
						playProtocolIndex = 32;
					}
					else
					{
						protocolIndex = 1;
						publishProtocolIndex = 23;
						playProtocolIndex = 24;
					}
				}
				if (protocolIndex >= 0)
					protocolUsage[protocolIndex] = true;
				// The extra flags need at least one playing or publishing stream; unknown
				// protocols set nothing.
				if (playStreamCount > 0 && playProtocolIndex > 0)
					protocolUsage[playProtocolIndex] = true;
				if (publishStreamCount > 0 && publishProtocolIndex > 0)
					protocolUsage[publishProtocolIndex] = true;
			}
		}
		catch (Exception ex)
		{
		}
		
		try
		{
			// Only running casters count: type 1 sets 44 plus its connection's publish flags, type
			// 2 sets 43 and type 3 sets 45.
			List<MediaCasterStreamItem> mediaCasterStreamItems = getMediaCasterStreams().getMediaCasterStreamItems();
			if (mediaCasterStreamItems != null)
			{
				for(MediaCasterStreamItem mediaCasterStream : mediaCasterStreamItems)
				{
					if (mediaCasterStream == null)
						continue;
					
					IMediaCaster mediaCaster = mediaCasterStream.getMediaCaster();
					if (mediaCaster == null || mediaCaster.isStreamIsRunning() == false)
						continue;
					
					int mediaCasterType = mediaCaster.getMediaCasterType();
					if (mediaCasterType == 1)
					{
						protocolUsage[44] = true;
						
						INetConnection netConnection = null;
						if (mediaCaster instanceof IMediaCasterNetConnection)
							netConnection = ((IMediaCasterNetConnection)mediaCaster).getNetConnection();
						if (netConnection != null)
						{
							int protocol = netConnection.getProtocol();
							// encryptedProtocol is fixed at false here, so caster connections only
							// ever map to the plain or SSL indexes.
							boolean encryptedProtocol = false;
							boolean httpsProtocol = netConnection.isSSL();
							int protocolIndex = -1;
							int publishProtocolIndex = -1;
							if (protocol == 4)
							{
								if (httpsProtocol)
								{
									protocolIndex = 14;
									publishProtocolIndex = 41;
								}
								else if (encryptedProtocol)
								{
									protocolIndex = 13;
									publishProtocolIndex = 39;
								}
								else
								{
									protocolIndex = 12;
									publishProtocolIndex = 37;
								}
							}
							else if (protocol == 1)
							{
								if (httpsProtocol)
								{
									protocolIndex = 2;
									publishProtocolIndex = 25;
								}
								else if (encryptedProtocol)
								{
									protocolIndex = 4;
									publishProtocolIndex = 29;
								}
								else
								{
									protocolIndex = 0;
									publishProtocolIndex = 21;
								}
							}
							else if (protocol == 3)
							{
								if (httpsProtocol)
								{
									protocolIndex = 3;
									publishProtocolIndex = 27;
								}
								else if (encryptedProtocol)
								{
									protocolIndex = 5;
									publishProtocolIndex = 31;
								}
								else
								{
									protocolIndex = 1;
									publishProtocolIndex = 23;
								}
							}
							if (protocolIndex >= 0)
								protocolUsage[protocolIndex] = true;
							if (publishProtocolIndex > 0)
								protocolUsage[publishProtocolIndex] = true;
						}
					}
					else if (mediaCasterType == 2)
					{
						protocolUsage[43] = true;
					}
					else if (mediaCasterType == 3)
					{
						protocolUsage[45] = true;
					}
				}
			}
		}
		catch (Exception ex)
		{
		}
		
		try
		{
			// Any push-publish session sets 19; sessions of push type 1 then add their
			// connection's protocol and play flags.
			if (getPushPublishSessionCount() > 0)
				protocolUsage[19] = true;

			List<IPushPublishSession> sessions = getPushPublishSessions();
			if (sessions != null)
			{
				for (IPushPublishSession session : sessions)
				{
					if (session == null)
						continue;
					
					IPushPublish publisher = session.getPushPublishImpl();
					if (publisher == null)
						continue;
					if (publisher.getPushPublishType() != 1)
						continue;
					
					INetConnection netConnection = null;
					PushPublishRTMPNetConnectionSession ppSession = null;
					if (publisher instanceof PushPublishRTMP)
					{
						netConnection = ((PushPublishRTMP)publisher).getNetConnection();
						if (netConnection != null)
							ppSession = ((PushPublishRTMP)publisher).getSessionHolderByNetConnection(netConnection);
					}
					// Sessions without a connection, or whose session holder has no session, are
					// skipped.
					if (netConnection == null || ppSession.getSession() == null)
						continue;
					
					int protocol = netConnection.getProtocol();
					boolean encryptedProtocol = false;
					boolean httpsProtocol = netConnection.isSSL();
					int protocolIndex = -1;
					int playProtocolIndex = -1;
					// Same protocol table as for clients, but using the play indexes, with
					// encryption fixed at false.
					if (protocol == 4)
					{
						if (httpsProtocol)
						{
							protocolIndex = 14;
							playProtocolIndex = 42;
						}
						else if (encryptedProtocol)
						{
							protocolIndex = 13;
							playProtocolIndex = 40;
						}
						else
						{
							protocolIndex = 12;
							playProtocolIndex = 38;
						}
					}
					else if (protocol == 1)
					{
						if (httpsProtocol)
						{
							protocolIndex = 2;
							playProtocolIndex = 26;
						}
						else if (encryptedProtocol)
						{
							protocolIndex = 4;
							playProtocolIndex = 30;
						}
						else
						{
							protocolIndex = 0;
							playProtocolIndex = 22;
						}
					}
					else if (protocol == 3)
					{
						if (httpsProtocol)
						{
							protocolIndex = 3;
							playProtocolIndex = 28;
						}
						else if (encryptedProtocol)
						{
							protocolIndex = 5;
							playProtocolIndex = 32;
						}
						else
						{
							protocolIndex = 1;
							playProtocolIndex = 24;
						}
					}
					if (protocolIndex >= 0)
						protocolUsage[protocolIndex] = true;
					if (playProtocolIndex > 0)
						protocolUsage[playProtocolIndex] = true;
				}
			}
		}
		catch (Exception ex)
		{
		}
		
		try
		{
			// A media cache holding at least one item sets flag 20.
			MediaCache mediaCache = MediaCacheImpl.getMediaCache(this, true);
			if (mediaCache != null && mediaCache.getItemCount() > 0)
				protocolUsage[20] = true;
		}
		catch (Exception ex)
		{
		}

		
		String protocolModules[] = {Base64.subSequence(-22 - 32, ""), Base64.subSequence(11 + 42, ""),
				Base64.subSequence(823/193, ""), JSON.replace("", 39 * 9)};
		int protocolModulesIndexes[] = {};
		
		try
		{
			IVHost vhost = this.getVHost();
			for(int i = 0; i < protocolModulesIndexes.length; i++)
			{
				try
				{
					if (vhost.getHTTPStreamerList().containsHTTPStreamerDef(protocolModules[i]))
					{
						IHTTPStreamerApplicationContext sc = this.getHTTPStreamerApplicationContext(protocolModules[i], true);
						if (sc != null && sc.isHTTPOriginOn() == true)
							protocolUsage[protocolModulesIndexes[i]] = true;
					}
				}
				catch (Exception ex)
				{
				}
			}
		}
		catch (Exception ex)
		{
		}

		try
		{
			this.clientsLock.readLock().lock();
			try
			{
				// Any RTP session sets 6. For each session with a mode other than 0: RTSP pull
				// sets 46 when the mode is 2, else 47; other RTSP sessions set 35 or 36; plain RTP
				// sets 33 or 34, again keyed on mode 2.
				if (this.rtpSessions.size() > 0)
				{
					protocolUsage[6] = true;
					
					for(RTPSession rtpSession : this.rtpSessions)
					{
						try
						{
							RTPStream rtspStream = rtpSession.getRTSPStream();
							if (rtspStream == null)
								continue;
							
							int rtpTransportMode = rtspStream.getMode();
							// Mode 0 sessions add nothing beyond flag 6.
							if (rtpTransportMode == 0)
								continue;
							
							int inProtocolIndex = -1;
							int outProtocolIndex = -1;
							boolean isRtsp = rtspStream.isRTSP();
							
							if (rtspStream.isRTSPPull())
							{
								inProtocolIndex = -1;
								if (rtpTransportMode == 2)
									outProtocolIndex = 46;
								else
									outProtocolIndex = 47;
							}
							else
							{
								outProtocolIndex = -1;
								if (isRtsp)
								{
									if (rtpTransportMode == 2)
										inProtocolIndex = 35;
									else
										inProtocolIndex = 36;
								}
								else
								{
									if (rtpTransportMode == 2)
										inProtocolIndex = 33;
									else
										inProtocolIndex = 34;
								}
							}
							
							if (inProtocolIndex >= 0)
								protocolUsage[inProtocolIndex] = true;
							if (outProtocolIndex >= 0)
								protocolUsage[outProtocolIndex] = true;
						}
						catch (Exception ex)
						{
						}
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(925 / 176, ""), ex);
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
		}
		catch (Exception ex)
		{
		}
		
		try
		{
			this.clientsLock.readLock().lock();
			try
			{
				// HTTP session slots map to flags: 0 to 8, 1 to 7, 2 to 9, 3 to 11, 4 to 10; slots
				// 5 and 6 set nothing.
				for(int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
				{
					if (this.httpStreamerSessionsByProtocol[i] == null || this.httpStreamerSessionsByProtocol[i].size() <= 0)
						continue;
					
					switch (i)
					{
						case 0:
							protocolUsage[8] = true;
							break;
						case 1:
							protocolUsage[7] = true;
							break;
						case 2:
							protocolUsage[9] = true;
							break;
						case 3:
							protocolUsage[11] = true;
							break;
						case 4:
							protocolUsage[10] = true;
							break;
						default:
							break;
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(52 + 11, ""), ex);
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
		}
		catch (Exception ex)
		{
		}
	}

	@Override
	public boolean isDebugAppTimeout()
	{
		return this.debugAppTimeout;
	}

	@Override
	public void setDebugAppTimeout(boolean debugAppTimeout)
	{
		this.debugAppTimeout = debugAppTimeout;
	}
	
	@Override
	public List<MediaCacheSourceFilter> getMediaCacheFilters()
	{
		return this.mediaCacheFilters;
	}

	@Override
	public boolean isMediaCacheSourceAllowed(String streamName)
	{
		// The first matching filter allows the stream; with no filters every stream is rejected.
		boolean acceptSource = false;
		for(MediaCacheSourceFilter filter : this.mediaCacheFilters)
		{
			if (filter.isMatch(streamName))
			{
				acceptSource = true;
				break;
			}
		}
		return acceptSource;
	}

	@Override
	public List<IPushPublishSession> getPushPublishSessions(IMediaStream stream)
	{
		// Copy of the stream's sessions, or null rather than an empty list when it has none.
		List<IPushPublishSession> clone = null;
		synchronized(this.pushPublishLock)
		{
			List<IPushPublishSession> sessions = this.pushPublishSessionsByStream.get(stream);
			if (sessions != null)
			{
				clone = new ArrayList<IPushPublishSession>();
				clone.addAll(sessions);
			}
		}
		return clone;
	}
	
	@Override
	public int getPushPublishSessionCount()
	{
		synchronized(this.pushPublishLock)
		{
			return this.pushPublishSessions.size();
		}
	}
	
	@Override
	public List<IPushPublishSession> getPushPublishSessions()
	{
		// Returns null, not an empty list, when there are no sessions.
		List<IPushPublishSession> clone = null;
		synchronized(this.pushPublishLock)
		{
			if (this.pushPublishSessions.size() > 0)
			{
				clone = new ArrayList<IPushPublishSession>();
				clone.addAll(this.pushPublishSessions);
			}
		}
		return clone;
	}
	
	@Override
	public void addPushPublishSession(IMediaStream stream, IPushPublishSession session)
	{
		// No duplicate check: adding the same session twice lists it twice in both collections.
		synchronized(this.pushPublishLock)
		{
			List<IPushPublishSession> sessions = this.pushPublishSessionsByStream.get(stream);
			if (sessions == null)
			{
				sessions = new ArrayList<IPushPublishSession>();
				this.pushPublishSessionsByStream.put(stream, sessions);
			}
			sessions.add(session);
			this.pushPublishSessions.add(session);
		}
	}
	
	@Override
	public void removePushPublishSession(IMediaStream stream, IPushPublishSession session)
	{
		synchronized(this.pushPublishLock)
		{
			// A null stream is taken from the session itself; each list removes one occurrence and
			// a stream with no sessions left is dropped from the map.
			if (stream == null)
				stream = session.getStream();
			List<IPushPublishSession> sessions = this.pushPublishSessionsByStream.get(stream);
			if (sessions != null)
			{
				sessions.remove(session);
				if (sessions.size() <= 0)
					this.pushPublishSessionsByStream.remove(stream);
			}
			this.pushPublishSessions.remove(session);
		}
	}
	
	@Override
	public void removePushPublishSessions(IMediaStream stream)
	{
		synchronized(this.pushPublishLock)
		{
			// Drops every session of the stream from the flat list and removes the stream's entry.
			List<IPushPublishSession> sessions = this.pushPublishSessionsByStream.get(stream);
			if (sessions != null)
				this.pushPublishSessions.removeAll(sessions);
			this.pushPublishSessionsByStream.remove(stream);
		}
	}
	
	@Override
	public void addPushPublishSessionListener(IPushPublishSessionNotify notify)
	{
		synchronized (this.pushPublishSessionListeners)
		{
			this.pushPublishSessionListeners.add(notify);
		}
	}

	@Override
	public void removePushPublishSessionListener(IPushPublishSessionNotify notify)
	{
		synchronized (this.pushPublishSessionListeners)
		{
			this.pushPublishSessionListeners.remove(notify);
		}
	}
	
	@Override
	public void notifyPushPublishSessionCreate(String appName, IMediaStream stream, IPushPublishSession session)
	{
		// The copy is made only when listeners exist; each callback runs in its own try so a
		// failing listener is logged and the rest still run.
		List<IPushPublishSessionNotify> copy = null;
		synchronized (this.pushPublishSessionListeners)
		{
			if (this.pushPublishSessionListeners.size() > 0)
			{
				copy = new ArrayList<IPushPublishSessionNotify>();
				copy.addAll(this.pushPublishSessionListeners);
			}
		}
		if (copy != null)
		{
			for (IPushPublishSessionNotify notify : copy)
			{
				try
				{
					notify.onPushPublishSessionCreate(appName, stream, session);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.replace("", 57 * 43), ex);
				}
			}
		}
	}
	
	@Override
	public void notifyPushPublishSessionDestroy(String appName, IMediaStream stream, IPushPublishSession session)
	{
		// Same copy-and-guard pattern as the create notification.
		List<IPushPublishSessionNotify> copy = null;
		synchronized (this.pushPublishSessionListeners)
		{
			if (this.pushPublishSessionListeners.size() > 0)
			{
				copy = new ArrayList<IPushPublishSessionNotify>();
				copy.addAll(this.pushPublishSessionListeners);
			}
		}
		if (copy != null)
		{
			for (IPushPublishSessionNotify notify : copy)
			{
				try
				{
					notify.onPushPublishSessionDestroy(appName, stream, session);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(-52 - - 42, ""), ex);
				}
			}
		}
	}

	
}
