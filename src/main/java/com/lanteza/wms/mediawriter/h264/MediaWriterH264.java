/*
 * Records a stream's FLV-style audio, video and data packets into an MP4/QuickTime-style file, one
 * batch per writePackets call. The first batch (isFirst) prepares the output: it either loads an
 * existing file for appending or versions or deletes it, and writes a new file header. Each batch
 * detects codec configuration once, merges the packet lists through FLVUtils and adds each sample
 * to the audio, video or data track held by the shared QTWriterContext. The last batch (isLast)
 * flushes the tracks, writes the MOOV atom, deletes the side temp file and notifies the
 * application instance. Timecode base, duration, track and flag state live in fields, so one
 * instance serves one recording across all of its batches.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * setParent must be called before any batch, because writePacketsInternal uses the stream for the
 * output file, properties and notification without checking it for null.
 */
public class MediaWriterH264 implements IMediaWriter
{
    /**
     * Initial value of recordOnMetaData; the stream properties can replace it on the first batch.
     */
    public static final boolean DEFAULT_RECORDONMETADATA = false;
    /**
     * Initial value of recordData; the stream properties can replace it on the first batch.
     */
    public static final boolean DEFAULT_RECORDDATA = true;
	private IMediaStream stream = null;
	private MediaWriterItem mediaWriterItem = null;
	
	/**
	 * Filled by putMetaData; setExtraMetadata replaces the whole map, so later puts go into the
	 * caller's map.
	 */
	private Map extraMetadata = new HashMap();
	/**
	 * When the first batch finds an existing output that is not appended to, true moves the old
	 * file aside with FileUtils.versionFile instead of deleting it.
	 */
	private boolean versionFile = false;

	/**
	 * Each pending flag is cleared once its codec or track setup runs, so setup happens only once
	 * per writer.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	private boolean dataConfigPending = true;
    /**
     * The audio and video flags force the first sample of each track to timecode 0; the data flag
     * triggers one time-coordinate packet before the first data sample.
     */
    private boolean firstAudioPacket = true;
    private boolean firstVideoPacket = true;
    private boolean firstDataPacket = true;

    /**
     * Audio type comes from the high nibble of the first tag byte, video from the low nibble; -1
     * until a batch has been seen.
     */
    private int audioCodecType = -1;
	private int videoCodecType = -1;
	
	/**
	 * Number of leading FLV tag-body bytes stripped before a sample goes to its track: 1 by
	 * default, 2 for AAC (codec byte and AAC packet type), 5 for H.264/H.265 (codec byte, packet
	 * type and 24-bit composition time).
	 */
	private int videoHeaderSize = 1;
	private int audioHeaderSize = 1;
	private int unusedInt = 1;
	
	/**
	 * Holds the output path, tracks and temp output across batches; tracks are fetched from it
	 * lazily below.
	 */
	private QTWriterContext qtContext = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * Passed to FLVUtils.interleavePackets on every batch, so whatever it records carries over
	 * from one batch to the next.
	 */
	private long[] interleaveState = new long[3];

	/**
	 * Each codec warning is logged once per writer, then suppressed.
	 */
	private boolean warnAudioCodec = true;
	private boolean warnVideoCodec = true;
	/**
	 * With waitForVideoKeyFrame set, video is dropped until the first key frame (keyFrameFound),
	 * and skipPackets holds audio back until then.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipPackets = false;
	private boolean keyFrameFound = false;

	/**
	 * Absolute timecode of the first written packet; every later packet is stored relative to it
	 * once baseTimecodeSet is true.
	 */
	private long startTimecode = 0;
	private boolean baseTimecodeSet = false;
	private double unusedDouble = 0;
	/**
	 * Largest relative timecode written so far, in milliseconds.
	 */
	private long duration = 0;
	private boolean debug = false;
	
