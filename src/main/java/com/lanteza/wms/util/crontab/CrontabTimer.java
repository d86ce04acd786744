package com.lanteza.wms.util.crontab;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.MutableDateTime;

/** Runs the started crontab events at the start of each minute (see CrontabRunnable). */
public class CrontabTimer
{
	/**
	 * Shared by every instance; it is a daemon timer, so it never keeps the JVM running.
	 */
	private static Timer timer = null;
	private static List<CrontabEvent> events = new ArrayList<CrontabEvent>();

	public CrontabTimer()
	{
		synchronized(CrontabTimer.class)
		{
			if (timer == null)
			{
				timer = new Timer("CrontabTimer", true);
				// Delay to the next whole minute. At 10:15:42.300 this floors to 10:15:00 and adds
				// a minute, giving a delay of 17700 ms.
				MutableDateTime next = MutableDateTime.now();
				long now = next.getMillis();
				next.minuteOfDay().roundFloor();
				next.addMinutes(1);
				reschedule(next.getMillis() - now);
			}
		}
	}

	public static boolean add(CrontabEvent event)
	{
		synchronized(events)
		{
			if (events.contains(event))
				return false;
			events.add(event);
		}
		return true;
	}

	public static void remove(CrontabEvent event)
	{
		synchronized(events)
		{
			events.remove(event);
		}
	}

	/**
	 * Schedules a single run; a delay below 1 ms runs after 1 ms.
	 */
	public static void reschedule(long delay)
	{
		synchronized(CrontabTimer.class)
		{
			if (timer == null)
				timer = new Timer("CrontabTimer", true);
			timer.schedule(new TimerTask()
			{
				public void run()
				{
					List<CrontabEvent> list = null;
					synchronized(events)
					{
						// Copied under the lock, so events can be added or removed while
						// CrontabRunnable runs.
						list = new ArrayList<CrontabEvent>(events);
					}
					new CrontabRunnable(list).run();
				}
			}, delay < 1 ? 1 : delay);
		}
	}
}
