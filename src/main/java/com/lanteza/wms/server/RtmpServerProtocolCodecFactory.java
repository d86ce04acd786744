package com.lanteza.wms.server;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

// the codec of the server's ports: RtmpRequestDecoder in, RtmpResponseEncoder out
public class RtmpServerProtocolCodecFactory extends DemuxingProtocolCodecFactory
{
	public RtmpServerProtocolCodecFactory()
	{
		// The demuxing factory picks among the registered decoders and encoders by class. These
		// two are the only ones.
		super.register(RtmpRequestDecoder.class);
		super.register(RtmpResponseEncoder.class);
	}
}
