// Stand-in for MINA's org.apache.mina.common.ConnectFuture: its session, or the failure of the connect as a RuntimeIOException.
package org.apache.mina.common;

public class ConnectFuture extends IoFuture
{
	public ConnectFuture()
	{
		super(null);
	}

	public IoSession getSession()
	{
		Object v = getValue();
		if (v instanceof Throwable)
			throw new RuntimeIOException((Throwable)v);
		return (IoSession)v;
	}

	public boolean isConnected()
	{
		return getValue() instanceof IoSession;
	}

	public void setSession(IoSession session)
	{
		setValue(session);
	}

	public void setException(Throwable cause)
	{
		setValue(cause);
	}
}
