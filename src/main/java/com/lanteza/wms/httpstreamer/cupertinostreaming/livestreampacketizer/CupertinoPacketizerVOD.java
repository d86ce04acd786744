/*
 * Turns one chunk's list of FLV-style audio, video and data packets into HTTP streaming segment
 * bytes, appended block by block to the chunk. fillChunk chooses the output form. For MP3, AAC or
 * codec-1 audio-only renditions, unless packetizeAllStreamsAsTS is set, it writes an ID3 timestamp
 * header and then raw frames batched into 4096-byte blocks. In every other case it builds an MPEG
 * transport stream: PAT and PMT come first, then each packet goes through handleAMFPacket, which
 * groups audio frames into PES packets and wraps each H.264 or H.265 frame on its own. Timecodes
 * are 90 kHz ticks. The timing fields, PID contexts and raw buffer are unsynchronized instance
 * state shared by these calls, so one instance must not fill two chunks at once.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamPIDContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamVideoFrameContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamVideoFrameResult;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamWaitingAudio;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Codec configuration, PID continuity state and the pending audio queue carry over from one
 * fillChunk call to the next. resetTimingState clears the timing fields on every TS chunk, but
 * clears the counters only when asked to.
 */
public class CupertinoPacketizerVOD
{   	
	/**
	 * 900000 ticks of the 90 kHz clock, which is ten seconds. It is added to PTS, DTS and PCR
	 * values when addTSOffset is set.
	 */
	public static final long TC_OFFSET = 90000 * 10;
	/**
	 * Size of each raw block handed to the chunk on the audio-only paths. The append methods emit
	 * a block each time one fills.
	 */
	public static final int MP3BLOCKSIZE = 4096;
	    	
	/**
	 * Default transport stream PIDs. The data PID appears in the PMT only while enableDataEvents
	 * is set.
	 */
	private int videoPid = 0x100;
	private int audioPid = 0x101;
	private int dataPid = 0x102;
	/**
	 * Passed to fillPAT and fillPMT and raised once per PAT/PMT pair. resetTimingState sets it
	 * back to zero.
	 */
	private long packetCount = 0;
	/**
	 * Decoded from the last AAC sequence header seen. AAC frames are dropped until it is set, and
	 * its frame length is rewritten before each ADTS header is built.
	 */
	private AACFrame aacCodecConfig = null;
	
	/**
	 * Timecode of the first frame in the most recently written audio group. A value of -1 means
	 * none yet; computePcr reads it.
	 */
	private long audioTimecode = -1;
	/**
	 * Timecode of the latest video packet, or -1 until one arrives in the current chunk.
	 */
	private long videoTimecode = -1;
	/**
	 * Last PCR returned by computePcr, kept so the PCR never moves backward within a chunk.
	 */
	private long lastPcr = -1;

	/**
	 * Queues audio frames until the group size is reached. It is cleared after each PES is
	 * written.
	 */
	private CupertinoTransportStreamWaitingAudio waitingAudio = new CupertinoTransportStreamWaitingAudio();
		
	
	/// Config Begin
	private boolean sendAudio	= true;
	/**
	 * Audio frames per PES on the TS path. The remainder of the chunk's frame count is added to
	 * the last group.
	 */
	private int audioGroupCount = 3;
	/**
	 * Copied into videoFrameContext before every video frame is prepared.
	 */
	private boolean forceH264BaselineProfile = false;
	/**
	 * Applies only to video PES. Audio and data PES always set sendZeroLengthPES to false.
	 */
	private boolean alwaysSendZeroPacketLen = false;
	private boolean enableDataEvents = true;
	/**
	 * When false, continuity state and packetCount persist across chunks unless fillChunk is
	 * called with isNewStream set.
	 */
	private boolean onChunkStartResetCounter = true;
	/**
	 * When set, audio-only renditions also take the TS path instead of raw output.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = false;
	/// Config End
	
	private byte[] rawBuffer = null;
	private int rawBufferLength = 0;
	
	/**
	 * Keeps the H.264 or H.265 codec config parts and the decoded info between packets. The config
	 * arrives once, and each later call to prepareVideoFrame receives this same context.
	 */
	private CupertinoTransportStreamVideoFrameContext videoFrameContext = new CupertinoTransportStreamVideoFrameContext();

	/**
	 * There is one context per PID, so each PID keeps its own continuity state. The fields set
	 * just before each tsWrap call describe only that PES.
	 */
	private CupertinoTransportStreamPIDContext videoPidContext = new CupertinoTransportStreamPIDContext();
	private CupertinoTransportStreamPIDContext audioPidContext = new CupertinoTransportStreamPIDContext();
	private CupertinoTransportStreamPIDContext dataPidContext = new CupertinoTransportStreamPIDContext();

	
	public CupertinoPacketizerVOD()
	{
	}	
	
	public void init()
	{
	}
	
