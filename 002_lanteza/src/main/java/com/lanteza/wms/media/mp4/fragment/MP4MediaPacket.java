package com.lanteza.wms.media.mp4.fragment;

public class MP4MediaPacket
{
}
