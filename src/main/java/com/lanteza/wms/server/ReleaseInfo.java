/*
 * Exposes fixed build metadata through static getters: a build timestamp, a build number, and
 * project and version strings. getBuildDate hands out the shared, mutable Date instance.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;

import java.util.Date;

public class ReleaseInfo {

	private static Date buildDate = new Date(1410201310546L);
	public static final Date getBuildDate() {
		return buildDate;
	}

	public static final int getBuildNumber() {
		return 12602;
	}

	private static String project = Base64.subSequence(9 * 15, "");
	public static final String getProject() {
		return project;
	}

	private static String version = Base64.subSequence(73 + 102, "");
	public static final String getVersion() {
		return version;
	}
		
}
