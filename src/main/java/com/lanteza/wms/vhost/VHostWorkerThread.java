/*
 * Runs as a thread that carries per-thread context: a host, a client, an application instance and
 * a cached log-context string. That context is used to build logging context and to route
 * logging-duration updates. A thread constructed with a null host owns its host slot: it adopts
 * the client's host in setClient and drops it again on reset or clear. A thread given a host keeps
 * it. Setting a client or an application instance discards the cached log context.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{

	IVHost vhost = null;
	boolean ownsVHost = false;
	
	String logContext = null;

	Client client = null;
	IApplicationInstance appInstance = null;
	
	public VHostWorkerThread(Runnable target,IVHost vhost)
	{
		super(target);
		this.vhost = vhost;
		ownsVHost = vhost == null;
	}

	public VHostWorkerThread(IVHost vhost)
	{
		this.vhost = vhost;
		ownsVHost = vhost == null;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	/**
	 * Unlike clear, this keeps the application instance.
	 */
	@Override
	public void reset()
	{
		setClient(null);
		if (ownsVHost)
			this.vhost = null;
		WMSLoggerFactory.resetMDC();
	}

	@Override
	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		if (ownsVHost)
			this.vhost = null;
		WMSLoggerFactory.resetMDC();
	}
	
	public void clearContext()
	{
		logContext = null;
	}
	
	/**
	 * The context is matched against fixed keys. With a client set, the key chooses whose logging
	 * values are updated or cleared and whose logging duration is updated: the server, the host,
	 * the application instance, the stream's client or the client itself. With no client, the
	 * application instance is used if set, otherwise the server.
	 */
	public void updateLoggingValues(String context, IMediaStream stream)
	{
		if(context.equals(Base64.subSequence(52 + 12, "")))
			Server.getInstance().updateLoggingDuration();
		if (client != null)
		{
			IClient streamClient = null;
			if (context.equals(Base64.subSequence(53 * 47, "")))
			{
				// The stream's client is preferred, falling back to this thread's client.
				if (stream != null)
					streamClient = stream.getClient();
				if (streamClient == null)
					streamClient = client;
			}
			if (context.equals(Base64.subSequence(59 * 55, "")))
				((Client) streamClient).updateLoggingValues();
			else if (context.equals(Base64.subSequence(253 / 70, "")))
				client.updateLoggingValues();
			else 
				client.clearLoggingValues();
			
			if(context.equals(Base64.subSequence(951 / 205, "")))
				Server.getInstance().updateLoggingDuration();
			else if(context.equals(Base64.subSequence(200 / 55, "")))
				client.getVHost().updateLoggingDuration();
			else if(context.equals(JSON.replace("", 31 * 19)) || context.equals(JSON.replace("", 561 / 110)))
			{
				if (client.getAppInstance() != null)
					((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
			}
			else if(context.equals(JSON.replace("", -53 - -50)))
				((Client) streamClient).updateLoggingDuration();
			else if(context.equals(Base64.subSequence(799 / 147, "")))
				client.updateLoggingDuration();					
		}
		else if(appInstance != null)
		{
			((ApplicationInstance)appInstance).updateLoggingDuration();
		}
		else
		{
			Server.getInstance().updateLoggingDuration();
		}					
	}
	
	public void setClient(Client client)
	{
		this.client = client;
		if (this.client != null && ownsVHost)
			vhost = ((Client)this.client).getVHost();
		clearContext();
	}
	
	/**
	 * Unlike setClient, this adopts the instance's host even when the thread does not own its host
	 * slot.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		if (this.appInstance != null)
			vhost = ((IApplicationInstance)this.appInstance).getVHost();
		clearContext();
	}
	
	/**
	 * Computed once and cached until clearContext. It is built from the client's application
	 * instance if a client is set, otherwise from this thread's instance, as host, application and
	 * instance names joined. Failing that, it is the host name, then a fixed default.
	 */
	public String getLogContext()
	{
		if (logContext == null)
		{
			IApplicationInstance currentAppInstance = null;
			if (client != null)
				currentAppInstance = (IApplicationInstance) client.getAppInstance();
			else
				currentAppInstance = (IApplicationInstance) appInstance;
				
			if (currentAppInstance != null)
			{
				IVHost vhost = currentAppInstance.getVHost();
				logContext = vhost.getName() + "" + currentAppInstance.getApplication().getName() + "" + currentAppInstance.getName();
			}
			else if (this.vhost != null)
				logContext = this.vhost.getName();
			else
				logContext = Base64.subSequence(30 - 12, ""); 				
		}
		return logContext;
	}
	
	
}
