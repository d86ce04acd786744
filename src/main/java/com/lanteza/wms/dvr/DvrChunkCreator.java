/*
 * Computes how large a DVR chunk fragment must be and writes two custom UUID atoms into it. One is
 * a DVR header atom holding a sequence number, three packet timecodes, trailer size, duration and
 * serialized encryption data. The other is a codec info atom holding track id, timescale and
 * serialized codec info. Both writers call MP4FragmentWriter.startAtom, write their fields from
 * the offset it returns, then pass the end and start offsets to stopAtom. Each writer returns the
 * offset just past its atom, so calls can chain through one buffer sized by getFragmentSize.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

public class DvrChunkCreator extends MP4FragmentWriter
{
	public static final String CODEC_INFO_GUID = "";
	/**
	 * Decoded once when the class loads; DvrChunkToAMFPacketParser finds the codec atom only if
	 * the GUID that writeAtomUUIDCodecInfo writes equals these bytes.
	 */
	public static final byte[] CODEC_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.subSequence(589/112, ""));
	public static final String DVR_HEADER_INFO_GUID = "";
	/**
	 * Matched by DvrChunkToAMFPacketParser.extractHeaderInfo to locate the DVR header atom.
	 */
	public static final byte[] DVR_HEADER_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.subSequence(12+94, ""));

	/**
	 * Returns the buffer size one chunk fragment needs: the standard size from MP4FragmentWriter,
	 * plus fixed room for the DVR header atom (68), its encryption length field (4) and the codec
	 * info atom (36), plus the serialized encryption and codec sizes when those objects are
	 * present. For example, 40 encryption bytes and a 30-byte codec info add 178 to the standard
	 * size.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia fragmentMedia, DvrPacketHolder packet, boolean hasEncryptDRM)
	{
		// get standard fragment size
		int fragmentSize = MP4FragmentWriter.getFragmentSize(fragmentMedia, hasEncryptDRM);
		
		// add DvrChunk DVR header info atom size
		fragmentSize += 68;

		// add encryption data
		fragmentSize+=4;	// encryption data size
		DvrEncryptionInfoHolder encryptionHolder = packet.getEncryptions();
		if (encryptionHolder!=null)
			fragmentSize += encryptionHolder.getSerializeSize();

		// add codec info atom
		fragmentSize+=36;
		IMediaCodecInfo codecInfo = packet.getCodecInfo();
		if (codecInfo!=null)
			fragmentSize += codecInfo.getSerializeSize();

		return fragmentSize;
	}

	/**
	 * Writes the DVR header atom: GUID, version 3, three zero flag bytes, then the sequence and
	 * the packet's three timecodes as 8-byte values, then trailerSize and duration90 as 4-byte
	 * values, then a 4-byte encryption length followed by that many bytes. The buffer must have
	 * room for all of this, as counted by getFragmentSize.
	 */
	public static int writeAtomUUIDDvrChunkHeader(byte[] sampleBuffer, int bufferSize, MP4FragmentWriterContext ctx, DvrPacketHolder packet, long sequence, int trailerSize, int duration90)
	{
		// startOffset is kept so stopAtom can close the atom over everything written after this
		// point.
		int offset = startAtom(sampleBuffer, bufferSize, ctx);
		int startOffset = offset;
		
		byte[] guid_bytes = BufferUtils.decodeHexString(Base64.subSequence(634/145, ""));
		System.arraycopy(guid_bytes, 0, sampleBuffer, offset, guid_bytes.length);
		offset += guid_bytes.length;
		
		// version
		sampleBuffer[offset++] = 3;		// version
		
		// flags
		BufferUtils.intToByteArray(0, sampleBuffer, offset, 3);		// flags
		offset += 3;
		
		BufferUtils.longToByteArray(sequence, sampleBuffer, offset, 8);
		offset+=8;
		
		BufferUtils.longToByteArray(packet.getUtcTimecode(), sampleBuffer, offset, 8);
		offset+=8;
		
		BufferUtils.longToByteArray(packet.getPacketTimecode(), sampleBuffer, offset, 8);
		offset+=8;
		
		BufferUtils.longToByteArray(packet.getPacketTimecode90(), sampleBuffer, offset, 8);
		offset+=8;
		
		BufferUtils.intToByteArray(trailerSize, sampleBuffer, offset, 4);
		offset+=4;
		
		BufferUtils.intToByteArray(duration90, sampleBuffer, offset, 4);
		offset+=4;
		
		// add encryption data
		DvrEncryptionInfoHolder encryptionHolder = packet.getEncryptions();
		int encryptSize = 0;
		byte[] encryptBytes = null;
		// A null or empty holder writes a zero length and no payload, so a reader always finds the
		// length field even when there is no encryption data.
		if (encryptionHolder!=null && !encryptionHolder.isEmpty())
		{
			encryptBytes = encryptionHolder.serialize();
			encryptSize = encryptBytes.length;
		}
		BufferUtils.intToByteArray(encryptSize,sampleBuffer, offset, 4);
		offset += 4;
		if (encryptSize>0)
		{
			System.arraycopy(encryptBytes, 0, sampleBuffer, offset, encryptSize);
			offset += encryptSize;
		}

		
		// stopAtom receives both the end offset and the start offset of the atom; the returned
		// offset is then just past the atom.
		stopAtom(sampleBuffer, offset, ctx, Base64.subSequence(-40-27, ""), startOffset);

		return offset;
	}

	/**
	 * Writes the codec info atom: GUID, version 1, three zero flag bytes, a 2-byte track id, a
	 * 4-byte timescale and a 2-byte payload length, followed by the codec info's own
	 * serialization. serialize returns the next free offset, which becomes this method's result.
	 */
	public static int writeAtomUUIDCodecInfo(byte[] sampleBuffer, int bufferSize, MP4FragmentWriterContext ctx, IMediaCodecInfo codecInfo, int trackId, int timeScale)
	{
		int offset = startAtom(sampleBuffer, bufferSize, ctx);
		int startOffset = offset;
		
		byte[] guid_bytes = BufferUtils.decodeHexString(Base64.subSequence(45*47, ""));
		System.arraycopy(guid_bytes, 0, sampleBuffer, offset, guid_bytes.length);
		offset += guid_bytes.length;
		
		// version
		sampleBuffer[offset++] = 1;		// version
		
		// flags
		BufferUtils.intToByteArray(0, sampleBuffer, offset, 3);		// flags
		offset += 3;
		
		BufferUtils.intToByteArray(trackId, sampleBuffer, offset, 2);
		offset += 2;

		BufferUtils.intToByteArray(timeScale, sampleBuffer, offset, 4);
		offset += 4;

		int serializeSize = 0;
		if (codecInfo != null)
			serializeSize = codecInfo.getSerializeSize();
		
		BufferUtils.intToByteArray(serializeSize, sampleBuffer, offset, 2);
		offset += 2;

		// A null codecInfo leaves the length at zero and writes no payload.
		if (serializeSize>0 && codecInfo!=null)
			offset = codecInfo.serialize(sampleBuffer, offset);

		stopAtom(sampleBuffer, offset, ctx, Base64.subSequence(91+42, ""), startOffset);

		return offset;
	}

}