	/**
	 * Writes two 188-byte TS packets, PAT then PMT, as a single block. The PMT lists the video,
	 * audio and optional data PIDs, with stream types mapped from the codec ids. It flags sample
	 * encryption when the encryptor reports it.
	 */
	private final void writePatPmt(IHTTPStreamerCupertinoIndex info, LiveStreamPacketizerCupertinoChunk chunk, int videoCodec, int audioCodec, ICupertinoEncryptor encryptor)
	{
		byte[] buff = new byte[2*188];
		int pos = 0;
		
		boolean sampleEncryption = false;
		if (encryptor != null)
			sampleEncryption = encryptor.isSampleEncryptor();

		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec);
					
		TransportStreamUtils.fillPAT(buff, pos, packetCount);
		pos += 188;

		TransportStreamUtils.fillPMT(buff, pos, packetCount, false, videoPid, audioPid, enableDataEvents ? dataPid : -1, videoStreamType, audioStreamType, info.getCodecInfoVideo(), info.getCodecInfoAudio(), sampleEncryption);
		pos += 188;
		
		chunk.addBlock(buff, 0, buff.length);
		// A single increment covers both tables written above.
		packetCount++;		
	}
	
	/**
	 * Takes the earlier of the latest audio and video timecodes, or whichever one is set, then
	 * clamps the result. Example: audio 9000 and video 12000 give 9000; if lastPcr was 10000 the
	 * result stays 10000; with neither timecode set it returns 0. It is called only when a video
	 * PES is written.
	 */
	private final long computePcr()
	{
		long pcr = -1;
		if (audioTimecode >= 0 && videoTimecode >= 0)
			pcr = Math.min(audioTimecode, videoTimecode);
		else if (audioTimecode >= 0)
			pcr = audioTimecode;
		else if (videoTimecode >= 0)
			pcr = videoTimecode;
		
		if (lastPcr != -1 && pcr < lastPcr)
			pcr = lastPcr;
				
		if (pcr < 0)
			pcr = 0;
		
		lastPcr = pcr;		
		return pcr;
	}

	/**
	 * Wraps every queued audio fragment in one PES on the audio PID. The PTS is the first queued
	 * frame's timecode and there is no DTS. A PCR is added only when forceWallclock is true, and
	 * every call in this class passes false.
	 */
	private final void writeAudioPes(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTransportStreamWaitingAudio waitingAudio, long streamTimecode, boolean forceWallclock)
	{
		audioPidContext.sendZeroLengthPES = false;
		audioPidContext.pts = waitingAudio.timecode + (addTSOffset ? TC_OFFSET : 0);
		audioPidContext.dts = -1;
		audioPidContext.pcr = forceWallclock ? streamTimecode + (addTSOffset ? TC_OFFSET : 0) : -1L;
		audioPidContext.pid = audioPid;
		audioPidContext.streamId = (byte)0xC0;
		audioPidContext.signalSyncFrame = true;

		byte[] buffer = CupertinoTransportStreamUtils.tsWrap(audioPidContext, waitingAudio.fragments, waitingAudio.size);
		if (buffer != null)
			chunk.addBlock(buffer, 0, buffer.length);			
	}
	
	/**
	 * Routes one packet by type: 18 or 15 become an ID3 PES through the listener, 8 is queued as
	 * audio, and 9 is wrapped as video. Packets under two bytes are skipped because the codec id
	 * and the AAC packet type come from the first two bytes. The method returns 0 on every path.
	 */
	public int handleAMFPacket(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex info, IHTTPStreamerCupertinoIndexItem item, CupertinoStreamingRendition r, LiveStreamPacketizerCupertinoChunk chunk, AMFPacket amfPacket, long streamTimecode, int videoCodec, int audioCodec, int aggrigatedFrames, ICupertinoEncryptor encryptor)
	{
		int ret = 0;
		
		if (amfPacket.getSize() < 2)
			return ret;
			
		int type = amfPacket.getType();
		                          
		int firstByte = amfPacket.getFirstByte();
		int secondByte = amfPacket.getSecondByte();
		
		// data packets (AMF0 / AMF3)
		if ((type == 18 || type == 15) && enableDataEvents)
		{
			// The listener fills this object. Nothing is written when it adds no frames.
			ID3Frames data = new ID3Frames(); 
			appContext.notifyVODListenerOnFillChunkDataPacket(info, item, chunk, r, amfPacket, data);
			if (data.getSize() > 0)
				writeID3Pes(chunk, streamTimecode, data);
		}
		
		// audio
		if (type == 8)
		{
			// With audio disabled, audio packets stop here and never touch waitingAudio.
			if (!sendAudio)
				return ret;
			
			byte[] dataOut = amfPacket.getData();
			int dataOutLen = amfPacket.getSize();
			// Codec 10 is AAC, 2 is MP3, and 1 is the third accepted id; any other id matches
			// neither branch below and is dropped. For AAC, a second byte of 0 is a sequence
			// header and 1 is a raw frame. Any other value is skipped, and so are AAC frames that
			// arrive before a config.
			int audioCodecID = FLVUtils.getAudioCodec(firstByte);
			// AAC packet that is not a raw frame
			if (audioCodecID == 10 && secondByte != 1)
			{
				// AAC sequence header
				if (secondByte == 0)
				{
					// The config bytes start after the two FLV audio header bytes.
					aacCodecConfig = AACUtils.decodeAACCodecConfig(dataOut, 2);
				}

				return ret;
			}
			else if ((audioCodecID == 10 || audioCodecID == 2 || audioCodecID == 1) && (audioCodecID != 10 || aacCodecConfig != null))
			{
			
				// The sample starts past the FLV header: offset 2 for AAC (codec byte plus packet
				// type) and offset 1 for MP3 and codec 1.
				int audioSampleStart = 1;
				if (audioCodecID == 10)
				{
					// set the frame size and build the ADTS header for the frame
					aacCodecConfig.setSize(dataOutLen - 2 + 7);
					// The frame length set above counts the 7-byte ADTS header plus the payload
					// after the two FLV bytes. For example, a 300-byte packet gives a 298-byte
					// payload and a frame length of 305.
					byte[] adts = new byte[7];
					AACUtils.frameToDTSBuffer(aacCodecConfig, adts, 0);
					
					audioSampleStart = 2;
					dataOutLen = dataOutLen - audioSampleStart;
					if (encryptor != null && encryptor.isSampleEncryptor())
					{
						// The encryptor receives the ADTS header length as its last argument. A
						// non-null result replaces the sample entirely and starts at offset 0;
						// null keeps the clear sample.
						byte[] dataOutEnc = encryptor.encryptAudioFrame(audioCodecID, dataOut, audioSampleStart, dataOutLen, adts.length);
						if (dataOutEnc != null)
						{
							dataOut = dataOutEnc;
							dataOutLen = dataOut.length;
							audioSampleStart = 0;
						}
					}					

					
					// The header and sample are queued as two fragments, header first, so tsWrap
					// writes them back to back.
					waitingAudio.fragments.add(new PacketFragment(adts, 0, adts.length));
					waitingAudio.size+=adts.length;
					
					waitingAudio.fragments.add(new PacketFragment(dataOut, audioSampleStart, dataOutLen));
					waitingAudio.size+=dataOutLen;
					
					waitingAudio.codec = audioCodecID;
				}
				else if (audioCodecID == 2 || audioCodecID == 1)
				{
					audioSampleStart = 1;
					dataOutLen = dataOutLen - audioSampleStart;
					if (encryptor != null && encryptor.isSampleEncryptor())
					{
						byte[] dataOutEnc = encryptor.encryptAudioFrame(audioCodecID, dataOut, audioSampleStart, dataOutLen, 0);
						if (dataOutEnc != null)
						{
							dataOut = dataOutEnc;
							dataOutLen = dataOut.length;
							audioSampleStart = 0;
						}
					}					
					
					waitingAudio.fragments.add(new PacketFragment(dataOut, audioSampleStart, dataOutLen));
					waitingAudio.size+=dataOutLen;
					waitingAudio.codec = audioCodecID;
				}
				
				// The first frame's timecode becomes the group's PTS. lastTimecode is kept so a
				// short trailing group can still be flushed at chunk end.
				waitingAudio.count++;
				if (waitingAudio.timecode == -1)
				{
					waitingAudio.timecode = streamTimecode;
				}
				
				waitingAudio.lastTimecode = streamTimecode;
				// Until the group holds aggrigatedFrames frames, the frame simply stays queued.
				if (waitingAudio.count < aggrigatedFrames)
					return ret;
					
				// Setting audioTimecode before the write lets later computePcr calls see this
				// group's start.
				audioTimecode = waitingAudio.timecode;			
				writeAudioPes(chunk, waitingAudio, streamTimecode, false);
				
				waitingAudio.clear();
			}
		}
		
		// video
		if (type == 9)
		{
			// Set for every video packet, before the codec check, so the PCR follows video even
			// when a frame is not wrapped.
			videoTimecode = streamTimecode;
			
			int videoCodecID = FLVUtils.getVideoCodec(firstByte);
			
			byte[] dataOut = amfPacket.getData();
			int dataOutLen = amfPacket.getSize();

			// H.264 or H.265
			if (videoCodecID == 7 || videoCodecID == 12)
			{
				// The config is parsed from offset 5, past the codec byte, the packet type and the
				// 3-byte composition time. The config packet itself still goes to
				// prepareVideoFrame below.
				if (FLVUtils.isVideoCodecConfig(amfPacket))
				{
					switch (videoCodecID)
					{
						case 7:
							videoFrameContext.h264CodecConfigPart = H264Utils.breakApartAVCC(dataOut, 5, dataOutLen-5);				
							videoFrameContext.h26xCodecConfigInfo = H264Utils.decodeAVCC(dataOut, 5, dataOutLen-5);
							break;
					
						case 12:
							videoFrameContext.h265CodecConfigPart = H265Utils.breakApartHVCC(dataOut, 5, dataOutLen-5);			 
							videoFrameContext.h26xCodecConfigInfo = H265Utils.decodeHVCC(dataOut, 5, dataOutLen-5);
							break;
					}
				}
					
				// The FLV composition offset is in milliseconds, and multiplying by 90 converts it
				// to ticks. Example: timecode 180000 with offset 40 gives PTS 183600 and DTS
				// 180000.
				int timecodeOffset = FLVUtils.getVideoTimecodeOffset(dataOut);					
				long pts = timecodeOffset == 0 ? streamTimecode : streamTimecode + (timecodeOffset * 90);
				long dts = streamTimecode;
			
				int keyFrameFlag = FLVUtils.isVideoKeyFrame(amfPacket) ? 1 : 0;
				
				videoFrameContext.forceH264BaselineProfile = forceH264BaselineProfile;
				videoFrameContext.encryptor = encryptor;
				
				CupertinoTransportStreamVideoFrameResult videoFrameResult = CupertinoTransportStreamUtils.prepareVideoFrame(videoFrameContext, amfPacket);
				// Nothing is written when prepareVideoFrame returns null or no fragments.
				if (videoFrameResult != null && videoFrameResult.fragCount > 0)
				{
					videoPidContext.sendZeroLengthPES = alwaysSendZeroPacketLen;
					videoPidContext.pts = pts + (addTSOffset ? TC_OFFSET : 0);
					videoPidContext.dts = dts + (addTSOffset ? TC_OFFSET : 0);
					// computePcr runs here, once per written video PES, and updates lastPcr.
					videoPidContext.pcr = computePcr() + (addTSOffset ? TC_OFFSET : 0);
					videoPidContext.pid = videoPid;
					videoPidContext.streamId = (byte)0xE0;
					// The sync flag follows the FLV key frame bit.
					videoPidContext.signalSyncFrame = keyFrameFlag > 0;

					byte[] buffer = CupertinoTransportStreamUtils.tsWrap(videoPidContext, videoFrameResult.pendingFragments, videoFrameResult.fragSize);
					if (buffer != null)
						chunk.addBlock(buffer, 0, buffer.length);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Runs at the start of every TS chunk so PCR clamping starts fresh. packetCount and PID
	 * continuity are zeroed only for a new stream or when onChunkStartResetCounter is set.
	 */
	private final void resetTimingState(LiveStreamPacketizerCupertinoChunk chunk, boolean isNewStream)
	{
		audioTimecode = -1;
		videoTimecode = -1;
		lastPcr = -1;
		
		if (isNewStream || onChunkStartResetCounter)
		{
			packetCount = 0;
	
			videoPidContext.resetContinuity();
			audioPidContext.resetContinuity();
			dataPidContext.resetContinuity();
		}
		
	}
	
	/**
	 * Writes any audio still queued when the packets run out, which is a group shorter than its
	 * target size, and logs a warning with the queue size. It then writes the end data as an ID3
	 * PES at the last packet's timecode. End data is skipped for key-frame-only renditions, when
	 * data events are off, or when no packet was processed (lastTimecode is -1).
	 */
	private final void flushPendingAudioAndData(LiveStreamPacketizerCupertinoChunk chunk, int videoCodec, int audioCodec, long lastTimecode, ID3Frames endDataPacket, CupertinoStreamingRendition r)
	{
		if (!waitingAudio.isEmpty())
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.subSequence(9 * 17, "") + waitingAudio.size());
			
			audioTimecode = waitingAudio.timecode;
			writeAudioPes(chunk, waitingAudio, waitingAudio.lastTimecode, false);
			waitingAudio.clear();
		}

		if (!r.isKeyFrameOnly())
		{
			if (enableDataEvents)
			{
				if (lastTimecode >= 0 && !endDataPacket.isEmpty())
					writeID3Pes(chunk, lastTimecode, endDataPacket);
			}
		}
		
	}
	
	/**
	 * Counts audio packets that are not codec config, the same test fillChunk uses to advance
	 * currentAudioFrame.
	 */
	private final int countAudioFrames(List<CupertinoPacketHolder> audioVideoPackets)
	{
		int audioFrameCount = 0;
		
		int audioVideoPacketLen = audioVideoPackets.size();
		for(int i=0; i<audioVideoPacketLen; i++)
		{
			AMFPacket amfPacket = audioVideoPackets.get(i).getPacket();
			int type = amfPacket.getType();
			
			if (type == 8 && !FLVUtils.isAudioCodecConfig(amfPacket))
				audioFrameCount++;
		}
		
		return audioFrameCount;
	}

	/**
	 * Fills one chunk from the packet list. With an empty list, the raw paths write only the end
	 * data, if any, and the TS path writes nothing at all.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex info, IHTTPStreamerCupertinoIndexItem item, CupertinoStreamingRendition r, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> audioVideoPackets, int videoCodec, int audioCodec, ID3Frames beginDataPacket, ID3Frames endDataPacket, ICupertinoEncryptor encryptor, boolean isNewStream)
	{
		boolean sampleEncryption = false;
		if (encryptor != null)
			sampleEncryption = encryptor.isSampleEncryptor();

		// MP3 audio only
		if (!packetizeAllStreamsAsTS && audioCodec == 2 && videoCodec == -1)
		{
			startRawBuffer(chunk);
			
			boolean first = true;
			
			int audioVideoPacketLen = audioVideoPackets.size();
			for(int i=0; i<audioVideoPacketLen; i++)
			{
				CupertinoPacketHolder audioVideoPacket = audioVideoPackets.get(i);
				
				if (first)
				{
					if (enableDataEvents)
					{
						if (!beginDataPacket.isEmpty())
						{
							byte[] bdata = beginDataPacket.serialize(true, true, 0);
							chunk.addBlock(bdata, 0, bdata.length);
						}
					}
					
					// Uses the first packet's timecode. Unlike the TS path, TC_OFFSET is added
					// here only when the rendition is audio-only.
					byte[] tagHeader = CupertinoTransportStreamUtils.getAudioID3TagHeader(audioVideoPacket.getTimecode90() + (addTSOffset && r.isAudioOnly() ? TC_OFFSET : 0), info.getAudioCodec(), info.getCodecInfoAudio(), sampleEncryption);
					chunk.addBlock(tagHeader, 0, tagHeader.length);

					first = false;					
				}
					
				
				AMFPacket amfPacket = audioVideoPacket.getPacket();
				writeAudioPacket(appContext, info, item, r, chunk, amfPacket, audioVideoPacket.getTimecode90(), encryptor);
			}
			
			// Emits the partly filled last block. It must run before the end data so the bytes
			// stay in order.
			flushRawBuffer(chunk);

			if (enableDataEvents)
			{
				if (!endDataPacket.isEmpty())
				{
					byte[] bdata = endDataPacket.serialize(true, true, 0);
					chunk.addBlock(bdata, 0, bdata.length);
				}
			}

		}
		// AAC audio only
		else if (!packetizeAllStreamsAsTS && audioCodec == 10 && videoCodec == -1)
		{
			startVideoRawBuffer(chunk);
			
			boolean first = true;
			
			int audioVideoPacketLen = audioVideoPackets.size();
			for(int i=0; i<audioVideoPacketLen; i++)
			{
				CupertinoPacketHolder audioVideoPacket = audioVideoPackets.get(i);
				
				if (first)
				{
					if (enableDataEvents)
					{
						if (!beginDataPacket.isEmpty())
						{
							byte[] bdata = beginDataPacket.serialize(true, true, 0);
							chunk.addBlock(bdata, 0, bdata.length);
						}
					}
					
					byte[] tagHeader = CupertinoTransportStreamUtils.getAudioID3TagHeader(audioVideoPacket.getTimecode90() + (addTSOffset && r.isAudioOnly() ? TC_OFFSET : 0), info.getAudioCodec(), info.getCodecInfoAudio(), sampleEncryption);
					chunk.addBlock(tagHeader, 0, tagHeader.length);

					first = false;					
				}
					
				
				AMFPacket amfPacket = audioVideoPacket.getPacket();
				writeAacAndDataPacket(appContext, info, item, r, chunk, amfPacket, audioVideoPacket.getTimecode90(), encryptor);
			}
			
			flushVideoRawBuffer(chunk);

			if (enableDataEvents)
			{
				if (!endDataPacket.isEmpty())
				{
					byte[] bdata = endDataPacket.serialize(true, true, 0);
					chunk.addBlock(bdata, 0, bdata.length);
				}
			}
		}
		else if (!packetizeAllStreamsAsTS && audioCodec == 1 && videoCodec == -1)
		{
			startAudioRawBuffer(chunk);
			
			boolean first = true;
			
			int audioVideoPacketLen = audioVideoPackets.size();
			for(int i=0; i<audioVideoPacketLen; i++)
			{
				CupertinoPacketHolder audioVideoPacket = audioVideoPackets.get(i);
				
				if (first)
				{
					if (enableDataEvents)
					{
						if (!beginDataPacket.isEmpty())
						{
							byte[] bdata = beginDataPacket.serialize(true, true, 0);
							chunk.addBlock(bdata, 0, bdata.length);
						}
					}
					
					byte[] tagHeader = CupertinoTransportStreamUtils.getAudioID3TagHeader(audioVideoPacket.getTimecode90() + (addTSOffset && r.isAudioOnly() ? TC_OFFSET : 0), info.getAudioCodec(), info.getCodecInfoAudio(), sampleEncryption);
					chunk.addBlock(tagHeader, 0, tagHeader.length);

					first = false;					
				}
					
				
				AMFPacket amfPacket = audioVideoPacket.getPacket();
				writeEncryptedAudioPacket(appContext, info, item, r, chunk, amfPacket, audioVideoPacket.getTimecode90(), encryptor);
			}
			
			flushAudioRawBuffer(chunk);

			if (enableDataEvents)
			{
				if (!endDataPacket.isEmpty())
				{
					byte[] bdata = endDataPacket.serialize(true, true, 0);
					chunk.addBlock(bdata, 0, bdata.length);
				}
			}
		}
		else
		{
			// Transport stream path, used for video renditions and for any audio-only rendition
			// not handled above.
			resetTimingState(chunk, isNewStream);

			/// How many audio frames are we writing?
			int audioFrameCount = countAudioFrames(audioVideoPackets);
	
			int currentAudioFrame = 0;
			
			/// How many audio frames must we aggregate?
			int audioFramesPerPack = audioFrameCount / audioGroupCount;
	
			/// The leftover audio frames
			int leftOverAudioFrames = audioFrameCount % audioGroupCount;
			
			boolean first = true;
	
			// Groups hold audioGroupCount frames, and the leftover frames join the last full
			// group. With 10 frames and a group count of 3, audioFramesPerPack is 3 and the
			// leftover is 1. Frames 0 to 5 get a target of 3, so groups flush after the 3rd and
			// 6th frames. From frame 6 on, currentAudioFrame/3+1 reaches 3, so the target becomes
			// 4, giving groups of 3, 3 and 4.
			int framesToAggregate = 0;
			
			long lastTimecode = -1;
			
			int audioVideoPacketLen = audioVideoPackets.size();
			for(int i=0; i<audioVideoPacketLen; i++)
			{
				CupertinoPacketHolder audioVideoPacket = audioVideoPackets.get(i);
				AMFPacket amfPacket = audioVideoPacket.getPacket();
				int type = amfPacket.getType();
				
				/// Error checking for the trailing audio packets
				framesToAggregate = audioGroupCount + (((currentAudioFrame / audioGroupCount + 1) >= audioFramesPerPack) ? leftOverAudioFrames : 0);
				// With fewer frames than one group, the target is the whole count. For example, 2
				// frames with a group count of 3 form one group of 2.
				if (audioFramesPerPack <= 0)
					framesToAggregate = leftOverAudioFrames; 	// If we don't have enough to break up into a full audioGroupCount, then just pass all of them through.
						
				/// Write header/metadata
				if (first)			
				{			
					// Written once, before the first packet, so every TS chunk begins with PAT and
					// PMT.
					writePatPmt(info, chunk, videoCodec, audioCodec, encryptor);
				
					if (!r.isKeyFrameOnly())
					{
						if (enableDataEvents)
						{
							if (!beginDataPacket.isEmpty())
								writeID3Pes(chunk, audioVideoPacket.getTimecode90(), beginDataPacket);
						}
					}
										
					first = false;
				}
				
				/// Process AMF packet
				lastTimecode = audioVideoPacket.getTimecode90();
				// During this call currentAudioFrame counts only earlier frames; it is incremented
				// afterward.
				handleAMFPacket(appContext, info, item, r, chunk, audioVideoPacket.getPacket(), audioVideoPacket.getTimecode90(), videoCodec, audioCodec, framesToAggregate, encryptor);
				
				if (type == 8 && !FLVUtils.isAudioCodecConfig(amfPacket))
					currentAudioFrame++;
			}	
			
			flushPendingAudioAndData(chunk, videoCodec, audioCodec, lastTimecode, endDataPacket, r);
		}
	}
	
	/**
	 * Wraps serialized ID3 frames in one PES on the data PID with stream id 0xBD, a PTS and no DTS
	 * or PCR. Nothing is written if serialization returns null.
	 */
	private final void writeID3Pes(LiveStreamPacketizerCupertinoChunk chunk, long streamTimecode, ID3Frames dataPacket)
	{
		byte[] id3Buffer = dataPacket.serialize(true, false, 0);
		if (id3Buffer == null)
			return;
		
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();
		fragments.add(new PacketFragment(id3Buffer, 0, id3Buffer.length));

		dataPidContext.sendZeroLengthPES = false;
		dataPidContext.pts = streamTimecode + (addTSOffset ? TC_OFFSET : 0);
		dataPidContext.dts = -1;
		dataPidContext.pcr = -1;
		dataPidContext.pid = dataPid;
		dataPidContext.streamId = (byte)0xBD;
		dataPidContext.signalSyncFrame = true;
		
		byte[] buffer = CupertinoTransportStreamUtils.tsWrap(dataPidContext, fragments, id3Buffer.length);
		if (buffer != null)
			chunk.addBlock(buffer, 0, buffer.length);			
			
	}
	
	/**
	 * Starts the raw block used by the MP3-only path.
	 */
	private final void startRawBuffer(LiveStreamPacketizerCupertinoChunk chunk)
	{
		rawBuffer = new byte[MP3BLOCKSIZE];
		rawBufferLength = 0;
	}
	
	/**
	 * Emits any buffered bytes and clears the buffer. Appending after this call needs a new start
	 * call.
	 */
	private final void flushRawBuffer(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (rawBufferLength > 0)
			chunk.addBlock(rawBuffer, 0, rawBufferLength);
		
		rawBuffer = null;
		rawBufferLength = 0;
	}
	
	/**
	 * Copies len bytes of data from start into rawBuffer, handing each full 4096-byte block to the
	 * chunk. Example: with 4000 bytes buffered, appending 300 copies 96, emits the block, then
	 * copies 204 into a new buffer. A len of 0 copies nothing. Allocating a new array, rather than
	 * reusing the old one, leaves the bytes already handed to the chunk untouched.
	 */
	private final void appendRawBytes(LiveStreamPacketizerCupertinoChunk chunk, byte[] data, int start, int len)
	{
		int srcPos = 0;
		
		while(true)
		{
			int amount = len - srcPos;
			if (amount > rawBuffer.length - rawBufferLength)
				amount = rawBuffer.length - rawBufferLength;
			
			System.arraycopy(data, start + srcPos, rawBuffer, rawBufferLength, amount);
			rawBufferLength += amount;
			srcPos += amount;
			
			if (rawBufferLength >= rawBuffer.length)
			{
				chunk.addBlock(rawBuffer, 0, rawBufferLength);
				rawBuffer = new byte[MP3BLOCKSIZE];
				rawBufferLength = 0;
			}
			
			if (srcPos >= len)
				break;
		}
		
	}
	
	/**
	 * Same copy-and-emit loop as appendRawBytes, used by the codec-1 path.
	 */
	private final void appendRawBytesCopy(LiveStreamPacketizerCupertinoChunk chunk, byte[] data, int start, int len)
	{
		int srcPos = 0;
		
		while(true)
		{
			int amount = len - srcPos;
			if (amount > rawBuffer.length - rawBufferLength)
				amount = rawBuffer.length - rawBufferLength;
			
			System.arraycopy(data, start + srcPos, rawBuffer, rawBufferLength, amount);
			rawBufferLength += amount;
			srcPos += amount;
			
			if (rawBufferLength >= rawBuffer.length)
			{
				chunk.addBlock(rawBuffer, 0, rawBufferLength);
				rawBuffer = new byte[MP3BLOCKSIZE];
				rawBufferLength = 0;
			}
			
			if (srcPos >= len)
				break;
		}
		
	}
	
	/**
	 * Appends an MP3 packet's bytes after its one-byte FLV header, without encryption.
	 */
	private final void writeAudioPacket(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex info, IHTTPStreamerCupertinoIndexItem item, CupertinoStreamingRendition r, LiveStreamPacketizerCupertinoChunk chunk, AMFPacket amfPacket, long audioTimecode90, ICupertinoEncryptor encryptor)
	{
		if (amfPacket.getSize() < 2)
			return;
		
		byte[] dataOut = amfPacket.getData();
		int dataOutLen = amfPacket.getSize();
		
		int audioSampleStart = 1;
		dataOutLen = dataOutLen - audioSampleStart;
		appendRawBytes(chunk, dataOut, audioSampleStart, dataOutLen);
	}
	
	/**
	 * Appends a codec-1 packet's bytes after the one-byte header. When the encryptor is a sample
	 * encryptor and returns a result, that whole array is appended instead.
	 */
	private final void writeEncryptedAudioPacket(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex info, IHTTPStreamerCupertinoIndexItem item, CupertinoStreamingRendition r, LiveStreamPacketizerCupertinoChunk chunk, AMFPacket amfPacket, long audioTimecode90, ICupertinoEncryptor encryptor)
	{
		if (amfPacket.getSize() < 2)
			return;
		
		byte[] dataOut = amfPacket.getData();
		int dataOutLen = amfPacket.getSize();
		
		int audioSampleStart = 1;
		dataOutLen = dataOutLen - audioSampleStart;
		
		if (encryptor != null && encryptor.isSampleEncryptor())
		{
			byte[] dataOutEnc = encryptor.encryptAudioFrame(1, dataOut, audioSampleStart, dataOutLen, 0);
			if (dataOutEnc != null)
			{
				dataOut = dataOutEnc;
				dataOutLen = dataOut.length;
				audioSampleStart = 0;
			}
		}
		
		appendRawBytesCopy(chunk, dataOut, audioSampleStart, dataOutLen);
	}
	
	/**
	 * Start and flush pair used by the codec-1 branch; same behavior as startRawBuffer and
	 * flushRawBuffer.
	 */
	private final void startAudioRawBuffer(LiveStreamPacketizerCupertinoChunk chunk)
	{
		rawBuffer = new byte[MP3BLOCKSIZE];
		rawBufferLength = 0;
	}
	
	private final void flushAudioRawBuffer(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (rawBufferLength > 0)
			chunk.addBlock(rawBuffer, 0, rawBufferLength);
		
		rawBuffer = null;
		rawBufferLength = 0;
	}
	
	/**
	 * Start and flush pair used by the AAC-only branch.
	 */
	private final void startVideoRawBuffer(LiveStreamPacketizerCupertinoChunk chunk)
	{
		rawBuffer = new byte[MP3BLOCKSIZE];
		rawBufferLength = 0;
	}
	
	private final void flushVideoRawBuffer(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (rawBufferLength > 0)
			chunk.addBlock(rawBuffer, 0, rawBufferLength);
		
		rawBuffer = null;
		rawBufferLength = 0;
	}

	/**
	 * Same copy-and-emit loop, used by the AAC-only path for both ID3 bytes and ADTS frames.
	 */
	private final void appendAudioRawBytes(LiveStreamPacketizerCupertinoChunk chunk, byte[] data, int start, int len)
	{
		int srcPos = 0;
		
		while(true)
		{
			int amount = len - srcPos;
			if (amount > rawBuffer.length - rawBufferLength)
				amount = rawBuffer.length - rawBufferLength;
			
			System.arraycopy(data, start + srcPos, rawBuffer, rawBufferLength, amount);
			rawBufferLength += amount;
			srcPos += amount;
			
			if (rawBufferLength >= rawBuffer.length)
			{
				chunk.addBlock(rawBuffer, 0, rawBufferLength);
				rawBuffer = new byte[MP3BLOCKSIZE];
				rawBufferLength = 0;
			}
			
			if (srcPos >= len)
				break;
		}
		
	}


	/**
	 * Raw-output counterpart of handleAMFPacket for AAC-only chunks. Data events become ID3 bytes
	 * inline in the stream, a sequence header updates aacCodecConfig, and each raw frame is
	 * written as an ADTS header followed by its sample. Other audio codecs are dropped, and
	 * sendAudio is not checked here.
	 */
	private final void writeAacAndDataPacket(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex info, IHTTPStreamerCupertinoIndexItem item, CupertinoStreamingRendition r, LiveStreamPacketizerCupertinoChunk chunk, AMFPacket amfPacket, long audioTimecode90, ICupertinoEncryptor encryptor)
	{
		if (amfPacket.getSize() < 2)
			return;
		
		
		int type = amfPacket.getType();
		                          
		int firstByte = amfPacket.getFirstByte();
		int secondByte = amfPacket.getSecondByte();
		
		if (enableDataEvents)
		{
			// data packets (AMF0 / AMF3)
			if (type == 18 || type == 15)
			{
				ID3Frames data = new ID3Frames(); 
				appContext.notifyVODListenerOnFillChunkDataPacket(info, item, chunk, r, amfPacket, data);
				if (data.getSize() > 0)
				{
					byte[] id3Buffer = data.serialize(true, false, 0);
					if (id3Buffer != null)
					{
						appendAudioRawBytes(chunk, id3Buffer, 0, id3Buffer.length);
					}
				}
			}
		}
		
		// audio
		if (type == 8)
		{
			byte[] dataOut = amfPacket.getData();
			int dataOutLen = amfPacket.getSize();
			int audioCodecID = FLVUtils.getAudioCodec(firstByte);
			// AAC packet that is not a raw frame
			if (audioCodecID == 10 && secondByte != 1)
			{
				// AAC sequence header
				if (secondByte == 0)
				{
					aacCodecConfig = AACUtils.decodeAACCodecConfig(dataOut, 2);
				}

				
			}
			else if ((audioCodecID == 10) && (audioCodecID != 10 || aacCodecConfig != null))
			{
			
				int audioSampleStart = 1;
				if (audioCodecID == 10)
				{
					// set the frame size and build the ADTS header for the frame
					aacCodecConfig.setSize(dataOutLen - 2 + 7);
					byte[] adts = new byte[7];
					AACUtils.frameToDTSBuffer(aacCodecConfig, adts, 0);
					
					audioSampleStart = 2;
					dataOutLen = dataOutLen - audioSampleStart;
					if (encryptor != null && encryptor.isSampleEncryptor())
					{
						byte[] dataOutEnc = encryptor.encryptAudioFrame(audioCodecID, dataOut, audioSampleStart, dataOutLen, adts.length);
						if (dataOutEnc != null)
						{
							dataOut = dataOutEnc;
							dataOutLen = dataOut.length;
							audioSampleStart = 0;
						}
					}					

					// The header and sample are appended separately, so a block boundary can fall
					// between or inside them.
					appendAudioRawBytes(chunk, adts, 0, adts.length);
					appendAudioRawBytes(chunk, dataOut, audioSampleStart, dataOutLen);
				}
			}
		}
		
	}
	
	public boolean isSendAudio()
	{
		return sendAudio;
	}

	public void setSendAudio(boolean sendAudio)
	{
		this.sendAudio = sendAudio;
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Sets the number of frames per TS audio PES. It must be above zero because fillChunk divides
	 * by it.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}	
	

	public boolean isForceH264BaselineProfile()
	{
		return forceH264BaselineProfile;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	public boolean isAddTSOffset()
	{
		return addTSOffset;
	}

	public void setAddTSOffset(boolean addTSOffset)
	{
		this.addTSOffset = addTSOffset;
	}
	
	/**
	 * PID changes take effect at the next PMT and PES written.
	 */
	public void setVideoPID(int videoPID)
	{
		this.videoPid = videoPID;
	}
	
	public void setAudioPID(int audioPID)
	{
		this.audioPid = audioPID;
	}
	
	public void setDataPID(int dataPID)
	{
		this.dataPid = dataPID;
	}

	public boolean isAlwaysSendZeroPacketLen()
	{
		return alwaysSendZeroPacketLen;
	}

	/**
	 * Affects only video PES.
	 */
	public void setAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen)
	{
		this.alwaysSendZeroPacketLen = alwaysSendZeroPacketLen;
	}
	
}
