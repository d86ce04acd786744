package com.lanteza.wms.media.ts;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * MPEG-2 transport stream tables: one 188 byte packet holding the PAT (program 1) or the PMT
 * (PID 0x1000) with the stream types of the FLV codecs.
 */
public class TransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	public static final int PID_PAT = 0x0000;
	public static final int PID_PMT = 0x1000;
	public static final int PROGRAM_NUMBER = 1;

	public static final int STREAMTYPE_MPEG1_AUDIO = 0x03;
	public static final int STREAMTYPE_MPEG2_AUDIO = 0x04;
	public static final int STREAMTYPE_AAC_ADTS = 0x0f;
	public static final int STREAMTYPE_AC3 = 0x81;
	public static final int STREAMTYPE_MPEG2_VIDEO = 0x02;
	public static final int STREAMTYPE_MPEG4_VIDEO = 0x10;
	public static final int STREAMTYPE_H264 = 0x1b;
	public static final int STREAMTYPE_H265 = 0x24;
	public static final int STREAMTYPE_METADATA = 0x15;

	/**
	 * Returns -1 for codecs with no stream type here, and fillPMT includes a stream only when its
	 * type is above 0.
	 */
	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
			case 7: return STREAMTYPE_H264;
			case 12: return STREAMTYPE_H265;
			case 10: return STREAMTYPE_MPEG4_VIDEO;
			case 11: return STREAMTYPE_MPEG2_VIDEO;
		}
		return -1;
	}

	public static int audioCodecToStreamType(int audioCodec)
	{
		switch (audioCodec)
		{
			case 10: return STREAMTYPE_AAC_ADTS;
			case 2: return STREAMTYPE_MPEG1_AUDIO;
			case 1: return STREAMTYPE_AC3;
		}
		return -1;
	}

	/** MP3 of an MPEG-2 (lower sample rate) object type gets the MPEG-2 audio stream type. */
	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		// Only codec 2 with a positive object type outside 32 to 34 maps to MPEG-2 audio.
		// Everything else uses the single-argument mapping.
		if (audioCodec == 2 && audioObjectType > 0 && (audioObjectType < 32 || audioObjectType > 34))
			return STREAMTYPE_MPEG2_AUDIO;
		return audioCodecToStreamType(audioCodec);
	}

	private static int writeHeader(byte[] buf, int off, int pid, long counter)
	{
		buf[off] = 0x47;
		// The 13-bit PID is split: the top 5 bits go here and the low 8 bits go in the next byte.
		buf[off + 1] = (byte)(0x40 | ((pid >> 8) & 0x1f)); // payload unit start
		buf[off + 2] = (byte)pid;
		// Only the low 4 bits of the counter are used, so 16 wraps to 0.
		buf[off + 3] = (byte)(0x10 | (counter & 0x0f)); // payload only
		buf[off + 4] = 0; // pointer field
		return off + 5;
	}

	private static void finishSection(byte[] buf, int sectionStart, int pos, int packetEnd)
	{
		// The CRC covers everything from the table id up to the CRC itself.
		int crc = crc32(buf, sectionStart, pos - sectionStart);
		buf[pos++] = (byte)(crc >> 24);
		buf[pos++] = (byte)(crc >> 16);
		buf[pos++] = (byte)(crc >> 8);
		buf[pos++] = (byte)crc;
		// The rest of the 188-byte packet is filled with 0xff stuffing.
		while (pos < packetEnd)
			buf[pos++] = (byte)0xff;
	}

	public static void fillPAT(byte[] buf, int off, long counter)
	{
		int pos = writeHeader(buf, off, PID_PAT, counter);
		int sectionStart = pos;
		buf[pos++] = 0x00; // table id
		buf[pos++] = (byte)0xb0; // section syntax, length high bits
		// The section length of 13 is 5 header bytes after the length field, plus 4 program entry
		// bytes, plus 4 CRC bytes.
		buf[pos++] = 13;
		buf[pos++] = 0x00; // transport stream id
		buf[pos++] = 0x01;
		buf[pos++] = (byte)0xc1; // version 0, current
		buf[pos++] = 0x00; // section number
		buf[pos++] = 0x00; // last section number
		buf[pos++] = 0x00; // program number
		buf[pos++] = PROGRAM_NUMBER;
		// For PID 0x1000 this writes 0xf0 then 0x00: three reserved bits and the 13-bit PID.
		buf[pos++] = (byte)(0xe0 | (PID_PMT >> 8));
		buf[pos++] = (byte)PID_PMT;
		finishSection(buf, sectionStart, pos, off + TS_PACKETLEN);
	}

	public static void fillPMT(byte[] buf, int off, long counter, boolean disablePCRPID, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		// No timed metadata stream and no codec info: the data PID is -1.
		fillPMT(buf, off, counter, disablePCRPID, videoPID, audioPID, -1, videoStreamType, audioStreamType, null, null, false);
	}

	/** A PMT with the video, audio and timed metadata streams whose PID and stream type are set (callers pass data PID -1 without data events). */
	public static void fillPMT(byte[] buf, int off, long counter, boolean disablePCRPID, int videoPID, int audioPID, int dataPID, int videoStreamType, int audioStreamType, MediaCodecInfoVideo videoInfo, MediaCodecInfoAudio audioInfo, boolean sampleEncryption)
	{
		// A stream is listed only when both its PID and its stream type are positive.
		boolean hasVideo = videoPID > 0 && videoStreamType > 0;
		boolean hasAudio = audioPID > 0 && audioStreamType > 0;
		boolean hasData = dataPID > 0;
		// 0x1fff means no PCR PID. Otherwise the PCR is on the video PID, or on the audio PID when
		// there is no video.
		int pcrPID = 0x1fff;
		if (!disablePCRPID)
			pcrPID = hasVideo ? videoPID : (hasAudio ? audioPID : 0x1fff);

		int pos = writeHeader(buf, off, PID_PMT, counter);
		int sectionStart = pos;
		// These three bytes are skipped now and filled once the stream count fixes the length.
		pos += 3; // table id and section length, set below
		buf[pos++] = 0x00; // program number
		buf[pos++] = PROGRAM_NUMBER;
		buf[pos++] = (byte)0xc1;
		buf[pos++] = 0x00;
		buf[pos++] = 0x00;
		buf[pos++] = (byte)(0xe0 | ((pcrPID >> 8) & 0x1f));
		buf[pos++] = (byte)pcrPID;
		buf[pos++] = (byte)0xf0; // no program info
		buf[pos++] = 0x00;
		if (hasVideo)
			pos = writeStream(buf, pos, videoStreamType, videoPID);
		if (hasAudio)
			pos = writeStream(buf, pos, audioStreamType, audioPID);
		if (hasData)
			pos = writeStream(buf, pos, STREAMTYPE_METADATA, dataPID);
		// The length counts the bytes after the length field plus the 4-byte CRC. With video and
		// audio only, that is 9 + 5 + 5 + 4 = 23.
		int sectionLength = pos - (sectionStart + 3) + 4;
		buf[sectionStart] = 0x02; // table id
		buf[sectionStart + 1] = (byte)(0xb0 | ((sectionLength >> 8) & 0x0f));
		buf[sectionStart + 2] = (byte)sectionLength;
		finishSection(buf, sectionStart, pos, off + TS_PACKETLEN);
	}

	private static int writeStream(byte[] buf, int pos, int streamType, int pid)
	{
		buf[pos++] = (byte)streamType;
		buf[pos++] = (byte)(0xe0 | ((pid >> 8) & 0x1f));
		buf[pos++] = (byte)pid;
		buf[pos++] = (byte)0xf0; // no descriptors
		buf[pos++] = 0x00;
		return pos;
	}

	/** CRC-32/MPEG-2 of a section. */
	public static int crc32(byte[] buf, int off, int len)
	{
		// This is MSB-first with polynomial 0x04c11db7, initial value 0xffffffff and no final XOR.
		// Run over a section followed by its stored CRC, it yields 0.
		int crc = 0xffffffff;
		for (int i = 0; i < len; i++)
		{
			crc ^= (buf[off + i] & 0xff) << 24;
			for (int b = 0; b < 8; b++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
		}
		return crc;
	}
}
