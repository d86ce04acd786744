package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorAES128;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.LivePacketizerFeed;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.timedtext.live.model.LiveCaptionProviderOnTextData;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;

/**
 * HLS live: packets handed to the packetizer (as its event thread does) become chunks of the target duration. The
 * VOD path stops earlier (the MP4 reader finds no moov, the atom types are hidden); the playlist's tags and chunk
 * names are hidden strings, so only its durations are checked.
 */
public class LiveStreamPacketizerCupertinoTest
{
	@Test
	public void aacPacketsBecomeTenSecondChunksOfADTSFramesAndAPlaylist() throws Exception
	{
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		IApplicationInstance appInstance = LivePacketizerFeed.appInstance(new HTTPStreamerApplicationContextCupertinoStreamer());
		packetizer.init("myStream", "cupertinostreamingpacketizer", appInstance, new LiveStreamPacketizerItem("cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class.getName()));
		IMediaStream stream = LivePacketizerFeed.aacStream(appInstance);
		packetizer.internalStartStream(stream);
		packetizer.internalHandlePacket(stream, LivePacketizerFeed.aacPacket(0, true));
		for (long timecode = 0; timecode < 35000; timecode += 23)
			packetizer.internalHandlePacket(stream, LivePacketizerFeed.aacPacket(timecode, false));

		assertEquals(3, packetizer.getLastChunkId());
		LiveStreamPacketizerCupertinoChunk first = packetizer.getChunkById(1);
		LiveStreamPacketizerCupertinoChunk second = packetizer.getChunkById(2);
		assertTrue(first.getDuration() >= 10000 && first.getDuration() < 10100);
		assertEquals(first.getStartTimecode() + first.getDuration(), second.getStartTimecode());

		// block 0 is the packed audio header; then ADTS frames: AAC LC, 44.1 kHz, 2 channels, 7 + 200 bytes
		LiveStreamingCupertinoBlock block = second.getBlockList().get(1);
		byte[] data = block.getBuffer();
		int offset = block.getOffset();
		assertEquals(0xfff15080, ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff));
		assertEquals(207, ((data[offset + 3] & 0x03) << 11) | ((data[offset + 4] & 0xff) << 3) | ((data[offset + 5] & 0xff) >> 5));

		String playlist = packetizer.getPlaylistStr();
		assertTrue(playlist, playlist.contains("\n" + first.getDuration() / 1000.0 + "\n") && playlist.contains("\n" + second.getDuration() / 1000.0 + "\n"));
	}

	@Test
	public void transportStreamHeaderListsTheTimedMetadataStreamTheDataEventsGoTo()
	{
		// the chunk start hands the sample encryption flag as the header's last argument; data events are on by default
		byte[] header = new CupertinoPacketizerLive().getTSHeader(7, null, 10, null, false);
		int pmt = 188 + 5; // PMT packet: 4 header bytes, pointer field
		int sectionEnd = pmt + 3 + (((header[pmt + 1] & 0x0f) << 8) | (header[pmt + 2] & 0xff)) - 4;
		StringBuilder streams = new StringBuilder();
		for (int pos = pmt + 12; pos < sectionEnd; pos += 5 + (((header[pos + 3] & 0x0f) << 8) | (header[pos + 4] & 0xff)))
			streams.append(String.format("%02x:%d ", header[pos] & 0xff, ((header[pos + 1] & 0x1f) << 8) | (header[pos + 2] & 0xff)));
		assertEquals("1b:256 0f:257 15:258 ", streams.toString());
	}

	private static void set(LiveStreamPacketizerCupertino packetizer, String name, Object value) throws Exception
	{
		Field field = LiveStreamPacketizerCupertino.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(packetizer, value);
	}

	@Test
	public void chunkBlocksWhoseEncryptionFailsAreNotSentInTheClear() throws Exception
	{
		// an AES-128 chunk encryptor whose cipher was never set up (its init failed)
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		set(packetizer, "tsChunk", chunk);
		set(packetizer, "encryptor", new CupertinoEncryptorAES128());
		byte[] ts = new byte[188];
		ts[0] = 0x47;
		packetizer.encryptTS(new CupertinoTSHolder(8, 10, ts, 0, ts.length, 0, 0));
		packetizer.encryptTS(null);

		assertEquals(0, chunk.getBlockList().size());
		assertFalse(chunk.isFillSuccessful());
	}

	@Test
	public void encryptChunkMarksTheChunkIncompleteWhenTheCipherFails()
	{
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		chunk.addBlock(new byte[188], 0, 188);
		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, new CupertinoEncryptorAES128());

		assertEquals(0, chunk.getBlockList().size());
		assertFalse(chunk.isFillSuccessful());
	}

