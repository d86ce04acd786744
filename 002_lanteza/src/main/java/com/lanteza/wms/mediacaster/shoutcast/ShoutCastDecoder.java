package com.lanteza.wms.mediacaster.shoutcast;

public class ShoutCastDecoder
{
}
