/*
 * Runs one live stream through a transcoder whose layout is read from a template. A
 * TranscoderStream holds the loaded description, and a TranscoderSession does the packet work.
 * init resolves and loads the first usable template from the configured name list, then applies
 * property overrides. After that it initializes the session and then the stream. Packet and
 * metadata calls reach the session only while the license holder reports valid. close and shutdown
 * tear down the stream description before the session, and registered listeners get lifecycle and
 * codec events through notify methods that call each listener on a snapshot of the set and log any
 * listener exception instead of passing it on.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * The session and the stream description are created with the object and never reassigned in
	 * this class, so their getters do not return null.
	 */
	private TranscoderSession transcodingSession=new TranscoderSession();
	private TranscoderStream transcodingStream=new TranscoderStream();
	
	/**
	 * These four counts keep their defaults unless init finds matching properties. A value set
	 * through a setter before init becomes the fallback that init passes to the property lookup.
	 */
	private int videoDecodingBuffers=2;		// number of decoding buffers
	private int videoEncodingBuffers=2;		// number of encoding buffers
	private int audioDecodingBuffers=1;		// number of decoding buffers
	private int audioEncodingBuffers=2;		// number of encoding buffers
	
	/**
	 * Overridden from properties in init and readable through a getter; this class has no setter
	 * for it.
	 */
	private long streamNameGroupDelayStartTimeout=5000L; // stream name group delay timeout

	/**
	 * Packet-sort defaults; init passes each current value as the fallback to its property lookup,
	 * so an absent key keeps it.
	 */
	private boolean sortPackets=true;
	private int sortBufferSize=750;
	private int sortFlushInterval=75;
	
	/**
	 * Both are filled by init from the application's transcoder context; templateDir then has its
	 * placeholders expanded before use.
	 */
	private String templateName=null;
	private String templateDir=null;
	
	/**
	 * A HashSet, so adding the same listener twice leaves one entry. Every access synchronizes on
	 * the set itself.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners=new HashSet<ILiveStreamTranscoderActionNotify>();	
	
	/**
	 * Frame-rate defaults used when init finds no overriding property; setters change them
	 * afterwards.
	 */
	private double sourceStreamFrameRate=29.97;
	private double sourceStreamMaxFrameRate=80.0;

	/**
	 * Checked on each handlePacket and handleOnMetadata call; when it is not valid, input is
	 * dropped without reaching the session.
	 */
	private LicenseHolder licenseHolder=new LicenseHolder();

	/**
	 * Set by init and by setStream; this class only returns it from getStream.
	 */
	private IMediaStream stream=null;

	private boolean addTranscoderInfoToOnMetadata=true;

	private boolean extractSEIDataFromDecodedStream=true;
	
	/**
	 * Starts at 1 and changes only through setTranscoderType.
	 */
	private int transcoderType = 1;

	/**
	 * Checks at construction two required substrings of a string that RTMPRequestAdapter.fS builds
	 * from entries of MediaStreamBase.sinfo. If either substring is missing, or any lookup or cast
	 * fails, the constructor throws LicensingException and no instance is produced.
	 */
	public LiveStreamTranscoder() throws LicensingException {
		try {
			String key = (String)(MediaStreamBase.sinfo.get(""));
			String i_str = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),key);
			// indexOf returns a negative value when the composed text is absent, which fails this
			// check.
			if (i_str.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.subSequence(106-63,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			
			if (i_str.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.replace("",496/110))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e) {
			// The LicensingException thrown inside the try is also caught here and rethrown with
			// the same message, so callers see one exception type whatever failed.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Same check with the warning log enabled.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}
	
	/**
	 * Reads two system properties. It reports available only when both are present, the OS value
	 * equals one of two accepted values, and the runtime value equals the single accepted one.
	 */
	public static boolean isTranscoderAvailable(boolean showWarn)
	{
		String runtimeProperty=System.getProperty(Base64.subSequence(1294/225,""));
		String os_name=System.getProperty(JSON.replace("",678/151));
		
		// When the OS property is absent, SystemUtils' OS flags supply a value for Windows, Linux
		// or Mac OS X; on any other OS it stays null and the result is false.
		if (os_name==null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				os_name=JSON.replace("",858/160);
			else if (SystemUtils.IS_OS_LINUX)
				os_name=Base64.subSequence(53*3,"");
			else if (SystemUtils.IS_OS_MAC_OSX)
				os_name=JSON.replace("",-20-52);
		}
		
		boolean isAvailable=false;
		
		if (runtimeProperty!=null && os_name!=null)
			if (os_name.equals(JSON.replace("",996/158)) || os_name.equals(Base64.subSequence(13-(-17),"")))
				if (runtimeProperty.equals(JSON.replace("",-29-14)))
					isAvailable=true;

		// The warning includes both values, even when one of them is null.
		if (showWarn && !isAvailable)
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(54+112,"")+os_name+Base64.subSequence(-66-30,"")+runtimeProperty);

		return isAvailable;
	}
	
	@Override
	public void init(String streamName, IMediaStream stream, String streamExt, IApplicationInstance appInstance, LiveStreamTranscoderItem item)
	{
		// Listeners hear about init before the base class initializes, so they run before any
		// state in this method is set.
		notifyInitStart(streamName, streamExt, appInstance, item);

		super.init(streamName, stream, streamExt, appInstance, item);
		
		this.stream=stream;
		
		LiveStreamTranscoderApplicationContext appCtx = appInstance.getTranscoderApplicationContext();
		
		templateName=appCtx.getTemplateName();
		templateDir=appCtx.getTemplateDir();

		IVHost vhost=appInstance.getVHost();

		// Placeholder table for expanding templateDir: vhost name, vhost home path, application
		// name and application instance name.
		Map<String, String> keyTable=new HashMap<String, String>();
		keyTable.put(Base64.subSequence(43-39,""), vhost.getName());
		keyTable.put(JSON.replace("",25*5), vhost.getHomePath());
		keyTable.put(Base64.subSequence(889/199,""), appInstance.getApplication().getName());
		keyTable.put(JSON.replace("",63*3), appInstance.getName());
		
		templateDir=com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, keyTable);
		
		notifyInitBeforeLoadTemplate();

		// Each entry of the split name list is tried in order, with blank entries skipped; the
		// loop ends at the first template that loads.
		String[] templateNameList=templateName.split("");
		for(int t=0;t<templateNameList.length;t++)
		{
			String cmdName=templateNameList[t].trim();
			if (cmdName.length()>0)
			{
				// Substitutes the stream name into the template name, so one setting can yield a
				// per-stream template.
				cmdName=cmdName.replace(JSON.replace("",35+124), streamName);
				
				String fileName = null;

				// name used directly as the template location
				if (fileName==null)
				{
				    // A name containing this marker is used as given, with no directory or
				    // repository lookup.
				    if (cmdName.indexOf(Base64.subSequence(-19-(-41),""))>=0)
				    	fileName=cmdName;
				}
				
				// try transcoder template dir path
				if (fileName==null)
				{
				    // Joins the expanded template directory and the name; only a file that exists
				    // on disk is turned into a file URL.
				    String fileNamePath=templateDir+""+cmdName;
				    File f = new File(fileNamePath);
					if (f.exists())
						fileName=URLUtils.pathToFileURL(fileNamePath);
				}
				
				// try repository
				if (fileName==null)
				{
					// Repository lookup runs only when a config URL is set; it first asks
					// doesTemplateExist about a query built from vhost, application and template
					// name, and only then builds the URL to load.
					String configUrl=Bootstrap.getConfigURL();
					if (configUrl!=null)
					{
						String appName=appInstance.getApplication().getName();
						if (TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(configUrl, JSON.replace("",98+123)+URLUtils.encodeValue(vhost.getName())+Base64.subSequence(561/84,"")+URLUtils.encodeValue(JSON.replace("",35*29))+Base64.subSequence(41*19,"")+URLUtils.encodeValue(appName)+JSON.replace("",81+65)+URLUtils.encodeValue(cmdName))))
							fileName=URLUtils.appendParamsToUrl(configUrl, JSON.replace("",11+22)+URLUtils.encodeValue(vhost.getName())+Base64.subSequence(42+68,"")+URLUtils.encodeValue(JSON.replace("",255/51))+Base64.subSequence(397/92,"")+URLUtils.encodeValue(appName)+JSON.replace("",21*39)+URLUtils.encodeValue(cmdName));
					}
				}
				
				if (fileName!=null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.subSequence(352/69,"")+appInstance.getContextStr()+""+streamName+JSON.replace("",3*41)+fileName);
					
			        // When loadTemplate returns false, the loop goes on to the next name.
			        // isTemplateLoaded later reports whether the stream description ended up
			        // non-empty.
			        if (TranscoderStreamUtils.loadTemplate(this,transcodingStream,fileName))
			        	break;
				}
			}
		}

		notifyInitAfterLoadTemplate();

		WMSLogger logger=WMSLoggerFactory.getLogger(TranscoderSession.class);
		// The full stream description is logged only at debug level, after all loading attempts.
		if (logger.isDebugEnabled())
			logger.debug(JSON.replace("",763/131)+appInstance.getContextStr()+""+streamName+JSON.replace("",55-39)+transcodingStream.toString());
		
		// Properties are read after the template loads. Each lookup gets the field's current value
		// as its fallback, so a missing key keeps the default or the value a setter stored before.
		videoDecodingBuffers = properties.getPropertyInt(JSON.replace("",1324/193), videoDecodingBuffers);
		videoEncodingBuffers = properties.getPropertyInt(JSON.replace("",96-8), videoEncodingBuffers);
		audioDecodingBuffers = properties.getPropertyInt(Base64.subSequence(1081/199,""), audioDecodingBuffers);
		audioEncodingBuffers = properties.getPropertyInt(Base64.subSequence(1003/146,""), audioEncodingBuffers);
		sortPackets=properties.getPropertyBoolean(Base64.subSequence(26+65,""), sortPackets);
		sortBufferSize=properties.getPropertyInt(Base64.subSequence(1182/220,""), sortBufferSize);
		sortFlushInterval=properties.getPropertyInt(Base64.subSequence(63*61,""), sortFlushInterval);
		streamNameGroupDelayStartTimeout=properties.getPropertyLong(Base64.subSequence(48-(-1),""), streamNameGroupDelayStartTimeout);
		sourceStreamFrameRate=properties.getPropertyDouble(JSON.replace("",-53-7), sourceStreamFrameRate);
		sourceStreamMaxFrameRate=properties.getPropertyDouble(Base64.subSequence(15*33,""), sourceStreamMaxFrameRate);
		addTranscoderInfoToOnMetadata=properties.getPropertyBoolean(JSON.replace("",41*57), addTranscoderInfoToOnMetadata);
		extractSEIDataFromDecodedStream=properties.getPropertyBoolean(JSON.replace("",99-19), extractSEIDataFromDecodedStream);

		// The session is initialized before the stream description; both receive this transcoder
		// and the same stream object.
		transcodingSession.init(this,transcodingStream);
		transcodingStream.init(this,transcodingStream);
		
		// Listeners get the stop event only after session and stream are initialized.
		notifyInitStop();
	}

	public boolean isTemplateLoaded() {
		// True when the loaded stream description is not empty.
		return !transcodingStream.isEmpty();
	}
	
	public String getContextStr(){
		// Joins the vhost name, the application instance context and the stream name.
		return getAppInstance().getVHost().getName()+""+getAppInstance().getContextStr()+""+getStreamName();
	}

	/**
	 * The default is the audio implementation from the template's source section; a property whose
	 * key is built from the codec's name overrides it per codec.
	 */
	public int getDecoderAudioImplementation(int codec)
	{
		int streamImplId=0;
		int sourceImplId=transcodingStream.getSource().getAudio().getImplementation();
		String lookup=JSON.replace("",110+20)+FLVUtils.audioCodecToString(codec)+Base64.subSequence(27-20,"");
		return properties.getPropertyInt(lookup, sourceImplId);
	}

	/**
	 * Video counterpart of the audio lookup: the template's source video implementation is the
	 * fallback, and a codec-named property overrides it.
	 */
	public int getDecoderVideoImplementation(int codec)
	{
		int streamImplId=0;
		int sourceImplId=transcodingStream.getSource().getVideo().getImplementation();
		String lookup=JSON.replace("",192/59)+FLVUtils.videoCodecToString(codec)+Base64.subSequence(62-27,"");
		return properties.getPropertyInt(lookup, sourceImplId);
	}
	
	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}

	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}

	/**
	 * Packets are passed on only while the license holder is valid.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket sourcePacket)
	{
		if (licenseHolder.isValid())
			transcodingSession.handlePacket(stream, sourcePacket);
	}
	
	/**
	 * Metadata follows the same license gate as packets and passes dts and the inband flag on
	 * unchanged.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket sourcePacket, long dts, boolean inband)
	{
		if (licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, sourcePacket, dts, inband);
	}
	
	public void resetStream(IMediaStream stream)
	{
		// Listeners are told before the session resets, so they see the pre-reset state.
		notifyResetStream();
		transcodingSession.resetStream(stream);
	}
	
	@Override
	public void close(IMediaStream stream)
	{
		// The stream description is closed before the session.
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}

	@Override
	public void shutdown(IMediaStream stream)
	{
		// Teardown is bracketed by start and stop notifications, with the stream description shut
		// down before the session.
		notifyShutdownStart();

		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		
		notifyShutdownStop();
	}
	
	/**
	 * Getters and setters for the tuning fields; setters store values as given, without range
	 * checks.
	 */
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers=videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers=videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers=audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers=audioEncodingBuffers;
	}
	
	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets=sortPackets;
	}
	
	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize=sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval=sortFlushInterval;
	}
	
	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName=templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir=templateDir;
	}

	/**
	 * Added under the set's lock; adding an existing listener has no effect.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	/**
	 * Returns true only if the listener was registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify listener)
	{
		synchronized(actionListeners)
		{
			return actionListeners.remove(listener);
		}
	}

	/**
	 * Copies the listeners under the lock so callbacks run outside it. A listener can then add or
	 * remove listeners during a callback without touching the list being iterated. Returns null
	 * when none are registered, and callers skip notification in that case.
	 */
	private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> ret=null;
		
		synchronized(actionListeners)
		{
			if (actionListeners.size()>0)
			{
				ret=new ArrayList<ILiveStreamTranscoderActionNotify>();
				ret.addAll(actionListeners);
			}
		}
		return ret;
	}
	
	/**
	 * Like every notify method below, calls each listener from the snapshot in its own try, so one
	 * failing listener is logged as a warning and the rest still run.
	 */
	public void notifyInitStart(String streamName, String streamExt, IApplicationInstance appInstance, LiveStreamTranscoderItem item)
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onInitStart(this, streamName, streamExt, appInstance, item);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("",101+40),e);
				}
	}

	/**
	 * Sent as the last step of init.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onInitStop(this);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("",27*33),e);
				}
	}
	
	/**
	 * Sent before the stream description and session shut down.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onShutdownStart(this);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(100-94, ""),e);
				}
	}

	/**
	 * Sent after both shutdowns have returned.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onShutdownStop(this);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("",518/132),e);
				}
	}

	/**
	 * Sent from resetStream before the session resets.
	 */
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onResetStream(this);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("",65-62),e);
				}
	}

	/**
	 * Sent once the template directory is expanded and before any template name is tried.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onInitBeforeLoadTemplate(this);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("",43+51),e);
				}
	}

	/**
	 * Sent after the template loop ends, whether or not a template loaded.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onInitAfterLoadTemplate(this);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("",657/121),e);
				}
	}
	
	/**
	 * Passes a computed source video bitrate to listeners; this class does not call it.
	 */
	public void notifyCalculateSourceVideoBitrate(long sourceVideoBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onCalculateSourceVideoBitrate(this,sourceVideoBitrate);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("",-56-39),e);
				}
	}

	/**
	 * Audio counterpart of the source bitrate event.
	 */
	public void notifyCalculateSourceAudioBitrate(long sourceAudioBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onCalculateSourceAudioBitrate(this,sourceAudioBitrate);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(35*47,""),e);
				}
	}

	/**
	 * Destination, encode-create, encode-init and encode-setup events give listeners the object
	 * for each stage; none of them is called within this class.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination dest)
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onSessionDestinationCreate(this,dest);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(59*5,""),e);
				}
	}
	
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onSessionVideoEncodeCreate(this,videoEncode);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("",835/142),e);
				}
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onSessionAudioEncodeCreate(this,audioEncode);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(275/67,""),e);
				}
	}
	
	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onSessionDataEncodeCreate(this,dataEncode);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("",1446/209),e);
				}
	}

	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onSessionVideoEncodeInit(this,videoEncode);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("",-43-(-38)),e);
				}
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onSessionAudioEncodeInit(this,audioEncode);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(-9-(-64),""),e);
				}
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onSessionDataEncodeInit(this,dataEncode);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("",-12-2),e);
				}
	}

	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onSessionVideoEncodeSetup(this,videoEncode);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("",866/185),e);
				}
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onSessionAudioEncodeSetup(this,audioEncode);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("",47+10),e);
				}
	}

	/**
	 * Passes encoder codec details together with the encode they belong to.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode videoEncode, MediaCodecInfoVideo videoCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onSessionVideoEncodeCodecInfo(this,videoEncode,videoCodecInfo);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("",14-(-29)),e);
				}
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode audioEncode, MediaCodecInfoAudio audioCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onSessionAudioEncodeCodecInfo(this,audioEncode,audioCodecInfo);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(113+5,""),e);
				}
	}
	
	/**
	 * Decoder-side codec details carry no encode object, only the codec info.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo videoCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onSessionVideoDecodeCodecInfo(this,videoCodecInfo);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(1640/236,""),e);
				}
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio audioCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onSessionAudioDecodeCodecInfo(this,audioCodecInfo);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(550/82,""),e);
				}
	}

	/**
	 * Stream name group registration and unregistration events for listeners.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onRegisterStreamNameGroup(this,streamNameGroup);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(-42-(-10),""),e);
				}
	}

	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> notifyListeners=copyActionListeners();
		if (notifyListeners!=null)
			for(ILiveStreamTranscoderActionNotify notifyListener : notifyListeners)
				try {
					notifyListener.onUnregisterStreamNameGroup(this,streamNameGroup);
				} 
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(55*5,""),e);
				}
	}

	/**
	 * Read-only; set only from properties in init.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}
	
	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate=sourceStreamFrameRate;
	}
	
	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}
	
	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate=sourceStreamMaxFrameRate;
	}

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
	
	/**
	 * Asks the session whether it is active at the given timestamp.
	 */
	public boolean isTranscoderActive(long dts)
	{
		return transcodingSession.isSessionActive(dts);
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream=stream;
	}

	public boolean isAddTranscoderInfoToOnMetadata()
	{
		return addTranscoderInfoToOnMetadata;
	}

	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
	{
		this.addTranscoderInfoToOnMetadata=addTranscoderInfoToOnMetadata;
	}

	public int getTranscoderType()
	{
		return transcoderType;
	}

	public void setTranscoderType(int transcoderType)
	{
		this.transcoderType=transcoderType;
	}

	public boolean isExtractSEIDataFromDecodedStream()
	{
		return extractSEIDataFromDecodedStream;
	}

	public void setExtractSEIDataFromDecodedStream(boolean extractSEIDataFromDecodedStream)
	{
		this.extractSEIDataFromDecodedStream=extractSEIDataFromDecodedStream;
	}

	/**
	 * The publishers come from the session, not from this class.
	 */
	public List<Publisher> getPublishers()
	{
		return transcodingSession.getPublishers();
	}
}
