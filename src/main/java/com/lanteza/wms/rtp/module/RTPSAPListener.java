/*
 * Listens on a multicast group on its own thread for session announcement datagrams. Each packet's
 * header, optional zlib-compressed body and MIME-typed payload are decoded into an RTPSAPEvent and
 * handed to the registered IRTPSAPEvent callback. run opens and joins the socket once, using the
 * configured fields, so settings must be made before start. It then loops on receive until it sees
 * quitRequested. The two flags are shared with other threads under the object's lock, and the
 * short socket timeout is what lets the loop notice a quit.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;

public class RTPSAPListener extends Thread
{
	/**
	 * running turns false just before the socket is closed, so a caller polling isRunning can see
	 * false while closeSocket is still working.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	
	private int port = 9875;
	private String address = JSON.replace("", 865/156);
	/**
	 * Receive timeout in milliseconds; with 100, a quit is noticed within about 100 ms even when
	 * no packets arrive, because each timeout just returns to the flag check.
	 */
	private int timeout = 100;
	/**
	 * Used both as the socket receive buffer size and as the length of the datagram array
	 * allocated in run.
	 */
	private int receiveBufferSize = 65000;
	private boolean reuseAddress = false;
	private IRTPSAPEvent listener = null;
		
	public RTPSAPListener()
	{	
	}

	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Only sets the flag; the thread stops at its next loop pass, after the current receive
	 * returns or times out.
	 */
	public synchronized void quit()
	{
		quitRequested = true;
	}

	/**
	 * Any failure to create, configure or join is logged, and null is returned instead of
	 * throwing.
	 */
	private final MulticastSocket openSocket()
	{
		MulticastSocket mcSocket = null;
		try
		{
			mcSocket = new MulticastSocket(port);
			mcSocket.setSoTimeout(timeout);
			mcSocket.setReceiveBufferSize(receiveBufferSize);
			mcSocket.setReuseAddress(reuseAddress);
			
			mcSocket.joinGroup(InetAddress.getByName(address));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.subSequence(1744/254, ""), e);
			mcSocket = null;
		}

		return mcSocket;
	}
	
	private final void closeSocket(MulticastSocket socket)
	{
		try
		{
			if (socket != null)
			{
				// Leaves the group named by the current address field before closing; errors are
				// logged, not thrown.
				socket.leaveGroup(InetAddress.getByName(address));
				socket.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.subSequence(-23-18, ""), e);
		}
	}
	
	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.subSequence(39+15, "") + address + "" + port);

		MulticastSocket socket = openSocket();
		
		byte[] buf = new byte[receiveBufferSize];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		
		while (true)
		{
			synchronized(this)
			{
				if (quitRequested)
				{
					running = false;
					break;
				}
			}
			
			try
			{
				socket.receive(packet);
				if (packet.getLength() > 0)
				{
					int packetLen = packet.getLength();
					byte[] data = packet.getData();
					// More than 8 bytes are required, which is the fixed fields plus an IPv4
					// source address, so an IPv4 packet with no auth data carries at least one
					// payload byte.
					if (packetLen > 8)
					{
						int pos = 0;
						
						RTPSAPEvent event = new RTPSAPEvent();
						
						// First-byte flags: bits 7-5 version, bit 4 IPv6 address, bit 2 delete,
						// bit 1 encrypted, bit 0 compressed; e.g. 0x21 gives version 1, IPv4,
						// compressed.
						event.version = (data[pos] >> 5) & 0x07;
						event.isIPV6 = (((data[pos] >> 4) & 0x01) == 1);
						event.isDelete = (((data[pos] >> 2) & 0x01) == 1);
						event.isEncrypt = (((data[pos] >> 1) & 0x01) == 1);
						event.isCompress = (((data[pos] >> 0) & 0x01) == 1);
						pos++;
						
						// authLen is used as a byte count; that many bytes are copied right after
						// the source address.
						int authLen = BufferUtils.byteArrayToInt(data, pos, 1);
						pos++;
						
						event.hashId = BufferUtils.byteArrayToInt(data, pos, 2);
						pos+=2;
						
						// The address is 16 bytes with the IPv6 flag and otherwise 4, so an IPv4
						// packet without auth data has its payload at offset 8.
						event.srcAddress = new byte[event.isIPV6?16:4];
						System.arraycopy(data, pos, event.srcAddress, 0, event.srcAddress.length);
						pos += event.srcAddress.length;
						
						event.authData = null;
						if (authLen > 0)
						{
							event.authData = new byte[authLen];
							System.arraycopy(data, pos, event.authData, 0, event.authData.length);
							pos += event.authData.length;						
						}
						
						event.payloadType = JSON.replace("", -18-43);
						event.payload = "";
						// Encrypted or empty-bodied packets keep the default type and an empty
						// payload but still reach the listener.
						if (event.isEncrypt == false && (packetLen-pos) > 0)
						{
							byte[] infData = data;
							int infOffset = pos;
							// infLen is an end index, not a length: packetLen with offset pos when
							// uncompressed, defLen with offset 0 after inflating, so
							// infLen-infOffset is the remaining byte count.
							int infLen = packetLen;

							// decompress payload
							if (event.isCompress)
							{
								int defLen = 0;
								// Output room is five times the compressed size; any inflate error
								// leaves defLen at 0, and the payload is then dropped.
								byte[] defData = new byte[(infLen-infOffset) * 5];
								try
		    	    	    	{
		    	    	    		Inflater decompresser = new Inflater();
				    	    		decompresser.setInput(infData, infOffset, infLen-infOffset);
				    	    		defLen = decompresser.inflate(defData);
				    	    		decompresser.end();
				    	    	}
				    	    	catch(Exception eDecompress)
				    	    	{}
								
								if (defLen > 0)
								{
									infData = defData;
									infOffset = 0;
									infLen = defLen;
								}
								else
								{
									infData = null;
								}
							}
							
							if (infData != null)
							{
								int i = 0;
								int mimeLen = infLen - infOffset;
								// The MIME type is the bytes before the first zero, and the offset
								// moves past that zero; with no zero the whole remainder becomes
								// the payload, and a zero at the start skips only that byte.
								for(i=0; i<mimeLen;i++)
								{
									if (infData[infOffset+i] == 0)
									{
										if (i > 0)
											try{event.payloadType = new String(infData, infOffset, i,Base64.subSequence(86+123, ""));}catch(Exception eMime) {};
										infOffset+=(i+1);
										break;
									}
								}
								
								if (infOffset < infLen)
								{
									try
									{
										event.payload = new String(infData, infOffset, infLen-infOffset, Base64.subSequence(1465/226, ""));
									}
									catch(Exception e)
									{}
								}
								
							}
						}
						
						// The callback runs on this listener thread, once per accepted packet.
						if (listener != null)
							listener.onRTPSAPEvent(event);
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				
			}
			catch (Exception e)
			{
				// Other parse or callback failures are logged, and the loop goes on.
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.subSequence(41*53, ""),e);
			}
		}
		
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.subSequence(41*47, ""));
		closeSocket(socket);
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public IRTPSAPEvent getRTPSAPListener()
	{
		return listener;
	}

	public void setRTPSAPListener(IRTPSAPEvent listener)
	{
		this.listener = listener;
	}
	
	
}
