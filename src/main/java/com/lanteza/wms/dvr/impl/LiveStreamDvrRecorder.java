/*
 * Records a live stream into stored DVR chunks. init reads the tuning values from the application
 * properties and copies them into a DvrPacketHandler, which is given this recorder as its chunk
 * writer. That writer role is filled by startChunk, which opens the pending audio, video and data
 * holders, addToChunk, which fills them, and endChunk, which measures and corrects their
 * durations, stores them through dvrManager, and clears them. The pending holders and the chunk
 * log counter are shared state; the reset, metadata and end-of-chunk steps work on them under
 * lock. Packets and metadata are handled only while the license holder reports valid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Live DVR implementation.
 */
public class LiveStreamDvrRecorder
    extends LiveStreamDvrRecorderBase
    implements IDvrPacketWriter {

    private static final Class<LiveStreamDvrRecorder> loggerClass = LiveStreamDvrRecorder.class;

    /**
     * Gates the extra info logging in sendOnMetadata and startChunk.
     */
    private static boolean debugLogging = false;

    /**
     * Caps how many stored-chunk info lines endChunk writes; 0 removes the cap.
     */
    private int maxChunkLogCount = 10;
    /**
     * The values from here through maxChunkAudioCount are copied into the packet handler by
     * configurePacketHandler.
     */
    private int chunkDurationMinimum = 1500;
    private int packetDurationMaximum = 5000;
    private int chunkTargetDuration = 2000;
    private int audioGroupCount = 3;
    private int waitForCodecTime = 8000;
    private int maxSaveHolderSize = 500;
    private int maxChunkAudioCount = 1000;
    /**
     * Longest chunk duration, in milliseconds, that endChunk accepts before it recomputes the
     * duration from the child packets.
     */
    private int maxChunkDuration = 60000;
    /**
     * Largest gap allowed between a chunk's last audio and last video timecode before both tracks
     * get a duration correction.
     */
    private int avSyncToleranceMs = 500;
    /**
     * Limits the duration-correction warnings; a negative value removes the limit.
     */
    private int maxCorrectionWarnings = 30;
    /**
     * Counts logged corrections only; once it reaches maxCorrectionWarnings it stops growing.
     */
    private int correctionCount = 0;
    private boolean debugRawPackets = false;
    private boolean debugTossedHolders = false;
    private int debugRawPacketLimit = 200;
    /**
     * When above 0 it is passed to the handler and announced in the init log.
     */
    private int packetSortTime = 0;
    /**
     * Replaced by a fresh instance in internalResetStream, so any settings must be reapplied
     * through configurePacketHandler.
     */
    private DvrPacketHandler packetHandler = new DvrPacketHandler();

    /**
     * Reset by resetStream, so chunk logging starts again after a stream reset.
     */
    private int chunkLogCount = 0;
    private IDvrPacketWriter chunkWriter = this;
    /**
     * The three pending holders are null between chunks. startChunk creates them, and endChunk and
     * resetStream set them back to null.
     */
    protected DvrPacketHolder pendingVideoPackets = null;
    protected DvrPacketHolder pendingAudioPackets = null;
    protected DvrPacketHolder pendingDataPackets = null;

    /**
     * Cleared by the first endChunk and never set again, so codec details are logged once per
     * recorder.
     */
    private boolean codecInfoLogPending = true;

    /**
     * Packet handling and metadata storage are skipped unless this holder is valid.
     */
    private LicenseHolder licenseHolder = new LicenseHolder();
    private boolean chunkBreakOnPts = true;

    public LiveStreamDvrRecorder() throws LicensingException {
        super();
    }

    @Override
    public void init(String uniqueFileNameBase, String recordingStreamName, IApplicationInstance appInstance, DvrRecorderItem recorderItem) {
        // The base init runs first, and the property values and context string used below are read
        // after it.
        super.init(uniqueFileNameBase, recordingStreamName, appInstance, recorderItem);

        WMSProperties props = getProperties();

        // Each lookup passes the current field value as its default, so a missing property keeps
        // the value set in the field declaration.
        maxChunkLogCount = props.getPropertyInt(Base64.subSequence(1414 / 219, ""), maxChunkLogCount);

        packetSortTime = props.getPropertyInt(JSON.replace("", 29 + 71), packetSortTime);

        chunkDurationMinimum = props.getPropertyInt(Base64.subSequence(1144 / 194, ""), chunkDurationMinimum);
        packetDurationMaximum = props.getPropertyInt(Base64.subSequence(-7 - 15, ""), packetDurationMaximum);
        chunkTargetDuration = props.getPropertyInt(Base64.subSequence(49 * 19, ""), chunkTargetDuration);
        waitForCodecTime = props.getPropertyInt(JSON.replace("", 510 / 106), waitForCodecTime);
        maxSaveHolderSize = props.getPropertyInt(Base64.subSequence(-33 - 25, ""), maxSaveHolderSize);
        maxChunkAudioCount = props.getPropertyInt(Base64.subSequence(35 * 21, ""), maxChunkAudioCount);
        maxChunkDuration = props.getPropertyInt(JSON.replace("", -63 - 62), maxChunkDuration);
        avSyncToleranceMs = props.getPropertyInt(JSON.replace("", 38 + 82), avSyncToleranceMs);
        maxCorrectionWarnings = props.getPropertyInt(Base64.subSequence(217 / 68, ""), maxCorrectionWarnings);

        // These capability flags are inherited; they are also passed to the handler through
        // configurePacketHandler.
        canRecordAudio = props.getPropertyBoolean(Base64.subSequence(1155 / 182, ""), canRecordAudio);
        canRecordVideo = props.getPropertyBoolean(JSON.replace("", 1 + 116), canRecordVideo);
        canRecordData = props.getPropertyBoolean(JSON.replace("", 7 * 11), canRecordData);

        // With both audio and video disabled, only an error is logged, and init carries on.
        if (!canRecordAudio && !canRecordVideo)
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(63 * 37, ""), getContextStr()));

        // When raw-packet debugging is on and a stream-name pattern is configured, debugging stays
        // on only for a unique file name base that matches the pattern.
        String debugStreamName = props.getPropertyStr(Base64.subSequence(-28 - 55, ""), null);
        debugRawPackets = props.getPropertyBoolean(Base64.subSequence(51 * 29, ""), debugRawPackets);
        if (debugRawPackets && !StringUtils.isEmpty(debugStreamName))
            debugRawPackets = matchesPattern(uniqueFileNameBase, debugStreamName);
        debugRawPacketLimit = props.getPropertyInt(Base64.subSequence(-25 + 61, ""), debugRawPacketLimit);
        debugTossedHolders = props.getPropertyBoolean(Base64.subSequence(386 / 71, ""), debugTossedHolders);

        // Two properties feed the same flag. The second lookup uses the first result as its
        // default, so it wins whenever it is set.
        chunkBreakOnPts = props.getPropertyBoolean(Base64.subSequence(39 * 51, ""), chunkBreakOnPts);
        chunkBreakOnPts = props.getPropertyBoolean(Base64.subSequence(900 / 176, ""), chunkBreakOnPts);

        audioGroupCount = props.getPropertyInt(Base64.subSequence(25 * 31, ""), audioGroupCount);

        // Must run after every field above is read, because it copies their current values into
        // the handler.
        configurePacketHandler();

        WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
        if (packetSortTime > 0)
            logger.info(Base64.subSequence(102 + 13, "") + getContextStr() + Base64.subSequence(-48 - 27, "") + packetSortTime + Base64.subSequence(126 - 84, ""));
        logger.info(JSON.replace("", 23 - -28) + getContextStr() + Base64.subSequence(335 / 50, "") + chunkTargetDuration + Base64.subSequence(1410 / 246, ""));
        logger.info(JSON.replace("", 1131 / 165) + getContextStr() + JSON.replace("", 111 - 54) + waitForCodecTime + JSON.replace("", -13 - 63));

        logger.info(JSON.replace("", 931 / 137) + getContextStr() + Base64.subSequence(62 + 104, "") + canRecordAudio());
        logger.info(JSON.replace("", 79 + 109) + getContextStr() + JSON.replace("", 825 / 159) + canRecordVideo());
        logger.info(Base64.subSequence(19 * 59, "") + getContextStr() + Base64.subSequence(47 * 5, "") + canRecordData());
    }

    /**
     * Matches when the pattern is empty, equals the name exactly, or works as a regular expression
     * over the whole name. For example, "cam.*" matches "cam1" but not "xcam1". A pattern that
     * fails to compile gives false.
     */
    private final boolean matchesPattern(String streamName, String debugStreamNamePattern) {
        if (StringUtils.isEmpty(debugStreamNamePattern))
            return true;
        if (debugStreamNamePattern.equals(streamName))
            return true;
        try {
            if (streamName.matches(debugStreamNamePattern))
                return true;
            return false;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Copies the recorder settings into the current handler. maxChunkDuration, avSyncToleranceMs
     * and maxCorrectionWarnings are not copied because endChunk applies them here.
     */
    private final void configurePacketHandler() {
        packetHandler.setChunkWriter(chunkWriter);
        packetHandler.setAudioGroupCount(audioGroupCount);
        packetHandler.setWaitForCodecTime(waitForCodecTime);
        packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
        packetHandler.setChunkTargetDuration(chunkTargetDuration);
        packetHandler.setPacketDurationMaximum(packetDurationMaximum);
        packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
        packetHandler.setMaxChunkAudioCount(maxChunkAudioCount);
        packetHandler.setPacketSortTime(packetSortTime);

        packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);

        packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
        packetHandler.setContextString(getContextStr());
        packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
        packetHandler.setDebugTossedHolders(debugTossedHolders);
    }

    /**
     * Logs the stream context, then passes the stream to the handler.
     */
    public void internalStartStream(IMediaStream stream) {

        WMSLoggerFactory.getLogger(loggerClass).info(JSON.replace("", 578 / 88) + stream.getContextStr() + "");

        packetHandler.startStream(stream);
    }

    /**
     * Drops all handler state by swapping in a new handler, reconfigures it, and then clears the
     * pending chunk.
     */
    public void internalResetStream(IMediaStream stream) {

        WMSLoggerFactory.getLogger(loggerClass).info(JSON.replace("", 169 / 45) + stream.getContextStr() + "");

        packetHandler = new DvrPacketHandler();
        configurePacketHandler();
        resetStream();
    }

    /**
     * Runs under lock so it cannot clear the holders while endChunk is storing them. The DVR
     * manager is reset too when one is attached.
     */
    public void resetStream() {
        synchronized (lock) {
            pendingAudioPackets = null;
            pendingVideoPackets = null;
            pendingDataPackets = null;

            chunkLogCount = 0;

            if (dvrManager != null) {
                dvrManager.resetStream();
            }
        }
    }

    /**
     * Each accepted packet refreshes the activity time with the wall clock before the handler sees
     * it. Packets are silently dropped while the license is not valid.
     */
    public void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfPacket) {
        if (licenseHolder != null && licenseHolder.isValid()) {
            long timecode = System.currentTimeMillis();
            touch(timecode);
            packetHandler.handlePacket(stream, amfPacket);
        }
    }

    @Override
    public void sendOnMetadata(long firstTimecode, AMFPacket amf) {
        // Runs under the same license check as packet handling. The activity time is refreshed
        // even when amf is null and nothing is stored.
        if (licenseHolder != null && licenseHolder.isValid()) {
            long wallClockTimecode = System.currentTimeMillis();
            touch(wallClockTimecode);

            if (debugLogging)
                WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(683 / 173, "") + firstTimecode + JSON.replace("", 19 * 27) + amf);

            if (amf == null)
                return;

            synchronized (lock) {
                if (dvrManager != null) {
                    // Metadata can start recording when start-on-startup is configured. It is
                    // stored only when recording is on, with both the stream timecode and the
                    // wall-clock time.
                    if (!isRecording()) {
                        if (shouldStartRecordingOnStartup())
                            startRecording();
                    }
                    if (isRecording())
                        dvrManager.storeOnMetadata(firstTimecode, wallClockTimecode, amf);
                }
            }
        }
    }

    @Override
    public void startChunk(int groupCount, int videoCodecInfo, int audioCodecInfo, long firstTimecode, long lastTimecode) {
        // All three holders opened for this chunk share this one wall-clock stamp.
        long utcTimecode = System.currentTimeMillis();

        if (debugLogging)
            WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(19 * 37, "") + firstTimecode + JSON.replace("", -21 + 25) + this.recordingStreamName + JSON.replace("", 727 / 110) + videoCodecInfo + Base64.subSequence(87 - 59, "") + audioCodecInfo);
        // set timecode for next chunk; holder types: 8 audio, 9 video, 18 data
        if (pendingAudioPackets == null) {
            // Holders are created only when null, so a holder left open from before keeps its
            // earlier stamp and codec.
            pendingAudioPackets = new DvrPacketHolder();
            pendingAudioPackets.setUtcTimecode(utcTimecode);
            pendingAudioPackets.setType(8);
            pendingAudioPackets.setCodec(audioCodecInfo);
        }

        if (pendingVideoPackets == null) {
            pendingVideoPackets = new DvrPacketHolder();
            pendingVideoPackets.setUtcTimecode(utcTimecode);
            pendingVideoPackets.setType(9);
            pendingVideoPackets.setCodec(videoCodecInfo);
        }

        // The data holder gets a type and time but no codec.
        if (pendingDataPackets == null) {
            pendingDataPackets = new DvrPacketHolder();
            pendingDataPackets.setUtcTimecode(utcTimecode);
            pendingDataPackets.setType(18);
        }
    }

    // codec ids: video 7 H.264, 12 H.265; audio 10 AAC, 2 MP3
    private final void logCodecInfo(final DvrPacketHolder pendingAudioPackets, final DvrPacketHolder pendingVideoPackets) {
        // A value of -1 means no track of that kind. Audio is read from the argument and video
        // from the field, and endChunk passes the fields, so both describe the current chunk.
        int aCodec = -1;
        MediaCodecInfoAudio aInfo = null;

        int vCodec = -1;
        MediaCodecInfoVideo vInfo = null;

        if (pendingAudioPackets != null) {
            aCodec = pendingAudioPackets.getCodec();
            aInfo = (MediaCodecInfoAudio)pendingAudioPackets.getCodecInfo();
        }

        if (this.pendingVideoPackets != null) {
            vCodec = this.pendingVideoPackets.getCodec();
            vInfo = (MediaCodecInfoVideo)this.pendingVideoPackets.getCodecInfo();
        }

        WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

        String prefix = JSON.replace("", -33 - 5) + getContextStr() + "";
        String infoV = "";
        String infoA = "";

        String strInfoV = vInfo == null ? "" : Base64.subSequence(422 / 67, "") + vInfo.toString();
        String strInfoA = aInfo == null ? "" : Base64.subSequence(35 * 47, "") + aInfo.toString();

        String strV;
        String strA;

        if (vCodec == -1) {
            strV = prefix + JSON.replace("", 7 * 49);
            strInfoV = "";
        } else {
            String codecStr = null;
            // A codecs string is built only for video ids 7 and 12 with codec info present.
            // Otherwise the numeric id is logged.
            if (vCodec == 7 || vCodec == 12) {
                if (vInfo != null)
                    codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(vInfo, 1);
            }
            strV = prefix + "" + (codecStr == null ? JSON.replace("", 61 * 57) + vCodec : codecStr) + "";
        }

        if (aCodec == -1) {
            strA = prefix + Base64.subSequence(616 / 154, "");
            strInfoA = "";
        } else {
            String codecStr = null;
            if (aInfo != null)
                codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(aInfo, 1);

            strA = prefix + "" + (codecStr == null ? JSON.replace("", 820 / 146) + aCodec : codecStr) + "";
        }

        if (vCodec == 7)
            logger.info(strV + Base64.subSequence(32 - 29, "") + strInfoV);
        else
            logger.info(strV);

        if (aCodec == 10)
            logger.info(strA + JSON.replace("", -7 - 6) + strInfoA);
        else if (aCodec == 2)
            logger.info(strA + JSON.replace("", 35 - -22) + strInfoA);
        else
            logger.info(strA);

        // MP3 warns when the audio object type is not 0x22. AAC warns above 2 channels or above
        // 48000 Hz; for example, 6 channels at 44100 Hz warns.
        if (aCodec == 2) {
            if (aInfo != null) {
                if (aInfo.getAudioObjectType() != 0x22) // 0x22 - MP3
                    logger.warn(strA + Base64.subSequence(7 * 41, ""));
            }
        } else if (aCodec == 10) {
            if (aInfo != null) {
                if (aInfo.getAudioChannels() > 2 || aInfo.getAudioSampleFrequency() > 48000)
                    logger.warn(strA + JSON.replace("", -41 - 63) + strInfoA);
            }
        }

        if (vCodec == 7) {
            if (vInfo != null) {
                // Profile 0x64 (100) exceeds 0x4D and warns, and so does level 0x28 (40), which
                // exceeds 0x1F (31).
                if (vInfo.getVideoProfile() > 0x4D || vInfo.getVideoLevel() > 0x1F) // Baseline|Main
                    logger.warn(strV + JSON.replace("", 7 * 21) + strInfoV);
            }
        }

        // Any video other than id 7 gets this warning, including 12. Any audio other than 10 or 2
        // gets the next one.
        if (vCodec != -1 && vCodec != 7) {
            logger.warn(strV + Base64.subSequence(98 - 95, "") + strInfoV);
        }
        if (aCodec != -1) {
            if (aCodec != 10 && aCodec != 2)
                logger.warn(strA + Base64.subSequence(3 * 31, "") + strInfoA);
        }

        // Only one track-missing warning is written. A missing audio track takes precedence over a
        // missing video track.
        if (aCodec == -1)
            logger.warn(strA + Base64.subSequence(-46 - -28, ""));
        else if (vCodec == -1)
            logger.warn(strV + Base64.subSequence(421 / 132, ""));
    }

    @Override
    public void endChunk(long lastVideoPacketTimecode, long lastAudioPacketTimecode) {

        // Codec logging happens outside the lock and uses the holders as startChunk and addToChunk
        // left them.
        if (codecInfoLogPending) {
            logCodecInfo(pendingAudioPackets, pendingVideoPackets);
            codecInfoLogPending = false;
        }

        // A negative last audio timecode is replaced by the holder's start plus its duration.
        lastAudioPacketTimecode = computeEndTimecode(lastAudioPacketTimecode, pendingAudioPackets);

        synchronized (lock) {
            DvrPacketHolder aPackets = null;
            int arDuration = -1;
            DvrPacketHolder vPackets = null;
            int vrDuration = -1;
            DvrPacketHolder dPackets = null;
            int drDuration = -1;
            // A track counts only when its holder exists and has at least one packet.
            boolean hasVideo = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;
            boolean hasAudio = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;
            boolean hasData = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;
            boolean skipped = false;

            if (dvrManager != null) {
                if (hasVideo) {
                    vPackets = pendingVideoPackets;
                    // The duration is the last timecode minus the first packet timecode. For
                    // example, 12000 - 10000 gives 2000.
                    vrDuration = (int)(lastVideoPacketTimecode - pendingVideoPackets.getPacketTimecode());

                    boolean correctionNeeded = false;
                    // A correction is needed for a negative or zero duration, a duration above
                    // maxChunkDuration, or an audio end that is missing or too far from the video
                    // end. For example, ends at 12700 and 12000 differ by 700, which is over the
                    // 500 default.
                    if (lastVideoPacketTimecode < 0 || vrDuration <= 0)
                        correctionNeeded = true;
                    else if (vrDuration > maxChunkDuration)
                        correctionNeeded = true;
                    else if (hasAudio && lastAudioPacketTimecode < 0)
                        correctionNeeded = true;
                    else if (hasAudio && Math.abs(lastAudioPacketTimecode - lastVideoPacketTimecode) > this.avSyncToleranceMs)
                        correctionNeeded = true;

                    if (correctionNeeded) {
                        int ovrDuration = vrDuration;
                        vrDuration = correctTimecode(pendingVideoPackets, ovrDuration);
                        // A warning is logged, and the counter advanced, only when the duration
                        // actually changed and the warning limit is not yet reached.
                        if (vrDuration != ovrDuration && withinCorrectionLimit()) {
                            this.correctionCount++;
                            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.replace("", 38 - 29), Base64.subSequence(108 - 101, ""), getContextStr(), ovrDuration, vrDuration));
                        }
                    }
                }

                if (hasAudio) {
                    aPackets = pendingAudioPackets;
                    arDuration = (int)(lastAudioPacketTimecode - pendingAudioPackets.getPacketTimecode());

                    boolean correctionNeeded = false;
                    // The same checks as for video, seen from the audio side.
                    if (lastAudioPacketTimecode < 0 || arDuration <= 0)
                        correctionNeeded = true;
                    else if (arDuration > maxChunkDuration)
                        correctionNeeded = true;
                    else if (hasVideo && lastVideoPacketTimecode < 0)
                        correctionNeeded = true;
                    else if (hasVideo && Math.abs(lastAudioPacketTimecode - lastVideoPacketTimecode) > this.avSyncToleranceMs)
                        correctionNeeded = true;

                    if (correctionNeeded) {
                        int oarDuration = arDuration;
                        arDuration = correctTimecode(pendingAudioPackets, oarDuration);
                        if (arDuration != oarDuration && withinCorrectionLimit()) {
                            this.correctionCount++;
                            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.replace("", 17 * 57), JSON.replace("", 21 * 39), getContextStr(), oarDuration, arDuration));
                        }
                    }
                }

                if (hasData) {
                    dPackets = pendingDataPackets;
                    // Data has no duration of its own. It borrows the video duration, or the audio
                    // one, or keeps -1.
                    if (hasVideo)
                        drDuration = vrDuration;
                    else if (hasAudio)
                        drDuration = arDuration;
                }

                // While recording is off or paused, the chunk is not stored but still gets
                // discarded below.
                if (isRecording() && !isRecordingPaused()) {
                    DvrChunkStorageInfo info = dvrManager.storeChunks(vrDuration, vPackets, arDuration, aPackets, drDuration, dPackets);
                    // A negative index goes to the else branch, which logs the packet counts and
                    // durations.
                    if (info.index >= 0) {
                        // The count is compared before it is incremented, so the cap is checked
                        // against chunks already logged.
                        if (maxChunkLogCount == 0 || chunkLogCount <= maxChunkLogCount) {
                            chunkLogCount++;
                            WMSLoggerFactory.getLogger(loggerClass).info(
                                String.format(JSON.replace("", 115 / 36),

                                        Base64.subSequence(386 / 113, ""), getContextStr(), info.index,

                                        (aPackets == null ? 0 : aPackets.getPacketCount()),
                                        (vPackets == null ? 0 : vPackets.getPacketCount()),
                                        (dPackets == null ? 0 : dPackets.getPacketCount()),

                                        arDuration, vrDuration, drDuration,

                                        info.aDvrStartTime, info.vDvrStartTime, info.dDvrStartTime,

                                        info.aPacketTime, info.vPacketTime, info.dPacketTime));
                        }
                    } else {
                        WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(523 / 119, ""), Base64.subSequence(17 - 22, ""), getContextStr(), (aPackets == null ? 0
                                : aPackets.getPacketCount()), (vPackets == null ? 0 : vPackets.getPacketCount()), (dPackets == null ? 0 : dPackets.getPacketCount()), arDuration, vrDuration,
                                drDuration));
                    }
                }
            }
            // clear pending packets
            pendingAudioPackets = null;
            // Runs even without a DVR manager, so every endChunk closes the chunk and the next
            // startChunk creates fresh holders.
            pendingVideoPackets = null;
            pendingDataPackets = null;
        }
    }

    private final boolean withinCorrectionLimit() {
        // For example, a limit of 30 allows counts 0 through 29, and -1 never limits.
        return (maxCorrectionWarnings < 0 || correctionCount < maxCorrectionWarnings);
    }

    /**
     * Returns the given duration if it is within 50 milliseconds of the summed durations of the child packets,
     * otherwise that summed duration.
     */
    private final int correctTimecode(DvrPacketHolder packets, int pktTimecode) {
        // For example, a measured 2000 against a child sum of 1980 keeps 2000, while a child sum
        // of 1400 replaces it with 1400.
        int childTimecode = computeDuration(packets);

        if (Math.abs(pktTimecode - childTimecode) <= 50)
            return pktTimecode;

        return childTimecode;
    }

    /**
     * Walks the holder tree depth-first. Group holders add up their children, and leaf holders
     * give their own duration.
     */
    private final int computeDuration(DvrPacketHolder packets) {
        int duration = 0;

        if (packets.isGroup()) {
            for (DvrPacketHolder child : (List<DvrPacketHolder>) (List) packets.getHolders())
                duration += computeDuration(child);

        } else {
            duration += packets.getDuration();
        }

        return duration;
    }

    @Override
    public void addToChunk(DvrPacketHolder holder) {
        // startChunk must have run first, because the audio and video branches use their pending
        // holders without a null check.
        long ptTimecode = holder.getPacketTimecode();
        long dvrTimecode = holder.getPacketTimecode90();
        long correctedTimecode = -1;
        if (holder.getType() == 8) {

            // Codec info and codec are filled only while unset, so the first packet that carries
            // them decides.
            if (pendingAudioPackets.getCodecInfo() == null)
                pendingAudioPackets.setCodecInfo(holder.getCodecInfo());

            if (pendingAudioPackets.getCodec() == -1)
                pendingAudioPackets.setCodec(holder.getCodec());

            // The first nonzero packet timecode and the first nonzero 90 kHz timecode become the
            // chunk's start values.
            if (pendingAudioPackets.getPacketTimecode() == -1 && ptTimecode != 0)
                pendingAudioPackets.setPacketTimecode(ptTimecode);

            if (pendingAudioPackets.getPacketTimecode90() == -1 && dvrTimecode != 0) {
                pendingAudioPackets.setPacketTimecode90(dvrTimecode);

                // extra code to check for wildly out of sync audio timecode
                // check if muxed audio time code is off
                if (Math.abs(ptTimecode * 90 - dvrTimecode) > 90) {
                    // check if the 90kHz timecode is close to the packet timecode
                    correctedTimecode = Math.round(dvrTimecode / 90.0);
                    // Continuing the example, 90270 / 90 rounds to 1003, which is within 3 ms of
                    // 1000, so both the holder and the chunk take 1003. 99000 ticks would give
                    // 1100, which is rejected.
                    if (Math.abs(ptTimecode - correctedTimecode) <= 3) {
                        // update packet timecode
                        pendingAudioPackets.setPacketTimecode(correctedTimecode);
                        holder.setPacketTimecode(correctedTimecode);
                    } else {
                        // it doesn't look like this timecode is valid; remove it
                        correctedTimecode = -1;
                    }
                }
            }

            appendHolder(holder, pendingAudioPackets);

            // Applied again after appending, so the chunk start ends up as the corrected value.
            if (correctedTimecode != -1)
                pendingAudioPackets.setPacketTimecode(correctedTimecode);

        } else if (holder.getType() == 9) {
            // Video timecodes are taken as they are, with no 90 kHz cross-check, and a
            // codec-config holder can also set them.
            if (this.pendingVideoPackets.getPacketTimecode() == -1 && ptTimecode != 0)
                this.pendingVideoPackets.setPacketTimecode(ptTimecode);

            if (this.pendingVideoPackets.getPacketTimecode90() == -1 && dvrTimecode != 0) {
                this.pendingVideoPackets.setPacketTimecode90(dvrTimecode);
            }

            // set DecoderInfo seperate from video
            if (holder.isCodecConfig()) {
                // Codec-config holders are not stored as packets. They replace the chunk's codec
                // info, and set the codec only when none is set yet.
                IMediaCodecInfo codecInfo = holder.getCodecInfo();
                this.pendingVideoPackets.setCodecInfo(codecInfo);
                if (this.pendingVideoPackets.getCodec() == -1)
                    this.pendingVideoPackets.setCodec(holder.getCodec());
            } else {
                appendHolder(holder, this.pendingVideoPackets);
            }

        } else if (holder.getType() == 18) {
            // only record data at or after the first audio or video timecode of the current chunk
            boolean append = false;

            // Data is kept when it is at or after the start of either track. For example, data at
            // 4990 is dropped if audio starts at 5000 and video has no start yet.
            if (pendingAudioPackets != null && pendingAudioPackets.getPacketTimecode() >= 0 && ptTimecode >= pendingAudioPackets.getPacketTimecode())
                append = true;

            if (pendingVideoPackets != null && pendingVideoPackets.getPacketTimecode() >= 0 && ptTimecode >= pendingVideoPackets.getPacketTimecode())
                append = true;

            if (append) {
                if (pendingDataPackets.getPacketTimecode() == -1 && ptTimecode != 0)
                    pendingDataPackets.setPacketTimecode(ptTimecode);

                if (pendingDataPackets.getPacketTimecode90() == -1 && dvrTimecode != 0)
                    pendingDataPackets.setPacketTimecode90(dvrTimecode);

                appendHolder(holder, pendingDataPackets);
            }
        }
    }

    /**
     * A group holder is flattened one level into the target, and a group with a null list adds
     * nothing.
     */
    private final void appendHolder(DvrPacketHolder source, DvrPacketHolder target) {
        if (source.isGroup()) {
            List holders = source.getHolders();
            if (holders != null) {
                for (DvrPacketHolder packetHolder : (List<DvrPacketHolder>) holders)
                    target.addHolder(packetHolder);
            }
        } else {
            target.addHolder(source);
        }
    }

    @Override
    public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo) {
        // Codec info that arrives between chunks refreshes the activity time but is not stored.
        touch(System.currentTimeMillis());
        if (this.pendingAudioPackets != null)
            this.pendingAudioPackets.setCodecInfo(audioCodecInfo);
    }

    @Override
    public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo) {
        touch(System.currentTimeMillis());
        if (this.pendingVideoPackets != null)
            this.pendingVideoPackets.setCodecInfo(videoCodecInfo);
    }

    /**
     * For example, -1 with a holder starting at 4000 with duration 2000 gives 6000. A null holder
     * leaves the negative value unchanged.
     */
    private final long computeEndTimecode(long trackEndTime, DvrPacketHolder holder) {
        if (trackEndTime >= 0 || holder == null)
            return trackEndTime;
        return holder.getPacketTimecode() + holder.getDuration();
    }

    /**
     * Returns the same instance that gates packet and metadata handling.
     */
    public LicenseHolder getLicenseHolder() {
        return licenseHolder;
    }
}
