// Stand-in for MINA's org.apache.mina.transport.socket.nio.DatagramAcceptorConfig.
package org.apache.mina.transport.socket.nio;

public class DatagramAcceptorConfig extends DatagramServiceConfig
{
	private boolean disconnectOnUnbind = true;

	public boolean isDisconnectOnUnbind() { return disconnectOnUnbind; }
	public void setDisconnectOnUnbind(boolean disconnectOnUnbind) { this.disconnectOnUnbind = disconnectOnUnbind; }
}
