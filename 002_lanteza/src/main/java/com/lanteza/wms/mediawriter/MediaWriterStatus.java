package com.lanteza.wms.mediawriter;

public class MediaWriterStatus
{
}
