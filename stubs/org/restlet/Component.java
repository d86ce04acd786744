// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet;

import org.restlet.data.Status;
import org.restlet.routing.VirtualHost;
import org.restlet.util.ServerList;

/** A container of server connectors and a default virtual host that routes their calls. */
public class Component extends Restlet
{
	private final VirtualHost defaultHost;
	private final ServerList servers;

	public Component()
	{
		super(new Context());
		this.defaultHost = new VirtualHost(getContext());
		this.servers = new ServerList(getContext(), this);
	}

	public VirtualHost getDefaultHost()
	{
		return defaultHost;
	}

	public ServerList getServers()
	{
		return servers;
	}

	/** starts the connectors; a port already in use ends in java.net.BindException */
	@Override
	public synchronized void start() throws Exception
	{
		if (isStarted())
			return;
		try
		{
			defaultHost.start();
			for (Server server : servers)
				server.start();
		}
		catch (Exception e)
		{
			for (Server server : servers)
				server.stop();
			throw e;
		}
		super.start();
	}

	@Override
	public synchronized void stop() throws Exception
	{
		for (Server server : servers)
			server.stop();
		defaultHost.stop();
		super.stop();
	}

	@Override
	public void handle(Request request, Response response)
	{
		// A stopped component answers 500 here, whereas Restlet's would start on the call.
		if (!isStarted())
		{
			response.setStatus(Status.SERVER_ERROR_INTERNAL, "Component not started");
			return;
		}
		defaultHost.handle(request, response);
	}
}
