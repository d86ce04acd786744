/*
 * Builds a stream object for a stream type alias by looking up the type's definition on the
 * application instance's virtual host and creating its class by reflection. The new stream gets
 * the type alias and the instance's packetizer, transcoder and DVR recorder lists, then init with
 * the map, id and the type's properties. If the definition names a play class, a player is created
 * the same way, initialised with the stream and map, and attached. Failures are logged; the result
 * is null, or whatever stream was created before the failure.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
	public static IMediaStream createStream(String alias, MediaStreamMap streamMap, int id)
	{
		IMediaStream stream = null;
		// These lookups run outside the try block, so a null streamMap or a missing virtual host
		// throws to the caller instead of being logged.
		IApplicationInstance appInstance = streamMap.getAppInstance();
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(alias);
		if (streamItem != null)
		{
			try
			{
				Class<?> cl = Class.forName(streamItem.getBaseClass());
				if (cl == null)
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.replace("", 33- -4)+streamItem.getBaseClass());
				else
				{
					// newInstance needs an accessible no-argument constructor; a class that does
					// not implement IMediaStream fails the cast, and the catch below logs it.
					stream = (IMediaStream) cl.newInstance();
					if (stream != null)
					{
						// All setters run before init, so the stream already holds its type and
						// lists when init runs.
						stream.setStreamType(alias);
						stream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
						stream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
						stream.setDvrRecorderList(appInstance.getDvrRecorderList());
						stream.init(streamMap, id, streamItem.getProperties());

						String playClass = streamItem.getPlayClass();
						if (playClass != null && playClass.length() > 0)
						{
							Class<?> playCl = Class.forName(playClass);
							if (playCl == null)
								WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.replace("", 1324/217)+playClass);
							else
							{
								IMediaStreamPlay player = (IMediaStreamPlay) playCl.newInstance();
								if (player == null)
									WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.subSequence(46+15,"")+playClass);
								else
								{
									player.init(stream, streamMap);
									stream.setPlayer(player);
								}
							}
						}
					}
					else
						WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.replace("", 62- -42)+streamItem.getBaseClass());
				}
			}
			catch (Exception e)
			{
				// Any reflection or init exception ends here, and stream keeps its value, so a
				// stream built before a player failure is still returned.
				WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.replace("", 35*11)+alias+JSON.replace("", 36- -28), e);
			}
		}
		else
			WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.replace("", 1-9)+alias);
		return stream;
	}
}
