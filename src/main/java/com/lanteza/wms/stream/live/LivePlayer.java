/*
 * Streams the packets of a live source stream to one playing client through
 * StreamUtils.packetOutput, with timecodes rebased to the first packet sent. Each play call
 * resumes after lastSeq in the source's packet list. On the first call it may wait for the buffer
 * to fill or pick an instant-on start point, and it sends play-start events, metadata, codec
 * config and a starting key frame before ordinary packets. Client lag is estimated from
 * LiveTracker records attached to the client's write trackers, and that lag decides whether audio
 * and some classes of video frames are dropped. A switch requested through switchName is held in
 * liveSwitch and completed by playAll once the switch timecode is reached; state is guarded by
 * lock and cleared by resetInternal.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Control output (play start and stop, client, chunk size, stream name) goes through
 * this.stream.getParent(). Media packets are read from the IMediaStream passed to each call, which
 * after a switch is a different stream from the original source.
 */
public class LivePlayer implements ILivePlayer
{
	/**
	 * Records the source timecode range that one playAllInternal call handed to output. The call
	 * stores it in the client's pending write tracker, and a later call reads it back from the
	 * last completed tracker to estimate how far the client has got.
	 */
	protected class LiveTracker
	{
		/**
		 * Bytes written by the call that created this tracker; set after that call's send loop.
		 */
		public long totalLen = 0;

		/**
		 * Absolute source timecodes of the first and last packets output in that call, -1 until
		 * set.
		 */
		public long firstTC = -1;
		public long lastTC = -1;
		/**
		 * Taken from the outer trackerSeqSource in the constructor, so trackers are numbered in
		 * creation order and can be compared with trackerStartSeq.
		 */
		public long trackerSeq = 0;
		
		public LiveTracker()
		{
			trackerSeq = ++trackerSeqSource;
		}
	}
	
	/**
	 * Incremented by each LiveTracker construction and not cleared by resetInternal, so tracker
	 * numbers keep rising across resets.
	 */
	protected long trackerSeqSource = 0;
	
	protected IMediaStreamPlay stream = null;
	/**
	 * Scratch buffer for packet output. checkWorkBuffer grows it to at least the client's send
	 * chunk size and never shrinks it.
	 */
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;
	
	/**
	 * Sequence number of the last source packet handled. The next pass starts at the packet after
	 * it; -1 means start at the list head or where instant on decides.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	/**
	 * Rebased timecodes of the last sent packets, returned by the getLastSent getters; lastTC is
	 * also logged as the play duration.
	 */
	protected long lastTC = -1;
	/**
	 * Source timecode of the first packet sent, subtracted from later timecodes; -1 until the
	 * first audio, video or data packet goes out.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	/**
	 * True until the first media packet of a play session triggers metadata, codec config and
	 * key-frame start-up output; resetInternal sets it back.
	 */
	protected boolean sendFirstKeyFrame = true;
	/**
	 * When true, the next playAllInternal re-tests the client's capabilities and repeater support
	 * and then clears it.
	 */
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;
	/**
	 * While true, video packets are skipped until a key frame arrives. It is set after a sequence
	 * gap, after key-only or no-video filtering, and when video is turned back on.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Lag computed by the last tracker comparison, exposed by getLastTimecodeOffset; 0 when no
	 * comparison ran.
	 */
	protected long lastTCOffset = 0;
	/**
	 * Video filter from the last tracker comparison. 7 lets every frame type through.
	 */
	protected int lastTCFilter = 7;
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * How far behind the newest packet instant on started, in timecode ms. It is subtracted from
	 * the measured lag so that deliberately starting behind does not trigger frame dropping.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * Sequence of the tracker created by the first key-frame send. Trackers numbered below it are
	 * ignored when estimating lag.
	 */
	protected long trackerStartSeq = -1;
	protected boolean sendStreamNotFound = true;
	/**
	 * Enables waiting before the first key-frame send until the packet list spans the buffer time.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	/**
	 * Wall-clock time when buffer-fill waiting began; -1 until the first call that waits.
	 */
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Upper bound in ms on the buffer time used for buffer-fill waiting.
	 */
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;
	/**
	 * Enables the instant-on start point search on the first start of a session.
	 */
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0; // only applies when enhance seek is available
	/**
	 * Lag thresholds in timecode ms. Above behindDropDFrames the video filter becomes 3, above
	 * behindDropPFrames it becomes 1, above behindDropKFrames it becomes 0, and above
	 * behindDropAudio audio is skipped.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;

	// play parameters
	protected double playStart = 0.0;
	/**
	 * Play length from setName. A value of 0 selects key-frame-only play; a positive value ends
	 * play once the rebased timecode reaches it.
	 */
	protected double playLen = -1.0;
	protected int playTransition = 0;

	/**
	 * Set when play ends through playLen or playKeyFrame. Both play paths then return 0 until a
	 * reset clears it.
	 */
	protected boolean playlistEnd = false;
	/**
	 * Set once a call finds the packet list empty. After that, instant on applies only while
	 * waitForBufferFill is on.
	 */
	protected boolean bufferEmptyOnce = false;
	
	/**
	 * Guards player state in the play and reset methods. setLock can replace it with a shared
	 * object.
	 */
	protected Object lock = new Object();
	
	/**
	 * Pending switch, set by switchName and read once at the start of each playAllInternal. It is
	 * cleared by playAll after the switch completes, or by resetInternal.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	
	protected boolean sendOriginalTimecodes = false;
	/**
	 * packetsSent counts every packetOutput call. startPacketsSent holds its value at the start of
	 * a play call, so while the two are equal nothing has been sent in that call.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	
	/**
	 * Passed through to StreamUtils.packetOutput, and recomputed from the moving average of packet
	 * sizes when the threshold is positive.
	 */
	protected boolean referenceWrite = true;
	/**
	 * Ring of the last eight sent packet sizes. avgPacketSizeTotal is their sum and
	 * avgPacketSizeCount counts every size ever recorded.
	 */
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;
	
	/**
	 * When false, isBurstCapable is not re-tested and keeps its current value.
	 */
	private boolean checkBurstCapable = true;
	/**
	 * Non-null only when init enabled timecode debugging; holds the timing baselines used for the
	 * debug log lines.
	 */
	private PacketTimecodeDebug timecodeDebug = null;
	public Object getLock()
	{
		return lock;
	}
	/**
	 * Callers must set this before play starts: a thread already synchronized on the old object is
	 * not excluded by the new one.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}
	
	/**
	 * True only when the stream has a client and that client's testFlashVersion with an empty
	 * version array returns zero or more. The result decides whether open and close seek markers
	 * bracket key frames.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}
	
	/**
	 * Uses the same client version test as isEnhancedSeekCapable; the result decides whether burst
	 * start and end markers are written.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}
	
	/**
	 * Writes the stream's burst-start bytes when isBurstCapable. For protocol 4 outputs the bytes
	 * go through the session's wrapWrite, otherwise directly to the stream, and any exception from
	 * the write is caught and dropped.
	 */
	protected void sendBurstStart(OutputStream out,IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstStartStop = stream.getBurstStartStop(true);
			
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, burstStartStop, 0, burstStartStop.length);
				else
					out.write(burstStartStop);
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Counterpart of sendBurstStart using the burst-stop bytes. playAll and playKeyFrame call it
	 * only when their call output at least one packet.
	 */
	protected void sendBurstEnd(OutputStream out,IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstStartStop = stream.getBurstStartStop(false);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, burstStartStop, 0, burstStartStop.length);
				else
					out.write(burstStartStop);			
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Each packet written through here bumps packetsSent. The first one in a play call is preceded
	 * by the burst-start marker, detected by startPacketsSent still equalling packetsSent. Returns
	 * the byte count from StreamUtils.packetOutput.
	 */
	protected int packetOutput(OutputStream out,IMediaStream stream,AMFPacket amfPacket,long tc0,AMFObj amfObj,byte[] writeBuffer,int chunkSize)
	{
		if (startPacketsSent == packetsSent)
		{
			sendBurstStart(out,stream);
		}
		
		packetsSent++;
		
		return StreamUtils.packetOutput(out, stream, amfPacket, tc0, amfObj, writeBuffer, chunkSize, referenceWrite);
	}

	/**
	 * Holds separate audio and video baselines. The first 30 packets of each type reset the wall
	 * time and timecode baseline; later packets log how far their timecode runs ahead of or behind
	 * wall time since that baseline.
	 */
	private class PacketTimecodeDebug
	{
		long audioWall = -1;
		long audioBaseTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;

		long videoWall = -1;
		long videoBaseTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;

		
		/**
		 * Wall time of the previous playAllInternal call, used to log the interval between calls.
		 */
		long lastDebugTime = -1;
	};
	
