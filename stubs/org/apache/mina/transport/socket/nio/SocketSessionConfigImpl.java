// Stand-in for MINA's org.apache.mina.transport.socket.nio.SocketSessionConfigImpl: the TCP options as values (-1 = system default).
package org.apache.mina.transport.socket.nio;

import java.net.Socket;
import java.net.SocketException;

public class SocketSessionConfigImpl implements SocketSessionConfig, Cloneable
{
	private boolean reuseAddress = true;
	private int receiveBufferSize = -1;
	private int sendBufferSize = -1;
	private int readBufferSize = 2048;
	private int trafficClass = 0;
	private boolean keepAlive = false;
	private boolean oobInline = false;
	private int soLinger = -1;
	private boolean tcpNoDelay = true;

	public boolean isReuseAddress() { return reuseAddress; }
	public void setReuseAddress(boolean reuseAddress) { this.reuseAddress = reuseAddress; }
	public int getReceiveBufferSize() { return receiveBufferSize; }
	public void setReceiveBufferSize(int receiveBufferSize) { this.receiveBufferSize = receiveBufferSize; }
	public int getSendBufferSize() { return sendBufferSize; }
	public void setSendBufferSize(int sendBufferSize) { this.sendBufferSize = sendBufferSize; }
	public int getReadBufferSize() { return readBufferSize; }
	public void setReadBufferSize(int readBufferSize) { this.readBufferSize = readBufferSize; }
	public int getTrafficClass() { return trafficClass; }
	public void setTrafficClass(int trafficClass) { this.trafficClass = trafficClass; }
	public boolean isKeepAlive() { return keepAlive; }
	public void setKeepAlive(boolean keepAlive) { this.keepAlive = keepAlive; }
	public boolean isOobInline() { return oobInline; }
	public void setOobInline(boolean oobInline) { this.oobInline = oobInline; }
	public int getSoLinger() { return soLinger; }
	public void setSoLinger(int soLinger) { this.soLinger = soLinger; }
	public boolean isTcpNoDelay() { return tcpNoDelay; }
	public void setTcpNoDelay(boolean tcpNoDelay) { this.tcpNoDelay = tcpNoDelay; }

	public SocketSessionConfigImpl copy()
	{
		try
		{
			return (SocketSessionConfigImpl)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

	// sets the options on a connected socket
	void apply(Socket s) throws SocketException
	{
		if (receiveBufferSize > 0)
			s.setReceiveBufferSize(receiveBufferSize);
		if (sendBufferSize > 0)
			s.setSendBufferSize(sendBufferSize);
		if (trafficClass > 0)
			s.setTrafficClass(trafficClass);
		s.setKeepAlive(keepAlive);
		s.setOOBInline(oobInline);
		if (soLinger >= 0)
			s.setSoLinger(true, soLinger);
		s.setTcpNoDelay(tcpNoDelay);
	}
}
