package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import java.util.List;
import java.util.Map;

/**
 * Hooks for dvr playback: stream version choice, playlist readiness, bitrate, the playlist request
 * built from the query map, and mbr alignment.
 */
public interface IDvrPlayerAdapter
{
	String determineStreamVersion(IDvrStreamManager dvrStreamManager, String requestedStream);
	boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest playlistRequest);
	/**
	 * The list overloads cover several stores in one request.
	 */
	boolean isPlaylistReady(List<IDvrStreamStore> dvrStreamStores, DvrPlaylistRequest playlistRequest);
	int calcBitrate(IDvrStreamStore store, int mediaType, long timecode);
	/**
	 * This overload works from a given list of entries, with no store lookup.
	 */
	int calcBitrate(List<DvrManifestEntry> entries);
	DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, Map<String, String> queryMap);
	DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, List<IDvrStreamStore> dvrStreamStores, Map<String, String> queryMap);
	IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession hsSession);
}
