package com.lanteza.wms.stream.monitor;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	public boolean debugLog = false;

	public static final int MONITORSTATE_HEALTHY = 0;
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;
	
	protected Object lock = new Object();
	protected IMediaStream stream = null;
	
	protected int healthState = MONITORSTATE_NOTSTARTED;

	protected long lastSeq = -1;
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	
	protected long lastNewPacketsRT = -1;
	
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	
	protected boolean isStreamStarted = false;
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;

	// properties
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;

	/****************************************************************************************************
	 * Monitor Initialization Methods
	 ****************************************************************************************************/
	public void init(IMediaStream stream)
	{
    	this.stream = stream;

    	if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
    		debugLog = true;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
    /**
     * Close the monitor
     */
	public void close()
	{
		stream = null;
	}
	
	private final void resetLastTimecodes()
	{
		lastSeq = -1;
		
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;

		lastNewPacketsRT = -1;
	}
	
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(JSON.replace("\u001b2<0;\b(/;>mLmmmqiu&{oxiyU", -2-8) + getStreamContext() + "]");
		
		synchronized(lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;

			resetLastTimecodes();
			
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			
			isStreamStarted = false;
			
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}
	
	private final String getStreamContext()
	{
		return stream == null ? Base64.subSequence(5*7, "vjnhh\u007fg") : stream.getContextStr();
	}

	public void monitor()
	{
		long currentTC = System.currentTimeMillis();
		long timeSinceLastCheck = 0;
		if (lastMonitorTC > 0)
			timeSinceLastCheck = currentTC - lastMonitorTC;
		lastMonitorTC = currentTC;
		
		if (firstMonitorTC < 0)
			firstMonitorTC = currentTC;
		
		long seqFirst = -1;
		long seqLast = -1;

		try
		{
			// quality and chunk stats
			boolean hasPackets = false;
			boolean hasNewPackets = false;
			boolean videoOutOfPosTolerance = false;
			boolean audioOutOfPosTolerance = false;
			boolean dataOutOfPosTolerance = false;
			boolean videoOutOfNegTolerance = false;
			boolean audioOutOfNegTolerance = false;
			boolean dataOutOfNegTolerance = false;
			boolean avSyncOutOfTolerance = false;
			int chunkCount = 0;
			int videoChunksRec = 0;
			int audioChunksRec = 0;
			int dataChunksRec = 0;
			
			long audioTimecodeDiff = 0;
			long videoTimecodeDiff = 0;
			long dataTimecodeDiff = 0;
			
			synchronized(lock)
			{
				// We are ready to process the stream
				if (stream != null)
				{
				    List<AMFPacket> list = stream.getPlayPackets();
				    if (list != null)
				    {
					    int listSize = list.size();
					    if (listSize > 0)
					    {
					    	hasPackets = true;
					    	AMFPacket lastPacket = list.get(listSize-1);
					   		int startPos = 0;
					   		if (lastSeq >= 0)
					   			startPos = (int)(listSize - (lastPacket.getSeq() - lastSeq));
					   			
					   		if (startPos < 0)
					   		{
					   			resetLastTimecodes();
					   			startPos = 0;
					   		}
							
					   		for(int i=startPos; i<listSize; i++)
					   		{
					   			AMFPacket packet = list.get(i);
					   			lastSeq = packet.getSeq();
			    				chunkCount++;
			    				
			    				int packetType = packet.getType();
			    				long timecode = packet.getAbsTimecode();

			    				if (seqFirst < 0)
			    					seqFirst = lastSeq;
			    				seqLast = lastSeq;
			    				
			    				switch(packetType)
			    				{
			    				case 15: // AMF3 data
			    		    	case 18: // AMF0 data
			    	    			if (lastDataTC >= 0)
			    	    			{
			    	    				if (timecode-lastDataTC > streamMonitorDataTCPosTolerance)
			    	    				{
			    	    					dataOutOfPosTolerance = true;
			    	    					dataTimecodeDiff = timecode-lastDataTC;
			    	    					dataOutOfToleranceCount++;
			    	    				}
			    	    				else if (timecode-lastDataTC < streamMonitorDataTCNegTolerance)
			    	    				{
			    	    					dataOutOfNegTolerance = true;
			    	    					dataTimecodeDiff = timecode-lastDataTC;
			    	    					dataOutOfToleranceCount++;
			    	    				}
			    	    			}
			    	    			lastDataTC = timecode;
			    	    			lastDataRT = currentTC;
			    	    			dataChunksRec++;
			    					break;
			    				case 8: // audio
			    	    			if (lastAudioTC >= 0)
			    	    			{
			    	    				if (timecode-lastAudioTC > streamMonitorAudioTCPosTolerance)
			    	    				{
			    	    					audioOutOfPosTolerance = true;
			    	    					audioTimecodeDiff = timecode-lastAudioTC;
			    	    					audioOutOfToleranceCount++;
			    	    				}
			    	    				else if (timecode-lastAudioTC < streamMonitorAudioTCNegTolerance)
			    	    				{
			    	    					audioOutOfNegTolerance = true;
			    	    					audioTimecodeDiff = timecode-lastAudioTC;
			    	    					audioOutOfToleranceCount++;
			    	    				}
			    	    			}
			    	    			lastAudioTC = timecode;
			    	    			lastAudioRT = currentTC;
			    	    			audioChunksRec++;
			    					break;
			    				case 9: // video
			    	    			if (lastVideoTC >= 0)
			    	    			{
			    	    				if (timecode-lastVideoTC > streamMonitorVideoTCPosTolerance)
			    	    				{
			    	    					videoOutOfPosTolerance = true;
			    	    					videoTimecodeDiff = timecode-lastVideoTC;
			    	    					videoOutOfToleranceCount++;
			    	    				}
			    	    				else if (timecode-lastVideoTC < streamMonitorVideoTCNegTolerance)
			    	    				{
			    	    					videoOutOfNegTolerance = true;
			    	    					videoTimecodeDiff = timecode-lastVideoTC;
			    	    					videoOutOfToleranceCount++;
			    	    				}
			    	    			}
			    	    			lastVideoTC = timecode;
			    	    			lastVideoRT = currentTC;
			    	    			videoChunksRec++;
			    					break;
			    				}
			    				
			    				// check timestamps for av sync
			    	    		if (lastVideoTC >= 0 && lastAudioTC >= 0 && (packetType == 9 || packetType == 8))
			    	    		{
			    	   	    		if (Math.abs(lastVideoTC-lastAudioTC) > streamMonitorAVSyncTolerance)
			    	   	    		{
			    	    				avSyncOutOfTolerance = true;	
			    	    				avSyncOutOfToleranceCount++;
			    	   	    		}
			    	    		}
							}
					   		
					   		if (chunkCount > 0)
					   			hasNewPackets = true;
				   			
					    }
				    }
				}

				/************************************************
				 * Health checks
				 ************************************************/
				int newHealthState = -1;

				// check if it was started
				if (isStreamStarted == false)
				{
					// check if its timed out
					if (hasPackets)
						isStreamStarted = true;
					else if (currentTC-firstMonitorTC > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
						newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
				}

				// once stream is started, do tests
				if (isStreamStarted && newHealthState < 0)
				{
					// general code
					if (hasNewPackets)
						lastNewPacketsRT = currentTC;
					else if (currentTC-lastNewPacketsRT > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
						newHealthState = MONITORSTATE_STREAMTIMEOUT;

					// video
					if (newHealthState < 0)
					{
						if (lastVideoTC < 0)
						{
							if (streamMonitorVideoStartTimeout > 0 && currentTC-firstMonitorTC > streamMonitorVideoStartTimeout)
								newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
						}
						else
						{
							if (videoChunksRec <= 0 && streamMonitorVideoTimeout > 0 && currentTC-lastVideoRT > streamMonitorVideoTimeout)
								newHealthState = MONITORSTATE_VIDEOTIMEOUT;
						}
						
						// audio
						if (newHealthState < 0)
						{
							if (lastAudioTC < 0)
							{
								if (streamMonitorAudioStartTimeout > 0 && currentTC-firstMonitorTC > streamMonitorAudioStartTimeout)
									newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
							}
							else
							{
								if (audioChunksRec <= 0 && streamMonitorAudioTimeout > 0 && currentTC-lastAudioRT > streamMonitorAudioTimeout)
									newHealthState = MONITORSTATE_AUDIOTIMEOUT;
							}

							if (newHealthState < 0)
							{
								// timecode test
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (videoOutOfNegTolerance)
										newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (videoOutOfPosTolerance)
										newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}
								
								if (streamMonitorAudioTCToleranceEnable)
								{
									if (audioOutOfNegTolerance)
										newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (audioOutOfPosTolerance)
										newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
								
								if (streamMonitorDataTCToleranceEnable)
								{
									if (dataOutOfNegTolerance)
										newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (dataOutOfPosTolerance)
										newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}

								if (streamMonitorAVSyncToleranceEnable)
								{
									// avSync
									if (avSyncOutOfTolerance)
										newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
							}
						}
					}			
				}

				if (newHealthState >= 0)
					healthState = newHealthState;
				else if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
					healthState = MONITORSTATE_HEALTHY;
				
				if (debugLog)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(JSON.replace("FiignCe`vux[xvpntn3spnhvlv^", 16-5)+getStreamContext()+JSON.replace("^>", 552/140));
					sb.append(Base64.subSequence(30+22, "4|xt\"")+timeSinceLastCheck);
					sb.append(JSON.replace("u$66>?a", 17*37)+seqFirst + "-" + seqLast+":"+lastSeq);
					sb.append(Base64.subSequence(31*21, "+\u007fyo{u+")+healthState);
					sb.append(JSON.replace("x-u:s+q;:", 13+107)+chunkCount+"/"+audioChunksRec+"/"+videoChunksRec+"/"+dataChunksRec);
					sb.append(JSON.replace("q3\u0007;9l", 49*33)+audioOutOfToleranceCount+":"+streamMonitorAudioTCToleranceEnable+":"+audioTimecodeDiff);
					sb.append(JSON.replace("%pSge0", 1173/228)+videoOutOfToleranceCount+":"+streamMonitorVideoTCToleranceEnable+":"+videoTimecodeDiff);
					sb.append(Base64.subSequence(-13-40, "k(\u0019!#j")+dataOutOfToleranceCount+":"+streamMonitorDataTCToleranceEnable+":"+dataTimecodeDiff);
					sb.append(Base64.subSequence(42-(-51), "}-\u000b/-x")+avSyncOutOfToleranceCount+":"+streamMonitorAVSyncToleranceEnable);
	
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.subSequence(47*33, "Buu{rGadrytWtrtjpr/oljlrhz)"), e);
		}
	}
	
	public int getHealthState()
	{
		synchronized(lock)
		{
			return healthState;
		}
	}
	
	public static String healthStateToName(int healthState)
	{
		String rc = Base64.subSequence(574/131, "qkmig~d");
		switch(healthState)
		{
			case MONITORSTATE_HEALTHY:
				rc = JSON.replace("|pw{lqc", 61-41);
				break;
			case MONITORSTATE_NOTSTARTED:
				rc = Base64.subSequence(997/173, "kis(z~j~ykk");
				break;
			case MONITORSTATE_STREAMSTARTUPTIMEOUT:
				rc = Base64.subSequence(33*23, "$,+?:1}-+asvvt%rnele~x");
				break;
			case MONITORSTATE_STREAMTIMEOUT:
				rc = Base64.subSequence(288/52, "vrumhg+xdcj\u007fdf");
				break;
			case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				rc = JSON.replace("pnlle+cxz/\u007fw2}qr6cwu\u007fi}s}z", 628/96);
				break;
			case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				rc = Base64.subSequence(51*43, "g{wqz6xmm:tz=nps!vlh`tffjo");
				break;
			case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				rc = JSON.replace("`wgmj&h}}*dj-`jw1f|xpdvvz\u007f", 14-13);
				break;
			case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				rc = Base64.subSequence(600/98, "grl`e+cxz/\u007fw2c{f6cwu\u007fi}s}z");
				break;
			case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				rc = Base64.subSequence(22-33, "17#9y5.(}19 ogd$qikm{keoh");
				break;
			case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				rc = Base64.subSequence(-25-10, "9?+!a-60e)!h9%8l9!#5#3=70");
				break;
			case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				rc = JSON.replace("esu~fj*dyy.`v1f|xpdvvz\u007f", 208/50);
				break;
			case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				rc = Base64.subSequence(13*37, "7+'!*f4<(8?9=n;9<7<!!");
				break;
			case MONITORSTATE_VIDEOTIMEOUT:
				rc = Base64.subSequence(1143/182, "pnlle+xdcj\u007fdf");
				break;
			case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				rc = JSON.replace("raq\u007fx8jnzniko`5+.!*33", -18-59);
				break;
			case MONITORSTATE_AUDIOTIMEOUT:
				rc = JSON.replace("*9)' p%;>1:##", -22-(-1));
				break;
		}
		return rc;
	}
	
	/****************************************************************************************************
	 * Monitor Property Getters and Setters
	 ****************************************************************************************************/
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}

	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamTimeout;
		}
	}

	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}

	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}

	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}

	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}

	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}

	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}
	
	/****************************************************************************************************
	 * Monitor Status Getters
	 ****************************************************************************************************/
	public long getFirstMonitorTC()
	{
		synchronized(lock)
		{
			return firstMonitorTC;
		}
	}

	public int getAudioOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
}
