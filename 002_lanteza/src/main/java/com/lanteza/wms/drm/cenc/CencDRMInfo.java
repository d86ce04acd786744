package com.lanteza.wms.drm.cenc;

public class CencDRMInfo
{
}
