package com.lanteza.wms.media.ts;

public class TransportStreamUtils
{
}
