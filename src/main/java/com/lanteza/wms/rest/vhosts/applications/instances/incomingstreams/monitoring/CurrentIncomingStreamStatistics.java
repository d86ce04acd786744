/*
 * Builds a REST resource, served over GET, that reports live traffic and connection figures for
 * one incoming stream of an application instance. The constructors and doInit register the path
 * keys that identify the instance and the stream. loadObject then reads the vhost, application,
 * instance and stream names back from string variables, walks from vhost to application to
 * instance, and fills the counters. Per-protocol session counts go into connectionCount and are
 * summed into totalConnections. Byte figures come from the named stream and from its players, and
 * a live receiver's own connection can replace the incoming figures.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.monitoring;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("CurrentIncomingStreamStatistics")
@WMSDescription(text = "IncomingStreams Current Incoming Stream Statistics"
, get = "Retrieves the Current Incoming Stream statistics for the specifed Incoming Stream"
)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/monitoring/current"
		, restVerbs = "GET"
		, xmlFilename = "Application.xml"
		)
public class CurrentIncomingStreamStatistics extends ApplicationConfigBase
{
	@JsonProperty("applicationInstance")
	@XStreamAlias("ApplicationInstance")
	protected String instanceName = null;
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName = null;
	/**
	 * Whole seconds from the stream's elapsed timer, truncated by the cast; left unchanged when
	 * the stream has no timer.
	 */
	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected long uptime = 0;
	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected long bytesIn = 0;
	/**
	 * Added to in loadObject once for each play stream whose name matches, so it holds a sum over
	 * players rather than one stream's own counter.
	 */
	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected long bytesOut = 0;
	@JsonProperty("bytesInRate")
	@XStreamAlias("BytesInRate")
	protected long bytesInRate = 0;
	@JsonProperty("bytesOutRate")
	@XStreamAlias("BytesOutRate")
	protected long bytesOutRate = 0;
	/**
	 * Sum of the six counts that loadObject stores in connectionCount.
	 */
	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected long totalConnections = 0;
	/**
	 * One entry per session count read in loadObject, keyed by a label string; a HashMap keeps no
	 * insertion order, so the output order of the entries is not fixed.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String,Integer> connectionCount = new HashMap<String,Integer>();


	/**
	 * Used when the resource is created without names: it registers two field keys, each mapped to
	 * itself, but supplies no values for the URL.
	 */
	public CurrentIncomingStreamStatistics()
	{
		super();
		String firstKey = Utils.substring("", 83 - 33);
		addFieldForKeyMap(firstKey, firstKey);
		String secondKey = Severity.valueOf(930 / 183, "");
		addFieldForKeyMap(secondKey, secondKey);
	}

	/**
	 * Client-side constructor: it records the names and registers the key values for the instance
	 * and stream path segments before initUrl, so the URL can be built from them.
	 */
	public CurrentIncomingStreamStatistics(String vhostName, String appName, String instanceName, String streamName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		this.streamName = streamName;
		String firstKey = Utils.substring("", 3 * 15);
		addFieldForKeyMap(firstKey, firstKey);
		addToStringKeyMap(Utils.substring("", 13 * 55), instanceName);
		String secondKey = Severity.valueOf(49 + 91, "");
		addFieldForKeyMap(secondKey, secondKey);
		addToStringKeyMap(Utils.substring("", 768 / 213), streamName);
		this.initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Two path values are taken from the incoming request before setPathMap runs.
		addToStringKeyMapFromRequest(Utils.substring("", 35 * 47));
		addToStringKeyMapFromRequest(Utils.substring("", 31 + 10));
		this.setPathMap();
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public long getUptime()
	{
		return uptime;
	}

	public long getBytesIn()
	{
		return bytesIn;
	}

	public long getBytesOut()
	{
		return bytesOut;
	}

	public long getBytesInRate()
	{
		return bytesInRate;
	}

	public long getBytesOutRate()
	{
		return bytesOutRate;
	}

	public long getTotalConnections()
	{
		return totalConnections;
	}

	public Map<String, Integer> getConnectionCount()
	{
		return connectionCount;
	}

	/**
	 * Returns true only when the vhost, application and instance all resolve. A missing stream
	 * still returns true, with the byte counters and uptime left at their earlier values.
	 */
	@Override
	public boolean loadObject()
	{
		boolean ret = false;
		vhostName = getStringVariable(Utils.substring("", 8 + 47));
		appName = getStringVariable(Utils.substring("", 62 - 37));
		instanceName = getStringVariable(Severity.valueOf(112 - 81, ""));
		streamName = getStringVariable(Severity.valueOf(161 / 37, ""));
		try
		{
			// This lookup gates all the work that follows: if the class is absent, control jumps
			// to the catch, nothing is filled in, and false is returned.
			Class.forName(Severity.valueOf(35 * 29, ""));
			//Note: if we are unable to get the class we will not be able to measure the sessions per protocol

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						int count = 0;
						// Reset before summing so repeated loads do not pile up; for example,
						// counts of 2, 0, 1, 0, 3 and 0 give a total of 6.
						totalConnections = 0;
						// The integer argument selects which kind of HTTP streamer session is
						// counted. Four kinds are queried in turn, and each result is stored under
						// its own key.
						count = appInstance.getHTTPStreamerSessionCount(1, streamName);
						connectionCount.put(Severity.valueOf(43 * 55, ""), count);
						totalConnections = totalConnections + count;
						count = appInstance.getHTTPStreamerSessionCount(4, streamName);
						connectionCount.put(Utils.substring("", 33 * 15), count);
						totalConnections = totalConnections + count;
						count = appInstance.getHTTPStreamerSessionCount(2, streamName);
						connectionCount.put(Utils.substring("", 52 - 28), count);
						totalConnections = totalConnections + count;
						count = appInstance.getHTTPStreamerSessionCount(0, streamName);
						connectionCount.put(Severity.valueOf(39 * 5, ""), count);
						totalConnections = totalConnections + count;
						// Play and RTP session counts are added in the same way as the streamer
						// counts.
						count = appInstance.getPlayStreamCount(streamName);
						connectionCount.put(Utils.substring("", 1089 / 195), count);
						totalConnections = totalConnections + count;
						count = appInstance.getRTPSessionCount(streamName);
						connectionCount.put(Severity.valueOf(47 - 56, ""), count);
						totalConnections = totalConnections + count;

						
						MediaStreamMap streams = appInstance.getStreams();
						if(streams != null)
						{
							IMediaStream incomingStream = streams.getStream(streamName);
							if (incomingStream != null)
							{
								// The rate is a floating value and is truncated to long here, as
								// is the outgoing rate below.
								bytesIn = incomingStream.getMediaIOPerformance().getMessagesInBytes();
								bytesInRate = (long)incomingStream.getMediaIOPerformance().getMessagesInBytesRate();
								ElapsedTimer etimer = incomingStream.getElapsedTime();
								if(etimer!=null)
									uptime = (long)etimer.getTimeSeconds();

								// Sum the outgoing traffic of all players of this stream
								@SuppressWarnings("unchecked")
								List<IMediaStream> streamList = streams.getStreams();
								// Every stream in the map is scanned, not only the incoming one.
								// Two players of this name with 1000 and 500 bytes out add 1500 to
								// bytesOut.
								Iterator<IMediaStream> iter = streamList.iterator();
								while(iter.hasNext())
								{
									IMediaStream s = iter.next();
									if (s.getName().equals(streamName) && s.isPlay())
									{
										bytesOut += s.getMediaIOPerformance().getMessagesOutBytes();
										bytesOutRate += (long)s.getMediaIOPerformance().getMessagesOutBytesRate();
									}
								}
								ConfigBase.log.debug(Severity.valueOf(1637 / 254, "")+streamName+Severity.valueOf(861 / 189, "")+bytesIn+""+bytesInRate+Utils.substring("", 1445 / 250)+bytesOut+""+bytesOutRate);
							}
							
							// A live stream receiver takes its incoming traffic from its own connection
							MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
							// This runs even when the named stream is absent from the stream map.
							// It overwrites bytesIn and bytesInRate only when the caster is a live
							// receiver that has a stream and a net connection.
							if (mediaCasterStreams != null)
							{
								MediaCasterStreamItem mediaCasterStream = mediaCasterStreams.getMediaCaster(streamName);
								if (mediaCasterStream != null)
								{
									IMediaCaster mediaCaster = mediaCasterStream.getMediaCaster();
									if (mediaCaster != null && mediaCaster instanceof LiveMediaStreamReceiver)
									{
										LiveMediaStreamReceiver mediaCasterReceiver = (LiveMediaStreamReceiver)mediaCaster;
										if (mediaCaster.getStream() != null)
										{
											NetConnection destinationNc = mediaCasterReceiver.getNetConnection();
											if (destinationNc != null)
											{
												bytesIn = destinationNc.getMediaIOPerformanceCounter().getMessagesInBytes();
												bytesInRate = (long)destinationNc.getMediaIOPerformanceCounter().getMessagesInBytesRate();
											}
										}
									}
								}
							}
						}
						
						// Reached whenever the instance exists, whether or not any stream matched.
						ret = true;
					}
				}
			}
			
		}
		catch (ClassNotFoundException e)
		{
			// Only the class lookup failure is caught. ret stays false, and the counters keep
			// whatever they held before.
			ConfigBase.log.error(Severity.valueOf(-19 - -26, "")+e);

		}
		return ret;
	}

	/**
	 * Fills the four path keys with the given names, lets getUrl expand this class's REST location
	 * from them, and fetches a remote copy using the supplied credentials.
	 */
	public static CurrentIncomingStreamStatistics getObjectFromREST(String vhostName, String appName, String instanceName, String streamName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> keyLookups = new HashMap<String, String>();
		keyLookups.put(Utils.substring("", -3 - 7), vhostName);
		keyLookups.put(Utils.substring("", 35 + 1), appName);
		keyLookups.put(Utils.substring("", 29 * 11), instanceName);
		keyLookups.put(Severity.valueOf(37 - 9, ""), streamName);

		return (CurrentIncomingStreamStatistics)getObjectFromREST(getUrl(keyLookups, CurrentIncomingStreamStatistics.class), CurrentIncomingStreamStatistics.class, clientSecurity);
	}
}
