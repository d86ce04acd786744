package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

/** The storage of a dvr recording: containers (chunk groups) holding artifacts (chunk and manifest files). */
public interface IDvrFileSystem
{
	/**
	 * Joins container and artifact names in artifact paths ("container/artifact") on every
	 * platform.
	 */
	public static final String separator = "/";

	String getStreamContainer();
	void init(IApplicationInstance appInstance, String basePath, String streamContainer);
	boolean doesFileSystemExist();
	boolean createFileSystem();
	boolean deleteFileSystem();
	boolean moveFileSystem(String movePath);
	boolean delete(String containerName);
	boolean delete(String containerName, String artifactName);
	String[] listContainerArtifacts(String containerName);
	String[] listContainers();
	boolean createContainer(String containerName);
	boolean rename(String oldContainerName, String newContainerName);
	boolean exists(String containerName);
	boolean exists(String containerName, String artifactName);
	boolean doesStreamContainerExist(String containerName);
	/**
	 * The readers and writers also pass "container/artifact" paths here, not only container names.
	 */
	String getAbsolutePath(String containerName);
	String getBasePath();
	long getSize(String containerName);
}
