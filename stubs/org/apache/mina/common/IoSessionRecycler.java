// Stand-in for MINA's org.apache.mina.common.IoSessionRecycler: keeps connectionless (UDP) sessions by remote address.
package org.apache.mina.common;

import java.net.SocketAddress;

public interface IoSessionRecycler
{
	public void put(IoSession session);

	public IoSession recycle(SocketAddress localAddress, SocketAddress remoteAddress);

	public void remove(IoSession session);
}
