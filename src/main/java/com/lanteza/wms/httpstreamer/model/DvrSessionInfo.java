/*
 * Holds the state of one DVR streaming session: the application instance and DVR manager it reads
 * from, the playlist request and alignment id in use, the first chunk index, and a map from base
 * stream names to versioned stream names. getStreamVersionName fills that map lazily by asking the
 * DVR stream manager for its default streaming store, so a later lookup for the same base name
 * reuses the stored name.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds and manages information about the state of a 
 * DVR streaming session
 *
 */
public class DvrSessionInfo
{
    protected IApplicationInstance appInstance;
    private String dvrManagerId;
    /**
     * Keyed by base stream name, with the versioned name as the value. It is filled by the
     * constructor copy, by putStreamVersionMapping and by the lazy lookup in getStreamVersionName.
     */
    protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();	
    protected DvrPlaylistRequest playlistRequest;
    protected String playlistAlignmentId;
    /**
     * Starts at 0 and changes only through setFirstChunkIndex.
     */
    private long firstChunkIndex = 0;
    
    public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
    {
        this(appInstance, dvrManagerId, null);
    }
    
    /**
     * Constructors
     * 
     * @param appInstance
     * @param dvrManagerId
     * @param optionalBaseToVersionMapping
     */
    public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> optionalBaseToVersionMapping)
    {
        this(appInstance, dvrManagerId, optionalBaseToVersionMapping, null, null);
    }

    /**
     * Constructors
     * 
     * @param appInstance
     * @param dvrManagerId
     * @param optionalBaseToVersionMapping
     */
    public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> optionalBaseToVersionMapping, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
    {
        this.appInstance = appInstance;
        this.dvrManagerId = dvrManagerId;
        // The caller's entries are copied into this instance's own map, so later changes to the
        // caller's map do not reach this session. A null argument leaves the map empty.
        if (optionalBaseToVersionMapping != null)
            this.baseToVersionMapping.putAll(optionalBaseToVersionMapping);

        this.playlistRequest = playlistRequest;
        this.playlistAlignmentId = playlistAlignmentId;
    }
    
    public IApplicationInstance getAppInstance()
    {
        return this.appInstance;
    }
    
    public void setPlaylistAlignmentId(String playlistAlignmentId)
    {
        this.playlistAlignmentId = playlistAlignmentId;
    }
    
    public String getPlaylistAlignmentId()
    {
        return playlistAlignmentId;
    }
    
    public DvrPlaylistRequest getPlaylistRequest() 
    {
        return playlistRequest;
    }

    public void setPlaylistRequest(DvrPlaylistRequest playlistRequest) 
    {
        this.playlistRequest = playlistRequest;
    }    

    /**
     * Searches the values, not the keys, so this answers whether the name is already the versioned
     * name of some base stream. It is a linear scan over the map.
     */
    public boolean hasStreamVersion(String streamNameOffset)
    {
        return this.baseToVersionMapping.containsValue(streamNameOffset);
    }
    
    /** 
     * @return dvr manager id
     */
    public String getDvrManagerId()
    {
        return this.dvrManagerId;
    }
    
    /**
     * Associates the given versionStreamName with the given baseStreamName as an internal mapping
     * within this session info. 
     * 
     * @param baseStreamName The base stream name
     * @param versionStreamName The versioned stream name that corresponds to the base name
     */
    public void putStreamVersionMapping(String baseStreamName, String versionStreamName)
    {
        this.baseToVersionMapping.put(baseStreamName, versionStreamName);
    }

    /**
     * Returns the stored versioned name for a base name. Only when doCreate is true and nothing is
     * stored does it look up the default streaming store and store that store's stream name. If no
     * manager or store is found, it returns null and stores nothing. With doCreate false it never
     * looks anything up.
     */
    public String getStreamVersionName(String baseStreamName, boolean doCreate)
    {
        String versionName = this.baseToVersionMapping.get(baseStreamName);
        
        if (doCreate && versionName == null)
        {
            IDvrStreamStore streamStore = findStreamStore(baseStreamName);
            
            if (streamStore != null)
            {
                versionName = streamStore.getStreamName();
                putStreamVersionMapping(baseStreamName, versionName);
            }
        }
        
        return versionName;
    }
    
    
    /**
     * Returns null when the stream manager lookup gives none; otherwise it returns the manager's
     * default streaming store, which the caller still checks for null.
     */
    private final IDvrStreamStore findStreamStore(String baseStreamName)
    {
        IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, baseStreamName, false);
        if (streamManager == null)
            return null;
        
        IDvrStreamStore streamStore = streamManager.getDefaultStreamingStore();        
        return streamStore;
    }

    public void setFirstChunkIndex(long firstChunkIndex)
    {
        this.firstChunkIndex  = firstChunkIndex;
    }
    
    public long getFirstChunkIndex()
    {
        return this.firstChunkIndex;
    }

    @Override
    public String toString()
    {
        // The five values are passed in a fixed order to match the format pattern, so reordering
        // them here changes the text that is produced.
        return String.format(Base64.subSequence(61 - 46, ""), dvrManagerId, playlistRequest, playlistAlignmentId,
                baseToVersionMapping, firstChunkIndex);
    }

}
