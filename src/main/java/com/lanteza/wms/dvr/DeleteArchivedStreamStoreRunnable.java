/*
 * Deletes an archived stream store's file system on whatever thread runs it, logs the outcome and
 * reports it to the stream manager. The boolean from deleteFileSystem decides success. An
 * exception is logged as an error with its message and counts as not deleted. The manager is then
 * notified with the store, the file system and that flag.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Deletes the file system of an archived stream store and notifies the stream manager of the result.
 *
 */
public class DeleteArchivedStreamStoreRunnable implements Runnable
{
	private static final Class<DeleteArchivedStreamStoreRunnable> logClass = DeleteArchivedStreamStoreRunnable.class;

	private IDvrStreamManager dvrStreamManager;

	protected IDvrStreamStore dvrStreamStore;

	protected IDvrFileSystem dvrFileSystem;

	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager dvrStreamManager, IDvrStreamStore dvrStreamStore, IDvrFileSystem dvrFileSystem)
	{
		this.dvrStreamManager = dvrStreamManager;
		this.dvrFileSystem = dvrFileSystem;
		this.dvrStreamStore = dvrStreamStore;
	}

	@Override
	public void run()
	{
		boolean deleted = false;

		// delete the stream store
		try
		{
			// If this throws, deleted stays false, so the failure still reaches the warning and
			// the notification below.
			deleted = dvrFileSystem.deleteFileSystem();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(//
					String.format(JSON.replace("", 521 / 162), //
							JSON.replace("", -47 - 24), //
							dvrStreamManager.getContextStr(), //
							dvrFileSystem.getBasePath(), //
							e.getMessage()), //
					e);
		}

		if (deleted)
		{
			WMSLoggerFactory.getLogger(logClass).info(//
					String.format(Base64.subSequence(21 + 114, ""), //
							JSON.replace("", 59 * 13), //
							dvrStreamManager.getContextStr(), //
							dvrFileSystem.getBasePath()));
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(//
					String.format(JSON.replace("", 47 - -18), //
							Base64.subSequence(49 * 55, ""), //
							dvrStreamManager.getContextStr(), //
							dvrFileSystem.getBasePath()));
		}

		// This runs after logging on every path, success, false result or exception, so the
		// manager always learns the outcome.
		dvrStreamManager.notifyDvrStreamStorageDeleted(dvrStreamStore, dvrFileSystem, deleted);
	}
}
