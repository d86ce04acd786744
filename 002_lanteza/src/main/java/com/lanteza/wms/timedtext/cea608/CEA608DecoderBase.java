package com.lanteza.wms.timedtext.cea608;

public abstract class CEA608DecoderBase
{
}
