/*
 * Takes repeater payloads that arrive as video data, joins them into whole messages of bufferSize
 * bytes, and turns each message into a CupertinoRepeaterHolder. Each holder is then replayed
 * against the Cupertino live stream packetizer found under streamName and packetizerId. init works
 * out that name and id once. close and resetTimecodes only set a pending reset under lock; the
 * next addVideoData call clears the buffer and counters and rebuilds the packetizer as a repeater
 * edge. Audio and data calls only track fill levels, so the payload comes through video alone.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver {

    /**
     * Class passed to the logger factory for every log line this receiver writes.
     */
    private static final Class<CupertinoStreamerLiveRepeaterReceiver> logClass = CupertinoStreamerLiveRepeaterReceiver.class;

    private IMediaStream stream = null;
    /**
     * Message being assembled from video data; null between messages and after a reset, so the
     * next video call allocates a new one.
     */
    private byte videoBuffer[] = null;
    /**
     * Resolved stream name; together with packetizerId it is the key for every packetizer lookup
     * and removal.
     */
    private String streamName = null;
    private String packetizerId = null;
    private IApplicationInstance appInstance = null;
    private int chunkCount = 0;
    private int audioChunkCount = 0;
    private int videoChunkCount = 0;
    /**
     * Starts true, so the first video data always rebuilds the packetizer before any message is
     * replayed.
     */
    private boolean resetPending = true;
    /**
     * Guards resetPending, videoBuffer, videoLevel and the reset of the chunk counters, shared by
     * the video thread and the reset or close paths.
     */
    private Object lock = new Object();

    public CupertinoStreamerLiveRepeaterReceiver() {
        super();
    }

    @Override
    public void init(IMediaStream stream) {
        super.init(stream);

        this.stream = stream;
        appInstance = stream.getStreams().getAppInstance();
        streamName = this.stream.getName();

        // The id part is stripped from the name. A base name containing the marker substring is
        // decoded as a URL-style name. If that decoding returns null, streamName keeps the full
        // name from getName(), not the stripped base name.
        String streamBaseName = MediaCasterItem.parseIdString(streamName).getName();
        if (streamBaseName.indexOf(JSON.replace("", 607/89)) >= 0) {
            String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamBaseName);
            if (decodedStreamName != null)
                streamName = decodedStreamName;
        }
        else {
            streamName = streamBaseName;
        }

        // Read once here and reused as the packetizer key for the lifetime of this receiver.
        packetizerId = this.stream.getLiveStreamPacketizer();

    }

    public String getContextStr() {
        // Joins application, instance and stream name to tag log lines.
        return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
    }
    /**
     * Only raises the flag; the packetizer rebuild itself is deferred to the next addVideoData
     * call, which runs it outside this lock.
     */
    protected void internalResetStream() {

        WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(-19 - 12, "") + getContextStr() + "" + packetizerId + "");
        synchronized(lock) {
            resetPending = true;
        }
    }

    @Override
    public void close() {
        super.close();

        WMSLoggerFactory.getLogger(logClass).info(JSON.replace("", 580/118) + getContextStr() + "" + packetizerId + "");
        MediaStreamMap streams = stream.getStreams();
        // The packetizer is dropped from the stream map before the reset is flagged, so any later
        // video data recreates a fresh one.
        streams.removeLiveStreamPacketizer(streamName, packetizerId);

        internalResetStream();
    }

    @Override
    public void resetTimecodes() {
        super.resetTimecodes();

        internalResetStream();
    }

    /**
     * Removal and re-creation happen under the map's packetizer lock, so other users of the map
     * see either the old or the new packetizer. The result of the lookup is used without a null
     * check straight after removal, so the call with true is relied on to return a new instance.
     */
    private final void resetPacketizer() {
        MediaStreamMap streams = stream.getStreams();
        WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(22 - 55, "") + getContextStr() + "" + packetizerId + "");
        synchronized (streams.getLiveStreamPacketizerLock()) {
            streams.removeLiveStreamPacketizer(streamName, packetizerId);
            ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
            liveStreamPacketizer.setRepeaterEdge(true);
        }
    }

    /**
     * Bytes still needed to fill a buffer; for example bufferSize 1000 with audioLevel 600 gives
     * 400.
     */
    public int getAudioMissing(int bufferSize) {
        return bufferSize - audioLevel;
    }

    public int getDataMissing(int bufferSize) {
        return bufferSize - dataLevel;
    }

    public int getVideoMissing(int bufferSize) {
        synchronized(lock) {
            return bufferSize - videoLevel;
        }
    }

    /**
     * Audio bytes are only counted, never stored. When the level reaches bufferSize it drops to 0
     * and any excess is not carried. For example, 800 + 300 with bufferSize 1000 gives 1100, which
     * becomes 0.
     */
    public void addAudioData(byte[] data, int startOfset, int dataLength, int bufferSize, long timecode) {
        audioLevel+=dataLength;
        if (audioLevel >= bufferSize) {
            audioLevel  = 0;
        }
    }

    public void addDataData(byte[] data, int startOfset, int dataLength, int bufferSize, long timecode) {
        dataLevel+=dataLength;
        if (dataLevel >= bufferSize) {
            dataLevel  = 0;
        }
    }

    /**
     * Appends a slice to the current message and replays the message once videoLevel reaches
     * bufferSize. Callers size dataLength from getVideoMissing so that the copy fits the buffer.
     */
    public void addVideoData(byte[] data, int startOfset, int dataLength, int bufferSize, long timecode) {

        boolean startNewStream = false;
        byte videoMsg[] = null;

        synchronized(lock) {
            // The pending reset is consumed inside the lock and only recorded locally, so the
            // slower packetizer rebuild runs after the lock is released.
            if (resetPending) {
                startNewStream = true;
                videoBuffer = null;
                chunkCount = 0;
                audioChunkCount = 0;
                videoChunkCount = 0;
                resetPending = false;
            }

            if (videoBuffer == null) {
                videoBuffer = new byte[bufferSize];
                videoLevel = 0;
            }

            try {
                System.arraycopy(data, startOfset, videoBuffer, videoLevel, dataLength);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(526/100, "") + getContextStr() + ""+packetizerId+JSON.replace("", -27 - -37) + e.toString());
            }

            videoLevel += dataLength;
            // A full buffer is handed off and cleared. For example, bufferSize 500 with level 300
            // and 200 new bytes gives 500, which completes the message.
            if (videoLevel >= bufferSize) {
                videoMsg = videoBuffer;
                videoLevel = 0;
                videoBuffer = null;
            }
        }

        // The rebuild runs before dispatch, so a message completed in this same call already goes
        // to the new packetizer.
        if (startNewStream) {
            resetPacketizer();
        }

        // Stays -1 if deserialization throws, which the catch block then logs.
        int repeaterType = -1;
        try {
            if (videoMsg != null) {

                MediaStreamMap streams = stream.getStreams();
                ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
                if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino) {
                    LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino) liveStreamPacketizer;
                    // Each complete message touches the packetizer with the current time, even one
                    // that fails to deserialize.
                    liveStreamPacketizerCupertino.touch(System.currentTimeMillis());
                    CupertinoRepeaterHolder repeatHolder = CupertinoRepeaterHolder.deserialize(videoMsg, 0, videoMsg.length);
                    if (repeatHolder != null) {
                        repeaterType = repeatHolder.getRepeaterType();

                        // Types 1–3 start, end and add to a combined chunk. Types 11–13 do the
                        // same for audio-only chunks and 14–16 for video-only chunks. 4 resets the
                        // packetizer, 5 and 6 set codec info, 20 ends a subtitle chunk, and 100
                        // carries a control message.
                        switch (repeaterType) {
                            case 1: {
                                liveStreamPacketizerCupertino.startChunkTS(
                                        repeatHolder.getChunkId(),
                                        true,
                                        repeatHolder.getStreamMode(),
                                        repeatHolder.getVideoCodec(),
                                        repeatHolder.getAudioCodec(),
                                        repeatHolder.getTimecode(),
                                        repeatHolder.getEncMethod(),
                                        repeatHolder.getEncUrl(),
                                        repeatHolder.getEncRepeaterBytes(),
                                        repeatHolder.getEncIVBytes(),
                                        repeatHolder.getEncKeyFormat(),
                                        repeatHolder.getEncKeyFormatVersion(),
                                        repeatHolder.getEncPlayReadyHeader(),
                                        repeatHolder.getOriginRepeaterContext());
                            }
                            break;
                            case 2: {
                                // The per-chunk counter is zeroed on chunk end and increased on
                                // each added holder, so it counts holders in the open chunk.
                                chunkCount = 0;
                                liveStreamPacketizerCupertino.endChunkTS(repeatHolder.getTimecode());
                            }
                            break;
                            case 3: {
                                chunkCount++;
                                liveStreamPacketizerCupertino.addToChunkTS(repeatHolder.getHolder());
                            }
                            break;
                            case 4: {
                                liveStreamPacketizerCupertino.resetStream();
                            }
                            break;
                            case 5: {
                                liveStreamPacketizerCupertino.setCodecInfoVideo(repeatHolder.getCodecInfoVideo());
                            }
                            break;
                            case 6: {
                                liveStreamPacketizerCupertino.setCodecInfoAudio(repeatHolder.getCodecInfoAudio());
                            }
                            break;
                            case 11: {
                                liveStreamPacketizerCupertino.startChunkAudioTS(
                                        repeatHolder.getChunkId(),
                                        true,
                                        repeatHolder.getStreamMode(),
                                        repeatHolder.getVideoCodec(),
                                        repeatHolder.getAudioCodec(),
                                        repeatHolder.getTimecode(),
                                        repeatHolder.getEncMethod(),
                                        repeatHolder.getEncUrl(),
                                        repeatHolder.getEncRepeaterBytes(),
                                        repeatHolder.getEncIVBytes(),
                                        repeatHolder.getEncKeyFormat(),
                                        repeatHolder.getEncKeyFormatVersion(),
                                        repeatHolder.getEncPlayReadyHeader(),
                                        repeatHolder.getOriginRepeaterContext());
                            }
                            break;
                            case 12: {
                                audioChunkCount = 0;
                                liveStreamPacketizerCupertino.endChunkAudioTS(repeatHolder.getTimecode());
                            }
                            break;
                            case 13: {
                                audioChunkCount++;
                                liveStreamPacketizerCupertino.addToChunkAudioTS(repeatHolder.getHolder());
                            }
                            break;

                            case 14: {
                                liveStreamPacketizerCupertino.startChunkVideoTS(repeatHolder.getChunkId(),
                                        true,
                                        repeatHolder.getStreamMode(),
                                        repeatHolder.getVideoCodec(),
                                        repeatHolder.getAudioCodec(),
                                        repeatHolder.getTimecode(),
                                        repeatHolder.getEncMethod(),
                                        repeatHolder.getEncUrl(),
                                        repeatHolder.getEncRepeaterBytes(),
                                        repeatHolder.getEncIVBytes(),
                                        repeatHolder.getEncKeyFormat(),
                                        repeatHolder.getEncKeyFormatVersion(),
                                        repeatHolder.getEncPlayReadyHeader(),
                                        repeatHolder.getOriginRepeaterContext());
                            }
                            break;
                            case 15: {
                                videoChunkCount = 0;
                                liveStreamPacketizerCupertino.endChunkVideoTS(repeatHolder.getTimecode());
                            }
                            break;
                            case 16: {
                                videoChunkCount++;
                                liveStreamPacketizerCupertino.addToChunkVideoTS(repeatHolder.getHolder());
                            }
                            break;

                            case 20: {
                                liveStreamPacketizerCupertino.endChunkSubtitlesRepeater(repeatHolder.getCaptions());
                            }
                            break;

                            case 100: {
                                String repeaterMessage = repeatHolder.getRepeaterMessage();
                                // Only this one message text triggers a rebuild, done the same way
                                // as resetPacketizer under the map lock. The reassigned local is
                                // not used again in this call.
                                if (repeaterMessage.equals(JSON.replace("", 709 / 112))) {
                                    // recreate the packetizer as a repeater edge
                                    synchronized (streams.getLiveStreamPacketizerLock()) {
                                        streams.removeLiveStreamPacketizer(streamName, packetizerId);
                                        liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
                                        liveStreamPacketizer.setRepeaterEdge(true);
                                        liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino) liveStreamPacketizer;
                                    }
                                }
                            }
                            break;

                            default: {
                                // Unknown types are logged and the message is dropped; later
                                // messages are still processed.
                                WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 34 + 13) + repeaterType + "" + getContextStr() + "" + packetizerId + "");
                            }
                            break;
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            // Errors from deserialization or the packetizer are logged with the repeater type and
            // not rethrown, so one bad message does not stop the stream.
            WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(29 + 126, "") + repeaterType + "" + getContextStr() + ""+packetizerId+Base64.subSequence(-13 - 61, ""), e);
        }
    }
}
