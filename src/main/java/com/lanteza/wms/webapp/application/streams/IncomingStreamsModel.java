package com.lanteza.wms.webapp.application.streams;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.vhosts.applications.instances.InstanceConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.InstancesConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.IncomingStreamConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders.StreamRecorderConfig;
import com.lanteza.wms.webapp.application.ApplicationModelBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Model of an application's incoming streams page: the incoming streams of all its instances, each
 * with its recorder when it has one, sorted by name.
 */
public class IncomingStreamsModel extends ApplicationModelBase
{
	protected InstancesConfig instancesConfig = null;
	protected List<IncomingStreamModel> streams = new ArrayList<IncomingStreamModel>();

	public IncomingStreamsModel()
	{
	}

	public IncomingStreamsModel(String vhost, String uiAppName, String appType, String section)
	{
		super(vhost, uiAppName, appType, section);
	}

	public List<IncomingStreamModel> getStreams()
	{
		return streams;
	}

	public InstancesConfig getInstancesConfig()
	{
		return instancesConfig;
	}

	@Override
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		List<ConfigBase> retVal = super.getAllConfigBaseObjects();
		retVal.add(instancesConfig);
		return retVal;
	}

	@Override
	public boolean loadRESTObjects()
	{
		// No exception is caught here; a failed lookup that returns null makes this false.
		instancesConfig = InstancesConfig.getObjectFromREST(vhost, uiAppName, getClientSecurity());
		return instancesConfig != null;
	}

	@Override
	public boolean loadUIData()
	{
		boolean retVal = super.loadUIData();
		// The list is cleared first so repeated loads don't duplicate entries; with no instances
		// it stays empty.
		streams.clear();
		if (instancesConfig == null || instancesConfig.getInstanceList() == null)
			return retVal;
		for (InstanceConfig instance : instancesConfig.getInstanceList())
		{
			if (instance.getIncomingStreams() == null)
				continue;
			for (IncomingStreamConfig stream : instance.getIncomingStreams())
			{
				StreamRecorderConfig recorder = null;
				if (instance.getRecorders() != null)
				{
					// If several recorders share the stream's name, the last one wins; a stream
					// with a null name gets no recorder.
					for (StreamRecorderConfig rec : instance.getRecorders())
						if (stream.getStreamName() != null && stream.getStreamName().equals(rec.getRecorderName()))
							recorder = rec;
				}
				// Configs are passed in so no per-stream REST calls are made; setUIData skips the
				// base loading and options of loadUIData.
				IncomingStreamModel streamModel = new IncomingStreamModel(stream, recorder);
				streamModel.setUIData();
				streams.add(streamModel);
			}
		}
		// This sorts by stream name ignoring case.
		Collections.sort(streams);
		return retVal;
	}
}
