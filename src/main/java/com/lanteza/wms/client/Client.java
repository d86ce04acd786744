/*
 * Holds the server-side state of one client connection and drives its request and response work.
 * Raw request buffers are queued under the worker's monitor, and the worker is started on the
 * vhost thread pool when needed. Replies, calls and pings are queued as response functions. Play
 * streams get per-stream groups of response AMF objects, and publish, play and registered streams
 * are closed in a fixed order when the client shuts down. The connect, reject and redirect
 * decision is kept here, along with I/O counters, ping and validation timing, logging values, and
 * reference-counted media caster subscriptions that are taken and released under the application's
 * media caster lock.
 */
package com.lanteza.wms.client;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Most scalar fields are read and written without locks. Each list shared with other threads is
 * guarded by its own monitor: the worker guards requestDataList, and playStreams, publishStreams,
 * registeredStreams and sharedObjects each lock themselves. Dedicated lock objects guard sending,
 * touching, idle and I/O-wait state.
 */
public class Client implements IClient {

	/**
	 * One entry per subscribed stream name. Each successful fcSubscribe raises refCount and
	 * appends one acquired item. Each fcUnSubscribe lowers refCount and releases the oldest item.
	 * fcUnSubscribeAll releases every item and drops all holders.
	 */
	class FCSubscribeHolder{
		String streamName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}
	
	/**
	 * Step added by incrementNextConfirmBytesReceived; thresholds run 625500, 1251000, 1876500 and
	 * so on.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Fallback returned by getValidationFrequency when neither an application instance nor a vhost
	 * is attached.
	 */
	public static final int VALIDATIONFREQUENCY = 8000;
	
	/**
	 * Fallbacks for the getMaximum... methods, used only when no application instance or vhost can
	 * supply a value.
	 */
	public static final int MAXIMUMPENDINGWRITEBYTES = 0;
	public static final int MAXIMUMPENDINGREADBYTES = 512*1024;
	public static final int MAXIMUMSETBUFFERTIME = 0;
	
	public static final int SMALLCHUNKSIZE  = 512;
	public static final int LARGECHUNKSIZE = 4*1024;

	private String flashVer = JSON.replace("", 29 * 37);
	private int responseIndex = 0;
	private int lastRequestType = 0;
	
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	private Object sendLock =  new Object();
	private boolean sendInProgress = false;

	private IVHost vhost = null;
	private boolean acceptConnectionFlag = true;
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExIsRedirect = false;
	private String acceptConnectionDescription = null;
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();
	
	private String streamType = JSON.replace("", -62 - -9);
	
	private String ip = JSON.replace("", 356 / 72);
	private long connectTime = 0L;
	private long pingRoundTripTime = 0L;
	
	/**
	 * Cached tri-state answers: 0 means not yet computed, a positive value means true, a negative
	 * value means false. Each is worked out on the first query and then reused.
	 */
	private int flashH264State = 0;
	private int flashVersion90115State = 0;
	private int flashVersion10State = 0;
	private int flashMediaLiveEncoderState = 0;
	private int liveRepeaterState = 0;
	
	private int handshake;
	private int debugDumpData=0;
	/**
	 * A partial chunk carried between reads: the copied bytes, how many bytes are still missing,
	 * and the channel id. Null data with a CID of -1 means nothing is pending (see
	 * isLeftOverData).
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;
	private int leftOverCID = -1;
	/**
	 * Request-side AMF objects, indexed by channel; the constructor pre-sizes the list with five
	 * null entries.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	private int receiveChunkSize = 128;
	private int sendChunkSize = 512;

	/**
	 * Request functions whose bodies have arrived only partly, keyed by channel id, until the rest
	 * arrives.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	/**
	 * Response AMF objects indexed by channel number. Indices 0 to 4 are fixed, and only 3 and 4
	 * are built. From index 5 on, each play stream owns a group of three: data at the base index,
	 * audio at base+1, video at base+2. The list grows in steps of three and never shrinks, so its
	 * size is always 5 + 3k.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps each play stream to the base index of its group in respAMFObjs; a stream that is not
	 * present has no group.
	 */
	private Map<IMediaStream, Integer> respAMFIndexes = new HashMap<IMediaStream, Integer>();
	
	private AMFObj reservedAMFObj = new AMFObj(5, 0);

	private byte lastHandshakeByte = 0;
	
	private IOPerformanceCounter totalIOPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter ioSnapshot = null;
	private IOPerformanceCounter ioSnapshot2 = null;
	private IOPerformanceCounter mediaIOPerformanceCounter = new IOPerformanceCounter();
	
	/**
	 * Byte count that triggers the next confirmation; callers advance it with
	 * incrementNextConfirmBytesReceived.
	 */
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	
	private IApplicationInstance appInstance = null;
	private long lastTouchTime = 0L;
	private Object touchLock = new Object();
	private boolean connected = false;
	
	/**
	 * FIFO of raw request buffers. It is guarded by synchronizing on worker, not on the list
	 * itself.
	 */
	private List<RequestData> requestDataList = null;
	private ClientWorker worker = null;
	
	private int clientId = -1; 
	private WMSProperties properties = new WMSProperties();
	private int lastStreamId = 0;
	
	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();

	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();

	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private FastPlaySettings fastPlaySettings = null;
	