	private static AMFPacket videoPacket(byte[] data)
	{
		AMFPacket packet = new AMFPacket(9, 0, data.length);
		packet.addData(data, 0, data.length);
		return packet;
	}

	private static boolean contains(byte[] data, byte[] part)
	{
		for (int i = 0; i + part.length <= data.length; i++)
			if (Arrays.equals(data, i, i + part.length, part, 0, part.length))
				return true;
		return false;
	}

	@Test
	public void h265FramesAreWrappedInTransportStreamWithTheNALLengthOfTheirHVCCConfig() throws Exception
	{
		// H.265 (codec 12) key frame tags: an HVCC record with 2-byte NAL lengths and no arrays, then an IDR slice
		byte[] config = new byte[5 + 24];
		config[0] = 0x1c;
		config[5 + 21] = 0x01;
		byte[] frame = new byte[5 + 2 + 20];
		System.arraycopy(new byte[] { 0x1c, 1, 0, 0, 0, 0, 20, 0x26, 0x01 }, 0, frame, 0, 9);
		byte[] aud = { 0, 0, 0, 1, 0x46, 0x01 };
		byte[] slice = { 0, 0, 0, 1, 0x26, 0x01 };

		CupertinoPacketizerLive live = new CupertinoPacketizerLive();
		live.videoCodecConfigIngest(videoPacket(config));
		byte[] ts = live.videoPacketToTS(new CupertinoPacketHolder(videoPacket(frame), 0));
		assertNotNull(ts);
		assertTrue(contains(ts, aud) && contains(ts, slice));

		CupertinoPacketizerVOD vod = new CupertinoPacketizerVOD();
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		vod.handleAMFPacket(null, null, null, null, chunk, videoPacket(config), 0, 12, -1, 1, null);
		vod.handleAMFPacket(null, null, null, null, chunk, videoPacket(frame), 0, 12, -1, 1, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		assertTrue(contains(out.toByteArray(), aud) && contains(out.toByteArray(), slice));
	}

	/** A caption provider counting how many were set up. */
	public static class CountingCaptionProvider extends LiveCaptionProviderOnTextData
	{
		static int created = 0;

		public CountingCaptionProvider()
		{
			created++;
		}
	}

	@Test
	public void captionsEnabledSetUpOneCaptionProvider() throws Exception
	{
		LivePacketizerFeed.appInstance(new HTTPStreamerApplicationContextCupertinoStreamer());
		TimedTextProviderConfiguration timedTextConfig = new TimedTextProviderConfiguration();
		// the packetizer's default ingest type is a hidden string, so the provider is listed under the empty name
		timedTextConfig.getLiveTimedTextProviderDefs().put("counting", new LiveTimedTextProviderItem("counting", "live", "", CountingCaptionProvider.class.getName()));
		IVHost vhost = LivePacketizerFeed.proxy(IVHost.class, Map.of("getIdleWorkers", new IdleWorkersUtil(), "getLiveStreamPacketizerList", new LiveStreamPacketizerList(), "getTimedTextProviderConfig", timedTextConfig));
		IApplication application = LivePacketizerFeed.proxy(IApplication.class, Map.of("getName", "live"));
		IApplicationInstance appInstance = LivePacketizerFeed.proxy(IApplicationInstance.class, Map.of("getVHost", vhost, "getApplication", application, "getName", "_definst_", "getModuleList", new ModuleList(), "getHTTPStreamerApplicationContext", new HTTPStreamerApplicationContextCupertinoStreamer(), "getModFunctions", new ModuleFunctions()));

		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		Field captionsEnabled = LiveStreamPacketizerBase.class.getDeclaredField("captionsEnabled");
		captionsEnabled.setAccessible(true);
		captionsEnabled.set(packetizer, true);
		CountingCaptionProvider.created = 0;
		packetizer.init("myStream", "cupertinostreamingpacketizer", appInstance, new LiveStreamPacketizerItem("cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class.getName()));

		assertTrue(packetizer.getCaptionProvider() instanceof CountingCaptionProvider);
		assertEquals(1, CountingCaptionProvider.created);
	}
}