	/**
	 * Length of the existing file loaded in append mode; added to cue point timecodes so appended
	 * cue points come after the old content.
	 */
	private long appendDurationMillis = 0;
	private boolean recordData = DEFAULT_RECORDDATA;
    private boolean recordOnMetaData = DEFAULT_RECORDONMETADATA;
    /**
     * Reset on each first batch and cleared after the completion notice, so each recording
     * notifies once.
     */
    protected boolean notifyWriteComplete = true;
	/**
	 * While true, the next batch reads recordData and recordOnMetaData from the stream properties
	 * and then clears it; nothing sets it true again.
	 */
	private boolean propertiesLoaded = true;
	
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		if (debug)
			WMSLoggerFactory.getLogger(null).info(JSON.replace("", -48 - 55)+clientId()+Base64.subSequence(28 + 69, "")+mediaWriterItem);
		this.mediaWriterItem = mediaWriterItem;
	}
	
	/**
	 * The stream supplies the output file, append mode, properties, client id and the application
	 * instance notified on completion.
	 */
	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
		if (debug)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(-50 - 62, "")+clientId()+JSON.replace("", 4 - 37)+stream);
	}
	
	public MediaWriterH264()
	{
		if (debug)
			WMSLoggerFactory.getLogger(null).info(JSON.replace("", 1772 / 254));
	}
	
	/**
	 * Clears every list after writing so the caller can refill them; only otherPackets may be
	 * null, and each timecode list must match its packet list in length.
	 */
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecode, List videoTimecode, List dataTimecode, List otherPackets, boolean isFirst, boolean isLast)
	{
		if (debug)
			WMSLoggerFactory.getLogger(null).info(JSON.replace("", 39 - -36)+clientId()+JSON.replace("", 33 * 29)+isFirst+Base64.subSequence(1219 / 235, "")+isFirst);

		writePacketsInternal(audioPackets, videoPackets, dataPackets, audioTimecode, videoTimecode, dataTimecode, otherPackets, isFirst, isLast);

		audioPackets.clear();
		videoPackets.clear();
		dataPackets.clear();
		audioTimecode.clear();
		videoTimecode.clear();
        dataTimecode.clear();
				
		if (otherPackets != null)
			otherPackets.clear();
	}

	
	/**
	 * Only debug logging uses this; it falls back to a fixed string when there is no stream or
	 * client.
	 */
	private final String clientId()
	{
		String clientId = Base64.subSequence(-10 - -64, "");
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				clientId = client.getClientId()+"";
		}
		return clientId;
	}
	
	public void writePacketsInternal(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTimecode, List<Long> videoTimecode, List<Long>dataTimecode, List otherPackets, boolean isFirst, boolean isLast)
	{
		if (debug)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(53 * 29, "")+clientId()+Base64.subSequence(5 * 45, "")+isFirst+JSON.replace("", 3 + 80)+isFirst+Base64.subSequence(1502 / 222, "")+stream.isAppend());

		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.subSequence(-5 - 43, "")+isFirst+JSON.replace("", 12 + 28)+isLast+Base64.subSequence(1002 / 192, "")+audioPackets.size()+Base64.subSequence(-10 - -15, "")+videoPackets.size()+JSON.replace("", 3 * 39)+dataPackets.size());
		
		File outFile = stream.getStreamFileForWrite();
		// The temp file sits beside the output with a suffix added to the same absolute path.
		File tmpFile = new File(outFile.getAbsolutePath()+JSON.replace("", 238 / 71));
		
		if(propertiesLoaded)
		{
	        IMediaStream mediaStream = stream;
	        if (mediaStream!=null)
	        {
				WMSProperties props = mediaStream.getProperties();
	        	// The current field value is the default, so setter calls made before the first
	        	// batch apply only when the property is absent.
	        	recordData = props.getPropertyBoolean(Base64.subSequence(27 * 33, ""), recordData);
	        	recordOnMetaData = props.getPropertyBoolean(JSON.replace("", 106 + 4), recordOnMetaData);
	        }
	        propertiesLoaded = false;
		}

		// appendMode can only become true on a first batch; later batches leave it false, and the
		// header check below needs isFirst as well.
		boolean appendMode = false;
		if (isFirst)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.subSequence(50 - 19, "")+outFile.getAbsolutePath()+JSON.replace("", 33 - 20)+tmpFile.getAbsolutePath());
			
			// Local copy so a failed append load can force versioning without changing the
			// versionFile setting.
			boolean versionOriginal = versionFile;
			appendMode = stream.isAppend();

            notifyWriteComplete = true;

            qtContext.setOutPath(outFile.getAbsolutePath());

			// if tmp file exists delete it
			if (tmpFile.exists())
			{
				if (debug)
					WMSLoggerFactory.getLogger(null).info(JSON.replace("", 93 - 84)+clientId()+JSON.replace("", 722 / 131));
				
				// A stale temp file is removed so the seek to its length below starts a fresh file
				// at position 0.
				try {tmpFile.delete();}catch(Exception e){}
			}
			
			// if output exists
			if (outFile.exists())
			{
				if (appendMode)
				{
					// try to load file to be appended
					RandomAccessFile raf = null;
					RandomAccessFile tmpOut = null;
					
					try{raf = new WowzaRandomAccessFile(outFile, Base64.subSequence(79 + 33, ""));}catch(Exception e){}
					if (raf != null)
					{
						try{tmpOut = new WowzaRandomAccessFile(tmpFile, Base64.subSequence(45 * 57, ""));}catch(Exception e){}
						if (tmpOut != null)
						{
							// loadForAppend reads the existing file into qtContext using the temp
							// file; on failure the writer starts a new file and keeps the old one
							// by versioning it.
							if (!QTWriterUtils.loadForAppend(raf, tmpOut, qtContext))
							{
								appendMode = false; 
								versionOriginal = true; // move the original
							}
							// Read whenever the temp file opened, whether or not the load
							// succeeded.
							appendDurationMillis = qtContext.getAppendDurationMillis();
						}
					}
					
					// Both handles are closed here and reopened in the write step below.
					if (tmpOut != null)
						try {tmpOut.close();}catch(Exception e){} tmpOut=null;
					if (raf != null)
						try {raf.close();}catch(Exception e){} raf=null;
				}
				
				// Example: append requested but the load fails, so appendMode is false and
				// versionOriginal true, and the old file is versioned rather than deleted.
				if (!appendMode)
				{
					if (versionOriginal)
					{
						FileUtils.versionFile(outFile);
					}
					else
					{
						try {outFile.delete();}catch(Exception e){}
					}
				}
			}
			else
			{
				appendMode = false;
			}
		}
				
		if (audioConfigPending && audioPackets.size() > 0)
		{
			AMFPacket codecConfigPacket = null;
			
			// check for audio config
			ByteBuffer pktbuf;
			int byte0,byte1;
			// Scans the whole batch for an AAC sequence header (codec 10, AAC packet type 0),
			// wraps it as an audio AMFPacket at time 0 for the extractor, and leaves it null if
			// none is found.
			for(int i=0,len=audioPackets.size();i<len;i++)
			{
				pktbuf = audioPackets.get(i);
				if (pktbuf.limit() < 2)
					continue;
				byte0 = pktbuf.get(0);
				byte1 = pktbuf.get(1) & 0xff;
				// AAC sequence header
				if(FLVUtils.getAudioCodec(byte0) == 10 && byte1==0)
				{
					codecConfigPacket = new AMFPacket();
					codecConfigPacket.setType(8);
					codecConfigPacket.setTimecode(0);
					codecConfigPacket.setAbsTimecode(0);
					codecConfigPacket.setDataBuffer(pktbuf);
					break;
				}
			}
			
			// The codec is taken from the first packet of the batch. Example: first byte 0xAF
			// gives (0xAF & 0xF0) >> 4 = 10, so the writer treats it as AAC and strips 2 header
			// bytes.
			long timecode = audioTimecode.get(0);
			ByteBuffer audiobuf = audioPackets.get(0);
			int audioBufLen = audiobuf.limit();
			// An empty first packet leaves the config pending, so the next batch tries again.
			if (audioBufLen > 0)
			{
				audioCodecType = (((byte)audiobuf.get(0) )&0xf0) >> 4;
				String codecName = MediaUtils.audioCodecTypeToString(audioCodecType);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.subSequence(55 * 41, "")+timecode+JSON.replace("", 881 / 227)+Integer.toHexString(audioCodecType)+Base64.subSequence(102 + 102, "")+codecName+Base64.subSequence(114 - 41, "")+audioHeaderSize);
				// AAC
				if (audioCodecType == 10)
				{
					audioHeaderSize = 2;
					if (audioTrack == null)
						audioTrack = qtContext.getAudioTrack();
					QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, timecode, codecConfigPacket);
				}
				// MP3
				else if (audioCodecType == 2)
				{
					// array() needs a heap buffer with an accessible backing array; other buffers
					// make it throw.
					byte[] audioData = audioPackets.get(0).array();
					if (audioTrack == null)
						audioTrack = qtContext.getAudioTrack();
					QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(audioData, audioTrack);
				}
				// Speex
				else if (audioCodecType == 11)
				{
					byte[] audioData = audioPackets.get(0).array();
					if (audioTrack == null)
						audioTrack = qtContext.getAudioTrack();
					QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(audioData, audioTrack);
				}
				else if (warnAudioCodec)
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.replace("", -1 + 8)+codecName);
					warnAudioCodec = false;
				}
				
				audioConfigPending = false;
			}
		}

		if (videoConfigPending && videoPackets.size() > 0)
		{
			AMFPacket codecConfigPacket = null;
			
			// check for video config
			ByteBuffer pktbuf;
			int byte0,byte1,vidCodec;
			
			// Same scan as for audio, looking for an H.264 (7) or H.265 (12) sequence header,
			// which has packet type 0.
			for(int i=0,len=videoPackets.size();i<len;i++)
			{
				pktbuf = videoPackets.get(i);
				if (pktbuf.limit() < 2)
					continue;
				byte0 = pktbuf.get(0);
				byte1 = pktbuf.get(1) & 0xff;
				vidCodec = FLVUtils.getVideoCodec(byte0);
				// H.264 or H.265 sequence header
				if((vidCodec == 7 || vidCodec == 12) && byte1==0)
				{
					codecConfigPacket = new AMFPacket();
					codecConfigPacket.setType(9);
					codecConfigPacket.setTimecode(0);
					codecConfigPacket.setAbsTimecode(0);
					codecConfigPacket.setDataBuffer(pktbuf);
					break;
				}
			}

			
			long timecode = videoTimecode.get(0);
			ByteBuffer videobuf = videoPackets.get(0);
			int videoBufLen = videobuf.limit();
			if (videoBufLen > 0)
			{
				// Example: first byte 0x17 gives 7 (H.264); 0x1C gives 12 (H.265).
				videoCodecType = videoCodecType = (videobuf.get(0)) & 0xf;
				String codecName = MediaUtils.videoCodecTypeToString(videoCodecType);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.replace("", 854 / 206)+timecode+JSON.replace("", 92 - 10)+Integer.toHexString(videoCodecType)+Base64.subSequence(60 + 111, "")+codecName+Base64.subSequence(9 + 4, "")+videoHeaderSize);
				// H.264
				if (videoCodecType == 7)
				{
					videoHeaderSize = 5;
					if (videoTrack == null)
						videoTrack = qtContext.getVideoTrack();
					QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, timecode, codecConfigPacket);
				}
				// H.265
				else if (videoCodecType == 12)
				{
					videoHeaderSize = 5;
					if (videoTrack == null)
						videoTrack = qtContext.getVideoTrack();
					QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, videoTrack, timecode, codecConfigPacket);
				}
				else if (warnVideoCodec)
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.subSequence(382 / 98, "")+codecName);
					warnVideoCodec = false;
				}

				videoConfigPending = false;
			}
		}
        
        if (dataConfigPending && dataPackets.size() > 0)
        {
            // If the context returns no data track, the flag stays set and the setup is retried on
            // the next batch.
            if (dataTrack == null)
                dataTrack = qtContext.getDataTrack();
            
            if (dataTrack != null)
            {
                QTWriterTrackCodecConfigData dataConfig = new QTWriterTrackCodecConfigData();
                dataConfig.addDataType(Base64.subSequence(-53 - -38, ""));
                dataConfig.addDataType(Base64.subSequence(12 + 33, ""));
                dataTrack.addCodecConfig(dataConfig, true);
                dataTrack.setSampleType(3);
                // A timescale of 1000 makes data track units equal milliseconds.
                dataTrack.setTimescale(1000);
                dataConfigPending = false;
            }
        }

		if (isFirst)
		{
			// Audio hold-back is decided only on the first batch; the video key-frame check below
			// applies to every packet.
			if (waitForVideoKeyFrame)
			{
				// hold back audio until the first video key frame when more than two video packets are queued
				skipPackets = videoPackets.size() > 2;
			}
		}
		
		RandomAccessFile raf = null;
		RandomAccessFile tmpOut = null;
		
		try
		{
			// Both files are positioned at their end, so each batch adds after the previous
			// batch's bytes.
			raf = new WowzaRandomAccessFile(outFile, JSON.replace("", 1153 / 188));
			raf.seek(raf.length());
			
			tmpOut = new WowzaRandomAccessFile(tmpFile, JSON.replace("", 3 - -21));
			tmpOut.seek(tmpOut.length());
			qtContext.setTmpOut(tmpOut);
			
			// Appended files already have a header, and later batches must not write another one.
			if (isFirst && !appendMode)
			{
				QTWriterUtils.writeNewFileHeader(raf, qtContext);
			}
			
			// use FLVUtils to interleave packets
	        List <AMFPacket> arrList = (List<AMFPacket>) (List) FLVUtils.interleavePackets(audioPackets, videoPackets, dataPackets, audioTimecode, videoTimecode, dataTimecode, otherPackets, interleaveState);
	        for(int i=0,len=arrList.size();i<len;i++)
	        {
	            AMFPacket pkt = (AMFPacket) arrList.get(i);
	            // Example: with startTimecode 4000, a packet at absolute 5000 becomes 1000;
	            // results below zero become 0. Before the base is set, startTimecode is 0, so the
	            // first written packet sets the base to its own absolute time.
	            long timecode = pkt.getAbsTimecode() - startTimecode;
				if (timecode < 0)
					timecode = 0;
	
				int packetType = pkt.getType();
				
				// 18: AMF0 data, 15: AMF3 data
				if (!recordData && (packetType == 18 || packetType == 15))
				    continue;
				
	            // onMetaData packets are dropped unless recordOnMetaData is set; other data
	            // packets still pass.
	            if (recordOnMetaData == false && (packetType == 18 || packetType == 15))
	            {
	            	if (FLVUtils.isOnMetadataPacket(pkt))
	            		continue;
	            }
	            
	            byte[] pktbuf = pkt.getData();
	            int pktlen = pkt.getSize();
	            // Empty packets carry nothing to store and are dropped.
	            if (pktlen <= 0)
	                continue;
	            
	            int firstByte = pkt.getFirstByte();
	            
		        // data packet
		        if(packetType == 18 || packetType == 15 )
		        {
		            // The base is set by whichever kind of packet is written first: data, audio or
		            // video.
		            if(!baseTimecodeSet)
		            {
		                startTimecode = timecode;
		                timecode = 0;
		                baseTimecodeSet = true;
		            }
		            
				    if (firstDataPacket)
					{
				    	// Written once at time 0, ahead of the first data sample.
				    	byte[] timeCoordInfoData = dataTrack.getOnTimeCoordInfoPacket(0);
				    	if (timeCoordInfoData != null)
				    		dataTrack.addPacket(raf, timeCoordInfoData, 0, timeCoordInfoData.length, false, dataTrack.millisToTimecode(0));
						firstDataPacket = false;
					}
                    
                    //update the data packet timestamp (if necessary)
                    AMFPacket dPkt = FLVUtils.updateOnCuePointTimecode(pkt, timecode+appendDurationMillis);
                    
                    // When the update returns null, the original bytes are written unchanged.
                    if (dPkt!=null)
                    {
                        pktbuf = dPkt.getData();
                        pktlen = dPkt.getSize();
                    }
                    
                    // Data samples are stored whole from offset 0 and are never marked as sync
                    // samples.
                    dataTrack.addPacket(raf, pktbuf, 0, pktlen, false, dataTrack.millisToTimecode(timecode) );
                    if(timecode > duration)
                        duration = timecode;
                    
                    continue;
                }
                
	            // audio packet
	            if (packetType == 8)
	            {
	                // FLV audio codecs compatible with MP4 are AAC (10), MP3 (2), and SPEEX (11)
	                int audioCodecId = FLVUtils.getAudioCodec(firstByte);
                    // Only AAC packets of type 1 (raw frames) are kept; MP3 and Speex packets
                    // pass, including those shorter than 2 bytes.
                    if(audioCodecId == 10 || audioCodecId == 2 || audioCodecId == 11)
                    {
                        if (pktlen >= 2)
                        {
                            int byte1 = pkt.getSecondByte();
                            if(audioCodecId == 10 && byte1 != 1)
                                continue;//skip AAC codec headers
                        }
                    }
                    else
                    {
                        if(warnAudioCodec)
                        {
                            String codecName = MediaUtils.audioCodecTypeToString(audioCodecId);
                            WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.replace("", 60 - 45)+codecName);
                            warnAudioCodec = false;
                        }
                        continue; // skip this packet
	                }
	                
	                // Audio is dropped, not queued, until a video key frame clears skipPackets.
	                if (skipPackets)
					    continue;

					if (!baseTimecodeSet)
					{
						startTimecode = timecode;
						timecode = 0;
						baseTimecodeSet = true;
					}
					
					// Example: video at absolute 1000 sets the base, then audio at 1040 would be
					// 40 but is forced to 0 as the first audio sample.
					if (firstAudioPacket)
					{
						timecode = 0;
						firstAudioPacket = false;
					}
					
				    // Example: a 100-byte AAC tag stores 98 bytes starting at offset 2. The header
				    // size comes from the codec detected in the config step.
				    audioTrack.addPacket(raf, pktbuf, audioHeaderSize, pktlen-audioHeaderSize, false, audioTrack.millisToTimecode(timecode));
				    if (timecode > duration)
				    	duration = timecode;

				    continue;
				}
	                
	            // video packet
				else if (packetType == 9)
				{
	                int videoCodecId = FLVUtils.getVideoCodec(firstByte);
                    if(videoCodecId != 7 && videoCodecId != 12)
                    {
                        if(warnVideoCodec)
                        {
                            String codecName = MediaUtils.videoCodecTypeToString(videoCodecId);
                            WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.replace("", 21 * 27)+codecName);
                            warnVideoCodec = false;
                        }
                        continue; // skip this packet
                    }
	                
                    if (pktlen >= 2)
                    {
                        int byte1 = pkt.getSecondByte();
                        
                        // skip short info frames and codec config packets
                        if((pktlen == 2 && (firstByte & 0x50) == 0x50 && (byte1 ==0 || byte1 == 1)) || FLVUtils.isVideoCodecConfig(firstByte, byte1))
                            continue;
                    }
				    
				    // FLV frame type 1 marks a key frame, which becomes a sync sample in the
				    // track.
				    boolean videoKeyFrame = (FLVUtils.getFrameType(firstByte)==1);
				    
					// check if we should skip the packet
					if (waitForVideoKeyFrame && !keyFrameFound)
					{
					    if (!videoKeyFrame)
					        continue; // not yet a key frame
					    // The first key frame also releases the audio held by skipPackets.
					    keyFrameFound = true;
					    skipPackets = false;
					}
					
					if (!baseTimecodeSet)
					{
						startTimecode = timecode;
						timecode = 0;
						baseTimecodeSet = true;
					}
					
					if (firstVideoPacket)
					{
						timecode = 0;
						firstVideoPacket = false;
					}
                    
                    long videoTimeOffset = 0;
                    
                    if ((videoCodecId == 7 || videoCodecId == 12) && pktlen > 5)
                    {
                        // composition time offset
                        videoTimeOffset = FLVUtils.getVideoTimecodeOffset(pktbuf);
                        if (videoTimeOffset != 0)
                        {
                            // Converting both end points and subtracting keeps the offset
                            // consistent with the track's rounding: for timecode 1000 and offset
                            // 66 it is millisToTimecode(1066) - millisToTimecode(1000).
                            videoTimeOffset = videoTrack.millisToTimecode(timecode+videoTimeOffset) - videoTrack.millisToTimecode(timecode);
                        }
                    }
                    
				    videoTrack.addPacket(raf, pktbuf, videoHeaderSize, pktlen-videoHeaderSize, videoKeyFrame, videoTrack.millisToTimecode(timecode),videoTimeOffset);
				    if (timecode > duration)
				    	duration = timecode;
				}
	        }
	        if (isLast)
	        {
				// flush the audio/video packets -- updates tmp file
				QTWriterUtils.flush(raf, tmpOut, qtContext);
				
				QTWriterUtils.writeMOOVAtom(raf, qtContext);
	        }
		}
		catch(Exception e)
		{
			// Failures are logged rather than rethrown; the files are still closed below, and a
			// last batch still deletes the temp file and sends its notice.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(JSON.replace("", 418 / 61)+outFile.getPath()+"", e);
		}
		
		if (raf != null)
			try {raf.close();}catch(Exception e){} raf=null;
		if (tmpOut != null)
			try {tmpOut.close();}catch(Exception e){} tmpOut=null;		

		if (isLast)
		{
			try
			{
				if (tmpFile.exists())
					tmpFile.delete();
			}
			catch(Exception e){}
			
			// notifyWriteComplete limits the notice to one per recording, even if isLast arrives
			// more than once.
			if (this.stream != null && notifyWriteComplete)
			{
				this.stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, outFile);
				notifyWriteComplete = false;
			}
		}
	}

	
	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		if (debug)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(8 - 27, "")+clientId()+"");
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		if (debug)
			WMSLoggerFactory.getLogger(null).info(JSON.replace("", 15 - 20)+clientId()+Base64.subSequence(23 * 43, "")+versionFile);
		this.versionFile = versionFile;
	}
	
	/**
	 * Replaces any earlier value under the same key, in whichever map setExtraMetadata last
	 * provided.
	 */
	public void putMetaData(String key, AMFData amfMetaData)
	{
		extraMetadata.put(key, amfMetaData);
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	/**
	 * The audio hold-back is read only on a first batch, so set this before recording starts; the
	 * video key-frame gate reads it on every packet.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Relative milliseconds of the latest sample start; it excludes appendDurationMillis and the
	 * last sample's own length.
	 */
	public long getDuration()
	{
		return duration;
	}
	
	public boolean isRecordData()
	{
		return recordData;
	}

	/**
	 * Set before the first batch, the value can be replaced by the stream property when that
	 * property is present; set later, it sticks.
	 */
	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}
	
	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
}
