package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.mediareader.Answering;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

/**
 * A live transcoder session for a published stream, its workers running on the native stand-in
 * (stubs/native/transcoderstub.c, built here with gcc and loaded for the native methods; skipped where it cannot be built).
 */
public class LiveStreamTranscoderSessionTest
{
	@BeforeClass
	public static void loadNativeStandIn() throws Exception
	{
		File library = new File("target/libtranscoderstub.so");
		String include = System.getProperty("java.home") + "/include";
		int built = -1;
		try
		{
			built = new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + include, "-I" + include + "/linux", "-o", library.getPath(),
				"stubs/native/transcoderstub.c").inheritIO().start().waitFor();
		}
		catch (Exception e)
		{
		}
		Assume.assumeTrue("no gcc or JNI headers: the native stand-in is not built", built == 0);
		System.load(library.getAbsolutePath());
	}

	private static AMFPacket video(long timecode, int... bytes)
	{
		AMFPacket packet = new AMFPacket(9, 0, bytes.length);
		for (int i = 0; i < bytes.length; i++)
			packet.getData()[i] = (byte)bytes[i];
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/** An application instance with a transcoder template name (of no template: its names are hidden) and a vhost handler pool. */
	public static IApplicationInstance appInstance(ThreadPool handlerThreadPool)
	{
		IVHost vhost = Answering.proxy(IVHost.class, "getName", "_defaultVHost_", "getHomePath", "home", "getHandlerThreadPool", handlerThreadPool);
		IApplicationInstance appInstance = Answering.proxy(IApplicationInstance.class, "getVHost", vhost, "getName", "_definst_",
			"getApplication", Answering.proxy(IApplication.class, "getName", "live"), "getContextStr", "live/_definst_",
			"getTranscoderApplicationContext", new LiveStreamTranscoderApplicationContext(null), "getDvrProperties", new WMSProperties());
		appInstance.getTranscoderApplicationContext().setTemplateName("");
		return appInstance;
	}

	public static IMediaStream stream(IApplicationInstance appInstance)
	{
		return Answering.proxy(IMediaStream.class, "getName", "camera1", "getStreams", new MediaStreamMap(appInstance),
			"getContextStr", "live/_definst_/camera1", "getPublishVideoCodecId", -1, "getPublishAudioCodecId", -1);
	}

	/**
	 * Behind the licence check: the transcoder as its field initializers make it, the template's one rendition
	 * (the template's tag names and XPaths are hidden strings) put in its stream.
	 */
	public static LiveStreamTranscoder unlicensedTranscoder() throws Exception
	{
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object unsafe = unsafeField.get(null);
		LiveStreamTranscoder transcoder = (LiveStreamTranscoder)unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, LiveStreamTranscoder.class);
		Object[] fields = { "transcodingSession", new TranscoderSession(), "transcodingStream", new TranscoderStream(), "videoDecodingBuffers", 2,
			"videoEncodingBuffers", 2, "audioDecodingBuffers", 1, "audioEncodingBuffers", 2, "streamNameGroupDelayStartTimeout", 5000L,
			"sortPackets", true, "sortBufferSize", 750, "sortFlushInterval", 75, "actionListeners", new HashSet<Object>(),
			"sourceStreamFrameRate", 29.97, "sourceStreamMaxFrameRate", 80.0, "licenseHolder", new LicenseHolder(),
			"addTranscoderInfoToOnMetadata", true, "extractSEIDataFromDecodedStream", true, "transcoderType", 1 };
		for (int i = 0; i < fields.length; i += 2)
		{
			Field field = LiveStreamTranscoder.class.getDeclaredField((String)fields[i]);
			field.setAccessible(true);
			field.set(transcoder, fields[i + 1]);
		}
		Field properties = LiveStreamTranscoderBase.class.getDeclaredField("properties");
		properties.setAccessible(true);
		properties.set(transcoder, new WMSProperties());
		TranscoderStreamDestination rendition = new TranscoderStreamDestination();
		rendition.setName("360p");
		rendition.setStreamName("camera1_360p");
		rendition.setEnable(true);
		TranscoderStreamDestinationVideo videoEncode = new TranscoderStreamDestinationVideo(rendition);
		videoEncode.setCodec(7);
		videoEncode.setFrameSizeWidth(640);
		videoEncode.setFrameSizeHeight(360);
		rendition.setVideo(videoEncode);
		TranscoderStreamDestinationAudio audioEncode = new TranscoderStreamDestinationAudio(rendition);
		audioEncode.setCodec(10);
		rendition.setAudio(audioEncode);
		transcoder.getTranscodingStream().putDestination("360p", rendition);
		return transcoder;
	}

	@Test
	public void sessionForAPublishedStreamRunsItsWorkersOnTheNativeStandIn() throws Exception
	{
		IApplicationInstance appInstance = appInstance(null);
		IMediaStream stream = stream(appInstance);
		LiveStreamTranscoderItem item = new LiveStreamTranscoderItem("transcoder", LiveStreamTranscoder.class.getName());
		assertNull("unlicensed: the constructor's licence check refuses", LiveStreamTranscoderFactory.createInstance(stream, item));

		// init as the factory calls it
		LiveStreamTranscoder transcoder = unlicensedTranscoder();
		transcoder.init("camera1", stream, "", appInstance, item);

		TranscoderSession session = transcoder.getTranscodingSession();
		assertTrue("an instance of the native side", session.getNativeObj() != 0);
		assertEquals(Arrays.asList("360p"), session.getSessionDestinationNames().stream().sorted().toList());
		assertEquals(1, session.getVideoEncoderWorkers().size());
		assertEquals(1, session.getAudioEncoderWorkers().size());
		assertNotNull(session.getVideoDecoderWorker());
		assertNotNull(session.getAudioDecoderWorker());
		assertNotNull(session.getPacketSorter());

		// the stream's packets (AVC config, a key frame): the transcoder's own handlePacket waits for its licence holder
		transcoder.handlePacket(stream, video(0, 0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, 0xff, 0xe1, 0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 2, 0x68, 0xce));
		assertEquals(0, session.getMediaPacketsVideoProcessed());
		session.handlePacket(stream, video(0, 0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, 0xff, 0xe1, 0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 2, 0x68, 0xce));
		session.handlePacket(stream, video(40, 0x17, 1, 0, 0, 0, 0, 0, 0, 5, 0x65, 0x88, 0x84, 0, 0x21));
		assertEquals(2, session.getMediaPacketsVideoProcessed());
		assertEquals(7, session.getSourceVideoCodec());
		for (int wait = 0; wait < 100 && session.getSessionVideo().getDecoderConfigInfo() == null; wait++)
			Thread.sleep(20);
		assertNotNull("the video decoder worker took the AVC config", session.getSessionVideo().getDecoderConfigInfo());

		transcoder.shutdown(stream);
	}

	@Test
	public void frameGrabAskedOfTheSourceGetsABlankImageOfTheDecodedSize() throws Exception
	{
		ThreadPool handlerThreadPool = new ThreadPool(null, "handler");
		handlerThreadPool.init(1);
		IApplicationInstance appInstance = appInstance(handlerThreadPool);
		IMediaStream stream = stream(appInstance);
		LiveStreamTranscoder transcoder = unlicensedTranscoder();
		transcoder.init("camera1", stream, "", appInstance, null);
		TranscoderFrameGrabRunnerTest.ImageResult result = new TranscoderFrameGrabRunnerTest.ImageResult();
		transcoder.getTranscodingStream().getSource().getVideo().grabFrame(result); // as HTTPTranscoderThumbnail asks it, of no size

		// AVC config (baseline SPS of 64x48), a key frame
		TranscoderSession session = transcoder.getTranscodingSession();
		session.handlePacket(stream, video(0, 0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, 0xff, 0xe1, 0, 7, 0x67, 0x42, 0, 0x1e, 0xda, 0x11, 0xe4, 1, 0, 2, 0x68, 0xce));
		session.handlePacket(stream, video(40, 0x17, 1, 0, 0, 0, 0, 0, 0, 5, 0x65, 0x88, 0x84, 0, 0x21));
		for (int wait = 0; wait < 100 && result.png == null; wait++)
			Thread.sleep(20);
		assertNotNull("the scaler grabbed the decoded frame", result.png);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(result.png));
		assertEquals(64, image.getWidth());
		assertEquals(48, image.getHeight());
		assertEquals(0, image.getRGB(63, 47) & 0xffffff);

		transcoder.shutdown(stream);
		handlerThreadPool.terminate();
	}
}
