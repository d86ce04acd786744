/*
 * Contract for an HTTP push-publish target that can belong to an adaptive group and a redundancy
 * pair. It builds and sends group playlists, records play item names, and exposes its group, pair,
 * stream and rendition identity.
 */
package com.lanteza.wms.pushpublish.model;

import java.util.List;

public interface IPushPublishHTTPAdaptiveGroup
{
	String createGroupPlaylist(String groupNameKey, List<List<IPushPublishHTTPAdaptiveGroup>> memberList, List<List<IPushPublishHTTPAdaptiveGroup>> groupList);
	String sendAdaptiveGroupPlaylist(String redundancyPairId, String playlistString);

	boolean isDebugLog();
	void addAdaptiveGroupItem(String playItemName);
	List<String> getAdaptiveGroupItems();
	boolean isInAdaptiveGroup();
	boolean isInRedundancyPair();
	boolean isSendToBackupServer();
	boolean supportsRedundancyPlaylists();
	
	String getGroupId();
	String getGroupMemberName();
	String getRedundancyPairId();
	String getSrcStreamName();
	String getDstStreamName();
	String getPlaylistRenditionDescription();
}
