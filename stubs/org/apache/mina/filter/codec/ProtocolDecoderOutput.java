// Stand-in for MINA's org.apache.mina.filter.codec.ProtocolDecoderOutput: where a decoder puts the messages it read.
package org.apache.mina.filter.codec;

public interface ProtocolDecoderOutput
{
	public void write(Object message);

	public void flush();
}
