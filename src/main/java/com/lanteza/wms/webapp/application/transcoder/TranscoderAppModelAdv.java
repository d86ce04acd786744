package com.lanteza.wms.webapp.application.transcoder;

import com.lanteza.wms.webapp.application.ApplicationModelBaseAdv;

/**
 * Model of the advanced settings of an application's transcoder page (the section picks the config).
 */
public class TranscoderAppModelAdv extends ApplicationModelBaseAdv
{
	/**
	 * This leaves vhost, names and sections unset; the other constructor passes all five to the
	 * base.
	 */
	public TranscoderAppModelAdv()
	{
	}

	public TranscoderAppModelAdv(String vhost, String appName, String appType, String section, String advSection)
	{
		super(vhost, appName, appType, section, advSection);
	}
}
