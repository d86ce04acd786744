// Stand-in for MINA's org.apache.mina.common.IoSession (with the members the server adds: write listeners, waiting bytes, idle time in milliseconds).
package org.apache.mina.common;

import java.net.SocketAddress;
import java.util.Set;

import org.apache.mina.common.support.IWriteListener;

public interface IoSession
{
	public IoHandler getHandler();

	public IoSessionConfig getConfig();

	public IoFilterChain getFilterChain();

	public WriteFuture write(Object message);

	public CloseFuture close();

	public Object getAttachment();

	public Object setAttachment(Object attachment);

	public Object getAttribute(String key);

	public Object setAttribute(String key, Object value);

	public Object setAttribute(String key);

	public Object removeAttribute(String key);

	public boolean containsAttribute(String key);

	public Set<String> getAttributeKeys();

	public boolean isConnected();

	public boolean isClosing();

	public CloseFuture getCloseFuture();

	public SocketAddress getRemoteAddress();

	public SocketAddress getLocalAddress();

	public SocketAddress getServiceAddress();

	public int getIdleTime(IdleStatus status);

	public long getIdleTimeInMillis(IdleStatus status);

	public void setIdleTime(IdleStatus status, int idleTime);

	public void setIdleTimeInMillis(IdleStatus status, long idleTime);

	public int getWriteTimeout();

	public void setWriteTimeout(int writeTimeout);

	public void suspendRead();

	public void resumeRead();

	public long getReadBytes();

	public long getWrittenBytes();

	public long getReadMessages();

	public long getWrittenMessages();

	public long getWrittenWriteRequests();

	public int getScheduledWriteRequests();

	public int getScheduledWriteBytes();

	public long getMessageBytesWaiting();

	public long getFirstWriteRequestId();

	public long getCreationTime();

	public long getLastIoTime();

	public long getLastReadTime();

	public long getLastWriteTime();

	public boolean isIdle(IdleStatus status);

	public int getIdleCount(IdleStatus status);

	public long getLastIdleTime(IdleStatus status);

	public void addWriteListener(IWriteListener listener);

	public void removeWriteListener(IWriteListener listener);

	public void clearWriteListeners();
}
