package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/** The manifest of a recording store, and the manifest a recording is read back into from its files or from a repeater origin. */
public class DvrInternalManifest extends DvrManifestBase
{
	public DvrInternalManifest()
	{
		super();
	}

	public DvrInternalManifest(IDvrStreamStore store)
	{
		super(store);
	}
}
