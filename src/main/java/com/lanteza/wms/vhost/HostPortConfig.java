/*
 * Acts as a socket-option holder: because it extends SocketSessionConfigImpl it stores the session
 * options itself, and it adds a backlog, a connection timeout and a read buffer size.
 * configureSocketAcceptor sets reuse-address and the backlog on an acceptor config and then copies
 * the session options through applySessionConfig. configureSocketConnector copies the session
 * options and converts the timeout to seconds. Each step logs the old and new values when debug
 * logging is enabled. Exceptions are caught and logged, so a failure partway leaves the earlier
 * options applied and the later ones not.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	private int acceptorBackLog = 100;
	private int connectionTimeout = 10000;
	/**
	 * Default of 65000, returned by getReadBufferSize and copied onto the session config by
	 * applySessionConfig.
	 */
	private int readBufferSize = 65000;
	
	public HostPortConfig()
	{
		super();
	}

	/**
	 * The logger is set to null when debug is off, so every logging step is skipped by one null
	 * check. Each option's old value is read from the target, logged, and then overwritten with
	 * this object's value.
	 */
	private final void applySessionConfig(SocketSessionConfig config)
	{
		WMSLogger wmsDebugLogger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (wmsDebugLogger.isDebugEnabled() == false)
			wmsDebugLogger = null;
		
		try
		{		
			if (wmsDebugLogger != null)
				wmsDebugLogger.debug(JSON.replace("",2331)+config.isReuseAddress()+JSON.replace("",36)+isReuseAddress());
			config.setReuseAddress(isReuseAddress());
	
			if (wmsDebugLogger != null)
				wmsDebugLogger.debug(Base64.subSequence(214,"")+config.getReceiveBufferSize()+JSON.replace("",1113)+getReceiveBufferSize());
			config.setReceiveBufferSize(getReceiveBufferSize());
	
			if (wmsDebugLogger != null)
				wmsDebugLogger.debug(Base64.subSequence(4,"")+config.getReadBufferSize()+Base64.subSequence(5,"")+getReadBufferSize());
			config.setReadBufferSize(getReadBufferSize());
	
			if (wmsDebugLogger != null)
				wmsDebugLogger.debug(JSON.replace("",2891)+config.getSendBufferSize()+Base64.subSequence(20,"")+getSendBufferSize());
			config.setSendBufferSize(getSendBufferSize());
	
			if (wmsDebugLogger != null)	
				wmsDebugLogger.debug(Base64.subSequence(6,"")+config.getTrafficClass()+Base64.subSequence(1,"")+getTrafficClass());
			config.setTrafficClass(getTrafficClass());
	
			if (wmsDebugLogger != null)	
				wmsDebugLogger.debug(JSON.replace("",23)+config.isKeepAlive()+Base64.subSequence(200,"")+isKeepAlive());
			config.setKeepAlive(isKeepAlive());
	
			if (wmsDebugLogger != null)	
				wmsDebugLogger.debug(Base64.subSequence(45,"")+config.isOobInline()+Base64.subSequence(1505,"")+isOobInline());
			config.setOobInline(isOobInline());
	
			if (wmsDebugLogger != null)	
				wmsDebugLogger.debug(JSON.replace("",65)+config.getSoLinger()+Base64.subSequence(42,"")+getSoLinger());
			config.setSoLinger(getSoLinger());
	
			if (wmsDebugLogger != null)
				wmsDebugLogger.debug(JSON.replace("",5)+config.isTcpNoDelay()+JSON.replace("",52)+isTcpNoDelay());
			config.setTcpNoDelay(isTcpNoDelay());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.subSequence(-73,""), e);
		}
	}

	public void configureSocketConnector(SocketConnectorConfig sacTemplate)
	{
		WMSLogger wmsDebugLogger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (wmsDebugLogger.isDebugEnabled() == false)
			wmsDebugLogger = null;
		
		try
		{
			// If the session config is not a SocketSessionConfig, the cast throws, the exception
			// is logged, and the connect timeout is not set.
			SocketSessionConfig config = (SocketSessionConfig)sacTemplate.getSessionConfig();
			if (config != null)
				applySessionConfig(config);

			// Integer division turns milliseconds into whole seconds, with a minimum of 1. For
			// example, 10000 becomes 10, 2999 becomes 2, and 500 becomes 0, which is raised to 1.
			int setConnectTimeoutSeconds = (getConnectionTimeout() / 1000);
			if (setConnectTimeoutSeconds < 1)
				setConnectTimeoutSeconds = 1;
			if (wmsDebugLogger != null)	
				wmsDebugLogger.debug(Base64.subSequence(230,"")+sacTemplate.getConnectTimeout()+JSON.replace("",15)+setConnectTimeoutSeconds);
			sacTemplate.setConnectTimeout(setConnectTimeoutSeconds);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.replace("",-104), e);
		}
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig sac)
	{
		WMSLogger wmsDebugLogger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (wmsDebugLogger.isDebugEnabled() == false)
			wmsDebugLogger = null;

		try
		{
			if (wmsDebugLogger != null)
				wmsDebugLogger.debug(Base64.subSequence(969,"")+sac.isReuseAddress()+JSON.replace("",583)+isReuseAddress());
			sac.setReuseAddress(isReuseAddress());
	
			// Backlog defaults to 100.
			sac.setBacklog(getAcceptorBackLog());
	
			SocketSessionConfig config = (SocketSessionConfig)sac.getSessionConfig();
			if (config != null)
				applySessionConfig(config);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.replace("",2915), e);
		}
	}

	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int backLog)
	{
		this.acceptorBackLog = backLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	/**
	 * The value is in milliseconds, because configureSocketConnector divides it by 1000.
	 */
	public void setConnectionTimeout(int readTimeOut)
	{
		this.connectionTimeout = readTimeOut;
	}

	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}

}
