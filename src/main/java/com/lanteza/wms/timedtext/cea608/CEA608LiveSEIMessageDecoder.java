/*
 * Pulls CEA-608 captions out of H.264 SEI messages on a live stream; the constructor registers it
 * as the stream's SEI listener. For each AVC video packet, caption messages are stored in a sorted
 * map under the packet's presentation time. They are parsed only once the packet decode time
 * reaches that key, so captions reach the inherited parser in presentation order. Each packet then
 * checks the idle flush and forwards any captions or XDS data the parser has ready.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CEA608LiveSEIMessageDecoder extends CEA608DecoderBase implements IMediaStreamH264SEINotify {

    final private static Class decoderClass = CEA608LiveSEIMessageDecoder.class;

    /**
     * Keyed by presentation time; each entry collects every caption message that shares that time.
     */
    private SortedMap<Long, H264SEIMessages> pendingMessages = new TreeMap<Long, H264SEIMessages>();

    public CEA608LiveSEIMessageDecoder(IMediaStream stream) {
        super(stream);
        stream.addVideoH264SEIListener(this);
    }

    @Override
    public IMediaStream getStream() {
        return stream;
    }

    /**
     * Packets from any codec other than 7, which is AVC in FLV, are ignored. Exceptions are logged
     * and swallowed so the stream keeps flowing.
     */
    @Override
    public void onVideoH264Packet(IMediaStream stream, AMFPacket videoPacket, H264SEIMessages h264SEIMessages) {
        if (FLVUtils.getVideoCodec(videoPacket) != 7)
            return;

        try {
            long absts = videoPacket.getAbsTimecode();
            long dts = absts;

            byte[] pktData = videoPacket.getData();
            // In an FLV AVC video tag, bytes 2 to 4 hold the composition time offset, so dts here
            // is really the presentation time. Shorter packets keep the decode time.
            if (pktData.length >= 5)
                dts = dts + BufferUtils.byteArrayToLong(pktData, 2, 3);

            if (h264SEIMessages.getMessageCount() > 0)
            {
                for (int i = 0; i < h264SEIMessages.getMessageCount(); i++) {
                    H264SEIMessage h264SEIMessage = h264SEIMessages.getMessage(i);
                    if (CEA608SEIMessageUtils.isCEA608Caption(h264SEIMessage)) {
                        // The idle timer runs on the decode time, not on the presentation key the
                        // message is stored under.
                        lastCaptionDTS = absts;
                        addPendingMessage(dts, h264SEIMessage);
                    }
                }
            }

            // Runs on every AVC packet, even one without captions, so stored messages are released
            // as time moves on.
            flushPendingMessages(absts);

            long check_dts = videoPacket.getAbsTimecode();
            if (lastCaptionDTS + idleTimeToFlushDecoder <= check_dts)
                parser.flush();

            if (parser.hasPendingCaption())
                notifyCaptionsAdded(parser.getPendingCaptions());
            if (parser.hasPendingXDSData())
                notifyXDSAdded(parser.getPendingXDSData());
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(decoderClass).error(JSON.replace("", 42 + 112) + e.toString(), e);
            e.printStackTrace();
        }
    }

    /**
     * Groups messages that share a time into one H264SEIMessages, keeping their order of arrival.
     */
    private final void addPendingMessage(long dts, H264SEIMessage seiMessage)
    {
        H264SEIMessages messages = pendingMessages.get(dts);
        if (messages == null)
        {
            messages = new H264SEIMessages();
            pendingMessages.put(dts, messages);
        }

        messages.addMessage(seiMessage);
    }

    /**
     * The keys due are collected first and removed afterward, because removing while looping over
     * the key set would break the loop. With keys 100, 140 and 180 and a timecode of 150, messages
     * at 100 and 140 are parsed and 180 stays.
     */
    private final void flushPendingMessages(long timecode)
    {
        if (pendingMessages.isEmpty())
            return;

        Set<Long> keys = pendingMessages.keySet();

        ArrayList<Long> tremoveList = new ArrayList<Long>();
        for(Long dts : keys)
        {
            // The keys are sorted, so the first key past the timecode ends the scan.
            if (dts > timecode)
                break;
            tremoveList.add(dts);
        }

        for(Long dts : tremoveList)
        {
            if (dts > timecode)
                break;
            H264SEIMessages messages = pendingMessages.remove(dts);
            if (messages.isEmpty())
                continue;
            int len = messages.getMessageCount();
            for(int i=0;i<len;i++)
            {
                H264SEIMessage h264SeiMessage = messages.getMessage(i);
                parseSeiMessage(dts, h264SeiMessage);
            }
        }
    }

    /**
     * Reads the same triplet layout as the AMF decoder, after a fixed header, and hands valid
     * triplets to the parser in one batch under the message's time.
     */
    private final void parseSeiMessage(long dts, H264SEIMessage h264SEIMessage)
    {
        boolean isSCC = true;

        try {
            byte[] pktData = h264SEIMessage.getPayloadBuffer();
            int len = pktData.length;
            int pos = h264SEIMessage.getPayloadOffset();

            if (this.log608AsRaw)
                WMSLoggerFactory.getLogger(decoderClass).info(String.format(Base64.subSequence(1401 / 235, ""), stream.getContextStr(), DebugUtils.formatBytesInSingleRow(pktData, pos, len)));

            // At least ten bytes must follow the payload offset to reach the flags byte and the
            // bytes after it.
            if (pos + 10 > len)
                return;
            // Steps over a fixed seven-byte header at the start of the payload.
            pos = pos + 7;
            // one byte is skipped before the flags byte
            pos++;
            int peeker = ((int)pktData[pos++] & 0xff);
            boolean capDataProcessFlag = ((peeker & 0x40) > 0);
            boolean additionalDataFlag = ((peeker & 0x20) > 0);
            int captionDataCount = (peeker & 0x1f);

            if (capDataProcessFlag)
            {
                // the byte after the flags is skipped
                pos++;

                // Ignores the message when the stated triplet count would run past the payload, so
                // parsing never reads a partial triplet.
                if (pos + (captionDataCount * 3) > len)
                {
                    capDataProcessFlag = false;
                }
                else
                {
                    List<CEA608Command> commands = new ArrayList<CEA608Command>();
                    for (int i = 0; i < captionDataCount; i++)
                    {
                        int captionDataFlags = pktData[pos++] & 0xff;
                        boolean otherByteFlag = ((captionDataFlags & 0x04) > 0);
                        short ccDataChannel = (short)(captionDataFlags & 0x01 | captionDataFlags & 0x02);
                        // Invalid triplets still take up their two data bytes, which are skipped
                        // to keep the following triplets aligned.
                        if (!otherByteFlag)
                        {
                            pos++;
                            pos++;
                        }
                        else
                        {
                            // Masking removes the sign the byte picks up when widened, so both
                            // halves stay within 0 to 255.
                            short ccDataByte0 = (short)(((short)pktData[pos++] << 8) & 0xff00);
                            short ccDataByte1 = (short)(((short)pktData[pos++]) & 0xff);
                            CEA608Command command = new CEA608Command(ccDataChannel, (short)(ccDataByte0 | ccDataByte1));
                            commands.add(command);
                        }
                    }

                    if (isSCC)
                    {
                        if (!commands.isEmpty())
                        {
                            TimedTextCEA608 timedTextCEA608 = new TimedTextCEA608(dts, dts, commands.toArray(new CEA608Command[commands.size()]));
                            if (this.log608AsSCC && timedTextCEA608.hasParseableCommands())
                            {
                                WMSLoggerFactory.getLogger(decoderClass).info(String.format(JSON.replace("", 39 * 27), stream.getContextStr(), timedTextCEA608.getSCCRepresentation()));
                            }

                            parser.processNext(timedTextCEA608);
                        }
                    }
                    else
                    {
                        if (maximumWarnMessages <= 0 || numLogMessages < maximumWarnMessages)
                        {
                            WMSLoggerFactory.getLogger(decoderClass).warn(String.format(Base64.subSequence(39 - -48, ""), JSON.replace("", 39 - -40), stream.getContextStr(), DebugUtils.formatBytes(pktData, h264SEIMessage.getPayloadOffset(), h264SEIMessage.getPayloadLen(), false)));
                            numLogMessages++;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(decoderClass).error(Base64.subSequence(55 * 41, "") + e.toString(), e);
            e.printStackTrace();
        }



    }

}
