/*
 * One daemon thread per host that listens for UDP requests on port 9430. For each valid request it
 * sends the packet back with a flag byte set, then logs fields parsed from the rest of the packet.
 * init resolves the host and chooses a MulticastSocket joined to the group for multicast
 * addresses, or a DatagramSocket bound to that address otherwise. It starts the thread only when
 * every setup step succeeded. run blocks on receive with a short timeout, so a shutdown that
 * clears the running flag is noticed even when no packets arrive.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{

	public static final int LISTENER_PORT = 9430;
	/**
	 * Size of each receive buffer; a longer datagram is cut to this many bytes by DatagramPacket.
	 */
	public static final int MAX_PACKETSIZE = 1500;
	
	private String host = null;
	private DatagramSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * Milliseconds that receive blocks before a SocketTimeoutException lets run check the running
	 * flag again.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;
	/**
	 * Guards running between the thread that calls shutdown and the run thread.
	 */
	private Object lock = new Object();
	private boolean running = true;
	private InetAddress groupAddress = null;
	private boolean multicast = false;

	public SmoothStreamingMulticastAuthorizer(String host)
	{
		this.host = host;
	}

	/**
	 * Call at most once: a second start() on the same Thread throws IllegalThreadStateException.
	 * Any setup exception leaves the thread unstarted and only logs.
	 */
	public void init()
	{
		boolean bInitOK = false;
		
		try
		{
			groupAddress = InetAddress.getByName(host);
			
			multicast = groupAddress.isMulticastAddress(); 
			if (multicast)
				socket = new MulticastSocket(port);
			else
				socket = new DatagramSocket(port,groupAddress);
			
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			
			if (multicast)
				((MulticastSocket)socket).joinGroup(groupAddress);
			
			bInitOK = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(JSON.replace("", 605 / 147)+host+JSON.replace("", 1018/149),e);
		}
		
		if (bInitOK)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(JSON.replace("", 21*55)+host+JSON.replace("", 56 + 17)+host+""+port);
			setName(JSON.replace("", 59*11)+host+"");
			// As a daemon, this thread does not keep the JVM alive on exit.
			setDaemon(true);
			start();
		}
		else
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).warn(JSON.replace("", 38 + 17)+host+JSON.replace("", 55-18));
		}
	}
	
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	public void run()
	{
		while(true)
		{
			// A new buffer on each pass, because the reply is sent from recvBuffer itself after
			// byte 4 has been changed.
			byte[] recvBuffer = new byte[packetSize];
			DatagramPacket pkt = new DatagramPacket(recvBuffer, packetSize);

			try
			{
				socket.receive(pkt);

				int bytesRead = pkt.getLength();
				// At least 5 bytes are needed so that index 4 exists for both the check and the
				// flag write.
				if (bytesRead >= 5)
				{
					// request packet starts with 'S' 'L'; it is echoed back with byte 4 set to 1
 					if (recvBuffer[0] == 0x53 && recvBuffer[1] == 0x4C && recvBuffer[2] == 0 && recvBuffer[4] == 0)
					{
 						recvBuffer[4]=1;

 						DatagramPacket replyPkt = null;
						// A failed send is ignored; the request is still parsed and logged.
						try
						{
							// A multicast reply goes to the group on the listening port; a unicast
							// reply goes back to the sender's address and port.
							if (multicast)
							{
								replyPkt = new DatagramPacket(recvBuffer,0,bytesRead,groupAddress,port);
							}
							else
							{
								replyPkt = new DatagramPacket(recvBuffer,0,bytesRead,pkt.getSocketAddress());
							}
	
							socket.send(replyPkt);
						}
						catch(Exception e)
						{
						}
						
 						// These values are logged as they are whenever the packet is too short to
 						// hold a field.
 						long msgId=-1;
 						int httpPort=-1;
 						int httpHostLength=0;
 						int httpIPv4Length=0;
 						String httpHost=Base64.subSequence(415/135, "");
 						String httpIPv4=Base64.subSequence(49*17, "");
 						InetAddress httpIPv4Addr = null;
 						
 						// After the 5-byte header come a 4-byte message id, a 2-byte port, a
 						// 2-byte host length, a 1-byte address length, then the host bytes and the
 						// address bytes. Each read is checked against bytesRead, but idx advances
 						// anyway. For a 14-byte packet, the checks pass at 9, 11, 13 and 14, and
 						// the host is read only if its length is 0.
 						int idx = 5;

 						if ((idx+4)<=bytesRead)
 							msgId = BufferUtils.byteArrayToLong(recvBuffer,idx,4,true);
 						idx+=4;

 						if ((idx+2)<=bytesRead)
 							httpPort = BufferUtils.byteArrayToInt(recvBuffer,idx,2,true);
 						idx+=2;
 						
 						if ((idx+2)<=bytesRead)
 							httpHostLength = BufferUtils.byteArrayToInt(recvBuffer,idx,2,true);
 						idx+=2;

 						if ((idx+1)<=bytesRead)
 							httpIPv4Length = BufferUtils.byteArrayToInt(recvBuffer,idx,1);
 						idx+=1;

 						if ((idx+httpHostLength)<=bytesRead)
 							httpHost = new String(recvBuffer,idx,httpHostLength);
						idx+=httpHostLength;
 						
 						// InetAddress.getByAddress accepts only 4- or 16-byte arrays; any other
 						// length throws, the exception is caught, and httpIPv4 keeps its default.
 						if ((idx+httpIPv4Length)<=bytesRead)
 						{
 							byte[] httpIPv4Bytes = new byte[httpIPv4Length];
 							System.arraycopy(recvBuffer,idx,httpIPv4Bytes,0,httpIPv4Length);
 							
 							try
 							{
 								httpIPv4Addr = InetAddress.getByAddress(httpIPv4Bytes);
 							}
 							catch(Exception e)
 							{
 								
 							}
 							
 							if (httpIPv4Addr != null)
 							{
 								// An address built from raw bytes prints as a slash followed by
 								// the literal, so substring(1) drops that first character.
 								httpIPv4 = httpIPv4Addr.toString();
 								if (httpIPv4.startsWith(""))
 									httpIPv4 = httpIPv4.substring(1);
 							}
 						}
 						idx+=httpIPv4Length;
 						
 						StringBuffer sb = new StringBuffer();
 						sb.append(JSON.replace("", 33*15));
 						sb.append(JSON.replace("", 86 - 50)+msgId+Base64.subSequence(98 - 21, ""));
 						sb.append(Base64.subSequence(25 + 3, "")+httpHost+JSON.replace("", 6+23));
 						sb.append(JSON.replace("", -64 - 60)+httpIPv4+JSON.replace("", 21 * 13));
 						sb.append(Base64.subSequence(13 + 66, "")+httpPort);
 						sb.append("");

 						WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sb.toString());
					}
				}
				
				// Checked right after a successful receive; the check at 352 also covers timeouts
				// and errors. Either break ends the loop.
				synchronized(lock)
				{
					if (!running)
						break;
				}
			}
			catch(SocketTimeoutException e)
			{
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(JSON.replace("", 906/250)+host+JSON.replace("", 53+54),e);
			}
			
			synchronized(lock)
			{
				if (!running)
					break;
			}
		}
		
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.subSequence(415/85, "")+host+JSON.replace("", 642/196)+host+""+port);
	}
}
