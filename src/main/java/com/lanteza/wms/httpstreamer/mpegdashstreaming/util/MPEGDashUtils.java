/*
 * Static helpers for MPEG-DASH streaming. They resolve CENC encryption info for VOD and live
 * chunks, turn numeric codec ids and codec configs into codec strings, and format millisecond
 * durations as ISO 8601 duration text. They also map names to indexes in the IMPEGDashConstants
 * tables and pick aspect-ratio and frame-rate labels. For encryption, a key file is tried first;
 * if that fails, the application's module hook may fill the CencInfo. The helpers keep no state.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class MPEGDashUtils
{

	/**
	 * Reuses the caller's CencInfo or creates one. If the key file loads, it is returned without
	 * any check. Otherwise the VOD hook runs, and the cast means the session must be an
	 * HTTPStreamerSessionMPEGDash or a ClassCastException is thrown.
	 */
	public static CencInfo getCencInfo(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, IHTTPStreamerMPEGDashIndex chunkList, long chunkPosMs, CencInfo cencInfo)
	{
		if (cencInfo == null)
			cencInfo = new CencInfo();
		
		if (!CencInfo.loadFromKeyFile(appInstance, streamName, cencInfo, chunkPosMs, HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance), JSON.replace("|bvsqwdpjniy|sv.&o", 177)))
		{
			appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyVODChunk((HTTPStreamerSessionMPEGDash)httpSession, chunkList, cencInfo, chunkPosMs);
			
			// This check runs only on the hook path: when the hook leaves the KID or key bytes
			// unset, the caller gets null.
			if (cencInfo.getKID() == null || cencInfo.getEncKeyBytes() == null)
				cencInfo = null;
		}
		
		return cencInfo;
	}		

	/**
	 * Same flow as the VOD form, except the chunk duration comes from the live packetizer's
	 * settings and the live-chunk hook gets the packetizer and stream name.
	 */
	public static CencInfo getCencInfo(IApplicationInstance appInstance, String streamName, LiveStreamPacketizerMPEGDash liveStreamPacketizer, long chunkPosMs, CencInfo cencInfo)
	{
		if (cencInfo == null)
			cencInfo = new CencInfo();
		
		String contentNameBase = streamName;
		
		if (!CencInfo.loadFromKeyFile(appInstance, contentNameBase, cencInfo, chunkPosMs, LiveStreamPacketizerMPEGDash.getChunkDurationTarget(appInstance, JSON.replace("-1'$ $5/;=8.- '!7!30?0\">\"<(", 5-37)), JSON.replace("hvbomkxd~z}up\u007fzzr;", 1391/238)))
		{
			appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyLiveChunk(liveStreamPacketizer, streamName, cencInfo, chunkPosMs);
			
			if (cencInfo.getKID() == null || cencInfo.getEncKeyBytes() == null)
				cencInfo = null;
		}
		
		return cencInfo;
	}	
	
	/**
	 * Ids with no case keep the default string. Cases 7 and 12 dereference codecInfo, so it must
	 * be non-null for them; the other ids never read it.
	 */
	public static String videoCodecIdToString(int codecId, MediaCodecInfoVideo codecInfo)
	{
		String codecsStr = Base64.subSequence(10-56, "'=?;9 6");
		
		switch(codecId)
		{
			case 2:
				codecsStr = JSON.replace("qsewm", 109 + 21);
				break;
			case 3:
				codecsStr = Base64.subSequence(-56- -32, ";*8.)#");
				break;
			case 4:
				codecsStr = Base64.subSequence(1599, "i0w");
				break;
			case 5:
				codecsStr = JSON.replace("wr5", 161);
				break;
			case 6:
				codecsStr = JSON.replace("|scwvz", 943);
				break;
			case 7: {
				codecsStr = Base64.subSequence(-43-30, "vnz+");
				byte[] codecConfig = codecInfo.getCodecConfig();
				// Requiring at least 4 bytes guarantees the bytes at indexes 1 to 3 exist before
				// they are hex-encoded and appended after a dot.
				if (codecConfig != null && codecConfig.length >= 4)
					codecsStr += "."+BufferUtils.encodeHexString(codecConfig, 1, 3);
				break;
			}
			case 8:
				codecsStr = Base64.subSequence(-38-45, "{~7");
				break;
			case 9:
				codecsStr = JSON.replace("'bga", 111);
				break;
			case 10:
				codecsStr = Base64.subSequence(496/156, "nt`a3");
				break;
			case 11:
				codecsStr = Base64.subSequence(-44-30, "{g}~(");
				break;
			case 12:
				codecsStr = codecInfo.toCodecsStr();
				break;
		}
		
		return codecsStr;
	}

	/**
	 * Ids 12 to 14 and any other unlisted id keep the default. Case 1 reads codecInfo without a
	 * null check, while cases 2 and 10 fall back to fixed strings when it is null.
	 */
	public static String audioCodecIdToString(int codecId, MediaCodecInfoAudio codecInfo)
	{
		String codecStr = JSON.replace(";!;?=$:", -50);
		
		switch(codecId)
		{
			case 0:
				codecStr = Base64.subSequence(1531/250, "vde");
				break;
			case 1:
				// The codec config decides which of two fixed strings is returned for id 1.
				codecStr = AC3Utils.isCodecConfigEAC3(codecInfo.getCodecConfig())?JSON.replace("`e*;", 37):Base64.subSequence(951/182, "de*;");
				break;
			case 2:
				if (codecInfo != null)
					codecStr = codecInfo.toCodecsStr();
				else
					codecStr = Base64.subSequence(8+58, "/3p$");
				break;
			case 3:
				codecStr = Base64.subSequence(2+74, "<.#");
				break;
			case 4:
				codecStr = Base64.subSequence(-63-47, "|vxyo");
				break;
			case 5:
				codecStr = Base64.subSequence(78-23, "y}uvb");
				break;
			case 6:
				codecStr = Base64.subSequence(754/157, "j`jkq");
				break;
			case 7:
				codecStr = JSON.replace("<.#.", -52);
				break;
			case 8:
				codecStr = JSON.replace("uej}", 724/127);
				break;
			case 9:
				codecStr = Base64.subSequence(15*15, "7-1&,5");
				break;
			case 10:
				if (codecInfo != null)
					codecStr = codecInfo.toCodecsStr();
				else
					codecStr = JSON.replace("=!f2", 80);
				break;
			case 11:
				codecStr = Base64.subSequence(1245/195, "uwmlr");
				break;
			case 15:
				codecStr = Base64.subSequence(-56+69, "`~<");
				break;
		}		
		
		return codecStr;
	}

	/**
	 * Once a larger unit is written, every smaller unit is written too, even when zero. For
	 * example, 86,400,000 ms gives "P1DT0H0M0.0S". A value of 3,723,500 ms skips days and gives
	 * "PT1H2M3.5S", and 500 ms gives "PT0.5S". A negative input passes no unit test and ends up as
	 * negative seconds.
	 */
	public static String millisToDurationStr(long durationMS)
	{
		boolean addedTime = false;
		String durationStr = "P";
		
		long msPerDay = 86400000;
		if (addedTime || durationMS >= msPerDay)
		{
			long durationDays = durationMS / msPerDay;
			durationStr += durationDays+"D";
			durationMS -= durationDays * msPerDay;
			addedTime = true;
		}
		
		// "T" is written unconditionally, so every result has a time part even when only days are
		// non-zero.
		durationStr += "T";
		
		long msPerHour = 3600000;
		if (addedTime || durationMS >= msPerHour)
		{
			long durationHours = durationMS / msPerHour;
			durationStr += durationHours+"H";
			durationMS -= durationHours * msPerHour;
			addedTime = true;
		}
		
		long msPerMinute = 60000;
		if (addedTime || durationMS >= msPerMinute)
		{
			long durationMinutes = durationMS / msPerMinute;
			durationStr += durationMinutes+"M";
			durationMS -= durationMinutes * msPerMinute;
		}
		
		// Leftover milliseconds go through double division, so whole seconds still print a
		// fraction, as in "0.0S" for zero.
		durationStr += (double) durationMS / 1000 + "S";
		
		return durationStr;
	}

	/**
	 * Returns null for a null codecInfo and for ids other than 1, 2 and 10. Id 2 always appends
	 * the audio object type. Id 10 yields a string only when that type is positive; otherwise it
	 * returns null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfo)
	{
		String codecsStr = null;
		if (codecInfo != null)
		{
			switch(codecInfo.getCodecId())
			{
				case 1:
					codecsStr = Base64.subSequence(-3- -18, "ns<!");
					break;
				case 2:
					codecsStr = Base64.subSequence(59+72, "nt1g)<9$")+codecInfo.getAudioObjectType();
					break;
				case 10:
					if (codecInfo.getAudioObjectType() > 0)
						codecsStr = Base64.subSequence(109-96, "`~;q?&#:")+codecInfo.getAudioObjectType();
					break;
			}
		}
		return codecsStr;
	}

	/**
	 * Follows the same id and null rules as the one-argument form, using its own string constants.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfo, int fileId)
	{
		String codecsStr = null;
		if (codecInfo != null)
		{
			switch(codecInfo.getCodecId())
			{
				case 1:
					codecsStr = JSON.replace("tu:+", 21);
					break;
				case 2:
					codecsStr = JSON.replace("';x,`{`\u007f", -54)+codecInfo.getAudioObjectType();
					break;
				case 10:
					if (codecInfo.getAudioObjectType() > 0)
						codecsStr = Base64.subSequence(-6-43, "\" e3}`ex")+codecInfo.getAudioObjectType();
					break;
			}
		}
		return codecsStr;
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfo, int fileId)
	{
		return codecInfoVideoToCodecsStr(codecInfo, fileId, false);
	}

	/**
	 * Only ids 7 and 12 produce a string; everything else, including a null codecInfo, returns
	 * null.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfo, int fileId, boolean forceBaseline)
	{
		String codecsStr = null;
		if (codecInfo != null)
		{
			switch(codecInfo.getCodecId())
			{
				case 7: {
					
					// The config bytes are used only when fileId is 2 and the config has at least
					// 4 bytes. Otherwise the fallback below decides.
					if (fileId == 2)
					{
						byte[] codecConfig = codecInfo.getCodecConfig();
						if (codecConfig != null && codecConfig.length >= 4)
						{
							if (forceBaseline)
							{
								// copy the config with profile byte set to 66 and level byte set to 30
								byte[] codecConfigForced = new byte[codecConfig.length];
								// Copying first leaves the codec info's own config array unchanged
								// when bytes 1 and 3 are overwritten.
								System.arraycopy(codecConfig, 0, codecConfigForced, 0, codecConfigForced.length);
								codecConfigForced[1] = 66;
								codecConfigForced[3] = 30;
								codecConfig = codecConfigForced;
							}
							
							codecsStr = Base64.subSequence(194/34, "dpd9'")+BufferUtils.encodeHexString(codecConfig, 1, 3);
						}
					}
					
					// Fallback: forceBaseline gives a fixed string. Otherwise profile and level
					// are appended in decimal, so profile 100 and level 31 append "100.31". If
					// either value is not positive, the method returns null.
					if (codecsStr == null)
					{
						if (forceBaseline)
						{
							codecsStr = Base64.subSequence(19*15, "|h|1/45*66");
						}
						else
						{
							int codecLevel = codecInfo.getVideoLevel();
							int codecProfile = codecInfo.getVideoProfile();
							if (codecLevel > 0 && codecProfile > 0)
								codecsStr = JSON.replace("t`t)7", 405)+codecProfile+"."+codecLevel;
						}
					}
					break;
				}
				case 12:
					codecsStr = codecInfo.toCodecsStr();
					break;
			}
		}
		return codecsStr;
	}

	/**
	 * Returns the index of the first manifest name that appears in the filename after an
	 * underscore. No match returns 0, which looks the same as a match on index 0. A null filename
	 * throws.
	 */
	public static int filenameToManifestId(String filename)
	{
		int manifestId = 0;
		
		for(int i=0; i<IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			if (filename.indexOf("_"+IMPEGDashConstants.MANIFEST_STRINGS[i]) >= 0)
			{
				manifestId = i;
				break;
			}
		}

		return manifestId;
	}

	/**
	 * Any negative id returns a fixed string. An id at or past the table length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String chunkTypeIdToStr(int chunkType)
	{
		if (chunkType < 0)
			return Base64.subSequence(978/194, "phlff}e");
		return IMPEGDashConstants.CHUNK_TYPE_STRINGS[chunkType];
	}
	
	/**
	 * Case-insensitive exact match; the first hit wins, and no hit returns -1.
	 */
	public static int chunkTypeStrToId(String chunkType)
	{
		int chunkTypeId = -1;
		
		for(int i=0; i<IMPEGDashConstants.CHUNK_TYPE_STRINGS.length; i++)
		{
			if (chunkType.equalsIgnoreCase(IMPEGDashConstants.CHUNK_TYPE_STRINGS[i]))
			{
				chunkTypeId = i;
				break;
			}
		}

		return chunkTypeId;
	}
	
	/**
	 * Same matching rules as chunkTypeStrToId, applied to the chunk format table.
	 */
	public static int chunkFormatStrToId(String chunkFormat)
	{
		int chunkFormatId = -1;
		
		for(int i=0; i<IMPEGDashConstants.CHUNK_FORMAT_STRINGS.length; i++)
		{
			if (chunkFormat.equalsIgnoreCase(IMPEGDashConstants.CHUNK_FORMAT_STRINGS[i]))
			{
				chunkFormatId = i;
				break;
			}
		}

		return chunkFormatId;
	}
	
	/**
	 * Unlike the chunk lookups, no match returns 0 rather than -1.
	 */
	public static int manifestIdStrToId(String manifestStr)
	{
		int manifestId = 0;
		
		for(int i=0; i<IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			if (manifestStr.equalsIgnoreCase(IMPEGDashConstants.MANIFEST_STRINGS[i]))
			{
				manifestId = i;
				break;
			}
		}

		return manifestId;
	}

	/**
	 * The first pass checks only each row's primary name in column 0, and the first hit wins.
	 * Aliases in later columns are searched only when no primary name matched. There the break
	 * leaves only the inner loop, so the last row with a matching alias wins.
	 */
	public static int profileStrToId(String profileStr)
	{
		int profileId = -1;
		
		for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if (profileStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][0]))
			{
				profileId = i;
				break;
			}
		}

		if (profileId == -1)
		{
			for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for(int j=1; j<IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if (profileStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][j]))
					{
						profileId = i;
						break;
					}
				}
			}
		}
			
		return profileId;
	}

	/**
	 * Uses the same two passes as profileStrToId, but each name is looked for as an
	 * underscore-prefixed substring of the filename.
	 */
	public static int filenameToProfile(String filename)
	{
		int profileId = -1;
		
		for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if (filename.indexOf("_"+IMPEGDashConstants.PROFILE_STRINGS[i][0]) >= 0)
			{
				profileId = i;
				break;
			}
		}

		if (profileId == -1)
		{
			for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for(int j=1; j<IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if (filename.indexOf("_"+IMPEGDashConstants.PROFILE_STRINGS[i][j]) >= 0)
					{
						profileId = i;
						break;
					}
				}
			}
		}
			
		return profileId;
	}

	/**
	 * The ratio is rounded to two decimals and matched against the table within 0.01. For example,
	 * 1920x1080 gives 1.78, which is 0.01 from 1.77 and so picks index 2; 640x480 gives 1.33 and
	 * picks index 0. A zero height matches nothing and returns null.
	 */
	public static String frameSizeToArString(int videoWidth, int videoHeight)
	{
		double VIDEO_ASPECT_RATIO[] = {1.33, 1.50, 1.77, 1.85, 2.20, 2.35, 1.66, 1.60};
		String VIDEO_ASPECT_RATIO_STR[] = {Base64.subSequence(44+123, "32:"), JSON.replace("42;", 1287), JSON.replace("}{tv", -20), Base64.subSequence(29*27, "<'+ #"), JSON.replace("\u007f~jd", -18), 
				Base64.subSequence(57-25, "46814"), Base64.subSequence(544/118, "1?5"), JSON.replace("jia", 82)};

		double end = 0.0;
		double ratio = Math.round(end + (double)videoWidth / (double)videoHeight * 100) / 100.0;
		
		String ar = null;
		
		int i = -1;
		// Starting at -1 makes the first test use index 0. The loop stops at the first entry
		// within tolerance or at the table length, which means no match.
		do
		{
			i++;
		} while(i < VIDEO_ASPECT_RATIO.length && !(Math.abs(Math.round((ratio - VIDEO_ASPECT_RATIO[i]) * 100.0) / 100.0) <= 0.01));
		if (i != VIDEO_ASPECT_RATIO.length)
			ar = VIDEO_ASPECT_RATIO_STR[i];
		
		return ar;
	}

	/**
	 * Inputs within 0.01 of a listed rate get that entry's label; any other rate is rounded to a
	 * whole number. For example, 25.0 gives "25" and 30.0 gives "30". 24.0 also gives "24",
	 * because it is 0.02 from 23.976.
	 */
	public static String frameRateToFrString(double videoFrameRate)
	{
		double VIDEO_FRAME_RATE[] = {23.976,		29.970, 59.94};
		String VIDEO_FRAME_RATE_STR[] = {JSON.replace(".)./0.3344", 28),	Base64.subSequence(23*43, "nnopqmrtuw"), 	JSON.replace("54567'8:;=", 3)};
		
		int i = -1;
		do
		{
			i++;
		} while(i < VIDEO_FRAME_RATE.length && !(Math.abs(Math.round((videoFrameRate - VIDEO_FRAME_RATE[i]) * 100.0) / 100.0) <= 0.01));
		
		String fr = null;
		if (i == VIDEO_FRAME_RATE.length)
			fr = ""+Math.round(videoFrameRate);
		else
			fr = VIDEO_FRAME_RATE_STR[i];
		
		return fr;
	}
	
}
