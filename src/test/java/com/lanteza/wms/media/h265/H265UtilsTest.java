package com.lanteza.wms.media.h265;

import static org.junit.Assert.assertEquals;

import java.util.HexFormat;

import org.junit.Test;

import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

public class H265UtilsTest
{
	@Test
	public void hvccFromFrameCarriesSpsFields()
	{
		// length-prefixed VPS, SPS (4:2:0, temporal id nesting) and PPS of one frame
		byte[] frame = HexFormat.of().parseHex("00000018" + "40010c01ffff01600000030090000003000003003c970280"
			+ "0000001c" + "42010101600000030090000003000003003ca00a080f16597924cad0" + "00000003" + "4401e0");
		RTPPacketCodecConfigInfo codecConfigInfo = H265Utils.extractCodecConfigFromFrame(frame, 0, frame.length);
		byte[] hvcc = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);
		assertEquals((byte)0xfd, hvcc[16]); // chroma format 1
		assertEquals((byte)0x0f, hvcc[21]); // one temporal layer, temporal id nested, 4 byte lengths
	}
}
