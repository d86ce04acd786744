/*
 * Holds state shared by media codec descriptions: a media type (8 for audio, 9 for video), a codec
 * id and optional codec config bytes. It provides equality, hashing, deep copy and a versioned
 * binary form. Subclasses call serialize, deserialize and getSerializeSize here first and add
 * their own fields after the bytes this class handles.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

abstract public class MediaCodecInfoBase implements IMediaCodecInfo
{
	/**
	 * Set only by deserialize from the first byte read; serialize always writes 2, and deepCopy
	 * does not copy it.
	 */
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;
	
	public MediaCodecInfoBase()
	{
	}
	
	/**
	 * Allocates a new config array, so later changes to one object's bytes don't reach the other;
	 * a null source config leaves this one null.
	 */
	public void deepCopy(MediaCodecInfoBase mediaCodecInfo)
	{
		type = mediaCodecInfo.type;
		codecId = mediaCodecInfo.codecId;
		codecConfig = null;
		if (mediaCodecInfo.codecConfig != null)
		{
			codecConfig = new byte[mediaCodecInfo.codecConfig.length];
			System.arraycopy(mediaCodecInfo.codecConfig, 0, codecConfig, 0, codecConfig.length);
		}
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 17;
		result = prime * result + type;
		result = prime * result + codecId;
		result = prime * result + Arrays.hashCode(codecConfig);
		return result;
	}
	
	/**
	 * Arrays.equals counts two null configs as equal and otherwise compares contents byte by byte.
	 */
	public boolean equals(MediaCodecInfoBase mediaCodecInfo)
	{
		if (mediaCodecInfo == null)
			return false;
		return this.type == mediaCodecInfo.type && 
			   this.codecId == mediaCodecInfo.codecId && 
			   Arrays.equals(this.codecConfig, mediaCodecInfo.codecConfig);
	}

	@Override
	public void setType(int type) 
	{
		this.type = type;
		
	}

	@Override
	public int getType() 
	{
		return type;
	}
	
	@Override
	public boolean isAudio()
	{
		return type == 8;
	}
	
	@Override
	public boolean isVideo()
	{
		return type == 9;
	}

	@Override
	public int getCodecId() 
	{
		return codecId;
	}

	@Override
	public void setCodecId(int codecId) 
	{
		this.codecId = codecId;	
	}

	@Override
	public byte[] getCodecConfig() 
	{
		return codecConfig;
	}

	/**
	 * Stores the caller's array itself, and getCodecConfig hands back that same array.
	 */
	@Override
	public void setCodecConfig(byte[] codecConfig) 
	{	
		this.codecConfig = codecConfig;
	}

	/**
	 * A fixed 12-byte header (version, type, codec id and a 3-byte length) plus the config bytes;
	 * a null config adds nothing.
	 */
	@Override
	public int getSerializeSize()
	{
		int size = 0;
		
		size += 1; //version
		
		size += 4; //type
		size += 4; //codec id

		size += 3; //array size;
		
		if(codecConfig != null)
			size += codecConfig.length;
		
		return size;
	}
	
	/**
	 * Follows the layout counted by getSerializeSize and returns the index after the last byte
	 * written.
	 */
	@Override
	public int serialize(byte[] b, int p)
	{
		// serialization format version
		b[p++] = 2;
		
		BufferUtils.intToByteArray(type, b, p, 4); p += 4;
		BufferUtils.intToByteArray(codecId, b, p, 4); p += 4;
		
		// if codec config exists, write array length, otherwise write 0
		if(codecConfig != null)
		{
			BufferUtils.intToByteArray(codecConfig.length, b, p, 3); p += 3;	
			System.arraycopy(codecConfig, 0, b, p, codecConfig.length); p += codecConfig.length; 
		}
		else
		{
			BufferUtils.intToByteArray(0, b, p, 3); p += 3;
		}
		
		return p;
	}
	
	/**
	 * A zero length reads no bytes and leaves codecConfig as it was before the call.
	 */
	@Override
	public int deserialize(byte[] b, int p, int length)
	{
		version = b[p++];
		
		type = BufferUtils.byteArrayToInt(b, p, 4); p += 4;
		codecId = BufferUtils.byteArrayToInt(b, p, 4); p += 4;
		
		int arraySize = 0; 
		
		arraySize = BufferUtils.byteArrayToInt(b, p, 3); p += 3;
		
		if(arraySize > 0)
		{
			codecConfig = new byte[arraySize];
			System.arraycopy(b, p, codecConfig, 0, arraySize); p += arraySize;
		}
		
		return p;
	}
	
	public String toCodecsStr()
	{
		return Base64.subSequence( 57* 47, "\"6244+3");
	}
}
