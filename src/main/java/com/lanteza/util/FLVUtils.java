package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.mediawriter.MediaWriterStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

// FLV tag and codec helpers: audio tag byte 0 = codec<<4 | rate/size/channels, video tag byte 0 = frame type<<4 | codec.
public class FLVUtils
{
	public static final int CODEC_AUDIO_PCM_BE = 0;
	public static final int CODEC_AUDIO_ADPCM = 1;
	public static final int CODEC_AUDIO_MP3 = 2;
	public static final int CODEC_AUDIO_PCM_LE = 3;
	public static final int CODEC_AUDIO_NELLYMOSER_16MONO = 4;
	public static final int CODEC_AUDIO_NELLYMOSER_8MONO = 5;
	public static final int CODEC_AUDIO_NELLYMOSER = 6;
	public static final int CODEC_AUDIO_G711_ALAW = 7;
	public static final int CODEC_AUDIO_G711_MULAW = 8;
	public static final int CODEC_AUDIO_AAC = 10;
	public static final int CODEC_AUDIO_SPEEX = 11;
	public static final int CODEC_AUDIO_MP3_8 = 14;

	public static final int CODEC_VIDEO_JPEG = 1;
	public static final int CODEC_VIDEO_H263 = 2;
	public static final int CODEC_VIDEO_SCREEN = 3;
	public static final int CODEC_VIDEO_VP6 = 4;
	public static final int CODEC_VIDEO_VP6A = 5;
	public static final int CODEC_VIDEO_SCREEN2 = 6;
	public static final int CODEC_VIDEO_H264 = 7;
	public static final int CODEC_VIDEO_H265 = 12;

	public static final int FLV_KFRAME = 1;
	public static final int FLV_PFRAME = 2;
	public static final int FLV_DFRAME = 3;

	/**
	 * The index is the codec id or frame type; ids outside a table give "".
	 */
	private static final String[] AUDIO_CODECS = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
	private static final String[] VIDEO_CODECS = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
	private static final String[] FRAME_TYPES = {"", "", "", "", "", ""};

	public static String audioCodecToString(int codec)
	{
		return codec >= 0 && codec < AUDIO_CODECS.length ? AUDIO_CODECS[codec] : "";
	}

	public static String videoCodecToString(int codec)
	{
		return codec >= 0 && codec < VIDEO_CODECS.length ? VIDEO_CODECS[codec] : "";
	}

	/**
	 * Case-insensitive match; -1 when no entry matches.
	 */
	public static int audioCodecStringToId(String str)
	{
		for (int i = 0; i < AUDIO_CODECS.length; i++)
			if (AUDIO_CODECS[i].equalsIgnoreCase(str))
				return i;
		return -1;
	}

	public static int videoCodecStringToId(String str)
	{
		for (int i = 0; i < VIDEO_CODECS.length; i++)
			if (VIDEO_CODECS[i].equalsIgnoreCase(str))
				return i;
		return -1;
	}

	// the codec name as the metadata spells it
	public static String audioCodecToMetaDataString(int codec)
	{
		switch (codec)
		{
			case CODEC_AUDIO_AAC: return "";
			case CODEC_AUDIO_MP3: return "";
			case CODEC_AUDIO_SPEEX: return "";
			default: return audioCodecToString(codec);
		}
	}

	public static String videoCodecToMetaDataString(int codec)
	{
		switch (codec)
		{
			case CODEC_VIDEO_H264: return "";
			case CODEC_VIDEO_H265: return "";
			default: return videoCodecToString(codec);
		}
	}

	public static String streamCodecToString(int codec)
	{
		return videoCodecToString(codec);
	}

	public static String frameTypeToString(int frameType)
	{
		return frameType >= 0 && frameType < FRAME_TYPES.length ? FRAME_TYPES[frameType] : "";
	}

	public static int getAudioCodec(int firstByte)
	{
		// 0xAF gives codec 10, CODEC_AUDIO_AAC.
		return (firstByte >> 4) & 0x0f;
	}

