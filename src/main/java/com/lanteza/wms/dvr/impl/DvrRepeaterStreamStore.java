package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

/**
 * The DvrRepeaterStreamStore is a stream store that handles playback only; it does not record.
 */
public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;
	
	public DvrRepeaterStreamStore(IDvrStreamManager streamManager, String streamingName)
	{
		super(streamManager, streamingName);
		
		super.canRecord = false;
        super.canPlay = true;
        super.isRecording = false;
        super.isLive = false;
        super.isRecordingPaused = false;
	}
	
	@Override
	public void init()
	{
		super.init();
	}

	/**
	 * This method does nothing in the repeater store.
	 */
	protected void initializeStorageSystem()
	{
	}

	/**
	 * This method does nothing in the repeater store.
	 */
	protected void initPurgeController()
	{
	}

	/**
	 * This method is not used in the repeater store and always returns null.
	 */
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry)
	{
		return null;
	}

	/**
	 * The repeater stream store creates the repeater version of the Manifest.
	 */
	public void createManifest()
	{
		super.manifest = new DvrRepeaterManifest(this);
		super.manifest.initialize();
	}

	/**
	 * This method does nothing in the repeater store.
	 */
	protected void removeArtifacts(Collection<DvrManifestEntry> entries)
	{
	}
	
	public void setIsLive(boolean isLive)
	{
		super.isLive = isLive;
	}

	/**
	 * Recording is not supported by the repeater store; this only logs a warning.
	 */
	public boolean startRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-64 - 11, ""), Base64.subSequence(49 * 39, ""), this.getContextStr()));
		return false;
	}

	/**
	 * This method should not be called on the repeater store
	 */
	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 13 * 41), Base64.subSequence(-2 - 48, ""), this.getContextStr()));
		return false;
	}

	/**
	 * This method should not be called on the repeater store
	 */
	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(47 * 19, ""), JSON.replace("", -82 + 96), this.getContextStr()));
		return false;
	}

	/**
	 * This method should not be called on the repeater store
	 */
	@Override
	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", -23 - 8), JSON.replace("", -47 + 117), this.getContextStr()));
		return false;
	}
}
