/*
 * Sends each reassembled video packet to its track, but only once RTCP time sync is ready and, for
 * codecs that need it, once codec configuration is known. For codec 7 and 12 packets the
 * configuration can be taken from the packet itself and stored on the track. Subclasses supply
 * isCodecConfig and getCodecConfig; the base versions report none. The first packet written is
 * preceded by a codec-config write, tracked by isFirstPacket. Each packet's timecode is mapped
 * through the RTCP handler before writing.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase {
	/**
	 * Cleared once the first packet passes both gates, so the codec-config write happens only once
	 * per instance, even if getCodecConfig returned null at that moment.
	 */
	protected boolean isFirstPacket = true;

	public RTPDePacketizerVideoBase() {
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem) {
		super.init(rtpContext, dePacketizerItem);
	}

	/**
	 * Hook for subclasses. With this base answer of false, codec 8 packets are always dropped at
	 * the configuration gate unless a subclass overrides it.
	 */
	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}
	
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}

	protected void sendPacket(RTPTrack track, RTPPacket rtpPacket, boolean deferPlayback) {
		
		try {
			
			int timescale = track.getTimescale();
			
			// Local only: a configuration found in this packet lets it through now, and later
			// calls rely on the override reading the track.
			boolean isCodecConfig = isCodecConfig(track);
			
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, rtpPacket.getTimecode());

			// codec 7: H.264, codec 12: H.265, codec 8: VP8
			if (rtpPacket.getCodec() == 7)
			{
				// Extraction runs before the time-sync check, so configuration can be captured
				// from a packet that is then dropped because sync is not ready.
				if (!isCodecConfig)
				{
					RTPPacketCodecConfigInfo configInfo = rtpPacket.getH264CodecConfigInfo(track);
					if (configInfo != null)
					{
						byte profileLevelIdBytes[] = track.getProfileLevelIdBytes();
						byte codecConfig[] = RTPUtils.formatH264CodecConfig(configInfo.sps, configInfo.ppss, profileLevelIdBytes);
						track.setCodecConfig(codecConfig);
						isCodecConfig = true;
					}
				}
			}
			else if (rtpPacket.getCodec() == 12)
			{
				if (!isCodecConfig)
				{
					RTPPacketCodecConfigInfo configInfo = rtpPacket.getH265CodecConfigInfo(track);
					if (configInfo != null)
					{
						byte profileLevelIdBytes[] = track.getProfileLevelIdBytes();
						byte codecConfig[] = H265Utils.codecConfigInfoToHVCC(configInfo);
						track.setCodecConfig(codecConfig);
						isCodecConfig = true;
					}
				}	
			}

			// Packets that arrive before RTCP time sync are discarded rather than queued.
			if (!timeSyncReady)
			{
				checkRTCPMissingWarning();
				return;
			}

			// Codecs 7, 12 and 8 need configuration before any packet is written; every other
			// codec passes without it.
			if ((rtpPacket.getCodec() == 7 || rtpPacket.getCodec() == 12 || rtpPacket.getCodec() == 8) && !isCodecConfig)
			{
				return;
			}
			
			long packetTimecode = rtcpHandler.convertTimeSyncTimecode(rtpPacket.getTimecode(), timescale);
			
			if (isFirstPacket)
			{
				if (rtpPacket.getCodec() == 7 || rtpPacket.getCodec() == 12)
				{
					byte[] codecConfigBytes  = getCodecConfig(track);
					if (debugLog)
						WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.subSequence(43 + 72, "") + (codecConfigBytes == null ? JSON.replace("", 509 / 105) : DebugUtils.formatBytes(codecConfigBytes)));
					if (codecConfigBytes != null)
						RTPUtils.writeCodecConfig(track, packetTimecode, codecConfigBytes);
				}
				else if (rtpPacket.getCodec() == 8)
				{
					byte[] codecConfigBytes  = getCodecConfig(track);
					if (debugLog)
						WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(JSON.replace("", -20 - -56) + (codecConfigBytes == null ? JSON.replace("", 1 + 16) : DebugUtils.formatBytes(codecConfigBytes)));
					if (codecConfigBytes != null)
						RTPUtils.writeCodecConfig(track, packetTimecode, codecConfigBytes, rtpPacket.getCodec());
				}
				
				isFirstPacket = false;
			}
			
			if (debugLog)
				rtpPacket.setDebugLog(true);
			
			rtpPacket.write(track, packetTimecode, deferPlayback);
		}
		catch (Exception e) {
			// A failure loses only this packet and is logged; the next call starts afresh.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.subSequence(13 + 89, ""), e);
		}
	}
}
