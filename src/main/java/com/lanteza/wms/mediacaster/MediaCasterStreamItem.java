package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One pulled-in stream of an application instance: the media caster (created by class name
 * from its MediaCasterItem when first locked or played) and who holds it (locks and
 * players). The watchdog shuts the caster down once nobody has held it for the keep-alive time
 * of its media caster definition.
 */
public class MediaCasterStreamItem
{
	private long uniqueId = 0;
	private String mediaCasterId = null;
	private String streamExt = null;
	private MediaCasterItem mediaCasterDef = null;
	private MediaCasterStreamMap streamMap = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;

	private IMediaCaster mediaCaster = null;
	private int lockCount = 0;
	private Set<IMediaStreamPlay> players = new HashSet<IMediaStreamPlay>();
	private boolean valid = true;
	/**
	 * Creation counts as a use.
	 */
	private long lastUseTime = System.currentTimeMillis();
	/**
	 * Guards lockCount, players, mediaCaster, valid and lastUseTime; calls into the caster and the
	 * application are made after it is released.
	 */
	private Object lock = new Object();

	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterDef, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterDef = mediaCasterDef;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	private IApplicationInstance getAppInstance()
	{
		return streamMap == null ? null : streamMap.getApplicationInstance();
	}

	/**
	 * Creates and starts the caster if there is none yet (and the item is still valid).
	 */
	private IMediaCaster startMediaCaster()
	{
		IMediaCaster newMediaCaster = null;
		// The check and the assignment share the lock, so only one thread creates the caster;
		// creation runs under the lock too, so a slow factory blocks other users of this item.
		synchronized(lock)
		{
			lastUseTime = System.currentTimeMillis();
			// Returns the existing caster, or null once shut down or without a definition; each
			// call still counts as a use.
			if (mediaCaster != null || !valid || mediaCasterDef == null)
				return mediaCaster;
			newMediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterDef, getAppInstance(), mediaCasterId, streamExt);
			mediaCaster = newMediaCaster;
		}
		// Only the creating thread sends the create notice, and outside the lock.
		if (newMediaCaster != null && getAppInstance() != null)
			getAppInstance().notifyMediaCasterCreate(newMediaCaster);
		return newMediaCaster;
	}

	public void acquire()
	{
		synchronized(lock)
		{
			// Counted first, so the hold is visible to the watchdog by the time the caster exists.
			lockCount++;
		}
		startMediaCaster();
	}

	/**
	 * Starts the caster without holding it: it runs until its keep-alive time is up unless someone locks
	 * or plays it.
	 */
	public void acquireAndRelease()
	{
		startMediaCaster();
	}

	public void release()
	{
		synchronized(lock)
		{
			// Extra releases are ignored rather than driving the count negative.
			if (lockCount > 0)
				lockCount--;
			// The keep-alive time counts from the last release.
			lastUseTime = System.currentTimeMillis();
		}
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		synchronized(lock)
		{
			// Added before the caster starts, so the watchdog already sees a holder.
			players.add(player);
		}
		IMediaCaster caster = startMediaCaster();
		// Null when the item is shut down or has no definition; the player then sits only in the
		// set.
		if (caster != null)
		{
			caster.registerPlayer(player);
			if (getAppInstance() != null)
				getAppInstance().notifyMediaCasterRegisterPlayer(caster, player);
		}
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster caster = null;
		boolean removed = false;
		synchronized(lock)
		{
			removed = players.remove(player);
			lastUseTime = System.currentTimeMillis();
			caster = mediaCaster;
		}
		// Only players that were in the set reach the caster, so a second unregister of the same
		// player does nothing.
		if (removed && caster != null)
		{
			caster.unregisterPlayer(player);
			if (getAppInstance() != null)
				getAppInstance().notifyMediaCasterUnRegisterPlayer(caster, player);
		}
	}

	/**
	 * Returns true when the item is done and may leave its map: it is no longer valid, or its
	 * caster had neither locks nor players for the definition's keep-alive time (then it is shut down).
	 * Otherwise the caster's own watchdog runs (reconnects, stream timeouts) and the
	 * application's validator sees it.
	 */
	public boolean doWatchdog()
	{
		IMediaCaster caster = null;
		boolean idle = false;
		synchronized(lock)
		{
			// An invalid item is reported done without calling shutdown here.
			if (!valid)
				return true;
			caster = mediaCaster;
			if (lockCount == 0 && players.isEmpty())
			{
				// With no caster the timeout is 0, so an item that was never started, or whose
				// caster could not be made, is dropped on its first pass without holders. With
				// keep-alive 2000, a caster last released at t=10000 is shut down on the first
				// pass at t>=12000.
				int idleTimeout = caster == null ? 0 : mediaCasterDef.getKeepAliveTime();
				idle = (System.currentTimeMillis() - lastUseTime) >= idleTimeout;
			}
		}

		if (idle)
		{
			// Not an application shutdown, so the caster is told to wait for its stop.
			shutdown(false);
			return true;
		}

		if (caster != null)
		{
			// Exceptions from the validator or the caster are logged and swallowed; the item stays
			// in its map.
			try
			{
				IApplicationInstance appInstance = getAppInstance();
				IMediaCasterValidateMediaCaster validator = appInstance == null ? null : appInstance.getMediaCasterValidator();
				if (validator != null)
					validator.onValidateMediaCaster(appInstance, caster);
				caster.doWatchdog();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("MediaCasterStreamItem.doWatchdog[" + mediaCasterId + "]", e);
			}
		}
		return false;
	}

	/**
	 * Drops the caster's connection so that it connects anew.
	 */
	public void reset()
	{
		// Reads the field without the lock, so a caster being shut down at the same time may still
		// get forceReset.
		IMediaCaster caster = mediaCaster;
		if (caster != null)
			caster.forceReset();
	}

	public void shutdown(boolean isAppShutdown)
	{
		IMediaCaster caster = null;
		List<IMediaStreamPlay> oldPlayers = null;
		synchronized(lock)
		{
			// Marked invalid first, under the lock, so startMediaCaster creates no new caster
			// after this.
			valid = false;
			caster = mediaCaster;
			mediaCaster = null;
			oldPlayers = new ArrayList<IMediaStreamPlay>(players);
			players.clear();
		}
		if (caster != null)
		{
			// Players are taken off the caster before it shuts down; the application hears only of
			// the destroy, not of these unregisters.
			for (IMediaStreamPlay player : oldPlayers)
				caster.unregisterPlayer(player);
			// On application shutdown the caster is not waited for.
			caster.shutdown(!isAppShutdown);
			if (getAppInstance() != null)
				getAppInstance().notifyMediaCasterDestroy(caster);
		}
	}

	public IMediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	public int getLockCount()
	{
		return lockCount;
	}

	public int getPlayerCount()
	{
		synchronized(lock)
		{
			return players.size();
		}
	}

	public long getUniqueId()
	{
		return uniqueId;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public boolean isValid()
	{
		return valid;
	}

	/**
	 * False stops new casters from being created and makes the next watchdog pass drop the item,
	 * but does not shut down a running caster.
	 */
	public void setValid(boolean valid)
	{
		this.valid = valid;
	}

	public String toString()
	{
		return "MediaCasterStreamItem[" + mediaCasterId + " locks:" + lockCount + " players:" + getPlayerCount() + "]";
	}
}
