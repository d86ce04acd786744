/*
 * MINA message decoder that claims every incoming buffer and hands its bytes downstream as one
 * MediaCasterMessage. Both methods write an info log entry on every call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter
{
	public MediaCasterDecoder()
	{
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.replace("", 102 + 9));
	}

	public MessageDecoderResult decodable(IoSession ioSession, ByteBuffer byteBuffer)
	{
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.subSequence(21 * 15, ""));
		// Answering OK for any data makes the demuxing codec choose this decoder for all input.
		return MessageDecoderResult.OK;
	}

	public MessageDecoderResult decode(IoSession ioSession, ByteBuffer byteBuffer, ProtocolDecoderOutput protocolDecoderOutput) throws Exception
	{
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.subSequence(17 - 48, ""));
    	
		MediaCasterMessage message = new MediaCasterMessage();
	    // The array is sized to the buffer's limit, so a single message carries the buffer's
	    // content up to that limit.
	    byte [] messageByteArray = new byte[byteBuffer.limit()];
		byteBuffer.get(messageByteArray);

		message.setMessage(messageByteArray);
        protocolDecoderOutput.write(message);

		return MessageDecoderResult.OK;
	}
}
