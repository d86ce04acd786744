package com.lanteza.wms.webapp.streamfiles;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.vhosts.applications.streamfiles.StreamFileAppConfig;
import com.lanteza.wms.webapp.application.ApplicationModelBase;

import java.util.List;

/**
 * Model of one stream file of an application; a new one is created with saveNewData.
 */
public class StreamFileModel extends ApplicationModelBase
{
	protected String streamFileName;
	protected StreamFileAppConfig streamFileConfig;

	/**
	 * This leaves the file name and config null.
	 */
	public StreamFileModel()
	{
	}

	public StreamFileModel(String vhost, String appName, String appType, String streamFileName)
	{
		// The section is always "streamfile".
		super(vhost, appName, appType, "streamfile");
		this.streamFileName = streamFileName;
		// A local config lets a new stream file be saved without a REST lookup; loadRESTObjects
		// replaces it with the fetched one, which may be null.
		this.streamFileConfig = new StreamFileAppConfig(vhost, appName, streamFileName);
	}

	public String getStreamFileName()
	{
		return streamFileName;
	}

	public StreamFileAppConfig getStreamFileConfig()
	{
		return streamFileConfig;
	}

	@Override
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		List<ConfigBase> retVal = super.getAllConfigBaseObjects();
		retVal.add(streamFileConfig);
		return retVal;
	}

	@Override
	public boolean loadRESTObjects()
	{
		streamFileConfig = StreamFileAppConfig.getObjectFromREST(vhost, uiAppName, streamFileName, getClientSecurity());
		return streamFileConfig != null;
	}
}
