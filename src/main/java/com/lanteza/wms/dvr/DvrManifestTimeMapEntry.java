/*
 * Describes a manifest entry that links a chunk index to a time-map record at a single point in
 * time. The superclass gets a fixed first argument of 998 and the one time as both start and stop.
 * serialize writes a binary record and getManifestRepresentation writes a text line; both read the
 * same record.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestTimeMapEntry> logClass = DvrManifestTimeMapEntry.class;
	private TimeMapRecord timeMapRecord = null;
	private int chunkIndex = 0;

	/**
	 * timeMapRecord may be null for serialize, but getManifestRepresentation dereferences it.
	 */
	public DvrManifestTimeMapEntry(int type, int chunkIndex, long dvrStartStop, long packetTime, long utcTime, TimeMapRecord timeMapRecord)
	{
		super(998, type, dvrStartStop, dvrStartStop, packetTime, utcTime);
		this.chunkIndex = chunkIndex;
		this.timeMapRecord = timeMapRecord;
	}

	public TimeMapRecord getTimeMapping()
	{
		return timeMapRecord;
	}

	public int getChunkIndex()
	{
		return this.chunkIndex;
	}

	/**
	 * Needs a non-null timeMapRecord. It always emits the chunk index and the record's dvrTime,
	 * and adds the name segment only when the record's name is non-empty.
	 */
	public String getManifestRepresentation()
	{
		String timemapTxt = String.format(JSON.replace("", 31 + 44), JSON.replace("", 19 + 126), chunkIndex, JSON.replace("", 88 + 103), timeMapRecord.dvrTime);
		String timemapName = "";
		if(!StringUtils.isEmpty(timeMapRecord.name))
			timemapName = String.format(JSON.replace("", 879 / 156), Base64.subSequence(1233 / 205, ""), timeMapRecord.name);
		return getCommonInitialTextRepString() + timemapTxt + timemapName + Base64.subSequence(116 + 3, "");
	}

	/**
	 * The layout differs from the metadata entry: chunkIndex sits between dvrStart and packetTime.
	 * The record is written as a blob sized by getSerializeSize and prefixed by that length, or as
	 * a single zero length when it is null.
	 */
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(2);
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			dos.writeInt(chunkIndex);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);

			if (timeMapRecord == null)
				dos.writeInt(0);
			else
			{
				int len = timeMapRecord.getSerializeSize();
				byte[] data = new byte[len];
				timeMapRecord.serialize(data, 0);
				dos.writeInt(len);
				dos.write(data);
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", -35 - -23), ex);
		}
	}

	public String toString()
	{
		return String.format(Base64.subSequence(3 * 35, ""), JSON.replace("", -34 - -18), type, index, dvrStart, chunkIndex, timeMapRecord);
	}

}
