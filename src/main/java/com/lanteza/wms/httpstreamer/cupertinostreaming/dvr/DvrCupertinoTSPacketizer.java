/*
 * Turns DVR audio and video packets into blocks for one Cupertino chunk. init queues a header
 * block chosen by chunk kind, and addToChunk converts each audio or video packet through
 * CupertinoPacketizerLive. queueHolder holds each block back by one step, so a chunk encryptor can
 * encrypt it knowing whether it is the last, before writeHolder appends it to the chunk and
 * updates the chunk's counts. buildChunkHeader and queueHolder both read the encryptor field, so
 * setEncryptor should be called before init.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerLive;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.List;

public class DvrCupertinoTSPacketizer
{
	private static final Class<DvrCupertinoTSPacketizer> logClass = DvrCupertinoTSPacketizer.class;
	private static final Object logPrefix = Base64.subSequence(49 * 29, "");
	
	/**
	 * One packetizer per instance, so its counters carry across every packet of this chunk unless
	 * buildChunkHeader resets them.
	 */
	private CupertinoPacketizerLive packetizer = new CupertinoPacketizerLive();

	private DvrPlayerAdapterContextCupertino context = null;
	private LiveStreamPacketizerCupertinoChunk chunk = null;
	private ICupertinoEncryptor encryptor = null;
	/**
	 * The block that queueHolder is holding back; null when nothing is waiting.
	 */
	private CupertinoTSHolder pendingHolder = null;
	private int chunkKind;
	private int trackId;
	private MediaCodecInfoVideo videoInfo;
	private int audioTrackIndex;
	private MediaCodecInfoAudio audioInfo;

	/**
	 * Stores the track settings, then queues the header from buildChunkHeader as a type-18 holder
	 * with codec -1 and a second time value of timecode*90, so 1000 gives 90000. Chunk kinds other
	 * than 1 to 4 produce no header, and nothing is queued for them.
	 */
	public void init(LiveStreamPacketizerCupertinoChunk chunk, DvrPlayerAdapterContextCupertino context, int chunkKind, int trackId, MediaCodecInfoVideo videoInfo, int audioTrackIndex, MediaCodecInfoAudio audioInfo, long timecode)
	{
		this.chunk = chunk;		
		this.context = context;
		this.chunkKind = chunkKind;
		this.trackId = trackId;
		this.videoInfo = videoInfo;
		this.audioTrackIndex = audioTrackIndex;
		this.audioInfo = audioInfo;
		byte[] block = buildChunkHeader(this.context,chunkKind,trackId,videoInfo,audioTrackIndex,audioInfo,timecode);
		if (block != null)
		{
			CupertinoTSHolder cti = new CupertinoTSHolder(18, -1,block,0,block.length,timecode,timecode*90L);
			queueHolder(cti,false);
		}
	}
	
	/**
	 * encryptor must be non-null. A sample encryptor is handed to the packetizer, which encrypts
	 * inside packets. Any other kind clears the packetizer's encryptor and is used only as a chunk
	 * encryptor in queueHolder.
	 */
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
		if (encryptor.isSampleEncryptor())
		{
			packetizer.setEncryptor(encryptor);
		}
		else
			packetizer.setEncryptor(null);
			
	}
	
	public void addToChunk(CupertinoPacketHolder packet,int audioType)
	{
		if(packet == null)
			return;		
		
		if(packetizer == null)
			return;
		
		CupertinoTSHolder cti = null;
		// Type 8 is audio, and audioType picks the conversion: 2 gives MP3, 4 AC3, 3 AAC, and any
		// other value plain TS.
		if(packet.getType() == 8)
		{	
			byte[] aes = null;
			if(audioType == 2)
			{
				aes = packetizer.audioPacketsToMP3(packet.getHolders());
			}
			else if(audioType == 4)
			{
				aes = packetizer.audioPacketsToAC3(packet.getHolders());				
			}
			else if(audioType == 3)
			{
				aes = packetizer.audioPacketsToAAC(packet.getHolders());	
			}
			else
			{
				List aacPackets = packet.getHolders();
				aes = packetizer.audioPacketsToTS(aacPackets);   
			}
			
			// A null result queues nothing. The holder keeps the packet's data length rather than
			// the converted length, and writeHolder passes that to chunk.incDataSize.
			if (aes != null)
			{
				cti = new CupertinoTSHolder(8, packet.getCodec(), aes, 0, aes.length, packet.getTimecode(), packet.getTimecode90());
				cti.setDataLen(packet.getDataLen());
				queueHolder(cti,false);
			}
		}
		else if(packet.getType() == 9)
		{
			// Codec config only primes the packetizer and adds no block to the chunk.
			if(packet.isCodecConfig())
			{
				packetizer.videoCodecConfigIngest(packet.getPacket());
			}
			else
			{
				byte[] ats = packetizer.videoPacketToTS(packet);
				if(ats != null)
				{
					cti = new CupertinoTSHolder(9, packet.getCodec(), ats, 0, ats.length, packet.getTimecode(), packet.getTimecode90());
					cti.setDataLen(packet.getDataLen());
					// The key flag lets writeHolder count key frames.
					cti.setKey(packet.isKey());
					queueHolder(cti,false);
				}
			}
		}
		else if(packet.getType() == 18)
		{
			// data packets are ignored
		}
   }

	
	final private byte[] buildChunkHeader(DvrPlayerAdapterContextCupertino cc,int chunkKind, int trackId, MediaCodecInfoVideo videoInfo, int audioTrackIndex, MediaCodecInfoAudio audioInfo, long timecode)
	{
		byte header[] = null;
		
		// Because this reads the encryptor field, an encryptor set after init has no effect on the
		// header.
		boolean useEncryption = false;
		if(encryptor != null && encryptor.isSampleEncryptor())
			useEncryption = true;

		if(chunkKind == 1)
		{
			// A null context skips the counter reset.
			if(cc != null && cc.onChunkStartResetCounter)
			{
				packetizer.resetCounters();
			}	
			header = packetizer.getTSHeader(trackId, videoInfo, audioTrackIndex, audioInfo,useEncryption);
		}
		else if(chunkKind == 3 || chunkKind == 2 || chunkKind == 4)
		{
			// Chunk kinds 2, 3 and 4 get an audio ID3 tag header stamped with timecode*90.
			header = CupertinoPacketizerLive.getAudioID3TagHeader(timecode*90, audioTrackIndex, audioInfo,useEncryption);
		}

		return header;
	}


	/**
	 * Static, so the limit of eight logged errors is shared by every instance.
	 */
	private static int errorCount = 0;
	
	// holds back one block so the chunk encryptor can be told which block is the last
	final void queueHolder(CupertinoTSHolder cti, boolean lastChunk)
	{
    	if(pendingHolder != null)
    	{
			// Only chunk encryptors rewrite the block, and cti == null tells encryptChunk that the
			// pending block is the last. An exception is logged only while errorCount is under 8.
			// Like a null result, it then ends in an IllegalStateException, and the block is not
			// written.
			if(encryptor != null && encryptor.isChunkEncryptor())
			{
				byte[] pc = pendingHolder.getBlock();
				int off = pendingHolder.getOffset();
				int pcLen = pendingHolder.getLen();
				byte[] iv = null;
				try
				{
					iv = encryptor.encryptChunk(pc, off, pcLen, cti == null);
				}
				catch (Exception e)
				{
					if(errorCount < 8)
					{
						WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(37 * 57, ""), logPrefix,off,pcLen,e.getMessage()),e);
						errorCount++;
					}
				}
				if(iv != null)
				{
					pendingHolder.setBlock(iv);
					pendingHolder.setOffset(0);
					pendingHolder.setLen(iv.length);
				}
				else
					throw new IllegalStateException();
			}

    		writeHolder(pendingHolder);			    			    		
    		pendingHolder = null;
    	}
    	
    	// Passing a null cti leaves nothing pending, which flushes the last held block into the
    	// chunk.
    	pendingHolder = cti;
	}
	
	
	final private void writeHolder(CupertinoTSHolder cti)
	{
		// Without a chunk, the block is dropped.
		if(chunk == null || cti == null)
			return;
		byte bb[] = cti.getBlock();
		
		// Type-18 header blocks change no counts.
		switch(cti.getType())
		{
			case 9:
				chunk.incVideoCount();
				if(cti.isKey())
				{
					chunk.incVideoKeyCount();
				}
				break;
			case 8:
				chunk.incAudioCount();
				break;
			default:
				break;
		}
		
		int off = cti.getOffset();
		int len = cti.getLen();
		chunk.addBlock(bb,off,len);        		
		chunk.incDataSize(cti.getDataLen());        		
	}


	/**
	 * The video, audio and data PID setters each pass the value straight to the packetizer.
	 */
	public void setVideoPID(int vPID)
	{
		if(packetizer != null)
		{
			packetizer.setVideoPID(vPID);
		}
	}

	public void setAudioPID(int aPID)
	{
		if(packetizer != null)
		{
			packetizer.setAudioPID(aPID);
		}		
	}

	public void setDataPID(int dPID)
	{
		if(packetizer != null)
		{
			packetizer.setDataPID(dPID);
		}		
	}

	public void setCupertinoAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen)
	{
		packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
	}

	public boolean getCupertinoAlwaysSendZeroPacketLen()
	{
		return packetizer.getAlwaysSendZeroPacketLen();
	}

}
