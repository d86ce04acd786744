package com.lanteza.wms.webapp.application.transcoder;

import com.lanteza.wms.rest.vhosts.applications.ApplicationConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderAppConfig;
import com.lanteza.wms.webapp.application.ApplicationModel;

import java.util.ArrayList;

/**
 * Model of an application's transcoder page: the transcoder part of the application's config. The
 * transcoder is on while the application names a live stream transcoder ("transcoder").
 */
public class TranscoderAppModel extends ApplicationModel
{
	public static final String LIVE_STREAM_TRANSCODER = "transcoder";

	protected boolean enableTranscoder = false;
	protected String templatesInUse;

	public TranscoderAppModel()
	{
	}

	public TranscoderAppModel(String vhost, String uiAppName, String appType, String section)
	{
		super(vhost, uiAppName, appType, section);
	}

	public TranscoderAppModel(ApplicationConfig appConfig, String vhost, String uiAppName, String appType, String section)
	{
		super(appConfig, vhost, uiAppName, appType, section);
	}

	public boolean isEnableTranscoder() { return enableTranscoder; }
	public void setEnableTranscoder(boolean enableTranscoder) { this.enableTranscoder = enableTranscoder; }
	public String getTemplatesInUse() { return templatesInUse; }
	public void setTemplatesInUse(String templatesInUse) { this.templatesInUse = templatesInUse; }

	@Override
	public boolean setUIData()
	{
		// Without a transcoder config, this returns false and leaves both fields unchanged.
		if (appConfig == null || appConfig.getTranscoderConfig() == null)
			return false;
		TranscoderAppConfig tc = appConfig.getTranscoderConfig();
		// Any non-blank transcoder name counts as on, not only "transcoder"; null, empty or
		// whitespace-only counts as off.
		enableTranscoder = tc.getLiveStreamTranscoder() != null && !tc.getLiveStreamTranscoder().trim().isEmpty();
		templatesInUse = tc.getTemplatesInUse();
		return true;
	}

	@Override
	protected boolean commitUIFields()
	{
		TranscoderAppConfig tc = appConfig.getTranscoderConfig();
		if (tc == null)
			return false;
		// Turning the transcoder off writes an empty string, not null.
		tc.setLiveStreamTranscoder(enableTranscoder ? LIVE_STREAM_TRANSCODER : "");
		// A null templatesInUse leaves the config's current value in place.
		if (templatesInUse != null)
			tc.setTemplatesInUse(templatesInUse);
		return true;
	}

	@Override
	public void setFieldsToSave()
	{
		// The list is replaced, not extended; appConfig and its transcoder config must both be
		// non-null here.
		saveFieldList = new ArrayList<String>();
		saveFieldList.add("transcoderConfig");
		appConfig.addToSaveFieldList("transcoderConfig");
		appConfig.getTranscoderConfig().addToSaveFieldList("liveStreamTranscoder");
		appConfig.getTranscoderConfig().addToSaveFieldList("templatesInUse");
	}
}