	// sends the switch sequence: silent audio, codec config, play status, data packet and the last key frame
	protected int doSwitch(IMediaStream stream, OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts, long tc0, byte vByteSet1, AMFPacket switchDataPacket, AMFPacket switchTailDataPacket, AMFPacket lastKeyFrame)
	{
		int len = 0;
		
		// Here the stream argument is the output-side stream: its client supplies the chunk size
		// and its src and name label the packets and status messages.
		Client cto = (Client)stream.getClient();
		
		int chunkSize = cto.getSendChunkSize();
		checkWorkBuffer(chunkSize);

		// Zero-length audio packet, sent both before and after the play status. Each send marks
		// aObj new.
		AMFPacket switchAudo = new AMFPacket(8, stream.getSrc(), 0);
		if (switchAudo != null)
		{
			counts[0] += 0;
			counts[1]++;
			len += packetOutput(out, stream, switchAudo, tc0, aObj, workBuffer, chunkSize);
			aObj.setNew(true);
		}

		// send switch packet
		AMFPacket switchCodecConfigPacket = null;
		// The low nibble of the first video byte is the codec id. Only ids 7 and 12 get the 5-byte
		// packet, whose first byte keeps that nibble and sets the high nibble to 1.
		int switchCodecPF = vByteSet1 & 15;
		if (switchCodecPF == 7 || switchCodecPF == 12)
		{
			switchCodecConfigPacket = new AMFPacket(9, stream.getSrc(), 5);
			if (switchCodecConfigPacket != null)
			{
				byte[] data = new byte[5];
				data[0] = (byte) (16 + (byte) (vByteSet1 & 0x0F));
				data[1] = 2;
				data[2] = 0;
				data[3] = 0;
				data[4] = 0;

				switchCodecConfigPacket.addData(data, 0, data.length);
			}
		}
		if (switchCodecConfigPacket != null)
		{
			counts[2] += switchCodecConfigPacket.getSize();
			counts[3]++;
			len += packetOutput(out, stream, switchCodecConfigPacket, tc0, vObj, workBuffer, chunkSize);
			vObj.setNew(true);
		}

		// Status code 1 and the play start are written by the stream itself, not through
		// packetOutput, so they neither count in packetsSent nor trigger the burst marker.
		len+= stream.sendPlayStatus(out, tc0, 1, 0.0, 0.0);
		len+=stream.sendPlayStart(out, stream.getName(), true, true, tc0, null);

		if (switchAudo != null)
		{
			counts[0] += 0;
			counts[1]++;
			len += packetOutput(out, stream, switchAudo, tc0, aObj, workBuffer, chunkSize);
			aObj.setNew(true);
		}

		// send data packet
		if (switchDataPacket != null)
		{
			// A type-18 data response holding one object property is written at tc0 ahead of the
			// switch data packet; both go out on the data channel.
			String triggerName = null;
			AMFDataList params = null;
			ResponseFunction onDataResponse = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			onDataResponse.createSeekMessage(Base64.subSequence(1577 / 227, ""));
			onDataResponse.setSrc(stream.getSrc());
			onDataResponse.setType(18);
			onDataResponse.setTimecode(tc0);

			AMFDataObj dataObj = new AMFDataObj();
			dataObj.put(Base64.subSequence(-55 - -51, ""), new AMFDataItem(JSON.replace("", 164 / 33)));
			onDataResponse.addBody(dataObj);

			len += onDataResponse.write(out, true, chunkSize);
			len += packetOutput(out, stream, switchDataPacket, tc0, dObj, workBuffer, chunkSize);
		}

		// When a key frame is supplied, its 5-byte codec packet (codec 7 or 12 only) is sent
		// first, and for enhanced-seek clients the pair sits between an open and a close seek
		// marker. The tail data packet follows, but only inside this branch.
		if(lastKeyFrame!=null)
		{
			int firstByte = lastKeyFrame.getFirstByte();

			// send codecConfig data (ie for H.264)
			AMFPacket codecConfigPacket = null;
			int codedPF = firstByte & 15;
			if (codedPF == 7 || codedPF == 12)
			{
				codecConfigPacket = new AMFPacket(9, stream.getSrc(), 5);
				if (codecConfigPacket != null)
				{
					byte[] data = new byte[5];
					data[0] = (byte) (16 + (byte) (firstByte & 0x0F));
					data[1] = 2;
					data[2] = 0;
					data[3] = 0;
					data[4] = 0;

					codecConfigPacket.addData(data, 0, data.length);
				}
			}
			
			if (isEnhancedSeekCapable && codecConfigPacket != null)
			{
				AMFPacket flvSeekPacket = getEnhanceSeekPacket(stream, firstByte, true);
				len+=packetOutput(out, stream, flvSeekPacket, tc0, vObj, workBuffer, chunkSize);				
			}

			if (codecConfigPacket != null)
			{
				counts[2] += codecConfigPacket.getSize();
				counts[3]++;
				len += packetOutput(out, stream, codecConfigPacket, tc0, vObj, workBuffer, chunkSize);
			}

			counts[2] += lastKeyFrame.getSize();
			counts[3]++;
			len += packetOutput(out, stream, lastKeyFrame, tc0, vObj, workBuffer, chunkSize);
						
			if (isEnhancedSeekCapable && codecConfigPacket != null)
			{
				AMFPacket flvSeekPacket = getEnhanceSeekPacket(stream, firstByte, false);
				len+=packetOutput(out, stream, flvSeekPacket, tc0, vObj, workBuffer, chunkSize);				
			}

			if (switchTailDataPacket != null)
			{
				len+=packetOutput(out, stream, switchTailDataPacket, tc0, vObj, workBuffer, chunkSize);
			}
		}

		return len;
	}

	/**
	 * Reads tuning values from the properties of this.stream's parent stream, each falling back to
	 * the field's current value when absent. With no properties object, only the debug flag is
	 * set.
	 */
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		
		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.subSequence(112 - 104, ""), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(Base64.subSequence(776 / 155, ""), instantOn);
			instantOnBufferTime = props.getPropertyInt(Base64.subSequence(64 + 88, ""), instantOnBufferTime);
			
