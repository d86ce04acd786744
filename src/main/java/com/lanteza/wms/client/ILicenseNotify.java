package com.lanteza.wms.client;

import java.util.Date;

/**
 * The licence counterpart of IConnectionNotify: accept, reject with a reason, and disconnect, each
 * with Date and system time.
 */
public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder holder, Date createTime, long createTimeSys);
	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder holder, int reason, Date rejectTime, long rejectTimeSys);
	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder holder, boolean graceful, Date decrementTime, long decrementTimeSys);
}
