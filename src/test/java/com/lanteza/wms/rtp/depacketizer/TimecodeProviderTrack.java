package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * A track of a stream that syncs by RTP timestamps (no sender report needed): a depacketizer is started on it, handed
 * RTP packets, and then asked, as an RTCP event listener would ask it, for the adjusted timecode.
 */
class TimecodeProviderTrack
{
	static <D extends IRTPDePacketizer & IRTPTimecodeProvider> long adjTimecodeAfter(D dePacketizer, int trackType, int timescale, byte[]... packets)
	{
		RTPContext rtpContext = new RTPContext(null);
		RTPStream rtpStream = new RTPStream(rtpContext, "camera");
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("1");
		rtpStream.addTrack(track);
		track.setTrackType(trackType);
		track.setTimescale(timescale);

		dePacketizer.init(rtpContext, null);
		dePacketizer.startup(track);
		for (byte[] packet : packets)
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
		return dePacketizer.getAdjTimecode(track);
	}
}
