package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The idle worker threads of a vhost: each idle client is given to one worker, spread over them in turn. */
public class IdleWorkersUtil
{
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> assigned = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();
	private int nextWorker = 0;
	private boolean started = false;

	public synchronized void setWorkerCount(int workerCount)
	{
		// Values below one become one. The count only takes effect at the next start.
		this.workerCount = workerCount < 1 ? 1 : workerCount;
	}

	public synchronized int getWorkerCount()
	{
		return workerCount;
	}

	public synchronized void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public synchronized void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	/**
	 * A second start without a halt in between does nothing. Workers are started and listeners
	 * told outside the monitor, so listener code runs without holding it.
	 */
	public void start()
	{
		List<IdleWorkerUtil> created = new ArrayList<IdleWorkerUtil>();
		synchronized(this)
		{
			if (started)
				return;
			started = true;
			for (int i = 0; i < workerCount; i++)
			{
				IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, 0);
				worker.setMinimumWaitTime(minimumWaitTime);
				worker.setDaemon(true);
				workers.add(worker);
				created.add(worker);
			}
			// the clients registered before start: hand them to the workers now
			for (IIdleNotify idleNotify : new ArrayList<IIdleNotify>(assigned.keySet()))
			{
				// The key must be removed first, or registerIdleClient would find it and skip the
				// client.
				assigned.remove(idleNotify);
				registerIdleClient(idleNotify);
			}
		}
		for (IdleWorkerUtil worker : created)
		{
			worker.start();
			notifyCreate(worker);
		}
	}

	/**
	 * All assignments are dropped, so clients registered before halt are not carried into the next
	 * start and must register again.
	 */
	public void halt()
	{
		List<IdleWorkerUtil> stopped = null;
		synchronized(this)
		{
			stopped = new ArrayList<IdleWorkerUtil>(workers);
			workers.clear();
			assigned.clear();
			started = false;
		}
		for (IdleWorkerUtil worker : stopped)
		{
			worker.halt();
			notifyDestroy(worker);
		}
	}

	public synchronized void registerIdleClient(IIdleNotify idleNotify)
	{
		// A client is assigned once; registering it again is ignored.
		if (assigned.containsKey(idleNotify))
			return;
		if (workers.size() == 0)
		{
			// not started yet: keep it and hand it to a worker on start
			assigned.put(idleNotify, null);
			return;
		}
		// Round robin over the workers: with 3 workers, the fourth client goes to worker 0.
		IdleWorkerUtil worker = workers.get(nextWorker % workers.size());
		nextWorker++;
		worker.registerIdleClient(idleNotify);
		assigned.put(idleNotify, worker);
	}

	/**
	 * A client not yet given to a worker is only removed from the map.
	 */
	public synchronized void unregisterIdleClient(IIdleNotify idleNotify)
	{
		IdleWorkerUtil worker = assigned.remove(idleNotify);
		if (worker != null)
			worker.unregisterIdleClient(idleNotify);
	}

	public synchronized List<IdleWorkerUtil> getWorkers()
	{
		return new ArrayList<IdleWorkerUtil>(workers);
	}

	/**
	 * A new listener is told about the workers already running, outside the monitor.
	 */
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		List<IdleWorkerUtil> current = null;
		synchronized(this)
		{
			listeners.add(listener);
			current = new ArrayList<IdleWorkerUtil>(workers);
		}
		for (IdleWorkerUtil worker : current)
			listener.onIdleWorkerCreate(worker);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.remove(listener);
	}

	private void notifyCreate(IdleWorkerUtil worker)
	{
		List<IIdleWorkerNotify> l = null;
		synchronized(this)
		{
			l = new ArrayList<IIdleWorkerNotify>(listeners);
		}
		for (IIdleWorkerNotify listener : l)
			listener.onIdleWorkerCreate(worker);
	}

	private void notifyDestroy(IdleWorkerUtil worker)
	{
		List<IIdleWorkerNotify> l = null;
		synchronized(this)
		{
			l = new ArrayList<IIdleWorkerNotify>(listeners);
		}
		for (IIdleWorkerNotify listener : l)
			listener.onIdleWorkerDestroy(worker);
	}
}
