package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;


public class FLVUtilsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recordingIsWrittenAsTheFLVRecorderWritesItAndReadBack() throws Exception
	{
		File file = folder.newFile("recording.flv");
		FileOutputStream out = new FileOutputStream(file);
		Map<String, Object> metaData = new HashMap<String, Object>();
		metaData.put("width", 320);
		FLVUtils.writeHeader(out, 0.0, metaData);
		byte[] videoConfig = { 0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1E, (byte)0xFF };
		byte[] audio = { (byte)0xAF, 1, 0x21, 0x10 };
		byte[] videoFrame = { 0x27, 1, 0, 0, 0, 0, 0, 0, 1, 0x41 };
		assertEquals(true, FLVUtils.writeChunk(out, ByteBuffer.wrap(videoConfig), videoConfig.length, 0, (byte)9).isSuccess());
		FLVUtils.writeChunk(out, ByteBuffer.wrap(audio), audio.length, 23, (byte)8);
		long lastTimecode = 0x1000000L + 40; // past the 24 bits of the tag's timestamp: the extension byte holds the rest
		FLVUtils.writeChunk(out, ByteBuffer.wrap(videoFrame), videoFrame.length, lastTimecode, (byte)9);
		out.close();
		// what the recorder does when it stops
		FLVUtils.writeDuration(file, lastTimecode / 1000.0);
		FLVUtils.writeHeaderFlags(file, (byte)(4 | 1));

		assertEquals(5, FLVUtils.getHeaderFlags(file));
		// The last timecode must come back whole, including the bits above 24 kept in the
		// extension byte.
		assertEquals(lastTimecode, FLVUtils.getLastTC(file));

		byte[] bytes = Files.readAllBytes(file.toPath());
		assertEquals('F', bytes[0]);
		// The tags start after the 9-byte file header and the 4-byte previous tag size that
		// follows it.
		int position = 13;
		int[] types = new int[4];
		for (int tag = 0; tag < 4; tag++)
		{
			types[tag] = bytes[position];
			int size = BufferUtils.byteArrayToInt(bytes, position + 1, 3);
			// After each tag comes its full size: the 11-byte tag header plus the body.
			assertEquals(size + 11, BufferUtils.byteArrayToInt(bytes, position + 11 + size, 4));
			if (tag == 0)
			{
				// the metadata handler name and keys are hidden (isOnMetadataPacket and getOnMetadataData find
				// none of them): the duration the stop wrote is read where writeDuration put it, the first
				// array entry after the handler name string, the array count and its key
				int entry = position + 11 + 3 + BufferUtils.byteArrayToInt(bytes, position + 12, 2) + 5;
				int value = entry + 2 + BufferUtils.byteArrayToInt(bytes, entry, 2) + 1;
				assertEquals(lastTimecode / 1000.0, ByteBuffer.wrap(bytes, value, 8).getDouble(), 0.0001);
			}
			if (tag == 2)
				assertEquals(0x21, bytes[position + 11 + 2]);
			position += 11 + size + 4;
		}
		// 18 is the script data tag that writeHeader put first; then video 9, audio 8 and video 9
		// in write order.
		assertEquals("[18, 9, 8, 9]", java.util.Arrays.toString(types));
		// Walking the four tags has to end exactly at the file's end, so nothing else was
		// appended.
		assertEquals(bytes.length, position);
	}

	@Test
	public void cuePointCopyOfAnAMF3DataPacketKeepsItsLeadingByte()
	{
		AMFDataList list = new AMFDataList();
		list.add(""); // the cue point handler name and time key are hidden
		list.add(new AMFDataObj());
		byte[] body = list.serialize();
		AMFPacket packet = new AMFPacket(15, 0, body.length + 1);
		packet.addData(new byte[1], 0, 1);
		packet.addData(body, 0, body.length);
		AMFPacket copy = FLVUtils.updateOnCuePointTimecode(packet, 2500);
		AMFDataList read = new AMFDataList(copy.getData(), 1, copy.getSize() - 1);
		assertEquals(2.5, read.getObject(1).getDouble(""), 0);
	}
}
