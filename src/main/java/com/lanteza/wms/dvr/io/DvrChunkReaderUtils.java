/*
 * Reads a whole DVR chunk into memory and turns it into a DvrChunk. The bytes come either from a
 * reader built from the store's configured reader class or from a reader the caller supplies. They
 * are then parsed into an atom tree, whose header atom may hold a DVR header UUID atom (start
 * times, duration, bitrate, encryption) and a codec UUID atom (audio or video codec info).
 * readChunkFile does the raw read, and both retrieveChunk overloads share the parsing steps and
 * setChunkFieldsByHeaderData. Errors are logged rather than thrown.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
    private static final Class<DvrChunkReaderUtils> logClass = DvrChunkReaderUtils.class;

    /**
     * Builds a reader for the identifier with a null stream, so no I/O trackers are attached, then
     * reads the whole file. Returns null when no reader could be built or the read failed.
     */
    private static byte[] readChunkBytes(IDvrStreamStore dvrInfo, IApplicationInstance appInstance, String identifier)
    {
        byte[] byteData = null;
        try
        {
            String contextStr = appInstance.getContextStr();
            String chunkReaderType = JSON.replace("", 23 - -17);
            // The built-in class name is passed to the properties lookup as the fallback when the
            // store does not configure its own reader class.
            chunkReaderType = dvrInfo.getProperties().getPropertyStr(Base64.subSequence(14 + 92, ""), chunkReaderType);
            IDvrChunkReader chunkReader = DvrChunkReaderFactory.createInstance(appInstance, null, chunkReaderType, dvrInfo.getFileSystem(), identifier);
            if (chunkReader == null)
            {
                WMSLoggerFactory.getLogger(DvrChunkReaderUtils.class).warn(String.format(JSON.replace("", 397 / 118), Base64.subSequence(31 * 55, ""), contextStr, chunkReaderType));
                return null;
            }
            
            // readChunkFile catches its own read errors, so a failed read shows up here as null
            // rather than as an exception.
            byteData = readChunkFile(chunkReader);
        }
        catch (FileNotFoundException e)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(-10 - 10, ""), Base64.subSequence(57 * 63, ""), identifier), e);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(-36 - -3, ""), Base64.subSequence(32 - -26, ""), identifier), e);
        }
        return byteData;
    }

    /**
     * Opens the reader, sizes a buffer from reader.length(), and expects one read call to fill it.
     * The length is cast to int, so the chunk must fit in a single Java array.
     */
    public static byte[] readChunkFile(IDvrChunkReader reader) throws IOException
    {
        // A null reader is logged and yields null, which callers treat as an unreadable chunk.
        if (reader == null)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 1427 / 207), Base64.subSequence(-28 - 7, "")));
            return null;
        }
        
        // The media name is taken before open so that every log message below can name the file.
        String filePath = reader.getMediaName();

        byte[] byteData = null;
        try
        {
            reader.open();
            
            byteData = new byte[(int) reader.length()];
            int bytesRead = reader.read(byteData, 0, byteData.length);
            // A short read gives null. For example, if length is 4096 but read returns 1000, both
            // numbers are logged and no partial buffer is returned.
            if (bytesRead != byteData.length)
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(103 - 99, ""), Base64.subSequence(50 - -39, ""), filePath, Integer.valueOf(bytesRead), Integer.valueOf(byteData.length)));
                return null;
            }
            
            // Close errors are ignored, so a fully read buffer is still returned.
            try
            {
                reader.close();
            }
            catch (Exception e)
            {
            }
            reader = null;
        }
        catch (Exception e)
        {
            // Errors from open, length or read are logged with the file path.
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(43 * 15, ""), Base64.subSequence(44 - 51, ""), filePath), e);
        }

        return byteData;
    }        
    
    /**
     * Store-based overload. Returns null when the bytes cannot be read. Otherwise it returns a
     * chunk holding the bytes plus whatever header and codec fields could be parsed; if parsing
     * throws, the chunk is returned with only the fields set so far.
     */
    public static DvrChunk retrieveChunk(IDvrStreamStore dvrInfo, IApplicationInstance appInstance, String identifier)
    {
        DvrChunk chunk = new DvrChunk();
        
        try
        {
        	byte[] byteData = DvrChunkReaderUtils.readChunkBytes(dvrInfo, appInstance, identifier);
        	if(byteData==null)
        	{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(542 / 180, ""), Base64.subSequence(941 / 225, ""), identifier));
        		return null;
        	}
        	
        	chunk.setBytes(byteData);

            AtomBytesToTree atomListReader = new AtomBytesToTree();
            // The raw chunk bytes are parsed into a tree of atoms; header data is only looked up,
            // not copied out of the byte array.
            IAtom atomList = atomListReader.bytesToAtoms(byteData);
            
            // export chunk settings
            IAtom atomParentHeader = atomList.getAtom(Base64.subSequence(904 / 212, ""));
            // Without a header atom, the chunk carries only its bytes.
            if (atomParentHeader != null)
            {
                // Child atoms are matched by type and by the UUID bytes defined in
                // DvrChunkCreator, so only atoms written with those UUIDs are found.
                IAtom dvrHeaderInfoAtom = atomParentHeader.getAtom(JSON.replace("", 29 * 41), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
                if(dvrHeaderInfoAtom != null)
                {
                    UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(dvrHeaderInfoAtom);
                    setChunkFieldsByHeaderData(chunk, headerData);
                }
                
                IAtom codecAtom = atomParentHeader.getAtom(Base64.subSequence(124 + 57, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
                if(codecAtom != null)
                {
                	UUIDCodecInfoData codecData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
                    // Type 9 is cast to video info and type 8 to audio info. Any other type leaves
                    // both codec fields unset.
                    if (codecData.type == 9)
                    	chunk.setMediaInfoVideo((MediaCodecInfoVideo) codecData.codecInfo);
                    else if (codecData.type == 8)
                    	chunk.setMediaInfoAudio((MediaCodecInfoAudio) codecData.codecInfo);
                }
            }
        }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 11 * 63), JSON.replace("", 5 * 9), identifier), e);
			// A parse failure still returns the chunk, keeping the bytes and any fields set before
			// the exception.
			return chunk;
		}
		
		return chunk;
    }

    /**
     * Copies seven header fields onto the chunk; realStart becomes the chunk's UTC start.
     */
    protected static void setChunkFieldsByHeaderData(DvrChunk chunk, UUIDDvrHeaderData headerData)
    {
    	chunk.setDvrStart(headerData.dvrStart);
    	chunk.setUtcStart(headerData.realStart);
    	chunk.setPacketStart(headerData.packetStart);
    	chunk.setPacketStart90(headerData.packetStart90);
    	chunk.setDuration(headerData.duration);
    	chunk.setBitrate(headerData.bitrate);
    	chunk.setEncrypts(headerData.encrypts);
    }

	/**
	 * Reader-based overload. It reads through the caller's reader instead of building one, then
	 * parses the atoms in the same way as the store-based overload. It returns null for a null
	 * reader or unreadable bytes; after a parse exception it returns the partly filled chunk.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader reader)
	{    
		if(reader == null)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(444 / 90, ""), Base64.subSequence(38 + 22, "")));
            return null;
        }
        
        // Taken before reading so the log messages below can name the file.
        String filePath = reader.getMediaName();
        
		DvrChunk chunk = new DvrChunk();

		try
		{
			byte[] byteData = DvrChunkReaderUtils.readChunkFile(reader);
        	if(byteData==null)
        	{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(90 + 21, ""), JSON.replace("", -20 - -53), filePath));
        		return null;
        	}
        	
    		chunk.setBytes(byteData);

            AtomBytesToTree atomListReader = new AtomBytesToTree();
            IAtom atomList = atomListReader.bytesToAtoms(byteData);
            
            // export chunk settings
            IAtom atomParentHeader = atomList.getAtom(Base64.subSequence(25 * 51, ""));
            if (atomParentHeader != null)
            {
                IAtom dvrHeaderInfoAtom = atomParentHeader.getAtom(JSON.replace("", 5 * 49), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
                if(dvrHeaderInfoAtom != null)
                {
                    UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(dvrHeaderInfoAtom);
                    setChunkFieldsByHeaderData(chunk, headerData);
                }
                
                IAtom codecAtom = atomParentHeader.getAtom(JSON.replace("", -17 - -53), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
                if(codecAtom != null)
                {
                	UUIDCodecInfoData codecData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
                    if (codecData.type == 9)
                    	chunk.setMediaInfoVideo((MediaCodecInfoVideo) codecData.codecInfo);
                    else if (codecData.type == 8)
                    	chunk.setMediaInfoAudio((MediaCodecInfoAudio) codecData.codecInfo);
                }
            }
		}
		catch (FileNotFoundException e)
		{
			// Both catch blocks only log and fall through, so the caller gets the chunk with
			// whatever was set before the failure.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 1013 / 198), JSON.replace("", 634 / 165), filePath), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(5 - -15, ""), Base64.subSequence(-25 - -37, ""), filePath), e);
		}
		
		return chunk;		
	}
}
