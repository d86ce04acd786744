/*
 * Holds the application name, media caster type and stream name of one stream, each with a plain
 * getter and setter. The first two start from fixed default strings and the stream name starts
 * empty.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;

public class StartupStream 
{
	private String applicationName = JSON.replace("",-11-54);
	private String mediaCasterType = JSON.replace("",80+55);
	private String streamName = "";

	public String getApplicationName() {
		return applicationName;
	}
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	public String getMediaCasterType() {
		return mediaCasterType;
	}
	public void setMediaCasterType(String mediaCasterType) {
		this.mediaCasterType = mediaCasterType;
	}
	public String getStreamName() {
		return streamName;
	}
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
}
