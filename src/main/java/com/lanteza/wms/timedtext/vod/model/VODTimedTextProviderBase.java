/*
 * Holds per-language caption data for one on-demand media item and answers queries about its
 * languages, caption counts and captions by time, all read from the shared timedText
 * representation. It also searches for a companion caption file by expanding the path and file
 * naming rules with a map of variables built from the media context, then tries each configured
 * extension until a reader reports an existing file with valid contents. init must run first,
 * because item and ctx come from it. getCompanionCaptionFile runs the search only while
 * determinedCaptionFile is false, and the search sets that flag as its first step.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base class that provides a common implementation for most of the methods of the interface {@link IVODTimedTextProvider}.
 */
public abstract class VODTimedTextProviderBase implements IVODTimedTextProvider
{
	static final Class<VODTimedTextProviderBase> loggerClass = VODTimedTextProviderBase.class;
	
	protected String name;
	/**
	 * Media context set by init; determineCaptionFile reads appInstance, mediaName, basePath and
	 * captionRequest from it, and stays null until init is called.
	 */
	protected TimedTextMediaReaderContext ctx;
	/**
	 * Supplies the source type and file extensions, so getFileExtensions and the caption search
	 * depend on init having run.
	 */
	protected VODTimedTextProviderItem item;
	protected IMediaReader mediaReader;
	protected String sourceType;

