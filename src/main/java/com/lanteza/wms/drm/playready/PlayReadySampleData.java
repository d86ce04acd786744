package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The PlayReady sample encryption box entries of one fragment: per sample its IV and, with sub-samples,
 * a 2 byte count and (2 byte clear, 4 byte encrypted) sizes. Entries are added per sample and packed by flush.
 */
public class PlayReadySampleData
{
	private byte[] keyId = null;
	private int algorithmId = 1;
	private int ivLen = 8;
	private List<PlayReadyEncryptionResult> results = new ArrayList<PlayReadyEncryptionResult>();
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private int count = 0;
	private int size = 0;
	private boolean subSamples = false;

	public PlayReadySampleData()
	{
	}

	public PlayReadySampleData(byte[] keyId, int algorithmId, int ivLen)
	{
		this.keyId = keyId;
		this.algorithmId = algorithmId;
		this.ivLen = ivLen;
	}

	/**
	 * A single result with segments switches the whole fragment to sub-sample format. The flag
	 * stays set for every later flush.
	 */
	public void add(PlayReadyEncryptionResult result)
	{
		results.add(result);
		if (!result.getSegments().isEmpty())
			subSamples = true;
	}

	/**
	 * Writes each pending result as its IV, then, in sub-sample format, a 2 byte count and 6 bytes
	 * per sub-sample. Example: an 8 byte IV with 2 sub-samples gives 8 + 2 + 12 = 22 bytes. count
	 * includes results without an IV, and a flush that writes no bytes adds no fragment.
	 */
	public void flush()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4];
		for(PlayReadyEncryptionResult result : results)
		{
			byte[] iv = result.getIv();
			if (iv != null)
				out.write(iv, 0, iv.length);
			if (subSamples)
			{
				List<int[]> segments = result.getSegments();
				BufferUtils.intToByteArray(segments.size(), buf, 0, 2);
				out.write(buf, 0, 2);
				for(int[] segment : segments)
				{
					BufferUtils.intToByteArray(segment[0], buf, 0, 2);
					out.write(buf, 0, 2);
					BufferUtils.intToByteArray(segment[1], buf, 0, 4);
					out.write(buf, 0, 4);
				}
			}
			count++;
		}
		results.clear();
		byte[] bytes = out.toByteArray();
		if (bytes.length > 0)
		{
			fragments.add(new PacketFragment(bytes, 0, bytes.length));
			size += bytes.length;
		}
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}

	public int getCount()
	{
		return count;
	}

	public int getSize()
	{
		return size;
	}

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}
}