	public static int getAudioCodec(byte firstByte)
	{
		// The & 0xff turns a negative byte into 0..255 before the shift.
		return getAudioCodec(firstByte & 0xff);
	}

	public static int getAudioCodec(AMFPacket packet)
	{
		// -1 for a null or empty packet; the video getters do the same.
		return packet == null || packet.getSize() < 1 ? -1 : getAudioCodec(packet.getFirstByte());
	}

	public static int getVideoCodec(int firstByte)
	{
		// 0x17 gives codec 7, H.264, and frame type 1, key frame.
		return firstByte & 0x0f;
	}

	public static int getVideoCodec(byte firstByte)
	{
		return getVideoCodec(firstByte & 0xff);
	}

	public static int getVideoCodec(AMFPacket packet)
	{
		return packet == null || packet.getSize() < 1 ? -1 : getVideoCodec(packet.getFirstByte());
	}

	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x0f;
	}

	public static int getFrameType(byte firstByte)
	{
		return getFrameType(firstByte & 0xff);
	}

	public static int getVideoFrameType(AMFPacket packet)
	{
		return packet == null || packet.getSize() < 1 ? -1 : getFrameType(packet.getFirstByte());
	}

	// MPEG layer of an MP3 audio tag (from the frame header after the tag byte), 0 when not known
	public static int getAudioMP3Layer(AMFPacket packet)
	{
		// Data byte 2 is the second byte of the MPEG frame header; its layer bits 01, 10 and 11
		// give layers 3, 2 and 1, and 00 gives 0.
		if (packet == null || packet.getSize() < 3)
			return 0;
		int b = packet.getData()[2] & 0xff;
		int layerBits = (b >> 1) & 0x03;
		return layerBits == 0 ? 0 : 4 - layerBits;
	}

	public static boolean isVideoCodecConfig(int firstByte, int secondByte)
	{
		int codec = getVideoCodec(firstByte);
		// An H.264 or H.265 tag whose packet type byte is 0 carries the decoder configuration.
		return (codec == CODEC_VIDEO_H264 || codec == CODEC_VIDEO_H265) && secondByte == 0;
	}

	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		return packet != null && packet.getSize() > 1 && isVideoCodecConfig(packet.getFirstByte(), packet.getSecondByte());
	}

	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		// An AAC tag whose packet type byte is 0 carries the AudioSpecificConfig.
		return packet != null && packet.getSize() > 1 && getAudioCodec(packet.getFirstByte()) == CODEC_AUDIO_AAC && packet.getSecondByte() == 0;
	}

	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		return packet != null && packet.getSize() > 0 && getFrameType(packet.getFirstByte()) == FLV_KFRAME;
	}

	// composition time offset of an H.264/H.265 video tag (signed 24 bit after the packet type byte)
	public static int getVideoTimecodeOffset(byte[] data)
	{
		// Needs the tag byte, the packet type and 3 offset bytes, so at least 5 bytes.
		if (data == null || data.length < 5)
			return 0;
		return getVideoTimecodeOffset(data, 0);
	}

	private static int getVideoTimecodeOffset(byte[] data, int offset)
	{
		int codec = getVideoCodec(data[offset] & 0xff);
		if (codec != CODEC_VIDEO_H264 && codec != CODEC_VIDEO_H265)
			return 0;
		// Bytes 2 to 4 are read big-endian and sign-extended from 24 bits: FF FF FF gives -1 and
		// 00 00 21 gives 33.
		int v = BufferUtils.byteArrayToInt(data, offset + 2, 3);
		if ((v & 0x800000) != 0)
			v |= 0xFF000000;
		return v;
	}

	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		if (packet == null || packet.getSize() < 5)
			return 0;
		return getVideoTimecodeOffset(packet.getData(), 0);
	}

	private static AMFDataList dataList(AMFPacket packet)
	{
		// Only data tags: 18 holds AMF0 data, and 15 has one leading byte that is skipped before
		// the AMF0 body.
		if (packet == null || packet.getSize() < 1 || (packet.getType() != 18 && packet.getType() != 15))
			return null;
		byte[] d = packet.getData();
		int off = packet.getType() == 15 ? 1 : 0;
		return new AMFDataList(d, off, packet.getSize() - off);
	}

	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		try
		{
			AMFDataList list = dataList(packet);
			if (list == null || list.size() < 1)
				return false;
			// When entry 0 matches the first name it is removed, so the name tested next may sit
			// one entry later. The name must be followed by a value, hence size > 1.
			if (list.size() > 1 && list.get(0).getType() == 2 && list.getString(0).equals(JSON.replace("", -31 - -57)))
				list.remove(0);
			return list.size() > 1 && list.get(0).getType() == 2 && list.getString(0).equalsIgnoreCase(JSON.replace("", 433 / 114));
		}
		catch (Exception e)
		{
			// Any parse error counts as not metadata.
			return false;
		}
	}

	public static OnMetadataBasic getOnMetadataData(AMFPacket packet)
	{
		try
		{
			AMFDataList list = dataList(packet);
			if (list == null)
				return null;
			// Only the first AMF object is read, and fields it lacks keep OnMetadataBasic's
			// defaults. A parse error gives null, the same as no object.
			for (int i = 0; i < list.size(); i++)
			{
				AMFData d = list.get(i);
				if (d instanceof AMFDataObj)
				{
					AMFDataObj obj = (AMFDataObj)d;
					OnMetadataBasic ret = new OnMetadataBasic();
					if (obj.containsKey(Base64.subSequence(1 + 48, ""))) ret.duration = obj.getDouble(Base64.subSequence(1 + 48, ""));
					if (obj.containsKey("")) ret.width = obj.getDouble("");
					if (obj.containsKey("")) ret.height = obj.getDouble("");
					if (obj.containsKey("")) ret.framerate = obj.getDouble("");
					if (obj.containsKey("")) ret.videodatarate = obj.getDouble("");
					if (obj.containsKey("")) ret.audiodatarate = obj.getDouble("");
					return ret;
				}
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}

	// a copy of a cue point data packet with its time set to the timecode (seconds), else null
	public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long timecode)
	{
		try
		{
			AMFDataList list = dataList(packet);
			// Needs a matching string at entry 0 and an object at entry 1. The time is stored in
			// seconds, so 12500 ms becomes 12.5.
			if (list == null || list.size() < 2 || !"".equals(list.getString(0)))
				return null;
			AMFData d = list.get(1);
			if (!(d instanceof AMFDataObj))
				return null;
			((AMFDataObj)d).put("", new AMFDataItem(timecode / 1000.0));
			byte[] body = list.serialize();
			// A type 15 packet keeps its leading byte, copied from the source packet.
			int off = packet.getType() == 15 ? 1 : 0;
			AMFPacket ret = new AMFPacket(packet.getType(), packet.getSrc(), body.length + off);
			if (off > 0)
				ret.addData(packet.getData(), 0, off);
			ret.addData(body, 0, body.length);
			// Timecodes and sequence come from the source, so the copy takes the original's place
			// in order.
			ret.setTimecodes(packet.getTimecode(), packet.getAbsTimecode());
			ret.setSeq(packet.getSeq());
			return ret;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// FLV file header (9 bytes + previous tag size 0) and a metadata tag; callers take no checked exception
	public static void writeHeader(FileOutputStream out, double duration, Map<String, Object> metaData)
	{
		try
		{
			writeHeaderTags(out, duration, metaData);
		}
		catch (IOException e)
		{
			// The IOException is rethrown unchecked.
			throw new java.io.UncheckedIOException(e);
		}
	}

	private static void writeHeaderTags(FileOutputStream out, double duration, Map<String, Object> metaData) throws IOException
	{
		// 'F' 'L' 'V', version 1, flags 5 (audio 4 | video 1), header size 9, then
		// PreviousTagSize0 = 0, for 13 bytes in all.
		byte[] header = {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0};
		out.write(header);
		AMFDataList list = new AMFDataList();
		list.add(JSON.replace("", 433 / 114));
		AMFDataMixedArray arr = new AMFDataMixedArray();
		// Added before any metaData entries, which follow in the map's iteration order.
		arr.put(Base64.subSequence(1 + 48, ""), new AMFDataItem(duration));
		if (metaData != null)
		{
			for (Map.Entry<String, Object> e : metaData.entrySet())
			{
				Object v = e.getValue();
				// AMF values go in as they are, numbers as doubles, and booleans, dates and
				// anything else as its string; null values are left out.
				if (v instanceof AMFData)
					arr.put(e.getKey(), (AMFData)v);
				else if (v instanceof Number)
					arr.put(e.getKey(), new AMFDataItem(((Number)v).doubleValue()));
				else if (v instanceof Boolean)
					arr.put(e.getKey(), new AMFDataItem(((Boolean)v).booleanValue()));
				else if (v instanceof Date)
					arr.put(e.getKey(), new AMFDataItem((Date)v));
				else if (v != null)
					arr.put(e.getKey(), new AMFDataItem(v.toString()));
			}
		}
		list.add(arr);
		byte[] body = list.serialize();
		writeTag(out, 18, 0, body, 0, body.length);
	}

	private static void writeTag(FileOutputStream out, int type, long timecode, byte[] body, int off, int len) throws IOException
	{
		// Tag header layout: type, 24-bit size, low 24 bits of timecode, then the high 8 bits in
		// byte 7, and stream id 0 in bytes 8 to 10. Timecode 0x12345678 gives 34 56 78 12.
		byte[] th = new byte[11];
		th[0] = (byte)type;
		BufferUtils.intToByteArray(len, th, 1, 3);
		BufferUtils.intToByteArray((int)(timecode & 0xFFFFFF), th, 4, 3);
		th[7] = (byte)((timecode >> 24) & 0xff);
		out.write(th);
		out.write(body, off, len);
		// The previous tag size is len + 11, the body plus this header.
		out.write(BufferUtils.intToByteArray(len + 11));
	}

	// one FLV tag (header, the packet bytes, previous tag size); the status tells a failed write
	public static MediaWriterStatus writeChunk(FileOutputStream out, ByteBuffer data, int size, long timecode, byte type)
	{
		try
		{
			// The body is always size bytes; if data has fewer remaining, the rest stays zero.
			// duplicate leaves the caller's buffer position untouched.
			byte[] body = new byte[size];
			if (data != null)
				data.duplicate().get(body, 0, Math.min(size, data.remaining()));
			writeTag(out, type & 0xff, timecode, body, 0, size);
		}
		catch (Exception e)
		{
			// Errors come back in the status instead of being thrown.
			return new MediaWriterStatus(e);
		}
		return new MediaWriterStatus();
	}

	public static byte getHeaderFlags(File file)
	{
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
		{
			// Byte 4 holds the header flags; a short file or an I/O error gives 0.
			if (raf.length() < 5)
				return 0;
			raf.seek(4);
			return raf.readByte();
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	public static void writeHeaderFlags(File file, byte flags)
	{
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
		{
			// Files shorter than 5 bytes and I/O errors leave the file as it is, with no report.
			if (raf.length() < 5)
				return;
			raf.seek(4);
			raf.writeByte(flags);
		}
		catch (IOException e)
		{
		}
	}

	// timecode of the last tag (from the previous-tag-size field at the end of the file)
	public static long getLastTC(File file)
	{
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
		{
			long len = raf.length();
			// Shorter than the 13 header bytes plus one empty tag (11 + 4) gives 0.
			if (len < 13 + 15)
				return 0;
			raf.seek(len - 4);
			long tagSize = raf.readInt() & 0xffffffffL;
			// With length 1000 and a size field of 111, the tag starts at 885 and its timecode at
			// 889.
			long tagStart = len - 4 - tagSize;
			// A size that reaches into the file header gives 0.
			if (tagStart < 13)
				return 0;
			raf.seek(tagStart + 4);
			byte[] tc = new byte[4];
			raf.readFully(tc);
			// The fourth byte is the top 8 bits: 12 34 56 78 reads as 0x78123456.
			return ((tc[3] & 0xffL) << 24) | BufferUtils.byteArrayToLong(tc, 0, 3);
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	// sets the duration value in the file's metadata (the first tag), the first array entry writeHeader wrote
	public static void writeDuration(File file, double duration)
	{
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
		{
			if (raf.length() < 13 + 11)
				return;
			raf.seek(13);
			int type = raf.readByte();
			byte[] sb = new byte[3];
			raf.readFully(sb);
			int size = BufferUtils.byteArrayToInt(sb, 0, 3);
			// The first tag must be a data tag (18) that lies wholly inside the file.
			if (type != 18 || size <= 0 || 13 + 11 + size > raf.length())
				return;
			byte[] body = new byte[size];
			raf.seek(13 + 11);
			raf.readFully(body);
			// The search starts at 3 + name length + 5, past the type, length, name, array type
			// and count, so a 10-char name gives 18. Each position needs room for the key and its
			// type byte plus 8-byte number.
			byte[] key = Base64.subSequence(1 + 48, "").getBytes("ISO-8859-1");
			// the array entries start after the handler name string and the array count
			for (int i = size < 3 ? size : 3 + BufferUtils.byteArrayToInt(body, 1, 2) + 5; i + 2 + key.length + 9 <= size; i++)
			{
				// An entry is a 2-byte key length, the key, then number type 0 and a double. The
				// match tests a high length byte of 0.
				if (body[i] == 0 && body[i + 1] == key.length)
				{
					boolean match = true;
					for (int j = 0; j < key.length && match; j++)
						match = body[i + 2 + j] == key[j];
					if (match && body[i + 2 + key.length] == 0)
					{
						// Overwrites only the 8-byte double, so the tag size stays the same.
						raf.seek(13 + 11 + i + 2 + key.length + 1);
						raf.writeDouble(duration);
						return;
					}
				}
			}
		}
		catch (IOException e)
		{
		}
	}

	// merges the audio, video and data packet lists (buffers with their timecodes) into AMF packets in timecode order;
	// otherPackets (AMF packets already) are merged in as well; lastTimecodes keeps the last timecode of each kind
	public static List interleavePackets(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List otherPackets, long[] lastTimecodes)
	{
		// Audio, video and data become FLV tag types 8, 9 and 18. Collections.sort is stable, so
		// equal timecodes keep the audio, video, data, other order.
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		addPackets(ret, 8, audioPackets, audioTimecodes, lastTimecodes, 0);
		addPackets(ret, 9, videoPackets, videoTimecodes, lastTimecodes, 1);
		addPackets(ret, 18, dataPackets, dataTimecodes, lastTimecodes, 2);
		if (otherPackets != null)
		{
			for (Object o : otherPackets)
				if (o instanceof AMFPacket)
					ret.add((AMFPacket)o);
		}
		java.util.Collections.sort(ret, new java.util.Comparator<AMFPacket>()
		{
			public int compare(AMFPacket a, AMFPacket b)
			{
				return Long.compare(a.getAbsTimecode(), b.getAbsTimecode());
			}
		});
		return ret;
	}

	private static void addPackets(List<AMFPacket> ret, int type, List<ByteBuffer> packets, List<Long> timecodes, long[] lastTimecodes, int idx)
	{
		if (packets == null)
			return;
		for (int i = 0; i < packets.size(); i++)
		{
			ByteBuffer bb = packets.get(i);
			// A missing timecode counts as 0. lastTimecodes[idx] ends as the last value in list
			// order, not the largest.
			long tc = timecodes != null && i < timecodes.size() ? timecodes.get(i) : 0;
			AMFPacket p = new AMFPacket();
			p.setType(type);
			// duplicate gives each packet its own position over the same bytes.
			p.setDataBuffer(bb.duplicate());
			p.setTimecodes(tc, tc);
			ret.add(p);
			if (lastTimecodes != null && idx < lastTimecodes.length)
				lastTimecodes[idx] = tc;
		}
	}
}
