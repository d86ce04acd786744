/*
 * Static handlers for stream and connection commands, all sharing the signature (client, request
 * function, AMF parameter list) and reading their arguments from index 3 onward. They act on the
 * application instance's MediaStreamMap, which is looked up per call, so the handlers themselves
 * keep no state. A stream's life runs through createStream or initStream to get an id, then
 * publish or play/play2 to attach a name, then seek, pause, closeStream, deleteStream or
 * releaseStream to change or end it. Replies go either through sendResult or as status objects
 * queued on the client's ResponseFunctions, with each stream locked while its state or player
 * changes. Permission comes from stream.getAccess: element 1 gates publishing and element 0 gates
 * playing, switching and stopping.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Every method except getStreamBitrate is static, so helpers such as getAppInstance, getLogger,
 * getParamString and sendResult are used from the ModuleBase parent without any instance state.
 */
public class ModuleCore extends ModuleBase
{
	/**
	 * Allocates the next free stream index for this client, makes sure a stream object exists
	 * under it, and returns the index to the caller through sendResult.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// The stream map belongs to the application instance, so stream ids are kept per client
		// inside one shared map rather than on the client itself.
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		
		// getNextStreamIndex only chooses the id; the three-argument getStream call below with
		// true is what makes sure a stream object exists under it.
		int streamId = streams.getNextStreamIndex(client);
		
		IMediaStream stream = streams.getStream(client, streamId, true);
		// The info log entry is written only when a stream was obtained and the client is still
		// connected; the id is stored and returned either way.
		if (stream != null)
		{
			if (client.isConnected())
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.subSequence(31 - -23,""),"",200,Base64.subSequence(71 + 21,"") + client.getStreamType() + JSON.replace("",-15 - 22) + streamId);
			}
		}
		
		((Client)client).setLastStreamId(streamId);
		
		// The same streamId saved as the client's last stream id is sent back, so a later
		// getLastStreamId call returns this value.
		sendResult(client, params, streamId);
	}

	/**
	 * Rebuilds the stream at a caller-chosen id: any stream already there is closed and removed
	 * first, then a new one is fetched under the same id. Example: a number argument of 2.0 gives
	 * streamId 2, and ids of 0 or below, or a non-number argument, make the call do nothing.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		
		int streamId = 0;

		// Type 0 is the AMF number marker, read as a Double and truncated by intValue; with fewer
		// than four entries streamId stays 0 and nothing below runs.
		if (params.size() >= 4)
		{
			AMFData obj = params.get(3);
			if (obj.getType() == 0)
				streamId = (int) ((Double) obj.getValue()).intValue();
		}

		if (streamId > 0)
		{
		    // Closing through the client before removeStream lets the client drop its own hold on
		    // the old stream, so the map entry is not removed while the stream is still open.
		    IMediaStream stream = streams.getStream(client, streamId);

			if (stream != null)
			{
				((Client)client).closeOpenStream(stream);
				
				streams.removeStream(client, streamId);
			}

			// The fetch with true comes after removal, so the stream stored under streamId is a
			// new object and not the one just closed.
			stream = streams.getStream(client, streamId, true);
			
			if (stream != null)
			{
				if (client.isConnected())
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,JSON.replace("",59 - 14),"",200,JSON.replace("",82 + 25) + client.getStreamType() + Base64.subSequence(46 - 31,"") + streamId);
				}

				((Client)client).setLastStreamId(streamId);
			}
		}
	}

	/**
	 * Frees a stream name so it can be published again: if a stream with that name has an owning
	 * client, that client closes it, and otherwise the name is only cleared from the map.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		Base64.subSequence(15 * 35,"");
		
		if (params.size() >= 4)
		{
			String streamName = getParamString(params, 3);

			MediaStreamMap streams = getAppInstance(client).getStreams();

			String streamExt="";
			String queryStr="";

            String baseStreamExt = MediaStream.BASE_STREAM_EXT;
			// The extension is split off first with MediaStream.BASE_STREAM_EXT as the default,
			// and the query split below works on the name that is left.
			if (streamName != null)
			{
				streamExt = baseStreamExt;

				String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName,baseStreamExt);
				streamName = streamNameAndExt[0];
				streamExt = streamNameAndExt[1];
				
				// The query split is skipped when the marker string is present; otherwise, when
				// the search gives a position, everything after it becomes queryStr and the name
				// keeps only the part before it.
				boolean skipParseQS = streamName.indexOf(Base64.subSequence(12 - 34,"")) >= 0;
				int pos = streamName.indexOf("");
				if(!skipParseQS && pos>=0)
				{
					queryStr = streamName.substring(pos+1);
					streamName = streamName.substring(0,pos);
				}
			}
			
			boolean closeStream = true;
			// The lookup is by name only, not by client and id, so a stream owned by another
			// client can be closed here.
			IMediaStream stream = streams.getStream(streamName);
			if (stream != null)
			{
				IClient client2 = stream.getClient();
				if (client2 != null)
				{
					// A failure while closing is logged with the stream name and then swallowed,
					// and closeStream is still set to false, so the name is not cleared from the
					// map in that case.
					try
					{
						((Client)client2).closeOpenStream(stream);
					}
					catch (Exception e)
					{
						getLogger().error(JSON.replace("",63 * 21) + streamName + JSON.replace("",21 * 23),e);
					}
					closeStream = false;
				}
			}
			
			// The name is cleared only when no stream was found or the stream had no client; a
			// closed stream is expected to release its own name.
			if (closeStream)
			{
				streams.clearStreamName(streamName);
			}
		}
	}

	/**
	 * Returns the id saved by createStream or initStream; the cast to Client means the client must
	 * be that concrete class.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, ((Client)client).getLastStreamId());
	}

	/**
	 * Takes the stream id from the first argument and, for ids above 0, closes that client's
	 * stream and removes it from the map; a missing or non-number argument leaves the id at 0 and
	 * the call does nothing.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		
		int streamId = 0;

		if (params.size() >= 4)
		{
			AMFData obj = params.get(3);
			if (obj.getType() == 0)
				streamId = (int) ((Double) obj.getValue()).intValue();
		}

		if (streamId > 0)
		{
		    // The stream is passed to closeOpenStream without a null check, then removeStream
		    // drops the map entry for this client and id.
		    IMediaStream stream = streams.getStream(client, streamId);
			((Client)client).closeOpenStream(stream);
			
			streams.removeStream(client, streamId);
		}
	}

	/**
	 * Starts or stops publishing on the stream the command arrived on, identified by
	 * function.getSrc(). A usable name makes the stream a publisher after an access check and
	 * queues status replies. A missing, non-string or sentinel name instead closes the stream,
	 * which is how a client unpublishes.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		// objectEncoding holds client.getClientId() as a double and is written as the last entry
		// of every status object built below.
		double objectEncoding = client.getClientId();

		String streamName = null;
		String queryStr = "";
        String streamExt = MediaStream.BASE_STREAM_EXT;
		
		int src = function.getSrc();
		
		if (params.size() >= 4)
		{
			AMFData obj = params.get(3);
			// Type 2 is the AMF string marker; the name is trimmed, and two fixed values compared
			// without case are treated exactly like a missing name.
			if (obj.getType() == 2)
			{
				streamName = (String) obj.getValue();
				if (streamName != null)
				{
					streamName = streamName.trim();
					if (streamName.equalsIgnoreCase(Base64.subSequence(17 * 57,"")) || streamName.equalsIgnoreCase(JSON.replace("",82 + 49)))
					{
						streamName = null;
					}
				}
			}
		}

		if (streamName != null)
		{
			String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName,streamExt);
			streamName = streamNameAndExt[0];
			streamExt = streamNameAndExt[1];

			boolean skipParseQS = streamName.indexOf(Base64.subSequence(38 - 26,"")) >= 0;
			int pos = streamName.indexOf("");
			if(!skipParseQS && pos>=0)
			{
				queryStr = streamName.substring(pos+1);
				streamName = streamName.substring(0,pos);
			}

			// src is the id of the stream carrying the request, so publishing works only on a
			// stream already created for this client.
			IMediaStream stream = streams.getStream(client, src);

			boolean record = false;
			boolean append = false;

			// Append mode starts from whatever the stream already has, so a republish keeps
			// appending unless the publish type sets it.
			if (stream == null)
				append = false;
			else
				append = stream.isAppend();

			if (params.size() >= 5)
			{
				// The publish type is optional; only the first token after splitting on the
				// separator is examined, so extra tokens are ignored. Two values set record, a
				// third sets append, and any other value leaves record false and append as
				// inherited.
				AMFData obj = params.get(4);
				if (obj.getType() == 2)
				{
					String publishType = (String) obj.getValue();
					String[] ptValues = publishType.split(JSON.replace("",55 * 13));
					if(ptValues.length>0)
					{
						if (ptValues[0].compareToIgnoreCase(Base64.subSequence(7 * 11,""))==0 || ptValues[0].compareToIgnoreCase(JSON.replace("",-63 - -1))==0)
						{
							record = true;
						}

						if (ptValues[0].compareToIgnoreCase(JSON.replace("",176 / 56))==0)
						{
							append = true;
						}
					}
				}
			}

			// With a name but no stream for src, the method ends here without sending any reply.
			if (stream != null)
			{
				// Locking the stream keeps the access check, the replies and the state changes
				// below in one step against other handlers that also synchronize on it.
				synchronized(stream)
				{
					// getAccess returns a boolean pair; only element 1 is read here to decide
					// whether publishing is allowed.
					boolean[] access = stream.getAccess(client, streamName);
					
					AMFData amfData = null;
					
					// The status message is built for the stream's own client and response object
					// and tagged with src, so it reaches the same stream the request came on.
					ResponseFunction msg = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					msg.createDefaultMessage(JSON.replace("",57 * 39), 0);
					msg.setSrc(src);
					if (access[1])
					{
						AMFDataObj info = new AMFDataObj();
						info.put(JSON.replace("",160 / 53), new AMFDataItem(JSON.replace("",19 * 27)));
						info.put(Base64.subSequence(11 * 53,""), new AMFDataItem(Base64.subSequence(815 / 186,"")));
						info.put(JSON.replace("",53 - -11), new AMFDataItem(Base64.subSequence(22 - -13,"") + streamName + ""));
						info.put(Base64.subSequence(49 * 37,""), new AMFDataItem(objectEncoding));
						msg.addBody(info);

						// Send dummy response - chained response...
						byte data[] = {};
						// When access is granted, an empty-bodied response marked doBreak is
						// queued ahead of the status message; the queue order follows the add
						// calls, so it always precedes msg.
						ResponseFunction statusMsg = new ResponseFunction(client);
						statusMsg.addBytes(data);
						statusMsg.doBreak = true;
						respFunctions.add(statusMsg);
						
						// Setting this flag on acceptance is what lets a later stop of publishing
						// emit its own log event.
						stream.setSendPublishStopLogEvent(true);
					}
					else
					{
						// On denial the error status keeps the same four-entry layout as the
						// success object, with a different code and the stream name in its
						// description.
						AMFDataObj errObj = new AMFDataObj();
						errObj.put(JSON.replace("",-47 - -8), new AMFDataItem(Base64.subSequence(556 / 109,"")));
						errObj.put(JSON.replace("",35 * 55), new AMFDataItem(Base64.subSequence(235 / 56,"")));
						errObj.put(Base64.subSequence(619 / 112,""), new AMFDataItem(Base64.subSequence(57 * 33,"") + streamName + ""));
						errObj.put(JSON.replace("",1520 / 239), new AMFDataItem(objectEncoding));
						msg.addBody(errObj);
					}
					
					respFunctions.add(msg);

					// State is written only after the reply is queued, and a denied request leaves
					// open, name, record and append untouched.
					if (access[1])
					{
						stream.setOpen(true);
						stream.setRecord(record);
						stream.setAppend(append);
						stream.setName(streamName);
						stream.setExt(streamExt);
						stream.setQueryStr(queryStr);
						
						((Client)client).addPublishStreams(stream);

						if (access[1])
						{
							// A recorded publish gets a second status reply and a flag for a
							// stop-record log event, while a live-only publish notifies the stream
							// map instead so waiting players can be told.
							if (record)
							{
								ResponseFunction statusMsg = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								statusMsg.createDefaultMessage(Base64.subSequence(47 + 45,""), 0);
								statusMsg.setSrc(src);
								AMFDataObj info = new AMFDataObj();
								info.put(Base64.subSequence(47 * 63,""), new AMFDataItem(Base64.subSequence(280 / 43,"")));
								info.put(Base64.subSequence(604 / 117,""), new AMFDataItem(Base64.subSequence(33 * 3,"")));
								info.put(Base64.subSequence(573 / 166,""), new AMFDataItem(JSON.replace("",55 - 40) + streamName + ""));
								info.put(Base64.subSequence(-21 - -39,""), new AMFDataItem(objectEncoding));
								statusMsg.addBody(info);
								respFunctions.add(statusMsg);
								
								stream.setSendRecordStopLogEvent(true);
							}
							else
							{
								streams.notifyPlayPublish(stream);
							}
						}
						
						// Publishing starts only after name, extension, query string and modes are
						// set, so the stream begins with its final settings.
						stream.startPublishing();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.subSequence(1 + 59,""),"",200,streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.subSequence(45 * 19,""),"",200,streamName);
						
						// Listeners are told last, after publishing has started, and receive the
						// final name with the record and append flags.
						stream.notifyActionPublish(streamName, record, append);

					}
					else
					{
						// A denied publish is logged with code 401 and the requested name.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.subSequence(51 * 41,""),"",401,streamName);
					}
				}
			}
		}
		else
		{
			// No usable name was given, so the stream for src is closed instead of published, and
			// no status reply is queued.
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null)
			{
				((Client)client).closeOpenStream(stream);
			}
		}
	}

	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{
	}

	/**
	 * Switches a playing stream to another name under the play permission (element 0). If
	 * permission is denied it queues an error status for the stream and logs it with 401; a null
	 * stream does nothing.
	 */
	private static void switchStream(IClient client, IMediaStream stream, String streamName, String oldStreamName, String streamExt, String queryStr, double start, double len, int reset)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		// appInstance is looked up but not read in this method.
		double objectEncoding = client.getClientId();
		
