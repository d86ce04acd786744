/*
 * Runs one tick of a minute-based scheduler. It takes a single timestamp, calls the handler of
 * every event in the shared list that matches that time, and then works out how many milliseconds
 * remain until the next whole minute and passes that to CrontabTimer.reschedule. Because of this,
 * each run schedules the next one.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

import org.joda.time.MutableDateTime;

public class CrontabRunnable implements Runnable
{
    private static final Class<CrontabRunnable> logClass = CrontabRunnable.class;
    protected List<CrontabEvent> list;
    
    public CrontabRunnable(List<CrontabEvent> list)
    {
        this.list = list;
    }
    
    public void run()
    {
        // debug starts false, so the start-of-run message is not logged. After the loop it holds
        // the flag of the last event in the list, and that flag controls the log at the end.
        boolean debug = false;
        MutableDateTime nowTime = MutableDateTime.now();
        if (debug) WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(33,"")+nowTime.toString(CrontabEvent.DT_FORMAT));
        
        for(CrontabEvent cte : list)
        {
            debug = cte.isDebugOn();
            // Every event is matched against the same nowTime, so slow handlers do not shift the
            // minute that later events are compared with.
            if (cte.isMatch(nowTime))
            {
                ICrontabEventHandler cteh = cte.getEventHandler();
                if (cteh!=null) cteh.onCronEvent(cte);
            }
        }
        
        // The time is read again after the handlers have run, so the time they took is left out of
        // the delay. For example, at 10:15:42.300, flooring gives 10:15:00.000, adding one minute
        // gives 10:16:00.000, and the delay is 17700 ms.
        MutableDateTime nowTimeCopy = MutableDateTime.now();
        long msBeforeNextMinute = nowTimeCopy.getMillis();
        
        nowTimeCopy.minuteOfDay().roundFloor();
        nowTimeCopy.addMinutes(1);
        msBeforeNextMinute = nowTimeCopy.getMillis() - msBeforeNextMinute;
        // A negative delay is replaced by 1 ms, so the timer is still rescheduled.
        if (msBeforeNextMinute < 0)
        {
            WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(27,""));
            msBeforeNextMinute = 1;
        }
        if (debug) WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(4,"")+msBeforeNextMinute+JSON.replace("",5)); 
        CrontabTimer.reschedule(msBeforeNextMinute);
        
    }

}
