package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the HTTP ingest push outputs (HLS, HDS, DASH): the ingest host, stream id and event
 * of the target, the ingest and playback domains built from them, whether the output is the
 * backup of a redundant pair, and the shared playlists of the pushed stream. The keys the target is
 * read under are hidden in the code, so no entry sets them here; the protocol classes
 * build and send the chunks and playlists.
 */
public abstract class PushPublishHTTPAkamaiBase extends PushPublishBase
{

	protected String akamaiHostId = null;
	protected String akamaiStreamId = null;
	protected String akamaiEventName = null;
	protected String akamaiProtocolName = null;
	protected String akamaiPlaybackURLPrefix = "";
	protected String httpIngressDomainSuffix = "";
	protected String httpIngressDomainOverride = null;
	protected String httpPlaybackDomainOverride = null;
	/**
	 * Default ingest port; init replaces it with any configured port other than 1935.
	 */
	protected int ingressPort = 80;

	protected String playlistName = null;
	protected String playlistCrossName = null;
	/**
	 * Replaced in init by the map already shared under playlistCrossName, if there is one.
	 */
	protected PushPublishHTTPPlaylistMap playlistMap = new PushPublishHTTPPlaylistMap();

	protected boolean redundant = false;
	protected boolean sendToBackupServer = false;
	protected boolean supportRedundancyManifests = false;
	protected boolean reuseSockets = true;
	protected boolean fakePosts = false;
	protected boolean pushPublishHTTPPlayListDebug = false;

	protected List<String> adaptiveGroupItems = new ArrayList<String>();
	/**
	 * Stays at 3 until setPlaylistCountFromPacketizer supplies a positive count.
	 */
	protected int playlistChunkCount = 3;

