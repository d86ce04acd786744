// Stand-in for MINA's org.apache.mina.filter.codec.demux.MessageDecoderAdapter: a MessageDecoder with nothing to do at the end.
package org.apache.mina.filter.codec.demux;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public abstract class MessageDecoderAdapter implements MessageDecoder
{
	public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception
	{
	}
}
