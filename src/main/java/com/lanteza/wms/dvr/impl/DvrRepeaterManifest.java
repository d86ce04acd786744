package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/** The manifest of a repeater (edge) store: filled from the entries its origin sends, it hides no live entries of its own. */
public class DvrRepeaterManifest extends DvrManifestBase
{
	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		super(store == null ? null : store.getContextStr());
		// Set before initialize() runs, so initialization already sees it.
		supportsPlaylistShorter = false;
		initialize();
	}
}
