package com.lanteza.wms.transport.udp;

public interface IUDPSender
{
	/**
	 * Performs the send; UDPSender calls it either at once or later on its executor, in queue
	 * order.
	 */
	public void handleSendMessage(byte[] buf, int offset, int length);
}
