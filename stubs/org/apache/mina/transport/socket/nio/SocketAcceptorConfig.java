// Stand-in for MINA's org.apache.mina.transport.socket.nio.SocketAcceptorConfig: backlog, address reuse and the session options of a listening socket.
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSessionConfig;

public class SocketAcceptorConfig extends IoServiceConfig
{
	private SocketSessionConfigImpl sessionConfig = new SocketSessionConfigImpl();
	private boolean reuseAddress = true;
	private int backlog = 50;
	private boolean disconnectOnUnbind = true;

	public IoSessionConfig getSessionConfig() { return sessionConfig; }
	public boolean isReuseAddress() { return reuseAddress; }
	public void setReuseAddress(boolean reuseAddress) { this.reuseAddress = reuseAddress; }
	public int getBacklog() { return backlog; }
	public void setBacklog(int backlog) { this.backlog = backlog; }
	public boolean isDisconnectOnUnbind() { return disconnectOnUnbind; }
	public void setDisconnectOnUnbind(boolean disconnectOnUnbind) { this.disconnectOnUnbind = disconnectOnUnbind; }
}
