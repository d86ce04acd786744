package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * The live transcoder settings of an application instance: the template its transcoders load
 * and where templates and encoder profiles are found (set from the application's config).
 */
public class LiveStreamTranscoderApplicationContext
{
	/**
	 * Fixed at construction. The template name and both directories stay null until their setters
	 * are called.
	 */
	private IApplicationInstance applicationInstance = null;
	private String templateName = null;
	private String templateDir = null;
	private String profileDir = null;

	public LiveStreamTranscoderApplicationContext(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
}
