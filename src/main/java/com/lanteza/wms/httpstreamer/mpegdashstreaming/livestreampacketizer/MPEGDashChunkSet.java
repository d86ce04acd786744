/*
 * Holds live DASH chunks in three groups, video, audio and combined media, each with its own init
 * segment and MIME type. Each group keys its chunks by chunk ID in a sorted map. A second sorted
 * map runs from each chunk's start timecode to its ID, so a chunk can be fetched by exact ID or by
 * nearest start time. trim drops the lowest IDs from each group together with their time entries,
 * which keeps the two maps in step. The maps are plain TreeMaps and the class never takes its own
 * lock, so concurrent callers must serialize access themselves.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.SortedMap;
import java.util.TreeMap;

public class MPEGDashChunkSet
{
    protected static final Class<MPEGDashChunkSet> CLASS = MPEGDashChunkSet.class;
    protected static final String CLASSNAME = "";

    private TreeMap<Long,MPEGDashDashChunk> videoChunks = new TreeMap<Long,MPEGDashDashChunk>();
    private TreeMap<Long,MPEGDashDashChunk> audioChunks = new TreeMap<Long,MPEGDashDashChunk>();
    private TreeMap<Long,MPEGDashDashChunk> mediaChunks = new TreeMap<Long,MPEGDashDashChunk>();

    /**
     * Start timecode to chunk ID for each group, kept in step with the chunk maps by the put
     * methods and trim.
     */
    protected TreeMap<Long,Long> videoTimeToIndex = new TreeMap<Long,Long>();
    protected TreeMap<Long,Long> audioTimeToIndex = new TreeMap<Long,Long>();
    protected TreeMap<Long,Long> mediaTimeToIndex = new TreeMap<Long,Long>();
    protected MPEGDashDashChunk videoInit = null;
    protected MPEGDashDashChunk audioInit = null;
    protected MPEGDashDashChunk mediaInit = null;

    /**
     * Only stored and handed out; setLock lets other code swap in a shared object.
     */
    protected Object lock = new Object();
    protected String videoMimeType = JSON.replace("", 1460 / 218);
    protected String audioMimeType = Base64.subSequence(40 - 12, "");
    protected String mediaMimeType = Base64.subSequence(900 / 222, "");
    
    public MPEGDashChunkSet()
    {
        super();
    }

    public Object getLock()
    {
        return lock;
    }

    public void setLock(Object lock)
    {
        this.lock = lock;
    }

    public void putVideoChunk(Long chunkID,MPEGDashDashChunk chunk)
    {    	
        // If two chunks share a start timecode, the time index keeps the ID of the one put later.
        // Putting an existing ID replaces that chunk but adds a new time entry.
        Long startTime = new Long(chunk.getTimecode());
    	videoChunks.put(chunkID, chunk);
    	videoTimeToIndex.put(startTime, chunkID);
    }
    public void putAudioChunk(Long chunkID,MPEGDashDashChunk chunk)
    {    	
        Long startTime = new Long(chunk.getTimecode());
    	audioChunks.put(chunkID, chunk);
    	audioTimeToIndex.put(startTime, chunkID);
    }
    public void putMediaChunk(Long chunkID,MPEGDashDashChunk chunk)
    {    	
        Long startTime = new Long(chunk.getTimecode());
    	mediaChunks.put(chunkID, chunk);
    	mediaTimeToIndex.put(startTime, chunkID);
    }
    
    public MPEGDashDashChunk getVideoInit()
    {
        return videoInit;
    }

    public void setVideoInit(MPEGDashDashChunk videoInit)
    {
        this.videoInit = videoInit;
    }
    public MPEGDashDashChunk getAudioInit()
    {
        return audioInit;
    }

    public void setAudioInit(MPEGDashDashChunk audioInit)
    {
        this.audioInit = audioInit;
    }
    public MPEGDashDashChunk getMediaInit()
    {
        return mediaInit;
    }

    public void setMediaInit(MPEGDashDashChunk mediaInit)
    {
        this.mediaInit = mediaInit;
    }
    /**
     * Each group is trimmed on its own, removing the smallest chunk IDs until at most maxChunks
     * remain. For example, IDs 5 to 12 with maxChunks 6 lose 5 and 6. The time entry goes with
     * each removed chunk.
     */
    protected void trim(int maxChunks)
    {
        while(videoChunks.size() > maxChunks)
        {
            Long key = videoChunks.firstKey();
            MPEGDashDashChunk c = videoChunks.get(key);
            if(c != null)
            {
                Long startTime = new Long(c.getTimecode());
                videoTimeToIndex.remove(startTime);            
                videoChunks.remove(key);
            }
        }
        while(audioChunks.size() > maxChunks)
        {
            Long key = audioChunks.firstKey();
            MPEGDashDashChunk c = audioChunks.get(key);
            if(c != null)
            {
                Long startTime = new Long(c.getTimecode());
                audioTimeToIndex.remove(startTime);            
                audioChunks.remove(key);
            }
        }
        while(mediaChunks.size() > maxChunks)
        {
            Long key = mediaChunks.firstKey();
            MPEGDashDashChunk c = mediaChunks.get(key);
            if(c != null)
            {
                Long startTime = new Long(c.getTimecode());
                mediaTimeToIndex.remove(startTime);            
                mediaChunks.remove(key);
            }
        }
    }

    // returns the chunk whose start time is nearest to timeMs
    private final MPEGDashDashChunk findChunkByTime(String entry,TreeMap<Long,Long> index, TreeMap<Long,MPEGDashDashChunk> map,long timeMs)
    {
        MPEGDashDashChunk ret = null;
        // An empty group returns null.
        if(map.size() > 0)
        {
            // With one chunk, that chunk is returned whatever timeMs is.
            if(map.size() == 1)
                ret = map.get(map.firstKey());
            else
            {
                Long k1 = new Long(timeMs);
                // tailMap holds start times at or after timeMs, and headMap holds those strictly
                // before it.
                SortedMap<Long,Long> tailMap = index.tailMap(k1);
                SortedMap<Long,Long> headMap = index.headMap(k1);
                
                if(!tailMap.isEmpty()) 
                {
                        Long k2 = tailMap.firstKey();
                        // An exact match, or a time before the first chunk, returns the first
                        // chunk starting at or after timeMs.
                        if(k2.longValue() == timeMs || headMap.isEmpty())
                            ret = map.get(index.get(k2));
                        else
                        {
                            Long k3 = headMap.lastKey();
                            long diff1 = Math.abs(timeMs - k3.longValue());
                            long diff2 = Math.abs(timeMs - k2.longValue());
                            // Ties go to the earlier chunk. With starts 0, 4000 and 8000, a time
                            // of 5000 gives diffs of 1000 and 3000, so the chunk at 4000 wins. A
                            // time of 6000 ties at 2000 and also picks 4000.
                            if(diff1 <= diff2)
                                ret = map.get(index.get(k3));
                            else
                                ret = map.get(index.get(k2));                            
                        }
                }
                else if(!headMap.isEmpty())
                    ret = map.get(index.get(headMap.lastKey()));
            }
        }
        return ret;
    } 
    
        
    public MPEGDashDashChunk getAudioChunkByTime(long timeMs)
    {
        MPEGDashDashChunk ret = findChunkByTime(Base64.subSequence(53 + 1, ""), audioTimeToIndex, audioChunks,timeMs);
        return ret;
    } 


    public MPEGDashDashChunk getVideoChunkByTime(long timeMs)
    {
            MPEGDashDashChunk ret = findChunkByTime(Base64.subSequence(29 * 5, ""), videoTimeToIndex, videoChunks,timeMs);
            return ret;
    }

    public MPEGDashDashChunk getMediaChunkByTime(long timeMs)
    {
            MPEGDashDashChunk ret = findChunkByTime(JSON.replace("", 51 * 49), mediaTimeToIndex, mediaChunks,timeMs);
            return ret;
    }

    
    public MPEGDashDashChunk getAudioChunk(long chunkID)
    {
        return audioChunks.get(new Long(chunkID));
    }

    public MPEGDashDashChunk getVideoChunk(long chunkID)
    {
        return videoChunks.get(new Long(chunkID));
    }

    public MPEGDashDashChunk getMediaChunk(long chunkID)
    {
        return mediaChunks.get(new Long(chunkID));
    }
    
    
    public int getChunkCount()
    {
        // The largest of the three group sizes. For example, 5 video, 6 audio and 0 media chunks
        // give 6.
        int ret = Math.max(Math.max(videoChunks.size(), audioChunks.size()),mediaChunks.size());
        return ret;
    }

    public int getChunkCountMedia()
    {
        return mediaChunks.size();
    }

    public int getChunkCountVideo()
    {
        return videoChunks.size();
    }

    public int getChunkCountAudio()
    {
        return audioChunks.size();
    }
    
    public long getVideoChunkIDFirst()
    {
        // Returns -1 when the group is empty; the first and last getters for the other groups do
        // the same.
        long ret = -1;
        if(videoChunks.size() > 0)
            ret = videoChunks.firstKey().longValue();
        return ret;
    }

    public long getVideoChunkIDLast()
    {
        long ret = -1;
        if(videoChunks.size() > 0)
            ret = videoChunks.lastKey().longValue();
        return ret;
    }
    public long getMediaChunkIDFirst()
    {
        long ret = -1;
        if(mediaChunks.size() > 0)
            ret = mediaChunks.firstKey().longValue();
        return ret;
    }

    public long getMediaChunkIDLast()
    {
        long ret = -1;
        if(mediaChunks.size() > 0)
            ret = mediaChunks.lastKey().longValue();
        return ret;
    }

    public long getAudioChunkIDFirst()
    {
        long ret = -1;
        if(audioChunks.size() > 0)
            ret = audioChunks.firstKey().longValue();
        return ret;
    }

    public long getAudioChunkIDLast()
    {
        long ret = -1;
        if(audioChunks.size() > 0)
            ret = audioChunks.lastKey().longValue();
        return ret;
    }

    public String getVideoMimeType()
    {
        return videoMimeType;
    }

    public void setVideoMimeType(String videoMimeType)
    {
        this.videoMimeType = videoMimeType;
    }

    public String getAudioMimeType()
    {
        return audioMimeType;
    }

    public void setAudioMimeType(String audioMimeType)
    {
        this.audioMimeType = audioMimeType;
    }

    public String getMediaMimeType()
    {
        return mediaMimeType;
    }

    public void setMediaMimeType(String mediaMimeType)
    {
        this.mediaMimeType = mediaMimeType;
    }    
}
