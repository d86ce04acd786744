// Stand-in for MINA's org.apache.mina.transport.socket.nio.SocketConnectorConfig: connect timeout (seconds) and session options of an outgoing socket.
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSessionConfig;

public class SocketConnectorConfig extends IoServiceConfig
{
	private SocketSessionConfigImpl sessionConfig = new SocketSessionConfigImpl();
	private int connectTimeout = 60;

	public IoSessionConfig getSessionConfig() { return sessionConfig; }
	public int getConnectTimeout() { return connectTimeout; }
	public void setConnectTimeout(int connectTimeout) { this.connectTimeout = connectTimeout; }
}
