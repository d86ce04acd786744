/*
 * Describes a manifest entry that carries a metadata payload and an optional reference to a chunk
 * artifact, all at a single point in time. The constructor passes the one time as both start and
 * stop, and serialize writes a fixed binary record from the inherited fields plus the artifact and
 * payload. getManifestRepresentation builds the text form by adding the stop time, the artifact
 * and the encoded payload after the base class's common text.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> logClass = DvrManifestOnMetadataEntry.class;
	protected DvrChunkArtifact artifact = null;
	protected byte[] data = null;

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	/**
	 * The first superclass argument is fixed at 0, and startStopTime is passed twice. The artifact
	 * and the data are stored as given, and either may be null.
	 */
	public DvrManifestOnMetadataEntry(int type, long startStopTime, long packetTime, long utcTime, DvrChunkArtifact artifact, byte[] data)
	{
		super(0, type, startStopTime, startStopTime, packetTime, utcTime);
		this.artifact = artifact;
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	/**
	 * The record is byte 2, then type, index, dvrStart, packetTime and utcTime. Next comes the
	 * artifact as a length-prefixed container string, a length-prefixed artifact string and an int
	 * size, or three zero ints if there is none. Last comes the length-prefixed data, or a zero
	 * length if it is null or empty. writeBytes writes one byte per char, so each string's
	 * length() matches its byte count.
	 */
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(2);
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);
			if (artifact != null)
			{
				dos.writeInt(artifact.container.length());
				dos.writeBytes(artifact.container);
				dos.writeInt(artifact.artifact.length());
				dos.writeBytes(artifact.artifact);
				dos.writeInt(artifact.size);
			}
			else
			{
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
			}

			if (data != null && data.length > 0)
			{
				dos.writeInt(data.length);
				dos.write(data);
			}
			else
				dos.writeInt(0);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 55 - -11), ex);
		}
	}

	/**
	 * Puts the stop time, the optional artifact text, the encoded data and a closing piece after
	 * the base class's common text.
	 */
	public String getManifestRepresentation()
	{
		String srep = String.format(JSON.replace("", 33 * 3), Base64.subSequence(68 + 22, ""), dvrStop);
		srep += getArtifactsTextRepresentation();
		srep += String.format(JSON.replace("", -49 - 47), Base64.subSequence(385 / 67, ""), encodeBytes(data));
		srep += JSON.replace("", -42 - 56);
		return getCommonInitialTextRepString() + srep;
	}

	/**
	 * Gives an empty string when there is no artifact, so that part simply drops out of the
	 * manifest text.
	 */
	protected String getArtifactsTextRepresentation()
	{
		String artiFilename = "";
		if (artifact != null)
		{
			artiFilename = String.format(JSON.replace("", 59 * 61), JSON.replace("", 3), artifact.size, Base64.subSequence(25 * 25, ""), artifact.artifact);
		}
		return artiFilename;
	}

	/**
	 * Reads data.length, so a null data array makes this throw NullPointerException.
	 */
	public String toString()
	{
		return String.format(Base64.subSequence(63, ""), JSON.replace("", -35 - -58), type, index, dvrStart,
				artifact,data.length);
	}
}
