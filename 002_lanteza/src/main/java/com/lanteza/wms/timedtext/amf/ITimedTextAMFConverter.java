package com.lanteza.wms.timedtext.amf;

public interface ITimedTextAMFConverter
{
}
