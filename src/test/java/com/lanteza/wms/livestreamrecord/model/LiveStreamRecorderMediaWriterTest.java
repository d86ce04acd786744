package com.lanteza.wms.livestreamrecord.model;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.live.LivePublishPlayTest;
import com.lanteza.wms.vhost.IVHost;

public class LiveStreamRecorderMediaWriterTest
{
	/** The media writer the vhost lists as "rec": it notes each write as first/last flags and packet counts. */
	public static class NotingWriter implements IMediaWriter
	{
		static final List<String> writes = new ArrayList<String>();

		public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecode, List videoTimecode, List dataTimecode, List otherPackets, boolean isFirst, boolean isLast)
		{
			synchronized(writes)
			{
				writes.add(isFirst + " " + isLast + " a" + audioPackets.size() + " v" + videoPackets.size() + " d" + dataPackets.size());
			}
		}

		public void setMediaWriterItem(MediaWriterItem mediaWriterItem) {}
		public void setParent(IMediaStream stream) {}
		public boolean isVersionFile() { return false; }
		public void setVersionFile(boolean versionFile) {}
		public void putMetaData(String key, AMFData amfMetaData) {}
		public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {}
		public long getDuration() { return 0; }
		public boolean isRecordData() { return false; }
		public void setRecordData(boolean recordData) {}
	}

	private static Object proxy(Class<?> type, final String method, final Object answer)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method m, Object[] args)
			{
				if (m.getName().equals(method))
					return answer;
				if (m.getName().equals("getDvrProperties"))
					return new WMSProperties();
				return m.getReturnType() == boolean.class ? (Object)false : null;
			}
		});
	}

	@Test
	public void eachRecordingOfTheStreamOpensItsWriterWithAHeaderAndClosesIt() throws Exception
	{
		MediaWriterList writers = new MediaWriterList();
		writers.getMediaWriterDefs().put("rec", new MediaWriterItem("rec", NotingWriter.class.getName()));
		IVHost vhost = (IVHost)proxy(IVHost.class, "getMediaWriters", writers);
		MediaStreamMap streams = new MediaStreamMap((IApplicationInstance)proxy(IApplicationInstance.class, "getVHost", vhost));
		IMediaStream stream = (IMediaStream)proxy(IMediaStream.class, "getStreams", streams);

		// the stream's kept packets: audio, video key frame, audio; the recording starts at the key frame, which the
		// worker's first look does not see yet (only the first audio packet has come)
		final CountDownLatch looks = new CountDownLatch(2);
		final List<AMFPacket> kept = Arrays.asList(LivePublishPlayTest.packet(8, 0x2e, 0, 1),
				LivePublishPlayTest.packet(9, 0x12, 10, 2), LivePublishPlayTest.packet(8, 0x2e, 33, 3));
		LiveStreamRecorderMediaWriter recorder = new LiveStreamRecorderMediaWriter()
		{
			@Override
			protected List<AMFPacket> getPlayPackets()
			{
				looks.countDown();
				return (looks.getCount() > 0 ? kept.subList(0, 1) : kept);
			}
		};
		recorder.setMediaWriterType("rec");

		NotingWriter.writes.clear();
		recorder.startRecording(stream, "camera.mp4", false);
		looks.await(5, TimeUnit.SECONDS);
		recorder.stopRecording();
		// started again after a stop: a new writer that again gets the header first
		recorder.startRecording(stream, "camera.mp4", false);
		recorder.stopRecording();

		List<String> oneRecording = Arrays.asList("true false a1 v1 d0", "false true a0 v0 d0");
		List<String> expected = new ArrayList<String>(oneRecording);
		expected.addAll(oneRecording);
		assertEquals(expected, NotingWriter.writes);
	}
}