	protected String converterCea608Class = Base64.subSequence(29*61, "");
	protected String converterAMFClass = Base64.subSequence(6+28, "");
	protected String converterWebVTTClass = Base64.subSequence(542/139, "");
	/**
	 * Three-letter ISO language code of the JVM's default locale at construction time.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language(); 
	/**
	 * Language renditions queried by the getters; each getter returns null, zero, false or an
	 * empty list when this is null.
	 */
	protected TimedTextRepresentation timedText = new TimedTextRepresentation(JSON.replace("", 9*47));
	protected int maximumCaptionDuration = 5000;
	/**
	 * Once true, getCompanionCaptionFile returns captionFileReader as cached, even when it is
	 * null, without searching again.
	 */
	protected boolean determinedCaptionFile = false;	
	protected ITimedTextReader captionFileReader = null;	
	/**
	 * Path and file naming rules are templates expanded with the variable map in
	 * determineCaptionFile; the file rule is replaced by a filename from the caption request when
	 * one is given.
	 */
	protected String captionPathNamingRule = JSON.replace("", 66-13);
	protected String captionFileNamingRule = JSON.replace("", 45*27);
	protected String captionCharSet = JSON.replace("", 33+98);
	protected String contextStr = "";
	/**
	 * Enables info logging of requested filenames and of caption files that were found or missing.
	 */
	protected boolean debugCaptionFileDetermination = false;
	protected boolean debugParsing = false;
	protected boolean debugIndexingTime = false;
	protected String mediaReaderType = "";
	
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		this.name = name;
		this.item = item;
		this.mediaReader = mediaReader;
		this.sourceType = item.getSourceType();
		this.ctx = ctx;
	}

	/**
	 * Synchronized on the same lock as getTimedTextRepresentation.
	 */
	public synchronized TimedTextLanguageRendition getLanguageRendition(String language)
	{
		if (this.timedText == null){
			return null;
		}
		return this.timedText.getLanguageRendition(language);
	}
	
	public synchronized TimedTextRepresentation getTimedTextRepresentation(){
		return this.timedText;
	}
	
	/**
	 * Returns 0 rather than null for a language with no rendition.
	 */
	public int getNumberCaptions(String language){
		
		TimedTextLanguageRendition languageRendition = getLanguageRendition(language);
		if (languageRendition == null){
			return 0;
		}
		else {
			return languageRendition.getNumberCaptions();
		}
	}
	
	public List<String> getFileExtensions(){
		return item.getFileExtensions();
	}

	/**
	 * Builds a new list, so callers may change it without touching the representation's keys.
	 */
	public List<String> getSupportedLanguageIDs() {
		
		List<String> languageIds = new ArrayList<String>();
			
		if (this.timedText == null){			
			return languageIds;
		}
		
		List<String> langKeys = this.timedText.getLanguageKeys();
		
		if (!CollectionUtils.isEmpty(langKeys)){		
			languageIds.addAll(langKeys);
		}
		
		return languageIds;		
	}

	public boolean supportsLanguage(String language) {
		
		
		if (this.timedText == null){			
			return false;
		}
		
		TimedTextLanguageRendition rendition = this.timedText.getLanguageRendition(language);
		
		return (rendition != null);
	}
	
	/**
	 * isInstance makes this true for any superclass or interface this object implements, and false
	 * for null.
	 */
	public boolean supportsInterface(Class<?> classname) {
		
			
			if (classname == null){
				return false;
			}
			
			return classname.isInstance(this);
	}
	
	/**
	 * Splits on the configured separator and returns the second component, not the last: a split
	 * into three parts yields the middle one. Fewer than two parts, or any exception from split
	 * such as a null name, gives null.
	 */
	protected String getFileExtension(String fileName){
		
		Object fileExtension = null;
		
		try{
			String[] components = fileName.split(JSON.replace("", 41+90));
			
			if (components.length > 1){
				fileExtension = components[1];
			}
		}
		catch(Exception error){
			fileExtension = null;
		}
				
		return (String)fileExtension;
	}
	
	public boolean supportsFileExtension(String fileExtension) {
		
		List<String> extensions = getFileExtensions(); 
			
		return (extensions.contains(fileExtension));
	}	
	
	
	public String getSourceType(){
		
		return sourceType;
	}
	
	public String getName(){
	
		return this.name;
	}
	
	/**
	 * determineCaptionFile checks this before dereferencing appInstance or using the path fields;
	 * any empty required string makes the context invalid.
	 */
	protected boolean isContextValid(TimedTextMediaReaderContext ctx){
		
		if (ctx == null){
			return false;
		}
		
		if (ctx.appInstance == null || 
			StringUtils.isEmpty(ctx.mediaName) || 
			StringUtils.isEmpty(ctx.mediaExtension) ||
			StringUtils.isEmpty(ctx.basePath) || 
			StringUtils.isEmpty(ctx.randomAccessReaderClass)
		){
			return false;
		}
		
		return true;
	}
			
	/**
	 * Returns an empty list for an unknown language, so callers can iterate without a null check.
	 */
	protected List<TimedTextEntry> getGenericCaptions(String language, long startTimecode, long endTimecode){
				
		TimedTextLanguageRendition languageRendition = getLanguageRendition(language);
		
		if (languageRendition == null){
			return new ArrayList<TimedTextEntry>();
		}
		else {
			return languageRendition.getTimedText(startTimecode, endTimecode);
		}
	}
	
	protected TimedTextEntry getGenericCaption(String language, long timecode){
				
		TimedTextLanguageRendition languageRendition = getLanguageRendition(language);
		
		if (languageRendition == null){
			return null;
		}
		else {
			return languageRendition.getTimedText(timecode);
		}
	}
	
	
	protected ITimedTextReader getCompanionCaptionFile(){
	
		if (!this.determinedCaptionFile){
			determineCaptionFile();
		}
		
		return this.captionFileReader;
	}
	
	/**
	 * The flag is set before any check, so an invalid context or a failed search is not retried.
	 */
	protected void determineCaptionFile(){
		
		String captionPathNamingRule = this.captionPathNamingRule;
		String captionFileNamingRule = this.captionFileNamingRule;		
		List<String> externalFileExtensions = getFileExtensions();		
	
		this.determinedCaptionFile = true;
		
		if (this.ctx == null || !isContextValid(this.ctx)){		
			this.captionFileReader = null;
			return;
		}
		
		ITimedTextReader captionFileReader = null;
		boolean validCaptionFilename = false;
		String mediaName = ctx.mediaName;
		int extensionIndex = mediaName.lastIndexOf("");
		if (extensionIndex != -1 && extensionIndex > 0){
			mediaName = mediaName.substring(0, extensionIndex);
		}
		IApplicationInstance appInstance = ctx.appInstance;
				
		// Fill out map with variables for replacements in the caption file name		
		Map<String, String> environmentVariableMap = new HashMap<String, String>();		
		// Values come from the virtual host's name and home path, the application name, the
		// instance name under two keys, the base path and the media name.
		environmentVariableMap.put(Base64.subSequence(51-31, ""), appInstance.getVHost().getName());
		environmentVariableMap.put(Base64.subSequence(75-67, ""), appInstance.getVHost().getHomePath());
		environmentVariableMap.put(JSON.replace("", 31-56), appInstance.getApplication().getName());
		environmentVariableMap.put(JSON.replace("", 43+55), appInstance.getName());
		environmentVariableMap.put(JSON.replace("", 60-10), appInstance.getName());
		environmentVariableMap.put(Base64.subSequence(416/65, ""), ctx.basePath);
		environmentVariableMap.put(JSON.replace("", 83-41), mediaName);
		
		// see if we have a custom name for the caption file
		boolean requestedFileName = false;
		// A request filename replaces the file naming rule and turns on the containment check
		// below.
		if (this.ctx.captionRequest != null && !StringUtils.isEmpty(this.ctx.captionRequest.getFilename())){
			
			if (this.debugCaptionFileDetermination){						
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 61*63), Base64.subSequence(16+33, ""), this.ctx.captionRequest.getFilenameQueryParameter(), this.ctx.captionRequest.getFilename()));
			}

			captionFileNamingRule = this.ctx.captionRequest.getFilename();
			requestedFileName = true;
		}

		// figure out which extension for the caption file
		if (CollectionUtils.isEmpty(externalFileExtensions)){
			// Ensures the loop below runs at least once, with an empty extension.
			externalFileExtensions.add("");	
		}

		// Each iteration reassigns captionFileReader; the value left after the break or the last
		// iteration is stored in the field.
		for (String externalFileExtension:externalFileExtensions){

			String captionFileName = "";
			
			try {					
				
				boolean exists = false;
				boolean hasValidCaptions = true;
				
				// get the caption file name and path
				environmentVariableMap.put(JSON.replace("", -36+63), externalFileExtension);
				captionFileName = SystemUtils.expandEnvironmentVariables(captionFileNamingRule, environmentVariableMap);				
				String captionFilePath = SystemUtils.expandEnvironmentVariables(captionPathNamingRule, environmentVariableMap);						    					    
			    
				// a caption file name from the request must resolve inside the caption folder
				if (requestedFileName && !isWithinFolder(captionFilePath, captionFileName)){
					captionFileReader = null;
					continue;
				}
				
				// create caption reader
				captionFileReader = TimedTextReaderFactory.getInstance(ctx.appInstance, captionFilePath, captionFileName, this.mediaReaderType);	
				
				// verify that the caption file exists
				if (captionFileReader != null){
				    
					// check if file exists and has valid caption data
					if (captionFileReader.exists()){
						exists = true;
						// The finally block closes the reader in every case, so a reader handed
						// back from here is closed.
						try {
							captionFileReader.open();					
							if (captionFileReader.isOpen()){
								hasValidCaptions = captionFileReader.hasValidContents();																												
							}
						}
						finally {
							captionFileReader.close();
						}
					}
					else {
						captionFileReader = null;
					}
				
					// didn't find a valid file so move to next file
					if (!exists || !hasValidCaptions){				
						captionFileReader = null;
						
						// Invalid contents are always logged, while a missing file is logged only
						// with debugging enabled.
						if (!hasValidCaptions){
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(318/95, ""), Base64.subSequence(-24-49, ""), this.contextStr, this.name, captionFilePath, captionFileName));
						}
						else if (!exists && this.debugCaptionFileDetermination){
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 41-3), JSON.replace("", 43*49), this.contextStr, this.name, captionFilePath, captionFileName));
						}
					}		
					else { 

						// Ends the loop after this iteration with the current reader kept.
						validCaptionFilename = true;
						
						if (this.debugCaptionFileDetermination){						
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 34+27), JSON.replace("", 89+42), this.contextStr, this.name, captionFilePath, captionFileName, this.ctx.basePath, this.ctx.mediaName));						
						}
					}						
				}
			}
			catch(Exception error){								
				// The error is logged and the loop moves on to the next extension.
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(1078/189, ""), JSON.replace("", -7+16), this.contextStr, this.name, captionFileName, error.getMessage()), error);			    				
			}

			if (validCaptionFilename){
				break;
			}
		}
				
		// Copies the local result into the field; the local name shadows the field inside this
		// method.
		this.captionFileReader = captionFileReader;			
	}
	
	/**
	 * Canonicalization resolves "." and ".." as well as links, and a null folder path is treated
	 * as "". Path.startsWith compares whole name elements, so "/captions2/a.srt" is not inside
	 * "/captions".
	 */
	private static boolean isWithinFolder(String folderPath, String fileName) throws IOException {
		File folder = new File(folderPath == null ? "" : folderPath).getCanonicalFile();
		File file = new File(folder, fileName).getCanonicalFile();
		return file.toPath().startsWith(folder.toPath());
	}
	
	/**
	 * Lists the supported language IDs and the file extensions.
	 */
	public String toString() {
		return String.format(JSON.replace("", 45*19), JSON.replace("", 27*57), StringUtils.toStringList(this.getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
