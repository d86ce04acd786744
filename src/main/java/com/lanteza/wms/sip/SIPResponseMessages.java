package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The SIP responses to one request (or one batch of pipelined requests), written in order to the
 * body of the connection's response message.
 */
public class SIPResponseMessages
{
	private RtmpResponseMessage responseMessage = null;
	/**
	 * Kept in the order added, and serialize and toString walk it in that order.
	 */
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public RtmpResponseMessage getResponseMessage()
	{
		return responseMessage;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public List<SIPResponseMessage> getMessages()
	{
		// This is the list itself, so changes made through it show up in serialize.
		return messages;
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Does nothing without a response message, and isDidClose then stays false.
	 */
	public void setIsDidClose(boolean didClose)
	{
		if (responseMessage != null)
			responseMessage.setDidClose(didClose);
	}

	public boolean isDidClose()
	{
		return responseMessage != null && responseMessage.isDidClose();
	}

	/**
	 * Writes nothing without a response message. Otherwise every message goes to the same stream,
	 * in insertion order.
	 */
	public void serialize()
	{
		if (responseMessage == null)
			return;
		OutputStream out = responseMessage.getOutputStream();
		for (SIPResponseMessage message : messages)
			message.serialize(out);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (SIPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
