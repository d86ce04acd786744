// Stand-in for MINA's org.apache.mina.filter.codec.ProtocolEncoderOutput: where an encoder puts the bytes of a message.
package org.apache.mina.filter.codec;

import org.apache.mina.common.ByteBuffer;

public interface ProtocolEncoderOutput
{
	public void write(ByteBuffer buf);

	public void mergeAll();

	public void flush();
}
