package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * The thread of one recording: it has the recorder write the stream's new packets every
 * WORK_INTERVAL milliseconds until quit, then lets it stop (close its file).
 */
public class LiveStreamRecorderWorker extends Thread
{
	public static final int WORK_INTERVAL = 100;

	private LiveStreamRecorderBase recorder = null;
	private volatile boolean quit = false;
	private volatile boolean running = true;

	public LiveStreamRecorderWorker(LiveStreamRecorderBase recorder)
	{
		this.recorder = recorder;
		setName("LiveStreamRecorderWorker");
	}

	public void quit()
	{
		quit = true;
		interrupt();
	}

	public boolean running()
	{
		return running;
	}

	public void run()
	{
		// The worker loop runs until quit is set. It keeps going after work() throws, so one bad
		// pass doesn't end the recording.
		try
		{
			while (!quit)
			{
				try
				{
					recorder.work();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamRecorderWorker.class).error("LiveStreamRecorderWorker.run", e);
				}
				// Checked again after work(), so a quit that arrives during a pass skips the
				// sleep.
				if (quit)
					break;
				try
				{
					// quit() interrupts this sleep, and the empty catch lets the loop recheck quit
					// at once instead of waiting out WORK_INTERVAL.
					Thread.sleep(WORK_INTERVAL);
				}
				catch (InterruptedException e)
				{
				}
			}
			// One last pass after quit writes packets that came in since the previous pass, before
			// workStop closes the file.
			try
			{
				recorder.work();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamRecorderWorker.class).error("LiveStreamRecorderWorker.run", e);
			}
			recorder.workStop();
		}
		finally
		{
			// running() turns false even when work or workStop throws.
			running = false;
		}
	}
}
