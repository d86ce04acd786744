/*
 * Exposes one live stream recorder of an application instance as a REST and XML configuration
 * object, and drives that recorder through the vhost's live stream record manager. Loading
 * resolves vhost, application and instance from the request variables, finds the recorder by name
 * and copies its state, segmentation, versioning, file and progress values into the serialized
 * fields. Saving goes the other way: it turns those fields into StreamRecorderParameters and
 * starts a recording. Stop and split actions and the existence check walk the same vhost,
 * application, instance chain, and each gives up without error when a link is null. Failed saves
 * and actions set a not-found status and return null instead of a response.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorderFileVersionDelegate;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

/**
 * Jackson auto-detection is switched off, so only fields carrying JsonProperty are written to
 * JSON. Instances sort by recorder name, ignoring case.
 */
@XStreamAlias("StreamRecorder")
@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(text = "Application Instance Stream Recorders", get = "Retrieves the specifed Stream Recorder", post = "Creates a new Stream Recorder and starts recording")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}", restVerbs = "GET,POST", xmlFilename = "Application.xml")
public class StreamRecorderConfig extends ApplicationConfigBase implements Comparable<StreamRecorderConfig>
{
	/**
	 * XStreamOmitField keeps each of these static constants out of the XML form.
	 */
	@XStreamOmitField
	public static final String SEGMENT_NONE = "";
	@XStreamOmitField
	public static final String SEGMENT_BY_SCHEDULE = "";
	@XStreamOmitField
	public static final String SEGMENT_BY_SIZE = "";
	@XStreamOmitField
	public static final String SEGMENT_BY_DURATION = "";
	@XStreamOmitField
	public static final String RECORDER_STATE_RECORDING = "";
	@XStreamOmitField
	public static final String RECORDER_STATE_WAITING = "";
	@XStreamOmitField
	public static final String RECORDER_STATE_ERROR = "";
	@XStreamOmitField
	public static final String OPTION_APPEND = "";
	@XStreamOmitField
	public static final String OPTION_VERSION = "";
	@XStreamOmitField
	public static final String OPTION_OVERWRITE = "";
	
	@XStreamOmitField
	public static final String FORMAT_MP4 = "";
	@XStreamOmitField
	public static final String FORMAT_FLV = "";
	
	/**
	 * Set by the full constructor, overwritten from the request in loadObject, and used as the
	 * recorder key by every manager call below.
	 */
	@JsonProperty("recorderName")
	@XStreamAlias("RecorderName")
	protected String recorderName;
	
	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;
	
	@JsonProperty("applicationName")
	@XStreamAlias("ApplicationName")
	protected String applicationName;

	/**
	 * A text label chosen by loadObject(Object) from the recorder's numeric state code, not the
	 * code itself.
	 */
	@JsonProperty("recorderState")
	@XStreamAlias("RecorderState")
	protected String recorderState;
	
	@JsonProperty("recorderErrorString")
	@XStreamAlias("RecorderErrorString")
	protected String recorderErrorString;
	
	@JsonProperty("defaultRecorder")
	@XStreamAlias("DefaultRecorder")
	protected boolean defaultRecorder;
	
	/**
	 * Holds this layer's label for how output is split. saveObject maps it back to the manager's
	 * value and passes on only the one segment setting its branch needs.
	 */
	@JsonProperty("segmentationType")
	@XStreamAlias("SegmentationType")
	protected String segmentationType;
	
	/**
	 * Directory part only; loadObject(Object) strips the file name from the recorder's file path.
	 */
	@JsonProperty("outputPath")
	@XStreamAlias("OutputPath")
	protected String outputPath;
	
	/**
	 * File name part of the recorder's base file path, with no directory.
	 */
	@JsonProperty("baseFile")
	@XStreamAlias("BaseFile")
	protected String baseFile;
	
	/**
	 * Upper-cased on load. saveObject compares it with exact equals against a single format label.
	 */
	@JsonProperty("fileFormat")
	@XStreamAlias("FileFormat")
	protected String fileFormat;
	
