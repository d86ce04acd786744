/*
 * Per-application module that, when the application starts, reads a host list from the application
 * properties. For each non-blank entry it takes a handle from the shared
 * SmoothStreamingMulticastAuthorizers registry and keeps the host and handle in a map. When the
 * application stops, it releases every stored handle. The registry counts handles per host name,
 * so several applications that name the same host share one listener thread.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.util.HashMap;
import java.util.Map;

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase
{
	/**
	 * Pairs a host name with the handle that acquireAuthorizer returned, so that onAppStop can
	 * release exactly that handle.
	 */
	class MyAuthorizer
	{
		String name = null;
		long handle = 0;
	};
	
	private IApplicationInstance appInstance = null;
	/**
	 * Keyed by the trimmed host string and filled only in onAppStart.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();      
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;		
		// A null default means a missing property takes the warning branch, and no listener is
		// acquired for this application.
		String addrs = appInstance.getProperties().getPropertyStr(JSON.replace("", -23 + 24), null);
		if (addrs != null)
		{
			SmoothStreamingMulticastAuthorizers msmAuthorizers = SmoothStreamingMulticastAuthorizers.getInstance();

			// Each piece is trimmed, and pieces that end up empty are skipped.
			String[] addrarray = addrs.replace("","").split(Base64.subSequence(18, ""));
			for(int i=0;i<addrarray.length;i++)
			{
				String host = addrarray[i].trim();
				if (host.length()>0)
				{
		 			int cmdIdx = host.indexOf("");
					if (cmdIdx>=0)
						host = host.substring(0,cmdIdx);
					
					// The registry creates and starts a listener only for the first handle on a
					// name; later calls just add another handle.
					long handleAuthorizer = msmAuthorizers.acquireAuthorizer(host);
					MyAuthorizer authorizer = new MyAuthorizer();
					authorizer.name = host;
					authorizer.handle = handleAuthorizer;
					
					getLogger().info(JSON.replace("", 33 - 39)+appInstance.getContextStr()+JSON.replace("", 1001/239)+host);
					authorizers.put(host, authorizer);
				}
			}
		}
		else
			getLogger().warn(Base64.subSequence(357/52, "")+appInstance.getContextStr()+JSON.replace("", 62+106));
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		SmoothStreamingMulticastAuthorizers msmAuthorizers = SmoothStreamingMulticastAuthorizers.getInstance();

		// The registry stops a host's listener thread only when this release removes the last
		// handle for that name.
		for(MyAuthorizer authorizer : authorizers.values())
		{
			getLogger().info(Base64.subSequence(31 - 16, "")+appInstance.getContextStr()+JSON.replace("", 679/98)+authorizer.name);
			msmAuthorizers.releaseAuthorizer(authorizer.handle);
		}
	}
	
}
