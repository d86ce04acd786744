/*
 * Maps a DVR stream's storage onto the local disk. init joins basePath and streamContainer into
 * streamDir; every container or artifact name is then resolved as a child of streamDir, while
 * doesStreamContainerExist and moveFileSystem resolve names against basePath instead. init must
 * run before any other method, because streamDir stays null until then and nearly every method
 * dereferences it. Failures come back as booleans from java.io.File calls, not as exceptions, and
 * some failures are logged as errors.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class DvrDefaultFileSystem implements the DVR FileSystem operations for the default file system.
 *
 */
public class DvrDefaultFileSystem implements IDvrFileSystem
{
	
	private static final Class<DvrDefaultFileSystem> loggerClass = DvrDefaultFileSystem.class;

	private boolean debugEnabled = false;
	
	/** The app instance. */
	protected IApplicationInstance appInstance;
	
	/** The root directory where all the Stream Containers are contained. */
	protected String basePath;
	
	/**  The name (and directory name) of the Stream Container for this stream. */
	protected String streamContainer;
	
	/** The directory on the disk of the stream container. */
	protected File streamDir;
	
	/**
	 * @return the name of the associated stream container folder
	 */
	public String getStreamContainer()
	{
		return streamContainer;
	}

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
	{
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamContainer;
		// streamDir is fixed here as basePath/streamContainer and is reused unchanged by every
		// later call.
		streamDir = resolveBasePath(streamContainer);
		
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.subSequence(511 / 84, ""), Base64.subSequence(412 / 103, ""), streamDir.getAbsolutePath()));
		}
	}

	/**
	 * Does File System exist? Checks if the stream directory exists.
	 *
	 * @return true, if successful
	 */
	@Override
	public boolean doesFileSystemExist()
	{
		// Only checks existence; a plain file at this path also counts as existing.
		boolean createFSSuccess = streamDir.exists();
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.subSequence(68 + 31, ""), JSON.replace("", 101 + 48), Boolean.valueOf(createFSSuccess)));
		}
		return createFSSuccess;
	}

	/**
	 * Creates the File System.  Creates the stream directory if it doesn't already exists.
	 *
	 * @return true, if successful
	 */
	@Override
	public boolean createFileSystem()
	{
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.replace("", 428 / 88), Base64.subSequence(5 + 27, ""), streamDir.getAbsolutePath()));
		}
		
		// init stream folder for DVR
		if (!streamDir.exists())
		{
			// mkdirs also creates missing parent directories under basePath, so a fresh basePath
			// needs no separate setup.
			if (!streamDir.mkdirs())
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.replace("", 536 / 90), streamDir.getAbsolutePath()));
				return false;
			}
			else if (debugEnabled)
			{
				WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.subSequence(475 / 117, ""), streamDir.getAbsolutePath()));
			}
		}
		
		// Runs even when the directory already existed, so an existing but read-only stream
		// directory still makes this return false.
		if (!streamDir.canWrite())
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(614 / 110, ""), streamDir.getAbsolutePath()));
			return false;
		}
		
		return true;
	}



	public boolean deleteFileSystem()
	{
		// The result of FileUtils.deleteDirectory is passed straight back to the caller without
		// further checks.
		boolean moveFSsuccess = FileUtils.deleteDirectory(streamDir);
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.replace("", 41 * 49), JSON.replace("", 39 + 29), Boolean.valueOf(moveFSsuccess)));
		}

		return moveFSsuccess;
	}
	
	public boolean moveFileSystem(String movePath)
	{
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.replace("", -49 - -18), JSON.replace("", 76 + 22), streamDir, movePath));
		}
		// The target is resolved against basePath, so movePath names a sibling stream container,
		// not a path under streamDir.
		File movePathDir = resolveBasePath(movePath);

		// File.renameTo reports failure as false instead of throwing. streamDir is not reassigned,
		// so later calls on this instance still resolve against the old location.
		boolean moveFSsuccess = streamDir.renameTo(movePathDir);
		if (moveFSsuccess == false)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(123 - 9, "") + movePathDir);
		}
		return moveFSsuccess;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#delete(java.lang.String)
	 */
	@Override
	public boolean delete(String containerName)
	{
		
		boolean success = false;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(loggerClass).debug(JSON.replace("", 11 * 53) + containerName + "");
		
		File containerDirFile = resolveContainer(containerName);
		
		if (containerDirFile.exists())
		{
			// File.delete removes only files or empty directories, so a container that still holds
			// artifacts is left in place and success stays false. A missing container also yields
			// false.
			success = containerDirFile.delete();
		}
		
		if (debugEnabled)
		{
			if (!success)
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.replace("", 46 - -46) + containerDirFile.getAbsolutePath() + Base64.subSequence(-3 - 34, ""));
			else
				WMSLoggerFactory.getLogger(loggerClass).debug(Base64.subSequence(27 * 47, "") + containerDirFile.getAbsolutePath());
		}
		
		return success;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#delete(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean delete(String containerName, String artifactName)
	{
		// path begins with folder name, so we can call the same delete method
		return delete(joinPath(containerName, artifactName));
	}


	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#listContainerArtifacts(java.lang.String)
	 */
	@Override
	public String[] listContainerArtifacts(String containerName)
	{
		// File.list returns null when the path is not a readable directory, and that null is
		// passed to the caller.
		File containerDirFile = resolveContainer(containerName);
		return containerDirFile.list();
	}


	public String[] listContainers()
	{
		// listFiles returns null when streamDir is missing or unreadable; the null check turns
		// that case into an empty array.
		File[] files = streamDir.listFiles();
		List<String> fileList = new ArrayList<String>();
		if(files!=null){
		
			for (int c = 0; c < files.length; c++)
			{
				// Plain files in the stream directory are skipped, so only subdirectories count as
				// containers.
				if (files[c].isDirectory())
					fileList.add(files[c].getName());
			}
		}
		return fileList.toArray(new String[fileList.size()]);
	}


	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#createContainer(java.lang.String)
	 */
	@Override
	public boolean createContainer(String containerName)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(loggerClass).debug(Base64.subSequence(-37 - 5, "") + containerName + "");

		// init stream folder for DVR
		boolean status = true;
		File containerDirFile = resolveContainer(containerName);
		// An existing container is treated as success, so repeated calls return true without
		// touching the disk.
		if (!containerDirFile.exists())
		{
			if (!containerDirFile.mkdirs())
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.replace("", 53 - -22), containerDirFile.getAbsolutePath()));
				status = false;
			}
			else if (debugEnabled)
			{
				WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.replace("", 1160 / 199), containerDirFile.getAbsolutePath()));
			}
		}
		return status;
	}

	public boolean rename(String oldContainerName, String newContainerName)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(loggerClass).debug(Base64.subSequence(-26 - -41, "") + oldContainerName + "" + newContainerName + "");

		File oldContainerDirFile = resolveContainer(oldContainerName);
		// A missing source returns false before renameTo is tried; whether an existing target
		// blocks the rename is left to File.renameTo.
		if (!oldContainerDirFile.exists())
			return false;	// old container does NOT exists, can't rename
		
		return oldContainerDirFile.renameTo(resolveContainer(newContainerName));
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#exists(java.lang.String)
	 */
	@Override
	public boolean exists(String containerName)
	{
		boolean exists = resolveContainer(containerName).exists();
		if (debugEnabled)
			WMSLoggerFactory.getLogger(loggerClass).debug(Base64.subSequence(5 * 21, "") + containerName + JSON.replace("", 118 + 82) + exists);
		return exists;
	}

	public boolean exists(String containerName, String artifactName)
	{
		// joinPath turns the pair into one relative path, so this uses the same streamDir lookup
		// as exists(containerName).
		return exists(joinPath(containerName, artifactName));
	}

	public boolean doesStreamContainerExist(String containerName)
	{
		// Unlike the other lookups, this resolves against basePath, checking for a stream
		// container beside streamDir rather than a container inside it.
		return resolveBasePath(containerName).exists();
	}

	public String getAbsolutePath(String containerName)
	{
		return resolveContainer(containerName).getAbsolutePath();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.io.IDvrFileSystem#getBasePath()
	 */
	@Override
	public String getBasePath()
	{
		return streamDir.getAbsolutePath();
	}

	public long getSize(String containerName)
	{
		// File.length returns 0 for a missing path, so an absent container and an empty file give
		// the same size.
		return resolveContainer(containerName).length();
	}

	/**
	 * Resolve container.
	 *
	 * @param containerName the container name
	 * @return the file
	 */
	private final File resolveContainer(String containerName)
	{
		return new File(streamDir, containerName);
	}

	/**
	 * Resolve base path.
	 *
	 * @param containerName the container name
	 * @return the file
	 */
	private final File resolveBasePath(String containerName)
	{
		return new File(basePath, containerName);
	}
	
	private final String joinPath(String containerName, String artifactName)
	{
		// Example: ("", "a.ts") gives "a.ts"; ("c", null) gives "c"; ("c", "a.ts") gives "c", then
		// IDvrFileSystem.separator, then "a.ts". A null container is handled like an empty one.
		if (containerName == null || "".equals(containerName))
			return artifactName;
		else if(artifactName == null)
			return containerName;
		else
			return (containerName + IDvrFileSystem.separator + artifactName);
	}
	
	@Override
	public String toString()
	{
		// Dereferences streamDir, so calling toString before init throws a NullPointerException.
		return String.format(Base64.subSequence(-42 - -16, ""), basePath, streamContainer, streamDir.getAbsolutePath());
	}

	

}
