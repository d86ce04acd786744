// Stand-in for MINA's org.apache.mina.common.IoHandler: the events of a session.
package org.apache.mina.common;

public interface IoHandler
{
	public void sessionCreated(IoSession session) throws Exception;

	public void sessionOpened(IoSession session) throws Exception;

	public void sessionClosed(IoSession session) throws Exception;

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception;

	public void exceptionCaught(IoSession session, Throwable cause) throws Exception;

	public void messageReceived(IoSession session, Object message) throws Exception;

	public void messageSent(IoSession session, Object message) throws Exception;
}
