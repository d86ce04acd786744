package com.lanteza.wms.media.mp4.fragment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.util.BufferUtils;

public class MP4FragmentWriterTest
{
	@Test
	public void trexDefaultsVideoToNonSyncAndAudioToSync()
	{
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		byte[] buffer = new byte[MP4FragmentWriter.getTREXSize(media)];
		media.trackType = 9; // video
		int end = MP4FragmentWriter.writeAtomTREX(buffer, 0, new MP4FragmentWriterContext(), media);
		assertEquals(0x10000, BufferUtils.byteArrayToInt(buffer, end - 4, 4));
		media.trackType = 8; // audio
		end = MP4FragmentWriter.writeAtomTREX(buffer, 0, new MP4FragmentWriterContext(), media);
		assertEquals(0, BufferUtils.byteArrayToInt(buffer, end - 4, 4));
	}
}
