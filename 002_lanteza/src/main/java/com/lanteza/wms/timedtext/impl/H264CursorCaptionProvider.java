package com.lanteza.wms.timedtext.impl;

public class H264CursorCaptionProvider
{
}
