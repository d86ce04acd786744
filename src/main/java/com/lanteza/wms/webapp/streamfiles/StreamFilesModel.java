package com.lanteza.wms.webapp.streamfiles;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.vhosts.applications.streamfiles.StreamFilesAppConfig;
import com.lanteza.wms.webapp.application.ApplicationModelBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Model of the stream files (.stream) of an application: their file names, with the .stream suffix
 * (the REST list gives them without it).
 */
public class StreamFilesModel extends ApplicationModelBase
{
	protected StreamFilesAppConfig streamFilesConfig = null;
	protected List<String> streamFiles = new ArrayList<String>();

	public StreamFilesModel()
	{
	}

	public StreamFilesModel(String vhost, String appName)
	{
		// The app type is empty and the section is always "streamfiles".
		super(vhost, appName, "", "streamfiles");
	}

	public List<String> getStreamFiles()
	{
		return streamFiles;
	}

	@Override
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		List<ConfigBase> retVal = super.getAllConfigBaseObjects();
		retVal.add(streamFilesConfig);
		return retVal;
	}

	@Override
	public boolean loadRESTObjects()
	{
		streamFilesConfig = StreamFilesAppConfig.getObjectFromREST(vhost, uiAppName, getClientSecurity());
		return streamFilesConfig != null;
	}

	@Override
	public boolean loadUIData()
	{
		boolean retVal = super.loadUIData();
		// The list is cleared first so reloading doesn't duplicate names; it stays empty when the
		// config or its file list is missing.
		streamFiles.clear();
		if (streamFilesConfig != null && streamFilesConfig.getStreamFiles() != null)
		{
			for (ShortObject file : streamFilesConfig.getStreamFiles())
				streamFiles.add(file.getId() + ".stream");
		}
		return retVal;
	}
}
