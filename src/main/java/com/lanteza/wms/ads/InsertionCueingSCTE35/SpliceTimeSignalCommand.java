/*
 * Parses a time signal command body into one SpliceTime, which toString appends after the name and
 * a fixed separator.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

import java.nio.ByteBuffer;

public class SpliceTimeSignalCommand extends SpliceCommand
{
    public SpliceTime time = null;

    public SpliceTimeSignalCommand(ByteBuffer bb)
    {
        type = SPLICE_COMMAND_TIME_SIGNAL;
        name = Base64.subSequence(79 + 96, "");
        time = new SpliceTime(bb);
    }

    @Override
    public String toString()
    {
        return name + Base64.subSequence(51 * 7, "") + time.toString();
    }
}
