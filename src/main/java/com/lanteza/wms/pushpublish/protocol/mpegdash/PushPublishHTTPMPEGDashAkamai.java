/*
 * Pushes a live MPEG-DASH stream to an HTTP ingest server and keeps a rolling MPD manifest for it
 * there. createOutputItem gathers the init chunks, plus any media chunks newer than the last sent
 * id, from the MPEG-DASH packetizer. sendOutput then posts each chunk, recording it through
 * addChunkToPlaylist in a per-track playlist. After that it rebuilds the manifest with
 * getManifest, posts it, and sends DELETE requests for entries that have aged out. The two track
 * playlists and the two init entries are shared state, guarded by the playlistMap monitor, and
 * manifest building also runs under manifestLock. The adaptive-group methods build group, member
 * and redundancy-pair ids and post a group playlist, and connect must run first because it creates
 * the pusher that later calls use.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerApplicationContextMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Push publishes a live MPEG-DASH stream to an Akamai ingest server over HTTP.
 */
public class PushPublishHTTPMPEGDashAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
	/**
	 * Class key passed to WMSLoggerFactory for every log call made by this class.
	 */
	public static final Class<PushPublishHTTPMPEGDashAkamai> CLASS = PushPublishHTTPMPEGDashAkamai.class;
	public static final String CLASSNAME = "";

	public static final String LIVESTREAMPACKETIZER_NAME = "";
	public static final String HTTPADAPTER_NAME = "";
	public static final String PLAYLISTNAME = "";

	/**
	 * Track type code meaning no track has been chosen yet; getLastChunkId resets lastChunkType to
	 * it whenever a track reports no chunk.
	 */
	public static final int NONE = -1;
	/**
	 * Track type code stored in each output chunk's type field and in lastChunkType;
	 * addChunkToPlaylist routes chunks of this type into videoPlaylist.
	 */
	public static final int VIDEO = 0;
	/**
	 * Track type code for audio chunks; any chunk type other than VIDEO or AUDIO makes
	 * addChunkToPlaylist return null, so sendOutput skips that chunk.
	 */
	public static final int AUDIO = 1;

	//Template media chunk name tags
	public static final String TYPEPLACEHOLDER = "";
	public static final String BITRATEKBPSPLACHOLDER = "";
	public static final String BITRATEKBPSSTRING = "";
	public static final String REPRESENTATIONID = "";
	public static final String STARTTIMEPLACHOLDER = "";
	public static final String INITCHUNKFILENAMETEMPLATE = "";
	public static final String INITCHUNKFILENAME = "";
	public static final String MEDIACHUNKFILENAMETEMPLATE = "";
	public static final String MEDIACHUNKFILENAME = "";
	
	//Akamai MPEG-DASH chunk duration, constant
	public static final int AKAMAIMPEGDASHCHUNKDURATION = 6000;
	
	public static final String DATEFORMAT = "";

	/**
	 * Fallback bandwidth in bits per second, used in the audio representation when the packetizer
	 * reports zero or a negative audio bitrate.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	/**
	 * Fallback bandwidth in bits per second, used in the video representation when the packetizer
	 * reports zero or a negative video bitrate.
	 */
	public static final int BITRATE_DEFAULT_VIDEO = 500000;

	/**
	 * FastDateFormat instances can be shared between threads; this one uses GMT and the US locale
	 * and formats the manifest's publish time and availability start time.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.replace("",1075 / 196),SystemUtils.gmtTimeZone,Locale.US);

	//Chunk duration written to the manifest
	private int akamaiChunkDuration = AKAMAIMPEGDASHCHUNKDURATION;

	/**
	 * Created in connect and set back to null in disconnect; getPlaylistRenditionDescription and
	 * sendAdaptiveGroupPlaylist call it directly, so they rely on connect having run.
	 */
	private PushPublishHTTPPusher pusher = null;
	/**
	 * When true, sendOutput ends each cycle by removing the entries that addChunkToPlaylist
	 * flagged for deletion and sending an HTTP DELETE for each one.
	 */
	private boolean deleteSentChunks = true;
	/**
	 * Counts every chunk POST attempt, including simulated ones; disconnect logs it next to
	 * chunkPostSuccessCount.
	 */
	private int chunkPostCount = 0;
	/**
	 * Counts chunk POSTs that returned a 2xx status; a null result counts as an attempt but not as
	 * a success.
	 */
	private int chunkPostSuccessCount = 0;
	/**
	 * Counts DELETE attempts made in the cleanup pass of sendOutput.
	 */
	private int deleteCount = 0;
	private int deleteSuccessCount = 0;
	/**
	 * Counts manifest POST attempts; a POST is only made in cycles where at least one chunk post
	 * succeeded.
	 */
	private int playlistPostCount = 0;
	private int playlistPostSuccessCount = 0;
	/**
	 * Running total of fragment list sizes of successful chunk posts plus manifest string lengths
	 * of successful manifest posts.
	 */
	private long bytesSent = 0L;
	/**
	 * Remembers which track getLastChunkId took its id from last time, so later calls keep
	 * following that track until it reports -1.
	 */
	private int lastChunkType = PushPublishHTTPMPEGDashAkamai.NONE;

	/**
	 * Held while sendOutput builds the manifest and while resetNewPacketizer changes the playlist
	 * count, so those two steps never overlap.
	 */
	private Object manifestLock = new Object();

	/**
	 * Optional override set by setRepresentationId; while it is null, each use derives an id from
	 * the track playlist's bitrate in kbps.
	 */
	private String representationId = null;

	/**
	 * Created on the first video chunk in addChunkToPlaylist; holds media entries in send order,
	 * with the ones flagged for deletion at its head.
	 */
	private PushPublishHTTPPlaylistList videoPlaylist = null;
	/**
	 * Audio counterpart of videoPlaylist, with the same creation and ordering rules.
	 */
	private PushPublishHTTPPlaylistList audioPlaylist = null;

	/**
	 * Latest video init entry; it is kept outside the playlist so the deletion flags never touch
	 * it, and getManifest leaves the video track out while it is null.
	 */
	private PushPublishHTTPMPEGDashPlaylistEntry videoInitEntry = null;
	/**
	 * Latest audio init entry; getManifest and getPlaylistRenditionDescription treat the audio
	 * track as absent until it is set.
	 */
	private PushPublishHTTPMPEGDashPlaylistEntry audioInitEntry = null;

	@Override
	public void init(IApplicationInstance appInstance,String dstStreamName,IMediaStream stream,HashMap<String,String> params,HashMap<String,String> props,boolean isRedundant)
	{
		// The cross-session playlist name, playlist name and protocol name are assigned before
		// super.init runs, so they are already set when the base class initializes.
		this.playlistCrossName = Base64.subSequence(-27 - -54,"") + appInstance.getContextStr() + "" + dstStreamName;
		this.playlistName = Base64.subSequence(719 / 172,"");
		this.akamaiProtocolName = Base64.subSequence(-17 - 40,"");
		super.init(appInstance,dstStreamName,stream,params,props,isRedundant);
		WMSProperties wmsProperties = appInstance.getProperties();
		// Each property lookup falls back to the field's current value, so a missing property
		// leaves the earlier setting in place; when both of these two keys are set, the second one
		// wins.
		this.httpIngressDomainSuffix = wmsProperties.getPropertyStr(JSON.replace("",73 - 58),this.httpIngressDomainSuffix);
		this.httpIngressDomainSuffix = wmsProperties.getPropertyStr(Base64.subSequence(1012 / 245,""),this.httpIngressDomainSuffix);
		this.httpIngressDomainOverride = wmsProperties.getPropertyStr(JSON.replace("",47 * 37),this.httpIngressDomainOverride);
		this.httpPlaybackDomainOverride = wmsProperties.getPropertyStr(Base64.subSequence(87 + 9, ""),this.httpPlaybackDomainOverride);

		// Application properties can switch on redundancy manifests; when the property is absent,
		// the value set by super.init is kept.
		this.supportRedundancyManifests = wmsProperties.getPropertyBoolean(Base64.subSequence(1029 / 189,""),this.supportRedundancyManifests);
	}

	/**
	 * Builds the MPD text from the current video and audio playlists while holding the playlistMap
	 * monitor, so entries cannot be added or removed mid-build. It returns an empty string when no
	 * track is ready or when the chosen first or last entry has no chunk. Any exception is logged,
	 * and the text built up to that point is returned.
	 */
	public String getManifest(LiveStreamPacketizerMPEGDash packetizer)
	{
		StringBuffer playlist = new StringBuffer();
		try
		{
			synchronized (this.playlistMap)
			{
				MediaCodecInfoVideo vci = packetizer.getCodecInfoVideo();
				MediaCodecInfoAudio aci = packetizer.getCodecInfoAudio();

				// A track counts only when its list has entries, its init entry is recorded and
				// the packetizer reports codec info for it; the same test appears in
				// getPlaylistRenditionDescription.
				boolean hasVideo = this.videoPlaylist != null && !this.videoPlaylist.entries.isEmpty() && this.videoInitEntry != null && vci != null;
				boolean hasAudio = this.audioPlaylist != null && !this.audioPlaylist.entries.isEmpty() && this.audioInitEntry != null && aci != null;

				if(hasVideo || hasAudio)
				{
					// Get the current start chunk and last chunk for all playlists
					PushPublishHTTPMPEGDashPlaylistEntry firstPlaylistEntry = null;
					// The first and last entries chosen here set the manifest-wide timing values:
					// availability start, total duration and update period.
					PushPublishHTTPMPEGDashPlaylistEntry lastPlaylistEntry = null;

					PushPublishHTTPMPEGDashPlaylistEntry firstVideoPlaylistEntry = null;
					PushPublishHTTPMPEGDashPlaylistEntry firstAudioPlaylistEntry = null;
					PushPublishHTTPMPEGDashPlaylistEntry lastVideoPlaylistEntry = null;
					PushPublishHTTPMPEGDashPlaylistEntry lastAudioPlaylistEntry = null;

					int firstVideoChunkIdx = 0;
					int firstAudioChunkIdx = 0;
					int lastVideoChunkIdx = 0;
					int lastAudioChunkIdx = 0;

					if(hasVideo)
					{
						// Skips leading entries already flagged for deletion. They stay in the
						// list until sendOutput's delete pass removes them, so the timeline starts
						// at the first entry still kept.
						while(((PushPublishHTTPMPEGDashPlaylistEntry)this.videoPlaylist.entries.get(firstVideoChunkIdx)).delete)
							firstVideoChunkIdx++;
						// The last entry is always the newest one added, because
						// addChunkToPlaylist only appends.
						lastVideoChunkIdx = this.videoPlaylist.entries.size() - 1;

						firstPlaylistEntry = firstVideoPlaylistEntry = (PushPublishHTTPMPEGDashPlaylistEntry)this.videoPlaylist.entries.get(firstVideoChunkIdx);
						lastPlaylistEntry = lastVideoPlaylistEntry = (PushPublishHTTPMPEGDashPlaylistEntry)this.videoPlaylist.entries.get(lastVideoChunkIdx);
					}

					if(hasAudio)
					{
						while(((PushPublishHTTPMPEGDashPlaylistEntry)this.audioPlaylist.entries.get(firstAudioChunkIdx)).delete)
							firstAudioChunkIdx++;
						lastAudioChunkIdx = this.audioPlaylist.entries.size() - 1;

						firstPlaylistEntry = firstAudioPlaylistEntry = (PushPublishHTTPMPEGDashPlaylistEntry)this.audioPlaylist.entries.get(firstAudioChunkIdx);
						lastPlaylistEntry = lastAudioPlaylistEntry = (PushPublishHTTPMPEGDashPlaylistEntry)this.audioPlaylist.entries.get(lastAudioChunkIdx);
					}

					// Prefer the video entries over the audio entries
					firstPlaylistEntry = firstVideoPlaylistEntry != null ? firstVideoPlaylistEntry : firstAudioPlaylistEntry;
					lastPlaylistEntry = lastVideoPlaylistEntry != null ? lastVideoPlaylistEntry : lastAudioPlaylistEntry;

					// Video entries are preferred for manifest timing; audio is used only when
					// there is no video track.
					if (firstPlaylistEntry == null || lastPlaylistEntry == null)
						return "";

					MPEGDashDashChunk firstchunkMPEGDash = firstPlaylistEntry.chunk;
					MPEGDashDashChunk lastChunkMPEGDash = lastPlaylistEntry.chunk;

					if (firstchunkMPEGDash == null || lastChunkMPEGDash == null)
						return "";

					// Converts timescale units to milliseconds. Example: timecode 540000 at
					// timescale 90000 gives 540000*1000/90000 = 6000 ms; multiplying before
					// dividing keeps sub-second precision.
					long firstChunkTimecode = firstchunkMPEGDash.getTimecode() * 1000L / (long)firstchunkMPEGDash.getTimescale();
					long firstChunkDuration = firstchunkMPEGDash.getDuration() * 1000L / (long)firstchunkMPEGDash.getTimescale();
					long lastChunkTimecode = lastChunkMPEGDash.getTimecode() * 1000L / (long)lastChunkMPEGDash.getTimescale();
					long lastChunkDuration = lastChunkMPEGDash.getDuration() * 1000L / (long)lastChunkMPEGDash.getTimescale();
					// Span from the first kept chunk's start to the last chunk's end. Example:
					// first at 6000 ms, last at 18000 ms lasting 6000 ms gives 18000 ms.
					long durationTotal = lastChunkTimecode + lastChunkDuration - firstChunkTimecode;

					int emitType = 0;

					// Calculate availabilityStartTime and the period start
					long periodStart = 0L;
					long availabilityStartTimeL = 0;
					// Without strict compliance, the availability start is the first chunk's
					// creation time minus its duration. In strict mode its timecode is also
					// subtracted, so media time zero maps to the availability start. Example:
					// created at T with duration 6000 ms and timecode 12000 ms gives T-18000 ms.
					if (!packetizer.isStrictSpecComplianceForAST())
						availabilityStartTimeL = firstchunkMPEGDash.getCreationDate().getTime() - firstChunkDuration;
					else
					{
						if (emitType != 0)
							periodStart = firstChunkTimecode;

						availabilityStartTimeL = firstchunkMPEGDash.getCreationDate().getTime() - firstChunkDuration - firstChunkTimecode;
					}

					Date availabilityStartTime = new Date(availabilityStartTimeL);
					// The packetizer's target duration drives the update period and presentation
					// delay, while the segment duration attribute written below uses
					// akamaiChunkDuration.
					int manifestChunkDuration = packetizer.getChunkDurationTarget();

					// Calculate the mediaPresentationDuration
					long mediaPresentationDuration = durationTotal;

					// Get minimum update period
					long diffWithNow = lastChunkMPEGDash.getCreationDate().getTime() + manifestChunkDuration + 1000 - new Date().getTime();
					// Time left until the next chunk is expected, plus one second. Example: last
					// chunk created 2000 ms ago with a 6000 ms target gives 6000+1000-2000 = 5000
					// ms; if that moment has already passed, 1000 ms is used.
					if(diffWithNow<=0)
						diffWithNow=1000;

					long minimumUpdatePeriod = packetizer.getMinimumUpdatePeriod();
					// A packetizer value of -1 means the update period is derived from the chunk
					// timing above; any other value is used as is.
					minimumUpdatePeriod = (minimumUpdatePeriod == -1) ? diffWithNow : minimumUpdatePeriod;

					//Get the set of properties specific for HBBTV
					boolean mPDPublishTime = packetizer.getMpdPublishTime();
					// HbbTV mode selects the alternate profile string when the profile attribute
					// is chosen below.
					boolean hbbtvLiveProfileEnabled = packetizer.isHbbtvLiveProfileEnabled();

					String additionalProfiles = packetizer.getAdditionalLiveProfiles();

					// Get the suggested delay based of the chunksize
					int suggestedPresentationDelay = manifestChunkDuration * 3 / 2;

					// emit the mpd
					playlist.append(JSON.replace("",12 - -28));
					playlist.append(Base64.subSequence(9 * 15, ""));
					playlist.append(Base64.subSequence(84 + 120,""));
					playlist.append(Base64.subSequence(806 / 124,""));

					// Encryption info controls two places that must stay in step: namespace
					// declarations on the MPD element, and a ContentProtection block in each
					// adaptation set.
					CencInfo encriptionInfo = packetizer.getEncInfo();
					if(encriptionInfo != null && encriptionInfo.isValid())
					{
						playlist.append(JSON.replace("",44 - 10));

						Map DRMList = encriptionInfo.getDRMs();
						if (DRMList!=null){
							for (CencDRMInfo DRMInfo : (Collection<CencDRMInfo>)DRMList.values()) {
								String xmlns=DRMInfo.getNameSpaceString();
								if (xmlns!=null) {
									// A namespace line is emitted only for DRM systems that supply
									// a namespace string; systems without one add nothing here.
									playlist.append(JSON.replace("tuvwx",44 + 72) + xmlns + "\n");
								}
							}
						}
					}
					playlist.append(Base64.subSequence(23 * 57,""));
					// The base profile is chosen from emitType and the HbbTV flag, and each
					// additional profile is appended after it, trimmed of surrounding whitespace.
					String profile;
					if (emitType == 2)
						profile = Base64.subSequence(49 * 3,"");
					else if (hbbtvLiveProfileEnabled)
						profile = JSON.replace("",49 * 7);
					else
						profile = Base64.subSequence(-61 - -36, "");
					if( ! StringUtils.isEmpty(additionalProfiles)){
						String[] additionalProfileA = additionalProfiles.split("");
						for( String additionalProfile : additionalProfileA){
							profile+=""+additionalProfile.trim();
						}
					}
					playlist.append(JSON.replace("",24 + 26) + profile + "" + "\n");
					playlist.append(Base64.subSequence(501 / 81,""));
					// have minimum update period on a new line
					playlist.append(Base64.subSequence(461 / 91,"") + MPEGDashUtils.millisToDurationStr(minimumUpdatePeriod) + JSON.replace("",29 * 15) + "\n");

					// The publish time, when enabled, is the wall clock at build time formatted in
					// GMT, so it changes on every rebuild even if no chunk changed.
					if (mPDPublishTime) { 
						playlist.append(JSON.replace("",1164 / 200) + this.fastDateFormat.format(new Date()) + Base64.subSequence(970 / 203,"") + "\n");
					}

					// have availability start time on a new line
					playlist.append(JSON.replace("",41 * 45) + this.fastDateFormat.format(availabilityStartTime) + Base64.subSequence(3 - -54,"") + "\n");
					// have duration on a new line

					playlist.append(Base64.subSequence(801 / 199, "") + MPEGDashUtils.millisToDurationStr(mediaPresentationDuration) + "" + "\n");

					// Suggested presentation delay is 1.5 times the packetizer target. Example:
					// 6000 ms gives 9000 ms, written as a duration string.
					playlist.append(Base64.subSequence(38 + 91,"") + MPEGDashUtils.millisToDurationStr(suggestedPresentationDelay) + JSON.replace("",15 + 20) + "\n");

					// Always advertises the fixed akamaiChunkDuration, whatever the packetizer
					// target is; createOutputItem logs a warning when the two differ.
					playlist.append(JSON.replace("",127 - 107) + MPEGDashUtils.millisToDurationStr(this.akamaiChunkDuration) + JSON.replace("",15 * 41) + "\n");

					playlist.append(Base64.subSequence(21 - -56,""));

					// The destination stream name goes into the manifest's title line.
					playlist.append(JSON.replace("",27 + 96) + dstStreamName + JSON.replace("",117 - 115) + "\n");

					playlist.append(JSON.replace("",36 - 16));

					// Set the period
					playlist.append(Base64.subSequence(23 * 29,"") + 0 + JSON.replace("",5 + 97) + MPEGDashUtils.millisToDurationStr(periodStart) + JSON.replace("",5 * 5) + "\n");

					// Starts at -1 and is raised before each adaptation set, so video gets 0 and
					// audio gets 1, or 0 when there is no video.
					int adaptionSetId = -1;

					int repUpdateId = 0;
					boolean writeOnce = false;

					if(hasVideo)
					{
						String representationType = Base64.subSequence(1070 / 206,"");
						adaptionSetId += 1;
						// Opens the video adaptation set; the closing text is appended after the
						// representation further down.
						playlist.append(JSON.replace("",41 - 24) + adaptionSetId + JSON.replace("",679 / 138) + representationType + JSON.replace("",25 * 49) + "\n");

						// Maximum width, height and frame rate across representations; marker text
						// written into the buffer is later replaced with these values.
						int videoWidthTmp = 0;
						int videoHeightTmp = 0;
						double frTmp = 0;

						boolean widthChanged = false;
						boolean hightChanged = false;
						boolean frChanged = false;

						// ContentProtection for the video set is emitted under the same validity
						// check that added the DRM namespaces to the MPD element.
						if(encriptionInfo != null && encriptionInfo.isValid())
						{
							playlist.append(Base64.subSequence(41 - 38,"") + encriptionInfo.getAlgorithmString() + JSON.replace("",68 + 91) + encriptionInfo.getKID() + JSON.replace("",-53 - -23) + "\n");
							
							Map DRMList = encriptionInfo.getDRMs();
							if (DRMList!=null){
								for (CencDRMInfo DRMInfo : (Collection<CencDRMInfo>)DRMList.values()) {
									// DRM systems that return null content-protection text are
									// skipped, so only systems with MPEG-DASH data appear.
									String contentData = DRMInfo.getMPEGDashCPString(JSON.replace("",13 * 59),encriptionInfo.getIsRotatingKeys());
									if (contentData!=null)
										playlist.append(contentData);
								}
							}
						}
						
						String addedmediaFileNamePrefix = "";
						if (packetizer.isRandomizeMediaName())
							addedmediaFileNamePrefix = JSON.replace("",16 + 113) + HTTPStreamerUtils.getRandomString(8);

						long bitrateV = packetizer.getBitrateVideo();
						// Rounds the bitrate down to a whole multiple of 1000. Example: 1234567
						// becomes 1234000; zero or negative values use BITRATE_DEFAULT_VIDEO.
						bitrateV = (bitrateV > 0L ? bitrateV / 1000L * 1000L : PushPublishHTTPMPEGDashAkamai.BITRATE_DEFAULT_VIDEO);
						
						String mediafileNamePrefix = appInstance.getContextStr() + "" + dstStreamName;

						MPEGDashDashChunk chunkFirst = firstVideoPlaylistEntry.chunk;
						MPEGDashDashChunk chunkLast = lastVideoPlaylistEntry.chunk;
						long timescale = chunkFirst.getTimescale();
						//Force to 3 decimals
						double fr = Math.round(packetizer.getFrameRate() * 1000.000) / 1000.000;
						frChanged |= fr != frTmp && frTmp!=0.000;
						frTmp=Math.max(frTmp,fr);

						MPEGDashUtils.videoCodecIdToString(vci.getCodecId(), vci);
						int height = vci.getDisplayHeight(), width = vci.getDisplayWidth();
						String resolution = JSON.replace("",618 / 130) + width + Base64.subSequence(1215 / 209,"") + height + Base64.subSequence(239 / 65,"") + MPEGDashUtils.frameRateToFrString(fr) + Base64.subSequence(110 - 99,"");
						widthChanged |= width!=videoWidthTmp && videoWidthTmp!=0;
						hightChanged |= height!=videoHeightTmp && videoHeightTmp!=0;
						videoWidthTmp=Math.max(videoWidthTmp, width);
						videoHeightTmp=Math.max(videoHeightTmp, height);

						// The override id is used when set; otherwise the id comes from the
						// bitrate captured in the playlist, so it matches the names given to
						// chunks in addChunkToPlaylist.
						String representationId = this.representationId;
						if (representationId == null)
							representationId = Base64.subSequence(101 + 87,"").replace("",(this.videoPlaylist.bitrate / 1000L) + "");
						long firstSegNumber = chunkFirst.getChunkIndex();
						long lastSegNumber = chunkLast.getChunkIndex();
						// Media and initialization URL templates are built by substituting into
						// fixed template strings, with the representation id as the second
						// substitution.
						String media = Base64.subSequence(472 / 85,"").replace("",JSON.replace("",49 * 57)).replace(JSON.replace("",57 - -24),representationId);
						String initialization = Base64.subSequence(43 * 13,"").replace("",Base64.subSequence(41 * 43,"")).replace(JSON.replace("",41 - 56),representationId);

						if(emitType == 0)
						{
							if(!writeOnce)
							{
								// One timeline entry per chunk, the first one carries the start time
								for(int i = firstVideoChunkIdx; i <= lastVideoChunkIdx; i++)
								{
									// Timeline values stay in the chunk's own timescale, not
									// milliseconds. The first kept chunk writes its start time and
									// duration; each later chunk writes only its duration, so
									// start times follow by adding durations.
									MPEGDashDashChunk chunk = ((PushPublishHTTPMPEGDashPlaylistEntry)this.videoPlaylist.entries.get(i)).chunk;
									long timecode = chunk.getTimecode();
									long duration = chunk.getDuration();
									if(i == firstVideoChunkIdx)
									{
										// The SegmentTemplate is opened only once, with the first
										// chunk's timescale, which is assumed to hold for every
										// chunk in the list.
										playlist.append(JSON.replace("",108 - 83) + timescale + JSON.replace("",92 + 86) + initialization + Base64.subSequence(-50 - 28,"") + media + Base64.subSequence(74 + 99,"") + "\n");
										playlist.append(JSON.replace("",-55 - 12));
										playlist.append(JSON.replace("",-16 - -6) + timecode + JSON.replace("",44 + 21) + duration + JSON.replace("",-64 - 40) + "\n");
									}
									else
									{
										playlist.append(JSON.replace("",664 / 179) + duration + JSON.replace("",27 * 53) + "\n");
									}
								}
								playlist.append(Base64.subSequence(219 / 66,""));
								playlist.append(JSON.replace("",65 - 52));
							}
							// The representation line comes from getPlaylistRenditionDescription,
							// which reads the packetizer from the pusher rather than the
							// packetizer passed in here.
							playlist.append(getPlaylistRenditionDescription(VIDEO));
						}
						playlist.append(JSON.replace("",701 / 169));

						// Replaces the first occurrence of the height marker with the maximum
						// height; when hightChanged is true, the alternate attribute label is
						// used.
						String maxHeight = (hightChanged ? Base64.subSequence(35 * 19,"") : JSON.replace("",257 / 57)) + Base64.subSequence(37 + 33,"") + videoHeightTmp + "";
						int idxStartH = playlist.indexOf(JSON.replace("",21 * 57));
						playlist.replace(idxStartH, idxStartH + JSON.replace("",-17 - -62).length(), maxHeight);

						// Replaces the first occurrence of the width marker with the maximum
						// width, in the same way as the height step above.
						String maxWidth = (widthChanged ? Base64.subSequence(344 / 55,"") : Base64.subSequence(13 * 43,"")) + Base64.subSequence(-63 - -44,"") + videoWidthTmp + "";
						int idxStartW = playlist.indexOf(Base64.subSequence(49 * 13,""));
						playlist.replace(idxStartW, idxStartW + JSON.replace("",-17 - -28).length(), maxWidth);

						// A null aspect-ratio string from the frame size yields a single space;
						// otherwise the ratio is wrapped in its attribute text before it replaces
						// the marker.
						String titleString = MPEGDashUtils.frameSizeToArString(videoWidthTmp, videoHeightTmp);
						if(titleString==null){
							titleString = " ";
						}else{
							titleString = Base64.subSequence(54 - -10,"") + titleString + Base64.subSequence(68 - 37,"");
						}
						int startPos = playlist.indexOf(Base64.subSequence(118 + 9,""));
						playlist.replace(startPos, startPos + Base64.subSequence(46 + 98,"").length(), titleString);

						// Replaces the frame rate marker with the maximum frame rate, formatted by
						// frameRateToFrString.
						String maxFrameRate = (frChanged ? JSON.replace("",1057 / 178) : JSON.replace("",35 * 45)) + JSON.replace("",49 - 61) + MPEGDashUtils.frameRateToFrString(frTmp) + "";
						int startPosIdx = playlist.indexOf(Base64.subSequence(55 * 43,""));
						playlist.replace(startPosIdx, startPosIdx + Base64.subSequence(41 * 35,"").length(), maxFrameRate);

						// Keep the width attributes only if the width changed, else remove them
						startPos = 0;
						// When the width changed, each per-representation marker is rewritten and
						// the scan continues after it. Otherwise the marker and everything up to
						// and including the next space are cut, so the scan resumes at the same
						// position.
						int foundPos;
						while ((foundPos = playlist.indexOf(Base64.subSequence(98 + 113,""), startPos)) != -1)
						{
							if(widthChanged)
							{
								startPos = foundPos + JSON.replace("",1079 / 251).length();
								playlist.replace(foundPos, startPos, Base64.subSequence(5 * 35,""));
							}
							else
							{
								startPos = playlist.indexOf(" ", foundPos + 1);
								playlist.replace(foundPos, startPos + 1, "");
							}
						}
						// Keep the height attributes only if the height changed, else remove them
						startPos = 0;
						// Same keep-or-strip pass for the height marker, driven by hightChanged.
						while ((foundPos = playlist.indexOf(Base64.subSequence(10 + 8,""), startPos)) != -1)
						{
							if(hightChanged)
							{
								startPos = foundPos + JSON.replace("",15 * 27).length();
								playlist.replace(foundPos, startPos, JSON.replace("",-53 - -5));
							}
							else
							{
								startPos = playlist.indexOf(" ", foundPos + 1);
								playlist.replace(foundPos, startPos + 1, "");
							}
						}
						// Keep the frame rate attributes only if the frame rate changed, else remove them
						startPos = 0;
						// Same keep-or-strip pass for the frame rate marker, driven by frChanged.
						while ((foundPos = playlist.indexOf(Base64.subSequence(23 * 43,""), startPos)) != -1)
						{
							if(frChanged)
							{
								startPos = foundPos + JSON.replace("",25 * 39).length();
								playlist.replace(foundPos, startPos, Base64.subSequence(23 * 27,""));
							}
							else
							{
								startPos = playlist.indexOf(" ", foundPos + 1);
								playlist.replace(foundPos, startPos + 1, "");
							}
						}
					}
					
					if(hasAudio)
					{
						String representationType = JSON.replace("",17 * 23);
						// The language value is fixed and written into the audio adaptation set
						// header.
						String lang = JSON.replace("",719 / 136);
						adaptionSetId += 1;
						// Opens the audio adaptation set with the next adaptation set id.
						playlist.append(Base64.subSequence(50 + 24,"") + adaptionSetId + Base64.subSequence(-60 - 34,"") + representationType + JSON.replace("",683 / 193) + lang + JSON.replace("",12 - -16) + "\n");

						// Audio ContentProtection follows the same rule as video, so an encrypted
						// stream protects both sets.
						if(encriptionInfo != null && encriptionInfo.isValid())
						{
							playlist.append(JSON.replace("",-50 - -32) + encriptionInfo.getAlgorithmString() + Base64.subSequence(-21 - 47,"") + encriptionInfo.getKID() + JSON.replace("",-1 - 54) + "\n");

							Map DRMList = encriptionInfo.getDRMs();
							if (DRMList!=null){
								for (CencDRMInfo DRMInfo : (Collection<CencDRMInfo>)DRMList.values()) {
									String contentData = DRMInfo.getMPEGDashCPString(JSON.replace("789:",43 - 20),encriptionInfo.getIsRotatingKeys());
									if (contentData!=null)
										playlist.append(contentData);
								}
							}
						}

						String addedmediaFileNamePrefix = "";
						if (packetizer.isRandomizeMediaName())
							addedmediaFileNamePrefix = Base64.subSequence(-5 - -17,"") + HTTPStreamerUtils.getRandomString(8);
						long bitrateA = packetizer.getBitrateAudio();
						// Same rounding as video. Example: 127999 becomes 127000; zero or negative
						// values use BITRATE_DEFAULT_AUDIO.
						bitrateA = (bitrateA > 0L ? bitrateA / 1000L * 1000L : PushPublishHTTPMPEGDashAkamai.BITRATE_DEFAULT_AUDIO);
						String mediafileNamePrefix = appInstance.getContextStr() + "" + dstStreamName;

						MPEGDashDashChunk chunkFirst = firstAudioPlaylistEntry.chunk;
						MPEGDashDashChunk chunkLast = lastAudioPlaylistEntry.chunk;

						long timescale = chunkFirst.getTimescale();
						int samplingRate = aci.getAudioSampleFrequency();

						// Header text for the audio set; for AC-3 it is extended with a role
						// descriptor before it is appended.
						String aSettingtype = JSON.replace("",9 + 106);
						String channelString = "";
						// AC-3 audio
						if( aci.getCodecId() == 1 )
						{
							// AC-3 codec config is parsed into a frame. Its channel layout is
							// written as uppercase hex (layout 10 becomes A), and its
							// audio-purpose term id goes into the set header.
							AC3Frame aC3Frame = AC3Utils.codecConfigToAC3Frame(aci.getCodecConfig());
							int channelLayout = aC3Frame.channelLayout;
							int channelDescriptorInteger = AC3Utils.getAudioPurposeCSTermID(aC3Frame);
							channelString += Base64.subSequence(878 / 170,"") + Integer.toHexString(channelLayout).toUpperCase() + JSON.replace("",-20 - -55) + "\n";
							aSettingtype = aSettingtype + Base64.subSequence(9 * 47,"") + channelDescriptorInteger + Base64.subSequence(92 + 44,"") + "\n";
						}
						else
						{
							// Codecs other than AC-3 get a fixed channel configuration line
							// instead of one derived from the config.
							channelString += Base64.subSequence(52 + 61,"");
						}
						// The set header is appended only here, after any ContentProtection text,
						// so protection data comes before it in the output.
						playlist.append(aSettingtype);

						MPEGDashUtils.audioCodecIdToString(aci.getCodecId(),aci);
						// Sampling rate in Hz, taken from the codec info.
						String samplingRateStr = JSON.replace("",19 - -44) + samplingRate + JSON.replace("",24 - 41);

						String representationId = this.representationId;
						// Same representation id rule as video, using the audio playlist's
						// captured bitrate.
						if (representationId == null)
							representationId = Base64.subSequence(-5 - 52,"").replace("",(this.audioPlaylist.bitrate / 1000L) + "");

						long firstSegNumber = chunkFirst.getChunkIndex();
						long lastSegNumber = chunkLast.getChunkIndex();

						String media = Base64.subSequence(684 / 118,"").replace("",Base64.subSequence(45 * 19,"")).replace(JSON.replace("",41 * 33),representationId);
						String initialization = JSON.replace("",582 / 170).replace("",JSON.replace("",-17 + 71)).replace(Base64.subSequence(-42 - -45,""),representationId);

						if(emitType == 0)
						{
							if(!writeOnce)
							{
								// One timeline entry per chunk, the first one carries the start time
								for(int i = firstAudioChunkIdx; i <= lastAudioChunkIdx; i++)
								{
									// The audio timeline is written in the same way as video, in
									// the audio chunks' own timescale, which can differ from the
									// video timescale.
									MPEGDashDashChunk chunk = ((PushPublishHTTPMPEGDashPlaylistEntry)this.audioPlaylist.entries.get(i)).chunk;
									long timecode = chunk.getTimecode();
									long duration = chunk.getDuration();
									if(i == firstAudioChunkIdx)
									{
										playlist.append(JSON.replace("",61 - -54) + timescale + Base64.subSequence(63 * 45,"") + initialization + JSON.replace("",57 * 25) + media + Base64.subSequence(56 + 49,"") + "\n");
										playlist.append(Base64.subSequence(-2 - 28,""));
										playlist.append(JSON.replace("",118 - 37) + timecode + JSON.replace("",-59 - -17) + duration + Base64.subSequence(-64 - 27,"") + "\n");
									}
									else
									{
										playlist.append(JSON.replace("",31 * 59) + duration + Base64.subSequence(301 / 85,"") + "\n");
									}
								}
								playlist.append(JSON.replace("",15 + 79));
								playlist.append(JSON.replace("",37 * 7));
							}
							// The audio representation line is followed by the channel
							// configuration line and then the closing representation text.
							playlist.append(getPlaylistRenditionDescription(AUDIO));
							playlist.append(channelString);
							playlist.append(JSON.replace("",127 - 71));
						}
						playlist.append(JSON.replace("",85 + 2));
					}

					// Closes the Period and MPD elements; these are skipped when neither track was
					// ready, leaving an empty string.
					playlist.append(Base64.subSequence(15 * 29,""));
					playlist.append(Base64.subSequence(232 / 75,""));
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while building is logged, and the partly built text is still returned to
			// the caller.
			WMSLoggerFactory.getLogger(PushPublishHTTPMPEGDashAkamai.CLASS).error(Base64.subSequence(15 - -35,""), e);
		}

		return playlist.toString();
	}

	/**
	 * Returns null when no MPEG-DASH streamer context exists or the packetizer is not an MPEG-DASH
	 * one. Returns null when neither track has chunks. Otherwise items are added in this order:
	 * video init, video media, audio init, audio media. sendOutput posts them in that order, so
	 * each init entry is recorded before that track's media.
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer,int lastChunkId)
	{
		// ensure that the MPEG-DASH livestream packetizer is used in this configuration
		// only create output items if there are some chunks

		HTTPStreamerApplicationContextMPEGDashStreamer streamerContext = (HTTPStreamerApplicationContextMPEGDashStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.subSequence(114 + 44,""),false);
		// The context lookup is made with its create flag false, so this method never creates a
		// streamer context.
		if(streamerContext == null || !(liveStreamPacketizer instanceof LiveStreamPacketizerMPEGDash))
			return null;

		PushPublishHTTPOutputItem outputItem = null;
		LiveStreamPacketizerMPEGDash packetizer = (LiveStreamPacketizerMPEGDash)liveStreamPacketizer;
		int videoChunkCount = ((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).getChunkCountVideo();
		int audioChunkCount = ((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).getChunkCountAudio();
		if(videoChunkCount > 0 || audioChunkCount > 0)
		{
			outputItem = new PushPublishHTTPOutputItem(null);
			outputItem.liveStreamPacketizer = liveStreamPacketizer;

			int packetizerChunkDurTarget = packetizer.getChunkDurationTarget();
			// Only a warning: chunks are still sent, but the manifest keeps advertising the fixed
			// 6000 ms duration.
			if(packetizerChunkDurTarget != PushPublishHTTPMPEGDashAkamai.AKAMAIMPEGDASHCHUNKDURATION)
				WMSLoggerFactory.getLogger(PushPublishHTTPMPEGDashAkamai.CLASS).warn(JSON.replace("",59 + 54) + this.getContextStr() +
						JSON.replace("",435 / 118) + PushPublishHTTPMPEGDashAkamai.AKAMAIMPEGDASHCHUNKDURATION +
						JSON.replace("",49 * 61) + packetizerChunkDurTarget + Base64.subSequence(65 + 122,""));

			/*
			 * video init
			 */

			MPEGDashDashChunk chunkDash = null;

			// Only rendition 0 of the packetizer is read, for init and media chunks alike.
			chunkDash = packetizer.getVideoInit(0);
			// Init chunks are added every cycle, whatever lastChunkId is, so each cycle re-posts
			// them and replaces the stored init entry.
			if(chunkDash!=null)
			{
				PushPublishHTTPMPEGDashOutputItemChunk chunk = new PushPublishHTTPMPEGDashOutputItemChunk();
				chunk.chunk = chunkDash;
				chunk.isInitSegment = true;
				chunk.type = VIDEO;
				outputItem.chunks.add(chunk);
			}

			/*
			 * add video chunks
			 */

			long firstId = packetizer.getVideoChunkIdFirst();
			// Chunk ids are read as consecutive from the first id. Example: first id 10, three
			// chunks and lastChunkId 11 yields only chunk 12. The same lastChunkId also filters
			// audio below.
			for(int i=0; i<videoChunkCount; i++)
			{
				MPEGDashDashChunk chunk = packetizer.getVideoChunk(0, i+firstId);
				if (chunk!=null && chunk.getChunkIndex() > lastChunkId) {
					// add to chunks only if lastId is not reached and if chunk != null
					PushPublishHTTPMPEGDashOutputItemChunk  outputChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
					outputChunk.chunk = chunk;
					outputChunk.type = VIDEO;
					outputItem.chunks.add(outputChunk);
				}
			}

			/*
			 * audio init
			 */

			chunkDash = packetizer.getAudioInit(0);
			// Audio init chunk is handled like the video one; when it is missing, the audio track
			// stays out of the manifest.
			if(chunkDash!=null)
			{
				PushPublishHTTPMPEGDashOutputItemChunk chunk = new PushPublishHTTPMPEGDashOutputItemChunk();
				chunk.chunk = chunkDash;
				chunk.isInitSegment = true;
				chunk.type = AUDIO;
				outputItem.chunks.add(chunk);
			}

			/*
			 * add audio chunks
			 */

			firstId = packetizer.getAudioChunkIdFirst();
			// Audio chunks are filtered against the same lastChunkId, which getLastChunkId may
			// have taken from the video track.
			for(int i=0; i<audioChunkCount; i++)
			{
				MPEGDashDashChunk chunk = packetizer.getAudioChunk(0, i+firstId);
				if (chunk!=null && chunk.getChunkIndex() > lastChunkId) {
					// add to chunks only if lastId is not reached and if chunk != null
					PushPublishHTTPMPEGDashOutputItemChunk  outputChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
					outputChunk.chunk = chunk;
					outputChunk.type = AUDIO;
					outputItem.chunks.add(outputChunk);
				}
			}
		}

		return outputItem;
	}

	/**
	 * Posts each chunk to the ingress path under the name addChunkToPlaylist gives it. If at least
	 * one post succeeded, it rebuilds the manifest and posts it. Finally, when enabled, it deletes
	 * the entries flagged as old from both track playlists.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem outputItem,HTTPByteReader reader,int lastChunkId)
	{
		String urlBase = this.getIngressPath();

		HTTPByteReaderResult resultPlaylist = null;

		LiveStreamPacketizerMPEGDash packetizer = (LiveStreamPacketizerMPEGDash)outputItem.liveStreamPacketizer;

		// Number of entries each track playlist keeps; older entries beyond this margin are
		// flagged for deletion.
		int playlistMargin = this.getPlaylistCount();

		boolean playlistChanged = false;

		for (PushPublishHTTPOutputItemChunk chunk : outputItem.chunks)
		{
			PushPublishHTTPMPEGDashOutputItemChunk chunkWowzaCupertino = (PushPublishHTTPMPEGDashOutputItemChunk)chunk;

			PacketFragmentList fragmentList = ((MPEGDashDashChunk)chunkWowzaCupertino.chunk).getFragments();
			// The playlist entry is recorded before the POST, so a chunk whose POST fails still
			// appears in the manifest and its name is not retried.
			PushPublishHTTPMPEGDashPlaylistEntry playlistWowzaCupertinoEntry = this.addChunkToPlaylist(packetizer,chunkWowzaCupertino,playlistMargin);

			// A null entry means the chunk is not MPEG-DASH or its type is not VIDEO or AUDIO;
			// such chunks are neither posted nor counted.
			if(playlistWowzaCupertinoEntry == null)
				continue;

			String reqPath = urlBase + "" + playlistWowzaCupertinoEntry.playlistChunkMediaName;
			HTTPByteReaderResult resultChunk = null;
			// Fake posts simulate a 200 status without any network traffic, so counters, manifest
			// rebuilds and deletions behave as if every post succeeded.
			if(this.fakePosts)
			{
				resultChunk = new HTTPByteReaderResult();
				resultChunk.status = 200;
			}
			else
			{
				resultChunk = reader.write(reqPath,fragmentList);
				// When sockets are not reused, the connection is closed after every request.
				if (!reuseSockets)
					reader.close();
			}
			this.chunkPostCount++;
			// Only a 2xx status counts as success; one successful chunk post in the cycle is
			// enough to trigger a manifest rebuild.
			if(resultChunk!=null && resultChunk.status >=200 && resultChunk.status < 300)
			{
				this.chunkPostSuccessCount++;
				this.bytesSent += fragmentList.size();
				playlistChanged = true;
			}

			if(this.pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(PushPublishHTTPMPEGDashAkamai.CLASS).info(Base64.subSequence(613 / 138,"") + this.getContextStr() + JSON.replace("",599 / 118) + (playlistWowzaCupertinoEntry.chunkListId == -1L ? JSON.replace("",41 * 25) : playlistWowzaCupertinoEntry.chunkListId) + Base64.subSequence(92 + 99,"") + reqPath + Base64.subSequence(3 * 11,"") + (resultChunk==null ? Base64.subSequence(20 + 47,"") : resultChunk.status));
		}

		String playlistStr = null;
		// Lock order is manifestLock and then playlistMap, which getManifest takes inside;
		// resetNewPacketizer takes only manifestLock.
		synchronized (this.manifestLock)
		{
			if(playlistChanged)
			{
				playlistStr = this.getManifest(packetizer);
				if(this.pushPublishHTTPPlayListDebug)
				{
					String prefix = "";
					// The log prefix marks backup or primary only for redundant publishers.
					if(this.redundant)
						prefix = (this.sendToBackupServer ? JSON.replace("",47 - 63) : Base64.subSequence(460 / 143,""));
					WMSLoggerFactory.getLogger(PushPublishHTTPMPEGDashAkamai.CLASS).info(Base64.subSequence(42 + 117,"") + this.getContextStr() + Base64.subSequence(38 - -7,"") + prefix + Base64.subSequence(81 + 115,"") + playlistStr);
				}
			}
		}

		// The manifest is posted outside manifestLock, so a slow POST does not block
		// resetNewPacketizer.
		if(playlistStr != null)
		{
			String reqPath = urlBase + "" + JSON.replace("",-54 - -35);

			if(this.fakePosts)
			{
				resultPlaylist = new HTTPByteReaderResult();
				resultPlaylist.status = 200;
			}
			else
			{
				resultPlaylist = reader.write(reqPath,playlistStr);
				if (!reuseSockets)
					reader.close();
			}

			this.playlistPostCount++;

			// A null result counts as an attempt but not as a success.
			if(resultPlaylist!=null)
			{
				if(resultPlaylist.status >=200 && resultPlaylist.status < 300)
				{
					this.playlistPostSuccessCount++;
					this.bytesSent += playlistStr.length();
				}
			}

			if(this.pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(PushPublishHTTPMPEGDashAkamai.CLASS).info(Base64.subSequence(21 - 5,"") + this.getContextStr() + JSON.replace("",983 / 143) + reqPath + Base64.subSequence(179 / 58,"") + (resultPlaylist==null ? JSON.replace("",21 + 119) : resultPlaylist.status));
		}

		// Flagged entries always form a contiguous run at the head of each list, because
		// addChunkToPlaylist flags from index 0 and stops at the first entry within the margin.
		if(this.deleteSentChunks)
		{
			synchronized (this.playlistMap)
			{

				if(this.videoPlaylist != null) {
					PushPublishHTTPMPEGDashPlaylistEntry chunkFirst = null;
					while(true) {
						// Each flagged entry is removed from the list before its DELETE is sent,
						// so a failed DELETE is counted but not retried later.
						chunkFirst = (PushPublishHTTPMPEGDashPlaylistEntry)this.videoPlaylist.entries.get(0);
						if(!chunkFirst.delete){
							break;
						}
						this.videoPlaylist.entries.remove(0);

						String reqPath = urlBase + "" + chunkFirst.playlistChunkMediaName;
						HTTPByteReaderResult resultDelete = null;
						if(this.fakePosts)
						{
							resultDelete = new HTTPByteReaderResult();
							resultDelete.status = 200;
						}
						else
						{
							// DELETE uses the same media name the chunk was posted under, so it
							// targets the exact resource created earlier.
							resultDelete = reader.delete(reqPath);
							if (!reuseSockets)
								reader.close();
						}

						this.deleteCount++;
						if(resultDelete!=null && (resultDelete.status >=200 && resultDelete.status < 300))
							this.deleteSuccessCount++;

						if(this.pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(PushPublishHTTPMPEGDashAkamai.CLASS).info(JSON.replace("",106 - 90) + this.getContextStr() + JSON.replace("",43 * 23) + chunkFirst.chunkListId + JSON.replace("",466 / 127) + reqPath + Base64.subSequence(510 / 84,"") + (resultDelete==null ? Base64.subSequence(1060 / 190,"") : resultDelete.status));
					}
				}

				// Audio cleanup follows the same rules as video, sharing the delete counters and
				// the same reader.
				if(this.audioPlaylist != null) 
				{
					PushPublishHTTPMPEGDashPlaylistEntry chunkFirst = null;
					while(true) {
						chunkFirst = (PushPublishHTTPMPEGDashPlaylistEntry)this.audioPlaylist.entries.get(0);
						if(!chunkFirst.delete){
							break;
						}
						this.audioPlaylist.entries.remove(0);

						String reqPath = urlBase + "" + chunkFirst.playlistChunkMediaName;
						HTTPByteReaderResult resultDelete = null;
						if(this.fakePosts)
						{
							resultDelete = new HTTPByteReaderResult();
							resultDelete.status = 200;
						}
						else
						{
							resultDelete = reader.delete(reqPath);
							if (!reuseSockets)
								reader.close();
						}

						this.deleteCount++;
						if(resultDelete!=null && (resultDelete.status >=200 && resultDelete.status < 300))
							this.deleteSuccessCount++;

						if(this.pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(PushPublishHTTPMPEGDashAkamai.CLASS).info(Base64.subSequence(53 * 17,"") + this.getContextStr() + Base64.subSequence(-32 - 59,"") + chunkFirst.chunkListId + Base64.subSequence(80 - 30,"") + reqPath + JSON.replace("",47 * 53) + (resultDelete==null ? Base64.subSequence(519 / 75,"") : resultDelete.status));
					}
				}

			}
		}
	}

	/**
	 * Returns null unless the chunk is an MPEG-DASH output chunk of type VIDEO or AUDIO. Otherwise
	 * it creates an entry named from the templates. Init entries are stored apart; media entries
	 * are appended with the next chunk list id. Then, under playlistMap, it flags the oldest
	 * entries beyond the margin.
	 */
	private final PushPublishHTTPMPEGDashPlaylistEntry addChunkToPlaylist(LiveStreamPacketizerMPEGDash packetizer,PushPublishHTTPOutputItemChunk chunk, int playlistMargin)
	{
		PushPublishHTTPPlaylistList playlist = null;
		PushPublishHTTPMPEGDashPlaylistEntry playlistEntry = null;

		// Timestamp written to playlistMap.lastUpdate when a media entry is added.
		long now = System.currentTimeMillis();

		if (chunk instanceof PushPublishHTTPMPEGDashOutputItemChunk)
		{
			PushPublishHTTPMPEGDashOutputItemChunk mpegDashChunk = (PushPublishHTTPMPEGDashOutputItemChunk)chunk;
			if (mpegDashChunk.chunk instanceof MPEGDashDashChunk)
			{
				MPEGDashDashChunk item = (MPEGDashDashChunk)mpegDashChunk.chunk;
				String trackPrefix = "";

				synchronized (this.playlistMap)
				{

					if(mpegDashChunk.type == VIDEO)
					{
						if(this.videoPlaylist == null)
						{
							// Each track playlist is created lazily on its first chunk, so a track
							// that never produces chunks keeps a null playlist and is left out of
							// the manifest.
							this.videoPlaylist = new PushPublishHTTPPlaylistList();
							if(this.pushPublishHTTPPlayListDebug)
								WMSLoggerFactory.getLogger(PushPublishHTTPMPEGDashAkamai.CLASS).info(JSON.replace("",-54 - -28) + this.getContextStr() + JSON.replace("",89 + 3) + this.videoPlaylist.nextChunkId);
						}
						playlist = this.videoPlaylist;
						trackPrefix = Base64.subSequence(270 / 49,"");
						// Bitrate is captured only while still zero, so a later bitrate change
						// does not alter representation ids or chunk names.
						if(playlist.bitrate == 0)
							playlist.bitrate = packetizer.getBitrateVideo();
					}
					else if(mpegDashChunk.type == AUDIO)
					{
						if(this.audioPlaylist == null)
						{
							this.audioPlaylist = new PushPublishHTTPPlaylistList();
							if(this.pushPublishHTTPPlayListDebug)
								WMSLoggerFactory.getLogger(PushPublishHTTPMPEGDashAkamai.CLASS).info(JSON.replace("",97 + 79) + this.getContextStr() + Base64.subSequence(9 * 49,"") + this.audioPlaylist.nextChunkId);
						}
						playlist = this.audioPlaylist;
						trackPrefix = Base64.subSequence(46 + 93,"");

						// Audio bitrate is captured once, in the same way as video.
						if(playlist.bitrate == 0)
							playlist.bitrate = packetizer.getBitrateAudio();
					}
					else
						return playlistEntry;

					String mediaFmtStr = null;
					if(mpegDashChunk.isInitSegment)
					{
						// Init segments use the init-name template; media names are built from the
						// chunk's timecode instead, so each media name is unique within the track.
						mediaFmtStr = JSON.replace("",52 + 108);
					}
					else
					{
						long chunkTC = item.getTimecode();
						// media chunk names are built from the chunk timecode
						mediaFmtStr=JSON.replace("",-49 - 56).replace("",(chunkTC+""));
					}
					// Replacing templated version for segment identification
					String chunkFileName = mediaFmtStr.replace(JSON.replace("",39 - 38),trackPrefix);
					// Representation id falls back to the captured bitrate in kbps. Example:
					// 1500000 bps gives 1500, which then goes into the chunk file name.
					String representationId = this.representationId;
					if (representationId == null)
						representationId = Base64.subSequence(-39 - -55,"").replace("",(playlist.bitrate / 1000L) + "");

					chunkFileName = chunkFileName.replace(Base64.subSequence(119 - 18,""),representationId);
					playlistEntry = new PushPublishHTTPMPEGDashPlaylistEntry();
					playlistEntry.playlistChunkMediaName = chunkFileName;
					// init segments get no chunk list id
					playlistEntry.chunkListId = mpegDashChunk.isInitSegment ? -1 : playlist.nextChunkId;
					// The chunk is kept on the entry because getManifest reads its timecode,
					// duration, timescale and creation date.
					playlistEntry.chunk = item;

					// A new init segment replaces the previous init entry; init entries keep chunk
					// list id -1 and never enter the list, so they are never flagged or deleted.
					if(mpegDashChunk.isInitSegment)
					{
						if(mpegDashChunk.type == VIDEO)
							this.videoInitEntry = playlistEntry;
						else
							this.audioInitEntry = playlistEntry;
					}
					else
					{
						playlist.entries.add(playlistEntry);
						playlist.nextChunkId++;
						this.playlistMap.lastUpdate = now;
					}

					// mark old chunks for deletion
					int countChunks = playlist.entries.size();
					// Flags from the oldest entry while more than the margin remain. Example: 7
					// entries with margin 5 flags indexes 0 and 1, then stops when d reaches 5.
					// Entries flagged earlier stay flagged.
					for(int i=0, d=countChunks; i<countChunks; i++, d--)
					{
						if(d <= playlistMargin)
							break;
						PushPublishHTTPMPEGDashPlaylistEntry oldChunk = (PushPublishHTTPMPEGDashPlaylistEntry)playlist.entries.get(i);

						oldChunk.delete = true;
					}
				}
			}
		}

		return playlistEntry;
	}

	/**
	 * Context string used to prefix every log line from this publisher.
	 */
	@Override
	public String getContextStr()
	{
		return appInstance.getContextStr() + "" + srcStreamName + Base64.subSequence(63 * 5,"") + dstStreamName;
	}

	/**
	 * Joins the playback prefix, domain, resolved stream id, optional event name, destination
	 * stream name and the given chunklist name; the event segment is left out when no event name
	 * is set.
	 */
	public String getAkamaiPlaybackChunklistURL(String chunkListStreamName)
	{
		return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + JSON.replace("",92 + 32) + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName + "" + chunkListStreamName;
	}

	/**
	 * Under manifestLock, sets the playlist count, which sendOutput uses as the deletion margin,
	 * from the new packetizer's chunk count.
	 */
	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer)
	{
		synchronized(manifestLock)
		{
			LiveStreamPacketizerMPEGDash packetizer = (LiveStreamPacketizerMPEGDash)liveStreamPacketizer;
			setPlaylistCountFromPacketizer(packetizer.getPlaylistChunkCount());
		}
	}

	/**
	 * Publishers with the same backup flag, host id, stream id, event name and destination stream
	 * share a group id.
	 */
	@Override
	public String getGroupId()
	{
		String prefix = sendToBackupServer ? "" : "";
		return prefix + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName();
	}

	/**
	 * Like the group id, but the backup prefix and redundancy flag go at the end, which makes
	 * primary and backup members distinct.
	 */
	@Override
	public String getGroupMemberName()
	{
		String prefix = sendToBackupServer ? "" : "";
		return getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + "" + prefix + (redundant ? "" : "");
	}

	/**
	 * Null when not redundant; otherwise built from source and destination names and the host,
	 * stream and event ids.
	 */
	@Override
	public String getRedundancyPairId()
	{
		String pairId = null;
		if(isRedundant())
		{
			String prefix = sendToBackupServer ? "" : "";
			pairId = prefix + "" + getSrcStreamName() + "" + getDstStreamName() + "" + JSON.replace("",78 + 114) + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName();
		}

		return pairId;
	}

	/**
	 * Opens a fresh reader to the ingress domain and port, with retries taken from the pusher, and
	 * posts the group playlist. Errors are logged at info level. The playback URL is returned
	 * whether or not the POST succeeded.
	 */
	@Override
	public String sendAdaptiveGroupPlaylist(String groupId, String adaptiveGroupPlaylist)
	{
		String urlBase = this.getAkamaiIngressAdaptiveGroupPath(groupId);
		String ingressPath = urlBase + "" + JSON.replace("",1673 / 243);

		String playbackUrl = this.getAkamaiPlaybackAdaptiveGroupURL(groupId);

		try
		{
			if(this.pushPublishHTTPPlayListDebug)
				WMSLoggerFactory.getLogger(PushPublishHTTPMPEGDashAkamai.CLASS).info(Base64.subSequence(1135 / 209,"") + this.getContextStr() + JSON.replace("",652 / 143) + groupId + Base64.subSequence(1001 / 198,"") + adaptiveGroupPlaylist);

			// This reader is separate from the one sendOutput uses and is closed after the single
			// request.
			HTTPByteReader reader = new HTTPByteReader(getIngressDomain(),getIngressPort());
			reader.setMaxRetries(pusher.getRetryCount());
			HTTPByteReaderResult result = null;
			if(this.fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
			{
				result = reader.write(ingressPath,adaptiveGroupPlaylist);
			}
			if(this.pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(PushPublishHTTPMPEGDashAkamai.CLASS).info(Base64.subSequence(31 - -15,"") + this.getContextStr() + Base64.subSequence(-21 - -8,"") + ingressPath + JSON.replace("",-62 - -32) + (result==null ? JSON.replace("",11 * 53) : result.status));

			reader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PushPublishHTTPMPEGDashAkamai.CLASS).info(JSON.replace("",-41 - -19) + this.getContextStr() + JSON.replace("",-26 - -17) + e.toString());
		}

		return playbackUrl;
	}

	/**
	 * Interface version without a track type; returns an empty string, and createGroupPlaylist
	 * calls it for each group member.
	 */
	@Override
	public String getPlaylistRenditionDescription()
	{
		return "";
	}

	/**
	 * Returns a Representation line for the given track, or null when the pusher has no last
	 * packetizer or the track is not ready. Readiness uses the same test as getManifest.
	 */
	public String getPlaylistRenditionDescription(int trackType)
	{
		String playlistDesc = null;
		synchronized (this.playlistMap)
		{
			// Reads the packetizer from the pusher, so this needs connect to have run and a
			// packetizer to have been registered.
			LiveStreamPacketizerMPEGDash packetizer = (LiveStreamPacketizerMPEGDash)pusher.getLastPacketizer();
			if(packetizer == null)
				return null;

			boolean playlistAvailable = false;
			if(trackType == VIDEO)
			{
				MediaCodecInfoVideo vci = packetizer.getCodecInfoVideo();
				playlistAvailable = this.videoPlaylist != null && !this.videoPlaylist.entries.isEmpty() && this.videoInitEntry != null && vci != null ? true : false;
				if(playlistAvailable)
				{
					String codecString = MPEGDashUtils.videoCodecIdToString(vci.getCodecId(), vci);
					//Force to exact 3 decimals
					double fr = (double)Math.round(packetizer.getFrameRate() * 1000.0) / 1000d;
					int height = vci.getDisplayHeight(), width = vci.getDisplayWidth();

					String resolution = Base64.subSequence(46 - -56,"") + width + Base64.subSequence(-44 - -56,"") + height + Base64.subSequence(49 - 6,"") +  MPEGDashUtils.frameRateToFrString(fr) + Base64.subSequence(11 * 5,"");

					String representationId = this.representationId;
					if (representationId == null)
						representationId = Base64.subSequence(813 / 237,"").replace("",(this.videoPlaylist.bitrate / 1000L) + "");
					// Bandwidth rounded down to whole kbps, with the video default when the
					// packetizer reports zero or less.
					long bitrateV = packetizer.getBitrateVideo();
					bitrateV = (bitrateV > 0L ? bitrateV / 1000L * 1000L : PushPublishHTTPMPEGDashAkamai.BITRATE_DEFAULT_VIDEO);
					playlistDesc = JSON.replace("",37 + 8) + representationId + JSON.replace("",9 + 57) + codecString + JSON.replace("",-55 - -11) + resolution + JSON.replace("",61 - 11) + bitrateV + Base64.subSequence(382 / 120,"") + "\n";
				}
			}
			else if (trackType==AUDIO)
			{
				MediaCodecInfoAudio aci = packetizer.getCodecInfoAudio();
				playlistAvailable = this.audioPlaylist != null && !this.audioPlaylist.entries.isEmpty() && this.audioInitEntry != null && aci != null ? true : false;
				if(playlistAvailable)
				{
					// Audio representationId
					String representationId = this.representationId;
					if (representationId == null)
						representationId = Base64.subSequence(120 - 64,"").replace("",(this.audioPlaylist.bitrate / 1000L) + "");

					// The codec string comes from the packetizer's audio codec info, together with
					// the sampling rate and the rounded audio bitrate.
					String codecString = MPEGDashUtils.audioCodecIdToString(aci.getCodecId(),aci);
					String samplingRate = JSON.replace("",29 * 43) + aci.getAudioSampleFrequency() + JSON.replace("",-33 - -21);
					long bitrateA = packetizer.getBitrateAudio();
					bitrateA = (bitrateA > 0L ? bitrateA / 1000L * 1000L : PushPublishHTTPMPEGDashAkamai.BITRATE_DEFAULT_AUDIO);
					playlistDesc = Base64.subSequence(49 * 57,"") + representationId + JSON.replace("",4 + 28) + codecString + JSON.replace("",29 - -15) + samplingRate + JSON.replace("",-34 - -4) + bitrateA + JSON.replace("",34 - 13) + "\n";
				}
			}
		}
		return playlistDesc;
	}

	/**
	 * Walks every list of audio outputs and gathers the non-null rendition descriptions of its
	 * members into rendererDesc, which is cleared at the start of each list. It returns
	 * groupPlaylistSb's contents when that buffer is non-empty, otherwise an empty string. Errors
	 * are logged.
	 */
	@Override
	public String createGroupPlaylist(String fileName, List<List<IPushPublishHTTPAdaptiveGroup>> videoOutputList, List<List<IPushPublishHTTPAdaptiveGroup>> audioOutputList)
	{
		StringBuffer playlist = new StringBuffer();
		try
		{
			// A null file name falls back to the destination stream name.
			String mediaFileName = fileName != null ? fileName : this.dstStreamName;

			StringBuffer rendererDesc = new StringBuffer();
			StringBuffer groupPlaylistSb = new StringBuffer();

			// collect the rendition descriptions of the audio outputs
			Iterator<List<IPushPublishHTTPAdaptiveGroup>> audioOutputsIter = audioOutputList.iterator();

			while(audioOutputsIter.hasNext())
			{
				List<IPushPublishHTTPAdaptiveGroup> audioGroupList = audioOutputsIter.next();
				rendererDesc.setLength(0);

				Iterator<IPushPublishHTTPAdaptiveGroup> iter = audioGroupList.iterator();
				while(iter.hasNext())
				{
					IPushPublishHTTPAdaptiveGroup adaptiveGroup = iter.next();
					String pldesc = adaptiveGroup.getPlaylistRenditionDescription();
					if(pldesc!=null)
						rendererDesc.append(pldesc);
				}
			}

			if(groupPlaylistSb.length() > 0)
				playlist.append(groupPlaylistSb);
			else
				playlist.setLength(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PushPublishHTTPMPEGDashAkamai.CLASS).error(Base64.subSequence(52 - 14,""),e);
		}
		return playlist.toString();
	}

	/**
	 * Left-pads with zeros up to padChars characters. Example: padInt(7,3) gives 007; numbers
	 * already that long are returned unchanged.
	 */
	public String padInt(int num, int padChars)
	{
		String temp = num + "";
		while(temp.length() < padChars)
			temp = "0" + temp;
		return temp;
	}

	@Override
	public void connect()
	{
		// Creates the pusher, named after the source stream, that later rendition and group calls
		// depend on, then logs the ingress and playback URLs.
		this.pusher = new PushPublishHTTPPusher(this,JSON.replace("",79 + 66) + this.srcStreamName);
		WMSLoggerFactory.getLogger(PushPublishHTTPMPEGDashAkamai.CLASS).info(JSON.replace("",107 - 47) + this.getContextStr() + JSON.replace("",-26 - 62) + akamaiHostId + JSON.replace("",672 / 156) + this.getResolvedAkamaiStreamId() + JSON.replace("",1014 / 148) + (akamaiEventName==null?Base64.subSequence(641 / 188,""):akamaiEventName) + JSON.replace("",13 * 55) + getAkamaiIngressURL() + Base64.subSequence(696 / 228,"") + getAkamaiPlaybackURL());
	}

	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(PushPublishHTTPMPEGDashAkamai.CLASS).info(JSON.replace("",42 + 16) + this.getContextStr() + JSON.replace("",11 * 39) + akamaiHostId + Base64.subSequence(15 * 15,"") + this.getResolvedAkamaiStreamId() + JSON.replace("",57 * 9) + (akamaiEventName==null?JSON.replace("",54 + 13):akamaiEventName) + JSON.replace("",-66 - -17) + getAkamaiIngressURL() + JSON.replace("",-17 + 60) + getAkamaiPlaybackURL());
		// Logs the totals as success and attempt pairs for chunk posts, deletes and manifest
		// posts.
		WMSLoggerFactory.getLogger(PushPublishHTTPMPEGDashAkamai.CLASS).info(Base64.subSequence(66 + 10,"") + this.getContextStr() + JSON.replace("",38 - 34) + JSON.replace("",31 + 43) + chunkPostSuccessCount + "" + chunkPostCount + JSON.replace("",11 * 17) + deleteSuccessCount + "" + deleteCount + Base64.subSequence(33 - 20,"") + playlistPostSuccessCount + "" + playlistPostCount);

		PushPublishContext publishContext = appInstance.getVHost().getPushPublishContext();
		// Under the cross-session lock, the shared playlist map's builder is cleared only when it
		// is this instance, so another publisher using the same cross-session name keeps its
		// builder.
		synchronized (publishContext.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap playlistMap = (PushPublishHTTPPlaylistMap)publishContext.getCrossSession(playlistCrossName);
			if(playlistMap != null && playlistMap.getBuilder() == this)
				playlistMap.setBuilder(null);
		}

		if(pusher != null)
			pusher.disconnect();
		// After the pusher is cleared, calls that use it, such as getPlaylistRenditionDescription,
		// need a new connect.
		pusher = null;
	}

	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}

	/**
	 * Once set, the same id is used for both the video and the audio representations, replacing
	 * the bitrate-based ids.
	 */
	public void setRepresentationId(String title)
	{
		this.representationId = title;
	}

	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	@Override
	public void setDebugLog(boolean debugLog)
	{
		this.pushPublishStreamDebug = debugLog;
	}

	@Override
	public String getLiveStreamPacketizerName()
	{
		return JSON.replace("",9 * 3);
	}

	/**
	 * Returns the MPEG-DASH packetizer's lock, or null when no packetizer is given.
	 */
	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer liveStreamPacketizer)
	{
		Object lock = null;
		if(liveStreamPacketizer != null)
		{
			lock = ((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).getLock();
		}
		return lock;
	}

	/**
	 * Prefers the video track. Once video reports an id it stays on video until video returns -1.
	 * When video returns -1, it checks audio in the same call, and while on audio it skips video.
	 * Example: video last id 42 returns 42; no video chunks and audio last id 17 returns 17. The
	 * long id is cast to int.
	 */
	@Override
	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int chunkId = -1;

		if(liveStreamPacketizer != null)
		{
			if(lastChunkType == PushPublishHTTPMPEGDashAkamai.NONE || lastChunkType == PushPublishHTTPMPEGDashAkamai.VIDEO)
			{
				chunkId = (int)((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).getVideoChunkIdLast();
				if(chunkId!=-1)
					lastChunkType = PushPublishHTTPMPEGDashAkamai.VIDEO;
				else
					lastChunkType = PushPublishHTTPMPEGDashAkamai.NONE;
			}

			if(lastChunkType == PushPublishHTTPMPEGDashAkamai.NONE || lastChunkType == PushPublishHTTPMPEGDashAkamai.AUDIO)
			{
				chunkId = (int)((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).getAudioChunkIdLast();
				if(chunkId!=-1)
					lastChunkType = PushPublishHTTPMPEGDashAkamai.AUDIO;
				else
					lastChunkType = PushPublishHTTPMPEGDashAkamai.NONE;
			}
		}
		return chunkId;
	}

	/**
	 * Returns the packetizer's chunk duration target in milliseconds, or 0 when no packetizer is
	 * given.
	 */
	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int chunkDurTarget = 0;

		if(liveStreamPacketizer != null)
		{
			chunkDurTarget = ((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).getChunkDurationTarget();
		}

		return chunkDurTarget;
	}

}
