package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Common encryption auxiliary data of one sample (senc/saiz entry): its IV and, for video, the clear and
 * encrypted byte counts of each sub-sample.
 */
public class MPEGDashSampleAuxiliaryData
{
	public class MPEGDashSubSample
	{
		public int clearDataSize = 0;
		public int encryptedDataSize = 0;
	}

	public byte[] iv = new byte[0];
	public List<MPEGDashSubSample> subSamples = new ArrayList<MPEGDashSubSample>();

	/**
	 * Bytes of this entry in a senc box: the IV, then (with sub-samples) a 2 byte count and 6 bytes each.
	 */
	public int getSize()
	{
		// A null IV adds no bytes.
		int size = iv == null ? 0 : iv.length;
		// Without sub-samples the count field is omitted too. With an 8 byte IV and 3 sub-samples
		// the entry is 8 + 2 + 18 = 28 bytes.
		if (!subSamples.isEmpty())
			size += 2 + subSamples.size() * 6;
		return size;
	}
}
