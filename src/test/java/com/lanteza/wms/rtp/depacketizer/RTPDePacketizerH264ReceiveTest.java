package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * Receive RTP: the RTP settings list an AAC and an H.264 depacketizer, the video track gets the H.264 one
 * (RTPContext.getDePacketizerName, RTPDePacketizerFactory as RTPTrack starts it), and a STAP-A (SPS, PPS),
 * an IDR NAL unit and an FU-A fragmented slice are rebuilt into length-prefixed FLV video packets of the stream.
 */
public class RTPDePacketizerH264ReceiveTest
{
	/** The published stream as RTPPacket.write hands it each rebuilt frame (MediaStream's own members, the frames kept). */
	static class PublishedStream extends MediaStream
	{
		/**
		 * One buffer per startVideoPacket call. addVideoData appends to the latest buffer, so each
		 * buffer holds one FLV video packet.
		 */
		List<ByteArrayOutputStream> videoPackets = new ArrayList<ByteArrayOutputStream>();

		public void startVideoPacket()
		{
			videoPackets.add(new ByteArrayOutputStream());
		}

		public void addVideoData(byte[] data, int offset, int size)
		{
			videoPackets.get(videoPackets.size() - 1).write(data, offset, size);
		}
	}

	/**
	 * RTP header with version 2, the marker bit over payload type 96, and SSRC 1. Only the low
	 * byte of seq is written, so seq must stay below 256 here.
	 */
	static byte[] rtp(int seq, long timestamp, boolean marker, int... payload)
	{
		byte[] packet = new byte[12 + payload.length];
		packet[0] = (byte)0x80;
		packet[1] = (byte)((marker ? 0x80 : 0) | 96);
		packet[3] = (byte)seq;
		packet[4] = (byte)(timestamp >> 24);
		packet[5] = (byte)(timestamp >> 16);
		packet[6] = (byte)(timestamp >> 8);
		packet[7] = (byte)timestamp;
		packet[11] = 1;
		for (int i = 0; i < payload.length; i++)
			packet[12 + i] = (byte)payload[i];
		return packet;
	}

	final PublishedStream stream = new PublishedStream();
	IRTPDePacketizer dePacketizer = null;
	RTPTrack track = new RTPTrack("1");

