/*
 * Builds a container's manifest file name by placing its key between a fixed prefix and suffix;
 * DvrManifestContainerParser uses it to locate each file.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.JSON;

public class DvrManifestUtils
{
	private final static Class<DvrManifestUtils>	loggerClass				= DvrManifestUtils.class;
	public static final String						MAIN_MANIFEST_FILENAME	= "manifest.txt"; //$NON-NLS-1$

	public static String createContainerManifestName(String containerKey)
	{
		return (JSON.replace("", 33*59)) + containerKey + (JSON.replace("", 1252 / 189)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
