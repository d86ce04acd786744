package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;

/**
 * Keeps the stream recorders of a virtual host, per application instance and recorder (stream)
 * name, and starts, splits and stops them.
 */
public interface ILiveStreamRecordManager
{
	/**
	 * The shown implementation only stores the virtual host here.
	 */
	public void init(IVHost vhost);
	/**
	 * In the shown implementation, a recorder already kept under the same name is stopped and
	 * replaced. A recorder whose stream is not published yet waits for that name.
	 */
	public void startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters params);
	public void stopRecording(IApplicationInstance appInstance, String streamName);
	public void splitRecording(IApplicationInstance appInstance, String streamName);
	public IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName);
	/**
	 * The shown implementation returns a copy, so later changes on either side do not reach the
	 * other.
	 */
	public Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance);
	public List<IStreamRecorder> getRecordersList(IApplicationInstance appInstance);
}
