// Stand-in for MINA's org.apache.mina.common.ThreadModel: MANUAL (no executor of the service's own) is the only model; events run on the I/O thread unless an ExecutorFilter is in the chain.
package org.apache.mina.common;

public class ThreadModel
{
	public static final ThreadModel MANUAL = new ThreadModel();

	private ThreadModel()
	{
	}
}
