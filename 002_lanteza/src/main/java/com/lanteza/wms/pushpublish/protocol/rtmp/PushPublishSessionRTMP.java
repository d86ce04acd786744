package com.lanteza.wms.pushpublish.protocol.rtmp;

public class PushPublishSessionRTMP
{
}
