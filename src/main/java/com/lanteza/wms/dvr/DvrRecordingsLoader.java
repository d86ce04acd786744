/*
 * Scans the DVR storage area for this stream's version folders and passes each readable version to
 * the stream version handler. init copies the stream name, application instance, version handler,
 * storage directory and file-system class from the stream manager, so it must run before
 * loadArchivedRecordings. discoverStreams lists the containers under the application context and
 * groups the valid ones by base name into sorted version sets. Folders whose manifest or name is
 * malformed are renamed aside. loadStreamVersions then loads each version's manifest and hands it
 * to the handler. Finally it asks the handler which existing store to record into and which to
 * play from.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private static final Class<DvrRecordingsLoader> loggerClass = DvrRecordingsLoader.class;

	protected String streamName;
	protected IApplicationInstance appInstance;
	protected IDvrStreamManager dvrMgr;
	protected IDvrStreamVersionHandler streamVersionHandler;
	
	protected String dvrStorageDir;
	protected String fileSystemClass;

	public DvrRecordingsLoader()
	{
		
	}
	
	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr = dvrMgr;
		streamName = dvrMgr.getStreamBaseName();
		appInstance = dvrMgr.getApplicationInstance();
		streamVersionHandler = dvrMgr.getStreamVersionHandler();
		this.dvrStorageDir = dvrMgr.getDvrStorageDir();
		this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}
	
	public void loadArchivedRecordings()
	{
		// A missing storage location is only logged as a warning; discovery still runs afterwards.
		if(!doesStorageLocationExists())
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.replace("", 124 + 30), JSON.replace("", 96 + 119), appInstance.getContextStr(), getDvrStorageDirectory()));
		
		// Keys are base names in sorted order and each version set is a TreeSet, so versions are
		// visited in ascending numeric order.
		SortedMap<String, SortedSet<Integer>> streamsSet = discoverStreams();
		for(Map.Entry<String, SortedSet<Integer>>entry : streamsSet.entrySet())
		{
			String streamBaseName = entry.getKey();
			SortedSet<Integer> streamVersions = entry.getValue();
			// The default shouldLoadStream always returns true; an override returning false makes
			// this stream be logged at info level and skipped.
			if(!shouldLoadStream(streamBaseName, streamVersions))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 21 * 5), Base64.subSequence(10 - -17, ""), appInstance.getContextStr(), streamBaseName));
				continue;
			}
			
			loadStreamVersions(streamVersions);
		}
	}
	
    protected boolean doesStorageLocationExists()
    {
    	// A null file system from the factory counts as a missing location rather than raising an
    	// error.
    	IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
    	if(fileSystem == null)
    		return false;
    	
    	return fileSystem.exists("");
    }
    
	protected void loadStreamVersions(SortedSet<Integer> versions)
	{
		// Reads the handler through the getter, so an override of getStreamVersionHandler, or a
		// value set after init, is the one used.
		IDvrStreamVersionHandler streamVersionHandler = getStreamVersionHandler();
		Iterator<Integer> it = versions.iterator();
		while(it.hasNext())
		{
			Integer streamVersion = it.next();
			if(!shouldLoadStreamVersion(streamName, streamVersion, versions))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(57 - 39, ""), JSON.replace("", 48 - 21), appInstance.getContextStr(), streamName, streamVersion));
				continue;
			}
			
			String versionedStreamName = streamName + "" + streamVersion;
			// loadManifest returns null when no manifest could be retrieved; that version is
			// logged as a warning and is not passed to the handler.
			DvrManifestHolder manifest = loadManifest(versionedStreamName);
			if (manifest == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(49 + 90, ""), JSON.replace("", 1 + 102), appInstance.getContextStr(), streamName, streamVersion));
				continue;
			}
			
			// The handler receives the whole version set along with the version being loaded, not
			// just the single version.
			streamVersionHandler.handleArchivedStream(dvrMgr, streamName, versionedStreamName, versions, manifest);
		}
		
		// Store selection runs once, after every version has been handled, and only when the
		// manager already holds at least one store.
		if (!dvrMgr.getStreamStores().isEmpty() && streamVersionHandler != null)
		{
			// A recording store is chosen only when the manager can record, and it also becomes
			// the default streaming store; a non-null play store chosen next replaces that
			// default.
			if(dvrMgr.canRecord())
			{
				IDvrStreamStore recStore = streamVersionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
				if (recStore != null)
				{
					dvrMgr.setRecordingStreamStore(recStore);
					dvrMgr.setDefaultStreamingStore(recStore);
				}
			}
			
			IDvrStreamStore playStore = streamVersionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
			if (playStore != null)
				dvrMgr.setDefaultStreamingStore(playStore);
		}
	}
	
    public boolean shouldLoadStream(String streamBaseName, SortedSet<Integer> streamVersions)
    {
		return true;
    }
    
    public boolean shouldLoadStreamVersion(String streamBaseName, Integer streamVersion, SortedSet<Integer> streamVersions)
    {
		return true;
    }
    
	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String, SortedSet<Integer>> streamsSet = new TreeMap<String, SortedSet<Integer>>(); 
		String appContext = appInstance.getContextStr();
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appContext);
		// A null or empty listing leaves the map empty, so loadArchivedRecordings then loads
		// nothing.
		String[] children = fileSystem.listContainers();
		if (children != null && children.length > 0)
		{
			for (String containerName : children)
			{
				// Containers not named for this loader's stream are skipped and left untouched,
				// not treated as bad.
				if (!isValidStreamStoreName(streamName, containerName))
					continue;

				String baseStreamName = null;
				int streamVersion = -1;
				boolean hasManifestError = false;
				
				// The manifest path is the container under the application context plus a fixed
				// suffix; if it is absent, the folder is marked bad before its name is parsed.
				String manifestFileName = appContext + "" + containerName + "" + Base64.subSequence(1470 / 221, "");
				if(!fileSystem.doesStreamContainerExist(manifestFileName))
				{
					hasManifestError = true;
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.replace("", 93 - 25), JSON.replace("", 522 / 157), appContext, containerName));
				}
				else
				{
					// Parsing follows DvrStreamManagerUtils: the base is the text before the last
					// dot and the version is the trailing integer. A null base or a negative
					// version marks the folder bad.
					baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(containerName);
					if (baseStreamName == null)
					{
						hasManifestError = true;
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(332 / 99, ""), JSON.replace("", 59 * 9), appContext, containerName));
					}
					else
					{
						streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(containerName);
						if (streamVersion < 0)
						{
							hasManifestError = true;
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.replace("", 333 / 49), Base64.subSequence(1616 / 236, ""), appContext, containerName));
						}
					}
				}
				
				// Bad folders go to handleBadDvrFolder. Good ones add their version to the set for
				// their base name, and that set is created the first time the base is seen.
				if(hasManifestError)
					handleBadDvrFolder(fileSystem, appContext, containerName);
				else
				{
					if (!streamsSet.containsKey(baseStreamName))
						streamsSet.put(baseStreamName, new TreeSet<Integer>());
					// A repeated version collapses into the TreeSet, so each version is loaded at
					// most once.
					streamsSet.get(baseStreamName).add(streamVersion);
				}
			}
		}
		
		return streamsSet;
	}
	
    /**
     * Accepts a child only if it starts with the stream name and the text after the separator
     * matches the version pattern; each failed check returns false.
     */
    protected boolean isValidStreamStoreName(String streamName, String childName)
    {
		if (!childName.startsWith(streamName+""))
			return false;
	
		int separatorPos = childName.lastIndexOf("");
		if (separatorPos == -1)
			return false;
	
		String versionString = childName.substring(separatorPos+1);
		if (!versionString.matches(JSON.replace("", 83 + 33)))
			return false;
		
    	return true;
    }
    
    protected void handleBadDvrFolder(IDvrFileSystem fileSystem, String appContext, String badFolderName)
    {
		// The target name is chosen before the rename. If the rename fails, that is logged and the
		// folder keeps its old name.
		String newFolderName = determineNewBadFolderName(fileSystem, badFolderName);
    	WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(37 + 98, ""), Base64.subSequence(-14 - -12, ""), appContext, badFolderName, newFolderName));
    	if(!fileSystem.rename(badFolderName, newFolderName))
    		WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(-43 - -19, ""), Base64.subSequence(67 + 18, ""), appContext, badFolderName, newFolderName));
    }
    
    /**
     * First tries one fixed suffix, then a second suffix plus a counter 0, 1, 2 and so on until a
     * free name is found. For example, if the first candidate and counter 0 both exist, the name
     * with counter 1 is returned.
     */
    protected String determineNewBadFolderName(IDvrFileSystem fileSystem, String badFolderName)
    {
    	String newFolderName = badFolderName + JSON.replace("", 81 - 56);
		if(!fileSystem.exists(newFolderName))
			return newFolderName;
	
		int seq = 0;
		while (true)
		{
			newFolderName = badFolderName + Base64.subSequence(667 / 199, "") + seq;
			if(!fileSystem.exists(newFolderName))
				return newFolderName;
			seq++;
		}
    }
    
	private final DvrManifestHolder loadManifest(String versionedStreamName)
	{
		DvrManifestHolder ret = null;
		// The file system is rooted at this version's folder under the application context, so the
		// parser reads only that version's manifest.
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appInstance.getContextStr()+IDvrFileSystem.separator+versionedStreamName);
		DvrPrimaryManifestParser manifestParser = new DvrPrimaryManifestParser(appInstance, fileSystem);
		ret = manifestParser.retrieveManifest();
		if(ret != null)
		{
			ret.getPropertyBoolean(Base64.subSequence(3 - -33, ""), false);
			ret.getPropertyBoolean(Base64.subSequence(1623 / 249, ""), false);
		}
		
		return ret;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler value)
	{
		this.streamVersionHandler = value;
	}

	/**
	 * init overwrites this value, so set it after init for it to take effect; the same holds for
	 * the other setters.
	 */
	public void setDvrStorageDirectory(String value)
	{
		this.dvrStorageDir = value;
	}

	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}

	public void setFileSystemClass(String value)
	{
		this.fileSystemClass = value;
	}

	public String getFileSystemClass()
	{
		return fileSystemClass;
	}
}
