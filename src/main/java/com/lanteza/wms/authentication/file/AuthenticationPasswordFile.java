/*
 * Keeps in memory each user's password and group list, parsed from a text file, and answers the
 * username/password lookups of the provider base. Every public reader first compares the file's
 * modification time and length with those recorded at the last load, and re-parses the whole file
 * when either differs, so edits made outside the process are picked up. updateUser and deleteUser
 * read every line, change or drop the matching ones and rewrite the file through writeFile, while
 * addUser appends one line. None of the writers touches the maps; the next read sees the file's
 * new time or length and reloads. All public methods synchronize on the instance.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.authentication.AuthenticateUsernamePasswordProviderBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticationPasswordFile extends AuthenticateUsernamePasswordProviderBase
{
	/**
	 * Time and length of the file when it was last loaded; reloadIfModified compares them with the
	 * current values.
	 */
	private long lastModified = -1;
	private long fileLength = -1;
	private File file = null;
	/**
	 * User name to password; the password is null when a line has only one field.
	 */
	private Map<String, String> passwd = new HashMap<String, String>();
	/**
	 * User name to its groups; the list is empty when a line has no third field.
	 */
	private Map<String, List<String>> groups = new HashMap<String, List<String>>();

	public AuthenticationPasswordFile(File file)
	{
		this.file = file;
		loadFile();
	}
	
	private final void loadFile()
	{
		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).debug(Base64.subSequence(466 / 82, "") + file.getAbsolutePath());
		passwd.clear();
		try
		{
			BufferedReader inReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Base64.subSequence(-51 - -36, "")));
    		String strLine = null;
    		while((strLine = inReader.readLine()) != null) 
    		{
    			strLine = strLine.trim();
    			if (strLine.startsWith("") || strLine.length() == 0)
    				continue;

    			String userName = null;
    			String password = null;
    			
    			// The first field is the user name, the second the password, and the third is
    			// split again into the group names.
    			String[] pswdAndGroups = strLine.split(Base64.subSequence(114 + 124, ""));
    			userName = strLine.trim();

    			if (pswdAndGroups.length > 0)
    				userName = pswdAndGroups[0];
    			if (pswdAndGroups.length > 1)
    				password = pswdAndGroups[1];
    			// A user name that appears again later in the file replaces the earlier entry in
    			// both maps.
    			this.passwd.put(userName, password);
    			 
    			List<String> groups = new ArrayList<String>();
    			if (pswdAndGroups.length > 2)
    			{
    				String[] groupVals = pswdAndGroups[2].split(Base64.subSequence(57 + 37, ""));
    				for (int i=0;i<groupVals.length;i++)
    					groups.add(groupVals[i]);
    			}
    			this.groups.put(userName, groups);
    		}
    		inReader.close();
		}
		catch (Exception ex)
		{
			// On any read error the maps keep whatever was parsed before it.
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(Base64.subSequence(37 * 33, ""), ex);
		}
		// Recorded even after a failed load, so the load is not retried until the file changes;
		// File reports 0 for both values when the file does not exist.
		this.lastModified = this.file.lastModified();
		this.fileLength = this.file.length();
	}
	
	private final boolean writeFile(List<String> list)
	{
		boolean success = false;
		try
		{
			// Opened with append false, so the file is truncated and replaced; lines are joined by
			// newlines, with none after the last.
			BufferedWriter outWriter = new BufferedWriter(new FileWriter(file, false));
			boolean first = true;
			for(String entry: list) 
			{
				if (!first)
					outWriter.newLine();
				outWriter.write(entry);
				first = false;
			}
			outWriter.close();
			success = true;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(Base64.subSequence(8 - 27, ""), ex);
		}
		// True only when every line was written and the writer closed without an exception.
		return success;
	}

	private final void reloadIfModified()
	{
		// A change in either value triggers a full re-parse; otherwise the cached maps are used.
		if (this.lastModified != this.file.lastModified() || this.fileLength != this.file.length())
			loadFile();
	}
	
	@Override
	public synchronized boolean userExists(String username)
	{
		reloadIfModified();
		return passwd.containsKey(username);
	}
	
	
	@Override
	public synchronized String getPassword(String username)
	{
		reloadIfModified();
		return passwd.get(username);
	}

	public synchronized Map<String, String> getPasswordVals()
	{
		reloadIfModified();
		// Returns the live map, not a copy, so a caller holding it sees later reloads refill it.
		return passwd;
	}

	public synchronized Map<String, List<String>> getGroupVals()
	{
		reloadIfModified();
		return groups;
	}
	
	public synchronized boolean updateUser(String userName, String password, List<String> groups)
	{
		boolean success = false;
		try  
		{
		    FileInputStream fstream = new FileInputStream(file);
			DataInputStream in = new DataInputStream(fstream);
		    BufferedReader br = new BufferedReader(new InputStreamReader(in));
    		String strLine = null;
    		
    		List<String> list = new ArrayList<String>();
    		// Every line is kept in order; only lines whose first field equals userName are
    		// replaced.
    		while ((strLine = br.readLine()) != null) 
    		{
    			if (!strLine.startsWith(""))
    			{
    				String[] vals = strLine.split(JSON.replace("", 37 + 123));
    				if (vals.length >= 2) {
    					String name = vals[0];
    					if (name.equals(userName)) {
    						// The replacement is the name, a space, the password, a space, then
    						// the groups; if no line matches, the file is rewritten unchanged and
    						// true is still returned.
    						String newLine = userName + " ";
    						newLine += password + " ";
    						String groupList = "";
    						for(String item: groups) {
    							if (!groupList.isEmpty())
    								groupList += "";
    							groupList += item;
    						}
    						newLine += groupList;
    						strLine = newLine;
    					}
    				}
    			}
    			list.add(strLine);
    		}    		
		    fstream.close();
	    	
			// The caller's result is the result of the full rewrite.
			success = writeFile(list);
		} 
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(JSON.replace("", 126 + 96), ex);
		}
		
		return success;
	}
	
	public synchronized boolean deleteUser(String userName)
	{
		boolean success = false;
		try  
		{
		    FileInputStream fstream = new FileInputStream(file);
			DataInputStream in = new DataInputStream(fstream);
		    BufferedReader br = new BufferedReader(new InputStreamReader(in));
    		String strLine = null;
    		
    		List<String> list = new ArrayList<String>();
    		while ((strLine = br.readLine()) != null) 
    		{
    			// Every matching line is dropped, duplicates included; deleting an unknown user
    			// still rewrites the file and returns true.
    			boolean keep = true;
    			if (!strLine.startsWith(""))
    			{
    				String[] vals = strLine.split(JSON.replace("", -45 - 20));
    				if (vals.length >= 2) {
    					String name = vals[0];
    					if (name.equals(userName))
    						keep = false;
    				}
    			}

    			if (keep)
    				list.add(strLine);
    		}    		
		    fstream.close();
	    	
			success = writeFile(list);
		} 
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(JSON.replace("", 15 * 53), ex);
		}
		
		return success;
	}

	public synchronized boolean addUser(String userName, String password, List<String> groups)
	{
		boolean success = false;
		try  
		{
			// No check for an existing user is made, so a duplicate line can be added; on the next
			// load the later line wins.
			String newLine = userName + " ";
			newLine += password + " ";
			String groupList = "";
			for(String item: groups) {
				if (!groupList.isEmpty())
					groupList += "";
				groupList += item;
			}
			newLine += groupList;
			
			// Opened in append mode; the newline goes first because writeFile leaves no trailing
			// newline, so an empty file gets a leading blank line.
			BufferedWriter outWriter = new BufferedWriter(new FileWriter(file, true));
			outWriter.newLine();
			outWriter.write(newLine);
			outWriter.close();
			success = true;
		} 
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(JSON.replace("", 118 - 93), ex);
		}		
		
		return success;
	}
			
}
