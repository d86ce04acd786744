package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class H264UtilsTest
{
	/** avcC of a 160x120 25 fps constrained baseline level 1.1 stream made with ffmpeg/libx264. */
	static final byte[] AVCC = BufferUtils.decodeHexString("0142c00bffe100176742c00bd902847e5c0440000003004000000c83c50a9201000468cb8cb2");

	@Test
	public void decodesTheSPSOfAnAVCCRecord()
	{
		H264CodecConfigInfo info = H264Utils.decodeAVCC(AVCC);
		assertEquals(66, info.profileIDC);
		assertEquals(11, info.levelIDC);
		assertEquals(160, info.width);
		assertEquals(120, info.height);
		assertEquals(160, info.displayWidth);
		assertEquals(25.0, info.frameRate, 0.001);
		// Size in bytes of the length field before each NAL unit in a sample.
		assertEquals(4, info.getNALUnitLen());
		assertEquals("1.1", H264Utils.levelIDCToString(info.levelIDC));
	}

	@Test
	public void splitsAnAVCCRecordIntoParameterSets()
	{
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(AVCC, 0, AVCC.length);
		assertEquals(0x17, parts.sps.length);
		assertEquals(1, parts.ppss.size());
		assertEquals(4, parts.ppss.get(0).length);
		assertEquals("42C00B", parts.getProfileLevelIdStr());

		byte[] smooth = H264Utils.configPartsToSmoothPrivateData(parts);
		// Smooth private data puts a 4-byte start code before the SPS (0x17 bytes) and before the
		// PPS (4 bytes).
		assertEquals(4 + 0x17 + 4 + 4, smooth.length);
		assertEquals(1, smooth[3]);
		// The start code ends in 1; 0x67 is the SPS NAL header.
		assertEquals(0x67, smooth[4]);
	}

	@Test
	public void escapesAndUnescapesEmulationPrevention()
	{
		byte[] raw = {0x65, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x03, 0x7f};
		assertTrue(H264Utils.needsNALEscape(raw, 0, raw.length));
		// Three insertions: before the 01, before the third 00 of the zero run, and before the 03
		// that follows two zeros.
		byte[] escaped = H264Utils.nalEscape(raw, 0, raw.length);
		assertEquals(raw.length + 3, escaped.length);
		assertArrayEquals(raw, H264Utils.nalUnescape(escaped, 0, escaped.length));
	}

	@Test
	public void frameTypeComesFromTheSliceNALUnits()
	{
		// 4-byte length prefixes; an access unit delimiter (type 9) before the IDR slice (type 5).
		byte[] idr = {0, 0, 0, 2, 0x09, 0x10, 0, 0, 0, 2, 0x65, (byte)0x88};
		byte[] nonRef = {0, 0, 0, 2, 0x01, (byte)0x9a};
		byte[] ref = {0, 0, 0, 2, 0x41, (byte)0x9a};
		// IDR gives 1, a reference slice 2, and a slice with nal_ref_idc 0 gives 3.
		assertEquals(1, H264Utils.extractFrameType(idr, 0, idr.length, 4));
		assertEquals(3, H264Utils.extractFrameType(nonRef, 0, nonRef.length, 4));
		assertEquals(2, H264Utils.extractFrameType(ref, 0, ref.length, 4));
		// a length that runs past the packet stops the walk
		byte[] broken = {0, 0, 0, 9, 0x65};
		// The IDR type inside the overlong unit is never read, so the result is 2, not 1.
		assertEquals(2, H264Utils.extractFrameType(broken, 0, broken.length, 4));
	}
}