			waitForBufferFill = props.getPropertyBoolean(JSON.replace("", 803 / 253), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(Base64.subSequence(855 / 211, ""), waitForBufferKeyFrame);
			
			behindDropDFrames = props.getPropertyInt(Base64.subSequence(520 / 97, ""), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(Base64.subSequence(-4 - 34, ""), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(JSON.replace("", 51 * 9), behindDropKFrames);
			behindDropAudio = behindDropKFrames; // by default drop audio about the same as K frames
			behindDropAudio = props.getPropertyInt(JSON.replace("", 23 * 57), behindDropAudio);
			
			maximumLiveLatency = props.getPropertyInt(JSON.replace("", 321 / 51), maximumLiveLatency);
			
			sendOriginalTimecodes = props.getPropertyBoolean(Base64.subSequence(61 * 43, ""), sendOriginalTimecodes);
			
			// A threshold of zero or less leaves referenceWrite at its configured value, because
			// playAllInternal recomputes it only for a positive threshold.
			referenceWritePacketSizeThreshold = props.getPropertyInt(Base64.subSequence(115 - 88, ""), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(JSON.replace("", 97 + 123), referenceWrite);
			
			checkBurstCapable = props.getPropertyBoolean(JSON.replace("", 125 + 43), checkBurstCapable);
			
			// Timecode debugging is enabled either by its property or whenever debug logging is on
			// for this class.
			if (props.getPropertyBoolean(JSON.replace("", 629 / 122), false) || isDebugLog)
				timecodeDebug = new PacketTimecodeDebug();
				
		}
	}
	
	/**
	 * Frame type f comes from bits 4 and 5 of vByteSet1, and bit f-1 of the filter is tested,
	 * since the subtraction binds before the shift. Filter 3 passes f=1 and 2 but not 3; filter 1
	 * passes only f=1; filter 0 passes nothing. For f=0 the shift count -1 wraps to 31, a bit none
	 * of these filters set.
	 */
	protected boolean testVideoFrame(int buff, int vByteSet1)
	{
		if ((buff & (1 << ((vByteSet1 & 0x30) >> 4) - 1)) == 0)
			return false;

		return true;
	}
	
	/**
	 * A new, zero-filled buffer is allocated only when none exists or the current one is shorter
	 * than buffSize; a longer buffer is kept.
	 */
	protected void checkWorkBuffer(int buffSize)
	{
		boolean buildWorkBuffer = false;
		if (workBuffer == null)
			buildWorkBuffer = true;
		else if (workBuffer.length < buffSize)
			buildWorkBuffer = true;
		
		if (buildWorkBuffer)
			workBuffer = new byte[buffSize];
	}
	
	/**
	 * Builds a 2-byte video packet on the stream's src. The first byte adds 0x50 to the codec
	 * nibble of firstByte; the second is 0 for open and 1 for close. Callers send the open form
	 * before and the close form after the frames it brackets.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream,int firstByte,boolean open)
	{
		AMFPacket flvSeekPacket = new AMFPacket(9, stream.getSrc(), 2);
		byte[] data = new byte[2];
		data[0] = (byte) (0x50 + (byte) (firstByte & 0x0F));
		data[1] = (byte) (open ? 0 : 1);
		flvSeekPacket.addData(data, 0, data.length);
		return flvSeekPacket;
	}
	
	/**
	 * Sends only the last key frame of the stream and then stops play.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts)
	{
		// Runs when playLen is 0. It returns 0 without output for a closed parent stream or after
		// play has already ended.
		int len = 0;
		
		if (!this.stream.getParent().isOpen())	// check if the stream has been closed before trying to send anything
			return len;

		if (playlistEnd)
			return len;

		// Marks the start of this call, so packetOutput emits burst start before the first packet.
		startPacketsSent = packetsSent;
		synchronized(lock)
		{
			Client cto = (Client)this.stream.getParent().getClient();
			int chunkSize = cto.getSendChunkSize();
			checkWorkBuffer(chunkSize);
			
			// Capabilities are tested on every call here, unlike playAllInternal, which caches
			// them behind checkStreamProperties.
			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			if (checkBurstCapable)
				isBurstCapable = isBurstCapable(this.stream.getParent());
			
			long tc0 = 0;
			int adj = -1;
			// Without a last key frame, nothing is sent and playlistEnd stays false, so a later
			// call tries again.
			AMFPacket keyFramePacket = getLastKeyFrame(stream);
			if (keyFramePacket != null)
			{
				byte vByteSet1 = (byte) keyFramePacket.getFirstByte();
				
				int codecId = FLVUtils.getVideoCodec(keyFramePacket.getFirstByte());
				// Play start is sent once per session, at timecode 0. A pending play stop from an
				// earlier session is written first, and all three channel objects are marked new.
				if (!sentPlayStart)
				{
					if (sendPlayStop)
					{
						len += this.stream.getParent().sendPlayStop(out, tc0, this.stream.getParent().getName());
						sendPlayStop = false;
					}
					len += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), tc0, firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;
					
					this.stream.getParent().setSendPlayStopLogEvent(true);
					
					WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 64 + 95), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(),
							Base64.subSequence(11 * 61, ""), "", 200,
							this.stream.getParent().getName());
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
					dObj.setNew(true);
					aObj.setNew(true);
					vObj.setNew(true);
				}

				// If sendFirstKeyFrame is already false, this call only sets playlistEnd.
				if (sendFirstKeyFrame)
				{
					// send the stream start metadata packets
					IMediaStreamMetaDataProvider frameProvider = stream.getMetaDataProvider();
					if (frameProvider != null)
					{
						List<AMFPacket> packetList = new ArrayList<AMFPacket>();
						frameProvider.onStreamStart(packetList, 0);
						if (packetList.size() > 0)
						{
							String triggerName = null;
							AMFDataList params = null;
							ResponseFunction onDataResponse = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
							onDataResponse.createSeekMessage(JSON.replace("", 5 * 47));
							onDataResponse.setSrc(this.stream.getParent().getSrc());
							onDataResponse.setType(18);
							onDataResponse.setTimecode(tc0);

							AMFDataObj dataObj = new AMFDataObj();
							dataObj.put(Base64.subSequence(678 / 106, ""), new AMFDataItem(Base64.subSequence(538 / 133, "")));
							onDataResponse.addBody(dataObj);

							len += onDataResponse.write(out, true, chunkSize);

							Iterator<AMFPacket> iterator = packetList.iterator();
							while (iterator.hasNext())
							{
								AMFPacket amfPacket = iterator.next();
								len += packetOutput(out, this.stream.getParent(), amfPacket, tc0, dObj, workBuffer, chunkSize);
							}
						}
					}

					// codec config before the first video frame
					boolean sentKeyFramePacket = false;
					// The video codec config for the key frame's timecode goes out just once per
					// session, and only then is the key frame bracketed by seek markers.
					if (sendFirstVideoFrame)
					{
						AMFPacket switchCodecConfigPacket = stream.getVideoCodecConfigPacket(keyFramePacket.getAbsTimecode());
						if (switchCodecConfigPacket != null)
						{
							len += packetOutput(out, this.stream.getParent(), switchCodecConfigPacket, tc0, vObj, workBuffer, chunkSize);
						}

						sendFirstVideoFrame = false;
						sentKeyFramePacket = true;
					}
					
					if (sentKeyFramePacket && isEnhancedSeekCapable)
					{
						AMFPacket flvSeekPacket = getEnhanceSeekPacket(this.stream.getParent(), vByteSet1, true);
						len+=packetOutput(out, this.stream.getParent(), flvSeekPacket, tc0, vObj, workBuffer, chunkSize);				
					}
					
					// send last key frame
					counts[2] += keyFramePacket.getSize();
					counts[3]++;
					len += packetOutput(out, this.stream.getParent(), keyFramePacket, tc0, vObj, workBuffer, chunkSize);
					
					if (sentKeyFramePacket && isEnhancedSeekCapable)
					{
						AMFPacket flvSeekPacket = getEnhanceSeekPacket(this.stream.getParent(), vByteSet1, false);
						len+=packetOutput(out, this.stream.getParent(), flvSeekPacket, tc0, vObj, workBuffer, chunkSize);				
					}
					
					// send silent audio packet
					AMFPacket silentAudo = new AMFPacket(8, stream.getSrc(), 0);
					// A zero-length audio packet follows the key frame and marks aObj new.
					if (silentAudo != null)
					{
						counts[0] += 0;
						counts[1]++;
						len += packetOutput(out, this.stream.getParent(), silentAudo, tc0, aObj, workBuffer, chunkSize);
						aObj.setNew(true);
					}

					// send silent key frame packet
					if (codecId == 7 || codecId == 12)
					{
						// For codec ids 7 and 12, a fixed 5-byte video packet follows and is
						// counted as video in counts[2] and counts[3].
						silentAudo = new AMFPacket(9, stream.getSrc(), 5);
						if (silentAudo != null)
						{
							counts[2] += 5;
							counts[3]++;
							byte[] data = new byte[5];
							data[0] = 0x17;
							data[1] = 2;
							data[2] = 0;
							data[3] = 0;
							data[4] = 0;

							silentAudo.addData(data, 0, data.length);

							len += packetOutput(out, this.stream.getParent(), silentAudo, tc0, vObj, workBuffer, chunkSize);
						}
					}
					
					// The stop log event and stop notification fire once, guarded by the parent
					// flag that play start sets.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.replace("", 62 - -18), "", 200,
								this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}
					
					// Status code 2 and play stop end the single-frame play; sendPlayStop is
					// cleared because the stop has already been written.
					len += this.stream.getParent().sendPlayStatus(out, tc0, 2, 0.0, 0.0);
					len += this.stream.getParent().sendPlayStop(out, tc0, this.stream.getParent().getName());
					
					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}

				// Set even when sendFirstKeyFrame was false, so every later call returns early
				// until a reset.
				playlistEnd = true;
			}
		}
		
		// Burst end is written only if at least one packet went through packetOutput in this call.
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out,this.stream.getParent());
		
		return len;
	}

	/**
	 * Overridable hooks that fetch the packet list, the last key frame and the last packet from
	 * the source stream.
	 */
	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}

	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}

	/**
	 * Scans from the end for the newest audio (type 8) and video (type 9) absolute timecodes,
	 * stopping once both are found; an entry stays -1 if that type is absent. Example: types
	 * 8@100, 9@120, 8@140 give {140, 120}.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> playPackets)
	{
        long timecodes[] = new long[2];
		
        timecodes[0] = -1;
        timecodes[1] = -1;
		
        for (int i = playPackets.size() - 1; i >= 0; i--)
		{
			AMFPacket amfPacket = playPackets.get(i);

			int type = amfPacket.getType();
			long absTC = amfPacket.getAbsTimecode();
            if (type == 8)
            {
            	if (timecodes[0] == -1)
            		timecodes[0] = absTC;
            }
			else if (type == 9)
            {
            	if (timecodes[1] == -1)
	            	timecodes[1] = absTC;
            }
            
            if (timecodes[0] >= 0 && timecodes[1] >= 0)
            	break;
		}

		return timecodes;
	}
	
	/**
	 * Runs one send pass. If that pass reached the switch timecode, it moves lastSeq to just
	 * before the switch stream's chosen key frame, renames the parent stream to the switch target,
	 * and runs a second pass on the new stream within the same call, so one burst start and end
	 * enclose both passes.
	 */
	protected int playAll(IMediaStream stream, OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts)
	{
		int len = 0;
		
		startPacketsSent = packetsSent;
		
		len = playAllInternal(stream, out, aObj, vObj, dObj, counts);
		
		IMediaStream switchToStream = null;
		LivePlayerSwitch liveSwitch = this.liveSwitch.get();
		if (liveSwitch != null && liveSwitch.switchTimecodeFound)
		{
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			lastSeq = liveSwitch.switchVideoKeyFrameSeq; // set the last seq to the packet before the key frame to switch on
			((com.lanteza.wms.stream.MediaStream)this.stream.getParent()).setJustName(liveSwitch.getName());
			switchToStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
			this.stream.getParent().getPlayer().switchPlay();
			
			// With liveSwitch cleared, the second pass runs with no switch pending, and the codec
			// config flags set above make it resend audio and video config.
			this.liveSwitch.set(null);
		}
		
		if (switchToStream != null)
			len += playAllInternal(switchToStream, out, aObj, vObj, dObj, counts);
			
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out,this.stream.getParent());
		
