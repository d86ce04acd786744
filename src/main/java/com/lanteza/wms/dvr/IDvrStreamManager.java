package com.lanteza.wms.dvr;

import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import java.util.List;

/**
 * A live stream packetizer that records a stream to versioned dvr stream stores and serves them to the
 * dvr players and repeaters (read off DvrStreamManagerBase and its callers).
 */
public interface IDvrStreamManager extends ILiveStreamPacketizer
{
	public String getStreamBaseName();
	public String getPacketizerName();
	public String getContextStr();
	/**
	 * The store being recorded into is set apart from the default store used for streaming.
	 */
	public IDvrStreamStore getRecordingStreamStore();
	public void setRecordingStreamStore(IDvrStreamStore store);
	public void setDefaultStreamingStore(IDvrStreamStore store);
	public IDvrStreamStore getDefaultStreamingStore();
	public void removeStreamStore(String streamName);
	public List<IDvrStreamStore> getStreamStores();
	public IDvrStreamStore getHighestVersionedStore();
	public int getHighestVersion();
	public IDvrStreamStore getStreamStore(String streamName);
	/**
	 * Each recording control returns the store it acted on.
	 */
	public IDvrStreamStore startRecording();
	public IDvrStreamStore stopRecording();
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder dvrStreamInfo);
	public void deleteArchivedStore(String streamName);
	/**
	 * startStream, handlePacket and resetStream each have an internal twin with the same
	 * arguments.
	 */
	public void resetStream(IMediaStream stream);
	public void internalResetStream(IMediaStream stream);
	public void resetStream();
	public boolean canRecord();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public void shutdown();
	/**
	 * Takes a count and a packet holder for each of video, audio and timed text. The result
	 * describes where the chunks were stored.
	 */
	public DvrChunkStorageInfo storeChunks(int videoCount, DvrPacketHolder videoPackets, int audioCount, DvrPacketHolder audioPackets, int timedTextCount, DvrPacketHolder timedTextPackets);
	/**
	 * Returns whether the onMetadata packet was stored.
	 */
	public boolean storeOnMetadata(long length, long utc, AMFPacket packet);
	public void addDvrRecordingListener(IDvrRecordingListener listener);
	public void removeDvrRecordingListener(IDvrRecordingListener listener);
	/**
	 * Takes the same arguments as IDvrRecordingListener.timeReset, plus the store.
	 */
	public void notifyTimeReset(IDvrStreamStore store, long oldTimecode, long newTimecode, TimeMapRecord record);
	public void addDvrStoreListener(IDvrStoreListener listener);
	public void removeDvrStoreListener(IDvrStoreListener listener);
	public void notifyDvrStreamStoreCreate(IDvrStreamStore store);
	public void notifyDvrStreamStoreInit(IDvrStreamStore store);
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore store);
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore store);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean success);
	public IApplicationInstance getApplicationInstance();
	public WMSProperties getProperties();
	public int getDvrStorageWindowSeconds();
	public int getMinimumAvailableChunks();
	public String getArchiveStrategy();
	public String getDvrStorageDir();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler);
	public String getChunkReaderClass();
	public String getChunkWriterClass();
	public String getDvrFileSystemClass();
	public void startStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket dataPacket);
	public void internalStartStream(IMediaStream stream);
	public void internalHandlePacket(IMediaStream stream, AMFPacket dataPacket);
	public long getRepeaterLastSeqence();
	public void addRepeaterHeartBeatItem();
	public void stateChange(String streamName, DvrStreamStoreState storeState);
	/**
	 * initialManifest is called per stream name, and initialManifestEnd closes that stream's
	 * initial manifest.
	 */
	public void initialManifest(String streamName, IDvrManifest manifest);
	public void initialManifestEnd(String streamName);
	public void initialAttributes(String name, int windowSeconds);
	/**
	 * Both repeater item getters fill the list passed in rather than returning one.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterHolders);
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup entryRanges);
	public void addManifestEntries(String streamName, List<DvrManifestEntry> manifestEntries, String repeaterGUIDKey);
	/**
	 * Gives the items after lastRequestedSequence, as opposed to the full initial set.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> items, long lastRequestedSequence);
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public String getEncryptionRepeaterSharedSecret();
	public List<IDvrEncryptionInfo> getCurrentEncryptions();
	public void loadRecordings();
}
