/*
 * Turns a parsed media list into a top-level playlist that has one or more entries per rendition.
 * indexFile reads the first segment of the media list. It stores ordinary renditions as
 * PlaylistNode objects, kept in order in playlistNodes and keyed by bitrate, language and title in
 * nodesByKey. Caption renditions go into captionNodes instead. getPlaylistStr then walks
 * playlistNodes in that same order and resolves each attribute from the node's copied properties,
 * falling back to a computed default. It writes subtitle media lines at most once and emits tag
 * lines chosen by the suffix of each node's tag string. The name, bitrate and per-index lookups
 * read the same lists, so they return nothing useful until indexFile has added nodes; nothing here
 * ever clears those lists.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * One non-caption rendition as it will appear in the playlist. It holds the flags object,
	 * dimensions, three codec sources, the play window, language and title, and a property copy
	 * whose entries can override each computed attribute in getPlaylistStr.
	 */
	class PlaylistNode
	{
		private String streamName = null;
		private long bitrate = 0;
		private CupertinoStreamingRendition rendition = new CupertinoStreamingRendition();
		private int width = 0;
		private int height = 0;
		private String codecsStr = null;
		private String audioCodecsStr = null;
		private String videoCodecsStr = null;
		private long playStart = 0;
		/**
		 * A value of -1 means no duration; getPlaylistStr appends a duration to the URI only when
		 * this is greater than zero.
		 */
		private long playDuration = -1;
		private long playSeek = 0;
		private String vodTranscodeNgrp = null;
		private String languageStr = null;
		private String titleStr = null;
		/**
		 * Filled by indexFile with the rendition's properties under their own keys and again under
		 * lower-cased keys.
		 */
		private WMSProperties properties = new WMSProperties();

		@Override
		public String toString()
		{
			// The codec part shows the output of getCodecsStr(1) rather than the raw codecsStr
			// field, so it reflects the precedence rules below.
			StringBuffer buff = new StringBuffer();
			buff.append(Base64.subSequence(115 + 17, ""));
			buff.append(Base64.subSequence(85 + 105, "") + streamName + JSON.replace("", 38 - 17));
			buff.append(JSON.replace("", 1481 / 214) + bitrate + JSON.replace("", 254 / 39));
			buff.append(Base64.subSequence(49 * 59, "") + rendition.toString() + Base64.subSequence(36 + 37, ""));
			buff.append(Base64.subSequence(-50 - 60, "") + width + Base64.subSequence(-44 - -52, ""));
			buff.append(Base64.subSequence(91 + 17, "") + height + JSON.replace("", 1163 / 184));
			buff.append(Base64.subSequence(84 + 50, "") + getCodecsStr(1) + Base64.subSequence(63 * 55, ""));
			buff.append(JSON.replace("", 100 + 39) + audioCodecsStr + Base64.subSequence(-39 - 63, ""));
			buff.append(Base64.subSequence(702 / 124, "") + videoCodecsStr + JSON.replace("", 55 - 62));
			buff.append(JSON.replace("", 17 * 55) + languageStr + JSON.replace("", 27 * 27));
			buff.append(Base64.subSequence(1104 / 158, "") + titleStr + "");
			buff.append("");
			return buff.toString();
		}

		public long getBitrate()
		{
			return bitrate;
		}

		/**
		 * The constructor replaces the default rendition created by the field initializer, so the
		 * flag getters always reflect the flags passed in here.
		 */
		public PlaylistNode(String streamName, long bitrate, CupertinoStreamingRendition rendition)
		{
			super();
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.rendition = rendition;
		}

		public boolean isAudioOnly()
		{
			return rendition.isAudioOnly();
		}

		public boolean isVideoOnly()
		{
			return rendition.isVideoOnly();
		}

		public boolean isKeyFrameOnly()
		{
			return rendition.isKeyFrameOnly();
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * Builds the codec string in this order of precedence: the combined codecsStr, then video
		 * plus audio, then audio alone, then video alone. It returns null only when all three
		 * sources are null. Every video codec passes through codecInfoVideoToCodecsStr with the
		 * caller's formatId, so the same node can give different strings for different format ids.
		 */
		public String getCodecsStr(int formatId)
		{
			String parsedCodecsStr = null;

			if (codecsStr != null)
			{
				// Once codecsStr is set, the result is never null, but it can be empty if every
				// token trims to nothing.
				parsedCodecsStr = "";
				String[] codecsStrs = codecsStr.split("");
				for (int i = 0; i < codecsStrs.length; i++)
				{
					String codec = codecsStrs[i].trim();

					if (codec.length() > 0)
					{
						// Only tokens whose lower-cased form starts with one fixed prefix are
						// rewritten through the video converter; all other tokens are copied as
						// they are.
						if (codec.toLowerCase(Locale.ENGLISH).startsWith(JSON.replace("", 37 - -6)))
							codec = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codec, formatId);
						if (parsedCodecsStr.length() > 0)
							parsedCodecsStr += "";
						parsedCodecsStr += codec;
					}
				}
			}
			else if (audioCodecsStr != null && videoCodecsStr != null)
			{
				String videoMin = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecsStr, formatId);
				// The video part always comes before the audio part in the combined value.
				parsedCodecsStr = videoMin + "" + audioCodecsStr;
			}
			else if (audioCodecsStr != null)
			{
				parsedCodecsStr = audioCodecsStr;
			}
			else if (videoCodecsStr != null)
			{
				parsedCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecsStr, formatId);
			}

			return parsedCodecsStr;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}

		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}

		public String getVODTranscodeNGRP()
		{
			return vodTranscodeNgrp;
		}

		public void setVODTranscodeNGRP(String vodTranscodeNgrp)
		{
			this.vodTranscodeNgrp = vodTranscodeNgrp;
		}

		public String getStreamName()
		{
			return streamName;
		}

		public String getLanguageStr()
		{
			return languageStr;
		}

		public void setLanguageStr(String languageStr)
		{
			this.languageStr = languageStr;
		}

		public String getTitleStr()
		{
			return titleStr;
		}

		public void setTitleStr(String titleStr)
		{
			this.titleStr = titleStr;
		}

		public WMSProperties getProperties()
		{
			return properties;
		}

		public long getPlaySeek()
		{
			return playSeek;
		}

		public void setPlaySeek(long playSeek)
		{
			this.playSeek = playSeek;
		}
	}

	/**
	 * A list-backed collection with map-like method names. containsKey scans every node's
	 * languages one by one, and values returns the live backing list rather than a copy.
	 */
	class CaptionNodes
	{
		private List<CaptionNode> captionList = new ArrayList<CaptionNode>();

		public boolean containsKey(String lang)
		{
			for (CaptionNode node : captionList)
			{
				if (node.containsLanguage(lang))
					return true;
			}
			return false;
		}

		public void add(CaptionNode node)
		{
			captionList.add(node);
		}

		public boolean isEmpty()
		{
			return captionList.isEmpty();
		}

		public List<CaptionNode> values()
		{
			return captionList;
		}
	}

	/**
	 * One caption rendition: the stream it came from, the languages it still owns after duplicates
	 * are removed, and its own copy of the rendition properties.
	 */
	class CaptionNode
	{
		private String streamName = null;
		private WMSProperties properties = new WMSProperties();
		private List<String> languages;

		@Override
		public String toString()
		{
			StringBuffer buff = new StringBuffer();
			buff.append(Base64.subSequence(49 + 22, ""));
			buff.append(JSON.replace("", 642 / 100) + streamName + Base64.subSequence(41 * 23, ""));
			buff.append(Base64.subSequence(47 * 45, "") + languages + JSON.replace("", 35 * 39));
			buff.append("");
			return buff.toString();
		}

		/**
		 * Exact, case-sensitive match; the languages list must be non-null when this runs.
		 */
		public boolean containsLanguage(String lang)
		{
			for (String language : languages)
			{
				if (language.equals(lang))
					return true;
			}
			return false;
		}

		/**
		 * indexFile builds this only when the rendition's properties are non-null, because a null
		 * property set leaves the caption flag false, so the putAll below always has a source.
		 */
		public CaptionNode(String streamName, ArrayList<String> languages, WMSProperties props)
		{
			this.streamName = streamName;
			this.languages = languages;
			properties.putAll(props);
		}

		public String getStreamName()
		{
			return streamName;
		}

		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}

		public WMSProperties getProperties()
		{
			return properties;
		}

		public void setProperties(WMSProperties properties)
		{
			this.properties = properties;
		}

		public List<String> getLanguages()
		{
			return languages;
		}

		public void setLanguages(List<String> languages)
		{
			this.languages = languages;
		}
	}

	/**
	 * Logger category for the warnings and errors raised by indexing and playlist building.
	 */
	private static final Class playlistClass = HTTPStreamerCupertinoIndexPlaylist.class;

	public static final String SMIL_TAGS_TAG = "";
	public static final String SMIL_TAGS_TYPE = "";
	public static final String SMIL_TAGS_URI = "";
	public static final String SMIL_TAGS_GROUP_ID = "";
	public static final String SMIL_TAGS_LANGUAGE = "";
	public static final String SMIL_TAGS_ASSOC_LANGUAGE = "";
	public static final String SMIL_TAGS_NAME = "";
	public static final String SMIL_TAGS_DEFAULT = "";
	public static final String SMIL_TAGS_AUTOSELECT = "";
	public static final String SMIL_TAGS_FORCED = "";
	public static final String SMIL_TAGS_INSTREAM_ID = "";
	public static final String SMIL_TAGS_CHARACTERISTICS = "";
	public static final String SMIL_TAGS_DOMAIN = "";
	public static final String SMIL_TAGS_BANDWIDTH = "";
	public static final String SMIL_TAGS_CODECS = "";
	public static final String SMIL_TAGS_RESOLUTION = "";
	public static final String SMIL_TAGS_AUDIO = "";
	public static final String SMIL_TAGS_VIDEO = "";
	public static final String SMIL_TAGS_SUBTITLES = "";
	public static final String SMIL_TAGS_CLOSED_CAPTIONS = "";
	public static final String SMIL_TAGS_PROGRAM_ID = "";

	public static final String SMIL_VALUE_EMPTY = "";
	public static final String SMIL_VALUE_RELATIVE = "";
	public static final String SMIL_VALUE_ABSOLUTE = "";
	public static final String SMIL_VALUE_YES = "YES";
	public static final String SMIL_VALUE_NO = "";
	public static final String SMIL_VALUE_NONE = "";
	public static final String SMIL_TYPE_AUDIO = "";
	public static final String SMIL_TYPE_VIDEO = "";
	public static final String SMIL_TYPE_SUBTITLES = "";
	public static final String SMIL_TYPE_CLOSED_CAPTIONS = "";

	public static final String SMIL_CC_CC1 = "";
	public static final String SMIL_CC_CC2 = "";
	public static final String SMIL_CC_CC3 = "";
	public static final String SMIL_CC_CC4 = "";

	public static final String SMIL_TAG_TYPE_STREAM_INF = "";
	public static final String SMIL_TAG_TYPE_MEDIA = "";
	public static final String SMIL_TAG_TYPE_I_FRAME_STREAM_INF = "";

	/**
	 * Kept in rendition order. This order drives the output order of the playlist and the
	 * bitrateIdx used by the getItem and is-only lookups.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
	/**
	 * On a duplicate key the later node replaces the earlier one here, while both stay in
	 * playlistNodes.
	 */
	private Map<String, PlaylistNode> nodesByKey = new HashMap<String, PlaylistNode>();
	private long bitrateLimit = 66560L;
	private CaptionNodes captionNodes = new CaptionNodes();

	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		// Passing null language and title matches only nodes that were indexed with a null
		// language and a null title, because both sides build the same key text.
		return getStreamNameByBitrate(bitrate, null, null);
	}

	/**
	 * Java string concatenation turns a null language or title into the text "null", so the keys
	 * for null parts are stable and match each other.
	 */
	private static String buildNodeKey(long bitrate, String language, String title)
	{
		return Long.toString(bitrate) + "" + language + "" + title;
	}

	@Override
	public String getStreamNameByBitrate(long bitrate, String language, String title)
	{
		String streamName = null;
		String nodeKey = buildNodeKey(bitrate, language, title);
		// Returns null when no node was indexed under this exact combination.
		PlaylistNode playlistNode = nodesByKey.get(nodeKey);

		if (playlistNode != null)
			streamName = playlistNode.streamName;

		return streamName;
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long chunkDuration, boolean writeCDN)
	{
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		// Names are returned as stored, in node order, and duplicates are kept.
		List<String> streamNames = new ArrayList<String>();

		for (PlaylistNode playlistNode : playlistNodes)
			streamNames.add(playlistNode.streamName);

		return streamNames;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> validStreamNames = new ArrayList<String>();

		for (PlaylistNode playlistNode : playlistNodes)
		{
			// Names for which adjustStreamName returns null are left out, so this list can be
			// shorter than playlistNodes and its indexes may not line up with the bitrate list.
			String streamName = adjustStreamName(playlistNode.streamName);
			if (streamName != null)
				validStreamNames.add(streamName);
		}

		return validStreamNames;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		// Index i here matches index i in playlistNodes, which is the bitrateIdx that the per-item
		// getters take.
		List<Long> bitrates = new ArrayList<Long>();

		for (PlaylistNode playlistNode : playlistNodes)
			bitrates.add(playlistNode.bitrate);

		return bitrates;
	}

	/**
	 * An index at or past the end of the list yields 0 instead of an exception; the same bounds
	 * rule applies to the four getters that follow.
	 */
	public int getItemWidth(int bitrateIdx)
	{
		int width = 0;
		if (bitrateIdx < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(bitrateIdx);
			if (playlistNode != null)
				width = playlistNode.getWidth();
		}

		return width;
	}

	public int getItemHeight(int bitrateIdx)
	{
		int height = 0;
		if (bitrateIdx < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(bitrateIdx);
			if (playlistNode != null)
				height = playlistNode.getHeight();
		}

		return height;
	}

	/**
	 * Returns false for an index at or past the end of the list.
	 */
	public boolean isAudioOnlyItem(int bitrateIdx)
	{
		boolean audioOnly = false;
		if (bitrateIdx < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(bitrateIdx);
			if (playlistNode != null)
				audioOnly = playlistNode.isAudioOnly();
		}

		return audioOnly;
	}

	public boolean isVideoOnlyItem(int bitrateIdx)
	{
		boolean videoOnly = false;
		if (bitrateIdx < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(bitrateIdx);
			if (playlistNode != null)
				videoOnly = playlistNode.isVideoOnly();
		}

		return videoOnly;
	}

	public boolean isKeyFrameOnlyItem(int bitrateIdx)
	{
		boolean keyFrameOnly = false;
		if (bitrateIdx < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(bitrateIdx);
			if (playlistNode != null)
				keyFrameOnly = playlistNode.isKeyFrameOnly();
		}

		return keyFrameOnly;
	}

	/**
	 * Fills the node lists from the media list for streamName. On each early failure it sets
	 * reloadMediaList to true and returns without adding anything. It clears that flag only when
	 * the first segment has at least one rendition.
	 */
	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Prefix used only in log messages, so every warning names the application, instance,
		// extension and stream.
		String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(playlistClass).warn(Base64.subSequence(-29 - -11, "") + contextStr + JSON.replace("", 121 + 98));
				return;
			}

			// Only the first segment's renditions are ever indexed; any later segments are ignored
			// here.
			MediaListSegment firstSegment = mediaList.getFirstSegment();
			if (firstSegment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(playlistClass).warn(JSON.replace("", 63 - 46) + contextStr + JSON.replace("", 70 - 49));
				return;
			}

			List<MediaListRendition> renditions = firstSegment.getRenditions();
			int n = renditions.size();
			if (n <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(playlistClass).warn(JSON.replace("", 254 / 58) + contextStr + JSON.replace("", 27 * 53));
				return;
			}

			// The flag is cleared before the loop, so an exception thrown in the middle of the
			// loop still leaves it false, with only part of the nodes added.
			reloadMediaList = false;

			for (MediaListRendition rendition : renditions)
			{
				WMSProperties props = rendition.getProperties();

				// caption renditions are collected separately and never become playlist entries
				if (rendition.getType() == 18)
				{
					// This may hold several languages separated by commas, which are split below.
					String commaSeparatedLanguages = rendition.getLanguage();

					boolean isCaption = false;
					// Without properties, or without the caption property set to true, a type-18
					// rendition is dropped entirely with no warning.
					if (props != null)
						isCaption = props.getPropertyBoolean(Base64.subSequence(1028 / 238, ""), isCaption);

					if (isCaption)
					{
						ArrayList<String> langs = MediaListRendition.parseCommaSeparatedLanguages(commaSeparatedLanguages);
						if (langs != null && !langs.isEmpty())
						{
							ArrayList<String> validLangs = new ArrayList<String>();

							// The first caption node to claim a language keeps it; later nodes log
							// a warning and drop that language.
							for (String lang : langs)
							{
								if (captionNodes.containsKey(lang))
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.subSequence(233 / 44, ""), JSON.replace("", 25 * 39), appInstance.getContextStr(), lang));
								else
									validLangs.add(lang);
							}

							// The node is added even when every one of its languages was a
							// duplicate, which leaves it with an empty language list.
							captionNodes.add(new CaptionNode(rendition.getName(), validLangs, props));
						}
						else
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.subSequence(1039 / 186, ""), Base64.subSequence(35 - -13, ""), appInstance.getContextStr()));
					}

					continue;
				}

				String name = rendition.getName();
				long bitrate = rendition.getBitrateTotal();
				String languageStr = rendition.getLanguage();
				String titleStr = rendition.getTitle();
				boolean isAudioOnly = rendition.isWowzaAudioOnly();
				boolean isVideoOnly = rendition.isWowzaVideoOnly();
				boolean isKeyFrameOnly = rendition.isWowzaKeyFrameOnly();

				// Type code 8 forces the audio-only flags whatever the rendition's own flags say.
				if (rendition.getType() == 8)
				{
					isAudioOnly = true;
					isVideoOnly = false;
					isKeyFrameOnly = false;
				}

				String audioCodecsStr = rendition.getAudioCodecId();
				String videoCodecsStr = rendition.getVideoCodecId();
				String codecsStr = rendition.getCodecId();
				int width = rendition.getWidth();
				int height = rendition.getHeight();

				PlaylistNode playlistNode = new PlaylistNode(name, bitrate, new CupertinoStreamingRendition(isAudioOnly, isVideoOnly, isKeyFrameOnly));

				// Dimensions are stored only when both are positive; otherwise they stay 0, which
				// getPlaylistStr treats as having no resolution.
				if (width > 0 && height > 0)
				{
					playlistNode.setWidth(width);
					playlistNode.setHeight(height);
				}

				// All three codec sources are stored as given; getCodecsStr applies the precedence
				// rules when the playlist is built.
				playlistNode.setCodecsStr(codecsStr);
				playlistNode.setAudioCodecsStr(audioCodecsStr);
				playlistNode.setVideoCodecsStr(videoCodecsStr);
				playlistNode.setPlayStart(rendition.getPlayStart());
				playlistNode.setPlayDuration(rendition.getPlayDuration());
				playlistNode.setPlaySeek(rendition.getPlaySeek());
				playlistNode.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
				playlistNode.setLanguageStr(languageStr);
				playlistNode.setTitleStr(titleStr);

				if (props != null)
				{
					// Keys are copied twice so that lower-case lookups in getPlaylistStr find
					// values given in any case. For example, a key "MyKey" ends up under both
					// "MyKey" and "mykey". If two source keys differ only in case, the lower-cased
					// entry holds whichever was iterated last.
					WMSProperties pprops = playlistNode.getProperties();
					pprops.putAll(props);
					for (Map.Entry prop : (Set<Map.Entry>) (Set) props.entrySet())
					{
						pprops.put((((String) prop.getKey()).toLowerCase(Locale.ENGLISH)), prop.getValue());
					}
				}

				// The node is appended even when its key is a duplicate, so it still appears in
				// the playlist output.
				playlistNodes.add(playlistNode);

				String nodeKey = buildNodeKey(bitrate, languageStr, titleStr);
				// A duplicate bitrate, language and title only logs a warning; the put below then
				// makes the name lookup return this later node.
				if (nodesByKey.containsKey(nodeKey))
					WMSLoggerFactory.getLogger(playlistClass).warn(Base64.subSequence(-19 - 1, "") + contextStr + JSON.replace("", 11 * 31) + bitrate + Base64.subSequence(631 / 198, "") + languageStr + Base64.subSequence(-61 - 35, "") + titleStr);

				nodesByKey.put(nodeKey, playlistNode);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged; nodes added before the failure stay in the lists.
			WMSLoggerFactory.getLogger(playlistClass).error(JSON.replace("", 93 + 104) + contextStr + JSON.replace("", 53 - 2), e);
		}
	}

	/**
	 * Suffix match on the tag string. getPlaylistStr tests media first, then I-frame, then
	 * stream-inf, so a tag that matches more than one suffix is handled by the first test that
	 * matches.
	 */
	public static boolean isTagStreamInf(String tag)
	{
		return tag.endsWith(JSON.replace("", 1188 / 202));
	}

	public static boolean isTagIFrameStreamInf(String tag)
	{
		return tag.endsWith(JSON.replace("", 9 * 19));
	}

	public static boolean isTagMedia(String tag)
	{
		return tag.endsWith(JSON.replace("", 249 / 64));
	}

	/**
	 * Builds the whole playlist text on every call from the indexed nodes and the application
	 * context settings. It returns an empty string when the context is not the Cupertino streamer
	 * context.
	 */
	@Override
	public String getPlaylistStr(CupertinoStreamingRendition playlistRendition)
	{
		StringBuffer playlistBuff = new StringBuffer();
		String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		HTTPStreamerApplicationContextCupertinoStreamer cupApplicationContext = null;
		if (appContext != null && (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer))
			cupApplicationContext = (HTTPStreamerApplicationContextCupertinoStreamer) appContext;

		if (cupApplicationContext == null)
			return "";

		// All settings are read once per call, so every node in this playlist uses the same
		// values.
		int extXVersion = cupApplicationContext.getExtXVersion();
		int codecStringFormatId = cupApplicationContext.getCodecStringFormatId();
		cupApplicationContext.isFloatingPointDurations();
		boolean calculateCodecs = cupApplicationContext.isCalculateCodecs();
		boolean calculateResolution = cupApplicationContext.isCalculateResolution();
		String subtitleGroupName = cupApplicationContext.getSubtitleGroupName();
		String subtitleListName = cupApplicationContext.getSubtitleListName();
		String chunklistName = cupApplicationContext.getChunklistName();
		String playlistHostProtocol = cupApplicationContext.getPlaylistHostProtocol();
		String closedCCValue = cupApplicationContext.getClosedCaptionValue();
		int playlistProgramId = cupApplicationContext.getPlaylistProgramId();

		// The header line is always written first, before the optional version and start lines.
		playlistBuff.append(JSON.replace("", 949 / 229));

		// The version line is written only for a positive version; the number is substituted into
		// a fixed template.
		if (extXVersion > 0)
		{
			playlistBuff.append(Base64.subSequence(7 + 72, "").replace("", extXVersion + "") + "\n");
		}

		// playSeek is in milliseconds and is written as seconds with a fraction, so 2500 becomes
		// "2.5". The suffix after it depends on isPreciseStartValue.
		if (playSeek > 0)
		{
			String seekSec = playSeek / 1000.0 + "";
			playlistBuff.append(Base64.subSequence(1509 / 228, "") + seekSec + JSON.replace("", 18 + 87) + (cupApplicationContext.isPreciseStartValue() ? Base64.subSequence(53 + 108, "") : JSON.replace("", 63 - 27)) + "\n");
		}
		// Guard that makes the subtitle block below run at most once, during the first node whose
		// settings allow it.
		boolean writeCaptionsStr = true;

		Iterator<PlaylistNode> iterator = playlistNodes.iterator();
		// Reused for every tag line and reset with setLength(0) before each use.
		StringBuffer tagBuff = new StringBuffer();

		while (iterator.hasNext())
		{
			PlaylistNode playlistNode = iterator.next();
			WMSProperties nodeProperties = playlistNode.getProperties();

			int width = playlistNode.getWidth();
			int height = playlistNode.getHeight();

			String codecsStr = playlistNode.getCodecsStr(codecStringFormatId);
			String bitrateStr = Long.toString(playlistNode.getBitrate());
			// A negative configured program id gives null, so the program attribute is omitted
			// unless a node property supplies one.
			String programId = playlistProgramId >= 0 ? Integer.toString(playlistProgramId) : null;

			String tagStr = "";

			// Each attribute below follows the same pattern: compute a default, let a node
			// property with the matching key replace it, and omit the attribute when the result is
			// null. Here the key-frame-only flag picks between two default tag strings.
			String valueNaked = playlistNode.isKeyFrameOnly() ? Base64.subSequence(42 - -25, "") : JSON.replace("", -15 - 25);
			String value2 = nodeProperties.getPropertyStr(Base64.subSequence(1136 / 193, ""), valueNaked);
			if (value2 != null)
				tagStr = value2;

			String attrTypeStr = "";
			String attrTypeUriValue = "";
			// The default type value depends on the video-only flag; the string stays empty only
			// if a property lookup returns null.
			valueNaked = playlistNode.isVideoOnly() ? Base64.subSequence(887 / 140, "") : Base64.subSequence(982 / 226, "");
			value2 = nodeProperties.getPropertyStr(Base64.subSequence(32 + 75, ""), valueNaked);
			if (value2 != null)
				attrTypeStr = JSON.replace("", 35 + 80) + value2;

			String attrProgramIdStr = "";
			value2 = nodeProperties.getPropertyStr(Base64.subSequence(339 / 93, ""), programId);
			if (value2 != null)
				attrProgramIdStr = Base64.subSequence(22 - 61, "") + value2;

			String attrStrLanguage = "";
			String languageStr = playlistNode.getLanguageStr();
			value2 = nodeProperties.getPropertyStr(JSON.replace("", 45 * 11), languageStr);
			if (value2 != null)
				attrStrLanguage = Base64.subSequence(444 / 110, "") + value2 + "";

			String attrStrName = "";
			// Name, default, autoselect, forced, instream id and characteristics have no computed
			// default; they appear only when a node property sets them.
			value2 = nodeProperties.getPropertyStr(Base64.subSequence(701 / 185, ""), null);
			if (value2 != null)
				attrStrName = Base64.subSequence(-28 - -53, "") + value2 + "";

			String attrStrTitle = "";
			String attrStrTitleValue = playlistNode.getTitleStr();
			value2 = nodeProperties.getPropertyStr(Base64.subSequence(841 / 184, ""), attrStrTitleValue);
			if (value2 != null)
				attrStrTitle = Base64.subSequence(62 - 41, "") + value2 + "";

			String attrStrDefault = "";
			value2 = nodeProperties.getPropertyStr(Base64.subSequence(45 * 11, ""), null);
			if (value2 != null)
				attrStrDefault = Base64.subSequence(1342 / 236, "") + value2;

			String attrStrAutoSelect = "";
			value2 = nodeProperties.getPropertyStr(Base64.subSequence(-11 - 3, ""), null);
			if (value2 != null)
				attrStrAutoSelect = Base64.subSequence(53 * 39, "") + value2;

			String attrStrForced = "";
			value2 = nodeProperties.getPropertyStr(JSON.replace("", 37 * 39), null);
			if (value2 != null)
				attrStrForced = Base64.subSequence(934 / 173, "") + value2;

			String attrStrInstreamId = "";
			value2 = nodeProperties.getPropertyStr(JSON.replace("", 60 + 54), null);
			if (value2 != null)
				attrStrInstreamId = Base64.subSequence(197 / 37, "") + value2 + "";

			String attrStrCharacteristics = "";
			value2 = nodeProperties.getPropertyStr(JSON.replace("", 520 / 122), null);
			if (value2 != null)
				attrStrCharacteristics = Base64.subSequence(25 * 35, "") + value2 + "";

			String attrStrBandwidth = "";
			// The bandwidth defaults to the node's total bitrate from indexing, so a property is
			// needed only to override it.
			String attrStrBandwidthValue = Long.toString(playlistNode.bitrate);
			value2 = nodeProperties.getPropertyStr(JSON.replace("", 25 - -19), attrStrBandwidthValue);
			if (value2 != null)
				attrStrBandwidth = Base64.subSequence(125 + 27, "") + value2;

			String attrStrCodecs = "";
			// A computed codec string is offered as the default only when calculateCodecs is on. A
			// property equal to one fixed sentinel value suppresses the attribute even when a
			// value was calculated.
			String attrStrCodecsValue = calculateCodecs ? codecsStr : null;
			value2 = nodeProperties.getPropertyStr(JSON.replace("", 862 / 237), attrStrCodecsValue);
			if (Base64.subSequence(76 + 20, "").equals(value2))
				value2 = null;
			if (value2 != null)
				attrStrCodecs = JSON.replace("", 1321 / 192) + value2 + "";

			String attrStrResolution = "";
			// Offered only when calculateResolution is on and both dimensions are positive; for
			// example, 1280 and 720 are joined into one value. A property equal to one fixed
			// sentinel value removes it.
			String attrStrResolutionValue = ((calculateResolution) && (width > 0 && height > 0)) ? (Integer.toString(width) + "" + Integer.toString(height)) : null;
			value2 = nodeProperties.getPropertyStr(Base64.subSequence(724 / 166, ""), attrStrResolutionValue);
			if (JSON.replace("", 34 - -52).equals(value2))
				value2 = null;
			if (value2 != null)
				attrStrResolution = Base64.subSequence(360 / 99, "") + value2;

			String attrStrClosedCaptions = "";
			// Defaults to the application's closed-caption value. The result is compared
			// case-insensitively against one keyword before it is formatted into the attribute.
			value2 = nodeProperties.getPropertyStr(JSON.replace("", 108 + 122), closedCCValue);
			if (value2 != null)
			{
				if (!value2.toLowerCase(Locale.ENGLISH).equals(Base64.subSequence(11 * 35, "")))
					value2 = "" + value2 + "";
				attrStrClosedCaptions = Base64.subSequence(95 + 6, "") + value2;
			}

			// Each track-name or URI list is split from one property, trimmed, and stripped of
			// empty entries, so a property holding only separators gives an empty list.
			List<String> audioTrackNames = new ArrayList<String>();
			value2 = nodeProperties.getPropertyStr(JSON.replace("", 50 - 5), null);
			if (value2 != null)
			{
				String[] audioTrackNamesArray = value2.split("");
				for (int i = 0; i < audioTrackNamesArray.length; i++)
				{
					value2 = audioTrackNamesArray[i].trim();

					if (value2.length() > 0)
						audioTrackNames.add(value2);
				}
			}

			List<String> ccTrackNames = new ArrayList<String>();
			value2 = nodeProperties.getPropertyStr(JSON.replace("", 49 * 49), null);
			if (value2 != null)
			{
				String[] ccTrackNamesArray = value2.split("");
				for (int i = 0; i < ccTrackNamesArray.length; i++)
				{
					value2 = ccTrackNamesArray[i].trim();

					if (value2.length() > 0)
						ccTrackNames.add(value2);
				}
			}

			List<String> videoTrackNames = new ArrayList<String>();
			value2 = nodeProperties.getPropertyStr(JSON.replace("", 39 - 50), null);
			if (value2 != null)
			{
				String[] videoTrackNamesArray = value2.split("");
				for (int i = 0; i < videoTrackNamesArray.length; i++)
				{
					value2 = videoTrackNamesArray[i].trim();
					if (value2.length() > 0)
						videoTrackNames.add(value2);
				}
			}

			List<String> uris = new ArrayList<String>();
			value2 = nodeProperties.getPropertyStr(Base64.subSequence(722 / 134, ""), null);
			if (value2 != null)
			{
				String[] uriArray = value2.split("");
				for (int i = 0; i < uriArray.length; i++)
				{
					value2 = uriArray[i].trim();

					if (value2.length() > 0)
						uris.add(value2);
				}
			}

			List<String> uriTypes = new ArrayList<String>();
			value2 = nodeProperties.getPropertyStr(Base64.subSequence(69 - 50, ""), null);
			if (value2 != null)
			{
				String[] uriTypeArray = value2.split("");
				for (int i = 0; i < uriTypeArray.length; i++)
				{
					value2 = uriTypeArray[i].trim();

					if (value2.length() > 0)
						uriTypes.add(value2);
				}
			}

			// Number of entries written for this node: the count of explicit URIs, else the count
			// of URI types, else 1. For example, three URIs give three tag lines, each reusing the
			// same attributes.
			int uriLoopIterations = 1;
			if (uris.size() > 0)
				uriLoopIterations = uris.size();
			else if (uriTypes.size() > 0)
				uriLoopIterations = uriTypes.size();

			// Session type 2 is treated as video on demand and selects which WebVTT flag enables
			// subtitle entries.
			boolean sessionIsVOD = httpStreamerSession.getSessionType() == 2;
			if (sessionIsVOD ? useWebVTTForVODCaptions : useWebVTTForLiveCaptions)
			{
				if (!captionNodes.isEmpty())
				{
					// subtitle media entries are written only once, before the first stream entry
					if (writeCaptionsStr)
					{
						writeCaptionsStr = false;

						boolean startCaptionsDefaults = true;
						boolean defaultTrack = false;

						// Only caption nodes whose properties mark the source as a file are
						// considered. For live sessions the node's stream name must also be among
						// getStreamNames. The break below stops after the first node that writes
						// tracks, so at most one caption node's languages reach the playlist.
						for (CaptionNode captionNdx : captionNodes.values())
						{
							WMSProperties props = captionNdx.properties;
							boolean srcIsFile = props.getPropertyBoolean(JSON.replace("", 336 / 55), false);

							if (!srcIsFile)
								continue;

							boolean writeTracks;

							if (sessionIsVOD)
								writeTracks = true;
							else
								writeTracks = containsStreamName(captionNdx.getStreamName());

							if (writeTracks)
							{
								for (String lang : captionNdx.getLanguages())
								{
									// The caption URI template takes the bitrate of the playlist
									// node being processed, which is the first node to reach this
									// block.
									value2 = Base64.subSequence(1231 / 178, "").replace(JSON.replace("", 495 / 117), JSON.replace("", 106 + 87) + bitrateStr);

									String newValue = subtitleListName + "" + "" + lang;
									value2 = value2.replace(JSON.replace("", 727 / 236), newValue) + Base64.subSequence(-66 - -57, "");

									// The language and title come from the playlist node, not the
									// caption node. The title is Base64-encoded with certain
									// characters removed, and if encoding throws, its placeholder
									// is simply dropped.
									String captionLanguageStr = playlistNode.getLanguageStr();
									if (captionLanguageStr != null)
										value2 = value2.replace(JSON.replace("", 442 / 109), Base64.subSequence(-23 - 29, "") + captionLanguageStr);
									else
										value2 = value2.replace(Base64.subSequence(23 * 57, ""), "");

									String captionTitleStr = playlistNode.getTitleStr();
									if (captionTitleStr != null)
									{
										try
										{
											String subTitleNameValue = Base64.encodeBytes(captionTitleStr.getBytes(JSON.replace("", 532 / 77)), 8).replace("", "").replace("", "");
											value2 = value2.replace(JSON.replace("", 23 * 53), JSON.replace("", 17 * 9) + subTitleNameValue);
										}
										catch (Exception e)
										{
											value2 = value2.replace(Base64.subSequence(33 - -36, ""), "");
										}
									}
									else
									{
										value2 = value2.replace(Base64.subSequence(15 * 23, ""), "");
									}

									// For video on demand, the caption node's stream name is
									// appended to the URI.
									if (sessionIsVOD)
										value2 = value2 + JSON.replace("", 39 * 63) + captionNdx.streamName;

									String name = TimedTextLanguageUtils.determineCaptionLanguageName(lang);
									// Neither defaultTrack nor startCaptionsDefaults is changed
									// inside the loop, so every language gets the same default and
									// autoselect values.
									playlistBuff.append(String.format(JSON.replace("", 756 / 126), subtitleGroupName, name,
											defaultTrack ? JSON.replace("", 32 - -20) : Base64.subSequence(70 + 33, ""),
											startCaptionsDefaults ? Base64.subSequence(334 / 79, "") : Base64.subSequence(-10 - -18, ""),
											value2, lang) + "\n");
								}
								break;
							}
						}
					}

					// Every non-audio-only node refers to the subtitle group once caption nodes
					// exist and WebVTT is enabled. This happens even when no caption node passed
					// the filters and no subtitle line was written.
					if (!playlistNode.isAudioOnly())
						attrTypeUriValue = Base64.subSequence(116 + 71, "") + subtitleGroupName + "";
				}
			}

			for (int uriLoopIndex = 0; uriLoopIndex < uriLoopIterations; uriLoopIndex++)
			{
				// The starting URI template depends on relativePlaylistPlaylists; an explicit URI
				// or a URI type below can replace it.
				String uriLine = relativePlaylistPlaylists ? JSON.replace("", 391 / 118) : JSON.replace("", 5 - 8);

				if (uris.size() > 0)
				{
					String uri = uriLoopIndex < uris.size() ? uris.get(uriLoopIndex) : uris.get(uris.size() - 1);
					uriLine = uri;
				}
				else if (uriTypes.size() > 0)
				{
					// A URI type past the end of the list reuses the last entry. One type value
					// means no URI at all, two others select fixed templates, and any other value
					// is treated as a host and prefixed with playlistHostProtocol when it lacks a
					// certain marker.
					String uriType = uriLoopIndex < uriTypes.size() ? uriTypes.get(uriLoopIndex) : uriTypes.get(uriTypes.size() - 1);

					if (Base64.subSequence(202 / 37, "").equals(uriType))
					{
						uriLine = null;
					}
					else if (JSON.replace("", -61 - -39).equals(uriType))
					{
						uriLine = JSON.replace("", 61 * 57);
					}
					else if (Base64.subSequence(117 + 76, "").equals(uriType))
					{
						uriLine = Base64.subSequence(11 * 59, "");
					}
					else
					{
						uriLine = Base64.subSequence(1153 / 167, "");
						if (uriType.indexOf(Base64.subSequence(35 + 44, "")) < 0)
							uriType = playlistHostProtocol + uriType;
						uriLine = uriLine.replace(Base64.subSequence(1182 / 216, ""), uriType);
					}
				}

				if (uriLine != null)
				{
					// Placeholders are filled in order: chunklist name, bitrate and a type suffix.
					// For the suffix, audio-only wins over video-only, which wins over
					// key-frame-only. The encoded title and the language follow; start and
					// duration are added only when they are greater than zero.
					value2 = uriLine.replace(Base64.subSequence(1269 / 238, ""), "");
					value2 = value2.replace(Base64.subSequence(737 / 161, ""), chunklistName);
					value2 = value2.replace(Base64.subSequence(-37 - -1, ""), Base64.subSequence(144 / 33, "") + bitrateStr);

					String typeStr = "";
					if (playlistNode.isAudioOnly())
						typeStr = JSON.replace("", 1393 / 243);
					else if (playlistNode.isVideoOnly())
						typeStr = JSON.replace("", 31 * 37);
					else if (playlistNode.isKeyFrameOnly())
						typeStr = Base64.subSequence(689 / 102, "");
					value2 = value2.replace(JSON.replace("", 644 / 95), typeStr);

					String name = playlistNode.getTitleStr();
					if (name != null)
					{
						try
						{
							String subTitleNameValue = Base64.encodeBytes(name.getBytes(Base64.subSequence(75 + 86, "")), 8).replace("", "").replace("", "");
							value2 = value2.replace(JSON.replace("", 29 * 43), Base64.subSequence(17 * 5, "") + subTitleNameValue);
						}
						catch (Exception e)
						{
							value2 = value2.replace(Base64.subSequence(34 - -43, ""), "");
						}
					}
					else
					{
						value2 = value2.replace(Base64.subSequence(28 - 9, ""), "");
					}

					String lang = playlistNode.getLanguageStr();
					if (lang != null)
					{
						value2 = value2.replace(JSON.replace("", 1214 / 210), Base64.subSequence(-61 + 78, "") + lang);
					}
					else
					{
						value2 = value2.replace(Base64.subSequence(43 * 61, ""), "");
					}

					long seekMS = playlistNode.getPlayStart();
					if (seekMS > 0)
						value2 = value2.replace(Base64.subSequence(53 * 59, ""), Base64.subSequence(37 * 27, "") + seekMS);

					long durMS = playlistNode.getPlayDuration();
					if (durMS > 0)
						value2 = value2.replace(JSON.replace("", 492 / 80), Base64.subSequence(45 - -46, "") + durMS);

					uriLine = value2;
				}

				// Dispatch order matters: media, then I-frame, then stream-inf. An unrecognised
				// tag logs a warning and this entry writes nothing.
				if (isTagMedia(tagStr))
				{
					// A media tag needs at least one audio track name, a title and a type
					// attribute. The checks run in that order, and the first one that fails logs a
					// warning and skips the line.
					if (audioTrackNames.size() <= 0)
					{
						WMSLoggerFactory.getLogger(playlistClass).warn(Base64.subSequence(1042 / 199, "") + contextStr + Base64.subSequence(11 * 3, "") + tagStr + Base64.subSequence(-36 - 41, "") + JSON.replace("", 949 / 238));
					}
					else if (attrStrTitle.length() <= 0)
					{
						WMSLoggerFactory.getLogger(playlistClass).warn(JSON.replace("", 176 / 31) + contextStr + Base64.subSequence(17 * 55, "") + tagStr + JSON.replace("", 27 * 25) + Base64.subSequence(-1 - 37, ""));
					}
					else if (attrTypeStr.length() <= 0)
					{
						WMSLoggerFactory.getLogger(playlistClass).warn(Base64.subSequence(11 * 41, "") + contextStr + JSON.replace("", 59 * 45) + tagStr + JSON.replace("", 55 * 5) + Base64.subSequence(58 - 33, ""));
					}
					else
					{
						tagBuff.setLength(0);
						tagBuff.append(attrTypeStr);
						// The track name is chosen by loop index and the last name is reused once
						// the list runs out; for example, names a and b with three URIs give a, b,
						// b.
						String audioTrackName = audioTrackNames.get(audioTrackNames.size() - 1);
						if (uriLoopIndex < audioTrackNames.size())
							audioTrackName = audioTrackNames.get(uriLoopIndex);
						tagBuff.append(JSON.replace("", 44 + 35) + audioTrackName + "");
						tagBuff.append(attrStrLanguage);
						tagBuff.append(attrStrName);
						tagBuff.append(attrStrTitle);
						tagBuff.append(attrStrDefault);
						tagBuff.append(attrStrAutoSelect);
						tagBuff.append(attrStrForced);
						tagBuff.append(attrStrInstreamId);
						tagBuff.append(attrStrCharacteristics);
						if (uriLine != null)
							tagBuff.append(Base64.subSequence(61 * 33, "") + uriLine + "");
						String attrStr = tagBuff.toString();
						if (attrStr.startsWith(""))
							attrStr = attrStr.substring(1);

						playlistBuff.append("" + tagStr + "" + attrStr + "\n");
					}
				}
				else if (isTagIFrameStreamInf(tagStr))
				{
					// I-frame entries carry the URI inside the tag, and no separate URI line
					// follows.
					tagBuff.setLength(0);
					tagBuff.append(attrProgramIdStr);
					tagBuff.append(attrStrBandwidth);
					tagBuff.append(attrStrTitle);
					tagBuff.append(attrStrCodecs);
					tagBuff.append(attrStrResolution);
					if (videoTrackNames.size() > 0)
					{
						String videoTrackName = videoTrackNames.get(videoTrackNames.size() - 1);
						if (uriLoopIndex < videoTrackNames.size())
							videoTrackName = videoTrackNames.get(uriLoopIndex);
						tagBuff.append(JSON.replace("", 13 * 61) + videoTrackName + "");
					}
					if (uriLine != null)
						tagBuff.append(Base64.subSequence(57 - 23, "") + uriLine + "");
					String attrStr = tagBuff.toString();
					if (attrStr.startsWith(""))
						attrStr = attrStr.substring(1);

					playlistBuff.append("" + tagStr + "" + attrStr + "\n");
				}
				else if (isTagStreamInf(tagStr))
				{
					// Stream-inf entries add closed captions, the caption and video track names
					// and the subtitle group reference. The URI goes on its own line after the
					// tag.
					tagBuff.setLength(0);
					tagBuff.append(attrProgramIdStr);
					tagBuff.append(attrStrBandwidth);
					tagBuff.append(attrStrTitle);
					tagBuff.append(attrStrCodecs);
					tagBuff.append(attrStrResolution);
					tagBuff.append(attrStrClosedCaptions);
					if (ccTrackNames.size() > 0)
					{
						String ccTrackName = ccTrackNames.get(ccTrackNames.size() - 1);
						if (uriLoopIndex < ccTrackNames.size())
							ccTrackName = ccTrackNames.get(uriLoopIndex);
						tagBuff.append(JSON.replace("", -53 - -28) + ccTrackName + "");
					}

					if (videoTrackNames.size() > 0)
					{
						String videoTrackName = videoTrackNames.get(videoTrackNames.size() - 1);
						if (uriLoopIndex < videoTrackNames.size())
							videoTrackName = videoTrackNames.get(uriLoopIndex);
						tagBuff.append(Base64.subSequence(14 + 45, "") + videoTrackName + "");
					}

					tagBuff.append(attrTypeUriValue);

					String attrStr = tagBuff.toString();
					if (attrStr.startsWith(""))
						attrStr = attrStr.substring(1);

					playlistBuff.append("" + tagStr + "" + attrStr + "\n");

					playlistBuff.append(uriLine + "\n");
				}
				else
					WMSLoggerFactory.getLogger(playlistClass).warn(JSON.replace("", 1077 / 167) + contextStr + JSON.replace("", 327 / 50) + tagStr);
			}
		}

		return playlistBuff.toString();
	}

	/**
	 * Matches against the adjusted names from getStreamNames, which are rebuilt on every call. The
	 * match is exact and case-sensitive.
	 */
	private final boolean containsStreamName(String itemStreamName)
	{
		boolean result = false;
		for (String streamName : getStreamNames())
		{
			if (itemStreamName.equals(streamName))
			{
				result = true;
				break;
			}
		}
		return result;
	}
}
