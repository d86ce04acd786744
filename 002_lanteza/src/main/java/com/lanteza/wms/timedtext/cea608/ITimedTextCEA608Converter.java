package com.lanteza.wms.timedtext.cea608;

public interface ITimedTextCEA608Converter
{
}
