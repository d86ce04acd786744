package com.lanteza.wms.transcoder.model;

import java.util.Map;

public interface ITranscoderOverlayImages
{
	/**
	 * Images are kept by imageId, which getOverlayImages uses as the map key.
	 */
	public void addOverlayImage(int imageId, TranscoderVideoOverlayFrame image);

	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages();
}
