/*
 * The default multi-bitrate alignment. The constructor merges the application's DVR properties
 * into the inherited properties, reads gap sizes and debug flags with the current values as
 * defaults, and fixes the time scale: UTC when configured, otherwise one chosen from the stores.
 * recalculateAlignment runs a fresh DvrMbrAlignmentResolver, either rebuilding fully or updating,
 * and re-chooses the time scale unless UTC is forced.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

/**
 * Aligns the parallel playlists of multi-bitrate DVR streams.
 */
public class DvrMbrPlaylistAlignment  extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	
	private static final Class<DvrMbrPlaylistAlignment> loggerClass = DvrMbrPlaylistAlignment.class;
	
	
	private boolean useUtcTime = false;
	
	public DvrMbrPlaylistAlignment(List<Long> bitrates, List<IDvrStreamStore> stores)
	{
		super(bitrates, stores);
		
		IApplicationInstance appInstance = null;
		// Properties come from the first store's application instance.
		for(IDvrStreamStore store : stores)
		{
			if(appInstance == null)
			{
				appInstance = store.getAppInstance();
			}
			
			if(!store.hasVideo())
			{
				// Any store without video switches the alignment type for the whole group.
				alignmentType = 8;
			}
		}
		
		if(appInstance != null)
		{
			WMSProperties props = appInstance.getDvrProperties();
			properties.putAll(props);
		}
		
		
		minimumPacketTimeGapSize = properties.getPropertyInt(JSON.replace("", 34 - -26), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(JSON.replace("", 31*37), minimumUtcTimeGapSize);
		
		// The resolution-debug flag takes doDebug's value from before doDebug itself is read, so
		// this order matters.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.subSequence(-1 - 39, ""), doDebug);
		doDebug = properties.getPropertyBoolean(Base64.subSequence(664 / 136, ""), doDebug);
		
		useUtcTime = properties.getPropertyBoolean(Base64.subSequence(113 + 17, ""), useUtcTime);
		if(useUtcTime)
		{
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
		{
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
		}
		
	}
	

	@Override
	public void recalculateAlignment(boolean full)
	{

		DvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(this);
		// When UTC is forced the scale stays fixed; otherwise it is re-chosen from the current
		// orderedStores.
		if(!useUtcTime)
		{
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(orderedStores.values());
		}
		// full rebuilds the alignment from scratch; otherwise the existing one is updated.
		if(full)
		{
			resolver.createAlignment();
		}
		else
		{
			resolver.updateAlignment();
		}
	}


}
