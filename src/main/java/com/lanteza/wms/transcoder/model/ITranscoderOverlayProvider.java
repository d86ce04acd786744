package com.lanteza.wms.transcoder.model;

import java.util.Map;

public interface ITranscoderOverlayProvider
{
	/**
	 * overlayId is the key used by clearOverlay and in the pending map.
	 */
	public void addOverlay(int overlayId, TranscoderVideoOverlayFrame frame);

	public void clearOverlay(int overlayId);

	public boolean isOverlayAvailable();

	/**
	 * Hands over pending overlays by id and empties the pending set.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
