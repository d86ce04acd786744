/*
 * Builds timed-text readers from configured media reader definitions. The four-argument
 * getInstance looks up the definition by reader name on the application's virtual host and passes
 * it to the five-argument overload. That overload has createReader instantiate the definition's
 * base class reflectively and give it merged properties. It then builds a disconnected stream
 * bound to the application's stream map and initializes the reader with it. Every failure path
 * returns null instead of throwing, so callers must check the result.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class TimedTextReaderFactory {

	private static final Class<TimedTextReaderFactory> loggerClass = TimedTextReaderFactory.class;

	/**
	 * Returns null when either argument is null or the reader could not be created; otherwise the
	 * reader has already been passed through init.
	 */
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem, String name, String streamName, String readerName)
	{
		ITimedTextReader timedTextReader = null;

		if(appInstance==null || mediaReaderItem==null)
			return timedTextReader;
		else
			timedTextReader = createReader(appInstance, mediaReaderItem);
		
		if (timedTextReader != null)
		{
			// The base stream is never connected to a source; it only carries the stream map, the
			// stream name and the reader name into the reader's init call.
			MediaStreamMap mediaStreams = appInstance.getStreams();
			IMediaStream baseStream = new MediaStreamDisconnected();
			baseStream.init(mediaStreams, 0, new WMSProperties());
			baseStream.setName(streamName, null, readerName, null, 0.0, -1.0, 1);

			timedTextReader.init(appInstance, baseStream, readerName, name, streamName);
		}

		return timedTextReader;
	}

	public static ITimedTextReader getInstance(IApplicationInstance appInstance, String name, String streamName, String readerName)
	{
		if(appInstance==null)
		{
			return null;
		}

		IVHost vhost = appInstance.getVHost();
		if(vhost==null)
		{
			return null;
		}

		// A reader name with no definition gives a null item here, which the overload then turns
		// into a null result.
		MediaReaderItem mediaReaderItem = vhost.getMediaReaders().getMediaReaderDef(readerName);

		return getInstance(appInstance, mediaReaderItem, name, streamName, readerName);
	}

	private static ITimedTextReader createReader(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem)
	{
		ITimedTextReader timedTextReader = null;

		try
		{
			if (mediaReaderItem == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.replace("", 5249 / 1147) + mediaReaderItem);
				return timedTextReader;
			}

			// The definition's base class must name a class on the classpath with a public
			// no-argument constructor that implements ITimedTextReader.
			Class<?> timedTextReaderClass = Class.forName(mediaReaderItem.getBaseClass());
			timedTextReader = (ITimedTextReader) timedTextReaderClass.newInstance();
			if(timedTextReader!=null)
			{
				if(!(timedTextReader instanceof ITimedTextReader))
				{
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(34-15, "") + timedTextReaderClass +  JSON.replace("", -46 - -56));
					return null;

				}
				
				WMSProperties timedTextProviderProps = new WMSProperties();

				// The definition's properties are copied first and the application instance's
				// media reader properties second, into a fresh object, so the definition's own
				// property set is not handed to the reader.
				WMSProperties.cloneProperties(mediaReaderItem.getProperties(), timedTextProviderProps);
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), timedTextProviderProps);

				timedTextReader.setMediaReaderItem(mediaReaderItem);
				timedTextReader.setProperties(timedTextProviderProps);
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(24-61, "") + timedTextReaderClass +  Base64.subSequence(-30-29, ""));
				return null;
			}
		}
		catch (Exception e)
		{
			// A failure in class lookup, instantiation or the cast is logged here and leaves the
			// result null.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(-66 - -64, ""), e);
		}

		return timedTextReader;
	}

}