		IApplicationInstance appInstance = getAppInstance(client);
		
		if (stream != null)
		{
			synchronized(stream)
			{
				boolean[] access = stream.getAccess(client, streamName);
				// switchName receives every play parameter, including oldStreamName and the reset
				// value that chose this path (12 or 13).
				if (access[0])
					stream.switchName(streamName, oldStreamName, streamExt, queryStr, start, len, reset);
				else
				{
					AMFData amfData = null;
					
					// The error is addressed with stream.getSrc(), since this method receives no
					// request function.
					ResponseFunction msg = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					msg.createDefaultMessage(JSON.replace("",686 / 171), 0);
					msg.setSrc(stream.getSrc());
					amfData = null;

					AMFDataObj errObj = new AMFDataObj();
					errObj.put(Base64.subSequence(1040 / 165,""), new AMFDataItem(Base64.subSequence(847 / 163,"")));
					errObj.put(JSON.replace("",485 / 154), new AMFDataItem(JSON.replace("",73 + 27)));
					errObj.put(JSON.replace("",6 - -56), new AMFDataItem(Base64.subSequence(47 * 13,"") + streamName + ""));
					errObj.put(JSON.replace("",354 / 81), new AMFDataItem(objectEncoding));
					msg.addBody(errObj);
					respFunctions.add(msg);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.subSequence(3 + 48,""),"",401,streamName);
				}
			}
		}
		
	}	
	
	/**
	 * Same shape as switchStream, but a permitted call goes to stream.stopName; it is reached only
	 * with reset value 10.
	 */
	private static void stopStream(IClient client, IMediaStream stream, String streamName, String oldStreamName, String streamExt, String queryStr, double start, double len, int reset)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		double objectEncoding = client.getClientId();
		
		IApplicationInstance appInstance = getAppInstance(client);
		
		if (stream != null)
		{
			synchronized(stream)
			{
				boolean[] access = stream.getAccess(client, streamName);
				if (access[0])
					stream.stopName(streamName, oldStreamName, streamExt, queryStr, start, len, reset);
				else
				{
					AMFData amfData = null;
					
					// The denial reply mirrors switchStream's and is also logged with 401.
					ResponseFunction msg = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					msg.createDefaultMessage(JSON.replace("",1161 / 210), 0);
					msg.setSrc(stream.getSrc());
					amfData = null;

					AMFDataObj errObj = new AMFDataObj();
					errObj.put(Base64.subSequence(949 / 249,""), new AMFDataItem(JSON.replace("",-1 - 24)));
					errObj.put(Base64.subSequence(12 - -21,""), new AMFDataItem(Base64.subSequence(25 + 118,"")));
					errObj.put(JSON.replace("",126 + 55), new AMFDataItem(Base64.subSequence(-56 - 3,"") + streamName + ""));
					errObj.put(JSON.replace("",-35 - 5), new AMFDataItem(objectEncoding));
					msg.addBody(errObj);
					respFunctions.add(msg);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,JSON.replace("",90 + 110),"",401,streamName);
				}
			}
		}
		
	}	
	
	/**
	 * Starts or refreshes playback on a stream once the play permission (element 0) allows it, and
	 * queues an error status and a 401 log entry when it does not. The reset value decides how far
	 * the player is disturbed: 1 and 3 restart it, 0 and 2 only reset it, and any other value
	 * stops after the name is set.
	 */
	private static void playStream(IClient client, IMediaStream stream, String streamName, String oldStreamName, String streamExt, String queryStr, double start, double len, int reset)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		double objectEncoding = client.getClientId();
		
		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			synchronized(stream)
			{
				boolean[] access = stream.getAccess(client, streamName);
				if (access[0])
				{
					// Open, play and the name are set for every permitted reset value, before the
					// reset value is looked at.
					stream.setOpen(true);
					stream.setPlay(true);

					stream.setName(streamName, oldStreamName, streamExt, queryStr, start, len, reset);
					// The name is read back from the stream after setName, and that value is the
					// one registered with the application instance below.
					streamName = stream.getName();
					
					IMediaStreamPlay streamPlay = stream.getPlayer();

					// modes 1 and 3 restart playback, modes 0 and 2 only reset the player
					if (reset == 1 || reset == 3)
					{
						// Fast-play settings move from the client to the stream and are then
						// cleared on the client, so they apply to one play request only.
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();

						((Client) client).addPlayStreams(stream);
						
						if (streamPlay != null)
						{
							// reset(true), then interruptPlay, then startPlay makes any playback
							// already running stop before the new start.
							streamPlay.reset(true);
							streamPlay.interruptPlay();
							streamPlay.startPlay();
						}

						// Registering by name lets the application instance find every stream
						// currently playing that name.
						appInstance.addPlayStreamByName(stream, streamName);					
					}
					else if ((reset == 0 || reset == 2) && streamPlay != null)
					{
						streamPlay.reset(false);
					}
				}
				else
				{
					AMFData amfData = null;
					
					// The denial reply, like the other play-path errors, is sent to the stream's
					// own client with its own src.
					ResponseFunction msg = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					msg.createDefaultMessage(Base64.subSequence(1041 / 250,""), 0);
					msg.setSrc(stream.getSrc());
					amfData = null;

					AMFDataObj errObj = new AMFDataObj();
					errObj.put(JSON.replace("",-50 - 59), new AMFDataItem(Base64.subSequence(591 / 135,"")));
					errObj.put(Base64.subSequence(16 + 20,""), new AMFDataItem(Base64.subSequence(23 * 49,"")));
					errObj.put(Base64.subSequence(-23 - -42,""), new AMFDataItem(JSON.replace("",102 + 62) + streamName + ""));
					errObj.put(JSON.replace("",631 / 102), new AMFDataItem(objectEncoding));
					msg.addBody(errObj);
					respFunctions.add(msg);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.subSequence(29 * 3,""),"",401,streamName);
				}
			}
		}
	}	
	
	/**
	 * Object-form play: the first argument must be an AMF object (type 3), and its keys give the
	 * name, the old name, len, start and a transition type. Anything else returns at once without
	 * a reply, and every exception inside is caught and logged.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			if(params.size()<=3 || params.get(3).getType() != 3)
				return;
			AMFDataObj playObj = params.getObject(3);

			String streamName = JSON.replace("",1642 / 253);
			String oldStreamName = null;
			String streamExt = MediaStream.BASE_STREAM_EXT;
			String queryStr = "";
			// Defaults used when the object lacks a key: start -2, len -1 and reset 1, the same as
			// play.
			double start = -2;
			double len = -1;
			int reset = 1;
			boolean sendPlay = true;
			
			int src = function.getSrc();
			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = appInstance.getStreams();
			// The stream is looked up by src before any key is read, and the error branch below
			// builds its reply from this stream.
			IMediaStream stream = streams.getStream(client, src);
			ResponseFunctions respFunctions = client.getRespFunctions();
			double objectEncoding = client.getClientId();
			
			if(playObj.containsKey(Base64.subSequence(444 / 94,"")))
			{
				streamName = playObj.getString(JSON.replace("",57 * 19));
				if (streamName != null)
				{
					String origStreamName = streamName;
					// Alias resolution returns null to refuse a name; that queues a not-found
					// style status naming the original request, logs 401 and blocks playback
					// through sendPlay.
					streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
	
					if (streamName == null)
					{
						AMFData amfData = null;
						
						ResponseFunction msg = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						msg.createDefaultMessage(JSON.replace("",33 * 43), 0);
						msg.setSrc(stream.getSrc());
						amfData = null;
	
						AMFDataObj errObj = new AMFDataObj();
						errObj.put(Base64.subSequence(-55 - 53,""), new AMFDataItem(Base64.subSequence(59 - -44,"")));
						errObj.put(Base64.subSequence(34 - -58,""), new AMFDataItem(Base64.subSequence(-42 - 28,"")));
						errObj.put(JSON.replace("",27 * 5), new AMFDataItem(JSON.replace("",45 * 31) + origStreamName + ""));
						errObj.put(JSON.replace("",17 * 43), new AMFDataItem(objectEncoding));
						msg.addBody(errObj);
						respFunctions.add(msg);

						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,JSON.replace("",85 + 53),"",401,streamName);
						sendPlay = false;
					}
				}
				if (streamName != null)
				{
					// Only a resolved name is split into base name and extension; after that,
					// queryStr is taken from it unless the marker string is present.
					String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName,streamExt);
					streamName = streamNameAndExt[0];
					streamExt = streamNameAndExt[1];
					
					boolean skipParseQS = streamName.indexOf(Base64.subSequence(327 / 81,"")) >= 0;
					int pos = streamName.indexOf("");
					if(!skipParseQS && pos>=0)
					{
						queryStr = streamName.substring(pos+1);
						streamName = streamName.substring(0,pos);
					}
				}
			}
			
			if(playObj.containsKey(Base64.subSequence(13 * 55,"")))
			{
				oldStreamName = playObj.getString(JSON.replace("",798 / 150));
				if (oldStreamName != null)
				{
					// The old name gets the same extension and query handling, but its extension
					// and query part are thrown away because only the base name is kept.
					String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(oldStreamName,streamExt);
					oldStreamName = streamNameAndExt[0];
					boolean skipParseQS = oldStreamName.indexOf(JSON.replace("",24 + 116)) >= 0;
					int pos = oldStreamName.indexOf("");
					if(!skipParseQS && pos>=0)
					{
						oldStreamName = oldStreamName.substring(0,pos);
					}
				}				
			}
			
			// len and start are read with getInt, so fractional values are dropped; a start of 5.5
			// seconds becomes 5.
			if(playObj.containsKey(Base64.subSequence(-1 - 20,"")))
			{
				len=playObj.getInt(JSON.replace("",83 + 100));
			}
			
			if(playObj.containsKey(Base64.subSequence(38 - -42,"")))
			{
				start=playObj.getInt(JSON.replace("",617 / 171));
			}
			
			if(playObj.containsKey(JSON.replace("",983 / 209)))
			{
				// The transition type is matched without case against five fixed strings giving
				// reset 0, 1, 10, 12 or 13; an unknown type keeps the default 1 and so plays
				// normally.
				String type=playObj.getString(Base64.subSequence(47 * 41,""));
				if(type!=null)
				{
					if(type.equalsIgnoreCase(Base64.subSequence(55 * 55,"")))
						reset = 0;
					else
					if(type.equalsIgnoreCase(JSON.replace("",-83 + 102)))
						reset = 1;
					else
					if(type.equalsIgnoreCase(Base64.subSequence(143 / 44,"")))
						reset = 10;
					else
					if(type.equalsIgnoreCase(JSON.replace("",57 * 9)))
						reset = 12;
					else
					if(type.equalsIgnoreCase(JSON.replace("",359 / 77)))
						reset = 13;					
				}
			}
			
			// sendPlay is false only when alias resolution refused the name; the error reply has
			// already been queued in that case.
			if (sendPlay)
			{
				// 12 and 13 switch streams, 10 stops, everything else plays
				if(reset==12 || reset==13)
					switchStream(client, stream, streamName, oldStreamName, streamExt, queryStr, start, len, reset);
				else if(reset==10)
					stopStream(client, stream, streamName, oldStreamName, streamExt, queryStr, start, len, reset);
				else
					playStream(client, stream, streamName, oldStreamName, streamExt, queryStr, start, len, reset);
			}
		}	
		catch(Exception ex)
		{
			// Any exception, such as from a bad cast, is logged and swallowed, so the client gets
			// no reply for it.
			getLogger().error(JSON.replace("",47 * 49),ex);
		}
	}
	
	/**
	 * Positional play: the name at index 3, then optional start, len and reset at 4, 5 and 6. The
	 * name is resolved as an alias, its extension and query part are split off, and the call goes
	 * to the switch, stop or play helper as reset decides. Example: arguments "x", 0, -1, false
	 * give reset 0, so playStream only resets the player.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params)
	{
		JSON.replace("",1445 / 214);
		String streamName = null;
		String oldStreamName = null;
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";
		double start = -2;
		double len = -1;
		int reset = 1;
		boolean sendPlay = true;
		
		int src = function.getSrc();
		IApplicationInstance appInstance = client.getAppInstance();
		MediaStreamMap streams = appInstance.getStreams();
		// The stream, client response list and objectEncoding are captured outside the try, so a
		// failure in these lookups is not caught by it.
		IMediaStream stream = streams.getStream(client, src);
		ResponseFunctions respFunctions = client.getRespFunctions();
		double objectEncoding = client.getClientId();
		
		try
		{
			if (params.size() > 3)
			{
				AMFData obj = params.get(3);
				// A name that is not an AMF string leaves every default unused and the method
				// returns without a reply.
				if (obj.getType() == 2)
				{
					streamName = (String) obj.getValue();
					if (streamName != null)
					{
						String origStreamName = streamName;
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

						// A refused alias queues the error status with the original name and sets
						// sendPlay false, so the later steps are skipped.
						if (streamName == null)
						{
							AMFData amfData = null;
							
							ResponseFunction msg = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							msg.createDefaultMessage(JSON.replace("",53 - 39), 0);
							msg.setSrc(stream.getSrc());
							amfData = null;

							AMFDataObj errObj = new AMFDataObj();
							errObj.put(JSON.replace("",413 / 79), new AMFDataItem(Base64.subSequence(1149 / 182,"")));
							errObj.put(JSON.replace("",61 + 78), new AMFDataItem(Base64.subSequence(60 + 82,"")));
							errObj.put(JSON.replace("",1320 / 209), new AMFDataItem(JSON.replace("",27 * 3) + origStreamName + ""));
							errObj.put(JSON.replace("",47 * 31), new AMFDataItem(objectEncoding));
							msg.addBody(errObj);
							respFunctions.add(msg);

							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,JSON.replace("",47 * 55),"",401,streamName);
							sendPlay = false;
						}
					}
					if (streamName != null)
					{
						String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName,streamExt);
						streamName = streamNameAndExt[0];
						streamExt = streamNameAndExt[1];
					}

					if(sendPlay)
					{
						boolean skipParseQS = streamName.indexOf(Base64.subSequence(21 * 37,"")) >= 0;
						int pos = streamName.indexOf("");
						if(!skipParseQS && pos>=0)
						{
							queryStr = streamName.substring(pos+1);
							streamName = streamName.substring(0,pos);
						}
	
						// If the name is null at this point it falls back to a fixed string before
						// playing.
						if (streamName==null)
							streamName = JSON.replace("",29 - 10);
	
						if (params.size() > 4)
						{
							obj = params.get(4);
							if (obj.getType() == 0)
								start = ((Double) obj.getValue()).doubleValue();
						}
						
						if (params.size() > 5)
						{
							obj = params.get(5);
							if (obj.getType() == 0)
								len = ((Double) obj.getValue()).doubleValue();
						}
						
						// reset may come as a boolean (true gives 1, false gives 0) or as a number
						// truncated by intValue, so 3.0 gives 3 and takes the restart branch in
						// playStream.
						if (params.size() > 6)
						{
							obj = params.get(6);
							if (obj.getType() == 1)
								reset = ((Boolean) obj.getValue()).booleanValue()?1:0;
							else
							if (obj.getType() == 0)
								reset = ((Double) obj.getValue()).intValue();
						}

						// 12 and 13 switch streams, 10 stops, everything else plays
						if(reset==12 || reset==13)
							switchStream(client, stream, streamName, oldStreamName, streamExt, queryStr, start, len, reset);
						else if(reset==10)
							stopStream(client, stream, streamName, oldStreamName, streamExt, queryStr, start, len, reset);
						else
							playStream(client, stream, streamName, oldStreamName, streamExt, queryStr, start, len, reset);
					}
				}
			}					
		}
		catch(Exception ex)
		{
			// Failures are logged and swallowed here as in play2.
			getLogger().error(JSON.replace("",61 - 52),ex);
		}
	}

	/**
	 * Closes the stream the command arrived on after taking it off the client's play list or
	 * publish list, chosen by stream.isPlay(); a missing stream does nothing.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		int src = function.getSrc();
		
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		
		IMediaStream stream = streams.getStream(client, src);
		if (stream != null)
		{
			// Only one list is updated, so a stream is expected to be either playing or
			// publishing, not both.
			if (stream.isPlay())
				((Client)client).removePlayStreams(stream);
			else
				((Client)client).removePublishStreams(stream);
				
			((Client)client).closeOpenStream(stream);
		}
	}

	/**
	 * Seeks the player of the request's stream to the first argument. The player gets the
	 * truncated whole value while listeners get the exact double: 12.7 seeks to 12 and notifies
	 * 12.7. A missing or non-number argument seeks to 0.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		int src = function.getSrc();
		
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
        IMediaStream stream = streams.getStream(client, src);
        int loc = 0;
		double exactLoc = 0;

		if (params.size() >= 4)
		{
			AMFData obj = params.get(3);
			if (obj.getType() == 0)
			{
				loc = ((Double) obj.getValue()).intValue();
				exactLoc = ((Double) obj.getValue()).doubleValue();
			}
		}

		if (stream != null)
		{
			synchronized(stream)
			{
				// Pending fast-play settings are moved onto the stream before the seek, the same
				// handover playStream does on restart.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();
				
				IMediaStreamPlay streamPlay = stream.getPlayer();
				if (streamPlay != null)
					streamPlay.seek(loc);

				stream.notifyActionSeek(exactLoc);
			}
		}
	}

	/**
	 * Pauses or resumes the request's stream. A boolean first argument gives pause 1 or 0, and
	 * without one it stays -1, which the player receives as is. The optional second argument is
	 * the position, truncated to a long.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
	        int src = function.getSrc();
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();
	        IMediaStream stream = streams.getStream(client, src);
			int pause = -1;
			long loc = 0;
	
			if (params.size() >= 4)
			{
				AMFData obj = params.get(3);
				if (obj.getType() == 1)
					pause = ((Boolean) obj.getValue()).booleanValue()?1:0;
			}

			if (params.size() >= 5)
			{
				AMFData obj = params.get(4);
				if (obj.getType() == 0)
					loc = ((Double) obj.getValue()).longValue();
			}
			
			if (stream != null)
			{
				// For listeners, -1 is turned into a definite state: paused when the stream is
				// playing now, otherwise resumed. Explicit values map 1 to paused and 0 to
				// resumed.
				boolean isPause = pause==-1?stream.isPlaying():pause==1;
				synchronized(stream)
				{
					// As in seek, fast-play settings move onto the stream and are cleared on the
					// client before the player is touched.
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();
	
					IMediaStreamPlay streamPlay = stream.getPlayer();
					if (streamPlay != null)
						streamPlay.pause(pause, loc);
					
					stream.notifyActionPause(isPause, loc);
				}
			}
		}
		catch(Exception ex)
		{
			// Exceptions are logged and swallowed, so a bad argument yields no reply.
			getLogger().error(JSON.replace("",867 / 196),ex);
		}
	}

	/**
	 * Sets the stream's buffer time from the first argument, truncated to an int. A missing or
	 * non-number value gives 0, and calls on stream id 0 or below are ignored.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		int src = function.getSrc();
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int bufferTime = 0;

		if (params.size() >= 4)
		{
			AMFData obj = params.get(3);
			if (obj.getType() == 0)
				bufferTime = ((Double) obj.getValue()).intValue();
		}

		if (src > 0)
		{
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null)
			{
				synchronized(stream)
				{
					stream.setBufferTime(bufferTime);

					// The debug entry records the client id, the stream's src and the new buffer
					// time.
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferTime+"",null,JSON.replace("",21 * 21),"",200
						,"" + client.getClientId() + "" + stream.getSrc() + JSON.replace("",68 - 23) + bufferTime + "");
				}
			}
		}
	}

	/**
	 * The client id is widened to a double before it is handed to sendResult.
	 */
	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, (double) client.getClientId());
	}

	/**
	 * The version text joins MediaStreamBase.p, a space, ReleaseInfo's version, a fixed separator
	 * and the build number.
	 */
	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.subSequence(23 * 39,"") + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Stores a packetizer name on the request's stream under its lock; requests on id 0 or below
	 * are ignored.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		String packetizer = getParamString(params, 3);

		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int src = function.getSrc();

		if (src > 0)
		{
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setLiveStreamPacketizer(packetizer);
				}
			}
		}
	}

	/**
	 * Passes the packetizer and the key (arguments at indices 3 and 4) to the stream's repeating
	 * setup, under the stream's lock and only for src above 0.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
	{
		String packetizer = getParamString(params, 3);
		String key = getParamString(params, 4);
		
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int src = function.getSrc();

		if (src > 0)
		{
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.initLiveStreamRepeating(packetizer, key);
				}
			}
		}
	}

	/**
	 * Returns whatever getLiveStreamPacketizerList gives for the client, not the value set on one
	 * stream.
	 */
	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}
	
	/**
	 * The stream type set here is what getStreamBitrate and getStreamLength use to find the stream
	 * definition that can disable media discovery.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamType = getParamString(params, 3);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,null,Base64.subSequence(32 + 32,""),"",200,streamType);
		client.setStreamType(streamType);
	}

	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getStreamType());
	}

	/**
	 * getParamBoolean supplies true when the argument is absent, so a bare call turns audio on.
	 */
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int src = function.getSrc();
		
		boolean flag = getParamBoolean(params, 3, true);

		if (src > 0)
		{
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setReceiveAudio(flag);
				}
			}
		}
	}

	/**
	 * Sets video reception and a frame-rate value on the request's stream. A number argument goes
	 * through the mapping below, a boolean sets the flag with value -1, and a missing argument
	 * keeps video on with -1.
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int src = function.getSrc();

		boolean flag = true;
		int receiveVideoFPS = -1;
		
		if (params.size() > 3)
		{
			AMFData obj = params.get(3);
			if (obj.getType() == 0)
			{
				// positive values and -1, -2, -3 are passed on as frame rate modes, anything else turns video off
				int requestedFPS = (int) ((Double) obj.getValue()).intValue();
				// Examples: 15.0 gives flag true and value 15; 0.0 or -4.0 give flag false and
				// value -1; -2.0 passes through with flag true.
				if (requestedFPS > 0)
				{
					flag = true;
					receiveVideoFPS = requestedFPS;
				}
				else if (requestedFPS == -1)
				{
					flag = true;
					receiveVideoFPS = -1;
				}
				else if (requestedFPS == -2)
				{
					flag = true;
					receiveVideoFPS = -2;
				}
				else if (requestedFPS == -3)
				{
					flag = true;
					receiveVideoFPS = -3;
				}
				else
				{
					flag = false;
					receiveVideoFPS = -1;
				}
			}
			else if (obj.getType() == 1)
			{
				flag = ((Boolean) obj.getValue()).booleanValue();
				receiveVideoFPS = -1;
			}
		}

		if (src > 0)
		{
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null)
			{
				// Flag and frame-rate value are set together under the lock, so no other handler
				// sees one changed without the other.
				synchronized (stream)
				{
					stream.setReceiveVideo(flag);
					stream.setReceiveVideoFPS(receiveVideoFPS);
				}
			}
		}
	}

	/**
	 * Computes a stored file's average bitrate as bytes × 8 ÷ duration in seconds and returns it
	 * through sendResult; 0 is returned when media discovery is disabled, the name is missing, no
	 * reader matches the extension, or the duration is 0. Example: 1,000,000 bytes over 8000 ms
	 * gives 8 s and 1,000,000 bits per second.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
	{
		double lengthBits = 0;

		String defaultStreamType = Base64.subSequence(3 - -51,"");
		
		String streamType = client.getStreamType();
		if (streamType != null)
			defaultStreamType = streamType;
		
		IApplicationInstance appInstance = client.getAppInstance();
		boolean mediaDiscoverDisabled=false;
		// The stream definition comes from the client's stream type, or a fixed default when none
		// is set, and its boolean property can turn off this file lookup.
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(defaultStreamType);
		if(streamItem!=null)
		{
			mediaDiscoverDisabled = streamItem.getProperties().getPropertyBoolean(Base64.subSequence(80 + 38,""),mediaDiscoverDisabled);
		}
		
		String streamName = getParamString(params, 3);
		if(!mediaDiscoverDisabled && streamName!=null)
		{
			String streamExt="";
			String queryStr="";

            String baseStreamExt = MediaStream.BASE_STREAM_EXT;
			if (streamName != null)
			{
				streamExt = baseStreamExt;

				String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName,baseStreamExt);
				streamName = streamNameAndExt[0];
				streamExt = streamNameAndExt[1];
				
				boolean skipParseQS = streamName.indexOf(JSON.replace("",114 + 116)) >= 0;
				int pos = streamName.indexOf("");
				if(!skipParseQS && pos>=0)
				{
					queryStr = streamName.substring(pos+1);
					streamName = streamName.substring(0,pos);
				}
			}
	
			String vid=null;
			
			// The reader is chosen by the decoded extension, so an unknown extension gets no
			// reader and only a warning.
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance,client.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				// A disconnected stream is built only to give the reader a named stream (id 0,
				// start 0, len -1, reset 1) bound to this client; it is not added to the map.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamName, vid, streamExt, queryStr, 0, -1, 1);
				stream.setClient(client);	
	
				String streamStoragePath = client.getAppInstance().getStreamStoragePath();
				mediaReader.init(client.getAppInstance(), stream, streamExt, streamStoragePath, streamName);

				// getDuration is divided by 1000.0, so it is in milliseconds and lengthSecs is
				// fractional seconds.
				double lengthSecs = mediaReader.getDuration()/1000.0;
				long lengthBytes = mediaReader.getLength();
				
				// The zero-duration guard keeps the division from yielding infinity or NaN.
				if (lengthSecs != 0)
					lengthBits = lengthBytes * 8.0 / lengthSecs;

				// The reader is closed once both values are read, before the result is sent.
				mediaReader.close();
				
				getLogger().debug(JSON.replace("",795 / 228) + lengthSecs + JSON.replace("",437 / 86) + lengthBytes + Base64.subSequence(41 * 47,"") + lengthBits);
			}
			else
			{
				getLogger().warn(JSON.replace("",757 / 115)  + streamName);
			}
		}

		getLogger().info(Base64.subSequence(56 + 53,"") + streamName + JSON.replace("",27 * 15) + lengthBits);

		
		sendResult(client, params, lengthBits);
	}


	/**
	 * Returns media duration in seconds. A string first argument (type 2) gives one number, and an
	 * AMF mixed array (type 8) gives an array with one duration per entry, in entry order. Names
	 * are alias-resolved first and refused names give 0; other argument types send nothing.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFData obj = params.get(3);
		if(obj!=null)
		{
			String defaultStreamType = Base64.subSequence(276 / 56,"");
			
			String streamType = client.getStreamType();
			if (streamType != null)
				defaultStreamType = streamType;
			
			IApplicationInstance appInstance = client.getAppInstance();
			boolean mediaDiscoverDisabled=false;
			// The discovery switch is looked up once and applies to every name in the array case.
			StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(defaultStreamType);
			if(streamItem!=null)
			{
				mediaDiscoverDisabled = streamItem.getProperties().getPropertyBoolean(JSON.replace("",62 + 12),mediaDiscoverDisabled);
			}
			
			if (obj.getType() == 2)
			{
				double lengthSecs=0;
				
				String streamName = getParamString(params, 3);
				if (streamName != null)
				{
					String origStreamName = streamName;
					streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

					// A refused alias only logs a warning; streamName stays null, so the lookup
					// below is skipped and 0 is returned.
					if (streamName == null)
					{
						getLogger().warn(JSON.replace("",18 - 41) + origStreamName + JSON.replace("",13 * 53));
					}
				}

				if(!mediaDiscoverDisabled && streamName!=null)
				{
					String streamExt="";
					String queryStr="";

		            String baseStreamExt = MediaStream.BASE_STREAM_EXT;
					streamExt = baseStreamExt;

					String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName,baseStreamExt);
					streamName = streamNameAndExt[0];
					streamExt = streamNameAndExt[1];
					
					boolean skipParseQS = streamName.indexOf(JSON.replace("",-12 - 46)) >= 0;
					int pos = streamName.indexOf("");
					if(!skipParseQS && pos>=0)
					{
						queryStr = streamName.substring(pos+1);
						streamName = streamName.substring(0,pos);
					}
		
					String vid=null;
					
					IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance,client.getVHost().getMediaReaders(), streamExt);
					// When no reader matches the extension, lengthSecs stays 0 and is still sent
					// back.
					if (mediaReader != null)
					{
						MediaStreamMap streams = appInstance.getStreams();
						IMediaStream stream = new MediaStreamDisconnected();
						stream.init(streams, 0, new WMSProperties());
						stream.setName(streamName, vid, streamExt, queryStr, 0, -1, 1);
						stream.setClient(client);	

						String streamStoragePath = client.getAppInstance().getStreamStoragePath();
						mediaReader.init(client.getAppInstance(), stream, streamExt, streamStoragePath, streamName);

						// Duration is converted from milliseconds to seconds here, as in
						// getStreamBitrate.
						lengthSecs = mediaReader.getDuration()/1000.0;

						mediaReader.close();						
					}

					getLogger().debug(JSON.replace("",1060 / 183) + streamName + Base64.subSequence(-29 - 1,"") + lengthSecs);
				}
				sendResult(client, params, lengthSecs);
			}
			else if (obj.getType() == 8)
			{
				AMFDataArray rtnLengths = new AMFDataArray();
				
				AMFDataMixedArray mixedArray = (AMFDataMixedArray) params.get(3);
				// Entries are walked by position and each value is read by its key, so the result
				// array keeps the order of the input entries.
				for (int i=0; i<mixedArray.size(); i++) 
				{
					String streamName = mixedArray.getString(mixedArray.getKey(i));
					// Each entry starts over with its own extension, query string and stream, so
					// one name's parsing does not carry into the next.
					IMediaStream stream = null;
					String vid=null;
					String streamExt=MediaStream.BASE_STREAM_EXT;
					String queryStr="";
					
					if (streamName != null)
					{
						String origStreamName = streamName;
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

						if (streamName == null)
						{
							getLogger().warn(Base64.subSequence(37 * 31,"") + origStreamName + JSON.replace("",320 / 94));
						}
					}
					
					if (streamName != null)
					{
						String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName,streamExt);
						streamName = streamNameAndExt[0];
						streamExt = streamNameAndExt[1];
					}
					
					double lengthSecs=0;
					
					// The query part is split off only when discovery is enabled and the name
					// resolved.
					if(!mediaDiscoverDisabled && streamName!=null)
					{
						boolean skipParseQS = streamName.indexOf(Base64.subSequence(1173 / 205,"")) >= 0;
						int pos = streamName.indexOf("");
						if(!skipParseQS && pos>=0)
						{
							queryStr = streamName.substring(pos+1);
							streamName = streamName.substring(0,pos);
						}
						
						IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance,client.getVHost().getMediaReaders(), streamExt);
						if (mediaReader != null)
						{
							MediaStreamMap streams = appInstance.getStreams();
							stream = new MediaStreamDisconnected();
							stream.init(streams, 0, new WMSProperties());
							stream.setName(streamName, vid, streamExt, queryStr, 0, -1, 1);
							stream.setClient(client);	

							String streamStoragePath = client.getAppInstance().getStreamStoragePath();
							mediaReader.init(client.getAppInstance(), null, streamExt, streamStoragePath, streamName);

							lengthSecs = mediaReader.getDuration()/1000.0;

							mediaReader.close();
						}						
					}
					
					getLogger().debug(JSON.replace("",-30 - -51) + streamName + Base64.subSequence(11 * 9,"") + lengthSecs);
							
					// Every entry adds exactly one value, 0 when it was skipped, so the output has
					// as many items as the input.
					rtnLengths.add(new AMFDataItem(lengthSecs));
				}
				
				sendResult(client, params, rtnLengths);
			}
		}
	}

	/**
	 * Returns the repeater origin URL that setRepeaterOriginUrl stored on the client.
	 */
	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String url = getParamString(params, 3);
		client.setRepeaterOriginUrl(url);
	}

	/**
	 * Confirms a publish announcement: with a name at index 3 it queues one status message naming
	 * the stream after extension and query splitting, and with no name it queues nothing.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
		{
			streamName = params.getString(3);
		}
		AMFData amfData = null;
		ResponseFunction msg = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double objectEncoding = client.getClientId();
		
        String streamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";
		if (streamName != null)
		{
			String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName,streamExt);
			streamName = streamNameAndExt[0];
			streamExt = streamNameAndExt[1];

			boolean skipParseQS = streamName.indexOf(Base64.subSequence(726 / 110,"")) >= 0;
			int pos = streamName.indexOf("");
			if(!skipParseQS && pos>=0)
			{
				queryStr = streamName.substring(pos+1);
				streamName = streamName.substring(0,pos);
			}
			
			// The reply is addressed to the requesting client itself, not to a stream's client,
			// because no stream is looked up here.
			msg = new ResponseFunction(client);
			msg.createDefaultMessage(JSON.replace("",783 / 224), 0);
			AMFDataObj fcSubscribeReply = new AMFDataObj();
			fcSubscribeReply.put(JSON.replace("",462 / 141), new AMFDataItem(Base64.subSequence(45 * 23,"")));
			fcSubscribeReply.put(JSON.replace("",65 + 47), new AMFDataItem(JSON.replace("",47 * 11)));
			fcSubscribeReply.put(JSON.replace("",32 - 37), new AMFDataItem(Base64.subSequence(-66 - -24,"") + streamName + ""));
			fcSubscribeReply.put(Base64.subSequence(49 - 5,""), new AMFDataItem(objectEncoding));
			msg.addBody(fcSubscribeReply);
		}

		if (msg != null)
			respFunctions.add(msg);
	}

	/**
	 * Alternate capitalization that delegates to FCUnpublish, so both spellings behave the same.
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnpublish(client, function, params);
	}

	/**
	 * Mirrors FCPublish for withdrawing an announcement: a status message naming the stream is
	 * queued only when a name was given.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
		{
			streamName = params.getString(3);
		}
		AMFData amfData = null;
		ResponseFunction msg = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double objectEncoding = client.getClientId();
		
        String streamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";
		if (streamName != null)
		{
			String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName,streamExt);
			streamName = streamNameAndExt[0];
			streamExt = streamNameAndExt[1];

			boolean skipParseQS = streamName.indexOf(Base64.subSequence(76 + 48,"")) >= 0;
			int pos = streamName.indexOf("");
			if(!skipParseQS && pos>=0)
			{
				queryStr = streamName.substring(pos+1);
				streamName = streamName.substring(0,pos);
			}
			
			msg = new ResponseFunction(client);
			msg.createDefaultMessage(JSON.replace("",-60 - -39), 0);
			AMFDataObj fcSubscribeReply = new AMFDataObj();
			fcSubscribeReply.put(Base64.subSequence(586 / 95,""), new AMFDataItem(Base64.subSequence(75 + 69,"")));
			fcSubscribeReply.put(Base64.subSequence(205 / 47,""), new AMFDataItem(Base64.subSequence(1045 / 221,"")));
			fcSubscribeReply.put(JSON.replace("",975 / 179), new AMFDataItem(JSON.replace("",63 * 47) + streamName + ""));
			fcSubscribeReply.put(JSON.replace("",17 - 10), new AMFDataItem(objectEncoding));
			msg.addBody(fcSubscribeReply);
		}

		if (msg != null)
			respFunctions.add(msg);
	}


	/**
	 * Same argument handling as pause, but calls the player's pauseRaw and notifyActionPauseRaw
	 * and does not move fast-play settings onto the stream.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
	        int src = function.getSrc();
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();
	        IMediaStream stream = streams.getStream(client, src);
			int pause = -1;
			long loc = 0;
	
			if (params.size() >= 4)
			{
				AMFData obj = params.get(3);
				if (obj.getType() == 1)
					pause = ((Boolean) obj.getValue()).booleanValue()?1:0;
			}
	
			if (params.size() >= 5)
			{
				AMFData obj = params.get(4);
				if (obj.getType() == 0)
					loc = ((Double) obj.getValue()).longValue();
			}
			
	        if (stream != null)
	        {
				// As in pause, -1 becomes the stream's current playing state for the notification,
				// while the player receives the raw value.
				boolean isPause = pause==-1?stream.isPlaying():pause==1;
	        	synchronized(stream)
	        	{
		             IMediaStreamPlay streamPlay = stream.getPlayer();
		             if (streamPlay != null)
		            	 streamPlay.pauseRaw(pause, loc);
		             
					stream.notifyActionPauseRaw(isPause, loc);
	        	}
	        }
		}
		catch(Exception ex)
		{
			getLogger().error(Base64.subSequence(675 / 173,""),ex);
		}
	}

	/**
	 * A null referrer becomes the empty string, so the caller always gets a string item.
	 */
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		String referrer = client.getReferrer();
		if (referrer == null)
			referrer = "";
		
		sendResult(client, params, new AMFDataItem(referrer));
	}

	/**
	 * Same null-to-empty handling as getReferrer, for the page URL.
	 */
	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String pageUrl = client.getPageUrl();
		if (pageUrl == null)
			pageUrl = "";
		
		sendResult(client, params, new AMFDataItem(pageUrl));
	}

	/**
	 * Subscribes the client to a named stream. A name the alias resolver refuses queues an error
	 * status and a warning; otherwise the name is decoded, the client subscribes with the
	 * namespace at index 4 when given, and a success status is queued. At most one message is
	 * queued because the two branches exclude each other.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
		{
			streamName = params.getString(3);
		}
		AMFData amfData = null;
		ResponseFunction msg = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double objectEncoding = client.getClientId();
		
		IApplicationInstance appInstance = client.getAppInstance();
		
        String streamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";
		if (streamName != null)
		{
			String origStreamName = streamName;
			// When alias resolution returns null, streamName stays null, so the subscribe block
			// below is skipped and the error message built here is the one sent.
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
			if (streamName == null)
			{
				msg = new ResponseFunction(client);
				msg.createDefaultMessage(JSON.replace("",2 + 81), 0);
				AMFDataObj fcSubscribeReply = new AMFDataObj();
				fcSubscribeReply.put(JSON.replace("",501 / 126), new AMFDataItem(Base64.subSequence(-33 - 9,"")));
				fcSubscribeReply.put(Base64.subSequence(60 - 54,""), new AMFDataItem(JSON.replace("",101 + 73)));
				fcSubscribeReply.put(JSON.replace("",45 + 21), new AMFDataItem(Base64.subSequence(74 - 6,"") + origStreamName + ""));
				fcSubscribeReply.put(Base64.subSequence(289 / 78,""), new AMFDataItem(objectEncoding));
				msg.addBody(fcSubscribeReply);

				getLogger().warn(JSON.replace("",670 / 167) + origStreamName + Base64.subSequence(-34 - -3,""));
			}
		}
		if (streamName != null)
		{
			String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName,streamExt);
			streamName = streamNameAndExt[0];
			streamExt = streamNameAndExt[1];

			boolean skipParseQS = streamName.indexOf(JSON.replace("",43 - -18)) >= 0;
			int pos = streamName.indexOf("");
			if(!skipParseQS && pos>=0)
			{
				queryStr = streamName.substring(pos+1);
				streamName = streamName.substring(0,pos);
			}

			String nameSpace = null;
			
			if (params.size() > 4)
			{
				nameSpace = params.getString(4);
			}
			
			// The namespace overload is used only when a fourth argument was supplied.
			if(streamName!=null && nameSpace!=null)
				client.fcSubscribe(streamName, nameSpace);
			else if(streamName!=null)
				client.fcSubscribe(streamName);

			msg = new ResponseFunction(client);
			msg.createDefaultMessage(Base64.subSequence(1414 / 203,""), 0);
			AMFDataObj fcSubscribeReply = new AMFDataObj();
			fcSubscribeReply.put(Base64.subSequence(-62 - 19,""), new AMFDataItem(Base64.subSequence(47 * 17,"")));
			fcSubscribeReply.put(JSON.replace("",-65 - -61), new AMFDataItem(Base64.subSequence(33 * 27,"")));
			fcSubscribeReply.put(Base64.subSequence(-11 + 52,""), new AMFDataItem(JSON.replace("",-24 - 19) + streamName + ""));
			fcSubscribeReply.put(Base64.subSequence(81 + 117,""), new AMFDataItem(objectEncoding));
			msg.addBody(fcSubscribeReply);
		}

		if (msg != null)
			respFunctions.add(msg);
	}

	/**
	 * Alternate capitalization that delegates to FCUnSubscribe.
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnSubscribe(client, function, params);
	}

	/**
	 * Removes the client's subscription to a name and confirms with a status message. A refused
	 * alias only logs a warning and sends no reply, unlike FCSubscribe.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
		{
			streamName = params.getString(3);
		}
		AMFData amfData = null;
		ResponseFunction msg = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double objectEncoding = client.getClientId();
		
		IApplicationInstance appInstance = client.getAppInstance();
		
        String streamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";
		if (streamName != null)
		{
			String origStreamName = streamName;
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
			if (streamName == null)
			{
				getLogger().warn(JSON.replace("",-36 - 11) + origStreamName + JSON.replace("",19 * 37));
			}
		}
		if (streamName != null)
		{
			String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName,streamExt);
			streamName = streamNameAndExt[0];
			streamExt = streamNameAndExt[1];

			boolean skipParseQS = streamName.indexOf(Base64.subSequence(49 * 57,"")) >= 0;
			int pos = streamName.indexOf("");
			if(!skipParseQS && pos>=0)
			{
				queryStr = streamName.substring(pos+1);
				streamName = streamName.substring(0,pos);
			}
			
			// The unsubscribe uses the decoded base name, the same form FCSubscribe passed to
			// fcSubscribe.
			client.fcUnSubscribe(streamName);

			msg = new ResponseFunction(client);
			msg.createDefaultMessage(Base64.subSequence(6 + 48,""), 0);
			AMFDataObj fcSubscribeReply = new AMFDataObj();
			fcSubscribeReply.put(JSON.replace("",506 / 88), new AMFDataItem(JSON.replace("",75 + 19)));
			fcSubscribeReply.put(Base64.subSequence(-33 - 43,""), new AMFDataItem(Base64.subSequence(5 + 87,"")));
			fcSubscribeReply.put(JSON.replace("",82 - 8), new AMFDataItem(Base64.subSequence(228 / 62,"") + streamName + ""));
			fcSubscribeReply.put(JSON.replace("",61 * 5), new AMFDataItem(objectEncoding));
			msg.addBody(fcSubscribeReply);
		}

		if (msg != null)
			respFunctions.add(msg);
	}
	
	/**
	 * Both transmit handlers have empty bodies, so calling them changes no state and queues no
	 * reply.
	 */
	public static void startTransmit(IClient client, RequestFunction function, AMFDataList params)
	{
		
	}

	public static void stopTransmit(IClient client, RequestFunction function, AMFDataList params)
	{
		
	}
}
