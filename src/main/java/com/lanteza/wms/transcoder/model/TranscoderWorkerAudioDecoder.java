/*
 * Decodes one stream's audio for a transcoding session and hands the decoded frames to the
 * session's audio encoder workers. handlePacket queues incoming packets on the shared session
 * audio object. run pops them one at a time and passes each to decodePacket, which first gives the
 * raw packet to pass-through encoders. It then works out the codec info from a config packet or
 * from the first frame, and creates the native decoder once. It decodes a first frame to learn
 * channels and sample rate, which are used to initialize encoders and allocate buffers, and then
 * decodes each frame into a slot of a ring. All queue and counter state lives in sessionAudio and
 * is guarded by its lock, which every worker of the session shares.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	/**
	 * Set in init; createAudioDecoder calls setLogStop(true) on it once the native decoder is
	 * ready.
	 */
	private TranscoderStreamSourceAudio streamSource = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;
	
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Stays true until the first packet with usable codec info arrives while at least one encoder
	 * exists. Until then no frame is decoded.
	 */
	private boolean needsDecoderSetup = true;
	/**
	 * Cleared after setupEncoder has been called on every encoder worker. While this or
	 * needsDecoderSetup is true, non-config packets go through codec-info detection instead of
	 * decoding.
	 */
	private boolean needsEncoderSetup = true;
	/**
	 * Set to false only when an MP3 layer 3 stream has an unsupported sample rate.
	 * needsDecoderSetup is still cleared in that case, so no frame of this stream is decoded
	 * afterwards.
	 */
	private boolean decoderUsable = true;
	/**
	 * Layer and rate are parsed from the first MP3 frame header in decodePacket and read by
	 * createAudioDecoder. The rate stays -1 until a header has been parsed.
	 */
	private int mp3Layer = 3;
	private int mp3SampleRate = -1;
	/**
	 * Counts Speex packets rejected by validateCodecPacket and is used to throttle the warning
	 * log.
	 */
	private long skippedFrameCount = 0;
	
	
	/**
	 * super.init supplies transcodingSession, so it must run before the session audio and its lock
	 * are read below. Taking the session's lock means this worker serializes with the others in
	 * the same session.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSource)
	{
		contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);

		this.sessionAudio = transcodingSession.getSessionAudio();
		this.lock = sessionAudio.getLock();
		
		this.streamSource = streamSource;
	}
	
	/**
	 * Creates a ring of getDecoderTotalFrames decoder frames, then allocates output buffers. A
	 * nonzero native return code is logged and ends the method early, and exceptions are caught.
	 * The caller is never told about a failure.
	 */
	private final void allocateDecoderBuffers(int audioCodecId, int decoderChannels, int decoderSampleRate)
	{
		try
		{
			long rc = 0L;
			
			rc = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
			doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 94 + 90)+getContextStr()+JSON.replace("", -16 - 13)+rc);
				return;
			}
			
			// assign outputBufferLength based on the audio codec
			long outputBufferLength = 1024L;
			
			// Codec ids 1, 2, 7, 8 and 11 get 2048. Id 10 and any unlisted id keep the default of
			// 1024.
			switch(audioCodecId)
			{
				case 1:
					outputBufferLength = 2048L;
					break;
				case 2:
					outputBufferLength = 2048L;
					break;
				case 7:
				case 8:
					outputBufferLength = 2048L;
					break;
				case 10:
					outputBufferLength = 1024L;
					break;
				case 11:
					outputBufferLength = 2048L;
					break;
			}
			
			// Takes the channels and rate reported by the native decoder after its first frame,
			// for example 2 channels at 44100 Hz with a length of 2048 for MP3.
			rc = nativeSession.audioDecoderBuffersAllocate(nativeObj, outputBufferLength, decoderChannels, decoderSampleRate);
			doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 6 + 2)+getContextStr()+JSON.replace("", 900 / 202)+rc);
				return;
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.replace("", 795 / 125)+getContextStr()+JSON.replace("", 700 / 113),e);
		}
	}

	/**
	 * Only these three exact rates pass. For example, 22050 or 24000 returns false.
	 */
	final boolean isValidSampleRate(int sampleRate)
	{
		return sampleRate == 32000 || sampleRate == 44100 || sampleRate == 48000;
	}
	
	/**
	 * Runs three native steps in order: create, apply parameters, initialize. The first nonzero
	 * return code is logged and stops the sequence, so later steps are skipped. After all three
	 * succeed, it logs a summary of the session codec info.
	 */
	private final void createAudioDecoder(int audioCodecId)
	{
		try
		{
			long rc = 0L;
			
			int implementation = liveStreamTranscoder.getDecoderAudioImplementation(audioCodecId);
			// For MP3 the implementation selector is the parsed layer rather than the value
			// configured for the codec.
			if (audioCodecId == 2)
			{
				implementation = mp3Layer;
				
				// layer 3 decoding only handles 32k, 44.1k and 48k sample rates
				if (mp3Layer == 3 && !isValidSampleRate(mp3SampleRate))
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 45 * 35)+getContextStr()+JSON.replace("", 30 + 105)+mp3SampleRate+JSON.replace("", 457 / 150));			
					decoderUsable = false;
					return;
				}
			}
			
			rc = nativeSession.audioDecoderCreate(nativeObj, audioCodecId, implementation);
			doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(37 * 31, "")+getContextStr()+JSON.replace("", 21 * 43)+rc);
				return;
			}
			
			rc = nativeSession.audioDecoderApplyParameters(nativeObj);
			doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(-13 - -46, "")+getContextStr()+JSON.replace("", -6 - 55)+rc);
				return;
			}

			rc = nativeSession.audioDecoderInitialize(nativeObj);
			doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 3 - -38)+getContextStr()+Base64.subSequence(7 * 61, "")+rc);
				return;
			}
			
			MediaCodecInfoAudio codecInfo = sessionAudio.getCodecInfo();
			
			StringBuffer sb = new StringBuffer();
			
			if (codecInfo != null)
			{
				sb.append(Base64.subSequence(1457 / 217, "")+FLVUtils.audioCodecToString(codecInfo.getCodecId())+JSON.replace("", 21 + 125));
				// For codec ids 10 and 2 the object type is shown as a profile name, and for other
				// codecs as a plain number.
				sb.append(JSON.replace("", 6 + 13)+(codecInfo.getCodecId() == 10 || codecInfo.getCodecId() == 2?AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()):codecInfo.getAudioObjectType()+"")+JSON.replace("", 12 + 13));
				sb.append(JSON.replace("", 499 / 99)+codecInfo.getAudioSampleFrequency()+JSON.replace("", 100 - 26));
				sb.append(Base64.subSequence(12 - 56, "")+codecInfo.getAudioChannels());
			}	
			
			// Logged even when no codec info is set, in which case the message is empty.
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sb.toString(), null, Base64.subSequence(886 / 230, ""), "", 200, liveStreamTranscoder.getStreamName());
			
			this.streamSource.setLogStop(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.subSequence(39 * 33, "")+getContextStr()+JSON.replace("", 43 * 63),e);
		}
	}
	
	/**
	 * Reported under the shared lock. An inactive worker never reports waiting work.
	 */
	protected boolean isWorkWaiting()	
	{
		synchronized(lock)
		{
			if (active)
				return sessionAudio.isDecoderWorkWaiting();
			return false;
		}
	}

	/**
	 * Only queues the packet; decoding happens later in run. runIfNeeded is called while the lock
	 * is still held so the new packet can be picked up.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(lock)
		{
			TranscoderAMFPacketHolder holder = new TranscoderAMFPacketHolder(packet);
			sessionAudio.addPacket(holder);
			holder = null;
			runIfNeeded();
		}
	}
	
	/**
	 * Updates the encoder-done bookkeeping under the lock. runIfNeeded follows, since finishing a
	 * frame can free a decoder slot for queued packets.
	 */
	public void markEncoderFrameDone(long encoderNextFrame)
	{
		synchronized(lock)
		{
			sessionAudio.markEncoderFrameDone(encoderNextFrame);
			runIfNeeded();
		}
	}
	
	/**
	 * Moves the decoder frame position forward under the lock, then calls runIfNeeded so waiting
	 * packets can use it.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Each pass takes the lock only to check state, claim the next decoder frame and pop one
	 * packet. Decoding runs outside the lock so handlePacket callers are not blocked. The loop
	 * exits, clearing isRunning and calling runIfNeeded, when the worker is inactive, when
	 * maxCycleCount is exceeded, when no frame slot is free (negative index) or when the queue is
	 * empty.
	 */
	public void run()
	{	
		int iterationCount = 0;
		long decoderNextFrame = -1L;
		
		while(true)
		{
			try
			{
				AMFPacket audioPacket = null;
				boolean doDecode = true;
				
				synchronized(lock)
				{
					// Reset each pass so a value from the previous packet is never reused.
					decoderNextFrame = -1;
					
					if (!active || iterationCount > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					
					decoderNextFrame = sessionAudio.getDecoderNextFrame();
					
					if (decoderNextFrame < 0)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					
					TranscoderAMFPacketHolder holder = sessionAudio.popPacket();
					if (holder != null)
					{
						audioPacket = holder.packet;
						holder = null;
						
						if (audioPacket != null)
						{
							// Config packets are always decoded. Other packets are skipped while
							// the decoder filter equals 0xff. A holder with a null packet keeps
							// doDecode true and reaches decodePacket, which ignores it.
							if (FLVUtils.isAudioCodecConfig(audioPacket) || sessionAudio.getDecoderFilter() != 0xff)
								doDecode = true;
							else
								doDecode = false;
						}

						// Only packets that will be decoded count toward maxCycleCount, so
						// filtered packets do not end a run early.
						if (doDecode)
							iterationCount++;
					}
					else
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				if (doDecode)
					decodePacket(audioPacket,decoderNextFrame);
				audioPacket = null;

			}
			catch(Exception e)
			{
				// An exception is logged and the loop goes on with the next packet.
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.subSequence(-19 - -62, "")+getContextStr()+Base64.subSequence(-21 - -16, ""),e);
			}
		}
	}
	
	/**
	 * Only Speex (id 11) packets are checked. Every other codec is accepted.
	 */
	private final boolean validateCodecPacket(int audioCodecId, byte[] bytes, int pos, int length, long timecode)
	{
		boolean doDecode = true;
		
		switch(audioCodecId)
		{
			case 11:
				doDecode = SpeexUtils.validatePacket(bytes,pos,length);
				break;
		}
		
		return doDecode;
	}
	
	/**
	 * Handles only type 8 (FLV audio) packets. Anything else, including null, falls through and
	 * does nothing.
	 */
	private final void decodePacket(AMFPacket audioPacket, long decoderNextFrame)
	{
		try
		{
			long rc = 0L;

			boolean doDecode = true;
    		
			long totalDecoderFrames = sessionAudio.getDecoderTotalFrames();
			
    		List<TranscoderWorkerAudioEncoder> workers = transcodingSession.getAudioEncoderWorkers();
    		
			if (audioPacket != null && audioPacket.getType() == 8)
			{
				// Pass-through encoders get the undecoded packet. If every encoder is
				// pass-through, the frame is counted as sent and marked done for all encoders.
				// Codec info is still updated below, but the method returns before any decoder
				// work.
				if (sessionAudio.getPassThroughCount() > 0)
				{
					int processCount = 0;
					for(TranscoderWorkerAudioEncoder worker : workers)
					{
						if (worker.isPassThrough())
						{
							worker.addPassThroughPacket(audioPacket);
						}
						else
							processCount++;
					}
					
					if (processCount == 0)
					{
						synchronized(lock)
						{
							sessionAudio.incDecoderSentFrames();
							sessionAudio.markEncoderAllFramesDone();
							doDecode = false;
						}
					}
				}
				
				boolean isConfig = FLVUtils.isAudioCodecConfig(audioPacket);
				
				byte[] decodedPacketData = null;			
				
				byte[] bytes = audioPacket.getData();
				int pos = 0;
				int length = audioPacket.getSize();
				
				// A packet of two bytes or fewer carries no payload after its header bytes and is
				// dropped.
				if (length <= 2)
				{
					doDecode = false;
					return;
				}
				
				long timecode = audioPacket.getAbsTimecode();

				// The first byte is the FLV audio tag header holding the codec id. AAC (id 10) has
				// one more packet-type byte, so for a 10-byte AAC packet the code uses pos=2 and
				// length=8.
				int audioCodecId = FLVUtils.getAudioCodec(bytes[pos]);
				pos++;
				length--;
				
				if (audioCodecId == 10)
				{
					pos++;
					length--;
				}
				
				boolean isCodecInfoOk = false;
				
				if (isConfig)
				{
					isCodecInfoOk = true;
					
					if (audioCodecId == 10)
					{
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(bytes, pos);
						if (aacFrame != null)
						{
							// The AAC config copy runs from the payload start to the end of the
							// packet.
							byte[] codecConfig = new byte[audioPacket.getSize()-(pos)];
							System.arraycopy(bytes, pos, codecConfig, 0, codecConfig.length);
							
							MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
	    					audioCodecInfo.setCodecId(10);
	    					audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
	    					audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
	    					audioCodecInfo.setAudioChannels(aacFrame.getChannels());
	    					audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
	    					audioCodecInfo.setCodecConfig(codecConfig);
	    					sessionAudio.setCodecInfo(audioCodecInfo);
	    					liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
						}
					}

				}
				else if (needsDecoderSetup || needsEncoderSetup)
				{
					// codecs without a config packet: derive the codec info from the frame itself
					switch(audioCodecId)
					{
						case 2:
						{
							// One tag byte plus a four-byte MP3 frame header are needed. A shorter
							// packet leaves codec info unset, so a later packet tries again.
							if (audioPacket.getSize() < 5)
								break;
							
							int skipLength = 1;
							
							byte[] headerBytes = new byte[4];
							
							MP3HeaderData headerData = new MP3HeaderData();
							System.arraycopy(audioPacket.getData(), skipLength, headerBytes, 0, headerBytes.length);
							
							// A frame size of 0 means no valid sync header was found. The codec
							// info stays unset and the next packet is tried.
							int frameSize = MP3BufferedDecoder.syncHeader((byte)0,headerBytes,headerData);

							if (frameSize == 0)
								break;
							
							MP3BufferedDecoder.decodeHeader(frameSize, 0, headerData);

							// MP3 channel mode 3 is single-channel. Every other mode is treated as
							// two channels.
							int channels = 2;
							switch(headerData.h_mode)
							{
								case 0:
									channels = 2;
									break;
								case 1:
									channels = 2;
									break;
								case 2:
									channels = 2;
									break;
								case 3: 
									channels = 1;
									break;
							}
							
		    				MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
		    				audioCodecInfo.setCodecId(2);
		    				audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
		    				audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
		    				audioCodecInfo.setAudioChannels(channels);
		    				audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
		    				
		    				mp3Layer = headerData.h_layer;
		    				mp3SampleRate = MP3BufferedDecoder.frequency(headerData);
		    				
		    				sessionAudio.setCodecInfo(audioCodecInfo);
		    				liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
		    				
		    				isCodecInfoOk = true;
						}
						break;
						
						case 1:
						{
							// Shorter AC3 packets are not parsed. Detection waits for a later
							// packet.
							if (audioPacket.getSize() < 9)
								break;

							byte[] bytesAC3 = audioPacket.getData();
							int posAC3 = 1;
							int lengthAC3 = audioPacket.getSize()-posAC3;
							
							AC3Frame frameAC3 = AC3Utils.decodeAC3Frame(bytesAC3,posAC3,lengthAC3);
							if (frameAC3 != null)
							{
		    					MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
		    					audioCodecInfo.setCodecId(1);
		    					audioCodecInfo.setAudioObjectType(0);
		    					audioCodecInfo.setAudioSamplesPerFrame(frameAC3.getSamplesPerFrame());
		    					audioCodecInfo.setAudioChannels(frameAC3.getChannels());
		    					audioCodecInfo.setAudioSampleFrequency(frameAC3.getSampleRate());
		    					audioCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(frameAC3));
		    					sessionAudio.setCodecInfo(audioCodecInfo);
		    					liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
		    					
		    					isCodecInfoOk = true;
							}
						}
						break;

						case 11:
						{
	    					// Speex gets fixed values with no parsing: 16000 Hz, mono, 320 samples
	    					// per frame.
	    					MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
	    					audioCodecInfo.setCodecId(11);
	    					audioCodecInfo.setAudioObjectType(1);
	    					audioCodecInfo.setAudioSamplesPerFrame(320);
	    					audioCodecInfo.setAudioChannels(1);
	    					audioCodecInfo.setAudioSampleFrequency(16000);
	    					sessionAudio.setCodecInfo(audioCodecInfo);
	    					liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
	    					
	    					isCodecInfoOk = true;
						}
						break;
						
						case 7:
						case 8:
						{
					    	// Ids 7 and 8 carry no header to read. The defaults are 8000 Hz mono,
					    	// and the RTP audio track's timescale overrides the rate when the
					    	// stream, its RTP stream and its track all exist.
					    	int sampleRate = 8000;
					    	int channels = 1;
					    	
					    	// use the RTP track timescale as the sample rate when available
					    	String streamName = liveStreamTranscoder.getStreamName();
					    	if (streamName != null)
					    	{
					    		IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
					    		if (stream != null)
					    		{
					    			RTPStream rtpStream = stream.getRTPStream();
					    			if (rtpStream != null)
					    			{
					    				RTPTrack track = rtpStream.getAudioTrack();
					    				if (track != null)
					    					sampleRate = track.getTimescale();
					    			}
					    		}
					    	}
					    	
	    					MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
	    					audioCodecInfo.setCodecId(audioCodecId);
	    					audioCodecInfo.setAudioObjectType(0);
	    					audioCodecInfo.setAudioChannels(channels);
	    					audioCodecInfo.setAudioSampleFrequency(sampleRate);
	    					audioCodecInfo.setAudioSamplesPerFrame(1024);
	    					sessionAudio.setCodecInfo(audioCodecInfo);
	    					liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
	    					
	    					isCodecInfoOk = true;
						}
						break;
						
						default:
							break;
					}
					
				}

				if (!doDecode)
					return;
				
				if (isCodecInfoOk)
				{
					// The native decoder is created only once some encoder exists. For a config
					// packet, the config payload after the header bytes is passed to the decoder
					// straight away.
					if (sessionAudio.getEncoderCount() > 0 && needsDecoderSetup)
					{
						createAudioDecoder(audioCodecId);

						if (isConfig)
						{
							rc = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, bytes, pos, length);
							doNativeLogging();
							if (rc != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 1269 / 182)+getContextStr()+Base64.subSequence(95 - 31, "")+rc);
								return;
							}
						}
						
						needsDecoderSetup = false;
					}
					
					// Each encoder worker is set up exactly once, after the first packet that
					// yields codec info.
					if (needsEncoderSetup)
					{
						for(TranscoderWorkerAudioEncoder worker : workers)
						{
							worker.setupEncoder();
						}
						
						needsEncoderSetup = false;
					}
				}
				
				// Config packets, packets that arrive before setup, and every packet when the
				// decoder is unusable or there are no encoders stop here without being decoded as
				// frames.
				if (isConfig || needsDecoderSetup || needsEncoderSetup || !decoderUsable || sessionAudio.getEncoderCount() <= 0)
					return;
							
				// Until the native decoder reports a decoded first frame, each packet is offered
				// as the first frame. On success the same packet then falls through to the normal
				// frame decode below.
				long isFirstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
				doNativeLogging();
				if (isFirstFrameDecoded == 0L)
				{
					rc = 0L;
					
					if (audioCodecId == 7 || audioCodecId == 8)
					{						
						// Nine-byte descriptor: byte 0 holds 1, bytes 1 to 4 the sample rate and
						// bytes 5 to 8 the channel count. For example, an RTP track with timescale
						// 8000 gives rate 8000 and 1 channel.
						byte[] codecData = new byte[9];
				    	int sampleRate = 8000;
				    	int channels = 1;
				    	
				    	String streamName = liveStreamTranscoder.getStreamName();
				    	if (streamName != null)
				    	{
				    		IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
				    		if (stream != null)
				    		{
				    			RTPStream rtpStream = stream.getRTPStream();
				    			if (rtpStream != null)
				    			{
				    				RTPTrack track = rtpStream.getAudioTrack();
				    				if (track != null)
				    					sampleRate = track.getTimescale();
				    			}
				    		}
				    	}
				    	
				    	int offset = 0;

				    	//0 codec id
						codecData[offset++] = 1;
						//1 frequency
						BufferUtils.intToByteArray(sampleRate, codecData, offset, 4);
						offset+=4;
						//5 channels
						BufferUtils.intToByteArray(channels, codecData, offset, 4);	
						
						rc = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, codecData, 0, codecData.length);
					}
					else
					{
						rc = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, bytes, pos, length);
					}
					doNativeLogging();
					if (rc != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(124 + 55, "")+getContextStr()+Base64.subSequence(15 + 85, "")+rc);
						return;
					}
					isFirstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
					// If the decoder still has no first frame, this packet is dropped and the next
					// packet retries.
					if (isFirstFrameDecoded == 0L)
						return;

					TranscoderLongByReference decoderSampleRateRef = new TranscoderLongByReference();
					nativeSession.audioDecoderGetSampleRate(nativeObj, decoderSampleRateRef);
					doNativeLogging();
					int decoderSampleRate = (int)decoderSampleRateRef.value;
					
					TranscoderLongByReference decoderChannelsRef = new TranscoderLongByReference();
					nativeSession.audioDecoderGetChannels(nativeObj, decoderChannelsRef);
					doNativeLogging();
					int decoderChannels = (int)decoderChannelsRef.value;
					
					// Encoders are initialized with the decoder's actual output format, before
					// buffers are allocated and the session records that format.
					for(TranscoderWorkerAudioEncoder worker : workers)
					{
						worker.initializeEncoder(decoderChannels,decoderSampleRate);
					}
					
					allocateDecoderBuffers(audioCodecId, decoderChannels, decoderSampleRate);
					
					sessionAudio.setDecoderAudioInfo(decoderChannels,decoderSampleRate);
				}
				
				if (isFirstFrameDecoded != 0L)
				{
					// Writes into ring slot decoderNextFrame % totalDecoderFrames; for example,
					// frame 19 in a ring of 8 lands in slot 3. When validation fails, rc keeps its
					// earlier zero value, so the success branch below still runs.
					if (validateCodecPacket(audioCodecId,bytes,pos,length,timecode))
						rc = nativeSession.audioDecoderDecodeFrame(nativeObj, bytes, pos, length, timecode, decoderNextFrame % totalDecoderFrames);
					else
					{
						// Logs on the 1st, 251st, 501st and so on skipped packet, showing a count
						// that starts at 1.
						if (skippedFrameCount % 250 == 0)
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(7 * 33, "")+getContextStr()+FLVUtils.audioCodecToString(audioCodecId)+JSON.replace("", 19 * 7)+(skippedFrameCount+1));
						skippedFrameCount++;
					}
					doNativeLogging();
					if (rc != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 80 + 114)+getContextStr()+JSON.replace("", 28 - 4)+rc);
						return;
					}
					else
					{
						// Under the lock: count the frame as sent and queue a reference to its
						// frame index for each non-pass-through encoder. The number of encoders
						// handed the frame is recorded only when at least one received it.
						synchronized(lock)
						{
							sessionAudio.incDecoderSentFrames();

							int processedCount = 0;
	    		    		for(TranscoderWorkerAudioEncoder worker : workers)
	    		    		{
	    		    			if (worker.isPassThrough())
	    		    				continue;
	    		    			
	    		    			processedCount++;
	    		    			
								TranscoderDecodedFrame encoderFrame = new TranscoderDecodedFrame();
								encoderFrame.decoderNextFrame = decoderNextFrame;
								worker.addEncoderFrame(encoderFrame);
								encoderFrame = null;
	    		    		}
	    		    		
	    		    		if (processedCount > 0)
	    		    			sessionAudio.addEncoderFrameCounter(decoderNextFrame, processedCount);
	    		    		
						}
					}
				}
			}			
		}
		catch(Exception e)
		{
			// Any exception drops this packet after logging. The worker state stays as it was.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.replace("", 9 * 13)+getContextStr()+Base64.subSequence(40 - 38, ""),e);
		}
	}
}
