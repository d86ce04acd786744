/*
 * Holds the display state for one incoming stream, combining its stream configuration, its
 * recorder configuration and live statistics fetched over REST. loadRESTObjects fetches only what
 * was not supplied to a constructor: the stream config first, then the recorder config only when
 * the stream is missing or marked as recording, then statistics unless loading was disabled.
 * setUIData then flattens these objects into display strings. Recorder values are applied last and
 * replace the stream's state and name. Instances sort by stream name, ignoring case.
 */
package com.lanteza.wms.webapp.application.streams;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.IncomingStreamConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.monitoring.CurrentIncomingStreamStatistics;
import com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders.StreamRecorderConfig;
import com.lanteza.wms.webapp.application.ApplicationModelBase;

import java.util.List;
import java.util.ResourceBundle;

import javax.validation.Valid;

public class IncomingStreamModel extends ApplicationModelBase implements Comparable<IncomingStreamModel>
{
	protected String instanceName = null;
	protected String streamName = null;
	protected String sourceIp = null;

	protected String streamState = "";
	protected String errorString = null;

	/**
	 * recorderInfo is the short summary shown in lists, with segment size in whole MB.
	 * recorderInfoDetails gives the same summary with the exact byte count.
	 */
	protected String recorderInfo = "";
	protected String recorderInfoDetails = "";
	protected String recorderName = null;
	protected String segmentationType = null;
	protected String option = "";
	protected String outputPath = "";
	protected String baseFile = "";
	protected String fileTemplate = "";
	protected boolean recordData = true;
	protected boolean startOnKeyFrame = true;
	protected String fileFormat = "";
	protected String fileVersionDelegateName = "";
	protected String currentFile = "";
	protected String currentDuration = "";
	protected long currentSize = 0;
	protected String recordingStartTime = "";
	protected boolean recordingSet = false;
	protected boolean managedStream = false;
	/**
	 * Statistics are fetched by loadRESTObjects only when this stays true. Both config-taking
	 * constructors turn it off.
	 */
	private boolean loadStats = true;

	@Valid
	protected IncomingStreamConfig streamConfig = null;
	@Valid
	protected StreamRecorderConfig recorderConfig = null;
	@Valid
	protected CurrentIncomingStreamStatistics streamStats = null;
	
	public IncomingStreamModel()
	{
		super();
	}

	public IncomingStreamModel(StreamRecorderConfig recorderConfig)
	{
		super();
		this.recorderConfig = recorderConfig;
		loadStats = false;
	}

	public IncomingStreamModel(IncomingStreamConfig streamConfig, StreamRecorderConfig recorderConfig)
	{
		super();
		this.streamConfig = streamConfig;
		this.recorderConfig = recorderConfig;
		loadStats = false;
	}
	
