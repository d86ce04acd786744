// Stand-in for MINA's org.apache.mina.common.IoAcceptor: binds addresses and accepts sessions on them.
package org.apache.mina.common;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Set;

public interface IoAcceptor
{
	public void bind(SocketAddress address, IoHandler handler) throws IOException;

	public void bind(SocketAddress address, IoHandler handler, IoServiceConfig config) throws IOException;

	public void unbind(SocketAddress address);

	public void unbindAll();

	public Set<SocketAddress> getManagedServiceAddresses();

	public boolean isManaged(SocketAddress address);

	public Set<IoSession> getManagedSessions(SocketAddress address);
}
