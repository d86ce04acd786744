package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

public class LivePublishPlayTest
{
	// The vhost lends the map its stream types, the application instance its module functions and streams; all else is empty.
	private static Object proxy(Class<?> type, final Map<String, Object> answers)
	{
		// Answers go by method name alone, so getName gives "live" on the vhost, application and
		// instance alike.
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (answers.containsKey(method.getName()))
					return answers.get(method.getName());
				Class<?> returnType = method.getReturnType();
				// Primitive defaults, since returning null where a primitive is declared throws
				// NullPointerException.
				if (returnType == boolean.class)
					return false;
				if (returnType == int.class)
					return 0;
				if (returnType == long.class)
					return 0L;
				// Each call gets a fresh empty WMSProperties, so values set through one call are
				// not seen by the next.
				if (returnType == WMSProperties.class)
					return new WMSProperties();
				return null;
			}
		});
	}

	/** A stream map of application live/_definst_ whose stream type "live" is MediaStreamLive played by MediaStreamLivePlay. */
	public static MediaStreamMap streamMap()
	{
		StreamList streamTypes = new StreamList();
		streamTypes.put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getStreamTypes", streamTypes);
		// One answers map backs every proxy, so getVHost on the application or instance returns
		// this vhost proxy.
		answers.put("getVHost", proxy(IVHost.class, answers));
		answers.put("getName", "live");
		answers.put("getApplication", proxy(IApplication.class, answers));
		answers.put("getModFunctions", new ModuleFunctions());
		MediaStreamMap streams = new MediaStreamMap((IApplicationInstance)proxy(IApplicationInstance.class, answers));
		// Added after construction, as the map needs the instance first; getStreams then answers
		// with the map itself.
		answers.put("getStreams", streams);
		return streams;
	}

	public static Client client(MediaStreamMap streams, int clientId)
	{
		Client client = new Client(streams.getVHost(), clientId);
		client.setStreamType("live");
		return client;
	}

	/** A 3-byte media packet of stream 1: its first byte (codec, frame type), then 11 22. */
	public static AMFPacket packet(int type, int firstByte, long timecode, long seq)
	{
		// Type 8 is an RTMP audio message, 9 video; the body is 3 bytes.
		AMFPacket packet = new AMFPacket(type, 1, 3);
		packet.addData(new byte[] { (byte)firstByte, 0x11, 0x22 }, 0, 3);
		packet.setAbsTimecode(timecode);
		packet.setSeq(seq);
		return packet;
	}

	@Test
	public void publishedStreamIsFoundByNameButTheUnlicensedReceiverKeepsNothing()
	{
		MediaStreamMap streams = streamMap();
		IMediaStream published = streams.getStream(client(streams, 1), 1, true);
		assertTrue(published instanceof MediaStreamLive);
		assertTrue(published.getPlayer() instanceof MediaStreamLivePlay);

		published.setOpen(true);
		published.setName("camera");
		published.startPublishing();
		// After startPublishing the stream is found by its name.
		assertSame(published, streams.getStream("camera"));

		published.setAudioSize(3);
		published.setAudioTC(40);
		published.startAudioPacket();
		try
		{
			// 0x2e: high nibble 2 is the MP3 sound format.
			published.addAudioData(new byte[] { (byte)0x2e, 0x11, 0x22 }, 0, 3);
		}
		catch (RuntimeException refusedLicenceWarning)
		{
			// the warning about the refused licence holder is looked up under a hidden key
		}
		// MediaStreamBase.sinfo is empty: the licence holder is refused and the packet (MP3, codec 2) is not read
		assertEquals(-1, published.getPublishAudioCodecId());
		assertEquals(0, published.getPlayPackets().size());
	}

	@Test
	public void livePlayerSendsThePacketsTheReceiverKeptAsRtmpChunks() throws Exception
	{
		MediaStreamMap streams = streamMap();
		// The publisher is only named; the packets reach the player through getPlayPackets below.
		streams.getStream(client(streams, 1), 1, true).setName("camera");
		Client playClient = client(streams, 2);
		IMediaStream playing = streams.getStream(playClient, 1, true);
		// as ModuleCore.play does
		playing.setOpen(true);
		playing.setPlay(true);
		playing.setName("camera", null, "flv", "", -2, -1, 1);
		playClient.addPlayStreams(playing);

		// From behind the licence gate: the packets the receiver would have kept.
		final List<AMFPacket> kept = new ArrayList<AMFPacket>();
		kept.add(packet(8, 0x2e, 0, 1));
		kept.add(packet(8, 0x2e, 23, 2));
		kept.add(packet(9, 0x12, 40, 3));
		// Overriding getPlayPackets hands the player the kept list directly.
		LivePlayer player = new LivePlayer(playing.getPlayer())
		{
			@Override
			protected List getPlayPackets(IMediaStream stream)
			{
				return kept;
			}
		};
		// Initialised before being set as the stream's player.
		player.init(playing, streams);
		((MediaStreamLivePlayAbstract)playing.getPlayer()).player = player;
		// as the stream's play notice does: the client's next response lets the player write
		playClient.getRespStreams().addStreamResponse(playing);

		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		// output returns the byte count written, which must match the buffer size.
		int len = playClient.getRespStreams().output(out, playClient);
		assertEquals(len, out.size());
		String sent = BufferUtils.encodeHexString(out.toByteArray());
		// A one-byte basic header holds a chunk stream id below 64; format 0 leaves the top two
		// bits clear, so the byte is the id.
		int audioChunkStream = playing.getRespAMFAudioObj().getId();
		// first audio message: full header (length 3, type 8, stream 1), then the second by its timecode delta (23 ms)
		String first = String.format("%02x", audioChunkStream) + "000000" + "000003" + "08" + "01000000" + "2e1122";
		// 0x80 marks format 2, a 3-byte timestamp delta only; 0x000017 = 23 ms, from 0 to 23. The
		// first header's stream id 01000000 is little-endian.
		String second = String.format("%02x", 0x80 | audioChunkStream) + "000017" + "2e1122";
		// contains, since control messages and the video packet may surround the audio chunks.
		assertTrue(sent, sent.contains(first + second));
	}
}
