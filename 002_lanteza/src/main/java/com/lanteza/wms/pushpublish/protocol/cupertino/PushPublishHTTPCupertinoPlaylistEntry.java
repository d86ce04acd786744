package com.lanteza.wms.pushpublish.protocol.cupertino;

public class PushPublishHTTPCupertinoPlaylistEntry
{
}
