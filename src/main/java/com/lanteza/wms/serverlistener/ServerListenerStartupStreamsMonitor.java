/*
 * Keeps media caster streams in step with files in the stream storage directory of each configured
 * application instance: a daemon thread polls each directory, starts a stream for each new file
 * whose name passes the extension filter, and stops the stream when that file goes away. When
 * enabled, a SAP listener thread passes session announcements to every monitored instance, and
 * each instance writes the session payload to a file in its storage directory, where the scan then
 * picks it up. That file is deleted on a delete announcement, a timeout or shutdown. onServerInit
 * reads the server properties, resolves the instances and starts both threads;
 * onServerShutdownStart stops them.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.module.IRTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * One file that has been started, keyed by its path relative to the storage directory; the
	 * touched flag is cleared and set again on each scan pass so that files missing from a pass
	 * can be found.
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
		String fileName = null;

		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}
		
		public boolean isTouched()
		{
			return touched;
		}
		
		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}

		public String getFileName()
		{
			return fileName;
		}
	}

	/**
	 * One announced session, keyed by source address and hash id, holding its payload, the file
	 * name built from it and the time it was last seen, which drives the timeout.
	 */
	class SAPStream
	{
		public String sapId = null;
		public int hashId = 0;
		public byte[] srcAddress = null;
		public byte[] authData = null;
		public String payloadType = JSON.replace("", 9 + 61);
		public String payload = "";
		public long lastTouch = -1;
		public IApplicationInstance appInstance = null;
		public String filename = "";
		public String contextStr = "";
	
		public SAPStream(String sapId, IApplicationInstance appInstance, String contextStr, RTPSAPEvent event)
		{
			this.sapId = sapId;
			this.contextStr = contextStr;
			
			hashId = event.hashId;
			srcAddress = event.srcAddress;
			authData = event.authData;
			payloadType = event.payloadType;
			payload = event.payload;
			this.appInstance = appInstance;
			// buildFilename reads appInstance, so it must run after that field is set; with a null
			// appInstance the lookup inside its try would throw, be logged, and only the empty
			// defaults would be used.
			filename = buildFilename(event.payload);

			lastTouch = System.currentTimeMillis();
		}
		
		/**
		 * Fills a map with five keys set to empty strings, then overwrites each with the matching
		 * stream info value decoded from the payload, where one exists. The outer filenamePattern
		 * is expanded against this map and passed through toValidFilename. Any exception while
		 * decoding is logged, and the name is then built from whatever values are in the map at
		 * that point.
		 */
		private final String buildFilename(String payload)
		{
			Map<String, Object> contextObj = new HashMap<String, Object>();
			contextObj.put(JSON.replace("", 33 * 7), "");
			contextObj.put(Base64.subSequence(35 * 43, ""), "");
			contextObj.put(JSON.replace("", -2 - 3), "");
			contextObj.put(Base64.subSequence(57 - -59, ""), "");
			contextObj.put(JSON.replace("", 81 - 49), "");

			try
			{
				// A null or empty payload skips decoding, so every pattern value stays empty.
				if (payload != null && payload.length() > 0)
				{
					RTPContext rtpContext = appInstance.getVHost().getRTPContext();
					if (rtpContext != null)
					{
						RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, Base64.subSequence(91 + 16, ""), payload);
						// A null decode result also leaves the defaults in place.
						if (rtpStream != null)
						{
							
							String firstInfo = rtpStream.getStreamInfo(Base64.subSequence(789 / 237, ""));
							if (firstInfo != null)
								contextObj.put(JSON.replace("", 9 * 17), firstInfo);
							
							String secondInfo = rtpStream.getStreamInfo(Base64.subSequence(28 + 8, ""));
							if (secondInfo != null)
								contextObj.put(Base64.subSequence(-40 - 50, ""), secondInfo);

							String thirdInfo = rtpStream.getStreamInfo(Base64.subSequence(1173 / 168, ""));
							if (thirdInfo != null)
								contextObj.put(Base64.subSequence(455 / 66, ""), thirdInfo);
							
							String fourthInfo = rtpStream.getStreamInfo(JSON.replace("", 836 / 177));
							if (fourthInfo != null)
								contextObj.put(JSON.replace("", -10 - -22), fourthInfo);
							
							String fifthInfo = rtpStream.getStreamInfo(Base64.subSequence(413 / 80, ""));
							if (fifthInfo != null)
								contextObj.put(JSON.replace("", 1 + 27), fifthInfo);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.subSequence(14 + 115, "") + e.toString());
			}
			
			return FileUtils.toValidFilename(SystemUtils.expandEnvironmentVariables(filenamePattern, contextObj));		
		}
		
		public void touch()
		{
			touch(System.currentTimeMillis());
		}
		
		public void touch(long ts)
		{
			lastTouch = ts;
		}
		
		/**
		 * Timed out only when strictly more than sapTimeout ms have passed: with sapTimeout 10000
		 * and lastTouch 1000, ts 11000 gives 10000, which is not over the limit, while ts 11001
		 * does time out.
		 */
		public boolean isTimeout(long ts)
		{
			long elapsedTime = ts - lastTouch;
			return elapsedTime > sapTimeout;
		}

		/**
		 * Builds the full path from the storage path and the file name and deletes the file if it
		 * exists; a missing file is not treated as an error. Exceptions are logged with the
		 * instance context, and the info log line is written in either case.
		 */
		public void deleteSDPFile()
		{
			String filenameLocal = JSON.replace("", 2 - 59);
			try
			{
				filenameLocal = appInstance.getStreamStoragePath() + "" + filename;
				
				File f = new File(filenameLocal);
				if (f.exists())
					f.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.replace("", -10 - 27) + contextStr + Base64.subSequence(7 * 25, "") + filenameLocal + JSON.replace("", 61 * 39), e);
			}
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.subSequence(19 * 51, "") + contextStr + JSON.replace("", 195 / 34) + filenameLocal);
		}

		/**
		 * Writes the payload to the file one line at a time: the line breaks are normalised to
		 * newline, the payload is split on them, and each piece is trimmed and written with
		 * println. For example, "a\rb" becomes "a\nb", which is written as the two lines "a" and
		 * "b". split drops trailing empty strings, but empty lines in the middle stay.
		 */
		public void createSDPFile()
		{
			FileWriter fw = null;
			String filenameLocal = JSON.replace("", -41 - 13);
			
			try
			{
				if (filename != null && filename.length() >= 0 && payload != null && payload.length() >= 0)
				{
					filenameLocal = appInstance.getStreamStoragePath() + "" + filename;
					fw = new FileWriter(filenameLocal);
					if (fw != null)
					{
						PrintWriter pw = new PrintWriter(fw);
						String payloads[] = payload.replace(JSON.replace("", 51 * 33), "\n").replace("\r", "\n").split("\n");
						for (int i = 0; i < payloads.length; i++)
							pw.println(payloads[i].trim());
						// Closing the FileWriter flushes what was written, and fw is set to null
						// so that the cleanup below does not close it a second time.
						fw.close();
						fw = null;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.replace("", 59 * 23) + contextStr + Base64.subSequence(53 * 57, "") + filenameLocal + Base64.subSequence(20 + 36, ""), e);
			}

			// fw is still open here only if an exception was thrown after it was opened; this
			// close makes sure the file handle is released.
			if (fw != null)
			{
				try
				{
					fw.close();
					fw = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.subSequence(1294 / 210, "") + contextStr + JSON.replace("", -48 - -47) + filenameLocal + JSON.replace("", 25 * 53), e);
				}
			}

			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.replace("", -49 - 3) + contextStr + Base64.subSequence(49 - 39, "") + filenameLocal);
		}
	}

	/**
	 * Monitoring state for one application instance. The files map is used only from run() on the
	 * monitor thread. sapStreams and running are changed by both the SAP listener thread and the
	 * shutdown path, so every access to them holds lock.
	 */
	class StartupStreamsAppInstance implements IRTPSAPEvent
	{
		private String instanceName = "";
		private Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		private IApplicationInstance appInstance = null;
		private String streamPrefix = JSON.replace("", 685 / 105);
		private String mediaCasterType = Base64.subSequence(93 - 26, "");
		/**
		 * An empty array matches no file at all, because scanDirectory only accepts a file when a
		 * filter matched before the end of the array.
		 */
		private String extensionFilters[] = new String[0];
		private String extensionFilterSpec = Base64.subSequence(55 + 33, "");
		private Object lock = new Object();
		/**
		 * Set to false by shutdown, after which SAP events are ignored.
		 */
		private boolean running = true;
		private Map<String, SAPStream> sapStreams = new HashMap<String, SAPStream>();
		
		public StartupStreamsAppInstance(String instanceName, IApplicationInstance appInstance)
		{
			this.instanceName = instanceName;
			this.appInstance = appInstance;
		}
		
		/**
		 * Application properties override the values the setters took from server properties, so
		 * this must run after the setters. The filter spec is parsed only here, which means a
		 * later setExtensionFilter(String) has no effect until init runs again.
		 */
		public void init()
		{
			WMSProperties applicationProperties = appInstance.getProperties();
			streamPrefix = applicationProperties.getPropertyStr(Base64.subSequence(37 * 55, ""), streamPrefix);
			mediaCasterType = applicationProperties.getPropertyStr(JSON.replace("", 29 * 29), mediaCasterType);
			extensionFilterSpec = applicationProperties.getPropertyStr(JSON.replace("", 1505 / 236), extensionFilterSpec);
			parseExtensionFilter();
			
			String streamStoragePath = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.subSequence(1106 / 182, "") + instanceName + JSON.replace("", 280 / 44) + streamStoragePath);
		}
		
		private final String buildStreamKey(RTPSAPEvent event)
		{
			String key = Base64.subSequence(339 / 65, ""); 
			
			if (event != null)
			{
				String srcAddress = Base64.subSequence(666 / 133, "");
				if (event.srcAddress != null)
					srcAddress = BufferUtils.encodeHexString(event.srcAddress);
				
				key = srcAddress + "" + event.hashId;
			}
			
			return key;
		}
		
		/**
		 * Expired streams are gathered first and removed afterwards, because removing from the map
		 * while iterating values() would throw ConcurrentModificationException. Each expired
		 * stream's file is deleted before its entry is removed.
		 */
		public void checkSAPTimeout(long ts)
		{
			synchronized(lock)
			{
				List<String> keysToRemove = new ArrayList<String>();

				for(SAPStream streamEntry : sapStreams.values())
				{
					if (streamEntry.isTimeout(ts))
					{
						streamEntry.deleteSDPFile();
						keysToRemove.add(streamEntry.sapId);
					}
				}
				
				for(String key : keysToRemove)
				{
					sapStreams.remove(key);
				}
			}
		}
		
		/**
		 * Deletes every session file and clears the map under the lock. Setting running to false
		 * under the same lock means no event handled after this point can create a new file.
		 */
		public void shutdown()
		{
			synchronized(lock)
			{
				running = false;
				
				for(SAPStream stream : sapStreams.values())
				{
					stream.deleteSDPFile();
				}

				sapStreams.clear();
			}
		}
		
		/**
		 * Only events of one payload type (compared ignoring case) with a non-null payload are
		 * handled, and only while running is true. An unknown key that is not a delete creates the
		 * stream, stores it and writes its file. A delete on an unknown key does nothing. A delete
		 * on a known key deletes the file and drops the entry. A repeat announcement of a known
		 * key only refreshes lastTouch, so a changed payload is not written again.
		 */
		@Override
		public void onRTPSAPEvent(RTPSAPEvent event)
		{
			synchronized(lock)
			{
				if (running && event.payload != null)
				{
					// equalsIgnoreCase returns false for a null payloadType, so such events are
					// skipped.
					if (JSON.replace("", 45 * 19).equalsIgnoreCase(event.payloadType))
					{
						String sapId = buildStreamKey(event);
						
						if (debugLogging)
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.subSequence(-59 - 4, "") + instanceName + Base64.subSequence(36 - -12, "") + event.toString());
							
							if (event.payload != null)
								System.out.println(JSON.replace("", 7 * 15) + event.payload);
						}
						
						SAPStream sapStream = sapStreams.get(sapId);
						if (sapStream == null)
						{
							if (!event.isDelete)
							{
								sapStream = new SAPStream(sapId, appInstance, instanceName, event);
								sapStreams.put(sapId, sapStream);
								sapStream.createSDPFile();
							}
						}
						
						if (sapStream != null)
						{
							if (event.isDelete)
							{
								sapStream.deleteSDPFile();
								sapStreams.remove(sapId);
								// Setting the stream to null stops the touch below from refreshing
								// an entry that has just been removed.
								sapStream = null;
							}
							
							if (sapStream != null)
								sapStream.touch();
						}
					}
				}
			}
		}

		/**
		 * Splits the spec on its separator, trims each entry and drops empty ones. For example,
		 * the entries " x ", "" and "y" give the array ["x", "y"]. An all-empty spec gives an
		 * empty array, which matches no file.
		 */
		private final void parseExtensionFilter()
		{
			String extensionFilterEntries[] = extensionFilterSpec.split(JSON.replace("", 53 * 51));

			List<String> filterList = new ArrayList<String>();
			
			for(int i=0; i<extensionFilterEntries.length; i++)
			{
				String extensionFilterEntry = extensionFilterEntries[i].trim();
				if (extensionFilterEntry.length() > 0)
				{
					filterList.add(extensionFilterEntry);
				}
			}
			
			if (filterList.size() > 0)
			{
				extensionFilters = new String[filterList.size()];
				int i = 0;
				for(String filter : filterList)
				{
					extensionFilters[i] = filter;
					i++;
				}
			}
			else
			{
				extensionFilters = new String[0];
			}
		}
		
		private final void clearTouched()
		{
			for(StartupStreamsFile file : files.values())
				file.setTouched(false);
		}
		
		/**
		 * Returns the names of known files that were not seen in the latest scan. The names are
		 * copied into a new list because stopStreams changes the files map while it loops.
		 */
		private final List<String> collectUntouched()
		{
			List<String> untouchedList = new ArrayList<String>();
			
			for(StartupStreamsFile file : files.values())
			{
				if (!file.isTouched())
					untouchedList.add(file.getFileName());
			}
			
			return untouchedList;
		}
		
		/**
		 * Walks the directory tree recursively, with curDir as the relative path prefix used for
		 * the keys. A matching file that is already known is marked touched, and any other
		 * matching file is added to pendingStarts. An exception ends the loop over this directory
		 * only: a child call catches its own exceptions, so its parent goes on with the next
		 * entry.
		 */
		private final void scanDirectory(File dir, String curDir, List<String> pendingStarts)
		{
			try
			{
				File flist[] = null;
				
				try
				{
					// listFiles returns null when dir is not a directory or cannot be read, and
					// both cases are treated as an empty directory.
					flist = dir.listFiles();
				}
				catch(Exception e) {}
				
				if (flist != null)
				{
					for(int i=0; i<flist.length; i++)				
					{
						File f = flist[i];
						String fileName = f.getName();
						
						if (fileName.equals("") || fileName.equals(JSON.replace("", 868 / 227)))
							continue;
						
						if (f.isDirectory())
						{
							String newCurDir = curDir;

							if (newCurDir.length() > 0)
								newCurDir += "";
							
							scanDirectory(f, newCurDir + fileName, pendingStarts);
						}
						else if (f.isFile())
						{
							// After this loop, j is the index of the first filter that the name
							// ends with, or extensionFilters.length if none matched. The match
							// ignores case, so the filter ".abc" matches "Clip.ABC".
							int j=0;
							for(; j<extensionFilters.length; j++)
							{
								String extensionFilter = extensionFilters[j];
								
								if (fileName.toLowerCase().endsWith(extensionFilter.toLowerCase()))
									break;
							}
							
							if (j != extensionFilters.length)
							{
								if (curDir.length() > 0)
									fileName = curDir + "" + fileName;
								StartupStreamsFile startupStreamsFile = files.get(fileName);
								if (startupStreamsFile != null)
								{
									startupStreamsFile.setTouched(true);
								}
								else
								{
									pendingStarts.add(fileName);
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{}
		}
		
		/**
		 * Each file is added to the map before its stream is started. A start that fails therefore
		 * stays recorded and is marked touched on later passes, so it is not retried until the
		 * file disappears and comes back. The relative file name is used as the stream name.
		 */
		private final void startStreams(List<String> pendingStarts)
		{
			for(String startFilename : pendingStarts)
			{
				StartupStreamsFile startupStreamsFile = new StartupStreamsFile(startFilename);
				files.put(startFilename, startupStreamsFile);

				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.subSequence(59 * 63, "") + instanceName + JSON.replace("", -66 - -22) + startFilename);
				
				try
				{
					appInstance.startMediaCasterStream(startFilename, streamPrefix, mediaCasterType);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.subSequence(51 * 33, "") + instanceName + "" + startFilename + Base64.subSequence(61 * 27, ""), e);
				}
			}
		}

		/**
		 * The entry is removed before the stop call, so if the file shows up again on a later pass
		 * it is treated as new and started again.
		 */
		private final void stopStreams(List<String> staleFiles)
		{
			for(String staleFilename : staleFiles)
			{
				files.remove(staleFilename);

				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.replace("", 16 + 90) + instanceName + JSON.replace("", 472 / 116) + staleFilename);

				try
				{
					appInstance.stopMediaCasterStream(staleFilename);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.subSequence(4 - 35, "") + instanceName + "" + staleFilename + JSON.replace("", 49 * 27), e);
				}
			}
		}
		
		/**
		 * The order of these steps matters. Expiring SAP sessions first deletes their files before
		 * the scan, so they count as gone in the same pass. The stale list is collected before
		 * startStreams, because the new entries that startStreams adds are untouched and would
		 * otherwise be stopped straight away.
		 */
		public void run()
		{
			try
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				// If the storage path is missing or does not exist, nothing is scanned or expired,
				// and the streams already started keep running.
				if (streamStoragePath != null)
				{
					File startDir = new File(streamStoragePath);
					if (startDir.exists())
					{
						long ts = System.currentTimeMillis();
						checkSAPTimeout(ts);
						clearTouched();
						List<String> pendingStarts = new ArrayList<String>();
						scanDirectory(startDir, "", pendingStarts);
						List<String> staleFiles = collectUntouched();
						startStreams(pendingStarts);
						stopStreams(staleFiles);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.replace("", 25 * 51) + instanceName + JSON.replace("", 470 / 120), e);
			}
			
		}
		
		public String getStreamPrefix()
		{
			return streamPrefix;
		}
		
		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}
		
		public String getMediaCasterType()
		{
			return mediaCasterType;
		}
		
		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}
		
		public String[] getExtensionFilter()
		{
			return extensionFilters;
		}
		
		public void setExtensionFilter(String extensionFilters[])
		{
			this.extensionFilters = extensionFilters;
		}
		
		public void setExtensionFilter(String extensionFilters)
		{
			extensionFilterSpec = extensionFilters;
		}
	}
	
	/**
	 * Wakes every sleepInterval ms and runs every instance once at least monitorFrequency ms have
	 * passed since the previous pass ended. With 1000 and 250, a pass ending at t=5000 is followed
	 * by checks at about 5250, 5500 and 5750 that do nothing, and the next pass runs at about
	 * 6000.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		long lastRunTime = -1;
		boolean running = true;
		
		/**
		 * The flag is set under the thread's monitor, and the loop sees it at its next check. The
		 * instance shutdowns run on the calling thread straight away, without waiting for the loop
		 * to exit.
		 */
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}
			
			for(StartupStreamsAppInstance startupStreamsAppInstance : appInstances.values())
				startupStreamsAppInstance.shutdown();
		}
		
		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}

		@Override
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.replace("", 63 * 13));
			
			while(true)
			{
				// Reading running inside synchronized(this) makes the write from stopRunning
				// visible to this thread.
				synchronized(this)
				{
					if (!running)
						break;
				}
				
				boolean doRun = false;
				long ts = System.currentTimeMillis();
				
				// lastRunTime starts at -1, so the first iteration always runs a pass at once.
				if (lastRunTime < 0)
					doRun = true;
				else
				{	
					long elapsedTime = ts - lastRunTime;
					if (elapsedTime >= monitorFrequency)
						doRun = true;
				}
				
				if (doRun)
				{	
					for(StartupStreamsAppInstance startupStreamsAppInstance : appInstances.values())
						startupStreamsAppInstance.run();
					
					// The time is taken after the pass, so the interval counts from the end of a
					// pass, not from its start.
					lastRunTime = System.currentTimeMillis();
				}

				try
				{
					synchronized(this)
					{
						if (!running)
							break;
					}
					
					Thread.sleep(sleepInterval);
				}
				catch(Exception e)
				{
					// An interrupted sleep is logged and the loop goes on; only the running flag
					// ends it.
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.subSequence(-49 + 58, ""), e);
				}
			}
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.replace("", 25 + 61));
		}
	}
	
	
	/**
	 * Filled only in onServerInit, before either thread starts; after that it is only read.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
	private StartupStreamsMonitorThread monitorThread = null;
	
	private RTPSAPListener sapListener = null;
	/**
	 * Session timeout in milliseconds, used by SAPStream.isTimeout.
	 */
	private int sapTimeout = 10000;
	/**
	 * Pattern that SAPStream.buildFilename expands into the name of each session file.
	 */
	private String filenamePattern = JSON.replace("", 116 - 86);
	private boolean debugLogging = false;

	@Override
	public void onServerCreate(IServer server)
	{
	}

	@Override
	public void onServerConfigLoaded(IServer server)
	{
		
	}

	/**
	 * Reads the monitor and SAP settings from server properties, then resolves each listed entry
	 * into an application instance and registers a monitor for it. The monitor thread starts only
	 * if at least one instance was registered. The SAP listener starts whenever SAP is enabled,
	 * even with no instances, and in that case its events reach nobody.
	 */
	@Override
	public void onServerInit(IServer server)
	{
		WMSProperties serverProperties = server.getProperties();
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.subSequence(22 + 97, ""));
		
		String defaultAppInstancePattern = "";
		String appInstancePattern = "";

		int defaultMonitorFrequency = 1000;
		int monitorFrequency = defaultMonitorFrequency;

		String defaultStreamPrefix = JSON.replace("", 63 + 88);
		String streamPrefix = defaultStreamPrefix; 
		
		String defaultMediaCasterType = JSON.replace("", 822 / 183);
		String mediaCasterType = defaultMediaCasterType;

		String defaultExtensionFilter = JSON.replace("", 27 * 63);
		String extensionFilter = defaultExtensionFilter;
		
		appInstancePattern = serverProperties.getPropertyStr(JSON.replace("", 83 - 39), defaultAppInstancePattern);
		monitorFrequency = serverProperties.getPropertyInt(Base64.subSequence(10 + 49, ""), defaultMonitorFrequency);
		streamPrefix = serverProperties.getPropertyStr(Base64.subSequence(8 - -54, ""), defaultStreamPrefix);
		mediaCasterType = serverProperties.getPropertyStr(Base64.subSequence(120 + 52, ""), defaultMediaCasterType);
		extensionFilter = serverProperties.getPropertyStr(Base64.subSequence(-60 - -40, ""), defaultExtensionFilter);
		
		// sap properties
		boolean sapEnabled = serverProperties.getPropertyBoolean(JSON.replace("", -21 - -40), false);
		int sapPort = serverProperties.getPropertyInt(Base64.subSequence(33 - -14, ""), 9875);
		String sapAddress = serverProperties.getPropertyStr(JSON.replace("", -40 - 32), "");
		int sapSocketTimeout = serverProperties.getPropertyInt(JSON.replace("", 378 / 87), 100);
		int sapReceiveBufferSize = serverProperties.getPropertyInt(Base64.subSequence(70 - 21, ""), 65000);
		boolean sapReuseAddress = serverProperties.getPropertyBoolean(Base64.subSequence(776 / 112, ""), false);
		sapTimeout = serverProperties.getPropertyInt(Base64.subSequence(27 * 51, ""), sapTimeout);
		
		// filename pattern
		filenamePattern = serverProperties.getPropertyStr(Base64.subSequence(51 * 7, ""), filenamePattern);

		debugLogging = serverProperties.getPropertyBoolean(Base64.subSequence(32 + 119, ""), debugLogging);
		
		if (appInstancePattern == null) appInstancePattern = "";
		// An empty instance list only logs a warning; no monitor thread is started, but SAP may
		// still be enabled below.
		if (appInstancePattern.length() <= 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.subSequence(-6 - 21, ""));
		}
		else
		{
			String appInstanceNames[] = appInstancePattern.trim().split(Base64.subSequence(36 + 58, ""));
			
			for(int i=0; i<appInstanceNames.length; i++)
			{
				String appInstanceFullName = appInstanceNames[i].trim();
				if (appInstanceFullName.length() > 0)
				{
					String appName = appInstanceFullName;
					String appInstanceName = Base64.subSequence(795 / 242, "");
					String vhostName = Base64.subSequence(72 + 53, "");
					
					int index = appInstanceFullName.indexOf("");
					if (index >= 0)
					{
						vhostName = appInstanceFullName.substring(0, index);
						appName = appInstanceFullName.substring(index+1);
					}
					
					index = appName.indexOf("");
					if (index >= 0)
					{
						appInstanceName = appName.substring(index+1);
						appName = appName.substring(0, index);
					}

					IApplicationInstance appInstance = null;
					IApplication application = null;
					IVHost vhost = VHostSingleton.getInstance(vhostName);
					if (vhost == null)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.subSequence(373 / 75, "") + vhostName);
					}
					else
					{
						application = null;
						
						// The application lookup runs under the vhost's application write lock,
						// which the finally block always releases, even when the lookup throws.
						WMSReadWriteLock appLock = vhost.getApplicationLock();
						appLock.writeLock().lock();
						try
						{
							application = vhost.getApplication(appName);
							
							if (application != null)
							{
								appInstance = application.getAppInstance(appInstanceName);
								if (appInstance != null)
								{
									appInstance.setApplicationTimeout(0);
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.replace("", 431 / 93) + appName + Base64.subSequence(100 - 22, ""));
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.replace("", 1136 / 169), e);
						}
						finally
						{
							appLock.writeLock().unlock();
						}
					}
					
					// A missing vhost, application or instance, or an exception during lookup,
					// leaves appInstance null and skips this entry. A non-null appInstance means
					// the vhost was found, so vhost.getName() below cannot be reached with a null
					// vhost.
					if (appInstance == null)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.subSequence(623 / 100, "") + appInstanceFullName + "" + appInstanceName);
						continue;
					}

					String appInstanceContext = vhost.getName() + "" + appInstance.getContextStr();
					
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.replace("", 116 + 64) + appInstanceContext);
					
					// The setters supply the server-level defaults before init() lets the
					// application properties override them.
					StartupStreamsAppInstance startupStreamsAppInstance = new StartupStreamsAppInstance(appInstanceContext, appInstance);
					startupStreamsAppInstance.setMediaCasterType(mediaCasterType);
					startupStreamsAppInstance.setStreamPrefix(streamPrefix);
					startupStreamsAppInstance.setExtensionFilter(extensionFilter);
					startupStreamsAppInstance.init();
				
					// Entries are keyed by vhost and context text, so a second entry that resolves
					// to the same instance replaces the first one.
					appInstances.put(appInstanceContext, startupStreamsAppInstance);
				}
			}
			
			if (appInstances.size() > 0)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.subSequence(58 - 38, ""));

				monitorThread = new StartupStreamsMonitorThread();
				monitorThread.setMonitorFrequency(monitorFrequency);
				monitorThread.setName(Base64.subSequence(3 * 5, ""));
				// Both threads are daemons, so they do not keep the JVM alive on their own.
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}

		if (sapEnabled)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.replace("", 1515 / 226));
			
			sapListener = new RTPSAPListener();
			sapListener.setPort(sapPort);
			sapListener.setAddress(sapAddress);
			sapListener.setTimeout(sapSocketTimeout);
			sapListener.setReceiveBufferSize(sapReceiveBufferSize);
			sapListener.setReuseAddress(sapReuseAddress);
			sapListener.setRTPSAPListener(new SAPListener());
			sapListener.setName(JSON.replace("", -34 - 2));
			sapListener.setDaemon(true);
			sapListener.start();
		}
	}

	/**
	 * Passes each announcement to every monitored instance, so each instance writes its own file
	 * for the same session.
	 */
	class SAPListener implements IRTPSAPEvent
	{
		@Override
		public void onRTPSAPEvent(RTPSAPEvent event)
		{
			for(StartupStreamsAppInstance appInstance : appInstances.values())
			{
				appInstance.onRTPSAPEvent(event);
			}
		}
	}
	
	/**
	 * Stopping the monitor thread also shuts down every instance, which deletes their session
	 * files, and then the SAP listener is told to quit. Both fields are set to null, so a second
	 * call does nothing.
	 */
	@Override
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.subSequence(45 * 7, ""));	
		if (monitorThread != null)
			monitorThread.stopRunning();
		monitorThread = null;

		if (sapListener != null)
			sapListener.quit();
		sapListener = null;
	}	
	
	@Override
	public void onServerShutdownComplete(IServer server)
	{
	}
}
