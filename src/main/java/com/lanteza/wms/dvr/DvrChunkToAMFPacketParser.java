/*
 * Reads DVR chunks, which hold fragmented MP4 bytes, back into packets or raw samples. Each method
 * parses the chunk into an atom tree with AtomBytesToTree and walks from the root to the fragment
 * and track atoms. The per-sample sizes and durations come from the trun records, and the sample
 * data atom is sliced in order by those sizes. The AV method prefixes each sample with a header
 * chosen by the codec atom's type and codec, and emits a codec config packet first. The data and
 * raw methods copy samples unchanged. stripCodecConfigPackets rewrites the chunk's bytes in place,
 * and extractHeaderInfo reads back the DVR header atom that DvrChunkCreator writes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
	
	/**
	 * Turns an audio or video chunk into packets. The first packet gets relative timecode 0 and
	 * absolute offsetMS + startTime/10000. Each later packet's relative timecode is the previous
	 * sample's trun duration divided by 10000, and that value is also added to the running
	 * absolute timecode. For example, offsetMS 1000, startTime 50000000 and durations of 400000
	 * give absolute 6000, 6040, 6080 and relative 0, 40, 40.
	 */
	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk dvrChunk, long offsetMS)
	{
		List<AMFPacket> arrAMFPackets = new ArrayList<AMFPacket>();
		byte[] buffer = dvrChunk.getBytes();
		
		AtomBytesToTree atomBuilder = new AtomBytesToTree();
		IAtom rootAtom = atomBuilder.bytesToAtoms(buffer);
		
		IAtom fragmentAtom = rootAtom.getAtom(Base64.subSequence(115+108, "2/.$"));
		IAtom trackAtom = fragmentAtom.getAtom(JSON.replace("", 55*3));
		// The codec atom is a GUID-matched child of the fragment atom, found with the GUID bytes
		// that DvrChunkCreator defines.
		IAtom cuuidAtom = fragmentAtom.getAtom(Base64.subSequence(42-(-32), ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(cuuidAtom);
		
		// get atom type 8 == audio type 9 == video
		int type = codecInfoData.type;

		IAtom customUuidAtom = trackAtom.getAtom(Base64.subSequence(48+72, "-,3?"),MP4FragmentWriter.DURATION_GUID_BYTES);
		UUIDDurationData durData = AtomDetailParser.parseUUIDDurationAtom(customUuidAtom);
			
		IAtom sdtpAtom = trackAtom.getAtom(JSON.replace("", 17+39));
		// One sample-info byte per trun record; it is indexed by record number below, so it must
		// hold at least as many entries as there are records.
		byte[] sampleInfoRecords = AtomDetailParser.parseSdtpAtom(sdtpAtom).data;
		
		IAtom trunAtom = trackAtom.getAtom(JSON.replace("'& 8", 57*11));
		List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trunAtom).records;

		long tcAbsolute = offsetMS + durData.startTime/10000L;
		long tcRelative = 0;
		
		// The config packet shares the first sample's timecodes; createCodecConfigPacket returns
		// null when there is no config to send, and then no packet is added.
		AMFPacket packet = createCodecConfigPacket(codecInfoData);
		if(packet != null)
		{
			packet.setAbsTimecode(tcAbsolute);
			packet.setTimecode(tcRelative);
			arrAMFPackets.add(packet);
		}
		
		int recordCount = trunRecords.size();
		
		IAtom sampleDataAtom = rootAtom.getAtom(Base64.subSequence(999/188, ""));
		// Samples are stored back to back in trun order, so dataOffset walks this array by each
		// record's size.
		byte[] sampleData = sampleDataAtom.getData();
		int dataOffset = 0;
		
		// interate through the sample records and assemble raw data records
		for (int r = 0; r < recordCount; r++)
		{
			TrunDataRecord record = trunRecords.get(r);
			int size = record.size;
			int headerSize = 0;
			int keyRecord = 0;
			int compositionTimeOffset = 0;
			byte[] sample = null;

			if (type == 9)		// create video dvr sample
			{
				// Video samples get a 5-byte header: a first byte picked from the sample-info byte
				// (36 gives 23, anything else 39), a 1, and the composition offset ctts/10000 in 3
				// bytes; for example, ctts 800000 stores 80.
				headerSize = 5;
				sample = new byte[headerSize + size];
				keyRecord = sampleInfoRecords[r] == 36 ? 23 : 39;
				sample[0] = (byte) keyRecord;
				sample[1] = 1;
				compositionTimeOffset = (int) (record.ctts / 10000);
				BufferUtils.longToByteArray(compositionTimeOffset, sample, 2, 3);
			}
			else if (type == 8)	// create audio dvr sample
			{
				// Audio headers depend on the codec: codec 10 takes two bytes with a second byte
				// of 1, codec 2 takes one byte of 47, and any other codec takes one zero byte.
				if(codecInfoData.codec == 10) {
					headerSize = 2;
					sample = new byte[headerSize + size];
					sample[0] = -81;
					sample[1] = 1;
				}
				else if(codecInfoData.codec == 2) {
					headerSize = 1;
					sample = new byte[headerSize + size];
					sample[0] = 47;
				}
				else
				{
					headerSize = 1;
					sample = new byte[headerSize + size];
					sample[0] = 0;
				}
			}
			
			// type must be 8 or 9; otherwise sample is still null here and the copy throws.
			System.arraycopy(sampleData, dataOffset, sample, headerSize, size);
			dataOffset += size;
			
			AMFPacket amfPacket = new AMFPacket();
			amfPacket.setDataBuffer(sample);
			amfPacket.setAbsTimecode(tcAbsolute);
			amfPacket.setTimecode(tcRelative);
			amfPacket.setType(type);
			arrAMFPackets.add(amfPacket);
			
			// This record's duration becomes the relative timecode of the next packet, not of this
			// one.
			tcRelative = record.duration/10000;
			tcAbsolute += tcRelative;
		}
		

		return arrAMFPackets;
	}

	/**
	 * Same atom walk and timecode rule as createAMFPacketsFromAVChunk, but each sample is copied
	 * without a header and no codec config packet is added; the codec atom is read only to set the
	 * packet type.
	 */
	public static List<AMFPacket> createAMFPacketsFromDataChunk(DvrChunk dvrChunk, long offsetMS)
	{
		List<AMFPacket> arrAMFPackets = new ArrayList<AMFPacket>();
		byte[] buffer = dvrChunk.getBytes();
		
		AtomBytesToTree atomBuilder = new AtomBytesToTree();
		IAtom rootAtom = atomBuilder.bytesToAtoms(buffer);
		
		IAtom fragmentAtom = rootAtom.getAtom(JSON.replace("()(.", -48-11));
		IAtom trackAtom = fragmentAtom.getAtom(JSON.replace("ruio", 1080/179));
		IAtom cuuidAtom = fragmentAtom.getAtom(JSON.replace("", -61-54), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		// get atom type 8 == audio type 9 == video
		int type = AtomDetailParser.parseUUIDCodecAtom(cuuidAtom).type;
		
		IAtom customUuidAtom = trackAtom.getAtom(Base64.subSequence(-50-28, ""),MP4FragmentWriter.DURATION_GUID_BYTES);
		UUIDDurationData durData = AtomDetailParser.parseUUIDDurationAtom(customUuidAtom);
			
		IAtom trunAtom = trackAtom.getAtom(JSON.replace(",+/5", 66+54));
		List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trunAtom).records;

		long tcAbsolute = offsetMS + durData.startTime/10000L;
		long tcRelative = 0;
		
		int recordCount = trunRecords.size();
		
		IAtom sampleDataAtom = rootAtom.getAtom(Base64.subSequence(57*33, "4>:("));
		byte[] sampleData = sampleDataAtom.getData();
		int dataOffset = 0;
		
		// interate through the sample records and assemble raw data records
		for (int r = 0; r < recordCount; r++)
		{
			TrunDataRecord record = trunRecords.get(r);
			int size = record.size;
			byte[] sample = null;

			sample = new byte[size];
			System.arraycopy(sampleData, dataOffset, sample, 0, size);
			dataOffset += size;

			
			AMFPacket amfPacket = new AMFPacket();
			amfPacket.setDataBuffer(sample);
			amfPacket.setAbsTimecode(tcAbsolute);
			amfPacket.setTimecode(tcRelative);
			amfPacket.setType(type);
			arrAMFPackets.add(amfPacket);
			
			tcRelative = record.duration/10000;
			tcAbsolute += tcRelative;
		}
		

		return arrAMFPackets;
	}
	
	/**
	 * Returns each sample's bytes in trun order with no headers and no timing; the codec and
	 * duration atoms are not read.
	 */
	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk dvrChunk)
	{
		List<byte[]> arrayList = new ArrayList<byte[]>();
		byte[] buffer = dvrChunk.getBytes();
		
		AtomBytesToTree atomBuilder = new AtomBytesToTree();
		IAtom rootAtom = atomBuilder.bytesToAtoms(buffer);
		
		IAtom fragmentAtom = rootAtom.getAtom(JSON.replace(":76<", 94-7));
		IAtom trackAtom = fragmentAtom.getAtom(Base64.subSequence(616/101, "ruio"));
		IAtom trunAtom = trackAtom.getAtom(Base64.subSequence(1190/182, ""));
		List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trunAtom).records;

		int recordCount = trunRecords.size();
		
		IAtom sampleDataAtom = rootAtom.getAtom(JSON.replace("", 358/60));
		byte[] sampleData = sampleDataAtom.getData();
		int dataOffset = 0;
		
		// interate through the sample records and assemble raw data records
		for (int r = 0; r < recordCount; r++)
		{
			TrunDataRecord record = trunRecords.get(r);
			int size = record.size;
			byte[] sample = null;

			sample = new byte[size];
			System.arraycopy(sampleData, dataOffset, sample, 0, size);
			dataOffset += size;
			
			arrayList.add(sample);
		}
		
		return arrayList;
	}
	
	/**
	 * Removes every sample smaller than 6 bytes from the chunk, together with its trun record and
	 * its sample-info byte, then re-serializes the atom tree into the chunk. If no sample is that
	 * small, the chunk is left untouched.
	 */
	public static void stripCodecConfigPackets(DvrChunk dvrChunk)
	{
		byte[] buffer = dvrChunk.getBytes();
		
		AtomBytesToTree atomBuilder = new AtomBytesToTree();
		IAtom rootAtom = atomBuilder.bytesToAtoms(buffer);
		
		IAtom fragmentAtom = rootAtom.getAtom(JSON.replace("", 1341/249));
		IAtom trackAtom = fragmentAtom.getAtom(Base64.subSequence(63*5, ""));
		IAtom trunAtom = trackAtom.getAtom(Base64.subSequence(1081/174, ""));
		// The rewrite below treats the trun data as 4 bytes of version and flags, a 4-byte record
		// count and 12 bytes per record, and the sample-info data as a 4-byte header followed by
		// one byte per sample.
		byte[] trunData = trunAtom.getData();
		List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trunAtom).records;
		int recordCount = trunRecords.size();
		IAtom sampleInfoAtom = trackAtom.getAtom(Base64.subSequence(47-20, "hxin"));
		byte[] sampleInfoData = sampleInfoAtom.getData();

		// records smaller than 6 bytes are dropped
		int correctRecords = 0;
		int stripBytes = 0;
		boolean validateTrun = false;
		for (int r = 0; r < recordCount; r++)
		{
			int size = trunRecords.get(r).size;
			if(size < 6)
			{
				validateTrun = true;
				stripBytes += size;
			}
			else
				correctRecords++;
		}
		
		if(validateTrun)
		{
			IAtom sampleDataAtom = rootAtom.getAtom(JSON.replace("", 419/124));
			byte[] sampleData = sampleDataAtom.getData();

			byte[] newSampleData = new byte[sampleData.length - stripBytes];
			// For example, sample sizes 3, 1200, 4, 900 and 800 give stripBytes 7 and
			// correctRecords 3, so the new trun data is 44 bytes and the new sample-info data 7
			// bytes.
			byte[] newTrunData = new byte[12 * correctRecords + 8];
			byte[] newSampleInfoData = new byte[correctRecords + 4];
			
			int sampleSrc = 0;
			int sampleDst = 0;
			
			// keep the version and flags, write the new record count
			System.arraycopy(trunData, 0, newTrunData, 0, 4);
			BufferUtils.intToByteArray(correctRecords, newTrunData, 4,	4);
			int trunSrc = 8;
			int trunDst = 8;
			System.arraycopy(sampleInfoData, 0, newSampleInfoData, 0, 4);
			int infoSrc = 4;
			int infoDst = 4;

			for (int r = 0; r < recordCount; r++)
			{
				TrunDataRecord record = trunRecords.get(r);
				int size = record.size;
				if(size >= 6)
				{
					System.arraycopy(sampleData, sampleSrc, newSampleData, sampleDst, size);
					sampleDst+=size;
					System.arraycopy(trunData, trunSrc, newTrunData, trunDst, 12);
					trunDst+=12;
					System.arraycopy(sampleInfoData, infoSrc, newSampleInfoData, infoDst, 1);
					infoDst+=1;
				}

				// Source offsets advance for every record but destination offsets only for kept
				// ones, which keeps the three new arrays aligned record by record.
				sampleSrc+=size;

				trunSrc+=12;
				infoSrc+=1;
			}
			
			trunAtom.setData(newTrunData);
			sampleInfoAtom.setData(newSampleInfoData);
			sampleDataAtom.setData(newSampleData);

			// rebuild mp4 file
			AtomTreeToBytes atomWriter = new AtomTreeToBytes();
			byte[] newBuffer = atomWriter.toBytes(rootAtom);

			// Setting the rebuilt bytes on the chunk is what makes the strip visible to later
			// readers; editing the atoms alone changes only the in-memory tree.
			dvrChunk.setBytes(newBuffer);
			
		}
	}

	/**
	 * Parses the DVR header atom, found under the fragment atom by
	 * DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES, into a UUIDDvrHeaderData.
	 */
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk dvrChunk)
	{
		byte[] buffer = dvrChunk.getBytes();
		
		AtomBytesToTree atomBuilder = new AtomBytesToTree();
		IAtom rootAtom = atomBuilder.bytesToAtoms(buffer);
		
		IAtom fragmentAtom = rootAtom.getAtom(Base64.subSequence(96+27, "6328"));
		IAtom uuidAtom = fragmentAtom.getAtom(JSON.replace("", 67+100), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		return AtomDetailParser.parseUUIDDvrHeader(uuidAtom);
	}
	
	/**
	 * Builds a packet holding the codec config bytes behind the same kind of header the samples
	 * use. Returns null when codecInfoData, its codecInfo or its config is null.
	 */
	private static AMFPacket createCodecConfigPacket(UUIDCodecInfoData codecInfoData)
	{
		AMFPacket packet = null;
		if(codecInfoData != null)
		{
			IMediaCodecInfo codecInfo = codecInfoData.codecInfo;
			if(codecInfo == null)
				return null;
			
			byte[] codecConfig = codecInfo.getCodecConfig();
			if(codecConfig == null)
				return null;
			int size = codecConfig.length;
		
			packet = new AMFPacket();
			packet.setType(codecInfoData.type);
			byte[] sample = null;
			int headerLength = 0;
			
			if(codecInfoData.type == 9)
			{
				headerLength = 5;
				sample = new byte[headerLength + size];
				// The first byte ORs 1<<4 with the codec number; codec 7, for example, gives 23.
				sample[0] = (byte)((1 << 4) | codecInfoData.codec);
				sample[1] = 0; // sequence header
				sample[2] = 0; // composition time zero
				sample[3] = 0;
				sample[4] = 0;
			}
			else if(codecInfoData.type == 8)
			{
				// Matches the audio sample headers, except that codec 10's second byte is 0 here
				// rather than 1.
				if(codecInfoData.codec == 10) {
					headerLength = 2;
					sample = new byte[headerLength + size];
					sample[0] = -81;
					sample[1] = 0;
				}
				else if(codecInfoData.codec == 2) {
					headerLength = 1;
					sample = new byte[headerLength + size];
					sample[0] = 47;
				}
				else
				{
					headerLength = 1;
					sample = new byte[headerLength + size];
					sample[0] = 0;
				}
			}
			
			// An empty config yields a header-only packet. A type other than 8 or 9 leaves sample
			// null, which throws here if size is positive and otherwise sets a null buffer.
			if(size > 0)
				System.arraycopy(codecConfig, 0, sample, headerLength, size);
			
			packet.setDataBuffer(sample);
		}
		return packet;
	}

}
