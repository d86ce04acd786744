/*
 * A process-wide singleton that caches one playlist alignment per set of DVR stores, keyed by the
 * sorted context strings of the stores. On the first request for a key it builds an alignment,
 * simple or default depending on a context property, and runs its resolver's createAlignment. It
 * also registers a listener on each store's manager. The listener drops the cached entry when a
 * store is destroyed and none of its sibling streams still has a store.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class DvrMbrAlignmentManager
{
	/**
	 * volatile lets double-checked locking publish a fully constructed instance to other threads.
	 */
	private volatile static DvrMbrAlignmentManager instance = null;
	
	
	private DvrMbrAlignmentManager()
	{
	}

	public static DvrMbrAlignmentManager getInstance()
	{
		if(instance == null)
		{
			synchronized(DvrMbrAlignmentManager.class)
			{
				// The second check inside the lock stops two threads from each creating an
				// instance.
				if(instance == null)
				{
					instance = new DvrMbrAlignmentManager();
				}

			}
		}
		
		return instance;
	}
	

	/**
	 * Keyed by determineId; entries are removed only by AlignmentStoreListener.
	 */
	private final HashMap<String, IDvrMbrPlaylistAlignment> alignmentsById = new HashMap<String, IDvrMbrPlaylistAlignment>();
	
	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String id)
	{
		return alignmentsById.get(id);
	}
	
	
	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext context, List<Long> bitrates, List<IDvrStreamStore> stores)
	{
		// A null or empty store list returns null and caches nothing.
		if(CollectionUtils.isEmpty(stores))
			return null;
		
		String id = determineId(stores);
		// An alignment is built once per key, and later calls return the cached one even if their
		// bitrates or context differ.
		if(!alignmentsById.containsKey(id))
		{
			IDvrMbrPlaylistAlignment alignment = createPlaylistAlignment(context, id, bitrates, stores);
			alignmentsById.put(id, alignment);
			
			// A single listener instance carrying the same id is shared by every store in the
			// group.
			AlignmentStoreListener listener = new AlignmentStoreListener(id, stores);
			for(IDvrStreamStore store : stores)
			{
				store.getDvrManager().addDvrStoreListener(listener);
			}
			
			return alignment;
		}
		else
		{
			return alignmentsById.get(id);
		}
		
	}
	
	
	
	private final IDvrMbrPlaylistAlignment createPlaylistAlignment(IHTTPStreamerApplicationContext context, String id, List<Long> bitrates,List<IDvrStreamStore> stores)
	{
		IDvrMbrAlignmentResolver resolver = null;
		DvrMbrPlaylistAlignmentBase alignment = null;
		
		boolean useSimpleAlignment = false;
		// Without a context the default, non-simple alignment is used.
		if(context != null)
			useSimpleAlignment = context.getProperties().getPropertyBoolean(Base64.subSequence(-5 - 9, ""), useSimpleAlignment);

		if(useSimpleAlignment)
		{
			alignment = new DvrMbrSimplePlaylistAlignment(bitrates, stores);
			resolver = new DvrMbrSimpleAlignmentResolver((DvrMbrSimplePlaylistAlignment)alignment);
		}
		else
		{
			alignment = new DvrMbrPlaylistAlignment(bitrates, stores);
			resolver = new DvrMbrAlignmentResolver((DvrMbrPlaylistAlignment)alignment);
		}
		
		// The initial alignment is computed before returning; the resolver itself is not kept.
		resolver.createAlignment();
		
		return alignment;
	}
	
	

	public String determineId(Collection<IDvrStreamStore> stores)
	{

		// The TreeSet sorts and removes duplicates, so store order does not matter. For example,
		// stores with context strings b and a both yield the id ab, since the appended separator
		// is empty.
		TreeSet<String> seqIds = new TreeSet<String>();
		for(IDvrStreamStore store : stores)
		{
			seqIds.add(store.getContextStr());
		}
		
		StringBuilder sb = new StringBuilder();
		for(String streamName : seqIds)
		{
			sb.append(streamName);
			sb.append("");
		}
		
		return sb.toString();
	}

	
	/**
	 * Builds the same kind of sorted concatenation as determineId, but from stream names.
	 */
	public String determineShortId(Collection<IDvrStreamStore> stores)
	{
		
		TreeSet<String> seqIds = new TreeSet<String>();
		for(IDvrStreamStore store : stores)
		{
			seqIds.add(store.getStreamName());
		}
		
		StringBuilder sb = new StringBuilder();
		for(String streamName : seqIds)
		{
			sb.append(streamName);
			sb.append("");
		}
		
		return sb.toString();
	}
	
	
	
	/**
	 * Holds the stream names of the group as they were at registration.
	 */
	public class AlignmentStoreListener implements IDvrStoreListener
	{
		
		private String alignmentId;
		private List<String> storeStreamNames = new ArrayList<String>();
		
		public AlignmentStoreListener(String alignmentId, List<IDvrStreamStore> stores)
		{
			this.alignmentId = alignmentId;
			for(IDvrStreamStore store : stores)
			{
				storeStreamNames.add(store.getStreamName());
			}
		}
		

		@Override
		public void dvrStreamStoreDestroy(IDvrStreamStore store)
		{
			// The cache entry is removed only if no other stream of the group still has a DVR
			// store in the destroyed store's application instance. The destroyed stream's own name
			// is skipped.
			boolean canRemove = true;
			IApplicationInstance appInstance = store.getAppInstance();
			for(String streamName : storeStreamNames)
			{
				if(!streamName.equals(store.getStreamName()) && DvrStreamManagerUtils.getDvrStore(appInstance, Base64.subSequence(50 - -6, ""), streamName) != null)
				{
					canRemove = false;
					break;
				}
			}
			
			if(canRemove)
			{
				IDvrMbrPlaylistAlignment alignment = alignmentsById.remove(alignmentId);
			}
		}
		
		/**
		 * Create, init and storage events leave the cache untouched.
		 */
		@Override
		public void dvrStreamStoreCreate(IDvrStreamStore store)
		{

		}

		@Override
		public void dvrStreamStoreInit(IDvrStreamStore store)
		{

		}

		@Override
		public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean forceDelete)
		{

		}
	

		@Override
		public void dvrStreamStorageLoaded(IDvrStreamManager storageManager, IDvrStreamStore dvrStreamStore)
		{

		}

		
		
	}
	
	
}
