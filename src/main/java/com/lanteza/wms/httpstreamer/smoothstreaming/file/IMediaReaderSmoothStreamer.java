package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaReader;

/**
 * A media reader that fills smooth streaming index entries. It returns audio or video fragment
 * lists starting at a given decode timestamp.
 */
public interface IMediaReaderSmoothStreamer extends IMediaReader
{
	void setSmoothVideo(boolean isVideo);
	void setSmoothAudio(boolean isAudio);
	void setSmoothStreamingMediaMajorVersion(int version);
	void setSmoothStreamingMediaMinorVersion(int version);
	void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
	void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry);
	SmoothStreamerFileFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long startDts, int frags);
	SmoothStreamerFileFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long startDts, int frags);
}
