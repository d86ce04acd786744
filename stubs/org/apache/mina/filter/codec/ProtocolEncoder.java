// Stand-in for MINA's org.apache.mina.filter.codec.ProtocolEncoder.
package org.apache.mina.filter.codec;

import org.apache.mina.common.IoSession;

public interface ProtocolEncoder
{
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception;

	public void dispose(IoSession session) throws Exception;
}
