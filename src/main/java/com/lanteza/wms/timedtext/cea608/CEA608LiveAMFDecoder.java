/*
 * Decodes caption packets that arrive as a byte array with a timestamp. It reads the caption data
 * triplets into CEA608Command objects and passes them in one TimedTextCEA608 to the inherited
 * parser, then forwards any captions or XDS data the parser has ready to the listeners. The
 * parser, the last caption time and the idle limit belong to the base class. Calling flush pushes
 * out whatever the parser still holds.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

public class CEA608LiveAMFDecoder extends CEA608DecoderBase {
    final private static Class decoderClass = CEA608LiveAMFDecoder.class;

    public CEA608LiveAMFDecoder(IMediaStream stream)
    {
        super(stream);
    }

    /**
     * Forces the parser to emit what it has buffered, delivers the result, and restarts the idle
     * timer from dts.
     */
    public void flush(long dts)
    {
        parser.flush();
        if (parser.hasPendingCaption())
            notifyCaptionsAdded(parser.getPendingCaptions());
        if (parser.hasPendingXDSData())
            notifyXDSAdded(parser.getPendingXDSData());
        lastCaptionDTS = dts;
    }

    /**
     * The layout read is a 4-byte length prefix, a flags byte (0x40 means process the data, the
     * low five bits give the triplet count), one skipped byte, then one 3-byte triplet per count.
     * Any exception is logged and swallowed, so one bad packet does not stop the stream.
     */
    public void parseCaption(long dts, byte[] data)
    {
        boolean isSCC = true;
        try
        {
            if (this.log608AsRaw)
                WMSLoggerFactory.getLogger(null).info(String.format(JSON.replace("", -10 - -20), stream.getContextStr(), dts, DebugUtils.formatBytesInSingleRow(data, 0, data.length)));

            // When no caption has arrived for the idle period, buffered text is flushed before the
            // new data is parsed.
            if (lastCaptionDTS + idleTimeToFlushDecoder <= dts)
            {
                parser.flush();
                lastCaptionDTS = dts;
            }

            int len = data.length;
            int nalUnitSize = 4;
            int pos = nalUnitSize; // skip nalUnitSize byte length

            int captionPacketData = (int)data[pos++] & 0xff;

            boolean capDataProcessFlag = ((captionPacketData & 0x40) > 0);
            boolean additionalDataFlag = ((captionPacketData & 0x20) > 0);
            int captionDataCount = (captionPacketData & 0x1f);

            if (capDataProcessFlag)
            {
                // the byte after the flags is skipped
                pos++;

                // The packet must hold every triplet: with the count at 2 and pos at 6, the data
                // must be at least 12 bytes, or the whole packet is ignored.
                if (pos + (captionDataCount * 3) > len)
                {
                    capDataProcessFlag = false;
                }
                else
                {

                    List<CEA608Command> commands = new ArrayList<CEA608Command>();
                    for (int i = 0; i < captionDataCount; i++)
                    {
                        int captionDataFlags = data[pos++] & 0xff;
                        boolean otherByteFlag = ((captionDataFlags & 0x04) > 0);
                        // The two low flag bits are kept as the command's field value, from 0 to
                        // 3.
                        short ccDataChannel = (short)(captionDataFlags & 0x01 | captionDataFlags & 0x02);

                        // Triplets without the 0x04 valid bit still take up their two data bytes,
                        // which are skipped to stay aligned.
                        if (!otherByteFlag)
                        {
                            pos++;
                            pos++;
                        }
                        else
                        {
                            // Masking drops the sign the byte picks up when widened; bytes 0x94
                            // and 0x2C give the command 0x942C.
                            short ccDataByte0 = (short)(((short)data[pos++] << 8) & 0xff00);
                            short ccDataByte1 = (short)(((short)data[pos++]) & 0xff);
                            CEA608Command command = new CEA608Command(ccDataChannel, (short)(ccDataByte0 | ccDataByte1));
                            commands.add(command);
                            // Only valid triplets restart the idle timer.
                            lastCaptionDTS = dts;
                        }

                    }

                    if (isSCC)
                    {
                        if (!commands.isEmpty())
                        {
                            TimedTextCEA608 timedTextCEA608 = new TimedTextCEA608(dts, dts, commands.toArray(new CEA608Command[commands.size()]));
                            if (log608AsSCC && timedTextCEA608.hasParseableCommands())
                            {
                                WMSLoggerFactory.getLogger(decoderClass).info(String.format(JSON.replace("", 74 + 62), stream.getContextStr(), timedTextCEA608.getSCCRepresentation()));
                            }

                            parser.processNext(timedTextCEA608);
                        }
                    }

                    if (parser.hasPendingCaption())
                        notifyCaptionsAdded(parser.getPendingCaptions());
                    if (parser.hasPendingXDSData())
                        notifyXDSAdded(parser.getPendingXDSData());
                }
            }
        }
        catch(Exception e)
        {
            (WMSLoggerFactory.getLogger(null)).error(Base64.subSequence(5 * 51, ""), e);
            e.printStackTrace();
        }

    }

}
