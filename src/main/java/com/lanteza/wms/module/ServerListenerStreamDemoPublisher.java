/*
 * Runs demo publishers: streams that replay a source (a single stored item or a playlist file)
 * onto a live destination stream name. onServerCreate registers the class for virtual host events.
 * onVHostInit then registers it for application events and parses a server property into publisher
 * configs. Each config is filed in vhostPublishers by virtual host name and then by an
 * application/instance key. onApplicationCreate registers it for instance events, so
 * onApplicationInstanceCreate can build each matching config's playlist and start its Stream.
 * Instance destroy and virtual host shutdown close those streams through stopPublisher.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2, IVHostNotify, IApplicationNotify,
		IApplicationInstanceNotify {
	private static final Class<ServerListenerStreamDemoPublisher> CLASS = ServerListenerStreamDemoPublisher.class;

	/**
	 * Publishers for one virtual host, grouped by the key built from application name and instance
	 * name; several publishers may share one key.
	 */
	class VHostPublishersMap {
		public HashMap<String, ArrayList<DemoPublisher>> publishers = new HashMap<String, ArrayList<DemoPublisher>>();
		
		public List<DemoPublisher> getDemoPublishers(String instanceKey)
		{
			return publishers.get(instanceKey);
		}

		/**
		 * The list for a key is created on the first add, and each later add appends, so the same
		 * publisher added twice appears twice.
		 */
		public void addDemoPublishers(String instanceKey, DemoPublisher pubData) {
			ArrayList<DemoPublisher> pubParams = publishers.get(instanceKey);
			
			if(pubParams == null)
			{
				pubParams = new ArrayList<DemoPublisher>();
				publishers.put(instanceKey, pubParams);
			}	
			
			pubParams.add(pubData);
		}

		public void clearDemoPublishers()
		{
			publishers.clear();
		}
		
		/**
		 * Returns the removed list, or null when the key has no entry.
		 */
		public List<DemoPublisher> remove(String instanceKey)
		{
			return publishers.remove(instanceKey);
		}
	}

	/**
	 * Pairs a config with its running Stream; stream stays null until onApplicationInstanceCreate
	 * creates it and goes back to null after stopPublisher closes it.
	 */
	class DemoPublisher{
		Stream stream = null;
		String label = null;
		public DemoPublisherConfig config;
	}
	
	/**
	 * Field values here are the defaults a definition keeps for any key it does not set; playlist
	 * stays empty until the matching instance is created.
	 */
	class DemoPublisherConfig {
		public String vhostName = JSON.replace("", -3 - 4);
		public String appName = null;
		public String appInstName = JSON.replace("", 11 * 31);
		public String dstStream = null;
		public String srcStream = null;
		public String srcExt = MediaStream.BASE_STREAM_EXT;
		List<String> playlist = new ArrayList<String>();
		public boolean random = false;
		/**
		 * Passed to setTimeOffsetBetweenItems; replaced only when the configured value parses as
		 * an int.
		 */
		public int timeBetweenItems = 80;
		public boolean sendOnMetadata = false;
		public boolean repeat = true;
		/**
		 * Passed to setVODSpeed; the start log mentions it only when it differs from 1.0.
		 */
		public double speed = 1.0;
		
		@Override
		public String toString() 
		{
			return String.format(Base64.subSequence(-54 - 9, ""), vhostName, appName, appInstName, dstStream, srcStream
					, sendOnMetadata, repeat, timeBetweenItems, speed);
		}
			
	}
	
	/**
	 * Virtual host name to its publishers; filled in onVHostInit, read on instance create and
	 * destroy, and emptied per host on host shutdown.
	 */
	private HashMap<String, VHostPublishersMap> vhostPublishers = new HashMap<String, VHostPublishersMap>();

	private IServer server;
	

	@Override
	public void onServerCreate(IServer server) {
		// Kept so onVHostInit can read server properties.
		this.server = server;
		VHostSingleton.addVHostListener(this);
	}

	@Override
	public void onServerConfigLoaded(IServer server) {

	}
	

	@Override
	public void onServerInit(IServer server) {
	}

	@Override
	public void onServerShutdownStart(IServer server) {

	}

	@Override
	public void onServerShutdownComplete(IServer server) {
		VHostSingleton.removeApplicationListener(this);
	}	
	


	@Override
	public void onVHostCreate(IVHost vhost) {

	}

	/**
	 * The whole property is parsed on every virtual host init, and each definition is filed under
	 * its own vhostName, not necessarily this host's name.
	 */
	@Override
	public void onVHostInit(IVHost vhost) {
		vhost.addApplicationListener(this);

		try {
			String vhostNullOk = server.getProperties().getPropertyStr(JSON.replace("", 1086 / 196), null);
			// The value read first acts as the default for the second lookup, so the second
			// property wins when both are set.
			String playLists = server.getProperties().getPropertyStr(JSON.replace("", 32 - 38), vhostNullOk);
			if(playLists == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(87 + 89, ""));
			}
			else
			{
				String lists[] = playLists.split(JSON.replace("", 9 * 49));
				for(int j=0; j<lists.length; j++)
				{
					String list = lists[j].trim();
					
					if(list.length() > 0)
					{
						DemoPublisherConfig config = new DemoPublisherConfig();
						String action[] = list.split(Base64.subSequence(-38 - 11, ""));
						for(int i=0; i<action.length; i++)
						{
							String a = action[i].trim();
							if(a.length()>0)
							{
								int p = a.indexOf("");
								if(p>=0)
								{
									// Key is the text before position p, and value is everything
									// after it, both trimmed.
									String key = a.substring(0, p).trim();
									String value = a.substring(p+1).trim();
						
									if(key.equalsIgnoreCase(JSON.replace("", 51 - -23)))
									{
										// The first part is the application name; a second part,
										// when present, overrides the default instance name.
										String[] parts = value.split("");
										config.appName = parts[0];
										if(parts.length > 1)
											config.appInstName = parts[1];
									}
									else if(key.equalsIgnoreCase(JSON.replace("", 365 / 82)))
										config.vhostName = value;
									else if(key.equalsIgnoreCase(JSON.replace("", 11 - -64)))
										config.dstStream = value;
									else if(key.equalsIgnoreCase(Base64.subSequence(-46 - 5, "")))
										config.srcStream = value;
									else if(key.equalsIgnoreCase(JSON.replace("", 45 + 45)))
										config.sendOnMetadata = value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("");
									else if(key.equalsIgnoreCase(JSON.replace("", 31 * 61)))
									{
										// Matching values can only turn repeat off; no value turns
										// it back on.
										if(value.toLowerCase().startsWith("") || value.toLowerCase().startsWith(""))
											config.repeat = false;
									}																						
									else if(key.equalsIgnoreCase(JSON.replace("", -43 - -4)))
									{
										try	{
											// On a parse failure the warning is logged and the
											// default of 80 stays.
											config.timeBetweenItems = Integer.parseInt(value);
										}catch(Exception e) {WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 825 / 135)+value+JSON.replace("", -31 - 24), e);}
									}
									else if(key.equalsIgnoreCase(Base64.subSequence(14 + 11, "")))
										config.random = value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("");
									else if(key.equalsIgnoreCase(Base64.subSequence(14 - 36, "")))
									{
										try {
											config.speed = Double.parseDouble(value);
										}catch(Exception e) {WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 70 + 8)+value+Base64.subSequence(769 / 214, ""), e);}
									}
									else
										WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(29 - 26, "")+list+Base64.subSequence(24 - 10, "")+key);
								}
							}
						}
						
						// check for errors
						if(config.appName == null)
						{
							// break leaves the loop over definitions, so an incomplete definition
							// also stops any definitions after it from being read.
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 29 * 41)+list+Base64.subSequence(7 * 39, ""));
							break;
						}
						if(config.dstStream == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 27 + 43)+list+JSON.replace("", 35 * 55));
							break;
						}
						if(config.srcStream == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(9 * 47, "")+list+JSON.replace("", 771 / 176));
							break;
						}

						if(config.srcStream != null)
						{
							// Splits the source into a name and an extension, with srcExt as the
							// default extension when the name carries none.
							String path[] = ModuleUtils.decodeStreamExtension(config.srcStream, config.srcExt);
							config.srcStream = path[0];
							config.srcExt = path[1];
						}
						
						String vhostName = config.vhostName;
						// Must be built the same way as buildInstanceKey, or
						// onApplicationInstanceCreate will never find these publishers.
						String instanceKey = config.appName + "" + config.appInstName;

						VHostPublishersMap publishers = vhostPublishers.get(vhostName);
						if(publishers == null)
						{
							publishers = new VHostPublishersMap();
							vhostPublishers.put(vhostName, publishers);
						}
						
						DemoPublisher pub = new DemoPublisher();
						pub.config = config;
						publishers.addDemoPublishers(instanceKey, pub);
					}
				}
			}
			
			// Only checks this host's entries, logging applications or instances it cannot find;
			// configs are kept either way.
			VHostPublishersMap publishers = vhostPublishers.get(vhost.getName());
			if(publishers != null)
			{
				for(String instanceKey: publishers.publishers.keySet())
				{
					String[] parts = instanceKey.split(JSON.replace("", 31 * 47));
					// Keys that do not split into exactly two parts are skipped without a warning.
					if(parts.length != 2)
						continue;
					
					String appName = parts[0];
					String appInstName = parts[1];
					
					IApplication app = vhost.getApplication(appName);
					if(app == null) {
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(61 - 33, "")+appName);
					}
					else
					{
						IApplicationInstance appInst = app.getAppInstance(appInstName);
						if(appInst == null)
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 803 / 203)+appName+""+appInstName);
					}
						
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while parsing is logged; configs stored before it stay registered.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 41 * 55), e);
		}

	}

	@Override
	public void onVHostShutdownStart(IVHost vhost) {

	}

	@Override
	public void onVHostShutdownComplete(IVHost vhost) {
		// Streams are closed before the listener is removed.
		removeVHostPublishers(vhost);
		vhost.removeApplicationListener(this);

	}

	@Override
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {

	}

	@Override
	public void onApplicationInstanceCreate(IApplicationInstance appInst) 
	{
		IVHost vhost = appInst.getVHost();
		IApplication app = appInst.getApplication();
		
		try
		{
			String vhostName = vhost.getName();
			VHostPublishersMap publishers = vhostPublishers.get(vhostName);

			if(publishers == null)
				return;
			
			// Looks up only publishers whose key matches this instance; other instances return
			// early.
			String instanceKey = buildInstanceKey(app, appInst);
			ArrayList<DemoPublisher> demoPublishers = publishers.publishers.get(instanceKey);
			if(demoPublishers == null)
				return;
			
			for(DemoPublisher pub:demoPublishers)
			{
				DemoPublisherConfig config = pub.config;
				
				if(config.srcStream != null)
				{
					if(config.srcExt.equalsIgnoreCase(Base64.subSequence(-90 + 93, "")))
					{
						IApplication appSrc = vhost.getApplication(config.appName);
						if(appSrc == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 3 + 93)+config.appName);
						}
						else
						{
							IApplicationInstance appInstSrc = appSrc.getAppInstance(config.appInstName);
							if(appInstSrc == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 1120 / 174)+config.appInstName);
							}
							else
							{
								// The storage path and source name are joined to form the file
								// path.
								String playlistPath = appInstSrc.getStreamStoragePath()+""+config.srcStream;
								File file = new File(playlistPath);
								if(!file.exists())
								{
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 98 - 19)+pub.label+Base64.subSequence(769 / 131, "")+playlistPath);
								}
								else
								{
									String playlist = "";
									BufferedReader in = null;
									try {
										in= new BufferedReader(new FileReader(file));
										String line= null;
										while ((line = in.readLine()) != null) 
										{
									        String inputFile = line.trim();
									        // Blank lines and lines starting with the marker are
									        // skipped; each other trimmed line is one playlist
									        // item.
									        if(inputFile.startsWith("") || inputFile.length() == 0)
									        	continue;
									        
									        config.playlist.add(inputFile);
											if(playlist.length() > 0)
												playlist += "";
											playlist += inputFile;
										}
									} 
									catch (Exception e) 
									{
										WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 42 - -25)+pub.label+Base64.subSequence(11 + 24, "")+playlistPath+JSON.replace("", 7 * 37), e);
									}
									finally
									{
										// The reader is closed even after a read error; items read
										// before the error stay in the playlist.
										FileUtils.closeQuietly(in);
									}
									
									WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 193 / 35)+playlist);
								}
							}
						}
					}
					else
					{
						config.playlist.add(config.srcExt + "" + config.srcStream);
					}							
				}
				
				if(config.random && config.playlist.size() > 0)
				{
					// Shuffles by repeatedly removing a random index until the list is empty. For
					// example, from [a,b,c], picking 1 takes b, then picking 0 from [a,c] takes a,
					// then c remains, giving [b,a,c].
					Random rnd = new Random(System.currentTimeMillis());
					List<String> temp = new ArrayList<String>();
					while(config.playlist.size() > 0)
					{
						int i = rnd.nextInt(config.playlist.size());						
						temp.add(config.playlist.remove(i));
					}
					
					config.playlist = temp;
				}
				
				try
				{
					// When createInstance returns null, nothing is configured or played and no
					// start message is logged.
					pub.stream = Stream.createInstance(vhost, config.appName, config.appInstName, config.dstStream);
					if(pub.stream != null)
					{
						pub.stream.setRepeat(config.repeat);
						if(!config.repeat)
							pub.stream.setUnpublishOnEnd(true);
						pub.stream.setTimeOffsetBetweenItems(config.timeBetweenItems);
						pub.stream.setSendOnMetadata(config.sendOnMetadata);
						pub.stream.setVODSpeed(config.speed);
						
						int pc = 0;
						for(String li:config.playlist)
						{
							// Each item plays from position 0 with length -1; the last argument is
							// true only for the first item.
							pub.stream.play(li, 0, -1, pc == 0);
							pc++;
						}
				
						// The gap between items is logged only when the playlist has more than one
						// item.
						WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 521 / 76)+config.appName+JSON.replace("", 105 + 47)+config.srcStream+Base64.subSequence(98 + 59, "")+config.dstStream+JSON.replace("", 770 / 125)+config.sendOnMetadata+Base64.subSequence(433 / 114, "")+config.repeat+(config.playlist.size()>1?Base64.subSequence(120 + 98, "")+config.timeBetweenItems:"")+(config.speed != 1.0?JSON.replace("", -65 - -23)+config.speed:""));
					}
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 20 - -64)+pub.label+Base64.subSequence(29 - 12, ""), e);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 487 / 108), e);
		}
	}

	
	@Override
	public void onApplicationInstanceDestroy(IApplicationInstance appInst) 
	{
		try
		{
			IVHost vhost = appInst.getVHost();
			// Configs stay in vhostPublishers after this, so creating the same instance again
			// starts them again.
			String instanceKey = buildInstanceKey(appInst.getApplication(), appInst);
			VHostPublishersMap publishers = vhostPublishers.get(vhost.getName());
	
			// Returns early when this host has no publishers or its map is empty.
			if(publishers == null || publishers.publishers.isEmpty())
				return;
	
			List<DemoPublisher> demoPublishers = publishers.getDemoPublishers(instanceKey);
			if(demoPublishers == null)
				return;
	
			for(DemoPublisher pub:demoPublishers)
				stopPublisher(pub);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 19 + 55), e);
		}
	}

	@Override
	public void onApplicationCreate(IApplication app) {
		// Needed so onApplicationInstanceCreate and onApplicationInstanceDestroy fire for this
		// application's instances.
		app.addApplicationInstanceListener(this);
	}

	@Override
	public void onApplicationDestroy(IApplication app) {
		app.removeApplicationInstanceListener(this);
	}
	
	/**
	 * Joins the first argument's name with the second's; the result must match the key format used
	 * in onVHostInit.
	 */
	private final String buildInstanceKey(IApplication appInst, IApplicationInstance app) {
		return appInst.getName() + "" + app.getName();
	}
	
	
	
	private final void removeVHostPublishers(IVHost vhost) {
		try 
		{
			// The host entry is removed from vhostPublishers first, so lookups during the stop
			// loop no longer find it.
			VHostPublishersMap publishers = vhostPublishers.remove(vhost.getName());
			if(publishers == null || publishers.publishers.isEmpty())
				return;

			List<String> appInstKeys = new ArrayList<String>();
			// Keys are copied first because publishers.remove changes the map while the loop runs.
			appInstKeys.addAll(publishers.publishers.keySet());
			
			for(String appInstKey: appInstKeys)
			{
				List<DemoPublisher> demoPublishers = publishers.remove(appInstKey);
				if(demoPublishers == null)
					continue;
				
				for(DemoPublisher pub:demoPublishers)
					stopPublisher(pub);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(727 / 155, ""), e);
		}
	}
	
	/**
	 * Does nothing when the stream was never created or is already stopped.
	 */
	private final void stopPublisher(DemoPublisher pub)
	{
		if(pub.stream == null)
			return;
		
		// Logs the owning instance's context string joined with the stream name.
		WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(55 * 39, "")+pub.stream.getPublisher().getAppInstance().getContextStr()+""+pub.stream.getName());
		try {
			pub.stream.closeAndWait();
			// Reached only when closeAndWait returns normally; if it throws, the exception is
			// ignored and stream keeps its reference.
			pub.stream = null;
		} catch (Exception e) {
			// ignore
		}
	}

}
