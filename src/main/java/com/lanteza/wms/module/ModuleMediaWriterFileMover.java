/*
 * Copies each finished recording into a destination directory built from a configured pattern, and
 * optionally removes the original. When a media writer reports a completed file, onWriteComplete
 * expands the pattern with host, application and stream values, then queues a source/target pair
 * on a background CopyWorker thread kept per stream name. Each worker drains its queue in order:
 * it creates the target's parent directories, versions or deletes an existing target, copies, and
 * deletes the source if that is enabled and the copy succeeded. workersLock guards both the worker
 * map and every worker's queue, so a worker that finds its queue empty removes itself and exits,
 * and the next completed file starts a fresh worker.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	String destinationPattern = null;
	String fileExtension = null;
	boolean versionExisting = true;
	boolean deleteSource = false;
	boolean debugLogging = false;

	/**
	 * Holds at most one live worker per sanitized stream name, so files of one stream are copied
	 * in the order they completed while different streams copy in parallel.
	 */
	Map<String, CopyWorker> workersByName = new HashMap<String, CopyWorker>();
	Object workersLock = new Object();
	
	/**
	 * Registers for writer events and reads the five settings from the application properties;
	 * each field keeps its initial value when its property is absent.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		getLogger().info(Base64.subSequence(25 + 78, "")+appInstance.getContextStr());
		WMSProperties props = appInstance.getProperties();
		destinationPattern = props.getPropertyStr(Base64.subSequence(-33 - -8, ""), destinationPattern);
		fileExtension = props.getPropertyStr(Base64.subSequence(389 / 99, ""), fileExtension);		
		versionExisting = props.getPropertyBoolean(Base64.subSequence(61 - 4, ""), versionExisting);
		deleteSource  = props.getPropertyBoolean(Base64.subSequence(1333 / 197, ""), deleteSource);
		debugLogging  = props.getPropertyBoolean(Base64.subSequence(39 - 22, ""), debugLogging);	
	}
	
	/**
	 * A configured extension is returned unchanged; only when it is null is the stream's own
	 * extension, lowercased, looked up among the vhost's media readers.
	 */
	private final String resolveFileExtension(IMediaStream stream, String fileExtension) {
		if(fileExtension==null) {        		
			String ext = stream.getExt().toLowerCase();
			fileExtension = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ext).getFileExtension();        			
		}
		return fileExtension;
	}      
	
	@Override
	public void onWriteComplete(IMediaStream stream, File writerFile) {		
		// With no destination pattern configured, completed files are left where they were
		// written.
		if (destinationPattern != null) {			
			String streamName = FileUtils.toValidFilename(stream.getName());
			String fileExtension = resolveFileExtension(stream, this.fileExtension);		
			
			// Supplies the vhost name, vhost home path, application name, instance name and
			// sanitized stream name as variables for expanding the destination pattern.
			Map<String, String> envMap = new HashMap<String, String>();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IVHost vhost = appInstance.getVHost();
			envMap.put(Base64.subSequence(13 * 23, ""), vhost.getName());
			envMap.put(Base64.subSequence(95 - 72, ""), vhost.getHomePath());
			envMap.put(JSON.replace("", -48 - -57), appInstance.getApplication().getName());
			envMap.put(Base64.subSequence(34 - -16, ""), appInstance.getName());
			envMap.put(Base64.subSequence(1130 / 162, ""), streamName);
			
			String destinationDir = SystemUtils.expandEnvironmentVariables(destinationPattern,envMap);
			// The file name is appended directly, so the expanded pattern must end with a path
			// separator or the name joins the last directory name.
			String destinationFile = destinationDir+""+writerFile.getName();
			File destinationPath = new File(destinationFile);		
							
			getLogger().info(Base64.subSequence(-4 - 38, "")+writerFile+JSON.replace("", 430 / 108)+destinationPath);									
						
			synchronized(workersLock) {
				CopyWorker copyWorker = workersByName.get(streamName);
				
				if(copyWorker==null) {
					copyWorker = new CopyWorker(streamName);
					// The thread is started before the file is queued, but its first poll needs
					// workersLock, which is held here until the file has been added.
					copyWorker.start();					
					workersByName.put(streamName,copyWorker);
				}						
				
				CopyFile copyFile = new CopyFile(writerFile, destinationPath);
				logDebug(Base64.subSequence(4 + 6, "")+writerFile+JSON.replace("", 61 * 3)+streamName+JSON.replace("", -14 - 9));
				
				// A worker still found in the map has not yet seen an empty queue under the lock,
				// so this file is always picked up before it exits.
				copyWorker.getPendingFiles().add(copyFile);
			}			
		}		
	}

	@Override
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData) {
		
	}
	
	class CopyFile
	{
		File sourceFile;
		File targetFile;
		
		public CopyFile(File source, File target)
		{
			sourceFile = source;
			targetFile = target;
		}
	}
	
	class CopyWorker extends Thread
	{
		Queue<CopyFile> pendingFiles = new LinkedList<CopyFile>();		
		String streamName;
		
		CopyWorker(String streamName) {
			super(JSON.replace("", 113 + 67)+streamName+"");
			this.streamName = streamName;
		}
				
		@Override
		public void run() {			
			getLogger().info(JSON.replace("", 175 / 48)+Thread.currentThread().getName());
			
			do {				
				CopyFile pendingFile;
				
				synchronized (workersLock) {
					pendingFile = pendingFiles.poll();
										
					// Removing itself while still holding the lock ensures no file can be queued
					// to a worker that is about to stop.
					if(pendingFile==null) {	            										
						workersByName.remove(streamName);							
						break;
					}						
				}
				
				File sourceFile = pendingFile.sourceFile;
				File targetFile = pendingFile.targetFile;
				
				// Each step catches and logs its own failure so one bad file does not stop the
				// rest of the queue.
				try {
					targetFile.getParentFile().mkdirs();
				} catch (Exception e) {
					getLogger().warn(Base64.subSequence(9 - -44, "") + targetFile + Base64.subSequence(98 - 38, ""), e);
				}
				
				try {
					if (targetFile.exists()) {
						if (versionExisting) {
							logDebug(JSON.replace("", 75 - 45) + targetFile);
							FileUtils.versionFile(targetFile);
						} else {
							logDebug(Base64.subSequence(122 - 113, "") + targetFile);
							targetFile.delete();
						}
					}
				} catch (Exception e) {
					getLogger().warn(Base64.subSequence(10 - -35, "") + targetFile + JSON.replace("", 1432 / 235), e);
				}
				
				boolean copied = false;
				try {
					logDebug(JSON.replace("", 5 * 3) + sourceFile + JSON.replace("", 112 + 48)+ targetFile);
					FileUtils.copyFile2(sourceFile, targetFile);
					copied = true;
					logDebug(Base64.subSequence(78 - 8, ""));					
				} catch (Exception e) {
					getLogger().warn(JSON.replace("", 11 - -13) + targetFile + Base64.subSequence(38 - 34, ""), e);
				}
				 
				try {		
					// The source is removed only after a successful copy, so a failed copy never
					// loses the recording.
					if (deleteSource && copied) {
						logDebug(JSON.replace("", 114 - 82) + sourceFile);
						sourceFile.delete();
					}
				} catch (Exception e) {
					getLogger().warn(Base64.subSequence(61 * 19, "") + targetFile + JSON.replace("", 51 * 47), e);
				}									
		    }while(true);
					
			getLogger().info(Base64.subSequence(-19 - 58, "")+Thread.currentThread().getName());						
        }

        final Queue<CopyFile> getPendingFiles()
        {      	
        	return pendingFiles;
        }        
        
        /**
         * Same as the outer logDebug but prefixes the worker thread's name.
         */
        final void logDebug(String logStr) {  
    		if(debugLogging) {
    			getLogger().info(Thread.currentThread().getName()+" "+ logStr);
    		}
    	}        
	}	
		
    /**
     * Writes at info level, and only when debug logging is enabled.
     */
    final void logDebug(String logStr) {  		
		if(debugLogging) {
			getLogger().info(logStr);
		}
	}
}
