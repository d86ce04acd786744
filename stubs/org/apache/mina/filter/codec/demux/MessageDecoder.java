// Stand-in for MINA's org.apache.mina.filter.codec.demux.MessageDecoder: says whether it can decode the bytes, then decodes them.
package org.apache.mina.filter.codec.demux;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public interface MessageDecoder
{
	public static final MessageDecoderResult OK = MessageDecoderResult.OK;
	public static final MessageDecoderResult NEED_DATA = MessageDecoderResult.NEED_DATA;
	public static final MessageDecoderResult NOT_OK = MessageDecoderResult.NOT_OK;

	public MessageDecoderResult decodable(IoSession session, ByteBuffer in);

	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception;

	public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception;
}
