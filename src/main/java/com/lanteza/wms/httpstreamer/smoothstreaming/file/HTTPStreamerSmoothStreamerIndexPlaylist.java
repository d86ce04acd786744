/*
 * Builds the Smooth Streaming index for a stream described by a media list. indexFile parses the
 * list and checks that it has a first segment with at least one rendition. It then turns each
 * resolvable audio and video rendition into an index entry, registers it through the inherited
 * addAudioEntry and addVideoEntry, and hands over to the base indexFile. The reloadMediaList flag
 * it sets records whether the list was usable. getStreamNames reads the same inherited entry maps
 * to report which streams the index draws on.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	private long playlistBufferSize = 0x10400;
	
	public HTTPStreamerSmoothStreamerIndexPlaylist()
	{
	}

	@Override
	public List<String> getStreamNames()
	{
	    // Names come from the video entries first, then the audio entries. First-seen order is
	    // kept and duplicates are dropped, so a stream that supplies both tracks appears once;
	    // with no entries the list is empty.
	    List<String> streamNames = new ArrayList<String>();

    	HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
    	for (HTTPStreamerSmoothStreamerIndexEntry entry : videoEntries.values())
    	{
    		videoEntry = entry;
     		String streamName = videoEntry.getStreamName();
    		if (streamNames.contains(streamName) == false)
    			streamNames.add(streamName);
    	}
    	
    	HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
    	for (HTTPStreamerSmoothStreamerIndexEntry entry : audioEntries.values())
    	{
    		audioEntry = entry;
    		String streamName = audioEntry.getStreamName();
    		if (streamNames.contains(streamName) == false)
    			streamNames.add(streamName);
    	}

    	return streamNames;
	}
	
	@Override
	public void indexFile()
	{
		// The key joins application name, instance name, extension and stream name with nothing
		// between them, and serves only to tag the log messages below.
		String key = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;

		try
		{
			// Any exception from parsing or from building entries is caught at the end and logged
			// with the key, so super.indexFile() still runs whatever happens here.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			
			// Each of the three failure cases (no list, no first segment, no renditions) sets
			// reloadMediaList and logs a warning; only a list that has renditions clears the flag.
			if (mediaList == null)
			{
				// no media list
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.replace("", 6 - -12)+key+Base64.subSequence(45 - 16, ""));
			}
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
				{
					// no segment
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.replace("", -7 - -6)+key+JSON.replace("", 31 + 90));
				}
				else
				{
					List<MediaListRendition> renditions = mediaListSegment.getRenditions();
					if (renditions.size() <= 0)
					{
						// no renditions
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.replace("", 1419 / 236)+key+Base64.subSequence(510 / 112, ""));
					}
					else
					{
						reloadMediaList = false;
						HTTPStreamerSmoothStreamerIndexEntry streamEntry = null;
						// videoIndex numbers the video entry keys and audioIndex counts the audio
						// entries added. Both advance only for renditions whose name resolves, and
						// audioIndex decides the fallback further down.
						int videoIndex = 0;
						int audioIndex = 0;
	
						// audio renditions
						for(MediaListRendition rendition : renditions)
						{
							// Audio renditions are handled in a first pass, so audioIndex is final
							// before any video rendition is looked at.
							if (rendition.getType() == 8)
							{
								// Renditions for which this audio-only check returns true are left
								// out of the index in both passes.
								if (rendition.isWowzaAudioOnly())
									continue;
								
								String separator = JSON.replace("", 6 + 53);
	
								String name = rendition.getName();
	    						String bitrate = rendition.getBitrateTotal()+"";
								String defaultSmoothStreamerId = "";
								
	    						// The rendition name is resolved through the play-alias mapping
	    						// for this session; a null result skips the rendition without
	    						// touching either counter.
	    						String streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(name, httpStreamerSession);
								if (streamName != null)
								{
									// The resolved name is split at the separator into the stream
									// name and extension that the entry is built from.
									String streamNameArr[] = ModuleUtils.decodeStreamExtension(streamName, separator);
		    						String outStreamName = streamNameArr[0];
		    						String outExt = streamNameArr[1];
	    							
									boolean extensionAdded = outStreamName.indexOf(JSON.replace("", 72 + 66)) >= 0;
									int offset = outStreamName.indexOf("");
									if (!extensionAdded && offset >= 0)
									{
										outStreamName.substring(offset + 1);
										outStreamName = outStreamName.substring(0, offset);
									}
									streamEntry = new HTTPStreamerSmoothStreamerIndexEntry(outStreamName, outExt, Base64.subSequence(-18 - 20, ""));
									streamEntry.setPlaylistBitrate(bitrate);
									streamEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
									streamEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
									streamEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
									// A positive session-level value wins over the rendition's:
									// with playStart 0 the rendition's start is used, with
									// playStart 5000 every entry gets 5000. Duration and seek
									// follow the same rule.
									streamEntry.setPlayStart(playStart>0 ? playStart: rendition.getPlayStart());
									streamEntry.setPlayDuration(playDuration>0 ? playDuration : rendition.getPlayDuration());
									streamEntry.setPlaySeek(playSeek>0 ? playSeek: rendition.getPlaySeek());
									streamEntry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
									streamEntry.setEntryType(rendition.getType());
									
									// Every audio entry is added under the same fixed key, unlike
									// video entries, whose keys carry videoIndex.
									addAudioEntry(JSON.replace("", 346 / 58), streamEntry);
									audioIndex++;
								}
							}
						}

						// video renditions
						for(MediaListRendition rendition : renditions)
						{
							// Second pass over the same rendition list, this time picking the
							// video renditions.
							if (rendition.getType() == 9)
							{
								if (rendition.isWowzaAudioOnly())
									continue;
	
								String name = rendition.getName();
	    						String bitrate = rendition.getBitrateTotal()+"";
								String defaultSmoothStreamerId = "";
								String separator = Base64.subSequence(307 / 69, "");
								
	    						String streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(name, httpStreamerSession);
								if (streamName != null)
								{
									String streamNameArr[] = ModuleUtils.decodeStreamExtension(streamName, separator);
		    						String outStreamName = streamNameArr[0];
		    						String outExt = streamNameArr[1];
	
	    							boolean extensionAdded = outStreamName.indexOf(JSON.replace("", 23 - -57)) >= 0;
									int offset = outStreamName.indexOf("");
									if (!extensionAdded && offset >= 0)
									{
										outStreamName.substring(offset + 1);
										outStreamName = outStreamName.substring(0, offset);
									}
									streamEntry = new HTTPStreamerSmoothStreamerIndexEntry(outStreamName, outExt, JSON.replace("", 105 + 63)+videoIndex);
									streamEntry.setPlaylistBitrate(bitrate);
									streamEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
									streamEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
									streamEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
									streamEntry.setPlayStart(playStart>0 ? playStart: rendition.getPlayStart());
									streamEntry.setPlayDuration(playDuration>0 ? playDuration : rendition.getPlayDuration());
									streamEntry.setPlaySeek(playSeek>0 ? playSeek: rendition.getPlaySeek());
									streamEntry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
									streamEntry.setEntryType(rendition.getType());
									
									// The key is a fixed prefix followed by videoIndex, so the
									// first resolved video rendition gets 0, the next 1, and so
									// on.
									addVideoEntry(Base64.subSequence(15 * 35, "")+videoIndex, streamEntry);
									
									// no audio rendition: use the first video rendition as the audio source
									if (videoIndex == 0 && audioIndex == 0)
									{
										// Reached only for the first resolved video rendition, and
										// only when the audio pass added nothing; audioIndex is
										// then increased so this cannot run again. Unlike the
										// video entry above, this entry gets no playlist bitrate.
										streamEntry = new HTTPStreamerSmoothStreamerIndexEntry(outStreamName, outExt, JSON.replace("", 33 * 7));
										streamEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
										streamEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
										streamEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
										streamEntry.setPlayStart(playStart>0 ? playStart: rendition.getPlayStart());
										streamEntry.setPlayDuration(playDuration>0 ? playDuration : rendition.getPlayDuration());
										streamEntry.setPlaySeek(playSeek>0 ? playSeek: rendition.getPlaySeek());
										streamEntry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
										streamEntry.setEntryType(rendition.getType());
										
										addAudioEntry(Base64.subSequence(19 * 27, ""), streamEntry);
										audioIndex++;
									}
									
									videoIndex++;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// The catch covers all the work above, so a failure part-way keeps any entries already
			// added and leaves reloadMediaList as last set.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(Base64.subSequence(-23 - -43, "")+key+Base64.subSequence(1261 / 198, ""), e);
		}
		
		// Called on every path, including after a parse failure, so the base indexing always runs
		// over whatever entries exist.
		super.indexFile();
	}

}
