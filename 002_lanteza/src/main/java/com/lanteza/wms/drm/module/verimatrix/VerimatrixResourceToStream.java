package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResourceToStream
{
}
