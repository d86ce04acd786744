// Stand-in for MINA's org.apache.mina.transport.socket.nio.DatagramSessionConfig: UDP socket options.
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoSessionConfig;

public interface DatagramSessionConfig extends IoSessionConfig
{
	public boolean isBroadcast();
	public void setBroadcast(boolean broadcast);
	public boolean isReuseAddress();
	public void setReuseAddress(boolean reuseAddress);
	public int getReceiveBufferSize();
	public void setReceiveBufferSize(int receiveBufferSize);
	public int getSendBufferSize();
	public void setSendBufferSize(int sendBufferSize);
	public int getTrafficClass();
	public void setTrafficClass(int trafficClass);
}
