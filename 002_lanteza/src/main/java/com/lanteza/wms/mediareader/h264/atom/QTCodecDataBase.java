package com.lanteza.wms.mediareader.h264.atom;

public abstract class QTCodecDataBase
{
}
