/*
 * Turns FLV-tagged audio, video and ID3 data packets into output bytes for segmented live
 * streaming: MPEG-TS packets for the PAT/PMT header, for single video frames and for groups of
 * audio or data, or bare elementary-stream bytes for audio-only output. One instance keeps state
 * across calls: the decoded AAC config, the video codec config parts, and one context object per
 * PID that is handed to tsWrap each time. Packets of one stream should therefore pass through one
 * instance in order. Codec config must arrive, through the ingest methods or inside an audio list,
 * before the frames that need it; AAC frames seen earlier are dropped. Every method except the
 * static ID3 helper and the accessors catches exceptions, logs them and returns null or whatever
 * was built so far.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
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
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketizerLive
{
	/**
	 * Default PIDs for the three elementary streams; they are written into the PMT and into each
	 * PES wrap, so both must use the same values.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;
	/**
	 * Passed to fillPAT and fillPMT and advanced once per successful header; cleared by
	 * resetCounters.
	 */
	private long packetCount = 0L;
	private boolean forceH264BaselineProfile = false;
	/**
	 * A negative value leaves the profile in the decoded AAC config alone; zero or more overwrites
	 * it before each ADTS header is built.
	 */
	private int forceAACProfile = -1;
	/**
	 * Last decoded AAC codec config, shared by every AAC path; it stays until a later config
	 * packet replaces it, and a forced profile is written into it permanently.
	 */
	private AACFrame aacCodecConfig = null;
	private boolean enableDataEvents = true;
	/**
	 * Only the video wrap copies this into sendZeroLengthPES; the audio and data wraps always set
	 * it to false.
	 */
	private boolean alwaysSendZeroPacketLen = false;

	private ICupertinoEncryptor encryptor = null;

	/**
	 * Carries the H.264/H.265 config parts stored by videoCodecConfigIngest into
	 * prepareVideoFrame, along with per-call options.
	 */
	private CupertinoTransportStreamVideoFrameContext videoFrameContext = new CupertinoTransportStreamVideoFrameContext();

	/**
	 * These contexts live as long as the packetizer, so whatever tsWrap keeps in them carries from
	 * one call to the next until resetCounters clears continuity.
	 */
	private CupertinoTransportStreamPIDContext videoPIDContext = new CupertinoTransportStreamPIDContext();
	private CupertinoTransportStreamPIDContext audioPIDContext = new CupertinoTransportStreamPIDContext();
	private CupertinoTransportStreamPIDContext dataPIDContext = new CupertinoTransportStreamPIDContext();

	/**
	 * Call when a new stream starts, so that the header counter and the continuity state of all
	 * three PIDs restart together.
	 */
	public void resetCounters()
	{
		packetCount = 0L;
		videoPIDContext.resetContinuity();
		audioPIDContext.resetContinuity();
		dataPIDContext.resetContinuity();
	}
	
	public static byte[] getAudioID3TagHeader(long timecode, int codecId, MediaCodecInfoAudio audio, boolean signalSync)
	{
		return CupertinoTransportStreamUtils.getAudioID3TagHeader(timecode, codecId, audio, signalSync);
	}
	
	/**
	 * Shorthand that passes no codec details and disables data events for the PMT.
	 */
	public byte[] getTSHeader(int videoCodecId, int audioCodecId)
	{
		return getTSHeader(videoCodecId, null, audioCodecId, null, false);
	}

	/**
	 * Builds a fixed 376-byte buffer and fills the PAT into the first packet and the PMT into the
	 * second, both with the current packetCount. If a fill call throws, the error is logged and
	 * the allocated buffer is still returned, possibly only partly filled, and packetCount is not
	 * advanced.
	 */
	public byte[] getTSHeader(int videoCodecId, MediaCodecInfoVideo videoInfo, int audioCodecId, MediaCodecInfoAudio audioInfo, boolean enableDataEvents)
	{
		byte[] headerData = null;
		try
		{
			int offset = 0;

			// two 188-byte TS packets: PAT followed by PMT
			headerData = new byte[376];

			TransportStreamUtils.fillPAT(headerData, offset, packetCount);

			int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodecId);
			int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodecId);
			offset += 188;

			// The data PID slot is chosen from the instance field, giving -1 when the field is
			// false, while the parameter of the same name is forwarded only as the last argument.
			TransportStreamUtils.fillPMT(headerData, offset, packetCount, false, videoPID, audioPID, this.enableDataEvents ? dataPID : -1, videoStreamType, audioStreamType, videoInfo, audioInfo, enableDataEvents);

			packetCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.subSequence(282 / 55, ""), e);
		}
		return headerData;
	}

	/**
	 * Returns the ID3 frames serialized with flags (true, false, 0), or null when the frames are
	 * null or empty.
	 */
	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		byte[] data = null;
		try
		{
			if (id3Frames != null && id3Frames.getSize() > 0)
				data = id3Frames.serialize(true, false, 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.subSequence(850 / 191, ""), e);
		}
		return data;
	}

	/**
	 * Concatenates every packet after dropping its first byte, the FLV audio tag header. Two
	 * packets of 418 and 419 bytes give 417 + 418 = 835 output bytes. An empty list, or one whose
	 * payloads are all empty, gives null.
	 */
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> audioPacketHolderList)
	{
		byte[] data = null;
		try
		{
			int dataLen = 0;
			// The first pass only sums lengths so that the output can be allocated once at its
			// exact size.
			for (CupertinoPacketHolder packetHolder : audioPacketHolderList)
				dataLen += (packetHolder.getPacket().getSize() - 1);

			if (dataLen > 0)
			{
				data = new byte[dataLen];
				int bufLen = 0;

				for (CupertinoPacketHolder packetHolder : audioPacketHolderList)
				{
					AMFPacket audioPacket = packetHolder.getPacket();
					int packetLen = audioPacket.getSize();
					byte[] packetData = audioPacket.getData();

					System.arraycopy(packetData, 1, data, bufLen, packetLen - 1);
					bufLen += packetLen - 1;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.subSequence(11 * 63, ""), e);
		}
		return data;
	}

	/**
	 * Same as dataPacketsToMP3: serialized ID3 frames, or null if there are none.
	 */
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		byte[] data = null;
		try
		{
			if (id3Frames != null && id3Frames.getSize() > 0)
				data = id3Frames.serialize(true, false, 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.subSequence(59 * 3, ""), e);
		}
		return data;
	}

	/**
	 * Same as dataPacketsToMP3: serialized ID3 frames, or null if there are none.
	 */
	public byte[] dataPacketsToAC3(ID3Frames id3Frames)
	{
		byte[] data = null;
		try
		{
			if (id3Frames != null && id3Frames.getSize() > 0)
				data = id3Frames.serialize(true, false, 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.replace("", 23 * 9), e);
		}
		return data;
	}

	/**
	 * Same byte layout as audioPacketsToMP3: each payload without its first byte, concatenated in
	 * list order, or null when the total is zero.
	 */
	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> audioPacketHolderList)
	{
		byte[] data = null;
		try
		{
			int dataLen = 0;
			for (CupertinoPacketHolder packetHolder : audioPacketHolderList)
				dataLen += (packetHolder.getPacket().getSize() - 1);

			if (dataLen > 0)
			{
				data = new byte[dataLen];
				int bufLen = 0;

				for (CupertinoPacketHolder packetHolder : audioPacketHolderList)
				{
					AMFPacket audioPacket = packetHolder.getPacket();
					int packetLen = audioPacket.getSize();
					byte[] packetData = audioPacket.getData();

					System.arraycopy(packetData, 1, data, bufLen, packetLen - 1);
					bufLen += packetLen - 1;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.replace("", 75 + 117), e);
		}
		return data;
	}

	/**
	 * Builds a raw ADTS stream from the AAC packets in the list; packets of other codecs are
	 * ignored. Config packets update the shared aacCodecConfig and add no bytes, and raw frames
	 * are dropped until a config is known.
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> audioPacketHolderList)
	{
		byte[] data = null;
		try
		{
			CupertinoTransportStreamWaitingAudio audio = new CupertinoTransportStreamWaitingAudio();
			for (CupertinoPacketHolder packetHolder : audioPacketHolderList)
			{
				AMFPacket audioPacket = packetHolder.getPacket();
				long timecode = packetHolder.getTimecode90();

				int frameInfo = audioPacket.getFirstByte();
				int frameType = audioPacket.getSecondByte();
				byte[] packetData = audioPacket.getData();
				int packetLen = audioPacket.getSize();
				int audioCodecId = FLVUtils.getAudioCodec(frameInfo);

				// codec 10 is AAC; packet type 0 is codec config, 1 is raw frame
				if (audioCodecId == 10 && frameType != 1)
				{
					// Types other than 0 and 1 fall through here as well and are skipped without
					// changing the config.
					if (frameType == 0)
						this.aacCodecConfig = AACUtils.decodeAACCodecConfig(packetData, 2);
					continue;
				}
				else if (audioCodecId == 10 && this.aacCodecConfig != null)
				{
					// 7-byte ADTS header replaces the 2-byte FLV audio tag header
					this.aacCodecConfig.setSize(packetLen - 2 + 7);
					byte[] frameHeader = new byte[7];
					if (this.forceAACProfile >= 0)
						this.aacCodecConfig.setProfileObjectType(this.forceAACProfile);
					AACUtils.frameToDTSBuffer(this.aacCodecConfig, frameHeader, 0);

					byte[] audioPacketEnc = packetData;
					int audioPacketOffset = 2;
					int audioPacketLen = packetLen - audioPacketOffset;
					byte[] encryptedAudioPacket = null;
					// The encryptor receives the payload without its 2-byte header, plus the ADTS
					// header length; if it returns an array, the whole array replaces the payload.
					if (this.encryptor != null && (encryptedAudioPacket = this.encryptor.encryptAudioFrame(audioCodecId, audioPacketEnc, audioPacketOffset, audioPacketLen, frameHeader.length)) != null)
					{
						audioPacketEnc = encryptedAudioPacket;
						audioPacketOffset = 0;
						audioPacketLen = audioPacketEnc.length;
					}

					audio.fragments.add(new PacketFragment(frameHeader, 0, frameHeader.length));
					audio.size += frameHeader.length;

					audio.fragments.add(new PacketFragment(audioPacketEnc, audioPacketOffset, audioPacketLen));
					audio.size += audioPacketLen;

					audio.codec = audioCodecId;
					audio.count++;

					// The first frame's timecode is kept while the field still holds -1; only the
					// concatenated bytes are returned, not the timecodes.
					if (audio.timecode == -1L)
						audio.timecode = timecode;
					audio.lastTimecode = timecode;
					continue;
				}
			}
			// The fragments still point into the packet buffers, so the bytes are copied out here,
			// in order, before the method returns.
			if (audio.size > 0)
			{
				data = new byte[audio.size];
				int bufLen = 0;
				for (PacketFragment fragment: audio.fragments)
				{
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, bufLen, fragment.getLen());
					bufLen += fragment.getLen();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.replace("", 507 / 169), e);
		}
		return data;
	}

	/**
	 * Wraps the serialized ID3 frames as one PES on the data PID, timed by ts90, with no DTS or
	 * PCR. It returns null when there are no frames or serialization gives null.
	 */
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long ts90)
	{
		int mp3DataSize = 0;
		byte[] ts = null;
		try
		{
			if (id3Frames != null && id3Frames.getSize() > 0)
			{
				byte[] mp3Data = id3Frames.serialize(true, false, 0);
				if (mp3Data != null)
				{
					List<PacketFragment> mp3DataFragList = new ArrayList<PacketFragment>();
					mp3DataFragList.add(new PacketFragment(mp3Data, 0, mp3Data.length));
					mp3DataSize = mp3Data.length;

					// Every field of the shared context is set again on each call because the same
					// object is reused by all data wraps.
					this.dataPIDContext.sendZeroLengthPES = false;
					this.dataPIDContext.pts = ts90;
					this.dataPIDContext.dts = -1L;
					this.dataPIDContext.pcr = -1L;
					this.dataPIDContext.pid = this.dataPID;
					this.dataPIDContext.streamId = -67;
					this.dataPIDContext.signalSyncFrame = true;

					ts = CupertinoTransportStreamUtils.tsWrap(this.dataPIDContext, mp3DataFragList, mp3DataSize);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.subSequence(124 / 41, ""), e);
		}
		return ts;
	}

	/**
	 * Packs the list into one PES on the audio PID: AAC frames get ADTS headers as in
	 * audioPacketsToAAC, codecs 1 and 2 lose their 1-byte tag header, and other codecs are
	 * skipped.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> audioPacketHolderList)
	{
		byte[] ts = null;
		try
		{
			CupertinoTransportStreamWaitingAudio audio = new CupertinoTransportStreamWaitingAudio();
			for (CupertinoPacketHolder packetHolder : audioPacketHolderList)
			{
				AMFPacket audioPacket = packetHolder.getPacket();
				long timecode = packetHolder.getTimecode90();

				int frameInfo = audioPacket.getFirstByte();
				int frameType = audioPacket.getSecondByte();
				byte[] packetData = audioPacket.getData();
				int packetLen = audioPacket.getSize();
				int audioCodecId = FLVUtils.getAudioCodec(frameInfo);

				if (audioCodecId == 10 && frameType != 1)
				{
					if (frameType == 0)
						this.aacCodecConfig = AACUtils.decodeAACCodecConfig(packetData, 2);
					continue;
				}
				else if (audioCodecId == 10 && this.aacCodecConfig == null)
				{
					continue;
				}

				if (audioCodecId == 10)
				{
					this.aacCodecConfig.setSize(packetLen - 2 + 7);

					byte[] frameHeader = new byte[7];
					if (this.forceAACProfile >= 0)
						this.aacCodecConfig.setProfileObjectType(this.forceAACProfile);
					AACUtils.frameToDTSBuffer(this.aacCodecConfig, frameHeader, 0);

					byte[] audioPacketEnc = packetData;
					int audioPacketOffset = 2;
					int audioPacketLen = packetLen - audioPacketOffset;
					byte[] encryptedAudioPacket = null;
					if (this.encryptor != null && (encryptedAudioPacket = this.encryptor.encryptAudioFrame(audioCodecId, audioPacketEnc, audioPacketOffset, audioPacketLen, frameHeader.length)) != null)
					{
						audioPacketEnc = encryptedAudioPacket;
						audioPacketOffset = 0;
						audioPacketLen = audioPacketEnc.length;
					}

					audio.fragments.add(new PacketFragment(frameHeader, 0, frameHeader.length));
					audio.size += frameHeader.length;

					audio.fragments.add(new PacketFragment(audioPacketEnc, audioPacketOffset, audioPacketLen));
					audio.size += audioPacketLen;

					audio.codec = audioCodecId;
					audio.count++;
					if (audio.timecode == -1L)
						audio.timecode = timecode;
					audio.lastTimecode = timecode;
					continue;
				}
				else if (audioCodecId == 2 || audioCodecId == 1)
				{
					// MP3-style payload: skip the 1-byte FLV audio tag header
					byte[] audioPacketEnc = packetData;
					int audioPacketOffset = 1;
					int audioPacketLen = packetLen - audioPacketOffset;
					byte[] encryptedAudioPacket = null;
					// For these codecs the encryptor is told no header is placed in front of the
					// payload.
					if (this.encryptor != null && (encryptedAudioPacket = this.encryptor.encryptAudioFrame(audioCodecId, audioPacketEnc, audioPacketOffset, audioPacketLen, 0)) != null)
					{
						audioPacketEnc = encryptedAudioPacket;
						audioPacketOffset = 0;
						audioPacketLen = audioPacketEnc.length;
					}

					audio.fragments.add(new PacketFragment(audioPacketEnc, audioPacketOffset, audioPacketLen));
					audio.size += audioPacketLen;

					audio.codec = audioCodecId;
					audio.count++;
					if (audio.timecode == -1L)
						audio.timecode = timecode;
					audio.lastTimecode = timecode;
					continue;
				}
			}
			// The whole group gets the first frame's timecode as its PTS; frames at 90000, 92090
			// and 94180 produce one PES stamped 90000. When nothing was collected, the context
			// stays untouched and null is returned.
			if (audio.size > 0)
			{
				this.audioPIDContext.sendZeroLengthPES = false;
				this.audioPIDContext.pts = audio.timecode;
				this.audioPIDContext.dts = -1L;
				this.audioPIDContext.pcr = -1L;
				this.audioPIDContext.pid = this.audioPID;
				this.audioPIDContext.streamId = -64;
				this.audioPIDContext.signalSyncFrame = true;
				ts = CupertinoTransportStreamUtils.tsWrap(this.audioPIDContext, audio.fragments, audio.size);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.replace("", 45 * 19), e);
		}
		return ts;
	}

	/**
	 * Wraps a single H.264 or H.265 frame as one PES on the video PID. Packets shorter than 5
	 * bytes, other codecs, and H.264 packets whose type is not 1 give null.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder packetHolder)
	{
		byte[] frameFragments = null;
		try
		{
			AMFPacket videoPacket = packetHolder.getPacket();
			if (videoPacket.getSize() >= 5)
			{
				int frameInfo = videoPacket.getFirstByte();
				int frameType = videoPacket.getSecondByte();
				int videoCodecId = FLVUtils.getVideoCodec(frameInfo);

				// codec 7 is H.264, 12 is H.265; packet type 1 is a NALU frame
				if ((videoCodecId == 7 || videoCodecId == 12) && (videoCodecId != 7 || frameType == 1))
				{
					byte[] packetData = videoPacket.getData();
					long timecode = packetHolder.getTimecode90();
					boolean signalSync = FLVUtils.isVideoKeyFrame(videoPacket);
					
					// composition time offset in milliseconds, scaled to the 90kHz clock
					int cto = FLVUtils.getVideoTimecodeOffset(packetData) * 90;
					// DTS is the holder's 90 kHz timecode and PTS adds the composition offset: at
					// 900000 with a 40 ms offset, cto is 3600 and the PTS is 903600.
					long dts = timecode;
					long pts = dts + cto;
					// The options are copied on every frame, so setter changes take effect from
					// the next frame on.
					this.videoFrameContext.forceH264BaselineProfile = this.forceH264BaselineProfile;
					this.videoFrameContext.encryptor = this.encryptor;
					CupertinoTransportStreamVideoFrameResult frameResult = CupertinoTransportStreamUtils.prepareVideoFrame(this.videoFrameContext, videoPacket);

					// Nothing is wrapped when prepareVideoFrame returns null or no fragments.
					if (frameResult != null && frameResult.fragCount > 0)
					{
						this.videoPIDContext.sendZeroLengthPES = this.alwaysSendZeroPacketLen;
						this.videoPIDContext.pts = pts;
						this.videoPIDContext.dts = dts;
						// The PCR is taken straight from the DTS of each video frame.
						this.videoPIDContext.pcr = dts;
						this.videoPIDContext.pid = this.videoPID;
						this.videoPIDContext.streamId = -32;
						this.videoPIDContext.signalSyncFrame = signalSync;

						frameFragments = CupertinoTransportStreamUtils.tsWrap(this.videoPIDContext, frameResult.pendingFragments, frameResult.fragSize);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.subSequence(842 / 218, ""), e);
		}
		return frameFragments;
	}

	/**
	 * Stores the AAC config from an FLV audio packet of type 0 so that later frame conversions can
	 * build ADTS headers; other packets are ignored.
	 */
	public void audioCodecConfigIngest(AMFPacket audioPacket)
	{
		try
		{
			if (audioPacket.getSize() >= 2)
			{
				int frameInfo = audioPacket.getFirstByte();
				int frameType = audioPacket.getSecondByte();
				int audioCodecId = FLVUtils.getAudioCodec(frameInfo);
				byte[] packetData = audioPacket.getData();
				audioPacket.getSize();

				if (audioCodecId == 10 && frameType != 1)
				{
					if (frameType == 0)
						this.aacCodecConfig = AACUtils.decodeAACCodecConfig(packetData, 2);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.replace("", 39 * 53), e);
		}
	}

	/**
	 * Stores the config record parts and decoded info for the matching codec in videoFrameContext
	 * for use by videoPacketToTS; packets of other codecs or non-config packets leave it
	 * unchanged.
	 */
	public void videoCodecConfigIngest(AMFPacket videoPacket)
	{
		try
		{
			if (videoPacket.getSize() >= 2)
			{
				int frameInfo = videoPacket.getFirstByte();
				int frameType = videoPacket.getSecondByte();
				int videoCodecId = FLVUtils.getVideoCodec(frameInfo);
				byte[] packetData = videoPacket.getData();
				int packetLen = videoPacket.getSize();

				// codec config record follows the 5-byte FLV video tag header
				if (FLVUtils.isVideoCodecConfig(frameInfo, frameType))
					if (videoCodecId == 7)
					{
						this.videoFrameContext.h264CodecConfigPart = H264Utils.breakApartAVCC(packetData, 5, packetLen - 5);
						// The decoded info shares one slot for both codecs, so the last config
						// ingested wins.
						this.videoFrameContext.h26xCodecConfigInfo = H264Utils.decodeAVCC(packetData, 5, packetLen - 5);
					}
					else if (videoCodecId == 12)
					{
						this.videoFrameContext.h265CodecConfigPart = H265Utils.breakApartHVCC(packetData, 5, packetLen - 5);
						this.videoFrameContext.h26xCodecConfigInfo = H265Utils.decodeHVCC(packetData, 5, packetLen - 5);
					}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.replace("", 732 / 105), e);
		}
	}

	public boolean isForceH264BaselineProfile()
	{
		return this.forceH264BaselineProfile;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public int getForceAACProfile()
	{
		return this.forceAACProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public boolean isEnableDataEvents()
	{
		return this.enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public ICupertinoEncryptor getEncryptor()
	{
		return this.encryptor;
	}

	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}

	/**
	 * A changed PID is used by the next wrap; the PMT lists the PIDs current when getTSHeader last
	 * ran.
	 */
	public void setVideoPID(int videoPID)
	{
		this.videoPID = videoPID;
	}

	public void setAudioPID(int audioPID)
	{
		this.audioPID = audioPID;
	}

	public void setDataPID(int dataPID)
	{
		this.dataPID = dataPID;
	}
	
	public void setAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen)
	{
		this.alwaysSendZeroPacketLen = alwaysSendZeroPacketLen;
	}

	public boolean getAlwaysSendZeroPacketLen()
	{
		return this.alwaysSendZeroPacketLen;
	}

}
