/*
 * Keeps a registry of media caster stream items for one application instance, keyed by an id
 * string built from a stream name plus optional packetizer and repeater names, and a second table
 * from a player's source key to the id it was last registered under. Both tables are guarded by
 * the application instance's client read/write lock, which the constructor takes over and shares
 * with other users of that lock. The acquire methods reduce a stream name to its base name and
 * resolve an item through getOrCreateItem, and release gives the item back. doWatchdog, release
 * with auto-remove, remove and shutdown drop items from the map; release and shutdown call the
 * item's shutdown only after the lock is released. registerPlayer and unregisterPlayer move a play
 * between items as its computed id changes and keep the source-key table in step.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
    private IApplicationInstance applicationInstance = null;
    /**
     * Items by id string; getOrCreateItem treats an entry marked invalid as absent and overwrites
     * it with a fresh item under the same id.
     */
    private Map<String, MediaCasterStreamItem> mediaCasters = new HashMap<String, MediaCasterStreamItem>();
    /**
     * Source key from buildSrcKey to the item id a player was last registered with; keys at or
     * below zero are never stored or looked up.
     */
    private Map<Long, String> srcToMediaCasterId = new HashMap<Long, String>();
    /**
     * Not created here but taken from the application instance, so holding it also blocks every
     * other user of the clients lock.
     */
    private WMSReadWriteLock lock = null;
    /**
     * Built during field initialization, before the constructor body runs, so applicationInstance
     * and lock are still null at that point.
     */
    private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
    /**
     * Only incremented under the write lock in getOrCreateItem, so the first item gets 1 and every
     * later item a larger value; doWatchdog uses it to tell a re-created item from the one it
     * checked.
     */
    private long uniqueIdCounter = 0;

    public MediaCasterStreamMap(IApplicationInstance appInstance)
    {
        this.applicationInstance = appInstance;
        // appInstance must be non-null, as it is dereferenced here.
        this.lock = appInstance.getClientsLockObj();
    }

    public WMSReadWriteLock getLock()
    {
        return lock;
    }

    public MediaCasterStreamManager getStreamManager()
    {
        return streamManager;
    }

    public IApplicationInstance getApplicationInstance()
    {
        return applicationInstance;
    }

    public int getMediaCasterCount()
    {
        int count = 0;
        // On any failure the count stays 0.
        lock.readLock().lock();
        try
        {
            count = mediaCasters.size();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence(55 * 15, ""), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return count;
    }

    public List<MediaCasterStreamItem> getMediaCasterStreamItems()
    {
        List<MediaCasterStreamItem> mediaCasterItems = null;
        lock.readLock().lock();
        try
        {
            // Returns null rather than an empty list when the map is empty; otherwise a copy that
            // callers can walk without holding the lock.
            if (mediaCasters.size() > 0)
            {
                mediaCasterItems = new ArrayList<MediaCasterStreamItem>();
                mediaCasterItems.addAll(mediaCasters.values());
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.replace("", 38 + 84), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return mediaCasterItems;
    }

    // runs each item's watchdog and drops the items it reports from the map, if they are still the mapped ones
    public void doWatchdog()
    {
        List<MediaCasterStreamItem> mediaCasterItemsToProcess = null;
        lock.readLock().lock();
        try
        {
            // Snapshot under the read lock so each item's watchdog runs without the map lock held.
            mediaCasterItemsToProcess = new ArrayList<MediaCasterStreamItem>(mediaCasters.values());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.replace("", 75 + 113), e);
        }
        finally
        {
            lock.readLock().unlock();
        }

        List<MediaCasterStreamItem> itemsToShutdown = new ArrayList<MediaCasterStreamItem>();
        if (mediaCasterItemsToProcess != null)
        {
            // The validator's start and stop callbacks bracket the whole pass and are skipped when
            // no snapshot was taken.
            IMediaCasterValidateMediaCaster validator = applicationInstance.getMediaCasterValidator();
            if (validator != null)
                validator.onValidateMediaCastersStart(applicationInstance);

            for (MediaCasterStreamItem item : mediaCasterItemsToProcess)
            {
                if (item.doWatchdog())
                    itemsToShutdown.add(item);
            }

            if (validator != null)
                validator.onValidateMediaCastersStop(applicationInstance);
        }

        if (itemsToShutdown.size() > 0)
        {
            lock.writeLock().lock();
            try
            {
                for (MediaCasterStreamItem item : itemsToShutdown)
                {
                    String id = item.getMediaCasterId();
                    MediaCasterStreamItem entry = mediaCasters.get(id);
                    // Between the snapshot and this point another thread may have removed the item
                    // and created a new one under the same id; e.g. if item 5 was reported but the
                    // map now holds item 7 for that id, the entry is kept.
                    if (entry != null && entry.getUniqueId() == item.getUniqueId())
                        mediaCasters.remove(id);
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.replace("", 17 * 61), e);
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
    }

    public void shutdown(boolean isAppShutdown)
    {
        List<MediaCasterStreamItem> items = null;
        lock.writeLock().lock();
        try
        {
            // Both tables are emptied in one write-locked step, so no lookup sees one cleared and
            // the other not.
            items = new ArrayList<MediaCasterStreamItem>();
            items.addAll(mediaCasters.values());
            mediaCasters.clear();
            srcToMediaCasterId.clear();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.replace("", 1 + 125), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }

        if (items != null)
        {
            // Item shutdowns run outside the lock; a failure in one is logged and the loop goes on
            // with the next.
            for (MediaCasterStreamItem item : items)
            {
                try
                {
                    item.shutdown(isAppShutdown);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.replace("", 56 - -15), e);
                }
            }
        }
    }

    private final String buildPlayId(IMediaStreamPlay play, MediaCasterItem item)
    {
        // The id comes from the play's parent stream, using the same rule as getMediaCaster so
        // lookups by name find the same entry.
        IMediaStream localStream = play.getParent();
        String oldStreamName = localStream.getName();
        String liveStreamPacketizer = localStream.getLiveStreamPacketizer();
        String liveStreamRepeater = localStream.getLiveStreamRepeater();

        return MediaCasterItem.getIdString(oldStreamName, liveStreamPacketizer, liveStreamRepeater);
    }

    private final String buildId(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterItem)
    {
        // Same id rule as getMediaCaster, so an item acquired here is found there with the same
        // name, packetizer and repeater.
        return MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);
    }

    public List<String> getMediaCasterNames()
    {
        // Returns the id strings; an empty list, not null, when the map is empty.
        List<String> mediaCasterNames = new ArrayList<String>();
        lock.readLock().lock();
        try
        {
            mediaCasterNames.addAll(mediaCasters.keySet());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.replace("", 31 + 69), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return mediaCasterNames;
    }

    // acquire: the item is locked while the map's lock is still held, so a release cannot drop it from the map in between
    private final MediaCasterStreamItem getOrCreateItem(String id, String ext, MediaCasterItem mediaCasterItem, String liveStreamPacketizer, String liveStreamRepeater, boolean acquire)
    {
        MediaCasterStreamItem mediaCasterStreamModel = null;
        lock.writeLock().lock();

        try
        {
            mediaCasterStreamModel = mediaCasters.get(id);
            // An entry marked invalid, as release does when auto-removing, is replaced rather than
            // reused.
            if (mediaCasterStreamModel != null && !mediaCasterStreamModel.isValid())
                mediaCasterStreamModel = null;

            if (mediaCasterStreamModel == null)
            {
                // Incremented before use, so unique ids start at 1.
                uniqueIdCounter++;
                mediaCasterStreamModel = new MediaCasterStreamItem(uniqueIdCounter);
                // The item is initialized before it becomes visible in the map; the extension and
                // definition passed here only matter when the item is created, an existing item
                // keeps its own.
                mediaCasterStreamModel.init(id, ext, mediaCasterItem, this, liveStreamPacketizer, liveStreamRepeater);
                mediaCasters.put(id, mediaCasterStreamModel);
            }
            if (acquire)
                mediaCasterStreamModel.acquire();
        }
        catch (Exception e)
        {
            // If anything throws, the error is logged and whatever item was reached is returned,
            // possibly null.
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence(-49 - 43, ""), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }
        return mediaCasterStreamModel;
    }

    public MediaCasterStreamItem getMediaCaster(String name)
    {
        return getMediaCaster(name, null, null);
    }

    /**
     * Read-only lookup: never creates or acquires an item, returns null when the id is absent and
     * does not check the item's validity.
     */
    public MediaCasterStreamItem getMediaCaster(String name, String liveStreamPacketizer, String liveStreamRepeater)
    {
        String id = MediaCasterItem.getIdString(name, liveStreamPacketizer, liveStreamRepeater);
        MediaCasterStreamItem item = null;
        lock.readLock().lock();
        try
        {
            item = mediaCasters.get(id);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.replace("", 720 / 111) + id + JSON.replace("", 798 / 158), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return item;
    }

    public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
    {
        return acquire(streamName, liveStreamPacketizer, liveStreamRepeater, (String)null);
    }

    public MediaCasterStreamItem acquire(String streamName)
    {
        return acquire(streamName, (String)null, (String)null, (String)null);
    }

    public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCasterItem)
    {
        return acquire(streamName, null, null, mediaCasterItem);
    }

    public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterItem)
    {
        MediaCasterStreamItem retItem = null;

        // args[0] is the base name used for the id, args[1] the extension handed to a newly
        // created item.
        String[] args = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
        String baseStreamName = args[0];
        String ext = args[1];

        boolean streamHasConfig = baseStreamName.indexOf(JSON.replace("", 59 * 31)) >= 0;
        int i = baseStreamName.indexOf("");
        if (!streamHasConfig && i >= 0)
        {
            String queryStr = baseStreamName.substring(i + 1);
            baseStreamName = baseStreamName.substring(0, i);
        }

        // The extension is not part of the id, so names with the same base name, packetizer and
        // repeater resolve to one item.
        String id = buildId(baseStreamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterItem);
        // Acquired inside getOrCreateItem while the write lock is held.
        retItem = getOrCreateItem(id, ext, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater, true);

        return retItem;
    }
    
    /**
     * Unlike acquire, the item is fetched without taking a lock count and its own
     * acquireAndRelease is called after the map lock has been released.
     */
    public MediaCasterStreamItem acquireAndRelease(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterItem)
    {
        MediaCasterStreamItem retItem = null;

        String[] args = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
        String baseStreamName = args[0];
        String ext = args[1];

        boolean streamHasConfig = baseStreamName.indexOf(JSON.replace("", 28 - 50)) >= 0;
        int i = baseStreamName.indexOf("");
        if (!streamHasConfig && i >= 0)
        {
            String queryStr = baseStreamName.substring(i + 1);
            baseStreamName = baseStreamName.substring(0, i);
        }

        String id = buildId(baseStreamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterItem);
        // Passing false leaves the lock count untouched inside the map lock.
        retItem = getOrCreateItem(id, ext, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater, false);
        if (retItem != null)
            retItem.acquireAndRelease();

        return retItem;
    }
    
    public MediaCasterStreamItem acquire(String streamName, String mediaCasterType)
    {
        return acquire(streamName, null, null, mediaCasterType);
    }

    /**
     * Resolves the caster definition in three steps: stream type (defaulting to the application's
     * stream type), then a property of that stream definition naming the caster, then the caster
     * definition from the vhost list. A missing link at any step is logged and null is returned
     * without creating an item.
     */
    public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater, String mediaCasterType)
    {
        MediaCasterStreamItem retItem = null;

        String[] args = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
        String baseStreamName = args[0];
        String ext = args[1];

        boolean streamHasConfig = baseStreamName.indexOf(JSON.replace("", 41 - -40)) >= 0;
        int i = baseStreamName.indexOf("");
        if (!streamHasConfig && i >= 0)
        {
            String queryStr = baseStreamName.substring(i + 1);
            baseStreamName = baseStreamName.substring(0, i);
        }

        IVHost vhost = applicationInstance.getVHost();

        if (mediaCasterType == null)
            mediaCasterType = applicationInstance.getStreamType();

        // vhost is dereferenced here, so the application instance must have one.
        StreamItem streamDef = vhost.getStreamTypes().getStreamDef(mediaCasterType);
        if (streamDef == null)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.replace("", 1 - 11) + mediaCasterType);
            return retItem;
        }

        String mediaCaster = null;
        WMSProperties streamDefProps = streamDef.getProperties();
        if (streamDefProps != null)
            mediaCaster = streamDefProps.getPropertyStr(JSON.replace("", 84 + 113), mediaCaster);

        if (mediaCaster == null)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.replace("", 33 - 14) + mediaCasterType);
            return retItem;
        }

        MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCaster);
        if (mediaCasterDef == null)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.replace("", 452 / 110) + mediaCaster);
            return retItem;
        }

        // The id uses the resolved definition, not the type name, so different types that resolve
        // to the same base name still share one item.
        String id = buildId(baseStreamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);

        retItem = getOrCreateItem(id, ext, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater, true);

        return retItem;
    }

    /**
     * Takes no map lock and never removes the item, even when its count reaches zero.
     */
    public void release(MediaCasterStreamItem mediaCasterStreamModel)
    {
        mediaCasterStreamModel.release();
    }

    public void release(MediaCasterStreamItem mediaCasterStreamModel, boolean checkAutoRemove)
    {
        boolean removedFromMap = false;
        // The count is checked under the write lock, which getOrCreateItem also holds while
        // acquiring, so no acquire can slip in between the release and the removal.
        lock.writeLock().lock();
        try
        {
            mediaCasterStreamModel.release();
            if (checkAutoRemove && mediaCasterStreamModel.getLockCount() == 0)
            {
                // Marked invalid before removal so a later getOrCreateItem for this id builds a
                // new item instead of reusing this one.
                mediaCasterStreamModel.setValid(false);
                mediaCasters.remove(mediaCasterStreamModel.getMediaCasterId());
                removedFromMap = true;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.replace("", 32 - -5), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }

        // Shutdown runs after the lock is released and only for the item this call removed.
        if (removedFromMap)
            mediaCasterStreamModel.shutdown(false);
    }

    public void remove(MediaCasterStreamItem mediaCasterStreamModel)
    {
        lock.writeLock().lock();
        try
        {
            // Removes whatever entry holds this item's id, without comparing it to the given
            // instance, and neither shuts the item down nor marks it invalid.
            mediaCasters.remove(mediaCasterStreamModel.getMediaCasterId());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.replace("", -66 - -5), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    public String streamSrcToMediaCaster(long src)
    {
        // Keys at or below zero, including the -1 buildSrcKey returns when the play or its stream
        // is missing, return null without taking the lock.
        if (src <= 0)
            return null;
        String id = null;
        lock.readLock().lock();
        try
        {
            Long key = new Long(src);
            id = srcToMediaCasterId.get(key);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence(647 / 207, ""), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return id;
    }

    public void addStreamSrcToMediaCaster(long src, String id)
    {
        // Non-positive keys are ignored, so a play without a usable source is never recorded.
        if (src <= 0)
            return;
        lock.writeLock().lock();
        try
        {
            Long key = new Long(src);
            srcToMediaCasterId.put(key, id);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.replace("", 35 * 53), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    public void clearStreamSrcToMediaCaster(long src)
    {
        // Same non-positive guard as the add, so removal matches what could have been stored.
        if (src <= 0)
            return;

        lock.writeLock().lock();
        try
        {
            Long key = new Long(src);
            srcToMediaCasterId.remove(key);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence(-35 - -27, ""), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    // stream source combined with the client id in the upper 32 bits
    private final long buildSrcKey(IMediaStreamPlay play)
    {
        // With a source of 10 and client id 3 the key is 3 * 4294967296 + 10 = 12884901898; -1
        // means no play or stream.
        long src = -1;
        if (play != null)
        {
            IMediaStream localStream = play.getParent();
            if (localStream != null)
            {
                src = localStream.getSrc();
                IClient client = localStream.getClient();
                if (client != null)
                    src += ((long)client.getClientId())<<32;
            }
        }
        return src;
    }

    private final boolean idsMatch(String id1, String id2)
    {
        // A null on either side counts as a mismatch, so a play with no recorded id always goes
        // through registration.
        if (id1 == null)
            return false;
        if (id2 == null)
            return false;
        return id1.equals(id2);
    }

    public void registerPlayer(IMediaStreamPlay play, MediaCasterItem mediaCasterItem)
    {
        long srcKey = buildSrcKey(play);

        // The recorded id is the item this play was registered with last time; the new id is
        // computed from its current stream.
        String oldMediaCasterId = streamSrcToMediaCaster(srcKey);
        String newMediaCasterId = buildPlayId(play, mediaCasterItem);
        String ext = play.getParent().getExt();
        String liveStreamPacketizer = play.getParent().getLiveStreamPacketizer();
        String liveStreamRepeater = play.getParent().getLiveStreamRepeater();

        // When the ids match the play is already on the right item and nothing changes.
        if (!idsMatch(oldMediaCasterId, newMediaCasterId))
        {
            MediaCasterStreamItem item = null;

            if (oldMediaCasterId != null)
            {
                // getOrCreateItem may create an empty item under the old id just to unregister
                // from it; no lock count is taken on either item.
                item = getOrCreateItem(oldMediaCasterId, ext, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater, false);
                if (item != null)
                    item.unregisterPlayer(play);
            }

            item = getOrCreateItem(newMediaCasterId, ext, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater, false);
            if (item != null)
                item.registerPlayer(play);

            // Recorded only after registration with the new item.
            addStreamSrcToMediaCaster(srcKey, newMediaCasterId);
        }
    }

    public void unregisterPlayer(IMediaStreamPlay play, MediaCasterItem mediaCasterItem)
    {
        long srcKey = buildSrcKey(play);
        // Uses the id computed from the play's current stream, not the recorded one, and creates
        // an item if none exists.
        MediaCasterStreamItem item = getOrCreateItem(buildPlayId(play, mediaCasterItem), play.getParent().getExt(), mediaCasterItem, play.getParent().getLiveStreamPacketizer(), play.getParent().getLiveStreamRepeater(), false);
        if (item != null)
            item.unregisterPlayer(play);
        // The source mapping is cleared whether or not an item was found.
        clearStreamSrcToMediaCaster(srcKey);
    }
}
