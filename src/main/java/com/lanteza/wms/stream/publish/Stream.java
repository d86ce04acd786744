/*
 * Publishes one named stream and switches its content through a playlist of items on a background
 * thread. A factory gets a Publisher and publishes the name once. The play and addToPlaylist
 * methods add items and create the thread on the first add. run takes the item to play under the
 * shared lock, builds a provider for it in startProvider, and calls that provider's play until it
 * returns false, then moves to the next index. The navigation methods only set nextItem, which the
 * thread picks up on its next pass. close sets a flag, and the thread then unpublishes and closes
 * the publisher as it exits.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Stream implements Runnable
{
	/**
	 * When true, startProvider writes an info line at each item switch.
	 */
	private boolean switchLog = true;
	
	private Publisher publisher = null;
	private IPublishingProvider provider = null;
	private String name = null;
	private boolean closed = false;
	private Thread thread = null;
	private boolean threadRunning = false;
	/**
	 * Each item stores its own index, and the add and remove methods renumber items so it matches
	 * the list position; run and the navigation methods depend on that match. The field is set to
	 * null when the thread exits.
	 */
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	/**
	 * currentItem is the item being played; nextItem is a requested jump that play(int), next and
	 * previous set and run consumes under the lock.
	 */
	private PlaylistItem currentItem = null;
	private PlaylistItem nextItem = null;
	private boolean repeat = true;
	
	/**
	 * Milliseconds to sleep between provider play calls and while idle; startPublishing may
	 * replace it from the application's stream properties.
	 */
	private int pollingInterval = 75;
	
	/**
	 * Guards the playlist, current and next items, provider, publisher, closed and threadRunning;
	 * listeners use their own monitor.
	 */
	private Object lock = new Object();
	
	private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
	
	/**
	 * Lets the first item start once even when repeat is false; play with reset true sets it
	 * again.
	 */
	private boolean firstItemPending = true;
	
	private boolean sendOnMetadata = false;
	private boolean timesInMilliseconds = false;
	private long startLiveOnPreviousBufferTime = 4100;
	private boolean startLiveOnPreviousKeyFrame = false;
	/**
	 * Added to the publisher's largest timecode, when that is above zero, to get the start
	 * position of the next item.
	 */
	private int timeOffsetBetweenItems = 0;
	private boolean moveToNextIfLiveStreamMissing = true;
	private boolean unpublishOnEnd = false;
	private double vodSpeed = 1;
	
	/**
	 * Time of the last wrap back to item 0, used to slow playlists whose items all end almost at
	 * once.
	 */
	private long lastSwitchTime = -1;
	
	public static Stream createInstance(IVHost vhost, String appName, String streamName)
	{
		// Delegates to the four-argument factory with an instance name taken from
		// Base64.subSequence.
		return createInstance(vhost, appName, Base64.subSequence(43 * 47, ""), streamName);
	}

	/**
	 * Returns null when no Publisher can be created; otherwise the name is already published, but
	 * no thread runs until an item is added.
	 */
	public static Stream createInstance(IVHost vhost, String appName, String appInstanceName, String streamName)
	{
		Stream stream = null;
		Publisher publisher = Publisher.createInstance(vhost, appName, appInstanceName);
		if (publisher != null)
		{
			stream = new Stream();
			stream.startPublishing(publisher, streamName);
		}
		return stream;
	}
	
	/**
	 * Code that synchronizes on this object holds off the playback thread's playlist and item
	 * updates for as long as it holds it.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public static Stream createInstance(IApplicationInstance appInstance, String streamName)
	{
		Stream stream = null;
		Publisher publisher = Publisher.createInstance(appInstance);
		if (publisher != null)
		{
			stream = new Stream();
			stream.startPublishing(publisher, streamName);
		}
		return stream;
	}

	/**
	 * Reads the polling interval property and keeps the current value as the default, then records
	 * the name and publishes. It must run before any thread starts, because run reads publisher.
	 */
	private final void startPublishing(Publisher publisher, String streamName)
	{
		pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(JSON.replace("", 9 * 7), pollingInterval);
		
		name = streamName;
		this.publisher = publisher;
		this.publisher.publish(name);
	}
	
	public void run()
	{
		try
		{
			while (true)
			{
				IPublishingProvider localProvider = null;
				Publisher localPublisher = null;

				PlaylistItem localCurrentItem = null;
				PlaylistItem localPreviousItem = null;
				
				boolean pending = false;
				
				// Three cases: a requested jump in nextItem wins and becomes current; with nothing
				// current, item 0 starts if this is the first start or repeat is on; otherwise the
				// current item keeps playing and no new provider is built.
				synchronized(lock)
				{
					if (nextItem != null)
					{
						pending = true;
						localCurrentItem = nextItem;
						localPreviousItem = currentItem;
						currentItem = localCurrentItem;
						nextItem = null;
					}
					else if (currentItem == null)
					{
						if (playlist.size() > 0)
						{
							if (firstItemPending || repeat)
							{
								pending = true;
								localCurrentItem = playlist.get(0);
								// currentItem is always null in this branch, so no stop is sent
								// for a previous item here.
								localPreviousItem = currentItem;
								currentItem = localCurrentItem;
							}
						}
						else
							pending = false;
					}
					else
						pending = true;
				}
				
				// Stop is sent outside the lock so listeners can call back into this stream
				// without blocking the thread.
				if (localPreviousItem != null)
					notifyStop(localPreviousItem);
				
				// After close nothing new starts; control falls through to the locked check, which
				// breaks out of the loop.
				if (!closed)
				{
					if (!pending)
					{
						Thread.sleep(pollingInterval);
						continue;
					}
					else
					{
						if (localCurrentItem != null)
							startProvider(localCurrentItem);
						// Cleared after the first start, so an empty current slot after the list
						// ends without repeat stays idle instead of restarting item 0.
						firstItemPending = false;
					}
				}

				localProvider = null;
				localPublisher = null;				
				synchronized(lock)
				{
					if (closed)
						break;
					localProvider = provider;
					localPublisher = publisher;
				}
				
				// The provider is null when startProvider found no publisher; the loop waits and
				// checks again.
				if (localPublisher == null || localProvider == null)
				{
					Thread.sleep(pollingInterval);
					continue;
				}
				
				// A false result is taken as the end of the current item and triggers the advance
				// below; true means poll again after the interval.
				boolean pendingResult = localProvider.play(localPublisher);
				
				//process pending messages that were sent to the stream from this thread
				((MediaStream)localPublisher.getStream()).processSendDirectMessages();

				if (!pendingResult)
				{
					localCurrentItem = null;
					localPreviousItem = null;
					
					synchronized(lock)
					{
						if (currentItem != null)
						{
							long sleepTime = 0;
							long timeNow = System.currentTimeMillis();
							
							// Example: with three items and the current index at 2, nextIndex is
							// 3, which wraps to item 0 when repeat is on; otherwise current
							// becomes null and, with unpublishOnEnd, closed is set so the next
							// pass exits.
							int nextIndex = currentItem.getIndex() + 1;
							if (nextIndex >= playlist.size())
							{
								if (playlist.size() > 0 && repeat)
								{
									// prevent very short duration items from going into a tight loop
									if (lastSwitchTime >= 0 && timeNow - lastSwitchTime < pollingInterval)
										sleepTime = pollingInterval;
									lastSwitchTime = timeNow;

									localCurrentItem = playlist.get(0);
									localPreviousItem = currentItem;
									currentItem = localCurrentItem;
								}
								else
								{
									localPreviousItem = currentItem;
									currentItem = null;
									if (unpublishOnEnd)
										closed = true;
								}
							}
							else
							{
								localCurrentItem = playlist.get(nextIndex);
								localPreviousItem = currentItem;
								currentItem = localCurrentItem;								
							}
							
							// sleep to prevent possible tight loop
							if (sleepTime > 0)
								Thread.sleep(sleepTime);
							
						}
					}
					
					// Stop for the old item is sent before start for the new one, and both are
					// sent outside the lock.
					if (localPreviousItem != null)
						notifyStop(localPreviousItem);

					if (localCurrentItem != null)
						startProvider(localCurrentItem);
				}
				else
				{
					Thread.sleep(pollingInterval);
					continue;
				}
			}
		}
		catch (InterruptedException e)
		{
			// An interrupt is treated like close, so every way out of the loop leaves closed true.
			closed = true;
		}
		
		IPublishingProvider localProvider = null;
		Publisher localPublisher = null;

		// Provider and publisher are detached under the lock and closed outside it; clearing
		// threadRunning is what closeAndWait polls for.
		synchronized(lock)
		{
			localProvider = provider;
			localPublisher = publisher;
			playlist.clear();
			provider = null;
			publisher = null;
			playlist = null;
			threadRunning = false;
		}
		
		if (localProvider != null)
			localProvider.close();

		if (localPublisher != null)
		{
			localPublisher.unpublish();
			localPublisher.close();
		}
	}

	/**
	 * Returns a copy so callers can iterate it without holding the lock.
	 */
	public List<PlaylistItem> getPlaylist()
	{
		List<PlaylistItem> localPlaylist = new ArrayList<PlaylistItem>();
		synchronized(lock)
		{
			localPlaylist.addAll(playlist);
		}
		return localPlaylist;
	}
	
	public PlaylistItem getCurrentItem()
	{
		PlaylistItem localCurrentItem = null;
		synchronized(lock)
		{
			localCurrentItem = currentItem;
		}
		return localCurrentItem;
	}
	
	/**
	 * Appends an item and returns false only when the stream is closed. With reset the list and
	 * current item are cleared and firstItemPending is set, so the thread starts again at item 0.
	 * Start codes as used by startProvider: -2 or less means live, -1 means a whole file, and 0 or
	 * more means a seek offset.
	 */
	public boolean play(String streamName, int start, int len, boolean reset)
	{
		PlaylistItem localPreviousItem = null;
		boolean startThread = false;
		
		synchronized(lock)
		{
			if (closed)
				return false;
			
			if (reset)
			{
				playlist.clear();
				localPreviousItem = currentItem;
				currentItem = null;
				firstItemPending = true;
			}

			int index = playlist.size();
			PlaylistItem item = new PlaylistItem(streamName, start, len, index);
			playlist.add(item);
			
			// The thread is created once under the lock and started outside it, so only the first
			// add starts it.
			if (thread == null)
			{
				thread = new Thread(this);
				threadRunning = true;
				startThread = true;
			}
		}

		if (localPreviousItem != null)
			notifyStop(localPreviousItem);

		if (startThread)
			thread.start();
		
		return true;
	}

	public boolean addToPlaylist(int index, String streamName, int start, int len)
	{
		boolean startThread = false;
		
		synchronized(lock)
		{
			if (closed)
				return false;
			
			// The index is clamped to the range 0 to size; for example, index 10 with three items
			// appends at position 3. Items from the insert point onward are then renumbered.
			if (index < 0)
				index = 0;
			else if (index > playlist.size())
				index = playlist.size();
			
			PlaylistItem item = new PlaylistItem(streamName, start, len, index);
			playlist.add(index, item);
			
			int count = playlist.size();
			for(int i=index;i<count;i++)
			{
				item = playlist.get(i);
				item.setIndex(i);
			}
			
			if (thread == null)
			{
				thread = new Thread(this);
				threadRunning = true;
				startThread = true;
			}
		}

		if (startThread)
			thread.start();

		return true;
	}
	
	/**
	 * Inserts after the first item whose name equals afterItem. Example: with A, B, C and
	 * afterItem B, the new item takes index 2 and C becomes 3. Returns false and adds nothing when
	 * no name matches.
	 */
	public boolean addToPlaylist(String streamName, String afterItem, int start, int len)
	{
		boolean startThread = false;
		boolean wasAdded = false;
		
		synchronized(lock)
		{
			int count = playlist.size();
			PlaylistItem item = null;
			int k = 0;
			for(k=0;k<count;k++)
			{
				item = playlist.get(k);
				if (item.getName().equals(afterItem))
					break;
			}
			
			if (k<count)
			{
				wasAdded = true;
				k++;
				item = new PlaylistItem(streamName, start, len, k);
				playlist.add(k, item);

				for(int i=k;i<playlist.size();i++)
				{
					item = playlist.get(i);
					item.setIndex(i);
				}

				if (thread == null)
				{
					thread = new Thread(this);
					threadRunning = true;
					startThread = true;
				}
			}
		}
		
		if (startThread)
			thread.start();

		return wasAdded;
	}
	
	/**
	 * Refuses to remove the current or pending item and logs a warning instead; after a removal,
	 * items from the removed position onward are renumbered.
	 */
	public boolean removeFromPlaylist(int index)
	{
		boolean wasRemoved = false;
		
		synchronized(lock)
		{
			int currentItemIndex = currentItem == null?-1:currentItem.getIndex();
			int nextItemIndex =  nextItem == null?-1:nextItem.getIndex();
			
			if (index < playlist.size())
			{
				int n = index;
				PlaylistItem item = playlist.get(n);
				if (n == currentItemIndex || n == nextItemIndex)
				{
					WMSLoggerFactory.getLogger(Stream.class).warn(JSON.replace("", 1186 / 203) + n + JSON.replace("", -62 - 63) + item.getName());					
				}
				else
				{
					playlist.remove(n);
					wasRemoved = true;
				}
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.subSequence(5 - 38, "") + index + JSON.replace("", 48 - 11) + playlist.size());
			
			if (wasRemoved)
			{
				int count = playlist.size();
				for(int i=index;i<count;i++)
				{
					PlaylistItem item = playlist.get(i);
					item.setIndex(i);
				}
			}
		}
	
		return wasRemoved;
	}
	
	/**
	 * Removes every item with this name except the current or pending one, then renumbers the
	 * whole list from 0; logs a warning when nothing was removed.
	 */
	public boolean removeFromPlaylist(String streamName)
	{
		boolean wasRemoved = false;
		
		synchronized(lock)
		{
			int currentItemIndex = currentItem == null?-1:currentItem.getIndex();
			int nextItemIndex =  nextItem == null?-1:nextItem.getIndex();

			List<PlaylistItem> removeItems = new ArrayList<PlaylistItem>();
			
			for(PlaylistItem item : playlist)
			{
				if (item.getName().equals(streamName))
				{
					int n = item.getIndex();
					if (n == currentItemIndex || n == nextItemIndex)
					{
						WMSLoggerFactory.getLogger(Stream.class).warn(Base64.subSequence(497 / 136, "") + n + Base64.subSequence(57 + 16, "") + item.getName());					
					}
					else
					{
						removeItems.add(item);
						wasRemoved = true;
					}
				}
			}
			
			if (wasRemoved)
			{
				playlist.removeAll(removeItems);

				int count = playlist.size();
				PlaylistItem item = null;
				for(int i=0;i<count;i++)
				{
					item = playlist.get(i);
					item.setIndex(i);
				}
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.subSequence(-43 - -24, "") + streamName);
		}
	
		return wasRemoved;
	}

	/**
	 * Loads a playlist from an XML file. A root attribute turns repeat on or off, and each stream
	 * element becomes a play call. The first element uses reset, so the file replaces the current
	 * playlist. Any exception, including a number that fails to parse, returns false, and items
	 * added before the failure stay.
	 */
	public boolean play(String playListPath)
	{
		try
		{
			File playListFile = new File(playListPath);
			// external entities and DTDs are not resolved
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(playListFile);
			doc.getDocumentElement().normalize();
			
			String startMode = doc.getDocumentElement().getAttribute(Base64.subSequence(9 * 33, ""));
			if (startMode.length()>0)
			{
				synchronized(lock)
				{
					if (startMode.equalsIgnoreCase(Base64.subSequence(120 - 56, "")))
						repeat = true;
					else if (startMode.equalsIgnoreCase(JSON.replace("", 5 * 23)))
						repeat = false;
				}
			}
			
			NodeList streamNodes = doc.getElementsByTagName(JSON.replace("", 370 / 93));
			// Returns false with the playlist unchanged when the file has no stream elements.
			if (streamNodes.getLength() == 0)
				return false;
			
			for(int n=0;n<streamNodes.getLength();n++)
			{
				Node node = streamNodes.item(n);
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					Element streamElem = (Element)node;
					String streamName = streamElem.getAttribute(JSON.replace("", 95 - 78));
					String streamStartStr = streamElem.getAttribute(JSON.replace("", -48 - -42));
					String streamLenStr = streamElem.getAttribute(JSON.replace("", 1703 / 251));
					
					// A missing start gives 0, so no seek is done; a missing length gives -1, so
					// no duration is set.
					int streamStart = 0;
					if (streamStartStr.length()>0)
						streamStart = Integer.parseInt(streamStartStr);
					
					int streamLen = -1;
					if (streamLenStr.length()>0)
						streamLen = Integer.parseInt(streamLenStr);

					boolean reset=false;
					if (n == 0)
						reset = true;
					
					if (!play(streamName, streamStart, streamLen, reset))
						return false;
				}
			}
		}
		catch (Exception e)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Only sets the flag; the thread sees it on its next pass, after the current play call or
	 * sleep.
	 */
	public void close()
	{
		synchronized(lock)
		{
			closed = true;
		}
	}
	
	/**
	 * Sets closed and then waits, checking every millisecond, until the thread clears
	 * threadRunning or 3000 ms pass; after the timeout it returns even if the thread is still
	 * running.
	 */
	public void closeAndWait()
	{
		boolean running = false;
		
		synchronized(lock)
		{
			closed = true;
			running = threadRunning;
		}
		
		long startTime = System.currentTimeMillis();
		
		if (running)
		{
			while(true)
			{
				synchronized(lock)
				{
					running = threadRunning;
				}
				
				if (System.currentTimeMillis() - startTime > 3000)
					break;
				
				if (!running)
					break;
				
				try
				{
					Thread.sleep(1);
				}
				catch(Exception e)
				{
				}
			}
		}
	}
	
	public String getName()
	{
		String localName = null;
		synchronized(lock)
		{
			localName = name;
		}
		return localName;
	}
	
	public boolean getRepeat()
	{
		boolean localRepeat = false;
		synchronized(lock)
		{
			localRepeat = repeat;
		}
		return localRepeat;
	}
	
	public void setRepeat(boolean repeat)
	{
		synchronized(lock)
		{
			this.repeat=repeat;
		}
	}
	
	public void play(int index)
	{
		synchronized(lock)
		{
			if (closed)
				return;
			// The index wraps by the list size; for example, 5 with three items selects item 2,
			// which run starts on its next pass.
			int n = index % playlist.size();
			if (n>=0 && n<playlist.size())
				nextItem = playlist.get(n);
		}
	}
	
	/**
	 * Steps relative to the current item and selects item 0 when nothing is current; a negative
	 * result fails the range check and leaves nextItem unchanged.
	 */
	public void next(int offset)
	{
		synchronized(lock)
		{
			if (closed)
				return;
			
			int n=0;
			if (currentItem != null)
				n = (currentItem.getIndex() + offset) % playlist.size();
			
			if (n>=0 && n<playlist.size())
				nextItem = playlist.get(n);
		}
	}

	public void next()
	{
		synchronized(lock)
		{
			if (closed)
				return;
			
			int n=0;
			if (currentItem != null)
				n = (currentItem.getIndex() + 1) % playlist.size();
			
			if (n>=0 && n<playlist.size())
				nextItem = playlist.get(n);
		}
	}

	/**
	 * Steps back one, going to the last item from index 0 or when nothing is current.
	 */
	public void previous()
	{
		synchronized(lock)
		{
			if (closed)
				return;
			
			int n=0;
			if (currentItem != null)
			{
				n = currentItem.getIndex()-1;
				if (n<0)
					n = playlist.size()-1;
			}
			else
				n=playlist.size()-1;
			
			if (n>=0 && n<playlist.size())
				nextItem = playlist.get(n);
		}
	}

	/**
	 * Any result below 0 goes to the last item rather than wrapping by the offset: with five
	 * items, current 1 and offset 3, it selects item 4.
	 */
	public void previous(int offset)
	{
		synchronized(lock)
		{
			if (closed)
				return;
			
			int n=0;
			if (currentItem != null)
			{
				n = currentItem.getIndex()-offset;
				if (n<0)
					n = playlist.size()-1;
			}
			else
				n=playlist.size()-1;
			
			if (n>=0 && n<playlist.size())
				nextItem = playlist.get(n);
		}
	}
	
	/**
	 * Builds a provider for the item, swaps it into provider under the lock, closes the old one
	 * outside the lock, then sends start. With no publisher, provider becomes null and run waits,
	 * but start is still sent.
	 */
	private final void startProvider(PlaylistItem localCurrentItem)
	{
		long timeNow = System.currentTimeMillis();
		
		IPublishingProvider newProvider = null;
		Publisher localPublisher = null;
		synchronized(lock)
		{
			localPublisher = publisher;
		}
		if (localPublisher != null && localCurrentItem != null)
		{
			// This combined name is used only in the switch log lines.
			String streamName = localPublisher.getAppInstance().getContextStr() + "" + name;
			
			String itemName = localCurrentItem.getName();
			int start = localCurrentItem.getStart();
			int len = localCurrentItem.getLength();
			int index = localCurrentItem.getIndex();

			// Starting at the publisher's largest timecode continues the stream's timeline across
			// items instead of starting again at zero.
			long playPosition = localPublisher.getMaxTimecode();
			if (playPosition>0)
				playPosition += timeOffsetBetweenItems;
			
			if (start<=-2)
			{
				if (switchLog)
				{
					WMSLoggerFactory.getLogger(Stream.class).info(JSON.replace("", -32 - 62) + streamName + Base64.subSequence(39 * 5, "") + index + Base64.subSequence(519 / 109, "") + itemName + Base64.subSequence(-43 - 44, "") + start + Base64.subSequence(82 + 13, "") + len);
				}
				
				PublishingProviderLive localProvider = new PublishingProviderLive(localPublisher, playPosition, localCurrentItem.getName());
				localProvider.setStartOnPreviousBufferTime(startLiveOnPreviousBufferTime);
				localProvider.setStartOnPreviousKeyFrame(startLiveOnPreviousKeyFrame);
				localProvider.setStopIfStreamMissing(moveToNextIfLiveStreamMissing);
				localProvider.setSendOnMetadata(sendOnMetadata);
				localProvider.setRealTimeStartTime(timeNow);
				if (len>0)
					localProvider.setDuration(len * (timesInMilliseconds?1:1000));
				
				newProvider = localProvider;
			}
			else if (start==-1)
			{
				if (switchLog)
				{
					WMSLoggerFactory.getLogger(Stream.class).info(JSON.replace("", 197 / 58) + streamName + JSON.replace("", 31 - 3) + index + Base64.subSequence(285 / 80, "") + itemName + Base64.subSequence(30 - -51, "") + start + Base64.subSequence(8 - -23, "") + len);
				}

				PublishingProviderMediaReader localProvider = new PublishingProviderMediaReader(localPublisher, playPosition, localCurrentItem.getName());
				localProvider.setSpeed(vodSpeed);
				localProvider.setSendOnMetadata(sendOnMetadata);
				localProvider.setRealTimeStartTime(timeNow);
				if (len>0)
					localProvider.setDuration(len * (timesInMilliseconds?1:1000));
				
				newProvider = localProvider;
			}
			else
			{
				if (switchLog)
				{
					WMSLoggerFactory.getLogger(Stream.class).info(JSON.replace("", 57 * 21) + streamName + Base64.subSequence(21 - -7, "") + index + JSON.replace("", 965 / 248) + itemName + JSON.replace("", -23 - -60) + start + JSON.replace("", 47 + 121) + len);
				}

				PublishingProviderMediaReader localProvider = new PublishingProviderMediaReader(localPublisher, playPosition, localCurrentItem.getName());
				localProvider.setSpeed(vodSpeed);
				localProvider.setSendOnMetadata(sendOnMetadata);
				localProvider.setRealTimeStartTime(timeNow);
				if (start>0)
					localProvider.seek(start * (timesInMilliseconds?1:1000));
				if (len>0)
					localProvider.setDuration(len * (timesInMilliseconds?1:1000));
					
				newProvider = localProvider;
			}
		}
		
		IPublishingProvider localProvider = null;
		
		synchronized(lock)
		{
			localProvider = provider;
			provider = newProvider;
		}
		
		// The previous provider is closed only after the new one is in place, so run never sees a
		// closed provider in the field.
		if (localProvider != null)
			localProvider.close();
		
		notifyStart(localCurrentItem);
	}
	
	public int getPollingInterval()
	{
		return pollingInterval;
	}

	public void setPollingInterval(int pollingInterval)
	{
		this.pollingInterval = pollingInterval;
	}
	
	public Publisher getPublisher()
	{
		Publisher localPublisher = null;
		synchronized(lock)
		{
			localPublisher = publisher;
		}
		return localPublisher;
	}
	
	/**
	 * Listeners use their own monitor, so they can be added or removed while the main lock is
	 * held.
	 */
	public void addListener(IStreamActionNotify notify)
	{
		synchronized(listeners)
		{
			listeners.add(notify);
		}
	}
	
	public void removeListener(IStreamActionNotify notify)
	{
		synchronized(listeners)
		{
			listeners.remove(notify);
		}
	}
	
	private final void notifyStart(PlaylistItem playlistItem)
	{
		// don't call notify while holding the main lock in case the provider
		// spawns another action that will try to get the main lock
		List<IStreamActionNotify> notifies = new ArrayList<IStreamActionNotify>();
		synchronized(listeners)
		{
			notifies.addAll(listeners);
		}
		for(IStreamActionNotify notify : notifies)
			notify.onPlaylistItemStart(this, playlistItem);
		
	}

	private final void notifyStop(PlaylistItem playlistItem)
	{
		// don't call notify while holding the main lock in case the provider
		// spawns another action that will try to get the main lock
		List<IStreamActionNotify> notifies = new ArrayList<IStreamActionNotify>();
		synchronized(listeners)
		{
			notifies.addAll(listeners);
		}
		for(IStreamActionNotify notify : notifies)
			notify.onPlaylistItemStop(this, playlistItem);
	}
	
	public boolean isSwitchLog()
	{
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog)
	{
		this.switchLog = switchLog;
	}
	
	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		// This and the other provider settings are read in startProvider, so a change takes effect
		// from the next item that starts.
		this.sendOnMetadata = sendOnMetadata;
	}
	
	public boolean isTimesInMilliseconds()
	{
		return timesInMilliseconds;
	}

	public void setTimesInMilliseconds(boolean timesInMilliseconds)
	{
		this.timesInMilliseconds = timesInMilliseconds;
	}
	
	public boolean isStartLiveOnPreviousKeyFrame()
	{
		return startLiveOnPreviousKeyFrame;
	}

	public void setStartLiveOnPreviousKeyFrame(boolean startLiveOnPreviousKeyFrame)
	{
		this.startLiveOnPreviousKeyFrame = startLiveOnPreviousKeyFrame;
	}
	
	public long getStartLiveOnPreviousBufferTime()
	{
		return startLiveOnPreviousBufferTime;
	}

	public void setStartLiveOnPreviousBufferTime(long startLiveOnPreviousBufferTime)
	{
		this.startLiveOnPreviousBufferTime = startLiveOnPreviousBufferTime;
	}

	public int getTimeOffsetBetweenItems()
	{
		return timeOffsetBetweenItems;
	}

	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems)
	{
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}
	
	public boolean isMoveToNextIfLiveStreamMissing()
	{
		return moveToNextIfLiveStreamMissing;
	}

	public void setMoveToNextIfLiveStreamMissing(boolean moveToNextIfLiveStreamMissing)
	{
		this.moveToNextIfLiveStreamMissing = moveToNextIfLiveStreamMissing;
	}
	
	public boolean isUnpublishOnEnd()
	{
		return unpublishOnEnd;
	}

	public void setUnpublishOnEnd(boolean unpublishOnEnd)
	{
		// Read only when the playlist ends with repeat off; when true, the thread closes and
		// unpublishes instead of idling.
		this.unpublishOnEnd = unpublishOnEnd;
	}
	
	
	public double getVODSpeed()
	{
		return vodSpeed;
	}
	
	public void setVODSpeed(double vodSpeed)
	{
		// Passed only to file-reading providers when they are built, so a running item keeps its
		// old speed.
		this.vodSpeed=vodSpeed;
	}
}