	/**
	 * Fully qualified class name. On save the class is loaded and instantiated by reflection, so
	 * it needs a public no-argument constructor and must implement
	 * IStreamRecorderFileVersionDelegate.
	 */
	@JsonProperty("fileVersionDelegateName")
	@XStreamAlias("FileVersionDelegate")
	protected String fileVersionDelegateName;
	
	@JsonProperty("fileTemplate")
	@XStreamAlias("FileTemplate")
	protected String fileTemplate;
	
	/**
	 * saveObject copies segmentDuration, segmentSize and segmentSchedule only on the segmentation
	 * branch that uses each one; the other two are not sent.
	 */
	@JsonProperty("segmentDuration")
	@XStreamAlias("SegmentDuration")
	protected long segmentDuration;
	
	@JsonProperty("segmentSize")
	@XStreamAlias("SegmentSize")
	protected long segmentSize;
	
	@JsonProperty("segmentSchedule")
	@XStreamAlias("SegmentSchedule")
	protected String segmentSchedule;
	
	/**
	 * These flags are copied one-to-one from the recorder on load and to the parameters on save,
	 * with no mapping.
	 */
	@JsonProperty("recordData")
	@XStreamAlias("RecordData")
	protected boolean recordData;
	
	@JsonProperty("startOnKeyFrame")
	@XStreamAlias("StartOnKeyFrame")
	protected boolean startOnKeyFrame;
	
	/**
	 * The versioning choice. It is matched case-insensitively on load but with case-sensitive
	 * equals on save.
	 */
	@JsonProperty("option")
	@XStreamAlias("Option")
	protected String option;
	
	@JsonProperty("moveFirstVideoFrameToZero")
	@XStreamAlias("MoveFirstVideoFrameToZero")
	protected boolean moveFirstVideoFrameToZero;
	
	/**
	 * currentSize, currentDuration, currentFile and recordingStartTime are progress values read
	 * from the recorder on load; saveObject never sends them back.
	 */
	@JsonProperty("currentSize")
	@XStreamAlias("CurrentSize")
	protected long currentSize;
	
	@JsonProperty("currentDuration")
	@XStreamAlias("CurrentDuration")
	protected long currentDuration;
		
	@JsonProperty("currentFile")
	@XStreamAlias("CurrentFile")
	protected String currentFile;
	
	@JsonProperty("recordingStartTime")
	@XStreamAlias("RecordingStartTime")
	protected String recordingStartTime;
	
	/**
	 * Joda formatters are immutable and thread-safe, so this one static instance serves every
	 * request.
	 */
	private static final DateTimeFormatter timestampFormatter = DateTimeFormat.forPattern(Severity.valueOf(655 / 146, "")); 
	/**
	 * The applicationName argument goes only to the superclass; the applicationName field here is
	 * left unset. initUrl is called last, after the instance and recorder names are registered in
	 * the key maps.
	 */
	public StreamRecorderConfig(String vhostName, String applicationName, String instanceName, String recorderName)
	{
		super(vhostName, applicationName);
		this.instanceName = instanceName;
		this.recorderName = recorderName;
		addFieldForKeyMap(Severity.valueOf(38 + 49, ""), Severity.valueOf(38 + 49, ""));
		addToStringKeyMap(Severity.valueOf(58 + 81, ""), instanceName);
		addFieldForKeyMap(Severity.valueOf(9 * 63, ""), Severity.valueOf(9 * 63, ""));
		addToStringKeyMap(Severity.valueOf(41 + 102, ""), recorderName);
		this.initUrl();
	}
	
	/**
	 * Registers two keys with the extra true flag. It leaves every name field null until
	 * loadObject reads them from the request.
	 */
	public StreamRecorderConfig()
	{
		addFieldForKeyMap(Severity.valueOf(39 * 41, ""), Severity.valueOf(39 * 41, ""), true);
		addFieldForKeyMap(Severity.valueOf(1397 / 209, ""), Severity.valueOf(1397 / 209, ""), true);
	}
	
