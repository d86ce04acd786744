package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.live.LivePlayer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The live player of an RTSP play stream: the packets LivePlayer picks go to the RTP packetizers
 * of the RTP stream's tracks (audio, video, or the one MPEG-TS stream track) instead of RTMP chunks.
 */
public class RTPPlayer extends LivePlayer
{
	private long rtpTargetAudioPacketSeq = -1;
	private long rtpTargetVideoPacketSeq = -1;
	private long vodStartTC = -1;

	public RTPPlayer(IMediaStreamPlay stream)
	{
		super(stream);
	}

	/**
	 * A stream track, when the RTP stream has one, takes every packet type. Otherwise type 8 goes
	 * to the audio track and type 9 to the video track, and any other type gets null.
	 */
	protected RTPTrack getTrack(RTPStream rtpStream, int packetType)
	{
		if (rtpStream == null)
			return null;
		RTPTrack track = rtpStream.getStreamTrack();
		if (track != null)
			return track;
		if (packetType == 8)
			return rtpStream.getAudioTrack();
		if (packetType == 9)
			return rtpStream.getVideoTrack();
		return null;
	}

	@Override
	protected int packetOutput(OutputStream out, IMediaStream stream, AMFPacket amfPacket, long tc0, AMFObj amfObj, byte[] writeBuffer, int chunkSize)
	{
		// Counted before the track lookup, so packets dropped for lack of a track or packetizer
		// still add to packetsSent.
		packetsSent++;
		// stream is the source stream; the RTP stream belongs to this player's own (play) stream
		IMediaStream playStream = this.stream == null ? null : this.stream.getParent();
		RTPStream rtpStream = playStream == null ? null : playStream.getRTPStream();
		RTPTrack track = getTrack(rtpStream, amfPacket.getType());
		if (track == null)
			return 0;
		IRTPPacketizer packetizer = track.getRTPPacketizer();
		if (packetizer == null)
			return 0;
		// The packetizer gets the packet's absolute timecode, not tc0, and its return value is the
		// byte count reported for this packet.
		return packetizer.handleAMFPacket(out, stream, track, amfPacket, amfPacket.getAbsTimecode());
	}

	/**
	 * One pass of the player; the packetizers that gather several frames into one RTP packet are flushed at its end.
	 */
	@Override
	public int play(IMediaStream stream, OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts)
	{
		// Packetizers are flushed only after super.play, so what they buffered during this pass
		// goes out in the same pass and its bytes are added to the returned length.
		int len = super.play(stream, out, aObj, vObj, dObj, counts);
		IMediaStream playStream = this.stream == null ? null : this.stream.getParent();
		RTPStream rtpStream = playStream == null ? null : playStream.getRTPStream();
		if (rtpStream != null)
		{
			for (String trackName : rtpStream.getTrackNames())
			{
				RTPTrack track = rtpStream.getTrack(trackName);
				if (track != null && track.getRTPPacketizer() != null)
					len += track.getRTPPacketizer().flushPackets(out, stream, track);
			}
		}
		return len;
	}

	/**
	 * With no RTP stream, track or packetizer for the type, 1 is returned as the next sequence.
	 */
	private int getNextSequence(int packetType)
	{
		IMediaStream parent = stream == null ? null : stream.getParent();
		RTPTrack track = getTrack(parent == null ? null : parent.getRTPStream(), packetType);
		if (track != null && track.getRTPPacketizer() != null)
			return track.getRTPPacketizer().getNextSequence();
		return 1;
	}

	public int getNextVideoSequence()
	{
		return getNextSequence(9);
	}

	public int getNextAudioSequence()
	{
		return getNextSequence(8);
	}

	/**
	 * The packets of the source stream within durationMs of its first packet.
	 */
	@SuppressWarnings("rawtypes")
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, long durationMs)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		IMediaStream parent = stream == null ? null : stream.getParent();
		if (parent == null)
			return ret;
		List packets = getPlayPackets(parent);
		if (packets == null)
			return ret;
		long firstTC = -1;
		// Walks a copy of the list, so changes made to the list meanwhile do not disturb the
		// iteration.
		for (Object o : new ArrayList(packets))
		{
			AMFPacket p = (AMFPacket)o;
			if (firstTC < 0)
				firstTC = p.getAbsTimecode();
			// The window is measured from the first packet and is inclusive. With the first packet
			// at 1000 and durationMs 500, packets up to 1500 are kept. The walk stops at the first
			// packet past the window, so later packets are never looked at.
			if (p.getAbsTimecode() - firstTC > durationMs)
				break;
			ret.add(p);
		}
		return ret;
	}

	public void resetVODThrottling(long startTC)
	{
		this.vodStartTC = startTC;
	}

	public long getVODStartTC()
	{
		return vodStartTC;
	}

	public long getRTPTargetAudioPacketSeq()
	{
		return rtpTargetAudioPacketSeq;
	}

	public void setRTPTargetAudioPacketSeq(long rtpTargetAudioPacketSeq)
	{
		this.rtpTargetAudioPacketSeq = rtpTargetAudioPacketSeq;
	}

	public long getRTPTargetVideoPacketSeq()
	{
		return rtpTargetVideoPacketSeq;
	}

	public void setRTPTargetVideoPacketSeq(long rtpTargetVideoPacketSeq)
	{
		this.rtpTargetVideoPacketSeq = rtpTargetVideoPacketSeq;
	}
}
