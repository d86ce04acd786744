package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

/** The manifest of a recording store, and the manifest a recording is read back into from its files or from a repeater origin. */
public class DvrInternalManifest extends DvrManifestBase
{
	public DvrInternalManifest()
	{
		super();
	}

	/**
	 * The recording store passes its own context string here when it creates its manifest.
	 */
	public DvrInternalManifest(String contextStr)
	{
		super(contextStr);
	}
}
