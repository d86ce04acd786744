// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.util;

import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.Server;
import org.restlet.data.Protocol;

/** The server connectors of a component; each forwards its calls to the component. */
public class ServerList extends CopyOnWriteArrayList<Server>
{
	private static final long serialVersionUID = 1L;

	private final Context context;
	private final Restlet next;

	public ServerList(Context context, Restlet next)
	{
		this.context = context;
		this.next = next;
	}

	public Server add(Protocol protocol, int port)
	{
		Server server = new Server(context == null ? new Context() : context.createChildContext(), protocol, null, port, next);
		add(server);
		return server;
	}

	public Server add(Protocol protocol, String address, int port)
	{
		Server server = add(protocol, port);
		server.setAddress(address);
		return server;
	}
}
