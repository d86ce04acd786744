/*
 * Holds the description of one video stream (coded and display size, profile, level, frame rate)
 * on top of the codec id, version and codec config kept by MediaCodecInfoBase. serialize and
 * deserialize write and read a fixed binary layout after the base fields, and getSerializeSize
 * must match that layout. parseCodecStr fills codec id, profile and level from a codec string, and
 * toCodecsStr builds such a string back from the same fields. The ICodecConfigInfoVideo getters
 * return the same fields under other names.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;

import java.util.Locale;
import java.util.regex.Pattern;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	/**
	 * Display size is kept apart from the coded width and height and is serialized right after
	 * them.
	 */
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0.0;

	public MediaCodecInfoVideo()
	{
		// Every instance has the inherited type field set to 9; deepCopy may then overwrite it
		// with the source's base fields.
		type = 9;
	}
	
	/**
	 * Copies the base fields through the superclass first, then the seven video fields, so both
	 * objects end up with equal values.
	 */
	public void deepCopy(MediaCodecInfoVideo codecinfo)
	{
		super.deepCopy(codecinfo);
		videoWidth = codecinfo.videoWidth;
		videoHeight = codecinfo.videoHeight;
		displayWidth = codecinfo.displayWidth;
		displayHeight = codecinfo.displayHeight;
		videoProfile = codecinfo.videoProfile;
		videoLevel = codecinfo.videoLevel;
		frameRate = codecinfo.frameRate;
	}
	
	
	/**
	 * Matches only when the base fields match and all seven video fields are equal; the frame rate
	 * is compared with plain double ==.
	 */
	public boolean equals(MediaCodecInfoVideo codecinfo)
	{
		if (super.equals(codecinfo))
			if (videoWidth == codecinfo.videoWidth && videoHeight == codecinfo.videoHeight && displayWidth == codecinfo.displayWidth && displayHeight == codecinfo.displayHeight)
				if (videoProfile == codecinfo.videoProfile && videoLevel == codecinfo.videoLevel && frameRate == codecinfo.frameRate)
					return true;

		return false;
	}

	/**
	 * Mixes the same seven fields that equals compares into the base hash, folding each in with
	 * the factor 31.
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + videoWidth;
		result = prime * result + videoHeight;
		result = prime * result + displayWidth;
		result = prime * result + displayHeight;
		result = prime * result + videoProfile;
		result = prime * result + videoLevel;
		long temp;
		temp = Double.doubleToLongBits(frameRate);
		// high and low halves of the frame rate bits are mixed in separately
		result = prime * result + (int) (temp >>> 32);
		result = prime * result + (int) temp;
		return result;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}
	
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}
	
	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	@Override
	public int getSerializeSize()
	{
		// Six 4-byte ints plus the 8-byte frame rate add 32 bytes to the base size.
		return super.getSerializeSize() + (4 + 4 + 4 + 4 + 4 + 4) + 8;
	}

	/**
	 * The caller must supply at least getSerializeSize bytes from offset; returns the offset just
	 * past the written data so later writers can continue.
	 */
	@Override
	public int serialize(byte[] data, int offset)
	{
		int off = offset;
		off = super.serialize(data, off);
		
		BufferUtils.intToByteArray(videoWidth, data, off, 4);
		off+=4;
		BufferUtils.intToByteArray(videoHeight, data, off, 4);
		off+=4;	
		BufferUtils.intToByteArray(displayWidth, data, off, 4);
		off+=4;
		BufferUtils.intToByteArray(displayHeight, data, off, 4);
		off+=4;	
		BufferUtils.intToByteArray(videoProfile, data, off, 4);
		off+=4;
		BufferUtils.intToByteArray(videoLevel, data, off, 4);
		off+=4;	
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), data, off, 8);
		off+=8;	
		
		return off;
	}

	/**
	 * Allocates exactly getSerializeSize bytes, so the whole buffer is filled from index 0.
	 */
	public byte[] serialize()
	{
		byte[] data = new byte[getSerializeSize()];
		serialize(data, 0);
		return data;
	}

	/**
	 * Reads the fields in the same order serialize writes them, starting at the offset the base
	 * class returns; version is the inherited field that the base read sets.
	 */
	@Override
	public int deserialize(byte[] data, int offset, int length)
	{
		int off = offset;
		off = super.deserialize(data, off, length);
		
		videoWidth = BufferUtils.byteArrayToInt(data, off, 4);
		off+=4;
		videoHeight = BufferUtils.byteArrayToInt(data, off, 4);
		off+=4;

		displayWidth = BufferUtils.byteArrayToInt(data, off, 4);
		off+=4;
		displayHeight = BufferUtils.byteArrayToInt(data, off, 4);
		off+=4;

		videoProfile = BufferUtils.byteArrayToInt(data, off, 4);
		off+=4;
		videoLevel = BufferUtils.byteArrayToInt(data, off, 4);
		off+=4;	

		// frame rate is only present from version 2 on
		if (version > 1)
		{
			// The 8-byte read happens only if off+8 does not exceed length; otherwise frameRate
			// keeps its previous value and off is returned unchanged.
			if (off+8 <= length)
			{
				frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(data, off, 8));
				off+=8;	
			}
		}		
		
		return off;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	/**
	 * For codecs 7 and 12, profile and level are turned into names by H264Utils; for other codecs
	 * they are printed as decimal numbers.
	 */
	@Override
	public String toString()
	{
		return String.format(
			Base64.subSequence(63 - -2, ""), 
			FLVUtils.videoCodecToString(codecId), (codecId == 7 || codecId == 12)?H264Utils.profileIDCToString(videoProfile):videoProfile+"", (codecId == 7 || codecId == 12)?H264Utils.levelIDCToString(videoLevel):videoLevel + "", 
			videoWidth, videoHeight, 
			displayWidth, displayHeight, 
			frameRate
		);
		
	}

	/**
	 * codecStr must not be null, since it is lowercased first. Profile and level stay unchanged
	 * unless a value is found, and an unknown first tag leaves codecId as it was.
	 */
	public void parseCodecStr(String codecStr)
	{
		codecStr = codecStr.toLowerCase(Locale.ENGLISH);
		// Up to three tags are used: the first picks the codec, the second the profile, and the
		// third a decimal level.
		String[] tmp = codecStr.split(Pattern.quote(""));
		int profile = -1;
		int level = -1;
		String firstTag = null;
		String secondTag = null;
		
		if (tmp.length > 0)
			firstTag = tmp[0];
		if (tmp.length > 1)
			secondTag = tmp[1];
		if (tmp.length > 2)
		{
			try
			{
				// A third tag that is not a number is ignored, so level stays -1 and is not
				// applied.
				level = Integer.parseInt(tmp[2]);
			}		
			catch (Exception e)
			{}
		}
		
		if (level >= 0)
			videoLevel = level;
		
		if (firstTag != null)
		{
			if (Base64.subSequence(84 - 48, "").equals(firstTag))
			{
				codecId = 7;

				if (secondTag != null)
				{
					if (Base64.subSequence(48 + 107, "").equals(secondTag))
						profile = 66;
					else if (JSON.replace("", 805 / 206).equals(secondTag))
						profile = 77;
					else if (JSON.replace("", 124 - 4).equals(secondTag))
						profile = 88;
					else if (Base64.subSequence(126 - 29, "").equals(secondTag))
						profile = 100;
					else if (JSON.replace("", 251 / 49).equals(secondTag))
						profile = 110;
					else if (Base64.subSequence(49 * 11, "").equals(secondTag))
						profile = 122;
					else if (Base64.subSequence(114 - 58, "").equals(secondTag))
						profile = 244;
					else if (JSON.replace("", 234 / 52).equals(secondTag))
						profile = 44;
					else if (secondTag.length() >= 6)
					{
						// Get the profile				
						int profil = -1;
						// For a second tag such as "64001f", hex "64" gives profile 100 and hex
						// "1f" at positions 4 to 5 gives level 31; only values above zero are
						// used.
						try { profil = Integer.parseInt(secondTag.substring(0, 2), 16); } catch (Exception e1) {}
						// Get the level		
						int lev = -1;
						try { lev = Integer.parseInt(secondTag.substring(4, 6), 16); } catch (Exception e2) {}
						
						if (profil > 0)
							profile = profil;
						if (lev > 0)
							level = lev;
					}
				}
			}
			else if (Base64.subSequence(57 * 35, "").equals(firstTag))
			{
				codecId = 12;				
			}
		}
		
		if (profile != -1)
		{
			videoProfile = profile;
		}
		// A level taken from the hex tag replaces any level from the third tag set above.
		if (level >= 0)
		{
			videoLevel = level;
		}
	}

	/**
	 * Starts from a default string that is kept for any codec id without a case.
	 */
	@Override
	public String toCodecsStr()
	{
		String codecsStr = JSON.replace("", 51 * 45);
		
		switch (getCodecId())
		{
		case 2:
			codecsStr = JSON.replace("", 51 * 61);
			break;
		case 3:
			codecsStr = JSON.replace("", 2 + 97);
			break;
		case 4:
			codecsStr = JSON.replace("", 5 * 29);
			break;
		case 5:
			codecsStr = JSON.replace("", 3 - -62);
			break;
		case 6:
			codecsStr = JSON.replace("", 575 / 181);
			break;
		case 7:
		{
			int level = getVideoLevel();
			int profile = getVideoProfile();

			// Profile and level are appended as decimal numbers with nothing between them, so
			// profile 100 and level 31 add "10031" after the prefix.
			if (level > 0 && profile > 0)
			{
				codecsStr = JSON.replace("", 116 + 6) + profile + "" + level;
			}
			else
			{
				codecsStr = Base64.subSequence(18 - -9, "");
			}
		}
			break;
		case 8:
			codecsStr = JSON.replace("", 114 - 41);
			break;
		case 9:
			codecsStr = JSON.replace("", 514 / 91);
			break;
		case 10:
			codecsStr = Base64.subSequence(37 * 27, "");
			break;
		case 11:
			codecsStr = Base64.subSequence(35 * 9, "");
			break;
		case 12:
		{
			// For codec 12, an HVCC config record, when present and decodable, gives the string
			// directly.
			byte[] codecConfig = getCodecConfig();
			if (codecConfig != null)
			{
				H265CodecConfigInfo configInfo = H265Utils.decodeHVCC(codecConfig);
				if (configInfo != null)
					codecsStr = configInfo.getCodecStr();
			}
			
			// Falls back to the profile and level form only when no string was obtained so far.
			if (codecsStr == null)
			{
				int level = getVideoLevel();
				int profile = getVideoProfile();

				if (level > 0 && profile > 0)
				{
					codecsStr = JSON.replace("", 95 + 27) + profile + "" + level;
				}
				else
				{
					codecsStr = JSON.replace("", 1446 / 247);
				}
			}
		}
			break;
		default:
			break;
			
		}
		
		return codecsStr;
	}

	@Override
	public int getFrameWidth()
	{
		return videoWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return videoHeight;
	}

	@Override
	public int getProfile()
	{
		return videoProfile;
	}

	@Override
	public int getLevel()
	{
		return videoLevel;
	}

	@Override
	public int getCodec()
	{
		return codecId;
	}

	/**
	 * Always reports 0 for this class.
	 */
	@Override
	public int getNALUnitLen()
	{
		return 0;
	}
}