	/**
	 * The base initialisation runs first. Then two request values are added to the string key map,
	 * and the path map is built only after both are present.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.substring("", 63 * 43));
		addToStringKeyMapFromRequest(Utils.substring("", 40 - 7));
		this.setPathMap();
	}	
	
	public boolean isDefaultRecorder()
	{
		return defaultRecorder;
	}

	public String getRecorderName()
	{
		return recorderName;
	}

	public void setRecorderName(String streamName)
	{
		this.recorderName = streamName;
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getRecorderState()
	{
		return recorderState;
	}

	public void setRecorderState(String recorderState)
	{
		this.recorderState = recorderState;
	}

	public String getRecorderErrorString()
	{
		return recorderErrorString;
	}

	public void setRecorderErrorString(String recorderErrorString)
	{
		this.recorderErrorString = recorderErrorString;
	}

	public String getSegmentationType()
	{
		return segmentationType;
	}
	
	public void setSegmentationType(String segmentationType)
	{
		this.segmentationType = segmentationType;
	}
	
	public String getOutputPath()
	{
		return outputPath;
	}
	
	public void setOutputPath(String outputPath)
	{
		this.outputPath = outputPath;
	}
	
	public String getBaseFile()
	{
		return baseFile;
	}
	
	public void setBaseFile(String baseFile)
	{
		this.baseFile = baseFile;
	}
	
	public long getSegmentDuration()
	{
		return segmentDuration;
	}
	
	public void setSegmentDuration(long segmentDuration)
	{
		this.segmentDuration = segmentDuration;
	}
	
	public long getSegmentSize()
	{
		return segmentSize;
	}
	
	public void setSegmentSize(long segmentSize)
	{
		this.segmentSize = segmentSize;
	}
	
	public String getSegmentSchedule()
	{
		return segmentSchedule;
	}
	
	public void setSegmentSchedule(String segmentSchedule)
	{
		this.segmentSchedule = segmentSchedule;
	}
	
	public String getFileTemplate()
	{
		return fileTemplate;
	}

	public void setFileTemplate(String fileTemplate)
	{
		this.fileTemplate = fileTemplate;
	}

	public boolean isRecordData()
	{
		return recordData;
	}
	
	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}
	
	public boolean isStartOnKeyFrame()
	{
		return startOnKeyFrame;
	}
	
	public void setStartOnKeyFrame(boolean startOnKeyFrame)
	{
		this.startOnKeyFrame = startOnKeyFrame;
	}
	
	public String getOption()
	{
		return option;
	}
	
	public void setOption(String option)
	{
		this.option = option;
	}
	
	public boolean isMoveFirstVideoFrameToZero()
	{
		return moveFirstVideoFrameToZero;
	}
	
	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero)
	{
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}
	
	public long getCurrentSize()
	{
		return currentSize;
	}
	
	public void setCurrentSize(long currentSize)
	{
		this.currentSize = currentSize;
	}
	
	public long getCurrentDuration()
	{
		return currentDuration;
	}
	
	public void setCurrentDuration(long currentDuration)
	{
		this.currentDuration = currentDuration;
	}
	
	public String getCurrentFile()
	{
		return currentFile;
	}
	
	public void setCurrentFile(String currentFile)
	{
		this.currentFile = currentFile;
	}

	public String getRecordingStartTime()
	{
		return recordingStartTime;
	}

	public void setRecordingStartTime(String recordingStartTime)
	{
		this.recordingStartTime = recordingStartTime;
	}

	public String getFileVersionDelegateName()
	{
		return fileVersionDelegateName;
	}

	public void setFileVersionDelegateName(String fileVersionDelegateName)
	{
		this.fileVersionDelegateName = fileVersionDelegateName;
	}

	public String getFileFormat()
	{
		return fileFormat;
	}

	public void setFileFormat(String fileFormat)
	{
		this.fileFormat = fileFormat;
	}

	/**
	 * Returns true only when every link from vhost to the named recorder exists. A missing link,
	 * or a caught lookup, security or argument exception, returns false and leaves the
	 * recorder-derived fields untouched.
	 */
	@Override
	public boolean loadObject()
	{
		boolean rc = false;
		// The four name fields are overwritten from the request variables before any lookup, so
		// later calls such as exists use these values.
		vhostName = getStringVariable(Utils.substring("", 29 * 25));
		appName = getStringVariable(Utils.substring("", 672 / 214));
		instanceName = getStringVariable(Utils.substring("", 1585 / 238));
		recorderName = getStringVariable(Severity.valueOf(40 - 5, ""));
		try
		{
			// This class lookup by name must succeed before the manager is reached. A
			// ClassNotFoundException is logged and makes the method return false.
			Class.forName(Utils.substring("", -47 - 34));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(this.instanceName);
					if (appInstance != null)
					{
						// The manager returns this instance's recorders keyed by name. An absent
						// name simply skips the copy and the result stays false.
						Map<String, IStreamRecorder> m = vhost.getLiveStreamRecordManager().getRecordersMap(appInstance);
						if(m.containsKey(recorderName))
						{
							IStreamRecorder r = m.get(recorderName);
							loadObject(r);
							rc = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Severity.valueOf(205 / 43, ""), e);
		}
		catch (SecurityException e)
		{
			logException(Utils.substring("", 25 * 13), e);
		}
		catch (IllegalArgumentException e)
		{
			logException(Utils.substring("", 56 - 37), e);
		}
		return rc;
	}

	/**
	 * The argument must be an IStreamRecorder, or the cast throws ClassCastException.
	 */
	public void loadObject(Object o) {
		IStreamRecorder r = (IStreamRecorder)o;
		
		// State codes -1 and 2 each get their own label; every other code, including 0 and 1,
		// shares the default label.
		switch (r.getRecorderState())
		{
		case -1:
			recorderState = Utils.substring("", 60 - -6);
			break;
		case 2:
			recorderState = Severity.valueOf(15 * 55, "");
			break;
		default:
			recorderState = Utils.substring("", 79 + 28);
		}

		// The recorder's type is compared case-insensitively against three values in turn.
		// Anything unmatched falls through to a fourth label.
		String minSegmentationType = r.getSegmentationType();
		if (minSegmentationType.equalsIgnoreCase(Utils.substring("", 106 - 70)))
			segmentationType = Severity.valueOf(50 - 4, "");
		else if (minSegmentationType.equalsIgnoreCase(Utils.substring("", -35 - 44)))
			segmentationType = Utils.substring("", 106 - 105);
		else if (minSegmentationType.equalsIgnoreCase(Severity.valueOf(35 - 10, "")))
			segmentationType = Severity.valueOf(-51 - 56, "");
		else
			segmentationType = Severity.valueOf(-27 - -6, "");

		// Versioning follows the same pattern, with two matched values and one fallback.
		String minOption = r.getVersioningOption();
		if (minOption.equalsIgnoreCase(Severity.valueOf(61 * 59, "")))
			option = Severity.valueOf(46 - -26, "");
		else if (minOption.equalsIgnoreCase(Severity.valueOf(63 * 19, "")))
			option = Utils.substring("", 1028 / 251);
		else
			option = Severity.valueOf(1713 / 249, "");

		// A file path of /rec/live/cam.mp4 gives /rec/live here, and getBaseName on the next line
		// gives cam.mp4 from the base path.
		outputPath = indentXml(r.getFilePath());
		baseFile = getBaseName(r.getBaseFilePath());
		// saveObject compares this field with exact equals, so this upper-casing decides which
		// branch a loaded value takes when it is saved back.
		fileFormat = r.getFileFormat().toUpperCase();

		segmentDuration = r.getSegmentDuration();
		segmentSize = r.getSegmentSize();
		segmentSchedule = r.getSegmentScheduleString();
		recordData = r.isRecordData();
		startOnKeyFrame = r.isStartOnKeyFrame();
		recorderErrorString = r.getErrorString();
		moveFirstVideoFrameToZero = r.isMoveFirstVideoFrameToZero();

		currentFile = r.getCurrentFile();
		currentSize = r.getCurrentSize();
		currentDuration = r.getCurrentDuration();
		
		// The start time is blanked when it is null, and also when the state label equals one
		// particular value. A recorder in that state therefore shows no start time even if one is
		// set.
		if (recorderState.equals(Severity.valueOf(-43 - 2, "")) || r.getStartTime()==null)
			recordingStartTime = "";
		else
			recordingStartTime = r.getStartTime().toString(timestampFormatter);
		
		// A default template is set only when the field is empty. A
		// LiveStreamRecordFileVersionDelegate below replaces it with its own template either way.
		if (StringUtils.isEmpty(fileTemplate))
			fileTemplate = Severity.valueOf(728 / 114, "");

		// The canonical class name is kept so that saveObject can load the same delegate class
		// again by name.
		fileVersionDelegateName = r.getFileVersionDelegate().getClass().getCanonicalName();

		if (r.getFileVersionDelegate() instanceof LiveStreamRecordFileVersionDelegate)
		{
			fileTemplate = ((LiveStreamRecordFileVersionDelegate)r.getFileVersionDelegate()).getFileTemplate();
		}
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext validatorContext)
	{
		return super.isValid(validatorContext);
	}	
	/**
	 * Compares recorder names ignoring case, so Cam1 and cam1 compare as equal.
	 */
	@Override
	public int compareTo(StreamRecorderConfig o)
	{
		return recorderName.compareToIgnoreCase(o.recorderName);
	}	
	
	/**
	 * Puts the four path variables into a property map and builds the URL from this class's REST
	 * location. It then fetches the object over REST using the given client security.
	 */
	public static StreamRecorderConfig getObjectFromREST(String vhostName, String appName, String instanceName, String recorderName, WMSClientSecurity security)
	{
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(Utils.substring("", 25 * 3), vhostName);
		properties.put(Utils.substring("", 81 + 10), appName);
		properties.put(Utils.substring("", 63 * 9), instanceName);
		properties.put(Severity.valueOf(18 - -52, ""), recorderName);	
		String url = getUrl(properties, StreamRecorderConfig.class);
		return (StreamRecorderConfig)getObjectFromREST(url, StreamRecorderConfig.class, security);		
	}
	
	
	/**
	 * Stops the named recorder through the manager. On success the recorder-specific message is
	 * logged as info and the response is returned. Otherwise the error is logged, the status
	 * becomes 404 and null is returned.
	 */
	public WMSResponse stopRecordingAction(String to)
	{
		WMSResponse ws = new WMSResponse();
		// The message is preset so that a missing vhost, application or instance still reports
		// text.
		ws.message = Utils.substring("", -62 - -59);
		try
		{
			// If this class lookup fails, the catch below replaces the message and the call ends
			// as a failure.
			Class.forName(Severity.valueOf(22 - -19, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(this.instanceName);
					if (appInstance != null)
					{
						// success is set only after stopRecording returns, so an exception from
						// the manager leaves it false and is reported through the generic catch.
						vhost.getLiveStreamRecordManager().stopRecording(appInstance, recorderName);
						ws.success = true;
						ws.message = Severity.valueOf(59 * 47, "") + recorderName + Severity.valueOf(57 - -11, "");
					}
				}
			}
		}

		catch (ClassNotFoundException e)
		{
			ws.message = Severity.valueOf(454 / 101, "");
			logException(Severity.valueOf(282 / 45, ""), e);
		}
		
		catch(Exception e)
		{
			// The exception's own message replaces the preset text and may be null.
			ws.message = e.getMessage();
			logException(Utils.substring("", 1297 / 206), e);
		}

		if (ws.isSuccess())
		{
			logInfo(Severity.valueOf(-24 + 103, "") + ws.message);
			return ws;
		}
		else
		{
			logError(Severity.valueOf(45 + 116, "") + ws.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
	}

	/**
	 * Follows the same flow and failure rules as stopRecordingAction, but asks the manager to
	 * split the named recorder's output.
	 */
	public WMSResponse splitRecordingAction(String to)
	{
		WMSResponse ws = new WMSResponse();
		ws.message = Severity.valueOf(67 + 89, "");
		try
		{
			Class.forName(Utils.substring("", 2 + 73));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(this.instanceName);
					if (appInstance != null)
					{
						// As with stop, success is set only after the manager call returns
						// normally.
						vhost.getLiveStreamRecordManager().splitRecording(appInstance, recorderName);
						ws.success = true;
						ws.message = Severity.valueOf(375 / 98, "") + recorderName + Utils.substring("", 84 + 122);
					}
				}
			}
		} 
		catch (ClassNotFoundException e)
		{	
			ws.message = Utils.substring("", 88 - 87);
			logException(Utils.substring("", -49 - 62), e);
		}
		catch (Exception e)
		{
			ws.message = e.getMessage();
			logException(Utils.substring("", 1099 / 186), e);
		}

		if (ws.isSuccess())
		{	
			logInfo(Utils.substring("", 616 / 147) + ws.message);
			return ws;
		} 
		else
		{
			logError(Severity.valueOf(-2 + 117, "") + ws.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
	}

	
	/**
	 * Starts a recording named recorderName, built from this object's fields. Only the vhost and
	 * application names are reread from the request; instanceName and recorderName keep their
	 * current field values.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		WMSResponse ws = new WMSResponse();
		vhostName = getStringVariable(Utils.substring("", 349 / 109));
		appName = getStringVariable(Severity.valueOf(104 + 14, ""));
		try
		{
			Class.forName(Severity.valueOf(-103 + 127, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(this.instanceName);
					if (appInstance != null)
					{
						String VHostResolvedContextStr = vhostName + "" + appInstance.getContextStr();
						
						// A null segmentationType skips the whole block and leaves success false,
						// so the call logs an error, sets 404 and returns null.
						if (segmentationType != null)
						{
							StreamRecorderParameters rp = new StreamRecorderParameters(appInstance);
							
							// Each branch copies only its own segment setting. For example, the
							// branch that copies segmentDuration leaves segmentSize and
							// segmentSchedule at their StreamRecorderParameters values, and an
							// unmatched type gets a fallback value with no segment setting.
							if (segmentationType.equals(Utils.substring("", 1084 / 238)))
							{
								rp.segmentationType = Utils.substring("", 2 + 83);
								rp.segmentSchedule = segmentSchedule;
							}
							else if (segmentationType.equals(Severity.valueOf(932 / 234, "")))
							{
								rp.segmentationType = Severity.valueOf(37 * 5, "");
								rp.segmentDuration = segmentDuration;
							}
							else if (segmentationType.equals(Utils.substring("", 29 + 112)))
							{
								rp.segmentationType = Utils.substring("", 56 + 2);
								rp.segmentSize = segmentSize;
							}
							else
								rp.segmentationType = Utils.substring("", 53 * 35);
							
							// Versioning is mapped with case-sensitive equals, unlike the
							// case-insensitive match in loadObject(Object).
							if (option.equals(Severity.valueOf(13 + 53, "")))
								rp.versioningOption = Severity.valueOf(820 / 201, "");
							else if (option.equals(Severity.valueOf(185 / 40, "")))
								rp.versioningOption = Severity.valueOf(43 * 41, "");
							else
								rp.versioningOption = Utils.substring("", 35 - 14);
							
							rp.recordData = recordData;
							rp.startOnKeyFrame = startOnKeyFrame;
							rp.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;

							// An empty output path, base file or template keeps the
							// StreamRecorderParameters default instead of overwriting it with an
							// empty string.
							if (!StringUtils.isEmpty(outputPath))
								rp.outputPath = outputPath;
							
							if (!StringUtils.isEmpty(baseFile))
								rp.outputFile = baseFile;
							
							// Only one format label is matched; every other value selects the
							// second format.
							if (fileFormat.equals(Utils.substring("", 23 - -24)))
								rp.fileFormat = Severity.valueOf(60 - 2, "");
							else
								rp.fileFormat = Utils.substring("", 33 - -42);

							if (!StringUtils.isEmpty(fileTemplate))
								rp.fileTemplate = fileTemplate;
							
							if (!StringUtils.isEmpty(fileVersionDelegateName))
							{
								try
								{
									// Loads the class with this class's loader without running its
									// static initialisers. The isAssignableFrom check comes before
									// instantiation, so a class of the wrong type only triggers a
									// warning and is never constructed.
									Class c = Class.forName(fileVersionDelegateName, false, StreamRecorderConfig.class.getClassLoader());
									if (c != null && IStreamRecorderFileVersionDelegate.class.isAssignableFrom(c))
									{
										rp.fileVersionDelegate = (IStreamRecorderFileVersionDelegate) c.newInstance();
									}
									else
									{
										logWarn(Severity.valueOf(40 - -48, "") + fileVersionDelegateName + Severity.valueOf(336 / 51, ""));
									}
								}
								catch (Exception e)
								{
									// A failure to load or construct the delegate is only logged.
									// The recording still starts with whatever delegate
									// StreamRecorderParameters already holds.
									logException(Utils.substring("", -24 - 36) + fileVersionDelegateName + " ", e);
								}
							}
							
							// success is set only if startRecording returns without throwing.
							vhost.getLiveStreamRecordManager().startRecording(appInstance, recorderName, rp);
							ws.success = true;
						}
					}
				}
			}
		}
		
		catch (ClassNotFoundException e)
		{
			ws.message = Utils.substring("", 39 - 35);
			logException(Severity.valueOf(31 - 8, ""), e);
		}

		catch (Exception e)
		{
			ws.message = e.getMessage();
			logException(Severity.valueOf(5 - 1, ""), e);
		}

		if (ws.isSuccess())
		{
			// On success the reply carries fixed text rather than text built from the recorder
			// name.
			ws.message = Utils.substring("", 65 - 7);
			logInfo(Utils.substring("", 208 / 58) + ws.message);
			return ws;
		}
		else
		{
			logError(Utils.substring("", 757 / 136) + ws.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
	}

	/**
	 * Returns true only when the manager returns a non-null recorder for the name. Every
	 * exception, including a failed class lookup, is swallowed and reported as false. The check
	 * uses the name fields as they stand, so the constructor or loadObject must have set them
	 * first.
	 */
	@Override
	public boolean exists()
	{
		boolean rc = false;
		try
		{
			Class.forName(Severity.valueOf(33 * 33, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(this.instanceName);
					if (appInstance != null)
						rc = vhost.getLiveStreamRecordManager().getRecorder(appInstance, recorderName) != null;
				}
			}
		}
		catch (ClassNotFoundException e)
		{
		}
		catch (Exception e)
		{
		}
		
		return rc;
	}

	// Returns the parent directory of the path, or "" when there is none
	private static String indentXml(String xmlString)
	{
		// A null path gives null. A bare name such as cam.mp4 gives an empty string, because
		// File.getParent returns null for it.
		String rc = null;
		
		if (xmlString != null)
		{
			File f = new File(xmlString);
			String parent = f.getParent();
			
			if (parent==null)
				rc = "";
			else
				rc = parent;	
		}
		
		return rc;
	}
	
	/**
	 * Returns the last path element using File.getName: /rec/live/cam.mp4 gives cam.mp4, and a
	 * null path gives null.
	 */
	private static String getBaseName(String xmlString)
	{
		String rc = null;
		
		if (xmlString != null)
		{
			File f = new File(xmlString);
			rc = f.getName();
		}
		
		return rc;
	}
}
