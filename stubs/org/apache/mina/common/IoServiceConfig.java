// Stand-in for MINA's service configuration: the filter chain its sessions start with, the thread model and the session settings.
package org.apache.mina.common;

public abstract class IoServiceConfig implements Cloneable
{
	private IoFilterChain filterChain = new IoFilterChain(null);
	private ThreadModel threadModel = ThreadModel.MANUAL;

	public IoFilterChain getFilterChain() { return filterChain; }
	public ThreadModel getThreadModel() { return threadModel; }
	public void setThreadModel(ThreadModel threadModel) { this.threadModel = threadModel; }

	public abstract IoSessionConfig getSessionConfig();
}
