/*
 * Marker for splice command type 0x07; it reads nothing from the command body.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

public class SpliceBandwidthReservationCommand extends SpliceCommand
{
    public SpliceBandwidthReservationCommand()
    {
        type = SPLICE_COMMAND_BANDWIDTH_RES;
        name = JSON.replace("", -9 + 204);
    }
}
