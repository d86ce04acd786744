package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The RTSP responses to one request (or one batch of pipelined requests), written in order to the
 * body of the connection's response message.
 */
public class RTSPResponseMessages
{
	private RtmpResponseMessage responseMessage = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public RtmpResponseMessage getResponseMessage()
	{
		return responseMessage;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public List<RTSPResponseMessage> getMessages()
	{
		return messages;
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Without a response message the flag is not stored, and isDidClose reports false.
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
	 * Writes the messages in the order they were added. Without a response message nothing is
	 * written.
	 */
	public void serialize()
	{
		if (responseMessage == null)
			return;
		OutputStream out = responseMessage.getOutputStream();
		for (RTSPResponseMessage message : messages)
			message.serialize(out);
	}

	/**
	 * Each message's text joined with no separator.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
