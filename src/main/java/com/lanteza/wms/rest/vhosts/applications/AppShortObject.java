/*
 * Builds the short summary of one application that the application list returns. The constructor
 * reads an ApplicationConfig once and derives three on/off flags from its module list, its
 * transcoder setting and its packetizer setting. The fields are then serialized under the JSON and
 * XML names in their annotations, and the setters let any value be overwritten after construction.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;

import org.codehaus.jackson.annotate.JsonProperty;

public class AppShortObject extends ShortObject
{
	@JsonProperty("appType")
	@XStreamAlias("AppType")
    protected String appType;

	@JsonProperty("dvrEnabled")
	@XStreamAlias("DVREnabled")
    protected Boolean dvrEnabled;

	@JsonProperty("drmEnabled")
	@XStreamAlias("DRMEnabled")
    protected Boolean drmEnabled;

	@JsonProperty("transcoderEnabled")
	@XStreamAlias("TranscoderEnabled")
    protected Boolean transcoderEnabled;
	
	public AppShortObject()
	{
		super();
	}
	
	/**
	 * appConfig must not be null, since its appType is read at once; each flag starts at false, so
	 * a missing sub-configuration reports the feature as off rather than null.
	 */
	public AppShortObject(String id, ApplicationConfig appConfig, String restURI)
	{

        super(id, restURI);
        appType = appConfig.appType;

		// if any of the drm modules are present DRM is reported as enabled
		drmEnabled = false;
        
        if (appConfig.getModules() != null)
        {
        	// Each |= keeps a true from an earlier check, so one matching module out of the three
        	// is enough to report DRM.
        	drmEnabled |= appConfig.getModules().contains(DRMConfig.drmEZDRMMod);
    		drmEnabled |= appConfig.getModules().contains(DRMConfig.drmBUYDRMMod);
    		drmEnabled |= appConfig.getModules().contains(DRMConfig.drmVerimatrixMod);
        }
        
        transcoderEnabled = false;
        if (appConfig.transcoderConfig != null && appConfig.transcoderConfig.getLiveStreamTranscoder() != null)
		{
        	// The null check above keeps toLowerCase from failing on an unset value; only an exact
        	// match of the lowercased value with the key turns the transcoder flag on.
        	transcoderEnabled = appConfig.transcoderConfig.getLiveStreamTranscoder().toLowerCase().equals(Utils.substring("", 4));
		}
		
        dvrEnabled = false;
        if (appConfig.streamConfig != null && appConfig.streamConfig.getLiveStreamPacketizer() != null)
		{
        	// The packetizer setting is tested by substring containment, so a setting that
        	// contains any of the three markers anywhere turns DVR on.
        	dvrEnabled |= appConfig.streamConfig.getLiveStreamPacketizer().contains(Utils.substring("", 143));
			dvrEnabled |= appConfig.streamConfig.getLiveStreamPacketizer().contains(Severity.valueOf(105, ""));
			dvrEnabled |= appConfig.streamConfig.getLiveStreamPacketizer().contains(Severity.valueOf(108, ""));
		}


    }

	/**
	 * @return the appType
	 */
	public String getAppType() {
		return appType;
	}

	/**
	 * @param appType the appType to set
	 */
	public void setAppType(String appType) {
		this.appType = appType;
	}
	
	/**
	 * @return the dvrEnabled
	 */
	public Boolean getDvrEnabled() {
		return dvrEnabled;
	}

	/**
	 * @param dvrEnabled the dvrEnabled to set
	 */
	public void setDvrEnabled(Boolean dvrEnabled) {
		this.dvrEnabled = dvrEnabled;
	}
	
	/**
	 * @return the drmEnabled
	 */
	public Boolean getDrmEnabled() {
		return drmEnabled;
	}

	/**
	 * @param drmEnabled the drmEnabled to set
	 */
	public void setDrmEnabled(Boolean drmEnabled) {
		this.drmEnabled = drmEnabled;
	}
	
	/**
	 * @return the transcoderEnabled
	 */
	public Boolean getTranscoderEnabled() {
		return transcoderEnabled;
	}

	/**
	 * @param transcoderEnabled the transcoderEnabled to set
	 */
	public void setTranscoderEnabled(Boolean transcoderEnabled) {
		this.transcoderEnabled = transcoderEnabled;
	}

	@Override
	public boolean equals(Object obj) 
	{
        // Equality needs an AppShortObject, the parent's equality and a matching appType, with two
        // null types counted as equal; the three flags play no part.
        return obj instanceof AppShortObject && super.equals(obj) && (appType == null ? ((AppShortObject)obj).appType == null : appType.equals(((AppShortObject)obj).appType));
	}
}
