package com.lanteza.wms.drm.module.ezdrm;

public class EZDRMKeyResponse
{
}
