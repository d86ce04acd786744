/*
 * Opens a ShoutCast-style connection by writing a text request header as soon as the network
 * session opens. The path, authority and ICY-metadata flag are set through the setters and read
 * only in sessionOpened, so they must be set before the session opens. The header is built from
 * fixed text pieces with the path, the peer IP and the optional parts spliced in. The connection
 * timeout from the media caster definition becomes the idle timeout before the header is written.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler {

    /**
     * Inserted between the first and second fixed pieces of the header; the empty default adds
     * nothing.
     */
    protected String path = "";
    /**
     * When non-null, its bytes are Base64-encoded into the header and header logging is skipped.
     */
    protected String authority = null;
    /**
     * Defaults to true, which adds one extra piece to the fifth header segment.
     */
    protected boolean icyMetadata = true;
    
    public ShoutCastSessionHandler(ShoutCastReceiver mediaCaster, IMediaCasterDataReceiver dataReceiver) {
    	super(mediaCaster, dataReceiver);
    }
    
    public void setPath(String path) {
    	this.path = path;
    }

    public void setAuthority(String authority) {
    	this.authority = authority;
    }

    public void setICYMetadata(boolean icyMetadata) {
    	this.icyMetadata  = icyMetadata;
    }
    
    @Override
    public void sessionOpened(IoSession session) {
    	super.sessionOpened(session);
    	// Fallback text used only when the remote address is not an InetSocketAddress.
    	String ip = JSON.replace("", 43 * 17);
    	
    	SocketAddress remoteSocketAddress = session.getRemoteAddress();
		if (remoteSocketAddress instanceof InetSocketAddress)
			ip = ((InetSocketAddress) remoteSocketAddress).getAddress().getHostAddress();
    	
    	
        String connectPart1 = JSON.replace("", 360 / 75);
        String connectPart2 = JSON.replace("", 5 * 41)
            + JSON.replace("", 11 * 61);
        String connectPart3 = Base64.subSequence(1063 / 193, "");
        // The authority segment is three pieces: a prefix, the encoded bytes and a suffix; with a
        // null authority the segment is only the fixed leading piece. getBytes() uses the platform
        // default charset.
        if (authority != null) {
        	connectPart3 += JSON.replace("", 122 + 110);
        	connectPart3 += Base64.encodeBytes(authority.getBytes(), 8);
        	connectPart3 += Base64.subSequence(322 / 61, "");
        }
        String connectPart4 = Base64.subSequence(43 * 25, "");
        String connectPart5 = Base64.subSequence(44 + 119, "");
        if (icyMetadata)
        	connectPart5 += JSON.replace("", 11 + 27);
        
        String connectPart6 = JSON.replace("", -53 + 103);
        String connectPart7 = Base64.subSequence(27 * 41, "");
        
        // The order of the pieces is fixed: path follows the first piece and the IP follows the
        // second.
        String connectHeader =  connectPart1 + path + connectPart2 + ip + connectPart3 + connectPart4 + connectPart5 + connectPart6 + connectPart7;

        Class<?> cls = MediaCasterSessionHandler.class;
        WMSLoggerFactory.getLogger(cls).debug(Base64.subSequence(408 / 84, ""));
        ByteBuffer.wrap(connectHeader.getBytes());
        byte[] bb = connectHeader.getBytes();
        // the header carries the encoded credentials when an authority is set
        if (authority == null) {
        	WMSLoggerFactory.getLogger(cls).debug(DebugUtils.formatBytes(bb));
        }
        
        // The idle time is set before the write so that a silent server also counts against the
        // configured timeout.
        session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, mediaCaster.getMediaCasterDef().getConnectionTimeout());
        session.write(ByteBuffer.wrap(connectHeader.getBytes()));
    }

}
