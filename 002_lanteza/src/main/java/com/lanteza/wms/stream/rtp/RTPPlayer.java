package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.live.LivePlayer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Live player of an RTP (RTSP) session: a LivePlayer that counts the audio and video packets
 * it sends, so that the RTSP PLAY response can give the sequence numbers the session starts
 * with.
 */
public class RTPPlayer extends LivePlayer
{
	protected int nextAudioSequence = 1;
	protected int nextVideoSequence = 1;
	protected long vodThrottleStartTime = -1;

	public RTPPlayer(IMediaStreamPlay stream)
	{
		super(stream);
	}

	protected int packetOutput(OutputStream out, IMediaStream stream, AMFPacket amfPacket, long tc0, AMFObj amfObj, byte[] writeBuffer, int chunkSize)
	{
		if (amfPacket != null)
		{
			synchronized(lock)
			{
				if (amfPacket.getType() == 8)
					nextAudioSequence++;
				else if (amfPacket.getType() == 9)
					nextVideoSequence++;
			}
		}
		return super.packetOutput(out, stream, amfPacket, tc0, amfObj, writeBuffer, chunkSize);
	}

	public int getNextAudioSequence()
	{
		synchronized(lock)
		{
			return nextAudioSequence;
		}
	}

	public int getNextVideoSequence()
	{
		synchronized(lock)
		{
			return nextVideoSequence;
		}
	}

	/**
	 * The packets of the live stream this player would send within the next duration
	 * milliseconds; a live player reads nothing ahead, so the list is empty.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int duration)
	{
		return new ArrayList<AMFPacket>();
	}

	public void resetVODThrottling(long startTime)
	{
		this.vodThrottleStartTime = startTime;
	}
}
