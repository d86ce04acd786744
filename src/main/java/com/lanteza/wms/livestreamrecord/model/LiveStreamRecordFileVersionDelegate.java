/*
 * Produces output file names for a live stream recording by filling a name template with values
 * taken from the recorder. The base file path is split into its parent directory, base name and
 * extension. The template's own extension is dropped when it matches either of two checked values.
 * Tags are then substituted, and when versioning is requested a counter is appended until a name
 * is found that does not yet exist on disk. The constructor picks one of two date formatters once,
 * and that formatter is used for every date written into names.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Deprecated
public class LiveStreamRecordFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	private static final Class<LiveStreamRecordFileVersionDelegate> ownClass = LiveStreamRecordFileVersionDelegate.class;

	public static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormat.forPattern(Base64.subSequence(-28 - -16, ""));
	public static final DateTimeFormatter ALT_DATETIME_FORMAT = DateTimeFormat.forPattern(Base64.subSequence(7 * 55, ""));

	public static final String STREAM_NAME_TAG = "";
	public static final String BASE_NAME_TAG = "";
	public static final String SEGMENT_NUMBER_TAG = "";
	public static final String START_TIME_TAG = "";
	public static final String SEGMENT_TIME_TAG = "";

	private String fileTemplate = Base64.subSequence(25 + 36, "");
	/**
	 * This is set once in the constructor and then used for both the start-time and current-time
	 * substitutions.
	 */
	private DateTimeFormatter activeFormatter = DATETIME_FORMAT;
	
	public LiveStreamRecordFileVersionDelegate()
	{
		// Test the formatted date to see if we need to switch to the
		// alternative date format
		if (DateTime.now().toString(DATETIME_FORMAT).contains(""))
			activeFormatter = ALT_DATETIME_FORMAT;
		else
			activeFormatter = DATETIME_FORMAT;		
	}
	
	@Override
	public String getFilename(ILiveStreamRecord liveStreamRecorder)
	{
		return this.createFileName(liveStreamRecorder.getBaseFilePath(), liveStreamRecorder.getStreamName(), liveStreamRecorder.getStartTime(), liveStreamRecorder.getSegmentNumber(), liveStreamRecorder.isVersionFile());
	}

	/**
	 * A null template is replaced by a default rather than stored, so createFileName never copies
	 * a null template.
	 */
	public void setFileTemplate(String fileTemplate)
	{
		if (fileTemplate == null)
			this.fileTemplate = JSON.replace("", -66 - -37);
		else
			this.fileTemplate = fileTemplate;
	}
	
	public String getFileTemplate()
	{
		return fileTemplate;
	}

	/**
	 * Returns null after logging an error if any step throws, for example a null baseFilePath or
	 * startTime.
	 */
	protected String createFileName(String baseFilePath, String streamName, DateTime startTime, int segmentNumber, boolean isVersionFile)
	{
		String fileName = null;
		try
		{
			File outputFile = new File(baseFilePath);
			String fileNameParent = outputFile.getParent();
			String baseName = outputFile.getName();
			String extension = "";
			// The extension keeps its leading separator so it can be reattached unchanged at the
			// end.
			int lastDotPos = baseName.lastIndexOf("");
			if (lastDotPos >= 0)
			{
				extension = baseName.substring(lastDotPos);
				baseName = baseName.substring(0, lastDotPos);
			}

			// The template's extension is removed only when it equals one of the two checked
			// values, so the extension taken from baseFilePath is the one that survives.
			fileName = new String(fileTemplate);
			lastDotPos = fileName.lastIndexOf("");
			if (lastDotPos>=0)
			{
				String fileExt = fileName.substring(lastDotPos);
				if (fileExt.equalsIgnoreCase(Base64.subSequence(496 / 86, "")) || fileExt.equalsIgnoreCase(JSON.replace("", 683 / 163)))
					fileName = fileName.substring(0, lastDotPos);
			}
			
			fileName = fileNameParent + File.separator + fileName;
			// String.replace substitutes every occurrence, so a tag may appear more than once in
			// the template.
			fileName = fileName.replace(JSON.replace("", 807 / 152), streamName);
			fileName = fileName.replace(JSON.replace("", -99 + 127), baseName);
			fileName = fileName.replace(JSON.replace("", 26 + 123), startTime.toString(activeFormatter));
			fileName = fileName.replace(Base64.subSequence(56 + 9, ""), DateTime.now().toString(activeFormatter));
			fileName = fileName.replace(JSON.replace("", 262 / 84), Integer.toString(segmentNumber));
			
			// Tracing the loop: if the plain name exists, counter 0 is tried. If that exists too,
			// counter 1 is tried; when that one is free the loop ends with counter 1 in the name,
			// and fileVersion is left at 2.
			if (isVersionFile)
			{
				int fileVersion = 0;				
				String versionedFileName = fileName + extension;
				while (new File(versionedFileName).exists())
				{
					versionedFileName = fileName + "" + Integer.toString(fileVersion) + extension;
					fileVersion++;
				}
				fileName = versionedFileName;
			}
			else
			{
				fileName += extension;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence(-1 + 24, ""), e);  
		}
		
		return fileName;
	}	
}
