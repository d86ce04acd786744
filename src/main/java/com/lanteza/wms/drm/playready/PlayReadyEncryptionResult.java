package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of encrypting one sample: the (partly) encrypted bytes, the IV and, for video, the clear and
 * encrypted byte counts of each sub-sample.
 */
public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	private PacketFragmentList fragments = new PacketFragmentList();
	private List<int[]> segments = new ArrayList<int[]>();

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	/**
	 * Call once per sub-sample in order. A result with no segments is written without a sub-sample
	 * table unless another result in the same fragment has segments, in which case it gets a count
	 * of 0.
	 */
	public void addSegment(int bytesClear, int bytesEncrypted)
	{
		segments.add(new int[]{bytesClear, bytesEncrypted});
	}

	/**
	 * @return {bytesClear, bytesEncrypted} of each sub-sample
	 */
	public List<int[]> getSegments()
	{
		return segments;
	}
}
