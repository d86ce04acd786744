package com.lanteza.wms.mediawriter;

public class MediaWriterStatus
{
	private Exception exception = null;

	public boolean isSuccess()
	{
		return exception == null;
	}

	public Exception getException()
	{
		return exception;
	}

	public void setException(Exception exception)
	{
		this.exception = exception;
	}
}
