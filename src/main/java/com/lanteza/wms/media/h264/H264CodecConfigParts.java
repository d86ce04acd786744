package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameter sets of an AVCC record: the (first) SPS, all PPS and the profile/compat/level triple.
 */
public class H264CodecConfigParts
{
	public int profileLevel = 0; // profile_idc << 16 | constraint flags << 8 | level_idc
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	public void addSPS(byte[] nalUnit)
	{
		// Only the first SPS is kept; later ones are dropped.
		if (sps == null)
			sps = nalUnit;
	}

	public void addPPS(byte[] nalUnit)
	{
		ppss.add(nalUnit);
	}

	public String getProfileLevelIdStr()
	{
		// For example, High at level 3.1 with no constraint flags gives "64001F", the SDP
		// profile-level-id form.
		return String.format("%06X", profileLevel & 0xffffff);
	}

	public String getSpropParameterSetsStr()
	{
		// The SDP sprop-parameter-sets value: SPS first, then every PPS, each base64 and comma
		// separated.
		StringBuilder sb = new StringBuilder();
		java.util.Base64.Encoder enc = java.util.Base64.getEncoder();
		if (sps != null)
			sb.append(enc.encodeToString(sps));
		for (byte[] pps : ppss)
		{
			if (sb.length() > 0)
				sb.append(',');
			sb.append(enc.encodeToString(pps));
		}
		return sb.toString();
	}
}
