/*
 * MINA message encoder that writes outgoing ByteBuffer messages to the output unchanged. Its
 * message-type set contains only ByteBuffer, which tells the demuxing codec which messages to
 * route here.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder
{
	/**
	 * Built once in the static block and wrapped as unmodifiable, so all instances share one
	 * read-only set.
	 */
	private static final Set messageTypes;
	
	static
	{
		Set types = new HashSet();
		types.add(ByteBuffer.class);
		messageTypes = Collections.unmodifiableSet(types);
	}
	
	public MediaCasterEncoder()
	{
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.subSequence(556 / 97, ""));
    	
	}

	public void encode(IoSession ioSession, Object message, ProtocolEncoderOutput protocolEncoderOutput) throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.replace("", 100 + 43));
		 // Any message that is not a ByteBuffer fails this cast with a ClassCastException.
		 ByteBuffer byteBuffer = (ByteBuffer)message;
		 protocolEncoderOutput.write(byteBuffer);
	}
	
	public Set getMessageTypes()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.replace("", 47 * 29));
		return messageTypes;
	}
	

}
