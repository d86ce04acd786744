package com.lanteza.wms.transcoder.model;

public interface ITranscoderOverlayProvider
{
	public void addOverlay(int overlayId, TranscoderVideoOverlayFrame frame);

	public void clearOverlay(int overlayId);
}
