package com.lanteza.wms.client;

public interface ILicenseValidator
{
	/**
	 * Returns whether the licence counter should accept this holder.
	 */
	public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] b);
}
