package com.lanteza.wms.transcoder.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.mediareader.Answering;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoderSessionTest;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.vhost.IVHost;

/** The vhost's VOD transcoder context with an encoder on the native stand-in (skipped where it cannot be built). */
public class TranscoderVODEncoderTest
{
	@BeforeClass
	public static void loadNativeStandIn() throws Exception
	{
		LiveStreamTranscoderSessionTest.loadNativeStandIn();
	}

	@Test
	public void encoderOfTheVHostContextRunsOnTheNativeStandIn()
	{
		TranscoderVODContext context = new TranscoderVODContext(Answering.proxy(IVHost.class, "getName", "_defaultVHost_"));
		TranscoderVODEncoder encoder = new TranscoderVODEncoder(context);
		context.addEncoder(encoder);
		encoder.activate();
		assertTrue(encoder.isActive() && encoder.isRunning());

		List<TranscoderPacket> encoded = new ArrayList<TranscoderPacket>();
		assertEquals("handed to its native instance (-1 without one)", 0, encoder.encodeVideo(new TranscoderNativeVODTranscoderSettings(), new ArrayList<TranscoderPacket>(), encoded));
		assertEquals(0, encoder.getVideoCodecConfig(new TranscoderNativeVODTranscoderSettings(), new TranscoderPacket()));
		assertTrue("the stand-in encodes nothing", encoded.isEmpty());

		encoder.release();
		encoder.shutdown();
		assertTrue(!encoder.isRunning());
		context.doWatchdog();
		context.shutdown();
	}
}
