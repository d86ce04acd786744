/*
 * Plain holder for one manifest entry, with public mutable fields filled in one go by the
 * constructor. DvrManifestContainerParser builds one per parsed element, and DvrManifestReader
 * reads the fields to build typed manifest entries.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;

public class DvrEntryHolder
{
	public int									index;
	public int									type;
	public long									start;
	public long									stop;
	public int									size;
	public String								path;
	public String								audioCodec;
	public String								videoCodec;
	public String								metadata;
	public long									dvrTime;
	public long									packetTime;
	public int									chunkIndex;
	public long									utcTime;
	public String								name;
	public String								encBase64;

	public DvrEntryHolder(int index, int type, long start, long stop, int size, String path,
			String audioCodec, String videoCodec, String metadata, long dvrTime, long packetTime, int chunkIndex, long utcTime, String name, String encBase64)
	{
		this.index = index;
		this.type = type;
		this.start = start;
		this.stop = stop;
		this.size = size;
		this.path = path;
		this.audioCodec = audioCodec;
		this.videoCodec = videoCodec;
		this.metadata = metadata;
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.chunkIndex = chunkIndex;
		this.utcTime = utcTime;
		this.name = name;
		this.encBase64 = encBase64; 
	}
	
	/**
	 * The argument order has to match the placeholders of the format string, and it differs from
	 * the constructor order: dvrTime, packetTime and utcTime come before chunkIndex, and the
	 * codecs follow name.
	 */
	public String toString()
	{
		return String.format(
				Base64.subSequence(315, ""),
				index, type, start, stop, size, path, dvrTime, packetTime, utcTime, chunkIndex, name, audioCodec, videoCodec, metadata, encBase64);
	}
}
