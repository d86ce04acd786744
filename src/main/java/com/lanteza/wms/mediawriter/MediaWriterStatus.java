package com.lanteza.wms.mediawriter;

/**
 * The outcome of a media writer call: success, or the exception that stopped it.
 */
public class MediaWriterStatus
{
	/**
	 * The no-argument form is success; passing any exception, even null, makes the status a
	 * failure.
	 */
	private boolean success = true;
	private Exception exception = null;

	public MediaWriterStatus()
	{
	}

	public MediaWriterStatus(Exception exception)
	{
		this.success = false;
		this.exception = exception;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public Exception getException()
	{
		return exception;
	}
}
