// Stand-in for MINA's org.apache.mina.transport.socket.nio.SocketSessionConfig: TCP socket options (and the read buffer size the server adds).
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoSessionConfig;

public interface SocketSessionConfig extends IoSessionConfig
{
	public boolean isReuseAddress();
	public void setReuseAddress(boolean reuseAddress);
	public int getReceiveBufferSize();
	public void setReceiveBufferSize(int receiveBufferSize);
	public int getSendBufferSize();
	public void setSendBufferSize(int sendBufferSize);
	public int getReadBufferSize();
	public void setReadBufferSize(int readBufferSize);
	public int getTrafficClass();
	public void setTrafficClass(int trafficClass);
	public boolean isKeepAlive();
	public void setKeepAlive(boolean keepAlive);
	public boolean isOobInline();
	public void setOobInline(boolean oobInline);
	public int getSoLinger();
	public void setSoLinger(int soLinger);
	public boolean isTcpNoDelay();
	public void setTcpNoDelay(boolean tcpNoDelay);
}
