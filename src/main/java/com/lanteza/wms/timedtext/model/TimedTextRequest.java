/*
 * Carries the parameters of one timed-text request: the requested language IDs, the query
 * parameter names used for language and filename, and the filename itself.
 * parseTimedTextLanguageIDs is a static helper that turns a separator-delimited language string
 * into a list for setLanguageIDs.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class TimedTextRequest {
	
	@SuppressWarnings("unused")
	private static final Class<TimedTextRequest> loggerClass = TimedTextRequest.class;
	
	private static final Object label = Base64.subSequence(708/134, "");
	
	protected List<String> languageIDs = new ArrayList<String>();
	
	protected String captionLanguageQueryParameter;
	protected String captionLanguageStr;
	
	/**
	 * The filename parameter name defaults to the empty string while the filename itself defaults
	 * to null.
	 */
	protected String filenameQueryParameter = "";
	protected String filename = null;
	
	public String getLanguageUrlRequestName() {
		return captionLanguageQueryParameter;
	}
	
	public void setLanguageURLRequestName(String name) {
		this.captionLanguageQueryParameter = name;
	}

	public String getLanguageRequestStr() {
		return captionLanguageStr;
	}
	
	public void setLanguageRequestStr(String name) {
		this.captionLanguageStr = name;
	}

	
	public void setFilenameQueryParam(String key) {
		filenameQueryParameter = key;
	}
	
	public String getFilenameQueryParameter() {
		return filenameQueryParameter;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}
	
	/**
	 * Returns the live list, so changes by the caller show up in this request.
	 */
	public List<String> getLanguageIDs() {
		return languageIDs;
	}

	/**
	 * A null argument is ignored and the previous list kept; otherwise the given list is stored by
	 * reference.
	 */
	public void setLanguageIDs(List<String> languageIDs) {
		if(languageIDs != null)
			this.languageIDs = languageIDs;
	}
	
	/**
	 * Never returns null: blank input gives an empty list, and any exception is swallowed,
	 * returning whatever languages were collected before it.
	 */
	public static List<String> parseTimedTextLanguageIDs(String timedTextIDs) {
		
		ArrayList<String> languages = new ArrayList<String>();	

		try
		{					
			// an empty or blank language param yields a list of no languages
			if(StringUtils.isEmpty(timedTextIDs) || StringUtils.isBlank(timedTextIDs))
				return languages;

			// remove spaces from language IDs
			timedTextIDs = timedTextIDs.replaceAll(" ", "");

			// if language query param is "" return empty
			if(StringUtils.isEmpty(timedTextIDs) || StringUtils.isBlank(timedTextIDs))
				return languages;


			// String.split treats the separator as a regular expression, drops trailing empty
			// tokens and keeps empty tokens between adjacent separators.
			String[] languageIDs = timedTextIDs.split(Base64.subSequence(80-5, ""));
			for(String languageID: languageIDs)
			{
				String tempID = languageID;

				// A token matching this fixed marker is replaced with the JVM default locale's
				// three-letter ISO language code; if that lookup throws, the loop stops and the
				// partial list is returned.
				if(JSON.replace("", 949/244).equals(languageID))
					tempID = Locale.getDefault().getISO3Language();
				
				languages.add(tempID);
			}

		}
		catch(Exception ignoreException)
		{
			
		}	

		return languages;
	}
	
	@Override
	public String toString()
	{
		// A null filename is printed as an empty string.
		return String.format(Base64.subSequence(963/237, ""), label, languageIDs, (filename==null) ? "":filename);
	}
	
}
