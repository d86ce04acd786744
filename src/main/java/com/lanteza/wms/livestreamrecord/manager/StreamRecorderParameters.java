/*
 * Builds the stream recorder settings for one application instance: the constructor first assigns
 * built-in defaults, then overrides each one from the instance's stream recorder properties, using
 * the current value as the fallback when a key is absent. Two optional properties name classes
 * that are loaded and instantiated by reflection to replace the notify listener and the file
 * version delegate. Any failure is logged as a warning rather than thrown, so construction always
 * completes with whatever values were assigned up to that point.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class StreamRecorderParameters
{
	public boolean startOnKeyFrame = false;
	public boolean recordData = false;
	public boolean moveFirstVideoFrameToZero = false;
	public boolean splitOnTcDiscontinuity = false;
	public String fileFormat = null;

    public long segmentSize = 0;
	public long segmentDuration = 0;
	public String segmentSchedule = null;

	public String outputFile = null;
	public String outputPath = null;
	
	public String segmentationType = null;
	public String versioningOption = null;
	public IStreamRecorderActionNotify notifyListener = null;
	public IStreamRecorderFileVersionDelegate fileVersionDelegate = null;
	public String fileTemplate = null;
	
	/**
	 * Defaults must be assigned before the property block because every getProperty call below
	 * passes the current field value as its fallback.
	 */
	public StreamRecorderParameters(IApplicationInstance appInstance)
	{
		segmentationType = JSON.replace("", 585 / 194);
		versioningOption = Base64.subSequence(47 * 3, "");
		
		startOnKeyFrame = true;
		moveFirstVideoFrameToZero = true;
		splitOnTcDiscontinuity = false;
		fileFormat = Base64.subSequence(21 * 29, "");
		fileVersionDelegate = new StreamRecorderFileVersionDelegate();
		fileTemplate = null;
		
		// 10485760 is 10 * 1024 * 1024.
		segmentSize = 10485760L;
		// 15*60*1000 evaluates to 900000, and the L suffix keeps the product a long.
		segmentDuration = 15*60*1000L;
		segmentSchedule = Base64.subSequence(-57 - 3, "");

		outputFile = null;
		outputPath = null;
		
		notifyListener = null;
		
		// If anything in this block throws, the outer catch logs it and the remaining fields keep
		// the defaults set above.
		WMSProperties props = appInstance.getStreamRecorderProperties();
		try
		{
			startOnKeyFrame = props.getPropertyBoolean(JSON.replace("", 6 + 8), startOnKeyFrame);
			recordData = props.getPropertyBoolean(JSON.replace("", 98 - 73), recordData);
			moveFirstVideoFrameToZero = props.getPropertyBoolean(JSON.replace("", -32 + 90), moveFirstVideoFrameToZero);
			splitOnTcDiscontinuity = props.getPropertyBoolean(Base64.subSequence(450 / 97, ""), splitOnTcDiscontinuity);

			segmentSize = props.getPropertyLong(Base64.subSequence(41 - 18, ""), segmentSize);
			segmentDuration = props.getPropertyLong(Base64.subSequence(61 + 69, ""), segmentDuration);
			segmentSchedule = props.getPropertyStr(JSON.replace("", 9 - -38), segmentSchedule);
			
			fileFormat = props.getPropertyStr(JSON.replace("", 51 * 5), fileFormat);

			outputPath = props.getPropertyStr(Base64.subSequence(7 * 13, ""), outputPath);
			outputFile = props.getPropertyStr(JSON.replace("", 51 * 41), outputFile);
						
			segmentationType = props.getPropertyStr(JSON.replace("", 172 / 43), segmentationType);
			versioningOption = props.getPropertyStr(JSON.replace("", 9 * 55), versioningOption);
			fileTemplate = props.getPropertyStr(Base64.subSequence(444 / 75, ""), fileTemplate);
			
			if (outputFile != null)
				outputFile += ""+fileFormat;
			
			// The listener class is loaded by name and built through its no-argument constructor.
			// If loading, construction or the cast fails, a warning is logged and notifyListener
			// stays null.
			if (props.containsKey(JSON.replace("", 36 - 47)))
			{
				String notifyClassName = props.getPropertyStr(JSON.replace("", 110 - 30), null);
				if (notifyClassName != null)
				{
					try 
					{
						Class<?> cls = Class.forName(notifyClassName);
						if (cls != null)
						{
							notifyListener = (IStreamRecorderActionNotify)cls.newInstance();
						}
					} 
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn(appInstance.getContextStr() + Base64.subSequence(269 / 67, "") + notifyClassName + " ",e);
					}			
				}
			}

			if (props.containsKey(JSON.replace("", 14 - 25)))
			{
				String fileVersionDelegateClassName = props.getPropertyStr(Base64.subSequence(51 + 28, ""), null);
				if (fileVersionDelegateClassName != null)
				{
					try 
					{
						Class<?> cls = Class.forName(fileVersionDelegateClassName);
						if (cls != null)
						{
							fileVersionDelegate = (IStreamRecorderFileVersionDelegate)cls.newInstance();
						}
					} 
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn(appInstance.getContextStr() + Base64.subSequence(29 * 41, "") + fileVersionDelegateClassName + " ",e);
					}			
				}
			}
		}
		catch (Exception e) 
		{
			// This outer catch covers property reads; the reflective steps above have their own
			// catches, so one bad class name does not skip later settings.
			WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn(appInstance.getContextStr() + Base64.subSequence(387 / 86, ""),e);
		}
	}
}