	void startVideoTrack()
	{
		RTPContext rtpContext = new RTPContext(null);
		// Both depacketizers are listed, so the lookup below has to pick the H.264 one for the
		// video track.
		String[][] settings = { { "aac", RTPDePacketizerMPEG4AAC.class.getName() }, { "h264", RTPDePacketizerRFC3984H264.class.getName() } };
		for (String[] setting : settings)
		{
			RTPDePacketizerItem item = new RTPDePacketizerItem(setting[0], setting[1]);
			item.setInstance(RTPDePacketizerFactory.createInstance(rtpContext, item));
			rtpContext.getDePacketizerList().put(setting[0], item);
		}

		// Application instance whose WMSProperties and String getters return empty values and
		// whose other methods return null.
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class<?>[] { IApplicationInstance.class },
			(proxy, method, args) -> method.getReturnType() == WMSProperties.class ? new WMSProperties() : method.getReturnType() == String.class ? "" : null);
		stream.init(new MediaStreamMap(appInstance), 1, null);
		RTPStream rtpStream = new RTPStream(rtpContext, "camera")
		{
			public IMediaStream getStream()
			{
				return stream;
			}
		};
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_SYSTEMCLOCK);
		rtpStream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
		track.setWaitForFirstEnd(false);

		String name = rtpContext.getDePacketizerName(track);
		assertEquals("h264", name);
		dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, rtpContext.getDePacketizerList().getDePacketizerItem(name), null);
		dePacketizer.startup(track);
		// A STAP-A (type 24) holding a 10-byte SPS and a 4-byte PPS, each behind a 2-byte size.
		// Then a 4-byte IDR slice (0x65) with the marker set. Both packets are at timestamp 0.
		byte[][] keyFrame = {
			rtp(1, 0, false, 24, 0, 10, 0x67, 0x42, 0xc0, 0x1e, 0xd9, 0x00, 0xa0, 0x47, 0xfe, 0xc8, 0, 4, 0x68, 0xce, 0x3c, 0x80),
			rtp(2, 0, true, 0x65, 0x88, 0x84, 0x21) };
		send(keyFrame);
	}

	void send(byte[]... packets)
	{
		for (byte[] packet : packets)
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
	}

	@Test
	public void h264FramesAreRebuiltIntoTheStream() throws Exception
	{
		startVideoTrack();
		// 0x5c with 0x81 starts an FU-A of a type 1 slice, and 0x5c with 0x41 ends it. The rebuilt
		// header 0x41 takes NRI from the indicator and the type from the FU header, giving 0x41
		// 0x9a 1 2 3 4.
		send(rtp(3, 3000, false, 0x5c, 0x81, 0x9a, 0x01, 0x02), rtp(4, 3000, true, 0x5c, 0x41, 0x03, 0x04),
			rtp(5, 6000, true, 0x41, 0x9a, 0x05), rtp(6, 9000, true, 0x41, 0x9a, 0x06));

		// codec config (avcC of the SPS and PPS), key frame at 0, inter frame at 3000 (the 6000 frame waits behind the 9000 one)
		assertEquals(3, stream.videoPackets.size());
		byte[] config = stream.videoPackets.get(0).toByteArray();
		// 0x17 then 0 marks an AVC key frame carrying the sequence header. After composition time
		// 0 comes the avcC: version 1, then profile 0x42, compatibility 0xc0 and level 0x1e copied
		// from the SPS.
		assertArrayEquals(new byte[] { 0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xc0, 0x1e }, Arrays.copyOf(config, 9));
		byte[] key = stream.videoPackets.get(1).toByteArray();
		assertArrayEquals(new byte[] { 0x17, 1, 0, 0, 0, 0, 0, 0, 10, 0x67 }, Arrays.copyOf(key, 10));
		// A 5-byte FLV video header, then the SPS, PPS and IDR, each behind a 4-byte length: 5 +
		// 14 + 8 + 8 = 35.
		assertEquals(5 + 4 + 10 + 4 + 4 + 4 + 4, key.length);
		// 0x27 marks an inter frame. Length 6 covers header 0x41 and the five reassembled bytes.
		assertArrayEquals(new byte[] { 0x27, 1, 0, 0, 0, 0, 0, 0, 6, 0x41, (byte)0x9a, 1, 2, 3, 4 }, stream.videoPackets.get(2).toByteArray());
	}

	@Test
	public void aSequenceGapDropsTheFrameItFallsInAndResumesAtTheNextTimestamp() throws Exception
	{
		startVideoTrack();
		// packet 4 is lost: what came of the 3000 frame goes out, the 6000 frame is dropped, 9000 is taken again
		send(rtp(3, 3000, false, 0x5c, 0x81, 0x9a, 0x01, 0x02), rtp(5, 6000, true, 0x41, 0x9a, 0x05),
			rtp(6, 9000, true, 0x41, 0x9a, 0x06), rtp(7, 12000, true, 0x41, 0x9a, 0x07), rtp(8, 15000, true, 0x41, 0x9a, 0x08));

		assertEquals(4, stream.videoPackets.size());
		// Only the first fragment of the 3000 frame arrived, so length 4 holds just 0x41 0x9a 1 2.
		assertArrayEquals(new byte[] { 0x27, 1, 0, 0, 0, 0, 0, 0, 4, 0x41, (byte)0x9a, 1, 2 }, stream.videoPackets.get(2).toByteArray());
		// The 9000 frame comes through. By the count of four, the 12000 and 15000 frames are not
		// out yet.
		assertArrayEquals(new byte[] { 0x27, 1, 0, 0, 0, 0, 0, 0, 3, 0x41, (byte)0x9a, 6 }, stream.videoPackets.get(3).toByteArray());
	}
}
