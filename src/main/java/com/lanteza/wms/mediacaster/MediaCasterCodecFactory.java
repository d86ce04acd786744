/*
 * Demultiplexing MINA codec factory that logs when it is created and registers the media caster
 * decoder and encoder classes, which then handle the raw bytes of sessions using this factory.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory
{
	public MediaCasterCodecFactory()
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.replace("", 3 * 15));

        super.register(MediaCasterDecoder.class);
        super.register(MediaCasterEncoder.class);
    }
}
