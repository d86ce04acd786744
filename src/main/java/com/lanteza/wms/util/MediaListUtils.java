package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.MediaListReaderFactory;

/** Reads a media list (SMIL...) from the application's content folder with the vhost's media list reader. */
public class MediaListUtils
{
	/**
	 * Returns null when the vhost has no media list reader for streamExt. Otherwise it returns an
	 * opened reader that the caller must close.
	 */
	private static IMediaListReader openMediaListReader(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		IMediaListReader reader = MediaListReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
		if (reader == null)
			return null;
		reader.init(appInstance, null, streamExt, appInstance.getStreamStoragePath(), streamName, httpSession);
		reader.open(streamName, streamExt);
		return reader;
	}

	/**
	 * Returns null when there is no reader, when the reader did not open, or on any error (which
	 * is logged). The reader is always closed.
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		MediaList mediaList = null;
		IMediaListReader reader = null;
		try
		{
			reader = openMediaListReader(appInstance, streamName, streamExt, httpSession);
			if (reader != null && reader.isOpen())
				mediaList = reader.getMediaList();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("MediaListUtils.parseMediaList: " + streamName, e);
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
		return mediaList;
	}

	/**
	 * Opens the reader the same way as parseMediaList but only reports whether it opened. Errors
	 * count as not existing and are not logged.
	 */
	public static boolean doesMediaListExist(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		boolean exists = false;
		IMediaListReader reader = null;
		try
		{
			reader = openMediaListReader(appInstance, streamName, streamExt, httpSession);
			exists = reader != null && reader.isOpen();
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
		return exists;
	}
}
