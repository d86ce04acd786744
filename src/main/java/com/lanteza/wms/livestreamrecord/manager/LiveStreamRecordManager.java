package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stream recorders of a virtual host (created by VHost, driven by the REST recorder
 * resources and HTTPLiveStreamRecord). Recorders are kept per application instance by stream
 * name. A recorder whose stream is not published yet waits for it: the manager watches the
 * instance's streams and starts the recorder when its name is published, and moves it to the
 * new stream when the name is published again.
 */
public class LiveStreamRecordManager implements ILiveStreamRecordManager
{
	private IVHost vhost = null;
	/**
	 * Each per-instance map is a LinkedHashMap, so lists keep the order in which names were first
	 * started. Restarting a name keeps its place. An instance with no recorders left is removed.
	 */
	private Map<IApplicationInstance, Map<String, IStreamRecorder>> recorders = new HashMap<IApplicationInstance, Map<String, IStreamRecorder>>();
	/**
	 * Instances that already have a StreamWatcher. Nothing is ever removed, so each instance gets
	 * at most one watcher.
	 */
	private Set<IApplicationInstance> watchedInstances = new HashSet<IApplicationInstance>();
	/**
	 * Guards both collections. Recorder calls (start, stop, split, switch) are made outside it.
	 */
	private Object lock = new Object();

	/**
	 * Watches every stream of an instance for publishes of recorded names.
	 */
	class StreamWatcher implements IMediaStreamNotify, IMediaStreamActionNotify
	{
		private IApplicationInstance appInstance = null;

		StreamWatcher(IApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		public void onMediaStreamCreate(IMediaStream stream)
		{
			// Streams created after watch() get the listener here; streams that already existed
			// got it in watch().
			stream.addClientListener(this);
		}

		public void onMediaStreamDestroy(IMediaStream stream)
		{
			stream.removeClientListener(this);
		}

		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			onStreamPublish(appInstance, stream, streamName);
		}

		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
		}

		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
		{
		}

		public void onPause(IMediaStream stream, boolean isPause, double location)
		{
		}

		public void onSeek(IMediaStream stream, double location)
		{
		}

		public void onStop(IMediaStream stream)
		{
		}
	}

	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	private void watch(IApplicationInstance appInstance)
	{
		synchronized(lock)
		{
			// The set's add is the test. Doing it under the lock lets only the first caller per
			// instance register a watcher.
			if (!watchedInstances.add(appInstance))
				return;
		}
		MediaStreamMap streams = appInstance.getStreams();
		// The instance stays in watchedInstances even with no stream map, so later calls do not
		// try again.
		if (streams == null)
			return;
		StreamWatcher watcher = new StreamWatcher(appInstance);
		// The map listener is added before the existing streams are walked, so a stream created in
		// between still gets the client listener.
		streams.addMediaStreamListener(watcher);
		for (IMediaStream stream : streams.getStreams())
			stream.addClientListener(watcher);
	}

	/**
	 * A stream was published under a name: a recorder of that name that waits starts on it, one
	 * that recorded another stream of the name moves over.
	 */
	protected void onStreamPublish(IApplicationInstance appInstance, IMediaStream stream, String streamName)
	{
		// A publish of a name that has no recorder is ignored.
		IStreamRecorder recorder = getRecorder(appInstance, streamName);
		if (recorder == null)
			return;
		try
		{
			IMediaStream oldStream = recorder.getStream();
			// A recorder that waits for its stream starts on it. A recorder on another stream
			// object switches. A republish on the same object does nothing.
			if (oldStream == null)
			{
				recorder.setStream(stream);
				recorder.startRecorder();
			}
			else if (oldStream != stream)
				recorder.switchRecorder(stream);
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown into the stream's publish notification.
			WMSLoggerFactory.getLogger(LiveStreamRecordManager.class).error("LiveStreamRecordManager.onStreamPublish[" + appInstance.getContextStr() + "/" + streamName + "]", e);
		}
	}

	/**
	 * Creates the recorder of a stream name (a recorder already there is stopped first) and
	 * starts it at once when the stream is published, else when it is.
	 */
	public void startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters params)
	{
		IStreamRecorder oldRecorder = null;
		// Built outside the lock; only the map update needs it.
		StreamRecorder recorder = new StreamRecorder(appInstance, streamName, params);
		synchronized(lock)
		{
			Map<String, IStreamRecorder> instanceRecorders = recorders.get(appInstance);
			if (instanceRecorders == null)
			{
				instanceRecorders = new LinkedHashMap<String, IStreamRecorder>();
				recorders.put(appInstance, instanceRecorders);
			}
			// put returns any recorder already under the name. The new recorder replaces it in the
			// map before the old one is stopped, so lookups no longer find the old one.
			oldRecorder = instanceRecorders.put(streamName, recorder);
		}
		if (oldRecorder != null)
			oldRecorder.stopRecorder();

		// Watching starts before the lookup below, so a name published after the lookup is caught
		// by onStreamPublish.
		watch(appInstance);
		recorder.createRecorder();

		// With no stream map or no stream of that name yet, the recorder waits for a publish.
		IMediaStream stream = appInstance.getStreams() == null ? null : appInstance.getStreams().getStream(streamName);
		if (stream != null)
		{
			recorder.setStream(stream);
			recorder.startRecorder();
		}
	}

	public void stopRecording(IApplicationInstance appInstance, String streamName)
	{
		IStreamRecorder recorder = null;
		synchronized(lock)
		{
			Map<String, IStreamRecorder> instanceRecorders = recorders.get(appInstance);
			if (instanceRecorders != null)
			{
				recorder = instanceRecorders.remove(streamName);
				// An instance's map is dropped with its last recorder, so recorders never holds an
				// empty map.
				if (instanceRecorders.isEmpty())
					recorders.remove(appInstance);
			}
		}
		if (recorder != null)
			recorder.stopRecorder();
	}

	public void splitRecording(IApplicationInstance appInstance, String streamName)
	{
		// A name with no recorder is ignored.
		IStreamRecorder recorder = getRecorder(appInstance, streamName);
		if (recorder != null)
			recorder.splitRecorder();
	}

	public IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName)
	{
		synchronized(lock)
		{
			Map<String, IStreamRecorder> instanceRecorders = recorders.get(appInstance);
			return instanceRecorders == null ? null : instanceRecorders.get(streamName);
		}
	}

	public Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance)
	{
		synchronized(lock)
		{
			Map<String, IStreamRecorder> instanceRecorders = recorders.get(appInstance);
			// The result is a copy and does not follow later changes. An instance with no
			// recorders gives an empty map.
			return instanceRecorders == null ? new HashMap<String, IStreamRecorder>() : new LinkedHashMap<String, IStreamRecorder>(instanceRecorders);
		}
	}

	public List<IStreamRecorder> getRecordersList(IApplicationInstance appInstance)
	{
		// Same order as the map copy: the order in which names were first started.
		return new ArrayList<IStreamRecorder>(getRecordersMap(appInstance).values());
	}
}
