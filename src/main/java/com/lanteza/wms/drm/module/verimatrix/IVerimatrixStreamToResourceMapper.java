package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;

public interface IVerimatrixStreamToResourceMapper
{
	void loadMapFile();
	boolean mapFileChanged();
	void init(IApplicationInstance appInstance);
	void setDelimiter(String delimiter);
	String getMapPath();
	void setMapPath(String mapPath);
	/**
	 * Returns null when the stream has no mapping; callers then log a warning and serve no key
	 * from the key server.
	 */
	VerimatrixResourceToStream streamToResource(String streamName);
}
