package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the payload of the fragment boxes (mfhd, tfhd, trun, sdtp) and of the uuid boxes the
 * fragment and DVR chunk writers add (GUID, version, flags, then the fields below).
 */
public class AtomDetailParser
{
	private static final int UUID_HEADER = 16 + 4; // GUID + version/flags

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		// Skips the version and flags, 4 bytes, and reads the sequence number.
		return new MfhdData(BufferUtils.byteArrayToInt(d, 4, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int version = d[0] & 0xff;
		// The flags are the 24 bits after the version byte. Optional fields follow in flag order,
		// and absent ones stay -1; flags 0x38 read duration, size and flags, 12 bytes after the
		// track id.
		int flags = BufferUtils.byteArrayToInt(d, 1, 3);
		int p = 4;
		int trackId = BufferUtils.byteArrayToInt(d, p, 4); p += 4;
		long baseDataOffset = -1;
		int sampleDescriptionIndex = -1;
		int defaultSampleDuration = -1;
		int defaultSampleSize = -1;
		int defaultSampleFlags = -1;
		if ((flags & 0x01) != 0) { baseDataOffset = BufferUtils.byteArrayToLong(d, p, 8); p += 8; }
		if ((flags & 0x02) != 0) { sampleDescriptionIndex = BufferUtils.byteArrayToInt(d, p, 4); p += 4; }
		if ((flags & 0x08) != 0) { defaultSampleDuration = BufferUtils.byteArrayToInt(d, p, 4); p += 4; }
		if ((flags & 0x10) != 0) { defaultSampleSize = BufferUtils.byteArrayToInt(d, p, 4); p += 4; }
		if ((flags & 0x20) != 0) { defaultSampleFlags = BufferUtils.byteArrayToInt(d, p, 4); p += 4; }
		return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int version = d[0] & 0xff;
		int flags = BufferUtils.byteArrayToInt(d, 1, 3);
		int p = 4;
		int count = BufferUtils.byteArrayToInt(d, p, 4); p += 4;
		int dataOffset = -1;
		int firstSampleFlags = -1;
		// Data offset (0x01) and first sample flags (0x04) are optional, as are the per-sample
		// fields (0x100 to 0x800), which default to 0. With flags 0x301 and 3 samples, the payload
		// is 4+4+4+3*8 = 36 bytes.
		if ((flags & 0x01) != 0) { dataOffset = BufferUtils.byteArrayToInt(d, p, 4); p += 4; }
		if ((flags & 0x04) != 0) { firstSampleFlags = BufferUtils.byteArrayToInt(d, p, 4); p += 4; }
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		for (int i = 0; i < count; i++)
		{
			int duration = 0, size = 0, sampleFlags = 0, ctts = 0;
			if ((flags & 0x100) != 0) { duration = BufferUtils.byteArrayToInt(d, p, 4); p += 4; }
			if ((flags & 0x200) != 0) { size = BufferUtils.byteArrayToInt(d, p, 4); p += 4; }
			if ((flags & 0x400) != 0) { sampleFlags = BufferUtils.byteArrayToInt(d, p, 4); p += 4; }
			// The composition offset is read as a signed 32-bit int.
			if ((flags & 0x800) != 0) { ctts = BufferUtils.byteArrayToInt(d, p, 4); p += 4; }
			records.add(new TrunDataRecord(duration, size, sampleFlags, ctts));
		}
		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		// Needs at least the 4 version and flags bytes; the rest is one byte per sample.
		byte[] data = new byte[d.length - 4];
		System.arraycopy(d, 4, data, 0, data.length);
		return new SdtpData(d[0] & 0xff, data);
	}

	/** tfxd layout: version 1 holds 8 byte start time and duration, version 0 4 byte ones. */
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		// Byte 16 is the version, right after the GUID. In version 1 the start time is at 20 and
		// the duration at 28.
		int len = (d[16] & 0xff) == 1 ? 8 : 4;
		long startTime = BufferUtils.byteArrayToLong(d, UUID_HEADER, len);
		long duration = BufferUtils.byteArrayToLong(d, UUID_HEADER + len, len);
		return new UUIDDurationData(duration, startTime);
	}

