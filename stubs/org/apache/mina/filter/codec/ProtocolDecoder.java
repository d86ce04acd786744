// Stand-in for MINA's org.apache.mina.filter.codec.ProtocolDecoder.
package org.apache.mina.filter.codec;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public interface ProtocolDecoder
{
	public void decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception;

	public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception;

	public void dispose(IoSession session) throws Exception;
}
