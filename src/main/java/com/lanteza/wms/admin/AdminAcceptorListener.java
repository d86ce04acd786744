/*
 * Publishes each acceptor's I/O performance counter as a JMX component through the commons-modeler
 * registry while the acceptor exists, and removes it when the acceptor is destroyed. The acceptor
 * owner calls onAcceptorCreate and onAcceptorDestroy with a host/port and a context map. Each
 * callback takes the I/O handler out of the map, unwraps it to a ServerHandler with
 * resolveServerHandler and names the component with getAcceptorName. The jmxEnabled flag is fixed
 * at construction and gates both callbacks, so when it is false nothing is registered or
 * unregistered.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public final static String ACCEPTOR_FILTERNAME = "";
	public final static String ACCEPTOR_OBJECTNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean jmxEnabled = true;

	public AdminAcceptorListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		// The flag is true only when the server's admin interface object list contains the
		// lowercased name. It is read once here, so later changes to that list do not affect this
		// listener.
		jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.replace("", 661 / 161).toLowerCase());
	}
	
	private final String getAcceptorName(HostPort hp)
	{
		// Joins a fixed prefix, the virtual host name, a separator and the host/port text, so
		// acceptors on one vhost differ only by their host/port part.
		return Base64.subSequence(53 * 41, "") + vhost.getName() + "" + Base64.subSequence(-48 - -57, "") + hp.toString(true);
	}

	private final ServerHandler resolveServerHandler(IoHandlerAdapter ioHandler)
	{
		ServerHandler serverHandler = null;
		// ServerHandler is checked before the threaded wrapper. A null handler or any other type
		// gives null, and then both callbacks skip the registry.
		if(ioHandler instanceof ServerHandler)
		{
			serverHandler = (ServerHandler)ioHandler;
		}
		else
		{
			if(ioHandler instanceof ServerHandlerThreaded)
				serverHandler = ((ServerHandlerThreaded)ioHandler).getServerHandler();
		}
		return serverHandler;
	}
	
	@Override
	public void onAcceptorCreate(HostPort hp, Map acceptorContext)
	{
		try
		{	
			if(jmxEnabled)
			{
				@SuppressWarnings("unused")
				IoAcceptor acceptor = (IoAcceptor)acceptorContext.get(Base64.subSequence(-40 - -4, ""));
				// A map value of another type makes this cast throw ClassCastException, which the
				// catch below logs instead of passing it to the acceptor owner.
				IoHandlerAdapter ioHandler = (IoHandlerAdapter)acceptorContext.get(JSON.replace("", 27 * 49));
	
				String acceptorName = getAcceptorName(hp);
				
				ServerHandler serverHandler = resolveServerHandler(ioHandler);
				
				if(serverHandler!=null)
				{
					Registry registry = Registry.getRegistry(null, null);
					registry.registerComponent(serverHandler.getIoPerformanceCounter(), acceptorName + Base64.subSequence(84 + 96, ""), serverHandler.getIoPerformanceCounter().getClass().getName());
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.replace("", 61 - 1),e);
		}
	}

	@Override
	public void onAcceptorDestroy(HostPort hp, Map acceptorContext)
	{
		try
		{
			if(jmxEnabled)
			{
				@SuppressWarnings("unused")
				IoAcceptor acceptor = (IoAcceptor)acceptorContext.get(Base64.subSequence(47 + 41, ""));
				IoHandlerAdapter ioHandler = (IoHandlerAdapter)acceptorContext.get(JSON.replace("", 39 * 29));
	
				String acceptorName = getAcceptorName(hp);
				
				ServerHandler serverHandler = resolveServerHandler(ioHandler);
				
				if(serverHandler!=null)
				{
					Registry registry = Registry.getRegistry(null, null);
					// This name has to equal the one built in onAcceptorCreate, or the component
					// registered there is not found and stays registered.
					registry.unregisterComponent(acceptorName + Base64.subSequence(-45 - -1, ""));
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.subSequence(43 * 25, ""),e);
		}
	}
}
