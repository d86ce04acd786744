package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;
import org.apache.mina.common.IoSession;

/**
 * A caster is created through MediaCasterFactory from a MediaCasterItem, and the
 * MediaCasterStreamItem passed to init owns it and decides when it is shut down.
 */
public interface IMediaCaster
{
	public Object getLock();
	public void addSession(IoSession session);
	public void removeSession(IoSession session);
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	public String getContextStr();
	public void setStreamRunning(boolean streamisRunning);
	public long getStreamRunningIndex();
	public IVHost getVHost();
	public String getMediaCasterId();
	public IMediaStream getStream();
	public void setStream(IMediaStream stream);
	public IApplicationInstance getAppInstance();
	public void setAppInstance(IApplicationInstance appInstance);
	public MediaCasterItem getMediaCasterDef();
	public int getIdleTimeout();
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public void forceReset();
	public boolean doWatchdog();
	public WMSProperties getProperties();
	public String getStreamExt();
	public void setStreamExt(String streamExt);
	public int getStreamTimeout();
	public void setStreamTimeout(int streamTimeout);
	public boolean isStream();
	public boolean isStreamIsRunning();
	public void setReconnectWaitTime(int reconnectWaitTime);
	public int getMediaCasterType();
	public void setMediaCasterType(int mediaType);
	public void registerPlayer(IMediaStreamPlay streamPlayer);
	public void unregisterPlayer(IMediaStreamPlay streamPlayer);
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	public void resetStreamTimecodes();
	/**
	 * MediaCasterStreamItem passes true except when the whole application is shutting down.
	 */
	public void shutdown(boolean waitForStop);
}
