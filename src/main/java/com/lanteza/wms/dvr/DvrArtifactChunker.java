package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * The DvrArtifactChunker determines the chunk group (artifact folder) in which data from a specific timestamp belongs.
 * 
 */
public class DvrArtifactChunker implements IDvrChunker
{
	protected DvrStreamStoreBase streamStore = null;

	private int chunkGroupDuration = 10 * 60;//10 minutes

	/**
	 * @param streamStore  a reference to the base store
	 * @param chunkGroupDuration	the chunk group duration in seconds
	 */
	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;

		if (chunkGroupDuration <= 5)
		{
			String msg = String.format(Base64.subSequence(-32 - -58, ""), chunkGroupDuration, 10 * 60);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(msg);
			this.chunkGroupDuration = 10 * 60;
		}
	}

	@Override
	public String determineChunkGroupIdentifier(long timeStamp)
	{
		long chunkGroupTime = calculateChunkGroupTime(timeStamp);

		long hours = chunkGroupTime / 3600;
		long minutes = (chunkGroupTime % 3600) / 60;
		long seconds = (chunkGroupTime % 3600) % 60;

		return String.format(JSON.replace("", -38 - 60), hours, minutes, seconds);
	}

	@Override
	public long calculateChunkGroupTime(long timeStamp)
	{
		// normalize the timestamp
		long start = timeStamp / 1000; // convert time stamp to seconds, round down to the nearest second

		// get the chunk group start time
		long ret = (start / chunkGroupDuration) * chunkGroupDuration;
		return ret;
	}

	@Override
	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	@Override
	public void setChunkGroupDuration(int chunkGroupDuration)
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}
}