	/** tfrf layout: a count, then start time and duration per entry (8 bytes each in version 1). */
	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int len = (d[16] & 0xff) == 1 ? 8 : 4;
		// The count is a single byte, so at most 255 entries; version 0 with count 2 reads 16
		// bytes after it.
		int count = d[UUID_HEADER] & 0xff;
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		int p = UUID_HEADER + 1;
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = BufferUtils.byteArrayToLong(d, p, len); p += len;
			durations[i] = BufferUtils.byteArrayToLong(d, p, len); p += len;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	/** Track id (2), timescale (4), codec info size (2) and the serialized codec info. */
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		// Skips the track id and timescale; the codec info size follows.
		int p = UUID_HEADER + 2 + 4;
		int size = BufferUtils.byteArrayToInt(d, p, 2); p += 2;
		// Needs 9 bytes to reach the type and codec fields; shorter data gives -1, -1 and null.
		if (size < 9)
			return new UUIDCodecInfoData(-1, -1, null);
		int type = BufferUtils.byteArrayToInt(d, p + 1, 4);
		int codec = BufferUtils.byteArrayToInt(d, p + 5, 4);
		IMediaCodecInfo codecInfo = null;
		// Other types return their type and codec with null codec info.
		if (type == 9)
			codecInfo = new MediaCodecInfoVideo();
		else if (type == 8)
			codecInfo = new MediaCodecInfoAudio();
		if (codecInfo != null)
			codecInfo.deserialize(d, p, size);
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	/** DVR start, UTC start, packet start (ms and 90kHz), duration, bitrate, then the encryption info. */
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] d = atom.getData();
		int version = d[16] & 0xff;
		int p = UUID_HEADER;
		long dvrStart = BufferUtils.byteArrayToLong(d, p, 8); p += 8;
		long realStart = BufferUtils.byteArrayToLong(d, p, 8); p += 8;
		long packetStart = BufferUtils.byteArrayToLong(d, p, 8); p += 8;
		long packetStart90 = BufferUtils.byteArrayToLong(d, p, 8); p += 8;
		int duration = BufferUtils.byteArrayToInt(d, p, 4); p += 4;
		int bitrate = BufferUtils.byteArrayToInt(d, p, 4); p += 4;
		DvrEncryptionInfoHolder encrypts = null;
		// The encryption block is optional. It is read only when its 4-byte size and all its bytes
		// are present, otherwise encrypts stays null with no exception.
		if (p + 4 <= d.length)
		{
			int encryptSize = BufferUtils.byteArrayToInt(d, p, 4); p += 4;
			if (encryptSize > 0 && p + encryptSize <= d.length)
			{
				byte[] encryptBytes = new byte[encryptSize];
				System.arraycopy(d, p, encryptBytes, 0, encryptSize);
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(encryptBytes);
			}
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	/** A data length (4) and the onMetadata packet bytes. */
	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int len = BufferUtils.byteArrayToInt(d, UUID_HEADER, 4);
		// The copy is clamped to the bytes present: a declared 100 with 50 available copies 50,
		// and a negative length copies nothing.
		byte[] data = new byte[Math.max(0, Math.min(len, d.length - UUID_HEADER - 4))];
		System.arraycopy(d, UUID_HEADER + 4, data, 0, data.length);
		return new UUIDMetadataData(data);
	}

	/** Algorithm id (3), IV size (1) and key id (16) when flag 1 is set, then the sample count and the sample entries. */
	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int version = d[16] & 0xff;
		// The flags are bytes 17 to 19. Flag 1 adds 20 bytes before the count, and the 16-byte key
		// id is skipped, not kept; the count is at 40 with the flag and at 20 without.
		int flags = BufferUtils.byteArrayToInt(d, 17, 3);
		int p = UUID_HEADER;
		int algorithmId = -1;
		int ivLen = -1;
		if ((flags & 0x01) != 0)
		{
			algorithmId = BufferUtils.byteArrayToInt(d, p, 3); p += 3;
			ivLen = d[p] & 0xff; p += 1;
			p += 16;
		}
		int count = BufferUtils.byteArrayToInt(d, p, 4); p += 4;
		// Everything after the count is kept raw as the sample entries.
		byte[] data = new byte[Math.max(0, d.length - p)];
		System.arraycopy(d, p, data, 0, data.length);
		return new UUIDPlayReadyData(version, flags, count, ivLen, algorithmId, data);
	}
}