	private boolean validatingConnection = false;
	private long lastValidateTime = 0L;
	private boolean shuttingDown = false;
	
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	
	private int bufferTime = 0;
	
	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null;
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	private int idleFrequency = 500;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	private ClientWriteListener writeListener = new ClientWriteListener(this);
	private long timebase = 0;
	private int waitingForIOCount = 0;
	private Object ioWaitLock = new Object();
	private long waitingSince = -1;
	private String repeaterOriginUrl = null;
	private int objectEncoding = 0;
	/**
	 * An AtomicReference lets getRTPStream and setRTPStream work from any thread without a lock.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null; 
	private long lastPingWriteId = -1;
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private int liveRepeaterCapabilities = 0;
	private Object fcSubscribeLock = new Object();
	/**
	 * Created lazily by the first successful fcSubscribe; every access holds fcSubscribeLock.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeMap = null;
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	private boolean validateFMLEConnections = true;
	private long lastReqChunkCounter = 0;
	private Object requestLock = new Object();
	/**
	 * Created lazily by getRequestPending, so it stays null until the first RTMPT request needs
	 * it.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	private long requestRTMPTSequence = 1;
	private WOWZSession wowzSession = null;
	private boolean sendCloseOnRejectConnection = true;
		
	/**
	 * Records the connect time, which later serves as the zero point for ping ids and ping
	 * timeouts. Both AMF lists get five null entries so that indices 0 to 4 exist before any get
	 * or set. Objects 3 and 4 are built with objectEncoding, which is still 0 (AMF0) because field
	 * initializers run before the constructor body.
	 */
	public Client(IVHost vhost, int clientId) {
		this.vhost = vhost;
		this.clientId = clientId;
		requestDataList = new ArrayList<RequestData>();
		worker = new ClientWorker(this);
		this.connectTime = System.currentTimeMillis();
		this.idleFrequency = vhost.getClientIdleFrequency();
		connectionHolder.setConnectionType(0);
		
		for(int i=0;i<=4;i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
	
		// These two are the only fixed response objects; callInternal sets return AMF number 4,
		// which matches the second one.
		respAMFObjs.set(3, new AMFObj(3,objectEncoding));
		respAMFObjs.set(4,new AMFObj(4,objectEncoding));
	}

	/**
	 * Moves the client to another vhost and re-reads the idle frequency from it. Timeouts and
	 * limits are fetched from the vhost on each call, so they follow the new vhost without being
	 * copied.
	 */
	@Override
	public void reparentClient(IVHost vhost)
	{
		this.vhost=vhost;
		this.idleFrequency = vhost.getClientIdleFrequency();
	}
	
	/**
	 * Stores the application instance before calling initClient, so code run there already sees
	 * getAppInstance. The cast requires the concrete ApplicationInstance type.
	 */
	@NoMBean
	public void init(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
		((ApplicationInstance)appInstance).initClient(this);
	}
	
	@Override
	public int getClientId() {
		return clientId;
	}	

	/**
	 * Stops the request worker without blocking forever. It returns at once when there is no
	 * worker, and it gives up after one forced interrupt.
	 */
	private final void stopWorker()
	{
		if (worker == null)
			return;
		
		int count = 0;
		// running and thread are read together under the worker monitor, the same monitor
		// addRequestData uses when it starts the worker.
		synchronized (worker)
		{
			boolean running = worker.isRunning();
			Thread thread = worker.getThread();
			// Running with no thread means the worker was handed to the pool but has not started
			// yet, so clearing the flag is enough.
			if (running && thread == null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(JSON.replace("", 317 / 51)+getClientId());
				worker.setRunning(false);
				return;
			}
		}

		// Otherwise the worker is polled every 100 ms. An InterruptedException is only logged, and
		// polling goes on.
		while (worker.isRunning()) 
		{
			try 
			{
				Thread.sleep(100);
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.subSequence(593 / 138, ""), e);
			}

			count++;

			// after about 10 seconds, log the worker's stack and interrupt it

			if (count > 100)
			{
				// After more than 100 polls (about 10 s), the worker thread's stack is logged
				// frame by frame and the thread is interrupted. The loop then breaks whether or
				// not the worker has stopped.
				Thread thread = worker.getThread();
				if (thread != null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.subSequence(28 - -7, "")+getClientId());

					StackTraceElement stackTrace[] = thread.getStackTrace();
					if (stackTrace != null)
					{
						for (int i = 0; i < stackTrace.length; i++) 
							WMSLoggerFactory.getLogger(Client.class).debug(Base64.subSequence(472 / 88, "")+stackTrace[i].getClassName()+""+stackTrace[i].getMethodName()+JSON.replace("", 617 / 136)+stackTrace[i].getLineNumber());
					}

					try 
					{
						thread.interrupt();
					} 
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(Client.class).error(JSON.replace("", 463 / 79), e);
					}
				}
				else
					WMSLoggerFactory.getLogger(Client.class).debug(JSON.replace("", 51 * 57)+getClientId());
				break;
			}
		}
	}
	
	/**
	 * Reads the size under the worker monitor, matching addRequestData and getNextRequestData.
	 */
	@NoMBean
	public int getRequestDataSize()
	{
		int size = 0;
		synchronized(worker)
		{
			size = requestDataList.size();
		}
		
		return size;
	}
	
	/**
	 * Appends a buffer and, if no worker is running, marks it running before handing it to the
	 * vhost thread pool. Both steps happen inside the same monitor, so several concurrent adds
	 * schedule the worker only once.
	 */
	@NoMBean
	public void addRequestData(ByteBuffer data, int recycleCount, int l2idlecount, List l2idlecounts)
	{
		synchronized(worker)
		{
			requestDataList.add(new RequestData(data, recycleCount, l2idlecount, l2idlecounts));
			if (!worker.isRunning())
			{
				ThreadPool threadPool = vhost.getThreadPool();
				worker.setRunning(true);
				threadPool.execute(worker);
			}
		}
	}
	
	/**
	 * Takes the oldest buffer first; returns null when the queue is empty.
	 */
	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData requestData = null;
		synchronized(worker)
		{
			if (requestDataList.size() > 0)
				requestData = requestDataList.remove(0);
		}
		return requestData;
	}

	/**
	 * Returns the live list, so the caller sees slots that are allocated or released later.
	 */
	@NoMBean
	public List getRespAMFObjs() {
		return respAMFObjs;
	}

	/**
	 * Returns the base index of the stream's group, or -1 when the stream has no group.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		int index = -1;
		try
		{
			Integer i = respAMFIndexes.get(stream);
			if (i != null)
				index = i.intValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.subSequence(3 * 29, ""), e);
		}
		
		return index;
	}
	
	/**
	 * The audio object sits one above the base; with a base of 5, this returns entry 6. Returns
	 * null when the stream has no group.
	 */
	@Override
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj respAMFObj = null;
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				respAMFObj = respAMFObjs.get(index+1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.replace("", 19 * 21), e);
		}
		
		return respAMFObj;
	}
	
	/**
	 * The video object sits two above the base; with a base of 5, this returns entry 7.
	 */
	@Override
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj respAMFObj = null;
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				respAMFObj = respAMFObjs.get(index+2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.replace("", 18 + 23), e);
		}
		
		return respAMFObj;
	}
	
	/**
	 * The data object sits at the base index itself; with a base of 5, this returns entry 5.
	 */
	@Override
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj respAMFObj = null;
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				respAMFObj = respAMFObjs.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.replace("", -61 - -43), e);
		}
		
		return respAMFObj;
	}
	
	@Override
	public String getFlashVer() {
		return flashVer;
	}

	@Override
	public void setFlashVer(String flashVer) {
		this.flashVer = flashVer;
	}

	@NoMBean
	public int getHandshake() {
		return handshake;
	}

	@NoMBean
	public void setHandshake(int handshake) {
		this.handshake = handshake;
	}

	@Override
	@NoMBean
	public ResponseFunctions getRespFunctions() {
		return respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions) {
		this.respFunctions = respFunctions;
	}
	
	@NoMBean
	public int getDebugDumpData() {
		return debugDumpData;
	}
	
	@NoMBean
	public void setDebugDumpData(int debugDumpData) {
		this.debugDumpData = debugDumpData;
	}
	
	@NoMBean
	public byte getLastHandshakeByte() {
		return lastHandshakeByte;
	}

	
	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte) {
		this.lastHandshakeByte = lastHandshakeByte;
	}

	@NoMBean
	public int getResponseIndex() {
		return responseIndex;
	}

	/**
	 * Post-increment: the first call returns 0 and leaves the index at 1.
	 */
	@NoMBean
	public int incResponseIndex() {
		int index = responseIndex;
		responseIndex++;
		return index;
	}

	@NoMBean
	public void resetResponseIndex() {
		responseIndex = 0;
	}

	@NoMBean
	public void setResponseIndex(int responseIndex) {
		this.responseIndex = responseIndex;
	}

	@NoMBean
	public int getLastRequestType() {
		return lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int lastRequestType) {
		this.lastRequestType = lastRequestType;
	}

	/**
	 * Clones the running totals, passes that copy together with the snapshot from the previous
	 * call to addDifference on the given counter, then keeps the copy as the new snapshot. Each
	 * call therefore works against the totals seen at the last call.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		IOPerformanceCounter updatedTotals = totalIOPerformanceCounter.clone();
		ioPerformanceCounter.addDifference(updatedTotals, ioSnapshot);
		ioSnapshot = updatedTotals;
		return totalIOPerformanceCounter;
	}

	/**
	 * Same as addIOPerformance, but it keeps its own second snapshot, so a second consumer can
	 * follow the totals without disturbing the first.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter ioPerformanceCounter)
	{
		IOPerformanceCounter updatedTotals = totalIOPerformanceCounter.clone();
		ioPerformanceCounter.addDifference(updatedTotals, ioSnapshot2);
		ioSnapshot2 = updatedTotals;
		return totalIOPerformanceCounter;
	}

	
	
	
	public long getTotalInBytes()
	{
		return totalIOPerformanceCounter.getMessagesInBytes();
	}

	@Override
	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformanceCounter;
	}
	
	@Override
	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformanceCounter;
	}
	
	@NoMBean
	public long incrementTotalInBytes(long numBytes)
	{
		return totalIOPerformanceCounter.incrementMessagesIn(numBytes);
	}
	
	@NoMBean
	public long incrementTotalOutBytes(long numBytes)
	{
		return totalIOPerformanceCounter.incrementMessagesOut(numBytes);
	}

	/**
	 * Only the media counter changes here; the total counter is changed only by the
	 * incrementTotal... methods.
	 */
	@NoMBean
	public long incrementMediaOutBytes(long numBytes, long numMessages)
	{
		return mediaIOPerformanceCounter.incrementMessagesOut(numBytes, numMessages);
	}
	
	@NoMBean
	public long incrementMediaLossBytes(long numBytes, long numMessages)
	{
		return mediaIOPerformanceCounter.incrementMessagesLoss(numBytes, numMessages);
	}
	
	@NoMBean
	public long incrementTotalLossBytes(long numBytes, long numMessages)
	{
		return totalIOPerformanceCounter.incrementMessagesLoss(numBytes, numMessages);
	}
	

	@NoMBean
	public long incrementMediaInBytes(long numBytes)
	{
		return mediaIOPerformanceCounter.incrementMessagesIn(numBytes);
	}
	
	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	/**
	 * Moves the threshold up by one step; for example, 625500 becomes 1251000.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}
	
	@Override
	@NoMBean
	public IApplicationInstance getAppInstance() 
	{
		return appInstance;
	}
	
	/**
	 * Dereferences appInstance directly, so it requires init or setAppInstance to have run.
	 */
	@Override
	@NoMBean
	public IApplication getApplication() 
	{
		return appInstance.getApplication();
	}

	
	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	/**
	 * Gives a play stream a group of three response objects. It reuses the first freed group or
	 * else grows the list by three. It returns early when the stream already has a group, so
	 * adding a stream twice keeps a single group.
	 */
	private final void allocateRespAMFSlots(IMediaStream stream)
	{
		if (respAMFIndexes.containsKey(stream))
			return;
		
		boolean hasSlot = false;
		int index;
		// Scans the group bases 5, 8, 11 and so on for a freed group. With size 8, only base 5 is
		// checked. If it is taken, the loop ends with index 8, which equals the list size.
		for(index=5; index<=respAMFObjs.size()-3; index+=3)
		{
			if (respAMFObjs.get(index) == null)
			{
				hasSlot = true;
				break;
			}
		}

		// Nothing was free, so three entries are appended. Index already equals the old size and
		// points at the first new entry. For example, a new list of size 5 grows to 8, and the
		// stream gets 5, 6 and 7.
		if (!hasSlot)
		{
			// increase required slots
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}
		
		// New objects use the current objectEncoding, so a group created after setObjectEncoding
		// matches the others.
		respAMFIndexes.put(stream, index);
		respAMFObjs.set(index,new AMFObj(index,objectEncoding));
		respAMFObjs.set(index+1,new AMFObj(index+1,objectEncoding));
		respAMFObjs.set(index+2,new AMFObj(index+2,objectEncoding));
	}

	/**
	 * Sets the group's three entries back to null so that a later allocation can reuse them. The
	 * list keeps its length.
	 */
	private final void releaseRespAMFSlots(IMediaStream stream)
	{
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
			{
				respAMFObjs.set(index, null);
				respAMFObjs.set(index+1, null);
				respAMFObjs.set(index+2, null);
			}
			
			respAMFIndexes.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.replace("", 9 * 25), e);
		}
	}

	
	@Override
	public int getPlayStreamCount() {
		int count = 0;
		synchronized(playStreams) {
			count = playStreams.size();
		}
		return count;
	}
	

	@Override
	public int getPublishStreamCount() {
		int count = 0;
		synchronized(publishStreams) {
			count = publishStreams.size();
		}
		return count;
	}
	
	/**
	 * Adds the stream and allocates its group under the playStreams monitor. removePlayStreams
	 * removes and releases under the same monitor, so the play list and the slot table change
	 * together.
	 */
	@NoMBean
	public void addPlayStreams(IMediaStream stream) {
		synchronized(playStreams) {
			playStreams.add(stream);
			allocateRespAMFSlots(stream);
		}
	}
	
	/**
	 * Every publish stream must be a MediaStream, because of the cast. The lock is held while each
	 * stream processes its direct messages.
	 */
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		synchronized(publishStreams)
		{
			if (publishStreams.size() > 0)
			{
				for (IMediaStream publishStream : publishStreams)
					((MediaStream)publishStream).processSendDirectMessages();
			}
		}
	}
	
	/**
	 * For each play stream whose player exists and whose play() returns true, queues a stream
	 * response. Streams with no player are skipped.
	 */
	@NoMBean
	public int  getPlayResponse()
	{
		int count = 0;
		
		synchronized(playStreams)
		{
			if (playStreams.size() > 0)
			{
				for (IMediaStream playStream : playStreams)
				{
					IMediaStreamPlay mediaStreamPlay = playStream.getPlayer();
					boolean res = mediaStreamPlay != null ? mediaStreamPlay.play() : false;
					if (res == true)
						respStreams.addStreamResponse(playStream);
				}
			}
		}
		
		return count;
	}

	/**
	 * Removes the first occurrence of the stream and frees its response group. Errors are logged,
	 * not thrown.
	 */
	@NoMBean
	public void removePlayStreams(IMediaStream stream) {
		try
		{
			synchronized(playStreams) {
				int index = playStreams.indexOf(stream);
				if (index >= 0)
					playStreams.remove(index);
				releaseRespAMFSlots(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.replace("", 63 * 39), e);
		}
	}	
	
	/**
	 * Returns the live list; the other methods here lock on the list itself while they use it.
	 */
	@Override
	@NoMBean
	public List getPlayStreams() {
		return playStreams;
	}
	
	@NoMBean
	public void addPublishStreams(IMediaStream stream) {
		synchronized(publishStreams) {
			publishStreams.add(stream);
		}
	}
	
	@NoMBean
	public void removePublishStreams(IMediaStream stream) {
		try
		{
			synchronized(publishStreams) {
				publishStreams.remove(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.subSequence(714 / 110, ""), e);
		}
	}	
	
	@Override
	@NoMBean
	public List getPublishStreams() {
		return publishStreams;
	}

	@NoMBean
	public ResponseStreams getRespStreams() {
		return respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams respStreams) {
		this.respStreams = respStreams;
	}

	@NoMBean
	public Map getPartialFunctions() {
		return partialFunctions;
	}

	/**
	 * Merges the given entries into the existing map instead of replacing it; keys already present
	 * are overwritten.
	 */
	@NoMBean
	public void setPartialFunctions(Map partialFunctions) {
		this.partialFunctions.putAll(partialFunctions);
	}

	@NoMBean
	public void clearPartialFunctions() {
		this.partialFunctions.clear();
	}


	@NoMBean
	public void addPartialFunction(Integer cid, RequestFunction f) {
		this.partialFunctions.put(cid, f);
		
	}
	
	/**
	 * Shuts the RTP stream down while holding its stream lock, then clears the reference so a
	 * second call does nothing.
	 */
	private final void shutdownRTPStream()
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			synchronized(rtpStream.getStreamLock())
			{
				rtpStream.shutdown(new RTPRequestStatus());
			}
			
			setRTPStream(null);
		}
	}

	/**
	 * Tears the client down in order. The worker is stopped first so that no queued request runs
	 * during teardown. Then subscriptions, the RTP stream, open streams and shared objects are
	 * released. Only after that is the application instance told, the client marked disconnected
	 * and the session detached.
	 */
	public void shutdownClientInternal()
	{
		stopWorker();
		fcUnSubscribeAll();
		shutdownRTPStream();
		removeOpenStreams();
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.subSequence(887 / 210, ""), "", 200, getClientId() + "");
		removeFromSharedObjects();
		if (appInstance != null)
			appInstance.shutdownClient(this);
		connected = false;
		respFunctions.clear();
		// The write listeners are cleared before the session reference is dropped, so the old
		// session no longer reports writes to this client.
		if (ioSession != null)
		{
			ioSession.clearWriteListeners();
		}
		ioSession = null;
	}

	/**
	 * Tears nothing down itself; it only queues a response function with an empty byte payload on
	 * the response queue.
	 */
	@Override
	public void shutdownClient()
	{
		byte buf[] = {};
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.addBytes(buf);
		getRespFunctions().add(respFunction);
	}

	/**
	 * The long is written under touchLock. The JLS allows a plain long write to be non-atomic, and
	 * getTouch reads it under the same lock.
	 */
	@Override
	@NoMBean
	public void touch() {
		synchronized(touchLock) {
			lastTouchTime = System.currentTimeMillis();
		}
	}

	@NoMBean
	public long getTouch() {
		long touch = 0L;
		synchronized(touchLock) {
			touch = lastTouchTime;
		}
		return touch;
	}

	@NoMBean
	public void setIsConnected(boolean connected) {
		this.connected = connected;
	}
	
	@Override
	public boolean isConnected() {
		return connected;
	}
	
	public void doneSendData()
	{
		synchronized(sendLock)
		{
			sendInProgress = false;
		}
	}
	
	/**
	 * Test-and-set under sendLock. Only the caller that gets true may send, until doneSendData
	 * clears the flag.
	 */
	public boolean canSendData()
	{
		boolean sendData = false;
		synchronized(sendLock)
		{
			if (sendInProgress == false)
			{
				sendInProgress = true;
				sendData = true;
			}
		}
		
		return sendData;
	}

	@NoMBean
	public byte [] getLeftOverData() {
		return leftOverData;
	}

	@NoMBean
	public int getLeftOverMissing() {
		return leftOverMissing;
	}

	@NoMBean
	public int getLeftOverCID() {
		return leftOverCID;
	}
	
	@NoMBean
	public void setLeftOverCID(int leftOverCID) {
		this.leftOverCID = leftOverCID;
	}

	/**
	 * Records a leftover with nothing missing, and leaves the current CID unchanged.
	 */
	@NoMBean
	public void setLeftOverData(byte [] leftOverData, int offset, int leftOverLength) {
		setLeftOverData(leftOverData, offset, leftOverLength, 0);
	}

	/**
	 * Copies leftOverLength bytes starting at offset into a new array. With null data, the earlier
	 * buffer is kept, but the missing count is still overwritten.
	 */
	@NoMBean
	public void setLeftOverData(byte [] leftOverData, int offset, int leftOverLength, int leftOverMissing) {
		
		if(leftOverData != null) {
			this.leftOverData = new byte[leftOverLength];
			System.arraycopy(leftOverData,offset,this.leftOverData,0,leftOverLength);
		}
		this.leftOverMissing = leftOverMissing;
	}

	@NoMBean
	public void setLeftOverData(byte [] leftOverData, int offset, int leftOverLength, int leftOverMissing, int leftOverCID) {
		
		if(leftOverData != null) {
			this.leftOverData = new byte[leftOverLength];
			System.arraycopy(leftOverData,offset,this.leftOverData,0,leftOverLength);
		}
		this.leftOverMissing = leftOverMissing;
		this.leftOverCID = leftOverCID;
	}
	
	@NoMBean
	public void clearLeftOverData() {
		leftOverData = null;
		leftOverMissing = 0;
		leftOverCID = -1;
	}

	/**
	 * True when bytes are held or when only a channel id is pending.
	 */
	@NoMBean
	public boolean isLeftOverData() {
		return leftOverData != null || leftOverCID >= 0 ;
	}

	@NoMBean
	public List getReqAMFObjs() {
		return reqAMFObjs;
	}


	public int getReceiveChunkSize() {
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize) {
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize() {
		return sendChunkSize;
	}
	
	@NoMBean
	public void setSendChunkSize(int sendChunkSize) {
		this.sendChunkSize = sendChunkSize;
	}

	@Override
	@NoMBean
	public WMSProperties getProperties() {
		return properties;
	}

	@Override
	public String getStreamType() {
		return streamType;
	}

	@Override
	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	/**
	 * Defaults to true and stays true until a reject or redirect call clears it.
	 */
	@Override
	public boolean isAcceptConnection()
	{
		return acceptConnectionFlag;
	}
	
	@Override
	@NoMBean
	public void setAcceptConnection(boolean flag)
	{
		acceptConnectionFlag = flag;
	}

	@Override
	@NoMBean
	public void acceptConnection()
	{
		acceptConnection((AMFData)null);
	}

	@Override
	@NoMBean
	public void acceptConnection(String userData)
	{
		acceptConnection(new AMFDataItem(userData));
	}
	
	/**
	 * Sets the flag and the user data only. A description or redirect object left by earlier calls
	 * is not cleared.
	 */
	@Override
	@NoMBean
	public void acceptConnection(AMFData userData)
	{
		acceptConnectionFlag = true;
		acceptConnectionObj = userData;
	}
	
	@Override
	@NoMBean
	public void rejectConnection()
	{
		rejectConnection(null,(AMFData)null);
	}

	@Override
	@NoMBean
	public void rejectConnection(String userData)
	{
		rejectConnection(null,new AMFDataItem(userData));
	}
	
	@Override
	@NoMBean
	public void rejectConnection(AMFData userData)
	{
		rejectConnection(null,userData);
	}
	
	@Override
	@NoMBean
	public void rejectConnection(String description, String userData)
	{
		rejectConnection(description,new AMFDataItem(userData));
	}
	
	/**
	 * Null arguments leave any earlier user data or description in place.
	 */
	@Override
	@NoMBean
	public void rejectConnection(String description, AMFData userData)
	{
		acceptConnectionFlag = false;
		if (userData != null) {
			acceptConnectionObj = userData;
		}
		if (description != null) {
			acceptConnectionDescription = description;
		}
	}
	
	@Override
	@NoMBean
	public void redirectConnection(String url) 
	{
		redirectConnection(url,null,(AMFData)null);
	}

	@Override
	@NoMBean
	public void redirectConnection(String url, String description) 
	{
		redirectConnection(url,description,(AMFData)null);
	}

	@Override
	@NoMBean
	public void redirectConnection(String url, String description, String userData) 
	{
		redirectConnection(url,description,new AMFDataItem(userData));
	}

	/**
	 * Marks the connection as not accepted. It adds the url and the number 302 to the extended
	 * object, creating that object on the first call. Later calls overwrite the same two entries.
	 */
	@Override
	@NoMBean
	public void redirectConnection(String url, String description, AMFData userData) 
	{
		acceptConnectionFlag = false;
		if (userData != null) {
			acceptConnectionObj = userData;
		}
		if (description != null) {
			acceptConnectionDescription = description;
		}
		
		if (acceptConnectionExObj == null)
			acceptConnectionExObj = new AMFDataObj();

		acceptConnectionExObj.put(Base64.subSequence(15 + 82, ""), new AMFDataItem(url));
		acceptConnectionExObj.put(JSON.replace("", 115 + 88), new AMFDataItem(302));
		acceptConnectionExIsRedirect = true;
	}
	
	@NoMBean
	public boolean isAcceptConnectionExIsRedirect() {
		return acceptConnectionExIsRedirect;
	}
	
	@Override
	@NoMBean
	public IVHost getVHost() {
		return vhost;
	}

	public int getLastStreamId() {
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int lastStreamId) {
		this.lastStreamId = lastStreamId;
	}
	
	/**
	 * Converts plain Java arguments with AMFUtils before queuing the call.
	 */
	@Override
	@NoMBean
	public void call(String funcName, IModuleCallResult callback, Object ... parameters)
	{
		AMFData params[] = AMFUtils.convertParams(parameters);

		callInternal(funcName,callback,params);
	}

	@Override
	public void call(String funcName) {
		callInternal(funcName, (IModuleCallResult)null, (AMFData[])null);
	}
	
	/**
	 * Queues an outgoing call on the response queue. With a callback, callResults.add supplies the
	 * id used to match the reply. Without one, the id stays 0. Source and timecode are 0, and the
	 * parameters become body items in order.
	 */
	@NoMBean
	public void callInternal(String funcName, IModuleCallResult callback, AMFData params[]) {
		
		double id = 0;
		if (callback != null) {
			id = callResults.add(callback);
		}
		
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.createDefaultMessage(funcName,id);
		
		respFunction.setRetAMFNumber(4);
		respFunction.setSrc(0);
		respFunction.setTimecode(0);

		if (params != null) {
			for(int i=0;i<params.length;i++) {
				respFunction.addBody(params[i]);
			}
		}
		
		getRespFunctions().add(respFunction);
	}

	@NoMBean
	public ClientCallResults getCallResults() {
		return callResults;
	}

	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}
	
	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}
	
	/**
	 * Closes a registered stream once. The open check and the close both happen inside the
	 * stream's monitor, so a second caller returns without doing anything. It returns early when
	 * the stream or its stream map is null.
	 */
	public void closeOpenStream(IMediaStream stream)
	{
		if (stream == null) 
			return;
		
		MediaStreamMap streams = stream.getStreams();
		if (streams == null)
			return;
		
		synchronized(stream)
		{
			if (!stream.isOpen())
				return;			

			stream.close();

			// A publishing stream first queues its pending record-stop and publish-stop status
			// messages. Each flag is cleared after its message is queued, so that message is sent
			// only once.
			if (!stream.isPlay())
			{
				ResponseFunction respFunc = null;
				AMFDataObj params = null;
				double id = getClientId();
				
				ResponseFunctions respFunctions = getRespFunctions();
				
				if (stream.isSendRecordStopLogEvent())
				{
					respFunc = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(JSON.replace("", 182 / 52), 0.0);
					respFunc.setSrc(stream.getSrc());

					params = new AMFDataObj();
					params.put(Base64.subSequence(49 * 27, ""), new AMFDataItem(Base64.subSequence(657 / 190, "")));
					params.put(JSON.replace("", 598 / 115), new AMFDataItem(JSON.replace("", 108 + 76)));
					params.put(Base64.subSequence(31 * 27, ""), new AMFDataItem(JSON.replace("", 79 + 104) + stream.getName()+""));
					params.put(JSON.replace("", -18 - 17), new AMFDataItem(id));
					
					respFunc.addBody(params);
					respFunctions.add(respFunc);

					stream.setSendRecordStopLogEvent(false);
				}
				
				if (stream.isSendPublishStopLogEvent())
				{
					respFunc = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(JSON.replace("", 3 + 124), 0.0);
					respFunc.setSrc(stream.getSrc());

					params = new AMFDataObj();
					params.put(JSON.replace("", 36 + 94), new AMFDataItem(Base64.subSequence(20 + 59, "")));
					params.put(JSON.replace("", 739 / 238), new AMFDataItem(Base64.subSequence(826 / 249, "")));
					params.put(JSON.replace("", 739 / 187), new AMFDataItem(stream.getName() + Base64.subSequence(1466 / 233, "")));
					params.put(Base64.subSequence(85 + 94, ""), new AMFDataItem(id));
					
					respFunc.addBody(params);
					respFunctions.add(respFunc);
					// Players of this stream name are told that publishing has stopped.
					streams.notifyPlayUnpublish(stream);

					stream.setSendPublishStopLogEvent(false);
				}

				stream.publish();
				stream.stopPublishing();
			}
			else
			{
				// A play stream is only removed from the application instance's by-name play
				// lookup.
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					appInstance.removePlayStreamByName(stream);
				}
			}

			if (stream.isPlay())
			{
				if (stream.isSendPlayStopLogEvent())
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.replace("", 45 * 23), "", 200, stream.getName());
					stream.setSendPlayStopLogEvent(false);
					stream.notifyActionStop();
					stream.sendPlayStop(0, stream.getName());
				}
			}
			else
			{
				// A publisher's name is cleared from the stream map, and the unpublish is logged
				// and notified, with the record and append flags passed along.
				streams.clearStreamName(stream.getName(),stream);
				if (stream.isRecord()) 
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence(1130 / 203, ""), "", 200, stream.getName());
				}

				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.replace("", 27 * 23), "", 200, stream.getName());
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
			}
		}
	}
	
	/**
	 * Closes the registered streams from a copy of the list, so the registeredStreams lock is not
	 * held during each close and removal.
	 */
	@NoMBean
	public void removeOpenStreams()
	{
		List<IMediaStream> streamsList = new ArrayList<IMediaStream>();
		synchronized(registeredStreams)
		{
			streamsList.addAll(registeredStreams);
		}
			
		for (IMediaStream stream : streamsList)
		{
			if (stream == null) 
				continue;
			
			closeOpenStream(stream);

			if (appInstance != null)
			{
				// Each stream is also removed from the application's stream map by its source id.
				// This is skipped when no application instance is set.
				appInstance.getStreams().removeStream(this,stream.getSrc());
			}
		}
	}

	/**
	 * Adds a shared object at most once.
	 */
	@NoMBean
	public void registerSharedObject(ISharedObject so)
	{
		synchronized(sharedObjects)
		{
			if (!sharedObjects.contains(so))
				sharedObjects.add(so);
		}
	}

	@NoMBean
	public void unregisterSharedObject(ISharedObject so)
	{
		synchronized(sharedObjects)
		{
			if (sharedObjects.contains(so))
				sharedObjects.remove(so);
		}
	}
	

	/**
	 * Works on a copy so the shared object list can change while each shared object removes this
	 * client.
	 */
	private final void removeFromSharedObjects()
	{
		List<ISharedObject> tmpSharedObjects = new ArrayList<ISharedObject>();
		synchronized(sharedObjects)
		{
			tmpSharedObjects.addAll(sharedObjects);
		}
			
		for (ISharedObject so : tmpSharedObjects)
		{
			so.removeClient(this);
		}
	}
	
	/**
	 * Holds the lock for the whole loop. Every registered object must be a SharedObject, or the
	 * cast fails.
	 */
	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized(sharedObjects)
		{
			for (SharedObject so : (List<SharedObject>)(List)sharedObjects)
			{
				so.getClientUpdates(this);
			}
		}
	}

	@Override
	public String getIp() {
		return ip;
	}
	
	public void setIp(String ip) {
		this.ip = ip;
	}
	
	@Override
	@NoMBean
	public FastPlaySettings getFastPlaySettings() {
		return fastPlaySettings;
	}

	@Override
	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings) {
		this.fastPlaySettings = fastPlaySettings;
	}

	@Override
	@NoMBean
	public void clearFastPlaySettings() {
		this.fastPlaySettings = null;
	}
	
	/**
	 * Stores the elapsed time in seconds; for example, 2500 ms is stored as 2.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-17 - -36, ""), new Double((double)((double)elapsedTimer.getTime() / 1000.0)));
	}
	
	/**
	 * Removes twelve global log values.
	 */
	@NoMBean
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 729 / 211));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(-37 - -53, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(12 + 87, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 11 * 25));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 52 - 41));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(32 - -42, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 53 - -16));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 657 / 188));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(16 + 35, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(127 + 103, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 55 * 33));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 7 * 7));
	}
	
	/**
	 * Fills the global log values from this client's state. The application and instance names are
	 * skipped when no application instance is set.
	 */
	@NoMBean
	public void updateLoggingValues()
	{
		if (appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-65 - -13, ""), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 15 * 17), appInstance.getName());
		}
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 23 * 17), getVHost().getName());
		
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(48 - -54, ""), getIp());
		
		// The transport label depends on protocol: one choice for 4, one for 3, and one for
		// everything else. Each choice then depends on ssl, falling back to encrypted.
		if (protocol == 4)
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(17 * 23, ""), ssl ? JSON.replace("", 2 + 93) : (encrypted ? Base64.subSequence(39 * 49, "") : Base64.subSequence(33 + 44, "")));
		else if (protocol == 3)
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(21 - -58, ""), ssl ? JSON.replace("", 48 - 57) : (encrypted ? JSON.replace("", 382 / 87) : Base64.subSequence(63 * 33, "")));
		else
			WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 45 * 15), ssl ? Base64.subSequence(27 - 23, "") : (encrypted ? JSON.replace("", -52 - 39) : Base64.subSequence(84 - 56, "")));
		// The query string is appended to the uri only when it is non-empty.
		String tmpUri = getUri();
		String tmpQueryStr = getQueryStr();
		if(tmpQueryStr.length() > 0)
			tmpUri += "" + tmpQueryStr;
		String tmpReferrer = getReferrer();
		if (tmpReferrer == null)
			tmpReferrer = "";
		tmpReferrer.replace("", Base64.subSequence(20 + 117, ""));
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", -28 - -33), tmpUri);
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 60 + 83), getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(119 + 42, ""), tmpQueryStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(47 * 59, ""), tmpReferrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(45 - -35, ""), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(102 - 42, ""), new Integer(getClientId()));
		// With no server host port, the address and port values are stored as null.
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 37 - 55), getServerHostPort() == null ? null : getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(35 * 63, ""), getServerHostPort() == null ? null : new Integer(getServerHostPort().getPort()));
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 49 - 30), new Long(totalIOPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(8 - 7, ""), new Long(totalIOPerformanceCounter.getMessagesInBytes()));
	}
	
	 /**
	  * Only threads of the vhost worker type carry a client; other threads are left alone.
	  */
	 @Override
	 @NoMBean
	 public void setThreadContext()
	 {
		 if (Thread.currentThread() instanceof VHostWorkerThread)
			 ((VHostWorkerThread)Thread.currentThread()).setClient(this);
	 }
	 
	 /**
	  * The ping id is the number of milliseconds since connect, cast to int; 5000 ms after connect
	  * gives id 5000. Beyond 2^31 - 1 ms (about 24.8 days), the cast wraps the id into negative
	  * numbers. A response function with an empty payload is queued, and the result is registered
	  * under this id.
	  */
	 @Override
	 @NoMBean
	 public int ping(IModulePingResult result)
	 {
		 long time = System.currentTimeMillis() - connectTime;
		 int pingId = (int)(time % (1L << 32) & 0xffffffffL);
		 
		 ResponseFunction respFunction = new ResponseFunction(this);
		 byte buf[] = {};
		 respFunction.addBytes(buf);
		 getRespFunctions().add(respFunction);
		 
		 pingResults.add(time, pingId, result);

		 return pingId;
	 }
	 
	 @NoMBean
	 public void handlePingResult(int pingId, boolean pong)
	 {
		 pingResults.handleResult(this, pingId, pong);
	 }
	 
	 /**
	  * Timeouts are checked only when no bytes are waiting to be written, and only with time
	  * measured from connect. A client that is stuck writing is not timed out here.
	  */
	 @NoMBean
	 public void checkPingTimeout()
	 {
		 long bytesWaiting = ioSession == null ? 0 : ioSession.getMessageBytesWaiting();
		 if (bytesWaiting == 0)
		 {
			 long now = System.currentTimeMillis() - connectTime;
			 pingResults.checkPingTimeout(this, now);
		 }
	 }
	 
	 @Override
	 public long getLastValidateTime() {
		 return lastValidateTime;
	 }
	 
	 @Override
	 public void setLastValidateTime(long lastValidateTime) {
		 this.lastValidateTime = lastValidateTime;
	 }

	 public boolean isValidatingConnection() {
		 return validatingConnection;
	 }

	 @NoMBean
	 public void setValidatingConnection(boolean validatingConnection) {
		 this.validatingConnection = validatingConnection;
	 }

	 public boolean isShutdownClient() {
		 return shuttingDown;
	 }

	 /**
	  * Setting true forces an idle pass right away through doIdle.
	  */
	 @Override
	 public void setShutdownClient(boolean shuttingDown) {
		 this.shuttingDown = shuttingDown;
		 if (shuttingDown)
			 doIdle();
	 }
	 
	 @Override
	 public long getConnectTime()
	 {
		 return connectTime;
	 }
	 
	 @Override
	 public long getPingRoundTripTime()
	 {
		 return this.pingRoundTripTime;
	 }
	 
	 public void setPingRoundTripTime(long pingRoundTripTime)
	 {
		this.pingRoundTripTime = pingRoundTripTime; 
	 }
	 
	 @NoMBean
	 public void setCallResultsStartIndex(int value)
	 {
		 callResults.setResultIndex(value);
	 }

	 @NoMBean
	 public ConnectionHolder getConnectionHolder()
	 {
		 return connectionHolder;
	 }

	 @Override
	 public String getDateStarted()
	 {
		 return elapsedTimer.getDateString();
	 }
	 
	 @Override
	 public String getTimeRunning()
	 {
		 return elapsedTimer.getTimeString();
	 }

	 @Override
	 public double getTimeRunningSeconds()
	 {
		 return elapsedTimer.getTimeSeconds();
	 }
	 
	 @Override
	 public File getStreamFile(String streamName)
	 {
		 return getStreamFile(streamName, MediaStream.BASE_STREAM_EXT, false);
	 }

	 @Override
	 public File getStreamFile(String streamName, String streamExt)
	 {
		 return getStreamFile(streamName, streamExt, false);
	 }

	 /**
	  * Builds a file path under the stream storage path and returns null if it would resolve
	  * outside that directory. It requires an application instance to be set.
	  */
	 @Override
	 public File getStreamFile(String streamName, String streamExt, boolean autoCreate)
	 {
		 streamName = streamName.replace("", "");
		 // The name is split into path parts; every part except the last is a subdirectory.
		 String subDirs[] = streamName.split(Base64.subSequence(1048 / 226, ""));
		 File storageDir = new File(getAppInstance().getStreamStoragePath() + File.separatorChar);
		 // Parent directories are created only when autoCreate is set and the name has at least
		 // one subdirectory.
		 if (autoCreate && subDirs.length > 1)
		 {
			 String subDirPath = getAppInstance().getStreamStoragePath();
			 
			 for(int i = 0; i < subDirs.length-1; i++)
			 {
				 subDirPath += File.separatorChar + subDirs[i];
				 File subDirFile = new File(subDirPath);
				 // Creation stops at the first directory that resolves outside the storage
				 // directory.
				 if (!isInsideDir(storageDir, subDirFile))
					 break;
				 if (!subDirFile.exists())
				 {
					 try {
						// A failed mkdir is ignored; the final containment check still decides
						// what is returned.
						subDirFile.mkdir();
					} catch (Exception e) {}
				 }
			 }
			 
		 }
		 
		 String streamNamePath = getAppInstance().getStreamStoragePath() + File.separatorChar + streamName + "" + streamExt;
		 File streamFile = new File(streamNamePath);
		 if (!isInsideDir(storageDir, streamFile))
			 return null;
		 return streamFile;
	 }

	 /**
	  * Compares canonical paths, so links and parent references are resolved first. A separator is
	  * appended to the base so that a base of /data/x does not accept /data/xy/file. It returns
	  * false when either path cannot be resolved.
	  */
	 private static boolean isInsideDir(File baseDir, File file)
	 {
		 try
		 {
			 String basePath = baseDir.getCanonicalPath();
			 if (!basePath.endsWith(File.separator))
				 basePath += File.separator;
			 return file.getCanonicalPath().startsWith(basePath);
		 }
		 catch (IOException e)
		 {
			 return false;
		 }
	 }
	 
	 @Override
	 public int getBufferTime() {
		 return bufferTime;
	 }

	 @Override
	 public void setBufferTime(int bufferTime) 
	 {
		 this.bufferTime = bufferTime;
	 }

	/**
	 * Returns null for a freed slot and throws for a cid past the end of the list.
	 */
	@Override
	@NoMBean
	public AMFObj getResponseAMFObj(int cid) {
		return respAMFObjs.get(cid);
	}

	@Override
	public String getQueryStr() {
		return queryStr;
	}

	public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	@Override
	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	@Override
	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	@Override
	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	@Override
	@NoMBean
	public HostPort getServerHostPort() {
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort) {
		this.serverHostPort = serverHostPort;
	}

	@Override
	public boolean isSecure() {
		return ssl || encrypted;
	}
	
	@Override
	public boolean isSSL() {
		return ssl;
	}
	
	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}
	
	public boolean isImmediateIdle() {
		synchronized(immediateIdleLock) {
			return immediateIdle;
		}
	}
	
	public void setImmediateIdle(boolean immediateIdle) {
		synchronized(immediateIdleLock) {
			this.immediateIdle = immediateIdle;
		}
	}
	
	/**
	 * Reads the flag and resets it in one locked step, so only one caller sees a given true.
	 */
	@NoMBean
	public boolean clearImmediateIdle() {
		boolean tmpImmediateIdle = false;
		synchronized(immediateIdleLock) {
			tmpImmediateIdle = immediateIdle;
			immediateIdle = false;
		}
		return tmpImmediateIdle;
	}
	
	@NoMBean
	public IoSession getIoSession() {
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession ioSession) {
		this.ioSession = ioSession;
	}

	/**
	 * Marks the client touched and fires an idle event on the current session. If the session's
	 * info reports that a handler is running, a null entry is queued on that info instead, and no
	 * idle event is fired directly. The session's idle count is raised in both cases. It does
	 * nothing without a session.
	 */
	@NoMBean
	public void doIdle() {
		// force the client into an idle state

		IoSession localIoSession = ioSession;
		if (localIoSession != null)
		{
			touch();	
			boolean checkIdle = true;
			RtmpSessionInfo lrSessionInfo = (RtmpSessionInfo)localIoSession.getAttribute(JSON.replace("", 424 / 117));
			if (lrSessionInfo != null)
			{
				synchronized(localIoSession)
				{
					if (lrSessionInfo.getInHandler() > 0)
					{
						lrSessionInfo.addMessageQueue(null);
						checkIdle = false;
					}
				}
			}
			
			if (checkIdle)
				localIoSession.getFilterChain().fireSessionIdle(localIoSession, IdleStatus.BOTH_IDLE);
			((BaseIoSession) localIoSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
			touch();
		}
	}

	@Override
	public int getIdleFrequency() {
		return idleFrequency;
	}

	@Override
	public void setIdleFrequency(int idleFrequency) {
		this.idleFrequency = idleFrequency;
	}

	@Override
	public String getSharedObjectReadAccess() {
		return this.sharedObjectReadAccess;
	}

	@Override
	public void setSharedObjectReadAccess(String sharedObjectReadAccess) {
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	@Override
	public String getSharedObjectWriteAccess() {
		return this.sharedObjectWriteAccess;
	}

	@Override
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess) {
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	@Override
	public String getStreamVideoSampleAccess() {
		return this.streamVideoSampleAccess;
	}

	@Override
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess) {
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	@Override
	public String getStreamAudioSampleAccess() {
		return this.streamAudioSampleAccess;
	}

	@Override
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess) {
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	@Override
	public String getStreamReadAccess() {
		return this.streamReadAccess;
	}

	@Override
	public void setStreamReadAccess(String streamReadAccess) {
		this.streamReadAccess = streamReadAccess;
	}

	@Override
	public String getStreamWriteAccess() {
		return this.streamWriteAccess;
	}

	@Override
	public void setStreamWriteAccess(String streamWriteAccess) {
		this.streamWriteAccess = streamWriteAccess;
	}

	@Override
	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}
	
	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String name, AMFDataObj value)
	{
		acceptConnectionAttributes.put(name, value);
	}
	
	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String name, String value)
	{
		acceptConnectionAttributes.put(name, new AMFDataItem(value));
	}
	
	public Map getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}
	
	public long getTimebase()
	{
		return this.timebase;
	}
	
	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}

	/**
	 * Any change in the count restarts the wait timer that isWaitingForIO uses.
	 */
	public void incWaitingForIOCount()
	{
		synchronized(ioWaitLock)
		{
			waitingForIOCount++;
			waitingSince = -1;
		}
	}
	
	public void decWaitingForIOCount()
	{
		synchronized (ioWaitLock)
		{
			waitingForIOCount--;
			waitingSince = -1;
		}
	}
	
	
	/**
	 * Reports whether I/O is outstanding. The first check with a non-zero count records the time.
	 * A later check more than 60000 ms after that logs a warning with the elapsed time; for
	 * example, a check at 61000 ms logs 61000. The warning is logged outside the lock.
	 */
	public boolean isWaitingForIO()
	{
		boolean waitingForIO = false;
		long checkTime = -1;
		boolean logWarning = false;

		synchronized (ioWaitLock)
		{
			if (waitingForIOCount > 0)
			{
				long now = System.currentTimeMillis();
				if (waitingSince < 0)
					waitingSince = now;
				else
				{
					if (now - waitingSince > 60000)
					{
						logWarning = true;
						checkTime = now - waitingSince;
					}
				}
			}
			
			waitingForIO = (waitingForIOCount != 0);
		}

		if (logWarning)
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence(-8 - -39, "") + clientId + JSON.replace("", 33 - -9) + checkTime);

		return waitingForIO;
	}

	/**
	 * The client's own value wins; otherwise the application instance's value is used, or null.
	 */
	@Override
	public String getRepeaterOriginUrl() {
		String localRepeaterOriginUrl = this.repeaterOriginUrl;
		if (localRepeaterOriginUrl == null && appInstance != null) {
			localRepeaterOriginUrl = appInstance.getRepeaterOriginUrl();
		}
		return localRepeaterOriginUrl;
	}

	@Override
	public void setRepeaterOriginUrl(String repeaterOriginUrl) {
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	/**
	 * The application instance is asked first, then the vhost. 12000 ms is used only when neither
	 * is set.
	 */
	@Override
	public int getPingTimeout()
	{
		int timeout = 12000;
		if (appInstance != null)
			timeout = appInstance.getPingTimeout();
		else if (vhost != null)
			timeout = vhost.getPingTimeout();

		return timeout;
	}

	public int getValidationFrequency()
	{
		int value = VALIDATIONFREQUENCY;
		if (appInstance != null)
			value = appInstance.getValidationFrequency();
		else if (vhost != null)
			value = vhost.getValidationFrequency();

		return value;
	}
	
	@Override
	public int getMaximumPendingWriteBytes()
	{
		int value = MAXIMUMPENDINGWRITEBYTES;
		if (appInstance != null)
			value = appInstance.getMaximumPendingWriteBytes();
		else if (vhost != null)
			value = vhost.getMaximumPendingWriteBytes();

		return value;
	}

	public int getMaximumPendingReadBytes()
	{
		int value = MAXIMUMPENDINGREADBYTES;
		if (appInstance != null)
			value = appInstance.getMaximumPendingReadBytes();
		else if (vhost != null)
			value = vhost.getMaximumPendingReadBytes();

		return value;
	}

	@Override
	public int getMaximumSetBufferTime()
	{
		int value = MAXIMUMSETBUFFERTIME;
		if (appInstance != null)
			value = appInstance.getMaximumSetBufferTime();
		else if (vhost != null)
			value = vhost.getMaximumSetBufferTime();

		return value;
	}
	
	/**
	 * Worked out once from referrer, so later referrer changes are not seen. referrer must be
	 * non-null on the first call.
	 */
	@Override
	public boolean isLiveRepeater()
	{
		if (liveRepeaterState == 0)
			liveRepeaterState = referrer.equals(JSON.replace("", 53 * 7)) ? 1 : -1;
		return (liveRepeaterState > 0);
	}

	/**
	 * Passes an empty required version. The loop then compares nothing, and any flash version that
	 * parses gives 0, which is stored as 1 (capable). A missing or unparsable version gives -1.
	 */
	@Override
	public boolean isFlashVersionH264Capable()
	{
		if (flashH264State == 0)
		{
			flashH264State = testFlashVersion(new int[]{});
			if (flashH264State == 0)
				flashH264State = 1;
		}
		return (flashH264State > 0);
	}
	
	@Override
	public boolean isFlashVersion90115()
	{
		if (flashVersion90115State == 0)
		{
			flashVersion90115State = testFlashVersion(new int[]{});
			if (flashVersion90115State == 0)
				flashVersion90115State = 1;
		}
		
		return (flashVersion90115State > 0);
	}

	@Override
	public boolean isFlashVersion10()
	{
		if (flashVersion10State == 0)
		{
			flashVersion10State = testFlashVersion(new int[]{});
			if (flashVersion10State == 0)
				flashVersion10State = 1;
		}
		
		return (flashVersion10State > 0);
	}

	/**
	 * A null flash version leaves the state at 0 and returns false. One specific value also
	 * returns false without caching, so it is checked again on each call.
	 */
	@Override
	public boolean isFlashMediaLiveEncoder()
	{
		if (flashMediaLiveEncoderState == 0)
		{
			String flashVer = getFlashVer();
			if (flashVer != null)
			{
				if (flashVer.equals(JSON.replace("", 33 * 51)))
					return false;
				
				flashMediaLiveEncoderState = ((flashVer.startsWith(Base64.subSequence(-27 - -46, "")) || flashVer.startsWith(Base64.subSequence(896 / 169, "")))?1:-1);
			}
		}

		return (flashMediaLiveEncoderState > 0);
	}

	/**
	 * Returns -1 when the flash version is null, blank, or has fewer than two space-separated
	 * parts. Otherwise it splits the second part and compares it with requiredVersion position by
	 * position, up to the shorter length. The first difference decides the result; parts that are
	 * all equal give 0. For example, parts 10, 0, 12 against 9, 0, 115 give 1 at the first
	 * position. A part that is not a number is skipped.
	 */
	@Override
	public int testFlashVersion(int[] requiredVersion)
	{
		int testSuccessful = -1;
		String buildversion = getFlashVer();
		
		if (buildversion != null)
		{
			buildversion = buildversion.trim();
			if (buildversion.length() > 0)
			{
				String splitFlashVerBy = " ";
				String flashParts[] = buildversion.split(splitFlashVerBy);
		
				if (flashParts.length >= 2)
				{
					String flashVerParts = flashParts[1].trim();
					if (flashVerParts.length() > 0)
					{
						String version[] = flashVerParts.split(JSON.replace("", 85 + 86));
		
						testSuccessful = 0;
						
						int v, r;
						int min = Math.min(requiredVersion.length, version.length);
						for(int i=0; i<min; i++)
						{
							try
							{
								v = Integer.parseInt(version[i]);
								r = requiredVersion[i];
								if (v < r)
								{
									testSuccessful = -1;
									break;
								}
								else if (v > r)
								{
									testSuccessful = 1;
									break;
								}
							}
							catch (Exception e) {
							}
						}
					}
				}
			}
		}
		
		return testSuccessful;
	}

	/**
	 * Any non-zero encoding counts as AMF3.
	 */
	@Override
	public boolean isObjectEncodingAMF3() {
		return objectEncoding != 0;
	}

	@Override
	public boolean isObjectEncodingAMF0() {
		return objectEncoding == 0;
	}

	/**
	 * Applies the encoding to the reserved object and to every allocated response object. Freed
	 * slots are skipped, and groups allocated later take the new value through their constructor.
	 */
	@Override
	public void setObjectEncoding(int objectEncoding) {
		this.objectEncoding = objectEncoding;
		reservedAMFObj.setObjectEncoding(objectEncoding);
		
		for(AMFObj respAMFObj : respAMFObjs)
		{
			if (respAMFObj == null)
				continue;
			
			respAMFObj.setObjectEncoding(objectEncoding);
		}
	}

	@Override
	public int getObjectEncoding() {
		return objectEncoding;
	}

	@Override
	public RTPStream getRTPStream() {
		return rtpStream.get();
	}
	
	public void setRTPStream(RTPStream rtpStream) {
		this.rtpStream.set(rtpStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn() {
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn) {
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut() {
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut) {
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}

	@Override
	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId() {
		return lastPingWriteId;
	}
	
	public void setLastPingWriteId(long lastPingWriteId) {
		this.lastPingWriteId = lastPingWriteId;
	}
	
	@NoMBean
	public AMFData getAcceptConnectionObj() {
		return acceptConnectionObj;
	}

	@Override
	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj) {
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj() {
		return acceptConnectionExObj;
	}

	@Override
	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj) {
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	public String getAcceptConnectionDescription() {
		return acceptConnectionDescription;
	}

	@Override
	public void setAcceptConnectionDescription(String acceptConnectionDescription) {
		this.acceptConnectionDescription = acceptConnectionDescription;
	}
	
	@Override
	public String getLiveStreamPacketizerList() {
		return this.liveStreamPacketizerList;
	}

	@Override
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList) {
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}
	
	@Override
	public String getLiveStreamTranscoderList() {
		return this.liveStreamTranscoderList;
	}

	@Override
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList) {
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}
	
	@Override
	public ElapsedTimer getElapsedTime() {
		return this.elapsedTimer;
	}

	@Override
	public int getLiveRepeaterCapabilities() {
		return liveRepeaterCapabilities;
	}

	@Override
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities) {
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	@Override
	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}

	/**
	 * Works out the media caster name and flag from the current stream type's definition. It falls
	 * back to a default type name when none is set. When no caster name is given, the stream
	 * definition is read first, then the application's stream properties. It requires an
	 * application instance.
	 */
	@Override
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		String streamTypeName = JSON.replace("", 81 - 28);
		String t = getStreamType();
		if (t != null)
			streamTypeName = t;
		
		boolean isMediaCaster = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if (streamDef != null)
		{
			if (mediaCasterName == null)
			{
				mediaCasterName = streamDef.getProperties().getPropertyStr(Base64.subSequence(46 - 45, ""), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(JSON.replace("", 19 * 55), mediaCasterName);
			}
			
			isMediaCaster = streamDef.getProperties().getPropertyBoolean(Base64.subSequence(714 / 234, ""), isMediaCaster);
		}
		
		fcSubscribe(streamName, mediaCasterName, isMediaCaster);
	}
	
	/**
	 * Maps the name first when isMediaCaster is set, then acquires a caster stream under the media
	 * caster write lock. A holder entry is recorded only if the acquire succeeded, so each
	 * recorded item is later released exactly once.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName, boolean isMediaCaster)
	{
		if (isMediaCaster)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);

		MediaCasterStreamItem mediaCasterStreamItem = null;
		if (mediaCasterName != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			// SYNC LOCK
			lock.writeLock().lock();
			try
			{


				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCasterDef != null)
					mediaCasterStreamItem = mediaCasterStreams.acquire(streamName, mediaCasterDef);
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.replace("", 5 + 76), e);
			}
			finally
			{
				// The unlock is in finally so that a failed lookup or acquire never leaves the
				// media caster lock held.
				lock.writeLock().unlock();
			}
		}
		
		if (mediaCasterStreamItem != null)
		{
			synchronized (fcSubscribeLock)
			{
				if (fcSubscribeMap == null)
					fcSubscribeMap = new HashMap<String, FCSubscribeHolder>();
				
				FCSubscribeHolder fcSubscribeHolder = fcSubscribeMap.get(streamName);
				if (fcSubscribeHolder == null)
				{
					fcSubscribeHolder = new FCSubscribeHolder();
					fcSubscribeHolder.streamName = streamName;
					fcSubscribeHolder.mediaCasterName = mediaCasterName;
					fcSubscribeMap.put(fcSubscribeHolder.streamName, fcSubscribeHolder);
				}
				
				// Repeated subscribes to the same name share one holder, and its refCount rises by
				// one each time.
				fcSubscribeHolder.refCount++;
				
				fcSubscribeHolder.items.add(mediaCasterStreamItem);
			}
		}
	}
	
	/**
	 * Collects and clears every holder under fcSubscribeLock, then releases all items in one pass
	 * under the media caster write lock. The two locks are never held together.
	 */
	@Override
	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> unsubscribeMediaCasterStreamItems = new ArrayList<MediaCasterStreamItem>();
		synchronized (fcSubscribeLock)
		{
			if (fcSubscribeMap != null)
			{
				for(FCSubscribeHolder fcSubscribeHolder : fcSubscribeMap.values())
				{
					unsubscribeMediaCasterStreamItems.addAll(fcSubscribeHolder.items);
					fcSubscribeHolder.items.clear();
				}
				
				fcSubscribeMap.clear();
			}
		}
		
		if (unsubscribeMediaCasterStreamItems.size() > 0)
		{
			WMSReadWriteLock lock = appInstance.getMediaCasterStreams().getLock();
			// SYNC LOCK
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem mediaCasterStreamItem : unsubscribeMediaCasterStreamItems)
					mediaCasterStreamItem.release();
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.replace("", 85 + 53), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}		
	}
	
	/**
	 * Works out the media caster flag the same way fcSubscribe does, from the current stream type,
	 * and requires an application instance.
	 */
	@Override
	public void fcUnSubscribe(String streamName)
	{
		String streamTypeName = Base64.subSequence(12 + 64, "");
		String t = getStreamType();
		if (t != null)
			streamTypeName = t;
		
		boolean isMediaCaster = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if (streamDef != null)
			isMediaCaster = streamDef.getProperties().getPropertyBoolean(JSON.replace("", 31 - 40), isMediaCaster);
		
		fcUnSubscribe(streamName, isMediaCaster);
	}
	
	/**
	 * Lowers the count and takes the oldest item under fcSubscribeLock. The release happens
	 * afterwards under the media caster write lock. An unknown name changes nothing, and the
	 * holder stays in the map even when its count reaches zero.
	 */
	public void fcUnSubscribe(String streamName, boolean isMediaCaster)
	{
		if (isMediaCaster)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		
		MediaCasterStreamItem freeMediaCasterStreamItem = null;
		synchronized (fcSubscribeLock)
		{
			if (fcSubscribeMap != null)
			{
				FCSubscribeHolder fcSubscribeHolder = fcSubscribeMap.get(streamName);
				if (fcSubscribeHolder != null)
				{
					fcSubscribeHolder.refCount--;
					if (fcSubscribeHolder.items.size() >  0)
						freeMediaCasterStreamItem = fcSubscribeHolder.items.remove(0);
				}
			}
		}		
		
		if (freeMediaCasterStreamItem != null)
		{
			WMSReadWriteLock lock = appInstance.getMediaCasterStreams().getLock();
			// SYNC LOCK
			lock.writeLock().lock();
			try
			{
				freeMediaCasterStreamItem.release();
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.subSequence(73 + 119, ""), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}		
	}

	public Map<Long, IMediaStream> getStreamCache()
	{
		return streamCache;
	}

	@Override
	public boolean isValidateFMLEConnections() {
		return validateFMLEConnections;
	}

	@Override
	public void setValidateFMLEConnections(boolean validateFMLEConnections) {
		this.validateFMLEConnections = validateFMLEConnections;
	}

	/**
	 * Pre-increment: the first call returns 1.
	 */
	public long incAndGetLastReqChunkCounter()
	{
		return ++lastReqChunkCounter;
	}

	public long getLastReqChunkCounter() {
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter) {
		this.lastReqChunkCounter = lastReqChunkCounter;
	}
	
	public Object getRequestLock() {
		return requestLock;
	}
	
	/**
	 * Creates the map on the first call and returns the same map afterwards.
	 */
	public Map<Long, RequestRTMPTHolder> getRequestPending() {
		if (requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		return requestPending;
	}

	public long getRequestRTMPTSequence() {
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestRTMPTSequence) {
		this.requestRTMPTSequence = requestRTMPTSequence;
	}

	@Override
	public WOWZSession getWowzSession()
	{
		return this.wowzSession;
	}
	
	@Override
	public void setWowzSession(WOWZSession wowzSession) {
		this.wowzSession = wowzSession;
	}

	@Override
	public boolean isSendCloseOnRejectConnection() {
		return sendCloseOnRejectConnection;
	}

	@Override
	public void setSendCloseOnRejectConnection(boolean sendCloseOnRejectConnection) {
		this.sendCloseOnRejectConnection = sendCloseOnRejectConnection;
	}
}
