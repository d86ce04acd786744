package com.lanteza.wms.livestreamrecord.manager;

/**
 * Names the next file of a stream recorder when the old one is kept.
 */
public interface IStreamRecorderFileVersionDelegate
{
	/**
	 * Returns the path of the file the recorder writes next.
	 */
	public String getFilename(IStreamRecorder recorder);
}
