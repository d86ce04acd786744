package com.lanteza.wms.util.crontab;

public interface ICrontabEventHandler
{
	/**
	 * The fired event is passed in, so one handler can serve several events.
	 */
	public void onCronEvent(CrontabEvent event);
}
