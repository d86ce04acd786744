package com.lanteza.util;

public class MediaUtils
{
	/**
	 * Codec ids follow FLVUtils' numbering, since the names come from there.
	 */
	public static String audioCodecTypeToString(int codec)
	{
		return FLVUtils.audioCodecToString(codec);
	}

	public static String videoCodecTypeToString(int codec)
	{
		return FLVUtils.videoCodecToString(codec);
	}
}
