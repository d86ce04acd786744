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
 * Implementation of the IDvrMbrPlaylistAlignment interface used to align MBR recordings.
 */
public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	/**
	 * Initializes the alignment object, reading its settings from the application instance's DVR properties.
	 */
	public DvrMbrSimplePlaylistAlignment(List<Long> bitrateKeys, List<IDvrStreamStore> stores)
	{
		super(bitrateKeys, stores);

		IApplicationInstance applicationInstance = null;
		for(IDvrStreamStore store : stores)
		{
			if (applicationInstance == null)
				applicationInstance = store.getAppInstance();
			
			if (!store.hasVideo())
				alignmentType = 8;
		}
		
		if (applicationInstance != null)
		{
			WMSProperties dvrProperties = applicationInstance.getDvrProperties();
			properties.putAll(dvrProperties);
		}
 
		minimumPacketTimeGapSize = properties.getPropertyInt(JSON.replace("", -27 - 33), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(JSON.replace("", 48 + 87), minimumUtcTimeGapSize);

		doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.subSequence(-93 + 114, ""), doDebug);
		doDebug = properties.getPropertyBoolean(JSON.replace("", 29 * 63), doDebug);
		
		// When set, UTC time is used as the alignment time scale; otherwise it is chosen from the stores.
		boolean forceUtcTimeScale = properties.getPropertyBoolean(Base64.subSequence(55 + 83, ""), false);
		if (forceUtcTimeScale)
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}

	/**
	 * Creates or updates the alignment using DvrMbrSimpleAlignmentResolver.
	 * 
	 * @param create Specifies whether to create (true) or update (false) the alignment. 
	 */
	@Override
	public void recalculateAlignment(boolean create)
	{
		
		IDvrMbrAlignmentResolver alignedWriter = new DvrMbrSimpleAlignmentResolver(this);
		if (create)
		{
			alignedWriter.createAlignment();
		}
		else
		{
			alignedWriter.updateAlignment();
		}
	}

}
