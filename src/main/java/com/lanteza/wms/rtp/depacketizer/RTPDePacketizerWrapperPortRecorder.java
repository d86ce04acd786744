/*
 * Passes every RTP and RTCP packet to the wrapped depacketizer and, while a record file is open,
 * also appends each packet to that file. Each record holds a type tag, the payload length, the
 * milliseconds since the first recorded packet, and the payload. startup opens the file, named
 * from the stream name and the track's RTP input port and placed by the application's stream file
 * mapper, after versioning any existing file. shutdown closes it. Every write and the close are
 * serialized on fileLock.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private File outputFile = null;
	/**
	 * Null when no file is open, and both packet handlers then skip recording.
	 */
	private RandomAccessFile recordFile = null;
	private Object fileLock = new Object();
	/**
	 * Set by the first recorded packet of either kind, so RTP and RTCP records share one time
	 * base.
	 */
	private long startTime = -1;

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// The wrapped depacketizer gets the packet first and recording follows. A failed write is
		// only logged and does not affect delivery.
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
		
		if (recordFile != null)
		{
			synchronized(fileLock)
			{
				try
				{
					long timeNow = System.currentTimeMillis();
					if (startTime == -1)
						startTime = timeNow;
					
					long elapsedTime = timeNow-startTime;
					
					// record layout: packet type tag, payload length, elapsed time, payload
					String id = JSON.replace("", 37 * 17);
					recordFile.write(id.getBytes());
					recordFile.write(BufferUtils.longToByteArray(len));
					recordFile.write(BufferUtils.longToByteArray(elapsedTime));
					recordFile.write(bytes, offset, len);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-12 - 43, "")+outputFile+JSON.replace("", 32 + 28), e);
				}
			}
		}
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);
		
		if (recordFile != null)
		{
			synchronized(fileLock)
			{
				try
				{
					long timeNow = System.currentTimeMillis();
					if (startTime == -1)
						startTime = timeNow;
					
					long elapsedTime = timeNow-startTime;
					
					String id = JSON.replace("", 68 + 88);
					recordFile.write(id.getBytes());
					// The length and the elapsed time are each written with
					// BufferUtils.longToByteArray, ahead of the payload bytes.
					recordFile.write(BufferUtils.longToByteArray(len));
					recordFile.write(BufferUtils.longToByteArray(elapsedTime));
					recordFile.write(bytes, offset, len);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.replace("", 57 * 13)+outputFile+Base64.subSequence(95 - 57, ""), e);
				}
			}
		}
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		dePacketizer.init(context, item);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		
		if (recordFile != null)
		{
			synchronized(fileLock)
			{
				try
				{
					recordFile.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.replace("", 35 * 3)+outputFile+Base64.subSequence(20 - -9, ""), e);
				}
				// Cleared even when close fails, so the handlers stop writing to this file.
				recordFile = null;
			}
			WMSLoggerFactory.getLogger(null).info(JSON.replace("", -53 - -14)+outputFile);
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
		
		RTPStream rtpStream = rtpTrack.getStream();
		if (rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if (appInstance != null)
			{
				IMediaStream mediaStream = rtpStream.getStream();
				String streamName = rtpStream.getStreamName();
				// Appending the RTP input port number gives tracks of the same stream on different
				// ports separate files.
				streamName += ""+rtpTrack.getRTPInPortNum();
				
				outputFile = appInstance.getStreamFileMapper().streamToFileForWrite(mediaStream, streamName, Base64.subSequence(84 - 1, ""), null);
				if (outputFile != null)
				{
					try
					{
						// An existing file at that path is versioned by FileUtils before a new one
						// is opened in its place.
						if (outputFile.exists())
							FileUtils.versionFile(outputFile);
		
						synchronized(fileLock)
						{
							// If opening fails, the error is logged and recordFile stays null, so
							// packets are still passed through but not recorded.
							recordFile = new WowzaRandomAccessFile(outputFile, Base64.subSequence(29 * 25, ""));
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.replace("", 6 + 52)+outputFile+JSON.replace("", 1063 / 176), e);
					}
					WMSLoggerFactory.getLogger(null).info(JSON.replace("", 59 * 5)+outputFile);
				}
			}
		}
	}
	
	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

}
