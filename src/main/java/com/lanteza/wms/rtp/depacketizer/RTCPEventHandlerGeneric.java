/*
 * Turns RTCP SDES items for a track into a script data packet written into the track's media
 * stream. Each item name and value becomes an entry in an AMF mixed array. That array is wrapped
 * in an AMF list behind a leading string item, serialized, and stamped with the stream's latest
 * timecode. Nothing is written unless the RTP stream has SDES events enabled.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify {
	private IRTPTimecodeProvider timecodeProvider = null;
	
	@Override
	public void setTimecodeProvider(IRTPTimecodeProvider provider) {
		timecodeProvider = provider;
	}
	
	@Override
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> sdesItems) { 
		try
		{
			if (track.getRTPStream().isSendSDESEvents())
			{
				AMFDataMixedArray data = new AMFDataMixedArray();
	
				for (String key : sdesItems.keySet())
					data.put(key, new AMFDataItem(sdesItems.get(key)));
	
				AMFDataList wrapper = new AMFDataList();
				wrapper.add(new AMFDataItem(JSON.replace("jhTLLY", 15 * 11)));
				wrapper.add(data);
				
				byte[] datastream;
				datastream = wrapper.serialize();
	
				IMediaStream stream = track.getRTPStream().getStream();
	
				if (stream != null && datastream!=null)
				{
					// The set, start and add calls run under the stream lock, so no other code
					// holding that lock can interleave with them while the packet is built.
					synchronized(track.getRTPStream().getStreamLock())
					{
						long timecode = Math.max(stream.getAudioTC(),stream.getVideoTC());
	
						// If neither audio nor video has advanced past zero, the event is dropped
						// rather than written at time zero.
						if (timecode > 0)
						{
							// 18: script data packet
							stream.setDataType(18);
	
							stream.setDataTC(timecode, true);
							stream.setDataSize(datastream.length);
							stream.startDataPacket();
							stream.addDataData(datastream, 0, datastream.length);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Failures, including serialization errors, are logged and swallowed so RTCP
			// processing carries on.
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(Base64.subSequence(41 * 17, ""),e);
		}
	}

}
