// Stand-in for MINA's org.apache.mina.filter.codec.ProtocolCodecFactory: an encoder and a decoder for each session.
package org.apache.mina.filter.codec;

public interface ProtocolCodecFactory
{
	public ProtocolEncoder getEncoder() throws Exception;

	public ProtocolDecoder getDecoder() throws Exception;
}
