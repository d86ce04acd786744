package com.lanteza.wms.pushpublish.model;

public class PushPublishHTTPOutputItemChunk
{
}
