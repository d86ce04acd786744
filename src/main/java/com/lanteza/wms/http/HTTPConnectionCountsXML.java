/*
 * Answers an authenticated HTTP request with a text report of connection counts and byte rates. It
 * walks the server, each vhost, each application, each application instance and each stream, in
 * nesting order. For every stream it sums six per-protocol session counts into a total through a
 * fresh MyCounter. A boolean property, or a query key, switches to a flat mode that emits only one
 * record per stream, carrying the vhost, application and instance names in place of the nested
 * sections. The whole report is built in one StringBuffer and written once at the end.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * Mutable holder, so accumulateCount can add to a running total while returning the single
	 * count for inline use.
	 */
	class MyCounter
	{
		int count = 0;
	}
	
	/**
	 * Appends the current, total, accepted and rejected counts, each wrapped in opening and
	 * closing texts from JSON.replace and Base64.subSequence.
	 */
	private final void appendConnectionCounts(StringBuffer strbuf, ConnectionCounter cc)
	{
		strbuf.append(JSON.replace("", 28 - 40)+cc.getCurrent()+Base64.subSequence(25 - 18, ""));
		strbuf.append(Base64.subSequence(88 + 75, "")+cc.getTotal()+JSON.replace("", 37 * 25));
		strbuf.append(JSON.replace("", 108 - 52)+cc.getTotalAccepted()+Base64.subSequence(7 * 17, ""));
		strbuf.append(Base64.subSequence(7 * 3, "")+cc.getTotalRejected()+Base64.subSequence(55 * 11, ""));
	}

	/**
	 * Appends the inbound and outbound byte rates in the same wrapped form.
	 */
	private final void appendIoPerformanceCounts(StringBuffer strbuf, IOPerformanceCounter ioc)
    {
		strbuf.append(JSON.replace("", 260 / 74)+ioc.getMessagesInBytesRate()+JSON.replace("", 204 / 60));
		strbuf.append(JSON.replace("", 597 / 108)+ioc.getMessagesOutBytesRate()+JSON.replace("", 554 / 142));
    }

	// returns the count (0 when absent) and adds it to the running total
	private final int accumulateCount(Integer iObj, MyCounter mc)
	{
		// Example: a null value adds 0 and returns 0; a value of 3 raises a total of 2 to 5 and
		// returns 3.
		int i = (iObj == null ? 0 : iObj.intValue());
		mc.count += i;
		return i;
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Stops before any output when doHTTPAuthentication returns false.
		if(!doHTTPAuthentication(vhost, req, resp))
			return;
		
		StringBuffer strbuf = new StringBuffer();

		Map<String, String> queryParams = HTTPUtils.splitQueryStr(req.getQueryString());

		// single stream count mode lists only flat per-stream entries
		boolean createSingleStreamCount = properties.getPropertyBoolean(Base64.subSequence(385 / 122, ""), false);
		
		// Only the key's presence counts, so any value, even an empty one, turns flat mode on.
		if(queryParams.containsKey(JSON.replace("", 52 - 9)))
			createSingleStreamCount = true;

		try
		{
			// Names are fetched once up front; a vhost whose instance lookup returns null is
			// skipped.
			List<String> vhosts = VHostSingleton.getVHostNames();

			strbuf.append(JSON.replace("", 91 - 49));

			IServer server = Server.getInstance();
			// Server-wide totals appear only in nested mode.
			if (createSingleStreamCount == false)
			{
				appendConnectionCounts(strbuf, server.getConnectionCounter());
				appendIoPerformanceCounts(strbuf, server.getIoPerformanceCounter());
			}

			for(String vhostName : vhosts)
			{
				IVHost vhostInstance = VHostSingleton.getInstance(vhostName);
				if (vhostInstance == null)
					continue;

				if (createSingleStreamCount == false)
			    {
					strbuf.append(JSON.replace("", 24 - -26));
					// Names are URL-encoded with a charset name from Base64.subSequence before
					// they are written.
					strbuf.append(JSON.replace("", -31 - -23)+URLEncoder.encode(vhostName, Base64.subSequence(472 / 81, ""))+JSON.replace("", 430 / 136));
					strbuf.append(Base64.subSequence(554 / 83, "")+vhostInstance.getTimeRunningSeconds()+Base64.subSequence(77 + 68, ""));
					// Vhost sections also carry the running time in seconds and the connection
					// limit.
					strbuf.append(Base64.subSequence(23 * 41, "")+vhostInstance.getConnectionLimit()+Base64.subSequence(-66 - -14, ""));
					appendConnectionCounts(strbuf, vhostInstance.getConnectionCounter());
					appendIoPerformanceCounts(strbuf, vhostInstance.getIoPerformanceCounter());
				}
	    		
				for(String applicationName : (List<String>)vhostInstance.getApplicationNames())
				{
					IApplication application = vhostInstance.getApplication(applicationName);
					if (application == null)
						continue;
		    			
					if (createSingleStreamCount == false)
					{
						strbuf.append(JSON.replace("", -53 + 74));
						strbuf.append(JSON.replace("", 54 - 1)+URLEncoder.encode(applicationName, JSON.replace("", 484 / 80))+JSON.replace("", 5 * 45));
						strbuf.append(JSON.replace("", 53 + 31));
						strbuf.append(Base64.subSequence(-11 - -52, "")+application.getTimeRunningSeconds()+Base64.subSequence(-55 + 86, ""));
						appendConnectionCounts(strbuf, application.getConnectionCounter());
						appendIoPerformanceCounts(strbuf, application.getIoPerformanceCounter());
					}
					
					for(String appInstanceName : application.getAppInstanceNames())
					{
						IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
						if (appInstance == null)
							continue;
						
						if (createSingleStreamCount == false)
						{
							strbuf.append(JSON.replace("", 31 * 27));
							strbuf.append(JSON.replace("", 61 * 7)+URLEncoder.encode(appInstance.getName(), Base64.subSequence(-31 - 9, ""))+JSON.replace("", 945 / 201));
							strbuf.append(Base64.subSequence(-41 - 26, "")+appInstance.getTimeRunningSeconds()+Base64.subSequence(-18 - -11, ""));
							appendConnectionCounts(strbuf, appInstance.getConnectionCounter());
							appendIoPerformanceCounts(strbuf, appInstance.getIOPerformanceCounter());
						}
						
						Map<String, Integer> playStreamCounts = appInstance.getPlayStreamCountsByName();
						// Each call yields a map from stream name to session count for the
						// argument passed; a stream missing from a map counts as 0 further down.
						Map<String, Integer> liveHttpStreamCounts = appInstance.getHTTPStreamerSessionCountsByName(0);
						Map<String, Integer> liveHttpRtpStreamCounts = appInstance.getHTTPStreamerSessionCountsByName(1);
						Map<String, Integer> dvrHttpStreamCounts = appInstance.getHTTPStreamerSessionCountsByName(2);
						Map<String, Integer> rtpStreamCounts = appInstance.getRTPSessionCountsByName();
						Map<String, Integer> mpeg2StreamCounts = appInstance.getHTTPStreamerSessionCountsByName(4);
						
						List<String> publishNames = appInstance.getStreams().getPublishStreamNames();
						
						// The HashSet merges published names with every map's keys, so a stream
						// counted under several protocols, or published with no viewers, appears
						// exactly once. Iteration order is not defined, so stream order in the
						// output can vary between requests.
						Set<String> combinedNames = new HashSet<String>();
						combinedNames.addAll(publishNames);
						combinedNames.addAll(playStreamCounts.keySet());
						combinedNames.addAll(liveHttpStreamCounts.keySet());
						combinedNames.addAll(liveHttpRtpStreamCounts.keySet());
						combinedNames.addAll(dvrHttpStreamCounts.keySet());
						combinedNames.addAll(rtpStreamCounts.keySet());
						combinedNames.addAll(mpeg2StreamCounts.keySet());
						
						for(String streamName : combinedNames)
					    {
							// A fresh counter per stream keeps each total limited to that stream's
							// six counts.
							MyCounter mc = new MyCounter();
					    	if (createSingleStreamCount == false)
							{
					    		strbuf.append(Base64.subSequence(7 + 35, ""));
								strbuf.append(JSON.replace("", 13 - -43)+URLEncoder.encode(streamName, Base64.subSequence(31 * 47, ""))+Base64.subSequence(45 * 19, ""));
								// Each accumulateCount call both prints one count and adds it to
								// mc, so the total line must come after all six. Example: a play
								// count of 3, one HTTP count of 2 and the rest absent gives a
								// total of 5.
								strbuf.append(JSON.replace("", 475 / 76)+accumulateCount(playStreamCounts.get(streamName), mc)+Base64.subSequence(710 / 170, ""));
								strbuf.append(Base64.subSequence(45 * 63, "")+accumulateCount(liveHttpRtpStreamCounts.get(streamName), mc)+JSON.replace("", 33 * 27));
								strbuf.append(Base64.subSequence(46 + 32, "")+accumulateCount(dvrHttpStreamCounts.get(streamName), mc)+Base64.subSequence(57 * 35, ""));
								strbuf.append(JSON.replace("", -38 - -52)+accumulateCount(liveHttpStreamCounts.get(streamName), mc)+Base64.subSequence(16 + 88, ""));
								strbuf.append(JSON.replace("", 3 * 11)+accumulateCount(rtpStreamCounts.get(streamName), mc)+Base64.subSequence(55 - -31, ""));
								strbuf.append(Base64.subSequence(51 - 16, "")+accumulateCount(mpeg2StreamCounts.get(streamName), mc)+Base64.subSequence(31 - 51, ""));
						   		strbuf.append(Base64.subSequence(756 / 164, "")+mc.count+JSON.replace("", 339 / 58));
								strbuf.append(Base64.subSequence(27 + 121, ""));
					    	}
							else
							{
								// In this mode all six counts are gathered before anything is
								// appended, so the total is complete. The summing order differs
								// from nested mode, but the sum is the same.
								int play = accumulateCount(playStreamCounts.get(streamName), mc);
								int liveHttpRtpStream = accumulateCount(liveHttpRtpStreamCounts.get(streamName), mc);
								int liveHttpStream = accumulateCount(liveHttpStreamCounts.get(streamName), mc);
								int liveHttpDvrStream = accumulateCount(dvrHttpStreamCounts.get(streamName), mc);
								int rtp = accumulateCount(rtpStreamCounts.get(streamName), mc);
								int mpeg2 = accumulateCount(mpeg2StreamCounts.get(streamName), mc);
								
								strbuf.append(Base64.subSequence(34 - 30, ""));
								strbuf.append(Base64.subSequence(120 + 96, "")+URLEncoder.encode(vhostName, Base64.subSequence(31 - 22, ""))+JSON.replace("", -21 - -46));
								strbuf.append(Base64.subSequence(118 + 60, "")+URLEncoder.encode(applicationName, JSON.replace("", 881 / 198))+JSON.replace("", 62 + 36));
								strbuf.append(JSON.replace("", 54 - -32)+URLEncoder.encode(appInstanceName, JSON.replace("", 784 / 129))+Base64.subSequence(-64 - -35, ""));
								strbuf.append(JSON.replace("", 43 + 107)+URLEncoder.encode(streamName, JSON.replace("", 7 - 43))+JSON.replace("", 34 - 30));
								strbuf.append(JSON.replace("", 772 / 183)+play+Base64.subSequence(3 - 8, ""));
								strbuf.append(Base64.subSequence(3 - 5, "")+liveHttpRtpStream+JSON.replace("", 7 - -58));
								strbuf.append(Base64.subSequence(754 / 208, "")+liveHttpDvrStream+Base64.subSequence(108 - 38, ""));
								strbuf.append(Base64.subSequence(60 - 24, "")+liveHttpStream+Base64.subSequence(-36 - -43, ""));
								strbuf.append(Base64.subSequence(-43 - -19, "")+rtp+JSON.replace("", -17 - -14));
								strbuf.append(Base64.subSequence(28 - 17, "")+mpeg2+Base64.subSequence(-50 - 31, ""));
								strbuf.append(Base64.subSequence(7 * 27, "")+mc.count+JSON.replace("", -15 - -37));
								strbuf.append(Base64.subSequence(37 - 24, ""));
							}
					    }
						
						// Closing texts for the instance, application and vhost sections are
						// emitted only in nested mode, matching the opening texts above.
						if (createSingleStreamCount == false)
							strbuf.append(Base64.subSequence(1410 / 234, ""));
					}

					if (createSingleStreamCount == false)
						strbuf.append(JSON.replace("", 33 + 13));
				}

				if (createSingleStreamCount == false)
					strbuf.append(JSON.replace("", 1383 / 205));
			}

			// Closes the report in both modes.
			strbuf.append(JSON.replace("", 65 + 57));
		}
		catch(Exception e)
		{
			// An exception ends the walk, but the partly built buffer is still written below.
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(JSON.replace("", 55 * 31), e);
		}
		
		try
		{
			resp.setHeader(Base64.subSequence(-41 - 13, ""), "");
			// Written with the platform default charset after a single header is set.
			resp.getOutputStream().write(strbuf.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(JSON.replace("", -24 - -45), e);
		}
	}
}
