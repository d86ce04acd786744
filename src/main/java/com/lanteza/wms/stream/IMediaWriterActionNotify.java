package com.lanteza.wms.stream;

import java.io.File;
import java.util.Map;

/**
 * Told when a media writer has finished a file and when it adds FLV metadata.
 */
public interface IMediaWriterActionNotify
{
	/**
	 * file is the finished output, and stream is the one whose packets were written to it.
	 */
	public void onWriteComplete(IMediaStream stream, File file);
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData);
}
