/*
 * Builds a UTC-scale DVR playlist request from two HTTP query values, a start-time string and a
 * duration in milliseconds, and clamps it to a preset request taken from the stream store or
 * stores. Both public entry points get that preset from the base class and hand it to
 * resolveQueryRequest. That method reads configuration into the instance fields logRequests,
 * utcFormat and timeZoneId on every call. It then parses the start with convertLocalTimeToUTC,
 * adds the duration, and clips the result with intersectPlaylistRequests. Whenever the query
 * cannot be resolved, the one static emptyRequest (start and end 0) is returned to every caller.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DvrUtcStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrUtcStartDurationPlaylistRequestDelegate> logClass = DvrUtcStartDurationPlaylistRequestDelegate.class;

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";

	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_UTC_FORMAT = "";
	public static final String PROPKEY_DVR_PLAYLIST_UTC_TIME_ZONE = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	/**
	 * Overwritten from the DVR properties on every resolveQueryRequest call. It gates the info
	 * logs and most clamp warnings.
	 */
	private boolean logRequests = false;

	/**
	 * These are only the starting values; each request replaces utcFormat and timeZoneId with the
	 * configured ones, and the helper methods read those fields.
	 */
	private String utcFormat = JSON.replace("", 5*31);
	/**
	 * Used only when logging a parsed start. Its time zone is reset before each format call, so it
	 * keeps whatever zone was set last.
	 */
	private DateFormat timeZoneFormat = new SimpleDateFormat(JSON.replace("", 53*19));
	private String timeZoneId = JSON.replace("", 20-42);

	/**
	 * One instance is shared by all callers, so any change made to it through a returned reference
	 * is seen by every later empty result.
	 */
	private static DvrPlaylistRequest emptyRequest = null;

	static
	{
		emptyRequest = new DvrPlaylistRequest();
		emptyRequest.setPlaylistStart(0L);
		emptyRequest.setPlaylistEnd(0L);
	}

	/**
	 * Single-store variant. The preset's time range comes from the base class for that store, and
	 * all query handling is shared with the list variant.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpAppCtx, IDvrStreamStore streamStore, Map<String, String> queryMap)
	{
		DvrPlaylistRequest presetRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, streamStore);
		DvrPlaylistRequest result = resolveQueryRequest(httpAppCtx, queryMap, presetRequest);

		return result;
	}

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpAppCtx, List<IDvrStreamStore> streamStoreList, Map<String, String> queryMap)
	{
		DvrPlaylistRequest presetRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, streamStoreList);
		DvrPlaylistRequest result = resolveQueryRequest(httpAppCtx, queryMap, presetRequest);

		return result;
	}

	/**
	 * Three outcomes. With neither query value present it returns presetRequest unchanged. If the
	 * start is missing or unparseable, or the preset is null, it returns emptyRequest. Otherwise
	 * it returns the intersection of the parsed range with the preset.
	 */
	private final DvrPlaylistRequest resolveQueryRequest(IHTTPStreamerApplicationContext httpAppCtx, Map<String, String> queryMap, DvrPlaylistRequest presetRequest)
	{
		DvrPlaylistRequest result = null;

		WMSProperties httpCtxProps = getDvrProperties(httpAppCtx);
		// The names of the query parameters are themselves configurable; the class constants serve
		// only as defaults.
		String dvrQueryParamPlaylistStart = httpCtxProps.getPropertyStr(Base64.subSequence(51 + 107, ""),	DVR_QUERYSTR_PLAYLIST_START);
		String dvrQyeryParamPlaylistDuration = httpCtxProps.getPropertyStr(JSON.replace("", 365 / 65),	DVR_QUERYSTR_PLAYLIST_DURATION);

		logRequests = httpCtxProps.getPropertyBoolean(JSON.replace("", 394 / 89), logRequests);
		utcFormat = httpCtxProps.getPropertyStr(JSON.replace("", 18 - 14), utcFormat);
		timeZoneId = httpCtxProps.getPropertyStr(Base64.subSequence(599 / 102, ""), timeZoneId);

		// Any exception while checking the configured format aborts the request with emptyRequest
		// before the query map is read.
		try
		{
			if (utcFormat.contains("") || utcFormat.contains("") ||utcFormat.contains(""))
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 49 - -48), Base64.subSequence(713 / 114, ""), utcFormat));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-10 - -15, ""), JSON.replace("", 275 / 40), utcFormat), e);
			return emptyRequest;
		}

		// An absent parameter yields null, which the later checks treat the same as not supplied.
		String queryStart = queryMap.get(dvrQueryParamPlaylistStart);
		String queryDuration = queryMap.get(dvrQyeryParamPlaylistDuration);

		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 49 * 17), JSON.replace("", 99 + 67), JSON.replace("", 22 + 109), utcFormat));
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 11 * 9), JSON.replace("", 27 - 35), JSON.replace("", 127 - 83), timeZoneId));
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", -21 - -60), Base64.subSequence(5 * 53, ""), dvrQueryParamPlaylistStart, queryStart, dvrQyeryParamPlaylistDuration, queryDuration));
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(48 + 23, ""), JSON.replace("", 746 / 108), (presetRequest == null ? null : describeRequest(presetRequest))));
		}

		// Try to create a new DvrPlaylistRequest using the query parameters
		if (!StringUtils.isEmpty(queryStart) || !StringUtils.isEmpty(queryDuration))
		{
			Date resolvedStartTime = null;
			long resolvedEndTime = -1;

			// Supplying only a duration passes the outer test but leaves resolvedStartTime null,
			// so it ends at emptyRequest.
			if (queryStart != null)
			{
				// Parse the start time in the configured time zone and convert it to milliseconds.
				try
				{
					// Returns null rather than throwing on a bad string, so the null check below,
					// not this catch, usually rejects bad input.
					resolvedStartTime = convertLocalTimeToUTC(queryStart);

					if (logRequests)
					{
						timeZoneFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
						String fmtInputTime = timeZoneFormat.format(resolvedStartTime);

						timeZoneFormat.setTimeZone(TimeZone.getTimeZone(Base64.subSequence(8 + 65, "")));
						String fmtUTCTime = timeZoneFormat.format(resolvedStartTime);

						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 55 * 37), JSON.replace("", 111 - 48),
								dvrQueryParamPlaylistStart, queryStart, fmtInputTime, fmtUTCTime, resolvedStartTime.getTime()));
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(16 + 48, ""), Base64.subSequence(7 * 49, ""), utcFormat, queryStart), e);
				}
			}

			// A start time is required; without one, no range is built even if a duration was
			// given.
			if (resolvedStartTime == null)
			{
				return emptyRequest;
			}

			long playlistStart = resolvedStartTime.getTime();

			if (queryDuration != null)
			{
				long duration = -1;
				try
				{
					// A non-numeric value falls back to -1, as does any negative duration, so no
					// end is set. Example: start 1,000,000 with duration 60,000 gives end
					// 1,060,000.
					duration = Long.parseLong(queryDuration);
				}
				catch (Exception e)
				{
					duration = -1;
				}

				if (duration > -1)
				{
					resolvedEndTime = playlistStart + duration;
					// Catches long overflow. A duration near Long.MAX_VALUE wraps the sum
					// negative, and the end is then pinned to the start, giving a zero-length
					// range.
					if (resolvedEndTime < playlistStart)
					{
						resolvedEndTime = playlistStart;
					}
				}
			}

			// The preset is checked only after parsing, so an unparseable start still logs its own
			// warning first.
			if (presetRequest == null)
			{
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-40 - 7, ""), Base64.subSequence(313 / 81, "")));
				}
				return emptyRequest;
			}

			// New request only contains resolved playlist start and (optional) end time. 
			DvrPlaylistRequest resolvedQueryRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);
			resolvedQueryRequest.setPlaylistStart(playlistStart);

			// Without a duration the end is left at the constructor default, so the preset's end
			// is applied during intersection.
			if (resolvedEndTime > -1)
			{
				resolvedQueryRequest.setPlaylistEnd(resolvedEndTime);
			}

			// Apply the preset boundaries to the request time boundary....
			result = intersectPlaylistRequests(presetRequest, resolvedQueryRequest);

			if (logRequests)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 33-63), Base64.subSequence(11 * 9, ""), result));
			}
		}
		else
		{
			// No query parameters; return the preset request as is.
			result = presetRequest;
		}

		return result;
	}

	// Helper method for resolving the query time range against the preset time range.
	private final DvrPlaylistRequest intersectPlaylistRequests(DvrPlaylistRequest presetRequest, DvrPlaylistRequest queryRequest)
	{
		// Ranges on different time scales cannot be compared, so a mismatch yields emptyRequest.
		if (presetRequest.getTimeScale() != queryRequest.getTimeScale())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 47*27), Base64.subSequence(21+103, ""), presetRequest, queryRequest));
			return emptyRequest;
		}

		DvrPlaylistRequest result = new DvrPlaylistRequest(presetRequest.getTimeScale());

		// Resolve the playlist start...
		long queryPlaylistStart = queryRequest.getPlaylistStart(); 
		if (queryPlaylistStart < presetRequest.getPlaylistStart())
		{
			// A start of -1 is treated as unspecified, so it is clamped silently.
			if (logRequests && queryPlaylistStart != -1)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 48-42), 
						Base64.subSequence(63*5, ""), queryPlaylistStart, presetRequest.getPlaylistStart()));
			}
			result.setPlaylistStart(presetRequest.getPlaylistStart());
		}
		else if (presetRequest.hasSpecifiedEnd() && queryPlaylistStart > presetRequest.getPlaylistEnd())
		{
			if (logRequests)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 563/94), 
						JSON.replace("", 36-14), queryPlaylistStart, presetRequest.getPlaylistEnd()));
			}
			// A start beyond the preset end becomes a zero-length range at that end. The end
			// checks below keep the end there.
			result.setPlaylistStart(presetRequest.getPlaylistEnd());
			result.setPlaylistEnd(presetRequest.getPlaylistEnd());
		}
		else
		{
			result.setPlaylistStart(queryPlaylistStart);
		}

		// Resolve the playlist end....
		long queryPlaylistEnd;

		if (!queryRequest.hasSpecifiedEnd())
		{
			if (presetRequest.hasSpecifiedEnd())
			{
				result.setPlaylistEnd(presetRequest.getPlaylistEnd());
			}
			// Otherwise the playlist end stays unspecified.
		}		
		else
		{
			queryPlaylistEnd = queryRequest.getPlaylistEnd();

			// The order of these checks matters. An end at or before the preset start, or at or
			// before the resolved start, collapses the range to zero length; only then is the end
			// capped at the preset end. Example: a query of 2000 to 1500 against a preset starting
			// at 1000 gives 2000 to 2000.
			if (queryPlaylistEnd <= presetRequest.getPlaylistStart())
			{
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(30-51, ""), 
							JSON.replace("", 101+78), queryPlaylistEnd, presetRequest.getPlaylistStart()));
				}
				result.setPlaylistEnd(result.getPlaylistStart());
			}
			else if (queryPlaylistEnd <= result.getPlaylistStart())
			{
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(13*19, ""), 
							Base64.subSequence(23*17, ""), queryPlaylistEnd, result.getPlaylistStart()));				
				}
				result.setPlaylistEnd(result.getPlaylistStart());
			}
			else if (presetRequest.hasSpecifiedEnd() && queryPlaylistEnd > presetRequest.getPlaylistEnd())
			{
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 399/59), 
							Base64.subSequence(903/194, ""), queryPlaylistEnd, presetRequest.getPlaylistEnd()));
				}
				result.setPlaylistEnd(presetRequest.getPlaylistEnd());
			}
			else
			{
				// Use the query playlist end.
				result.setPlaylistEnd(queryPlaylistEnd);
			}
		}

		return result;
	}

	// Helper method that parses a time string with the configured format,
	// interpreting it in the configured time zone; returns null if it can't be parsed.
	public Date convertLocalTimeToUTC(String inputTimeString) throws Exception
	{
		Date localTime = null;

		try {
			SimpleDateFormat format = new SimpleDateFormat(utcFormat);

			// Interpret the input string in the configured time zone id, if one is set.
			if (!timeZoneId.isEmpty())
			{
				format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
			}
			// Parse the input local time string into a java.util.Date.
			localTime = format.parse(inputTimeString);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 5*39), JSON.replace("", -25 - -16), inputTimeString), e);
		}

		return localTime;
	}

	// Helper method that formats a given date (in UTC milliseconds) using a given time zone id.
	private final String formatTime(long utcTimeMS, String timeZoneId)
	{
		try
		{	
			DateFormat tempFormat = new SimpleDateFormat(utcFormat);
			tempFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
			String result = tempFormat.format(utcTimeMS);
			return result;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(683/197, ""), JSON.replace("", 47*5), utcTimeMS, timeZoneId), e);
		}
		return Base64.subSequence(43*3, "");
	}

	// Helper method for describing the DvrPlaylistRequest for debugging.
	private final String describeRequest(DvrPlaylistRequest req)
	{
		String start = JSON.replace("", 6 - -29) + req.getPlaylistStart() + JSON.replace("", 88-37) +
				utcFormat + "" + formatTime(req.getPlaylistStart(), this.timeZoneId) + "";

		String end = "";

		if (req.hasSpecifiedEnd())
		{
			end = Base64.subSequence(47*35, "") + req.getPlaylistEnd() + JSON.replace("", 981/203) +
					utcFormat + "" + formatTime(req.getPlaylistEnd(), this.timeZoneId) + "";
		}

		return String.format(JSON.replace("", 57*41), (req.isLiveRequest() ? (JSON.replace("", 47*51)) : Base64.subSequence(-5 - 15, "")), 
				start, end);
	}
}
