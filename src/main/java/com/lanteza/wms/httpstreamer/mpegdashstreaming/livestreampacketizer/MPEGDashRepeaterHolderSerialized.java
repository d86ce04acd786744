package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

/** A repeater item as sent from an origin to an edge: the same header block, data block, timecode and type as the DVR repeater item. */
public class MPEGDashRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
