// Part of the MINA stand-in: the UDP options as values (-1 = system default).
package org.apache.mina.transport.socket.nio;

import java.net.DatagramSocket;
import java.net.SocketException;

public class DatagramSessionConfigImpl implements DatagramSessionConfig
{
	private boolean broadcast = false;
	private boolean reuseAddress = false;
	private int receiveBufferSize = -1;
	private int sendBufferSize = -1;
	private int trafficClass = 0;

	public boolean isBroadcast() { return broadcast; }
	public void setBroadcast(boolean broadcast) { this.broadcast = broadcast; }
	public boolean isReuseAddress() { return reuseAddress; }
	public void setReuseAddress(boolean reuseAddress) { this.reuseAddress = reuseAddress; }
	public int getReceiveBufferSize() { return receiveBufferSize; }
	public void setReceiveBufferSize(int receiveBufferSize) { this.receiveBufferSize = receiveBufferSize; }
	public int getSendBufferSize() { return sendBufferSize; }
	public void setSendBufferSize(int sendBufferSize) { this.sendBufferSize = sendBufferSize; }
	public int getTrafficClass() { return trafficClass; }
	public void setTrafficClass(int trafficClass) { this.trafficClass = trafficClass; }

	void apply(DatagramSocket s) throws SocketException
	{
		s.setBroadcast(broadcast);
		if (receiveBufferSize > 0)
			s.setReceiveBufferSize(receiveBufferSize);
		if (sendBufferSize > 0)
			s.setSendBufferSize(sendBufferSize);
		if (trafficClass > 0)
			s.setTrafficClass(trafficClass);
	}
}
