package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCaster;

public interface IRTPSessionDescriptionDataProvider
{
	public void init(MediaCaster mediaCaster);
	public boolean doIdle(MediaCaster mediaCaster);
	/**
	 * The result is usable only when isValid() is true.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sdpUrl, int errLogDisable, IRTPSessionDescriptionSessionHandler rtpSession, IMediaCaster mediaCaster);
	public void sessionStart(RTPSession rtpSession);
	public void sessionStop(RTPSession rtpSession);
}