	/**
	 * Used for REST loading: only the identifiers are set, and every config is fetched later.
	 */
	public IncomingStreamModel(String vhost, String uiAppName, String appType, String section, String instanceName, String streamName)
	{
		super(vhost, uiAppName, appType, section);
		this.streamName = streamName;
		this.instanceName = instanceName;
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getRecorderName()
	{
		return recorderName;
	}

	public String getSegmentationType()
	{
		return segmentationType;
	}

	public String getSourceIp()
	{
		return sourceIp;
	}

	public String getStreamState()
	{
		return streamState;
	}

	public String getErrorString()
	{
		return errorString;
	}

	public String getRecorderInfo()
	{
		return recorderInfo;
	}

	public String getRecorderInfoDetails()
	{
		return recorderInfoDetails;
	}

	public String getCurrentFile()
	{
		return currentFile;
	}

	public StreamRecorderConfig getRecorderConfig()
	{
		return recorderConfig;
	}

	public IncomingStreamConfig getStreamConfig()
	{
		return streamConfig;
	}

	public CurrentIncomingStreamStatistics getStreamStats()
	{
		return streamStats;
	}

	public String getOutputPath()
	{
		return outputPath;
	}

	public String getBaseFile()
	{
		return baseFile;
	}

	public String getFileTemplate()
	{
		return fileTemplate;
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	public String getCurrentDuration()
	{
		return currentDuration;
	}

	public long getCurrentSize()
	{
		return currentSize;
	}

	public String getRecordingStartTime()
	{
		return recordingStartTime;
	}

	public boolean isRecordingSet()
	{
		return recordingSet;
	}

	public void setRecordingSet(boolean recordingSet)
	{
		this.recordingSet = recordingSet;
	}

	public boolean isManagedStream()
	{
		return managedStream;
	}

	public void setManagedStream(boolean managedStream)
	{
		this.managedStream = managedStream;
	}
	
	/**
	 * Adds the stream config to the base list, even when it is null. The recorder config is not
	 * included.
	 */
	@Override
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		List<ConfigBase> retVal = super.getAllConfigBaseObjects();
		retVal.add(streamConfig);

		return retVal;
	}
	
	public String getFileVersionDelegateName()
	{
		return fileVersionDelegateName;
	}

	public void setFileVersionDelegateName(String fileVersionDelegateName)
	{
		this.fileVersionDelegateName = fileVersionDelegateName;
	}

	@Override
	public boolean loadRESTObjects()
	{
		// Both flags start true, so a skipped fetch counts as found.
		boolean streamFound = true;
		boolean recorderFound = true;
		// A config passed to a constructor is kept, and no request is made for it.
		if (streamConfig == null)
		{
			try
			{
				streamConfig = IncomingStreamConfig.getObjectFromREST(vhost, uiAppName, instanceName, streamName, getClientSecurity());
			}
			catch (Exception e)
			{
				streamFound = false;
			}
		}
		
		// The recorder is fetched when the stream itself could not be loaded or reports that
		// recording is set. A recording-only view can therefore still succeed without a stream
		// config.
		if (streamConfig == null || (streamConfig != null && streamConfig.isRecordingSet()))
		{
			if (recorderConfig == null)
			{
				try
				{
					recorderConfig = StreamRecorderConfig.getObjectFromREST(vhost, uiAppName, instanceName, streamName, getClientSecurity());
				}
				catch (Exception e)
				{
					recorderFound = false;
				}
			}
		}
		
		if (loadStats)
		{
			// This fetch has no try block, so a failure propagates to the caller instead of
			// clearing a flag.
			streamStats = CurrentIncomingStreamStatistics.getObjectFromREST(vhost, uiAppName, instanceName, streamName, getClientSecurity());
		}
		
		// The load succeeds if either part was found. It fails only when both fetches were
		// attempted and both threw. A stream without recording always returns true.
		return streamFound | recorderFound;
	}
	
	@Override
	public boolean loadUIData()
	{
		boolean retVal = false;
		// Options and display fields are set only when the base class load succeeds.
		if (super.loadUIData())
		{
			loadOptions();
			retVal = setUIData();
		}
		return retVal;
	}

	/**
	 * Returns true when at least one of the stream or recorder configs is present. When both
	 * exist, recorder values are applied second and win.
	 */
	public boolean setUIData()
	{
		ResourceBundle messages = ResourceBundle.getBundle("messages", currentLocale);
		boolean retVal = false;
		if (streamConfig != null)
		{
			streamName = streamConfig.getStreamName();
			sourceIp = streamConfig.getSourceIp();
			// An empty source address is shown as "none". A null one stays null.
			if (sourceIp != null && sourceIp.isEmpty())
				sourceIp = "none";

			if(streamConfig.isConnected())
			{
				streamState = "Active";
			}
			else
			{
				streamState = "Waiting for Stream";
			}
			
			managedStream = streamConfig.isManagedStream();
			recordingSet = streamConfig.isRecordingSet();
			retVal = true;
		}

		
		if (recorderConfig != null)
		{
			String type = recorderConfig.getSegmentationType();
			// The "none" label is the default, so an unrecognised segmentation type leaves both
			// info strings empty before the options are appended.
			segmentationType = messages.getString("startRecordingDialog.segmentationTypeNone");
			recorderName = recorderConfig.getRecorderName();
			String options = recorderConfig.getOption();
			if (recorderConfig.isRecordData())
				options += " | Record Data";
			if (recorderConfig.isStartOnKeyFrame())
				options += " | Start on KeyFrame";

			if (type.equals("SegmentBySchedule"))
			{
				segmentationType = messages.getString("startRecordingDialog.segmentationTypeSchedule");
				recorderInfo = "Segment Schedule = '" + recorderConfig.getSegmentSchedule() + "' | ";
				recorderInfoDetails = recorderInfo;
			}
			else if (type.equals("SegmentBySize"))
			{
				segmentationType = messages.getString("startRecordingDialog.segmentationTypeSize");
				long segmentSize = recorderConfig.getSegmentSize();
				// Integer division truncates: 10485760 bytes shows as "10MB" and 1572864 bytes as
				// "1MB", while the details string keeps the exact byte count.
				recorderInfo = "Segment Size = " + segmentSize / 1048576 + "MB | ";
				recorderInfoDetails = "Segment Size = " + segmentSize + " Bytes | ";
			}
			else if (type.equals("SegmentByDuration"))
			{
				segmentationType = messages.getString("startRecordingDialog.segmentationTypeDuration");
				recorderInfo = "Segment Duration = " + millisecondsToString(recorderConfig.getSegmentDuration()) + " | ";
				recorderInfoDetails = recorderInfo;
			}

			// The options text ends every summary. For example, an option of "version" with both
			// flags on gives "... | version | Record Data | Start on KeyFrame".
			recorderInfo += options;
			recorderInfoDetails += options;
			// Recorder state, error and name replace what the stream config supplied.
			streamState = recorderConfig.getRecorderState();
			errorString = recorderConfig.getRecorderErrorString();
			streamName = recorderConfig.getRecorderName();
			option = recorderConfig.getOption();
			fileFormat = recorderConfig.getFileFormat();

			if (recorderConfig.getOutputPath() != null)
				outputPath = recorderConfig.getOutputPath().replace('\\', '/');
			baseFile = recorderConfig.getBaseFile();
			recordingStartTime = recorderConfig.getRecordingStartTime();
			if (recorderConfig.getCurrentFile() != null)
				currentFile = recorderConfig.getCurrentFile().replace('\\', '/');
			else
				currentFile = outputPath + "/" + baseFile;
			currentDuration = millisecondsToString(recorderConfig.getCurrentDuration());
			currentSize = recorderConfig.getCurrentSize();
			fileVersionDelegateName = recorderConfig.getFileVersionDelegateName();
			fileTemplate = recorderConfig.getFileTemplate();
			recordData = recorderConfig.isRecordData();
			startOnKeyFrame = recorderConfig.isStartOnKeyFrame();
			// A present recorder config marks the stream as recording, whatever the stream config
			// said.
			recordingSet = true;
			retVal = true;
		}
		return retVal;
	}

	@Override
	public long getDataVersion()
	{
		long retVal = 0;
		try
		{
			// A missing stream config or a non-numeric version falls through to the catch, giving
			// version 0.
			retVal = Long.parseLong(streamConfig.getVersion());
		}
		catch (Exception ex)
		{
		}
		return retVal;
	}

	@Override
	public int compareTo(IncomingStreamModel stream)
	{
		// Ordering is case-insensitive by stream name, so "Cam1" and "cam1" compare equal.
		return this.streamName.compareToIgnoreCase(stream.streamName);
	}

	/**
	 * Formats a millisecond count as HH:MM:SS.mmm. For example, 3723045 gives 1 hour, leaving
	 * 123045, then 2 minutes, leaving 3045, then 3 seconds and 45 ms, producing "01:02:03.045".
	 * Zero or negative input returns "00:00:00.000". Hours are not capped, so 100 hours prints as
	 * "100".
	 */
	private static String millisecondsToString(long stamp)
	{
		long hours, minutes, seconds, milliseconds, tmp;
		String ret = "00:00:00.000";
		if (stamp > 0)
		{
			tmp = stamp;
			hours = tmp / 3600000;
			ret = String.format("%02d", hours);
			tmp = tmp - (hours * 3600000);
			minutes = tmp / 60000;
			ret += ":";
			ret += String.format("%02d", minutes);
			tmp = tmp - (minutes * 60000);
			seconds = tmp / 1000;
			ret += ":";
			ret += String.format("%02d", seconds);
			tmp = tmp - (seconds * 1000);
			milliseconds = tmp;
			ret += ".";
			ret += String.format("%03d", milliseconds);
		}
		return ret;
	}
}
