/*
 * Reads a WAV file in two steps that share only the file pointer. readWAVHeader parses the RIFF
 * header and the first subchunk from the current position and leaves the pointer past them.
 * readSamples then reads whole frames from that point, using the header's blockAlign. Exceptions
 * are logged at debug level and not thrown.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils 
{
	
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile wavFile)
	{
		WAVHeaderInfo wavHeaderInfo = new WAVHeaderInfo();
		
		try
		{
			byte[] tmpBytes = new byte[0x0008];
			// The chunk id and chunk size are read only to move the pointer; their values are
			// discarded.
			wavFile.readFully(tmpBytes, 0, 0x0004);							// ChunkId.Header
			com.lanteza.util.BufferUtils.byteArrayToString(tmpBytes, 0, 0x0004);	//chunkId
			
			wavFile.readFully(tmpBytes, 0, 0x0004);							// ChunkSize.Size
			com.lanteza.util.BufferUtils.byteArrayToLong(tmpBytes, 0, 0x0004, true);//chunkSize

			wavFile.readFully(tmpBytes, 0, 0x0004);							// Format.Size
			wavHeaderInfo.riffType = com.lanteza.util.BufferUtils.byteArrayToString(tmpBytes, 0, 0x0004);
				
			long fpos = wavFile.getFilePointer();							// start of the first subchunk
			wavFile.readFully(tmpBytes, 0, 0x0004);						
			String subChunkId = com.lanteza.util.BufferUtils.byteArrayToString(tmpBytes, 0, 0x0004);
			if (subChunkId.equals(com.lanteza.util.JSON.replace("", 0x004a))) 
			{
				wavFile.readFully(tmpBytes, 0, 0x0004);
				long subChunkSize = com.lanteza.util.BufferUtils.byteArrayToLong(tmpBytes, 0, 0x0004, true);
				
				// fpos now marks the start of the body, so the seek below skips the whole body by
				// its declared size plus 8 more bytes. With the usual body at 20 and size 16, the
				// pointer lands at 20 + 16 + 8 = 44.
				fpos = wavFile.getFilePointer();
				
				wavFile.readFully(tmpBytes, 0, 0x0002);
				wavHeaderInfo.compressionCode = com.lanteza.util.BufferUtils.byteArrayToInt(tmpBytes, 0, 0x0002, true); 

				wavFile.readFully(tmpBytes, 0, 0x0002);	 						
				wavHeaderInfo.channelCount = com.lanteza.util.BufferUtils.byteArrayToInt(tmpBytes, 0, 0x0002, true);

				wavFile.readFully(tmpBytes, 0, 0x0004);
				wavHeaderInfo.sampleRate = com.lanteza.util.BufferUtils.byteArrayToLong(tmpBytes, 0, 0x0004, true);
				
				wavFile.readFully(tmpBytes, 0, 0x0004);
				wavHeaderInfo.byteRate = com.lanteza.util.BufferUtils.byteArrayToLong(tmpBytes, 0, 0x0004, true);
				
				wavFile.readFully(tmpBytes, 0, 0x0002);
				wavHeaderInfo.blockAlign = com.lanteza.util.BufferUtils.byteArrayToInt(tmpBytes, 0, 0x0002, true);
				
				wavFile.readFully(tmpBytes, 0, 0x0002);
				wavHeaderInfo.bitsPerSample = com.lanteza.util.BufferUtils.byteArrayToInt(tmpBytes, 0, 0x0002, true);
				
				wavFile.seek(fpos+subChunkSize+0x0008);							// skip the rest of this subchunk and the next subchunk's id and size
				
			} 
			else if (subChunkId.equals(com.lanteza.util.Base64.subSequence(0x03ef, ""))) 
			{
				// Here fpos still marks the subchunk id, so this skips its id and size and leaves
				// every format field at zero.
				wavFile.seek(fpos+0x0008);									// skip the subchunk id and size        
			}
			else
			{
				System.out.println(com.lanteza.util.Base64.subSequence(0x0005, "")+subChunkId);
			}				
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(null).debug(com.lanteza.util.JSON.replace("", 0x0017)+e.toString());
		}
		return wavHeaderInfo;
	}

	
	public static byte[] readSamples(RandomAccessFile wavFile, WAVHeaderInfo chunkInfo, int packetSize) 
	{
		byte[] sampleBytes = null;
		
		try
		{
			// Whole frames are read: blockAlign 4 and packetSize 1024 give 4096 bytes, while a
			// blockAlign of 0 gives 0 and a null result.
			int packetLen = chunkInfo.blockAlign * packetSize;
			
			// Clamps the length to the bytes left, so the last packet may be short; at end of file
			// this is 0 and null is returned.
			if ((wavFile.getFilePointer() + packetLen) > wavFile.length())	// beyond end of file?
				packetLen = (int) (wavFile.length() - wavFile.getFilePointer());			
	
			if (packetLen > 0) 
			{
				sampleBytes = new byte[packetLen];
				wavFile.readFully(sampleBytes);
			} 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(com.lanteza.util.Base64.subSequence(0x0031, "")+e.toString());
		}
		
		return sampleBytes;
	}
	
}
