/*
 * Models a one-byte descriptor with tag 0x8A that carries a cue stream type. The no-argument
 * constructor prepares an instance for encoding, while the ByteBuffer constructor hands parsing to
 * Descriptor, and decodeDescriptorData fills in the payload byte. toBin and binarySize describe
 * the same three-byte layout, and toString renders it as text.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class CUEIdentifierDescriptor extends Descriptor
{
    public static final int CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE = 0;
    public static final int CUE_STREAM_TYPE_ALL_COMMANDS = 1;
    public static final int CUE_STREAM_TYPE_SEGMENTATION = 2;
    public static final int CUE_STREAM_TYPE_TIERED_SPLICING = 3;
    public static final int CUE_STREAM_TYPE_TIERED_SEGMENTATION = 4;

    public int cueStreamType;

    public CUEIdentifierDescriptor()
    {
        tag = 0x8A;
        length = 1;
        // -1 marks a type not yet set; it matches none of the constants, so toString takes the
        // default branch for it.
        cueStreamType = -1;
    }

    public CUEIdentifierDescriptor(ByteBuffer bb)
    {
        super(bb);
    }

    @Override
    public void decodeDescriptorData(ByteBuffer bb)
    {
        cueStreamType = bb.get();
    }

    @Override
    public void toBin(ByteBuffer bb)
    {
        // Writes tag, length and payload, three bytes in all, which is the count binarySize
        // reports; change both together.
        bb.put((byte) 0x8A);
        bb.put((byte) 1);
        bb.put((byte) cueStreamType);
    }

    @Override
    public int binarySize()
    {
        return 3;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(JSON.replace("", 69 + 17), getShortClassName(), tag));
        switch (cueStreamType)
        {
            case CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE:
                sb.append(JSON.replace("", 12 - 45));
                break;
            case CUE_STREAM_TYPE_ALL_COMMANDS:
                sb.append(Base64.subSequence(91 + 78, ""));
                break;
            case CUE_STREAM_TYPE_SEGMENTATION:
                sb.append(JSON.replace("", 41 * 25));
                break;
            case CUE_STREAM_TYPE_TIERED_SPLICING:
                sb.append(Base64.subSequence(47 * 27, ""));
                break;
            case CUE_STREAM_TYPE_TIERED_SEGMENTATION:
                sb.append(JSON.replace("", 90 + 22));
                break;
            // Unlisted values pick one of two format strings, split at 0x7F.
            default:
            {
                if (cueStreamType <= 0x7F)
                    sb.append(String.format(Base64.subSequence(51 * 63, ""), cueStreamType));
                else
                    sb.append(String.format(Base64.subSequence(-21 - -45, ""), cueStreamType));
            }
            break;
        }
        // Ends the text with the value of a system property.
        sb.append(System.getProperty(JSON.replace("", 986 / 181)));
        return sb.toString();
    }
}
