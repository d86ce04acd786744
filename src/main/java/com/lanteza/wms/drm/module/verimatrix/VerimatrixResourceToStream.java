package com.lanteza.wms.drm.module.verimatrix;

import java.util.ArrayList;
import java.util.List;

/**
 * The key server resource of a stream: resource id, key positions (and optional fixed key ids per
 * position) and how often keys rotate.
 */
public class VerimatrixResourceToStream
{
	public String streamName = null;
	public String streamId = null;
	/**
	 * Defaults are one position, a rotate interval of 0, and one chunk per key for both live and
	 * vod.
	 */
	public long positionCount = 1;
	public int keyRotateInterval = 0;
	public int liveChunksPerKey = 1;
	public int vodChunksPerKey = 1;
	public List<String> keyIds = new ArrayList<String>();
	public List<Long> positions = new ArrayList<Long>();
}
