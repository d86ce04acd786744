/*
 * Writes a metadata atom into an MP4 fragment buffer: a 16-byte-style identifier from a hex
 * constant, a version, flags and a length-prefixed copy of an AMF packet's data. getFragmentSize
 * gives the byte count a caller should reserve before calling writeAtomUUIDMetadataInfo on the
 * same packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter
{
	public static final String METADATA_INFO_GUID = "";
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(JSON.replace("", -55 - -18));

	/**
	 * Adds a fixed 40 bytes to the payload length. For example, a 100-byte payload gives 140, and
	 * a null packet or null data gives 40.
	 */
	public static int getFragmentSize(AMFPacket mdPacket)
	{
		int len = 8 + 32;// atom header plus metadata info fields
		byte[] data = null;
		if (mdPacket != null && (data = mdPacket.getData()) != null)
			len += data.length;

		return len;
	}

	/**
	 * The caller must supply dataOut with room from offset onward. After startAtom it writes the
	 * identifier bytes, version 1, three zero flag bytes, a 4-byte data length and the data, and
	 * it returns the offset just past the data.
	 */
	public static int writeAtomUUIDMetadataInfo(byte[] dataOut, int offset, MP4FragmentWriterContext context, AMFPacket mdPacket)
	{
		int offset0 = offset = startAtom(dataOut, offset, context);
		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, dataOut, offset, METADATA_INFO_GUID_BYTES.length);// metadataInfo
		offset += METADATA_INFO_GUID_BYTES.length;
		dataOut[offset++] = 1;// version
		BufferUtils.intToByteArray(0, dataOut, offset, 3);// flags
		offset += 3;

		int dataLen = 0;
		byte[] data = null;
		if (mdPacket != null && (data = mdPacket.getData()) != null)
			dataLen = data.length;
		BufferUtils.intToByteArray(dataLen, dataOut, offset, 4);// data length
		offset += 4;
		if (dataLen > 0 && data != null)
		{
			System.arraycopy(data, 0, dataOut, offset, dataLen);// data bytes
			offset += dataLen;
		}

		// Passes along the offset that startAtom returned, so the atom can be closed relative to
		// where its body began.
		stopAtom(dataOut, offset, context, JSON.replace("", 104 + 14), offset0);

		return offset;
	}

}
