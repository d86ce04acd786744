package com.lanteza.wms.stream.livetranscoder;

public class LiveStreamTranscoderBase
{
}
