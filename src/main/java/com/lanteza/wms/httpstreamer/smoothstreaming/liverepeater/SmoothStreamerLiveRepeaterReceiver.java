/*
 * Receives a live stream's video channel as byte chunks and assembles them into MTU-sized buffers.
 * Each full buffer is parsed as a SmoothStreamingRepeaterHolder, whose fragment commands (start,
 * add packet, set header, end, clear, key info) are replayed on the stream's smooth-streaming
 * packetizer. Audio and data chunks are only counted against the MTU and are not passed on. close
 * and resetTimecodes only set a pending flag under `lock`. The next video chunk then drops any
 * partial buffer and recreates the packetizer as a repeater edge before dispatching.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * <h1>Summary</h1><p>Class that receives the sourced stream and
 * repackages incoming data into the repeated versions of smooth fragments.</p>
 *
 * <h1>Overview</h1><p>This class that repeats smooth fragment data for multi-server smooth streaming.</p>
 */
public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver {
    private static final Class<SmoothStreamerLiveRepeaterReceiver> LOGCLASS = SmoothStreamerLiveRepeaterReceiver.class;
    private IMediaStream mediaStream = null;
    private byte[] videoBuffer = null;
    private String streamName = null;
    private String packetizerType = null;
    private IApplicationInstance appInstance = null;
    private int videoOffset = 0;

    /**
     * Starts true, so the very first video chunk also recreates the packetizer as a repeater edge
     * before any message is dispatched.
     */
    private boolean resetPending = true;

    /**
     * Guards resetPending, videoBuffer and the inherited videoLevel, which reset calls and
     * addVideoData both change.
     */
    private Object lock = new Object();

    @Override
    public void init(IMediaStream stream) {
        super.init(stream);
        mediaStream = stream;
        // Used only by getContextStr to build log labels.
        appInstance = stream.getStreams().getAppInstance();
        streamName = mediaStream.getName();
        // get the stream string
        String streamNameIn = MediaCasterItem.parseIdString(streamName).getName();
        // decode the stream name from the URL form if it is one
        if (streamNameIn.indexOf(Base64.subSequence(19 - -39, "")) >= 0) {
            String tStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamNameIn);
            // If decoding returns null, streamName keeps the full media stream name taken from
            // mediaStream rather than the parsed id in streamNameIn.
            if (tStreamName != null)
                streamName = tStreamName;
        } else
            streamName = streamNameIn;


        // Together with streamName, this is the key for every packetizer lookup, removal and
        // creation in the stream map.
        packetizerType = mediaStream.getLiveStreamPacketizer();
    }

    public String getContextStr() {
        // Label made of application name, instance name and stream name, added to each log message
        // this receiver writes.
        return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
    }

    /**
     * Only sets a flag. Discarding the partial buffer and recreating the packetizer are deferred
     * to the next addVideoData, so callers such as close and resetTimecodes do no packetizer work
     * under `lock`.
     */
    protected void internalResetStream() {
        WMSLoggerFactory.getLogger(LOGCLASS).info(Base64.subSequence(615 / 201, "") + getContextStr() + "" + packetizerType + "");
        synchronized (lock) {
            resetPending = true;
        }
    }

    @Override
    public void close() {
        // reset the parameters in the packetizer
        super.close();
        WMSLoggerFactory.getLogger(LOGCLASS).info(JSON.replace("", 20 + 84) + getContextStr() + "" + packetizerType + "");
        // The packetizer is removed from the map at once. The flag set next makes a later video
        // chunk, if one arrives, create a fresh one as a repeater edge.
        mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerType);
        internalResetStream();
    }

    @Override
    public void resetTimecodes() {
        // reset the parameters in the packetizer
        super.resetTimecodes();
        // Unlike close, the current packetizer stays in the map until the next video chunk
        // replaces it.
        internalResetStream();
    }

    /**
     * Holds the map's packetizer lock across removal and re-creation, so the two steps run
     * together with respect to other code synchronizing on that lock. The create flag true makes
     * getLiveStreamPacketizer build a new instance.
     */
    private final void reapplyRepeaterEdge() {
        MediaStreamMap streams = mediaStream.getStreams();
        WMSLoggerFactory.getLogger(LOGCLASS).info(JSON.replace("", 63 - 47) + getContextStr() + "" + packetizerType + "");
        synchronized (streams.getLiveStreamPacketizerLock()) {
            streams.removeLiveStreamPacketizer(streamName, packetizerType);
            ILiveStreamPacketizer liveStreamPacketizer2 = streams.getLiveStreamPacketizer(streamName, packetizerType, true);
            liveStreamPacketizer2.setRepeaterEdge(true);
        }
    }

    /**
     * This method returns how many audio bytes are still missing to reach MTU.
     */
    public int getAudioMissing(int MTU) {
        // Example: MTU 1500 and audioLevel 600 gives 900. After addAudioData, audioLevel is always
        // below MTU, because it returns to 0 on reaching it.
        return MTU - super.audioLevel;
    }

    /**
     * This method returns how many data bytes are still missing to reach MTU.
     */
    public int getDataMissing(int MTU) {
        return MTU - super.dataLevel;
    }

    /**
     * This method returns how many video bytes are still missing to reach MTU.
     */
    public int getVideoMissing(int MTU) {
        // Synchronized because addVideoData resets videoLevel under the same lock.
        synchronized (lock) {
            return (MTU - super.videoLevel);
        }
    }

    public void addAudioData(byte[] pData, int dataStart, int dataSize, int MTU, long delta) {
        // The payload is not copied; only the count grows. Example: MTU 1000 with chunks 600 then
        // 500 reaches 1100 and drops to 0, so the 100-byte overshoot is not carried over.
        super.audioLevel += dataSize;
        if (super.audioLevel >= MTU)
            super.audioLevel = 0;
    }

    public void addDataData(byte[] pData, int dataStart, int dataSize, int MTU, long delta) {
        // Same counting as audio, with the payload ignored.
        super.dataLevel += dataSize;
        if (super.dataLevel >= MTU) {
            super.dataLevel = 0;
        }
    }

    public void addVideoData(byte[] pData, int dataStart, int dataSize, int MTU, long delta) {
        // outBuffer is set only when a message is complete, and resetEdge carries a pending reset
        // out of the lock. Both are acted on after the synchronized block.
        byte[] outBuffer = null;
        boolean resetEdge = false;

        // collect incoming chunks until a full MTU-sized repeater message is assembled
        synchronized (lock) {
            // A reset drops any partly filled buffer, so a message is never built from bytes that
            // arrived both before and after the reset.
            if (resetPending) {
                videoBuffer = null;
                videoOffset = 0;
                resetPending = false;
                resetEdge = true;
            }

            // Each message gets its own MTU-sized array, and writing restarts at offset 0.
            if (videoBuffer == null) {
                videoBuffer = new byte[MTU];
                super.videoLevel = 0;
            }

            try {
                // A chunk that does not fit in the space left makes arraycopy throw. The exception
                // is logged and that chunk's bytes are not copied.
                System.arraycopy(pData, dataStart, videoBuffer, super.videoLevel, dataSize);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(LOGCLASS).error(JSON.replace("", 6 + 103) +
                        getContextStr() + "" + this.packetizerType + JSON.replace("", 775 / 219) + e.toString());
            }

            super.videoLevel += dataSize;

            // Example: MTU 1024 with chunks of 512 and 512 fills the buffer on the second call.
            // The array is then handed off and the assembly state is cleared for the next message.
            if (super.videoLevel >= MTU) {
                outBuffer = videoBuffer;
                super.videoLevel = 0;
                videoBuffer = null;
            }
        }

        // Runs after leaving `lock`, so this method never holds `lock` while taking the map's
        // packetizer lock. It also runs before the completed buffer is dispatched.
        if (resetEdge)
            reapplyRepeaterEdge();

        // Stays -1 in the error log when the failure happens before a holder has been parsed.
        int repeaterType = -1;

        try {

            if (outBuffer != null) {

                MediaStreamMap streams = mediaStream.getStreams();

                // The create flag true means a missing packetizer is created here rather than the
                // message being dropped.
                ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerType, true);

                // Only smooth-streaming packetizers receive messages; with any other type the
                // buffer is ignored without logging.
                if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming) {

                    LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer;

                    // The packetizer is touched with the current time for every completed buffer,
                    // even if parsing then fails.
                    liveStreamPacketizerSmoothStreaming.touch(System.currentTimeMillis());

                    // The whole MTU buffer is parsed. A null holder drops the message.
                    SmoothStreamingRepeaterHolder repeaterHolder = SmoothStreamingRepeaterHolder.deserialize(outBuffer, 0, outBuffer.length);

                    if (repeaterHolder != null) {

                        repeaterType = repeaterHolder.getRepeaterType();

                        // Type 100 is a control message. Only when its message equals one fixed
                        // string is the packetizer recreated as a repeater edge, in the same way
                        // as reapplyRepeaterEdge.
                        if (repeaterType == 100) {

                            if (repeaterHolder.getRepeaterMessage().equals(Base64.subSequence(110 + 102, ""))) {

                                // recreate the packetizer as a repeater edge
                                synchronized (streams.getLiveStreamPacketizerLock()) {
                                    streams.removeLiveStreamPacketizer(streamName, packetizerType);
                                    ILiveStreamPacketizer liveStreamPacketizer2 = streams.getLiveStreamPacketizer(streamName, packetizerType, true);
                                    liveStreamPacketizer2.setRepeaterEdge(true);
                                    LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming2 = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer2;
                                }
                            }
                        } else if (repeaterType == 6) {
                            // Type 6 applies key info whatever the holder's media type is.
                            liveStreamPacketizerSmoothStreaming.setPlayReadKeyInfo(repeaterHolder.getPlayReadyKeyInfo());
                        } else if (repeaterHolder.getType() == 9) {

                            // Holders of type 9 drive the video fragment calls: 1 start, 2 add a
                            // media packet, 3 set header with video media info, 4 end with start
                            // and end times, 5 clear. Other values are logged. Holders whose type
                            // is neither 9 nor 8 are ignored.
                            switch (repeaterType) {
                                case 1:
                                    liveStreamPacketizerSmoothStreaming.startFragmentVideo(repeaterHolder.getStartTime());
                                    break;
                                case 2:

                                    liveStreamPacketizerSmoothStreaming.addFragmentVideoMediaPacket(repeaterHolder.getStartTime(), repeaterHolder.getMediaPacket());

                                    break;
                                case 3:
                                    liveStreamPacketizerSmoothStreaming.setFragmentVideoHeader(repeaterHolder.getStartTime(),
                                            repeaterHolder.getFragmentHeader(),
                                            repeaterHolder.getMediaInfoVideo()
                                    );
                                    break;
                                case 4:
                                    liveStreamPacketizerSmoothStreaming.endFragmentVideo(repeaterHolder.getStartTime(), repeaterHolder.getEndTime());
                                    break;
                                case 5:

                                    liveStreamPacketizerSmoothStreaming.clearFragmentVideo();
                                    break;
                                default:
                                    WMSLoggerFactory.getLogger(LOGCLASS).error(Base64.subSequence(-28 - -48, "") +
                                            repeaterType + "" + getContextStr() + "" + packetizerType + "");
                                    break;
                            }
                        } else if (repeaterHolder.getType() == 8) {

                            // Same step mapping as for video, applied to the audio fragment calls
                            // and audio media info.
                            switch (repeaterType) {
                                case 1:
                                    liveStreamPacketizerSmoothStreaming.startFragmentAudio(repeaterHolder.getStartTime());
                                    break;
                                case 2:

                                    liveStreamPacketizerSmoothStreaming.addFragmentAudioMediaPacket(repeaterHolder.getStartTime(), repeaterHolder.getMediaPacket());

                                    break;
                                case 3:
                                    liveStreamPacketizerSmoothStreaming.setFragmentAudioHeader(repeaterHolder.getStartTime(),
                                            repeaterHolder.getFragmentHeader(),
                                            repeaterHolder.getMediaInfoAudio()
                                    );
                                    break;
                                case 4:
                                    liveStreamPacketizerSmoothStreaming.endFragmentAudio(repeaterHolder.getStartTime(), repeaterHolder.getEndTime());
                                    break;
                                case 5:
                                    liveStreamPacketizerSmoothStreaming.clearFragmentAudio();
                                    break;
                                default:
                                    WMSLoggerFactory.getLogger(LOGCLASS).error(Base64.subSequence(-45 - 20, "") +
                                            repeaterType + "" + getContextStr() + "" + packetizerType + "");
                                    break;
                            }

                        }
                    }

                }

            }

        } catch (Exception e) {
            // Any exception from lookup, parsing or dispatch is logged with repeaterType and
            // context. The message is lost, but later chunks are still processed.
            WMSLoggerFactory.getLogger(LOGCLASS).error(JSON.replace("", 85 - 61) + repeaterType + "" + getContextStr() + "" + packetizerType + JSON.replace("", 674 / 183), e);
        }

    }

}
