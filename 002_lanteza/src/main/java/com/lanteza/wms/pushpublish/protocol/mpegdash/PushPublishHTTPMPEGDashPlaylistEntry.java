package com.lanteza.wms.pushpublish.protocol.mpegdash;

public class PushPublishHTTPMPEGDashPlaylistEntry
{
}
