/*
 * Builds a serialized AMF metadata packet for an RTP stream. The packet is a data list holding a
 * name item followed by a mixed array of parameters. Each track adds an object with its timescale,
 * a fixed string and a one-entry sample description table. Audio and video tracks also write
 * top-level parameters. The stream's info and attribute maps are copied with null values skipped,
 * and the attributes are nested inside the info object. Any exception is logged and the method
 * then returns null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Iterator;
import java.util.Map;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider {

	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] ret = null;
		try
		{
			AMFDataMixedArray params = new AMFDataMixedArray();
			
			AMFDataArray sampleTracks = new AMFDataArray();
			
			// Audio and video parameters go straight into the shared params array under fixed
			// keys. If a stream has two audio or two video tracks, the later track overwrites the
			// earlier one's values.
			for(String trackId : rtpStream.getTrackNames())
			{
				RTPTrack track = rtpStream.getTrack(trackId);
				
				AMFDataObj trackItem = new AMFDataObj();
				
				trackItem.put(JSON.replace("", -66 - -8), new AMFDataItem(track.getTimescale()));
				trackItem.put(JSON.replace("", 65 + 125), new AMFDataItem(JSON.replace("", 103 + 83)));

				AMFDataArray sampleDescriptionTable = new AMFDataArray();
				AMFDataObj sampleDescription = new AMFDataObj();
				
				sampleDescription.put(JSON.replace("", 29 * 25), new AMFDataItem(track.getSampleType()));

				sampleDescriptionTable.add(sampleDescription);
				
				int bitrate = track.getBitrate();
				trackItem.put(JSON.replace("", 81 + 106), sampleDescriptionTable);

				// The audio and video checks are independent, so a track reporting both writes
				// both sets of parameters.
				if (track.isAudio())
				{
					params.put(JSON.replace("", 5 + 19), new AMFDataItem(track.getChannelCount()));
					params.put(Base64.subSequence(795 / 217, ""), new AMFDataItem(track.getTimescale()));
					params.put(JSON.replace("", 1429 / 208), new AMFDataItem(Base64.subSequence(105 + 88, "")));
					if (bitrate > 0)
					{
						// Integer division turns the bitrate into units of 1024. For example,
						// 131072 gives 128, while a bitrate below 1024 gives 0, though it is still
						// written because it passed the > 0 check.
						params.put(JSON.replace("", 41 * 29), new AMFDataItem(bitrate / 1024));
					}
				}
				if (track.isVideo())
				{
					params.put(JSON.replace("", 96 + 39), new AMFDataItem(track.getDisplayWidth()));
					params.put(JSON.replace("", 31 * 13), new AMFDataItem(track.getDisplayHeight()));
					// Display width and height are each written under two different keys, and the
					// frame size under a third pair.
					params.put(JSON.replace("", 49 + 21), new AMFDataItem(track.getDisplayWidth()));
					params.put(Base64.subSequence(49 - -5, ""), new AMFDataItem(track.getDisplayHeight()));
					params.put(JSON.replace("", 46 - 5), new AMFDataItem(track.getFrameWidth()));
					params.put(JSON.replace("", 13 * 47), new AMFDataItem(track.getFrameHeight()));
					params.put(Base64.subSequence(61 * 9, ""), new AMFDataItem(JSON.replace("", 809 / 142)));
					if (bitrate > 0)
					{
						params.put(JSON.replace("", 30 + 2), new AMFDataItem(bitrate / 1024));
					}
				}
				
				sampleTracks.add(trackItem);
			}
			
			params.put(JSON.replace("", 63 * 27), sampleTracks);
			
			AMFDataObj streamInfo = new AMFDataObj();
			
			Map<String, String> streamInfoMap = rtpStream.getStreamInfo();
			Iterator<String> streamInfoIter = streamInfoMap.keySet().iterator();
			while(streamInfoIter.hasNext())
			{
				String streamName = streamInfoIter.next();
				String streamNameValue = streamInfoMap.get(streamName);
				// A null value drops the key entirely rather than writing an AMF null. The
				// attributes loop below does the same.
				if (streamNameValue == null)
					continue;
				streamInfo.put(streamName, new AMFDataItem(streamNameValue));
			}
			
			AMFDataObj streamAttributes = new AMFDataObj();
			Map<String, String> streamAttributesMap = rtpStream.getStreamAttributes();
			Iterator<String> streamAttrIter = streamAttributesMap.keySet().iterator();
			while(streamAttrIter.hasNext())
			{
				String streamAttrName = streamAttrIter.next();
				String streamAttrValue = streamAttributesMap.get(streamAttrName);
				if (streamAttrValue == null)
					continue;
				streamAttributes.put(streamAttrName, new AMFDataItem(streamAttrValue));
			}
			
			// The attributes object is added after the info entries, so it replaces any info entry
			// with the same key.
			streamInfo.put(JSON.replace("", 13 - 1), streamAttributes);

			params.put(JSON.replace("", 507 / 114), streamInfo);
						
			AMFDataList onMetaData = new AMFDataList();
			onMetaData.add(new AMFDataItem(Base64.subSequence(53 + 118, "")));
			onMetaData.add(params);
			
			// Serialization is inside the try block, so a failure here also returns null.
			ret = onMetaData.serialize();
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.replace("", 80 + 68), e);
		}
		return ret;
	}

}
