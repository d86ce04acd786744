package com.lanteza.wms.httpstreamer.model;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;

/** Test feed for the live packetizers: the application, vhost and stream as proxies, and AAC packets made in code. */
public class LivePacketizerFeed
{
	/** A proxy answering the named methods from the map, everything else with nothing (false/0/null). */
	@SuppressWarnings("unchecked")
	public static <T> T proxy(Class<T> type, final Map<String, Object> answers)
	{
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// Answers are keyed by method name only, so overloads share one answer.
				if (answers.containsKey(method.getName()))
					return answers.get(method.getName());
				// Primitive defaults are needed because returning null for a primitive return type
				// throws. Only boolean, long and int are covered, so any other primitive needs an
				// entry in answers.
				Class<?> returns = method.getReturnType();
				if (returns == boolean.class)
					return false;
				if (returns == long.class)
					return 0L;
				if (returns == int.class)
					return 0;
				// Each call gets a fresh WMSProperties, so property reads never see null.
				if (returns == WMSProperties.class)
					return new WMSProperties();
				return null;
			}
		});
	}

	/**
	 * The application instance the packetizers init with. Their init first reads the server GUID from a file whose
	 * name is a hidden string (decoding it throws), so the GUID is put where that read would have cached it.
	 */
	public static IApplicationInstance appInstance(IHTTPStreamerApplicationContext context) throws Exception
	{
		// The field is static, so it stays set for every later test in the same JVM.
		Field guid = LiveRepeaterKey.class.getDeclaredField("cachedServerGUID");
		guid.setAccessible(true);
		guid.set(null, "test-server-guid");
		// Map.of rejects null values and duplicate keys and takes at most ten pairs.
		IVHost vhost = proxy(IVHost.class, Map.of("getIdleWorkers", new IdleWorkersUtil(), "getLiveStreamPacketizerList", new LiveStreamPacketizerList()));
		IApplication application = proxy(IApplication.class, Map.of("getName", "live"));
		return proxy(IApplicationInstance.class, Map.of("getVHost", vhost, "getApplication", application, "getName", "_definst_", "getModuleList", new ModuleList(), "getHTTPStreamerApplicationContext", context, "getModFunctions", new ModuleFunctions()));
	}

	public static IMediaStream aacStream(IApplicationInstance appInstance)
	{
		// 10 is the FLV audio codec id for AAC.
		return proxy(IMediaStream.class, Map.of("getPublishVideoCodecId", -1, "getPublishAudioCodecId", 10, "getName", "myStream", "getStreams", new MediaStreamMap(appInstance)));
	}

	/** An FLV AAC audio tag: 0xAF, then 0 and the AudioSpecificConfig (AAC LC, 44.1 kHz, stereo) or 1 and a raw frame. */
	public static AMFPacket aacPacket(long timecode, boolean config)
	{
		// A raw packet is the two tag bytes plus a 200-byte frame of zeros.
		byte[] data = config ? new byte[] { (byte)0xaf, 0, 0x12, 0x10 } : new byte[2 + 200];
		data[0] = (byte)0xaf;
		data[1] = (byte)(config ? 0 : 1);
		// 8 is the FLV audio tag type.
		AMFPacket packet = new AMFPacket(8, 0, data.length);
		packet.addData(data, 0, data.length);
		packet.setTimecodes(timecode, timecode);
		return packet;
	}
}
