package com.lanteza.wms.stream.mediacaster;

/**
 * A play request after its stream name was mapped to a media caster name: the new name and the
 * rest of the request unchanged.
 */
public class MediaCasterMappedName
{
	public String name = null;
	/**
	 * The name as requested, kept beside the mapped name.
	 */
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	public double playLen = -1;
	public int playTransition = 0;
}
