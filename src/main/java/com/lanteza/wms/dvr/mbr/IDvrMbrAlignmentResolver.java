package com.lanteza.wms.dvr.mbr;

/** Works out (and keeps up to date) how the chunks of the bitrates of a multi-bitrate dvr stream line up in one playlist. */
public interface IDvrMbrAlignmentResolver
{
	public boolean isLogToSystem();
	public void createAlignment();
	public void updateAlignment();
	public DvrChunkSpans[] getStoreSpans();
	public DvrChunkSpans[] getStoreSpansUpdate();
	public void createPlaylistMap(DvrChunkSpans[] storeSpans);
	public void updatePlaylistMap(DvrChunkSpans[] storeSpans);
}
