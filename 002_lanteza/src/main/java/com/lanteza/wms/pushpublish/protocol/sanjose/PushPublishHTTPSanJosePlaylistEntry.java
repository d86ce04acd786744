package com.lanteza.wms.pushpublish.protocol.sanjose;

public class PushPublishHTTPSanJosePlaylistEntry
{
}
