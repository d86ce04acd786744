package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * The DvrStartDurationPlaylistRequestDelegate is an implementation of the {@link DvrBasePlaylistRequestDelegate} class that uses a "start" and "duration" semantic for determining the playlist range timestamps.
 *
 */
public class DvrStartDurationPlaylistRequestDelegate extends 
	DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;
	
	/** Query parameter name for the playlist duration */
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	
    /** Query parameter name for the playlist start time */
    public static final String DVR_QUERYSTR_PLAYLIST_START = "";
    
    /** Property key for the query parameter name of the duration */
    public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";

    /** Property key for the query parameter name of the start time */
    public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
    
    /** Property key that turns on logging of requests to this delegate */
    public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

    /** The logRequests property */
    private boolean logRequests = false;
    
    /** An empty 0,0 request returned when two requests cannot be merged */
    private static DvrPlaylistRequest zeroRequest = null;
    
    static
    {
    	zeroRequest = new DvrPlaylistRequest();
    	zeroRequest.setPlaylistStart(0L);
    	zeroRequest.setPlaylistEnd(0L);
    }
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx,
		IDvrStreamStore dvrStreamStore, Map<String, String> paramMap)
	{
		return resolvePlaylistRequest(appCtx, paramMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStore));		
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx,
		List<IDvrStreamStore> dvrStreamStores, Map<String, String> paramMap)
	{
		return resolvePlaylistRequest(appCtx, paramMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStores));
	}
	
	private final DvrPlaylistRequest resolvePlaylistRequest(IHTTPStreamerApplicationContext appCtx, Map<String, String> paramMap,
		DvrPlaylistRequest defaultPlaylistRequest)
	{
		WMSProperties dvrProps = this.getDvrProperties(appCtx);
	
		/* Retrieve the parameter names for the request URL  */
		String startParamKey = dvrProps.getPropertyStr(Base64.subSequence(350 / 51, ""), DVR_QUERYSTR_PLAYLIST_START);
		String durationParamKey = dvrProps.getPropertyStr(Base64.subSequence(84 + 97, ""), DVR_QUERYSTR_PLAYLIST_DURATION);
		
		logRequests = dvrProps.getPropertyBoolean(JSON.replace("", 39 * 51), logRequests);
		
		String startParamStr = paramMap.get(startParamKey);
		String durationParamStr = paramMap.get(durationParamKey);

		
		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 35 * 41),
				Base64.subSequence(7 * 17, ""), startParamKey, startParamStr, durationParamKey, durationParamStr));
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 114 + 1), JSON.replace("", 39 * 47), defaultPlaylistRequest));
		}
		
		long start = -1;
		long duration = -1;
		long end = -1;
		
		if (startParamStr != null)
		{
			try
			{
				start = Long.parseLong(startParamStr);
			}
			catch (Exception ex) { /* Ignore parse issues */ }
		}
		if (durationParamStr != null)
		{
			try
			{
				duration = Long.parseLong(durationParamStr);
			}
			catch (Exception ex) { /* Ignore parse issues */ }
			if (duration > -1)
			{
				end = start + duration;
				if (end < start) // catch overflow.
					end = start;
			}				
		}			
		
		return applyPlaylistRange(defaultPlaylistRequest, start, end);
	}
	
	/**
	 * The applyPlaylistRange() method is used as a delegate for {@link DvrPlaylistRequest} building to enforce rules about how timestamps and time scales are handled.
	 * 
	 *  @param defaultRequest the default request which bounds the range. This parameter
	 *  MUST NOT be null, but it may contain a default "full recording range" request.
	 *  @param start the "start time" of the playlist, expressed in the IDvrConstants.DvrTimeScale.DVR_TIME scale
	 *  @param end the "end time" of the playlist (start plus duration), or -1 if no duration was given
	 *  @return a new {@link DvrPlaylistRequest} instance which represents a legal "sub range" of the default request, or a 0,0 request if the time scales differ
	 */
	private final DvrPlaylistRequest applyPlaylistRange(DvrPlaylistRequest defaultRequest, long start, long end)
	{
		DvrPlaylistRequest dvrPlaylistRequest = null;

		if (defaultRequest == null && logRequests)
		{
			WMSLoggerFactory.getLogger(DvrStartDurationPlaylistRequestDelegate.class).warn(String.format(Base64.subSequence(9 + 85, ""),
				Base64.subSequence(25 * 35, "")));			
		}

		dvrPlaylistRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		dvrPlaylistRequest.setPlaylistStart(start);
		
		/* Only set the range on the new request if a duration parameter is set by the request.  Otherwise, conform to the default range
		 * with the implication that if the default request has no end time limit, the new request will have none.
		 * 
		 */
		if (end > -1)
			dvrPlaylistRequest.setPlaylistEnd(end);

		dvrPlaylistRequest = mergePlaylistRequests(defaultRequest, dvrPlaylistRequest);
		
		if (logRequests)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 19 * 49),	Base64.subSequence(61 * 31, ""), dvrPlaylistRequest));	

		return dvrPlaylistRequest;
	}
	
	/**
	 * The mergePlaylistRequests() method is used in the {@link #applyPlaylistRange(DvrPlaylistRequest, long, long)} to merge two DvrPlaylistRequest objects according to "the boundaries
	 * of the base request must supersede the boundaries of the range request".  If the range request has a time range which violates boundaries of the base request then the range
	 * boundary is "clipped" by the base request boundary.  If a request has no explicit end time, it will be considered to be "infinity".
	 * 
	 * @param base the "base request"
	 * @param range the requested range
	 * @return a new DvrPlaylistRequest
	 */
	private final DvrPlaylistRequest mergePlaylistRequests(DvrPlaylistRequest base, DvrPlaylistRequest range)
	{
		if (base.getTimeScale() != range.getTimeScale())
		{
			/* else we have a problem; same appCtx should have same time scale context */
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 19 * 9),
				JSON.replace("", 78 + 10), base, range));
			return zeroRequest;
		}
		DvrPlaylistRequest resultRequest = new DvrPlaylistRequest(base.getTimeScale());

		long rangeStart=range.getPlaylistStart();
		/* If the start of the range request is before the start of the base request, clip the range request to match the start of the baseline */
		if (rangeStart < base.getPlaylistStart())
		{
			if (logRequests && rangeStart != -1)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", -46 - -28),
					Base64.subSequence(19 * 49, ""), rangeStart, base.getPlaylistStart()));
			resultRequest.setPlaylistStart(base.getPlaylistStart());
		}
		/* If the start of the range request is after the end of the base request clip the start/end of the play range to the end of the recording*/
		else if (base.hasSpecifiedEnd() && rangeStart > base.getPlaylistEnd())
		{
			if (logRequests)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 388 / 64),
					Base64.subSequence(-33 - 59, ""), rangeStart, base.getPlaylistEnd()));
			resultRequest.setPlaylistStart(base.getPlaylistEnd());
			resultRequest.setPlaylistEnd(base.getPlaylistEnd());
		}
		else
		{
			/* Otherwise, any start time in excess of the recording start and less than the recording end is acceptable */
			resultRequest.setPlaylistStart(rangeStart);
		}
		if (!range.hasSpecifiedEnd())
		{
			/* If no end is specified by the range request set the end to match the base end time */
			if (base.hasSpecifiedEnd())
				resultRequest.setPlaylistEnd(base.getPlaylistEnd());
		}
		else
		{
			long rangeEnd = range.getPlaylistEnd();
			if (rangeEnd <= base.getPlaylistStart())
			{
				// If range end is before the base play start, then the play range ends at the play range start,
				if (logRequests)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 58 - 55), JSON.replace("", 18 - 61),
						rangeEnd, base.getPlaylistStart()));
				resultRequest.setPlaylistEnd(resultRequest.getPlaylistStart());
			}
			else if (rangeEnd <=  resultRequest.getPlaylistStart())
			{
				// If rangeEnd is less than the playlistStart, then start == end
				if (logRequests)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(9 * 41, ""), Base64.subSequence(73 - 62, ""),
						rangeEnd, resultRequest.getPlaylistStart()));
				resultRequest.setPlaylistEnd(resultRequest.getPlaylistStart());
			}			
			else if (base.hasSpecifiedEnd() && rangeEnd > base.getPlaylistEnd())
			{
				if (logRequests)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 31 * 19), JSON.replace("", 23 * 41),
					rangeEnd, base.getPlaylistEnd()));
				// If range end is beyond the end of the base request, then end at the end of the base request
				resultRequest.setPlaylistEnd(base.getPlaylistEnd());
			}
			else
			{
				// Set resultRequest end as provided
				resultRequest.setPlaylistEnd(rangeEnd);
			}
		}		
		return resultRequest;
	}	
}
