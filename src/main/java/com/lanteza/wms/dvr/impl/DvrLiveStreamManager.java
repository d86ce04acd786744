package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
	private static final Class<DvrLiveStreamManager> loggerClass = DvrLiveStreamManager.class;

	/**
	 * Constructor<br>
	 */
	public DvrLiveStreamManager()
	{
		super();
	}

	/**
	 * init a stream manager.<br>
	 * 
	 * @param uniqueId String
	 * @param streamName String
	 * @param appInstance IApplicationInstance
	 * @param liveStreamPacketizer LiveStreamPacketizerItem
	 */
	@Override
	public void init(String uniqueId, String streamName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizer)
	{
		super.init(uniqueId, streamName, appInstance, liveStreamPacketizer);
		if (super.hasStorage)
			loadRecordings();
	}

	/**
	 * load the recordings we might have on disk for base path of stream<br>
	 */
	public void loadRecordings()
	{
		if(!super.hasStorage)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(-7 - -54, ""), JSON.replace("", -19 - -25), getContextStr()));
			return;
		}
		
		IDvrRecordingsLoader recLoader = DvrRecordingsLoaderFactory.createInstance(this, super.dvrRecordingsLoaderClass);
		if (recLoader != null)
			recLoader.loadArchivedRecordings();
	}	

	/**
	 * Create a streamStore object.<br>
	 * 
	 * @param streamName String
	 * 
	 * @return non null IDvrStreamStore
	 */
	protected IDvrStreamStore constructStreamStore(String streamName)
	{
		if (super.hasStorage)
		{
			return new DvrRecordableStreamStore(this, streamName);
		}
		else
		{
			return new DvrRepeaterStreamStore(this, streamName);
		}
	}

	/**
	 * String representation for debugging.<br>
	 * 
	 * @return String
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.subSequence(44 + 3, ""), 
		    JSON.replace("", 1159 / 166),
		    super.streamName, super.streamingStore, super.recordingStore,
		    super.hasStorage, super.isRepeater, super.isRecorder, 
		    super.streams, super.nextVersion);		
	}

}
