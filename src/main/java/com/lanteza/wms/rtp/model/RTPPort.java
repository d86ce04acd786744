/*
 * Represents one UDP endpoint of an RTP track: it binds through the transport that the track's
 * RTPStream returns for the multicast flag, passes received buffers to the IRTPMessageHandler, and
 * writes outgoing data through the transport session. setTrack must be called before bind, unbind
 * or sendResponse, which all reach the stream through the track. The transport reports
 * sessionOpened and sessionClosed, and sendResponse drops data while no session is open.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;
	
	private String inIpAddress = JSON.replace("", 75 - 11);
	private String outIpAddress = Base64.subSequence(61 + 66, "");
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	/**
	 * Derived from the two addresses in the constructor; the separate multicast flag passed by the
	 * caller is what picks the transport.
	 */
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	private boolean multicast = false;
	/**
	 * Applied to the transport only during bind, so setTTL after binding takes effect at the next
	 * bind.
	 */
	private int ttl = 63;	
	private int addressCount = 1;
	/**
	 * Non-null only while bound; it is the address bind returned and the key unbind passes back.
	 */
	private InetSocketAddress boundAddress = null; 

	private IUDPTransportSession session = null;
	private IUDPTransportOutgoingConnection outConnection = null;

	private int state = 0; // 0 = undecided, 1 = interleaved play (nothing written here), -1 = write unless blocked
	/**
	 * Copied from the stream on each bind, which overwrites any earlier setBlockUDPOut value.
	 */
	private boolean blockUDPOut = false;

	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;
		
		inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}
	
	public RTPTrack getTrack()
	{
		return(track); 
	}

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}
	
	public IUDPTransport getUDPTransport()
	{
		return(track.getRTPStream().getUDPTransport(multicast));
	}
	
	public String getInIpAddress()
	{
		return inIpAddress;
	}

	public String getOutIpAddress()
	{
		return outIpAddress;
	}
	
	public int getInPort()
	{
		return inPort;
	}

	public int getOutPort()
	{
		return outPort;
	}
	
	/**
	 * Any existing binding is released first, so calling bind twice rebinds. Mode 1 takes the
	 * vhost's incoming datagram config, and any other mode takes the outgoing one. If the
	 * transport bind throws, the error is logged and boundAddress stays null.
	 */
	public void bind(int mode)
	{
		try
		{
			if (boundAddress != null)
				unbind();

			
			IUDPTransport udpTransport = getUDPTransport();
			
			IVHost vhost = track.getVHost();
    	    udpTransport.setRTPContext(vhost.getRTPContext());
			udpTransport.setTimeToLive(ttl);
			
			InetAddress multiCastInterfaceAddr = null;
			// A missing or unresolvable interface property leaves the interface null; lookup
			// errors are only logged as warnings, so binding still proceeds.
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if (appInstance != null)
				{
					String ipaddr = appInstance.getRTPProperties().getPropertyStr(Base64.subSequence(59 * 29, ""), null);
					if (ipaddr != null)
						multiCastInterfaceAddr = InetAddress.getByName(ipaddr);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(Base64.subSequence(49 * 27, ""), e);
			}
			udpTransport.setMulticastInterfaceAddress(multiCastInterfaceAddr);
			

			RTPUDPDatagramConfig config = null;
			if (mode == 1)
				config = vhost.getRTPDatagramConfigIncoming();
			else
				config = vhost.getRTPDatagramConfigOutgoing();
			
			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null)
				blockUDPOut = rtpStream.isBlockUDPOut();

			this.boundAddress = udpTransport.bind(config, this, inIpAddress, inPort, outIpAddress, outPort, mode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.replace("", 788 / 226), e);
		}
	}
	
	public void unbind()
	{
		try
		{
			if (boundAddress != null)
				getUDPTransport().unbind(boundAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.replace("", 781 / 126), e);
		}
		finally
		{
			// Cleared even if the transport unbind throws, so a later bind does not try to release
			// the same address again.
			boundAddress = null;
		}
	}
	
	public void shutdown()
	{
		unbind();
	}
	
	public synchronized IRTPMessageHandler getHandler()
	{
		return(handler);
	}

	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	/**
	 * Sends only when outConnection is set; send errors are discarded.
	 */
	public void sendMessage (byte[] data, int offset, int length)
	{
		try
		{
			if (outConnection != null)
				outConnection.sendMessage(data, offset, length);
		}
		catch (Exception e) {}
	}
	
	public void sendResponse(byte data[])
	{
		sendResponse(data,0,data.length,null);
	}

	public void sendResponse(byte data[], int offset, int length)
	{
		sendResponse(data,offset,length,null);
	}
	
	/**
	 * The write mode is fixed by the first call and never reset afterwards. For a play stream
	 * forced to RTSP interleaved, the first call sets state 1 and returns, and every later call
	 * returns at the state check, so nothing goes out over UDP. Otherwise state becomes -1 and
	 * writes proceed unless blockUDPOut is set.
	 */
	public void sendResponse(byte data[], int offset, int length, SocketAddress socketAddress)
	{
		synchronized(this)
		{
			if (session == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(JSON.replace("", 52 - -31));
				return;
			}
			
			if (state >= 0)
			{
				if (state == 0)
				{
					RTPStream rtpStream = track.getRTPStream();
					if (rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
					{
						state = 1;
						return;
					}
					else
					{
						state = -1;
						
						// provide some feedback on what's happening
						if (blockUDPOut)
							WMSLoggerFactory.getLogger(RTPPort.class).info(JSON.replace("", 1429 / 235));
					}
				}
				else
					return;
			}

			try
			{
				// blockUDPOut is checked on each call, so changing it later affects subsequent
				// writes.
				if (blockUDPOut && state < 0)
					return;
				else
					session.write(data,offset,length,socketAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.replace("", 701 / 119), e);
			}

		}
	}
	
	/**
	 * Stores the session for sendResponse. Managed delivery is enabled only when the stream's
	 * delay and count are both positive, the session is a RTPUDPTransportMinaSession and an
	 * application instance exists. The delay and count are then set as attributes on the
	 * underlying Mina session.
	 */
	@Override
	public synchronized void sessionOpened(IUDPTransportSession session)
	{
		this.session = session;

		if (track != null)
		{
			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null)
			{
				int mandAckTimeout = rtpStream.getUDPManagedDeliveryDelay();
				int mandAckMaxRetry = rtpStream.getUDPManagedDeliveryCount();
				

				if (mandAckTimeout > 0 && mandAckMaxRetry > 0 && session instanceof RTPUDPTransportMinaSession)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.getLogger(RTPPort.class).info(JSON.replace("", 23 - 48)+appInstance.getContextStr() + "" + rtpStream.getStreamName()+Base64.subSequence(69 + 44, "") + mandAckMaxRetry + Base64.subSequence(-12 - -53, "") + mandAckTimeout);
						RTPUDPTransportMinaSession minaSession = (RTPUDPTransportMinaSession)session;
						minaSession.session.setAttribute(Base64.subSequence(100 + 29, ""), new Integer(mandAckTimeout));
						minaSession.session.setAttribute(JSON.replace("", -6 - 45), new Integer(mandAckMaxRetry));
					}

				}
			}
		}
	}
	
	@Override
	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		this.session = null;
	}

	/**
	 * Expects the message to be a ByteBuffer and passes its backing array from 0 to the buffer's
	 * limit; a wrong type or a handler error is logged. Messages arriving while no handler is set
	 * are dropped.
	 */
	@Override
	public void handleMessage(SocketAddress socketAddress, Object message)
	{
		try
		{
			ByteBuffer buffer = (ByteBuffer)message;
			
			if (handler != null)
			{
				byte[] data = buffer.array();
				handler.handleMessage(socketAddress, data, 0, buffer.limit());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.replace("", -61 - -12), e);
		}
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}
	
	public boolean isOutMulticast()
	{
		return outMulticast;
	}
	
	public boolean isMulticast()
	{
		return(multicast);
	}
	
	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	/**
	 * Overwritten by the next bind, which reloads the value from the stream.
	 */
	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
}