		return len;
	}
	
	/**
	 * One send pass. It reads the client's receive flags, may wait for buffer fill, picks a start
	 * position, estimates lag to choose audio skipping and a video filter, and advances a pending
	 * switch. It then sends packets from startPos, with start-up output on the first media packet,
	 * and finally updates the packet-size average and stores a LiveTracker for the next call's lag
	 * estimate.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts)
	{
		int len = 0;

		if (!this.stream.getParent().isOpen())	// check if the stream has been closed before trying to send anything
			return len;

		if (playlistEnd)
			return len;

		int firstAudio = 1;
		int firstVideo = 1;
		int sentAudioCnt = -1;
		boolean receiveAudio;
		boolean receiveVideo;
		int receiveVideoFPS;
		// The receive flags are read under the parent stream's monitor, separately from lock, and
		// kept in locals for the whole pass.
		synchronized (this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();	
		}
		long currentTime = System.currentTimeMillis();
		// Logs the wall time since the previous call to this method, 0 on the first.
		if (timecodeDebug != null)
		{
			long diff = 0;
			if (timecodeDebug.lastDebugTime >= 0)
				diff = currentTime - timecodeDebug.lastDebugTime;
			timecodeDebug.lastDebugTime = currentTime;
			String msg = Base64.subSequence(15 - -52, "")+this.stream.getParent().getContextStr()+JSON.replace("", 689 / 148)+diff;
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(msg);
			else
				WMSLoggerFactory.getLogger(null).info(msg);
		}
		
		synchronized(lock)
		{
			// Rebased timecode of the packet being sent; the start-up messages use it.
			long tc0 = -1; 
			
			// Read once, so a switchName call during this pass does not change the switch this
			// pass sees.
			LivePlayerSwitch liveSwitch = this.liveSwitch.get();
			
			List playPackets = getPlayPackets(stream);
			AMFPacket keyFramePacket = stream.getLastKeyFrame();
	
			// Cached until the next reset. A client reporting live repeater capabilities forces
			// original timecodes.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				if (checkBurstCapable)
					isBurstCapable = isBurstCapable(this.stream.getParent());
				
				IClient client = this.stream.getParent().getClient();
				if (client != null && client.getLiveRepeaterCapabilities() > 0)
					sendOriginalTimecodes = true;
				checkStreamProperties = false;
			}
			
			Client cto = (Client)this.stream.getParent().getClient();
			int chunkSize = cto.getSendChunkSize();
			// Starts at 7, passing every frame type; lag and receive-fps settings below can lower
			// it.
			int videoFilter = 7;
			boolean skipAudio = false;
			long behindTimecode = 0;
			AMFPacket frameKeyPacket = null;
			LiveTracker liveTracker =  null;
			ClientWriteListener clientWriteListener = cto.getWriteListener();
			// Key under which this player's LiveTracker is stored in the client's trackers, built
			// from a fixed prefix and the parent's src.
			String trackerName = JSON.replace("", 57 + 41)+this.stream.getParent().getSrc();
			int playPacketsSize = playPackets.size();
			// A break to this label skips all sending for the call while the buffer fills. The
			// packet-size average and tracker code after the block still run, but no tracker
			// exists, so none is stored.
			bufferFill:
			if (playPacketsSize == 0)
			{
				bufferEmptyOnce = true;
			}
			else
			{
				AMFPacket firstAMFPacket = (AMFPacket)playPackets.get(0);
				
				// Applies only before the first key frame is sent. Example: a buffer time of 3000
				// and maximumLiveLatency 8000 give bufferTime 3000. The first call records the
				// wall time, and calls send nothing while the list spans under 3000 timecode ms.
				// After more than 3000 wall ms the wait ends regardless of span, unless
				// waitForBufferKeyFrame is set.
				if (waitForBufferFill && sendFirstKeyFrame)
				{   
					boolean waitForBufferFillPass = true;
					long bufferTime = Math.min((long)this.stream.getParent().getBufferTime(),(long)maximumLiveLatency);
					if (waitForBufferFillStarTime == -1)
					{
						waitForBufferFillStarTime = currentTime;
					}
					else if (currentTime-waitForBufferFillStarTime > bufferTime && !waitForBufferKeyFrame)
					{
						waitForBufferFillPass = false;
					}
					if (waitForBufferFillPass && bufferTime > 0)
					{
						AMFPacket lastAMFPacket = (AMFPacket)playPackets.get(playPacketsSize-1);
						if (lastAMFPacket.getAbsTimecode() - firstAMFPacket.getAbsTimecode() < bufferTime)
							break bufferFill;
						
						// When the stream has no key frame yet, more than two video packets keep
						// the wait going. An audio-only list, or one with at most two video
						// packets, proceeds.
						if (waitForBufferKeyFrame)
						{
							if (keyFramePacket == null)
							{
								int videoPackets = 0;
								for(int iBF=0; iBF < playPacketsSize; iBF++)
								{
									AMFPacket amfPacket = (AMFPacket)playPackets.get(iBF);
									if (amfPacket.getType() == 9)
									{
										videoPackets++;
										if (videoPackets > 2) 
											break;
									}
								}
								if (videoPackets > 2) 
									break bufferFill;
							}
						}
					}
				}
				

				long startSeq = firstAMFPacket.getSeq();
				// Index of the packet after lastSeq. Example: a list starting at seq 100 and
				// lastSeq 104 give startPos 5; lastSeq 90 gives -9, which is clamped to 0.
				int startPos = lastSeq == -1 ? 0 : (int)(lastSeq - startSeq + 1);
				if ((startPos<0))
					startPos = 0;
	
				if (startPos < playPackets.size())
				{
					// if we're waiting for the first audio and video under instant on and
					// there is a key frame available then flush to the instant on time and start sending frames
	
					if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
					{
						// Scans backward over audio and video packets. The local lastTC, which
						// shadows the field, is the newest timecode, and trackerBufferTime follows
						// the depth reached until startPos is set. Example: with bufferTime 3000
						// and newest 10000, a packet at 6900 is 3100 behind, so startPos lands
						// there and trackerBufferTime is 3100.
						startPos = -1;
						int ino = playPackets.size() - 1;
						long lastTC = -1;
	
						trackerBufferTime = 0;
						long bufferTime = this.stream.getParent().getBufferTime();
	
						for (; ino >= 0; ino--)
						{
							AMFPacket amfPacket = (AMFPacket) playPackets.get(ino);
							int type = amfPacket.getType();
							if (type == 9 || type == 8)
							{
								long absTC = amfPacket.getAbsTimecode();
								if (lastTC == -1)
								{
									lastTC = absTC;
								}
								else
								{
									// start sending frames at the last key frame before getting this far behind
									if (startPos == -1)
										trackerBufferTime = lastTC - absTC;
										
									if (startPos == -1 && ((lastTC - absTC) > bufferTime))
									{
										startPos = ino;
									}
								}
	
								// detect last key frame packet
								if (type == 9)
								{
									// make sure we're starting on a key frame
									boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
	
									// With enhanced seek, the scan continues back past startPos to
									// a key frame at least instantOnBufferTime behind the newest,
									// or to any key frame when that value is zero or less. Without
									// it, the scan stops at startPos, keeping the oldest key frame
									// seen on the way.
									if (isEnhancedSeekCapable)
									{
										if (startPos != -1 && isVideoKeyFrame)
										{
											frameKeyPacket = amfPacket;
											if (instantOnBufferTime <= 0 || (lastTC - absTC) >= (instantOnBufferTime))
											{
												break;
											}
										}
									}
									else if (isVideoKeyFrame)
									{
										frameKeyPacket = amfPacket;
									}
								}
	
								if (!isEnhancedSeekCapable && startPos != -1)
								{
									// skip key frame back track if we are not doing enhanced seek
									break;
								}
							}
						}
	
						// If no packet was more than bufferTime behind, play starts at the oldest
						// packet.
						if (startPos < 0)
							startPos = 0;
					}
	
					// if this is the first packet after playout start then make sure we start on a packet after a key frame
					if (startPos == 0 && (lastSeq != -1 && ((AMFPacket) playPackets.get(startPos)).getSeq() != lastSeq + 1))
					{
						waitForKeyFrame = true; // start on the next key frame
					}
					
					// Lag is estimated only from a tracker created at or after this session's
					// start, and only once this player has sent a tracker.
					ClientResponseTracker clientResponseTracker = clientWriteListener.getLastTracker();
					if (clientResponseTracker != null)
					{
						LiveTracker tracker = (LiveTracker)clientResponseTracker.getInfo(trackerName);
						if (tracker != null && lastSentLiveTracker != null && tracker.trackerSeq >= trackerStartSeq)
						{
							long sentLen = clientResponseTracker.getSent();
							long responseLen = clientResponseTracker.getSize();
							// Interpolates the source timecode the client has reached from the
							// bytes sent. Example: firstTC 1000, lastTC 2000, and 500 of 1000
							// bytes sent give 1500; with lastSentLiveTracker.lastTC 5000 and
							// trackerBufferTime 0, the lag is 3500.
							long behindTC = tracker.firstTC + ((tracker.lastTC - tracker.firstTC) * sentLen / responseLen);
							behindTimecode = (lastSentLiveTracker.lastTC - behindTC) - trackerBufferTime; // if we are not caught up to trackerBufferTime the don't reduce quality
							
							// With the default thresholds, a lag of 1000 gives filter 3, 2000
							// gives filter 1, and 3500 gives filter 0 with audio skipped.
							if (!disableLowBandwidthThrottling)
							{
								if (behindTimecode > behindDropAudio)
									skipAudio = true;
								
								if (behindTimecode > behindDropKFrames)
									videoFilter = 0;
								else if (behindTimecode > behindDropPFrames)
									videoFilter = 1;
								else if (behindTimecode > behindDropDFrames)
									videoFilter = 3;
							}
							// A debug line is logged only when the filter changes from the
							// previous comparison.
							if (lastTCFilter != videoFilter)
								WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.subSequence(117 + 92, "") + trackerName + Base64.subSequence(45 * 5, "") + lastTCFilter + "" + videoFilter + JSON.replace("", 471 / 74) + behindTimecode + JSON.replace("", 61 * 39) + lastSentLiveTracker.lastTC + Base64.subSequence(35 * 23, "") + tracker.lastTC + Base64.subSequence(1110 / 197, "") + trackerBufferTime + JSON.replace("", -46 - 41) + lastTC);
							lastTCFilter = videoFilter;
						}
					}
					
					// Stays 0 when no tracker comparison ran in this call.
					lastTCOffset = behindTimecode;
		
					// A receive fps of -2 lowers an unfiltered stream to filter 3. A value of -3
					// lowers filter 7 or 3 to 1 and waits for a key frame.
					if (receiveVideoFPS < -1)
					{
						if (receiveVideoFPS == -2 && videoFilter == 7)
							videoFilter = 3;
						else if (receiveVideoFPS == -3 && (videoFilter == 7 || videoFilter == 3))
						{
							videoFilter = 1;
							waitForKeyFrame  = true;
						}
					}
					
					// Timecode difference measured against the switch stream, used as the switch
					// offset in mode 1.
					long tcOffset = 0;
					
					// Differences up to this many timecode ms count as aligned.
					long timecodeDiffMax = 300;
					if (liveSwitch!=null)
					{
						IMediaStream switchStream = this.stream.getParent().getStreams().getStream(liveSwitch.getName());
						List switchPacketList = null;
						if (switchStream!=null)
							switchPacketList = switchStream.getPlayPackets();
						
						// switch mode -1 is not decided yet, 0 keeps the timecodes, 1 offsets them by the timecode difference
						if (liveSwitch.switchMode==-1)
						{
							// a jump cut transition always uses the timecode difference
							if (liveSwitch.getPlayerTransition()==12)
							{
								liveSwitch.switchMode = 1;
							}

							if (liveSwitch.switchMode==-1)
							{
								// Mode 1 stays selected with tcOffset 0 when the switch stream has
								// no packets.
								int switchMode = 1;
								if (switchPacketList!=null && switchPacketList.size()>0)
								{
									long timecodeDiff;
									
									boolean hasAudio = false;
									boolean hasVideo = false;
									
									long playTimecodes[] = getLastPacketTimecodes(playPackets);
									long switchTimecodes[] = getLastPacketTimecodes(switchPacketList);
									
									long audioDiff = -1;
									long videoDiff = -1;
									
									if (playTimecodes[0] >= 0 && switchTimecodes[0] >= 0)
									{
										hasAudio = true;
										audioDiff = switchTimecodes[0] - playTimecodes[0];
									}

									if (playTimecodes[1] >= 0 && switchTimecodes[1] >= 0)
									{
										hasVideo = true;
										videoDiff = switchTimecodes[1] - playTimecodes[1];
									}
									
						            // The smaller of the two differences is used. Example: play
						            // audio 10000 and video 10020, switch audio 12000 and video
						            // 12500, give audio 2000 and video 2480, so 2000 is used and
						            // mode 1 applies.
						            if (hasAudio && hasVideo)
						            {
						            	if (Math.abs(videoDiff) < Math.abs(audioDiff))
								            timecodeDiff = videoDiff;
						            	else
								            timecodeDiff = audioDiff;
						            }
						            else if (hasVideo)
							            timecodeDiff = videoDiff;
						            else
							            timecodeDiff = audioDiff;
						            
						            tcOffset = timecodeDiff;
						            
						            // within 300ms the streams are treated as aligned
						            if (Math.abs(timecodeDiff)<=timecodeDiffMax)
						            {
						            	switchMode = 0;
						            }
								}
								liveSwitch.switchMode = switchMode;
							}
							
							// For transition 12 the measurement above is skipped, so tcOffset, and
							// with it switchTimecodeOffset, stays 0.
							switch(liveSwitch.switchMode)
							{
								case 0:
									liveSwitch.switchTimecodeOffset = 0;
									break;
								case 1:
									liveSwitch.switchTimecodeOffset = tcOffset;
									break;
								default:
									break;
							}
						}
						
						// Measures the span of timecodes still to be sent from startPos, then
						// walks the switch list backward until its audio or video span reaches
						// that span. This starts the switch stream at the same depth behind its
						// newest packet.
						if (liveSwitch.lastSeq==-1 && switchPacketList!=null)
						{
							int switchPacketListSize = switchPacketList.size();
							if (switchPacketListSize>0)
							{
								long playerAudioMinTC = -1;
								long playerAudioMaxTC = -1;
								
								long playerVideoMinTC = -1;
								long playerVideoMaxTC = -1;
								
								for (int i2 = startPos; i2 < playPackets.size(); i2++)
								{
									AMFPacket amfPacket = (AMFPacket)playPackets.get(i2);
	
									int type = amfPacket.getType();
									long absTC = amfPacket.getAbsTimecode();
									
									if (type == 8)
									{
										if (playerAudioMinTC==-1)
											playerAudioMinTC = absTC;
										playerAudioMaxTC = absTC;
									}
									else if (type == 9)
									{
										if (playerVideoMinTC==-1)
											playerVideoMinTC = absTC;
										playerVideoMaxTC = absTC;
									}
								}
								// A type with no packets contributes a span of 0, because both of
								// its bounds stay -1.
								long tcDiff = Math.max(playerVideoMaxTC-playerVideoMinTC,playerAudioMaxTC-playerAudioMinTC);
								
								long switchAudioMaxTC = -1;
								long switchAudioMinTC = -1;
								
								long switchVideoMinTC = -1;
								long switchVideoMaxTC = -1;
								
								int switchPacketListPos = -1; 
								
								// The minimum only starts updating from the second packet of a
								// type, so the first packet of each type found from the end fixes
								// that type's maximum.
								for (int i2 = switchPacketListSize-1; i2 >= 0; i2--)
								{
									AMFPacket amfPacket = (AMFPacket)switchPacketList.get(i2);
	
									int type = amfPacket.getType();
									long absTC = amfPacket.getAbsTimecode();
									if (type == 8)
									{
										if (switchAudioMaxTC==-1)
										{
											switchAudioMaxTC = absTC;
										}
										else
										{
											switchAudioMinTC = absTC;
											if ((switchAudioMaxTC - switchAudioMinTC )>= tcDiff)
											{
												switchPacketListPos = i2;
												break;
											}
										}
									}
									else if (type == 9)
									{
										if (switchVideoMaxTC==-1)
										{
											switchVideoMaxTC = absTC;
										}
										else
										{
											switchVideoMinTC = absTC;
											if ((switchVideoMaxTC - switchVideoMinTC )>= tcDiff)
											{
												switchPacketListPos = i2;
												break;
											}
										}
									}
								}
								
								// If the switch list never spans tcDiff, its oldest packet is
								// used.
								if (switchPacketListPos < 0)
									switchPacketListPos = 0;
								
								AMFPacket amfPacket = (AMFPacket)switchPacketList.get(switchPacketListPos);
								
								liveSwitch.lastSeq = amfPacket.getSeq();
								
								
							}
						}
						

						// Starting after liveSwitch.lastSeq, every packet advances lastSeq and
						// each video key frame overwrites the target, so the last key frame in the
						// list wins. If none is found, the next pass resumes after the newest
						// packet seen.
						if (liveSwitch.lastSeq>=0 && liveSwitch.switchVideoKeyFrameSeq<0)
						{
							if (switchPacketList!=null)
							{
								int switchPacketListSize = switchPacketList.size();
								if (switchPacketListSize>0)
								{
									AMFPacket switchFirstPacket = (AMFPacket)switchPacketList.get(0);
									
									long switchStartSeq = switchFirstPacket.getSeq();
									int switchStartPos = liveSwitch.lastSeq == -1 ? 0 : (int)(liveSwitch.lastSeq - switchStartSeq + 1);
									if ((switchStartPos<0))
										switchStartPos = 0;
						
									if (switchStartPos < switchPacketListSize)
									{
										for (int i2 = switchStartPos; i2 < switchPacketListSize; i2++)
										{
											AMFPacket amfPacket = (AMFPacket)switchPacketList.get(i2);
			
											long seq = amfPacket.getSeq();
											int type = amfPacket.getType();
											liveSwitch.lastSeq = seq;
											if (type == 9)
											{
												if (FLVUtils.isVideoKeyFrame(amfPacket))
												{
													int firstByte = amfPacket.getFirstByte();
													// Example: a switch key frame at 12400 with offset
													// 2000 sets the target to 14400, compared below
													// against this stream's video timecodes.
													long absTC = amfPacket.getAbsTimecode();
													liveSwitch.switchVideoKeyFrameSeq = seq-1;	//lastSeq is at lastSeq-1 because it always starts reading on the next packet after lastSeq
													liveSwitch.switchTimecodeTarget = absTC+liveSwitch.switchTimecodeOffset;
												}
											}
										}
									}
								}
							}
						}
					}
						
					// Only tracked after start-up; the start-up path records lastReceiveVideo
					// itself.
					if (!sendFirstKeyFrame && (lastReceiveVideo != receiveVideo))
					{
						// we just turned video on so start at the next key frame
						if (receiveVideo)
							waitForKeyFrame = true;
						
						lastReceiveVideo = receiveVideo;
						
					}
	
					// The buffer must be at least the chunk size before any packet output in the
					// loop.
					checkWorkBuffer(chunkSize);
					// Sequence of the last packet looked at in the loop, written to lastSeq after
					// the loop.
					long lastChunkSeq = -1;
					
					for(int i=startPos; i<playPackets.size(); i++)
					{
						AMFPacket amfPacket = (AMFPacket)playPackets.get(i);
	
						AMFObj mediaObj = null;
						long tc = amfPacket.getAbsTimecode();
						long adjTC = 0;
	
						int type = amfPacket.getType();
						int bytesSent = 0;
						
						// Once a video packet of the current stream reaches switchTimecodeTarget,
						// the loop stops before sending it, leaving the rest for the switched
						// stream in playAll.
						if (liveSwitch!=null)
						{
							if (type == 9 && liveSwitch.switchVideoKeyFrameSeq>=0 && tc>=liveSwitch.switchTimecodeTarget)
							{
								if (!liveSwitch.switchTimecodeFound)
								{
									liveSwitch.switchTimecodeFound = true;
								}
							}
							
							if (liveSwitch.switchTimecodeFound)
								break;
						}
						
						switch (type)
						{
							// The first audio or video packet sets firstPacketTC and is sent at 0.
							// Example: with firstPacketTC 50000, a packet at 50040 is sent at 40,
							// unless original timecodes are on.
							case 8:
								if ((receiveAudio && !skipAudio))
								{
									if (firstPacketTC == -1)
									{
										adjTC = 0;
										firstPacketTC = tc;
									}
									else
									{
										adjTC = tc - firstPacketTC;
									}
									
									if (sendOriginalTimecodes)
										adjTC = tc;
									
									// Audio older than firstPacketTC is dropped; data packets
									// below are clamped to 0 instead.
									if (adjTC < 0)
										break;
									
									mediaObj = aObj;
	
									tc0 = adjTC;
									lastTC = tc0;
									lastAudioTC = tc0;
									bytesSent=amfPacket.getSize();
									counts[0] += bytesSent;
									counts[1]++;
								}
								break;
							case 9:
								int packetFirstByte = amfPacket.getFirstByte();
								int videoMediaType = FLVUtils.getVideoCodec(packetFirstByte);
								// Codec 7 and 12 video is handled even when the client does not
								// receive video, so that a header-only copy can be sent.
								if (receiveVideo || videoMediaType == 7 || videoMediaType == 12)
								{
									boolean sendVideo = videoFilter == 7;
									if (!sendVideo)
									{
										// Only checks the frame type when the filter is below 7.
										sendVideo = testVideoFrame(videoFilter, packetFirstByte);
									}
	
									if (sendVideo)
									{
										// start playing on the next key frame after a switch to cut down on visual artifacts
										if (waitForKeyFrame)
										{
											if (!FLVUtils.isVideoKeyFrame(amfPacket))
											{
												break;
											}
											else
											{
												WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.replace("", -5 - 7));
												waitForKeyFrame = false;
											}
										}
	
										if (firstPacketTC == -1)
										{
											adjTC = 0;
											firstPacketTC = tc;
										}
										else
										{
											adjTC = tc - firstPacketTC;
										}
										
										if (sendOriginalTimecodes)
											adjTC = tc;
										
										if (adjTC < 0)
											break;
										
										mediaObj = vObj;
		
										tc0 = adjTC;
										lastTC = tc0;
										lastVideoTC = tc0;
										// check to see if receiveVideo is false and send a dummy frame
										if (!receiveVideo && (videoMediaType == 7 || videoMediaType == 12))
										{
											// send a packet with just the video frame header
											int specialLen = Math.min(amfPacket.getSize(), 5);
											// A clone is truncated to at most its first 5 bytes,
											// so the list's packet is not the one cut.
											amfPacket = amfPacket.clone();
											amfPacket.truncatePacket(specialLen);
										}
										bytesSent = amfPacket.getSize();
										counts[2] += bytesSent;
										counts[3]++;
									}
									else
									{
										// Frames removed by the filter are counted in counts[6]
										// and counts[7] and not sent.
										bytesSent = amfPacket.getSize();
										counts[6] += bytesSent;
										counts[7]++;
		
										break;
									}
								}
								break;
							case 15:
							case 18:
								if (firstPacketTC == -1)
								{
									adjTC = 0;
									firstPacketTC = tc;
								}
								else
								{
									adjTC = tc - firstPacketTC;
								}
								
								if (sendOriginalTimecodes)
									adjTC = tc;
								
								if (adjTC < 0)
									adjTC = 0;
									
								mediaObj = dObj;
	
								tc0 = adjTC;
								lastTC = tc0;
								lastDataTC = tc0;
								counts[4] += amfPacket.getSize();
								counts[5]++;
								break;
							default:
								// Unknown packet types are logged and neither sent nor counted.
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.subSequence(26 + 4, "") + amfPacket.getType());
								break;
						}
						
						// update the average bytes sent per chunk
						if (bytesSent > 0)
						{
							// Replaces the oldest ring entry. Example: after eight 600-byte
							// packets, a 1000-byte packet overwrites slot count%8 and lifts the
							// total from 4800 to 5200.
							avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
							avgPacketSizeTotal += bytesSent;
							avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = bytesSent;
							avgPacketSizeCount++;
						}
		
						// Only packets that chose an output object are sent; dropped and filtered
						// packets still advance lastChunkSeq.
						if (mediaObj != null)
						{
							// Play start is sent once per session at the first sent packet's
							// timecode, carrying firstPacketTC, or 0 with original timecodes. A
							// pending play stop goes first.
							if (!sentPlayStart)
							{
								if (sendPlayStop)
								{
									len += this.stream.getParent().sendPlayStop(out, tc0, this.stream.getParent().getName());
									sendPlayStop = false;
								}
								len += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), tc0, sendOriginalTimecodes ? 0 : firstPacketTC);
								sentPlayStart = true;
								sendPlayStop = true;
								
								this.stream.getParent().setSendPlayStopLogEvent(true);
								
								WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(1078 / 190, ""), new Long(0));
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(),
										JSON.replace("", 13 * 19), "", 200,
										this.stream.getParent().getName());
								this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
								dObj.setNew(true);
								aObj.setNew(true);
								vObj.setNew(true);
							}
							// Set by playAll, so the first sent packet of the switched stream's
							// pass announces the switch and resends that stream's start metadata
							// at the packet's timecode.
							if (sendPlaySwitch)
							{
								sendPlaySwitch = false;
								len += this.stream.getParent().sendLivePlaySwitch(out, stream.getName(), tc0);

								// send data packet
								IMediaStreamMetaDataProvider frameProvider = stream.getMetaDataProvider();
								if (frameProvider != null)
								{
									List<AMFPacket> packetList = new ArrayList<AMFPacket>();
									frameProvider.onStreamStart(packetList, amfPacket.getAbsTimecode());
									if (packetList.size() > 0)
									{
										Iterator<AMFPacket> iterator = packetList.iterator();
										while (iterator.hasNext())
										{
											AMFPacket amfPacketMeta = iterator.next();
											len += packetOutput(out, this.stream.getParent(), amfPacketMeta, tc0, dObj, workBuffer, chunkSize);
										}
									}
								}

							}
							// One tracker per call, spanning the source timecodes of the packets
							// sent in it.
							if (liveTracker == null)
							{
								liveTracker = new LiveTracker();
								liveTracker.firstTC = tc;
							}
							liveTracker.lastTC = tc;
							boolean enableEnhancedSeek = false;
							// Start-up output, sent once per session before the first media
							// packet.
							if (sendFirstKeyFrame)
							{
								// send the stream start metadata packets
								IMediaStreamMetaDataProvider frameProvider = stream.getMetaDataProvider();
								if (frameProvider != null)
								{
									List<AMFPacket> packetList = new ArrayList<AMFPacket>();
									frameProvider.onStreamStart(packetList, amfPacket.getAbsTimecode());
									if (packetList.size() > 0)
									{
										String triggerName = null;
										AMFDataList params = null;
										ResponseFunction onDataResponse = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
										onDataResponse.createSeekMessage(JSON.replace("", 101 + 96));
										onDataResponse.setSrc(this.stream.getParent().getSrc());
										onDataResponse.setType(18);
										onDataResponse.setTimecode(tc0);
					
										AMFDataObj dataObj = new AMFDataObj();
										dataObj.put(Base64.subSequence(96 + 70, ""), new AMFDataItem(Base64.subSequence(-43 - 54, "")));
										onDataResponse.addBody(dataObj);
					
										len += onDataResponse.write(out, true, chunkSize);
					
										Iterator<AMFPacket> iterator = packetList.iterator();
										while (iterator.hasNext())
										{
											AMFPacket amfPacketMeta = iterator.next();
											len += packetOutput(out, this.stream.getParent(), amfPacketMeta, tc0, dObj, workBuffer, chunkSize);
										}
									}
								}
	
								// key frame to start on: the one found for instant on, else the last key frame of the stream
								AMFPacket lastKeyFramePacket = frameKeyPacket;
								if (lastKeyFramePacket == null)
									lastKeyFramePacket = getLastKeyFrame(stream);
								
								// With video off, no starting key frame is sent.
								if (!receiveVideo)
									lastKeyFramePacket = null;
								
								if (lastKeyFramePacket != null)
								{
									boolean sentKeyFramePacket = false;
									// codec config before the first video frame
									if (sendFirstVideoFrame)
									{
										AMFPacket switchCodecConfigPacket = stream.getVideoCodecConfigPacket(lastKeyFramePacket.getAbsTimecode());
										if (switchCodecConfigPacket != null)
										{
											len += packetOutput(out, this.stream.getParent(), switchCodecConfigPacket, tc0, mediaObj, workBuffer, chunkSize);
										}
		
										sendFirstVideoFrame = false;
										sentKeyFramePacket = true;
									}
									
									if (sentKeyFramePacket && isEnhancedSeekCapable)
									{
										AMFPacket flvSeekPacket = getEnhanceSeekPacket(this.stream.getParent(), lastKeyFramePacket.getFirstByte(), true);
										len += packetOutput(out, this.stream.getParent(), flvSeekPacket, tc0, mediaObj, workBuffer, chunkSize);
									}
									
									// send first key frame
									counts[2] += lastKeyFramePacket.getSize();
									counts[3]++;
	
									len += packetOutput(out, this.stream.getParent(), lastKeyFramePacket, tc0, vObj, workBuffer, chunkSize);
									vObj.setNew(true);
		
	
									int videoMediaType = FLVUtils.getVideoCodec(lastKeyFramePacket);
									// The catch-up runs only for enhanced-seek clients and only
									// when instant on found a key frame. Clearing waitForKeyFrame
									// lets the packets that follow the key frame through.
									if (isEnhancedSeekCapable)
									{
										// Index just after the key frame. Example: startSeq 100
										// and key frame seq 110 give 11, and catch-up runs up to
										// the current index i, which is sent afterwards.
										int startLookUp = (int)(lastKeyFramePacket.getSeq() - startSeq + 1);
		
										if (frameKeyPacket != null)
										{
											waitForKeyFrame = false;
										}
										// send the video frames that followed the instant on key frame up to the current packet
										if (frameKeyPacket != null && startLookUp >= 0 && startLookUp < playPacketsSize)
										{
											int sentCnt = 0;
											for (int si = startLookUp; si < i; si++)
											{
												AMFPacket gopPacket = (AMFPacket) playPackets.get(si);
		
												if (gopPacket.getType() == 9)
												{
													// Every catch-up frame is sent at the current tc0,
													// so its 3-byte offset at index 2 is shifted by its
													// timecode distance. Example: a frame at 5000 with
													// offset 40, against a current packet at 5400, gets
													// 40 + (5000 - 5400) = -360.
													if ((videoMediaType == 7 || videoMediaType == 12)
															&& gopPacket.getSize() >= 5)
													{
														gopPacket = gopPacket.clone(true);
		
														byte[] gopPacketData = gopPacket.getData();
														int dataOffset = FLVUtils.getVideoTimecodeOffset(gopPacketData);
														
														int offset = (int)(dataOffset+ (gopPacket.getAbsTimecode() - amfPacket.getAbsTimecode()));
														BufferUtils.intToByteArray(offset, gopPacketData, 2, 3);
													}
													else if (FLVUtils.getFrameType(gopPacket.getFirstByte()) == 3)
													{
														// For codecs other than 7 and 12, catch-up frames of
														// frame type 3 are left out.
														continue;
													}

													counts[2] += gopPacket.getSize();
													counts[3]++;
		
													len += packetOutput(out, this.stream.getParent(), gopPacket, tc0, vObj, workBuffer, chunkSize);
													sentCnt++;
												}
											}
										}
									}
									
									if (sentKeyFramePacket && isEnhancedSeekCapable)
									{
										AMFPacket flvSeekPacket = getEnhanceSeekPacket(this.stream.getParent(), lastKeyFramePacket.getFirstByte(), false);
										len += packetOutput(out, this.stream.getParent(), flvSeekPacket, tc0, mediaObj, workBuffer, chunkSize);
									}
								}
								// Trackers created before this one are ignored for lag. The
								// receive flags are recorded so that later changes are detected.
								trackerStartSeq = liveTracker.trackerSeq;
								sendFirstKeyFrame = false;
								lastReceiveAudio = receiveAudio;
								lastReceiveVideo = receiveVideo;
								lastReceiveVideoFPS = receiveVideoFPS;
							}
							else if (lastReceiveAudio != receiveAudio)
							{
								// A change in audio reception sends a zero-length audio packet.
								// Turning audio on first sends a seek message at tc0.
								if (receiveAudio)
								{
									// send new seek message to reset the client timecode
									len += this.stream.getParent().sendLivePlaySeek(out, this.stream.getParent().getName(), tc0);
								}
								// send a silent audio packet
								AMFPacket silentAudo = new AMFPacket(8, stream.getSrc(), 0);
								if (silentAudo != null)
								{
									counts[0] += 0;
									counts[1]++;
									len += packetOutput(out, this.stream.getParent(), silentAudo, tc0, aObj, workBuffer, chunkSize);
								}
								
								lastReceiveAudio = receiveAudio;
							}

							
							// on the first audio and video packet add the audio and video codec config packets
							if ((sendFirstAudioFrame || sendFirstVideoFrame))
							{
								// The first audio packet of a session or switch gets a zero-length
								// audio packet and the audio codec config for its timecode. The
								// first video packet, when no start-up key frame took that role,
								// gets video config and enables seek markers.
								if (type == 8 && sendFirstAudioFrame)
								{
									// send silent audio packet
									AMFPacket silentAudo = new AMFPacket(8, stream.getSrc(), 0);
									if (silentAudo != null)
									{
										counts[0] += 0;
										counts[1]++;
										len += packetOutput(out, this.stream.getParent(), silentAudo, tc0, aObj, workBuffer, chunkSize);
										aObj.setNew(true);
									}
									AMFPacket switchCodecConfigPacket = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
									if (switchCodecConfigPacket != null)
									{
										len += packetOutput(out, this.stream.getParent(), switchCodecConfigPacket, tc0, mediaObj, workBuffer, chunkSize);
									}
									sendFirstAudioFrame = false;
								}
								else if (type == 9 && sendFirstVideoFrame)
								{
	
									AMFPacket switchCodecConfigPacket = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
									if (switchCodecConfigPacket != null)
									{
										len += packetOutput(out, this.stream.getParent(), switchCodecConfigPacket, tc0, mediaObj, workBuffer, chunkSize);
									}
									sendFirstVideoFrame = false;
									enableEnhancedSeek = true;
								}
							}
							
							
							// Example: baseline wall 1000 and base timecode 0, then a packet at
							// tc0 5000 sent at wall 5800, logs a difference of 200 with a leading
							// space.
							if (timecodeDebug!=null)
							{
								long keyFrameTC0;
								long wall = System.currentTimeMillis();
								if (type==8)
								{
									if (timecodeDebug.audioCount<30)
									{
										timecodeDebug.audioWall = wall;
										timecodeDebug.audioBaseTC = tc0;
										timecodeDebug.audioCount++;
										timecodeDebug.audioLastTC = tc0;
									}
									else
									{
										String t2 = StringUtils.intToHexStr(amfPacket.getFirstByte()&0xFF,2);
										String len2 = StringUtils.intToStr(amfPacket.getSize(),5);
										long diff = (timecodeDebug.audioWall + (tc0 - timecodeDebug.audioBaseTC)) - wall;
										String msg2 = diff+"";
										if (diff>0)
											msg2=" "+diff;
			
										keyFrameTC0 = tc0 - timecodeDebug.audioLastTC;
										
										String msg = Base64.subSequence(177 / 51, "")+this.stream.getParent().getContextStr()+Base64.subSequence(89 + 101, "")+t2+Base64.subSequence(299 / 47, "")+len2+JSON.replace("", 1211 / 216)+tc0+""+keyFrameTC0+""+wall+""+msg2;
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(msg);
										else
											WMSLoggerFactory.getLogger(null).info(msg);
										timecodeDebug.audioLastTC = tc0;
										
									}
								}
								else if (type==9)
								{
									if (timecodeDebug.videoCount<30)
									{
										timecodeDebug.videoWall = wall;
										timecodeDebug.videoBaseTC = tc0;
										timecodeDebug.videoLastTC = tc0;
										timecodeDebug.videoCount++;
									}
									else
									{
										String t2 = StringUtils.intToHexStr(amfPacket.getFirstByte()&0xFF,2);
										String len2 = StringUtils.intToStr(amfPacket.getSize(),5);
										long diff = (timecodeDebug.videoWall + (tc0 - timecodeDebug.videoBaseTC)) - wall;
										String msg2 = diff+"";
										if (diff>0)
											msg2=" "+diff;
			
										keyFrameTC0 = tc0 - timecodeDebug.videoLastTC;
										
										String msg = Base64.subSequence(55 * 23, "")+this.stream.getParent().getContextStr()+JSON.replace("", -32 - -60)+t2+Base64.subSequence(55 * 49, "")+len2+JSON.replace("", 42 - 56)+tc0+""+keyFrameTC0+""+wall+""+msg2;
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(msg);
										else
											WMSLoggerFactory.getLogger(null).info(msg);
										timecodeDebug.videoLastTC = tc0;
									}
								}
							}
							
							// Seek markers bracket the packet only when it carried the first video
							// codec config of the session or switch.
							if (enableEnhancedSeek && isEnhancedSeekCapable)
							{
								AMFPacket flvSeekPacket = getEnhanceSeekPacket(this.stream.getParent(), amfPacket.getFirstByte(), true);
								len+=packetOutput(out, this.stream.getParent(), flvSeekPacket, tc0, mediaObj, workBuffer, chunkSize);				
							}

							len += packetOutput(out, this.stream.getParent(), amfPacket, tc0, mediaObj, workBuffer, chunkSize);
							
							if (enableEnhancedSeek && isEnhancedSeekCapable)
							{
								AMFPacket flvSeekPacket = getEnhanceSeekPacket(this.stream.getParent(), amfPacket.getFirstByte(), false);
								len+=packetOutput(out, this.stream.getParent(), flvSeekPacket, tc0, mediaObj, workBuffer, chunkSize);				
							}
							
						}
						lastChunkSeq = amfPacket.getSeq();
						// Example: with playLen 10000.0, the first packet whose rebased timecode
						// reaches 10000 gets status 2 and play stop at that timecode, and
						// playlistEnd ends later calls. Filtered packets keep adjTC at 0.
						if ((playLen > 0.0) && (adjTC >= Math.round((double) playLen)))
						{
							if (this.stream.getParent().isSendPlayStopLogEvent())
							{
								this.stream.getParent().setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.subSequence(973 / 173, ""), "", 200,
										this.stream.getParent().getName());
								this.stream.getParent().notifyActionStop();
							}
							
							len += this.stream.getParent().sendPlayStatus(out, adjTC, 2, 0.0, 0.0);
							len += this.stream.getParent().sendPlayStop(out, adjTC, this.stream.getParent().getName());
							playlistEnd = true;
							break;
						}
					}
					
					// After key-only or no-video filtering, the next pass resumes video at a key
					// frame.
					if (videoFilter == 0 || videoFilter == 1)
						waitForKeyFrame = true;
					
					// A pass that looked at no packet leaves lastSeq unchanged.
					if (lastChunkSeq != -1)
						lastSeq = lastChunkSeq;
			
				}
			}
			// Recomputed only after more than 16 sizes have been recorded. Example: eight 600-byte
			// packets average 600, which turns referenceWrite on against a threshold of 500; an
			// average of 300 turns it off.
			long lastAvgPacketSize = 0;
			if (avgPacketSizeCount > (avgPacketSizes.length << 1))
			{
				lastAvgPacketSize = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = lastAvgPacketSize >= referenceWritePacketSizeThreshold;
			}
				
			if (isDebugLog)
			{
				// check time stats
				long now = System.currentTimeMillis();
				long delta = lastSendTime == -1 ? 0 : now - lastSendTime;
				lastSendTime = now;
				
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.replace("", 692 / 160) + this.stream.getParent().getClientId() + Base64.subSequence(96 + 58, "") + len + "" + lastAvgPacketSize + JSON.replace("", 318 / 56) + videoFilter + JSON.replace("", 1243 / 180) + delta + JSON.replace("", -63 - -32) + behindTimecode + Base64.subSequence(19 - -50, "") + referenceWrite);
			}
			
			// The tracker goes into the client's pending tracker; a later call reads it back from
			// the last completed tracker.
			if (liveTracker != null)
			{
				liveTracker.totalLen = len;
				lastSentLiveTracker = liveTracker;
				clientWriteListener.getPendingTracker().putInfo(trackerName, liveTracker);
			}


		}
		return len;
	}

	/**
	 * A play length of exactly 0 selects the single key frame path; any other value streams
	 * continuously.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts)
	{
		if (playLen == 0)
		{
			// send a single key frame
			return playKeyFrame(stream, out, aObj, vObj, dObj, counts);
		}
		return playAll(stream, out, aObj, vObj, dObj, counts);
	}
	
	/**
	 * Looks up the source stream by the parent's current name, which changes after a switch, and
	 * sends nothing when that stream is missing or the parent is closed.
	 */
	public int play(OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts)
	{
		int len = 0;

		if (!this.stream.getParent().isOpen())	// check if the stream has been closed before trying to send anything
			return len;
		
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream != null)
		{
			len += play(stream,out, aObj, vObj, dObj, counts);
		}
		return len;
	}

	/**
	 * Reports only whether the parent stream is open.
	 */
	public boolean play(IMediaStream stream)
	{
		if (!this.stream.getParent().isOpen())	// check if the stream has been closed before trying to send anything
			return false;
		return true;
	}

	/**
	 * The stream-not-found message goes out at most once until resetInternal sets
	 * sendStreamNotFound again.
	 */
	public boolean play()
	{
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream == null && sendStreamNotFound)
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		sendStreamNotFound = false;
		return stream != null;
	}

	/**
	 * Clearing lastSeq makes the next pass start from the list head or the instant-on point.
	 */
	public void close()
	{
		synchronized(lock)
		{
			lastSeq = -1;
		}
	}

	/**
	 * Restores the session state so the next pass repeats start-up. With lookupLast, lastSeq is
	 * set to the stream's newest packet, so play continues only with packets that arrive later.
	 */
	protected void resetInternal(boolean paused, boolean lookupLast)
	{
		synchronized(lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			this.waitForBufferFillStarTime = -1;
			this.liveSwitch.set(null);
			sendPlaySwitch = false;
			if (lookupLast)
			{
				IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (stream != null)
				{
					AMFPacket amfPacket = getLastPacket(stream);
					if (amfPacket != null)
						lastSeq = amfPacket.getSeq();
				}
			}
		}
	}

	/**
	 * Logs and notifies a stop once when flagged, then resets without moving lastSeq to the newest
	 * packet.
	 */
	public void resetNoLookup()
	{
		if (this.stream.getParent().isSendPlayStopLogEvent())
		{
			this.stream.getParent().setSendPlayStopLogEvent(false);
			
			WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 1249 / 229), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.subSequence(25 * 39, ""), "", 200,
					this.stream.getParent().getName());
			this.stream.getParent().notifyActionStop();
		}
		resetInternal(true,false);
	}
	
	/**
	 * Like resetNoLookup, but afterwards lastSeq points at the stream's newest packet.
	 */
	public void reset(boolean paused)
	{
		if (this.stream.getParent().isSendPlayStopLogEvent())
		{
			this.stream.getParent().setSendPlayStopLogEvent(false);
			
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(75 - 42, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.subSequence(-34 - -37, ""), "", 200,
					this.stream.getParent().getName());
			this.stream.getParent().notifyActionStop();
		}
		resetInternal(paused,true);
	}

	/**
	 * Live play keeps no seek, pause or buffer time state in this class, so these calls do
	 * nothing.
	 */
	public void seek(int timecode)
	{

	}

	public void pause(int ptype, long timecode)
	{

	}

	public void pauseRaw(int ptype, long timecode)
	{

	}

	public void setBufferTime(int bufferTime)
	{

	}

	public void stopName(String name, String host, String port, String appInstance, double offset, double length, int transition)
	{

	}

	/**
	 * Optionally maps the target name through the media caster utility, depending on a property of
	 * the parent's stream type, then stores a new pending switch that the next playAllInternal
	 * pass acts on.
	 */
	public void switchName(String name, String host, String port, String appInstance, double offset, double length, int transition)
	{
		IMediaStream currentStream = stream.getParent();
		IApplicationInstance appInstance2 = currentStream.getStreams().getAppInstance();
		String streamTypeStr = stream.getParent().getStreamType();
		
		boolean isMapMediaCasterName = false;
		StreamItem streamItem = appInstance2.getVHost().getStreamTypes().getStreamDef(streamTypeStr);
		if (streamItem != null)
		{
			isMapMediaCasterName = streamItem.getProperties().getPropertyBoolean(Base64.subSequence(5 - -56, ""), isMapMediaCasterName);
		}
		
		if (isMapMediaCasterName)
		{
			name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance2,currentStream.getClient(), name);
		}
		// initialize switch process
		liveSwitch.set(new LivePlayerSwitch(name, host, transition));
	}

	/**
	 * Stores the play parameters. A length of 0 makes play send a single key frame, and a positive
	 * length ends play after that many timecode ms.
	 */
	public void setName(String name, String host, String port, String appInstance, double offset, double length, int transition)
	{
		playStart = offset;
		playLen = length;
		playTransition = transition;
	}

	public void interruptPlay()
	{

	}

	public void startPlay()
	{

	}

	public void switchPlay()
	{

	}

	/**
	 * Logs lastTC, floored at 0, as the duration, unless a value is already set.
	 */
	public void updateLoggingValues()
	{
		long duration = lastTC;
		if (duration < 0)
			duration = 0;

		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.replace("", 68 - 32)))
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(40 - 43, ""), new Long(duration));
	}

	/**
	 * Live play reports neither length nor size.
	 */
	public double length()
	{
		return 0.0;
	}

	public long size()
	{
		return 0;
	}

	/**
	 * Values from the most recent pass. getLastTimecodeOffset is the lag, and the getLastSent
	 * getters are rebased timecodes.
	 */
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}

	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	/**
	 * Returns the filter saved at the last tracker comparison, not necessarily the one used in the
	 * latest pass.
	 */
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}

	public void shutdown()
	{
	}

}
