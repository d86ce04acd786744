/*
 * Holds one video track's parameters and converts them to and from a big-endian byte form, in the
 * same way as the audio info. serialize always writes version 2, which adds display width and
 * height after the codec private data. deserialize first sets the display size to the coded width
 * and height, and reads the appended pair only when the version byte is above 1. This keeps
 * version 1 buffers readable. Errors are logged, with a partial object or null returned.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo {

    /**
     * -1 marks unset bitrate and dimensions.
     */
    private int videoBitrate = -1;
    private int videoWidth = -1;
    private int videoHeight = -1;
    private int displayWidth = -1;
    private int displayHeight = -1;
    private long videoTrackDuration = 0;
    private String videoFourCC = "";
    private byte[] videoCodecPrivateData = null;

    public static SmoothStreamingMediaInfoVideo deserialize(byte[] data, int startOffset, int dataLength) {
        SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data, startOffset, dataLength);
            DataInputStream dis = new DataInputStream(bais);
            // Unlike the audio info, the version is kept, because it decides whether the display
            // fields follow.
            int videoFileVersion = dis.readByte(); // version
            mediaInfoVideo.videoBitrate = dis.readInt();
            mediaInfoVideo.videoWidth = dis.readInt();
            // Copying the coded size first means version 1 data ends up with a display size equal
            // to the coded size.
            mediaInfoVideo.displayWidth = mediaInfoVideo.videoWidth;
            mediaInfoVideo.videoHeight = dis.readInt();
            mediaInfoVideo.displayHeight = mediaInfoVideo.videoHeight;

            mediaInfoVideo.videoTrackDuration = dis.readLong();
            mediaInfoVideo.videoFourCC = dis.readUTF();

            // Signed 16-bit length: only 1 to 32767 create the array, and 0 or negative values
            // leave it null.
            int nVideoCodecPrivateData = (int)dis.readShort();
            if (nVideoCodecPrivateData > 0) {
                mediaInfoVideo.videoCodecPrivateData = new byte[nVideoCodecPrivateData];
                dis.read(mediaInfoVideo.videoCodecPrivateData);
            }

            // read extended shared data that may follow, if any
            if (videoFileVersion>1) {
                mediaInfoVideo.displayWidth = dis.readInt();
                mediaInfoVideo.displayHeight = dis.readInt();
            }
        } catch (Exception e) {
            // Logged without rethrowing; the returned object may be only partly filled.
            WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.subSequence(1201 / 173, ""), e);
        }
        return mediaInfoVideo;
    }

    public byte[] serialize() {
        byte[] data = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Always 2, so every serialized buffer carries the display fields.
            int viceoFileVersion = 2;
            dos.writeByte(viceoFileVersion); // version
            dos.writeInt(videoBitrate);
            dos.writeInt(videoWidth);
            dos.writeInt(videoHeight);
            dos.writeLong(videoTrackDuration);
            // A null FourCC is written as an empty string, since writeUTF rejects null.
            dos.writeUTF(videoFourCC == null? "":videoFourCC);

            // optinal extra data
            if (videoCodecPrivateData != null) {
                // The cast keeps the low 16 bits, which deserialize reads back as a signed short.
                dos.writeShort((short)videoCodecPrivateData.length);
                dos.write(videoCodecPrivateData);
            } else
                dos.writeShort(0);

            // shared data extension
            dos.writeInt(displayWidth);
            // Written last, matching the version-above-1 branch of deserialize.
            dos.writeInt(displayHeight);

            data = baos.toByteArray();
        } catch (Exception e) {
            // On failure, data stays null and null is returned.
            WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(JSON.replace("", 96 - 23), e);
        }

        return data;
    }

    /**
     * This method returns the videoBitrate.
     */
    public int getVideoBitrate() {
        return videoBitrate;
    }
    /**
     * This method sets the videoBitrate.
     */
    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    /**
     * This method returns the videoFourCC.
     */
    public String getVideoFourCC() {
        return videoFourCC;
    }
    /**
     * This method sets the videoFourCC.
     */
    public void setVideoFourCC(String videoFourCC) {
        this.videoFourCC = videoFourCC;
    }

    /**
     * This method returns the videoWidth.
     */
    public int getVideoWidth() {
        return videoWidth;
    }
    /**
     * This method sets the videoWidth.
     */
    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    /**
     * This method returns the videoHeight.
     */
    public int getVideoHeight() {
        return videoHeight;
    }
    /**
     * This method sets the videoHeight.
     */
    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    /**
     * This method returns the videoTrackDuration.
     */
    public long getVideoTrackDuration() {
        return videoTrackDuration;
    }
    /**
     * This method sets the videoTrackDuration.
     */
    public void setVideoTrackDuration(long videoTrackDuration) {
        this.videoTrackDuration = videoTrackDuration;
    }

    /**
     * This method returns the videoCodecPrivateData.
     */
    public byte[] getVideoCodecPrivateData() {
        return videoCodecPrivateData;
    }
    /**
     * This method sets the videoCodecPrivateData.
     */
    public void setVideoCodecPrivateData(byte[] videoCodecPrivateData) {
        this.videoCodecPrivateData = videoCodecPrivateData;
    }

    /**
     * This method returns the displayWidth.
     */
    public int getDisplayWidth() {
        return displayWidth;
    }
    /**
     * This method sets the displayWidth.
     */
    public void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }

    /**
     * This method returns the displayHeight.
     */
    public int getDisplayHeight() {
        return displayHeight;
    }
    /**
     * This method sets the displayHeight.
     */
    public void setDisplayHeight(int displayHeight) {
        this.displayHeight = displayHeight;
    }
}
