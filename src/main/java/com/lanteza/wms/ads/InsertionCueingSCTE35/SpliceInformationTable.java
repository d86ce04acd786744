/*
 * Decodes a splice information section (table ID 0xFC) in one pass inside the constructor: header
 * fields, then a command chosen by its type byte, then a loop of descriptors, then a trailing CRC
 * only when the encrypted flag is set. Fields absent from the section keep INVALID or null.
 * toString joins the parsed parts into one line.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SpliceInformationTable
{
    public static final int SIT_TABLE_ID = 0xFC;
    public static final int INVALID = -1;

    public int protocolVersion = INVALID;
    public boolean encryptedPacket = false;
    public int encryptionAlgorithm = INVALID;
    public long ptsAdjustment = INVALID;
    public int cwIndex = INVALID;
    public SpliceCommand command = null;
    /**
     * Keyed by descriptor tag, so a second descriptor with the same tag replaces the first.
     */
    public Map<Integer, Descriptor> spliceDescriptors = new HashMap<Integer, Descriptor>();
    public int encryptedCRC = INVALID;

    public SpliceInformationTable(MPEG2Section mpeg2sb)
    {
        // Other table IDs throw IllegalArgumentException; SITAssembler filters on the same ID
        // before calling this.
        if (mpeg2sb.getTableID() != SIT_TABLE_ID)
            throw new IllegalArgumentException(JSON.replace("", -25 - 31) + mpeg2sb.getTableID() + JSON.replace("", -48 - 60) + SIT_TABLE_ID);

        if (mpeg2sb.getTableID() != SIT_TABLE_ID)
            throw new IllegalArgumentException(JSON.replace("", -10 + 75) + mpeg2sb.getTableID());
        mpeg2sb.skip(3);
        protocolVersion = mpeg2sb.read();
        int flags = mpeg2sb.read();
        // Example: flags 0x85 gives encryptedPacket true, encryptionAlgorithm (0x85 & 0x7E) >> 1 =
        // 2, and a low bit of 1 for the PTS adjustment.
        encryptedPacket = (flags & 0x80) == 0x80;
        encryptionAlgorithm = (flags & 0x7e) >> 1;
        // the low flag bit is bit 32 of the 33-bit PTS adjustment
        ptsAdjustment = (long) (flags & 0x01) << 32;
        // The mask keeps the 32-bit value unsigned; without it a negative int would set every high
        // bit. Example: low flag bit 1 and 0x80000000 give 0x180000000.
        ptsAdjustment |= mpeg2sb.readInt(4, INVALID) & 0xFFFFFFFFL;
        cwIndex = mpeg2sb.read();
        int spliceCommandLength = mpeg2sb.readInt(3, 0xFFF); // tier (12 bits) and splice_command_length (12 bits)
        int spliceCommandType = mpeg2sb.read();
        // A zero length leaves command null, whatever the type byte says.
        if (spliceCommandLength > 0)
        {
            // The body goes into its own buffer, so a command parser that reads too far throws
            // BufferUnderflowException instead of consuming descriptor bytes. Null and bandwidth
            // reservation commands still consume their bytes here, though they ignore them.
            ByteBuffer bb = ByteBuffer.wrap(new byte[spliceCommandLength]);
            mpeg2sb.readBytes(bb.array(), 0, spliceCommandLength);
            switch (spliceCommandType)
            {
                case SpliceCommand.SPLICE_COMMAND_NULL:
                    command = new SpliceNullCommand();
                    break;
                case SpliceCommand.SPLICE_COMMAND_SCHEDULE:
                    command = new SpliceScheduleCommand(bb);
                    break;
                case SpliceCommand.SPLICE_COMMAND_INSERT:
                    command = new SpliceInsertCommand(bb);
                    break;
                case SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL:
                    command = new SpliceTimeSignalCommand(bb);
                    break;
                case SpliceCommand.SPLICE_COMMAND_BANDWIDTH_RES:
                    command = new SpliceBandwidthReservationCommand();
                    break;
                default:
                    command = new SpliceCommand();
                    // Unknown types keep their raw number for toString.
                    command.type = spliceCommandType;
                    break;
            }
        }
        int descriptorsLength = mpeg2sb.readInt(2, 0xFFFF);
        if (descriptorsLength > 0)
        {
            byte[] data = new byte[descriptorsLength];
            mpeg2sb.readBytes(data, 0, descriptorsLength);

            ByteBuffer bb = ByteBuffer.wrap(data);
            // Ends only when the buffer is empty, so each decodeDescriptor call must advance bb.
            while (bb.hasRemaining())
            {
                Descriptor d = Descriptor.decodeDescriptor(bb);
                spliceDescriptors.put(d.tag, d);
            }
        }
        // Example: command length 20, no descriptors, unencrypted gives 16 + 20 + 0 = 36.
        int read = 16 + spliceCommandLength + descriptorsLength;
        if (encryptedPacket)
            read += 4;
        if (mpeg2sb.getSectionLength() > read)
            mpeg2sb.skip(read);
        if (encryptedPacket)
            encryptedCRC = mpeg2sb.readInt(4, INVALID);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().toString() + "");
        if (encryptedPacket)
        {
            sb.append(JSON.replace("", 35 - -33));
            sb.append(encryptionAlgorithm);
            sb.append(JSON.replace("", -40 + 607) + cwIndex);
        }
        sb.append(String.format(JSON.replace("", 109 - 21), ptsAdjustment));
        if (command != null)
        {
            sb.append(" " + command.toString());
        }
        // HashMap iteration, so descriptors print in no fixed order.
        for (Descriptor d : spliceDescriptors.values())
        {
            sb.append(" " + d.toString());
        }
        return sb.toString();
    }
}
