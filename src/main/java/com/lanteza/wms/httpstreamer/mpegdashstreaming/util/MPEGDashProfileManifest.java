package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

/**
 * A generated MPEG-DASH manifest (MPD) of one profile.
 */
public class MPEGDashProfileManifest
{
	/**
	 * Stays null until a manifest has been generated and set.
	 */
	private String manifest = null;

	public String getManifest()
	{
		return manifest;
	}

	public void setManifest(String manifest)
	{
		this.manifest = manifest;
	}
}
