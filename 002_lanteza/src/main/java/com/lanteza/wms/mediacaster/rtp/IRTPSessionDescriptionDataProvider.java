package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.mediacaster.MediaCaster;

public interface IRTPSessionDescriptionDataProvider
{
	public void init(MediaCaster mediaCaster);
	public boolean doIdle(MediaCaster mediaCaster);
}

