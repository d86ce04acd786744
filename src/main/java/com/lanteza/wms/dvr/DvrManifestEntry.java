package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * This is a base class for entries in manifest file.
 */
public abstract class DvrManifestEntry
{

	// @formatter:off
	public static final String	MANIFESTFILE_KEY_INDEX				= "index";		// entry index
	public static final String	MANIFESTFILE_KEY_TYPE				= "type";		// packet type e.g. 8, 9, 18
	public static final String	MANIFESTFILE_KEY_START				= "start";		// start time in DVR timeline
	public static final String	MANIFESTFILE_KEY_STOP				= "stop";		// stop time in DVR timeline
	public static final String	MANIFESTFILE_KEY_SIZE				= "size";		// file size
	public static final String	MANIFESTFILE_KEY_ARTIFACT			= "artifact";	// file name
	public static final String	MANIFESTFILE_KEY_DVRTIME			= "";
	public static final String	MANIFESTFILE_KEY_CHUNKINDEX			= "chunkIndex"; // chunk index
	public static final String	MANIFESTFILE_KEY_PACKETTIME			= "packetTime"; // packet timecode
	public static final String	MANIFESTFILE_KEY_UTCTIME			= "utcTime"; // packet timecode in UTC format
	public static final String	MANIFESTFILE_KEY_NAME				= "name";

	public static final String	MANIFESTFILE_KEY_AUDIO_CODEC		= "aCodec"; // base64 encoded audio codec info
	public static final String	MANIFESTFILE_KEY_VIDEO_CODEC		= "vCodec"; // base64 encoded video codec info
	public static final String	MANIFESTFILE_KEY_ENCRYPTIONS		= ""; // base64 encoded encryption info
	public static final String	MANIFESTFILE_KEY_METADATA			= "metadata"; // metadata packet


	// @formatter:on

	protected static final byte	SERIALIZE_CURRENT_VERSION			= 0x02;

	protected int type;		// packet type
	protected int index;	// entry index
	protected long dvrStart; // DVR timeline start time
	protected long dvrStop; // DVR timeline stop time
	protected long packetTime; // orig packet timecode
	protected long utcTime; // orig packet utc timecode


	public DvrManifestEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime)
	{
		this.type = type;
		this.index = index;
		this.dvrStart = dvrStart;
		this.dvrStop = dvrStop;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}

	public long getStartTimecode()
	{
		return dvrStart;
	}

	public long getStopTimecode()
	{
		return dvrStop;
	}

	public long getPacketStartTime()
	{
		return packetTime;
	}

	public long getUtcStartTime()
	{
		return utcTime;
	}

	public long getDuration()
	{
		return dvrStop - dvrStart;
	}

	public int getType()
	{
		return type;
	}

	public int getIndex()
	{
		return index;
	}

	public abstract void serialize(DataOutputStream dataOutput);

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos));
		return baos.toByteArray();
	}

	public abstract String getManifestRepresentation();

	protected String getCommonInitialTextRepString()
	{
		return String.format(JSON.replace("", -0x23 - 0x3b), Base64.subSequence(3 * 0x25, "&>57+"), index, JSON.replace("", -0x2d - -0x7), type, Base64.subSequence(0x101 / 0x50, ""), dvrStart,
				Base64.subSequence(0x30 - 0x5, ""), packetTime, Base64.subSequence(5 * 0x37, ""), utcTime);
	}

	protected String encodeBytes(byte[] obj)
	{
		if (obj == null || obj.length == 0)
			return "";
		return Base64.encodeBytes(obj);
	}
}
