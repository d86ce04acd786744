package com.lanteza.wms.transcoder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediareader.Answering;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoderSessionTest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

/** The transcode of a VOD HTTP session, its transcoder on the native stand-in (skipped where it cannot be built). */
public class TranscoderVODUtilsTest
{
	@BeforeClass
	public static void loadNativeStandIn() throws Exception
	{
		LiveStreamTranscoderSessionTest.loadNativeStandIn();
	}

	@Test
	public void sessionTranscoderIsInitialisedForTheSessionStreamFromTheTemplate() throws Exception
	{
		IApplicationInstance appInstance = LiveStreamTranscoderSessionTest.appInstance(null);
		IMediaStream stream = LiveStreamTranscoderSessionTest.stream(appInstance);
		IHTTPStreamerSession httpSession = Answering.proxy(IHTTPStreamerSession.class, "getStream", stream, "getStreamExt", "mp4");
		assertNull("unlicensed: the transcoder's licence check refuses", TranscoderVODUtils.createTranscoderVODSession(appInstance, httpSession));

		// behind the licence check
		LiveStreamTranscoder transcoder = LiveStreamTranscoderSessionTest.unlicensedTranscoder();
		TranscoderVODSession vodSession = TranscoderVODUtils.createTranscoderVODSession(appInstance, httpSession, transcoder);
		assertSame(stream, transcoder.getStream());
		assertEquals("mp4", transcoder.getStreamExt());
		assertEquals(Arrays.asList("360p"), transcoder.getTranscodingSession().getSessionDestinationNames().stream().toList());
		vodSession.index(null, null);
		assertEquals(1, vodSession.getVODDestinations().size());
		vodSession.shutdown(stream);

		appInstance.getTranscoderApplicationContext().setTemplateName(null);
		assertNull("no template", TranscoderVODUtils.createTranscoderVODSession(appInstance, httpSession, LiveStreamTranscoderSessionTest.unlicensedTranscoder()));
	}
}
