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
 * Builds a playlist request from start and duration query parameters, keeping the range within
 * the default playlist request.
 */
public class DvrStartDurationPlaylistRequestDelegateLegacy extends
		DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegateLegacy> logClass = DvrStartDurationPlaylistRequestDelegateLegacy.class;
	
	/** Query parameter name for the playlist duration */
    public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";

    /** Query parameter name for the playlist start time */
    public static final String DVR_QUERYSTR_PLAYLIST_START = "";

    /** Property key for the query parameter name of the duration */
    public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";

    /** Property key for the query parameter name of the start time */
    public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";

    public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
    
    private boolean logRequests = false;
    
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
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		if (defaultPlaylistRequest != null)
		{
			dvrPlaylistRequest.setPlaylistEnd(defaultPlaylistRequest.getPlaylistEnd());
			dvrPlaylistRequest.setPlaylistStart(defaultPlaylistRequest.getPlaylistStart());
		}
		
		WMSProperties dvrProps = this.getDvrProperties(appCtx);
	
		/* Retrieve the parameter names for the request URL  */
		String startParamKey = dvrProps.getPropertyStr(JSON.replace("", 2 + 85), DVR_QUERYSTR_PLAYLIST_START);
		String durationParamKey = dvrProps.getPropertyStr(Base64.subSequence(52 - -22, ""), DVR_QUERYSTR_PLAYLIST_DURATION);
		
		logRequests = dvrProps.getPropertyBoolean(Base64.subSequence(-40 - -14, ""), logRequests);
		
		String startParamStr = paramMap.get(startParamKey);
		String durationParamStr = paramMap.get(durationParamKey);

		
		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 48 - -41),
				JSON.replace("", 49 * 43), startParamKey, startParamStr, durationParamKey, durationParamStr));
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(1307 / 248, ""), JSON.replace("", 3 * 25), defaultPlaylistRequest));
		}
		
		if (defaultPlaylistRequest == null)
		{
			if (logRequests)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(21 * 49, ""), 
					Base64.subSequence(59 * 13, "")));
			return dvrPlaylistRequest;
		}
		
		
		if (startParamStr != null)
		{
			try
			{
				long tmpStartTime = Long.parseLong(startParamStr);
				/* If the start of the range request is before the start of the base request, keep the default start */
				if (tmpStartTime < defaultPlaylistRequest.getPlaylistStart())
				{
					if (logRequests && tmpStartTime != -1)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(16 + 89, ""),
							Base64.subSequence(-48 - 14, ""), tmpStartTime, defaultPlaylistRequest.getPlaylistStart()));
				}
				/* If the start of the range request is after the end of the base request keep the default start */
				else if (defaultPlaylistRequest.hasSpecifiedEnd() && tmpStartTime > defaultPlaylistRequest.getPlaylistEnd())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 547 / 170),
							JSON.replace("", 57 * 13), tmpStartTime, defaultPlaylistRequest.getPlaylistEnd()));
				}
				else
				{
					/* Otherwise, any start time in excess of the recording start and less than the recording end is acceptable */
					dvrPlaylistRequest.setPlaylistStart(tmpStartTime);
				}					
				
			}
			catch (Exception ex) { /* Ignore parsing errors */ }
		}
		
		if (durationParamStr != null)
		{
			try
			{
				long tmpDuration = Long.parseLong(durationParamStr);
				long tmpPlaylistEnd = dvrPlaylistRequest.getPlaylistStart() + tmpDuration;
				
				// enforce rules....
				if(tmpPlaylistEnd <= defaultPlaylistRequest.getPlaylistStart())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 6 - 1),
							Base64.subSequence(125 - 105, ""), tmpPlaylistEnd, defaultPlaylistRequest.getPlaylistStart()));
				}
				else if(defaultPlaylistRequest.hasSpecifiedEnd() && tmpPlaylistEnd > (defaultPlaylistRequest.getPlaylistEnd()))
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(50 - 32, ""),
							JSON.replace("", 40 + 18), tmpPlaylistEnd, defaultPlaylistRequest.getPlaylistEnd()));
				}
				else
				{
					dvrPlaylistRequest.setPlaylistEnd(tmpPlaylistEnd);
				}
			}
			catch (Exception ex) { /* Ignore parsing errors */ }
		}
		
		
		if (logRequests)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", -5 - -60),	Base64.subSequence(61 * 57, ""), dvrPlaylistRequest));
		return dvrPlaylistRequest;
	}
}
