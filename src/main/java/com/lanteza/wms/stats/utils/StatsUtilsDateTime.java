package com.lanteza.wms.stats.utils;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class StatsUtilsDateTime
{
	public static DateTime getNow()
	{
		// getNow is UTC, so the no-argument forms round in UTC. The one-argument forms keep the
		// zone of the time they are given.
		return new DateTime(DateTimeZone.UTC);
	}

	public static DateTime getNormalizedToSeconds()
	{
		return getNormalizedToSeconds(getNow());
	}

	public static DateTime getNormalizedToSeconds(DateTime dateTime)
	{
		return dateTime.withMillisOfSecond(0);
	}

	public static DateTime getNormalizedToMinutes()
	{
		return getNormalizedToMinutes(getNow());
	}

	public static DateTime getNormalizedToMinutes(DateTime dateTime)
	{
		return dateTime.withMillisOfSecond(0).withSecondOfMinute(0);
	}

	public static DateTime getNormalizedToHours()
	{
		return getNormalizedToHours(getNow());
	}

	public static DateTime getNormalizedToHours(DateTime dateTime)
	{
		return dateTime.withMillisOfSecond(0).withSecondOfMinute(0).withMinuteOfHour(0);
	}

	public static DateTime getNormalizedToDays()
	{
		return getNormalizedToDays(getNow());
	}

	public static DateTime getNormalizedToDays(DateTime dateTime)
	{
		// Midnight of the same day, in the time's own zone.
		return dateTime.withMillisOfDay(0);
	}

	/** hours to add to a UTC midnight to reach the local midnight */
	public static int getHoursOffsetFromUTC()
	{
		int offsetMillis = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		// Integer division drops partial hours. At UTC+5:30 the offset is 19800000 ms, which gives
		// -5. The offset in force now is used, so it changes when daylight saving starts or ends.
		return -(offsetMillis / (3600 * 1000));
	}

	/**
	 * Compares instants only, so equal instants in different zones give 0.
	 */
	public static int compare(DateTime dt1, DateTime dt2)
	{
		long m1 = dt1.getMillis();
		long m2 = dt2.getMillis();
		return m1 < m2 ? -1 : (m1 > m2 ? 1 : 0);
	}
}
