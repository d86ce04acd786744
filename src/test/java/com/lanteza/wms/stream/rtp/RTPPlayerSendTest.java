package com.lanteza.wms.stream.rtp;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * Send RTP (PLAY over RTSP, interleaved): the RTPPlayer of a MediaStreamRTPPlay hands the source's H.264 key
 * frame to the packetizer of its play stream's video track, which writes it as RTP packets of payload type 97
 * on the track's interleaved channel: a NAL unit larger than the packet size goes out as FU-A fragments.
 */
public class RTPPlayerSendTest
{
	@Test
	public void keyFrameGoesOutAsInterleavedRTP() throws Exception
	{
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class<?>[] { IApplicationInstance.class },
			(proxy, method, args) -> method.getReturnType() == WMSProperties.class ? new WMSProperties() : method.getReturnType() == String.class ? "" : null);
		MediaStreamMap streams = new MediaStreamMap(appInstance);

		RTPSession session = new RTPSession("1");
		RTPStream rtpStream = new RTPStream(null, "out");
		rtpStream.setSession(session);
		RTPTrack track = new RTPTrack("2");
		rtpStream.addTrack(track);
		// 9 as in the video message type of the packet below.
		track.setTrackType(9);
		// A 90 kHz clock turns the 1000 ms timecode into RTP timestamp 90000.
		track.setTimescale(90000);
		track.setInterleaved(true);
		// Channels 2 for RTP and 3 for RTCP, as the parse loop reads them.
		track.setRTPOutPortNum(2);
		track.setRTCPOutPortNum(3);
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.init(appInstance, session);
		track.setRTPPacketizer(packetizer);

		MediaStream playStream = new MediaStream()
		{
			public String getContextStr()
			{
				return "out";
			}
		};
		playStream.init(streams, 1, null);
		playStream.setRTPStream(rtpStream);
		MediaStreamRTPPlay play = new MediaStreamRTPPlay();
		play.init(playStream, streams);
		MediaStream source = new MediaStream();
		source.init(streams, 2, null);

		// FLV key frame at 1000 ms: one IDR NAL unit of 2000 bytes
		byte[] frame = new byte[5 + 4 + 2000];
		// 0x17 is an AVC key frame; byte 1 = 1 an AVC NAL unit packet, bytes 2-4 a zero
		// composition time.
		frame[0] = 0x17;
		frame[1] = 1;
		// Bytes 5-8 hold the NAL length 2000, big-endian.
		frame[7] = 2000 >> 8;
		frame[8] = (byte)2000;
		// 0x65: nal_ref_idc 3, type 5 (IDR).
		frame[9] = 0x65;
		// Each payload byte is its index, so a fragment's first byte shows where it starts.
		for (int i = 10; i < frame.length; i++)
			frame[i] = (byte)i;
		AMFPacket packet = new AMFPacket(9, 2, frame.length);
		packet.addData(frame, 0, frame.length);
		packet.setAbsTimecode(1000);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		play.getInternalPlayer().packetOutput(out, source, packet, 0, null, null, 0);

		// interleaved frames: '$', channel, length; the RTCP sender report goes on channel 3 first
		List<byte[]> rtp = new ArrayList<byte[]>();
		byte[] bytes = out.toByteArray();
		for (int pos = 0; pos < bytes.length;)
		{
			assertEquals('$', bytes[pos]);
			// The interleaved length is 16-bit big-endian.
			int len = ((bytes[pos + 2] & 0xff) << 8) | (bytes[pos + 3] & 0xff);
			byte[] payload = new byte[len];
			System.arraycopy(bytes, pos + 4, payload, 0, len);
			if (bytes[pos + 1] == 2)
				rtp.add(payload);
			else
				assertEquals(3, bytes[pos + 1]);
			pos += 4 + len;
		}
		// The 2000-byte NAL unit is larger than the packet size, so it goes out as two FU-A
		// fragments.
		assertEquals(2, rtp.size());
		int fragmentBytes = 0;
		for (int i = 0; i < 2; i++)
		{
			byte[] p = rtp.get(i);
			// Version 2, with no padding, extension or CSRC.
			assertEquals(0x80, p[0] & 0xff);
			// The marker bit is set on the last packet of the frame only.
			assertEquals((i == 1 ? 0x80 : 0) | 97, p[1] & 0xff);
			// Sequence numbers start at 1.
			assertEquals(i + 1, ((p[2] & 0xff) << 8) | (p[3] & 0xff));
			assertEquals(90000, ((p[4] & 0xffL) << 24) | ((p[5] & 0xff) << 16) | ((p[6] & 0xff) << 8) | (p[7] & 0xff));
			// FU indicator: NRI 3 (0x60) from the NAL header, type 28 for FU-A.
			assertEquals(0x60 | 28, p[12] & 0xff);
			// FU header: start bit 0x80 on the first, end bit 0x40 on the last, original type 5.
			assertEquals((i == 0 ? 0x80 : 0x40) | 5, p[13] & 0xff);
			// Payload starts at 14: 12 RTP header bytes plus the two FU bytes.
			assertEquals((byte)(10 + fragmentBytes), p[14]);
			fragmentBytes += p.length - 14;
		}
		// 2000 minus the one NAL header byte, which the FU bytes replace.
		assertEquals(1999, fragmentBytes);
		assertEquals(2, packetizer.getPacketCount());
	}
}
