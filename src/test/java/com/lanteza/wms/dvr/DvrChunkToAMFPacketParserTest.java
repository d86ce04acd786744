package com.lanteza.wms.dvr;

import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Method;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;

public class DvrChunkToAMFPacketParserTest
{
	@Test
	public void theCodecConfigOfAnotherAudioCodecGetsTheOneByteHeaderItsSamplesGet() throws Exception
	{
		// audio (type 8) of codec 11, neither AAC (10) nor MP3 (2), with a 2 byte codec config
		MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
		codecInfo.setCodecConfig(new byte[] { 5, 6 });
		Method create = DvrChunkToAMFPacketParser.class.getDeclaredMethod("createCodecConfigPacket", UUIDCodecInfoData.class);
		create.setAccessible(true);
		AMFPacket packet = (AMFPacket)create.invoke(null, new UUIDCodecInfoData(8, 11, codecInfo));
		assertArrayEquals(new byte[] { 0, 5, 6 }, packet.getData());
	}
}
