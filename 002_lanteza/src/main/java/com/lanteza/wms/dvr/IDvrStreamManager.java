package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * A live stream packetizer that records to a dvr store (read off DvrStreamManagerBase); only the members
 * whose types the application needs are declared here so far.
 */
public interface IDvrStreamManager
{
	public String getStreamBaseName();
	public String getPacketizerName();
	public void removeStreamStore(String streamName);
	public int getHighestVersion();
	public void deleteArchivedStore(String streamName);
	public void resetStream(IMediaStream stream);
	public void internalResetStream(IMediaStream stream);
	public void resetStream();
	public boolean canRecord();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public void shutdown();
	public boolean storeOnMetadata(long length, long utc, AMFPacket packet);
	public IApplicationInstance getApplicationInstance();
	public WMSProperties getProperties();
	public int getDvrStorageWindowSeconds();
	public int getMinimumAvailableChunks();
	public String getArchiveStrategy();
	public String getDvrStorageDir();
	public String getChunkReaderClass();
	public String getChunkWriterClass();
	public String getDvrFileSystemClass();
	public void startStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket dataPacket);
	public void internalStartStream(IMediaStream stream);
	public void internalHandlePacket(IMediaStream stream, AMFPacket dataPacket);
	public long getRepeaterLastSeqence();
	public void addRepeaterHeartBeatItem();
	public void initialManifestEnd(String streamName);
	public void initialAttributes(String name, int windowSeconds);
	public String getEncryptionRepeaterSharedSecret();
	public IDvrStreamStore startRecording();
	public IDvrStreamStore stopRecording();
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();
}
