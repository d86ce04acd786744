/*
 * Rebuilds manifest entries from the binary form written by the entry classes' serialize methods.
 * deserialize reads a version byte and a type int, then switches on the type: 8, 9 and 18 give a
 * chunk entry, 999 a codec entry, 998 a time map entry and 0 a metadata entry. Version 1 data
 * lacks the packet and UTC timecodes, and for time map entries the chunk index too, so these stay
 * 0. Unknown types, errors while reading, and metadata entries without metadata bytes all give
 * null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{

	private static final Class<DvrManifestEntryFactory>	thisClass			= DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] buffer)
	{
		return deserialize(ByteBuffer.wrap(buffer));
	}

	public static DvrManifestEntry deserialize(ByteBuffer bufferTM)
	{
		try
		{
			// Versions above 1 carry the extra timecode fields; the entry writers emit version
			// byte 2.
			byte version = bufferTM.get(); //version
			int type = bufferTM.getInt();

			switch (type)
			{
			case 8:
			case 9:
			case 18:
			{
				int index = bufferTM.getInt();
				long dvrStart = bufferTM.getLong();
				long dvrStop = bufferTM.getLong();
				long packetTime = 0;
				long utcTime = 0;
				if (version > 0x01)
				{
					packetTime = bufferTM.getLong();
					utcTime = bufferTM.getLong();
				}
				// Each name is a length followed by raw bytes, decoded with the platform default
				// charset; a length of 0 leaves it null.
				int structLen = bufferTM.getInt(); //container
				String container = null;
				if (structLen > 0)
				{
					byte[] bytes = new byte[structLen];
					bufferTM.get(bytes, 0, structLen);
					container = new String(bytes);
				}
				structLen = bufferTM.getInt(); //artifact
				String artifact = null;
				if (structLen > 0)
				{
					byte[] bytes = new byte[structLen];
					bufferTM.get(bytes, 0, structLen);
					artifact = new String(bytes);
				}
				int size = bufferTM.getInt();
				DvrChunkArtifact chunk = null;
				// An artifact is built only when both names are present; otherwise the size read
				// above is discarded.
				if (container != null && artifact != null)
					chunk = new DvrChunkArtifact(container, artifact, size);

				DvrEncryptionInfoHolder eStructs = null;
				// A non-zero length holds a complete DvrEncryptionInfoHolder blob, which is parsed
				// from its own copy of the bytes, so the holder's reads stay inside that slice.
				structLen = bufferTM.getInt();
				if (structLen > 0)
				{
					byte[] bytes = new byte[structLen];
					bufferTM.get(bytes, 0, structLen);
					eStructs = new DvrEncryptionInfoHolder();
					eStructs.deserialize(bytes);
				}

				return (new DvrManifestChunkEntry(type, index, dvrStart, dvrStop, packetTime, utcTime, chunk, eStructs));
			}

			case 999: // codec entry
			{
				int index = bufferTM.getInt();
				// Codec entries store a single timecode, which the constructor uses for both start
				// and stop.
				long dvrStart = bufferTM.getLong();
				long packetTime = 0;
				long utcTime = 0;
				if (version > 0x01)
				{
					packetTime = bufferTM.getLong();
					utcTime = bufferTM.getLong();
				}
				int structLen = 0;
				MediaCodecInfoVideo vCodec = null;
				MediaCodecInfoAudio aCodec = null;

				// Video is read before audio, matching DvrManifestCodecEntry.serialize.
				structLen = bufferTM.getInt();
				if (structLen > 0)
				{
					byte[] bytes = new byte[structLen];
					bufferTM.get(bytes, 0, structLen);
					vCodec = new MediaCodecInfoVideo();
					vCodec.deserialize(bytes, 0, structLen);
				}

				structLen = bufferTM.getInt();
				if (structLen > 0)
				{
					byte[] bytes = new byte[structLen];
					bufferTM.get(bytes, 0, structLen);
					aCodec = new MediaCodecInfoAudio();
					aCodec.deserialize(bytes, 0, structLen);
				}

				return (new DvrManifestCodecEntry(index, dvrStart, packetTime, utcTime, aCodec, vCodec));
			}

			case 998: // time map entry
			{
				int sampleIndex = bufferTM.getInt();
				long dvrTimecode = bufferTM.getLong();
				int chunkIndex = 0;
				long packetTC = 0;
				long utcTC = 0;
				if (version > 0x01)
				{
					// In version 2 the chunk index sits between dvrTimecode and the packet
					// timecode.
					chunkIndex = bufferTM.getInt();
					packetTC = bufferTM.getLong();
					utcTC = bufferTM.getLong();
				}
				int structLen = bufferTM.getInt();
				TimeMapRecord tmr = null;
				if (structLen > 0)
				{
					byte[] ser = new byte[structLen];
					bufferTM.get(ser, 0, structLen);
					tmr = new TimeMapRecord();
					tmr.deserialize(ser, 0, structLen);
				}
				return (new DvrManifestTimeMapEntry(sampleIndex, chunkIndex, dvrTimecode, packetTC, utcTC, tmr));
			}

			case 0: // metadata entry
			{
				int index = bufferTM.getInt();
				long timecode = bufferTM.getLong();
				long packetTime = 0;
				long utcTime = 0;
				if (version > 0x01)
				{
					packetTime = bufferTM.getLong();
					utcTime = bufferTM.getLong();
				}

				int structLen = 0;
				String container = null;
				String artifact = null;
				int size = 0;
				DvrChunkArtifact chunk = null;

				structLen = bufferTM.getInt(); //container
				if (structLen > 0)
				{
					byte[] bytes = new byte[structLen];
					bufferTM.get(bytes, 0, structLen);
					container = new String(bytes);
				}
				structLen = bufferTM.getInt(); //artifact
				if (structLen > 0)
				{
					byte[] bytes = new byte[structLen];
					bufferTM.get(bytes, 0, structLen);
					artifact = new String(bytes);
				}
				size = bufferTM.getInt();

				if (container != null && artifact != null)
					chunk = new DvrChunkArtifact(container, artifact, size);

				// Without metadata bytes the entry is dropped and null is returned, even though
				// the artifact was already read.
				structLen = bufferTM.getInt(); //metadata
				if (structLen > 0)
				{
					byte[] metadata = new byte[structLen];
					bufferTM.get(metadata, 0, structLen);
					return (new DvrManifestOnMetadataEntry(index, timecode, packetTime, utcTime, chunk, metadata));
				}
				return null;
			}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(thisClass).error(JSON.replace("", -0x36 - -0x38), ex);
		}
		// Reached for unknown types and after a logged exception.
		return null;
	}
}
