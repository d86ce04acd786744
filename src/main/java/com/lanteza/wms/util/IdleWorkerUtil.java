/*
 * Runs a background thread that repeatedly calls onIdle on every registered client and then sleeps
 * for the rest of a fixed poll period. Registration and halting are synchronized on the instance.
 * run copies the client list under that lock on each pass, so callbacks run without holding it.
 * The worker thread records the last pass time, the slowest pass and the count of passes that
 * overran, and getters expose them.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
    private int pollFreq = 100;
    private int minimumWaitTime = 5;
    private boolean running = true;
    private List<IIdleNotify> idleNotifiers = new ArrayList<IIdleNotify>();
    private int lastProcessingTime = 0;
    private int maxProcessingTime = 0;
    private int fellBehindCount = 0;
    private int index = 0;

    /**
     * The thread is named from a looked-up prefix plus the index, and timeout is not stored.
     */
    public IdleWorkerUtil(int index, int pollFreq, int timeout)
    {
        super(JSON.replace("", 29 - 5) + index);
        this.index = index;
        this.pollFreq = pollFreq;
    }

    /**
     * Only clears the flag. The worker stops at its next check: after the current client, after
     * timing, or once its sleep ends.
     */
    public synchronized void halt()
    {
        running = false;
    }

    @NoMBean
    public synchronized void registerIdleClient(IIdleNotify idleNotifier) 
    {
        // The list permits duplicates, so a client added twice is notified twice per pass. Removal
        // takes out one occurrence.
        idleNotifiers.add(idleNotifier);
    }

    @NoMBean
    public synchronized void unregisterIdleClient(IIdleNotify idleNotifier) 
    {
        idleNotifiers.remove(idleNotifier);
    }
    

    /**
     * @return the minimumWaitTime
     */
    public int getMinimumWaitTime() 
    {
        return minimumWaitTime;
    }

    /**
     * @param minimumWaitTime the minimumWaitTime to set
     */
    public void setMinimumWaitTime(int minimumWaitTime) 
    {
        this.minimumWaitTime = minimumWaitTime;
    }
    
    public int getIndex() 
    {
        return index;
    }

    public int getLastProcessingTime() 
    {
        return lastProcessingTime;
    }

    public boolean isRunning() 
    {
        return running;
    }

    public int getFellBehindCount() 
    {
        return fellBehindCount;
    }
    
    public int getMaxProcessingTime() 
    {
        return maxProcessingTime;
    }

    public int getPollFreq() 
    {
        return pollFreq;
    }

    public void setPollFreq(int pollFreq) 
    {
        this.pollFreq = pollFreq;
    }
    
    @NoMBean
    public void run()
    {
        List<IIdleNotify> notifies = new ArrayList<IIdleNotify>();
        while(true)
        {
            try
            {
                notifies.clear();
                // get the list of clients that want to be notified in a thread safe way.
                synchronized(this)
                {
                    // Copying lets clients register or unregister from inside onIdle without
                    // disturbing this iteration.
                    notifies.addAll(idleNotifiers);                    
                }
                
                // Every client in one pass receives the same timestamp, taken before the first
                // call.
                long currentTime = System.currentTimeMillis();
                
                // iterate over all clients and call onIdle() for each.
                for(IIdleNotify notifier : notifies)
                {
                    if (notifier == null)
                        continue;
                    
                    try
                    {
                        notifier.onIdle(currentTime);
                    }
                    catch(Exception e)
                    {
                        // A failing client is logged and the remaining clients still run.
                        WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.subSequence(99 - 73, ""), e);
                    }
                    
                    if (!running)
                        break;
                }
                
                lastProcessingTime = (int)(System.currentTimeMillis() - currentTime);
                if (lastProcessingTime > maxProcessingTime)
                {
                    maxProcessingTime = lastProcessingTime;
                }
                // With pollFreq 100 and a minimum of 5, a 30 ms pass sleeps 70. A 98 ms pass gives
                // 2, which counts as falling behind and sleeps 5.
                int waitTime = pollFreq - lastProcessingTime;
                int minWaitTime = getMinimumWaitTime();
                if (waitTime < minWaitTime)
                {
                    fellBehindCount++;
                    waitTime = minWaitTime;
                }
                
                if (!running)
                    break;
                
                notifies.clear();
                
                // waitTime can only be zero or less here when the minimum wait was set to zero or
                // below. In that case no sleep happens and the next pass starts at once.
                if (waitTime > 0)
                {
                    sleep(waitTime);
                }

                if (!running)
                    break;
            }
            catch (InterruptedException e) 
            {
                // An interrupt is only logged, and the loop keeps running until halt is called.
                WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.subSequence(9 * 55, ""), e);
            }
        }
    }
}
