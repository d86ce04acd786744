// Stand-in for MINA's org.apache.mina.common.CloseFuture: done when the session is closed.
package org.apache.mina.common;

public class CloseFuture extends IoFuture
{
	public CloseFuture(IoSession session)
	{
		super(session);
	}

	public boolean isClosed()
	{
		return isReady();
	}

	public void setClosed()
	{
		setValue(Boolean.TRUE);
	}
}
