package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import java.util.List;
import java.util.Set;

/**
 * The session calls init, open and indexFile in that order before it caches an index. It calls
 * close when any of these fails or when the session shuts down. For HTTP origin sessions,
 * isReloadMediaList returning true makes the session drop the cached index and build a new one.
 */
public interface IHTTPStreamerSmoothStreamerIndex
{
	List<String> getStreamNames();
	void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP);
	void indexFile();
	Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries();
	void close();
	void open();
	String getPlaylistStr();
	String getTitleStr();
	void setTitleStr(String titleStr);
	SmoothStreamerFileFragmentList getFragment(final int httpStreamerAssetType, final int trackId, final long timecode, final boolean waitFullDuration);
	IHTTPStreamerSession getHttpStreamerSession();
	String getStreamName();
	PlayReadyKeyInfo getPlayReadyKeyInfo();
	PlayReadyEncryptor getPlayReadyEncryptorAudio();
	PlayReadyEncryptor getPlayReadyEncryptorVideo();
	long getIndexVideoStartTimecode();
	void setIndexVideoStartTimecode(long timecode);
	IHTTPStreamerApplicationContext getAppContext();
	String getVODTranscodeNGRP();
	void setVODTranscodeNGRP(String vodTranscodeNGRP);
	boolean isReloadMediaList();
}
