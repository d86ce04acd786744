package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import java.util.SortedSet;

public interface IDvrRecordingsLoader
{
	void init(IDvrStreamManager dvrMgr);
	void loadArchivedRecordings();
	/**
	 * shouldLoadStream decides for a base name. shouldLoadStreamVersion decides for one of its
	 * versions, given all versions found.
	 */
	boolean shouldLoadStream(String streamBaseName, SortedSet<Integer> streamVersions);
	boolean shouldLoadStreamVersion(String streamBaseName, Integer streamVersion, SortedSet<Integer> streamVersions);
	IApplicationInstance getAppInstance();
	IDvrStreamVersionHandler getStreamVersionHandler();
	void setStreamVersionHandler(IDvrStreamVersionHandler value);
	void setDvrStorageDirectory(String value);
	String getDvrStorageDirectory();
	void setFileSystemClass(String value);
	String getFileSystemClass();
}
