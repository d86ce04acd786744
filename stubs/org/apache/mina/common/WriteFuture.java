// Stand-in for MINA's org.apache.mina.common.WriteFuture: done when the message went to the socket (or failed).
package org.apache.mina.common;

public class WriteFuture extends IoFuture
{
	public WriteFuture(IoSession session)
	{
		super(session);
	}

	public boolean isWritten()
	{
		return Boolean.TRUE.equals(getValue());
	}

	public void setWritten(boolean written)
	{
		setValue(Boolean.valueOf(written));
	}
}
