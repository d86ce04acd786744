/*
 * Encodes the audio for one destination. addEncoderFrame and addPassThroughPacket queue work under
 * the session audio lock, and run drains that queue. Decoded frames go to a native encoder, and
 * the AAC or Vorbis packets it returns get FLV audio tag bytes and are forwarded to the packet
 * sorter or straight to the publisher. Pass-through packets are forwarded unchanged. setupEncoder
 * must run first to obtain the native encoder handle; initializeEncoder then configures and starts
 * the encoder and keeps its header packets as private data. A codec-config packet and codec info
 * are sent before the first encoded packet of the destination.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{	
	private String destName = null;
	private TranscoderStreamDestinationAudio streamDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize videoFrameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * Native encoder handle. It stays -1 when the destination is pass-through or disabled, or when
	 * audioEncoderAdd fails.
	 */
	private long encoderHandle = -1;
	/**
	 * FIFO of pending work. It is shared between the producer methods and run, so every access
	 * holds lock.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue= new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;
	/**
	 * Encoder header packets packed with a 3-byte prefix by initializeEncoder. Only the Vorbis
	 * codec-config path reads it.
	 */
	private byte[] privateData = null;
	private int channels = 0;
	private int sampleRate = 0;
	private TranscoderSessionAudioEncode audioEncode = null;
	/**
	 * Cleared after the first pass-through packet that is not a codec config, so the MP3 layer
	 * check runs once.
	 */
	private boolean firstPacketPending = true;
	private ITranscoderWorkerSorterSender sorterSender = null;
	/**
	 * MPEG-4 audio object type that replaces an AAC-LC profile (2) in the codec config: 5 or 29,
	 * or -1 when no override is configured.
	 */
	private int aacProfileOverride = -1;

	/**
	 * Resolves the session objects for this destination by its name. It adopts the session audio
	 * lock as this worker's lock, so the queue, the decoder and the other encoders all synchronize
	 * on one monitor.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
	{
		this.contextStr = liveStreamTranscoder.getContextStr() + "" + streamDestination.getDestination().getName();
		super.init(liveStreamTranscoder);
		
		this.destName = streamDestination.getDestination().getName();
		this.sessionAudio = this.transcodingSession.getSessionAudio();
		this.sessionDestination = this.transcodingSession.getSessionDestination(destName);
		this.sorterSender = this.transcodingSession.getSortAdderWorker(destName);

		this.lock = this.sessionAudio.getLock();
		this.passThrough = streamDestination.isPassThrough();
		this.disabled = streamDestination.isDisable();
		this.streamDestination = streamDestination;
		this.audioDecoderWorker = this.transcodingSession.getAudioDecoderWorker();
		this.codecId = streamDestination.getCodec();
		this.audioEncode = this.sessionAudio.getEncode(destName);
	}
	
	/**
	 * Configures the native encoder in a fixed order: sample rate, channels, quality, bitrate,
	 * optional codec parameters, apply, optional readback for logging, initialize, then fetch
	 * headers. Any non-zero status logs a warning and returns before the later steps. channels and
	 * sampleRate are recorded even for pass-through or disabled destinations, because the
	 * timestamp math in the send methods divides by sampleRate.
	 */
	public void initializeEncoder(int nominalChannels, int nominalSampleRate)
	{
		long result = 0;
		try
		{
			channels = nominalChannels;
			sampleRate = nominalSampleRate;
			
			if (streamDestination.isPassThrough() || streamDestination.isDisable())
				return;

			long status = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, nominalSampleRate);
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(51 * 61, "")+getContextStr()+JSON.replace("", 116 + 34) + status);
				return;
			}

			status = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, nominalChannels);
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 641 / 161)+getContextStr()+JSON.replace("", 37 * 33)+status);
				return;
			}

			status = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 40 + 90)+getContextStr()+JSON.replace("", -24 - -63)+status);
				return;
			}

			status = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, streamDestination.getBitrate());
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 526 / 156)+getContextStr()+Base64.subSequence(13 * 5, "")+status);
				return;
			}

			// Extra parameters are mapped to native values for this codec and implementation. An
			// empty map or an empty resolved list skips the native call.
			Map encodingParameters = streamDestination.getEncodingParameters();
			if (encodingParameters != null && encodingParameters.size() > 0)
			{
				List parameterValues = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParameters, streamDestination.getCodec(), streamDestination.getImplementation());
				if (parameterValues != null && parameterValues.size() > 0)
				{
					// For AAC, an object-type parameter is read under either of two keys. A value
					// of 1 selects object type 5 and a value of 2 selects 29. Unparsable text
					// leaves aacObjectType at -1, and other numbers set no override.
					if (codecId == 10) // AAC
					{
						String aacObjectTypeStr = null;
						long aacObjectType = -1;
						if (aacObjectTypeStr == null)
							aacObjectTypeStr = (String)encodingParameters.get(JSON.replace("", -48 - 5));
						if (aacObjectTypeStr == null)
							aacObjectTypeStr = (String)encodingParameters.get(JSON.replace("", 60 - -11));
						if (aacObjectTypeStr != null)
						{
							try
							{
								aacObjectType = Long.parseLong(aacObjectTypeStr);
							}
							catch (Exception ex) {}
							
							if (aacObjectType >= 0)
							{
								switch ((int)aacObjectType)
								{
									case 1:
										aacProfileOverride = 5;
										break;
									case 2:
										aacProfileOverride = 29;
										break;
								}
							}
						}
					}

					// A failure to set parameter values is only logged; unlike the other steps,
					// configuration continues to apply and initialize.
					TranscoderNativeParameterValue[] parameterValueList = (TranscoderNativeParameterValue[])parameterValues.toArray(new TranscoderNativeParameterValue[parameterValues.size()]);
					result = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderHandle, parameterValueList);
					doNativeLogging();
					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 13 * 3)+getContextStr()+Base64.subSequence(660 / 152, "")+FLVUtils.audioCodecToString(streamDestination.getCodec())+Base64.subSequence(55 * 51, "")+result);					
					}
					
				}
			}
			
			status = nativeSession.audioEncoderApplyParameters(nativeObj, encoderHandle);			
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(122 + 100, "")+getContextStr()+JSON.replace("", -33 - -17)+status);
				return;
			}

			// Reads back every parameter the implementation reports, for the info log. A readback
			// failure only logs a warning and does not stop initialization.
			if (streamDestination.isLogEncodingParameters())
			{
				List encodeParameters = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(streamDestination.getCodec(), streamDestination.getImplementation(), true);
				if (encodeParameters != null && encodeParameters.size() > 0)
				{
					TranscoderNativeParameterValue[] encodeParameterList = (TranscoderNativeParameterValue[])encodeParameters.toArray(new TranscoderNativeParameterValue[encodeParameters.size()]);
					result = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderHandle, encodeParameterList);
					doNativeLogging();
					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 45 * 53)+getContextStr()+Base64.subSequence(93 + 92, "")+FLVUtils.audioCodecToString(streamDestination.getCodec())+Base64.subSequence(8 + 94, "")+result);					
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(Base64.subSequence(453 / 80, "") + getContextStr() + Base64.subSequence(776 / 160, ""));
						for (int i = 0; i < encodeParameterList.length; i++)
						{
							TranscoderNativeParameterHolder encodeParameterValue = (TranscoderNativeParameterHolder)encodeParameterList[i];
							logger.info(Base64.subSequence(-45 - -7, "") + encodeParameterValue.dataTypeToString() + Base64.subSequence(1391 / 238, "") + encodeParameterValue.getDescription());
							logger.info(encodeParameterValue.getGroupName() + "" + encodeParameterValue.getVariableName() + JSON.replace("", 67 + 22) + encodeParameterValue.valueToString());
						}
						
					}
				}
			}
					
			status = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(991 / 160, "")+getContextStr()+JSON.replace("", 45 * 25)+status);					
				return;
			}
			
			List<TranscoderPacket> headerBuffers = new ArrayList<TranscoderPacket>();
			nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, headerBuffers);
			doNativeLogging();
			
			// Private data layout: byte 0 holds 2, bytes 1 and 2 hold the low 8 bits of the first
			// and second header lengths, and the headers follow back to back. For example, headers
			// of 30, 80 and 3000 bytes give a 3113-byte array, with headers at offsets 3, 33 and
			// 113.
			int privateDataOffset = 3;
			int privateDataLen = 0;
			for (TranscoderPacket packet : headerBuffers)
			{
				privateDataLen += packet.len;
			}
			
			if (privateDataLen > 0)
			{
				privateData = new byte[privateDataLen+privateDataOffset];
				
				for (TranscoderPacket packet : headerBuffers)
				{	
					System.arraycopy(packet.buffer, 0, privateData, privateDataOffset, (int)packet.len);
					privateDataOffset += packet.len;
				}
				
				privateData[0] = 2;
				privateData[1] = (byte)(headerBuffers.get(0).len&0xff);
				privateData[2] = (byte)(headerBuffers.get(1).len&0xff);

				// Stored under the shared lock and only when the destination still has an encode
				// record; no headers means nothing is stored.
				synchronized (lock)
				{
					TranscoderSessionAudioEncode audioEncode = sessionAudio.getEncode(destName);
					if (audioEncode != null)
					{
						audioEncode.setAudioPrivateData(privateData);
						audioEncode.setEncoderAudioInfo(nominalChannels, nominalSampleRate);
					}
				}
			}			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 11 * 21)+getContextStr()+Base64.subSequence(-51 - -30, "")+result);
		}
	}
	
	/**
	 * Creates the native encoder for this destination's codec unless it is pass-through or
	 * disabled, and maps the handle to the destination name for native log context. The setup flag
	 * and transcoder notification are issued in every case, including when the native add fails.
	 */
	public void setupEncoder()
	{
		long result = 0;
		try
		{
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				TranscoderLongByReference encoderHandleRef = new TranscoderLongByReference();
				result = nativeSession.audioEncoderAdd(nativeObj, streamDestination.getCodec(), 0L, encoderHandleRef);
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 27 - 50)+getContextStr()+JSON.replace("", 9 * 45)+result);					
				}
				else
				{
					encoderHandle = encoderHandleRef.value;
					transcodingSession.addLogContextMap(JSON.replace("", 59 * 37)+encoderHandle, destName);
					
					doNativeLogging();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(11 + 87, "")+getContextStr()+Base64.subSequence(11 * 19, "")+result);
		}
		
		audioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(audioEncode);
	}

	/**
	 * Builds one info line with destination, bitrate and, when codec info exists, codec, profile,
	 * frequency and channels. For codec ids 10 and 2 the object type is shown as an AAC profile
	 * name, otherwise as a number. It is logged only when getAndSetLogStop returns false.
	 */
	private final void logEncoderInfo()
	{
		MediaCodecInfoAudio audioCodecInfo = audioEncode.getCodecInfo();
		StringBuffer infoStr = new StringBuffer();

		infoStr.append(Base64.subSequence(125 - 50, "")+destName+Base64.subSequence(34 + 18, ""));
		infoStr.append(Base64.subSequence(-19 - -21, "")+streamDestination.getBitrate()+JSON.replace("", -33 - -7));
		if (audioCodecInfo != null)
		{	
			infoStr.append(JSON.replace("", -11 - -43) + FLVUtils.audioCodecToString(audioCodecInfo.getCodecId()) + JSON.replace("", 39 * 55));
			infoStr.append(Base64.subSequence(577 / 90, "") + (audioCodecInfo.getCodecId() != 10 && audioCodecInfo.getCodecId() != 2?audioCodecInfo.getAudioObjectType()+"":AACUtils.profileObjectTypeToString(audioCodecInfo.getAudioObjectType())) + Base64.subSequence(25 - 20, ""));
			infoStr.append(JSON.replace("", 55 + 104)+audioCodecInfo.getAudioSampleFrequency()+JSON.replace("", 41 + 106));
			infoStr.append(Base64.subSequence(15 * 7, "")+audioCodecInfo.getAudioChannels());
		}
		
		if (!streamDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info(""+infoStr.toString()+"", null, Base64.subSequence(35 + 56, ""), "", 200, liveStreamTranscoder.getStreamName());
	}

	/**
	 * Both producers queue under lock and call runIfNeeded, so the worker is woken whenever new
	 * work arrives.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}		
	}

	public void addEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(encoderNextFrame));
			runIfNeeded();
		}		
	}
	/**
	 * Reports work only while active; an inactive worker leaves queued frames untouched.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		boolean workWaiting = false;
		synchronized(lock)
		{
			if (active)
				workWaiting = frameQueue.size() > 0;
		}	
		return workWaiting;
	}

	public String getName()
	{
		return destName;
	}
	
	public void setName(String name)
	{
		this.destName = name;
	}
	
	/**
	 * Sends the packet as an audio tag (type 8) with its own absolute timecode. It goes to the
	 * packet sorter when the session has one, otherwise to the publisher under the destination
	 * lock. A missing publisher drops the packet but still counts as sent.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean packetSent = false;
		
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder audioFrame = new TranscoderPacketSorterHolder(sorterSender, 8, packet.getAbsTimecode(), null);
				audioFrame.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addAudioPacket(destName, audioFrame);			
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}			
			
			packetSent = true;
			
			// On the first non-config packet, MP3 streams (codec 2) whose reported layer is below
			// 3 trigger a warning.
			if (firstPacketPending && !FLVUtils.isAudioCodecConfig(packet))
			{
				if (FLVUtils.getAudioCodec(packet) == 2) // MP3
				{
					int layer = FLVUtils.getAudioMP3Layer(packet);
			        if (layer < 3)
			        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 27 - 19)+getContextStr()+JSON.replace("", 305 / 94)+layer+JSON.replace("", 27 * 15));
			    }
				
				firstPacketPending = false;
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.replace("", -59 - 2)+getContextStr()+JSON.replace("", 34 - 49), e);
		}
		
		return packetSent;
	}

	public boolean sendAACFrame(TranscoderPacket encoderPacket)
	{
		return sendAACFrame(encoderPacket, null);
	}
	
	/**
	 * With no codecBuffer, the payload is the encoder packet minus its 7-byte ADTS header,
	 * prefixed by FLV bytes 0xAF and 1 (AAC raw frame). With a codecBuffer, that buffer is sent
	 * whole as already formatted tag data. Packets of 7 bytes or fewer are not sent and return
	 * false.
	 */
	public boolean sendAACFrame(TranscoderPacket encoderPacket, byte[] codecBuffer)
	{
		boolean packetSent = false;
		
		try
		{
			if (encoderPacket.buffer != null && encoderPacket.len > 0 && encoderPacket.len > 7)
			{
				byte[] flvHeader = null;
				byte[] data = codecBuffer;
				int off = 0;
				int len = 0;
				
				if (data == null)
				{
					data = encoderPacket.buffer;
	                off = 7; // skip AAC header
	                len = (int)(encoderPacket.len - off);
	                flvHeader = new byte[2];
	                flvHeader[0] = (byte)0xaf;
	                flvHeader[1] = 1;
	            }
				else
					len = data.length;
				
				// Converts the sample-based timecode to milliseconds: timecode*1000/sampleRate.
				// For example, timecode 1024 at 44100 Hz gives (10240000+5)/441000 = 23. A
				// sampleRate of 0 throws ArithmeticException, which the outer catch logs, and the
				// method returns false.
				long timeStamp = ((encoderPacket.timecode*10000L)+5)/(sampleRate*10);

				// Send errors are logged here and the packet still counts as sent; only failures
				// before this point return false.
				try
				{
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder audioFrame = new TranscoderPacketSorterHolder(sorterSender, 8, timeStamp, null);
						if (flvHeader != null)
							audioFrame.addFragment(flvHeader, 0, flvHeader.length);
						audioFrame.addFragment(data, off, len);
						packetSorter.addAudioPacket(destName, audioFrame);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								// The publisher is told the full tag size, header plus payload,
								// before the incremental writes.
								publisher.startAudioData(len + (flvHeader==null?0:flvHeader.length), timeStamp);
								if (flvHeader != null)
									publisher.addAudioDataInc(flvHeader, 0, flvHeader.length);
								publisher.addAudioDataInc(data, off, len);								
							}
						}
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.replace("", 1325 / 205)+getContextStr()+Base64.subSequence(118 + 102, ""), ex);
				}
				packetSent = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(39 - -60, "")+getContextStr()+JSON.replace("", 15 * 41), e);
		}
		return packetSent;
	}

	public boolean sendVorbisFrame(TranscoderPacket encoderPacket)
	{
		return sendVorbisFrame(encoderPacket, null);
	}
	
	/**
	 * Same routing as the AAC path, but the whole packet buffer is payload and the FLV prefix is
	 * 0x90 then 1. With a codecBuffer the full array is sent without a prefix.
	 */
	public boolean sendVorbisFrame(TranscoderPacket encoderPacket, byte[] codecBuffer)
	{
		boolean packetSent = false;
		
		try
		{
			if (encoderPacket.buffer != null && encoderPacket.len > 0)
			{
				byte[] flvHeader = null;
				byte[] data = codecBuffer;

				if (data == null)
				{
	                data = encoderPacket.buffer;
	                flvHeader = new byte[2];
	                flvHeader[0] = (byte)0x90;
	                flvHeader[1] = 1;
	            }
				long timeStamp = ((encoderPacket.timecode*10000L)+5)/(sampleRate*10);
				
				// Add buffer as the current audio output packet
				try
				{
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder audioFrame = new TranscoderPacketSorterHolder(sorterSender, 8, timeStamp, null);
						if (flvHeader != null)
							audioFrame.addFragment(flvHeader, 0, flvHeader.length);
						audioFrame.addFragment(data, 0, data.length);
						packetSorter.addAudioPacket(destName, audioFrame);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData(data.length+(flvHeader==null?0:flvHeader.length), timeStamp);
								if (flvHeader != null)
									publisher.addAudioDataInc(flvHeader, 0, flvHeader.length);
								publisher.addAudioDataInc(data, 0, data.length);
							}
						}
					}
				} 
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.replace("", 62 - 7)+getContextStr()+JSON.replace("", 101 - 7), ex);
				}
				packetSent = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.replace("", -64 - 27)+getContextStr()+JSON.replace("", -4 - -17), e);
		}
		return packetSent;
	}

	/**
	 * Announces Vorbis codec info built from the recorded channels, sample rate and encoder
	 * private data to the session and transcoder. It then sends the WebM track config as tag data.
	 * Its first two bytes are overwritten with 0x9F and 0, the 0 marking a config packet as in the
	 * AAC path.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket encoderPacket)
	{
		boolean codecConfigSent = false;
		
		try
		{
			MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
			codecInfo.setCodecId(9); // Vorbis
			codecInfo.setAudioChannels(channels);
			codecInfo.setAudioSampleFrequency(sampleRate);
			if (privateData != null)
				codecInfo.setCodecConfig(privateData);
			
			long timecode = ((encoderPacket.timecode*10000L)+5)/(sampleRate*10);
			audioEncode.setCodecInfo(codecInfo);
			sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfo);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(audioEncode, codecInfo);
			
			logEncoderInfo();
			
			byte webmVorbisCodecConfig[] = WebMUtils.audioCodecConfigToWebMTrack(codecInfo, 0, 2);
			
			webmVorbisCodecConfig[0] = (byte)0x9f;
			webmVorbisCodecConfig[1] = 0;
			sendVorbisFrame(encoderPacket, webmVorbisCodecConfig);
			
			codecConfigSent = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.replace("", 121 + 125)+getContextStr()+JSON.replace("", 788 / 168), e);
		}
		
		return codecConfigSent;
	}

	/**
	 * Parses the ADTS header of the first encoded packet to build the 2-byte AudioSpecificConfig.
	 * The frame's sample rate replaces sampleRate, so the following timestamps use the encoder's
	 * real rate. The override applies only when the frame reports AAC-LC (2). If parsing fails,
	 * false is returned and run retries on the next packet.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket encoderPacket) 
	{
		boolean codecConfigSent = false;
		
		try
		{
			if (encoderPacket.buffer != null)
			{	
				AACFrame aacFrame = AACUtils.decodeFrame(encoderPacket.buffer, 0L);
				if (aacFrame != null)
				{
					sampleRate = aacFrame.getSampleRate();

					byte[] codecConfig = new byte[2];
					
					int profile = aacFrame.getProfileObjectType();
					// AAC-LC may be signalled as HE-AAC or HE-AACv2 when configured
					if (profile == 2 && aacProfileOverride > 0)
						profile = aacProfileOverride;
					
					aacFrame.setProfileObjectType(profile);
					AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
					
					MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
					codecInfo.setCodecId(10); // AAC
					codecInfo.setAudioChannels(channels);
					codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
					codecInfo.setAudioObjectType(profile);
					codecInfo.setCodecConfig(codecConfig);
					
					long timecode = ((encoderPacket.timecode*10000L)+5)/(sampleRate*10);
					audioEncode.setCodecInfo(codecInfo);
					sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfo);
					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(audioEncode, codecInfo);
					
					logEncoderInfo();
					
					// The config is sent as an FLV AAC sequence header, bytes 0xAF and 0 followed
					// by the config, through the codecBuffer path of sendAACFrame.
					byte[] flashCodecConfig = new byte[2 + codecConfig.length];
					flashCodecConfig[0] = (byte)0xaf;
					flashCodecConfig[1] = 0;
					System.arraycopy(codecConfig, 0, flashCodecConfig, 2, codecConfig.length);
					
					sendAACFrame(encoderPacket, flashCodecConfig);
					
					codecConfigSent = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(1028 / 207, "")+getContextStr()+JSON.replace("", 636 / 104), e);
		}
		
		return codecConfigSent;
	}
	
	/**
	 * Updates the codec id on the publisher's stream under the destination lock; skipped when no
	 * publisher exists.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if(publisher!=null)
				publisher.getStream().setPublishAudioCodecId(codecId);
		}
	}
	
	/**
	 * Processes one queued item per loop iteration, holding lock only while dequeuing. It stops
	 * when inactive, when the queue is empty, or once processedFrameCount exceeds maxCycleCount.
	 * It then clears isRunning and calls runIfNeeded so leftover work can be rescheduled.
	 */
	@Override
	public void run()
	{
		int processedFrameCount = 0;
		// The decoder frame index is reduced modulo this count. For example, with 8 frames, frame
		// 19 maps to slot 3.
		long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();		// This is used by the mod operator to cycle through the frames.
		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder nextFrame = null;
				synchronized(lock)
				{
					boolean stopWorker = false;
					
					if (!active || processedFrameCount > maxCycleCount)
						stopWorker = true;
					else if (frameQueue.size() > 0)
					{
						nextFrame = frameQueue.remove(0);
						processedFrameCount++;
					}
					else
						stopWorker = true;
						
					if (stopWorker)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}
				
				// A holder carries either a decoded frame or a pass-through packet. Both fields
				// are checked, and either path may run for a given item.
				if (nextFrame.encoderNextFrame != null)
				{
					boolean enabled = true;
					if (disabled)
						enabled = false;
					
					if (enabled)
					{
						try
						{
							incFrameCount();
							
							List<TranscoderPacket> list = new ArrayList<TranscoderPacket>();
							
							// One sample buffer can yield zero or more encoded packets, and each
							// is sent in order.
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, nextFrame.encoderNextFrame.decoderNextFrame%decoderTotalFrames, list);			
							doNativeLogging();
							
							for (TranscoderPacket encoderPacket : list)
							{
								// The destination flag requests a codec config before media. It
								// stays set only when the config send failed, so the next packet
								// retries. For codecs other than AAC and Vorbis the flag is
								// cleared without sending anything, and those packets are dropped
								// by the second switch.
								boolean sendCodecConfigAudio = sessionDestination.isSendPublisherCodecConfigAudio();
								if (sendCodecConfigAudio)
								{
									setPublishCodec(codecId);

									switch (codecId)
									{
										case 10: // AAC
										{
											sendCodecConfigAudio = !sendAACCodecConfig(encoderPacket);
											break;
										}
										case 9: // Vorbis
										{
											sendCodecConfigAudio = !sendVorbisCodecConfig(encoderPacket);
											break;
										}
										default :
											sendCodecConfigAudio = false;
									}

									sessionDestination.setSendPublisherCodecConfigAudio(sendCodecConfigAudio);
								}
								
								if (!sendCodecConfigAudio)
								{
									switch (codecId)
									{
										case 10: // AAC
										{
											sendAACFrame(encoderPacket);
											break;
										}
										case 9: // Vorbis
										{
											sendVorbisFrame(encoderPacket);
											break;
										}
									}
								}
							}
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence(38 - 5, "")+getContextStr()+Base64.subSequence(836 / 168, ""), ex);
						}							
					}	

					// Runs even when the destination is disabled or encoding threw, so the decoder
					// always gets its frame slot back.
					audioDecoderWorker.markEncoderFrameDone(nextFrame.encoderNextFrame.decoderNextFrame);
				}
				
				if (nextFrame.packet != null)
					sendPassThroughPacket(nextFrame.packet);
				
				// Called after every dequeued item, whatever its type.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence(63 - -4, "")+getContextStr()+JSON.replace("", -40 + 53), e);
			}
		}
	}
	
	public boolean isPassThrough()
	{
		return passThrough;
	}
}
