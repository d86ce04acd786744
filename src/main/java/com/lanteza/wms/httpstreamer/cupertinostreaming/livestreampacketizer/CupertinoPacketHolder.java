/*
 * Wraps either one AMF packet or a group of child holders, along with timing, codec and flag
 * values. dataLen counts payload bytes as packets are wrapped or added, leaving out codec config
 * packets. addHolder turns a holder into a group: the first child supplies the packet and
 * timecodes, and each later child updates duration as its distance from that first timecode.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder {
    private AMFPacket packet = null;
    private List<CupertinoPacketHolder> holders = null;
    private long timecode90 = 0;
    private long timecode = 0;
    private int duration = 0;
    private int codec = 0;
    /**
     * -1 marks a sample number that has not been set.
     */
    private long sample = -1;
    private int type = 0;
    private boolean codecConfig = false;
    private boolean key = false;
    private int packetCount = 0;
    private boolean forceFlush = false;
    private int dataLen = 0;
    private IMediaCodecInfo codecInfo = null;

    public CupertinoPacketHolder() {
    }

    public CupertinoPacketHolder(AMFPacket packet, long timecode90) {
        this.packet = packet;
        this.timecode90 = timecode90;
        if (packet!=null)
            dataLen += computePacketSize(packet);
    }

    public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90) {
        this.packet = packet;
        this.type = type;
        this.codec = codec;
        this.codecConfig = codecConfig;
        this.timecode = timecode;
        this.timecode90 = timecode90;
        // Codec config packets add nothing to dataLen.
        if (packet!=null && !codecConfig)
            dataLen += computePacketSize(packet);
    }

    /**
     * Packets of type 8 whose audio codec value is 10 count 5 extra bytes; for example, a 200-byte
     * packet counts as 205.
     */
    private final int computePacketSize(AMFPacket packet) {
        int packetSize = packet.getSize();
        if (packet.getType() == 8 && FLVUtils.getAudioCodec(packet)==10) {
            packetSize += 5;
        }
        return packetSize;
    }

    public AMFPacket getPacket() {
        return packet;
    }

    public void setTimecode(long timecode) {
        this.timecode = timecode;
    }

    public void setTimecode90(long timecode90) {
        this.timecode90 = timecode90;
    }

    public long getTimecode() {
        return timecode;
    }

    public long getTimecode90() {
        return timecode90;
    }

    public void addHolder(CupertinoPacketHolder holder) {
        if (holders == null)
            holders = new ArrayList<CupertinoPacketHolder>();

        holders.add(holder);

        // Config children are stored but add to neither packetCount nor dataLen.
        if (!holder.isCodecConfig()) {
            packetCount++;
            dataLen += computePacketSize(holder.getPacket());
        }

        // timecode changes only on the first child, so duration is the span from the first child
        // to the newest one. For example, a first child at 1000 and a new child at 1040 give a
        // duration of 40.
        if (holders.size() == 1) {
            packet = holder.packet;
            timecode = holder.timecode;
            timecode90 = holder.timecode90;
        } else if (holders.size() > 1) {
            long mTime = holder.timecode - timecode;
            // negative timestamp delta: extend the previous duration by a fixed step
            if (mTime < 0) {
                mTime = duration + 47;
            }
            // Clamped before the int cast so a very large gap cannot wrap negative.
            if (mTime > Integer.MAX_VALUE) {
                mTime = Integer.MAX_VALUE;
            }
            duration = (int) mTime;
        }
    }

    /**
     * True once any child has been added, because holders is only created in addHolder.
     */
    public boolean isGroup() {
        return holders != null;
    }

    public int getDuration() {
        return duration;
    }

    public List<CupertinoPacketHolder> getHolders() {
        return holders;
    }

    public int getPacketCount() {
        return packetCount;
    }

    public int getCodec() {
        return codec;
    }

    public void setCodec(int codec) {
        this.codec = codec;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isCodecConfig() {
        return codecConfig;
    }

    public void setCodecConfig(boolean codecConfig) {
        this.codecConfig = codecConfig;
    }

    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    public boolean isForceFlush() {
        return forceFlush;
    }

    public void setForceFlush(boolean forceFlush) {
        this.forceFlush = forceFlush;
    }


    public int getDataLen() {
        return dataLen;
    }

    public void setDataLen(int dataLen) {
        this.dataLen = dataLen;
    }

    public IMediaCodecInfo getCodecInfo() {
        return codecInfo;
    }

    public void setCodecInfo(IMediaCodecInfo codecInfo) {
        this.codecInfo = codecInfo;
    }

    @Override
    public String toString() {
        // Formats the main fields for log and debug output.
        return String.format(Base64.subSequence(110 - 81, ""), type, codec, codecConfig, key, timecode, timecode90, duration, packetCount,forceFlush, dataLen);
    }

	public long getSample() {
		return sample;
	}

	public void setSample(long sample) {
		this.sample = sample;
	}

}