	/**
	 * The last argument is kept as redundant before super.init runs; super.init always gets false
	 * in its place.
	 */
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String, String> streamParams, HashMap<String, String> paramMap, boolean redundant)
	{
		this.redundant = redundant;
		super.init(appInstance, srcStreamName, stream, streamParams, paramMap, false);

		// Port 1935 and an unset port keep the ingest on the default port.
		if (port > 0 && port != 1935)
			ingressPort = port;
		// Without a destination name, the ingest uses the source stream's name.
		if (this.dstStreamName == null)
			this.dstStreamName = srcStreamName;

		// share the playlists of the cross-session name the protocol class set before this init; the
		// first session builds them (disconnect lets go of the builder, the context's watchdog drops the map)
		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		// Lookup and registration share one lock, so sessions with the same cross name always end
		// up sharing one map.
		synchronized(pushPublishContext.getCrossSessionLock())
		{
			IPushPublishCrossSession crossSession = pushPublishContext.getCrossSession(playlistCrossName);
			// A missing entry, or one of another type, is replaced by this session's own map.
			if (crossSession instanceof PushPublishHTTPPlaylistMap)
				playlistMap = (PushPublishHTTPPlaylistMap)crossSession;
			else
				pushPublishContext.putCrossSession(playlistCrossName, playlistMap);
			// Only the first builder claims the map; later sessions write into it and leave the
			// owner in place.
			if (playlistMap.getBuilder() == null && this instanceof IPushPublishHTTPOutputBuilder)
				playlistMap.setBuilder((IPushPublishHTTPOutputBuilder)this);
		}
	}

	/**
	 * The ingest host: the override when set, else the host id with the domain suffix.
	 */
	public String getIngressDomain()
	{
		if (httpIngressDomainOverride != null)
			return httpIngressDomainOverride;
		return akamaiHostId + httpIngressDomainSuffix;
	}

	public String getIngressPath()
	{
		// The event part is left out when no event is set, and the stream id falls back to the
		// host id.
		return "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? ("") : ("" + akamaiEventName)) + "" + dstStreamName;
	}

	public String getAkamaiIngressAdaptiveGroupPath(String akamaiAdaptiveGroupName)
	{
		return "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? ("") : ("" + akamaiEventName)) + "" + akamaiAdaptiveGroupName;
	}

	/**
	 * Drops the pushing and starts it again.
	 */
	public void resetConnection()
	{
		// The old connection is closed before the new one opens.
		disconnect();
		connect();
	}

	/**
	 * How many chunks the pushed playlists keep: as many as the packetizer's playlists.
	 */
	public void setPlaylistCountFromPacketizer(int playlistChunkCount)
	{
		// Zero or a negative count keeps the previous value.
		if (playlistChunkCount > 0)
			this.playlistChunkCount = playlistChunkCount;
	}

	public String getAkamaiHostId()
	{
		return akamaiHostId;
	}

	public String getAkamaiStreamId()
	{
		return akamaiStreamId;
	}

	/**
	 * The stream id as the ingest paths use it (the host id when no stream id is set).
	 */
	public String getResolvedAkamaiStreamId()
	{
		return akamaiStreamId == null ? akamaiHostId : akamaiStreamId;
	}

	public String getAkamaiEventName()
	{
		return akamaiEventName;
	}

	public int getIngressPort()
	{
		return ingressPort;
	}

	public String getAkamaiIngressURL()
	{
		// The default port 80 is left out of the URL; any other ingress port is written in.
		return "" + getIngressDomain() + (ingressPort == 80 ? "" : "" + ingressPort) + "" + getIngressPath();
	}

	public String getAkamaiPlaybackDomain()
	{
		// Without a playback override, playback uses the ingest host, which may itself be
		// overridden.
		if (httpPlaybackDomainOverride != null)
			return httpPlaybackDomainOverride;
		return getIngressDomain();
	}

	public String getAkamaiPlaybackURL()
	{
		return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + Base64.subSequence(51 * 27, "") + getIngressPath();
	}

	public String getAkamaiPlaybackAdaptiveGroupURL(String akamaiAdaptiveGroupName)
	{
		return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + Base64.subSequence(51 * 27, "") + getAkamaiIngressAdaptiveGroupPath(akamaiAdaptiveGroupName);
	}

	/**
	 * How many chunks a pushed playlist lists (the packetizer's playlist length).
	 */
	public int getPlaylistCount()
	{
		return playlistChunkCount;
	}

	public boolean isRedundant()
	{
		return redundant;
	}

	public boolean isSendToBackupServer()
	{
		return sendToBackupServer;
	}

	public boolean supportsRedundancyPlaylists()
	{
		return supportRedundancyManifests;
	}

	public boolean isDebugLog()
	{
		// Reports the stream debug flag from the base, not the playlist debug flag that
		// setDebugLog also sets.
		return pushPublishStreamDebug;
	}

	public void setDebugLog(boolean debugLog)
	{
		super.setDebugLog(debugLog);
		// Playlist debug follows the same switch as stream debug.
		this.pushPublishHTTPPlayListDebug = debugLog;
	}

	public void addAdaptiveGroupItem(String playItemName)
	{
		adaptiveGroupItems.add(playItemName);
	}

	public List<String> getAdaptiveGroupItems()
	{
		// Returns the live list, so anything added through it changes isInAdaptiveGroup.
		return adaptiveGroupItems;
	}

	public boolean isInAdaptiveGroup()
	{
		return !adaptiveGroupItems.isEmpty();
	}

	public boolean isInRedundancyPair()
	{
		// Same flag as isRedundant, taken from init's last argument.
		return redundant;
	}

	public String getGroupId()
	{
		// Unlike the ingest paths, a null event name is not skipped here; string concatenation
		// writes it as null.
		return getResolvedAkamaiStreamId() + "" + akamaiEventName;
	}

	public String getGroupMemberName()
	{
		return dstStreamName;
	}

	public String getRedundancyPairId()
	{
		// Two outputs get the same pair id only when stream id, event and destination name all
		// match.
		return getGroupId() + "" + dstStreamName;
	}

	public String getPlaylistRenditionDescription()
	{
		return dstStreamName;
	}
}
