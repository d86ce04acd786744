package com.lanteza.wms.media.h265;

import com.lanteza.wms.media.h264.H264CodecConfigParts;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The parameter sets of an hvcC record: the first VPS and SPS, all VPS, all SPS and (as for H.264) all PPS.
 */
public class H265CodecConfigParts extends H264CodecConfigParts
{
	/**
	 * Holds only the first VPS added. Every VPS, including the first, goes to vpss.
	 */
	public byte[] vps = null;
	public List<byte[]> vpss = new ArrayList<byte[]>();
	public List<byte[]> psps = new ArrayList<byte[]>();

	public void addVPS(byte[] nalUnit)
	{
		if (vps == null)
			vps = nalUnit;
		vpss.add(nalUnit);
	}

	public void addSPS(byte[] nalUnit)
	{
		super.addSPS(nalUnit);
		// Every SPS is also kept here in arrival order, besides whatever the H.264 parent records.
		psps.add(nalUnit);
	}

	private static String toBase64List(List<byte[]> units)
	{
		StringBuilder sb = new StringBuilder();
		for (byte[] unit : units)
		{
			// Entries are comma-separated with no trailing comma. An empty list gives "".
			if (sb.length() > 0)
				sb.append(',');
			sb.append(Base64.getEncoder().encodeToString(unit));
		}
		return sb.toString();
	}

	/** sprop-vps of RFC 7798. */
	public String getSpropVPS()
	{
		return toBase64List(vpss);
	}

	public String getSpropSPS()
	{
		return toBase64List(psps);
	}

	public String getSpropPPS()
	{
		// ppss is inherited from H264CodecConfigParts.
		return toBase64List(ppss);
	}
}
