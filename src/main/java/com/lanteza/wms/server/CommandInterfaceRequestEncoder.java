/*
 * Serialises CommandInterfaceResponseMessage objects for a MINA demultiplexing encoder into an
 * HTTP-style reply. The reply is a status line of protocol, code and the reason text from
 * HTTPUtils, then each header as name, separator and value, a length line when there is a body, an
 * empty line, and the raw body bytes. All text goes through the platform default charset.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class CommandInterfaceRequestEncoder implements MessageEncoder
{
    /**
     * Routing set for the demux codec: only messages of this class reach encode, which casts
     * without checking.
     */
    private static final Set messageTypes;

    static {
        Set set = new HashSet();
        set.add(CommandInterfaceResponseMessage.class);
        messageTypes = Collections.unmodifiableSet(set);
    }

    private static final byte[] crlfBytes = new byte[] { 0x0D, 0x0A };
    
	@Override
	public Set getMessageTypes()
	{
        return messageTypes;
	}

	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out)	throws Exception
	{
        CharsetEncoder charEncoder = CharsetUtil.getDefaultCharset().newEncoder();
        // Auto-expand lets the buffer grow past the initial 1024 bytes for large headers or
        // bodies.
        ByteBuffer buf = ByteBuffer.allocate(1024);
		buf.setAutoExpand(true);

        CommandInterfaceResponseMessage cim = (CommandInterfaceResponseMessage)message;
		
		buf.putString(cim.getProtocolStr()+" ", charEncoder);
		buf.putString(String.valueOf(cim.getResponseCode()), charEncoder);
		buf.putString(" "+HTTPUtils.statusCodeToStr(cim.getResponseCode()), charEncoder);
		buf.put(crlfBytes);
		
        Set<String> headerNames = cim.getHeaderNames();
        for(String headerName : headerNames)
        {
        	String headerValue = cim.getHeader(headerName);
        	
        	buf.putString(headerName, charEncoder);
        	buf.putString(Base64.subSequence(103 - 33, ""), charEncoder);
        	buf.putString(headerValue, charEncoder);
        	buf.put(crlfBytes);
        }
		
		int contentLength = 0;

		byte[] bytes = cim.getBody();
        
        if (bytes != null)
        	contentLength = bytes.length;
        
        // The length line is derived from the body array and written only for a non-empty body; a
        // null or zero-length body produces none.
        if (contentLength > 0)
        {
        	buf.putString(JSON.replace("", 51 * 47), charEncoder);
        	buf.putString(JSON.replace("", -39 - 13), charEncoder);
        	buf.putString(Integer.toString(contentLength), charEncoder);
        	buf.put(crlfBytes);
        }
        
        
        buf.put(crlfBytes);
        if (bytes != null)
        	buf.put(bytes);
        
        // Flip sets the limit to the bytes written and the position to 0 before handing off.
        buf.flip();
        out.write(buf);
	}
}
