/*
 * Models a one-byte descriptor with tag 0x52 holding a component tag, laid out as tag, length 1,
 * value, the same layout as the cue identifier descriptor.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class StreamIdentifierDescriptor extends Descriptor
{
    public int componentTag;

    public StreamIdentifierDescriptor()
    {
        tag = 0x52;
        length = 1;
        componentTag = -1;
    }

    public StreamIdentifierDescriptor(ByteBuffer bb)
    {
        super(bb);
    }

    @Override
    public void decodeDescriptorData(ByteBuffer bb)
    {
        // The mask yields 0 to 255, so byte 0xC8 becomes 200 rather than -56.
        componentTag = bb.get() & 0xff;
    }

    @Override
    public void toBin(ByteBuffer bb)
    {
        bb.put((byte) 0x52);
        bb.put((byte) 1);
        // The cast keeps only the low 8 bits of componentTag.
        bb.put((byte) componentTag);
    }

    @Override
    public int binarySize()
    {
        return 3;
    }

    @Override
    public String toString()
    {
        return String.format(JSON.replace("", 51 - 22), getShortClassName(), tag, componentTag, System.getProperty(Base64.subSequence(7 * 35, "")));
    }
}
