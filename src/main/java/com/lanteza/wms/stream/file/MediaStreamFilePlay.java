/*
 * Plays stored media files for a stream by keeping a Playlist of PlaylistNode items and handing
 * playback control to a PlaylistPlayer built over that playlist and the parent stream. init must
 * run before anything else, since it creates both objects; every control method checks the player
 * for null, so after shutdown those calls do nothing. setName builds a node whose URL points under
 * the application's stream storage path. Depending on playReset, it first stops and empties the
 * list, and it starts the player when the list is empty before appending.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

public class MediaStreamFilePlay extends MediaStreamPlay
{

	private Playlist playlist = null;
    private PlaylistPlayer playlistPlayer = null;
	/**
	 * Only stored and returned here; this class never reads it itself.
	 */
	private boolean throttled = true;
	
	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void init(IMediaStream parent, MediaStreamMap streamMap)
	{
		super.init(parent, streamMap);

	    playlist = new Playlist();
	    playlistPlayer = new PlaylistPlayer(playlist, parent);
	}

	public void switchName(String name, String playlistOptions, String container, String queryStr, double playStart, double playLen, int playReset)
	{
	    if(playlistPlayer != null)
	    	playlistPlayer.switchName(name, playlistOptions, container, queryStr, playStart, playLen, playReset);
	}

	public void stopName(String name, String playlistOptions, String container, String queryStr,double playStart, double playLen, int playReset)
	{
		
	}

	public void setName(String name, String playlistOptions, String container, String queryStr,double playStart, double playLen, int playReset)
	{
		if(playlist == null)
			return;

		try
		{
			// Reset values 1 and 3 stop the current playback and empty the playlist before the new
			// item goes in; any other value appends to what is already queued.
			if (playReset == 1 || playReset == 3)
			{
				this.reset(true);		    // stop playing
				playlist.clear();			// clear the list
			}

		    PlaylistNode item = new PlaylistNode();

		    item.setName(name);
		    item.setPlayStart(playStart);
		    item.setPlayLen(playLen);
		    item.setPlayReset(playReset);
		    item.setStreamExt(container);
		    item.setQueryStr(queryStr);
		    
		    String storagePath = parent.getStreams().getAppInstance().getStreamStoragePath();
		    // The name with its extension must resolve inside the storage folder; for example
		    // "../x" with extension "flv" resolves outside it and is rejected, and the catch below
		    // logs it without adding the item.
		    if(!isInsideFolder(storagePath, name+"."+item.getStreamExt()))
		    	throw new IllegalArgumentException(name);

		    String fname = URLUtils.pathToFileURL(storagePath)+"/"+name+"."+item.getStreamExt();
		    item.setURL(new URL(fname));
		    
			// Playback is started before the add, and only when nothing was queued, so items added
			// to a running list simply wait their turn.
			if (playlist.size() == 0)
			    playlistPlayer.playStart();
			playlist.add(item);
		}
		catch(Exception e)
		{
			// Any failure here, such as an invalid URL or a rejected path, leaves the playlist
			// unchanged.
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(Base64.subSequence(1425 / 253, ""),e);
		}
	}

	/**
	 * Both paths are canonicalized so ".." segments and links are resolved before comparing; a
	 * null base becomes the empty path, which resolves to the working directory.
	 */
	private static boolean isInsideFolder(String basePath, String relativePath) throws IOException
	{
		File base = new File(basePath == null ? "" : basePath).getCanonicalFile();
		File target = new File(base, relativePath).getCanonicalFile();
		String baseStr = base.getPath();
		// The trailing separator keeps a sibling such as "/media2/a" from matching a base of
		// "/media".
		if(!baseStr.endsWith(File.separator))
			baseStr += File.separator;
		return target.getPath().startsWith(baseStr);
	}

	public void seek(int operation)
	{
		if(playlistPlayer != null)
	    	playlistPlayer.seek(operation);
	}

	public void pause(int operation, long offset)
	{
		if(playlistPlayer != null)
	    	playlistPlayer.pause(operation, offset);
	}

	public void pauseRaw(int operation, long offset)
	{
		if(playlistPlayer != null)
	    	playlistPlayer.pauseRaw(operation, offset);
	}

	/**
	 * Returns 0 when the parent stream is closed or the player is gone after shutdown; otherwise
	 * it returns whatever the player's play call reports.
	 */
	public int play(OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts)
	{
		if(!parent.isOpen())
		{
			return 0;
		}

	    if(playlistPlayer != null)
	    {
	    	int iRtn = playlistPlayer.play(parent, out, aObj, vObj, dObj, counts);
	    	return iRtn;
	    }

	    return 0;
	}

	/**
	 * Only reports whether playback could run: true when the parent is open and a player exists;
	 * nothing is started here.
	 */
	public boolean play()
	{
		if(!parent.isOpen())
		{
			return false;
		}

		boolean bRtn = false;
	    if(playlistPlayer != null)
	    {
	    	bRtn = true;
	    }

	    return bRtn;
	}

	public void setBufferTime(int value)
	{
	    super.setBufferTime(value);
	    if(playlistPlayer != null)
	    	playlistPlayer.setBufferTime(value);
	}

	public void resetNoLookup()
	{
		reset(true);
	}

	public void reset(boolean resetNetstream)
	{
	    if(playlistPlayer != null)
	    	playlistPlayer.reset(resetNetstream);
	}

	/**
	 * After this, playlist and player are null, so setName returns at once and the other methods
	 * become no-ops.
	 */
	public void shutdown()
	{
		if(playlistPlayer != null)
			playlistPlayer.shutdown();
		playlistPlayer = null;
		if(playlist != null)
			playlist.clear();
		playlist = null;
	}

	public void close()
	{

	}

	public void interruptPlay()
	{
		if(playlistPlayer != null)
			playlistPlayer.interruptPlay();
	}

	public void startPlay()
	{
		if(playlistPlayer != null)
			playlistPlayer.startPlay();
	}
	
	public void switchPlay()
	{
		if(playlistPlayer != null)
			playlistPlayer.switchPlay();
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	public void setThrottled(boolean throttled)
	{
		this.throttled = throttled;
	}

	public void updateLoggingValues()
	{
		if(playlistPlayer != null)
			playlistPlayer.updateLoggingValues();
	}
	
	/**
	 * Yields 0.0 once shut down.
	 */
	public double length()
	{
	    double len = 0.0;
	    if(playlistPlayer != null)
	    {
	    	len = playlistPlayer.length();
	    }
	    return len;
	}

	public long size()
	{
	    long size = 0;
	    if(playlistPlayer != null)
	    {
	    	size = playlistPlayer.size();
	    }
	    return size;
	}

}
