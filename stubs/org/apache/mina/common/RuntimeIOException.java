// Stand-in for MINA's org.apache.mina.common.RuntimeIOException: an unchecked I/O failure (e.g. a connect that failed).
package org.apache.mina.common;

public class RuntimeIOException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public RuntimeIOException() { }
	public RuntimeIOException(String message) { super(message); }
	public RuntimeIOException(Throwable cause) { super(cause); }
	public RuntimeIOException(String message, Throwable cause) { super(message, cause); }
}
