package com.lanteza.util;

public class OnMetadataBasic
{
	/**
	 * Fields start at -1 so an unset value can be told from zero.
	 */
	public double duration = -1;
	public double width = -1;
	public double height = -1;
	public double framerate = -1;
	public double videodatarate = -1;
	public double audiodatarate = -1;
}
