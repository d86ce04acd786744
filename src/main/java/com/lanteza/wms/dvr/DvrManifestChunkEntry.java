/*
 * Represents a DVR manifest entry that points to a stored media chunk and can carry the encryption
 * records for it. serialize writes the layout DvrManifestEntryFactory reads for types 8, 9 and 18:
 * version byte 2, type, index and four longs, then the length-prefixed container and artifact
 * names with the artifact size, then a length-prefixed DvrEncryptionInfoHolder blob.
 * getManifestRepresentation builds the text form from the base class's common prefix plus the stop
 * time, the artifact part and the Base64 encryption part.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry>	thisClass			= DvrManifestChunkEntry.class;

	/**
	 * May be null; serialize then writes three zero ints, which the factory reads back as no
	 * artifact.
	 */
	protected DvrChunkArtifact							artifact;
	protected DvrEncryptionInfoHolder					encryptions			= null;

	/**
	 * Creates an entry without encryption info.
	 */
	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime, DvrChunkArtifact artifact)
	{
		this(type, index, dvrStart, dvrStop, packetTime, utcTime, artifact, null);
	}

	/**
	 * Creates an entry with encryption info.
	 */
	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, dvrStart, dvrStop, packetTime, utcTime);
		this.artifact = artifact;
		this.encryptions = encryptions;
	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	public void serialize(DataOutputStream dataOutput)
	{
		try
		{
			// Version 2 makes the reader expect packetTime and utcTime after dvrStop; leaving out
			// either long would shift every later field.
			dataOutput.writeByte(2);
			dataOutput.writeInt(type);
			dataOutput.writeInt(index);
			dataOutput.writeLong(dvrStart);
			dataOutput.writeLong(dvrStop);
			dataOutput.writeLong(packetTime);
			dataOutput.writeLong(utcTime);
			if (artifact != null)
			{
				// writeBytes keeps only the low byte of each char and length() counts chars, so
				// the prefix equals the number of bytes written.
				dataOutput.writeInt(artifact.container.length());
				dataOutput.writeBytes(artifact.container);
				dataOutput.writeInt(artifact.artifact.length());
				dataOutput.writeBytes(artifact.artifact);
				dataOutput.writeInt(artifact.size);
			}
			else
			{
				dataOutput.writeInt(0);
				dataOutput.writeInt(0);
				dataOutput.writeInt(0);
			}

			// A null holder writes length 0, while an empty non-null holder still writes its
			// 5-byte header with count 0.
			if (encryptions != null)
			{
				byte[] encrypts = encryptions.serialize();
				dataOutput.writeInt(encrypts.length);
				dataOutput.write(encrypts);
			}
			else
				dataOutput.writeInt(0);

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(thisClass).error(Base64.subSequence(-0x2 - -0x2b, ""), ex);
		}

	}

	public String getManifestRepresentation()
	{
		String chunkStuff = String.format(JSON.replace("", 9 * 0x1d), JSON.replace("", 0x57 - 0x34), dvrStop);
		String artifactsStuff = getArtifactsTextRepresentation();
		String encryptionsStuff = getEncryptionsTextRepresentation();

		return getCommonInitialTextRepString() + chunkStuff + artifactsStuff + encryptionsStuff + Base64.subSequence(0x1f - 0x21, "");
	}

	/**
	 * Returns an empty string when there is no holder or it holds no records, so the text leaves
	 * out the encryption part.
	 */
	protected String getEncryptionsTextRepresentation()
	{
		String representation = "";
		if (encryptions != null && !encryptions.isEmpty())
			representation = String.format(JSON.replace("", 27 * 0x1f), Base64.subSequence(0xe - -0x3e, ""), Base64.encodeBytes(encryptions.serialize()));
		return representation;
	}

	protected String getArtifactsTextRepresentation()
	{
		String representation = "";
		if (artifact != null)
			representation = String.format(Base64.subSequence(0x2d * 0xf, ""), Base64.subSequence(0x39 * 0x35, ""), artifact.size, JSON.replace("", 0x27 - 0x2), artifact.artifact);
		return representation;
	}

	@Override
	public String toString()
	{
		String prepend = JSON.replace("", 0xd8);
		// The duration argument is dvrStop - dvrStart; for example, 4000 and 6000 give 2000.
		String representation = String.format(prepend, Base64.subSequence(0x3bd / 0xf8, ""), type, index, dvrStart, dvrStop, dvrStop - dvrStart, packetTime, utcTime, DebugUtils.formatUtcTime(utcTime));
		return representation;
	}

}
