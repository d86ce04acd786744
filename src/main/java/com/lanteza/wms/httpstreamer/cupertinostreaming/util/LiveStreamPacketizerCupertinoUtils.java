package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the HLS packetizers: codec and resolution strings of the playlists, chunk file names,
 * durations in seconds, chunk encryption and the stream key file.
 */
public class LiveStreamPacketizerCupertinoUtils
{
	public static final String KEYFILE_EXTENSION = "";
	public static final String KEYFILE_KEY = "";
	public static final String KEYFILE_URL = "";
	public static final String KEYFILE_METHOD = "";

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int formatId)
	{
		return codecInfoVideoToCodecsStr(codecInfoVideo, formatId, false);
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int formatId, boolean forceBaseline)
	{
		if (codecInfoVideo == null)
			return "";
		if (forceBaseline && codecInfoVideo.getCodecId() == 7)
			return codecInfoVideoToCodecsStr(7, 66, codecInfoVideo.getVideoLevel(), formatId);
		return codecInfoVideoToCodecsStr(codecInfoVideo.toCodecsStr(), formatId);
	}

	/**
	 * The codec string of an encode from its FLV codec id, profile and level (H.264 only; others give ""),
	 * as MediaCodecInfoVideo.toCodecsStr writes it.
	 */
	public static String codecInfoVideoToCodecsStr(int codec, int profile, int level, int formatId)
	{
		if (codec != 7)
			return "";
		MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
		codecInfoVideo.setCodecId(codec);
		codecInfoVideo.setVideoProfile(profile);
		codecInfoVideo.setVideoLevel(level);
		return codecInfoVideoToCodecsStr(codecInfoVideo.toCodecsStr(), formatId);
	}

	/**
	 * The codec string as the codec info writes it: what form a format id asks for is not known, so no
	 * id changes it.
	 */
	public static String codecInfoVideoToCodecsStr(String codecStr, int formatId)
	{
		if (codecStr == null)
			return "";
		return codecStr;
	}

	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio)
	{
		return codecInfoAudioToCodecsStr(codecInfoAudio, 0);
	}

	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio, int formatId)
	{
		if (codecInfoAudio == null)
			return "";
		String codecStr = codecInfoAudio.toCodecsStr();
		return codecStr == null ? "" : codecStr;
	}

	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo codecInfoVideo)
	{
		if (codecInfoVideo == null)
			return null;
		int width = codecInfoVideo.getDisplayWidth();
		int height = codecInfoVideo.getDisplayHeight();
		if (width <= 0 || height <= 0)
		{
			width = codecInfoVideo.getVideoWidth();
			height = codecInfoVideo.getVideoHeight();
		}
		if (width <= 0 || height <= 0)
			return null;
		return width + "x" + height;
	}

	/**
	 * The chunk index of a chunk file name: the number after the last '_' and before the extension.
	 */
	public static long chunkFilenameToIndex(String chunkFilename)
	{
		long chunkIndex = -1;
		if (chunkFilename == null)
			return chunkIndex;
		int qpos = chunkFilename.indexOf('?');
		if (qpos >= 0)
			chunkFilename = chunkFilename.substring(0, qpos);
		int startIndex = chunkFilename.lastIndexOf('_');
		int stopIndex = chunkFilename.lastIndexOf('.');
		if (startIndex >= 0 && stopIndex > startIndex)
		{
			try
			{
				chunkIndex = Long.parseLong(chunkFilename.substring(startIndex + 1, stopIndex));
			}
			catch(Exception e)
			{
			}
		}
		return chunkIndex;
	}

	public static String streamModeToFileExtension(int streamMode)
	{
		switch(streamMode)
		{
			case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
				return LiveStreamPacketizerCupertino.STREAMMODE_MP3_FILEEXTENSION;
			case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
				return LiveStreamPacketizerCupertino.STREAMMODE_AAC_FILEEXTENSION;
			case LiveStreamPacketizerCupertino.STREAMMODE_AC3:
				return LiveStreamPacketizerCupertino.STREAMMODE_AC3_FILEEXTENSION;
			default:
				return LiveStreamPacketizerCupertino.STREAMMODE_TS_FILEEXTENSION;
		}
	}

	public static int chunkFilenameToStreamMode(String chunkFilename)
	{
		int qpos = chunkFilename.indexOf('?');
		if (qpos >= 0)
			chunkFilename = chunkFilename.substring(0, qpos);
		int[] modes = {LiveStreamPacketizerCupertino.STREAMMODE_TS, LiveStreamPacketizerCupertino.STREAMMODE_AAC, LiveStreamPacketizerCupertino.STREAMMODE_MP3, LiveStreamPacketizerCupertino.STREAMMODE_AC3};
		for(int mode : modes)
		{
			String ext = streamModeToFileExtension(mode);
			if (ext.length() > 0 && chunkFilename.endsWith(ext))
				return mode;
		}
		return LiveStreamPacketizerCupertino.STREAMMODE_TS;
	}

	public static double millisToSecondsDuration(long duration)
	{
		return Math.round(duration / 1000.0 * 1000.0) / 1000.0;
	}

	public static long millisToSecondsCeilDuration(long duration)
	{
		return (duration + 999) / 1000;
	}

	/**
	 * Encrypts the chunk's blocks as one stream (AES-128 chunk encryption): the last block is finished.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor encryptor)
	{
		if (chunk == null || encryptor == null)
			return;
		List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
		List<LiveStreamingCupertinoBlock> toBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
		int blockCount = blockList.size();
		int size = 0;
		for(int i = 0; i < blockCount; i++)
		{
			LiveStreamingCupertinoBlock block = blockList.get(i);
			byte[] encryptedBytes = encryptor.encryptChunk(block.getBuffer(), block.getOffset(), block.getLen(), i == blockCount - 1);
			if (encryptedBytes != null && encryptedBytes.length > 0)
			{
				toBlockList.add(new LiveStreamingCupertinoBlock(encryptedBytes, 0, encryptedBytes.length));
				size += encryptedBytes.length;
			}
			else if (encryptor instanceof EncryptorAES128Chunk && !((EncryptorAES128Chunk)encryptor).hasCipher())
				chunk.setFillSuccessful(false);
		}
		chunk.setBlockList(toBlockList);
		chunk.setSize(size);
	}

	/**
	 * The AES-128 key of a stream from its key file in the stream key path (key as 32 hex digits, key URL,
	 * method), whose file name and entry names are hidden as the SanJose key file's are.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		File streamKeyFile = new File(appInstance.getStreamKeyPath() + "/" + streamName + KEYFILE_EXTENSION);
		if (!streamKeyFile.exists())
			return null;

		Map<String, String> keyMap = HTTPStreamerUtils.parseEncryptionKeyFile(streamKeyFile);
		String encKeyHex = keyMap.get(KEYFILE_KEY);
		String encUrl = keyMap.get(KEYFILE_URL);
		if (encKeyHex == null || encUrl == null)
			return null;
		if (encKeyHex.length() != CupertinoEncInfo.ENCKEYBYTELENGTH * 2)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertinoUtils.class).warn("LiveStreamPacketizerCupertinoUtils.getEncInfo: key must be 32 hex digits: " + streamKeyFile);
			return null;
		}

		int encMethod = CupertinoEncInfo.METHOD_AES_128;
		String methodStr = keyMap.get(KEYFILE_METHOD);
		if (methodStr != null && methodStr.equalsIgnoreCase(CupertinoEncInfo.encMethodToString(CupertinoEncInfo.METHOD_SAMPLE_AES)))
			encMethod = CupertinoEncInfo.METHOD_SAMPLE_AES;

		return new CupertinoEncInfo(encMethod, encKeyHex, BufferUtils.decodeHexString(encKeyHex), encUrl);
	}
}
