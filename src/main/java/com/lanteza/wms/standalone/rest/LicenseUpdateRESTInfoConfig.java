/*
 * Serves the GET resource at /restinfo backed by Server.xml, reusing RESTInfoConfig behavior but
 * starting with the license marked invalid.
 */
package com.lanteza.wms.standalone.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.RESTInfoConfig;
import com.lanteza.wms.rest.WMSConfig;

import java.lang.reflect.Field;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("RESTInfo")
@WMSConfig(restLocation = "/restinfo", restVerbs = "GET", xmlFilename = "Server.xml")
public class LicenseUpdateRESTInfoConfig extends RESTInfoConfig
{
	public LicenseUpdateRESTInfoConfig()
	{
		this.setLicenseValid(false);
	}

	/**
	 * Returns only RESTInfoConfig's declared fields, so fields added by subclasses are excluded
	 * from reflective field handling.
	 */
	protected Field[] getDeclaredFields()
	{
		return RESTInfoConfig.class.getDeclaredFields();
	}

}
