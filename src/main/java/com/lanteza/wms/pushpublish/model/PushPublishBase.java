/*
 * Holds the shared configuration of a push-publish target (credentials, host and port, stream
 * names, timecode options, debug flag and map file index) together with a counter that measures
 * bytes sent. init is the entry point: it copies the profile-level and stream-level config maps
 * and feeds each copy to load. load reads known keys and hands each value to a setter that ignores
 * null, so stream-level values override profile-level ones. init then logs leftover keys when
 * debugging and registers the byte counter with a management registry.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.modeler.Registry;
import org.w3c.dom.Element;

public abstract class PushPublishBase implements IPushPublish
{

	public static final Class<PushPublishBase> CLASS = PushPublishBase.class;
	public static final String CLASSNAME = "";

	public PushPublishBase() 
	{
		// Field initializers run before this body, so properties already exists here; the version
		// string is stored under a fixed key.
		properties.put(JSON.replace("", 45 * 27), PushPublishBase.getPushPublishVersionStr());
	}
	
	/**
	 * Returned by getPushPublishType; this class only ever gives it 0.
	 */
	protected int pushPublishType = 0;
	
	/**
	 * Measures sending throughput; getBandwidth reads its out-bytes rate and init registers it
	 * with the management registry.
	 */
	protected IOPerformanceCounter sendingPerfomance = new IOPerformanceCounter();
	/**
	 * Enables stack traces for bad numbers and registry failures, and the leftover-key dumps in
	 * init.
	 */
	protected boolean pushPublishStreamDebug = false;
	protected int reconnectWaitTime = 0;
    protected WMSProperties properties = new WMSProperties();

	/*
	 * Push-Publish configuration data
	 */
	
	private boolean adaptiveStreaming = false;
	protected String userName = null;
	protected String password = null;
	protected IApplicationInstance appInstance = null;
	protected String srcStreamName = null;
	protected IMediaStream srcStream = null;
	protected String dstStreamName = null;
	protected String hostname = null;
	protected InetAddress inetAddr = null;
	protected int port = 1935;
	protected String mImplementation = null;
	protected String mType = null;
	
	/**
	 * The initial values here are true and 0, but init resets both to false and 0 before loading
	 * config.
	 */
	protected boolean sendOriginalTimecodes = true;
	protected long originalTimecodeThreshold = 0;
	
	protected String getConfigDataOrDefault(Element configElems, String elemName, String defaultVal) {
		String ret = XMLUtils.getNodeValueByTagName(configElems, elemName);
		if (ret == null) ret = defaultVal;
		return ret;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException on null as well, so a missing element and a
	 * value like "12a" both return defaultVal.
	 */
	protected int getConfigDataOrDefault(Element configElems, String elemName, int defaultVal) {
		String valStr = XMLUtils.getNodeValueByTagName(configElems, elemName);
		try {
			return Integer.parseInt(valStr);
		}
		catch (NumberFormatException e) {
			if (pushPublishStreamDebug)
				e.printStackTrace();
		}
		return defaultVal;
	}

	/**
	 * Unlike the int variant, a present but unparsable value does not fall back: parseBoolean is
	 * true only for "true" in any case, so "yes" returns false.
	 */
	protected boolean getConfigDataOrDefault(Element configElems, String elemName, boolean defaultVal) {
		String valStr = XMLUtils.getNodeValueByTagName(configElems, elemName);
		if (valStr != null) {
			return java.lang.Boolean.parseBoolean(valStr);
		}
		return defaultVal;
	}

	public boolean isAdaptiveStreaming() {
		return adaptiveStreaming;
	}

	public void setAdaptiveStreaming(boolean adaptiveStreaming) {
		this.adaptiveStreaming = adaptiveStreaming;
	}
	
	/**
	 * Only a non-null value changes anything; when it parses as true it also forces original
	 * timecodes on with threshold 1048576. load runs this before reading the explicit timecode
	 * keys, so those keys, when present, override these values.
	 */
	private final void applyAdaptiveStreaming(String adaptiveStreaming) {
		if (adaptiveStreaming == null) return;
		this.adaptiveStreaming = java.lang.Boolean.parseBoolean(adaptiveStreaming);
		if (this.adaptiveStreaming) {
			setSendOriginalTimecodes(true);
			setOriginalTimecodeThreshold(1048576L);
		}
	}
	
	public boolean isSendOriginalTimecodes() {
		return sendOriginalTimecodes;
	}

	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes) {
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	private void setSendOriginalTimecodesFromString(String sendOriginalTimecodes) {
		if (sendOriginalTimecodes == null) return;
		this.sendOriginalTimecodes = java.lang.Boolean.parseBoolean(sendOriginalTimecodes);
	}

	public long getOriginalTimecodeThreshold() {
		return originalTimecodeThreshold;
	}

	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold) {
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}
	
	/**
	 * Parsed by getNumberFromString, so a bad string sets the threshold to 0 rather than leaving
	 * it unchanged.
	 */
	public void setOriginalTimecodeThreshold(String originalTimecodeThreshold) {
		if (originalTimecodeThreshold == null) return;
		this.originalTimecodeThreshold = getNumberFromString(originalTimecodeThreshold);
	}

	public String getUserName()
	{
		return userName;
	}
	
	public void setUserName(String userName)
	{
		if (userName == null) return;
		this.userName = userName;
	}
	
	public String getPassword()
	{
		return password;
	}

	public void setPassword(String passwd)
	{
		if (passwd == null) return;
		this.password = passwd;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
    public String getSrcStreamName()
	{
		return srcStreamName;
	}
	
	public void setSrcStreamName(String streamName)
	{
		if (streamName == null) return;
		this.srcStreamName = streamName;
	}
	
    public String getDstStreamName()
	{
		return dstStreamName;
	}

	public void setDstStreamName(String streamName)
	{
		if (streamName == null) return;
		this.dstStreamName = streamName;
	}

	/**
	 * Sets the source name, the same field as setSrcStreamName, not the destination.
	 */
	public void setStreamName(String streamName)
	{
		if (streamName == null) return;
		this.srcStreamName = streamName;
	}
	
    public String getHostname()
	{
		return hostname;
	}

	/**
	 * Same effect as setHostname; load calls this one.
	 */
	public void setHost(String hostname) 
	{
		if (hostname == null) return;
		this.hostname = hostname;
	}
	
	public void setHostname(String hostname)
	{
		if (hostname == null) return;
		this.hostname = hostname;
	}

    public void setDebugLog(boolean debugLog)
	{
    	this.pushPublishStreamDebug = debugLog;
	}

	private void setDebugLogFromString(String debugLog)
	{
		if (debugLog == null) return;
		this.pushPublishStreamDebug = java.lang.Boolean.parseBoolean(debugLog.toLowerCase(Locale.ENGLISH));
	}

    public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * Uses getNumberFromString: "0x50" gives 80 and "010" gives 8 (octal). Any unparsable value
	 * sets port to 0 instead of keeping 1935.
	 */
	public void setPort(String port)
	{
		if (port == null) return;
		this.port = getNumberFromString(port);
	}
	
	/**
	 * Starts with a prefix, the release version, a separator and the build number. A suffix
	 * follows, built from several system property values joined by separators. Two more lowercased
	 * property values are added to the suffix only when both of two checked properties are set,
	 * and a non-empty suffix gets its own leading text.
	 */
	public static String getPushPublishVersionStr()
	{
		String ret = "";
		if (ret.length() > 0) ret += Base64.subSequence(-40 - -6, "");
		ret += System.getProperty(JSON.replace("", 1016 / 209))+JSON.replace("", 268 / 42)+System.getProperty(Base64.subSequence(23 * 33, ""))+Base64.subSequence(576 / 116, "")+System.getProperty(Base64.subSequence(-34 - -58, ""));
		if (ret.length() > 0) ret += JSON.replace("", 12 - -47);
		ret += System.getProperty(JSON.replace("", 3 * 53)) + JSON.replace("", 49 * 3) + System.getProperty(Base64.subSequence(114 + 114, "")) + JSON.replace("", 15 * 49) + System.getProperty(Base64.subSequence(27 * 9, "")) + Base64.subSequence(-42 - -29, "") + System.getProperty(Base64.subSequence(231 / 39, "")) + Base64.subSequence(1172 / 175, "") + System.getProperty(Base64.subSequence(109 + 101, ""));
		if ((System.getProperty(JSON.replace("", 87 - 55)) != null) && (System.getProperty(JSON.replace("", 148 / 43)) != null))
		{
			if (ret.length() > 0) ret += Base64.subSequence(21 + 27, "");
			ret += System.getProperty(Base64.subSequence(953 / 198, "")).toLowerCase()+""+System.getProperty(JSON.replace("", 59 * 9)).toLowerCase();
		}
		if (ret.length() > 0) ret = Base64.subSequence(-65 - 3, "")+ret+"";
		ret = Base64.subSequence(7 * 23, "")+ReleaseInfo.getVersion()+Base64.subSequence(809 / 254, "")+ReleaseInfo.getBuildNumber()+ret;
		return ret;
	}
	
	/**
	 * Reads a fixed set of keys through removeMapString and passes each result to a setter that
	 * skips null, so a null result leaves that field as it was. The adaptive flag is applied
	 * before the timecode keys, so explicit timecode settings win. A non-numeric map file index
	 * makes setMapFileIndex throw NumberFormatException out of this method.
	 */
	public void load(HashMap<String, String> pushPublishConfigMap) {
		setDebugLogFromString(PushPublishUtils.removeMapString(pushPublishConfigMap,JSON.replace("", -48 - 47)));
        setHost(PushPublishUtils.removeMapString(pushPublishConfigMap,Base64.subSequence(5 * 63, "")));
		applyAdaptiveStreaming(PushPublishUtils.removeMapString(pushPublishConfigMap,JSON.replace("", -26 - 63)));
		setImplementation(PushPublishUtils.removeMapString(pushPublishConfigMap,JSON.replace("", 122 + 74)));
		setOriginalTimecodeThreshold(PushPublishUtils.removeMapString(pushPublishConfigMap,JSON.replace("", 109 + 15)));
		setPassword(PushPublishUtils.removeMapString(pushPublishConfigMap,Base64.subSequence(27 * 3, "")));
		setPort(PushPublishUtils.removeMapString(pushPublishConfigMap,JSON.replace("", 87 + 76)));
		setSendOriginalTimecodesFromString(PushPublishUtils.removeMapString(pushPublishConfigMap,Base64.subSequence(762 / 129, "")));
		setDstStreamName(PushPublishUtils.removeMapString(pushPublishConfigMap,JSON.replace("", 14 + 48)));
		setType(PushPublishUtils.removeMapString(pushPublishConfigMap,Base64.subSequence(-28 - 21, "")));
		setUserName(PushPublishUtils.removeMapString(pushPublishConfigMap,JSON.replace("", 626 / 177)));
		setMapFileIndex(PushPublishUtils.removeMapString(pushPublishConfigMap,JSON.replace("", 824 / 176)));
	}
	
	private final void setType(String type) {
		if (type == null) return;
		this.mType = type;
	}
	
	/**
	 * Integer.decode accepts a sign, "0x" or "#" hex and leading-zero octal; null, empty or
	 * unparsable input returns 0. For example, "#1F" gives 31 and "12ab" gives 0.
	 */
	protected static int getNumberFromString(String numberString) {
		int n = 0;
		if (numberString == null || numberString.length() < 1)
			return n;
		
		try
		{
			n = Integer.decode(numberString);
		}
		catch (NumberFormatException ne)
		{
		}
		
		return n;
	}

	protected int mapFileIndex = 0;
	
	public int getMapFileIndex() {
		return mapFileIndex;
	}
	
	@Override
	public void setMapFileIndex(String mapFileIndex) {
		if (mapFileIndex == null) return;
		// Integer.parseInt, not getNumberFromString, so "0x1" is rejected here.
		this.mapFileIndex = Integer.parseInt(mapFileIndex);
	}

	public String getImplementation() {
		return mImplementation;
	}

	public void setImplementation(String implementation) {
		if (implementation == null) return;
		this.mImplementation = implementation;
	}

	public int getReconnectWaitTime() {
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime) {
		this.reconnectWaitTime = reconnectWaitTime;
	}
	
	public double getBandwidth()
	{
		return sendingPerfomance.getFileOutBytesRate();
	}

	public int getPushPublishType()
	{
		return pushPublishType;
	}

	/**
	 * Each call makes a new session bound to this object; nothing is cached.
	 */
	public IPushPublishSession createPushPublishSession()
	{
		IPushPublishSession sess = new PushPublishSessionBase();
		sess.setPushPublishImpl(this);
		return sess;
	}

	public IMediaStream getSrcStream() {
		return srcStream;
	}

	public void setSrcStream(IMediaStream stream) {
		this.srcStream = stream;
	}

	public void init(IApplicationInstance appInstance, String streamName, IMediaStream stream,
			HashMap<String, String> pushPublishConfigMap, HashMap<String, String> streamMap, boolean debugLog)
	{
		setAppInstance(appInstance);

		// Work on a copy so the caller's map keeps its keys. The two resets set the timecode
		// defaults that config may then override.
		HashMap<String, String> map1 = new HashMap<String, String>(pushPublishConfigMap);
		setSendOriginalTimecodes(false);
		setOriginalTimecodeThreshold(0);
		load(map1);

		// The argument can only turn debug on; a true debug key read by load is kept.
		if (debugLog)
        	pushPublishStreamDebug = true;

		// Drops two more keys from the copy before the debug dump, so they are not listed as
		// leftovers.
		PushPublishUtils.removeMapString(map1, JSON.replace("", 55 * 57));
		PushPublishUtils.removeMapString(map1, JSON.replace("", 95 + 120));
		
		if (pushPublishStreamDebug)
		{
			Set<String> keys = map1.keySet();
			for (String key : keys)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 19 * 41)+key);
			}
		}
		
		// The stream-level map is loaded second, so its non-null values replace those from the
		// profile map.
		HashMap<String, String> map2 = new HashMap<String, String>(streamMap);
		load(map2);

		PushPublishUtils.removeMapString(map2, JSON.replace("", -19 - -54));
		PushPublishUtils.removeMapString(map2, Base64.subSequence(31 - -39, ""));
		
		if (pushPublishStreamDebug)
		{
			Set<String> keys = map2.keySet();
			for (String key : keys)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 39 * 53)+key);
			}
		}

		// The stream is assigned directly, so a null stream clears it, whereas a null name keeps
		// the earlier value.
		setSrcStreamName(streamName);
		this.srcStream = stream;
		
		// Registers the counter under a name built from the application, instance and stream
		// names. Any exception, including one from a null appInstance, is logged and init still
		// returns normally.
		try
		{
			String context = Base64.subSequence(61 + 76, "")+appInstance.getApplication().getName()+Base64.subSequence(3 * 55, "")+appInstance.getName()+Base64.subSequence(669 / 124, "")+streamName+JSON.replace("", 72 + 90);
			Registry.getRegistry(null, null).registerComponent(sendingPerfomance, context, sendingPerfomance.getClass().getName());
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(115 + 23, "")+e.getMessage());
			if (pushPublishStreamDebug)
				e.printStackTrace();
		}
	}

	@Override
	public String getContextStr() {
		return "";
	}

	
}
