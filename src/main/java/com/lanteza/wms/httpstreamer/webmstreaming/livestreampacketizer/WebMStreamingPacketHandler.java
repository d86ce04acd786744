package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

/**
 * The WebM live packet handler; the code names it only as the class its log lines are filed under.
 */
public class WebMStreamingPacketHandler
{
}
