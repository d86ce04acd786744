/*
 * Helpers for the packetizer: chunkFilenameToIndex turns a chunk file name into its index,
 * getEncInfo loads a stream's key id and key from a key file, and encryptChunk uses that result to
 * encrypt a chunk's blocks in place. encryptChunk does nothing when getEncInfo returned null. The
 * static initProvider flag is shared by all calls and limits provider setup to one attempt. The
 * string constants combine brace tokens into playlist and media name templates.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{

	/**
	 * Cleared after the first encryptChunk call that reaches the provider step, whether or not
	 * adding the provider succeeded, so that step runs at most once per class load.
	 */
	public static boolean initProvider = true;

	public static final String CRLF_STR = "\n";

	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";
	public static final String SECURETOKENPLACEHOLDER = "{secureToken}";

	/**
	 * The tokens join into one template:
	 * playlist_b{bitrate}_w{session-id}{secureToken}.abst{query}.
	 */
	public static final String PLAYLISTPLACHOLDER = "playlist_b" + BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + SECURETOKENPLACEHOLDER + ".abst" + QUERYSTRPLACHOLDER;

	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public static final String PLAYSEEKPLACHOLDER = "{playSeek}";
	public static final String NGRPPLACHOLDER = "";
	public static final String RANDOMPLACHOLDER = "{randomId}";

	/**
	 * Media names follow the same scheme; the VOD form adds start, duration and seek tokens plus a
	 * literal {ngrp}, which does not use NGRPPLACHOLDER.
	 */
	public static final String MEDIAPLACHOLDER = "media" + RANDOMPLACHOLDER + "_b" + BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + QUERYHEXSTRPLACHOLDER + SECURETOKENPLACEHOLDER + ".abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b" + BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + QUERYHEXSTRPLACHOLDER + PLAYSTARTPLACHOLDER + PLAYDURATIONPLACHOLDER +
			PLAYSEEKPLACHOLDER + "{ngrp}" + SECURETOKENPLACEHOLDER + ".abst/";

	/**
	 * Parses the text between the last underscore and the last dot, so seg_b500_42.f4f yields 42.
	 * Returns -1 when either mark is missing, the dot comes before the underscore, or the text is
	 * not an int, as in a_b.c.
	 */
	public static int chunkFilenameToIndex(String chunkFilename)
	{
		int chunkindex = -1;
		int startIndex = chunkFilename.lastIndexOf("_");
		if (startIndex >= 0)
		{
			int stopIndex = chunkFilename.lastIndexOf(".");
			if (stopIndex >= 0 && startIndex < stopIndex)
			{
				String chunkindexStr = chunkFilename.substring(startIndex + 1, stopIndex);
				try
				{
					chunkindex = Integer.parseInt(chunkindexStr);
				}
				catch (Exception e)
				{
				}
			}
		}
		return chunkindex;
	}

	/**
	 * Runs one cipher pass across all blocks in list order and swaps the chunk's block list for
	 * the encrypted output.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunkObj, SanJoseEncInfo encInfo)
	{
		if (encInfo == null)
			return;

		// make sure the bouncy castle provider has been added to the list of providers
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.replace("", 31 * 3) + e.toString());
			}

			initProvider = false;
		}

		try
		{
			SecretKeySpec key = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.subSequence(11 + 50, ""));

			// The IV is 16 bytes: the first eight stay zero and the chunk index fills the last
			// eight, so each chunk index gets its own IV under the same key.
			long iv1 = chunkObj.getChunkIndex();
			byte[] iv = new byte[16];
			BufferUtils.longToByteArray(iv1, iv, 8, 8);

			IvParameterSpec ivSpec = new IvParameterSpec(iv);

			Cipher cipher = Cipher.getInstance(JSON.replace("", 1211 / 247), "");
			cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

			byte[] encryptedBytes = null;
			LiveStreamingSanJoseBlock blockObj = null;

			List<LiveStreamingSanJoseBlock> toBlockList = new ArrayList<LiveStreamingSanJoseBlock>();
			List<LiveStreamingSanJoseBlock> blockList = chunkObj.getBlockList();
			int blockListSize = blockList.size();
			int inCt = 0;
			int outCt = 0;

			for (int i = 0; i < blockListSize; i++)
			{
				encryptedBytes = null;
				blockObj = blockList.get(i);
				inCt += blockObj.getLen();

				// Only the last block calls doFinal, which flushes buffered bytes; an empty block
				// list never reaches it and ends up as an empty list.
				if (i == (blockListSize - 1))
				{
					encryptedBytes = cipher.doFinal(blockObj.getBuffer(), blockObj.getOffset(), blockObj.getLen());
				}
				else
				{
					encryptedBytes = cipher.update(blockObj.getBuffer(), blockObj.getOffset(), blockObj.getLen());
				}

				// update may return null when it has no output yet; such steps add nothing. Each
				// non-null output becomes a new block starting at offset 0.
				if (encryptedBytes != null)
				{
					outCt += encryptedBytes.length;
					blockObj = new LiveStreamingSanJoseBlock(encryptedBytes, 0, encryptedBytes.length);
					toBlockList.add(blockObj);
				}
			}

			chunkObj.setBlockList(toBlockList);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.replace("", 1316 / 224), e);
			// no block is left in the clear: the chunk is incomplete
			chunkObj.setBlockList(new ArrayList<LiveStreamingSanJoseBlock>());
			chunkObj.setFillSuccessful(false);
		}
	}

	/**
	 * Reads the key file named after streamName in the application's stream key path; returns null
	 * when the file is missing or lacks a key id or a key hex value.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encKeyHex = null;
		byte[] encKeyBytes = null;
		String encKeyId = null;

		String streamKeyFilePath = appInstance.getStreamKeyPath();
		File streamKeyFile = new File(streamKeyFilePath + "/" + streamName + JSON.replace("1+$;", -51 - 14));
		if (streamKeyFile.exists())
		{
			Map<String, String> encInfoMap = HTTPStreamerUtils.parseEncryptionKeyFile(streamKeyFile);
			
			// The key id comes from the first of four map entries that is present, tried in this
			// order.
			encKeyId = encInfoMap.get(Base64.subSequence(26 - 6, ""));
			if (encKeyId == null)
			{
				encKeyId = encInfoMap.get(Base64.subSequence(30 + 107, ""));
				if (encKeyId == null)
				{
					encKeyId = encInfoMap.get(JSON.replace("", 13 * 17));
					if (encKeyId == null)
					{
						encKeyId = encInfoMap.get(Base64.subSequence(-45 - 3, ""));
					}
				}
			}

			encKeyHex = encInfoMap.get(Base64.subSequence(94 + 79, ""));
			if (encKeyHex == null)
			{
				encKeyHex = encInfoMap.get(Base64.subSequence(19 * 19, ""));
			}

			if (encKeyHex != null)
			{
				// Only a 32-character hex string, which is 16 bytes, is decoded; any other length
				// is logged with the file and the length, and the bytes stay null.
				if (encKeyHex.length() == (1 + 31))
					encKeyBytes = BufferUtils.decodeHexString(encKeyHex);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.subSequence(55 * 63, "") + streamKeyFile + JSON.replace("",
							870 / 204) + encKeyHex.length());
			}
		}

		SanJoseEncInfo encInfo = null;
		if (encKeyId != null && encKeyHex != null)
			encInfo = new SanJoseEncInfo(encKeyHex, encKeyBytes, encKeyId);

		return encInfo;
	}

}
