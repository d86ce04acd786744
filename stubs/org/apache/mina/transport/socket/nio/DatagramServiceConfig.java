// Part of the MINA stand-in: what the UDP acceptor and connector configs share.
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.IoSessionRecycler;

public abstract class DatagramServiceConfig extends IoServiceConfig
{
	private DatagramSessionConfigImpl sessionConfig = new DatagramSessionConfigImpl();
	/**
	 * This stub only stores the recycler; MINA's acceptor keeps its sessions in it.
	 */
	private IoSessionRecycler sessionRecycler = null;

	public IoSessionConfig getSessionConfig() { return sessionConfig; }
	public IoSessionRecycler getSessionRecycler() { return sessionRecycler; }
	public void setSessionRecycler(IoSessionRecycler sessionRecycler) { this.sessionRecycler = sessionRecycler; }
}
