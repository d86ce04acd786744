// Stand-in for MINA's org.apache.mina.filter.codec.demux.MessageEncoder: encodes the message classes it names.
package org.apache.mina.filter.codec.demux;

import java.util.Set;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public interface MessageEncoder
{
	public Set getMessageTypes();

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception;
}
