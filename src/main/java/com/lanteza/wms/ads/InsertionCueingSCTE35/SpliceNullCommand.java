/*
 * Command type 0x00 with no body fields; toString returns only its name.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

public class SpliceNullCommand extends SpliceCommand
{
    public SpliceNullCommand()
    {
        type = SPLICE_COMMAND_NULL;
        name = JSON.replace("", 49 - 16);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
